/*
 * Sends an inventory movement as an SII electronic document (DTE), reusing a stamp (TED) that was
 * prepared offline and stored on the inventory. doIt locks the inventory row and checks that the
 * AJ_OfflineStatus and AJ_OfflineTED columns are consistent. It then has the TED ensured, reads
 * the connection settings and calls sendDte only if the endpoint answers. sendDte builds the DTE
 * object tree with buildDte and submits it with the stored TED. It accepts the answer only when
 * the returned TED matches the stored one node by node. The fields apiURL, apiAuth, ambiente and
 * offlineTed are filled in doIt and read by the later steps, so those steps depend on that order.
 */
package org.telnolia.process;

import TelraNia.SiiDte.CampoString;
import TelraNia.SiiDte.CdgItem;
import TelraNia.SiiDte.DTE;
import TelraNia.SiiDte.DTEType;
import TelraNia.SiiDte.DTE_Choice;
import TelraNia.SiiDte.Detalle;
import TelraNia.SiiDte.DocPersonalizado;
import TelraNia.SiiDte.Documento;
import TelraNia.SiiDte.Emisor;
import TelraNia.SiiDte.Encabezado;
import TelraNia.SiiDte.IdDoc;
import TelraNia.SiiDte.IdDoc_IndTraslado;
import TelraNia.SiiDte.IdDoc_TipoDespacho;
import TelraNia.SiiDte.Personalizados;
import TelraNia.SiiDte.Receptor;
import TelraNia.SiiDte.Totales;

import com.daltenex.ltxmllib12.DateTime;
import com.daltenex.ltxmllib12.DateTimeType;

import dteboxcliente.ResultadoEnvioDocumento;
import dteboxcliente.Servicio;

import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MBPartner;
import org.compiere.model.MBPartnerLocation;
import org.compiere.model.MCity;
import org.compiere.model.MDocType;
import org.compiere.model.MInventory;
import org.compiere.model.MInventoryLine;
import org.compiere.model.MOrg;
import org.compiere.model.MProduct;
import org.compiere.model.MSysConfig;
import org.compiere.model.MUser;
import org.compiere.model.PO;
import org.compiere.model.Query;
import org.compiere.process.SvrProcess;
import org.compiere.util.AdempiereUserError;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Runs on one M_Inventory record. The status values it writes are S after a confirmed send and E
 * when the outcome must be checked by hand; P marks a stored TED still waiting to be sent.
 */
public class EKProcessSendOfflineDTEInventory extends SvrProcess
{
    /**
     * Service endpoint, read from the DTEBoxServer system setting in doIt; isServiceReachable also
     * parses it to pick the host and port.
     */
    private String apiURL;
    private String apiAuth;
    /**
     * Environment value taken from the organization's AJ_DTEBoxEnvironment column and passed
     * unchanged to the service call.
     */
    private String ambiente;
    /**
     * TED XML reloaded from the inventory after ensureTed. It is sent with the document and is
     * also the reference that the returned TED must equal.
     */
    private String offlineTed;

	/**
	 * Reads no process parameters; the inventory comes from getRecord_ID in doIt.
	 */
	@Override
	protected void prepare()
	{
	}

