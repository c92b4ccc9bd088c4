/*
 * Runs one scheduled retention cycle over Task chat attachments and temporary mail folders, then
 * empties the trash. executeScheduled checks the schedule, takes a named lock and checks the
 * schedule again. It then reads both cutoffs from the database clock and calls execute. execute
 * first retries inactive rows that still hold a path or content, then deactivates expired
 * attachments in committed batches and cleans each one, then purges private drafts and aged mail
 * job folders. Each file removal runs in its own transaction under a row lock and a path advisory
 * lock, and every phase adds its counts and errors to one shared Result instead of aborting the
 * run.
 */
package org.telnolia.eurekatasks;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.PriorityQueue;
import java.util.Properties;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.SystemAutomationSchedule;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.EurekaAttachmentStorage;

/** Enforces Task chat attachment retention: logical expiry first, then physical cleanup. */
public final class EurekaTasksAttachmentRetentionService {

    private static final CLogger LOG = CLogger.getCLogger(
            EurekaTasksAttachmentRetentionService.class);
    /**
     * Page size for both the retry loop and the deactivation loop, and each deactivation page is
     * committed as its own transaction.
     */
    private static final int ATTACHMENT_BATCH = 100;
    /**
     * Per-run cap on deactivated attachments, and using it up exactly sets attachmentLimitReached.
     */
    private static final int MAX_ATTACHMENTS = 1000;
    /**
     * Per-run cap on tombstone retries, which are processed before any new deactivation.
     */
    private static final int MAX_TOMBSTONE_RETRIES = 300;
    /**
     * Scope limit handed to EurekaTasksPrivateDraftStore.purgeOlderThan.
     */
    private static final int MAX_PRIVATE_SCOPES = 300;
    /**
     * At most this many of the oldest matching job folders are examined per run, and the priority
     * queue in purgeMailJobs keeps only that many.
     */
    private static final int MAX_MAIL_JOBS = 200;
    /**
     * File budget shared by all job folders in one run, and a folder that would exceed it is left
     * untouched.
     */
    private static final int MAX_MAIL_FILES = 2000;
    /**
     * First key of the two-key pg_advisory_xact_lock taken in advisoryPathLock; the second key is
     * a hash of the client and path.
     */
    private static final int PATH_LOCK_NAMESPACE = 1163152193;
    /**
     * Case-insensitive match for "job-" followed by a canonical UUID with version digit 1–5 and
     * variant digit 8, 9, a or b; any other entry under Mail is ignored and never deleted.
     */
    private static final Pattern MAIL_JOB = Pattern.compile(
            "(?i)^job-[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab]"
                    + "[0-9a-f]{3}-[0-9a-f]{12}$");

    /**
     * The schedule is validated before locking and again under the lock, and the id comparison
     * rejects a run whose schedule row was replaced in between. A null guard means another holder
     * has the lock, so a busy Result is returned without touching data. The lock is released only
     * after the trash phase as well.
     */
    public Result executeScheduled(Properties ctx) {
        SystemAutomationSchedule.Snapshot initial = SystemAutomationSchedule
                .requireScheduled(ctx, "EurekaTasksAttachmentRetention");
        try (SystemAutomationSchedule.Guard guard = SystemAutomationSchedule
                .tryLock("EurekaTasksAttachmentRetention")) {
            if (guard == null) {
                return Result.busy();
            }
            SystemAutomationSchedule.Snapshot current = SystemAutomationSchedule
                    .requireScheduled(ctx, "EurekaTasksAttachmentRetention");
            if (current.id != initial.id) {
                throw new AdempiereException(
                        "La agenda de retención cambió durante la validación.");
            }
            // Both cutoffs come from the database clock, so they agree with the CURRENT_DATE
            // expressions that tombstones and readTombstone evaluate in SQL.
            Timestamp attachmentCutoff = databaseAttachmentCutoff();
            Timestamp ancillaryCutoff = databaseAncillaryCutoff();
            // The context user becomes UpdatedBy on every row deactivated in this run.
            Result result = execute(attachmentCutoff, ancillaryCutoff, Env.getAD_User_ID(ctx));
            // Trash retention runs only after every attachment batch has already been committed.
            return completeTrashPhase(ctx, result);
        }
    }

    /**
     * A RuntimeException from trash retention becomes a trash Result with failures=1, so the
     * counts already gathered still reach the caller. Checked exceptions are not caught here.
     */
    static Result completeTrashPhase(Properties ctx, Result result) {
        try {
            result.trash = EurekaTasksTrashRetentionService.executeLocked(ctx);
        } catch (RuntimeException failure) {
            result.trash = new EurekaTasksDeletionService.Result();
            result.trash.failures = 1;
            LOG.log(Level.WARNING, "Falló el vaciado de papelera; se conservan "
                    + "los resultados confirmados de retención de adjuntos y temporales.", failure);
        }
        return result;
    }

