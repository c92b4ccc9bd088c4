package org.telnolia.eurekatasks;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Trx;

public final class EurekaTasksService {
    private static final CLogger LOG = CLogger.getCLogger(EurekaTasksService.class);

    /** JDBC WHERE clause and bind values restricting a ticket or join to user-visible data. */
    static final class AccessScope {
        final String sql;
        final Object[] params;

        AccessScope(String sql, Object[] params) {
            this.sql = sql;
            this.params = params;
        }
    }

    static void advanceAssignedTicket(int ticketId, int userId, String trxName) {
        // Moves the ticket to DEVELOPMENT only when it sits on the CLIENT board in RECEIVED, the
        // target status is active, and both owner and due date are set; in any other case no row
        // matches and nothing happens.
        int changed = DB.executeUpdateEx("UPDATE adempiere.EKT_Ticket t SET EKT_Status_ID=ns.EKT_Status_ID,"
                + "Updated=CURRENT_TIMESTAMP,UpdatedBy=? FROM adempiere.EKT_Status old,adempiere.EKT_Status ns,"
                + "adempiere.EKT_Board b WHERE t.EKT_Ticket_ID=? AND old.EKT_Status_ID=t.EKT_Status_ID "
                + "AND b.EKT_Board_ID=t.EKT_Board_ID AND b.Value='CLIENT' AND old.Value='RECEIVED' "
                + "AND ns.EKT_Board_ID=t.EKT_Board_ID AND ns.Value='DEVELOPMENT' AND ns.IsActive='Y' "
                + "AND t.OwnerUser_ID IS NOT NULL AND t.DueDate IS NOT NULL AND t.IsActive='Y'",
                new Object[] {userId, ticketId}, trxName);
        // The event is written only when the status actually moved, so calling this on a ticket
        // that doesn't qualify leaves no trace.
        if (changed == 1)
            DB.executeUpdateEx("INSERT INTO adempiere.EKT_TicketEvent(EKT_TicketEvent_ID,AD_Client_ID,AD_Org_ID,"
                    + "EKT_Ticket_ID,EventType,Description,IsActive,Created,CreatedBy,Updated,UpdatedBy) VALUES("
                    + "nextval('adempiere.ekt_ticketevent_seq'),0,0,?,'STATUS_CHANGED',"
                    + "'Paso a desarrollo por asignación de consultor y fecha','Y',"
                    + "CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?)",
                    new Object[] {ticketId, userId, userId}, trxName);
    }

