/*
 * Creates a credit note from the invoice the process runs on. prepare stores the reference code,
 * the reason, the return disposition and the return-material flag. doIt turns each invoice line
 * into a selection with its full invoiced quantity, its actual price and the shared disposition,
 * unless the reference code is "2". It then passes the selections to CreditNoteFromInvoice and
 * reports the new note's document number.
 */
package org.telnolia.process;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;

/**
 * Procesador desde pestaña Factura (Nota de Crédito)
 * Usa strings directamente obtenidos desde AD_Reference list
 *  - Cod ref: AJ_CodRef
 *  - Motivos Ref: AJ_ReasonRef
 */
public class EKProcessCreditNoteFromInvoice extends SvrProcess {

	/**
	 * Taken from the record the process runs on.
	 */
	private int p_C_Invoice_ID = 0;
	private String refCod;
	private String reasonRef;
	/**
	 * One disposition applied to every copied line.
	 */
	private String p_ReturnDisposition;
	private boolean p_ReturnMaterial = false;

	@Override
	protected void prepare() {
		ProcessInfoParameter[] para = getParameter();
		for (int i = 0; i < para.length; i++) {
			String pname = para[i].getParameterName();
			if ("AJ_CodRef".equals(pname)) {
				refCod = (String) para[i].getParameter();
			} else if ("AJ_ReasonRef".equals(pname)) {
				reasonRef = (String) para[i].getParameter();
			} else if ("EK_ReturnDisposition".equals(pname)) {
				p_ReturnDisposition = (String) para[i].getParameter();
			} else if ("EK_ReturnMaterial".equals(pname)) {
				// Solo el valor "Y" activa la devolucion de material
				Object v = para[i].getParameter();
				// String.valueOf turns a missing value into "null", so the flag stays false. A
				// lowercase "y" also turns it on.
				p_ReturnMaterial = "Y".equalsIgnoreCase(String.valueOf(v));
			} else {
				// Unknown parameters are logged and skipped; the process continues.
				log.log(Level.SEVERE, "Unknown Parameter: " + pname);
			}
		}
		p_C_Invoice_ID = getRecord_ID();
	}

	@Override
	protected String doIt() throws Exception {
		MInvoice invoice = new MInvoice(getCtx(), p_C_Invoice_ID, get_TrxName());

		List<CreditNoteFromInvoice.SelectedLine> lines = new ArrayList<>();
		// En modo manual (refCod == "2") no se copian las lineas de la factura
		if (!"2".equals(refCod)) {
			// Every line is credited in full at its invoiced quantity and actual price; no partial
			// quantities are chosen here.
			for (MInvoiceLine line : invoice.getLines()) {
				lines.add(new CreditNoteFromInvoice.SelectedLine(
	                    line.get_ID(),
	                    line.getQtyInvoiced(),
	                    line.getPriceActual(),
	                    p_ReturnDisposition
				));
			}
		}

		MInvoice note = CreditNoteFromInvoice.createCreditNoteWithLines(
                getCtx(),
                invoice,
                refCod,
                reasonRef,
                p_ReturnMaterial,
                get_TrxName(),
                getAD_Client_ID(),
                lines
		);
		return "Se genera Nota de Crédito N°" + note.getDocumentNo();
	}
}
