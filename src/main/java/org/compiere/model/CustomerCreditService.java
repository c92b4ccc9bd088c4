/*
 * Decides whether sales orders, invoices and customer shipments may complete under each customer's
 * credit policy. It also keeps each partner's stored credit used in step with the credit view, and
 * it guards who may edit credit configurations and their roles. Processing calls beforeDocument to
 * lock and verify the record, then evaluate through validateCompletion or
 * prepareCompletionPreview, then afterDocument to resynchronize balances. A Decision that needs
 * confirmation becomes a short-lived Consent in the context through confirm, and the next
 * validateCompletion consumes it once. Writes need an open transaction. Locks go client first,
 * then partners in ascending id order.
 */
package org.compiere.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.process.DocAction;
import org.compiere.process.ProcessInfo;
import org.compiere.util.AdempiereUserError;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Language;

/** Authoritative credit policy, consistent locking, validation and reports. */
public final class CustomerCreditService {
	/**
	 * Private constructor, because every member is static.
	 */
	private CustomerCreditService() {
	}

	/**
	 * Returns the shared unmodifiable list of policy column names. Both configuration access
	 * checks require the active role to be able to edit every one of them.
	 */
	static List<String> policyColumns() {
		return POLICY_COLUMNS;
	}

	/**
	 * Looks up the active AJ_DefaultCreditLimit column of AJ_CreditConfiguration, taking the
	 * lowest id if several match. COALESCE turns "no such column" into 0, and
	 * requireConfigurationAccess treats that 0 as "skip the default-limit column check".
	 */
	static int defaultLimitColumnId(String trx) {
		return DB.getSQLValueEx(trx, "SELECT COALESCE((SELECT c.AD_Column_ID FROM adempiere.AD_Column c "
				+ "JOIN adempiere.AD_Table t ON t.AD_Table_ID=c.AD_Table_ID "
				+ "WHERE t.TableName='AJ_CreditConfiguration' AND c.ColumnName='AJ_DefaultCreditLimit' "
				+ "AND c.IsActive='Y' ORDER BY c.AD_Column_ID LIMIT 1),0)");
	}

	/** Report source restricted to the active company, joined with its effective credit policy. */
	public static String reportSource(Properties ctx, MQuery query, String alias) {
		// Only this alias is accepted, so the returned text always wraps the same view. Any other
		// alias is refused before the context is even read.
		if (!"RJC_CreditUsed".equalsIgnoreCase(alias))
			throw new IllegalArgumentException("Reporte de crédito inválido.");
		// The client id comes from the context, not from the query. Zero or less is refused, so
		// the report is always limited to one company.
		int client = Env.getAD_Client_ID(ctx);
		if (client <= 0)
			throw new AdempiereException("Seleccione una compañía para consultar su estado crediticio.");
		// Builds an aliased subquery with every credit-view column plus the effective policy's id,
		// source and name under new names. The LEFT JOIN keeps partners that have no effective
		// policy, whose policy columns are then null. The client is an int, so concatenating it
		// adds only digits to the SQL.
		return "(SELECT r.*,p.AJ_CreditConfiguration_ID AS CreditConfiguration_ID,"
				+ "p.PolicySource AS CreditPolicySource,p.ConfigurationName AS CreditConfigurationName "
				+ "FROM adempiere.RJC_CreditUsed r "
				+ "LEFT JOIN adempiere.AJ_CreditPolicyEffective p ON p.AD_Client_ID=r.AD_Client_ID "
				+ "AND p.C_BPartner_ID=r.C_BPartner_ID "
				+ "WHERE r.AD_Client_ID=" + client + ") " + alias;
	}

	/**
	 * Immutable credit figures for one partner. They are read from the credit view, or derived
	 * from another Snapshot by adding projected deltas.
	 */
	public static final class Snapshot {
		public final BigDecimal orderReserved, invoiceOpen, creditNotesAvailable, paymentsAvailable, deferredChecks, used, limit, available;
		public final int overdueDays, overdueInvoiceId, configurationId;
		public final String policySource, configurationName;
		/**
		 * Refuses to build a Snapshot when the view reports any missing currency conversion, so
		 * every Snapshot callers receive was fully converted. The amount fields keep exactly what
		 * the view returns.
		 */
		private Snapshot(ResultSet rs) throws SQLException {
			if (rs.getInt("missing_conversion") > 0)
				throw new AdempiereException("Falta una conversión de moneda para calcular el crédito del cliente. Revise el reporte de crédito.");
			orderReserved = rs.getBigDecimal("order_reserved");
			invoiceOpen = rs.getBigDecimal("invoice_open");
			creditNotesAvailable = rs.getBigDecimal("credit_notes_available");
			paymentsAvailable = rs.getBigDecimal("payments_available");
			deferredChecks = rs.getBigDecimal("deferred_checks");
			used = rs.getBigDecimal("credit_used");
			limit = rs.getBigDecimal("credit_limit");
			available = rs.getBigDecimal("credit_available");
			overdueDays = rs.getInt("overdue_days");
			overdueInvoiceId = rs.getInt("overdue_invoice_id");
			configurationId = rs.getInt("credit_configuration_id");
			policySource = rs.getString("credit_policy_source");
			configurationName = rs.getString("credit_configuration_name");
		}

		/**
		 * Projects the Snapshot after a document completes. Only the reserved amount, the
		 * open-invoice amount and used change, and available is recomputed from the unchanged
		 * limit. Example: used 800, limit 1000, reservationDelta -200 and invoiceDelta 300 give
		 * used 900 and available 100. Everything else is copied as it stands.
		 */
		private Snapshot(Snapshot current, BigDecimal reservationDelta, BigDecimal invoiceDelta) {
			orderReserved = current.orderReserved.add(reservationDelta);
			invoiceOpen = current.invoiceOpen.add(invoiceDelta);
			creditNotesAvailable = current.creditNotesAvailable;
			paymentsAvailable = current.paymentsAvailable;
			deferredChecks = current.deferredChecks;
			configurationId = current.configurationId;
			policySource = current.policySource;
			configurationName = current.configurationName;
			// Used is shifted by the same two deltas rather than recomputed from the components.
			// It therefore stays consistent with however the view derived the base value.
			used = current.used.add(reservationDelta).add(invoiceDelta);
			limit = current.limit;
			available = limit.subtract(used);
			overdueDays = current.overdueDays;
			overdueInvoiceId = current.overdueInvoiceId;
		}
	}

	/**
	 * Outcome of a credit check. Allowed without confirmation passes silently. Allowed with
	 * confirmation needs a Consent created by confirm. Not allowed is raised as a
	 * ValidationException.
	 */
	public static final class Decision implements Serializable {
		private static final long serialVersionUID = 1L;
		public final boolean allowed, confirmationRequired;
		public final int approvalPartnerId;
		public final String message, fingerprint, guidance;
		public final Explanation explanation;
		public final List<Explanation> explanations;
		/**
		 * Shortest form, used for outcomes with no message, no explanation and no approval
		 * partner.
		 */
		private Decision(boolean allowed, boolean confirmationRequired, String message, String fingerprint) {
			this(allowed, confirmationRequired, message, fingerprint, (Explanation) null, "");
		}
		/**
		 * A null explanation becomes an empty list, which later leaves the explanation field null.
		 */
		private Decision(boolean allowed, boolean confirmationRequired, String message, String fingerprint,
				Explanation explanation, String guidance) {
			this(allowed, confirmationRequired, message, fingerprint,
					explanation == null ? Collections.emptyList() : Collections.singletonList(explanation), guidance);
		}
		private Decision(boolean allowed, boolean confirmationRequired, String message, String fingerprint,
				List<Explanation> explanations, String guidance) {
			this(allowed, confirmationRequired, message, fingerprint, explanations, guidance, 0);
		}
		/**
		 * The explanations list is copied before being wrapped, so later changes to the caller's
		 * list do not show through. The explanation field holds the first entry for callers that
		 * show only one, or null when there is none. approvalPartnerId stays 0 unless a
		 * partner-level decision supplied it.
		 */
		private Decision(boolean allowed, boolean confirmationRequired, String message, String fingerprint,
				List<Explanation> explanations, String guidance, int approvalPartnerId) {
			this.allowed = allowed;
			this.confirmationRequired = confirmationRequired;
			this.message = message;
			this.fingerprint = fingerprint;
			this.approvalPartnerId = approvalPartnerId;
			this.explanations = Collections.unmodifiableList(new ArrayList<>(explanations));
			this.explanation = explanations.isEmpty() ? null : explanations.get(0);
			this.guidance = guidance;
		}
	}

	/**
	 * Preformatted, human-readable parts of a credit warning or refusal for one partner. Every
	 * amount is already a currency string, so no arithmetic happens here.
	 */
	public static final class Explanation implements Serializable {
		private static final long serialVersionUID = 1L;
		public final String heading;
		public final String limit;
		public final String used;
		public final String breakdown;
		public final String available;
		public final String documentEffect;
		public final String remainingLabel;
		public final String remaining;
		public final String excess;
		public final String documentNo;
		public final String customerName;
		/**
		 * True when projected available credit is below zero. In that case asText appends the
		 * excess amount.
		 */
		public final boolean negativeRemaining;
		private Explanation(String heading, String limit, String used, String breakdown, String available,
				String documentEffect, String remainingLabel, String remaining, String excess, boolean negativeRemaining,
				String documentNo, String customerName) {
			this.heading = heading;
			this.limit = limit;
			this.used = used;
			this.breakdown = breakdown;
			this.available = available;
			this.documentEffect = documentEffect;
			this.remainingLabel = remainingLabel;
			this.remaining = remaining;
			this.excess = excess;
			this.negativeRemaining = negativeRemaining;
			this.documentNo = documentNo;
			this.customerName = customerName;
		}

		/**
		 * Joins the parts into the multi-line Spanish text stored in Decision.message. The "=
		 * breakdown" part appears only when at least one non-zero component was listed.
		 */
		private String asText() {
			return "Documento: " + documentNo + "\n"
					+ "Cliente: " + customerName + "\n"
					+ heading + "\n"
					+ "Límite de crédito: " + limit + ".\n"
					+ "Crédito usado: " + used + (breakdown.isEmpty() ? "" : " = " + breakdown) + ".\n"
					+ "Crédito disponible actual: " + available + ".\n"
					+ documentEffect + "\n"
					+ remainingLabel + ": " + remaining
					+ (negativeRemaining ? " (excede el límite en " + excess + ")" : "") + ".";
		}
	}

	/**
	 * Carries the refusing Decision together with the user, role, client, organization, table and
	 * record that were current when it was raised.
	 */
	public static final class ValidationException extends AdempiereException {
		private static final long serialVersionUID = 1L;
		public final Decision decision;
		private final int user, role, client, organization, table, record;
		/**
		 * User, role and organization are read from the document's context, but the client comes
		 * from the document itself.
		 */
		private ValidationException(PO doc, Decision decision) {
			super(decision.message);
			this.decision = decision;
			user = Env.getAD_User_ID(doc.getCtx());
			role = Env.getAD_Role_ID(doc.getCtx());
			client = doc.getAD_Client_ID();
			organization = Env.getAD_Org_ID(doc.getCtx());
			table = doc.get_Table_ID();
			record = doc.get_ID();
		}

		/**
		 * Lets a caller tell whether this refusal belongs to the given context and record. All six
		 * captured values must be equal.
		 */
		public boolean matches(Properties ctx, int tableId, int recordId) {
			return user == Env.getAD_User_ID(ctx) && role == Env.getAD_Role_ID(ctx)
					&& client == Env.getAD_Client_ID(ctx) && organization == Env.getAD_Org_ID(ctx)
					&& table == tableId && record == recordId;
		}
	}

	/**
	 * Thread-bound, nestable marker that names the process whose record is being validated. Scopes
	 * form a stack through previous, and VALIDATION_SCOPE always holds the newest one.
	 */
	public static final class ValidationScope implements AutoCloseable {
		private final ProcessInfo process;
		private final ValidationScope previous;
		/**
		 * Captured at construction so that close can refuse to run on any other thread.
		 */
		private final Thread owner = Thread.currentThread();
		private boolean closed;

		/**
		 * Constructing a scope pushes it at once. The caller must close it, typically with
		 * try-with-resources, or the thread keeps pointing at it.
		 */
		private ValidationScope(ProcessInfo process) {
			this.process = process;
			this.previous = VALIDATION_SCOPE.get();
			VALIDATION_SCOPE.set(this);
		}

		/**
		 * Pops this scope, restoring the one it replaced or clearing the thread-local when it was
		 * the outermost. A second close does nothing. Closing on another thread, or while a newer
		 * scope is still open, throws instead of corrupting the stack.
		 */
		@Override
		public void close() {
			if (closed)
				return;
			if (Thread.currentThread() != owner || VALIDATION_SCOPE.get() != this)
				throw new IllegalStateException("El contexto de validación pertenece a otro proceso.");
			closed = true;
			if (previous == null)
				VALIDATION_SCOPE.remove();
			else
				VALIDATION_SCOPE.set(previous);
		}
	}

