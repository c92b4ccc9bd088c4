/*
 * Allows only one run per scheduler id at a time. Inside this JVM a concurrent map enforces it,
 * and across nodes a PostgreSQL session-level advisory lock does, held on a dedicated connection
 * for the whole run. tryOpen admits a run; the caller then binds resources, marks the work
 * finished and closes it. A periodic callback registered with ExecutionSupervisionHub inspects
 * every active run, detects deadline expiry and pushes cancellation, forced abort, cleanup and
 * timeout confirmation onto four small daemon pools. A run leaves the map only after its resources
 * and lock are closed, and after its timeout action succeeds when one applies.
 */
package org.compiere.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.process.ExecutionResources;
import org.compiere.process.ExecutionSupervisionHub;
import org.compiere.util.CLogger;
import org.compiere.util.EurekaTechnicalIssues;

/**
 * <p>
 * Administra la vigencia, los recursos y el cierre operativo de cada ejecución de Agenda.
 * </p>
 */
public final class SchedulerExecutionControl {
    private static final CLogger LOG = CLogger.getCLogger(SchedulerExecutionControl.class);
    /**
     * Fixed first key of the two-integer advisory lock; the scheduler id is the second key, so
     * each scheduler gets its own lock.
     */
    private static final int LOCK_NAMESPACE = 1163219271;
    /**
     * Entries are removed only through removeActive with the two-argument remove, so a finished
     * execution never removes a newer execution registered under the same id.
     */
    private static final Map<Integer, Execution> ACTIVE = new ConcurrentHashMap<>();
    /**
     * The shutdown flag is flipped and checked under this monitor, and admissions happen under it
     * too, so every admitted execution is either visible to shutdown's loop or rejected.
     */
    private static final Object ADMISSION_LOCK = new Object();
    private static final AtomicBoolean SHUTTING_DOWN = new AtomicBoolean();
    private static final AtomicBoolean EXECUTORS_STOPPED = new AtomicBoolean();
    /**
     * Separate pools keep a blocked cancellation from delaying an abort, cleanup or confirmation.
     * Each pool runs up to two threads with 64 queued tasks; beyond that a submission is rejected
     * and the caller retries on a later supervision pass.
     */
    private static final ThreadPoolExecutor CANCEL_WORKERS = ioWorkers("Agenda-Cancel");
    private static final ThreadPoolExecutor ABORT_WORKERS = ioWorkers("Agenda-Abort");
    private static final ThreadPoolExecutor CLEANUP_WORKERS = ioWorkers("Agenda-Cleanup");
    private static final ThreadPoolExecutor CONFIRMATION_WORKERS = ioWorkers("Agenda-Confirmation");

    static {
        // Registered once at class load; stopExecutorsWhenIdle unregisters it when shutdown finds
        // no active executions.
        ExecutionSupervisionHub.register("agenda-executions", SchedulerExecutionControl::supervise);
    }

    private SchedulerExecutionControl() {
    }

