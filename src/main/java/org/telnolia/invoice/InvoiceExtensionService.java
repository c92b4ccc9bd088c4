/*
 * Extends the due date of an open, completed sales invoice, either by a number of days or to a
 * later target date, and can also preview the invoice's current due state. Both public entry
 * points go through load, which calls authorize for role, window, process and column permissions
 * and, when writing, lockInvoice to take row locks before reading the invoice and its pay-schedule
 * rows into a State. extend needs an existing transaction, or opens and commits its own. It also
 * needs a valid session and a matching expected due date and schedule id. It then creates or moves
 * a schedule row, reloads to revalidate, writes one change-log entry and releases the customer's
 * automatic credit block. Permission refusals surface as SecurityException from denied, and
 * business-rule failures as AdempiereUserError.
 */
package org.telnolia.invoice;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.CustomerCreditService;
import org.compiere.model.CustomerCreditStatusService;
import org.compiere.model.MChangeLog;
import org.compiere.model.MInvoice;
import org.compiere.model.MInvoicePaySchedule;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.model.SalesReservationService;
import org.compiere.util.AdempiereUserError;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

/** Invoice due-date extension service. */
public final class InvoiceExtensionService {

	/** Current and proposed invoice due-date snapshot. */
	public static final class Result {

		public final String documentNo;
		public final Timestamp invoiceDate;
		public final Timestamp originalDue;
		public final Timestamp currentDue;
		/**
		 * Null in results built by preview; extend fills it with the new midnight due date.
		 */
		public final Timestamp newDue;
		/**
		 * Id of the earliest-due schedule row, or 0 when the invoice has no schedule rows.
		 */
		public final int scheduleId;

		private Result(final String documentNo, final Timestamp invoiceDate,
			final Timestamp originalDue, final Timestamp currentDue,
			final Timestamp newDue, final int scheduleId) {
			this.documentNo = documentNo;
			this.invoiceDate = invoiceDate;
			this.originalDue = originalDue;
			this.currentDue = currentDue;
			this.newDue = newDue;
			this.scheduleId = scheduleId;
		}
	}

	/**
	 * Mutable holder filled only by load; extend reads its pre-change values, including currentDue
	 * as the old value for the audit entry.
	 */
	private static final class State {

		String documentNo;
		Timestamp invoiceDate;
		Timestamp originalDue;
		Timestamp currentDue;
		BigDecimal total;
		/**
		 * Mirrors IsPayScheduleValid; load requires it to be true exactly when schedule rows
		 * exist.
		 */
		boolean payScheduleValid;
		int scheduleId;

		Result result(final Timestamp newDue) {
			return new Result(this.documentNo, this.invoiceDate, this.originalDue,
				this.currentDue, newDue, this.scheduleId);
		}
	}

	private InvoiceExtensionService() {
	}

	/** Reads the current invoice state after enforcing role access. */
	public static Result preview(final Properties ctx, final int invoiceId, final String trxName)
		throws AdempiereUserError {
		// With lock false, no rows are locked, write access is not required and record checks use
		// read-only mode.
		final State state = load(ctx, invoiceId, trxName, false);
		return state.result(null);
	}

