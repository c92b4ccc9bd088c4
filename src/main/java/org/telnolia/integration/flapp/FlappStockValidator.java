/*
 * Feeds the stock event queue. Hooks are registered only when the config, event and current tables
 * all exist; otherwise the validator logs a warning and stays inactive. Every newly created
 * inventory transaction that belongs to a real client and moves a nonzero quantity is queued.
 */
package org.telnolia.integration.flapp;

import org.compiere.model.MClient;
import org.compiere.model.MTransaction;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.CLogger;
import org.compiere.util.DB;

/** Registers stock movements for the Flapp stock projection. */
public final class FlappStockValidator implements ModelValidator {
    @Override
    public void initialize(ModelValidationEngine engine, MClient client) {
        // A null transaction name runs this check outside any business transaction, once at
        // initialization.
        int installed = DB.getSQLValueEx(null, """
                SELECT CASE WHEN to_regclass('adempiere.aj_flappstockconfig') IS NOT NULL
                              AND to_regclass('adempiere.aj_flappstockevent') IS NOT NULL
                              AND to_regclass('adempiere.aj_flappstockcurrent') IS NOT NULL
                            THEN 1 ELSE 0 END
                """);
        if (installed != 1) {
            CLogger.getCLogger(FlappStockValidator.class).warning(
                    "Captura de stock Flapp deshabilitada. Completa la instalaci\u00f3n del esquema antes de activar el validador.");
            return;
        }
        engine.addModelChange(MTransaction.Table_Name, this);
    }

    @Override
    public String modelChange(PO po, int type) {
        // Client 0 and zero-quantity movements cannot change any tracked stock. Because enqueue
        // writes within the movement's transaction, its failure makes the save fail.
        if (type == TYPE_AFTER_NEW && po instanceof MTransaction movement
                && movement.getAD_Client_ID() > 0 && movement.getMovementQty().signum() != 0) {
            FlappStockCapture.enqueue(movement);
        }
        return null;
    }

    @Override public int getAD_Client_ID() { return 0; }
    @Override public String login(int adOrgId, int adRoleId, int adUserId) { return null; }
    @Override public String docValidate(PO po, int timing) { return null; }
}