    /**
     * @param schedulerId identificador de la Agenda
     * @param deadline momento exacto del tiempo máximo
     * @return ejecución liberada al cerrarse o {@code null} cuando ya está activa
     */
    public static Execution tryOpen(int schedulerId, Instant deadline) {
        if (schedulerId <= 0) {
            throw new IllegalArgumentException("schedulerId");
        }
        if (deadline == null) {
            throw new IllegalArgumentException("deadline");
        }
        // Checked first without the monitor to reject early, then again under ADMISSION_LOCK
        // because shutdown may start in between.
        if (SHUTTING_DOWN.get()) {
            throw new AdempiereException("El servidor está cerrando y no admite nuevas ejecuciones de Agenda.");
        }
        ExecutionSupervisionHub.listen();
        // The constructor already opens a child resource scope bounded by the deadline, so every
        // rejected candidate is cleaned up rather than simply dropped.
        Execution candidate = new Execution(schedulerId, deadline);
        synchronized (ADMISSION_LOCK) {
            if (SHUTTING_DOWN.get()) {
                candidate.beginCleanupAfterOpen();
                throw new AdempiereException("El servidor está cerrando y no admite nuevas ejecuciones de Agenda.");
            }
            // A second caller for the same id gets null. Its candidate never borrowed a
            // connection, so releaseLock marks the lock closed without touching the database.
            if (ACTIVE.putIfAbsent(schedulerId, candidate) != null) {
                candidate.beginCleanupAfterOpen();
                return null;
            }
        }
        try {
            // The local slot is reserved before the cross-node lock is tried. If another node
            // holds the lock, cleanup runs and submitConfirmation removes the entry again, since
            // no timeout was recorded.
            candidate.acquireLock();
            if (candidate.lockAcquired) {
                return candidate;
            }
            candidate.beginCleanupAfterOpen();
            return null;
        } catch (RuntimeException failure) {
            candidate.beginCleanupAfterOpen();
            throw failure;
        }
    }

    /**
     * Activa el cierre público del gestor y completa las acciones de las ejecuciones vigentes.
     */
    public static void shutdown() {
        boolean started;
        synchronized (ADMISSION_LOCK) {
            // Only the first caller drives shutdown; later callers just try to stop the pools in
            // case the map has emptied meanwhile.
            started = SHUTTING_DOWN.compareAndSet(false, true);
        }
        if (!started) {
            stopExecutorsWhenIdle();
            return;
        }
        for (Execution execution : ACTIVE.values()) {
            // Stamps the shutdown time and requests cancellation; from then on supervision issues
            // cancel, then a forced abort after three seconds, and cleanup once close was
            // requested.
            execution.requestShutdown();
        }
        if (!ACTIVE.isEmpty()) {
            LOG.warning("El cierre del servidor espera " + ACTIVE.size()
                    + " ejecución(es) de Agenda con recursos o controles pendientes.");
        }
        // Hands continueActions to the hub together with a condition that stays true while any
        // execution is still active.
        ExecutionSupervisionHub.runAction(
                "agenda-shutdown", SchedulerExecutionControl::continueActions, () -> !ACTIVE.isEmpty());
        // Stops the pools here only if the map is already empty; otherwise the last removeActive
        // call stops them.
        stopExecutorsWhenIdle();
    }

    private static void removeActive(int schedulerId, Execution execution) {
        ACTIVE.remove(schedulerId, execution);
        stopExecutorsWhenIdle();
    }

    private static void stopExecutorsWhenIdle() {
        synchronized (ADMISSION_LOCK) {
            // Proceeds only when shutdown has started, nothing is active and no earlier call has
            // stopped the pools. ThreadPoolExecutor.shutdown still runs tasks already queued.
            if (!SHUTTING_DOWN.get() || !ACTIVE.isEmpty() || !EXECUTORS_STOPPED.compareAndSet(false, true)) {
                return;
            }
            ExecutionSupervisionHub.unregister("agenda-executions");
            CANCEL_WORKERS.shutdown();
            ABORT_WORKERS.shutdown();
            CLEANUP_WORKERS.shutdown();
            CONFIRMATION_WORKERS.shutdown();
        }
    }

    private static void supervise() {
        for (Execution execution : ACTIVE.values()) {
            // A failure while supervising one execution is logged and does not stop the remaining
            // executions from being supervised.
            try {
                execution.supervise();
            } catch (RuntimeException failure) {
                LOG.log(Level.WARNING, "No fue posible supervisar la Agenda " + execution.schedulerId, failure);
            }
        }
    }

    private static void continueActions() {
        for (Execution execution : ACTIVE.values()) {
            // Passes false so no new timeouts are detected, only actions already under way
            // advance. Unlike supervise, an exception here reaches the hub.
            execution.supervise(false);
        }
    }

