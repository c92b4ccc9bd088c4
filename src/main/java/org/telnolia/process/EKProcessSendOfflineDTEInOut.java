/*
 * Sends one shipment (M_InOut) as a DTE through the dteboxcliente Servicio, reusing the TED
 * already stored on the shipment instead of getting a new one. doIt locks the row and checks the
 * AJ_OfflineStatus and AJ_OfflineTED state. It then makes sure a TED and CAF exist, reads the
 * endpoint settings and probes the host, and sendDte builds the DTE with buildDte and records the
 * outcome as status S or E. buildDte reads the organization, partner, lines, linked orders and
 * transport columns. It converts foreign-currency order prices to CLP through a per-order rate
 * cache, then fills the header, totals, detail, discount, reference and custom print sections.
 * sameTed and its helpers compare the returned TED with the stored one by structure, and the
 * reflection helpers fill transport elements by name on the TelraNia classes.
 */
package org.telnolia.process;

import TelraNia.SiiDte.CampoString;
import TelraNia.SiiDte.CdgItem;
import TelraNia.SiiDte.DTE;
import TelraNia.SiiDte.DTEType;
import TelraNia.SiiDte.DTE_Choice;
import TelraNia.SiiDte.Detalle;
import TelraNia.SiiDte.DineroPorcentajeType;
import TelraNia.SiiDte.DocPersonalizado;
import TelraNia.SiiDte.Documento;
import TelraNia.SiiDte.DscRcgGlobal;
import TelraNia.SiiDte.DscRcgGlobal_TpoMov;
import TelraNia.SiiDte.Emisor;
import TelraNia.SiiDte.Encabezado;
import TelraNia.SiiDte.IdDoc;
import TelraNia.SiiDte.IdDoc_IndTraslado;
import TelraNia.SiiDte.IdDoc_TipoDespacho;
import TelraNia.SiiDte.Impresion;
import TelraNia.SiiDte.Personalizados;
import TelraNia.SiiDte.Receptor;
import TelraNia.SiiDte.Referencia;
import TelraNia.SiiDte.Referencia_CodRef;
import TelraNia.SiiDte.Totales;

import com.daltenex.ltxmllib12.DateTime;
import com.daltenex.ltxmllib12.DateTimeType;
import com.daltenex.ltxmllib12.exceptions.LtException;

import dteboxcliente.ResultadoEnvioDocumento;
import dteboxcliente.Servicio;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.Timestamp;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilderFactory;

import org.adempiere.core.domains.models.I_C_Order;
import org.adempiere.core.domains.models.I_C_OrderLine;
import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MBPartner;
import org.compiere.model.MBPartnerLocation;
import org.compiere.model.MCity;
import org.compiere.model.MConversionRate;
import org.compiere.model.MDocType;
import org.compiere.model.MInOut;
import org.compiere.model.MInOutLine;
import org.compiere.model.MOrder;
import org.compiere.model.MOrg;
import org.compiere.model.MProduct;
import org.compiere.model.MRefList;
import org.compiere.model.MSysConfig;
import org.compiere.model.MTax;
import org.compiere.model.PO;
import org.compiere.model.Query;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.xml.sax.InputSource;

/**
 * Everything runs in the process transaction from get_TrxName(), so the row lock, the status
 * writes and the saves commit or roll back together.
 */
public class EKProcessSendOfflineDTEInOut extends SvrProcess{

	/**
	 * Context used by isGlobalDiscountLine. prepare sets it from Env and buildDte replaces it with
	 * the shipment's context, so discount detection also works when buildDte is called directly.
	 */
	private Properties m_ctx;

	public String urlPdf = "";
	// Informacion desde AD_SysConfig
	private String apiURL = "";

	private String apiAuth = "";

	/**
	 * Environment value read from the organization's AJ_DTEBoxEnvironment column and passed to the
	 * service on every send and to the XML recovery.
	 */
	private String Ambiente;
	/** TED guardado para el envio offline */
	private String offlineTed;
	
	
	@Override
	protected void prepare() {
		// No process parameters are read; the shipment comes from getRecord_ID in doIt.
		m_ctx = Env.getCtx();	
	}

	@Override
	protected String doIt() throws Exception 
	{
		if (getRecord_ID() <= 0)
		{
			throw new AdempiereException ("Ejecute el proceso desde una entrega guardada.");
		}
		// The row is locked before its status is read, so a second run on the same shipment waits
		// here until the first transaction ends and then sees the status the first one saved.
		lockShipment();
		MInOut ship = new MInOut(getCtx(),getRecord_ID(), get_TrxName());
		// Checked again after loading so that the model instance itself is confirmed to exist and
		// to belong to the current client.
		if (ship.get_ID()<=0 || ship.getAD_Client_ID() != Env.getAD_Client_ID(getCtx()))
		{
			throw new AdempiereException ("Entrega inexistente o de otro cliente.");
		}
		// Status drives the flow. S means a send was confirmed, so nothing is resent and only the
		// stored XML is recovered, with no API settings. E means an earlier outcome is uncertain
		// and blocks retries until the service is checked. P must always come with a stored TED.
		String status = ship.get_ValueAsString("AJ_OfflineStatus");
		if ("S".equals(status))
		{
			return "DTE ya enviado; no se reenvi\u00f3 el folio " + ship.getDocumentNo() + ". "
					+ GDExpressOfflineXmlRecovery.recover(ship, ship.getDocumentNo(),
					ship.getC_DocType_ID(), null, null, null);
		}
		if ("E".equals(status))
		{
			throw new AdempiereException ("Resultado anterior incierto; consulte GDExpress antes de reintentar.");
		}
		String savedTed = ship.get_ValueAsString("AJ_OfflineTED");
		// generatedNow is true when no TED is stored yet and only changes the wording of the
		// pending messages. Valid entries are no TED with a status other than P, S or E, or a TED
		// with status P; the two mixed combinations are rejected as inconsistent.
		boolean generatedNow = savedTed == null || savedTed.trim().isEmpty();
		if (generatedNow && "P".equals(status))
		{
			throw new AdempiereException ("Estado pendiente sin TED; revise la entrega.");
		}
		if (!generatedNow && !"P".equals(status))
		{
			throw new AdempiereException ("Existe un TED sin estado pendiente; revise la entrega.");
		}
		// Afterwards the shipment is reloaded and checked again for the TED, the CAF ID and status
		// P, so the send only proceeds on values as stored after this call.
		new EKProcessGenerateOfflineDTEInOut().ensureTed(ship.get_ID(), getCtx(), get_TrxName());
		ship = new MInOut(getCtx(), getRecord_ID(), get_TrxName());
		this.offlineTed = ship.get_ValueAsString("AJ_OfflineTED");
		if (offlineTed == null || offlineTed.trim().isEmpty()
				|| ship.get_ValueAsInt("AJ_OfflineCAF_ID") <= 0
				|| !"P".equals(ship.get_ValueAsString("AJ_OfflineStatus")))
		{
			throw new AdempiereException ("Falta TED, CAF o estado pendiente en la entrega.");
		}
		// Endpoint and key come from AD_SysConfig, the endpoint with a built-in fallback, and the
		// environment comes from the organization. Missing settings return a message instead of
		// failing and leave the TED and status P in place, so the process can simply be rerun.
		apiURL = MSysConfig.getValue("DTEBoxServer","http://203.0.113.14/api/Core.svc/Core");
		apiAuth = MSysConfig.getValue("DTEBoxPass","");
		Ambiente = MOrg.get(getCtx(), ship.getAD_Org_ID()).get_ValueAsString("AJ_DTEBoxEnvironment");
		if (apiURL == null || apiURL.trim().isEmpty()
				|| apiAuth == null || apiAuth.trim().isEmpty()
				|| Ambiente == null || Ambiente.trim().isEmpty())
		{
			return "TED guardado; env\u00edo pendiente por falta de configuraci\u00f3n GDExpress.";
		}
		// This is only a TCP connect probe. When it fails nothing is sent and the status stays P,
		// so the same TED is used on the next run.
		if (!isServiceReachable())
		{
			return "TED " + (generatedNow ? "generado y guardado" : "conservado")
					+ "; env\u00edo pendiente por falta de conexi\u00f3n. Folio " + ship.getDocumentNo();
		}
		// sendDte sets and saves S or E itself. Only on S is the stored XML recovered, this time
		// with the API settings so the recovery can query the service.
		String result = sendDte(ship);
		if ("S".equals(ship.get_ValueAsString("AJ_OfflineStatus")))
		{
			result += " " + GDExpressOfflineXmlRecovery.recover(ship, ship.getDocumentNo(),
					ship.getC_DocType_ID(), apiURL, apiAuth, Ambiente);
		}
		return result;
	}


