package org.telnolia.integration.hub;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.compiere.process.ProcessInfo;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/** The marketplace order imports as the ERP menu runs them, with the dates a user enters. */
class MarketplaceMenuImportTest {

	@BeforeAll
	static void host() {
		Host.start();
	}

	/** Day 1 to day 31 is the longest window; day 1 to day 32 is refused (the menu's dates read as days). */
	@Test
	void falabellaMenuImportRefusesAWindowOverThirtyDays() {
		ProcessInfo pi = Host.runProcess("AJ_NewImportFalabellaOrdersPOS", 0, 0,
				Map.of("AJ_HubConnection_ID", 1, "FromDate", "2026-06-01", "ToDate", "2026-07-02"));
		assertEquals("Parámetros de importación Falabella inválidos.", pi.getSummary());
	}

	/** The menu entry runs the hub's Mercado Libre import on the connection, whose range rule then applies. */
	@Test
	void mercadoLibreMenuImportRunsTheHubImport() {
		String run = String.valueOf(System.nanoTime() % 100_000_000);
		HubSalesFixture data = HubSalesFixture.create("MM" + run, "M" + run);
		int id = HubSalesFixture.connection("MELI", "MARKETPLACE", "https://api.mercadolibre.com", "BEARER",
				data.settings().put("SellerID", "1" + run).toString(), "meli-token", null, null);
		ProcessInfo pi = Host.runProcess("AJ_ImportMercadoLibreOrders", 0, 0, Map.of("AJ_HubConnection_ID", id,
				"FromDate", HubSalesFixture.at("2026-03-01 00:00:00"), "ToDate", HubSalesFixture.at("2026-04-02 00:00:00")));
		assertEquals("Indica un rango válido de hasta 31 días.", pi.getSummary());
	}

	/** The menu entry runs the hub's Somos Lokal import on the connection, whose range rule then applies. */
	@Test
	void lokalMenuImportRunsTheHubImport() {
		String run = String.valueOf(System.nanoTime() % 100_000_000);
		HubSalesFixture data = HubSalesFixture.create("ML" + run, false, "L" + run);
		int id = HubSalesFixture.connection("LOKAL", "MARKETPLACE", "https://api.somoslokal.cl", "BEARER",
				new JSONObject().put("C_DocTypeTarget_ID", data.docType).put("M_PriceList_ID", data.priceList)
						.put("M_Warehouse_ID", data.warehouse).put("SalesRep_ID", data.salesRep).put("C_BPartner_ID", data.partner)
						.put("MakerID", "9" + run).toString(), "lokal-" + run, null, null);
		ProcessInfo pi = Host.runProcess("AJ_ImportLokalOrders", 0, 0, Map.of("AJ_HubConnection_ID", id,
				"FromDate", HubSalesFixture.at("2026-07-01 00:00:00"), "ToDate", HubSalesFixture.at("2026-08-02 00:00:00")));
		assertEquals("Indica un rango válido de hasta 31 días.", pi.getSummary());
	}
}
