/*
 * Receives Shopify order-creation webhooks, stores each one as a PENDING row, and later runs them
 * one at a time per store. configure stores an automation user, role and random key in the
 * connection profile, and address builds the receiving path from that key. receive finds the
 * connection by its key, checks the revision and the HMAC signature through verify, and inserts
 * the event under a row lock. processNext claims the oldest pending event of a store that has no
 * running event, commits the RUNNING state, runs the import as the automation user, and records
 * DONE, ERROR or IGNORED. retry puts errored events back in the queue, and eventRows lists recent
 * events, linking each to a sales order the reader may see.
 */
package org.telnolia.integration.hub;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.telnolia.ai.AssistantSecurity;
import org.telnolia.domains.models.MAJAPIAuthentication;
import org.compiere.model.MRole;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;
import org.json.JSONException;
import org.json.JSONObject;

/** Transactional Shopify webhooks and a serialized per-store job. */
public final class HubShopifyWebhook {
    /**
     * Upper bound on an accepted body, 1,048,576 bytes; verify rejects a longer body before
     * computing any HMAC.
     */
    public static final int MAX_BODY = 1024 * 1024;
    private HubShopifyWebhook() { }

    /**
     * Validates and normalizes the receiver base URL. Plain HTTP is accepted only for a local host
     * in TEST, where just the path is checked; every other URL goes through the REST base check.
     * Any parse or check failure inside the try becomes one generic message.
     */
    public static String receiverBase(String value, String environment) {
        String base = value == null ? "" : value.trim();
        if (base.isEmpty()) throw new IllegalArgumentException("Configura la URL de Eureka para los webhooks en la pestaña Automatización.");
        if (base.length() > 500) throw new IllegalArgumentException("La URL de recepción no puede superar 500 caracteres.");
        try {
            URI uri = new URI(base);
            if ("http".equalsIgnoreCase(uri.getScheme()) && "TEST".equals(environment)
                && localHost(uri.getHost())) {
                // A port of -1 means none was given and passes; 0 or anything above 65535 is
                // refused.
                if (uri.getUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null
                    || uri.getPort() == 0 || uri.getPort() > 65535)
                    throw new IllegalArgumentException();
                HubHttp.path(uri.getRawPath().isEmpty() ? "/" : uri.getRawPath());
            } else HubHttp.base(base, "REST");
            // This applies whatever the scheme, so an HTTPS local host is also refused outside
            // TEST.
            if (localHost(uri.getHost()) && !"TEST".equals(environment))
                throw new IllegalArgumentException();
            // Trailing slashes are stripped so the fixed webhook path appended later never doubles
            // a slash; a base ending in two slashes loses both.
            return base.replaceAll("/+$", "");
        } catch (URISyntaxException | IllegalArgumentException ex) {
            throw new IllegalArgumentException("Usa una URL HTTPS de Eureka con su contexto. HTTP localhost solo está permitido en el ambiente Pruebas.");
        }
    }

    /**
     * Compares case-insensitively. Both the bracketed and bare IPv6 loopback forms are listed
     * because URI.getHost returns IPv6 literals in brackets.
     */
    private static boolean localHost(String host) {
        return host != null && Set.of("localhost", "127.0.0.1", "[::1]", "::1")
            .contains(host.toLowerCase(Locale.ROOT));
    }

    /**
     * The key must be 36 characters of lowercase hex and dashes, which is the form UUID.toString()
     * produces in configure.
     */
    public static String address(HubTypes.Connection row) {
        JSONObject p = HubShopify.profile(row.settings);
        String base = receiverBase(p.optString("WebhookBaseUrl"), row.environment);
        String key = p.optString("WebhookKey");
        if (!key.matches("[a-f0-9-]{36}")) throw new IllegalStateException("Guarda la importación automática antes de registrar el webhook.");
        return base + "/integrations/webhooks/shopify/orders/" + key;
    }

