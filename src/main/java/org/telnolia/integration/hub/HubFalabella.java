/*
 * Connects a Falabella marketplace account to the order import. It validates the stored JSON
 * settings against the client's records, checks role access, and runs the import process under a
 * per-connection lease. A run goes through execution for authorization, claims RunLease in its own
 * committed transaction, calls NewImportFalabellaOrdersPOS directly, runs execution again, then
 * releases the lease and audits the outcome. Activation and runs both guard the AJ_HubConnection
 * row with Revision and RunLease conditions inside the UPDATE, so concurrent edits or overlapping
 * runs are rejected rather than overwritten. Connector supplies the static checks and a live
 * one-order probe used by the hub.
 */
package org.telnolia.integration.hub;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.function.Consumer;

import org.telnolia.ai.AssistantSecurity;
import org.telnolia.domains.models.MAJAPIAuthentication;
import org.telnolia.process.commercial.NewImportFalabellaOrdersPOS;
import org.compiere.model.MPInstance;
import org.compiere.model.MRole;
import org.compiere.process.ProcessInfo;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;
import org.json.JSONObject;

/** Falabella Seller Center adapter and import authorization boundary. */
public final class HubFalabella {
    /**
     * PROCESS must equal the class name registered in AD_Process, because process looks the
     * process up by Classname.
     */
    public static final String PROCESS = "org.telnolia.process.commercial.NewImportFalabellaOrdersPOS",
            BASE_URL = "https://sellercenter-api.falabella.com/";
    /**
     * Insertion order matters: validateProfile pairs each key by position with its tables and keys
     * arrays, so reordering or inserting here changes which table each ID is checked against. The
     * values are the labels shown in error messages.
     */
    private static final Map<String, String> FIELDS = new LinkedHashMap<>();
    static {
        FIELDS.put("C_DocTypeTarget_ID", "Documento de venta");
        FIELDS.put("M_PriceList_ID", "Lista de precios de venta CLP con IVA incluido");
        FIELDS.put("M_Warehouse_ID", "Bodega");
        FIELDS.put("SalesRep_ID", "Vendedor con socio asociado");
        FIELDS.put("ShippingProduct_ID", "Producto de flete");
    }

    private HubFalabella() {
    }

    /**
     * The view is read-only, so callers cannot add keys that profile would then accept.
     */
    public static Map<String, String> fields() {
        return Collections.unmodifiableMap(FIELDS);
    }

    public static FalabellaOrders.Page fetchOrders(Properties ctx, HubTypes.Connection row, LocalDate from,
                                                   LocalDate to, int limit, int offset) throws IOException {
        var auth = HubService.requireCredential(ctx, row, false);
        // The window is half-open in UTC, from from's midnight to the midnight after to, so the
        // whole of to is included; with from equal to to the client gets a 24-hour span.
        OffsetDateTime f = from.atStartOfDay().atOffset(ZoneOffset.UTC), t = to.plusDays(1).atStartOfDay().atOffset(ZoneOffset.UTC);
        // limit goes both to the request and to FalabellaOrders.page, which builds the page from
        // the raw response.
        return FalabellaOrders.page(new FalabellaClient().orders(row, auth, f, t, limit, offset), limit);
    }

    public static Map<String, JSONObject> fetchItems(Properties ctx, HubTypes.Connection row, List<String> ids) throws IOException {
        var auth = HubService.requireCredential(ctx, row, false);
        // The requested ids are passed to FalabellaOrders.items together with the response to
        // build the returned map.
        return FalabellaOrders.items(new FalabellaClient().items(row, auth, ids), ids);
    }

