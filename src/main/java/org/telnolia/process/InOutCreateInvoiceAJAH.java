/*
 * Builds one invoice from a material receipt or shipment, with one invoice line for each receipt
 * line that still has quantity left to invoice. doIt completes the receipt if needed and takes the
 * order from its first line. It then asks getQtyPendingToInvoice, for each line, for MovementQty
 * minus the net quantity already invoiced. The header is created on the first line with a nonzero
 * pending quantity and cached in the invoice field, so every line lands on the same invoice. If
 * nothing was pending the process fails; with CompleteInvoice=Y the invoice is completed before
 * its number is returned.
 */
package org.telnolia.process;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MInOut;
import org.compiere.model.MInOutLine;
import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.process.InOutCreateInvoiceAbstract;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.util.CLogger;
import org.compiere.util.DB;

/**
 * Proceso para generar la factura con TODAS las lineas pendientes de una recepcion/entrega
 * de materiales. Solo utiliza MovementQty. Reverso, devolucion y factura
 * original se consideran una sola cadena fiscal mediante su trazabilidad de
 * cantidades, por lo que se genera un unico documento pendiente.
 */
public class InOutCreateInvoiceAJAH extends InOutCreateInvoiceAbstract {
	/**
	 * Static logger, because the public static getQtyPendingToInvoice has no instance log to use.
	 */
	private static final CLogger s_log = CLogger.getCLogger(InOutCreateInvoiceAJAH.class);
	/**
	 * Cached invoice header: null until the first line with pending quantity, and still null
	 * afterwards if no line had any, which doIt turns into an error.
	 */
	private MInvoice invoice = null;
	/**
	 * Order of the first receipt line; it supplies the header's target document type, price list
	 * and project.
	 */
	private MOrder order = null;
	/**
	 * True only when the parameter value is exactly "Y"; a missing or other value leaves the
	 * invoice uncompleted.
	 */
	private boolean p_CompleteInvoice = false;

	@Override
	protected void prepare() {
		super.prepare();
		ProcessInfoParameter[] para = getParameter();
		for (ProcessInfoParameter p : para) {
			String name = p.getParameterName();
			// Only CompleteInvoice is read here; the price list and DocumentNo values come from
			// the parent class through getPriceListId and getInvoiceDocumentNo.
			if (name != null && name.equalsIgnoreCase("CompleteInvoice")) {
				p_CompleteInvoice = "Y".equals(p.getParameter());
			}
		}
	}

