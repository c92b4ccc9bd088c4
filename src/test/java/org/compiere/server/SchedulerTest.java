/*
 * Runs Scheduler.runNowWithResult on AD_Scheduler rows and checks the summary it returns and the
 * AD_SchedulerLog rows it writes. The setup finds or inserts one System schedule for the
 * EurekaExecutionSupervision process, and the first two tests share its ID. The last test inserts
 * its own schedule with parameter defaults. ctx comes from Host.start and must be set before any
 * Scheduler is built.
 */
package org.compiere.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MScheduler;
import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

class SchedulerTest {

	private static Properties ctx;
	private static int schedulerId;

	/** The System schedule of the execution supervision pulse, every 5 minutes on the ERP queue. */
	@BeforeAll
	static void host() {
		ctx = Host.start();
		int processId = DB.getSQLValueEx(null, "SELECT AD_Process_ID FROM AD_Process WHERE Value='EurekaExecutionSupervision'");
		// COALESCE turns "no matching schedule" into 0 and MAX picks the highest existing ID, so
		// the insert below runs only when the database has no such schedule.
		schedulerId = DB.getSQLValueEx(null, "SELECT COALESCE(MAX(AD_Scheduler_ID),0) FROM AD_Scheduler WHERE AD_Process_ID=?", processId);
		if (schedulerId <= 0) {
			// The ID is drawn for client 0, which matches the System row being inserted.
			schedulerId = DB.getNextID(0, "AD_Scheduler", null);
			DB.executeUpdateEx("INSERT INTO AD_Scheduler (AD_Scheduler_ID,AD_Client_ID,AD_Org_ID,Name,AD_Process_ID,"
					+ "ScheduleType,FrequencyType,Frequency,KeepLogDays,Supervisor_ID,ABI_QueueType,IsActive) "
					+ "VALUES (?,0,0,'Supervision',?,'F','M',5,7,100,'ERP','Y')",
					new Object[] { schedulerId, processId }, null);
		}
	}

	@Test
	void runsTheScheduleNowAndLogsTheRun() {
		// runNowWithResult returns the process summary, and that text is compared word for word
		// below.
		String summary = new Scheduler(new MScheduler(ctx, schedulerId, null)).runNowWithResult(null);

		assertEquals("Pulso de supervisión enviado a los nodos propietarios.", summary);
		assertTrue(DB.getSQLValueEx(null, "SELECT COUNT(*) FROM AD_SchedulerLog WHERE AD_Scheduler_ID=? AND IsError='N'",
				schedulerId) > 0);
	}

	@Test
	void aRefusingCheckStopsTheRun() {
		// The log count is taken before the run so that the assertion after it can show a refused
		// run writes no AD_SchedulerLog row.
		int logs = DB.getSQLValueEx(null, "SELECT COUNT(*) FROM AD_SchedulerLog WHERE AD_Scheduler_ID=?", schedulerId);
		Scheduler scheduler = new Scheduler(new MScheduler(ctx, schedulerId, null));

		// The supplied check throws AdempiereException, and runNowWithResult lets that exception
		// reach the caller.
		assertThrows(AdempiereException.class, () -> scheduler.runNowWithResult(() -> {
			throw new AdempiereException("inactive");
		}));
		assertEquals(logs, DB.getSQLValueEx(null, "SELECT COUNT(*) FROM AD_SchedulerLog WHERE AD_Scheduler_ID=?", schedulerId));
	}

	/** A parameter default that names a context value (@#AD_Client_ID@) takes it from the run's context. */
	@Test
	void aParameterDefaultNamingAContextValueIsFilledFromTheRunContext() {
		int processId = DB.getSQLValueEx(null, "SELECT AD_Process_ID FROM AD_Process WHERE Value='EKDeactivateOldAsiNoStock'");
		// A separate schedule is inserted so that its parameter rows leave the shared supervision
		// schedule untouched.
		int scheduler = DB.getNextID(0, "AD_Scheduler", null);
		DB.executeUpdateEx("INSERT INTO AD_Scheduler (AD_Scheduler_ID,AD_Client_ID,AD_Org_ID,Name,AD_Process_ID,ScheduleType,"
				+ "FrequencyType,Frequency,KeepLogDays,Supervisor_ID,ABI_QueueType,IsActive) "
				+ "VALUES (?,0,0,'Lotes',?,'F','D',1,7,100,'ERP','Y')", new Object[] { scheduler, processId }, null);
		// One AD_Scheduler_Para row is written per process parameter: DaysOld gets the fixed
		// default 36500, and every other parameter gets the @#AD_Client_ID@ expression.
		DB.executeUpdateEx("INSERT INTO AD_Scheduler_Para (AD_Scheduler_ID,AD_Process_Para_ID,ParameterDefault) SELECT ?,"
				+ "AD_Process_Para_ID,CASE ColumnName WHEN 'DaysOld' THEN '36500' ELSE '@#AD_Client_ID@' END FROM AD_Process_Para "
				+ "WHERE AD_Process_ID=?", new Object[] { scheduler, processId }, null);

		String summary = new Scheduler(new MScheduler(ctx, scheduler, null)).runNowWithResult(null);

		// The summary must begin with the client parameter resolved to 0 from the run's context,
		// followed by the DaysOld value.
		assertTrue(summary.startsWith("AD_Client_ID(param)=0 | Días=36500"), summary);
	}
}
