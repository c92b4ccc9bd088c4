/*
 * Imports the Falabella Seller Center orders of one hub connection over a date window of at most
 * 30 days, in pages of 50 whose items are read in one GetMultipleOrderItems call. Each importable
 * order becomes a draft sales order in its own transaction, registered in
 * AJ_FalabellaImportedOrder so a later run reports it as a duplicate. Every step re-checks the
 * connection and the authorization stamp taken in prepare, and a SecurityException ends the whole
 * run instead of being counted as a failed row. The progress listener receives the counters as the
 * run advances.
 */
package org.telnolia.process.commercial;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Consumer;

import org.telnolia.ai.AssistantSecurity;
import org.telnolia.integration.hub.FalabellaOrders;
import org.telnolia.integration.hub.HubFalabella;
import org.telnolia.integration.hub.HubPolicy;
import org.telnolia.integration.hub.HubTypes;
import org.compiere.model.MBPartner;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.MPriceList;
import org.compiere.model.Query;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;
import org.json.JSONObject;

/** Imports Falabella orders as individual draft sales orders. */
public final class NewImportFalabellaOrdersPOS extends SvrProcess {

    /**
     * Must be positive. It is resolved again through HubFalabella.execution on every checkedConnection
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
     * Raised for every order handed to processOne. Unless a SecurityException or
     * an interruption ends the run, each consulted row then raises exactly one of created,
     * duplicates, excluded or failed.
     */
    private int consulted;
    private int created;
    private int duplicates;
    private int excluded;
    private int failed;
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
        return "Falabella: " + consulted + " consultados, " + created + " creados, "
                + duplicates + " duplicados, " + excluded + " omitidos por estado y "
                + failed + " fallidos.";
    }

    /**
     * Every check runs again when the report is read, not only during the import. Any failing
     * check throws, so no partial HTML is returned.
     */
    public String getReportHtml() {
        return AssistantSecurity.readAuthorized(getCtx(), () -> {
            // Check the selected connection and the session permissions before releasing rows.
            HubFalabella.execution(getCtx(), connectionId);
            // A stamp that differs from the import-time stamp blocks the report even if the
            // current permissions would still allow it.
            if (!authorizationStamp.equals(AssistantSecurity.authorizationStamp(getCtx())))
                throw new SecurityException("Los permisos cambiaron; no se puede mostrar el resultado.");
            StringBuilder html = new StringBuilder("<h3>Importación Falabella</h3>")
                    .append("<p>").append(escape(getSummary())).append("</p>")
                    .append("<table><thead><tr><th>Pedido</th><th>Resultado</th><th>Nota de venta</th></tr></thead><tbody>");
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
                html.append("<p>Detalle limitado a 500 pedidos; los totales incluyen toda la ejecución.</p>");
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
                default -> throw new IllegalArgumentException("Parámetro Falabella no admitido.");
            }
        }
        if (connectionId <= 0 || from == null || to == null || to.isBefore(from) || to.isAfter(from.plusDays(30)))
            throw new IllegalArgumentException("Parámetros de importación Falabella inválidos.");
        // Reject an unauthorized connection before downloading Falabella data.
        HubFalabella.execution(getCtx(), connectionId);
        authorizationStamp = AssistantSecurity.authorizationStamp(getCtx());
    }

    @Override
    protected String doIt() throws Exception {
        // offset counts orders received so far; total stays -1 until the first page reports
        // TotalCount, and it can only grow.
        int offset = 0;
        int total = -1;
        do {
            if (total >= 0 && offset >= total) {
                progress.accept(new HubTypes.ImportProgress(HubTypes.ImportPhase.FINISHED,
                        created, duplicates + excluded, failed));
                return getSummary();
            }
            HubTypes.Connection connection = checkedConnection();
            progress.accept(new HubTypes.ImportProgress(HubTypes.ImportPhase.READING,
                    created, duplicates + excluded, failed));
            FalabellaOrders.Page orders = HubFalabella.fetchOrders(getCtx(), connection, from, to, 50, offset);
            total = Math.max(total, orders.count);
            if (orders.orders.isEmpty() && offset < total)
                throw new IllegalStateException("La paginación de Falabella terminó antes del total informado.");
            List<String> ids = new ArrayList<>();
            for (JSONObject order : orders.orders) ids.add(order.getString("OrderId"));
            // One items call per page; the map holds exactly the requested orders.
            Map<String, JSONObject> items = ids.isEmpty() ? Map.of()
                    : HubFalabella.fetchItems(getCtx(), connection, ids);
            checkedConnection();
            for (JSONObject order : orders.orders)
                processOne(order, items.get(order.getString("OrderId")), connection);
            offset += orders.orders.size();
            if (offset > 100_000)
                throw new IllegalStateException("Falabella devolvió demasiados pedidos.");
        } while (true);
    }

    private void processOne(JSONObject metadata, JSONObject detail, HubTypes.Connection connection) {
        checkedConnection();
        consulted++;
        String reportedNumber = safeNumber(metadata.optString("OrderNumber"));
        try {
        FalabellaOrders.Order order = FalabellaOrders.order(metadata, detail);
        // An order whose items are all cancelled or returned is excluded without a transaction.
        if (order.lines.isEmpty()) {
            excluded++;
            add(reportedNumber, "Omitido: todos los ítems están anulados o devueltos.", 0, "");
            progress.accept(new HubTypes.ImportProgress(HubTypes.ImportPhase.IMPORTING,
                    created, duplicates + excluded, failed));
            return;
        }
        checkedConnection();
        String transactionName = Trx.createTrxName("FalabellaOrder");
        Trx transaction = Trx.get(transactionName, true);
        try {
            lock(connection, order.id, transactionName);
            if (existing(connection, order.id, transactionName)) {
                transaction.rollback();
                duplicates++;
                add(reportedNumber, "Duplicado", 0, "");
                progress.accept(new HubTypes.ImportProgress(HubTypes.ImportPhase.IMPORTING,
                        created, duplicates + excluded, failed));
                return;
            }
            int orderId = createDocument(connection, order, transactionName);
            DB.executeUpdateEx("INSERT INTO adempiere.AJ_FalabellaImportedOrder(AJ_FalabellaImportedOrder_ID,"
                            + "AD_Client_ID,AD_Org_ID,AJ_HubConnection_ID,OrderId,OrderNumber,C_Order_ID,CreatedBy,UpdatedBy)"
                            + " VALUES(?,?,?,?,?,?,?,?,?)",
                    new Object[] { DB.getNextID(connection.clientId, "AJ_FalabellaImportedOrder", transactionName),
                            connection.clientId, connection.orgId, connection.id, order.id, order.number, orderId,
                            Env.getAD_User_ID(getCtx()), Env.getAD_User_ID(getCtx()) }, transactionName);
            String document = DB.getSQLValueStringEx(transactionName,
                    "SELECT DocumentNo FROM adempiere.C_Order WHERE C_Order_ID=? AND AD_Client_ID=?",
                    orderId, connection.clientId);
            checkedConnection();
            if (!transaction.commit(true))
                throw new IllegalStateException("No se confirmó la nota de venta.");
            created++;
            add(reportedNumber, "Creado en borrador", orderId, document);
        } catch (Exception exception) {
            transaction.rollback();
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
        HubTypes.Connection connection = HubFalabella.execution(getCtx(), connectionId);
        if (!authorizationStamp.equals(AssistantSecurity.authorizationStamp(getCtx())))
            throw new SecurityException("Los permisos de la sesión cambiaron durante la importación.");
        return connection;
    }

    /** Transaction-scoped advisory lock on FALABELLA:<client>:<OrderId>, held until commit or rollback. */
    private void lock(HubTypes.Connection connection, String orderId, String transactionName) throws Exception {
        try (PreparedStatement statement = Trx.get(transactionName, false).getConnection().prepareStatement(
                "SELECT pg_advisory_xact_lock(hashtextextended(?,0))")) {
            statement.setQueryTimeout(30);
            statement.setString(1, "FALABELLA:" + connection.clientId + ":" + orderId);
            statement.execute();
        }
    }

    private boolean existing(HubTypes.Connection connection, String orderId, String transactionName) {
        int existing = DB.getSQLValueEx(transactionName,
                "SELECT C_Order_ID FROM adempiere.AJ_FalabellaImportedOrder WHERE AD_Client_ID=? AND OrderId=?",
                connection.clientId, orderId);
        if (existing <= 0) return false;
        AssistantSecurity.requireRecordRead(getCtx(), HubPolicy.table("C_Order"), existing, transactionName);
        return true;
    }

    /**
     * Builds the order inside the caller's transaction and returns its id. The caller owns commit
     * and rollback, so any exception here leaves nothing behind.
     */
    private int createDocument(HubTypes.Connection connection, FalabellaOrders.Order source,
                               String transactionName) {
        Properties context = getCtx();
        JSONObject profile = HubFalabella.profile(connection.settings);
        // The customer is the business partner linked to the configured SalesRep_ID user, not a
        // buyer taken from the Falabella data.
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
        // The order date selects the version that was valid when the Falabella sale occurred.
        int priceVersionId = DB.getSQLValueEx(transactionName,
                "SELECT M_PriceList_Version_ID FROM adempiere.M_PriceList_Version "
                        + "WHERE M_PriceList_ID=? AND IsActive='Y' AND ValidFrom<=? "
                        + "ORDER BY ValidFrom DESC,M_PriceList_Version_ID DESC LIMIT 1",
                priceListId, source.createdAt);
        if (priceVersionId <= 0)
            throw new IllegalArgumentException("La lista de precios no tiene versión vigente para la fecha del pedido.");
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
        // The currency comes from the configured price list, not from the Falabella data.
        order.setC_Currency_ID(new MPriceList(context, priceListId, transactionName).getC_Currency_ID());
        order.setSalesRep_ID(profile.getInt("SalesRep_ID"));
        order.setC_BPartner_ID(businessPartnerId);
        order.setC_BPartner_Location_ID(location);
        order.setDateOrdered(source.createdAt);
        order.setDatePromised(source.createdAt);
        order.setDateAcct(source.createdAt);
        // A 25-character number keeps its first 20 characters here, while the description keeps
        // the full number.
        order.setPOReference(source.number.substring(0, Math.min(source.number.length(), 20)));
        order.setDescription("Falabella: " + source.number);
        order.saveEx();
        // Goods lines are numbered 10, 20, 30 in Falabella order, and the freight line takes the next
        // number.
        int line = 10;
        for (FalabellaOrders.Line unit : source.lines) {
            int productId = product(connection, unit.sku, transactionName);
            // Create goods and freight from the same validated version captured above.
            ensurePriced(priceVersionId, productId, transactionName);
            addLine(order, productId, BigDecimal.valueOf(unit.quantity), unit.price, line, null);
            line += 10;
        }
        // A zero or negative dispatch cost adds no freight line, although the expected total below
        // still includes the cost.
        if (source.freight.signum() > 0) {
            int shippingProduct = profile.optInt("ShippingProduct_ID");
            if (shippingProduct <= 0)
                throw new IllegalArgumentException("Configura un producto de flete para este pedido.");
            AssistantSecurity.requireRecordRead(context, HubPolicy.table("M_Product"), shippingProduct,
                    transactionName);
            ensurePriced(priceVersionId, shippingProduct, transactionName);
            addLine(order, shippingProduct, BigDecimal.ONE, source.freight, line, "Flete Falabella");
        }
        // Reload the order so the grand total reflects the saved lines.
        order = new MOrder(context, order.get_ID(), transactionName);
        // The expected total is the paid prices plus shipping of the importable items. The
        // taxes-included header means the grand total is compared with gross Falabella prices, and
        // compareTo ignores scale, so 23990.00 equals 23990.
        if (order.getGrandTotal().compareTo(source.expectedTotal) != 0)
            throw new IllegalArgumentException("El total de la nota de venta no coincide con el total del pedido Falabella.");
        // Reaching this line means saving did not leave the order in any status other than draft;
        // otherwise the whole order rolls back.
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
                            "No existe un producto activo con el código enviado por Falabella: '"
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
                            "El código de Falabella identifica varios productos: '"
                                    + safeSku(sellerSku) + "'.");
                }
                return productId;
            }
        } catch (SQLException exception) {
            // Wrapped as IllegalStateException, so reason() shows only the generic message.
            throw new IllegalStateException("No se pudo consultar el código de producto de Falabella.", exception);
        }
    }

    /**
     * Checks only that an active, accessible price row exists for the client. The line price
     * itself comes from Falabella, not from this row.
     */
    private void ensurePriced(int priceVersionId, int productId, String transactionName) {
        if (!new Query(getCtx(), "M_ProductPrice", "M_PriceList_Version_ID=? AND M_Product_ID=?",
                transactionName).setClient_ID().setOnlyActiveRecords(true)
                .setApplyAccessFilter(true)
                .setParameters(priceVersionId, productId).match())
            throw new IllegalArgumentException(
                    "Un producto de Falabella no existe en la lista de precios vigente.");
    }

    private void addLine(MOrder order, int productId, BigDecimal quantity, BigDecimal unitPrice,
                         int lineNumber, String description) {
        MOrderLine line = new MOrderLine(order);
        line.setM_Product_ID(productId, true);
        line.setQty(quantity);
        // List, limit and entered prices are all set to the Falabella unit price, so the line total is
        // the quantity times the Falabella price.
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
                || message.getMessage().startsWith("Estado Falabella no documentado")
                || message.getMessage().startsWith("Pedido Falabella")
                || message.getMessage().startsWith("El código de Falabella")
                || message.getMessage().startsWith("Un producto de Falabella")
                || message.getMessage().startsWith("Configura un producto de flete")
                || message.getMessage().startsWith("La lista de precios")
                || message.getMessage().startsWith("El socio de negocio")
                || message.getMessage().startsWith("El vendedor")
                || message.getMessage().startsWith("El total de la nota")))
            return message.getMessage();
        return "Pedido no importado: datos, estado o configuración inválidos; revisa el registro técnico.";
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
