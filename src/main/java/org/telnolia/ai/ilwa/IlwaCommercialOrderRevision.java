/*
 * Replaces a sales order's lines in two steps: first an approval, then the revision that carries
 * it out. catalog lists discount products priced under the order's price list, plus the terminals
 * available for PIN authorization. approve checks the request against the order's current update
 * stamp and document hash and asks for a supervisor PIN when a price or discount changes. It
 * stores the approval under a canonical text of the request. revise rebuilds that text, locks the
 * order, applies each line, recalculates taxes and marks the approval finished. Public entry
 * points own a transaction; package-private overloads run inside the caller's transaction.
 */
package org.telnolia.ai.ilwa;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MOrder;
import org.compiere.model.MPOS;
import org.compiere.model.MPriceList;
import org.compiere.model.MProduct;
import org.compiere.model.MProductPrice;
import org.compiere.model.MRole;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;
import org.json.JSONArray;

/** Server-owned complete order-line replacement for approved revision. */
public final class IlwaCommercialOrderRevision {
    /** Immutable approved line replacement. */
    public static final class LineChange {
        /**
         * A sourceLineId of zero adds a new line; a positive id updates that existing line, which
         * must belong to the revised order. Negative ids are rejected by validate.
         */
        public final int sourceLineId, productId, uomId;
        /**
         * validate requires a positive quantity and a discountPercent from 0 to 100, and discount
         * products must carry a zero percent; apply further demands a negative unitPrice for them.
         */
        public final BigDecimal quantity, unitPrice, discountPercent;
        /**
         * Chooses the discount-product branch in apply, where the price is taken as given, instead
         * of the list-price formula branch.
         */
        public final boolean discountProduct;
        /**
         * Applied only when not blank, and then trimmed; otherwise the line keeps its current
         * description.
         */
        public final String description;

        public LineChange(int sourceLineId, int productId, int uomId, BigDecimal quantity,
                BigDecimal unitPrice, BigDecimal discountPercent, boolean discountProduct,
                String description) {
            this.sourceLineId = sourceLineId;
            this.productId = productId;
            this.uomId = uomId;
            this.quantity = quantity;
            this.unitPrice = unitPrice;
            this.discountPercent = discountPercent;
            this.discountProduct = discountProduct;
            this.description = description;
        }
    }

    /** Bound order revision request. */
    public static final class Request {
        /**
         * posId is read only when a PIN is needed, but it is still part of the canonical text, so
         * changing it voids a stored approval.
         */
        public final int orderId, revision, posId;
        /**
         * Compared with the order's current stamp so approval and revision act on the same order
         * state the caller saw.
         */
        public final Timestamp orderUpdated;
        /**
         * validate accepts exactly 64 hexadecimal characters.
         */
        public final String documentHash;
        /**
         * validate accepts between 1 and 200 lines; a null list becomes empty and is therefore
         * rejected.
         */
        public final List<LineChange> lines;

        public Request(int orderId, int revision, int posId, Timestamp orderUpdated,
                String documentHash, List<LineChange> lines) {
            this.orderId = orderId;
            this.revision = revision;
            this.posId = posId;
            // Copied so later changes to the caller's Timestamp cannot alter the bound request.
            this.orderUpdated = orderUpdated == null ? null : new Timestamp(orderUpdated.getTime());
            this.documentHash = documentHash;
            this.lines = Collections.unmodifiableList(
                lines == null ? new ArrayList<LineChange>() : new ArrayList<LineChange>(lines));
        }
    }

    private IlwaCommercialOrderRevision() {}

