/*
 * Starts scheduler threads for active client-0 scheduler entries whose process has the value
 * AJ_RefreshTrainingWeather, and later stops only the threads it started. Both methods synchronize
 * on the class, which guards the shared owned list. Start does nothing while owned threads exist,
 * and shutdown empties the list so start can run again.
 */
package org.telnolia.ai.training;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.compiere.model.MScheduler;
import org.compiere.model.Query;
import org.compiere.server.Scheduler;

public final class TrainingWeatherAgenda {
    private static final List<Scheduler> owned = new ArrayList<>();

    private TrainingWeatherAgenda() {
    }

    /**
     * If every matching job already runs in another thread, owned stays empty, so a later call
     * checks again. The threads are daemons and do not keep the JVM alive.
     */
    public static synchronized void start() {
        if (!owned.isEmpty()) return;
        List<MScheduler> jobs = new Query(new Properties(), "AD_Scheduler",
            "AD_Client_ID=0 AND AD_Org_ID=0 AND IsActive='Y' AND AD_Process_ID IN "
            + "(SELECT AD_Process_ID FROM adempiere.AD_Process WHERE AD_Client_ID=0 AND "
            + "Value='AJ_RefreshTrainingWeather' AND IsActive='Y')", null).list();
        Set<Thread> running = Thread.getAllStackTraces().keySet();
        for (MScheduler job : jobs) {
            // Skip jobs already run by another scheduler thread
            if (running.stream().anyMatch(thread -> thread instanceof Scheduler scheduler
                    && scheduler.getModel() instanceof MScheduler model
                    && model.getAD_Scheduler_ID() == job.getAD_Scheduler_ID())) continue;
            Scheduler scheduler = new Scheduler(job);
            scheduler.setDaemon(true);
            owned.add(scheduler);
            scheduler.start();
        }
    }

    /**
     * Interrupting every thread before joining lets them stop in parallel, with up to one second
     * of waiting per thread. If the calling thread is interrupted, its flag is restored and the
     * waiting stops, but the list is still cleared.
     */
    public static synchronized void shutdown() {
        for (Scheduler scheduler : owned) scheduler.interrupt();
        for (Scheduler scheduler : owned) {
            try {
                scheduler.join(1000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        owned.clear();
    }
}
