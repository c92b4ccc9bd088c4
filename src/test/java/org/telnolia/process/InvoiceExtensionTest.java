package org.telnolia.process;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Map;

import org.compiere.model.MInvoice;
import org.compiere.model.MSession;
import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

class InvoiceExtensionTest {

	@BeforeAll
	static void host() throws Exception {
		DTETestData.issuer();
		// the web client's login opens a session, which the extension records in its history
		MSession.get(Env.getCtx(), true);
	}

	@Test
	void extendsTheDueDateOfACompletedSalesInvoice() {
		int invoiceId = DTETestData.invoice("3001");
		DB.executeUpdateEx("UPDATE C_Invoice SET GrandTotal=11900 WHERE C_Invoice_ID=?", new Object[] { invoiceId }, null);
		ProcessInfo pi = Host.runProcess("InvoiceExtension", MInvoice.Table_ID, invoiceId, Map.of("AdditionalDays", 10));
		assertFalse(pi.isError(), pi.getSummary());
		// ten days past the due date its payment term gives
		Timestamp due = DB.getSQLValueTSEx(null, "SELECT adempiere.paymenttermduedate(C_PaymentTerm_ID::numeric, DateInvoiced::timestamptz)"
				+ " FROM C_Invoice WHERE C_Invoice_ID=?", invoiceId);
		LocalDate expected = (due == null ? LocalDate.now() : due.toLocalDateTime().toLocalDate()).plusDays(10);
		assertTrue(pi.getSummary().endsWith("prorrogado al " + expected), pi.getSummary());
	}
}
