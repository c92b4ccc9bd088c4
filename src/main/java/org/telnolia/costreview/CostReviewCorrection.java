/*
 * Recomputes inventory costs in one database transaction, for two cases: a manual rebuild of one
 * product's costs from a chosen date, and an automatic rebuild when a completed customer shipment
 * line has no cost detail. Both paths check role permissions and full correction scope, and open a
 * named transaction with local lock and statement timeouts. Each then re-reads the customization
 * flags (and, for shipments, the line) under row locks and runs GenerateCostDetail.rebuildExternal
 * with the caller's context installed globally. The result is verified and the audit is written
 * via CostReviewRepository in the same transaction before commit. The caller's check runnable is
 * invoked between stages, and a CancellationException from it rolls back without recording a
 * blocked correction.
 */
package org.telnolia.costreview;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.CancellationException;
import java.util.logging.Level;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MAcctSchema;
import org.compiere.model.MCostType;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;
import org.eevolution.manufacturing.process.GenerateCostDetail;
import org.json.JSONObject;

/**
 * Cost corrections: manual recosting of a product from a date, and automated
 * reprocessing of missing costs backed by a verified physical sales shipment.
 */
public final class CostReviewCorrection {

	/**
	 * Holds static methods only, so it is never instantiated.
	 */
	private CostReviewCorrection() {
	}

	/**
	 * Returns the first day of the month of from, so a start on the 17th returns the 1st of that
	 * month. Any failure rolls back, records a BLOCKED correction and rethrows.
	 */
	public static LocalDate applyManual(final Properties ctx, final int issueId, final JSONObject issue,
			final LocalDate from, final Runnable check) {
		if (ctx == null || issue == null || from == null || check == null)
			throw new IllegalArgumentException("Faltan parámetros para el recosteo manual.");
		if (Env.getAD_Client_ID(ctx) <= 0 || issueId <= 0 || issue.optInt("M_Product_ID") <= 0)
			throw new SecurityException("Hallazgo inválido para recosteo manual.");
		if (from.isAfter(LocalDate.now()))
			throw new IllegalArgumentException("La fecha de inicio no puede estar en el futuro.");
		// The product is re-read from the stored issue and compared with the caller's JSON, so a
		// stale or altered issue cannot redirect the rebuild; from here on only authorized
		// supplies the product.
		final JSONObject authorized = CostReviewRepository.issue(ctx, issueId);
		if (authorized.optInt("M_Product_ID") != issue.optInt("M_Product_ID"))
			throw new SecurityException("El producto del hallazgo cambió.");
		final long started = System.nanoTime();
		String txName = null;
		Trx trx = null;
		JSONObject before = new JSONObject();
		try {
			check.run();
			CostReviewSecurity.requireProcess(ctx);
			requireNativeProcess(ctx);
			requireFullCorrectionScope(ctx);
			final int client = Env.getAD_Client_ID(ctx);
			// optInt falls back to the active client when the stored issue has no AD_Client_ID, so
			// only an explicit mismatch is rejected.
			if (client != authorized.optInt("AD_Client_ID", client))
				throw new SecurityException("El hallazgo no corresponde a la compañía activa.");
			txName = Trx.createTrxName("CostReviewManual");
			trx = Trx.get(txName, true);
			// SET LOCAL lasts only until this transaction ends, so lock waits over 2 seconds or
			// statements over 120 seconds fail this correction alone and send it to the rollback
			// path.
			DB.executeUpdateEx("SET LOCAL lock_timeout='2s'", txName);
			DB.executeUpdateEx("SET LOCAL statement_timeout='120s'", txName);
			// The try variant returns false at once instead of waiting when another transaction
			// holds the same key pair for this client; the lock is released automatically at
			// commit or rollback.
			if (DB.getSQLValueEx(txName, "SELECT CASE WHEN pg_try_advisory_xact_lock(?,?) THEN 1 ELSE 0 END",
					209237, client) != 1)
				throw new AdempiereException("Ya hay un monitor o recosteo en curso para esta compañía.");
			// FOR SHARE NOWAIT keeps the customization row from changing until commit and fails
			// immediately if it is locked; a missing row or any flag other than Y blocks the
			// rebuild.
			try (final PreparedStatement configuration = DB.prepareStatement("SELECT IsCostReviewEnabled FROM "
					+ "adempiere.AJ_ClientCustomization WHERE AD_Client_ID=? AND AD_Org_ID=0 AND IsActive='Y' "
					+ "FOR SHARE NOWAIT", txName)) {
				configuration.setInt(1, client);
				try (final ResultSet row = configuration.executeQuery()) {
					if (!row.next() || !"Y".equals(row.getString(1)))
						throw new SecurityException("El monitor de costos está deshabilitado para esta compañía.");
				}
			}
			before = snapshot(txName, client, authorized.optInt("M_Product_ID"), from);
			check.run();
			final String nativeTx = txName;
			final int product = authorized.optInt("M_Product_ID");
			// Passing the named transaction makes the rebuilt costs commit or roll back together
			// with the audit row written below.
			withNativeContext(ctx, () -> GenerateCostDetail.rebuildExternal(ctx, client, nativeTx,
					java.util.Collections.singleton(product), Timestamp.valueOf(from.atStartOfDay())));
			check.run();
			final JSONObject after = snapshot(txName, client, product, from);
			// The rebuild must leave at least one cost detail from the start date and must not
			// change the number of movements or postings; with 12 transactions and 40 accounting
			// rows before, anything other than 12 and 40 after aborts.
			if (after.optInt("costDetails") <= 0 || after.optInt("factAcctRows") != before.optInt("factAcctRows")
					|| after.optInt("transactions") != before.optInt("transactions"))
				throw new IllegalStateException(
						"La reconstrucción no pasó las validaciones de costos, movimientos y contabilidad.");
			// The audit is written inside the same transaction, so it exists only if the rebuild
			// commits.
			CostReviewRepository.correctionInTransaction(ctx, issueId, before, after,
					(System.nanoTime() - started) / 1_000_000, from, txName);
			// A false result is turned into an exception so the generic handler rolls back and
			// records the block.
			if (!trx.commit(true))
				throw new IllegalStateException("No se pudo confirmar el recosteo manual.");
			return from.withDayOfMonth(1);
		} catch (final CancellationException error) {
			if (trx != null)
				trx.rollback();
			throw error;
		} catch (final Exception error) {
			if (trx != null)
				trx.rollback();
			try {
				CostReviewRepository.correction(ctx, issueId, "BLOCKED", safeMessage(error), before, new JSONObject(),
						(System.nanoTime() - started) / 1_000_000);
			} catch (final Exception auditFailure) {
				error.addSuppressed(auditFailure);
			}
			if (error instanceof RuntimeException)
				throw (RuntimeException) error;
			throw new AdempiereException("El recosteo manual fue revertido.", error);
		} finally {
			if (trx != null)
				trx.close();
		}
	}

