/*
 * Checks that the invoice extension process pushes a completed sales invoice's due date back by a
 * given number of days. The grand total is set to 11900 and the net days of the invoice's own
 * payment term are read. The process runs with 10 additional days, and its summary must name the
 * date that is today plus those net days plus 10.
 */
package org.telnolia.process;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.Map;

import org.compiere.model.MInvoice;
import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

class InvoiceExtensionTest {

	@BeforeAll
	static void host() throws Exception {
		DTETestData.issuer();
	}

	@Test
	void extendsTheDueDateOfACompletedSalesInvoice() {
		int invoiceId = DTETestData.invoice("3001");
		DB.executeUpdateEx("UPDATE C_Invoice SET GrandTotal=11900 WHERE C_Invoice_ID=?", new Object[] { invoiceId }, null);
		// due by the default payment term, whichever other tests left as the company's default
		int netDays = DB.getSQLValueEx(null, "SELECT COALESCE(MAX(t.NetDays),0) FROM C_Invoice i JOIN C_PaymentTerm t"
				+ " ON t.C_PaymentTerm_ID=i.C_PaymentTerm_ID WHERE i.C_Invoice_ID=?", invoiceId);
		ProcessInfo pi = Host.runProcess("InvoiceExtension", MInvoice.Table_ID, invoiceId, Map.of("AdditionalDays", 10));
		assertFalse(pi.isError(), pi.getSummary());
		assertTrue(pi.getSummary().contains("prorrogado al " + LocalDate.now().plusDays(netDays + 10)), pi.getSummary());
	}
}