    public static Map<Integer, String> choices(Properties ctx, String key, String search, int selected) {
        // Only the five profile keys are accepted; the lookup itself is shared with the Shopify
        // adapter.
        if (!FIELDS.containsKey(key)) throw new IllegalArgumentException("Parámetro Falabella no admitido.");
        return HubShopify.choices(ctx, key, search, selected);
    }
    /**
     * Parses and strictly checks a settings string. It must be at most 2000 characters, and every
     * key must be either a FIELDS key holding a non-negative whole number or SellerCode with 3 to
     * 30 uppercase letters or digits; any other key fails. An empty object passes, so required
     * values are enforced later by validateProfile. Every failure, including malformed JSON or a
     * non-string SellerCode, becomes the same user-facing message.
     */
    public static JSONObject profile(String value) {
        try {
            if (value == null || value.length() > 2000) throw new IllegalArgumentException();
            JSONObject json = new JSONObject(value);
            for (String key : json.keySet()) {
                if (FIELDS.containsKey(key)) {
                    Object n = json.get(key);
                    // Comparing getDouble with getInt rejects fractions: 12.5 reads back as 12 and
                    // fails, while 12 or 12.0 passes.
                    if (!(n instanceof Number) || json.getDouble(key) != json.getInt(key) || json.getInt(key) < 0) {
                        throw new IllegalArgumentException();
                    }
                } else if ("SellerCode".equals(key)) {
                    if (!json.getString(key).matches("[A-Z0-9]{3,30}")) {
                        throw new IllegalArgumentException();
                    }
                } else throw new IllegalArgumentException();
            }
            return json;
        } catch (RuntimeException cause) {
            throw new IllegalArgumentException("Revisa el código de vendedor y los parámetros fijos de Falabella.");
        }
    }

    /**
     * Checks every positive ID in the profile against the connection's client; with execute it
     * also enforces the values an import needs. Zero or absent IDs are skipped when execute is
     * false, so activation accepts a partial profile while execution demands the rest.
     */
    public static void validateProfile(Properties ctx, HubTypes.Connection row, boolean execute) {
        JSONObject json = profile(row.settings);
        String[] tables = {"C_DocType", "M_PriceList", "M_Warehouse", "AD_User", "M_Product"};
        String[] keys = {"C_DocType_ID", "M_PriceList_ID", "M_Warehouse_ID", "AD_User_ID", "M_Product_ID"};
        int index = 0;
        // tables[index] and keys[index] follow FIELDS order: for example, SalesRep_ID is checked
        // as an AD_User row and ShippingProduct_ID as an M_Product row.
        for (String key : FIELDS.keySet()) {
            int id = json.optInt(key);
            if (id > 0) {
                AssistantSecurity.requireRecordRead(ctx, HubPolicy.table(tables[index]), id);
                // Table and column names come only from the fixed arrays, and the ID and client
                // are bound parameters. The count must be exactly 1, so a record from another
                // client or an inactive one fails.
                if (DB.getSQLValueEx(null, "SELECT count(*) FROM adempiere." + tables[index]
                        + " WHERE " + keys[index] + "=? AND AD_Client_ID=? AND IsActive='Y'", id, row.clientId) != 1) {
                    throw new IllegalArgumentException("Un parámetro de Falabella está inactivo: " + FIELDS.get(key));
                }
            }
            index++;
        }
        if (execute) {
            if (json.optString("SellerCode").isEmpty()) {
                throw new IllegalArgumentException("Configura el código de vendedor de Falabella.");
            }
            // ShippingProduct_ID is left out, so the freight product stays optional even for a
            // run.
            for (String key : new String[]{"C_DocTypeTarget_ID", "M_PriceList_ID", "M_Warehouse_ID", "SalesRep_ID"}) {
                if (json.optInt(key) <= 0) {
                    throw new IllegalArgumentException("Completa el parámetro de Falabella: " + FIELDS.get(key));
                }
            }
            // The session organization must be the connection's owning organization, and a
            // connection with orgId 0 can never execute.
            if (row.orgId <= 0 || Env.getAD_Org_ID(ctx) != row.orgId) {
                throw new IllegalArgumentException("Cambia a la organización propietaria de la cuenta Falabella.");
            }
            int doc = json.getInt("C_DocTypeTarget_ID");
            // The target document type must be an active sales order type of the same client, with
            // IsSOTrx set and base type SOO.
            if (DB.getSQLValueEx(null, "SELECT count(*) FROM adempiere.C_DocType WHERE C_DocType_ID=? "
                    + "AND AD_Client_ID=? AND IsSOTrx='Y' AND DocBaseType='SOO' AND IsActive='Y'", doc, row.clientId) != 1) {
                throw new IllegalArgumentException("Selecciona un tipo de orden de venta activo.");
            }
            int list = json.getInt("M_PriceList_ID");
            if (DB.getSQLValueEx(null, "SELECT count(*) FROM adempiere.M_PriceList p JOIN adempiere.C_Currency c "
                    + "ON c.C_Currency_ID=p.C_Currency_ID WHERE p.M_PriceList_ID=? AND p.AD_Client_ID=? "
                    + "AND p.IsActive='Y' AND p.IsSOPriceList='Y' AND p.IsTaxIncluded='Y' AND c.ISO_Code='CLP'",
                    list, row.clientId) != 1) {
                throw new IllegalArgumentException("Falabella requiere una lista de venta CLP con IVA incluido.");
            }
            // Looks up the business partner linked to the sales rep. A user without one, an
            // inactive user, or a user from another client yields no positive value and is
            // rejected.
            int partner = DB.getSQLValueEx(null, "SELECT C_BPartner_ID FROM adempiere.AD_User WHERE "
                    + "AD_User_ID=? AND AD_Client_ID=? AND IsActive='Y'", json.getInt("SalesRep_ID"), row.clientId);
            if (partner <= 0) {
                throw new IllegalArgumentException("El vendedor debe tener un socio de negocio asociado.");
            }
            // The role must also be able to read the partner record itself.
            AssistantSecurity.requireRecordRead(ctx, HubPolicy.table("C_BPartner"), partner);
        }
        // Writes the parsed JSON back to row.settings in org.json's serialized form.
        row.settings = json.toString();
    }