	/**
	 * Uses the lowest active process id for GenerateCostDetail; a non-positive id, or process
	 * access that is not exactly TRUE, including null, is denied.
	 */
	static void requireNativeProcess(final Properties ctx) {
		final int id = DB.getSQLValueEx(null, "SELECT MIN(AD_Process_ID) FROM adempiere.AD_Process WHERE "
				+ "Classname='org.eevolution.manufacturing.process.GenerateCostDetail' AND IsActive='Y'");
		if (id <= 0 || !Boolean.TRUE.equals(AssistantSecurity.requireRole(ctx).getProcessAccess(id)))
			throw new SecurityException("El rol no puede ejecutar GenerateCostDetail.");
	}

	/**
	 * Counts from midnight of the start date; keys used by applyManual's validation. factAcctRows
	 * counts postings of any shipment or inventory document that has a line for the product, so
	 * other products' postings in those documents are included.
	 */
	private static JSONObject snapshot(final String tx, final int client, final int product, final LocalDate from) {
		final Timestamp start = Timestamp.valueOf(from.atStartOfDay());
		final JSONObject o = new JSONObject();
		o.put("client", client).put("product", product).put("fromDate", from.toString());
		o.put("costDetails", DB.getSQLValueEx(tx, "SELECT COUNT(*) FROM adempiere.M_CostDetail WHERE "
				+ "AD_Client_ID=? AND M_Product_ID=? AND DateAcct>=?", client, product, start));
		// The summed cost amount is stored for the audit only; applyManual does not compare it.
		o.put("costAmt", DB.getSQLValueBDEx(tx, "SELECT COALESCE(SUM(CostAmt),0) FROM "
				+ "adempiere.M_CostDetail WHERE AD_Client_ID=? AND M_Product_ID=? AND DateAcct>=?",
				client, product, start));
		o.put("transactions", DB.getSQLValueEx(tx, "SELECT COUNT(*) FROM adempiere.M_Transaction WHERE "
				+ "AD_Client_ID=? AND M_Product_ID=? AND MovementDate>=?", client, product, start));
		o.put("factAcctRows", DB.getSQLValueEx(tx, "SELECT COUNT(*) FROM adempiere.Fact_Acct f WHERE "
				+ "f.AD_Client_ID=? AND ((f.AD_Table_ID=? AND EXISTS(SELECT 1 FROM adempiere.M_InOutLine l WHERE "
				+ "l.AD_Client_ID=f.AD_Client_ID AND l.M_Product_ID=? AND l.M_InOut_ID=f.Record_ID)) OR "
				+ "(f.AD_Table_ID=? AND EXISTS(SELECT 1 FROM adempiere.M_InventoryLine l WHERE "
				+ "l.AD_Client_ID=f.AD_Client_ID AND l.M_Product_ID=? AND l.M_Inventory_ID=f.Record_ID)))", client,
				MTable.getTable_ID("M_InOut"), product, MTable.getTable_ID("M_Inventory"), product));
		return o;
	}