	/** Save either relative days or an absolute date, then audit and release credit. */
	public static Result extend(final Properties ctx, final int invoiceId, final Integer days,
		final Timestamp targetDate, final Timestamp expectedDue, final int expectedScheduleId,
		String trxName) throws AdempiereUserError {
		// Without a caller transaction the method calls itself inside a fresh one, commits on
		// success and rolls back on any failure, so partial schedule or audit writes never
		// persist.
		if (trxName == null) {
			final Trx auto =
				Trx.get(Trx.createTrxName("InvoiceExtension"), true);
			try {
				final Result result =
					extend(ctx, invoiceId, days, targetDate, expectedDue,
						expectedScheduleId, auto.getTrxName());
				auto.commit(true);
				return result;
			} catch (final SQLException exception) {
				auto.rollback();
				throw new AdempiereException("No se pudo confirmar la prórroga.",
					exception);
			} catch (final AdempiereUserError exception) {
				auto.rollback();
				throw exception;
			} catch (final RuntimeException exception) {
				auto.rollback();
				throw exception;
			} finally {
				auto.close();
			}
		}
		// The named transaction must already exist, because Trx.get with false does not create
		// one.
		if (Trx.get(trxName, false) == null)
			throw new AdempiereUserError("La operación requiere una transacción activa.");
		// Exactly one of days or targetDate must be given, and days must lie in 1 to 36500; both
		// null or both set fail the first test.
		if ((days == null) == (targetDate == null)
			|| (days != null && (days.intValue() <= 0 || days.intValue() > 36500))) {
			throw new AdempiereUserError("Indique días positivos o una nueva fecha, solo una opción.");
		}
		if (expectedDue == null)
			throw new AdempiereUserError("Actualice el vencimiento antes de prorrogar.");
		// The session must exist, belong to the current user, and be active and unprocessed, since
		// auditExtension records this session id on the change log.
		final int session = Env.getContextAsInt(ctx, "#AD_Session_ID");
		if (session <= 0
			|| DB.getSQLValueEx(trxName,
				"SELECT COUNT(*) FROM adempiere.AD_Session WHERE AD_Session_ID=? AND CreatedBy=? AND IsActive='Y' AND Processed='N'",
				Integer.valueOf(session), Integer.valueOf(Env.getAD_User_ID(ctx))) != 1)
			throw new AdempiereUserError("La prórroga requiere una sesión válida para registrar su historial. Vuelva a ingresar.");

		// Locking here serializes concurrent extensions of the same invoice before the expected
		// values are compared.
		final State state = load(ctx, invoiceId, trxName, true);
		// Optimistic check by calendar day only: if another user moved the due date or created a
		// schedule since the caller read it, the request is refused.
		if (!date(state.currentDue).equals(date(expectedDue))
			|| expectedScheduleId != state.scheduleId)
			throw new AdempiereUserError("El vencimiento cambió. Actualice la factura y vuelva a intentarlo.");
		final LocalDate base = date(state.currentDue);
		final LocalDate nextDate;
		try {
			// With days, the base is the current due, so 30 days from a current due gives the day
			// 30 days later. A target date replaces it, and any range error becomes a user error.
			nextDate = days != null ? base.plusDays(days.intValue()) : date(targetDate);
		} catch (final RuntimeException exception) {
			throw new AdempiereUserError("La fecha indicada está fuera del rango permitido.");
		}
		// The same day or an earlier day is rejected, so an extension always moves the date
		// forward.
		if (!nextDate.isAfter(base))
			throw new AdempiereUserError("La nueva fecha debe ser posterior al vencimiento vigente.");
		final Timestamp newDue = timestamp(nextDate);
		// Write mode additionally requires update access to the DueDate column of the schedule
		// table.
		final MRole role = authorize(ctx, true);
		if (!role.isRecordAccess(MInvoice.Table_ID, invoiceId, false))
			throw denied();

		final MInvoice invoice = new MInvoice(ctx, invoiceId, trxName);
		final int scheduleId;
		// With no schedule rows, a single row covering the full GrandTotal is created, and the
		// invoice is flagged valid so the later reload sees one row, payScheduleValid true and a
		// matching sum.
		if (state.scheduleId == 0) {
			checkColumns(role, MInvoice.Table_ID, false, "IsPayScheduleValid");
			checkColumns(role, MTable.getTable_ID("C_InvoicePaySchedule"), false,
				"C_Invoice_ID", "DueAmt", "DiscountAmt", "DiscountDate", "DueDate",
				"IsValid", "IsActive");
			final MInvoicePaySchedule schedule = new MInvoicePaySchedule(ctx, 0, trxName);
			schedule.setAD_Org_ID(invoice.getAD_Org_ID());
			schedule.setC_Invoice_ID(invoiceId);
			schedule.setDueAmt(state.total);
			schedule.setDiscountAmt(BigDecimal.ZERO);
			schedule.setDiscountDate(newDue);
			schedule.setDueDate(newDue);
			schedule.setIsValid(true);
			schedule.saveEx();
			schedule.setIsValid(true);
			schedule.saveEx();
			invoice.setIsPayScheduleValid(true);
			invoice.saveEx();
			scheduleId = schedule.getC_InvoicePaySchedule_ID();
		} else {
			// Only the earliest-due row is moved; any later installments keep their dates and
			// amounts.
			if (!role.isRecordAccess(MTable.getTable_ID("C_InvoicePaySchedule"),
				state.scheduleId, false))
				throw denied();
			final MInvoicePaySchedule schedule =
				new MInvoicePaySchedule(ctx, state.scheduleId, trxName);
			schedule.setDueDate(newDue);
			schedule.saveEx();
			scheduleId = state.scheduleId;
		}

		// The reload reruns every permission and consistency check on the saved data; any failure
		// throws, and the transaction is rolled back.
		load(ctx, invoiceId, trxName, true);
		// Confirms exactly one row carries the new day: any row of the invoice when one was
		// created, or the specific existing row otherwise.
		final int saved = DB.getSQLValueEx(trxName,
			"SELECT COUNT(*) FROM adempiere.C_InvoicePaySchedule WHERE C_Invoice_ID=? AND "
				+ (state.scheduleId == 0 ? "DueDate::date=?::date"
				: "C_InvoicePaySchedule_ID=? AND DueDate::date=?::date"),
			state.scheduleId == 0 ? new Object[]{Integer.valueOf(invoiceId), newDue}
				: new Object[]{Integer.valueOf(invoiceId), Integer.valueOf(state.scheduleId),
					newDue});
		if (saved != 1)
			throw new AdempiereUserError("No se pudo confirmar el vencimiento guardado.");
		// scheduleId is the newly created row's id when the invoice had no schedule.
		auditExtension(ctx, invoice.getAD_Org_ID(), scheduleId, state.currentDue, newDue, trxName);
		CustomerCreditStatusService.releaseAutomaticBlock(ctx, invoice.getC_BPartner_ID(), trxName);
		// The returned snapshot keeps the pre-extension currentDue next to the new date.
		return state.result(newDue);
	}

