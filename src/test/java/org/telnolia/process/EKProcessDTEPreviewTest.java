package org.telnolia.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.compiere.model.MInvoice;
import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.getone.GetOne;

/** BCN (GetOne PLUS): the company chose BCN and its organisation has a BCN connection. */
class EKProcessDTEPreviewTest {
	/**
	 * Id of the client customization row that bcn() switches to BCN, kept so that gdexpress()
	 * clears that same row afterwards.
	 */
	private int customization;

	@BeforeAll
	static void host() throws Exception {
		// Reuses the offline invoice fixture, which sets up the issuer, the CAF, the 19 % tax and
		// the charge that invoice(folio) needs.
		EKProcessGenerateOfflineDTEInvoiceTest.host();
	}

	@BeforeEach
	void bcn() {
		// The BCN link is built in three steps: an authentication row for the provider, a hub
		// connection for organisation 11 that points at it, and the client customization that
		// names the provider.
		int provider = DB.getSQLValueEx(null, "SELECT AJ_APIProvider_ID FROM AJ_APIProvider WHERE Value='HUB_BCN'");
		int auth = DB.getNextID(11, "AJ_APIAuthentication", null), connection = DB.getNextID(11, "AJ_HubConnection", null);
		DB.executeUpdateEx("INSERT INTO AJ_APIAuthentication (AJ_APIAuthentication_ID,AD_Client_ID,AD_Org_ID,AJ_APIProvider_ID,Environment,"
				+ "ConnectionType,AuthType,BaseURL,ContentType,Timeout,IsHubCredential) VALUES (?,11,0,?,'TEST','REST','NONE',"
				+ "'https://bcn.example.cl','text/xml',10000,'Y')", new Object[] { auth, provider }, null);
		// Earlier BCN connections of the client, including those left by previous tests, are
		// deactivated so that the newly inserted one is the only active one.
		DB.executeUpdateEx("UPDATE AJ_HubConnection SET IsActive='N' WHERE AD_Client_ID=11 AND ProviderCode='BCN'", null); // one per organisation
		DB.executeUpdateEx("INSERT INTO AJ_HubConnection (AJ_HubConnection_ID,AD_Client_ID,AD_Org_ID,Name,ProviderCode,Category,Environment,"
				+ "BaseURL,AJ_APIAuthentication_ID,CountryCode,CallbackURL,SettingsJSON) VALUES (?,11,11,'BCN','BCN','DTE','TEST',"
				+ "'https://bcn.example.cl',?,'CL','','{\"Domain\":\"EUREKA\"}')", new Object[] { connection, auth }, null);
		// Reuses the highest active customization of the client at organisation 0. When there is
		// none, a new id is taken, stored in the field and passed as the insert's parameter in one
		// expression.
		customization = DB.getSQLValueEx(null, "SELECT COALESCE(MAX(AJ_ClientCustomization_ID),0) FROM AJ_ClientCustomization"
				+ " WHERE AD_Client_ID=11 AND AD_Org_ID=0 AND IsActive='Y'");
		if (customization == 0)
			DB.executeUpdateEx("INSERT INTO AJ_ClientCustomization (AJ_ClientCustomization_ID,AD_Client_ID,AD_Org_ID) VALUES (?,11,0)",
					new Object[] { customization = DB.getNextID(11, "AJ_ClientCustomization", null) }, null);
		DB.executeUpdateEx("UPDATE AJ_ClientCustomization SET DTE_APIProvider_ID=? WHERE AJ_ClientCustomization_ID=?",
				new Object[] { provider, customization }, null);
	}

	/**
	 * Only the provider is cleared, so the customization row stays in place for the next bcn() to
	 * find and reuse.
	 */
	@AfterEach
	void gdexpress() {
		// other tests of client 11 send through the default GDExpress handler
		DB.executeUpdateEx("UPDATE AJ_ClientCustomization SET DTE_APIProvider_ID=NULL WHERE AJ_ClientCustomization_ID=?",
				new Object[] { customization }, null);
	}

