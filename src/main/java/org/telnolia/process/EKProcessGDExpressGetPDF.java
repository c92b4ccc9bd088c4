/*
 * Looks up the invoice that the process runs on in the document service by type code, issuer tax
 * value and folio. It stores the customer download URL from the response XML in the invoice's
 * AJ_PDFGDE column and never downloads the file itself. prepare keeps the record ID. doIt loads
 * the invoice, its organization and its target document type, sets the environment used by the
 * search, and returns getPDFUrl's message. getPDFUrl pages through the results, printing each
 * document to standard output, and getXMLTag pulls the URL out of each page's raw XML.
 */
package org.telnolia.process;

import dteboxcliente.GrupoBusqueda;
import dteboxcliente.ResultadoDocumentos;
import dteboxcliente.ResumenDTE;
import dteboxcliente.Servicio;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MDocType;
import org.compiere.model.MSysConfig;
import org.compiere.model.MInvoice;
import org.compiere.model.MOrg;
import org.compiere.process.SvrProcess;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class EKProcessGDExpressGetPDF extends SvrProcess{

    private int p_c_invoice_id = 0;
    private String	ambiente = "";
    private String serverHostName = "";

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
		return getPDFUrl(inv, org, docType);
	}
	
    @SuppressWarnings("unused")
	private boolean createPDF(byte[] pdf, String exportDir, String nameFile) throws Exception {
	    try {
	    	String filePath = exportDir + nameFile + ".pdf";
	    	OutputStream out = new FileOutputStream(filePath);
	        out.write(pdf);
	        out.close();
	    	Path path = Paths.get(filePath);
            Set<PosixFilePermission> permissions = PosixFilePermissions.fromString("rwxr-xr-x");
            Files.setPosixFilePermissions(path, permissions);
	        return true;
	    } catch (Exception e) {
    		throw new Exception("Error:" + e);
	    }
	}
	
    /**
     * Throws AdempiereException with the service description when the first search fails. When the
     * search finds nothing, it stores a fixed message in AJ_PDFGDE instead of a URL and returns
     * that message.
     */
    private String getPDFUrl(MInvoice inv, MOrg org, MDocType docType) {
    	String apiURL = MSysConfig.getValue("DTEBoxServer", "http://203.0.113.10/api/Core.svc/Core");		
    	String apiAuth = MSysConfig.getValue("DTEBoxPass", "YOUR_DTEBOX_API_KEY");		
    	Servicio servicio = new Servicio(apiURL, apiAuth); 
    	GrupoBusqueda grupo = GrupoBusqueda.Emitidos;

    	String DTE = docType.get_ValueAsString("EK_SIICode");;			
    	String rutEmisor = org.get_ValueAsString("EK_Value"); 			
    	String folio = inv.getDocumentNo();						
    	// For code 33, tax value "R1" and number "125", the query is "(TipoDTE:33 AND RUTEmisor:R1
    	// AND Folio:125)". The document number is sent as text and is not parsed.
    	String consulta = "(TipoDTE:" + DTE + " AND RUTEmisor:" + rutEmisor + " AND Folio:" + folio + ")";
    	
    	// Pages are numbered from 0. With 10 per page and 3 total pages, pages 0, 1 and 2 are
    	// read.
    	int pageSize = 10;										
    	ResultadoDocumentos resultado = servicio.BuscarDocumentos(ambiente, grupo, consulta, 0, pageSize);
    	if (resultado.getResultadoServicio().getEstado() == 0) {
    		if (resultado.getTotalDocumentos() > 0) {
		    	int pages = resultado.getTotalPages();
		    	int page = 0;
		    	int count = 0;
		    	do {
		    		System.out.println("Página: " + page);
		    		System.out.println("-------------------------------------------------------");
		    		for (ResumenDTE doc : resultado.getDocumentos()) {
		    			// These variables are reused here only for printing. The query string was
		    			// already built, so overwriting them does not change later page requests.
		    			folio = "";
		    			rutEmisor = "";
		    			if (doc != null) {
		    				folio = String.valueOf(doc.Folio);
		    				rutEmisor = doc.RUTEmisor;
		    			}
		    			System.out.println(count++ + " - " + folio + " - " + rutEmisor);
		    		}
	    			// The column is set and saved once per page, so the stored URL is the one from
	    			// the last page processed. If the tag is missing, the column receives the
	    			// not-found message instead.
	    			inv.set_CustomColumn("AJ_PDFGDE", getXMLTag(resultado.getXml(), "DownloadCustomerDocumentUrl"));
	    			inv.saveEx(get_TrxName());
		    		// page is incremented before the test, so no request goes past the last page.
		    		// The loop also ends if a later page returns a non-zero status, and success is
		    		// still reported.
		    		if (++page < pages) {
		    			resultado = servicio.BuscarDocumentos(ambiente, grupo, consulta, page, pageSize);
		    		}
		    	} while (page < pages && resultado.getResultadoServicio().getEstado() == 0);
		    	return "Se obtiene url del PDF";
    		}
    		else {
    			inv.set_CustomColumn("AJ_PDFGDE", "No esta presente la URL del PDF.");
    			inv.saveEx(get_TrxName());
    			return "No esta presente la URL del PDF.";
    		}
	    } else {
	    	String error = resultado.getResultadoServicio().getDescripcion(); 
	    	resultado.getResultadoServicio().getExcepcionOriginal().printStackTrace(); 
            throw new AdempiereException(error);
	    }
	}
    
	/**
	 * Parses the whole response and returns the text of the first element with this tag name found
	 * at any depth. A missing tag yields a message string rather than an exception, while a parse
	 * failure throws AdempiereException.
	 */
	private String getXMLTag(String xmlString, String tagName) {
	    try {
	        // Crear un DocumentBuilderFactory
	        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	        // No se aceptan DOCTYPE para evitar entidades externas
	        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	        DocumentBuilder builder = factory.newDocumentBuilder();

	        // Convertir el string XML en un documento
	        Document document = builder.parse(new InputSource(new StringReader(xmlString)));

	        // Obtener el elemento con el nombre del tag especificado
	        NodeList nodeList = document.getElementsByTagName(tagName);

	        if (nodeList.getLength() > 0) {
	            Element element = (Element) nodeList.item(0);
	            return element.getTextContent(); // Obtener el contenido del tag
	        } else {
	            return "El tag " + tagName + " no se encontró en el XML.";
	        }
	    } catch (Exception e) {
	        throw new AdempiereException("Error al obtener tag " + tagName + ": " + e.toString());
	    }
	}
}
