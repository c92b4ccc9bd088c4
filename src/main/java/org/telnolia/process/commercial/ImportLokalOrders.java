/*
 * Menu entry of the Somos Lokal import: runs HubLokal.run for the selected hub connection and date
 * range, as the hub does, and returns its summary.
 */
package org.telnolia.process.commercial;

import java.sql.Timestamp;

import org.telnolia.integration.hub.HubLokal;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;

/** Imports Somos Lokal sub-orders as sales orders. */
public final class ImportLokalOrders extends SvrProcess {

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
                default -> throw new IllegalArgumentException("Parámetro Somos Lokal no admitido.");
            }
        }
    }

    @Override
    protected String doIt() {
        return HubLokal.run(getCtx(), connectionId, from, to, _ -> { }).message;
    }
}
