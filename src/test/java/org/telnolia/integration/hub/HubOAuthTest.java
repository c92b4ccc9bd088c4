/*
 * Tests the guards around the connectors: the OAuth authorization is tied to its state and carries
 * a code challenge, and HubHttp refuses plain http, hosts outside the provider, a Shopify base
 * with a path, loopback and private destinations and paths with "..".
 */
package org.telnolia.integration.hub;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;

import org.compiere.util.Env;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

class HubOAuthTest {

	@BeforeAll
	static void host() {
		Host.start();
	}

	@Test
	void authorizationIsBoundToItsState() {
		int id = HubSalesFixture.connection("MELI", "MARKETPLACE", "https://api.mercadolibre.com", "OAUTH",
				new JSONObject().put("SellerID", "777").toString(), null, "meli-app", null);
		HubOAuth.Pending pending = HubOAuth.begin(Env.getCtx(), id);
		// The client id in the URL comes from the key stored in the credential, here "meli-app".
		assertTrue(pending.url.startsWith("https://auth.mercadolibre.cl/authorization?response_type=code&client_id=meli-app"),
				pending.url);
		// The state and a code challenge both appear in the query.
		assertTrue(pending.url.contains("&state=" + pending.state + "&code_challenge="), pending.url);

		// A different state, a null state or a blank code each raise SecurityException.
		assertThrows(SecurityException.class, () -> HubOAuth.complete(pending, pending.state + "x", "code"));
		assertThrows(SecurityException.class, () -> HubOAuth.complete(pending, null, "code"));
		assertThrows(SecurityException.class, () -> HubOAuth.complete(pending, pending.state, " "));
	}

	@Test
	void connectorsReachOnlyPublicHttpsHosts() {
		// Plain http is refused for a provider base URL.
		assertThrows(IllegalArgumentException.class, () -> HubHttp.base("http://api.mercadolibre.com", "MELI"));
		// A host outside MercadoLibre's is refused for that provider.
		assertThrows(IllegalArgumentException.class, () -> HubHttp.base("https://evil.example.com", "MELI"));
		// A Shopify base URL with a path is refused.
		assertThrows(IllegalArgumentException.class, () -> HubHttp.base("https://shop.myshopify.com/admin", "SHOPIFY"));
		// Loopback and private addresses are refused with either flag value shown.
		assertThrows(IllegalArgumentException.class, () -> HubHttp.destination(URI.create("https://127.0.0.1"), true));
		assertThrows(IllegalArgumentException.class, () -> HubHttp.destination(URI.create("https://10.1.2.3"), false));
		// A path climbing with ".." is refused.
		assertThrows(IllegalArgumentException.class, () -> HubHttp.path("/orders/../users"));
	}
}
