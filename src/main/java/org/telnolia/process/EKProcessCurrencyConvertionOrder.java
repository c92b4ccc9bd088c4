/*
 * Converts an order that has not been processed, completed or closed to CLP, using a mandatory
 * positive Rate. The header totals are multiplied first and saved with the CLP currency and a CLP
 * price list. Then each line's prices and net amount are multiplied. getCLPPriceListId searches
 * the order's org before org 0. There is no daily-rate lookup here, and line tax or line total
 * fields are not scaled.
 */
package org.telnolia.process;

import java.math.BigDecimal;
import java.util.logging.Level;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.Query;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.Env;

/**
 * Proceso para convertir una Orden de Compra a CLP.
 */
public class EKProcessCurrencyConvertionOrder extends SvrProcess {

    /**
     * The currency id treated as CLP; the price list queries also hard-code it.
     */
    private static final int CURRENCY_CLP_ID = 228;

    /**
     * Required; doIt rejects null or non-positive values.
     */
    private BigDecimal p_rate;
    private int p_C_Order_ID;

    @Override
    protected void prepare() {
        ProcessInfoParameter[] para = getParameter();
        for (int i = 0; i < para.length; i++) {
            String name = para[i].getParameterName();
            if ("Rate".equalsIgnoreCase(name)) {
                p_rate = para[i].getParameterAsBigDecimal();
            } else {
                log.log(Level.SEVERE, "Unknown Parameter: " + name);
            }
        }
        p_C_Order_ID = getRecord_ID();
    }

    @Override
    protected String doIt() throws Exception {
        // A record id of zero means the process was not run on an order.
        if (p_C_Order_ID <= 0) {
            throw new AdempiereException("No se encontró Orden de Compra para procesar.");
        }
        if (p_rate == null || p_rate.compareTo(Env.ZERO) <= 0) {
            throw new AdempiereException("Debe ingresar una tasa de conversión mayor a 0.");
        }

        MOrder order = new MOrder(getCtx(), p_C_Order_ID, get_TrxName());
        if (order.get_ID() <= 0) {
            throw new AdempiereException("Orden de Compra no encontrada.");
        }

        // An order already in CLP is returned unchanged with a message.
        if (order.getC_Currency_ID() == CURRENCY_CLP_ID) {
            return "La Orden de Compra ya está en CLP.";
        }

        // Processed, completed or closed orders are refused; any other status may be converted.
        if (order.isProcessed() || "CO".equals(order.getDocStatus()) || "CL".equals(order.getDocStatus())) {
            throw new AdempiereException("No se puede convertir una Orden de Compra procesada/completada.");
        }

        // Whether a sales or purchase price list is searched follows the order's IsSOTrx.
        int priceListIdCLP = getCLPPriceListId(order.getAD_Client_ID(), order.getAD_Org_ID(), order.isSOTrx(), get_TrxName());
        if (priceListIdCLP <= 0) {
            throw new AdempiereException("No se encontró Lista de Precios de Compra en CLP para el cliente/organización.");
        }

        // Conversión de cabecera
        order.setTotalLines(order.getTotalLines().multiply(p_rate));
        // Totals are multiplied without rounding. For example, 250.00 at rate 3.2 becomes 800.000.
        order.setGrandTotal(order.getGrandTotal().multiply(p_rate));
        order.setC_Currency_ID(CURRENCY_CLP_ID);
        order.setM_PriceList_ID(priceListIdCLP);
        // The header is saved before the lines, so it already shows CLP while the lines are
        // converted.
        order.saveEx(get_TrxName());

        // Conversión de líneas (importes y precios)
        MOrderLine[] lines = order.getLines();
        // Quantities stay unchanged; only prices and LineNetAmt are scaled.
        for (MOrderLine line : lines) {
            line.setPriceEntered(line.getPriceEntered().multiply(p_rate));
            line.setPriceLimit(line.getPriceLimit().multiply(p_rate));
            line.setPriceList(line.getPriceList().multiply(p_rate));
            line.setPriceActual(line.getPriceActual().multiply(p_rate));
            line.setLineNetAmt(line.getLineNetAmt().multiply(p_rate));
            line.saveEx();
        }

        return "Orden de Compra convertida a CLP. Lista de Precios CLP: " + priceListIdCLP;
    }

    /**
     * Searches the order's org first, then org 0. Each step prefers the default list, then the
     * most recently updated. Returns 0 when no CLP list exists for the client.
     */
    private int getCLPPriceListId(int clientId, int orgId, boolean isSOTrx, String trxName) {
        Integer idOrg = new Query(getCtx(), "M_PriceList",
                "AD_Client_ID=? AND IsActive='Y' AND C_Currency_ID=228 AND IsSOPriceList=? AND AD_Org_ID=?",
                trxName)
                .setParameters(clientId, isSOTrx ? "Y" : "N", orgId)
                .setOrderBy("IsDefault DESC, Updated DESC, M_PriceList_ID DESC")
                .firstId();
        if (idOrg != null && idOrg > 0) {
            return idOrg;
        }

        Integer idGlobal = new Query(getCtx(), "M_PriceList",
                "AD_Client_ID=? AND IsActive='Y' AND C_Currency_ID=228 AND IsSOPriceList=? AND AD_Org_ID=0",
                trxName)
                .setParameters(clientId, isSOTrx ? "Y" : "N")
                .setOrderBy("IsDefault DESC, Updated DESC, M_PriceList_ID DESC")
                .firstId();

        return idGlobal != null ? idGlobal : 0;
    }
}
