/*
 * Restores one fixed landed-cost case in a local lab. It locks the invoice, receipt, allocation
 * and cost-detail rows, which must all still match hard-coded values. It then rewrites the cost
 * detail's amounts to the historical cost, reposts the invoice, and checks that the resulting
 * accounting facts have the expected shape. prepare drives everything in a single transaction
 * guarded by advisory locks. lockFixture must run first, because the cost-detail id and date it
 * returns feed restoreCostDetail and matchesFixture. When the facts and cost detail already match,
 * nothing is written and the transaction only rechecks access and commits.
 */
package org.telnolia.costmanagement;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Properties;
import java.util.function.Consumer;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.ai.AssistantSecurity;
import org.compiere.acct.Doc;
import org.compiere.model.MAcctSchema;
import org.compiere.model.MInOut;
import org.compiere.model.MInvoice;
import org.compiere.model.MPeriod;
import org.compiere.model.MTable;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

/** Restoration of the verified invoice 931020 / receipt RP-514 lab case. */
public final class QdcCostReconciliationLab {

  /**
   * CLIENT_ID scopes every query and is also one half of each advisory-lock key pair.
   */
  private static final int CLIENT_ID = 1_000_069;
  public static final int ORGANIZATION_ID = 1_000_231;
  public static final int YEAR = 2026;
  public static final int MONTH = 11;
  private static final int INVOICE_ID = 1_195_802;
  private static final int INVOICE_LINE_ID = 1_440_439;
  private static final int PRODUCT_ID = 1_051_320;
  private static final int ALLOCATION_ID = 1_084_962;
  private static final int RECEIPT_ID = 1_134_600;
  private static final int RECEIPT_LINE_ID = 1_341_257;
  private static final int SCHEMA_ID = 1_000_113;
  private static final int COST_TYPE_ID = 1_000_024;
  private static final int COST_ELEMENT_ID = 1_000_104;
  private static final int ACCOUNT_ID = 1_052_078;
  /**
   * Written to both Amt and CostAdjustment, while matchesFixture compares against the literal
   * 51562.60, so the constant and that literal must change together.
   */
  private static final BigDecimal HISTORICAL_COST = new BigDecimal("51562.60");
  /**
   * Each lock key is paired with CLIENT_ID in pg_try_advisory_xact_lock. COST_REVIEW_LOCK is
   * passed first with CLIENT_ID second, while the other two pass CLIENT_ID first.
   */
  private static final int ACCOUNTING_LOCK = -53223;
  private static final int COMPANY_COST_LOCK = -1129272148;
  private static final int COST_REVIEW_LOCK = 209237;

  private QdcCostReconciliationLab() {}

  /**
   * Values read from the locked cost detail: its id, and its accounting date, which is tested for
   * an open period and matched again after posting.
   */
  private record Fixture(int detailId, Date effectiveDate) {
  }

  /**
   * Answers without opening a transaction. Any RuntimeException from requireAccess, including its
   * SecurityException, becomes false instead of propagating.
   */
  public static boolean canPrepare(Properties ctx) {
    if (ctx == null || Env.getAD_Client_ID(ctx) != CLIENT_ID || !CostReconciliationLab.isLocalTomcat())
      return false;
    try {
      requireAccess(ctx, null);
      return true;
    } catch (RuntimeException unavailable) {
      return false;
    }
  }

