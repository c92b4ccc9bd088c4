/*
 * Drives the ImportShopifyOrdersPOS process as the ERP runs it. importOrders registers the store
 * configuration as a list entry of the AJ_Shopify_Config reference and points the shipping product
 * setting at the fixture's product. It then runs the process with the fixture's document type,
 * price list, warehouse and sales rep over a fixed window. Each test first registers an app and
 * one order inside that window, then expects no process error and exactly one sales order
 * described as "Shopify: " plus the order id.
 */
package org.telnolia.integration.hub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.time.Instant;
import java.util.Map;

import org.compiere.process.ProcessInfo;
import org.compiere.util.CacheMgt;
import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.marketplaces.Shopify;

/** The earlier Shopify order import (ImportShopifyOrdersPOS), fetching over HTTPS from the store stand-in. */
class ImportShopifyOrdersPOSTest {

	@BeforeAll
	static void host() {
		Host.start();
	}

	/** Runs the import for the store configuration "OLD" + run over 2026-05-01 to 2026-05-03. */
	private static ProcessInfo importOrders(String run, HubSalesFixture data) {
		// Creates the reference only when no row of that name exists, so runs in one database
		// share it while each run adds its own list entry.
		DB.executeUpdateEx("INSERT INTO AD_Reference (AD_Reference_ID,Name,ValidationType,EntityType) SELECT ad_next_id('AD_Reference'),"
				+ "'AJ_Shopify_Config','L','U' WHERE NOT EXISTS (SELECT 1 FROM AD_Reference WHERE Name='AJ_Shopify_Config')", null);
		// The entry's Value and Name are the key passed as ShopifyConfig below; Description
		// carries the access token registered with the app, and Help the domain Shopify.domain()
		// gives.
		DB.executeUpdateEx("INSERT INTO AD_Ref_List (AD_Ref_List_ID,AD_Reference_ID,Value,Name,Description,Help,EntityType) SELECT"
				+ " ad_next_id('AD_Ref_List'),AD_Reference_ID,?,?,?,?,'U' FROM AD_Reference WHERE Name='AJ_Shopify_Config'",
				new Object[] { "OLD" + run, "OLD" + run, "shpat_" + run, Shopify.domain() }, null);
		DB.getSQLValueEx(null, "SELECT ad_set_sysconfig('SHOPIFY_SHIPPING_PRODUCT_ID', ?)", String.valueOf(data.shippingProduct));
		// The AD_SysConfig cache is reset so the process reads the shipping product id just
		// written, not a value cached from an earlier run.
		CacheMgt.get().reset("AD_SysConfig");
		return Host.runProcess("ImportShopifyOrdersPOS", 0, 0, Map.of("ShopifyConfig", "OLD" + run,
				"Date", HubSalesFixture.at("2026-05-01 00:00:00"), "Date_To", HubSalesFixture.at("2026-05-03 00:00:00"),
				"C_DocTypeTarget_ID", data.docType, "M_PriceList_ID", data.priceList, "M_Warehouse_ID", data.warehouse,
				"SalesRep_ID", data.salesRep));
	}

	@Test
	void importsTheStoreOrderIntoASalesOrder() {
		String run = String.valueOf(System.nanoTime() % 100_000_000);
		HubSalesFixture data = HubSalesFixture.create("OLD" + run, "O" + run);
		Shopify.app("app-" + run, "secret-" + run, "shpat_" + run);
		String order = Shopify.order("O" + run, 3, HubSalesFixture.clp(5000), "o" + run + "@example.com", Instant.parse("2026-05-02T10:00:00Z"));
		ProcessInfo pi = importOrders(run, data);
		assertFalse(pi.isError(), pi.getSummary());
		assertEquals(1, HubSalesFixture.orders("Shopify: " + order));
		// Three units at 5000 must give line net amounts summing to 15000 over the lines of the
		// order with this description and the fixture's partner.
		assertEquals(15000, DB.getSQLValueEx(null, "SELECT SUM(l.LineNetAmt) FROM C_OrderLine l JOIN C_Order o USING (C_Order_ID)"
				+ " WHERE o.Description=? AND o.C_BPartner_ID=?", "Shopify: " + order, data.partner));
	}

	@Test
	void importsAnOrderWhoseNameIsPartOfAnEarlierOrderNumber() {
		String run = String.valueOf(System.nanoTime() % 100_000_000);
		HubSalesFixture data = HubSalesFixture.create("OLD" + run, "O" + run);
		Shopify.app("app-" + run, "secret-" + run, "shpat_" + run);
		String order = Shopify.order("O" + run, 1, HubSalesFixture.clp(5000), "o" + run + "@example.com", Instant.parse("2026-05-02T10:00:00Z"));
		// a sales order of the store numbered like this order's name (#N) with one more digit (#N0)
		Host.save("C_Order", 0, Map.of("DocumentNo", "#" + Long.parseLong(order.substring(order.lastIndexOf('/') + 1)) % 100000 + "0",
				"C_DocTypeTarget_ID", data.docType, "C_DocType_ID", data.docType, "IsSOTrx", true, "C_BPartner_ID", data.partner,
				"M_PriceList_ID", data.priceList, "M_Warehouse_ID", data.warehouse, "SalesRep_ID", data.salesRep,
				"DateOrdered", HubSalesFixture.at("2026-05-01 00:00:00"), "DatePromised", HubSalesFixture.at("2026-05-01 00:00:00")));
		ProcessInfo pi = importOrders(run, data);
		assertFalse(pi.isError(), pi.getSummary());
		assertEquals(1, HubSalesFixture.orders("Shopify: " + order));
	}
}
