/*
 * Runs EKProcessAddAdvanceRetention on customer invoices of a project. A helper builds a partner,
 * the two charges, a project whose line has advance and retention percentages, a sales order on
 * that project and a 1000 invoice of the order. The first test expects one negative charge line
 * per percentage and a summary in the description. The second runs the process again after setting
 * the percentages to zero and expects the totals to leave out the charges.
 */
package org.telnolia.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Map;

import org.compiere.model.MInvoice;
import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telnolia.model.ModelsFixture;

import standin.Host;

/** Advance return and retention charges of a project's payment invoice (estado de pago). */
class EKProcessAddAdvanceRetentionTest {

	@BeforeAll
	static void host() {
		ModelsFixture.load();
	}

	/** A project line with 10 % advance and 5 % retention, and a customer invoice of its order: their ids. */
	private static int[] projectInvoice(String partner) {
		// The given prefix plus the next C_Project id forms the partner value. The steps after
		// this read ModelsFixture.partner rather than the value this call returns.
		ModelsFixture.partner(partner + DB.getSQLValueEx(null, "SELECT ad_next_id('C_Project')"));
		// Charges are looked up by name in client 11 and created only when missing, so repeated
		// runs share them.
		for (String name : new String[] { "Devolucion anticipo", "Retención descuento" })
			if (DB.getSQLValueEx(null, "SELECT COUNT(*) FROM C_Charge WHERE Name=? AND AD_Client_ID=11", name) == 0)
				Host.save("C_Charge", 0, Map.of("Name", name, "C_TaxCategory_ID", ModelsFixture.taxCategory));
		int project = Host.save("C_Project", 0, Map.of("Value", "OBRA" + ModelsFixture.partner, "Name", "Obra", "C_Currency_ID", 228,
				"C_BPartner_ID", ModelsFixture.partner)).get_ID();
		// 10 % advance and 5 % retention on the project line, the values the charge lines are
		// expected to follow.
		int projectLine = Host.save("C_ProjectLine", 0, Map.of("C_Project_ID", project, "Line", 10, "M_Product_ID", ModelsFixture.product,
				"PlannedQty", 1, "AJ_PctAdvance", 10, "AJ_PctRetention", 5)).get_ID();
		// The order links the invoice to the project. Map.ofEntries is needed because there are
		// twelve pairs and Map.of takes at most ten.
		int order = Host.save("C_Order", 0, Map.ofEntries(Map.entry("C_DocTypeTarget_ID", ModelsFixture.docSOO),
				Map.entry("C_DocType_ID", ModelsFixture.docSOO), Map.entry("IsSOTrx", true), Map.entry("C_BPartner_ID", ModelsFixture.partner),
				Map.entry("C_BPartner_Location_ID", ModelsFixture.location), Map.entry("M_PriceList_ID", 100), Map.entry("C_Currency_ID", 228),
				Map.entry("C_PaymentTerm_ID", ModelsFixture.term), Map.entry("M_Warehouse_ID", 100), Map.entry("C_Project_ID", project),
				Map.entry("DateOrdered", LocalDate.now()), Map.entry("DatePromised", LocalDate.now()))).get_ID();
		// One unit at 1000, so the expected charges are 10 % and 5 % of 1000.
		int invoice = ModelsFixture.invoice(ModelsFixture.docARI, ModelsFixture.product, BigDecimal.ONE, new BigDecimal("1000"),
				Map.of("C_Order_ID", order));
		return new int[] { projectLine, invoice };
	}

	@Test
	void projectPercentagesBecomeNegativeChargeLinesAndTheSummary() {
		int invoice = projectInvoice("EP")[1];
		ProcessInfo pi = Host.runProcess("EKProcessAddAdvanceRetention", MInvoice.Table_ID, invoice, Map.of());
		assertFalse(pi.isError(), pi.getSummary());
		// -100 is 10 % and -50 is 5 % of 1000, listed by line number, and both carry EP as the
		// name override.
		assertEquals("-100 EP,-50 EP", DB.getSQLValueStringEx(null, "SELECT string_agg(TRIM_SCALE(LineNetAmt)||' '||AJ_NameOverride, ',' ORDER BY Line)"
				+ " FROM C_InvoiceLine WHERE C_Invoice_ID=? AND C_Charge_ID>0", invoice), pi.getSummary());
		String description = DB.getSQLValueStringEx(null, "SELECT Description FROM C_Invoice WHERE C_Invoice_ID=?", invoice);
		// The description must contain the summary marker and the advance amount.
		assertTrue(description.contains("/*Resumen*/") && description.contains("Devolucion anticipo: -100"), description);
	}

	@Test
	void rerunWithoutPercentagesRemovesTheChargesFromTheInvoiceTotals() {
		int[] projectLineAndInvoice = projectInvoice("EQ");
		int projectLine = projectLineAndInvoice[0], invoice = projectLineAndInvoice[1];
		// The first run adds the charge lines, as in the test above.
		assertFalse(Host.runProcess("EKProcessAddAdvanceRetention", MInvoice.Table_ID, invoice, Map.of()).isError());
		// The same project line has its percentages set to zero before the second run.
		Host.save("C_ProjectLine", projectLine, Map.of("AJ_PctAdvance", 0, "AJ_PctRetention", 0));
		ProcessInfo pi = Host.runProcess("EKProcessAddAdvanceRetention", MInvoice.Table_ID, invoice, Map.of());
		assertFalse(pi.isError(), pi.getSummary());
		// After the second run the lines total 1000 again and the grand total is 1190, the same as
		// an invoice without charges.
		assertEquals("1000 1190", DB.getSQLValueStringEx(null, "SELECT TRIM_SCALE(TotalLines)||' '||TRIM_SCALE(GrandTotal)"
				+ " FROM C_Invoice WHERE C_Invoice_ID=?", invoice));
	}
}
