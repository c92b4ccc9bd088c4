/*
 * Delivers queued data events to one configured POST endpoint. The nested Connector checks
 * connection settings, and configure normalizes them and fixes which automation user and role
 * later deliveries run as. processNext claims one pending AJ_DataEvent row in a short transaction
 * and puts a lease on its connection. It then rebuilds the payload under the automation context,
 * rechecks the definition and connection revisions, posts it through a Sender, and records the
 * outcome in finish, which only succeeds while the row is still RUNNING and the lease still
 * matches. retry puts failed or stale events back in the queue, and history and
 * loadLastSuccessfulDeliveries read the delivery log under role access checks.
 */
package org.telnolia.integration.hub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import org.telnolia.ai.AssistantSecurity;
import org.telnolia.domains.models.MAJAPIAuthentication;
import org.telnolia.integration.AJAPIAuthenticationService;
import org.compiere.model.MRole;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.SecureEngine;
import org.compiere.util.Trx;
import org.json.JSONArray;
import org.json.JSONObject;

/** Outbound data delivery to one POST endpoint below the connection's base URL. */
public final class HubDataWebhook {
    /**
     * Compared with the stored provider in processNext and retry; a connection with any other
     * provider is cancelled or refused.
     */
    public static final String PROVIDER = "VENDOR";
    /**
     * Concatenated into every SQL statement here and passed to HubPolicy for column and record
     * access checks.
     */
    private static final String TABLE = "AJ_DataEvent";

    private HubDataWebhook() {
    }

    /**
     * Checks settings only: test never opens a connection, and authorizationRequired always
     * answers false.
     */
    public static final class Connector implements HubConnector {
        @Override
        public void validate(HubTypes.Connection input) {
            // Called only for the exceptions it throws; the returned URI is discarded, so a bad
            // base URL fails before any other rule is checked.
            HubDataWebhook.destinationBase(input);
            // Category must be PRIVATE, the environment PROD or TEST, and the auth type one of
            // four values; the timeout bounds are inclusive, so 1000 and 30000 pass while 999 or
            // 30001 fail.
            if (!"PRIVATE".equals(input.category)
                    || !Set.of("PROD", "TEST").contains(input.environment)
                    || !Set.of("NONE", "BASIC", "BEARER", "APIKEY")
                    .contains(input.authType) || input.timeout < 1000 || input.timeout > 30000) {
                throw new IllegalArgumentException(
                        "Selecciona API privada, ambiente y autenticación válidos; timeout entre 1.000 y 30.000 ms.");
            }
            // The header name must be 1 to 80 letters, digits or hyphens, and must not clash with
            // headers the request sets itself; the lowercase comparison also rejects
            // "Content-Type" or "IDEMPOTENCY-KEY".
            if ("APIKEY".equals(input.authType)
                    && (!input.apiKeyName.matches("[A-Za-z0-9-]{1,80}")
                    || Set.of("host", "content-length", "connection", "cookie", "content-type",
                    "idempotency-key").contains(input.apiKeyName.toLowerCase(Locale.ROOT)))) {
                throw new IllegalArgumentException("Header de API key no permitido.");
            }
            // Delivery only uses the Endpoint path kept in settings, so any configured operation
            // list is refused.
            if (!input.operations.isEmpty()) {
                throw new IllegalArgumentException("El webhook de Eureka utiliza una única ruta POST.");
            }
        }

        @Override
        public HubTypes.TestResult test(HubTypes.Connection input, MAJAPIAuthentication auth) {
            // The result is always OK with the current time, and is returned only if validate did
            // not throw.
            validate(input);
            return new HubTypes.TestResult("OK",
                    "Configuración validada. No se envió ningún proveedor.", System.currentTimeMillis());
        }

        @Override
        public boolean authorizationRequired() {
            return false;
        }
    }

    /**
     * Lets processNext(int, Sender) post through another implementation; processNext() passes
     * send. The key is the DeliveryID, sent as the Idempotency-Key, and the return value is the
     * HTTP status.
     */
    interface Sender {
        int post(HubTypes.Connection input, MAJAPIAuthentication auth, String key, byte[] body)
                throws IOException;
    }

