/*
 * Downloads received electronic tax documents, other than type 52, for a date window and an
 * optional receiving organization, using the dteboxcliente Servicio one page at a time. prepare
 * reads the window, page size and organization, and doIt builds the search query and walks all
 * result pages. Each document not yet stored under its built code becomes an
 * AJC_VendorInvoiceImport row through saveDocument, which resolves client, organization and
 * document type from the receiver RUT and SII code. setOrCreateBP then links an existing vendor
 * partner, or creates one together with a location.
 */
package org.telnolia.process.gdexpress;

import dteboxcliente.GrupoBusqueda;
import dteboxcliente.ResultadoDocumentos;
import dteboxcliente.ResumenDTE;
import dteboxcliente.Servicio;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MBPartner;
import org.compiere.model.MBPartnerLocation;
import org.compiere.model.MLocation;
import org.compiere.model.MOrg;
import org.compiere.model.MSysConfig;
import org.compiere.model.X_AJC_VendorInvoiceImport;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;

public class EKProcessGDExpressVendorInvoice extends SvrProcess {

	private static final String PARAM_DATE_FROM = "DateFrom";
	private static final String PARAM_DATE_TO = "DateTo";
	private static final String PARAM_FIXED_QTY = "FixedQty";

	// Parámetros.

	private Timestamp dateFrom = Timestamp.from(Instant.now().minus(2, ChronoUnit.DAYS));
	private Timestamp dateTo = Timestamp.from(Instant.now());
	/**
	 * Number of documents requested per page; set by the FixedQty parameter.
	 */
	private int pageSize = 10;
	/**
	 * 0 leaves out the receiver RUT filter, so documents of every receiver are fetched.
	 */
	private int p_AD_Org_ID = 0;

	@Override
	/**
	 * Prepare - e.g., get Parameters.
	 */
	protected void prepare() {
		ProcessInfoParameter[] parameters = getParameter();
		for (ProcessInfoParameter para : parameters) {

			String name = para.getParameterName();

			if (PARAM_DATE_FROM.equals(name)) {
				dateFrom = para.getParameterAsTimestamp();
			} else if (PARAM_DATE_TO.equals(name)) {
				dateTo = para.getParameterAsTimestamp();
			} else if (PARAM_FIXED_QTY.equals(name)) {
				pageSize = para.getParameterAsInt();
			} else if (name.equals("AD_Org_ID")) {
				p_AD_Org_ID = para.getParameterAsInt();
			} else {
				log.warning("No se encuentra parámetro: " + name);
			}
		}
	}

	/** The GDExpress Core endpoint (DTEBoxServer). */
	public static String coreUrl() {
		return MSysConfig.getValue("DTEBoxServer", "http://203.0.113.10/api/Core.svc/Core");
	}

	/** The GDExpress API key (DTEBoxPass). */
	public static String authKey() {
		return MSysConfig.getValue("DTEBoxPass", "<dtebox-api-key>");
	}