	/**
	 * Builds the whole DTE in memory without saving anything, reading models through the
	 * shipment's transaction. It throws on an unknown document type code, a non-numeric
	 * DocumentNo, a missing conversion rate or invalid transport data, and sendDte reports these
	 * without marking an error.
	 */
	public DTE buildDte(MInOut inOut) throws Exception
	{
		m_ctx = inOut.getCtx();

		DTE dte = new DTE();

		dte.setDTE_Choice(new DTE_Choice());

		MOrg org = MOrg.get(inOut.getCtx(), inOut.getAD_Org_ID());

		MDocType doc = new MDocType(inOut.getCtx(), inOut.getC_DocType_ID(), inOut.get_TrxName());
		dte.getDTE_Choice().setDocumento(new Documento());
		Documento doc1 = dte.getDTE_Choice().getDocumento();
		doc1.setEncabezado(new Encabezado());

		IdDoc idDoc = new IdDoc();

		// EK_SIICode must be one of the five listed codes; each maps to the DTEType constant with
		// the same number, and any other value stops the build.
		if (doc.get_ValueAsString("EK_SIICode").compareTo("33")==0)
		{
			idDoc.setTipoDTE(DTEType.n33);
		}
		else if (doc.get_ValueAsString("EK_SIICode").compareTo("34")==0)
		{
			idDoc.setTipoDTE(DTEType.n34);
		}
		else if (doc.get_ValueAsString("EK_SIICode").compareTo("56")==0)
		{
			idDoc.setTipoDTE(DTEType.n56);
		}
		else if (doc.get_ValueAsString("EK_SIICode").compareTo("61")==0)
		{
			idDoc.setTipoDTE(DTEType.n61);
		}
		else if (doc.get_ValueAsString("EK_SIICode").compareTo("52")==0)
		{
			idDoc.setTipoDTE(DTEType.n52);
		}else {
			throw new AdempiereException("Codigo SII no presente en tipo de documento");
		}

		//asignar campos al ifdoc
		idDoc.setFolio(BigInteger.valueOf(Integer.parseInt(inOut.getDocumentNo())));
		// The folio set just above is DocumentNo parsed as an int, so DocumentNo must be all
		// digits and fit an int. The emission date is the movement date formatted by
		// ConverDateToString.
		idDoc.setFchEmis(new DateTime(DateTimeType.date,ConverDateToString(inOut.getMovementDate())));
		idDoc.setTipoDespacho(IdDoc_TipoDespacho.n2);
		String IndTrl = null;

		// AJ_TransferType defaults to 01 when reading the column throws or the value is blank.
		// Codes 01 to 09 map to IndTraslado n1 to n9, and any other code leaves IndTraslado unset.
		try
		{
			IndTrl = inOut.get_ValueAsString("AJ_TransferType");
		}
		catch (Exception e)
		{
			//value not found.
			IndTrl = "01";
		}

		if ( IndTrl == null || IndTrl.trim().isEmpty())
			IndTrl = "01";
		
		if (IndTrl.compareTo("01")==0)
		{
			idDoc.setIndTraslado(IdDoc_IndTraslado.n1);		
		}
		else if (IndTrl.compareTo("02")==0)
		{
			idDoc.setIndTraslado(IdDoc_IndTraslado.n2);		
		}
		else if (IndTrl.compareTo("03")==0)
		{
			idDoc.setIndTraslado(IdDoc_IndTraslado.n3);		
		}
		else if (IndTrl.compareTo("04")==0)
		{
			idDoc.setIndTraslado(IdDoc_IndTraslado.n4);		
		}
		else if (IndTrl.compareTo("05")==0)
		{
			idDoc.setIndTraslado(IdDoc_IndTraslado.n5);		
		}
		else if (IndTrl.compareTo("06")==0)
		{
			idDoc.setIndTraslado(IdDoc_IndTraslado.n6);		
		}
		else if (IndTrl.compareTo("07")==0)
		{
			idDoc.setIndTraslado(IdDoc_IndTraslado.n7);		
		}
		else if (IndTrl.compareTo("08")==0)
		{
			idDoc.setIndTraslado(IdDoc_IndTraslado.n8);		
		}
		else if (IndTrl.compareTo("09")==0)
		{
			idDoc.setIndTraslado(IdDoc_IndTraslado.n9);		
		}

		doc1.getEncabezado().setIdDoc(idDoc);

		Emisor emisor = new Emisor();
		emisor.setRUTEmisor(((String)org.get_Value("EK_Value")));
		// The description becomes the business name only if at least two characters remain after
		// trimming. A null description turns into a single space, so it also falls back to the
		// organization name.
		String nameRzn = org.getDescription();
		if (nameRzn == null) nameRzn = " "; 
		else nameRzn = nameRzn.trim();
		if (nameRzn.length()<2) nameRzn = org.getName();
		emisor.setRznSoc(nameRzn);
		// Quotes are stripped from the activity text. EK_EconomicActivityCode must hold digits
		// within int range, because it is parsed before being added as the only Acteco entry.
		String giroEmisStr = (String)org.get_Value("EK_BusinessType");
		//AJ Se verifica que el campo no contenga apostrofes o comillas dobles
		giroEmisStr = giroEmisStr.replace("'", "");
		giroEmisStr = giroEmisStr.replace("\"", "");
		emisor.setGiroEmis(giroEmisStr);
		emisor.getActeco().add(BigInteger.valueOf(Integer.parseInt((String)org.get_Value("EK_EconomicActivityCode"))) );
		emisor.setDirOrigen(((String)org.get_Value("EK_Address")));
		emisor.setCmnaOrigen(((String)org.get_Value("EK_Commune")));// se requiere en el doc	
		emisor.setCiudadOrigen(((String)org.get_Value("EK_City")));// se requiere en el doc

		// CdgVendedor is filled only when a sales rep is set, using the user's name.
		if (inOut.getSalesRep_ID() > 0) {
			emisor.setCdgVendedor(inOut.getSalesRep().getName());
		}
		doc1.getEncabezado().setEmisor(emisor);

		MBPartner BP =  new MBPartner(inOut.getCtx(), inOut.getC_BPartner_ID(), inOut.get_TrxName());
		MBPartnerLocation bloc = new MBPartnerLocation(inOut.getCtx(), inOut.getC_BPartner_Location_ID(), inOut.get_TrxName());
		//agrega receptor
		Receptor receptor = new Receptor();
		// The receiver RUT is the partner's search key exactly as stored, with none of the
		// normalization the transport RUTs get.
		receptor.setRUTRecep(new StringBuilder().append(BP.getValue()).toString());
		String RznSocRecepStr = BP.getName();
		RznSocRecepStr = RznSocRecepStr.replace("'", "");
		RznSocRecepStr = RznSocRecepStr.replace("\"", "");
		receptor.setRznSocRecep(RznSocRecepStr);

		//AJUSTES DE DIRECCION
		String dirRecepStr = bloc.get_ValueAsString("Address1");
		dirRecepStr = dirRecepStr.replace("'", "");
		dirRecepStr = dirRecepStr.replace("\"", "");
		receptor.setDirRecep(dirRecepStr);

		// The commune is the name of the location's city record. Without a city it stays null, and
		// the city falls back below.
		int EK_CommuneInt = bloc.get_ValueAsInt("C_City_ID");
		MCity city = null;
		String CmnaRecepStr = null;

		if(EK_CommuneInt > 0) {
			city = new MCity(inOut.getCtx(), EK_CommuneInt, inOut.get_TrxName());
			CmnaRecepStr = city.getName();
		}
		// Se requiere que lleno en SII cmnarecep
		String cmnaRecepTxt = CmnaRecepStr;
		receptor.setCmnaRecep(CmnaRecepStr);

		// ciudad del receptor: la comuna, o Santiago para la region 1000002 o si no hay comuna
		int receptorRegionID = bloc.get_ValueAsInt("C_Region_ID");

		// For the fixed region ID, or when no commune was found, CiudadRecep is Santiago;
		// otherwise it repeats the commune name.
		if (receptorRegionID == 1000002){
			cmnaRecepTxt = "Santiago";
		}
		receptor.setCiudadRecep(cmnaRecepTxt != null ? cmnaRecepTxt : "Santiago");
		receptor.setGiroRecep((String)BP.get_Value("EK_BusinessType"));

		String strContacto = bloc.get_ValueAsString("Phone");
		dirRecepStr = dirRecepStr.replace("'", "");
		dirRecepStr = dirRecepStr.replace("\"", "");
		receptor.setContacto(strContacto);
		doc1.getEncabezado().setReceptor(receptor);
		//forma lineas del documento
		MInOutLine[] iLines = inOut.getLines(false);
		// Transport data is added only when a line has an item-type product, or a service product
		// with service transport enabled. The returned labels of missing optional data become one
		// extra detail line after all the others.
		List<String> missingTransport = hasTransportLines(inOut, iLines)
				? addShipmentTransport(doc1, inOut, bloc)
				: Collections.emptyList();
		//calcular montos totales
		BigDecimal amountGrandT = Env.ZERO;
		BigDecimal priceT = Env.ZERO;
		BigDecimal taxAmt = Env.ZERO;
		BigDecimal taxIVAAmt = Env.ZERO;
		BigDecimal taxIVAAmtAcu = Env.ZERO;
		BigDecimal taxExeAmtAcu = Env.ZERO;
		BigDecimal taxNetoAmtAcu = Env.ZERO;
		// Caches conversion rates by order ID. getClpRate stores only non-CLP orders, so a
		// non-empty map means at least one line was converted and the amounts need rounding to
		// whole units.
		Map<Integer, BigDecimal> clpRatesByOrder = new HashMap<>();

		//itera lineas, suma montos de las lineas con linea de orden
		for (MInOutLine iLine : iLines) 
		{
			// Totals count only lines linked to an order line, discount lines included. Their
			// negative amounts therefore reduce the totals, even though those lines are written as
			// DscRcgGlobal rather than Detalle.
			if (iLine.getC_OrderLine_ID() > 0) 
			{
				priceT = Env.ZERO;
				taxAmt = Env.ZERO;
				taxIVAAmt = Env.ZERO;

				I_C_OrderLine orderLine = iLine.getC_OrderLine();
				boolean taxIncluided = orderLine.getC_Order().getM_PriceList().isTaxIncluded();
				// The line amount is entered price times the CLP rate times entered quantity.
				priceT = orderLine.getPriceEntered()
						.multiply(getClpRate(inOut, orderLine, clpRatesByOrder));
				BigDecimal qtyO =iLine.getQtyEntered();

				priceT = priceT.multiply(qtyO);
				// Net-priced lists add tax on top: for 10000 at rate 19, taxAmt is 1900 and 11900
				// goes to the total. IVA is counted only for a tax whose name contains IVA at
				// exactly 19, exempt taxes also add to the exempt total, and every line with a tax
				// adds its amount to the net total.
				if(taxIncluided == false)
				{
					if (orderLine.getC_Tax_ID()>0)
					{
						if (orderLine.getC_Tax().getRate().compareTo(Env.ZERO) >0) 
						{
							taxAmt = priceT.multiply(orderLine.getC_Tax().getRate());
							taxAmt = taxAmt.divide(Env.ONEHUNDRED);
						}
						if(orderLine.getC_Tax().isTaxExempt())
						{
							taxExeAmtAcu = taxExeAmtAcu.add(priceT);
						}
						if (orderLine.getC_Tax().getName().toUpperCase().contains("IVA") && orderLine.getC_Tax().getRate().compareTo(new BigDecimal("19.0")) == 0)
						{
							taxIVAAmt = priceT.multiply(orderLine.getC_Tax().getRate());
							taxIVAAmt = taxIVAAmt.divide(Env.ONEHUNDRED);
						}
						taxNetoAmtAcu = taxNetoAmtAcu.add(priceT);
					}
				}
				else
				{
					// Gross-priced lists take IVA out of the amount of a line with a positive tax
					// rate: 11900 × 0.19 / 1.19 = 1900.00, rounded to 1900, so 10000 goes to net.
					// Exempt lines go to the exempt total. taxAmt stays zero, so the gross amount
					// itself goes to the total.
					if (orderLine.getC_Tax_ID()>0 && orderLine.getC_Tax().isTaxExempt())
					{
						taxExeAmtAcu = taxExeAmtAcu.add(priceT);
					}
					else
					{
						if (orderLine.getC_Tax_ID()<=0 || orderLine.getC_Tax().getRate().signum() > 0)
						{
							taxIVAAmt = priceT.multiply(new BigDecimal("0.19")).divide(new BigDecimal("1.19"), 2, RoundingMode.HALF_UP).setScale(0, RoundingMode.HALF_UP);
						}
						taxNetoAmtAcu = taxNetoAmtAcu.add(priceT).subtract(taxIVAAmt);
					}
				}
				amountGrandT = amountGrandT.add(priceT.add(taxAmt));

				taxIVAAmtAcu = taxIVAAmtAcu.add(taxIVAAmt);

			}
		}// calcula total

		// With converted amounts, total, IVA and exempt are rounded to whole units and net is
		// derived as total minus IVA minus exempt, so the parts add up exactly. Otherwise net is
		// set to total minus IVA minus exempt whenever the two differ.
		if (!clpRatesByOrder.isEmpty()) {
			amountGrandT = amountGrandT.setScale(0, RoundingMode.HALF_UP);
			taxIVAAmtAcu = taxIVAAmtAcu.setScale(0, RoundingMode.HALF_UP);
			taxExeAmtAcu = taxExeAmtAcu.setScale(0, RoundingMode.HALF_UP);
			taxNetoAmtAcu = amountGrandT.subtract(taxIVAAmtAcu).subtract(taxExeAmtAcu);
		} else if(taxNetoAmtAcu.compareTo(amountGrandT.subtract(taxIVAAmtAcu).subtract(taxExeAmtAcu)) != 0)
		{
			taxNetoAmtAcu = amountGrandT.subtract(taxIVAAmtAcu).subtract(taxExeAmtAcu);
		}
		//agrega totales
		Totales totales = new Totales();
		// toBigInteger drops any fraction without rounding.
		totales.setMntTotal(amountGrandT.toBigInteger());

		totales.setMntNeto(taxNetoAmtAcu.toBigInteger());
		totales.setMntExe(taxExeAmtAcu.toBigInteger());
		// TasaIVA is set to 19 only when the net amount is positive.
		if(taxNetoAmtAcu.signum() > 0)
		{
			totales.setTasaIVA(BigDecimal.valueOf(19L));
		}
		BigDecimal ivaamt = Env.ZERO;
		totales.setIVA(taxIVAAmtAcu.toBigInteger());
		doc1.getEncabezado().setTotales(totales);

		// agrega detalles
		int lineInvoice = 0;
		int lineDiscount = 0;
		// Detail numbers count only written non-discount lines, while discount entries get their
		// own sequence starting at 1.
		for (int i = 0; i < iLines.length; i++) 
		{
			// la linea sin producto ni cargo no se agrega
			MInOutLine iLine = iLines[i];
			// Lines with neither product nor charge are left out of both detail and discounts, but
			// they may still have counted in the totals above.
			if(iLine.getM_Product_ID() != 0 || iLine.getC_Charge_ID() != 0) 
			{
				if(isGlobalDiscountLine(iLine))
				{
					BigDecimal dctoAmt = Env.ZERO;
					// The discount value is the order-line amount converted to CLP, rounded to
					// whole units for converted orders. getClpRate runs before containsKey, so the
					// current order is already in the map when it is checked. Without an order
					// line the value stays zero.
					if(iLine.getC_OrderLine_ID() > 0)
					{
						I_C_OrderLine orderLine = iLine.getC_OrderLine();
						dctoAmt = orderLine.getPriceEntered().multiply(iLine.getQtyEntered())
								.multiply(getClpRate(inOut, orderLine, clpRatesByOrder));
						if (clpRatesByOrder.containsKey(orderLine.getC_Order_ID())) {
							dctoAmt = dctoAmt.setScale(0, RoundingMode.HALF_UP);
						}
					}
					DscRcgGlobal dscRcgGlobal = new DscRcgGlobal();
					dscRcgGlobal.setNroLinDR(BigInteger.valueOf(++lineDiscount));
					dscRcgGlobal.setTpoMov(DscRcgGlobal_TpoMov.D);
					dscRcgGlobal.setTpoValor(DineroPorcentajeType.Dollar);
					// ValorDR is always positive; the D movement type is what marks it as a
					// discount.
					dscRcgGlobal.setValorDR(dctoAmt.abs());
					// The glosa falls back from the line description to the product name, then to
					// the charge name.
					String glosa = iLine.getDescription();
					if (glosa == null || glosa.trim().isEmpty())
					{
						if (iLine.getM_Product_ID() > 0)
						{
							glosa = iLine.getM_Product().getName();
						}
						else if (iLine.getC_Charge_ID() > 0)
						{
							glosa = iLine.getC_Charge().getName();
						}
					}
					dscRcgGlobal.setGlosaDR(glosa);
					doc1.getDscRcgGlobal().add(dscRcgGlobal);
				}
				else
				{
					lineInvoice++; // linea actual excluyendo lineas de descuento

					Detalle det = new Detalle();
					CdgItem cdgItem = new CdgItem();
					cdgItem.setTpoCodigo("INT1");
					// The INT1 code value is the product search key, or the charge name for charge
					// lines.
					cdgItem.setVlrCodigo((iLine.getM_Product_ID()>0)?iLine.getProduct().getValue():iLine.getC_Charge().getName());
					det.getCdgItem().add(cdgItem);
					det.setNroLinDet(BigInteger.valueOf(lineInvoice));
					String pname = "";
					if(iLine.getM_Product_ID()> 0 || iLine.getC_Charge_ID()> 0) 
					{
						pname = (iLine.getM_Product_ID()>0) ? iLine.getProduct().getName() 
								: iLine.getC_Charge().getName();
						// An empty product name falls back to the charge name. A non-empty list
						// name found for AJ_NameOverride in the fixed reference list replaces the
						// item name.
						if (pname == null || pname.length()<1) pname = iLine.getC_Charge().getName();
						String refList = MRefList.getListName(inOut.getCtx(), 2000008,iLine.get_ValueAsString("AJ_NameOverride"));
						if (refList.length()> 0) {
							pname = refList;
						}
						pname = pname.replace("'", "");
						pname = pname.replace("\"", "");
						det.setNmbItem(pname);
					}
					// Quantity is the movement quantity, while the amounts below use the entered
					// quantity.
					det.setQtyItem(iLine.getMovementQty());
					BigDecimal mtoItem = Env.ZERO;
					BigDecimal prcRefMnt = Env.ZERO;
					// PrcItem is the converted unit price. On gross-priced lists the tax from
					// MTax.calculateTax for a tax-included amount is subtracted first, using 8
					// decimals for converted orders so the net unit price isn't cut to the foreign
					// currency's precision.
					if (iLine.getC_OrderLine_ID() > 0)
					{
						I_C_OrderLine orderLine = iLine.getC_OrderLine();
						I_C_Order order = orderLine.getC_Order();
						prcRefMnt = orderLine.getPriceEntered()
								.multiply(getClpRate(inOut, orderLine, clpRatesByOrder));
						if (order.getM_PriceList().isTaxIncluded() )
						{
							MTax tax = MTax.get(inOut.getCtx(), orderLine.getC_Tax_ID());
							int precision = clpRatesByOrder.containsKey(order.getC_Order_ID())
									? 8 : order.getC_Currency().getStdPrecision();
							prcRefMnt = prcRefMnt.subtract(tax.calculateTax(prcRefMnt, true, precision));
						}
						mtoItem = roundToFourDecimal(prcRefMnt.multiply(iLine.getQtyEntered()));
					}

					det.setPrcItem(roundToFourDecimal(prcRefMnt));
					// MontoItem rounds the four-decimal line total half-up to whole units. Lines
					// without an order line get price and amount zero.
					det.setMontoItem(mtoItem.setScale(0, BigDecimal.ROUND_HALF_UP).toBigInteger());

					// detalle
					if(iLine.getDescription()!=null && iLine.getDescription()!= "" && inOut.getC_DocType().getDocBaseType().compareTo("ARC") != 0){
						det.setDscItem(iLine.getDescription()==null?" ":iLine.getDescription());
					}
				
					// The unit is the product's UOM symbol, with UN for charge lines or a blank
					// symbol.
					String unmdItemStr = "";
					if (iLine.getM_Product_ID()>0) {
						unmdItemStr = iLine.getM_Product().getC_UOM().getUOMSymbol();
					} else {
						unmdItemStr = "UN";
					}
					if (unmdItemStr == null || unmdItemStr.trim().isEmpty())
					{
						unmdItemStr = "UN";
					}
					det.setUnmdItem(unmdItemStr);
					doc1.getDetalle().add(det);
				}
			}
		}// teminan lineas
		// The transport note takes the number after the last detail line. Nothing is added when no
		// data is missing, so the increment has no other effect.
		addUnknownTransportDetail(doc1, ++lineInvoice, missingTransport);

		int tipo_Ref = 0;
		String tiporeferencia = new String();
		String folioreferencia = new String();
		String fechareferencia = new String();

		// A PO reference longer than one character, other than a single dot and not on an ARC
		// document adds reference type 801. Its date is DateOrdered or, when that is null, the
		// movement date.
		if(inOut.getPOReference() != null && inOut.getPOReference().length()>1 && inOut.getC_DocType().getDocBaseType().compareTo("ARC") != 0 && inOut.getPOReference().compareTo(".") != 0) //REFERENCE
		{
			tiporeferencia = "801"; 
			folioreferencia = inOut.getPOReference(); 
			if(inOut.getDateOrdered() != null)
				fechareferencia = ConverDateToString(inOut.getDateOrdered());
			else fechareferencia = ConverDateToString(inOut.getMovementDate());
			tipo_Ref = 2;
		}
	
		Referencia reference;
		// indice numbers the references 1 or 2 in the order they are added; tipo_Ref only signals
		// whether a reference was prepared.
		int indice =0;
		if(tipo_Ref > 0)
		{
			indice++;
			reference = new Referencia();
			// A DateTime failure is printed and that reference is left out, but the document is
			// still built.
			try 
			{
				reference.setNroLinRef(BigInteger.valueOf(indice));
				reference.setTpoDocRef(tiporeferencia);
				reference.setFolioRef(folioreferencia);
				reference.setFchRef(new DateTime(DateTimeType.date,fechareferencia));
				reference.setCodRef(Referencia_CodRef.n1);				
				String razonRefTxt = inOut.get_ValueAsString("AJ_ReasonRef");
				if (razonRefTxt != null && razonRefTxt.trim().length() > 1)
				{
					reference.setRazonRef(razonRefTxt);
				}
				doc1.getReferencia().add(reference);
			} catch (LtException e) 
			{
				e.printStackTrace();
			}
		}

		// A linked sales order adds reference type 802 with the order's document number and order
		// date.
		if(inOut.getC_Order_ID() > 0)
		{
			MOrder refdoc	 = new MOrder(inOut.getCtx(),inOut.getC_Order_ID(),inOut.get_TrxName());
			tiporeferencia = "802"; 
			folioreferencia = refdoc.getDocumentNo(); 
			fechareferencia = ConverDateToString(refdoc.getDateOrdered());
			tipo_Ref = 4;

			indice++;
			reference = new Referencia();
			try 
			{
				reference.setNroLinRef(BigInteger.valueOf(indice));
				reference.setTpoDocRef(tiporeferencia);
				reference.setFolioRef(folioreferencia);
				reference.setFchRef(new DateTime(DateTimeType.date,fechareferencia));
				reference.setCodRef(Referencia_CodRef.n1);
				doc1.getReferencia().add(reference);
			} catch (LtException e) 
			{
				e.printStackTrace();
			}
		}

		Personalizados personalizados = new Personalizados();
		dte.setPersonalizados(personalizados);
		
		DocPersonalizado docPersonalizado = new DocPersonalizado();
		personalizados.setDocPersonalizado(docPersonalizado);

		
		// A non-null description travels as the custom Notas string field.
		if (inOut.getDescription() != null) {
			CampoString campoString = new CampoString();
						
			campoString.setName("Notas");
			campoString.setPrimitiveValue(inOut.getDescription());
			docPersonalizado.getCampoString().add(campoString);
		}

		Impresion impresion = new Impresion();
		docPersonalizado.setImpresion(impresion);
		
		// Personalizado_02 shows the sales rep's business partner name, falling back to the user
		// name when the partner name is null.
		if (inOut.getSalesRep_ID()>0 ) {
			impresion.setPersonalizado_02(inOut.getSalesRep().getC_BPartner().getName() == null 
					? inOut.getSalesRep().getName() 
					: inOut.getSalesRep().getC_BPartner().getName());
		}
		
		return dte;
	}

