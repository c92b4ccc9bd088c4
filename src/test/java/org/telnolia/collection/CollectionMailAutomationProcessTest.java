/*
 * Covers the collection mail process in three ways. A direct run must fail with a message about
 * the scheduler. A run through EKProcessRunSchedulerNow on the process's schedule must succeed
 * with a summary equal to the counts on its latest finished batch. A blank organization delivery
 * mode must resolve to the base profile's mode, before and after a JSON round trip.
 */
package org.telnolia.collection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Map;

import org.compiere.model.MScheduler;
import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

class CollectionMailAutomationProcessTest {

	@BeforeAll
	static void host() {
		Host.start();
	}

	/** The schedule's process reaches the collection pass, which runs only from the native scheduler. */
	@Test
	void manualRunOutsideTheSchedulerIsRefusedByThePass() {
		// The process is started directly with table 0, record 0 and no parameters, so it does not
		// come through any schedule.
		ProcessInfo pi = Host.runProcess(CollectionMailAutomationProcess.PROCESS_VALUE, 0, 0, Map.of());
		assertTrue(pi.isError());
		assertTrue(pi.getSummary().contains("scheduler"), pi.getSummary());
	}

	/** Its System schedule (daily at a set time, collection queue) saved and run from the Process Scheduler window. */
	@Test
	void scheduledRunReportsItsCountsAndRecordsThemOnItsBatch() {
		int processId = DB.getSQLValueEx(null, "SELECT AD_Process_ID FROM AD_Process WHERE Value=?",
				CollectionMailAutomationProcess.PROCESS_VALUE);
		int scheduler = DB.getSQLValueEx(null, "SELECT AD_Scheduler_ID FROM AD_Scheduler WHERE AD_Process_ID=?", processId);
		// A schedule is created only when none exists for the process, so repeated runs reuse the
		// same row. It is System level (client and org 0), daily with frequency 1, first run at
		// 06:00 today, on the COL queue.
		if (scheduler <= 0)
			scheduler = Host.save("AD_Scheduler", 0, Map.ofEntries(Map.entry("AD_Client_ID", 0), Map.entry("AD_Org_ID", 0),
					Map.entry("Name", "Cobranza"), Map.entry("AD_Process_ID", processId), Map.entry("ScheduleType", "F"),
					Map.entry("FrequencyType", "D"), Map.entry("Frequency", 1),
					Map.entry("AJ_DateNextRun", Timestamp.valueOf(LocalDate.now().atTime(6, 0))), Map.entry("ABI_QueueType", "COL"),
					Map.entry("KeepLogDays", 7), Map.entry("Supervisor_ID", 100))).get_ID();

		// The scheduler is passed as table and record, the way the Process Scheduler window runs
		// it now.
		ProcessInfo pi = Host.runProcess("EKProcessRunSchedulerNow", MScheduler.Table_ID, scheduler, Map.of());

		assertFalse(pi.isError(), pi.getSummary());
		// The summary must equal text rebuilt from the newest batch of this schedule with Status
		// COMPLETED, PARTIAL or FAILED. Ordering by ID descending with LIMIT 1 picks that batch
		// even when earlier runs left batches behind.
		assertEquals(pi.getSummary(), DB.getSQLValueStringEx(null, "SELECT 'Cobranza: borradores='||Draft_Count||', enviados='"
				+ "||Sent_Count||', fallidos='||Failed_Count||', inciertos='||Uncertain_Count FROM AJC_CollectionMailBatch"
				+ " WHERE AD_Scheduler_ID=? AND Status IN ('COMPLETED','PARTIAL','FAILED') ORDER BY AJC_CollectionMailBatch_ID DESC LIMIT 1",
				scheduler));
	}

	/** An organization profile with a blank mode takes the base profile's AUTO, also after a save and reload. */
	@Test
	void blankOrganizationModeInheritsTheBaseMode() {
		// Org 0 is the base profile with AUTO. Org 5 has a single space as its mode, which must
		// count as blank.
		String json = "{\"version\":1,\"profiles\":[{\"orgId\":0,\"deliveryMode\":\"AUTO\",\"testMode\":false},"
				+ "{\"orgId\":5,\"deliveryMode\":\" \",\"testMode\":false}]}";
		assertEquals("AUTO", CollectionMailConfiguration.parse(json).effectiveProfile(5).deliveryMode);
		// Serializing with toJson and parsing again must still give AUTO, so the round trip must
		// not turn the blank into a mode of its own.
		assertEquals("AUTO", CollectionMailConfiguration.parse(CollectionMailConfiguration.parse(json).toJson())
				.effectiveProfile(5).deliveryMode);
	}
}