  /** Restores the exact posted result of the verified case in a fresh transaction. */
  public static void prepare(Properties ctx, Consumer<String> progress) {
    // Checked once with no transaction so a denied caller never opens one, then again with the
    // transaction name once it exists.
    requireAccess(ctx, null);
    final var trx = Trx.get(Trx.createTrxName("QdcCostReconciliationLab"), true);
    final var tx = trx.getTrxName();
    try {
      requireAccess(ctx, tx);
      // SET LOCAL settings last only until this transaction ends, so the timeouts end with it.
      DB.executeUpdateEx("SET LOCAL lock_timeout='8s'", tx);
      DB.executeUpdateEx("SET LOCAL statement_timeout='150s'", tx);
      // The try variants return false at once instead of waiting. Because the locks are
      // transaction-scoped, any lock already granted is released by the rollback that follows a 0
      // result; for example, first granted and second busy gives 0, and the thrown exception rolls
      // back.
      final var acquired = DB.getSQLValueEx(tx,
          """
              SELECT CASE WHEN pg_try_advisory_xact_lock(?,?)
                AND pg_try_advisory_xact_lock(?,?)
                AND pg_try_advisory_xact_lock(?,?) THEN 1 ELSE 0 END
              """,
          CLIENT_ID, ACCOUNTING_LOCK, CLIENT_ID, COMPANY_COST_LOCK, COST_REVIEW_LOCK, CLIENT_ID);
      if (acquired != 1)
        throw new IllegalArgumentException("Hay otro proceso de costos o contabilidad en curso para QDC.");

      final var fixture = lockFixture(ctx, tx);
      // Skips the restore when postings and cost detail already match, so a repeated run changes
      // nothing.
      if (!matchesFixture(tx, fixture)) {
        final var invoice = new MInvoice(ctx, INVOICE_ID, tx);
        final var receipt = new MInOut(ctx, RECEIPT_ID, tx);
        // Both the invoice's accounting date and the cost detail's date must fall in open periods
        // before anything is written.
        MPeriod.testPeriodOpen(ctx, invoice.getDateAcct(), invoice.getC_DocType_ID(), ORGANIZATION_ID,
            tx);
        MPeriod.testPeriodOpen(ctx, new Timestamp(fixture.effectiveDate().getTime()),
            receipt.getC_DocType_ID(), ORGANIZATION_ID, tx);
        final var schemas = MAcctSchema.getClientAcctSchema(ctx, CLIENT_ID, tx);
        // Exactly one schema, with the verified id, is accepted before any write.
        if (schemas.length != 1 || schemas[0].getC_AcctSchema_ID() != SCHEMA_ID)
          throw new IllegalStateException("El esquema contable de QDC cambió desde que se verificó el caso.");

        progress.accept("Reponiendo el importe de Kardex del costo adicional…");
        restoreCostDetail(ctx, fixture, tx);
        progress.accept("Regenerando el asiento de la factura 931020…");
        // A non-null return is the posting error text and aborts the whole transaction.
        final var error = Doc.postImmediate(schemas, MInvoice.Table_ID, INVOICE_ID, false, tx);
        if (error != null)
          throw new IllegalArgumentException(error);
        // Rechecked after posting with the same fixture; a mismatch rolls back both the
        // cost-detail update and the new postings.
        if (!matchesFixture(tx, fixture))
          throw new IllegalArgumentException(
              "La reposición no produjo las dos partidas históricas de la factura 931020.");
      }
      // Access is checked once more right before commit, so a denial here still rolls everything
      // back.
      requireAccess(ctx, tx);
      // A failed commit is raised as SQLException so it follows the same rollback-and-wrap path
      // below.
      if (!trx.commit(true))
        throw new SQLException("No se pudo confirmar el caso de laboratorio QDC.");
    } catch (SQLException error) {
      trx.rollback();
      throw new AdempiereException("Se revirtió la reposición del caso QDC.", error);
    } catch (RuntimeException error) {
      // Runtime failures, including the validation messages above, are rethrown unchanged after
      // rollback.
      trx.rollback();
      throw error;
    } finally {
      // Runs on every path, after commit or rollback.
      trx.close();
    }
  }

  /**
   * Throws SecurityException unless the context belongs to CLIENT_ID and server and database are
   * local. It then applies the write checks for the organization, the M_CostDetail columns and the
   * invoice repost; a null tx is passed through to them.
   */
  private static void requireAccess(Properties ctx, String tx) {
    if (!(ctx != null && Env.getAD_Client_ID(ctx) == CLIENT_ID && CostReconciliationLab.isLocalTomcat()
        && CostReconciliationLab.isLocalDatabase(tx))) {
      throw new SecurityException("El laboratorio QDC está disponible solo en LOCAL.");
    }
    CostImportReconciliation.requireWrite(ctx, ORGANIZATION_ID);
    // These are exactly the columns restoreCostDetail updates.
    AssistantSecurity.requireFieldsWrite(ctx, MTable.getTable_ID("M_CostDetail"), "Amt", "AmtLL",
        "CostAmt", "CostAdjustment", "CostAmtLL", "CostAdjustmentLL", "Updated", "UpdatedBy");
    CostManagementBatch.requirePurchaseInvoiceRepostAccess(ctx, INVOICE_ID, tx);
  }

