/*
 * Imports two confirmed Somos Lokal sub-orders into sales orders and checks that a rerun over the
 * same window creates none. It uses a price list without tax included and builds its settings by
 * hand, adding the partner and the maker id to the usual profile keys.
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
import standin.marketplaces.Lokal;

class HubLokalTest {

	@BeforeAll
	static void host() {
		Host.start();
	}

	@Test
	void importsConfirmedSubOrdersOnceIntoSalesOrders() {
		Properties ctx = Env.getCtx();
		String run = String.valueOf(System.currentTimeMillis() % 100_000_000);
		// The maker id is a digit string so it fits a numeric identifier.
		String maker = "9" + run;
		// Passing false builds a price list whose IsTaxIncluded is N.
		HubSalesFixture data = HubSalesFixture.create("LOKAL" + run, false, "L" + run);
		Lokal.maker(maker, "lokal-" + run);
		String first = Lokal.subOrder(maker, "L" + run, 3, HubSalesFixture.clp(5000), OffsetDateTime.parse("2026-07-02T15:00:00Z"));
		String second = Lokal.subOrder(maker, "L" + run, 1, HubSalesFixture.clp(5000), OffsetDateTime.parse("2026-07-03T15:00:00Z"));
		// The bearer token "lokal-" plus the run goes into the credential's access token; these
		// settings carry C_BPartner_ID and MakerID and no shipping product.
		int id = HubSalesFixture.connection("LOKAL", "MARKETPLACE", "https://api.somoslokal.cl", "BEARER",
				new JSONObject().put("C_DocTypeTarget_ID", data.docType).put("M_PriceList_ID", data.priceList)
						.put("M_Warehouse_ID", data.warehouse).put("SalesRep_ID", data.salesRep).put("C_BPartner_ID", data.partner)
						.put("MakerID", maker).toString(), "lokal-" + run, null, null);
		// The window covers both sub-orders, dated 2 and 3 July.
		Timestamp from = Timestamp.valueOf("2026-07-01 00:00:00"), to = Timestamp.valueOf("2026-07-10 00:00:00");

		HubTypes.TestResult result = HubLokal.run(ctx, id, from, to, _ -> {});
		assertEquals("OK", result.status, result.message);
		// Each sub-order number appears in exactly one sales order description.
		assertEquals(1, HubSalesFixture.orders("Somos Lokal · pedido " + first));
		assertEquals(1, HubSalesFixture.orders("Somos Lokal · pedido " + second));

		HubTypes.TestResult again = HubLokal.run(ctx, id, from, to, _ -> {});
		// The rerun reports both sub-orders as omitted and none created or failed.
		assertEquals("Somos Lokal: 0 notas creadas, 2 omitidas y 0 fallidas.", again.message);
	}
}