    /** Accept HTTPS, or plain HTTP only for a loopback target in the test environment. */
    static URI destinationBase(HubTypes.Connection input) {
        try {
            // A null base URL is parsed as an empty string; surrounding whitespace is trimmed.
            URI uri = new URI(input.baseUrl == null ? "" : input.baseUrl.trim());
            // The loopback branch applies only to TEST connections with an http scheme; every
            // other URL goes through HubHttp.base.
            if (testLoopback(input, uri)) {
                if (uri.getPort() < 1 || uri.getPort() > 65535 || uri.getUserInfo() != null
                        || uri.getRawQuery() != null || uri.getRawFragment() != null) {
                    throw new IllegalArgumentException("Configura un puerto y una URL local de pruebas válidos.");
                }
                // Called only to validate the path, and its result is ignored; an empty path is
                // checked as "/".
                HubHttp.path(uri.getRawPath().isEmpty() ? "/" : uri.getRawPath());
                return uri;
            }
            // Receives the original baseUrl string, not the trimmed one.
            return HubHttp.base(input.baseUrl, "REST");
        } catch (URISyntaxException invalid) {
            // A URISyntaxException from the URI constructor becomes IllegalArgumentException, so
            // callers deal with a single exception type.
            throw new IllegalArgumentException("Configura una URL HTTPS; HTTP loopback sólo se admite en Pruebas.");
        }
    }

    private static boolean testLoopback(HubTypes.Connection input, URI uri) {
        // URI.getHost returns an IPv6 literal in brackets, which is why "[::1]" is listed; the
        // host is lowercased, so "LOCALHOST" also matches. This compares names only; send resolves
        // the addresses later.
        return "TEST".equals(input.environment)
                && "http".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null
                && Set.of("127.0.0.1", "localhost", "::1", "[::1]")
                .contains(uri.getHost().toLowerCase(Locale.ROOT));
    }

    /** Validates the endpoint path; a query string is rejected. */
    static String endpointPath(String value) {
        try {
            // URI.create also throws IllegalArgumentException on bad syntax, so that case lands in
            // the same catch.
            String path = HubHttp.path(value);
            if (URI.create(path).getRawQuery() != null) {
                // Thrown without a message only to reach the catch below, which replaces every
                // failure with one piece of user guidance.
                throw new IllegalArgumentException();
            }
            return path;
        } catch (IllegalArgumentException invalid) {
            throw new IllegalArgumentException(
                    "En Ruta del endpoint escribe sólo una ruta, por ejemplo /webhook, sin dominio ni parámetros. "
                            + "Configura http://127.0.0.1:8765 en URL base, paso Destino webhook, con ambiente "
                            + "Pruebas para el receptor local.");
        }
    }

    /** Normalizes the posted settings and, when enabled, resolves and checks the automation user and role. */
    static void configure(Properties ctx, HubTypes.Connection input, HubTypes.Connection old) {
        JSONObject posted = new JSONObject(input.settings);
        JSONObject previous = old == null ? new JSONObject() : new JSONObject(old.settings);
        // optInt yields 0 when DefinitionID is missing, and that 0 is passed on to
        // HubDataDefinitions.get.
        int definition = posted.optInt("DefinitionID");
        HubDataDefinitions.Definition d = HubDataDefinitions.get(ctx, definition);
        if (!d.active) {
            throw new IllegalArgumentException("Activa la definición antes de configurar un destino.");
        }
        // A missing Endpoint defaults to "/" before validation.
        String path = endpointPath(posted.optString("Endpoint", "/"));
        boolean enabled = posted.optBoolean("Enabled");
        // Only these three posted keys survive. Any posted AutomationUserID or AutomationRoleID is
        // dropped, so the automation identity always comes from the stored settings or from the
        // current context.
        JSONObject settings = new JSONObject().put("Endpoint", path).put("Enabled", enabled)
                .put("DefinitionID", definition);
        if (enabled) {
            /* Keep the previous automation user and role while the same definition stays enabled;
             * otherwise use the current user and role. The resulting context must belong to a
             * system user with administrator rights. */
            if (old != null && previous.optBoolean("Enabled")
                    && previous.optInt("DefinitionID") == definition) {
                // getInt throws if the previous enabled settings lack the IDs; configure always
                // writes both keys whenever Enabled is true.
                settings.put("AutomationUserID", previous.getInt("AutomationUserID"))
                        .put("AutomationRoleID", previous.getInt("AutomationRoleID"));
            } else {
                settings.put("AutomationUserID", Env.getAD_User_ID(ctx))
                        .put("AutomationRoleID", Env.getAD_Role_ID(ctx));
            }
            // The client always comes from the current context. The organization is taken from the
            // old connection when editing, and from the context only on creation.
            input.clientId = Env.getAD_Client_ID(ctx);
            input.orgId = old == null ? Env.getAD_Org_ID(ctx) : old.orgId;
            // Any failure in the user, role or source checks throws before input.settings is
            // replaced, so the caller keeps the unnormalized settings.
            Properties actor = automationContext(input.clientId, input.orgId, settings);
            HubPolicy.requireSystemUser(actor);
            HubPolicy.requireAdministrator(actor);
            HubDataSchema schema = new HubDataSchema(d.json);
            HubDataDefinitions.validateSources(HubDataDefinitions.viewReadContext(actor, d, schema),
                    schema);
        }
        // Disabled settings carry no automation IDs, so enabling again later picks up the current
        // user and role.
        input.settings = settings.toString();
    }

