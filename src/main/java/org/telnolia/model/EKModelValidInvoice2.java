/*
 * Enriches, recalculates and validates invoices and invoice lines through model-change and
 * document-validation hooks. Before a sales invoice is first saved, it appends city and contact
 * data from the linked order to the description. A new line copies the asset from its order line.
 * A sales invoice with EK_DescriptionFEL set may not have its dates changed. After a line is
 * saved, cost and commission are recomputed through database functions, written with direct SQL
 * UPDATEs and mirrored into the in-memory line, and a completed invoice is reposted when the
 * line's charge or User1_ID changes. Before completion, a series of checks runs, each gated by
 * isValidationEnabled, and their messages are concatenated; a non-null result stops the action.
 */
package org.telnolia.model;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DecimalFormat;

import org.compiere.acct.Doc;
import org.compiere.model.MAcctSchema;
import org.compiere.model.MClient;
import org.compiere.model.MConversionRate;
import org.compiere.model.MDocType;
import org.compiere.model.MInOutLine;
import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.MOrderLine;
import org.compiere.model.MProduct;
import org.compiere.model.MSysConfig;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;

public class EKModelValidInvoice2 extends AbstractValidatingEKModel implements ModelValidator {

	private static CLogger log = CLogger.getCLogger(EKModelValidInvoice2.class);
	/**
	 * Stays -1 when initialize is called without a client (global registration), and
	 * getAD_Client_ID reports that value.
	 */
	private int m_AD_Client_ID = -1;

	/**
	 * Registers document validation for invoices and model changes for both invoices and invoice
	 * lines; without the line-table registration, none of the line branches in modelChange would
	 * ever run.
	 */
	@Override
	public void initialize(ModelValidationEngine engine, MClient client) {
		if (client != null) {
			m_AD_Client_ID = client.getAD_Client_ID();
			log.info(client.toString());
		} else {
			log.info("Initializing global validator: " + toString());
		}
		engine.addDocValidate(MInvoice.Table_Name, this);
		engine.addModelChange(MInvoice.Table_Name, this);
		engine.addModelChange(MInvoiceLine.Table_Name, this);
	}

	/**
	 * Dispatches on event type and PO class. Only the before-new and before-change checks can
	 * return a message; the after-new and after-change line work acts only through side effects.
	 * Returns null when nothing was appended.
	 */
	@Override
	public String modelChange(PO po, int type) throws Exception {
		String error = "";

		// Append shipping/billing city and contact to the description of new sales invoices
		if (type == TYPE_BEFORE_NEW && po instanceof MInvoice invoice) {
			// InvoiceDescriptionAppender always returns null, so its call inside the condition
			// does the real work (setting the description) and the append branch is never taken.
			if (isValidationEnabled("InvoiceDescriptionAppender", po)
					&& InvoiceDescriptionAppender(invoice, po) != null)
				error += InvoiceDescriptionAppender(invoice, po);
		}

		if (type == TYPE_BEFORE_NEW && po instanceof MInvoiceLine) {
			// copyAssetFromOrderLine also always returns null; running at before-new lets the
			// asset it sets go into the line's first insert.
			if (isValidationEnabled("copyAssetFromOrderLine", po)
					&& copyAssetFromOrderLine(po, type) != null)
				error += copyAssetFromOrderLine(po, type);
		}

		// Running before the change is written keeps the old dates available to is_ValueChanged
		// and lets a returned message refuse the save.
		if (type == TYPE_BEFORE_CHANGE && po instanceof MInvoice invoice) {
			// Prevent changes to DateInvoiced/DateAcct after SII submission
			if (isValidationEnabled("ValiDate", po)
					&& ValiDate(invoice) != null)
				error += ValiDate(invoice);
		}

		if (po instanceof MInvoiceLine il) {
			// Commission setter on lines (new or change)
			if ((type == TYPE_AFTER_NEW || type == TYPE_AFTER_CHANGE)
					&& isValidationEnabled("CommissionSetterLine", po)) {
				CommissionSetterLine(il, type);
			}
			if (type == TYPE_AFTER_CHANGE
					&& isValidationEnabled("RepostInvoiceOnLineAccountingChange", po)) {
				repostInvoiceOnAccountingChange(il);
			}
		}
		return (error == "") ? null : error;
	}

