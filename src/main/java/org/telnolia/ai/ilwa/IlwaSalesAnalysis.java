/*
 * Compares net customer invoicing per currency between a current period and the matching span of
 * the previous month or year. analyze checks role, window and column permissions, derives both
 * date ranges through ranges, then runs one grouped query. The query's inner select keeps
 * completed or closed sales invoices of the client that pass the assistant scope and role access,
 * and its outer select sums previous and current totals with credit memos ('ARC') subtracted. Each
 * result row becomes an Amount, which derives the difference and percentage change, and all rows
 * are wrapped in a read-only Report.
 */
package org.telnolia.ai.ilwa;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MInvoice;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Deterministic analysis for commercial sales invoices.
 */
public final class IlwaSalesAnalysis
{
	/** Business calendar used to determine the current date. */
	public static final ZoneId BUSINESS_ZONE = ZoneId.of("America/Santiago");

	/**
	 * Limits each query to five seconds, so a slow aggregation fails instead of blocking the
	 * caller.
	 */
	private static final int QUERY_TIMEOUT_SECONDS = 5;
	/**
	 * More currencies than this make analyze fail rather than return a partial list.
	 */
	private static final int MAX_CURRENCIES = 50;

	public enum Granularity { MONTH, YEAR }

	/**
	 * Start dates are inclusive and end dates are exclusive (the day after the last included day);
	 * cutoff is the requested date after clamping to today.
	 */
	public static final class Ranges
	{
		public final LocalDate previousStart;
		public final LocalDate previousEnd;
		public final LocalDate currentStart;
		public final LocalDate currentEnd;
		public final LocalDate cutoff;

		private Ranges(final LocalDate previousStart, final LocalDate previousEnd,
			final LocalDate currentStart, final LocalDate currentEnd, final LocalDate cutoff)
		{
			this.previousStart = previousStart;
			this.previousEnd = previousEnd;
			this.currentStart = currentStart;
			this.currentEnd = currentEnd;
			this.cutoff = cutoff;
		}
	}

	/**
	 * Null sums count as zero; changePercent stays null when the previous amount is zero or
	 * negative, as decided by percentage.
	 */
	public static final class Amount
	{
		public final int currencyId;
		public final String currency;
		public final BigDecimal previous;
		public final BigDecimal current;
		public final BigDecimal change;
		public final BigDecimal changePercent;

		private Amount(final int currencyId, final String currency, final BigDecimal previous, final BigDecimal current)
		{
			this.currencyId = currencyId;
			this.currency = currency;
			this.previous = value(previous);
			this.current = value(current);
			this.change = this.current.subtract(this.previous);
			this.changePercent = percentage(this.previous, this.current);
		}
	}

	/**
	 * Copies the amounts into an unmodifiable list, so a later change to the caller's list does
	 * not show here.
	 */
	public static final class Report
	{
		public final Granularity granularity;
		public final Ranges ranges;
		public final List<Amount> amounts;

		private Report(final Granularity granularity, final Ranges ranges, final List<Amount> amounts)
		{
			this.granularity = granularity;
			this.ranges = ranges;
			this.amounts = Collections.unmodifiableList(new ArrayList<>(amounts));
		}
	}

	private IlwaSalesAnalysis()
	{
	}

	public static Report analyze(final Properties ctx, final Granularity granularity, final LocalDate requestedCutoff)
	{
		// Uses today's date in BUSINESS_ZONE rather than in the server's default zone.
		return analyze(ctx, granularity, requestedCutoff, LocalDate.now(BUSINESS_ZONE));
	}

