/*
 * Injects a fixed cost anomaly for two fixed products of one fixed client: for each product it
 * raises the newest cost detail in the last six closed months from 900 to 9000. canPrepare is the
 * gate that issueIds and prepare both call first. It checks the client, the user, the permissions
 * and the configuration flags. Both entry points then verify each product's Value and require an
 * existing review issue. prepare does all writes in one named transaction. It takes advisory and
 * row locks, records before and after JSON through the repository ahead of each update, and
 * commits only when both rows changed, so a failure on either product rolls back both.
 */
package org.telnolia.costreview;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.ai.AssistantSecurity;
import org.compiere.db.DB_PostgreSQL;
import org.compiere.model.MTable;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;
import org.json.JSONArray;
import org.json.JSONObject;

/** Prepares two product-specific cost detail injections for the closed-month review demo. */
public final class CostReviewDemo {

	/**
	 * Every query filters on this client, and it is also the second key of the client-wide
	 * advisory lock in prepare.
	 */
	private static final int CLIENT = 1_000_056;

	private static final int OWNER = 1_000_201;

	/**
	 * PRODUCTS and VALUES are parallel arrays: index n pairs a product ID with the Value that
	 * product must still carry.
	 */
	private static final int[] PRODUCTS = { 1_046_490, 1_046_694 };

	private static final String[] VALUES = { "ENDCAP11Z0.4", "ENDCAP9Z0.4" };

	/**
	 * A detail is touched only while its cost equals this amount by compareTo, so 900.00 also
	 * matches; it is then set to INJECTED.
	 */
	private static final BigDecimal ORIGINAL = new BigDecimal("900");

	private static final BigDecimal INJECTED = new BigDecimal("9000");

	private CostReviewDemo() {
	}

	/**
	 * Any RuntimeException from the permission checks or the config load is treated as a denial,
	 * so the method returns false and never throws. It also requires enabled review, auto-correct
	 * and missing-cost both off, and an active AD_Client row with Value 'SE'.
	 */
	public static boolean canPrepare(Properties ctx) {
		if (ctx == null || Env.getAD_Client_ID(ctx) != CLIENT || Env.getAD_User_ID(ctx) != OWNER)
			return false;
		try {
			CostReviewSecurity.requireProcess(ctx);
			CostReviewCorrection.requireNativeProcess(ctx);
			AssistantSecurity.requireTableWrite(ctx, MTable.getTable_ID("M_CostDetail"));
			CostReviewConfig cfg = CostReviewConfig.load(ctx);
			return cfg.enabled && !cfg.autoCorrect && !cfg.autoMissingCost && DB.getSQLValueEx(null, "SELECT COUNT(*) FROM adempiere.AD_Client WHERE AD_Client_ID=? AND Value='SE' AND IsActive='Y'", CLIENT) == 1;
		} catch (RuntimeException denied) {
			return false;
		}
	}

	/**
	 * Returns the latest issue ID per product, in PRODUCTS order, without changing data; it throws
	 * when the gate fails, a product Value differs, or a product has no issue yet.
	 */
	public static int[] issueIds(Properties ctx) {
		if (!canPrepare(ctx))
			throw new SecurityException("La demostración no está habilitada para este usuario y compañía.");
		int[] issues = new int[PRODUCTS.length];
		for (int n = 0; n < PRODUCTS.length; n++) {
			AssistantSecurity.requireRecordRead(ctx, MTable.getTable_ID("M_Product"), PRODUCTS[n], null);
			if (DB.getSQLValueEx(null, "SELECT COUNT(*) FROM adempiere.M_Product WHERE M_Product_ID=? AND AD_Client_ID=? AND Value=?", PRODUCTS[n], CLIENT, VALUES[n]) != 1)
				throw new SecurityException("Los productos no coinciden con la demostración autorizada.");
			issues[n] = CostReviewRepository.latestIssueForProduct(ctx, PRODUCTS[n]);
			if (issues[n] <= 0)
				throw new IllegalStateException("Primero ejecuta la revisión de los meses cerrados.");
			CostReviewRepository.issue(ctx, issues[n]);
		}
		return issues;
	}