	/**
	 * Uses offlineTed, which only doIt sets, so it must run after doIt has loaded the stored TED.
	 */
	@SuppressWarnings({ "unused", "deprecation" })
	private String sendDte(MInOut ship)
	{
		// requestStarted splits failures. Before the service call nothing reached the service, so
		// the status stays P and a retry is allowed. Once the call has begun, any exception marks
		// E because the service may have accepted the document.
		boolean requestStarted = false;
		try
		{
			DTE dte = buildDte(ship);
			Servicio servicio = new Servicio(apiURL, apiAuth);
			requestStarted = true;
			ResultadoEnvioDocumento result = servicio.EnviarDocumento(dte, Ambiente, "2014-08-22", 80, 1, offlineTed);
			// Every unexpected outcome marks E: no result, a non-zero state, an accepted document
			// without a TED, or a TED that differs from the stored one. Only an identical TED
			// marks S.
			if (result == null || result.getResultadoServicio() == null) {
				return markError(ship,"GDExpress no entregó resultado. Consulte el folio antes de reintentar.");
			}
			if (result.getResultadoServicio().getEstado()!=0) {
				return markError(ship,"GDExpress rechazó el DTE: "+result.getResultadoServicio().getDescripcion());
			}
			if (result.getTED() == null || result.getTED().trim().isEmpty()) {
				return markError(ship,"GDExpress aceptó el DTE pero no devolvió TED. Consulte el XML; no reintente.");
			}
			if (!sameTed(offlineTed, result.getTED())) {
				return markError(ship,"GDExpress aceptó el DTE pero devolvió otro TED. Consulte el XML; no reintente.");
			}
			// Saved in the process transaction, so the S status commits together with the end of
			// the row lock.
			ship.set_CustomColumn("AJ_OfflineStatus", "S");
			ship.set_CustomColumn("AJ_DescriptionGDE", "DTE offline enviado con el TED original");
			ship.saveEx(get_TrxName());
			return "DTE enviado con el TED guardado. Folio "+ship.getDocumentNo();
		}
		catch (Exception ex) {
			if(!requestStarted)
			{
				log.log(Level.WARNING,"TED guardado; no se inició el envío de la entrega "+ship.get_ID(),ex);
				return "TED guardado y pendiente; no se envió el DTE: "+ex.getMessage();
			}
			log.log(Level.SEVERE,"Envío incierto de la entrega "+ship.get_ID(),ex);
			return markError(ship,"Resultado de envío incierto. Consulte GDExpress antes de reintentar: "+ex.getMessage());
		}
	}

