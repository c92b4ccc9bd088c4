/*
 * Deletes tickets and their attachments for administrators in one of three ways: a chosen set of
 * trashed tickets, a batch of expired trash, or only the attachments created in a date range,
 * keeping the tickets. Every path ends in processTicket. It opens one transaction per ticket,
 * checks admin rights and scope again, and locks the ticket and its child rows. It then cleans
 * chat and Gmail attachments page by page, committing each attachment in its own short
 * transaction. Ticket rows are deleted only when no attachment failed, and counts and ids build up
 * in one Result shared by all tickets of a call.
 */
package org.telnolia.eurekatasks;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;
import java.util.logging.Level;

import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Trx;

public final class EurekaTasksDeletionService {
	private static final CLogger LOG = CLogger.getCLogger(EurekaTasksDeletionService.class);
	/**
	 * Page size for the keyset queries over attachments and range tickets, and also the largest
	 * allowed expired-trash batch.
	 */
	private static final int PAGE_SIZE = 100;


	/**
	 * Tally shared by every ticket of one call; failures counts both ticket-level and
	 * attachment-level failures, so it can exceed the size of failedTicketIds.
	 */
	public static final class Result {
		public int tickets;
		public int attachments;
		public int failures;
		public boolean retentionUnavailable;
		public final List<Integer> deletedTicketIds = new ArrayList<Integer>();
		public final List<Integer> failedTicketIds = new ArrayList<Integer>();
	}

	public Result deleteTickets(EurekaTasksDtos.Principal p, Collection<Integer> ticketIds) {
		requireAdmin(p);
		if (ticketIds == null || ticketIds.isEmpty()) throw new IllegalArgumentException("Selecciona al menos una tarjeta.");
		// The TreeSet drops duplicates and sorts ascending, so tickets are checked and locked in a
		// stable order; for example, input [7,3,7] is processed as 3 then 7.
		TreeSet<Integer> ids = new TreeSet<Integer>();
		for (Integer id : ticketIds) {
			if (id == null || id.intValue() <= 0) throw new IllegalArgumentException("Selección inválida.");
			ids.add(id);
		}
		// Every id is checked as trashed and in scope before any deletion starts, so one bad id
		// fails the whole request with nothing changed.
		for (Integer id : ids) requireTicket(p, id, null, false, true);
		Result result = new Result();
		// Each ticket runs in its own transaction; a failure is counted in result and the
		// remaining tickets still run.
		for (Integer id : ids) processTicket(p, id.intValue(), null, null, true, result);
		return result;
	}

	/**
	 * Takes at most PAGE_SIZE ids; a null or non-positive id throws, but per-ticket errors are
	 * recorded. The attempt event is committed first, and the ticket is processed only when that
	 * insert wrote exactly one row.
	 */
	Result deleteExpiredTrash(EurekaTasksDtos.Principal p, Collection<Integer> ids) {
		requireAdmin(p);
		if (ids == null || ids.size() > PAGE_SIZE) throw new IllegalArgumentException("Lote de retención inválido.");
		Result result = new Result();
		for (Integer id : ids) {
			if (id == null || id.intValue() <= 0) throw new IllegalArgumentException("Tarjeta inválida.");
			// Checked again for each id and outside the try, so a principal that stops being a
			// valid admin mid-batch ends the batch with a SecurityException.
			requireAdmin(p);
			try {
				if (recordRetentionAttempt(p, id)) processTicket(p, id.intValue(), null, null, true, result, true);
			} catch (RuntimeException failure) {
				// Only errors from recording the attempt land here; processTicket records its own
				// failures.
				result.failures++;
				result.failedTicketIds.add(id);
				LOG.log(Level.WARNING, "No se pudo registrar el intento de vaciado de la tarjeta " + id
						+ "; continúa el resto del lote.", failure);
			}
		}
		return result;
	}

