/*
 * Field rules of a manufacturing stage: the stage's FieldRules JSON object, frozen into the flow
 * snapshot with the rest of the stage.
 */
package org.compiere.model.production;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.PO;
import org.json.JSONException;
import org.json.JSONObject;

final class StageFieldRules
{
  private StageFieldRules() {}

  /** @return the stage's field rules, an empty object when it has none */
  static JSONObject snapshot(PO stage)
  {
    String rules = ProductionData.text(stage, "FieldRules");
    if (rules.isBlank())
      return new JSONObject();
    try
    {
      return new JSONObject(rules);
    }
    catch (JSONException ex)
    {
      throw new AdempiereException("Las reglas de campos de la etapa " + ProductionData.text(stage, "Value")
          + " no son un JSON válido.", ex);
    }
  }
}
