/*
 * Creates one sales invoice for a percentage of each order line's still-uninvoiced quantity.
 * prepare takes the order from the record the process runs on and reads the Percentage parameter.
 * doIt checks both, builds the invoice header from the order, and gets the document type from
 * getInvoiceDocType. It then adds one invoice line for each product or charge line that still has
 * pending quantity, copying price, tax, unit and several custom columns from the order line. If no
 * line qualifies the process fails; otherwise a client-level system setting decides whether the
 * invoice is completed or left as a draft.
 */
package org.telnolia.process;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MDocType;
import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.MSysConfig;
import org.compiere.model.MUOMConversion;
import org.compiere.model.Query;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.Env;

public class GenerateInvoiceFromOrderPercent extends SvrProcess {

    /**
     * Order ID; stays zero until prepare reads the record, and doIt rejects any value that is not
     * above zero.
     */
    private int p_C_Order_ID = 0;
    /**
     * Stays zero if the parameter is absent or null, and doIt rejects zero.
     */
    private BigDecimal p_Percentage = Env.ZERO;

    @Override
    protected void prepare() {
        p_C_Order_ID = getRecord_ID();

        ProcessInfoParameter[] para = getParameter();
        for (ProcessInfoParameter param : para) {
            String name = param.getParameterName();
            if ("Percentage".equalsIgnoreCase(name)) {
                if (param.getParameter() != null)
                    p_Percentage = (BigDecimal) param.getParameter();
            }
        }
    }

