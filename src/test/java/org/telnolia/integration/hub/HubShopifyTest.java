package org.telnolia.integration.hub;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Timestamp;
import java.time.Instant;

import org.compiere.util.Env;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telnolia.process.commercial.NewImportShopifyOrdersPOS;

import standin.Host;
import standin.marketplaces.Shopify;

class HubShopifyTest {

	@BeforeAll
	static void host() {
		Host.start();
	}

	@Test
	void importsStoreOrdersOnceIntoSalesOrders() {
		String run = String.valueOf(System.currentTimeMillis() % 100_000_000);
		HubSalesFixture data = HubSalesFixture.create("SHOP" + run, "S" + run);
		Shopify.app("app-" + run, "secret-" + run, "shpat_" + run);
		String first = Shopify.order("S" + run, 2, HubSalesFixture.clp(11900), "a" + run + "@example.com",
				Instant.parse("2026-04-02T10:00:00Z"));
		String second = Shopify.order("S" + run, 1, HubSalesFixture.clp(11900), "b" + run + "@example.com",
				Instant.parse("2026-04-03T10:00:00Z"));
		int id = HubSalesFixture.connection("SHOPIFY", "ECOMMERCE", "https://store-" + run + ".myshopify.com", "BEARER",
				data.settings().toString(), "shpat_" + run, null, null);
		Timestamp from = Timestamp.valueOf("2026-04-01 00:00:00"), to = Timestamp.valueOf("2026-04-10 00:00:00");

		HubTypes.TestResult result = HubShopify.run(Env.getCtx(), id, from, to, HubShopifyTest::importer);
		assertEquals("OK", result.status, result.message);
		assertEquals(1, HubSalesFixture.orders("Shopify: " + first));
		assertEquals(1, HubSalesFixture.orders("Shopify: " + second));

		HubTypes.TestResult again = HubShopify.run(Env.getCtx(), id, from, to, HubShopifyTest::importer);
		assertEquals("OK", again.status, again.message);
		assertEquals(1, HubSalesFixture.orders("Shopify: " + first));
	}

	/** The import as the hub runs it, its GraphQL request sent to the store stand-in with the connection's token. */
	private static NewImportShopifyOrdersPOS importer() {
		return new NewImportShopifyOrdersPOS() {
			@Override
			protected HttpResponse<String> sendShopifyGraphQLRequest(HttpClient http, String url, String body)
					throws Exception {
				String token = org.compiere.util.DB.getSQLValueStringEx(null, "SELECT a.AccessToken FROM AJ_APIAuthentication a "
						+ "JOIN AJ_HubConnection c USING (AJ_APIAuthentication_ID) WHERE c.BaseURL=?",
						"https://" + URI.create(url).getHost());
				return http.send(HttpRequest.newBuilder(URI.create(Shopify.url() + URI.create(url).getPath()))
						.header("Content-Type", "application/json").header("X-Shopify-Access-Token", token)
						.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
			}
		};
	}
}