    /** Physically deletes the file of one already-inactive attachment. */
    static void cleanupRemovedAttachment(int attachmentId) {
        if (attachmentId <= 0) {
            throw new IllegalArgumentException("El identificador del adjunto no es válido.");
        }
        try {
            cleanupOne(attachmentId, false);
        } catch (IOException | SQLException failure) {
            markCleanupFailure(attachmentId);
            throw new AdempiereException(
                    "No fue posible completar la eliminación física del adjunto " + attachmentId
                    + ".", failure);
        }
    }

    /** Same secure file cleanup for Gmail attachments. */
    static void cleanupRemovedGmailAttachment(int attachmentId) {
        // Uses the EKT_GmailAttachment and EKT_GmailMessage tables without the ticket eligibility
        // filter. The shared-reference check still spans both attachment tables. IO and SQL
        // failures are wrapped and rethrown.
        if (attachmentId <= 0) {
            throw new IllegalArgumentException("Adjunto inválido.");
        }
        try {
            cleanupOne(attachmentId, false, true);
        } catch (IOException | SQLException failure) {
            throw new AdempiereException(
                    "No fue posible eliminar el archivo adjunto de correo.", failure);
        }
    }

    private Result execute(Timestamp attachmentCutoff, Timestamp ancillaryCutoff, int actorId) {
        Result result = new Result(false, attachmentCutoff.toInstant());
        // Only rows last updated before this instant are retried. markCleanupFailure sets Updated
        // to the current time, which moves a failed row past the snapshot, so one run never
        // retries the same row twice.
        Timestamp retrySnapshot = databaseNow();
        while (result.tombstonesRetried < MAX_TOMBSTONE_RETRIES) {
            // The last page shrinks to fit the cap, e.g. after 250 retries the page size is
            // min(100, 50) = 50.
            int pageSize = Math.min(ATTACHMENT_BATCH,
                    MAX_TOMBSTONE_RETRIES - result.tombstonesRetried);
            List<Integer> retryPage = tombstones(retrySnapshot, pageSize);
            for (Integer id : retryPage) {
                result.tombstonesRetried++;
                cleanupForCycle(id, result);
            }
            // A page shorter than requested means no eligible rows remain.
            if (retryPage.size() < pageSize) {
                break;
            }
        }
        // Each batch is committed inactive before its files are touched, so a file is only removed
        // for a row that is already a tombstone. If cleanup fails, the row keeps its path and is
        // picked up by a later run's retry phase. For example, ten full batches of 100 reach 1000,
        // remaining becomes 0 and the loop stops.
        while (result.deactivatedAttachments < MAX_ATTACHMENTS) {
            int remaining = MAX_ATTACHMENTS - result.deactivatedAttachments;
            List<Integer> ids = deactivateBatch(attachmentCutoff, actorId,
                    Math.min(ATTACHMENT_BATCH, remaining));
            result.deactivatedAttachments += ids.size();
            for (Integer id : ids) {
                cleanupForCycle(id, result);
            }
            if (ids.size() < Math.min(ATTACHMENT_BATCH, remaining)) {
                break;
            }
        }
        // True whenever the full cap was consumed, whether or not more rows actually remain.
        result.attachmentLimitReached = result.deactivatedAttachments == MAX_ATTACHMENTS;
        // The ancillary phases use the four-month timestamp cutoff, and they count their own
        // failures rather than throwing.
        purgePrivateDrafts(ancillaryCutoff.toInstant(), result);
        purgeMailJobs(ancillaryCutoff.toInstant(), result);
        return result;
    }

    /**
     * MISSING means the row is gone or no longer eligible, and it counts nothing. Every other
     * outcome counts as cleared metadata, and FILE_DELETED and SHARED_REFERENCE also bump their
     * own counters. RuntimeException is caught as well, including the SecurityException for active
     * rows, so one bad row never stops the batch.
     */
    private static void cleanupForCycle(int attachmentId, Result result) {
        try {
            CleanupOutcome outcome = cleanupOne(attachmentId, true);
            if (outcome == CleanupOutcome.FILE_DELETED) {
                result.filesDeleted++;
            }
            if (outcome == CleanupOutcome.SHARED_REFERENCE) {
                result.sharedFilesRetained++;
            }
            if (outcome != CleanupOutcome.MISSING) {
                result.attachmentMetadataCleared++;
            }
        } catch (IOException | SQLException | RuntimeException failure) {
            result.errors++;
            markCleanupFailure(attachmentId);
            LOG.log(Level.WARNING, "No se pudo limpiar físicamente el adjunto "
                    + attachmentId + "; su ruta queda disponible para reintento.", failure);
        }
    }

