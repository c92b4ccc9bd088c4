/*
 * Publishes a product's sellable warehouse stock to a Shopify store location: storage quantities
 * are stored, the Shopify app and variant are set up, a STOCK connection is created, and a plan is
 * prepared and published, expecting on hand minus reserved at the location.
 */
package org.telnolia.integration.hub;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;

import org.compiere.util.DB;
import org.compiere.util.Env;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.marketplaces.Shopify;

class HubShopifyStockTest {

	@BeforeAll
	static void host() {
		Host.start();
	}

	@Test
	void publishesTheWarehouseStockToTheStoreLocation() throws IOException {
		String run = String.valueOf(System.currentTimeMillis() % 100_000_000);
		String location = "gid://shopify/Location/" + run;
		HubSalesFixture.create("SHST" + run, "T" + run);
		int product = DB.getSQLValueEx(null, "SELECT M_Product_ID FROM M_Product WHERE Value=?", "T" + run);
		// 20 on hand, 6 reserved: 14 available to sell.
		HubSalesFixture.sql("INSERT INTO M_Storage (M_Storage_ID,AD_Client_ID,AD_Org_ID,M_Locator_ID,M_Product_ID,M_AttributeSetInstance_ID,"
				+ "QtyOnHand,QtyReserved,QtyOrdered) VALUES (?,?,?,100,?,0,20,6,0)", HubSalesFixture.next("M_Storage"),
				Host.AD_CLIENT_ID, Host.AD_ORG_ID, product);
		// The access token here must equal the one stored in the connection below.
		Shopify.app("stock-" + run, "secret-" + run, "shpat_stock" + run);
		Shopify.variant("T" + run, location, 3);
		// Settings select the STOCK integration, the warehouse, the location, the "available"
		// quantity and the one SKU to publish.
		int id = HubSalesFixture.connection("SHOPIFY", "ECOMMERCE", "https://stock-" + run + ".myshopify.com", "BEARER",
				new JSONObject().put("IntegrationType", "STOCK").put("ApiVersion", "2026-10").put("M_Warehouse_ID", 100)
						.put("LocationId", location).put("QuantityName", "available")
						.put("SelectedSkus", new JSONArray().put("T" + run)).toString(), "shpat_stock" + run, null, null);

		// prepare is called with null as its last argument.
		HubShopifyStockPublish.Plan plan = HubShopifyStockPublish.prepare(Env.getCtx(), id, null);
		HubShopifyStockPublish.publish(Env.getCtx(), plan);
		// Available is 20 on hand minus 6 reserved, which gives 14.
		assertEquals(14, Shopify.quantity("T" + run, location, "available"));
	}
}
