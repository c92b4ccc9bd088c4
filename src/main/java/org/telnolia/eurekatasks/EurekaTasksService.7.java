package org.telnolia.eurekatasks;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import org.telnolia.eurekatasks.google.EurekaTasksGmailSyncService;
import org.compiere.util.DB;
import org.compiere.util.Trx;

/** iDempiere persistence operations for EKT service tickets. */
public final class EurekaTasksService {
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

	private static final class AttentionSql {
		final String sql;
		final List<Object> params;

		AttentionSql(String sql, List<Object> params) {
			this.sql = sql;
			this.params = params;
		}
	}

	public void closeChat(EurekaTasksDtos.Principal principal, int ticketId) {
		requireSupport(principal);
		changeResolution(principal, ticketId, "CLOSED", "CONSULTANT", "Chat cerrado por el consultor");
	}

	public void finishChat(EurekaTasksDtos.Principal principal, int ticketId) {
		requirePrincipal(principal);
		// Support users cannot finish a chat; the final confirmation belongs to the client side.
		if (principal.isSupport())
			throw new SecurityException("La confirmación final corresponde al cliente");
		validateTicketAccess(principal, ticketId, null);
		// The caller must be the requester or an active participant who has already posted,
		// counted as exactly one matching ticket row.
		if (DB.getSQLValue(null, "SELECT COUNT(*) FROM EKT_Ticket t WHERE t.EKT_Ticket_ID=? AND (t.RequesterUser_ID=? OR EXISTS (SELECT 1 FROM EKT_ChatParticipant p WHERE p.EKT_Ticket_ID=t.EKT_Ticket_ID AND p.AD_User_ID=? AND p.FirstParticipatedAt IS NOT NULL AND p.IsActive='Y'))",
				ticketId, principal.adUserId, principal.adUserId) != 1)
			throw new SecurityException("Debes ser el solicitante o participar antes de terminarlo");
		// Finishing requires the consultant to have closed the chat first; closeAndFinishChat is
		// the support path that skips this step.
		if (!"CLOSED".equals(DB.getSQLValueString(null, "SELECT ResolutionState FROM EKT_Ticket WHERE EKT_Ticket_ID=?", ticketId)))
			throw new IllegalStateException("El consultor debe cerrar el chat antes de terminarlo");
		changeResolution(principal, ticketId, "FINISHED", "CLIENT", "Chat terminado por el cliente");
	}

	public void closeAndFinishChat(EurekaTasksDtos.Principal principal, int ticketId) {
		requireSupport(principal);
		changeResolution(principal, ticketId, "FINISHED", "CONSULTANT", "Chat cerrado y terminado por soporte");
	}

