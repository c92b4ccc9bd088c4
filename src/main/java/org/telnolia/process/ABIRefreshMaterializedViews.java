/*
 * Refreshes, one at a time, every active materialized view registered for the selected ABI
 * scheduler. doIt checks the System context and takes a session-level advisory lock, then
 * validates the database and the scheduler row. It builds a source-first order from the configured
 * views and their pg_depend edges, marks every view pending, and refreshes each in its own
 * transaction. Each view's status, last-run time, duration and error text are written back to the
 * configuration table. The lock is released in a finally block whether the run succeeds or fails.
 */
package org.telnolia.process;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;
import org.compiere.util.Env;

// ─────────────────────────────────────────────────────────────────────────────
//  org.telnolia.process.ABIRefreshMaterializedViews
//  EJECUTAR REFRESCO DE VISTAS MATERIALIZADAS
//
//  Este proceso solo puede ejecutarse desde un único Programador de Procesos
//  de ABI. Al adquirir un advisory lock estricto de la base de datos, refresca
//  todas las vistas activas vinculadas a dicho programador. Las dependencias
//  materializadas del conjunto se ordenan de la fuente a la derivada mediante
//  un único algoritmo de Kahn, invirtiendo las aristas reportadas por pg_depend
//  y respetando abi_schedulermv.SeqNo como desempate determinista.
//
//  PostgreSQL exige que todas las vistas leídas por una materializada estén
//  pobladas. Las dependencias materializadas activas registradas para el mismo
//  programador se incorporan al orden de ejecución. Una dependencia inactiva
//  o no registrada solo se tolera si PostgreSQL conserva su snapshot poblado.
// ─────────────────────────────────────────────────────────────────────────────
public class ABIRefreshMaterializedViews extends SvrProcess {

    /**
     * One schema name serves three purposes: the required namespace, the place where configured
     * view names are looked up, and the only namespace scanned for dependencies.
     */
    private static final String SCHEMA = "adempiere";
    private static final String CONFIG_TABLE = "adempiere.abi_schedulermv";
    private static final String QUEUE_ABI = "ABI";

    private static final String STATUS_PENDING = "P";
    private static final String STATUS_RUNNING = "R";
    private static final String STATUS_SUCCESS = "S";
    private static final String STATUS_ERROR = "E";

    /**
     * Key pair for the two-argument form of PostgreSQL's advisory lock functions; acquire and
     * release must pass the same pair or the unlock reports false.
     */
    private static final int LOCK_NAMESPACE = 1094863185;
    private static final int LOCK_KEY = 1297502790;

    /**
     * Upper bound on the characters stored in ErrorMsg by failureMessage.
     */
    private static final int MAX_ERROR_LENGTH = 2_000;

    @Override
    protected void prepare() {
        // Este proceso no lee parámetros.
    }

    @Override
    protected String doIt() throws Exception {
        // Both checks run before a connection is opened, so a rejected call touches no database
        // state.
        requireSystemContext();
        final int schedulerId = selectedSchedulerId();

        try (Connection con = DB.getConnectionRW()) {
            if (con == null)
                throw new AdempiereException(
                    "No fue posible obtener una conexión de escritura para refrescar ABI.");

            // With autocommit off, every status change becomes visible only at an explicit commit,
            // which lets each view have its own transaction.
            con.setAutoCommit(false);
            // The advisory lock is held by the session, not the transaction, so the later commits
            // and rollbacks keep it. When it is busy, the method throws without reaching the
            // finally that releases it, because this session never held it.
            if (!acquireBatchLock(con)) {
                con.rollback();
                throw new AdempiereException(
                    "Ya existe una actualización ABI de vistas materializadas en ejecución.");
            }

            // Records the body's failure so that an unlock error is attached to it instead of
            // replacing it.
            Exception bodyError = null;
            try {
                verifyDatabase(con);
                verifySelectedScheduler(con, schedulerId, getProcessInfo().getAD_Process_ID());
                List<ViewRef> ordered = discoverRefreshOrder(con, schedulerId);

                markPending(con, ordered);
                int refreshed = refreshIndividually(con, schedulerId, ordered);
                return "Se refrescaron " + refreshed
                    + " vistas materializadas activas del programador ABI " + schedulerId + ".";
            } catch (Exception ex) {
                bodyError = ex;
                throw ex;
            } finally {
                // Runs after the return value is computed, so even a successful run ends only once
                // the lock is released. An unlock failure after success is rethrown and becomes
                // the process error.
                try {
                    releaseBatchLock(con);
                } catch (SQLException unlockError) {
                    if (bodyError != null)
                        bodyError.addSuppressed(unlockError);
                    else
                        throw unlockError;
                }
            }
        } catch (SQLException ex) {
            // Only SQLExceptions are wrapped here; AdempiereExceptions thrown above pass through
            // unchanged.
            throw new AdempiereException(
                "Falló la actualización ABI de vistas materializadas.", ex);
        }
    }