	/**
	 * Acts only when the charge or User1_ID changed and the parent invoice is completed. It posts
	 * again for every accounting schema of the client, passing true so existing postings are
	 * redone, inside the line's transaction. A posting error is only logged, so the line save
	 * still succeeds.
	 */
	private void repostInvoiceOnAccountingChange(MInvoiceLine line) {
		if (!line.is_ValueChanged(MInvoiceLine.COLUMNNAME_C_Charge_ID)
				&& !line.is_ValueChanged("User1_ID")) {
			return;
		}

		MInvoice invoice = line.getParent();
		if (invoice == null || !MInvoice.DOCSTATUS_Completed.equals(invoice.getDocStatus())) {
			return;
		}

		MAcctSchema[] accountingSchemas = MAcctSchema.getClientAcctSchema(invoice.getCtx(),
				invoice.getAD_Client_ID(), invoice.get_TrxName());

		String postError = Doc.postImmediate(accountingSchemas, invoice.get_Table_ID(), invoice.get_ID(), true, invoice.get_TrxName());
		if (postError != null && !postError.trim().isEmpty()) {
			log.warning("No se pudo recontabilizar la factura " + invoice.getDocumentNo() + ": " + postError);
		}
	}

	/**
	 * Fills A_Asset_ID from the linked order line only for sales invoices, and only when the line
	 * has no asset yet, so an asset already entered is kept. If getParent gives no saved invoice,
	 * the invoice is loaded by C_Invoice_ID; when that also has no ID, nothing is done.
	 */
	public String copyAssetFromOrderLine(PO po, int type) {
		if (!(po instanceof MInvoiceLine line))
			return null;

		if (line.getC_OrderLine_ID() <= 0)
			return null;

		MInvoice invoice = line.getParent();
		if (invoice == null || invoice.get_ID() <= 0)
			invoice = new MInvoice(line.getCtx(), line.getC_Invoice_ID(), line.get_TrxName());

		if (invoice.get_ID() <= 0 || !invoice.isSOTrx())
			return null;

		if (line.get_ValueAsInt("A_Asset_ID") > 0)
			return null;

		MOrderLine orderLine = new MOrderLine(line.getCtx(), line.getC_OrderLine_ID(), line.get_TrxName());
		if (orderLine.get_ID() <= 0)
			return null;

		int assetId = orderLine.get_ValueAsInt("A_Asset_ID");
		if (assetId > 0) {
			line.set_ValueOfColumn("A_Asset_ID", assetId);
		}

		return null;
	}

	/**
	 * Locks both dates only on sales invoices whose EK_DescriptionFEL is non-blank; blank or
	 * whitespace-only text leaves them editable.
	 */
	private String ValiDate(MInvoice inv) {
		if (!inv.isSOTrx())
			return null;
		String felDesc = inv.get_ValueAsString("EK_DescriptionFEL");
		if (felDesc == null || felDesc.trim().isEmpty())
			return null;

		if (inv.is_ValueChanged(MInvoice.COLUMNNAME_DateInvoiced)
				|| inv.is_ValueChanged(MInvoice.COLUMNNAME_DateAcct)) {
			return "No se puede modificar la Fecha de Facturación ni la Fecha Contable "
					+ "porque el documento ya fue enviado al SII.";
		}
		return null;
	}

