/*
 * Stores model-extracted commercial proposals (from a PDF, image or text) per client and source
 * key, lets their creator confirm one exact revision, and turns a confirmed proposal into a sales
 * order at the reviewed prices. propose validates the extraction JSON and inserts idempotently,
 * confirm moves a row from PROPOSED to CONFIRMED, and linkedSalesRequest and createApproved refuse
 * anything not CONFIRMED. Every read goes through load, which requires that the current user
 * created the row and that the role can access its organization. createApproved records its work
 * through IlwaCommercialApprovals under a canonical string, so a repeated operation whose
 * execution is already done returns the earlier order. The remaining static methods delegate to a
 * fresh IlwaCommercialSourcePreparation.
 */
package org.telnolia.ai.ilwa;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.MProduct;
import org.compiere.model.MRole;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores an exact model proposal for a commercial source before it can become a draft.
 */
public final class IlwaCommercialSource {

    /**
     * Stored by name in SourceKind and read back with Kind.valueOf, so renaming a constant makes
     * existing rows unreadable.
     */
    public enum Kind { PDF, IMAGE, TEXT }

    /**
     * Input for propose; validate requires a positive orgId and revision, a kind, a non-blank
     * reference of at most 500 characters, a 64-hex-digit contentHash and non-blank extraction
     * JSON of at most 1 MiB.
     */
    public static final class Request {
        public final int orgId;
        public final int revision;
        public final Kind kind;
        public final String sourceReference;
        public final String contentHash;
        public final String extractionJson;

        public Request(int orgId, int revision, Kind kind, String sourceReference, String contentHash, String extractionJson) {
            this.orgId = orgId;
            this.revision = revision;
            this.kind = kind;
            this.sourceReference = sourceReference;
            this.contentHash = contentHash;
            this.extractionJson = extractionJson;
        }
    }

    /**
     * Snapshot of one stored row as read by load; replayed is true when the call wrote nothing
     * (propose inserted no row, or confirm updated no row).
     */
    public static final class View {
        public final long sourceId;
        public final UUID sourceKey;
        public final int revision;
        public final Kind kind;
        public final String sourceReference;
        public final String contentHash;
        public final String extractionJson;
        public final String status;
        public final boolean replayed;

        private View(long id, UUID key, int revision, Kind kind, String reference, String hash, String json, String status, boolean replayed) {
            this.sourceId = id; this.sourceKey = key; this.revision = revision; this.kind = kind;
            this.sourceReference = reference; this.contentHash = hash; this.extractionJson = json;
            this.status = status; this.replayed = replayed;
        }
    }

    /**
     * Not instantiable; every entry point is static.
     */
    private IlwaCommercialSource() {}

    /**
     * Each delegate builds a new IlwaCommercialSourcePreparation from ctx, so no preparation state
     * survives between calls.
     */
    public static IlwaCommercialSourcePreparation.PreparedSource prepareSource(
            Properties ctx, byte[] bytes, String mimeType, String extractedText) {
        return new IlwaCommercialSourcePreparation(ctx).prepareSource(ctx, bytes, mimeType, extractedText);
    }

    public static IlwaCommercialSourcePreparation.ResolvedDraft resolveSource(
            Properties ctx, IlwaCommercialSourcePreparation.PreparedSource prepared,
            IlwaCommercialSourcePreparation.Resolution resolution) {
        return new IlwaCommercialSourcePreparation(ctx).resolve(ctx, prepared, resolution);
    }

    public static IlwaCommercialSourcePreparation.PreparedSource refreshChoices(
            Properties ctx, IlwaCommercialSourcePreparation.PreparedSource prepared) {
        return new IlwaCommercialSourcePreparation(ctx).refreshChoices(ctx, prepared);
    }

    public static IlwaCommercialSourcePreparation.PreparedSource refreshChoices(
            Properties ctx, IlwaCommercialSourcePreparation.PreparedSource prepared,
            int lineIndex, int createdProductId) {
        return new IlwaCommercialSourcePreparation(ctx).refreshChoices(ctx, prepared, lineIndex, createdProductId);
    }