    /**
     * Returns the import's AD_Process_ID, taking the lowest active one if several share the class
     * name. A missing process throws, and so does a null or false access answer.
     */
    public static int process(Properties ctx) {
        MRole role = HubPolicy.require(ctx, true);
        int id = DB.getSQLValueEx(null, "SELECT AD_Process_ID FROM adempiere.AD_Process WHERE Classname=? "
                + "AND IsActive='Y' ORDER BY AD_Process_ID LIMIT 1", PROCESS);
        if (id <= 0 || !Boolean.TRUE.equals(role.getProcessAccess(id))) {
            throw new SecurityException("Tu rol necesita permiso para ejecutar la importación Falabella.");
        }
        return id;
    }

    /**
     * Loads and fully re-authorizes a connection for running: active Falabella provider, process
     * access, complete profile, write access to the order and line tables, and read access to the
     * master-data tables. It runs inside AssistantSecurity.readAuthorized, and run calls it both
     * before and after the import.
     */
    public static HubTypes.Connection execution(Properties ctx, int id) {
        return AssistantSecurity.readAuthorized(ctx, () -> {
            HubTypes.Connection row = new HubService().get(ctx, id, false);
            if (!row.active || !"FALABELLA".equals(row.provider)) {
                throw new IllegalArgumentException("Selecciona una conexión Falabella activa.");
            }
            process(ctx);
            validateProfile(ctx, row, true);
            for (String table : new String[]{"C_Order", "C_OrderLine"}) {
                checkTable(ctx, table, true);
            }
            for (String table : new String[]{"M_Product", "C_BPartner", "C_BPartner_Location", "M_PriceList",
                    "M_PriceList_Version", "M_ProductPrice"}) {
                checkTable(ctx, table, false);
            }
            return row;
        });
    }

