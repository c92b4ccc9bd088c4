package org.telnolia.eurekatasks;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import org.telnolia.eurekatasks.EurekaTasksDtos.BoardResponse;
import org.telnolia.eurekatasks.EurekaTasksDtos.Principal;
import org.telnolia.eurekatasks.google.EurekaTasksGmailSyncService;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Trx;

public final class EurekaTasksService {

	private static final CLogger LOG = CLogger.getCLogger(EurekaTasksService.class);
	static final class AccessScope { final String sql; final Object[] params; AccessScope(String s, Object[] p){sql=s;params=p;} }private static final Pattern EMAIL_ADDRESS = Pattern.compile("[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}",
			Pattern.CASE_INSENSITIVE);

	public void ensureDefaults(Principal principal) {
		requireAdmin(principal);
		// All boards and statuses are created in one transaction so a failure part-way leaves none
		// of the new rows behind.
		String trxName = Trx.createTrxName("EKTDefaults");
		Trx trx = Trx.get(trxName, true);
		try {
			int clientBoard = ensureBoard(principal, "CLIENT", "Requerimientos cliente", "Mesa de ayuda Eureka",
					"CLIENT", 10, trxName);
			ensureStatus(clientBoard, principal, "RECEIVED", "Requerimiento recibido", "#5b8def", 10, false, trxName);
			ensureStatus(clientBoard, principal, "DEVELOPMENT", "Técnico asignado en desarrollo", "#8068e8", 20, false,
					trxName);
			ensureStatus(clientBoard, principal, "VALIDATION", "Desarrollo terminado en validación funcional",
					"#14a6b8", 30, false, trxName);
			ensureStatus(clientBoard, principal, "CLIENT_CLOSE", "Cierre con cliente", "#2da66f", 40, false, trxName);
			ensureStatus(clientBoard, principal, "CLOSED", "Cierre con respuesta", "#64748b", 50, true, trxName);
			int quickBoard = ensureBoard(principal, "QUICK", "Requerimientos rápidos",
					"Solicitudes de resolución rápida", "QUICK", 20, trxName);
			ensureStatus(quickBoard, principal, "ENTERED", "Ingresado", "#5b8def", 10, false, trxName);
			ensureStatus(quickBoard, principal, "WORKING", "Trabajando", "#8068e8", 20, false, trxName);
			ensureStatus(quickBoard, principal, "CLOSED", "Cerrado", "#14a6b8", 30, true, trxName);
			int internalBoard = ensureBoard(principal, "INTERNAL", "Requerimientos interno",
					"Trabajo interno del equipo", "INTERNAL", 30, trxName);
			ensureStatus(internalBoard, principal, "PENDING", "Pendiente", "#5b8def", 10, false, trxName);
			ensureStatus(internalBoard, principal, "DONE", "Completado", "#2da66f", 20, true, trxName);
			int chatBoard = ensureBoard(principal, "CHAT", "Chats", "Conversaciones activas con clientes", "CHAT", 15,
					trxName);
			ensureStatus(chatBoard, principal, "OPEN", "Abierto", "#5b8def", 10, false, trxName);
			ensureStatus(chatBoard, principal, "CLOSED", "Cerrado", "#14a6b8", 20, false, trxName);
			ensureStatus(chatBoard, principal, "FINISHED", "Terminado", "#64748b", 30, true, trxName);
			trx.commit(true);
		} catch (Exception exception) {
			trx.rollback();
			// After a failed or conflicting insert the rollback is still treated as success when
			// all four boards already exist at client 0, for example because another request
			// created them concurrently; the exception only surfaces when fewer than four boards
			// are found outside the rolled-back transaction.
			if (DB.getSQLValue(null,
					"SELECT COUNT(*) FROM EKT_Board WHERE AD_Client_ID=0 AND Value IN ('CLIENT','QUICK','INTERNAL','CHAT')") < 4)
				throw new IllegalStateException("No fue posible inicializar Eureka Tasks", exception);
		} finally {
			trx.close();
		}
	}

