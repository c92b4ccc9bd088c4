/*
 * Checks that HubWalmart.run turns a seller's orders into sales orders only once. Two orders in
 * the window, one with shipping 2990 and one with none, are imported and then imported again. The
 * first run must give one sales order per order, found by "Walmart: " plus its id; the second must
 * count both as duplicates.
 */
package org.telnolia.integration.hub;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Instant;
import java.time.LocalDate;

import org.compiere.util.Env;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.marketplaces.Walmart;

class HubWalmartTest {

	@BeforeAll
	static void host() {
		Host.start();
	}

	@Test
	void importsOrdersOnceIntoSalesOrders() {
		String run = String.valueOf(System.currentTimeMillis() % 100_000_000);
		HubSalesFixture data = HubSalesFixture.create("WALM" + run, "W" + run);
		Walmart.seller("client" + run, "secret-" + run);
		String first = Walmart.order("client" + run, "W" + run, 2, HubSalesFixture.clp(12990), HubSalesFixture.clp(2990),
				Instant.parse("2026-07-02T15:00:00Z"));
		String second = Walmart.order("client" + run, "W" + run, 1, HubSalesFixture.clp(12990), HubSalesFixture.clp(0),
				Instant.parse("2026-07-03T15:00:00Z"));
		int id = HubSalesFixture.connection("WALMART", "MARKETPLACE", "https://marketplace.walmartapis.com", "BASIC",
				data.settings().toString(), null, "secret-" + run, "client" + run);
		LocalDate from = LocalDate.parse("2026-07-01"), to = LocalDate.parse("2026-07-10");

		// The last argument is a callback that ignores whatever it is given.
		HubTypes.TestResult result = HubWalmart.run(Env.getCtx(), id, from, to, _ -> {});
		assertEquals("OK", result.status, result.message);
		assertEquals(1, HubSalesFixture.orders("Walmart: " + first));
		assertEquals(1, HubSalesFixture.orders("Walmart: " + second));

		HubTypes.TestResult again = HubWalmart.run(Env.getCtx(), id, from, to, _ -> {});
		// The summary must count both fetched orders as duplicates and none as created, skipped or
		// failed, which shows that the second run added nothing.
		assertEquals("Walmart: 2 consultados, 0 creados, 2 duplicados, 0 omitidos y 0 fallidos.", again.message);
	}
}
