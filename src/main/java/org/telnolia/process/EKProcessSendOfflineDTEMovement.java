/*
 * Sends an inventory movement as an SII electronic document (DTE) through the GDExpress/DTEBox
 * client, reusing a TED stamp already stored on the movement. doIt locks the movement row and
 * checks that AJ_OfflineStatus and AJ_OfflineTED agree. It has
 * EKProcessGenerateOfflineDTEMovement.ensureTed provide the TED, probes the endpoint, then calls
 * sendDte. sendDte builds the document with buildDte (which adds transport data through reflection
 * helpers), sends it with the stored TED and compares the returned TED with sameTed. The outcome
 * is written back as status "S" (sent) or "E" (failed or uncertain); "P" (pending with a TED) is
 * the only state that is allowed to send.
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
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilderFactory;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MBPartner;
import org.compiere.model.MBPartnerLocation;
import org.compiere.model.MCity;
import org.compiere.model.MDocType;
import org.compiere.model.MMovement;
import org.compiere.model.MMovementLine;
import org.compiere.model.MOrg;
import org.compiere.model.MProduct;
import org.compiere.model.MSysConfig;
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

public class EKProcessSendOfflineDTEMovement extends SvrProcess {

	/**
	 * Set by doIt before sendDte and isServiceReachable run; both read them, so neither works
	 * before doIt has filled them.
	 */
	private String apiURL, apiAuth, ambiente, offlineTed;

	protected void prepare() {
	}

	protected String doIt() throws Exception {

		// A record ID of zero or less means the process was not started from a saved movement.
		if (getRecord_ID() <= 0) {
			throw new AdempiereException("Ejecute el proceso desde un movimiento guardado.");
		}
		// Taken before the status is read: the FOR UPDATE row lock lasts until the process
		// transaction ends, so a second run on the same movement waits instead of sending twice.
		lockMovement();
		MMovement mov = new MMovement(getCtx(), getRecord_ID(), get_TrxName());
		if (mov.get_ID() <= 0 || mov.getAD_Client_ID() != Env.getAD_Client_ID(getCtx())) {
			throw new AdempiereException("Movimiento inexistente o de otro cliente.");
		}
		String status = mov.get_ValueAsString("AJ_OfflineStatus");
		// "S" means the document was already accepted; the folio is never resent, and only XML
		// recovery runs, with no connection settings passed.
		if ("S".equals(status)) {
			return "DTE ya enviado; no se reenvió el folio " + mov.getDocumentNo() + ". "
					+ GDExpressOfflineXmlRecovery.recover(mov, mov.getDocumentNo(), mov.getC_DocType_ID(), null, null,
							null);
		}
		// "E" marks an uncertain or failed earlier send; retrying could duplicate the folio, so
		// the process refuses.
		if ("E".equals(status)) {
			throw new AdempiereException("Resultado anterior incierto; consulte GDExpress antes de reintentar.");
		}
		String saved = mov.get_ValueAsString("AJ_OfflineTED");
		// The two checks below keep the rule that a stored TED exists exactly when the status is
		// "P"; any other mix stops for manual review.
		boolean generatedNow = saved == null || saved.trim().isEmpty();
		if (generatedNow && "P".equals(status)) {
			throw new AdempiereException("Estado pendiente sin TED; revise el movimiento.");
		}
		if (!generatedNow && !"P".equals(status)) {
			throw new AdempiereException("Existe TED sin estado pendiente; revise el movimiento.");
		}
		// The movement is reloaded afterwards so that values ensureTed saved in this transaction
		// are read, not the stale copy.
		new EKProcessGenerateOfflineDTEMovement().ensureTed(mov.get_ID(), getCtx(), get_TrxName());
		mov = new MMovement(getCtx(), getRecord_ID(), get_TrxName());
		offlineTed = mov.get_ValueAsString("AJ_OfflineTED");
		// Post-condition before any network work: TED text, a CAF reference and pending status
		// must all be present.
		if (offlineTed == null || offlineTed.trim().isEmpty() || mov.get_ValueAsInt("AJ_OfflineCAF_ID") <= 0
				|| !"P".equals(mov.get_ValueAsString("AJ_OfflineStatus"))) {
			throw new AdempiereException("Falta TED, CAF o estado pendiente en el movimiento.");
		}
		apiURL = MSysConfig.getValue("DTEBoxServer", "http://203.0.113.10/api/Core.svc/Core");
		apiAuth = MSysConfig.getValue("DTEBoxPass", "");
		ambiente = MOrg.get(getCtx(), mov.getAD_Org_ID()).get_ValueAsString("AJ_DTEBoxEnvironment");
		// Missing settings return a message instead of failing, leaving status "P" so the process
		// can simply be run again later.
		if (apiURL == null || apiURL.trim().isEmpty() || apiAuth == null || apiAuth.trim().isEmpty()
				|| ambiente == null || ambiente.trim().isEmpty()) {
			return "TED guardado; envío pendiente por falta de configuración GDExpress.";
		}
		// Returning here also leaves status "P"; nothing has been sent, so a later retry is
		// allowed.
		if (!isServiceReachable()) {
			return "TED " + (generatedNow ? "generado y guardado" : "conservado")
					+ "; envío pendiente por falta de conexión. Folio " + mov.getDocumentNo();
		}
		String result = sendDte(mov);
		// XML recovery runs only when sendDte recorded success; on "E" the message from markError
		// is returned alone.
		if ("S".equals(mov.get_ValueAsString("AJ_OfflineStatus"))) {
			result += " " + GDExpressOfflineXmlRecovery.recover(mov, mov.getDocumentNo(), mov.getC_DocType_ID(), apiURL,
					apiAuth, ambiente);
		}
		return result;
	}

	/**
	 * Builds the full document tree from the movement, its organization, optional business partner
	 * and lines. Amounts are fixed (totals 1, 1, 0; each line priced 1) whatever the quantities.
	 * It may throw for an unknown SII code, a non-numeric folio or activity code, a partner
	 * without a location, or invalid transport data.
	 */
	public DTE buildDte(MMovement mov) throws Exception {
		DTE dte = new DTE();
		dte.setDTE_Choice(new DTE_Choice());

		MOrg org = MOrg.get(mov.getCtx(), mov.getAD_Org_ID());

		MDocType docType = new MDocType(mov.getCtx(), mov.getC_DocType_ID(), mov.get_TrxName());

		// Documento
		dte.getDTE_Choice().setDocumento(new Documento());
		Documento doc = dte.getDTE_Choice().getDocumento();

		// Encabezado
		doc.setEncabezado(new Encabezado());

		// IdDoc
		IdDoc idDoc = new IdDoc();
		// Only codes 33, 34, 56, 61 and 52 map to a DTE type; any other code stops the build.
		if (docType.get_ValueAsString("EK_SIICode").compareTo("33") == 0)
			idDoc.setTipoDTE(DTEType.n33);
		else if (docType.get_ValueAsString("EK_SIICode").compareTo("34") == 0)
			idDoc.setTipoDTE(DTEType.n34);
		else if (docType.get_ValueAsString("EK_SIICode").compareTo("56") == 0)
			idDoc.setTipoDTE(DTEType.n56);
		else if (docType.get_ValueAsString("EK_SIICode").compareTo("61") == 0)
			idDoc.setTipoDTE(DTEType.n61);
		else if (docType.get_ValueAsString("EK_SIICode").compareTo("52") == 0)
			idDoc.setTipoDTE(DTEType.n52);
		else
			throw new AdempiereException("Codigo SII no presente en tipo de documento");
		/**
		 * Tabla de Tipo de Dcoumento dentro del SII donde: 33 Factura Electrónica 34
		 * Factura No Afecta o Exenta Electrónica 56 Nota de Débito Electrónica 61 Nota
		 * de Crédito Electrónica 52 Guía de Despacho Electrónica
		 */
		idDoc.setFolio(BigInteger.valueOf(Integer.parseInt(mov.getDocumentNo())));
		// Fecha de emision segun la fecha del movimiento
		idDoc.setFchEmis(new DateTime(DateTimeType.date, ConverDateToString(mov.getMovementDate())));
		// The presence of a business partner chooses transfer indicator n6 instead of n5; the
		// dispatch type is n2 in both cases.
		boolean isBPSet = mov.getC_BPartner_ID() > 0;
		IdDoc_IndTraslado indTraslado = IdDoc_IndTraslado.n5;
		if (isBPSet) {
			indTraslado = IdDoc_IndTraslado.n6;
		}
		idDoc.setTipoDespacho(IdDoc_TipoDespacho.n2);
		idDoc.setIndTraslado(indTraslado);

		doc.getEncabezado().setIdDoc(idDoc);

		// Emisor
		Emisor emisor = new Emisor();
		emisor.setRUTEmisor((String) org.get_Value("EK_Value"));
		// The business name comes from the description, but a blank or one-character one falls
		// back to the org name; a description of " A " trims to "A", length 1, so the name is
		// used.
		String nameRzn = org.getDescription();
		if(nameRzn == null)
			nameRzn = " ";
		nameRzn = nameRzn.trim();
		if(nameRzn.length() < 2)
			nameRzn = org.getName();
		
		emisor.setRznSoc(nameRzn);

		// Quotes are removed from the business type text before it goes into the XML.
		String giroEmisStr = (String) org.get_Value("EK_BusinessType");
		giroEmisStr = giroEmisStr.replace("'", "");
		giroEmisStr = giroEmisStr.replace("\"", "");
		emisor.setGiroEmis(giroEmisStr);

		// The activity code must parse as an integer, so a non-numeric value throws
		// NumberFormatException.
		emisor.getActeco().add(BigInteger.valueOf(Integer.parseInt((String) org.get_Value("EK_EconomicActivityCode"))));
		emisor.setDirOrigen((String) org.get_Value("EK_Address"));
		emisor.setCmnaOrigen((String) org.get_Value("EK_Commune"));
		emisor.setCiudadOrigen((String) org.get_Value("EK_City"));
		if (mov.getSalesRep_ID() > 0)
			emisor.setCdgVendedor(mov.getSalesRep().getName());
		doc.getEncabezado().setEmisor(emisor);

		// Receptor
		String rutRecep = (String) org.get_Value("EK_Value");
		// Without a partner the receiver mirrors the issuer: same RUT, name, address, commune,
		// city and business type.
		String RznSocRecepStr = nameRzn;
		String dirRecepStr = (String) org.get_Value("EK_Address");
		String strContacto = mov.getSalesRep_ID() > 0 ? mov.getSalesRep().getName() : "";
		String CmnaRecepStr = (String) org.get_Value("EK_Commune");
		String ciudadTxt = (String) org.get_Value("EK_City");
		String giroRecep = (String) org.get_Value("EK_BusinessType");
		if (isBPSet) {
			// A partner movement needs a partner location, because the receiver address, phone and
			// commune come from it.
			if (mov.getC_BPartner_Location_ID() <= 0) {
				throw new AdempiereUserError("Socio sin direccion de referencia definida.");
			}
			MBPartner BP = new MBPartner(mov.getCtx(), mov.getC_BPartner_ID(), mov.get_TrxName());
			MBPartnerLocation bloc = new MBPartnerLocation(mov.getCtx(), mov.getC_BPartner_Location_ID(),
					mov.get_TrxName());
			rutRecep = BP.getValue();
			RznSocRecepStr = BP.getName();
			dirRecepStr = bloc.get_ValueAsString("Address1");
			strContacto = bloc.get_ValueAsString("Phone");
			// Without a city on the location, the commune keeps the organization's commune.
			if (bloc.get_ValueAsInt("C_City_ID") > 0) {
				MCity dCity = new MCity(mov.getCtx(), bloc.get_ValueAsInt("C_City_ID"), mov.get_TrxName());
				CmnaRecepStr = dCity.getName();
			}
			// The city copies the commune, except for region ID 1000002, which gives "Santiago".
			ciudadTxt = CmnaRecepStr;
			int regionId = bloc.get_ValueAsInt("C_Region_ID");
			if (regionId == 1000002)
				ciudadTxt = "Santiago";
			// A partner without a business type sends an empty string, not the issuer's value.
			if (BP.get_Value("EK_BusinessType") != null)
				giroRecep = (String) BP.get_Value("EK_BusinessType");
			else
				giroRecep = "";
		}
		Receptor receptor = new Receptor();
		receptor.setRUTRecep(rutRecep);
		receptor.setRznSocRecep(RznSocRecepStr);
		// The receiver name is cleaned of quotes after the first set; the set that follows
		// replaces it with the cleaned text.
		RznSocRecepStr = RznSocRecepStr.replace("'", "");
		RznSocRecepStr = RznSocRecepStr.replace("\"", "");

		receptor.setRznSocRecep(RznSocRecepStr);
		dirRecepStr = dirRecepStr.replace("'", "");
		dirRecepStr = dirRecepStr.replace("\"", "");
		receptor.setDirRecep(dirRecepStr);
		receptor.setCmnaRecep(CmnaRecepStr);
		// A null city falls back to "Santiago".
		receptor.setCiudadRecep(ciudadTxt != null ? ciudadTxt : "Santiago");
		receptor.setGiroRecep(giroRecep);
		receptor.setContacto(strContacto);
		doc.getEncabezado().setReceptor(receptor);

		// Totales
		Totales totales = new Totales();
		// Totals are constant: total 1, net 1, tax 0.
		totales.setMntTotal(new BigInteger("1"));
		totales.setMntNeto(new BigInteger("1"));
		totales.setIVA(new BigInteger("0"));
		doc.getEncabezado().setTotales(totales);
		
		// Seccion de Detalle
		MMovementLine[] mLines = mov.getLines(false);
		// Transport data goes into the header before the detail lines; it is added only when
		// hasTransportLines allows it.
		addMovementTransport(doc, mov, mLines);
		// lineInvoice counts only product lines, so NroLinDet runs 1, 2, 3 even when lines without
		// a product sit between them.
		int lineInvoice = 0;
		int lineDiscount = 0;

		for (int i = 0; i < mLines.length; i++) {
			MMovementLine mLine = mLines[i];
			// Lines without a product produce no detail entry.
			if (mLine.getM_Product_ID() > 0) {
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
				det.setQtyItem(mLine.getMovementQty());
				// Price and amount per line are fixed at 1; the real movement quantity is the only
				// numeric value sent.
				det.setPrcItem(Env.ONE);
				det.setMontoItem(new BigInteger("1"));
				// A missing line description is sent as a single space.
				det.setDscItem(mLine.getDescription() == null ? " " : mLine.getDescription());
				String unmdItemStr = "";
				if (mLine.getM_Product_ID() > 0)
					unmdItemStr = mLine.getM_Product().getC_UOM().getUOMSymbol();
				else
					unmdItemStr = "UN";
				// A product whose UOM has no symbol is sent with unit "UN".
				if (unmdItemStr == null)
					unmdItemStr = "UN";
				det.setUnmdItem(unmdItemStr);
				doc.getDetalle().add(det);
			}

		}

		/**
		 * PERSONALIZADOS
		 */
		Personalizados personalizados = new Personalizados();
		// The custom section is always attached; its Notas field is added only when the movement
		// has a description.
		dte.setPersonalizados(personalizados);
		if (mov.getDescription() != null) {
			personalizados.setDocPersonalizado(new DocPersonalizado());
			CampoString campoString = new CampoString();
			campoString.setName("Notas");
			campoString.setPrimitiveValue(mov.getDescription());
			personalizados.getDocPersonalizado().getCampoString().add(campoString);
		}

		return dte;
	}

	/**
	 * Sends the built document and records the outcome. requestStarted separates failures before
	 * the call (build or client setup), which leave status "P" for a retry, from failures after
	 * it, which mark "E" because the server may already hold the folio.
	 */
	private String sendDte(MMovement mov) {
		boolean requestStarted = false;
		try {
			DTE dte = buildDte(mov);
			Servicio service = new Servicio(apiURL, apiAuth);
			requestStarted = true;
			// The stored TED is passed so the service uses it instead of stamping a new one; the
			// other arguments are passed unchanged.
			ResultadoEnvioDocumento result = service.EnviarDocumento(dte, ambiente, "2014-08-22", 80, 1, offlineTed);
			// A missing result can't prove the folio was not registered, so it is recorded as
			// uncertain.
			if (result == null || result.getResultadoServicio() == null) {
				return markError(mov, "GDExpress no entregó resultado. Consulte el folio antes de reintentar.");
			}
			// A non-zero Estado is treated as a rejection and recorded with the service's
			// description.
			if (result.getResultadoServicio().getEstado() != 0) {
				return markError(mov,
						"GDExpress rechazó el DTE: " + result.getResultadoServicio().getDescripcion());
			}
			if (result.getTED() == null || result.getTED().trim().isEmpty()) {
				return markError(mov,
						"GDExpress aceptó el DTE pero no devolvió TED. Consulte el XML; no reintente.");
			}
			// A TED that won't parse, or has a root other than TED, throws here; the catch marks
			// "E" because requestStarted is already true.
			if (!sameTed(offlineTed, result.getTED())) {
				return markError(mov,
						"GDExpress aceptó el DTE pero devolvió otro TED. Consulte el XML; no reintente.");
			}
			// This is the only path that writes "S", and only after the returned TED matches the
			// stored one.
			mov.set_CustomColumn("AJ_OfflineStatus", "S");
			mov.set_CustomColumn("AJ_DescriptionGDE", "DTE offline enviado con el TED original");
			mov.saveEx(get_TrxName());
			return "DTE enviado con el TED guardado. Folio " + mov.getDocumentNo();
		} catch (Exception ex) {
			if (!requestStarted) {
				log.log(Level.WARNING,
					"TED guardado; no se inició el envío del movimiento " + mov.get_ID(), ex);
				return "TED guardado y pendiente; no se envió el DTE: " + ex.getMessage();
			}
			log.log(Level.SEVERE, "Envío incierto del movimiento " + mov.get_ID(), ex);
			return markError(mov,
					"Resultado de envío incierto. Consulte GDExpress antes de reintentar: " + ex.getMessage());
		}
	}

	/**
	 * Records status "E" and the message, truncated to 200 characters for the column; a
	 * 250-character message stores its first 200 and returns the full text.
	 */
	private String markError(MMovement mov, String message) {
		mov.set_CustomColumn("AJ_OfflineStatus", "E");
		mov.set_CustomColumn("AJ_DescriptionGDE", message.length() > 200 ? message.substring(0, 200) : message);
		mov.saveEx(get_TrxName());
		return message;
	}

	/**
	 * Compares the two TEDs as XML structures, not as strings. DOCTYPE declarations are refused
	 * and external entities are disabled, so response text can't pull in outside content.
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
	 * Requires a root element whose local name is TED, whatever its prefix; anything else throws.
	 */
	private Node parseTed(DocumentBuilderFactory factory, String xml) throws Exception {
		Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		if (!"TED".equals(doc.getDocumentElement().getLocalName())) {
			throw new AdempiereException("La respuesta no contiene la raíz TED.");
		}
		return doc.getDocumentElement();
	}

	/**
	 * Equal means the same local names, the same non-namespace attributes and the same element
	 * children in order, compared recursively. Text is compared only at leaf elements, so text
	 * beside child elements is ignored.
	 */
	private boolean sameXmlNode(Node a, Node b) {
		if (!a.getLocalName().equals(b.getLocalName())) {
			return false;
		}
		java.util.Map<String,String> attrsA = xmlAttributes(a);
		if (!attrsA.equals(xmlAttributes(b))) {
			return false;
		}
		java.util.List<Node> childrenA = xmlChildren(a);
		java.util.List<Node> childrenB = xmlChildren(b);
		if (childrenA.size() != childrenB.size()) {
			return false;
		}
		if (childrenA.isEmpty()) {
			String valueA = a.getTextContent();
			String valueB = b.getTextContent();
			// Base64 values (signature, key modulus/exponent) may be wrapped differently
			if ("FRMT".equals(a.getLocalName()) || "FRMA".equals(a.getLocalName())
					|| "M".equals(a.getLocalName()) || "E".equals(a.getLocalName())) {
				// For these leaves all whitespace is dropped, so "AB\nCD" equals "ABCD".
				return valueA.replaceAll("\\s+", "").equals(valueB.replaceAll("\\s+", ""));
			}
			// Other leaves must match exactly, including surrounding whitespace.
			return valueA.equals(valueB);
		}
		for (int i = 0; i < childrenA.size(); i++) {
			if (!sameXmlNode(childrenA.get(i), childrenB.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns only element children; text, comments and processing instructions are skipped, so
	 * indentation doesn't change the count.
	 */
	private java.util.List<Node> xmlChildren(Node node) {
		java.util.List<Node> children = new java.util.ArrayList<Node>();
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				children.add(child);
			}
		}
		return children;
	}

	/**
	 * A TreeMap makes attribute order irrelevant, and xmlns declarations are excluded, so
	 * different prefix declarations still compare equal.
	 */
	private java.util.Map<String,String> xmlAttributes(Node node) {
		java.util.Map<String,String> values = new java.util.TreeMap<String,String>();
		NamedNodeMap attributes = node.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node attr = attributes.item(i);
			if (!"http://www.w3.org/2000/xmlns/".equals(attr.getNamespaceURI())) {
				values.put(attr.getLocalName() == null ? attr.getNodeName() : attr.getLocalName(),
						attr.getNodeValue());
			}
		}
		return values;
	}

	/**
	 * Checks only that a TCP connection opens within 2000 ms. The port defaults to 443 for https
	 * and 80 otherwise, and any exception, including a malformed URL, counts as unreachable.
	 */
	private boolean isServiceReachable() {
		try {
			java.net.URL endpoint = new java.net.URL(apiURL);
			int port = endpoint.getPort() > 0 ? endpoint.getPort()
					: "https".equalsIgnoreCase(endpoint.getProtocol()) ? 443 : 80;
			try (java.net.Socket socket = new java.net.Socket()) {
				socket.connect(new java.net.InetSocketAddress(endpoint.getHost(), port), 2000);
			}
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Locks the movement row for the current transaction and also fails when the row belongs to
	 * another client.
	 */
	private void lockMovement() throws Exception {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = DB.prepareStatement(
					"SELECT M_Movement_ID FROM M_Movement WHERE M_Movement_ID=? AND AD_Client_ID=? FOR UPDATE",
					get_TrxName());
			stmt.setInt(1, getRecord_ID());
			stmt.setInt(2, Env.getAD_Client_ID(getCtx()));
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new AdempiereException("No se encontró el movimiento.");
			}
		} finally {
			DB.close(rs, stmt);
		}
	}

	/**
	 * Formats the timestamp as yyyy-MM-dd with the deprecated field getters, in the JVM default
	 * time zone. Month index 2 and day 5 take the first branch and give "-03-05" after the year.
	 */
	public String ConverDateToString(Timestamp fecha) {
		String dateReturn = "";
		log.config("month" + fecha.getMonth() + 1);
		log.config("day" + fecha.getDate());
		int month = fecha.getMonth() + 1;
		int day = fecha.getDate();

		if (fecha.getMonth() + 1 < 10 && fecha.getDate() < 10) {
			dateReturn = (fecha.getYear() + 1900) + "-0" + (fecha.getMonth() + 1) + "-0" + fecha.getDate();

		} else if (fecha.getMonth() + 1 < 10 && fecha.getDate() >= 10) {
			dateReturn = (fecha.getYear() + 1900) + "-0" + (fecha.getMonth() + 1) + "-" + fecha.getDate();

		} else if (fecha.getMonth() + 1 >= 10 && fecha.getDate() < 10) {
			dateReturn = (fecha.getYear() + 1900) + "-" + (fecha.getMonth() + 1) + "-0" + fecha.getDate();
		} else {
			dateReturn = (fecha.getYear() + 1900) + "-" + (fecha.getMonth() + 1) + "-" + fecha.getDate();
		}
		return dateReturn;
	}

	/**
	 * Adds the Transporte header block only when the lines call for it and at least one transport
	 * field has a value. The Chofer sub-block appears only with a driver RUT or name. Departure
	 * gives both date and HH:mm:ss time; arrival gives only a date.
	 */
	private void addMovementTransport(Documento doc, MMovement movement, MMovementLine[] lines) throws Exception {
		if (!hasTransportLines(movement, lines)) {
			return;
		}
		String plate = movementTransportValue(movement, "AJ_VehiclePlate");
		String trailer = movementTransportValue(movement, "AJ_TrailerPlate");
		// RUTs are checked here, so a wrong check digit stops the whole build before sending.
		String carrierRut = normalizeRut(movementTransportValue(movement, "AJ_TransporterValue"),
				"RUT Transportista");
		String driverRut = normalizeRut(movementTransportValue(movement, "AJ_DriverValue"), "RUT Chofer");
		String driverName = movementTransportValue(movement, "AJ_DriverName");
		Timestamp departure = movementTimestamp(movement, "AJ_TransportDateTime");
		Timestamp arrival = movementTimestamp(movement, "AJ_TransportArrivalDate");
		if (plate.isEmpty() && trailer.isEmpty() && carrierRut.isEmpty() && driverRut.isEmpty()
				&& driverName.isEmpty() && departure == null && arrival == null) {
			return;
		}

		// Created through reflection, so a TelraNia library without this element fails with a
		// clear message instead of a compile error.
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
			LocalDateTime stored = departure.toLocalDateTime();
			setXmlValue(transport, "FchSalida",
					new DateTime(DateTimeType.date, stored.toLocalDate().toString()));
			setXmlValue(transport, "HraSalida", new DateTime(DateTimeType.time,
					stored.toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm:ss"))));
		}
		if (arrival != null) {
			setXmlValue(transport, "FchLlegada",
					new DateTime(DateTimeType.date, arrival.toLocalDateTime().toLocalDate().toString()));
		}
	}

	/**
	 * Any stock item line returns true at once. Service lines count only when configuration
	 * enables them, and lines without a product or with an unloadable product are ignored.
	 */
	private boolean hasTransportLines(MMovement document, MMovementLine[] lines) {
		boolean hasService = false;
		for (MMovementLine line : lines) {
			if (line.getM_Product_ID() <= 0) {
				continue;
			}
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
		return hasService && isServiceTransportEnabled(document);
	}

	/**
	 * Looks for the organization's own active AJ_ClientDefault record first, then the org-0
	 * record; the first level with a record decides. More than one active record at a level
	 * throws, and a missing column means disabled.
	 */
	private boolean isServiceTransportEnabled(PO document) {
		int[] organizations = document.getAD_Org_ID() == 0 ? new int[] { 0 }
				: new int[] { document.getAD_Org_ID(), 0 };
		for (int orgId : organizations) {
			java.util.List<PO> defaults = new Query(document.getCtx(), "AJ_ClientDefault",
					"AD_Client_ID=? AND AD_Org_ID=?", document.get_TrxName())
					.setParameters(document.getAD_Client_ID(), orgId)
					.setOnlyActiveRecords(true)
					.list();
			if (defaults.size() > 1) {
				throw new AdempiereException(
						"Existe mas de un registro activo en AJ_ClientDefault para AD_Org_ID="
								+ orgId + ". Deje un solo registro de predeterminados activo.");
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
				return ((Boolean) value).booleanValue();
			}
			String textValue = value == null ? "" : value.toString().trim();
			// Text settings count as enabled only for "Y" or "true", in any case.
			return "Y".equalsIgnoreCase(textValue) || "true".equalsIgnoreCase(textValue);
		}
		return false;
	}

	/**
	 * Unlike text fields, a missing date column is a configuration error and throws; a
	 * non-timestamp value also throws, while null means not provided.
	 */
	private Timestamp movementTimestamp(MMovement movement, String column) {
		if (movement.get_ColumnIndex(column) < 0) {
			throw new AdempiereException("No existe la columna M_Movement." + column + " en el modelo/diccionario");
		}
		Object value = movement.get_Value(column);
		if (value == null) {
			return null;
		}
		if (!(value instanceof Timestamp)) {
			throw new AdempiereException("M_Movement." + column + " debe ser de tipo fecha/hora");
		}
		return (Timestamp) value;
	}

	/**
	 * A missing column yields "" so an absent text field simply leaves its element out.
	 */
	private String movementTransportValue(MMovement movement, String column) {
		if (movement.get_ColumnIndex(column) < 0) {
			return "";
		}
		return cleanTransportText(movement.get_ValueAsString(column));
	}

	private String cleanTransportText(String value) {
		return value == null ? "" : value.trim();
	}

	/**
	 * Removes dots, uppercases and checks the modulo-11 digit; for body 12345678 the weights
	 * 2,3,4,5,6,7,2,3 from the right give sum 138, 138 % 11 = 6, 11 - 6 = 5, so "12.345.678-5"
	 * returns "12345678-5".
	 */
	private String normalizeRut(String raw, String label) {
		String rut = cleanTransportText(raw).replace(".", "").toUpperCase(Locale.ROOT);
		if (rut.isEmpty()) {
			return "";
		}
		if (!rut.matches("[0-9]{1,8}-[0-9K]")) {
			throw new AdempiereException(label + ": formato invalido, use numero-DV");
		}
		// Modulo 11 check digit
		String body = rut.substring(0, rut.length() - 2);
		int sum = 0;
		int multiplier = 2;
		for (int i = body.length() - 1; i >= 0; i--) {
			sum += (body.charAt(i) - '0') * multiplier;
			multiplier = multiplier == 7 ? 2 : multiplier + 1;
		}
		int result = 11 - (sum % 11);
		// A result of 11 maps to '0' and 10 maps to 'K'.
		char dv = result == 11 ? '0' : result == 10 ? 'K' : (char) ('0' + result);
		// A body that is all zeros is rejected even when its digit matches.
		if (Long.parseLong(body) == 0 || rut.charAt(rut.length() - 1) != dv) {
			throw new AdempiereException(label + ": digito verificador invalido");
		}
		return rut;
	}

	/**
	 * Takes the first public one-argument method named "set" plus the element name; getMethods
	 * gives no fixed order, so with overloads the choice is not predictable.
	 */
	private Method xmlSetter(Object parent, String element) {
		for (Method method : parent.getClass().getMethods()) {
			if (method.getName().equals("set" + element) && method.getParameterTypes().length == 1) {
				return method;
			}
		}
		throw new AdempiereException("La libreria TelraNia no soporta "
				+ parent.getClass().getSimpleName() + "/" + element
				+ ". Actualizarla con el esquema confirmado de GDExpress antes de enviar.");
	}

	/**
	 * Creates the setter's parameter type through its no-argument constructor, attaches it to the
	 * parent and returns it, so nested elements can be filled.
	 */
	private Object newXmlChild(Object parent, String element) throws Exception {
		Method setter = xmlSetter(parent, element);
		Object child = setter.getParameterTypes()[0].getDeclaredConstructor().newInstance();
		setter.invoke(parent, child);
		return child;
	}

	private void setXmlValue(Object parent, String element, Object value) throws Exception {
		Method setter = xmlSetter(parent, element);
		// Types are checked before the call so a mismatch gives a schema message instead of an
		// IllegalArgumentException.
		if (!setter.getParameterTypes()[0].isInstance(value)) {
			throw new AdempiereException("Tipo XML incompatible para " + element
					+ ". Revisar el esquema de la libreria TelraNia.");
		}
		try {
			setter.invoke(parent, value);
		} catch (java.lang.reflect.InvocationTargetException e) {
			throw new AdempiereException("Valor XML invalido en " + element + ": "
					+ (e.getCause() == null ? e.toString() : e.getCause().getMessage()));
		}
	}

}