	private int ensureBoard(Principal p, String value, String name, String desc, String type, int seq, String trx)
			throws SQLException {
		// Boards are keyed by Value at client 0, so calling this again returns the existing id and
		// never updates name, description or sequence of an existing board.
		int id = DB.getSQLValue(trx, "SELECT EKT_Board_ID FROM EKT_Board WHERE AD_Client_ID=0 AND Value=?", value);
		if (id > 0)
			return id;
		id = next("ekt_board_seq", trx);
		String sql = "INSERT INTO EKT_Board(EKT_Board_ID,AD_Client_ID,AD_Org_ID,Value,Name,Description,BoardType,SeqNo,IsActive,Created,CreatedBy,Updated,UpdatedBy) VALUES(?,0,0,?,?,?,?,?,'Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?)";
		try (PreparedStatement ps = DB.prepareStatement(sql, trx)) {
			ps.setInt(1, id);
			ps.setString(2, value);
			ps.setString(3, name);
			ps.setString(4, desc);
			ps.setString(5, type);
			ps.setInt(6, seq);
			ps.setInt(7, p.adUserId);
			ps.setInt(8, p.adUserId);
			ps.executeUpdate();
		}
		return id;
	}

	private void ensureStatus(int board, Principal p, String value, String name, String color, int seq, boolean closed,
			String trx) throws SQLException {
		// A status is identified by board plus Value, so the same Value such as CLOSED can exist
		// once per board; existing rows are left unchanged.
		if (DB.getSQLValue(trx, "SELECT COUNT(*) FROM EKT_Status WHERE EKT_Board_ID=? AND Value=?", board, value) > 0)
			return;
		insertStatus(board, p, value, name, color, seq, closed, trx);
	}

	public BoardResponse getBoard(Principal principal, Integer requested) {
		return getBoard(principal, requested, true);
	}

	public BoardResponse getBoardMetadata(Principal principal, Integer requested) {
		return getBoard(principal, requested, false);
	}

	private BoardResponse getBoard(Principal principal, Integer requested, boolean includeTickets) {
		requirePrincipal(principal);
		// A null, zero or negative board id falls back to the default board; the id is then
		// validated before any query uses it.
		int boardId = requested != null && requested > 0 ? requested : defaultBoard();
		validateBoard(boardId, null);
		BoardResponse response = new BoardResponse();
		response.boards = query(
				"SELECT EKT_Board_ID AS id,Value AS value,Name AS name,BoardType AS type FROM EKT_Board WHERE AD_Client_ID=0 AND IsActive='Y' ORDER BY SeqNo,EKT_Board_ID");
		response.statuses = query(
				"SELECT EKT_Status_ID AS id,EKT_Board_ID AS boardId,Value AS value,Name AS name,Color AS color,IsClosed AS closed FROM EKT_Status WHERE AD_Client_ID=0 AND EKT_Board_ID=? AND IsActive='Y' ORDER BY SeqNo,EKT_Status_ID",
				boardId);
		// Metadata requests skip the ticket query entirely and return an empty list rather than
		// null, so callers can iterate tickets either way.
		response.tickets = includeTickets ? listTickets(principal, boardId) : new ArrayList<Map<String, Object>>();
		return response;
	}

	public List<Map<String, Object>> listSourceClients(Principal principal) {
		requirePrincipal(principal);
		return new EurekaTasksWorkbenchService().listVisibleClients(principal);
	}