	/**
	 * Writes one change-log entry for the schedule row's DueDate, and skips it when this
	 * transaction already logged the same new value, so a repeated call inside one transaction
	 * adds no duplicate.
	 */
	private static void auditExtension(final Properties ctx, final int orgId, final int schedule,
		final Timestamp oldDue, final Timestamp newDue, final String trx) {
		final int table = MTable.getTable_ID("C_InvoicePaySchedule");
		final int column =
			DB.getSQLValueEx(trx,
				"SELECT AD_Column_ID FROM adempiere.AD_Column WHERE AD_Table_ID=? AND ColumnName='DueDate' AND IsActive='Y'",
				Integer.valueOf(table));
		// Missing or inactive DueDate column metadata is treated as a permission refusal.
		if (column <= 0)
			throw denied();
		final int existing =
			DB.getSQLValueEx(trx,
				"SELECT COUNT(*) FROM adempiere.AD_ChangeLog WHERE AD_Client_ID=? AND AD_Table_ID=? AND AD_Column_ID=? AND Record_ID=? AND TrxName=? AND NewValue=?",
				Integer.valueOf(Env.getAD_Client_ID(ctx)), Integer.valueOf(table),
				Integer.valueOf(column), Integer.valueOf(schedule), trx, newDue.toString());
		if (existing == 0) {
			final MChangeLog change = new MChangeLog(ctx, 0, trx,
				Env.getContextAsInt(ctx, "#AD_Session_ID"), table, column, schedule,
				Env.getAD_Client_ID(ctx), orgId, oldDue, newDue, "U");
			change.saveEx();
		}
	}