	@Override
	protected String doIt() throws Exception
	{
        // A record id of zero or less means the process was not started from a saved inventory, so
        // there is nothing to lock or send.
        if (getRecord_ID() <= 0) {
            throw new AdempiereException("Ejecute el proceso desde un inventario guardado.");
        }
        // Locking first makes a second run on the same inventory wait until this transaction ends.
        // That run then sees the status written here, so the document is not sent twice.
        lockInventory();
        MInventory inv = new MInventory(getCtx(), getRecord_ID(), get_TrxName());
        // The client check repeats the lock query's client filter against the loaded record.
        if (inv.get_ID() <= 0 || inv.getAD_Client_ID() != Env.getAD_Client_ID(getCtx())) {
            throw new AdempiereException("Inventario inexistente o de otro cliente.");
        }
        String status = inv.get_ValueAsString("AJ_OfflineStatus");
        // Status S means the document was already accepted. Nothing is sent again; only recover is
        // called, here with null connection values.
        if ("S".equals(status)) {
            return "DTE ya enviado; no se reenvió el folio " + inv.getDocumentNo() + ". "
                    + GDExpressOfflineXmlRecovery.recover(inv, inv.getDocumentNo(), inv.getC_DocType_ID(),
                            null, null, null);
        }
        // Status E means an earlier send may or may not have reached the service, so a retry could
        // duplicate it; the user must check first.
        if ("E".equals(status)) {
            throw new AdempiereException("Resultado anterior incierto; consulte GDExpress antes de reintentar.");
        }
        String saved = inv.get_ValueAsString("AJ_OfflineTED");
        // generatedNow is true when no TED is stored yet. Only two starting states pass: no TED
        // with a status other than P (first run), or a stored TED with status P (a retry of a
        // pending send).
        boolean generatedNow = saved == null || saved.trim().isEmpty();
        if (generatedNow && "P".equals(status)) {
            throw new AdempiereException("Estado pendiente sin TED; revise el inventario.");
        }
        if (!generatedNow && !"P".equals(status)) {
            throw new AdempiereException("Existe TED sin estado pendiente; revise el inventario.");
        }
        // ensureTed receives only the id, so the copy held here is reloaded to see any values it
        // stored in this transaction.
        new EKProcessGenerateOfflineDTEInventory().ensureTed(inv.get_ID(), getCtx(), get_TrxName());
        inv = new MInventory(getCtx(), getRecord_ID(), get_TrxName());
        offlineTed = inv.get_ValueAsString("AJ_OfflineTED");
        // All three must hold before sending: a non-blank TED, a positive AJ_OfflineCAF_ID and
        // status P; otherwise the send is refused.
        if (offlineTed == null || offlineTed.trim().isEmpty()
                || inv.get_ValueAsInt("AJ_OfflineCAF_ID") <= 0
                || !"P".equals(inv.get_ValueAsString("AJ_OfflineStatus"))) {
            throw new AdempiereException("Falta TED, CAF o estado pendiente en el inventario.");
        }
        // The default URL applies when its system setting is absent; the key has no default, and
        // the blank check below catches it missing or settings configured as empty.
        apiURL = MSysConfig.getValue("DTEBoxServer",
                "http://203.0.113.10/api/Core.svc/Core");
        apiAuth = MSysConfig.getValue("DTEBoxPass", "");
        ambiente = MOrg.get(getCtx(), inv.getAD_Org_ID())
                .get_ValueAsString("AJ_DTEBoxEnvironment");
        // Missing configuration is not an error: the TED and status P stay saved, so the process
        // can simply be run again once the settings exist.
        if (apiURL == null || apiURL.trim().isEmpty() || apiAuth == null || apiAuth.trim().isEmpty()
                || ambiente == null || ambiente.trim().isEmpty()) {
            return "TED guardado; envío pendiente por falta de configuración GDExpress.";
        }
        // The reachability test runs before any status change, so an offline run also leaves the
        // inventory pending with its TED kept. The message says whether the TED was made in this
        // run.
        if (!isServiceReachable()) {
            return "TED " + (generatedNow ? "generado y guardado" : "conservado")
                    + "; envío pendiente por falta de conexión. Folio " + inv.getDocumentNo();
        }
        // sendDte sets AJ_OfflineStatus on this same in-memory inventory, so reading it here tells
        // whether the send was confirmed. Only then does recover run, this time with the
        // connection values.
        String result = sendDte(inv);
        if ("S".equals(inv.get_ValueAsString("AJ_OfflineStatus"))) {
            result += " " + GDExpressOfflineXmlRecovery.recover(inv, inv.getDocumentNo(),
                    inv.getC_DocType_ID(), apiURL, apiAuth, ambiente);
        }
        return result;
	}
	
