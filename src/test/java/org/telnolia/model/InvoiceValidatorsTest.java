/*
 * Drives the invoice document rules through Host document actions and checks their effects by SQL
 * on the resulting rows. Helpers build completed invoices, credit memos tied to a source invoice
 * line, completed returns with a disposition, and drafted receipts or shipments. Every test first
 * calls ModelsFixture.partner, which overwrites the fixture's shared partner and location. The
 * later order and invoice builders use those fields, so the partner must be created before them.
 * The tests cover credit memo allocation and returned goods, order reservation after returns,
 * vendor invoice matching and posting, automatic separate invoices, and refusals on missing
 * references, excess amount and a closed period.
 */
package org.telnolia.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.acct.Doc;
import org.compiere.model.MAcctSchema;
import org.compiere.model.MInOut;
import org.compiere.model.MInvoice;
import org.compiere.model.MMatchInv;
import org.compiere.util.CacheMgt;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/** The invoice validators of this area, through document actions as the ERP runs them. */
class InvoiceValidatorsTest {

	@BeforeAll
	static void host() {
		Host.start();
		ModelsFixture.load();
	}

	/**
	 * Reads one string column of the first row, with id bound to the single parameter.
	 */
	private static String value(String sql, int id) {
		return DB.getSQLValueStringEx(null, sql, id);
	}

	/** A completed invoice of a new partner's order for two units of the stocked product. */
	private static int completedInvoice(String partner) {
		// Sets the fixture's current partner, which the next two calls use.
		ModelsFixture.partner(partner);
		// The order has one line of 2 units at 1000, so the credit memo's single unit returns part
		// of it.
		int order = ModelsFixture.order(new BigDecimal("2"), new BigDecimal("1000"), ModelsFixture.product);
		int invoice = ModelsFixture.invoiceOf(order, ModelsFixture.docARI, Map.of());
		Host.docAction("C_Invoice", invoice, "CO");
		return invoice;
	}

	private static int creditMemo(int invoice, Map<String, Object> reference) {
		// The HashMap copy is needed because Map.of is immutable. putAll then adds or overrides
		// the reference fields that each test passes in.
		Map<String, Object> head = new java.util.HashMap<>(Map.of("C_DocTypeTarget_ID", ModelsFixture.docARC,
				"C_DocType_ID", ModelsFixture.docARC, "IsSOTrx", true, "C_BPartner_ID", ModelsFixture.partner,
				"C_BPartner_Location_ID", ModelsFixture.location, "M_PriceList_ID", 100, "C_Currency_ID", 228,
				"C_PaymentTerm_ID", ModelsFixture.term, "PaymentRule", "P"));
		head.putAll(reference);
		int memo = Host.save("C_Invoice", 0, head).get_ID();
		// The memo line refers to the source invoice's lowest line id, its first line.
		int source = DB.getSQLValueEx(null, "SELECT MIN(C_InvoiceLine_ID) FROM C_InvoiceLine WHERE C_Invoice_ID=?", invoice);
		// Disposition "D" is the value the definitive-return test uses.
		Host.save("C_InvoiceLine", 0, Map.of("C_Invoice_ID", memo, "M_Product_ID", ModelsFixture.product,
				"QtyEntered", BigDecimal.ONE, "QtyInvoiced", BigDecimal.ONE, "PriceEntered", new BigDecimal("1000"),
				"PriceActual", new BigDecimal("1000"), "PriceList", new BigDecimal("1000"), "C_Tax_ID", ModelsFixture.tax,
				"Ref_InvoiceLine_ID", source, "EK_ReturnDisposition", "D"));
		return memo;
	}

	@Test
	void creditMemoIsAllocatedToItsInvoiceAndReturnsTheGoods() {
		int invoice = completedInvoice("NC1");
		int memo = creditMemo(invoice, Map.of("AJ_RefDoc_ID", invoice, "AJ_CodRef", "1", "AJ_ReasonRef", "Devolucion"));

		Host.docAction("C_Invoice", memo, "CO");

		// The allocation that holds the source invoice must be completed.
		assertEquals("CO", value("SELECT DocStatus FROM C_AllocationHdr h WHERE EXISTS (SELECT 1 FROM C_AllocationLine l"
				+ " WHERE l.C_AllocationHdr_ID=h.C_AllocationHdr_ID AND l.C_Invoice_ID=?)", invoice));
		// The memo itself must sit on exactly one allocation line.
		assertEquals(1, DB.getSQLValueEx(null, "SELECT COUNT(*) FROM C_AllocationLine WHERE C_Invoice_ID=?", memo));
		// The memo's line must have produced a completed movement of type C+ whose quantity reads
		// as 1.
		assertEquals("CO C+ 1", value("SELECT h.DocStatus||' '||h.MovementType||' '||l.MovementQty FROM M_InOut h"
				+ " JOIN M_InOutLine l ON l.M_InOut_ID=h.M_InOut_ID JOIN C_InvoiceLine il ON il.C_InvoiceLine_ID=l.C_InvoiceLine_ID"
				+ " WHERE il.C_Invoice_ID=?", memo));
	}

