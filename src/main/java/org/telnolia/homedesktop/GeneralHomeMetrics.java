/*
 * Computes read-only management indicators for one tenant: monthly bank cash flow with a
 * three-month forecast, an income statement series with year-to-date and prior-year comparisons,
 * overdue receivables, and bank balances grouped into currency cards. The load methods resolve the
 * tenant and role once and keep only the sections the role can read at table and column level.
 * They then run one SQL query per section and assemble a Snapshot. Every table is read through a
 * subquery built by authorized, which wraps the role's own access filter, so each query shares the
 * Scope built first. options supplies the organization, bank account and currency lists behind
 * Selection and BankSelection.
 */
package org.telnolia.homedesktop;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.adempiere.core.domains.models.X_AD_Column;
import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MColumn;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.util.DB;
import org.compiere.util.Env;

/** Read-only General Management indicators using the native accounting and tenant schema. */
public final class GeneralHomeMetrics {

	private static final BigDecimal ZERO = BigDecimal.ZERO;

	/**
	 * Months before the as-of month that feed the trend; the cash window is these plus the
	 * current, partial month, so six rows.
	 */
	private static final int COMPLETE_CASH_MONTHS = 5;

	/**
	 * Number of months projected after the as-of month.
	 */
	private static final int FORECAST_MONTHS = 3;

	/**
	 * Length of the income series with the current month included; the first series month is
	 * thirteen months back.
	 */
	private static final int INCOME_MONTHS = 14;

	/**
	 * Fewest non-null complete months a trend needs; with five complete months, at most one may
	 * lack movements.
	 */
	private static final int MINIMUM_FORECAST_MONTHS = 4;

	/**
	 * Base of the cumulative damping factor applied to the slope; cash shows the per-month values.
	 */
	private static final BigDecimal DAMPING = new BigDecimal("0.65");

	/**
	 * SQL boolean on bank alias b, true when the upper-cased bank name matches none of the listed
	 * patterns (PostgreSQL !~ is a negated regex match); it marks default accounts in options and
	 * the automatic selection in banks.
	 */
	private static final String REAL_BANK = "upper(b.Name) !~ "
			+ "'TRANS[[:space:]]*BANK|GETNET|MERCADO[[:space:]]*PAGO|PAGOS[[:space:]]*ONLINE|BANCO[[:space:]]+VIRTUAL|"
			+ "POS[[:space:]]+TRANSFER|OTROS[[:space:]]+MEDIOS[[:space:]]+DE[[:space:]]+PAGO|TARJETAS?|"
			+ "CHEQUES[[:space:]]+EN[[:space:]]+CARTERA|^DESCUENTOS'";

	/**
	 * Each Source names a table, whether client 0 shared rows are admitted, and the columns beyond
	 * client, org and key that queries read; readable checks exactly these columns, so any column
	 * used in SQL must be listed here.
	 */
	private static final Source ORGANIZATION = new Source("AD_Org", false, "Name,IsActive");

	private static final Source BANK = new Source("C_Bank", false,
			"Name,BankType,IsActive");

	/**
	 * The bank account table appears three times: the plain option set, one adding CurrentBalance
	 * for totals, and one adding AccountNo used only for labels.
	 */
	private static final Source BANK_OPTION = new Source("C_BankAccount", false,
			"C_Bank_ID,C_Currency_ID,IsActive");

	private static final Source BANK_BALANCE = new Source("C_BankAccount", false,
			"C_Bank_ID,C_Currency_ID,IsActive,CurrentBalance");

	private static final Source BANK_LABELED = new Source("C_BankAccount", false,
			"C_Bank_ID,C_Currency_ID,IsActive,AccountNo");

	private static final Source CURRENCY = new Source("C_Currency", true,
			"ISO_Code,StdPrecision,IsActive");

	private static final Source STATEMENT = new Source("C_BankStatement", false,
			"C_BankAccount_ID,DocStatus,IsActive");

	private static final Source STATEMENT_LINE = new Source("C_BankStatementLine", false,
			"C_BankStatement_ID,C_Payment_ID,C_Currency_ID,StatementLineDate,StmtAmt,IsActive,IsReversal,C_Charge_ID");

	private static final Source PAYMENT = new Source("C_Payment", false,
			"C_DocType_ID,C_BPartner_ID,C_Charge_ID,DocStatus,IsActive,IsReconciled,IsReceipt");

	private static final Source PAYMENT_TYPE = new Source("C_DocType", true,
			"IsBankTransfer");

	private static final Source PARTNER = new Source("C_BPartner", false,
			"Name,AD_OrgBP_ID");

	private static final Source FACT = new Source("Fact_Acct", false,
			"DateAcct,C_AcctSchema_ID,Account_ID,PostingType,AmtAcctCr,AmtAcctDr");

	private static final Source ACCOUNT = new Source("C_ElementValue", true,
			"EK_IncomeStatement,EK_ParentIncomeStatement");

	private static final Source INVOICE = new Source("C_Invoice", false,
			"GrandTotal,C_DocType_ID,IsSOTrx,IsActive,IsPaid,DocStatus,DateInvoiced,"
					+ "DateAcct,C_Currency_ID,C_ConversionType_ID,C_PaymentTerm_ID,"
					+ "IsPayScheduleValid");

	private static final Source INVOICE_TYPE = new Source("C_DocType", true,
			"DocBaseType");

	private static final Source TERM = new Source("C_PaymentTerm", true,
			"NetDays,NetDay,IsDueFixed,FixMonthCutoff,FixMonthDay,FixMonthOffset");

	private static final Source SCHEDULE = new Source("C_InvoicePaySchedule", false,
			"C_Invoice_ID,IsValid,IsActive,DueDate,DueAmt");

	private static final Source ALLOCATION = new Source("C_AllocationHdr", false,
			"DocStatus,C_Currency_ID,DateTrx");

	private static final Source ALLOCATION_LINE = new Source("C_AllocationLine", false,
			"C_AllocationHdr_ID,C_Invoice_ID,Amount,DiscountAmt,WriteOffAmt");

	private GeneralHomeMetrics() {
	}