    /**
     * Returns the same address, but only if it is HTTPS on a non-local host, because registration
     * with Shopify needs a reachable URL.
     */
    public static String publicAddress(HubTypes.Connection row) {
        String address = address(row);
        URI uri = URI.create(address);
        if (!"https".equalsIgnoreCase(uri.getScheme()) || localHost(uri.getHost()))
            throw new IllegalArgumentException("Para registrar en Shopify usa una URL pública HTTPS del servidor o de un túnel. Localhost permite únicamente avisos simulados.");
        return address;
    }

    /**
     * Prepares the profile before a connection is saved. Caller-supplied automation fields are
     * always removed, so they can only come from the saved profile or the current session. With
     * AutoImport off they stay removed; with it on, the receiver URL is mandatory and the Shopify
     * policy is checked again.
     */
    static void configure(Properties ctx, HubTypes.Connection input,
        HubTypes.Connection old, MAJAPIAuthentication auth) {
        JSONObject p = HubShopify.profile(input.settings);
        JSONObject previous = old == null ? new JSONObject() : HubShopify.profile(old.settings);
        for (String key : new String[] { "AutomationUserID", "AutomationRoleID", "WebhookKey" })
            p.remove(key);
        String receiver = p.optString("WebhookBaseUrl").trim();
        // An optional URL is still validated and normalized when automation is off.
        if (!receiver.isEmpty()) p.put("WebhookBaseUrl", receiverBase(receiver, input.environment));
        if (p.optBoolean("AutoImport")) {
            // This is called with the possibly empty value, so an empty URL fails here when
            // AutoImport is on.
            p.put("WebhookBaseUrl", receiverBase(receiver, input.environment));
            // Keeping an enabled automation reuses the saved user, role and key, so the registered
            // address stays the same. Enabling it fresh binds it to the saving user and role and
            // mints a new key.
            if (old != null && previous.optBoolean("AutoImport")) {
                for (String key : new String[] { "AutomationUserID", "AutomationRoleID", "WebhookKey" })
                    p.put(key, previous.get(key));
            } else {
                p.put("AutomationUserID", Env.getAD_User_ID(ctx));
                p.put("AutomationRoleID", Env.getAD_Role_ID(ctx));
                p.put("WebhookKey", UUID.randomUUID().toString());
            }
            // Re-run the normal Shopify policy after adding automation state.
            input.settings = p.toString();
            input.clientId = Env.getAD_Client_ID(ctx);
            // An existing connection keeps its organization, and the check below then requires the
            // session to be in that organization.
            input.orgId = old == null ? Env.getAD_Org_ID(ctx) : old.orgId;
            HubShopify.process(ctx);
            HubShopify.validateProfile(ctx, input, true);
            HubShopify.validateCompletion(ctx, input);
            if (input.orgId != Env.getAD_Org_ID(ctx))
                throw new IllegalArgumentException("Configura la automatización desde la organización de la tienda.");
            // receive needs a signing secret: the app secret for OAuth, otherwise the credential's
            // password.
            if ("OAUTH".equals(input.authType)) HubShopifyOAuth.secret();
            else if (auth.getPassword() == null || auth.getPassword().isBlank())
                throw new IllegalArgumentException("Ingresa el secreto de firma de webhooks de la aplicación Shopify.");
        }
        // Written again so the path with AutoImport off also stores the stripped profile.
        input.settings = p.toString();
    }