	public void reopenChat(EurekaTasksDtos.Principal principal, int ticketId) {
		requirePrincipal(principal);
		validateTicketAccess(principal, ticketId, null);
		String trxName = Trx.createTrxName("EKTReopen");
		Trx trx = Trx.get(trxName, true);
		try {
			reopenChatInternal(principal, ticketId, "Reapertura manual", trxName);
			trx.commit(true);
			// The change event fires only after commit, so listeners never see a rolled-back
			// reopen.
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

	public EurekaTasksDtos.IdResponse ingestGmail(EurekaTasksDtos.Principal p, EurekaTasksDtos.GmailMessageRequest r) {
		return ingestGmail(p, r,
				EurekaTasksGmailSyncService.environmentKey());
	}

	public EurekaTasksDtos.IdResponse ingestGmail(EurekaTasksDtos.Principal p, EurekaTasksDtos.GmailMessageRequest r,
			String environment) {
		requireSupport(p);
		if (blank(environment))
			throw new IllegalArgumentException(
					"El ambiente Gmail es obligatorio");
		if (r == null || blank(r.messageId) || blank(r.threadId) || blank(r.subject) || blank(r.direction))
			throw new IllegalArgumentException("messageId, threadId, direction y subject son obligatorios");
		String support = supportAddress(environment);
		if (!containsSupportAddress(r.to, support) && !containsSupportAddress(r.cc, support))
			throw new IllegalArgumentException("El mensaje no está dirigido a la casilla de soporte configurada");
		String direction = r.direction.trim().toUpperCase(Locale.ROOT);
		if (!"IN".equals(direction) && !"OUT".equals(direction))
			throw new IllegalArgumentException("direction debe ser IN u OUT");
		// Idempotency check on the Gmail message id, done outside the transaction: a repeated
		// message returns its existing id with status DUPLICATE and writes nothing.
		int existing = DB.getSQLValue(null, "SELECT EKT_GmailMessage_ID FROM EKT_GmailMessage WHERE AD_Client_ID=0 AND GmailMessageId=?", r.messageId);
		if (existing > 0)
			return new EurekaTasksDtos.IdResponse(existing, "DUPLICATE");
		String trxName = Trx.createTrxName("EKTGmail");
		Trx trx = Trx.get(trxName, true);
		try {
			// One active conversation per Gmail thread; a new thread resolves or creates a ticket
			// and opens a GMAIL conversation for it.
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
			// Row lock on the ticket so that concurrent ingests or state changes serialize before
			// the writable check and the reopen below.
			DB.getSQLValue(trxName, "SELECT EKT_Ticket_ID FROM EKT_Ticket WHERE EKT_Ticket_ID=? FOR UPDATE", ticketId);
			requireWritableTicket(ticketId, trxName);
			// Only an incoming reply reopens a CLOSED chat; outgoing mail leaves the resolution
			// state as it is.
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
				// Outgoing mail is stored as already read, incoming as unread, and only incoming
				// mail marks the ticket unread.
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
			// The second field carries the ticket id as text, unlike the DUPLICATE path, which
			// carries a status word.
			return new EurekaTasksDtos.IdResponse(messageId, Integer.toString(ticketId));
		} catch (Exception e) {
			trx.rollback();
			// Validation and permission errors keep their type for the caller; every other
			// failure, including SQL errors, becomes IllegalStateException after rollback.
			if (e instanceof IllegalArgumentException)
				throw (IllegalArgumentException) e;
			if (e instanceof SecurityException)
				throw (SecurityException) e;
			throw new IllegalStateException("No fue posible registrar el mensaje Gmail", e);
		} finally {
			trx.close();
		}
	}

	private int resolveOrCreateGmailTicket(EurekaTasksDtos.Principal p, EurekaTasksDtos.GmailMessageRequest r, String trxName) throws java.sql.SQLException {
		// An explicit positive ticket id attaches the thread to that active ticket after an access
		// check, skipping client resolution.
		if (r.ticketId != null && r.ticketId.intValue() > 0) {
			int id = DB.getSQLValue(trxName, "SELECT EKT_Ticket_ID FROM EKT_Ticket WHERE EKT_Ticket_ID=? AND AD_Client_ID=0 AND IsActive='Y'", r.ticketId.intValue());
			if (id <= 0)
				throw new IllegalArgumentException("El ticket indicado no existe");
			validateTicketAccess(p, id, trxName);
			return id;
		}
		GmailClientResolution resolution = resolveGmailClient(p, r.from, trxName);
		EurekaTasksDtos.TicketRequest ticket = new EurekaTasksDtos.TicketRequest();
		// A null board id falls back to the default board; the board is validated before the
		// ticket is inserted.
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
		// The resolution email, not the raw sender, becomes the requester email, so later lookups
		// see the normalized address.
		insertEvent(p, created.id, "CREATED_FROM_GMAIL", null, r.messageId, "Ticket creado desde Gmail", trxName);
		insertEvent(p, created.id, "CLIENT_RESOLVED_FROM_EMAIL", resolution.email, resolution.clientName, "Compañía resuelta mediante " + resolution.matchType, trxName);
		return created.id;
	}

	private GmailClientResolution resolveGmailClient(EurekaTasksDtos.Principal p, String from, String trxName) throws java.sql.SQLException {
		String email = normalizeEmail(from);
		int separator = email.lastIndexOf('@');
		String domain = email.substring(separator + 1);
		GmailClientResolution user = findGmailUser(email, trxName);
		GmailClientResolution rule = findGmailRule(email, domain, trxName);
		// A matching email or domain rule wins over the user match; the user is used only when no
		// rule applies.
		GmailClientResolution resolution = rule == null ? user : rule;
		if (resolution == null)
			throw new IllegalArgumentException("No existe una regla correo-cliente activa ni un usuario activo para " + email);
		// Roles without the view-all-clients flag may only create tickets for their own source
		// client, even when the sender resolves to another company.
		if (!p.canViewAllClients && resolution.clientId != p.sourceClientId)
			throw new SecurityException("El rol de integración no puede crear tickets para la compañía resuelta");
		// When both a rule and a user match, the user is kept as requester only if that user
		// belongs to the client the rule chose; otherwise the requester is the email alone.
		if (user != null && rule != null)
			return new GmailClientResolution(email, resolution.clientId, resolution.clientName, resolution.matchType,
					user.clientId == resolution.clientId ? user.userId : null,
					user.clientId == resolution.clientId ? user.userName : null);
		return resolution;
	}

	private int ensureMessageConversation(EurekaTasksDtos.Principal p, int ticketId, String channel, String subject, String trxName) throws java.sql.SQLException {
		// Reuses the oldest active conversation of this channel on the ticket; only when none
		// exists is a new one created with a random conversation key.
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
		// The message key is cut to 80 characters both here and in the replay lookup, so the lock
		// and the lookup use the same key.
		String key = "EKT_CHAT_CREATE:" + p.adUserId + ":" + sourceClientId + ":" + truncate(clientMessageKey, 80);
		// Transaction-scoped advisory lock keyed by user, client and message key
		try (PreparedStatement ps = DB.prepareStatement("SELECT pg_advisory_xact_lock(hashtextextended(?,0))", trxName)) {
			ps.setString(1, key);
			try (ResultSet ignored = ps.executeQuery()) {
				// The lock call always returns one row; reaching the throw means no row came back.
				if (ignored.next())
					return;
			}
		}
		throw new java.sql.SQLException("No fue posible bloquear la creación del chat");
	}

	private EurekaTasksDtos.IdResponse findInitialChatReplay(EurekaTasksDtos.Principal p, int sourceClientId, String clientMessageKey, String body, String trxName) throws java.sql.SQLException {
		// Replay lookup: matches a chat whose first active message, ordered by Created and then by
		// id, was written by this user with this client key.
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
				// The same key with a different trimmed body is rejected instead of being treated
				// as a replay; the stored body is compared as saved.
				if (!body.trim().equals(rs.getString(3)))
					throw new IllegalArgumentException("La clave del mensaje inicial ya fue utilizada con otro contenido");
				return new EurekaTasksDtos.IdResponse(rs.getInt(1), rs.getString(2));
			}
		}
	}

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
			// Request keys are stored with a "request:" prefix so they cannot collide with chat
			// message keys.
			ps.setString(4, "request:" + r.clientRequestKey);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next())
					return null;
				int id = rs.getInt(1);
				validateTicketAccess(p, id, trxName);
				// Title and description must match exactly, nulls included, for the call to count
				// as a replay of the same request.
				if (!Objects.equals(r.title, rs.getString(3)) || !Objects.equals(r.description, rs.getString(4)))
					throw new IllegalArgumentException("El requerimiento ya se creó con otro contenido. Revísalo antes de continuar.");
				return new EurekaTasksDtos.IdResponse(id, rs.getString(2));
			}
		}
	}


}