    public void updateTicket(EurekaTasksDtos.Principal p, EurekaTasksDtos.TicketUpdateRequest r) {
        requireSupport(p);
        if (r == null || r.ticketId <= 0 || blank(r.title))
            throw new IllegalArgumentException("Ticket y título son obligatorios");
        r.bodyFormat = normalizeBodyFormat(
                blank(r.bodyFormat) ? "HTML" : r.bodyFormat);
        r.description = normalizeBody(r.description, r.bodyFormat);
        String trx = Trx.createTrxName("EKTUpdate");
        Trx transaction = Trx.get(trx, true);
        try {
            requireSupport(p);
            // FOR UPDATE OF t locks the ticket row until commit or rollback, so concurrent edits
            // wait here instead of interleaving.
            EurekaTasksDtos.TicketDetail old = loadTicketForUpdate(p, r.ticketId, trx);
            requireWritableTicket(r.ticketId, trx);
            // First concurrency check, against the value read under the lock. The same timestamp
            // is checked again in the UPDATE's WHERE clause.
            if (r.expectedUpdated != null && !r.expectedUpdated.equals(old.updated))
                throw new IllegalStateException(
                        "El ticket cambió mientras lo editaba. Recargue el detalle antes de guardar nuevamente.");
            validateStatus(r.statusId, old.boardId, trx);
            int client = sourceClient(p, r.sourceClientId);
            validateSource(client, 0, trx);
            validateVisibleClientChange(p, client, old.sourceClientId, trx);
            if (client != old.sourceClientId && old.documentTableId != null && old.documentRecordId != null)
                validateDocument(p, client, old.documentTableId, old.documentRecordId, old.documentWindowId);
            validateAssignableUser(p, r.assignedUserId, old.assignedUserId, trx);
            r.requesterRoleType = normalizeRequesterRoleType(r.requesterRoleType);
            validateRequesterRoleType(r.requesterRoleType, old.requesterRoleType, trx);
            String newStatus = lookupName("EKT_Status", "EKT_Status_ID", r.statusId, trx);
            String newAssignee = positive(r.assignedUserId)
                    ? lookupName("AD_User", "AD_User_ID", r.assignedUserId, trx)
                    : "Sin asignar";
            // In SQL the right-hand sides read the row's values from before the update, so the
            // CASE compares the new client with the old one. The organization resets to 0 only
            // when the company changes.
            String sql = "UPDATE EKT_Ticket SET Title=?,Description=?,DescriptionFormat=?,"
                    + "Source_AD_Client_ID=?,Source_AD_Org_ID=CASE WHEN Source_AD_Client_ID<>? THEN 0 ELSE Source_AD_Org_ID END,"
                    + "Area=?,RequesterRoleType=?,AssignedUser_ID=?,DueDate=?,EKT_Status_ID=?,IsImportant=?,IsUrgent=?,"
                    + "Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_Ticket_ID=? AND AD_Client_ID=0"
                    + (r.expectedUpdated == null ? "" : " AND Updated=?");
            try (PreparedStatement ps = DB.prepareStatement(sql, trx)) {
                ps.setString(1, truncate(r.title.trim(), 255));
                ps.setString(2, r.description);
                ps.setString(3, r.bodyFormat);
                ps.setInt(4, client);
                // Same client again, used by the CASE that decides whether the organization is
                // reset.
                ps.setInt(5, client);
                ps.setString(6, truncate(r.area, 80));
                ps.setString(7, r.requesterRoleType);
                setNullableInt(ps, 8, r.assignedUserId);
                ps.setTimestamp(9, r.dueDate);
                ps.setInt(10, r.statusId);
                ps.setString(11, r.important ? "Y" : "N");
                ps.setString(12, r.urgent ? "Y" : "N");
                ps.setInt(13, p.adUserId);
                ps.setInt(14, r.ticketId);
                if (r.expectedUpdated != null)
                    ps.setTimestamp(15, r.expectedUpdated);
                // Zero rows means Updated moved since the read or the ticket is not in client 0.
                // Either way the change is refused and rolled back.
                if (ps.executeUpdate() != 1)
                    throw new IllegalStateException(
                            "El ticket cambió mientras lo editaba. Recargue el detalle antes de guardar nuevamente.");
            }
            // Keep the active links on the ticket's new source company.
            if (client != old.sourceClientId) {
                // Active links follow the ticket to the new company with organization 0, matching
                // the reset on the ticket row.
                String linkSql = "UPDATE EKT_TicketLink SET Source_AD_Client_ID=?,Source_AD_Org_ID=0,"
                        + "Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_Ticket_ID=? AND IsActive='Y'";
                DB
                        .executeUpdateEx(
                                linkSql, new Object[] { client, p.adUserId,
                                        r.ticketId },
                                trx);
            }
            // Resolution is synced only when the status really changed.
            if (old.statusId != r.statusId)
                syncResolutionFromStatus(p, r.ticketId, r.statusId, trx);
            auditChange(p, r.ticketId, "TITLE_CHANGED", old.title, r.title, "Título actualizado", trx);
            auditChange(p, r.ticketId, "CLIENT_CHANGED", old.clientName,
                    lookupName("AD_Client", "AD_Client_ID", client, trx), "Empresa actualizada", trx);
            if (!same(old.description, r.description))
                insertEvent(p, r.ticketId, "DESCRIPTION_CHANGED", null, null, "Descripción actualizada", trx);
            auditChange(p, r.ticketId, "IMPORTANT_CHANGED", old.important ? "Y" : "N",
                    r.important ? "Y" : "N", "Marca Importante actualizada", trx);
            auditChange(p, r.ticketId, "URGENT_CHANGED", old.urgent ? "Y" : "N",
                    r.urgent ? "Y" : "N", "Marca Urgente actualizada", trx);
            auditChange(p, r.ticketId, "AREA_CHANGED", old.area, r.area, "Área actualizada", trx);
            auditChange(p, r.ticketId, "REQUESTER_ROLE_TYPE_CHANGED", old.requesterRoleType,
                    r.requesterRoleType, "Tipo del solicitante actualizado", trx);
            auditChange(p, r.ticketId, "ASSIGNEE_CHANGED", blank(old.assignedUserName) ? "Sin asignar" : old.assignedUserName,
                    newAssignee, "Técnico actualizado", trx);
            auditChange(p, r.ticketId, "DUE_DATE_CHANGED", string(old.dueDate), string(r.dueDate),
                    "Fecha compromiso actualizada", trx);
            auditChange(p, r.ticketId, "STATUS_CHANGED", old.statusName, newStatus, "Estado actualizado", trx);
            // Runs last, after the update and the audit rows, so it sees the ticket values just
            // saved in this transaction. It can override the status chosen in the request when
            // that status is RECEIVED.
            advanceAssignedTicket(r.ticketId, p.adUserId, trx);
            transaction.commit(true);
            // Notified only after commit, so listeners read committed data.
            EurekaTasksEvents.changed(r.ticketId);
        } catch (Exception e) {
            // Rolls back the row lock and every write. Unchecked exceptions propagate as they are;
            // checked ones, such as SQLException, are wrapped.
            transaction.rollback();
            if (e instanceof RuntimeException)
                throw (RuntimeException) e;
            throw new IllegalStateException("No fue posible actualizar el ticket", e);
        } finally {
            transaction.close();
        }
    }

