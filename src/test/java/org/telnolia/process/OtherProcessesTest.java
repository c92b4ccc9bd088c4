package org.telnolia.process;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Map;

import org.compiere.model.MInOut;
import org.compiere.model.MInventory;
import org.compiere.model.MMovement;
import org.compiere.model.MOrder;
import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telnolia.model.ModelsFixture;

import standin.Host;
import standin.dtebox.DTEBoxStandIn;

/** Processes no other test runs: dispatch guide PDFs and offline stamps, and order lines from the order's script. */
class OtherProcessesTest {

	/**
	 * Folder where the processes write guide PDFs and XML; set once before the tests and read by
	 * the file checks.
	 */
	static Path export;

	@BeforeAll
	static void host() throws Exception {
		// Sets up the issuer data and returns the export folder.
		export = DTETestData.issuer();
	}

	/** A completed document of that table (SII 52 type) and folio. */
	static int guide(String table, int docType, String folio) {
		// Inventory guides also need warehouse 100; both kinds use the folio as their document
		// number.
		Map<String, Object> values = table.equals("M_Inventory") ? Map.of("C_DocType_ID", docType, "M_Warehouse_ID", 100,
				"MovementDate", LocalDate.now(), "DocumentNo", folio) : Map.of("C_DocType_ID", docType, "MovementDate", LocalDate.now(), "DocumentNo", folio);
		int id = Host.save(table, 0, values).get_ID();
		// Marked completed and processed directly, so the processes see a finished document
		// without running its workflow.
		DB.executeUpdateEx("UPDATE " + table + " SET DocStatus='CO', Processed='Y' WHERE " + table + "_ID=?", new Object[] { id }, null);
		return id;
	}

	/** A drafted sales order with that script text. */
	static int order(String script) {
		// nanoTime in the value gives each order a partner of its own.
		int partner = ModelsFixture.partner("S" + System.nanoTime());
		return Host.save("C_Order", 0, Map.ofEntries(Map.entry("C_DocTypeTarget_ID", ModelsFixture.docSOO),
				Map.entry("C_DocType_ID", ModelsFixture.docSOO), Map.entry("IsSOTrx", true), Map.entry("C_BPartner_ID", partner),
				Map.entry("C_BPartner_Location_ID", ModelsFixture.location), Map.entry("M_PriceList_ID", 100), Map.entry("M_Warehouse_ID", 100),
				Map.entry("DateOrdered", LocalDate.now()), Map.entry("DatePromised", LocalDate.now()), Map.entry("Script", script))).get_ID();
	}

	@Test
	void shipmentAndInventoryGuidesGetTheirPdfFromTheProvider() throws Exception {
		int shipment = DTETestData.shipment("701");
		// a customer shipment is saved only with its order
		DB.executeUpdateEx("UPDATE M_InOut SET C_Order_ID=? WHERE M_InOut_ID=?", new Object[] { order(""), shipment }, null);
		DTEBoxStandIn.hold("C", "Emitidos", DTETestData.dteXml(52, "701", 0));
		ProcessInfo pi = Host.runProcess("EKProcessGDExpressGetPDFInOut", MInOut.Table_ID, shipment, null);
		// The summary must match this exact text.
		assertEquals("Se obtiene url del PDF", pi.getSummary());
		assertTrue(DB.getSQLValueStringEx(null, "SELECT AJ_PDFGDE FROM M_InOut WHERE M_InOut_ID=?", shipment)
				.endsWith("/pdf/C_Emitidos_" + DTETestData.ISSUER + "_52_701.pdf"));

		// Document type 109, folio 702.
		int inventory = guide("M_Inventory", 109, "702");
		DTEBoxStandIn.hold("C", "Emitidos", DTETestData.dteXml(52, "702", 0));
		pi = Host.runProcess("EKProcessGDExpressGetPDFInventory", MInventory.Table_ID, inventory, null);
		assertFalse(pi.isError(), pi.getSummary());
		// Files are named T52F + folio + E + issuer.
		String name = "T52F702E" + DTETestData.ISSUER;
		// ISO-8859-1 maps each byte to one character, so the PDF header is read unchanged.
		assertTrue(new String(Files.readAllBytes(export.resolve(name + ".pdf")), "ISO-8859-1").startsWith("%PDF"));
		assertTrue(DB.getSQLValueStringEx(null, "SELECT AJ_PDFGDE FROM M_Inventory WHERE M_Inventory_ID=?", inventory)
				.endsWith("/pdf/" + name + ".pdf"));
	}