    private static ThreadPoolExecutor ioWorkers(String name) {
        ThreadPoolExecutor workers = new ThreadPoolExecutor(
                1, 2, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(64), daemonFactory(name));
        // Lets even the single core thread end after 30 idle seconds, so idle pools hold no
        // threads.
        workers.allowCoreThreadTimeOut(true);
        return workers;
    }

    private static ThreadFactory daemonFactory(String name) {
        return runnable -> {
            // The last argument stops workers from inheriting the submitter's inheritable
            // thread-locals. Daemon threads do not keep the JVM alive.
            Thread thread = new Thread(null, runnable, name, 0, false);
            thread.setDaemon(true);
            return thread;
        };
    }

    /**
     * <p>
     * Representa la vigencia compartida por el proveedor y la supervisión operativa de una Agenda.
     * </p>
     */
    public static final class Execution implements AutoCloseable {
        private final int schedulerId;
        private final ExecutionResources resources;
        private final Instant deadline;
        private final AtomicBoolean workFinished = new AtomicBoolean();
        /**
         * Each flag allows at most one task of its kind in flight; it is cleared when that task
         * ends or when submission is rejected.
         */
        private final AtomicBoolean cancellationSubmitted = new AtomicBoolean();
        private final AtomicBoolean abortSubmitted = new AtomicBoolean();
        private final AtomicBoolean cleanupSubmitted = new AtomicBoolean();
        private final AtomicBoolean confirmationSubmitted = new AtomicBoolean();
        private final AtomicBoolean closeRequested = new AtomicBoolean();
        /**
         * Each category is reported at most once per execution.
         */
        private final Set<EurekaTechnicalIssues.Category> reportedIncidents = ConcurrentHashMap.newKeySet();
        private volatile Consumer<EurekaTechnicalIssues.Category> incidentReporter;
        private final AtomicInteger cleanupAttempts = new AtomicInteger();
        private final AtomicInteger confirmationAttempts = new AtomicInteger();
        /**
         * System.nanoTime value before which the action is not resubmitted; zero at start, so the
         * first attempt is immediate.
         */
        private final AtomicLong nextCancellationAttempt = new AtomicLong();
        private final AtomicLong nextAbortAttempt = new AtomicLong();
        private final AtomicLong nextCleanupAttempt = new AtomicLong();
        private final AtomicLong nextConfirmationAttempt = new AtomicLong();
        /**
         * Released once cleanup fully succeeds; close waits on it for background cleanup.
         */
        private final CountDownLatch cleanupFinished = new CountDownLatch(1);
        /**
         * Set once, when supervision finds the resources expired before the work finished.
         */
        private volatile Instant timeoutAt;
        private volatile boolean resourcesClosed;
        private volatile boolean lockClosed;
        private volatile boolean closed;
        private volatile boolean confirmationSucceeded;
        private volatile Runnable confirmedTimeoutAction;
        private volatile Instant shutdownAt;
        /**
         * Accessed from the opening thread in acquireLock and later only inside the synchronized
         * attemptCleanup.
         */
        private Connection lockConnection;
        private boolean lockAcquired;
        /**
         * True while no lock query is in flight. It is false from sending the query until its
         * result is read, so an exception in that window leaves the outcome unknown.
         */
        private boolean lockOutcomeKnown = true;

        private Execution(int schedulerId, Instant deadline) {
            this.schedulerId = schedulerId;
            this.deadline = deadline;
            this.resources = ExecutionResources.childScope(deadline);
        }

        /**
         * Activa el contexto de cancelación solo durante una etapa local específica.
         *
         * @return cierre automático del contexto activo en el hilo actual
         */
        public ExecutionResources.Binding bind() {
            return resources.bind();
        }

        /**
         * Registra que el trabajo del procesador terminó aunque algún proveedor conserve una acción pendiente.
         */
        public void markWorkFinished() {
            // Once set, supervision no longer detects timeouts for this execution and only waits
            // for close to be requested.
            workFinished.set(true);
        }