    @Override
    protected String doIt() throws Exception {

        if (p_C_Order_ID <= 0)
            throw new Exception("No se encontró la Nota de Venta.");

        // The accepted range is above 0 up to and including 100; 0 or 100.01 both stop the process
        // before anything is saved.
        if (p_Percentage == null || p_Percentage.compareTo(Env.ZERO) <= 0 || p_Percentage.compareTo(new BigDecimal("100")) > 0) {
            throw new Exception("El porcentaje debe ser mayor a 0 y menor o igual a 100.");
        }

        MOrder order = new MOrder(getCtx(), p_C_Order_ID, get_TrxName());
        if (order.get_ID() <= 0)
            throw new Exception("No se encontró la orden.");
        if (!order.isSOTrx())
            throw new Exception("El proceso solo aplica para documentos de venta.");

        MOrderLine[] orderLines = order.getLines();
        if (orderLines == null || orderLines.length == 0)
            throw new Exception("La orden no tiene líneas.");

        // Header values are copied from the order explicitly below, and the document type is then
        // set from the lookup.
        MInvoice invoice = new MInvoice(order, 0, order.getDateOrdered());

        invoice.setAD_Org_ID(order.getAD_Org_ID());
        invoice.setC_BPartner_ID(order.getC_BPartner_ID());
        invoice.setC_BPartner_Location_ID(order.getC_BPartner_Location_ID());
        invoice.setSalesRep_ID(order.getSalesRep_ID());
        invoice.setC_Currency_ID(order.getC_Currency_ID());
        invoice.setC_PaymentTerm_ID(order.getC_PaymentTerm_ID());

        invoice.setM_PriceList_ID(order.getM_PriceList_ID());

        // The order's document number is stored as the invoice reference so the invoice can be
        // traced back to its order.
        invoice.setPOReference(order.getDocumentNo());
        invoice.setDescription("Factura generada por porcentaje desde NV: " + order.getDocumentNo());

        int invoiceDocTypeId = getInvoiceDocType(order);
        if (invoiceDocTypeId > 0) {
            invoice.setC_DocTypeTarget_ID(invoiceDocTypeId);
            invoice.setC_DocType_ID(invoiceDocTypeId);
        }

        // The header is saved before any line is built from this invoice.
        invoice.saveEx();

        int linesCreated = 0;

        for (MOrderLine orderLine : orderLines) {

            if (orderLine == null || orderLine.get_ID() <= 0)
                continue;

            // Lines with neither a product nor a charge produce no invoice line.
            if (orderLine.getM_Product_ID() <= 0 && orderLine.getC_Charge_ID() <= 0)
                continue;

            BigDecimal qtyOrdered = orderLine.getQtyOrdered() != null ? orderLine.getQtyOrdered() : Env.ZERO;
            BigDecimal qtyInvoiced = orderLine.getQtyInvoiced() != null ? orderLine.getQtyInvoiced() : Env.ZERO;

            // The percentage applies to what is still pending, not to the ordered total: with 10
            // ordered, running 50% twice invoices 5 and then 2.5.
            BigDecimal qtyPending = qtyOrdered.subtract(qtyInvoiced);
            if (qtyPending.compareTo(Env.ZERO) <= 0)
                continue;

            // Example: ordered 10, invoiced 4, pending 6, percentage 33.33 gives 199.98 / 100 =
            // 1.999800, which the next step rounds to 2.00.
            BigDecimal qtyToInvoice = qtyPending.multiply(p_Percentage)
                    .divide(new BigDecimal("100"), 6, RoundingMode.HALF_UP);

            qtyToInvoice = qtyToInvoice.setScale(2, RoundingMode.HALF_UP);

            // A very small pending quantity can round to zero, e.g. pending 0.004 at 100% becomes
            // 0.00 and the line is skipped.
            if (qtyToInvoice.compareTo(Env.ZERO) <= 0)
                continue;

            // Rounding up can overshoot the pending amount: pending 0.005 at 100% rounds to 0.01,
            // so it is capped back to 0.005.
            if (qtyToInvoice.compareTo(qtyPending) > 0) {
                qtyToInvoice = qtyPending;
            }

            MInvoiceLine invoiceLine = new MInvoiceLine(invoice);
            invoiceLine.setOrderLine(orderLine);

            if (orderLine.getM_Product_ID() > 0)
                invoiceLine.setM_Product_ID(orderLine.getM_Product_ID(), true);

            if (orderLine.getC_Charge_ID() > 0)
                invoiceLine.setC_Charge_ID(orderLine.getC_Charge_ID());

            // qtyToInvoice is in the product's base unit; the entered quantity is in the order line unit.
            BigDecimal qtyEntered = qtyToInvoice;
            if (orderLine.getM_Product_ID() > 0) {
                BigDecimal converted = MUOMConversion.convertProductTo(getCtx(), orderLine.getM_Product_ID(),
                        orderLine.getC_UOM_ID(), qtyToInvoice);
                if (converted != null)
                    qtyEntered = converted;
            }
            // Falls back to the base quantity when no conversion to the order line's unit is
            // found.
            invoiceLine.setQtyEntered(qtyEntered);
            invoiceLine.setQtyInvoiced(qtyToInvoice);

            invoiceLine.setC_UOM_ID(orderLine.getC_UOM_ID());

            // Prices come from the order line unchanged, so only the quantity is scaled by the
            // percentage.
            invoiceLine.setPriceEntered(orderLine.getPriceEntered());
            invoiceLine.setPriceActual(orderLine.getPriceActual());
            invoiceLine.setPriceList(orderLine.getPriceList());
            invoiceLine.setPriceLimit(orderLine.getPriceLimit());

            invoiceLine.setC_Tax_ID(orderLine.getC_Tax_ID());

            invoiceLine.setDescription(orderLine.getDescription());

            // Each custom column is copied only when the order line has a value for it.
            if (orderLine.get_Value("A_Asset_ID") != null) {
                invoiceLine.set_ValueOfColumn("A_Asset_ID", orderLine.get_Value("A_Asset_ID"));
            }

			if (orderLine.getM_AttributeSetInstance_ID() > 0) {
				invoiceLine.setM_AttributeSetInstance_ID(orderLine.getM_AttributeSetInstance_ID());
			}

            if (orderLine.get_Value("AJ_AttributeSetInstance_ID") != null) {
                invoiceLine.set_ValueOfColumn("AJ_AttributeSetInstance_ID", orderLine.get_Value("AJ_AttributeSetInstance_ID"));
            }

            if (orderLine.get_Value("CurrentCostPrice") != null) {
                invoiceLine.set_ValueOfColumn("CurrentCostPrice", orderLine.get_Value("CurrentCostPrice"));
            }

            if (orderLine.get_Value("AJ_PercentageFrom") != null) {
                invoiceLine.set_ValueOfColumn("AJ_PercentageFrom", orderLine.get_Value("AJ_PercentageFrom"));
            }

            if (orderLine.get_Value("Comision") != null) {
                invoiceLine.set_ValueOfColumn("Comision", orderLine.get_Value("Comision"));
            }

            // The net amount is derived from the quantity and price set above, so this call must
            // stay after those setters.
            invoiceLine.setLineNetAmt();
            invoiceLine.saveEx();

            linesCreated++;
        }

        // This is raised after the header save, inside the same process transaction.
        if (linesCreated == 0)
            throw new Exception("No hay cantidades pendientes para facturar con ese porcentaje.");

        // Auto-completar según SysConfig
        String autoComplete = MSysConfig.getValue("INVOICE_PERCENT_AUTO_COMPLETE", "N", order.getAD_Client_ID());
        // The invoice is completed only when INVOICE_PERCENT_AUTO_COMPLETE is Y for the order's
        // client; any other value, or the default N, leaves it in draft.
        if ("Y".equalsIgnoreCase(autoComplete)) {
            invoice.setDocAction(MInvoice.DOCACTION_Complete);
            // A failed completion passes the document's process message on in the exception.
            if (!invoice.processIt(MInvoice.DOCACTION_Complete)) {
                throw new Exception("No se pudo completar la factura: " + invoice.getProcessMsg());
            }
            invoice.saveEx();
        } else {
            invoice.saveEx(); // queda DR
        }

        return "Factura generada correctamente: " + invoice.getDocumentNo() +
                " | Líneas creadas: " + linesCreated;
    }

    /**
     * Finds an active sales document type with base type ARI and EK_SIICode 33 for the order's
     * client, defined at organization 0 or at the order's own organization. It never returns zero:
     * when nothing matches it throws.
     */
    private int getInvoiceDocType(MOrder order) {

        // Tipo de documento SO ARI activo del cliente/organización con EK_SIICode=33
        String where = "AD_Client_ID=? AND AD_Org_ID IN (0, ?) AND IsSOTrx='Y' AND DocBaseType='ARI' AND IsActive='Y' AND EK_SIICode='33'";

        List<MDocType> list = new Query(getCtx(), MDocType.Table_Name, where, get_TrxName())
                .setParameters(order.getAD_Client_ID(), order.getAD_Org_ID())
                .setOnlyActiveRecords(true)
                .setOrderBy("IsDefault DESC, C_DocType_ID ASC")
                .list();

        if (list != null && !list.isEmpty()) {
            return list.get(0).getC_DocType_ID();
        }

        throw new AdempiereException("No se encontró Factura (SII 33) para la organización.");
    }
}
