/*
 * Adds negative charge lines for advance repayment and retention to an invoice, and refreshes a
 * delimited summary block in the invoice description. prepare takes the invoice from the record
 * and reads one flag. doIt either refreshes only the line override column and the summary, or
 * follows invoice → order → project to regenerate the charges. To regenerate, it removes earlier
 * marked lines, then adds one charge line per percentage for each product line that matches a
 * project line. The helpers run their SQL in the process transaction, and the invoice header is
 * saved once at the end.
 */
package org.telnolia.process;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Properties;
import java.util.regex.Matcher;

import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.MOrder;
import org.compiere.model.MProject;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;

public class EKProcessAddAdvanceRetention extends SvrProcess {

	/**
	 * Logger shared by every instance of the process.
	 */
	private static final CLogger log = CLogger.getCLogger(EKProcessAddAdvanceRetention.class);

	// Si está activo, solo se refresca la descripción (no se regeneran cargos)
	private boolean p_OnlyRefreshDescription = false;

	// Keywords esperados en el catálogo de cargos
	private static final String KEY_DEVOLUCION_ANTICIPO = "devolucion anticipo";
	/**
	 * Both keywords are matched case-insensitively as substrings of a charge's name or
	 * description, so the catalog entries only need to contain them.
	 */
	private static final String KEY_RETENCION_DESCUENTO = "retención descuento";

	// Marca solo para detectar líneas generadas por este proceso (para no
	// duplicar)
	private static final String AUTO_FLAG = "[PROYECTO]";
	// Delimitadores del resumen
	private static final String EP_BEGIN = "\n/*Resumen*/\n";
	/**
	 * Both markers start and end with a newline, so the summary block always sits on its own
	 * lines.
	 */
	private static final String EP_END = "\n/*Fin del Resumen*/\n";
	private static final String NAME_OVERRIDE_COL = "AJ_NameOverride";
	private static final String NAME_OVERRIDE_VALUE = "EP";

	/**
	 * Taken from the record the process runs on; zero or less means no invoice was selected.
	 */
	private int p_C_Invoice_ID = 0;

	@Override
	protected void prepare() {
		// The invoice comes only from the record ID; no parameter overrides it.
		p_C_Invoice_ID = getRecord_ID();

		// Parámetro: OnlyRefreshDescription
		ProcessInfoParameter[] params = getParameter();
		if (params != null) {
			for (ProcessInfoParameter p : params) {
				if (p == null || p.getParameterName() == null)
					continue;
				// The flag accepts a Boolean or the strings "Y" or "true" in any case; any other
				// value, such as "N", leaves it false.
				if ("OnlyRefreshDescription".equalsIgnoreCase(p.getParameterName())) {
					Object v = p.getParameter();
					if (v != null) {
						if (v instanceof Boolean)
							p_OnlyRefreshDescription = (Boolean) v;
						else
							p_OnlyRefreshDescription = "Y".equalsIgnoreCase(v.toString())
									|| "true".equalsIgnoreCase(v.toString());
					}
				}
			}
		}
	}