	/**
	 * Takes today as a parameter so the date clamping in ranges does not depend on the clock.
	 */
	static Report analyze(final Properties ctx, final Granularity granularity, final LocalDate requestedCutoff, final LocalDate today)
	{
		// All permission checks run before any invoice data is queried.
		requireAccess(ctx);
		final Ranges ranges = ranges(granularity, requestedCutoff, today);
		final MRole role = MRole.getDefault(ctx, false);
		requireColumns(ctx, "C_Invoice", "C_Invoice_ID", "AD_Client_ID", "IsSOTrx", "DocStatus", "DateInvoiced", "C_Currency_ID", "C_DocType_ID", "TotalLines");
		requireColumns(ctx, "C_DocType", "C_DocType_ID", "DocBaseType");
		requireColumns(ctx, "C_Currency", "C_Currency_ID", "ISO_Code");

		// The inner select restricts invoices to those the context may see and to either date
		// window; the outer query then only aggregates those ids.
		final String permitted = "SELECT C_Invoice.C_Invoice_ID FROM C_Invoice"
			+ " WHERE C_Invoice.AD_Client_ID=? AND " + AssistantSecurity.scopePredicate(ctx, MInvoice.Table_ID, "C_Invoice")
			+ " AND C_Invoice.IsSOTrx='Y' AND C_Invoice.DocStatus IN ('CO','CL')"
			+ " AND ((C_Invoice.DateInvoiced>=? AND C_Invoice.DateInvoiced<?)"
			+ " OR (C_Invoice.DateInvoiced>=? AND C_Invoice.DateInvoiced<?))";
		final String scoped = role.addAccessSQL(permitted, "C_Invoice", true, false);
		// Column 3 is the previous-period net and column 4 the current-period net; an 'ARC'
		// document adds a negative amount, so a credit memo of 100 lowers the net by 100.
		final String sql = "SELECT C_Invoice.C_Currency_ID,c.ISO_Code,"
			+ "COALESCE(SUM(CASE WHEN C_Invoice.DateInvoiced>=? AND C_Invoice.DateInvoiced<?"
			+ " THEN CASE WHEN dt.DocBaseType='ARC' THEN -COALESCE(C_Invoice.TotalLines,0)"
			+ " ELSE COALESCE(C_Invoice.TotalLines,0) END ELSE 0 END),0),"
			+ "COALESCE(SUM(CASE WHEN C_Invoice.DateInvoiced>=? AND C_Invoice.DateInvoiced<?"
			+ " THEN CASE WHEN dt.DocBaseType='ARC' THEN -COALESCE(C_Invoice.TotalLines,0)"
			+ " ELSE COALESCE(C_Invoice.TotalLines,0) END ELSE 0 END),0)"
			+ " FROM C_Invoice JOIN C_DocType dt ON dt.C_DocType_ID=C_Invoice.C_DocType_ID"
			+ " JOIN C_Currency c ON c.C_Currency_ID=C_Invoice.C_Currency_ID"
			+ " WHERE C_Invoice.C_Invoice_ID IN (" + scoped + ") AND dt.DocBaseType IN ('ARI','ARC')"
			+ " GROUP BY C_Invoice.C_Currency_ID,c.ISO_Code ORDER BY c.ISO_Code,C_Invoice.C_Currency_ID";

		final List<Amount> amounts = new ArrayList<>();
		try (PreparedStatement statement = DB.prepareStatement(sql, null))
		{
			statement.setQueryTimeout(QUERY_TIMEOUT_SECONDS);
			// Asks for one row beyond the limit, so exceeding it is detected instead of the result
			// being silently cut.
			statement.setMaxRows(MAX_CURRENCIES + 1);
			// Binding follows the order of the placeholders in the text: four outer CASE bounds,
			// the client id, then the four inner window bounds.
			timestamp(statement, 1, ranges.previousStart);
			timestamp(statement, 2, ranges.previousEnd);
			timestamp(statement, 3, ranges.currentStart);
			timestamp(statement, 4, ranges.currentEnd);
			statement.setInt(5, Env.getAD_Client_ID(ctx));
			timestamp(statement, 6, ranges.previousStart);
			timestamp(statement, 7, ranges.previousEnd);
			timestamp(statement, 8, ranges.currentStart);
			timestamp(statement, 9, ranges.currentEnd);
			try (ResultSet rows = statement.executeQuery())
			{
				while (rows.next())
				{
					// Checked before adding, so exactly 50 rows pass and the 51st throws.
					if (amounts.size() == MAX_CURRENCIES)
						throw new IllegalStateException("El análisis supera el límite de " + MAX_CURRENCIES + " monedas; acota el contexto organizacional.");
					amounts.add(new Amount(rows.getInt(1), rows.getString(2), rows.getBigDecimal(3), rows.getBigDecimal(4)));
				}
			}
		}
		catch (Exception ex)
		{
			// Any failure, including the currency-limit exception above, surfaces as this message
			// with the original as cause.
			throw new IllegalStateException("No fue posible consultar la facturación neta.", ex);
		}
		return new Report(granularity, ranges, amounts);
	}

