package org.telnolia.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Map;

import org.compiere.model.PO;
import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/** Record validators of this area, through saves as the ERP makes them. */
class ModelValidatorsTest {

	@BeforeAll
	static void host() {
		Host.start();
	}

	@Test
	void planningTotalFollowsQuantityWithFactorOnlyWhenPositive() {
		PO line = Host.save("AJP_ProjectPlanning", 0, Map.of("Name", "Excavacion", "Amt", new BigDecimal("10"),
				"Qty", BigDecimal.ONE, "Factor", new BigDecimal("2")));
		Host.save("AJP_ProjectPlanning", line.get_ID(), Map.of("Qty", new BigDecimal("3")));
		assertEquals(0, new BigDecimal("60").compareTo(total(line.get_ID())));

		Host.save("AJP_ProjectPlanning", line.get_ID(), Map.of("Factor", BigDecimal.ZERO, "Qty", new BigDecimal("4")));
		assertEquals(0, new BigDecimal("40").compareTo(total(line.get_ID())));
	}

	private static BigDecimal total(int id) {
		return DB.getSQLValueBD(null, "SELECT TotalAmt FROM AJP_ProjectPlanning WHERE AJP_ProjectPlanning_ID=?", id);
	}

	@Test
	void newPartnerGetsTheStandardSalesAndPurchaseLists() {
		int sales = DB.getSQLValueEx(null, "SELECT MIN(M_PriceList_ID) FROM M_PriceList WHERE Name='Ventas Estandar' AND AD_Client_ID=11");
		if (sales <= 0) {
			sales = DB.getSQLValueEx(null, "SELECT ad_next_id('M_PriceList')");
			DB.executeUpdateEx("INSERT INTO M_PriceList (M_PriceList_ID,AD_Client_ID,AD_Org_ID,Name,C_Currency_ID,IsSOPriceList,IsDefault,IsTaxIncluded,EnforcePriceLimit,PricePrecision,IsMandatory)"
					+ " VALUES (?,11,0,'Ventas Estandar',228,'Y','N','N','N',0,'N'),(?,11,0,'Compras Estandar CLP',228,'N','N','N','N',0,'N')",
					new Object[] { sales, sales + 1 }, null);
		}
		PO partner = Host.save("C_BPartner", 0, Map.of("Value", "PL" + System.nanoTime() % 100000, "Name", "Con listas"));
		assertEquals(sales, DB.getSQLValueEx(null, "SELECT M_PriceList_ID FROM C_BPartner WHERE C_BPartner_ID=?", partner.get_ID()));
		assertEquals("Compras Estandar CLP", DB.getSQLValueStringEx(null, "SELECT pl.Name FROM C_BPartner bp JOIN M_PriceList pl"
				+ " ON pl.M_PriceList_ID=bp.PO_PriceList_ID WHERE bp.C_BPartner_ID=?", partner.get_ID()));
	}
}
