package org.telnolia.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/** A consumption document whose header names a product spreads the consumed cost onto it. */
class InventoryCostDistributionTest {

	@BeforeAll
	static void host() {
		Host.start();
		ModelsFixture.load();
		if (DB.getSQLValueEx(null, "SELECT COUNT(*) FROM M_Cost WHERE M_Product_ID=?", ModelsFixture.product) == 0)
			DB.executeUpdateEx("INSERT INTO M_Cost (M_Product_ID,M_AttributeSetInstance_ID,C_AcctSchema_ID,M_CostType_ID,M_CostElement_ID,"
					+ "AD_Client_ID,AD_Org_ID,M_Warehouse_ID,CurrentCostPrice,CurrentQty,CumulatedAmt,CumulatedQty,FutureCostPrice)"
					+ " SELECT ?,0,a.C_AcctSchema_ID,a.M_CostType_ID,0,11,0,0,2.5,10,25,10,0 FROM AD_ClientInfo ci"
					+ " JOIN C_AcctSchema a ON a.C_AcctSchema_ID=ci.C_AcctSchema1_ID WHERE ci.AD_Client_ID=11",
					new Object[] { ModelsFixture.product }, null);
	}

	private static int consumption(int targetProduct, int consumedProduct) {
		int charge = DB.getSQLValueEx(null, "SELECT MIN(C_Charge_ID) FROM C_Charge WHERE AD_Client_ID=11");
		int inventory = Host.save("M_Inventory", 0, Map.of("C_DocType_ID", 109, "M_Warehouse_ID", 100,
				"MovementDate", java.sql.Timestamp.valueOf(java.time.LocalDate.now().atStartOfDay()),
				"M_Product_ID", targetProduct)).get_ID();
		Host.save("M_InventoryLine", 0, Map.of("M_Inventory_ID", inventory, "M_Product_ID", consumedProduct, "M_Locator_ID", 100,
				"QtyInternalUse", new BigDecimal("4"), "C_Charge_ID", charge));
		return inventory;
	}

	@Test
	void prepareDistributesTheConsumedCostToTheHeaderProduct() {
		int inventory = consumption(ModelsFixture.flaggedProduct, ModelsFixture.product);

		Host.docAction("M_Inventory", inventory, "PR");

		assertEquals(0, new BigDecimal("10").compareTo(DB.getSQLValueBD(null,
				"SELECT SUM(Amt) FROM AJ_InvCostDist WHERE M_Inventory_ID=? AND M_Product_ID=?", inventory, ModelsFixture.flaggedProduct)));
	}

	@Test
	void consumingTheHeaderProductItselfIsRefused() {
		int inventory = consumption(ModelsFixture.product, ModelsFixture.product);
		AdempiereException refused = assertThrows(AdempiereException.class, () -> Host.docAction("M_Inventory", inventory, "PR"));
		assertTrue(refused.getMessage().contains("no puede ser igual"), refused.getMessage());
	}
}
