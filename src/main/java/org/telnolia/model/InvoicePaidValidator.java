package org.telnolia.model;

import java.math.BigDecimal;

import org.compiere.model.MAllocationHdr;
import org.compiere.model.MAllocationLine;
import org.compiere.model.MClient;
import org.compiere.model.MDocType;
import org.compiere.model.MInvoice;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Keeps a sales invoice's IsPaid flag consistent with its allocations: it refuses to clear the
 * flag on a fully allocated AR invoice, and recalculates it when an allocation line is deleted or
 * a whole allocation is voided or reversed.
 */
public class InvoicePaidValidator implements ModelValidator {

	private static CLogger log = CLogger.getCLogger(InvoicePaidValidator.class);
	private int m_AD_Client_ID = -1;

	@Override
	public void initialize(ModelValidationEngine engine, MClient client) {

		if (client != null) {
			m_AD_Client_ID = client.getAD_Client_ID();
			log.info(client.toString());
		} else {
			log.info("Initializing global validator: " + this.toString());
		}

		// Invoice changes feed the clear-the-flag check. Allocation header document events and
		// allocation line deletes feed the recalculation.
		engine.addDocValidate(MInvoice.Table_Name, this);
		engine.addModelChange(MInvoice.Table_Name, this);
		engine.addDocValidate(MAllocationHdr.Table_Name, this);
		engine.addModelChange(MAllocationLine.Table_Name, this);
	}

	@Override
	public String modelChange(PO po, int type) throws Exception {

		/**
		 * 1) No permitir quitar IsPaid si está totalmente asignada (C/X) 2) Si una
		 * asignación se elimina -> recalcular IsPaid de esa factura usando invoiceOpen
		 * Fuente de verdad para IsPaid: invoiceOpen(C_Invoice_ID, 0)
		 */
		if (po instanceof MInvoice) {
			MInvoice invoice = (MInvoice) po;

			// Solo en modificación
			if (type != TYPE_CHANGE)
				return null;
			// Only sales invoices whose base type is ARInvoice are protected; purchase invoices
			// and credit memos pass through unchecked.
			if (!invoice.isSOTrx())
				return null;

			String docBaseType = invoice.getC_DocType().getDocBaseType();
			if (!MDocType.DOCBASETYPE_ARInvoice.equals(docBaseType))
				return null;

			// Solo si están tocando IsPaid
			if (!invoice.is_ValueChanged("IsPaid"))
				return null;

			// A missing or non-Boolean old value is read as false, so a change from unset to true
			// never counts as clearing the flag.
			Object oldObj = invoice.get_ValueOld("IsPaid");
			boolean oldValue = false;
			if (oldObj instanceof Boolean)
				oldValue = (Boolean) oldObj;

			boolean newValue = invoice.isPaid();

			// Si intentan QUITAR el check
			if (oldValue && !newValue) {
				// Bloquear si ya está totalmente pagada
				if (isInvoiceTotallyPaid(invoice)) {
					return "No se puede quitar el check de pagada porque la factura está totalmente pagada.";
				}
			}
		}

		/**
		 * Caso 2: cuando se ELIMINA una asignación desde MAllocationLine
		 */
		if (po instanceof MAllocationLine) {
			MAllocationLine line = (MAllocationLine) po;

			if (type == TYPE_AFTER_DELETE) {
				int invoiceId = line.getC_Invoice_ID();
				if (invoiceId > 0) {
					log.warning("Asignación eliminada. Recalculando factura ID=" + invoiceId);
					// The line's own transaction is used so the recalculation sees the deletion
					// before it is committed.
					updateInvoicePaidStatus(invoiceId, line.get_TrxName());
				}
			}
		}
		return null;
	}