	/** The inventory guide's XML is written in the encoding its declaration names. */
	@Test
	void inventoryGuideXmlIsWrittenInItsDeclaredEncoding() throws Exception {
		// 'ñ' is one byte in ISO-8859-1 but two in UTF-8, so comparing bytes shows which encoding
		// was written.
		String xml = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>" + DTETestData.dteXml(52, "705", 0).replace("Prueba", "Compañía");
		DTEBoxStandIn.hold("C", "Emitidos", xml);
		ProcessInfo pi = Host.runProcess("EKProcessGDExpressGetPDFInventory", MInventory.Table_ID, guide("M_Inventory", 109, "705"), null);
		assertFalse(pi.isError(), pi.getSummary());
		assertArrayEquals(xml.getBytes(StandardCharsets.ISO_8859_1), Files.readAllBytes(export.resolve("T52F705E" + DTETestData.ISSUER + ".xml")));
	}

	@Test
	void offlineStampsOfInventoryAndMovementGuidesEndAtTheLicenceRefusal() {
		// Inventory (type 109) and movement (type 108) guides must both end in an error whose
		// summary is the licence refusal.
		ProcessInfo pi = Host.runProcess("EKProcessGenerateOfflineDTEInventory", MInventory.Table_ID, guide("M_Inventory", 109, "703"), null);
		assertTrue(pi.isError() && DTETestData.licenceRefusal(pi.getSummary()), pi.getSummary());
		pi = Host.runProcess("EKProcessGenerateOfflineDTEMovement", MMovement.Table_ID, guide("M_Movement", 108, "704"), null);
		assertTrue(pi.isError() && DTETestData.licenceRefusal(pi.getSummary()), pi.getSummary());
	}

	@Test
	void orderLinesAreCreatedFromTheScriptForPricedProducts() {
		// Tab-separated with a header line; the second line names a product that does not exist.
		int order = order("Codigo\tDescripcion\tCantidad\tPrecio\nP1\tTubo 2m\t3\t1.250\nNOEXISTE\tOtro\t1\t10");
		ProcessInfo pi = Host.runProcess("EKProcessCreateLinesFromScript", MOrder.Table_ID, order, null);
		// One line is created and one skipped.
		assertEquals("Se genera 1 línea(1 no generadas).", pi.getSummary());
		// 3 × 1250 = 3750, so the price "1.250" is read with the dot as a thousands separator.
		assertEquals(3750, DB.getSQLValueEx(null, "SELECT SUM(LineNetAmt) FROM C_OrderLine WHERE C_Order_ID=? AND M_Product_ID=?",
				order, ModelsFixture.product));
	}

	@Test
	void earlierShopifyImportRefusesAStoreWithoutDomain() {
		// Inserted only when missing, so repeated runs add no second reference.
		DB.executeUpdateEx("INSERT INTO AD_Reference (AD_Reference_ID,Name,ValidationType,EntityType) SELECT ad_next_id('AD_Reference'),"
				+ "'AJ_Shopify_Config','L','U' WHERE NOT EXISTS (SELECT 1 FROM AD_Reference WHERE Name='AJ_Shopify_Config')", null);
		String store = "T" + System.nanoTime();
		// The store entry carries only a token in its description and no domain.
		DB.executeUpdateEx("INSERT INTO AD_Ref_List (AD_Ref_List_ID,AD_Reference_ID,Value,Name,Description,EntityType)"
				+ " SELECT ad_next_id('AD_Ref_List'),AD_Reference_ID,?,?,'shpat_token','U' FROM AD_Reference WHERE Name='AJ_Shopify_Config'",
				new Object[] { store, store }, null);
		ProcessInfo pi = Host.runProcess("ImportShopifyOrdersPOS", 0, 0, Map.of("ShopifyConfig", store, "Date", LocalDate.now()));
		// The import must fail with the message about the missing domain or token.
		assertTrue(pi.isError() && pi.getSummary().contains("no tiene dominio o token"), pi.getSummary());
	}
}