        /**
         * Registra un único receptor de incidencias observadas por esta ejecución.
         *
         * @param reporter receptor de incidencias
         */
        public void onIncident(Consumer<EurekaTechnicalIssues.Category> reporter) {
            // Incidents raised before a reporter is assigned are dropped and not remembered, since
            // the set is updated only when a reporter exists.
            if (incidentReporter != null || reporter == null) {
                throw new IllegalStateException("Incident reporter already assigned or absent");
            }
            incidentReporter = reporter;
        }

        private void incident(EurekaTechnicalIssues.Category category) {
            Consumer<EurekaTechnicalIssues.Category> reporter = incidentReporter;
            if (reporter != null && reportedIncidents.add(category)) {
                reporter.accept(category);
            }
        }

        private void requestShutdown() {
            // Double-checked so concurrent calls keep the first shutdown time, from which the
            // three-second grace period is measured.
            if (shutdownAt == null) {
                synchronized (this) {
                    if (shutdownAt == null) {
                        shutdownAt = Instant.now();
                    }
                }
            }
            resources.requestCancellation();
        }

        /**
         * Registra la acción que se debe completar cuando el cierre confirme que vencieron todos los recursos.
         *
         * @param action acción idempotente de confirmación de tiempo máximo
         */
        public synchronized void onConfirmedTimeout(Runnable action) {
            if (action == null) {
                throw new IllegalArgumentException("action");
            }
            if (confirmedTimeoutAction != null) {
                throw new IllegalStateException("Ya existe una acción de confirmación de tiempo máximo.");
            }
            confirmedTimeoutAction = action;
            // If cleanup already finished without an action, submitConfirmation has already
            // dropped the entry and supervision will not reach it, so this immediate submission is
            // the only way the action runs.
            if (closed) {
                submitConfirmation();
            }
        }

        /**
         * @return {@code true} solo después de confirmar el cierre real de todos los recursos
         */
        public boolean isConfirmedTimeout() {
            // True only when a timeout was detected and cleanup finished completely. It does not
            // depend on whether the registered confirmation action has run yet.
            return timeoutAt != null
                    && workFinished.get()
                    && resourcesClosed
                    && lockClosed
                    && closed;
        }

        /**
         * @return momento en que se detectó el vencimiento, o {@code null} si no venció
         */
        public Timestamp getTimeoutTimestamp() {
            Instant value = timeoutAt;
            return value == null ? null : Timestamp.from(value);
        }

        private void supervise() {
            supervise(true);
        }

        private void supervise(boolean inspectDeadline) {
            // A closed execution only needs its confirmation retried; cleanup and cancellation are
            // done.
            if (closed) {
                submitConfirmation();
                return;
            }
            Instant stoppingAt = shutdownAt;
            // Shutdown takes precedence and returns before deadline inspection, so no timeout
            // incident is raised while the server is stopping.
            if (stoppingAt != null) {
                submitIo(cancellationSubmitted, nextCancellationAttempt, CANCEL_WORKERS, resources::cancel,
                        "cancelación JDBC durante cierre");
                // Tras 3 segundos de gracia se fuerza el cierre de los recursos
                if (Instant.now().isAfter(stoppingAt.plusSeconds(3))) {
                    submitIo(abortSubmitted, nextAbortAttempt, ABORT_WORKERS, resources::abortAfterGrace,
                            "cierre forzado JDBC durante cierre");
                }
                if (workFinished.get() && closeRequested.get()) {
                    submitCleanup();
                }
                return;
            }
            // Finished work, outside shutdown, is never treated as a timeout; cleanup waits until
            // close has been requested.
            if (workFinished.get()) {
                if (closeRequested.get()) {
                    submitCleanup();
                }
                return;
            }
            // Re-checked under the monitor so only one thread stamps timeoutAt and reports the
            // incident. Example: deadline at T and a pass at T+0.5 s stamps T+0.5 s and requests
            // cancellation. Passes after T+3.5 s report CANCEL_UNCONFIRMED once and submit the
            // forced abort.
            if (inspectDeadline && timeoutAt == null && resources.isExpired()) {
                synchronized (this) {
                    if (timeoutAt == null && !workFinished.get()) {
                        timeoutAt = Instant.now();
                        incident(EurekaTechnicalIssues.Category.TIMEOUT);
                        resources.requestCancellation();
                        ExecutionSupervisionHub.runAction(
                                "agenda-actions",
                                SchedulerExecutionControl::continueActions,
                                () -> !ACTIVE.isEmpty());
                    }
                }
            }
            if (timeoutAt == null) {
                return;
            }
            submitIo(cancellationSubmitted, nextCancellationAttempt, CANCEL_WORKERS, resources::cancel,
                    "cancelación JDBC");
            if (Instant.now().isAfter(timeoutAt.plusSeconds(3))) {
                incident(EurekaTechnicalIssues.Category.CANCEL_UNCONFIRMED);
            }
            if (Instant.now().isAfter(timeoutAt.plusSeconds(3))) {
                submitIo(abortSubmitted, nextAbortAttempt, ABORT_WORKERS, resources::abortAfterGrace,
                        "cierre forzado JDBC");
            }
        }

