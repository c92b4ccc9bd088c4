/*
 * Pulls messages from the Gmail mailbox configured for an environment key and hands each new inbox
 * message to EurekaTasksService.ingestGmail, keeping those it cannot place in EKT_GmailInbox. A
 * run takes a named scheduler lock, then a processing flag on the EKT_GoogleMailbox row, and
 * resolves the technical sync principal. It then retries queued inbox rows, collects message ids
 * either from Gmail history since the stored historyId or from an initial search, and processes
 * each id. On success it stores the profile's current historyId as the next starting point. A
 * RuntimeException clears the flag and records the error before being rethrown.
 */
package org.telnolia.eurekatasks.google;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.telnolia.eurekatasks.EurekaTasksDtos;
import org.telnolia.eurekatasks.EurekaTasksSecurity;
import org.telnolia.eurekatasks.EurekaTasksService;
import org.compiere.model.SystemAutomationSchedule;
import org.compiere.util.DB;
import org.compiere.util.Env;

/** Consulta Gmail y entrega los mensajes al motor EKT. */
public final class EurekaTasksGmailSyncService {

    /**
     * Mutable counters filled as one run progresses; toString builds the summary passed to
     * recordSync. discovered counts every id given to processMessage, including duplicates and
     * ignored ones, but toString leaves it out. recoveredHistory is set when a 404 on the stored
     * historyId forced the initial search.
     */
    public static final class SyncResult {
        public final String environment;
        public final String mode;
        public int discovered;
        public int imported;
        public int retried;
        public int unmatched;
        public int failed;
        public int duplicates;
        public int ignored;
        public boolean recoveredHistory;

        SyncResult(final String environment, final String mode) {
            this.environment = environment;
            this.mode = mode;
        }

        @Override
        public String toString() {
            return "Gmail " + environment + " [" + mode + "]: " + imported + " importados, "
                    + retried + " reclasificados, " + unmatched + " sin identificar, "
                    + duplicates + " duplicados, " + ignored + " ignorados, "
                    + failed + " fallidos";
        }
    }

    /**
     * Holds one active EKT_GoogleMailbox row as read by loadMailbox; maxMessages is already raised
     * to at least 1 there.
     */
    private static final class Mailbox {
        int id;
        String mailbox;
        String mode;
        String query;
        String lastHistoryId;
        int maxMessages;
        int syncUserId;
    }

    /**
     * Matches REQ- plus digits as a whole word in any case; for example, "re: req-42 status"
     * yields "req-42", which referencedTicket uppercases to "REQ-42" before the lookup.
     */
    private static final Pattern TICKET_CODE = Pattern.compile("\\bREQ-[0-9]+\\b",
            Pattern.CASE_INSENSITIVE);

    /**
     * Appended to the initial Gmail search so Google's own senders are filtered out by Gmail.
     * History listing takes no query, so isGoogleNotification repeats a similar check for each
     * message.
     */
    private static final String GOOGLE_NOTIFICATION_EXCLUSIONS =
            " -from:(accounts.google.com OR workspace@google.com "
                    + "OR notifications.google.com OR google.com OR googlemail.com)";

    /**
     * tasks performs the ingestion; oauth supplies the access token and records the run summary.
     */
    private final EurekaTasksService tasks = new EurekaTasksService();
    private final EurekaTasksGoogleOAuthService oauth =
            new EurekaTasksGoogleOAuthService();

    /** Sincronización manual del entorno del servidor actual. */
    public SyncResult synchronize(final int executingUserId) {
        // Both entry points use the lock name EurekaTasksGmailSync, so a manual run and a
        // scheduled run exclude each other. A null guard means the lock is held elsewhere, and
        // this method throws instead of waiting.
        try (SystemAutomationSchedule.Guard guard =
                SystemAutomationSchedule.tryLock("EurekaTasksGmailSync")) {
            if (guard == null) {
                throw new IllegalStateException(
                        "La sincronización Gmail ya está siendo ejecutada");
            }
            // A manual run targets the environment derived from this server's hostname.
            return synchronizeLocked(environmentKey(), executingUserId);
        }
    }

