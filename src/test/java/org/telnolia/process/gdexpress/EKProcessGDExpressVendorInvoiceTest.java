/*
 * Tests importing received supplier invoices (DTE type 33) and matching them to vendor invoices.
 * supplierInvoice places a DTE XML in the provider's received documents.
 * EKProcessGDExpressVendorInvoice imports these into AJC_VendorInvoiceImport, finding or creating
 * the partner. invoice() then adds a completed vendor invoice.
 * EKProcessGDExpressMatchInvoiceVendor sets AJ_MatchType on C_Invoice and links the import's
 * C_Invoice_ID. Setup gives org 11 the receiver RUT and doc type 103 the SerNo 33, then resets
 * caches so the processes see both.
 */
package org.telnolia.process.gdexpress;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Map;

import org.compiere.model.PO;
import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.dtebox.DTEBoxStandIn;

class EKProcessGDExpressVendorInvoiceTest {

	/**
	 * Written both as RUTRecep in every DTE and as EK_Value of org 11, so the receiver in each
	 * document matches that org.
	 */
	static final String RECEIVER = "76000000-1";

	@BeforeAll
	static void host() {
		Host.start();
		DB.executeUpdateEx("UPDATE AD_Org SET EK_Value=? WHERE AD_Org_ID=11", new Object[] { RECEIVER }, null);
		// The import is expected to pick doc type 103 for DTE type 33, as asserted in the first
		// test.
		DB.executeUpdateEx("UPDATE C_DocType SET SerNo='33' WHERE C_DocType_ID=103", null);
		// MOrg and MDocType may already be cached by earlier tests of the run.
		org.compiere.util.CacheMgt.get().reset();
	}

	/** A supplier's invoice (type 33) as the provider holds it after the SII delivered it to us. */
	static void supplierInvoice(String rut, long folio, String total) {
		// Splits the total at 19% VAT: 119000 gives net 100000 and IVA 19000, and 100000 gives net
		// 84034 (84033.6 rounded) and IVA 15966.
		int net = Math.round(Float.parseFloat(total) / 1.19f);
		// FchEmis is today, so each document falls inside the date ranges the tests pass.
		DTEBoxStandIn.hold("P", "Recibidos", "<DTE xmlns=\"http://www.sii.cl/SiiDte\" version=\"1.0\"><Documento><Encabezado>"
				+ "<IdDoc><TipoDTE>33</TipoDTE><Folio>" + folio + "</Folio><FchEmis>" + LocalDate.now() + "</FchEmis></IdDoc>"
				+ "<Emisor><RUTEmisor>" + rut + "</RUTEmisor><RznSoc>Proveedor " + rut + "</RznSoc><CmnaOrigen>Maipu</CmnaOrigen></Emisor>"
				+ "<Receptor><RUTRecep>" + RECEIVER + "</RUTRecep></Receptor>"
				+ "<Totales><MntNeto>" + net + "</MntNeto><IVA>" + (Integer.parseInt(total) - net) + "</IVA><MntTotal>" + total
				+ "</MntTotal></Totales></Encabezado></Documento></DTE>");
	}

	/**
	 * The invoice is saved without lines, then forced by SQL to completed and processed with the
	 * given GrandTotal. This skips document processing, so the total is exactly the value passed
	 * in.
	 */
	static int invoice(int partnerId, String documentNo, String total) {
		PO invoice = Host.save("C_Invoice", 0, Map.of("C_DocTypeTarget_ID", 103, "C_DocType_ID", 103, "IsSOTrx", false,
				"C_BPartner_ID", partnerId, "DocumentNo", documentNo, "DateInvoiced", LocalDate.now(), "DateAcct",
				LocalDate.now(), "M_PriceList_ID", 101));
		DB.executeUpdateEx("UPDATE C_Invoice SET DocStatus='CO', Processed='Y', GrandTotal=? WHERE C_Invoice_ID=?",
				new Object[] { new BigDecimal(total), invoice.get_ID() }, null);
		return invoice.get_ID();
	}

