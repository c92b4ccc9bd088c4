/*
 * Rescales the quantity of every product line on an unprocessed invoice to a given percentage of a
 * base quantity. For each line, the base is the project's planned quantity for that product when
 * it is positive, otherwise the linked order line's ordered quantity, otherwise the line's own
 * entered quantity. Project and order quantities are converted into the line's unit first. The new
 * entered quantity is converted back to the product unit for the invoiced quantity, each line is
 * saved, and then the invoice is saved.
 */
package org.telnolia.processInvoiceAdvance;

import java.math.BigDecimal;
import java.util.Properties;
import java.util.logging.Level;

import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.MUOMConversion;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Se procesa el documento y se actualizan todas las lineas que tengan producto, con recalculo de la cantidad
 * en base a un porcentaje utilizando como base las cantidades del proyecto o, sin ellas, la de la línea de la orden.
 */
public class EKProcessPercentInvoiceQty extends SvrProcess {

    private Properties m_ctx;
    private int p_C_Invoice_ID = 0;
    private BigDecimal p_Percent;

    @Override
    protected void prepare() {
        ProcessInfoParameter[] para = getParameter();
        for (int i = 0; i < para.length; i++) {
            String name = para[i].getParameterName();

            if (name.equals("Percent")) {
                p_Percent = para[i].getParameterAsBigDecimal();
            } else {
                // Any parameter other than Percent is logged and ignored.
                log.log(Level.SEVERE, "Unknown Parameter: " + name);
            }
        }
        p_C_Invoice_ID = getRecord_ID();
        // Uses the global context instead of the process context for model loads and unit
        // conversions.
        m_ctx = Env.getCtx();
    }

    @Override
    protected String doIt() throws Exception {
        MInvoice mivc = new MInvoice(m_ctx, p_C_Invoice_ID, get_TrxName());
        // An ID that matches no invoice leaves the model with ID 0, which takes the not-found
        // branch.
        if (mivc != null && mivc.get_ID() > 0) {
            if (mivc.isProcessed()) {
                throw new IllegalArgumentException("Factura " + mivc.getDocumentNo() + " ya procesada.");
            }

            MInvoiceLine[] lines = mivc.getLines(true);
            for (MInvoiceLine mivl : lines) {
                // Lines without a product, such as charge lines, keep their quantities.
                if (mivl.getM_Product_ID() > 0) {
                    int projectId = mivc.getC_Project_ID();
                BigDecimal baseQty = null;
                    if (projectId > 0) {
                    // COALESCE returns zero when the project has no line for the product, which
                    // falls through to the order quantity.
                    BigDecimal plannedQty = DB.getSQLValueBDEx(
                        get_TrxName(),
                            "SELECT COALESCE(SUM(PlannedQty), 0) FROM C_ProjectLine WHERE C_Project_ID=? AND M_Product_ID=?",
                            projectId, mivl.getM_Product_ID());
                        if (plannedQty != null && plannedQty.compareTo(BigDecimal.ZERO) > 0) {
                            BigDecimal convertedQty = MUOMConversion.convertProductTo(
                                    m_ctx, mivl.getM_Product_ID(), mivl.getC_UOM_ID(), plannedQty);
                            // When no conversion applies, the planned quantity is used unchanged.
                            baseQty = convertedQty != null ? convertedQty : plannedQty;
                        }
                    }
                    // Also reached when the planned quantity is zero, not only when there is no
                    // project.
                    if (baseQty == null && mivl.getC_OrderLine_ID() > 0) {
                        BigDecimal orderedQty = DB.getSQLValueBDEx(get_TrxName(),
                                "SELECT QtyOrdered FROM C_OrderLine WHERE C_OrderLine_ID=?", mivl.getC_OrderLine_ID());
                        BigDecimal convertedQty = MUOMConversion.convertProductTo(
                                m_ctx, mivl.getM_Product_ID(), mivl.getC_UOM_ID(), orderedQty);
                        baseQty = convertedQty != null ? convertedQty : orderedQty;
                    }
                    if (baseQty == null) {
                        baseQty = mivl.getQtyEntered();
                    }
                    // Example: a base of 40 at 25 percent gives 40 × 25 / 100 = 10.
                    BigDecimal newQty = baseQty.multiply(p_Percent).divide(new BigDecimal(100));
                    mivl.setQtyEntered(newQty);
                    // Entered quantity is in the line unit; the invoiced quantity is converted to
                    // the product's unit, falling back to the same number when no conversion
                    // exists.
                    BigDecimal invoicedQty = MUOMConversion.convertProductFrom(
                            m_ctx, mivl.getM_Product_ID(), mivl.getC_UOM_ID(), newQty);
                    mivl.setQtyInvoiced(invoicedQty != null ? invoicedQty : newQty);
                    mivl.saveEx();
                }
            }
            // Saving the header after the lines keeps it in step with the changed line quantities.
            mivc.saveEx();
            return "Cantidades actualizadas al " + p_Percent + "% en la factura " + mivc.getDocumentNo()
                    + " (usando cantidad de proyecto cuando aplica).";
        } else {
            throw new IllegalArgumentException("Factura no encontrada con ID: " + p_C_Invoice_ID);
        }

    }

}
