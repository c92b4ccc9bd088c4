/*
 * Runs the online GDExpress send on invoices from the offline invoice fixture. A plain invoice
 * gets as far as building the DTE and then meets the XML runtime's licence refusal. An invoice
 * that already carries an offline TED is refused before that.
 */
package org.telnolia.process;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.compiere.model.MInvoice;
import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/** Online send of a sales invoice through the GDExpress handler. */
class EKProcessGDExpressDTEInvoiceTest {

	@BeforeAll
	static void host() throws Exception {
		EKProcessGenerateOfflineDTEInvoiceTest.host();
	}

	@Test
	void buildsTheDteAndEndsAtTheLicenceRefusal() {
		int invoiceId = EKProcessGenerateOfflineDTEInvoiceTest.invoice("4101");
		ProcessInfo pi = Host.runProcess("EKProcessGDExpressDTEInvoice", MInvoice.Table_ID, invoiceId, null);
		assertTrue(pi.isError() && DTETestData.licenceRefusal(pi.getSummary()), pi.getSummary());
	}

	@Test
	void refusesTheClassicSendOfAnInvoiceAlreadyStampedOffline() {
		int invoiceId = EKProcessGenerateOfflineDTEInvoiceTest.invoice("4102");
		// A stored TED with pending status P marks the invoice as stamped offline, which the
		// classic send must refuse.
		DB.executeUpdateEx("UPDATE C_Invoice SET AJ_OfflineTED='<TED version=\"1.0\"/>', AJ_OfflineStatus='P' WHERE C_Invoice_ID=?",
				new Object[] { invoiceId }, null);
		ProcessInfo pi = Host.runProcess("EKProcessGDExpressDTEInvoice", MInvoice.Table_ID, invoiceId, null);
		assertTrue(pi.isError() && pi.getSummary().contains("ya tiene un TED"), pi.getSummary());
	}
}
