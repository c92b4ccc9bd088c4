/*
 * Rebuilds a fixed set of laboratory accounting cases and recalculates their cost reconciliation.
 * It runs only for one client, on a Tomcat whose base path equals a fixed location, and against a
 * loopback, non-standby PostgreSQL database. Preparation opens its own transaction, takes an
 * advisory lock, sets transaction-local timeouts, runs a bundled SQL script, recalculates the
 * configured months in that same transaction, checks access again and commits. Any failure rolls
 * everything back.
 */
package org.telnolia.costmanagement;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MInOut;
import org.compiere.model.MTable;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;
import org.postgresql.util.PSQLException;

/**
 * Reconstruye únicamente los tres casos de laboratorio.
 */
public final class CostReconciliationLab {
    /**
     * Only this client may run the lab; together with the organization it also forms the two-key
     * advisory lock that serializes preparations.
     */
    private static final int CLIENT_ID = 1_000_072;
    public static final int ORGANIZATION_ID = 1_000_243;
    public static final int YEAR = 2026;
    private static final List<Integer> MONTHS = List.of(9, 10, 11);
    private static final List<Integer> DELIVERIES =
        List.of(1_120_986, 1_130_651, 1_135_769);
    private static final Path LOCAL_TOMCAT =
        Path.of("C:/Eureka_Server/workspace/.metadata/.plugins/org.eclipse.wst.server.core/tmp0");
    private static final String LOCAL = """
        SELECT CASE WHEN inet_server_addr() <<= inet '127.0.0.0/8' OR inet_server_addr() = inet '::1'
            THEN CASE WHEN (inet_client_addr() <<= inet '127.0.0.0/8' OR inet_client_addr() = inet '::1')
                           AND inet_server_port()=5432 AND current_database()='adempiere'
                           AND NOT pg_is_in_recovery() THEN 1 ELSE 0 END
            ELSE 0 END
        """;

    private CostReconciliationLab() {
    }

    /**
     * Runs the same check as prepare outside any transaction and turns any runtime denial into
     * false instead of an exception.
     */
    public static boolean canPrepare(Properties ctx) {
        if (ctx == null || Env.getAD_Client_ID(ctx) != CLIENT_ID) {
            return false;
        }
        try {
            requireAccess(ctx, null);
            return true;
        } catch (RuntimeException denied) {
            return false;
        }
    }

    public static CostReconciliationStore.Snapshot prepare(Properties ctx) {
        return prepare(ctx, stage -> { });
    }

    public static CostReconciliationStore.Snapshot prepare(
        Properties ctx, Consumer<String> progress) {
        requireAccess(ctx, null);
        Trx trx = Trx.get(Trx.createTrxName("CostReconciliationLab"), true);
        try {
            var result = prepareInTransaction(ctx, trx, progress);
            progress.accept("Confirmando los casos y la cuadratura…");
            // A false commit result becomes an SQLException so it takes the same rollback path as
            // a database error.
            if (!trx.commit(true)) {
                throw new SQLException("No se pudo confirmar la preparación.");
            }
            return result;
        } catch (SQLException ex) {
            trx.rollback();
            // SQLSTATE P0001 is what a PL/pgSQL RAISE EXCEPTION produces by default, so an error
            // raised by the script reaches the caller with its own server message instead of the
            // generic rollback error.
            if (ex instanceof PSQLException pg
                    && "P0001".equals(pg.getSQLState())
                    && pg.getServerErrorMessage() != null) {
                throw new IllegalArgumentException(
                    pg.getServerErrorMessage().getMessage(), pg);
            }
            throw new AdempiereException(
                "Se revirtió la preparación de los casos de prueba.", ex);
        } catch (RuntimeException ex) {
            trx.rollback();
            throw ex;
        } finally {
            trx.close();
        }
    }

    static CostReconciliationStore.Snapshot prepareInTransaction(Properties ctx, Trx trx) throws SQLException {
        return prepareInTransaction(ctx, trx, stage -> { });
    }

    private static CostReconciliationStore.Snapshot prepareInTransaction(
        Properties ctx, Trx trx, Consumer<String> progress) throws SQLException {
        String tx = trx.getTrxName();
        requireAccess(ctx, tx);
        // The transaction-scoped try-lock returns at once instead of waiting, so a second
        // concurrent preparation fails immediately; the lock is released when this transaction
        // ends.
        if (DB.getSQLValueEx(tx,
            "SELECT CASE WHEN pg_try_advisory_xact_lock(?,?) THEN 1 ELSE 0 END",
            CLIENT_ID, ORGANIZATION_ID) != 1) {
            throw new IllegalArgumentException("Ya se están preparando los casos de laboratorio.");
        }
        Connection connection = trx.getConnection();
        // With the third argument true each setting lasts only until this transaction ends; the
        // acting user id is passed as text under a custom setting name.
        try (var settings = connection.prepareStatement(
            """
                SELECT set_config('lock_timeout','8s',true), set_config('statement_timeout','150s',true),
                       set_config('ajah.cost_fixture_actor',?,true)
                """)) {
            settings.setString(1, Integer.toString(Env.getAD_User_ID(ctx)));
            settings.execute();
        }
        progress.accept("Reponiendo los tres asientos de prueba de Ejemplo Bebidas…");
        try (var ps = connection.prepareStatement(sql())) {
            ps.execute();
        }
        // Uses the same transaction, so the recalculation sees the script's uncommitted rows and
        // is committed or rolled back together with them.
        var result = CostReconciliationStore.calculateInTransaction(
            ctx, ORGANIZATION_ID, YEAR, MONTHS, tx, progress);
        // Checking again after the writes makes a loss of access during the run abort before the
        // commit.
        requireAccess(ctx, tx);
        return result;
    }

    private static void requireAccess(Properties ctx, String tx) {
        // Only the local development Tomcat connected to a local database may run the lab.
        if (ctx == null || Env.getAD_Client_ID(ctx) != CLIENT_ID || !isLocalTomcat() || !isLocalDatabase(tx)) {
            throw new SecurityException("Los casos de laboratorio están disponibles solo en Compañía Ejemplo LOCAL.");
        }
        // Beyond the local-environment checks, the role needs write access to the organization, to
        // the listed Fact_Acct columns and to each lab delivery record.
        CostReconciliationData.requireAccess(ctx, ORGANIZATION_ID, true);
        AssistantSecurity.requireFieldsWrite(ctx, MTable.getTable_ID("Fact_Acct"),
            "AmtAcctDr", "AmtAcctCr", "AmtSourceDr", "AmtSourceCr", "Updated", "UpdatedBy");
        for (int delivery : DELIVERIES) {
            AssistantSecurity.requireRecordWrite(ctx, MInOut.Table_ID, delivery, tx);
        }
    }

    static boolean isLocalDatabase(String tx) {
        return DB.getSQLValueEx(tx, LOCAL) == 1;
    }

    static boolean isLocalTomcat() {
        String base = System.getProperty("catalina.base", "");
        return !base.isBlank() && LOCAL_TOMCAT.isAbsolute()
            && LOCAL_TOMCAT.equals(Path.of(base).normalize());
    }

    /**
     * The unqualified resource name resolves relative to this class's package, and the whole file
     * is read as one UTF-8 string.
     */
    private static String sql() {
        try (var resource = CostReconciliationLab.class
            .getResourceAsStream("puri-accounting-test-cases.sql")) {
            if (resource == null) {
                throw new IllegalStateException("Falta el recurso SQL de los casos de laboratorio.");
            }
            return new String(resource.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new AdempiereException("No se pudo leer el SQL de los casos de laboratorio.", ex);
        }
    }
}
