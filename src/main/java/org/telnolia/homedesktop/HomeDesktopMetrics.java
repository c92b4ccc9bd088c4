/*
 * Builds a snapshot of home-desktop indicators for one client on one day: month-to-date sales and
 * margin against the matching span of the prior month, open and overdue receivables and payables
 * with aging, late sales orders, bank and cash balances, unreconciled payments, the latest bank
 * statement date and revenue against budget. load checks the input, resolves role and accounting
 * currency into a Scope, then runs each loader only when its Access flag is set. Each loader
 * writes into the shared Snapshot. Loaders that convert amounts return how many could not be
 * converted, and load sums these into the projection status.
 */
package org.telnolia.homedesktop;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MRole;
import org.compiere.util.DB;
import org.compiere.util.Env;

public final class HomeDesktopMetrics {

  /**
   * Permission flags that decide which loaders load runs. statementDate only takes effect when
   * reconciliation is also set.
   */
  public record Access(boolean sales, boolean margin, boolean orders, boolean receivables,
      boolean payables, boolean liquidity, boolean reconciliation, boolean organizations,
      boolean budget, boolean statementDate) {}

  /**
   * Result filled in place by the loaders. Amounts start at ZERO so loaders can add to them
   * without null checks. budgetActual, budgetPlan, oldestOrder and lastStatement stay null when
   * nothing was found or the loader was skipped.
   */
  public static final class Snapshot {
    public LocalDate asOf;
    public String currency;
    public BigDecimal sales = ZERO;
    public BigDecimal priorSales = ZERO;
    public BigDecimal netSalesForMargin = ZERO;
    public BigDecimal margin = ZERO;
    public BigDecimal priorMargin = ZERO;
    public boolean marginAvailable;
    public boolean priorMarginAvailable;
    public BigDecimal openReceivables = ZERO;
    public BigDecimal overdueReceivables = ZERO;
    public BigDecimal openPayables = ZERO;
    public BigDecimal overduePayables = ZERO;
    public BigDecimal topThreeOverdue = ZERO;
    public BigDecimal bankBalance = ZERO;
    public BigDecimal cashBalance = ZERO;
    public BigDecimal inTransit = ZERO;
    public BigDecimal budgetActual;
    public BigDecimal budgetPlan;
    public int overdueReceivableDocuments;
    public int overduePayableDocuments;
    public int overdueOrders;
    public LocalDate oldestOrder;
    public int unreconciledPayments;
    public final Set<Integer> unreconciledPaymentIds = new LinkedHashSet<>();
    public LocalDate lastStatement;
    /**
     * Overdue receivables by days past due: 1 to 30, 31 to 60, 61 to 90, and over 90.
     */
    public final BigDecimal[] aging = {ZERO, ZERO, ZERO, ZERO};
    public boolean projectionComplete;
    public String projectionStatus;
    public final Map<String, BigDecimal> salesByOrganization = new LinkedHashMap<>();
    public final Map<LocalDate, BigDecimal> dailySales = new LinkedHashMap<>();
    public final List<CashPoint> projection = new ArrayList<>();
    public final Set<Integer> overdueCustomers = new LinkedHashSet<>();
    public final Set<Integer> overdueVendors = new LinkedHashSet<>();
    public final Set<Integer> overdueSalesOrders = new LinkedHashSet<>();

    /**
     * Starting cash for the projection: bank plus cash plus the signed sum of unreconciled
     * payments. For example, 1000 in banks, 200 in cash and -50 in transit gives 1150.
     */
    public BigDecimal openingBalance() {
      return bankBalance.add(cashBalance).add(inTransit);
    }
  }

  /**
   * Expected receipts and disbursements on one due day, with the invoice IDs behind them. Only
   * loadOpen creates these, through computeIfAbsent, so there is one per day.
   */
  public static final class CashPoint {
    public final LocalDate day;
    public BigDecimal receipts = ZERO;
    public BigDecimal disbursements = ZERO;
    public final Set<Integer> customerInvoices = new LinkedHashSet<>();
    public final Set<Integer> vendorInvoices = new LinkedHashSet<>();