	/**
	 * Opens a ValidationScope for the process on the current thread. While it is open, rejections
	 * raised for that process's record are also stored in the process.
	 */
	public static ValidationScope captureValidation(ProcessInfo process) {
		return new ValidationScope(process);
	}

	/**
	 * Builds the ValidationException. When the innermost scope's process targets the same table,
	 * record and client as the document, it also records the exception as that process's
	 * throwable. The exception is returned rather than thrown, so callers write throw
	 * rejection(...).
	 */
	private static ValidationException rejection(PO doc, Decision decision) {
		ValidationException exception = new ValidationException(doc, decision);
		ValidationScope scope = VALIDATION_SCOPE.get();
		if (scope != null && scope.process.getTable_ID() == doc.get_Table_ID()
				&& scope.process.getRecord_ID() == doc.get_ID()
				&& scope.process.getAD_Client_ID().intValue() == doc.getAD_Client_ID())
			scope.process.setThrowable(exception);
		return exception;
	}

	/**
	 * Evaluates a document's credit ahead of completion so the user sees warnings early. It
	 * requires a transaction and a document of the active company. It returns a silent allow when
	 * the document does not affect credit or none of its partners needs verification. Otherwise
	 * every evaluated attempt is recorded with the pending service.
	 */
	public static Decision prepareCompletionPreview(PO doc) {
		SalesReservationService.requireTransaction(doc.get_TrxName());
		if (doc.getAD_Client_ID() != Env.getAD_Client_ID(doc.getCtx()))
			throw new AdempiereException("El documento no pertenece a la compañía activa.");
		if (!affectsCredit(doc, DocAction.ACTION_Complete) || !hasVerifiedPartner(doc))
			return new Decision(true, false, "", "");
		// Unprocessed documents are locked, checked and their taxes recalculated before evaluating.
		if (affectsCredit(doc, DocAction.ACTION_Complete) && !doc.get_ValueAsBoolean("Processed")) {
			// Besides locking, beforeDocument throws when the stored row no longer matches the
			// loaded one, so the preview never evaluates stale values.
			beforeDocument(doc, DocAction.ACTION_Prepare);
			// Orders and invoices recalculate their tax totals; any other table counts as prepared
			// without doing so. A false result aborts the preview.
			boolean prepared = doc instanceof MOrder ? ((MOrder) doc).calculateTaxTotal()
					: !(doc instanceof MInvoice) || ((MInvoice) doc).calculateTaxTotal();
			if (!prepared)
				throw new AdempiereException("No fue posible calcular los impuestos del documento.");
			if (doc instanceof MOrder || doc instanceof MInvoice)
				doc.saveEx();
		}
		// Evaluation runs only after the save, so the projection queries read the saved lines and
		// totals from the database.
		Decision decision = evaluate(doc);
		// The attempt is recorded whatever the outcome, including plain allowed decisions.
		CustomerCreditPendingService.recordDocumentAttempt(doc, decision);
		return decision;
	}