	/**
	 * Reprocesses one sales-shipment cost gap and writes its verdict/audit.
	 */
	public static LocalDate apply(final Properties ctx, final CostReviewConfig cfg, final int issueId,
			final JSONObject issue, final JSONObject analysis, final Runnable check) {
		// Returns null without side effects unless both auto-correct flags are on, the issue is a
		// missing cost and the analysis explains it with a rebuild; null always means no
		// correction was committed.
		if (!cfg.autoCorrect || !cfg.autoMissingCost || !"MISSING_COST".equals(issue.optString("IssueType"))
				|| !"EXPLAINED".equals(analysis.optString("status"))
				|| !"REBUILD_MISSING_COST".equals(analysis.optString("correction")))
			return null;
		final long started = System.nanoTime();
		String txName = null;
		Trx trx = null;
		JSONObject before = new JSONObject();
		LocalDate committedFrom = null;
		try {
			check.run();
			CostReviewSecurity.requireProcess(ctx);
			requireFullCorrectionScope(ctx);
			// Same process-access rule as requireNativeProcess, with a different message.
			final int nativeProcess = DB.getSQLValueEx(null, "SELECT MIN(AD_Process_ID) FROM adempiere.AD_Process "
					+ "WHERE Classname='org.eevolution.manufacturing.process.GenerateCostDetail' AND IsActive='Y'");
			if (nativeProcess <= 0 || !Boolean.TRUE.equals(AssistantSecurity.requireRole(ctx).getProcessAccess(nativeProcess)))
				throw new SecurityException("El rol no tiene permiso para reprocesar costos.");
			// Only a shipment line can be verified, and the role must be able to write that
			// specific record.
			if (!"M_InOutLine".equals(issue.optString("SourceTable")) || issue.optInt("Record_ID") <= 0)
				throw new SecurityException("El hallazgo no identifica un despacho verificable.");
			AssistantSecurity.requireRecordWrite(ctx, MTable.getTable_ID("M_InOutLine"), issue.getInt("Record_ID"), null);
			final int product = issue.getInt("M_Product_ID");
			final int client = Env.getAD_Client_ID(ctx);
			final int schema = issue.getInt("C_AcctSchema_ID");
			final MAcctSchema accounting = new MAcctSchema(ctx, schema, null);
			if (accounting.getAD_Client_ID() != client)
				throw new SecurityException("El esquema no corresponde a la compañía.");
			final LocalDate from;
			final int type;
			// Matches the line only when its shipment is completed or closed, a sales transaction
			// with customer movement type C-, and belongs to this client and product.
			final String sql = "SELECT io.DateAcct,l.MovementQty,COALESCE(l.CurrentCostPrice,0),"
					+ "l.AD_Org_ID FROM adempiere.M_InOutLine l JOIN adempiere.M_InOut io ON io.M_InOut_ID=l.M_InOut_ID "
					+ "AND io.AD_Client_ID=l.AD_Client_ID WHERE l.M_InOutLine_ID=? AND l.AD_Client_ID=? "
					+ "AND l.M_Product_ID=? AND io.DocStatus IN ('CO','CL') AND io.IsSOTrx='Y' "
					+ "AND io.MovementType='C-'";
			try (PreparedStatement p = DB.prepareStatement(sql, null)) {
				p.setInt(1, issue.getInt("Record_ID"));
				p.setInt(2, client);
				p.setInt(3, product);
				try (ResultSet r = p.executeQuery()) {
					// Requires a positive movement quantity and a current cost price of zero or
					// less; a positive price is treated as a manual cost and blocks. The
					// shipment's accounting date becomes the rebuild start, and the cost type is
					// resolved for the line's organization.
					if (!r.next() || r.getBigDecimal(2).signum() <= 0 || r.getBigDecimal(3).signum() > 0)
						throw new IllegalStateException(
								"El despacho cambió o usa costo manual; no corresponde recostear automáticamente.");
					from = r.getTimestamp(1).toLocalDateTime().toLocalDate();
					type = MCostType.get(accounting, product, r.getInt(4)).getM_CostType_ID();
				}
			}
			if (type != issue.getInt("M_CostType_ID"))
				throw new IllegalStateException("Cambió el tipo de costo del despacho.");
			final String missing = "SELECT COUNT(*) FROM adempiere.M_CostDetail WHERE AD_Client_ID=? "
					+ "AND C_AcctSchema_ID=? AND M_CostType_ID=? AND M_Product_ID=? AND M_InOutLine_ID=?";
			// The cost detail must still be missing, and the line must have at least one physical
			// transaction, before any lock is taken.
			if (DB.getSQLValueEx(null, missing, client, schema, type, product, issue.getInt("Record_ID")) != 0)
				throw new IllegalStateException(
						"El despacho ya tiene detalle de costo; la causa debe revisarse nuevamente.");
			if (DB.getSQLValueEx(null, "SELECT COUNT(*) FROM adempiere.M_Transaction "
					+ "WHERE AD_Client_ID=? AND M_Product_ID=? AND M_InOutLine_ID=?", client, product,
					issue.getInt("Record_ID")) <= 0)
				throw new IllegalStateException(
						"El despacho no tiene movimientos físicos verificables.");
			// visible is a SQL predicate for the role's scope on M_Transaction. The rebuild
			// touches every transaction of the product, so if 50 exist but only 48 are visible, it
			// is refused.
			final String visible = AssistantSecurity.readAuthorized(ctx,
					() -> CostReviewSecurity.scope(ctx, "M_Transaction", "t", "M_Transaction_ID",
							"M_Product_ID", "MovementDate"));
			final int all = DB.getSQLValueEx(null, "SELECT COUNT(*) FROM adempiere.M_Transaction t WHERE "
					+ "t.AD_Client_ID=? AND t.M_Product_ID=?", client, product);
			final int allowed = DB.getSQLValueEx(null, "SELECT COUNT(*) FROM adempiere.M_Transaction t WHERE "
					+ "t.AD_Client_ID=? AND t.M_Product_ID=? AND " + visible, client, product);
			if (all != allowed)
				throw new SecurityException(
						"El rol no puede revisar todos los movimientos que afectaría el recosteo.");
			before.put("product", product).put("shipmentLine", issue.getInt("Record_ID"))
					.put("fromDate", from.toString()).put("missingDetails", true);
			check.run();
			// Checks so far ran without a transaction; from here every statement runs in the named
			// one.
			txName = Trx.createTrxName("CostReviewRebuild");
			trx = Trx.get(txName, true);
			DB.executeUpdateEx("SET LOCAL lock_timeout = '2s'", txName);
			DB.executeUpdateEx("SET LOCAL statement_timeout = '120s'", txName);
			// Re-runs the same query while locking the line and its header without waiting, and
			// compares the date and cost type with the unlocked read, so any change in between
			// aborts.
			try (PreparedStatement lock = DB.prepareStatement(sql + " FOR UPDATE OF l,io NOWAIT", txName)) {
				lock.setInt(1, issue.getInt("Record_ID"));
				lock.setInt(2, client);
				lock.setInt(3, product);
				try (ResultSet r = lock.executeQuery()) {
					if (!r.next() || r.getBigDecimal(2).signum() <= 0 || r.getBigDecimal(3).signum() > 0
							|| !from.equals(r.getTimestamp(1).toLocalDateTime().toLocalDate())
							|| type != MCostType.get(accounting, product, r.getInt(4)).getM_CostType_ID())
						throw new IllegalStateException("El despacho cambió antes de iniciar la corrección.");
				}
			}
			// All three flags are re-read under a share lock because cfg may be older than the
			// current settings.
			try (PreparedStatement pref = DB.prepareStatement("SELECT IsCostReviewEnabled,"
					+ "IsCostReviewAutoCorrect,IsCostReviewMissingCost FROM adempiere.AJ_ClientCustomization "
					+ "WHERE AD_Client_ID=? AND AD_Org_ID=0 AND IsActive='Y' FOR SHARE NOWAIT", txName)) {
				pref.setInt(1, client);
				try (ResultSet r = pref.executeQuery()) {
					if (!r.next() || !"Y".equals(r.getString(1)) || !"Y".equals(r.getString(2))
							|| !"Y".equals(r.getString(3)))
						throw new IllegalStateException(
								"La autocorrección ya no está habilitada para este caso.");
				}
			}
			// Re-checked inside the transaction in case a concurrent process created the detail
			// after the unlocked check.
			if (DB.getSQLValueEx(txName, missing, client, schema, type, product, issue.getInt("Record_ID")) != 0)
				throw new IllegalStateException(
						"Otro proceso ya creó el costo del despacho.");
			final String costTx = txName;
			withNativeContext(ctx, () -> GenerateCostDetail.rebuildExternal(ctx, client, costTx,
					java.util.Collections.singleton(product), Timestamp.valueOf(from.atStartOfDay())));
			check.run();
			final int after = DB.getSQLValueEx(txName, missing, client, schema, type, product, issue.getInt("Record_ID"));
			if (after <= 0)
				throw new IllegalStateException("El reproceso no creó el detalle faltante; no se confirmó la corrección.");
			CostReviewRepository.correctionInTransaction(ctx, issueId, before, new JSONObject().put("costDetails", after),
					elapsed(started), from, txName);
			if (!trx.commit(true))
				throw new IllegalStateException("No se pudo confirmar el recosteo.");
			// committedFrom is set only after a successful commit. Closing and clearing trx here
			// keeps finally from closing it again and lets the handler know the work is committed.
			committedFrom = from.withDayOfMonth(1);
			trx.close();
			trx = null;
			return committedFrom;
		} catch (final CancellationException error) {
			if (trx != null)
				trx.rollback();
			throw error;
		} catch (final Exception error) {
			// After a commit, a later failure is only logged and the committed date is still
			// returned, with no rollback or BLOCKED record.
			if (committedFrom != null) {
				CLogger.getCLogger(CostReviewCorrection.class).log(Level.WARNING,
						"El recosteo quedó confirmado con reanálisis pendiente.", error);
				return committedFrom;
			}
			if (trx != null)
				trx.rollback();
			// Unlike applyManual, failures are reported by returning null after recording BLOCKED;
			// an exception from this audit call itself propagates.
			CostReviewRepository.correction(ctx, issueId, "BLOCKED", safeMessage(error), before, new JSONObject(),
					elapsed(started));
			return null;
		} finally {
			if (trx != null)
				trx.close();
		}
	}

