/*
 * Issues one invoice as an electronic tax document (DTE) and records how the issue went. doIt
 * passes the invoice to DTEProviderFactory, with sendLegacyGDExpress as a callback, and fails with
 * the result message when the send is unsuccessful. For the BCN provider it also publishes the
 * returned PDF. The callback loads the endpoint, credential and environment into shared fields,
 * then dispatches on the document type's EK_SIICode to sendDTEBoleta, sendDTEExport or sendDTE, so
 * those fields must be set before any sender runs. Each sender builds the XML object tree, posts
 * it through Servicio.EnviarDocumento and writes the service status into EK_DescriptionFEL, with
 * helpers for transport data, RUT check digits, dates and prices.
 */
package org.telnolia.process;

import MiveTro.SiiDte.BOLETADefType;
import MiveTro.SiiDte.Detalle_IndExe;
import MiveTro.SiiDte.DscRcgGlobal_TpoValor;
import MiveTro.SiiDte.IdDoc_IndMntNeto;
import MiveTro.SiiDte.IdDoc_IndServicio;

import TelraNia.SiiDte.AduanaA;
import TelraNia.SiiDte.CampoString;
import TelraNia.SiiDte.CdgItem;
import TelraNia.SiiDte.CdgItemB;
import TelraNia.SiiDte.DTE;
import TelraNia.SiiDte.DTEType;
import TelraNia.SiiDte.DTE_Choice;
import TelraNia.SiiDte.Detalle;
import TelraNia.SiiDte.DetalleB;
import TelraNia.SiiDte.DineroPorcentajeType;
import TelraNia.SiiDte.DocPersonalizado;
import TelraNia.SiiDte.Documento;
import TelraNia.SiiDte.DscRcgGlobal;
import TelraNia.SiiDte.DscRcgGlobalA;
import TelraNia.SiiDte.DscRcgGlobalA_TpoMov;
import TelraNia.SiiDte.DscRcgGlobalA_TpoValor;
import TelraNia.SiiDte.DscRcgGlobal_TpoMov;
import TelraNia.SiiDte.EXPType;
import TelraNia.SiiDte.Emisor;
import TelraNia.SiiDte.EmisorB;
import TelraNia.SiiDte.Encabezado;
import TelraNia.SiiDte.EncabezadoB;
import TelraNia.SiiDte.Exportaciones;
import TelraNia.SiiDte.IdDoc;
import TelraNia.SiiDte.IdDocB;
import TelraNia.SiiDte.IdDocB_FmaPago;
import TelraNia.SiiDte.IdDoc_FmaPago;
import TelraNia.SiiDte.Impresion;
import TelraNia.SiiDte.MntPagos;
import TelraNia.SiiDte.MntPagosB;
import TelraNia.SiiDte.OtraMonedaA;
import TelraNia.SiiDte.Personalizados;
import TelraNia.SiiDte.Receptor;
import TelraNia.SiiDte.ReceptorB;
import TelraNia.SiiDte.Referencia;
import TelraNia.SiiDte.ReferenciaB;
import TelraNia.SiiDte.ReferenciaB_CodRef;
import TelraNia.SiiDte.Referencia_CodRef;
import TelraNia.SiiDte.TipMonType;
import TelraNia.SiiDte.TipoBultosA;
import TelraNia.SiiDte.TipoTransVENTA;
import TelraNia.SiiDte.Totales;
import TelraNia.SiiDte.TotalesB;
import TelraNia.SiiDte.Transporte;
import TelraNia.SiiDte.TransporteA;

import com.daltenex.ltxmllib12.DateTime;
import com.daltenex.ltxmllib12.DateTimeType;
import com.daltenex.ltxmllib12.exceptions.LtException;

import dteboxcliente.ResultadoEnvioDocumento;
import dteboxcliente.Servicio;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.dte.DTEInvoiceTaxes;
import org.telnolia.dte.DTEPdfPreview;
import org.telnolia.dte.DTEProviderFactory;
import org.telnolia.dte.DTEResult;
import org.telnolia.regression.RegressionExternalGuard;
import org.compiere.model.MBPartner;
import org.compiere.model.MBPartnerLocation;
import org.compiere.model.MCity;
import org.compiere.model.MConversionRate;
import org.compiere.model.MConversionType;
import org.compiere.model.MCountry;
import org.compiere.model.MDocType;
import org.compiere.model.MInOut;
import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.MOrder;
import org.compiere.model.MOrg;
import org.compiere.model.MPaymentTerm;
import org.compiere.model.MProduct;
import org.compiere.model.MRefList;
import org.compiere.model.MSysConfig;
import org.compiere.model.MUser;
import org.compiere.model.PO;
import org.compiere.model.Query;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.TimeUtil;

/**
 * Server process bound to one C_Invoice record. prepare captures the record and context, and doIt
 * drives the send.
 */
public class EKProcessGDExpressDTEInvoice extends SvrProcess
{
	/**
	 * Context captured in prepare; the reference-list name lookups and product reads in the
	 * senders use it instead of the invoice's own context.
	 */
	private Properties m_ctx;
	/**
	 * Invoice to issue, taken from the process record ID; zero until prepare has run.
	 */
	private int p_C_Invoice_ID = 0;
	public String urlPdf = "";
	/**
	 * Endpoint and credential for Servicio. They are empty until sendLegacyGDExpress loads them,
	 * so calling a sender directly leaves them blank.
	 */
	private String apiURL = "";
	private String apiAuth = "";

	/**
	 * Environment value read from the organization's AJ_DTEBoxEnvironment and passed unchanged to
	 * every EnviarDocumento call.
	 */
	private String ambiente;	

	@Override
	protected void prepare() {
		// The record the process was launched on is the invoice; no other parameters are read.
		p_C_Invoice_ID = getRecord_ID();
		m_ctx = getCtx();
	}

	@Override
	protected String doIt() throws Exception {
		// Loads the invoice in the process transaction, so every save made by the senders joins
		// that transaction.
		MInvoice inv = new MInvoice(m_ctx, p_C_Invoice_ID, get_TrxName());
		// The factory picks a provider for this invoice; the method reference is the sender that
		// provider may use. The send result drives everything below.
		DTEResult result = DTEProviderFactory
				.getProvider(inv, this::sendLegacyGDExpress).send(inv);
		if (!result.isSuccess())
			throw new AdempiereException(result.getMessage());
		// The PDF is published only for BCN results that actually carry a PDF; other providers
		// return their message as is.
		if ("BCN".equals(result.getProvider()) && result.getPdf() != null) {
			try {
				// A failure here comes after the document was accepted, so it is rethrown with a
				// message that tells the user to recover the PDF and not to issue the document
				// again.
				DTEPdfPreview.publish(getProcessInfo(), getCtx(), p_C_Invoice_ID, result.getPdf(),
						"Documento emitido · BCN");
			} catch (Exception failure) {
				/*
				 * El documento ya fue aceptado; el mensaje evita una reemisión.
				 */
				throw new AdempiereException(
						"BCN aceptó el documento y su PDF quedó guardado como Base64 en la factura, pero no se pudo preparar el visor. Usa Recuperar PDF; no vuelvas a emitirlo.",
						failure);
			}
		}
		// On success the provider's message becomes the process result shown to the user.
		return result.getMessage();
	}

	/**
	 * Callback used for the classic send path. It locks the invoice, optionally validates dates,
	 * loads connection settings into fields and routes by SII code. It returns the chosen sender's
	 * status text.
	 */
	private String sendLegacyGDExpress(MInvoice inv) throws Exception {
		// Runs before any validation or configuration lookup, so the lock is taken even when the
		// date check later rejects the invoice.
		OfflineDTEInvoiceRouting.lockForClassicSend(inv);

        /* Validación de fechas previa al envío */
        String valConfig = MSysConfig.getValue("EK_GDEXPRESS_VALIDATE_DATES", "N", inv.getAD_Client_ID());
        // The date check runs only when EK_GDEXPRESS_VALIDATE_DATES is "Y" (any case) for the
        // invoice's client; the default "N" skips it.
        if ("Y".equalsIgnoreCase(valConfig)) {
            String err = validateInvoiceDates(inv);
            // validateInvoiceDates returns null or text. Only non-blank text stops the send, after
            // the invoice is saved.
            if (err != null && err.trim().length() > 0 ) {
                inv.saveEx();
                throw new AdempiereException(err);
            }
        }

		// Endpoint and credential come from system configuration, with built-in fallbacks when the
		// keys are unset. Both must be loaded before the sender constructs Servicio.
		apiURL = MSysConfig.getValue("DTEBoxServer", "http://203.0.113.14/api/Core.svc/Core");
		apiAuth = MSysConfig.getValue("DTEBoxPass", "DTEBOX_PASS_PLACEHOLDER");
		MOrg org = MOrg.get(inv.getCtx(), inv.getAD_Org_ID());
		// The environment is per organization, so one client can send from different organizations
		// to different environments.
		ambiente = org.get_ValueAsString("AJ_DTEBoxEnvironment");
		String msg = "";
		MDocType docTypeCab = new MDocType(inv.getCtx(), inv.getC_DocTypeTarget_ID(), inv.get_TrxName());		
		// Routing on the target document type's SII code: 39 and 41 go to the boleta builder, 110,
		// 111 and 112 to the export builder, and every other code to sendDTE, which then accepts
		// only its own fixed list.
		if (docTypeCab.get_ValueAsString("EK_SIICode").compareTo("39") == 0 || docTypeCab.get_ValueAsString("EK_SIICode").compareTo("41") == 0) // Boleta
		{
			msg = sendDTEBoleta(inv);
		} else if (docTypeCab.get_ValueAsString("EK_SIICode").compareTo("110") == 0
				|| docTypeCab.get_ValueAsString("EK_SIICode").equals("111") || docTypeCab.get_ValueAsString("EK_SIICode").equals("112"))
		{
			msg = sendDTEExport(inv);
		} else {
			msg = sendDTE(inv);
			}
		return msg;
	}

	/**
	 * Formats a timestamp as yyyy-MM-dd using the deprecated Date getters, in the JVM default time
	 * zone. fecha must not be null. For example, month index 2 and day 5 give "-03-05" after the
	 * year.
	 */
	public String ConverDateToString(java.sql.Timestamp fecha) {
		String dateReturn = "";
		log.config("month" + fecha.getMonth() + 1);
		log.config("day" + fecha.getDate());
		// getMonth is zero-based, hence the +1; getYear counts from 1900, which is added back in
		// every branch.
		int month = fecha.getMonth() + 1;
		int day = fecha.getDate();

		// The four branches only choose whether month and day get a leading zero. A month or day
		// of 10 or more is written without padding.
		if (((fecha.getMonth() + 1) < 10) && (fecha.getDate()) < 10) {
			dateReturn = "" + (fecha.getYear() + 1900) + "-0" + (fecha.getMonth()+1) + "-0" + fecha.getDate();
		} else if (((fecha.getMonth() + 1) < 10) && (fecha.getDate() >= 10)) {
			dateReturn = "" + (fecha.getYear() + 1900) + "-0" + (fecha.getMonth()+1) + "-" + fecha.getDate();
		} else if (((fecha.getMonth() + 1) >= 10) && (fecha.getDate() < 10)) {
			dateReturn = "" + (fecha.getYear() + 1900) + "-" + (fecha.getMonth()+1) + "-0" + fecha.getDate();
		} else {
			dateReturn = "" + (fecha.getYear() + 1900) + "-" + (fecha.getMonth()+1) + "-" + fecha.getDate();
		}

		return dateReturn;
	}

