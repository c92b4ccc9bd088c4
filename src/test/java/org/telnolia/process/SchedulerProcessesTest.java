/*
 * Tests processes around AD_Scheduler: running one scheduler at once, recomputing next run dates
 * for a client's schedulers, and a scheduled PIA review that raises a PostgreSQL notification.
 * scheduler() inserts a five-minute schedule of the UpdateProductFromAJTransaction process for a
 * given client. The first two tests run a process against that row and check its log rows or its
 * DateNextRun.
 */
package org.telnolia.process;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.Map;

import org.compiere.model.MScheduler;
import org.postgresql.PGConnection;
import org.postgresql.PGNotification;
import org.telnolia.eurekatasks.EurekaTasksTestData;
import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/** Run a process scheduler now, and recompute the next run of the client's schedulers. */
class SchedulerProcessesTest {

	@BeforeAll
	static void host() {
		Host.start();
	}

	/** A schedule every 5 minutes of the product lookup of AJ_Transaction, in that client. */
	static int scheduler(int clientId) {
		// The id is taken for client 0 before the insert, so it is returned even when the insert
		// adds no row.
		int id = DB.getNextID(0, "AD_Scheduler", null);
		// The INSERT ... SELECT draws the process id from AD_Process by Value, so no scheduler row
		// is created if that process is absent. ScheduleType F with FrequencyType M and Frequency
		// 5 make the five-minute schedule described above.
		DB.executeUpdateEx("INSERT INTO AD_Scheduler (AD_Scheduler_ID,AD_Client_ID,AD_Org_ID,Name,AD_Process_ID,ScheduleType,"
				+ "FrequencyType,Frequency,KeepLogDays,Supervisor_ID,ABI_QueueType,IsActive) SELECT ?,?,0,'Productos de transacciones',"
				+ "AD_Process_ID,'F','M',5,7,100,'ERP','Y' FROM AD_Process WHERE Value='UpdateProductFromAJTransaction'",
				new Object[] { id, clientId }, null);
		return id;
	}

	@Test
	void runNowRunsTheScheduledProcessAndLogsIt() {
		// Client 0 owns this scheduler; the next test uses client 11, whose schedulers the
		// recompute process covers.
		int scheduler = scheduler(0);
		ProcessInfo pi = Host.runProcess("EKProcessRunSchedulerNow", MScheduler.Table_ID, scheduler, Map.of());
		assertFalse(pi.isError(), pi.getSummary());
		assertTrue(pi.getSummary().contains("Registros actualizados"), pi.getSummary());
		assertTrue(DB.getSQLValueEx(null, "SELECT COUNT(*) FROM AD_SchedulerLog WHERE AD_Scheduler_ID=?", scheduler) > 0);
	}

	@Test
	void nextRunIsSetForEveryActiveSchedulerOfTheClient() {
		int scheduler = scheduler(11);
		// Taken before the run, so a DateNextRun computed during the run must fall strictly after
		// it.
		Timestamp before = new Timestamp(System.currentTimeMillis());
		ProcessInfo pi = Host.runProcess("EKProcessUpdateSchedulerDateNextRun", 0, 0, Map.of());
		assertFalse(pi.isError(), pi.getSummary());
		Timestamp next = DB.getSQLValueTSEx(null, "SELECT DateNextRun FROM AD_Scheduler WHERE AD_Scheduler_ID=?", scheduler);
		assertTrue(next != null && next.after(before), String.valueOf(next));
	}

	@Test
	void piaReviewNotifiesTheWorkerOnItsSystemSchedule() throws Exception {
		// A separate autocommit connection makes the LISTEN take effect at once, so a notification
		// sent by the process's transaction is not missed.
		try (java.sql.Connection listener = DB.getConnectionRW()) {
			listener.setAutoCommit(true);
			try (java.sql.Statement listen = listener.createStatement()) {
				listen.execute("LISTEN eureka_pia_review");
			}
			int scheduler = EurekaTasksTestData.schedule("PIACommentaryReview", "AI", 3);
			ProcessInfo pi = EurekaTasksTestData.runScheduled("PIACommentaryReview", "AI", 3);
			assertFalse(pi.isError(), pi.getSummary());
			// The PostgreSQL JDBC driver only picks up notifications when it reads from the
			// server. This trivial query pulls any pending ones before getNotifications waits up
			// to 5000 ms.
			try (java.sql.Statement poll = listener.createStatement()) {
				poll.execute("SELECT 1");
			}
			PGNotification[] notes = listener.unwrap(PGConnection.class).getNotifications(5000);
			// The notification payload must carry "scheduler": followed by the id of the schedule
			// created above.
			assertTrue(notes != null && notes.length > 0 && notes[0].getParameter().contains("\"scheduler\":" + scheduler), pi.getSummary());
		}
	}
}
