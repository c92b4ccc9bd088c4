/*
 * Selects up to 100 trashed tickets whose retention period has run out and passes their IDs to the
 * deletion service. executeLocked first requires the scheduled automation and an admin principal,
 * then checks that the retention column exists. On a read-only connection it runs one query built
 * from the principal's access scope, the expiry predicate and the purge-attempt ordering.
 * expiredSql and candidateOrderSql return SQL fragments keyed by a ticket alias, and candidateSql
 * assembles the same query text for any scope.
 */
package org.telnolia.eurekatasks;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.compiere.model.SystemAutomationSchedule;
import org.compiere.util.DB;

public final class EurekaTasksTrashRetentionService {
    private static final int MAX_TICKETS = 100;

    /**
     * Throws SecurityException when the principal is missing or not an admin, and wraps query
     * failures in IllegalStateException; when retention is not configured it returns a result
     * flagged retentionUnavailable and deletes nothing.
     */
    static EurekaTasksDeletionService.Result executeLocked(Properties ctx) {
        SystemAutomationSchedule.requireScheduled(ctx, "EurekaTasksAttachmentRetention");
        EurekaTasksDtos.Principal principal = EurekaTasksSecurity.resolvePrincipal(ctx);
        if (principal == null || !principal.isAdmin()) {
            throw new SecurityException("La agenda no tiene una identidad administradora de Tasks válida.");
        }
        principal.sessionBound = false;
        List<Integer> ids = new ArrayList<>();
        EurekaTasksService.AccessScope accessScope = EurekaTasksService.ticketScope(principal, "t");
        try (Connection connection = DB.getConnectionRO()) {
            // The expiry subqueries read EKT_TrashRetentionDays, so without that column the
            // candidate query could not run and the run is reported as unavailable instead.
            if (!isConfigurationInstalled(connection)) {
                EurekaTasksDeletionService.Result result = new EurekaTasksDeletionService.Result();
                result.retentionUnavailable = true;
                return result;
            }
            String sql = "SELECT t.EKT_Ticket_ID FROM adempiere.EKT_Ticket t WHERE t.AD_Client_ID=0 AND ("
                + accessScope.sql + ") AND " + expiredSql("t") + candidateOrderSql("t")
                + " LIMIT " + MAX_TICKETS;
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                // Only the access-scope fragment carries placeholders, so its parameters bind
                // positions 1 to n in order.
                for (int i = 0; i < accessScope.params.length; i++) statement.setObject(i + 1, accessScope.params[i]);
                try (ResultSet rs = statement.executeQuery()) { while (rs.next()) ids.add(rs.getInt(1)); }
            }
        } catch (SQLException e) { throw new IllegalStateException("No fue posible consultar la papelera vencida.", e); }
        // The read-only connection is closed before deletion starts, so deleteExpiredTrash works
        // from the collected ID list alone.
        return new EurekaTasksDeletionService().deleteExpiredTrash(principal, ids);
    }

    static boolean isConfigurationInstalled(Connection connection)
            throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT EXISTS (SELECT 1 FROM information_schema.columns WHERE table_schema='adempiere' "
                + "AND table_name='aj_clientcustomization' AND column_name='ekt_trashretentiondays')");
             ResultSet rows = statement.executeQuery()) {
            // EXISTS always yields one row, and getBoolean reads whether the column was found.
            return rows.next() && rows.getBoolean(1);
        }
    }

    static String candidateSql(EurekaTasksService.AccessScope scope) {
        return "SELECT t.EKT_Ticket_ID FROM adempiere.EKT_Ticket t WHERE t.AD_Client_ID=0 AND ("
                + scope.sql + ") AND " + expiredSql("t") + candidateOrderSql("t")
                + " LIMIT " + MAX_TICKETS;
    }

    /** Tickets never attempted come first, then those with the oldest purge attempt. */
    static String candidateOrderSql(String ticketAlias) {
        // Tickets with no active TRASH_PURGE_ATTEMPT event sort first, then older latest attempts,
        // then ticket ID; with the 100-row limit, tickets whose purge keeps being attempted drop
        // behind fresh candidates.
        return " ORDER BY (SELECT MAX(attempt.Created) FROM adempiere.EKT_TicketEvent attempt "
                + "WHERE attempt.EKT_Ticket_ID=" + ticketAlias + ".EKT_Ticket_ID "
                + "AND attempt.AD_Client_ID=0 AND attempt.IsActive='Y' "
                + "AND attempt.EventType='TRASH_PURGE_ATTEMPT') NULLS FIRST,"
                + ticketAlias + ".EKT_Ticket_ID";
    }

    /**
     * Inactive tickets without a pending draft whose latest lifecycle event is TRASHED
     * and older than the client's retention days (falling back to system, then 30).
     */
    static String expiredSql(String ticketAlias) {
        // The client row for Source_AD_Client_ID is preferred, then the system row, then 30; e.g.
        // a client value of NULL with a system value of 90 gives 90.
        String days = "COALESCE((SELECT c.EKT_TrashRetentionDays FROM adempiere.AJ_ClientCustomization c "
            + "WHERE c.AD_Client_ID=" + ticketAlias + ".Source_AD_Client_ID AND c.AD_Org_ID=0 "
            + "AND c.IsActive='Y'),(SELECT c.EKT_TrashRetentionDays FROM adempiere.AJ_ClientCustomization c "
            + "WHERE c.AD_Client_ID=0 AND c.AD_Org_ID=0 AND c.IsActive='Y'),30)";
        // Only the newest ARCHIVED, TRASHED or RESTORED event counts, so a ticket trashed then
        // restored is skipped; with days 30, a TRASHED event 31 days old qualifies. A resolved
        // value outside 1 to 36500, such as 0, matches nothing rather than falling back.
        return ticketAlias + ".IsActive='N' AND NOT EXISTS (SELECT 1 FROM adempiere.EKT_TaskDraft draft "
            + "WHERE draft.EKT_Ticket_ID=" + ticketAlias + ".EKT_Ticket_ID "
            + "AND draft.Status IN ('SENDING','UNCERTAIN')) AND EXISTS "
            + "(SELECT 1 FROM (SELECT " + days + " AS days) policy CROSS JOIN LATERAL "
            + "(SELECT e.EventType,e.Created FROM adempiere.EKT_TicketEvent e "
            + "WHERE e.EKT_Ticket_ID=" + ticketAlias + ".EKT_Ticket_ID AND e.AD_Client_ID=0 "
            + "AND e.IsActive='Y' AND e.EventType IN ('ARCHIVED','TRASHED','RESTORED') "
            + "ORDER BY e.Created DESC,e.EKT_TicketEvent_ID DESC LIMIT 1) lifecycle "
            + "WHERE policy.days BETWEEN 1 AND 36500 AND lifecycle.EventType='TRASHED' "
            + "AND lifecycle.Created <= CURRENT_TIMESTAMP - (policy.days * INTERVAL '1 day'))";
    }
}
