/*
 * Implements the ticket, chat, request and Gmail-ingestion operations of the EKT task module as
 * prepared SQL against iDempiere tables. Every ticket row lives under AD_Client_ID 0 and is tied
 * to a reporting company through Source_AD_Client_ID. Public operations check the Principal
 * through requirePrincipal, requireSupport or requireAdmin, and most reads splice in the predicate
 * built by ticketScope, so a caller sees only tickets of its company, organization and group.
 * Transactional writes open a named Trx, check access again inside it, lock the ticket row where
 * its state matters, record an EKT_TicketEvent, commit, and only then notify EurekaTasksEvents.
 * Repeated submissions are recognized through client message keys, advisory locks and ON CONFLICT
 * inserts, and attachment files written during a failed transaction are deleted again.
 */
package org.telnolia.eurekatasks;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.compiere.model.MClientCustomization;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;
import org.telnolia.ai.AssistantSecurity;
import org.telnolia.apps.form.dashboard.ABIRichText;
import org.telnolia.eurekatasks.EurekaTasksDtos.BoardResponse;
import org.telnolia.eurekatasks.EurekaTasksDtos.Principal;
import org.telnolia.eurekatasks.google.EurekaTasksGmailSyncService;

/** iDempiere persistence operations for EKT service tickets. */
public final class EurekaTasksService {
	/**
	 * Logger used by this class only for technical failures in ticket creation and for attachment
	 * previews that cannot be loaded.
	 */
	private static final CLogger LOG = CLogger.getCLogger(EurekaTasksService.class);
	/**
	 * AccessScope pairs an SQL predicate that uses positional placeholders with its values in the
	 * same order. Callers append the predicate after their own conditions and append the values
	 * after their own parameters. EMAIL_ADDRESS is case-insensitive. It is used with matches() to
	 * validate a whole rule value, and with find() to pull addresses out of free-form header text
	 * such as a display name followed by an address.
	 */
	static final class AccessScope { final String sql; final Object[] params; AccessScope(String s, Object[] p){sql=s;params=p;} }private static final Pattern EMAIL_ADDRESS = Pattern.compile("[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}",
			Pattern.CASE_INSENSITIVE);

	/**
	 * Seeds the CLIENT, QUICK, INTERNAL and CHAT boards with their statuses in one transaction and
	 * can be run repeatedly, because ensureBoard and ensureStatus skip rows that already exist.
	 * When seeding fails, the error is ignored as long as all four board values already exist
	 * under client 0. It surfaces as IllegalStateException only when fewer than four exist.
	 */
	public void ensureDefaults(Principal principal) {
		requireAdmin(principal);
		// Trx.get with createNew=true opens a fresh transaction under this generated name. Every
		// ensure* call below receives the name, so the whole seed commits or rolls back together.
		String trxName = Trx.createTrxName("EKTDefaults");
		Trx trx = Trx.get(trxName, true);
		try {
			// SeqNo sets the board order used by getBoard and defaultBoard. With these values the
			// order is CLIENT (10), CHAT (15), QUICK (20) and INTERNAL (30), so defaultBoard picks
			// CLIENT when no board is requested.
			int clientBoard = ensureBoard(principal, "CLIENT", "Requerimientos cliente", "Mesa de ayuda Eureka",
					"CLIENT", 10, trxName);
			ensureStatus(clientBoard, principal, "RECEIVED", "Requerimiento recibido", "#5b8def", 10, false, trxName);
			ensureStatus(clientBoard, principal, "DEVELOPMENT", "Técnico asignado en desarrollo", "#8068e8", 20, false,
					trxName);
			ensureStatus(clientBoard, principal, "VALIDATION", "Desarrollo terminado en validación funcional",
					"#14a6b8", 30, false, trxName);
			ensureStatus(clientBoard, principal, "CLIENT_CLOSE", "Cierre con cliente", "#2da66f", 40, false, trxName);
			// The final boolean becomes IsClosed. On non-chat boards, syncResolutionFromStatus
			// turns a move into an IsClosed='Y' status into ResolutionState CLOSED.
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
			// On the CHAT board, CLOSED is stored with IsClosed='N'. Chat resolution is derived
			// from the status Value rather than from IsClosed, and only FINISHED is flagged
			// closed, so overdue and active counters still count closed chats as open work.
			ensureStatus(chatBoard, principal, "CLOSED", "Cerrado", "#14a6b8", 20, false, trxName);
			ensureStatus(chatBoard, principal, "FINISHED", "Terminado", "#64748b", 30, true, trxName);
			// commit(true) throws when the commit fails, so a failed commit also reaches the
			// rollback and board-count check below.
			trx.commit(true);
		} catch (Exception exception) {
			trx.rollback();
			// The count runs with a null transaction, outside the transaction that was just rolled
			// back, so it sees only committed boards.
			if (DB.getSQLValue(null,
					"SELECT COUNT(*) FROM EKT_Board WHERE AD_Client_ID=0 AND Value IN ('CLIENT','QUICK','INTERNAL','CHAT')") < 4)
				throw new IllegalStateException("No fue posible inicializar Eureka Tasks", exception);
		} finally {
			trx.close();
		}
	}

