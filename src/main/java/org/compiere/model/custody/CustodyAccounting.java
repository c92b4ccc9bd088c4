/*
 * Accounting prerequisites of custody documents.
 */
package org.compiere.model.custody;

import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.DB;
import org.compiere.util.Env;

public final class CustodyAccounting {
  private CustodyAccounting() {}

  /**
   * A custody receipt posts the goods against the owner's liability of the warehouse and the
   * internal obligation against the charge: every active accounting schema of the client needs
   * the warehouse's custody accounts (AJ_CustodyAcct) and the charge's accounts.
   */
  public static void requireReceipt(Properties ctx, int warehouseId, int chargeId, String trx) {
    int clientId = Env.getAD_Client_ID(ctx);
    if (DB.getSQLValueEx(
            trx,
            "SELECT count(*) FROM adempiere.C_AcctSchema s WHERE s.AD_Client_ID=? AND s.IsActive='Y' "
                + "AND NOT EXISTS(SELECT 1 FROM adempiere.AJ_CustodyAcct a WHERE a.AD_Client_ID=s.AD_Client_ID "
                + "AND a.C_AcctSchema_ID=s.C_AcctSchema_ID AND a.M_Warehouse_ID=? AND a.IsActive='Y' "
                + "AND a.CustodyLiability_Acct IS NOT NULL)",
            clientId,
            warehouseId)
        > 0) throw new AdempiereException("Configure las cuentas de custodia de la bodega para todos los esquemas contables");
    if (DB.getSQLValueEx(
            trx,
            "SELECT count(*) FROM adempiere.C_AcctSchema s WHERE s.AD_Client_ID=? AND s.IsActive='Y' "
                + "AND NOT EXISTS(SELECT 1 FROM adempiere.C_Charge_Acct a WHERE a.C_Charge_ID=? "
                + "AND a.C_AcctSchema_ID=s.C_AcctSchema_ID)",
            clientId,
            chargeId)
        > 0) throw new AdempiereException("Configure las cuentas del cargo de obligación para todos los esquemas contables");
  }
}
