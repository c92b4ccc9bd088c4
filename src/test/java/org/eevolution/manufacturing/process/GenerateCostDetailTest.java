/*
 * Tests the GenerateCostDetail process, run through Host for one product from an accounting date,
 * against M_Cost and M_CostDetail rows written directly with SQL. The schema, cost type and
 * material cost element of client 11 are looked up once and shared by all three tests. Two tests
 * seed cost details with no transactions behind them, then check that the run deletes them and
 * rolls M_Cost back to the state of the earliest detail. The third seeds a completed cost
 * collector, checks the detail the run creates for it, and checks that a second run gives the same
 * state.
 */
package org.eevolution.manufacturing.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Map;

import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

class GenerateCostDetailTest {

	/**
	 * Set once in host() and used as key columns of every seeded M_Cost and M_CostDetail row.
	 */
	private static int schemaId, typeId, elementId;

	/** The average-cost accounting schema of client 11 with its cost type and material element. */
	@BeforeAll
	static void host() {
		Host.start();
		schemaId = DB.getSQLValueEx(null, "SELECT C_AcctSchema1_ID FROM AD_ClientInfo WHERE AD_Client_ID=11");
		typeId = DB.getSQLValueEx(null, "SELECT M_CostType_ID FROM C_AcctSchema WHERE C_AcctSchema_ID=?", schemaId);
		// MIN picks one element deterministically when the client has several of type M.
		elementId = DB.getSQLValueEx(null, "SELECT MIN(M_CostElement_ID) FROM M_CostElement WHERE AD_Client_ID=11 AND CostElementType='M'");
	}

	/**
	 * A product whose cost went from 2 units at 9 to 7 units after a detail on 2025-03-10: rebuilt
	 * from 2025-03-01 with no transactions left to replay, the detail goes and the cost returns to
	 * the state that detail recorded before it.
	 */
	@Test
	void regeneratesTheCostDetailsOfAProductFromTheDate() {
		// Each test creates a fresh product so its cost rows stay apart from other tests', since
		// every later query filters by M_Product_ID.
		int productId = DB.getNextID(Host.AD_CLIENT_ID, "M_Product", null);
		DB.executeUpdateEx("INSERT INTO M_Product (M_Product_ID,AD_Client_ID,AD_Org_ID,Value,Name,C_UOM_ID,ProductType,IsStocked) "
				+ "VALUES (?,11,0,?,'Costed',100,'I','Y')", new Object[] { productId, "COST-" + productId }, null);
		int detailId = DB.getNextID(Host.AD_CLIENT_ID, "M_CostDetail", null);
		// CurrentQty 2, CurrentCostPrice 9, CumulatedQty 2 and CumulatedAmt 18 (2 × 9) hold the
		// cost before this detail; Qty 5 and Amt 50 are the detail's own movement.
		DB.executeUpdateEx("INSERT INTO M_CostDetail (M_CostDetail_ID,AD_Client_ID,AD_Org_ID,C_AcctSchema_ID,M_CostType_ID,"
				+ "M_CostElement_ID,M_Product_ID,M_AttributeSetInstance_ID,M_Warehouse_ID,DateAcct,Qty,Amt,CostAmt,CurrentQty,"
				+ "CurrentCostPrice,CumulatedQty,CumulatedAmt,Processed) VALUES (?,11,11,?,?,?,?,0,0,?,5,50,50,2,9,2,18,'Y')",
				new Object[] { detailId, schemaId, typeId, elementId, productId, Timestamp.valueOf("2025-03-10 00:00:00") }, null);
		// The current cost is the state after the detail: 2 + 5 = 7 units and 18 + 50 = 68, so the
		// price is 68 / 7 ≈ 9.7143.
		DB.executeUpdateEx("INSERT INTO M_Cost (AD_Client_ID,AD_Org_ID,C_AcctSchema_ID,M_CostType_ID,M_CostElement_ID,M_Product_ID,"
				+ "M_AttributeSetInstance_ID,M_Warehouse_ID,CurrentQty,CurrentCostPrice,CumulatedQty,CumulatedAmt) "
				+ "VALUES (11,0,?,?,?,?,0,0,7,9.7143,7,68)", new Object[] { schemaId, typeId, elementId, productId }, null);

		// The from-date lies before the detail's DateAcct, so the detail falls inside the rebuilt
		// range.
		ProcessInfo info = Host.runProcess("GenerateCostDetail", 0, 0,
				Map.of("M_Product_ID", productId, "DateAcct", Timestamp.valueOf("2025-03-01 00:00:00")));

		assertFalse(info.isError(), info.getSummary());
		assertTrue(info.getSummary().startsWith("Costeo finalizado."), info.getSummary());
		// No document stands behind the detail, so there is nothing to replay and the detail is
		// gone after the run.
		assertEquals(0, DB.getSQLValueEx(null, "SELECT COUNT(*) FROM M_CostDetail WHERE M_Product_ID=?", productId));
		// compareTo is used instead of equals because the stored value's scale may differ from
		// that of BigDecimal("2").
		assertEquals(0, new BigDecimal("2").compareTo(
				DB.getSQLValueBDEx(null, "SELECT CurrentQty FROM M_Cost WHERE M_Product_ID=?", productId)));
		assertEquals(0, new BigDecimal("9").compareTo(
				DB.getSQLValueBDEx(null, "SELECT CurrentCostPrice FROM M_Cost WHERE M_Product_ID=?", productId)));
	}

