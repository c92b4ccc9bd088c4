/*
 * Publishes a product's sellable warehouse stock to a MercadoLibre listing. The test stores
 * on-hand and reserved quantities, opens the listing, connects through the OAuth begin and
 * complete flow, then prepares a plan for the warehouse and publishes it, expecting on hand minus
 * reserved on the listing.
 */
package org.telnolia.integration.hub;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;

import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.marketplaces.MercadoLibre;

class HubMercadoLibreStockTest {

	@BeforeAll
	static void host() {
		Host.start();
	}

	@Test
	void publishesTheWarehouseStockToTheListing() throws IOException {
		String run = String.valueOf(System.currentTimeMillis() % 100_000_000);
		String seller = "2" + run;
		HubSalesFixture data = HubSalesFixture.create("MLS" + run, "K" + run);
		// The fixture's product is found by its SKU to attach the storage row.
		int product = DB.getSQLValueEx(null, "SELECT M_Product_ID FROM M_Product WHERE Value=?", "K" + run);
		// 12 on hand, 5 of them reserved for open orders: 7 can be sold.
		HubSalesFixture.sql("INSERT INTO M_Storage (M_Storage_ID,AD_Client_ID,AD_Org_ID,M_Locator_ID,M_Product_ID,M_AttributeSetInstance_ID,"
				+ "QtyOnHand,QtyReserved,QtyOrdered) VALUES (?,?,?,100,?,0,12,5,0)", HubSalesFixture.next("M_Storage"), Host.AD_CLIENT_ID, Host.AD_ORG_ID, product);
		// The seller id is a digit string prefixed so it differs from other tests' sellers in the
		// same run.
		MercadoLibre.account(seller, "");
		String item = MercadoLibre.listing("K" + run, 40);
		int id = HubSalesFixture.connection("MELI", "MARKETPLACE", "https://api.mercadolibre.com", "OAUTH",
				data.settings().put("SellerID", seller).toString(), null, "meli-app", null);
		// begin returns the authorization URL and state; the account's authorize yields the code
		// that complete exchanges, which must happen before any API call.
		HubOAuth.Pending pending = HubOAuth.begin(Env.getCtx(), id);
		HubOAuth.complete(pending, pending.state, MercadoLibre.authorize(pending.url));

		// An empty string filter and an ignoring progress consumer are passed.
		HubMercadoLibreStock.Plan plan = HubMercadoLibreStock.prepare(Env.getCtx(), id, data.warehouse, "", _ -> {});
		HubMercadoLibreStock.publish(Env.getCtx(), plan, _ -> {});
		// Sellable quantity is 12 on hand minus 5 reserved, which gives 7.
		assertEquals(7, MercadoLibre.availableQuantity(item));
	}
}
