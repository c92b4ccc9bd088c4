/*
 * Sets a new price on the order line the process is started from, but only when the parent order
 * uses price list 1000469. prepare reads the NewPrice parameter. doIt then checks the record, the
 * price, the line and its order in turn. After that it writes the price to the PriceList column
 * and to the actual and entered prices, clears the discount, recomputes the net amount and saves.
 */
package org.telnolia.process;

import java.math.BigDecimal;
import java.util.Properties;

import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.process.SvrProcess;

public class EKProcessUpdateSingleLinePrice extends SvrProcess {
    /**
     * Stays null when the NewPrice parameter is not supplied; doIt rejects null before any record
     * is loaded.
     */
    private BigDecimal p_NewPrice;
    private Properties ctx;
    private String trxName;

    @Override
    protected void prepare() {
        this.ctx = getCtx();
        this.trxName = get_TrxName();

        // nombre del parámetro según diccionario
        p_NewPrice = getParameterAsBigDecimal("NewPrice");
    }

    @Override
    protected String doIt() throws Exception {
        int lineId = getRecord_ID();
        if (lineId <= 0) {
            throw new IllegalArgumentException("No hay línea de orden seleccionada.");
        }
        // Zero and negative prices are rejected along with a missing one, so for example 0 or -5
        // stop the process with this exception.
        if (p_NewPrice == null || p_NewPrice.signum() <= 0) {
            throw new IllegalArgumentException("Debe indicar un precio (> 0).");
        }

        MOrderLine line = new MOrderLine(ctx, lineId, trxName);
        if (line.get_ID() <= 0) {
            throw new IllegalArgumentException("Línea de orden no encontrada.");
        }

        MOrder order = line.getParent();
        if (order == null || order.get_ID() <= 0) {
            throw new IllegalArgumentException("Orden padre no encontrada.");
        }

        //Validar Lista de Precios
        if (order.getM_PriceList_ID() != 1000469) {
            // Returns a message instead of throwing, so the process ends normally with nothing
            // changed on the line.
            return "La orden no usa la Lista de Precios 1000469. No se realizaron cambios.";
        }

        //Actualiza "PriceList" en la línea
        line.set_CustomColumn("PriceList", p_NewPrice);

        //Mantiene la línea coherente con el nuevo precio (sin impuestos)
        line.setPriceActual(p_NewPrice);
        line.setPriceEntered(p_NewPrice);
        // The discount is set to zero because the entered and actual prices are now equal, so no
        // discount remains between them.
        line.setDiscount(BigDecimal.ZERO);
        // Called after the price setters because the net amount is derived from the actual price
        // just set.
        line.setLineNetAmt();

        line.saveEx();

        return "Línea " + line.getLine() + " actualizada con precio " + p_NewPrice;
    }
}
