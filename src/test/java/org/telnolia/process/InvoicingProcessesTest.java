/*
 * Runs the sales and invoicing processes of client 11. The helpers build drafted orders of new
 * customers with one line of the fixture product, completed shipments and dollar price lists. Each
 * test creates its own order or invoice, runs one process on it, and checks quantities and amounts
 * through plain SQL. Several tests mark documents completed or reversed by direct update, so a
 * process finds them in that state without any document action. Some tests add units of measure
 * and conversions and reset the cache so the new conversions are seen.
 */
package org.telnolia.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.process.ProcessInfo;
import org.compiere.util.CacheMgt;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telnolia.model.ModelsFixture;

import standin.Host;

/** The sales and invoicing processes, each run on its own order or invoice. */
class InvoicingProcessesTest {

	@BeforeAll
	static void host() {
		ModelsFixture.load();
		// The fixture's sales invoice document type gets EK_SIICode '33' before any test runs.
		DB.executeUpdateEx("UPDATE C_DocType SET EK_SIICode='33' WHERE C_DocType_ID=?", new Object[] { ModelsFixture.docARI }, null);
	}

	/** A drafted sales order of a new customer with one line of the fixture product. */
	static int order(String customer, BigDecimal qty, BigDecimal price) {
		ModelsFixture.partner(customer);
		// Map.ofEntries is used because the order needs more than the ten pairs Map.of accepts.
		int id = Host.save("C_Order", 0, Map.ofEntries(Map.entry("C_DocTypeTarget_ID", ModelsFixture.docSOO),
				Map.entry("C_DocType_ID", ModelsFixture.docSOO), Map.entry("IsSOTrx", true),
				Map.entry("C_BPartner_ID", ModelsFixture.partner), Map.entry("C_BPartner_Location_ID", ModelsFixture.location),
				Map.entry("M_PriceList_ID", 100), Map.entry("C_Currency_ID", 228), Map.entry("C_PaymentTerm_ID", ModelsFixture.term),
				Map.entry("M_Warehouse_ID", 100), Map.entry("PaymentRule", "P"),
				Map.entry("DateOrdered", LocalDate.now()), Map.entry("DatePromised", LocalDate.now()))).get_ID();
		// List, standard and actual price are all set to the given price, so the line net amount
		// is quantity times price.
		Host.save("C_OrderLine", 0, Map.of("C_Order_ID", id, "M_Product_ID", ModelsFixture.product, "QtyEntered", qty,
				"QtyOrdered", qty, "PriceEntered", price, "PriceActual", price, "PriceList", price, "C_Tax_ID", ModelsFixture.tax,
				"C_UOM_ID", 100, "M_Warehouse_ID", 100));
		return id;
	}

	static int firstLine(String table, String parent, int parentId) {
		// Table and parent column names are joined into the SQL text, and MIN gives the line with
		// the lowest id.
		return DB.getSQLValueEx(null, "SELECT MIN(" + table + "_ID) FROM " + table + " WHERE " + parent + "=?", parentId);
	}

	@Test
	void unlinkClearsTheReferencesToAnInvoiceLine() {
		ModelsFixture.partner("UNLINK");
		int invoice = ModelsFixture.invoice(ModelsFixture.docARI, ModelsFixture.product, BigDecimal.ONE, BigDecimal.TEN, Map.of());
		int line = firstLine("C_InvoiceLine", "C_Invoice_ID", invoice);
		int credit = ModelsFixture.invoice(ModelsFixture.docARC, ModelsFixture.product, BigDecimal.ONE, BigDecimal.TEN, Map.of());
		int creditLine = firstLine("C_InvoiceLine", "C_Invoice_ID", credit);
		// The credit note line is made to reference the invoice line, which gives the unlink
		// process one reference to clear.
		DB.executeUpdateEx("UPDATE C_InvoiceLine SET Ref_InvoiceLine_ID=? WHERE C_InvoiceLine_ID=?", new Object[] { line, creditLine }, null);
		ProcessInfo pi = Host.runProcess("EKProcessUnlinkInvoiceLineRefs", MInvoiceLine.Table_ID, line, Map.of());
		assertFalse(pi.isError(), pi.getSummary());
		assertTrue(pi.getSummary().contains("actualizadas: 1"), pi.getSummary());
		// COALESCE maps a cleared reference to -1, so a null can be checked as a number.
		assertEquals(-1, DB.getSQLValueEx(null, "SELECT COALESCE(Ref_InvoiceLine_ID,-1) FROM C_InvoiceLine WHERE C_InvoiceLine_ID=?", creditLine));
	}