    /** Punto de entrada del scheduler; el entorno lo declara la agenda. */
    public SyncResult synchronizeScheduled(final Properties ctx) {
        final SystemAutomationSchedule.Snapshot schedule =
                SystemAutomationSchedule.requireScheduled(ctx,
                        "EurekaTasksGmailSync");
        // A scheduled run takes its environment from the schedule snapshot instead of the
        // hostname, and it runs as the context's AD_User_ID.
        final String environment = schedule.environmentKey;
        if (blank(environment)) {
            throw new IllegalStateException(
                    "La agenda Gmail no declara EnvironmentKey");
        }
        try (SystemAutomationSchedule.Guard guard =
                SystemAutomationSchedule.tryLock("EurekaTasksGmailSync")) {
            if (guard == null) {
                throw new IllegalStateException(
                        "La sincronización Gmail ya está siendo ejecutada");
            }
            return synchronizeLocked(environment, Env.getAD_User_ID(ctx));
        }
    }

    /**
     * Runs the whole sync once the lock is held. executingUserId is accepted but not used in this
     * method. Every database write and the Gmail calls are made as the mailbox's SyncUser_ID.
     */
    private SyncResult synchronizeLocked(final String environment,
            final int executingUserId) {
        final Mailbox state = loadMailbox(environment);
        final int technicalUser = state.syncUserId;
        // A SyncUser_ID of zero or below is rejected before any Gmail call; JDBC getInt reads a
        // SQL NULL as 0, so a missing user is rejected too.
        if (technicalUser <= 0) {
            throw new IllegalStateException(
                    "La casilla " + environment + " no tiene SyncUser_ID configurado");
        }
        final EurekaTasksDtos.Principal principal =
                EurekaTasksSecurity.resolveSyncPrincipal(technicalUser);
        // A null principal and one without canViewAllClients are rejected the same way.
        if (principal == null || !principal.canViewAllClients) {
            throw new SecurityException("El usuario técnico " + technicalUser
                    + " necesita un rol EKT activo con acceso a todas las compañías");
        }
        // This check sits outside the try block. A run refused here therefore never calls fail,
        // and it leaves the other run's flag untouched.
        if (!acquire(state.id, technicalUser)) {
            throw new IllegalStateException(
                    "La sincronización " + environment + " ya está siendo ejecutada");
        }
        // From here on, any RuntimeException reaches the catch block, which clears the processing
        // flag through fail.
        final SyncResult result = new SyncResult(environment, state.mode);
        try {
            // The access token is fetched once, and this client is used for every Gmail call in
            // the run.
            final GmailNativeClient gmail =
                    new GmailNativeClient(oauth.accessToken(environment, technicalUser));
            // Queued rows are retried before new mail is listed, and each success counts in
            // result.retried instead of result.imported.
            retryPending(principal, environment, result);

            // LinkedHashSet drops ids reported more than once across history pages and keeps them
            // in the order they arrived.
            final Set<String> messageIds = new LinkedHashSet<String>();
            boolean incremental = !blank(state.lastHistoryId);
            if (incremental) {
                // A 404 on startHistoryId means Gmail no longer holds history from that point, so
                // the run falls back to the initial search and flags recoveredHistory. Any other
                // status code aborts the run.
                try {
                    listHistory(gmail, state.lastHistoryId, messageIds);
                } catch (GmailNativeClient.GmailApiException exception) {
                    if (exception.statusCode != 404) {
                        throw exception;
                    }
                    incremental = false;
                    result.recoveredHistory = true;
                }
            }
            // Also taken on the first run, when no LastHistoryId is stored yet.
            if (!incremental) {
                listInitial(gmail, initialQuery(state.query), messageIds, state.maxMessages);
            }

            // Messages are handled one at a time. A RuntimeException other than
            // IllegalArgumentException from a message ends the run before the historyId is stored.
            for (String messageId : messageIds) {
                processMessage(gmail, principal, environment, messageId, result);
            }
            // The profile's current historyId becomes the startHistoryId of the next incremental
            // run.
            final String historyId = text(gmail.get("/profile"), "historyId");
            complete(state.id, technicalUser, historyId, result);
            oauth.recordSync(environment, technicalUser, result.toString());
            return result;
        } catch (final RuntimeException exception) {
            // LastHistoryId is kept unchanged, so the next run starts again from the previous
            // point. The original exception is rethrown as is.
            fail(state.id, technicalUser, exception.getMessage());
            throw exception;
        }
    }