    public static boolean processNext() {
        // 0 disables the connection filter; the claim query treats "?=0" as match-all.
        return processNext(0, HubDataWebhook::send);
    }

    static Properties automationContext(int client, int org, JSONObject settings) {
        Properties ctx = HubShopifyWebhook.context(client, org, settings);
        /* Record the automation user's own client; an inactive or missing user is rejected. */
        int origin = DB.getSQLValueEx(null,
                "SELECT AD_Client_ID FROM adempiere.AD_User WHERE AD_User_ID=? AND IsActive='Y'",
                Env.getAD_User_ID(ctx));
        if (origin < 0) {
            throw new SecurityException("El usuario de automatización ya no está disponible.");
        }
        // Stores the user's own client separately from the AD_Client_ID of the delivery context.
        Env.setContext(ctx, "AD_User_Client_ID", Integer.toString(origin));
        return ctx;
    }

    static boolean processNext(int onlyConnection, Sender sender) {
        String tx = Trx.createTrxName("VendorWebhookClaim");
        Trx trx = Trx.get(tx, true);
        Delivery delivery = null;
        // Takes the oldest pending event by Created, then ID, and skips connections whose RunLease
        // is set, so each connection has at most one delivery in flight. SKIP LOCKED lets
        // concurrent workers claim different rows without waiting.
        String sql = "SELECT e.AJ_DataEvent_ID,e.AJ_HubConnection_ID,e.RecordID,e.AD_Client_ID,"
                + "e.AD_Org_ID,e.Revision,e.DeliveryID,e.EventType,c.SettingsJSON,"
                + "e.AJ_DataDefinition_ID,e.DefinitionRevision,e.EncryptedPayload,"
                + "e.AuthorizationStamp,e.EncryptedChanges FROM adempiere." + TABLE + " e"
                + " JOIN adempiere.AJ_HubConnection c"
                + " ON c.AJ_HubConnection_ID=e.AJ_HubConnection_ID AND c.AD_Client_ID=e.AD_Client_ID"
                + " WHERE e.Result='PENDING' AND (?=0 OR e.AJ_HubConnection_ID=?)"
                + " AND c.RunLease IS NULL ORDER BY e.Created,e.AJ_DataEvent_ID"
                + " FETCH FIRST 1 ROW ONLY FOR UPDATE OF e,c SKIP LOCKED";
        try (PreparedStatement p = DB.prepareStatement(sql, tx)) {
            // Both placeholders get the same value: 0 matches every connection, while 42 restricts
            // the claim to connection 42.
            p.setInt(1, onlyConnection);
            p.setInt(2, onlyConnection);
            try (ResultSet r = p.executeQuery()) {
                if (r.next()) {
                    delivery = new Delivery(r);
                }
            }
            if (delivery != null) {
                // Marks the event RUNNING, counts the attempt and sets the lease to the DeliveryID
                // in the same transaction, so after the commit other workers skip this connection
                // until finish or retry clears it.
                DB.executeUpdateEx("UPDATE adempiere." + TABLE
                        + " SET Result='RUNNING',Attempts=Attempts+1,Updated=now() WHERE AJ_DataEvent_ID=?",
                        new Object[] { delivery.id }, tx);
                DB.executeUpdateEx("UPDATE adempiere.AJ_HubConnection"
                        + " SET RunLease=? WHERE AJ_HubConnection_ID=?",
                        new Object[] { delivery.key, delivery.connection }, tx);
            }
            // Committed even when nothing was found, which ends the transaction and releases its
            // locks.
            trx.commit(true);
        } catch (Exception e) {
            trx.rollback();
            // On a claim failure the rollback leaves the event PENDING and the lease unset.
            throw new IllegalStateException("No se pudo reservar un envío de datos.", e);
        } finally {
            trx.close();
        }
        // false means there was nothing to claim; true means one delivery was handled, whatever
        // its outcome.
        if (delivery == null) {
            return false;
        }
        // These defaults are what finish records if the steps below end in a RuntimeException or
        // IOException.
        String status = "ERROR";
        String message = "No se pudo enviar. Revisa permisos y credenciales; el resultado remoto puede ser incierto.";
        int http = 0;
        try {
            // Everything after the claim runs as the automation user and role taken from the
            // settings read at claim time.
            Properties ctx = automationContext(delivery.client, delivery.org,
                    new JSONObject(delivery.settings));
            HubTypes.Connection row = new HubService().get(ctx, delivery.connection, false);
            // An event queued under an older connection revision, or for a disabled connection, is
            // closed as CANCELLED without sending anything.
            if (!row.active || !PROVIDER.equals(row.provider) || row.revision != delivery.revision
                    || !new JSONObject(row.settings).optBoolean("Enabled")) {
                status = "CANCELLED";
                message = "La conexión cambió o está desactivada. No se realizó el envío.";
            } else {
                // Administrator rights are checked again at delivery time, because configure only
                // checked them when the connection was saved.
                HubPolicy.requireAdministrator(ctx);
                HubDataDefinitions.Definition definition = HubDataDefinitions.load(delivery.client,
                        delivery.definition, null);
                // The definition must still be at the revision recorded on the event, with this
                // event type enabled.
                if (definition.revision != delivery.definitionRevision
                        || !HubDataEvents.enabled(definition, delivery.event)) {
                    throw new Cancelled("La definición cambió o el evento está desactivado.");
                }
                HubDataSchema schema = new HubDataSchema(definition.json);
                Properties dataContext = HubDataDefinitions.viewReadContext(ctx, definition, schema);
                HubDataProjection projection = null;
                JSONObject data;
                // A deleted record can no longer be read, so its data comes from the encrypted
                // snapshot. That snapshot is used only while the current authorization stamp
                // equals the one stored with the event.
                if ("DELETED".equals(delivery.event)) {
                    if (delivery.snapshot == null || !AssistantSecurity.authorizationStamp(dataContext)
                            .equals(delivery.stamp)) {
                        throw new SecurityException("La autorización de la instantánea cambió.");
                    }
                    HubDataDefinitions.validateSources(dataContext, schema);
                    data = HubDataJson.record(new JSONObject(SecureEngine.decrypt(delivery.snapshot)),
                            schema);
                } else {
                    // Other events read the live record through the projection; one returns null
                    // when the record no longer passes the filters or permissions.
                    projection = new HubDataProjection(dataContext, schema, null, true);
                    data = projection.one(delivery.record);
                }
                if (data == null) {
                    throw new Cancelled("El registro dejó de cumplir los filtros o permisos de la definición.");
                }
                // evento_id carries the same DeliveryID as the Idempotency-Key header, so a
                // receiver can recognize a resend of the same event.
                JSONObject payload = new JSONObject()
                        .put("version", 1)
                        .put("evento_id", delivery.key)
                        .put("evento", publicEvent(delivery.event))
                        .put("definicion", definition.code)
                        .put("revision", definition.revision)
                        .put("empresa_id", delivery.client)
                        .put("registro_id", delivery.record)
                        .put("datos", data)
                        .put("cambios", new JSONArray());
                // Only UPDATED events publish changes; projection is always set on this path
                // because only DELETED skips it.
                if ("UPDATED".equals(delivery.event)) {
                    HubDataChanges.publish(payload, delivery.changes, projection);
                }
                byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
                // At most one megabyte per payload.
                if (body.length > 1048576) {
                    throw new IllegalArgumentException("El registro supera un megabyte.");
                }
                // The definition and the connection are reloaded just before posting. A definition
                // change ends as CANCELLED, while a connection change is a SecurityException and
                // ends as ERROR.
                HubDataDefinitions.Definition latest = HubDataDefinitions.load(delivery.client,
                        delivery.definition, null);
                if (latest.revision != definition.revision
                        || !HubDataEvents.enabled(latest, delivery.event)) {
                    throw new Cancelled("La definición cambió antes del envío.");
                }
                HubTypes.Connection current = new HubService().get(ctx, row.id, false);
                if (!current.active || current.revision != row.revision) {
                    throw new SecurityException("La conexión cambió.");
                }
                // The post uses the freshly read row and its credential, not the row read at the
                // start of delivery.
                http = sender.post(current, HubService.requireCredential(ctx, current, false), delivery.key,
                        body);
                // Only 2xx counts as sent; for example 204 is SENT, while 301 is ERROR because
                // post does not follow redirects.
                status = http >= 200 && http < 300 ? "SENT" : "ERROR";
                message = "SENT".equals(status) ? "Datos enviados."
                        : "El endpoint respondió HTTP " + http + ". Revisa antes de reintentar.";
            }
        } catch (Cancelled cancelled) {
            // Cancelled is a RuntimeException, so it must be caught before the broader clause
            // below.
            status = "CANCELLED";
            message = cancelled.getMessage();
        } catch (RuntimeException | IOException ex) {
            // Only the exception's class name reaches the message or the log; its detail text is
            // never stored.
            message = ex instanceof SecurityException
                    ? "Permisos insuficientes. No se envió información."
                    : ex instanceof SocketTimeoutException
                    ? "Tiempo agotado. Verifica el receptor antes de reintentar."
                    : "No se pudo enviar (" + ex.getClass().getSimpleName()
                    + "). Revisa configuración y permisos antes de reintentar.";
            CLogger.getCLogger(HubDataWebhook.class).warning("Envío de datos "
                    + delivery.key + ": " + ex.getClass().getSimpleName()
                    + ". Detalle reservado; revisar permisos, instalación y endpoint.");
        }
        // Runs for every claimed delivery. If finish throws, the event stays RUNNING and its lease
        // stays set until retry picks it up after five minutes.
        finish(delivery, status, message, http);
        return true;
    }