	/**
	 * Window access must be non-null and, for writes, true; the role also needs access to the
	 * active process registered under the InvoiceExtension class name, plus read access to every
	 * column load reads.
	 */
	private static MRole authorize(final Properties ctx, final boolean write) {
		final MRole role = AssistantSecurity.requireRole(ctx);
		final int invoice = MInvoice.Table_ID;
		final int schedule = MTable.getTable_ID("C_InvoicePaySchedule");
		// These metadata lookups run outside the caller's transaction.
		final int window = DB.getSQLValueEx(null,
			"SELECT AD_Window_ID FROM adempiere.AD_Table WHERE AD_Table_ID=?",
			Integer.valueOf(invoice));
		final Boolean access = window > 0 ? role.getWindowAccess(window) : null;
		if (Env.getAD_Client_ID(ctx) <= 0 || access == null || write && !access.booleanValue())
			throw denied();
		final int process = DB.getSQLValueEx(null,
			"SELECT AD_Process_ID FROM adempiere.AD_Process WHERE Classname=? AND IsActive='Y'",
			"org.telnolia.process.InvoiceExtension");
		if (process <= 0 || !Boolean.TRUE.equals(role.getProcessAccess(process)))
			throw denied();
		checkColumns(role, invoice, true, "C_Invoice_ID", "AD_Client_ID", "AD_Org_ID",
			"DocumentNo", "DateInvoiced", "C_PaymentTerm_ID", "GrandTotal", "IsSOTrx",
			"DocStatus", "C_DocType_ID", "IsPayScheduleValid", "IsPaid", "IsActive");
		checkColumns(role, schedule, true, "C_InvoicePaySchedule_ID", "C_Invoice_ID",
			"AD_Client_ID", "AD_Org_ID", "DueDate", "DueAmt", "IsValid", "IsActive");
		if (write)
			checkColumns(role, schedule, false, "DueDate");
		return role;
	}

	/**
	 * Table access comes first, then each named column must exist, be active and be accessible.
	 * Names are matched case-insensitively, and any name left pending causes a refusal. For
	 * example, an inactive IsValid column is never returned, stays pending and denies.
	 */
	private static void checkColumns(final MRole role, final int table, final boolean readOnly,
		final String... names) {
		if (table <= 0 || !role.isTableAccess(table, readOnly))
			throw denied();
		final Set<String> pending = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		pending.addAll(Arrays.asList(names));
		// One placeholder per name, so three names give three question marks bound from index 2,
		// after the table id.
		final String placeholders = String.join(",", Collections.nCopies(names.length, "?"));
		try (PreparedStatement statement =
			DB.prepareStatement("SELECT ColumnName,AD_Column_ID FROM adempiere.AD_Column WHERE AD_Table_ID=? AND IsActive='Y' AND ColumnName IN ("
				+ placeholders + ")", null)) {
			statement.setInt(1, table);
			for (int i = 0; i < names.length; i++)
				statement.setString(i + 2, names[i]);
			try (ResultSet rows = statement.executeQuery()) {
				while (rows.next())
					if (role.isColumnAccess(table, rows.getInt(2), readOnly))
						pending.remove(rows.getString(1));
			}
		} catch (final SQLException exception) {
			throw new AdempiereException("No se pudieron comprobar los permisos de campos.",
				exception);
		}
		if (!pending.isEmpty())
			throw denied();
	}