    public static IlwaCommercialSourcePreparation.Catalog catalog(Properties ctx, int orgId, Timestamp date) {
        return new IlwaCommercialSourcePreparation(ctx).catalog(ctx, orgId, date);
    }

    /**
     * Re-reads the source by key, which also applies the owner and organization checks, then
     * copies the resolved sales request but passes source.sourceId as the last argument, so the
     * order links to the row that was actually confirmed.
     */
    public static IlwaSalesOrderService.Request linkedSalesRequest(
            Properties ctx, IlwaCommercialSourcePreparation.ResolvedDraft resolved) {
        if (resolved == null) throw new IllegalArgumentException("La resolución comercial es obligatoria.");
        View source = get(ctx, resolved.sourceKey);
        if (!"CONFIRMED".equals(source.status))
            throw new IllegalStateException("Confirme la propuesta OC antes de crear la nota de venta.");
        IlwaSalesOrderService.Request r = resolved.salesRequest;
        return new IlwaSalesOrderService.Request(r.clientId, r.businessPartnerId, r.shipToLocationId,
                r.billToLocationId, r.warehouseId, r.organizationId, r.documentTypeId, r.priceListId,
                r.currencyId, r.dateOrdered, r.lines, source.sourceId);
    }

    /**
     * Plain delegate; the resolved draft, order and POS ids pass through unchanged.
     */
    public static IlwaCommercialOrderRevision.Request revisionForCreatedOrder(
            Properties ctx, IlwaCommercialSourcePreparation.ResolvedDraft resolved, int orderId, int posId) {
        return new IlwaCommercialSourcePreparation(ctx).revisionForCreatedOrder(ctx, resolved, orderId, posId);
    }