    /**
     * Both UPDATED and REFRESHED map to UPDATE. Any other value throws, which inside processNext
     * ends the delivery as ERROR.
     */
    static String publicEvent(String event) {
        if ("CREATED".equals(event)) {
            return "NEW";
        }
        if ("DELETED".equals(event)) {
            return "DELETE";
        }
        if ("UPDATED".equals(event) || "REFRESHED".equals(event)) {
            return "UPDATE";
        }
        throw new IllegalArgumentException("Tipo de evento no reconocido.");
    }

    private static int send(HubTypes.Connection row, MAJAPIAuthentication auth, String key,
            byte[] body) throws IOException {
        // Validation is run again on the row that is actually being sent.
        new Connector().validate(row);
        URI origin = destinationBase(row);
        if (testLoopback(row, origin)) {
            // Every resolved address must be loopback, so a test host name that resolves elsewhere
            // is refused just before connecting.
            for (InetAddress ip : InetAddress.getAllByName(origin.getHost())) {
                if (!ip.isLoopbackAddress()) {
                    throw new IllegalArgumentException(
                            "El destino de pruebas dejó de resolver al equipo local.");
                }
            }
        } else {
            // Non-loopback origins go through HubHttp.destination.
            HubHttp.destination(origin, true);
        }
        // getString throws when Endpoint is missing from settings.
        String path = endpointPath(new JSONObject(row.settings).getString("Endpoint"));
        // The connection is opened from the credential and the validated path.
        HttpURLConnection c = AJAPIAuthenticationService.openConnection(auth, path,
                "POST");
        return post(c, key, body);
    }