	/**
	 * A client-level cost with details from the date in two organizations, the earliest (2 units at 9
	 * on 2025-03-10) in the organization after the other's (5 units at 8 on 2025-03-12): the cost
	 * returns to the state the earliest detail recorded.
	 */
	@Test
	void aClientLevelCostReturnsToItsEarliestDetailAcrossOrganizations() {
		int productId = DB.getNextID(Host.AD_CLIENT_ID, "M_Product", null);
		DB.executeUpdateEx("INSERT INTO M_Product (M_Product_ID,AD_Client_ID,AD_Org_ID,Value,Name,C_UOM_ID,ProductType,IsStocked) "
				+ "VALUES (?,11,0,?,'Costed',100,'I','Y')", new Object[] { productId, "COST-" + productId }, null);
		// Each entry is {AD_Org_ID, date, CurrentQty, CurrentCostPrice}. The earlier detail is in
		// org 11 and the later one in org 0, so sorting by organization alone would put the later
		// detail first; the expected 2/9 shows that the date decides.
		for (Object[] detail : new Object[][] { { 11, "2025-03-10", 2, 9 }, { 0, "2025-03-12", 5, 8 } })
			DB.executeUpdateEx("INSERT INTO M_CostDetail (M_CostDetail_ID,AD_Client_ID,AD_Org_ID,C_AcctSchema_ID,M_CostType_ID,"
					+ "M_CostElement_ID,M_Product_ID,M_AttributeSetInstance_ID,M_Warehouse_ID,DateAcct,Qty,Amt,CostAmt,CurrentQty,"
					+ "CurrentCostPrice,CumulatedQty,CumulatedAmt,Processed) VALUES (?,11,?,?,?,?,?,0,0,?,1,10,10,?,?,0,0,'Y')",
					new Object[] { DB.getNextID(Host.AD_CLIENT_ID, "M_CostDetail", null), detail[0], schemaId, typeId, elementId,
							productId, Timestamp.valueOf(detail[1] + " 00:00:00"), detail[2], detail[3] }, null);
		// The cost row sits at org 0, a single cost for the whole client, holding the same 7 units
		// at 9.7143 as in the first test.
		DB.executeUpdateEx("INSERT INTO M_Cost (AD_Client_ID,AD_Org_ID,C_AcctSchema_ID,M_CostType_ID,M_CostElement_ID,M_Product_ID,"
				+ "M_AttributeSetInstance_ID,M_Warehouse_ID,CurrentQty,CurrentCostPrice,CumulatedQty,CumulatedAmt) "
				+ "VALUES (11,0,?,?,?,?,0,0,7,9.7143,7,68)", new Object[] { schemaId, typeId, elementId, productId }, null);

		ProcessInfo info = Host.runProcess("GenerateCostDetail", 0, 0,
				Map.of("M_Product_ID", productId, "DateAcct", Timestamp.valueOf("2025-03-01 00:00:00")));

		assertFalse(info.isError(), info.getSummary());
		// The ::int casts make the expected text independent of the scale of the stored numbers.
		assertEquals("2/9", DB.getSQLValueStringEx(null,
				"SELECT concat_ws('/',CurrentQty::int,CurrentCostPrice::int) FROM M_Cost WHERE M_Product_ID=?", productId));
	}