    /** Creates the sales order of a confirmed source; changed prices or discounts need POS authorization. */
    public static IlwaSalesDocuments.Receipt createApproved(
            Properties ctx, UUID operationKey, IlwaCommercialSourcePreparation.ResolvedDraft resolved,
            int posId, String pin) {
        // Both arguments are checked before any lookup; posId and pin are checked only later and
        // only when override is needed.
        if (operationKey == null || resolved == null) {
            throw new IllegalArgumentException("Operación y resolución OC son obligatorias.");
        }
        IlwaSalesOrderService.Request request = linkedSalesRequest(ctx, resolved);
        // Decided before the transaction opens; any discount, discount product or changed price
        // makes the POS PIN mandatory.
        boolean override = requiresOverride(request, resolved.sourceLines);
        // The canonical string fixes the header ids, the POS id and each line's product, unit,
        // quantity, price, discount, discount flag and name, and it is passed to both approve and
        // requireExecution so the approval is bound to this exact content.
        String canonical = approvedCanonical(request, resolved.sourceLines, posId);
        String trxName = Trx.createTrxName("IlwaApprovedSalesDraft");
        Trx trx = Trx.get(trxName, true);
        boolean replayed;
        int orderId;
        try {
            // Checked inside the transaction, before the approval is recorded; a failure rolls
            // back so nothing is written.
            if (override) requirePosPin(ctx, request.organizationId, posId, pin, trxName);
            IlwaCommercialApprovals.Approval approval = IlwaCommercialApprovals.approve(ctx, operationKey,
                    IlwaCommercialApprovals.Action.SALES_CREATE_APPROVED, 1, null, null, canonical, trxName);
            // Attaches the source to the current user's operation row only while none is attached
            // yet; updating zero rows is not treated as an error.
            DB.executeUpdateEx("UPDATE adempiere.AJ_IlwaDocumentOperation SET CommercialSource_ID=? "
                            + "WHERE AD_Client_ID=? AND OperationKey=?::uuid AND CreatedBy=? "
                            + "AND CommercialSource_ID IS NULL",
                    new Object[] { BigDecimal.valueOf(request.commercialSourceId), Env.getAD_Client_ID(ctx),
                            operationKey.toString(), Env.getAD_User_ID(ctx) }, trxName);
            IlwaCommercialApprovals.Execution execution = IlwaCommercialApprovals.requireExecution(ctx, approval,
                    IlwaCommercialApprovals.Action.SALES_CREATE_APPROVED, canonical, trxName);
            // A finished execution means this operation key already produced an order, so its
            // stored result id is reused and no second order is created.
            if (execution.isDone()) {
                replayed = true;
                orderId = execution.resultId;
            } else {
                // Creation, reviewed prices, tax recalculation and save all run in trxName, so any
                // later failure undoes the whole order.
                MOrder order = IlwaSalesOrderService.create(ctx, request, trxName);
                applyReviewedPrices(ctx, order, resolved.sourceLines, trxName);
                if (!order.calculateTaxTotal()) throw new AdempiereException("No fue posible recalcular la nota con precios OC.");
                order.saveEx();
                // Checked after saving because the grand total is known only after taxes are
                // recalculated; the throw still rolls the order back.
                if (order.getGrandTotal().signum() < 0) {
                    throw new IllegalArgumentException("El descuento no puede superar el total de la nota de venta.");
                }
                // Recording the result inside the same transaction keeps the order and its
                // approval from being committed apart.
                IlwaCommercialApprovals.finish(ctx, approval, MOrder.Table_Name, order.get_ID(), trxName);
                replayed = false;
                orderId = order.get_ID();
            }
            trx.commit(true);
        } catch (Exception failure) {
            // Rollback covers the approval, the operation update and the order; checked exceptions
            // are wrapped, runtime ones are rethrown unchanged.
            trx.rollback();
            throw failure instanceof RuntimeException
                    ? (RuntimeException) failure
                    : new AdempiereException("No fue posible crear la nota OC aprobada.", failure);
        } finally {
            trx.close();
        }
        // Built after the transaction is closed, from the committed order or from the one found on
        // replay.
        return IlwaSalesDocuments.receipt(ctx, orderId, replayed, null);
    }

    /**
     * Order lines, sorted by Line and then by C_OrderLine_ID, are matched to proposals by
     * position, so the count must be equal.
     */
    private static void applyReviewedPrices(Properties ctx, MOrder order,
            List<IlwaCommercialSourcePreparation.LineProposal> source, String trxName) {
        MOrderLine[] lines = order.getLines(true, MOrderLine.COLUMNNAME_Line + "," + MOrderLine.COLUMNNAME_C_OrderLine_ID);
        if (lines.length != source.size())
            throw new AdempiereException("La nota creada no conserva las líneas OC revisadas.");
        int precision = order.getPrecision();
        for (int index = 0; index < lines.length; index++) {
            MOrderLine line = lines[index];
            IlwaCommercialSourcePreparation.LineProposal proposal = source.get(index);
            // A discount product keeps its unit price as given; any other line gets price times
            // (100 minus discount) over 100, rounded half-up to the order precision, e.g. 1000
            // with discount 12.5 at precision 2 gives 87500/100 = 875.00.
            BigDecimal expected = proposal.discountProduct
                    ? proposal.unitPrice
                    : proposal.unitPrice.multiply(Env.ONEHUNDRED.subtract(proposal.discount))
                    .divide(Env.ONEHUNDRED, precision, RoundingMode.HALF_UP);
            // A negative line is accepted only for a non-stocked service product whose value,
            // name, description or UPC contains "descuento" (case-insensitive) and whose expected
            // price is below zero.
            if (proposal.discountProduct) {
                MProduct product = MProduct.get(ctx, line.getM_Product_ID());
                String identity = (safe(product.getValue()) + " " + safe(product.getName()) + " "
                        + safe(product.getDescription()) + " " + safe(product.getUPC())).toLowerCase(java.util.Locale.ROOT);
                if (!MProduct.PRODUCTTYPE_Service.equals(product.getProductType()) || product.isStocked()
                        || !identity.contains("descuento") || expected.signum() >= 0) {
                    throw new IllegalArgumentException("El producto negativo no cumple la configuración de producto descuento.");
                }
            }
            // Actual and entered prices are both set before the policy check so that the check
            // sees the final price.
            line.setPriceActual(expected);
            line.setPriceEntered(expected);
            IlwaSalesPricePolicy.requireAllowed(ctx, order, line, expected, trxName);
            line.setDescription(proposal.name);
            line.saveEx();
            // Re-read after save to catch any save logic that altered the approved price.
            if (line.getPriceActual().compareTo(expected) != 0)
                throw new AdempiereException("El ERP no conservó el precio OC aprobado de la línea " + line.getLine() + ".");
        }
    }

