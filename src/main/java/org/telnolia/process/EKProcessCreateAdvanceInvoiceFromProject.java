package org.telnolia.process;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.MOrder;
import org.compiere.model.MPriceList;
import org.compiere.model.MProduct;
import org.compiere.model.MProject;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * EKProcessCreateAdvanceInvoiceFromProject
 * -----------------------------------------
 * Objetivo:
 *  - Con contexto de PEDIDO (C_Order), buscar el PROYECTO vinculado al pedido.
 *  - Si no existe una "Factura de anticipo" (ARI) del pedido en borrador (DR/IP),
 *    se crea UNA (SIN completar).
 *  - Luego, por cada LÍNEA del proyecto (C_ProjectLine) con porcentaje de anticipo (AJ_PctAdvance) > 0
 *    y monto planificado > 0, si aún no existe una línea de anticipo con ese target (C_ProjectLine), se agrega.
 *
 * Cargo buscado en C_Charge (parámetro configurable):
 *  - ChargeKey (por defecto: "Anticipo contrato") busca por name LIKE o description LIKE (ad_client_id específico o 0)
 *
 * Notas de seguridad:
 *  - No hace nada si el PEDIDO ya tiene una FACTURA DE ANTICIPO en estado CO/CL/RE y todas las líneas ya están facturadas
 *  - Evita crear duplicados de la MISMA línea si ya fue facturada de anticipo (DR/IP/CO/CL)
 */
public class EKProcessCreateAdvanceInvoiceFromProject extends SvrProcess {

	/** Parámetro opcional: identificador del cargo por palabra clave (name/description) */
	private String p_ChargeKey = "Anticipo contrato";
	/**
	 * Name of the C_DocType used as the target document type of a newly created advance invoice;
	 * it is matched case-insensitively, first against the order's client and then against client
	 * 0. If no type has this name, the header is saved with no target type.
	 */
	private String ARI_TARGET_NAME = "Factura Venta Afecta";

	/** Pedido seleccionado desde la ventana de Orden de Venta */
	private int p_C_Order_ID = 0;

	@Override
	protected void prepare() {
		// Se asume que el proceso se invoca desde Pedido (Window Context).
		p_C_Order_ID = getRecord_ID();
		// Only the ChargeKey parameter is read. A null value keeps the default keyword, and the
		// value is trimmed, so a blank parameter becomes an empty keyword that matches any charge.
		for (ProcessInfoParameter p : getParameter()) {
			String name = p.getParameterName();
			if ("ChargeKey".equalsIgnoreCase(name) && p.getParameter() != null) {
				p_ChargeKey = String.valueOf(p.getParameter()).trim();
			}
		}
	}

