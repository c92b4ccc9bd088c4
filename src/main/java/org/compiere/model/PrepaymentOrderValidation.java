/*
 * Checks that every prepayment sales order behind a sales invoice is covered by completed or
 * closed payments converted to the order's currency, and returns a warning text for the first
 * order that is not. One query gathers the invoice's header order and the orders of its lines, and
 * the amounts are compared after rounding to the currency's standard precision. When a process has
 * opened a ValidationScope on the same thread for the same invoice, the failure is also attached
 * to that process as a Notice. The Notice records the session so a caller can later match it
 * against its own context.
 */
package org.compiere.model;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Properties;

import org.adempiere.exceptions.DBException;
import org.compiere.process.ProcessInfo;
import org.compiere.util.AdempiereUserError;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Blocks sales invoices when their source prepayment order is not fully paid by confirmed receipts.
 */
public final class PrepaymentOrderValidation
{
	/** Returns a warning for the first source prepayment order that is not fully paid, or null. */
	public static String validate(MInvoice invoice)
	{
		// Purchase invoices, credit memos and reversals are never checked and always return null.
		if (!invoice.isSOTrx() || invoice.isCreditMemo() || invoice.isReversal())
			return null;
		// The header order comes in as a parameter, and UNION drops the duplicate when lines point
		// at the same order. The lateral subquery sums the signed converted payments and counts
		// those whose conversion returned null.
		String sql = "WITH source_orders AS ("
				+ " SELECT ?::numeric AS C_Order_ID"
				+ " UNION"
				+ " SELECT ol.C_Order_ID"
				+ " FROM adempiere.C_InvoiceLine il"
				+ " JOIN adempiere.C_OrderLine ol"
				+ " ON ol.C_OrderLine_ID=il.C_OrderLine_ID"
				+ " WHERE il.C_Invoice_ID=? AND il.AD_Client_ID=?"
				+ " AND ol.AD_Client_ID=?)"
				+ " SELECT o.DocumentNo,o.GrandTotal,o.C_Currency_ID,"
				+ " COALESCE(p.PaidAmt,0),COALESCE(p.MissingRate,0)"
				+ " FROM source_orders src"
				+ " JOIN adempiere.C_Order o ON o.C_Order_ID=src.C_Order_ID"
				+ " JOIN adempiere.C_DocType dt"
				+ " ON dt.C_DocType_ID=o.C_DocTypeTarget_ID"
				+ " LEFT JOIN LATERAL ("
				+ " SELECT SUM(converted.Amount) AS PaidAmt,"
				+ " COUNT(*) FILTER (WHERE converted.Amount IS NULL) AS MissingRate"
				+ " FROM (SELECT adempiere.currencyConvert("
				// Receipts count positive, outgoing payments negative.
				// Client and organization select the conversion rate context.
				+ " CASE WHEN pay.IsReceipt='Y' THEN pay.PayAmt"
				+ " ELSE -pay.PayAmt END,pay.C_Currency_ID,"
				+ "o.C_Currency_ID,pay.DateTrx,pay.C_ConversionType_ID,"
				+ "pay.AD_Client_ID,pay.AD_Org_ID) AS Amount"
				+ " FROM adempiere.C_Payment pay"
				+ " WHERE pay.C_Order_ID=o.C_Order_ID"
				+ " AND pay.AD_Client_ID=o.AD_Client_ID"
				+ " AND pay.DocStatus IN ('CO','CL')"
				+ " AND COALESCE(pay.C_Charge_ID,0)=0) converted) p ON true"
				+ " WHERE o.AD_Client_ID=? AND o.IsSOTrx='Y'"
				+ " AND dt.DocBaseType='SOO' AND dt.AJ_IsPrepayOrder='Y'"
				+ " ORDER BY o.C_Order_ID";
		try (PreparedStatement pstmt = DB.prepareStatement(sql,
				invoice.get_TrxName()))
		{
			// Binding order follows the placeholders: header order, invoice, invoice client for
			// the lines, client for the order lines, then the client for the outer order filter.
			pstmt.setInt(1, invoice.getC_Order_ID());
			pstmt.setInt(2, invoice.getC_Invoice_ID());
			pstmt.setInt(3, invoice.getAD_Client_ID());
			pstmt.setInt(4, invoice.getAD_Client_ID());
			pstmt.setInt(5, invoice.getAD_Client_ID());
			try (ResultSet rs = pstmt.executeQuery())
			{
				while (rs.next())
				{
					String documentNo = rs.getString(1);
					// A single payment without an exchange rate leaves the paid total unknown, so
					// a notice without amounts is reported instead of a comparison.
					if (rs.getInt(5) > 0)
						return report(invoice, new Notice(invoice, documentNo, null, null, 0));
					int currencyId = rs.getInt(3);
					int precision = MCurrency.getStdPrecision(invoice.getCtx(), currencyId);
					// Both sides are rounded to the currency precision; for example at precision
					// 0, a total of 1000.4 and a payment of 999.6 both become 1000 and the order
					// passes.
					BigDecimal total = rs.getBigDecimal(2)
							.setScale(precision, RoundingMode.HALF_UP);
					BigDecimal paid = rs.getBigDecimal(4)
							.setScale(precision, RoundingMode.HALF_UP);
					// Overpayment passes; only a paid amount below the total fails, and the loop
					// stops at the first failing order in C_Order_ID order.
					if (paid.compareTo(total) < 0)
						return report(invoice, new Notice(invoice, documentNo, total, paid, precision));
				}
			}
		}
		catch (SQLException ex)
		{
			throw new org.adempiere.exceptions.DBException(ex, sql);
		}
		// Reached when every prepayment order is covered or the invoice has none.
		return null;
	}

