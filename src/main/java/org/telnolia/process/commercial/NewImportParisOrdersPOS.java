/*
 * Imports the Paris sub-orders of one hub connection over a date window of at most 30 days. Each
 * importable sub-order becomes a draft sales order in its own transaction. Counters and a capped
 * per-row result list are kept for the summary and the HTML report. prepare validates the
 * parameters, checks the connection and captures an authorization stamp, and doIt pages through
 * the remote data and passes each row to processOne. Every step re-checks the connection and that
 * stamp, and a SecurityException ends the whole run instead of being counted as a failed row. The
 * progress listener receives the counters as the run advances.
 */
package org.telnolia.process.commercial;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Consumer;

import org.telnolia.ai.AssistantSecurity;
import org.telnolia.integration.hub.HubParis;
import org.telnolia.integration.hub.HubPolicy;
import org.telnolia.integration.hub.HubTypes;
import org.telnolia.integration.hub.ParisOrders;
import org.compiere.model.MBPartner;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.MPriceList;
import org.compiere.model.Query;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;
import org.compiere.util.Trx;
import org.json.JSONObject;

/** Imports Paris sub-orders as individual draft sales orders. */
public final class NewImportParisOrdersPOS extends SvrProcess {

    /**
     * Must be positive. It is resolved again through HubParis.execution on every checkedConnection
     * call rather than cached as a connection object.
     */
    private int connectionId;
    /**
     * to may not precede from and may be at most 30 days after it: day 1 to day 31 is accepted,
     * day 1 to day 32 is rejected.
     */
    private LocalDate from;
    private LocalDate to;
    /**
     * Captured once in prepare. Comparing it with the current stamp before each step turns any
     * change in session permissions during the run into a SecurityException.
     */
    private String authorizationStamp;
    /**
     * Raised for every row handed to processOne, even non-JSON rows. Unless a SecurityException or
     * an interruption ends the run, each consulted row then raises exactly one of created,
     * duplicates, excluded or failed.
     */
    private int consulted;
    private int created;
    private int duplicates;
    private int excluded;
    private int failed;
    /**
     * Counts only created orders whose freight was omitted, so it never exceeds created.
     */
    private int freightReview;
    /**
     * add stops appending at 500 entries while the counters keep growing.
     */
    private final List<Result> results = new ArrayList<>();
    /**
     * The no-op default lets doIt and processOne call accept without a null check; the setter
     * rejects null.
     */
    private Consumer<HubTypes.ImportProgress> progress = value -> { };

    public void setProgressListener(Consumer<HubTypes.ImportProgress> listener) {
        progress = Objects.requireNonNull(listener);
    }

    public int getFailedCount() {
        return failed;
    }

    /**
     * The same text is returned by doIt and is escaped into the report.
     */
    public String getSummary() {
        return "Paris: " + consulted + " consultadas, " + created + " creadas, "
                + duplicates + " duplicadas, " + excluded + " omitidas por estado y "
                + failed + " fallidas. Flete omitido para revisión: " + freightReview + ".";
    }

    /**
     * Every check runs again when the report is read, not only during the import. Any failing
     * check throws, so no partial HTML is returned.
     */
    public String getReportHtml() {
        return AssistantSecurity.readAuthorized(getCtx(), () -> {
            // Check the selected connection and the session permissions before releasing rows.
            HubParis.execution(getCtx(), connectionId);
            // A stamp that differs from the import-time stamp blocks the report even if the
            // current permissions would still allow it.
            if (!authorizationStamp.equals(AssistantSecurity.authorizationStamp(getCtx())))
                throw new SecurityException("Los permisos cambiaron; no se puede mostrar el resultado.");
            StringBuilder html = new StringBuilder("<h3>Importación Paris</h3>")
                    .append("<p>").append(escape(getSummary())).append("</p>")
                    .append("<table><thead><tr><th>Suborden</th><th>Resultado</th><th>Nota de venta</th></tr></thead><tbody>");
            for (Result result : results) {
                // Re-check the specific document, not only the table, before releasing it.
                if (result.orderId > 0)
                    AssistantSecurity.requireRecordRead(getCtx(), HubPolicy.table("C_Order"), result.orderId);
                html.append("<tr><td>").append(escape(result.number)).append("</td>")
                        .append("<td>").append(escape(result.message)).append("</td>")
                        .append("<td>").append(escape(result.document)).append("</td></tr>");
            }
            html.append("</tbody></table>");
            // With 620 rows consulted and 500 kept, the truncation note is appended.
            if (consulted > results.size())
                html.append("<p>Detalle limitado a 500 subórdenes; los totales incluyen toda la ejecución.</p>");
            return html.toString();
        });
    }