	/**
	 * Builds and sends a standard DTE (types 33, 34, 56, 61, 52, 46). Failures inside the main try
	 * are not thrown: their text is returned as "Procesado <TED> - <PDF417> - <error>". On success
	 * EK_DescriptionFEL is set to "DTE Enviado OK".
	 */
	public String sendDTE(MInvoice invoice) {
		// Outside the try, so a refusal from the guard propagates to the caller instead of
		// becoming the returned message.
		RegressionExternalGuard.requireFiscalDeliveryAllowed(invoice);
		// A non-null result switches totals, line nets and detail extras to the additional-tax
		// helper and disables EP/ED grouping below.
		DTEInvoiceTaxes additionalTax = DTEInvoiceTaxes.forAdditionalTax(invoice);

		DTE dte;
		String error = "";
		String ted = "";
		String pdf417 = "";

		try {
			MOrg org = MOrg.get(invoice.getCtx(), invoice.getAD_Org_ID());
			MDocType docType = new MDocType(invoice.getCtx(), invoice.getC_DocTypeTarget_ID(), invoice.get_TrxName());
			
		    dte = new DTE();
		    dte.setDTE_Choice(new DTE_Choice());
		    dte.getDTE_Choice().setDocumento(new Documento());
		    Documento doc = dte.getDTE_Choice().getDocumento();		    
		    doc.setEncabezado(new Encabezado());
		    
		    IdDoc idDoc = new IdDoc();		    		    
			// The SII code picks the XML TipoDTE. Any other code raises an exception, which the
			// outer catch turns into the returned text.
			if (docType.get_ValueAsString("EK_SIICode").compareTo("33") == 0) // Factura Afecta
			{
				idDoc.setTipoDTE(DTEType.n33);
			}
			else if (docType.get_ValueAsString("EK_SIICode").compareTo("34") == 0) // Factura Exenta
			{
				idDoc.setTipoDTE(DTEType.n34);
			}
			else if (docType.get_ValueAsString("EK_SIICode").compareTo("56") == 0) // ND
			{
				idDoc.setTipoDTE(DTEType.n56);
			}
			else if (docType.get_ValueAsString("EK_SIICode").compareTo("61") == 0) // NC
			{
				idDoc.setTipoDTE(DTEType.n61);
			}
			else if (docType.get_ValueAsString("EK_SIICode").compareTo("52") == 0) // GDR
			{
				idDoc.setTipoDTE(DTEType.n52);
			}
			else if (docType.get_ValueAsString("EK_SIICode").compareTo("46") == 0) // Fac compra
			{
				idDoc.setTipoDTE(DTEType.n46);
			}
			else {
				throw new AdempiereException("Codigo SII no presente en tipo de documento");
			}
			// The folio is the DocumentNo parsed as an int. A non-numeric or oversized number
			// throws NumberFormatException, which is reported through the outer catch.
			idDoc.setFolio(BigInteger.valueOf(Integer.parseInt(invoice.getDocumentNo())));
			// The emission date uses the accounting date, not DateInvoiced; the same date is used
			// for the payment date below.
			idDoc.setFchEmis(new DateTime(DateTimeType.date, ConverDateToString(invoice.getDateAcct())));
			
			// Payment rule "M" maps to FmaPago 1; every other rule, including blank, maps to 2.
			if (invoice.getPaymentRule().compareToIgnoreCase("M") == 0) // Efectivo
				idDoc.setFmaPago(IdDoc_FmaPago.n1);
			else
				idDoc.setFmaPago(IdDoc_FmaPago.n2);

			// Document types whose name contains "activo fijo" in any case are marked with
			// TpoTranVenta 2; others leave it unset.
			if(docType.getName().toLowerCase().contains("activo fijo")){
				idDoc.setTpoTranVenta(TipoTransVENTA.n2);
			}		
			
			
			doc.getEncabezado().setIdDoc(idDoc);
			
			int cantdias = 0;
			Timestamp fchVencCal =null;		
			/*C_Invoice_V*/
			
			fchVencCal = DB.getSQLValueTS(invoice.get_TrxName(), "SELECT MAX(duedate) FROM C_Invoice_V WHERE C_Invoice_ID = ?", invoice.get_ID());	
			
			// The due date comes first from MAX(duedate) in C_Invoice_V. The payment term is only
			// consulted when the view returns null.
			if(fchVencCal == null && invoice.getC_PaymentTerm_ID()>0){
						
				MPaymentTerm tpago = new MPaymentTerm(invoice.getCtx(), invoice.getC_PaymentTerm_ID(), invoice.get_TrxName());
				
				// The smallest schedule NetDays is the fallback, used only when the term's own
				// NetDays is zero or negative. The query concatenates the term ID into the SQL.
				int cantDet =  DB.getSQLValue(invoice.get_TrxName(), "SELECT MIN(NetDays) FROM C_PaySchedule WHERE C_PaymentTerm_ID = " +invoice.getC_PaymentTerm_ID());
				
				if(tpago.getNetDays()>0){
					cantdias = tpago.getNetDays();
				}else if (cantDet > 0 ){
					cantdias = cantDet;
				}else{
					cantdias = 0;
				}
				
					// Example: a term with NetDays 30 adds 30 calendar days to DateInvoiced. When
					// both sources give 0, fchVencCal stays null.
					if(cantdias>0){
						Calendar calFchVenc =Calendar.getInstance();
						calFchVenc.setTimeInMillis(invoice.getDateInvoiced().getTime());
						calFchVenc.add(Calendar.DATE, cantdias);		
						fchVencCal = new Timestamp(calFchVenc.getTimeInMillis());
					}
			}		
			if (fchVencCal != null)
				idDoc.setFchVenc(new DateTime(DateTimeType.date, ConverDateToString(fchVencCal)));
			
			doc.getEncabezado().setIdDoc(idDoc);
			 
			
			MntPagos mntPago = new MntPagos();
			mntPago.setFchPago(new DateTime(DateTimeType.date, ConverDateToString(invoice.getDateAcct())));
			mntPago.setMntPago(invoice.getGrandTotal().toBigInteger());

			// Fetches the es_MX translation of the payment rule from reference 195. MAX collapses
			// duplicates into one value and returns null when there is none.
			String GlosaP = DB.getSQLValueString(invoice.get_TrxName(), 
					"SELECT MAX(rlt.name) "+
					" FROM AD_Ref_List rl "+
					" INNER JOIN AD_Ref_List_Trl rlt ON (rl.AD_Ref_List_ID = rlt.AD_Ref_List_ID) "+
					" WHERE AD_Reference_ID=195 "+
					" AND rlt.AD_Language='es_MX' AND rl.value = ?", invoice.getPaymentRule()); 
			// Example: term "30 dias" with translated rule "Credito" gives "30 dias-Credito".
			// Without a translation only the term name is used, for both GlosaPagos and
			// TermPagoGlosa.
			String GlosaPFull = invoice.getC_PaymentTerm().getName();
			if(GlosaP!=null && GlosaP.trim().length()>0)
				GlosaPFull += "-"+GlosaP;
			
			mntPago.setGlosaPagos(GlosaPFull);
			idDoc.setTermPagoGlosa(GlosaPFull);
			// A single MntPagos entry covers the whole grand total, truncated to an integer by
			// toBigInteger.
			idDoc.getMntPagos().add(mntPago);			
			
			doc.getEncabezado().setIdDoc(idDoc);
			        
			
			Emisor emisor = new Emisor();
			emisor.setRUTEmisor((String) org.get_Value("EK_Value"));
			// The issuer name is the organization description, unless its trimmed form is shorter
			// than two characters; then the organization name is used.
			String nameRzn=org.getDescription();
			
			if(nameRzn==null)
				nameRzn=" ";
            nameRzn=nameRzn.trim();
            if(nameRzn.length()<2)
                nameRzn=org.getName();
			
			emisor.setRznSoc(nameRzn);
			
			String giroEmisStr = (String)org.get_Value("EK_BusinessType");
			// Quotes are stripped from the business type. A null EK_BusinessType fails here and is
			// reported through the outer catch.
			giroEmisStr = giroEmisStr.replace("'","");
			giroEmisStr = giroEmisStr.replace("\"","");
			emisor.setGiroEmis(giroEmisStr);
			
			// EK_EconomicActivityCode must hold a plain integer; otherwise parsing throws and the
			// document is not sent.
			emisor.getActeco().add(BigInteger.valueOf(Integer.parseInt((String) org.get_Value("EK_EconomicActivityCode"))));
			emisor.setDirOrigen((String) org.get_Value("EK_Address"));
			emisor.setCmnaOrigen((String) org.get_Value("EK_Commune"));
			emisor.setCiudadOrigen((String) org.get_Value("EK_City"));
			if (invoice.getSalesRep_ID() > 0)
				emisor.setCdgVendedor(invoice.getSalesRep().getName());
			doc.getEncabezado().setEmisor(emisor);			
			
			MBPartner BP = new MBPartner(invoice.getCtx(), invoice.getC_BPartner_ID(), invoice.get_TrxName());
			MBPartnerLocation bloc = new MBPartnerLocation(invoice.getCtx(), invoice.getC_BPartner_Location_ID(), invoice.get_TrxName());
			
			Receptor receptor = new Receptor();
			
			String rutRecep=BP.getValue();
			String siiCode = docType.get_ValueAsString("EK_SIICode");
			// Only for credit notes (61): a blank RUT, or one that fails isValidRut, is replaced
			// with the fixed value 66666666-6. Other types send BP.getValue as is.
			if ("61".equals(siiCode) && (rutRecep == null || rutRecep.trim().isEmpty() || !isValidRut(rutRecep))) {
				rutRecep = "66666666-6";
			}
			receptor.setRUTRecep(rutRecep);
			// Quotes are removed from the name and address before they are placed in the XML. The
			// same is done to the boleta and export receivers.
			String RznSocRecepStr = BP.getName();
			RznSocRecepStr = RznSocRecepStr.replace("'","");
			RznSocRecepStr = RznSocRecepStr.replace("\"","");	
			receptor.setRznSocRecep(RznSocRecepStr);
			String dirRecepStr = bloc.get_ValueAsString("Address1");
			dirRecepStr = dirRecepStr.replace("'","");
			dirRecepStr = dirRecepStr.replace("\"","");
			receptor.setDirRecep(dirRecepStr);
			
			String CmnaRecepStr = null;
		    // The commune is the name of the location's city. Without a C_City_ID it stays null
		    // and CmnaRecep is set to null.
		    if (bloc.get_ValueAsInt("C_City_ID") > 0)
		    {
		    	MCity dCity = new MCity(invoice.getCtx(), bloc.get_ValueAsInt("C_City_ID"), invoice.get_TrxName());
		        CmnaRecepStr = dCity.getName();		        
		    }
		    receptor.setCmnaRecep(CmnaRecepStr);	  

		    String ciudadTxt="";
		    // CiudadRecep is "Santiago" only for region ID 1000002 and an empty string for every
		    // other region.
		    if( bloc.get_ValueAsInt("C_Region_ID")==1000002)
		    {
		    	ciudadTxt="Santiago";
		    }
		    receptor.setCiudadRecep(ciudadTxt!=null?ciudadTxt:"Santiago");
		    receptor.setGiroRecep((String) BP.get_Value("EK_BusinessType"));
		    
		    String strContacto=bloc.get_ValueAsString("Phone");
		    dirRecepStr = dirRecepStr.replace("'","");
			dirRecepStr = dirRecepStr.replace("\"","");		    
			// Contacto carries the location's phone, not an email; the boleta builder uses an
			// email instead.
			receptor.setContacto(strContacto);

			doc.getEncabezado().setReceptor(receptor);
			
			
			MInvoiceLine[] iLines = invoice.getLines(false);
			// Product codes, names and unit symbols for all lines come from this one load and are
			// looked up per line through forLine and unitSymbol.
			GDExpressInvoiceProductData productData = GDExpressInvoiceProductData.load(invoice, invoice.isSOTrx());
			List<String> missingTransport = new ArrayList<>();
			Transporte transporte = new Transporte();
			// For type 33 the Transporte element is added only when hasTransportLines finds stock
			// items, or services with the client setting on. Every other type always gets it,
			// holding only the destination.
			boolean isDte33 = "33".equals(docType.get_ValueAsString("EK_SIICode"));
			boolean includeTransport = !isDte33 || hasTransportLines(invoice, iLines);
			if (isDte33) {
				/*
				 * En el DTE 33 el transporte se informa solo si hay líneas que lo requieren;
				 * los datos que falten se informan en una línea de detalle.
				 */
				if (includeTransport)
					missingTransport = populateInvoiceTransport(transporte, invoice, false);
			} else {
				// For non-33 types only DirDest and CmnaDest are set, taken from the trimmed
				// receiver address and commune, and each is skipped when blank.
				if (dirRecepStr != null && !dirRecepStr.trim().isEmpty())
					transporte.setDirDest(dirRecepStr.trim());
				if (CmnaRecepStr != null && !CmnaRecepStr.trim().isEmpty())
					transporte.setCmnaDest(CmnaRecepStr.trim());
			}
			if (includeTransport)
				doc.getEncabezado().setTransporte(transporte);

			
			Totales totales = new Totales();
			// With an additional tax the helper writes every total. Otherwise the totals are
			// derived from the invoice lines with the SQL below.
			if (additionalTax != null) {
				additionalTax.writeInvoiceTotals(totales);
			} else {
				// Exempt amount is the sum of line totals minus taxes over lines whose tax is
				// exempt, rounded to whole units. The neto query does the same for non-exempt
				// taxes.
				BigDecimal amountex = DB.getSQLValueBD(invoice.get_TrxName(), "select Round(COALESCE(SUM(il.Linetotalamt)-sum(il.taxamt),0),0) from C_InvoiceLine il "
						+ " inner join C_Tax t on (il.C_Tax_ID=t.C_Tax_ID) "
						+ " and t.istaxexempt='Y' "
						+ " and il.C_Invoice_ID=" + invoice.getC_Invoice_ID());
				BigDecimal amountNeto = DB.getSQLValueBD(invoice.get_TrxName(), "select Round(COALESCE(SUM(il.Linetotalamt)-sum(il.taxamt),0),0) from C_InvoiceLine il "
						+ " inner join C_Tax t on (il.C_Tax_ID=t.C_Tax_ID) "
						+ " and t.istaxexempt='N' "
						+ " and il.C_Invoice_ID=" + invoice.getC_Invoice_ID());
				totales.setMntTotal(invoice.getGrandTotal().toBigInteger());
				// MntNeto and MntExe are written only when positive, so an all-exempt invoice has
				// no MntNeto and an all-taxed one has no MntExe.
				if (amountNeto.compareTo(Env.ZERO) > 0)
					totales.setMntNeto(amountNeto.toBigInteger());
				if (amountex.compareTo(Env.ZERO) > 0)
					totales.setMntExe(amountex.toBigInteger());
				BigDecimal ivaamt = Env.ZERO;
				ivaamt = DB.getSQLValueBD(invoice.get_TrxName(), "select Round(COALESCE(sum(il.taxamt),0),0) from C_InvoiceLine il "
						+ " inner join C_Tax t on (il.C_Tax_ID=t.C_Tax_ID) and t.istaxexempt='N' and il.C_Invoice_ID=" + invoice.getC_Invoice_ID());
				// The 19 rate is written only when there is a positive neto. IVA is always
				// written, as zero when no taxable line exists.
				if (amountNeto.signum() > 0)
					totales.setTasaIVA(BigDecimal.valueOf(19));
				totales.setIVA(ivaamt.toBigInteger());
			}
			
			
			doc.getEncabezado().setTotales(totales);
			
			List<MInvoiceLine> epLines = new ArrayList<MInvoiceLine>();
			List<MInvoiceLine> edLines = new ArrayList<MInvoiceLine>();
			List<MInvoiceLine> otherLines = new ArrayList<MInvoiceLine>();
			for (MInvoiceLine il : iLines) {
				// Lines with neither product nor charge, such as comment lines, are dropped before
				// grouping and never reach the XML.
				if (il.getM_Product_ID() == 0 && il.getC_Charge_ID() == 0)
					continue;
				String override = il.get_ValueAsString("AJ_NameOverride");
				// AJ_NameOverride "EP" and "ED" lines are folded into one summary detail each; all
				// other lines are emitted one by one. With an additional tax, no line is grouped.
				if (additionalTax != null) {
					/* Con impuesto adicional las líneas no se agrupan. */
					otherLines.add(il);
				} else if ("EP".equals(override)) {
					epLines.add(il);
				} else if ("ED".equals(override)) {
					edLines.add(il);
				} else {
					otherLines.add(il);
				}
			}

			// First shipment found on an emitted line. It later becomes a shipment reference, and
			// lineNo numbers the detail lines in the order they are added.
			int ID_Ship = 0;
			int lineNo = 0;

			if (!epLines.isEmpty()) {
				// The display name comes from reference list 2000008 for value "EP", with "Estados
				// de Pago" as fallback when the list has no name.
				String epName = MRefList.getListName(m_ctx, 2000008, "EP");
				if (epName == null || epName.trim().isEmpty())
					epName = "Estados de Pago";

				BigDecimal epNetSum = Env.ZERO;
				for (MInvoiceLine il : epLines) {
					BigDecimal lineNet = il.getLineTotalAmt();
					if (lineNet.signum() > 0)
						lineNet = lineNet.subtract(il.getTaxAmt());
					epNetSum = epNetSum.add(lineNet);
					if (ID_Ship == 0 && il.getM_InOutLine_ID() > 0 && il.getM_InOutLine() != null)
						ID_Ship = il.getM_InOutLine().getM_InOut_ID();
				}

				Detalle epDet = new Detalle();
				lineNo++;
				epDet.setNroLinDet(BigInteger.valueOf(lineNo));
				epDet.setNmbItem(epName);
				epDet.setQtyItem(BigDecimal.ONE);
				epDet.setUnmdItem("UN");
				// The group is one unit priced at the net sum, and MontoItem is that sum rounded
				// half-up to whole units, e.g. 300.5 becomes 301.
				epDet.setPrcItem(roundToFourDecimal(epNetSum));
				epDet.setMontoItem(
						epNetSum.setScale(0, RoundingMode.HALF_UP).toBigInteger());
				CdgItem epCdg = new CdgItem();
				epCdg.setTpoCodigo("INT");
				epCdg.setVlrCodigo("EP");
				epDet.getCdgItem().add(epCdg);
				doc.getDetalle().add(epDet);
			}

			if (!edLines.isEmpty()) {
			/* 
			 * Las líneas ED se agrupan en un solo detalle que lleva
			 * las descripciones originales de las líneas.
			 */
			
				String edName = MRefList.getListName(m_ctx, 2000008, "ED");
				// The ED name falls back to the code "ED" itself when reference list 2000008 has
				// no name for it.
				if (edName == null || edName.trim().isEmpty())
					edName = "ED";

				BigDecimal edNetSum = Env.ZERO;
				String edDescription = "";
				for (MInvoiceLine il : edLines) {
					BigDecimal lineNet = il.getLineTotalAmt(); // total línea, no precio*cantidad
					if (lineNet.signum() > 0)
						lineNet = lineNet.subtract(il.getTaxAmt());
					edNetSum = edNetSum.add(lineNet);
					/* Descripción original de la línea (texto libre), a nivel <Detalle> */
					if (il.getDescription() != null && il.getDescription().trim().length() > 0) {
						// Non-blank line descriptions are trimmed and joined with " | ", e.g.
						// "Obra A | Obra B", and become the group's DscItem.
						if (edDescription.length() > 0)
							edDescription += " | ";
						edDescription += il.getDescription().trim();
					}
					if (ID_Ship == 0 && il.getM_InOutLine_ID() > 0 && il.getM_InOutLine() != null)
						ID_Ship = il.getM_InOutLine().getM_InOut_ID();
				}

				Detalle edDet = new Detalle();
				lineNo++;
				edDet.setNroLinDet(BigInteger.valueOf(lineNo));
				edDet.setNmbItem(edName);
				edDet.setQtyItem(BigDecimal.ONE);
				edDet.setUnmdItem("UN");
				edDet.setPrcItem(roundToFourDecimal(edNetSum));
				edDet.setMontoItem(
						edNetSum.setScale(0, RoundingMode.HALF_UP).toBigInteger());
				if (edDescription.length() > 0)
					edDet.setDscItem(edDescription);
				CdgItem edCdg = new CdgItem();
				edCdg.setTpoCodigo("INT");
				edCdg.setVlrCodigo("ED");
				edDet.getCdgItem().add(edCdg);
				doc.getDetalle().add(edDet);
			}

			int lineInvoice =0;
			int lineDiscount = 0;
			String valuecod = "";
			String namecod = "";
			String upccod = "";
			String uomcod = "";			
			
			for (MInvoiceLine iLine : otherLines) {
				if (iLine.getM_Product_ID() == 0 && iLine.getC_Charge_ID() == 0)
					continue;
				// Discount lines leave the detail and become DscRcgGlobal entries, numbered
				// separately from 1. ValorDR is the absolute line total, so a -500 line gives 500.
				if (isGlobalDiscountLine(iLine)) {
					BigDecimal dctoAmt = iLine.getLineTotalAmt(); // total línea, no precio*cantidad
					DscRcgGlobal dscRcgGlobal = new DscRcgGlobal();
					lineDiscount++;
					dscRcgGlobal.setNroLinDR(BigInteger.valueOf(lineDiscount));
					dscRcgGlobal.setTpoMov(DscRcgGlobal_TpoMov.D); /* D = Descuento global */
					dscRcgGlobal.setTpoValor(DineroPorcentajeType.Dollar);
					dscRcgGlobal.setValorDR(dctoAmt.abs()); /* monto positivo */
					String glosa = iLine.getDescription();
					// When the line has no description, the glosa falls back to the product name,
					// or to the charge name for charge lines.
					if (glosa == null || glosa.trim().isEmpty()) {
						if (iLine.getM_Product_ID() > 0)
							glosa = iLine.getM_Product().getName();
						else
							glosa = iLine.getC_Charge().getName();
					}
					dscRcgGlobal.setGlosaDR(glosa);
					doc.getDscRcgGlobal().add(dscRcgGlobal);
					continue;
				}
				
				Detalle det = new Detalle();
				String descr = "";
				if (iLine.getDescription() != null)
					descr = iLine.getDescription();
				
				if (iLine.getM_Product_ID() > 0) {
					// Product lines take code, name and unit from productData; charge lines use
					// the code "CARGO", the charge name and unit "UN".
					GDExpressInvoiceProductData.Item item = productData.forLine(iLine);
					valuecod = item.code();
					namecod = item.name();
					uomcod = productData.unitSymbol(iLine);
					if (iLine.getM_Product().getUPC() != null)
						upccod = "-".concat(iLine.getM_Product().getUPC());
				} else {
					valuecod = "CARGO"; // indica que es un cargo
					namecod = iLine.getC_Charge().getName();
					upccod = "- ";
					uomcod = "UN";
				}
				// A non-empty override with a name in reference list 2000008 replaces both the
				// item name and the INT code with that list entry.
				if (iLine.get_ValueAsString("AJ_NameOverride").length() > 0) {
					String refList = MRefList.getListName(m_ctx, 2000008, iLine.get_ValueAsString("AJ_NameOverride"));
					if (refList.length() > 0) {
						namecod = refList;
						valuecod = iLine.get_ValueAsString("AJ_NameOverride");
					}
				}
				
				BigDecimal netAmt =  Env.ZERO;
				/*
				 * El neto incluye el ajuste de la línea.
				 */
				BigDecimal adjustAmt = (BigDecimal) iLine.get_Value("AJ_AdjustmentAmt");
				if (adjustAmt == null)
					adjustAmt = Env.ZERO;
				// Net amount: the helper's net plus the adjustment, or the line total minus tax
				// plus the adjustment. When the line total is zero or negative and there is no
				// helper, the net stays 0 and the adjustment is ignored.
				if (additionalTax != null)
					netAmt = additionalTax.netAmount(iLine).add(adjustAmt);
				else if (iLine.getLineTotalAmt().compareTo(Env.ZERO) > 0)
					netAmt = iLine.getLineTotalAmt().subtract(iLine.getTaxAmt()).add(adjustAmt);

				// Only the first emitted line that reaches this point sets ID_Ship; later lines
				// keep it.
				if(ID_Ship == 0)		
					ID_Ship = iLine.getM_InOutLine().getM_InOut_ID();
				
				lineInvoice++;
				lineNo++;
				det.setNroLinDet(BigInteger.valueOf(lineNo));
				det.setNmbItem(namecod);
				det.setQtyItem(iLine.getQtyInvoiced());				
				BigDecimal prcItem = iLine.getPriceEntered();
					
				// On tax-included price lists the unit price is recomputed from the net. Example:
				// net 100 for quantity 4 gives 25.0000, sent as 25. A zero quantity makes the
				// division throw, and the outer catch reports it.
				if(invoice.getM_PriceList().isTaxIncluded()){
					prcItem = netAmt.divide(iLine.getQtyInvoiced(), 4, RoundingMode.HALF_UP);				
				}
				det.setPrcItem(roundToFourDecimal(prcItem));
				// MontoItem is the net rounded half-up to whole units, independent of the rounded
				// unit price.
				det.setMontoItem(netAmt.setScale(0,BigDecimal.ROUND_HALF_UP).toBigInteger());
				if (additionalTax != null)
					additionalTax.writeInvoiceDetail(det, iLine);
				det.setDscItem(descr);
				det.setUnmdItem(uomcod);
				
				// The per-unit list-price discount is written only when positive. Example: list
				// 120, entered 100 gives DescuentoMonto 20; fractions are truncated.
				BigDecimal lineaDescuento =   iLine.getPriceList().subtract(iLine.getPriceEntered());
				if (lineaDescuento.compareTo(Env.ZERO) > 0) {
					det.setDescuentoMonto(lineaDescuento.toBigInteger());
				}
						
				CdgItem cdgItem = new CdgItem();
				cdgItem.setTpoCodigo("INT");
				cdgItem.setVlrCodigo(valuecod);
				det.getCdgItem().add(cdgItem);
					
				doc.getDetalle().add(det);				
				
			}
			// The transport notice, if any, is numbered right after the last detail line and is
			// added only when missing is non-empty.
			addInvoiceTransportDetail(doc, lineNo + 1, missingTransport);

			String tiporeferencia = new String();
			String folioreferencia = new String();
			String fechareferencia = new String();
			int tipo_Ref = 0; // 1 NC o ND
							  // 2 OC, HES, HEM , GDS
							  // 3 referencia envíos
			String codRef = "";
			// Reference sources overwrite the same variables, so only the last applicable one
			// among referenced invoice, PO reference and referenced shipment is emitted, while
			// codRef from the referenced invoice is kept.
			if (invoice.get_ValueAsInt("AJ_RefDoc_ID")>0) {
				
				MInvoice refdoc = new MInvoice(invoice.getCtx(),(Integer) invoice.get_Value("AJ_RefDoc_ID"), invoice.get_TrxName());
				MDocType Refdoctype = new MDocType(invoice.getCtx(),refdoc.getC_DocType_ID(), invoice.get_TrxName());
				tiporeferencia = (String) Refdoctype.get_Value("EK_SIICode");
				folioreferencia = refdoc.getDocumentNo();

				fechareferencia = ConverDateToString(refdoc.getDateInvoiced());			
				codRef = invoice.get_ValueAsString("AJ_CodRef");
				tipo_Ref = 1; // 1 NC o ND

			}

			// Si no es nota de credito, se revisa la referencia de la orden ingresada en la factura
			// antes de agregar una referencia.
			
			if (invoice.getPOReference() != null && invoice.getPOReference().length() > 0 && invoice.getC_DocType().getDocBaseType().compareTo("ARC") != 0 && invoice.getPOReference().compareTo("0") != 0) {
				tiporeferencia = "801"; // 801
				folioreferencia = invoice.getPOReference();
				if (invoice.getDateOrdered() != null)
					fechareferencia = ConverDateToString(invoice.getDateOrdered());
				else
					fechareferencia = ConverDateToString(invoice.getDateInvoiced());					
				tipo_Ref = 2; // 2 OC, HES, HEM
			}

			if (invoice.get_Value("AJ_RefInOut_ID") != null && (Integer) invoice.get_Value("AJ_RefInOut_ID") > 0) {

				MInOut refdoc = new MInOut(invoice.getCtx(), (Integer) invoice.get_Value("AJ_RefInOut_ID"), invoice.get_TrxName());
				tiporeferencia = "52"; // Guia de despacho
				folioreferencia = refdoc.getDocumentNo();
				fechareferencia = ConverDateToString(refdoc.getMovementDate());						
				tipo_Ref = 3; // referencia envío
			}

			int indice = 0;
			if (tipo_Ref > 0) {

				indice++;
				Referencia reference = new Referencia();
				try {
					reference.setNroLinRef(BigInteger.valueOf(indice));
					reference.setTpoDocRef(tiporeferencia);
					reference.setFolioRef(folioreferencia);
					reference.setFchRef(new DateTime(DateTimeType.date, fechareferencia));
					// AJ_CodRef "1", "2" or "3" map to the matching CodRef; anything else,
					// including blank, falls back to 1.
					if (codRef.equals("1"))
						reference.setCodRef(Referencia_CodRef.n1);
					else if (codRef.equals("2"))
						reference.setCodRef(Referencia_CodRef.n2);
					else if (codRef.equals("3"))
						reference.setCodRef(Referencia_CodRef.n3);
					else
						reference.setCodRef(Referencia_CodRef.n1);

					/*
					 * RazonRef se informa solo si tiene más de un carácter.
					 */
					String razonRefTxt = invoice.get_ValueAsString("AJ_ReasonRef");
					// The reason is written only when its trimmed length exceeds one character, so
					// a single letter is never sent.
					if (razonRefTxt != null && razonRefTxt.trim().length() > 1)
					{
						reference.setRazonRef(razonRefTxt);
					}

					doc.getReferencia().add(reference);
				} catch (LtException e) {
					// Unlike the other reference blocks, a library error here stores its message
					// on the invoice, saves it and stops the send.
					invoice.set_CustomColumn("EK_DescriptionFEL", e.getMessage());
					invoice.saveEx();
					throw new AdempiereException(e.getMessage());
				}

			}

			// The sales order becomes its own extra reference of type 802 with CodRef 1, numbered
			// after any earlier one.
			if (invoice.getC_Order_ID() >  0){
				MOrder refdoc = new MOrder(invoice.getCtx(), invoice.getC_Order_ID(),   invoice.get_TrxName());  
				tiporeferencia = "802"; // CU
				folioreferencia = refdoc.getDocumentNo();
				fechareferencia = ConverDateToString(refdoc.getDateOrdered());	
				tipo_Ref = 4; // 4 orden
				
				indice++;
				Referencia reference = new Referencia();
				try {
					reference.setNroLinRef(BigInteger.valueOf(indice));
					reference.setTpoDocRef(tiporeferencia);
					reference.setFolioRef(folioreferencia);
					reference.setFchRef(new DateTime(DateTimeType.date, fechareferencia));
					reference.setCodRef(Referencia_CodRef.n1);
					doc.getReferencia().add(reference);
				} catch (LtException e) {
					e.printStackTrace();
				}
			}
			try{
				// When no emitted line pointed to a shipment, the highest M_InOut_ID among the
				// order's shipments in status CO, CL or VO is used. A query failure only logs and
				// leaves ID_Ship at 0.
				if(ID_Ship==0 && invoice.getC_Order_ID() >0)
					ID_Ship=DB.getSQLValue(invoice.get_TrxName(), "SELECT COALESCE((MAX(M_InOut_ID)),0) FROM M_InOut mi " +
										" INNER JOIN C_Order co ON (mi.C_Order_ID=co.C_Order_ID)"+
										" WHERE mi.docstatus IN ('CO','CL','VO') AND mi.C_Order_ID ="+ invoice.getC_Order_ID());
			}catch(Exception e){
				ID_Ship=0;
				log.log(Level.SEVERE, e.getMessage(), e);				
			}
				
			if(ID_Ship>0)
			{				
				indice++;
				String docRef ="52"; // GDR	
				MInOut inOutref = new MInOut(invoice.getCtx(), ID_Ship, invoice.get_TrxName());	
				MDocType docTShip=new MDocType(invoice.getCtx(), inOutref.getC_DocType_ID(), invoice.get_TrxName());
				// The shipment's own SII code is used when its document type has EK_CreateXML;
				// otherwise the type is 52.
				if(docTShip.get_ValueAsBoolean("EK_CreateXML"))
					docRef = docTShip.get_ValueAsString("EK_SIICode");
				else
					docRef="52"; //GDR
				Referencia reference2 = new Referencia();
				try {
					reference2.setNroLinRef(BigInteger.valueOf(indice));					
					reference2.setTpoDocRef(docRef);
					// The folio keeps only the first run of digits in the shipment DocumentNo,
					// e.g. "GD-0045A" gives "0045".
					folioreferencia = onlyNumber(inOutref.getDocumentNo());
					reference2.setFolioRef(folioreferencia);
					reference2.setFchRef(new DateTime(DateTimeType.date, ConverDateToString(inOutref.getMovementDate())));
					doc.getReferencia().add(reference2);
				} catch (LtException e) {					
					e.printStackTrace();
				}		
			}
			
			// The AJ_ReferenceType reference takes its folio from AJ_ReferenceHES and always dates
			// it with DateInvoiced.
			String docRef = invoice.get_ValueAsString("AJ_ReferenceType");
			if (docRef != null && docRef.trim().length() > 0) {//tipo doc
				indice++;
				String DocNoHES = invoice.get_ValueAsString("AJ_ReferenceHES");

				if (DocNoHES == null || (DocNoHES.trim().length() == 0 || DocNoHES.compareTo("0") == 0))
					throw new AdempiereException("Debe especificar dato válido en campo Folio de Referencia");
					
				Referencia reference3 = new Referencia();
				try {
					reference3.setNroLinRef(BigInteger.valueOf(indice));
					reference3.setTpoDocRef(docRef);
					reference3.setFolioRef(DocNoHES);
					
					Timestamp dateHES = invoice.getDateInvoiced();
					
					if (dateHES == null)
						dateHES = invoice.getDateInvoiced();
					reference3.setFchRef(new DateTime(DateTimeType.date, ConverDateToString(dateHES)));
					doc.getReferencia().add(reference3);
				} catch (LtException e) {					
					e.printStackTrace();
				}					
			}
			 
			
			// Custom fields for printing: "Notas" carries the invoice description when non-blank,
			// Personalizado_02 the sales rep's partner name or user name, and Personalizado_03 the
			// payment term name.
			Personalizados personalizados = new Personalizados();
			dte.setPersonalizados(personalizados);
			personalizados.setDocPersonalizado(new DocPersonalizado());	                        
			
			if (invoice.getDescription() != null && invoice.getDescription().trim().length() > 0){
				CampoString campoString = new CampoString();
				campoString.setName("Notas");
				campoString.setPrimitiveValue(invoice.getDescription());
				personalizados.getDocPersonalizado().getCampoString().add(campoString);
			}			
						
            Impresion impresion = new Impresion();
            personalizados.getDocPersonalizado().setImpresion(impresion);
            
            if (invoice.getSalesRep_ID() > 0){
            	impresion.setPersonalizado_02(invoice.getSalesRep().getC_BPartner().getName()==null?invoice.getSalesRep().getName():invoice.getSalesRep().getC_BPartner().getName());
            }
            impresion.setPersonalizado_03(invoice.getC_PaymentTerm().getName());            
            
                                    													
			// Fixed resolution values and PDF417 type passed unchanged to EnviarDocumento; all
			// three senders use the same ones.
			String fechaResolucion = "2014-08-22";
			int numeroResolucion = 80;
			int tipoPdf417 = 1;

			Servicio servicio = new Servicio(apiURL, apiAuth);
			ResultadoEnvioDocumento resultado = servicio.EnviarDocumento(dte, ambiente, fechaResolucion, numeroResolucion, tipoPdf417);
			dte.toXml();
			log.config("dte " + dte.toXml());
			log.config("resultado " + resultado.getResultadoServicio().getEstado());


			// Estado 0 is the only success state; it yields the TED and PDF417 strings. Any other
			// state returns the service description as the error text.
			if (resultado.getResultadoServicio().getEstado() == 0) {
				ted = resultado.getTED();
				pdf417 = resultado.getPDF417();
				error = "DTE Enviado OK";
			} else {
				error = resultado.getResultadoServicio().getDescripcion();
			}
			// The status text is stored and saved on every completed call, success or not, so the
			// invoice always shows the last response.
			invoice.set_CustomColumn("EK_DescriptionFEL", error);
			invoice.saveEx(invoice.get_TrxName());

		} catch (Exception e) {			
			// Every exception in the build or send ends here. It is logged at config level and
			// returned inside the result string, never thrown.
			log.config(e.toString());
			error = e.toString();
		}	

		return "Procesado " + ted + " - " + pdf417 + " - " + error;
	}