	@Test
	void singleLinePriceChangesOnlyOrdersOfItsPriceList() {
		// The shipped list 1000469 prices the product.
		DB.executeUpdateEx("INSERT INTO M_ProductPrice (M_ProductPrice_ID,AD_Client_ID,AD_Org_ID,M_PriceList_Version_ID,M_Product_ID,PriceList,PriceStd,PriceLimit)"
				+ " SELECT ad_next_id('M_ProductPrice'),11,0,v.M_PriceList_Version_ID,?,1000,1000,0 FROM M_PriceList_Version v WHERE v.M_PriceList_ID=1000469"
				+ " AND NOT EXISTS (SELECT 1 FROM M_ProductPrice pp WHERE pp.M_PriceList_Version_ID=v.M_PriceList_Version_ID AND pp.M_Product_ID=?)",
				new Object[] { ModelsFixture.product, ModelsFixture.product }, null);
		// The order is on price list 100 when the first run is made.
		int order = order("PRICE1", new BigDecimal("3"), new BigDecimal("1000"));
		int line = firstLine("C_OrderLine", "C_Order_ID", order);
		ProcessInfo pi = Host.runProcess("EKProcessUpdateSingleLinePrice", MOrderLine.Table_ID, line, Map.of("NewPrice", new BigDecimal("1500")));
		// On that list the process reports that it changed nothing.
		assertTrue(pi.getSummary().contains("No se realizaron cambios"), pi.getSummary());
		DB.executeUpdateEx("UPDATE C_Order SET M_PriceList_ID=1000469 WHERE C_Order_ID=?", new Object[] { order }, null);
		pi = Host.runProcess("EKProcessUpdateSingleLinePrice", MOrderLine.Table_ID, line, Map.of("NewPrice", new BigDecimal("1500")));
		assertFalse(pi.isError(), pi.getSummary());
		// After the order is moved to the priced list, 3 units at the new price of 1500 make a
		// line net of 4500.
		assertEquals(0, new BigDecimal("4500").compareTo(DB.getSQLValueBD(null, "SELECT LineNetAmt FROM C_OrderLine WHERE C_OrderLine_ID=?", line)));
	}

	@Test
	void percentInvoiceBillsThatShareOfThePendingQuantity() {
		int order = order("PCT1", new BigDecimal("10"), new BigDecimal("1000"));
		ProcessInfo pi = Host.runProcess("GenerateInvoiceFromOrderPercent", MOrder.Table_ID, order, Map.of("Percentage", new BigDecimal("30")));
		assertFalse(pi.isError(), pi.getSummary());
		// 30 percent of the 10 pending units is 3 invoiced.
		assertEquals(0, new BigDecimal("3").compareTo(DB.getSQLValueBD(null, "SELECT il.QtyInvoiced FROM C_InvoiceLine il"
				+ " JOIN C_OrderLine ol ON ol.C_OrderLine_ID=il.C_OrderLine_ID WHERE ol.C_Order_ID=?", order)));
	}