    @Override
    protected void prepare() {
        // An unknown parameter name aborts the process, and all three parameters must be present
        // for the check below to pass.
        for (ProcessInfoParameter parameter : getParameter()) {
            switch (parameter.getParameterName()) {
                case "AJ_HubConnection_ID" -> connectionId = parameter.getParameterAsInt();
                case "FromDate" -> from = LocalDate.parse(parameter.getParameterAsString());
                case "ToDate" -> to = LocalDate.parse(parameter.getParameterAsString());
                default -> throw new IllegalArgumentException("Parámetro Paris no admitido.");
            }
        }
        if (connectionId <= 0 || from == null || to == null || to.isBefore(from) || to.isAfter(from.plusDays(30)))
            throw new IllegalArgumentException("Parámetros de importación Paris inválidos.");
        // Reject an unauthorized connection before downloading Paris data.
        HubParis.execution(getCtx(), connectionId);
        authorizationStamp = AssistantSecurity.authorizationStamp(getCtx());
    }

    @Override
    protected String doIt() throws Exception {
        // page counts sub-orders received so far, not pages. It is passed to fetchOrders together
        // with the fixed size 50. total stays -1 until the first response reports a count.
        int page = 0;
        int total = -1;
        do {
            // This is the only normal exit. With a total of 120 and pages of 50, 50 and 20, page
            // reaches 120 and the fourth pass finishes without fetching; with a total of 0 the
            // second pass finishes.
            if (total >= 0 && page >= total) {
                progress.accept(new HubTypes.ImportProgress(HubTypes.ImportPhase.FINISHED,
                        created, duplicates + excluded, failed));
                return getSummary();
            }
            if (Thread.currentThread().isInterrupted())
                throw new IllegalStateException("Importación interrumpida; revisa las notas creadas.");
            HubTypes.Connection connection = checkedConnection();
            progress.accept(new HubTypes.ImportProgress(HubTypes.ImportPhase.READING,
                    created, duplicates + excluded, failed));
            ParisOrders.Page orders = HubParis.fetchOrders(getCtx(), connection, from, to, 50, page);
            // The total can only grow: a later, smaller count is ignored, and a larger one extends
            // the loop.
            if (total < 0)
                total = orders.count;
            else if (orders.count > total)
                total = orders.count;
            // Without this check, an empty page before the total is reached would repeat the same
            // request forever.
            if (orders.orders.isEmpty() && page < total)
                throw new IllegalStateException("La paginación de Paris terminó antes del total informado.");
            // The check repeats after the remote call and before any database write; the rows
            // still use the connection obtained above.
            checkedConnection();
            for (Object rawOrder : orders.orders) processOne(rawOrder, connection);
            page += orders.orders.size();
            // A hard upper bound on rows for one run, independent of the reported total.
            if (page > 100_000) // Guard against a misbehaving remote pagination contract.
                throw new IllegalStateException("Paris devolvió demasiadas subórdenes.");
        } while (true);
    }