	/** A completed return of 2 units of the invoice's first line, by a credit memo of the disposition given; returns its receipt. */
	private static int returned(int invoice, int product, String disposition) {
		// Two units at 1000 against the given invoice, with a reference code and reason so the
		// credit memo checks pass.
		int memo = ModelsFixture.invoice(ModelsFixture.docARC, product, new BigDecimal("2"), new BigDecimal("1000"),
				Map.of("AJ_RefDoc_ID", invoice, "AJ_CodRef", "1", "AJ_ReasonRef", "Devolucion"));
		// Disposition and source line are set in SQL after the memo is built. The update touches
		// every memo line and points each at the invoice's first line.
		DB.executeUpdateEx("UPDATE C_InvoiceLine SET EK_ReturnDisposition=?, Ref_InvoiceLine_ID=(SELECT MIN(C_InvoiceLine_ID)"
				+ " FROM C_InvoiceLine WHERE C_Invoice_ID=?) WHERE C_Invoice_ID=?", new Object[] { disposition, invoice, memo }, null);
		Host.docAction("C_Invoice", memo, "CO");
		// MAX picks the receipt created from the memo's lines when it completed.
		return DB.getSQLValueEx(null, "SELECT MAX(l.M_InOut_ID) FROM M_InOutLine l JOIN C_InvoiceLine il"
				+ " ON il.C_InvoiceLine_ID=l.C_InvoiceLine_ID WHERE il.C_Invoice_ID=?", memo);
	}

	/**
	 * Of an order line of 5 with 3 delivered, a definitive return of 2 keeps them out of the reservation
	 * and its reversal puts them back; a return for replacement leaves them reserved.
	 */
	@Test
	void definitiveReturnLeavesTheOrderReservationAndItsReversalUndoesIt() {
		ModelsFixture.partner("DEV1");
		// A fresh product per run, so the order line's quantities start clean. It takes the
		// fixture product's category.
		int product = Host.save("M_Product", 0, Map.of("Value", "DEV" + DB.getNextID(11, "M_Product", null), "Name", "Devuelto",
				"M_Product_Category_ID", DB.getSQLValueEx(null, "SELECT M_Product_Category_ID FROM M_Product WHERE M_Product_ID=?",
						ModelsFixture.product), "C_TaxCategory_ID", ModelsFixture.taxCategory, "C_UOM_ID", 100, "ProductType", "I", "IsStocked", true)).get_ID();
		// The price goes into the "Ventas" version of price list 100, so the order line can be
		// priced.
		Host.save("M_ProductPrice", 0, Map.of("M_PriceList_Version_ID", DB.getSQLValueEx(null, "SELECT M_PriceList_Version_ID"
				+ " FROM M_PriceList_Version WHERE M_PriceList_ID=100 AND Name='Ventas'"), "M_Product_ID", product, "PriceList", 1000,
				"PriceStd", 1000, "PriceLimit", 0));
		// A completed receipt of 10 units gives stock for the shipment below.
		Host.docAction("M_InOut", inOut(0, 107, "V+", product, 10, 0), "CO");
		int order = ModelsFixture.order(new BigDecimal("5"), new BigDecimal("1000"), product);
		// The ready-for-approval flag is set before completing the order.
		Host.save("C_Order", order, Map.of("IsReadyforApproval", true));
		Host.docAction("C_Order", order, "CO");
		int line = DB.getSQLValueEx(null, "SELECT C_OrderLine_ID FROM C_OrderLine WHERE C_Order_ID=?", order);
		// Ships 3 of the 5 ordered, which leaves 2 reserved.
		Host.docAction("M_InOut", inOut(order, ModelsFixture.docMMS, "C-", product, 3, line), "CO");
		int invoice = ModelsFixture.invoiceOf(order, ModelsFixture.docARI, Map.of());
		Host.docAction("C_Invoice", invoice, "CO");
		// The state reads QtyDelivered, QtyReserved and EK_QtyReturnCancelled as one
		// space-separated string.
		String state = "SELECT QtyDelivered||' '||QtyReserved||' '||EK_QtyReturnCancelled FROM C_OrderLine WHERE C_OrderLine_ID=?";

		int receipt = returned(invoice, product, "D");
		// A definitive return of 2 lowers delivered from 3 to 1 and records 2 as return-cancelled,
		// while the reservation stays at 2.
		assertEquals("1 2 2", value(state, line));
		// Reverse-correcting the return's receipt undoes it: delivered goes back to 3 and the
		// cancelled count to 0.
		Host.docAction("M_InOut", receipt, "RC");
		assertEquals("3 2 0", value(state, line));
		returned(invoice, product, "R");
		// A replacement return of 2 lowers delivered to 1 and adds the 2 back to the reservation,
		// 2 + 2 = 4, with nothing cancelled.
		assertEquals("1 4 0", value(state, line));
	}

