package org.telnolia.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;
import java.util.Map;

import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.pricewebhook.PriceWebhookStandIn;

class EKProcessBulkWebhookByUrlsTest {

	@BeforeAll
	static void host() {
		// ON CONFLICT DO NOTHING keeps the insert harmless when the product row is already there
		// from an earlier run on the same database.
		Host.start();
		// one product of the process's payload; its marketplace price list versions are shipped (processes.sql)
		DB.executeUpdateEx("INSERT INTO M_Product (M_Product_ID, AD_Client_ID, AD_Org_ID, Value, Name, C_UOM_ID, ProductType,"
				+ " M_Product_Category_ID, C_TaxCategory_ID) VALUES (1000901, 11, 0, 'ARM-92735', 'My Way', 100, 'I', 0, 0)"
				+ " ON CONFLICT DO NOTHING", null);
	}

	@Test
	void storesTheLowestPriceOfEachMarketplaceInItsList() {
		ProcessInfo pi = Host.runProcess("EKProcessBulkWebhookByUrls", 0, 0, Map.of());
		assertFalse(pi.isError(), pi.getSummary());
		// the product is listed twice, with one page per marketplace each time: the lowest page price wins
		long falabella = Math.min(PriceWebhookStandIn.price("https://www.falabella.com/falabella-cl/product/50200233/"
				+ "Perfume-Mujer-My-Way-Parfum-90Ml-Giorgio-Armani/50200233"), PriceWebhookStandIn.price(
				"https://www.falabella.com/falabella-cl/product/50268626/Perfume-Mujer-Divine-EDP-50-Ml-Jean-Paul-Gaultier/50268626"));
		// The Paris figure is the lower page price times nine, divided by ten in long arithmetic,
		// so any fraction is cut off: a lowest price of 10995 expects 98955 / 10 = 9895.
		long paris = Math.min(PriceWebhookStandIn.price("https://www.paris.cl/perfume-my-way-le-parfum-90-ml-231714999.html"),
				PriceWebhookStandIn.price("https://www.paris.cl/perfume-gaultier-divine-edp-mujer-50-ml-218382999.html")) * 9 / 10;
		// compareTo ignores the scale of the stored PriceStd, so 9895 matches 9895.00. Version
		// 1000519 must hold the Falabella minimum and version 1000518 the Paris one.
		assertEquals(0, BigDecimal.valueOf(falabella).compareTo(DB.getSQLValueBDEx(null,
				"SELECT PriceStd FROM M_ProductPrice WHERE M_PriceList_Version_ID=1000519 AND M_Product_ID=1000901")), pi.getSummary());
		assertEquals(0, BigDecimal.valueOf(paris).compareTo(DB.getSQLValueBDEx(null,
				"SELECT PriceStd FROM M_ProductPrice WHERE M_PriceList_Version_ID=1000518 AND M_Product_ID=1000901")), pi.getSummary());
	}
}