	@Test
	void percentInvoiceEntersTheQuantityInTheOrderLineUnit() {
		// a box of 12 of the product: 2 boxes (24 each) at 12000 a box
		int box = 7000000 + DB.getSQLValueEx(null, "SELECT ad_next_id('C_UOM')");
		// The unit's symbol, code and name all carry its id, so each run creates a unit distinct
		// from earlier ones.
		DB.executeUpdateEx("INSERT INTO C_UOM (C_UOM_ID,AD_Client_ID,AD_Org_ID,X12DE355,UOMSymbol,Name,StdPrecision,CostingPrecision,IsDefault)"
				+ " VALUES (?,11,0,?,?,?,2,2,'N')", new Object[] { box, "B" + box, "B" + box, "Caja " + box }, null);
		DB.executeUpdateEx("INSERT INTO C_UOM_Conversion (C_UOM_Conversion_ID,AD_Client_ID,AD_Org_ID,C_UOM_ID,C_UOM_To_ID,M_Product_ID,MultiplyRate,DivideRate)"
				+ " VALUES (ad_next_id('C_UOM_Conversion'),11,0,100,?,?,1/12.0,12)", new Object[] { box, ModelsFixture.product }, null);
		// The cache is reset so the new unit and conversion are read when the line quantities are
		// converted.
		CacheMgt.get().reset();
		int order = order("PCT2", new BigDecimal("24"), new BigDecimal("1000"));
		// Only the entered side changes to 2 boxes at 12000 each; the ordered quantity stays at 24
		// in unit 100.
		DB.executeUpdateEx("UPDATE C_OrderLine SET C_UOM_ID=?, QtyEntered=2, PriceEntered=12000 WHERE C_Order_ID=?", new Object[] { box, order }, null);
		ProcessInfo pi = Host.runProcess("GenerateInvoiceFromOrderPercent", MOrder.Table_ID, order, Map.of("Percentage", new BigDecimal("50")));
		assertFalse(pi.isError(), pi.getSummary());
		// 12 each invoiced are 1 box
		assertEquals(0, BigDecimal.ONE.compareTo(DB.getSQLValueBD(null, "SELECT il.QtyEntered FROM C_InvoiceLine il"
				+ " JOIN C_OrderLine ol ON ol.C_OrderLine_ID=il.C_OrderLine_ID WHERE ol.C_Order_ID=?", order)));
	}

	/** A completed shipment of that quantity of the order's first line. */
	static int shipment(int order, BigDecimal qty) {
		int shipment = Host.save("M_InOut", 0, Map.ofEntries(Map.entry("C_DocType_ID", ModelsFixture.docMMS), Map.entry("MovementType", "C-"),
				Map.entry("IsSOTrx", true), Map.entry("C_Order_ID", order), Map.entry("C_BPartner_ID", ModelsFixture.partner),
				Map.entry("C_BPartner_Location_ID", ModelsFixture.location), Map.entry("M_Warehouse_ID", 100))).get_ID();
		Host.save("M_InOutLine", 0, Map.of("M_InOut_ID", shipment, "C_OrderLine_ID", firstLine("C_OrderLine", "C_Order_ID", order),
				"M_Product_ID", ModelsFixture.product, "M_Locator_ID", 100, "MovementQty", qty, "QtyEntered", qty, "C_UOM_ID", 100));
		// The shipment is marked completed and processed by direct update, with no document
		// action, so stock and matching are not touched.
		DB.executeUpdateEx("UPDATE M_InOut SET DocStatus='CO', Processed='Y' WHERE M_InOut_ID=?", new Object[] { shipment }, null);
		return shipment;
	}

	@Test
	void shipmentInvoiceTakesEveryPendingLine() {
		int order = order("SHIP1", new BigDecimal("5"), new BigDecimal("1000"));
		int shipment = shipment(order, new BigDecimal("4"));
		// The price list is passed as a parameter on the first run.
		ProcessInfo pi = Host.runProcess("InOutCreateInvoiceAJAH", org.compiere.model.MInOut.Table_ID, shipment, Map.of("M_PriceList_ID", 100));
		assertFalse(pi.isError(), pi.getSummary());
		// Only 4 of the 5 ordered units were shipped, and exactly those 4 must be invoiced through
		// the shipment lines.
		assertEquals(0, new BigDecimal("4").compareTo(DB.getSQLValueBD(null, "SELECT SUM(il.QtyInvoiced) FROM C_InvoiceLine il"
				+ " JOIN M_InOutLine iol ON iol.M_InOutLine_ID=il.M_InOutLine_ID WHERE iol.M_InOut_ID=?", shipment)));
		// nothing is left pending: a second run refuses
		assertTrue(Host.runProcess("InOutCreateInvoiceAJAH", org.compiere.model.MInOut.Table_ID, shipment, Map.of()).isError());
	}

	@Test
	void percentQtySetsEachProductLineToThatShareOfTheProjectQuantity() {
		ModelsFixture.partner("PQTY1");
		int invoice = ModelsFixture.invoice(ModelsFixture.docARI, ModelsFixture.product, new BigDecimal("40"), BigDecimal.TEN, Map.of());
		ProcessInfo pi = Host.runProcess("EKProcessPercentInvoiceQty", MInvoice.Table_ID, invoice, Map.of("Percent", new BigDecimal("25")));
		assertFalse(pi.isError(), pi.getSummary());
		// A line of 40 units at 25 percent becomes 10 invoiced.
		assertEquals(0, BigDecimal.TEN.compareTo(DB.getSQLValueBD(null, "SELECT QtyInvoiced FROM C_InvoiceLine WHERE C_Invoice_ID=?", invoice)));
	}