    /**
     * Turns an inactive, idle Falabella connection on. revision is the value the caller last saw.
     * The UPDATE succeeds only if that value still matches, the row is inactive and no RunLease is
     * held; it then increments Revision and resets the status to UNTESTED.
     */
    public static void activate(Properties ctx, int id, int revision) {
        HubPolicy.requireAdministrator(ctx);
        HubTypes.Connection row = new HubService().get(ctx, id, false);
        if (!"FALABELLA".equals(row.provider) || row.active || row.running) {
            throw new IllegalArgumentException("Selecciona una conexión Falabella desactivada y sin ejecución.");
        }
        HubPolicy.record(ctx, row, true);
        HubPolicy.columns(ctx, "AJ_HubConnection", true, "IsActive", "Revision");
        // All static checks and the credential check run before the transaction opens, so a
        // rejected configuration never touches the row.
        new Connector().validate(row);
        validateProfile(ctx, row, false);
        HubService.requireCredential(ctx, row, false).validateForUse();
        String tx = Trx.createTrxName("FalabellaActivate");
        Trx transaction = Trx.get(tx, true);
        try {
            int changed = DB.executeUpdateEx("UPDATE adempiere.AJ_HubConnection SET IsActive='Y',Revision=Revision+1,"
                            + "LastStatus='UNTESTED',LastMessage=NULL,Updated=now(),UpdatedBy=? WHERE "
                            + "AJ_HubConnection_ID=? AND AD_Client_ID=? AND Revision=? "
                            + "AND IsActive='N' AND RunLease IS NULL",
                    new Object[]{Env.getAD_User_ID(ctx), id, row.clientId, revision}, tx);
            // Zero rows means another session changed the row, activated it or started a run since
            // it was read.
            if (changed != 1) {
                throw new IllegalArgumentException("La conexión cambió; actualiza antes de activarla.");
            }
            // The audit entry is written in the same transaction, so it exists only if the
            // activation commits.
            HubService.audit(ctx, id, "ACTIVATE", "OK", 0, tx);
            transaction.commit(true);
        } catch (Exception failure) {
            transaction.rollback();
            // Runtime exceptions pass through unchanged so their user messages survive; checked
            // ones are wrapped.
            throw failure instanceof RuntimeException ? (RuntimeException) failure
                    : new IllegalStateException("No se pudo activar Falabella.", failure);
        } finally {
            transaction.close();
        }
    }

