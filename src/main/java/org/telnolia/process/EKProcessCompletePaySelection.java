/*
 * Turns a payment selection into one completed payment. doIt checks the selection id, the record
 * and its bank account, and that the lines do not mix sales and purchase documents.
 * generatePayment then creates a draft payment for the selection total, adds an allocation for
 * each invoice line or a cash-journal line for each cash line, and completes the payment. It
 * stores the payment id on the in-memory selection, and doIt reads it back before marking the
 * selection completed and saving it. All work runs in the process transaction.
 */
package org.telnolia.process;

import org.compiere.model.MCash;
import org.compiere.model.MCashLine;
import org.compiere.model.MInvoice;
import org.compiere.model.MPaySelection;
import org.compiere.model.MPaySelectionLine;
import org.compiere.model.MPayment;
import org.compiere.model.MPaymentAllocate;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.AdempiereUserError;
import org.compiere.util.DB;

/**
 * (Programa Proceso) Complete Pay Selection
 */
public class EKProcessCompletePaySelection extends SvrProcess {

	/**
	 * Zero means the parameter was not supplied, which doIt rejects.
	 */
	private int p_C_PaySelection_ID = 0;
	/**
	 * Set only after the payment completes, and used in the result message.
	 */
	private String paymentNo = null;

	@Override
	protected void prepare() {
		ProcessInfoParameter[] parameters = getParameter();
		for (ProcessInfoParameter para : parameters) {
			// Parameters with a null value are skipped, so an empty selection parameter leaves the
			// id at 0.
			if (para.getParameter() != null) {
				if ("C_PaySelection_ID".equals(para.getParameterName())) {
					p_C_PaySelection_ID = para.getParameterAsInt();
				} else {
					log.warning("Unknown parameter: " + para.getParameterName());
				}
			}
		}
	}

	@Override
	protected String doIt() throws Exception {

		if (p_C_PaySelection_ID == 0) {
			throw new AdempiereUserError("NoPaySelectionIDprovided");
		}

		MPaySelection paySelection = new MPaySelection(getCtx(), p_C_PaySelection_ID, get_TrxName());
		
		if (paySelection.get_ID() <= 0) {
			throw new AdempiereUserError("No se encuentra Selección de pago: " + p_C_PaySelection_ID);
		}

		if (paySelection.getC_BankAccount_ID() <= 0) {
			throw new AdempiereUserError("Cuenta bancaria no asignada");
		}

		// Validación: todas las líneas deben ser de ventas o de compras, no mezcladas
		if (!validateLinesAreHomogeneous(paySelection)) {
			throw new AdempiereUserError("La selección contiene facturas de venta y de compra. No está permitido mezclar.");
		}

		if (generatePayment(paySelection)) {
			paySelection.setDocStatus("CO");
			paySelection.setProcessed(true);
			// Re-applies the payment id that generatePayment stored on this same object, so that
			// saveEx persists it.
			paySelection.set_CustomColumn("C_Payment_ID", paySelection.get_ValueAsInt("C_Payment_ID"));
			paySelection.saveEx();
			return "Se genera pago N°" + paymentNo;
		}
		return "Error al generar pago";
	}