        private void submitIo(AtomicBoolean submitted, AtomicLong nextAttempt,
                ThreadPoolExecutor workers, Runnable action, String operation) {
            // Two gates apply: the per-action delay and the in-flight flag. After a task ends,
            // successful or not, the action becomes eligible again one second later, so cancel
            // repeats about once a second while passes keep arriving. A rejected submission is
            // retried on the next pass without delay.
            long now = System.nanoTime();
            if (now < nextAttempt.get()) {
                return;
            }
            if (!submitted.compareAndSet(false, true)) {
                return;
            }
            try {
                workers.execute(() -> {
                    try {
                        action.run();
                    } catch (RuntimeException failure) {
                        LOG.log(Level.WARNING, operation + " falló para Agenda " + schedulerId, failure);
                    } finally {
                        nextAttempt.set(System.nanoTime() + TimeUnit.SECONDS.toNanos(1));
                        submitted.set(false);
                    }
                });
            } catch (RejectedExecutionException saturated) {
                submitted.set(false);
                LOG.log(Level.WARNING, operation + " pendiente para Agenda " + schedulerId, saturated);
            }
        }

        private void acquireLock() {
            boolean lockAttempted = false;
            try {
                // The connection stays open for the whole run because a session-level advisory
                // lock lasts as long as its session.
                lockConnection = ExecutionResources.borrowCoordinationConnection();
                lockConnection.setAutoCommit(true);
                try (PreparedStatement statement = lockConnection.prepareStatement("SELECT pg_try_advisory_lock(?, ?)")) {
                    statement.setInt(1, LOCK_NAMESPACE);
                    statement.setInt(2, schedulerId);
                    // Flags are set right before execution, so any failure from here on counts as
                    // possibly having taken the lock.
                    lockAttempted = true;
                    lockOutcomeKnown = false;
                    try (ResultSet result = statement.executeQuery()) {
                        // No row or false means another session holds the lock for this scheduler
                        // id.
                        lockAcquired = result.next() && result.getBoolean(1);
                        lockOutcomeKnown = true;
                    }
                }
            } catch (SQLException failure) {
                // The query was never sent, so the lock is certainly not held and release can skip
                // the unlock.
                if (!lockAttempted) {
                    lockAcquired = false;
                    lockOutcomeKnown = true;
                }
                throw new AdempiereException("No fue posible bloquear la Agenda " + schedulerId
                        + " entre nodos.", failure);
            } catch (RuntimeException failure) {
                if (!lockAttempted) {
                    lockAcquired = false;
                    lockOutcomeKnown = true;
                }
                throw failure;
            }
        }

        private void beginCleanupAfterOpen() {
            // Flagging both lets later supervision passes keep retrying cleanup if this first
            // attempt leaves resources open.
            workFinished.set(true);
            closeRequested.set(true);
            attemptCleanup();
        }