    private CashPoint(LocalDate day) {
      this.day = day;
    }
  }

  public static Snapshot load(Properties ctx, Access access, LocalDate asOf, int days) {
    int client = Env.getAD_Client_ID(ctx);
    // The window must be 1 to 120 days. A missing client ID, shown as zero or less, is rejected
    // before any query runs.
    if (client <= 0 || asOf == null || days < 1 || days > 120) throw new IllegalArgumentException("Falta una compañía o un período válido.");
    Snapshot result = new Snapshot();
    result.asOf = asOf;
    try {
      Scope scope = scope(ctx, client, result);
      if (access.sales() || access.margin() || access.organizations()) loadSales(scope, result, access);
      int missing = 0;
      if (access.receivables() || access.payables()) missing += loadOpen(scope, result, access, days);
      if (access.orders()) loadOrders(scope, result);
      if (access.liquidity()) missing += loadLiquidity(scope, result);
      if (access.reconciliation()) {
        missing += loadReconciliation(scope, result, access.liquidity());
        if (access.statementDate()) loadStatementDate(scope, result);
      }
      if (access.budget()) loadBudget(scope, result);
      // The projection counts as complete only when every input it depends on was loaded and no
      // amount or due date was left out.
      result.projectionComplete = access.liquidity() && access.receivables() && access.payables()
          && access.reconciliation() && missing == 0;
      result.projectionStatus = missing == 0 ? "Proyección según vencimientos registrados"
          : "Proyección incompleta · " + missing + " importes o vencimientos sin respaldo";
      return result;
    } catch (SQLException e) {
      throw new AdempiereException("No se pudieron leer los indicadores del escritorio.", e);
    }
  }

  /**
   * Client, ID of its first accounting schema, that schema's currency, and the role used to
   * restrict every query.
   */
  private record Scope(int client, int schema, int currency, MRole role) {}

  private static Scope scope(Properties ctx, int client, Snapshot result) throws SQLException {
    MRole role = MRole.get(ctx, Env.getAD_Role_ID(ctx), Env.getAD_User_ID(ctx), false);
    // The role must be active and belong to the same client. Otherwise the role's access rules
    // would not match the rows being read.
    if (role == null || !role.isActive() || role.getAD_Client_ID() != client)
      throw new SecurityException("La compañía no corresponde al rol activo.");
    String sql = "SELECT a.C_AcctSchema_ID,k.C_Currency_ID,k.ISO_Code"
        + " FROM adempiere.AD_ClientInfo c"
        + " JOIN adempiere.C_AcctSchema a ON a.C_AcctSchema_ID=c.C_AcctSchema1_ID"
        + " JOIN adempiere.C_Currency k ON k.C_Currency_ID=a.C_Currency_ID"
        + " WHERE c.AD_Client_ID=?";
    try (PreparedStatement ps = prepare(sql, client); ResultSet rs = ps.executeQuery()) {
      // Without a row there is no target currency for the conversions, so the whole load fails
      // through the SQLException path.
      if (!rs.next()) throw new SQLException("Falta la moneda contable de la compañía.");
      result.currency = rs.getString(3);
      return new Scope(client, rs.getInt(1), rs.getInt(2), role);
    }
  }