    static int post(HttpURLConnection c, String key, byte[] body) throws IOException {
        // With redirects off, a 3xx response comes back as its own status and processNext records
        // it as ERROR.
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        // Sets Content-Length to the exact body size and streams the body without buffering it.
        c.setFixedLengthStreamingMode(body.length);
        c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        // validate forbids an API key header named Idempotency-Key, so this value cannot clash
        // with the API key header.
        c.setRequestProperty("Idempotency-Key", key);
        try {
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
            // disconnect runs in finally, whether the write, the read or neither of them failed.
            return HubHttp.read(c).status;
        } finally {
            c.disconnect();
        }
    }

    private static void finish(Delivery d, String status, String message, int http) {
        String tx = Trx.createTrxName("VendorWebhookResult");
        Trx trx = Trx.get(tx, true);
        try {
            // The status is bound four more times for the CASE tests. SENT and CANCELLED clear the
            // encrypted data and stamps, while ERROR keeps them, so retry can still resend a
            // DELETED event from its snapshot. Zero updated rows means retry already moved the
            // row, and the whole result is rolled back.
            if (DB.executeUpdateEx("UPDATE adempiere." + TABLE
                    + " SET Result=?,LastMessage=?,HTTPStatus=?,EncryptedChanges=CASE WHEN ? IN ('SENT','CANCELLED')"
                    + " THEN NULL ELSE EncryptedChanges END,ChangesAuthorizationStamp=CASE WHEN ? IN ('SENT','CANCELLED')"
                    + " THEN NULL ELSE ChangesAuthorizationStamp END,"
                    + "EncryptedPayload=CASE WHEN ? IN ('SENT','CANCELLED') THEN NULL ELSE EncryptedPayload END,"
                    + "AuthorizationStamp=CASE WHEN ? IN ('SENT','CANCELLED') THEN NULL ELSE AuthorizationStamp END,"
                    + "Updated=now() WHERE AJ_DataEvent_ID=? AND Result='RUNNING'",
                    new Object[] { status, message, http, status, status, status, status, d.id }, tx) != 1) {
                throw new IllegalStateException("El envío cambió.");
            }
            // The connection records SENT as "OK" and other statuses as they are; the lease is
            // cleared only while it still holds this DeliveryID.
            if (DB.executeUpdateEx("UPDATE adempiere.AJ_HubConnection"
                    + " SET RunLease=NULL,LastStatus=?,LastMessage=?,LastTestAt=now()"
                    + " WHERE AJ_HubConnection_ID=? AND RunLease=?", new Object[] {
                    "SENT".equals(status) ? "OK" : status, message,
                    d.connection, d.key }, tx) != 1) {
                throw new IllegalStateException("La reserva cambió.");
            }
            trx.commit(true);
        } catch (Exception e) {
            trx.rollback();
            throw new IllegalStateException(
                    "No se pudo registrar el resultado; verifica el endpoint antes de reintentar.",
                    e);
        } finally {
            trx.close();
        }
    }