	/**
	 * Inserts a TRASH_PURGE_ATTEMPT event in its own transaction and returns true only when
	 * exactly one row was inserted; the INSERT ... SELECT filters on scope and expiry, so an
	 * out-of-scope or unexpired ticket inserts zero rows and returns false.
	 */
	private static boolean recordRetentionAttempt(EurekaTasksDtos.Principal p, int id) {
		requireAdmin(p);
		EurekaTasksService.AccessScope scope = EurekaTasksService.ticketScope(p, "t");
		String trxName = Trx.createTrxName("EKTTrashAttempt");
		Trx trx = Trx.get(trxName, true);
		try {
			try (PreparedStatement statement = DB.prepareStatement("INSERT INTO adempiere.EKT_TicketEvent"
					+ "(EKT_Ticket_ID,EventType,Description,CreatedBy,UpdatedBy) SELECT t.EKT_Ticket_ID,"
					+ "'TRASH_PURGE_ATTEMPT','Intento automático de vaciado de papelera',?,? "
					+ "FROM adempiere.EKT_Ticket t WHERE t.EKT_Ticket_ID=? AND t.AD_Client_ID=0 AND "
					+ scope.sql + " AND " + EurekaTasksTrashRetentionService.expiredSql("t"), trxName)) {
				// Locks the ticket row in this transaction before the insert and requires it still
				// be trashed and in scope; if not, the SecurityException becomes a false result
				// below.
				requireTicket(p, id, trxName, true, true);
				statement.setInt(1, p.adUserId);
				statement.setInt(2, p.adUserId);
				statement.setInt(3, id);
				// Scope parameters follow the three fixed placeholders, so binding starts at index
				// 4.
				bind(statement, 4, scope.params);
				boolean recorded = statement.executeUpdate() == 1;
				trx.commit(true);
				return recorded;
			}
		} catch (SecurityException changed) {
			// A ticket that changed since it was selected is skipped without counting as a
			// failure.
			trx.rollback();
			return false;
		} catch (Exception failure) {
			trx.rollback();
			throw new IllegalStateException("No fue posible registrar el intento de vaciado de papelera.", failure);
		} finally {
			trx.close();
		}
	}

	/**
	 * Purges attachments created from the start of from through the end of to, on whole days,
	 * without deleting tickets or requiring them to be trashed; to may not be LocalDate.MAX
	 * because the query adds one day to it.
	 */
	public Result deleteAttachments(EurekaTasksDtos.Principal p, LocalDate from, LocalDate to) {
		requireAdmin(p);
		if (from == null || to == null || from.isAfter(to) || to.equals(LocalDate.MAX))
			throw new IllegalArgumentException("El rango de fechas no es válido.");
		Result result = new Result();
		// Keyset paging: each page asks for ticket ids above the last one handled, so a ticket
		// that failed is not revisited and the loop ends on the first empty page.
		int cursor = 0;
		while (true) {
			List<Integer> ids = rangeTickets(p, from, to, cursor);
			if (ids.isEmpty()) return result;
			for (Integer id : ids) {
				cursor = id.intValue();
				processTicket(p, id.intValue(), from, to, false, result);
			}
		}
	}

	/**
	 * Throws SecurityException for a null, invalid or non-admin principal; it is also called
	 * inside each transaction so long batches keep checking.
	 */
	private static void requireAdmin(EurekaTasksDtos.Principal p) {
		if (p == null || !EurekaTasksSecurity.isValidPrincipal(p) || !p.isAdmin())
			throw new SecurityException("Sólo un administrador puede eliminar datos de Eureka Tasks.");
	}