	@Test
	void importsReceivedInvoiceAndMatchesItToTheVendorInvoice() {
		supplierInvoice("77111222-3", 555, "119000");
		ProcessInfo pi = Host.runProcess("EKProcessGDExpressVendorInvoice", 0, 0,
				Map.of("DateFrom", LocalDate.now().minusDays(1), "DateTo", LocalDate.now(), "AD_Org_ID", 11));
		assertFalse(pi.isError(), pi.getSummary());
		assertTrue(pi.getSummary().startsWith("Se rescata"), pi.getSummary());
		// The import's code is built from type, folio and issuer: T33, F555, E77111222-3.
		int importId = DB.getSQLValueEx(null, "SELECT AJC_VendorInvoiceImport_ID FROM AJC_VendorInvoiceImport WHERE AJ_GDExpressCode=?",
				"T33F555E77111222-3");
		int partnerId = DB.getSQLValueEx(null, "SELECT C_BPartner_ID FROM AJC_VendorInvoiceImport WHERE AJC_VendorInvoiceImport_ID=?", importId);
		assertTrue(partnerId > 0);
		assertEquals(103, DB.getSQLValueEx(null, "SELECT C_DocType_ID FROM AJC_VendorInvoiceImport WHERE AJC_VendorInvoiceImport_ID=?", importId));

		int invoiceId = invoice(partnerId, "555", "119000");
		// Matching takes no parameters; it works over all pending imports and invoices.
		pi = Host.runProcess("EKProcessGDExpressMatchInvoiceVendor", 0, 0, null);
		assertFalse(pi.isError(), pi.getSummary());
		// EM is expected when number and total both agree (555, 119000).
		assertEquals("EM", DB.getSQLValueStringEx(null, "SELECT AJ_MatchType FROM C_Invoice WHERE C_Invoice_ID=?", invoiceId));
		assertEquals(invoiceId, DB.getSQLValueEx(null, "SELECT C_Invoice_ID FROM AJC_VendorInvoiceImport WHERE AJC_VendorInvoiceImport_ID=?", importId));
	}

	@Test
	void matchesWithinFivePercentAsMAAndSameTotalUnderAnotherNumberAsMD() {
		supplierInvoice("77444555-1", 601, "100000");
		supplierInvoice("77444555-1", 602, "50000");
		Host.runProcess("EKProcessGDExpressVendorInvoice", 0, 0,
				Map.of("DateFrom", LocalDate.now(), "DateTo", LocalDate.now(), "AD_Org_ID", 11));
		int partnerId = DB.getSQLValueEx(null, "SELECT C_BPartner_ID FROM C_BPartner WHERE Value='77444555-1'");
		// 96000 is 4% below the DTE 601 total of 100000, inside 5%, so MA is expected. 94000 is 6%
		// below, so it stays unmatched.
		int near = invoice(partnerId, "601", "96000");
		// Number 7602 matches no folio, but its total equals that of DTE 602, so MD is expected.
		int renumbered = invoice(partnerId, "7602", "50000");
		int far = invoice(partnerId, "601", "94000");

		ProcessInfo pi = Host.runProcess("EKProcessGDExpressMatchInvoiceVendor", 0, 0, null);
		assertFalse(pi.isError(), pi.getSummary());
		assertEquals("MA", DB.getSQLValueStringEx(null, "SELECT AJ_MatchType FROM C_Invoice WHERE C_Invoice_ID=?", near));
		assertEquals("MD", DB.getSQLValueStringEx(null, "SELECT AJ_MatchType FROM C_Invoice WHERE C_Invoice_ID=?", renumbered));
		assertEquals(null, DB.getSQLValueStringEx(null, "SELECT AJ_MatchType FROM C_Invoice WHERE C_Invoice_ID=?", far));
	}

	@Test
	void anInvoiceIsLinkedToOneImportOnlyItsExactMatch() {
		// Two DTEs from the same issuer with equal totals, differing only in folio.
		supplierInvoice("77666777-2", 801, "30000");
		supplierInvoice("77666777-2", 802, "30000");
		Host.runProcess("EKProcessGDExpressVendorInvoice", 0, 0,
				Map.of("DateFrom", LocalDate.now(), "DateTo", LocalDate.now(), "AD_Org_ID", 11));
		int invoiceId = invoice(DB.getSQLValueEx(null, "SELECT C_BPartner_ID FROM C_BPartner WHERE Value='77666777-2'"), "802", "30000");

		ProcessInfo pi = Host.runProcess("EKProcessGDExpressMatchInvoiceVendor", 0, 0, null);
		assertFalse(pi.isError(), pi.getSummary());
		// STRING_AGG over all imports linked to the invoice must give just 802: import 801, with
		// the same total, must not be linked too.
		assertEquals("802", DB.getSQLValueStringEx(null, "SELECT STRING_AGG(AJ_DocNo, ',') FROM AJC_VendorInvoiceImport WHERE C_Invoice_ID=?", invoiceId));
		assertEquals("EM", DB.getSQLValueStringEx(null, "SELECT AJ_MatchType FROM C_Invoice WHERE C_Invoice_ID=?", invoiceId));
	}
}