	@Override
	protected String doIt() throws Exception {
		// The checks return a message instead of throwing, so a missing invoice, order, project or
		// charge ends the run without changes.
		if (p_C_Invoice_ID <= 0)
			return "No hay factura seleccionada.";

		MInvoice inv = new MInvoice(getCtx(), p_C_Invoice_ID, get_TrxName());
		if (inv.getC_Invoice_ID() <= 0)
			return "Factura no encontrada: " + p_C_Invoice_ID;

		// ---------------------------------------------------------------------
		// MODO: SOLO REFRESCAR DESCRIPCIÓN (NO tocar cargos)
		// ---------------------------------------------------------------------
		if (p_OnlyRefreshDescription) {
			// 0) Sobreescribe Glosa = 'Estado de Pago' en las líneas
			setNameOverrideForAllLines(inv.getC_Invoice_ID(), NAME_OVERRIDE_VALUE);

			// 1) Refrescar resumen (delimitado)
			final String sqlDesc = "SELECT descripcion FROM AJC_invoice_ep_summary(?)";
			// The summary comes from a database function; only its descripcion column is used.
			String newDesc = org.compiere.util.DB.getSQLValueStringEx(get_TrxName(), sqlDesc, inv.getC_Invoice_ID());
			if (newDesc != null && !newDesc.trim().isEmpty()) {
				upsertEpSummary(inv, newDesc); // upsert delimitado
				log.info("Descripción refrescada (OnlyRefreshDescription=Y) usando delimitadores.");
			} else {
				log.info(
						"AJC_invoice_ep_summary() no devolvió descripción (NULL/empty). Se mantiene la existente.");
			}

			// Lines were changed by direct SQL, so this save persists only the header description.
			inv.saveEx();
			return "Actualizada SIN recalcular cargos";
		}

		// ---------------------------------------------------------------------
		// MODO: REGENERAR CARGOS
		// ---------------------------------------------------------------------
		int C_Order_ID = inv.getC_Order_ID();
		// The project is found through the order, not through the invoice header, so an invoice
		// without an order gets no charges.
		if (C_Order_ID <= 0)
			return "La factura no está asociada a una orden (C_Order_ID).";

		MOrder ord = new MOrder(getCtx(), C_Order_ID, get_TrxName());
		if (ord.get_ID() <= 0)
			return "Orden no encontrada: " + C_Order_ID;

		int C_Project_ID = ord.getC_Project_ID();
		if (C_Project_ID <= 0)
			return "La orden no tiene proyecto (C_Project_ID). No se generan cargos.";

		int precision = inv.getPrecision();
		int adClientId = inv.getAD_Client_ID();

		// Both charges must resolve before any line is deleted, so a missing charge leaves the old
		// generated lines in place.
		int chargeAdvanceId = findChargeIdByKeyword(getCtx(), adClientId, KEY_DEVOLUCION_ANTICIPO);
		int chargeRetentionId = findChargeIdByKeyword(getCtx(), adClientId, KEY_RETENCION_DESCUENTO);

		if (chargeAdvanceId <= 0)
			return "No se encontró C_Charge para 'devolucion anticipo'.";
		if (chargeRetentionId <= 0)
			return "No se encontró C_Charge para 'retención descuento'.";

		// Borrar líneas AUTO previas
		deletePreviousAutoLines(inv.getC_Invoice_ID());

		int created = 0;
		MProject project = new MProject(getCtx(), C_Project_ID, get_TrxName());
		String projectName = project.getName();
		// Recorrer líneas del documento
		MInvoiceLine[] invLines = inv.getLines(false);
		// Lines that are charge lines are skipped, so generated lines never become the base for
		// new charges.
		for (MInvoiceLine il : invLines) {
			if (!il.isActive())
				continue;
			if (il.getC_Charge_ID() > 0)
				continue; // omitir líneas de cargo
			BigDecimal baseInInvCur = il.getLineNetAmt();
			// The base is the line net amount in invoice currency; zero, negative or null amounts
			// are skipped.
			if (baseInInvCur == null || baseInInvCur.signum() <= 0)
				continue;

			// Buscar la línea del proyecto por Producto
			int projectLineId = 0;
			int mProductId = il.getM_Product_ID();
			if (mProductId > 0)
				projectLineId = findProjectLineIdByProduct(C_Project_ID, mProductId);

			// Only the first active project line with the same product supplies the percentages;
			// if none matches, the invoice line gets no charges.
			if (projectLineId <= 0)
				continue;

			BigDecimal pctAdv = getPctAdvanceFromProjectLine(projectLineId);
			BigDecimal pctRet = getPctRetentionFromProjectLine(projectLineId);
			boolean hasAnyPct = (pctAdv != null && pctAdv.signum() > 0)
					|| (pctRet != null && pctRet.signum() > 0);
			if (hasAnyPct) {

				if (pctAdv != null && pctAdv.signum() > 0) {
					// Example: net 1000.00 with 10% at precision 2 gives 100.00, which is added as
					// a charge line priced -100.00.
					BigDecimal advAmt = pct(baseInInvCur, pctAdv, precision);
					if (advAmt.signum() > 0) {
						String descAdv = "Devolución Anticipo " + AUTO_FLAG +
								" [Producto=" + il.getName() + ", Proyecto=" + projectName + "]";
						// The description carries AUTO_FLAG, which is what lets the next run find
						// and delete this line.
						createChargeLine(inv, chargeAdvanceId, advAmt.negate(), descAdv);
						created++;
					}
				}
				if (pctRet != null && pctRet.signum() > 0) {
					BigDecimal retAmt = pct(baseInInvCur, pctRet, precision);
					if (retAmt.signum() > 0) {
						String descRet = "Retención " + AUTO_FLAG +
								" [Producto=" + il.getName() + ", Proyecto=" + projectName + "]";
						createChargeLine(inv, chargeRetentionId, retAmt.negate(), descRet);
						created++;
					}
				}
			}
		}

		// 1) Sobreescribe Glosa = 'Estado de Pago' en TODAS las líneas
		int updated = setNameOverrideForAllLines(inv.getC_Invoice_ID(), NAME_OVERRIDE_VALUE);
		log.info("Sobreescribe Glosa actualizado a Estado de Pago  en líneas: " + updated);
		// 2) Refrescar resumen en cabecera con delimitadores (no pisar comentarios ajenos)
		final String sqlDesc = "SELECT descripcion FROM AJC_invoice_ep_summary(?)";
		String desc = org.compiere.util.DB.getSQLValueStringEx(get_TrxName(), sqlDesc, inv.getC_Invoice_ID());
		// Blank summaries are rejected by upsertEpSummary itself, so the description is left
		// unchanged in that case.
		if (desc != null && !desc.isEmpty()) {
			upsertEpSummary(inv, desc);
		} else {
			log.info("Funcion AJC_invoice_ep_summary() no devolvió descripción");
		}

		inv.saveEx();

		return "Cargos generados desde líneas de la factura: " + created
				+ " | Líneas con Sobreescribe Glosa = Estado de Pago: " + updated;
	}