	@Test
	void percentQtyConvertsTheProjectQuantityToTheLineUnit() {
		ModelsFixture.partner("PQTY2");
		// A new unit HLF is created; its conversion to the product's unit is set up on the next
		// line.
		int half = Host.save("C_UOM", 0, Map.of("X12DE355", "HLF", "Name", "Media", "StdPrecision", 2, "CostingPrecision", 2)).get_ID();
		DB.executeUpdateEx("INSERT INTO C_UOM_Conversion (C_UOM_Conversion_ID,AD_Client_ID,AD_Org_ID,C_UOM_ID,C_UOM_To_ID,M_Product_ID,MultiplyRate,DivideRate)"
				+ " VALUES (ad_next_id('C_UOM_Conversion'),11,0,100,?,?,2,0.5)", new Object[] { half, ModelsFixture.product }, null);
		org.compiere.util.CacheMgt.get().reset();
		int project = Host.save("C_Project", 0, Map.of("Value", "PQTY2", "Name", "Proyecto PQTY2", "C_Currency_ID", 228)).get_ID();
		Host.save("C_ProjectLine", 0, Map.of("C_Project_ID", project, "Line", 10, "M_Product_ID", ModelsFixture.product, "PlannedQty", new BigDecimal("120")));
		int invoice = ModelsFixture.invoice(ModelsFixture.docARI, ModelsFixture.product, new BigDecimal("240"), BigDecimal.TEN, Map.of("C_Project_ID", project));
		// The line is put in the half unit with 120 invoiced, so the project quantity must be
		// converted before the percent is applied.
		DB.executeUpdateEx("UPDATE C_InvoiceLine SET C_UOM_ID=?, QtyInvoiced=120 WHERE C_Invoice_ID=?", new Object[] { half, invoice }, null);

		ProcessInfo pi = Host.runProcess("EKProcessPercentInvoiceQty", MInvoice.Table_ID, invoice, Map.of("Percent", new BigDecimal("25")));
		assertFalse(pi.isError(), pi.getSummary());
		// 120 units planned are 240 halves: a quarter is 60 halves entered, 30 units invoiced
		assertEquals(0, new BigDecimal("60").compareTo(DB.getSQLValueBD(null, "SELECT QtyEntered FROM C_InvoiceLine WHERE C_Invoice_ID=?", invoice)));
		assertEquals(0, new BigDecimal("30").compareTo(DB.getSQLValueBD(null, "SELECT QtyInvoiced FROM C_InvoiceLine WHERE C_Invoice_ID=?", invoice)));
	}

	@Test
	void percentQtyTakesTheOrderLineQuantityAgainOnASecondRun() {
		int order = order("PQTY3", new BigDecimal("40"), BigDecimal.TEN);
		int invoice = ModelsFixture.invoice(ModelsFixture.docARI, ModelsFixture.product, new BigDecimal("40"), BigDecimal.TEN, Map.of());
		// The invoice line is linked to the order line, whose quantity of 40 is the base the
		// process takes.
		DB.executeUpdateEx("UPDATE C_InvoiceLine SET C_OrderLine_ID=? WHERE C_Invoice_ID=?", new Object[] { firstLine("C_OrderLine", "C_Order_ID", order), invoice }, null);
		// The same 25 percent runs twice; taking the line's own quantity the second time would
		// give 2.5 instead of 10.
		for (int run = 0; run < 2; run++)
			assertFalse(Host.runProcess("EKProcessPercentInvoiceQty", MInvoice.Table_ID, invoice, Map.of("Percent", new BigDecimal("25"))).isError());
		// Both runs start again from the order's 40, so the entered quantity stays at 10.
		assertEquals(0, BigDecimal.TEN.compareTo(DB.getSQLValueBD(null, "SELECT QtyEntered FROM C_InvoiceLine WHERE C_Invoice_ID=?", invoice)));
	}