        @Override
        public void close() {
            // Returns at once after a successful close; while not closed, each call retries
            // cleanup.
            if (closed) {
                return;
            }
            workFinished.set(true);
            closeRequested.set(true);
            attemptCleanup();
            if (!closed) {
                ExecutionSupervisionHub.runAction(
                        "agenda-actions",
                        SchedulerExecutionControl::continueActions,
                        () -> !ACTIVE.isEmpty());
            }
            try {
                if (!closed) {
                    // Waits up to eight seconds for a background cleanup to count the latch down.
                    cleanupFinished.await(8, TimeUnit.SECONDS);
                }
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                throw new AdempiereException("Se interrumpió el cierre de la Agenda " + schedulerId + ".",
                        interrupted);
            }
            // On failure the entry stays active with both flags set, so supervision keeps retrying
            // cleanup after the exception reaches the caller.
            if (!closed) {
                incident(EurekaTechnicalIssues.Category.RESOURCE_CLEANUP_FAILED);
            }
            if (!closed) {
                throw new AdempiereException("La Agenda conserva recursos o su bloqueo luego de "
                        + cleanupAttempts.get() + " intentos de cierre.");
            }
        }

        private void submitCleanup() {
            // Uses the same one-second delay and in-flight flag as submitIo.
            if (closed || System.nanoTime() < nextCleanupAttempt.get()) {
                return;
            }
            if (!cleanupSubmitted.compareAndSet(false, true)) {
                return;
            }
            try {
                CLEANUP_WORKERS.execute(() -> {
                    try {
                        attemptCleanup();
                    } finally {
                        nextCleanupAttempt.set(System.nanoTime() + TimeUnit.SECONDS.toNanos(1));
                        cleanupSubmitted.set(false);
                    }
                });
            } catch (RejectedExecutionException saturated) {
                cleanupSubmitted.set(false);
                LOG.log(Level.WARNING, "Cierre pendiente para Agenda " + schedulerId, saturated);
            }
        }

        /**
         * Synchronized so caller and worker attempts never interleave. Resources close before the
         * lock is released, so no other node can start this scheduler while this run's resources
         * are still open. Failures are logged on attempts 1, 10, 20 and so on.
         */
        private synchronized void attemptCleanup() {
            if (closed) {
                return;
            }
            cleanupAttempts.incrementAndGet();
            try {
                resourcesClosed = resources.closeResources();
                if (!resourcesClosed) {
                    return;
                }
                releaseLock();
                // Only a confirmed lock release completes the close.
                closed = lockClosed;
                if (closed) {
                    cleanupFinished.countDown();
                    submitConfirmation();
                }
            } catch (RuntimeException failure) {
                incident(EurekaTechnicalIssues.Category.RESOURCE_CLEANUP_FAILED);
                if (cleanupAttempts.get() == 1 || cleanupAttempts.get() % 10 == 0) {
                    LOG.log(Level.WARNING, "Falló el intento " + cleanupAttempts.get()
                            + " de cierre para Agenda " + schedulerId, failure);
                }
            }
        }

