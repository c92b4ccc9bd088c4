/*
 * Finds the shipment or receipt that the process runs on in the document service and stores the
 * customer download URL from the response XML in its AJ_PDFGDE column. prepare keeps the record
 * ID. doIt loads the MInOut, its organization and its document type, sets the environment field,
 * and returns getPDFUrl's message. getPDFUrl uses the same search and paging as the invoice
 * version, and getXMLTag extracts the URL. getPDF and createPDF form a separate path that writes
 * PDF bytes to a fixed directory, and doIt does not call it.
 */
package org.telnolia.process;

import dteboxcliente.GrupoBusqueda;
import dteboxcliente.ResultadoDocumentos;
import dteboxcliente.ResultadoRecuperarPDF;
import dteboxcliente.ResumenDTE;
import dteboxcliente.Servicio;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MDocType;
import org.compiere.model.MSysConfig;
import org.compiere.model.MInOut;
import org.compiere.model.MOrg;
import org.compiere.process.SvrProcess;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class EKProcessGDExpressGetPDFInOut extends SvrProcess{

    private int p_m_inout_id = 0;
    private String	ambiente = "";

	@Override
	protected void prepare() {
		p_m_inout_id = getRecord_ID();
	}

	@Override
	protected String doIt() throws Exception {
		MInOut inout = new MInOut(getCtx(), p_m_inout_id, get_TrxName());
		MOrg org = new MOrg(getCtx(), inout.getAD_Org_ID(), get_TrxName());
		// Uses the record's own document type, whereas the invoice processes use the target
		// document type.
		MDocType docType = new MDocType(getCtx(), inout.getC_DocType_ID(), get_TrxName());
        // Read before getPDFUrl, which passes it to every search request.
        ambiente = org.get_ValueAsString("AJ_DTEBoxEnvironment");
        return getPDFUrl(inout, org, docType);
	}
	
    @SuppressWarnings("unused")
	private String getPDF(MInOut inout, MOrg org, MDocType docType) {
    	GrupoBusqueda grupo = GrupoBusqueda.Emitidos;				
    	String rut = org.get_ValueAsString("EK_Value"); 			
    	int tipoDTE = docType.get_ValueAsInt("EK_SIICode");			
    	long folio;
    	try {
            // Only a purely numeric document number passes. "000125" becomes 125, while "G-125"
            // throws with the number in the message.
            folio = Long.parseLong(inout.getDocumentNo());
        } catch (NumberFormatException e) {
            throw new NumberFormatException("El N°"+ inout.getDocumentNo() +" no se puede convertir a Numero."); // Error al convertir el String a long
        }
    	String apiURL = MSysConfig.getValue("DTEBoxServer", "http://203.0.113.10/api/Core.svc/Core");		
    	String apiAuth = MSysConfig.getValue("DTEBoxPass", "YOUR_DTEBOX_API_KEY");	
    	String error = null;
        Servicio servicio = new Servicio(apiURL, apiAuth); 
        ResultadoRecuperarPDF resultado = servicio.RecuperarPdf( ambiente, grupo, rut, tipoDTE, folio );
        try {
            if( resultado.getResultadoServicio().getEstado() == 0 ) { // Todo salio bien
                byte[] pdf = resultado.getDatos();
                // The fixed path already ends with a separator, and the file name is the document
                // number alone, with no type code or tax value.
                if(createPDF(pdf, "D:\\PDF\\", inout.getDocumentNo())) {
                	return "Se crea achivo D:\\PDF\\" + inout.getDocumentNo();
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
	 * Writes the bytes to ExportDir + folio + ".pdf" with no permission change. It returns true or
	 * rethrows any failure as a plain Exception that holds the original's text.
	 */
	private boolean createPDF(byte[] pdf, String ExportDir, String folio) throws Exception {
	    try {
	        OutputStream out = new FileOutputStream( ExportDir + folio + ".pdf" );
	        out.write( pdf );
	        out.close();
	        return true;
	    } catch (Exception e) {
	        throw new Exception("Error:" + e);
	    }
	}
	
    /**
     * Runs the same search as the invoice process, keyed on the record's document type code, the
     * organization tax value and the document number as text. A failed first search throws
     * AdempiereException with the service description, and a search with no match stores a fixed
     * message in AJ_PDFGDE.
     */
    private String getPDFUrl(MInOut inout, MOrg org, MDocType docType) {
    	String apiURL = MSysConfig.getValue("DTEBoxServer", "http://203.0.113.10/api/Core.svc/Core");		
    	String apiAuth = MSysConfig.getValue("DTEBoxPass", "YOUR_DTEBOX_API_KEY");		
    	Servicio servicio = new Servicio(apiURL, apiAuth); 
    	GrupoBusqueda grupo = GrupoBusqueda.Emitidos;

    	String DTE = docType.get_ValueAsString("EK_SIICode");;			
    	String rutEmisor = org.get_ValueAsString("EK_Value"); 			
    	String folio = inout.getDocumentNo();						
    	// Code 52, tax value "R1" and number "300" give "(TipoDTE:52 AND RUTEmisor:R1 AND
    	// Folio:300)".
    	String consulta = "(TipoDTE:" + DTE + " AND RUTEmisor:" + rutEmisor + " AND Folio:" + folio + ")";	
    	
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
		    		// folio and rutEmisor are overwritten here only for the printout; the query
		    		// string above is already fixed.
		    		for (ResumenDTE doc : resultado.getDocumentos()) {
		    			folio = "";
		    			rutEmisor = "";
		    			if (doc != null) {
		    				folio = String.valueOf(doc.Folio);
		    				rutEmisor = doc.RUTEmisor;
		    			}
		    			System.out.println(count++ + " - " + folio + " - " + rutEmisor);
		    		}
	    			// Saved once per page, so the last page read decides the stored value. A page
	    			// without the tag stores the not-found message.
	    			inout.set_CustomColumn("AJ_PDFGDE", getXMLTag(resultado.getXml(), "DownloadCustomerDocumentUrl"));
	    			inout.saveEx(get_TrxName());
		    		// With 2 total pages, page 0 is processed, page becomes 1 and page 1 is
		    		// fetched. Then page becomes 2, no request is made and the loop ends. A
		    		// non-zero status on a later page also ends it.
		    		if (++page < pages) {
		    			resultado = servicio.BuscarDocumentos(ambiente, grupo, consulta, page, pageSize);
		    		}
		    	} while (page < pages && resultado.getResultadoServicio().getEstado() == 0);
		    	return "Se obtiene url del PDF";
    		}
    		else {
    			inout.set_CustomColumn("AJ_PDFGDE", "No esta presente la URL del PDF.");
    			inout.saveEx(get_TrxName());
    			return "No esta presente la URL del PDF.";
    		}
	    } else {
	    	String error = resultado.getResultadoServicio().getDescripcion(); 
	    	resultado.getResultadoServicio().getExcepcionOriginal().printStackTrace(); 
            throw new AdempiereException(error);
	    }
	}
    
	/**
	 * Returns the text of the first element with this tag name anywhere in the parsed response, or
	 * a not-found message when there is none. Parse errors are rethrown as AdempiereException.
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