  private static Fixture lockFixture(Properties ctx, String tx) throws SQLException {
    // Yields a row only when every joined document still has its verified ids, numbers, amounts
    // and statuses. Column 3 is a boolean that separates a found detail whose date or dimensions
    // drifted from a missing case. FOR UPDATE holds these rows until the transaction ends.
    final var sql = """
        SELECT d.M_CostDetail_ID,d.DateAcct::date,
            d.M_CostType_ID=? AND d.AD_Org_ID IN (0, i.AD_Org_ID)
            AND COALESCE(d.M_AttributeSetInstance_ID,0)=0 AND d.Qty=0
            AND d.DateAcct::date=COALESCE(lc.AJ_ForcedCostDate,i.DateAcct)::date
            AND d.DateAcct::date IN (DATE '2026-10-30', DATE '2026-11-02')
        FROM adempiere.C_Invoice i
        JOIN adempiere.C_InvoiceLine il ON il.C_Invoice_ID=i.C_Invoice_ID AND il.AD_Client_ID=i.AD_Client_ID
        JOIN adempiere.C_LandedCost lc ON lc.C_InvoiceLine_ID=il.C_InvoiceLine_ID AND lc.AD_Client_ID=i.AD_Client_ID
        JOIN adempiere.C_LandedCostAllocation a ON a.C_InvoiceLine_ID=il.C_InvoiceLine_ID AND a.AD_Client_ID=i.AD_Client_ID
        JOIN adempiere.M_InOutLine rl ON rl.M_InOutLine_ID=a.M_InOutLine_ID AND rl.AD_Client_ID=i.AD_Client_ID
        JOIN adempiere.M_InOut io ON io.M_InOut_ID=rl.M_InOut_ID AND io.AD_Client_ID=i.AD_Client_ID
        JOIN adempiere.M_Product p ON p.M_Product_ID=a.M_Product_ID AND p.AD_Client_ID=i.AD_Client_ID
        JOIN adempiere.M_CostDetail d ON d.C_LandedCostAllocation_ID=a.C_LandedCostAllocation_ID
            AND d.AD_Client_ID=i.AD_Client_ID AND d.C_InvoiceLine_ID=il.C_InvoiceLine_ID
            AND d.M_InOutLine_ID=rl.M_InOutLine_ID AND d.M_Product_ID=p.M_Product_ID
            AND d.C_AcctSchema_ID=? AND d.M_CostElement_ID=a.M_CostElement_ID
        WHERE i.AD_Client_ID=? AND i.AD_Org_ID=? AND i.C_Invoice_ID=? AND i.DocumentNo='931020'
          AND i.IsSOTrx='N' AND i.DateAcct::date=DATE '2026-11-02'
          AND i.DocStatus IN ('CO','CL')
          AND il.C_InvoiceLine_ID=? AND il.LineNetAmt=182200
          AND p.M_Product_ID=? AND p.Value='1PE101203'
          AND io.M_InOut_ID=? AND io.DocumentNo='RP-514' AND io.IsSOTrx='N'
          AND io.IsActive='Y' AND io.Processed='Y' AND io.DocStatus IN ('CO','CL')
          AND io.MovementType='V+' AND io.MovementDate::date=DATE '2026-10-30'
          AND rl.M_InOutLine_ID=? AND rl.MovementQty=24000 AND rl.M_Product_ID=p.M_Product_ID
          AND lc.C_LandedCost_ID=1006523 AND lc.M_InOut_ID=io.M_InOut_ID
          AND lc.M_CostElement_ID=a.M_CostElement_ID
          AND a.C_LandedCostAllocation_ID=? AND a.M_CostElement_ID=? AND a.Amt=182200 AND a.Qty=24000
          AND a.IsActive='Y' AND COALESCE(a.M_AttributeSetInstance_ID,0)=0
          AND d.IsActive='Y'
        FOR UPDATE OF i,il,lc,a,rl,io,d
        """;
    final Fixture fixture;
    try (var ps = DB.prepareStatement(sql, tx)) {
      // Order must match the placeholders: ids[0] binds parameter 1, the cost-type test in the
      // select list, and ids[1] binds the schema test in the cost-detail join.
      final int[] ids = {COST_TYPE_ID, SCHEMA_ID, CLIENT_ID, ORGANIZATION_ID, INVOICE_ID,
          INVOICE_LINE_ID, PRODUCT_ID, RECEIPT_ID, RECEIPT_LINE_ID, ALLOCATION_ID,
          COST_ELEMENT_ID};
      for (int i = 0; i < ids.length; i++)
        ps.setInt(i + 1, ids[i]);
      try (var rs = ps.executeQuery()) {
        if (!rs.next())
          throw new IllegalArgumentException("No se encontró el caso verificable de 931020 y RP-514.");
        if (!rs.getBoolean(3))
          throw new IllegalArgumentException("El detalle de RP-514 cambió de fecha o dimensiones.");
        fixture = new Fixture(rs.getInt(1), rs.getDate(2));
        // A second row means more than one active detail fits, so the case is refused rather than
        // picking one.
        if (rs.next())
          throw new IllegalArgumentException("La factura tiene más de un detalle aplicable. No se repuso el caso.");
      }
    }
    // Record-level write check on the chosen detail, after table- and column-level checks already
    // passed.
    AssistantSecurity.requireRecordWrite(ctx, MTable.getTable_ID("M_CostDetail"),
        fixture.detailId(), tx);
    return fixture;
  }

