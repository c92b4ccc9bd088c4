/*
 * Checks how GeneralHomeOperations.lateOrders counts client 11's late sales orders for a given
 * day. A count taken before the insert is the baseline, so orders left by other tests do not
 * change the result.
 */
package org.telnolia.homedesktop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.util.Set;

import org.compiere.model.MRole;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

class GeneralHomeOperationsTest {

	@BeforeAll
	static void host() {
		Host.start();
	}

	@Test
	void aCompletedSalesOrderWithAnOverdueUndeliveredLineIsLate() {
		LocalDate today = LocalDate.of(2031, 5, 20);
		// The baseline is taken with the same role, client set and day as the first assertion.
		int before = GeneralHomeOperations.lateOrders(Env.getCtx(), MRole.getDefault(), Set.of(11), today);
		int order = DB.getNextID(11, "C_Order", null);
		DB.executeUpdateEx("INSERT INTO adempiere.C_Order(C_Order_ID,AD_Client_ID,AD_Org_ID,IsSOTrx,DocStatus,DocumentNo) "
				+ "VALUES(?,11,11,'Y','CO',?)", new Object[] { order, "LATE-" + order }, null);
		// The first line was promised on 19 May with 4 of 10 delivered; the second was promised on
		// 1 May but is fully delivered (10 of 10), so only the first line can make the order late.
		DB.executeUpdateEx("INSERT INTO adempiere.C_OrderLine(C_OrderLine_ID,C_Order_ID,AD_Client_ID,AD_Org_ID,M_Product_ID,"
				+ "DatePromised,QtyOrdered,QtyDelivered) VALUES(?,?,11,11,100,?,10,4),(?,?,11,11,100,?,10,10)",
				new Object[] { DB.getNextID(11, "C_OrderLine", null), order, java.sql.Timestamp.valueOf("2031-05-19 00:00:00"),
						DB.getNextID(11, "C_OrderLine", null), order, java.sql.Timestamp.valueOf("2031-05-01 00:00:00") }, null);

		assertEquals(before + 1, GeneralHomeOperations.lateOrders(Env.getCtx(), MRole.getDefault(), Set.of(11), today));
		// On 19 May the partly delivered line's promise date is the day itself, and the count
		// stays at the baseline, so a line promised on that day is not yet late.
		assertEquals(before, GeneralHomeOperations.lateOrders(Env.getCtx(), MRole.getDefault(), Set.of(11), LocalDate.of(2031, 5, 19)));
	}
}