	/***
	 *
	 * Objetivo: crea un documento Dte, para ser parseado a XML posteriormente y enviado a la DTEBox
	 *
	 * @param inv Entidad inventario que se debe enviar como Dte del SII
	 * @return объект DTE
	 **/
	public DTE buildDte(MInventory inv) throws Exception
	{
		MOrg org = MOrg.get(inv.getCtx(), inv.getAD_Org_ID());
		MDocType docType = new MDocType (inv.getCtx(), inv.getC_DocType_ID(), inv.get_TrxName());
        DTE dte = new DTE();
        dte.setDTE_Choice(new DTE_Choice());
        dte.getDTE_Choice().setDocumento(new Documento());
        Documento doc = dte.getDTE_Choice().getDocumento();
        doc.setEncabezado(new Encabezado());
        
        ///////////////// Parte IdDoc
        IdDoc idDoc = new IdDoc();
        // The document type's EK_SIICode picks the DTE type. Only 33, 34, 56, 61 and 52 are
        // accepted; any other value, blank included, stops the build.
        if(docType.get_ValueAsString("EK_SIICode").compareTo("33")== 0)
        {
        	idDoc.setTipoDTE(DTEType.n33);
        }
        else if(docType.get_ValueAsString("EK_SIICode").compareTo("34")== 0)
        {
        	idDoc.setTipoDTE(DTEType.n34);
        }
        else if(docType.get_ValueAsString("EK_SIICode").compareTo("56")== 0)
        {
        	idDoc.setTipoDTE(DTEType.n56);
        }
        else if(docType.get_ValueAsString("EK_SIICode").compareTo("61")== 0)
        {
        	idDoc.setTipoDTE(DTEType.n61);
        }
        else if(docType.get_ValueAsString("EK_SIICode").compareTo("52")== 0)
        {
        	idDoc.setTipoDTE(DTEType.n52);
        }
        else
        {
        	throw new AdempiereException("Codigo SII no presente en tipo de documento");
        }
        // The folio is DocumentNo parsed as an int, so a number containing letters or beyond int
        // range throws NumberFormatException.
        idDoc.setFolio(BigInteger.valueOf(Integer.parseInt(inv.getDocumentNo())));
        idDoc.setFchEmis(new DateTime(DateTimeType.date, ConverDateToString(inv.getMovementDate())));
        
        // With a business partner set, the partner becomes the receiver and the transfer indicator
        // changes from n5 to n6. Without one, the receiver fields below keep the organization's
        // own data.
        boolean isBPSet = inv.get_ValueAsInt("C_BPartner_ID")>0;
        
        IdDoc_IndTraslado indTraslado = IdDoc_IndTraslado.n5;
		if (isBPSet) {
			indTraslado = IdDoc_IndTraslado.n6; //TODO: review traslado type for regular operations
		}
		idDoc.setTipoDespacho(IdDoc_TipoDespacho.n2);
        idDoc.setIndTraslado(indTraslado);
        doc.getEncabezado().setIdDoc(idDoc);


        ///////////////// Emisor
        Emisor emisor = new Emisor();
        emisor.setRUTEmisor((String)org.get_Value("EK_Value"));
        // The legal name comes from the organization description. Null becomes a blank, and a
        // trimmed value shorter than two characters falls back to the organization name; for
        // example, a description of " A " trims to "A" and is replaced.
        String nameRzn = org.getDescription();
        if(nameRzn == null)
        {
        	nameRzn = " ";
        }
        nameRzn=nameRzn.trim();
        if(nameRzn.length() < 2)
        {
        	nameRzn = org.getName();
        }
        emisor.setRznSoc(nameRzn);
        //TODO: add wernt special chars filter
        
        String giroEmisStr = (String)org.get_Value("EK_BusinessType");
        // Single and double quotes are removed from the business line; the same stripping is
        // applied to the receiver name, the address and the product names below.
        giroEmisStr = giroEmisStr.replace("'", "");
        giroEmisStr = giroEmisStr.replace("\"", "");
        emisor.setGiroEmis(giroEmisStr);
        // The activity code column holds text and must parse as an int.
        emisor.getActeco().add(BigInteger.valueOf(Integer.parseInt((String)org.get_Value("EK_EconomicActivityCode"))));
        emisor.setDirOrigen((String)org.get_Value("EK_Address"));
        emisor.setCmnaOrigen((String)org.get_Value("EK_Commune"));
        emisor.setCiudadOrigen((String)org.get_Value("EK_City"));

        MUser salesRep = null;
        // A salesperson, when set and found, gives the seller code and is reused as the default
        // receiver contact.
        if (inv.get_ValueAsInt("SalesRep_ID") > 0) {
			salesRep = MUser.get(inv.getCtx(), inv.get_ValueAsInt("SalesRep_ID"));
			if (salesRep != null) {
				emisor.setCdgVendedor(salesRep.getName());	
			}
		}
        doc.getEncabezado().setEmisor(emisor);
        
        ///////////////// Receptor
        String rutRecep = (String)org.get_Value("EK_Value");
        String RznSocRecepStr = nameRzn ;
        String dirRecepStr = (String)org.get_Value("EK_Address");
        String strContacto = salesRep == null ? "" : salesRep.getName();
        String CmnaRecepStr = (String)org.get_Value("EK_Commune");
        String ciudadTxt = (String)org.get_Value("EK_City");
        String giroRecep = (String)org.get_Value("EK_BusinessType");
		if (isBPSet)
		{
			// A partner without a chosen location is rejected, since the receiver address comes
			// from that location.
			if(inv.get_ValueAsInt("C_BPartner_Location_ID") <= 0) {
				throw new AdempiereUserError("Socio sin direccion de referencia definida.");
			}

			MBPartner BP = new MBPartner(inv.getCtx(), inv.get_ValueAsInt("C_BPartner_ID"), inv.get_TrxName());
			MBPartnerLocation bloc = new MBPartnerLocation(inv.getCtx(), inv.get_ValueAsInt("C_BPartner_Location_ID"),
					inv.get_TrxName());

			rutRecep = BP.getValue();
			RznSocRecepStr = BP.getName();
			dirRecepStr = bloc.get_ValueAsString("Address1");
			strContacto	= bloc.get_ValueAsString("Phone");
			// The commune is the linked city's name when the location has a city; otherwise the
			// organization's commune stays.
			if(bloc.get_ValueAsInt("C_City_ID")>0)
			{
				MCity dCity = new MCity(inv.getCtx(), bloc.get_ValueAsInt("C_City_ID"), inv.get_TrxName());
	        	CmnaRecepStr = dCity.getName();
			}
			// The city copies the commune, except that region id 1000002 forces the text Santiago.
			ciudadTxt = CmnaRecepStr; //Assume city equals location
			int regionId = bloc.get_ValueAsInt("C_Region_ID");
			if(regionId == 1000002) //TODO: remove hard-coded ciudad text value for Santiago
    		{
				ciudadTxt = "Santiago";
    		}
			// A partner without a business line sends an empty one rather than the organization's.
			if(BP.get_Value("EK_BusinessType") != null)
	        {
	        	giroRecep = (String)BP.get_Value("EK_BusinessType");
	        }
			else
			{
				giroRecep = "";
			}
		}
        Receptor receptor = new Receptor();
        receptor.setRUTRecep(rutRecep);
        receptor.setRznSocRecep(RznSocRecepStr);
        // The name is set once raw and then replaced by the quote-stripped value.
        RznSocRecepStr = RznSocRecepStr.replace("'", "");
        RznSocRecepStr = RznSocRecepStr.replace("\"", "");
        receptor.setRznSocRecep(RznSocRecepStr);
        dirRecepStr = dirRecepStr.replace("'", "");
        dirRecepStr = dirRecepStr.replace("\"", "");
        receptor.setDirRecep(dirRecepStr);
        receptor.setCmnaRecep(CmnaRecepStr);
        // A null city falls back to the text Santiago.
        receptor.setCiudadRecep(ciudadTxt != null ? ciudadTxt : "Santiago");
        receptor.setGiroRecep(giroRecep);
        receptor.setContacto(strContacto);
        doc.getEncabezado().setReceptor(receptor);

        //Encabezado
        Totales totales = new Totales();
        // The totals are fixed values, total and net 1 with VAT 0, and do not depend on the lines.
        totales.setMntTotal(new BigInteger("1")); //TODO: validate total amount
        totales.setMntNeto(new BigInteger("1"));
        totales.setIVA(new BigInteger("0"));
        doc.getEncabezado().setTotales(totales);
        // Detalle
        MInventoryLine[] mLines = inv.getLines(false);
        // Transport data goes into the header before the details are added.
        addInventoryTransport(doc, inv, mLines);
        int lineInvoice = 0;
        int lineDiscount = 0;
        for(int i = 0; i < mLines.length; i++)
        {
        	MInventoryLine mLine = mLines[i];
        	// Only lines with a product become details, and lineInvoice counts those alone. For
        	// example, if the second line has no product, lines one and three are numbered 1 and
        	// 2.
        	if(mLine.getM_Product_ID() > 0)
        	{
        		lineInvoice++;
	            Detalle det = new Detalle();
	            CdgItem cdgItem = new CdgItem();
	            cdgItem.setTpoCodigo("INT1");
	            cdgItem.setVlrCodigo(mLine.getProduct().getValue());
	            det.getCdgItem().add(cdgItem);
	            det.setNroLinDet(BigInteger.valueOf(lineInvoice));
				String pname = "";
				pname = mLine.getProduct().getName();
				pname = pname.replace("'", "");
				pname = pname.replace("\"", "");
	            det.setNmbItem(pname);
	            // Quantity is the internal-use quantity; the price and the line amount are fixed
	            // at 1.
	            det.setQtyItem(mLine.getQtyInternalUse());
	            det.setPrcItem(Env.ONE);
	            det.setMontoItem(new BigInteger("1"));
	            // A null line description is sent as a single blank.
	            det.setDscItem(((mLine.getDescription()==null) ? " " : mLine.getDescription()));
	            String unmdItemStr = "";
				if(mLine.getM_Product_ID() > 0)
				{
					unmdItemStr = mLine.getM_Product().getC_UOM().getUOMSymbol();
				}
				else
				{
					unmdItemStr = "UN";
				}
				// A product whose unit of measure has no symbol is sent with the unit UN.
				if(unmdItemStr == null)
				{
					unmdItemStr = "UN";
				}
	            det.setUnmdItem(unmdItemStr);
	            doc.getDetalle().add(det);
        	}
        }
        //Personalizados
        Personalizados personalizados = new Personalizados();
        dte.setPersonalizados(personalizados);
        if(inv.getDescription() != null){
        	personalizados.setDocPersonalizado(new DocPersonalizado());
        	CampoString campoString = new CampoString();
        	campoString.setName("Notas");
        	campoString.setPrimitiveValue(inv.getDescription());
        	personalizados.getDocPersonalizado().getCampoString().add(campoString);
        }
		return dte;
	}
	