	/**
	 * Locks in a fixed order: client reservation, partner credit, the invoice row, then all its
	 * schedule rows. It then rechecks that client and partner did not change between the first
	 * read and the invoice lock.
	 */
	private static void lockInvoice(final Properties ctx, final int id, final String trx,
		final MRole role) {
		final int client = Env.getAD_Client_ID(ctx);
		final int partner = DB.getSQLValueEx(trx,
			"SELECT C_BPartner_ID FROM adempiere.C_Invoice WHERE C_Invoice_ID=? AND AD_Client_ID=?",
			Integer.valueOf(id), Integer.valueOf(client));
		if (partner <= 0)
			throw denied();
		SalesReservationService.lockClient(client, false, trx);
		CustomerCreditService.lock(ctx, partner, trx);
		try (PreparedStatement statement =
			DB.prepareStatement("SELECT AD_Client_ID,AD_Org_ID,C_BPartner_ID FROM adempiere.C_Invoice WHERE C_Invoice_ID=? AND AD_Client_ID=? FOR UPDATE",
				trx)) {
			statement.setInt(1, id);
			statement.setInt(2, Env.getAD_Client_ID(ctx));
			try (ResultSet resultSet = statement.executeQuery()) {
				// After locking, the invoice must still match client and partner, and the role
				// needs write access to its organization and record.
				if (!resultSet.next() || resultSet.getInt(1) != client
					|| resultSet.getInt(3) != partner || !role.isOrgAccess(resultSet.getInt(2), true)
					|| !role.isRecordAccess(MInvoice.Table_ID, id, false))
					throw denied();
			}
		} catch (final SQLException exception) {
			throw new AdempiereException("No se pudo bloquear la factura.", exception);
		}
		try (PreparedStatement statement =
			DB.prepareStatement("SELECT C_InvoicePaySchedule_ID FROM adempiere.C_InvoicePaySchedule WHERE C_Invoice_ID=? ORDER BY C_InvoicePaySchedule_ID FOR UPDATE",
				trx)) {
			statement.setInt(1, id);
			try (ResultSet resultSet = statement.executeQuery()) {
				// Rows are only iterated, so that each selected schedule row is locked until the
				// transaction ends.
				while (resultSet.next()) {
				}
			}
		} catch (final SQLException exception) {
			throw new AdempiereException("No se pudo bloquear el programa de pagos.", exception);
		}
	}