	@Test
	void creditNoteCopiesTheLinesOfACompletedInvoice() {
		ModelsFixture.partner("NC1");
		int invoice = ModelsFixture.invoice(ModelsFixture.docARI, ModelsFixture.product, new BigDecimal("2"), new BigDecimal("1000"), Map.of());
		// The invoice is marked completed by direct update so the credit note process accepts it
		// as its source.
		DB.executeUpdateEx("UPDATE C_Invoice SET DocStatus='CO', Processed='Y' WHERE C_Invoice_ID=?", new Object[] { invoice }, null);
		ProcessInfo pi = Host.runProcess("EKProcessCreditNoteFromInvoice", MInvoice.Table_ID, invoice,
				Map.of("AJ_CodRef", "1", "AJ_ReasonRef", "Anula documento", "EK_ReturnMaterial", "N"));
		assertFalse(pi.isError(), pi.getSummary());
		// The process records the new note on the source invoice in AJ_RefDoc_ID, which is how the
		// test finds it.
		int note = DB.getSQLValueEx(null, "SELECT AJ_RefDoc_ID FROM C_Invoice WHERE C_Invoice_ID=?", invoice);
		assertEquals(ModelsFixture.docARC, DB.getSQLValueEx(null, "SELECT C_DocTypeTarget_ID FROM C_Invoice WHERE C_Invoice_ID=?", note));
		// Both lines of quantity 2 are copied, so the note's lines add up to 2.
		assertEquals(0, new BigDecimal("2").compareTo(DB.getSQLValueBD(null, "SELECT SUM(QtyInvoiced) FROM C_InvoiceLine WHERE C_Invoice_ID=?", note)));
	}

	/** The credit note service, as the credit note window calls it, credits no line beyond its invoiced quantity. */
	@Test
	void creditNoteOfMoreThanTheInvoicedQuantityIsRefused() {
		ModelsFixture.partner("NC3");
		int invoice = ModelsFixture.invoice(ModelsFixture.docARI, ModelsFixture.product, new BigDecimal("2"), new BigDecimal("1000"), Map.of());
		DB.executeUpdateEx("UPDATE C_Invoice SET DocStatus='CO', Processed='Y' WHERE C_Invoice_ID=?", new Object[] { invoice }, null);
		int line = DB.getSQLValueEx(null, "SELECT C_InvoiceLine_ID FROM C_InvoiceLine WHERE C_Invoice_ID=?", invoice);
		// A selected line of 3 against the 2 invoiced must make the service throw.
		assertThrows(AdempiereException.class, () -> CreditNoteFromInvoice.createCreditNoteWithLines(Env.getCtx(),
				new MInvoice(Env.getCtx(), invoice, null), "1", "Anula documento", false, null, Host.AD_CLIENT_ID,
				List.of(new CreditNoteFromInvoice.SelectedLine(line, new BigDecimal("3"), null))));
		// No invoice may reference the source after the refusal, so nothing of the note is kept.
		assertEquals(0, DB.getSQLValueEx(null, "SELECT COUNT(*) FROM C_Invoice WHERE AJ_RefDoc_ID=?", invoice));
	}

	@Test
	void voidInvoiceRenumbersAndVoidsADraft() {
		ModelsFixture.partner("VOID1");
		// The invoice stays a draft; it is not completed before the void.
		int invoice = ModelsFixture.invoice(ModelsFixture.docARI, ModelsFixture.product, BigDecimal.ONE, BigDecimal.TEN, Map.of());
		String documentNo = DB.getSQLValueStringEx(null, "SELECT DocumentNo FROM C_Invoice WHERE C_Invoice_ID=?", invoice);
		ProcessInfo pi = Host.runProcess("EKProcessVoidInvoice", MInvoice.Table_ID, invoice, Map.of());
		assertFalse(pi.isError(), pi.getSummary());
		assertEquals("VO", DB.getSQLValueStringEx(null, "SELECT DocStatus FROM C_Invoice WHERE C_Invoice_ID=?", invoice));
		// The void renames the draft by adding "-VOID-0" to its original document number.
		assertEquals(documentNo + "-VOID-0", DB.getSQLValueStringEx(null, "SELECT DocumentNo FROM C_Invoice WHERE C_Invoice_ID=?", invoice));
	}

