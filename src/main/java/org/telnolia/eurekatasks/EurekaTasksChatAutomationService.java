/*
 * Runs one scheduled pass over open support chats that are waiting on the client side. It closes
 * expired resolutions, then posts automated Pía availability notices for chats whose latest client
 * message arrived outside working hours or during lunch, then posts five-minute notices for the
 * remaining chats. When a support mailbox exists, it also sends a one-time unanswered alert email
 * per ticket and runs resolution follow-ups and automatic replies as that mailbox's sync user.
 * Candidate chats come from SQL built on a shared CTE and a lateral join that picks each ticket's
 * newest active client message. Optional Pía suggestions are produced only after an authorization
 * check that is repeated before and after the model call, and all counts accumulate in one
 * CycleResult whose text is returned to the scheduler.
 */
package org.telnolia.eurekatasks;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.telnolia.ai.AssistantSecurity;
import org.telnolia.ai.integration.ollama.AIRagService;
import org.telnolia.ai.integration.ollama.OllamaChatService;
import org.telnolia.email.EurekaMailRequest;
import org.telnolia.email.EurekaMailResult;
import org.telnolia.email.EurekaMailService;
import org.telnolia.eurekatasks.google.EurekaTasksGmailSyncService;
import org.compiere.model.SystemAutomationSchedule;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Processes scheduled chat automations: availability and five-minute notices,
 * unanswered chat alerts and resolution follow-ups.
 */
public final class EurekaTasksChatAutomationService {

    private static final CLogger LOG = CLogger.getCLogger(EurekaTasksChatAutomationService.class);
    /**
     * Shared by every run, so the missing-mailbox notice is logged once and then stays quiet until
     * a mailbox is found again, which resets the flag.
     */
    private static final AtomicBoolean MISSING_MAILBOX_REPORTED = new AtomicBoolean();

    private final EurekaTasksService tasks = new EurekaTasksService();
    private final EurekaMailService mail = new EurekaMailService();
    /**
     * Consulted once per client per pass through the policy cache in sendAvailabilityNotices.
     */
    private final EurekaTasksPiaAvailabilityService availabilityService = new EurekaTasksPiaAvailabilityService();

    /**
     * Instances are only created inside executeScheduled, one per run, so these fields live for a
     * single cycle.
     */
    private EurekaTasksChatAutomationService() {}

    /**
     * The schedule check comes first, then the named lock. A null guard means another run holds
     * the lock, so the method returns the skip text without processing. Try-with-resources skips
     * close on a null resource. Query failures thrown by process propagate to the caller.
     */
    public static String executeScheduled(Properties ctx) {
        SystemAutomationSchedule.requireScheduled(ctx, "EurekaTasksChatAutomation");
        try (SystemAutomationSchedule.Guard guard =
                SystemAutomationSchedule.tryLock("EurekaTasksChatAutomation")) {
            if (guard == null)
                return "Revisión de chats omitida: otra ejecución sigue activa";
            return new EurekaTasksChatAutomationService().process(Env.getAD_User_ID(ctx)).toString();
        }
    }