	private boolean isInvoiceTotallyPaid(MInvoice invoice) {

		// A null total is treated as zero. Invoices with a total of zero or less are never
		// reported as fully paid, so their flag can always be cleared.
		BigDecimal grandTotal = invoice.getGrandTotal();
		if (grandTotal == null)
			grandTotal = Env.ZERO;

		// Si no tiene total, no la consideres “totalmente pagada”
		if (grandTotal.compareTo(Env.ZERO) <= 0)
			return false;

		// Discount and write-off count toward covering the total. Only completed or closed
		// allocations are summed, so draft or voided allocations never make an invoice look paid.
		String sql = "SELECT COALESCE(SUM(al.Amount + al.DiscountAmt + al.WriteOffAmt), 0) " + "FROM C_AllocationLine al "
				+ "INNER JOIN C_AllocationHdr ah ON (ah.C_AllocationHdr_ID = al.C_AllocationHdr_ID) "
				+ "WHERE al.C_Invoice_ID = ? " + "AND ah.DocStatus IN ('CO','CL')"; // Solo asignaciones completadas/cerradas

		BigDecimal allocatedAmt = DB.getSQLValueBD(invoice.get_TrxName(), sql, invoice.getC_Invoice_ID());
		if (allocatedAmt == null)
			allocatedAmt = Env.ZERO;

		log.warning("Factura ID=" + invoice.getC_Invoice_ID() + " GrandTotal=" + grandTotal + " AllocatedAmt="
				+ allocatedAmt);
		// Over-allocation also counts as paid, e.g. total 100 with 120 allocated.
		return allocatedAmt.compareTo(grandTotal) >= 0;
	}

	/**
	 * Si se ANULA o REVIERTE TODA la asignación => toca recalcular todas
	 * sus facturas.
	 */
	@Override
	public String docValidate(PO po, int timing) {

		if (!(po instanceof MAllocationHdr))
			return null;

		MAllocationHdr allocation = (MAllocationHdr) po;

		// Recalcular SOLO cuando ya se anuló/revirtió
		if (timing == TIMING_AFTER_VOID 
		 || timing == TIMING_AFTER_REVERSEACCRUAL 
		 || timing == TIMING_AFTER_REVERSECORRECT) 
		{
			// The lines are requeried so the list reflects the allocation as stored in this
			// transaction.
			for (MAllocationLine line : allocation.getLines(true)) {
				int invoiceId = line.getC_Invoice_ID();
				if (invoiceId > 0) {
					log.warning("Asignación anulada/revertida. Recalculando factura ID=" + invoiceId);
					updateInvoicePaidStatus(invoiceId, allocation.get_TrxName());
				}
			}
		}

		return null;
	}

	/**
	 * Recalcula IsPaid basado en invoiceOpen(invoiceId, 0).
	 */
	private void updateInvoicePaidStatus(int invoiceId, String trxName) {

		// Fuente de verdad: invoiceOpen
		String sql = "SELECT invoiceOpen(C_Invoice_ID, 0) FROM C_Invoice WHERE C_Invoice_ID=?";

		BigDecimal openAmt = DB.getSQLValueBD(trxName, sql, invoiceId);
		if (openAmt == null)
			openAmt = Env.ZERO;

		MInvoice invoice = new MInvoice(Env.getCtx(), invoiceId, trxName);
		// Paid when nothing is left open or it is overpaid: an invoice's open amount at or below
		// zero, a credit memo's (negative while open) at or above zero. A missing row, which
		// becomes zero, is handled accordingly.
		boolean paid = invoice.isCreditMemo() ? openAmt.signum() >= 0 : openAmt.signum() <= 0;
		log.warning("Recalculando estado factura ID=" + invoiceId + " OpenAmt=" + openAmt + " IsPaid actual="
				+ invoice.isPaid() + " Nuevo IsPaid=" + paid);

		// The invoice is saved only on a real change. Saving runs this validator's invoice check
		// again, and a refusal there makes saveEx throw.
		if (invoice.isPaid() != paid) {
			invoice.setIsPaid(paid);
			invoice.saveEx();
			log.warning("Factura ID=" + invoiceId + " actualizada. IsPaid=" + paid);
		}
	}

	@Override
	public int getAD_Client_ID() {
		return m_AD_Client_ID;
	}

	@Override
	public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID) {
		return null;
	}
}