	/**
	 * Example MONTH with cutoff 2024-03-15: current [03-01, 03-16), previous [02-01, 02-16). YEAR
	 * with cutoff 2024-02-29: current [2024-01-01, 2024-03-01), previous [2023-01-01, 2023-03-01)
	 * because February 2023 has 28 days.
	 */
	public static Ranges ranges(final Granularity granularity, final LocalDate requestedCutoff, final LocalDate today)
	{
		if (granularity == null || requestedCutoff == null || today == null)
			throw new IllegalArgumentException("Selecciona período y fecha de corte.");
		// A future cutoff is replaced by today, so the current period never extends past it.
		final LocalDate cutoff = requestedCutoff.isAfter(today) ? today : requestedCutoff;
		final LocalDate currentStart = granularity == Granularity.MONTH ? cutoff.withDayOfMonth(1) : cutoff.withDayOfYear(1);
		final LocalDate previousStart = granularity == Granularity.MONTH ? currentStart.minusMonths(1) : currentStart.minusYears(1);
		// A month-end cutoff maps to the previous month's end: 2024-04-30 compares with
		// 2024-03-31, not 03-30; otherwise the day is capped at the shorter month's length.
		final LocalDate previousCutoff = granularity == Granularity.MONTH
			? (cutoff.getDayOfMonth() == cutoff.lengthOfMonth()
				? previousStart.withDayOfMonth(previousStart.lengthOfMonth())
				: previousStart.withDayOfMonth(Math.min(cutoff.getDayOfMonth(), previousStart.lengthOfMonth())))
			: LocalDate.of(previousStart.getYear(), cutoff.getMonth(),
				Math.min(cutoff.getDayOfMonth(), cutoff.getMonth().length(previousStart.isLeapYear())));
		// Adds one day to each cutoff to make the range ends exclusive, matching the '<'
		// comparisons in the query.
		return new Ranges(previousStart, previousCutoff.plusDays(1), currentStart, cutoff.plusDays(1), cutoff);
	}

	/**
	 * Example: previous 200, current 250 gives (50 × 100) / 200 = 25.00, rounded half-up to two
	 * decimals. A zero or negative base returns null, which also avoids dividing by zero.
	 */
	public static BigDecimal percentage(final BigDecimal previousAmount, final BigDecimal currentAmount)
	{
		final BigDecimal previous = value(previousAmount);
		final BigDecimal current = value(currentAmount);
		if (previous.signum() <= 0)
			return null;
		return current.subtract(previous).multiply(BigDecimal.valueOf(100))
			.divide(previous, 2, RoundingMode.HALF_UP);
	}

	/**
	 * Requires a role, read access to the invoice table, and access to at least one sales invoice
	 * window.
	 */
	private static void requireAccess(final Properties ctx)
	{
		final MRole role = AssistantSecurity.requireRole(ctx);
		AssistantSecurity.requireTableRead(ctx, MInvoice.Table_ID);
		if (!hasSalesInvoiceWindow(role))
			throw new SecurityException("Tu rol no tiene acceso de lectura a Facturas de clientes.");
	}

	/**
	 * Scans active sales-transaction windows whose first tab (SeqNo 10) is on C_Invoice and
	 * returns true at the first one for which the role has any window access; no match returns
	 * false.
	 */
	private static boolean hasSalesInvoiceWindow(final MRole role)
	{
		final String sql = "SELECT w.AD_Window_ID FROM AD_Window w"
			+ " WHERE w.IsActive='Y' AND w.IsSOTrx='Y'"
			+ " AND EXISTS (SELECT 1 FROM AD_Tab t JOIN AD_Table tb ON tb.AD_Table_ID=t.AD_Table_ID"
			+ " WHERE t.AD_Window_ID=w.AD_Window_ID AND t.IsActive='Y'"
			+ " AND t.SeqNo=10 AND tb.TableName='C_Invoice')"
			+ " ORDER BY w.AD_Window_ID";
		try (PreparedStatement statement = DB.prepareStatement(sql, null))
		{
			statement.setQueryTimeout(3);
			try (ResultSet rows = statement.executeQuery())
			{
				while (rows.next())
					if (role.getWindowAccess(rows.getInt(1)) != null)
						return true;
			}
		}
		catch (Exception ex)
		{
			throw new IllegalStateException("No fue posible validar el acceso a Facturas de clientes.", ex);
		}
		return false;
	}

	/**
	 * Each column must exist and be active in the dictionary and be readable by the context; a
	 * missing one is reported without naming it.
	 */
	private static void requireColumns(final Properties ctx, final String tableName, final String... columns)
	{
		final int tableId = MTable.get(ctx, tableName).getAD_Table_ID();
		AssistantSecurity.requireTableRead(ctx, tableId);
		for (final String column : columns)
		{
			final int columnId = DB.getSQLValueEx(null,
				"SELECT AD_Column_ID FROM AD_Column WHERE AD_Table_ID=? AND ColumnName=? AND IsActive='Y'",
				tableId, column);
			if (columnId <= 0)
				throw new SecurityException("La columna requerida no está disponible.");
			AssistantSecurity.requireColumnRead(ctx, tableId, columnId);
		}
	}

	/**
	 * Binds the start of the given day; Timestamp.valueOf reads the LocalDateTime in the JVM
	 * default time zone.
	 */
	private static void timestamp(final PreparedStatement statement, final int index, final LocalDate date) throws Exception
	{
		statement.setTimestamp(index, Timestamp.valueOf(LocalDateTime.of(date, LocalTime.MIDNIGHT)));
	}

	/**
	 * Null becomes zero, so sums and subtraction never see null.
	 */
	private static BigDecimal value(final BigDecimal amount)
	{
		return amount == null ? BigDecimal.ZERO : amount;
	}
}