	@Override
	protected String doIt() throws Exception {
		log.info("M_InOut_ID=" + getRecord_ID() + ", M_PriceList_ID=" + getPriceListId() + ", InvoiceDocumentNo=" + getInvoiceDocumentNo());
		if (getRecord_ID() == 0) {
			throw new IllegalArgumentException("No Shipment");
		}
		Properties ctx = getCtx();
		String trxName = get_TrxName();
		
		MInOut io = new MInOut(ctx, getRecord_ID(), trxName);
		if (io.get_ID() == 0) {
			throw new IllegalArgumentException("Shipment not found");
		}
		// The receipt is completed before anything is invoiced, so a failed completion aborts the
		// run before any invoice exists.
		ensureCompleted(io);
		
		// Crear una linea de factura por cada linea pendiente del documento origen.
		MInOutLine[] materialReceiptLines = io.getLines(false);
		for (MInOutLine materialReceiptLine : materialReceiptLines) {
			// The order is resolved once, from the first line; if that line has no order line the
			// whole run fails, even when later lines have one, and later lines' orders are not
			// compared.
			if (order == null) {
				if (materialReceiptLine.getC_OrderLine_ID() > 0)
					order = new MOrder(getCtx(), materialReceiptLine.getC_OrderLine().getC_Order_ID(), get_TrxName());
				else
					throw new AdempiereException("Entrega/Recepcion no tiene orden asociada");
			}
			BigDecimal qtyPending = getQtyPendingToInvoice(materialReceiptLine);
			// Fully invoiced or over-invoiced lines are skipped and never cause a header to be
			// created.
			if (qtyPending.signum() == 0) {
				continue;
			}

			// The first call creates and saves the header; every later call returns the cached
			// one.
			MInvoice createdInvoice = getCreateHeader(io);
			MInvoiceLine invoiceLine = new MInvoiceLine(createdInvoice);
			// Linking the invoice line to the receipt line is what makes its M_InOutLine_ID count
			// in getQtyPendingToInvoice on later runs.
			invoiceLine.setShipLine(materialReceiptLine);
			BigDecimal qtyEnteredPending = qtyPending;
			// Scales the pending MovementQty into the entered UOM by the line's own ratio, e.g.
			// QtyEntered 2 boxes, MovementQty 24 units, pending 12 gives 2*12/24 = 1 at scale 12;
			// a zero MovementQty is skipped to avoid dividing by zero, and then QtyEntered equals
			// QtyInvoiced.
			if (materialReceiptLine.sameOrderLineUOM() && materialReceiptLine.getMovementQty().signum() != 0) {
				qtyEnteredPending = materialReceiptLine.getQtyEntered()
						.multiply(qtyPending)
						.divide(materialReceiptLine.getMovementQty(), 12, RoundingMode.HALF_UP);
			}
			invoiceLine.setQtyEntered(qtyEnteredPending);
			invoiceLine.setQtyInvoiced(qtyPending);
			if (!invoiceLine.save()) {
				throw new IllegalArgumentException("Cannot save Invoice Line");
			}
		}
		if (invoice == null)
			throw new AdempiereException("@InvoiceFullyMatched@");
		if (p_CompleteInvoice) {
			invoice.setDocAction(MInvoice.DOCACTION_Complete);
			if (!invoice.processIt(MInvoice.DOCACTION_Complete))
				throw new AdempiereException("No se pudo completar la factura: " + invoice.getDocumentNo() + " - " + invoice.getProcessMsg());
			invoice.saveEx();
		}
		return invoice.getDocumentNo();
	}   //  doIt
	
	/**
	 * Runs in the process transaction, so it sees the receipt completion and invoice lines saved
	 * earlier in this run.
	 */
	private BigDecimal getQtyPendingToInvoice(MInOutLine shipmentLine) {
		return getQtyPendingToInvoice(shipmentLine, get_TrxName());
	}

