/*
 * Follows a signed Shopify order notice from receipt to import. store saves a BEARER connection
 * with AutoImport and a webhook base URL, keeping the access token and the webhook secret in its
 * secrets. The test signs a body with that secret and hands the same delivery to
 * HubShopifyWebhook.receive twice, expecting one queued AJ_HubWebhook row. processNext then
 * handles that row with HubShopify::runOrder, marks it DONE and leaves one sales order.
 */
package org.telnolia.integration.hub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.UUID;

import org.compiere.util.DB;
import org.compiere.util.Env;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.marketplaces.Shopify;

class HubShopifyWebhookTest {

	@BeforeAll
	static void host() {
		Host.start();
	}

	/** A store saved in the hub with automatic import; Shopify's signed order notice, delivered twice. */
	@Test
	void signedOrderNoticeIsQueuedOnceAndImported() {
		String run = String.valueOf(System.nanoTime() % 100_000_000);
		int id = store(run);
		String gid = Shopify.order("H" + run, 1, HubSalesFixture.clp(11900), "h" + run + "@example.com", Instant.now());
		// The key is read back from the saved SettingsJSON, because receive takes it as its first
		// argument to find the connection.
		String key = new JSONObject(DB.getSQLValueStringEx(null,
				"SELECT SettingsJSON FROM AJ_HubConnection WHERE AJ_HubConnection_ID=?", id)).getString("WebhookKey");
		// The body carries only the numeric part of the order id, the text after the last '/', so
		// an id ending in "/123" becomes {"id":123}.
		byte[] body = new JSONObject().put("id", Long.parseLong(gid.substring(gid.lastIndexOf('/') + 1))).toString()
				.getBytes(StandardCharsets.UTF_8);
		// The signature is the Base64 HMAC of the exact body bytes under "whsec-" + run, the value
		// store saved as secrets.password.
		String signature = Base64.getEncoder().encodeToString(HubShopifyOAuth.hmac("whsec-" + run, body));
		String delivery = UUID.randomUUID().toString();
		// The same delivery id is sent twice, and the count below must stay at one.
		for (int i = 0; i < 2; i++)
			HubShopifyWebhook.receive(key, delivery, "store-" + run + ".myshopify.com", "orders/create", signature, body);
		assertEquals(1, DB.getSQLValueEx(null, "SELECT count(*) FROM AJ_HubWebhook WHERE AJ_HubConnection_ID=?", id));

		// The worker's run (processNext) limited to this store's notices.
		assertTrue(HubShopifyWebhook.processNext(id, HubShopify::runOrder));
		assertEquals("DONE", DB.getSQLValueStringEx(null, "SELECT Result FROM AJ_HubWebhook WHERE AJ_HubConnection_ID=?", id));
		assertEquals(1, HubSalesFixture.orders("Shopify: " + gid));
	}

	/** A Shopify store with automatic import, saved as the hub's administrator does. */
	static int store(String run) {
		HubSalesFixture data = HubSalesFixture.create("WH" + run, "H" + run);
		Shopify.app("app-" + run, "secret-" + run, "shpat_" + run);
		HubTypes.Connection connection = new HubTypes.Connection();
		connection.name = "Tienda " + run;
		connection.provider = "SHOPIFY";
		connection.category = "ECOMMERCE";
		connection.environment = "PROD";
		connection.baseUrl = "https://store-" + run + ".myshopify.com";
		connection.authType = "BEARER";
		connection.timeout = 10000;
		connection.settings = data.settings().put("AutoImport", true).put("WebhookBaseUrl", "https://eureka.example.com").toString();
		HubTypes.Secrets secrets = new HubTypes.Secrets();
		secrets.accessToken = "shpat_" + run;
		// password holds the webhook secret the test signs with above.
		secrets.password = "whsec-" + run;
		return new HubService().save(Env.getCtx(), connection, secrets);
	}
}