	/**
	 * Builds and sends a boleta (39 or 41) using the MiveTro classes. It returns
	 * "Procesado <status>", or an empty string when the document type does not have EK_CreateXML
	 * set.
	 */
	public String sendDTEBoleta(MInvoice invoice) {
		RegressionExternalGuard.requireFiscalDeliveryAllowed(invoice);
		DTEInvoiceTaxes additionalTax = DTEInvoiceTaxes.forAdditionalTax(invoice);

		MDocType docType = new MDocType(invoice.getCtx(), invoice.getC_DocTypeTarget_ID(), invoice.get_TrxName()); 
		MOrg org = new MOrg(invoice.getCtx(), invoice.getAD_Org_ID(), invoice.get_TrxName()); 			

		// EK_CreateXML must be present and true; otherwise nothing is built or sent.
		if(docType.get_Value("EK_CreateXML")!=null && (Boolean) docType.get_Value("EK_CreateXML"))
		{			
			String error="";
			String ted = "";
			String pdf417 = "";
		
			try {			
				BOLETADefType boleta = new BOLETADefType();
				MiveTro.SiiDte.Documento doc = new MiveTro.SiiDte.Documento();
				boleta.setDocumento(doc);
				
				doc.setEncabezado(new MiveTro.SiiDte.Encabezado());
				
				MiveTro.SiiDte.IdDoc	idDoc = new MiveTro.SiiDte.IdDoc();
				doc.getEncabezado().setIdDoc(idDoc);
				
				// Only 39 and 41 are mapped; the dispatcher routes no other code here.
				if(docType.get_ValueAsString("EK_SIICode").equals("39"))
					idDoc.setTipoDTE(MiveTro.SiiDte.DTEType.n39);
				else if(docType.get_ValueAsString("EK_SIICode").equals("41"))
						idDoc.setTipoDTE(MiveTro.SiiDte.DTEType.n41);
							
				idDoc.setFolio(BigInteger.valueOf(Integer.parseInt(invoice.getDocumentNo())));
				idDoc.setFchEmis(new DateTime(DateTimeType.date, ConverDateToString(invoice.getDateAcct())));					
				// IndServicio is always 1 for boletas issued here.
				idDoc.setIndServicio(IdDoc_IndServicio.n1);
				
				MiveTro.SiiDte.Emisor emisor = new MiveTro.SiiDte.Emisor();				
				doc.getEncabezado().setEmisor(emisor);
				
				// Issuer data mirrors sendDTE, including the fallback from a too-short description
				// to the organization name, but without activity code or sales rep.
				emisor.setRUTEmisor(org.get_ValueAsString("EK_Value"));
				String nameRzn = org.getDescription();
				if(nameRzn==null)
					nameRzn=" ";
				nameRzn = nameRzn.trim();
				if(nameRzn.length()<2)
					nameRzn=org.getName();
				emisor.setRznSocEmisor(nameRzn);
				emisor.setGiroEmisor(org.get_ValueAsString("EK_BusinessType"));
				emisor.setDirOrigen(org.get_ValueAsString("EK_Address"));
				emisor.setCmnaOrigen(org.get_ValueAsString("EK_Commune"));
				emisor.setCiudadOrigen(org.get_ValueAsString("EK_City"));
								
				MBPartner BP = new MBPartner(invoice.getCtx(), invoice.getC_BPartner_ID(), invoice.get_TrxName());
				MBPartnerLocation bloc = new MBPartnerLocation(invoice.getCtx(), invoice.getC_BPartner_Location_ID(), invoice.get_TrxName());     
				MiveTro.SiiDte.Receptor receptor = new MiveTro.SiiDte.Receptor();
				doc.getEncabezado().setReceptor(receptor);
				String rut = ""+BP.getValue();

				// The receiver RUT depends on the partner group: a value containing "extranjero"
				// gives 55555555-5, a value containing "prospecto" or PriorityBase "L" gives
				// 66666666-6, and any other group keeps the partner Value.
				String bpGroupType = BP.getC_BP_Group().getValue().toLowerCase();
				if (bpGroupType.contains("extranjero")) //Cliente extranjero
				{
					rut = "55555555-5";
				}
				else //Cliente prospecto o grupo con PriorityBase L
					if (bpGroupType.contains("prospecto") || BP.getC_BP_Group().getPriorityBase().equals("L"))
				{
					rut = "66666666-6";
				}
				receptor.setRUTRecep(rut);
				String RznSocRecepStr = BP.getName();
				RznSocRecepStr = RznSocRecepStr.replace("'","");
				RznSocRecepStr = RznSocRecepStr.replace("\"","");				
				receptor.setRznSocRecep(RznSocRecepStr);
				String dirRecepStr = bloc.get_ValueAsString("Address1");
				dirRecepStr = dirRecepStr.replace("'","");
				dirRecepStr = dirRecepStr.replace("\"","");				
				receptor.setDirRecep(dirRecepStr);
				String CmnaRecepStr = null;
		        if (bloc.get_ValueAsInt("C_City_ID") > 0)
				{
		        	MCity dCity = new MCity(invoice.getCtx(), bloc.get_ValueAsInt("C_City_ID"), invoice.get_TrxName());
					CmnaRecepStr = dCity.getName();		        	
				}
		        receptor.setCmnaRecep(CmnaRecepStr);		       
		        
				String ciudadTxt="";
				if( bloc.get_ValueAsInt("C_Region_ID")==1000002)
				{
					ciudadTxt="Santiago";
				}
				
				receptor.setCiudadRecep(ciudadTxt!=null?ciudadTxt:"Santiago");

				String email = null;
				// Contacto prefers the invoice user's trimmed email. When none is found, it falls
				// back to the partner's Value column.
				if(invoice.getAD_User_ID() > 0){
					MUser u = MUser.get(invoice.getCtx(), invoice.getAD_User_ID());
					if(u != null && u.getEMail() != null && !u.getEMail().trim().isEmpty())
						email = u.getEMail().trim();				
				}

				if((email == null || email.isEmpty()) && invoice.getC_BPartner_ID() > 0){
					MBPartner bp = new MBPartner(invoice.getCtx(), invoice.getC_BPartner_ID(), invoice.get_TrxName());
					String bpEmail = bp.get_ValueAsString("Value"); 
					if(bpEmail != null && !bpEmail.trim().isEmpty())
					email = bpEmail.trim();
				}
				// Quotes are stripped only from the value placed in Contacto; the element is left
				// unset when no value was found.
				if(email != null && !email.isEmpty()) {
					String emailSafe = email.replace("'", "").replace("\"", "");
					doc.getEncabezado().getReceptor().setContacto(emailSafe);
				}

				MiveTro.SiiDte.Totales totales = new MiveTro.SiiDte.Totales();
				doc.getEncabezado().setTotales(totales); 

				// The total is rounded half-up to whole units first, so the exact integer
				// conversion cannot fail.
				java.math.BigDecimal mntTotal = invoice.getGrandTotal().setScale(0, java.math.RoundingMode.HALF_UP);
				totales.setMntTotal(mntTotal.toBigIntegerExact());
				// An additional tax is accepted only on type 39. It sets IndMntNeto 2 and lets the
				// helper write the totals and any related elements.
				if (additionalTax != null) {
					if (!"39".equals(docType.get_ValueAsString("EK_SIICode")))
						throw new AdempiereException("El impuesto adicional no corresponde a una boleta exenta.");
					idDoc.setIndMntNeto(IdDoc_IndMntNeto.n2);
					additionalTax.writeBoletaTotals(doc, totales);
				} else if ("39".equals(docType.get_ValueAsString("EK_SIICode"))) {
					// Without an additional tax, type 39 splits the total at 19%. Example: 1190
					// gives neto 1000 and IVA 190, and 1000 gives neto 840 and IVA 160. Type 41
					// gets only MntTotal.
					java.math.BigDecimal amountNeto = mntTotal.divide(new java.math.BigDecimal("1.19"), 0,
							java.math.RoundingMode.HALF_UP);
					java.math.BigDecimal ivaamt = mntTotal.subtract(amountNeto);
					totales.setMntNeto(amountNeto.toBigIntegerExact());
					totales.setIVA(ivaamt.toBigIntegerExact());
				}
				
				MInvoiceLine[] iLines = invoice.getLines(false);
				GDExpressInvoiceProductData productData = GDExpressInvoiceProductData.load(invoice, invoice.isSOTrx());
				int lineNo = 1;								
				String valuecod = "";
				String namecod = "";
				String upccod = "";
				String uomcod ="";	
				int disocuntLine=1;
				
				// Detail numbers start at 1 and discount numbers at 1, and each advances only on
				// its own kind of line.
				for(MInvoiceLine iLine : iLines) {
					if (iLine.getM_Product_ID() == 0 && iLine.getC_Charge_ID() == 0)
						continue;
					if (isGlobalDiscountLine(iLine)) {	
						MiveTro.SiiDte.DscRcgGlobal dscRcgGlobal = new MiveTro.SiiDte.DscRcgGlobal();
						dscRcgGlobal.setNroLinDR(BigInteger.valueOf(disocuntLine++));
						dscRcgGlobal.setTpoMov(MiveTro.SiiDte.DscRcgGlobal_TpoMov.D);
						dscRcgGlobal.setTpoValor(DscRcgGlobal_TpoValor.Dollar);
						// The discount value is the absolute line total, or the helper's net for
						// that line when an additional tax is present.
						dscRcgGlobal.setValorDR((additionalTax == null ? iLine.getLineTotalAmt() : additionalTax.netAmount(iLine)).abs());
						String glosa = iLine.getDescription();
						if (glosa == null || glosa.trim().isEmpty()) {
							if (iLine.getM_Product_ID() > 0)
								glosa = iLine.getM_Product().getName();
							else
								glosa = iLine.getC_Charge().getName();
						}
						dscRcgGlobal.setGlosaDR(glosa);
						doc.getDscRcgGlobal().add(dscRcgGlobal);
						continue;
					}
					MiveTro.SiiDte.Detalle det = new MiveTro.SiiDte.Detalle();
					
					String descr = "";
					if (iLine.getDescription() != null)
						descr = iLine.getDescription();
					
					if (iLine.getM_Product_ID() > 0) {
						GDExpressInvoiceProductData.Item item = productData.forLine(iLine);
						valuecod = item.code();
						namecod = item.name();
						uomcod = productData.unitSymbol(iLine);
						if (iLine.getM_Product().getUPC() != null)
							upccod = "-".concat(iLine.getM_Product().getUPC());
				} else {
						valuecod = "CARGO"; // indica que es un cargo
						namecod = iLine.getC_Charge().getName();
						upccod = "- ";		
						uomcod = "UN";
					}
				
					if (iLine.get_ValueAsString("AJ_NameOverride").length() > 0) {
						String refList=MRefList.getListName(m_ctx, 2000008, iLine.get_ValueAsString("AJ_NameOverride"));
						if(refList.length()>0){
							namecod = refList;
							valuecod= iLine.get_ValueAsString("AJ_NameOverride");
						}
					}
									
					BigDecimal netAmt =  Env.ZERO;
					// MontoItem starts from the full line total, tax included, unless the helper
					// supplies a net amount.
					BigDecimal totalAmt = iLine.getLineTotalAmt();
					if (additionalTax != null) {
						totalAmt = additionalTax.netAmount(iLine);
						// Under an additional tax, lines with an exempt tax are flagged IndExe 1.
						if (iLine.getC_Tax().isTaxExempt())
							det.setIndExe(Detalle_IndExe.n1);
					}
					if (iLine.getLineTotalAmt().compareTo(Env.ZERO) > 0)
						netAmt = iLine.getLineTotalAmt().subtract(iLine.getTaxAmt());
					det.setNroLinDet(BigInteger.valueOf(lineNo));
					det.setNmbItem(namecod);							
					// The amount is scaled to the currency's standard precision and then truncated
					// by toBigInteger, so any decimals kept by that precision are dropped.
					det.setMontoItem(totalAmt.setScale(iLine.getC_Invoice().getC_Currency().getStdPrecision(), java.math.RoundingMode.HALF_UP).toBigInteger());
					det.setDscItem(descr);
					det.setQtyItem(iLine.getQtyInvoiced());
					det.setUnmdItem(uomcod);
					BigDecimal prcItem = iLine.getPriceEntered();
					// The unit price is recomputed as amount over quantity, to 4 decimals, when an
					// additional tax applies or the price list includes tax; otherwise
					// PriceEntered is used.
					if (additionalTax != null || invoice.getM_PriceList().isTaxIncluded())
						prcItem = totalAmt.divide(iLine.getQtyInvoiced(), 4, RoundingMode.HALF_UP);
					det.setPrcItem(roundToFourDecimal(prcItem));
					MiveTro.SiiDte.CdgItem cdgItem = new MiveTro.SiiDte.CdgItem();
						cdgItem.setTpoCodigo("INT");
						cdgItem.setVlrCodigo(valuecod);
					det.getCdgItem().add(cdgItem);
					doc.getDetalle().add(det);
				
					lineNo++;
				}						
				/*
				 * Referencia de notas de crédito en boletas.
				 */
				int refSeq = 0;
				
				int refDocID = invoice.get_ValueAsInt("AJ_RefDoc_ID");
				// A referenced invoice is emitted only when it loads and has a non-blank
				// DocumentNo; boleta references carry no date.
				if (refDocID > 0) 
				{
					MInvoice refdoc = new MInvoice(invoice.getCtx(), refDocID, invoice.get_TrxName());
					if (refdoc.getC_Invoice_ID() > 0) 
					{
						MDocType refDoctype = new MDocType(invoice.getCtx(), refdoc.getC_DocType_ID(), invoice.get_TrxName());
						String tpoDocRef = (String) refDoctype.get_Value("EK_SIICode");
						String folioRef = refdoc.getDocumentNo();
						String fechaRef = ConverDateToString(refdoc.getDateInvoiced());
						String codRef = invoice.get_ValueAsString("AJ_CodRef"); // 1, 2 ó 3

						if (tpoDocRef != null && folioRef != null && !folioRef.trim().isEmpty()) 
						{
							refSeq++;
							MiveTro.SiiDte.Referencia reference = new MiveTro.SiiDte.Referencia();
							try 
							{
								reference.setNroLinRef(BigInteger.valueOf(refSeq));
								reference.setTpoDocRef(tpoDocRef);
								reference.setFolioRef(folioRef);
								/* 
								 * CodRef es opcional; si el valor no es aceptado se omite.
								 */
								if (codRef != null && !codRef.trim().isEmpty()) {
									try {
										// Any error from an unaccepted CodRef value is swallowed,
										// so the reference is still added without it.
										reference.setCodRef(codRef);
									} catch (Throwable ignored) {
									}
								}
								doc.getReferencia().add(reference);
							} catch (LtException e) {
								log.log(Level.SEVERE, "Error seteando Referencia DTE (AJ_RefDoc_ID)", e);
							}
						}
					}
				}

				// Orden (802) - Si existe Order asociada, se añade la referencia
				int orderId = invoice.getC_Order_ID();
				// The order reference uses type 802 with the order's DocumentNo and no CodRef,
				// numbered after the invoice reference.
				if (orderId > 0) 
				{
					MOrder order = new MOrder(invoice.getCtx(), orderId, invoice.get_TrxName());
					String folioRefOC = order.getDocumentNo();
                
					if (folioRefOC != null && !folioRefOC.trim().isEmpty()) {
						refSeq++;
						MiveTro.SiiDte.Referencia referenceOC = new MiveTro.SiiDte.Referencia();
						try {
							referenceOC.setNroLinRef(BigInteger.valueOf(refSeq));
							referenceOC.setTpoDocRef("802");
							referenceOC.setFolioRef(folioRefOC);
							doc.getReferencia().add(referenceOC);
						} catch (LtException e) {
							log.log(Level.SEVERE, "Error seteando Referencia DTE (Orden de Compra)", e);
						}
					}
				}
						
				String fechaResolucion="2014-08-22";
				int numeroResolucion = 80;
				int tipoPdf417= 1;				
			
				Servicio servicio = new Servicio(apiURL, apiAuth);						
				ResultadoEnvioDocumento resultado = servicio.EnviarDocumento(boleta, ambiente, fechaResolucion, numeroResolucion, tipoPdf417);	
					
				// The XML is logged after the send, whatever its outcome.
				log.config("BOLETA==> "+boleta.toXml());
				if (resultado.getResultadoServicio().getEstado() == 0) {
					ted = resultado.getTED();
					pdf417 = resultado.getPDF417();
					error ="DTE Enviado OK";			

				}else {
					error=resultado.getResultadoServicio().getDescripcion();
				}
				invoice.set_CustomColumn("EK_DescriptionFEL", error); 
				invoice.saveEx(invoice.get_TrxName());
			
			}catch (Exception e){							
				log.config(e.toString());
				error = e.toString();
			}
				
			// Boleta results carry only the status text, without the TED and PDF417 strings.
			return "Procesado " + error;
				
		}//Finaliza si el Setting indica CREAR XML
		else
			return "";
		
	}//Finaliza SendDTEBoleta
	
