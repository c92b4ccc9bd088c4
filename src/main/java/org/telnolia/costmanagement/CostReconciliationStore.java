/*
 * Keeps one saved cost reconciliation per client, org, user, role and fiscal year in two tables: a
 * run row keyed by that scope and month rows keyed by run and month number. Each write opens a
 * transaction, upserts the run row through lockRun to get its id, gathers amounts, checks access
 * again, upserts the month rows and reads them back before committing. Full-cost months and
 * purchases-only months share the same month row but use separate columns and timestamps, so
 * neither kind of calculation overwrites the other. Every query binds its first five parameters
 * through bindScope, so the placeholder order in SCOPE must match it.
 */
package org.telnolia.costmanagement;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

/// Reads and persists the single saved cost reconciliation per client/org/user/role/year.
public final class CostReconciliationStore {
    /**
     * Embedded in both reads; its five placeholders take positions 1 to 5 through bindScope, so
     * any extra parameter in a query that uses it starts at position 6.
     */
    private static final String SCOPE = "r.ad_client_id=? AND r.ad_org_id=? AND r.ad_user_id=? AND r.ad_role_id=? AND r.fiscalyear=?";

    private CostReconciliationStore() {
    }

    /// One month of the saved reconciliation and when it was calculated.
    public record SavedMonth(CostReconciliationData.Month amounts, Instant calculatedAt) {
    }

    /// Saved rows, plus when every month was last calculated (`null` when only
    /// individual months have been).
    public record Snapshot(Instant fullRunAt, List<SavedMonth> months) {
    }

    /// Saved purchases-only reconciliation rows plus the access stamp under
    /// which independent purchase rows remain trustworthy for this user/period.
    public record PurchaseSnapshot(Map<Integer, CostImportReconciliation.Month> months, String access) {
    }

    /**
     * Calls requireAccess with false, where calculate passes true, then reads with a null
     * transaction name so no open transaction is joined.
     */
    public static Snapshot load(Properties ctx, int org, int year) {
        CostReconciliationData.requireAccess(ctx, org, false);
        return load(ctx, org, year, null);
    }

    /// Reads the independently calculated Purchases rows saved under the
    /// current access stamp, checking the stamp again after the read.
    public static PurchaseSnapshot loadPurchases(Properties ctx, int org, int year) {
        // Month is null here, so only the year range is checked.
        validatePurchasePeriod(year, null);
        // The stamp is captured before the read and used to select rows; if it differs after the
        // read, the result is discarded with a SecurityException.
        var access = CostImportReconciliation.accessStamp(ctx, org);
        var result = loadPurchases(ctx, org, year, access, null);
        requirePurchaseAccessStamp(ctx, org, access);
        return result;
    }

    /// Calculates requested Purchases periods independently, validating the
    /// profile stamp before and after import reads before committing any rows.
    public static PurchaseSnapshot calculatePurchases(Properties ctx, int org, int year, Integer month,
                                               Consumer<String> progress) {
        validatePurchasePeriod(year, month);
        CostImportReconciliation.requireWrite(ctx, org);
        var access = CostImportReconciliation.accessStamp(ctx, org);
        var trx = Trx.get(Trx.createTrxName("CostPurchaseReconciliation"), true);
        var tx = trx.getTrxName();
        try {
            // The run is upserted with fullRun false, so coalesce keeps any existing full_run_at
            // and a purchases calculation never marks a full run.
            var runId = lockRun(ctx, org, year, false, tx);
            progress.accept(month == null ? "Consultando diferencias de compras del año…"
                    : "Consultando diferencias de compras del mes " + month + "…");
            var months = CostImportReconciliation.summarizePeriod(ctx, org, year, month);
            // A whole year must give 12 entries and a single month exactly one; otherwise nothing
            // is saved and the transaction is rolled back.
            if (months.size() != (month == null ? 12 : 1)) {
                throw new IllegalStateException("Compras no devolvió todos los meses solicitados.");
            }
            progress.accept("Guardando la cuadratura de compras…");
            savePurchases(runId, months, access, tx);
            // Reading inside tx sees the uncommitted rows; the stamp is then rechecked, so a
            // profile change during the import reads rolls everything back.
            var saved = loadPurchases(ctx, org, year, access, tx);
            requirePurchaseAccessStamp(ctx, org, access);
            // A failed commit becomes an SQLException, which the catch below wraps after rolling
            // back.
            if (!trx.commit(true)) {
                throw new SQLException("No se pudo confirmar el resultado de compras.");
            }
            return saved;
        } catch (SQLException ex) {
            trx.rollback();
            throw new AdempiereException("No fue posible guardar la cuadratura de compras.", ex);
        } catch (RuntimeException ex) {
            trx.rollback();
            throw ex;
        } finally {
            // Runs after either commit or rollback, so the transaction is always released.
            trx.close();
        }
    }

