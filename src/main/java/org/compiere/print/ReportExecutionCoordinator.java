/*
 * Limits how many reports run at once through one shared queue: callers block in acquire until a
 * slot is free, then get a Lease whose close hands the slot back. All queue and counter state is
 * guarded by the singleton's monitor. Waiters poll every 500 ms and also wake on notifyAll. A
 * request may start only when it is the first waiting request whose client may run, so a client
 * with nothing running overtakes later requests from a client that already has a report running.
 */
package org.compiere.print;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.compiere.model.MSysConfig;
import org.compiere.util.CLogger;

/**
 * Single FIFO queue for report execution. Multiple companies run in
 * a round robin manner when they are waiting for their first slot.
 */
public final class ReportExecutionCoordinator {
    private static final CLogger log = CLogger.getCLogger(ReportExecutionCoordinator.class);
    private static final ReportExecutionCoordinator INSTANCE = new ReportExecutionCoordinator();

    private final List<Request> waiting = new ArrayList<Request>();
    /**
     * Running count per client id. A client with nothing running is absent rather than mapped to
     * zero, which the fairness checks rely on.
     */
    private final Map<Integer, Integer> runningByClient = new HashMap<Integer, Integer>();
    /**
     * Total running reports across all clients.
     */
    private int running;

    private ReportExecutionCoordinator() { }

    public static ReportExecutionCoordinator getInstance() { return INSTANCE; }

    public Lease acquire(int clientId, int processId) {
        long now = System.currentTimeMillis();
        Request request = new Request(clientId, processId, now);
        // The queue limits and the timeout are read once per call; the running limit is re-read on
        // every pass of the loop.
        int globalQueue = configInt("EUREKA_REPORT_QUEUE_GLOBAL_MAX", 20, clientId, 1, 1000);
        int clientQueue = configInt("EUREKA_REPORT_QUEUE_CLIENT_MAX", 3, clientId, 1, 100);
        long timeoutMillis = configInt("EUREKA_REPORT_QUEUE_TIMEOUT_SECONDS", 600, clientId, 1, 3600) * 1000L;

        synchronized (this) {
            // A full queue, either global or for this client, rejects at once instead of waiting.
            if (waiting.size() >= globalQueue || waitingForClient(clientId) >= clientQueue) {
                throw new ReportRejectedException("La cola de reportes está llena. Intente nuevamente más tarde.");
            }
            waiting.add(request);
            while (true) {
                // An interrupt during wait is re-flagged in the catch below, so the next pass
                // removes the request, wakes the other waiters and throws.
                if (Thread.currentThread().isInterrupted()) {
                    waiting.remove(request);
                    notifyAll();
                    throw new ReportRejectedException("La espera del reporte fue cancelada.");
                }
                // The timeout counts from enqueue time; with the default of 600 seconds, a request
                // still waiting after 600000 ms is dropped.
                if (System.currentTimeMillis() - request.enqueuedAt >= timeoutMillis) {
                    waiting.remove(request);
                    notifyAll();
                    throw new ReportRejectedException("El reporte venció esperando un cupo de ejecución.");
                }
                int maxRunning = configInt("EUREKA_REPORT_MAX_RUNNING", 2, clientId, 1, 32);
                if (canRun(request, maxRunning)) {
                    waiting.remove(request);
                    running++;
                    incrementClient(clientId);
                    return new Lease(this, request, System.currentTimeMillis());
                }
                // The 500 ms bound makes the loop recheck the timeout and the running limit even
                // when no release calls notifyAll.
                try { wait(500L); } catch (InterruptedException ex) { Thread.currentThread().interrupt(); }
            }
        }
    }

    /**
     * Example: client A has one report running and the queue holds A2 then B1. For A2 the final
     * check fails, because B is waiting with nothing running. For B1 the head scan skips A2, since
     * A may not run, and B has nothing running, so B1 starts first.
     */
    private boolean canRun(Request request, int maxRunning) {
        // A client that is already running yields to a waiting request from another client that
        // has nothing running. A request that is the only one waiting runs as long as global
        // capacity allows.
        if (running >= maxRunning || !isEligibleHead(request)) return false;
        if (!runningByClient.containsKey(request.clientId) || !hasWaitingOtherClient(request.clientId)) return true;
        return false;
    }

    /**
     * True only when no earlier waiting request belongs to a client that could run now.
     */
    private boolean isEligibleHead(Request request) {
        for (Request candidate : waiting) {
            if (candidate == request) return true;
            if (canClientRun(candidate.clientId)) return false;
        }
        return false;
    }

    private boolean canClientRun(int clientId) {
        return !runningByClient.containsKey(clientId) || !hasWaitingOtherClient(clientId);
    }

    private boolean hasWaitingOtherClient(int clientId) {
        for (Request request : waiting) if (request.clientId != clientId && !runningByClient.containsKey(request.clientId)) return true;
        return false;
    }

    private int waitingForClient(int clientId) {
        int count = 0;
        for (Request request : waiting) if (request.clientId == clientId) count++;
        return count;
    }

    private void incrementClient(int clientId) {
        Integer current = runningByClient.get(Integer.valueOf(clientId));
        runningByClient.put(Integer.valueOf(clientId), current == null ? 1 : current.intValue() + 1);
    }

    /**
     * The released flag makes this idempotent, so closing a lease twice lowers the counters only
     * once; notifyAll wakes the waiters to re-check.
     */
    private synchronized void release(Lease lease) {
        if (lease.released) return;
        lease.released = true;
        running--;
        Integer current = runningByClient.get(Integer.valueOf(lease.request.clientId));
        if (current != null && current.intValue() > 1) runningByClient.put(Integer.valueOf(lease.request.clientId), current.intValue() - 1);
        else runningByClient.remove(Integer.valueOf(lease.request.clientId));
        log.info("Reporte finalizado AD_Client_ID=" + lease.request.clientId
            + ", AD_Process_ID=" + lease.request.processId
            + ", duración=" + (System.currentTimeMillis() - lease.startedAt) + " ms");
        notifyAll();
    }

    /**
     * Raises the configured value to min, lowers it to the system property eureka.report.cap.<key>
     * when that parses, then caps it at max. For example, with a configured 50 and max 32,
     * property 10 gives 10, while an unparsable property gives 32.
     */
    public static int configInt(String key, int defaultValue, int clientId, int min, int max) {
        int cluster = MSysConfig.getIntValue(key, defaultValue, clientId);
        int value = Math.max(min, cluster);
        String systemOverride = System.getProperty("eureka.report.cap." + key);
        if (systemOverride != null) {
            try { value = Math.min(value, Integer.parseInt(systemOverride)); }
            catch (NumberFormatException ignored) { /* An invalid cap is ignored. */ }
        }
        return Math.min(value, max);
    }

    private static final class Request {
        private final int clientId;
        private final int processId;
        private final long enqueuedAt;
        private Request(int clientId, int processId, long enqueuedAt) {
            this.clientId = clientId; this.processId = processId; this.enqueuedAt = enqueuedAt;
        }
    }

    public static final class Lease implements AutoCloseable {
        private final ReportExecutionCoordinator owner;
        private final Request request;
        private final long startedAt;
        private boolean released;
        private Lease(ReportExecutionCoordinator owner, Request request, long startedAt) {
            this.owner = owner; this.request = request; this.startedAt = startedAt;
        }
        public long getStartedAt() { return startedAt; }
        /**
         * Being AutoCloseable, a lease can be released by try-with-resources.
         */
        @Override public void close() { owner.release(this); }
    }

    public static final class ReportRejectedException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public ReportRejectedException(String message) { super(message); }
    }
}