        private void submitConfirmation() {
            if (!closed) {
                return;
            }
            Runnable action = confirmedTimeoutAction;
            // Without a timeout, finished work and an action, nothing remains to confirm, so the
            // entry is removed at once.
            if (timeoutAt == null || !workFinished.get() || action == null) {
                removeActive(schedulerId, this);
                return;
            }
            if (confirmationSucceeded) {
                removeActive(schedulerId, this);
                return;
            }
            long now = System.nanoTime();
            if (now < nextConfirmationAttempt.get()
                    || !confirmationSubmitted.compareAndSet(false, true)) {
                return;
            }
            try {
                CONFIRMATION_WORKERS.execute(() -> {
                    // On failure the entry stays active, and each supervision pass, through the
                    // closed branch, resubmits after the one-second delay. Logging happens on
                    // attempts 1, 10, 20 and so on.
                    int attempt = confirmationAttempts.incrementAndGet();
                    try {
                        action.run();
                        confirmationSucceeded = true;
                        removeActive(schedulerId, this);
                    } catch (RuntimeException failure) {
                        if (attempt == 1 || attempt % 10 == 0) {
                            LOG.log(Level.WARNING,
                                    "Falló el intento " + attempt
                                            + " de registrar la cancelación por tiempo máximo de Agenda "
                                            + schedulerId,
                                    failure);
                        }
                    } finally {
                        nextConfirmationAttempt.set(System.nanoTime() + TimeUnit.SECONDS.toNanos(1));
                        confirmationSubmitted.set(false);
                    }
                });
            } catch (RejectedExecutionException saturated) {
                confirmationSubmitted.set(false);
                LOG.log(Level.WARNING, "Registro de tiempo máximo pendiente para Agenda " + schedulerId,
                        saturated);
            }
        }

        private void releaseLock() {
            Connection owned = lockConnection;
            // With no connection, release counts as done only when the lock is known not to be
            // held; otherwise the error keeps closed false.
            if (owned == null) {
                if (lockOutcomeKnown && !lockAcquired) {
                    lockClosed = true;
                    return;
                }
                throw new AdempiereException("No se conserva la conexión necesaria para confirmar el cierre de la Agenda "
                        + schedulerId + ".");
            }
            try {
                // Unlocks both when the lock was taken and when the outcome is unknown.
                if (!lockOutcomeKnown || lockAcquired) {
                    try (PreparedStatement statement = owned.prepareStatement("SELECT pg_advisory_unlock(?, ?)")) {
                        statement.setInt(1, LOCK_NAMESPACE);
                        statement.setInt(2, schedulerId);
                        try (ResultSet result = statement.executeQuery()) {
                            if (!result.next()) {
                                throw new SQLException("PostgreSQL no devolvió el resultado de liberación del bloqueo.");
                            }
                            // The returned flag is read but not relied on; release is confirmed by
                            // the pg_locks check below.
                            result.getBoolean(1);
                        }
                    }
                    if (!isOwnedLockAbsent(owned)) {
                        throw new SQLException("PostgreSQL no confirmó la liberación del bloqueo de Agenda.");
                    }
                    lockAcquired = false;
                    lockOutcomeKnown = true;
                }
                // The connection is closed and checked before the field is cleared, so a failure
                // leaves it available to the next attempt.
                owned.close();
                if (!owned.isClosed()) {
                    throw new SQLException("La conexión del bloqueo de Agenda siguió abierta.");
                }
                lockConnection = null;
                lockClosed = true;
            } catch (SQLException failure) {
                throw new AdempiereException("No se confirmó el cierre del bloqueo de Agenda "
                        + schedulerId + ".", failure);
            }
        }

        private boolean isOwnedLockAbsent(Connection owned) throws SQLException {
            // A two-integer advisory lock appears in pg_locks with the first key as classid, the
            // second key as objid and objsubid 2. Only this backend's pid counts, so other
            // sessions holding the same keys are ignored.
            try (PreparedStatement statement = owned.prepareStatement(
                    "SELECT NOT EXISTS (SELECT 1 FROM pg_locks "
                            + "WHERE locktype='advisory' AND pid=pg_backend_pid() "
                            + "AND classid=?::oid AND objid=?::oid AND objsubid=2)")) {
                // oid columns are unsigned 32-bit, so keys are widened without sign; a positive id
                // such as 42 stays 42, while -1 would become 4294967295.
                statement.setLong(1, Integer.toUnsignedLong(LOCK_NAMESPACE));
                statement.setLong(2, Integer.toUnsignedLong(schedulerId));
                try (ResultSet result = statement.executeQuery()) {
                    return result.next() && result.getBoolean(1);
                }
            }
        }
    }
}