    private void processOne(Object raw, HubTypes.Connection connection) {
        // This check sits outside the try blocks, so an interruption or permission change here
        // ends the run without counting the row.
        checkedConnection();
        consulted++;
        // The label is taken before the type check so that even a non-JSON row gets a report
        // entry. safeNumber turns anything other than 1 to 80 letters, digits, underscores or
        // hyphens into a placeholder.
        String reportedNumber = safeNumber(raw instanceof JSONObject row
                ? row.optString("subOrderNumber") : null);
        // The outer try counts parsing and setup errors as failed rows while letting
        // SecurityException pass.
        try {
        if (!(raw instanceof JSONObject row))
            throw new IllegalArgumentException("La suborden Paris no es un objeto JSON.");
        String sellerId = HubParis.profile(connection.settings).getString("SellerId");
        ParisOrders.SubOrder order = ParisOrders.parseOrder(row, sellerId);
        // A sub-order with no lines left after parsing is counted as excluded, and no transaction
        // is opened for it.
        if (order.lines.isEmpty()) {
            excluded++;
            add(reportedNumber, "Omitida: todas las unidades están canceladas, reembolsadas o devueltas.", 0, "");
            progress.accept(new HubTypes.ImportProgress(HubTypes.ImportPhase.IMPORTING,
                    created, duplicates + excluded, failed));
            return;
        }
        checkedConnection();
        // A separate transaction per sub-order means a failure rolls back only that order, its
        // lines and its marker row.
        String transactionName = Trx.createTrxName("ParisSubOrder");
        Trx transaction = Trx.get(transactionName, true);
        try {
            // The lock must come before the lookup. It is held until commit or rollback, so a
            // concurrent import of the same key waits and then finds the marker row.
            lock(connection, sellerId, order.number, transactionName);
            if (existing(connection, sellerId, order.number, transactionName)) {
                // The rollback releases the advisory lock, and finally closes the transaction.
                transaction.rollback();
                duplicates++;
                add(reportedNumber, "Duplicada", 0, "");
                progress.accept(new HubTypes.ImportProgress(HubTypes.ImportPhase.IMPORTING,
                        created, duplicates + excluded, failed));
                return;
            }
            int orderId = createDocument(connection, order, transactionName);
            // The marker row is written in the same transaction as the order, so both exist or
            // neither does; existing() reads it on later runs.
            DB.executeUpdateEx("INSERT INTO adempiere.AJ_ParisImportedOrder(AD_Client_ID,AD_Org_ID,"
                            + "AJ_HubConnection_ID,SellerId,SubOrderNumber,C_Order_ID) VALUES(?,?,?,?,?,?)",
                    new Object[] { connection.clientId, connection.orgId, connection.id,
                            sellerId, order.number, orderId }, transactionName);
            // DocumentNo is read through the uncommitted transaction, which is the only one that
            // can see the new order yet.
            String document = DB.getSQLValueStringEx(transactionName,
                    "SELECT DocumentNo FROM adempiere.C_Order WHERE C_Order_ID=? AND AD_Client_ID=?", 
                    orderId, connection.clientId);
            // This is the last permission check before commit; a SecurityException here still
            // triggers the rollback below.
            checkedConnection();
            if (!transaction.commit(true))
                throw new IllegalStateException("No se confirmó la nota de venta.");
            created++;
            if (order.shippingOmitted) freightReview++;
            add(reportedNumber, order.shippingOmitted
                    ? "Creada; flete omitido para revisión por unidades excluidas." : "Creada en borrador",
                    orderId, document);
        } catch (Exception exception) {
            // Everything written for this sub-order is undone before the error is classified.
            transaction.rollback();
            // Permission changes are rethrown to stop the run; every other exception becomes a
            // failed row with a filtered reason.
            if (exception instanceof SecurityException authorization) throw authorization;
            failed++;
            add(reportedNumber, reason(exception), 0, "");
        } finally {
            transaction.close();
        }
        } catch (SecurityException authorization) {
            throw authorization;
        } catch (RuntimeException invalid) {
            failed++;
            add(reportedNumber, reason(invalid), 0, "");
        }
        // Only created and failed rows reach this line; the early returns for excluded and
        // duplicate rows report their own progress.
        progress.accept(new HubTypes.ImportProgress(HubTypes.ImportPhase.IMPORTING,
                created, duplicates + excluded, failed));
    }

    /**
     * An interruption surfaces as IllegalStateException, not SecurityException. Inside
     * processOne's outer try it becomes a failed row, while at the start of processOne and in doIt
     * it ends the run.
     */
    private HubTypes.Connection checkedConnection() {
        if (Thread.currentThread().isInterrupted())
            throw new IllegalStateException("Importación interrumpida; revisa las notas creadas.");
        HubTypes.Connection connection = HubParis.execution(getCtx(), connectionId);
        if (!authorizationStamp.equals(AssistantSecurity.authorizationStamp(getCtx())))
            throw new SecurityException("Los permisos de la sesión cambiaron durante la importación.");
        return connection;
    }

