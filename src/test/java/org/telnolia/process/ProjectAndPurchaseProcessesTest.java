/*
 * Tests three processes on projects and purchase orders: the finish date of a project schedule, a
 * withholding charge line added to a purchase order, and planning totals refreshed from the
 * project's price list. Each test builds its rows with Host.save or direct SQL, then runs the
 * process by value against the record's table and id. It asserts the process reported no error and
 * reads back the column the process should have written. The partner, location, tax, tax category
 * and product ids all come from ModelsFixture, which is loaded once before any test.
 */
package org.telnolia.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Map;

import org.compiere.model.MOrder;
import org.compiere.model.MProject;
import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telnolia.model.ModelsFixture;

import standin.Host;

/** Project schedule and purchase order charges. */
class ProjectAndPurchaseProcessesTest {

	@BeforeAll
	static void host() {
		// Must run before the tests, because they read ModelsFixture.location, tax, taxCategory
		// and product, and call ModelsFixture.partner.
		ModelsFixture.load();
	}

	@Test
	void finishScheduleIsTheStartPlusTheDays() {
		int project = Host.save("C_Project", 0, Map.of("Value", "PRJ-FIN", "Name", "Obra", "C_Currency_ID", 228,
				"DateStartSchedule", Timestamp.valueOf("2026-01-31 00:00:00"))).get_ID();
		// Dias is added as a count of days, not months: from 2026-01-31, 28 days reach Feb 28
		// (February 2026 has 28 days) and 2 more reach Mar 2, the date asserted below.
		ProcessInfo pi = Host.runProcess("EKProcessCalcFinishSchedule", MProject.Table_ID, project, Map.of("Dias", 30));
		assertFalse(pi.isError(), pi.getSummary());
		assertEquals(Timestamp.valueOf("2026-03-02 00:00:00"),
				DB.getSQLValueTSEx(null, "SELECT DateFinishSchedule FROM C_Project WHERE C_Project_ID=?", project));
	}

	@Test
	void withholdingAddsANegativeChargeLineFromTheRequisitionRate() {
		int partner = ModelsFixture.partner("WH1");
		// AJ_WithholdingRate 10 sits on the requisition, not on the order; the process can only
		// reach it through the order line's M_RequisitionLine_ID.
		int requisition = Host.save("M_Requisition", 0, Map.of("C_DocType_ID", 114, "M_PriceList_ID", 101, "M_Warehouse_ID", 100,
				"AD_User_ID", 100, "PriorityRule", "5", "AJ_WithholdingRate", new BigDecimal("10"))).get_ID();
		int reqLine = Host.save("M_RequisitionLine", 0, Map.of("M_Requisition_ID", requisition, "Line", 10, "Qty", BigDecimal.ONE,
				"PriceActual", new BigDecimal("50000"), "C_UOM_ID", 100)).get_ID();
		int order = Host.save("C_Order", 0, Map.ofEntries(Map.entry("C_DocTypeTarget_ID", 101), Map.entry("C_DocType_ID", 101),
				Map.entry("IsSOTrx", false), Map.entry("C_BPartner_ID", partner), Map.entry("C_BPartner_Location_ID", ModelsFixture.location),
				Map.entry("M_PriceList_ID", 101), Map.entry("C_Currency_ID", 228), Map.entry("M_Warehouse_ID", 100))).get_ID();
		// The charge is the lowest-id row named Garantia. The line is for one unit at 50000, which
		// is the amount the withholding is computed from.
		Host.save("C_OrderLine", 0, Map.of("C_Order_ID", order, "C_Charge_ID",
				DB.getSQLValueEx(null, "SELECT MIN(C_Charge_ID) FROM C_Charge WHERE Name='Garantia'"), "QtyEntered", BigDecimal.ONE,
				"QtyOrdered", BigDecimal.ONE, "PriceEntered", new BigDecimal("50000"), "PriceActual", new BigDecimal("50000"),
				"C_Tax_ID", ModelsFixture.tax, "C_UOM_ID", 100, "M_RequisitionLine_ID", reqLine));
		// INSERT ... SELECT ... WHERE NOT EXISTS creates the Retencion charge only when none
		// exists, so repeated runs against the same database keep a single row.
		DB.executeUpdateEx("INSERT INTO C_Charge (C_Charge_ID,AD_Client_ID,AD_Org_ID,Name,Description,C_TaxCategory_ID,ChargeAmt,IsSameTax,IsSameCurrency,IsTaxIncluded)"
				+ " SELECT ad_next_id('C_Charge'),11,0,'Retencion','Retencion honorarios',?,0,'N','N','N' WHERE NOT EXISTS"
				+ " (SELECT 1 FROM C_Charge WHERE Name='Retencion')", new Object[] { ModelsFixture.taxCategory }, null);
		ProcessInfo pi = Host.runProcess("EKProcessAddWithholding", MOrder.Table_ID, order, Map.of());
		assertFalse(pi.isError(), pi.getSummary());
		// 10% of 50000 is 5000, stored as a negative price. The line is located by its description
		// containing retencion=10. compareTo is used so that a different scale, such as -5000.00,
		// still counts as equal.
		assertEquals(0, new BigDecimal("-5000").compareTo(DB.getSQLValueBD(null,
				"SELECT PriceActual FROM C_OrderLine WHERE C_Order_ID=? AND Description LIKE '%retencion=10%'", order)));
	}

