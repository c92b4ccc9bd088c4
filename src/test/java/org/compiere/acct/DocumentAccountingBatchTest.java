/*
 * Builds a purchase-to-production chain through Host, then posts it with DocumentAccountingBatch
 * and reposts it with CostManagementBatch. The steps depend on order: the order is completed
 * before receipt lines point at its lines, the receipt is completed before production lines take
 * the received attribute set instances, and the production is completed and costed before posting.
 * The ctx from Host.start is shared by both batch calls.
 */
package org.compiere.acct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.compiere.model.MProduction;
import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telnolia.costmanagement.CostManagementBatch;
import org.telnolia.model.ModelsFixture;

import standin.Host;

/** The batch posting of a client's documents, called as the accounting form calls it after the login. */
class DocumentAccountingBatchTest {

	/**
	 * Session returned by Host.start, passed to both batch calls.
	 */
	private static Properties ctx;

	@BeforeAll
	static void host() {
		// Fixtures load before the host starts; their tax category and tax are used for products
		// and order lines.
		ModelsFixture.load();
		ctx = Host.start();
	}

	/**
	 * A completed production of two components bought at 1000 and 500 (costed by GenerateCostDetail)
	 * posts Dr = Cr; repostDocuments refuses a draft production of the same batch.
	 */
	@Test
	void aCompletedProductionOfCostedComponentsIsPosted() throws Exception {
		// The production falls six days back; order and receipt one day earlier, inside the
		// costing range.
		LocalDate day = LocalDate.now().minusDays(6);
		// A fresh sequence value makes every Value unique, so reruns on the same database do not
		// clash.
		String key = "PP" + DB.getSQLValueEx(null, "SELECT ad_next_id('M_Product_Category')");
		int vendor = Host.save("C_BPartner", 0, Map.of("Value", key, "Name", "Proveedor", "IsVendor", true)).get_ID();
		int location = Host.save("C_BPartner_Location", 0, Map.of("C_BPartner_ID", vendor, "C_Location_ID", 100, "Name", "Casa Matriz")).get_ID();
		int category = Host.save("M_Product_Category", 0, Map.of("Value", key, "Name", "Produccion")).get_ID();
		int[] products = new int[3];
		// Only index 2 is a BOM: it is the finished product, and indexes 0 and 1 are its
		// components.
		for (int i = 0; i < 3; i++)
			products[i] = Host.save("M_Product", 0, Map.of("Value", key + i, "Name", key + i, "M_Product_Category_ID", category,
					"C_TaxCategory_ID", ModelsFixture.taxCategory, "C_UOM_ID", 100, "ProductType", "I", "IsStocked", true, "IsBOM", i == 2)).get_ID();
		int bom = Host.save("PP_Product_BOM", 0, Map.of("Value", key + 2, "Name", "Receta", "M_Product_ID", products[2], "BOMType", "A",
				"BOMUse", "M", "ValidFrom", LocalDate.of(2020, 1, 1), "IsDefault", true, "C_UOM_ID", 100)).get_ID();
		// Reuses the newest version of price list 101, or creates one when none exists.
		int version = DB.getSQLValueEx(null, "SELECT COALESCE(MAX(M_PriceList_Version_ID),0) FROM M_PriceList_Version WHERE M_PriceList_ID=101");
		if (version <= 0)
			version = Host.save("M_PriceList_Version", 0, Map.of("M_PriceList_ID", 101, "Name", "Compras", "ValidFrom", LocalDate.of(2000, 1, 1),
					"M_DiscountSchema_ID", DB.getSQLValueEx(null, "SELECT MIN(M_DiscountSchema_ID) FROM M_DiscountSchema WHERE AD_Client_ID=11"))).get_ID();
		int order = Host.save("C_Order", 0, Map.of("C_DocTypeTarget_ID", 101, "C_DocType_ID", 101, "IsSOTrx", false, "C_BPartner_ID", vendor,
				"C_BPartner_Location_ID", location, "M_Warehouse_ID", 100, "M_PriceList_ID", 101, "DateOrdered", day.minusDays(1),
				"DateAcct", day.minusDays(1), "SalesRep_ID", 100)).get_ID();
		int receipt = Host.save("M_InOut", 0, Map.of("C_DocType_ID", 107, "M_Warehouse_ID", 100, "C_BPartner_ID", vendor, "C_BPartner_Location_ID", location,
				"MovementType", "V+", "IsSOTrx", false, "C_Order_ID", order, "MovementDate", day.minusDays(1), "DateAcct", day.minusDays(1))).get_ID();
		for (int i = 0; i < 2; i++) {
			BigDecimal price = new BigDecimal(i == 0 ? 1000 : 500);
			Host.save("M_ProductPrice", 0, Map.of("M_PriceList_Version_ID", version, "M_Product_ID", products[i], "PriceList", price, "PriceStd", price,
					"PriceLimit", BigDecimal.ZERO));
			Host.save("PP_Product_BOMLine", 0, Map.of("PP_Product_BOM_ID", bom, "Line", 10 + i * 10, "M_Product_ID", products[i], "C_UOM_ID", 100,
					"QtyBOM", 2 - i, "ComponentType", "CO", "IssueMethod", "0", "ValidFrom", LocalDate.of(2020, 1, 1)));
			Host.save("C_OrderLine", 0, Map.of("C_Order_ID", order, "Line", 10 + i * 10, "M_Product_ID", products[i], "QtyEntered", 5, "QtyOrdered", 5,
					"PriceEntered", price, "PriceActual", price, "PriceList", price, "C_UOM_ID", 100, "C_Tax_ID", ModelsFixture.tax));
		}
		assertTrue(Host.docAction("C_Order", order, "CO"));
		// One receipt line of 5 per order line, in line order, each naming its order line and
		// product.
		for (int line : DB.getIDsEx(null, "SELECT C_OrderLine_ID FROM C_OrderLine WHERE C_Order_ID=? ORDER BY Line", order))
			Host.save("M_InOutLine", 0, Map.of("M_InOut_ID", receipt, "C_OrderLine_ID", line, "M_Product_ID",
					DB.getSQLValueEx(null, "SELECT M_Product_ID FROM C_OrderLine WHERE C_OrderLine_ID=?", line), "M_Locator_ID", 100,
					"QtyEntered", 5, "MovementQty", 5, "C_UOM_ID", 100));
		assertTrue(Host.docAction("M_InOut", receipt, "CO"));
		// a completed batch of 1 and its production, whose component lines name the received instances
		int batch = Host.save("M_ProductionBatch", 0, Map.of("C_DocType_ID", 110, "M_Product_ID", products[2], "M_Locator_ID", 100,
				"MovementDate", day, "TargetQty", 1)).get_ID();
		assertTrue(Host.docAction("M_ProductionBatch", batch, "CO"));
		// The same map is saved twice: the first production is completed, the second stays a draft
		// in the same batch.
		Map<String, Object> production = Map.of("C_DocType_ID", 110, "M_ProductionBatch_ID", batch, "M_Product_ID", products[2],
				"ProductionQty", 1, "M_Locator_ID", 100, "MovementDate", day, "DatePromised", day, "Name", "Armado", "IsCreated", true);
		// The second slot is filled after the first production is completed.
		int[] productions = { Host.save("M_Production", 0, production).get_ID(), 0 };
		Host.save("M_ProductionLine", 0, Map.of("M_Production_ID", productions[0], "Line", 10, "M_Product_ID", products[2], "M_Locator_ID", 100,
				"MovementQty", 1, "PlannedQty", 1, "IsEndProduct", true));
		// Component quantities are negative: -2 for i = 0 and -1 for i = 1, matching the BOM
		// quantities 2 and 1, each with the instance its receipt line received.
		for (int i = 0; i < 2; i++)
			Host.save("M_ProductionLine", 0, Map.of("M_Production_ID", productions[0], "Line", 20 + i * 10, "M_Product_ID", products[i],
					"M_Locator_ID", 100, "MovementQty", i - 2, "PlannedQty", i - 2, "IsEndProduct", false, "M_AttributeSetInstance_ID",
					DB.getSQLValueEx(null, "SELECT M_AttributeSetInstance_ID FROM M_InOutLine WHERE M_InOut_ID=? AND M_Product_ID=?", receipt, products[i])));
		assertTrue(Host.docAction("M_Production", productions[0], "CO"));
		// Saved only after the first is completed, and never completed itself.
		productions[1] = Host.save("M_Production", 0, production).get_ID();
		// The range runs from the receipt day to the production day, so both the purchase and the
		// consumption are costed.
		assertTrue(Host.runProcess("GenerateCostDetail", 0, 0, Map.of("M_Product_Category_ID", category, "DateAcct", day.minusDays(1),
				"DateAcct_To", day, "IsPostImmediate", false)).getSummary().startsWith("Costeo finalizado."));

		// Start and end are the same midnight, the production day.
		Timestamp date = Timestamp.valueOf(day.atStartOfDay());
		DocumentAccountingBatch.run(ctx, 11, 0, date, date, false, null, null);

		// Two units at 1000 plus one at 500 give 2500 on each side; TRIM_SCALE drops trailing
		// zeros so the text reads "2500".
		assertEquals("Y 2500 2500", DB.getSQLValueStringEx(null, "SELECT p.Posted||' '||TRIM_SCALE(SUM(f.AmtAcctDr))||' '||TRIM_SCALE(SUM(f.AmtAcctCr))"
				+ " FROM M_Production p JOIN Fact_Acct f ON f.AD_Table_ID=? AND f.Record_ID=p.M_Production_ID WHERE p.M_Production_ID=? GROUP BY p.Posted",
				MProduction.Table_ID, productions[0]));
		// Each target's label prefixes its message, so only the draft appears; the progress
		// callback does nothing.
		CostManagementBatch.Result repost = CostManagementBatch.repostDocuments(ctx, 11, List.of(
				new CostManagementBatch.PostingTarget(MProduction.Table_ID, productions[0], "Completada"),
				new CostManagementBatch.PostingTarget(MProduction.Table_ID, productions[1], "Borrador")), _ -> { });
		assertEquals(List.of("Borrador · El documento ya no está disponible para recontabilizar."), repost.messages());
		assertEquals(1, repost.completed());
	}
}
