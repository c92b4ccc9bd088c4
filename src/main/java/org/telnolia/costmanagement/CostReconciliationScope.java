/*
 * Answers reconciliation queries for one organization (a positive id) or for every organization
 * the role may access (id 0), delegating per-organization work to the data, store and billing
 * classes and combining their results. Any other id is rejected. In all-organizations mode each
 * fan-out ends by re-reading the authorized set and failing if it no longer equals the list used,
 * so totals are never combined across a changed scope. Calculating over all organizations shares
 * one transaction committed once.
 */
package org.telnolia.costmanagement;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Consumer;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

/** Resolves a single organization or all organizations the role may access. */
public final class CostReconciliationScope {
    private CostReconciliationScope() {
    }

    /**
     * A positive id is delegated directly; for zero each authorized organization is loaded in
     * ascending id order, and the snapshots are merged after the scope check.
     */
    public static CostReconciliationStore.Snapshot load(Properties ctx, int orgId, int year) {
        if (orgId > 0) {
            return CostReconciliationStore.load(ctx, orgId, year);
        }
        List<Integer> ids = organizations(ctx, orgId);
        List<CostReconciliationStore.Snapshot> snapshots = new ArrayList<>();
        for (Integer id : ids) {
            snapshots.add(CostReconciliationStore.load(ctx, id, year));
        }
        requireSameOrganizations(ctx, ids);
        return mergeSnapshots(snapshots);
    }

