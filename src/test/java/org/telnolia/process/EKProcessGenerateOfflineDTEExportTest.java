/*
 * Builds an export invoice on a doc type with SII code 110, adds an exempt charge line, and runs
 * the offline stamp on it. The run must fail at the licence refusal and leave no TED on the
 * invoice.
 */
package org.telnolia.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.compiere.model.MInvoice;
import org.compiere.process.ProcessInfo;
import org.compiere.util.CacheMgt;
import org.compiere.util.DB;
import org.junit.jupiter.api.Test;
import org.telnolia.model.ModelsFixture;

import standin.Host;

/**
 * An export invoice (SII 110) stamped offline: its receiver, first item and total are read from the
 * export DTE built first, so the job ends at the XML runtime's licence refusal, before any CAF or stamp.
 */
class EKProcessGenerateOfflineDTEExportTest {

	@Test
	void exportInvoiceStampEndsAtTheLicenceRefusal() throws Exception {
		ModelsFixture.load();
		DTETestData.issuer();
		// An existing export doc type of client 11 is reused. Only when none exists is one copied
		// from doc type 102 with code 110, so reruns do not pile up copies.
		int export = DB.getSQLValueEx(null, "SELECT COALESCE(MIN(C_DocType_ID),0) FROM C_DocType WHERE EK_SIICode='110' AND AD_Client_ID=11");
		if (export <= 0)
			export = RoleCopyProcessesTest.copy("C_DocType", 102, Map.of("Name", "Factura de exportacion", "PrintName", "Factura de exportacion",
					"EK_SIICode", "110"));
		// The caches are reset so that the process reads the doc type as it now stands in the
		// database.
		CacheMgt.get().reset();
		int invoice = DTETestData.invoice("120");
		// The invoice is reopened as draft while the export line is saved, and it is marked
		// completed again below.
		DB.executeUpdateEx("UPDATE C_Invoice SET DocStatus='DR', Processed='N' WHERE C_Invoice_ID=?", new Object[] { invoice }, null);
		int charge = Host.save("C_Charge", 0, Map.of("Name", "Flete internacional", "C_TaxCategory_ID", ModelsFixture.taxCategory)).get_ID();
		Host.save("C_InvoiceLine", 0, Map.of("C_Invoice_ID", invoice, "C_Charge_ID", charge, "Line", 10, "QtyEntered", 1, "QtyInvoiced", 1,
				"PriceEntered", 4500, "PriceActual", 4500, "C_Tax_ID", ModelsFixture.exemptTax));
		// The totals match the single untaxed 4500 line, and the doc type switches to the export
		// one only after the line exists.
		DB.executeUpdateEx("UPDATE C_Invoice SET C_DocType_ID=?, C_DocTypeTarget_ID=?, TotalLines=4500, GrandTotal=4500, DocStatus='CO', Processed='Y'"
				+ " WHERE C_Invoice_ID=?", new Object[] { export, export, invoice }, null);
		ProcessInfo pi = Host.runProcess("EKProcessGenerateOfflineDTEInvoice", MInvoice.Table_ID, invoice, null);
		assertTrue(pi.isError() && DTETestData.licenceRefusal(pi.getSummary()), pi.getSummary());
		assertEquals(null, DB.getSQLValueStringEx(null, "SELECT AJ_OfflineTED FROM C_Invoice WHERE C_Invoice_ID=?", invoice));
	}
}
