/*
 * Builds a DTE document for an inventory movement, sends it to a DTE service and stores the
 * service's reply on the movement. prepare takes the movement id from the record the process runs
 * on. doIt loads the movement and its organization, reads the service address and key from system
 * configuration and the environment from the organization, then calls CreateXML. CreateXML fills
 * the header, issuer, receiver, line details and custom notes from the movement, organization,
 * business partner and products, submits the document, and writes the result text into
 * AJ_DescriptionGDE. ConverDateToString formats the movement date as year-month-day text.
 */
package org.telnolia.process;

import TelraNia.SiiDte.CampoStringA;
import TelraNia.SiiDte.CdgItem;
import TelraNia.SiiDte.DTEDefType;
import TelraNia.SiiDte.DTEType;
import TelraNia.SiiDte.DTE_Choice;
import TelraNia.SiiDte.Detalle;
import TelraNia.SiiDte.DocPersonalizadoA;
import TelraNia.SiiDte.Documento;
import TelraNia.SiiDte.Emisor;
import TelraNia.SiiDte.Encabezado;
import TelraNia.SiiDte.IdDoc;
import TelraNia.SiiDte.IdDoc_IndTraslado;
import TelraNia.SiiDte.IdDoc_TipoDespacho;
import TelraNia.SiiDte.PersonalizadosA;
import TelraNia.SiiDte.Receptor;
import TelraNia.SiiDte.Totales;

import com.daltenex.ltxmllib12.DateTime;
import com.daltenex.ltxmllib12.DateTimeType;

import dteboxcliente.ResultadoEnvioDocumento;
import dteboxcliente.Servicio;

import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MBPartner;
import org.compiere.model.MBPartnerLocation;
import org.compiere.model.MCity;
import org.compiere.model.MDocType;
import org.compiere.model.MMovement;
import org.compiere.model.MMovementLine;
import org.compiere.model.MOrg;
import org.compiere.model.MSysConfig;
import org.compiere.process.SvrProcess;
import org.compiere.util.AdempiereUserError;
import org.compiere.util.Env;

public class EKProcessGDExpressDTEMovement extends SvrProcess 
{
	
	/**
	 * Context taken in prepare from the global Env context; doIt uses it to load the movement.
	 */
	private Properties m_ctx= null;
	private int p_M_Movement_ID = 0;
	public String urlPdf="";
	/**
	 * Set in doIt from system configuration before CreateXML runs, which hands them to the service
	 * client; calling CreateXML without doIt leaves them empty.
	 */
	private String apiURL="";
	private String apiAuth="";
	/**
	 * Environment read from the organization's AJ_DTEBoxEnvironment column and passed unchanged to
	 * the service.
	 */
	private String ambiente;	

	

	@Override
	protected void prepare() {
			// The process must be launched on a movement record, whose id getRecord_ID supplies.
			p_M_Movement_ID = getRecord_ID();
		
		m_ctx = Env.getCtx();
		
	}

	@Override
	protected String doIt() throws Exception
	{
		
		MMovement mov = new MMovement (m_ctx, p_M_Movement_ID,get_TrxName());
		MOrg org = new MOrg(getCtx(), mov.getAD_Org_ID(), get_TrxName());
		String msg="";
		// Each value falls back to the given default when its system configuration key is absent.
		apiURL=MSysConfig.getValue("DTEBoxServer", "http://203.0.113.10/api/Core.svc/Core");
		apiAuth=MSysConfig.getValue("DTEBoxPass", "YOUR_DTEBOX_API_KEY");
		
		ambiente=org.get_ValueAsString("AJ_DTEBoxEnvironment");
		msg=CreateXML(mov);
		return msg;
	}
	
