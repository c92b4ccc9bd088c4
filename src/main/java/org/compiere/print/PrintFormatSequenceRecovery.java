/*
 * Detects primary-key collisions on AD_PrintFormat and AD_PrintFormatItem, and moves their native
 * PostgreSQL sequences forward so new ids no longer collide. collidedPrimaryKey looks for a unique
 * violation in the cause chain and maps its constraint to a Target. recoverableTarget adds a limit
 * on which audit clients may recover. repair and repairDuplicate then run one locked transaction
 * that validates the sequences, reads their state and restarts any sequence that has fallen
 * behind. Sequences only ever move forward, and the log lines are written only after the commit
 * succeeds.
 */
package org.compiere.print;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.compiere.model.MSysConfig;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Trx;
import org.postgresql.util.PSQLException;
import org.postgresql.util.PSQLState;
import org.postgresql.util.ServerErrorMessage;

/** Repara las secuencias nativas permitidas cuando un choque de una clave primaria las deja atrasadas. */
final class PrintFormatSequenceRecovery {

    private static final CLogger LOG = CLogger.getCLogger(PrintFormatSequenceRecovery.class);

    /**
     * Each target ties a primary key constraint name to the table, native sequence and key column
     * used during the repair.
     */
    enum Target {
        PRINT_FORMAT("ad_printformat_pkey", "AD_PrintFormat",
                "ad_printformat_seq", "AD_PrintFormat_ID"),
        PRINT_FORMAT_ITEM("ad_printformatitem_pkey", "AD_PrintFormatItem",
                "ad_printformatitem_seq", "AD_PrintFormatItem_ID");

        final String constraint;
        final String tableName;
        final String sequenceName;
        final String keyColumn;

        Target(String constraint, String tableName, String sequenceName, String keyColumn) {
            this.constraint = constraint;
            this.tableName = tableName;
            this.sequenceName = sequenceName;
            this.keyColumn = keyColumn;
        }
    }

    private PrintFormatSequenceRecovery() {}

    /**
     * Returns null unless the audit client is 0 or 1000062. Otherwise it returns the same result
     * as collidedPrimaryKey.
     */
    static Target recoverableTarget(Throwable throwable, int auditClientId) {
        if (auditClientId != 0 && auditClientId != PrintFormatResolver.FALLBACK_TEMPLATE_CLIENT_ID)
            return null;
        return collidedPrimaryKey(throwable);
    }

    /**
     * Uses the first SQLException in the cause chain. That exception must carry the
     * unique-violation SQL state and be a PSQLException, since only a PSQLException exposes the
     * server's constraint details.
     */
    static Target collidedPrimaryKey(Throwable throwable) {
        SQLException detected = findSQLException(throwable);
        if (detected == null
                || !PSQLState.UNIQUE_VIOLATION.getState().equals(detected.getSQLState()))
            return null;

        if (!(detected instanceof PSQLException psqlException))
            return null;

        ServerErrorMessage details = psqlException.getServerErrorMessage();
        // A missing schema is accepted, but a schema other than adempiere rules the error out. The
        // constraint name itself is required.
        if (details == null || details.getConstraint() == null
                || details.getSchema() != null
                && !"adempiere".equalsIgnoreCase(details.getSchema()))
            return null;

        for (Target target : Target.values()) {
            // The constraint must match, ignoring case. The table must match too, unless the
            // server did not report one.
            if (target.constraint.equalsIgnoreCase(details.getConstraint())
                    && (details.getTable() == null
                        || target.tableName.equalsIgnoreCase(details.getTable()))) {
                return target;
            }
        }
        return null;
    }

    static boolean isNativePostgreSqlMode() {
        // Recovery runs only on PostgreSQL when the SYSTEM_NATIVE_SEQUENCE system setting is true.
        // It is off by default.
        return DB.isPostgreSQL() && MSysConfig.getBooleanValue("SYSTEM_NATIVE_SEQUENCE", false);
    }