    /**
     * Pages through messages.list with the query and asks for min(100, remaining) per page. For a
     * maximum of 250, starting empty, the pages ask for 100, 100 and 50. It stops as soon as the
     * set reaches the maximum or no nextPageToken comes back.
     */
    private void listInitial(final GmailNativeClient gmail, final String query,
            final Set<String> ids, final int maximum) {
        String page = null;
        do {
            final JsonObject response = gmail.get("/messages",
                    GmailNativeClient.params(
                            "q", query,
                            "maxResults", Integer.toString(Math.min(100, maximum - ids.size())),
                            "pageToken", page));
            for (JsonElement element : array(response, "messages")) {
                ids.add(text(element.getAsJsonObject(), "id"));
                // The cap counts distinct ids in the set, so an id seen twice does not use up a
                // slot.
                if (ids.size() >= maximum) {
                    return;
                }
            }
            page = optional(response, "nextPageToken");
        } while (!blank(page));
    }

    /**
     * Follows every history page from historyId with no cap, keeping only ids from messagesAdded
     * entries. Entries without a message object are skipped.
     */
    private void listHistory(final GmailNativeClient gmail, final String historyId,
            final Set<String> ids) {
        String page = null;
        do {
            final JsonObject response = gmail.get("/history",
                    GmailNativeClient.params(
                            "startHistoryId", historyId,
                            "historyTypes", "messageAdded",
                            "maxResults", "100",
                            "pageToken", page));
            for (JsonElement historyElement : array(response, "history")) {
                final JsonObject history = historyElement.getAsJsonObject();
                for (JsonElement addedElement : array(history, "messagesAdded")) {
                    final JsonObject added = addedElement.getAsJsonObject();
                    if (added.has("message")) {
                        ids.add(text(added.getAsJsonObject("message"), "id"));
                    }
                }
            }
            page = optional(response, "nextPageToken");
        } while (!blank(page));
    }

    /**
     * Each message that returns normally adds exactly one of duplicates, ignored, imported,
     * unmatched or failed, after discovered. The checks run in order: known id, INBOX label,
     * Google sender, then ingestion.
     */
    private void processMessage(final GmailNativeClient gmail,
            final EurekaTasksDtos.Principal principal, final String environment,
            final String messageId, final SyncResult result) {
        result.discovered++;
        // Checking EKT_GmailMessage before the fetch avoids a full-format API call for ids that
        // are already stored.
        if (DB.getSQLValue(null,
                "SELECT COUNT(*) FROM EKT_GmailMessage WHERE GmailMessageId=?",
                messageId) > 0) {
            result.duplicates++;
            return;
        }
        final JsonObject message = gmail.get("/messages/" + messageId,
                GmailNativeClient.params("format", "full"));
        // History ids are not filtered by any search query, so messages added outside INBOX are
        // counted as ignored here.
        if (!hasLabel(message, "INBOX")) {
            result.ignored++;
            return;
        }
        if (isGoogleNotification(header(message.getAsJsonObject("payload"), "From"))) {
            result.ignored++;
            return;
        }
        final EurekaTasksDtos.GmailMessageRequest request = request(message);
        try {
            final EurekaTasksDtos.IdResponse response =
                    tasks.ingestGmail(principal, request, environment);
            markImported(environment, request.messageId, response.code);
            result.imported++;
        } catch (final IllegalArgumentException exception) {
            if (exception.getMessage() != null
                    && exception.getMessage().startsWith(
                            "No existe una regla correo-cliente activa")) {
                enqueue(environment, request, "UNMATCHED", exception.getMessage(),
                        principal.adUserId);
                result.unmatched++;
            } else {
                enqueue(environment, request, "FAILED", exception.getMessage(),
                        principal.adUserId);
                result.failed++;
            }
        }
    }