    /**
     * Availability notices run before the five-minute loop so that their returned ticket set can
     * keep a ticket from getting two automated messages in the same pass.
     */
    private CycleResult process(int scheduledUserId) {
        CycleResult result = new CycleResult();
        // Expired resolutions are closed even when no support mailbox is configured.
        result.finished = new EurekaTasksResolutionService().finishExpired(scheduledUserId);

        Set<Integer> schedulePreempted = sendAvailabilityNotices(result);

        for (WaitingChat chat : fiveMinuteCandidates()) {
            if (schedulePreempted.contains(chat.ticketId))
                continue;
            if (sendFiveMinuteNotice(chat))
                result.notices++;
        }

        Mailbox mailbox = mailboxOrNull();
        // Without a mailbox the pass ends here: notices and expired closings still count, but
        // alerts, reminders and automatic replies are skipped.
        if (mailbox == null) {
            if (MISSING_MAILBOX_REPORTED.compareAndSet(false, true))
                LOG.info("Se omiten las automatizaciones de correo de chats porque no existe una casilla de soporte activa para el ambiente "
                        + EurekaTasksGmailSyncService.environmentKey());
            return result;
        }
        // Clearing the flag makes a later loss of the mailbox get logged again.
        MISSING_MAILBOX_REPORTED.set(false);

        for (WaitingChat chat : emailCandidates()) {
            if (sendUnansweredEmail(chat, mailbox))
                result.alerts++;
        }

        // Resolution work runs as the mailbox's sync user. Its finishes are added to the expired
        // closings counted above, and failures come only from this step. The result of
        // processAutomatic is not counted.
        EurekaTasksResolutionService.Result resolution =
                new EurekaTasksResolutionService().process(mailbox.userId);
        result.reminders = resolution.reminders;
        result.finished += resolution.finished;
        result.failures += resolution.failed;
        new EurekaTasksReplyService().processAutomatic(mailbox.userId);
        return result;
    }

    /**
     * A notice counts only when addAutomatedPiaMessage returns a positive id. Exceptions are
     * logged and turned into false so the loop moves on to the next chat. An empty suggestion
     * becomes a null section, so no "meanwhile" text is appended.
     */
    private boolean sendFiveMinuteNotice(WaitingChat chat) {
        String suggestion = piaEnabled(chat.clientId)
                ? piaSuggestion(chat, "El consultor todavía no responde") : "";
        String message = "Me di cuenta que ya han pasado más de cinco minutos sin tener una respuesta por parte de nuestros consultores. No te preocupes, yo los voy a contactar para que te respondan.";
        String suggestionSection = suggestion.isEmpty() ? null
                : "\n\nMientras tanto, esta puede ayudarte:\n" + suggestion;
        try {
            return tasks.addAutomatedPiaMessage(chat.ticketId, message, suggestionSection,
                    chat.lastClientMessageId) > 0;
        } catch (RuntimeException error) {
            LOG.log(Level.WARNING, "No fue posible registrar el aviso de cinco minutos del chat "
                    + chat.ticketId, error);
            return false;
        }
    }

    /**
     * Sends out-of-hours and lunch notices using each client's effective availability
     * policy and returns the tickets that were notified.
     */
    private Set<Integer> sendAvailabilityNotices(CycleResult result) {
        // containsKey is checked rather than a null get, so a client whose effective policy is
        // null is cached too and not looked up again for its other chats.
        Map<Integer, EurekaTasksPiaAvailabilityService.Settings> policies = new HashMap<>();
        Set<Integer> notified = new HashSet<>();
        for (WaitingChat chat : scheduleCandidates()) {
            EurekaTasksPiaAvailabilityService.Settings policy = policies.get(chat.clientId);
            if (!policies.containsKey(chat.clientId)) {
                policy = availabilityService.effective(chat.clientId);
                policies.put(chat.clientId, policy);
            }
            if (policy == null) continue;

            String message = availabilityMessage(chat, policy);
            // A null message means the chat arrived within working hours outside lunch, or the
            // policy could not be applied.
            if (message == null) continue;

            String suggestionSection = null;
            // A suggestion needs both the policy flag and a client PIA level other than OFF.
            if (policy.piaSuggestionEnabled && piaEnabled(chat.clientId)) {
                String suggestion = piaSuggestion(chat, "No hay un consultor humano disponible en este horario");
                if (!suggestion.isEmpty())
                    suggestionSection = "\n\nMientras tanto, Pía puede ayudarte con esta orientación:\n"
                            + suggestion;
            }
            try {
                if (tasks.addAutomatedPiaMessage(chat.ticketId, message, suggestionSection,
                        chat.lastClientMessageId) > 0) {
                    // Only tickets whose message was actually stored are returned, so a failed
                    // insert still lets the five-minute loop try that ticket.
                    notified.add(chat.ticketId);
                    result.notices++;
                }
            } catch (RuntimeException error) {
                LOG.log(Level.WARNING, "No fue posible registrar el aviso de disponibilidad del chat "
                        + chat.ticketId, error);
            }
        }
        return notified;
    }