    /**
     * Matches proposals to request lines by index; a count mismatch throws instead of returning,
     * which also protects approvedCanonical's indexed access later.
     */
    private static boolean requiresOverride(IlwaSalesOrderService.Request request,
            List<IlwaCommercialSourcePreparation.LineProposal> source) {
        if (request.lines.size() != source.size()) {
            throw new IllegalArgumentException("La resolución OC no conserva sus líneas.");
        }
        for (int index = 0; index < source.size(); index++) {
            IlwaCommercialSourcePreparation.LineProposal line = source.get(index);
            // compareTo ignores scale, so a price of 10.0 against 10.00 needs no override, while
            // any positive discount or discount product always does.
            if (line.discountProduct || line.discount.signum() > 0
                    || line.unitPrice.compareTo(request.lines.get(index).price) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requires a positive POS id and a non-blank PIN before looking up the supervisor PIN.
     */
    private static void requirePosPin(Properties ctx, int orgId, int posId, String pin, String trxName) {
        if (posId <= 0 || pin == null || pin.trim().isEmpty()) {
            throw new SecurityException("El precio OC/descuento requiere autorización POS.");
        }
        // The supplied PIN is trimmed before comparison; a null expected PIN rejects every
        // attempt.
        String expected = IlwaCommercialOrderRevision.supervisorPin(ctx, orgId, posId, trxName);
        if (expected == null || !expected.equals(pin.trim())) {
            throw new SecurityException("La autorización POS de precio/descuento no es válida.");
        }
    }

    /**
     * Numbers are written with trailing zeros stripped, so 5.00 and 5 give the same text; the date
     * is written as epoch milliseconds.
     */
    private static String approvedCanonical(IlwaSalesOrderService.Request request,
            List<IlwaCommercialSourcePreparation.LineProposal> source, int posId) {
        JSONArray lines = new JSONArray();
        for (int index = 0; index < source.size(); index++) {
            IlwaCommercialSourcePreparation.LineProposal line = source.get(index);
            lines.put(new JSONArray().put(request.lines.get(index).productId)
                    .put(request.lines.get(index).uomId)
                    .put(line.quantity.stripTrailingZeros().toPlainString())
                    .put(line.unitPrice.stripTrailingZeros().toPlainString())
                    .put(line.discount.stripTrailingZeros().toPlainString())
                    .put(line.discountProduct).put(line.name));
        }
        return "SALES_CREATE_APPROVED|" + request.clientId + "|" + request.organizationId
                + "|" + request.businessPartnerId + "|" + request.shipToLocationId + "|"
                + request.billToLocationId + "|" + request.warehouseId + "|"
                + request.documentTypeId + "|" + request.priceListId + "|" + request.currencyId
                + "|" + request.dateOrdered.getTime() + "|" + request.commercialSourceId
                + "|" + posId + "|" + lines;
    }

    /**
     * Turns null product fields into empty text so the "descuento" check never fails on a null.
     */
    private static String safe(String value) { return value == null ? "" : value; }

    /** Idempotently stores a proposal in a fresh transaction before review starts. */
    public static View propose(Properties ctx, UUID sourceKey, Request request) {
        // Validation runs before the transaction is opened, so bad input never opens one; the
        // inner propose validates again for callers that enter it directly.
        validate(ctx, sourceKey, request);
        String trxName = Trx.createTrxName("IlwaCommercialSource");
        Trx trx = Trx.get(trxName, true);
        try {
            View view = propose(ctx, sourceKey, request, trxName);
            trx.commit(true);
            return view;
        } catch (Exception failure) {
            trx.rollback();
            if (failure instanceof RuntimeException) throw (RuntimeException) failure;
            throw new AdempiereException("No fue posible guardar la propuesta OC.", failure);
        } finally { trx.close(); }
    }

    /**
     * Runs in the caller's transaction; the insert and the comparison below are not committed
     * here.
     */
    static View propose(Properties ctx, UUID sourceKey, Request request, String trxName) {
        validate(ctx, sourceKey, request);
        int client = Env.getAD_Client_ID(ctx); int user = Env.getAD_User_ID(ctx);
        // Re-serializing through JSONObject both rejects malformed JSON and gives the text that is
        // stored and compared.
        String json = new JSONObject(request.extractionJson).toString();
        // ON CONFLICT DO NOTHING makes a repeated key insert zero rows instead of failing, which
        // turns a retry into a replay.
        int rows = DB.executeUpdateEx("INSERT INTO adempiere.AJ_IlwaCommercialSource (AD_Client_ID,AD_Org_ID,"
                        + "CreatedBy,UpdatedBy,SourceKey,SourceKind,SourceReference,ContentHash,Revision,"
                        + "ExtractionJson,Status) VALUES(?,?,?,?,?::uuid,?,?,?,?,?::jsonb,'PROPOSED') "
                        + "ON CONFLICT (AD_Client_ID,SourceKey) DO NOTHING",
                new Object[] { client, request.orgId, user, user, sourceKey.toString(),
                        request.kind.name(), request.sourceReference, request.contentHash,
                        request.revision, json }, trxName);
        // Always reloads, so a replay returns the stored row; because load checks ownership, a key
        // created by another user fails with SecurityException.
        View existing = load(ctx, sourceKey, trxName, rows == 0);
        // A replay must match on revision, kind, content hash (case-insensitive) and semantically
        // equal JSON; reference and organization are not compared.
        if (existing.revision != request.revision || existing.kind != request.kind
                || !existing.contentHash.equalsIgnoreCase(request.contentHash)
                || !new JSONObject(existing.extractionJson).similar(new JSONObject(json))) {
            throw new AdempiereException("La clave de fuente ya corresponde a otra extracción o revisión.");
        }
        return existing;
    }

    /** Current user confirms an exact proposal revision; an exact replay is returned as confirmed. */
    public static View confirm(Properties ctx, UUID sourceKey, int revision) {
        // Own transaction, so a confirmation commits independently of the caller.
        String trxName = Trx.createTrxName("IlwaCommercialConfirm");
        Trx trx = Trx.get(trxName, true);
        try {
            View result = confirm(ctx, sourceKey, revision, trxName);
            trx.commit(true);
            return result;
        } catch (Exception failure) {
            trx.rollback();
            if (failure instanceof RuntimeException) throw (RuntimeException) failure;
            throw new AdempiereException("No fue posible confirmar la propuesta OC.", failure);
        } finally { trx.close(); }
    }

    static View confirm(Properties ctx, UUID sourceKey, int revision, String trxName) {
        // Loading first applies the owner and organization checks and gives the status used to
        // tell a replay from a conflict.
        View current = load(ctx, sourceKey, trxName, false);
        JSONObject extraction = new JSONObject(current.extractionJson);
        if (current.revision != revision) throw new AdempiereException("La extracción cambió; revise la nueva versión.");
        // getJSONArray throws if the ambiguities key is missing, so a stored extraction without it
        // can never be confirmed.
        if (extraction.getJSONArray("ambiguities").length() != 0)
            throw new IllegalArgumentException("Debe resolver todas las ambigüedades antes de confirmar.");
        // Updates only a PROPOSED row at the given revision created by the current user; a second
        // confirmation matches no row.
        int rows = DB.executeUpdateEx("UPDATE adempiere.AJ_IlwaCommercialSource SET Status='CONFIRMED',"
                        + "Updated=now(),UpdatedBy=? WHERE AD_Client_ID=? AND SourceKey=?::uuid "
                        + "AND CreatedBy=? AND Revision=? AND Status='PROPOSED'",
                new Object[] { Env.getAD_User_ID(ctx), Env.getAD_Client_ID(ctx), sourceKey.toString(),
                        Env.getAD_User_ID(ctx), revision }, trxName);
        // Zero rows is accepted only when the row was already CONFIRMED at the checked revision,
        // which returns it as a replay.
        if (rows != 1 && !"CONFIRMED".equals(current.status))
            throw new AdempiereException("La propuesta cambió antes de confirmarse.");
        // Reloaded so the returned view carries the new status.
        return load(ctx, sourceKey, trxName, rows == 0);
    }

    /**
     * Reads outside any transaction, and the view is never flagged as replayed.
     */
    public static View get(Properties ctx, UUID sourceKey) { return load(ctx, sourceKey, null, false); }

    /**
     * Locks the row FOR UPDATE in the caller's transaction, so its status cannot change until that
     * transaction ends.
     */
    static void requireConfirmed(Properties ctx, long sourceId, int orgId, String trxName) {
        MRole role = IlwaCommercialApprovals.requireActor(ctx);
        try (PreparedStatement ps = DB.prepareStatement("SELECT CreatedBy,AD_Org_ID,Status FROM "
                + "adempiere.AJ_IlwaCommercialSource WHERE AJ_IlwaCommercialSource_ID=? AND "
                + "AD_Client_ID=? AND IsActive='Y' FOR UPDATE", trxName)) {
            ps.setLong(1, sourceId); ps.setInt(2, Env.getAD_Client_ID(ctx));
            try (ResultSet rs = ps.executeQuery()) {
                // A missing row, another creator, another organization, a non-CONFIRMED status or
                // a missing organization access all give the same SecurityException.
                if (!rs.next() || rs.getInt(1) != Env.getAD_User_ID(ctx)
                        || rs.getInt(2) != orgId || !"CONFIRMED".equals(rs.getString(3))
                        || !role.isOrgAccess(orgId, true))
                    throw new SecurityException("La fuente comercial no está confirmada para este usuario y organización.");
            }
        } catch (SQLException failure) { throw new AdempiereException("No fue posible comprobar la fuente comercial.", failure); }
    }

    /**
     * Only active rows are read; an unknown key and another user's key raise the same
     * SecurityException, so a caller cannot tell them apart.
     */
    private static View load(Properties ctx, UUID key, String trxName, boolean replayed) {
        IlwaCommercialApprovals.requireActor(ctx);
        if (key == null) throw new IllegalArgumentException("La clave de fuente es obligatoria.");
        try (PreparedStatement ps = DB.prepareStatement("SELECT AJ_IlwaCommercialSource_ID,"
                        + "SourceKind,SourceReference,ContentHash,Revision,ExtractionJson::text,Status,"
                        + "CreatedBy,AD_Org_ID FROM adempiere.AJ_IlwaCommercialSource WHERE AD_Client_ID=? "
                        + "AND SourceKey=?::uuid AND IsActive='Y'", trxName)) {
            ps.setInt(1, Env.getAD_Client_ID(ctx)); ps.setString(2, key.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next() || rs.getInt(8) != Env.getAD_User_ID(ctx))
                    throw new SecurityException("La fuente comercial no pertenece al usuario actual.");
                MRole role = IlwaCommercialApprovals.requireActor(ctx);
                // Organization access is rechecked on every read, so a role that loses access can
                // no longer read its own sources.
                if (!role.isOrgAccess(rs.getInt(9), false))
                    throw new SecurityException("El rol no accede a la organización de la fuente.");
                return new View(rs.getLong(1), key, rs.getInt(5), Kind.valueOf(rs.getString(2)),
                        rs.getString(3), rs.getString(4), rs.getString(6), rs.getString(7), replayed);
            }
        } catch (SQLException failure) { throw new AdempiereException("No fue posible leer la fuente comercial.", failure); }
    }

    /**
     * The actor check runs first, so a missing actor fails before any input is inspected.
     */
    private static void validate(Properties ctx, UUID key, Request r) {
        MRole role = IlwaCommercialApprovals.requireActor(ctx);
        if (key == null || r == null || r.orgId <= 0 || r.revision <= 0 || r.kind == null
                || blank(r.sourceReference) || r.sourceReference.length() > 500
                || r.contentHash == null || !r.contentHash.matches("[0-9A-Fa-f]{64}") || blank(r.extractionJson))
            throw new IllegalArgumentException("Fuente, referencia, huella, organización y revisión son obligatorias.");
        if (!role.isOrgAccess(r.orgId, true))
            throw new SecurityException("El rol no puede preparar documentos para esa organización.");
        // Size is measured in UTF-8 bytes against 1024 * 1024 = 1,048,576, not in characters.
        if (r.extractionJson.getBytes(StandardCharsets.UTF_8).length > 1024 * 1024)
            throw new IllegalArgumentException("La extracción supera 1 MiB.");
        JSONObject json = new JSONObject(r.extractionJson);
        // Requires schemaVersion 1, a customer key, four array keys and at least one evidence
        // entry; optInt returns 0 when the version is absent, which fails.
        if (json.optInt("schemaVersion", 0) != 1 || !json.has("customer")
                || !(json.opt("addresses") instanceof JSONArray)
                || !(json.opt("lines") instanceof JSONArray) || !(json.opt("evidence") instanceof JSONArray)
                || !(json.opt("ambiguities") instanceof JSONArray)
                || json.getJSONArray("evidence").length() == 0)
            throw new IllegalArgumentException("La extracción requiere cliente, direcciones, líneas, evidencia y ambigüedades schemaVersion 1.");
        // Runs after the structure check so it scans only well-formed extractions.
        rejectExecutable(json);
        JSONArray evidence = json.getJSONArray("evidence");
        // Every evidence item needs a non-blank field and an excerptHash of exactly 64 hex digits.
        for (int index = 0; index < evidence.length(); index++) {
            JSONObject item = evidence.getJSONObject(index);
            if (blank(item.optString("field")) || blank(item.optString("excerptHash"))
                    || !item.getString("excerptHash").matches("[0-9A-Fa-f]{64}"))
                throw new IllegalArgumentException("Cada evidencia requiere campo y huella del fragmento.");
        }
    }

    /**
     * Walks objects and arrays at every depth and rejects any key equal, ignoring case, to sql,
     * command, processclass or execute; e.g. {"lines":[{"SQL":1}]} fails, but values are never
     * inspected.
     */
    private static void rejectExecutable(Object value) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            for (String key : object.keySet()) {
                String normalized = key.toLowerCase(java.util.Locale.ROOT);
                if (normalized.equals("sql") || normalized.equals("command")
                        || normalized.equals("processclass") || normalized.equals("execute"))
                    throw new SecurityException("La extracción contiene una instrucción ejecutable.");
                rejectExecutable(object.get(key));
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int index = 0; index < array.length(); index++) rejectExecutable(array.get(index));
        }
    }

    /**
     * Whitespace-only text counts as blank.
     */
    private static boolean blank(String value) { return value == null || value.trim().isEmpty(); }
}
