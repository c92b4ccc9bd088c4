/*
 * Starts the host once, then checks two effects that appear once startup has run. First, a
 * supervision control signal reaches a handler registered in this JVM. Second, completing a
 * requisition leaves no unopened controls in its period, even after every control of that period
 * was reset to N.
 */
package org.compiere.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.compiere.process.ExecutionSupervisionHub;
import org.compiere.util.CacheMgt;
import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

class CoreHooksValidatorTest {

	@BeforeAll
	static void host() {
		Host.start();
	}

	/** The host start opened the supervision's LISTEN: a CONTROL sent to the nodes reaches this one. */
	@Test
	void theExecutionSupervisionListensFromTheHostStart() throws Exception {
		CountDownLatch reached = new CountDownLatch(1);
		// The handler is keyed by the test's class name so that the finally block removes exactly
		// this one. If it stayed registered, later signals would keep counting down a latch no
		// test waits on.
		ExecutionSupervisionHub.registerControl("CoreHooksValidatorTest", reached::countDown);
		try {
			ExecutionSupervisionHub.signalControl();
			// await returns false if nothing counts down within 15 seconds, so a missing LISTEN
			// fails the test instead of hanging it.
			assertTrue(reached.await(15, TimeUnit.SECONDS));
		} finally {
			ExecutionSupervisionHub.unregister("CoreHooksValidatorTest");
		}
	}

	/** Feb-2024 never opened: completing a requisition dated in it opens the period's never-opened controls. */
	@Test
	void completingADocumentOpensItsNeverOpenedPeriod() {
		int periodId = DB.getSQLValueEx(null, "SELECT C_Period_ID FROM C_Period WHERE AD_Client_ID=11 AND Name='Feb-2024'");
		Timestamp date = Timestamp.valueOf("2024-02-10 00:00:00");
		PO requisition = Host.save("M_Requisition", 0, Map.of("C_DocType_ID", 114, "M_PriceList_ID", 101,
				"M_Warehouse_ID", 100, "DateDoc", date, "DateRequired", date, "AD_User_ID", 100, "PriorityRule", "5"));
		Host.save("M_RequisitionLine", 0, Map.of("M_Requisition_ID", requisition.get_ID(), "Line", 10, "Qty", 2,
				"PriceActual", 1500, "C_UOM_ID", 100));
		DB.executeUpdateEx("UPDATE C_PeriodControl SET PeriodStatus='N' WHERE C_Period_ID=?", new Object[] { periodId }, null);
		// The update above goes through plain SQL and skips the model layer, so the period cache
		// is reset to make the completion read status N rather than a cached value.
		CacheMgt.get().reset(MPeriod.Table_Name);

		Host.docAction("M_Requisition", requisition.get_ID(), "CO");

		assertEquals(0, DB.getSQLValueEx(null, "SELECT COUNT(*) FROM C_PeriodControl WHERE C_Period_ID=? AND PeriodStatus<>'O'",
				periodId));
	}
}