	/**
	 * On input these are the requested sections; in a Snapshot they are the sections requested and
	 * also readable by the role.
	 */
	public record Access(boolean cash, boolean income, boolean receivables, boolean banks) {

	}

	/** Null ids mean no filter; empty ids match nothing. */
	public record Selection(Set<Integer> organizations, Set<Integer> accounts) {
		/**
		 * Set.copyOf keeps later caller changes out of the queries, while null survives the check;
		 * a null element inside a set makes Set.copyOf throw.
		 */
		public Selection {
			organizations = immutableIds(organizations);
			accounts = immutableIds(accounts);
		}
	}

	/** Null currency means the tenant accounting currency. Null accounts mean the automatic source. */
	public record BankSelection(String currency, Set<Integer> accounts) {
		public BankSelection {
			accounts = immutableIds(accounts);
		}
	}

	/**
	 * selectedByDefault is always true for organizations and comes from REAL_BANK for bank
	 * accounts; currency is set only for bank accounts.
	 */
	public record Option(int id, String name, boolean selectedByDefault, String currency) {
	}

	public record Options(List<Option> organizations, List<Option> accounts, List<String> currencies) {
	}

	/** Null cash values mark a past month without bank movements. */
	public record CashMonth(YearMonth month, BigDecimal receipts, BigDecimal payments,
			boolean forecast, boolean partial, LocalDate lastMovement) {
	}

	/**
	 * Amounts are credit minus debit, so revenue is positive and costs and expenses are normally
	 * negative.
	 */
	public record IncomeMonth(YearMonth month, BigDecimal revenue, BigDecimal costs,
			BigDecimal expenses, BigDecimal operating, BigDecimal ebitda) {
		/**
		 * Costs carry a negative sign, so adding gives the margin: revenue 1000 and costs -600
		 * give 400.
		 */
		public BigDecimal grossMargin() {
			return revenue.add(costs);
		}
	}

	/**
	 * The amount stays in the account's own currency and is not converted.
	 */
	public record BankBalance(int id, String name, String currency, BigDecimal amount) {
	}

	public record BankTotal(String currency, BigDecimal amount) {
	}

	/** Null values identify unavailable accounting or bank data. */
	public record Snapshot(String currency, List<CashMonth> cash, List<IncomeMonth> income,
			BigDecimal salesYtd, BigDecimal grossMarginYtd, BigDecimal ebitdaYtd,
			BigDecimal operatingYtd, BigDecimal overdueReceivables, BigDecimal bankBalance,
			List<BankBalance> banks, Map<String, BankTotal> bankTotals,
			IncomeMonth priorMonthComparable, IncomeMonth priorYearMonthComparable,
			BigDecimal priorSalesYtd, BigDecimal priorGrossMarginYtd,
			BigDecimal priorEbitdaYtd, BigDecimal priorOperatingYtd, Access readable) {
	}

	private record Source(String table, boolean shared, String fields) {
	}

	/**
	 * Client, role and context are resolved once per call and passed to every query builder.
	 */
	private record Scope(int client, MRole role, Properties context) {
	}

	private record Currency(int id, String iso, int precision) {
	}

	private record Accounting(int schema, Currency currency) {
	}

	/**
	 * full sums every day of the month; comparable sums only days up to the as-of day of month.
	 */
	private record MonthlyIncome(IncomeMonth full, IncomeMonth comparable) {
	}

	private record Income(List<IncomeMonth> months, IncomeMonth ytd,
			IncomeMonth priorYtd, IncomeMonth priorMonthComparable,
			IncomeMonth priorYearMonthComparable) {
	}

	/**
	 * totals is keyed by card key; accounts lists only the accounts of the card keyed bank.
	 */
	private record Banks(Map<String, BankTotal> totals, List<BankBalance> accounts) {
	}

	private record Trend(BigDecimal level, BigDecimal slope) {
	}

	/**
	 * Builds one bank card under key bank in the accounting currency, limited to the selected
	 * accounts, or to the automatic default accounts when those are null.
	 */
	public static Snapshot load(Properties ctx, Access access, LocalDate asOf, Selection selection) {
		return load(ctx, access, asOf, selection,
				Map.of("bank", new BankSelection(null, selection.accounts())));
	}

	public static Snapshot load(Properties ctx, Access access, LocalDate asOf, Selection selection,
			Map<String, BankSelection> bankSelections) {
		// scope throws SecurityException before the argument checks when the role does not match
		// the tenant.
		Scope scope = scope(ctx);
		// More than three bank cards are rejected together with a missing client or as-of date.
		if (scope.client() <= 0 || asOf == null || bankSelections.size() > 3) {
			throw new IllegalArgumentException("Falta una compañía, un período o una selección bancaria válida.");
		}
		try {
			var accounting = accounting(scope);
			var currency = accounting.currency();
			var orgs = selection.organizations();
			// Each requested section also needs table and column access for the role.
			var readable = new Access(
					access.cash() && readable(scope, STATEMENT_LINE, STATEMENT,
							PAYMENT, PAYMENT_TYPE, BANK_OPTION, PARTNER),
					access.income() && readable(scope, FACT, ACCOUNT),
					access.receivables() && readable(scope, INVOICE, INVOICE_TYPE,
							TERM, SCHEDULE, ALLOCATION, ALLOCATION_LINE),
					access.banks() && readable(scope, BANK, BANK_BALANCE, CURRENCY));
			// Unreadable sections yield empty lists or nulls, and readable records which ones were
			// computed, so the caller can tell no data from no access.
			var cash = readable.cash() ? cash(scope, currency, asOf, orgs) : List.<CashMonth>of();
			var income = readable.income() ? income(scope, accounting, asOf, orgs) : emptyIncome();
			var receivables = readable.receivables() ? overdue(scope, currency, asOf, orgs) : null;
			// An empty selection map skips the bank query entirely.
			var banks = readable.banks() && !bankSelections.isEmpty()
					? banks(scope, asOf, orgs, currency, bankSelections)
					: new Banks(Map.of(), List.of());
			var ytd = income.ytd();
			var priorYtd = income.priorYtd();
			// Only the card keyed bank fills bankBalance; other cards appear only in bankTotals.
			var primary = banks.totals().get("bank");
			return new Snapshot(currency.iso(), cash, income.months(),
					ytd == null ? null : ytd.revenue(),
					ytd == null ? null : ytd.grossMargin(),
					ytd == null ? null : ytd.ebitda(),
					ytd == null ? null : ytd.operating(),
					receivables, primary == null ? null : primary.amount(),
					banks.accounts(), banks.totals(),
					income.priorMonthComparable(), income.priorYearMonthComparable(),
					priorYtd == null ? null : priorYtd.revenue(),
					priorYtd == null ? null : priorYtd.grossMargin(),
					priorYtd == null ? null : priorYtd.ebitda(),
					priorYtd == null ? null : priorYtd.operating(), readable);
		} catch (SQLException failure) {
			// Any SQL failure, including a query timeout set in prepare, becomes one
			// AdempiereException for the whole snapshot.
			throw new AdempiereException(
					"No se pudieron leer los indicadores de Gerencia General.", failure);
		}
	}

