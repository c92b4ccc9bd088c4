package org.telnolia.integration.hub;

import static org.junit.jupiter.api.Assertions.assertEquals;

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

		HubTypes.TestResult result = HubShopify.run(Env.getCtx(), id, from, to);
		assertEquals("OK", result.status, result.message);
		assertEquals(1, HubSalesFixture.orders("Shopify: " + first));
		assertEquals(1, HubSalesFixture.orders("Shopify: " + second));

		HubTypes.TestResult again = HubShopify.run(Env.getCtx(), id, from, to);
		assertEquals("OK", again.status, again.message);
		assertEquals(1, HubSalesFixture.orders("Shopify: " + first));
	}
}
