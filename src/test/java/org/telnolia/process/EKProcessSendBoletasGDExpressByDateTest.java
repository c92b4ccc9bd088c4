/*
 * Sends completed boletas dated today through the by-date batch process, using an invoice from the
 * offline fixture that is switched to a doc type with SII code 39. Each failure is reported inside
 * the summary, while the batch itself does not end in error.
 */
package org.telnolia.process;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.Map;

import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/** Boletas (SII 39) sent one by one through the sender registered under its fixed id 2000039. */
class EKProcessSendBoletasGDExpressByDateTest {

	@BeforeAll
	static void host() throws Exception {
		EKProcessGenerateOfflineDTEInvoiceTest.host();
		// Copies doc type 102 as 1000102 with code 39 and EK_CreateXML Y. ON CONFLICT DO NOTHING
		// keeps reruns from failing.
		DB.executeUpdateEx("INSERT INTO C_DocType (C_DocType_ID, AD_Client_ID, AD_Org_ID, Name, PrintName, DocBaseType, IsSOTrx,"
				+ " GL_Category_ID, DocNoSequence_ID, EK_SIICode, EK_CreateXML) SELECT 1000102, AD_Client_ID, AD_Org_ID, 'Boleta', 'Boleta', DocBaseType,"
				+ " IsSOTrx, GL_Category_ID, DocNoSequence_ID, '39', 'Y' FROM C_DocType WHERE C_DocType_ID=102 ON CONFLICT DO NOTHING", null);
	}

	@Test
	void eachCompletedBoletaGoesToTheBoletaSenderWhichEndsAtTheLicenceRefusal() {
		int invoiceId = EKProcessGenerateOfflineDTEInvoiceTest.invoice("39001");
		DB.executeUpdateEx("UPDATE C_Invoice SET C_DocTypeTarget_ID=1000102, C_DocType_ID=1000102 WHERE C_Invoice_ID=?",
				new Object[] { invoiceId }, null);
		ProcessInfo pi = Host.runProcess("EKProcessSendBoletasGDExpressByDate", 0, 0,
				Map.of("DateFrom", LocalDate.now(), "DateTo", LocalDate.now(), "OnlyPaid", false));
		assertFalse(pi.isError(), pi.getSummary());
		// The summary must name the failed boleta, count one error and carry the licence refusal
		// text.
		assertTrue(pi.getSummary().contains("NO Boleta N°39001") && pi.getSummary().contains("Con error: 1")
				&& DTETestData.licenceRefusal(pi.getSummary()), pi.getSummary());
	}
}
