/*
 * A batch job that reminds requesters about closed tickets and later finishes them. process takes
 * up to 50 closed tickets that have no reminder yet and claims each one by setting ReminderStatus
 * to SENDING. It then emails the requester and marks the ticket SENT with an AutoFinishAt
 * deadline; when sending fails, it records the mail status or UNCERTAIN instead. After the
 * reminders, finishExpired finishes up to 100 tickets whose deadline has passed, each under a row
 * lock in its own transaction, writes an event, and notifies EurekaTasksEvents. Result carries the
 * counts back to the caller.
 */
package org.telnolia.eurekatasks;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.telnolia.email.EurekaMailRequest;
import org.telnolia.email.EurekaMailResult;
import org.telnolia.email.EurekaMailService;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Trx;

/** Sends closure reminders and finishes chats or requirements whose deadline has expired. */
public final class EurekaTasksResolutionService {
    /**
     * Counts for one run; failed counts only reminder failures, and finished is filled in from
     * finishExpired.
     */
    public static final class Result {
        public int reminders;
        public int finished;
        public int failed;

        @Override
        public String toString() {
            return "avisos=" + reminders + ", terminados=" + finished + ", errores=" + failed;
        }
    }

    private final EurekaMailService mailService = new EurekaMailService();

    /**
     * technicalUserId is used as the mail sender user and as UpdatedBy/FinishedBy. Reminders run
     * before finishing, so a chat closed more than two days earlier can be reminded and finished
     * in the same run: a chat closed on day 0 at 10:00 and reminded on day 2 at 11:00 gets
     * AutoFinishAt day 2 at 10:00, which has already passed.
     */
    public Result process(int technicalUserId) {
        Result result = new Result();
        for (Candidate candidate : reminderCandidates()) {
            // Claim the ticket first so a concurrent run does not send the same reminder twice
            if (DB.executeUpdateEx("UPDATE EKT_Ticket SET ReminderStatus='SENDING' WHERE EKT_Ticket_ID=? "
                    + "AND ClosedAt=? AND ResolutionState='CLOSED' AND ReminderSentAt IS NULL AND ReminderStatus IS NULL",
                    new Object[] {candidate.ticketId, candidate.closedAt}, null) != 1) continue;
            try {
                EurekaMailRequest request = new EurekaMailRequest();
                request.adClientId = candidate.clientId;
                request.adOrgId = 0;
                request.adUserId = technicalUserId;
                request.origin = "EUREKA_TASK_REMINDER";
                request.to.add(candidate.email);
                request.subject = "Confirmación pendiente · " + candidate.code + " · " + candidate.title;
                // Requester name, code and title are HTML-escaped in the body; the subject is
                // plain text and uses them as they are.
                request.htmlBody = "<p>Hola " + escape(candidate.name) + ",</p>"
                    + "<p>El requerimiento <strong>" + escape(candidate.code) + " · " + escape(candidate.title)
                    + "</strong> fue cerrado por el consultor y espera tu confirmación.</p>"
                    + "<p>Abre Chats en Eureka y pulsa Terminar para confirmar. Si necesitas continuar, responde en el chat o conviértelo en requerimiento. "
                    + "Los chats se dan por terminados automáticamente a las 48 horas del cierre del consultor; los requerimientos conservan su plazo de confirmación.</p>";
                EurekaMailResult sent = mailService.send(request);
                // Storing the mail status name fills ReminderStatus, so the ticket drops out of
                // reminderCandidates and is not retried automatically.
                if (!sent.isSent()) {
                    DB.executeUpdateEx("UPDATE EKT_Ticket SET ReminderStatus=? WHERE EKT_Ticket_ID=? AND ReminderStatus='SENDING'",
                        new Object[] {sent.status.name(), candidate.ticketId}, null);
                    result.failed++;
                    continue;
                }
                // A chat keeps any existing AutoFinishAt or gets ClosedAt plus two days. Other
                // types get now plus two days: a requirement closed on day 0 is reminded from day
                // 5 and finished from day 7.
                int changed = DB.executeUpdateEx("UPDATE EKT_Ticket SET ReminderStatus='SENT',ReminderSentAt=CURRENT_TIMESTAMP,"
                    + "AutoFinishAt=CASE WHEN TicketType='CHAT' THEN COALESCE(AutoFinishAt,ClosedAt+INTERVAL '2 days') ELSE CURRENT_TIMESTAMP+INTERVAL '2 days' END,"
                    + "Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_Ticket_ID=? AND ClosedAt=? AND "
                    + "ResolutionState='CLOSED' AND ReminderSentAt IS NULL AND ReminderStatus='SENDING'",
                    new Object[] {technicalUserId, candidate.ticketId, candidate.closedAt}, null);
                // Zero rows changed means the ticket changed after the claim; it is counted
                // neither as a reminder nor as a failure.
                if (changed == 1) result.reminders++;
            } catch (RuntimeException ex) {
                // An exception after the claim leaves it unknown whether the mail went out, so
                // UNCERTAIN also removes the ticket from the candidates and prevents a second
                // mail.
                DB.executeUpdateEx("UPDATE EKT_Ticket SET ReminderStatus='UNCERTAIN' WHERE EKT_Ticket_ID=? AND ReminderStatus='SENDING'",
                    new Object[] {candidate.ticketId}, null);
                CLogger.getCLogger(getClass()).log(Level.WARNING, "No se pudo confirmar el aviso de cierre", ex);
                result.failed++;
            }
        }
        result.finished = finishExpired(technicalUserId);
        return result;
    }