	private boolean generatePayment(MPaySelection paySelection) throws Exception{

		MPayment payment = new MPayment(getCtx(), 0, get_TrxName());
		// The first line with an invoice decides; a selection with only cash lines gives false, so
		// the payment is not a receipt.
		boolean isSOTrx = isSalesTransaction(paySelection);

		// The document type is chosen by whether this is a receipt or a payment.
		payment.setC_DocType_ID(isSOTrx);
		payment.setAD_Org_ID(paySelection.getAD_Org_ID());
		payment.setC_BPartner_ID(paySelection.get_ValueAsInt("C_BPartner_ID"));
		payment.setPayAmt(paySelection.getTotalAmt());
		payment.setC_Currency_ID(paySelection.getC_BankAccount().getC_Currency_ID());
		payment.setC_BankAccount_ID(paySelection.getC_BankAccount_ID());
		payment.setDateTrx(paySelection.getDateDoc());
		payment.setDateAcct(paySelection.getDateDoc());
		payment.setTenderType("A"); 
		payment.setIsReceipt(isSOTrx);
		payment.setDocStatus("DR");
		payment.set_CustomColumn("C_PaySelection_ID", paySelection.getC_PaySelection_ID());
		// The payment is saved first so that its C_Payment_ID exists for the allocations and cash
		// lines created below.
		payment.saveEx();

		for (MPaySelectionLine line : paySelection.getLines(true)) {
			int invoiceId = line.getC_Invoice_ID();
			int cashId = line.get_ValueAsInt("C_Cash_ID");
			// A line with both an invoice and a cash id is handled as an invoice line; a line with
			// neither is skipped.
			if (invoiceId > 0) {
				MPaymentAllocate allocate = new MPaymentAllocate(getCtx(), 0, get_TrxName());
				allocate.setC_Payment_ID(payment.getC_Payment_ID());
				allocate.setC_Invoice_ID(invoiceId);
				allocate.setAmount(line.getPayAmt());
				// The invoice amount equals the paid amount; for example, a line paying 100 gives
				// Amount 100 and InvoiceAmt 100, with no discount or write-off set.
				allocate.setInvoiceAmt(line.getPayAmt());
				allocate.setAD_Org_ID(payment.getAD_Org_ID());
				allocate.saveEx();
			} else if (cashId > 0) {
				MCash cash = new MCash(getCtx(), cashId, get_TrxName());

				// Crear línea de caja
				MCashLine cashLine = new MCashLine(cash);
				cashLine.setCashType("T"); // Transferencia
				cashLine.setDescription("Asociado a pago generado desde selección: " + paySelection.getDocumentNo());
				cashLine.setC_Currency_ID(payment.getC_Currency_ID());
				cashLine.setAmount(line.getPayAmt());
				cashLine.setC_Payment_ID(payment.getC_Payment_ID());
				cashLine.setC_BankAccount_ID(payment.getC_BankAccount_ID());
				cashLine.setProcessed(true);
				cashLine.saveEx();
				// The cash journal is marked completed by setting its status fields directly
				// rather than through processIt.
				cash.setDocStatus("CO");
				cash.setProcessed(true);
				cash.saveEx();

				// Actualizar saldo final de la caja: BeginningBalance + StatementDifference
				DB.executeUpdate("UPDATE C_Cash SET EndingBalance = BeginningBalance + StatementDifference WHERE C_Cash_ID = ?",
						cashId, get_TrxName());
			}
		}

		// Completion runs after all allocations and cash lines are saved, so they exist when the
		// payment is processed; a failure throws with the payment's message.
		if (!payment.processIt("CO")) {
			throw new AdempiereUserError("No se pudo completar el pago: " + payment.getProcessMsg());
		}else {
			payment.saveEx();
			paymentNo = payment.getDocumentNo();
			paySelection.set_CustomColumn("C_Payment_ID", payment.getC_Payment_ID());
		}
		return true;

	}

	/**
	 * Fixes the sales or purchase type from the first line that decides it and throws a user error
	 * on any conflict. For example, lines [sales invoice, cash] fail on the cash line, and lines
	 * [cash, sales invoice] fail because the cash line set the type to purchase.
	 */
	private boolean validateLinesAreHomogeneous(MPaySelection paySelection) throws AdempiereUserError {
		Boolean firstIsSOTrx = null;		

		for (MPaySelectionLine line : paySelection.getLines(true)) {
			int invoiceId = line.getC_Invoice_ID();
			int cashId = line.get_ValueAsInt("C_Cash_ID");
			if (invoiceId > 0) {
				MInvoice inv = new MInvoice(getCtx(), invoiceId, get_TrxName());
				boolean isSO = inv.isSOTrx();

				if (firstIsSOTrx == null) {
					firstIsSOTrx = isSO;
				} else if (firstIsSOTrx != isSO) {
					throw new AdempiereUserError("No se pueden mezclar facturas de cliente y proveedor en la misma selección.");
				}
			} else if (cashId > 0) {
				if (firstIsSOTrx != null && firstIsSOTrx) {
					throw new AdempiereUserError("No se pueden incluir líneas de caja (C_Cash_ID) en una selección de cobros de clientes.");
				}
				if (firstIsSOTrx == null) {
					firstIsSOTrx = false;
				}
			}
		}

		return true;
	}

	/**
	 * Only the first invoice line is checked, and false is returned when there are no invoice
	 * lines.
	 */
	private boolean isSalesTransaction(MPaySelection paySelection) {
		for (MPaySelectionLine line : paySelection.getLines(true)) {
			if (line.getC_Invoice_ID() > 0) {
				MInvoice inv = new MInvoice(getCtx(), line.getC_Invoice_ID(), get_TrxName());
				return inv.isSOTrx();
			}
		}
		return false;
	}

}