	public static BigDecimal getQtyPendingToInvoice(MInOutLine shipmentLine, String trxName) {
		// Nets the invoiced quantity tied to this receipt line: lines pointing at it directly,
		// lines whose Ref_InvoiceLine_ID points at an invoice line of it, lines of an RMA line
		// based on it, and lines on the same order line of an invoice linked either way through
		// AJ_RefDoc_ID. ARC/APC credit memos subtract only when CO or CL and otherwise count zero;
		// VO and RE invoices are left out. The document type falls back to C_DocTypeTarget_ID when
		// C_DocType_ID is not set.
		final String sql =
			"SELECT COALESCE(SUM("
			+ " CASE"
			+ "     WHEN dt.DocBaseType IN ('ARC','APC')"
			+ "         AND i.DocStatus IN ('CO','CL') THEN -il.QtyInvoiced"
			+ "     WHEN dt.DocBaseType IN ('ARC','APC') THEN 0"
			+ "     ELSE il.QtyInvoiced"
			+ "   END), 0)"
			+ " FROM C_InvoiceLine il"
			+ " INNER JOIN C_Invoice i ON i.C_Invoice_ID=il.C_Invoice_ID"
			+ " INNER JOIN C_DocType dt ON dt.C_DocType_ID=("
			+ " CASE WHEN i.C_DocType_ID>0"
			+ "       THEN i.C_DocType_ID ELSE i.C_DocTypeTarget_ID END)"
			+ " WHERE il.IsActive='Y'"
			+ "   AND i.IsActive='Y'"
			+ "   AND i.DocStatus NOT IN ('VO','RE')"
			+ "   AND ("
			+ "      il.M_InOutLine_ID=?"
			+ "       OR EXISTS ("
			+ "          SELECT 1 FROM C_InvoiceLine originalIL"
			+ "           WHERE originalIL.C_InvoiceLine_ID=il.Ref_InvoiceLine_ID"
			+ "             AND originalIL.M_InOutLine_ID=?"
			+ "      )"
			+ "       OR EXISTS ("
			+ "          SELECT 1 FROM M_RMALine rl"
			+ "           WHERE rl.M_RMALine_ID=il.M_RMALine_ID"
			+ "             AND rl.M_InOutLine_ID=?"
			+ "      )"
			+ "       OR EXISTS ("
			+ "          SELECT 1"
			+ "            FROM C_Invoice relatedInvoice"
			+ "            INNER JOIN C_InvoiceLine relatedLine"
			+ "                    ON relatedLine.C_Invoice_ID=relatedInvoice.C_Invoice_ID"
			+ "           WHERE relatedInvoice.IsActive='Y'"
			+ "             AND relatedLine.IsActive='Y'"
			+ "             AND relatedLine.C_OrderLine_ID=?"
			+ "             AND relatedLine.C_OrderLine_ID=il.C_OrderLine_ID"
			+ "             AND ("
			+ "                  relatedInvoice.C_Invoice_ID=i.AJ_RefDoc_ID"
			+ "                  OR relatedInvoice.AJ_RefDoc_ID=i.C_Invoice_ID"
			+ "            )"
			+ "      )"
			+ " )";

		// The first three parameters bind the receipt line id; the fourth binds the order line id,
		// so the AJ_RefDoc_ID branch only matches lines of that same order line.
		BigDecimal qtyAssigned = DB.getSQLValueBD(trxName, sql,
				shipmentLine.getM_InOutLine_ID(),
				shipmentLine.getM_InOutLine_ID(),
				shipmentLine.getM_InOutLine_ID(),
				shipmentLine.getC_OrderLine_ID());
		// Guards a missing row; an empty match set already yields 0 through COALESCE.
		if (qtyAssigned == null)
			qtyAssigned = BigDecimal.ZERO;
		final BigDecimal movementQty = shipmentLine.getMovementQty();
		BigDecimal qtyPending = movementQty.subtract(qtyAssigned);
		s_log.fine("M_InOutLine_ID=" + shipmentLine.getM_InOutLine_ID()
			+ ", MovementQty=" + movementQty + ", QtyAssigned=" + qtyAssigned
			+ ", QtyPending=" + qtyPending);
		// For a positive movement the result is clamped to 0..MovementQty, e.g. MovementQty 10,
		// invoiced 8 and a completed credit memo of 3 give assigned 5 and pending 5; assigned 12
		// gives 0.
		if (movementQty.signum() >= 0) {
			if (qtyPending.signum() <= 0)
				return BigDecimal.ZERO;
			return qtyPending.min(movementQty);
		}
		// For a negative movement the range flips to MovementQty..0, e.g. MovementQty -4 with
		// assigned -1 gives -3, and assigned -5 gives 0.
		if (qtyPending.signum() >= 0)
			return BigDecimal.ZERO;
		return qtyPending.max(movementQty);
	}   //  getQtyPendingToInvoice

