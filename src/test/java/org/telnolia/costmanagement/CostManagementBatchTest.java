/*
 * Saves a vendor, a product category and a receipt with two stocked products received at 10 and 6
 * units, and completes the receipt. It then runs CostManagementBatch.generate and
 * generatePurchases for both products over today. The test checks that each run completes both
 * targets and that the cost details hold exactly those two quantities. The fixture is loaded
 * before Host.start, and the returned context is kept for the test.
 */
package org.telnolia.costmanagement;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telnolia.model.ModelsFixture;

import standin.Host;

/** Bulk cost actions of the cost management form, run by the administrator role. */
class CostManagementBatchTest {
	private static Properties ctx;

	@BeforeAll
	static void host() {
		ModelsFixture.load();
		ctx = Host.start();
	}

	/** Two products received by a completed vendor receipt get their cost details rebuilt by both generate actions. */
	@Test
	void costsGeneratedForTwoReceivedProducts() {
		int vendor = Host.save("C_BPartner", 0, Map.of("Value", "CMB", "Name", "Proveedor costos", "IsVendor", true)).get_ID();
		int location = Host.save("C_BPartner_Location", 0, Map.of("C_BPartner_ID", vendor, "C_Location_ID", 100, "Name", "Casa Matriz")).get_ID();
		int category = Host.save("M_Product_Category", 0, Map.of("Value", "CMB", "Name", "Costos")).get_ID();
		int receipt = Host.save("M_InOut", 0, Map.of("C_DocType_ID", 107, "M_Warehouse_ID", 100, "C_BPartner_ID", vendor,
				"C_BPartner_Location_ID", location, "MovementType", "V+", "IsSOTrx", false)).get_ID();
		int[] products = new int[2];
		for (int i = 0; i < 2; i++) {
			products[i] = Host.save("M_Product", 0, Map.of("Value", "CMB" + i, "Name", "Costeado " + i, "M_Product_Category_ID", category,
					"C_TaxCategory_ID", ModelsFixture.taxCategory, "C_UOM_ID", 100, "ProductType", "I", "IsStocked", true)).get_ID();
			// QtyEntered and MovementQty are 10 - 4 * i: 10 for the first product and 6 for the
			// second.
			Host.save("M_InOutLine", 0, Map.of("M_InOut_ID", receipt, "M_Product_ID", products[i], "M_Locator_ID", 100,
					"QtyEntered", 10 - 4 * i, "MovementQty", 10 - 4 * i, "C_UOM_ID", 100));
		}
		// The receipt is completed (CO) before the batch actions run on its products.
		Host.docAction("M_InOut", receipt, "CO");
		List<CostManagementBatch.Target> targets = List.of(new CostManagementBatch.Target(products[0], "Costeado 0"),
				new CostManagementBatch.Target(products[1], "Costeado 1"));
		LocalDate today = LocalDate.now();

		// Each action is expected to report two completed targets. The no-op lambda discards
		// whatever the batch passes to it.
		assertEquals(2, CostManagementBatch.generate(ctx, 11, targets, today, today, _ -> { }).completed());
		assertEquals(2, CostManagementBatch.generatePurchases(ctx, 11, targets, today, today, _ -> { }).completed());
		// Distinct trimmed quantities, joined in descending order, must be exactly 10 6. These are
		// the two received quantities, with no other quantity in either product's cost details.
		assertEquals("10 6", DB.getSQLValueString(null, "SELECT string_agg(q::text, ' ' ORDER BY q DESC) FROM (SELECT "
				+ "DISTINCT TRIM_SCALE(Qty) q FROM adempiere.M_CostDetail WHERE M_Product_ID IN (?,?)) d", products[0], products[1]));
	}
}