  private static void loadSales(Scope s, Snapshot r, Access access) throws SQLException {
    LocalDate current = r.asOf.withDayOfMonth(1);
    LocalDate previous = current.minusMonths(1);
    // Compares the same number of days in both months. On day 15 the prior window ends before the
    // previous month's 16th day. On day 31 after a 29-day month, the cap of 29 days makes the
    // window cover that whole month.
    LocalDate priorEnd = previous.plusDays(Math.min(r.asOf.getDayOfMonth(), previous.lengthOfMonth()));
    String invoice = scoped(s, "SELECT x.C_Invoice_ID FROM C_Invoice x WHERE x.AD_Client_ID="
        + s.client(), "x");
    String lines = scoped(s, "SELECT x.C_InvoiceLine_ID FROM C_InvoiceLine x WHERE x.AD_Client_ID="
        + s.client(), "x");
    // Margin is computed only when the schema currency equals INVOICE_DETAIL_BASE_CURRENCY. In
    // every other case the cost columns are constant zeros, and both margin flags end up false.
    boolean comparableCost = access.margin() && s.currency() == INVOICE_DETAIL_BASE_CURRENCY;
    String cost = comparableCost
        ? "SUM(d.LineCost),COUNT(*) FILTER (WHERE d.LineCost IS NULL)" : "0,0";
    // Keeps an invoice only if all of its active lines pass the role's line filter, so a partly
    // hidden invoice is dropped entirely. Rows are grouped by day and organization. The two date
    // ranges fetch the prior and current windows in one query, each with an exclusive end.
    String sql = "SELECT d.DateInvoiced::date,d.AD_Org_ID,o.Name,SUM(d.CalculatedNetAmt),"
        + cost + " FROM adempiere.RJC_InvoiceDetail d"
        + " LEFT JOIN adempiere.AD_Org o ON o.AD_Org_ID=d.AD_Org_ID"
        + " WHERE d.AD_Client_ID=? AND d.IsSOTrx='Y' AND d.C_Invoice_ID IN (" + invoice + ")"
        + " AND NOT EXISTS (SELECT 1 FROM adempiere.C_InvoiceLine l"
        + " WHERE l.C_Invoice_ID=d.C_Invoice_ID AND l.AD_Client_ID=d.AD_Client_ID"
        + " AND l.IsActive='Y' AND l.C_InvoiceLine_ID NOT IN (" + lines + "))"
        + " AND ((d.DateInvoiced>=? AND d.DateInvoiced<?)"
        + " OR (d.DateInvoiced>=? AND d.DateInvoiced<?))"
        + " GROUP BY 1,2,3 ORDER BY 1,2";
    boolean allCosts = true;
    boolean priorCosts = true;
    boolean hasPrior = false;
    boolean hasCurrent = false;
    try (PreparedStatement ps = prepare(sql, s.client(), time(previous), time(priorEnd),
        time(current), time(r.asOf.plusDays(1))); ResultSet rs = ps.executeQuery()) {
      while (rs.next()) {
        LocalDate day = rs.getDate(1).toLocalDate();
        BigDecimal sales = rs.getBigDecimal(4);
        // A null net total means the day's figures are unknown. The day is skipped, and margin for
        // its period is marked unavailable.
        if (sales == null) {
          if (day.isBefore(current)) priorCosts = false;
          else allCosts = false;
          continue;
        }
        // A null cost sum counts as zero here. A group with any null line cost still clears the
        // margin flag through column 6.
        BigDecimal margin = sales.subtract(zero(rs.getBigDecimal(5)));
        if (!day.isBefore(current)) {
          hasCurrent = true;
          r.sales = r.sales.add(sales);
          r.netSalesForMargin = r.netSalesForMargin.add(sales);
          r.margin = r.margin.add(margin);
          if (access.sales()) r.dailySales.merge(day, sales, BigDecimal::add);
          if (access.organizations()) {
            String name = rs.getString(3);
            // An organization without a name is listed under a generated label with its ID, so its
            // sales still show.
            r.salesByOrganization.merge(name == null ? "Organización " + rs.getInt(2) : name, sales,
                BigDecimal::add);
          }
          if (rs.getInt(6) > 0) allCosts = false;
        } else {
          hasPrior = true;
          if (rs.getInt(6) > 0) priorCosts = false;
          r.priorSales = r.priorSales.add(sales);
          r.priorMargin = r.priorMargin.add(margin);
        }
      }
    }
    r.marginAvailable = comparableCost && hasCurrent && allCosts;
    r.priorMarginAvailable = comparableCost && hasPrior && priorCosts;
  }

