/*
 * Guards a cost generation run with PostgreSQL advisory locks, each keyed by the client ID plus a
 * second integer, taken on the run's transaction connection. open takes one exclusive key and one
 * shared key, and tryProduct adds more exclusive keys, recorded in insertion order. close rolls
 * the transaction back and then unlocks everything recorded. Any SQL failure goes through discard,
 * which aborts the connection and turns later close calls into no-ops.
 */
package org.eevolution.manufacturing.process;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.AdempiereUserError;
import org.compiere.util.Trx;

/** Holds the advisory locks of a cost generation run and releases them after a rollback. */
final class CostGenerationLockLease implements AutoCloseable {

    private static final int COMPANY = -1129272148;
    private static final int ACCOUNTING = -53223;

    private final Connection connection;
    private final int clientId;
    /**
     * Exclusive keys currently held, each recorded once, so close issues exactly one unlock per
     * key.
     */
    private final Set<Integer> exclusive = new LinkedHashSet<>();
    private boolean shared;
    private boolean discarded;

    private CostGenerationLockLease(int clientId, Connection connection) {
        this.clientId = clientId;
        this.connection = connection;
    }

    /**
     * Opens the lease: takes the exclusive company lock for the client and a shared lock against
     * accounting. Any lock already taken is released again when opening fails.
     */
    static CostGenerationLockLease open(int clientId, Trx trx) throws AdempiereUserError {
        CostGenerationLockLease lease = new CostGenerationLockLease(clientId, trx.getConnection());
        try {
            // The client-wide key goes through tryProduct so that it is recorded and unlocked by
            // close like any other exclusive key.
            if (!lease.tryProduct(COMPANY))
                throw new AdempiereUserError("Ya existe una ejecución de Generar transacciones de costo activa en esta compañía.");
            lease.shared = lease.lock("SELECT pg_try_advisory_lock_shared(?,?)", ACCOUNTING);
            if (!lease.shared)
                throw new AdempiereUserError("Hay una contabilización en curso para esta compañía.");
            return lease;
        } catch (RuntimeException | AdempiereUserError failure) {
            try {
                lease.close();
            } catch (RuntimeException closeFailure) {
                failure.addSuppressed(closeFailure);
            }
            throw failure;
        }
    }

    /** Acquires one exclusive lock and records it for release. */
    boolean tryProduct(int productId) {
        // A key already held returns true without a second acquire, so a single unlock per key
        // stays enough.
        if (exclusive.contains(productId))
            return true;
        if (!lock("SELECT pg_try_advisory_lock(?,?)", productId))
            return false;
        exclusive.add(productId);
        return true;
    }

    private boolean lock(String sql, int key) {
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setInt(1, clientId);
            ps.setInt(2, key);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next())
                    throw new SQLException("Sin respuesta del servidor.");
                // The try functions answer false when another session holds a conflicting lock.
                return rs.getBoolean(1);
            }
        } catch (SQLException failure) {
            throw discard(failure);
        }
    }

    /** Rolls the transaction back and releases all held locks. */
    @Override
    public void close() {
        if (discarded || (exclusive.isEmpty() && !shared))
            return;
        try {
            // Session-level advisory locks survive a rollback, so they are released explicitly,
            // and only after the rollback, so no other run gets the keys while this run's changes
            // are still pending.
            connection.rollback();
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT bool_and(pg_advisory_unlock(?, k)) " +
                            "FROM unnest(?::int[]) locks(k)")) {
                ps.setInt(1, clientId);
                // Turns the set's text into a PostgreSQL array literal, e.g. [12, 47] becomes {12,
                // 47}; bool_and is true only if every key was unlocked.
                ps.setString(2, exclusive.toString().replace('[', '{').replace(']', '}'));
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next() || !rs.getBoolean(1))
                        throw new SQLException("Bloqueo exclusivo perdido.");
                }
            }
            if (shared && !lock("SELECT pg_advisory_unlock_shared(?,?)", ACCOUNTING))
                throw new SQLException("Bloqueo contable perdido.");
            exclusive.clear();
            shared = false;
        } catch (SQLException failure) {
            throw discard(failure);
        }
    }

    /** Marks the lease as discarded and aborts the connection so its locks cannot be relied on. */
    private AdempiereException discard(SQLException failure) {
        discarded = true;
        try {
            // Aborting ends the database session, which drops the session-level advisory locks it
            // held; the executor runs the abort on the calling thread.
            connection.abort(Runnable::run);
        } catch (SQLException abort) {
            failure.addSuppressed(abort);
        }
        return new AdempiereException("No se pudo verificar el bloqueo del recálculo de costos. Revise la ejecución.", failure);
    }
}
