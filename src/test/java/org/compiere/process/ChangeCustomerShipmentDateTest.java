/*
 * Tests the AJ_ChangeCustomerShipmentDate process on completed, posted customer shipments of a
 * completed sales order, each inserted by SQL and dated 2025-03-10. Moving one to an open April
 * date must set both movement and accounting dates and leave it posted. A date in a period closed
 * for DocBaseType 'MMS' must fail with a summary containing "cerrado" and leave the accounting
 * date unchanged.
 */
package org.compiere.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.Map;

import org.compiere.model.MInOut;
import org.compiere.util.CacheMgt;
import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

class ChangeCustomerShipmentDateTest {

	/** The administrator role typed as administrator ('0'). */
	@BeforeAll
	static void host() {
		Host.start();
		// Role 102 is typed '0' and the cache is reset, so code reading the role through the cache
		// sees the new type.
		DB.executeUpdateEx("UPDATE AD_Role SET Type='0' WHERE AD_Role_ID=102", null);
		CacheMgt.get().reset();
	}

	/** A completed customer shipment of 2025-03-10, of a completed sales order. */
	private static int shipment() {
		int orderId = DB.getNextID(Host.AD_CLIENT_ID, "C_Order", null);
		Timestamp date = Timestamp.valueOf("2025-03-10 00:00:00");
		DB.executeUpdateEx("INSERT INTO C_Order (C_Order_ID,AD_Client_ID,AD_Org_ID,DocumentNo,C_DocType_ID,C_DocTypeTarget_ID,"
				+ "DocStatus,DocAction,Processed,IsSOTrx,DateOrdered,DateAcct,M_Warehouse_ID,C_Currency_ID,M_PriceList_ID) "
				+ "VALUES (?,11,11,?,100,100,'CO','CL','Y','Y',?,?,100,100,101)",
				new Object[] { orderId, "SO-" + orderId, date, date }, null);
		int id = DB.getNextID(Host.AD_CLIENT_ID, "M_InOut", null);
		// The shipment is inserted already completed, posted and linked to the order, so only the
		// process under test changes it.
		DB.executeUpdateEx("INSERT INTO M_InOut (M_InOut_ID,AD_Client_ID,AD_Org_ID,DocumentNo,C_DocType_ID,DocStatus,DocAction,"
				+ "Processed,IsSOTrx,MovementType,MovementDate,DateAcct,M_Warehouse_ID,Posted,C_Order_ID) "
				+ "VALUES (?,11,11,?,106,'CO','CL','Y','Y','C-',?,?,100,'Y',?)",
				new Object[] { id, "SH-" + id, date, date, orderId }, null);
		return id;
	}

	@Test
	void movesACompletedShipmentToAnOpenPeriodAndRepostsIt() {
		int id = shipment();
		Timestamp april = Timestamp.valueOf("2025-04-02 00:00:00");

		ProcessInfo info = Host.runProcess("AJ_ChangeCustomerShipmentDate", MInOut.Table_ID, id,
				Map.of("MovementDate", april, "DateAcct", april));

		// The summary is given as the assertion message, so a failing run shows the process's own
		// explanation.
		assertFalse(info.isError(), info.getSummary());
		MInOut moved = new MInOut(Host.start(), id, null);
		assertEquals(april, moved.getMovementDate());
		assertEquals(april, moved.getDateAcct());
		assertTrue(moved.isPosted());
	}

	@Test
	void refusesAClosedPeriod() {
		int id = shipment();
		// Only the 'MMS' control of the period starting 2025-05-01 is closed. The cache is reset
		// so period checks reread it.
		DB.executeUpdateEx("UPDATE C_PeriodControl SET PeriodStatus='C' WHERE AD_Client_ID=11 AND DocBaseType='MMS' "
				+ "AND C_Period_ID=(SELECT C_Period_ID FROM C_Period WHERE AD_Client_ID=11 AND StartDate='2025-05-01')", null);
		CacheMgt.get().reset();
		Timestamp may = Timestamp.valueOf("2025-05-05 00:00:00");

		ProcessInfo info = Host.runProcess("AJ_ChangeCustomerShipmentDate", MInOut.Table_ID, id,
				Map.of("MovementDate", may, "DateAcct", may));

		assertTrue(info.isError());
		assertTrue(info.getSummary().contains("cerrado"), info.getSummary());
		// The accounting date stays 2025-03-10, so the refused change wrote nothing.
		assertEquals(Timestamp.valueOf("2025-03-10 00:00:00"), new MInOut(Host.start(), id, null).getDateAcct());
	}
}