  private static int loadOpen(Scope s, Snapshot r, Access access, int days) throws SQLException {
    String invoice = scoped(s, "SELECT x.C_Invoice_ID FROM C_Invoice x WHERE x.AD_Client_ID="
        + s.client(), "x");
    String allowed = access.receivables() && access.payables() ? ""
        : access.receivables() ? " AND i.IsSOTrx='Y'" : " AND i.IsSOTrx='N'";
    // Converts each open amount to the schema currency at the invoice's accounting date. The only
    // placeholder inside CONVERT is the target currency, and it is bound last.
    String convert = CONVERT.formatted("o.raw", "o.C_Currency_ID", "o.DateAcct",
        "o.C_ConversionType_ID", "o.AD_Client_ID", "o.AD_Org_ID");
    // MATERIALIZED calcula el saldo abierto una sola vez por factura.
    String sql = "WITH o AS MATERIALIZED (SELECT i.C_Invoice_ID,i.C_BPartner_ID,i.IsSOTrx,i.DueDate::date AS due,"
        + "i.C_Currency_ID,i.DateAcct,i.C_ConversionType_ID,i.AD_Client_ID,i.AD_Org_ID,"
        + "adempiere.invoiceOpen(i.C_Invoice_ID,COALESCE(i.C_InvoicePaySchedule_ID,0)) AS raw"
        + " FROM adempiere.C_Invoice_v i WHERE i.AD_Client_ID=? AND i.IsActive='Y'"
        + " AND i.IsPaid='N' AND i.DocStatus IN ('CO','CL')"
        + " AND i.DocBaseType IN ('ARI','ARC','API','APC') AND i.DateInvoiced<?"
        + " AND i.C_Invoice_ID IN (" + invoice + ")" + allowed + ")"
        + " SELECT o.C_Invoice_ID,o.C_BPartner_ID,o.IsSOTrx,o.due,"
        + convert + " FROM o WHERE o.raw IS DISTINCT FROM 0";
    Set<Integer> receivableDocuments = new HashSet<>(), payableDocuments = new HashSet<>();
    Map<Integer, BigDecimal> partnerTotals = new LinkedHashMap<>();
    Map<LocalDate, CashPoint> points = new TreeMap<>();
    int missing = 0;
    // Binding order follows the placeholders: client, the exclusive invoice-date cutoff of the day
    // after asOf, then the currency inside CONVERT.
    try (PreparedStatement ps = prepare(sql, s.client(), time(r.asOf.plusDays(1)), s.currency());
        ResultSet rs = ps.executeQuery()) {
      while (rs.next()) {
        Date dueValue = rs.getDate(4);
        BigDecimal amount = rs.getBigDecimal(5);
        // A missing due date or a failed conversion drops the invoice from every total. It is
        // counted so the projection can be flagged as incomplete.
        if (dueValue == null || amount == null) { missing++; continue; }
        LocalDate due = dueValue.toLocalDate();
        boolean sales = "Y".equals(rs.getString(3));
        if (sales) {
          r.openReceivables = r.openReceivables.add(amount);
        } else {
          r.openPayables = r.openPayables.add(amount);
        }
        // Due strictly before asOf counts as overdue. An invoice due on asOf itself goes into the
        // projection instead.
        if (due.isBefore(r.asOf)) {
          if (sales) {
            r.overdueCustomers.add(rs.getInt(1));
            r.overdueReceivables = r.overdueReceivables.add(amount);
            // Only invoices with a positive balance count as overdue documents, so credit notes
            // lower the amounts but not the counts.
            if (amount.signum() > 0) receivableDocuments.add(rs.getInt(1));
            partnerTotals.merge(rs.getInt(2), amount, BigDecimal::add);
            long age = ChronoUnit.DAYS.between(due, r.asOf);
            // Age is in whole days past due. For example, an invoice due 45 days before asOf falls
            // into band 1.
            int band = age <= 30 ? 0 : age <= 60 ? 1 : age <= 90 ? 2 : 3;
            r.aging[band] = r.aging[band].add(amount);
          } else {
            r.overdueVendors.add(rs.getInt(1));
            r.overduePayables = r.overduePayables.add(amount);
            if (amount.signum() > 0) payableDocuments.add(rs.getInt(1));
          }
        } else if (due.isBefore(r.asOf.plusDays(days))) {
          CashPoint p = points.computeIfAbsent(due, CashPoint::new);
          if (sales) {
            p.receipts = p.receipts.add(amount);
            p.customerInvoices.add(rs.getInt(1));
          }
          else {
            p.disbursements = p.disbursements.add(amount);
            p.vendorInvoices.add(rs.getInt(1));
          }
        }
      }
    }
    r.overdueReceivableDocuments = receivableDocuments.size();
    r.overduePayableDocuments = payableDocuments.size();
    // Sums the three largest positive overdue totals per business partner. Partners whose balance
    // is zero or negative are left out.
    r.topThreeOverdue = partnerTotals.values().stream().filter(n -> n.signum() > 0)
        .sorted(Comparator.reverseOrder()).limit(3).reduce(ZERO, BigDecimal::add);
    // The TreeMap is keyed by day, so projection points come out in date order.
    r.projection.addAll(points.values());
    return missing;
  }

