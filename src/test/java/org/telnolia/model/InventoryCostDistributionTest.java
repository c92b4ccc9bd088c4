/*
 * Checks that a consumption document whose header names a product writes AJ_InvCostDist rows for
 * that header product. Setup starts Host, loads ModelsFixture and seeds one M_Cost row for the
 * fixture product if it has none. Each test builds its drafted document through consumption(),
 * then runs a document action on it. The tests cover three cases: the amount distributed on
 * prepare, the refusal when the header product is also the consumed one, and the schema stamped on
 * the rows when the client has a second accounting schema.
 */
package org.telnolia.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.CacheMgt;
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
		// The count guard keeps reruns against the same database from adding a second cost row.
		// The seeded row has 10 units cumulated for 25 at a current price of 2.5, so consuming 4
		// units should distribute 4 × 2.5 = 10. The row is written for the accounting schema named
		// first in client 11's AD_ClientInfo.
		if (DB.getSQLValueEx(null, "SELECT COUNT(*) FROM M_Cost WHERE M_Product_ID=?", ModelsFixture.product) == 0)
			DB.executeUpdateEx("INSERT INTO M_Cost (M_Product_ID,M_AttributeSetInstance_ID,C_AcctSchema_ID,M_CostType_ID,M_CostElement_ID,"
					+ "AD_Client_ID,AD_Org_ID,M_Warehouse_ID,CurrentCostPrice,CurrentQty,CumulatedAmt,CumulatedQty,FutureCostPrice)"
					+ " SELECT ?,0,a.C_AcctSchema_ID,a.M_CostType_ID,0,11,0,0,2.5,10,25,10,0 FROM AD_ClientInfo ci"
					+ " JOIN C_AcctSchema a ON a.C_AcctSchema_ID=ci.C_AcctSchema1_ID WHERE ci.AD_Client_ID=11",
					new Object[] { ModelsFixture.product }, null);
	}

	private static int consumption(int targetProduct, int consumedProduct) {
		// Every consumption line carries a charge, and MIN picks the lowest charge id of client
		// 11.
		int charge = DB.getSQLValueEx(null, "SELECT MIN(C_Charge_ID) FROM C_Charge WHERE AD_Client_ID=11");
		// The header's M_Product_ID is the product that receives the cost. The movement date is
		// midnight today.
		int inventory = Host.save("M_Inventory", 0, Map.of("C_DocType_ID", 109, "M_Warehouse_ID", 100,
				"MovementDate", java.sql.Timestamp.valueOf(java.time.LocalDate.now().atStartOfDay()),
				"M_Product_ID", targetProduct)).get_ID();
		// The line's product is the one consumed, 4 units by QtyInternalUse, so the seeded price
		// gives the 10 expected below.
		Host.save("M_InventoryLine", 0, Map.of("M_Inventory_ID", inventory, "M_Product_ID", consumedProduct, "M_Locator_ID", 100,
				"QtyInternalUse", new BigDecimal("4"), "C_Charge_ID", charge));
		return inventory;
	}

	@Test
	void prepareDistributesTheConsumedCostToTheHeaderProduct() {
		int inventory = consumption(ModelsFixture.flaggedProduct, ModelsFixture.product);

		// Only prepare runs here, so the distribution rows must already exist before completion.
		Host.docAction("M_Inventory", inventory, "PR");

		// compareTo is used so that a stored 10.00 still matches 10, which BigDecimal.equals would
		// reject because the scale differs.
		assertEquals(0, new BigDecimal("10").compareTo(DB.getSQLValueBD(null,
				"SELECT SUM(Amt) FROM AJ_InvCostDist WHERE M_Inventory_ID=? AND M_Product_ID=?", inventory, ModelsFixture.flaggedProduct)));
	}

	@Test
	void consumingTheHeaderProductItselfIsRefused() {
		// The same product on both header and line is the case the prepare step rejects.
		int inventory = consumption(ModelsFixture.product, ModelsFixture.product);
		AdempiereException refused = assertThrows(AdempiereException.class, () -> Host.docAction("M_Inventory", inventory, "PR"));
		assertTrue(refused.getMessage().contains("no puede ser igual"), refused.getMessage());
	}

	/** With a second accounting schema, completing keeps the first schema's cost context on the rows. */
	@Test
	void completeKeepsTheFirstSchemasCostContext() {
		// The client's first schema is the one the rows are expected to keep.
		int primary = DB.getSQLValueEx(null, "SELECT C_AcctSchema1_ID FROM AD_ClientInfo WHERE AD_Client_ID=11");
		// ad_next_id reserves the id that the copied schema rows will carry.
		int second = DB.getSQLValueEx(null, "SELECT ad_next_id('C_AcctSchema')");
		String[] tables = { "C_AcctSchema", "C_AcctSchema_GL", "C_AcctSchema_Default" };
		// Each table in turn gets a copy of the primary schema's rows. The row is turned into
		// jsonb, its c_acctschema_id is overwritten by the merge, and jsonb_populate_record turns
		// it back into a row of the same table type. Copying this way needs no column list.
		for (String table : tables)
			DB.executeUpdateEx("INSERT INTO " + table + " SELECT (jsonb_populate_record(NULL::" + table + ", to_jsonb(a)"
					+ " || jsonb_build_object('c_acctschema_id', ?::int))).* FROM " + table + " a WHERE C_AcctSchema_ID=?", new Object[] { second, primary }, null);
		int consumed = DB.getSQLValueEx(null, "SELECT ad_next_id('M_Product')");
		// The fixture product is copied under a new id with value 'ICD-' plus that id, so the
		// consumed product starts without earlier cost or movement rows.
		DB.executeUpdateEx("INSERT INTO M_Product SELECT (jsonb_populate_record(NULL::M_Product, to_jsonb(p)"
				+ " || jsonb_build_object('m_product_id', ?::int, 'value', 'ICD-' || ?::int))).* FROM M_Product p WHERE M_Product_ID=?",
				new Object[] { consumed, consumed, ModelsFixture.product }, null);
		// The cross join writes up to four material-element cost rows: two products in each of the
		// two schemas. Only the consumed product gets a current price, 2.5; the flagged product
		// gets 0. ON CONFLICT DO NOTHING skips rows that already exist, such as the flagged
		// product's rows from an earlier run.
		DB.executeUpdateEx("INSERT INTO M_Cost (M_Product_ID,M_AttributeSetInstance_ID,C_AcctSchema_ID,M_CostType_ID,M_CostElement_ID,AD_Client_ID,AD_Org_ID,"
				+ "M_Warehouse_ID,CurrentCostPrice,CurrentQty,CumulatedAmt,CumulatedQty,FutureCostPrice) SELECT p.M_Product_ID,0,a.C_AcctSchema_ID,a.M_CostType_ID,"
				+ "(SELECT MIN(M_CostElement_ID) FROM M_CostElement WHERE AD_Client_ID=11 AND CostElementType='M'),11,0,0,"
				+ "CASE WHEN p.M_Product_ID=? THEN 2.5 ELSE 0 END,0,0,0,0 FROM M_Product p, C_AcctSchema a WHERE p.M_Product_ID IN (?,?) AND a.C_AcctSchema_ID IN (?,?)"
				+ " ON CONFLICT DO NOTHING", new Object[] { consumed, consumed, ModelsFixture.flaggedProduct, primary, second }, null);
		// One incoming movement of 10 units at locator 100 gives the consumed product stock to
		// draw the 4 units from.
		DB.executeUpdateEx("INSERT INTO M_Transaction (M_Transaction_ID,AD_Client_ID,AD_Org_ID,MovementType,M_Locator_ID,M_Product_ID,M_AttributeSetInstance_ID,"
				+ "MovementDate,MovementQty) VALUES (ad_next_id('M_Transaction'),11,11,'I+',100,?,0,'2000-01-01',10)", new Object[] { consumed }, null);
		// Cached records are dropped so the model layer reads the schema and cost rows that were
		// written directly in SQL.
		CacheMgt.get().reset();
		try {
			int inventory = consumption(ModelsFixture.flaggedProduct, consumed);
			Host.docAction("M_Inventory", inventory, "CO");

			// The highest schema id on the document's rows must equal the primary schema.
			assertEquals(primary, DB.getSQLValueEx(null, "SELECT MAX(C_AcctSchema_ID) FROM AJ_InvCostDist WHERE M_Inventory_ID=?", inventory));
		} finally {
			for (String table : tables)
				DB.executeUpdateEx("DELETE FROM " + table + " WHERE C_AcctSchema_ID=?", new Object[] { second }, null);
			CacheMgt.get().reset();
		}
	}
}