    /**
     * Returns the order GID from a signed orders/create payload. Every rejection, including bad
     * Base64, bad JSON or a mismatched id, surfaces as the same SecurityException.
     */
    static String verify(byte[] body, String signature, String secret,
        String topic, String actualShop, String expectedShop) {
        if (body == null || body.length == 0 || body.length > MAX_BODY || !"orders/create".equals(topic)
            || !expectedShop.equals(actualShop) || signature == null || signature.length() > 128)
            throw new SecurityException("Aviso Shopify inválido.");
        try {
            // MessageDigest.isEqual compares the HMAC of the raw body with the decoded header in
            // time that does not depend on where they differ.
            if (!MessageDigest.isEqual(HubShopifyOAuth.hmac(secret, body),
                Base64.getDecoder().decode(signature))) throw new SecurityException("Firma inválida.");
            JSONObject payload = new JSONObject(new String(body, StandardCharsets.UTF_8));
            Object raw = payload.opt("id");
            if (!(raw instanceof Number)) throw new IllegalArgumentException();
            String id = raw.toString();
            if (!id.matches("[1-9][0-9]{0,19}")) throw new IllegalArgumentException();
            String gid = "gid://shopify/Order/" + id;
            // When the payload also carries the GraphQL id, it must equal the derived one. A
            // non-string value makes getString throw, which also rejects the payload.
            if (payload.has("admin_graphql_api_id")
                && !gid.equals(payload.getString("admin_graphql_api_id")))
                throw new IllegalArgumentException();
            return gid;
        } catch (IllegalArgumentException | JSONException e) {
            throw new SecurityException("Aviso Shopify inválido.");
        }
    }

    /**
     * Builds a fresh context that acts as the automation user and role saved in the profile;
     * getInt throws if either one is missing.
     */
    static Properties context(int client, int orgId, JSONObject profile) {
        Properties ctx = new Properties();
        Env.setContext(ctx, "#AD_Client_ID", client);
        Env.setContext(ctx, "#AD_Org_ID", orgId);
        Env.setContext(ctx, "#AD_User_ID", profile.getInt("AutomationUserID"));
        Env.setContext(ctx, "#AD_Role_ID", profile.getInt("AutomationRoleID"));
        Env.setContext(ctx, "#AD_Language", "es_CL");
        return ctx;
    }