    /**
     * Loads the ticket under the caller's access scope and locks its row. Only the first active
     * link by id is returned as the ticket's document. A ticket that is missing, inactive or out
     * of scope is reported as nonexistent.
     */
    private EurekaTasksDtos.TicketDetail loadTicketForUpdate(EurekaTasksDtos.Principal p, int ticketId, String trx)
            throws SQLException {
        AccessScope scope = ticketScope(p, "t");
        String sql = "SELECT t.EKT_Ticket_ID,t.EKT_Board_ID,t.EKT_Status_ID,t.Source_AD_Client_ID,"
                + "t.Source_AD_Org_ID,t.Title,t.Description,COALESCE(t.DescriptionFormat,'TEXT') AS DescriptionFormat,"
                + "t.Area,t.RequesterRoleType,t.IsImportant,t.IsUrgent,"
                + "t.AssignedUser_ID,au.Name AS AssignedUserName,"
                + "t.DueDate,t.Updated,c.Name AS ClientName,s.Name AS StatusName,"
                + "ln.AD_Table_ID,ln.Record_ID,ln.AD_Window_ID FROM EKT_Ticket t "
                + "JOIN AD_Client c ON c.AD_Client_ID=t.Source_AD_Client_ID "
                + "JOIN EKT_Status s ON s.EKT_Status_ID=t.EKT_Status_ID LEFT JOIN AD_User au ON au.AD_User_ID=t.AssignedUser_ID "
                + "LEFT JOIN LATERAL (SELECT l.AD_Table_ID,l.Record_ID,l.AD_Window_ID FROM EKT_TicketLink l "
                + "WHERE l.EKT_Ticket_ID=t.EKT_Ticket_ID AND l.IsActive='Y' ORDER BY l.EKT_TicketLink_ID LIMIT 1) ln ON true "
                + "WHERE t.EKT_Ticket_ID=? AND t.AD_Client_ID=0 AND t.IsActive='Y' AND " + scope.sql
                + " FOR UPDATE OF t";
        try (PreparedStatement ps = DB.prepareStatement(sql, trx)) {
            ps.setInt(1, ticketId);
            // Scope binds start at index 2 because index 1 is the ticket id.
            for (int i = 0; i < scope.params.length; i++)
                ps.setObject(i + 2, scope.params[i]);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next())
                    throw new IllegalArgumentException("Ticket inexistente");
                EurekaTasksDtos.TicketDetail t = new EurekaTasksDtos.TicketDetail();
                t.id = rs.getInt("EKT_Ticket_ID");
                t.boardId = rs.getInt("EKT_Board_ID");
                t.statusId = rs.getInt("EKT_Status_ID");
                t.sourceClientId = rs.getInt("Source_AD_Client_ID");
                t.sourceOrgId = rs.getInt("Source_AD_Org_ID");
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
                t.clientName = rs.getString("ClientName");
                t.statusName = rs.getString("StatusName");
                t.documentTableId = nullableInt(rs, "AD_Table_ID");
                t.documentRecordId = nullableInt(rs, "Record_ID");
                t.documentWindowId = nullableInt(rs, "AD_Window_ID");
                return t;
            }
        }
    }

    public EurekaTasksDtos.IdResponse createTicket(EurekaTasksDtos.Principal p, EurekaTasksDtos.TicketRequest r) {
        requirePrincipal(p);
        validateTicketRequest(r);
        return createTicketForAuthorizedPrincipal(p, r, false);
    }

    /** Creates a normal request for the active company, independent of the employee ticket role. */
    public EurekaTasksDtos.IdResponse createCompanyRequest(EurekaTasksDtos.Principal p,
            EurekaTasksDtos.TicketRequest r) {
        if (!EurekaTasksSecurity.isValidPrincipal(p))
            throw new SecurityException("El usuario no tiene un rol activo en la compañía actual");
        if (r == null)
            throw new IllegalArgumentException("Debe indicar los datos del requerimiento");
        // Fields sent by the caller are overwritten with the principal's company, organization and
        // identity. The board is fixed, so a company request can't choose a board, status or
        // assignee.
        r.sourceClientId = p.sourceClientId;
        r.sourceOrgId = p.sourceOrgId;
        r.requesterUserId = p.adUserId;
        r.requesterName = p.name;
        r.requesterRoleType = requesterRoleType(p, null);
        r.boardId = clientRequestBoard();
        r.statusId = null;
        r.assignedUserId = null;
        r.ticketType = "REQUEST";
        r.originChannel = "FORM";
        validateTicketRequest(r);
        return createTicketForAuthorizedPrincipal(p, r, true);
    }

    private EurekaTasksDtos.IdResponse createTicketForAuthorizedPrincipal(EurekaTasksDtos.Principal p,
            EurekaTasksDtos.TicketRequest r, boolean companyRequest) {
        validateTicketRequest(r);
        // The key allows 1 to 60 letters, digits or hyphens. A blank key disables replay
        // detection.
        if (!blank(r.clientRequestKey)
                && !r.clientRequestKey.matches("[A-Za-z0-9-]{1,60}"))
            throw new IllegalArgumentException("La clave del requerimiento no es válida");
        r.bodyFormat = normalizeBodyFormat(r.bodyFormat);
        r.description = normalizeBody(r.description, r.bodyFormat);
        int clientId = sourceClient(p, r.sourceClientId);
        // -1 as the previous client makes any chosen company count as a change, so visibility is
        // always checked on creation.
        validateVisibleClientChange(p, clientId, -1, null);
        // A missing organization means 0.
        int orgId = r.sourceOrgId == null ? 0 : r.sourceOrgId.intValue();
        validateSource(clientId, orgId, null);
        int boardId = companyRequest ? clientRequestBoard()
                : r.boardId > 0 ? r.boardId : defaultBoard();
        validateBoard(boardId, null);
        // A null or non-positive status falls back to the board's first status.
        int statusId = r.statusId != null && r.statusId.intValue() > 0 ? r.statusId.intValue() : firstStatus(boardId);
        validateStatus(statusId, boardId, null);
        validateOptionalReferences(p, clientId, r);
        if (positive(r.documentTableId) || positive(r.documentRecordId))
            validateDocument(p, clientId, r.documentTableId, r.documentRecordId, r.documentWindowId);

        String trx = Trx.createTrxName("EKTTicket");
        Trx transaction = Trx.get(trx, true);
        // Collects files written to disk while attachments are saved. A rollback doesn't undo
        // them, so the failure path deletes them.
        List<Path> savedFiles = new ArrayList<>();
        try {
            // The lock on the request key serializes concurrent submissions of the same form. The
            // replay lookup then finds the ticket from an earlier submission, and that ticket's id
            // is returned without inserting anything.
            if (companyRequest && !blank(r.clientRequestKey)) {
                lockChatCreation(p, clientId, "request:" + r.clientRequestKey, trx);
                EurekaTasksDtos.IdResponse existing = findInitialRequestReplay(p, clientId, r, trx);
                if (existing != null) {
                    transaction.commit(true);
                    return existing;
                }
            }
            EurekaTasksDtos.IdResponse response = insertTicket(p, r, boardId, statusId, clientId, orgId, trx);
            insertEvent(p, response.id, "CREATED", null, response.code, "Ticket creado", trx);
            if (positive(r.documentTableId))
                insertLink(
                        p, response.id, clientId, orgId, r.documentTableId,
                        r.documentRecordId, r.documentWindowId, trx);
            // A conversation is opened only for REQUEST tickets that have a description,
            // attachments or a request key.
            if ("REQUEST".equalsIgnoreCase(r.ticketType)
                    && (!blank(r.description) || (r.attachments != null && !r.attachments.isEmpty())
                            || !blank(r.clientRequestKey))) {
                int conversationId = ensureMessageConversation(p, response.id, "REQUEST", r.title, trx);
                // A placeholder body is used when only attachments were sent, so the first message
                // is never empty.
                String firstBody = blank(r.description) ? "Adjuntos del requerimiento" : r.description;
                // A key derived from the client request key lets a resubmitted form be recognized as a replay.
                int messageId = insertChatMessage(p, conversationId, firstBody,
                        blank(r.clientRequestKey) ? UUID.randomUUID().toString()
                                : "request:" + r.clientRequestKey,
                        r.bodyFormat, trx);
                insertRequestAttachments(p, messageId, clientId, r, savedFiles, trx);
            }
            transaction.commit(true);
            EurekaTasksEvents.changed(response.id);
            return response;
        } catch (Exception e) {
            transaction.rollback();
            deleteFiles(savedFiles, e);
            // Validation errors propagate unlogged. Anything else is logged with its context and
            // wrapped.
            if (e instanceof IllegalArgumentException)
                throw (IllegalArgumentException) e;
            LOG.log(Level.SEVERE, "Fallo técnico al crear requerimiento [usuarioId="
                            + p.adUserId + ", sourceClientId=" + clientId
                            + ", boardId=" + boardId + ", statusId=" + statusId
                            + ", trxName=" + trx + "]",
                    e);
            throw new IllegalStateException("No fue posible crear el ticket", e);
        } finally {
            transaction.close();
        }
    }

    public void moveTicket(EurekaTasksDtos.Principal p, int ticketId, int newStatusId) {
        requireSupport(p);
        String trx = Trx.createTrxName("EKTMove");
        Trx transaction = Trx.get(trx, true);
        try {
            validateTicketAccess(p, ticketId, trx);
            requireWritableTicket(ticketId, trx);
            // A non-positive result from either lookup is treated as a missing or inactive ticket
            // at 302.
            int boardId = DB.getSQLValue(trx,
                    "SELECT EKT_Board_ID FROM EKT_Ticket WHERE EKT_Ticket_ID=? AND AD_Client_ID=0 AND IsActive='Y'",
                    ticketId);
            int oldStatus = DB.getSQLValue(trx,
                    "SELECT EKT_Status_ID FROM EKT_Ticket WHERE EKT_Ticket_ID=? AND AD_Client_ID=0 AND IsActive='Y'",
                    ticketId);
            if (boardId <= 0 || oldStatus <= 0)
                throw new IllegalArgumentException("Ticket inexistente");
            validateStatus(newStatusId, boardId, trx);
            try (PreparedStatement ps = DB.prepareStatement(
                    "UPDATE EKT_Ticket SET EKT_Status_ID=?,Updated=CURRENT_TIMESTAMP,UpdatedBy=? "
                            + "WHERE EKT_Ticket_ID=? AND AD_Client_ID=0",
                    trx)) {
                ps.setInt(1, newStatusId);
                ps.setInt(2, p.adUserId);
                ps.setInt(3, ticketId);
                // The ticket was read in this same transaction, so zero rows here means it
                // disappeared or left client 0.
                if (ps.executeUpdate() != 1)
                    throw new IllegalArgumentException("No se encontró el ticket");
            }
            // Unlike updateTicket, this syncs resolution and logs an event even when the new
            // status equals the old one. The event stores raw status ids, not names.
            syncResolutionFromStatus(p, ticketId, newStatusId, trx);
            insertEvent(p, ticketId, "STATUS_CHANGED", Integer.toString(oldStatus),
                    Integer.toString(newStatusId), "Cambio de estado", trx);
            transaction.commit(true);
            EurekaTasksEvents.changed(ticketId);
        } catch (Exception e) {
            transaction.rollback();
            // Unchecked exceptions propagate as they are; checked ones are wrapped after rollback.
            if (e instanceof RuntimeException)
                throw (RuntimeException) e;
            throw new IllegalStateException("No fue posible mover el ticket", e);
        } finally {
            transaction.close();
        }
    }
}