	/***
	 *
     * La función se conecta con el servicio DTEBox y realiza el envío del DTE
	 *
     * @return mensaje con el resultado del envío
	 **/
	private String sendDte(MInventory inv)
	{
		// requestStarted separates failures before the call, which leave status P, from failures
		// after it, which may have reached the service and so are marked E.
		boolean requestStarted = false;
		try
		{
	  		// Building inside the try means a data error here is returned as a pending, unsent
	  		// document instead of being thrown.
	  		DTE dte = buildDte(inv);
	  		Servicio service = new Servicio(apiURL,apiAuth);
			// The flag is raised just before the call, so even an exception thrown while sending
			// counts as an uncertain result.
			requestStarted = true;
			// The stored TED goes along with the DTE; the date and the two numbers are passed as
			// literal values.
			ResultadoEnvioDocumento result = service.EnviarDocumento(dte,ambiente,"2014-08-22", 80, 1, offlineTed);
			// A missing result, a non-zero state, a missing TED and a different TED all end as
			// status E with a message, so a later run stops at the E check in doIt.
			if (result == null || result.getResultadoServicio() == null) {
				return markError(inv, "GDExpress no entregó resultado. Consulte el folio antes de reintentar.");
			}
			if(result.getResultadoServicio().getEstado()!=0)
			{
				return markError(inv, "GDExpress rechazó el DTE: "
						+ result.getResultadoServicio().getDescripcion());
			}
			if (result.getTED() == null || result.getTED().trim().isEmpty()) {
				return markError(inv, "GDExpress aceptó el DTE pero no devolvió TED. Consulte el XML; no reintente.");
			}
			// sameTed compares the two TEDs as parsed XML trees. It can throw on malformed XML,
			// which lands in the catch as an uncertain result.
			if (!sameTed(offlineTed, result.getTED())) {
				return markError(inv, "GDExpress aceptó el DTE pero devolvió otro TED. Consulte el XML; no reintente.");
			}
			// Only this path writes S, and the save uses the process transaction, so it commits
			// together with the row lock's release.
			inv.set_CustomColumn("AJ_OfflineStatus", "S");
			inv.set_CustomColumn("AJ_DescriptionGDE", "DTE offline enviado con el TED original");
			inv.saveEx(get_TrxName());
			return "DTE enviado con el TED guardado. Folio " + inv.getDocumentNo();
	   }
	   catch(Exception ex)
	   {
			// Before the request, status stays P and the exception message is returned, so a rerun
			// may try again.
			if (!requestStarted) {
				log.log(Level.WARNING, "TED guardado; no se inició el envío del inventario " + inv.get_ID(), ex);
				return "TED guardado y pendiente; no se envió el DTE: " + ex.getMessage();
			}
			log.log(Level.SEVERE, "Envío incierto del inventario " + inv.get_ID(), ex);
			return markError(inv, "Resultado de envío incierto. Consulte GDExpress antes de reintentar: "
					+ ex.getMessage());
	   }
   }