	/** Busca C_Charge_ID por keyword en name/description, priorizando el AD_Client. */
	private int findChargeIdByKeyword(Properties ctx, int adClientId, String keyword) {
		// 1) por cliente
		Integer id = queryChargeId(adClientId, keyword);
		// A charge for the invoice's client wins; the system client (0) is searched only if none
		// is found there.
		if (id != null && id > 0)
			return id;
		// 2) global
		id = queryChargeId(0, keyword);
		return (id != null) ? id : 0;
	}

	private Integer queryChargeId(int adClientId, String keyword) {
		// The keyword is lowercased and wrapped in wildcards, to match the lower() applied to both
		// columns.
		final String like = "%" + keyword.toLowerCase() + "%";
		final String sql = "SELECT c_charge_id FROM c_charge " +
				"WHERE isactive='Y' " +
				"AND ad_client_id=? " +
				"  AND ( lower(COALESCE(description,'')) LIKE ? " +
				"     OR lower(COALESCE(name,''))        LIKE ? ) " +
				"ORDER BY c_charge_id ASC LIMIT 1";
		// Several matches resolve to the lowest charge ID; with no match the result is null.
		return DB.getSQLValueEx(get_TrxName(), sql, adClientId, like, like);
	}

	/** Elimina líneas generadas por este proceso en la factura. */
	private void deletePreviousAutoLines(int C_Invoice_ID) {
		// 1) Borrar las líneas generadas por AUTO por descripción
		final String sql = "SELECT C_InvoiceLine_ID FROM C_InvoiceLine WHERE C_Invoice_ID=? " +
				"  AND COALESCE(Description,'') LIKE ?";
		// Any line whose description contains the marker is deleted, including lines edited by
		// hand that still carry it.
		int[] ids = DB.getIDsEx(get_TrxName(), sql, C_Invoice_ID, "%" + AUTO_FLAG + "%");
		int del = 0;
		for (int id : ids) {
			// Deleting through the model, not by SQL, lets the model's delete logic run for each
			// line.
			new MInvoiceLine(getCtx(), id, get_TrxName()).deleteEx(true);
			del++;
		}
		log.info("Líneas AUTO eliminadas: " + del);
	}

	/** Crea una línea de Cargo con monto negativo. */
	private void createChargeLine(MInvoice inv, int cChargeId, BigDecimal amountNeg, String description) {
		// A zero amount creates nothing, so a percentage that rounds to zero adds no line.
		if (amountNeg == null || amountNeg.signum() == 0)
			return;
		MInvoiceLine il = new MInvoiceLine(inv); // hereda tenant/org/trx
		il.setC_Charge_ID(cChargeId);
		// Quantity 1 with a negative price makes the line net equal to the negative charge amount.
		il.setQty(Env.ONE);
		il.setPrice(amountNeg); // negativo
		il.setPriceEntered(amountNeg);
		il.setPriceActual(amountNeg);
		// The next number is queried after every save, so lines created in one run get ascending
		// numbers 10 apart.
		il.setLine(getNextLineNo(inv.getC_Invoice_ID()));
		il.setDescription(description);
		// The project is copied from the invoice header, which can differ from the order's project
		// used for the lookup.
		if (inv.getC_Project_ID() > 0)
			il.setC_Project_ID(inv.getC_Project_ID());
		// Glosa del cargo (si la columna existe)
		try {
			// A failure to set the column only logs a warning; the line is still saved.
			il.set_ValueOfColumn(NAME_OVERRIDE_COL, NAME_OVERRIDE_VALUE);
		} catch (Exception ignore) {
			log.warning("Columna " + NAME_OVERRIDE_COL + " no existe en MInvoiceLine (set en creación).");
		}

		il.saveEx();
	}

