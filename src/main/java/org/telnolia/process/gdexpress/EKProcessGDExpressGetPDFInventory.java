/*
 * Downloads the PDF and XML of an already issued document for an inventory record from the
 * `Servicio` client. Each file is written to an export directory and its public URL is stored in a
 * column of the inventory. `doIt` resolves `ambiente` and the public host name before calling
 * `getPDF` and then `getXML`; both read those fields. Each download looks up the document by the
 * organization's RUT, the SII code and the document number as folio. The two status texts are
 * joined into the process result.
 */
package org.telnolia.process.gdexpress;

import dteboxcliente.GrupoBusqueda;
import dteboxcliente.ResultadoRecuperarPDF;
import dteboxcliente.ResultadoRecuperarXML;
import dteboxcliente.Servicio;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MDocType;
import org.compiere.model.MSysConfig;
import org.compiere.model.MInventory;
import org.compiere.model.MOrg;
import org.compiere.process.SvrProcess;

public class EKProcessGDExpressGetPDFInventory extends SvrProcess {

	private int p_m_inventory_id;
	
	/**
	 * Filled in `doIt` and read by `getPDF` and `getXML` to query the service and build URLs.
	 */
	private String ambiente = "";
	private String serverHostName = "";
	
	@Override
	protected void prepare() {
		p_m_inventory_id = getRecord_ID();
	}
	
	@Override
    protected String doIt() throws Exception {
		String estado;
		
		MInventory inv = new MInventory(getCtx(), p_m_inventory_id, get_TrxName());
		MOrg org = new MOrg(getCtx(), inv.getAD_Org_ID(), get_TrxName());
		MDocType docType = new MDocType(getCtx(), inv.getC_DocType_ID(), get_TrxName());
		
		ambiente = org.get_ValueAsString("AJ_DTEBoxEnvironment");
		
		InetAddress ip;
		// The local host name is mapped to a public name for the stored URLs. Names matching
		// neither marker are used unchanged.
		ip = InetAddress.getLocalHost();
		serverHostName = ip.getHostName();
		
		if (serverHostName.contains("host01")){
			 serverHostName = "docs.example";
		}
		else if (serverHostName.contains("host02")){
			 serverHostName = "docs-dev.example";
		}
		
		// PDF runs before XML, so an exception in `getPDF` stops the process before the XML is
		// fetched.
		estado = getPDF(inv,org,docType);
		estado += " "+getXML(inv,org,docType);
		
		return estado;
	}
	
	
	private String getPDF(MInventory inv, MOrg org, MDocType docType) {
		
		GrupoBusqueda grupo = GrupoBusqueda.Emitidos;
		String rut = org.get_ValueAsString("EK_Value");
		// The SII code is read as an `int` and used both in the service query and in the file
		// name.
		int tipoDTE = docType.get_ValueAsInt("EK_SIICode");
		long folio;
		try{
			// The document number must parse as a `long`. Otherwise a `NumberFormatException`
			// naming the number is thrown.
			folio =Long.parseLong( inv.getDocumentNo());
        } catch (NumberFormatException e){
            throw new NumberFormatException("El N°"+ inv.getDocumentNo() + " no se puede convertir a Numero.");
        }
		String apiURL = MSysConfig.getValue("DTEBoxServer", "http://203.0.113.14/api/Core.svc/Core");
		String apiAuth = MSysConfig.getValue("DTEBoxPass", "YOUR_DTEBOX_API_KEY");
		
		// ruta donde se producirá el archivo
		String path = "/opt/pdf/";
		// The export path is joined to the file name with no separator, so a configured path needs
		// a trailing slash.
		if (org.get_ValueAsString("EK_ExportPath")!=null
			&& org.get_ValueAsString("EK_ExportPath").length()>0)
			path = org.get_ValueAsString("EK_ExportPath");
		
		Servicio servicio = new Servicio(apiURL, apiAuth);
		ResultadoRecuperarPDF resultado = servicio.RecuperarPdf( ambiente,grupo,rut,tipoDTE, folio);
		
		String nameFile;
		
		try
		{
			// State 0 means the PDF bytes are present; any other state returns the service
			// description and writes nothing.
			if (resultado.getResultadoServicio().getEstado() == 0)
			{
				byte [] pdf = resultado.getDatos();
				// SII code 52, document 123 and RUT R give `T52FERR` style names such as
				// `T52F123ER`.
				nameFile = "T" + tipoDTE + "F" + inv.getDocumentNo() + "E" + rut;

				if (createPDF(pdf, path, nameFile)) {

					// The URL uses the mapped host and the `/pdf/` segment. `saveEx()` saves in
					// the record's own transaction.
					inv.set_CustomColumn("AJ_PDFGDE", "https://"+serverHostName+"/pdf/" + nameFile + ".pdf");
					inv.saveEx();

					return "Se crea achivo " + nameFile;
				}

				return null;
			} 
			else 
			{
				return resultado.getResultadoServicio().getDescripcion();
			}

		} catch (Exception e)
		{
			// Any failure, file writing included, is rethrown as an `AdempiereException` and ends
			// the process.
			throw new AdempiereException("Error al descargar PDF: " + e.toString());
		}
	}	

	
	/**
	 * Writes the bytes to `<exportDir><nameFile>.pdf`, replacing any existing file. On non-Windows
	 * systems it then sets `rwxr-xr-x` permissions. It returns true or throws.
	 */
	private boolean createPDF(byte[] pdf, String exportDir, String nameFile) throws Exception {
		try {

			String filePath = exportDir + nameFile + ".pdf";
			
			try (OutputStream out = new FileOutputStream(filePath)) {
				out.write(pdf);
			}
			
			String os = System.getProperty("os.name").toLowerCase();
			if (!os.contains("win")) { // linux
				Path path = Paths.get(filePath);
				Set<PosixFilePermission> permissions = 
						PosixFilePermissions.fromString("rwxr-xr-x");
				Files.setPosixFilePermissions(path, permissions);
			}

			return true;

		} catch (Exception e) {
			throw new Exception("Error:" + e);
		
		}
	}
	