	/**
	 * Confirms the ticket is in client 0, in the principal's scope and, when trashOnly, trashed;
	 * with lock the row stays locked until trx ends. No match raises SecurityException, and an SQL
	 * error raises IllegalStateException.
	 */
	private static void requireTicket(EurekaTasksDtos.Principal p, int id, String trx, boolean lock, boolean trashOnly) {
		EurekaTasksService.AccessScope scope = EurekaTasksService.ticketScope(p, "t");
		String sql = "SELECT t.EKT_Ticket_ID FROM adempiere.EKT_Ticket t WHERE t.EKT_Ticket_ID=? AND t.AD_Client_ID=0 AND "
				+ scope.sql + (trashOnly ? " AND " + EurekaTasksService.trashedSql("t") : "")
				+ (lock ? " FOR UPDATE OF t" : "");
		try (PreparedStatement ps = DB.prepareStatement(sql, trx)) {
			ps.setInt(1, id);
			bind(ps, 2, scope.params);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) throw new SecurityException("Tarjeta inexistente o fuera del alcance de la sesión.");
			}
		} catch (SQLException e) { throw new IllegalStateException("No se pudo validar la selección.", e); }
	}

	private static void processTicket(EurekaTasksDtos.Principal p, int id, LocalDate from, LocalDate to,
			boolean delete, Result result) {
		processTicket(p, id, from, to, delete, result, false);
	}

	/**
	 * Locks the ticket, its conversations and, when deleting, its task drafts, in id order.
	 * Deletion is refused while a draft is SENDING or UNCERTAIN. Any exception rolls back, adds
	 * one failure and lists the ticket in failedTicketIds.
	 */
	private static void processTicket(EurekaTasksDtos.Principal p, int id, LocalDate from, LocalDate to,
			boolean delete, Result result, boolean expiredOnly) {
		String trx = Trx.createTrxName("EKTDelete");
		Trx transaction = Trx.get(trx, true);
		// Baseline for spotting failures added by this ticket alone, since result is shared across
		// tickets.
		int initialFailures = result.failures;
		try {
			requireAdmin(p);
			requireTicket(p, id, trx, true, delete);
			// For retention runs, expiry is checked again while the lock is held, as it may no
			// longer hold after the attempt was recorded.
			if (expiredOnly && DB.getSQLValueEx(trx, "SELECT COUNT(*) FROM adempiere.EKT_Ticket t "
					+ "WHERE t.EKT_Ticket_ID=? AND t.AD_Client_ID=0 AND "
					+ EurekaTasksTrashRetentionService.expiredSql("t"), id) != 1)
				throw new IllegalStateException("La tarjeta ya no cumple el plazo de papelera configurado.");
			try (PreparedStatement ps = DB.prepareStatement("SELECT EKT_Conversation_ID FROM adempiere.EKT_Conversation "
					+ "WHERE EKT_Ticket_ID=? ORDER BY EKT_Conversation_ID FOR UPDATE", trx)) {
				ps.setInt(1, id);
				// Rows are read only to take the FOR UPDATE locks; the values are discarded.
				try (ResultSet rs = ps.executeQuery()) { while (rs.next()) { } }
			}
			if (delete) {
				try (PreparedStatement ps = DB.prepareStatement("SELECT EKT_TaskDraft_ID FROM adempiere.EKT_TaskDraft "
						+ "WHERE EKT_Ticket_ID=? ORDER BY EKT_TaskDraft_ID FOR UPDATE", trx)) {
					ps.setInt(1, id);
					try (ResultSet rs = ps.executeQuery()) { while (rs.next()) { } }
				}
			}
			if (delete && DB.getSQLValueEx(trx, "SELECT COUNT(*) FROM adempiere.EKT_TaskDraft "
					+ "WHERE EKT_Ticket_ID=? AND Status IN ('SENDING','UNCERTAIN')", id) > 0)
				throw new IllegalStateException("Hay un envío de correo en curso o por confirmar.");
			// Chat attachments first, then Gmail; each commits separately, so attachments already
			// cleaned stay cleaned even if this ticket's transaction later rolls back.
			cleanAttachments(p, id, false, from, to, result, trx);
			cleanAttachments(p, id, true, from, to, result, trx);
			// For example, if two of five attachments fail, failures rises by two, so rows are
			// kept, the commit only releases the locks, and the ticket is added to failedTicketIds
			// below.
			if (delete && result.failures == initialFailures) {
				deleteRows(id, trx);
				transaction.commit(true);
				result.tickets++;
				result.deletedTicketIds.add(Integer.valueOf(id));
			} else {
				transaction.commit(true);
			}
		} catch (Exception e) {
			transaction.rollback();
			result.failures++;
			LOG.log(Level.WARNING, "No se completó el borrado de la tarjeta " + id
					+ "; conserva referencias pendientes.", e);
		} finally {
			transaction.close();
		}
		// Added at most once per ticket, even when several attachments failed.
		if (result.failures > initialFailures) result.failedTicketIds.add(Integer.valueOf(id));
		// Fires for every processed ticket, whether it was deleted, partly cleaned or failed.
		EurekaTasksEvents.changed(id);
	}

	/**
	 * Pages through one kind of attachment for the ticket by id, optionally limited to Created
	 * within from..to on whole days; to is read only when from is set, and callers pass both or
	 * neither.
	 */
	private static void cleanAttachments(EurekaTasksDtos.Principal p, int ticketId, boolean gmail,
			LocalDate from, LocalDate to, Result result, String lockTrx) throws SQLException {
		String table = gmail ? "EKT_GmailAttachment" : "EKT_ChatAttachment";
		String message = gmail ? "EKT_GmailMessage" : "EKT_ChatMessage";
		int cursor = 0;
		while (true) {
			List<Integer> ids = new ArrayList<Integer>();
			String sql = "SELECT a." + table + "_ID FROM adempiere." + table + " a JOIN adempiere." + message
					+ " m ON m." + message + "_ID=a." + message + "_ID JOIN adempiere.EKT_Conversation c "
					+ "ON c.EKT_Conversation_ID=m.EKT_Conversation_ID WHERE c.EKT_Ticket_ID=? AND a.AD_Client_ID=0 "
					+ "AND a." + table + "_ID>?" + (from == null ? ""
							: " AND a.Created>=?::date AND a.Created<(?::date+INTERVAL '1 day')") + " ORDER BY a."
					+ table + "_ID LIMIT " + PAGE_SIZE;
			// The page query runs on the connection of the ticket's locking transaction rather
			// than on a separate one.
			try (PreparedStatement ps = Trx.get(lockTrx, true).getConnection().prepareStatement(sql)) {
				ps.setInt(1, ticketId);
				ps.setInt(2, cursor);
				if (from != null) { ps.setString(3, from.toString()); ps.setString(4, to.toString()); }
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) ids.add(Integer.valueOf(rs.getInt(1)));
				}
			}
			if (ids.isEmpty()) return;
			for (Integer id : ids) {
				// The cursor moves on even when cleanup fails, so a failed attachment is not
				// retried in this run.
				cursor = id.intValue();
				try {
					// First deactivates the row (and clears Content for chat attachments) and
					// commits, then runs external cleanup; the DELETE removes only rows still
					// inactive with an empty RelativePath, so an attachment that still has a path
					// is kept and not counted.
					commitAttachmentChange("UPDATE adempiere." + table + " SET IsActive='N',"
						+ (gmail ? "" : "Content=NULL,") + "Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE "
						+ table + "_ID=? AND AD_Client_ID=0", new Object[] {p.adUserId, id});
					if (gmail) EurekaTasksAttachmentRetentionService.cleanupRemovedGmailAttachment(id);
					else EurekaTasksAttachmentRetentionService.cleanupRemovedAttachment(id);
					result.attachments += commitAttachmentChange("DELETE FROM adempiere." + table + " WHERE "
							+ table + "_ID=? AND AD_Client_ID=0 AND IsActive='N' AND COALESCE(RelativePath,'')=''",
							new Object[] {id});
				} catch (RuntimeException e) {
					result.failures++;
					LOG.log(Level.WARNING, "No se pudo limpiar " + table + " " + id
							+ "; queda disponible para reintento.", e);
				}
			}
		}
	}

	/**
	 * Runs one statement in its own short transaction and returns the affected row count; any
	 * failure is rolled back and rethrown as IllegalStateException.
	 */
	private static int commitAttachmentChange(String sql, Object[] params) {
		String trxName = Trx.createTrxName("EKTDeleteAttachment");
		Trx trx = Trx.get(trxName, true);
		try {
			int rows = DB.executeUpdateEx(sql, params, trxName);
			trx.commit(true);
			return rows;
		} catch (Exception failure) {
			trx.rollback();
			throw new IllegalStateException("No se pudo confirmar la limpieza del adjunto.", failure);
		} finally {
			trx.close();
		}
	}

	/**
	 * Returns up to PAGE_SIZE distinct in-scope ticket ids above cursor, in ascending order, that
	 * have a chat or Gmail attachment created in the range; it reads on a read-only connection
	 * outside any transaction.
	 */
	private static List<Integer> rangeTickets(EurekaTasksDtos.Principal p, LocalDate from, LocalDate to, int cursor) {
		EurekaTasksService.AccessScope scope = EurekaTasksService.ticketScope(p, "t");
		String sql = "SELECT DISTINCT t.EKT_Ticket_ID FROM adempiere.EKT_Ticket t JOIN adempiere.EKT_Conversation c "
			+ "ON c.EKT_Ticket_ID=t.EKT_Ticket_ID JOIN (SELECT m.EKT_Conversation_ID,a.Created FROM "
			+ "adempiere.EKT_ChatAttachment a JOIN adempiere.EKT_ChatMessage m ON m.EKT_ChatMessage_ID=a.EKT_ChatMessage_ID "
			+ "WHERE a.AD_Client_ID=0 UNION ALL SELECT m.EKT_Conversation_ID,a.Created FROM "
			+ "adempiere.EKT_GmailAttachment a JOIN adempiere.EKT_GmailMessage m ON m.EKT_GmailMessage_ID=a.EKT_GmailMessage_ID "
			+ "WHERE a.AD_Client_ID=0) a ON a.EKT_Conversation_ID=c.EKT_Conversation_ID WHERE "
			+ "t.AD_Client_ID=0 AND t.EKT_Ticket_ID>? AND a.Created>=?::date AND a.Created<(?::date+INTERVAL '1 day') AND "
			+ scope.sql + " ORDER BY t.EKT_Ticket_ID LIMIT " + PAGE_SIZE;
		List<Integer> ids = new ArrayList<Integer>();
		try (Connection connection = DB.getConnectionRO(); PreparedStatement ps = connection.prepareStatement(sql)) {
			ps.setInt(1, cursor); ps.setString(2, from.toString()); ps.setString(3, to.toString());
			bind(ps, 4, scope.params);
			try (ResultSet rs = ps.executeQuery()) { while (rs.next()) ids.add(Integer.valueOf(rs.getInt(1))); }
		} catch (SQLException e) { throw new IllegalStateException("No se pudieron consultar los adjuntos del rango.", e); }
		return ids;
	}

	/**
	 * Unlinks recurring cycles, deletes child rows, then the ticket; anything but exactly one
	 * deleted ticket row throws, so the caller rolls back everything.
	 */
	private static void deleteRows(int id, String trx) {
		Object[] args = {id};
		DB.executeUpdateEx("UPDATE adempiere.EKT_RecurringCycle SET EKT_Ticket_ID=NULL WHERE EKT_Ticket_ID=?", args, trx);
		for (String table : new String[] {"EKT_TaskNote", "EKT_TaskTechnician", "EKT_Subtask",
				"EKT_ComposerDraft", "EKT_TaskDraft"})
			DB.executeUpdateEx("DELETE FROM adempiere." + table + " WHERE EKT_Ticket_ID=?", args, trx);
		if (DB.executeUpdateEx("DELETE FROM adempiere.EKT_Ticket WHERE EKT_Ticket_ID=? AND AD_Client_ID=0", args, trx) != 1)
			throw new IllegalStateException("La tarjeta cambió durante la eliminación.");
	}


	/**
	 * Binds values to consecutive placeholders from index start; an empty array binds nothing.
	 */
	private static void bind(PreparedStatement ps, int start, Object[] values) throws SQLException {
		for (Object v : values) ps.setObject(start++, v);
	}
}