	/** Validation failure carrying the formatted amounts and the session that raised it. */
	public static final class Notice extends org.compiere.util.AdempiereUserError
	{
		private static final long serialVersionUID = 1L;

		public final String orderNo;
		public final String total;
		public final String paid;
		public final String pending;
		private final int user;
		private final int role;
		private final int client;
		private final int organization;
		private final int record;

		private Notice(MInvoice invoice, String orderNo, BigDecimal total,
				BigDecimal paid, int precision)
		{
			// A null total marks the missing-rate case, and all three amount fields are then null.
			super(total == null
					? "No es posible verificar el prepago de la nota de venta "
					+ orderNo + ": falta el tipo de cambio de uno de sus pagos."
					: "La nota de venta " + orderNo + " debe estar completamente "
					+ "pagada antes de completar la factura. Total con impuestos: "
					+ formatAmount(total, precision) + ". Pagado: "
					+ formatAmount(paid, precision) + ". Pendiente: "
					+ formatAmount(total.subtract(paid), precision) + ".");
			this.orderNo = orderNo;
			this.total = total == null ? null : formatAmount(total, precision);
			this.paid = paid == null ? null : formatAmount(paid, precision);
			this.pending = total == null ? null
					: formatAmount(total.subtract(paid), precision);
			// User, role and organization come from the invoice's context and are compared later
			// in matches.
			user = Env.getAD_User_ID(invoice.getCtx());
			role = Env.getAD_Role_ID(invoice.getCtx());
			client = invoice.getAD_Client_ID();
			organization = Env.getAD_Org_ID(invoice.getCtx());
			record = invoice.get_ID();
		}

		/**
		 * True only when the caller's user, role, client and organization equal the captured ones
		 * and the table and record identify this invoice.
		 */
		public boolean matches(Properties ctx, int table, int recordId)
		{
			return user == Env.getAD_User_ID(ctx)
					&& role == Env.getAD_Role_ID(ctx)
					&& client == Env.getAD_Client_ID(ctx)
					&& organization == Env.getAD_Org_ID(ctx)
					&& table == MInvoice.Table_ID && record == recordId;
		}
	}

	/** Attach the validation failure to the process requesting it. */
	public static ValidationScope captureValidation(org.compiere.process.ProcessInfo process)
	{
		return new ValidationScope(process);
	}

	/** Thread-scoped capture owned by one synchronous process execution. */
	public static final class ValidationScope implements AutoCloseable
	{
		private final org.compiere.process.ProcessInfo process;
		private final ValidationScope previous;
		private final Thread owner = Thread.currentThread();
		private boolean closed;

		/**
		 * Remembers the scope it replaces and installs itself, so nested captures restore the
		 * outer scope when they close.
		 */
		private ValidationScope(org.compiere.process.ProcessInfo process)
		{
			this.process = process;
			previous = SCOPE.get();
			SCOPE.set(this);
		}

		@Override
		public void close()
		{
			// A second close does nothing; a close from another thread, or out of nesting order,
			// throws and leaves the scope in place.
			if (closed) return;
			if (owner != Thread.currentThread() || SCOPE.get() != this)
				throw new IllegalStateException("El contexto de prepago "
						+ "pertenece a otro proceso.");
			closed = true;
			// The outermost scope removes the thread-local entry instead of leaving it set.
			if (previous == null) SCOPE.remove();
			else SCOPE.set(previous);
		}
	}
	private static final ThreadLocal<ValidationScope> SCOPE = new ThreadLocal<>();

	/** Formats an amount with Chilean thousands and comma-decimal separators. */
	public static String formatAmount(BigDecimal amount, int precision)
	{
		// Builds a fresh format on each call; for example, 1234567.5 at precision 0 rounds half up
		// to 1.234.568.
		NumberFormat format = NumberFormat.getNumberInstance(
				Locale.forLanguageTag("es-CL"));
		format.setMinimumFractionDigits(precision);
		format.setMaximumFractionDigits(precision);
		format.setRoundingMode(RoundingMode.HALF_UP);
		return format.format(amount);
	}

	private static String report(MInvoice invoice, Notice notice)
	{
		ValidationScope scope = SCOPE.get();
		// The notice is attached only when the scope's process targets this same invoice record
		// and client; the message text is returned either way.
		if (scope != null
				&& scope.process.getTable_ID() == MInvoice.Table_ID
				&& scope.process.getRecord_ID() == invoice.get_ID()
				&& scope.process.getAD_Client_ID().intValue()
						== invoice.getAD_Client_ID())
			scope.process.setThrowable(notice);
		return notice.getMessage();
	}

	private PrepaymentOrderValidation() {}
}