    /**
     * Can run alone; it counts only tickets that finish actually changed.
     */
    public int finishExpired(int technicalUserId) {
        int finished = 0;
        for (Integer ticketId : finishCandidates()) if (finish(ticketId, technicalUserId)) finished++;
        return finished;
    }

    private List<Candidate> reminderCandidates() {
        List<Candidate> values = new ArrayList<Candidate>();
        // A chat qualifies once its closing date is before today, so a chat closed yesterday at
        // 23:00 qualifies at 00:05. Other types need five full days. The email comes from the
        // ticket when it is non-blank and from the user otherwise, the name falls back to
        // 'cliente', and the oldest closures come first.
        String sql = "SELECT t.EKT_Ticket_ID,t.Source_AD_Client_ID,t.TicketNo,t.Title,"
            + "COALESCE(t.RequesterName,u.Name,'cliente'),COALESCE(NULLIF(trim(t.RequesterEmail),''),u.EMail),t.ClosedAt "
            + "FROM EKT_Ticket t LEFT JOIN AD_User u ON u.AD_User_ID=t.RequesterUser_ID "
            + "WHERE t.IsActive='Y' AND t.ResolutionState='CLOSED' AND t.ReminderSentAt IS NULL AND t.ReminderStatus IS NULL "
            + "AND ((t.TicketType='CHAT' AND t.ClosedAt::date<CURRENT_DATE) "
            + "OR (t.TicketType<>'CHAT' AND t.ClosedAt<=CURRENT_TIMESTAMP-INTERVAL '5 days')) "
            + "AND COALESCE(NULLIF(trim(t.RequesterEmail),''),u.EMail) IS NOT NULL ORDER BY t.ClosedAt LIMIT 50";
        try (PreparedStatement ps = DB.prepareStatement(sql, null); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) values.add(new Candidate(rs.getInt(1), rs.getInt(2), rs.getString(3), rs.getString(4),
                rs.getString(5), rs.getString(6), rs.getTimestamp(7)));
        } catch (Exception e) { throw new IllegalStateException("No fue posible consultar cierres pendientes", e); }
        return values;
    }

    private List<Integer> finishCandidates() {
        List<Integer> values = new ArrayList<Integer>();
        // Non-chat tickets are finished only after a reminder was sent; the oldest deadlines are
        // handled first, at most 100 per call.
        try (PreparedStatement ps = DB.prepareStatement("SELECT EKT_Ticket_ID FROM EKT_Ticket WHERE IsActive='Y' "
                + "AND ResolutionState='CLOSED' AND AutoFinishAt<=CURRENT_TIMESTAMP AND "
                + "(TicketType='CHAT' OR ReminderSentAt IS NOT NULL) ORDER BY AutoFinishAt LIMIT 100", null);
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) values.add(rs.getInt(1));
        } catch (Exception e) { throw new IllegalStateException("No fue posible consultar términos automáticos", e); }
        return values;
    }

    /**
     * Rechecks the ticket under a FOR UPDATE lock in its own transaction, because its state may
     * have changed since finishCandidates. It returns true only when the update changed exactly
     * one row.
     */
    private boolean finish(int ticketId, int userId) {
        String trxName = Trx.createTrxName("EKTAutoFinish");
        Trx trx = Trx.get(trxName, true);
        try {
            String state = null, type = null;
            Timestamp due = null;
            try (PreparedStatement lock = DB.prepareStatement("SELECT ResolutionState,TicketType,AutoFinishAt FROM EKT_Ticket "
                    + "WHERE EKT_Ticket_ID=? AND IsActive='Y' FOR UPDATE", trxName)) {
                lock.setInt(1, ticketId);
                try (ResultSet row = lock.executeQuery()) {
                    // A missing or inactive ticket commits the transaction to release it and
                    // reports false.
                    if (!row.next()) { trx.commit(true); return false; }
                    state = row.getString(1);
                    type = row.getString(2);
                    due = row.getTimestamp(3);
                }
            }
            // The deadline is compared with the JVM clock here and again with the database clock
            // in the update; both checks must pass.
            if (!"CLOSED".equals(state) || due == null || due.after(new Timestamp(System.currentTimeMillis()))
                    || (!"CHAT".equals(type) && DB.getSQLValue(trxName,
                        "SELECT COUNT(*) FROM EKT_Ticket WHERE EKT_Ticket_ID=? AND ReminderSentAt IS NOT NULL", ticketId) != 1)) {
                trx.commit(true); return false;
            }
            // Only chats move to their board's active FINISHED status; other types keep their
            // status. Clearing AutoFinishAt takes the ticket out of finishCandidates.
            int changed = DB.executeUpdateEx("UPDATE EKT_Ticket SET ResolutionState='FINISHED',"
                + "EKT_Status_ID=CASE WHEN TicketType='CHAT' THEN (SELECT s.EKT_Status_ID FROM EKT_Status s "
                + "WHERE s.EKT_Board_ID=EKT_Ticket.EKT_Board_ID AND s.Value='FINISHED' AND s.IsActive='Y' LIMIT 1) ELSE EKT_Status_ID END,"
                + "FinishedAt=CURRENT_TIMESTAMP,FinishedBy=?,FinishReason='AUTO',AutoFinishAt=NULL,"
                + "Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_Ticket_ID=? AND ResolutionState='CLOSED' AND "
                + "AutoFinishAt<=CURRENT_TIMESTAMP", new Object[] {userId, userId, ticketId}, trxName);
            // The event row is written in the same transaction as the state change, so both are
            // committed or rolled back together.
            if (changed == 1) DB.executeUpdateEx("INSERT INTO EKT_TicketEvent(EKT_TicketEvent_ID,AD_Client_ID,AD_Org_ID,EKT_Ticket_ID,"
                + "EventType,OldValue,NewValue,Description,IsActive,Created,CreatedBy,Updated,UpdatedBy) "
                + "VALUES(nextval('ekt_ticketevent_seq'),0,0,?,'FINISHED_AUTO','CLOSED','FINISHED','Término automático al vencer el plazo de cierre','Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?)",
                new Object[] {ticketId, userId, userId}, trxName);
            trx.commit(true);
            // Listeners are notified only after the commit, and only for a ticket that actually
            // changed.
            if (changed == 1) EurekaTasksEvents.changed(ticketId);
            return changed == 1;
        } catch (Exception e) { trx.rollback(); throw new IllegalStateException("No fue posible terminar el chat o requerimiento " + ticketId, e); }
        finally { trx.close(); }
    }

    /**
     * Ampersand is replaced first so the entities added afterwards are not escaped again; "A<B"
     * becomes "A&lt;B".
     */
    private static String escape(String value) {
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Immutable row from reminderCandidates; closedAt is kept so the claim and the final update
     * can match the same closure.
     */
    private static final class Candidate {
        final int ticketId, clientId; final String code, title, name, email; final Timestamp closedAt;
        Candidate(int ticketId, int clientId, String code, String title, String name, String email, Timestamp closedAt) {
            this.ticketId = ticketId; this.clientId = clientId; this.code = code; this.title = title;
            this.name = name; this.email = email; this.closedAt = closedAt;
        }
    }
}