    /**
     * The lock runs on the sub-order transaction's own JDBC connection, so it is released at that
     * transaction's commit or rollback. The key omits the connection id, matching the duplicate
     * lookup: two connections of one client with the same seller share the key, for example
     * PARIS:11:S1:ABC-1.
     */
    private void lock(HubTypes.Connection connection, String sellerId, String number,
                      String transactionName) throws Exception {
        try (PreparedStatement statement = Trx.get(transactionName, false).getConnection().prepareStatement(
                "SELECT pg_advisory_xact_lock(hashtextextended(?,0))")) {
            // Advisory locks close the check-then-insert race for concurrent imports.
            statement.setQueryTimeout(30);
            statement.setString(1, "PARIS:" + connection.clientId + ":" + sellerId + ":" + number);
            statement.execute();
        }
    }

    private boolean existing(HubTypes.Connection connection, String sellerId, String number,
                             String transactionName) {
        // A duplicate is only reported once the existing C_Order is verified as readable.
        int orderId = DB.getSQLValueEx(transactionName,
                "SELECT C_Order_ID FROM adempiere.AJ_ParisImportedOrder "
                        + "WHERE AD_Client_ID=? AND SellerId=? AND SubOrderNumber=?",
                connection.clientId, sellerId, number);
        // A missing row yields a non-positive value, meaning the sub-order has not been imported.
        if (orderId <= 0) return false;
        // If the existing order is not readable, this throws instead of returning true.
        AssistantSecurity.requireRecordRead(getCtx(), HubPolicy.table("C_Order"), orderId, transactionName);
        return true;
    }

