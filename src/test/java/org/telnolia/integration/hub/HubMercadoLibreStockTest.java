package org.telnolia.integration.hub;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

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
		int product = DB.getSQLValueEx(null, "SELECT M_Product_ID FROM M_Product WHERE Value=?", "K" + run);
		// 12 on hand, 5 of them reserved for open orders: 7 can be sold.
		HubSalesFixture.sql("INSERT INTO M_Storage (M_Storage_ID,AD_Client_ID,AD_Org_ID,M_Locator_ID,M_Product_ID,M_AttributeSetInstance_ID,"
				+ "QtyOnHand,QtyReserved,QtyOrdered) VALUES (?,?,?,100,?,0,12,5,0)", HubSalesFixture.next("M_Storage"), Host.AD_CLIENT_ID, Host.AD_ORG_ID, product);
		MercadoLibre.account(seller, "meli-token");
		String item = MercadoLibre.listing("K" + run, 40);
		int id = HubSalesFixture.connection("MELI", "MARKETPLACE", "https://api.mercadolibre.com", "BEARER",
				data.settings().put("SellerID", seller).toString(), "meli-token", null, null);

		HubMercadoLibreStock.Plan plan = HubMercadoLibreStock.prepare(Env.getCtx(), id, data.warehouse, "", _ -> {},
				(ctx, connection) -> HubMercadoLibreStockTest::request);
		HubMercadoLibreStock.publish(Env.getCtx(), plan, _ -> {}, (ctx, connection) -> HubMercadoLibreStockTest::request);
		assertEquals(7, MercadoLibre.availableQuantity(item));
	}

	/** The connection's Bearer call against the stand-in, as the authorized Api sends it. */
	private static HubMercadoLibreStock.Response request(String path, org.json.JSONObject body, String version)
			throws IOException {
		try {
			HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(MercadoLibre.url() + path))
					.header("Authorization", "Bearer meli-token").header("Content-Type", "application/json");
			request = body == null ? request.GET() : request.PUT(HttpRequest.BodyPublishers.ofString(body.toString()));
			HttpResponse<String> reply = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
			return new HubMercadoLibreStock.Response(reply.statusCode(), reply.headers().firstValue("x-version").orElse(""),
					reply.body());
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}
}
