package org.telnolia.eurekatasks;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Trx;

public final class EurekaTasksService {

	private static final CLogger LOG = CLogger.getCLogger(EurekaTasksService.class);

	/** Window and display label of a linked document. */
	private static final class DocumentReference {
		final int windowId;
		final String label;

		DocumentReference(int windowId, String label) {
			this.windowId = windowId;
			this.label = label;
		}
	}

	/** SQL condition restricting tickets to what a principal may see, with its bind parameters. */
	static final class AccessScope {
		final String sql;
		final Object[] params;

		AccessScope(String sql, Object[] params) {
			this.sql = sql;
			this.params = params;
		}
	}

	// ==================== CHAT CONTEXT ====================

	public Map<String, Object> getChatHeader(EurekaTasksDtos.Principal principal, int ticketId) {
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
		// The document label and window are resolved only when the ticket has an active link with
		// a positive table and record. Access to that document is checked against the ticket's
		// source client and org, not the principal's.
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
		requirePrincipal(principal);
		// A table or record id of zero or less means "no document" and skips access validation.
		if (tableId <= 0 || recordId <= 0)
			return "General";
		validateDocument(principal, principal.sourceClientId, tableId, recordId, windowId);
		return documentReference(principal, tableId, recordId, windowId).label;
	}

	public void addChatAttachment(EurekaTasksDtos.Principal principal, int ticketId, String clientMessageKey, String fileName,
			String contentType, byte[] content) {
		requirePrincipal(principal);
		validateTicketAccess(principal, ticketId, null);
		if (blank(clientMessageKey))
			throw new IllegalArgumentException("Falta la clave del mensaje para adjuntar archivos");
		EurekaTasksAttachmentPolicy.ValidatedAttachment validated = EurekaTasksAttachmentPolicy.validate(fileName,
				contentType, content);
		fileName = validated.fileName;
		String type = validated.contentType;
		String trxName = Trx.createTrxName("EKTChatImage");
		Trx trx = Trx.get(trxName, true);
		Path saved = null;
		try {
			// Access is checked again inside the transaction, and the ticket row is locked FOR
			// UPDATE so the state, count and size checks below cannot race a concurrent close or
			// upload.
			validateTicketAccess(principal, ticketId, trxName);
			String state = DB.getSQLValueString(trxName,
					"SELECT ResolutionState FROM EKT_Ticket WHERE EKT_Ticket_ID=? FOR UPDATE", ticketId);
			if ("FINISHED".equals(state))
				throw new IllegalStateException("El chat está terminado y es de solo lectura");
			int messageId = DB.getSQLValue(trxName,
					"SELECT m.EKT_ChatMessage_ID FROM EKT_ChatMessage m JOIN EKT_Conversation c ON c.EKT_Conversation_ID=m.EKT_Conversation_ID "
							+ "WHERE c.EKT_Ticket_ID=? AND m.ClientMessageKey=? AND m.Author_AD_User_ID=? AND m.IsActive='Y'",
					ticketId, clientMessageKey, principal.adUserId);
			if (messageId <= 0)
				throw new SecurityException("No se encontró el mensaje propio para adjuntar el archivo");
			int sourceClientId = DB.getSQLValue(trxName,
					"SELECT Source_AD_Client_ID FROM EKT_Ticket WHERE EKT_Ticket_ID=?", ticketId);
			// Re-sending the same file for the same message commits and returns without a second
			// row, which makes client retries idempotent; no change event is fired in that case.
			if (hasSameAttachment(messageId, truncate(fileName, 255), content, sourceClientId, trxName)) {
				trx.commit(true);
				return;
			}
			// Limits apply per message across active attachments: at most 10 files and 50 MiB in
			// total (52428800 bytes). The sum is widened to long before adding, so a large
			// existing total plus content.length cannot overflow int.
			if (DB.getSQLValueEx(trxName,
					"SELECT COUNT(*) FROM EKT_ChatAttachment WHERE EKT_ChatMessage_ID=? AND IsActive='Y'",
					messageId) >= 10)
				throw new IllegalArgumentException("Puedes adjuntar hasta diez archivos por mensaje");
			int savedBytes = DB.getSQLValueEx(trxName,
					"SELECT COALESCE(SUM(FileSize),0)::integer FROM EKT_ChatAttachment WHERE EKT_ChatMessage_ID=? AND IsActive='Y'",
					messageId);
			if ((long) savedBytes + content.length > 52428800L)
				throw new IllegalArgumentException("Los adjuntos del mensaje superan 50 MiB");
			// A file sent by the client reopens a closed chat.
			if ("CLOSED".equals(state) && !principal.isSupport())
				reopenChatInternal(principal, ticketId, "Archivo enviado por el cliente", trxName);
			int tableId = DB.getSQLValue(trxName,
					"SELECT COALESCE((SELECT l.AD_Table_ID FROM EKT_TicketLink l WHERE l.EKT_Ticket_ID=t.EKT_Ticket_ID AND l.IsActive='Y' ORDER BY l.EKT_TicketLink_ID LIMIT 1),0) "
							+ "FROM EKT_Ticket t WHERE t.EKT_Ticket_ID=?",
					ticketId);
			int recordId = DB.getSQLValue(trxName,
					"SELECT COALESCE((SELECT l.Record_ID FROM EKT_TicketLink l WHERE l.EKT_Ticket_ID=t.EKT_Ticket_ID AND l.IsActive='Y' ORDER BY l.EKT_TicketLink_ID LIMIT 1),0) "
							+ "FROM EKT_Ticket t WHERE t.EKT_Ticket_ID=?",
					ticketId);
			// The file is written before the INSERT; if anything later fails, the catch block
			// deletes it after rolling back, so no file remains without a row. A cleanup failure
			// is attached as suppressed to the original error.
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
			// Listeners are notified only after the commit, so they never see an attachment that
			// could still be rolled back.
			EurekaTasksEvents.changed(ticketId);
		} catch (Exception e) {
			trx.rollback();
			if (saved != null)
				try {
					Files.deleteIfExists(saved);
				} catch (Exception cleanupFailure) {
					e.addSuppressed(cleanupFailure);
				}
			// Runtime exceptions keep their type (SecurityException, IllegalArgumentException,
			// IllegalStateException) for callers; checked ones, such as SQL or I/O errors, are
			// wrapped.
			if (e instanceof RuntimeException)
				throw (RuntimeException) e;
			throw new IllegalStateException("No fue posible guardar el archivo", e);
		} finally {
			trx.close();
		}
	}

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