	@Test
	void voidingACompletedVendorCreditMemoTakesBackTheBalanceItRaised() {
		int partner = ModelsFixture.partner("VOIDAPC");
		int project = Host.save("C_Project", 0, Map.of("Value", "VOIDAPC", "Name", "Obra", "C_Currency_ID", 228)).get_ID();
		int projectLine = Host.save("C_ProjectLine", 0, Map.of("C_Project_ID", project, "Line", 10)).get_ID();
		// Document type 105 is used with IsSOTrx false and price list 101, linked to a project and
		// a project line.
		int memo = ModelsFixture.invoice(105, ModelsFixture.product, BigDecimal.ONE, new BigDecimal("100"),
				Map.of("IsSOTrx", false, "M_PriceList_ID", 101, "C_Project_ID", project, "C_ProjectLine_ID", projectLine));
		Host.docAction("C_Invoice", memo, "CO");
		String balance = "SELECT TotalOpenBalance FROM C_BPartner WHERE C_BPartner_ID=?";
		// The completed memo of one unit at 100 raises the partner's open balance to 119, the line
		// with its tax.
		assertEquals(0, new BigDecimal("119").compareTo(DB.getSQLValueBD(null, balance, partner)));
		ProcessInfo pi = Host.runProcess("EKProcessVoidInvoice", MInvoice.Table_ID, memo, Map.of());
		assertFalse(pi.isError(), pi.getSummary());
		// Voiding must bring the balance back to 0, not just change the status.
		assertEquals(0, BigDecimal.ZERO.compareTo(DB.getSQLValueBD(null, balance, partner)));
	}

	/** A sales price list in dollars with the fixture product at 10. */
	static int dollarPriceList() {
		// The list is looked up by the name 'Dolares', so later calls reuse it instead of
		// inserting it again.
		int list = DB.getSQLValueEx(null, "SELECT COALESCE(MAX(M_PriceList_ID),0) FROM M_PriceList WHERE Name='Dolares'");
		if (list > 0)
			return list;
		list = DB.getSQLValueEx(null, "SELECT ad_next_id('M_PriceList')");
		// The list is in currency 100 and is a sales list, not tax included, with 2 decimals.
		DB.executeUpdateEx("INSERT INTO M_PriceList (M_PriceList_ID,AD_Client_ID,AD_Org_ID,Name,C_Currency_ID,IsSOPriceList,IsTaxIncluded,"
				+ "EnforcePriceLimit,PricePrecision,IsDefault) VALUES (?,11,0,'Dolares',100,'Y','N','N',2,'N')", new Object[] { list }, null);
		// The version is valid from a date long before any test date, so it covers any invoice
		// date.
		DB.executeUpdateEx("INSERT INTO M_PriceList_Version (M_PriceList_Version_ID,AD_Client_ID,AD_Org_ID,M_PriceList_ID,Name,ValidFrom)"
				+ " VALUES (ad_next_id('M_PriceList_Version'),11,0,?,'Dolares','2000-01-01')", new Object[] { list }, null);
		DB.executeUpdateEx("INSERT INTO M_ProductPrice (M_ProductPrice_ID,AD_Client_ID,AD_Org_ID,M_PriceList_Version_ID,M_Product_ID,PriceList,PriceStd,PriceLimit)"
				+ " SELECT ad_next_id('M_ProductPrice'),11,0,M_PriceList_Version_ID,?,10,10,0 FROM M_PriceList_Version WHERE M_PriceList_ID=?",
				new Object[] { ModelsFixture.product, list }, null);
		return list;
	}

	@Test
	void currencyConversionTurnsADollarInvoiceIntoPesos() {
		ModelsFixture.partner("USD1");
		int invoice = ModelsFixture.invoice(ModelsFixture.docARI, ModelsFixture.product, new BigDecimal("2"), BigDecimal.TEN,
				Map.of("M_PriceList_ID", dollarPriceList(), "C_Currency_ID", 100));
		// The rate is passed as a parameter of 950 per unit of the invoice's currency.
		ProcessInfo pi = Host.runProcess("EKProcessCurrencyConvertion", MInvoice.Table_ID, invoice, Map.of("Rate", new BigDecimal("950")));
		assertFalse(pi.isError(), pi.getSummary());
		assertEquals(228, DB.getSQLValueEx(null, "SELECT C_Currency_ID FROM C_Invoice WHERE C_Invoice_ID=?", invoice));
		// 2 units at 10 are 20, and 20 at a rate of 950 give a line net of 19000 in currency 228.
		assertEquals(0, new BigDecimal("19000").compareTo(DB.getSQLValueBD(null, "SELECT LineNetAmt FROM C_InvoiceLine WHERE C_Invoice_ID=?", invoice)));
	}