    /**
     * The last client message time is converted to the policy's zone. Weekends, times before
     * workStart and times at or after workEnd give the out-of-hours text, and this is checked
     * before lunch. With 09:00–18:00, a Tuesday message at 18:00 or 08:59 is out of hours. With
     * lunch 13:00–14:00, 13:00 gets the lunch text and 14:00 gets null. An invalid zone id or
     * missing values throw, which is logged, and the method returns null.
     */
    private String availabilityMessage(WaitingChat chat,
            EurekaTasksPiaAvailabilityService.Settings policy) {
        try {
            ZoneId zone = ZoneId.of(policy.timeZone);
            ZonedDateTime received = chat.lastClientCreated.toInstant().atZone(zone);
            DayOfWeek day = received.getDayOfWeek();
            LocalTime time = received.toLocalTime();
            if (day == DayOfWeek.SATURDAY || day == DayOfWeek.SUNDAY
                    || time.isBefore(policy.workStart) || !time.isBefore(policy.workEnd))
                return policy.outOfHoursMessage;
            if (policy.lunchEnabled && !time.isBefore(policy.lunchStart)
                    && time.isBefore(policy.lunchEnd))
                return policy.lunchMessage;
            return null;
        } catch (RuntimeException error) {
            LOG.log(Level.WARNING, "Configuración de horario PIA inválida para el cliente "
                    + chat.clientId, error);
            return null;
        }
    }

    /**
     * The model runs under a fresh context built for the chat's requester, with the org clamped to
     * at least 0. A requester id of 0, meaning there is no requester, yields no suggestion, while
     * role 0 from the COALESCE still passes. The principal must belong to the chat's client, and
     * the ticket must still be pending. Any exception yields an empty string, so the notice is
     * still posted without a suggestion.
     */
    private String piaSuggestion(WaitingChat chat, String context) {
        try {
            if (chat.userId <= 0 || chat.roleId < 0) return "";
            Properties properties = new Properties();
            Env.setContext(properties, "#AD_Client_ID", chat.clientId);
            Env.setContext(properties, "#AD_Org_ID", Math.max(0, chat.orgId));
            Env.setContext(properties, "#AD_User_ID", chat.userId);
            Env.setContext(properties, "#AD_Role_ID", chat.roleId);

            AssistantSecurity.requireRole(properties);
            EurekaTasksDtos.Principal authorized = EurekaTasksSecurity.resolvePrincipal(properties);
            if (authorized == null || authorized.sourceClientId != chat.clientId)
                return "";
            authorized.sessionBound = false;
            if (!tasks.isPendingChat(authorized, chat.ticketId))
                return "";

            // The stamp is captured before the slow RAG and model calls so currentPiaAuthorization
            // can detect a change that happens while they run.
            String authorizationStamp = AssistantSecurity.authorizationStamp(properties);
            String chatHistory = history(chat.ticketId);
            OllamaChatService ollama = new OllamaChatService(properties, 5000, 45000);
            String memory = new AIRagService().buildRagContext(chat.title + " " + chatHistory,
                    properties, ollama);
            // Rechecked after building the context and again after the answer, so a suggestion is
            // dropped if authorization changed, PIA was switched off, or the chat stopped pending
            // in the meantime.
            if (!currentPiaAuthorization(properties, chat, authorizationStamp))
                return "";

            String answer = ollama.ask("Eres Pía, asistente de primera respuesta de Eureka ERP. "
                    + context + ". Revisa la conversación y prepara una orientación breve en español. "
                    + EurekaTasksPiaPolicy.reliableAnswerInstruction() + "\n"
                    + "CONVERSACIÓN:\n" + chatHistory
                    + "\nCONOCIMIENTO AUTORIZADO:\n" + EurekaTasksPiaPolicy.verifiedProductFacts()
                    + memory);
            if (!currentPiaAuthorization(properties, chat, authorizationStamp))
                return "";
            return EurekaTasksPiaPolicy.acceptReliableAnswer(answer);
        } catch (Exception error) {
            LOG.log(Level.FINE, "Pía no pudo agregar una sugerencia al aviso automático.", error);
            return "";
        }
    }

