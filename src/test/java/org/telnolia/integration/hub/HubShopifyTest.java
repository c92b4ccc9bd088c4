/*
 * Tests the hub's Shopify order import and the two ways a store gets its access: authorizing a
 * saved OAuth connection, and an install opened from the store's admin. Each test first registers
 * an app (and, for the import, orders) through the Shopify class. It then drives the hub classes
 * and checks the database or the returned grant. centralApp writes process-wide system properties
 * that the OAuth and install tests depend on.
 */
package org.telnolia.integration.hub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.time.Instant;

import org.compiere.util.Env;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.marketplaces.Shopify;

class HubShopifyTest {

	@BeforeAll
	static void host() {
		Host.start();
	}

	@Test
	void importsStoreOrdersOnceIntoSalesOrders() {
		// A per-run suffix. The milliseconds modulo 100_000_000 keep at most eight digits, so
		// 1712345678901 gives 45678901. Fixture codes, credentials, emails and the store host all
		// carry it, so rows left by earlier runs in the same database do not collide.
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

		// After the first run, each order is looked up by its description, "Shopify: " plus the id
		// Shopify.order returned, and must exist exactly once.
		HubTypes.TestResult result = HubShopify.run(Env.getCtx(), id, from, to);
		assertEquals("OK", result.status, result.message);
		assertEquals(1, HubSalesFixture.orders("Shopify: " + first));
		assertEquals(1, HubSalesFixture.orders("Shopify: " + second));

		// A second run over the same window must still report OK and leave the count at one,
		// showing that orders already created are not created again.
		HubTypes.TestResult again = HubShopify.run(Env.getCtx(), id, from, to);
		assertEquals("OK", again.status, again.message);
		assertEquals(1, HubSalesFixture.orders("Shopify: " + first));
	}

	/** A store saved with the server's central app (EUREKA_SHOPIFY_*), authorized by its owner at Shopify. */
	@Test
	void oauthAuthorizationStoresTheStoreTokens() {
		String run = centralApp();
		HubTypes.Connection connection = new HubTypes.Connection();
		connection.name = "OAuth " + run;
		connection.provider = "SHOPIFY";
		connection.category = "ECOMMERCE";
		connection.environment = "PROD";
		connection.baseUrl = "https://oauth-" + run + ".myshopify.com";
		connection.authType = "OAUTH";
		// Saved with empty Secrets, so the credentials checked below can only come from the
		// authorization flow.
		int id = new HubService().save(Env.getCtx(), connection, new HubTypes.Secrets());

		// begin gives the pending authorization with its url; Shopify.authorize answers that url
		// as the owner's approval would, and complete stores the resulting tokens on the
		// connection.
		HubShopifyOAuth.Pending pending = HubShopifyOAuth.begin(Env.getCtx(), id);
		HubShopifyOAuth.complete(pending, Shopify.authorize(pending.url));
		assertTrue(new HubService().credentialsConfigured(Env.getCtx(), id));
	}

	/** The app opened from a store's admin and approved there gives a grant for that store. */
	@Test
	void appInstallGivesAGrantForTheStore() {
		String shop = "install-" + centralApp() + ".myshopify.com";
		// The app the hub's settings hold, when the hub administrator stored one, comes before the deployment's.
		HubShopifySettings.App app = HubShopifySettings.app();
		Shopify.app(app.clientId(), app.secret(), "shpat_" + shop);
		HubShopifyInstall.Attempt attempt = HubShopifyInstall.begin(Shopify.launch(shop));
		assertEquals(shop, HubShopifyInstall.complete(attempt, Shopify.authorize(attempt.url())).shop());
	}

	/** The server's central app, as its deployment settings give it, registered at Shopify. */
	private static String centralApp() {
		String run = String.valueOf(System.nanoTime() % 100_000_000);
		// System properties stay set for the rest of the JVM, and each call overwrites all three,
		// so later tests see the latest run's values.
		System.setProperty("EUREKA_SHOPIFY_CLIENT_ID", "central-" + run);
		System.setProperty("EUREKA_SHOPIFY_CLIENT_SECRET", "central-secret-" + run);
		System.setProperty("EUREKA_SHOPIFY_CALLBACK_URL", "https://eureka.example.com/integrations/oauth/shopify/callback");
		Shopify.app("central-" + run, "central-secret-" + run, "shpat_central" + run);
		return run;
	}
}
