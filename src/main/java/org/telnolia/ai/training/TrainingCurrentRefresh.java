/*
 * Keeps the system-level current-content table stocked by running the refresh process in the
 * background when fresh weather or fresh news is missing. requestIfMissing is throttled through
 * the shared running flag and nextCheck time, both guarded by the class monitor, and hands the
 * work to one daemon thread. That thread checks the table with hasCurrentSources and, if needed,
 * looks up the process and runs it through runNow under a client-zero context.
 */
package org.telnolia.ai.training;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.telnolia.ai.process.RefreshTrainingCurrent;
import org.compiere.model.MPInstance;
import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.compiere.util.Env;

/** Starts current-content maintenance on a background worker. */
public final class TrainingCurrentRefresh {
    private static final Logger LOG =
            Logger.getLogger(TrainingCurrentRefresh.class.getName());
    /**
     * One daemon worker runs refreshes one at a time and does not keep the JVM alive at shutdown.
     */
    private static final ExecutorService WORKER =
            Executors.newSingleThreadExecutor(task -> {
                Thread thread = new Thread(task, "EurekaCurrentRefresh");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * running blocks a second request while one is in flight; nextCheck is the earliest time, in
     * milliseconds, for the next check.
     */
    private static boolean running;
    private static long nextCheck;

    private TrainingCurrentRefresh() {}

    /** Detects missing current sources and refreshes them in the background. */
    public static synchronized void requestIfMissing() {
        long now = System.currentTimeMillis();
        if (running || now < nextCheck) return;
        // Checks happen at most once a minute: a call at time t sets nextCheck to t + 60000 before
        // the worker starts.
        running = true; nextCheck = now + 60_000L;
        WORKER.execute(() -> {
            try {
                if (!hasCurrentSources()) {
                    synchronized (TrainingCurrentRefresh.class) {
                        // When sources are missing, the next check moves ten minutes out so a slow
                        // or failing refresh is not retried every minute.
                        nextCheck = System.currentTimeMillis() + 10L * 60L * 1000L;
                    }
                    Properties system = new Properties();
                    // Client, org, user and role are all zero, which runNow requires.
                    Env.setContext(system, "#AD_Client_ID", 0);
                    Env.setContext(system, "#AD_Org_ID", 0);
                    Env.setContext(system, "#AD_User_ID", 0);
                    Env.setContext(system, "#AD_Role_ID", 0);
                    int processId = DB.getSQLValueEx(null,
                            "SELECT AD_Process_ID FROM adempiere.AD_Process WHERE Value='FAWZI_REFRESH_CURRENT' AND IsActive='Y'");
                    if (processId <= 0) throw new IllegalStateException(
                            "Proceso de actualidad no instalado o inactivo");
                    ProcessInfo info = runNow(system, processId);
                    if (info.isError()) throw new IllegalStateException(
                            info.getSummary());
                    LOG.info("[FAWZI-CURRENT] " + info.getSummary());
                }
            } catch (Exception ex) {
                synchronized (TrainingCurrentRefresh.class) {
                    // Any failure, including a missing process or an error summary, also waits ten
                    // minutes.
                    nextCheck = System.currentTimeMillis() + 10L * 60L * 1000L;
                }
                LOG.log(Level.WARNING,
                        "No fue posible actualizar las fuentes públicas de Pía", ex);
            } finally {
                // Cleared in finally so a refresh that throws does not block later requests.
                synchronized (TrainingCurrentRefresh.class) { running = false; }
            }
        });
    }

    /** Runs the refresh process synchronously in the System context. */
    public static ProcessInfo runNow(Properties system, int processId) {
        // Refuses any non-zero client context or a non-positive process id.
        if (Env.getAD_Client_ID(system) != 0 || processId <= 0) {
            throw new SecurityException("La actualización requiere el proceso System instalado.");
        }
        // The process instance record is saved first so its id can be set on ProcessInfo; saveEx
        // throws if saving fails.
        MPInstance instance = new MPInstance(system, processId, 0);
        instance.saveEx();
        ProcessInfo info = new ProcessInfo("Actualizar actualidad de Fawzi", processId);
        info.setAD_PInstance_ID(instance.getAD_PInstance_ID());
        info.setAD_Client_ID(0);
        info.setAD_User_ID(Env.getAD_User_ID(system));
        // A false start without an error flag is marked as an error, so callers can rely on
        // isError alone.
        if (!new RefreshTrainingCurrent().startProcess(system, info, null) && !info.isError()) info.setError(true);
        return info;
    }

    private static boolean hasCurrentSources() throws Exception {
        // Two counts in one query over system-level rows: fresh weather from one fixed source
        // within 3 hours, and news within 5 days under the same publication rule as content
        // selection.
        String sql = "SELECT COUNT(*) FILTER (WHERE Category='WEATHER' AND SourceURL='https://aviationweather.gov/api/data/metar?ids=SCEL&format=json' AND PublishedAt>CURRENT_TIMESTAMP-interval '3 hours'), COUNT(*) FILTER (WHERE Category IN ('CHILE','INTERNATIONAL','TECHNOLOGY','OTHER') AND PublishedAt>CURRENT_TIMESTAMP-interval '5 days' AND (Category IN ('CHILE','INTERNATIONAL') OR IsPublished='Y')) FROM adempiere.AJ_AI_TrainingCurrent WHERE AD_Client_ID=0 AND AD_Org_ID=0 AND IsActive='Y' AND ValidUntil>CURRENT_TIMESTAMP AND PublishedAt<=CURRENT_TIMESTAMP";
        try (PreparedStatement query = DB.prepareStatement(sql, null)) {
            query.setQueryTimeout(3);
            try (ResultSet rows = query.executeQuery()) {
                // Both counts must be positive; if either is missing, a refresh is triggered.
                return rows.next() && rows.getInt(1) > 0 && rows.getInt(2) > 0;
            }
        }
    }
}
