/*
 * Loads and saves one rich-text draft per ticket, user and mode (REPLY_CHAT or INTERNAL_COMMENT),
 * using a Revision counter for optimistic concurrency. Both entry points first pass requireWriter
 * and then normalize the mode. load reads without a transaction. save locks the current row,
 * compares its revision with the caller's, inserts or increments, and rereads, all inside one
 * transaction that it commits or rolls back. A missing row reads as id 0 and revision 0, so a
 * first save must send expectedRevision 0 and later saves must send the revision last returned.
 */
package org.telnolia.eurekatasks;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

import org.telnolia.apps.form.dashboard.ABIRichText;
import org.telnolia.eurekatasks.EurekaTasksDtos.ComposerDraft;
import org.telnolia.eurekatasks.EurekaTasksDtos.Principal;
import org.compiere.util.DB;
import org.compiere.util.Trx;

/**
 * Persists composer drafts per ticket, support user and draft mode, with
 * revision-checked updates.
 */
public final class EurekaTasksComposerDraftService {
	public static final String REPLY_CHAT = "REPLY_CHAT";
	public static final String INTERNAL_COMMENT = "INTERNAL_COMMENT";

	/**
	 * No transaction and no lock, so the result is only a snapshot; a missing draft comes back
	 * empty with revision 0.
	 */
	public ComposerDraft load(Principal principal, int ticketId, String mode) {
		requireWriter(principal, ticketId);
		return read(ticketId, principal.adUserId, normalizeMode(mode), null, false);
	}

	public ComposerDraft save(Principal principal, int ticketId, String mode, String subject, String body,
			int expectedRevision) {
		requireWriter(principal, ticketId);
		if (expectedRevision < 0) {
			throw new IllegalArgumentException("Revisión de borrador inválida");
		}
		String normalized = normalizeMode(mode);
		String safeBody = ABIRichText.sanitize(body);
		String trxName = Trx.createTrxName("EKTComposerDraft");
		Trx trx = Trx.get(trxName, true);
		try {
			// Reads with FOR UPDATE inside the transaction, so an existing row stays locked until
			// commit or rollback; a revision mismatch fails here before any write.
			ComposerDraft current = read(ticketId, principal.adUserId, normalized, trxName, true);
			if (current.revision != expectedRevision) {
				throw new IllegalStateException("El borrador cambió en otra operación. Recargue antes de reintentar.");
			}
			// id 0 means no row matched; the new row starts at Revision 1, so a first save with
			// expectedRevision 0 returns revision 1.
			if (current.id == 0) {
				int id = DB.getSQLValue(trxName, "SELECT nextval('adempiere.ekt_composerdraft_seq')");
				int inserted = DB.executeUpdateEx(
					"INSERT INTO adempiere.EKT_ComposerDraft("
						+ "EKT_ComposerDraft_ID,AD_Client_ID,AD_Org_ID,EKT_Ticket_ID,AD_User_ID,DraftMode,"
						+ "Subject,DraftBody,Revision,IsActive,Created,CreatedBy,Updated,UpdatedBy) "
						+ "VALUES(?,0,0,?,?,?,?,?,1,'Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?)",
					new Object[] {
						id, ticketId, principal.adUserId, normalized, truncate(subject, 500), safeBody,
						principal.adUserId, principal.adUserId
					}, trxName);
				if (inserted != 1) {
					throw new IllegalStateException("No fue posible crear el borrador");
				}
			} else {
				// Revision is rechecked in the WHERE clause and raised by one, e.g.
				// expectedRevision 3 becomes 4; zero changed rows are reported as the same
				// conflict as the earlier check.
				int changed = DB.executeUpdateEx(
					"UPDATE adempiere.EKT_ComposerDraft SET Subject=?,DraftBody=?,Revision=Revision+1,"
						+ "Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_ComposerDraft_ID=? AND Revision=? AND IsActive='Y'",
					new Object[] {
						truncate(subject, 500), safeBody, principal.adUserId, current.id, expectedRevision
					}, trxName);
				if (changed != 1) {
					throw new IllegalStateException(
						"El borrador cambió en otra operación. Recargue antes de reintentar.");
				}
			}
			// Rereads in the same transaction so the returned revision and Updated reflect this
			// write.
			ComposerDraft saved = read(ticketId, principal.adUserId, normalized, trxName, false);
			trx.commit(true);
			return saved;
		} catch (Exception e) {
			trx.rollback();
			// Unchecked failures, including the conflict and validation exceptions above, are
			// rethrown unchanged after rollback; checked ones are wrapped.
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			throw new IllegalStateException("No fue posible guardar el borrador", e);
		} finally {
			trx.close();
		}
	}

