/*
 * Called before a document is sent to the tax service (DTE). A document that a regression run
 * created is linked in AJ_TestDocument with ExternalState BLOCKED, and a session with an active
 * run is a test session: in both cases the delivery is refused.
 */
package org.telnolia.regression;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.PO;
import org.compiere.util.DB;

public final class RegressionExternalGuard {

    private RegressionExternalGuard() {
    }

    public static void requireFiscalDeliveryAllowed(PO document) {
        if (document == null) {
            return;
        }
        if (DB.getSQLValueEx(document.get_TrxName(), "SELECT COUNT(*) FROM adempiere.AJ_TestDocument"
                        + " WHERE AD_Client_ID=? AND AD_Table_ID=? AND Record_ID=? AND ExternalState=?"
                        + " AND IsActive='Y'", document.getAD_Client_ID(), document.get_Table_ID(),
                        document.get_ID(), RegressionModels.ExternalState.BLOCKED.name()) > 0
                || RegressionRepository.hasActiveScope(document.getCtx())) {
            throw new AdempiereException("El documento pertenece a una prueba de regresión;"
                    + " no se envía al SII.");
        }
    }
}