    /**
     * Builds the order inside the caller's transaction and returns its id. The caller owns commit
     * and rollback, so any exception here leaves nothing behind.
     */
    private int createDocument(HubTypes.Connection connection, ParisOrders.SubOrder source,
                               String transactionName) {
        Properties context = getCtx();
        JSONObject profile = HubParis.profile(connection.settings);
        // The customer is the business partner linked to the configured SalesRep_ID user, not a
        // buyer taken from the Paris data.
        int businessPartnerId = DB.getSQLValueEx(transactionName,
                "SELECT C_BPartner_ID FROM adempiere.AD_User "
                        + "WHERE AD_Client_ID=? AND AD_User_ID=? AND IsActive='Y'",
                connection.clientId, profile.getInt("SalesRep_ID"));
        if (businessPartnerId <= 0)
            throw new IllegalArgumentException("El vendedor no tiene socio de negocio activo.");
        AssistantSecurity.requireRecordRead(context, HubPolicy.table("C_BPartner"), businessPartnerId,
                transactionName);
        // When several locations are active, the lowest id is always chosen.
        int location = DB.getSQLValueEx(transactionName,
                "SELECT C_BPartner_Location_ID FROM adempiere.C_BPartner_Location "
                        + "WHERE AD_Client_ID=? AND C_BPartner_ID=? AND IsActive='Y' "
                        + "ORDER BY C_BPartner_Location_ID LIMIT 1", connection.clientId, businessPartnerId);
        if (location <= 0)
            throw new IllegalArgumentException("El socio de negocio no tiene ubicación activa.");
        AssistantSecurity.requireRecordRead(context, HubPolicy.table("C_BPartner_Location"), location,
                transactionName);
        int priceListId = profile.getInt("M_PriceList_ID");
        // The order date selects the version that was valid when the Paris sale occurred.
        int priceVersionId = DB.getSQLValueEx(transactionName,
                "SELECT M_PriceList_Version_ID FROM adempiere.M_PriceList_Version "
                        + "WHERE M_PriceList_ID=? AND IsActive='Y' AND ValidFrom<=? "
                        + "ORDER BY ValidFrom DESC,M_PriceList_Version_ID DESC LIMIT 1",
                priceListId, source.orderedAt);
        if (priceVersionId <= 0)
            throw new IllegalArgumentException("La lista de precios no tiene versión vigente para la fecha de la suborden.");
        AssistantSecurity.requireRecordRead(context, HubPolicy.table("M_PriceList_Version"), priceVersionId,
                transactionName);
        MOrder order = new MOrder(context, 0, transactionName);
        order.setAD_Org_ID(connection.orgId);
        order.setIsSOTrx(true);
        order.setBPartner(new MBPartner(context, businessPartnerId, transactionName));
        order.setC_DocTypeTarget_ID(profile.getInt("C_DocTypeTarget_ID"));
        order.setM_Warehouse_ID(profile.getInt("M_Warehouse_ID"));
        order.setM_PriceList_ID(priceListId);
        order.setIsTaxIncluded(true);
        // The currency comes from the configured price list, not from the Paris data.
        order.setC_Currency_ID(new MPriceList(context, priceListId, transactionName).getC_Currency_ID());
        order.setSalesRep_ID(profile.getInt("SalesRep_ID"));
        order.setC_BPartner_ID(businessPartnerId);
        order.setC_BPartner_Location_ID(location);
        order.setDateOrdered(source.orderedAt);
        order.setDatePromised(source.orderedAt);
        order.setDateAcct(source.orderedAt);
        // A 25-character number keeps its first 20 characters here, while the description keeps
        // the full number.
        order.setPOReference(source.number.substring(0, Math.min(source.number.length(), 20)));
        order.setDescription("Paris " + source.origin + ": " + source.number);
        order.saveEx();
        // Goods lines are numbered 10, 20, 30 in Paris order, and the freight line takes the next
        // number.
        int line = 10;
        for (ParisOrders.Line unit : source.lines) {
            int productId = product(connection, unit.sellerSku, transactionName);
            // Create goods and freight from the same validated version captured above.
            ensurePriced(priceVersionId, productId, transactionName);
            addLine(order, productId, BigDecimal.valueOf(unit.quantity), unit.unitPrice, line, null);
            line += 10;
        }
        // A zero or negative dispatch cost adds no freight line, although the expected total below
        // still includes the cost.
        if (source.dispatchCost.signum() > 0) {
            int shippingProduct = profile.optInt("ShippingProduct_ID");
            if (shippingProduct <= 0)
                throw new IllegalArgumentException("Configura un producto de flete para esta suborden.");
            AssistantSecurity.requireRecordRead(context, HubPolicy.table("M_Product"), shippingProduct,
                    transactionName);
            ensurePriced(priceVersionId, shippingProduct, transactionName);
            addLine(order, shippingProduct, BigDecimal.ONE, source.dispatchCost, line, "Flete Paris");
        }
        // Reload the order so the grand total reflects the saved lines.
        order = new MOrder(context, order.get_ID(), transactionName);
        // Two units at 10000 plus a dispatch cost of 3990 give an expected 23990. The
        // taxes-included header means the grand total is compared with gross Paris prices, and
        // compareTo ignores scale, so 23990.00 equals 23990.
        BigDecimal expectedTotal = source.dispatchCost;
        for (ParisOrders.Line unit : source.lines)
            expectedTotal = expectedTotal.add(unit.unitPrice.multiply(BigDecimal.valueOf(unit.quantity)));
        if (order.getGrandTotal().compareTo(expectedTotal) != 0)
            throw new IllegalArgumentException("El total de la nota de venta no coincide con el total de la suborden Paris.");
        // Reaching this line means saving did not leave the order in any status other than draft;
        // otherwise the whole sub-order rolls back.
        if (!MOrder.DOCSTATUS_Drafted.equals(order.getDocStatus()))
            throw new IllegalStateException("La nota de venta no quedó en borrador.");
        return order.getC_Order_ID();
    }

    private int product(HubTypes.Connection connection, String sellerSku, String transactionName) {
        Properties context = getCtx();
        // The field check comes before the query, so a role that cannot read these product columns
        // fails before any SKU is looked up.
        AssistantSecurity.requireFields(context, HubPolicy.table("M_Product"),
                "M_Product_ID", "AD_Client_ID", "IsActive", "Value");
        String sql = "SELECT M_Product_ID FROM adempiere.M_Product "
                + "WHERE AD_Client_ID=? AND IsActive='Y' AND Value=? ORDER BY M_Product_ID LIMIT 2";
        try (PreparedStatement statement = DB.prepareStatement(sql, transactionName)) {
            statement.setInt(1, connection.clientId);
            statement.setString(2, sellerSku);
            try (ResultSet rows = statement.executeQuery()) {
                if (!rows.next())
                    throw new IllegalArgumentException(
                            "No existe un producto activo con el código enviado por Paris: '"
                                    + safeSku(sellerSku) + "'.");
                int productId = rows.getInt(1);
                AssistantSecurity.requireRecordRead(context, HubPolicy.table("M_Product"), productId,
                        transactionName);
                if (rows.next()) {
                    // The second product must also be readable before its existence is revealed
                    // through the ambiguity message.
                    AssistantSecurity.requireRecordRead(context, HubPolicy.table("M_Product"),
                            rows.getInt(1), transactionName);
                    throw new IllegalArgumentException(
                            "El código de Paris identifica varios productos: '"
                                    + safeSku(sellerSku) + "'.");
                }
                return productId;
            }
        } catch (SQLException exception) {
            // Wrapped as IllegalStateException, so reason() shows only the generic message.
            throw new IllegalStateException("No se pudo consultar el código de producto de Paris.", exception);
        }
    }