    /**
     * Resolves the connection by its key, authenticates the request and records the delivery; no
     * order is imported here.
     */
    public static void receive(String key, String delivery, String shop,
        String topic, String signature, byte[] body) {
        // The key must be lowercase like the stored UUID. Delivery IDs accept either case and are
        // lowercased when stored.
        if (key == null || !key.matches("[a-f0-9-]{36}")
            || delivery == null || !delivery.matches("[a-fA-F0-9-]{36}"))
            throw new SecurityException("Aviso Shopify inválido.");
        int id, client, orgId, revision; JSONObject p;
        // Matches only active Shopify connections with AutoImport on. Zero matches and more than
        // one match are both refused.
        try (PreparedStatement statement = DB.prepareStatement("SELECT AJ_HubConnection_ID,"
            + "AD_Client_ID,AD_Org_ID,Revision,SettingsJSON FROM adempiere.AJ_HubConnection "
            + "WHERE ProviderCode='SHOPIFY' AND IsActive='Y' AND SettingsJSON::jsonb->>'WebhookKey'=? "
            + "AND SettingsJSON::jsonb->>'AutoImport'='true'", null)) {
            statement.setString(1, key);
            try (ResultSet rows = statement.executeQuery()) {
                if (!rows.next()) throw new SecurityException("Aviso Shopify inválido.");
                id = rows.getInt(1); client = rows.getInt(2); orgId = rows.getInt(3);
                revision = rows.getInt(4); p = HubShopify.profile(rows.getString(5));
                if (rows.next()) throw new SecurityException("Ruta Shopify ambigua.");
            }
        } catch (SQLException e) { throw new IllegalStateException("No se pudo registrar el aviso."); }
        // From here on, the connection and its credential are loaded under the automation user's
        // context, not a request user's.
        Properties ctx = context(client, orgId, p);
        HubTypes.Connection row = new HubService().get(ctx, id, false);
        // The revision read with the key must still match, so a connection edited in between is
        // refused.
        if (row.revision != revision) throw new SecurityException("La conexión cambió.");
        MAJAPIAuthentication auth = HubService.requireCredential(ctx, row, false);
        HubPolicy.columns(ctx, "AJ_APIAuthentication", false, "Password");
        String secret = "OAUTH".equals(row.authType) ? HubShopifyOAuth.secret() : auth.getPassword();
        if (secret == null || secret.isBlank()) throw new SecurityException("Falta firma Shopify.");
        // For OAuth, the stored credential's user name must equal the client ID of the app whose
        // secret checks the signature.
        if ("OAUTH".equals(row.authType)
            && !HubShopifyOAuth.clientId().equals(auth.getUserName()))
            throw new SecurityException("La aplicación cambió.");
        // The expected shop is the host of the connection's base URL, and it must equal the header
        // value exactly.
        String gid = verify(body, signature, secret, topic, shop,
            HubHttp.base(row.baseUrl, "SHOPIFY").getHost());
        // The lookup and checks above run outside this transaction. On failure it is rolled back:
        // runtime exceptions, including SecurityException, pass through unchanged, and checked
        // ones become a generic state error.
        String tx = Trx.createTrxName("ShopifyWebhookReceive");
        Trx trx = Trx.get(tx, true);
        try {
            new HubService().get(ctx, id, false);
            // Locks the connection row and reads its revision again, so a concurrent edit either
            // waits for this insert or is detected here.
            int current = DB.getSQLValueEx(tx, "SELECT Revision FROM adempiere.AJ_HubConnection "
                + "WHERE AJ_HubConnection_ID=? AND AD_Client_ID=? AND IsActive='Y' FOR UPDATE", id, client);
            if (current != revision) throw new SecurityException("La conexión cambió.");
            // The unique pair (connection, delivery) turns a repeated delivery into a no-op: the
            // first insert wins, and later ones commit without adding a row. Each event stores the
            // revision it was received under.
            DB.executeUpdateEx("INSERT INTO adempiere.AJ_HubWebhook(AJ_HubWebhook_ID,AD_Client_ID,"
                + "AD_Org_ID,CreatedBy,UpdatedBy,AJ_HubConnection_ID,DeliveryID,OrderGID,Revision,"
                + "Result) VALUES(?,?,?,?,?,?,?,?,?,'PENDING') ON CONFLICT(AJ_HubConnection_ID,DeliveryID) DO NOTHING", new Object[] {
                    DB.getNextID(client, "AJ_HubWebhook", tx), client, orgId,
                    Env.getAD_User_ID(ctx), Env.getAD_User_ID(ctx), id,
                    delivery.toLowerCase(Locale.ROOT), gid, revision }, tx);
            trx.commit(true);
        } catch (Exception e) { trx.rollback(); throw e instanceof RuntimeException r ? r
            : new IllegalStateException("No se pudo registrar el aviso."); }
        finally { trx.close(); }
    }

    /**
     * Handles at most one pending event from any connection, using the production order runner.
     */
    public static boolean processNext() {
        return processNext(0, HubShopify::runOrder);
    }

    /**
     * Imports one order for a connection. A status of OK marks the event DONE; anything else marks
     * it ERROR.
     */
    interface Runner { HubTypes.TestResult run(Properties ctx, int id, String gid); }

