package org.telnolia.eurekatasks;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.compiere.util.DB;
import org.compiere.util.Trx;

public final class EurekaTasksService {
	private static final class GmailClientResolution {
		private final String email;
		private final int clientId;
		private final String clientName;
		private final String matchType;
		private final Integer userId;
		private final String userName;
		private GmailClientResolution(String email, int clientId, String clientName, String matchType, Integer userId, String userName) {
			this.email = email; this.clientId = clientId; this.clientName = clientName; this.matchType = matchType; this.userId = userId; this.userName = userName;
		}
	}
	private static final class ExistingChatMessage {
		final int id;
		final String body;
		ExistingChatMessage(int id, String body) { this.id = id; this.body = body; }
	}
	// Idempotent insert: a reused client key returns the stored message when the body matches.
	private int insertChatMessage(EurekaTasksDtos.Principal principal, int conversationId, String body, String clientKey,
			String bodyFormat, String trxName) throws SQLException {
		// The key is cut to 80 characters before both lookup and insert, so keys that differ only
		// past that length count as the same key.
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
			// Zero rows means ON CONFLICT skipped the insert, so the reserved sequence value stays
			// unused.
			if (ps.executeUpdate() != 0) {
				return messageId;
			}
			// A concurrent insert with the same key won the conflict; reuse it.
			replay = findChatMessage(conversationId, normalizedKey, trxName);
			// The conflicting row may be inactive, which findChatMessage ignores, so the lookup
			// can still come back empty.
			if (replay == null) {
				throw new SQLException("No fue posible registrar el mensaje idempotente");
			}
			if (!normalizedBody.equals(replay.body)) {
				throw new IllegalArgumentException("La clave del mensaje ya fue utilizada con otro contenido");
			}
			return replay.id;
		}
	}

	private ExistingChatMessage findChatMessage(int conversationId, String clientKey, String trxName)
			throws SQLException {
		// With a blank key there is no replay lookup, and every call inserts a new message.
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

	private void upsertParticipant(EurekaTasksDtos.Principal principal, int ticketId, int messageId, boolean participated,
			String trxName) {
		int changed = DB.executeUpdateEx("UPDATE EKT_ChatParticipant SET LastReadMessage_ID=?,"
						+ (participated ? "FirstParticipatedAt=COALESCE(FirstParticipatedAt,CURRENT_TIMESTAMP),"
								: "")
						+ "Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_Ticket_ID=? AND AD_User_ID=? AND IsActive='Y'",
				new Object[] { messageId, principal.adUserId, ticketId, principal.adUserId }, trxName);
		// No active row was updated, so an insert follows. Two concurrent first reads can both
		// reach this insert.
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

	private void markChatRead(EurekaTasksDtos.Principal p, int ticket) {
		int last = DB.getSQLValue(null, "SELECT COALESCE(MAX(m.EKT_ChatMessage_ID),0) FROM "
				+ "EKT_Conversation c JOIN EKT_ChatMessage m ON m."
				+ "EKT_Conversation_ID=c.EKT_Conversation_ID AND m.IsActive='Y' WHERE c.EKT_Ticket_ID=?", ticket);
		// A ticket with no active messages leaves the participant row unchanged.
		if (last > 0) upsertParticipant(p, ticket, last, false, null);
	}
	private void changeResolution(EurekaTasksDtos.Principal p, int ticket, String state, String reason, String description) {
		String trxName = Trx.createTrxName("EKTResolution");
		Trx trx = Trx.get(trxName, true);
		try {
			validateTicketAccess(p, ticket, trxName);
			// FOR UPDATE locks the ticket row so concurrent state changes run one after another
			// inside this transaction.
			String old = DB.getSQLValueString(trxName, "SELECT ResolutionState FROM "
					+ "EKT_Ticket WHERE EKT_Ticket_ID=? FOR UPDATE", ticket);
			if (!"CHAT".equals(DB.getSQLValueString(trxName, "SELECT TicketType FROM "
					+ "EKT_Ticket WHERE EKT_Ticket_ID=?", ticket))) {
				throw new IllegalArgumentException("La operación sólo corresponde a chats");
			}
			// A repeat request for the current state commits without writing, so the call can be
			// retried without adding duplicate events.
			if (state.equals(old)) {
				trx.commit(true);
				return;
			}
			if ("FINISHED".equals(old)) {
				throw new IllegalStateException("El chat está terminado y es de solo lectura");
			}
			// A client may only finish a chat that a consultant has already closed; a consultant
			// may finish it from any state but FINISHED.
			if ("FINISHED".equals(state) && "CLIENT".equals(reason) && !"CLOSED".equals(old)) {
				throw new IllegalStateException("El consultor debe cerrar el chat antes de terminarlo");
			}
			int board = DB.getSQLValue(trxName, "SELECT EKT_Board_ID FROM "
					+ "EKT_Ticket WHERE EKT_Ticket_ID=?", ticket);
			int status = statusId(board, state, trxName);
			// Closing clears any earlier finish and reminder data and schedules automatic
			// finishing 48 hours later. Finishing by a consultant also fills ClosedAt and ClosedBy
			// when they are still empty.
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
				int p2 = 1; ps.setString(p2++, state); ps.setInt(p2++, status);
				if ("CLOSED".equals(state)) {
					ps.setInt(p2++, p.adUserId);
				} else if ("FINISHED".equals(state)) {
					if ("CONSULTANT".equals(reason)) ps.setInt(p2++, p.adUserId);
					ps.setInt(p2++, p.adUserId); ps.setString(p2++, reason);
				}
				// The placeholder count depends on the branch above: CLOSED binds ClosedBy,
				// FINISHED by CONSULTANT binds ClosedBy, FinishedBy and FinishReason, other
				// FINISHED binds FinishedBy and FinishReason, anything else binds none. Keep this
				// order in step with the SQL text.
				ps.setInt(p2++, p.adUserId); ps.setInt(p2, ticket); ps.executeUpdate();
			}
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

	private void reopenChatInternal(EurekaTasksDtos.Principal p, int ticket, String description, String trxName)
			throws SQLException {
		String old = DB.getSQLValueString(trxName, "SELECT ResolutionState FROM "
				+ "EKT_Ticket WHERE EKT_Ticket_ID=? FOR UPDATE", ticket);
		// A finished chat can never be reopened; an already open one returns without writing an
		// event.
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

	private int statusId(int boardId, String value, String trxName) {
		int id = DB.getSQLValue(trxName,
				"SELECT EKT_Status_ID FROM EKT_Status WHERE "
						+ "EKT_Board_ID=? AND Value=? AND IsActive='Y'", boardId, value);
		if (id <= 0) {
			throw new IllegalStateException("El tablero no posee el estado " + value);
		}
		return id;
	}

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
		// Chat boards map status values by name; other boards only know open or closed through the
		// IsClosed flag and never become FINISHED here.
		if ("CHAT".equals(board)) {
			if ("CLOSED".equals(value)) {
				state = "CLOSED";
			} else if ("FINISHED".equals(value)) {
				state = "FINISHED";
			}
		} else if ("Y".equals(string(status.get(0).get("closed")))) {
			state = "CLOSED";
		}
		// The WHERE clause keeps a finished ticket frozen even when its status column changes
		// later. OPEN adds no SET columns, so only state, UpdatedBy and the ticket id are bound.
		String sql = "UPDATE EKT_Ticket SET ResolutionState=?,"
				+ ("CLOSED".equals(state) ? "ClosedAt=CURRENT_TIMESTAMP,ClosedBy=?,"
						+ "ReminderSentAt=NULL,ReminderStatus=NULL,"
						+ "AutoFinishAt=CASE WHEN TicketType='CHAT' THEN "
						+ "CURRENT_TIMESTAMP+INTERVAL '48 hours' ELSE NULL END," : "")
				+ ("FINISHED".equals(state) ? "FinishedAt=CURRENT_TIMESTAMP,FinishedBy=?,"
						+ "FinishReason='CLIENT'," : "")
				+ "UpdatedBy=? WHERE EKT_Ticket_ID=? AND ResolutionState<>'FINISHED'";
		List<Object> values = new ArrayList<Object>(); values.add(state);
		// Each non-OPEN branch adds exactly one user placeholder (ClosedBy or FinishedBy), so a
		// single extra bind covers both.
		if (!"OPEN".equals(state)) {
			values.add(p.adUserId);
		}
		values.add(p.adUserId); values.add(ticket); DB.executeUpdateEx(sql, values.toArray(), trxName);
	}

	// True when the latest client message of the ticket has no later human support reply.
	static String pendingChatSql(String ticketAlias) {
		// The alias goes straight into the SQL text, so it must pass through identifier first.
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
	 * The client's own customization wins over the client 0 row; with neither row the result is
	 * 'N'. The expression is placed in the SQL text without any change.
	 */
	static String taskConsultationsEnabledSql(String clientExpression) {
		return "COALESCE((SELECT x.IsTaskConsultationsEnabled FROM "
				+ "adempiere.AJ_ClientCustomization x WHERE x.AD_Client_ID IN (0," + clientExpression + ")"
				+ " AND x.AD_Org_ID=0 AND x.IsActive='Y' ORDER BY CASE WHEN x.AD_Client_ID="
				+ clientExpression + " THEN 0 ELSE 1 END LIMIT 1),'N')='Y'";
	}

	private Path legacyAttachmentFile(int clientId, String relative) {
		// The path column is chosen to match the host OS path separator.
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
				// The root is normalized before the prefix check; otherwise ".." segments in the
				// relative path could pass startsWith.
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

	private boolean hasSameAttachment(int messageId, String fileName, byte[] content, int sourceClientId,
			String trxName) throws SQLException {
		String sql = "SELECT a.Content,a.RelativePath FROM EKT_ChatAttachment a"
				+ " WHERE a.EKT_ChatMessage_ID=? AND a.FileName=? AND a.FileSize=? AND a.IsActive='Y'"
				+ " ORDER BY a.EKT_ChatAttachment_ID";
		// Rows are first matched by name and size, then by a SHA-256 hash compared in constant
		// time, against either the stored bytes or the file on disk.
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

	private Path resolveAttachmentFile(int sourceClientId, String relative) {
		String normalized = relative.replace('\\', '/');
		int storageClientId = sourceClientId;
		// Stored paths look like Task/<clientId>/...; the client segment must match the source client.
		if (normalized.startsWith("Task/")) {
			// A limit of 3 keeps every slash after the client segment inside the final part, for
			// example "Task/12/a/b.pdf" splits into Task, 12, a/b.pdf.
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
		// Directories and missing files are rejected the same way as bad paths.
		if (!Files.isRegularFile(file)) {
			throw new SecurityException("Ruta de adjunto inválida");
		}
		return file;
	}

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
			// A missing rule table surfaces as a driver error naming it; only that case is turned
			// into a setup message, other SQL errors pass through unchanged.
			if (exception.getMessage() != null
					&& exception.getMessage().toLowerCase(Locale.ROOT).contains("ekt_emailclientrule")) {
				throw new IllegalStateException(
						"Falta ejecutar 20260906_EurekaTasks_EmailClientRules.sql", exception);
			}
			throw exception;
		}
	}

}
