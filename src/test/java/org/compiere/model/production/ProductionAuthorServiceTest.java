package org.compiere.model.production;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.Properties;

import org.compiere.util.DB;
import org.compiere.util.Trx;
import org.junit.jupiter.api.Test;

import standin.Host;

class ProductionAuthorServiceTest {

	/** The author assigned to a pending production (as the custody forms do) is kept on the production. */
	@Test
	void assignsTheAuthorOfAPendingProduction() throws Exception {
		Properties ctx = Host.start();
		int product = DB.getNextID(Host.AD_CLIENT_ID, "M_Product", null);
		DB.executeUpdateEx("INSERT INTO M_Product (M_Product_ID,AD_Client_ID,AD_Org_ID,Value,Name,C_UOM_ID,ProductType,IsStocked) "
				+ "VALUES (?,11,0,?,'Vase',100,'I','Y')", new Object[] { product, "VA" + product }, null);
		int production = Host.save("M_Production", 0, Map.of("AD_Org_ID", 11, "M_Product_ID", product, "M_Locator_ID", 100,
				"ProductionQty", 1, "MovementDate", "2025-03-12", "C_DocType_ID", 110)).get_ID();
		int author = Host.save("C_BPartner", 0, Map.of("Value", "ART" + product, "Name", "Artisan", "IsVendor", true)).get_ID();
		Trx trx = Trx.get(Trx.createTrxName("Author"), true);
		try {
			ProductionAuthorService.assign(ctx, production, author, trx.getTrxName());
			trx.commit(true);
		} finally {
			trx.close();
		}

		assertEquals(author, DB.getSQLValueEx(null, "SELECT Author_BPartner_ID FROM M_Production WHERE M_Production_ID=?", production));
	}
}