    /**
     * Repeats the opening checks with a newly resolved principal and a new PIA level query. A
     * requireRole failure throws and is caught by piaSuggestion.
     */
    private boolean currentPiaAuthorization(Properties properties, WaitingChat chat,
            String expectedStamp) {
        AssistantSecurity.requireRole(properties);
        if (!expectedStamp.equals(AssistantSecurity.authorizationStamp(properties)))
            return false;
        EurekaTasksDtos.Principal current = EurekaTasksSecurity.resolvePrincipal(properties);
        if (current == null || current.sourceClientId != chat.clientId
                || !piaEnabled(chat.clientId))
            return false;
        current.sessionBound = false;
        return tasks.isPendingChat(current, chat.ticketId);
    }

    /**
     * Prefers the client's own active org-0 customization row, because the ORDER BY ranks it
     * first, and falls back to client 0's row. With no row or a null level, PIA counts as
     * disabled. The comparison is trimmed and case-insensitive, so " off " also disables it.
     */
    private boolean piaEnabled(int clientId) {
        String level = DB.getSQLValueString(null,
                "SELECT PIALevel FROM adempiere.AJ_ClientCustomization "
                        + "WHERE AD_Client_ID IN (0,?) AND AD_Org_ID=0 AND IsActive='Y' "
                        + "ORDER BY CASE WHEN AD_Client_ID=? THEN 0 ELSE 1 END LIMIT 1",
                clientId, clientId);
        return level != null && !"OFF".equalsIgnoreCase(level.trim());
    }

    private boolean sendUnansweredEmail(WaitingChat chat, Mailbox mailbox) {
        // The conditional UPDATE claims the ticket: only a pass that moves UnansweredAlertSentAt
        // from null while the ticket is still OPEN gets 1 and sends. The stamp is not cleared when
        // delivery fails, and email candidates require a null stamp, so a failed alert is not sent
        // again.
        int claimed = DB.executeUpdateEx("UPDATE EKT_Ticket "
                        + "SET UnansweredAlertSentAt=CURRENT_TIMESTAMP "
                        + "WHERE EKT_Ticket_ID=? AND UnansweredAlertSentAt IS NULL "
                        + "AND ResolutionState='OPEN'",
                new Object[] { chat.ticketId }, null);
        if (claimed != 1) return false;
        try {
            EurekaMailRequest request = new EurekaMailRequest();
            request.adClientId = chat.clientId;
            request.adOrgId = 0;
            request.adUserId = mailbox.userId;
            String chatHistory = history(chat.ticketId);
            request.origin = "EUREKA_CHAT_UNANSWERED";
            request.to.add(mailbox.address);
            request.subject = "Alerta, chat no respondido · " + chat.company + " · " + chat.requester;
            // Every value placed in the HTML body goes through escape. The subject is plain text
            // and uses the raw values.
            request.htmlBody = "<h2>Alerta, chat no respondido</h2>"
                    + "<p><strong>Empresa:</strong> " + escape(chat.company)
                    + "<br><strong>Solicitante:</strong> " + escape(chat.requester)
                    + "<br><strong>Chat:</strong> " + escape(chat.code + " · " + chat.title)
                    + "</p><h3>Historia</h3><pre style=\"white-space:pre-wrap;font-family:Arial,sans-serif\">"
                    + escape(chatHistory) + "</pre>";
            EurekaMailResult result = mail.send(request);
            if (result.isSent()) return true;
            LOG.warning("La alerta única del chat " + chat.ticketId + " no pudo ser entregada: "
                    + result.status);
            return false;
        } catch (RuntimeException error) {
            LOG.log(Level.WARNING, "No fue posible procesar la alerta única del chat "
                    + chat.ticketId, error);
            return false;
        }
    }