	@Override
	protected String doIt() throws Exception {
		// The record ID comes from the window context, so a run that is not started from an order
		// leaves it at 0.
		if (p_C_Order_ID <= 0)
			return "No hay C_Order_ID en contexto.";

		Properties ctx = getCtx();
		String trxName = get_TrxName();

		MOrder order = new MOrder(ctx, p_C_Order_ID, trxName);
		if (order.get_ID() <= 0)
			return "No se encontró la orden.";
		if (!order.isSOTrx())
			return "La orden no es de venta";

		// 0) Proyecto asociado al pedido
		int C_Project_ID = order.getC_Project_ID();
		if (C_Project_ID <= 0)
			return "La orden no está asociada a un proyecto.";
		MProject project = new MProject(ctx, C_Project_ID, trxName);
		if (project.get_ID() <= 0)
			return "No se encontró el proyecto vinculado.";

		// 0.1) Resolver Cargo (anticipo)
		int adClientId = order.getAD_Client_ID();
		// The charge is looked up for the order's client first and then for client 0. The same
		// charge ID then marks every advance line, and the duplicate checks filter on it, so
		// changing ChargeKey between runs would bill the same project lines again.
		int C_Charge_ID = findChargeIdByKeyword(getCtx(), adClientId, p_ChargeKey);
		if (C_Charge_ID <= 0)
			return "No se encontró C_Charge con  '" + p_ChargeKey + "'.";

		// 0.2) Si ya existe una factura de anticipo (ARI) FINALIZADA para este PEDIDO y todas las líneas
		// están facturadas, no hacemos nada
		if (existsClosedAdvanceInvoiceWithAllLines(order, C_Project_ID, C_Charge_ID)) {
			// This early exit needs both conditions: a completed, closed or reversed advance
			// invoice exists for the order, and no qualifying project line is left without an
			// advance line. If only the first holds, the missing lines are still added to a draft.
			return "Ya existe una factura de anticipo finalizada y todas las líneas están facturadas. No se crea otra.";
		}

		// 1) Buscar una factura de anticipo DRAFT (DR/IP) para ese pedido; si no existe, crear
		boolean createdHeader = false;
		// An existing draft is reused and only gets the missing lines, so running the process
		// again adds to it instead of creating a second draft.
		MInvoice invoice = findExistingAdvanceInvoice(order);
		if (invoice == null) {
			invoice = createAdvanceInvoiceHeader(order, C_Project_ID);
			createdHeader = true;
		}

		// 1.1) Ubicar C_BPartner_Location si faltara
		ensureBPartnerLocation(invoice, order, trxName);

		// 2) Precisión de precio de la lista del pedido
		MPriceList pl = new MPriceList(ctx, order.getM_PriceList_ID(), trxName);
		// The advance amount is rounded to this precision. For example, 1234.567 × 15 / 100 =
		// 185.18505, which becomes 185.19 at precision 2.
		int precision = pl.getPricePrecision();

		// 3) Recorrer líneas de proyecto con porcentaje de anticipo y facturar faltantes
		String sql = "SELECT pl.C_ProjectLine_ID, pl.M_Product_ID, "
				+ "       COALESCE(pl.PlannedAmt,0) AS PlannedAmt, " + "       COALESCE(pl.AJ_PctAdvance,0) AS PctAdv "
				+
				"FROM C_ProjectLine pl " + "WHERE pl.C_Project_ID = ? " + "ORDER BY pl.C_ProjectLine_ID";

		int addedLines = 0;
		BigDecimal totalAdded = BigDecimal.ZERO;

		try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
			ps.setInt(1, C_Project_ID);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					int C_ProjectLine_ID = rs.getInt("C_ProjectLine_ID");
					int M_Product_ID = rs.getInt("M_Product_ID");
					BigDecimal plannedAmt = rs.getBigDecimal("PlannedAmt");
					BigDecimal pctAdv = rs.getBigDecimal("PctAdv");
					if (plannedAmt == null)
						plannedAmt = BigDecimal.ZERO;
					if (pctAdv == null)
						pctAdv = BigDecimal.ZERO;

					// No procede anticipo
					if (pctAdv.signum() <= 0 || plannedAmt.signum() <= 0)
						continue;

					// Evitar duplicar línea ya facturada de anticipo (en DR/IP/CO/CL)
					if (existsAdvanceLine(order.getC_Order_ID(), C_ProjectLine_ID, C_Charge_ID)) {
						// The skip applies when the line is on an invoice in any draft,
						// in-progress, completed or closed status, so a line billed on a completed invoice is
						// never added to the new draft.
						log.info("Salta PL=" + C_ProjectLine_ID + " (ya existe línea de anticipo)");
						continue;
					}

					// Monto anticipo (sin impuestos)
					BigDecimal amt = plannedAmt.multiply(pctAdv)
							.divide(new BigDecimal("100"), precision, RoundingMode.HALF_UP).abs();

					// 4) Agregar línea de FACTURA con Cargo (Descripción ligada al producto)
					MInvoiceLine il = new MInvoiceLine(invoice);
					il.setC_Charge_ID(C_Charge_ID);
					il.setQty(Env.ONE);
					il.setPriceEntered(amt);
					il.setPriceActual(amt);
					il.setC_Project_ID(C_Project_ID);
					// Any failure to set the column is swallowed. In that case the line is saved
					// without a link to the project line, and later runs will not see it as
					// billed.
					try {
						il.set_ValueOfColumn("C_ProjectLine_ID", C_ProjectLine_ID);
					} catch (Exception ignore) {
					}

					// Descripción: nombre del producto
					String prodName = (M_Product_ID > 0) ? new MProduct(ctx, M_Product_ID, trxName).getName()
							: "Producto N/D";
					String desc = prodName;

					il.setDescription(desc);

					// Net amount is computed from the price and quantity set above (quantity 1),
					// so it must come after the prices and before saveEx.
					il.setLineNetAmt();

					il.saveEx();
					addedLines++;
					totalAdded = totalAdded.add(amt);
				}
			}
		}

		// A header created in this run is deleted when no line was added, so no empty invoice is
		// left behind. A reused draft is kept and only gets its description appended.
		if (addedLines == 0) {
			if (createdHeader) {
				invoice.delete(true);
				return "No hay líneas de anticipo faltantes. (Nada que crear)";
			}
		}

		// 5) Sólo AGREGAMOS líneas; no completamos
		invoice.setDescription(appendDesc(invoice.getDescription(),
				"Factura de anticipo por proyecto: " + project.getValue() + " - " + project.getName()));
		invoice.saveEx();

		if (addedLines > 0) {
			return "Factura de anticipo " + (createdHeader ? "CREADA" : "ACTUALIZADA") + " -> "
					+ invoice.getDocumentNo() + " | Líneas añadidas: " + addedLines + " | Monto agregado (sin impuestos): "
					+ totalAdded.toPlainString();
		} else {
			return "No hay líneas faltantes: la factura de anticipo ya tiene todas las líneas. " + "DocNo="
					+ invoice.getDocumentNo();
		}
	}

	// -------------------------------------------------------------------------
	// Helpers
	// -------------------------------------------------------------------------

	/** Devuelve la FACTURA DE ANTICIPO (ARI) en DR/IP de este pedido, o null si no existe. */
	private MInvoice findExistingAdvanceInvoice(MOrder order) {
		// Match por PO Reference "ADV-<order>"
		String poRef = buildAdvancePORef(order);
		// The draft is recognised by order plus the "ADV-<DocumentNo>" reference. An invoice whose
		// POReference was edited will no longer be found, and a new header will be created.
		String sql = "SELECT C_Invoice_ID FROM C_Invoice WHERE IsActive='Y' AND IsSOTrx='Y' " +
				"  AND C_Order_ID=? AND POReference=? " +
				"  AND DocStatus IN ('DR','IP') ORDER BY C_Invoice_ID DESC LIMIT 1";
		int invId = DB.getSQLValue(get_TrxName(), sql, order.getC_Order_ID(), poRef);
		if (invId > 0) {
			return new MInvoice(getCtx(), invId, get_TrxName());
		}
		return null;
	}

	private boolean existsClosedAdvanceInvoiceWithAllLines(MOrder order, int C_Project_ID, int C_Charge_ID) {
		String poRef = buildAdvancePORef(order);
		// 1) ¿Existe al menos una ARI cerrada?
		String sqlHasClosed = "SELECT 1 FROM C_Invoice " +
				"WHERE IsActive='Y' AND IsSOTrx='Y' " +
				"  AND C_Order_ID=? AND POReference=? " +
				"  AND DocStatus IN ('CO','CL','RE') " +
				"LIMIT 1";
		// getSQLValue returns -1 when no row is found, so any value other than 1 means no final
		// advance invoice exists.
		int hasClosed = DB.getSQLValue(get_TrxName(), sqlHasClosed, order.getC_Order_ID(), poRef);
		if (hasClosed != 1)
			return false;

		// 2) ¿Todas las PL con % anticipo > 0 ya están en alguna factura de anticipo
		// (cerrada o no)?
		String sqlMissing = "SELECT COUNT(*) " +
				"FROM C_ProjectLine pl " +
				"WHERE pl.C_Project_ID=? " +
				"  AND COALESCE(pl.AJ_PctAdvance,0) > 0 " +
				"  AND COALESCE(pl.PlannedAmt,0)    > 0 " +
				"  AND NOT EXISTS ( " +
				"        SELECT 1 " +
				"        FROM C_Invoice i " +
				"        JOIN C_InvoiceLine il ON (il.C_Invoice_ID=i.C_Invoice_ID) " +
				"        WHERE i.IsActive='Y' AND i.IsSOTrx='Y' " +
				"          AND i.C_Order_ID=? " +
				"          AND i.DocStatus IN ('DR','IP','CO','CL') " +
				"          AND il.C_Charge_ID=? " +
				"          AND COALESCE(CAST(il.C_ProjectLine_ID AS INTEGER),0)=pl.C_ProjectLine_ID " +
				"  )";
		// Parameter order follows the placeholders: project first, then the order and the charge
		// inside the subquery.
		int missing = DB.getSQLValue(get_TrxName(), sqlMissing, C_Project_ID, order.getC_Order_ID(), C_Charge_ID);
		return missing == 0; // si no falta ninguna línea, consideramos "completa" la ARI cerrada
	}

	/** Crea encabezado de ARI (sin líneas) con datos del pedido y proyecto. */
	private MInvoice createAdvanceInvoiceHeader(MOrder order, int C_Project_ID) {
		MInvoice invoice = new MInvoice(getCtx(), 0, get_TrxName());
		invoice.setClientOrg(order.getAD_Client_ID(), order.getAD_Org_ID());
		invoice.setIsSOTrx(true);

		// Receptor
		invoice.setC_BPartner_ID(order.getC_BPartner_ID());
		invoice.setC_BPartner_Location_ID(order.getC_BPartner_Location_ID());
		invoice.setAD_User_ID(order.getAD_User_ID());

		// Vendedor
		invoice.setSalesRep_ID(order.getSalesRep_ID());

		// Tipo documento destino (de ventas)
		// Buscar DocType por nombre; si no se encuentra, no se asigna
		int dtTargetId = findDocTypeIdByName(order.getAD_Client_ID(), ARI_TARGET_NAME);
		if (dtTargetId > 0) {
			invoice.setC_DocTypeTarget_ID(dtTargetId);
		}

		invoice.setDateInvoiced(order.getDateOrdered());
		invoice.setDateAcct(order.getDateAcct());

		invoice.setM_PriceList_ID(order.getM_PriceList_ID());
		invoice.setC_Currency_ID(order.getC_Currency_ID());
		invoice.setC_Project_ID(C_Project_ID);

		// Marcas
		invoice.setC_Order_ID(order.getC_Order_ID()); // relaciona la ARI al pedido
		// This reference is the key that findExistingAdvanceInvoice and
		// existsClosedAdvanceInvoiceWithAllLines use to find the invoice again, so it must match
		// buildAdvancePORef exactly.
		invoice.setPOReference(buildAdvancePORef(order)); // ADV-<docno orden>
		invoice.saveEx();
		return invoice;
	}

	/** Asegura una C_BPartner_Location válida en el encabezado de la ARI. */
	private void ensureBPartnerLocation(MInvoice invoice, MOrder order, String trxName) {
		// A location copied from the order is kept. Otherwise the partner's active bill-to
		// location is preferred, then ship-to, then the oldest one; if the partner has none, the
		// field stays empty.
		if (invoice.getC_BPartner_Location_ID() > 0)
			return;
		int bpLoc = DB.getSQLValue(trxName,
				"SELECT C_BPartner_Location_ID FROM C_BPartner_Location " +
						"WHERE C_BPartner_ID=? AND IsActive='Y' " +
						"ORDER BY IsBillTo DESC, IsShipTo DESC, Created ASC LIMIT 1",
				order.getC_BPartner_ID());
		if (bpLoc > 0) {
			invoice.setC_BPartner_Location_ID(bpLoc);
			invoice.saveEx();
		}
	}

	private String buildAdvancePORef(MOrder order) {
		// When the order has no document number, its ID is used instead, for example
		// "ADV-ORD-1000123".
		String docno = order.getDocumentNo() != null ? order.getDocumentNo() : ("ORD-" + order.getC_Order_ID());
		return "ADV-" + docno;
	}

	/**
	 * True si YA existe una línea de ARI (DR/IP/CO/CL) facturando la PL para
	 * este pedido.
	 */
	private boolean existsAdvanceLine(int C_Order_ID, int C_ProjectLine_ID, int C_Charge_ID) {
		// The CAST and COALESCE make an unset C_ProjectLine_ID compare as 0, so lines without the
		// link never match a real project line.
		String sql = "SELECT 1 " + "FROM C_InvoiceLine il " + "JOIN C_Invoice i ON (i.C_Invoice_ID=il.C_Invoice_ID) "
				+ "WHERE i.IsActive='Y' AND i.IsSOTrx='Y' " + "  AND i.C_Order_ID=? " + "  AND il.C_Charge_ID=? "
				+ "  AND COALESCE(CAST(il.C_ProjectLine_ID AS INTEGER),0)=? " +
				"  AND i.DocStatus IN ('DR','IP','CO','CL') " + "LIMIT 1";
		int one = DB.getSQLValue(get_TrxName(), sql, C_Order_ID, C_Charge_ID, C_ProjectLine_ID);
		return one == 1;
	}

	/** Busca el C_Charge_ID cuyo name o description contenga el keyword (case-insensitive). */
	private int findChargeIdByKeyword(Properties ctx, int adClientId, String keyword) {
		// 1) Buscar por cliente
		Integer id = queryChargeId(adClientId, keyword);
		// A null result or -1 from the client query falls through to the search among client 0
		// charges.
		if (id != null && id > 0)
			return id;

		// 2) Buscar cargo global (0)
		id = queryChargeId(0, keyword);
		return (id != null) ? id : 0;
	}

	/** Helper: consulta por cliente (campo ad_client_id). Si no hay resultado, devuelve -1. */
	private Integer queryChargeId(int adClientId, String keyword) {
		// Usamos LIKE case-insensitive (lower) para 'description' y 'name'
		// Ordenamos por c_charge_id ASC para obtener el más antiguo
		String like = "%" + keyword.toLowerCase() + "%";
		String sql = "SELECT c_charge_id " + "FROM c_charge " + "WHERE isactive='Y' AND ad_client_id=? "
				+ "  AND ( lower(COALESCE(description,'')) LIKE ? " + "     OR lower(COALESCE(name,''))        LIKE ? ) "
				+
				"ORDER BY c_charge_id ASC " + "LIMIT 1";
		return DB.getSQLValueEx(get_TrxName(), sql, adClientId, like, like);
	}

	private int findDocTypeIdByName(int adClientId, String name) {
		String sql = "SELECT dt.C_DocType_ID " +
				"FROM C_DocType dt " +
				"WHERE dt.IsActive='Y' " +
				"  AND dt.AD_Client_ID IN (?,0) " +
				"  AND LOWER(dt.Name) = LOWER(?) " +
				"ORDER BY dt.C_DocType_ID ASC LIMIT 1";
		return DB.getSQLValue(get_TrxName(), sql, adClientId, name);
	}

	private String appendDesc(String base, String extra) {
		if (base == null || base.trim().isEmpty())
			return extra;
		if (base.contains(extra))
			return base;
		return base + " | " + extra;
	}
}