	private static State load(final Properties ctx, final int id, final String trx,
		final boolean lock) throws AdempiereUserError {
		final MRole role = authorize(ctx, lock);
		if (lock)
			lockInvoice(ctx, id, trx, role);
		final State state = new State();
		// invoiceOpen supplies the open amount; paymenttermduedate supplies the term-derived due
		// date, stored as originalDue.
		final String sql = "SELECT i.AD_Client_ID,i.AD_Org_ID,i.DocumentNo,i.DateInvoiced,i.GrandTotal,i.IsSOTrx,i.DocStatus,i.IsPayScheduleValid,i.IsPaid,d.DocBaseType,adempiere.invoiceOpen(i.C_Invoice_ID,0),adempiere.paymenttermduedate(i.C_PaymentTerm_ID::numeric,i.DateInvoiced::timestamptz),i.IsActive FROM adempiere.C_Invoice i JOIN adempiere.C_DocType d ON d.C_DocType_ID=i.C_DocType_ID WHERE i.C_Invoice_ID=?";
		try (PreparedStatement statement = DB.prepareStatement(sql, trx)) {
			statement.setInt(1, id);
			try (ResultSet resultSet = statement.executeQuery()) {
				// Org and record checks require write access when locking and read access
				// otherwise.
				if (!resultSet.next() || resultSet.getInt(1) != Env.getAD_Client_ID(ctx)
					|| !role.isOrgAccess(resultSet.getInt(2), lock)
					|| !role.isRecordAccess(MInvoice.Table_ID, id, !lock))
					throw denied();
				// The invoice must be active, a sales invoice with base type ARI, completed or
				// closed, not paid, and with a positive open amount.
				if (!"Y".equals(resultSet.getString(13)) || !"Y".equals(resultSet.getString(6))
					|| (!"CO".equals(resultSet.getString(7)) && !"CL".equals(resultSet.getString(7)))
					|| !"ARI".equals(resultSet.getString(10)) || "Y".equals(resultSet.getString(9))
					|| resultSet.getBigDecimal(11) == null
					|| resultSet.getBigDecimal(11).signum() <= 0)
					throw new AdempiereUserError("La factura debe estar activa, ser de venta, estar completada o cerrada y tener saldo pendiente.");
				state.documentNo = resultSet.getString(3);
				state.invoiceDate = normalize(resultSet.getTimestamp(4));
				state.total = resultSet.getBigDecimal(5);
				state.payScheduleValid = "Y".equals(resultSet.getString(8));
				state.originalDue = normalize(resultSet.getTimestamp(12));
			}
		} catch (final SQLException exception) {
			throw new AdempiereException("No se pudo consultar la factura.", exception);
		}

		// Ordering by DueDate, then id, makes the first row the earliest installment.
		final String rows = "SELECT C_InvoicePaySchedule_ID,AD_Client_ID,AD_Org_ID,DueDate,DueAmt,IsValid,IsActive FROM adempiere.C_InvoicePaySchedule WHERE C_Invoice_ID=? ORDER BY DueDate,C_InvoicePaySchedule_ID";
		BigDecimal sum = BigDecimal.ZERO;
		int count = 0;
		final int table = MTable.getTable_ID("C_InvoicePaySchedule");
		try (PreparedStatement statement = DB.prepareStatement(rows, trx)) {
			statement.setInt(1, id);
			try (ResultSet resultSet = statement.executeQuery()) {
				while (resultSet.next()) {
					final int scheduleId = resultSet.getInt(1);
					if (resultSet.getInt(2) != Env.getAD_Client_ID(ctx)
						|| !role.isOrgAccess(resultSet.getInt(3), lock)
						|| !role.isRecordAccess(table, scheduleId, !lock))
						throw denied();
					final Timestamp due = normalize(resultSet.getTimestamp(4));
					final BigDecimal amount = resultSet.getBigDecimal(5);
					// Each row needs a due date, a non-negative amount, and must be valid and
					// active.
					if (due == null || amount == null || amount.signum() < 0
						|| !"Y".equals(resultSet.getString(6))
						|| !"Y".equals(resultSet.getString(7)))
						throw new AdempiereUserError("El programa de pagos contiene cuotas inválidas; corrígalo antes de prorrogar.");
					if (count++ == 0) {
						state.scheduleId = scheduleId;
						state.currentDue = due;
					}
					sum = sum.add(amount);
				}
			}
		} catch (final SQLException exception) {
			throw new AdempiereException("No se pudo consultar el programa de pagos.", exception);
		}
		// Rows and payScheduleValid must agree, and rows must sum exactly to GrandTotal;
		// compareTo ignores scale, so 100.0 equals 100.00. Rows of 60 and 40 against 100 pass,
		// while 60 and 30 fail.
		if (count == 0 && state.payScheduleValid || count > 0
			&& (!state.payScheduleValid || state.total == null || sum.compareTo(state.total) != 0))
			throw new AdempiereUserError("El programa de pagos no es válido o sus cuotas no suman el total de la factura.");
		// Without schedule rows, the payment-term due date is the current due.
		if (count == 0)
			state.currentDue = state.originalDue;
		if (state.currentDue == null || state.invoiceDate == null || state.total == null
			|| state.total.signum() <= 0)
			throw new AdempiereUserError("La factura no tiene un vencimiento o total válido.");
		return state;
	}

	private static LocalDate date(final Timestamp value) {
		// Conversion uses the JVM default time zone through toLocalDateTime.
		return value.toLocalDateTime().toLocalDate();
	}

	private static Timestamp timestamp(final LocalDate value) {
		return Timestamp.valueOf(value.atStartOfDay());
	}

	/**
	 * Strips the time so comparisons and stored values are whole days at midnight.
	 */
	private static Timestamp normalize(final Timestamp value) {
		return value == null ? null : timestamp(date(value));
	}

	/**
	 * A runtime exception, so in extend's own transaction it takes the RuntimeException path and
	 * rolls back.
	 */
	private static SecurityException denied() {
		return new SecurityException("No tienes permiso para prorrogar esta factura.");
	}
}