	/**
	 * Decides through mustRecalcCost and mustRecalcCommission what to refresh, then writes results
	 * with direct UPDATEs rather than another save, so this validator is not fired again. Each
	 * value is also set with set_ValueOfColumn so the in-memory line matches the row.
	 */
	private void CommissionSetterLine(MInvoiceLine il, int type) {
	    final boolean isNew     = (type == TYPE_AFTER_NEW);
	    final boolean isChange  = (type == TYPE_AFTER_CHANGE);
	    if (!isNew && !isChange) return;

	    // Taken once at the start, this flag later decides between the manual-percentage path and
	    // the standard commission function.
	    boolean pctChanged      = isChange && il.is_ValueChanged("aj_percentagefrom");

	    // Recalcular si corresponde según tipo/cambios
	    boolean recalcCost       = mustRecalcCost(il, type);
	    boolean recalcCommission = mustRecalcCommission(il, type);
	    if (!recalcCost && !recalcCommission) return;

	    int orderLineId = il.getC_OrderLine_ID();

	    // --- Nuevo con línea de orden -> usar datos de la Orden ---
	    if (isNew && orderLineId > 0) {
	        MOrderLine ol = new MOrderLine(il.getCtx(), orderLineId, il.get_TrxName());

	        BigDecimal pct  = (BigDecimal) ol.get_Value("aj_percentagefrom");
	        BigDecimal amt  = (BigDecimal) ol.get_Value("comision");
	        BigDecimal cost = (BigDecimal) ol.get_Value("CurrentCostPrice");

	        if (pct  == null) pct  = Env.ZERO;
	        if (amt  == null) amt  = Env.ZERO;
	        if (cost == null) cost = Env.ZERO;

	        // Ajustar signo según tipo de documento
	        amt = adjustCommissionSign(il, amt);

	        // Actualizar y reflejar en memoria
	        DB.executeUpdateEx(
	            "UPDATE C_InvoiceLine SET CurrentCostPrice=?, aj_percentagefrom=?, comision=? WHERE C_InvoiceLine_ID=?",
	            new Object[]{ cost, pct, amt, il.getC_InvoiceLine_ID() }, il.get_TrxName()
	        );
	        il.set_ValueOfColumn("CurrentCostPrice", cost);
	        il.set_ValueOfColumn("aj_percentagefrom", pct);
	        il.set_ValueOfColumn("comision", amt);

	        return;
	    }

	    // ---------- 1) Recalcular costo ----------
	    if (recalcCost) {
	        if (isChange && il.is_ValueChanged("M_AttributeSetInstance_ID")) {
	            DB.executeUpdateEx(
	                "UPDATE C_InvoiceLine SET M_AttributeSetInstance_ID=? WHERE C_InvoiceLine_ID=?",
	                new Object[]{ il.getM_AttributeSetInstance_ID(), il.getC_InvoiceLine_ID() }, il.get_TrxName()
	            );
	            il.set_ValueOfColumn("M_AttributeSetInstance_ID", il.getM_AttributeSetInstance_ID());
	        }

	        BigDecimal cost = calculateAutoCost(il);
	        DB.executeUpdateEx(
	            "UPDATE C_InvoiceLine SET CurrentCostPrice=? WHERE C_InvoiceLine_ID=?",
	            new Object[]{ cost, il.getC_InvoiceLine_ID() }, il.get_TrxName()
	        );
	        il.set_ValueOfColumn("CurrentCostPrice", cost);
	    }

	    // ---------- 2) Recalcular comisión ----------
	    if (recalcCommission) {
	        // A changed percentage is treated as manual input: mustRecalcCost skipped the cost
	        // step, and only the amount is derived from it. Any other trigger, including a manual
	        // cost change, takes both percentage and amount from the database function.
	        if (pctChanged) {
	            recalcCommissionAmountFromManualPct(il); // si cambió % manual, respetar el % y recalcular monto
	        } else {
	            recalcCommissionFromInvoiceLine(il);     // cálculo estándar
	        }
	    }
	}

	// % manual -> recalcular SOLO monto con LineNetAmt
	private void recalcCommissionAmountFromManualPct(MInvoiceLine il) {
	    BigDecimal pct = (BigDecimal) il.get_Value("aj_percentagefrom");
	    BigDecimal lineNetAmt = il.getLineNetAmt();

	    if (pct == null) pct = Env.ZERO;
	    if (lineNetAmt == null) lineNetAmt = Env.ZERO;

	    // amt = NETO * (% / 100)
	    BigDecimal amt = lineNetAmt.multiply(pct).divide(Env.ONEHUNDRED, 6, RoundingMode.HALF_UP);
	    amt = adjustCommissionSign(il, amt);

	    DB.executeUpdateEx(
	        "UPDATE C_InvoiceLine SET comision=? WHERE C_InvoiceLine_ID=?",
	        new Object[]{ amt, il.getC_InvoiceLine_ID() }, il.get_TrxName()
	    );
	    il.set_ValueOfColumn("comision", amt);

	    log.info("Comisión recalculada manualmente -> invoiceLineId=" + il.getC_InvoiceLine_ID() +
	             ", pct=" + pct + ", amt=" + amt);
	}

