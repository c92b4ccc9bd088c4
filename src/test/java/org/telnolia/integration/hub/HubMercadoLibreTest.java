/*
 * Imports two paid MercadoLibre sales into sales orders and checks that a rerun creates none. The
 * connection is authorized through the OAuth begin and complete flow before the first run.
 */
package org.telnolia.integration.hub;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.util.Properties;

import org.compiere.util.Env;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.marketplaces.MercadoLibre;

class HubMercadoLibreTest {

	@BeforeAll
	static void host() {
		Host.start();
	}

	@Test
	void importsPaidSalesOnceIntoSalesOrders() {
		Properties ctx = Env.getCtx();
		String run = String.valueOf(System.currentTimeMillis() % 100_000_000);
		// A "1" prefix keeps this seller id apart from the stock test's "2" prefix for the same
		// clock value.
		String seller = "1" + run;
		HubSalesFixture data = HubSalesFixture.create("MELI" + run, "A" + run, "B" + run);
		MercadoLibre.account(seller, "");
		// Two sales on separate SKUs, dated 2 and 3 March, fall inside the import window.
		MercadoLibre.sell("A" + run, 2, HubSalesFixture.clp(11900), HubSalesFixture.clp(0),
				OffsetDateTime.parse("2026-03-02T10:00:00Z"));
		MercadoLibre.sell("B" + run, 1, HubSalesFixture.clp(23800), HubSalesFixture.clp(3990),
				OffsetDateTime.parse("2026-03-03T10:00:00Z"));
		int id = HubSalesFixture.connection("MELI", "MARKETPLACE", "https://api.mercadolibre.com", "OAUTH",
				data.settings().put("SellerID", seller).toString(), null, "meli-app", null);
		// The authorization URL goes to the account, whose code completes the exchange bound to
		// the pending state.
		HubOAuth.Pending pending = HubOAuth.begin(ctx, id);
		HubOAuth.complete(pending, pending.state, MercadoLibre.authorize(pending.url));
		Timestamp from = Timestamp.valueOf("2026-03-01 00:00:00"), to = Timestamp.valueOf("2026-03-10 00:00:00");

		HubTypes.TestResult first = HubMercadoLibre.run(ctx, id, from, to, _ -> {});
		assertEquals("OK", first.status, first.message);
		// The LIKE pattern counts every order whose description starts with this seller's prefix.
		assertEquals(2, HubSalesFixture.orders("MercadoLibre:" + seller + ":%"));

		HubTypes.TestResult again = HubMercadoLibre.run(ctx, id, from, to, _ -> {});
		// The rerun skips both sales as already imported.
		assertEquals("Importación finalizada: 0 notas creadas, 2 omitidas y 0 fallidas.", again.message);
		// The order count stays at 2 after the rerun.
		assertEquals(2, HubSalesFixture.orders("MercadoLibre:" + seller + ":%"));
	}
}