    /** Loads the last successful delivery of each destination. Each row is checked individually
     * for record access before it is used. */
    static void loadLastSuccessfulDeliveries(Properties ctx, List<HubTypes.Connection> destinations) {
        // With an empty list nothing is queried, and no destination fields change.
        if (destinations.isEmpty()) {
            return;
        }
        try {
            // Without read access to these columns the method returns quietly, leaving
            // deliveryHistoryReadable as it was.
            HubPolicy.columns(ctx, TABLE, false, "AJ_DataEvent_ID", "AJ_HubConnection_ID", "AD_Client_ID",
                    "Updated", "Result");
        } catch (SecurityException denied) {
            return;
        }
        MRole role = HubPolicy.require(ctx, false);
        int tableId = HubPolicy.table(TABLE);
        // One placeholder per destination; for example, three destinations give "?,?,?".
        String ids = String.join(",", Collections.nCopies(destinations.size(), "?"));
        String sql = HubPolicy.access(role, "SELECT AJ_DataEvent_ID,AJ_HubConnection_ID,Updated"
                + " FROM adempiere." + TABLE + " WHERE AD_Client_ID=?"
                + " AND Result='SENT' AND AJ_HubConnection_ID IN (" + ids + ")", TABLE);
        // Keeps up to 25 recent SENT rows per connection, so if the newest row fails the
        // record-access check an older one can still be used; a connection whose 25 newest rows
        // are all denied gets no date.
        String latest = "SELECT AJ_DataEvent_ID,AJ_HubConnection_ID,Updated FROM ("
                + "SELECT visible.*,row_number() OVER (PARTITION BY AJ_HubConnection_ID"
                + " ORDER BY Updated DESC,AJ_DataEvent_ID DESC) AS delivery_rank FROM ("
                + sql + ") visible) ranked WHERE delivery_rank<=25"
                + " ORDER BY AJ_HubConnection_ID,delivery_rank";
        Map<Integer, Timestamp> byId = new HashMap<>();
        try (PreparedStatement statement = DB.prepareStatement(latest, null)) {
            // The client is bound first and the destination IDs follow from index 2, in list
            // order.
            statement.setInt(1, Env.getAD_Client_ID(ctx));
            int index = 2;
            for (HubTypes.Connection destination : destinations) {
                statement.setInt(index++, destination.id);
            }
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    int destination = rows.getInt("AJ_HubConnection_ID");
                    // Rows arrive in rank order, so the first accessible row per connection wins
                    // and later ones are skipped by containsKey.
                    if (!byId.containsKey(destination)
                            && role.isRecordAccess(tableId, rows.getInt(1), true)) {
                        byId.put(destination, rows.getTimestamp(3));
                    }
                }
            }
        } catch (SQLException e) {
            // A query failure returns before marking any destination readable.
            CLogger.getCLogger(HubDataWebhook.class).log(Level.WARNING,
                    "No se pudo cargar el resumen de envíos de los destinos webhook.", e);
            return;
        }
        // Destinations with no accessible SENT row get a null date but are still marked readable.
        for (HubTypes.Connection destination : destinations) {
            destination.lastSuccessfulDelivery = byId.get(destination.id);
            destination.deliveryHistoryReadable = true;
        }
    }

    /** Latest twenty-five deliveries of a connection, as display lines without payloads. */
    public static List<String> history(Properties ctx, int connection) {
        // Called only so that an unreadable connection throws; the result is discarded.
        new HubService().get(ctx, connection, false);
        HubPolicy.columns(ctx, TABLE, false, "AJ_DataEvent_ID", "AJ_HubConnection_ID", "Created",
                "DeliveryID", "EventType", "Result", "Attempts", "HTTPStatus", "LastMessage");
        return AssistantSecurity.readAuthorized(ctx, () -> {
            List<String> out = new ArrayList<>();
            MRole role = HubPolicy.require(ctx, false);
            // The ORDER BY and the 25-row limit are appended after HubPolicy.access builds the
            // role-filtered query.
            String sql = HubPolicy.access(role, "SELECT AJ_DataEvent_ID,Created,DeliveryID,"
                    + "EventType,Result,Attempts,HTTPStatus,LastMessage FROM adempiere."
                    + TABLE + " WHERE AJ_HubConnection_ID=? AND AD_Client_ID=?", TABLE)
                    + " ORDER BY Created DESC,AJ_DataEvent_ID DESC FETCH FIRST 25 ROWS ONLY";
            try (PreparedStatement p = DB.prepareStatement(sql, null)) {
                p.setInt(1, connection);
                p.setInt(2, Env.getAD_Client_ID(ctx));
                try (ResultSet r = p.executeQuery()) {
                    while (r.next()) {
                        // Rows failing record access are dropped, so the list can hold fewer than
                        // 25 lines.
                        if (role.isRecordAccess(HubPolicy.table(TABLE), r.getInt(1), true)) {
                            // An event that was never answered shows HTTP 0, as written by finish.
                            out.add(r.getTimestamp(2) + " · " + HubDataWebhook.publicEvent(r.getString(4))
                                    + " · " + r.getString(5) + " · Intentos: " + r.getInt(6)
                                    + " · HTTP " + r.getInt("HTTPStatus") + " · " + r.getString(8)
                                    + " · " + r.getString(3));
                        }
                    }
                }
                return out;
            } catch (SQLException e) {
                throw new IllegalStateException("No se pudo cargar la bitácora de datos.", e);
            }
        });
    }

    /** Puts failed or stale running deliveries back in the queue, at most 100 per call. Events
     * that can no longer be delivered under the current definition are cancelled. */
    public static int retry(Properties ctx, int connection) {
        // Requires administrator rights plus write access to the connection record before anything
        // is changed.
        HubPolicy.requireAdministrator(ctx);
        HubTypes.Connection row = new HubService().get(ctx, connection, false);
        HubPolicy.record(ctx, row, true);
        if (!PROVIDER.equals(row.provider) || !row.active
                || !new JSONObject(row.settings).optBoolean("Enabled")) {
            throw new IllegalArgumentException("Activa la conexión antes de reintentar.");
        }
        HubDataDefinitions.Definition definition = HubDataDefinitions.get(ctx,
                new JSONObject(row.settings).getInt("DefinitionID"));
        HubPolicy.columns(ctx, TABLE, true, "Result", "Revision", "AJ_HubConnection_ID", "Updated");
        String tx = Trx.createTrxName("VendorWebhookRetry");
        Trx trx = Trx.get(tx, true);
        try {
            // Locks the connection row and compares its revision, so an edit made since the row
            // was read aborts the retry.
            if (DB.getSQLValueEx(tx, "SELECT Revision FROM adempiere.AJ_HubConnection"
                    + " WHERE AJ_HubConnection_ID=? FOR UPDATE", connection) != row.revision) {
                throw new IllegalArgumentException("La conexión cambió.");
            }
            int count = 0;
            // Picks up to 100 ERROR events, or RUNNING ones untouched for over five minutes, and
            // locks them until commit.
            try (PreparedStatement p = DB.prepareStatement("SELECT AJ_DataEvent_ID,DeliveryID,EventType,"
                    + "DefinitionRevision,EncryptedPayload,EncryptedChanges FROM adempiere."
                    + TABLE + " WHERE AJ_HubConnection_ID=? AND AD_Client_ID=?"
                    + " AND (Result='ERROR' OR (Result='RUNNING'"
                    + " AND Updated<now()-interval '5 minutes')) ORDER BY AJ_DataEvent_ID"
                    + " FETCH FIRST 100 ROWS ONLY FOR UPDATE", tx)) {
                p.setInt(1, connection);
                p.setInt(2, row.clientId);
                try (ResultSet r = p.executeQuery()) {
                    while (r.next()) {
                        // A single row without write access aborts and rolls back the whole retry
                        // instead of being skipped.
                        if (!HubPolicy.require(ctx, true).isRecordAccess(HubPolicy.table(TABLE),
                                r.getInt(1), false)) {
                            throw new SecurityException("Envío protegido.");
                        }
                        // Cancels an event when its type is disabled, when it has stored changes
                        // from another definition revision, or when it is DELETED with a revision
                        // mismatch or no snapshot. For example, an UPDATED event with changes at
                        // revision 3 under definition revision 4 is cancelled, while one without
                        // changes is requeued at revision 4.
                        if (!HubDataEvents.enabled(definition, r.getString(3))
                                || r.getString(6) != null && r.getInt(4) != definition.revision
                                || "DELETED".equals(r.getString(3))
                                && (r.getInt(4) != definition.revision || r.getString(5) == null)) {
                            DB.executeUpdateEx("UPDATE adempiere." + TABLE
                                    + " SET Result='CANCELLED'"
                                    + ",EncryptedPayload=NULL,AuthorizationStamp=NULL,EncryptedChanges=NULL,"
                                    + "ChangesAuthorizationStamp=NULL,"
                                    + "LastMessage='Evento cancelado: cambió la definición o falta la "
                                    + "instantánea de eliminación.',"
                                    + "Updated=now(),UpdatedBy=? WHERE AJ_DataEvent_ID=?",
                                    new Object[] { Env.getAD_User_ID(ctx), r.getInt(1) }, tx);
                            // Clears the lease only if this delivery still holds it, so a stale
                            // RUNNING event no longer blocks claims on the connection.
                            DB.executeUpdateEx("UPDATE adempiere.AJ_HubConnection"
                                    + " SET RunLease=NULL WHERE AJ_HubConnection_ID=? AND RunLease=?",
                                    new Object[] { connection, r.getString(2) }, tx);
                            continue;
                        }
                        // Stamps the current connection and definition revisions, so the revision
                        // checks in processNext accept the requeued event; only requeued rows are
                        // counted.
                        count += DB.executeUpdateEx("UPDATE adempiere." + TABLE
                                + " SET Result='PENDING'"
                                + ",Revision=?,DefinitionRevision=?,Updated=now(),UpdatedBy=?"
                                + " WHERE AJ_DataEvent_ID=?", new Object[] { row.revision,
                                definition.revision, Env.getAD_User_ID(ctx), r.getInt(1) }, tx);
                        DB.executeUpdateEx("UPDATE adempiere.AJ_HubConnection"
                                + " SET RunLease=NULL WHERE AJ_HubConnection_ID=? AND RunLease=?",
                                new Object[] { connection, r.getString(2) }, tx);
                    }
                }
            }
            // Reads the connection once more before commit; any exception here rolls back every
            // requeue and cancellation.
            new HubService().get(ctx, connection, false);
            trx.commit(true);
            return count;
        } catch (Exception e) {
            trx.rollback();
            // RuntimeExceptions are rethrown unchanged; checked ones are wrapped.
            throw e instanceof RuntimeException ? (RuntimeException) e
                    : new IllegalStateException("No se pudo reintentar el envío.", e);
        } finally {
            trx.close();
        }
    }

    /**
     * Signals that processNext should record CANCELLED rather than ERROR.
     */
    private static final class Cancelled extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Cancelled(String message) {
            super(message);
        }
    }

    /**
     * Holds one claimed row. The constructor reads columns in the SELECT order of processNext,
     * which differs from the field order; for example, column 3 (RecordID) fills record.
     */
    private static final class Delivery {
        final int id;
        final int connection;
        final int client;
        final int org;
        final int revision;
        final int definition;
        final int definitionRevision;
        final long record;
        final String key;
        final String event;
        final String settings;
        /**
         * snapshot holds EncryptedPayload, stamp holds AuthorizationStamp, and changes holds
         * EncryptedChanges.
         */
        final String snapshot;
        final String stamp;
        final String changes;

        Delivery(ResultSet r) throws SQLException {
            id = r.getInt(1);
            connection = r.getInt(2);
            record = r.getLong(3);
            client = r.getInt(4);
            org = r.getInt(5);
            revision = r.getInt(6);
            key = r.getString(7);
            event = r.getString(8);
            settings = r.getString(9);
            definition = r.getInt(10);
            definitionRevision = r.getInt(11);
            snapshot = r.getString(12);
            stamp = r.getString(13);
            changes = r.getString(14);
        }
    }
}