	// Costo: etiquetas usan su propia función, el resto el costo de comisión
	private BigDecimal calculateAutoCost(MInvoiceLine il) {
	    BigDecimal cost = Env.ZERO;

	    if (isEtiquetaInvoiceLine(il)) {
	        BigDecimal costDB = DB.getSQLValueBD(
	            il.get_TrxName(),
	            "SELECT adempiere.getlabelcostfrominvoiceline(?)",
	            il.getC_InvoiceLine_ID()
	        );
	        if (costDB != null) cost = costDB;
	    } else {
	        BigDecimal costDB = DB.getSQLValueBD(
	            il.get_TrxName(),
	            "SELECT adempiere.getcommissioncost(?,?)",
	            il.getM_Product_ID(), il.getC_InvoiceLine_ID()
	        );
	        if (costDB != null) cost = costDB;
	    }
	    return (cost != null) ? cost : Env.ZERO;
	}

	// Cálculo estándar de comisión desde SQL (ajc_commission_from_invoiceline)
	private void recalcCommissionFromInvoiceLine(MInvoiceLine il) {
	    BigDecimal pct = Env.ZERO;
	    BigDecimal amt = Env.ZERO;

	    PreparedStatement ps = null;
	    ResultSet rs = null;
	    try {
	        ps = DB.prepareStatement(
	            "SELECT comision_pct, comision_monto_total FROM adempiere.ajc_commission_from_invoiceline(?)",
	            il.get_TrxName()
	        );
	        ps.setInt(1, il.getC_InvoiceLine_ID());
	        rs = ps.executeQuery();
	        if (rs.next()) {
	            BigDecimal pctDB = rs.getBigDecimal(1);
	            BigDecimal amtDB = rs.getBigDecimal(2);
	            if (pctDB != null) pct = pctDB;
	            if (amtDB != null) amt = amtDB;
	        }
	    } catch (Exception e) {
	        log.warning("recalcCommissionFromInvoiceLine failed: " + e.getMessage());
	        return;
	    } finally {
	        DB.close(rs, ps);
	    }

	    amt = adjustCommissionSign(il, amt);

	    DB.executeUpdateEx(
	        "UPDATE C_InvoiceLine SET aj_percentagefrom=?, comision=? WHERE C_InvoiceLine_ID=?",
	        new Object[]{ pct, amt, il.getC_InvoiceLine_ID() }, il.get_TrxName()
	    );
	    il.set_ValueOfColumn("aj_percentagefrom", pct);
	    il.set_ValueOfColumn("comision", amt);

	    log.info("Comisión recalculada -> invoiceLineId=" + il.getC_InvoiceLine_ID() +
	             ", pct="  + pct + ", amt="  + amt);
	}

	// Ajuste de signo según tipo de documento
	private BigDecimal adjustCommissionSign(MInvoiceLine il, BigDecimal amt) {
	    if (amt == null) return Env.ZERO;

	    MInvoice inv = new MInvoice(il.getCtx(), il.getC_Invoice_ID(), il.get_TrxName());
	    int docTypeId = (inv.getC_DocTypeTarget_ID() > 0) ? inv.getC_DocTypeTarget_ID() : inv.getC_DocType_ID();
	    MDocType dt = MDocType.get(il.getCtx(), docTypeId);
	    String docBaseType = (dt != null) ? dt.getDocBaseType() : null;
	    boolean isCredit = MDocType.DOCBASETYPE_ARCreditMemo.equals(docBaseType);

	    if (isCredit && amt.signum() > 0) {
	        amt = amt.negate();
	    } else if (!isCredit && amt.signum() < 0) {
	        amt = amt.negate();
	    }
	    return amt;
	}