	public List<Map<String, Object>> listRequesterRoleTypes(Principal principal, String current) {
		requirePrincipal(principal);
		// The role type list comes from the reference list behind AD_Role.Type, preferring the
		// es_CL translation, then the base name, then the raw value. Inactive entries are kept
		// only when equal to the current value, so an existing ticket can still display a retired
		// type; active entries sort first.
		String sql = "SELECT l.Value AS value,COALESCE(NULLIF(t.Name,''),l.Name,l.Value) AS name,l.IsActive AS active "
				+ "FROM AD_Ref_List l JOIN AD_Column c ON c.AD_Reference_Value_ID=l.AD_Reference_ID "
				+ "JOIN AD_Table d ON d.AD_Table_ID=c.AD_Table_ID LEFT JOIN AD_Ref_List_Trl t "
				+ "ON t.AD_Ref_List_ID=l.AD_Ref_List_ID AND t.AD_Language='es_CL' AND t.IsTranslated='Y' AND t.IsActive='Y' "
				+ "WHERE d.TableName='AD_Role' AND d.IsActive='Y' AND c.ColumnName='Type' AND c.IsActive='Y' "
				+ "AND (l.IsActive='Y' OR l.Value=?) ORDER BY CASE WHEN l.IsActive='Y' THEN 0 ELSE 1 END,name,l.Value,l.AD_Ref_List_ID";return query(sql,
				normalizeRequesterRoleType(current));
	}

	public List<Map<String, Object>> listTickets(Principal principal, int boardId) {
		requirePrincipal(principal);
		validateBoard(boardId, null);
		// The access scope supplies an SQL fragment on alias t plus its own parameters; its
		// parameters are appended after boardId because its fragment comes after the board
		// placeholder in the statement.
		AccessScope access = ticketScope(principal, "t");
		// lastDirection is the direction of the newest active Gmail message across the ticket's
		// active conversations, by message date or creation time, with the message id as
		// tie-breaker. The lateral join picks only the oldest active link, so each ticket yields
		// exactly one row even with several links.
		String sql = "SELECT t.EKT_Ticket_ID AS id,t.TicketNo AS code,t.Title AS title,t.Description AS description,"
				+ "t.Area AS area,t.IsImportant AS isImportant,t.IsUrgent AS isUrgent,t.EKT_Status_ID AS statusId,"
				+ "t.EKT_Board_ID AS boardId,t.DueDate AS dueDate,t.IsRead AS isRead,t.RequesterName AS requesterName,"
				+ "t.RequesterEmail AS requesterEmail,t.RequesterRoleType AS requesterRoleType,"
				+ "t.AssignedUser_ID AS assignedUserId,au.Name AS assignedName,c.Name AS clientName,st.IsClosed AS statusClosed,"
				+ "(SELECT gm.Direction FROM EKT_Conversation cv JOIN EKT_GmailMessage gm "
				+ "ON gm.EKT_Conversation_ID=cv.EKT_Conversation_ID AND gm.IsActive='Y' WHERE cv.EKT_Ticket_ID=t.EKT_Ticket_ID AND cv.IsActive='Y' "
				+ "ORDER BY COALESCE(gm.MessageDate,gm.Created) DESC,gm.EKT_GmailMessage_ID DESC LIMIT 1) AS lastDirection,"
				+ "t.Source_AD_Client_ID AS sourceClientId,ln.AD_Table_ID AS documentTableId,ln.Record_ID AS documentRecordId "
				+ "FROM EKT_Ticket t JOIN EKT_Status st ON st.EKT_Status_ID=t.EKT_Status_ID AND st.IsActive='Y' "
				+ "LEFT JOIN AD_User au ON au.AD_User_ID=t.AssignedUser_ID "
				+ "LEFT JOIN AD_Client c ON c.AD_Client_ID=t.Source_AD_Client_ID "
				+ "LEFT JOIN LATERAL (SELECT l.AD_Table_ID,l.Record_ID FROM EKT_TicketLink l WHERE l.EKT_Ticket_ID=t.EKT_Ticket_ID AND l.IsActive='Y' ORDER BY l.EKT_TicketLink_ID LIMIT 1) ln ON true "
				+ "WHERE t.AD_Client_ID=0 AND t.EKT_Board_ID=? AND t.IsActive='Y' AND " + access.sql
				+ " ORDER BY t.Updated DESC,t.EKT_Ticket_ID DESC";return query(sql, concat(new Object[] { boardId }, access.params));
	}