	/** A sales invoice (SII 33) whose line carries its VAT, as the BCN text reads it (the fixture's IVA is document-level). */
	private static int invoice(String folio) {
		int invoiceId = EKProcessGenerateOfflineDTEInvoiceTest.invoice(folio);
		// 1900 is 19 % of the fixture line's 10000, the VAT that the fixture otherwise carries
		// only at document level.
		DB.executeUpdateEx("UPDATE C_InvoiceLine SET TaxAmt=1900 WHERE C_Invoice_ID=?", new Object[] { invoiceId }, null);
		return invoiceId;
	}

	@Test
	void previewsTheInvoiceAsAPdfWithoutEmitting() throws Exception {
		int invoiceId = invoice("4201");
		ProcessInfo pi = Host.runProcess("EKProcessDTEPreview", MInvoice.Table_ID, invoiceId, null);
		assertFalse(pi.isError(), pi.getSummary());
		assertEquals("Vista previa BCN generada; no se emitió el documento.", pi.getSummary());
		String pdf = new String(Files.readAllBytes(pi.getPDFReport().toPath()), "ISO-8859-1");
		assertTrue(pdf.startsWith("%PDF-") && pdf.contains("VISTA PREVIA DTE 33") && pdf.contains("4201"), pdf);
		// A PREVIEWED dispatch row together with no GetOne document shows that the preview did not
		// emit.
		assertEquals("PREVIEWED", DB.getSQLValueStringEx(null, "SELECT Status FROM AJ_DTEDispatch WHERE C_Invoice_ID=?", invoiceId));
		assertEquals(null, GetOne.document("EUREKA", "33", "4201"));
	}

	@Test
	void theSendOfACompanyOnBcnGoesToBcnOnceItsPreviewValidatedTheConnection() {
		int invoiceId = invoice("4202");
		ProcessInfo pi = Host.runProcess("EKProcessGDExpressDTEInvoice", MInvoice.Table_ID, invoiceId, null);
		// A send before any preview is refused with a message that points to the preview.
		assertTrue(pi.isError() && pi.getSummary().contains("vista previa"), pi.getSummary());

		assertFalse(Host.runProcess("EKProcessDTEPreview", MInvoice.Table_ID, invoiceId, null).isError());
		// After the preview has validated the connection, the same send succeeds.
		pi = Host.runProcess("EKProcessGDExpressDTEInvoice", MInvoice.Table_ID, invoiceId, null);
		assertFalse(pi.isError(), pi.getSummary());
		assertTrue(pi.getSummary().startsWith("Documento aceptado por BCN."), pi.getSummary());
		assertNotNull(GetOne.document("EUREKA", "33", "4202"));
		assertEquals("SENT", DB.getSQLValueStringEx(null,
				"SELECT Status FROM AJ_DTEDispatch WHERE C_Invoice_ID=? AND Action='EMIT'", invoiceId));
	}

	@Test
	void anInvoiceAcceptedByBcnIsNotSentAgain() {
		int invoiceId = invoice("4203");
		assertFalse(Host.runProcess("EKProcessDTEPreview", MInvoice.Table_ID, invoiceId, null).isError());
		assertFalse(Host.runProcess("EKProcessGDExpressDTEInvoice", MInvoice.Table_ID, invoiceId, null).isError());
		// The second send after acceptance is refused, and the EMIT count stays at one, so the
		// refusal adds no second emission row.
		ProcessInfo pi = Host.runProcess("EKProcessGDExpressDTEInvoice", MInvoice.Table_ID, invoiceId, null);
		assertTrue(pi.isError() && pi.getSummary().contains("ya fue enviado"), pi.getSummary());
		assertEquals(1, DB.getSQLValueEx(null, "SELECT count(*) FROM AJ_DTEDispatch WHERE C_Invoice_ID=? AND Action='EMIT'", invoiceId));
	}
}
