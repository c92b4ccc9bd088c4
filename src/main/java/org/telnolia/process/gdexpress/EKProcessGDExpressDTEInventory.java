/*
 * Builds an electronic tax document from an inventory record, sends it through the `Servicio`
 * client, and saves the service's answer on the inventory. `doIt` fills `apiURL`, `apiAuth` and
 * `ambiente` from system configuration and the organization, then calls `CreateXML`, so
 * `CreateXML` depends on that call happening first. `CreateXML` sets the document type from the
 * document type's SII code. It takes the emitter from organization columns, and the receiver from
 * the organization itself or from the inventory's business partner. It adds one detail line per
 * inventory line that has a product. Any failure is caught and returned as text instead of being
 * thrown.
 */
package org.telnolia.process.gdexpress;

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
import org.compiere.model.MInventory;
import org.compiere.model.MInventoryLine;
import org.compiere.model.MOrg;
import org.compiere.model.MSysConfig;
import org.compiere.model.MUser;
import org.compiere.process.SvrProcess;
import org.compiere.util.AdempiereUserError;
import org.compiere.util.Env;

public class EKProcessGDExpressDTEInventory extends SvrProcess {

	/**
	 * Context taken in `prepare`; used to load the inventory and the sales representative.
	 */
	private Properties m_ctx;

	/**
	 * Id of the inventory record the process was started on.
	 */
	private int p_M_Inventory_ID = 0;

	public String urlPdf = "";

	/**
	 * Set in `doIt` and read by `CreateXML`; empty until `doIt` runs.
	 */
	private String apiURL = "";

	private String apiAuth = "";

	/**
	 * Null until `doIt` reads the organization column; then passed as-is to the service.
	 */
	private String ambiente;

	@Override
	protected void prepare() {
		p_M_Inventory_ID = getRecord_ID();
		m_ctx = Env.getCtx();

	}

	@Override
	protected String doIt() throws Exception {
		MInventory inv = new MInventory(m_ctx, p_M_Inventory_ID, get_TrxName());
		MOrg org = new MOrg(getCtx(), inv.getAD_Org_ID(), get_TrxName());
		String msg = "";
		// The system configuration value is used when present; otherwise the literal default
		// applies.
		apiURL = MSysConfig.getValue("DTEBoxServer",
				"http://203.0.113.14/api/Core.svc/Core");
		apiAuth = MSysConfig.getValue("DTEBoxPass",
				"YOUR_DTEBOX_API_KEY");
		ambiente = org.get_ValueAsString("AJ_DTEBoxEnvironment");

		// `CreateXML` catches its own exceptions, so failures reach the caller as part of this
		// message and not as an exception.
		msg = CreateXML(inv);

		return msg;
	}