	private Map<Integer, List<Map<String, Object>>> listChatAttachmentRows(EurekaTasksDtos.Principal principal, int ticketId,
			List<Integer> messageIds, boolean includeContent, boolean previewsOnly) {
		requirePrincipal(principal);
		validateTicketAccess(principal, ticketId, null);
		// Preview budget of 20 MiB (20971520 bytes) for the whole call, shared across all batches.
		// Each image must also be at most 5 MiB; for example, four 5 MiB images fill the budget
		// and a fifth is skipped.
		long remaining = 20971520L;
		Map<Integer, List<Map<String, Object>>> grouped = new LinkedHashMap<>();
		Set<Integer> unique = new LinkedHashSet<>();
		if (messageIds != null)
			for (Integer id : messageIds)
				if (positive(id))
					unique.add(id);
		List<Integer> ids = new ArrayList<>(unique);
		AccessScope scope = ticketScope(principal, "t");
		// Ids are deduplicated, non-positive ones dropped, and queried in batches of 500 to bound
		// the IN list. Parameter order must follow placeholder order: ticket id, batch ids, then
		// scope parameters.
		for (int from = 0; from < ids.size(); from += 500) {
			List<Integer> batch = ids.subList(from, Math.min(ids.size(), from + 500));
			List<Object> params = new ArrayList<>();
			params.add(ticketId);
			params.addAll(batch);
			Collections.addAll(params, scope.params);
			String placeholders = String.join(",", Collections.nCopies(batch.size(), "?"));
			// In preview mode the main query never selects the Content column; blobs are fetched
			// afterwards only for rows that fit the budget, so large files are not pulled from the
			// database.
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
			if (includeContent && !previewsOnly)
				loadAttachmentContent(rows);
			if (includeContent && previewsOnly) {
				List<Map<String, Object>> previews = new ArrayList<>();
				for (Map<String, Object> row : rows) {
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
					List<Map<String, Object>> blobs = query(
							"SELECT EKT_ChatAttachment_ID AS id,Content AS content FROM EKT_ChatAttachment "
									+ "WHERE EKT_ChatAttachment_ID IN (" + previewSlots + ")",
							previewIds.toArray());
					Map<Integer, Object> contentById = new HashMap<>();
					for (Map<String, Object> blob : blobs)
						contentById.put(((Number) blob.get("id")).intValue(), blob.get("content"));
					for (Map<String, Object> row : previews)
						row.put("content", contentById.get(((Number) row.get("id")).intValue()));
					// A preview that cannot be loaded loses its content and is logged, but the row
					// is still returned; one broken file does not fail the listing.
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
		// Exactly one row must match both the attachment and the ticket, so an attachment id from
		// another ticket is refused.
		if (rows.size() != 1)
			throw new SecurityException("El archivo no pertenece a una conversación accesible");
		loadAttachmentContent(rows);
		Map<String, Object> result = rows.get(0);
		Object content = result.get("content");
		if (!(content instanceof byte[]))
			throw new IllegalStateException("El archivo adjunto no está disponible");
		// Stored name and type are validated again on download against the actual bytes, and the
		// result replaces the stored values.
		EurekaTasksAttachmentPolicy.ValidatedAttachment valid = EurekaTasksAttachmentPolicy
				.validate(string(result.get("filename")), string(result.get("contenttype")), (byte[]) content);
		result.put("filename", valid.fileName);
		result.put("contenttype", valid.contentType);
		return result;
	}

	private void loadAttachmentContent(List<Map<String, Object>> rows) {
		for (Map<String, Object> row : rows) {
			// Rows that already hold database content, or have no relative path, are left as they
			// are; only file-backed rows are read from disk. Any failure, including the company
			// checks, surfaces as IllegalStateException.
			if (row.get("content") instanceof byte[] || blank(string(row.get("relativepath"))))
				continue;
			try {
				int clientId = ((Number) row.get("sourceclientid")).intValue();
				String relative = string(row.get("relativepath"));
				String normalized = relative.replace('\\', '/');
				int storageClientId = clientId;
				if (normalized.startsWith("Task/")) {
					String[] parts = normalized.split("/", 3);
					if (parts.length == 3) {
						try {
							// A "Task/<client>/..." path carries its own client id; it must match
							// the ticket's source client, so a stored path cannot pull a file from
							// another company's storage. A non-numeric segment is rejected rather
							// than falling back to the ticket's client.
							storageClientId = Integer.parseInt(parts[1]);
						} catch (NumberFormatException invalid) {
							throw new SecurityException("La compañía del archivo adjunto no es válida");
						}
					}
				}
				if (storageClientId != clientId)
					throw new SecurityException("El archivo adjunto pertenece a otra compañía");
				// Paths under "Task/" go through the file store's resolver; anything else is
				// treated as an older layout and resolved per client. Files over 25 MiB (26214400
				// bytes) or that are not regular files are refused before reading.
				Path file = normalized.startsWith("Task/")
						? EurekaTasksFileStorage.resolve(storageClientId, normalized)
						: legacyAttachmentFile(clientId, relative);
				if (!Files.isRegularFile(file)
						|| Files.size(file) > 26214400L)
					throw new SecurityException("Ruta o tamaño de adjunto inválido");
				row.put("content", Files.readAllBytes(file));
			} catch (Exception e) {
				throw new IllegalStateException("No fue posible recuperar el archivo adjunto", e);
			}
		}
	}

	public List<Map<String, Object>> listChatInbox(EurekaTasksDtos.Principal principal, String filter, int clientId, int offset,
			int limit) {
		requirePrincipal(principal);
		String selected = blank(filter) ? "OPEN" : filter.trim().toUpperCase(Locale.ROOT);
		if (!"ALL".equals(selected) && !"PENDING".equals(selected) && !"OPEN".equals(selected)
				&& !"CLOSED".equals(selected) && !"FINISHED".equals(selected))
			throw new IllegalArgumentException("Filtro de chat inválido");
		// Only principals allowed to see all clients may filter by a company other than their own;
		// clientId 0 or less means no client filter.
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
		// PENDING means open chats that match pendingChatSql; the join computes the oldest pending
		// time only for this filter, and other filters return NULL for it.
		if ("PENDING".equals(selected)) {
			where.append(" AND t.ResolutionState='OPEN' AND ").append(pendingChatSql("t"));
		} else if (!"ALL".equals(selected)) {
			where.append(" AND t.ResolutionState=?");
			parameters.add(selected);
		}
		int safeOffset = Math.max(0, offset);
		// The ALL filter is capped at the 30 most recent chats: an offset of 30 or more returns
		// nothing, and with offset 20 the limit is cut to 10. Other filters allow up to 100 rows
		// per page. Offset and limit are clamped integers, so concatenating them into the SQL is
		// bounded.
		if ("ALL".equals(selected) && safeOffset >= 30)
			return new ArrayList<>();
		int safeLimit = "ALL".equals(selected)
				? Math.min(Math.max(1, limit), 30 - safeOffset)
				: Math.min(Math.max(1, limit), 100);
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

}