	/**
	 * Derives the REPLY_CHAT idempotency key from one persisted draft revision.
	 */
	static String chatMessageKey(int ticketId, ComposerDraft draft) {
		// Only a persisted REPLY_CHAT draft of this same ticket qualifies. For ticket 42, draft 7
		// at revision 3 the key is task-reply:42:7:3, so each saved revision yields a different
		// key.
		if (ticketId <= 0 || draft == null || draft.id <= 0 || draft.revision <= 0
			|| draft.ticketId != ticketId || !REPLY_CHAT.equals(draft.mode)) {
			throw new IllegalArgumentException("El borrador de chat no tiene una versión persistida válida");
		}
		return "task-reply:" + ticketId + ":" + draft.id + ":" + draft.revision;
	}

	private static ComposerDraft read(int ticketId, int userId, String mode, String trxName, boolean lock) {
		String sql = "SELECT EKT_ComposerDraft_ID,EKT_Ticket_ID,DraftMode,Subject,DraftBody,Revision,Updated "
			+ "FROM adempiere.EKT_ComposerDraft WHERE EKT_Ticket_ID=? AND AD_User_ID=? AND DraftMode=? AND IsActive='Y'"
			+ (lock ? " FOR UPDATE" : "");
		try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
			ps.setInt(1, ticketId);
			ps.setInt(2, userId);
			ps.setString(3, mode);
			try (ResultSet rs = ps.executeQuery()) {
				// Defaults cover a missing row: id and revision stay 0 and subject and body are
				// empty strings.
				ComposerDraft draft = new ComposerDraft();
				draft.ticketId = ticketId;
				draft.mode = mode;
				draft.subject = "";
				draft.body = "";
				if (rs.next()) {
					draft.id = rs.getInt(1);
					draft.ticketId = rs.getInt(2);
					draft.mode = rs.getString(3);
					draft.subject = value(rs.getString(4));
					draft.body = value(rs.getString(5));
					draft.revision = rs.getInt(6);
					draft.updated = rs.getTimestamp(7);
				}
				return draft;
			}
		} catch (SQLException e) {
			throw new IllegalStateException("No fue posible cargar el borrador", e);
		}
	}

	/**
	 * Only system users pass; the getTicketDetail result is discarded, so it is called only for
	 * the checks or exceptions it raises for this ticket.
	 */
	private static void requireWriter(Principal principal, int ticketId) {
		if (!EurekaTasksSecurity.isValidPrincipal(principal) || !principal.isSupport()) {
			throw new SecurityException("Su rol no permite guardar borradores");
		}
		new EurekaTasksService().getTicketDetail(principal, ticketId);
	}

	private static String normalizeMode(String value) {
		// Trims and upper-cases with Locale.ROOT, so " reply_chat " becomes REPLY_CHAT; null
		// becomes empty and is rejected.
		String mode = value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
		if (!REPLY_CHAT.equals(mode) && !INTERNAL_COMMENT.equals(mode)) {
			throw new IllegalArgumentException("Modo de borrador inválido");
		}
		return mode;
	}

	/**
	 * Caps the subject at max characters; null passes through unchanged and is read back as an
	 * empty string.
	 */
	private static String truncate(String value, int max) {
		return value != null && value.length() > max ? value.substring(0, max) : value;
	}

	private static String value(String value) {
		return value == null ? "" : value;
	}
}