	/**
	 * Compares the product's category name, trimmed and case-insensitive, with ETIQUETAS; when the
	 * query yields no name, the line is not treated as a label line.
	 */
	private boolean isEtiquetaInvoiceLine(MInvoiceLine il) {
	    String cat = DB.getSQLValueString(
	        il.get_TrxName(),
	        "SELECT pc.Name FROM M_Product p " +
	        "JOIN M_Product_Category pc ON pc.M_Product_Category_ID = p.M_Product_Category_ID " +
	        "WHERE p.M_Product_ID = ?",
	        il.getM_Product_ID()
	    );
	    return cat != null && "ETIQUETAS".equalsIgnoreCase(cat.trim());
	}

	// ===== helpers =====
	private boolean mustRecalcCost(MInvoiceLine il, int type) {
	    if (type == TYPE_AFTER_NEW) return true;
	    if (type == TYPE_AFTER_CHANGE) {
	        if (il.is_ValueChanged("CurrentCostPrice")) return false;
	        if (il.is_ValueChanged("aj_percentagefrom")) return false;
	        MInvoice inv = new MInvoice(il.getCtx(), il.getC_Invoice_ID(), il.get_TrxName());
	        if (inv.isProcessing()) return false;
	        return true;
	    }
	    return false;
	}

	/**
	 * On change, commission is refreshed when the percentage or cost was edited, or when product,
	 * attribute set instance, either quantity or actual price changed; edits to other columns
	 * leave it alone.
	 */
	private boolean mustRecalcCommission(MInvoiceLine il, int type) {
		if (type == TYPE_AFTER_NEW) return true;
		if (type == TYPE_AFTER_CHANGE) {
			if (il.is_ValueChanged("aj_percentagefrom")) return true;
			if (il.is_ValueChanged("CurrentCostPrice")) return true;
			if (il.is_ValueChanged(MInvoiceLine.COLUMNNAME_M_Product_ID)
					|| il.is_ValueChanged(MInvoiceLine.COLUMNNAME_M_AttributeSetInstance_ID)
					|| il.is_ValueChanged(MInvoiceLine.COLUMNNAME_QtyInvoiced)
					|| il.is_ValueChanged(MInvoiceLine.COLUMNNAME_QtyEntered)
					|| il.is_ValueChanged(MInvoiceLine.COLUMNNAME_PriceActual)) {
				return true;
			}
			return false;
		}
		return false;
	}

	@Override
	public String docValidate(PO po, int timing) {
		String error = "";
		if (po.get_TableName().equals(MInvoice.Table_Name) && timing == TIMING_BEFORE_COMPLETE) {
			MInvoice invoice = (MInvoice) po;
			if (isValidationEnabled("ValidOrderProject", po)
					&& ValidOrderProject(invoice) != null)
				error += ValidOrderProject(invoice);
			
			if (isValidationEnabled("validateInvoiceLines", po)
					&& validateInvoiceLines(invoice) != null)
				error += validateInvoiceLines(invoice);

			if (isValidationEnabled("InvoiceAmountCLPValidator", po)
					&& InvoiceAmountCLPValidator(invoice) != null) {
				error += InvoiceAmountCLPValidator(invoice);
			}
			
			if (isValidationEnabled("validateInvoiceHasLines", po)
					&& validateInvoiceHasLines(invoice) != null)
				error += validateInvoiceHasLines(invoice);
			
			if (isValidationEnabled("validateInvoiceProduction", po)
					&& validateInvoiceProduction(invoice) != null)
				error += validateInvoiceProduction(invoice);

			// Control de cantidades de linea
			if (invoice.isSOTrx() && !MDocType.DOCBASETYPE_ARCreditMemo.equals(invoice.getC_DocType().getDocBaseType())
					&& isValidationEnabled("wrongcomplete", po)
							&& wrongcomplete(invoice) != null)
				error += wrongcomplete(invoice);

		}

		return (error == "") ? null : error;
	}

