/*
 * Sets up offline stamping for SII type 33 and builds completed invoices whose folio decides which
 * CAF applies. The setup makes a fresh RSA key pair, a CAF for folios 2001 to 3000 built around
 * its public key, a 19 % tax and a charge. The stamp test parses the stored TED and verifies its
 * signature with the generated key, and the follow-up send must fail at the licence refusal
 * without touching the TED. Other test classes call host() and invoice(folio) to get the same
 * fixture, so each host() call adds a new CAF and deactivates the earlier ones.
 */
package org.telnolia.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.openssl.PEMWriter;
import org.compiere.model.MInvoice;
import org.compiere.model.PO;
import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Map;

import standin.Host;

/** Offline invoices (SII 33): a TED stamped with a CAF made for the run, then the send of the stored TED. */
class EKProcessGenerateOfflineDTEInvoiceTest {

	/**
	 * Key pair generated on each host() call. Its public half verifies the TED signature, and the
	 * whole pair is written into the CAF as the private key block.
	 */
	static KeyPair cafKey;
	/**
	 * The charge billed on every fixture invoice line; each host() call creates a new one.
	 */
	static int charge;

	@BeforeAll
	static void host() throws Exception {
		DTETestData.issuer();
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		cafKey = generator.generateKeyPair();
		StringWriter pem = new StringWriter();
		try (PEMWriter writer = new PEMWriter(pem)) {
			// The PEM text of the key pair is placed in RSASK so that the process can sign the TED
			// with the private key.
			writer.writeObject(cafKey);
		}
		RSAPublicKey key = (RSAPublicKey) cafKey.getPublic();
		// The modulus and exponent are base64 of BigInteger.toByteArray(), which may start with a
		// zero sign byte. refusesAFolioOutsideEveryCaf relies on the RNG of 2001 to 3000.
		String caf = "<?xml version=\"1.0\"?><AUTORIZACION><CAF version=\"1.0\"><DA><RE>" + DTETestData.ISSUER
				+ "</RE><RS>EMISOR PRUEBA</RS><TD>33</TD><RNG><D>2001</D><H>3000</H></RNG><FA>2026-01-02</FA><RSAPK><M>"
				+ Base64.getEncoder().encodeToString(key.getModulus().toByteArray()) + "</M><E>"
				+ Base64.getEncoder().encodeToString(key.getPublicExponent().toByteArray())
				+ "</E></RSAPK><IDK>100</IDK></DA><FRMA algoritmo=\"SHA1withRSA\">AAAA</FRMA></CAF><RSASK>" + pem
				+ "</RSASK></AUTORIZACION>";
		// All type 33 CAFs are deactivated first, which leaves the one saved next as the only
		// active CAF for the type.
		DB.executeUpdateEx("UPDATE AJ_DTECAF SET IsActive='N' WHERE EK_SIICode='33'", null);
		Host.save("AJ_DTECAF", 0, Map.of("EK_SIICode", "33", "FolioDesde", 2001, "FolioHasta", 3000, "CAF_XML", caf,
				"RUTEmisor", DTETestData.ISSUER));
		// IVA 19 %, the tax of the charge the invoice line bills
		DB.executeUpdateEx("INSERT INTO C_TaxCategory (C_TaxCategory_ID, AD_Client_ID, AD_Org_ID, Name, IsDefault)"
				+ " VALUES (1000801, 11, 0, 'IVA', 'Y') ON CONFLICT DO NOTHING", null);
		// IsDocumentLevel Y puts the 19 % at document level. Both inserts are skipped when the
		// rows already exist, so repeated host() calls reuse them.
		DB.executeUpdateEx("INSERT INTO C_Tax (C_Tax_ID, AD_Client_ID, AD_Org_ID, Name, Rate, C_TaxCategory_ID, SOPOType, IsDefault,"
				+ " ValidFrom, IsSummary, IsTaxExempt, IsDocumentLevel, RequiresTaxCertificate, IsSalesTax)"
				+ " VALUES (1000801, 11, 0, 'IVA 19', 19, 1000801, 'B', 'Y', '2000-01-01', 'N', 'N', 'Y', 'N', 'N') ON CONFLICT DO NOTHING", null);
		charge = Host.save("C_Charge", 0, Map.of("Name", "Servicio de instalación", "C_TaxCategory_ID", 1000801)).get_ID();
	}