    /**
     * For all organizations the month list is empty when no month is given and holds just that
     * month otherwise; each stage message is prefixed with the organization's name from the same
     * map used to pick the ids.
     */
    public static CostReconciliationStore.Snapshot calculate(
        Properties ctx, int orgId, int year, Integer month, Consumer<String> progress) {
        if (orgId > 0) {
            return CostReconciliationStore.calculate(ctx, orgId, year, month, progress);
        }
        Map<Integer, String> available = CostReconciliationData.organizations(ctx);
        List<Integer> organizations = authorizedIds(orgId, available);
        // One transaction covers every organization, so a failure in any of them, or a changed
        // scope, rolls back all calculated results.
        Trx trx = Trx.get(Trx.createTrxName("CostReconciliationScope"), true);
        String tx = trx.getTrxName();
        try {
            List<CostReconciliationStore.Snapshot> snapshots = new ArrayList<>();
            List<Integer> months = month == null ? List.of() : List.of(month);
            for (Integer id : organizations) {
                snapshots.add(CostReconciliationStore.calculateInTransaction(
                    ctx, id, year, months, tx,
                    stage -> progress.accept(available.get(id) + " · " + stage)));
            }
            // Abort before committing if the authorized organizations changed during the run.
            requireSameOrganizations(ctx, organizations);
            var result = mergeSnapshots(snapshots);
            progress.accept("Confirmando la cuadratura de todas las organizaciones…");
            if (!trx.commit(true)) {
                throw new SQLException("No se pudo confirmar la cuadratura.");
            }
            return result;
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

    public static CostReconciliationData.Month months(
        Properties ctx, int orgId, int year, int month) {
        if (orgId > 0) {
            // Both paths take only the first month the data layer returns for each organization.
            return CostReconciliationData.months(ctx, orgId, year, month, null).get(0);
        }
        List<Integer> ids = organizations(ctx, orgId);
        List<CostReconciliationData.Month> values = new ArrayList<>();
        for (Integer id : ids) {
            values.add(CostReconciliationData.months(ctx, id, year, month, null).get(0));
        }
        requireSameOrganizations(ctx, ids);
        // Adds the three amounts across organizations, e.g. accounting 100 and 250 for two
        // organizations gives 350.
        return sumMonths(values, month);
    }

    public static List<CostReconciliationData.Difference> differences(
        Properties ctx, int orgId, int year, int month, Integer deliveryId) {
        if (orgId > 0) {
            return CostReconciliationData.differences(ctx, orgId, year, month, deliveryId, null);
        }
        var result = new ArrayList<CostReconciliationData.Difference>();
        // With a delivery id only the delivery's own organization is queried, after
        // deliveryOrganization has checked it is authorized; without one every authorized
        // organization is queried.
        var targets = deliveryId == null
            ? organizations(ctx, orgId)
            : List.of(deliveryOrganization(ctx, orgId, deliveryId));
        for (Integer id : targets) {
            result.addAll(CostReconciliationData.differences(
                ctx, id, year, month, deliveryId, null));
        }
        // A delivery was already proven to belong to one authorized organization.
        if (deliveryId == null) {
            requireSameOrganizations(ctx, targets);
        }
        // Rows from several organizations are ordered by date, document, product and then delivery
        // id, so the combined list has a stable order; the returned copy cannot be modified.
        result.sort(Comparator.comparing(CostReconciliationData.Difference::date)
            .thenComparing(CostReconciliationData.Difference::document)
            .thenComparing(CostReconciliationData.Difference::product)
            .thenComparingInt(CostReconciliationData.Difference::deliveryId));
        return List.copyOf(result);
    }

    public static List<CostReconciliationData.Difference> billingDifferences(
        Properties ctx, int orgId, int year, int month) {
        if (orgId > 0) {
            return CostBillingDetail.read(ctx, orgId, year, month, null, null);
        }
        var targets = organizations(ctx, orgId);
        var rows = new ArrayList<CostReconciliationData.Difference>();
        for (Integer id : targets) {
            rows.addAll(CostBillingDetail.read(ctx, id, year, month, null, null));
        }
        requireSameOrganizations(ctx, targets);
        // Same ordering as the reconciliation differences, except that the last tie-break is the
        // source id.
        rows.sort(Comparator.comparing(CostReconciliationData.Difference::date)
            .thenComparing(CostReconciliationData.Difference::document)
            .thenComparing(CostReconciliationData.Difference::product)
            .thenComparingInt(CostReconciliationData.Difference::sourceId));
        return List.copyOf(rows);
    }

    public static CostReconciliationData.Difference deliveryProduct(
        Properties ctx, int orgId, int year, int month,
        CostReconciliationData.Difference row, boolean billing) {
        // The organization comes from the delivery itself, so with a positive orgId the delivery
        // must belong to exactly that organization, and with zero to any authorized one.
        int deliveryOrg = deliveryOrganization(ctx, orgId, row.deliveryId());
        // billing selects the billing detail reader; both readers are filtered to the row's
        // delivery and product.
        var result = billing
            ? CostBillingDetail.read(ctx, deliveryOrg, year, month, row.deliveryId(), row.productId())
            : CostReconciliationData.deliveryProduct(
                ctx, deliveryOrg, year, month, row.deliveryId(), row.productId());
        if (!result.isEmpty()) {
            return result.get(0);
        }
        // No current row for this delivery and product: return it with zero amounts.
        return new CostReconciliationData.Difference(row.date(), row.deliveryId(),
            row.document(), row.productId(), row.product(), BigDecimal.ZERO,
            BigDecimal.ZERO, row.documentTypeId(), row.documentType(),
            row.sourceTableId(), row.sourceId(), row.organizationId(),
            row.productCode());
    }

    /**
     * One cost-of-sales account with its credit-minus-debit balance for the year.
     */
    public record CostAccount(String code, String name, BigDecimal amount) {
    }

    /** Cost-of-sales accounts, by their EK_IncomeStatement classification, with the year's balance. */
    public static List<CostAccount> accounts(Properties ctx, int orgId, int year) {
        // Organization access and read access to the account code and name columns are both
        // checked before any query runs.
        requireAccess(ctx, orgId, false);
        requireAccountRead(ctx);
        // Years outside 2000 to 2200 are rejected before any dates are built.
        if (year < 2000 || year > 2200) {
            throw new IllegalArgumentException("Año inválido.");
        }
        var targets = organizations(ctx, orgId);
        // One placeholder per target organization, e.g. three organizations give ?,?,?, so the IN
        // list is still bound as parameters.
        String placeholders = String.join(",",
            targets.stream().map(id -> "?").toList());
        // Only actual postings (PostingType A) count, and an account qualifies when its
        // EK_IncomeStatement value matches a reference-list entry whose es_CL translation is Costo
        // de Venta.
        String sql = """
            SELECT ev.Value, ev.Name, sum(f.AmtAcctCr-f.AmtAcctDr)
            FROM adempiere.Fact_Acct f
            JOIN adempiere.C_ElementValue ev ON ev.C_ElementValue_ID=f.Account_ID
            WHERE f.AD_Client_ID=? AND f.AD_Org_ID IN (%s)
              AND f.PostingType='A' AND f.DateAcct>=? AND f.DateAcct<?
              AND %s
            GROUP BY ev.C_ElementValue_ID, ev.Value, ev.Name
            ORDER BY ev.Value, ev.Name
            """.formatted(placeholders, """
            EXISTS (SELECT 1 FROM adempiere.ad_ref_list rl
                JOIN adempiere.ad_ref_list_trl rlt ON rlt.ad_ref_list_id=rl.ad_ref_list_id
                    AND rlt.ad_language='es_CL'
                WHERE rl.ad_reference_id=2000016 AND rl.value=ev.ek_incomestatement
                    AND rlt.name='Costo de Venta')
            """);
        // The year is the half-open range from January 1 up to, but excluding, January 1 of the
        // next year, so the last day is fully included.
        LocalDate from = LocalDate.of(year, 1, 1);
        LocalDate to = from.plusYears(1);
        try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
            ps.setQueryTimeout(120);
            // Parameters are bound in the order the SQL uses them: client, each organization,
            // start date, end date.
            int n = 1;
            ps.setInt(n++, Env.getAD_Client_ID(ctx));
            for (int id : targets) {
                ps.setInt(n++, id);
            }
            ps.setDate(n++, Date.valueOf(from));
            ps.setDate(n, Date.valueOf(to));
            try (ResultSet rs = ps.executeQuery()) {
                List<CostAccount> result = new ArrayList<>();
                while (rs.next()) {
                    result.add(new CostAccount(rs.getString(1), rs.getString(2), rs.getBigDecimal(3)));
                }
                // The scope check runs only in all-organizations mode; a single organization was
                // already checked by requireAccess.
                if (orgId == 0) {
                    requireSameOrganizations(ctx, targets);
                }
                return List.copyOf(result);
            }
        } catch (SQLException ex) {
            throw new AdempiereException("No fue posible leer las cuentas de costo de venta.", ex);
        }
    }

    public static void requireAccess(Properties ctx, int orgId, boolean write) {
        if (orgId > 0) {
            CostReconciliationData.requireAccess(ctx, orgId, write);
            return;
        }
        // The check repeats for every authorized organization, so one organization without the
        // requested access denies the whole scope.
        for (Integer id : organizations(ctx, orgId)) {
            CostReconciliationData.requireAccess(ctx, id, write);
        }
    }

    /** Resolves the organization of a delivery and checks that the role may read it. */
    public static int deliveryOrganization(Properties ctx, int orgId, int deliveryId) {
        // Holds only orgId itself when it is positive, or every authorized id when it is zero.
        List<Integer> allowed = organizations(ctx, orgId);
        String sql = "SELECT AD_Org_ID FROM adempiere.M_InOut WHERE AD_Client_ID=? AND M_InOut_ID=?";
        try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
            ps.setInt(1, Env.getAD_Client_ID(ctx));
            ps.setInt(2, deliveryId);
            try (ResultSet rs = ps.executeQuery()) {
                // A delivery that does not exist in the client is reported with the same
                // SecurityException as one from a foreign organization.
                if (!rs.next()) {
                    throw new SecurityException(
                        "La entrega no pertenece a la compañía autorizada.");
                }
                int resolved = rs.getInt(1);
                if (!allowed.contains(resolved)) {
                    throw new SecurityException(
                        "El rol no tiene acceso a la organización de la entrega.");
                }
                CostReconciliationData.requireAccess(ctx, resolved, false);
                return resolved;
            }
        } catch (SQLException ex) {
            throw new AdempiereException(
                "No fue posible resolver la organización de la entrega.", ex);
        }
    }

