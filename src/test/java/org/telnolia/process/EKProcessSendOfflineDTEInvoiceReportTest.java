/*
 * Checks what the offline invoice send process does with an invoice that is already marked as
 * sent. It sets the invoice's offline status to 'S', runs the process on that invoice and expects
 * no error. Instead of a send, the process must leave a report request as its transient object,
 * and building that request must give a report run whose first parameter is the invoice id.
 */
package org.telnolia.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.compiere.model.MInvoice;
import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.Test;

import standin.Host;

/** A send of an invoice already sent offers its invoice report (AD_Process 2000064), which the web client opens. */
class EKProcessSendOfflineDTEInvoiceReportTest {

	@Test
	void alreadySentInvoiceOffersItsReport() throws Exception {
		DTETestData.issuer();
		int invoice = DTETestData.invoice("2901");
		// The 'S' status is written straight into the table so the process starts from the
		// already-sent case without a real send.
		DB.executeUpdateEx("UPDATE C_Invoice SET AJ_OfflineStatus='S' WHERE C_Invoice_ID=?", new Object[] { invoice }, null);
		ProcessInfo pi = Host.runProcess("EKProcessSendOfflineDTEInvoice", MInvoice.Table_ID, invoice, null);
		assertFalse(pi.isError(), pi.getSummary());
		assertTrue(pi.getTransientObject() instanceof EKProcessSendOfflineDTEInvoice.InvoiceReportRequest, pi.getSummary());
		// The request only becomes a report when createReport is called, here with the current
		// context and 0.
		ProcessInfo report = ((EKProcessSendOfflineDTEInvoice.InvoiceReportRequest) pi.getTransientObject()).createReport(Env.getCtx(), 0);
		assertEquals(2000064, report.getAD_Process_ID());
		assertEquals(invoice, report.getParameter()[0].getParameterAsInt());
	}
}
