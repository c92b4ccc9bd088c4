/*
 * Recalculates the next run time of every active scheduler of the process's client, from one
 * shared current time. Each scheduler is saved in the process transaction, and the result message
 * reports how many were updated.
 */
package org.telnolia.process;

import java.sql.Timestamp;

import org.compiere.model.MScheduler;
import org.compiere.model.Query;
import org.compiere.model.SchedulerTimePolicy;
import org.compiere.process.SvrProcess;

public class EKProcessUpdateSchedulerDateNextRun extends SvrProcess {

    @Override
    protected void prepare() {
        // No tiene parámetros
    }

    @Override
    protected String doIt() throws Exception {
        int count = 0;
        // Taken once before the loop, so every scheduler's due time is computed against the same
        // instant, however long the loop runs.
        Timestamp now = new Timestamp(System.currentTimeMillis());

        for (MScheduler s : new Query(getCtx(), org.adempiere.core.domains.models.I_AD_Scheduler.Table_Name,
                "AD_Client_ID=?",
                get_TrxName())
                .setParameters(getAD_Client_ID())
                .setOnlyActiveRecords(true)
                .<MScheduler>list())
        {
            // Conserva la ultima ejecucion y solo recalcula la proxima ejecucion.
            s.setDateNextRun(SchedulerTimePolicy.dueTime(s, now));
            // saveEx throws when a save fails, which ends the loop and the process with that error
            // instead of the count message.
            s.saveEx();
            count++;
        }

        return "Se recalculó la próxima ejecución de " + count + " programaciones; se conservó la última ejecución.";
    }
}