	/**
	 * Reemplaza/inserta el resumen dentro de Descripción usando
	 * delimitadores EP_BEGIN/EP_END, sin afectar otros comentarios.
	 */
	private void upsertEpSummary(MInvoice inv, String newDesc) {
		if (newDesc == null || newDesc.trim().isEmpty())
			return;

		String old = inv.getDescription();
		if (old == null)
			old = "";

		String safeNew = newDesc.trim();
		// EP_END starts with a newline, so substring(1) drops it after the added one; the block
		// equals EP_BEGIN + text + EP_END.
		String replacement = EP_BEGIN + safeNew + "\n" + EP_END.substring(1);
		// EP_BEGIN y EP_END ya incluyen \n, así no agregamos extra luego.

		// Cobertura del bloque entre delimitadores (multi-línea)
		// Usa QuoteReplacement para evitar problemas de $ o \ en el contenido
		String pattern = "(?s)" + java.util.regex.Pattern.quote(EP_BEGIN) + ".*?" + java.util.regex.Pattern.quote(EP_END);

		// replaceAll rewrites every delimited block found; if only the begin marker is present,
		// nothing matches and the description stays as it was.
		if (old.contains(EP_BEGIN)) {
			// Reemplaza solo el bloque delimitado
			String updated = old.replaceAll(pattern, Matcher.quoteReplacement(replacement));
			inv.setDescription(updated);
		} else {
			// Inserta el bloque delimitado al final (sin tocar el resto)
			String base = old.trim();
			// Old text is trimmed and joined to the block by one newline; an empty description
			// becomes just the block.
			String combined = (base.isEmpty() ? "" : base + "\n") + replacement;
			inv.setDescription(combined);
		}
	}

	private int getNextLineNo(int C_Invoice_ID) {
		// An invoice with no lines yields 0 + 10 = 10.
		final String sql = "SELECT COALESCE(MAX(Line),0) + 10 FROM C_InvoiceLine WHERE C_Invoice_ID=?";
		Integer next = DB.getSQLValueEx(get_TrxName(), sql, C_Invoice_ID);
		return (next != null) ? next : 10;
	}

	/** base * (pct/100) con redondeo half-up a la precisión dada */
	private static BigDecimal pct(BigDecimal base, BigDecimal pct, int precision) {
		if (base == null || pct == null || pct.signum() == 0)
			return Env.ZERO;
		// The rate keeps at least six decimals; with precision 2, 12.5% becomes 0.125000 before
		// the product is rounded back to 2 places.
		BigDecimal rate = pct.divide(new BigDecimal("100"), Math.max(precision + 4, 6), RoundingMode.HALF_UP);
		return base.multiply(rate).setScale(precision, RoundingMode.HALF_UP);
	}

	private int setNameOverrideForAllLines(int C_Invoice_ID, String value) {
		final String sql = "UPDATE C_InvoiceLine " +
				"   SET " + NAME_OVERRIDE_COL + " = ? " +
				" WHERE C_Invoice_ID = ? AND IsActive = 'Y'";
		try {
			// Only active lines are touched; any SQL failure, such as a missing column, returns 0
			// instead of aborting the run.
			return DB.executeUpdateEx(sql, new Object[] { value, C_Invoice_ID }, get_TrxName());
		} catch (Exception e) {
			log.warning("No se pudo actualizar " + NAME_OVERRIDE_COL + " para todas las líneas: " + e.getMessage());
			return 0;
		}
	}

	/**
	 * Devuelve el primer C_ProjectLine_ID para (C_Project_ID, M_Product_ID) o 0.
	 */
	private int findProjectLineIdByProduct(int C_Project_ID, int M_Product_ID) {
		final String sql = "SELECT C_ProjectLine_ID " +
				"  FROM C_ProjectLine " +
				" WHERE IsActive='Y' AND C_Project_ID=? AND M_Product_ID=? " +
				" ORDER BY C_ProjectLine_ID ASC LIMIT 1";
		// Lowest ID wins when the same product appears on several project lines.
		Integer id = DB.getSQLValueEx(get_TrxName(), sql, C_Project_ID, M_Product_ID);
		return (id != null) ? id : 0;
	}

	/** Lee % anticipo desde C_ProjectLine.AJ_PctAdvance (0 si nulo). */
	private BigDecimal getPctAdvanceFromProjectLine(int C_ProjectLine_ID) {
		final String sql = "SELECT COALESCE(AJ_PctAdvance,0) " +
				"  FROM C_ProjectLine " +
				" WHERE C_ProjectLine_ID=?";
		// COALESCE handles a null column, and the null check handles a missing row; both give
		// zero.
		BigDecimal v = DB.getSQLValueBDEx(get_TrxName(), sql, C_ProjectLine_ID);
		return (v != null) ? v : Env.ZERO;
	}

	/** Lee % retención desde C_ProjectLine.AJ_PctRetention (0 si nulo). */
	private BigDecimal getPctRetentionFromProjectLine(int C_ProjectLine_ID) {
		final String sql = "SELECT COALESCE(AJ_PctRetention,0) " +
				"  FROM C_ProjectLine " +
				" WHERE C_ProjectLine_ID=?";
		// Same lookup as the advance percentage, reading the retention column.
		BigDecimal v = DB.getSQLValueBDEx(get_TrxName(), sql, C_ProjectLine_ID);
		return (v != null) ? v : Env.ZERO;
	}

}
