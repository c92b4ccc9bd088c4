package org.compiere.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Map;

import org.compiere.util.CacheMgt;
import org.compiere.util.DB;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telnolia.model.ModelsFixture;

import standin.Host;

class ReceiptRepostServiceTest {

	private static int schemaId, typeId, previousSchema;
	private static String otherSchemas, otherTypes;

	/**
	 * An average-cost accounting schema of client 11 with its GL and default accounts, a cost type and a material element;
	 * while the test runs they are the client's only active ones (costing and posting go through every active one).
	 */
	@BeforeAll
	static void host() {
		ModelsFixture.load();
		otherSchemas = DB.getSQLValueStringEx(null, "SELECT COALESCE(STRING_AGG(C_AcctSchema_ID::text, ','), '0') FROM C_AcctSchema WHERE AD_Client_ID=11 AND IsActive='Y'");
		otherTypes = DB.getSQLValueStringEx(null, "SELECT COALESCE(STRING_AGG(M_CostType_ID::text, ','), '0') FROM M_CostType WHERE AD_Client_ID=11 AND IsActive='Y'");
		DB.executeUpdateEx("UPDATE C_AcctSchema SET IsActive='N' WHERE C_AcctSchema_ID IN (" + otherSchemas + ")", null);
		DB.executeUpdateEx("UPDATE M_CostType SET IsActive='N' WHERE M_CostType_ID IN (" + otherTypes + ")", null);
		typeId = DB.getNextID(Host.AD_CLIENT_ID, "M_CostType", null);
		DB.executeUpdateEx("INSERT INTO M_CostType (M_CostType_ID,AD_Client_ID,AD_Org_ID,Name,CostingMethod) VALUES (?,11,0,'Repost','A')",
				new Object[] { typeId }, null);
		DB.executeUpdateEx("INSERT INTO M_CostElement (M_CostElement_ID,AD_Client_ID,AD_Org_ID,Name,CostElementType,CostingMethod) "
				+ "VALUES (?,11,0,'Repost material','M','A')", new Object[] { DB.getNextID(Host.AD_CLIENT_ID, "M_CostElement", null) }, null);
		schemaId = DB.getNextID(Host.AD_CLIENT_ID, "C_AcctSchema", null);
		DB.executeUpdateEx("INSERT INTO C_AcctSchema (C_AcctSchema_ID,AD_Client_ID,AD_Org_ID,Name,GAAP,CostingMethod,CostingLevel,"
				+ "C_Currency_ID,M_CostType_ID,AutoPeriodControl) VALUES (?,11,0,'Repost','XX','A','C',228,?,'N')", new Object[] { schemaId, typeId }, null);
		DB.executeUpdateEx("INSERT INTO C_AcctSchema_GL (C_AcctSchema_ID,AD_Client_ID,AD_Org_ID,UseSuspenseBalancing,"
				+ "UseSuspenseError,UseCurrencyBalancing) VALUES (?,11,0,'N','N','N')", new Object[] { schemaId }, null);
		DB.executeUpdateEx("INSERT INTO C_AcctSchema_Default (C_AcctSchema_ID,AD_Client_ID,AD_Org_ID) VALUES (?,11,0)",
				new Object[] { schemaId }, null);
		previousSchema = DB.getSQLValueEx(null, "SELECT COALESCE(C_AcctSchema1_ID,0) FROM AD_ClientInfo WHERE AD_Client_ID=11");
		DB.executeUpdateEx("UPDATE AD_ClientInfo SET C_AcctSchema1_ID=? WHERE AD_Client_ID=11", new Object[] { schemaId }, null);
		CacheMgt.get().reset();
	}

	@AfterAll
	static void restore() {
		DB.executeUpdateEx("UPDATE AD_ClientInfo SET C_AcctSchema1_ID=? WHERE AD_Client_ID=11",
				new Object[] { previousSchema > 0 ? previousSchema : null }, null);
		DB.executeUpdateEx("UPDATE C_AcctSchema SET IsActive='N' WHERE C_AcctSchema_ID=?", new Object[] { schemaId }, null);
		DB.executeUpdateEx("UPDATE M_CostType SET IsActive='N' WHERE M_CostType_ID=?", new Object[] { typeId }, null);
		DB.executeUpdateEx("UPDATE C_AcctSchema SET IsActive='Y' WHERE C_AcctSchema_ID IN (" + otherSchemas + ")", null);
		DB.executeUpdateEx("UPDATE M_CostType SET IsActive='Y' WHERE M_CostType_ID IN (" + otherTypes + ")", null);
		CacheMgt.get().reset();
	}

	/** A completed vendor receipt of 3 units re-posted with its costs rebuilt and a forced rate of 1 (pesos). */
	@Test
	void aCompletedReceiptIsRepostedWithItsCostsRebuilt() {
		int vendor = Host.save("C_BPartner", 0, Map.of("Value", "RV" + schemaId, "Name", "Proveedor", "IsVendor", true)).get_ID();
		int location = Host.save("C_BPartner_Location", 0, Map.of("C_BPartner_ID", vendor, "C_Location_ID", 100, "Name", "Casa Matriz")).get_ID();
		int category = Host.save("M_Product_Category", 0, Map.of("Value", "RV" + schemaId, "Name", "Repost")).get_ID();
		DB.executeUpdateEx("INSERT INTO M_Product_Category_Acct (M_Product_Category_ID,C_AcctSchema_ID,AD_Client_ID,AD_Org_ID,CostingMethod,"
				+ "CostingLevel) VALUES (?,?,11,0,'A','C')", new Object[] { category, schemaId }, null);
		int product = Host.save("M_Product", 0, Map.of("Value", "RV" + schemaId, "Name", "Recibido", "M_Product_Category_ID", category,
				"C_TaxCategory_ID", ModelsFixture.taxCategory, "C_UOM_ID", 100, "ProductType", "I", "IsStocked", true)).get_ID();
		int receipt = Host.save("M_InOut", 0, Map.of("C_DocType_ID", 107, "M_Warehouse_ID", 100, "C_BPartner_ID", vendor,
				"C_BPartner_Location_ID", location, "MovementType", "V+", "IsSOTrx", false)).get_ID();
		Host.save("M_InOutLine", 0, Map.of("M_InOut_ID", receipt, "M_Product_ID", product, "M_Locator_ID", 100, "QtyEntered", 3,
				"MovementQty", 3, "C_UOM_ID", 100));
		Host.docAction("M_InOut", receipt, "CO");

		ReceiptRepostService.repost(Host.start(), receipt, true, BigDecimal.ONE);

		assertEquals("Y 3", DB.getSQLValueStringEx(null, "SELECT r.Posted||' '||TRIM_SCALE(c.CurrentQty) FROM M_InOut r, M_Cost c"
				+ " WHERE r.M_InOut_ID=? AND c.M_Product_ID=? AND c.C_AcctSchema_ID=?", receipt, product, schemaId));
	}
}