    /**
     * Requires table access, read-only when write is false, and then per-column access for every
     * active column of the table as listed in AD_Column. A table with no active columns cannot be
     * verified and is refused.
     */
    private static void checkTable(Properties ctx, String table, boolean write) {
        int id = HubPolicy.table(table);
        MRole role = HubPolicy.require(ctx, write);
        if (!role.isTableAccess(id, !write)) {
            throw new SecurityException("Falta acceso a datos de la importación Falabella.");
        }
        List<String> names = new ArrayList<>();
        try (PreparedStatement ps = DB.prepareStatement(
                "SELECT ColumnName FROM adempiere.AD_Column WHERE AD_Table_ID=? AND IsActive='Y'", null)) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    names.add(rs.getString(1));
                }
            }
        } catch (SQLException failure) {
            throw new IllegalStateException("No se pudieron comprobar los campos de la importación Falabella.", failure);
        }
        if (names.isEmpty()) {
            throw new SecurityException("Faltan campos nativos para la importación Falabella.");
        }
        HubPolicy.columns(ctx, table, write, names.toArray(new String[0]));
    }

    /**
     * Runs one import for a connection over a creation-date range. The steps are: authorize, claim
     * RunLease in a committed transaction, import, re-authorize, then release and audit in another
     * transaction. The release always runs once the claim has committed.
     */
    public static HubTypes.TestResult run(Properties ctx, int id, LocalDate from, LocalDate to,
                                          Consumer<HubTypes.ImportProgress> progress) {
        HubTypes.Connection row = execution(ctx, id);
        // The range may span at most 31 calendar days inclusive, because to may be at most from
        // plus 30 days: day 1 through day 31 passes, day 1 through day 32 fails, and to before
        // from also fails.
        if (from == null || to == null || to.isBefore(from) || to.isAfter(from.plusDays(30))) {
            throw new IllegalArgumentException("Selecciona un rango de creación de hasta 31 días.");
        }
        HubPolicy.columns(ctx, "AJ_HubAudit", true, "Action", "Result", "DurationMs", "AJ_HubConnection_ID");
        HubPolicy.columns(ctx, "AD_PInstance", true, "AD_Process_ID", "Record_ID", "AD_User_ID", "IsProcessing");
        HubPolicy.columns(ctx, "AJ_HubConnection", true, "RunLease");
        HubPolicy.record(ctx, row, true);
        // A random lease token marks this run; the release below clears RunLease only while it
        // still holds this token.
        String lease = UUID.randomUUID().toString();
        long start = System.currentTimeMillis();
        String tx = Trx.createTrxName("FalabellaRunClaim");
        Trx claim = Trx.get(tx, true);
        try {
            // The claim also requires the Revision that execution read, so a connection edited
            // after authorization is not run with stale settings.
            if (DB.executeUpdateEx("UPDATE adempiere.AJ_HubConnection SET RunLease=? WHERE "
                            + "AJ_HubConnection_ID=? AND AD_Client_ID=? AND Revision=? "
                            + "AND IsActive='Y' AND RunLease IS NULL",
                    new Object[]{lease, id, row.clientId, row.revision}, tx) != 1) {
                throw new IllegalArgumentException("La conexión cambió o tiene una importación en curso.");
            }
            HubService.audit(ctx, id, "RUN", "STARTED", 0, tx);
            // The claim is committed before importing, so other sessions see RunLease and their
            // own claim fails while this run is in progress.
            claim.commit(true);
        } catch (Exception failure) {
            claim.rollback();
            throw failure instanceof RuntimeException ? (RuntimeException) failure
                    : new IllegalStateException("No se pudo reservar la importación.", failure);
        } finally {
            claim.close();
        }
        // Starts as ERROR so that an exception from the import, or from the second execution
        // check, is audited as ERROR.
        String outcome = "ERROR";
        try {
            int process = process(ctx);
            // A process instance row is saved so that ProcessInfo carries a real AD_PInstance_ID.
            // The importer is then invoked directly in this thread, with progress forwarded to the
            // listener.
            MPInstance instance = new MPInstance(ctx, process, 0);
            instance.saveEx();
            ProcessInfo info = new ProcessInfo("Importación Falabella", process);
            info.setAD_PInstance_ID(instance.get_ID());
            info.setAD_Client_ID(row.clientId);
            info.setAD_User_ID(Env.getAD_User_ID(ctx));
            info.setParameter(new ProcessInfoParameter[]{
                    new ProcessInfoParameter("AJ_HubConnection_ID", BigDecimal.valueOf(id), null, null, null),
                    new ProcessInfoParameter("FromDate", from.toString(), null, null, null),
                    new ProcessInfoParameter("ToDate", to.toString(), null, null, null)});
            NewImportFalabellaOrdersPOS importer = new NewImportFalabellaOrdersPOS();
            importer.setProgressListener(progress);
            importer.startProcess(ctx, info, null);
            // Re-authorizes after the import; if the role, profile or connection changed in the
            // meantime this throws and the run is recorded as ERROR.
            execution(ctx, id);
            // For example, a run without error but with two failed orders yields PARTIAL, and a
            // run flagged as an error yields ERROR whatever the counts.
            outcome = info.isError() ? "ERROR" : importer.getFailedCount() > 0 ? "PARTIAL" : "OK";
            // importer::getReportHtml is passed as a method reference, so the report is built only
            // when the result calls it.
            return new HubTypes.TestResult(outcome, info.isError()
                    ? "La importación Falabella terminó con error; revisa las notas creadas antes de reintentar."
                    : importer.getSummary(), start, importer::getReportHtml);
        } finally {
            // Clears the lease only while it still holds this run's token, and records the outcome
            // with the elapsed milliseconds. By Java finally semantics, an exception thrown here
            // replaces both the return value and any exception from the import.
            String releaseTx = Trx.createTrxName("FalabellaRunRelease");
            Trx release = Trx.get(releaseTx, true);
            try {
                DB.executeUpdateEx("UPDATE adempiere.AJ_HubConnection SET RunLease=NULL WHERE "
                                + "AJ_HubConnection_ID=? AND AD_Client_ID=? AND RunLease=?",
                        new Object[]{id, row.clientId, lease}, releaseTx);
                HubService.audit(ctx, id, "RUN", outcome, System.currentTimeMillis() - start, releaseTx);
                release.commit(true);
            } catch (Exception failure) {
                release.rollback();
                throw new IllegalStateException("No se pudo cerrar la importación Falabella; revisa su estado antes de reintentar.",
                        failure);
            } finally {
                release.close();
            }
        }
    }

    /**
     * Static validation and a live test used by the hub for Falabella connections; the
     * package-private constructor lets a different FalabellaClient be supplied.
     */
    public static final class Connector implements HubConnector {
        private final FalabellaClient client;
        public Connector() {
            this(new FalabellaClient());
        }
        Connector(FalabellaClient client) {
            this.client = client;
        }

        @Override
        public void validate(HubTypes.Connection row) {
            // The base URL is checked by HubHttp for the FALABELLA provider before the settings
            // are parsed.
            HubHttp.base(row.baseUrl, "FALABELLA");
            profile(row.settings);
            // Unlike profile alone, the connector insists on a SellerCode; the other IDs may still
            // be empty.
            if (profile(row.settings).optString("SellerCode").isEmpty()) {
                throw new IllegalArgumentException("Configura el código de vendedor de Falabella.");
            }
            // Accepts only production, Marketplace category, API-key auth, no extra operations, a
            // non-blank username, and a timeout from 1000 to 30000 ms inclusive.
            if (!"MARKETPLACE".equals(row.category) || !"APIKEY".equals(row.authType)
                    || row.timeout < 1000 || row.timeout > 30000
                    || !row.operations.isEmpty() || !"PROD".equals(row.environment)
                    || row.username == null || row.username.isBlank()) {
                throw new IllegalArgumentException("Falabella requiere producción, categoría Marketplace, UserID, API Key y timeout de 1 a 30 segundos.");
            }
        }

        /**
         * Probes by requesting one order from the last 24 hours in UTC. I/O failures whose message
         * contains credenciales or firma map to UNAUTHORIZED, and other I/O failures map to ERROR.
         * An IllegalArgumentException maps to INVALID_RESPONSE and keeps its message only when it
         * carries the GetOrders prefix.
         */
        @Override
        public HubTypes.TestResult test(HubTypes.Connection row, MAJAPIAuthentication auth) throws IOException {
            validate(row);
            long start = System.currentTimeMillis();
            OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);
            try {
                FalabellaOrders.page(client.orders(row, auth, now.minusDays(1), now, 1, 0), 1);
            } catch (IOException failure) {
                String message = failure.getMessage();
                return new HubTypes.TestResult(message != null && (message.contains("credenciales")
                        || message.contains("firma")) ? "UNAUTHORIZED" : "ERROR",
                        message == null ? "No se pudo probar Falabella." : message, start);
            } catch (IllegalArgumentException failure) {
                String message = failure.getMessage();
                return new HubTypes.TestResult("INVALID_RESPONSE",
                        message != null && message.startsWith("Falabella GetOrders: ")
                                ? message : "Falabella devolvió una respuesta inválida.", start);
            }
            return new HubTypes.TestResult("OK", "Conectada. Autenticación y lectura de pedidos verificadas.", start);
        }

        @Override
        public boolean authorizationRequired() {
            return false;
        }
    }
}
