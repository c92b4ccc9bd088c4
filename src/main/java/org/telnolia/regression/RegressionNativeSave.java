/*
 * Saves a record the way the ERP does and, while a regression run is active in the session, links
 * the saved document to that run as CREATED, so it is known as a test document (and kept from
 * fiscal delivery by RegressionExternalGuard). Outside a run it is a plain save.
 */
package org.telnolia.regression;

import org.compiere.model.PO;

public final class RegressionNativeSave {

    private RegressionNativeSave() {
    }

    public static boolean save(PO document) {
        if (!document.save()) {
            return false;
        }
        RegressionRepository.markCreated(document.getCtx(), document, 0,
                RegressionModels.DocumentRole.CREATED, document.get_TrxName());
        return true;
    }
}
