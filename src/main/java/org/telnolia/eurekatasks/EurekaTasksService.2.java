package org.telnolia.eurekatasks;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.compiere.util.DB;
import org.compiere.util.Trx;

public final class EurekaTasksService {

    private static final class DocumentReference {
        final int windowId;
        final String label;

        DocumentReference(int windowId, String label) {
            this.windowId = windowId;
            this.label = label;
        }
    }

    static final class AccessScope {
        final String sql;
        final Object[] params;

        AccessScope(String sql, Object[] params) {
            this.sql = sql;
            this.params = params;
        }
    }

    public EurekaTasksDtos.TicketDetail getTicketDetail(EurekaTasksDtos.Principal p, int ticketId) {
        requirePrincipal(p);
        AccessScope scope = ticketScope(p, "t");
        String sql = "SELECT t.EKT_Ticket_ID,t.EKT_Board_ID,t.EKT_Status_ID,t.Source_AD_Client_ID,t.Source_AD_Org_ID,"
                + "t.TicketNo,t.Title,t.Description,COALESCE(t.DescriptionFormat,'TEXT') AS DescriptionFormat,"
                + "t.Area,t.RequesterRoleType,t.IsImportant,t.IsUrgent,"
                + "t.AssignedUser_ID,au.Name AS AssignedUserName,t.DueDate,t.Created,t.Updated,"
                + "t.RequesterName,t.RequesterEmail,"
                + "c.Name AS ClientName,b.Name AS BoardName,s.Name AS StatusName,"
                + "t.IsRead,t.TicketType,t.ResolutionState,t.ContextTitle,"
                + "ln.AD_Table_ID,ln.Record_ID,ln.AD_Window_ID "
                + "FROM EKT_Ticket t "
                + "JOIN EKT_Board b ON b.EKT_Board_ID=t.EKT_Board_ID "
                + "JOIN EKT_Status s ON s.EKT_Status_ID=t.EKT_Status_ID "
                + "JOIN AD_Client c ON c.AD_Client_ID=t.Source_AD_Client_ID "
                + "LEFT JOIN AD_User au ON au.AD_User_ID=t.AssignedUser_ID "
                + "LEFT JOIN LATERAL (SELECT l.AD_Table_ID,l.Record_ID,l.AD_Window_ID FROM EKT_TicketLink l "
                + "WHERE l.EKT_Ticket_ID=t.EKT_Ticket_ID AND l.IsActive='Y' ORDER BY l.EKT_TicketLink_ID LIMIT 1) ln ON true "
                + "WHERE t.EKT_Ticket_ID=? AND t.AD_Client_ID=0 AND t.IsActive='Y' AND " + scope.sql;
        try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
            ps.setInt(1, ticketId);
            // scope.sql's placeholders come after the ticket id in the SQL text, so its params
            // bind from index 2; reordering the WHERE clause would misalign every bound value.
            for (int i = 0; i < scope.params.length; i++) ps.setObject(i + 2, scope.params[i]);
            try (ResultSet rs = ps.executeQuery()) {
                // A ticket that does not exist, is inactive or lies outside the principal's scope
                // is reported the same way, so the caller cannot tell them apart.
                if (!rs.next()) throw new IllegalArgumentException("Ticket inexistente");
                EurekaTasksDtos.TicketDetail t = new EurekaTasksDtos.TicketDetail();
                t.id = rs.getInt("EKT_Ticket_ID");
                t.boardId = rs.getInt("EKT_Board_ID");
                t.statusId = rs.getInt("EKT_Status_ID");
                t.sourceClientId = rs.getInt("Source_AD_Client_ID");
                t.sourceOrgId = rs.getInt("Source_AD_Org_ID");
                t.code = rs.getString("TicketNo");
                t.created = rs.getTimestamp("Created");
                t.title = rs.getString("Title");
                t.description = rs.getString("Description");
                t.descriptionFormat = rs.getString("DescriptionFormat");
                t.area = rs.getString("Area");
                t.requesterRoleType = rs.getString("RequesterRoleType");
                t.important = "Y".equals(rs.getString("IsImportant"));
                t.urgent = "Y".equals(rs.getString("IsUrgent"));
                t.assignedUserId = nullableInt(rs, "AssignedUser_ID");
                t.assignedUserName = rs.getString("AssignedUserName");
                t.dueDate = rs.getTimestamp("DueDate");
                t.updated = rs.getTimestamp("Updated");
                t.requesterName = rs.getString("RequesterName");
                t.requesterEmail = rs.getString("RequesterEmail");
                t.clientName = rs.getString("ClientName");
                t.boardName = rs.getString("BoardName");
                t.statusName = rs.getString("StatusName");
                t.read = "Y".equals(rs.getString("IsRead"));
                t.ticketType = rs.getString("TicketType");
                t.resolutionState = rs.getString("ResolutionState");
                t.documentTableId = nullableInt(rs, "AD_Table_ID");
                t.documentRecordId = nullableInt(rs, "Record_ID");
                t.documentWindowId = nullableInt(rs, "AD_Window_ID");
                // The reference is resolved only when both table and record are present; a link
                // missing either keeps the label null and the window as stored.
                if (t.documentTableId != null && t.documentRecordId != null) {
                    DocumentReference reference = authorizedDocumentReference(p, t.sourceClientId, t.sourceOrgId,
                            t.documentTableId, t.documentRecordId, t.documentWindowId == null ? 0 : t.documentWindowId,
                            rs.getString("ContextTitle"));
                    // Keep the linked window when the resolved reference carries none
                    t.documentWindowId = reference.windowId > 0 ? Integer.valueOf(reference.windowId) : t.documentWindowId;
                    t.documentLabel = reference.label;
                }
                return t;
            }
        } catch (SQLException e) {
            throw new IllegalStateException("No fue posible cargar el detalle del ticket", e);
        }
    }

    public List<EurekaTasksDtos.TicketEvent> listTicketEvents(EurekaTasksDtos.Principal p, int ticketId) {
        requirePrincipal(p);
        AccessScope scope = ticketScope(p, "t");
        String sql = "SELECT e.EKT_TicketEvent_ID,e.EventType,e.OldValue,e.NewValue,e.Description,e.Created,"
                + "COALESCE(u.Name,'Sistema') AS UserName FROM EKT_TicketEvent e "
                + "JOIN EKT_Ticket t ON t.EKT_Ticket_ID=e.EKT_Ticket_ID AND t.AD_Client_ID=0 AND t.IsActive='Y' "
                + "LEFT JOIN AD_User u ON u.AD_User_ID=e.CreatedBy WHERE e.EKT_Ticket_ID=? AND e.AD_Client_ID=0 "
                + "AND e.IsActive='Y' AND " + scope.sql
                + " ORDER BY e.Created DESC,e.EKT_TicketEvent_ID DESC";
        List<EurekaTasksDtos.TicketEvent> events = new ArrayList<>();
        try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
            ps.setInt(1, ticketId);
            for (int i = 0; i < scope.params.length; i++) ps.setObject(i + 2, scope.params[i]);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    EurekaTasksDtos.TicketEvent event = new EurekaTasksDtos.TicketEvent();
                    // Columns are read by position, so the select list order must stay in step
                    // with these indexes.
                    event.id = rs.getInt(1);
                    event.type = rs.getString(2);
                    event.oldValue = rs.getString(3);
                    event.newValue = rs.getString(4);
                    event.description = rs.getString(5);
                    event.created = rs.getTimestamp(6);
                    event.userName = rs.getString(7);
                    events.add(event);
                }
            }
            return events;
        } catch (SQLException e) {
            throw new IllegalStateException("No fue posible cargar la actividad", e);
        }
    }

    public List<Map<String, Object>> listAssignableUsers(EurekaTasksDtos.Principal p) {
        requireSupport(p);
        return new EurekaTasksWorkbenchService().listVisiblePeople(p);
    }

    public EurekaTasksDtos.Summary getSummary(EurekaTasksDtos.Principal p) {
        requirePrincipal(p);
        AccessScope scope = ticketScope(p, "t");
        String sql = "SELECT "
            + "COUNT(*) FILTER (WHERE t.DueDate IS NOT NULL AND t.DueDate<CURRENT_TIMESTAMP AND s.IsClosed='N') AS overdue,"
            + "COUNT(*) FILTER (WHERE (SELECT gm.Direction FROM EKT_Conversation cv "
            +   "JOIN EKT_GmailMessage gm ON gm.EKT_Conversation_ID=cv.EKT_Conversation_ID AND gm.IsActive='Y' "
            +   "WHERE cv.EKT_Ticket_ID=t.EKT_Ticket_ID AND cv.IsActive='Y' "
            +   "ORDER BY COALESCE(gm.MessageDate,gm.Created) DESC,gm.EKT_GmailMessage_ID DESC LIMIT 1)='IN') AS unanswered,"
            + "COUNT(*) FILTER (WHERE t.IsRead='N') AS unread,"
            + "COUNT(*) FILTER (WHERE t.DueDate::date=CURRENT_DATE AND s.IsClosed='N') AS dueToday,"
            + "COUNT(*) FILTER (WHERE t.DueDate>CURRENT_TIMESTAMP AND t.DueDate<=CURRENT_TIMESTAMP+INTERVAL '7 days' AND s.IsClosed='N') AS dueNext7,"
            + "COUNT(*) FILTER (WHERE s.IsClosed='N') AS active,"
            + "COUNT(*) FILTER (WHERE t.IsImportant='Y' AND s.IsClosed='N') AS highPriority,"
            + "COUNT(*) FILTER (WHERE t.AssignedUser_ID IS NULL AND s.IsClosed='N') AS unassigned "
            + "FROM EKT_Ticket t JOIN EKT_Status s ON s.EKT_Status_ID=t.EKT_Status_ID AND s.IsActive='Y' "
            + "WHERE t.AD_Client_ID=0 AND t.IsActive='Y' AND " + scope.sql;
        EurekaTasksDtos.Summary out = new EurekaTasksDtos.Summary();
        try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
            // No leading parameter here, so scope params bind from index 1, unlike the detail and
            // event queries.
            for (int i = 0; i < scope.params.length; i++) ps.setObject(i + 1, scope.params[i]);
            try (ResultSet rs = ps.executeQuery()) {
                // An aggregate without GROUP BY always returns exactly one row, so the result of
                // next() need not be checked; an empty scope yields all counts as zero.
                rs.next();
                out.overdue = rs.getInt("overdue");
                out.unanswered = rs.getInt("unanswered");
                out.unread = rs.getInt("unread");
                out.dueToday = rs.getInt("dueToday");
                out.dueNext7 = rs.getInt("dueNext7");
                out.active = rs.getInt("active");
                out.highPriority = rs.getInt("highPriority");
                out.unassigned = rs.getInt("unassigned");
                return out;
            }
        } catch (SQLException e) {
            throw new IllegalStateException("No fue posible calcular el resumen", e);
        }
    }

    public List<Map<String, Object>> listClosedTickets(EurekaTasksDtos.Principal p) {
        requirePrincipal(p);
        AccessScope scope = ticketScope(p, "t");
        String sql = "SELECT t.EKT_Ticket_ID AS id,t.TicketNo AS code,t.Title AS title,t.Description AS description,"
                + "t.Area AS area,t.IsImportant AS isImportant,t.IsUrgent AS isUrgent,t.EKT_Status_ID AS statusId,"
                + "t.EKT_Board_ID AS boardId,t.DueDate AS dueDate,t.IsRead AS isRead,"
                + "t.AssignedUser_ID AS assignedUserId,au.Name AS assignedName,c.Name AS clientName,"
                + "t.Source_AD_Client_ID AS sourceClientId,'Y' AS statusClosed,NULL AS lastDirection "
                + "FROM EKT_Ticket t JOIN EKT_Status s ON s.EKT_Status_ID=t.EKT_Status_ID AND s.IsClosed='Y' "
                + "LEFT JOIN AD_User au ON au.AD_User_ID=t.AssignedUser_ID "
                + "JOIN AD_Client c ON c.AD_Client_ID=t.Source_AD_Client_ID "
                + "WHERE t.AD_Client_ID=0 AND t.IsActive='Y' AND " + scope.sql
                + " ORDER BY c.Name,t.Updated DESC";
        return query(sql, scope.params);
    }

    public List<Map<String, Object>> listUpcomingTickets(EurekaTasksDtos.Principal p) {
        requirePrincipal(p);
        AccessScope scope = ticketScope(p, "t");
        String sql = "SELECT t.EKT_Ticket_ID AS id,t.TicketNo AS code,t.Title AS title,t.DueDate AS dueDate,"
                + "c.Name AS clientName FROM EKT_Ticket t JOIN EKT_Status s ON s.EKT_Status_ID=t.EKT_Status_ID AND s.IsClosed='N' "
                + "JOIN AD_Client c ON c.AD_Client_ID=t.Source_AD_Client_ID "
                + "WHERE t.AD_Client_ID=0 AND t.IsActive='Y' AND t.DueDate IS NOT NULL "
                + "AND t.DueDate<=CURRENT_TIMESTAMP+INTERVAL '7 days' AND " + scope.sql
                + " ORDER BY t.DueDate LIMIT 8";
        return query(sql, scope.params);
    }

    public List<Map<String, Object>> listTeamWorkload(EurekaTasksDtos.Principal p) {
        requireSupport(p);
        AccessScope scope = ticketScope(p, "t");
        String sql = "SELECT u.AD_User_ID AS id,u.Name AS name,COUNT(DISTINCT t.EKT_Ticket_ID) AS count "
                + "FROM AD_User u LEFT JOIN EKT_EntityVisibility v ON v.Scope_AD_Client_ID=? "
                + "AND v.Scope_AD_Org_ID=? AND v.EntityType='PERSON' AND v.Entity_ID=u.AD_User_ID AND v.IsActive='Y' "
                + "LEFT JOIN EKT_Ticket t ON t.AssignedUser_ID=u.AD_User_ID AND t.AD_Client_ID=0 AND t.IsActive='Y' "
                + "AND EXISTS (SELECT 1 FROM EKT_Status s WHERE s.EKT_Status_ID=t.EKT_Status_ID AND s.IsClosed='N') AND " + scope.sql
                + " WHERE u.AD_Client_ID=0 AND u.AD_User_ID>0 AND u.IsActive='Y' AND COALESCE(v.IsVisible,'Y')='Y' "
                + "GROUP BY u.AD_User_ID,u.Name ORDER BY u.Name,u.AD_User_ID";
        // The visibility join's two placeholders appear before scope.sql in the text, so client
        // and org must precede the scope params; swapping them shifts every binding.
        return query(sql, concat(new Object[] { p.clientId, p.orgId }, scope.params));
    }

    public void markTicketRead(EurekaTasksDtos.Principal p, int ticketId) {
        requirePrincipal(p);
        validateTicketAccess(p, ticketId, null);
        // Marking read only sets the flag and UpdatedBy; Updated is left untouched and no event is
        // recorded.
        DB.executeUpdateEx("UPDATE EKT_Ticket SET IsRead='Y',UpdatedBy=? WHERE EKT_Ticket_ID=? AND AD_Client_ID=0 AND IsActive='Y'",
                new Object[] { p.adUserId, ticketId }, null);
    }

    public void addComment(EurekaTasksDtos.Principal p, int ticketId, String comment) {
        requirePrincipal(p);
        // Access and writability are checked before the transaction so invalid requests fail
        // without opening one, then checked again inside it, because the ticket may change between
        // the two checks.
        validateTicketAccess(p, ticketId, null);
        requireWritableTicket(ticketId, null);
        if (blank(comment)) throw new IllegalArgumentException("El comentario no puede estar vacío");
        // The 1000-character limit applies to the trimmed text, so surrounding whitespace does not
        // count toward it.
        String clean = comment.trim();
        if (clean.length() > 1000) throw new IllegalArgumentException("El comentario no puede superar 1000 caracteres");
        String trx = Trx.createTrxName("EKTComment");
        Trx transaction = Trx.get(trx, true);
        try {
            validateTicketAccess(p, ticketId, trx);
            requireWritableTicket(ticketId, trx);
            insertEvent(p, ticketId, "COMMENT", null, null, clean, trx);
            DB.executeUpdateEx("UPDATE EKT_Ticket SET Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_Ticket_ID=? AND AD_Client_ID=0",
                    new Object[] { p.adUserId, ticketId }, trx);
            transaction.commit(true);
            // Listeners are notified only after a successful commit, so they never see a comment
            // that is later rolled back.
            EurekaTasksEvents.changed(ticketId);
        } catch (Exception e) {
            transaction.rollback();
            // Runtime exceptions, including validation errors raised inside the transaction, pass
            // through unchanged; only checked exceptions are wrapped.
            if (e instanceof RuntimeException) throw (RuntimeException) e;
            throw new IllegalStateException("No fue posible agregar el comentario", e);
        } finally {
            // The transaction is closed in every case, after either commit or rollback.
            transaction.close();
        }
    }

}
