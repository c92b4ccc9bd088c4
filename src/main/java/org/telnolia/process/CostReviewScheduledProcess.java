package org.telnolia.process;

import java.util.List;
import java.util.Properties;

import org.compiere.process.SvrProcess;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.telnolia.costreview.CostReviewScheduling;
import org.telnolia.costreview.CostReviewService;

/**
 * The System process behind the two cost review schedules: "Monitor costos - análisis" runs the
 * automatic analysis and "Monitor costos - corrección" the automatic corrections, for every company
 * that opted in. The stage follows from the schedule that started it; each company runs on its own
 * context and a failure in one does not stop the others.
 */
public final class CostReviewScheduledProcess extends SvrProcess
{
	@Override
	protected void prepare()
	{
	}

	@Override
	protected String doIt() throws Exception
	{
		Properties system = CostReviewScheduling.systemSchedulerContext(getCtx());
		String schedule = DB.getSQLValueString(get_TrxName(), "SELECT Name FROM adempiere.AD_Scheduler WHERE AD_Scheduler_ID=?",
				Env.getContextAsInt(system, "#AD_Scheduler_ID"));
		String stage = CostReviewScheduling.CORRECTION_NAME.equals(schedule) ? "C" : "A";
		CostReviewScheduling.requireSchedulerInvocation(system, stage);
		List<Properties> companies = CostReviewScheduling.enabledCompanyContexts(system, stage);
		int failed = 0;
		for (Properties company : companies)
		{
			try
			{
				if ("A".equals(stage))
					CostReviewScheduling.executeAnalysis(company, this::addLog);
				else
					addLog(CostReviewService.executeScheduledCorrections(company, this::addLog));
			}
			catch (RuntimeException e)
			{
				failed++;
				addLog("Compañía " + Env.getAD_Client_ID(company) + ": " + e.getMessage());
			}
		}
		return ("A".equals(stage) ? "Análisis" : "Corrección") + " programado: " + companies.size()
				+ " compañías, " + failed + " con error.";
	}
}
