package org.telnolia.process;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Map;

import org.compiere.model.PO;
import org.compiere.util.CacheMgt;
import org.compiere.util.DB;

import standin.Host;

/** The issuing organisation, SII document types and documents the DTE process tests run on. */
final class DTETestData {

	static final String ISSUER = "76000000-0";
	static final String CUSTOMER = "78123456-7";

	private DTETestData() {
	}

	/** Organisation 11 as an SII issuer in environment C, exporting files to a new folder. */
	static Path issuer() throws Exception {
		Host.start();
		Path export = Files.createTempDirectory("dte-export");
		DB.executeUpdateEx("UPDATE AD_Org SET EK_Value=?, AJ_DTEBoxEnvironment='C', EK_ExportPath=?, EK_BusinessType='Comercio',"
				+ " EK_Address='Av. Uno 100', EK_Commune='Santiago', EK_City='Santiago', EK_EconomicActivityCode='479100'"
				+ " WHERE AD_Org_ID=11", new Object[] { ISSUER, export + "/" }, null);
		DB.executeUpdateEx("UPDATE C_DocType SET EK_SIICode='33' WHERE C_DocType_ID=102", null);
		DB.executeUpdateEx("UPDATE C_DocType SET EK_SIICode='52' WHERE C_DocType_ID IN (106, 108, 109)", null);
		CacheMgt.get().reset(); // MOrg 11 and the document types may already be cached by an earlier test
		return export;
	}

	static int customer() {
		int id = DB.getSQLValueEx(null, "SELECT MAX(C_BPartner_ID) FROM C_BPartner WHERE Value=?", CUSTOMER);
		if (id > 0)
			return id;
		PO partner = Host.save("C_BPartner", 0, Map.of("Value", CUSTOMER, "Name", "Cliente Uno", "IsCustomer", true));
		PO location = Host.save("C_Location", 0, Map.of("C_Country_ID", 100, "Address1", "Calle 1", "City", "Santiago"));
		Host.save("C_BPartner_Location", 0, Map.of("C_BPartner_ID", partner.get_ID(), "C_Location_ID", location.get_ID(),
				"Name", "Casa matriz"));
		return partner.get_ID();
	}

	/** A sales invoice (SII 33) with that folio, marked completed. */
	static int invoice(String folio) {
		PO invoice = Host.save("C_Invoice", 0, Map.of("C_DocTypeTarget_ID", 102, "C_DocType_ID", 102, "IsSOTrx", true,
				"C_BPartner_ID", customer(), "DocumentNo", folio, "DateInvoiced", LocalDate.now(), "DateAcct",
				LocalDate.now(), "M_PriceList_ID", 100));
		DB.executeUpdateEx("UPDATE C_Invoice SET DocStatus='CO', Processed='Y' WHERE C_Invoice_ID=?",
				new Object[] { invoice.get_ID() }, null);
		return invoice.get_ID();
	}

	/** The XML of a DTE of that type and folio from our organisation to the customer. */
	static String dteXml(int type, String folio, int total) {
		return "<DTE xmlns=\"http://www.sii.cl/SiiDte\" version=\"1.0\"><Documento><Encabezado><IdDoc><TipoDTE>" + type
				+ "</TipoDTE><Folio>" + folio + "</Folio><FchEmis>" + LocalDate.now() + "</FchEmis></IdDoc><Emisor><RUTEmisor>"
				+ ISSUER + "</RUTEmisor><RznSoc>Emisor Prueba</RznSoc></Emisor><Receptor><RUTRecep>" + CUSTOMER
				+ "</RUTRecep></Receptor><Totales><MntTotal>" + total + "</MntTotal></Totales></Encabezado></Documento></DTE>";
	}

	/** A completed customer shipment (dispatch guide, SII 52) with that folio. */
	static int shipment(String folio) {
		int partner = customer();
		// saved as a receipt (a customer shipment needs an order), then turned into the completed shipment
		PO shipment = Host.save("M_InOut", 0, Map.of("C_DocType_ID", 107, "MovementType", "V+", "IsSOTrx", false,
				"C_BPartner_ID", partner, "C_BPartner_Location_ID", DB.getSQLValueEx(null,
						"SELECT MAX(C_BPartner_Location_ID) FROM C_BPartner_Location WHERE C_BPartner_ID=?", partner),
				"M_Warehouse_ID", 100, "DocumentNo", folio, "MovementDate", LocalDate.now(), "DateAcct", LocalDate.now()));
		DB.executeUpdateEx("UPDATE M_InOut SET C_DocType_ID=106, MovementType='C-', IsSOTrx='Y', DocStatus='CO', Processed='Y'"
				+ " WHERE M_InOut_ID=?",
				new Object[] { shipment.get_ID() }, null);
		return shipment.get_ID();
	}

	/** The job ended at the XML runtime's licence refusal: the first use of a DTE binding. */
	static boolean licenceRefusal(String summary) {
		return summary != null && (summary.contains("ExceptionInInitializerError")
				|| summary.contains("Could not initialize class TelraNia.") || summary.contains("Could not initialize class MiveTro."));
	}
}