	/**
	 * Returns the quantity of this order line still to invoice, clamped between zero and
	 * QtyOrdered, counting its invoice lines by the same rules as the shipment line version:
	 * credit memos (ARC/APC) subtract only once completed or closed, voided and reversed invoices
	 * count as zero.
	 */
	public static BigDecimal getQtyPendingToInvoice(MOrderLine orderLine, String trxName) {
		// Unlike the receipt-line version, this one counts only lines pointing directly at the
		// order line and follows no reference or RMA chain.
		final String sql =
			"SELECT COALESCE(SUM("
			+ " CASE"
			+ "     WHEN dt.DocBaseType IN ('ARC','APC')"
			+ "         AND i.DocStatus IN ('CO','CL') THEN -il.QtyInvoiced"
			+ "     WHEN dt.DocBaseType IN ('ARC','APC') THEN 0"
			+ "     ELSE il.QtyInvoiced"
			+ "   END), 0)"
			+ " FROM C_InvoiceLine il"
			+ " INNER JOIN C_Invoice i ON i.C_Invoice_ID=il.C_Invoice_ID"
			+ " INNER JOIN C_DocType dt ON dt.C_DocType_ID=("
			+ " CASE WHEN i.C_DocType_ID>0"
			+ "       THEN i.C_DocType_ID ELSE i.C_DocTypeTarget_ID END)"
			+ " WHERE il.IsActive='Y'"
			+ "   AND i.IsActive='Y'"
			+ "   AND i.DocStatus NOT IN ('VO','RE')"
			+ "   AND il.C_OrderLine_ID=?";
		BigDecimal qtyAssigned = DB.getSQLValueBD(trxName, sql, orderLine.getC_OrderLine_ID());
		if (qtyAssigned == null)
			qtyAssigned = BigDecimal.ZERO;
		final BigDecimal qtyOrdered = orderLine.getQtyOrdered();
		BigDecimal qtyPending = qtyOrdered.subtract(qtyAssigned);
		// E.g. QtyOrdered 10 with 12 invoiced gives -2, clamped to 0; with 4 invoiced it gives 6.
		if (qtyOrdered.signum() >= 0)
			return qtyPending.signum() <= 0 ? BigDecimal.ZERO : qtyPending.min(qtyOrdered);
		return qtyPending.signum() >= 0 ? BigDecimal.ZERO : qtyPending.max(qtyOrdered);
	}
	
	/**
	 * Completed or closed receipts are left as they are; any other status is processed to
	 * Complete, and a refusal throws with the document's process message when there is one.
	 */
	private void ensureCompleted(MInOut io) {
		final String ds = io.getDocStatus();
		if (MInOut.DOCSTATUS_Completed.equals(ds) || 
			MInOut.DOCSTATUS_Closed.equals(ds)) {
			log.fine("M_InOut ya completada/cerrada: " + io.getDocumentNo());
			return;
		}
		io.setDocAction(MInOut.DOCACTION_Complete);
		if (!io.processIt(MInOut.DOCACTION_Complete)) {
			final String msg = io.getProcessMsg();
			throw new AdempiereException("No se pudo completar la Entrega/Recepcion "
				+ io.getDocumentNo() + (msg != null ? ": " + msg : ""));
		}
		// Persists the status that processIt set.
		io.saveEx();
		log.info("M_InOut completada: " + io.getDocumentNo());
	}   //  ensureCompleted
	
	/**
	 * Create MInvoice Header
	 * @param shipment shipment
	 * @return created invoice
	 */
	private MInvoice getCreateHeader (MInOut shipment) {
		// Returning the cached header keeps every line of the run on a single invoice.
		if (invoice != null)
			return invoice;
		invoice = new MInvoice(shipment, null);
		if (order != null) {
			// The invoice document type configured on the order's document type replaces the one
			// taken from the shipment.
			invoice.setC_DocTypeTarget_ID(order.getC_DocType().getC_DocTypeInvoice_ID());
			invoice.setM_PriceList_ID(order.getM_PriceList_ID());
			if (order.getC_Project_ID() > 0) {
				int orderidpro = order.getC_Project_ID();
				// get_ValueAsInt gives 0 when the order has no C_ProjectLine_ID, and that 0 is
				// copied as is.
				int subproject = order.get_ValueAsInt("C_ProjectLine_ID");
				invoice.setC_Project_ID(orderidpro);
				invoice.set_ValueOfColumn("C_ProjectLine_ID", subproject);
			}
			// An empty or null DocumentNo parameter leaves numbering to the invoice itself.
			if (getInvoiceDocumentNo() != null && getInvoiceDocumentNo().length() > 0)
				invoice.setDocumentNo(getInvoiceDocumentNo());
			// The header is saved here because each MInvoiceLine is created from it and must
			// reference a stored invoice.
			if (!invoice.save()) {	
				throw new IllegalArgumentException("Cannot save Invoice");
			}
		} else
			throw new AdempiereException("Entrega/Recepcion no tiene orden asociada");
		return invoice;
	}   //  getCreateHeader
	
}
