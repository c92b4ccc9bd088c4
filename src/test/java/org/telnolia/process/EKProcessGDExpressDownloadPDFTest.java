package org.telnolia.process;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.compiere.model.MInvoice;
import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telnolia.ai.AssistantTestData;
import org.telnolia.ai.ilwa.IlwaCommercialDocuments;
import org.telnolia.ai.ilwa.IlwaCommercialDocuments.DocumentView;
import org.telnolia.ai.ilwa.IlwaCommercialDocuments.Kind;
import org.telnolia.ai.ilwa.IlwaCommercialExternalActions;

import standin.Host;
import standin.dtebox.DTEBoxStandIn;

class EKProcessGDExpressDownloadPDFTest {

	/**
	 * Export directory returned by DTETestData.issuer(); the tests read the downloaded files back
	 * from it by name.
	 */
	static Path export;

	@BeforeAll
	static void host() throws Exception {
		export = DTETestData.issuer();
	}

	/**
	 * The column name is concatenated into the SQL, so callers pass only fixed column names; the
	 * invoice id is bound as a parameter.
	 */
	static String column(String column, int invoiceId) {
		return DB.getSQLValueStringEx(null, "SELECT " + column + " FROM C_Invoice WHERE C_Invoice_ID=?", invoiceId);
	}

	@Test
	void downloadsThePdfAndXmlTheProviderHoldsForTheInvoice() throws Exception {
		int invoiceId = DTETestData.invoice("1001");
		String xml = DTETestData.dteXml(33, "1001", 11900);
		DTEBoxStandIn.hold("C", "Emitidos", xml);

		ProcessInfo pi = Host.runProcess("EKProcessGDExpressDownloadPDF", MInvoice.Table_ID, invoiceId, null);
		assertFalse(pi.isError(), pi.getSummary());
		// Downloaded files are named T, type, F, folio, E and then DTETestData.ISSUER, here
		// T33F1001E followed by the issuer value.
		String name = "T33F1001E" + DTETestData.ISSUER;
		assertTrue(new String(Files.readAllBytes(export.resolve(name + ".pdf")), "ISO-8859-1").startsWith("%PDF"));
		assertEquals(xml, Files.readString(export.resolve(name + ".xml")));
		assertTrue(column("AJ_PDFGDE", invoiceId).endsWith("/pdf/" + name + ".pdf"), column("AJ_PDFGDE", invoiceId));
		assertTrue(column("EK_URLXML", invoiceId).endsWith("/pdf/" + name + ".xml"));
	}

	@Test
	void findsTheDocumentUrlBySearch() {
		int invoiceId = DTETestData.invoice("1002");
		// A second document, folio 1003, is held as well, so the lookup must pick the invoice's
		// own folio out of the search results.
		DTEBoxStandIn.hold("C", "Emitidos", DTETestData.dteXml(33, "1002", 5000));
		DTEBoxStandIn.hold("C", "Emitidos", DTETestData.dteXml(33, "1003", 5000));

		// The URL the lookup stores is named from box, folder, issuer, type and folio, unlike the
		// T33F file names of the downloads.
		ProcessInfo pi = Host.runProcess("EKProcessGDExpressGetPDF", MInvoice.Table_ID, invoiceId, null);
		assertEquals("Se obtiene url del PDF", pi.getSummary());
		assertTrue(column("AJ_PDFGDE", invoiceId).endsWith("/pdf/C_Emitidos_" + DTETestData.ISSUER + "_33_1002.pdf"),
				column("AJ_PDFGDE", invoiceId));
	}

	/** A PDF lookup on an invoice whose XML was downloaded keeps the XML link, and Ilwa does not take it for the PDF. */
	@Test
	void thePdfLookupKeepsTheDownloadedXmlLink() {
		int invoiceId = DTETestData.invoice("1004");
		DTEBoxStandIn.hold("C", "Emitidos", DTETestData.dteXml(33, "1004", 5000));
		// The XML download runs first, so EK_URLXML is already filled before Ilwa and the PDF
		// lookup touch the invoice.
		Host.runProcess("EKProcessGDExpressDownloadXML", MInvoice.Table_ID, invoiceId, null);
		AssistantTestData.companyConfigured(11);
		DocumentView view = IlwaCommercialDocuments.viewDocument(Env.getCtx(), Kind.INVOICE, invoiceId);
		// The external action is approved and dispatched with the view's updated stamp and
		// document hash. Its reference must point at the PDF, not at the XML link that the
		// download stored.
		IlwaCommercialExternalActions.Result pdf = IlwaCommercialDocuments.dispatchExternal(Env.getCtx(), IlwaCommercialDocuments.approveExternal(
				Env.getCtx(), UUID.randomUUID(), Kind.INVOICE, invoiceId, 1, view.updated, view.documentHash, true), Kind.INVOICE, invoiceId, 1,
				view.updated, view.documentHash, true);
		assertFalse(pdf.reference.endsWith(".xml"), pdf.reference);
		Host.runProcess("EKProcessGDExpressGetPDF", MInvoice.Table_ID, invoiceId, null);
		assertTrue(column("EK_URLXML", invoiceId).endsWith("/pdf/T33F1004E" + DTETestData.ISSUER + ".xml"), column("EK_URLXML", invoiceId));
	}

	/** Both downloads write the XML in the encoding its declaration names. */
	@Test
	void theXmlIsWrittenInItsDeclaredEncoding() throws Exception {
		for (String folio : new String[] { "1005", "1006" }) {
			// The ISO-8859-1 declaration and the ñ of Compañía make the byte check meaningful: ñ
			// is one byte in ISO-8859-1 but two in UTF-8, so a file written in the wrong encoding
			// differs.
			String xml = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>" + DTETestData.dteXml(33, folio, 5000).replace("Prueba", "Compañía");
			DTEBoxStandIn.hold("C", "Emitidos", xml);
			// Folio 1005 goes through the XML download and folio 1006 through the PDF download, so
			// both paths face the same encoding rule.
			Host.runProcess(folio.equals("1005") ? "EKProcessGDExpressDownloadXML" : "EKProcessGDExpressDownloadPDF", MInvoice.Table_ID,
					DTETestData.invoice(folio), null);
			assertArrayEquals(xml.getBytes(StandardCharsets.ISO_8859_1), Files.readAllBytes(export.resolve("T33F" + folio + "E" + DTETestData.ISSUER + ".xml")));
		}
	}

	@Test
	void reportsWhatTheProviderDoesNotHold() {
		// Nothing is held for folio 1999, so the download reports the document as not found.
		int invoiceId = DTETestData.invoice("1999");
		ProcessInfo pi = Host.runProcess("EKProcessGDExpressDownloadXML", MInvoice.Table_ID, invoiceId, null);
		assertEquals("Documento no encontrado", pi.getSummary());
	}
}