	@Test
	void planningTakesThePricesOfTheLatestVersionOfTheProjectPriceList() {
		// The id is reserved first because it is needed twice: for the price list row and as
		// M_PriceList_ID of the versions inserted below.
		int list = DB.getSQLValueEx(null, "SELECT ad_next_id('M_PriceList')");
		DB.executeUpdateEx("INSERT INTO M_PriceList (M_PriceList_ID,AD_Client_ID,AD_Org_ID,Name,C_Currency_ID,IsSOPriceList,IsTaxIncluded,"
				+ "EnforcePriceLimit,PricePrecision,IsDefault) VALUES (?,11,0,?,228,'N','N','N',0,'N')", new Object[] { list, "Obra " + list }, null);
		// Each price row takes a fresh ad_next_id('M_PriceList_Version') as its version id before
		// that version exists. Two rows are made, priced 500 and then 700.
		for (String price : new String[] { "500", "700" })
			DB.executeUpdateEx("INSERT INTO M_ProductPrice (M_ProductPrice_ID,AD_Client_ID,AD_Org_ID,M_PriceList_Version_ID,M_Product_ID,PriceList,PriceStd,PriceLimit)"
					+ " VALUES (ad_next_id('M_ProductPrice'),11,0,ad_next_id('M_PriceList_Version'),?,?,?,0)",
					new Object[] { ModelsFixture.product, new BigDecimal(price), new BigDecimal(price) }, null);
		// Creates one version per product price row, taking the rows with an id of at least MAX-1.
		// These are the two just inserted when their ids are consecutive. Both versions get the
		// same ValidFrom and belong to the new list.
		DB.executeUpdateEx("INSERT INTO M_PriceList_Version (M_PriceList_Version_ID,AD_Client_ID,AD_Org_ID,M_PriceList_ID,Name,ValidFrom)"
				+ " SELECT M_PriceList_Version_ID,11,0,?,'V' || M_PriceList_Version_ID,'2020-01-01' FROM M_ProductPrice"
				+ " WHERE M_ProductPrice_ID>=(SELECT MAX(M_ProductPrice_ID)-1 FROM M_ProductPrice)", new Object[] { list }, null);
		int project = Host.save("C_Project", 0, Map.of("Value", "PRJ-PL", "Name", "Obra", "C_Currency_ID", 228, "M_PriceList_ID", list)).get_ID();
		int planning = DB.getSQLValueEx(null, "SELECT ad_next_id('AJP_ProjectPlanning')");
		// Qty 3 and Factor 2 are the multipliers the expected total is built from.
		DB.executeUpdateEx("INSERT INTO AJP_ProjectPlanning (AJP_ProjectPlanning_ID,AD_Client_ID,AD_Org_ID,C_Project_ID,M_Product_ID,Qty,Factor)"
				+ " VALUES (?,11,0,?,?,3,2)", new Object[] { planning, project, ModelsFixture.product }, null);
		ProcessInfo pi = Host.runProcess("EKProcessUpdatePriceList", MProject.Table_ID, project, Map.of());
		assertFalse(pi.isError(), pi.getSummary());
		// 4200 = 3 × 2 × 700, the price of the second-created version. Had the 500 version been
		// used, the total would be 3000.
		assertEquals(0, new BigDecimal("4200").compareTo(DB.getSQLValueBD(null,
				"SELECT TotalAmt FROM AJP_ProjectPlanning WHERE AJP_ProjectPlanning_ID=?", planning)));
	}
}
