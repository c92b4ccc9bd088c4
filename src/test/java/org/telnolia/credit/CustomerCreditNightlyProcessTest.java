/*
 * Checks that the nightly credit process, started by the native scheduler, puts an overdue partner
 * on credit stop and queues one overdue notice to the configured address. host() starts the host
 * once and loads the model fixtures. schedule() finds or creates the System schedule for the
 * process. The test then builds a completed invoice that is 60 days old and a credit configuration
 * that allows 5 overdue days, and attaches that configuration to a fresh partner. Finally it runs
 * the schedule at once and reads the partner's status and the notice queue.
 */
package org.telnolia.credit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Map;
import java.util.Properties;

import org.compiere.model.MScheduler;
import org.compiere.server.Scheduler;
import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telnolia.model.ModelsFixture;

import standin.Host;

class CustomerCreditNightlyProcessTest {

	/**
	 * Context returned by Host.start(); the MScheduler built for the run needs it.
	 */
	private static Properties ctx;

	@BeforeAll
	static void host() {
		ctx = Host.start();
		ModelsFixture.load();
	}

	/** The System schedule of the process (daily, on the collection queue), as the native scheduler runs it. */
	private static int schedule() {
		int processId = DB.getSQLValueEx(null, "SELECT AD_Process_ID FROM AD_Process WHERE Value=?",
				CustomerCreditNightlyProcess.PROCESS_VALUE);
		// COALESCE turns "no schedule yet" into 0, so the row below is inserted only on the first
		// run and the highest existing id is reused after that.
		int id = DB.getSQLValueEx(null, "SELECT COALESCE(MAX(AD_Scheduler_ID),0) FROM AD_Scheduler WHERE AD_Process_ID=?", processId);
		if (id <= 0) {
			id = DB.getNextID(0, "AD_Scheduler", null);
			// The row sits under client 0 and org 0, runs daily with frequency 1, has its next run
			// at 02:00 today and keeps 7 days of log.
			DB.executeUpdateEx("INSERT INTO AD_Scheduler (AD_Scheduler_ID,AD_Client_ID,AD_Org_ID,Name,AD_Process_ID,ScheduleType,"
					+ "FrequencyType,Frequency,AJ_DateNextRun,KeepLogDays,Supervisor_ID,ABI_QueueType,IsActive)"
					+ " VALUES (?,0,0,'Credito nocturno',?,'F','D',1,?,7,100,'COL','Y')",
					new Object[] { id, processId, Timestamp.valueOf(LocalDate.now().atTime(2, 0)) }, null);
		}
		return id;
	}

	@Test
	void overduePartnerIsPutOnCreditStopAndItsNoticeQueued() {
		// nanoTime modulo 100000 keeps the suffix to at most five digits, so repeated runs create
		// partners with different values.
		int partner = ModelsFixture.partner("MORA" + System.nanoTime() % 100000);
		// Invoiced 60 days ago with 30 days of term: 30 days overdue, over the 5 days allowed.
		Timestamp invoiced = Timestamp.valueOf(LocalDate.now().minusDays(60).atStartOfDay());
		int invoice = ModelsFixture.invoice(ModelsFixture.docARI, ModelsFixture.product, BigDecimal.ONE,
				new BigDecimal("1000"), Map.of("DateInvoiced", invoiced, "DateAcct", invoiced));
		Host.docAction("C_Invoice", invoice, "CO");
		int configuration = DB.getNextID(Host.AD_CLIENT_ID, "AJ_CreditConfiguration", null);
		DB.executeUpdateEx("INSERT INTO AJ_CreditConfiguration (AJ_CreditConfiguration_ID,AD_Client_ID,AD_Org_ID,Name,IsStandard,"
				+ "AJ_CreditAutoBlock,AJ_CreditOverdueDays,AJ_CreditEmails) VALUES (?,11,0,?,'N','Y',5,'cobranza@example.com')",
				new Object[] { configuration, "Mora " + configuration }, null);
		// Credit checked from now on (a new partner has no credit check).
		DB.executeUpdateEx("UPDATE C_BPartner SET AJ_CreditConfiguration_ID=?, SOCreditStatus='O' WHERE C_BPartner_ID=?",
				new Object[] { configuration, partner }, null);

		// runNowWithResult runs the schedule immediately instead of waiting for its next run. Its
		// summary becomes the failure message of the assertions.
		String summary = new Scheduler(new MScheduler(ctx, schedule(), null)).runNowWithResult(null);

		assertEquals("S", DB.getSQLValueStringEx(null, "SELECT SOCreditStatus FROM C_BPartner WHERE C_BPartner_ID=?", partner), summary);
		// The join on Queue_UUID requires both the OVERDUE event and its queue row addressed to
		// the configuration's e-mail.
		assertEquals(1, DB.getSQLValueEx(null, "SELECT COUNT(*) FROM AJ_CreditNoticeEvent e JOIN AJ_CreditNoticeQueue q"
				+ " ON q.Queue_UUID=e.Queue_UUID WHERE e.C_BPartner_ID=? AND e.Cause='OVERDUE' AND q.Recipient='cobranza@example.com'",
				partner), summary);
		assertTrue(summary != null && !summary.isEmpty());
	}
}