    /**
     * Works in two steps. A short transaction picks the oldest pending event whose connection has
     * no run lease and no RUNNING event, and commits it as RUNNING. The import then runs outside
     * that transaction. Returns false only when nothing was claimed; onlyConnection 0 means any
     * connection.
     */
    static boolean processNext(int onlyConnection, Runner runner) {
        String tx = Trx.createTrxName("ShopifyWebhookClaim");
        Trx trx = Trx.get(tx, true);
        int event = 0, id = 0, revision = 0, client = 0, orgId = 0;
        String gid = null, settings = null;
        // SKIP LOCKED on both the event and its connection lets concurrent workers pass over rows
        // another worker is claiming, so two workers never take the same event or two events of
        // one store.
        try (PreparedStatement statement = DB.prepareStatement("SELECT w.AJ_HubWebhook_ID,"
            + "w.AJ_HubConnection_ID,w.Revision,w.AD_Client_ID,w.AD_Org_ID,w.OrderGID,c.SettingsJSON "
            + "FROM adempiere.AJ_HubWebhook w JOIN adempiere.AJ_HubConnection c "
            + "ON c.AJ_HubConnection_ID=w.AJ_HubConnection_ID WHERE w.Result='PENDING' "
            + "AND (?=0 OR w.AJ_HubConnection_ID=?) AND c.RunLease IS NULL "
            + "AND NOT EXISTS(SELECT 1 FROM adempiere.AJ_HubWebhook busy "
            + "WHERE busy.AJ_HubConnection_ID=w.AJ_HubConnection_ID AND busy.Result='RUNNING') "
            + "ORDER BY w.Created,w.AJ_HubWebhook_ID LIMIT 1 FOR UPDATE OF w,c SKIP LOCKED", tx)) {
            statement.setInt(1, onlyConnection);
            statement.setInt(2, onlyConnection);
            try (ResultSet rows = statement.executeQuery()) {
                if (rows.next()) { event = rows.getInt(1); id = rows.getInt(2);
                    revision = rows.getInt(3); client = rows.getInt(4);
                    orgId = rows.getInt(5); gid = rows.getString(6);
                    settings = rows.getString(7); }
            }
            // Counts RUNNING events again inside the lock as a second guard; the commit releases
            // the locks.
            if (event == 0 || DB.getSQLValueEx(tx, "SELECT count(*) FROM adempiere.AJ_HubWebhook "
                + "WHERE AJ_HubConnection_ID=? AND Result='RUNNING'", id) > 0) {
                trx.commit(true); return false;
            }
            // The claim is committed before the order is run.
            DB.executeUpdateEx("UPDATE adempiere.AJ_HubWebhook SET Result='RUNNING',"
                + "Updated=now() WHERE AJ_HubWebhook_ID=? AND Result='PENDING'", new Object[] { event }, tx);
            trx.commit(true);
        } catch (Exception e) { trx.rollback();
            throw new IllegalStateException("No se pudo reservar el aviso Shopify."); }
        finally { trx.close(); }

        // Settings come from the claim query; the automation user and role in them decide whose
        // permissions the import runs with.
        String result = "ERROR";
        try {
            JSONObject p = HubShopify.profile(settings);
            // If automation was turned off or the connection was edited after receipt, the event
            // becomes IGNORED rather than ERROR, so retry never requeues it.
            if (!p.optBoolean("AutoImport")) result = "IGNORED";
            else {
                Properties ctx = context(client, orgId, p);
                HubTypes.Connection row = HubShopify.execution(ctx, id);
                if (row.revision != revision) result = "IGNORED";
                else result = "OK".equals(runner.run(ctx, id, gid).status)
                    ? "DONE" : "ERROR";
            }
        } catch (RuntimeException failure) { result = "ERROR"; }
        // Only a row that is still RUNNING is finished, outside any named transaction. The method
        // returns true even for ERROR or IGNORED, since an event was consumed.
        DB.executeUpdateEx("UPDATE adempiere.AJ_HubWebhook SET Result=?,Updated=now() "
            + "WHERE AJ_HubWebhook_ID=? AND Result='RUNNING'", new Object[] { result, event }, null);
        return true;
    }