	public String  CreateXML(MMovement mov){
	        String error="";
	        String ted="";
	        String pdf417="";
	        
		try {

            DTEDefType dte = new DTEDefType();
            dte.setDTE_Choice(new DTE_Choice());
            final MOrg org = MOrg.get(mov.getCtx(), mov.getAD_Org_ID());
            MDocType docType= new MDocType(mov.getCtx(),mov.getC_DocType_ID(), mov.get_TrxName());

            // Documento.
            dte.getDTE_Choice().setDocumento(new Documento());
            Documento doc = dte.getDTE_Choice().getDocumento();
            // Encabezado.
            doc.setEncabezado(new Encabezado());           
            IdDoc idDoc = new IdDoc();
            // Document type is chosen from the document type's EK_SIICode: 33, 34, 56, 61 or 52.
            // Any other value, including empty, throws, and the catch below turns that into the
            // returned message.
            if(docType.get_ValueAsString("EK_SIICode").compareTo("33")==0)
            //Factura Afecta
                idDoc.setTipoDTE(DTEType.n33);
            else if(docType.get_ValueAsString("EK_SIICode").compareTo("34")==0)
            //Factura Exenta
                idDoc.setTipoDTE(DTEType.n34);
            else if(docType.get_ValueAsString("EK_SIICode").compareTo("56")==0)
            //Nota Debito
                idDoc.setTipoDTE(DTEType.n56);
            else if(docType.get_ValueAsString("EK_SIICode").compareTo("61")==0)
            //Nota Crédito
                idDoc.setTipoDTE(DTEType.n61);          
            else if(docType.get_ValueAsString("EK_SIICode").compareTo("52")==0)
            //Guia Despacho
                idDoc.setTipoDTE(DTEType.n52);
            else{throw new AdempiereException("Codigo SII no presente en tipo de documento");}

            // Informacion Correlativo
            idDoc.setFolio(BigInteger.valueOf(Integer.parseInt(mov.getDocumentNo())));
            // Emission date is the movement date rendered as text; for example, day 5 of month 3
            // gives month '03' and day '05'.
            idDoc.setFchEmis(new DateTime(DateTimeType.date,ConverDateToString(mov.getMovementDate())));
            boolean isBPSet = mov.getC_BPartner_ID()>0;
            
            // Transfer indicator is n5 without a business partner and n6 when the movement names
            // one; the dispatch type is always n2.
            IdDoc_IndTraslado indTraslado=IdDoc_IndTraslado.n5;
            if(isBPSet)
        	indTraslado=IdDoc_IndTraslado.n6;
            
            //Tipo Despacho Constante
            idDoc.setTipoDespacho(IdDoc_TipoDespacho.n2);
            idDoc.setIndTraslado(indTraslado);
            doc.getEncabezado().setIdDoc(idDoc);

                        

            // Informacion del emisor.
        Emisor emisor = new Emisor();
        emisor.setRUTEmisor((String)org.get_Value("EK_Value"));
        // Business name is the organization description when it has at least two non-blank
        // characters, otherwise the organization name; a null description becomes a blank first so
        // trim can run.
        String nameRzn=org.getDescription();
        if(nameRzn==null)
        	nameRzn=" ";
		nameRzn=nameRzn.trim();
		
        if (nameRzn.length()<2){
			nameRzn=org.getName();}
        
        emisor.setRznSoc(nameRzn);

        String giroEmisStr=(String)org.get_Value("EK_BusinessType");
        // Single and double quotes are stripped before text goes into the document; the receiver
        // name, address and item names get the same treatment.
        giroEmisStr=giroEmisStr.replace("'", ""); 
        giroEmisStr=giroEmisStr.replace("\"", "");
        
        emisor.setGiroEmis(giroEmisStr);
        // EK_EconomicActivityCode must hold an integer string; other text makes parseInt throw,
        // which aborts the send.
        emisor.getActeco().add(BigInteger.valueOf(Integer.parseInt((String)org.get_Value("EK_EconomicActivityCode"))));
        emisor.setDirOrigen((String)org.get_Value("EK_Address"));
        emisor.setCmnaOrigen((String)org.get_Value("EK_Commune"));
        emisor.setCiudadOrigen((String)org.get_Value("EK_City"));
        // Seller code is set only when a sales representative is assigned.
        if(mov.getSalesRep_ID()>0)
        	emisor.setCdgVendedor(mov.getSalesRep().getName());
        
        doc.getEncabezado().setEmisor(emisor);
        // Informacion del receptor (por defecto, la propia organización).
        String rutRecep = (String)org.get_Value("EK_Value"); 
        String nombreFantasia=nameRzn;
        String RznSocRecepStr=nombreFantasia;
        String giroRecep=(String)org.get_Value("EK_BusinessType");
        String dirRecepStr=(String)org.get_Value("EK_Address");
        String contactoStr=mov.getSalesRep().getName();
        
        String CmnaRecepStr=(String)org.get_Value("EK_Commune");
        String ciudadProvinciaStr=(String)org.get_Value("EK_City");
        //Datos Receptor si existe en movimiento
        
        if (isBPSet){
        
        // With a partner, a partner location is required; the AdempiereUserError thrown here is
        // caught below and returned as text, not propagated.
        if (mov.getC_BPartner_Location_ID()<=0)
        	throw new AdempiereUserError("Socio sin direccion de referencia definida.");
        
        MBPartner BP = new MBPartner(mov.getCtx(), mov.getC_BPartner_ID(), mov.get_TrxName());
        MBPartnerLocation bloc =new MBPartnerLocation(mov.getCtx(), mov.getC_BPartner_Location_ID(), mov.get_TrxName());
        rutRecep =BP.getValue(); 
        RznSocRecepStr=BP.getName();
        // With a partner, the contact switches from the sales rep's name to the location's phone.
        dirRecepStr=bloc.get_ValueAsString("Address1");
        contactoStr=bloc.get_ValueAsString("Phone");
        
        // Commune comes from the location's city when one is set; otherwise the organization's
        // commune is kept. The city then copies the commune, except for region id 1000002, which
        // forces Santiago.
        if(bloc.get_ValueAsInt("C_City_ID")>0)
        {
       	 MCity dCity=new MCity(mov.getCtx(),bloc.get_ValueAsInt("C_City_ID") ,mov.get_TrxName() );
       	 CmnaRecepStr=dCity.getName();
        }
        
        ciudadProvinciaStr=CmnaRecepStr;
        int cregionID=bloc.get_ValueAsInt("C_Region_ID");
        if(cregionID==1000002)
        {
        	ciudadProvinciaStr="Santiago";
        }
        
         // A partner without EK_BusinessType gets an empty business type rather than the
         // organization's.
         if(BP.get_Value("EK_BusinessType")!=null)
        	 giroRecep= (String)BP.get_Value("EK_BusinessType");
         else
        	 giroRecep="";
        }
      
        
        Receptor receptor = new Receptor();
        receptor.setRUTRecep(rutRecep);
        receptor.setRznSocRecep(RznSocRecepStr);
        RznSocRecepStr=RznSocRecepStr.replace("'", "");
		RznSocRecepStr=RznSocRecepStr.replace("\"", "");
        receptor.setRznSocRecep(RznSocRecepStr);
        //Eliminación de caracteres que rompen el xml
        dirRecepStr=dirRecepStr.replace("'", "");
        dirRecepStr=dirRecepStr.replace("\"", "");
        receptor.setDirRecep(dirRecepStr);
        receptor.setCmnaRecep(CmnaRecepStr);
        //CiudadProvincia
        receptor.setCiudadRecep(ciudadProvinciaStr!=null?ciudadProvinciaStr:"Santiago");
        receptor.setGiroRecep(giroRecep);
        
        receptor.setContacto(contactoStr);
        doc.getEncabezado().setReceptor(receptor);
        
        // Totales del documento.
        Totales totales = new Totales();
        // Totals are fixed at 1 total, 1 net and 0 VAT, independent of the lines; each detail line
        // likewise carries price 1 and amount 1.
        totales.setMntTotal(new BigInteger("1"));
        totales.setMntNeto(new BigInteger("1"));
        totales.setIVA(new BigInteger("0"));
        doc.getEncabezado().setTotales(totales);

        // Lines without a product are skipped and do not advance lineInvoice, so detail numbers
        // run consecutively from 1.
        MMovementLine[] mLines = mov.getLines(false);
        int lineInvoice = 0;
        int lineDiscount = 0;
        // Detalles.
        for (int i = 0; i < mLines.length; i++) {
        	MMovementLine mLine = mLines[i];
        
		
		if (mLine.getM_Product_ID()>0)
		{			
		      lineInvoice++;
		      Detalle det = new Detalle();
		      CdgItem cdgItem=new CdgItem();
		      // Item code has type INT1, with the product's search key as its value.
		      cdgItem.setTpoCodigo("INT1");
		      cdgItem.setVlrCodigo(mLine.getProduct().getValue());

		      det.getCdgItem().add(cdgItem);
		      det.setNroLinDet(BigInteger.valueOf(lineInvoice));


		      String nname="";
		      nname=mLine.getProduct().getName();
		      nname=nname.replace("'", "");
		      nname=nname.replace("\"", "");
		      det.setNmbItem(nname);
		      det.setQtyItem(mLine.getMovementQty());
		      det.setPrcItem(Env.ONE);
		      det.setMontoItem(new BigInteger("1"));
		      // A line without a description sends a single space.
		      det.setDscItem(mLine.getDescription()==null?" ":mLine.getDescription());

		      String unmdItemStr="";
		      // Always true inside this block, so the UN default applies only when the product's
		      // unit has no symbol.
		      if(mLine.getM_Product_ID()>0)
		    	  unmdItemStr=mLine.getM_Product().getC_UOM().getUOMSymbol();
		      else
		    	  unmdItemStr="UN";
		      
		      if (unmdItemStr==null)
		    	  unmdItemStr="UN";
		      
		      det.setUnmdItem(unmdItemStr);
		      doc.getDetalle().add(det);
		      }}

    // Documento personalizado
        PersonalizadosA personalizados = new PersonalizadosA();
        dte.setPersonalizados(personalizados);
        // The Notes field is added only when the movement has a description; the custom container
        // is attached either way.
        if (mov.getDescription()!=null){
        personalizados.setDocPersonalizado(new DocPersonalizadoA());
        CampoStringA campoString= new CampoStringA();
        campoString.setName("Notas");
        campoString.setPrimitiveValue(mov.getDescription());
        
        personalizados.getDocPersonalizado().getCampoString().add(campoString);
        }    
        
        
        // Enviar el documento al servidor.
        String fechaResolucion = "2014-08-22";
        int numeroResolucion = 80;
        int tipoPdf417 = 1;

        // The client uses the URL and key set in doIt; the resolution date, resolution number and
        // PDF417 type passed with the document are fixed.
        final Servicio servicio = new Servicio(apiURL,apiAuth);
        final ResultadoEnvioDocumento resultado = servicio.EnviarDocumento(dte, ambiente,
                                                               fechaResolucion, numeroResolucion,
                                                               tipoPdf417);

        dte.toXml();
         log.config("dte "+dte.toXml());
         log.config("resultado "+resultado.getResultadoServicio().getEstado());
        
        // State 0 means accepted: the TED and PDF417 strings are kept for the return value. Any
        // other state stores the service's description instead.
        if (resultado.getResultadoServicio().getEstado() == 0) {
            ted=resultado.getTED();
            pdf417=resultado.getPDF417();
            error="DTE Enviado con Exito";
           
        } else {
        error=resultado.getResultadoServicio().getDescripcion();
		
        }
        
        //Guarda Resultado transmisión.
        mov.set_CustomColumn("AJ_DescriptionGDE", error);
        // The message, success or failure, is saved on the movement in the process transaction; an
        // exception raised earlier saves nothing and only reaches the returned text.
        mov.saveEx(mov.get_TrxName());
		
		}catch(Exception e){
			// Every exception ends here, so the process returns normally with the exception text
			// inside its message.
			log.config(e.toString());
			error=e.toString();
		}
		
		// For example 'Procesado DTE Enviado con Exito - <ted> - <pdf417>', or the error text
		// followed by empty TED and PDF417 after a failure.
		return "Procesado "+error+" - "+ted+" - "+pdf417;
	}
	
