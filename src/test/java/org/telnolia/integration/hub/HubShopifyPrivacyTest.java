/*
 * Checks Shopify's customer redaction notice: the hub's app settings are stored, a body is signed
 * with the app secret and delivered twice with the same event id, and exactly one
 * AJ_ShopifyPrivacyRequest row must result whose encrypted request decrypts to the original
 * payload.
 */
package org.telnolia.integration.hub;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.compiere.util.DB;
import org.compiere.util.SecureEngine;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

class HubShopifyPrivacyTest {

	@BeforeAll
	static void host() {
		Host.start();
	}

	/** Shopify's signed customer redaction, delivered twice, is kept once and encrypted. */
	@Test
	void signedRedactionIsKeptOnceEncrypted() {
		String run = String.valueOf(System.nanoTime() % 100_000_000);
		// The central Shopify app as the hub's global settings store it (client 0, secret encrypted).
		DB.getSQLValueEx(null, "SELECT ad_set_sysconfig('EUREKA_HUB_SHOPIFY_CLIENT_ID', ?)", "app-" + run);
		// The stored secret is encrypted, while the signature below uses the plain secret, so
		// receive must decrypt it to verify.
		DB.getSQLValueEx(null, "SELECT ad_set_sysconfig('EUREKA_HUB_SHOPIFY_CLIENT_SECRET_ENCRYPTED', ?)",
				SecureEngine.encrypt("secret-" + run));
		DB.getSQLValueEx(null, "SELECT ad_set_sysconfig('EUREKA_HUB_SHOPIFY_CALLBACK_URL', ?)",
				"https://eureka.example.com/integrations/oauth/shopify/callback");
		String shop = "store-" + run + ".myshopify.com";
		// shop_id is the run number plus one; the customer email is what the test reads back after
		// decryption.
		byte[] body = new JSONObject().put("shop_id", Long.parseLong(run) + 1).put("shop_domain", shop)
				.put("customer", new JSONObject().put("id", 7).put("email", "c" + run + "@example.com"))
				.put("orders_to_redact", new JSONArray().put(1001)).toString().getBytes(StandardCharsets.UTF_8);
		// The HMAC is Base64-encoded as Shopify's signature header carries it.
		String signature = Base64.getEncoder().encodeToString(HubShopifyOAuth.hmac("secret-" + run, body));

		for (int i = 0; i < 2; i++)
			HubShopifyPrivacy.receive(body, signature, "customers/redact", shop, "event-" + run);
		assertEquals(1, DB.getSQLValueEx(null, "SELECT count(*) FROM AJ_ShopifyPrivacyRequest WHERE ShopDomain=?", shop));
		// Resolved IS NULL picks the open request, whose stored text decrypts back to the JSON
		// body.
		String details = SecureEngine.decrypt(DB.getSQLValueStringEx(null,
				"SELECT RequestEncrypted FROM AJ_ShopifyPrivacyRequest WHERE ShopDomain=? AND Resolved IS NULL", shop));
		assertEquals("c" + run + "@example.com", new JSONObject(details).getJSONObject("customer").getString("email"));
	}
}
