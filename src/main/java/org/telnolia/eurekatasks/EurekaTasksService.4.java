package org.telnolia.eurekatasks;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.compiere.util.DB;
import org.compiere.util.Trx;

public final class EurekaTasksService {

	public EurekaTasksDtos.IdResponse createChat(EurekaTasksDtos.Principal p, EurekaTasksDtos.ChatRequest r) {
		requirePrincipal(p);
		if (r == null || blank(r.message))
			throw new IllegalArgumentException("Escribe el primer mensaje del chat");
		r.bodyFormat = normalizeBodyFormat(r.bodyFormat);
		r.message = normalizeBody(r.message, r.bodyFormat);
		// Checked again after normalization, since a body made only of markup or whitespace can
		// become blank.
		if (blank(r.message))
			throw new IllegalArgumentException("Escribe el primer mensaje del chat");
		// The 10,000 limit applies to the normalized body, not to what the client sent.
		if (r.message.length() > 10000)
			throw new IllegalArgumentException("El mensaje no puede superar 10.000 caracteres");
		int boardId = DB.getSQLValue(null,
				"SELECT EKT_Board_ID FROM EKT_Board WHERE AD_Client_ID=0 AND Value='CHAT' AND IsActive='Y'");
		if (boardId <= 0)
			throw new IllegalStateException("Falta configurar el tablero de chats");
		int statusId = statusId(boardId, "OPEN", null);
		int sourceClientId = p.sourceClientId;
		// Negative organization IDs are clamped to 0.
		int sourceOrgId = Math.max(0, p.sourceOrgId);
		/* Support users are not subject to the client's consultation setting. */
		if (!p.isSupport())
			requireTaskConsultationsEnabled(sourceClientId);
		validateSource(sourceClientId, sourceOrgId, null);
		if (positive(r.documentTableId) || positive(r.documentRecordId))
			validateDocument(p, sourceClientId, r.documentTableId, r.documentRecordId, r.documentWindowId);
		EurekaTasksDtos.TicketRequest tr = new EurekaTasksDtos.TicketRequest();
		// An empty title falls back to "Consulta de " plus the principal's name.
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
			if (!blank(r.clientMessageKey)) {
				/*
				 * Serialize creation per source/key and return the already created chat
				 * when the same key arrives again.
				 */
				lockChatCreation(p, sourceClientId, r.clientMessageKey, trx);
				// Replay lookup runs after the lock so two requests with the same key cannot both
				// miss it and create two chats; the message is passed so the match also depends on
				// the body.
				EurekaTasksDtos.IdResponse existing = findInitialChatReplay(p, sourceClientId, r.clientMessageKey,
						r.message, trx);
				if (existing != null) {
					// A replayed chat is still access-checked, so a key reused by another
					// principal does not hand back someone else's ticket.
					validateTicketAccess(p, existing.id, trx);
					// Committing here only releases the creation lock; nothing new was written.
					t.commit(true);
					return existing;
				}
			}
			EurekaTasksDtos.IdResponse created = insertTicket(p, tr, boardId, statusId, sourceClientId, sourceOrgId,
					trx);
			if (positive(r.documentTableId))
				insertLink(p, created.id, sourceClientId, sourceOrgId, r.documentTableId, r.documentRecordId,
						r.documentWindowId, trx);
			int cid = next("ekt_conversation_seq", trx);
			// The conversation key is random per insert, so it never collides with an earlier
			// chat's key.
			String sqlConversation = "INSERT INTO EKT_Conversation(EKT_Conversation_ID,AD_Client_ID,AD_Org_ID,EKT_Ticket_ID,Channel,ConversationKey,Subject,IsActive,Created,CreatedBy,Updated,UpdatedBy) VALUES(?,0,0,?,'CHAT',md5(random()::text||clock_timestamp()::text),?,'Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?)";
			try (PreparedStatement ps = DB.prepareStatement(sqlConversation, trx)) {
				ps.setInt(1, cid);
				ps.setInt(2, created.id);
				ps.setString(3, truncate(tr.title, 500));
				ps.setInt(4, p.adUserId);
				ps.setInt(5, p.adUserId);
				ps.executeUpdate();
			}
			int mid = insertChatMessage(p, cid, r.message, r.clientMessageKey, r.bodyFormat, trx);
			upsertParticipant(p, created.id, mid, true, trx);
			// The 7-minute alert window is set only when none exists, so a replayed or repeated
			// path never pushes back an earlier deadline.
			DB.executeUpdateEx(
					"UPDATE EKT_Ticket SET UnansweredAlertEligibleAt=CURRENT_TIMESTAMP+INTERVAL '7 minutes' WHERE EKT_Ticket_ID=? AND UnansweredAlertEligibleAt IS NULL",
					new Object[] { created.id }, trx);
			insertEvent(p, created.id, "CHAT_CREATED", null, created.code, "Chat creado", trx);
			t.commit(true);
			// Listeners are notified only after commit, so they never see a chat that could still
			// roll back.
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
			// FOR UPDATE holds the ticket row, so concurrent senders are serialized against state
			// changes such as finishing or reopening.
			String state = DB.getSQLValueString(trx,
					"SELECT ResolutionState FROM EKT_Ticket WHERE EKT_Ticket_ID=? FOR UPDATE", r.ticketId);
			if ("FINISHED".equals(state))
				throw new IllegalStateException("El chat está terminado y es de solo lectura");
			// Only the oldest active CHAT conversation receives messages; others are ignored.
			int cid = DB.getSQLValue(trx,
					"SELECT EKT_Conversation_ID FROM EKT_Conversation WHERE EKT_Ticket_ID=? AND Channel='CHAT' AND IsActive='Y' ORDER BY EKT_Conversation_ID LIMIT 1",
					r.ticketId);
			if (cid <= 0)
				throw new IllegalArgumentException("El chat no tiene una conversación activa");
			/* A client reply reopens a closed chat. */
			if ("CLOSED".equals(state) && !p.isSupport())
				reopenChatInternal(p, r.ticketId, "Respuesta del cliente", trx);
			int mid = insertChatMessage(p, cid, r.message, r.clientMessageKey, r.bodyFormat, trx);
			upsertParticipant(p, r.ticketId, mid, true, trx);
			DB.executeUpdateEx("UPDATE EKT_Ticket SET Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_Ticket_ID=?",
					new Object[] { p.adUserId, r.ticketId }, trx);
			t.commit(true);
			EurekaTasksEvents.changed(r.ticketId);
			// The second field carries the ticket ID as text, not a ticket code.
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

	public List<Map<String, Object>> listChatMessages(EurekaTasksDtos.Principal p, int ticketId, int afterMessageId) {
		requirePrincipal(p);
		validateTicketAccess(p, ticketId, null);
		// Reading marks the chat read before the query, so polling with afterMessageId also clears
		// unread state.
		markChatRead(p, ticketId);
		return query(
				"SELECT m.EKT_ChatMessage_ID AS id,m.AuthorName AS author,m.AuthorSide AS side,m.BodyText AS body,"
						+ "COALESCE(m.BodyFormat,'TEXT') AS bodyformat,m.Created AS created FROM EKT_ChatMessage m "
						+ "JOIN EKT_Conversation c ON c.EKT_Conversation_ID=m.EKT_Conversation_ID "
						+ "WHERE c.EKT_Ticket_ID=? AND m.EKT_ChatMessage_ID>? AND m.IsActive='Y' "
						+ "ORDER BY m.EKT_ChatMessage_ID",
				ticketId, afterMessageId);
	}

	public List<Map<String, Object>> listConversationMessages(EurekaTasksDtos.Principal p, int ticketId) {
		requirePrincipal(p);
		validateTicketAccess(p, ticketId, null);
		markChatRead(p, ticketId);
		// Chat, mail and ticket description are merged into one timeline ordered by time, with the
		// prefixed key breaking ties. The description row only appears while no active
		// conversation has any active message, so it is not shown twice once a conversation
		// exists.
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
		return query(sql, ticketId, ticketId, ticketId);
	}

	/*
	 * Resolves the current principal and checks its access to the ticket before
	 * storing the assistant reply.
	 */
	public int addPiaMessage(int ticketId, String body, Integer fiveMinuteForMessageId) {
		EurekaTasksDtos.Principal p = EurekaTasksSecurity.resolveCurrentPrincipal();
		requirePrincipal(p);
		validateTicketAccess(p, ticketId, null);
		// Unlike the automated path, a manual reply skips the pending, opt-out and consultation
		// checks.
		return persistPiaMessage(ticketId, body, null, fiveMinuteForMessageId, false);
	}

	/*
	 * Automated replies are only stored while the chat is pending, not opted out
	 * and consultations are enabled for the source client.
	 */
	int addAutomatedPiaMessage(int ticketId, String body, String suggestionSection, Integer fiveMinuteForMessageId) {
		return persistPiaMessage(ticketId, body, suggestionSection, fiveMinuteForMessageId, true);
	}

	private int persistPiaMessage(int ticketId, String body, String suggestionSection, Integer fiveMinuteForMessageId,
			boolean requirePending) {
		if (ticketId <= 0 || blank(body))
			throw new IllegalArgumentException("La respuesta de Pía está vacía");
		String trx = Trx.createTrxName("EKTPiaMessage");
		Trx t = Trx.get(trx, true);
		try {
			// The guard locks the ticket row; a chat that is not OPEN, inactive or not a CHAT, and
			// with requirePending also opted out, disabled or no longer pending, yields 0 and
			// nothing is written.
			String guard = "SELECT t.EKT_Ticket_ID FROM EKT_Ticket t WHERE t.EKT_Ticket_ID=? AND t.TicketType='CHAT' AND "
					+ "t.ResolutionState='OPEN' AND t.IsActive='Y'" + (requirePending
							? " AND COALESCE(t.PIAOptOut,'N')='N' AND "
									+ taskConsultationsEnabledSql("t.Source_AD_Client_ID") + " AND "
									+ pendingChatSql("t")
							: "")
					+ " FOR UPDATE";
			if (DB.getSQLValue(trx, guard, ticketId) <= 0) {
				// Commit rather than rollback: this is a normal skip, not an error, and callers
				// see 0.
				t.commit(true);
				return 0;
			}
			// The suggestion section is appended only for automated replies and only when the PIA
			// level is not OFF.
			if (requirePending && !blank(suggestionSection)
					&& automaticPiaSuggestionsEnabled(ticketId, trx)) {
				body += suggestionSection;
			}
			int cid = DB.getSQLValue(trx,
					"SELECT c.EKT_Conversation_ID FROM EKT_Conversation c JOIN EKT_Ticket t "
							+ "ON t.EKT_Ticket_ID=c.EKT_Ticket_ID "
							+ "WHERE c.EKT_Ticket_ID=? AND t.TicketType='CHAT' AND t.ResolutionState='OPEN' AND "
							+ "c.Channel='CHAT' AND c.IsActive='Y' ORDER BY c.EKT_Conversation_ID LIMIT 1",
					ticketId);
			// A missing conversation also returns 0, but with a rollback.
			if (cid <= 0) {
				t.rollback();
				return 0;
			}
			int id = next("ekt_chatmessage_seq", trx);
			// Each assistant message gets a random "PIA-" key, so it never matches a client replay
			// key.
			String key = "PIA-" + UUID.randomUUID().toString();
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
			// The five-minute marker is only recorded while the ticket is still OPEN.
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
		// The source client's own customization wins over the client 0 row; with neither, the
		// level is OFF.
		String customizationLevel = DB.getSQLValueString(trx,
				"SELECT COALESCE((SELECT x.PIALevel FROM adempiere.AJ_ClientCustomization x WHERE "
						+ "x.AD_Client_ID IN (0,t.Source_AD_Client_ID) AND x.AD_Org_ID=0 AND x.IsActive='Y' "
						+ "ORDER BY CASE WHEN x.AD_Client_ID=t.Source_AD_Client_ID THEN 0 ELSE 1 END LIMIT 1),'OFF') "
						+ "FROM EKT_Ticket t WHERE t.EKT_Ticket_ID=?",
				ticketId);
		// The comparison ignores case and surrounding spaces, so " off " also disables
		// suggestions.
		return customizationLevel != null && !"OFF".equalsIgnoreCase(customizationLevel.trim());
	}

	public void optOutPia(EurekaTasksDtos.Principal p, int ticketId) {
		requirePrincipal(p);
		validateTicketAccess(p, ticketId, null);
		// Opting out is refused on a ticket that is not writable; the update has no effect unless
		// the ticket is a CHAT.
		requireWritableTicket(ticketId, null);
		DB.executeUpdateEx(
				"UPDATE EKT_Ticket SET PIAOptOut='Y',Updated=CURRENT_TIMESTAMP,UpdatedBy=? "
						+ "WHERE EKT_Ticket_ID=? AND TicketType='CHAT'",
				new Object[] { p.adUserId, ticketId }, null);
		EurekaTasksEvents.changed(ticketId);
	}

	public boolean isPiaOptedOut(EurekaTasksDtos.Principal p, int ticketId) {
		requirePrincipal(p);
		validateTicketAccess(p, ticketId, null);
		// Only an exact "Y" counts as opted out; null or any other value reads as false.
		return "Y".equals(
				DB.getSQLValueString(null, "SELECT PIAOptOut FROM EKT_Ticket WHERE EKT_Ticket_ID=?", ticketId));
	}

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
			// This locks the ticket and rejects an inactive one before its state is read; the
			// later reads run under that lock.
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
			// Non-chat tickets get a REQUEST conversation, created if needed with the ticket title
			// as subject.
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

}
