/*
 * Downloads the issued PDF and XML of the invoice that the process runs on, stores both as files
 * in the organization's export directory, and writes a public link to each file back onto the
 * invoice. prepare keeps the record ID. doIt loads the invoice, its organization and its target
 * document type, sets the environment and host name fields that getPDF and getXML both read, then
 * calls the two in that order. Each fetch builds its file name from the document type code, the
 * document number and the organization tax value, and saves the invoice after setting its column.
 * The returned status joins both messages with a space.
 */
package org.telnolia.process;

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

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MDocType;
import org.compiere.model.MSysConfig;
import org.compiere.model.MInvoice;
import org.compiere.model.MOrg;
import org.compiere.process.SvrProcess;

public class EKProcessGDExpressDownloadPDF extends SvrProcess{

    /**
     * Record ID of the invoice, set by prepare before doIt runs.
     */
    private int 		p_c_invoice_id = 0;
    /**
     * Environment value read from the organization in doIt and passed to every service call, so it
     * must be set before getPDF or getXML runs.
     */
    private String		ambiente = "";
    /**
     * Host name used in the stored links. doIt sets it, replacing two known local host names with
     * public names and keeping any other name as the local host lookup returns it.
     */
    private String 		serverHostName = "";

	@Override
	protected void prepare() {
        p_c_invoice_id = getRecord_ID();
	}

	@Override
	protected String doIt() throws Exception {
        MInvoice inv = new MInvoice(getCtx(), p_c_invoice_id, get_TrxName());
        MOrg org = new MOrg(getCtx(), inv.getAD_Org_ID(), get_TrxName());
        MDocType docType = new MDocType(getCtx(), inv.getC_DocTypeTarget_ID(), get_TrxName());
        ambiente = org.get_ValueAsString("AJ_DTEBoxEnvironment");
        InetAddress ip = InetAddress.getLocalHost();
        serverHostName = ip.getHostName();
        // The check is a substring match, so any host name that contains a marker is mapped, and
        // the first check wins if a name contains both.
        if (serverHostName.contains("ad2211"))
        	serverHostName = "erp.example";
        else if (serverHostName.contains("ad2217"))
        	serverHostName = "erp-dev.example";
		// getPDF runs first. An exception from it stops the process before the XML is fetched,
		// while a non-zero service status only becomes part of the returned text.
		String estado = getPDF(inv, org, docType);
		estado += " " + getXML(inv, org, docType);
		return estado;
	}
	
    /**
     * Fetches the issued PDF by organization tax value, SII document code and numeric folio,
     * writes it to disk and stores its link in AJ_PDFGDE. When the service status is not zero it
     * returns the service description and leaves the invoice untouched.
     */
    private String getPDF(MInvoice inv, MOrg org, MDocType docType) {
    	GrupoBusqueda grupo = GrupoBusqueda.Emitidos;				
    	String rut = org.get_ValueAsString("EK_Value"); 			
    	int tipoDTE = docType.get_ValueAsInt("EK_SIICode");			
    	long folio;
    	// The document number must be purely numeric. For example "000125" parses to 125, while
    	// "A-125" throws with the number in the message.
    	try {
            folio = Long.parseLong(inv.getDocumentNo());
        } catch (NumberFormatException e) {
            throw new NumberFormatException("El N°"+ inv.getDocumentNo() +" no se puede convertir a Numero."); // Error al convertir el String a long
        }
    	String apiURL = MSysConfig.getValue("DTEBoxServer", "http://203.0.113.10/api/Core.svc/Core");		
    	String apiAuth = MSysConfig.getValue("DTEBoxPass", "YOUR_DTEBOX_API_KEY");	
    	// Default directory, replaced by the organization's EK_ExportPath when that value is
    	// non-empty. The directory is joined to the file name with no separator, so it must end
    	// with one.
    	String path = "/opt/pdf/";	
    	if (org.get_ValueAsString("EK_ExportPath")!= null && org.get_ValueAsString("EK_ExportPath").length() > 0)
    		path = org.get_ValueAsString("EK_ExportPath");
        Servicio servicio = new Servicio(apiURL, apiAuth); 
        ResultadoRecuperarPDF resultado = servicio.RecuperarPdf( ambiente, grupo, rut, tipoDTE, folio );
        try {
            if( resultado.getResultadoServicio().getEstado() == 0 ) { // Todo salio bien
                byte[] pdf = resultado.getDatos();
            	// With code 33, number "125" and tax value "R1", the name is "T33F125ER1". The
            	// link below reuses that name under /pdf/ on the server host name.
            	String nameFile = "T" + tipoDTE + "F" + inv.getDocumentNo() + "E" + rut;
                if(createPDF(pdf, path, nameFile)) {
                	inv.set_CustomColumn("AJ_PDFGDE", "https://" + serverHostName + "/pdf/" + nameFile + ".pdf");
                	inv.saveEx();
                	return "Se crea achivo " + nameFile;
                }
                else
                	return null;
            } else {
            	return resultado.getResultadoServicio().getDescripcion();
            }
        }
        catch(Exception e){
            throw new AdempiereException("Error al descargar PDF: " + e.toString());
        }
	} 	
	