	/**
	 * Builds and sends an export document (110, 111, 112) through the Exportaciones branch, with
	 * customs data, currency conversion and references. Failures inside the try become the
	 * returned text, as in sendDTE.
	 */
	public String sendDTEExport(MInvoice invoice)
    {   
        RegressionExternalGuard.requireFiscalDeliveryAllowed(invoice);
        // Export types reject an additional tax outright, before anything is built.
        if (DTEInvoiceTaxes.forAdditionalTax(invoice) != null)
            throw new AdempiereException("El impuesto adicional 23 requiere un documento de venta nacional.");
        DTE dte;
        String error = "";
        String ted = "";
        String pdf417 = "";

        try {
            MOrg org = MOrg.get(invoice.getCtx(), invoice.getAD_Org_ID());
            MDocType docType = new MDocType(invoice.getCtx(), invoice.getC_DocTypeTarget_ID(), invoice.get_TrxName());
            
            dte = new DTE();
            dte.setDTE_Choice(new DTE_Choice());
            dte.getDTE_Choice().setExportaciones(new Exportaciones());
            Exportaciones exportaciones = dte.getDTE_Choice().getExportaciones();          
            exportaciones.setEncabezado(new EncabezadoB());
            
            IdDocB idDocB = new IdDocB();             
            // Only the three export codes map to a type; the dispatcher sends nothing else here.
            if (docType.get_ValueAsString("EK_SIICode").compareTo("110") == 0) // Factura de exportación electrónica
            {
                idDocB.setTipoDTE(EXPType.n110);
            }  else if (docType.get_ValueAsString("EK_SIICode").compareTo("111") == 0) // Nota de Débito de Exportación Electrónica
            {
                idDocB.setTipoDTE(EXPType.n111);
            }  else if (docType.get_ValueAsString("EK_SIICode").compareTo("112") == 0) // Nota de Crédito de Exportación Electrónica
            {
                idDocB.setTipoDTE(EXPType.n112);
            }   
            idDocB.setFolio(BigInteger.valueOf(Integer.parseInt(invoice.getDocumentNo())));
            idDocB.setFchEmis(new DateTime(DateTimeType.date, ConverDateToString(invoice.getDateAcct())));
            
            
            if (invoice.getPaymentRule().compareToIgnoreCase("M") == 0) // Efectivo
                idDocB.setFmaPago(IdDocB_FmaPago.n1);
            else
                idDocB.setFmaPago(IdDocB_FmaPago.n2);
            
            exportaciones.getEncabezado().setIdDoc(idDocB);
            
            int cantdias = 0;
            Timestamp fchVencCal =null;         
            /*C_Invoice_V*/
            
            fchVencCal = DB.getSQLValueTS(invoice.get_TrxName(), "SELECT MAX(duedate) FROM C_Invoice_V WHERE C_Invoice_ID = ?", invoice.get_ID());  
            
            // Due date resolution is identical to sendDTE: the view's MAX(duedate) first, then the
            // term's NetDays, then the schedule minimum.
            if(fchVencCal == null && invoice.getC_PaymentTerm_ID()>0){
                        
                MPaymentTerm tpago = new MPaymentTerm(invoice.getCtx(), invoice.getC_PaymentTerm_ID(), invoice.get_TrxName());
                
                int cantDet =  DB.getSQLValue(invoice.get_TrxName(), "SELECT MIN(NetDays) FROM C_PaySchedule WHERE C_PaymentTerm_ID = " +invoice.getC_PaymentTerm_ID());
                
                if(tpago.getNetDays()>0){
                    cantdias = tpago.getNetDays();
                }else if (cantDet > 0 ){
                    cantdias = cantDet;
                }else{
                    cantdias = 0;
                }
                
                    if(cantdias>0){
                        Calendar calFchVenc =Calendar.getInstance();
                        calFchVenc.setTimeInMillis(invoice.getDateInvoiced().getTime());
                        calFchVenc.add(Calendar.DATE, cantdias);        
                        fchVencCal = new Timestamp(calFchVenc.getTimeInMillis());
                    }
            }       
            if (fchVencCal != null)
                idDocB.setFchVenc(new DateTime(DateTimeType.date, ConverDateToString(fchVencCal)));
            
            exportaciones.getEncabezado().setIdDoc(idDocB);

            MntPagosB mntPagoB = new MntPagosB();
            mntPagoB.setFchPago(new DateTime(DateTimeType.date, ConverDateToString(invoice.getDateAcct())));
            mntPagoB.setMntPago(invoice.getGrandTotal().toBigInteger());
            String GlosaP = DB.getSQLValueString(invoice.get_TrxName(), 
                    "SELECT MAX(rlt.name) "+
                    " FROM AD_Ref_List rl "+
                    " INNER JOIN AD_Ref_List_Trl rlt ON (rl.AD_Ref_List_ID = rlt.AD_Ref_List_ID) "+
                    " WHERE AD_Reference_ID=195 "+
                    " AND rlt.AD_Language='es_MX' AND rl.value = ?", invoice.getPaymentRule()); 
            String GlosaPFull = invoice.getC_PaymentTerm().getName();            
            if(GlosaP!=null && GlosaP.trim().length()>0)
                GlosaPFull += "-"+GlosaP;            
            mntPagoB.setGlosaPagos(GlosaPFull);            
            idDocB.setTermPagoGlosa(GlosaPFull);            
            idDocB.getMntPagos().add(mntPagoB);                      
            exportaciones.getEncabezado().setIdDoc(idDocB);
             
           
            EmisorB emisorB = new EmisorB();
            emisorB.setRUTEmisor((String) org.get_Value("EK_Value"));
            String nameRzn=org.getDescription();
            
            if(nameRzn==null)
                nameRzn=" ";
            nameRzn=nameRzn.trim();
            if(nameRzn.length()<2)
                nameRzn=org.getName();
            
            emisorB.setRznSoc(nameRzn);
            
            String giroEmisStr = (String)org.get_Value("EK_BusinessType");
            giroEmisStr = giroEmisStr.replace("'","");
            giroEmisStr = giroEmisStr.replace("\"","");
            emisorB.setGiroEmis(giroEmisStr);
            
            emisorB.getActeco().add(BigInteger.valueOf(Integer.parseInt((String) org.get_Value("EK_EconomicActivityCode"))));
            emisorB.setDirOrigen((String) org.get_Value("EK_Address"));
            emisorB.setCmnaOrigen((String) org.get_Value("EK_Commune"));
            emisorB.setCiudadOrigen((String) org.get_Value("EK_City"));
            if (invoice.getSalesRep_ID() > 0)
            	{emisorB.setCdgVendedor(invoice.getSalesRep().getName());}
            
            exportaciones.getEncabezado().setEmisor(emisorB);            
            
            MBPartner BP = new MBPartner(invoice.getCtx(), invoice.getC_BPartner_ID(), invoice.get_TrxName());
            MBPartnerLocation bloc = new MBPartnerLocation(invoice.getCtx(), invoice.getC_BPartner_Location_ID(), invoice.get_TrxName());
            
            ReceptorB receptorB = new ReceptorB();
            
            // The receiver RUT is always the fixed value 55555555-5, whatever the partner's Value.
            receptorB.setRUTRecep("55555555-5");
            
            String RznSocRecepStr = BP.getName();
            RznSocRecepStr = RznSocRecepStr.replace("'","");
            RznSocRecepStr = RznSocRecepStr.replace("\"","");   
            receptorB.setRznSocRecep(RznSocRecepStr);
            String dirRecepStr = bloc.get_ValueAsString("Address1");
            dirRecepStr = dirRecepStr.replace("'","");
            dirRecepStr = dirRecepStr.replace("\"","");
            receptorB.setDirRecep(dirRecepStr);
            
            String CmnaRecepStr = null; 
            if (bloc.get_ValueAsInt("C_City_ID") > 0)
            {
                MCity dCity = new MCity(invoice.getCtx(), bloc.get_ValueAsInt("C_City_ID"), invoice.get_TrxName());
                CmnaRecepStr = dCity.getName();                 
            }
            receptorB.setCmnaRecep(CmnaRecepStr);   
        
            String ciudadTxt="";
            
            // CiudadRecep repeats the commune (city name), and is null when the location has no
            // city.
            receptorB.setCiudadRecep(CmnaRecepStr);
            receptorB.setGiroRecep((String) BP.get_Value("EK_BusinessType"));
            
            String strContacto=bloc.get_ValueAsString("Phone");
            dirRecepStr = dirRecepStr.replace("'","");
            dirRecepStr = dirRecepStr.replace("\"","");         
            receptorB.setContacto(strContacto);    
          
            exportaciones.getEncabezado().setReceptor(receptorB);
                      
            TransporteA transporteA= new TransporteA();
            AduanaA aduanaA = new AduanaA();
            // ---- Lectura de datos de aduana: una sola consulta a la tabla de seguimiento ----
           
            Integer orderId = (invoice.getC_Order_ID() > 0) ? invoice.getC_Order_ID() : null;

            Integer vShipmentType  = null;
            Integer vPackageType   = null;
            BigDecimal vGrossWeight = null;
            Integer vTotalPackages = null;

            // Customs data comes from the newest active AJAH_ImportTracking row of the order.
            // wasNull keeps a missing integer as null instead of 0; read errors only log a
            // warning.
            if (orderId != null) {
               String sql = "SELECT AJAH_ShipmentType, AJ_PackageType, AJ_SalesMode, AJ_GrossWeight, AJ_TotalPackages " +
                            "FROM AJAH_ImportTracking WHERE C_Order_ID=? AND IsActive='Y' " +
                            "ORDER BY Created DESC";
               try (PreparedStatement ps = DB.prepareStatement(sql, invoice.get_TrxName())) {
                  ps.setInt(1, orderId);
                  try (ResultSet rs = ps.executeQuery()) {
                     if (rs.next()) {
                        int tmpI;
                        tmpI = rs.getInt(1);    vShipmentType  = rs.wasNull() ? null : Integer.valueOf(tmpI);
                        tmpI = rs.getInt(2);    vPackageType   = rs.wasNull() ? null : Integer.valueOf(tmpI);
                        vGrossWeight = rs.getBigDecimal(4);
                        tmpI = rs.getInt(5);    vTotalPackages = rs.wasNull() ? null : Integer.valueOf(tmpI);
                     }
                  }
               } catch (Exception e) {
                  log.log(Level.WARNING, "Error leyendo AJAH_ImportTracking: " + e.getMessage(), e);
               }
            }


            // Código de Modalidad de Venta (CodModVenta), fijo en 1
            aduanaA.setCodModVenta(BigInteger.valueOf(1));


            // Código de Vía de Transporte (CodViaTransp) si viene informado
            if (vShipmentType != null && vShipmentType > 0) {
            	aduanaA.setCodViaTransp(BigInteger.valueOf(vShipmentType));
            }

            // Peso Bruto (PesoBruto)
            if (vGrossWeight != null && vGrossWeight.compareTo(Env.ZERO) > 0) {
               BigDecimal pesoEntero = vGrossWeight;
            	aduanaA.setPesoBruto(pesoEntero);
            }

            // Total de Bultos (TotBultos)
            if (vTotalPackages != null && vTotalPackages > 0) {
            	aduanaA.setTotBultos(BigInteger.valueOf(vTotalPackages));
            }

            // Tipo de Bultos (TipoBultos -> CodTpoBultos)
            if (vPackageType != null && vPackageType > 0) {
               try {
                  TipoBultosA tipoB = new TipoBultosA();
                  tipoB.setCodTpoBultos(BigInteger.valueOf(vPackageType));
                  aduanaA.getTipoBultos().add(tipoB);
               } catch (LtException e) {
                  // Se registra sin detener la emisión
                  log.log(Level.WARNING, "No se pudo agregar TipoBultos al XML: " + e.getMessage(), e);
               }
            }
            // CodPaisRecep (obligatorio)
                              
                 MCountry country = MCountry.get(m_ctx, bloc.get_ValueAsInt("C_Country_ID"));
                   // CodPaisRecep is C_Country.Value of the location's country and must parse as
                   // an integer. A missing value stops the send with the country name in the
                   // message.
                   String codPais = DB.getSQLValueString(get_TrxName(), "SELECT Value FROM C_Country WHERE C_Country_ID=?", bloc.get_ValueAsInt("C_Country_ID"));                        

                    if(codPais==null || codPais.length()<1)
                    {
                        	throw new AdempiereException("Pais receptor "+country.getName()+" no tiene codigo asignado.");                            
                    }
                    
                    aduanaA.setCodPaisRecep(BigInteger.valueOf(Integer.parseInt(codPais)));                                                  
            
            transporteA.setAduana(aduanaA);
            
            MInvoiceLine[] iLines = invoice.getLines(false);
            GDExpressInvoiceProductData productData = GDExpressInvoiceProductData.load(invoice, invoice.isSOTrx());
            List<String> missingTransport = new ArrayList<>();
            // Transport data is filled only for type 110 with stock items, or with services when
            // the client setting is on; the Aduana element is attached in every case.
            if ("110".equals(docType.get_ValueAsString("EK_SIICode")) && hasTransportLines(invoice, iLines)) {
                 missingTransport = populateInvoiceTransport(transporteA, invoice, true);
            }
            exportaciones.getEncabezado().setTransporte(transporteA);
                            
            // The exempt amount here keeps decimals, unlike the rounded sum in sendDTE, because
            // export totals carry up to 4 decimals.
            BigDecimal amountex = DB.getSQLValueBD(invoice.get_TrxName(), "select COALESCE(SUM(il.Linetotalamt)-sum(il.taxamt),0)"+
                                                " from C_InvoiceLine il "+
                                                " inner join C_Tax t on (il.C_Tax_ID=t.C_Tax_ID)"+
                                                " and t.istaxexempt='Y' "+
                                                " and il.C_Invoice_ID="+invoice.getC_Invoice_ID());
            
            TotalesB totalesB = new TotalesB();
            
            /*TipMonType*/
            TipMonType tpoMoneda =TipMonType.PESOSpaceCL;
            if(invoice.getC_Currency().getISO_Code().equals("USD")){
                tpoMoneda =TipMonType.DOLARSpaceUSA;
            }else if (invoice.getC_Currency().getISO_Code().equals("EUR")){
                tpoMoneda =TipMonType.EURO;
            }
            else if (invoice.getC_Currency().getISO_Code().equals("CNY")){
                tpoMoneda =TipMonType.RENMINBI;
            }
            totalesB.setTpoMoneda(tpoMoneda);            
            
             /*Obligatorio */
            totalesB.setMntTotal(roundToFourDecimal(invoice.getGrandTotal()));
            totalesB.setMntExe(roundToFourDecimal(amountex));
                    
            exportaciones.getEncabezado().setTotales(totalesB);
            
              
            /* PESOSpaceCL*/                              
            OtraMonedaA  otraMonedaA = new OtraMonedaA();
            otraMonedaA.setTpoMoneda(TipMonType.PESOSpaceCL);          
            // When the currency ID is not 228, OtraMoneda carries the rate to 228 on the
            // accounting date, using rate type 114, and the converted amounts rounded to integers.
            // Example: total 100 at rate 900 gives 90000. A missing rate stops the send.
            if ((invoice.getC_Currency_ID())!=228){
                
                BigDecimal rate = MConversionRate.getRate(invoice.getC_Currency_ID(), 
                       228,
                        invoice.getDateAcct(),
                        MConversionType.TYPE_SPOT,                                
                        invoice.getAD_Client_ID(),        
                        invoice.getAD_Org_ID());
                                                           
                if (rate == null)
                {
                    throw new AdempiereException("Error de Conversión de moneda. (No se encuentra conversión)");                            
                }             
                otraMonedaA.setTpoCambio(rate);                
                otraMonedaA.setMntTotOtrMnda(invoice.getGrandTotal().multiply(rate).setScale(0, RoundingMode.HALF_UP));                
                otraMonedaA.setMntExeOtrMnda(amountex.multiply(rate).setScale(0, RoundingMode.HALF_UP));
                
                exportaciones.getEncabezado().setOtraMoneda(otraMonedaA);                                
            }else {
                // When already in currency 228, OtraMoneda repeats the same amounts with rate 1.
                otraMonedaA.setTpoCambio(Env.ONE);
                otraMonedaA.setMntTotOtrMnda(invoice.getGrandTotal());
                otraMonedaA.setMntExeOtrMnda(amountex);
                exportaciones.getEncabezado().setOtraMoneda(otraMonedaA);
            }            
            //Detalle
            int lineInvoice =0;
            int lineDiscount = 0;
            int ID_Ship =0;
            String valuecod = "";
            String namecod = "";
            String upccod = "";
            String uomcod = "";
                                    
            for (MInvoiceLine iLine : iLines) {
                if (iLine.getM_Product_ID() == 0 && iLine.getC_Charge_ID() == 0)
                    continue;
                
                DetalleB detB = new DetalleB();
                String descr = "";
                if (iLine.getDescription() != null)
                    descr = iLine.getDescription();
                
                if (iLine.getM_Product_ID() > 0) {
                   GDExpressInvoiceProductData.Item item = productData.forLine(iLine);
                    valuecod = item.code();
                    namecod = item.name();
                    uomcod = productData.unitSymbol(iLine);
                    if (iLine.getM_Product().getUPC() != null)
                        upccod = "-".concat(iLine.getM_Product().getUPC());
                } else {
                    // Export discounts are recognised only by a charge name containing
                    // "descuentos". Each one is sent as a global entry of type D, numbered from 1, with
                    // the line description as glosa.
                    if (iLine.getC_Charge().getName().toLowerCase().contains("descuentos")) {
                                             
                        BigDecimal dctoAmt = iLine.getLineTotalAmt();
                        DscRcgGlobalA dscRcgGlobalA = new DscRcgGlobalA();
                        dscRcgGlobalA.setNroLinDR(BigInteger.valueOf(++lineDiscount));
                        dscRcgGlobalA.setTpoMov(DscRcgGlobalA_TpoMov.D);
                        dscRcgGlobalA.setTpoValor(DscRcgGlobalA_TpoValor.Dollar);
                        dscRcgGlobalA.setValorDR(dctoAmt.abs());
                        dscRcgGlobalA.setGlosaDR(descr);
                        
                        exportaciones.getDscRcgGlobal().add(dscRcgGlobalA);
                        
                        continue;
                    }else{
                        valuecod = "CARGO"; // indica que es un cargo
                        namecod = iLine.getC_Charge().getName();
                        upccod = "- ";       
                        uomcod = "UN";
                    }
                }

                if (iLine.get_ValueAsString("AJ_NameOverride").length() > 0) {
                    String refList=MRefList.getListName(m_ctx, 2000008, iLine.get_ValueAsString("AJ_NameOverride"));
                    if(refList.length()>0){
                        namecod = refList;
                        valuecod= iLine.get_ValueAsString("AJ_NameOverride");
                    }                   
                }
                BigDecimal netAmt = Env.ZERO;
                if (iLine.getLineTotalAmt().compareTo(Env.ZERO) > 0)
                    netAmt = iLine.getLineTotalAmt().subtract(iLine.getTaxAmt());
                if(ID_Ship == 0)        
                    ID_Ship = iLine.getM_InOutLine().getM_InOut_ID();
                lineInvoice++;                
                // Detail numbers come from lineInvoice, which counts only emitted item lines and
                // not discount charges.
                detB.setNroLinDet(BigInteger.valueOf(lineInvoice));
                detB.setNmbItem(namecod);
                detB.setQtyItem(iLine.getQtyInvoiced());
                
                BigDecimal prcItem = iLine.getPriceEntered();
                if (invoice.getM_PriceList().isTaxIncluded())
                    prcItem = netAmt.divide(iLine.getQtyInvoiced(), 4, BigDecimal.ROUND_HALF_UP);
                detB.setPrcItem(roundToFourDecimal(prcItem));
                // MontoItem keeps decimals at the currency's standard precision instead of being
                // truncated to an integer.
                detB.setMontoItem(netAmt.setScale(iLine.getC_Invoice().getC_Currency().getStdPrecision(), BigDecimal.ROUND_HALF_UP));
                detB.setDscItem(descr);
                detB.setUnmdItem(uomcod);
                CdgItemB cdgItemB = new CdgItemB();
                cdgItemB.setTpoCodigo("INT");
                cdgItemB.setVlrCodigo(valuecod);
                detB.getCdgItem().add(cdgItemB);
                    
                exportaciones.getDetalle().add(detB);                                
            }
            addExportTransportDetail(exportaciones, lineInvoice + 1, missingTransport);
            //Referencia
            String tiporeferencia = new String();
            String folioreferencia = new String();
            String fechareferencia = new String();
            int tipo_Ref = 0; // 1 NC o ND
                              // 2 OC, HES, HEM , GDS
                              // 3 referencia envíos
            
            String codRef = "";
            // Reference precedence matches sendDTE: the last applicable source among referenced
            // invoice, PO reference and shipment wins. A library error in that reference stores its
            // message and stops the send; the later reference blocks only print a stack trace.
            if (invoice.get_ValueAsInt("AJ_RefDoc_ID")>0) {
                
                MInvoice refdoc = new MInvoice(invoice.getCtx(),(Integer) invoice.get_Value("AJ_RefDoc_ID"), invoice.get_TrxName());
                MDocType Refdoctype = new MDocType(invoice.getCtx(),refdoc.getC_DocType_ID(), invoice.get_TrxName());
                tiporeferencia = (String) Refdoctype.get_Value("EK_SIICode");
                folioreferencia = refdoc.getDocumentNo();                
                fechareferencia = ConverDateToString(refdoc.getDateInvoiced());             
                codRef = invoice.get_ValueAsString("AJ_CodRef");
                tipo_Ref = 1; // 1 NC o ND
            }

            // Si no es nota de credito, se revisa la referencia de la orden ingresada en la factura
            // antes de agregar una referencia.
            
            if (invoice.getPOReference() != null && invoice.getPOReference().length() > 0 && invoice.getC_DocType().getDocBaseType().compareTo("ARC") != 0 && invoice.getPOReference().compareTo("0") != 0) {
                tiporeferencia = "801"; // 801
                folioreferencia = invoice.getPOReference();
                if (invoice.getDateOrdered() != null)
                    fechareferencia = ConverDateToString(invoice.getDateOrdered());
                else
                    fechareferencia = ConverDateToString(invoice.getDateInvoiced());                    
                tipo_Ref = 2; // 2 OC, HES, HEM
            }

            if (invoice.get_Value("AJ_RefInOut_ID") != null && (Integer) invoice.get_Value("AJ_RefInOut_ID") > 0) {

                MInOut refdoc = new MInOut(invoice.getCtx(), (Integer) invoice.get_Value("AJ_RefInOut_ID"), invoice.get_TrxName());
                tiporeferencia = "52"; // Guia de despacho
                folioreferencia = refdoc.getDocumentNo();
                fechareferencia = ConverDateToString(refdoc.getMovementDate());                     
                tipo_Ref = 3; // referencia envío
            }

            int indice = 0;
            if (tipo_Ref > 0) {

                indice++;
                ReferenciaB referenceB = new ReferenciaB();
                try {
                    referenceB.setNroLinRef(BigInteger.valueOf(indice));
                    referenceB.setTpoDocRef(tiporeferencia);
                    referenceB.setFolioRef(folioreferencia);
                    referenceB.setFchRef(new DateTime(DateTimeType.date, fechareferencia));
                    if (codRef.equals("1"))
                        referenceB.setCodRef(ReferenciaB_CodRef.n1);
                    else if (codRef.equals("2"))
                        referenceB.setCodRef(ReferenciaB_CodRef.n2);
                    else if (codRef.equals("3"))
                        referenceB.setCodRef(ReferenciaB_CodRef.n3);
                    else
                        referenceB.setCodRef(ReferenciaB_CodRef.n1);

                    /*
                     * RazonRef se informa solo si tiene más de un carácter.
                     */
                    String razonRefTxt = invoice.get_ValueAsString("AJ_ReasonRef");
                    if (razonRefTxt != null && razonRefTxt.trim().length() > 1)
                    {
                        referenceB.setRazonRef(razonRefTxt);
                    }

                    exportaciones.getReferencia().add(referenceB);
                } catch (LtException e) {
                    e.printStackTrace();
                    invoice.set_CustomColumn("EK_DescriptionFEL", e.getMessage());
                    invoice.saveEx();
                    throw new AdempiereException(e.getMessage());
                }  
            }
            
            if (invoice.getC_Order_ID() >  0){
                MOrder refdoc = new MOrder(invoice.getCtx(), invoice.getC_Order_ID(),   invoice.get_TrxName());  
                tiporeferencia = "802"; // CU
                folioreferencia = refdoc.getDocumentNo();
                fechareferencia = ConverDateToString(refdoc.getDateOrdered());  
                tipo_Ref = 4; // 4 orden
                
                indice++;
                ReferenciaB referenceB = new ReferenciaB();
                try {
                    referenceB.setNroLinRef(BigInteger.valueOf(indice));
                    referenceB.setTpoDocRef(tiporeferencia);
                    referenceB.setFolioRef(folioreferencia);
                    referenceB.setFchRef(new DateTime(DateTimeType.date, fechareferencia));
                    referenceB.setCodRef(ReferenciaB_CodRef.n1);
                    exportaciones.getReferencia().add(referenceB);
                } catch (LtException e) {                    
                    e.printStackTrace();
                }
            }
            
            try{
                // Same shipment fallback as sendDTE, using the order's highest completed, closed
                // or voided shipment.
                if(ID_Ship==0 && invoice.getC_Order_ID() >0)
                    ID_Ship=DB.getSQLValue(invoice.get_TrxName(), "SELECT COALESCE((MAX(M_InOut_ID)),0) FROM M_InOut mi " +
                                        " INNER JOIN C_Order co ON (mi.C_Order_ID=co.C_Order_ID)"+
                                        " WHERE mi.docstatus IN ('CO','CL','VO') AND mi.C_Order_ID ="+ invoice.getC_Order_ID());
            }catch(Exception e){
                ID_Ship=0;
                log.log(Level.SEVERE, e.getMessage(), e);               
            }
                
            if(ID_Ship>0)
            {               
                indice++;
                String docRef ="52"; // GDR   
                MInOut inOutref = new MInOut(invoice.getCtx(), ID_Ship, invoice.get_TrxName()); 
                MDocType docTShip=new MDocType(invoice.getCtx(), inOutref.getC_DocType_ID(), invoice.get_TrxName());
                if(docTShip.get_ValueAsBoolean("EK_CreateXML"))
                    docRef = docTShip.get_ValueAsString("EK_SIICode");
                else
                    docRef="52"; //GDR
                ReferenciaB referenceB2 = new ReferenciaB();
                try {
                    referenceB2.setNroLinRef(BigInteger.valueOf(indice));                   
                    referenceB2.setTpoDocRef(docRef);   
                    referenceB2.setFolioRef(onlyNumber(inOutref.getDocumentNo()));
                    referenceB2.setFchRef(new DateTime(DateTimeType.date, ConverDateToString(inOutref.getMovementDate())));                   
                    exportaciones.getReferencia().add(referenceB2);
                } catch (LtException e) {                   
                    e.printStackTrace();
                }       
            }
            // The AJ_ReferenceType reference mirrors sendDTE: folio from AJ_ReferenceHES, dated
            // DateInvoiced.
            String docRef = invoice.get_ValueAsString("AJ_ReferenceType");
            if (docRef != null && docRef.trim().length() > 0) {//tipo doc
                indice++;
                String DocNoHES = invoice.get_ValueAsString("AJ_ReferenceHES");
                if (DocNoHES == null || (DocNoHES.trim().length() == 0 || DocNoHES.compareTo("0") == 0))
                    throw new AdempiereException("Debe especificar dato válido en campo Folio de Referencia");
                ReferenciaB referenceB3 = new ReferenciaB();
                try {
                    referenceB3.setNroLinRef(BigInteger.valueOf(indice));
                    referenceB3.setTpoDocRef(docRef);
                    referenceB3.setFolioRef(DocNoHES);
                    Timestamp dateHES = invoice.getDateInvoiced();                  
                    if (dateHES == null)
                        dateHES = invoice.getDateInvoiced();
                    referenceB3.setFchRef(new DateTime(DateTimeType.date, ConverDateToString(dateHES)));
                    exportaciones.getReferencia().add(referenceB3);
                } catch (LtException e) {                   
                    e.printStackTrace();
                }                   
            }                    
                  
            Personalizados personalizados = new Personalizados();
            dte.setPersonalizados(personalizados);
            personalizados.setDocPersonalizado(new DocPersonalizado());                                 
                    
            if (invoice.getDescription() != null && invoice.getDescription().trim().length() > 0){
                CampoString campoString = new CampoString();
                campoString.setName("Notas");
                campoString.setPrimitiveValue(invoice.getDescription());
                personalizados.getDocPersonalizado().getCampoString().add(campoString);
            }                                  
            Impresion impresion = new Impresion();
            personalizados.getDocPersonalizado().setImpresion(impresion);                       
            if (invoice.getSalesRep_ID() > 0){
                impresion.setPersonalizado_02(invoice.getSalesRep().getC_BPartner().getName()==null?invoice.getSalesRep().getName():invoice.getSalesRep().getC_BPartner().getName());
            }
            impresion.setPersonalizado_03(invoice.getC_PaymentTerm().getName());
            
                                                                                                              
            String fechaResolucion = "2014-08-22";
            int numeroResolucion = 80;
            int tipoPdf417 = 1;
            
            Servicio servicio = new Servicio(apiURL, apiAuth);
            // Sent with the same environment and fixed resolution values as the other senders; the
            // result handling also matches.
            ResultadoEnvioDocumento resultado = servicio.EnviarDocumento(dte, ambiente, fechaResolucion, numeroResolucion, tipoPdf417);
            dte.toXml();
            log.config("dte " + dte.toXml());
            log.config("resultado " + resultado.getResultadoServicio().getEstado());
            
            if (resultado.getResultadoServicio().getEstado() == 0) 
            {                                       
                ted = resultado.getTED();
                pdf417 = resultado.getPDF417();
                error = "DTE Enviado OK";
            }else
                error = resultado.getResultadoServicio().getDescripcion();
                                        
            invoice.set_CustomColumn("EK_DescriptionFEL", error);            
            invoice.saveEx(invoice.get_TrxName());
        } catch (Exception e) {         
            log.config(e.toString());
            error = e.toString();
        }   
        
        return "Procesado " + ted + " - " + pdf417 + " - " + error;
    }