	/**
	 * Each list is empty when the role cannot read its sources; the account and currency lists
	 * also require bank access.
	 */
	public static Options options(Properties ctx, Access access) {
		Scope scope = scope(ctx);
		try {
			var organizations = new ArrayList<Option>();
			if (scope.client() > 0 && readable(scope, ORGANIZATION)) {
				// Shared organization 0 is offered only when the role may access org 0 and its
				// record; selecting it filters to rows with AD_Org_ID 0.
				if (scope.role().isOrgAccess(0, false)
						&& scope.role().isRecordAccess(
								MTable.getTable_ID(ORGANIZATION.table()), 0, true)) {
					organizations.add(new Option(0, "Compartida (*)", true, null));
				}
				String sql = "SELECT o.AD_Org_ID,o.Name FROM (" + authorized(scope, ORGANIZATION)
						+ ") o WHERE o.IsActive='Y' AND o.AD_Org_ID>0 ORDER BY o.Name,o.AD_Org_ID";
				try (PreparedStatement ps = prepare(sql);
						ResultSet rs = ps.executeQuery()) {
					while (rs.next())
						organizations.add(new Option(rs.getInt(1), rs.getString(2), true, null));
				}
			}
			var accounts = new ArrayList<Option>();
			if (scope.client() > 0 && access.banks()
					&& readable(scope, BANK, BANK_BALANCE, CURRENCY)) {
				boolean showNumber = readable(scope, BANK_LABELED);
				// Columns are id, bank name with an optional last-four suffix, the REAL_BANK flag
				// as default selection, and currency ISO; rows sort by label, then id.
				String sql = "SELECT a.C_BankAccount_ID,b.Name" + accountSuffix(showNumber)
						+ "," + REAL_BANK + ",k.ISO_Code FROM ("
						+ authorized(scope, showNumber ? BANK_LABELED : BANK_OPTION)
						+ ") a JOIN (" + authorized(scope, BANK)
						+ ") b ON b.C_Bank_ID=a.C_Bank_ID JOIN ("
						+ authorized(scope, CURRENCY)
						+ ") k ON k.C_Currency_ID=a.C_Currency_ID WHERE a.IsActive='Y' "
						+ "AND b.IsActive='Y' AND b.BankType='B' ORDER BY 2,1";
				try (PreparedStatement ps = prepare(sql);
						ResultSet rs = ps.executeQuery()) {
					while (rs.next())
						accounts.add(new Option(rs.getInt(1), rs.getString(2), rs.getBoolean(3), rs.getString(4)));
				}
			}
			var currencies = new ArrayList<String>();
			if (access.banks() && readable(scope, CURRENCY)) {
				String sql = "SELECT DISTINCT k.ISO_Code FROM ("
						+ authorized(scope, CURRENCY)
						+ ") k WHERE k.IsActive='Y' ORDER BY 1";
				try (PreparedStatement ps = prepare(sql);
						ResultSet rs = ps.executeQuery()) {
					while (rs.next())
						currencies.add(rs.getString(1));
				}
			}
			return new Options(List.copyOf(organizations), List.copyOf(accounts), List.copyOf(currencies));
		} catch (SQLException failure) {
			throw new AdempiereException(
					"No se pudieron leer las opciones de Gerencia General.", failure);
		}
	}

	private static Scope scope(Properties ctx) {
		int client = Env.getAD_Client_ID(ctx);
		var role = MRole.get(ctx, Env.getAD_Role_ID(ctx), Env.getAD_User_ID(ctx), false);
		// Rejects a missing or inactive role and a role of another client, so every later query
		// runs for the role's own tenant.
		if (role == null || !role.isActive() || role.getAD_Client_ID() != client)
			throw new SecurityException("La compañía no corresponde al rol activo.");
		return new Scope(client, role, ctx);
	}

	/**
	 * Reads the tenant's first accounting schema and its currency, admitting a system currency of
	 * client 0; no row raises SQLException, which load wraps.
	 */
	private static Accounting accounting(Scope scope) throws SQLException {
		String sql = "SELECT s.C_AcctSchema_ID,k.C_Currency_ID,k.ISO_Code,k.StdPrecision"
				+ " FROM adempiere.AD_ClientInfo i"
				+ " JOIN adempiere.C_AcctSchema s ON s.C_AcctSchema_ID=i.C_AcctSchema1_ID"
				+ " AND s.AD_Client_ID=i.AD_Client_ID"
				+ " JOIN adempiere.C_Currency k ON k.C_Currency_ID=s.C_Currency_ID"
				+ " WHERE i.AD_Client_ID=? AND k.AD_Client_ID IN (0,i.AD_Client_ID)";
		try (PreparedStatement ps = prepare(sql, scope.client()); ResultSet rs = ps.executeQuery()) {
			if (!rs.next())
				throw new SQLException("Falta la moneda contable de la compañía.");
			return new Accounting(rs.getInt(1), new Currency(rs.getInt(2), rs.getString(3), rs.getInt(4)));
		}
	}