	/**
	 * Stores status E, which makes doIt refuse further sends, and keeps only the first 200
	 * characters of the message in AJ_DescriptionGDE. The full message is returned to the user.
	 */
	private String markError(MInOut ship,String message)
	{
		ship.set_CustomColumn("AJ_OfflineStatus","E");
		ship.set_CustomColumn("AJ_DescriptionGDE",message.length()>200?message.substring(0,200):message);
		ship.saveEx(get_TrxName());
		return message;
	}

	/**
	 * Both TEDs are parsed with the same namespace-aware factory, which rejects any DOCTYPE and
	 * resolves no external entities, then compared element by element rather than as text.
	 * Prefixes and formatting therefore don't cause a mismatch, and parse errors reach sendDte's
	 * catch and mark E.
	 */
	private boolean sameTed(String left, String right) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return sameXmlNode(parseTed(factory,left), parseTed(factory,right));
	}

	private org.w3c.dom.Node parseTed(DocumentBuilderFactory factory, String xml) throws Exception
	{
		org.w3c.dom.Document doc = factory.newDocumentBuilder()
				.parse(new InputSource(new java.io.StringReader(xml)));
		// The root's local name must be TED, whatever its prefix or namespace.
		if (!"TED".equals(doc.getDocumentElement().getLocalName()))
		{
			throw new AdempiereException("La respuesta no contiene la raíz TED.");
		}
		return doc.getDocumentElement();
	}

	/**
	 * Two nodes match when they have the same local name, the same attributes regardless of order
	 * and namespace declarations, and the same number of element children, compared pairwise in
	 * order. Leaf text must match exactly, except in FRMT, FRMA, M and E, where all whitespace is
	 * removed first so wrapped values still match. Text beside child elements is ignored.
	 */
	private boolean sameXmlNode(org.w3c.dom.Node a, org.w3c.dom.Node b)
	{
		if (!a.getLocalName().equals(b.getLocalName()))
		{
			return false;
		}
		Map<String,String> attrsA = xmlAttributes(a);
		if (!attrsA.equals(xmlAttributes(b)))
		{
			return false;
		}
		List<org.w3c.dom.Node> childrenA = xmlChildren(a);
		List<org.w3c.dom.Node> childrenB = xmlChildren(b);
		if (childrenA.size()!=childrenB.size())
		{
			return false;
		}
		if (childrenA.isEmpty())
		{
			String valueA = a.getTextContent();
			String valueB = b.getTextContent();
			if ("FRMT".equals(a.getLocalName()) || "FRMA".equals(a.getLocalName())
					|| "M".equals(a.getLocalName()) || "E".equals(a.getLocalName()))
			{
				return valueA.replaceAll("\\s+","").equals(valueB.replaceAll("\\s+",""));
			}
			return valueA.equals(valueB);
		}
		for (int i=0;i<childrenA.size();i++)
		{
			if (!sameXmlNode(childrenA.get(i), childrenB.get(i)))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Only element nodes are kept, so whitespace text and comments between elements don't affect
	 * the comparison.
	 */
	private List<org.w3c.dom.Node> xmlChildren(org.w3c.dom.Node node)
	{
		List<org.w3c.dom.Node> children = new java.util.ArrayList<org.w3c.dom.Node>();
		for (org.w3c.dom.Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE)
			{
				children.add(child);
			}
		}
		return children;
	}

	/**
	 * A TreeMap keyed by local name makes attribute order irrelevant. Attributes without a local
	 * name fall back to the node name, and xmlns declarations are skipped.
	 */
	private Map<String,String> xmlAttributes(org.w3c.dom.Node node)
	{
		Map<String,String> values = new java.util.TreeMap<String,String>();
		org.w3c.dom.NamedNodeMap attributes = node.getAttributes();
		for (int i=0;i<attributes.getLength();i++)
		{
			org.w3c.dom.Node attr = attributes.item(i);
			if (!"http://www.w3.org/2000/xmlns/".equals(attr.getNamespaceURI()))
			{
				values.put(attr.getLocalName() == null ? attr.getNodeName() : attr.getLocalName(),
						attr.getNodeValue());
			}
		}
		return values;
	}

	/**
	 * Opens and closes a plain TCP connection to the URL's host with a 2000 ms timeout. The port
	 * is the URL's own, else 443 for https and 80 otherwise, and any failure, a malformed URL
	 * included, returns false.
	 */
	private boolean isServiceReachable()
	{
		try
		{
			java.net.URL endpoint = new java.net.URL(apiURL);
			int port = endpoint.getPort() > 0 ? endpoint.getPort()
					: "https".equalsIgnoreCase(endpoint.getProtocol()) ? 443 : 80;
			try (Socket socket = new Socket())
			{
				socket.connect(new InetSocketAddress(endpoint.getHost(), port), 2000);
				return true;
			}
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	/**
	 * FOR UPDATE in the process transaction holds the row until commit or rollback. No matching
	 * row for the current client stops the process.
	 */
	private void lockShipment() throws Exception
	{
		java.sql.PreparedStatement stmt = null;
		java.sql.ResultSet rs = null;
		try
		{
			stmt = DB.prepareStatement("SELECT M_InOut_ID FROM M_InOut WHERE M_InOut_ID=? AND AD_Client_ID=? FOR UPDATE", get_TrxName());
			stmt.setInt(1, getRecord_ID());
			stmt.setInt(2, Env.getAD_Client_ID(getCtx()));
			rs = stmt.executeQuery();
			if (!rs.next())
			{
				throw new AdempiereException("No se encontró la entrega.");
			}
		}
		finally
		{
			DB.close(rs,stmt);
		}
	}

	/**
	 * CLP orders return 1 without caching. Other currencies are converted once per order to the
	 * active CLP currency, at the shipment's movement date with the order's conversion type,
	 * client and org, and cached in the caller's map. A missing CLP currency or a missing or
	 * non-positive rate throws, naming the currency, date and order.
	 */
	private BigDecimal getClpRate(MInOut inOut, I_C_OrderLine orderLine,
			Map<Integer, BigDecimal> clpRatesByOrder) throws Exception
	{
		I_C_Order order = orderLine.getC_Order();
		String sourceCurrency = order.getC_Currency().getISO_Code();
		if ("CLP".equals(sourceCurrency))
		{
			return Env.ONE;
		}
		BigDecimal rate = clpRatesByOrder.get(order.getC_Order_ID());
		if (rate != null)
		{
			return rate;
		}
		int clpCurrencyId = DB.getSQLValueEx(inOut.get_TrxName(),
				"SELECT C_Currency_ID FROM C_Currency WHERE ISO_Code = ? AND IsActive = 'Y'",
				"CLP");
		if (clpCurrencyId <= 0) {
			throw new AdempiereException("La moneda CLP no está activa en ADempiere.");
		}
		rate = MConversionRate.getRate(order.getC_Currency_ID(), clpCurrencyId,
				inOut.getMovementDate(), order.getC_ConversionType_ID(),
				order.getAD_Client_ID(), order.getAD_Org_ID());
		if (rate == null || rate.signum() <= 0)
		{
			throw new AdempiereException("Falta una tasa de conversión de "
					+sourceCurrency+" a CLP para la fecha de emisión de la guía "
					+ConverDateToString(inOut.getMovementDate())
					+" (nota de venta "+order.getDocumentNo()+").");
		}
		clpRatesByOrder.put(order.getC_Order_ID(), rate);
		return rate;
	}

	/**
	 * Builds yyyy-MM-dd from the deprecated Timestamp getters in the JVM's time zone. The year
	 * adds 1900, the zero-based month adds 1, and month and day get a leading zero below 10, so
	 * month index 2 and day 5 give -03-05.
	 */
	public String ConverDateToString(Timestamp fecha)
	{
		String dateReturn = "";
		log.config("month" + fecha.getMonth() +"1");
		log.config("day" + fecha.getDate());
		int month = fecha.getMonth() + 1;

		if(month < 10 && fecha.getDate() < 10)
		{
			dateReturn = (fecha.getYear() + 1900) +"-0"+ (fecha.getMonth() + 1) + "-0" + fecha.getDate(); 

		} else if (month < 10 && fecha.getDate() >= 10) 
		{
			dateReturn = (fecha.getYear() + 1900) +"-0"+ (fecha.getMonth() + 1) + "-" + fecha.getDate();
		} else if (month >= 10 && fecha.getDate() < 10)
		{
			dateReturn = (fecha.getYear() + 1900) +"-"+ (fecha.getMonth() + 1) + "-0" + fecha.getDate();
		} else
			dateReturn = (fecha.getYear() + 1900) +"-"+ (fecha.getMonth() + 1) + "-" + fecha.getDate();

		return dateReturn;
	}

	/**
	 * Any item-type product decides at once. Service products count only when service transport is
	 * enabled, and lines without a product, or whose product isn't found, are ignored.
	 */
	private boolean hasTransportLines(MInOut document, MInOutLine[] lines)
	{
		boolean hasService = false;
		for (MInOutLine line : lines)
		{
			if (line.getM_Product_ID() <= 0)
			{
				continue;
			}
			MProduct product = MProduct.get(document.getCtx(), line.getM_Product_ID());
			if (product == null)
			{
				continue;
			}
			if ("I".equals(product.getProductType()))
			{
				return true;
			}
			if ("S".equals(product.getProductType()))
			{
				hasService = true;
			}
		}
		return hasService && isServiceTransportEnabled(document);
	}

	/**
	 * Checks the document's organization and then organization 0, or only 0 for an org-0 document;
	 * the first level with an active AJ_ClientDefault record decides. More than one active record
	 * at a level throws, and a missing AJ_SendServiceTransport column means disabled. The value
	 * counts as enabled when it is Boolean true or the text Y or true in any case, and no record
	 * at either level means disabled.
	 */
	private boolean isServiceTransportEnabled(PO document)
	{
		int[] organizations = document.getAD_Org_ID()==0 ? new int[]{0}
				: new int[]{document.getAD_Org_ID(),0};
		for (int orgId : organizations)
		{
			List<PO> defaults = new Query(document.getCtx(),"AJ_ClientDefault",
					"AD_Client_ID=? AND AD_Org_ID=?",document.get_TrxName())
					.setParameters(document.getAD_Client_ID(),orgId).setOnlyActiveRecords(true).list();
			if (defaults.size() > 1)
			{
				throw new AdempiereException("Existe mas de un registro activo en AJ_ClientDefault para AD_Org_ID="+orgId
						+". Deje un solo registro de predeterminados activo.");
			}
			if (defaults.isEmpty())
			{
				continue;
			}
			PO settings = defaults.get(0);
			if (settings.get_ColumnIndex("AJ_SendServiceTransport") < 0)
			{
				return false;
			}
			Object value = settings.get_Value("AJ_SendServiceTransport");
			if (value instanceof Boolean)
			{
				return (Boolean)value;
			}
			String textValue = value == null ? "" : value.toString().trim();
			return "Y".equalsIgnoreCase(textValue) || "true".equalsIgnoreCase(textValue);
		}
		return false;
	}

	
	//Detecta si la linea es un descuento global, por cargo o por producto.
	private boolean isGlobalDiscountLine(MInOutLine inOutLine) 
	{
		// A charge counts as a discount by its name alone, whatever its amount. A service product
		// needs descuento in its UPC or description plus a negative order-line amount, which is
		// zero without an order line; all name checks ignore case.
		if (inOutLine == null) return false;

		//1. Por Cargo: Nombre contiene "Descuento"
		if (inOutLine.getC_Charge_ID() > 0) 
		{
			String chargeName = inOutLine.getC_Charge().getName();
			if (chargeName != null && chargeName.toLowerCase().contains("descuento")) 
			{
				return true;
			}
		}

		//2. Por Producto tipo Servicio con características de descuento
		if (inOutLine.getM_Product_ID() > 0) 
		{
			MProduct product = MProduct.get(m_ctx, inOutLine.getM_Product_ID());
			if (product != null && "S".equals(product.getProductType())) 
			{
				String productDescription = product.getDescription();
				String productUpc = product.getUPC();

				boolean discountProduct = (productUpc != null && productUpc.toLowerCase().contains("descuento")) ||
						(productDescription != null && productDescription.toLowerCase().contains("descuento"));

				BigDecimal lineAmt = Env.ZERO;
				if (inOutLine.getC_OrderLine_ID() > 0) 
				{
					lineAmt = inOutLine.getC_OrderLine().getPriceEntered().multiply(inOutLine.getQtyEntered());
				}

				if (discountProduct && lineAmt.signum() < 0) 
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Each empty optional transport value adds its label to the returned list. RUTs throw on a bad
	 * format or check digit, and an empty destination address or commune throws. Departure fills
	 * both date and time from one timestamp, and arrival must not fall before departure, comparing
	 * days only.
	 */
	private List<String> addShipmentTransport(Documento doc, MInOut inOut,
			MBPartnerLocation destination) throws Exception
	{
		List<String> missing = new java.util.ArrayList<String>();
		String plate = cleanTransportText(inOut.get_ValueAsString("AJ_VehiclePlate"));
		String carrierRut = normalizeRut(inOut.get_ValueAsString("AJ_TransporterValue"),
				"RUT Transportista");
		String driverRut = normalizeRut(inOut.get_ValueAsString("AJ_DriverValue"),
				"RUT Chofer");
		String driverName = cleanTransportText(inOut.get_ValueAsString("AJ_DriverName"));
		String trailerPlate = cleanTransportText(inOut.get_ValueAsString("AJ_TrailerPlate"));
		// PatenteCarro is written only when a trailer plate exists, so its absence is never
		// reported as missing.
		boolean hasTrailer = !trailerPlate.isEmpty();
		// Transporte is attached to the header before its values are set, so those values land on
		// the attached object.
		Object transport = newXmlChild(doc.getEncabezado(), "Transporte");
		setKnownTransportValue(transport, "Patente", plate, "Patente vehiculo", missing);
		if (hasTrailer)
		{
			setKnownTransportValue(transport, "PatenteCarro", trailerPlate,
					"Patente remolque", missing);
		}
		setKnownTransportValue(transport, "RUTTrans", carrierRut, "RUT Transportista", missing);
		// With neither driver RUT nor name, no Chofer element is created and both are reported
		// missing. With only one of them, Chofer is created and the other is reported.
		if (driverRut.isEmpty() && driverName.isEmpty())
		{
			missing.add("RUT Chofer");
			missing.add("Nombre Chofer");
		}
		else
		{
			Object driverXml = newXmlChild(transport, "Chofer");
			setKnownTransportValue(driverXml, "RUTChofer", driverRut, "RUT Chofer", missing);
			setKnownTransportValue(driverXml, "NombreChofer", driverName, "Nombre Chofer",
					missing);
		}
		String address = cleanTransportText(destination.get_ValueAsString("Address1"));
		String commune = "";
		int cityId = destination.get_ValueAsInt("C_City_ID");
		if (cityId > 0)
		{
			commune = cleanTransportText(new MCity(inOut.getCtx(), cityId,
					inOut.get_TrxName()).getName());
		}
		if (address.isEmpty() || commune.isEmpty())
		{
			throw new AdempiereException("Falta direccion o comuna en la ubicacion de entrega del socio de negocio");
		}
		setXmlValue(transport, "DirDest", address);
		setXmlValue(transport, "CmnaDest", commune);
		Timestamp departure = shipmentTimestamp(inOut, "AJ_TransportDateTime");
		if (departure == null)
		{
			missing.add("Fecha salida");
			missing.add("Hora salida");
		}
		else
		{
			java.time.LocalDateTime stored = departure.toLocalDateTime();
			setXmlValue(transport, "FchSalida",
					xmlDate(stored.toLocalDate().toString()));
			// HraSalida is the local time of the stored timestamp in HH:mm:ss.
			setXmlValue(transport, "HraSalida", new DateTime(DateTimeType.time,
					stored.toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm:ss"))));
		}
		Timestamp arrival = shipmentTimestamp(inOut, "AJ_TransportArrivalDate");
		if (arrival == null)
		{
			missing.add("Fecha estimada llegada");
		}
		else
		{
			if (departure != null && arrival.toLocalDateTime().toLocalDate().isBefore(
					departure.toLocalDateTime().toLocalDate()))
			{
				throw new AdempiereException("La fecha estimada de entrega es anterior a la salida");
			}
			setXmlValue(transport, "FchLlegada",
					xmlDate(arrival.toLocalDateTime().toLocalDate().toString()));
		}
		return missing;
	}

	private String cleanTransportText(String value)
	{
		return value == null ? "" : value.trim();
	}

	/**
	 * A column missing from the model throws, while an empty value returns null and the caller
	 * reports it as missing. A value that isn't a Timestamp also throws.
	 */
	private Timestamp shipmentTimestamp(MInOut shipment, String column)
	{
		if (shipment.get_ColumnIndex(column) < 0)
		{
			throw new AdempiereException("No existe la columna M_InOut."+column
					+" en el modelo/diccionario");
		}
		Object value = shipment.get_Value(column);
		if (value == null)
		{
			return null;
		}
		if (!(value instanceof Timestamp))
		{
			throw new AdempiereException("M_InOut."+column+" debe ser de tipo fecha/hora");
		}
		return (Timestamp)value;
	}

	/**
	 * Removes dots and uppercases, then requires 1 to 8 digits, a hyphen and a digit or K. The
	 * check digit is modulus 11 with weights 2 to 7 repeating from the rightmost digit: for
	 * 12345678 the sum is 16+21+24+25+24+21+4+3 = 138, 138 mod 11 = 6 and 11 − 6 = 5, so only
	 * 12345678-5 passes. A result of 11 gives 0 and 10 gives K. An all-zero body is rejected, and
	 * blank input returns empty.
	 */
	private String normalizeRut(String raw, String label)
	{
		String rut = cleanTransportText(raw).replace(".", "").toUpperCase(
				java.util.Locale.ROOT);
		if (rut.isEmpty())
		{
			return "";
		}
		if (!rut.matches("[0-9]{1,8}-[0-9K]"))
		{
			throw new AdempiereException(label+": formato invalido, use numero-DV");
		}
		String body = rut.substring(0, rut.length() - 2);
		int sum = 0;
		for (int i=body.length()-1, multiplier=2; i>=0; i--, multiplier = multiplier==7 ? 2 : multiplier+1)
		{
			sum += (body.charAt(i) - '0') * multiplier;
		}
		int result = 11 - (sum % 11);
		char dv = result==11 ? '0' : result==10 ? 'K' : (char)('0' + result);
		if (Long.parseLong(body)==0 || rut.charAt(rut.length()-1) != dv)
		{
			throw new AdempiereException(label+": digito verificador invalido");
		}
		return rut;
	}

	private DateTime xmlDate(String date) throws LtException
	{
		return new DateTime(DateTimeType.date, date);
	}

	/**
	 * Takes the first public one-argument method named set plus the element name, in getMethods
	 * order. If the TelraNia classes lack it, the build stops with a message naming the class
	 * and element.
	 */
	private java.lang.reflect.Method xmlSetter(Object parent, String element)
	{
		for (java.lang.reflect.Method method : parent.getClass().getMethods())
		{
			if (method.getName().equals("set"+element) && method.getParameterTypes().length==1)
			{
				return method;
			}
		}
		throw new AdempiereException("La libreria TelraNia no soporta "
				+parent.getClass().getSimpleName()+"/"+element
				+". Actualizarla con el esquema confirmado de GDExpress antes de enviar.");
	}

	/**
	 * Creates the setter's parameter type through its no-argument constructor and attaches it to
	 * the parent before returning it.
	 */
	private Object newXmlChild(Object parent, String element) throws Exception
	{
		java.lang.reflect.Method setter = xmlSetter(parent, element);
		Object child = setter.getParameterTypes()[0].getDeclaredConstructor().newInstance();
		setter.invoke(parent, child);
		return child;
	}

	/**
	 * The value must already be an instance of the setter's parameter type, since nothing is
	 * converted. An exception thrown inside the setter is rethrown with its cause's message and
	 * the element name.
	 */
	private void setXmlValue(Object parent, String element, Object value) throws Exception
	{
		java.lang.reflect.Method setter = xmlSetter(parent, element);
		if (!setter.getParameterTypes()[0].isInstance(value))
		{
			throw new AdempiereException("Tipo XML incompatible para "+element
					+". Revisar el esquema de la libreria TelraNia.");
		}
		try
		{
			setter.invoke(parent, value);
		}
		catch (java.lang.reflect.InvocationTargetException e)
		{
			throw new AdempiereException("Valor XML invalido en "+element+": "
					+(e.getCause()==null?e.toString():e.getCause().getMessage()));
		}
	}

	/**
	 * Empty values are only recorded under their label and never written.
	 */
	private void setKnownTransportValue(Object parent, String element, String value,
			String label, List<String> missing) throws Exception
	{
		if (value.isEmpty())
		{
			missing.add(label);
		}
		else
		{
			setXmlValue(parent, element, value);
		}
	}

	/**
	 * Joins the labels in the order they were collected: Patente vehiculo and Fecha estimada
	 * llegada give "No se conocen los datos de Patente vehiculo, Fecha estimada llegada", on a
	 * quantity 1 line with amount 0.
	 */
	private void addUnknownTransportDetail(Documento doc, int nextLine, List<String> missing)
			throws LtException
	{
		if (missing.isEmpty())
		{
			return;
		}
		String text = "No se conocen los datos de "+String.join(", ", missing);
		Detalle detail = new Detalle();
		detail.setNroLinDet(BigInteger.valueOf(nextLine));
		detail.setNmbItem("Informacion de transporte");
		detail.setDscItem(text);
		detail.setQtyItem(BigDecimal.ONE);
		detail.setMontoItem(BigInteger.ZERO);
		doc.getDetalle().add(detail);
	}


	/**
	 * Rounds half-up to four decimals and strips trailing zeros, so 1234.56789 becomes 1234.5679
	 * and 1500.0000 becomes 1500. setScale(0) undoes the exponent form such as 1.5E+3 that
	 * stripTrailingZeros gives whole numbers. Null passes through.
	 */
	private BigDecimal roundToFourDecimal(BigDecimal value)
	{
		if (value == null)
		{
			return null;
		}
		BigDecimal rounded = value.setScale(4,BigDecimal.ROUND_HALF_UP);
		rounded = rounded.stripTrailingZeros();
		if (rounded.scale() < 0)
		{
			rounded = rounded.setScale(0);
		}
		return rounded;
	}

}