	/**
	 * Completa los datos de transporte. Si falta un dato, la factura se emite normalmente y se
	 * devuelve la lista de datos faltantes, que se informa en una línea de detalle con monto cero.
	 */
	private List<String> populateInvoiceTransport(Object transport, MInvoice invoice, boolean exportInvoice)
	        throws Exception {
	    // Shared by Transporte and TransporteA through reflection, so element names must match the
	    // setter names of whichever object is passed.
	    List<String> missing = new ArrayList<>();
	    // All five invoice columns must exist in the model. A missing column is a configuration
	    // error and stops the send, instead of being reported as missing data.
	    for (String column : new String[] {"AJ_TransporterValue", "AJ_DriverValue", "AJ_DriverName",
	            "AJ_VehiclePlate", "AJ_TrailerPlate"}) {
	        if (invoice.get_ColumnIndex(column) < 0)
	            throw new AdempiereException("No existe C_Invoice." + column + " en el modelo/diccionario");
	    }
	    String plate = cleanTransportText(invoice.get_ValueAsString("AJ_VehiclePlate"));
	    String carrierRut = cleanTransportText(invoice.get_ValueAsString("AJ_TransporterValue"));
	    String driverRut = cleanTransportText(invoice.get_ValueAsString("AJ_DriverValue"));
	    String driverName = cleanTransportText(invoice.get_ValueAsString("AJ_DriverName"));
	    String trailerPlate = cleanTransportText(invoice.get_ValueAsString("AJ_TrailerPlate"));
	    Timestamp departure = transportTimestamp(invoice, "AJ_TransportDateTime");
	    Timestamp arrival = transportTimestamp(invoice, "AJ_TransportArrivalDate");
	    /* Los datos vacíos en la factura se completan con los predeterminados de AJ_ClientDefault. */
	    if (plate.isEmpty() || carrierRut.isEmpty() || driverRut.isEmpty() || driverName.isEmpty()
	            || trailerPlate.isEmpty() || departure == null || arrival == null) {
	        // Client defaults are looked up only when at least one value is blank, and they fill
	        // only the blank values; values set on the invoice always win.
	        PO defaults = findClientDefaults(invoice);
	        if (defaults != null) {
	            plate = transportTextOrDefault(plate, defaults, "AJ_VehiclePlate");
	            carrierRut = transportTextOrDefault(carrierRut, defaults, "AJ_TransporterValue");
	            driverRut = transportTextOrDefault(driverRut, defaults, "AJ_DriverValue");
	            driverName = transportTextOrDefault(driverName, defaults, "AJ_DriverName");
	            trailerPlate = transportTextOrDefault(trailerPlate, defaults, "AJ_TrailerPlate");
	            if (departure == null) departure = transportTimestamp(defaults, "AJ_TransportDateTime");
	            if (arrival == null) arrival = transportTimestamp(defaults, "AJ_TransportArrivalDate");
	        }
	    }
	    // RUTs are normalized after defaults are applied. A blank one stays blank, while a badly
	    // formed one stops the send instead of being listed as missing.
	    carrierRut = normalizeRut(carrierRut, "RUT Transportista");
	    driverRut = normalizeRut(driverRut, "RUT Chofer");
	    boolean hasTrailer = !trailerPlate.isEmpty();
	    setKnownTransportValue(transport, "Patente", plate, "Patente vehiculo", missing);
	    setKnownTransportValue(transport, "RUTTrans", carrierRut, "RUT Transportista", missing);
	    // When both driver RUT and name are unknown, no Chofer element is created and both labels
	    // are reported as missing.
	    if (driverRut.isEmpty() && driverName.isEmpty()) {
	        missing.add("RUT Chofer");
	        missing.add("Nombre Chofer");
	    } else {
	        /*
	         * El elemento Chofer se agrega solo si se conoce su RUT o su nombre.
	         */
	        Object driverXml = newXmlChild(transport, "Chofer");
	        setKnownTransportValue(driverXml, "RUTChofer", driverRut, "RUT Chofer", missing);
	        setKnownTransportValue(driverXml, "NombreChofer", driverName, "Nombre Chofer", missing);
	    }
	    MBPartnerLocation destination = new MBPartnerLocation(invoice.getCtx(), invoice.getC_BPartner_Location_ID(),
	            invoice.get_TrxName());
	    String address = cleanTransportText(destination.get_ValueAsString("Address1"));
	    int cityId = destination.get_ValueAsInt("C_City_ID");
	    String commune = cityId <= 0 ? "" : cleanTransportText(
	            new MCity(invoice.getCtx(), cityId, invoice.get_TrxName()).getName());
	    // Destination address and commune are mandatory here, unlike the other fields: either one
	    // blank stops the send.
	    if (address.isEmpty() || commune.isEmpty())
	        throw new AdempiereException("Falta direccion o comuna en la ubicacion de la factura");
	    setXmlValue(transport, "DirDest", address);
	    setXmlValue(transport, "CmnaDest", commune);
	    // Only calendar days are compared, so an arrival earlier on the same day as departure is
	    // accepted.
	    if (departure != null && arrival != null && arrival.toLocalDateTime().toLocalDate()
	            .isBefore(departure.toLocalDateTime().toLocalDate()))
	        throw new AdempiereException("La fecha estimada de entrega es anterior a la salida");
	    // Invoices get the trailer plate, departure date and time, and arrival date. Exports skip
	    // them and log a warning instead.
	    if (!exportInvoice) {
	        if (hasTrailer)
	            setKnownTransportValue(transport, "PatenteCarro", trailerPlate, "Patente remolque", missing);
	        if (departure == null) {
	            missing.add("Fecha salida");
	            missing.add("Hora salida");
	        } else {
	            LocalDateTime stored = departure.toLocalDateTime();
	            setXmlValue(transport, "FchSalida", xmlDate(stored.toLocalDate().toString()));
	            // Example: a departure stored at 14:30 is sent as HraSalida "14:30:00", with
	            // FchSalida taken from the same timestamp.
	            setXmlValue(transport, "HraSalida", new DateTime(DateTimeType.time,
	                    stored.toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm:ss"))));
	        }
	        if (arrival == null)
	            missing.add("Fecha estimada llegada");
	        else
	            setXmlValue(transport, "FchLlegada", xmlDate(arrival.toLocalDateTime().toLocalDate().toString()));
	    } else {
	        log.warning("DTE 110 " + invoice.getDocumentNo() + ": el SDK no permite enviar FchSalida, HraSalida,"
	                + " FchLlegada ni PatenteCarro en TransporteA. Pendiente de GDExpress.");
	    }
	    return missing;
	}

	/**
	 * Returns the cleaned default only when the invoice value is empty and the defaults record has
	 * the column; otherwise keeps the invoice value.
	 */
	private String transportTextOrDefault(String value, PO defaults, String column) {
	    if (value.isEmpty() && defaults.get_ColumnIndex(column) >= 0)
	        return cleanTransportText(defaults.get_ValueAsString(column));
	    return value;
	}

	/**
	 * Missing columns and null values both give null; a non-timestamp value is a configuration
	 * error and throws.
	 */
	private Timestamp transportTimestamp(PO record, String column) {
	    if (record.get_ColumnIndex(column) < 0)
	        return null;
	    Object value = record.get_Value(column);
	    if (value == null)
	        return null;
	    if (!(value instanceof Timestamp))
	        throw new AdempiereException(record.get_TableName() + "." + column + " debe ser de tipo fecha/hora");
	    return (Timestamp) value;
	}

	/**
	 * Returns true at the first stock item (type "I"). Services (type "S") count only when
	 * isServiceTransportEnabled allows them; lines without a product are ignored.
	 */
	private boolean hasTransportLines(MInvoice document, MInvoiceLine[] lines) {
	    boolean hasService = false;
	    for (MInvoiceLine line : lines) {
	        if (line.getM_Product_ID() <= 0)
	            continue;
	        MProduct product = MProduct.get(document.getCtx(), line.getM_Product_ID());
	        if (product == null)
	            continue;
	        if ("I".equals(product.getProductType()))
	            return true;
	        if ("S".equals(product.getProductType()))
	            hasService = true;
	    }
	    return hasService && isServiceTransportEnabled(document);
	}

	/**
	 * Busca el registro activo de AJ_ClientDefault de la organización del documento y,
	 * si no existe, el de la organización 0 del cliente.
	 */
	private PO findClientDefaults(PO document) {
	    // Organization 0 is searched once; any other organization is searched first, then
	    // organization 0. Example: org 5 searches 5 and then 0.
	    int[] organizations = document.getAD_Org_ID() == 0
	            ? new int[] {0}
	            : new int[] {document.getAD_Org_ID(), 0};
	    for (int orgId : organizations) {
	        List<PO> defaults = new Query(document.getCtx(),
	                "AJ_ClientDefault", "AD_Client_ID=? AND AD_Org_ID=?", document.get_TrxName())
	                .setParameters(document.getAD_Client_ID(), orgId)
	                .setOnlyActiveRecords(true)
	                .list();
	        // More than one active defaults record for an organization is rejected, so a default
	        // is never picked arbitrarily.
	        if (defaults.size() > 1)
	            throw new AdempiereException(
	                    "Existe mas de un registro activo en AJ_ClientDefault para AD_Org_ID=" + orgId
	                            + ". Deje un solo registro de predeterminados activo.");
	        if (!defaults.isEmpty())
	            return defaults.get(0);
	    }
	    return null;
	}

	private boolean isServiceTransportEnabled(PO document) {
	    PO settings = findClientDefaults(document);
	    // The setting accepts a Boolean or the text "Y" or "true" in any case. A missing record or
	    // column counts as off.
	    if (settings != null && settings.get_ColumnIndex("AJ_SendServiceTransport") >= 0) {
	        Object value = settings.get_Value("AJ_SendServiceTransport");
	        if (value instanceof Boolean)
	            return (Boolean) value;
	        String textValue = value == null ? "" : value.toString().trim();
	        return "Y".equalsIgnoreCase(textValue) || "true".equalsIgnoreCase(textValue);
	    }
	    /*
	     * Sin configuración, los servicios no se incluyen en el transporte de la factura.
	     */
	    return false;
	}

	/**
	 * Adds one zero-amount, quantity-one detail listing the missing transport data, e.g. "No se
	 * conocen los datos de Patente vehiculo, RUT Chofer".
	 */
	private void addInvoiceTransportDetail(Documento doc, int line, List<String> missing) throws LtException {
	    if (missing.isEmpty())
	        return;
	    Detalle detail = new Detalle();
	    detail.setNroLinDet(BigInteger.valueOf(line));
	    detail.setNmbItem("Informacion de transporte");
	    detail.setDscItem("No se conocen los datos de " + String.join(", ", missing));
	    detail.setQtyItem(BigDecimal.ONE);
	    detail.setMontoItem(BigInteger.ZERO);
	    doc.getDetalle().add(detail);
	}

	private void addExportTransportDetail(Exportaciones doc, int line, List<String> missing) throws LtException {
	    if (missing.isEmpty())
	        return;
	    DetalleB detail = new DetalleB();
	    detail.setNroLinDet(BigInteger.valueOf(line));
	    detail.setNmbItem("Informacion de transporte");
	    detail.setDscItem("No se conocen los datos de " + String.join(", ", missing));
	    detail.setQtyItem(BigDecimal.ONE);
	    detail.setMontoItem(BigDecimal.ZERO);
	    doc.getDetalle().add(detail);
	}

	/**
	 * Null becomes an empty string, so later checks can use isEmpty without null tests.
	 */
	private String cleanTransportText(String value) {
	    return value == null ? "" : value.trim();
	}

	/**
	 * Accepts up to 8 digits, a dash and a check digit, after removing dots and uppercasing.
	 * Example: "12-4": 2*2 + 1*3 = 7, 11 - 7 = 4, so 4 is valid. An empty input returns "".
	 */
	private String normalizeRut(String raw, String label) {
	    String rut = cleanTransportText(raw).replace(".", "").toUpperCase(Locale.ROOT);
	    if (rut.isEmpty())
	        return "";
	    if (!rut.matches("[0-9]{1,8}-[0-9K]"))
	        throw new AdempiereException(label + ": formato invalido, use numero-DV");
	    String body = rut.substring(0, rut.length() - 2);
	    int sum = 0;
	    for (int i = body.length() - 1, multiplier = 2; i >= 0; i--) {
	        sum += (body.charAt(i) - '0') * multiplier;
	        // Multipliers run 2 to 7 from the rightmost digit and then start again at 2.
	        multiplier = multiplier == 7 ? 2 : multiplier + 1;
	    }
	    int result = 11 - (sum % 11);
	    // A result of 11 maps to '0' and 10 to 'K'; any other value is its own digit.
	    char dv = result == 11 ? '0' : result == 10 ? 'K' : (char) ('0' + result);
	    // An all-zero body is rejected even when its check digit matches.
	    if (Long.parseLong(body) == 0 || rut.charAt(rut.length() - 1) != dv)
	        throw new AdempiereException(label + ": digito verificador invalido");
	    return rut;
	}

	private DateTime xmlDate(String date) throws LtException {
	    return new DateTime(DateTimeType.date, date);
	}

	/**
	 * Finds a public one-argument method named "set" + element on the XML object. Its absence
	 * means the library lacks that element, and the send stops.
	 */
	private Method xmlSetter(Object parent, String element) {
	    for (Method method : parent.getClass().getMethods()) {
	        if (method.getName().equals("set" + element) && method.getParameterTypes().length == 1)
	            return method;
	    }
	    throw new AdempiereException("La libreria TelraNia no soporta " + parent.getClass().getSimpleName()
	            + "/" + element + ". Actualizarla con el esquema confirmado de GDExpress antes de enviar.");
	}

	private Object newXmlChild(Object parent, String element) throws Exception {
	    Method setter = xmlSetter(parent, element);
	    // The child is built with the setter's parameter type's no-arg constructor, attached first
	    // and then returned so the caller fills it in place.
	    Object child = setter.getParameterTypes()[0].getDeclaredConstructor().newInstance();
	    setter.invoke(parent, child);
	    return child;
	}

	private void setXmlValue(Object parent, String element, Object value) throws Exception {
	    Method setter = xmlSetter(parent, element);
	    // The value's type must match the setter parameter; e.g. a String where a DateTime is
	    // expected throws before the setter is called.
	    if (!setter.getParameterTypes()[0].isInstance(value))
	        throw new AdempiereException("Tipo XML incompatible para " + element
	                + ". Revisar el esquema de la libreria TelraNia.");
	    try {
	        setter.invoke(parent, value);
	    } catch (InvocationTargetException e) {
	        // Errors thrown inside the setter are unwrapped, so the library's own message reaches
	        // the user.
	        throw new AdempiereException("Valor XML invalido en " + element + ": "
	                + (e.getCause() == null ? e.toString() : e.getCause().getMessage()));
	    }
	}

	private void setKnownTransportValue(Object parent, String element, String value, String label, List<String> missing)
	        throws Exception {
	    // An empty value is recorded by its label for the transport notice line, and the element
	    // is left unset.
	    if (value.isEmpty()) {
	        missing.add(label);
	    } else {
	        setXmlValue(parent, element, value);
	    }
	}

	/**
	 * A line is a global discount when its charge name contains "descuento", or when its product
	 * is a service with "descuento" in its UPC or description and a negative net amount.
	 */
	private boolean isGlobalDiscountLine(MInvoiceLine invoiceLine) {
		if (invoiceLine == null)
			return false;

		// Caso cargos/descuentos globales
		if (invoiceLine.getC_Charge_ID() > 0) {
			String chargeName = invoiceLine.getC_Charge().getName();
			if (chargeName != null && chargeName.toLowerCase().contains("descuento"))
				return true;
		}

		// Caso productos de descuentos globales
		if (invoiceLine.getM_Product_ID() > 0) {

			MProduct product = MProduct.get(m_ctx, invoiceLine.getM_Product_ID());
			if (product != null) {

				String typeProduct = product.getProductType();

				if (typeProduct != null && typeProduct.equals("S")) {

					String productDescription = product.getDescription();
					String productUpc = product.getUPC();

					if (
							((productUpc != null	&& productUpc.toLowerCase().contains("descuento")) ||
							 (productDescription != null && productDescription.toLowerCase().contains("descuento")))

							&& invoiceLine.getLineNetAmt().signum() == -1) {

						return true;

					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns the first run of digits, or null when there is none. Example: "GD-0045A" gives
	 * "0045", leading zeros kept.
	 */
	private String onlyNumber(String documentNo) {
		Pattern patron = Pattern.compile("\\d+");
		Matcher matcher = patron.matcher(documentNo);
		if (matcher.find()) {
			return matcher.group().toString();
		}
		return null;
	}

	/*
	 * Redondea el precio a 4 decimales usando HALF_UP
	 * y elimina los ceros a la derecha (para evitar "20.0000")
	 * Ej: 
	 * 20.1255 → 20.1255
	 * 20.1256 → 20.1256
	 * 20.0000 → 20
	 * 20.5000 → 20.5
	 */
	private BigDecimal roundToFourDecimal(BigDecimal value)
	{
		if (value == null)
			return null;

		// Redondear a 4 decimales HALF_UP
		BigDecimal rounded = value.setScale(4, RoundingMode.HALF_UP);

		// Eliminar ceros a la derecha y si es entero → escala 0
		rounded = rounded.stripTrailingZeros();
		// stripTrailingZeros can make the scale negative, e.g. 100.0000 becomes 1E+2. Resetting to
		// scale 0 keeps it as a plain 100.
		if (rounded.scale() < 0)
			rounded = rounded.setScale(0);

		return rounded;
	}

    /**
     * Valida fechas para facturación GDExpress
     * - La fecha contable debe ser igual a la fecha de la factura
     * - La fecha de la factura puede ser como máximo 5 días anterior o posterior a la fecha actual
     */
    private String validateInvoiceDates(MInvoice inv) 
    {
        // Obtener fechas (eliminar componente de hora para tener días puros)
        Timestamp dateInv = TimeUtil.getDay(inv.getDateInvoiced());
        // All three values are cut to the day, so the time of day never affects the comparison or
        // the day count.
        Timestamp dateAcct = TimeUtil.getDay(inv.getDateAcct());
        Timestamp today = TimeUtil.getDay(new Timestamp(System.currentTimeMillis()));

        // Obtener datos del documento para identificar FACTURA VENTA/ARI
        MDocType dt = new MDocType(inv.getCtx(), inv.getC_DocTypeTarget_ID(), inv.get_TrxName());
        String docBaseType = dt.getDocBaseType(); // "ARI" para Factura Cliente
        String siiCode = dt.get_ValueAsString("EK_SIICode");

        // Solo validaremos Facturas (33/34) de Venta (ARI)
        boolean esFacturaVenta = inv.isSOTrx() && "ARI".equals(docBaseType)
                                 && ("33".equals(siiCode) || "34".equals(siiCode));

        // Only sales invoices with base type ARI and SII code 33 or 34 are checked; every other
        // document passes with null.
        if (!esFacturaVenta)
            return null; // No aplicar estas validaciones a otros tipos

        // 1. Fecha Contable DEBE ser igual a Fecha Factura
        if (!dateInv.equals(dateAcct))
        {
            return "No se puede enviar a GDExpress: la Fecha de Facturación debe ser igual a la Fecha Contable.";
        }

        // 2. Rango de ±5 días respecto de hoy
        int diffDays = TimeUtil.getDaysBetween(dateInv, today);
        int diffAbs = Math.abs(diffDays);

        // Si supera los 5 días (ya sea antigüedad o adelanto futuro), se rechaza
        if (diffAbs > 5) {
            return "No se puede enviar a GDExpress: la fecha de facturación puede ser como máximo 5 días anterior o posterior a la fecha actual.";
        }

        return null; // Todo OK
    }

    // Algoritmo Módulo 11 para validar el Rut
    private boolean isValidRut(String rut) {

        if (rut == null)
            return false;

        // Dots and the dash are removed, so "12-4" and "124" are checked alike. The last character
        // is always taken as the check digit.
        rut = rut.replace(".", "")
                .replace("-", "")
                .trim()
                .toUpperCase();

        if (rut.length() < 2)
            return false;

        try {

            String cuerpo = rut.substring(0, rut.length() - 1);
            char dvIngresado = rut.charAt(rut.length() - 1);

            // A body that is not numeric, or that overflows an int, throws and is caught,
            // returning false.
            int rutNum = Integer.parseInt(cuerpo);

            int suma = 0;
            int multiplicador = 2;

            // Digits are consumed from the right with multipliers 2 to 7, matching normalizeRut.
            // Example: body 12 gives 2*2 + 1*3 = 7, so the expected digit is 4.
            while (rutNum > 0) {

                suma += (rutNum % 10) * multiplicador;
                rutNum /= 10;

                multiplicador++;
                if (multiplicador > 7)
                    multiplicador = 2;

            }

            int dvEsperadoNum = 11 - (suma % 11);

            char dvEsperado;

            if (dvEsperadoNum == 11)
                dvEsperado = '0';
            else if (dvEsperadoNum == 10)
                dvEsperado = 'K';
            else
                dvEsperado = (char) ('0' + dvEsperadoNum);

            return dvIngresado == dvEsperado;

        } catch (Exception e) {
            return false;
        }
    }

}
