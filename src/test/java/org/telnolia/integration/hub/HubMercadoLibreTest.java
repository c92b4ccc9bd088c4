package org.telnolia.integration.hub;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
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
		String seller = "1" + run;
		HubSalesFixture data = HubSalesFixture.create("MELI" + run, "A" + run, "B" + run);
		MercadoLibre.account(seller, "meli-token");
		MercadoLibre.sell("A" + run, 2, HubSalesFixture.clp(11900), HubSalesFixture.clp(0),
				OffsetDateTime.parse("2026-03-02T10:00:00Z"));
		MercadoLibre.sell("B" + run, 1, HubSalesFixture.clp(23800), HubSalesFixture.clp(3990),
				OffsetDateTime.parse("2026-03-03T10:00:00Z"));
		int id = HubSalesFixture.connection("MELI", "MARKETPLACE", "https://api.mercadolibre.com", "BEARER",
				data.settings().put("SellerID", seller).toString(), "meli-token", null, null);
		Timestamp from = Timestamp.valueOf("2026-03-01 00:00:00"), to = Timestamp.valueOf("2026-03-10 00:00:00");

		HubTypes.TestResult first = HubMercadoLibre.run(ctx, HubMercadoLibre.execution(ctx, id), from, to, _ -> {},
				HubMercadoLibreTest::get);
		assertEquals("OK", first.status, first.message);
		assertEquals(2, HubSalesFixture.orders("MercadoLibre:" + seller + ":%"));

		HubTypes.TestResult again = HubMercadoLibre.run(ctx, HubMercadoLibre.execution(ctx, id), from, to, _ -> {},
				HubMercadoLibreTest::get);
		assertEquals("Importación finalizada: 0 notas creadas, 2 omitidas y 0 fallidas.", again.message);
		assertEquals(2, HubSalesFixture.orders("MercadoLibre:" + seller + ":%"));
	}

	/** The connection's Bearer token against the stand-in, as HubMercadoLibre.read sends it to the API. */
	private static JSONObject get(String path) throws IOException {
		try {
			HttpResponse<String> reply = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(MercadoLibre.url() + path))
					.header("Authorization", "Bearer meli-token").GET().build(), HttpResponse.BodyHandlers.ofString());
			if (reply.statusCode() != 200)
				throw new IOException("HTTP " + reply.statusCode());
			return new JSONObject(reply.body());
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}
}