	@Test
	void currencyConversionTurnsADollarOrderIntoPesos() {
		int order = order("USD2", new BigDecimal("2"), BigDecimal.TEN);
		// The order is moved to the dollar list and currency 100 by direct update after it is
		// saved in the default currency.
		DB.executeUpdateEx("UPDATE C_Order SET M_PriceList_ID=?, C_Currency_ID=100 WHERE C_Order_ID=?", new Object[] { dollarPriceList(), order }, null);
		ProcessInfo pi = Host.runProcess("EKProcessCurrencyConvertionOrder", MOrder.Table_ID, order, Map.of("Rate", new BigDecimal("950")));
		assertFalse(pi.isError(), pi.getSummary());
		assertEquals(228, DB.getSQLValueEx(null, "SELECT C_Currency_ID FROM C_Order WHERE C_Order_ID=?", order));
		// The unit price of 10 becomes 10 × 950 = 9500.
		assertEquals(0, new BigDecimal("9500").compareTo(DB.getSQLValueBD(null, "SELECT PriceActual FROM C_OrderLine WHERE C_Order_ID=?", order)));
	}

	/** An order of a project whose one line has a 30 % advance, and the advance charge. */
	private static int projectOrder(String key) {
		// The order's own line is worth 1000, but the advance is figured from the project line's
		// planned amount.
		int order = order(key, BigDecimal.ONE, new BigDecimal("1000"));
		int project = Host.save("C_Project", 0, Map.of("Value", "PRJ-" + key, "Name", "Obra", "C_Currency_ID", 228,
				"C_BPartner_ID", ModelsFixture.partner)).get_ID();
		Host.save("C_ProjectLine", 0, Map.of("C_Project_ID", project, "Line", 10, "M_Product_ID", ModelsFixture.product,
				"PlannedQty", BigDecimal.ONE, "PlannedPrice", new BigDecimal("50000"), "PlannedAmt", new BigDecimal("50000"),
				"AJ_PctAdvance", new BigDecimal("30")));
		DB.executeUpdateEx("UPDATE C_Order SET C_Project_ID=? WHERE C_Order_ID=?", new Object[] { project, order }, null);
		// The advance charge is inserted only when none with that name exists, so every project
		// order shares one charge.
		DB.executeUpdateEx("INSERT INTO C_Charge (C_Charge_ID,AD_Client_ID,AD_Org_ID,Name,C_TaxCategory_ID,ChargeAmt,IsSameTax,IsSameCurrency,IsTaxIncluded)"
				+ " SELECT ad_next_id('C_Charge'),11,0,'Anticipo contrato',?,0,'N','N','N' WHERE NOT EXISTS"
				+ " (SELECT 1 FROM C_Charge WHERE Name='Anticipo contrato')", new Object[] { ModelsFixture.taxCategory }, null);
		return order;
	}

	@Test
	void advanceInvoiceBillsThePercentOfEachProjectLine() {
		int order = projectOrder("ADV1");
		ProcessInfo pi = Host.runProcess("EKProcessCreateAdvanceInvoiceFromProject", MOrder.Table_ID, order, Map.of());
		assertFalse(pi.isError(), pi.getSummary());
		assertTrue(pi.getSummary().contains("CREADA"), pi.getSummary());
		// 30 percent of the planned 50000 is 15000, summed over the invoice lines that carry a
		// project line.
		assertEquals(0, new BigDecimal("15000").compareTo(DB.getSQLValueBD(null, "SELECT SUM(il.LineNetAmt) FROM C_InvoiceLine il"
				+ " JOIN C_Invoice i ON i.C_Invoice_ID=il.C_Invoice_ID WHERE i.C_Order_ID=? AND il.C_ProjectLine_ID IS NOT NULL", order)));
		// run again: the line is already billed
		assertTrue(Host.runProcess("EKProcessCreateAdvanceInvoiceFromProject", MOrder.Table_ID, order, Map.of()).getSummary()
				.contains("No hay líneas faltantes"));
	}