    /**
     * Records status E and the message in AJ_DescriptionGDE, cut to its first 200 characters; the
     * full message is still returned to the caller.
     */
    private String markError(MInventory inventory, String message) {
        inventory.set_CustomColumn("AJ_OfflineStatus", "E");
        inventory.set_CustomColumn("AJ_DescriptionGDE",
                message.length() > 200 ? message.substring(0, 200) : message);
        inventory.saveEx(get_TrxName());
        return message;
    }

    /**
     * The parser is namespace aware so that local names can be compared. DOCTYPE declarations and
     * external entities are refused before either TED is parsed.
     */
    private boolean sameTed(String left, String right) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        return sameXmlNode(parseTed(factory, left), parseTed(factory, right));
    }

    /**
     * A document whose root local name is not TED throws instead of being compared.
     */
    private Node parseTed(DocumentBuilderFactory factory, String xml) throws Exception {
        Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        if (!"TED".equals(doc.getDocumentElement().getLocalName())) {
            throw new AdempiereException("La respuesta no contiene la raíz TED.");
        }
        return doc.getDocumentElement();
    }

    /**
     * Two nodes match when their local names, attribute maps and ordered lists of element children
     * match. Text between child elements is not compared.
     */
    private boolean sameXmlNode(Node nodeA, Node nodeB) {
        if (!nodeA.getLocalName().equals(nodeB.getLocalName())) {
            return false;
        }
        Map<String, String> attrsA = xmlAttributes(nodeA);
        if (!attrsA.equals(xmlAttributes(nodeB))) {
            return false;
        }
        List<Node> childrenA = xmlChildren(nodeA);
        List<Node> childrenB = xmlChildren(nodeB);
        if (childrenA.size() != childrenB.size()) {
            return false;
        }
        // Leaf elements compare text. For FRMT, FRMA, M and E all whitespace is dropped first, so
        // "AB\nCD" equals "ABCD"; other leaves must match exactly.
        if (childrenA.isEmpty()) {
            String valueA = nodeA.getTextContent();
            String valueB = nodeB.getTextContent();
            if ("FRMT".equals(nodeA.getLocalName()) || "FRMA".equals(nodeA.getLocalName())
                    || "M".equals(nodeA.getLocalName()) || "E".equals(nodeA.getLocalName())) {
                return valueA.replaceAll("\\s+", "").equals(valueB.replaceAll("\\s+", ""));
            }
            return valueA.equals(valueB);
        }
        // Children are compared pairwise in document order, so reordered siblings make the TEDs
        // differ.
        for (int i = 0; i < childrenA.size(); i++) {
            if (!sameXmlNode(childrenA.get(i), childrenB.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Collects only element children, skipping text, comments and other node types.
     */
    private List<Node> xmlChildren(Node node) {
        List<Node> children = new ArrayList<>();
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                children.add(child);
            }
        }
        return children;
    }

    /**
     * Attributes are keyed by local name in a TreeMap, so their order does not matter. Namespace
     * declarations are skipped, so differing xmlns attributes alone do not cause a mismatch. A
     * null local name falls back to the node name.
     */
    private Map<String, String> xmlAttributes(Node node) {
        Map<String, String> values = new TreeMap<>();
        NamedNodeMap attributes = node.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attr = attributes.item(i);
            if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attr.getNamespaceURI())) {
                continue;
            }
            values.put(attr.getLocalName() == null ? attr.getNodeName() : attr.getLocalName(),
                    attr.getNodeValue());
        }
        return values;
    }

    /**
     * Opens and closes a plain TCP connection with a two-second timeout; any failure, including a
     * malformed URL, counts as unreachable. With no port in the URL, https uses 443 and any other
     * protocol 80.
     */
    private boolean isServiceReachable() {
        try {
            URL endpoint = new URL(apiURL);
            int port = endpoint.getPort() > 0
                    ? endpoint.getPort()
                    : "https".equalsIgnoreCase(endpoint.getProtocol()) ? 443 : 80;
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(endpoint.getHost(), port), 2000);
                return true;
            }
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * SELECT ... FOR UPDATE in the process transaction holds the row lock until that transaction
     * ends. Because of the client filter, another client's id is reported as not found.
     */
    private void lockInventory() throws Exception {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = DB.prepareStatement(
                    "SELECT M_Inventory_ID FROM M_Inventory "
                            + "WHERE M_Inventory_ID=? AND AD_Client_ID=? FOR UPDATE",
                    get_TrxName());
            stmt.setInt(1, getRecord_ID());
            stmt.setInt(2, Env.getAD_Client_ID(getCtx()));
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new AdempiereException("No se encontró el inventario.");
            }
        } finally {
            DB.close(rs, stmt);
        }
    }

    /**
     * Builds a year-month-day string, padding month and day to two digits with a leading zero.
     * getMonth is 0-based and getYear counts from 1900, hence the +1 and the +1900; month index 2
     * and day 5 give "-03-05".
     */
    public String ConverDateToString(java.sql.Timestamp fecha) {
		// Formato yyyy-MM-dd

		String dateReturn = "";
		
		log.config("month"+fecha.getMonth()+"1");
		log.config("day"+fecha.getDate());
		int month = fecha.getMonth() + 1;
		int day = fecha.getDate();
		if((fecha.getMonth() + 1) < 10 && fecha.getDate() < 10){
			dateReturn = "" + (fecha.getYear() + 1900) + "-"
							+ "0" + (fecha.getMonth() + 1)  + "-"
							+ "0" + (fecha.getDate());
		}else if((fecha.getMonth() + 1) < 10 && fecha.getDate() >= 10){
			dateReturn = "" + (fecha.getYear() + 1900) + "-"
							+ "0" + (fecha.getMonth() + 1)  + "-"
							+ "" + (fecha.getDate());
		}else if((fecha.getMonth() + 1) >= 10 && fecha.getDate() < 10){
			dateReturn = "" + (fecha.getYear() + 1900) + "-"
							+ "" + (fecha.getMonth() + 1)  + "-"
							+ "0" + (fecha.getDate());
		}else{
			dateReturn = "" + (fecha.getYear() + 1900) + "-"
							+ "" + (fecha.getMonth() + 1)  + "-"
							+ "" + (fecha.getDate());
		}

		return dateReturn;

	}

    /**
     * Adds a Transporte element to the header only when hasTransportLines accepts the lines and at
     * least one transport value is present. Each sub-element is written only when its value is
     * non-empty, and Chofer only when a driver RUT or name exists.
     */
    private void addInventoryTransport(Documento doc, MInventory inventory, MInventoryLine[] lines) throws Exception {
        if (!hasTransportLines(inventory, lines)) {
            return;
        }
        String plate = inventoryTransportValue(inventory, "AJ_VehiclePlate");
        String trailer = inventoryTransportValue(inventory, "AJ_TrailerPlate");
        // Both RUTs are validated and normalised before anything is attached, so an invalid RUT
        // stops the build without a partial transport element.
        String carrierRut = normalizeRut(inventoryTransportValue(inventory, "AJ_TransporterValue"),
                "RUT Transportista");
        String driverRut = normalizeRut(inventoryTransportValue(inventory, "AJ_DriverValue"),
                "RUT Chofer");
        String driverName = inventoryTransportValue(inventory, "AJ_DriverName");
        // The timestamp columns must exist on M_Inventory; a missing one throws, whereas a missing
        // text column reads as empty.
        Timestamp departure = inventoryTransportTimestamp(inventory, "AJ_TransportDateTime");
        Timestamp arrival = inventoryTransportTimestamp(inventory, "AJ_TransportArrivalDate");
        if (plate.isEmpty() && trailer.isEmpty() && carrierRut.isEmpty()
                && driverRut.isEmpty() && driverName.isEmpty()
                && departure == null && arrival == null) {
            return;
        }
        Object transport = newXmlChild(doc.getEncabezado(), "Transporte");
        if (!plate.isEmpty()) {
            setXmlValue(transport, "Patente", plate);
        }
        if (!trailer.isEmpty()) {
            setXmlValue(transport, "PatenteCarro", trailer);
        }
        if (!carrierRut.isEmpty()) {
            setXmlValue(transport, "RUTTrans", carrierRut);
        }
        if (!driverRut.isEmpty() || !driverName.isEmpty()) {
            Object driver = newXmlChild(transport, "Chofer");
            if (!driverRut.isEmpty()) {
                setXmlValue(driver, "RUTChofer", driverRut);
            }
            if (!driverName.isEmpty()) {
                setXmlValue(driver, "NombreChofer", driverName);
            }
        }
        if (departure != null) {
            // Departure is split into an ISO date and an HH:mm:ss time, each wrapped as a library
            // DateTime of the matching type.
            LocalDateTime stored = departure.toLocalDateTime();
            setXmlValue(transport, "FchSalida",
                    new DateTime(DateTimeType.date, stored.toLocalDate().toString()));
            setXmlValue(transport, "HraSalida",
                    new DateTime(DateTimeType.time,
                            stored.toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm:ss"))));
        }
        if (arrival != null) {
            setXmlValue(transport, "FchLlegada",
                    new DateTime(DateTimeType.date, arrival.toLocalDateTime().toLocalDate().toString()));
        }
    }

    /**
     * Returns true at the first product of type Item. Service products count only when
     * isServiceTransportEnabled allows it, and lines without a product or with an unfound product
     * are skipped. A list of services only, with the setting off, returns false.
     */
    private boolean hasTransportLines(MInventory document, MInventoryLine[] lines) {
        boolean hasService = false;
        for (MInventoryLine line : lines) {
            if (line.getM_Product_ID() > 0) {
                MProduct product = MProduct.get(document.getCtx(), line.getM_Product_ID());
                if (product == null) {
                    continue;
                }
                if (MProduct.PRODUCTTYPE_Item.equals(product.getProductType())) {
                    return true;
                }
                if (MProduct.PRODUCTTYPE_Service.equals(product.getProductType())) {
                    hasService = true;
                }
            }
        }
        return hasService && isServiceTransportEnabled(document);
    }

    /**
     * Checks the active AJ_ClientDefault row of the document's organization first, then that of
     * organization 0; the first organization that has a row decides, even when its value is false.
     * More than one active row throws. A row lacking AJ_SendServiceTransport means false. A
     * Boolean value is used directly, and text counts as true only for Y or true, ignoring case.
     */
    private boolean isServiceTransportEnabled(PO document) {
        int[] organizations = document.getAD_Org_ID() == 0
                ? new int[] { 0 }
                : new int[] { document.getAD_Org_ID(), 0 };
        for (int orgId : organizations) {
            List<PO> defaults = new Query(document.getCtx(), "AJ_ClientDefault",
                    "AD_Client_ID=? AND AD_Org_ID=?", document.get_TrxName())
                    .setParameters(document.getAD_Client_ID(), orgId)
                    .setOnlyActiveRecords(true)
                    .list();
            if (defaults.size() > 1) {
                throw new AdempiereException("Existe mas de un registro activo en AJ_ClientDefault "
                        + "para AD_Org_ID=" + orgId + ". Deje un solo registro de "
                        + "predeterminados activo.");
            }
            if (defaults.isEmpty()) {
                continue;
            }
            PO settings = defaults.get(0);
            if (settings.get_ColumnIndex("AJ_SendServiceTransport") < 0) {
                return false;
            }
            Object value = settings.get_Value("AJ_SendServiceTransport");
            if (value instanceof Boolean) {
                return (Boolean) value;
            }
            String textValue = value == null ? "" : value.toString().trim();
            return "Y".equalsIgnoreCase(textValue) || "true".equalsIgnoreCase(textValue);
        }
        return false;
    }

    /**
     * Returns null for an empty value and throws when the column is missing or holds something
     * other than a Timestamp.
     */
    private Timestamp inventoryTransportTimestamp(MInventory inventory, String column) {
        if (inventory.get_ColumnIndex(column) < 0) {
            throw new AdempiereException(
                    "No existe la columna M_Inventory." + column + " en el modelo/diccionario");
        }
        Object value = inventory.get_Value(column);
        if (value == null) {
            return null;
        }
        if (!(value instanceof Timestamp)) {
            throw new AdempiereException("M_Inventory." + column + " debe ser de tipo fecha/hora");
        }
        return (Timestamp) value;
    }

    /**
     * A missing column reads as an empty string, so the optional transport columns need not exist
     * in the dictionary.
     */
    private String inventoryTransportValue(MInventory inventory, String column) {
        if (inventory.get_ColumnIndex(column) < 0) {
            return "";
        }
        return cleanTransportText(inventory.get_ValueAsString(column));
    }

    private String cleanTransportText(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Removes dots and uppercases, then requires 1 to 8 digits, a hyphen and a check digit from 0
     * to 9 or K; empty input returns empty. The check digit is modulo 11 with weights 2 to 7
     * repeating from the right. For 12.345.678-5 the sum is 138, 138 mod 11 is 6 and 11-6 gives 5,
     * which matches. A result of 11 maps to 0 and 10 maps to K; a body whose value is zero is
     * rejected.
     */
    private String normalizeRut(String raw, String label) {
        String rut = cleanTransportText(raw).replace(".", "").toUpperCase(Locale.ROOT);
        if (rut.isEmpty()) {
            return "";
        }
        if (!rut.matches("[0-9]{1,8}-[0-9K]")) {
            throw new AdempiereException(label + ": formato invalido, use numero-DV");
        }
        String body = rut.substring(0, rut.length() - 2);
        int sum = 0;
        int multiplier = 2;
        for (int i = body.length() - 1; i >= 0; i--) {
            sum += (body.charAt(i) - '0') * multiplier;
            multiplier = multiplier == 7 ? 2 : multiplier + 1;
        }
        int result = 11 - sum % 11;
        char dv = result == 11 ? '0' : result == 10 ? 'K' : (char) ('0' + result);
        if (Long.parseLong(body) == 0 || rut.charAt(rut.length() - 1) != dv) {
            throw new AdempiereException(label + ": digito verificador invalido");
        }
        return rut;
    }

    /**
     * Finds a public one-argument method named set plus the element name on the parent's class.
     * When the library class has none, the build stops with an error instead of silently dropping
     * the element.
     */
    private java.lang.reflect.Method xmlSetter(Object parent, String element) {
        for (java.lang.reflect.Method method : parent.getClass().getMethods()) {
            if (method.getName().equals("set" + element) && method.getParameterTypes().length == 1) {
                return method;
            }
        }
        throw new AdempiereException(
                "La libreria TelraNia no soporta " + parent.getClass().getSimpleName() + "/" + element
                        + ". Actualizarla con el esquema confirmado de GDExpress antes de enviar.");
    }

    /**
     * Creates the child from the setter's parameter type through its no-argument constructor,
     * attaches it to the parent and returns it for further setters.
     */
    private Object newXmlChild(Object parent, String element) throws Exception {
        java.lang.reflect.Method setter = xmlSetter(parent, element);
        Object child = setter.getParameterTypes()[0].getDeclaredConstructor().newInstance();
        setter.invoke(parent, child);
        return child;
    }

    /**
     * Checks the value against the setter's parameter type before calling. An exception thrown
     * inside the setter is rethrown with its cause's message, or with the wrapper's text when
     * there is no cause.
     */
    private void setXmlValue(Object parent, String element, Object value) throws Exception {
        java.lang.reflect.Method setter = xmlSetter(parent, element);
        if (!setter.getParameterTypes()[0].isInstance(value)) {
            throw new AdempiereException("Tipo XML incompatible para " + element
                    + ". Revisar el esquema de la libreria TelraNia.");
        }
        try {
            setter.invoke(parent, value);
        } catch (InvocationTargetException e) {
            throw new AdempiereException(
                    "Valor XML invalido en " + element + ": "
                            + (e.getCause() == null ? e.toString() : e.getCause().getMessage()));
        }
    }
}