	/**
	 * Builds the document, sends it, and writes the outcome into the `AJ_DescriptionGDE` column of
	 * `inv`. Returns `Procesado <outcome> - <TED> - <PDF417>`. The last two parts stay empty
	 * unless the service reports state 0.
	 */
	public String CreateXML(MInventory inv) {

		String error = "";
		String ted = "";
		String pdf417 = "";

		try {

			DTEDefType dte = new DTEDefType();
			dte.setDTE_Choice(new DTE_Choice());

			// INFO des emisor
			MOrg org = MOrg.get(inv.getCtx(), inv.getAD_Org_ID());
			MDocType docType = new MDocType(inv.getCtx(),
					inv.getC_DocType_ID(), inv.get_TrxName());

			dte.getDTE_Choice().setDocumento(new Documento());
			Documento doc = dte.getDTE_Choice().getDocumento();
			doc.setEncabezado(new Encabezado());
			IdDoc idDoc = new IdDoc();

			// Only SII codes 33, 34, 56, 61 and 52 are accepted. Any other value, including an
			// empty one, throws, and the catch at the end turns that into the returned message.
			if (docType.get_ValueAsString("EK_SIICode").compareTo("33") == 0) {
				idDoc.setTipoDTE(DTEType.n33);
			} else if (docType.get_ValueAsString("EK_SIICode").compareTo("34") == 0) {
				idDoc.setTipoDTE(DTEType.n34);
			} else if (docType.get_ValueAsString("EK_SIICode").compareTo("56") == 0) {
				idDoc.setTipoDTE(DTEType.n56);
			} else if (docType.get_ValueAsString("EK_SIICode").compareTo("61") == 0) {
				idDoc.setTipoDTE(DTEType.n61);
			} else if (docType.get_ValueAsString("EK_SIICode").compareTo("52") == 0) {
				idDoc.setTipoDTE(DTEType.n52);
			} else {
				throw new AdempiereException(
						"Codigo SII no presente en tipo de documento");
			}

			// The folio is the document number parsed as an `int`. A non-numeric number, or one
			// beyond `int` range, throws and ends the build before anything is sent.
			idDoc.setFolio(BigInteger.valueOf(Integer.parseInt((inv
					.getDocumentNo()))));
			idDoc.setFchEmis(new DateTime(DateTimeType.date, ConverDateToString(inv.getMovementDate())));

			// With no business partner the transfer indicator stays `n5`; with one it becomes
			// `n6`. The dispatch type is `n2` in both cases.
			boolean isBPSet = inv.get_ValueAsInt("C_BPartner_ID") > 0;
			IdDoc_IndTraslado indTraslado = IdDoc_IndTraslado.n5; 

					if (isBPSet) {
						indTraslado = IdDoc_IndTraslado.n6; 
					}

					idDoc.setTipoDespacho(IdDoc_TipoDespacho.n2);
					idDoc.setIndTraslado(indTraslado);

			doc.getEncabezado().setIdDoc(idDoc);

			Emisor emisor = new Emisor();

			emisor.setRUTEmisor((String) org.get_Value("EK_Value"));

			// A null description becomes `" "` and trims to `""`. Any result shorter than 2
			// characters falls back to the organization name.
			String nameRzn = org.getDescription();
			if (nameRzn == null)
				nameRzn = " ";
			nameRzn = nameRzn.trim();
			if (nameRzn.length() < 2) {
				nameRzn = org.getName();
			}
			emisor.setRznSoc(nameRzn);
			String strGiroEmis = (String) org.get_Value("EK_BusinessType");
			// Single and double quotes are stripped from the business type before it is sent.
			strGiroEmis = strGiroEmis.replace("'", "");
			strGiroEmis = strGiroEmis.replace("\"", "");
			emisor.setGiroEmis(strGiroEmis);

			// The economic activity code must parse as an `int`, or the build stops here.
			emisor.getActeco().add(
					BigInteger.valueOf(Integer.parseInt((String) org
							.get_Value("EK_EconomicActivityCode"))));
			emisor.setDirOrigen((String) org.get_Value("EK_Address"));
			emisor.setCmnaOrigen((String) org.get_Value("EK_Commune"));
			emisor.setCiudadOrigen((String) org.get_Value("EK_City"));
			
			MUser salesRep = null;
			// When a sales representative is set, their name is the seller code and also the
			// default receiver contact.
			if (inv.get_ValueAsInt("SalesRep_ID") > 0) {
				salesRep = MUser.get(m_ctx,
						inv.get_ValueAsInt("SalesRep_ID"));
				emisor.setCdgVendedor(salesRep.getName());
			}

			doc.getEncabezado().setEmisor(emisor);

			// By default the receiver is the organization itself; the business partner branch
			// below overwrites these values.
			String rutRecep = (String) org.get_Value("EK_Value");
			String RznSocRecepStr = nameRzn;
			String dirRecepStr = (String) org.get_Value("EK_Address");
			String strContacto = salesRep != null ? salesRep.getName() : "";
			String CmnaRecepStr = (String) org.get_Value("EK_Commune");
			String ciudadTxt = (String) org.get_Value("EK_City");
			String giroRecep = (String) org.get_Value("EK_BusinessType");
			

			if (isBPSet) {

				// A partner without a location raises a user error, which the final catch returns
				// as text.
				if (inv.get_ValueAsInt("C_BPartner_Location_ID") <= 0) {
					throw new AdempiereUserError(
							"Socio sin direccion de referencia definida.");
				}

				MBPartner BP = new MBPartner(inv.getCtx(),
						inv.get_ValueAsInt("C_BPartner_ID"),
						inv.get_TrxName());
				MBPartnerLocation bloc = new MBPartnerLocation(
						inv.getCtx(),
						inv.get_ValueAsInt("C_BPartner_Location_ID"),
						inv.get_TrxName());

				rutRecep = BP.getValue();
				RznSocRecepStr = BP.getName();
				dirRecepStr = bloc.get_ValueAsString("Address1");
				strContacto = bloc.get_ValueAsString("Phone");

				// Without a city on the location, the commune keeps the organization's value. The
				// city then copies the commune unless the region check below replaces it.
				if (bloc.get_ValueAsInt("C_City_ID") > 0) {
					MCity dCity = new MCity(inv.getCtx(),
							bloc.get_ValueAsInt("C_City_ID"),
							inv.get_TrxName());
					CmnaRecepStr = dCity.getName();
				}
				ciudadTxt = CmnaRecepStr;
				
				int regionId = bloc.get_ValueAsInt("C_Region_ID");
				if (regionId == 1000002) { // Metropolitana (region de santiago)
					ciudadTxt = "Santiago";
				}

				// A partner with no business type sends an empty business type instead of the
				// organization's.
				if (BP.get_Value("EK_BusinessType") != null) {
					giroRecep = (String) BP.get_Value("EK_BusinessType");
				} else
					giroRecep = "";

			}

			Receptor receptor = new Receptor();
			receptor.setRUTRecep(rutRecep);
			receptor.setRznSocRecep(RznSocRecepStr);
			// The second `setRznSocRecep` replaces the first with the quote-stripped name.
			RznSocRecepStr = RznSocRecepStr.replace("'", "");
			RznSocRecepStr = RznSocRecepStr.replace("\"", "");
			receptor.setRznSocRecep(RznSocRecepStr);

			dirRecepStr = dirRecepStr.replace("'", "");
			dirRecepStr = dirRecepStr.replace("\"", "");
			receptor.setDirRecep(dirRecepStr);

			receptor.setCmnaRecep(CmnaRecepStr);
			// A null city is sent as `"Santiago"`.
			receptor.setCiudadRecep(ciudadTxt != null ? ciudadTxt : "Santiago");
			receptor.setGiroRecep(giroRecep);
			receptor.setContacto(strContacto);

			doc.getEncabezado().setReceptor(receptor);

			Totales totales = new Totales();

			// Totals are fixed at 1 net and 1 total with 0 tax; they are not computed from the
			// lines.
			totales.setMntTotal(new BigInteger("1"));
			
			totales.setMntNeto( new BigInteger("1"));
			totales.setIVA(new BigInteger("0"));

			doc.getEncabezado().setTotales(totales);

			MInventoryLine[] mLines = inv.getLines(false);

			int lineInvoice = 0;
			int lineDiscount = 0;

			// Lines without a product are skipped, and numbering counts only the kept lines. Lines
			// with product, none, product get `NroLinDet` 1 and 2.
			for (int i = 0; i < mLines.length; i++) {
				MInventoryLine mLine = mLines[i];
				if (mLine.getM_Product_ID() > 0) {

					lineInvoice++;
					Detalle det = new Detalle();

					CdgItem cdgItem = new CdgItem();
					cdgItem.setTpoCodigo("INT1");
					cdgItem.setVlrCodigo(mLine.getProduct().getValue());
					det.getCdgItem().add(cdgItem);

					det.setNroLinDet(BigInteger.valueOf(lineInvoice));
					String pname="";
					pname=mLine.getProduct().getName();
					//sacar las comillas
					pname=pname.replace("'", "");
					pname=pname.replace("\"", "");

					det.setNmbItem(pname);
					// Quantity comes from internal-use quantity; unit price and line amount are
					// fixed at 1.
					det.setQtyItem(mLine.getQtyInternalUse());  
					det.setPrcItem(Env.ONE);
					det.setMontoItem(new BigInteger("1"));

					det.setDscItem(mLine.getDescription()==null?" ":mLine.getDescription());

					String unmdItemStr = "";
					if (mLine.getM_Product_ID() > 0) {
						unmdItemStr = mLine.getM_Product().getC_UOM()
								.getUOMSymbol();
					} else
						unmdItemStr = "UN";

					// A product unit of measure with a null symbol is sent as `"UN"`.
					if (unmdItemStr == null)
						unmdItemStr = "UN";
					det.setUnmdItem(unmdItemStr);

					doc.getDetalle().add(det);
				}

			}

			// The custom block is always attached, but a `Notas` field is added only when the
			// inventory has a description.
			PersonalizadosA personalizados = new PersonalizadosA();
			dte.setPersonalizados(personalizados);
			if (inv.getDescription() != null) {
				personalizados.setDocPersonalizado(new DocPersonalizadoA());
				CampoStringA campoString = new CampoStringA();
				campoString.setName("Notas");
				campoString.setPrimitiveValue(inv.getDescription());

				personalizados.getDocPersonalizado().getCampoString()
						.add(campoString);
			}

			// Fixed resolution values and PDF417 type, passed unchanged to `EnviarDocumento`.
			String fechaResolucion = "2014-08-22";
			 int numeroResolucion = 80;	
			 int tipoPdf417 = 1;

			Servicio servicio = new Servicio(apiURL, apiAuth);
			ResultadoEnvioDocumento resultado = servicio.EnviarDocumento(dte,
					ambiente, fechaResolucion, numeroResolucion, tipoPdf417);

			String respuesta = dte.toXml();
			log.config("dte " + dte.toXml());
			log.config("resultado "
					+ resultado.getResultadoServicio().getEstado());

			// State 0 counts as success and captures TED and PDF417 for the return text. Any other
			// state stores the service's description.
			if (resultado.getResultadoServicio().getEstado() == 0) {

				ted = resultado.getTED();
				pdf417 = resultado.getPDF417();
				error = "DTE Enviado con Exito";

			} else {
				error = resultado.getResultadoServicio().getDescripcion();
			}

			// The outcome is saved in the inventory's transaction. An exception before this line
			// skips the save, so the column keeps its old value.
			inv.set_CustomColumn("AJ_DescriptionGDE", error);

			inv.saveEx(inv.get_TrxName());

		} catch (Exception e) {
			// Any exception, from building or from sending, becomes the outcome text.
			log.config(e.toString());
			error = e.toString();
		}

		return "Procesado "+error+" - "+ted+" - "+pdf417;
	}
	
	
	/**
	 * Formats the timestamp as `yyyy-MM-dd`. Year is offset by 1900 and month is zero-based plus
	 * one. Month index 2 and day 5 give `-03-05` after the year.
	 */
	public String ConverDateToString(Timestamp fecha){
		// return con formato de fecha: AAAA-MM-DD
		
		String dateReturn="";
		
		log.config("month"+fecha.getMonth()+1);
		log.config("day"+fecha.getDate());
		
		int month = fecha.getMonth()+1;
		int day = fecha.getDate();
		
		// Each branch pads month and day independently with a leading `"0"` when below 10.
		if ((fecha.getMonth()+1<10) && (fecha.getDate()<10)){
			dateReturn = (fecha.getYear()+1900)+"-0"+(fecha.getMonth()+1)+"-0"+fecha.getDate();
		}
		else if ((fecha.getMonth()+1<10) && (fecha.getDate()>=10)){
			dateReturn = (fecha.getYear()+1900)+"-0"+(fecha.getMonth()+1)+"-"+fecha.getDate();
		}
		else if ((fecha.getMonth()+1>=10) && (fecha.getDate()<10)){
			dateReturn = (fecha.getYear()+1900)+"-"+(fecha.getMonth()+1)+"-0"+fecha.getDate();
		}
		else {
			dateReturn = (fecha.getYear()+1900)+"-"+(fecha.getMonth()+1)+"-"+fecha.getDate();
		}
		
		return dateReturn;
	}

}