    /**
     * CURRENT_DATE minus the interval yields midnight of the day two months back, so the
     * comparison FinishedAt < cutoff excludes tickets finished during that day itself. A null
     * connection or an empty result is raised as SQLException, then wrapped.
     */
    private static Timestamp databaseAttachmentCutoff() {
        try (Connection connection = DB.getConnectionRO()) {
            if (connection == null) {
                throw new SQLException("No se obtuvo una conexión para calcular el corte.");
            }
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT CURRENT_DATE - INTERVAL '2 months'");
                    ResultSet rows = statement.executeQuery()) {
                if (!rows.next()) {
                    throw new SQLException("PostgreSQL no devolvió el corte de retención.");
                }
                return rows.getTimestamp(1);
            }
        } catch (SQLException failure) {
            throw new AdempiereException("No fue posible calcular el corte de adjuntos.", failure);
        }
    }

    /**
     * Unlike the attachment cutoff, this keeps the current time of day, four months back. It is
     * used for private drafts and mail folders.
     */
    private static Timestamp databaseAncillaryCutoff() {
        try (Connection connection = DB.getConnectionRO()) {
            if (connection == null) {
                throw new SQLException(
                        "No se obtuvo una conexión para calcular el corte auxiliar.");
            }
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT CURRENT_TIMESTAMP - INTERVAL '4 months'");
                    ResultSet rows = statement.executeQuery()) {
                if (!rows.next()) {
                    throw new SQLException("PostgreSQL no devolvió el corte auxiliar.");
                }
                return rows.getTimestamp(1);
            }
        } catch (SQLException failure) {
            throw new AdempiereException(
                    "No fue posible calcular el corte auxiliar de retención.", failure);
        }
    }

    /**
     * Snapshot instant that bounds the retry phase; see execute.
     */
    private static Timestamp databaseNow() {
        try (Connection connection = DB.getConnectionRO()) {
            if (connection == null) {
                throw new SQLException("No se obtuvo una conexión para iniciar los reintentos.");
            }
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT CURRENT_TIMESTAMP");
                    ResultSet rows = statement.executeQuery()) {
                if (!rows.next()) {
                    throw new SQLException("PostgreSQL no devolvió su fecha actual.");
                }
                return rows.getTimestamp(1);
            }
        } catch (SQLException failure) {
            throw new AdempiereException(
                    "No fue posible iniciar los reintentos de retención.", failure);
        }
    }

    /**
     * Selects and deactivates up to limit expired attachments in one transaction. FOR UPDATE OF a
     * SKIP LOCKED locks only attachment rows and passes over rows another transaction holds,
     * leaving them for a later batch instead of waiting. Content is cleared here, but RelativePath
     * is kept so cleanupOne can still find the file. An empty selection commits nothing and
     * returns an empty list, which ends the caller's loop.
     */
    private static List<Integer> deactivateBatch(Timestamp cutoff, int actorId, int limit) {
        List<Integer> ids = new ArrayList<>();
        Connection connection = null;
        try {
            connection = DB.getConnectionRW();
            if (connection == null) {
                throw new SQLException("No se obtuvo una conexión para retención.");
            }
            // Autocommit is off so the row locks taken by the SELECT last until commit.
            connection.setAutoCommit(false);
            final String select =
                    "SELECT a.EKT_ChatAttachment_ID FROM adempiere.EKT_ChatAttachment a "
                    + "JOIN adempiere.EKT_ChatMessage m "
                    + "ON m.EKT_ChatMessage_ID=a.EKT_ChatMessage_ID "
                    + "JOIN adempiere.EKT_Conversation c "
                    + "ON c.EKT_Conversation_ID=m.EKT_Conversation_ID "
                    + "JOIN adempiere.EKT_Ticket t ON t.EKT_Ticket_ID=c.EKT_Ticket_ID "
                    + "WHERE a.AD_Client_ID=0 AND a.IsActive='Y' AND t.TicketType='CHAT' "
                    + "AND t.ResolutionState='FINISHED' AND t.FinishedAt IS NOT NULL "
                    + "AND t.FinishedAt<? "
                    + "ORDER BY a.EKT_ChatAttachment_ID FOR UPDATE OF a SKIP LOCKED LIMIT ?";
            try (PreparedStatement statement = connection.prepareStatement(select)) {
                statement.setTimestamp(1, cutoff);
                statement.setInt(2, limit);
                try (ResultSet rows = statement.executeQuery()) {
                    while (rows.next()) {
                        ids.add(rows.getInt(1));
                    }
                }
            }
            // The update repeats the IsActive='Y' and client guards, so only rows still matching
            // are changed.
            try (PreparedStatement update = connection.prepareStatement(
                    "UPDATE adempiere.EKT_ChatAttachment SET IsActive='N',Content=NULL,"
                    + "Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_ChatAttachment_ID=? "
                    + "AND AD_Client_ID=0 AND IsActive='Y'")) {
                for (Integer id : ids) {
                    update.setInt(1, actorId);
                    update.setInt(2, id);
                    update.addBatch();
                }
                update.executeBatch();
            }
            // Committed before returning, so the caller's file cleanup sees rows that are already
            // inactive.
            connection.commit();
            return ids;
        } catch (SQLException failure) {
            rollback(connection, failure);
            throw new AdempiereException("No fue posible confirmar el lote de retención.", failure);
        } finally {
            close(connection);
        }
    }

    /**
     * Reads, without locking, inactive rows under eligible finished CHAT tickets that still have a
     * non-blank path or non-null content. Results are ordered oldest Updated first, with the id as
     * tie-break. Updated must precede the run's snapshot. cleanupOne re-reads and locks each row,
     * so a row changed since this read simply comes back MISSING.
     */
    private static List<Integer> tombstones(Timestamp retrySnapshot, int limit) {
        List<Integer> ids = new ArrayList<>();
        final String sql = "SELECT a.EKT_ChatAttachment_ID FROM adempiere.EKT_ChatAttachment a "
                + "JOIN adempiere.EKT_ChatMessage m ON m.EKT_ChatMessage_ID=a.EKT_ChatMessage_ID "
                + "JOIN adempiere.EKT_Conversation c "
                + "ON c.EKT_Conversation_ID=m.EKT_Conversation_ID "
                + "JOIN adempiere.EKT_Ticket t ON t.EKT_Ticket_ID=c.EKT_Ticket_ID "
                + "WHERE a.AD_Client_ID=0 AND a.IsActive='N' AND t.TicketType='CHAT' "
                + "AND t.ResolutionState='FINISHED' AND t.FinishedAt IS NOT NULL "
                + "AND t.FinishedAt < (CURRENT_DATE - INTERVAL '2 months') "
                + "AND a.Updated<? AND "
                + "(NULLIF(trim(a.RelativePath),'') IS NOT NULL OR a.Content IS NOT NULL) "
                + "ORDER BY a.Updated,a.EKT_ChatAttachment_ID LIMIT " + Integer.toString(limit);
        try (PreparedStatement statement = DB.prepareStatement(sql, null)) {
            statement.setTimestamp(1, retrySnapshot);
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    ids.add(rows.getInt(1));
                }
            }
        } catch (SQLException failure) {
            throw new AdempiereException(
                    "No fue posible leer los adjuntos pendientes de limpieza.", failure);
        }
        return ids;
    }

    /**
     * Bumps Updated only on inactive rows that still have a path. This moves the row behind others
     * in retry order and outside the current snapshot. A failure here is logged at FINE and
     * swallowed so the caller's original error is the one reported.
     */
    private static void markCleanupFailure(int attachmentId) {
        try {
            DB.executeUpdateEx("UPDATE adempiere.EKT_ChatAttachment "
                    + "SET Updated=CURRENT_TIMESTAMP WHERE EKT_ChatAttachment_ID=? "
                    + "AND AD_Client_ID=0 AND IsActive='N' "
                    + "AND NULLIF(trim(RelativePath),'') IS NOT NULL",
                    new Object[] { attachmentId }, null);
        } catch (RuntimeException updateFailure) {
            LOG.log(Level.FINE, "No fue posible rotar el reintento del adjunto "
                    + attachmentId + ".", updateFailure);
        }
    }

    private static CleanupOutcome cleanupOne(int attachmentId,
            boolean requireRetentionEligibility) throws SQLException, IOException {
        // Defaults to the chat attachment table.
        return cleanupOne(attachmentId, requireRetentionEligibility, false);
    }

    /**
     * Order inside one transaction: lock the row, refuse active rows, take the path advisory lock,
     * check for other references, delete the file, clear the row, commit. A row not returned by
     * readTombstone is committed untouched and reported MISSING. Any failure rolls back, so the
     * row keeps its path and stays eligible for retry.
     */
    private static CleanupOutcome cleanupOne(int attachmentId,
            boolean requireRetentionEligibility, boolean gmail) throws SQLException, IOException {
        Connection connection = null;
        try {
            connection = DB.getConnectionRW();
            if (connection == null) {
                throw new SQLException("No se obtuvo una conexión para limpiar el adjunto.");
            }
            connection.setAutoCommit(false);
            Tombstone tombstone = readTombstone(connection, attachmentId,
                    requireRetentionEligibility, gmail);
            if (tombstone == null) {
                connection.commit();
                return CleanupOutcome.MISSING;
            }
            if (tombstone.active) {
                throw new SecurityException(
                        "El adjunto debe estar inactivo antes de borrar su archivo.");
            }
            CleanupOutcome outcome = CleanupOutcome.METADATA_ONLY;
            // A null or blank path skips the file step, but the row is still cleared and reported
            // METADATA_ONLY.
            if (tombstone.relativePath != null && !tombstone.relativePath.trim().isEmpty()) {
                // Taken before the shared-reference query, so cleanups of two rows naming the same
                // stored file run one after the other. For example, if A and B share a path,
                // cleaning A finds B and keeps the file; a later cleanup of B finds no other row
                // and deletes it.
                advisoryPathLock(connection, tombstone);
                if (hasSharedReference(connection, tombstone, gmail)) {
                    outcome = CleanupOutcome.SHARED_REFERENCE;
                } else {
                    Path file = EurekaTasksFileStorage.resolve(tombstone.sourceClientId,
                            tombstone.relativePath);
                    // Refuses symbolic links or junctions anywhere along the resolved path. An
                    // existing entry that is not a regular file is an error. A file already absent
                    // leaves the outcome METADATA_ONLY.
                    rejectPathChain(file);
                    if (Files.exists(file, LinkOption.NOFOLLOW_LINKS)
                            && !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                        throw new IOException("La ruta Task no identifica un archivo regular.");
                    }
                    if (Files.deleteIfExists(file)) {
                        outcome = CleanupOutcome.FILE_DELETED;
                    }
                }
            }
            // Blanks RelativePath, and Content as well for chat rows, which drops the row out of
            // the tombstones query. Exactly one inactive row must match; otherwise the whole
            // transaction rolls back.
            try (PreparedStatement clear = connection.prepareStatement(
                    "UPDATE adempiere." + (gmail ? "EKT_GmailAttachment"
                    : "EKT_ChatAttachment") + " SET RelativePath='',"
                    + (gmail ? "" : "Content=NULL,")
                    + "Updated=CURRENT_TIMESTAMP WHERE " + (gmail
                    ? "EKT_GmailAttachment_ID" : "EKT_ChatAttachment_ID")
                    + "=? AND AD_Client_ID=0 AND IsActive='N'")) {
                clear.setInt(1, attachmentId);
                if (clear.executeUpdate() != 1) {
                    throw new SQLException("El tombstone cambió durante la limpieza.");
                }
            }
            connection.commit();
            return outcome;
        } catch (SQLException | IOException | RuntimeException failure) {
            rollback(connection, failure);
            // The original failure is rethrown after rollback, with any rollback error attached as
            // suppressed.
            throw failure;
        } finally {
            close(connection);
        }
    }

    /**
     * With eligibility required, the same finished-CHAT-ticket conditions as the batch queries are
     * re-checked under the row lock. A row whose ticket no longer meets them returns null. FOR
     * UPDATE OF a holds the row until cleanupOne ends its transaction. The ticket's
     * Source_AD_Client_ID chooses the storage client for path resolution.
     */
    private static Tombstone readTombstone(Connection connection, int attachmentId,
            boolean requireRetentionEligibility, boolean gmail) throws SQLException {
        String sql = "SELECT a.IsActive,a.RelativePath,t.Source_AD_Client_ID FROM adempiere."
                + (gmail ? "EKT_GmailAttachment" : "EKT_ChatAttachment") + " a JOIN adempiere."
                + (gmail ? "EKT_GmailMessage m ON m.EKT_GmailMessage_ID=a.EKT_GmailMessage_ID "
                : "EKT_ChatMessage m ON m.EKT_ChatMessage_ID=a.EKT_ChatMessage_ID ")
                + "JOIN adempiere.EKT_Conversation c "
                + "ON c.EKT_Conversation_ID=m.EKT_Conversation_ID JOIN adempiere.EKT_Ticket t "
                + "ON t.EKT_Ticket_ID=c.EKT_Ticket_ID WHERE a."
                + (gmail ? "EKT_GmailAttachment_ID" : "EKT_ChatAttachment_ID")
                + "=? AND a.AD_Client_ID=0 ";
        if (requireRetentionEligibility) {
            sql += "AND t.TicketType='CHAT' "
                    + "AND t.ResolutionState='FINISHED' AND t.FinishedAt IS NOT NULL "
                    + "AND t.FinishedAt < (CURRENT_DATE - INTERVAL '2 months') ";
        }
        sql += "FOR UPDATE OF a";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setInt(1, attachmentId);
            try (ResultSet rows = statement.executeQuery()) {
                if (!rows.next()) {
                    return null;
                }
                return new Tombstone(attachmentId, "Y".equals(rows.getString(1)),
                        rows.getString(2), rows.getInt(3));
            }
        }
    }

    /**
     * pg_advisory_xact_lock waits until granted and is released automatically at commit or
     * rollback. The second key hashes "client:path", so a hash collision between different paths
     * only makes their cleanups wait for each other.
     */
    private static void advisoryPathLock(Connection connection, Tombstone tombstone)
            throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT pg_advisory_xact_lock(?,hashtext(?))")) {
            statement.setInt(1, PATH_LOCK_NAMESPACE);
            statement.setString(2, tombstone.sourceClientId + ":" + tombstone.relativePath);
            try (ResultSet rows = statement.executeQuery()) {
                if (!rows.next()) {
                    throw new SQLException("PostgreSQL no confirmó el bloqueo de ruta.");
                }
            }
        }
    }

    /**
     * Returns true if any other row in either attachment table names the same source client and
     * exact path, whether active or not. Rows whose path was already blanked no longer match. The
     * cleaned row's id fills its own table's exclusion slot, and -1 fills the other table's.
     */
    private static boolean hasSharedReference(Connection connection, Tombstone tombstone,
            boolean gmail) throws SQLException {
        final String sql = "SELECT 1 FROM adempiere.EKT_ChatAttachment a "
                + "JOIN adempiere.EKT_ChatMessage m "
                + "ON m.EKT_ChatMessage_ID=a.EKT_ChatMessage_ID "
                + "JOIN adempiere.EKT_Conversation c "
                + "ON c.EKT_Conversation_ID=m.EKT_Conversation_ID "
                + "JOIN adempiere.EKT_Ticket t ON t.EKT_Ticket_ID=c.EKT_Ticket_ID "
                + "WHERE a.AD_Client_ID=0 AND a.EKT_ChatAttachment_ID<>? "
                + "AND a.RelativePath=? AND t.Source_AD_Client_ID=? "
                + "UNION ALL SELECT 1 FROM adempiere.EKT_GmailAttachment a "
                + "JOIN adempiere.EKT_GmailMessage m "
                + "ON m.EKT_GmailMessage_ID=a.EKT_GmailMessage_ID "
                + "JOIN adempiere.EKT_Conversation c "
                + "ON c.EKT_Conversation_ID=m.EKT_Conversation_ID "
                + "JOIN adempiere.EKT_Ticket t ON t.EKT_Ticket_ID=c.EKT_Ticket_ID "
                + "WHERE a.AD_Client_ID=0 AND a.EKT_GmailAttachment_ID<>? "
                + "AND a.RelativePath=? AND t.Source_AD_Client_ID=? LIMIT 1";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setInt(1, gmail ? -1 : tombstone.id);
            statement.setString(2, tombstone.relativePath);
            statement.setInt(3, tombstone.sourceClientId);
            statement.setInt(4, gmail ? tombstone.id : -1);
            statement.setString(5, tombstone.relativePath);
            statement.setInt(6, tombstone.sourceClientId);
            try (ResultSet rows = statement.executeQuery()) {
                return rows.next();
            }
        }
    }

    /**
     * Copies the store's counters into the Result; any IO or runtime failure adds one error and
     * leaves the draft counters at zero.
     */
    private static void purgePrivateDrafts(Instant cutoff, Result result) {
        try {
            EurekaTasksPrivateDraftStore.PurgeResult purge = EurekaTasksPrivateDraftStore
                    .purgeOlderThan(cutoff, MAX_PRIVATE_SCOPES);
            result.privateScopesScanned = purge.scannedScopes;
            result.privateScopesDeleted = purge.deletedScopes;
            result.privateScopesRetained = purge.retainedRecentScopes;
            result.privateLimitReached = purge.limited;
        } catch (IOException | RuntimeException failure) {
            result.errors++;
            LOG.log(Level.WARNING, "No se pudo completar la retención de borradores privados.",
                    failure);
        }
    }

    /**
     * Without a configured storage root the mail phase is skipped silently, with no error counted.
     */
    private static void purgeMailJobs(Instant cutoff, Result result) {
        Path configured = EurekaAttachmentStorage.configuredRoot();
        if (configured == null) {
            return;
        }
        purgeMailJobs(configured, cutoff, result, MAX_MAIL_JOBS, MAX_MAIL_FILES);
    }

    /**
     * Checks each location before scanning. The absolute root must contain no links along its path
     * and must be a real directory. A missing Mail folder ends quietly. Mail must not be a link,
     * and its real path must stay under the root's real path. Any failure ends the whole mail
     * phase, adding one to both mailErrors and errors.
     */
    static void purgeMailJobs(Path configured, Instant cutoff, Result result, int maxJobs,
            int maxFiles) {
        if (configured == null || cutoff == null || result == null || maxJobs <= 0
                || maxFiles <= 0) {
            throw new IllegalArgumentException("Los parámetros de limpieza Mail no son válidos.");
        }
        try {
            Path root = configured.toAbsolutePath().normalize();
            rejectPathChain(root);
            if (!Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException("La raíz común de adjuntos no es una carpeta válida.");
            }
            Path mail = root.resolve("Mail").normalize();
            if (!mail.startsWith(root) || !Files.exists(mail, LinkOption.NOFOLLOW_LINKS)) {
                return;
            }
            rejectLinkOrJunction(mail);
            if (!Files.isDirectory(mail, LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException("La carpeta Mail no es una carpeta válida.");
            }
            Path rootReal = root.toRealPath();
            Path mailReal = mail.toRealPath();
            if (!mailReal.startsWith(rootReal)) {
                throw new IOException("La carpeta Mail escapa de la raíz común.");
            }
            // Newest-first heap, so polling after an overflow evicts the newest entry and leaves
            // the maxJobs oldest. For example, with maxJobs 2 and times 5, 1, 3, the third offer
            // overflows and 5 is dropped, keeping 1 and 3.
            PriorityQueue<MailJob> oldest = new PriorityQueue<>(maxJobs + 1,
                    (left, right) -> Long.compare(right.modifiedMillis, left.modifiedMillis));
            int candidateCount = 0;
            try (DirectoryStream<Path> jobs = Files.newDirectoryStream(mail)) {
                for (Path job : jobs) {
                    String name = job.getFileName() == null ? "" : job.getFileName().toString();
                    if (!MAIL_JOB.matcher(name).matches()) {
                        continue;
                    }
                    candidateCount++;
                    // Attributes are read without following links, so a linked folder contributes
                    // its own time; links are rejected later in purgeMailJob.
                    BasicFileAttributes attributes = Files.readAttributes(job,
                            BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
                    oldest.offer(new MailJob(job, attributes.lastModifiedTime().toMillis()));
                    if (oldest.size() > maxJobs) {
                        oldest.poll();
                    }
                }
            }
            // Set only when more matching folders existed than the cap allowed.
            result.mailLimitReached = candidateCount > maxJobs;
            List<MailJob> selected = new ArrayList<>(oldest);
            // Oldest folders are handled first, so the shared file budget goes to them.
            selected.sort((left, right) -> Long.compare(left.modifiedMillis, right.modifiedMillis));
            for (MailJob job : selected) {
                result.mailJobsScanned++;
                purgeMailJob(job.path, mailReal, cutoff, result, maxFiles);
            }
        } catch (IOException | RuntimeException failure) {
            result.mailErrors++;
            result.errors++;
            LOG.log(Level.WARNING, "No se pudo completar la limpieza temporal de Mail.", failure);
        }
    }

    /**
     * A folder is removed only if it is older than the cutoff, holds only regular files and every
     * file is older than the cutoff. A subfolder or link inside makes this an error. If the budget
     * would be exceeded, the method returns before deleting anything, and the folder's files are
     * not added to mailFilesScanned. For example, with 1998 already scanned and a cap of 2000, the
     * third child triggers the return.
     */
    private static void purgeMailJob(Path job, Path mailReal, Instant cutoff, Result result,
            int maxFiles) {
        try {
            rejectLinkOrJunction(job);
            if (!Files.isDirectory(job, LinkOption.NOFOLLOW_LINKS)
                    || !job.toRealPath().startsWith(mailReal)) {
                throw new IOException("La carpeta temporal de correo no pertenece a Mail.");
            }
            if (!Files.getLastModifiedTime(job, LinkOption.NOFOLLOW_LINKS)
                    .toInstant().isBefore(cutoff)) {
                return;
            }
            List<Path> files = new ArrayList<>();
            boolean allOld = true;
            try (DirectoryStream<Path> children = Files.newDirectoryStream(job)) {
                for (Path child : children) {
                    rejectLinkOrJunction(child);
                    if (!Files.isRegularFile(child, LinkOption.NOFOLLOW_LINKS)) {
                        throw new IOException("La carpeta temporal contiene una entrada no permitida.");
                    }
                    if (result.mailFilesScanned + files.size() >= maxFiles) {
                        result.mailLimitReached = true;
                        return;
                    }
                    files.add(child);
                    if (!Files.getLastModifiedTime(child, LinkOption.NOFOLLOW_LINKS)
                            .toInstant().isBefore(cutoff)) {
                        allOld = false;
                    }
                }
            }
            result.mailFilesScanned += files.size();
            // With no files, the result falls back to the folder's own age, which the earlier
            // check already required to be older than the cutoff.
            if (files.isEmpty()) {
                allOld = Files.getLastModifiedTime(job, LinkOption.NOFOLLOW_LINKS)
                        .toInstant().isBefore(cutoff);
            }
            if (!allOld) {
                return;
            }
            // Deletion is not atomic: a failure part-way keeps the counts already added and leaves
            // the remaining files. Files.delete on the folder fails if anything new appeared in
            // it.
            for (Path file : files) {
                Files.delete(file);
                result.mailFilesDeleted++;
            }
            Files.delete(job);
            result.mailJobsDeleted++;
        } catch (IOException | RuntimeException failure) {
            result.mailErrors++;
            result.errors++;
            LOG.log(Level.WARNING, "No se pudo limpiar la carpeta temporal de correo "
                    + job + ".", failure);
        }
    }

    /**
     * isOther is true for entries read without following links that are neither a regular file, a
     * directory nor a symbolic link; the message names junctions and reparse points.
     * readAttributes throws if the path is missing.
     */
    private static void rejectLinkOrJunction(Path path) throws IOException {
        if (Files.isSymbolicLink(path)) {
            throw new IOException("La ruta de retención no puede usar enlaces simbólicos.");
        }
        BasicFileAttributes attributes = Files.readAttributes(path,
                BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        if (attributes.isOther()) {
            throw new IOException(
                    "La ruta de retención no puede usar junctions ni puntos de reanálisis.");
        }
    }

    /**
     * Checks every existing prefix from the filesystem root downward, e.g. /a/b/c.txt checks /,
     * /a, /a/b and /a/b/c.txt. Components that do not exist yet are skipped, so a file not yet
     * created passes.
     */
    private static void rejectPathChain(Path path) throws IOException {
        Path absolute = path.toAbsolutePath().normalize();
        Path current = absolute.getRoot();
        if (current == null) {
            throw new IOException("La ruta de retención no tiene raíz de sistema.");
        }
        if (Files.exists(current, LinkOption.NOFOLLOW_LINKS)) {
            rejectLinkOrJunction(current);
        }
        for (Path part : absolute) {
            current = current.resolve(part);
            if (Files.exists(current, LinkOption.NOFOLLOW_LINKS)) {
                rejectLinkOrJunction(current);
            }
        }
    }

    /**
     * A rollback error is attached as suppressed so the caller still sees the original failure.
     */
    private static void rollback(Connection connection, Throwable failure) {
        if (connection == null) {
            return;
        }
        try {
            connection.rollback();
        } catch (SQLException rollbackFailure) {
            failure.addSuppressed(rollbackFailure);
        }
    }

    private static void close(Connection connection) {
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        } catch (SQLException closeFailure) {
            LOG.log(Level.FINE, "No fue posible cerrar una conexión de retención.", closeFailure);
        }
    }

    /**
     * Values read from the locked attachment row, with active meaning IsActive was exactly "Y".
     */
    private static final class Tombstone {
        final int id;
        final boolean active;
        final String relativePath;
        final int sourceClientId;

        Tombstone(int id, boolean active, String relativePath, int sourceClientId) {
            this.id = id;
            this.active = active;
            this.relativePath = relativePath;
            this.sourceClientId = sourceClientId;
        }
    }

    /**
     * MISSING means no eligible row was found. METADATA_ONLY means the row was cleared with no
     * file removed. FILE_DELETED means the file was removed. SHARED_REFERENCE means another row
     * still names the path, so the file was kept.
     */
    private enum CleanupOutcome {
        MISSING, METADATA_ONLY, FILE_DELETED, SHARED_REFERENCE
    }

    /**
     * Pairs a job folder with the modification time read during the scan, which is used for
     * ordering.
     */
    private static final class MailJob {
        final Path path;
        final long modifiedMillis;

        MailJob(Path path, long modifiedMillis) {
            this.path = path;
            this.modifiedMillis = modifiedMillis;
        }
    }

    /**
     * One mutable accumulator shared by every phase of a run. cutoff is the attachment cutoff and
     * is null for busy results. trash stays null when the trash phase was never reached.
     */
    public static final class Result {
        public final boolean busy;
        public final Instant cutoff;
        public int tombstonesRetried;
        public int deactivatedAttachments;
        public int attachmentMetadataCleared;
        public int filesDeleted;
        public int sharedFilesRetained;
        public boolean attachmentLimitReached;
        public int privateScopesScanned;
        public int privateScopesDeleted;
        public int privateScopesRetained;
        public boolean privateLimitReached;
        public int mailJobsScanned;
        public int mailJobsDeleted;
        public int mailFilesScanned;
        public int mailFilesDeleted;
        public int mailErrors;
        public boolean mailLimitReached;
        public int errors;
        public EurekaTasksDeletionService.Result trash;

        Result(boolean busy, Instant cutoff) {
            this.busy = busy;
            this.cutoff = cutoff;
        }

        static Result busy() {
            return new Result(true, null);
        }

        /**
         * Adds "quedan lotes pendientes" when any phase hit its limit. The trash sentence is
         * omitted when trash is null and reports the missing retention field instead of counts
         * when retentionUnavailable is set.
         */
        public String summary() {
            if (busy) {
                return "La retención de adjuntos ya está en ejecución.";
            }
            return String.format(Locale.ROOT, "Retención completada: adjuntos desactivados=%d, "
                    + "archivos eliminados=%d, referencias compartidas=%d, borradores eliminados=%d, "
                    + "trabajos Mail eliminados=%d, errores=%d%s.",
                    deactivatedAttachments, filesDeleted, sharedFilesRetained,
                    privateScopesDeleted, mailJobsDeleted, errors,
                    (attachmentLimitReached || privateLimitReached || mailLimitReached)
                            ? ", quedan lotes pendientes" : "")
                    + (trash == null ? "" : trash.retentionUnavailable
                    ? " Papelera omitida: falta instalar el campo de configuración de retención."
                    : " Papelera: tarjetas eliminadas=" + trash.tickets
                            + ", fallos=" + trash.failures + ".");
        }
    }
}