	private String validateInvoiceLines(MInvoice invoice) {
	    MInvoiceLine[] lines = invoice.getLines();

	    for (MInvoiceLine line : lines) {
	        int M_Product_ID = line.getM_Product_ID();
	        int C_Charge_ID = line.getC_Charge_ID();

	        BigDecimal lineNetAmt = line.getLineNetAmt();
	        if (lineNetAmt == null)
	            lineNetAmt = Env.ZERO;

	        boolean hasProduct = (M_Product_ID > 0);
	        boolean hasCharge = (C_Charge_ID > 0);
	        boolean amountGreaterThanZero = (lineNetAmt.compareTo(Env.ZERO) > 0);

	        if (!hasProduct && !hasCharge && amountGreaterThanZero) {
	            return "No se puede completar la factura " + invoice.getDocumentNo() +
	                   ". La línea " + line.getLine() + " tiene un monto mayor a cero, pero no tiene Producto ni Cargo.";
	        }
	    }

	    return null; // Todo ok
	}
	

	/**
	 * A line counts when it has a charge (any quantity) or a product with nonzero QtyInvoiced;
	 * negative quantities count. Example: an invoice whose only line is a product with quantity 0
	 * is rejected with the same message as an invoice with no lines.
	 */
	private String validateInvoiceHasLines(MInvoice invoice) {
	    if (invoice == null || invoice.get_ID() <= 0) return null;

	    MInvoiceLine[] lines = invoice.getLines();
	    if (lines == null || lines.length == 0) {
	        return "Debe ingresar al menos un producto o cargo para poder completar la factura";
	    }

	    boolean hasValidLine = false;

	    for (MInvoiceLine line : lines) {
	        int productId = line.getM_Product_ID();
	        int chargeId  = line.getC_Charge_ID();
	        BigDecimal qty = line.getQtyInvoiced() != null ? line.getQtyInvoiced() : Env.ZERO;

	        // Línea válida si tiene producto con cantidad distinta de cero o tiene cargo
	        if ((productId > 0 || chargeId > 0)) {
	            if (productId <= 0 || qty.compareTo(Env.ZERO) != 0) {
	                hasValidLine = true;
	                break;
	            }
	        }
	    }

	    if (!hasValidLine) {
	        return "Debe ingresar al menos un producto o cargo para poder completar la factura";
	    }

	    return null; // Todo ok
	}



	/**
	 * Reads the limit from INVOICE_MAX_AMOUNT_CLP for the invoice's client, defaulting to
	 * 500000000; a non-numeric setting makes new BigDecimal throw. Totals of zero or below skip
	 * the check. Totals in another currency are converted at DateAcct with the invoice's
	 * conversion type, and a missing rate yields its own message. Example: a total of 600000000 in
	 * CURRENCY_CLP_ID exceeds the default limit and is reported with both values formatted without
	 * decimals.
	 */
	public String InvoiceAmountCLPValidator(MInvoice invoice) {
		final int CURRENCY_CLP_ID  = 228;

		// Leer máximo desde SysConfig (respaldo 500.000.000)
		String maxStr = MSysConfig.getValue("INVOICE_MAX_AMOUNT_CLP", "500000000", invoice.getAD_Client_ID());
		BigDecimal maximoCLP = new BigDecimal(maxStr);

		// Grand total
		BigDecimal total = invoice.getGrandTotal();
		if (total == null || total.compareTo(Env.ZERO) <= 0)
			return null; // sin monto válido, no validamos aquí

		BigDecimal totalCLP = total;

		// Si no está en peso chileno, convertir a CLP
		if (invoice.getC_Currency_ID() != CURRENCY_CLP_ID) {
			int conversionTypeId = invoice.getC_ConversionType_ID();

			// Convierte total (moneda de la factura) -> CLP
			totalCLP = MConversionRate.convert(
					invoice.getCtx(),
					total,                    // Monto
					invoice.getC_Currency_ID(), // From
					CURRENCY_CLP_ID,          // To
					invoice.getDateAcct(),    // Fecha de la tasa
					conversionTypeId,         // Tipo de cambio
					invoice.getAD_Client_ID(), // AD_Client_ID
					invoice.getAD_Org_ID()     // AD_Org_ID
					);

			if (totalCLP == null) {
				return "No se pudo convertir el total a CLP. Revise la tasa de conversión para la fecha "
						+ invoice.getDateAcct();
			}
		}

		// Comparación contra el máximo
		if (totalCLP.compareTo(maximoCLP) > 0) {
			DecimalFormat df = new DecimalFormat("#,###");
			df.setGroupingUsed(true);
			df.setMaximumFractionDigits(0); // sin decimales
			String totalFormateado = df.format(totalCLP);
			String maxFormateado   = df.format(maximoCLP);

			return "No se puede completar la factura.\n"
			+ "Total en CLP (" + totalFormateado + ") "
			+ "supera el máximo (" + maxFormateado + ").";
		}

		return null; // OK
	}