    /**
     * Checks only that an active, accessible price row exists for the client. The line price
     * itself comes from Paris, not from this row.
     */
    private void ensurePriced(int priceVersionId, int productId, String transactionName) {
        if (!new Query(getCtx(), "M_ProductPrice", "M_PriceList_Version_ID=? AND M_Product_ID=?",
                transactionName).setClient_ID().setOnlyActiveRecords(true)
                .setApplyAccessFilter(true)
                .setParameters(priceVersionId, productId).match())
            throw new IllegalArgumentException(
                    "Un producto de Paris no existe en la lista de precios vigente.");
    }

    private void addLine(MOrder order, int productId, BigDecimal quantity, BigDecimal unitPrice,
                         int lineNumber, String description) {
        MOrderLine line = new MOrderLine(order);
        line.setM_Product_ID(productId, true);
        line.setQty(quantity);
        // List, limit and entered prices are all set to the Paris unit price, so the line total is
        // the quantity times the Paris price.
        line.setPrice(unitPrice);
        line.setPriceEntered(unitPrice);
        line.setPriceList(unitPrice);
        line.setPriceLimit(unitPrice);
        line.setLine(lineNumber);
        if (description != null) line.setDescription(description);
        line.saveEx();
    }

    /**
     * Only messages with these known prefixes are shown to the user; any other text, including
     * every IllegalStateException, is replaced by the generic message. Rewording one of the
     * messages in this class requires updating its prefix here.
     */
    private String reason(Throwable exception) {
        if (exception instanceof IllegalArgumentException message && message.getMessage() != null
                && (message.getMessage().startsWith("No existe un producto")
                || message.getMessage().startsWith("Estado Paris no documentado")
                || message.getMessage().startsWith("El código de Paris")
                || message.getMessage().startsWith("Un producto de Paris")
                || message.getMessage().startsWith("Configura un producto de flete")
                || message.getMessage().startsWith("La lista de precios")
                || message.getMessage().startsWith("El socio de negocio")
                || message.getMessage().startsWith("El vendedor")
                || message.getMessage().startsWith("El total de la nota")))
            return message.getMessage();
        return "Suborden no importada: datos, estado o configuración inválidos; revisa el registro técnico.";
    }

    /**
     * Entries beyond 500 are dropped without notice; the report explains the gap by comparing
     * against consulted.
     */
    private void add(String number, String message, int orderId, String document) {
        if (results.size() < 500) results.add(new Result(number, message, orderId, document));
    }

    /**
     * & is replaced first so the entities added by the later replacements are not escaped twice.
     * Single quotes are left as they are, and null becomes empty.
     */
    private static String escape(String value) {
        return (value == null ? "" : value).replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String safeSku(String value) {
        // Replace control characters so the SKU can be shown safely in messages.
        return value == null ? "" : value.replaceAll("[\\p{Cntrl}]", "?");
    }

    private static String safeNumber(String value) {
        return value != null && value.matches("[A-Za-z0-9_-]{1,80}")
                ? value : "(identificador inválido)";
    }

    /**
     * orderId 0 marks rows with no created order; getReportHtml uses it to skip the record check.
     */
    private static final class Result {
        final String number;
        final String message;
        final String document;
        final int orderId;

        Result(String number, String message, int orderId, String document) {
            this.number = number;
            this.message = message;
            this.orderId = orderId;
            this.document = document;
        }
    }

}
