/*
 * Builds a vendor, a stocked product and a completed vendor receipt of 3 units through Host. It
 * then re-posts the receipt through ReceiptRepostService. The check is that the receipt is marked
 * posted and that the product's M_Cost row in the client's first accounting schema holds quantity
 * 3. ModelsFixture.load in setup supplies the tax category the product uses.
 */
package org.compiere.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Map;

import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telnolia.model.ModelsFixture;

import standin.Host;

class ReceiptRepostServiceTest {

	private static int schemaId;

	/** The client's accounting schema (the seed's), which costing and posting go through. */
	@BeforeAll
	static void host() {
		ModelsFixture.load();
		// Read once. The value is used both as the schema filter in the final cost query and as a
		// suffix in the new records' Values.
		schemaId = DB.getSQLValueEx(null, "SELECT C_AcctSchema1_ID FROM AD_ClientInfo WHERE AD_Client_ID=11");
	}

	/** A completed vendor receipt of 3 units re-posted with its costs rebuilt and a forced rate of 1 (pesos). */
	@Test
	void aCompletedReceiptIsRepostedWithItsCostsRebuilt() {
		int vendor = Host.save("C_BPartner", 0, Map.of("Value", "RV" + schemaId, "Name", "Proveedor", "IsVendor", true)).get_ID();
		int location = Host.save("C_BPartner_Location", 0, Map.of("C_BPartner_ID", vendor, "C_Location_ID", 100, "Name", "Casa Matriz")).get_ID();
		int category = Host.save("M_Product_Category", 0, Map.of("Value", "RV" + schemaId, "Name", "Repost")).get_ID();
		int product = Host.save("M_Product", 0, Map.of("Value", "RV" + schemaId, "Name", "Recibido", "M_Product_Category_ID", category,
				"C_TaxCategory_ID", ModelsFixture.taxCategory, "C_UOM_ID", 100, "ProductType", "I", "IsStocked", true)).get_ID();
		int receipt = Host.save("M_InOut", 0, Map.of("C_DocType_ID", 107, "M_Warehouse_ID", 100, "C_BPartner_ID", vendor,
				"C_BPartner_Location_ID", location, "MovementType", "V+", "IsSOTrx", false)).get_ID();
		Host.save("M_InOutLine", 0, Map.of("M_InOut_ID", receipt, "M_Product_ID", product, "M_Locator_ID", 100, "QtyEntered", 3,
				"MovementQty", 3, "C_UOM_ID", 100));
		// The receipt is completed before it is re-posted, so the repost works on a completed
		// document.
		Host.docAction("M_InOut", receipt, "CO");

		// Host.start supplies the context. The flag requests rebuilt costs, and BigDecimal.ONE is
		// the forced rate of 1 named in the test's comment.
		ReceiptRepostService.repost(Host.start(), receipt, true, BigDecimal.ONE);

		// TRIM_SCALE drops trailing zeros, so a stored 3.000 compares as "3". Posted must read 'Y'
		// for the string to match.
		assertEquals("Y 3", DB.getSQLValueStringEx(null, "SELECT r.Posted||' '||TRIM_SCALE(c.CurrentQty) FROM M_InOut r, M_Cost c"
				+ " WHERE r.M_InOut_ID=? AND c.M_Product_ID=? AND c.C_AcctSchema_ID=?", receipt, product, schemaId));
	}
}