	/**
	 * Valida que la factura de proveedor tenga Proyecto (C_Project_ID) y SubProyecto
	 * (C_ProjectLine_ID). - Aplica solo a facturas de COMPRA/PROVEEDOR (SOTrx = false).
	 * - Si falta alguno de los dos, retorna mensaje de error (String). - Si todo
	 * está OK, retorna null.
	 */
	public String ValidOrderProject(MInvoice invoice) {
		// Solo aplica para facturas de proveedor
		if (invoice == null || invoice.isSOTrx())
			return null;

		int project = invoice.getC_Project_ID();
		int subproject = invoice.get_ValueAsInt("C_ProjectLine_ID");

		if (project > 0 && subproject > 0)
			return null;

		// Mensaje descriptivo
		return "No se puede completar la factura: debe tener asignados un Proyecto y un SubProyecto.";
	}

	/**
	 * getLines(false) may return cached lines. The order's QtyInvoiced is what is already
	 * invoiced, so the invoice's QtyInvoiced is added to it. Example: ordered 10, already invoiced
	 * 8, entered 3 gives 11 > 10, which is rejected.
	 */
	public String wrongcomplete(MInvoice invoice) {
		// Obtener las líneas de la FACTURA (C_InvoiceLine)
		// Usamos el getter de MInvoice, que ya trae las líneas ligadas a esta factura.
		// requery = false para evitar recargar si no es necesario, o true para
		// actualizar.
		MInvoiceLine[] lines = invoice.getLines(false);

		// Only lines tied to both an order line and a product are checked, and the method returns
		// at the first line that exceeds its order.
		for (MInvoiceLine invLine : lines) {
			// Solo validamos si la línea de la factura está amarrada a una Orden
			if (invLine.getC_OrderLine_ID() > 0 && invLine.getM_Product_ID() > 0) {

				// Recuperar la línea original de la ORDEN (C_OrderLine)
				MOrderLine orderLine = new MOrderLine(invLine.getCtx(), invLine.getC_OrderLine_ID(), invLine.get_TrxName());

				// 1. Cantidad de producto ya facturada (C_OrderLine.QtyInvoiced)
				BigDecimal yaFacturado = orderLine.getQtyInvoiced();

				// 2. Cantidad de producto que se agrega en esta factura (C_InvoiceLine.QtyInvoiced)
				BigDecimal cantidadNueva = invLine.getQtyInvoiced();

				// Suma proyectada
				BigDecimal totalFacturado = yaFacturado.add(cantidadNueva);

				// 3. Cantidad de producto ordenada (C_OrderLine.QtyOrdered)
				BigDecimal cantidadOrdenada = orderLine.getQtyOrdered();

				// Validación: Suma Facturada > Ordenada
				if (totalFacturado.compareTo(cantidadOrdenada) > 0) {
					return "No se puede completar la factura. La línea del producto '" + invLine.getProduct().getName()
							+ "' supera la cantidad ordenada.";
				}
			}
		}

		return null;
	}
	
	/**
	 * Uses the target document type, so a sales document whose target is not an AR invoice (for
	 * example, an AR credit memo) is excluded.
	 */
	private boolean isOnlySalesInvoice(MInvoice inv) {
		String docBaseType = inv.getC_DocTypeTarget().getDocBaseType();

		return inv.isSOTrx()
				&& MDocType.DOCBASETYPE_ARInvoice.equals(docBaseType);
	}

