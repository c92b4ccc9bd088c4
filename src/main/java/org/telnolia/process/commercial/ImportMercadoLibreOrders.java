/*
 * Menu entry of the Mercado Libre import: runs HubMercadoLibre.run for the selected hub connection and date
 * range, as the hub does, and returns its summary.
 */
package org.telnolia.process.commercial;

import java.sql.Timestamp;

import org.telnolia.integration.hub.HubMercadoLibre;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;

/** Imports Mercado Libre sales as sales orders. */
public final class ImportMercadoLibreOrders extends SvrProcess {

    private int connectionId;
    private Timestamp from;
    private Timestamp to;

    @Override
    protected void prepare() {
        for (ProcessInfoParameter parameter : getParameter()) {
            switch (parameter.getParameterName()) {
                case "AJ_HubConnection_ID" -> connectionId = parameter.getParameterAsInt();
                case "FromDate" -> from = parameter.getParameterAsTimestamp();
                case "ToDate" -> to = parameter.getParameterAsTimestamp();
                default -> throw new IllegalArgumentException("Parámetro Mercado Libre no admitido.");
            }
        }
    }

    @Override
    protected String doIt() {
        return HubMercadoLibre.run(getCtx(), connectionId, from, to, _ -> { }).message;
    }
}