	public List<Map<String, Object>> listUnmatchedGmail(Principal principal) {
		requireAdmin(principal);
		return query(
				"SELECT GmailMessageId AS gmailmessageid,FromAddress AS fromaddress,Subject AS subject,"
						+ "MessageDate AS messagedate,LastError AS lasterror,AttemptCount AS attemptcount "
						+ "FROM EKT_GmailInbox WHERE AD_Client_ID=0 AND EnvironmentKey=? AND IsActive='Y' "
						+ "AND Status='UNMATCHED' ORDER BY MessageDate DESC,Created DESC LIMIT 200",
						EurekaTasksGmailSyncService.environmentKey());
	}

	public void deleteUnmatchedGmail(Principal principal, String messageId) {
		requireAdmin(principal);
		if (blank(messageId))
			throw new IllegalArgumentException("El correo a eliminar es obligatorio");
		// Deletion is a soft delete restricted to UNMATCHED active rows in this environment, so
		// messages already matched to a ticket are not affected and a repeat call changes nothing.
		DB.executeUpdateEx("UPDATE EKT_GmailInbox SET IsActive='N',Updated=CURRENT_TIMESTAMP,UpdatedBy=? "
				+ "WHERE EnvironmentKey=? AND GmailMessageId=? AND Status='UNMATCHED' AND IsActive='Y'",
				new Object[] { principal.adUserId, EurekaTasksGmailSyncService.environmentKey(), messageId }, null);
	}

	public void deleteTicket(Principal principal, int ticketId) {
		requireAdmin(principal);
		String trxName = Trx.createTrxName("EKTDeleteTicket");
		Trx trx = Trx.get(trxName, true);
		try {
			// Access is checked inside the same transaction as the updates.
			validateTicketAccess(principal, ticketId, trxName);
			int updated = DB.executeUpdateEx(
					"UPDATE EKT_Ticket SET IsActive='N',Updated=CURRENT_TIMESTAMP,UpdatedBy=? "
							+ "WHERE EKT_Ticket_ID=? AND AD_Client_ID=0 AND IsActive='Y'",
					new Object[] { principal.adUserId, ticketId }, trxName);
			// Exactly one active ticket must be deactivated; zero means it was already removed,
			// and throwing here rolls back the link and conversation updates below.
			if (updated != 1)
				throw new IllegalArgumentException("El requerimiento ya no existe");
			DB.executeUpdateEx(
					"UPDATE EKT_TicketLink SET IsActive='N',Updated=CURRENT_TIMESTAMP,UpdatedBy=? "
							+ "WHERE EKT_Ticket_ID=? AND AD_Client_ID=0 AND IsActive='Y'",
					new Object[] { principal.adUserId, ticketId }, trxName);
			DB.executeUpdateEx(
					"UPDATE EKT_Conversation SET IsActive='N',Updated=CURRENT_TIMESTAMP,UpdatedBy=? "
							+ "WHERE EKT_Ticket_ID=? AND AD_Client_ID=0 AND IsActive='Y'",
					new Object[] { principal.adUserId, ticketId }, trxName);
			trx.commit(true);
			// The change event is raised only after commit, so listeners never observe a deletion
			// that is later rolled back.
			EurekaTasksEvents.changed(ticketId);
		} catch (Exception exception) {
			trx.rollback();
			// Runtime exceptions such as the validation errors above are rethrown as is so their
			// messages reach the caller; checked ones are wrapped.
			if (exception instanceof RuntimeException)
				throw (RuntimeException) exception;
			throw new IllegalStateException("No fue posible eliminar el requerimiento", exception);
		} finally {
			trx.close();
		}
	}

	public List<Map<String, Object>> listEmailClientRules(Principal principal) {
		requireAdmin(principal);
		return query("SELECT r.EKT_EmailClientRule_ID AS id,r.MatchType AS matchtype,r.MatchValue AS matchvalue,"
				+ "r.Target_AD_Client_ID AS clientid,c.Name AS clientname,r.Description AS description,r.IsActive AS isactive "
				+ "FROM EKT_EmailClientRule r JOIN AD_Client c ON c.AD_Client_ID=r.Target_AD_Client_ID "
				+ "WHERE r.AD_Client_ID=0 AND r.AD_Org_ID=0 "
				+ "ORDER BY CASE r.MatchType WHEN 'EMAIL' THEN 1 WHEN 'DOMAIN' THEN 2 ELSE 3 END,r.MatchValue");
	}

