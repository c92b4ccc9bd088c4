/*
 * Imports two Paris sub-orders into sales orders and checks that a rerun reports both as
 * duplicates. The seller, with its key, is registered before the sub-orders and the connection
 * that uses them.
 */
package org.telnolia.integration.hub;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.UUID;

import org.compiere.util.Env;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.marketplaces.Paris;

class HubParisTest {

	@BeforeAll
	static void host() {
		Host.start();
	}

	@Test
	void importsSubOrdersOnceIntoSalesOrders() {
		String run = String.valueOf(System.currentTimeMillis() % 100_000_000);
		// The Paris seller id is a random UUID, unique per run.
		String seller = UUID.randomUUID().toString();
		HubSalesFixture data = HubSalesFixture.create("PARIS" + run, "P" + run);
		Paris.seller(seller, "key-" + run);
		// Sub-orders dated 2 and 3 May, inside the 1–10 May window.
		String first = Paris.subOrder(seller, "P" + run, 2, HubSalesFixture.clp(9990), HubSalesFixture.clp(3990),
				OffsetDateTime.parse("2026-05-02T12:00:00Z"));
		String second = Paris.subOrder(seller, "P" + run, 1, HubSalesFixture.clp(9990), HubSalesFixture.clp(0),
				OffsetDateTime.parse("2026-05-03T12:00:00Z"));
		// The seller id is stored under "SellerId", with that capitalisation, in the settings.
		int id = HubSalesFixture.connection("PARIS", "MARKETPLACE", "https://api-developers.ecomm.cencosud.com", "APIKEY",
				data.settings().put("SellerId", seller).toString(), null, "key-" + run, null);
		LocalDate from = LocalDate.parse("2026-05-01"), to = LocalDate.parse("2026-05-10");

		HubTypes.TestResult result = HubParis.run(Env.getCtx(), id, from, to, _ -> {});
		assertEquals("OK", result.status, result.message);
		// Each sub-order number appears in exactly one sales order description.
		assertEquals(1, HubSalesFixture.orders("Paris paris.cl: " + first));
		assertEquals(1, HubSalesFixture.orders("Paris paris.cl: " + second));

		HubTypes.TestResult again = HubParis.run(Env.getCtx(), id, from, to, _ -> {});
		// The rerun message also reports how many freight charges were left out for review, here
		// 0.
		assertEquals("Paris: 2 consultadas, 0 creadas, 2 duplicadas, 0 omitidas por estado y 0 fallidas. "
				+ "Flete omitido para revisión: 0.", again.message);
	}
}