	@Test
	void projectLinesOfAReversedAdvanceInvoiceAreBilledAgain() {
		int order = projectOrder("ADV2");
		assertFalse(Host.runProcess("EKProcessCreateAdvanceInvoiceFromProject", MOrder.Table_ID, order, Map.of()).isError());
		// Every invoice of the order is marked reversed by direct update, which frees its project
		// lines.
		DB.executeUpdateEx("UPDATE C_Invoice SET DocStatus='RE', Processed='Y' WHERE C_Order_ID=?", new Object[] { order }, null);
		ProcessInfo pi = Host.runProcess("EKProcessCreateAdvanceInvoiceFromProject", MOrder.Table_ID, order, Map.of());
		assertTrue(pi.getSummary().contains("CREADA"), pi.getSummary());
		// Only draft invoices are summed, so the reversed one is left out and the new one alone
		// must come to 15000.
		assertEquals(0, new BigDecimal("15000").compareTo(DB.getSQLValueBD(null, "SELECT SUM(il.LineNetAmt) FROM C_InvoiceLine il"
				+ " JOIN C_Invoice i ON i.C_Invoice_ID=il.C_Invoice_ID WHERE i.C_Order_ID=? AND i.DocStatus='DR'", order)));
	}

	@Test
	void completedInvoicesAreLinkedToTheShipmentOfTheirOrder() {
		int order = order("ASSOC1", new BigDecimal("2"), new BigDecimal("1000"));
		int shipment = shipment(order, new BigDecimal("2"));
		int invoice = ModelsFixture.invoice(ModelsFixture.docARI, ModelsFixture.product, new BigDecimal("2"), new BigDecimal("1000"),
				Map.of("C_Order_ID", order));
		DB.executeUpdateEx("UPDATE C_Invoice SET DocStatus='CO', Processed='Y' WHERE C_Invoice_ID=?", new Object[] { invoice }, null);
		// This process runs with no record and links invoice lines to shipment lines on its own.
		ProcessInfo pi = Host.runProcess("EKProcessAssociateShipmentToInvoice", 0, 0, Map.of());
		assertFalse(pi.isError(), pi.getSummary());
		// The invoice line must point at the first line of the order's shipment.
		assertEquals(firstLine("M_InOutLine", "M_InOut_ID", shipment), DB.getSQLValueEx(null,
				"SELECT M_InOutLine_ID FROM C_InvoiceLine WHERE C_Invoice_ID=?", invoice));
	}

	@Test
	void importedShopifyPaymentsTakeTheInvoiceNumberOfTheirOrder() {
		int order = order("SHOPIFY1", BigDecimal.ONE, new BigDecimal("1000"));
		String payment = "#SH" + order;
		DB.executeUpdateEx("UPDATE C_Order SET AJC_ShopifyPayment=? WHERE C_Order_ID=?", new Object[] { payment, order }, null);
		int invoice = ModelsFixture.invoice(ModelsFixture.docARI, ModelsFixture.product, BigDecimal.ONE, new BigDecimal("1000"), Map.of("C_Order_ID", order));
		DB.executeUpdateEx("UPDATE C_Invoice SET DocStatus='CO', Processed='Y' WHERE C_Invoice_ID=?", new Object[] { invoice }, null);
		int row = DB.getSQLValueEx(null, "SELECT ad_next_id('I_Payment')");
		// The imported invoice number has a leading space and is in lower case, yet the run must
		// still find the order's payment.
		DB.executeUpdateEx("INSERT INTO I_Payment (I_Payment_ID,AD_Client_ID,AD_Org_ID,InvoiceDocumentNo,I_IsImported) VALUES (?,11,11,?,'N')",
				new Object[] { row, " " + payment.toLowerCase() }, null);
		ProcessInfo pi = Host.runProcess("EKProcessFixIPaymentFromShopifyDirect", 0, 0, Map.of("AD_Client_ID", 11));
		assertFalse(pi.isError(), pi.getSummary());
		// The imported row must now hold the completed invoice's document number.
		assertEquals(DB.getSQLValueStringEx(null, "SELECT DocumentNo FROM C_Invoice WHERE C_Invoice_ID=?", invoice),
				DB.getSQLValueStringEx(null, "SELECT InvoiceDocumentNo FROM I_Payment WHERE I_Payment_ID=?", row));
	}
}