	/**
	 * getYear needs 1900 added and getMonth is zero-based so 1 is added; a month or day below 10
	 * gets a leading zero. For example, month index 2 and day 7 give '-03-07'.
	 */
	public String ConverDateToString(Timestamp fecha)
    {
        
        String dateReturn="";
        log.config("month"+fecha.getMonth()+1);
        log.config("day"+fecha.getDate());
        int iMonth=fecha.getMonth()+1;
        int iDay= fecha.getDate();
        if((fecha.getMonth()+1)<10 && fecha.getDate()<10)
            dateReturn=(fecha.getYear()+1900)+"-0"+(fecha.getMonth()+1)+"-0"+fecha.getDate();
        else if ((fecha.getMonth()+1)<10  && fecha.getDate()>=10)
            dateReturn=(fecha.getYear()+1900)+"-0"+(fecha.getMonth()+1)+"-"+fecha.getDate();
        else if ((fecha.getMonth()+1)>=10 && fecha.getDate()<10)
        	
        	dateReturn=(fecha.getYear()+1900)+"-"+(fecha.getMonth()+1)+"-0"+fecha.getDate();
        else
            dateReturn=(fecha.getYear()+1900)+"-"+(fecha.getMonth()+1)+"-"+fecha.getDate(); 
        
        return dateReturn;
    }

}