	/** A drafted receipt (V+) or shipment (C-, of the order line, from the received lot) of qty units of the product. */
	private static int inOut(int order, int docType, String movementType, int product, int qty, int orderLine) {
		// IsSOTrx is true only when an order line is given, which is the shipment case. The map is
		// copied so the order id can be added.
		java.util.HashMap<String, Object> head = new java.util.HashMap<>(Map.of("C_DocType_ID", docType, "MovementType", movementType,
				"IsSOTrx", orderLine > 0, "M_Warehouse_ID", 100, "C_BPartner_ID", ModelsFixture.partner, "C_BPartner_Location_ID",
				ModelsFixture.location, "MovementDate", java.time.LocalDate.now(), "DateAcct", java.time.LocalDate.now()));
		// Order id 0 means a receipt that is not tied to any order.
		if (order > 0)
			head.put("C_Order_ID", order);
		int id = Host.save("M_InOut", 0, head).get_ID();
		java.util.HashMap<String, Object> values = new java.util.HashMap<>(Map.of("M_InOut_ID", id, "M_Product_ID", product,
				"M_Locator_ID", 100, "C_UOM_ID", 100, "QtyEntered", new BigDecimal(qty), "MovementQty", new BigDecimal(qty)));
		if (orderLine > 0) {
			values.put("C_OrderLine_ID", orderLine);
			// A shipment line takes the highest attribute set instance id found among the
			// product's transactions.
			values.put("M_AttributeSetInstance_ID", DB.getSQLValueEx(null,
					"SELECT MAX(M_AttributeSetInstance_ID) FROM M_Transaction WHERE M_Product_ID=?", product));
		}
		Host.save("M_InOutLine", 0, values);
		return id;
	}