  private static void loadOrders(Scope s, Snapshot r) throws SQLException {
    String orders = scoped(s, "SELECT x.C_Order_ID FROM C_Order x WHERE x.AD_Client_ID="
        + s.client(), "x");
    String lines = scoped(s, "SELECT x.C_OrderLine_ID FROM C_OrderLine x WHERE x.AD_Client_ID="
        + s.client(), "x");
    // One row per completed sales order that has an active product line promised before asOf and
    // not fully delivered. MIN gives that order's earliest late promise date, which cannot be null
    // because of the DatePromised filter.
    String sql = "SELECT o.C_Order_ID,MIN(l.DatePromised)"
        + " FROM adempiere.C_Order o JOIN adempiere.C_OrderLine l"
        + " ON l.C_Order_ID=o.C_Order_ID AND l.AD_Client_ID=o.AD_Client_ID"
        + " WHERE o.AD_Client_ID=? AND o.IsActive='Y' AND o.IsSOTrx='Y'"
        + " AND o.DocStatus='CO' AND l.IsActive='Y' AND l.M_Product_ID IS NOT NULL"
        + " AND l.DatePromised<? AND l.QtyOrdered>COALESCE(l.QtyDelivered,0)"
        + " AND o.C_Order_ID IN (" + orders + ") AND l.C_OrderLine_ID IN (" + lines + ")"
        + " GROUP BY o.C_Order_ID";
    try (PreparedStatement ps = prepare(sql, s.client(), time(r.asOf)); ResultSet rs = ps.executeQuery()) {
      while (rs.next()) {
        r.overdueSalesOrders.add(rs.getInt(1));
        LocalDate day = rs.getDate(2).toLocalDate();
        if (r.oldestOrder == null || day.isBefore(r.oldestOrder)) r.oldestOrder = day;
      }
    }
    r.overdueOrders = r.overdueSalesOrders.size();
  }