    /**
     * All three must be zero: the process client, the context client and the context role.
     */
    private void requireSystemContext() {
        if (getAD_Client_ID() != 0 || Env.getAD_Client_ID(getCtx()) != 0
            || Env.getAD_Role_ID(getCtx()) != 0)
            throw new AdempiereException(
                "La actualización ABI de vistas materializadas requiere cliente y rol System.");
    }

    private int selectedSchedulerId() {
        // A zero or negative value cancels the run before any database work.
        int schedulerId = Env.getContextAsInt(getCtx(), "#AD_Scheduler_ID");
        if (schedulerId <= 0)
            throw new AdempiereException(
                "No se recibió el Programador de Procesos seleccionado; el refresco ABI fue cancelado.");
        return schedulerId;
    }

    private static boolean acquireBatchLock(Connection con) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("SELECT pg_try_advisory_lock(?, ?)")) {
            ps.setInt(1, LOCK_NAMESPACE);
            ps.setInt(2, LOCK_KEY);
            try (ResultSet rs = ps.executeQuery()) {
                // An empty result is treated like a lock already held by another session.
                return rs.next() && rs.getBoolean(1);
            }
        }
    }

    private static void releaseBatchLock(Connection con) throws SQLException {
        // Rolling back first discards any open, uncommitted work from a failed body. The unlock
        // query and the closing commit then run in a fresh transaction.
        con.rollback();
        try (PreparedStatement ps = con.prepareStatement("SELECT pg_advisory_unlock(?, ?)")) {
            ps.setInt(1, LOCK_NAMESPACE);
            ps.setInt(2, LOCK_KEY);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next() || !rs.getBoolean(1))
                    throw new SQLException("PostgreSQL no confirmó la liberación del bloqueo ABI.");
            }
        }
        con.commit();
    }

    private static void verifyDatabase(Connection con) throws SQLException {
        // A single row answers four checks, tested in this order: standby state, config table
        // presence, schema presence and USAGE privilege. to_regclass yields null instead of an
        // error when the table is missing.
        final String sql = "SELECT pg_is_in_recovery(), "
            + "to_regclass(?) IS NOT NULL, "
            + "EXISTS (SELECT 1 FROM pg_namespace WHERE nspname=?), "
            + "has_schema_privilege(current_user, ?, 'USAGE')";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, CONFIG_TABLE);
            ps.setString(2, SCHEMA);
            ps.setString(3, SCHEMA);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next())
                    throw new SQLException("PostgreSQL no devolvió el estado de la base de datos.");
                if (rs.getBoolean(1))
                    throw new SQLException(
                        "La base de datos está en recuperación y no permite refrescar vistas.");
                if (!rs.getBoolean(2))
                    throw new SQLException("No existe la tabla de configuración ABI requerida.");
                if (!rs.getBoolean(3))
                    throw new SQLException("No existe el esquema requerido: " + SCHEMA + ".");
                if (!rs.getBoolean(4))
                    throw new SQLException(
                        "El usuario PostgreSQL no tiene permiso USAGE sobre " + SCHEMA + ".");
            }
        }
    }

    private static void verifySelectedScheduler(Connection con, int schedulerId, int processId)
        throws SQLException {
        final String sql = "SELECT AD_Client_ID, AD_Org_ID, IsActive, "
            + "AD_Process_ID, ABI_QueueType FROM AD_Scheduler "
            + "WHERE AD_Scheduler_ID=?";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, schedulerId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next())
                    throw new SQLException("No existe el Programador de Procesos seleccionado: "
                        + schedulerId + ".");
                // The scheduler row must sit at client 0 and org 0, be active, point at the
                // running process and use the ABI queue; the first failing check wins.
                if (rs.getInt(1) != 0 || rs.getInt(2) != 0)
                    throw new SQLException("El programador ABI seleccionado debe pertenecer a System/*.");
                if (!"Y".equals(rs.getString(3)))
                    throw new SQLException("El programador ABI seleccionado está inactivo.");
                if (rs.getInt(4) != processId)
                    throw new SQLException(
                        "El programador seleccionado no corresponde al proceso ABI en ejecución.");
                if (!QUEUE_ABI.equals(rs.getString(5)))
                    throw new SQLException("El programador seleccionado no está asignado a la cola ABI.");
            }
        }
    }

    private static List<ViewRef> discoverRefreshOrder(Connection con, int schedulerId)
        throws SQLException {
        // Every configured view starts with an empty dependent set and an in-degree of zero, so
        // the graph has a node even for views with no edges.
        Map<Long, ViewRef> views = loadActiveViews(con, schedulerId);
        Map<Long, Set<Long>> dependents = new HashMap<>();
        Map<Long, Integer> incoming = new HashMap<>();
        for (Long oid : views.keySet()) {
            dependents.put(oid, new HashSet<>());
            incoming.put(oid, 0);
        }
        loadDependencies(con, views, dependents, incoming);

        // The ready queue orders by SeqNo, then by qualified name. Because oids are unique and all
        // share one schema, no two ready views tie completely, which makes the order
        // deterministic. Example: C(seq 5), A(seq 10), and B(seq 20) reading A gives C, A, B.
        PriorityQueue<ViewRef> ready = new PriorityQueue<>(
            Comparator.comparingInt(ViewRef::sequence).thenComparing(ViewRef::qualifiedName));
        for (ViewRef view : views.values())
            if (incoming.get(view.oid) == 0)
                ready.add(view);

        List<ViewRef> ordered = new ArrayList<>(views.size());
        // Kahn's algorithm: once a source is emitted, each of its dependents loses one incoming
        // edge. A dependent becomes ready only when all of its registered sources have been
        // emitted.
        while (!ready.isEmpty()) {
            ViewRef source = ready.remove();
            ordered.add(source);
            for (Long dependentOid : dependents.get(source.oid)) {
                int remaining = incoming.get(dependentOid) - 1;
                incoming.put(dependentOid, remaining);
                if (remaining == 0)
                    ready.add(views.get(dependentOid));
            }
        }

        // Views on a cycle never reach zero incoming edges, so they never get emitted and the
        // count falls short.
        if (ordered.size() != views.size())
            throw new SQLException(
                "Se detectó una dependencia circular entre las vistas materializadas ABI activas.");
        return ordered;
    }

    private static Map<Long, ViewRef> loadActiveViews(Connection con, int schedulerId)
        throws SQLException {
        // The LEFT JOINs keep config rows whose name has no matview in SCHEMA, and those rows
        // return a null oid. pg_has_role checks that the current user belongs to the view's owner
        // role. A null SeqNo reads as 0.
        final String sql = "SELECT cfg.ABI_SchedulerMV_ID, cfg.Name, cfg.SeqNo, "
            + "c.oid, n.nspname, c.relname, "
            + "pg_has_role(current_user, c.relowner, 'USAGE') "
            + "FROM " + CONFIG_TABLE + " cfg "
            + "LEFT JOIN pg_namespace n ON n.nspname=? "
            + "LEFT JOIN pg_class c ON c.relnamespace=n.oid AND c.relname=cfg.Name "
            + "AND c.relkind='m' "
            + "WHERE cfg.AD_Scheduler_ID=? AND cfg.AD_Client_ID=0 AND cfg.AD_Org_ID=0 "
            + "AND cfg.IsActive='Y' ORDER BY cfg.SeqNo, cfg.Name";

        Map<Long, ViewRef> views = new LinkedHashMap<>();
        List<String> invalid = new ArrayList<>();
        List<String> forbidden = new ArrayList<>();
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, SCHEMA);
            ps.setInt(2, schedulerId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String configuredName = rs.getString(2);
                    long oid = rs.getLong(4);
                    // wasNull refers to the oid just read from column 4, the marker of an
                    // unresolved name.
                    if (rs.wasNull()) {
                        invalid.add(SCHEMA + "." + configuredName);
                        continue;
                    }
                    ViewRef view = new ViewRef(rs.getInt(1), schedulerId, oid,
                        rs.getString(5), rs.getString(6), rs.getInt(3));
                    // Two config rows with the same Name resolve to the same oid. The later row
                    // replaces the earlier one and is reported as a duplicate.
                    if (views.put(oid, view) != null)
                        invalid.add(view.qualifiedName() + " (duplicada)");
                    // Ownership is checked for every resolved view, and all offenders are gathered
                    // into a single message.
                    if (!rs.getBoolean(7))
                        forbidden.add(view.qualifiedName());
                }
            }
        }
        // Unresolved names are reported before ownership problems, and an empty set is rejected
        // last.
        if (!invalid.isEmpty())
            throw new SQLException(
                "La configuración ABI contiene vistas inexistentes o inválidas: "
                    + String.join(", ", invalid));
        if (!forbidden.isEmpty())
            throw new SQLException(
                "El usuario PostgreSQL no posee estas vistas materializadas activas: "
                    + String.join(", ", forbidden));
        if (views.isEmpty())
            throw new SQLException(
                "El programador ABI seleccionado no tiene vistas materializadas activas.");
        return views;
    }

    private static void loadDependencies(Connection con, Map<Long, ViewRef> views,
        Map<Long, Set<Long>> dependents, Map<Long, Integer> incoming) throws SQLException {
        // Each edge comes from the rewrite rule of a dependent matview and its normal ('n')
        // pg_depend reference to a source matview. Both must live in SCHEMA. DISTINCT collapses
        // the per-column rows that pg_depend can hold for one pair of relations.
        final String sql = "SELECT DISTINCT source.oid, source_ns.nspname, source.relname, "
            + "source.relispopulated, dependent.oid "
            + "FROM pg_rewrite rewrite "
            + "JOIN pg_class dependent ON dependent.oid=rewrite.ev_class "
            + "JOIN pg_namespace dependent_ns ON dependent_ns.oid=dependent.relnamespace "
            + "JOIN pg_depend dependency ON dependency.classid='pg_rewrite'::regclass "
            + "AND dependency.objid=rewrite.oid AND dependency.deptype='n' "
            + "JOIN pg_class source ON source.oid=dependency.refobjid "
            + "JOIN pg_namespace source_ns ON source_ns.oid=source.relnamespace "
            + "WHERE dependent.relkind='m' AND source.relkind='m' "
            + "AND dependent.oid<>source.oid AND dependent_ns.nspname=? "
            + "AND source_ns.nspname=?";

        List<String> unpopulated = new ArrayList<>();
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, SCHEMA);
            ps.setString(2, SCHEMA);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Long source = rs.getLong(1);
                    Long dependent = rs.getLong(5);
                    // Edges into views outside the registered set cannot affect this run.
                    if (!views.containsKey(dependent))
                        continue;
                    // The Set.add guard counts each source-to-dependent edge once, even if the
                    // query repeats the pair.
                    if (views.containsKey(source)) {
                        if (dependents.get(source).add(dependent))
                            incoming.put(dependent, incoming.get(dependent) + 1);
                    } else if (!rs.getBoolean(4)) {
                        unpopulated.add(rs.getString(2) + "." + rs.getString(3)
                            + " -> " + views.get(dependent).qualifiedName());
                    }
                }
            }
        }
        if (!unpopulated.isEmpty())
            throw new SQLException(
                "No se puede refrescar: estas dependencias inactivas o no registradas no tienen un snapshot poblado: "
                    + String.join(", ", unpopulated));
    }

    /**
     * All rows are set to P and committed before any refresh, so views left behind by a mid-run
     * failure stay visible as pending.
     */
    private static void markPending(Connection con, List<ViewRef> ordered) throws SQLException {
        for (ViewRef view : ordered)
            updateStatus(con, view, STATUS_PENDING, false, null);
        con.commit();
    }

    private static int refreshIndividually(Connection con, int schedulerId,
        List<ViewRef> ordered) throws SQLException {
        int refreshed = 0;
        // Index order is the topological order, so each view is refreshed only after every
        // registered source it reads from.
        for (int index = 0; index < ordered.size(); index++) {
            ViewRef view = ordered.get(index);
            // The R status is committed first, so other sessions can see the view running during
            // the refresh.
            updateStatus(con, view, STATUS_RUNNING, false, null);
            con.commit();

            // The FOR UPDATE row lock lasts until the commit or rollback that ends this view's
            // refresh. If the row was deactivated or its status changed after the commit above,
            // the view is skipped and left out of the count.
            if (!lockActiveRunningView(con, view)) {
                con.rollback();
                continue;
            }

            // A start time of zero marks a failure that happened before the clock was read.
            long refreshStarted = 0L;
            BigDecimal refreshDuration = null;
            try (Statement statement = con.createStatement()) {
                refreshStarted = System.nanoTime();
                statement.executeUpdate(
                    "REFRESH MATERIALIZED VIEW " + view.sqlIdentifier());
                refreshDuration = elapsedSeconds(refreshStarted);
                updateStatus(con, view, STATUS_SUCCESS, true, null, refreshDuration);
                con.commit();
                refreshed++;
            } catch (SQLException refreshError) {
                // A duration is recorded even for a failed refresh, as long as timing had begun.
                if (refreshDuration == null && refreshStarted != 0L)
                    refreshDuration = elapsedSeconds(refreshStarted);
                // The failed refresh transaction is rolled back, and the E status is then written
                // in a new transaction. If that write also fails, its error is suppressed under
                // the refresh error.
                con.rollback();
                try {
                    updateStatus(con, view, STATUS_ERROR, true,
                        failureMessage(refreshError), refreshDuration);
                    con.commit();
                } catch (SQLException statusError) {
                    con.rollback();
                    refreshError.addSuppressed(statusError);
                }
                // Example: with 5 ordered views, a failure at index 2 leaves 5 - 2 - 1 = 2 views
                // unexecuted. The refreshed count excludes skipped views.
                int pending = ordered.size() - index - 1;
                throw new SQLException("Falló " + view.qualifiedName()
                    + " del programador " + schedulerId + " después de confirmar "
                    + refreshed + " vistas; quedaron " + pending + " posteriores sin ejecutar.",
                    refreshError);
            }
        }
        return refreshed;
    }

    private static boolean lockActiveRunningView(Connection con, ViewRef view)
        throws SQLException {
        // The row must still match the configured id, scheduler, name and System scope, be active,
        // and carry status R.
        final String sql = "SELECT 1 FROM " + CONFIG_TABLE + " "
            + "WHERE ABI_SchedulerMV_ID=? AND AD_Scheduler_ID=? AND Name=? "
            + "AND AD_Client_ID=0 AND AD_Org_ID=0 AND IsActive='Y' "
            + "AND ABI_RefreshStatus=? FOR UPDATE";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, view.configId);
            ps.setInt(2, view.schedulerId);
            ps.setString(3, view.name);
            ps.setString(4, STATUS_RUNNING);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    private static void updateStatus(Connection con, ViewRef view, String status,
        boolean updateLastRun, String errorMessage) throws SQLException {
        updateStatus(con, view, status, updateLastRun, errorMessage, null);
    }

    private static void updateStatus(Connection con, ViewRef view, String status,
        boolean updateLastRun, String errorMessage, BigDecimal durationSeconds) throws SQLException {
        // ErrorMsg is always overwritten, so a null clears the previous error. A null duration
        // keeps the old value through COALESCE. DateLastRun changes only when the flag is true.
        // clock_timestamp gives the current wall time instead of the transaction start time.
        final String sql = "UPDATE " + CONFIG_TABLE + " SET ABI_RefreshStatus=?, "
            + "ErrorMsg=?, "
            + "ABI_LastDurationSeconds=COALESCE(?, ABI_LastDurationSeconds), "
            + "DateLastRun=CASE WHEN ? THEN clock_timestamp() ELSE DateLastRun END, "
            + "Updated=clock_timestamp(), UpdatedBy=0 "
            + "WHERE ABI_SchedulerMV_ID=? AND AD_Scheduler_ID=? AND IsActive='Y'";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, status);
            ps.setString(2, errorMessage);
            // Binding a typed NUMERIC null lets COALESCE resolve the parameter's type.
            if (durationSeconds == null)
                ps.setNull(3, Types.NUMERIC);
            else
                ps.setBigDecimal(3, durationSeconds);
            ps.setBoolean(4, updateLastRun);
            ps.setInt(5, view.configId);
            ps.setInt(6, view.schedulerId);
            // Exactly one active row must match. A zero count means the config row was deactivated
            // or reassigned during the run.
            if (ps.executeUpdate() != 1)
                throw new SQLException(
                    "La configuración activa cambió durante el refresco de " + view.qualifiedName() + ".");
        }
    }

    private static BigDecimal elapsedSeconds(long startedNanos) {
        // The clamp keeps the duration non-negative. Example: 1,234,567,890 ns becomes 1.234567890
        // s at scale 9 and rounds to 1.235.
        long elapsedNanos = Math.max(0L, System.nanoTime() - startedNanos);
        return BigDecimal.valueOf(elapsedNanos, 9).setScale(3, RoundingMode.HALF_UP);
    }

    private static String failureMessage(SQLException ex) {
        StringBuilder message = new StringBuilder();
        SQLException current = ex;
        // Walks the getNextException chain, joining entries of the form "SQLState: message" with "
        // | ". It stops once the text reaches the cap, so the last appended entry can push past
        // it.
        while (current != null && message.length() < MAX_ERROR_LENGTH) {
            if (message.length() > 0)
                message.append(" | ");
            message.append(current.getSQLState()).append(": ").append(current.getMessage());
            current = current.getNextException();
        }
        // The overshoot from the last entry is cut back to exactly MAX_ERROR_LENGTH characters.
        if (message.length() > MAX_ERROR_LENGTH)
            return message.substring(0, MAX_ERROR_LENGTH);
        return message.toString();
    }

    private static String quoteIdentifier(String identifier) {
        // Wraps the identifier in double quotes and doubles any embedded quote, so my"mv becomes
        // "my""mv". Case and special characters therefore survive in the REFRESH statement.
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    /**
     * An immutable snapshot of one resolved config row. The oid is the graph key, configId and
     * schedulerId identify the row for status updates, and schema, name and seqNo drive ordering
     * and SQL text.
     */
    private static final class ViewRef {
        private final int configId;
        private final long oid;
        private final String schema;
        private final String name;
        private final int seqNo;
        private final int schedulerId;

        private ViewRef(int configId, int schedulerId, long oid, String schema, String name, int seqNo) {
            this.configId = configId;
            this.schedulerId = schedulerId;
            this.oid = oid;
            this.schema = schema;
            this.name = name;
            this.seqNo = seqNo;
        }

        private int sequence() {
            return seqNo;
        }

        private String qualifiedName() {
            return schema + "." + name;
        }

        private String sqlIdentifier() {
            return quoteIdentifier(schema) + "." + quoteIdentifier(name);
        }
    }
}