	/**
	 * Builds on the existing description, adding the shipping city (C_BPartner_Location_ID), the
	 * billing city (Bill_Location_ID) and the sales rep's name, each only when its query returns a
	 * value. The final trim drops the trailing newline. Example: description A with shipping city
	 * B becomes "A\nComuna despacho: B".
	 */
	public String InvoiceDescriptionAppender(MInvoice invoice, PO po) {

		// Solo aplicar si es factura de cliente
		if (!isOnlySalesInvoice(invoice))
			return null;

		String desc = (invoice.getDescription() != null) ? (invoice.getDescription() + "\n") : "";

		// --- Comuna de despacho ---
		String comunaDespacho = DB.getSQLValueString(po.get_TrxName(),
				"""
						SELECT cc.Name FROM C_Order co
						join C_BPartner_Location cb on co.C_BPartner_Location_ID=cb.C_BPartner_Location_ID
						join C_City cc on cb.C_City_ID=cc.C_City_ID where C_Order_ID = ?""",
				invoice.getC_Order_ID());

		// --- Comuna de facturación ---
		String comunaFacturacion = DB.getSQLValueString(po.get_TrxName(),
				"""
						SELECT cc.Name FROM C_Order co
						join C_BPartner_Location cb on co.Bill_Location_ID=cb.C_BPartner_Location_ID
						join C_City cc on cb.C_City_ID=cc.C_City_ID where C_Order_ID = ?""",
				invoice.getC_Order_ID());

		if (comunaDespacho != null)
			desc += "Comuna despacho: " + comunaDespacho + "\n";

		if (comunaFacturacion != null)
			desc += "Comuna facturación: " + comunaFacturacion + "\n";

		// --- Contacto del cliente desde SalesRep ---
		if (invoice.getC_Order_ID() > 0) {
			String contacto = DB.getSQLValueString(po.get_TrxName(), """
					SELECT c.Name
					FROM AD_User c
					JOIN C_Order o ON o.SalesRep_ID = c.AD_User_ID
					WHERE o.C_Order_ID = ?
					""", invoice.getC_Order_ID());

			if (contacto != null) {
				desc += "Contacto cliente: " + contacto + "\n";
			}
		}

		invoice.setDescription(desc.trim()); // no se guarda aquí, solo se llena el campo

		return null;
	}

	/**
	 * For each BOM product line on a sales invoice, finds the order line directly or through the
	 * shipment line. It then requires a completed M_Production row for that order line; any result
	 * other than 1, including no row at all, stops at that line with a message.
	 */
	private String validateInvoiceProduction(MInvoice invoice) {

		if (invoice == null || !invoice.isSOTrx())
			return null;

		for (MInvoiceLine line : invoice.getLines()) {

			MProduct product = line.getProduct();
			if (product == null || !product.isBOM())
				continue;

			int orderLineId = line.getC_OrderLine_ID();

			//  Si viene desde despacho, se busca la OrderLine desde la InOutLine
			if (orderLineId <= 0 && line.getM_InOutLine_ID() > 0) {

				MInOutLine ioLine = new MInOutLine(
						invoice.getCtx(),
						line.getM_InOutLine_ID(),
						invoice.get_TrxName());

				orderLineId = ioLine.getC_OrderLine_ID();
			}

			if (orderLineId <= 0) {
				return "La línea " + line.getLine()
						+ " del producto " + product.getName()
						+ " no tiene línea de pedido asociada para validar producción.";
			}

			int hasCO = DB.getSQLValue(
					invoice.get_TrxName(),
					"SELECT 1 FROM M_Production WHERE C_OrderLine_ID = ? AND DocStatus = 'CO' LIMIT 1",
					orderLineId);

			if (hasCO != 1) {
				return "No se puede completar la Factura. La línea "
						+ line.getLine()
						+ " producto "
						+ product.getName()
						+ " requiere una producción en estado Completo. "
						+ "Debe eliminar esa línea o completar su producción.";
			}
		}

		return null;
	}

	/**
	 * Returns -1 when registered globally, otherwise the client passed to initialize.
	 */
	@Override
	public int getAD_Client_ID() {
		return m_AD_Client_ID;
	}

	/**
	 * Returns null, so this validator never blocks a login.
	 */
	@Override
	public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID) {
		return null;
	}

}