    /**
     * Retries at most 50 active rows of this environment, least recently updated first, and
     * rebuilds each request from the stored columns. ticketId is not set on these rebuilt
     * requests.
     */
    private void retryPending(final EurekaTasksDtos.Principal principal,
            final String environment, final SyncResult result) {
        final String sql = "SELECT GmailMessageId,GmailThreadId,FromAddress,ToAddress,"
                + "CcAddress,Subject,BodyText,MessageDate FROM EKT_GmailInbox "
                + "WHERE EnvironmentKey=? AND (Status='UNMATCHED' OR "
                + "(Status='FAILED' AND LastError='AD_User no es válido para el ticket')) "
                + "AND IsActive='Y' ORDER BY Updated LIMIT 50";
        try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
            ps.setString(1, environment);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    final EurekaTasksDtos.GmailMessageRequest request =
                            new EurekaTasksDtos.GmailMessageRequest();
                    request.messageId = rs.getString(1);
                    request.threadId = rs.getString(2);
                    request.direction = "IN";
                    request.from = rs.getString(3);
                    // ToAddress holds the comma-joined list written by enqueue, so it comes back
                    // here as a single element.
                    request.to = recipients(rs.getString(4));
                    request.cc = recipients(rs.getString(5));
                    request.subject = rs.getString(6);
                    request.bodyText = rs.getString(7);
                    request.messageDate = rs.getTimestamp(8) == null ? null
                            : rs.getTimestamp(8).toInstant().toString();
                    try {
                        final EurekaTasksDtos.IdResponse imported =
                                tasks.ingestGmail(principal, request, environment);
                        // Marking the row IMPORTED takes it out of the retry query.
                        markImported(environment, request.messageId, imported.code);
                        result.retried++;
                    } catch (final IllegalArgumentException exception) {
                        // A message that is still unmatched only gets its Updated time refreshed,
                        // so its AttemptCount does not grow and it moves behind the other queued
                        // rows. Exceptions other than IllegalArgumentException stop the
                        // whole run.
                        if (exception.getMessage() == null || !exception.getMessage().startsWith(
                                "No existe una regla correo-cliente activa")) {
                            // The upsert stores the new error and raises AttemptCount. Unless the
                            // new text equals the one retried FAILED error, the row drops out of
                            // future retries.
                            enqueue(environment, request, "FAILED",
                                    exception.getMessage(), principal.adUserId);
                        } else {
                            DB.executeUpdateEx("UPDATE EKT_GmailInbox SET Updated=CURRENT_TIMESTAMP"
                                    + " WHERE EnvironmentKey=? AND GmailMessageId=?",
                                    new Object[] { environment, request.messageId }, null);
                        }
                    }
                }
            }
        } catch (final SQLException exception) {
            // The SQLException is wrapped in a RuntimeException, so synchronizeLocked's catch
            // records it and releases the mailbox.
            throw new IllegalStateException(
                    "No fue posible reintentar la bandeja Gmail", exception);
        }
    }

    /**
     * Builds the request from a full-format message. Each header is taken as one string, without
     * splitting addresses. The delivery headers are added to the To list unless they equal an
     * entry already there; for example, To "a@x" with Delivered-To "b@x" gives [a@x, b@x].
     */
    private EurekaTasksDtos.GmailMessageRequest request(final JsonObject message) {
        final JsonObject payload = message.getAsJsonObject("payload");
        final EurekaTasksDtos.GmailMessageRequest request =
                new EurekaTasksDtos.GmailMessageRequest();
        request.messageId = text(message, "id");
        request.threadId = text(message, "threadId");
        request.direction = "IN";
        request.from = header(payload, "From");
        request.to = recipients(header(payload, "To"));
        request.cc = recipients(header(payload, "Cc"));
        addRecipientHeader(request.to, payload, "Delivered-To");
        addRecipientHeader(request.to, payload, "X-Original-To");
        addRecipientHeader(request.to, payload, "Envelope-To");
        addRecipientHeader(request.to, payload, "X-Forwarded-To");
        request.subject = header(payload, "Subject");
        if (blank(request.subject)) {
            request.subject = "(sin asunto)";
        }
        request.ticketId = referencedTicket(request.subject);
        request.bodyText = body(payload);
        // internalDate is epoch milliseconds as text and becomes an ISO-8601 instant; when it is
        // missing, the current time is used.
        final String internalDate = optional(message, "internalDate");
        request.messageDate = blank(internalDate) ? Instant.now().toString()
                : Instant.ofEpochMilli(Long.parseLong(internalDate)).toString();
        return request;
    }

    /**
     * Only the first REQ- match in the subject is looked up, against upper(TicketNo) of active
     * tickets. No match, or any non-positive id from the query, yields null.
     */
    private static Integer referencedTicket(final String subject) {
        if (blank(subject)) {
            return null;
        }
        final Matcher matcher = TICKET_CODE.matcher(subject);
        if (!matcher.find()) {
            return null;
        }
        final int id = DB.getSQLValue(null,
                "SELECT EKT_Ticket_ID FROM EKT_Ticket WHERE upper(TicketNo)=? "
                        + "AND IsActive='Y'",
                matcher.group().toUpperCase(Locale.ROOT));
        return id > 0 ? Integer.valueOf(id) : null;
    }

    /**
     * The result is never null: the first non-blank text/plain part, else text reduced from HTML,
     * else an empty string.
     */
    private static String body(final JsonObject payload) {
        final String plain = part(payload, "text/plain");
        if (!blank(plain)) {
            return plain;
        }
        final String html = part(payload, "text/html");
        // text/plain is preferred. HTML is reduced to rough text: script and style blocks and tags
        // are removed, and only four entities are decoded. &amp; is replaced last,
        // so "&amp;lt;" ends up as "&lt;".
        return blank(html) ? ""
                : html.replaceAll("(?is)<(script|style).*?>.*?</\\1>", " ")
                .replaceAll("(?s)<[^>]+>", " ").replace("&nbsp;", " ")
                .replace("&lt;", "<").replace("&gt;", ">")
                .replace("&amp;", "&").replaceAll("[ \\t]+", " ").trim();
    }

    /**
     * Searches depth-first, testing this part's own body before its children in order. Under
     * multipart/alternative with plain and HTML children, a text/plain search returns the first
     * child. Body data is base64url, hence the URL decoder, and it is always decoded as UTF-8.
     */
    private static String part(final JsonObject part, final String wantedMime) {
        final String mime = optional(part, "mimeType");
        if (wantedMime.equalsIgnoreCase(mime) && part.has("body")) {
            final String data = optional(part.getAsJsonObject("body"), "data");
            if (!blank(data)) {
                return new String(Base64.getUrlDecoder().decode(data), StandardCharsets.UTF_8);
            }
        }
        for (JsonElement child : array(part, "parts")) {
            final String found = part(child.getAsJsonObject(), wantedMime);
            if (!blank(found)) {
                return found;
            }
        }
        return null;
    }

    /**
     * Upserts on (EnvironmentKey, GmailMessageId). The first insert sets AttemptCount to 1. Each
     * later conflict replaces Status, LastError and UpdatedBy, adds 1 to AttemptCount, and keeps
     * the addresses, subject and body from the first insert. From is cut to 320 characters and the
     * error to 2000.
     */
    private void enqueue(final String environment,
            final EurekaTasksDtos.GmailMessageRequest request,
            final String status, final String error, final int userId) {
        final String sql = "INSERT INTO EKT_GmailInbox(EKT_GmailInbox_ID,AD_Client_ID,"
                + "AD_Org_ID,EnvironmentKey,GmailMessageId,GmailThreadId,FromAddress,"
                + "ToAddress,CcAddress,Subject,BodyText,MessageDate,Status,LastError,"
                + "AttemptCount,IsActive,Created,CreatedBy,Updated,UpdatedBy) VALUES("
                + "nextval('ekt_gmailinbox_seq'),0,0,?,?,?,?,?,?,?,?,?,?,?,1,'Y',"
                + "CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?) ON CONFLICT "
                + "(EnvironmentKey,GmailMessageId) DO UPDATE SET Status=EXCLUDED.Status,"
                + "LastError=EXCLUDED.LastError,AttemptCount=EKT_GmailInbox.AttemptCount+1,"
                + "Updated=CURRENT_TIMESTAMP,UpdatedBy=EXCLUDED.UpdatedBy";
        DB.executeUpdateEx(sql, new Object[] { environment, request.messageId,
                request.threadId, truncate(request.from, 320), join(request.to),
                join(request.cc), request.subject, request.bodyText,
                Timestamp.from(Instant.parse(request.messageDate)), status,
                truncate(error, 2000), Integer.valueOf(userId),
                Integer.valueOf(userId) }, null);
    }

    /**
     * This is a plain UPDATE, so a message imported on its first attempt has no inbox row, and the
     * statement changes nothing.
     */
    private void markImported(final String environment, final String gmailMessageId,
            final String ticketCode) {
        DB.executeUpdateEx("UPDATE EKT_GmailInbox SET Status='IMPORTED',TicketCode=?,"
                        + "LastError=NULL,Updated=CURRENT_TIMESTAMP WHERE EnvironmentKey=? "
                        + "AND GmailMessageId=?",
                new Object[] { ticketCode, environment, gmailMessageId }, null);
    }

    /**
     * Case-sensitive exact match; a message with no labelIds returns false.
     */
    private static boolean hasLabel(final JsonObject message, final String wanted) {
        final JsonArray labels = array(message, "labelIds");
        for (JsonElement label : labels) {
            if (wanted.equals(label.getAsString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the value of the first header whose name matches, ignoring case, or null if none
     * matches.
     */
    private static String header(final JsonObject payload, final String name) {
        for (JsonElement element : array(payload, "headers")) {
            final JsonObject h = element.getAsJsonObject();
            if (name.equalsIgnoreCase(optional(h, "name"))) {
                return optional(h, "value");
            }
        }
        return null;
    }

    /**
     * A missing or non-array member yields an empty array, so the callers' loops run zero times
     * instead of throwing.
     */
    private static JsonArray array(final JsonObject object, final String name) {
        return object != null && object.has(name) && object.get(name).isJsonArray()
                ? object.getAsJsonArray(name) : new JsonArray();
    }

    /**
     * For required fields; a blank value throws IllegalStateException, which aborts the whole run.
     */
    private static String text(final JsonObject object, final String name) {
        final String value = optional(object, name);
        if (blank(value)) {
            throw new IllegalStateException("Google no entregó " + name);
        }
        return value;
    }

    /**
     * Returns null for a missing member or JSON null. Numeric members such as internalDate come
     * back as their string form.
     */
    private static String optional(final JsonObject object, final String name) {
        return object != null && object.has(name) && !object.get(name).isJsonNull()
                ? object.get(name).getAsString() : null;
    }

    /**
     * Wraps the whole header value as one element, so "a@x, b@x" stays a single entry.
     */
    private static List<String> recipients(final String value) {
        final List<String> result = new ArrayList<String>();
        if (!blank(value)) {
            result.add(value);
        }
        return result;
    }

    private static void addRecipientHeader(final List<String> recipients, final JsonObject payload, final String name) {
        final String value = header(payload, name);
        if (!blank(value) && !recipients.contains(value)) {
            recipients.add(value);
        }
    }

    /**
     * An empty list gives null, so the database column stays NULL instead of holding an empty
     * string.
     */
    private static String join(final List<String> value) {
        return value == null || value.isEmpty() ? null : String.join(",", value);
    }

    private static boolean blank(final String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * For example, a 500-character sender is cut to its first 320 characters.
     */
    private static String truncate(final String value, final int max) {
        return value == null || value.length() <= max ? value : value.substring(0, max);
    }

    /**
     * These three helpers delegate to EurekaTasksGoogleEnvironment, which caches the resolved
     * hostname.
     */
    public static String environmentKey() {
        return EurekaTasksGoogleEnvironment.environmentKey();
    }

    public static void warmupEnvironmentKey() {
        EurekaTasksGoogleEnvironment.warmupEnvironmentKey();
    }

    public static boolean isProductionServer() {
        return EurekaTasksGoogleEnvironment.isProductionServer();
    }

    /**
     * A blank setting falls back to in:inbox. A configured query is trimmed before the exclusions
     * are appended, so "label:x " becomes "label:x -from:(...)".
     */
    private static String initialQuery(final String configured) {
        return (blank(configured) ? "in:inbox" : configured.trim())
                + GOOGLE_NOTIFICATION_EXCLUSIONS;
    }

    private static boolean isGoogleNotification(final String sender) {
        if (blank(sender)) {
            return false;
        }
        final String value = sender.toLowerCase(Locale.ROOT);
        return value.contains("@accounts.google.com")
                || value.contains("@workspace.google.com")
                || value.contains("@notifications.google.com")
                || value.contains("@google.com")
                || value.contains("@googlemail.com");
    }

    /**
     * Uses the first active row returned for the environment; the query has no ORDER BY. With no
     * row it throws. A NULL or zero MaxMessages becomes 1.
     */
    private Mailbox loadMailbox(final String environment) {
        final String sql = "SELECT EKT_GoogleMailbox_ID,MailboxAddress,Mode,GmailQuery,"
                + "LastHistoryId,MaxMessages,SyncUser_ID FROM EKT_GoogleMailbox "
                + "WHERE EnvironmentKey=? AND IsActive='Y'";
        try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
            ps.setString(1, environment);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new IllegalStateException(
                            "No existe configuración Gmail para " + environment);
                }
                final Mailbox m = new Mailbox();
                m.id = rs.getInt(1);
                m.mailbox = rs.getString(2);
                m.mode = rs.getString(3);
                m.query = rs.getString(4);
                m.lastHistoryId = rs.getString(5);
                m.maxMessages = Math.max(1, rs.getInt(6));
                m.syncUserId = rs.getInt(7);
                return m;
            }
        } catch (final SQLException exception) {
            throw new IllegalStateException(
                    "No fue posible cargar EKT_GoogleMailbox", exception);
        }
    }

    /**
     * The conditional UPDATE succeeds only when the flag is clear, has no start time, or was set
     * more than 15 minutes ago. A flag left set is therefore taken over after 15 minutes. The
     * method returns true only when exactly one row changed, so an unknown id also returns false.
     */
    private boolean acquire(final int id, final int userId) {
        return DB.executeUpdateEx("UPDATE EKT_GoogleMailbox SET IsProcessing='Y',"
                + "ProcessingSince=CURRENT_TIMESTAMP,Updated=CURRENT_TIMESTAMP,"
                + "UpdatedBy=? WHERE EKT_GoogleMailbox_ID=? AND (IsProcessing='N' "
                + "OR ProcessingSince IS NULL OR ProcessingSince<CURRENT_TIMESTAMP-INTERVAL "
                + "'15 minutes')", new Object[] { Integer.valueOf(userId),
                        Integer.valueOf(id) }, null) == 1;
    }

    /**
     * LastImported adds new and retried imports; with 3 imported and 2 retried it stores 5.
     * LastUnmatched counts only new unmatched messages, not retried ones that are still unmatched.
     */
    private void complete(final int id, final int userId,
            final String historyId, final SyncResult result) {
        DB.executeUpdateEx("UPDATE EKT_GoogleMailbox SET IsProcessing='N',"
                + "ProcessingSince=NULL,LastHistoryId=?,LastSync=CURRENT_TIMESTAMP,"
                + "LastSuccess=CURRENT_TIMESTAMP,LastStatus='OK',LastError=NULL,"
                + "LastImported=?,LastUnmatched=?,Updated=CURRENT_TIMESTAMP,UpdatedBy=?"
                + " WHERE EKT_GoogleMailbox_ID=?",
                new Object[] { historyId, Integer.valueOf(result.imported + result.retried),
                        Integer.valueOf(result.unmatched), Integer.valueOf(userId),
                        Integer.valueOf(id) }, null);
    }

    private void fail(final int id, final int userId, final String error) {
        DB.executeUpdateEx("UPDATE EKT_GoogleMailbox SET IsProcessing='N',"
                + "ProcessingSince=NULL,LastSync=CURRENT_TIMESTAMP,LastStatus='ERROR',"
                + "LastError=?,Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE "
                + "EKT_GoogleMailbox_ID=?", new Object[] { truncate(error, 2000),
                        Integer.valueOf(userId), Integer.valueOf(id) }, null);
    }
}