	/**
	 * Writes the bytes to exportDir + nameFile + ".pdf", replacing any existing file. On
	 * non-Windows systems it then gives the owner rwx and group and others r-x. It returns true or
	 * throws; any failure is rethrown as a plain Exception that carries the original's text.
	 */
	private boolean createPDF(byte[] pdf, String exportDir, String nameFile) throws Exception {
	    try {
	    	String filePath = exportDir + nameFile + ".pdf";
	    	// The stream is closed whether or not write succeeds.
	    	try (OutputStream out = new FileOutputStream(filePath)) {
	        out.write(pdf);
	        }
	        // Windows is detected by "win" in the lower-cased OS name, and the POSIX permission
	        // step is skipped there.
	        String os = System.getProperty("os.name").toLowerCase();
	        if (!os.contains("win")) {
	        	Path path = Paths.get(filePath);
	        	Set<PosixFilePermission> permissions = PosixFilePermissions.fromString("rwxr-xr-x");
	        	Files.setPosixFilePermissions(path, permissions);
	        }
            return true;
	    } catch (Exception e) {
    		throw new Exception("Error:" + e);
	    }
	}
	
    /**
     * Follows the same flow as getPDF but for the XML, with the distribution flag set to true. It
     * writes a .xml file beside the PDF under the same base name and stores its link in EK_URLXML.
     */
    private String getXML(MInvoice inv, MOrg org, MDocType docType) {
    	GrupoBusqueda grupo = GrupoBusqueda.Emitidos;				
    	String rutEmisor = org.get_ValueAsString("EK_Value"); 			
    	boolean esParaDistribucion = true;
    	int tipoDocumento = docType.get_ValueAsInt("EK_SIICode");			
    	long folio;
    	try {
            folio = Long.parseLong(inv.getDocumentNo());
        } catch (NumberFormatException e) {
            throw new NumberFormatException("El N°"+ inv.getDocumentNo() +" no se puede convertir a Numero."); // Error al convertir el String a long
        }
    	String apiURL = MSysConfig.getValue("DTEBoxServer", "http://203.0.113.10/api/Core.svc/Core");		
    	String apiAuth = MSysConfig.getValue("DTEBoxPass", "YOUR_DTEBOX_API_KEY");	
    	String path = "/opt/pdf/";	
    	if (org.get_ValueAsString("EK_ExportPath")!= null && org.get_ValueAsString("EK_ExportPath").length() > 0)
    		path = org.get_ValueAsString("EK_ExportPath");
        Servicio servicio = new Servicio(apiURL, apiAuth); 
        ResultadoRecuperarXML resultado = servicio.RecuperarXml( ambiente, grupo, rutEmisor, tipoDocumento, folio, esParaDistribucion );
        try {
            if( resultado.getResultadoServicio().getEstado() == 0 ) { // Todo salio bien
                String xml = resultado.getDatos();
            	String nameFile = "T" + tipoDocumento + "F" + inv.getDocumentNo() + "E" + rutEmisor;
                if(createXML(xml, path, nameFile)) {
                	inv.set_CustomColumn("EK_URLXML", "https://" + serverHostName + "/pdf/" + nameFile + ".xml");
                	inv.saveEx();
                	return "Se crea achivo " + nameFile + ".xml";
                }
                else
                	return null;
            } else {
            	return resultado.getResultadoServicio().getDescripcion();
            }
        }
        catch(Exception e){
            throw new AdempiereException("Error al descargar XML: " + e.toString());
        }
	} 	
	
	/**
	 * Unlike createPDF, the rethrown Exception keeps the original failure as its cause.
	 */
	private boolean createXML(String xmlContent, String exportDir, String nameFile) throws Exception {
	    try {
	    	String filePath = exportDir + nameFile + ".xml";
	    	try (OutputStream out = new FileOutputStream(filePath)) {
	        // Encoded in the charset the XML declaration names (UTF-8 when it names none), so the
	        // bytes on disk match the declared encoding.
	        Matcher enc = GDExpressOfflineXmlRecovery.XML_ENCODING.matcher(xmlContent);
	        // If the declaration names a charset that Java does not know, Charset.forName throws
	        // and the whole write fails.
	        out.write(xmlContent.getBytes(enc.find() ? Charset.forName(enc.group(2)) : StandardCharsets.UTF_8));
	        }
            String os = System.getProperty("os.name").toLowerCase();
            if (!os.contains("win")) {
            	Path path = Paths.get(filePath);
            	Set<PosixFilePermission> permissions = PosixFilePermissions.fromString("rwxr-xr-x");
            	Files.setPosixFilePermissions(path, permissions);
            }
	        return true;
	    } catch (Exception e) {
	        throw new Exception("Error:" + e.getMessage(), e); 
	    }
	}
}
