/*
 * Runs the ABIRefreshMaterializedViews process through a scheduler and checks that the views
 * listed for that scheduler in ABI_SchedulerMV are refreshed with sources first. The test creates
 * two unpopulated views and registers them in the wrong order. It then runs the scheduler at once
 * and reads back the summary, the status of each view and the data in the derived view.
 */
package org.telnolia.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Map;

import org.compiere.model.MScheduler;
import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/** The ABI materialized views of a System scheduler, refreshed when the scheduler runs. */
class ABIRefreshMaterializedViewsTest {

	@BeforeAll
	static void host() {
		Host.start();
	}

	/** Two unpopulated views, the second reading the first but listed before it: sources refresh first. */
	@Test
	void viewsRefreshSourceFirstAndRecordTheirStatus() throws Exception {
		int scheduler = DB.getNextID(0, "AD_Scheduler", null);
		String source = "abi_sched_" + scheduler, derived = "abi_sched_total_" + scheduler;
		try (Connection con = DB.getConnectionRW(); Statement ddl = con.createStatement()) {
			// Autocommit commits each CREATE at once, so the process, which runs on its own
			// connection, sees both views.
			con.setAutoCommit(true);
			ddl.execute("CREATE MATERIALIZED VIEW adempiere." + source + " AS SELECT AD_Client_ID, COUNT(*) AS n FROM adempiere.AD_Scheduler"
					+ " GROUP BY AD_Client_ID WITH NO DATA");
			// The derived view reads the source view, and PostgreSQL refuses to read an
			// unpopulated materialized view. Refreshing the derived view first would therefore
			// fail.
			ddl.execute("CREATE MATERIALIZED VIEW adempiere." + derived + " AS SELECT SUM(n) AS n FROM adempiere." + source + " WITH NO DATA");
		}
		DB.executeUpdateEx("INSERT INTO AD_Scheduler (AD_Scheduler_ID,AD_Client_ID,AD_Org_ID,Name,AD_Process_ID,ScheduleType,FrequencyType,Frequency,"
				+ "KeepLogDays,Supervisor_ID,ABI_QueueType,IsActive) SELECT ?,0,0,'Vistas ABI',AD_Process_ID,'F','H',1,7,100,'ABI','Y'"
				+ " FROM AD_Process WHERE Value='ABIRefreshMaterializedViews'", new Object[] { scheduler }, null);
		// Java evaluates the arguments left to right. The first pass gives id scheduler×10+10 and
		// SeqNo 20 to the derived view. The second gives id scheduler×10+20 and SeqNo 30 to the
		// source, so the derived view is listed first.
		int seq = 10;
		for (String view : new String[] { derived, source })
			DB.executeUpdateEx("INSERT INTO ABI_SchedulerMV (ABI_SchedulerMV_ID,AD_Scheduler_ID,Name,SeqNo) VALUES (?,?,?,?)",
					new Object[] { scheduler * 10 + seq, scheduler, view, seq += 10 }, null);
		ProcessInfo pi = Host.runProcess("EKProcessRunSchedulerNow", MScheduler.Table_ID, scheduler, Map.of());
		assertFalse(pi.isError(), pi.getSummary());
		assertTrue(pi.getSummary().startsWith("Se refrescaron 2 "), pi.getSummary());
		// Both rows must end with status 'S' and a run date.
		assertEquals(2, DB.getSQLValueEx(null, "SELECT COUNT(*) FROM ABI_SchedulerMV WHERE AD_Scheduler_ID=? AND ABI_RefreshStatus='S'"
				+ " AND DateLastRun IS NOT NULL", scheduler));
		// A positive sum shows that the derived view was filled after the source, which counts at
		// least this scheduler's row.
		assertTrue(DB.getSQLValueEx(null, "SELECT n::integer FROM " + derived) > 0);
	}
}