	/** A vendor invoice of the two lines of a completed receipt completes (its matches take the client's MXI type) and they post. */
	@Test
	void vendorInvoiceOfReceiptLinesCompletesAndItsMatchesPost() {
		ModelsFixture.partner("REC1");
		// A new category and product for this test only, kept apart from the fixture's shared
		// ones.
		int category = Host.save("M_Product_Category", 0, Map.of("Value", "REC1", "Name", "Recibidos")).get_ID();
		int product = Host.save("M_Product", 0, Map.of("Value", "REC1", "Name", "Recibido", "M_Product_Category_ID", category,
				"C_TaxCategory_ID", ModelsFixture.taxCategory, "C_UOM_ID", 100, "ProductType", "I", "IsStocked", true)).get_ID();
		int receipt = inOut(0, 107, "V+", product, 10, 0);
		// A second line of 6 units is added to the receipt, which already holds 10. The receipt
		// then has two lines and 16 units.
		Host.save("M_InOutLine", 0, Map.of("M_InOut_ID", receipt, "M_Product_ID", product, "M_Locator_ID", 100,
				"C_UOM_ID", 100, "QtyEntered", new BigDecimal("6"), "MovementQty", new BigDecimal("6")));
		Host.docAction("M_InOut", receipt, "CO");
		int project = Host.save("C_Project", 0, Map.of("Value", "REC1", "Name", "Obra", "C_Currency_ID", 228)).get_ID();
		// Map.ofEntries is needed because the header has 11 fields and Map.of accepts at most 10
		// pairs. The invoice is a purchase invoice on price list 101, tied to a project and a new
		// project line.
		int invoice = Host.save("C_Invoice", 0, Map.ofEntries(Map.entry("C_DocTypeTarget_ID", 103), Map.entry("C_DocType_ID", 103),
				Map.entry("IsSOTrx", false), Map.entry("C_BPartner_ID", ModelsFixture.partner), Map.entry("C_BPartner_Location_ID",
				ModelsFixture.location), Map.entry("M_PriceList_ID", 101), Map.entry("C_Currency_ID", 228), Map.entry("C_PaymentTerm_ID",
				ModelsFixture.term), Map.entry("PaymentRule", "P"), Map.entry("C_Project_ID", project), Map.entry("C_ProjectLine_ID",
				Host.save("C_ProjectLine", 0, Map.of("C_Project_ID", project, "Line", 10, "PlannedQty", BigDecimal.ONE)).get_ID()))).get_ID();
		// One invoice line per receipt line, in line order, with each line's MovementQty as its
		// quantity and the exempt tax.
		for (int[] line : ModelsFixture.lines("SELECT M_InOutLine_ID, MovementQty FROM M_InOutLine WHERE M_InOut_ID=? ORDER BY Line", receipt))
			Host.save("C_InvoiceLine", 0, Map.of("C_Invoice_ID", invoice, "M_InOutLine_ID", line[0], "M_Product_ID", product,
					"QtyEntered", new BigDecimal(line[1]), "QtyInvoiced", new BigDecimal(line[1]), "PriceEntered", new BigDecimal("1000"),
					"PriceActual", new BigDecimal("1000"), "PriceList", new BigDecimal("1000"), "C_Tax_ID", ModelsFixture.exemptTax, "C_UOM_ID", 100));

		Host.docAction("C_Invoice", invoice, "CO");

		// The constant 0 fills the second column because lines() always reads two int columns.
		String matches = "SELECT m.M_MatchInv_ID, 0 FROM M_MatchInv m JOIN C_InvoiceLine l ON l.C_InvoiceLine_ID=m.C_InvoiceLine_ID"
				+ " WHERE l.C_Invoice_ID=?";
		MAcctSchema[] schemas = MAcctSchema.getClientAcctSchema(Env.getCtx(), Host.AD_CLIENT_ID);
		// Doc.postImmediate returns null when posting succeeds. The invoice and the receipt are
		// posted before the matches.
		assertNull(Doc.postImmediate(schemas, MInvoice.Table_ID, invoice, false, null), "a match posts after its invoice");
		assertNull(Doc.postImmediate(schemas, MInOut.Table_ID, receipt, false, null), "and after its receipt");
		for (int[] match : ModelsFixture.lines(matches, invoice))
			assertNull(Doc.postImmediate(schemas, MMatchInv.Table_ID, match[0], false, null));
		// Two distinct matches, one per receipt line, post debits and credits of 16000 each, which
		// is (10 + 6) × 1000.
		assertEquals("2 16000 16000", DB.getSQLValueStringEx(null, "SELECT COUNT(DISTINCT f.Record_ID)||' '||SUM(f.AmtAcctDr)||' '"
				+ "||SUM(f.AmtAcctCr) FROM Fact_Acct f JOIN M_MatchInv m ON m.M_MatchInv_ID=f.Record_ID AND f.AD_Table_ID=?"
				+ " JOIN C_InvoiceLine l ON l.C_InvoiceLine_ID=m.C_InvoiceLine_ID WHERE l.C_Invoice_ID=?", MMatchInv.Table_ID, invoice));
	}

	@Test
	void creditMemoWithoutReferenceOrReasonIsRefused() {
		int invoice = completedInvoice("NC2");
		int memo = creditMemo(invoice, Map.of());
		AdempiereException refused = assertThrows(AdempiereException.class, () -> Host.docAction("C_Invoice", memo, "CO"));
		// With neither field set, the missing document reference is the one reported.
		assertTrue(refused.getMessage().contains("AJ_RefDoc_ID"), refused.getMessage());

		Host.save("C_Invoice", memo, Map.of("AJ_RefDoc_ID", invoice));
		refused = assertThrows(AdempiereException.class, () -> Host.docAction("C_Invoice", memo, "CO"));
		// Once the reference is set, the missing reason is reported next, so the reference is
		// checked before the reason.
		assertTrue(refused.getMessage().contains("AJ_ReasonRef"), refused.getMessage());
	}

	@Test
	void creditMemoReferencingOnlyItsOrderCompletes() {
		int invoice = completedInvoice("NC3");
		// This memo names only the source order through C_Order_ID, with code "3". Its one unit at
		// 100 must still complete.
		int memo = ModelsFixture.invoice(104, ModelsFixture.product, BigDecimal.ONE, new BigDecimal("100"), Map.of("C_Order_ID",
				DB.getSQLValueEx(null, "SELECT C_Order_ID FROM C_Invoice WHERE C_Invoice_ID=?", invoice), "AJ_CodRef", "3", "AJ_ReasonRef", "Rebaja"));
		Host.docAction("C_Invoice", memo, "CO");
		assertEquals("CO", value("SELECT DocStatus FROM C_Invoice WHERE C_Invoice_ID=?", memo));
	}