	/** Runs the action with a copy of the caller's context as the global context, then restores the original. */
	static void withNativeContext(final Properties ctx, final Runnable action) {
		// Both contexts are copied, so the action never mutates the caller's ctx, and restoring
		// installs a copy of the previous global context even if the action throws.
		final Properties original = new Properties();
		original.putAll(Env.getCtx());
		final Properties target = new Properties();
		target.putAll(ctx);
		try {
			Env.setCtx(target);
			action.run();
		} finally {
			Env.setCtx(original);
		}
	}

	/**
	 * Fails closed unless the role can access all organizations, has no table,
	 * column or record restrictions on any table that can affect a recalculation,
	 * and can write the windows and cost fields the recalculation touches.
	 */
	public static void requireFullCorrectionScope(final Properties ctx) {
		// A role limited to some organizations is rejected outright.
		final MRole role = AssistantSecurity.requireRole(ctx);
		if (!role.isAccessAllOrgs())
			throw new SecurityException(
					"El recosteo requiere acceso completo a las organizaciones de la compañía.");
		// Tables whose rows a recalculation reads or changes; each must be readable and free of
		// restrictions.
		final String[] sources = { "M_Product", "M_Cost", "M_CostDetail", "M_Transaction", "M_InOut",
				"M_InOutLine", "C_Order", "C_OrderLine", "C_Invoice", "C_InvoiceLine", "M_Inventory",
				"M_InventoryLine", "M_Movement", "M_MovementLine", "M_Production", "M_ProductionLine",
				"C_LandedCost", "C_LandedCostAllocation", "PP_Cost_Collector", "C_AcctSchema", "M_CostType",
				"M_CostElement" };
		for (final String table : sources) {
			final int id = MTable.getTable_ID(table);
			AssistantSecurity.requireTableRead(ctx, id);
			// The recursive part gathers the role and every role included through active links at
			// any depth; UNION drops repeats, so cyclic inclusions terminate. Excluding or
			// read-only table and column rules and any active record rule are summed, so a single
			// read-only column on M_Cost gives 1 and fails.
			final String sql = "WITH RECURSIVE roles(id) AS (SELECT ?::numeric UNION SELECT "
					+ "i.Included_Role_ID FROM adempiere.AD_Role_Included i JOIN roles r ON "
					+ "r.id=i.AD_Role_ID WHERE i.IsActive='Y') SELECT "
					+ "(SELECT COUNT(*) FROM adempiere.AD_Table_Access a WHERE a.AD_Role_ID IN"
					+ "(SELECT id FROM roles) AND a.AD_Table_ID=? AND a.IsActive='Y' "
					+ "AND (a.IsExclude='Y' OR a.IsReadOnly='Y'))+"
					+ "(SELECT COUNT(*) FROM adempiere.AD_Column_Access a WHERE a.AD_Role_ID IN"
					+ "(SELECT id FROM roles) AND a.AD_Table_ID=? AND a.IsActive='Y' "
					+ "AND (a.IsExclude='Y' OR a.IsReadOnly='Y'))+"
					+ "(SELECT COUNT(*) FROM adempiere.AD_Record_Access a WHERE a.AD_Role_ID IN"
					+ "(SELECT id FROM roles) AND a.AD_Table_ID=? AND a.IsActive='Y')";
			if (DB.getSQLValueEx(null, sql, role.getAD_Role_ID(), id, id, id) != 0)
				throw new SecurityException("El rol tiene restricciones de origen incompatibles con "
						+ "un recosteo automático completo.");
		}
		for (final String table : new String[] { "M_InOut", "C_Order", "C_Invoice" }) {
			final int id = MTable.getTable_ID(table);
			// Both the sales and purchase window ids are required writable; COALESCE turns a
			// missing window id into 0.
			final int sales = DB.getSQLValueEx(null, "SELECT COALESCE(AD_Window_ID,0) FROM adempiere.AD_Table "
					+ "WHERE AD_Table_ID=?", id);
			final int purchase = DB.getSQLValueEx(null, "SELECT COALESCE(PO_Window_ID,0) FROM adempiere.AD_Table "
					+ "WHERE AD_Table_ID=?", id);
			AssistantSecurity.requireWindowWrite(ctx, sales);
			AssistantSecurity.requireWindowWrite(ctx, purchase);
		}
		// Write access is required on each cost field the rebuild updates.
		AssistantSecurity.requireFieldsWrite(ctx, MTable.getTable_ID("M_Cost"), "CurrentQty", "CumulatedQty",
				"CumulatedAmt", "CumulatedAmtLL", "CurrentCostPrice", "CurrentCostPriceLL");
		AssistantSecurity.requireFieldsWrite(ctx, MTable.getTable_ID("M_CostDetail"), "Qty", "DateAcct",
				"CostAmt", "CostAdjustment", "CostAmtLL", "CostAdjustmentLL");
		AssistantSecurity.requireFieldsWrite(ctx, MTable.getTable_ID("C_LandedCost"), "AJ_ForcedCostDate");
	}

	/**
	 * Converts nanoTime differences to whole milliseconds, truncating.
	 */
	private static long elapsed(final long started) {
		return (System.nanoTime() - started) / 1_000_000;
	}

	/**
	 * SQL and framework errors are replaced by a fixed message before being stored in the audit;
	 * other errors keep their message, or the class's simple name when it is null.
	 */
	private static String safeMessage(final Exception error) {
		if (error instanceof SQLException || error instanceof AdempiereException)
			return "Falló el recosteo nativo; revise el error técnico antes de reintentar.";
		return error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
	}
}