  private static int loadLiquidity(Scope s, Snapshot r) throws SQLException {
    int missing = 0;
    // Runs the same query twice, once for bank accounts and once for cash books, each with its own
    // table and balance column.
    for (boolean bank : new boolean[] {true, false}) {
      String table = bank ? "C_BankAccount" : "C_CashBook";
      String field = bank ? "CurrentBalance" : "EndingBalance";
      // Multiplies the balance by the rate to the schema currency at asOf. If no rate exists the
      // product is null, and that row is counted as missing.
      String convert = "x." + field + " * (SELECT multiplier FROM"
          + " adempiere.currencyrate_record(x.C_Currency_ID,?,?::timestamp with time zone,"
          + "NULL,x.AD_Client_ID,x.AD_Org_ID,true,true))";
      String sql = scoped(s, "SELECT " + convert + " FROM " + table + " x"
          + " WHERE x.AD_Client_ID=? AND x.IsActive='Y' AND x." + field + "<>0", "x");
      // Bound in placeholder order: target currency and date inside the rate call, then client.
      try (PreparedStatement ps = prepare(sql, s.currency(), time(r.asOf), s.client());
          ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          BigDecimal amount = rs.getBigDecimal(1);
          if (amount == null) missing++;
          else if (bank) r.bankBalance = r.bankBalance.add(amount);
          else r.cashBalance = r.cashBalance.add(amount);
        }
      }
    }
    return missing;
  }

  private static int loadReconciliation(Scope s, Snapshot r, boolean includeBalances) throws SQLException {
    String payments = scoped(s, "SELECT x.C_Payment_ID FROM C_Payment x WHERE x.AD_Client_ID="
        + s.client(), "x");
    String accounts = scoped(s, "SELECT x.C_BankAccount_ID FROM C_BankAccount x WHERE x.AD_Client_ID="
        + s.client() + " AND x.IsActive='Y'", "x");
    // Receipts add and payments subtract. When balances are not needed the amount is the literal
    // 0, so such rows are never counted as missing.
    String converted = includeBalances
        ? CONVERT.formatted("CASE WHEN p.IsReceipt='Y' THEN p.PayAmt ELSE -p.PayAmt END",
            "p.C_Currency_ID", "p.DateAcct", "p.C_ConversionType_ID", "p.AD_Client_ID", "p.AD_Org_ID")
        : "0";
    // Selects completed payments up to asOf that are not linked to a cash book and not yet on a
    // completed bank statement line. The bank-account filter applies only when balances are being
    // summed.
    String sql = "SELECT p.C_Payment_ID," + converted +
        " FROM adempiere.C_Payment p WHERE p.AD_Client_ID=? AND p.IsActive='Y'"
        + " AND p.DocStatus IN ('CO','CL') AND p.IsReconciled='N' AND p.DateAcct<?"
        + " AND COALESCE(p.C_CashBook_ID,0)=0 AND p.C_Payment_ID IN (" + payments + ")"
        + (includeBalances ? " AND p.C_BankAccount_ID IN (" + accounts + ")" : "")
        + " AND NOT EXISTS (SELECT 1 FROM adempiere.C_BankStatementLine bl"
        + " JOIN adempiere.C_BankStatement bs ON bs.C_BankStatement_ID=bl.C_BankStatement_ID"
        + " WHERE bl.C_Payment_ID=p.C_Payment_ID AND bl.AD_Client_ID=p.AD_Client_ID"
        + " AND bl.IsActive='Y' AND bs.IsActive='Y' AND bs.DocStatus IN ('CO','CL'))";
    // With balances, the currency placeholder comes first because it sits in the SELECT list ahead
    // of the WHERE clause.
    Object[] args = includeBalances
        ? new Object[] {s.currency(), s.client(), time(r.asOf.plusDays(1))}
        : new Object[] {s.client(), time(r.asOf.plusDays(1))};
    int missing = 0;
    try (PreparedStatement ps = prepare(sql, args); ResultSet rs = ps.executeQuery()) {
      while (rs.next()) {
        r.unreconciledPaymentIds.add(rs.getInt(1));
        BigDecimal offset = rs.getBigDecimal(2);
        if (offset == null) missing++;
        else r.inTransit = r.inTransit.add(offset);
      }
      r.unreconciledPayments = r.unreconciledPaymentIds.size();
    }
    return missing;
  }

  private static void loadStatementDate(Scope s, Snapshot r) throws SQLException {
    String statements = scoped(s,
        "SELECT x.C_BankStatement_ID FROM C_BankStatement x WHERE x.AD_Client_ID="
            + s.client() + " AND x.IsActive='Y'",
        "x");
    // An aggregate without GROUP BY always returns one row. MAX is null when no statement matches,
    // which leaves lastStatement null.
    String latest = "SELECT MAX(b.StatementDate)::date FROM adempiere.C_BankStatement b"
        + " WHERE b.AD_Client_ID=? AND b.StatementDate<? AND b.DocStatus IN ('CO','CL')"
        + " AND b.C_BankStatement_ID IN (" + statements + ")";
    try (PreparedStatement ps = prepare(latest, s.client(), time(r.asOf.plusDays(1)));
        ResultSet rs = ps.executeQuery()) {
      if (rs.next()) {
        Date date = rs.getDate(1);
        r.lastStatement = date == null ? null : date.toLocalDate();
      }
    }
  }

  private static void loadBudget(Scope s, Snapshot r) throws SQLException {
    String facts = scoped(s, "SELECT x.Fact_Acct_ID FROM Fact_Acct x WHERE x.AD_Client_ID="
        + s.client(), "x");
    // El plan solo toma el presupuesto primario.
    String sql = "SELECT SUM(f.AmtAcctCr-f.AmtAcctDr) FILTER(WHERE f.PostingType='A'),"
        + "SUM(f.AmtAcctCr-f.AmtAcctDr) FILTER(WHERE f.PostingType='B') FROM adempiere.Fact_Acct f"
        + " JOIN adempiere.C_ElementValue e ON e.C_ElementValue_ID=f.Account_ID"
        + " WHERE f.AD_Client_ID=? AND f.C_AcctSchema_ID=? AND e.AccountType='R'"
        + " AND f.IsActive='Y' AND f.DateAcct>=? AND f.DateAcct<?"
        + " AND f.Fact_Acct_ID IN (" + facts + ")"
        + " AND (f.PostingType='A' OR (f.PostingType='B' AND f.GL_Budget_ID IN"
        + " (SELECT b.GL_Budget_ID FROM adempiere.GL_Budget b"
        + " WHERE b.AD_Client_ID=f.AD_Client_ID AND b.IsActive='Y' AND b.IsPrimary='Y')))";
    try (PreparedStatement ps = prepare(sql, s.client(), s.schema(), time(r.asOf.withDayOfMonth(1)),
        time(r.asOf.plusDays(1))); ResultSet rs = ps.executeQuery()) {
      if (rs.next()) {
        r.budgetActual = rs.getBigDecimal(1);
        r.budgetPlan = rs.getBigDecimal(2);
      }
    }
  }

  /**
   * Lets the role's access rules narrow a subquery by the given alias. The loaders use the result
   * as an IN filter, so the main queries only see rows the role may read.
   */
  private static String scoped(Scope scope, String sql, String alias) {
    return scope.role().addAccessSQL(sql, alias, true, false);
  }

  /**
   * Binds values by position in the order given. If binding fails the statement is closed before
   * the exception is rethrown. On success the caller owns the statement and closes it with
   * try-with-resources.
   */
  private static PreparedStatement prepare(String sql, Object... values) throws SQLException {
    PreparedStatement ps = DB.prepareStatement(sql, null);
    try {
      ps.setQueryTimeout(35);
      for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
      return ps;
    } catch (SQLException | RuntimeException e) {
      ps.close();
      throw e;
    }
  }

  /**
   * Midnight at the start of the day. Callers pass the day after asOf as an exclusive bound, so
   * all of asOf is included.
   */
  private static Timestamp time(LocalDate value) {
    return Timestamp.valueOf(value.atStartOfDay());
  }

  private static BigDecimal zero(BigDecimal value) {
    return value == null ? ZERO : value;
  }

  private HomeDesktopMetrics() {}

  private static final BigDecimal ZERO = BigDecimal.ZERO;

  private static final int INVOICE_DETAIL_BASE_CURRENCY = 228;

  /**
   * Placeholders are filled in as amount, source currency, date, conversion type, client and
   * organization. The one remaining ? is the target currency, which is bound at execution.
   */
  private static final String CONVERT =
      "adempiere.currencyConvert(%s,%s,?,%s,%s,%s,%s)";

}