	@Test
	void flaggedProductOfTheOrderGetsItsOwnCompletedInvoice() {
		ModelsFixture.partner("AUTO1");
		int order = ModelsFixture.order(BigDecimal.ONE, new BigDecimal("500"), ModelsFixture.product,
				ModelsFixture.flaggedProduct);
		int invoice = ModelsFixture.invoiceOf(order, ModelsFixture.docARI, Map.of());

		Host.docAction("C_Invoice", invoice, "CO");

		// After completion, AJ_RefDoc_ID on the original invoice points to the separate invoice
		// that was generated.
		int separate = DB.getSQLValueEx(null, "SELECT AJ_RefDoc_ID FROM C_Invoice WHERE C_Invoice_ID=?", invoice);
		assertTrue(separate > 0);
		// The separate invoice is completed, has a charge line of 500 and refers back to the
		// original through Ref_Invoice_ID.
		assertEquals("CO 500 " + invoice, value("SELECT i.DocStatus||' '||l.LineNetAmt||' '||i.Ref_Invoice_ID FROM C_Invoice i"
				+ " JOIN C_InvoiceLine l ON l.C_Invoice_ID=i.C_Invoice_ID WHERE l.C_Charge_ID>0 AND i.C_Invoice_ID=?", separate));
	}

	@Test
	void invoiceOverTheMaximumAmountIsRefused() {
		ModelsFixture.partner("MAX1");
		// 600 000 000 CLP plus tax is over the default INVOICE_MAX_AMOUNT_CLP of 500 000 000.
		int big = ModelsFixture.invoice(ModelsFixture.docARI, ModelsFixture.product, BigDecimal.ONE,
				new BigDecimal("600000000"), Map.of());
		AdempiereException refused = assertThrows(AdempiereException.class, () -> Host.docAction("C_Invoice", big, "CO"));
		// The refusal message must name the limit.
		assertTrue(refused.getMessage().contains("500"), refused.getMessage());
		assertEquals("DR", value("SELECT DocStatus FROM C_Invoice WHERE C_Invoice_ID=?", big), "a refused completion is rolled back");

		int small = ModelsFixture.invoice(ModelsFixture.docARI, ModelsFixture.product, BigDecimal.ONE,
				new BigDecimal("1000"), Map.of());
		// An invoice of 1000 for the same partner completes, so the refusal above depends on the
		// amount alone.
		Host.docAction("C_Invoice", small, "CO");
		assertEquals("CO", value("SELECT DocStatus FROM C_Invoice WHERE C_Invoice_ID=?", small));
	}

	@Test
	void voidingInAClosedPeriodIsRefused() {
		ModelsFixture.partner("VO1");
		int invoice = ModelsFixture.invoice(ModelsFixture.docARI, ModelsFixture.product, BigDecimal.ONE,
				new BigDecimal("1000"), Map.of());
		Host.docAction("C_Invoice", invoice, "CO");
		// The period chosen is the one whose date range holds the invoice's accounting date.
		int period = DB.getSQLValueEx(null, "SELECT p.C_Period_ID FROM C_Period p JOIN C_Invoice i ON i.DateAcct::date"
				+ " BETWEEN p.StartDate::date AND p.EndDate::date WHERE p.AD_Client_ID=11 AND i.C_Invoice_ID=?", invoice);
		// Only the ARI period control is closed. The cache is then reset so the new status is
		// read.
		DB.executeUpdateEx("UPDATE C_PeriodControl SET PeriodStatus='C' WHERE C_Period_ID=? AND DocBaseType='ARI'",
				new Object[] { period }, null);
		CacheMgt.get().reset();
		try {
			AdempiereException refused = assertThrows(AdempiereException.class, () -> Host.docAction("C_Invoice", invoice, "VO"));
			assertTrue(refused.getMessage().contains("cerrado"), refused.getMessage());
			// The refused void leaves the invoice completed.
			assertEquals("CO", value("SELECT DocStatus FROM C_Invoice WHERE C_Invoice_ID=?", invoice));
		} finally {
			// The period is reopened in finally, so later tests can still complete invoices in it.
			DB.executeUpdateEx("UPDATE C_PeriodControl SET PeriodStatus='O' WHERE C_Period_ID=? AND DocBaseType='ARI'",
					new Object[] { period }, null);
			CacheMgt.get().reset();
		}
	}
}
