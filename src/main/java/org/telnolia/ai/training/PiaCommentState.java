/*
 * Uses one database row per client and user to decide when PÍA may show an automatic comment.
 * tryAcquire checks eligibility and the active PIACommentaryReview schedule, then reserves the row
 * with a random token for 120 seconds. This only succeeds once the schedule's minutes have passed
 * since the last showing and the context hash differs from the last one shown. The returned Lease
 * is renewed while the comment is prepared, and then either finish records the showing (time and
 * hash, clearing the token) or close gives the reservation back. Every condition is tested in SQL
 * against clock_timestamp, so concurrent callers compete on one conditional single-row UPDATE.
 */
package org.telnolia.ai.training;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.ai.AssistantSecurity;
import org.telnolia.ai.PIAClientAccess;
import org.compiere.model.SystemAutomationSchedule;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Shared PostgreSQL authority for PÍA's automatic-commentary cadence and current fingerprint.
 */
public final class PiaCommentState {
    private static final CLogger LOG = CLogger.getCLogger(PiaCommentState.class);
    private static final String TABLE = "adempiere.AJ_PiaCommentState";
    /**
     * Length of a reservation; a holder that stops renewing loses it after this many seconds.
     */
    private static final int RESERVATION_SECONDS = 120;
    /**
     * Renewal writes to the database at most once per 30 seconds, well inside the 120-second
     * reservation.
     */
    private static final long RENEW_AFTER_NANOS = TimeUnit.SECONDS.toNanos(30);

    private PiaCommentState() {}

    /**
     * Returns null when the schedule is missing or inactive or the row cannot be reserved. It
     * throws SecurityException for an ineligible identity, IllegalArgumentException for a bad hash
     * and AdempiereException on SQL failure. The caller owns the Lease and should finish or close
     * it, or else the row stays reserved until it expires.
     */
    public static Lease tryAcquire(final Properties ctx, final String contextHash) {
        final Identity identity = requireEligible(ctx);
        final String normalizedHash = normalizeHash(contextHash);
        final SystemAutomationSchedule.Snapshot schedule =
                SystemAutomationSchedule.find("PIACommentaryReview");
        if (schedule == null || !schedule.active)
            return null;
        final UUID token = UUID.randomUUID();
        try (Connection connection = DB.getConnectionRW()) {
            requireConnection(connection);
            // One transaction covers the insert and the conditional update; rolling back on
            // refusal also undoes a row that was just inserted.
            connection.setAutoCommit(false);
            try {
                if (!reserve(connection, identity.clientId, identity.userId, token,
                        normalizedHash, schedule.minutes)) {
                    connection.rollback();
                    return null;
                }
                connection.commit();
                return new Lease(identity.clientId, identity.userId, token, normalizedHash);
            } catch (final SQLException failure) {
                rollbackQuietly(connection);
                throw failure;
            }
        } catch (final SQLException failure) {
            throw new AdempiereException("No fue posible reservar el comentario automático de Pía.", failure);
        }
    }

