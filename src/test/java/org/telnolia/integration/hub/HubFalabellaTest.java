/*
 * Imports two Falabella orders into sales orders and checks that a second run over the same date
 * window creates none. Setup order matters: master data, the seller account, the orders and then
 * the connection that uses the seller's key and email.
 */
package org.telnolia.integration.hub;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.time.LocalDateTime;

import org.compiere.util.Env;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.marketplaces.Falabella;

class HubFalabellaTest {

	@BeforeAll
	static void host() {
		Host.start();
	}

	@Test
	void importsOrdersOnceIntoSalesOrders() {
		String run = String.valueOf(System.currentTimeMillis() % 100_000_000);
		// One SKU is created, and both orders use it.
		HubSalesFixture data = HubSalesFixture.create("FALA" + run, "F" + run);
		Falabella.seller("seller" + run + "@example.com", "key-" + run);
		// Orders fall on 2 and 3 June, inside the 1–10 June window used below.
		String first = Falabella.order("seller" + run + "@example.com", "F" + run, 2, HubSalesFixture.clp(14990),
				HubSalesFixture.clp(2990), LocalDateTime.parse("2026-06-02T09:00:00"));
		String second = Falabella.order("seller" + run + "@example.com", "F" + run, 1, HubSalesFixture.clp(14990),
				HubSalesFixture.clp(0), LocalDateTime.parse("2026-06-03T09:00:00"));
		// The API key and the seller email go into the credential; SellerCode is added to the
		// fixture's settings.
		int id = HubSalesFixture.connection("FALABELLA", "MARKETPLACE", "https://sellercenter-api.falabella.com", "APIKEY",
				data.settings().put("SellerCode", "SC" + run).toString(), null, "key-" + run, "seller" + run + "@example.com");
		LocalDate from = LocalDate.parse("2026-06-01"), to = LocalDate.parse("2026-06-10");

		// The progress consumer ignores its input.
		HubTypes.TestResult result = HubFalabella.run(Env.getCtx(), id, from, to, _ -> {});
		assertEquals("OK", result.status, result.message);
		// Each order's Falabella number appears in exactly one sales order description.
		assertEquals(1, HubSalesFixture.orders("Falabella: " + first));
		assertEquals(1, HubSalesFixture.orders("Falabella: " + second));

		HubTypes.TestResult again = HubFalabella.run(Env.getCtx(), id, from, to, _ -> {});
		// On the rerun both fetched orders count as duplicates and nothing is created or fails.
		assertEquals("Falabella: 2 consultados, 0 creados, 2 duplicados, 0 omitidos por estado y 0 fallidos.", again.message);
	}
}