    private static void validatePurchasePeriod(int year, Integer month) {
        // Because && binds tighter than ||, the month test applies only when a month is given; the
        // bounds are inclusive, so 2000 and 2200 pass while 1999, month 0 or month 13 fail.
        if (year < 2000 || year > 2200 || month != null && (month < 1 || month > 12)) {
            throw new IllegalArgumentException("Período inválido.");
        }
    }

    private static void requirePurchaseAccessStamp(Properties ctx, int org, String access) {
        if (!access.equals(CostImportReconciliation.accessStamp(ctx, org))) {
            throw new SecurityException("Cambió el acceso a compras. Actualiza la cuadratura.");
        }
    }

    private static void savePurchases(long runId, Map<Integer, CostImportReconciliation.Month> months,
                                      String access, String tx) throws SQLException {
        // Only purchase columns are written or updated, so full-cost columns on an existing month
        // survive; a month row first created here has a null calculated_at and is skipped by the
        // full-cost load.
        var sql = """
                INSERT INTO adempiere.AJCM_ReconciliationMonth
                    (ajcm_reconciliationrun_id, month_no, purchase_accounting_cost, purchase_capitalized_cost,
                     purchase_case_count, purchase_pending_count, purchase_calculated_at, purchase_access_stamp)
                VALUES (?, ?, ?, ?, ?, ?, statement_timestamp(), ?)
                ON CONFLICT (ajcm_reconciliationrun_id, month_no) DO UPDATE SET
                    purchase_accounting_cost=excluded.purchase_accounting_cost,
                    purchase_capitalized_cost=excluded.purchase_capitalized_cost,
                    purchase_case_count=excluded.purchase_case_count,
                    purchase_pending_count=excluded.purchase_pending_count,
                    purchase_calculated_at=excluded.purchase_calculated_at,
                    purchase_access_stamp=excluded.purchase_access_stamp
                """;
        try (var ps = DB.prepareStatement(sql, tx)) {
            // The month number is taken from each value, not the map key, and all rows go into one
            // batch executed once.
            for (var month : months.values()) {
                ps.setLong(1, runId);
                ps.setInt(2, month.month());
                ps.setBigDecimal(3, month.accounting());
                ps.setBigDecimal(4, month.capitalized());
                ps.setInt(5, month.lineCount());
                ps.setInt(6, month.pendingCount());
                ps.setString(7, access);
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    /**
     * Rows never purchase-calculated or saved under another stamp are left out, so a change of
     * access hides earlier rows without deleting them.
     */
    private static PurchaseSnapshot loadPurchases(Properties ctx, int org, int year, String access, String tx) {
        var sql = """
                SELECT m.month_no,m.purchase_accounting_cost,m.purchase_capitalized_cost,
                       m.purchase_case_count,m.purchase_pending_count
                FROM adempiere.AJCM_ReconciliationRun r
                JOIN adempiere.AJCM_ReconciliationMonth m USING (ajcm_reconciliationrun_id)
                WHERE %s AND m.purchase_calculated_at IS NOT NULL AND m.purchase_access_stamp=?
                """.formatted(SCOPE);
        try (var ps = DB.prepareStatement(sql, tx)) {
            bindScope(ps, ctx, org, year);
            ps.setString(6, access);
            try (var rs = ps.executeQuery()) {
                var months = new LinkedHashMap<Integer, CostImportReconciliation.Month>();
                while (rs.next()) {
                    int month = rs.getInt(1);
                    var accounting = rs.getBigDecimal(2);
                    var capitalized = rs.getBigDecimal(3);
                    // The third amount is accounting minus capitalized; for example, 1200.00 and
                    // 950.00 give 250.00.
                    months.put(month, new CostImportReconciliation.Month(month, accounting, capitalized,
                            accounting.subtract(capitalized), rs.getInt(4), rs.getInt(5)));
                }
                // Map.copyOf returns an unmodifiable map with unspecified iteration order, and the
                // query has no ORDER BY, so the insertion order is not kept.
                return new PurchaseSnapshot(Map.copyOf(months), access);
            }
        } catch (SQLException ex) {
            throw new AdempiereException("No fue posible leer la cuadratura de compras guardada.", ex);
        }
    }

    /// Calculates and persists a saved-reconciliation snapshot atomically.
    public static Snapshot calculate(Properties ctx, int org, int year, Integer month) {
        // Passes a progress consumer that ignores every message.
        return calculate(ctx, org, year, month, _ -> {
        });
    }

    /// As [#calculate(Properties,int,int,Integer)] but reports the current step.
    public static Snapshot calculate(Properties ctx, int org, int year, Integer month, Consumer<String> progress) {
        CostReconciliationData.requireAccess(ctx, org, true);
        var trx = Trx.get(Trx.createTrxName("CostReconciliation"), true);
        var tx = trx.getTrxName();
        try {
            // A null month becomes an empty list, which calculateInTransaction treats as a
            // full-year run.
            var saved = calculateInTransaction(ctx, org, year, month == null ? List.of() : List.of(month), tx,
                    progress);
            progress.accept("Confirmando la cuadratura…");
            if (!trx.commit(true)) {
                throw new SQLException("No se pudo confirmar el resultado mensual.");
            }
            return saved;
        } catch (SQLException ex) {
            trx.rollback();
            throw new AdempiereException("No fue posible guardar la cuadratura de costos.", ex);
        } catch (RuntimeException ex) {
            trx.rollback();
            throw ex;
        } finally {
            trx.close();
        }
    }

    /**
     * Works inside the caller's transaction and leaves commit or rollback to the caller; it checks
     * write access itself because it can be reached without the public calculate.
     */
    static Snapshot calculateInTransaction(Properties ctx, int org, int year, List<Integer> months, String tx,
                                           Consumer<String> progress) throws SQLException {
        CostReconciliationData.requireAccess(ctx, org, true);
        boolean fullRun = months.isEmpty();
        progress.accept("Preparando la cuadratura…");
        // With fullRun true, full_run_at gets the transaction time on both insert and update; a
        // partial run keeps the earlier value.
        long runId = lockRun(ctx, org, year, fullRun, tx);
        // Finish every read before authorizing the write: the profile may
        // change while a long period is being calculated.
        List<CostReconciliationData.Month> amounts = new ArrayList<>();
        if (fullRun) {
            progress.accept("Consultando contabilidad, facturación y transacciones del año…");
            amounts.addAll(CostReconciliationData.months(ctx, org, year, null, tx));
        } else {
            // amounts.size() counts the rows gathered so far; for months 3, 4 and 5 the second
            // message ends with "· 1 de 3 meses calculados".
            for (int month : months) {
                progress.accept("Consultando el mes " + month + " de " + year + "…"
                        + (months.size() == 1 ? "" : " · " + amounts.size() + " de "
                        + months.size() + " meses calculados"));
                amounts.addAll(CostReconciliationData.months(ctx, org, year, month, tx));
            }
        }
        // Each listed month counts, duplicates included, so [4, 4] expects two rows and upserts
        // the same month twice in one batch.
        int expectedRows = fullRun ? 12 : months.size();
        if (amounts.size() != expectedRows) {
            throw new IllegalStateException("La cuadratura no devolvió todos los meses solicitados.");
        }
        // Rechecked after all reads and before any month row is written, so access lost during a
        // long calculation stops the save.
        CostReconciliationData.requireAccess(ctx, org, true);
        progress.accept("Guardando los resultados de la cuadratura…");
        saveMonths(runId, amounts, tx);
        // Returns every saved full-cost month for the scope, not only the months just calculated.
        return load(ctx, org, year, tx);
    }

    /**
     * Returns the scope's run id, creating the row on first use; because DO UPDATE always fires,
     * RETURNING yields the id on both insert and conflict, and the upserted row stays locked until
     * this transaction ends.
     */
    private static long lockRun(Properties ctx, int org, int year, boolean fullRun, String tx) throws SQLException {
        var sql = """
                INSERT INTO adempiere.AJCM_ReconciliationRun
                    (ad_client_id, ad_org_id, ad_user_id, ad_role_id, fiscalyear, full_run_at)
                VALUES (?, ?, ?, ?, ?, CASE WHEN ? THEN CURRENT_TIMESTAMP END)
                ON CONFLICT (ad_client_id, ad_org_id, ad_user_id, ad_role_id, fiscalyear) DO UPDATE
                    SET full_run_at=coalesce(excluded.full_run_at, AJCM_ReconciliationRun.full_run_at)
                RETURNING ajcm_reconciliationrun_id
                """;
        try (var ps = DB.prepareStatement(sql, tx)) {
            bindScope(ps, ctx, org, year);
            ps.setBoolean(6, fullRun);
            try (var rs = ps.executeQuery()) {
                // An upsert with RETURNING should always give one row; an empty result is turned
                // into an SQLException so the caller rolls back.
                if (!rs.next()) {
                    throw new SQLException("No se pudo identificar la ejecución.");
                }
                return rs.getLong(1);
            }
        }
    }

    /**
     * Writes only full-cost columns and calculated_at, leaving purchase columns intact;
     * CURRENT_TIMESTAMP is the transaction start, so all months saved in one run share one time.
     */
    private static void saveMonths(long runId, List<CostReconciliationData.Month> amounts, String tx)
            throws SQLException {
        var sql = """
                INSERT INTO adempiere.AJCM_ReconciliationMonth
                    (ajcm_reconciliationrun_id, month_no, accounting_cost, billing_cost, transaction_cost, calculated_at)
                VALUES (?, ?, ?, ?, ?, CURRENT_TIMESTAMP)
                ON CONFLICT (ajcm_reconciliationrun_id, month_no) DO UPDATE
                    SET accounting_cost=excluded.accounting_cost, billing_cost=excluded.billing_cost,
                        transaction_cost=excluded.transaction_cost, calculated_at=excluded.calculated_at
                """;
        try (var ps = DB.prepareStatement(sql, tx)) {
            for (var month : amounts) {
                ps.setLong(1, runId);
                ps.setInt(2, month.month());
                ps.setBigDecimal(3, month.accounting());
                ps.setBigDecimal(4, month.billing());
                ps.setBigDecimal(5, month.transactions());
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    /**
     * The LEFT JOIN keeps the run row when no month has full-cost data, giving one row with null
     * month columns; a scope without a run row gives null fullRunAt and an empty list.
     */
    private static Snapshot load(Properties ctx, int org, int year, String tx) {
        var sql = """
                SELECT r.full_run_at,
                       m.month_no,m.accounting_cost,m.billing_cost,m.transaction_cost,m.calculated_at
                FROM adempiere.AJCM_ReconciliationRun r
                LEFT JOIN adempiere.AJCM_ReconciliationMonth m
                    ON m.ajcm_reconciliationrun_id=r.ajcm_reconciliationrun_id
                       AND m.calculated_at IS NOT NULL
                WHERE %s ORDER BY m.month_no
                """.formatted(SCOPE);
        try (var ps = DB.prepareStatement(sql, tx)) {
            bindScope(ps, ctx, org, year);
            try (var rs = ps.executeQuery()) {
                var amounts = new ArrayList<SavedMonth>();
                Instant fullRunAt = null;
                while (rs.next()) {
                    // full_run_at repeats on every joined row because one run row is shared by all
                    // months.
                    if (rs.getTimestamp(1) != null) {
                        fullRunAt = rs.getTimestamp(1).toInstant();
                    }
                    // getInt returns 0 for the SQL null of an unmatched LEFT JOIN row, so that row
                    // adds no month.
                    if (rs.getInt(2) != 0) {
                        var month = new CostReconciliationData.Month(rs.getInt(2), rs.getBigDecimal(3),
                                rs.getBigDecimal(4), rs.getBigDecimal(5));
                        amounts.add(new SavedMonth(month, rs.getTimestamp(6).toInstant()));
                    }
                }
                return new Snapshot(fullRunAt, List.copyOf(amounts));
            }
        } catch (SQLException ex) {
            throw new AdempiereException("No fue posible leer la cuadratura guardada.", ex);
        }
    }

    /**
     * Client, user and role come from the session context, so each user and role combination keeps
     * its own reconciliation; only org and year come from the caller.
     */
    private static void bindScope(PreparedStatement ps, Properties ctx, int org, int year) throws SQLException {
        ps.setInt(1, Env.getAD_Client_ID(ctx));
        ps.setInt(2, org);
        ps.setInt(3, Env.getAD_User_ID(ctx));
        ps.setInt(4, Env.getAD_Role_ID(ctx));
        ps.setInt(5, year);
    }
}