  private static void restoreCostDetail(Properties ctx, Fixture fixture, String tx) {
    // The WHERE repeats client and allocation, so the update hits zero rows if the detail was
    // reassigned. Local-currency amounts and CostAmt are set to zero.
    final var rows = DB.executeUpdateEx("""
        UPDATE adempiere.M_CostDetail
        SET Amt=?,AmtLL=0,CostAmt=0,CostAdjustment=?,CostAmtLL=0,CostAdjustmentLL=0,
            Updated=CURRENT_TIMESTAMP,UpdatedBy=?
        WHERE M_CostDetail_ID=? AND AD_Client_ID=? AND C_LandedCostAllocation_ID=?
        """,
        new Object[] {HISTORICAL_COST, HISTORICAL_COST, Env.getAD_User_ID(ctx),
            fixture.detailId(), CLIENT_ID, ALLOCATION_ID},
        tx);
    if (rows != 1)
      throw new IllegalArgumentException("El detalle de costo de la factura cambió.");
  }

  private static boolean matchesFixture(String tx, Fixture fixture) {
    // True only if the invoice line has exactly two actual postings for the product in the schema.
    // One must be a 51563 debit, the other a 130638 debit with the conversion-adjustment
    // description, both on ACCOUNT_ID. The cost detail must also still hold the restored amounts
    // on its fixture date. The && skips the second query when the first fails.
    return DB.getSQLValueEx(tx, """
        SELECT CASE WHEN COUNT(*)=2
            AND COUNT(*) FILTER (WHERE AmtAcctDr=51563 AND AmtAcctCr=0)=1
            AND COUNT(*) FILTER (WHERE AmtAcctDr=130638 AND AmtAcctCr=0
                AND Description LIKE 'Ajuste por conversión  (Costeado:% - Contabilizado:%).%')=1
            AND BOOL_AND(Account_ID=?)
            THEN 1 ELSE 0 END
        FROM adempiere.Fact_Acct
        WHERE AD_Client_ID=? AND AD_Table_ID=? AND Record_ID=? AND Line_ID=?
          AND C_AcctSchema_ID=? AND PostingType='A' AND M_Product_ID=?
        """, ACCOUNT_ID, CLIENT_ID, MInvoice.Table_ID, INVOICE_ID, INVOICE_LINE_ID, SCHEMA_ID,
        PRODUCT_ID) == 1
        && DB.getSQLValueEx(tx, """
            SELECT COUNT(*) FROM adempiere.M_CostDetail
            WHERE M_CostDetail_ID=? AND AD_Client_ID=? AND C_LandedCostAllocation_ID=? AND DateAcct::date=?::date
              AND Amt=51562.60 AND AmtLL=0 AND CostAmt=0 AND CostAdjustment=51562.60
              AND CostAmtLL=0 AND CostAdjustmentLL=0
            """, fixture.detailId(), CLIENT_ID, ALLOCATION_ID,
            new Timestamp(fixture.effectiveDate().getTime())) == 1;
  }
}