	/**
	 * Returns six actual months (five complete plus the current, partial one) followed by three
	 * forecast months, or an empty list when no movement falls in the window; an as-of in June
	 * gives January to June actuals and July to September forecasts.
	 */
	private static List<CashMonth> cash(Scope scope, Currency currency, LocalDate asOf, Set<Integer> orgs)
			throws SQLException {
		YearMonth current = YearMonth.from(asOf), start = current.minusMonths(COMPLETE_CASH_MONTHS);
		// Takes lines from the first day of the first month up to, but not including, midnight
		// after asOf, dropping inactive and reversed lines.
		String lineFilter = " AND x.StatementLineDate>=? AND x.StatementLineDate<?"
				+ " AND x.IsActive='Y' AND COALESCE(x.IsReversal,'N')='N'";
		// Counts reconciled, completed payments on completed statements whose line currency equals
		// both the account and the accounting currency, so no conversion is needed; receipts sum
		// positive lines, and payments negate negative lines, so both come out positive.
		String sql = "WITH flow AS ("
				+ "SELECT date_trunc('month',l.StatementLineDate)::date AS month_start,"
				+ " l.StatementLineDate::date AS movement_date,l.StmtAmt,p.IsReceipt FROM ("
				+ authorized(scope, STATEMENT_LINE) + lineFilter
				+ ") l JOIN (" + authorized(scope, STATEMENT)
				+ ") s ON s.C_BankStatement_ID=l.C_BankStatement_ID JOIN ("
				+ authorized(scope, BANK_OPTION)
				+ ") a ON a.C_BankAccount_ID=s.C_BankAccount_ID JOIN ("
				+ authorized(scope, PAYMENT) + selectionFilter("x.AD_Org_ID", orgs)
				+ ") p ON p.C_Payment_ID=l.C_Payment_ID JOIN ("
				+ authorized(scope, PARTNER)
				+ ") partner ON partner.C_BPartner_ID=p.C_BPartner_ID JOIN ("
				+ authorized(scope, PAYMENT_TYPE)
				+ ") d ON d.C_DocType_ID=p.C_DocType_ID WHERE s.IsActive='Y' "
				+ "AND s.DocStatus='CO' AND l.C_Currency_ID=a.C_Currency_ID "
				+ "AND a.C_Currency_ID=? AND p.IsActive='Y' "
				+ "AND p.DocStatus IN ('CO','CL') AND p.IsReconciled='Y' "
				+ "AND COALESCE(d.IsBankTransfer,'N')='N' "
				// Payments and lines with charges, intercompany partners and payment processors are left out.
				+ "AND COALESCE(p.C_Charge_ID,0)=0 AND COALESCE(l.C_Charge_ID,0)=0 "
				+ "AND COALESCE(partner.AD_OrgBP_ID,0)=0 "
				+ "AND upper(partner.Name) !~ 'TRANS[[:space:]]*BANK|GETNET|MERCADO[[:space:]]*PAGO|"
				+ "CORREDOR(A|ES)[[:space:]]+DE[[:space:]]+BOLSA' "
				+ "AND NOT EXISTS (SELECT 1 FROM adempiere.AD_Org own WHERE own.AD_Client_ID=p.AD_Client_ID "
				+ "AND own.IsActive='Y' AND " + entityName("own.Name") + "=" + entityName("partner.Name")
				+ ") AND ((p.IsReceipt='Y' AND l.StmtAmt>0) "
				+ "OR (p.IsReceipt='N' AND l.StmtAmt<0))) "
				+ "SELECT month_start,COALESCE(SUM(StmtAmt) FILTER(WHERE IsReceipt='Y'),0),"
				+ "COALESCE(-SUM(StmtAmt) FILTER(WHERE IsReceipt='N'),0),MAX(movement_date) FROM flow GROUP BY 1 ORDER BY 1";
		var actual = new LinkedHashMap<YearMonth, CashMonth>();
		// Parameters follow placeholder order: window start, exclusive end, accounting currency
		// id.
		try (PreparedStatement ps = prepare(sql, midnight(start.atDay(1)),
				midnight(asOf.plusDays(1)), currency.id()); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				YearMonth month = YearMonth.from(rs.getDate(1).toLocalDate());
				// Only the current month is flagged partial; lastMovement is the latest line date
				// within the month.
				actual.put(month, new CashMonth(month, rs.getBigDecimal(2),
						rs.getBigDecimal(3), false, month.equals(current), rs.getDate(4).toLocalDate()));
			}
		}
		// No movement anywhere in the window means no cash section rather than six null months.
		if (actual.isEmpty())
			return List.of();
		var result = new ArrayList<CashMonth>();
		for (YearMonth month = start; !month.isAfter(current); month = month.plusMonths(1)) {
			var recorded = actual.get(month);
			// Months without movements keep null amounts, which the trend skips.
			result.add(recorded == null
					? new CashMonth(month, null, null, false, month.equals(current), null)
					: recorded);
		}
		// The first five rows are the complete months; the partial current month stays out of the
		// trend.
		var complete = result.subList(0, COMPLETE_CASH_MONTHS);
		var receipts = trend(complete, CashMonth::receipts);
		var payments = trend(complete, CashMonth::payments);
		// Forecasts need trends for both receipts and payments; otherwise only actuals are
		// returned.
		if (receipts == null || payments == null)
			return List.copyOf(result);
		BigDecimal damp = DAMPING;
		// damp grows cumulatively: 0.65 + 0.4225 = 1.0725 for the first month, then 1.347125 and
		// 1.52563125, so each further month adds a smaller share of the slope.
		for (int i = 1; i <= FORECAST_MONTHS; i++) {
			damp = damp.add(DAMPING.pow(i + 1));
			// Forecast months are never partial and carry no last movement date.
			result.add(new CashMonth(current.plusMonths(i),
					estimate(receipts, damp, currency.precision()),
					estimate(payments, damp, currency.precision()), true, false, null));
		}
		return List.copyOf(result);
	}

	/**
	 * Normalizes a name column in SQL: upper-case, keep only A-Z and digits, then drop one
	 * trailing legal suffix; 'Norte S.A.' becomes NORTESA and then NORTE, so a partner matches an
	 * own organization with the same name.
	 */
	private static String entityName(String field) {
		return "regexp_replace(regexp_replace(upper(" + field + "),'[^A-Z0-9]','','g'),'(SPA|LIMITADA|LTDA|SA)$','')";
	}

	/**
	 * Reads actual postings of the primary schema to build the series and the year-to-date and
	 * prior-year-to-date totals.
	 */
	private static Income income(Scope scope, Accounting accounting, LocalDate asOf, Set<Integer> orgs)
			throws SQLException {
		YearMonth current = YearMonth.from(asOf);
		YearMonth first = current.minusMonths(INCOME_MONTHS - 1L);
		// priorJan is January of the previous year, and the query starts at the earlier of first
		// and priorJan; with an as-of in January, first is December two years back and comes
		// first, otherwise priorJan does.
		YearMonth priorJan = YearMonth.of(asOf.getYear() - 1, 1);
		YearMonth january = priorJan.plusYears(1);
		YearMonth start = first.isBefore(priorJan) ? first : priorJan;
		// Only days up to the as-of day of the month count as comparable.
		String sql = "WITH amounts AS ("
				+ "SELECT date_trunc('month',f.DateAcct)::date AS month_start, "
				+ "EXTRACT(day FROM f.DateAcct)<=? AS comparable, "
				+ "f.AmtAcctCr-f.AmtAcctDr AS amount, "
				+ "e.EK_IncomeStatement AS account_class,"
				+ "e.EK_ParentIncomeStatement AS segment FROM ("
				+ authorized(scope, FACT) + " AND x.C_AcctSchema_ID=? "
				+ "AND x.PostingType='A' AND x.DateAcct>=? AND x.DateAcct<?" + selectionFilter("x.AD_Org_ID", orgs)
				+ ") f JOIN (" + authorized(scope, ACCOUNT) + ") e "
				+ "ON e.C_ElementValue_ID=f.Account_ID WHERE e.EK_ParentIncomeStatement IS NOT NULL "
				// Include only Income Statement accounts; Balance-sheet accounts are excluded.
				+ "AND (e.EK_IncomeStatement IN ('01','02','20','21') OR "
				+ "e.EK_ParentIncomeStatement IN ('02','03'))) SELECT month_start,"
				+ incomeSums("") + "," + incomeSums("comparable AND ")
				+ " FROM amounts GROUP BY 1 ORDER BY 1";
		var byMonth = new LinkedHashMap<YearMonth, MonthlyIncome>();
		// Parameter order is as-of day of month for the comparable flag, schema id, range start
		// and exclusive end; columns 2-5 hold full sums and 6-9 comparable sums.
		try (PreparedStatement ps = prepare(sql, asOf.getDayOfMonth(), accounting.schema(),
				midnight(start.atDay(1)), midnight(asOf.plusDays(1))); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				YearMonth month = YearMonth.from(rs.getDate(1).toLocalDate());
				byMonth.put(month, new MonthlyIncome(incomePoint(month, rs, 2),
						incomePoint(month, rs, 6)));
			}
		}
		// No postings in the whole range yields the empty income section, whose null year-to-date
		// values reach Snapshot as null.
		if (byMonth.isEmpty())
			return emptyIncome();
		var series = new ArrayList<IncomeMonth>();
		IncomeMonth ytd = null, priorYtd = null;
		// Walks every month so gaps become zero months; one pass feeds the series, the
		// current-year total and the prior-year total.
		for (YearMonth month = start; !month.isAfter(current); month = month.plusMonths(1)) {
			var recorded = byMonth.get(month);
			var full = recorded == null ? noIncome(month) : recorded.full();
			if (!month.isBefore(first))
				series.add(full);
			if (!month.isBefore(january))
				ytd = sumIncome(ytd, full);
			// The prior-year total runs from priorJan to the same month a year back, and that last
			// month uses only comparable days; with an as-of on day 10, it ends with the first ten
			// days of the prior-year month.
			if (!month.isBefore(priorJan) && !month.isAfter(current.minusYears(1)))
				priorYtd = sumIncome(priorYtd, month.equals(current.minusYears(1)) && recorded != null
						? recorded.comparable() : full);
		}
		// The previous-month and same-month-last-year comparisons use comparable sums and are null
		// when that month had no postings.
		return new Income(List.copyOf(series), ytd, priorYtd,
				comparable(byMonth.get(current.minusMonths(1))),
				comparable(byMonth.get(current.minusYears(1))));
	}

	/**
	 * Produces four sums in column order: revenue (class 01), cost (class 02), ordinary expenses
	 * (segment 02, or segment 03 outside classes 20 and 21), and classes 20 and 21; filter
	 * prefixes each condition, so it must be empty or end with AND.
	 */
	private static String incomeSums(String filter) {
		return "COALESCE(SUM(amount) FILTER(WHERE " + filter + "account_class='01'),0),"
				+ "COALESCE(SUM(amount) FILTER(WHERE " + filter + "account_class='02'),0),"
				+ "COALESCE(SUM(amount) FILTER(WHERE " + filter + "(segment='02' OR "
				+ "(segment='03' AND account_class NOT IN ('20','21')))),0),"
				// Classes 20 and 21 are summed apart and kept out of EBITDA.
				+ "COALESCE(SUM(amount) FILTER(WHERE " + filter + "account_class IN ('20','21')),0)";
	}

	/** Reads revenue, cost, ordinary expenses and depreciation from four consecutive columns. */
	private static IncomeMonth incomePoint(YearMonth month, ResultSet rs, int firstColumn)
			throws SQLException {
		// With revenue 1000, cost -600, ordinary -200 and depreciation -50, EBITDA is 200,
		// operating is 150 and expenses are -250.
		BigDecimal revenue = rs.getBigDecimal(firstColumn), cost = rs.getBigDecimal(firstColumn + 1);
		BigDecimal ordinary = rs.getBigDecimal(firstColumn + 2), depreciation = rs.getBigDecimal(firstColumn + 3);
		BigDecimal ebitda = revenue.add(cost).add(ordinary);
		return new IncomeMonth(month, revenue, cost, ordinary.add(depreciation), ebitda.add(depreciation), ebitda);
	}

	/**
	 * Sums the open amount of sales invoices and credit memos due before asOf, in the accounting
	 * currency; the due date comes from valid pay schedules, one candidate per schedule, or from
	 * the payment term otherwise.
	 */
	private static BigDecimal overdue(Scope scope, Currency currency, LocalDate asOf, Set<Integer> orgs)
			throws SQLException {
		// Open amount of each overdue invoice or schedule, converted to the accounting currency.
		String sql = "WITH invoices AS (SELECT i.*, d.DocBaseType FROM ("
				+ authorized(scope, INVOICE) + " AND x.IsActive='Y' AND x.IsSOTrx='Y' "
				+ "AND x.IsPaid='N' AND x.DocStatus IN ('CO','CL') "
				+ "AND x.DateInvoiced<?" + selectionFilter("x.AD_Org_ID", orgs)
				+ ") i JOIN (" + authorized(scope, INVOICE_TYPE)
				+ ") d ON d.C_DocType_ID=i.C_DocType_ID WHERE d.DocBaseType IN ('ARI','ARC')), "
				+ "candidates AS MATERIALIZED (" + "SELECT i.*, COALESCE(s.C_InvoicePaySchedule_ID,0) "
				+ "AS schedule_id, CASE WHEN i.IsPayScheduleValid='Y' THEN s.DueDate "
				+ "ELSE adempiere.paymenttermduedate(t.C_PaymentTerm_ID,i.DateInvoiced::timestamptz) END AS due "
				+ "FROM invoices i LEFT JOIN (" + authorized(scope, SCHEDULE) + ") s "
				+ "ON i.IsPayScheduleValid='Y' AND s.C_Invoice_ID=i.C_Invoice_ID AND s.IsValid='Y' AND s.IsActive='Y' "
				+ "LEFT JOIN (" + authorized(scope, TERM) + ") t ON t.C_PaymentTerm_ID=i.C_PaymentTerm_ID "
				+ "WHERE (i.IsPayScheduleValid='Y' AND s.C_InvoicePaySchedule_ID IS NOT NULL) "
				+ "OR (i.IsPayScheduleValid<>'Y' AND t.C_PaymentTerm_ID IS NOT NULL)), "
				// Invoices with schedules or allocations hidden from the role are left out.
				+ "visible AS MATERIALIZED (SELECT DISTINCT c.C_Invoice_ID FROM candidates c "
				+ "WHERE c.due<? AND NOT EXISTS (SELECT 1 FROM adempiere.C_InvoicePaySchedule rs "
				+ "WHERE c.IsPayScheduleValid='Y' AND rs.C_Invoice_ID=c.C_Invoice_ID "
				+ "AND rs.AD_Client_ID=c.AD_Client_ID AND rs.IsValid='Y' "
				+ "AND rs.C_InvoicePaySchedule_ID NOT IN (SELECT C_InvoicePaySchedule_ID FROM ("
				+ authorized(scope, SCHEDULE) + ") v)) "
				+ "AND NOT EXISTS (SELECT 1 FROM adempiere.C_AllocationLine rl "
				+ "JOIN adempiere.C_AllocationHdr rh ON rh.C_AllocationHdr_ID=rl.C_AllocationHdr_ID "
				+ "WHERE rl.AD_Client_ID=c.AD_Client_ID AND rh.AD_Client_ID=c.AD_Client_ID "
				+ "AND rl.C_Invoice_ID=c.C_Invoice_ID AND rh.DocStatus IN ('CO','CL') "
				+ "AND (rl.C_AllocationLine_ID NOT IN (SELECT C_AllocationLine_ID FROM ("
				+ authorized(scope, ALLOCATION_LINE) + ") vl) "
				+ "OR rh.C_AllocationHdr_ID NOT IN (SELECT C_AllocationHdr_ID "
				+ "FROM (" + authorized(scope, ALLOCATION) + ") vh)))), "
				+ "overdue_raw AS MATERIALIZED (SELECT c.*, adempiere.invoiceOpen(c.C_Invoice_ID,c.schedule_id) AS raw "
				+ "FROM candidates c JOIN visible v ON v.C_Invoice_ID=c.C_Invoice_ID WHERE c.due<?), "
				+ "converted AS (SELECT "
				+ convert("c.raw", "c.C_Currency_ID", "c.DateAcct", "c.C_ConversionType_ID", "c.AD_Client_ID", "c.AD_Org_ID",
						currency.id())
				+ " AS amount FROM overdue_raw c WHERE c.raw IS DISTINCT FROM 0) "
				+ "SELECT COALESCE(SUM(amount),0), COUNT(*) FILTER(WHERE amount IS NULL) FROM converted";
		// Invoices must be dated before midnight after asOf and due strictly before asOf in both
		// visible and overdue_raw; when currencyConvert gave null for any amount, the second
		// column is non-zero and the result is null rather than an understated total.
		try (PreparedStatement ps = prepare(sql, midnight(asOf.plusDays(1)), midnight(asOf), midnight(asOf));
				ResultSet rs = ps.executeQuery()) {
			return rs.next() && rs.getLong(2) == 0 ? rs.getBigDecimal(1) : null;
		}
	}

	/**
	 * Each selection becomes one UNION ALL branch tagged with its key and target ISO, so one
	 * account can count in several cards.
	 */
	private static Banks banks(Scope scope, LocalDate asOf, Set<Integer> orgs,
			Currency accounting, Map<String, BankSelection> selections) throws SQLException {
		var clauses = new ArrayList<String>();
		var params = new ArrayList<Object>();
		// The cutoff placeholder comes first in the SQL text, so its parameter is added before the
		// per-card ones.
		params.add(midnight(asOf));
		for (var entry : selections.entrySet()) {
			var selection = entry.getValue();
			String iso = selection.currency() == null ? accounting.iso() : selection.currency();
			// Automatic branches take REAL_BANK default accounts already in the target currency;
			// explicit branches take the listed ids, which are converted to the target currency.
			clauses.add("SELECT ?::text AS card_key, ?::text AS iso, a.* FROM accounts a WHERE " + (selection.accounts() == null
					? "a.default_account AND a.source_iso=?" : matchingIds("a.account_id", selection.accounts())));
			params.add(entry.getKey());
			params.add(iso);
			// The automatic branch has a third placeholder for source_iso, so each card binds two
			// or three parameters.
			if (selection.accounts() == null)
				params.add(iso);
		}
		// A target ISO that is unknown or inactive leaves k null and its rows are skipped below;
		// balances are converted at the cutoff unless the currencies match or the balance is zero.
		String sql = "WITH cutoff AS (SELECT ?::timestamp AS balance_date), "
				+ "currencies AS (" + authorized(scope, CURRENCY) + "), "
				+ "accounts AS (SELECT a.C_BankAccount_ID AS account_id, b.Name,"
				+ "k.ISO_Code AS source_iso,k.C_Currency_ID AS source_currency,"
				+ "a.CurrentBalance, a.AD_Client_ID,a.AD_Org_ID,"
				+ REAL_BANK + " AS default_account "
				+ "FROM (" + authorized(scope, BANK_BALANCE) + selectionFilter("x.AD_Org_ID", orgs) + ") a "
				+ "JOIN (" + authorized(scope, BANK) + ") b ON b.C_Bank_ID=a.C_Bank_ID "
				+ "JOIN currencies k ON k.C_Currency_ID=a.C_Currency_ID "
				+ "WHERE a.IsActive='Y' AND b.IsActive='Y' AND b.BankType='B'), "
				+ "selected AS (" + String.join(" UNION ALL ", clauses) + ") "
				+ "SELECT a.card_key,k.ISO_Code,k.StdPrecision,a.account_id,a.Name,"
				+ "a.source_iso,a.CurrentBalance, CASE WHEN a.source_currency=k.C_Currency_ID "
				+ "OR a.CurrentBalance=0 THEN a.CurrentBalance ELSE a.CurrentBalance*(SELECT r.multiplier "
				+ "FROM adempiere.currencyrate_record(a.source_currency, k.C_Currency_ID,cutoff.balance_date::timestamptz,"
				+ "NULL,a.AD_Client_ID,a.AD_Org_ID,true,true) r) END FROM selected a CROSS JOIN cutoff "
				+ "LEFT JOIN currencies k ON k.ISO_Code=a.iso AND k.IsActive='Y' ORDER BY a.card_key,a.account_id";
		var totals = new LinkedHashMap<String, BankTotal>();
		var precisions = new LinkedHashMap<String, Integer>();
		// Every card starts with a null amount in its currency, so a card with no matching
		// accounts or an unknown currency stays null.
		selections.forEach((key, value) -> totals.put(key, new BankTotal(
				value.currency() == null ? accounting.iso() : value.currency(), null)));
		var primaryAccounts = new ArrayList<BankBalance>();
		try (PreparedStatement ps = prepare(sql, params.toArray()); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				String key = rs.getString(1), iso = rs.getString(2);
				if (iso == null)
					continue;
				// The first row of a card records its precision and starts from zero, and later
				// rows add to the running total; a null converted amount makes the total null for
				// good through addIfKnown.
				BigDecimal before = precisions.putIfAbsent(key, rs.getInt(3)) == null ? ZERO : totals.get(key).amount();
				totals.put(key, new BankTotal(iso, addIfKnown(before, rs.getBigDecimal(8))));
				// Only accounts of the bank card are listed, with their unconverted balances.
				if ("bank".equals(key))
					primaryAccounts.add(new BankBalance(rs.getInt(4), rs.getString(5),
							rs.getString(6), rs.getBigDecimal(7)));
			}
		}
		// Known totals are rounded half up to the target currency precision, so 1234.565 at
		// precision 2 gives 1234.57.
		totals.replaceAll((key, total) -> total.amount() == null ? total : new BankTotal(
				total.currency(), total.amount().setScale(precisions.get(key), RoundingMode.HALF_UP)));
		return new Banks(Collections.unmodifiableMap(totals), List.copyOf(primaryAccounts));
	}

	/**
	 * True only if every source's table exists and is readable by the role and every column from
	 * fields exists and is readable; the first failure ends the check.
	 */
	private static boolean readable(Scope scope, Source... sources) {
		for (var source : sources) {
			int tableId = MTable.getTable_ID(source.table());
			if (tableId <= 0 || !scope.role().isTableAccess(tableId, true))
				return false;
			for (String field : fields(source).split(",")) {
				int columnId = MColumn.getColumn_ID(source.table(), field);
				if (columnId <= 0 || !scope.role().isColumnAccess(tableId, columnId, true))
					return false;
			}
		}
		return true;
	}

	/**
	 * Returns subquery text over adempiere.table aliased x, selecting the fields with x. prefixes
	 * and ending in the role filter, so callers append further conditions with AND x.
	 */
	private static String authorized(Scope scope, Source source) {
		String table = source.table();
		String where = authorizedWhere(scope.context(), scope.role(), table, scope.client(), source.shared());
		return "SELECT x." + fields(source).replace(",", ",x.") + " FROM adempiere." + table + " x WHERE " + where;
	}

	/** Builds the role's row filter for the table with MRole's own access SQL. */
	static String authorizedWhere(Properties ctx, MRole role, String table, int client,
			boolean shared) {
		// Collects active, non-virtual columns with plain identifier names for the probe SELECT.
		var dictionary = MTable.get(ctx, MTable.getTable_ID(table));
		var policyFields = Arrays.stream(dictionary.getColumns(false))
				.filter(column -> column.isActive() && !column.isVirtualColumn())
				.map(X_AD_Column::getColumnName)
				.filter(column -> column.matches("[A-Za-z_][A-Za-z0-9_]*")).toList();
		// Shared sources also admit rows of client 0.
		String tenant = shared ? " IN (0," + client + ")" : "=" + client;
		String direct = nativeFilter(role, policyFields, table + " x", "x", tenant);
		// The filter is built a second time against the bare table name, with references to it
		// rewritten to alias x, and both versions are kept when they differ.
		String indirect = nativeFilter(role, policyFields, table, table, tenant)
				.replace(table + ".", "x.");
		// When the aliased and unaliased filters differ, both must hold.
		return direct.equals(indirect) ? direct : "(" + direct + ") AND (" + indirect + ")";
	}

	private static String nativeFilter(MRole role, List<String> fields, String source,
			String qualifier, String tenant) {
		String prefix = "SELECT " + fields.stream().map(field -> qualifier + "." + field)
				.collect(Collectors.joining(",")) + " FROM " + source + " WHERE ";
		// addAccessSQL receives a full SELECT whose WHERE starts with the tenant clause; the
		// substring keeps what follows the probe prefix, which assumes the returned text begins
		// with that same prefix.
		String sql = role.addAccessSQL(
				prefix + qualifier + ".AD_Client_ID" + tenant, qualifier, true, false);
		return sql.substring(prefix.length());
	}

	private static String fields(Source source) {
		// Client, org and key columns always come first; AD_Org is keyed by AD_Org_ID, which is
		// already listed, so no key is added for it.
		return "AD_Client_ID,AD_Org_ID,"
				+ ("AD_Org".equals(source.table()) ? "" : source.table() + "_ID,")
				+ source.fields();
	}

	private static String selectionFilter(String column, Set<Integer> ids) {
		// Null ids add nothing; otherwise matchingIds restricts the column.
		return ids == null ? "" : " AND " + matchingIds(column, ids);
	}

	private static String matchingIds(String column, Set<Integer> ids) {
		// Ids are integers written straight into the SQL, sorted so equal sets give the same text;
		// an empty set gives 1=0 and matches no row.
		return ids.isEmpty() ? "1=0" : column + " IN (" + String.join(",",
				ids.stream().sorted().map(String::valueOf).toList()) + ")";
	}

	private static Set<Integer> immutableIds(Set<Integer> ids) {
		// Null stays null and means no filter; empty matches nothing.
		return ids == null ? null : Set.copyOf(ids);
	}

	private static String convert(String amount, String from, String date, String type,
			String client, String org, int currency) {
		// Builds a currencyConvert call into the given target currency id at the given date.
		return "adempiere.currencyConvert(" + amount + "," + from + "," + currency + ","
				+ date + "::timestamptz," + type + "," + client + "," + org + ")";
	}

	private static String accountSuffix(boolean showNumber) {
		// Appends ' · ' and the last four characters of the trimmed account number; a blank or
		// null number adds nothing.
		return showNumber ? "||COALESCE(' · '||right(NULLIF(trim(a.AccountNo),''),4),'')" : "";
	}

	private static BigDecimal addIfKnown(BigDecimal left, BigDecimal right) {
		// A null on either side propagates, so one unknown amount makes the sum unknown.
		return left == null || right == null ? null : left.add(right);
	}

	// Level is the mean of the recent half; slope is the change between half means per half-span.
	private static Trend trend(List<CashMonth> history, Function<CashMonth, BigDecimal> amount) {
		// Null months are dropped, then the values are split in order; with an odd count the
		// recent half gets the extra value.
		var values = history.stream().map(amount).filter(java.util.Objects::nonNull).toList();
		if (values.size() < MINIMUM_FORECAST_MONTHS)
			return null;
		int earlierSize = values.size() / 2;
		var earlier = average(values.subList(0, earlierSize));
		var recent = average(values.subList(earlierSize, values.size()));
		// Receipts 100, 120, 110, 130, 140 give an earlier mean of 110, a recent mean of 126.67, a
		// distance of 2.5 and a slope of 6.67; the first forecast is 126.67 + 6.67 * 1.0725, about
		// 133.82.
		var distance = BigDecimal.valueOf(values.size()).divide(BigDecimal.valueOf(2));
		return new Trend(recent, recent.subtract(earlier).divide(distance, MathContext.DECIMAL128));
	}

	private static BigDecimal average(List<BigDecimal> values) {
		// Divides the exact sum with 34-digit precision; trend always passes at least two values.
		return values.stream().reduce(ZERO, BigDecimal::add)
				.divide(BigDecimal.valueOf(values.size()), MathContext.DECIMAL128);
	}

	private static BigDecimal estimate(Trend trend, BigDecimal damp, int precision) {
		// Negative projections are floored at zero, then rounded to the currency precision.
		return trend == null ? null : trend.level().add(trend.slope().multiply(damp))
				.max(ZERO).setScale(precision, RoundingMode.HALF_UP);
	}

	private static Income emptyIncome() {
		// Used when the income section is unreadable or has no postings.
		return new Income(List.of(), null, null, null, null);
	}

	private static IncomeMonth noIncome(YearMonth month) {
		return new IncomeMonth(month, ZERO, ZERO, ZERO, ZERO, ZERO);
	}

	private static IncomeMonth comparable(MonthlyIncome month) {
		return month == null ? null : month.comparable();
	}

	private static IncomeMonth sumIncome(IncomeMonth left, IncomeMonth right) {
		// The first month becomes the running total unchanged; each result carries the month last
		// added.
		if (left == null)
			return right;
		return new IncomeMonth(right.month(), left.revenue().add(right.revenue()),
				left.costs().add(right.costs()), left.expenses().add(right.expenses()),
				left.operating().add(right.operating()), left.ebitda().add(right.ebitda()));
	}

	private static Timestamp midnight(LocalDate date) {
		// Start of day in the JVM default time zone; callers pass asOf.plusDays(1) to get an
		// exclusive upper bound.
		return Timestamp.valueOf(date.atStartOfDay());
	}

	private static PreparedStatement prepare(String sql, Object... params) throws SQLException {
		var statement = DB.prepareStatement(sql, null);
		try {
			// Every query is capped at 35 seconds, and a timeout surfaces as SQLException.
			statement.setQueryTimeout(35);
			for (int i = 0; i < params.length; i++)
				statement.setObject(i + 1, params[i]);
			return statement;
		} catch (SQLException | RuntimeException failure) {
			// Closes the statement when binding fails, before any caller's try-with-resources owns
			// it.
			statement.close();
			throw failure;
		}
	}
}