	public static JSONObject prepare(Properties ctx) {
		if (!canPrepare(ctx))
			throw new SecurityException("Demostración no habilitada para esta compañía y usuario.");
		CostReviewCorrection.requireFullCorrectionScope(ctx);
		// Write access is checked for exactly the three columns that the UPDATE below sets.
		AssistantSecurity.requireFieldsWrite(ctx, MTable.getTable_ID("M_CostDetail"), "CurrentCostPrice", "Updated", "UpdatedBy");
		String stamp = CostReviewSecurity.executionIdentity(ctx);
		// Every statement below passes this name, so it runs on the transaction's connection and
		// commits or rolls back together.
		String name = Trx.createTrxName("CostReviewDemo");
		Trx trx = Trx.get(name, true);
		// end is the first day of the current month in Santiago time, and start is six months
		// earlier. Run on the 15th of month M, details dated from the 1st of M-6 up to but not
		// including the 1st of M qualify, which is six whole closed months.
		LocalDate end = LocalDate.now(ZoneId.of("America/Santiago")).withDayOfMonth(1);
		LocalDate start = end.minusMonths(6);
		long began = System.nanoTime();
		JSONArray prepared = new JSONArray();
		try {
			// SET LOCAL lasts only until this transaction commits or rolls back.
			DB.executeUpdateEx("SET LOCAL lock_timeout='2s'", name);
			DB.executeUpdateEx("SET LOCAL statement_timeout='120s'", name);
			// The try-lock never waits, and the transaction-scoped lock is released automatically
			// at commit or rollback.
			if (DB.getSQLValueEx(name, "SELECT CASE WHEN pg_try_advisory_xact_lock(?,?) THEN 1 ELSE 0 END", 209237, CLIENT) != 1)
				throw new IllegalStateException("Hay otra revisión de costos en curso.");
			// The three Y/N flags are concatenated and must be exactly "YNN", meaning enabled with
			// both automatic options off. A missing row yields null and is rejected. FOR SHARE
			// NOWAIT holds the row unchanged until commit, or fails at once if the row is locked.
			String flags = DB.getSQLValueStringEx(name, "SELECT IsCostReviewEnabled||IsCostReviewAutoCorrect||IsCostReviewMissingCost FROM adempiere.AJ_ClientCustomization WHERE AD_Client_ID=? AND AD_Org_ID=0 AND IsActive='Y' FOR SHARE NOWAIT", CLIENT);
			if (!"YNN".equals(flags))
				throw new SecurityException("La demostración requiere autocorrecciones desactivadas.");
			for (int n = 0; n < PRODUCTS.length; n++) {
				// The identity captured before the transaction is checked again for each product
				// and once more before commit.
				CostReviewService.check(ctx, stamp);
				int product = PRODUCTS[n];
				AssistantSecurity.requireRecordRead(ctx, MTable.getTable_ID("M_Product"), product, name);
				if (DB.getSQLValueEx(name, "SELECT COUNT(*) FROM adempiere.M_Product WHERE M_Product_ID=? AND AD_Client_ID=? AND Value=?", product, CLIENT, VALUES[n]) != 1)
					throw new SecurityException("El producto no coincide con el caso autorizado.");
				// A per-product lock keyed by client and product, also non-waiting.
				if (DB.getSQLValueEx(name, "SELECT CASE WHEN pg_try_advisory_xact_lock(?,?) THEN 1 ELSE 0 END", CLIENT, product) != 1)
					throw new IllegalStateException("El producto tiene un recosteo en curso.");
				int issueId = CostReviewRepository.latestIssueForProduct(ctx, product);
				if (issueId <= 0)
					throw new IllegalStateException("Primero ejecuta la revisión de los meses cerrados.");
				JSONObject issue = CostReviewRepository.issue(ctx, issueId);
				// Newest detail first by DateAcct, then SeqNo with nulls last, then ID as the
				// final tiebreaker. FOR UPDATE NOWAIT locks the chosen row or fails immediately.
				String sql = "SELECT cd.M_CostDetail_ID,cd.DateAcct,cd.CurrentCostPrice,cd.CurrentCostPriceLL,cd.M_Transaction_ID FROM adempiere.M_CostDetail cd WHERE cd.AD_Client_ID=? AND cd.M_Product_ID=? AND cd.C_AcctSchema_ID=? AND cd.M_CostType_ID=? AND cd.DateAcct>=? AND cd.DateAcct<? ORDER BY cd.DateAcct DESC,cd.SeqNo DESC NULLS LAST,cd.M_CostDetail_ID DESC " + DB_PostgreSQL.NATIVE_MARKER + "LIMIT 1 FOR UPDATE NOWAIT";
				try (PreparedStatement p = trx.getConnection().prepareStatement(sql)) {
					p.setQueryTimeout(15);
					p.setInt(1, CLIENT);
					p.setInt(2, product);
					p.setInt(3, issue.getInt("C_AcctSchema_ID"));
					p.setInt(4, issue.getInt("M_CostType_ID"));
					p.setTimestamp(5, Timestamp.valueOf(start.atStartOfDay()));
					p.setTimestamp(6, Timestamp.valueOf(end.atStartOfDay()));
					try (ResultSet r = p.executeQuery()) {
						if (!r.next())
							throw new IllegalStateException("No hay un detalle elegible en los seis meses cerrados.");
						int detail = r.getInt(1);
						BigDecimal cost = r.getBigDecimal(3);
						BigDecimal ll = r.getBigDecimal(4);
						// A second run fails here because the cost is already 9000, and the
						// rollback leaves both products unchanged.
						if (cost == null || ORIGINAL.compareTo(cost) != 0 || ll == null || ll.signum() != 0)
							throw new IllegalStateException("El caso ya está preparado o su costo dejó de ser 900. No se modificó ningún producto.");
						AssistantSecurity.requireRecordWrite(ctx, MTable.getTable_ID("M_CostDetail"), detail, name);
						JSONObject before = new JSONObject().put("demo", "COST_TWO_PRODUCTS").put("product", product).put("productValue", VALUES[n])
								.put("issue", issueId).put("detail", detail).put("dateAcct", r.getTimestamp(2)).put("M_Transaction_ID", r.getInt(5)).put("CurrentCostPrice", cost)
								.put("CurrentCostPriceLL", ll);
						// The toString round trip makes a separate copy, so overriding
						// CurrentCostPrice leaves before intact.
						JSONObject after = new JSONObject(before.toString()).put("CurrentCostPrice", INJECTED);
						// The record is written in the same transaction before the update, so it
						// disappears if anything later fails.
						CostReviewRepository.recordDemoInTransaction(ctx, issueId, before, after, name);
						// The WHERE repeats the expected 900 and zero LL values, so a count other
						// than 1 means the row changed after it was read.
						if (DB.executeUpdateEx("UPDATE adempiere.M_CostDetail SET CurrentCostPrice=?,Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE M_CostDetail_ID=? AND AD_Client_ID=? AND M_Product_ID=? AND CurrentCostPrice=? AND CurrentCostPriceLL=0",
								new Object[] { INJECTED, OWNER, detail, CLIENT, product, ORIGINAL }, name) != 1)
							throw new IllegalStateException("Cambió el detalle antes de preparar la demostración.");
						prepared.put(after);
					}
				}
			}
			CostReviewService.check(ctx, stamp);
			// A false result from commit is turned into an exception, so the catch rolls back.
			if (prepared.length() != 2 || !trx.commit(true))
				throw new IllegalStateException("No se pudo confirmar la preparación de ambos casos.");
			return new JSONObject().put("prepared", true).put("rows", prepared).put("elapsedMs", (System.nanoTime() - began) / 1_000_000L);
		} catch (Exception error) {
			trx.rollback();
			// Runtime exceptions propagate unchanged, and checked ones such as SQLException are
			// wrapped.
			if (error instanceof RuntimeException)
				throw (RuntimeException) error;
			throw new AdempiereException("Se revirtió la preparación de ambos casos.", error);
		} finally {
			trx.close();
		}
	}
}