	/**
	 * Reads one partner's row of the credit view for the context's client, joined to its effective
	 * policy, and wraps it in a Snapshot. A partner outside that client yields no row and an
	 * exception, and a missing conversion fails in the Snapshot constructor.
	 */
	public static Snapshot calculate(Properties ctx, int bpId, String trx) {
		// Each selected expression is either one view column or the sum of two, renamed to the
		// label that the Snapshot constructor reads.
		final String sql = "SELECT Ordenes_Sin_Facturar AS order_reserved,"
				+ "Facturas_Pendientes AS invoice_open,Notas_Credito_Sin_Asignar AS credit_notes_available,"
				+ "Pagos_No_Asignados+Cheq_Concil_Sin_Asignar AS payments_available,"
				+ "Cheq_No_Concil_Asignados+Cheques_Protestados AS deferred_checks,"
				+ "SO_CreditUsed AS credit_used,SO_CreditLimit AS credit_limit,SO_CreditAvailable AS credit_available,overdue_days,overdue_invoice_id,missing_conversion,"
				+ "p.AJ_CreditConfiguration_ID AS credit_configuration_id,p.PolicySource AS credit_policy_source,p.ConfigurationName AS credit_configuration_name "
				+ "FROM adempiere.RJC_CreditUsed r "
				+ "LEFT JOIN adempiere.AJ_CreditPolicyEffective p ON p.AD_Client_ID=r.AD_Client_ID AND p.C_BPartner_ID=r.C_BPartner_ID "
				+ "WHERE r.AD_Client_ID=? AND r.C_BPartner_ID=?";
		try (PreparedStatement ps = DB.prepareStatement(sql, trx)) {
			ps.setInt(1, Env.getAD_Client_ID(ctx));
			ps.setInt(2, bpId);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next())
					return new Snapshot(rs);
			}
		} catch (SQLException ex) {
			throw new AdempiereException("No fue posible calcular el crédito del cliente.", ex);
		}
		// Reached only when the query returned no row for the client and partner.
		throw new AdempiereException("El socio de negocio no pertenece a la compañía.");
	}

	/**
	 * Writes the view's current credit used into the partner's stored SO_CreditUsed. An exempt
	 * partner is left untouched.
	 */
	public static void synchronize(Properties ctx, int bpId, String trx) {
		if (!requiresVerification(ctx, bpId, trx))
			return;
		// The exemption is checked again after the lock because the status may have changed while
		// this call waited for the row.
		lock(ctx, bpId, trx);
		if (!requiresVerification(ctx, bpId, trx))
			return;
		Snapshot s = calculate(ctx, bpId, trx);
		DB.executeUpdateEx("UPDATE adempiere.C_BPartner SET SO_CreditUsed=? "
				+ "WHERE AD_Client_ID=? AND C_BPartner_ID=?", new Object[] { s.used,
						Env.getAD_Client_ID(ctx), bpId }, trx);
	}

	/**
	 * Builds the Snapshot expected once the document completes. For an order, the delta is its
	 * projected minus current reservation. For an invoice, it is both the change in open invoice
	 * amount and the change in reservations of the orders its lines bill. Any other table returns
	 * current unchanged.
	 */
	private static Snapshot projectCompletion(PO doc, int bpId, Snapshot current) {
		if ("C_Order".equals(doc.get_TableName())) {
			// Both sums are rounded to the base currency before subtracting. The second column
			// counts lines missing either base amount, and projectionAmount turns any such line
			// into a missing-conversion error. Only credit-eligible lines of this order billed to
			// the partner count.
			BigDecimal reservationDelta = projectionAmount(doc, bpId,
					"SELECT COALESCE(currencyRound(SUM(projected_reserved_base),"
							+ "MAX(base_currency_id),NULL)"
							+ "-currencyRound(SUM(current_reserved_base),MAX(base_currency_id),NULL),0),"
							+ "COUNT(*) FILTER (WHERE projected_reserved_base IS NULL "
							+ "OR current_reserved_base IS NULL) "
							+ "FROM adempiere.RJC_CreditOrderLine WHERE AD_Client_ID=? AND "
							+ "bill_bpartner_id=? AND C_Order_ID=? AND is_credit_eligible");
			return new Snapshot(current, reservationDelta, Env.ZERO);
		}
		if (!"C_Invoice".equals(doc.get_TableName())) { // Other documents leave the projection unchanged.
			return current;
		}

		// Difference between the invoice's prospective and current open amount in base currency,
		// limited to this partner's rows.
		BigDecimal invoiceOpenDelta = projectionAmount(doc, bpId,
				"SELECT COALESCE(SUM(prospective_open_base-current_open_base),0),"
						+ "COUNT(*) FILTER (WHERE prospective_open_base IS NULL OR current_open_base IS NULL) "
						+ "FROM adempiere.RJC_CreditInvoice WHERE AD_Client_ID=? AND "
						+ "C_BPartner_ID=? AND C_Invoice_ID=?");
		// target_lines sums the quantity this invoice bills per order line. For each completed,
		// credit-eligible order of the partner touched by the invoice, the future reservation is
		// the still-unbilled quantity, never negative, times credit per unit. Example: ordered 10,
		// already invoiced 4, this invoice 3 and 5 per unit give a future amount of 15.
		BigDecimal reservationDelta = projectionAmount(doc, bpId,
				"WITH target_lines AS (SELECT C_OrderLine_ID,AD_Client_ID,SUM(QtyInvoiced) quantity "
						+ "FROM adempiere.C_InvoiceLine WHERE AD_Client_ID=? AND C_Invoice_ID=? "
						+ "GROUP BY C_OrderLine_ID,AD_Client_ID), projected AS ("
						+ "SELECT q.C_Order_ID,q.base_currency_id,"
						+ "SUM(q.current_reserved_base) current_base,"
						+ "SUM(GREATEST(q.qtyordered-GREATEST("
						+ "q.qty_invoiced+COALESCE(il.quantity,0),0),0)*q.credit_per_unit_base) "
						+ "future_base,"
						+ "COUNT(*) FILTER (WHERE q.credit_per_unit_base IS NULL) missing "
						+ "FROM adempiere.RJC_CreditOrderLine q "
						+ "LEFT JOIN target_lines il ON il.C_OrderLine_ID=q.C_OrderLine_ID "
						+ "AND il.AD_Client_ID=q.AD_Client_ID "
						+ "WHERE q.AD_Client_ID=? AND q.bill_bpartner_id=? AND q.DocStatus='CO' "
						+ "AND q.is_credit_eligible AND q.C_Order_ID IN ("
						+ "SELECT ol.C_Order_ID FROM adempiere.C_OrderLine ol "
						+ "JOIN target_lines t ON t.C_OrderLine_ID=ol.C_OrderLine_ID "
						+ "AND t.AD_Client_ID=ol.AD_Client_ID) "
						+ "GROUP BY q.C_Order_ID,q.base_currency_id) "
						+ "SELECT COALESCE(SUM(currencyRound(future_base,base_currency_id,NULL)"
						+ "-currencyRound(current_base,base_currency_id,NULL)),0),"
						+ "COALESCE(SUM(missing),0) FROM projected", true);
		return new Snapshot(current, reservationDelta, invoiceOpenDelta);
	}

	private static BigDecimal projectionAmount(PO doc, int bpId, String productionSql) {
		return projectionAmount(doc, bpId, productionSql, false);
	}

	/**
	 * Runs a projection query in the document's transaction and returns its first column. A
	 * missing row, or a positive count in the second column, is reported as a missing currency
	 * conversion. invoiceLines switches the parameter order to client, document, client, partner,
	 * matching the invoice-reservation query.
	 */
	private static BigDecimal projectionAmount(PO doc, int bpId, String productionSql, boolean invoiceLines) {
		String sql = productionSql;
		try (PreparedStatement ps = DB.prepareStatement(sql, doc.get_TrxName())) {
			ps.setInt(1, doc.getAD_Client_ID());
			if (invoiceLines) {
				ps.setInt(2, doc.get_ID());
				ps.setInt(3, doc.getAD_Client_ID());
				ps.setInt(4, bpId);
			} else {
				ps.setInt(2, bpId);
				ps.setInt(3, doc.get_ID());
			}
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next() || rs.getInt(2) > 0)
					throw new AdempiereException("Falta una conversión de moneda para proyectar el crédito del documento.");
				return rs.getBigDecimal(1);
			}
		} catch (SQLException ex) {
			throw new AdempiereException("No fue posible proyectar el crédito del documento desde el reporte.", ex);
		}
	}

	/**
	 * True unless the partner's SOCreditStatus is "X", the one status that every check in this
	 * class treats as exempt. A partner not in the context's client raises an exception instead of
	 * returning false.
	 */
	private static boolean requiresVerification(Properties ctx, int bpId, String trx) {
		String status = DB.getSQLValueStringEx(trx,
				"SELECT SOCreditStatus FROM adempiere.C_BPartner WHERE AD_Client_ID=? AND C_BPartner_ID=?",
				Env.getAD_Client_ID(ctx), bpId);
		if (status == null)
			throw new AdempiereException("Socio de negocio fuera de la compañía.");
		return !"X".equals(status);
	}

	/**
	 * True when at least one partner linked to the document is subject to verification. An empty
	 * partner set gives false.
	 */
	private static boolean hasVerifiedPartner(PO doc) {
		for (Integer partner : partners(doc))
			if (requiresVerification(doc.getCtx(), partner, doc.get_TrxName()))
				return true;
		return false;
	}

	/**
	 * Row lock on one partner, held until the transaction ends. A transaction is required for the
	 * lock to last beyond the statement.
	 */
	public static void lock(Properties ctx, int bpId, String trx) {
		SalesReservationService.requireTransaction(trx);
		// The SELECT both locks the partner row and verifies it belongs to the client.
		int found = DB.getSQLValueEx(trx,
				"SELECT C_BPartner_ID FROM adempiere.C_BPartner "
						+ "WHERE AD_Client_ID=? AND C_BPartner_ID=? FOR UPDATE",
				Env.getAD_Client_ID(ctx), bpId);
		// A partner of another client returns no row, so the value read differs from bpId and the
		// call fails.
		if (found != bpId)
			throw new AdempiereException("Socio de negocio fuera de la compañía.");
	}

	/**
	 * Partners are locked in ascending id order, so processes touching the same partners wait for
	 * each other instead of reading balances that are about to change. Documents that do not
	 * affect credit take no locks.
	 */
	public static void lockDocumentPartners(PO doc) {
		if (!affectsCredit(doc, DocAction.ACTION_Complete))
			return;
		// Shared client lock first, then the partner rows.
		SalesReservationService.lockClient(doc.getAD_Client_ID(), false, doc.get_TrxName());
		for (Integer partner : partners(doc))
			lock(doc.getCtx(), partner, doc.get_TrxName());
	}

	/**
	 * Same ordering for a batch: the shared client lock first, then the union of all
	 * credit-affecting documents' partners, each locked once in ascending order. A document of
	 * another client aborts the batch before any partner is locked.
	 */
	public static void lockDocumentBatch(Properties ctx, List<? extends PO> documents, String trx) {
		SalesReservationService.lockClient(Env.getAD_Client_ID(ctx), false, trx);
		TreeSet<Integer> partners = new TreeSet<Integer>();
		for (PO doc : documents) {
			if (doc.getAD_Client_ID() != Env.getAD_Client_ID(ctx))
				throw new AdempiereException("La selección contiene documentos de otra compañía.");
			if (affectsCredit(doc, DocAction.ACTION_Complete))
				partners.addAll(partners(doc));
		}
		for (Integer partner : partners)
			lock(ctx, partner, trx);
	}

	/**
	 * Locks the billing partner of a sales order, taking Bill_BPartner_ID when it is set and
	 * C_BPartner_ID otherwise. The order's own client is used. A missing or non-sales order locks
	 * nothing.
	 */
	static void lockOrderPartner(int orderId, String trx) {
		try (PreparedStatement ps = DB.prepareStatement(
				"SELECT AD_Client_ID,COALESCE(NULLIF(Bill_BPartner_ID,0),C_BPartner_ID) "
						+ "FROM adempiere.C_Order WHERE C_Order_ID=? AND IsSOTrx='Y'", trx)) {
			ps.setInt(1, orderId);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					// A fresh context that carries only the order's client, so lock checks the
					// partner against that client rather than the caller's.
					java.util.Properties ctx = new java.util.Properties();
					Env.setContext(ctx, "#AD_Client_ID", rs.getInt(1));
					lock(ctx, rs.getInt(2), trx);
				}
			}
		} catch (SQLException ex) {
			throw new AdempiereException("No fue posible bloquear el socio de la nota de venta.", ex);
		}
	}

	/**
	 * Locks every partner whose credit may change with this invoice's allocations. That is the
	 * invoice's own partner when it is a sales invoice, plus the partners of any allocation
	 * containing this invoice and at least one sales invoice. The client lock comes first, then
	 * partners in ascending order.
	 */
	public static void lockInvoiceWithAllocations(MInvoice invoice) {
		SalesReservationService.lockClient(invoice.getAD_Client_ID(), false, invoice.get_TrxName());
		TreeSet<Integer> partners = new TreeSet<Integer>();
		if (invoice.isSOTrx())
			partners.add(invoice.getC_BPartner_ID());
		String sql = "SELECT DISTINCT l.C_BPartner_ID FROM adempiere.C_AllocationLine l "
				+ "JOIN adempiere.C_AllocationHdr h ON h.C_AllocationHdr_ID=l.C_AllocationHdr_ID "
				+ "WHERE h.AD_Client_ID=? AND l.C_AllocationHdr_ID IN "
				+ "(SELECT C_AllocationHdr_ID FROM adempiere.C_AllocationLine WHERE C_Invoice_ID=?) "
				+ "AND EXISTS (SELECT 1 FROM adempiere.C_AllocationLine x "
				+ "JOIN adempiere.C_Invoice i ON i.C_Invoice_ID=x.C_Invoice_ID "
				+ "WHERE x.C_AllocationHdr_ID=h.C_AllocationHdr_ID AND i.IsSOTrx='Y')";
		try (PreparedStatement ps = DB.prepareStatement(sql, invoice.get_TrxName())) {
			ps.setInt(1, invoice.getAD_Client_ID());
			ps.setInt(2, invoice.getC_Invoice_ID());
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					if (rs.getInt(1) > 0)
						partners.add(rs.getInt(1));
			}
		} catch (SQLException ex) {
			throw new AdempiereException("No se pudieron bloquear las asignaciones de la factura.", ex);
		}
		for (Integer partner : partners)
			lock(invoice.getCtx(), partner, invoice.get_TrxName());
	}

	/**
	 * Collects the distinct positive partner ids a document affects, sorted. Shipments use the
	 * orders and invoices named on their header or lines, and invoices add the billing partners of
	 * linked orders. Allocations, bank statements and cash journals read their lines, orders
	 * prefer Bill_BPartner_ID, and other listed tables use C_BPartner_ID.
	 */
	private static TreeSet<Integer> partners(PO doc) {
		TreeSet<Integer> result = new TreeSet<Integer>();
		String table = doc.get_TableName();
		if (!TABLES.contains(table))
			return result;
		String query = null;
		if ("M_InOut".equals(table)) {
			query = deliveryPartnersSql("?", "?");
		} else if ("C_Invoice".equals(table)) {
			query = "SELECT C_BPartner_ID FROM adempiere.C_Invoice "
					+ "WHERE C_Invoice_ID=? AND AD_Client_ID=? "
					+ "UNION SELECT COALESCE(NULLIF(o.Bill_BPartner_ID,0),o.C_BPartner_ID) "
					+ "FROM adempiere.C_InvoiceLine il "
					+ "JOIN adempiere.C_OrderLine ol ON ol.C_OrderLine_ID=il.C_OrderLine_ID "
					+ "AND ol.AD_Client_ID=il.AD_Client_ID "
					+ "JOIN adempiere.C_Order o ON o.C_Order_ID=ol.C_Order_ID "
					+ "AND o.AD_Client_ID=il.AD_Client_ID "
					+ "WHERE il.C_Invoice_ID=? AND il.AD_Client_ID=?";
		} else if ("C_AllocationHdr".equals(table)) {
			query = "SELECT DISTINCT C_BPartner_ID FROM adempiere.C_AllocationLine "
					+ "WHERE C_AllocationHdr_ID=?";
		} else if ("C_BankStatement".equals(table)) {
			query = "SELECT DISTINCT p.C_BPartner_ID FROM adempiere.C_BankStatementLine l "
					+ "JOIN adempiere.C_Payment p ON p.C_Payment_ID=l.C_Payment_ID "
					+ "WHERE l.C_BankStatement_ID=?";
		} else if ("C_Cash".equals(table)) {
			query = "SELECT DISTINCT i.C_BPartner_ID FROM adempiere.C_CashLine l "
					+ "JOIN adempiere.C_Invoice i ON i.C_Invoice_ID=l.C_Invoice_ID "
					+ "WHERE l.C_Cash_ID=?";
		} else {
			int bp = doc.get_ValueAsInt("C_BPartner_ID");
			if ("C_Order".equals(table) && doc.get_ValueAsInt("Bill_BPartner_ID") > 0)
				bp = doc.get_ValueAsInt("Bill_BPartner_ID");
			if (bp > 0)
				result.add(bp);
		}
		if (query != null) {
			try (PreparedStatement ps = DB.prepareStatement(query, doc.get_TrxName())) {
				// Parameter positions follow the SQL. Shipments take the id, then the client three
				// times as deliveryPartnersSql places it. Invoices take id, client, id, client.
				// The other queries take only the id.
				if ("M_InOut".equals(table)) {
					ps.setInt(1, doc.get_ID());
					for (int index = 2; index <= 4; index++)
						ps.setInt(index, doc.getAD_Client_ID());
				} else {
					ps.setInt(1, doc.get_ID());
					if ("C_Invoice".equals(table)) {
						ps.setInt(2, doc.getAD_Client_ID());
						ps.setInt(3, doc.get_ID());
						ps.setInt(4, doc.getAD_Client_ID());
					}
				}
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next())
						if (rs.getInt(1) > 0)
							result.add(rs.getInt(1));
				}
			} catch (SQLException ex) {
				throw new AdempiereException("No se pudieron identificar los socios del documento.", ex);
			}
		}
		// A shipment with no resolvable order or invoice still falls back to its own partner.
		if (result.isEmpty() && "M_InOut".equals(table) && doc.get_ValueAsInt("C_BPartner_ID") > 0)
			result.add(doc.get_ValueAsInt("C_BPartner_ID"));
		return result;
	}

	/**
	 * Tables whose documents can change customer credit. Anything else is ignored by affectsCredit
	 * and gets no partners.
	 */
	private static final Set<String> TABLES = new TreeSet<String>(Arrays.asList("C_Order", "C_Invoice",
			"M_InOut", "C_Payment", "C_AllocationHdr", "C_BankStatement", "C_Cash"));
	/**
	 * Prefix of the context keys that hold a Consent; the table name and record id follow it.
	 */
	private static final String APPROVAL = "CustomerCreditApproval:";
	/**
	 * Per-thread innermost ValidationScope, or null when none is open.
	 */
	private static final ThreadLocal<ValidationScope> VALIDATION_SCOPE =
			new ThreadLocal<ValidationScope>();
	/**
	 * Policy columns a role must be able to edit on both the configuration table and the
	 * sales-group table.
	 */
	private static final List<String> POLICY_COLUMNS = Collections.unmodifiableList(Arrays.asList(
			"AJ_CreditOrderControl", "AJ_CreditDeliveryControl", "AJ_CreditCashTerm",
			"AJ_CreditAutoBlock", "AJ_CreditOverdueDays", "AJ_CreditCheckRelease",
			"AJ_CreditEmails"));

	/**
	 * Prepares a credit-affecting action by locking the client and the document's partners, then
	 * locking the document row and checking nothing changed since it was loaded. It returns the
	 * partners found before the action, so afterDocument can also resync partners the action
	 * removes. A gone or changed row throws.
	 */
	public static Set<Integer> beforeDocument(PO doc, String action) {
		if (!affectsCredit(doc, action))
			return Collections.emptySet();
		TreeSet<Integer> partners = partners(doc);
		lockDocumentPartners(doc);
		List<String> optionalColumns = new ArrayList<String>();
		// Only columns the table actually has are compared. They follow DocStatus and Updated in
		// this order, which is why their values are read at index + 3.
		for (String column : Arrays.asList("AD_Org_ID", "C_BPartner_ID", "Bill_BPartner_ID",
				"C_Currency_ID", "C_ConversionType_ID", "DateAcct", "DateOrdered", "DateInvoiced",
				"IsSOTrx", "IsReceipt", "TenderType", "PaymentRule", "M_PriceList_ID",
				"IsTaxIncluded", "C_DocType_ID", "C_DocTypeTarget_ID", "C_Order_ID",
				"C_Invoice_ID", "C_BankAccount_ID", "PayAmt", "C_Charge_ID", "MovementType",
				"C_PaymentTerm_ID", "Ref_Payment_ID", "IsPrepayment", "DiscountAmt",
				"WriteOffAmt", "OverUnderAmt"))
			if (doc.get_ColumnIndex(column) >= 0)
				optionalColumns.add(column);
		String extraColumns = optionalColumns.isEmpty() ? "" : "," + String.join(",", optionalColumns);
		try (PreparedStatement ps = DB.prepareStatement(
				"SELECT DocStatus,Updated" + extraColumns + " FROM adempiere." + doc.get_TableName() + " t "
						+ "WHERE " + doc.get_TableName() + "_ID=? AND AD_Client_ID=? FOR UPDATE",
				doc.get_TrxName())) {
			ps.setInt(1, doc.get_ID());
			ps.setInt(2, doc.getAD_Client_ID());
			try (ResultSet rs = ps.executeQuery()) {
				// The stored status must equal the one as loaded or last saved, so a status this action
				// set but has not saved yet (a reversal the host completes, then closes) passes; a
				// missing row also fails here.
				if (!rs.next() || !rs.getString(1).equals(doc.get_ValueOld("DocStatus")))
					throw new AdempiereException("El documento cambió en otra operación. Actualícelo antes de procesar.");
				// Updated is compared to the whole second, the same precision sameSavedTimestamp
				// uses everywhere.
				if (!sameSavedTimestamp(rs.getTimestamp(2), doc.get_Value("Updated")))
					throw new AdempiereException("El documento cambió en otra operación. Actualícelo antes de procesar.");
				for (int index = 0; index < optionalColumns.size(); index++) {
					// Each stored value is compared with the value as loaded, not the edited one.
					// Unsaved edits therefore pass, while a change saved by another operation
					// fails.
					if (!sameInput(rs.getObject(index + 3), doc.get_ValueOld(optionalColumns.get(index)),
							optionalColumns.get(index)))
						throw new AdempiereException("Cambió un dato del documento: "
								+ optionalColumns.get(index) + ". Actualícelo antes de procesar.");
				}
			}
		} catch (SQLException ex) {
			throw new AdempiereException("No fue posible validar la versión del documento.", ex);
		}
		return partners;
	}

	/**
	 * Equal when both timestamps fall in the same whole second; floorDiv keeps that true for times
	 * before 1970. Example: 1000500 ms and 1000999 ms both give second 1000. A null stored value,
	 * or an expected value that is not a Timestamp, never matches.
	 */
	private static boolean sameSavedTimestamp(Timestamp actual, Object expected) {
		return actual != null && expected instanceof Timestamp
				&& Math.floorDiv(actual.getTime(), 1000L) == Math.floorDiv(((Timestamp) expected).getTime(), 1000L);
	}

	/**
	 * Compares a database value with a loaded one across type differences. A null on one side
	 * matches only another null, or a zero number in an _ID column, so null and 0 both mean "no
	 * reference". Numbers compare by value (2.50 equals 2.5), timestamps by second, and booleans
	 * against "Y" or TRUE. Anything else compares by equals or by string form.
	 */
	private static boolean sameInput(Object actual, Object expected, String column) {
		if (actual == null || expected == null) {
			Object value = actual == null ? expected : actual;
			return value == null || column.endsWith("_ID") && value instanceof Number
					&& new BigDecimal(value.toString()).signum() == 0;
		}
		if (actual instanceof Number && expected instanceof Number)
			return new BigDecimal(actual.toString()).compareTo(new BigDecimal(expected.toString())) == 0;
		if (actual instanceof Timestamp && expected instanceof Timestamp)
			return sameSavedTimestamp((Timestamp) actual, expected);
		if (expected instanceof Boolean)
			return ((Boolean) expected).booleanValue()
					== ("Y".equals(actual) || Boolean.TRUE.equals(actual));
		return actual.equals(expected) || actual.toString().equals(expected.toString());
	}

	/**
	 * Final credit gate at completion. It removes the document's Consent from the context first,
	 * so a confirmation serves at most one attempt. Refusals throw through rejection. A decision
	 * needing confirmation passes only with an unconsumed, unexpired Consent from the same user,
	 * role and client whose fingerprint equals the new one, and is then audited.
	 */
	public static void validateCompletion(PO doc) {
		if (!affectsCredit(doc, DocAction.ACTION_Complete))
			return;
		Object existingApproval = doc.getCtx().remove(APPROVAL + doc.get_TableName() + ":" + doc.get_ID());
		if (!hasVerifiedPartner(doc))
			return;
		// consume flips atomically, so two completions holding the same Consent cannot both use
		// it.
		boolean approved = existingApproval instanceof Consent && ((Consent) existingApproval).consume();
		if ("C_Order".equals(doc.get_TableName()) || "C_Invoice".equals(doc.get_TableName()))
			doc.saveEx(); // Persist in-memory changes before evaluating.
		Decision decision = evaluate(doc);
		if (!decision.allowed)
			throw rejection(doc, decision);
		if (decision.confirmationRequired) {
			// A different fingerprint means status, policy or amounts moved since the
			// confirmation. The user is sent back to complete again and confirm the current
			// figures.
			if (!approved || !((Consent) existingApproval).matches(doc, decision)) {
				String guidance = "Esta operación necesita una confirmación vigente. "
						+ "Vuelve a completar el documento para revisar y confirmar los importes actuales.";
				throw rejection(doc, new Decision(false, false,
						decision.message + "\n" + guidance, decision.fingerprint, decision.explanation,
						guidance));
			}
			auditApproval(doc, decision);
		}
	}

	/** Whether the partner's credit policy allows generating a sales shipment. */
	public static boolean canGenerateShipment(Properties ctx, int bpId, String trx) {
		// Payment term 0 is never a cash term, so this overload never takes the cash-term
		// exemption.
		return canGenerateShipment(ctx, bpId, 0, trx);
	}

	/**
	 * Resolves the partner and payment term of a sales order or invoice of the active client, then
	 * runs the shipment check with them. Other table names are refused, so only these two are ever
	 * concatenated into the SQL.
	 */
	public static boolean canGenerateShipmentFromDocument(Properties ctx, String table,
			int documentId, String trx) {
		if (!"C_Order".equals(table) && !"C_Invoice".equals(table))
			throw new AdempiereException("Origen de entrega inválido.");
		String partnerExpression = "C_Order".equals(table)
				? "COALESCE(NULLIF(Bill_BPartner_ID,0),C_BPartner_ID)"
				: "C_BPartner_ID";
		try (PreparedStatement ps = DB.prepareStatement(
				"SELECT " + partnerExpression + ",C_PaymentTerm_ID FROM adempiere." + table
						+ " WHERE " + table + "_ID=? AND AD_Client_ID=? AND IsSOTrx='Y'", trx)) {
			ps.setInt(1, documentId);
			ps.setInt(2, Env.getAD_Client_ID(ctx));
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next())
					throw new AdempiereException("El origen de la entrega no pertenece a la compañía activa.");
				return canGenerateShipment(ctx, rs.getInt(1), rs.getInt(2), trx);
			}
		} catch (SQLException ex) {
			throw new AdempiereException("No fue posible revisar el origen de la entrega.", ex);
		}
	}

	/**
	 * Allows shipment for an exempt partner, when delivery control is "N", or for a cash term
	 * under a cash-term policy. Otherwise it refuses a blocked status or current credit used above
	 * the limit. No projection is made here, and used equal to the limit still passes.
	 */
	private static boolean canGenerateShipment(Properties ctx, int bpId, int paymentTermId, String trx) {
		String status = DB.getSQLValueStringEx(trx,
				"SELECT SOCreditStatus FROM adempiere.C_BPartner WHERE AD_Client_ID=? AND C_BPartner_ID=?",
				Env.getAD_Client_ID(ctx), bpId);
		if (status == null)
			throw new AdempiereException("Socio de negocio fuera de la compañía.");
		if ("X".equals(status))
			return true;
		CustomerCreditPolicy policy = CustomerCreditPolicy.loadForPartner(ctx, bpId, trx);
		if ("N".equals(policy.deliveryControl))
			return true;
		if (policy.cashTerm && isCashPaymentTerm(ctx, paymentTermId, trx))
			return true;
		Snapshot snapshot = calculate(ctx, bpId, trx);
		return isBlockedStatus(status) || snapshot.used.compareTo(snapshot.limit) > 0 ? false : true;
	}

	/**
	 * After a credit action, resynchronizes the stored credit of every partner the document
	 * touches now or touched before. Prepare actions and shipments skip this. Completing a payment
	 * or allocation also asks the status service to lift automatic blocks, partner by partner.
	 */
	public static void afterDocument(PO doc, String action, Set<Integer> partnersBeforeCompletion) {
		if (!affectsCredit(doc, action) || DocAction.ACTION_Prepare.equals(action)
				|| "M_InOut".equals(doc.get_TableName()))
			return;
		TreeSet<Integer> partners = partners(doc);
		partners.addAll(partnersBeforeCompletion);
		boolean shouldReleaseAutomaticBlock = DocAction.ACTION_Complete.equals(action)
				&& ("C_Payment".equals(doc.get_TableName()) || "C_AllocationHdr".equals(doc.get_TableName()));
		for (Integer bp : partners) {
			synchronize(doc.getCtx(), bp, doc.get_TrxName());
			if (shouldReleaseAutomaticBlock)
				CustomerCreditStatusService.releaseAutomaticBlock(doc.getCtx(), bp, doc.get_TrxName());
		}
	}

	/**
	 * True only for an invoice or shipment flagged as a reversal whose Reversal_ID points to a
	 * different record with the same client, partner and IsSOTrx. evaluate lets such reversals
	 * through without a credit check.
	 */
	public static boolean isNativeReversal(PO doc) {
		if (!(doc instanceof MInvoice) && !(doc instanceof MInOut))
			return false;
		boolean reversal = doc instanceof MInvoice ? ((MInvoice) doc).isReversal()
				: doc instanceof MInOut && ((MInOut) doc).isReversal();
		int original = doc.get_ValueAsInt("Reversal_ID");
		if (!reversal || original <= 0 || original == doc.get_ID())
			return false;
		String table = doc instanceof MInvoice ? "C_Invoice" : "M_InOut";
		String key = table + "_ID";
		return DB.getSQLValueEx(doc.get_TrxName(), "SELECT COUNT(*) FROM adempiere." + table
				+ " WHERE " + key + "=? AND AD_Client_ID=? AND C_BPartner_ID=? AND IsSOTrx=?",
				original, doc.getAD_Client_ID(), doc.get_ValueAsInt("C_BPartner_ID"),
				doc.get_ValueAsBoolean("IsSOTrx") ? "Y" : "N") == 1;
	}

	/**
	 * Decides whether an action can change customer credit. Posting and the no-action action never
	 * do. Orders, invoices and shipments count only when they are sales documents. Payments count
	 * only for the two listed document base types, and allocations, bank statements and cash
	 * journals always count.
	 */
	public static boolean affectsCredit(PO doc, String action) {
		String table = doc.get_TableName();
		if (!TABLES.contains(table) || DocAction.ACTION_Post.equals(action)
				|| DocAction.ACTION_None.equals(action))
			return false;
		if (("C_Order".equals(table) || "C_Invoice".equals(table) || "M_InOut".equals(table))
				&& !doc.get_ValueAsBoolean("IsSOTrx"))
			return false;
		if ("C_Payment".equals(table)) {
			String baseType = DB.getSQLValueStringEx(doc.get_TrxName(),
					"SELECT DocBaseType FROM adempiere.C_DocType WHERE C_DocType_ID=?",
					doc.get_ValueAsInt("C_DocType_ID"));
			return "ARR".equals(baseType) || "APP".equals(baseType);
		}
		return true;
	}

	/**
	 * A sales order uses customer credit unless it is a return, a quotation or a proposal, whose
	 * document subtypes commit nothing.
	 */
	static boolean isCustomerCreditSource(MOrder order) {
		if (!order.isSOTrx() || order.isReturnOrder())
			return false;
		int docTypeId = order.getC_DocTypeTarget_ID() > 0 ? order.getC_DocTypeTarget_ID() : order.getC_DocType_ID();
		String subType = docTypeId > 0 ? MDocType.get(order.getCtx(), docTypeId).getDocSubTypeSO() : null;
		return !MDocType.DOCSUBTYPESO_Quotation.equals(subType) && !MDocType.DOCSUBTYPESO_Proposal.equals(subType);
	}

	/**
	 * Returns a silent allow for non-sales documents, native reversals, shipments whose
	 * MovementType is not "C-" and orders that are not credit sources. Orders evaluate their
	 * billing partner alone, while invoices and shipments evaluate every partner from partners.
	 */
	public static Decision evaluate(PO doc) {
		String table = doc.get_TableName();
		if ((!"C_Order".equals(table) && !"C_Invoice".equals(table) && !"M_InOut".equals(table))
				|| !doc.get_ValueAsBoolean("IsSOTrx"))
			return new Decision(true, false, "", "");
		if (isNativeReversal(doc))
			return new Decision(true, false, "", "");
		if ("M_InOut".equals(table) && !"C-".equals(doc.get_ValueAsString("MovementType")))
			return new Decision(true, false, "", "");
		if (doc instanceof MOrder && !isCustomerCreditSource((MOrder) doc))
			return new Decision(true, false, "", "");
		if ("C_Invoice".equals(table)) {
			String docTypeBaseType = DB.getSQLValueStringEx(doc.get_TrxName(),
					"SELECT DocBaseType FROM adempiere.C_DocType WHERE C_DocType_ID=?",
					doc.get_ValueAsInt("C_DocTypeTarget_ID"));
			// Customer credit notes are not checked.
			if ("ARC".equals(docTypeBaseType))
				return new Decision(true, false, "", "");
		}

		int bpId = doc.get_ValueAsInt("C_BPartner_ID");
		if ("C_Order".equals(table) && doc.get_ValueAsInt("Bill_BPartner_ID") > 0)
			bpId = doc.get_ValueAsInt("Bill_BPartner_ID");
		if (!"M_InOut".equals(table) && !"C_Invoice".equals(table))
			return evaluatePartner(doc, bpId);
		// Shipments and invoices may involve several partners; every one needing confirmation is collected.
		List<Explanation> explanations = new ArrayList<>();
		StringBuilder fingerprint = new StringBuilder(), messages = new StringBuilder();
		int approvalPartner = 0;
		// Stops at the first refusing partner. The fingerprint lists every partner as
		// "id=fingerprint;", so a change for any one of them invalidates a Consent. Messages and
		// explanations gather only partners that need confirmation, and the first such partner
		// becomes approvalPartner.
		for (Integer partner : partners(doc)) {
			Decision current = evaluatePartner(doc, partner);
			if (!current.allowed)
				return current;
			fingerprint.append(partner).append('=').append(current.fingerprint).append(';');
			if (current.confirmationRequired) {
				if (approvalPartner == 0)
					approvalPartner = current.approvalPartnerId;
				Explanation currentExplanation = current.explanation;
				explanations.add(currentExplanation);
				if (messages.length() > 0)
					messages.append('\n');
				messages.append(current.message);
			}
		}
		return new Decision(true, !explanations.isEmpty(), messages.toString(), fingerprint.toString(),
				explanations, explanations.isEmpty() ? ""
						: "¿Deseas autorizar esta operación para todos los clientes indicados?",
				approvalPartner);
	}

	/**
	 * Checks one partner. Exempt status, control "N" or a qualifying cash document pass; otherwise
	 * the projected Snapshot decides. An unblocked partner within the limit passes with a
	 * fingerprint. Beyond that, control "A" asks an approver to confirm and refuses anyone else.
	 * Any other control refuses.
	 */
	private static Decision evaluatePartner(PO doc, int bpId) {
		String table = doc.get_TableName();
		String status = DB.getSQLValueStringEx(doc.get_TrxName(),
				"SELECT SOCreditStatus FROM adempiere.C_BPartner WHERE C_BPartner_ID=? AND AD_Client_ID=?",
				bpId, doc.getAD_Client_ID());
		if (status == null)
			throw new AdempiereException("Socio de negocio fuera de la compañía.");
		if ("X".equals(status))
			return new Decision(true, false, "", "");
		CustomerCreditPolicy policy = CustomerCreditPolicy.loadForPartner(doc.getCtx(), bpId, doc.get_TrxName());
		// Shipments follow the delivery control, while orders and invoices follow the order
		// control.
		String control = "M_InOut".equals(table) ? policy.deliveryControl : policy.orderControl;
		if ("N".equals(control))
			return new Decision(true, false, "", "");
		// Cash documents skip the limit check, except sales orders of a blocked partner.
		if (policy.cashTerm && isCashDocument(doc, bpId)
				&& (!"C_Order".equals(table) || !isBlockedStatus(status)))
			return new Decision(true, false, "", "");

		// current supplies today's figures for the message; projected decides whether the limit is
		// exceeded.
		Snapshot current = calculate(doc.getCtx(), bpId, doc.get_TrxName());
		Snapshot projected = projectCompletion(doc, bpId, current);
		boolean blocked = isBlockedStatus(status);
		// Exceeding means strictly above: projected used equal to the limit passes.
		boolean exceeded = projected.used.compareTo(projected.limit) > 0;
		// Fingerprint of everything the decision rests on. Amounts drop trailing zeros, so 100.00
		// and 100 give the same text and a change of scale alone does not invalidate a
		// confirmation.
		String fingerprint = table + ':' + doc.get_ID() + ':' + bpId + ':' + status
				+ ':' + policy.groupId + ':' + control + ':' + policy.configurationId
				+ ':' + policy.cashTerm
				+ ':' + current.used.stripTrailingZeros().toPlainString()
				+ ':' + projected.used.stripTrailingZeros().toPlainString()
				+ ':' + projected.limit.stripTrailingZeros().toPlainString();
		if (!blocked && !exceeded)
			return new Decision(true, false, "", fingerprint);
		if ("A".equals(control)) {
			boolean approver = canApprove(doc.getCtx(), policy, doc.get_TrxName());
			return creditDecision(doc, bpId, approver, approver, fingerprint,
					blocked, current, projected,
					approver ? "¿Deseas autorizar esta operación?"
							: "Solicita la aprobación de un rol autorizado para este grupo.");
		}
		return creditDecision(doc, bpId, false, false, fingerprint, blocked, current, projected, "");
	}

	/**
	 * The two statuses every check here treats as blocked.
	 */
	private static boolean isBlockedStatus(String status) {
		return "S".equals(status) || "H".equals(status);
	}

	/**
	 * A term counts as cash when it exists for client 0 or the active client with zero net days.
	 * An id of zero or less is never cash.
	 */
	private static boolean isCashPaymentTerm(Properties ctx, int paymentTermId, String trx) {
		return paymentTermId > 0 && DB.getSQLValueEx(trx,
				"SELECT CASE WHEN " + cashPaymentTermSql("?", "?") + " THEN 1 ELSE 0 END",
				paymentTermId, Env.getAD_Client_ID(ctx)) == 1;
	}

	/**
	 * Builds a boolean SQL predicate. The arguments are inserted verbatim, so callers pass "?"
	 * placeholders or SQL expressions.
	 */
	static String cashPaymentTermSql(String paymentTermId, String client) {
		return "EXISTS (SELECT 1 FROM adempiere.C_PaymentTerm cash_term "
				+ "WHERE cash_term.C_PaymentTerm_ID=" + paymentTermId + " "
				+ "AND cash_term.NetDays=0 AND cash_term.AD_Client_ID IN (0," + client + "))";
	}

	/**
	 * Orders and invoices use their own payment term. Shipments use deliveryCashSql, binding the
	 * shipment once, the client four times and the partner twice.
	 */
	private static boolean isCashDocument(PO doc, int bpId) {
		if (!"M_InOut".equals(doc.get_TableName()))
			return isCashPaymentTerm(doc.getCtx(), doc.get_ValueAsInt("C_PaymentTerm_ID"), doc.get_TrxName());
		int shipmentId = doc.get_ID();
		int client = doc.getAD_Client_ID();
		return DB.getSQLValueEx(doc.get_TrxName(), deliveryCashSql("?", "?", "?"),
				shipmentId, client, client, client, client, bpId, bpId) == 1;
	}

	/**
	 * Resolves each origin of a shipment to a partner and net days. The header yields its invoice
	 * if set, otherwise its order. Each line yields, in priority, its invoice line's invoice, the
	 * header invoice, its order line's order, or the header order. Origins that are not sales
	 * documents of the client give a null partner.
	 */
	private static String deliveryCreditOriginsSql(String shipmentId, String client) {
		return "WITH header AS ("
				+ "SELECT M_InOut_ID,AD_Client_ID,COALESCE(C_Invoice_ID,0) invoice,"
				+ "COALESCE(C_Order_ID,0) sales_order FROM adempiere.M_InOut "
				+ "WHERE M_InOut_ID=" + shipmentId + " AND AD_Client_ID=" + client + "), "
				+ "origins AS ("
				+ "SELECT CASE WHEN invoice>0 THEN 'I' ELSE 'O' END kind,"
				+ "CASE WHEN invoice>0 THEN invoice ELSE sales_order END id FROM header "
				+ "WHERE invoice>0 OR sales_order>0 "
				+ "UNION SELECT "
				+ "CASE WHEN COALESCE(l.C_InvoiceLine_ID,0)>0 OR h.invoice>0 THEN 'I' "
				+ "ELSE 'O' END,"
				+ "CASE WHEN COALESCE(l.C_InvoiceLine_ID,0)>0 THEN COALESCE(il.C_Invoice_ID,0) "
				+ "WHEN h.invoice>0 THEN h.invoice "
				+ "WHEN COALESCE(l.C_OrderLine_ID,0)>0 THEN COALESCE(ol.C_Order_ID,0) "
				+ "ELSE h.sales_order END FROM header h "
				+ "JOIN adempiere.M_InOutLine l ON l.M_InOut_ID=h.M_InOut_ID "
				+ "AND l.AD_Client_ID=h.AD_Client_ID "
				+ "LEFT JOIN adempiere.C_InvoiceLine il ON il.C_InvoiceLine_ID=l.C_InvoiceLine_ID "
				+ "AND il.AD_Client_ID=h.AD_Client_ID "
				+ "LEFT JOIN adempiere.C_OrderLine ol ON ol.C_OrderLine_ID=l.C_OrderLine_ID "
				+ "AND ol.AD_Client_ID=h.AD_Client_ID), "
				+ "resolved AS ("
				+ "SELECT COALESCE(i.C_BPartner_ID,"
				+ "COALESCE(NULLIF(o.Bill_BPartner_ID,0),o.C_BPartner_ID)) partner,"
				+ "t.NetDays FROM origins s "
				+ "LEFT JOIN adempiere.C_Invoice i ON s.kind='I' AND i.C_Invoice_ID=s.id "
				+ "AND i.AD_Client_ID=" + client + " AND i.IsSOTrx='Y' "
				+ "LEFT JOIN adempiere.C_Order o ON s.kind='O' AND o.C_Order_ID=s.id "
				+ "AND o.AD_Client_ID=" + client + " AND o.IsSOTrx='Y' "
				+ "LEFT JOIN adempiere.C_PaymentTerm t ON t.C_PaymentTerm_ID="
				+ "COALESCE(i.C_PaymentTerm_ID,o.C_PaymentTerm_ID) "
				+ "AND t.AD_Client_ID IN (0," + client + ")) "
				+ "SELECT partner,NetDays FROM resolved";
	}

	/**
	 * Yields 1 only when at least one origin belongs to the partner, no origin in the shipment
	 * failed to resolve, and every origin of that partner has a zero-net-days term. An origin
	 * without a term counts as not cash.
	 */
	static String deliveryCashSql(String shipmentId, String client, String partner) {
		String origins = deliveryCreditOriginsSql(shipmentId, client);
		return "WITH cash_origins AS (" + origins + ") "
				+ "SELECT CASE WHEN COUNT(*) FILTER(WHERE partner=" + partner + ")>0 "
				+ "AND BOOL_AND(partner IS NOT NULL) "
				+ "AND BOOL_AND(COALESCE(NetDays=0,false)) "
				+ "FILTER(WHERE partner=" + partner + ") THEN 1 ELSE 0 END cash_document "
				+ "FROM cash_origins";
	}

	/**
	 * Overload that passes 0 as the excluded order id.
	 */
	static String deliveryPartnersSql(String shipmentId, String client) {
		return deliveryPartnersSql(shipmentId, client, 0);
	}

	/**
	 * Returns the partners of every order and invoice linked to the shipment through its header or
	 * lines, with orders giving their billing partner. excludedOrderId removes one order from the
	 * order branch only, so its partner still appears if an invoice names it. UNION removes
	 * duplicates.
	 */
	static String deliveryPartnersSql(String shipmentId, String client, int excludedOrderId) {
		// Both header sources and line sources of the shipment are included.
		return "WITH delivery AS ("
				+ "SELECT M_InOut_ID,AD_Client_ID,C_Order_ID,C_Invoice_ID "
				+ "FROM adempiere.M_InOut WHERE M_InOut_ID=" + shipmentId
				+ " AND AD_Client_ID=" + client + "), "
				+ "order_ids AS (SELECT C_Order_ID id FROM delivery "
				+ "UNION SELECT ol.C_Order_ID FROM delivery d "
				+ "JOIN adempiere.M_InOutLine l ON l.M_InOut_ID=d.M_InOut_ID "
				+ "AND l.AD_Client_ID=d.AD_Client_ID "
				+ "JOIN adempiere.C_OrderLine ol ON ol.C_OrderLine_ID=l.C_OrderLine_ID "
				+ "AND ol.AD_Client_ID=d.AD_Client_ID), "
				+ "invoice_ids AS (SELECT C_Invoice_ID id FROM delivery "
				+ "UNION SELECT il.C_Invoice_ID FROM delivery d "
				+ "JOIN adempiere.M_InOutLine l ON l.M_InOut_ID=d.M_InOut_ID "
				+ "AND l.AD_Client_ID=d.AD_Client_ID "
				+ "JOIN adempiere.C_InvoiceLine il ON il.C_InvoiceLine_ID=l.C_InvoiceLine_ID "
				+ "AND il.AD_Client_ID=d.AD_Client_ID) "
				+ "SELECT COALESCE(NULLIF(o.Bill_BPartner_ID,0),o.C_BPartner_ID) partner "
				+ "FROM adempiere.C_Order o JOIN order_ids s ON s.id=o.C_Order_ID "
				+ "WHERE o.AD_Client_ID=" + client
				+ " AND o.C_Order_ID<>" + excludedOrderId + " "
				+ "UNION "
				+ "SELECT i.C_BPartner_ID FROM adempiere.C_Invoice i "
				+ "JOIN invoice_ids s ON s.id=i.C_Invoice_ID "
				+ "WHERE i.AD_Client_ID=" + client;
	}

	/**
	 * Wraps creditExplanation in a Decision whose approvalPartnerId is this partner. Guidance is
	 * appended to the message on its own line and is also kept separately.
	 */
	private static Decision creditDecision(PO doc, int bpId, boolean allowed,
			boolean confirmationRequired, String fingerprint, boolean blocked,
			Snapshot current, Snapshot projected, String guidance) {
		Explanation explanation = creditExplanation(doc, bpId, blocked, allowed, current, projected);
		String message = explanation.asText()
				+ (guidance.isEmpty() ? "" : "\n" + guidance);
		return new Decision(allowed, confirmationRequired, message, fingerprint,
				Collections.singletonList(explanation), guidance, bpId);
	}

	/**
	 * Formats figures in the client's currency and language locale at standard precision with
	 * half-up rounding. The heading depends on allowed and blocked. The effect line says whether
	 * the document consumes, releases or leaves credit unchanged. A blank DocumentNo shows a
	 * placeholder.
	 */
	private static Explanation creditExplanation(PO doc, int bpId, boolean blocked,
			boolean allowed, Snapshot current, Snapshot projected) {
		Properties ctx = doc.getCtx();
		String table = doc.get_TableName();
		String customer = DB.getSQLValueStringEx(doc.get_TrxName(),
				"SELECT Name FROM adempiere.C_BPartner WHERE AD_Client_ID=? AND C_BPartner_ID=?",
				doc.getAD_Client_ID(), bpId);
		if (customer == null)
			throw new AdempiereException("Socio de negocio fuera de la compañía.");
		String documentNumber = doc.get_ValueAsString("DocumentNo");
		if (!(documentNumber != null && !documentNumber.trim().isEmpty())) {
			documentNumber = "Sin número asignado";
		}
		MCurrency currency = MCurrency.get(ctx, MClient.get(ctx).getC_Currency_ID());
		NumberFormat money = NumberFormat.getCurrencyInstance(
				Language.getLocale(Env.getAD_Language(ctx)));
		money.setCurrency(Currency.getInstance(currency.getISO_Code()));
		money.setMinimumFractionDigits(currency.getStdPrecision());
		money.setMaximumFractionDigits(currency.getStdPrecision());
		money.setRoundingMode(RoundingMode.HALF_UP);

		// Reservations, open invoices and deferred checks add to used, while credit notes and
		// payments reduce it, which is why those two are negated below.
		StringBuilder usedBreakdown = new StringBuilder();

		appendCreditComponent(usedBreakdown, money, current.orderReserved,
				"notas de venta pendientes de facturar");
		appendCreditComponent(usedBreakdown, money, current.invoiceOpen, "facturas pendientes");
		appendCreditComponent(usedBreakdown, money, current.creditNotesAvailable.negate(),
				"notas de crédito disponibles");
		appendCreditComponent(usedBreakdown, money, current.paymentsAvailable.negate(),
				"pagos disponibles");
		appendCreditComponent(usedBreakdown, money, current.deferredChecks,
				"cheques pendientes");

		String document = "C_Order".equals(table) ? "esta nota de venta"
				: "C_Invoice".equals(table) ? "esta factura" : "este despacho";
		// Example: current used 800 and projected used 950 give a change of 150, reported as
		// consumed. A projected 700 would report 100 released.
		BigDecimal usedChange = projected.used.subtract(current.used);
		String heading = (allowed
				? "Revisa el crédito del cliente antes de continuar con "
				: "No es posible completar ") + document;
		heading += blocked ? " porque el cliente tiene el crédito bloqueado."
				: allowed ? "." : " porque supera el crédito disponible del cliente.";
		StringBuilder effect = new StringBuilder("Al procesar " + document);
		if (usedChange.signum() > 0) {
			effect.append(" se consumen ").append(money.format(usedChange)).append(" de crédito.");
		} else if (usedChange.signum() < 0) {
			effect.append(" se liberan ").append(money.format(usedChange.abs())).append(" de crédito.");
		} else {
			effect.append(" no se consume crédito adicional.");
		}
		// The minus sign is added by hand because the formatter only ever receives the absolute
		// value.
		String remaining = money.format(projected.available.abs());
		if (projected.available.signum() < 0)
			remaining = "−" + remaining;
		return new Explanation(heading, money.format(current.limit),
				money.format(current.used), usedBreakdown.toString(),
				money.format(current.available), effect.toString(),
				"Crédito disponible después de " + document, remaining,
				money.format(projected.available.abs()), projected.available.signum() < 0, documentNumber, customer);
	}

	/**
	 * Appends one signed term and skips zero amounts. The first term gets a leading minus only
	 * when negative, and later terms are joined with plus or minus. Example: reservations 500,
	 * invoices 0 and credit notes -100 give formatted 500 for orders, then "−", then formatted 100
	 * for credit notes.
	 */
	private static void appendCreditComponent(StringBuilder breakdown, NumberFormat money,
			BigDecimal amount, String description) {
		if (amount.signum() == 0)
			return;
		if (breakdown.length() > 0)
			breakdown.append(amount.signum() < 0 ? " − " : " + ");
		else if (amount.signum() < 0)
			breakdown.append('−');
		breakdown.append(money.format(amount.abs())).append(" en ").append(description);
	}

	/**
	 * Records the user's confirmation as a Consent under this document's key, replacing any
	 * earlier one. Refused decisions, and decisions not needing confirmation, cannot be confirmed.
	 * Consumed or expired Consents of any document are purged first, so the context does not keep
	 * them.
	 */
	public static void confirm(PO doc, Decision decision) {
		if (!decision.allowed || !decision.confirmationRequired)
			throw new AdempiereException("La operación no admite autorización.");
		// Iterates a copy of the keys because entries are removed inside the loop.
		for (Object key : new ArrayList<Object>(doc.getCtx().keySet())) {
			if (key instanceof String && ((String) key).startsWith(APPROVAL)) {
				Object value = doc.getCtx().get(key);
				if (value instanceof Consent && ((Consent) value).expired())
					doc.getCtx().remove(key);
			}
		}
		doc.getCtx().put(APPROVAL + doc.get_TableName() + ":" + doc.get_ID(), new Consent(doc, decision));
	}

	/**
	 * Single-use confirmation bound to the user, role, client and decision fingerprint. It is
	 * valid for 120000 ms, two minutes after creation.
	 */
	private static final class Consent {
		private final int user, role, client;
		private final long expires;
		private final String fingerprint;
		private final AtomicBoolean consumed = new AtomicBoolean();
		private Consent(PO doc, Decision decision) {
			user = Env.getAD_User_ID(doc.getCtx());
			role = Env.getAD_Role_ID(doc.getCtx());
			client = doc.getAD_Client_ID();
			expires = System.currentTimeMillis() + 120000L;
			fingerprint = decision.fingerprint;
		}
		/**
		 * Valid while not past expiry, for the same user, role and client, and for a decision with
		 * an equal fingerprint. Whether it was already used is decided by consume.
		 */
		private boolean matches(PO doc, Decision decision) {
			return expires >= System.currentTimeMillis()
					&& user == Env.getAD_User_ID(doc.getCtx()) && role == Env.getAD_Role_ID(doc.getCtx())
					&& client == doc.getAD_Client_ID() && fingerprint.equals(decision.fingerprint);
		}
		private boolean consume() {
			return consumed.compareAndSet(false, true);
		}

		/**
		 * Eligible for purging once consumed or past its expiry.
		 */
		private boolean expired() {
			return consumed.get() || expires < System.currentTimeMillis();
		}
	}

	/**
	 * Logs each confirmed completion with user, role, record and the full decision message under a
	 * fresh random operation id. It runs in the document's transaction, so it is undone with a
	 * failed completion.
	 */
	private static void auditApproval(PO doc, Decision decision) {
		DB.executeUpdateEx("INSERT INTO adempiere.AJ_CreditApprovalAudit "
				+ "(AD_Client_ID,AD_Org_ID,AD_User_ID,AD_Role_ID,TableName,Record_ID,Reason,OperationUUID) "
				+ "VALUES (?,?,?,?,?,?,?,?)", new Object[] { doc.getAD_Client_ID(), doc.getAD_Org_ID(),
						Env.getAD_User_ID(doc.getCtx()), Env.getAD_Role_ID(doc.getCtx()), doc.get_TableName(),
						doc.get_ID(), decision.message, UUID.randomUUID().toString() }, doc.get_TrxName());
	}

	/**
	 * Loads the group's policy and applies the policy-based approver check.
	 */
	public static boolean canApprove(Properties ctx, int groupId, String trx) {
		return canApprove(ctx, CustomerCreditPolicy.loadForGroup(ctx, groupId, trx), trx);
	}

	/**
	 * True when the active user holds the active role and that role is an active approver of the
	 * policy's configuration. User, role and policy must belong to the active client, though
	 * System-owned roles and users also qualify. Policies with no configuration, or owned by
	 * System, never allow approval.
	 */
	public static boolean canApprove(Properties ctx, CustomerCreditPolicy policy, String trx) {
		if (policy == null || policy.configurationId <= 0
				|| policy.policyClientId == 0 || policy.policyClientId != Env.getAD_Client_ID(ctx))
			return false;
		// The active user and role must be an approver of the company's policy.
		return DB.getSQLValueEx(trx, "SELECT COUNT(*) "
						+ "FROM adempiere.AJ_CreditConfigurationRole a "
						+ "JOIN adempiere.AD_Role r ON r.AD_Role_ID=a.AD_Role_ID "
						+ "AND r.IsActive='Y' AND r.AD_Client_ID IN (0,a.AD_Client_ID) "
						+ "JOIN adempiere.AD_User_Roles ur "
						+ "ON ur.AD_Role_ID=r.AD_Role_ID AND ur.IsActive='Y' "
						+ "JOIN adempiere.AD_User u "
						+ "ON u.AD_User_ID=ur.AD_User_ID AND u.IsActive='Y' "
						+ "WHERE a.IsActive='Y' AND a.AD_Client_ID=? "
						+ "AND a.AJ_CreditConfiguration_ID=? AND a.AD_Role_ID=? "
						+ "AND ur.AD_User_ID=? AND u.AD_Client_ID IN (0,a.AD_Client_ID)",
						policy.policyClientId, policy.configurationId, Env.getAD_Role_ID(ctx),
						Env.getAD_User_ID(ctx)) > 0;
	}

	/**
	 * Full configuration rights on an existing group, requiring an administrative role and every
	 * policy column editable.
	 */
	public static boolean canConfigure(Properties ctx, int groupId, String trx) {
		return canConfigure(ctx, groupId, 0, true, trx);
	}

	/**
	 * Authorizes reusable configuration maintenance without requiring approval
	 * membership.
	 */
	public static void requireConfigurationConfigure(Properties ctx, int configurationId, String trx) {
		// The configuration must belong to the active client; one that is not found also fails the
		// test below.
		int client = Env.getAD_Client_ID(ctx);
		int owner = DB.getSQLValueEx(trx, "SELECT AD_Client_ID "
				+ "FROM adempiere.AJ_CreditConfiguration WHERE AJ_CreditConfiguration_ID=?",
				configurationId);
		if (owner < 0 || owner != client)
			throw new AdempiereException("Solo puede configurar crédito de su compañía.");
		// The organization is read again restricted to the client, so the access check gets the
		// owning organization of a record already shown to be the client's.
		requireConfigurationAccess(ctx, DB.getSQLValueEx(trx, "SELECT AD_Org_ID "
				+ "FROM adempiere.AJ_CreditConfiguration WHERE AJ_CreditConfiguration_ID=? "
				+ "AND AD_Client_ID=?", configurationId, client), configurationId, trx);
	}

	/**
	 * Requires the referenced configuration to be active and owned by the
	 * record's company; the SHARE lock keeps it so until commit.
	 */
	static void validateConfigurationReference(PO source, String trx) {
		// A reference of zero or less means none and is accepted without any lock.
		int configurationId = source.get_ValueAsInt("AJ_CreditConfiguration_ID");
		if (configurationId <= 0)
			return;
		SalesReservationService.requireTransaction(trx);
		// FOR SHARE keeps the referenced configuration from being changed or deleted until this
		// transaction ends, while other readers can still share-lock it.
		int actual = DB.getSQLValueEx(trx,
				"SELECT AJ_CreditConfiguration_ID FROM adempiere.AJ_CreditConfiguration "
				+ "WHERE AJ_CreditConfiguration_ID=? AND AD_Client_ID=? AND IsActive='Y' FOR SHARE",
				configurationId, source.getAD_Client_ID());
		if (actual != configurationId)
			throw new AdempiereException("La configuración de crédito debe "
					+ "pertenecer a la compañía y estar activa.");
	}

	/** Existing references and formal assignments must be reassigned first. */
	public static void requireConfigurationRetireAllowed(Properties ctx,
			int configurationId, boolean physicalDelete, String trx) {
		// The FOR UPDATE below conflicts with the FOR SHARE taken by
		// validateConfigurationReference, so references being saved concurrently wait until the
		// counts are final.
		SalesReservationService.requireTransaction(trx);
		int client = Env.getAD_Client_ID(ctx);
		String standard = DB.getSQLValueStringEx(trx,
				"SELECT IsStandard FROM adempiere.AJ_CreditConfiguration "
				+ "WHERE AJ_CreditConfiguration_ID=? AND AD_Client_ID=? FOR UPDATE",
				configurationId, client);
		if (standard == null)
			throw new AdempiereException("La configuración de crédito no pertenece a la compañía.");
		// Retirement is allowed only for a non-standard configuration that no partner, sales
		// group, approver role or editor references. Inactive approver and editor rows block only
		// a physical delete.
		if (!"Y".equals(standard) && DB.getSQLValueEx(trx,
				"SELECT COUNT(*) FROM adempiere.C_BPartner "
				+ "WHERE AD_Client_ID=? AND AJ_CreditConfiguration_ID=?",
				client, configurationId) <= 0
				&& DB.getSQLValueEx(trx,
						"SELECT COUNT(*) FROM adempiere.C_BP_SalesGroup "
						+ "WHERE AD_Client_ID=? AND AJ_CreditConfiguration_ID=?",
						client, configurationId) <= 0
				&& DB.getSQLValueEx(trx,
						"SELECT COUNT(*) FROM adempiere.AJ_CreditConfigurationRole "
						+ "WHERE AD_Client_ID=? AND AJ_CreditConfiguration_ID=?"
						+ (physicalDelete ? "" : " AND IsActive='Y'"),
						client, configurationId) <= 0
				&& DB.getSQLValueEx(trx,
						"SELECT COUNT(*) FROM adempiere.AJ_CreditConfigurationEditor "
						+ "WHERE AD_Client_ID=? AND AJ_CreditConfiguration_ID=?"
						+ (physicalDelete ? "" : " AND IsActive='Y'"), client,
						configurationId) <= 0)
			return;
		throw new AdempiereException("Reasigne las referencias antes de retirar la configuración de crédito.");
	}

	/**
	 * For a configuration not yet saved, record access is skipped by passing id 0.
	 */
	public static void requireConfigurationConfigureNew(Properties ctx, int orgId, String trx) {
		requireConfigurationAccess(ctx, orgId, 0, trx);
	}

	/**
	 * Throws unless the active user holds the active role in the active client, and the role has
	 * one of the two listed types and is active. The role also needs table access, record access
	 * for an existing configuration, organization access, a window showing the table, and edit
	 * access to every policy column and the default-limit column.
	 */
	private static void requireConfigurationAccess(Properties ctx, int orgId,
			int configurationId, String trx) {
		int client = Env.getAD_Client_ID(ctx), role = Env.getAD_Role_ID(ctx),
				user = Env.getAD_User_ID(ctx);
		if (DB.getSQLValueEx(trx, "SELECT COUNT(*) FROM adempiere.AD_Role r "
				+ "JOIN adempiere.AD_User_Roles ur ON ur.AD_Role_ID=r.AD_Role_ID "
				+ "AND ur.AD_User_ID=? AND ur.IsActive='Y' "
				+ "JOIN adempiere.AD_User u ON u.AD_User_ID=ur.AD_User_ID AND u.IsActive='Y' "
				+ "WHERE r.AD_Role_ID=? AND r.AD_Client_ID=? AND r.IsActive='Y' "
				+ "AND r.Type IN ('0','1') AND u.AD_Client_ID IN (0,?)",
				user, role, client, client) != 1)
			throw new AdempiereException("El usuario y rol activos no tienen permisos administrativos de crédito.");
		MRole activeRole = MRole.get(ctx, role);
		// Table id from the dictionary, used by every access check below.
		int table = MTable.getTable_ID("AJ_CreditConfiguration");
		if (activeRole == null || !activeRole.isActive()
				|| DB.getSQLValueEx(trx, "SELECT COUNT(*) "
						+ "FROM adempiere.AD_User_Roles ur "
						+ "JOIN adempiere.AD_Role r ON r.AD_Role_ID=ur.AD_Role_ID "
						+ "WHERE ur.AD_User_ID=? AND ur.AD_Role_ID=? "
						+ "AND ur.IsActive='Y' AND r.IsActive='Y'",
						Env.getAD_User_ID(ctx), role) != 1
				|| !activeRole.isTableAccess(table, false)
				|| configurationId > 0 && !activeRole.isRecordAccess(table, configurationId, false))
			throw new AdempiereException("El rol activo no puede configurar crédito.");
		if (orgId < 0 || !activeRole.isOrgAccess(orgId, true))
			throw new AdempiereException("El rol activo no puede configurar esta organización.");
		// Any active tab on the table in a window the role may open is enough.
		boolean hasWindowAccess = false;
		try (PreparedStatement ps = DB.prepareStatement("SELECT DISTINCT AD_Window_ID "
				+ "FROM adempiere.AD_Tab WHERE AD_Table_ID=? AND IsActive='Y'", trx)) {
			ps.setInt(1, table);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					if (Boolean.TRUE.equals(activeRole.getWindowAccess(rs.getInt(1))))
						hasWindowAccess = true;
			}
		} catch (SQLException ex) {
			throw new AdempiereException("No fue posible verificar el acceso a la ventana de configuración.", ex);
		}
		if (!hasWindowAccess)
			throw new AdempiereException("El rol activo no tiene acceso a la ventana de configuración de crédito.");
		// El rol debe poder modificar todos los campos de la política.
		for (String column : POLICY_COLUMNS) {
			int columnId = DB.getSQLValueEx(trx, "SELECT AD_Column_ID FROM adempiere.AD_Column "
					+ "WHERE AD_Table_ID=? AND ColumnName=?", table, column);
			if (columnId <= 0 || !activeRole.isColumnAccess(table, columnId, false))
				throw new AdempiereException("El rol activo no puede modificar todos los campos de crédito.");
		}
		int defaultCreditColumn = defaultLimitColumnId(trx);
		if (defaultCreditColumn > 0 && !activeRole.isColumnAccess(table, defaultCreditColumn, false))
			throw new AdempiereException("El rol activo no puede modificar el crédito predeterminado.");
	}

	/**
	 * Configuration rights always require an administrative role and every policy column.
	 */
	private static boolean canConfigure(Properties ctx, int groupId, int targetOrg,
			boolean persisted, String trx) {
		return canAccessGroup(ctx, groupId, targetOrg, persisted, true, true, trx);
	}

	/**
	 * Shared group check. It needs a positive client, a positive group id when persisted, and the
	 * active user holding the active role of this client, optionally of an administrative type. It
	 * then requires table access and, when persisted, record access, plus organization and window
	 * access and optionally every policy column.
	 */
	private static boolean canAccessGroup(Properties ctx, int groupId, int targetOrg,
			boolean persisted, boolean requireAdministrativeRole,
			boolean requireAllPolicyColumns, String trx) {
		int client = Env.getAD_Client_ID(ctx), role = Env.getAD_Role_ID(ctx);
		if (client <= 0 || persisted && groupId <= 0
				|| DB.getSQLValueEx(trx, "SELECT COUNT(*) FROM adempiere.AD_Role r "
				+ "JOIN adempiere.AD_User_Roles ur ON ur.AD_Role_ID=r.AD_Role_ID AND ur.IsActive='Y' "
				+ "JOIN adempiere.AD_User u ON u.AD_User_ID=ur.AD_User_ID AND u.IsActive='Y' "
				+ "WHERE r.AD_Client_ID=? AND r.AD_Role_ID=? AND r.IsActive='Y' "
				+ (requireAdministrativeRole ? "AND r.Type IN ('0','1') " : "")
				+ "AND ur.AD_User_ID=? AND u.AD_Client_ID IN (0,r.AD_Client_ID)",
				client, role, Env.getAD_User_ID(ctx)) != 1)
			return false;
		int table = MTable.getTable_ID("C_BP_SalesGroup");
		MRole activeRole = MRole.get(ctx, role);
		if (activeRole == null || !activeRole.isTableAccess(table, false))
			return false;
		int targetOrganization = targetOrg;
		if (persisted) {
			// For an existing group, the stored organization replaces targetOrg, and a negative
			// result fails.
			targetOrganization = DB.getSQLValueEx(trx, "SELECT AD_Org_ID "
					+ "FROM adempiere.C_BP_SalesGroup WHERE C_BP_SalesGroup_ID=? "
					+ "AND AD_Client_ID=?", groupId, client);
			if (targetOrganization < 0 || !activeRole.isRecordAccess(table, groupId, false))
				return false;
		}
		if (!activeRole.isOrgAccess(targetOrganization, true))
			return false;
		boolean hasWindowAccess = false;
		try (PreparedStatement ps = DB.prepareStatement("SELECT DISTINCT AD_Window_ID "
				+ "FROM adempiere.AD_Tab WHERE AD_Table_ID=? AND IsActive='Y'", trx)) {
			ps.setInt(1, table);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					if (Boolean.TRUE.equals(activeRole.getWindowAccess(rs.getInt(1))))
						hasWindowAccess = true;
			}
		} catch (SQLException ex) {
			throw new AdempiereException("No fue posible verificar el acceso a la ventana del grupo.", ex);
		}
		if (!hasWindowAccess)
			return false;
		if (requireAllPolicyColumns)
			for (String column : POLICY_COLUMNS) {
				int columnId = DB.getSQLValueEx(trx, "SELECT AD_Column_ID FROM adempiere.AD_Column "
						+ "WHERE AD_Table_ID=? AND ColumnName=?", table, column);
				if (columnId <= 0 || !activeRole.isColumnAccess(table, columnId, false))
					return false;
			}
		return true;
	}

	/**
	 * Throws unless canConfigure passes for the existing group.
	 */
	public static void requireConfigure(Properties ctx, int groupId, String trx) {
		if (!canConfigure(ctx, groupId, trx))
			throw new AdempiereException("Solo un administrador autorizado de la compañía puede configurar el crédito de este grupo.");
	}

	/**
	 * Checks creation of a group that carries a credit policy in targetOrg, before any record
	 * exists.
	 */
	static void requireConfigureNew(Properties ctx, int targetOrg, String trx) {
		if (!canConfigure(ctx, 0, targetOrg, false, trx))
			throw new AdempiereException("Solo un administrador autorizado de la compañía puede crear un grupo con política de crédito.");
	}

	/**
	 * The active user and role of the client, table access to sales groups, organization access
	 * and window access are still required.
	 */
	static void requireCreateStandardGroup(Properties ctx, int targetOrg, String trx) {
		// Neither an administrative role nor access to the policy columns is required here.
		if (!canAccessGroup(ctx, 0, targetOrg, false, false, false, trx))
			throw new AdempiereException("El rol activo no puede crear grupos comerciales en esta organización.");
	}

	/**
	 * Moving a policy to another organization needs the same rights as creating a group there.
	 */
	static void requireConfigureTargetOrg(Properties ctx, int targetOrg, String trx) {
		if (!canConfigure(ctx, 0, targetOrg, false, trx))
			throw new AdempiereException("No puede trasladar la política de crédito a una organización fuera de su acceso.");
	}

	/**
	 * Order and delivery controls must be "A", "B" or "N", release "B" or "C", and overdue days 0
	 * to 36500. Automatic blocking needs at least one overdue day and at least one recipient. A
	 * configuration of client 0 cannot use control "A". Returns the normalized recipient list.
	 */
	static String validatePolicy(Properties ctx, String order, String delivery, boolean cashTerm,
			boolean autoBlock, int overdueDays, String release, String emails, int configurationClientId, String trx) {
		if ((!"A".equals(order) && !"B".equals(order) && !"N".equals(order))
				|| (!"A".equals(delivery) && !"B".equals(delivery) && !"N".equals(delivery))
				|| (!"B".equals(release) && !"C".equals(release))
				|| overdueDays < 0 || overdueDays > 36500)
			throw new AdempiereException("Parámetros de crédito inválidos.");
		String recipients = normalizeEmails(emails);
		if (autoBlock && overdueDays < 1)
			throw new AdempiereException("Indique al menos un día de mora para activar el bloqueo automático.");
		if (autoBlock && recipients.isEmpty())
			throw new AdempiereException("Indique destinatarios para los avisos de bloqueo por mora.");
		if (configurationClientId == 0
				&& ("A".equals(order) || "A".equals(delivery)))
			throw new AdempiereException("La configuración estándar de System no admite aprobación.");
		return recipients;
	}

	/**
	 * Finds the group's configuration, checks rights, validates, updates the row, optionally
	 * replaces approvers and validates again. It then reevaluates automatic blocks and notifies
	 * the pending service, all inside the exclusive client lock, so no credit check sees
	 * half-changed rules.
	 */
	public static void savePolicy(Properties ctx, int groupId, String order, String delivery,
			boolean cashTerm, boolean autoBlock, int overdueDays, String release, String emails,
			int[] selectedRoleIds, String trx) throws AdempiereUserError {
		SalesReservationService.requireTransaction(trx);
		// Exclusive client lock before changing the policy.
		SalesReservationService.lockClient(Env.getAD_Client_ID(ctx), true, trx);
		int configurationId = DB.getSQLValueEx(trx,
				"SELECT COALESCE(AJ_CreditConfiguration_ID,0) FROM adempiere.C_BP_SalesGroup "
						+ "WHERE AD_Client_ID=? AND C_BP_SalesGroup_ID=?",
				Env.getAD_Client_ID(ctx), groupId);
		if (configurationId <= 0)
			throw new AdempiereException("El grupo de ventas no tiene configuración de crédito asignada.");
		requireConfigurationConfigure(ctx, configurationId, trx);
		// Valida y normaliza los destinatarios antes de guardar.
		String normalizedEmails = validatePolicy(ctx, order, delivery, cashTerm,
				autoBlock, overdueDays, release, emails, Env.getAD_Client_ID(ctx), trx);
		DB.executeUpdateEx("UPDATE adempiere.AJ_CreditConfiguration SET "
				+ "AJ_CreditOrderControl=?,AJ_CreditDeliveryControl=?,AJ_CreditCashTerm=?,"
				+ "AJ_CreditAutoBlock=?,AJ_CreditOverdueDays=?,AJ_CreditCheckRelease=?,"
				+ "AJ_CreditEmails=?,Updated=CURRENT_TIMESTAMP,UpdatedBy=? "
				+ "WHERE AJ_CreditConfiguration_ID=? AND AD_Client_ID=?", new Object[] { order,
						delivery, cashTerm ? "Y" : "N", autoBlock ? "Y" : "N", overdueDays, release,
						normalizedEmails, Env.getAD_User_ID(ctx), configurationId,
						Env.getAD_Client_ID(ctx) }, trx);
		// null leaves the approver roles untouched, while an empty array clears them.
		if (selectedRoleIds != null)
			saveConfigurationRoles(ctx, configurationId, selectedRoleIds, trx);
		validatePolicy(ctx, order, delivery, cashTerm, autoBlock, overdueDays, release,
				normalizedEmails, Env.getAD_Client_ID(ctx), trx);
		// Reevalúa los bloqueos automáticos de la configuración.
		CustomerCreditStatusService.reevaluateAutomaticBlocks(ctx, configurationId, 0, 0, trx);
		CustomerCreditPendingService.sourceSqlChanged(ctx, trx);
	}

	/** Configura los aprobadores del grupo. */
	public static void saveRoles(Properties ctx, int groupId,
			int[] selectedRoleIds, String trx) throws AdempiereUserError {
		// A null selection clears the approvers; the editors are left unchanged by passing null.
		saveRoles(ctx, groupId, selectedRoleIds == null ? new int[0] : selectedRoleIds, null, trx);
	}

	/** Configura aprobadores y editores con autorización plena del grupo. */
	public static void saveRoles(Properties ctx, int groupId, int[] approverRoleIds,
			int[] editorRoleIds, String trx) throws AdempiereUserError {
		SalesReservationService.requireTransaction(trx);
		// Group rights are checked before taking the exclusive client lock and the group row lock.
		requireConfigure(ctx, groupId, trx);
		// Bloqueo exclusivo de la compañía antes de cambiar los roles.
		SalesReservationService.lockClient(Env.getAD_Client_ID(ctx), true, trx);
		lockGroup(ctx, groupId, trx);
		int configurationId = DB.getSQLValueEx(trx,
				"SELECT COALESCE(AJ_CreditConfiguration_ID,0) FROM adempiere.C_BP_SalesGroup "
						+ "WHERE AD_Client_ID=? AND C_BP_SalesGroup_ID=?",
				Env.getAD_Client_ID(ctx), groupId);
		if (configurationId <= 0)
			throw new AdempiereException("El grupo de ventas no tiene configuración de crédito asignada.");
		saveConfigurationMemberships(ctx, configurationId, approverRoleIds, editorRoleIds, trx);
	}

	/** Reemplaza los roles aprobadores de la configuración. */
	public static void saveConfigurationRoles(Properties ctx, int configurationId,
			int[] selectedRoleIds, String trx) throws AdempiereUserError {
		// null means no approvers; the editors stay unchanged.
		saveConfigurationMemberships(ctx, configurationId,
				selectedRoleIds == null ? new int[0] : selectedRoleIds, null, trx);
	}

	/**
	 * Replaces the approver and editor roles of a locked, active configuration;
	 * a null array leaves that list unchanged.
	 */
	public static void saveConfigurationMemberships(Properties ctx, int configurationId,
			int[] selectedRoleIds, int[] selectedEditorRoleIds, String trx) throws AdempiereUserError {
		// Rights are checked first, then the active configuration row is locked. Both lists are
		// validated before any row is written, so one bad role id changes nothing. Only a change
		// to approvers notifies the pending service.
		SalesReservationService.requireTransaction(trx);
		requireConfigurationConfigure(ctx, configurationId, trx);
		if (configurationId <= 0)
			throw new AdempiereException("La configuración de crédito no pertenece a la compañía.");
		int lockedPolicy = DB.getSQLValueEx(trx,
				"SELECT AJ_CreditConfiguration_ID FROM adempiere.AJ_CreditConfiguration "
						+ "WHERE AJ_CreditConfiguration_ID=? AND AD_Client_ID=? "
						+ "AND IsActive='Y' FOR UPDATE",
				configurationId, Env.getAD_Client_ID(ctx));
		if (lockedPolicy != configurationId)
			throw new AdempiereException("La configuración de crédito no pertenece a la compañía.");

		TreeSet<Integer> approvers = validatedMemberships(ctx, selectedRoleIds, trx);
		TreeSet<Integer> editors = validatedMemberships(ctx, selectedEditorRoleIds, trx);
		if (selectedRoleIds != null)
			replaceMemberships(ctx, configurationId, approvers, false, trx);
		if (selectedEditorRoleIds != null)
			replaceMemberships(ctx, configurationId, editors, true, trx);
		if (selectedRoleIds != null)
			CustomerCreditPendingService.sourceSqlChanged(ctx, trx);
	}

	/**
	 * Turns an id array into a sorted, duplicate-free set in which every id must be an active role
	 * of the active client. A null or empty array gives an empty set. No roles may be assigned
	 * while the context client is 0.
	 */
	private static TreeSet<Integer> validatedMemberships(Properties ctx, int[] selectedRoleIds, String trx) {
		TreeSet<Integer> desired = new TreeSet<Integer>();
		if (selectedRoleIds != null)
			for (int roleId : selectedRoleIds)
				desired.add(roleId);
		if (!desired.isEmpty() && Env.getAD_Client_ID(ctx) == 0)
			throw new AdempiereException("La configuración estándar de System no admite roles de compañía.");
		for (Integer roleId : desired)
			if (DB.getSQLValueEx(trx, "SELECT COUNT(*) FROM adempiere.AD_Role "
					+ "WHERE AD_Role_ID=? AND AD_Client_ID=? AND IsActive='Y'",
					roleId, Env.getAD_Client_ID(ctx)) != 1)
				throw new AdempiereException("Un rol seleccionado no pertenece a la compañía o está inactivo.");
		return desired;
	}

	/**
	 * Deactivates every existing row of the configuration, then inserts each desired role or
	 * reactivates its row through the conflict on configuration and role. Roles no longer wanted
	 * remain as inactive rows. New rows get organization 0.
	 */
	private static void replaceMemberships(Properties ctx, int configurationId,
			TreeSet<Integer> desired, boolean editors, String trx) {
		String table = editors ? "AJ_CreditConfigurationEditor" : "AJ_CreditConfigurationRole";
		DB.executeUpdateEx("UPDATE adempiere." + table + " SET IsActive='N',"
				+ "Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE AJ_CreditConfiguration_ID=? "
				+ "AND AD_Client_ID=?", new Object[] { Env.getAD_User_ID(ctx), configurationId,
						Env.getAD_Client_ID(ctx) }, trx);
		for (Integer roleId : desired)
			DB.executeUpdateEx("INSERT INTO adempiere." + table + " "
					+ "(AD_Client_ID,AD_Org_ID,AJ_CreditConfiguration_ID,AD_Role_ID,"
					+ "IsActive,CreatedBy,UpdatedBy) VALUES (?,?,?,?,'Y',?,?) "
					+ "ON CONFLICT (AJ_CreditConfiguration_ID,AD_Role_ID) DO UPDATE "
					+ "SET IsActive='Y',Updated=CURRENT_TIMESTAMP,UpdatedBy=EXCLUDED.UpdatedBy",
					new Object[] { Env.getAD_Client_ID(ctx), 0, configurationId, roleId,
							Env.getAD_User_ID(ctx), Env.getAD_User_ID(ctx) }, trx);
	}

	/**
	 * Locks the sales group row of the active client until commit. A group of another client
	 * returns no row and fails.
	 */
	static void lockGroup(Properties ctx, int groupId, String trx) {
		SalesReservationService.requireTransaction(trx);
		int lockedGroup = DB.getSQLValueEx(trx,
				"SELECT C_BP_SalesGroup_ID FROM adempiere.C_BP_SalesGroup "
						+ "WHERE AD_Client_ID=? AND C_BP_SalesGroup_ID=? FOR UPDATE",
				Env.getAD_Client_ID(ctx), groupId);
		if (lockedGroup != groupId)
			throw new AdempiereException("Grupo de ventas fuera de la compañía.");
	}

	static String normalizeEmails(String emails) {
		TreeSet<String> result = new TreeSet<String>();
		if (emails != null)
			for (String item : emails.split("[,;\\s]+")) {
				String email = item.trim().toLowerCase(Locale.ROOT);
				if (email.isEmpty())
					continue;
				if (!email.matches("[^\\s@,;<>]+@[^\\s@,;<>]+\\.[^\\s@,;<>]+"))
					throw new AdempiereException("Dirección de correo inválida: " + email);
				result.add(email);
			}
		String normalized = String.join(",", result);
		if (normalized.length() > 2000)
			throw new AdempiereException("La lista de destinatarios supera 2.000 caracteres.");
		return normalized;
	}

	/** Recalculates the stored credit used of one partner, or of every partner when bpId is 0. */
	public static int recalculate(Properties ctx, int bpId, String trx) {
		// Needs a transaction, a company and a non-negative partner id. A single exempt partner
		// returns 0 without taking any lock.
		SalesReservationService.requireTransaction(trx);
		int client = Env.getAD_Client_ID(ctx);
		if (client <= 0 || bpId < 0)
			throw new AdempiereException("Seleccione una compañía y un socio válido para actualizar el crédito.");
		if (bpId > 0 && !requiresVerification(ctx, bpId, trx))
			return 0;
		// A company-wide recalculation takes the client lock exclusively.
		SalesReservationService.lockClient(client, bpId == 0, trx);
		// Lock the affected partner rows.
		try (PreparedStatement ps = DB.prepareStatement(
				"SELECT C_BPartner_ID FROM adempiere.C_BPartner "
						+ "WHERE AD_Client_ID=? AND SOCreditStatus<>'X' "
						+ "AND (?=0 OR C_BPartner_ID=?) ORDER BY C_BPartner_ID FOR UPDATE", trx)) {
			// Parameters 2 and 3 both carry bpId for the "?=0 OR id=?" pattern. 0 selects every
			// non-exempt partner of the client, any other value just that one.
			ps.setInt(1, client);
			ps.setInt(2, bpId);
			ps.setInt(3, bpId);
			try (ResultSet rs = ps.executeQuery()) {
				// The empty loop reads every row so that each returned row is locked, in ascending
				// id order, before the update.
				while (rs.next()) {
				}
			}
		} catch (SQLException ex) {
			throw new AdempiereException(
					"No fue posible bloquear los socios para actualizar su crédito.", ex);
		}
		// Refuses the whole recalculation if any affected non-exempt partner has a missing
		// conversion, so no partner is updated from incomplete figures.
		if (DB.getSQLValueEx(trx, "SELECT COUNT(*) FROM adempiere.RJC_CreditUsed c "
				+ "JOIN adempiere.C_BPartner b ON b.C_BPartner_ID=c.C_BPartner_ID "
				+ "AND b.AD_Client_ID=c.AD_Client_ID WHERE c.AD_Client_ID=? "
				+ "AND (?=0 OR c.C_BPartner_ID=?) AND b.SOCreditStatus<>'X' "
				+ "AND c.missing_conversion>0", client, bpId, bpId) > 0)
			throw new AdempiereException(
					"Faltan conversiones de moneda. Revise el reporte de crédito antes de recalcular.");
		// Copies credit used from the view onto every affected non-exempt partner and returns the
		// number of partner rows updated.
		return DB.executeUpdateEx("UPDATE adempiere.C_BPartner b SET SO_CreditUsed=c.SO_CreditUsed "
				+ "FROM adempiere.RJC_CreditUsed c WHERE b.AD_Client_ID=? "
				+ "AND c.AD_Client_ID=b.AD_Client_ID AND b.C_BPartner_ID=c.C_BPartner_ID "
				+ "AND b.SOCreditStatus<>'X' AND (?=0 OR b.C_BPartner_ID=?)",
				new Object[] { client, bpId, bpId }, trx);
	}
}
