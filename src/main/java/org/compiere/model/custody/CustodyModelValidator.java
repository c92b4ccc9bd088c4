/*
 * Joins the custody hooks to document processing, as the host's completion of shipments, invoices
 * and productions would call them: the checks before completion, the lot balances and sales after
 * it.
 */
package org.compiere.model.custody;

import org.compiere.model.MClient;
import org.compiere.model.MInOut;
import org.compiere.model.MInvoice;
import org.compiere.model.MProduction;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.DB;

public final class CustodyModelValidator implements ModelValidator {
  private int clientId;

  @Override
  public void initialize(ModelValidationEngine engine, MClient client) {
    clientId = client == null ? 0 : client.getAD_Client_ID();
    engine.addDocValidate(MInOut.Table_Name, this);
    engine.addDocValidate(MInvoice.Table_Name, this);
    engine.addDocValidate(MProduction.Table_Name, this);
  }

  @Override
  public String docValidate(PO po, int timing) {
    if (po instanceof MInOut io) {
      // Returns are checked against their consigned shipment only in a custody warehouse, as the
      // shipment hook records them.
      if (timing == TIMING_BEFORE_COMPLETE
          && CustodySalesReversal.isIncomingReturn(io)
          && CustodyGuard.installed(io.get_TrxName())
          && DB.getSQLValueEx(
                  io.get_TrxName(),
                  "SELECT count(*) FROM adempiere.M_Warehouse WHERE M_Warehouse_ID=? AND AJ_IsCustody='Y'",
                  io.getM_Warehouse_ID())
              > 0) CustodySalesReversal.validateMovement(io);
      else if (timing == TIMING_AFTER_COMPLETE) CustodyService.afterShipment(io);
    } else if (po instanceof MInvoice invoice) {
      if (timing == TIMING_AFTER_COMPLETE) CustodyService.afterInvoice(invoice);
    } else if (po instanceof MProduction production) {
      if (timing == TIMING_BEFORE_COMPLETE) CustodyService.beforeProduction(production);
      else if (timing == TIMING_AFTER_COMPLETE) CustodyService.afterProduction(production);
    }
    return null;
  }

  @Override
  public String modelChange(PO po, int type) {
    return null;
  }

  @Override
  public int getAD_Client_ID() {
    return clientId;
  }

  @Override
  public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID) {
    return null;
  }
}