	@Override
	/**
	 * Process
	 */
	protected String doIt() throws Exception {

		String apiURL = MSysConfig.getValue("DTEBoxServer", "http://203.0.113.10/api/Core.svc/Core");
		String apiAuth = MSysConfig.getValue("DTEBoxPass", "<dtebox-api-key>");
		Servicio servicio = new Servicio(apiURL, apiAuth);

		String ambiente = "P";
		GrupoBusqueda grupo = GrupoBusqueda.Recibidos;

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// A parameter passed without a value becomes null, and the same defaults as the field
		// initializers are used.
		String fecha_desde = sdf.format(dateFrom == null ? Timestamp.from(Instant.now().minus(2, ChronoUnit.DAYS)) : dateFrom);
		String fecha_hasta = sdf.format(dateTo == null ? Timestamp.from(Instant.now()) : dateTo);
		
		// The two open-ended created ranges intersect to the window from fecha_desde to
		// fecha_hasta, inclusive. The outer parenthesis opened here is closed after the optional
		// RUT clause.
		String consulta = "(created:[" + fecha_desde + " TO 9999-12-31] AND created:[1000-01-01 TO " + fecha_hasta + "] AND NOT(TipoDTE:52)";
		MOrg org;
		if (p_AD_Org_ID > 0) {
			org = MOrg.get(getCtx(), p_AD_Org_ID);
			String rutRecep = org.get_ValueAsString("EK_Value");
			// A RUT of seven characters or fewer ends the process with a message before any search
			// runs.
			if (rutRecep.length() <= 7) {
				return "RUT " + rutRecep + " no es válido.";
			}
			consulta += " AND RUTRecep:" + rutRecep;
		}
		consulta += ")";
		
		// Pages are numbered from 1; the first page is fetched before the loop.
		int page = 1;
		ResultadoDocumentos resultado = servicio.BuscarDocumentos(ambiente, grupo, consulta, page, pageSize);
		int docCount = 0;
		// Estado 0 means success; any other value on the first call throws with the service's
		// description.
		if (resultado.getResultadoServicio().getEstado() == 0) {
			if (resultado.getTotalDocumentos() > 0) {
				int pages = resultado.getTotalPages();
				// With three pages, pages 1, 2 and 3 are processed and the loop stops once page is
				// 4. A non-zero Estado on a later page also ends the loop, and the count so far is
				// returned.
				do {
					log.info("Procesando página: " + page);
					for (ResumenDTE doc : resultado.getDocumentos()) {
						if (doc != null) {
							// This code is the duplicate key: document type, folio and issuer RUT
							// together.
							String gde_id = "T" + doc.TipoDTE + "F" + doc.Folio + "E" + doc.RUTEmisor;

							// No matching row yields a value of 0 or below, so only unseen
							// documents are saved.
							int invoiceAlreadyExists = DB.getSQLValue(get_TrxName(),
								"SELECT MAX(AJC_VendorInvoiceImport_ID) "
									+ "FROM AJC_VendorInvoiceImport "
									+ "WHERE AJ_GDExpressCode LIKE ?", gde_id);

							if (invoiceAlreadyExists <= 0)
								if (saveDocument(doc, gde_id)) docCount++;
						} else {
							log.warning("Documento inválido (null)");
						}
					}

					page++;
					if (page <= pages) {
						resultado = servicio.BuscarDocumentos(ambiente, grupo, consulta, page, pageSize);
					}
				} while (page <= pages && resultado.getResultadoServicio().getEstado() == 0);
				// Uses the singular wording when exactly one document was saved.
				return docCount == 1 ? "Se rescata " + docCount + " documento" : "Se rescatan " + docCount + " documentos.";
			} else {
				return "No se encontraron documentos.";
			}
		} else {
			String error = resultado.getResultadoServicio().getDescripcion();
			throw new AdempiereException(error);
		}
	}

	/**
	 * Returns true only when the row is saved and a client and organization are found for the
	 * receiver RUT.
	 */
	private boolean saveDocument(ResumenDTE doc, String gde_id) {
		X_AJC_VendorInvoiceImport invoice = new X_AJC_VendorInvoiceImport(getCtx(), 0, get_TrxName());
		invoice.setEK_SIICode(String.valueOf(doc.TipoDTE));
		invoice.setValue(doc.RUTEmisor);
		invoice.setName(doc.RznSoc);
		invoice.setAddress1(doc.CmnaOrigen);
		invoice.setDateInvoiced(new Timestamp(doc.FchEmis.getTime()));
		invoice.setDateAcct(new Timestamp(doc.FchRecepSII.getTime()));
		// Without a due date the issue date is used.
		invoice.setDueDate(doc.FchVenc != null ? new Timestamp(doc.FchVenc.getTime()) : new Timestamp(doc.FchEmis.getTime()));
		invoice.setAJ_GDExpressCode(gde_id);
		invoice.setAJ_DocNo(String.valueOf(doc.Folio));

		// Amounts may use a decimal comma, so "1234,5" becomes 1234.5; empty net, exempt and tax
		// strings are skipped, while MntTotal is always parsed.
		if (doc.MntNeto.length() > 0) invoice.setTotalLines(new BigDecimal(doc.MntNeto.replace(",", ".")));
		if (doc.MntExe.length() > 0) invoice.setExemptAmt(new BigDecimal(doc.MntExe.replace(",", ".")));
		if (doc.IVA.length() > 0) invoice.setTaxAmt(new BigDecimal(doc.IVA.replace(",", ".")));
		invoice.setGrandTotal(new BigDecimal(doc.MntTotal.replace(",", ".")));

		// The row is saved before client and organization are resolved, so a document whose
		// receiver matches no organization is deleted again and returns false.
		if (invoice.save()) {
			// Receiver RUTs are compared ignoring case and surrounding spaces; when several
			// clients match, MAX picks the highest client id.
			int client_id = DB.getSQLValue(get_TrxName(),
				"SELECT MAX(AD_Client_ID) "
					+ "FROM AD_Org "
					+ "WHERE UPPER(TRIM(EK_Value)) = UPPER(TRIM(?)) "
					+ "AND IsActive = 'Y'",
				doc.RUTRecep);

			int org_id = 0;
			if (client_id > 0) {
				// Within that client the organization with the highest SeqNo wins, with null
				// treated as 0, and ties go to the highest id.
				org_id = DB.getSQLValue(get_TrxName(),
					"SELECT o.AD_Org_ID "
						+ "FROM AD_Org o "
						+ "WHERE UPPER(TRIM(o.EK_Value)) = UPPER(TRIM(?)) "
						+ "AND o.AD_Client_ID = ? "
						+ "AND o.IsActive = 'Y' "
						+ "ORDER BY COALESCE(o.SeqNo, 0) DESC, "
						+ "         o.AD_Org_ID DESC "
						+ "LIMIT 1",
					doc.RUTRecep, client_id);
					
			}

			if (client_id != 0 && org_id != 0) {

				// Set in SQL rather than through the model: the document type is the active one
				// whose trimmed SerNo equals the SII code, by highest PriorityNo then id, and
				// stays null when none matches.
				String sql = "UPDATE AJC_VendorInvoiceImport i "
					+ "SET AD_Client_ID = ?, "
					+ "C_DocType_ID = ("
					+ "	SELECT cdt.C_DocType_ID "
					+ "	FROM C_DocType cdt "
					+ "	WHERE TRIM(cdt.SerNo) = TRIM(?) "
					+ "	AND cdt.AD_Client_ID = ? "
					+ "	AND cdt.IsActive = 'Y' "
					+ "	ORDER BY COALESCE(cdt.PriorityNo, 0) DESC, "
					+ "	         cdt.C_DocType_ID DESC "
					+ "	LIMIT 1), "
					+ "AD_Org_ID = ? "
					+ "WHERE AJC_VendorInvoiceImport_ID = ?";

				Object[] params = { client_id, invoice.getEK_SIICode(), client_id, org_id, invoice.getAJC_VendorInvoiceImport_ID() };

				DB.executeUpdate(sql, params, true, get_TrxName());

				setOrCreateBP(invoice, client_id, org_id);

				return true;
			} else {
				addLog("No hay organizaciones con el rut " + doc.RUTRecep + " para importar documento " + doc.Folio + " proveedor " + doc.RznSoc);
				invoice.delete(true);
				return false;
			}
		}

		return false;
	}