    static void repair(Target detectedTarget, int auditClientId) {
        // The detected target only serves as a check here. Both sequences are always repaired once
        // the client check passes.
        if (detectedTarget == null || auditClientId != 0 && auditClientId != PrintFormatResolver.FALLBACK_TEMPLATE_CLIENT_ID)
            throw new IllegalArgumentException(
                    "Recuperación de secuencia fuera del alcance permitido");
        repairAllocators(List.of(Target.values()));
    }

    /**
     * Repairs just the given target, with no client check.
     */
    static void repairDuplicate(Target allowedTarget) {
        repairAllocators(List.of(allowedTarget));
    }

    private static void repairAllocators(List<Target> targets) {
        if (!isNativePostgreSqlMode())
            throw new IllegalStateException(
                    "La recuperación requiere secuencias nativas PostgreSQL");

        // Uses its own transaction, so the lock and the sequence changes are committed or rolled
        // back on their own, apart from the caller's transaction.
        String trxName = Trx.createTrxName("PFSequenceRepair");
        Trx transaction = Trx.get(trxName, true);
        List<String> pendingAuditLogs = new ArrayList<>();
        try {
            // SET LOCAL applies only inside this transaction. Waiting more than five seconds for
            // the lock makes the repair fail instead of blocking.
            DB.executeUpdateEx("SET LOCAL lock_timeout='5s'", trxName);
            String lockedTables = targets.stream()
                    .map(target -> "adempiere." + target.tableName)
                    .collect(Collectors.joining(", "));
            // SHARE ROW EXCLUSIVE blocks concurrent inserts while the table maxima are read and
            // the sequences are restarted, but still allows reads.
            DB.executeUpdateEx("LOCK TABLE " + lockedTables + " IN SHARE ROW EXCLUSIVE MODE", trxName);
            // The sequences are validated both before and after the increment is set, so the state
            // read below always assumes an increment of 1 and no caching.
            validateMetadata(targets, trxName);
            for (Target target : targets) {
                DB.executeUpdateEx("ALTER SEQUENCE adempiere." + target.sequenceName + " INCREMENT BY 1", trxName);
            }
            validateMetadata(targets, trxName);

            for (Target target : targets) {
                SequenceState state = readState(target, trxName);
                // A sequence is restarted only when the computed value is greater than its next
                // value. A sequence that is already ahead is left alone.
                if (state.restartAt > state.effectiveNext) {
                    DB.executeUpdateEx("ALTER SEQUENCE adempiere." + target.sequenceName
                            + " RESTART WITH " + state.restartAt, trxName);
                    pendingAuditLogs.add("Se corrigió la secuencia adempiere." + target.sequenceName
                            + " por clave duplicada. Próximo ID antes del ajuste: "
                            + state.effectiveNext
                            + ". Próximo ID después del ajuste: " + state.restartAt + ".");
                }
            }
            if (!transaction.commit(true))
                throw new IllegalStateException(
                        "No se confirmó la reparación de las secuencias de formatos de impresión");

            // Messages are logged only after a successful commit, so a rolled-back repair is never
            // reported as done.
            pendingAuditLogs.forEach(LOG::severe);
        } catch (Exception ex) {
            transaction.rollback();
            // Runtime exceptions are rethrown unchanged and checked exceptions are wrapped. In
            // both cases the transaction is rolled back first.
            throw ex instanceof RuntimeException runtimeException ? runtimeException
                    : new IllegalStateException(
                            "No fue posible reparar las secuencias de formatos de impresión", ex);
        } finally {
            transaction.close();
        }
    }

    private static void validateMetadata(List<Target> targets, String trxName) {
        String sequenceList = targets.stream()
                .map(target -> "'" + target.sequenceName + "'")
                .collect(Collectors.joining(",", "(", ")"));
        String sql =
                "SELECT COUNT(*),COUNT(*) FILTER (WHERE increment_by=1 AND cache_size=1 "
              + "AND min_value<=max_value) "
              + "FROM pg_catalog.pg_sequences WHERE schemaname='adempiere' "
              + "AND sequencename IN " + sequenceList;
        try (PreparedStatement pstmt = DB.prepareStatement(sql, trxName);
             ResultSet rs = pstmt.executeQuery()) {
            // Both counts must equal the number of targets. A missing sequence, or one with a
            // different increment, cache or range, fails the check.
            if (!rs.next() || rs.getInt(1) != targets.size() || rs.getInt(2) != targets.size())
                throw new IllegalStateException(
                        "Configuración inesperada de las secuencias nativas de impresión");
        } catch (SQLException ex) {
            throw new IllegalStateException(
                    "No se pudieron validar las secuencias nativas de impresión", ex);
        }
    }