	public void saveEmailClientRule(Principal principal, Integer id, String type, String value, Integer clientId,
			String description, boolean active) {
		requireAdmin(principal);
		// Type is trimmed and upper-cased before comparison, so " domain " is accepted as DOMAIN.
		String normalizedType = type == null ? "" : type.trim().toUpperCase(Locale.ROOT);
		if (!"EMAIL".equals(normalizedType) && !"DOMAIN".equals(normalizedType)
				&& !"DEFAULT".equals(normalizedType))
			throw new IllegalArgumentException("Seleccione un tipo de coincidencia válido");
		if (clientId == null || clientId <= 0 || DB.getSQLValue(null,
				"SELECT COUNT(*) FROM AD_Client WHERE AD_Client_ID=? AND IsActive='Y'", clientId) != 1)
			throw new IllegalArgumentException("Seleccione una compañía activa");
		String cleanValue = "DEFAULT".equals(normalizedType) ? "*"
				: value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
		if (cleanValue.isEmpty())
			throw new IllegalArgumentException("Ingrese el correo o dominio");
		if ("EMAIL".equals(normalizedType) && !EMAIL_ADDRESS.matcher(cleanValue).matches())
			throw new IllegalArgumentException("Ingrese un correo electrónico válido");
		// A single leading @ is ignored only for validation; the stored value keeps it, so
		// "@example.com" passes and is saved with the @.
		if ("DOMAIN".equals(normalizedType)
				&& !cleanValue.replaceFirst("^@", "").matches("[a-z0-9.-]+\\.[a-z]{2,}"))
			throw new IllegalArgumentException("Ingrese un dominio válido, sin @");
		// A positive id updates an existing rule; anything else inserts a new one with an id from
		// ekt_emailclientrule_seq.
		if (id != null && id > 0) {
			int updated = DB.executeUpdateEx(
					"UPDATE EKT_EmailClientRule SET MatchType=?,MatchValue=?,Target_AD_Client_ID=?,"
							+ "Description=?,IsActive=?,Updated=CURRENT_TIMESTAMP,UpdatedBy=? "
							+ "WHERE EKT_EmailClientRule_ID=? AND AD_Client_ID=0 AND AD_Org_ID=0",
					new Object[] { normalizedType, cleanValue, clientId, truncate(description, 500),
							active ? "Y" : "N", principal.adUserId, id },
							null);
			// An update that touches no row means the rule id does not exist at client 0 and org
			// 0.
			if (updated != 1)
				throw new IllegalArgumentException("La regla ya no existe");
		} else {
			DB.executeUpdateEx(
					"INSERT INTO EKT_EmailClientRule(EKT_EmailClientRule_ID,AD_Client_ID,AD_Org_ID,"
							+ "MatchType,MatchValue,Target_AD_Client_ID,Description,IsActive,Created,"
							+ "CreatedBy,Updated,UpdatedBy) VALUES(nextval('ekt_emailclientrule_seq'),0,0,"
							+ "?,?,?,?,?,CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?)",
							new Object[] { normalizedType, cleanValue, clientId, truncate(description, 500),
									active ? "Y" : "N", principal.adUserId, principal.adUserId },
									null);
		}
	}

	public void deleteEmailClientRule(Principal principal, int id) {
		requireAdmin(principal);
		if (id <= 0)
			throw new IllegalArgumentException("La regla a eliminar es obligatoria");
		// Rules are soft deleted; deleting an already inactive or unknown id affects no rows and
		// raises no error.
		DB.executeUpdateEx("UPDATE EKT_EmailClientRule SET IsActive='N',Updated=CURRENT_TIMESTAMP,UpdatedBy=? "
				+ "WHERE EKT_EmailClientRule_ID=? AND AD_Client_ID=0 AND AD_Org_ID=0 AND IsActive='Y'",
				new Object[] { principal.adUserId, id }, null);
	}

}