	/**
	 * Returns the id of the board with this Value under client 0 when it exists, without changing
	 * its name, type or SeqNo. Otherwise it takes a new id from ekt_board_seq and inserts an
	 * active board with the principal as creator and updater.
	 */
	private int ensureBoard(Principal p, String value, String name, String desc, String type, int seq, String trx)
			throws SQLException {
		int id = DB.getSQLValue(trx, "SELECT EKT_Board_ID FROM EKT_Board WHERE AD_Client_ID=0 AND Value=?", value);
		if (id > 0)
			return id;
		// The id comes from the database sequence before the insert, so the method can return it
		// without reading the row back.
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

	/**
	 * Statuses are unique here only by board and Value. An existing status keeps its current name,
	 * color, order and closed flag, so changing those arguments has no effect on an installed
	 * database.
	 */
	private void ensureStatus(int board, Principal p, String value, String name, String color, int seq, boolean closed,
			String trx) throws SQLException {
		if (DB.getSQLValue(trx, "SELECT COUNT(*) FROM EKT_Status WHERE EKT_Board_ID=? AND Value=?", board, value) > 0)
			return;
		insertStatus(board, p, value, name, color, seq, closed, trx);
	}

	/**
	 * Full board view, with the ticket list included.
	 */
	public BoardResponse getBoard(Principal principal, Integer requested) {
		return getBoard(principal, requested, true);
	}

	/**
	 * Same board data as getBoard but with an empty ticket list, for callers that need only boards
	 * and statuses.
	 */
	public BoardResponse getBoardMetadata(Principal principal, Integer requested) {
		return getBoard(principal, requested, false);
	}

	/**
	 * A null or non-positive requested id falls back to defaultBoard. validateBoard then rejects a
	 * missing or inactive board, which includes a fallback that found no board.
	 */
	private BoardResponse getBoard(Principal principal, Integer requested, boolean includeTickets) {
		requirePrincipal(principal);
		int boardId = requested != null && requested > 0 ? requested : defaultBoard();
		validateBoard(boardId, null);
		BoardResponse response = new BoardResponse();
		// All active boards are returned regardless of the board selected, so the caller can show
		// a board switcher. Only the statuses of the selected board follow.
		response.boards = query(
				"SELECT EKT_Board_ID AS id,Value AS value,Name AS name,BoardType AS type FROM EKT_Board WHERE AD_Client_ID=0 AND IsActive='Y' ORDER BY SeqNo,EKT_Board_ID");
		response.statuses = query(
				"SELECT EKT_Status_ID AS id,EKT_Board_ID AS boardId,Value AS value,Name AS name,Color AS color,IsClosed AS closed FROM EKT_Status WHERE AD_Client_ID=0 AND EKT_Board_ID=? AND IsActive='Y' ORDER BY SeqNo,EKT_Status_ID",
				boardId);
		// The ticket list is filtered by the caller's ticketScope inside listTickets. The board
		// and status metadata above are not scoped per company.
		response.tickets = includeTickets ? listTickets(principal, boardId) : new ArrayList<Map<String, Object>>();
		return response;
	}

	public List<Map<String, Object>> listSourceClients(Principal principal) {
		requirePrincipal(principal);
		// Delegates to EurekaTasksWorkbenchService, which decides which companies this principal
		// can see.
		return new EurekaTasksWorkbenchService().listVisibleClients(principal);
	}

	public List<Map<String, Object>> listRequesterRoleTypes(Principal principal, String current) {
		requirePrincipal(principal);
		// Reads the allowed values of AD_Role.Type from its reference list and prefers the es_CL
		// translation when it is marked translated. An inactive value is included only when it
		// equals the current value, so an edit form can still show a value a ticket already has.
		// Active entries sort first. A blank current becomes null, and l.Value=NULL is never true,
		// so only active values remain.
		String sql = "SELECT l.Value AS value,COALESCE(NULLIF(t.Name,''),l.Name,l.Value) AS name,l.IsActive AS active "
				+ "FROM AD_Ref_List l JOIN AD_Column c ON c.AD_Reference_Value_ID=l.AD_Reference_ID "
				+ "JOIN AD_Table d ON d.AD_Table_ID=c.AD_Table_ID LEFT JOIN AD_Ref_List_Trl t "
				+ "ON t.AD_Ref_List_ID=l.AD_Ref_List_ID AND t.AD_Language='es_CL' AND t.IsTranslated='Y' AND t.IsActive='Y' "
				+ "WHERE d.TableName='AD_Role' AND d.IsActive='Y' AND c.ColumnName='Type' AND c.IsActive='Y' "
				+ "AND (l.IsActive='Y' OR l.Value=?) ORDER BY CASE WHEN l.IsActive='Y' THEN 0 ELSE 1 END,name,l.Value,l.AD_Ref_List_ID";return query(sql,
				normalizeRequesterRoleType(current));
	}

	/**
	 * Returns board tickets in the caller's scope, newest Updated first. lastDirection is the
	 * Direction of the most recent active Gmail message across the ticket's active conversations,
	 * with ties broken by message id. The document columns come from the lowest-id active link.
	 * The board id is the first parameter and the scope values follow, matching their order in the
	 * WHERE clause.
	 */
	public List<Map<String, Object>> listTickets(Principal principal, int boardId) {
		requirePrincipal(principal);
		validateBoard(boardId, null);
		AccessScope access = ticketScope(principal, "t");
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

	/**
	 * Admin-only list of at most 200 inbox entries in the current Gmail environment that could not
	 * be matched to a company, newest message date first.
	 */
	public List<Map<String, Object>> listUnmatchedGmail(Principal principal) {
		requireAdmin(principal);
		return query(
				"SELECT GmailMessageId AS gmailmessageid,FromAddress AS fromaddress,Subject AS subject,"
						+ "MessageDate AS messagedate,LastError AS lasterror,AttemptCount AS attemptcount "
						+ "FROM EKT_GmailInbox WHERE AD_Client_ID=0 AND EnvironmentKey=? AND IsActive='Y' "
						+ "AND Status='UNMATCHED' ORDER BY MessageDate DESC,Created DESC LIMIT 200",
						EurekaTasksGmailSyncService.environmentKey());
	}

	/**
	 * Soft-deletes an unmatched inbox entry by setting IsActive='N' for the current environment.
	 * An id that is already inactive, matched or unknown changes no row and raises no error.
	 */
	public void deleteUnmatchedGmail(Principal principal, String messageId) {
		requireAdmin(principal);
		if (blank(messageId))
			throw new IllegalArgumentException("El correo a eliminar es obligatorio");
		// The Status='UNMATCHED' condition keeps this call from hiding inbox entries that were
		// already linked to a ticket.
		DB.executeUpdateEx("UPDATE EKT_GmailInbox SET IsActive='N',Updated=CURRENT_TIMESTAMP,UpdatedBy=? "
				+ "WHERE EnvironmentKey=? AND GmailMessageId=? AND Status='UNMATCHED' AND IsActive='Y'",
				new Object[] { principal.adUserId, EurekaTasksGmailSyncService.environmentKey(), messageId }, null);
	}

	/**
	 * Admin-only soft deletion. In one transaction it deactivates the ticket, records a TRASHED
	 * event, and deactivates the ticket's links and conversations. trashedSql later relies on that
	 * TRASHED event to tell a trashed ticket from an archived one.
	 */
	public void deleteTicket(Principal principal, int ticketId) {
		requireAdmin(principal);
		String trxName = Trx.createTrxName("EKTDeleteTicket");
		Trx trx = Trx.get(trxName, true);
		try {
			// Access is checked inside the transaction, so the scope check and the deactivation
			// run in the same transaction.
			validateTicketAccess(principal, ticketId, trxName);
			int updated = DB.executeUpdateEx(
					"UPDATE EKT_Ticket SET IsActive='N',Updated=CURRENT_TIMESTAMP,UpdatedBy=? "
							+ "WHERE EKT_Ticket_ID=? AND AD_Client_ID=0 AND IsActive='Y'",
					new Object[] { principal.adUserId, ticketId }, trxName);
			// Exactly one active row must change. A concurrent delete or an already inactive
			// ticket gives 0 and is reported as a missing ticket, which rolls back the whole
			// operation.
			if (updated != 1)
				throw new IllegalArgumentException("El requerimiento ya no existe");
			insertEvent(principal, ticketId, "TRASHED", null, null, "Requerimiento enviado a la papelera", trxName);
			DB.executeUpdateEx(
					"UPDATE EKT_TicketLink SET IsActive='N',Updated=CURRENT_TIMESTAMP,UpdatedBy=? "
							+ "WHERE EKT_Ticket_ID=? AND AD_Client_ID=0 AND IsActive='Y'",
					new Object[] { principal.adUserId, ticketId }, trxName);
			DB.executeUpdateEx(
					"UPDATE EKT_Conversation SET IsActive='N',Updated=CURRENT_TIMESTAMP,UpdatedBy=? "
							+ "WHERE EKT_Ticket_ID=? AND AD_Client_ID=0 AND IsActive='Y'",
					new Object[] { principal.adUserId, ticketId }, trxName);
			trx.commit(true);
			// Runs only after the commit has succeeded, so a rolled-back deletion is never
			// announced.
			EurekaTasksEvents.changed(ticketId);
		} catch (Exception exception) {
			trx.rollback();
			// Runtime exceptions, including the security and argument errors above, are rethrown
			// unchanged. Only checked exceptions such as SQLException are wrapped.
			if (exception instanceof RuntimeException)
				throw (RuntimeException) exception;
			throw new IllegalStateException("No fue posible eliminar el requerimiento", exception);
		} finally {
			trx.close();
		}
	}

	/**
	 * Admin list of company-matching rules, including inactive ones, ordered EMAIL, DOMAIN,
	 * DEFAULT. This is the same precedence findGmailRule applies when it resolves a sender.
	 */
	public List<Map<String, Object>> listEmailClientRules(Principal principal) {
		requireAdmin(principal);
		return query("SELECT r.EKT_EmailClientRule_ID AS id,r.MatchType AS matchtype,r.MatchValue AS matchvalue,"
				+ "r.Target_AD_Client_ID AS clientid,c.Name AS clientname,r.Description AS description,r.IsActive AS isactive "
				+ "FROM EKT_EmailClientRule r JOIN AD_Client c ON c.AD_Client_ID=r.Target_AD_Client_ID "
				+ "WHERE r.AD_Client_ID=0 AND r.AD_Org_ID=0 "
				+ "ORDER BY CASE r.MatchType WHEN 'EMAIL' THEN 1 WHEN 'DOMAIN' THEN 2 ELSE 3 END,r.MatchValue");
	}

	/**
	 * Creates or updates a rule that maps a sender to a target company. The type is upper-cased,
	 * and the value is trimmed and lower-cased. DEFAULT always stores "*", whatever value is
	 * passed. The target company must exist and be active.
	 */
	public void saveEmailClientRule(Principal principal, Integer id, String type, String value, Integer clientId,
			String description, boolean active) {
		requireAdmin(principal);
		String normalizedType = type == null ? "" : type.trim().toUpperCase(Locale.ROOT);
		if (!"EMAIL".equals(normalizedType) && !"DOMAIN".equals(normalizedType)
				&& !"DEFAULT".equals(normalizedType))
			throw new IllegalArgumentException("Seleccione un tipo de coincidencia válido");
		if (clientId == null || clientId <= 0 || DB.getSQLValue(null,
				"SELECT COUNT(*) FROM AD_Client WHERE AD_Client_ID=? AND IsActive='Y'", clientId) != 1)
			throw new IllegalArgumentException("Seleccione una compañía activa");
		// Lower-casing here matches findGmailRule, which compares lower(trim(MatchValue)) with the
		// lower-cased sender address.
		String cleanValue = "DEFAULT".equals(normalizedType) ? "*"
				: value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
		if (cleanValue.isEmpty())
			throw new IllegalArgumentException("Ingrese el correo o dominio");
		if ("EMAIL".equals(normalizedType) && !EMAIL_ADDRESS.matcher(cleanValue).matches())
			throw new IllegalArgumentException("Ingrese un correo electrónico válido");
		// replaceFirst drops one leading @ before the pattern test, so a domain typed with a
		// leading @ is accepted and stored with it. findGmailRule strips the leading @ again when
		// it matches, so both forms resolve the same.
		if ("DOMAIN".equals(normalizedType)
				&& !cleanValue.replaceFirst("^@", "").matches("[a-z0-9.-]+\\.[a-z]{2,}"))
			throw new IllegalArgumentException("Ingrese un dominio válido, sin @");
		// The update has no IsActive filter, so saving a soft-deleted rule with active=true brings
		// it back.
		if (id != null && id > 0) {
			int updated = DB.executeUpdateEx(
					"UPDATE EKT_EmailClientRule SET MatchType=?,MatchValue=?,Target_AD_Client_ID=?,"
							+ "Description=?,IsActive=?,Updated=CURRENT_TIMESTAMP,UpdatedBy=? "
							+ "WHERE EKT_EmailClientRule_ID=? AND AD_Client_ID=0 AND AD_Org_ID=0",
					new Object[] { normalizedType, cleanValue, clientId, truncate(description, 500),
							active ? "Y" : "N", principal.adUserId, id },
							null);
			// Zero updated rows means the id does not exist as a system-level rule.
			if (updated != 1)
				throw new IllegalArgumentException("La regla ya no existe");
		} else {
			// The new id is taken with nextval inside the INSERT, because nothing else needs the
			// id.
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

	/**
	 * Soft-deletes a rule. The IsActive='Y' filter turns a repeated delete into a silent no-op.
	 */
	public void deleteEmailClientRule(Principal principal, int id) {
		requireAdmin(principal);
		if (id <= 0)
			throw new IllegalArgumentException("La regla a eliminar es obligatoria");
		DB.executeUpdateEx("UPDATE EKT_EmailClientRule SET IsActive='N',Updated=CURRENT_TIMESTAMP,UpdatedBy=? "
				+ "WHERE EKT_EmailClientRule_ID=? AND AD_Client_ID=0 AND AD_Org_ID=0 AND IsActive='Y'",
				new Object[] { principal.adUserId, id }, null);
	}

    /**
     * Holds the window to open for a linked document and the label shown for it. A windowId of 0
     * means no window is known.
     */
    private static final class DocumentReference {
        final int windowId;
        final String label;

        DocumentReference(int windowId, String label) {
            this.windowId = windowId;
            this.label = label;
        }
    }


    /**
     * Loads one ticket in the caller's scope. The inner joins to board, status and source company
     * mean a ticket whose source company row is missing is reported as nonexistent. When a
     * document is linked, its label is built through authorizedDocumentReference. That method
     * falls back to ContextTitle instead of failing when the current session cannot read the
     * document.
     */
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
            // The ticket id takes placeholder 1, so the scope values start at placeholder 2.
            for (int i = 0; i < scope.params.length; i++) ps.setObject(i + 2, scope.params[i]);
            try (ResultSet rs = ps.executeQuery()) {
                // A ticket outside the caller's scope and a ticket that does not exist give the
                // same error, so the message does not reveal that an out-of-scope ticket exists.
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
                // nullableInt keeps SQL NULL as null instead of the 0 that getInt returns, so an
                // unassigned ticket is not mistaken for user 0.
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
                // The reference is resolved only when both table and record are present. A link
                // with only one of them keeps the raw ids and gets no label.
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

    /**
     * Lists the active events of an accessible ticket, newest first. Events whose CreatedBy has no
     * AD_User row are shown as 'Sistema'. The scope predicate is applied to the joined ticket, so
     * events of out-of-scope tickets are never returned.
     */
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
                    // Positional getters follow the SELECT column order, so a column added to the
                    // query must keep these indexes in step.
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

    /**
     * Support-only list of people that can be assigned. The visibility rules live in
     * EurekaTasksWorkbenchService.
     */
    public List<Map<String, Object>> listAssignableUsers(EurekaTasksDtos.Principal p) {
        requireSupport(p);
        return new EurekaTasksWorkbenchService().listVisiblePeople(p);
    }

    /**
     * Computes all dashboard counters in one scoped aggregate pass with COUNT FILTER. Overdue,
     * due-today, due-in-7-days, active, high-priority and unassigned count only tickets whose
     * status is not closed. Unread and unanswered count closed ones too. Unanswered means the
     * latest Gmail message of the ticket is incoming. dueNext7 starts strictly after now, so an
     * item due in one hour counts there and in dueToday, but not as overdue.
     */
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
            // This query has no leading parameter of its own, so the scope values start at
            // placeholder 1.
            for (int i = 0; i < scope.params.length; i++) ps.setObject(i + 1, scope.params[i]);
            try (ResultSet rs = ps.executeQuery()) {
                // An aggregate without GROUP BY returns exactly one row even when no ticket
                // matches, so the result of next() is not checked.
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

    /**
     * Lists closed tickets in scope across all boards, grouped by company name and then most
     * recent first. The constant 'Y' statusClosed and NULL lastDirection keep the row shape the
     * same as listTickets, so callers can render both with one view.
     */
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

    /**
     * Returns at most eight open tickets due within the next seven days, earliest first. There is
     * no lower bound, so overdue tickets appear too and sort first.
     */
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

    /**
     * Counts open tickets per active system user for the team view. Users hidden by
     * EKT_EntityVisibility for the principal's client and organization are excluded. With no
     * visibility row a user is shown. The ticket conditions and the scope predicate sit in the
     * LEFT JOIN's ON clause, so they filter which tickets are counted without dropping users. A
     * user with no matching tickets still appears with count 0.
     */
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
        // The parameter order follows the SQL: the visibility join's client and org first, then
        // the scope values inside the ticket join.
        return query(sql, concat(new Object[] { p.clientId, p.orgId }, scope.params));
    }

    /**
     * Marks a ticket read without touching Updated. Boards sorted by Updated keep their order, and
     * updateTicket's expectedUpdated check is not tripped by someone only reading the ticket.
     */
    public void markTicketRead(EurekaTasksDtos.Principal p, int ticketId) {
        requirePrincipal(p);
        validateTicketAccess(p, ticketId, null);
        DB.executeUpdateEx("UPDATE EKT_Ticket SET IsRead='Y',UpdatedBy=? WHERE EKT_Ticket_ID=? AND AD_Client_ID=0 AND IsActive='Y'",
                new Object[] { p.adUserId, ticketId }, null);
    }

    /**
     * Adds a comment of at most 1000 characters after trimming. Access and the FINISHED state are
     * checked once before the transaction, so bad requests fail fast, and again inside the
     * transaction, where the insert runs.
     */
    public void addComment(EurekaTasksDtos.Principal p, int ticketId, String comment) {
        requirePrincipal(p);
        validateTicketAccess(p, ticketId, null);
        requireWritableTicket(ticketId, null);
        if (blank(comment)) throw new IllegalArgumentException("El comentario no puede estar vacío");
        String clean = comment.trim();
        if (clean.length() > 1000) throw new IllegalArgumentException("El comentario no puede superar 1000 caracteres");
        String trx = Trx.createTrxName("EKTComment");
        Trx transaction = Trx.get(trx, true);
        try {
            validateTicketAccess(p, ticketId, trx);
            requireWritableTicket(ticketId, trx);
            insertEvent(p, ticketId, "COMMENT", null, null, clean, trx);
            // Touching Updated moves the ticket to the top of Updated-ordered lists. It also makes
            // later updates with an older expectedUpdated fail as concurrent edits.
            DB.executeUpdateEx("UPDATE EKT_Ticket SET Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_Ticket_ID=? AND AD_Client_ID=0",
                    new Object[] { p.adUserId, ticketId }, trx);
            transaction.commit(true);
            EurekaTasksEvents.changed(ticketId);
        } catch (Exception e) {
            transaction.rollback();
            if (e instanceof RuntimeException) throw (RuntimeException) e;
            throw new IllegalStateException("No fue posible agregar el comentario", e);
        } finally {
            transaction.close();
        }
    }

    /**
     * Moves a CLIENT-board ticket from RECEIVED to the board's active DEVELOPMENT status once it
     * has both an OwnerUser_ID and a DueDate. The whole condition is one UPDATE ... FROM, so a
     * ticket in any other state, on another board, or missing either field changes no row. The
     * status-change event is written only when exactly one row moved. The caller's transaction
     * name is used, so it commits with the caller's work.
     */
    static void advanceAssignedTicket(int ticketId, int userId, String trxName) {
        int changed = DB.executeUpdateEx("UPDATE adempiere.EKT_Ticket t SET EKT_Status_ID=ns.EKT_Status_ID,"
                + "Updated=CURRENT_TIMESTAMP,UpdatedBy=? FROM adempiere.EKT_Status old,adempiere.EKT_Status ns,"
                + "adempiere.EKT_Board b WHERE t.EKT_Ticket_ID=? AND old.EKT_Status_ID=t.EKT_Status_ID "
                + "AND b.EKT_Board_ID=t.EKT_Board_ID AND b.Value='CLIENT' AND old.Value='RECEIVED' "
                + "AND ns.EKT_Board_ID=t.EKT_Board_ID AND ns.Value='DEVELOPMENT' AND ns.IsActive='Y' "
                + "AND t.OwnerUser_ID IS NOT NULL AND t.DueDate IS NOT NULL AND t.IsActive='Y'",
                new Object[] {userId, ticketId}, trxName);
        if (changed == 1)
            DB.executeUpdateEx("INSERT INTO adempiere.EKT_TicketEvent(EKT_TicketEvent_ID,AD_Client_ID,AD_Org_ID,"
                    + "EKT_Ticket_ID,EventType,Description,IsActive,Created,CreatedBy,Updated,UpdatedBy) VALUES("
                    + "nextval('adempiere.ekt_ticketevent_seq'),0,0,?,'STATUS_CHANGED',"
                    + "'Paso a desarrollo por asignación de consultor y fecha','Y',"
                    + "CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?)",
                    new Object[] {ticketId, userId, userId}, trxName);
    }

    /**
     * Support-only full edit of an existing ticket. A blank body format defaults to HTML here,
     * whereas creation defaults to TEXT, and the body is sanitized before the transaction opens.
     * Inside the transaction the row is locked, optimistic concurrency is checked, references are
     * validated, one UPDATE is executed, and an audit event is written for each field whose value
     * changed.
     */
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
            // loadTicketForUpdate takes a row lock (FOR UPDATE OF t), so the old values read here
            // stay valid until commit and concurrent editors queue behind this one.
            EurekaTasksDtos.TicketDetail old = loadTicketForUpdate(p, r.ticketId, trx);
            requireWritableTicket(r.ticketId, trx);
            // When the editor sent the Updated value it loaded, any later change by someone else
            // makes the timestamps differ, and the save is refused before anything is written.
            if (r.expectedUpdated != null && !r.expectedUpdated.equals(old.updated))
                throw new IllegalStateException(
                        "El ticket cambió mientras lo editaba. Recargue el detalle antes de guardar nuevamente.");
            validateStatus(r.statusId, old.boardId, trx);
            // sourceClient falls back to the principal's own company when none is requested, and
            // rejects other companies for principals that cannot view all clients.
            int client = sourceClient(p, r.sourceClientId);
            validateSource(client, 0, trx);
            validateVisibleClientChange(p, client, old.sourceClientId, trx);
            // Moving a ticket to another company re-checks its linked document against the new
            // company, so a link cannot point at a record of a company the ticket no longer
            // belongs to.
            if (client != old.sourceClientId && old.documentTableId != null && old.documentRecordId != null)
                validateDocument(p, client, old.documentTableId, old.documentRecordId, old.documentWindowId);
            // The current assignee passes even when no longer visible, so saving an unrelated
            // field does not fail because of an unchanged assignment.
            validateAssignableUser(p, r.assignedUserId, old.assignedUserId, trx);
            r.requesterRoleType = normalizeRequesterRoleType(r.requesterRoleType);
            validateRequesterRoleType(r.requesterRoleType, old.requesterRoleType, trx);
            String newStatus = lookupName("EKT_Status", "EKT_Status_ID", r.statusId, trx);
            String newAssignee = positive(r.assignedUserId)
                    ? lookupName("AD_User", "AD_User_ID", r.assignedUserId, trx)
                    : "Sin asignar";
            // Source_AD_Org_ID is reset to 0 only when the company changes. The CASE compares the
            // row's old Source_AD_Client_ID with the new value. For example, old company 11 and
            // new company 12 give org 0, while keeping company 11 keeps the org. For that
            // comparison the client is bound twice, at placeholders 4 and 5.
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
                // Zero rows means the Updated timestamp no longer matches, reported with the same
                // reload message as the earlier check.
                if (ps.executeUpdate() != 1)
                    throw new IllegalStateException(
                            "El ticket cambió mientras lo editaba. Recargue el detalle antes de guardar nuevamente.");
            }
            // Keep the active links on the ticket's new source company.
            if (client != old.sourceClientId) {
                // Links are moved to the new company with organization 0, the same reset applied
                // to the ticket itself.
                String linkSql = "UPDATE EKT_TicketLink SET Source_AD_Client_ID=?,Source_AD_Org_ID=0,"
                        + "Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_Ticket_ID=? AND IsActive='Y'";
                DB
                        .executeUpdateEx(
                                linkSql, new Object[] { client, p.adUserId,
                                        r.ticketId },
                                trx);
            }
            // The resolution fields are recomputed only when the status actually changed, so
            // re-saving a ticket does not rewrite ClosedAt or AutoFinishAt.
            if (old.statusId != r.statusId)
                syncResolutionFromStatus(p, r.ticketId, r.statusId, trx);
            // Each auditChange writes an event only when old and new values differ, so a save that
            // changes nothing records no field events.
            auditChange(p, r.ticketId, "TITLE_CHANGED", old.title, r.title, "Título actualizado", trx);
            auditChange(p, r.ticketId, "CLIENT_CHANGED", old.clientName,
                    lookupName("AD_Client", "AD_Client_ID", client, trx), "Empresa actualizada", trx);
            // The description event stores no old or new values, because bodies can be long HTML.
            // Only the fact that it changed is recorded.
            if (!same(old.description, r.description))
                insertEvent(p, r.ticketId, "DESCRIPTION_CHANGED", null, null, "Descripción actualizada", trx);
            auditChange(p, r.ticketId, "IMPORTANT_CHANGED", old.important ? "Y" : "N",
                    r.important ? "Y" : "N", "Marca Importante actualizada", trx);
            auditChange(p, r.ticketId, "URGENT_CHANGED", old.urgent ? "Y" : "N",
                    r.urgent ? "Y" : "N", "Marca Urgente actualizada", trx);
            auditChange(p, r.ticketId, "AREA_CHANGED", old.area, r.area, "Área actualizada", trx);
            auditChange(p, r.ticketId, "REQUESTER_ROLE_TYPE_CHANGED", old.requesterRoleType,
                    r.requesterRoleType, "Tipo del solicitante actualizado", trx);
            // Both sides use the 'Sin asignar' label for no assignee, so leaving a ticket
            // unassigned is not audited as a change.
            auditChange(p, r.ticketId, "ASSIGNEE_CHANGED", blank(old.assignedUserName) ? "Sin asignar" : old.assignedUserName,
                    newAssignee, "Técnico actualizado", trx);
            auditChange(p, r.ticketId, "DUE_DATE_CHANGED", string(old.dueDate), string(r.dueDate),
                    "Fecha compromiso actualizada", trx);
            auditChange(p, r.ticketId, "STATUS_CHANGED", old.statusName, newStatus, "Estado actualizado", trx);
            // Runs after the status audit, so even when the editor left the ticket in RECEIVED,
            // setting owner and due date can still move it to DEVELOPMENT with its own event in
            // the same transaction.
            advanceAssignedTicket(r.ticketId, p.adUserId, trx);
            transaction.commit(true);
            EurekaTasksEvents.changed(r.ticketId);
        } catch (Exception e) {
            transaction.rollback();
            if (e instanceof RuntimeException)
                throw (RuntimeException) e;
            throw new IllegalStateException("No fue posible actualizar el ticket", e);
        } finally {
            transaction.close();
        }
    }

    /**
     * Reads the fields updateTicket needs to compare, audit and validate, restricted to the
     * caller's scope. The row is locked until the surrounding transaction ends. The first active
     * link supplies the document columns used for cross-company re-validation.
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

    /**
     * Creates a ticket from a full request. Board, status, company and assignee may come from the
     * caller, subject to the checks in createTicketForAuthorizedPrincipal.
     */
    public EurekaTasksDtos.IdResponse createTicket(EurekaTasksDtos.Principal p, EurekaTasksDtos.TicketRequest r) {
        requirePrincipal(p);
        validateTicketRequest(r);
        return createTicketForAuthorizedPrincipal(p, r, false);
    }

    /** Creates a normal request for the active company, independent of the employee ticket role. */
    public EurekaTasksDtos.IdResponse createCompanyRequest(EurekaTasksDtos.Principal p,
            EurekaTasksDtos.TicketRequest r) {
        // Uses isValidPrincipal directly, with its own message, and skips the support checks, so
        // any valid user of the company can file a request.
        if (!EurekaTasksSecurity.isValidPrincipal(p))
            throw new SecurityException("El usuario no tiene un rol activo en la compañía actual");
        if (r == null)
            throw new IllegalArgumentException("Debe indicar los datos del requerimiento");
        // Company, requester, role type, board, type and channel come from the principal and fixed
        // values, not from the request, so a caller cannot file into another company or board. A
        // null status and assignee make the ticket start unassigned in the board's first status.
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

    /**
     * Shared creation path. Everything that can be checked without writing is validated first with
     * no transaction: key format, body format, company visibility, organization, board, status,
     * optional references and document. A single transaction then inserts the ticket, the CREATED
     * event, the optional link, and for requests the first message with its attachments.
     */
    private EurekaTasksDtos.IdResponse createTicketForAuthorizedPrincipal(EurekaTasksDtos.Principal p,
            EurekaTasksDtos.TicketRequest r, boolean companyRequest) {
        validateTicketRequest(r);
        // A client request key is 1 to 60 letters, digits or hyphens. It is later prefixed with
        // "request:" for the lock and the message key.
        if (!blank(r.clientRequestKey)
                && !r.clientRequestKey.matches("[A-Za-z0-9-]{1,60}"))
            throw new IllegalArgumentException("La clave del requerimiento no es válida");
        r.bodyFormat = normalizeBodyFormat(r.bodyFormat);
        r.description = normalizeBody(r.description, r.bodyFormat);
        int clientId = sourceClient(p, r.sourceClientId);
        // A current value of -1 never equals a real company id, so support users are always
        // checked for visibility of the chosen company on creation.
        validateVisibleClientChange(p, clientId, -1, null);
        // A null organization means organization 0, which validateSource accepts without an org
        // lookup.
        int orgId = r.sourceOrgId == null ? 0 : r.sourceOrgId.intValue();
        validateSource(clientId, orgId, null);
        int boardId = companyRequest ? clientRequestBoard()
                : r.boardId > 0 ? r.boardId : defaultBoard();
        validateBoard(boardId, null);
        // A null or non-positive status falls back to the board's first active status by SeqNo,
        // for example RECEIVED on the CLIENT board.
        int statusId = r.statusId != null && r.statusId.intValue() > 0 ? r.statusId.intValue() : firstStatus(boardId);
        validateStatus(statusId, boardId, null);
        validateOptionalReferences(p, clientId, r);
        if (positive(r.documentTableId) || positive(r.documentRecordId))
            validateDocument(p, clientId, r.documentTableId, r.documentRecordId, r.documentWindowId);

        String trx = Trx.createTrxName("EKTTicket");
        Trx transaction = Trx.get(trx, true);
        List<Path> savedFiles = new ArrayList<>();
        try {
            // For keyed company requests, the advisory lock serializes concurrent submissions with
            // the same user, company and key. After it, a submission that was already stored is
            // found and returned instead of creating a second ticket.
            if (companyRequest && !blank(r.clientRequestKey)) {
                lockChatCreation(p, clientId, "request:" + r.clientRequestKey, trx);
                EurekaTasksDtos.IdResponse existing = findInitialRequestReplay(p, clientId, r, trx);
                if (existing != null) {
                    // The replay path commits only to release the lock, because nothing was
                    // written.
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
            // A request gets a conversation and first message when it has a description,
            // attachments or a key. The key case makes the message carry "request:"+key, which is
            // what findInitialRequestReplay searches for.
            if ("REQUEST".equalsIgnoreCase(r.ticketType)
                    && (!blank(r.description) || (r.attachments != null && !r.attachments.isEmpty())
                            || !blank(r.clientRequestKey))) {
                int conversationId = ensureMessageConversation(p, response.id, "REQUEST", r.title, trx);
                // When only attachments were sent, the first message gets a fixed text, because
                // the attachments must hang off a message.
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
            // Files written by insertRequestAttachments before the failure are deleted. A delete
            // that fails is added to e as a suppressed exception and does not replace it.
            deleteFiles(savedFiles, e);
            // Only IllegalArgumentException passes through unchanged. Every other failure,
            // including SecurityException, is logged with the request context and wrapped as
            // IllegalStateException.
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

    /**
     * Support-only status change on the ticket's own board. Board and current status are read
     * inside the transaction after access and the FINISHED state are checked. validateStatus
     * rejects a status that belongs to another board.
     */
    public void moveTicket(EurekaTasksDtos.Principal p, int ticketId, int newStatusId) {
        requireSupport(p);
        String trx = Trx.createTrxName("EKTMove");
        Trx transaction = Trx.get(trx, true);
        try {
            validateTicketAccess(p, ticketId, trx);
            requireWritableTicket(ticketId, trx);
            // A non-positive result from either lookup is treated as a missing or inactive ticket.
            int boardId = DB.getSQLValue(trx,
                    "SELECT EKT_Board_ID FROM EKT_Ticket WHERE EKT_Ticket_ID=? AND AD_Client_ID=0 AND IsActive='Y'",
                    ticketId);
            // A missing or inactive ticket yields a non-positive value from these lookups, which
            // the next check turns into an error.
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
                if (ps.executeUpdate() != 1)
                    throw new IllegalArgumentException("No se encontró el ticket");
            }
            // Recomputes ResolutionState, ClosedAt and AutoFinishAt for the new status before the
            // event is written, in the same transaction.
            syncResolutionFromStatus(p, ticketId, newStatusId, trx);
            // The event stores raw status ids as text, not status names as updateTicket does.
            insertEvent(p, ticketId, "STATUS_CHANGED", Integer.toString(oldStatus),
                    Integer.toString(newStatusId), "Cambio de estado", trx);
            transaction.commit(true);
            EurekaTasksEvents.changed(ticketId);
        } catch (Exception e) {
            transaction.rollback();
            if (e instanceof RuntimeException)
                throw (RuntimeException) e;
            throw new IllegalStateException("No fue posible mover el ticket", e);
        } finally {
            transaction.close();
        }
    }

	/**
	 * Starts a chat ticket on the CHAT board in its OPEN status, with its conversation and first
	 * message in one transaction. The message is checked as blank again after normalization,
	 * because sanitized HTML can end up empty. The 10000-character limit applies to the normalized
	 * text. Non-support users also need task consultations enabled for their company.
	 */
	public EurekaTasksDtos.IdResponse createChat(EurekaTasksDtos.Principal p, EurekaTasksDtos.ChatRequest r) {
		requirePrincipal(p);
		if (r == null || blank(r.message))
			throw new IllegalArgumentException("Escribe el primer mensaje del chat");
		r.bodyFormat = normalizeBodyFormat(r.bodyFormat);
		r.message = normalizeBody(r.message, r.bodyFormat);
		if (blank(r.message))
			throw new IllegalArgumentException("Escribe el primer mensaje del chat");
		if (r.message.length() > 10000)
			throw new IllegalArgumentException("El mensaje no puede superar 10.000 caracteres");
		int boardId = DB.getSQLValue(null,
				"SELECT EKT_Board_ID FROM EKT_Board WHERE AD_Client_ID=0 AND Value='CHAT' AND IsActive='Y'");
		// A missing CHAT board is a configuration error, not a user error. statusId below likewise
		// throws when the board has no active OPEN status.
		if (boardId <= 0)
			throw new IllegalStateException("Falta configurar el tablero de chats");
		int statusId = statusId(boardId, "OPEN", null);
		int sourceClientId = p.sourceClientId;
		// A negative source organization is treated as organization 0.
		int sourceOrgId = Math.max(0, p.sourceOrgId);
		/* Support users are not subject to the client's consultation setting. */
		if (!p.isSupport())
			requireTaskConsultationsEnabled(sourceClientId);
		validateSource(sourceClientId, sourceOrgId, null);
		if (positive(r.documentTableId) || positive(r.documentRecordId))
			validateDocument(p, sourceClientId, r.documentTableId, r.documentRecordId, r.documentWindowId);
		EurekaTasksDtos.TicketRequest tr = new EurekaTasksDtos.TicketRequest();
		// Without a title, the chat is named after the requester's name.
		tr.title = blank(r.title) ? "Consulta de " + p.name : r.title.trim();
		tr.description = r.message;
		tr.bodyFormat = r.bodyFormat;
		tr.priority = "MEDIUM";
		tr.area = "General";
		tr.requesterUserId = p.adUserId;
		tr.requesterName = p.name;
		tr.requesterRoleType = requesterRoleType(p, null);
		tr.documentTableId = r.documentTableId;
		tr.documentRecordId = r.documentRecordId;
		tr.documentWindowId = r.documentWindowId;
		tr.ticketType = "CHAT";
		tr.originChannel = "CHAT";
		tr.contextTitle = r.contextTitle;
		tr.contextSnapshot = r.contextSnapshot;
		/* The ticket, conversation and initial message must commit together. */
		String trx = Trx.createTrxName("EKTChat");
		Trx t = Trx.get(trx, true);
		try {
			// Without a client message key there is no replay protection, and every call creates a
			// new chat.
			if (!blank(r.clientMessageKey)) {
				/*
				 * Serialize creation per source/key and return the already created chat
				 * when the same key arrives again.
				 */
				lockChatCreation(p, sourceClientId, r.clientMessageKey, trx);
				EurekaTasksDtos.IdResponse existing = findInitialChatReplay(p, sourceClientId, r.clientMessageKey,
						r.message, trx);
				if (existing != null) {
					// The stored chat is returned only if the caller can still see it. The commit
					// releases the advisory lock.
					validateTicketAccess(p, existing.id, trx);
					t.commit(true);
					return existing;
				}
			}
			EurekaTasksDtos.IdResponse created = insertTicket(p, tr, boardId, statusId, sourceClientId, sourceOrgId,
					trx);
			if (positive(r.documentTableId))
				insertLink(p, created.id, sourceClientId, sourceOrgId, r.documentTableId, r.documentRecordId,
						r.documentWindowId, trx);
			// The conversation key is random, generated from md5 of random() and clock_timestamp()
			// inside the INSERT.
			int cid = next("ekt_conversation_seq", trx);
			String sqlConversation = "INSERT INTO EKT_Conversation(EKT_Conversation_ID,AD_Client_ID,AD_Org_ID,EKT_Ticket_ID,Channel,ConversationKey,Subject,IsActive,Created,CreatedBy,Updated,UpdatedBy) VALUES(?,0,0,?,'CHAT',md5(random()::text||clock_timestamp()::text),?,'Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?)";
			try (PreparedStatement ps = DB.prepareStatement(sqlConversation, trx)) {
				ps.setInt(1, cid);
				ps.setInt(2, created.id);
				ps.setString(3, truncate(tr.title, 500));
				ps.setInt(4, p.adUserId);
				ps.setInt(5, p.adUserId);
				ps.executeUpdate();
			}
			// The first message carries the client message key, which is how findInitialChatReplay
			// recognizes a repeated submission.
			int mid = insertChatMessage(p, cid, r.message, r.clientMessageKey, r.bodyFormat, trx);
			// The creator becomes a participant who has read up to their own message. finishChat
			// later accepts that participation.
			upsertParticipant(p, created.id, mid, true, trx);
			// Arms the unanswered-chat alert seven minutes after creation. IS NULL leaves an alert
			// time that is already set untouched.
			DB.executeUpdateEx(
					"UPDATE EKT_Ticket SET UnansweredAlertEligibleAt=CURRENT_TIMESTAMP+INTERVAL '7 minutes' WHERE EKT_Ticket_ID=? AND UnansweredAlertEligibleAt IS NULL",
					new Object[] { created.id }, trx);
			insertEvent(p, created.id, "CHAT_CREATED", null, created.code, "Chat creado", trx);
			t.commit(true);
			EurekaTasksEvents.changed(created.id);
			return created;
		} catch (Exception ex) {
			t.rollback();
			if (ex instanceof RuntimeException)
				throw (RuntimeException) ex;
			throw new IllegalStateException("No fue posible crear el chat", ex);
		} finally {
			t.close();
		}
	}

	/**
	 * Appends a message to the ticket's first active CHAT conversation. The ticket row is locked
	 * when its state is read. Messages to FINISHED chats are refused. A support reply to a CLOSED
	 * chat leaves it closed, while a client reply reopens it.
	 */
	public EurekaTasksDtos.IdResponse addChatMessage(EurekaTasksDtos.Principal p, EurekaTasksDtos.ChatMessageRequest r) {
		requirePrincipal(p);
		if (r == null || r.ticketId <= 0 || blank(r.message))
			throw new IllegalArgumentException("El mensaje es obligatorio");
		/* Normalize the body before validating it. */
		r.bodyFormat = normalizeBodyFormat(r.bodyFormat);
		r.message = normalizeBody(r.message, r.bodyFormat);
		if (blank(r.message))
			throw new IllegalArgumentException("El mensaje es obligatorio");
		if (r.message.length() > 10000)
			throw new IllegalArgumentException("El mensaje no puede superar 10.000 caracteres");
		String trx = Trx.createTrxName("EKTChatMessage");
		Trx t = Trx.get(trx, true);
		try {
			validateTicketAccess(p, r.ticketId, trx);
			String state = DB.getSQLValueString(trx,
					"SELECT ResolutionState FROM EKT_Ticket WHERE EKT_Ticket_ID=? FOR UPDATE", r.ticketId);
			if ("FINISHED".equals(state))
				throw new IllegalStateException("El chat está terminado y es de solo lectura");
			int cid = DB.getSQLValue(trx,
					"SELECT EKT_Conversation_ID FROM EKT_Conversation WHERE EKT_Ticket_ID=? AND Channel='CHAT' AND IsActive='Y' ORDER BY EKT_Conversation_ID LIMIT 1",
					r.ticketId);
			if (cid <= 0)
				throw new IllegalArgumentException("El chat no tiene una conversación activa");
			/* A client reply reopens a closed chat. */
			if ("CLOSED".equals(state) && !p.isSupport())
				reopenChatInternal(p, r.ticketId, "Respuesta del cliente", trx);
			// A repeated client key with the same body returns the earlier message id instead of
			// inserting again.
			int mid = insertChatMessage(p, cid, r.message, r.clientMessageKey, r.bodyFormat, trx);
			upsertParticipant(p, r.ticketId, mid, true, trx);
			DB.executeUpdateEx("UPDATE EKT_Ticket SET Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_Ticket_ID=?",
					new Object[] { p.adUserId, r.ticketId }, trx);
			t.commit(true);
			EurekaTasksEvents.changed(r.ticketId);
			// The returned IdResponse carries the message id and, as its code, the ticket id as
			// text.
			return new EurekaTasksDtos.IdResponse(mid, Integer.toString(r.ticketId));
		} catch (Exception ex) {
			t.rollback();
			if (ex instanceof RuntimeException)
				throw (RuntimeException) ex;
			throw new IllegalStateException("No fue posible enviar el mensaje", ex);
		} finally {
			t.close();
		}
	}

	/**
	 * Returns active messages with an id greater than afterMessageId, oldest first. Passing 0
	 * returns the whole chat, and passing the last id seen returns only newer messages. Before
	 * listing, the caller's participant row is advanced to the latest message, so a read marks the
	 * chat read.
	 */
	public List<Map<String, Object>> listChatMessages(EurekaTasksDtos.Principal p, int ticketId, int afterMessageId) {
		requirePrincipal(p);
		validateTicketAccess(p, ticketId, null);
		markChatRead(p, ticketId);
		return query(
				"SELECT m.EKT_ChatMessage_ID AS id,m.AuthorName AS author,m.AuthorSide AS side,m.BodyText AS body,"
						+ "COALESCE(m.BodyFormat,'TEXT') AS bodyformat,m.Created AS created FROM EKT_ChatMessage m "
						+ "JOIN EKT_Conversation c ON c.EKT_Conversation_ID=m.EKT_Conversation_ID "
						+ "WHERE c.EKT_Ticket_ID=? AND m.EKT_ChatMessage_ID>? AND m.IsActive='Y' "
						+ "ORDER BY m.EKT_ChatMessage_ID",
				ticketId, afterMessageId);
	}

	/**
	 * Builds one timeline from three sources: chat messages, Gmail messages and the ticket
	 * description. The description row appears only when the ticket has no active chat or Gmail
	 * message in an active conversation, so a request without conversation still shows its text.
	 * The prefixed messagekey breaks ties on equal timestamps, so the order is stable.
	 */
	public List<Map<String, Object>> listConversationMessages(EurekaTasksDtos.Principal p, int ticketId) {
		requirePrincipal(p);
		validateTicketAccess(p, ticketId, null);
		markChatRead(p, ticketId);
		String sql = "SELECT x.messagekey,x.id,x.chatmessageid,x.author,x.side,x.body,x.bodyformat,x.created FROM ("
				+ "SELECT 'CHAT-'||m.EKT_ChatMessage_ID AS messagekey,m.EKT_ChatMessage_ID AS id,"
				+ "m.EKT_ChatMessage_ID AS chatmessageid,"
				+ "m.AuthorName AS author,m.AuthorSide AS side,m.BodyText AS body,"
				+ "COALESCE(m.BodyFormat,'TEXT') AS bodyformat,m.Created AS created FROM EKT_ChatMessage m "
				+ "JOIN EKT_Conversation c ON c.EKT_Conversation_ID=m.EKT_Conversation_ID "
				+ "WHERE c.EKT_Ticket_ID=? AND c.IsActive='Y' AND m.IsActive='Y' "
				+ "UNION ALL SELECT 'MAIL-'||g.EKT_GmailMessage_ID,g.EKT_GmailMessage_ID,NULL,"
				+ "CASE WHEN g.Direction='IN' THEN COALESCE(NULLIF(g.FromAddress,''),'Cliente') ELSE 'Eureka' END,"
				+ "CASE WHEN g.Direction='IN' THEN 'CLIENT' ELSE 'EUREKA' END,g.BodyText,'TEXT',"
				+ "COALESCE(g.MessageDate,g.Created) FROM EKT_GmailMessage g "
				+ "JOIN EKT_Conversation c ON c.EKT_Conversation_ID=g.EKT_Conversation_ID "
				+ "WHERE c.EKT_Ticket_ID=? AND c.IsActive='Y' AND g.IsActive='Y' "
				+ "UNION ALL SELECT 'TICKET-'||t.EKT_Ticket_ID,t.EKT_Ticket_ID,NULL,"
				+ "COALESCE(NULLIF(t.RequesterName,''),'Solicitante'),'CLIENT',t.Description,"
				+ "COALESCE(t.DescriptionFormat,'TEXT'),t.Created FROM EKT_Ticket t "
				+ "WHERE t.EKT_Ticket_ID=? AND NULLIF(BTRIM(t.Description),'') IS NOT NULL "
				+ "AND NOT EXISTS(SELECT 1 FROM EKT_Conversation c LEFT JOIN EKT_ChatMessage m "
				+ "ON m.EKT_Conversation_ID=c.EKT_Conversation_ID AND m.IsActive='Y' "
				+ "LEFT JOIN EKT_GmailMessage g ON g.EKT_Conversation_ID=c.EKT_Conversation_ID AND g.IsActive='Y' "
				+ "WHERE c.EKT_Ticket_ID=t.EKT_Ticket_ID AND c.IsActive='Y' "
				+ "AND (m.EKT_ChatMessage_ID IS NOT NULL OR g.EKT_GmailMessage_ID IS NOT NULL))"
				+ ") x ORDER BY x.created,x.messagekey";
		// The same ticket id is bound once for each branch of the UNION.
		return query(sql, ticketId, ticketId, ticketId);
	}

	/*
	 * Resolves the current principal and checks its access to the ticket before
	 * storing the assistant reply.
	 */
	public int addPiaMessage(int ticketId, String body, Integer fiveMinuteForMessageId) {
		// The principal comes from the current session rather than from the caller, so only an
		// accessible ticket can receive the reply.
		EurekaTasksDtos.Principal p = EurekaTasksSecurity.resolveCurrentPrincipal();
		requirePrincipal(p);
		validateTicketAccess(p, ticketId, null);
		return persistPiaMessage(ticketId, body, null, fiveMinuteForMessageId, false);
	}

	/*
	 * Automated replies are only stored while the chat is pending, not opted out
	 * and consultations are enabled for the source client.
	 */
	int addAutomatedPiaMessage(int ticketId, String body, String suggestionSection, Integer fiveMinuteForMessageId) {
		// Has no principal check of its own. The stricter guard in persistPiaMessage decides
		// whether the reply is stored.
		return persistPiaMessage(ticketId, body, suggestionSection, fiveMinuteForMessageId, true);
	}

	/**
	 * Stores an assistant reply in an OPEN, active CHAT ticket. It returns 0, without error, when
	 * the guard query finds no such ticket or the chat has no active CHAT conversation. The guard
	 * locks the ticket row, so the reply and state changes such as closing are serialized.
	 */
	private int persistPiaMessage(int ticketId, String body, String suggestionSection, Integer fiveMinuteForMessageId,
			boolean requirePending) {
		if (ticketId <= 0 || blank(body))
			throw new IllegalArgumentException("La respuesta de Pía está vacía");
		String trx = Trx.createTrxName("EKTPiaMessage");
		Trx t = Trx.get(trx, true);
		try {
			// With requirePending, the reply is stored only when the chat has not opted out,
			// consultations are enabled for the source company, and a client message is still
			// waiting for a human reply.
			String guard = "SELECT t.EKT_Ticket_ID FROM EKT_Ticket t WHERE t.EKT_Ticket_ID=? AND t.TicketType='CHAT' AND "
					+ "t.ResolutionState='OPEN' AND t.IsActive='Y'" + (requirePending
							? " AND COALESCE(t.PIAOptOut,'N')='N' AND "
									+ taskConsultationsEnabledSql("t.Source_AD_Client_ID") + " AND "
									+ pendingChatSql("t")
							: "")
					+ " FOR UPDATE";
			if (DB.getSQLValue(trx, guard, ticketId) <= 0) {
				// Commit rather than rollback: nothing was written, and either way the row lock is
				// released.
				t.commit(true);
				return 0;
			}
			if (requirePending && !blank(suggestionSection)
					&& automaticPiaSuggestionsEnabled(ticketId, trx)) {
				// The suggestion section is appended before trim, so trailing whitespace of the
				// combined text is removed.
				body += suggestionSection;
			}
			int cid = DB.getSQLValue(trx,
					"SELECT c.EKT_Conversation_ID FROM EKT_Conversation c JOIN EKT_Ticket t "
							+ "ON t.EKT_Ticket_ID=c.EKT_Ticket_ID "
							+ "WHERE c.EKT_Ticket_ID=? AND t.TicketType='CHAT' AND t.ResolutionState='OPEN' AND "
							+ "c.Channel='CHAT' AND c.IsActive='Y' ORDER BY c.EKT_Conversation_ID LIMIT 1",
					ticketId);
			if (cid <= 0) {
				t.rollback();
				return 0;
			}
			int id = next("ekt_chatmessage_seq", trx);
			String key = "PIA-" + UUID.randomUUID().toString();
			// Assistant messages have author user 0, the support side and IsAI='Y'. pendingChatSql
			// ignores IsAI messages, so a stored reply leaves the chat pending for human support.
			String sql = "INSERT INTO EKT_ChatMessage(EKT_ChatMessage_ID,AD_Client_ID,AD_Org_ID,EKT_Conversation_ID,"
					+ "Author_AD_User_ID,AuthorName,AuthorSide,ClientMessageKey,BodyText,BodyFormat,IsAI,IsActive,"
					+ "Created,CreatedBy,Updated,UpdatedBy) VALUES(?,0,0,?,0,'Asistente','EUREKA',?,?,"
					+ "'BASIC_MARKDOWN','Y','Y',CURRENT_TIMESTAMP,0,CURRENT_TIMESTAMP,0)";
			try (PreparedStatement ps = DB.prepareStatement(sql, trx)) {
				ps.setInt(1, id);
				ps.setInt(2, cid);
				ps.setString(3, key);
				ps.setString(4, body.trim());
				ps.executeUpdate();
			}
			// Records which message the five-minute reply answered, only while the chat is still
			// OPEN.
			if (fiveMinuteForMessageId != null)
				DB.executeUpdateEx(
						"UPDATE EKT_Ticket SET PIAFiveMinuteMessage_ID=?,Updated=CURRENT_TIMESTAMP "
								+ "WHERE EKT_Ticket_ID=? AND ResolutionState='OPEN'",
						new Object[] { fiveMinuteForMessageId, ticketId }, trx);
			t.commit(true);
			EurekaTasksEvents.changed(ticketId);
			return id;
		} catch (Exception e) {
			t.rollback();
			if (e instanceof RuntimeException)
				throw (RuntimeException) e;
			throw new IllegalStateException("No fue posible registrar la respuesta de Pía", e);
		} finally {
			t.close();
		}
	}

	/*
	 * Suggestions are enabled when the source client's customization, or the
	 * system default, sets a PIA level other than OFF.
	 */
	private boolean automaticPiaSuggestionsEnabled(int ticketId, String trx) {
		// Reads PIALevel from the active client customization of the ticket's source company,
		// falling back to the system row of client 0. When neither exists the value is 'OFF'. A
		// missing ticket yields null and also disables suggestions.
		String customizationLevel = DB.getSQLValueString(trx,
				"SELECT COALESCE((SELECT x.PIALevel FROM adempiere.AJ_ClientCustomization x WHERE "
						+ "x.AD_Client_ID IN (0,t.Source_AD_Client_ID) AND x.AD_Org_ID=0 AND x.IsActive='Y' "
						+ "ORDER BY CASE WHEN x.AD_Client_ID=t.Source_AD_Client_ID THEN 0 ELSE 1 END LIMIT 1),'OFF') "
						+ "FROM EKT_Ticket t WHERE t.EKT_Ticket_ID=?",
				ticketId);
		return customizationLevel != null && !"OFF".equalsIgnoreCase(customizationLevel.trim());
	}

	/**
	 * Stops automated assistant replies for a chat. It runs without a transaction, and for a
	 * ticket that is not a chat the UPDATE matches nothing and no error is raised.
	 */
	public void optOutPia(EurekaTasksDtos.Principal p, int ticketId) {
		requirePrincipal(p);
		validateTicketAccess(p, ticketId, null);
		requireWritableTicket(ticketId, null);
		DB.executeUpdateEx(
				"UPDATE EKT_Ticket SET PIAOptOut='Y',Updated=CURRENT_TIMESTAMP,UpdatedBy=? "
						+ "WHERE EKT_Ticket_ID=? AND TicketType='CHAT'",
				new Object[] { p.adUserId, ticketId }, null);
		EurekaTasksEvents.changed(ticketId);
	}

	/**
	 * A null PIAOptOut counts as not opted out.
	 */
	public boolean isPiaOptedOut(EurekaTasksDtos.Principal p, int ticketId) {
		requirePrincipal(p);
		validateTicketAccess(p, ticketId, null);
		return "Y".equals(
				DB.getSQLValueString(null, "SELECT PIAOptOut FROM EKT_Ticket WHERE EKT_Ticket_ID=?", ticketId));
	}

	/**
	 * Adds a message to either a chat or a request. Requests get their REQUEST conversation
	 * created on first use by ensureMessageConversation. The ticket row is locked before its state
	 * is read, and the FINISHED and client-reopen rules are the same as in addChatMessage.
	 */
	public EurekaTasksDtos.IdResponse addConversationMessage(EurekaTasksDtos.Principal p,
			EurekaTasksDtos.ChatMessageRequest r) {
		requirePrincipal(p);
		if (r == null || r.ticketId <= 0 || blank(r.message))
			throw new IllegalArgumentException("El mensaje es obligatorio");
		r.bodyFormat = normalizeBodyFormat(r.bodyFormat);
		r.message = normalizeBody(r.message, r.bodyFormat);
		if (blank(r.message))
			throw new IllegalArgumentException("El mensaje es obligatorio");
		if (r.message.length() > 10000)
			throw new IllegalArgumentException("El mensaje no puede superar 10.000 caracteres");
		String trx = Trx.createTrxName("EKTConversationMessage");
		Trx t = Trx.get(trx, true);
		try {
			validateTicketAccess(p, r.ticketId, trx);
			// The FOR UPDATE lookup both locks the row for the rest of the transaction and rejects
			// inactive tickets.
			if (DB.getSQLValue(trx,
					"SELECT EKT_Ticket_ID FROM EKT_Ticket WHERE EKT_Ticket_ID=? AND IsActive='Y' FOR UPDATE",
					r.ticketId) <= 0)
				throw new IllegalArgumentException("El requerimiento no existe");
			String state = DB.getSQLValueString(trx, "SELECT ResolutionState FROM EKT_Ticket WHERE EKT_Ticket_ID=?",
					r.ticketId);
			if ("FINISHED".equals(state))
				throw new IllegalStateException("El requerimiento está terminado y es de solo lectura");
			if ("CLOSED".equals(state) && !p.isSupport())
				reopenChatInternal(p, r.ticketId, "Respuesta del cliente", trx);
			String type = DB.getSQLValueString(trx, "SELECT TicketType FROM EKT_Ticket WHERE EKT_Ticket_ID=?",
					r.ticketId);
			String title = DB.getSQLValueString(trx, "SELECT Title FROM EKT_Ticket WHERE EKT_Ticket_ID=?", r.ticketId);
			int cid = ensureMessageConversation(p, r.ticketId, "CHAT".equals(type) ? "CHAT" : "REQUEST", title,
					trx);
			int mid = insertChatMessage(p, cid, r.message, r.clientMessageKey, r.bodyFormat, trx);
			upsertParticipant(p, r.ticketId, mid, true, trx);
			DB.executeUpdateEx("UPDATE EKT_Ticket SET Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_Ticket_ID=?",
					new Object[] { p.adUserId, r.ticketId }, trx);
			t.commit(true);
			EurekaTasksEvents.changed(r.ticketId);
			return new EurekaTasksDtos.IdResponse(mid, Integer.toString(r.ticketId));
		} catch (Exception ex) {
			t.rollback();
			if (ex instanceof RuntimeException)
				throw (RuntimeException) ex;
			throw new IllegalStateException("No fue posible enviar la respuesta", ex);
		} finally {
			t.close();
		}
	}

	// ==================== CHAT CONTEXT ====================

	public Map<String, Object> getChatHeader(EurekaTasksDtos.Principal principal, int ticketId) {
		// The header query has no scope predicate of its own and relies on validateTicketAccess
		// just above. Result keys are lower-case column labels. When a document is linked,
		// documentlabel is added and documentwindowid is replaced by the window resolved for the
		// caller.
		requirePrincipal(principal);
		validateTicketAccess(principal, ticketId, null);
		List<Map<String, Object>> rows = query(
				"SELECT t.Source_AD_Client_ID AS sourceclientid,t.Source_AD_Org_ID AS sourceorgid,"
						+ "t.ContextTitle AS contexttitle,t.Title AS title,t.ResolutionState AS state,"
						+ "l.AD_Table_ID AS documenttableid,l.Record_ID AS documentrecordid,"
						+ "l.AD_Window_ID AS documentwindowid FROM EKT_Ticket t "
						+ "LEFT JOIN LATERAL (SELECT x.AD_Table_ID,x.Record_ID,x.AD_Window_ID FROM EKT_TicketLink x "
						+ "WHERE x.EKT_Ticket_ID=t.EKT_Ticket_ID AND x.IsActive='Y' ORDER BY x.EKT_TicketLink_ID "
						+ "LIMIT 1) l ON true WHERE t.EKT_Ticket_ID=?", ticketId);
		if (rows.isEmpty())
			throw new IllegalArgumentException("Requerimiento inexistente");
		Map<String, Object> row = rows.get(0);
		int tableId = number(row.get("documenttableid"));
		int recordId = number(row.get("documentrecordid"));
		int windowId = number(row.get("documentwindowid"));
		if (tableId > 0 && recordId > 0) {
			DocumentReference reference = authorizedDocumentReference(principal, number(row.get("sourceclientid")),
					number(row.get("sourceorgid")), tableId, recordId, windowId, string(row.get("contexttitle")));
			row.put("documentlabel", reference.label);
			row.put("documentwindowid", reference.windowId);
		}
		return row;
	}

	/**
	 * Resolves the display label of a document reference after validating access
	 * to it; returns "General" when no document is given.
	 */
	public String getDocumentLabel(EurekaTasksDtos.Principal principal, int tableId, int recordId, int windowId) {
		// Unlike the ticket views, an unreadable or foreign document here raises an error instead
		// of falling back to a generic label, because validateDocument throws.
		requirePrincipal(principal);
		if (tableId <= 0 || recordId <= 0)
			return "General";
		validateDocument(principal, principal.sourceClientId, tableId, recordId, windowId);
		return documentReference(principal, tableId, recordId, windowId).label;
	}

	/**
	 * Attaches a file to the caller's own earlier message, identified by its client message key,
	 * so files can be uploaded after the text is sent. Sending the same file again, with the same
	 * name, size and SHA-256, is a no-op. The file is written to storage before its row is
	 * inserted, and deleted again if the transaction fails.
	 */
	public void addChatAttachment(EurekaTasksDtos.Principal principal, int ticketId, String clientMessageKey, String fileName,
			String contentType, byte[] content) {
		requirePrincipal(principal);
		validateTicketAccess(principal, ticketId, null);
		if (blank(clientMessageKey))
			throw new IllegalArgumentException("Falta la clave del mensaje para adjuntar archivos");
		// The attachment policy may rewrite the file name and content type. The validated values
		// are used from here on.
		EurekaTasksAttachmentPolicy.ValidatedAttachment validated = EurekaTasksAttachmentPolicy.validate(fileName,
				contentType, content);
		fileName = validated.fileName;
		String type = validated.contentType;
		String trxName = Trx.createTrxName("EKTChatImage");
		Trx trx = Trx.get(trxName, true);
		Path saved = null;
		try {
			validateTicketAccess(principal, ticketId, trxName);
			// Locks the ticket so the state check and a possible reopen cannot race with closing
			// or finishing the chat.
			String state = DB.getSQLValueString(trxName,
					"SELECT ResolutionState FROM EKT_Ticket WHERE EKT_Ticket_ID=? FOR UPDATE", ticketId);
			if ("FINISHED".equals(state))
				throw new IllegalStateException("El chat está terminado y es de solo lectura");
			int messageId = DB.getSQLValue(trxName,
					"SELECT m.EKT_ChatMessage_ID FROM EKT_ChatMessage m JOIN EKT_Conversation c ON c.EKT_Conversation_ID=m.EKT_Conversation_ID "
							+ "WHERE c.EKT_Ticket_ID=? AND m.ClientMessageKey=? AND m.Author_AD_User_ID=? AND m.IsActive='Y'",
					ticketId, clientMessageKey, principal.adUserId);
			// No active message with this key authored by the caller exists, so the upload cannot
			// be attached to someone else's message.
			if (messageId <= 0)
				throw new SecurityException("No se encontró el mensaje propio para adjuntar el archivo");
			int sourceClientId = DB.getSQLValue(trxName,
					"SELECT Source_AD_Client_ID FROM EKT_Ticket WHERE EKT_Ticket_ID=?", ticketId);
			// The name is truncated to 255 to match how it is stored, so a long name still finds
			// its earlier copy.
			if (hasSameAttachment(messageId, truncate(fileName, 255), content, sourceClientId, trxName)) {
				trx.commit(true);
				return;
			}
			if (DB.getSQLValueEx(trxName,
					"SELECT COUNT(*) FROM EKT_ChatAttachment WHERE EKT_ChatMessage_ID=? AND IsActive='Y'",
					messageId) >= EurekaTasksAttachmentPolicy.MAX_FILES)
				throw new IllegalArgumentException("Puedes adjuntar hasta diez archivos por mensaje");
			int savedBytes = DB.getSQLValueEx(trxName,
					"SELECT COALESCE(SUM(FileSize),0)::integer FROM EKT_ChatAttachment WHERE EKT_ChatMessage_ID=? AND IsActive='Y'",
					messageId);
			// The sum is widened to long before adding, so a large total cannot overflow int and
			// pass the limit.
			if ((long) savedBytes + content.length > EurekaTasksAttachmentPolicy.MAX_TOTAL_BYTES)
				throw new IllegalArgumentException("Los adjuntos del mensaje superan 50 MiB");
			// A file sent by the client reopens a closed chat.
			if ("CLOSED".equals(state) && !principal.isSupport())
				reopenChatInternal(principal, ticketId, "Archivo enviado por el cliente", trxName);
			// The first active link's table and record, or 0 when there is none, are passed to the
			// file store together with the company.
			int tableId = DB.getSQLValue(trxName,
					"SELECT COALESCE((SELECT l.AD_Table_ID FROM EKT_TicketLink l WHERE l.EKT_Ticket_ID=t.EKT_Ticket_ID AND l.IsActive='Y' ORDER BY l.EKT_TicketLink_ID LIMIT 1),0) "
							+ "FROM EKT_Ticket t WHERE t.EKT_Ticket_ID=?",
					ticketId);
			int recordId = DB.getSQLValue(trxName,
					"SELECT COALESCE((SELECT l.Record_ID FROM EKT_TicketLink l WHERE l.EKT_Ticket_ID=t.EKT_Ticket_ID AND l.IsActive='Y' ORDER BY l.EKT_TicketLink_ID LIMIT 1),0) "
							+ "FROM EKT_Ticket t WHERE t.EKT_Ticket_ID=?",
					ticketId);
			EurekaTasksFileStorage.StoredFile location = EurekaTasksFileStorage.store(sourceClientId, tableId, recordId,
					fileName, type, content);
			saved = location.absolutePath;
			String sql = "INSERT INTO EKT_ChatAttachment(EKT_ChatAttachment_ID,AD_Client_ID,AD_Org_ID,"
					+ "EKT_ChatMessage_ID,FileName,ContentType,FileSize,RelativePath,IsActive,Created,CreatedBy,Updated,UpdatedBy) "
					+ "VALUES(nextval('ekt_chatattachment_seq'),0,0,?,?,?,?,?,'Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?)";
			try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
				ps.setInt(1, messageId);
				ps.setString(2, truncate(fileName, 255));
				ps.setString(3, type);
				ps.setInt(4, content.length);
				ps.setString(5, location.relativePath);
				ps.setInt(6, principal.adUserId);
				ps.setInt(7, principal.adUserId);
				ps.executeUpdate();
			}
			trx.commit(true);
			EurekaTasksEvents.changed(ticketId);
		} catch (Exception e) {
			trx.rollback();
			// The stored file is removed when anything after the write fails. A delete error is
			// kept as a suppressed exception.
			if (saved != null)
				try {
					Files.deleteIfExists(saved);
				} catch (Exception cleanupFailure) {
					e.addSuppressed(cleanupFailure);
				}
			if (e instanceof RuntimeException)
				throw (RuntimeException) e;
			throw new IllegalStateException("No fue posible guardar el archivo", e);
		} finally {
			trx.close();
		}
	}

	/**
	 * Loads one message's attachments with full content. A message without attachments gives an
	 * empty list.
	 */
	public List<Map<String, Object>> listChatAttachments(EurekaTasksDtos.Principal principal, int ticketId, int messageId) {
		return listChatAttachmentsByMessage(principal, ticketId, Collections.singletonList(messageId), true)
				.getOrDefault(messageId, Collections.emptyList());
	}

	public Map<Integer, List<Map<String, Object>>> listChatAttachmentsByMessage(EurekaTasksDtos.Principal principal, int ticketId,
			List<Integer> messageIds, boolean includeContent) {
		return listChatAttachmentRows(principal, ticketId, messageIds, includeContent, false);
	}

	/**
	 * Lists attachments grouped by message; when includeImages is set, image
	 * content is loaded within a per-call size budget.
	 */
	public Map<Integer, List<Map<String, Object>>> listChatAttachmentPreviews(EurekaTasksDtos.Principal principal, int ticketId,
			List<Integer> messageIds, boolean includeImages) {
		return listChatAttachmentRows(principal, ticketId, messageIds, includeImages, true);
	}

	/**
	 * Groups attachment rows by message id. Ids are deduplicated in their given order, and null or
	 * non-positive ids are dropped. Queries run in batches of 500 ids to bound the number of
	 * placeholders. In full mode every row's content is loaded. In preview mode only images up to
	 * 5 MiB are loaded, within a 20 MiB budget per call shared by all batches.
	 */
	private Map<Integer, List<Map<String, Object>>> listChatAttachmentRows(EurekaTasksDtos.Principal principal, int ticketId,
			List<Integer> messageIds, boolean includeContent, boolean previewsOnly) {
		requirePrincipal(principal);
		validateTicketAccess(principal, ticketId, null);
		// 20971520 is 20 x 1024 x 1024. For example, five 4 MiB images use the whole budget, and a
		// sixth image gets no preview.
		long remaining = 20971520L;
		Map<Integer, List<Map<String, Object>>> grouped = new LinkedHashMap<>();
		Set<Integer> unique = new LinkedHashSet<>();
		if (messageIds != null)
			for (Integer id : messageIds)
				if (positive(id))
					unique.add(id);
		List<Integer> ids = new ArrayList<>(unique);
		AccessScope scope = ticketScope(principal, "t");
		for (int from = 0; from < ids.size(); from += 500) {
			List<Integer> batch = ids.subList(from, Math.min(ids.size(), from + 500));
			List<Object> params = new ArrayList<>();
			// The parameter order matches the SQL: ticket id, then the batch ids for the IN list,
			// then the scope values.
			params.add(ticketId);
			params.addAll(batch);
			Collections.addAll(params, scope.params);
			String placeholders = String.join(",", Collections.nCopies(batch.size(), "?"));
			String sql = "SELECT a.EKT_ChatAttachment_ID AS id,a.EKT_ChatMessage_ID AS messageid,a.FileName AS filename,"
					+ "a.ContentType AS contenttype," + ((includeContent && !previewsOnly) ? "a.Content" : "NULL")
					+ " AS content,a.FileSize AS filesize,a.RelativePath AS relativepath,"
					+ "t.Source_AD_Client_ID AS sourceclientid FROM EKT_ChatAttachment a "
					+ "JOIN EKT_ChatMessage m ON m.EKT_ChatMessage_ID=a.EKT_ChatMessage_ID "
					+ "JOIN EKT_Conversation c ON c.EKT_Conversation_ID=m.EKT_Conversation_ID "
					+ "JOIN EKT_Ticket t ON t.EKT_Ticket_ID=c.EKT_Ticket_ID "
					+ "WHERE c.EKT_Ticket_ID=? AND m.EKT_ChatMessage_ID IN (" + placeholders + ") "
					+ "AND a.IsActive='Y' AND t.AD_Client_ID=0 AND t.IsActive='Y' AND " + scope.sql
					+ " ORDER BY a.EKT_ChatMessage_ID,a.EKT_ChatAttachment_ID";
			List<Map<String, Object>> rows = query(sql, params.toArray());
			// In full mode any file that cannot be read fails the whole call, unlike previews
			// below.
			if (includeContent && !previewsOnly)
				loadAttachmentContent(rows);
			if (includeContent && previewsOnly) {
				List<Map<String, Object>> previews = new ArrayList<>();
				for (Map<String, Object> row : rows) {
					// A missing or non-numeric size becomes -1, so that row is never previewed.
					long size = row.get("filesize") instanceof Number ? ((Number) row.get("filesize")).longValue() : -1L;
					if (string(row.get("contenttype")).startsWith("image/")
							&& size > 0
							&& size <= 5242880L
							&& size <= remaining) {
						previews.add(row);
						remaining -= size;
					}
				}
				if (!previews.isEmpty()) {
					List<Object> previewIds = new ArrayList<>();
					for (Map<String, Object> row : previews)
						previewIds.add(row.get("id"));
					String previewSlots = String.join(",",
							Collections.nCopies(previewIds.size(), "?"));
					// Content stored in the database is fetched only for the chosen preview rows,
					// not for every attachment in the batch.
					List<Map<String, Object>> blobs = query(
							"SELECT EKT_ChatAttachment_ID AS id,Content AS content FROM EKT_ChatAttachment "
									+ "WHERE EKT_ChatAttachment_ID IN (" + previewSlots + ")",
							previewIds.toArray());
					Map<Integer, Object> contentById = new HashMap<>();
					for (Map<String, Object> blob : blobs)
						contentById.put(((Number) blob.get("id")).intValue(), blob.get("content"));
					for (Map<String, Object> row : previews)
						row.put("content", contentById.get(((Number) row.get("id")).intValue()));
					// Preview rows whose content is not in the database are read from their file.
					// A failure removes the content key for that row and logs a warning, so one
					// broken file does not break the list.
					for (Map<String, Object> row : previews)
						try {
							loadAttachmentContent(Collections.singletonList(row));
						} catch (RuntimeException unavailable) {
							row.remove("content");
							LOG.log(Level.WARNING, "No se pudo cargar la vista previa del adjunto " + row.get("id"),
									unavailable);
						}
				}
			}
			for (Map<String, Object> row : rows) {
				int id = ((Number) row.get("messageid")).intValue();
				grouped.computeIfAbsent(id, key -> new ArrayList<>()).add(row);
			}
		}
		return grouped;
	}

	/**
	 * Returns one attachment for download. The attachment, message, conversation and ticket must
	 * all be active and must belong to the given ticket. The name and type are validated again
	 * through the attachment policy before being returned.
	 */
	public Map<String, Object> getChatAttachment(EurekaTasksDtos.Principal principal, int ticketId, int attachmentId) {
		requirePrincipal(principal);
		validateTicketAccess(principal, ticketId, null);
		List<Map<String, Object>> rows = query(
				"SELECT a.EKT_ChatAttachment_ID AS id,a.FileName AS filename,a.ContentType AS contenttype,"
						+ "a.Content AS content,a.RelativePath AS relativepath,t.Source_AD_Client_ID AS sourceclientid "
						+ "FROM EKT_ChatAttachment a "
						+ "JOIN EKT_ChatMessage m ON m.EKT_ChatMessage_ID=a.EKT_ChatMessage_ID "
						+ "JOIN EKT_Conversation c ON c.EKT_Conversation_ID=m.EKT_Conversation_ID "
						+ "JOIN EKT_Ticket t ON t.EKT_Ticket_ID=c.EKT_Ticket_ID "
						+ "WHERE a.EKT_ChatAttachment_ID=? AND t.EKT_Ticket_ID=? "
						+ "AND a.IsActive='Y' AND m.IsActive='Y' AND c.IsActive='Y' AND t.IsActive='Y' "
						+ "AND t.AD_Client_ID=0",
				attachmentId, ticketId);
		// An id that exists but belongs to another ticket gets the same SecurityException as an
		// unknown id.
		if (rows.size() != 1)
			throw new SecurityException("El archivo no pertenece a una conversación accesible");
		loadAttachmentContent(rows);
		Map<String, Object> result = rows.get(0);
		Object content = result.get("content");
		if (!(content instanceof byte[]))
			throw new IllegalStateException("El archivo adjunto no está disponible");
		EurekaTasksAttachmentPolicy.ValidatedAttachment valid = EurekaTasksAttachmentPolicy
				.validate(string(result.get("filename")), string(result.get("contenttype")), (byte[]) content);
		result.put("filename", valid.fileName);
		result.put("contenttype", valid.contentType);
		return result;
	}

	/**
	 * Fills the content of rows that have a stored path and no bytes yet. Task/ paths name their
	 * company in the second segment, which must equal the ticket's source company. For example,
	 * Task/11/a/b.pdf splits into Task, 11 and a/b.pdf and requires company 11. Other paths are
	 * resolved under the company's legacy attachment folder. Any failure, including a security
	 * rejection, is rethrown as IllegalStateException.
	 */
	private void loadAttachmentContent(List<Map<String, Object>> rows) {
		for (Map<String, Object> row : rows) {
			if (row.get("content") instanceof byte[] || blank(string(row.get("relativepath"))))
				continue;
			try {
				int clientId = ((Number) row.get("sourceclientid")).intValue();
				String relative = string(row.get("relativepath"));
				String normalized = relative.replace('\\', '/');
				int storageClientId = clientId;
				if (normalized.startsWith("Task/")) {
					String[] parts = normalized.split("/", 3);
					// A Task/ path with fewer than three segments keeps the ticket's company as
					// its storage company.
					if (parts.length == 3) {
						try {
							storageClientId = Integer.parseInt(parts[1]);
						} catch (NumberFormatException invalid) {
							throw new SecurityException("La compañía del archivo adjunto no es válida");
						}
					}
				}
				if (storageClientId != clientId)
					throw new SecurityException("El archivo adjunto pertenece a otra compañía");
				Path file = normalized.startsWith("Task/")
						? EurekaTasksFileStorage.resolve(storageClientId, normalized)
						: legacyAttachmentFile(clientId, relative);
				// Files above the policy's per-file limit are refused instead of read into memory.
				if (!Files.isRegularFile(file)
						|| Files.size(file) > EurekaTasksAttachmentPolicy.MAX_FILE_BYTES)
					throw new SecurityException("Ruta o tamaño de adjunto inválido");
				row.put("content", Files.readAllBytes(file));
			} catch (Exception e) {
				throw new IllegalStateException("No fue posible recuperar el archivo adjunto", e);
			}
		}
	}

	/**
	 * Lists chat tickets for the inbox with their latest message. The filter defaults to OPEN.
	 * PENDING means OPEN chats with an unanswered client message. A company filter other than the
	 * caller's own needs canViewAllClients. The parameter order follows the SQL: the scope values,
	 * then the company, then the state.
	 */
	public List<Map<String, Object>> listChatInbox(EurekaTasksDtos.Principal principal, String filter, int clientId, int offset,
			int limit) {
		requirePrincipal(principal);
		String selected = blank(filter) ? "OPEN" : filter.trim().toUpperCase(Locale.ROOT);
		if (!"ALL".equals(selected) && !"PENDING".equals(selected) && !"OPEN".equals(selected)
				&& !"CLOSED".equals(selected) && !"FINISHED".equals(selected))
			throw new IllegalArgumentException("Filtro de chat inválido");
		if (clientId > 0 && !principal.canViewAllClients && clientId != principal.sourceClientId)
			throw new SecurityException("No puede consultar chats de otra compañía");
		AccessScope scope = ticketScope(principal, "t");
		List<Object> parameters = new ArrayList<>();
		for (Object value : scope.params)
			parameters.add(value);
		StringBuilder where = new StringBuilder(
				" WHERE t.AD_Client_ID=0 AND t.TicketType='CHAT' AND t.IsActive='Y' AND ").append(scope.sql);
		if (clientId > 0) {
			where.append(" AND t.Source_AD_Client_ID=?");
			parameters.add(clientId);
		}
		if ("PENDING".equals(selected)) {
			where.append(" AND t.ResolutionState='OPEN' AND ").append(pendingChatSql("t"));
		} else if (!"ALL".equals(selected)) {
			where.append(" AND t.ResolutionState=?");
			parameters.add(selected);
		}
		int safeOffset = Math.max(0, offset);
		// The ALL filter is capped at 30 rows in total. For example, offset 20 with limit 50
		// returns at most 10 rows, and offset 30 returns nothing without querying.
		if ("ALL".equals(selected) && safeOffset >= 30)
			return new ArrayList<>();
		// Limit and offset are clamped integers, so concatenating them into the SQL adds no
		// parameters.
		int safeLimit = "ALL".equals(selected)
				? Math.min(Math.max(1, limit), 30 - safeOffset)
				: Math.min(Math.max(1, limit), 100);
		// Outside PENDING the column is a typed NULL, so the result has the same columns in every
		// mode.
		String pendingAt = "PENDING".equals(selected) ? "pending.pendingat" : "NULL::timestamp";
		String sql = "SELECT t.EKT_Ticket_ID AS id,t.TicketNo AS code,t.Title AS title,t.ResolutionState AS state,"
				+ "t.ContextTitle AS contexttitle,t.Source_AD_Client_ID AS sourceclientid,c.Name AS clientname,"
				+ "COALESCE(u.Name,t.RequesterName,'Cliente') AS requestername,"
				+ "COALESCE(lm.created,t.Updated) AS lastactivity,lm.body AS lastbody,"
				+ pendingAt + " AS oldestpendingat "
				+ "FROM EKT_Ticket t "
				+ "JOIN AD_Client c ON c.AD_Client_ID=t.Source_AD_Client_ID "
				+ "LEFT JOIN AD_User u ON u.AD_User_ID=t.RequesterUser_ID "
				+ "LEFT JOIN LATERAL (SELECT m.BodyText AS body,m.Created AS created FROM EKT_Conversation cv "
				+ "JOIN EKT_ChatMessage m ON m.EKT_Conversation_ID=cv.EKT_Conversation_ID "
				+ "WHERE cv.EKT_Ticket_ID=t.EKT_Ticket_ID AND cv.IsActive='Y' AND m.IsActive='Y' "
				+ "ORDER BY m.Created DESC,m.EKT_ChatMessage_ID DESC LIMIT 1) lm ON true "
				+ ("PENDING".equals(selected) ? oldestPendingClientJoin("t", "pending") : "")
				+ where
				+ " ORDER BY COALESCE(lm.created,t.Updated) DESC,t.EKT_Ticket_ID DESC LIMIT " + safeLimit + " OFFSET "
				+ safeOffset;
		return query(sql, parameters.toArray());
	}

	/**
	 * Returns one row per company with open chats waiting for a human reply. The inner lateral
	 * join drops chats with no unanswered client message, so pendingcount counts pending chats
	 * only and oldestpendingat is the earliest unanswered message.
	 */
	public List<Map<String, Object>> listPendingClients(EurekaTasksDtos.Principal principal) {
		requirePrincipal(principal);
		AccessScope scope = ticketScope(principal, "t");
		String sql = "SELECT t.Source_AD_Client_ID AS sourceclientid,c.Name AS clientname,"
				+ "COUNT(*) AS pendingcount,MIN(pending.pendingat) AS oldestpendingat "
				+ "FROM EKT_Ticket t JOIN AD_Client c ON c.AD_Client_ID=t.Source_AD_Client_ID "
				+ oldestPendingClientJoin("t", "pending")
				+ "WHERE t.AD_Client_ID=0 AND t.TicketType='CHAT' AND t.ResolutionState='OPEN' "
				+ "AND t.IsActive='Y' AND " + scope.sql
				+ " GROUP BY t.Source_AD_Client_ID,c.Name ORDER BY c.Name,t.Source_AD_Client_ID";
		return query(sql, scope.params);
	}

	/**
	 * Holds the attention base query together with its parameter list. The list is copied before
	 * page or count parameters are appended, so the base stays reusable.
	 */
	private static final class AttentionSql {
		final String sql;
		final List<Object> params;
		AttentionSql(String sql, List<Object> params) {
			this.sql = sql;
			this.params = params;
		}
	}


	// Joins the oldest client message that no later human (non-AI) Eureka message has answered yet.
	private static String oldestPendingClientJoin(String ticketAlias, String lateralAlias) {
		// Aliases are inlined, so callers pass fixed literals. This is an inner JOIN LATERAL, so
		// tickets without an unanswered client message are removed from the outer query. Assistant
		// messages marked IsAI do not count as answers. Equal timestamps are ordered by message
		// id.
		return "JOIN LATERAL (SELECT cm.Created AS pendingat FROM EKT_Conversation pc "
				+ "JOIN EKT_ChatMessage cm ON cm.EKT_Conversation_ID=pc.EKT_Conversation_ID "
				+ "WHERE pc.EKT_Ticket_ID=" + ticketAlias + ".EKT_Ticket_ID AND pc.IsActive='Y' "
				+ "AND cm.IsActive='Y' AND cm.AuthorSide='CLIENT' AND NOT EXISTS ("
				+ "SELECT 1 FROM EKT_Conversation phc "
				+ "JOIN EKT_ChatMessage hm ON hm.EKT_Conversation_ID=phc.EKT_Conversation_ID "
				+ "WHERE phc.EKT_Ticket_ID=" + ticketAlias + ".EKT_Ticket_ID AND phc.IsActive='Y' "
				+ "AND hm.IsActive='Y' AND hm.AuthorSide='EUREKA' "
				+ "AND COALESCE(hm.IsAI,'N')='N' AND (hm.Created>cm.Created "
				+ "OR (hm.Created=cm.Created AND hm.EKT_ChatMessage_ID>cm.EKT_ChatMessage_ID))) "
				+ "ORDER BY cm.Created,cm.EKT_ChatMessage_ID LIMIT 1) " + lateralAlias + " ON TRUE ";
	}

	/**
	 * Returns whether an accessible ticket is an OPEN chat awaiting a human reply. No row comes
	 * back when the ticket is missing or out of scope, which getSQLValueEx reports as a negative
	 * value.
	 */
	public boolean isPendingChat(EurekaTasksDtos.Principal principal, int ticketId) {
		requirePrincipal(principal);
		AccessScope scope = ticketScope(principal, "t");
		String sql = "SELECT CASE WHEN t.TicketType='CHAT' AND t.ResolutionState='OPEN' AND "
				+ pendingChatSql("t") + " THEN 1 ELSE 0 END FROM EKT_Ticket t "
				+ "WHERE t.EKT_Ticket_ID=? AND t.AD_Client_ID=0 AND t.IsActive='Y' AND " + scope.sql;
		int pending = DB.getSQLValueEx(null, sql, concat(new Object[] { ticketId }, scope.params));
		if (pending < 0)
			throw new SecurityException("No tiene acceso al ticket indicado");
		return pending == 1;
	}

	/**
	 * Lists chats in one resolution state, defaulting to OPEN. unread counts active messages from
	 * other authors with an id above the caller's LastReadMessage_ID, with 0 when the caller has
	 * no participant row. The caller's user id is bound twice, for the participant join and for
	 * excluding their own messages, before the state and the scope values.
	 */
	public List<Map<String, Object>> listChats(EurekaTasksDtos.Principal principal, String resolutionState) {
		requirePrincipal(principal);
		String state = blank(resolutionState) ? "OPEN"
				: resolutionState.trim().toUpperCase(java.util.Locale.ROOT);
		if (!"OPEN".equals(state) && !"CLOSED".equals(state)
				&& !"FINISHED".equals(state))
			throw new IllegalArgumentException("Estado de chat inválido");
		AccessScope scope = ticketScope(principal, "t");
		String sql = "SELECT t.EKT_Ticket_ID AS id,t.TicketNo AS code,t.Title AS title,"
				+ "t.ResolutionState AS state,t.RequesterUser_ID AS requesterUserId,"
				+ "COALESCE(u.Name,t.RequesterName) AS requesterName,c.Name AS clientName,"
				+ "t.Source_AD_Client_ID AS sourceClientId,t.ContextTitle AS contextTitle,"
				+ "t.Created AS created,t.Updated AS updated,t.ClosedAt AS closedat,"
				+ "t.FinishedAt AS finishedat,"
				+ "(SELECT COUNT(*) FROM EKT_Conversation uc JOIN EKT_ChatMessage um ON um.EKT_Conversation_ID=uc.EKT_Conversation_ID "
				+ "LEFT JOIN EKT_ChatParticipant up ON up.EKT_Ticket_ID=t.EKT_Ticket_ID AND up.AD_User_ID=? "
				+ "WHERE uc.EKT_Ticket_ID=t.EKT_Ticket_ID AND um.Author_AD_User_ID<>? "
				+ "AND um.EKT_ChatMessage_ID>COALESCE(up.LastReadMessage_ID,0) AND um.IsActive='Y') AS unread,"
				+ "(SELECT m.BodyText FROM EKT_Conversation cv JOIN EKT_ChatMessage m ON m.EKT_Conversation_ID=cv.EKT_Conversation_ID "
				+ "WHERE cv.EKT_Ticket_ID=t.EKT_Ticket_ID AND m.IsActive='Y' "
				+ "ORDER BY m.EKT_ChatMessage_ID DESC LIMIT 1) AS lastMessage "
				+ "FROM EKT_Ticket t JOIN AD_Client c ON c.AD_Client_ID=t.Source_AD_Client_ID "
				+ "LEFT JOIN AD_User u ON u.AD_User_ID=t.RequesterUser_ID "
				+ "WHERE t.AD_Client_ID=0 AND t.TicketType='CHAT' "
				+ "AND t.ResolutionState=? AND t.IsActive='Y' AND " + scope.sql + " ";
		sql += "ORDER BY c.Name,COALESCE(u.Name,t.RequesterName),t.Updated DESC";
		return query(sql, concat(new Object[] { principal.adUserId, principal.adUserId, state }, scope.params));
	}

	public List<Map<String, Object>> listActiveRequests(EurekaTasksDtos.Principal principal) {
		// Open requests only.
		return listRequests(principal, "OPEN");
	}

	/**
	 * Lists REQUEST tickets in one resolution state. lastMessage takes the newest chat message,
	 * else the newest Gmail message, else the description.
	 */
	public List<Map<String, Object>> listRequests(EurekaTasksDtos.Principal principal, String resolutionState) {
		requirePrincipal(principal);
		String state = blank(resolutionState) ? "OPEN"
				: resolutionState.trim().toUpperCase(java.util.Locale.ROOT);
		if (!"OPEN".equals(state) && !"CLOSED".equals(state)
				&& !"FINISHED".equals(state))
			throw new IllegalArgumentException("Estado de requerimiento inválido");
		AccessScope scope = ticketScope(principal, "t");
		String sql = "SELECT t.EKT_Ticket_ID AS id,t.TicketNo AS code,t.Title AS title,COALESCE(t.Area,'General') AS area,"
				+ "COALESCE(u.Name,t.RequesterName) AS requesterName,c.Name AS clientName,"
				+ "t.Source_AD_Client_ID AS sourceClientId,t.ContextTitle AS contextTitle,"
				+ "t.ResolutionState AS state,t.Created AS created,t.Updated AS updated,"
				+ "t.ClosedAt AS closedat,t.FinishedAt AS finishedat,"
				+ "COALESCE((SELECT m.BodyText FROM EKT_Conversation cv JOIN EKT_ChatMessage m ON m.EKT_Conversation_ID=cv.EKT_Conversation_ID "
				+ "WHERE cv.EKT_Ticket_ID=t.EKT_Ticket_ID AND m.IsActive='Y' "
				+ "ORDER BY m.Created DESC,m.EKT_ChatMessage_ID DESC LIMIT 1),"
				+ "(SELECT g.BodyText FROM EKT_Conversation cv JOIN EKT_GmailMessage g ON g.EKT_Conversation_ID=cv.EKT_Conversation_ID "
				+ "WHERE cv.EKT_Ticket_ID=t.EKT_Ticket_ID AND g.IsActive='Y' "
				+ "ORDER BY COALESCE(g.MessageDate,g.Created) DESC,g.EKT_GmailMessage_ID DESC LIMIT 1),"
				+ "t.Description) AS lastMessage "
				+ "FROM EKT_Ticket t JOIN AD_Client c ON c.AD_Client_ID=t.Source_AD_Client_ID "
				+ "LEFT JOIN AD_User u ON u.AD_User_ID=t.RequesterUser_ID "
				+ "WHERE t.AD_Client_ID=0 AND t.TicketType='REQUEST' "
				+ "AND t.ResolutionState=? AND t.IsActive='Y' AND " + scope.sql + " ";
		sql += "ORDER BY COALESCE(t.Area,'General'),t.Updated DESC";
		return query(sql, concat(new Object[] { state }, scope.params));
	}

	/**
	 * Builds the attention page: one count query for all five tabs and one paged query for the
	 * selected tab, both on the same base CTE. The page offset is computed as a long, so page 3
	 * with size 25 binds OFFSET 75 without int overflow at large pages. counts has an entry for
	 * each state validateAttentionFilter allows, so the total lookup always finds one.
	 */
	public EurekaTasksDtos.AttentionPage listAttention(EurekaTasksDtos.Principal principal,
			EurekaTasksDtos.AttentionFilter requested) {
		requirePrincipal(principal);
		EurekaTasksDtos.AttentionFilter filter = validateAttentionFilter(requested);
		AttentionSql base = attentionBase(principal, filter);
		List<Object> countParams = new java.util.ArrayList<Object>(base.params);
		// Each date condition appends its own parameters, in the order they appear in the query.
		String allDate = attentionDate(filter, countParams);
		String openDate = attentionDate(filter, countParams);
		String closedDate = attentionDate(filter, countParams);
		String finishedDate = attentionDate(filter, countParams);
		String countsSql = "WITH attention AS (" + base.sql + ") SELECT "
				+ "COUNT(*) FILTER (WHERE pending OR (" + allDate + ")) AS all_count,"
				+ "COUNT(*) FILTER (WHERE pending) AS pending_count,"
				+ "COUNT(*) FILTER (WHERE state='OPEN' AND (pending OR (" + openDate + "))) AS open_count,"
				+ "COUNT(*) FILTER (WHERE state='CLOSED' AND (" + closedDate + ")) AS closed_count,"
				+ "COUNT(*) FILTER (WHERE state='FINISHED' AND (" + finishedDate + ")) AS finished_count "
				+ "FROM attention";
		Map<String, Object> countRow = query(countsSql, countParams.toArray()).get(0);
		List<Object> pageParams = new java.util.ArrayList<Object>(base.params);
		// attentionState appends its own date values after the base parameters, and LIMIT and
		// OFFSET follow as the last two.
		String selected = attentionState(filter, pageParams);
		String order = "OLDEST".equals(filter.order) ? "updated ASC,id ASC" : "updated DESC,id DESC";
		String pageSql = "WITH attention AS (" + base.sql + ") "
				+ "SELECT * FROM attention WHERE " + selected + " ORDER BY " + order
				+ " " + org.compiere.db.DB_PostgreSQL.NATIVE_MARKER + "LIMIT ? OFFSET ?";
		pageParams.add(filter.pageSize);
		pageParams.add((long) filter.page * filter.pageSize);
		List<Map<String, Object>> rows = query(pageSql, pageParams.toArray());
		EurekaTasksDtos.AttentionPage page = new EurekaTasksDtos.AttentionPage();
		page.page = filter.page;
		page.pageSize = filter.pageSize;
		for (Map<String, Object> row : rows)
			page.items.add(attentionItem(row));
		page.counts.put("ALL", number(countRow.get("all_count")));
		page.counts.put("PENDING", number(countRow.get("pending_count")));
		page.counts.put("OPEN", number(countRow.get("open_count")));
		page.counts.put("CLOSED", number(countRow.get("closed_count")));
		page.counts.put("FINISHED", number(countRow.get("finished_count")));
		page.total = page.counts.get(filter.state).intValue();
		return page;
	}

	/**
	 * Review list: non-finished items whose latest activity falls in the last 48 hours, chats
	 * before requests, closed before other states, newest first, capped at 201 rows.
	 */
	public List<EurekaTasksDtos.AttentionItem> listAttentionReview(EurekaTasksDtos.Principal principal) {
		requirePrincipal(principal);
		EurekaTasksDtos.AttentionFilter filter = new EurekaTasksDtos.AttentionFilter();
		filter.dateRange = "ALL";
		filter.pageSize = 200;
		AttentionSql base = attentionBase(principal, filter);
		String sql = "WITH attention AS (" + base.sql + ") SELECT * FROM attention "
				+ "WHERE state<>'FINISHED' AND updated>=CURRENT_TIMESTAMP-INTERVAL '48 hours' "
				+ "ORDER BY CASE type WHEN 'CHAT' THEN 0 ELSE 1 END,"
				+ "CASE state WHEN 'CLOSED' THEN 0 ELSE 1 END,updated DESC,id DESC LIMIT 201";
		List<EurekaTasksDtos.AttentionItem> items = new java.util.ArrayList<EurekaTasksDtos.AttentionItem>();
		for (Map<String, Object> row : query(sql, base.params.toArray()))
			items.add(attentionItem(row));
		return items;
	}

	/**
	 * Distinct requesters of accessible tickets for the filter menu. Tickets without a requester
	 * user yield a null id with a fallback name.
	 */
	public List<Map<String, Object>> listAttentionRequesters(EurekaTasksDtos.Principal principal) {
		requirePrincipal(principal);
		AccessScope scope = ticketScope(principal, "t");
		return query("SELECT DISTINCT t.RequesterUser_ID AS id,"
				+ "COALESCE(u.Name,t.RequesterName,'Sin solicitante') AS name "
				+ "FROM EKT_Ticket t LEFT JOIN AD_User u ON u.AD_User_ID=t.RequesterUser_ID "
				+ "WHERE t.AD_Client_ID=0 AND t.IsActive='Y' AND " + scope.sql + " ORDER BY name", scope.params);
	}

	/**
	 * Distinct originating roles with the same fixed labels attentionBase uses, so menu entries
	 * match what the rows show.
	 */
	public List<Map<String, Object>> listAttentionRoles(EurekaTasksDtos.Principal principal) {
		requirePrincipal(principal);
		AccessScope scope = ticketScope(principal, "t");
		return query("SELECT DISTINCT t.Origin_EKT_Role_ID AS id,"
				+ "CASE r.TaskRole WHEN 'ADMIN' THEN 'Administrador' WHEN 'MANAGER' THEN 'Supervisor' "
				+ "WHEN 'AGENT' THEN 'Agente' WHEN 'CLIENT' THEN 'Cliente' "
				+ "ELSE COALESCE(r.TaskRole,'Sin rol') END AS name "
				+ "FROM EKT_Ticket t LEFT JOIN EKT_Role r ON r.EKT_Role_ID=t.Origin_EKT_Role_ID "
				+ "WHERE t.AD_Client_ID=0 AND t.IsActive='Y' AND " + scope.sql + " ORDER BY name", scope.params);
	}

	/**
	 * Base row set for the attention views. The values are appended in the same order as the
	 * predicates: scope, type, company, requester, role, then search. updated is GREATEST of the
	 * ticket's Updated and its latest message, and PostgreSQL's GREATEST ignores NULL, so tickets
	 * without messages use Updated. The latest message prefers chat over Gmail on equal times,
	 * then the higher row id.
	 */
	private AttentionSql attentionBase(EurekaTasksDtos.Principal principal, EurekaTasksDtos.AttentionFilter filter) {
		AccessScope scope = ticketScope(principal, "t");
		List<Object> params = new java.util.ArrayList<Object>();
		StringBuilder where = new StringBuilder("t.AD_Client_ID=0 AND t.IsActive='Y' AND ").append(scope.sql);
		for (Object value : scope.params)
			params.add(value);
		if (!"ALL".equals(filter.type)) {
			where.append(" AND t.TicketType=?");
			params.add(filter.type);
		}
		if (filter.sourceClientId != null && filter.sourceClientId.intValue() > 0) {
			where.append(" AND t.Source_AD_Client_ID=?");
			params.add(filter.sourceClientId);
		}
		if (filter.requesterUserId != null && filter.requesterUserId.intValue() > 0) {
			where.append(" AND t.RequesterUser_ID=?");
			params.add(filter.requesterUserId);
		}
		if (filter.originRoleId != null && filter.originRoleId.intValue() > 0) {
			where.append(" AND t.Origin_EKT_Role_ID=?");
			params.add(filter.originRoleId);
		}
		// pending is computed per row, so the outer queries can filter and count on it without
		// repeating the subquery.
		String pending = "(t.TicketType='CHAT' AND t.ResolutionState='OPEN' AND " + pendingChatSql("t") + ")";
		String sql = "SELECT t.EKT_Ticket_ID AS id,t.TicketType AS type,t.ResolutionState AS state,"
				+ "t.TicketNo AS code,t.Title AS title,"
				+ "COALESCE(u.Name,t.RequesterName,'Sin solicitante') AS requester_name,"
				+ "CASE r.TaskRole WHEN 'ADMIN' THEN 'Administrador' WHEN 'MANAGER' THEN 'Supervisor' "
				+ "WHEN 'AGENT' THEN 'Agente' WHEN 'CLIENT' THEN 'Cliente' "
				+ "ELSE COALESCE(r.TaskRole,'Sin rol') END AS role_name,"
				+ "COALESCE(rt.name,'Sin tipo') AS role_type_name,c.Name AS client_name,"
				+ "t.ContextTitle AS context_title,"
				+ "COALESCE(lm.body,t.Description,'') AS last_message,"
				+ "GREATEST(t.Updated,lm.activity) AS updated,"
				+ pending + " AS pending,"
				+ "CASE WHEN t.IsRead='N' THEN 1 ELSE 0 END AS unread "
				+ "FROM EKT_Ticket t JOIN AD_Client c ON c.AD_Client_ID=t.Source_AD_Client_ID "
				+ "LEFT JOIN AD_User u ON u.AD_User_ID=t.RequesterUser_ID "
				+ "LEFT JOIN EKT_Role r ON r.EKT_Role_ID=t.Origin_EKT_Role_ID "
				+ "LEFT JOIN LATERAL (SELECT COALESCE(NULLIF(tr.Name,''),l.Name,l.Value) AS name "
				+ "FROM AD_Ref_List l JOIN AD_Column ac ON ac.AD_Reference_Value_ID=l.AD_Reference_ID "
				+ "JOIN AD_Table at ON at.AD_Table_ID=ac.AD_Table_ID "
				+ "LEFT JOIN AD_Ref_List_Trl tr ON tr.AD_Ref_List_ID=l.AD_Ref_List_ID "
				+ "AND tr.AD_Language='es_CL' AND tr.IsActive='Y' "
				+ "WHERE at.TableName='AD_Role' AND at.IsActive='Y' AND ac.ColumnName='Type' "
				+ "AND ac.IsActive='Y' AND l.Value=t.RequesterRoleType "
				+ "ORDER BY CASE WHEN tr.AD_Language='es_CL' THEN 0 ELSE 1 END,"
				+ "l.AD_Ref_List_ID LIMIT 1) rt ON true "
				+ "LEFT JOIN LATERAL (SELECT x.body,x.activity FROM ("
				+ "SELECT m.BodyText AS body,m.Created AS activity,1 AS source_id,m.EKT_ChatMessage_ID AS row_id "
				+ "FROM EKT_Conversation cv JOIN EKT_ChatMessage m ON m.EKT_Conversation_ID=cv.EKT_Conversation_ID "
				+ "WHERE cv.EKT_Ticket_ID=t.EKT_Ticket_ID AND cv.IsActive='Y' AND m.IsActive='Y' "
				+ "UNION ALL SELECT g.BodyText,COALESCE(g.MessageDate,g.Created),2,g.EKT_GmailMessage_ID "
				+ "FROM EKT_Conversation cv JOIN EKT_GmailMessage g ON g.EKT_Conversation_ID=cv.EKT_Conversation_ID "
				+ "WHERE cv.EKT_Ticket_ID=t.EKT_Ticket_ID AND cv.IsActive='Y' AND g.IsActive='Y') x "
				+ "ORDER BY x.activity DESC,x.source_id,x.row_id DESC LIMIT 1) lm ON true "
				+ "WHERE " + where;
		if (!blank(filter.search)) {
			// The search covers ticket number, title, context, requester name and the latest
			// message, case-insensitively.
			sql += " AND concat_ws(' ',t.TicketNo,t.Title,t.ContextTitle,t.RequesterName,lm.body) "
					+ "ILIKE ? ESCAPE '\\'";
			// Escape LIKE wildcards so the search text matches literally.
			params.add("%" + filter.search.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
					+ "%");
		}
		return new AttentionSql(sql, params);
	}

	/**
	 * Returns the WHERE fragment for the selected tab. PENDING adds no parameters. The other tabs
	 * call attentionDate once. OPEN and ALL also include pending chats whatever their date, so old
	 * unanswered chats stay visible.
	 */
	private static String attentionState(EurekaTasksDtos.AttentionFilter filter, List<Object> params) {
		if ("PENDING".equals(filter.state))
			return "pending";
		String date = attentionDate(filter, params);
		if ("OPEN".equals(filter.state))
			return "state='OPEN' AND (pending OR (" + date + "))";
		if ("CLOSED".equals(filter.state))
			return "state='CLOSED' AND (" + date + ")";
		if ("FINISHED".equals(filter.state))
			return "state='FINISHED' AND (" + date + ")";
		return "pending OR (" + date + ")";
	}

	/**
	 * Maps a date range to a fragment over the CTE's updated column. After validation, any value
	 * other than ALL, 90 or CUSTOM is 60 and gets the 60-day window. CUSTOM without dates yields
	 * 1=1.
	 */
	private static String attentionDate(EurekaTasksDtos.AttentionFilter filter, List<Object> params) {
		if ("ALL".equals(filter.dateRange))
			return "1=1";
		if ("90".equals(filter.dateRange))
			return "updated>=CURRENT_TIMESTAMP-INTERVAL '90 days'";
		if ("CUSTOM".equals(filter.dateRange)) {
			StringBuilder sql = new StringBuilder("1=1");
			if (filter.dateFrom != null) {
				sql.append(" AND updated>=?");
				params.add(filter.dateFrom);
			}
			if (filter.dateTo != null) {
				// The end date is inclusive: compare against the start of the following day.
				java.util.Calendar next = java.util.Calendar.getInstance();
				// The day is added in the JVM's default time zone. A dateTo at midnight of a day
				// therefore includes that whole day.
				next.setTimeInMillis(filter.dateTo.getTime());
				next.add(java.util.Calendar.DATE, 1);
				sql.append(" AND updated<?");
				params.add(new java.sql.Timestamp(next.getTimeInMillis()));
			}
			return sql.toString();
		}
		return "updated>=CURRENT_TIMESTAMP-INTERVAL '60 days'";
	}

	/**
	 * Normalizes the filter in place, creating a default when none is given. Unknown choices are
	 * rejected, the search is trimmed and cut to 120 characters, page becomes at least 0, and
	 * pageSize is clamped to 10..100, so 0 becomes 10 and 500 becomes 100.
	 */
	private static EurekaTasksDtos.AttentionFilter validateAttentionFilter(EurekaTasksDtos.AttentionFilter value) {
		EurekaTasksDtos.AttentionFilter filter = value == null ? new EurekaTasksDtos.AttentionFilter() : value;
		filter.type = choice(filter.type, "ALL", new String[] { "ALL", "CHAT",
				"REQUEST" });
		filter.state = choice(filter.state, "ALL", new String[] { "ALL", "PENDING", "OPEN",
				"CLOSED", "FINISHED" });
		filter.dateRange = choice(filter.dateRange, "60", new String[] { "60", "90", "CUSTOM", "ALL" });
		filter.grouping = choice(filter.grouping, "REQUESTER", new String[] { "REQUESTER", "ROLE", "ROLE_TYPE",
				"STATE", "NONE" });
		filter.order = choice(filter.order, "NEWEST", new String[] { "NEWEST", "OLDEST" });
		filter.search = blank(filter.search) ? null : filter.search.trim();
		if (filter.search != null && filter.search.length() > 120)
			filter.search = filter.search.substring(0, 120);
		filter.page = Math.max(0, filter.page);
		filter.pageSize = Math.max(10, Math.min(100, filter.pageSize));
		return filter;
	}

	/**
	 * Blank input gives the fallback. Other input is trimmed and upper-cased before matching, so "
	 * newest" becomes NEWEST. Anything not in the allowed list throws.
	 */
	private static String choice(String value, String fallback, String[] allowed) {
		String normalized = blank(value) ? fallback : value.trim().toUpperCase(java.util.Locale.ROOT);
		for (String item : allowed)
			if (item.equals(normalized))
				return normalized;
		throw new IllegalArgumentException("Filtro de atención inválido");
	}

	/**
	 * Outcome of resolving a Gmail sender. matchType is a readable text used in the resolution
	 * event. userId and userName are set only when a matching user belongs to the resolved
	 * company.
	 */
	private static final class GmailClientResolution {
		private final String email, clientName, matchType, userName;
		private final int clientId;
		private final Integer userId;

		private GmailClientResolution(String email, int clientId, String clientName, String matchType, Integer userId, String userName) {
			this.email = email;
			this.clientId = clientId;
			this.clientName = clientName;
			this.matchType = matchType;
			this.userId = userId;
			this.userName = userName;
		}
	}

	/**
	 * Maps a base CTE row to an AttentionItem. Boolean.TRUE.equals treats a NULL pending value as
	 * false.
	 */
	private static EurekaTasksDtos.AttentionItem attentionItem(Map<String, Object> row) {
		EurekaTasksDtos.AttentionItem item = new EurekaTasksDtos.AttentionItem();
		item.id = number(row.get("id"));
		item.type = string(row.get("type"));
		item.state = string(row.get("state"));
		item.code = string(row.get("code"));
		item.title = string(row.get("title"));
		item.requesterName = string(row.get("requester_name"));
		item.roleName = string(row.get("role_name"));
		item.roleTypeName = string(row.get("role_type_name"));
		item.clientName = string(row.get("client_name"));
		item.contextTitle = string(row.get("context_title"));
		item.lastMessage = string(row.get("last_message"));
		item.updated = (Timestamp) row.get("updated");
		item.pending = Boolean.TRUE.equals(row.get("pending"));
		item.unread = number(row.get("unread"));
		return item;
	}


	/**
	 * Support closes the chat with reason CONSULTANT, which starts the 48-hour AutoFinishAt timer
	 * in changeResolution.
	 */
	public void closeChat(EurekaTasksDtos.Principal principal, int ticketId) {
		requireSupport(principal);
		changeResolution(principal, ticketId, "CLOSED", "CONSULTANT", "Chat cerrado por el consultor");
	}

	/**
	 * Only the client side may confirm the end of a chat, and only as requester or as a
	 * participant who has sent a message. The state must already be CLOSED. These checks run
	 * without a lock, and changeResolution checks the CLOSED rule again under the row lock.
	 */
	public void finishChat(EurekaTasksDtos.Principal principal, int ticketId) {
		requirePrincipal(principal);
		if (principal.isSupport())
			throw new SecurityException("La confirmación final corresponde al cliente");
		validateTicketAccess(principal, ticketId, null);
		if (DB.getSQLValue(null, "SELECT COUNT(*) FROM EKT_Ticket t WHERE t.EKT_Ticket_ID=? AND (t.RequesterUser_ID=? OR EXISTS (SELECT 1 FROM EKT_ChatParticipant p WHERE p.EKT_Ticket_ID=t.EKT_Ticket_ID AND p.AD_User_ID=? AND p.FirstParticipatedAt IS NOT NULL AND p.IsActive='Y'))",
				ticketId, principal.adUserId, principal.adUserId) != 1)
			throw new SecurityException("Debes ser el solicitante o participar antes de terminarlo");
		if (!"CLOSED".equals(DB.getSQLValueString(null, "SELECT ResolutionState FROM EKT_Ticket WHERE EKT_Ticket_ID=?", ticketId)))
			throw new IllegalStateException("El consultor debe cerrar el chat antes de terminarlo");
		changeResolution(principal, ticketId, "FINISHED", "CLIENT", "Chat terminado por el cliente");
	}

	/**
	 * With reason CONSULTANT, changeResolution allows going straight from OPEN to FINISHED and
	 * fills ClosedAt and ClosedBy when they are empty.
	 */
	public void closeAndFinishChat(EurekaTasksDtos.Principal principal, int ticketId) {
		requireSupport(principal);
		changeResolution(principal, ticketId, "FINISHED", "CONSULTANT", "Chat cerrado y terminado por soporte");
	}

	/**
	 * Any user with access may reopen. reopenChatInternal is a no-op for OPEN tickets and refuses
	 * FINISHED ones.
	 */
	public void reopenChat(EurekaTasksDtos.Principal principal, int ticketId) {
		requirePrincipal(principal);
		validateTicketAccess(principal, ticketId, null);
		String trxName = Trx.createTrxName("EKTReopen");
		Trx trx = Trx.get(trxName, true);
		try {
			reopenChatInternal(principal, ticketId, "Reapertura manual", trxName);
			trx.commit(true);
			EurekaTasksEvents.changed(ticketId);
		} catch (Exception e) {
			trx.rollback();
			if (e instanceof RuntimeException)
				throw (RuntimeException) e;
			throw new IllegalStateException(e);
		} finally {
			trx.close();
		}
	}

	/**
	 * Uses the Gmail environment key of the running system.
	 */
	public EurekaTasksDtos.IdResponse ingestGmail(EurekaTasksDtos.Principal p, EurekaTasksDtos.GmailMessageRequest r) {
		return ingestGmail(p, r,
				EurekaTasksGmailSyncService.environmentKey());
	}

	/**
	 * Support-only ingestion of one Gmail message into a ticket conversation. The message must
	 * involve the configured support mailbox. A known GmailMessageId returns the stored id with
	 * code DUPLICATE, without a transaction. A new thread creates a conversation on an existing or
	 * newly created ticket. Incoming mail marks the ticket unread and reopens a CLOSED ticket.
	 */
	public EurekaTasksDtos.IdResponse ingestGmail(EurekaTasksDtos.Principal p, EurekaTasksDtos.GmailMessageRequest r,
			String environment) {
		requireSupport(p);
		if (blank(environment))
			throw new IllegalArgumentException(
					"El ambiente Gmail es obligatorio");
		if (r == null || blank(r.messageId) || blank(r.threadId) || blank(r.subject) || blank(r.direction))
			throw new IllegalArgumentException("messageId, threadId, direction y subject son obligatorios");
		// Throws when the environment has no active mailbox configured.
		String support = supportAddress(environment);
		// Outgoing mail (a reply sent from the support mailbox) carries the mailbox as its sender.
		if (!containsSupportAddress(r.to, support) && !containsSupportAddress(r.cc, support)
				&& !("OUT".equalsIgnoreCase(r.direction.trim()) && containsSupportAddress(List.of(r.from == null ? "" : r.from), support)))
			throw new IllegalArgumentException("El mensaje no está dirigido a la casilla de soporte configurada");
		String direction = r.direction.trim().toUpperCase(Locale.ROOT);
		if (!"IN".equals(direction) && !"OUT".equals(direction))
			throw new IllegalArgumentException("direction debe ser IN u OUT");
		int existing = DB.getSQLValue(null, "SELECT EKT_GmailMessage_ID FROM EKT_GmailMessage WHERE AD_Client_ID=0 AND GmailMessageId=?", r.messageId);
		if (existing > 0)
			return new EurekaTasksDtos.IdResponse(existing, "DUPLICATE");
		String trxName = Trx.createTrxName("EKTGmail");
		Trx trx = Trx.get(trxName, true);
		try {
			// Threads map one-to-one to active conversations through GmailThreadId, so later
			// messages of a thread join the same ticket.
			int conversationId = DB.getSQLValue(trxName, "SELECT EKT_Conversation_ID FROM EKT_Conversation WHERE AD_Client_ID=0 AND GmailThreadId=? AND IsActive='Y'", r.threadId);
			final int ticketId;
			if (conversationId <= 0) {
				ticketId = resolveOrCreateGmailTicket(p, r, trxName);
				conversationId = next("ekt_conversation_seq", trxName);
				String sql = "INSERT INTO EKT_Conversation(EKT_Conversation_ID,AD_Client_ID,AD_Org_ID,EKT_Ticket_ID,Channel,GmailThreadId,Subject,IsActive,Created,CreatedBy,Updated,UpdatedBy) VALUES(?,0,0,?,'GMAIL',?,?,'Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?)";
				try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
					ps.setInt(1, conversationId);
					ps.setInt(2, ticketId);
					ps.setString(3, r.threadId);
					ps.setString(4, truncate(r.subject, 500));
					ps.setInt(5, p.adUserId);
					ps.setInt(6, p.adUserId);
					ps.executeUpdate();
				}
			} else {
				ticketId = DB.getSQLValue(trxName, "SELECT EKT_Ticket_ID FROM EKT_Conversation WHERE EKT_Conversation_ID=? AND AD_Client_ID=0", conversationId);
			}
			validateTicketAccess(p, ticketId, trxName);
			// Locks the ticket row, so the state checks and the reopen below cannot race with
			// other writers. The returned id is not needed.
			DB.getSQLValue(trxName, "SELECT EKT_Ticket_ID FROM EKT_Ticket WHERE EKT_Ticket_ID=? FOR UPDATE", ticketId);
			// Mail for a FINISHED ticket is refused and the transaction rolls back.
			requireWritableTicket(ticketId, trxName);
			if ("IN".equals(direction) && "CLOSED".equals(DB.getSQLValueString(trxName, "SELECT ResolutionState FROM EKT_Ticket WHERE EKT_Ticket_ID=?", ticketId)))
				reopenChatInternal(p, ticketId, "Respuesta recibida por correo", trxName);
			int messageId = next("ekt_gmailmessage_seq", trxName);
			String sql = "INSERT INTO EKT_GmailMessage(EKT_GmailMessage_ID,AD_Client_ID,AD_Org_ID,EKT_Conversation_ID,GmailMessageId,GmailThreadId,Direction,FromAddress,ToAddress,CcAddress,Subject,BodyText,MessageDate,IsRead,IsActive,Created,CreatedBy,Updated,UpdatedBy) VALUES(?,0,0,?,?,?,?,?,?,?,?,?,?,?,'Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?)";
			try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
				ps.setInt(1, messageId);
				ps.setInt(2, conversationId);
				ps.setString(3, r.messageId);
				ps.setString(4, r.threadId);
				ps.setString(5, direction);
				ps.setString(6, truncate(r.from, 320));
				ps.setString(7, join(r.to));
				ps.setString(8, join(r.cc));
				ps.setString(9, truncate(r.subject, 500));
				ps.setString(10, r.bodyText);
				ps.setTimestamp(11, parseTimestamp(r.messageDate));
				// Incoming messages start unread. Messages sent from the mailbox count as already
				// read.
				ps.setString(12, "IN".equals(direction) ? "N" : "Y");
				ps.setInt(13, p.adUserId);
				ps.setInt(14, p.adUserId);
				ps.executeUpdate();
			}
			if ("IN".equals(direction))
				DB.executeUpdateEx("UPDATE EKT_Ticket SET IsRead='N',Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_Ticket_ID=? AND AD_Client_ID=0", new Object[] { p.adUserId, ticketId }, trxName);
			insertEvent(p, ticketId, "GMAIL_MESSAGE", null, r.messageId, "Mensaje Gmail " + direction, trxName);
			trx.commit(true);
			EurekaTasksEvents.changed(ticketId);
			return new EurekaTasksDtos.IdResponse(messageId, Integer.toString(ticketId));
		} catch (Exception e) {
			trx.rollback();
			// Argument and security errors pass through unchanged. Everything else, including the
			// read-only state error, is wrapped as IllegalStateException.
			if (e instanceof IllegalArgumentException)
				throw (IllegalArgumentException) e;
			if (e instanceof SecurityException)
				throw (SecurityException) e;
			throw new IllegalStateException("No fue posible registrar el mensaje Gmail", e);
		} finally {
			trx.close();
		}
	}

	/**
	 * An explicit ticket id must be active and accessible. Otherwise the sender decides the
	 * company, and a ticket is created on the requested board, or on the default board, in that
	 * board's first status. Two events record the Gmail origin and how the company was chosen.
	 */
	private int resolveOrCreateGmailTicket(EurekaTasksDtos.Principal p, EurekaTasksDtos.GmailMessageRequest r, String trxName) throws java.sql.SQLException {
		if (r.ticketId != null && r.ticketId.intValue() > 0) {
			int id = DB.getSQLValue(trxName, "SELECT EKT_Ticket_ID FROM EKT_Ticket WHERE EKT_Ticket_ID=? AND AD_Client_ID=0 AND IsActive='Y'", r.ticketId.intValue());
			if (id <= 0)
				throw new IllegalArgumentException("El ticket indicado no existe");
			validateTicketAccess(p, id, trxName);
			return id;
		}
		GmailClientResolution resolution = resolveGmailClient(p, r.from, trxName);
		EurekaTasksDtos.TicketRequest ticket = new EurekaTasksDtos.TicketRequest();
		ticket.boardId = r.boardId == null ? defaultBoard() : r.boardId.intValue();
		ticket.sourceClientId = resolution.clientId;
		ticket.title = truncate(r.subject, 255);
		ticket.description = r.bodyText;
		ticket.priority = "MEDIUM";
		ticket.requesterEmail = resolution.email;
		ticket.requesterUserId = resolution.userId;
		ticket.requesterName = resolution.userName;
		validateBoard(ticket.boardId, trxName);
		EurekaTasksDtos.IdResponse created = insertTicket(p, ticket, ticket.boardId, firstStatus(ticket.boardId), resolution.clientId, 0, trxName);
		insertEvent(p, created.id, "CREATED_FROM_GMAIL", null, r.messageId, "Ticket creado desde Gmail", trxName);
		insertEvent(p, created.id, "CLIENT_RESOLVED_FROM_EMAIL", resolution.email, resolution.clientName, "Compañía resuelta mediante " + resolution.matchType, trxName);
		return created.id;
	}

	/**
	 * A matching rule wins over a matching user. A user is kept as requester only when it belongs
	 * to the company the rule chose. For example, a domain rule pointing to company 12 and a user
	 * of company 11 give company 12 with no requester user. Principals limited to their own
	 * company cannot ingest mail that resolves elsewhere.
	 */
	private GmailClientResolution resolveGmailClient(EurekaTasksDtos.Principal p, String from, String trxName) throws java.sql.SQLException {
		String email = normalizeEmail(from);
		// normalizeEmail guarantees an @, so the domain is everything after the last one.
		int separator = email.lastIndexOf('@');
		String domain = email.substring(separator + 1);
		GmailClientResolution user = findGmailUser(email, trxName);
		GmailClientResolution rule = findGmailRule(email, domain, trxName);
		GmailClientResolution resolution = rule == null ? user : rule;
		if (resolution == null)
			throw new IllegalArgumentException("No existe una regla correo-cliente activa ni un usuario activo para " + email);
		if (!p.canViewAllClients && resolution.clientId != p.sourceClientId)
			throw new SecurityException("El rol de integración no puede crear tickets para la compañía resuelta");
		if (user != null && rule != null)
			return new GmailClientResolution(email, resolution.clientId, resolution.clientName, resolution.matchType,
					user.clientId == resolution.clientId ? user.userId : null,
					user.clientId == resolution.clientId ? user.userName : null);
		return resolution;
	}

	/**
	 * Returns the first active conversation of this channel for the ticket, or inserts one with a
	 * random UUID key. It runs in the caller's transaction, so a rollback also drops the new
	 * conversation.
	 */
	private int ensureMessageConversation(EurekaTasksDtos.Principal p, int ticketId, String channel, String subject, String trxName) throws java.sql.SQLException {
		int conversationId = DB.getSQLValue(trxName, "SELECT EKT_Conversation_ID FROM EKT_Conversation WHERE EKT_Ticket_ID=? AND Channel=? AND IsActive='Y' ORDER BY EKT_Conversation_ID LIMIT 1", ticketId, channel);
		if (conversationId > 0)
			return conversationId;
		conversationId = next("ekt_conversation_seq", trxName);
		String sql = "INSERT INTO EKT_Conversation(EKT_Conversation_ID,AD_Client_ID,AD_Org_ID,EKT_Ticket_ID,Channel,ConversationKey,Subject,IsActive,Created,CreatedBy,Updated,UpdatedBy) VALUES(?,0,0,?,?,?,?,'Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?)";
		try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
			ps.setInt(1, conversationId);
			ps.setInt(2, ticketId);
			ps.setString(3, channel);
			ps.setString(4, UUID.randomUUID().toString());
			ps.setString(5, truncate(subject, 500));
			ps.setInt(6, p.adUserId);
			ps.setInt(7, p.adUserId);
			ps.executeUpdate();
		}
		return conversationId;
	}

	private void lockChatCreation(EurekaTasksDtos.Principal p, int sourceClientId, String clientMessageKey, String trxName) throws java.sql.SQLException {
		// Chat keys and request keys share this lock space. Requests are passed with a "request:"
		// prefix, so the two never collide.
		String key = "EKT_CHAT_CREATE:" + p.adUserId + ":" + sourceClientId + ":" + truncate(clientMessageKey, 80);
		// Transaction-scoped advisory lock keyed by user, client and message key
		try (PreparedStatement ps = DB.prepareStatement("SELECT pg_advisory_xact_lock(hashtextextended(?,0))", trxName)) {
			ps.setString(1, key);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next())
					return;
			}
		}
		// pg_advisory_xact_lock returns one row once the lock is held, so reaching this line means
		// the result set was empty.
		throw new java.sql.SQLException("No fue posible bloquear la creación del chat");
	}

	/**
	 * Finds the caller's own chat in this company whose first active message carries the key. The
	 * NOT EXISTS keeps only a message with no earlier message in its conversation. The trimmed
	 * body must match the stored text, which insertChatMessage also trimmed. A different body with
	 * the same key is rejected rather than treated as a new chat.
	 */
	private EurekaTasksDtos.IdResponse findInitialChatReplay(EurekaTasksDtos.Principal p, int sourceClientId, String clientMessageKey, String body, String trxName) throws java.sql.SQLException {
		String sql = "SELECT t.EKT_Ticket_ID,t.TicketNo,m.BodyText FROM EKT_Ticket t "
				+ "JOIN EKT_Conversation c ON c.EKT_Ticket_ID=t.EKT_Ticket_ID AND c.Channel='CHAT' AND c.IsActive='Y' "
				+ "JOIN EKT_ChatMessage m ON m.EKT_Conversation_ID=c.EKT_Conversation_ID AND m.IsActive='Y' "
				+ "WHERE t.AD_Client_ID=0 AND t.Source_AD_Client_ID=? AND t.RequesterUser_ID=? AND t.TicketType='CHAT' "
				+ "AND t.IsActive='Y' AND m.Author_AD_User_ID=? AND m.ClientMessageKey=? "
				+ "AND NOT EXISTS (SELECT 1 FROM EKT_ChatMessage firstm WHERE firstm.EKT_Conversation_ID=m.EKT_Conversation_ID "
				+ "AND firstm.IsActive='Y' AND (firstm.Created<m.Created OR (firstm.Created=m.Created AND firstm.EKT_ChatMessage_ID<m.EKT_ChatMessage_ID))) "
				+ "ORDER BY t.EKT_Ticket_ID DESC LIMIT 1";
		try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
			ps.setInt(1, sourceClientId);
			ps.setInt(2, p.adUserId);
			ps.setInt(3, p.adUserId);
			ps.setString(4, truncate(clientMessageKey, 80));
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next())
					return null;
				if (!body.trim().equals(rs.getString(3)))
					throw new IllegalArgumentException("La clave del mensaje inicial ya fue utilizada con otro contenido");
				return new EurekaTasksDtos.IdResponse(rs.getInt(1), rs.getString(2));
			}
		}
	}

	/**
	 * Finds the caller's REQUEST ticket whose conversation has a message keyed "request:"+key.
	 * Title and description must equal the stored values exactly, or the resubmission is rejected.
	 */
	private EurekaTasksDtos.IdResponse findInitialRequestReplay(EurekaTasksDtos.Principal p, int sourceClientId, EurekaTasksDtos.TicketRequest r, String trxName) throws java.sql.SQLException {
		String sql = "SELECT t.EKT_Ticket_ID,t.TicketNo,t.Title,t.Description FROM EKT_Ticket t "
				+ "JOIN EKT_Conversation c ON c.EKT_Ticket_ID=t.EKT_Ticket_ID AND c.IsActive='Y' "
				+ "JOIN EKT_ChatMessage m ON m.EKT_Conversation_ID=c.EKT_Conversation_ID AND m.IsActive='Y' "
				+ "WHERE t.AD_Client_ID=0 AND t.Source_AD_Client_ID=? AND t.RequesterUser_ID=? AND t.TicketType='REQUEST' "
				+ "AND t.IsActive='Y' AND m.Author_AD_User_ID=? AND m.ClientMessageKey=?";
		try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
			ps.setInt(1, sourceClientId);
			ps.setInt(2, p.adUserId);
			ps.setInt(3, p.adUserId);
			ps.setString(4, "request:" + r.clientRequestKey);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next())
					return null;
				int id = rs.getInt(1);
				validateTicketAccess(p, id, trxName);
				if (!Objects.equals(r.title, rs.getString(3)) || !Objects.equals(r.description, rs.getString(4)))
					throw new IllegalArgumentException("El requerimiento ya se creó con otro contenido. Revísalo antes de continuar.");
				return new EurekaTasksDtos.IdResponse(id, rs.getString(2));
			}
		}
	}

	/**
	 * Id and body of an already stored message with a given client key.
	 */
	private static final class ExistingChatMessage {
		final int id;
		final String body;
		ExistingChatMessage(int id, String body) { this.id = id; this.body = body; }
	}
	// Idempotent insert: a reused client key returns the stored message when the body matches.
	private int insertChatMessage(EurekaTasksDtos.Principal principal, int conversationId, String body, String clientKey,
			String bodyFormat, String trxName) throws SQLException {
		// The key is cut to 80 characters and the body trimmed, the same forms
		// findInitialChatReplay compares. With a null key no earlier message is looked up. The ON
		// CONFLICT clause needs a unique index on conversation and key, and PostgreSQL treats NULL
		// keys as distinct, so unkeyed messages always insert.
		String normalizedKey = truncate(clientKey, 80);
		String normalizedBody = body.trim();
		ExistingChatMessage replay = findChatMessage(conversationId, normalizedKey, trxName);
		if (replay != null) {
			if (!normalizedBody.equals(replay.body)) {
				throw new IllegalArgumentException("La clave del mensaje ya fue utilizada con otro contenido");
			}
			return replay.id;
		}
		int messageId = next("ekt_chatmessage_seq", trxName);
		// The author side depends only on the principal's support flag. pendingChatSql and the
		// inbox use it to decide who is waiting for a reply.
		String side = principal.isSupport() ? "EUREKA" : "CLIENT";
		String sql = "INSERT INTO EKT_ChatMessage(EKT_ChatMessage_ID,AD_Client_ID,AD_Org_ID,"
				+ "EKT_Conversation_ID,Author_AD_User_ID,AuthorName,AuthorSide,"
				+ "ClientMessageKey,BodyText,BodyFormat,IsActive,Created,CreatedBy,"
				+ "Updated,UpdatedBy) VALUES(?,0,0,?,?,?,?,?,?,?,'Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?)"
				+ " ON CONFLICT(EKT_Conversation_ID,ClientMessageKey) DO NOTHING";
		try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
			ps.setInt(1, messageId); ps.setInt(2, conversationId); ps.setInt(3, principal.adUserId);
			ps.setString(4, truncate(principal.name, 120)); ps.setString(5, side);
			ps.setString(6, normalizedKey); ps.setString(7, normalizedBody);
			ps.setString(8, normalizeBodyFormat(bodyFormat));
			ps.setInt(9, principal.adUserId); ps.setInt(10, principal.adUserId);
			// Zero affected rows means ON CONFLICT skipped the insert because another row with
			// this key already exists.
			if (ps.executeUpdate() != 0) {
				return messageId;
			}
			// A concurrent insert with the same key won the conflict; reuse it.
			replay = findChatMessage(conversationId, normalizedKey, trxName);
			// The conflicting row may be inactive, and findChatMessage reads only active rows,
			// which leaves no message to reuse.
			if (replay == null) {
				throw new SQLException("No fue posible registrar el mensaje idempotente");
			}
			if (!normalizedBody.equals(replay.body)) {
				throw new IllegalArgumentException("La clave del mensaje ya fue utilizada con otro contenido");
			}
			return replay.id;
		}
	}

	/**
	 * Blank keys never match. Among active duplicates the lowest id is returned.
	 */
	private ExistingChatMessage findChatMessage(int conversationId, String clientKey, String trxName)
			throws SQLException {
		if (blank(clientKey)) {
			return null;
		}
		String sql = "SELECT EKT_ChatMessage_ID,BodyText FROM EKT_ChatMessage WHERE "
				+ "EKT_Conversation_ID=? AND ClientMessageKey=? AND IsActive='Y'"
				+ " ORDER BY EKT_ChatMessage_ID LIMIT 1";
		try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
			ps.setInt(1, conversationId); ps.setString(2, clientKey);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? new ExistingChatMessage(rs.getInt(1), rs.getString(2)) : null;
			}
		}
	}

	/**
	 * Updates the caller's participant row, inserting it when none exists. LastReadMessage_ID is
	 * set to the given message. FirstParticipatedAt is set only once, when participated is true,
	 * because COALESCE keeps an existing value. Read-only visits pass false, so they never count
	 * as participation for finishChat.
	 */
	private void upsertParticipant(EurekaTasksDtos.Principal principal, int ticketId, int messageId, boolean participated,
			String trxName) {
		int changed = DB.executeUpdateEx("UPDATE EKT_ChatParticipant SET LastReadMessage_ID=?,"
						+ (participated ? "FirstParticipatedAt=COALESCE(FirstParticipatedAt,CURRENT_TIMESTAMP),"
								: "")
						+ "Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_Ticket_ID=? AND AD_User_ID=? AND IsActive='Y'",
				new Object[] { messageId, principal.adUserId, ticketId, principal.adUserId }, trxName);
		if (changed == 0) {
			DB.executeUpdateEx("INSERT INTO EKT_ChatParticipant(EKT_ChatParticipant_ID,"
							+ "AD_Client_ID,AD_Org_ID,EKT_Ticket_ID,AD_User_ID,LastReadMessage_ID,"
							+ "FirstParticipatedAt,IsActive,Created,CreatedBy,Updated,UpdatedBy)"
							+ " VALUES(nextval('ekt_chatparticipant_seq'),0,0,?,?,?,"
							+ (participated ? "CURRENT_TIMESTAMP" : "NULL")
							+ ",'Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?)",
					new Object[] { ticketId, principal.adUserId, messageId, principal.adUserId,
							principal.adUserId }, trxName);
		}
	}

	/**
	 * Runs outside any transaction. The newest active message id across all of the ticket's
	 * conversations becomes the caller's read mark. A ticket without messages leaves the
	 * participant rows unchanged.
	 */
	private void markChatRead(EurekaTasksDtos.Principal p, int ticket) {
		int last = DB.getSQLValue(null, "SELECT COALESCE(MAX(m.EKT_ChatMessage_ID),0) FROM "
				+ "EKT_Conversation c JOIN EKT_ChatMessage m ON m."
				+ "EKT_Conversation_ID=c.EKT_Conversation_ID AND m.IsActive='Y' WHERE c.EKT_Ticket_ID=?", ticket);
		if (last > 0) upsertParticipant(p, ticket, last, false, null);
	}
	/**
	 * Changes a chat to CLOSED or FINISHED under a row lock. The same state is a no-op, FINISHED
	 * chats are immutable, and a client may finish only a CLOSED chat. The new status is the board
	 * status whose Value equals the state. Closing sets AutoFinishAt 48 hours ahead and clears
	 * finish and reminder data. Finishing by the consultant also fills missing close data.
	 */
	private void changeResolution(EurekaTasksDtos.Principal p, int ticket, String state, String reason, String description) {
		String trxName = Trx.createTrxName("EKTResolution");
		Trx trx = Trx.get(trxName, true);
		try {
			validateTicketAccess(p, ticket, trxName);
			String old = DB.getSQLValueString(trxName, "SELECT ResolutionState FROM "
					+ "EKT_Ticket WHERE EKT_Ticket_ID=? FOR UPDATE", ticket);
			if (!"CHAT".equals(DB.getSQLValueString(trxName, "SELECT TicketType FROM "
					+ "EKT_Ticket WHERE EKT_Ticket_ID=?", ticket))) {
				throw new IllegalArgumentException("La operación sólo corresponde a chats");
			}
			// The no-op commit releases the row lock without writing an event.
			if (state.equals(old)) {
				trx.commit(true);
				return;
			}
			if ("FINISHED".equals(old)) {
				throw new IllegalStateException("El chat está terminado y es de solo lectura");
			}
			if ("FINISHED".equals(state) && "CLIENT".equals(reason) && !"CLOSED".equals(old)) {
				throw new IllegalStateException("El consultor debe cerrar el chat antes de terminarlo");
			}
			int board = DB.getSQLValue(trxName, "SELECT EKT_Board_ID FROM "
					+ "EKT_Ticket WHERE EKT_Ticket_ID=?", ticket);
			// Throws when the chat board lacks an active status with this Value.
			int status = statusId(board, state, trxName);
			String sql = "UPDATE EKT_Ticket SET ResolutionState=?,EKT_Status_ID=?,"
					+ ("CLOSED".equals(state)
							? "ClosedAt=CURRENT_TIMESTAMP,ClosedBy=?,"
									+ "FinishedAt=NULL,FinishedBy=NULL,FinishReason=NULL,"
									+ "ReminderSentAt=NULL,ReminderStatus=NULL,"
									+ "AutoFinishAt=CASE WHEN TicketType='CHAT' "
									+ "THEN CURRENT_TIMESTAMP+INTERVAL '48 hours' ELSE NULL END,"
							: "FINISHED".equals(state)
									? ("CONSULTANT".equals(reason)
											? "ClosedAt=COALESCE(ClosedAt,CURRENT_TIMESTAMP),"
											+ "ClosedBy=COALESCE(ClosedBy,?),FinishedAt=CURRENT_TIMESTAMP,"
											+ "FinishedBy=?,FinishReason=?,AutoFinishAt=NULL,"
											: "FinishedAt=CURRENT_TIMESTAMP,FinishedBy=?,FinishReason=?,"
											+ "AutoFinishAt=NULL,")
									: "")
					+ "Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_Ticket_ID=?";
			try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
				// The placeholder count depends on the branch: CLOSED binds five values (state,
				// status, ClosedBy, UpdatedBy, ticket), a consultant finish binds seven, and a
				// client finish binds six.
				int parameter = 1; ps.setString(parameter++, state); ps.setInt(parameter++, status);
				if ("CLOSED".equals(state)) {
					ps.setInt(parameter++, p.adUserId);
				} else if ("FINISHED".equals(state)) {
					if ("CONSULTANT".equals(reason)) ps.setInt(parameter++, p.adUserId);
					ps.setInt(parameter++, p.adUserId); ps.setString(parameter++, reason);
				}
				ps.setInt(parameter++, p.adUserId); ps.setInt(parameter, ticket); ps.executeUpdate();
			}
			// String concatenation turns a null old state into the text "null" in the event.
			insertEvent(p, ticket, state, "" + old, state, description, trxName);
			trx.commit(true);
			EurekaTasksEvents.changed(ticket);
		} catch (Exception e) {
			trx.rollback();
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			throw new IllegalStateException("No fue posible cambiar la resolución del chat", e);
		} finally {
			trx.close();
		}
	}

	/**
	 * Reopens a CLOSED ticket, or any other state that is neither OPEN nor FINISHED, in the
	 * caller's transaction. It moves the ticket to an open status and clears reminder and
	 * auto-finish data. ClosedAt and ClosedBy are kept. Callers already hold or here obtain the
	 * row lock.
	 */
	private void reopenChatInternal(EurekaTasksDtos.Principal p, int ticket, String description, String trxName)
			throws SQLException {
		String old = DB.getSQLValueString(trxName, "SELECT ResolutionState FROM "
				+ "EKT_Ticket WHERE EKT_Ticket_ID=? FOR UPDATE", ticket);
		if ("FINISHED".equals(old)) {
			throw new IllegalStateException("Un chat terminado es de solo lectura");
		}
		if ("OPEN".equals(old)) {
			return;
		}
		int board = DB.getSQLValue(trxName, "SELECT EKT_Board_ID FROM "
				+ "EKT_Ticket WHERE EKT_Ticket_ID=?", ticket);
		String ticketType = DB.getSQLValueString(trxName, "SELECT TicketType FROM "
				+ "EKT_Ticket WHERE EKT_Ticket_ID=?", ticket);
		// Chat boards have an explicit OPEN status; other boards use their first non-closed status.
		int openStatus = "CHAT".equals(ticketType) ? statusId(board, "OPEN", trxName)
				: DB.getSQLValue(trxName, "SELECT EKT_Status_ID FROM "
						+ "EKT_Status WHERE EKT_Board_ID=? AND IsActive='Y' AND IsClosed='N'"
						+ " ORDER BY SeqNo,EKT_Status_ID LIMIT 1", board);
		if (openStatus <= 0) {
			throw new IllegalStateException("El tablero no posee un estado abierto");
		}
		DB.executeUpdateEx("UPDATE EKT_Ticket SET ResolutionState='OPEN',"
						+ "EKT_Status_ID=?,ReminderSentAt=NULL,ReminderStatus=NULL,AutoFinishAt=NULL,"
						+ "Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_Ticket_ID=?",
				new Object[] { openStatus, p.adUserId, ticket }, trxName);
		insertEvent(p, ticket, "REOPENED", old, "OPEN", description, trxName);
	}

	/**
	 * Returns the active status with this Value on the board. A missing status is a configuration
	 * error and throws.
	 */
	private int statusId(int boardId, String value, String trxName) {
		int id = DB.getSQLValue(trxName,
				"SELECT EKT_Status_ID FROM EKT_Status WHERE "
						+ "EKT_Board_ID=? AND Value=? AND IsActive='Y'", boardId, value);
		if (id <= 0) {
			throw new IllegalStateException("El tablero no posee el estado " + value);
		}
		return id;
	}

	/**
	 * Derives ResolutionState from a status. On the CHAT board the status Value decides (CLOSED,
	 * FINISHED, otherwise OPEN). On other boards IsClosed='Y' means CLOSED. The WHERE leaves
	 * FINISHED tickets unchanged. The status is read through query(), which always runs outside
	 * the transaction.
	 */
	private void syncResolutionFromStatus(EurekaTasksDtos.Principal p, int ticket, int statusId, String trxName) {
		List<Map<String, Object>> status = query("SELECT s.Value AS value,s.IsClosed AS closed,"
				+ "b.Value AS boardvalue FROM EKT_Status s JOIN EKT_Board b ON "
				+ "b.EKT_Board_ID=s.EKT_Board_ID WHERE s.EKT_Status_ID=?",
				statusId);
		if (status.isEmpty()) {
			return;
		}
		String value = string(status.get(0).get("value"));
		String board = string(status.get(0).get("boardvalue"));
		String state = "OPEN";
		if ("CHAT".equals(board)) {
			if ("CLOSED".equals(value)) {
				state = "CLOSED";
			} else if ("FINISHED".equals(value)) {
				state = "FINISHED";
			}
		} else if ("Y".equals(string(status.get(0).get("closed")))) {
			state = "CLOSED";
		}
		String sql = "UPDATE EKT_Ticket SET ResolutionState=?,"
				+ ("CLOSED".equals(state) ? "ClosedAt=CURRENT_TIMESTAMP,ClosedBy=?,"
						+ "ReminderSentAt=NULL,ReminderStatus=NULL,"
						+ "AutoFinishAt=CASE WHEN TicketType='CHAT' THEN "
						+ "CURRENT_TIMESTAMP+INTERVAL '48 hours' ELSE NULL END," : "")
				+ ("FINISHED".equals(state) ? "FinishedAt=CURRENT_TIMESTAMP,FinishedBy=?,"
						+ "FinishReason='CLIENT'," : "")
				+ "UpdatedBy=? WHERE EKT_Ticket_ID=? AND ResolutionState<>'FINISHED'";
		// OPEN binds three values (state, UpdatedBy, ticket). CLOSED and FINISHED bind four,
		// because they add ClosedBy or FinishedBy after the state.
		List<Object> values = new ArrayList<Object>(); values.add(state);
		if (!"OPEN".equals(state)) {
			values.add(p.adUserId);
		}
		values.add(p.adUserId); values.add(ticket); DB.executeUpdateEx(sql, values.toArray(), trxName);
	}

	// True when the latest client message of the ticket has no later human support reply.
	static String pendingChatSql(String ticketAlias) {
		// The alias is validated before it is inlined into the EXISTS subquery. Persisting
		// assistant replies, the inbox and the attention views all reuse this fragment.
		String alias = identifier(ticketAlias);
		return "EXISTS (SELECT 1 FROM EKT_Conversation pc JOIN "
				+ "EKT_ChatMessage cm ON cm.EKT_Conversation_ID=pc."
				+ "EKT_Conversation_ID WHERE pc.EKT_Ticket_ID=" + alias + ".EKT_Ticket_ID AND pc.IsActive='Y'"
				+ " AND cm.IsActive='Y' AND cm.AuthorSide='CLIENT' AND NOT EXISTS (SELECT 1 FROM "
				+ "EKT_Conversation phc JOIN EKT_ChatMessage hm ON hm."
				+ "EKT_Conversation_ID=phc.EKT_Conversation_ID WHERE phc.EKT_Ticket_ID=" + alias + ".EKT_Ticket_ID"
				+ " AND phc.IsActive='Y' AND hm.IsActive='Y' AND hm.AuthorSide='EUREKA'"
				+ " AND COALESCE(hm.IsAI,'N')='N'"
				+ " AND (hm.Created>cm.Created OR (hm.Created=cm.Created AND hm."
				+ "EKT_ChatMessage_ID>cm.EKT_ChatMessage_ID)))"
				+ " ORDER BY cm.Created DESC,cm.EKT_ChatMessage_ID DESC LIMIT 1)";
	}

	/**
	 * Reads IsTaskConsultationsEnabled from the source company's customization, falling back to
	 * the system row of client 0. With neither row the result is 'N', so the feature is off.
	 * clientExpression is inlined as SQL, and callers pass a column reference.
	 */
	static String taskConsultationsEnabledSql(String clientExpression) {
		return "COALESCE((SELECT x.IsTaskConsultationsEnabled FROM "
				+ "adempiere.AJ_ClientCustomization x WHERE x.AD_Client_ID IN (0," + clientExpression + ")"
				+ " AND x.AD_Org_ID=0 AND x.IsActive='Y' ORDER BY CASE WHEN x.AD_Client_ID="
				+ clientExpression + " THEN 0 ELSE 1 END LIMIT 1),'N')='Y'";
	}

	/**
	 * Resolves a relative path under the company's file-system attachment folder. Windows and Unix
	 * use different AD_Client columns, chosen by the JVM's path separator. The company must be
	 * active and must store attachments on the file system. Runtime exceptions pass through, and
	 * other failures are wrapped.
	 */
	private Path legacyAttachmentFile(int clientId, String relative) {
		String column = File.separatorChar == '\\' ? "WindowsAttachmentPath" : "UnixAttachmentPath";
		String sql = "SELECT " + column + " FROM AD_Client WHERE AD_Client_ID=? AND IsActive='Y'"
				+ " AND StoreAttachmentsOnFileSystem='Y'";
		try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
			ps.setInt(1, clientId);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next() || blank(rs.getString(1))) {
					throw new IllegalStateException(
							"La compañía no tiene configurada la carpeta de adjuntos en sistema");
				}
				// Both the root and the resolved path are absolute and normalized, so a relative
				// part such as ../ is collapsed before the containment check.
				Path root = new File(rs.getString(1).trim()).toPath().toAbsolutePath().normalize();
				Path file = root.resolve(relative).normalize();
				// Reject paths that escape the configured attachment folder.
				if (!file.startsWith(root)) {
					throw new SecurityException("La ruta histórica del adjunto no es válida");
				}
				return file;
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(
					"No fue posible acceder a la carpeta de adjuntos de la compañía", e);
		}
	}

	/**
	 * Reports whether the message already has an active attachment with this name, size and
	 * SHA-256 digest. The content comes from the database column, or from the stored file when the
	 * column is empty. A candidate whose file cannot be read is skipped rather than failing the
	 * upload.
	 */
	private boolean hasSameAttachment(int messageId, String fileName, byte[] content, int sourceClientId,
			String trxName) throws SQLException {
		String sql = "SELECT a.Content,a.RelativePath FROM EKT_ChatAttachment a"
				+ " WHERE a.EKT_ChatMessage_ID=? AND a.FileName=? AND a.FileSize=? AND a.IsActive='Y'"
				+ " ORDER BY a.EKT_ChatAttachment_ID";
		byte[] expected = digest(content);
		try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
			ps.setInt(1, messageId); ps.setString(2, fileName); ps.setInt(3, content.length);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					byte[] stored = rs.getBytes(1);
					if (stored == null) {
						String relative = rs.getString(2);
						if (blank(relative)) {
							continue;
						}
						try {
							stored = Files.readAllBytes(resolveAttachmentFile(sourceClientId, relative));
						} catch (Exception missing) {
							continue;
						}
					}
					if (MessageDigest.isEqual(expected, digest(stored))) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Resolves a stored attachment path to a file owned by the source company. Unlike
	 * loadAttachmentContent, a Task/ path without three segments is rejected here.
	 */
	private Path resolveAttachmentFile(int sourceClientId, String relative) {
		String normalized = relative.replace('\\', '/');
		int storageClientId = sourceClientId;
		// Stored paths look like Task/<clientId>/...; the client segment must match the source client.
		if (normalized.startsWith("Task/")) {
			String[] parts = normalized.split("/", 3);
			if (parts.length != 3) {
				throw new SecurityException("La ruta del archivo adjunto no es válida");
			}
			try {
				storageClientId = Integer.parseInt(parts[1]);
			} catch (NumberFormatException invalid) {
				throw new SecurityException("La compañía del archivo adjunto no es válida");
			}
		}
		if (storageClientId != sourceClientId) {
			throw new SecurityException("El archivo adjunto pertenece a otra compañía");
		}
		Path file = normalized.startsWith("Task/")
				? EurekaTasksFileStorage.resolve(storageClientId, normalized)
				: legacyAttachmentFile(sourceClientId, relative);
		if (!Files.isRegularFile(file)) {
			throw new SecurityException("Ruta de adjunto inválida");
		}
		return file;
	}

	/**
	 * SHA-256 is a required algorithm of every Java platform, so the catch exists only because the
	 * exception is checked.
	 */
	private static byte[] digest(byte[] value) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(value);
		} catch (NoSuchAlgorithmException impossible) {
			throw new IllegalStateException("SHA-256 no está disponible", impossible);
		}
	}

	// Picks the most specific rule: exact e-mail, then domain, then the default rule.
	private GmailClientResolution findGmailRule(String email, String domain, String trxName)
			throws SQLException {
		// The sender is compared with trimmed, lower-cased rule values, and for DOMAIN rules with
		// the leading @ removed. Rules whose target company is inactive are skipped by the join.
		// Among rules of the same type, the lowest id wins.
		String sql = "SELECT r.Target_AD_Client_ID,c.Name,r.MatchType FROM "
				+ "EKT_EmailClientRule r JOIN AD_Client c ON c.AD_Client_ID=r.Target_AD_Client_ID AND c.IsActive='Y'"
				+ " WHERE r.AD_Client_ID=0 AND r.AD_Org_ID=0 AND r.IsActive='Y'"
				+ " AND ((r.MatchType='EMAIL' AND lower(trim(r.MatchValue))=?)"
				+ " OR (r.MatchType='DOMAIN' AND lower(trim(leading '@' from r.MatchValue))=?)"
				+ " OR r.MatchType='DEFAULT')"
				+ " ORDER BY CASE r.MatchType WHEN 'EMAIL' THEN 1 WHEN 'DOMAIN' THEN 2 ELSE 3 END,"
				+ "r.EKT_EmailClientRule_ID LIMIT 1";
		try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
			ps.setString(1, email); ps.setString(2, domain);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					return null;
				}
				return new GmailClientResolution(email, rs.getInt(1), rs.getString(2),
						"regla " + rs.getString(3), null, null);
			}
		} catch (SQLException exception) {
			// An error that mentions the rule table becomes an IllegalStateException asking for
			// the table's setup script.
			if (exception.getMessage() != null
					&& exception.getMessage().toLowerCase(Locale.ROOT).contains("ekt_emailclientrule")) {
				throw new IllegalStateException(
						"Falta ejecutar 20260906_EurekaTasks_EmailClientRules.sql", exception);
			}
			throw exception;
		}
	}

    /**
     * Matches the sender against every active user of any active company. The most recently
     * updated user wins, with ties going to the lower id. The match description includes the
     * user's name.
     */
    private GmailClientResolution findGmailUser(String email, String trxName) throws SQLException {
        String sql = "SELECT u.AD_User_ID,u.Name,u.AD_Client_ID,c.Name FROM AD_User u "
                + "JOIN AD_Client c ON c.AD_Client_ID=u.AD_Client_ID AND c.IsActive='Y' "
                + "WHERE u.IsActive='Y' AND lower(trim(u.EMail))=? ORDER BY u.Updated DESC,u.AD_User_ID LIMIT 1";
        try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
            ps.setString(1, email);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next())
                    return null;
                return new GmailClientResolution(email, rs.getInt(3), rs.getString(4), "usuario " + rs.getString(2),
                        rs.getInt(1), rs.getString(2));
            }
        }
    }

    /**
     * Extracts the first address in the header text, for example from a display name followed by
     * an address in angle brackets, and lower-cases it. Text without any address is rejected.
     */
    private static String normalizeEmail(String value) {
        if (blank(value))
            throw new IllegalArgumentException("El remitente Gmail es obligatorio");
        Matcher matcher = EMAIL_ADDRESS.matcher(value);
        if (!matcher.find())
            throw new IllegalArgumentException("El remitente Gmail no contiene un correo válido");
        return matcher.group().toLowerCase(java.util.Locale.ROOT);
    }


    /**
     * Inserts the ticket row and returns its id and code. The requester role type is validated
     * against the AD_Role.Type list. Priority is always stored as MEDIUM. Every new ticket starts
     * OPEN, unread and active.
     */
    private EurekaTasksDtos.IdResponse insertTicket(EurekaTasksDtos.Principal p, EurekaTasksDtos.TicketRequest r,
            int boardId, int statusId, int sourceClientId, int sourceOrgId, String trxName) throws SQLException {
        r.requesterRoleType = normalizeRequesterRoleType(r.requesterRoleType);
        validateRequesterRoleType(r.requesterRoleType, null, trxName);
        int ticketId = next("ekt_ticket_seq", trxName);
        long sequence = DB.getSQLValue(trxName, "SELECT nextval('ekt_ticketno_seq')");
        // The code is REQ- followed by today's date as yyMMdd and the sequence value with no
        // padding. For example, sequence 42 gives REQ-, six date digits, then 42, and codes grow
        // longer as the sequence grows.
        String code = "REQ-" + LocalDate.now().format(DateTimeFormatter.ofPattern("yyMMdd")) + sequence;
        String sql = "INSERT INTO EKT_Ticket(EKT_Ticket_ID,AD_Client_ID,AD_Org_ID,Source_AD_Client_ID,Source_AD_Org_ID,EKT_Board_ID,EKT_Status_ID,TicketNo,Title,Description,DescriptionFormat,Priority,Area,C_BPartner_ID,RequesterUser_ID,AssignedUser_ID,RequesterName,RequesterEmail,RequesterRoleType,DueDate,TicketType,OriginChannel,Origin_EKT_Role_ID,OriginGroupValue,ResolutionState,ContextTitle,ContextSnapshot,IsRead,IsActive,Created,CreatedBy,Updated,UpdatedBy) VALUES(?,0,0,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,'N','Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?)";
        try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
            int parameter = 1;
            ps.setInt(parameter++, ticketId);
            ps.setInt(parameter++, sourceClientId);
            ps.setInt(parameter++, sourceOrgId);
            ps.setInt(parameter++, boardId);
            ps.setInt(parameter++, statusId);
            ps.setString(parameter++, code);
            ps.setString(parameter++, truncate(r.title, 255));
            ps.setString(parameter++, r.description);
            ps.setString(parameter++, normalizeBodyFormat(r.bodyFormat));
            ps.setString(parameter++, "MEDIUM");
            ps.setString(parameter++, truncate(r.area, 80));
            setNullableInt(ps, parameter++, r.businessPartnerId);
            setNullableInt(ps, parameter++, r.requesterUserId);
            setNullableInt(ps, parameter++, r.assignedUserId);
            ps.setString(parameter++, truncate(r.requesterName, 120));
            ps.setString(parameter++, truncate(r.requesterEmail, 320));
            ps.setString(parameter++, r.requesterRoleType);
            // The due date must be ISO-8601. An empty value stores NULL.
            ps.setTimestamp(parameter++, parseTimestamp(r.dueDate));
            // Any type other than CHAT, including null, is stored as REQUEST.
            ps.setString(parameter++, "CHAT".equalsIgnoreCase(r.ticketType) ? "CHAT" : "REQUEST");
            String origin = blank(r.originChannel) ? "FORM" : r.originChannel.trim().toUpperCase(Locale.ROOT);
            ps.setString(parameter++, origin);
            // The role and group are copied from the principal. ticketScope later compares
            // OriginGroupValue to decide who may see chats.
            setNullableInt(ps, parameter++, p.ektRoleId > 0 ? Integer.valueOf(p.ektRoleId) : null);
            ps.setString(parameter++, truncate(p.groupValue, 60));
            ps.setString(parameter++, "OPEN");
            ps.setString(parameter++, truncate(r.contextTitle, 255));
            ps.setString(parameter++, r.contextSnapshot);
            ps.setInt(parameter++, p.adUserId);
            ps.setInt(parameter, p.adUserId);
            ps.executeUpdate();
        }
        return new EurekaTasksDtos.IdResponse(ticketId, code);
    }

    /**
     * Inserts an active DOCUMENT link with the ticket's company and organization. A non-positive
     * window id is stored as NULL.
     */
    private void insertLink(EurekaTasksDtos.Principal p, int ticketId, int sourceClientId, int sourceOrgId, int tableId,
            int recordId, Integer windowId, String trxName) throws SQLException {
        String sql = "INSERT INTO EKT_TicketLink(EKT_TicketLink_ID,AD_Client_ID,AD_Org_ID,EKT_Ticket_ID,Source_AD_Client_ID,Source_AD_Org_ID,AD_Table_ID,Record_ID,AD_Window_ID,LinkType,IsActive,Created,CreatedBy,Updated,UpdatedBy) VALUES(?,0,0,?,?,?,?,?,?,'DOCUMENT','Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?)";
        try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
            ps.setInt(1, next("ekt_ticketlink_seq", trxName));
            ps.setInt(2, ticketId);
            ps.setInt(3, sourceClientId);
            ps.setInt(4, sourceOrgId);
            ps.setInt(5, tableId);
            ps.setInt(6, recordId);
            setNullableInt(ps, 7, windowId);
            ps.setInt(8, p.adUserId);
            ps.setInt(9, p.adUserId);
            ps.executeUpdate();
        }
    }

    /**
     * Builds the document label only when the current session belongs to the same user, role and
     * company as both the principal and the ticket. The session must also pass the window, table
     * and record read checks. Any mismatch or denial returns the stored window with the fallback
     * text, so ticket views never fail because of the document.
     */
    private DocumentReference authorizedDocumentReference(EurekaTasksDtos.Principal p, int sourceClientId,
            int sourceOrgId, int tableId, int recordId, int windowId, String fallback) {
        try {
            Properties ctx = Env.getCtx();
            // Only resolve the document label when the active session matches the principal and company
            if (ctx == null || Env.getAD_User_ID(ctx) != p.adUserId || Env.getAD_Role_ID(ctx) != p.adRoleId
                    || Env.getAD_Client_ID(ctx) != sourceClientId || p.clientId != sourceClientId)
                return new DocumentReference(windowId, blank(fallback) ? "Registro relacionado" : fallback);
            AssistantSecurity.requireWindowRead(ctx, windowId);
            AssistantSecurity.requireTableRead(ctx, tableId);
            AssistantSecurity.requireRecordRead(ctx, tableId, recordId);
            return documentReference(p, tableId, recordId, windowId);
        } catch (RuntimeException denied) {
            return new DocumentReference(windowId, blank(fallback) ? "Registro relacionado" : fallback);
        }
    }

    /**
     * Builds the label as window name, a colon, and the record's first non-empty Value, DocumentNo
     * or Name. It falls back to the record id and the text Registro. The default window is the
     * first active tab of the table, preferring header-level tabs. A stored window id overrides it
     * and supplies its own translated name. Table and key names pass identifier() before they are
     * inlined.
     */
    private DocumentReference documentReference(EurekaTasksDtos.Principal p, int tableId, int recordId,
            int storedWindowId) {
        String language = Env.getAD_Language(Env.getCtx());
        String metadata = "SELECT t.TableName,c.ColumnName,COALESCE(wt.Name,w.Name,tt.Name,t.Name),w.AD_Window_ID FROM AD_Table t "
                + "JOIN AD_Column c ON c.AD_Table_ID=t.AD_Table_ID AND c.IsKey='Y' AND c.IsActive='Y' "
                + "LEFT JOIN AD_Table_Trl tt ON tt.AD_Table_ID=t.AD_Table_ID AND tt.AD_Language=? "
                + "LEFT JOIN LATERAL (SELECT aw.AD_Window_ID,aw.Name FROM AD_Tab tab JOIN AD_Window aw ON aw.AD_Window_ID=tab.AD_Window_ID AND aw.IsActive='Y' "
                + "WHERE tab.AD_Table_ID=t.AD_Table_ID AND tab.IsActive='Y' ORDER BY CASE WHEN tab.Tablevel=0 THEN 0 ELSE 1 END,tab.SeqNo,aw.AD_Window_ID LIMIT 1) w ON true "
                + "LEFT JOIN AD_Window_Trl wt ON wt.AD_Window_ID=w.AD_Window_ID AND wt.AD_Language=? WHERE t.AD_Table_ID=? AND t.IsActive='Y' LIMIT 1";
        try (PreparedStatement ps = DB.prepareStatement(metadata, null)) {
            ps.setString(1, language);
            ps.setString(2, language);
            ps.setInt(3, tableId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next())
                    return new DocumentReference(storedWindowId, "Registro: " + recordId);
                String table = identifier(rs.getString(1));
                String key = identifier(rs.getString(2));
                String windowName = rs.getString(3);
                // The stored window id takes precedence, and the looked-up window is used only
                // when none was stored.
                int resolvedWindow = storedWindowId > 0 ? storedWindowId : rs.getInt(4);
                if (storedWindowId > 0) {
                    String translated = DB.getSQLValueString(null,
                            "SELECT COALESCE(wt.Name,w.Name) FROM AD_Window w LEFT JOIN AD_Window_Trl wt ON wt.AD_Window_ID=w.AD_Window_ID AND wt.AD_Language=? WHERE w.AD_Window_ID=?",
                            language, Integer.valueOf(storedWindowId));
                    if (!blank(translated))
                        windowName = translated;
                }
                // First non-empty identifying column of the record
                String identifierValue = null;
                for (String candidate : new String[] { "Value", "DocumentNo", "Name" }) {
                    if (hasColumn(tableId, candidate)) {
                        identifierValue = DB.getSQLValueString(null,
                                "SELECT NULLIF(trim(CAST(" + identifier(candidate) + " AS text)),'') FROM " + table
                                        + " WHERE " + key + "=?",
                                recordId);
                        if (!blank(identifierValue))
                            break;
                    }
                }
                if (blank(identifierValue))
                    identifierValue = Integer.toString(recordId);
                if (blank(windowName))
                    windowName = "Registro";
                return new DocumentReference(resolvedWindow, windowName + ": " + identifierValue);
            }
        } catch (Exception e) {
            // Any failure, including a record query that fails, produces the plain label with the
            // record id.
            return new DocumentReference(storedWindowId, "Registro: " + recordId);
        }
    }

    /**
     * The column name is matched case-insensitively among the table's active columns.
     */
    private boolean hasColumn(int tableId, String column) {
        return DB.getSQLValue(null,
                "SELECT COUNT(*) FROM AD_Column WHERE AD_Table_ID=? AND lower(ColumnName)=lower(?) AND IsActive='Y'",
                tableId, column) > 0;
    }

    /**
     * Non-numeric values, including null, count as 0.
     */
    private static int number(Object value) {
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }


    /**
     * Strict document check for writes. The session must match the principal, and the company must
     * match both. The session must pass the table read check, the window read check when a window
     * is given, and the record read check. The record must also exist, and when the table has
     * AD_Client_ID it must belong to the given company. Every failure throws.
     */
    private void validateDocument(EurekaTasksDtos.Principal p, int sourceClientId, Integer tableId, Integer recordId,
            Integer windowId) {
        if (!positive(tableId) || !positive(recordId))
            throw new IllegalArgumentException("Tabla y registro del documento son obligatorios");
        Properties ctx = Env.getCtx();
        if (ctx == null || Env.getAD_User_ID(ctx) != p.adUserId || Env.getAD_Role_ID(ctx) != p.adRoleId
                || Env.getAD_Client_ID(ctx) != sourceClientId || p.clientId != sourceClientId)
            throw new SecurityException("El documento debe pertenecer a la compañía activa");
        AssistantSecurity.requireTableRead(ctx, tableId);
        if (positive(windowId))
            AssistantSecurity.requireWindowRead(ctx, windowId);
        AssistantSecurity.requireRecordRead(ctx, tableId.intValue(), recordId.intValue());
        String sql = "SELECT t.TableName,c.ColumnName FROM AD_Table t "
                + "JOIN AD_Column c ON c.AD_Table_ID=t.AD_Table_ID AND c.IsKey='Y' AND c.IsActive='Y' "
                + "WHERE t.AD_Table_ID=? AND t.IsActive='Y' LIMIT 1";
        try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
            ps.setInt(1, tableId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next())
                    throw new IllegalArgumentException("La tabla del documento no posee clave activa");
                String table = identifier(rs.getString(1));
                String key = identifier(rs.getString(2));
                int hasClient = DB.getSQLValue(null,
                        "SELECT COUNT(*) FROM AD_Column WHERE AD_Table_ID=? AND lower(ColumnName)='ad_client_id' AND IsActive='Y'",
                        tableId.intValue());
                String check = "SELECT COUNT(*) FROM " + table + " WHERE " + key + "=?"
                        + (hasClient > 0 ? " AND AD_Client_ID=?" : "");
                // Tables without an AD_Client_ID column are checked only for the record's
                // existence.
                int count = hasClient > 0 ? DB.getSQLValue(null, check, recordId.intValue(), sourceClientId)
                        : DB.getSQLValue(null, check, recordId.intValue());
                if (count != 1)
                    throw new IllegalArgumentException("El documento no existe en la compañía indicada");
            }
        } catch (SQLException e) {
            throw new IllegalStateException("No fue posible validar el documento", e);
        }
    }

    /**
     * Validates the optional references of a new ticket: the business partner must be in the
     * source company, the requester in that company or the system, and the assignee must be an
     * active, visible system user.
     */
    private void validateOptionalReferences(EurekaTasksDtos.Principal p, int sourceClientId,
            EurekaTasksDtos.TicketRequest r) {
        validateReference("C_BPartner", "C_BPartner_ID", r.businessPartnerId, sourceClientId, true);
        validateRequesterReference(r.requesterUserId, sourceClientId);
        validateReference("AD_User", "AD_User_ID", r.assignedUserId, sourceClientId, false);
        validateAssignableUser(p, r.assignedUserId, null, null);
    }

    /**
     * Requesters may be system users of client 0 as well as users of the source company.
     */
    private void validateRequesterReference(Integer userId, int clientId) {
        if (!positive(userId))
            return;
        int count = DB.getSQLValue(null,
                "SELECT COUNT(*) FROM AD_User WHERE AD_User_ID=? AND IsActive='Y' AND AD_Client_ID IN (0,?)",
                userId.intValue(), clientId);
        if (count != 1)
            throw new IllegalArgumentException("AD_User no es válido para el ticket");
    }

    /**
     * A non-positive id means the reference is absent. With sameClient false, the record may
     * belong to any company.
     */
    private void validateReference(String table, String key, Integer id, int clientId, boolean sameClient) {
        if (!positive(id))
            return;
        // Only whitelisted table/key pairs are concatenated into the query
        if (!("C_BPartner".equals(table) && "C_BPartner_ID".equals(key))
                && !("AD_User".equals(table) && "AD_User_ID".equals(key)))
            throw new IllegalArgumentException("Referencia de ticket no permitida");
        String sql = "SELECT COUNT(*) FROM " + table + " WHERE " + key + "=? AND IsActive='Y'"
                + (sameClient ? " AND AD_Client_ID=?" : "");
        int count = sameClient ? DB.getSQLValue(null, sql, id.intValue(), clientId)
                : DB.getSQLValue(null, sql, id.intValue());
        if (count != 1)
            throw new IllegalArgumentException(table + " no es válido para el ticket");
    }

    /**
     * A null or non-positive request means the principal's own company. A negative result can only
     * come from the principal itself. Principals without canViewAllClients are held to their own
     * company.
     */
    private int sourceClient(EurekaTasksDtos.Principal p, Integer requested) {
        int value = requested != null && requested.intValue() > 0 ? requested.intValue() : p.sourceClientId;
        if (value < 0)
            throw new IllegalArgumentException("Debe indicar la compañía reportante");
        if (!p.canViewAllClients && value != p.sourceClientId)
            throw new SecurityException("No puede crear tickets para otra compañía");
        return value;
    }

    /**
     * Assignees must be active users of client 0 and visible to the principal, unless they are
     * already the ticket's assignee.
     */
    private void validateAssignableUser(EurekaTasksDtos.Principal principal, Integer userId, Integer currentUserId,
            String trxName) {
        if (!positive(userId))
            return;
        int count = DB.getSQLValue(trxName,
                "SELECT COUNT(*) FROM AD_User WHERE AD_User_ID=? AND AD_Client_ID=0 AND IsActive='Y'",
                userId.intValue());
        if (count != 1)
            throw new IllegalArgumentException("El técnico debe ser un usuario activo de System");
        if ((currentUserId != null && currentUserId.intValue() == userId.intValue())
                || isVisiblePerson(principal, userId, trxName))
            return;
        throw new IllegalArgumentException("Técnico no disponible");
    }

    /**
     * Only support users are checked, because others are already held to their own company by
     * sourceClient. An unchanged company passes.
     */
    private void validateVisibleClientChange(EurekaTasksDtos.Principal principal, int requested, int current,
            String trxName) {
        if (!principal.isSupport())
            return;
        if (requested != current && !isVisibleClient(principal, requested, trxName))
            throw new IllegalArgumentException("Empresa no disponible");
    }

    /**
     * A user with no visibility row counts as visible, because of COALESCE with 'Y'.
     */
    private boolean isVisiblePerson(EurekaTasksDtos.Principal principal, int userId, String trxName) {
        return DB.getSQLValue(trxName,
                "SELECT COUNT(*) FROM AD_User u LEFT JOIN EKT_EntityVisibility v "
                        + "ON v.Scope_AD_Client_ID=? AND v.Scope_AD_Org_ID=? AND v.EntityType='PERSON' "
                        + "AND v.Entity_ID=u.AD_User_ID AND v.IsActive='Y' "
                        + "WHERE u.AD_User_ID=? AND u.AD_Client_ID=0 AND u.IsActive='Y' AND COALESCE(v.IsVisible,'Y')='Y'",
                Integer.valueOf(principal.clientId), Integer.valueOf(principal.orgId), Integer.valueOf(userId)) == 1;
    }

    /**
     * Client 0 is never selectable, because of AD_Client_ID>0. Restricted principals see only
     * their own company.
     */
    private boolean isVisibleClient(EurekaTasksDtos.Principal principal, int clientId, String trxName) {
        if (!principal.canViewAllClients && clientId != principal.sourceClientId)
            return false;
        return DB.getSQLValue(trxName,
                "SELECT COUNT(*) FROM AD_Client c LEFT JOIN EKT_EntityVisibility v "
                        + "ON v.Scope_AD_Client_ID=? AND v.Scope_AD_Org_ID=? AND v.EntityType='CLIENT' "
                        + "AND v.Entity_ID=c.AD_Client_ID AND v.IsActive='Y' "
                        + "WHERE c.AD_Client_ID=? AND c.AD_Client_ID>0 AND c.IsActive='Y' AND COALESCE(v.IsVisible,'Y')='Y'",
                Integer.valueOf(principal.clientId), Integer.valueOf(principal.orgId), Integer.valueOf(clientId)) == 1;
    }

    /**
     * Throws SecurityException unless exactly one active ticket with this id is in the caller's
     * scope. Passing a transaction name makes the check see that transaction's uncommitted rows.
     */
    private void validateTicketAccess(EurekaTasksDtos.Principal principal, int ticketId, String trxName) {
        AccessScope scope = ticketScope(principal, "t");
        String sql = "SELECT COUNT(*) FROM EKT_Ticket t WHERE t.EKT_Ticket_ID=? "
                + "AND t.AD_Client_ID=0 AND t.IsActive='Y' AND " + scope.sql;
        int count = DB.getSQLValue(trxName, sql, concat(new Object[] { Integer.valueOf(ticketId) }, scope.params));
        if (count != 1)
            throw new SecurityException("No tiene acceso al ticket indicado");
    }

    static void lockTicketAccess(EurekaTasksDtos.Principal principal, int ticketId, String trxName)
            throws SQLException {
        // Package-level variant that also locks the ticket row for the caller's transaction, for
        // other services that change ticket data.
        requirePrincipal(principal);
        AccessScope scope = ticketScope(principal, "t");
        String sql = "SELECT t.EKT_Ticket_ID FROM EKT_Ticket t WHERE t.EKT_Ticket_ID=? "
                + "AND t.AD_Client_ID=0 AND t.IsActive='Y' AND " + scope.sql + " FOR UPDATE OF t";
        try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
            ps.setInt(1, ticketId);
            // Scope parameters follow the ticket id
            for (int i = 0; i < scope.params.length; i++)
                ps.setObject(i + 2, scope.params[i]);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next())
                    throw new SecurityException("No tiene acceso al ticket indicado");
            }
        }
    }

    /**
     * Sales order fields of an accessible ticket, keyed by lower-case column label; a missing or
     * out-of-scope ticket raises SecurityException.
     */
    static Map<String, Object> salesOrderState(EurekaTasksDtos.Principal principal, int ticketId, String trxName) {
        requirePrincipal(principal);
        AccessScope scope = ticketScope(principal, "t");
        // Keys are lower-cased column labels, for example SourceClientId becomes sourceclientid.
        String sql = "SELECT t.TicketNo,t.Source_AD_Client_ID AS SourceClientId,t.Sales_C_Order_ID,"
                + "t.IsNoSalesOrder,t.ResolutionState FROM EKT_Ticket t WHERE t.EKT_Ticket_ID=? "
                + "AND t.AD_Client_ID=0 AND t.IsActive='Y' AND " + scope.sql;
        try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
            Object[] params = concat(new Object[] { Integer.valueOf(ticketId) }, scope.params);
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next())
                    throw new SecurityException("No tiene acceso al ticket indicado");
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                    row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(Locale.ROOT), rs.getObject(i));
                return row;
            }
        } catch (SQLException e) {
            throw new IllegalStateException("No fue posible consultar la tarea", e);
        }
    }

    /**
     * Inactive ticket whose latest lifecycle event (ARCHIVED, TRASHED, RESTORED) is TRASHED.
     */
    static String trashedSql(String alias) {
        // The alias is validated before it is inlined. Equal event times are ordered by the higher
        // event id.
        alias = identifier(alias);
        return alias + ".IsActive='N' AND (SELECT e.EventType FROM adempiere.EKT_TicketEvent e "
                + "WHERE e.EKT_Ticket_ID=" + alias + ".EKT_Ticket_ID AND e.AD_Client_ID=0 AND e.IsActive='Y' "
                + "AND e.EventType IN ('ARCHIVED','TRASHED','RESTORED') "
                + "ORDER BY e.Created DESC,e.EKT_TicketEvent_ID DESC LIMIT 1)='TRASHED'";
    }

    /**
     * Only FINISHED blocks writes. A ticket id with no row reads as null and passes.
     */
    private void requireWritableTicket(int ticketId, String trxName) {
        if ("FINISHED".equals(DB.getSQLValueString(trxName,
                "SELECT ResolutionState FROM EKT_Ticket WHERE EKT_Ticket_ID=?", ticketId)))
            throw new IllegalStateException("El chat est\u00e1 terminado y es de solo lectura");
    }

    /**
     * Organization 0, or a negative one, is not looked up and counts as company level.
     */
    private void validateSource(int clientId, int orgId, String trxName) {
        if (DB.getSQLValue(trxName,
                "SELECT COUNT(*) FROM AD_Client WHERE AD_Client_ID=? AND IsActive='Y'", clientId) != 1)
            throw new IllegalArgumentException("Compa\u00f1\u00eda reportante inv\u00e1lida");
        if (orgId > 0 && DB.getSQLValue(trxName,
                "SELECT COUNT(*) FROM AD_Org WHERE AD_Org_ID=? AND AD_Client_ID=? AND IsActive='Y'",
                orgId, clientId) != 1)
            throw new IllegalArgumentException("Organizaci\u00f3n reportante inv\u00e1lida");
    }

    /**
     * The requester type is the Type of the principal's active role. A role without a type yields
     * null, which is allowed. A type longer than one character makes normalizeRequesterRoleType
     * throw.
     */
    private String requesterRoleType(EurekaTasksDtos.Principal principal, String trxName) {
        String value = DB.getSQLValueString(trxName,
                "SELECT Type FROM AD_Role WHERE AD_Role_ID=? AND IsActive='Y'", principal.adRoleId);
        value = normalizeRequesterRoleType(value);
        validateRequesterRoleType(value, null, trxName);
        return value;
    }

    /**
     * An unchanged value is accepted without a lookup, so a ticket keeps a type whose list entry
     * has since been deactivated. A new value must be an active AD_Role.Type entry.
     */
    private void validateRequesterRoleType(String value, String previousValue, String trxName) {
        String normalized = normalizeRequesterRoleType(value);
        if (normalized == null || same(normalized, normalizeRequesterRoleType(previousValue)))
            return;
        int count = DB.getSQLValue(trxName, """
            SELECT COUNT(*)
              FROM AD_Ref_List l
              JOIN AD_Column c ON c.AD_Reference_Value_ID=l.AD_Reference_ID
              JOIN AD_Table d ON d.AD_Table_ID=c.AD_Table_ID
             WHERE d.TableName='AD_Role'
               AND d.IsActive='Y'
               AND c.ColumnName='Type'
               AND c.IsActive='Y'
               AND l.Value=?
               AND l.IsActive='Y'
            """, normalized);
        if (count <= 0)
            throw new IllegalArgumentException("Tipo del solicitante inv\u00e1lido o inactivo");
    }

    private void requireTaskConsultationsEnabled(int clientId) {
        // A new context holding only #AD_Client_ID makes MClientCustomization read the ticket
        // company's settings, not the session's.
        Properties configurationContext = new Properties();
        Env.setContext(configurationContext, "#AD_Client_ID", clientId);
        if (!MClientCustomization.read(configurationContext).isTaskConsultationsEnabled())
            throw new SecurityException("Las consultas Task no est\u00e1n habilitadas para esta compa\u00f1\u00eda");
    }

    private void validateBoard(int id, String trx) {
        if (DB.getSQLValue(trx,
                "SELECT COUNT(*) FROM EKT_Board WHERE EKT_Board_ID=? AND AD_Client_ID=0 AND IsActive='Y'",
                id) != 1)
            throw new IllegalArgumentException("Tablero inexistente");
    }

    private void validateStatus(int id, int board, String trx) {
        if (DB.getSQLValue(trx,
                "SELECT COUNT(*) FROM EKT_Status WHERE EKT_Status_ID=? AND EKT_Board_ID=?"
                        + " AND AD_Client_ID=0 AND IsActive='Y'", id, board) != 1)
            throw new IllegalArgumentException("Estado inexistente o ajeno al tablero");
    }

    /**
     * The active board with the lowest SeqNo, then the lowest id. Callers validate the result,
     * because no active board gives a non-positive id.
     */
    private int defaultBoard() {
        return DB.getSQLValue(null,
                "SELECT EKT_Board_ID FROM EKT_Board WHERE AD_Client_ID=0"
                + " AND IsActive='Y' ORDER BY SeqNo,EKT_Board_ID LIMIT 1");
    }

    /**
     * Company requests always land on the active board with Value CLIENT. Its absence is a
     * configuration error.
     */
    private int clientRequestBoard() {
        int id = DB.getSQLValue(null, """
            SELECT EKT_Board_ID
              FROM EKT_Board
             WHERE AD_Client_ID=0
               AND Value=?
               AND IsActive='Y'
             ORDER BY EKT_Board_ID
             LIMIT 1
            """, "CLIENT");
        if (id <= 0)
            throw new IllegalStateException("No existe el tablero activo de requerimientos cliente");
        return id;
    }

    /**
     * First active status by SeqNo, then id. With the default data this is RECEIVED on CLIENT,
     * ENTERED on QUICK and PENDING on INTERNAL.
     */
    private int firstStatus(int board) {
        int id = DB.getSQLValue(null,
                "SELECT EKT_Status_ID FROM EKT_Status WHERE EKT_Board_ID=?"
                + " AND AD_Client_ID=0 AND IsActive='Y' ORDER BY SeqNo,EKT_Status_ID LIMIT 1", board);
        if (id <= 0)
            throw new IllegalArgumentException("El tablero no posee estados activos");
        return id;
    }

    /**
     * Inserts an active status with an id from ekt_status_seq.
     */
    private void insertStatus(int board, EurekaTasksDtos.Principal p, String value, String name,
                              String color, int seq, boolean closed, String trx) throws SQLException {
        String sql = "INSERT INTO EKT_Status(EKT_Status_ID,AD_Client_ID,AD_Org_ID,EKT_Board_ID,"
                + "Value,Name,Color,SeqNo,IsClosed,IsActive,Created,CreatedBy,Updated,UpdatedBy)"
                + " VALUES(?,0,0,?,?,?,?,?,?,'Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?)";
        try (PreparedStatement ps = DB.prepareStatement(sql, trx)) {
            ps.setInt(1, next("ekt_status_seq", trx));
            ps.setInt(2, board); ps.setString(3, value); ps.setString(4, name);
            ps.setString(5, color); ps.setInt(6, seq); ps.setString(7, closed ? "Y" : "N");
            ps.setInt(8, p.adUserId); ps.setInt(9, p.adUserId); ps.executeUpdate();
        }
    }

    /**
     * Appends an audit event in the caller's transaction. CreatedBy later supplies the user name
     * in listTicketEvents.
     */
    private void insertEvent(EurekaTasksDtos.Principal p, int ticket, String type,
                             String oldValue, String newValue, String description,
                             String trx) throws SQLException {
        String sql = "INSERT INTO EKT_TicketEvent(EKT_TicketEvent_ID,AD_Client_ID,AD_Org_ID,"
                + "EKT_Ticket_ID,EventType,OldValue,NewValue,Description,IsActive,Created,"
                + "CreatedBy,Updated,UpdatedBy) VALUES(?,0,0,?,?,?,?,?,'Y',CURRENT_TIMESTAMP,?,"
                + "CURRENT_TIMESTAMP,?)";
        try (PreparedStatement ps = DB.prepareStatement(sql, trx)) {
            ps.setInt(1, next("ekt_ticketevent_seq", trx)); ps.setInt(2, ticket);
            ps.setString(3, type); ps.setString(4, oldValue); ps.setString(5, newValue);
            ps.setString(6, description); ps.setInt(7, p.adUserId); ps.setInt(8, p.adUserId);
            ps.executeUpdate();
        }
    }

    /**
     * Compares null-safely and stores at most 500 characters of each value.
     */
    private void auditChange(EurekaTasksDtos.Principal p, int ticket, String type,
                             String oldValue, String newValue, String description,
                             String trx) throws SQLException {
        if (!same(oldValue, newValue))
            insertEvent(p, ticket, type, truncate(oldValue, 500), truncate(newValue, 500),
                    description, trx);
    }

    /**
     * Table and key pass identifier() before they are inlined. A missing row returns the id as
     * text, so audits still record something readable.
     */
    private String lookupName(String table, String key, int id, String trxName) {
        String sql = "SELECT Name FROM " + identifier(table) + " WHERE "
                + identifier(key) + "=?";
        try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : Integer.toString(id);
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("No fue posible resolver una referencia",
                    exception);
        }
    }

    /**
     * Sequence names are inlined, and every caller passes a fixed name.
     */
    private int next(String sequence, String trx) {
        return DB.getSQLValue(trx, "SELECT nextval('" + sequence + "')");
    }

    /**
     * Runs with no transaction and maps each row by column label. PostgreSQL folds unquoted
     * aliases to lower case, which is why callers read keys such as documenttableid.
     */
    private List<Map<String, Object>> query(String sql, Object... params) {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            try (ResultSet rs = ps.executeQuery()) {
                int count = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= count; i++)
                        row.put(rs.getMetaData().getColumnLabel(i), rs.getObject(i));
                    rows.add(row);
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException("No fue posible consultar Eureka Tasks", e);
        }
    }

    /**
     * Returns the address of the first active mailbox, by id, for the environment. A missing or
     * blank address throws IllegalStateException, which the SQLException handler does not catch.
     */
    private String supportAddress(String environment) {
        String sql = """
            SELECT MailboxAddress FROM EKT_GoogleMailbox
             WHERE EnvironmentKey=? AND IsActive='Y'
             ORDER BY EKT_GoogleMailbox_ID LIMIT 1
            """;
        try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
            ps.setString(1, environment);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next() && !blank(rs.getString(1))) return rs.getString(1).trim();
            }
            throw new IllegalStateException("Falta configurar la casilla Gmail en Conexión Gmail");
        } catch (SQLException e) {
            throw new IllegalStateException("No fue posible consultar EKT_GoogleMailbox", e);
        }
    }

    private static boolean containsSupportAddress(List<String> values, String configuredAddress) {
        // When one of the two fixed support addresses is configured, either of them is accepted.
        if (containsAddress(values, configuredAddress)) return true;
        if (!"helpdesk@mail.example".equalsIgnoreCase(configuredAddress)
                && !"support@mail.example".equalsIgnoreCase(configuredAddress)) return false;
        return containsAddress(values, "helpdesk@mail.example") || containsAddress(values, "support@mail.example");
    }

    /**
     * Scans every address found in each entry, not only the first. Null lists and null entries
     * never match, and the comparison ignores case.
     */
    private static boolean containsAddress(List<String> values, String expected) {
        if (values == null) return false;
        for (String v : values) {
            if (v == null) continue;
            Matcher matcher = EMAIL_ADDRESS.matcher(v);
            while (matcher.find()) if (expected.equalsIgnoreCase(matcher.group())) return true;
        }
        return false;
    }

    /**
     * Validates the whole batch, then each file. Each file is stored before its row is inserted,
     * and its path is recorded in savedFiles, so the caller can delete it if the transaction
     * fails. Content types are stored in lower case, and a missing document link stores files
     * under table and record 0.
     */
    private void insertRequestAttachments(EurekaTasksDtos.Principal principal, int messageId,
                                          int sourceClientId,
                                          EurekaTasksDtos.TicketRequest request,
                                          List<Path> savedFiles, String trxName)
            throws Exception {
        if (request.attachments == null || request.attachments.isEmpty()) return;
        EurekaTasksAttachmentPolicy.validateBatch(request.attachments);
        int tableId = positive(request.documentTableId) ? request.documentTableId : 0;
        int recordId = positive(request.documentRecordId) ? request.documentRecordId : 0;
        for (EurekaTasksDtos.AttachmentInput attachment : request.attachments) {
            validateAttachment(attachment);
            String type = attachment.contentType.toLowerCase(Locale.ROOT);
            EurekaTasksFileStorage.StoredFile stored = EurekaTasksFileStorage.store(sourceClientId,
                    tableId, recordId, attachment.fileName, type, attachment.content);
            savedFiles.add(stored.absolutePath);
            String sql = """
                INSERT INTO EKT_ChatAttachment(EKT_ChatAttachment_ID,AD_Client_ID,AD_Org_ID,
                    EKT_ChatMessage_ID,FileName,ContentType,FileSize,RelativePath,IsActive,Created,
                    CreatedBy,Updated,UpdatedBy)
                VALUES(nextval('ekt_chatattachment_seq'),0,0,?,?,?,?,?,'Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?)
                """;
            try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
                ps.setInt(1, messageId);
                ps.setString(2, truncate(attachment.fileName, 255));
                ps.setString(3, type);
                ps.setInt(4, attachment.content.length);
                ps.setString(5, stored.relativePath);
                ps.setInt(6, principal.adUserId);
                ps.setInt(7, principal.adUserId);
                ps.executeUpdate();
            }
        }
    }

    /**
     * Replaces the input's name and type with the values the policy accepted, so the stored row
     * matches what was validated.
     */
    private static void validateAttachment(EurekaTasksDtos.AttachmentInput attachment) {
        if (attachment == null)
            throw new IllegalArgumentException("Falta el archivo adjunto");
        EurekaTasksAttachmentPolicy.ValidatedAttachment validated =
                EurekaTasksAttachmentPolicy.validate(attachment.fileName, attachment.contentType,
                        attachment.content);
        attachment.fileName = validated.fileName;
        attachment.contentType = validated.contentType;
    }

    /**
     * Tries to delete every file, even after an earlier delete fails. Cleanup errors are attached
     * to the original failure.
     */
    private static void deleteFiles(List<Path> files, Throwable failure) {
        for (Path file : files) {
            try {
                Files.deleteIfExists(file);
            } catch (Exception cleanupFailure) {
                failure.addSuppressed(cleanupFailure);
            }
        }
    }

    /**
     * Only the title is required at this level. Other fields are checked by the callers.
     */
    private static void validateTicketRequest(EurekaTasksDtos.TicketRequest r) {
        if (r == null || blank(r.title))
            throw new IllegalArgumentException("El título es obligatorio");
    }

    /** Normaliza el cuerpo persistido; el HTML se sanea. */
    public static String normalizeBody(String value, String bodyFormat) {
        // The format is validated first and throws for unknown values. TEXT and BASIC_MARKDOWN
        // bodies are only trimmed, and HTML is sanitized. A null sanitizer result becomes an empty
        // string, which callers then reject as blank.
        String format = normalizeBodyFormat(bodyFormat);
        String body = value == null ? "" : value.trim();
        if (!"HTML".equals(format))
            return body;
        String safe = ABIRichText.sanitize(body);
        return safe == null ? "" : safe;
    }

    private static String normalizeBodyFormat(String value) {
        // A blank format means TEXT. Only TEXT, BASIC_MARKDOWN and HTML are allowed, in any letter
        // case.
        String format = blank(value) ? "TEXT" : value.trim().toUpperCase(Locale.ROOT);
        if (!"TEXT".equals(format) && !"BASIC_MARKDOWN".equals(format)
                && !"HTML".equals(format))
            throw new IllegalArgumentException("Formato de mensaje inválido");
        return format;
    }

    /**
     * A value with a zone such as Z or an offset is read as an Instant. A value without a zone is
     * read as a local date-time in the JVM's default zone. Anything else throws
     * IllegalArgumentException, and blank gives null.
     */
    private static Timestamp parseTimestamp(String value) {
        if (blank(value)) return null;
        try {
            return Timestamp.from(Instant.parse(value));
        } catch (DateTimeParseException instantError) {
            try {
                return Timestamp.valueOf(LocalDateTime.parse(value));
            } catch (DateTimeParseException localError) {
                throw new IllegalArgumentException("La fecha debe usar ISO-8601");
            }
        }
    }

    private static void setNullableInt(PreparedStatement ps, int index, Integer value)
            throws SQLException {
        // Zero and negative ids are stored as NULL, so 0 never becomes a foreign key.
        if (!positive(value)) ps.setNull(index, Types.NUMERIC); else ps.setInt(index, value);
    }

    private static boolean positive(Integer value) { return value != null && value > 0; }

    /**
     * Blank gives null. Otherwise the trimmed value must be exactly one character, for example " A
     * " becomes A and "AB" is rejected.
     */
    private static String normalizeRequesterRoleType(String value) {
        if (blank(value)) return null;
        String normalized = value.trim();
        if (normalized.length() != 1)
            throw new IllegalArgumentException(
                    "El tipo del solicitante debe ser un código de un carácter");
        return normalized;
    }

    /**
     * Recipients are stored as one comma-separated string. A null list stays null.
     */
    private static String join(List<String> values) {
        return values == null ? null : String.join(",", values);
    }

    private static void requirePrincipal(EurekaTasksDtos.Principal p) {
        if (!EurekaTasksSecurity.isValidPrincipal(p))
            throw new SecurityException(EurekaTasksSecurity.ACCESS_DENIED_MESSAGE);
    }

    private static void requireSupport(EurekaTasksDtos.Principal p) {
        requirePrincipal(p);
        // Support is required in addition to a valid principal.
        if (!p.isSupport()) throw new SecurityException("Sólo el equipo de soporte puede realizar esta acción");
    }

    private static void requireAdmin(EurekaTasksDtos.Principal p) {
        requirePrincipal(p);
        // Admin is required in addition to a valid principal.
        if (!p.isAdmin())
            throw new SecurityException("Sólo los administradores de Eureka Tasks pueden modificar tickets");
    }

    private static Integer nullableInt(ResultSet rs, String column) throws SQLException {
        int value = rs.getInt(column);
        return rs.wasNull() ? null : value;
    }

    private static boolean same(Object a, Object b) { return a == null ? b == null : a.equals(b); }

    private static String string(Object value) { return value == null ? null : String.valueOf(value); }

    private static boolean blank(String v) { return v == null || v.trim().isEmpty(); }

    /**
     * Cuts to the first max characters. Null passes through unchanged.
     */
    private static String truncate(String v, int max) {
        return v != null && v.length() > max ? v.substring(0, max) : v;
    }

    private static String identifier(String v) {
        // A letter followed by letters, digits or underscores. For example t and EKT_Ticket pass,
        // while t.x or a name with spaces is rejected.
        if (v != null && v.matches("[A-Za-z][A-Za-z0-9_]*")) return v;
        throw new IllegalArgumentException("Identificador de documento inválido");
    }

    static AccessScope ticketScope(EurekaTasksDtos.Principal principal, String alias) {
        /* Alias is restricted by identifier(). */
        alias = identifier(alias);
        // Principals who can view all companies get an always-true predicate with no parameters.
        if (principal.canViewAllClients) return new AccessScope("1=1", new Object[0]);
        // With a source organization, tickets of organization 0 or of that organization are
        // visible, and other organizations of the company are hidden.
        String orgClause = principal.sourceOrgId > 0
                ? " AND " + alias + ".Source_AD_Org_ID IN (0,?)" : "";
        List<Object> values = new ArrayList<>();
        values.add(principal.sourceClientId);
        if (principal.sourceOrgId > 0) values.add(principal.sourceOrgId);
        // Group values 0 and 1 see every ticket of their company and organization, chats included.
        if ("0".equals(principal.groupValue) || "1".equals(principal.groupValue))
            return new AccessScope(alias + ".Source_AD_Client_ID=?" + orgClause, values.toArray());
        // Without a group, non-chat tickets are visible, and chats only when the caller created
        // them.
        if (blank(principal.groupValue)) {
            values.add(principal.adUserId);
            return new AccessScope(alias + ".Source_AD_Client_ID=?" + orgClause + " AND ("
                    + alias + ".TicketType<>'CHAT' OR "
                    + alias + ".CreatedBy=?)", values.toArray());
        }
        // For other groups, chats are visible when their origin group equals the caller's, or when
        // the caller's EKT role is granted that group through EKT_RoleGroupAccess. The role must
        // match the caller's AD role and belong to the system or to the caller's company.
        values.add(principal.groupValue);
        values.add(principal.ektRoleId);
        values.add(principal.adRoleId);
        values.add(principal.clientId);
        String sql = alias + ".Source_AD_Client_ID=?" + orgClause + " AND ("
                + alias + ".TicketType<>'CHAT' OR COALESCE("
                + alias + ".OriginGroupValue,'')=COALESCE(?,'') OR EXISTS ("
                + "SELECT 1 FROM EKT_Role er JOIN EKT_RoleGroupAccess ga "
                + "ON ga.EKT_Role_ID=er.EKT_Role_ID AND ga.IsActive='Y' "
                + "WHERE er.EKT_Role_ID=? AND er.AD_Role_ID=? AND er.AD_Client_ID IN (0,?) "
                + "AND er.IsActive='Y' AND COALESCE(ga.VisibleGroupValue,'')=COALESCE("
                + alias + ".OriginGroupValue,'')))";
        return new AccessScope(sql, values.toArray());
    }

    /**
     * Returns a new array with first followed by second, which is how the scope values are placed
     * after a query's own parameters.
     */
    private static Object[] concat(Object[] first, Object... second) {
        Object[] values = new Object[first.length + second.length];
        System.arraycopy(first, 0, values, 0, first.length);
        System.arraycopy(second, 0, values, first.length, second.length);
        return values;
    }
}