    /** Approved discount product option. */
    public static final class ProductChoice {
        /**
         * Both prices come from the product-price row of the price-list version chosen in catalog.
         */
        public final int productId, uomId; public final String value, name; public final BigDecimal listPrice, limitPrice;
        private ProductChoice(int productId, int uomId, String value, String name,
                BigDecimal listPrice, BigDecimal limitPrice) {
            this.productId = productId; this.uomId = uomId; this.value = value; this.name = name;
            this.listPrice = listPrice; this.limitPrice = limitPrice;
        }
    }
    /** Configured-authorized POS option. */
    public static final class PosChoice {
        public final int posId; public final String name;
        private PosChoice(int posId, String name) { this.posId = posId; this.name = name; }
    }
    /** Exact discount options available to the revised order. */
    public static final class Catalog {
        /**
         * Holds at most 50 products, and fewer once record access filters rows out.
         */
        public final List<ProductChoice> discountProducts; public final List<PosChoice> pointsOfSale;
        private Catalog(List<ProductChoice> products, List<PosChoice> pos) {
            discountProducts = Collections.unmodifiableList(products);
            pointsOfSale = Collections.unmodifiableList(pos);
        }
    }

    /**
     * Lists discount products readable and priced under the order's price
     * list, plus POS terminals configured for discount approval.
     *
     * @param ctx
     *            context bearing role/language access
     * @param orderId
     *            bound order
     * @param search
     *            optional code/name filter
     * @return bounded choices
     */
    public static Catalog catalog(Properties ctx, int orderId, String search) {
        // Loaded without a transaction; catalog only reads.
        MOrder order = new MOrder(ctx, orderId, null);
        IlwaCommercialDocuments.requireRead(ctx, order);
        // Field-level read access is checked for every column the queries return before any query
        // runs.
        AssistantSecurity.requireFields(ctx, MProduct.Table_ID, "Value", "Name", "C_UOM_ID");
        AssistantSecurity.requireFields(ctx, MProductPrice.Table_ID, "PriceList", "PriceLimit");
        AssistantSecurity.requireRecordRead(ctx, MPriceList.Table_ID, order.getM_PriceList_ID());
        AssistantSecurity.requireFields(ctx, MPOS.Table_ID, "Name");
        // A null or blank search becomes the empty string, which the ?='' clause treats as no
        // filter.
        String term = search == null ? "" : search.trim();
        // The term is cut to its first 100 characters.
        if (term.length() > 100) term = term.substring(0, 100);
        // Backslash is escaped first so the escapes added for % and _ are not doubled; "10%_a"
        // becomes "10\%\_a" and then the pattern "%10\%\_a%".
        String escaped = term.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        String like = "%" + escaped + "%";
        MRole role = IlwaCommercialApprovals.requireActor(ctx);
        List<ProductChoice> products = new ArrayList<>();
        // Selects active, sold, non-stocked service products with "descuento" in description, UPC,
        // name or value. Prices come from the newest active version of the order's price list
        // valid on the order date, the higher version id winning ties. The 50-row cap applies
        // before the record-access filter below.
        String sql = "SELECT p.M_Product_ID,p.C_UOM_ID,p.Value,p.Name,pp.PriceList,pp.PriceLimit"
            + " FROM M_Product p JOIN M_ProductPrice pp ON pp.M_Product_ID=p.M_Product_ID"
            + " WHERE p.AD_Client_ID=? AND p.IsActive='Y' AND p.IsSold='Y'"
            + " AND p.IsStocked='N' AND p.ProductType='S'"
            + " AND (lower(COALESCE(p.Description,'')) LIKE '%descuento%'"
            + " OR lower(COALESCE(p.UPC,'')) LIKE '%descuento%'"
            + " OR lower(p.Name) LIKE '%descuento%' OR lower(p.Value) LIKE '%descuento%')"
            + " AND (?='' OR lower(p.Value) LIKE lower(?) ESCAPE '\\'"
            + " OR lower(p.Name) LIKE lower(?) ESCAPE '\\')"
            + " AND pp.IsActive='Y' AND pp.M_PriceList_Version_ID=(SELECT v.M_PriceList_Version_ID"
            + " FROM M_PriceList_Version v WHERE v.M_PriceList_ID=? AND v.IsActive='Y'"
            + " AND v.ValidFrom<=? ORDER BY v.ValidFrom DESC,v.M_PriceList_Version_ID DESC"
            + " FETCH FIRST 1 ROW ONLY) ORDER BY p.Name,p.M_Product_ID FETCH FIRST 50 ROW ONLY";
        try (PreparedStatement statement = DB.prepareStatement(sql, null)) {
            statement.setInt(1, order.getAD_Client_ID());
            // Parameter 2 is the unescaped term, used only to test for emptiness; parameters 3 and
            // 4 carry the escaped pattern.
            statement.setString(2, term);
            statement.setString(3, like);
            statement.setString(4, like);
            statement.setInt(5, order.getM_PriceList_ID());
            statement.setTimestamp(6, order.getDateOrdered());
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    // Record-level access is checked per row in Java, since the SQL filters only
                    // by client.
                    if (role.isRecordAccess(MProduct.Table_ID, rows.getInt(1), true))
                        products.add(new ProductChoice(rows.getInt(1), rows.getInt(2),
                            rows.getString(3), rows.getString(4), rows.getBigDecimal(5), rows.getBigDecimal(6)));
                }
            }
        } catch (SQLException failure) {
            // Checked SQL failures surface as AdempiereException with the cause attached.
            throw new AdempiereException("No fue posible listar productos descuento.", failure);
        }
        List<PosChoice> pos = new ArrayList<>();
        // Terminals must share the order's client and organization, be active and have a positive
        // PINEntryTimeout. These are the same terminal conditions supervisorPin applies, though
        // that lookup also needs a sales rep with a supervisor.
        try (PreparedStatement statement = DB.prepareStatement(
            "SELECT C_POS_ID,Name FROM C_POS WHERE AD_Client_ID=? AND AD_Org_ID=?"
            + " AND IsActive='Y' AND COALESCE(PINEntryTimeout,0)>0 ORDER BY Name,C_POS_ID", null)) {
            statement.setInt(1, order.getAD_Client_ID());
            statement.setInt(2, order.getAD_Org_ID());
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) if (role.isRecordAccess(MPOS.Table_ID, rows.getInt(1), true))
                    pos.add(new PosChoice(rows.getInt(1), rows.getString(2)));
            }
        } catch (SQLException failure) {
            throw new AdempiereException("No fue posible listar terminales de autorización.", failure);
        }
        return new Catalog(products, pos);
    }

    /**
     * Persists the approval for one complete order-line replacement in its own transaction.
     *
     * @param ctx
     *            actor context
     * @param key
     *            approval key
     * @param request
     *            bound revision
     * @param pin
     *            PIN of the supervisor of the POS terminal's sales rep; required only when the replacement changes a price or discount
     * @return persisted approval
     */
    public static IlwaCommercialApprovals.Approval approve(Properties ctx, UUID key, Request request, String pin) {
        // Malformed requests fail before a transaction is opened.
        validate(request); String trxName = Trx.createTrxName("IlwaOrderRevisionApproval");
        Trx trx = Trx.get(trxName, true);
        // The overload does all checks and writes; commit happens only if it returns normally.
        try { IlwaCommercialApprovals.Approval value = approve(ctx, key, request, pin, trxName);
            trx.commit(true); return value; }
        catch (Exception failure) { trx.rollback();
            throw failure instanceof RuntimeException ? (RuntimeException) failure
                : new AdempiereException("No fue posible aprobar la corrección.", failure); }
        finally { trx.close(); }
    }

    /**
     * Validates and persists a bound order-revision approval without opening another transaction.
     * A POS PIN is required only when the complete replacement changes a price or discount.
     */
    static IlwaCommercialApprovals.Approval approve(Properties ctx, UUID key, Request request,
            String pin, String trxName) {
        // Validated again because package callers can enter here directly with their own
        // transaction.
        validate(request);
        MOrder order = new MOrder(ctx, request.orderId, trxName);
        IlwaCommercialDocuments.requireRead(ctx, order);
        // Stamp and hash tie the approval to the exact order version under review; a change since
        // then makes these checks fail.
        IlwaCommercialDocuments.requireRevision(order, request.orderUpdated);
        IlwaCommercialDocuments.requireDocumentHash(IlwaCommercialDocuments.Kind.ORDER, order,
            request.documentHash);
        // The PIN is demanded only when some line alters a price or discount, as decided by
        // requiresPin.
        if (requiresPin(ctx, order, request, trxName)) requirePin(ctx, order, request.posId, pin, trxName);
        // The canonical text saved here is what revise must reproduce exactly to use this
        // approval.
        return IlwaCommercialApprovals.approve(ctx, key, IlwaCommercialApprovals.Action.ORDER_REVISE,
            request.revision, request.orderUpdated, null, canonical(request), trxName);
    }

    /**
     * Replaces all revised order lines and persists order/tax totals in its
     * own transaction. Existing order-line rows are updated in-place so
     * their durable identity is preserved.
     *
     * @param ctx
     *            actor context
     * @param approval
     *            persisted same-action approval
     * @param request
     *            same bound payload
     * @return fresh same-document view
     */
    public static IlwaCommercialDocuments.DocumentView revise(Properties ctx, IlwaCommercialApprovals.Approval approval,
            Request request) {
        validate(request);
        String trxName = Trx.createTrxName("IlwaOrderRevision");
        Trx trx = Trx.get(trxName, true);
        // The commit comes before the view is built, so the view reflects saved data.
        try { revise(ctx, approval, request, trxName); trx.commit(true); }
        catch (Exception failure) { trx.rollback();
        throw failure instanceof RuntimeException ? (RuntimeException) failure
            : new AdempiereException("No fue posible corregir la nota de venta.", failure); }
        finally { trx.close(); }
        // Read after the transaction closes, outside it.
        return IlwaCommercialDocuments.viewOrder(ctx, request.orderId);
    }

    /** Revises inside the caller's transaction, locking the order first; never commits itself. */
    static void revise(Properties ctx, IlwaCommercialApprovals.Approval approval, Request request,
            String trxName) {
        validate(request);
        // Rebuilding the canonical text ties execution to the approved payload; any difference in
        // a line, posId or stamp gives another string.
        IlwaCommercialApprovals.Execution execution = IlwaCommercialApprovals.requireExecution(ctx, approval,
            IlwaCommercialApprovals.Action.ORDER_REVISE, canonical(request), trxName);
        // A finished approval returns without touching the order, so a repeated call does not
        // apply the lines twice.
        if (execution.isDone()) return;
        // The row lock lasts until the caller's transaction ends, serializing concurrent
        // revisions; it is taken before loading so the order read next is current.
        DB.getSQLValueEx(trxName, "SELECT C_Order_ID FROM C_Order WHERE C_Order_ID=? FOR UPDATE",
            Integer.valueOf(request.orderId));
        MOrder order = new MOrder(ctx, request.orderId, trxName);
        IlwaCommercialDocuments.requireWrite(ctx, order);
        // Stamp and hash are checked again under the lock, since the order may have changed after
        // approval.
        IlwaCommercialDocuments.requireRevision(order, request.orderUpdated);
        IlwaCommercialDocuments.requireDocumentHash(IlwaCommercialDocuments.Kind.ORDER, order,
            request.documentHash);
        // Only unprocessed orders with status "DR" or "IP" may be revised.
        if (order.isProcessed() || (!"DR".equals(order.getDocStatus())
            && !"IP".equals(order.getDocStatus())))
            throw new IllegalArgumentException("Reactive la nota de venta antes de corregir sus líneas.");
        AssistantSecurity.requireFieldsWrite(ctx, org.compiere.model.MOrderLine.Table_ID,
            "M_Product_ID", "C_UOM_ID", "QtyEntered", "QtyOrdered", "PriceEntered",
            "PriceActual", "Discount", "Description");
        // Lines are applied in request order; the loop only updates or adds lines and deletes
        // none.
        for (LineChange change : request.lines) apply(ctx, order, change, trxName);
        // Totals and taxes are recalculated once, after every line is saved.
        if (!order.calculateTaxTotal()) throw new AdempiereException("No fue posible recalcular impuestos de la nota.");
        // A discount larger than the rest of the order fails here: lines of 100 plus a discount
        // line of -150 give -50, and the transaction is rolled back.
        if (order.getGrandTotal().signum() < 0) throw new IllegalArgumentException("El descuento no puede superar el total de la nota de venta.");
        order.saveEx();
        // Marking the approval finished is what isDone and the early return above detect on a
        // later call.
        IlwaCommercialApprovals.finish(ctx, approval, "C_Order", order.get_ID(), trxName);
    }

    /** Returns true after the exact bound action has been marked done. */
    static boolean isDone(Properties ctx, IlwaCommercialApprovals.Approval approval,
            Request request, String trxName) {
        // Uses the same canonical text as revise, so only the exact approved payload reports done.
        validate(request);
        return IlwaCommercialApprovals.requireExecution(ctx, approval,
            IlwaCommercialApprovals.Action.ORDER_REVISE, canonical(request), trxName).isDone();
    }

    private static void apply(Properties ctx, MOrder order, LineChange change, String trxName) {
        // The product must exist and be active, share the order's client, have the requested UOM
        // as its own and be record-accessible to the actor.
        MProduct product = new MProduct(ctx, change.productId, trxName);
        MRole role = IlwaCommercialApprovals.requireActor(ctx);
        if (product.get_ID() <= 0 || !product.isActive()
            || product.getAD_Client_ID() != order.getAD_Client_ID()
            || product.getC_UOM_ID() != change.uomId
            || !role.isRecordAccess(MProduct.Table_ID, product.get_ID(), true))
            throw new SecurityException("El producto/UOM de la corrección no es accesible o no coincide.");
        int precision = DB.getSQLValueEx(trxName,
            "SELECT StdPrecision FROM C_UOM WHERE C_UOM_ID=? AND IsActive='Y'", Integer.valueOf(change.uomId));
        // Trailing zeros are stripped first: 2.500 has scale 1, so it fails for precision 0 and
        // passes for precision 2; 10 becomes scale -1 and always passes.
        if (change.quantity.stripTrailingZeros().scale() > precision)
            throw new IllegalArgumentException("La cantidad excede la precisión de la UOM.");
        // Existing lines are updated in place so their ids stay stable; otherwise a new line is
        // created from the order.
        org.compiere.model.MOrderLine line = change.sourceLineId > 0
            ? new org.compiere.model.MOrderLine(ctx, change.sourceLineId, trxName)
            : new org.compiere.model.MOrderLine(order);
        // An existing line from another order is refused before any field is set.
        if (change.sourceLineId > 0 && line.getC_Order_ID() != order.get_ID())
            throw new SecurityException("La línea no pertenece a la nota aprobada.");
        line.setM_Product_ID(product.get_ID(), change.uomId);
        line.setQty(change.quantity);
        if (change.discountProduct) {
            // Built from the same four columns the catalog SQL searches, and lowercased with
            // Locale.ROOT so the match does not depend on the default locale.
            String marker = (value(product.getValue()) + " " + value(product.getName()) + " "
                + value(product.getDescription()) + " " + value(product.getUPC())).toLowerCase(Locale.ROOT);
            // A discount product must be a non-stocked service named as a discount and carry a
            // negative unit price.
            if (!"S".equals(product.getProductType()) || product.isStocked()
                || !marker.contains("descuento") || change.unitPrice.signum() >= 0)
                throw new IllegalArgumentException("El producto de descuento debe ser servicio, estar identificado como descuento y tener importe negativo.");
            // setPrice loads price-list values, which are then overridden by the approved negative
            // price with zero discount.
            line.setPrice(order.getM_PriceList_ID());
            line.setPriceActual(change.unitPrice);
            line.setPriceEntered(change.unitPrice);
            line.setDiscount(Env.ZERO);
        } else {
            line.setPrice(order.getM_PriceList_ID());
            BigDecimal list = line.getPriceList();
            // Expected price is list × (100 − discount) / 100, rounded half-up to the order's
            // precision; list 20.00 at 15% gives 17.00.
            BigDecimal expected = list.multiply(Env.ONEHUNDRED.subtract(change.discountPercent))
                .divide(Env.ONEHUNDRED, order.getPrecision(), RoundingMode.HALF_UP);
            line.setDiscount(change.discountPercent);
            line.setPriceActual(change.unitPrice);
            line.setPriceEntered(change.unitPrice);
            // A zero or negative price is refused unless it equals the computed expected price.
            if (expected.compareTo(change.unitPrice) != 0 && change.unitPrice.signum() <= 0)
                throw new IllegalArgumentException("El precio autorizado de un producto ordinario debe ser positivo.");
        }
        // The sales price policy is checked on the configured line before it is saved.
        IlwaSalesPricePolicy.requireAllowed(ctx, order, line, change.unitPrice, trxName);
        if (change.description != null && !change.description.trim().isEmpty())
            line.setDescription(change.description.trim());
        // Tax must resolve before save; otherwise the line is not written.
        if (!line.setTax()) throw new AdempiereException("No fue posible determinar el impuesto de la línea corregida.");
        line.saveEx();
    }

    private static void validate(Request request) {
        // Structural checks only; whether order, products or lines exist is checked later against
        // the database.
        if (request == null || request.orderId <= 0 || request.revision <= 0
            || request.orderUpdated == null || request.documentHash == null
            || !request.documentHash.matches("[0-9A-Fa-f]{64}")
            || request.lines.isEmpty() || request.lines.size() > 200)
            throw new IllegalArgumentException("Nota, revisión y líneas de corrección son obligatorias.");
        // Each line needs positive ids except sourceLineId, a positive quantity, present prices
        // and a 0–100 percent that is zero for discount products.
        for (LineChange line : request.lines) if (line == null || line.sourceLineId < 0 || line.productId <= 0
            || line.uomId <= 0 || line.quantity == null || line.quantity.signum() <= 0
            || line.unitPrice == null || line.discountPercent == null
            || line.discountPercent.signum() < 0 || line.discountPercent.compareTo(Env.ONEHUNDRED) > 0
            || (line.discountProduct && line.discountPercent.signum() != 0))
            throw new IllegalArgumentException("Una línea de corrección contiene valores inválidos.");
    }

    /**
     * Returns true at the first line that changes pricing; false only when every line keeps its
     * existing price and discount or matches the list-price formula.
     */
    private static boolean requiresPin(Properties ctx, MOrder order, Request request, String trxName) {
        for (LineChange change : request.lines) {
            // A line keeping its current price and discount needs no PIN, even when it is a
            // discount product or has a discount.
            if (preservesExistingPrice(ctx, order, change, trxName))
                continue;
            // Any other discount product or positive discount always needs a PIN.
            if (change.discountProduct || change.discountPercent.signum() > 0) return true;
            MProduct product = new MProduct(ctx, change.productId, trxName);
            if (product.get_ID() <= 0)
                throw new IllegalArgumentException("El producto de la corrección no existe.");
            // The probe lives only in memory and is never saved; it supplies the list price for
            // the product under the order's price list.
            org.compiere.model.MOrderLine probe = new org.compiere.model.MOrderLine(order);
            probe.setM_Product_ID(change.productId, change.uomId);
            probe.setQty(change.quantity);
            probe.setPrice(order.getM_PriceList_ID());
            BigDecimal expected = probe.getPriceList()
                .multiply(Env.ONEHUNDRED.subtract(change.discountPercent))
                .divide(Env.ONEHUNDRED, order.getPrecision(), RoundingMode.HALF_UP);
            // List 20.00, no discount and unit price 18.00 gives expected 20.00, which differs, so
            // a PIN is required.
            if (expected.compareTo(change.unitPrice) != 0) return true;
        }
        return false;
    }

    /** Returns whether the bound full replacement changes a price or discount. */
    public static boolean requiresAuthorization(Properties ctx, Request request) {
        // A read-only preflight without a transaction, using the same checks approve applies.
        validate(request);
        MOrder order = new MOrder(ctx, request.orderId, null);
        IlwaCommercialDocuments.requireRead(ctx, order);
        IlwaCommercialDocuments.requireRevision(order, request.orderUpdated);
        IlwaCommercialDocuments.requireDocumentHash(IlwaCommercialDocuments.Kind.ORDER, order,
            request.documentHash);
        return requiresPin(ctx, order, request, null);
    }

    private static boolean preservesExistingPrice(Properties ctx, MOrder order, LineChange change,
            String trxName) {
        // New lines have no existing price to preserve.
        if (change.sourceLineId <= 0) return false;
        AssistantSecurity.requireFields(ctx, org.compiere.model.MOrderLine.Table_ID,
            "C_Order_ID", "M_Product_ID", "C_UOM_ID", "PriceActual", "Discount");
        // Reading the stored line requires field and record access to it.
        AssistantSecurity.requireRecordRead(ctx, org.compiere.model.MOrderLine.Table_ID, change.sourceLineId, trxName);
        org.compiere.model.MOrderLine current = new org.compiere.model.MOrderLine(
            order.getCtx(), change.sourceLineId, trxName);
        // A missing line, another order, or a different product or UOM counts as a change.
        if (current.get_ID() <= 0 || current.getC_Order_ID() != order.get_ID()
            || current.getM_Product_ID() != change.productId || current.getC_UOM_ID() != change.uomId)
            return false;
        // Missing values are treated as zero.
        BigDecimal currentPrice = current.getPriceActual() == null ? Env.ZERO : current.getPriceActual();
        BigDecimal currentDiscount = current.getDiscount() == null ? Env.ZERO : current.getDiscount();
        // compareTo ignores scale, so 10.0 and 10.00 count as equal.
        return currentPrice.compareTo(change.unitPrice) == 0
            && currentDiscount.compareTo(change.discountPercent) == 0;
    }

    private static void requirePin(Properties ctx, MOrder order, int posId, String pin, String trxName) {
        // Both a terminal and a non-blank PIN are needed before any lookup.
        if (posId <= 0 || pin == null || pin.trim().isEmpty())
            throw new SecurityException("La corrección con descuento requiere autorización POS.");
        String configured = supervisorPin(ctx, order.getAD_Org_ID(), posId, trxName);
        // The supervisor's PIN must be present and must equal the trimmed PIN.
        if (configured == null || !configured.equals(pin.trim()))
            throw new SecurityException("La autorización POS de descuento no es válida.");
    }

    /**
     * The PIN of the supervisor of the terminal's sales representative, or null. The terminal
     * must belong to the actor's client and the given organization, must be active and must have
     * PIN entry.
     */
    static String supervisorPin(Properties ctx, int orgId, int posId, String trxName) {
        // Follows the terminal to its sales rep and then to that user's supervisor, returning the
        // supervisor's UserPIN. The client comes from the actor's context, while the organization
        // comes from the caller.
        return DB.getSQLValueStringEx(trxName,
            "SELECT s.UserPIN FROM C_POS p JOIN AD_User r ON r.AD_User_ID=p.SalesRep_ID"
                + " JOIN AD_User s ON s.AD_User_ID=r.Supervisor_ID WHERE p.C_POS_ID=? AND p.AD_Client_ID=?"
                + " AND p.AD_Org_ID=? AND p.IsActive='Y' AND COALESCE(p.PINEntryTimeout,0)>0",
            Integer.valueOf(posId), Integer.valueOf(Env.getAD_Client_ID(ctx)), Integer.valueOf(orgId));
    }

    /**
     * Each line becomes a JSON array in request order, so reordering lines yields different text.
     */
    private static String canonical(Request request) {
        JSONArray lines = new JSONArray();
        for (LineChange line : request.lines) lines.put(new JSONArray()
            .put(line.sourceLineId).put(line.productId).put(line.uomId)
            .put(line.quantity.stripTrailingZeros().toPlainString())
            .put(line.unitPrice.stripTrailingZeros().toPlainString())
            .put(line.discountPercent.stripTrailingZeros().toPlainString())
            .put(line.discountProduct).put(value(line.description)));
        // Fields are joined with "|" behind the action name, binding order, revision, stamp, hash
        // and terminal.
        return "ORDER_REVISE|" + request.orderId + "|" + request.revision + "|"
            + request.orderUpdated.getTime() + "|" + request.documentHash + "|"
            + request.posId + "|" + lines.toString();
    }

    /**
     * Null becomes the empty string for text building and comparison.
     */
    private static String value(String value) { return value == null ? "" : value; }
}
