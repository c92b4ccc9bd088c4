/*
 * Downloads the issued XML of the invoice that the process runs on, writes it under the
 * organization's export directory and stores a public link to it on the invoice. prepare keeps the
 * record ID. doIt loads the invoice, its organization and its target document type, fills the
 * environment and host name fields that getXML reads, and returns getXML's message as the process
 * status.
 */
package org.telnolia.process;

import dteboxcliente.GrupoBusqueda;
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

public class EKProcessGDExpressDownloadXML extends SvrProcess{

    /**
     * Record ID of the invoice, set by prepare.
     */
    private int 		p_c_invoice_id = 0;
    private String		ambiente = "";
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
        // Substring match: a local host name that contains either marker is swapped for a public
        // name, and any other name is used as is in the link.
        if (serverHostName.contains("ad2211"))
        	serverHostName = "erp.example";
        else if (serverHostName.contains("ad2217"))
        	serverHostName = "erp-dev.example";
		return getXML(inv, org, docType);
	}
	
    private String getXML(MInvoice inv, MOrg org, MDocType docType) {
    	GrupoBusqueda grupo = GrupoBusqueda.Emitidos;				
    	String rutEmisor = org.get_ValueAsString("EK_Value"); 			
    	boolean esParaDistribucion = false;
    	int tipoDocumento = docType.get_ValueAsInt("EK_SIICode");			
    	long folio;
    	try {
            // The document number must parse as a long. "000125" becomes 125, while any letter or
            // dash throws.
            folio = Long.parseLong(inv.getDocumentNo());
        } catch (NumberFormatException e) {
            throw new NumberFormatException("El N°"+ inv.getDocumentNo() +" no se puede convertir a Numero."); // Error al convertir el String a long
        }
    	String apiURL = MSysConfig.getValue("DTEBoxServer", "http://203.0.113.10/api/Core.svc/Core");		
    	String apiAuth = MSysConfig.getValue("DTEBoxPass", "YOUR_DTEBOX_API_KEY");	
    	// EK_ExportPath overrides this directory when non-empty. It is concatenated directly with
    	// the file name, so it needs a trailing separator.
    	String path = "/opt/pdf/";	
    	if (org.get_ValueAsString("EK_ExportPath")!= null && org.get_ValueAsString("EK_ExportPath").length() > 0)
    		path = org.get_ValueAsString("EK_ExportPath");
        Servicio servicio = new Servicio(apiURL, apiAuth); 
        ResultadoRecuperarXML resultado = servicio.RecuperarXml( ambiente, grupo, rutEmisor, tipoDocumento, folio, esParaDistribucion );
        try {
            if( resultado.getResultadoServicio().getEstado() == 0 ) { // Todo salio bien
                String xml = resultado.getDatos();
            	// Code 52, number "7" and tax value "R1" give "T52F7ER1", which is used for both
            	// the file on disk and the stored link.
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
	 * Writes the XML text to exportDir + nameFile + ".xml", overwriting any existing file, then
	 * sets rwxr-xr-x on it. It returns true or throws an Exception whose cause is the original
	 * failure.
	 */
	private boolean createXML(String xmlContent, String exportDir, String nameFile) throws Exception {
	    try {
	    	String filePath = exportDir + nameFile + ".xml";
	    	try (OutputStream out = new FileOutputStream(filePath)) {
	        // Encoded in the charset the XML declaration names (UTF-8 when it names none), so the
	        // bytes on disk match the declared encoding.
	        Matcher enc = GDExpressOfflineXmlRecovery.XML_ENCODING.matcher(xmlContent);
	        out.write(xmlContent.getBytes(enc.find() ? Charset.forName(enc.group(2)) : StandardCharsets.UTF_8));
	    	}
        	// Permissions are set with no operating-system check, so this step needs a file system
        	// with a POSIX attribute view. Without one it throws after the file has been written.
        	Path path = Paths.get(filePath);
        	Set<PosixFilePermission> permissions = PosixFilePermissions.fromString("rwxr-xr-x");
	        Files.setPosixFilePermissions(path, permissions);
	        return true;
	    } catch (Exception e) {
	        throw new Exception("Error:" + e.getMessage(), e); 
	    }
	}
}