	/**
	 * A completed usage variance of 4 units of a component costing 2.50 gets its cost detail of 10 from the run;
	 * run again from the same date, it leaves the same detail and cost.
	 */
	@Test
	void aCompletedUsageVarianceGetsItsCostDetail() {
		int productId = DB.getNextID(Host.AD_CLIENT_ID, "M_Product", null);
		int category = Host.save("M_Product_Category", 0, Map.of("Value", "COMP-" + productId, "Name", "Components")).get_ID();
		DB.executeUpdateEx("INSERT INTO M_Product (M_Product_ID,AD_Client_ID,AD_Org_ID,Value,Name,C_UOM_ID,ProductType,IsStocked,"
				+ "M_Product_Category_ID) VALUES (?,11,0,?,'Component',100,'I','Y',?)", new Object[] { productId, "COMP-" + productId, category }, null);
		// The starting cost is 10 units at 2.5, with cumulated values 10 and 25 (10 × 2.5).
		DB.executeUpdateEx("INSERT INTO M_Cost (AD_Client_ID,AD_Org_ID,C_AcctSchema_ID,M_CostType_ID,M_CostElement_ID,M_Product_ID,"
				+ "M_AttributeSetInstance_ID,M_Warehouse_ID,CurrentQty,CurrentCostPrice,CumulatedQty,CumulatedAmt) "
				+ "VALUES (11,0,?,?,?,?,0,0,10,2.5,10,25)", new Object[] { schemaId, typeId, elementId, productId }, null);
		// A BOM line requiring 4 of the component; the collector below points to it.
		int bomLine = Host.save("PP_Order_BOMLine", 0, Map.of("AD_Org_ID", 11, "M_Product_ID", productId, "C_UOM_ID", 100,
				"QtyRequired", 4, "M_Warehouse_ID", 100)).get_ID();
		// MovementQty -4 with DocStatus CO and Processed set; its DateAcct falls after the run's
		// from-date, which puts it in the replayed range.
		int collector = Host.save("PP_Cost_Collector", 0, Map.of("AD_Org_ID", 11, "CostCollectorType", "120", "PP_Order_BOMLine_ID",
				bomLine, "M_Product_ID", productId, "M_Locator_ID", 100, "MovementQty", -4, "DateAcct", "2025-03-12", "DocStatus", "CO",
				"Processed", true)).get_ID();

		// Builds one text from the collector's detail rows (Qty/Amt/CurrentCostPrice/CurrentQty)
		// and the M_Cost row (price/qty/cumulated qty/cumulated amount), so that two runs can be
		// compared as a single string.
		String state = "SELECT string_agg(concat_ws('/',d.Qty,d.Amt,d.CurrentCostPrice,d.CurrentQty),';') || ' cost '"
				+ " || (SELECT concat_ws('/',CurrentCostPrice,CurrentQty,CumulatedQty,CumulatedAmt) FROM M_Cost WHERE M_Product_ID=?)"
				+ " FROM M_CostDetail d WHERE d.PP_Cost_Collector_ID=?";
		String once = null;
		// The first pass fixes the state and the second must reproduce it exactly, which shows
		// that a rerun neither duplicates the detail nor moves the cost.
		for (int run = 0; run < 2; run++) {
			ProcessInfo info = Host.runProcess("GenerateCostDetail", 0, 0,
					Map.of("M_Product_ID", productId, "DateAcct", Timestamp.valueOf("2025-03-01 00:00:00")));

			assertFalse(info.isError(), info.getSummary());
			// 4 units at 2.5 give the detail amount of 10.
			assertEquals(0, new BigDecimal("10").compareTo(
					DB.getSQLValueBDEx(null, "SELECT Amt FROM M_CostDetail WHERE PP_Cost_Collector_ID=?", collector)));
			String now = DB.getSQLValueStringEx(null, state, productId, collector);
			// On the first pass once is still null, so the state is compared with itself.
			assertEquals(once == null ? now : once, now);
			once = now;
		}
		// The detail holds Qty -4 and Amt 10.0 at price 2.5 with CurrentQty 10, while M_Cost stays
		// at 2.5, 10, 10 and 25.
		assertEquals("-4/10.0/2.5/10 cost 2.5/10/10/25", once);
	}
}