    /**
     * Administrator action that requeues up to 100 ERROR events, lowest ID first, and returns how
     * many were reset. With 150 errors, the first call resets 100 and a second call resets the
     * remaining 50.
     */
    public static int retry(Properties ctx, int id) {
        HubPolicy.requireAdministrator(ctx);
        HubTypes.Connection row = HubShopify.execution(ctx, id);
        if (!HubShopify.profile(row.settings).optBoolean("AutoImport"))
            throw new IllegalArgumentException("La automatización está desactivada.");
        HubPolicy.columns(ctx, "AJ_HubWebhook", true, "Result", "Revision", "AJ_HubConnection_ID");
        MRole role = HubPolicy.require(ctx, true);
        int table = HubPolicy.table("AJ_HubWebhook");
        String tx = Trx.createTrxName("ShopifyWebhookRetry");
        Trx trx = Trx.get(tx, true);
        int count = 0;
        try (PreparedStatement statement = DB.prepareStatement("SELECT AJ_HubWebhook_ID FROM adempiere."
            + "AJ_HubWebhook WHERE AJ_HubConnection_ID=? AND AD_Client_ID=? AND Result='ERROR' "
            + "ORDER BY AJ_HubWebhook_ID LIMIT 100 FOR UPDATE", tx)) {
            statement.setInt(1, id); statement.setInt(2, row.clientId);
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) { int event = rows.getInt(1);
                // Events the role cannot write are skipped and not counted. Each reset takes the
                // connection's current revision, so the revision check in processNext accepts it
                // under the present configuration.
                if (role.isRecordAccess(table, event, false))
                    count += DB.executeUpdateEx("UPDATE adempiere.AJ_HubWebhook SET Result='PENDING',"
                        + "Revision=?,Updated=now(),UpdatedBy=? WHERE AJ_HubWebhook_ID=? "
                        + "AND Result='ERROR'", new Object[] { row.revision, Env.getAD_User_ID(ctx),
                            event }, tx); }
            }
            // Loading the connection again inside the transaction checks access once more before
            // the resets commit.
            new HubService().get(ctx, id, false); trx.commit(true); return count;
        } catch (Exception e) { trx.rollback(); throw e instanceof RuntimeException r ? r
            : new IllegalStateException("No se pudieron reprocesar los avisos."); }
        finally { trx.close(); }
    }

    /**
     * One display line per event: received time, status and order GID, separated by middle dots.
     */
    public static List<String> events(Properties ctx, int id) {
        List<String> result = new ArrayList<>();
        for (HubTypes.WebhookEvent event : eventRows(ctx, id))
            result.add(event.received + " · " + event.status + " · " + event.orderGid);
        return result;
    }

    /**
     * Runs the listing inside AssistantSecurity.readAuthorized.
     */
    public static List<HubTypes.WebhookEvent> eventRows(Properties ctx, int id) {
        return AssistantSecurity.readAuthorized(ctx, () -> eventRowsAuthorized(ctx, id));
    }

    /**
     * Lists the 20 newest events the caller may read, then links each to the sales order whose
     * Description equals 'Shopify: ' plus its GID. Order fields stay 0 and empty when order access
     * is denied or no single order matches.
     */
    private static List<HubTypes.WebhookEvent> eventRowsAuthorized(Properties ctx, int id) {
        HubTypes.Connection row = new HubService().get(ctx, id, false);
        HubPolicy.columns(ctx, "AJ_HubWebhook", false, "AJ_HubWebhook_ID", "OrderGID",
            "Result", "Created");
        int table = HubPolicy.table("AJ_HubWebhook");
        MRole role = HubPolicy.require(ctx, false);
        if (!role.isTableAccess(table, true))
            throw new SecurityException("No tienes acceso a los avisos Shopify.");
        List<HubTypes.WebhookEvent> events = new ArrayList<>();
        // Rows are limited to the connection's client and organization and to the role's access
        // SQL, then checked one by one for record read access.
        String sql = HubPolicy.access(role, "SELECT AJ_HubWebhook_ID,Created,Result,OrderGID FROM "
            + "adempiere.AJ_HubWebhook WHERE AJ_HubConnection_ID=? AND AD_Client_ID=? AND AD_Org_ID=? "
            + "ORDER BY Created DESC,AJ_HubWebhook_ID DESC LIMIT 20", "AJ_HubWebhook");
        try (PreparedStatement statement = DB.prepareStatement(sql, null)) {
            statement.setInt(1, id); statement.setInt(2, row.clientId); statement.setInt(3, row.orgId);
            try (ResultSet rows = statement.executeQuery()) { while (rows.next())
                if (role.isRecordAccess(table, rows.getInt(1), true))
                    events.add(new HubTypes.WebhookEvent(rows.getTimestamp(2), rows.getString(3),
                        rows.getString(4), 0, "")); }
        } catch (SQLException e) { throw new IllegalStateException("No se pudieron consultar "
            + "los avisos Shopify.", e); }
        // With no events there is nothing to link, so the order lookup is skipped.
        if (events.isEmpty()) return events;

        int orders = HubPolicy.table("C_Order");
        try {
            // Without read access to the order window and columns, events are
            // returned without order identifiers or numbers.
            AssistantSecurity.requireWindowRead(ctx, HubExistingIntegrations.window("C_Order"));
            AssistantSecurity.requireFields(ctx, orders, "C_Order_ID", "DocumentNo", "Description", "AD_Client_ID",
                "AD_Org_ID", "IsSOTrx");
        } catch (SecurityException denied) { return events; }
        // Duplicates are dropped so the placeholder count matches the values bound. For example,
        // events for GIDs A, A and B give two references, bound at positions 3 and 4.
        Set<String> references = new LinkedHashSet<>();
        for (HubTypes.WebhookEvent event : events) references.add("Shopify: " + event.orderGid);
        // HAVING count(*)=1 leaves a reference unlinked when it matches two or more orders, so
        // min() only returns the single order's ID and number.
        sql = HubPolicy.access(role, "SELECT C_Order.Description,min(C_Order.C_Order_ID),"
            + "min(C_Order.DocumentNo) FROM adempiere.C_Order WHERE C_Order.AD_Client_ID=? "
            + "AND C_Order.AD_Org_ID=? AND C_Order.IsSOTrx='Y' AND C_Order.Description IN ("
            + String.join(",", Collections.nCopies(references.size(), "?")) + ") AND "
            + AssistantSecurity.scopePredicate(ctx, orders, "C_Order"), "C_Order")
            + " GROUP BY C_Order.Description HAVING count(*)=1 ORDER BY C_Order.Description LIMIT 20";
        Map<String, HubTypes.WebhookEvent> documents = new HashMap<>();
        try (PreparedStatement statement = DB.prepareStatement(sql, null)) {
            statement.setInt(1, row.clientId); statement.setInt(2, row.orgId);
            int parameter = 3;
            for (String reference : references) statement.setString(parameter++, reference);
            try (ResultSet rows = statement.executeQuery()) {
                // Orders the role cannot read are left out, and their events stay unlinked.
                while (rows.next()) if (role.isRecordAccess(orders, rows.getInt(2), true))
                    documents.put(rows.getString(1), new HubTypes.WebhookEvent(null, "", "",
                        rows.getInt(2), rows.getString(3)));
            }
        } catch (SQLException e) { throw new IllegalStateException("No se pudieron consultar "
            + "las órdenes de los avisos Shopify.", e); }
        // Merges in the original newest-first order; unmatched events are returned as read.
        List<HubTypes.WebhookEvent> result = new ArrayList<>();
        for (HubTypes.WebhookEvent event : events) {
            HubTypes.WebhookEvent order = documents.get("Shopify: " + event.orderGid);
            result.add(order == null ? event : new HubTypes.WebhookEvent(event.received,
                event.status, event.orderGid, order.orderId, order.documentNo));
        }
        return result;
    }

    /** Revalidates a row returned for these exact permissions before opening it. */
    public static int documentForEvent(Properties ctx, int connection, String gid, int expectedOrder) {
        // An order opens from an event only if a fresh listing under current permissions still
        // pairs that GID with that order ID and the order passes a record read check.
        if (expectedOrder <= 0)
            throw new SecurityException("No hay una orden disponible para abrir.");
        for (HubTypes.WebhookEvent event : eventRows(ctx, connection))
            if (event.orderGid.equals(gid) && event.orderId == expectedOrder) {
                AssistantSecurity.requireRecordRead(ctx, HubPolicy.table("C_Order"), expectedOrder);
                return expectedOrder;
            }
        throw new SecurityException("La orden no está disponible con tus permisos actuales. Actualiza los avisos.");
    }
}
