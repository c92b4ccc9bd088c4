package org.telnolia.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.Map;

import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/** The batch runs the offline invoice sender once per pending invoice of the day that has a CAF. */
class EKProcessSendPendingGDExpressInvoicesTest {

	@BeforeAll
	static void host() throws Exception {
		EKProcessGenerateOfflineDTEInvoiceTest.host();
	}

	@Test
	void runsTheOfflineSenderOnEachPendingInvoiceAndTalliesTheRefusals() {
		int invoiceId = EKProcessGenerateOfflineDTEInvoiceTest.invoice("2601");
		ProcessInfo pi = Host.runProcess("AJ_SendPendingGDExpressInvoices", 0, 0,
				Map.of("DateFrom", LocalDate.now(), "DateTo", LocalDate.now(), "AD_Org_ID", 11, "OnlyPaid", false));
		assertFalse(pi.isError(), pi.getSummary());
		assertTrue(pi.getSummary().startsWith("Facturas encontradas: ") && !pi.getSummary().contains("Con error: 0"),
				pi.getSummary());
		// the refused run leaves nothing half-written on the invoice
		assertEquals(null, DB.getSQLValueStringEx(null, "SELECT AJ_OfflineStatus FROM C_Invoice WHERE C_Invoice_ID=?", invoiceId));
	}
}