    /**
     * Client 0 is allowed but the user must be positive, and minutes must be 1 to 1440. Example:
     * with 10 minutes and LastShownAt at 09:00, reservation works from 09:10 on, but only if no
     * live token exists and the hash differs from LastContextHash.
     */
    static boolean reserve(final Connection connection, final int clientId, final int userId,
            final UUID token, final String contextHash, final int minutes) throws SQLException {
        final String normalizedHash = normalizeHash(contextHash);
        if (clientId < 0 || userId <= 0 || token == null || minutes < 1 || minutes > 1440)
            throw new IllegalArgumentException("Reserva Pía inválida.");
        // Creates an empty row the first time; ON CONFLICT needs a unique constraint on client and
        // user, and makes a second insert a no-op.
        final String row = "INSERT INTO " + TABLE
                + "(AD_Client_ID,AD_Org_ID,AD_User_ID,LastShownAt,LastContextHash,"
                + "ReservationToken,ReservedUntil,Created,CreatedBy,Updated,UpdatedBy) "
                + "VALUES (?,0,?,NULL,NULL,NULL,NULL,clock_timestamp(),?,clock_timestamp(),?) "
                + "ON CONFLICT (AD_Client_ID,AD_User_ID) DO NOTHING";
        try (PreparedStatement statement = connection.prepareStatement(row)) {
            statement.setInt(1, clientId);
            statement.setInt(2, userId);
            statement.setInt(3, userId);
            statement.setInt(4, userId);
            statement.executeUpdate();
        }
        final String sql = "UPDATE " + TABLE
                + " SET ReservationToken=?,ReservedUntil=clock_timestamp()+"
                + "INTERVAL '" + RESERVATION_SECONDS + " seconds',"
                + "Updated=clock_timestamp(),UpdatedBy=? "
                + "WHERE AD_Client_ID=? AND AD_User_ID=? AND (ReservationToken IS NULL "
                + "OR ReservedUntil IS NULL OR ReservedUntil<=clock_timestamp()) "
                + "AND (LastShownAt IS NULL OR LastShownAt+(? * INTERVAL '1 minute')<=clock_timestamp()) "
                + "AND (LastContextHash IS NULL OR LastContextHash<>?)";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setObject(1, token);
            statement.setInt(2, userId);
            statement.setInt(3, clientId);
            statement.setInt(4, userId);
            statement.setInt(5, minutes);
            statement.setString(6, normalizedHash);
            // True only when exactly one row met every condition and took this token.
            return statement.executeUpdate() == 1;
        }
    }

    /**
     * Commits a showing only while this token still holds an unexpired reservation and the
     * cooldown still holds. The hash is not rechecked here; it was checked at reservation time.
     */
    static boolean finish(final Connection connection, final int clientId, final int userId,
            final UUID token, final String contextHash, final int minutes) throws SQLException {
        final String sql = "UPDATE " + TABLE
                + " SET LastShownAt=clock_timestamp(),LastContextHash=?,"
                + "ReservationToken=NULL,ReservedUntil=NULL,"
                + "Updated=clock_timestamp(),UpdatedBy=? WHERE AD_Client_ID=? AND AD_User_ID=? "
                + "AND ReservationToken=? AND ReservedUntil>clock_timestamp() "
                + "AND (LastShownAt IS NULL OR LastShownAt+(? * INTERVAL '1 minute')<=clock_timestamp())";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, normalizeHash(contextHash));
            statement.setInt(2, userId);
            statement.setInt(3, clientId);
            statement.setInt(4, userId);
            statement.setObject(5, token);
            statement.setInt(6, minutes);
            return statement.executeUpdate() == 1;
        }
    }

    /**
     * Extends the reservation only while it is still live; once ReservedUntil has passed, the
     * token cannot be revived even if no one else took the row.
     */
    static boolean renew(final Connection connection, final int clientId, final int userId,
            final UUID token) throws SQLException {
        final String sql = "UPDATE " + TABLE
                + " SET ReservedUntil=clock_timestamp()+INTERVAL '" + RESERVATION_SECONDS + " seconds',"
                + "Updated=clock_timestamp(),UpdatedBy=? WHERE AD_Client_ID=? AND AD_User_ID=? "
                + "AND ReservationToken=? AND ReservedUntil>clock_timestamp()";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setInt(1, userId);
            statement.setInt(2, clientId);
            statement.setInt(3, userId);
            statement.setObject(4, token);
            return statement.executeUpdate() == 1;
        }
    }

    /**
     * Clears the reservation only if it still carries this token, expired or not; if another
     * caller has since reserved the row, nothing changes.
     */
    static void release(final Connection connection, final int clientId, final int userId,
            final UUID token) throws SQLException {
        final String sql = "UPDATE " + TABLE
                + " SET ReservationToken=NULL,ReservedUntil=NULL,"
                + "Updated=clock_timestamp(),UpdatedBy=? "
                + "WHERE AD_Client_ID=? AND AD_User_ID=? AND ReservationToken=?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setInt(1, userId);
            statement.setInt(2, clientId);
            statement.setInt(3, userId);
            statement.setObject(4, token);
            statement.executeUpdate();
        }
    }

    /**
     * Besides the role check, needs a client id of 0 or more, a positive user id and comments
     * enabled for that client; otherwise it throws SecurityException.
     */
    private static Identity requireEligible(final Properties ctx) {
        AssistantSecurity.requireRole(ctx);
        final int clientId = Env.getAD_Client_ID(ctx);
        final int userId = Env.getAD_User_ID(ctx);
        if (clientId < 0 || userId <= 0 || !PIAClientAccess.commentsEnabled(ctx))
            throw new SecurityException("Pía Comentarios no está habilitada para la identidad conectada.");
        return new Identity(clientId, userId);
    }

    /**
     * Accepts exactly 64 hexadecimal characters and stores them in lower case, so the same hash in
     * upper or lower case counts as one context.
     */
    private static String normalizeHash(final String contextHash) {
        if (contextHash == null || !contextHash.matches("[0-9A-Fa-f]{64}"))
            throw new IllegalArgumentException("El contexto de Pía requiere un hash SHA-256 hexadecimal.");
        return contextHash.toLowerCase(Locale.ROOT);
    }

    private static void requireConnection(final Connection connection) throws SQLException {
        if (connection == null)
            throw new SQLException("No se obtuvo una conexión de escritura.");
    }

    /**
     * Logs a rollback failure at FINE so that the original SQLException is the one rethrown.
     */
    private static void rollbackQuietly(final Connection connection) {
        try {
            connection.rollback();
        } catch (final SQLException rollbackFailure) {
            LOG.log(Level.FINE, "No fue posible revertir la reserva de comentario de Pía.", rollbackFailure);
        }
    }

    private static final class Identity {
        private final int clientId;
        private final int userId;

        private Identity(final int clientId, final int userId) {
            this.clientId = clientId;
            this.userId = userId;
        }
    }

    /**
     * A one-shot handle to a reservation: once released is set, finish, renew and close do
     * nothing. The methods are synchronized, so a renewal cannot overlap a finish or a close.
     * nextRenewNanos uses the monotonic nanoTime clock.
     */
    public static final class Lease implements AutoCloseable {
        private final int clientId;
        private final int userId;
        private final UUID token;
        private final String contextHash;
        private boolean released;
        private long nextRenewNanos;

        private Lease(final int clientId, final int userId, final UUID token, final String contextHash) {
            this.clientId = clientId;
            this.userId = userId;
            this.token = token;
            this.contextHash = contextHash;
            this.nextRenewNanos = System.nanoTime() + RENEW_AFTER_NANOS;
        }

        /**
         * Returns false if the identity in ctx is no longer eligible or is a different client or
         * user, if the schedule is inactive, or if the database refuses. The lease then stays
         * unreleased, so a later close still clears the token.
         */
        public synchronized boolean finish(final Properties ctx) {
            if (released)
                return false;
            final Identity current;
            try {
                current = requireEligible(ctx);
            } catch (final SecurityException denied) {
                return false;
            }
            if (current.clientId != clientId || current.userId != userId)
                return false;
            final SystemAutomationSchedule.Snapshot schedule =
                    SystemAutomationSchedule.find("PIACommentaryReview");
            if (schedule == null || !schedule.active)
                return false;
            try (Connection connection = DB.getConnectionRW()) {
                requireConnection(connection);
                connection.setAutoCommit(false);
                try {
                    if (!PiaCommentState.finish(connection, clientId, userId, token, contextHash,
                            schedule.minutes)) {
                        connection.rollback();
                        return false;
                    }
                    connection.commit();
                    released = true;
                    return true;
                } catch (final SQLException failure) {
                    rollbackQuietly(connection);
                    throw failure;
                }
            } catch (final SQLException failure) {
                throw new AdempiereException("No fue posible confirmar el comentario automático de Pía.", failure);
            }
        }

        /**
         * Returns true without touching the database until 30 seconds have passed since the last
         * renewal. SQL failures are logged and reported as false, not thrown.
         */
        public synchronized boolean renew() {
            if (released)
                return false;
            final long now = System.nanoTime();
            if (now < nextRenewNanos)
                return true;
            try (Connection connection = DB.getConnectionRW()) {
                requireConnection(connection);
                final boolean renewed = PiaCommentState.renew(connection, clientId, userId, token);
                if (renewed)
                    nextRenewNanos = System.nanoTime() + RENEW_AFTER_NANOS;
                return renewed;
            } catch (final SQLException failure) {
                LOG.warning("No fue posible renovar una reserva pendiente de Pía: " + failure.getMessage());
                return false;
            }
        }

        @Override
        public synchronized void close() {
            if (released)
                return;
            released = true;
            try (Connection connection = DB.getConnectionRW()) {
                requireConnection(connection);
                PiaCommentState.release(connection, clientId, userId, token);
            } catch (final SQLException failure) {
                LOG.warning("No fue posible liberar una reserva cancelada de Pía: " + failure.getMessage());
            }
        }
    }
}