	static int invoice(String folio) {
		int invoiceId = DTETestData.invoice(folio);
		// The invoice is reopened as draft while its line is saved. It is then marked completed
		// with totals of 10000 plus 19 % IVA = 11900.
		DB.executeUpdateEx("UPDATE C_Invoice SET DocStatus='DR', Processed='N' WHERE C_Invoice_ID=?", new Object[] { invoiceId }, null);
		PO line = Host.save("C_InvoiceLine", 0, Map.of("C_Invoice_ID", invoiceId, "C_Charge_ID", charge, "Line", 10,
				"QtyEntered", 1, "QtyInvoiced", 1, "PriceEntered", 10000, "PriceActual", 10000, "C_Tax_ID", 1000801));
		DB.executeUpdateEx("UPDATE C_Invoice SET TotalLines=10000, GrandTotal=11900, DocStatus='CO', Processed='Y' WHERE C_Invoice_ID=?",
				new Object[] { invoiceId }, null);
		// The invoice id is read back from the saved line.
		return line.get_ValueAsInt("C_Invoice_ID");
	}

	/**
	 * The SQL is built from the column name, so only fixed column names are passed in.
	 */
	static String column(String column, int invoiceId) {
		return DB.getSQLValueStringEx(null, "SELECT " + column + " FROM C_Invoice WHERE C_Invoice_ID=?", invoiceId);
	}

	@Test
	void stampsAndStoresTheTedWithTheCafOfTheFolio() throws Exception {
		int invoiceId = invoice("2501");
		ProcessInfo pi = Host.runProcess("EKProcessGenerateOfflineDTEInvoice", MInvoice.Table_ID, invoiceId, null);
		assertFalse(pi.isError(), pi.getSummary());
		String ted = column("AJ_OfflineTED", invoiceId);
		// (?s) lets .* cross line breaks. Group 1 is the signed DD block and group 2 is the base64
		// signature.
		Matcher m = Pattern.compile("(?s)<TED version=\"1.0\">(<DD>.*</DD>)<FRMT algoritmo=\"SHA1withRSA\">([^<]+)</FRMT></TED>").matcher(ted);
		assertTrue(m.matches(), ted);
		assertTrue(m.group(1).startsWith("<DD><RE>" + DTETestData.ISSUER + "</RE><TD>33</TD><F>2501</F>"), m.group(1));
		assertTrue(m.group(1).contains("<MNT>11900</MNT><IT1>Servicio de instalación</IT1>"), m.group(1));
		Signature check = Signature.getInstance("SHA1withRSA");
		check.initVerify(cafKey.getPublic());
		// Verification passes only if the process signed exactly these DD bytes, read as
		// ISO-8859-1, with the CAF's private key.
		check.update(m.group(1).getBytes(StandardCharsets.ISO_8859_1));
		assertTrue(check.verify(Base64.getDecoder().decode(m.group(2))));
		assertEquals("P", column("AJ_OfflineStatus", invoiceId));
		// The newest CAF id, the one host() saved, is expected as the stamp's CAF; it is compared
		// as text.
		assertEquals(DB.getSQLValueStringEx(null, "SELECT MAX(AJ_DTECAF_ID)::text FROM AJ_DTECAF"), column("AJ_OfflineCAF_ID", invoiceId));

		// the send builds the DTE around the stored TED: the unlicensed XML runtime refuses it and nothing changes
		pi = Host.runProcess("EKProcessSendOfflineDTEInvoice", MInvoice.Table_ID, invoiceId, null);
		assertTrue(pi.isError() && DTETestData.licenceRefusal(pi.getSummary()), pi.getSummary());
		assertEquals("P", column("AJ_OfflineStatus", invoiceId));
		assertEquals(ted, column("AJ_OfflineTED", invoiceId));
	}

	@Test
	void refusesAFolioOutsideEveryCaf() {
		// Folio 3501 lies past the upper limit of 3000, so no active CAF covers it.
		int invoiceId = invoice("3501");
		ProcessInfo pi = Host.runProcess("EKProcessGenerateOfflineDTEInvoice", MInvoice.Table_ID, invoiceId, null);
		assertTrue(pi.isError() && pi.getSummary().contains("No existe CAF activo"), pi.getSummary());
		assertEquals(null, column("AJ_OfflineTED", invoiceId));
	}
}