	private String getXML(MInventory inv, MOrg org, MDocType docType) {

		GrupoBusqueda grupo = GrupoBusqueda.Emitidos;
		String rutEmisor = org.get_ValueAsString("EK_Value");
		// Passed as `true` to `RecuperarXml`.
		boolean esParaDistribucion = true;

		int tipoDocumento = docType.get_ValueAsInt("EK_SIICode");
		long folio;
		try {
			folio = Long.parseLong(inv.getDocumentNo());
		} catch (NumberFormatException e) {
			throw new NumberFormatException("El N°" + inv.getDocumentNo()
					+ " no se puede convertir a Numero.");
		}
		String apiURL = MSysConfig.getValue("DTEBoxServer", "http://203.0.113.14/api/Core.svc/Core");
		String apiAuth = MSysConfig.getValue("DTEBoxPass", "YOUR_DTEBOX_API_KEY");

		// ruta donde se producirá el archivo
		String path = "/opt/pdf/";
		if (org.get_ValueAsString("EK_ExportPath") != null
				&& org.get_ValueAsString("EK_ExportPath").length() > 0)
			path = org.get_ValueAsString("EK_ExportPath");

		Servicio servicio = new Servicio(apiURL, apiAuth);
		ResultadoRecuperarXML resultado = servicio.RecuperarXml(ambiente,
				grupo, rutEmisor, tipoDocumento, folio, esParaDistribucion);

		String nameFile;

		try {
			// Mirrors `getPDF`: only state 0 writes the file and stores its URL.
			if (resultado.getResultadoServicio().getEstado() == 0) {

				
				String xml = resultado.getDatos();
				nameFile = "T" + tipoDocumento + "F" + inv.getDocumentNo()
						+ "E" + rutEmisor;

				if (createXML(xml, path, nameFile)) {

					// The XML URL shares the host and `/pdf/` segment with the PDF and is stored
					// in `EK_URLXML`.
					inv.set_CustomColumn("EK_URLXML", "https://"+serverHostName+"/pdf/" + nameFile
							+ ".xml");
					inv.saveEx();

					return "Se crea achivo " + nameFile + ".xml";
				}

				return null;
			} else {
				return resultado.getResultadoServicio().getDescripcion();
			}

		} catch (Exception e) {
			throw new AdempiereException("Error al descargar XML: "
					+ e.toString());
		}
	}

	
	/**
	 * Same write-then-permission steps as `createPDF`, but with a `.xml` extension and text that
	 * needs encoding.
	 */
	private boolean createXML(String xmlContent, String exportDir,
			String nameFile) throws Exception {
		try {

			String filePath = exportDir + nameFile + ".xml";

			try (OutputStream out = new FileOutputStream(filePath)) {
				// Encoded in the charset the XML declaration names (UTF-8 when it names none), so the
				// bytes on disk match the declared encoding.
				Matcher enc = Pattern.compile("^\\s*<\\?xml\\s+[^?]*?\\bencoding\\s*=\\s*(['\"])([^'\"]+)\\1",
						Pattern.CASE_INSENSITIVE).matcher(xmlContent);
				out.write(xmlContent.getBytes(enc.find() ? Charset.forName(enc.group(2)) : StandardCharsets.UTF_8));
			}

			String os = System.getProperty("os.name").toLowerCase();
			if (!os.contains("win")) { // linux
				Path path = Paths.get(filePath);
				Set<PosixFilePermission> permissions = PosixFilePermissions
						.fromString("rwxr-xr-x");
				Files.setPosixFilePermissions(path, permissions);
			}
			return true;

		} catch (Exception e) {
			// The original exception is kept as the cause.
			throw new Exception("Error:" + e.getMessage(), e);
		}
	}

}