	/**
	 * The partner is looked up by the trimmed import Value as a LIKE pattern within the client,
	 * taking the highest id.
	 */
	private void setOrCreateBP(X_AJC_VendorInvoiceImport invoice, int client_id, int org_id) {
		String sql = "SELECT MAX(C_BPartner_ID) FROM C_BPartner WHERE Value LIKE TRIM(?) AND AD_CLient_ID=?";
		int bp_id = DB.getSQLValue(get_TrxName(), sql, invoice.getValue(), client_id);

		if (bp_id > 0) {
			invoice.setC_BPartner_ID(bp_id);
			invoice.save();
		} else {
			MBPartner newBP = new MBPartner(getCtx(), 0, get_TrxName());
			newBP.setClientOrg(client_id, org_id);
			newBP.setValue(invoice.getValue());
			newBP.setName(invoice.getName());
			newBP.setName2("Comercializadora");
			newBP.setIsVendor(true);
			int bpGroupID = DB.getSQLValue(get_TrxName(), ""
				+ "SELECT MAX(C_BP_Group_ID) "
				+ "FROM C_BP_Group "
				+ "WHERE IsActive='Y' "
				+ "AND AD_Client_ID=? "
				+ "AND IsDefault='Y' ", client_id);
			// Without a default group, the highest active group of the client is used.
			if (bpGroupID <= 0) {
				bpGroupID = DB.getSQLValue(get_TrxName(), ""
					+ "SELECT MAX(C_BP_Group_ID) "
					+ "FROM C_BP_Group "
					+ "WHERE IsActive='Y' "
					+ "AND AD_Client_ID=? ", client_id);
			}
			newBP.setC_BP_Group_ID(bpGroupID);

			try {
				newBP.saveEx();

				invoice.setC_BPartner_ID(newBP.getC_BPartner_ID());
				invoice.save();
			} catch (Exception e) {
				// A failed partner save is rethrown, which stops the whole process rather than
				// skipping this document.
				throw new AdempiereException("Error al crear Socio de Negocio.", e);
			}

			// Built from the saved partner, so the partner must be saved before its location is
			// created.
			MBPartnerLocation bpLoc = new MBPartnerLocation(newBP);
			MLocation location = new MLocation(getCtx(), 152, 1_000_002, null, get_TrxName());
			location.setC_City_ID(1_215_429);
			// A blank or missing origin commune falls back to "Santiago" as the address line.
			location.setAddress1(invoice.getAddress1() != null && invoice.getAddress1().trim().length() >= 1 ? invoice.getAddress1() : "Santiago");
			location.saveEx();
			bpLoc.setC_Location_ID(location.getC_Location_ID());
			bpLoc.saveEx();
		}
	}	
}