    private List<WaitingChat> fiveMinuteCandidates() {
        return candidates(false);
    }

    private List<WaitingChat> emailCandidates() {
        return candidates(true);
    }

    /**
     * Any query failure is rethrown, which aborts the whole pass, because process does not catch
     * it.
     */
    private List<WaitingChat> scheduleCandidates() {
        String sql = scheduleCandidatesSql();
        List<WaitingChat> values = new ArrayList<>();
        try (PreparedStatement ps = DB.prepareStatement(sql, null);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                WaitingChat chat = readChat(rs);
                chat.lastClientCreated = rs.getTimestamp(8);
                chat.userId = rs.getInt(9);
                chat.roleId = rs.getInt(10);
                chat.orgId = rs.getInt(11);
                values.add(chat);
            }
        } catch (Exception error) {
            throw new IllegalStateException("No fue posible consultar chats para disponibilidad PIA", error);
        }
        return values;
    }

    /**
     * No time condition is applied here: every pending, non-opted-out chat whose latest client
     * message has no recorded five-minute message is returned, and availabilityMessage decides in
     * Java. Results are ordered oldest first, at most 50 per pass. The column order must match
     * readChat and the indices 8–11 read above. The requester falls back from a non-empty
     * RequesterName to the user name and then to 'Cliente'. The lateral join with ON true drops
     * tickets that have no active client message.
     */
    static String scheduleCandidatesSql() {
        return enabledChatsCte() + " SELECT t.EKT_Ticket_ID,t.Source_AD_Client_ID,"
                + "t.TicketNo,t.Title,COALESCE(NULLIF(t.RequesterName,''),u.Name,'Cliente'),"
                + "c.Name,lm.EKT_ChatMessage_ID,lm.Created,COALESCE(t.RequesterUser_ID,0),"
                + "COALESCE(er.AD_Role_ID,0),t.Source_AD_Org_ID FROM tasks_enabled t "
                + "JOIN AD_Client c ON c.AD_Client_ID=t.Source_AD_Client_ID "
                + "LEFT JOIN AD_User u ON u.AD_User_ID=t.RequesterUser_ID "
                + "LEFT JOIN EKT_Role er ON er.EKT_Role_ID=t.Origin_EKT_Role_ID "
                + "AND er.IsActive='Y' "
                + "JOIN LATERAL (SELECT m.EKT_ChatMessage_ID,m.Created FROM EKT_Conversation cv "
                + "JOIN EKT_ChatMessage m ON m.EKT_Conversation_ID=cv.EKT_Conversation_ID "
                + "WHERE cv.EKT_Ticket_ID=t.EKT_Ticket_ID AND m.AuthorSide='CLIENT' AND m.IsActive='Y' "
                + "ORDER BY m.Created DESC,m.EKT_ChatMessage_ID DESC LIMIT 1) lm ON true "
                + "WHERE t.PIAOptOut='N' AND t.PIAFiveMinuteMessage_ID IS DISTINCT FROM "
                + "lm.EKT_ChatMessage_ID AND " + EurekaTasksService.pendingChatSql("t")
                + " ORDER BY lm.Created LIMIT 50";
    }

    private List<WaitingChat> candidates(boolean email) {
        String sql = candidatesSql(email);
        List<WaitingChat> values = new ArrayList<>();
        try (PreparedStatement ps = DB.prepareStatement(sql, null);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                WaitingChat chat = readChat(rs);
                chat.lastClientCreated = rs.getTimestamp(8);
                chat.userId = rs.getInt(9);
                chat.roleId = rs.getInt(10);
                chat.orgId = rs.getInt(11);
                values.add(chat);
            }
        } catch (Exception error) {
            throw new IllegalStateException("No fue posible consultar chats pendientes", error);
        }
        return values;
    }

    /**
     * The email branch selects chats whose alert eligibility time has passed and that have no
     * alert yet. The notice branch needs the latest client message to be at least five minutes old
     * and not yet answered by a five-minute message; IS DISTINCT FROM also matches a null
     * PIAFiveMinuteMessage_ID. A message at 10:00 is not selected at 10:04 but is at 10:05. Each
     * condition ends with a space before the following "AND". Both branches require an eligibility
     * time and return at most 20 rows.
     */
    static String candidatesSql(boolean email) {
        String condition = email
                ? "t.UnansweredAlertEligibleAt<=CURRENT_TIMESTAMP AND t.UnansweredAlertSentAt IS NULL "
                : "t.PIAOptOut='N' AND lm.Created<=CURRENT_TIMESTAMP-INTERVAL '5 minutes' "
                + "AND t.PIAFiveMinuteMessage_ID IS DISTINCT FROM lm.EKT_ChatMessage_ID ";
        return enabledChatsCte() + " SELECT t.EKT_Ticket_ID,t.Source_AD_Client_ID,"
                + "t.TicketNo,t.Title,COALESCE(NULLIF(t.RequesterName,''),u.Name,'Cliente'),"
                + "c.Name,lm.EKT_ChatMessage_ID,lm.Created,COALESCE(t.RequesterUser_ID,0),"
                + "COALESCE(er.AD_Role_ID,0),t.Source_AD_Org_ID FROM tasks_enabled t "
                + "JOIN AD_Client c ON c.AD_Client_ID=t.Source_AD_Client_ID "
                + "LEFT JOIN AD_User u ON u.AD_User_ID=t.RequesterUser_ID "
                + "LEFT JOIN EKT_Role er ON er.EKT_Role_ID=t.Origin_EKT_Role_ID "
                + "AND er.IsActive='Y' "
                + "JOIN LATERAL (SELECT m.EKT_ChatMessage_ID,m.Created FROM EKT_Conversation cv "
                + "JOIN EKT_ChatMessage m ON m.EKT_Conversation_ID=cv.EKT_Conversation_ID "
                + "WHERE cv.EKT_Ticket_ID=t.EKT_Ticket_ID AND m.AuthorSide='CLIENT' AND m.IsActive='Y' "
                + "ORDER BY m.Created DESC,m.EKT_ChatMessage_ID DESC LIMIT 1) lm ON true "
                + "WHERE t.UnansweredAlertEligibleAt IS NOT NULL AND " + condition
                + "AND " + EurekaTasksService.pendingChatSql("t")
                + " ORDER BY lm.Created LIMIT 20";
    }

    /**
     * MATERIALIZED makes PostgreSQL compute the filtered ticket set once instead of inlining it
     * into the main query.
     */
    static String enabledChatsCte() {
        // Restricts candidates to open, active chats of clients with task consultations enabled.
        return "WITH tasks_enabled AS MATERIALIZED (SELECT t.* FROM EKT_Ticket t WHERE "
                + "t.TicketType='CHAT' AND t.ResolutionState='OPEN' AND t.IsActive='Y' AND "
                + EurekaTasksService.taskConsultationsEnabledSql("t.Source_AD_Client_ID") + ")";
    }

    /**
     * Reads columns 1–7, which both candidate queries share. getInt returns 0 for SQL NULL.
     */
    private static WaitingChat readChat(ResultSet rs) throws SQLException {
        WaitingChat chat = new WaitingChat();
        chat.ticketId = rs.getInt(1);
        chat.clientId = rs.getInt(2);
        chat.code = rs.getString(3);
        chat.title = rs.getString(4);
        chat.requester = rs.getString(5);
        chat.company = rs.getString(6);
        chat.lastClientMessageId = rs.getInt(7);
        return chat;
    }

    /**
     * The transcript covers all conversations of the ticket and both author sides. It feeds both
     * Pía prompts and alert emails, and query errors are wrapped and thrown to the caller.
     */
    private String history(int ticketId) {
        StringBuilder value = new StringBuilder();
        String sql = "SELECT m.AuthorName,m.BodyText,m.Created FROM EKT_Conversation c "
                + "JOIN EKT_ChatMessage m ON m.EKT_Conversation_ID=c.EKT_Conversation_ID "
                + "WHERE c.EKT_Ticket_ID=? AND m.IsActive='Y' ORDER BY m.Created DESC,m.EKT_ChatMessage_ID DESC";
        try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
            ps.setInt(1, ticketId);
            try (ResultSet rs = ps.executeQuery()) {
                // Messages are read newest first and prepended, so the oldest are the ones left out
                // and the text stays in chronological order. The length is checked before adding,
                // so the text can exceed 18000 characters by one whole message; at least one
                // message is always read if any exists.
                while (rs.next() && value.length() <= 18000)
                    value.insert(0, rs.getString(1) + " [" + rs.getTimestamp(3)
                            + "]: " + rs.getString(2) + '\n');
            }
        } catch (Exception error) {
            throw new IllegalStateException("No fue posible preparar la historia del chat", error);
        }
        return value.toString();
    }

    /**
     * The environment key comes from the Gmail sync schedule, and a missing schedule or blank key
     * means there is no mailbox. The first active mailbox by id is used. A sync user without an
     * EKT role that can see all clients raises a SecurityException, which the catch wraps, so the
     * pass fails instead of silently skipping mail work.
     */
    private Mailbox mailboxOrNull() {
        SystemAutomationSchedule.Snapshot gmail =
                SystemAutomationSchedule.find("EurekaTasksGmailSync");
        if (gmail == null || blank(gmail.environmentKey)) return null;
        String sql = "SELECT MailboxAddress,SyncUser_ID FROM EKT_GoogleMailbox "
                + "WHERE EnvironmentKey=? AND IsActive='Y' ORDER BY EKT_GoogleMailbox_ID LIMIT 1";
        try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
            ps.setString(1, gmail.environmentKey);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                String address = rs.getString(1);
                int userId = rs.getInt(2);
                if (blank(address) || userId <= 0) return null;
                EurekaTasksDtos.Principal technical = EurekaTasksSecurity.resolveSyncPrincipal(userId);
                if (technical == null || !technical.canViewAllClients)
                    throw new SecurityException("El usuario técnico " + userId
                            + " de la casilla Gmail no posee un rol EKT con acceso a todas las compañías");
                return new Mailbox(address.trim(), userId);
            }
        } catch (Exception error) {
            throw new IllegalStateException("No fue posible consultar la casilla de soporte", error);
        }
    }

    private static boolean blank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Ampersands are replaced first so the entities added afterwards are not escaped twice. For
     * example, "<a&b>" becomes "&lt;a&amp;b&gt;".
     */
    private static String escape(String value) {
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static final class Mailbox {
        final String address;
        final int userId;

        Mailbox(String address, int userId) {
            this.address = address;
            this.userId = userId;
        }
    }

    /**
     * A mutable row holder: readChat fills the shared columns and the query methods add timing,
     * requester, role and org.
     */
    private static final class WaitingChat {
        int ticketId;
        int clientId;
        int lastClientMessageId;
        int userId;
        int roleId;
        int orgId;
        String code;
        String title;
        String requester;
        String company;
        Timestamp lastClientCreated;
    }

    /**
     * notices counts both availability and five-minute notices, and finished sums expired closings
     * and resolution finishes. toString gives the summary returned by executeScheduled.
     */
    private static final class CycleResult {
        int notices;
        int alerts;
        int reminders;
        int finished;
        int failures;

        @Override
        public String toString() {
            return "Revisión de chats: " + notices + " avisos, " + alerts
                    + " alertas, " + reminders + " recordatorios, " + finished
                    + " cierres terminados, " + failures + " fallos";
        }
    }
}