    private static List<Integer> organizations(Properties ctx, int orgId) {
        return authorizedIds(orgId, CostReconciliationData.organizations(ctx));
    }

    /**
     * A positive id must be among the available keys; zero becomes every positive key sorted
     * ascending, e.g. keys 0, 7 and 3 give [3, 7], and requireSameOrganizations compares against
     * this sorted immutable list.
     */
    private static List<Integer> authorizedIds(int orgId, Map<Integer, String> available) {
        if (orgId > 0) {
            if (!available.containsKey(orgId)) {
                throw new SecurityException("El rol no tiene acceso a la organización seleccionada.");
            }
            return List.of(orgId);
        }
        if (orgId != 0) {
            throw new IllegalArgumentException("Organización inválida.");
        }
        List<Integer> result = new ArrayList<>(available.keySet());
        // Null and non-positive keys are dropped, so an entry for organization 0 never enters the
        // scope.
        result.removeIf(id -> id == null || id <= 0);
        if (result.isEmpty()) {
            throw new SecurityException("El rol no tiene organizaciones autorizadas.");
        }
        result.sort(Integer::compareTo);
        return List.copyOf(result);
    }

    /**
     * Requires read access to the C_ElementValue table and to both its active Value and Name
     * columns; a column absent from AD_Column stays pending and also denies access.
     */
    private static void requireAccountRead(Properties ctx) {
        MRole role = AssistantSecurity.requireRole(ctx);
        int tableId = MTable.getTable_ID("C_ElementValue");
        if (tableId <= 0 || !role.isTableAccess(tableId, true)) {
            throw new SecurityException("El rol no tiene acceso a las cuentas contables.");
        }
        String sql = """
            SELECT AD_Column_ID, lower(ColumnName)
            FROM adempiere.AD_Column
            WHERE AD_Table_ID=? AND IsActive='Y' AND lower(ColumnName) IN ('value','name')
            """;
        Set<String> pending = new HashSet<>(List.of("value", "name"));
        try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
            ps.setInt(1, tableId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    if (role.isColumnAccess(tableId, rs.getInt(1), true)) {
                        pending.remove(rs.getString(2));
                    }
                }
            }
        } catch (SQLException ex) {
            throw new AdempiereException(
                "No fue posible comprobar el acceso a las cuentas contables.", ex);
        }
        if (!pending.isEmpty()) {
            throw new SecurityException(
                "El rol no tiene acceso al código o nombre de las cuentas contables.");
        }
    }

    private static void requireSameOrganizations(
        Properties ctx, List<Integer> expected) {
        // The list is rebuilt for id 0 and compared element by element, so both sides must come
        // from authorizedIds in ascending order; any added or removed organization fails the
        // check.
        if (!organizations(ctx, 0).equals(expected)) {
            throw new SecurityException(
                "Cambió el alcance de organizaciones. Vuelve a ejecutar la consulta.");
        }
    }

    private static CostReconciliationStore.Snapshot mergeSnapshots(
        List<CostReconciliationStore.Snapshot> snapshots) {
        if (snapshots.isEmpty()) {
            throw new SecurityException("No hay organizaciones autorizadas para la cuadratura.");
        }
        var byMonth = new LinkedHashMap<Integer,
            List<CostReconciliationStore.SavedMonth>>();
        // The full-run time is the earliest one among the snapshots and is kept only when every
        // snapshot has one; otherwise the merged snapshot reports no full run.
        Instant fullRun = null; boolean completeRun = true;
        for (var snapshot : snapshots) {
            if (snapshot.fullRunAt() == null) {
                completeRun = false;
            } else if (fullRun == null || snapshot.fullRunAt().isBefore(fullRun)) {
                fullRun = snapshot.fullRunAt();
            }
            for (var month : snapshot.months()) {
                byMonth.computeIfAbsent(month.amounts().month(),
                    ignored -> new ArrayList<>()).add(month);
            }
        }
        var merged = new ArrayList<CostReconciliationStore.SavedMonth>();
        // Months are grouped in first-seen order and sorted at the end; with three organizations,
        // a month found in only two snapshots has a group of size 2 and is left out.
        for (var entry : byMonth.entrySet()) {
            // Skip months that are not calculated for every organization.
            if (entry.getValue().size() != snapshots.size()) {
                continue;
            }
            var accounting = BigDecimal.ZERO; var billing = BigDecimal.ZERO;
            var transactions = BigDecimal.ZERO; Instant calculated = null;
            for (var value : entry.getValue()) {
                var month = value.amounts();
                accounting = accounting.add(month.accounting());
                billing = billing.add(month.billing());
                transactions = transactions.add(month.transactions());
                // The merged month carries the oldest calculation time.
                if (calculated == null || value.calculatedAt()
                    .isBefore(calculated)) {
                    calculated = value.calculatedAt();
                }
            }
            merged.add(new CostReconciliationStore.SavedMonth(
                new CostReconciliationData.Month(entry.getKey(), accounting,
                    billing, transactions), calculated));
        }
        merged.sort(Comparator.comparingInt(value -> value.amounts().month()));
        return new CostReconciliationStore.Snapshot(
            completeRun ? fullRun : null, List.copyOf(merged));
    }

    /**
     * The result carries the requested month number, not the one in the values, and an empty list
     * gives all-zero amounts.
     */
    private static CostReconciliationData.Month sumMonths(
        List<CostReconciliationData.Month> values, int month) {
        var accounting = BigDecimal.ZERO; var billing = BigDecimal.ZERO; var transactions = BigDecimal.ZERO;
        for (var value : values) {
            accounting = accounting.add(value.accounting());
            billing = billing.add(value.billing());
            transactions = transactions.add(value.transactions());
        }
        return new CostReconciliationData.Month(month, accounting, billing, transactions);
    }
}