    private static final class SequenceState {
        final long effectiveNext;
        final long restartAt;

        SequenceState(long effectiveNext, long restartAt) {
            this.effectiveNext = effectiveNext;
            this.restartAt = restartAt;
        }
    }

    private static SequenceState readState(Target target, String trxName) {
        // Reads the sequence's own state together with two lower bounds. One is the table's
        // highest key plus 1, or 1 when the table is empty. The other is the highest active
        // CurrentNext in AD_Sequence for the table name, or 1.
        String sql = "SELECT s.last_value,s.is_called,q.increment_by,q.cache_size,"
                + "COALESCE((SELECT MAX(" + target.keyColumn + ")::bigint+1 FROM adempiere."
                + target.tableName + "),1),"
                + "COALESCE((SELECT MAX(CurrentNext)::bigint FROM adempiere.AD_Sequence "
                + "WHERE Name=? AND IsActive='Y' AND IsTableID='Y'),1) ,"
                + "q.min_value,q.max_value "
                + "FROM adempiere." + target.sequenceName + " s "
                + "JOIN pg_catalog.pg_sequences q ON q.schemaname='adempiere' AND q.sequencename=?";
        try (PreparedStatement pstmt = DB.prepareStatement(sql, trxName)) {
            pstmt.setString(1, target.tableName);
            pstmt.setString(2, target.sequenceName);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (!rs.next())
                    throw new IllegalStateException(
                            "No existe la secuencia nativa permitida " + target.sequenceName);
                long lastValue = rs.getLong(1);
                boolean called = rs.getBoolean(2);
                long increment = rs.getLong(3);
                long cacheSize = rs.getLong(4);
                if (increment != 1 || cacheSize != 1)
                    throw new IllegalStateException("Configuración inesperada de la secuencia "
                            + target.sequenceName + " (increment=" + increment
                            + ", cache=" + cacheSize + ")");
                // PostgreSQL hands out last_value itself until is_called is set, and last_value
                // plus 1 after that. addExact throws if that would overflow a long.
                long effectiveNext = called ? Math.addExact(lastValue, 1) : lastValue;
                long restartAt = restartTarget(lastValue, called, rs.getLong(5), rs.getLong(6));
                long minimum = Math.max(1, rs.getLong(7));
                // The restart value must fit the sequence's own bounds, but never below 1 or above
                // the int range, since the keys are read as int.
                long maximum = Math.min(Integer.MAX_VALUE, rs.getLong(8));
                if (restartAt < minimum || restartAt > maximum)
                    throw new IllegalStateException(
                            "La secuencia " + target.sequenceName
                            + " excede su rango permitido [" + minimum + "," + maximum + "]");
                return new SequenceState(effectiveNext, restartAt);
            }
        } catch (SQLException ex) {
            throw new IllegalStateException(
                    "No se pudo inspeccionar la secuencia " + target.sequenceName, ex);
        }
    }

    /**
     * Takes the largest of the sequence's next value, the table's next key and the dictionary's
     * next value. For example, last_value 100 with is_called true gives 101. A table maximum of
     * 150 gives 151 and a CurrentNext of 120 gives 120, so the result is 151.
     */
    static long restartTarget(long lastValue, boolean called, long tableNext,
                              long dictionaryNext) {
        long sequenceNext = called ? Math.addExact(lastValue, 1) : lastValue;
        return Math.max(sequenceNext, Math.max(tableNext, dictionaryNext));
    }

    private static SQLException findSQLException(Throwable throwable) {
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            if (current instanceof SQLException sqlException)
                return sqlException;
        }
        return null;
    }
}
