/*
 * Joins the production planning hooks to the document processing of productions, as the host's
 * production would call them: requirements and the calculation snapshot after prepare, the
 * sub-production checks before completion, and the refusal to void or reactivate a production
 * tied to a flow or to sub-productions.
 */
package org.compiere.model.production;

import org.compiere.model.MClient;
import org.compiere.model.MProduction;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;

public final class ProductionModelValidator implements ModelValidator
{
  private int clientId;

  @Override
  public void initialize(ModelValidationEngine engine, MClient client)
  {
    clientId = client == null ? 0 : client.getAD_Client_ID();
    engine.addDocValidate(MProduction.Table_Name, this);
  }

  @Override
  public String docValidate(PO po, int timing)
  {
    // 3.9.4's Doc_Production fires its posting timings with an X_M_Production; those handled here come with an MProduction.
    if (!(po instanceof MProduction production))
      return null;
    if (timing == TIMING_AFTER_PREPARE)
      ProductionPlanningService.afterPrepare(production);
    else if (timing == TIMING_BEFORE_COMPLETE)
      ProductionPlanningService.validateCompletion(production);
    else if (timing == TIMING_BEFORE_VOID || timing == TIMING_BEFORE_REACTIVATE
        || timing == TIMING_BEFORE_REVERSECORRECT || timing == TIMING_BEFORE_REVERSEACCRUAL)
      ProductionPlanningService.validateLifecycleChange(production);
    return null;
  }

  @Override
  public String modelChange(PO po, int type)
  {
    return null;
  }

  @Override
  public int getAD_Client_ID()
  {
    return clientId;
  }

  @Override
  public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID)
  {
    return null;
  }
}
