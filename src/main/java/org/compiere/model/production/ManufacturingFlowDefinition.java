/*
 * Reads the manufacturing flow that a production's bill of materials points to and checks that it
 * may be used. capture reads the flow id from the bill of materials and stores it on a draft
 * production. requireSupported checks the flow's ownership, role access and key. snapshotStages
 * reads the flow's active stages into a JSON array, and validateStages enforces which stage types
 * must appear and in what order. Every check throws AdempiereException, so a flow that fails any
 * rule is never recorded on the production.
 */
package org.compiere.model.production;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MProduction;
import org.compiere.model.MRole;
import org.compiere.model.PO;
import org.compiere.model.Query;
import org.compiere.util.DB;
import org.json.JSONArray;
import org.json.JSONObject;

public final class ManufacturingFlowDefinition
{
  public static final String TABLE = "AJ_ManufacturingFlow";
  public static final String COLUMN = "AJ_ManufacturingFlow_ID";
  public static final String LIQUID_V1 = "LIQUID_V1";
  /**
   * Stage types accepted by validateStages. PL, ST, QC and CO are required, and GN is the only
   * type that may appear more than once.
   */
  private static final Set<String> STAGE_TYPES = Set.of("PL", "ST", "PC", "MC", "PK", "QC", "CO",
      "GN");

  private ManufacturingFlowDefinition()
  {
  }

  /**
   * Stores on the production the flow id taken from its bill of materials, or null when that bill
   * has none. Only a draft production that is not a reversal and has no AJ_Flow_ID yet is changed,
   * so a flow already in place is never replaced.
   */
  public static void capture(MProduction mo)
  {
    if (mo.isReversal() || !"DR".equals(mo.getDocStatus())
        || ProductionData.id(mo, "AJ_Flow_ID") > 0)
      return;
    // The bill must belong to the production's client or to client 0 and must be for the same
    // product. COALESCE turns a bill with no flow into 0. A query that finds no bill returns -1,
    // which the next check rejects.
    int definition = mo.getPP_Product_BOM_ID() <= 0 ? 0 : DB.getSQLValueEx(mo.get_TrxName(),
        "SELECT COALESCE(" + COLUMN + ",0) FROM adempiere.PP_Product_BOM "
            + "WHERE PP_Product_BOM_ID=? AND AD_Client_ID IN (0,?) AND M_Product_ID=?",
        mo.getPP_Product_BOM_ID(), mo.getAD_Client_ID(), mo.getM_Product_ID());
    if (definition < 0)
      throw new AdempiereException("No se encontró la lista de materiales de esta producción.");
    if (definition > 0)
      requireSupported(mo, definition);
    // Writing null clears any flow left from an earlier bill when the current bill has none.
    mo.set_ValueOfColumn(COLUMN, definition > 0 ? definition : null);
  }

  /**
   * Loads the flow and throws unless it exists and is active, belongs to client 0 or to the
   * production's client, and is readable by the current role at table and record level.
   */
  public static PO requireSupported(MProduction mo, int definitionId)
  {
    PO definition = ProductionData.get(mo.getCtx(), TABLE, definitionId, mo.get_TrxName());
    if (definition.get_ID() <= 0 || !definition.isActive()
        || definition.getAD_Client_ID() != 0 && definition.getAD_Client_ID() != mo.getAD_Client_ID())
      throw new AdempiereException(
          "El Flujo de Fabricacion seleccionado no está disponible para esta producción.");
    MRole role = MRole.getDefault(mo.getCtx(), false);
    if (role == null || !role.isTableAccess(definition.get_Table_ID(), true)
        || !role.isRecordAccess(definition.get_Table_ID(), definition.get_ID(), true))
      throw new AdempiereException("El rol no tiene acceso al Flujo de Fabricacion seleccionado.");
    // A flow owned by client 0 is shared and must also have org 0. A client-owned flow instead
    // needs org access for the role.
    if (definition.getAD_Client_ID() == 0)
    {
      if (definition.getAD_Org_ID() != 0)
        throw new AdempiereException(
            "El Flujo de Fabricacion compartido debe pertenecer a System.");
    }
    else if (!role.isOrgAccess(definition.getAD_Org_ID(), false))
      throw new AdempiereException("El rol no tiene acceso al Flujo de Fabricacion seleccionado.");
    if (ProductionData.text(definition, "Value").isBlank())
      throw new AdempiereException(
          "El Flujo de Fabricacion seleccionado no tiene una clave técnica válida.");
    // Called only for its validation, because a flow whose stages break the ordering rules must be
    // rejected here. The array it returns is discarded.
    snapshotStages(definition);
    return definition;
  }

  public static JSONArray snapshotStages(PO definition)
  {
    // Only active stages of the same client, in org 0 or the flow's own org, are read. Ordering by
    // SeqNo and then by id gives a fixed order even when SeqNo values repeat.
    List<PO> rows = new Query(definition.getCtx(), "AJ_ManufacturingStage",
        COLUMN
            + "=? AND AD_Client_ID=? AND AD_Org_ID IN (0,?) AND IsActive='Y'",
        definition.get_TrxName()).setParameters(definition.get_ID(), definition.getAD_Client_ID(),
            definition.getAD_Org_ID())
        .setOrderBy("SeqNo,AJ_ManufacturingStage_ID").list();
    JSONArray stages = new JSONArray();
    for (PO row : rows)
      stages.put(new JSONObject().put("id", row.get_ID())
          .put("seqNo", ProductionData.id(row, "SeqNo")).put("value", ProductionData.text(row, "Value").trim())
          .put("name", translated(row, "Name")).put("description", translated(row, "Description"))
          .put("help", translated(row, "Help")).put("type", ProductionData.text(row, "StageType").trim().toUpperCase(Locale.ROOT))
          .put("scope", ProductionData.text(row, "ExecutionScope").trim().toUpperCase(Locale.ROOT))
          .put("fieldRules", StageFieldRules.snapshot(row)));
    validateStages(stages);
    return stages;
  }

  /**
   * Throws unless the array is a valid stage sequence. Example: PL, ST, PC, MC, PK, QC, CO passes,
   * while PL, ST, QC, PK, CO fails because PK must come before QC.
   */
  static void validateStages(JSONArray stages)
  {
    if (stages == null || stages.length() == 0)
      throw new AdempiereException("El Flujo de Fabricacion no contiene etapas activas.");
    Set<String> values = new HashSet<>();
    Map<String, Integer> positions = new HashMap<>();
    for (int i = 0; i < stages.length(); i++)
    {
      JSONObject stage = stages.optJSONObject(i);
      if (stage == null)
        throw new AdempiereException("El Flujo de Fabricacion contiene una etapa inválida.");
      String value = stage.optString("value", "").trim();
      String type = stage.optString("type", "").trim().toUpperCase(Locale.ROOT);
      // Values are compared in lower case, so "Mix" and "mix" count as duplicates.
      if (value.isBlank() || !values.add(value.toLowerCase(Locale.ROOT)))
        throw new AdempiereException("Cada etapa debe tener un valor técnico único y no vacío.");
      if (!STAGE_TYPES.contains(type))
        throw new AdempiereException("Tipo de etapa no soportado: " + type + ".");
      String scope = stage.optString("scope", "");
      // Scope is compared as given, with no upper-casing, and an empty scope is allowed.
      if (!scope.isEmpty() && !Set.of("B", "M", "S").contains(scope))
        throw new AdempiereException("Ámbito de etapa inválido: " + scope + ".");
      // Writes the trimmed value and upper-cased type back into the same object, so callers get
      // the normalized stage.
      stage.put("value", value).put("type", type);
      // Map.put returns the earlier index when a type has already been seen, and that return value
      // is how a repeated type is detected.
      if (!"GN".equals(type) && positions.put(type, i) != null)
        throw new AdempiereException("La etapa " + type + " debe aparecer una sola vez.");
    }
    for (String required : List.of("PL", "ST", "QC", "CO"))
      if (!positions.containsKey(required))
        throw new AdempiereException(
            "El Flujo de Fabricacion requiere una etapa " + required + ".");
    int last = stages.length() - 1;
    int pl = positions.get("PL");
    int st = positions.get("ST");
    int qc = positions.get("QC");
    int co = positions.get("CO");
    // PL must be index 0 and CO the last index. Because of this, a GN stage can only sit between
    // them.
    if (pl != 0 || co != last || pl >= st || st >= qc || qc >= co)
      throw new AdempiereException(
          "El flujo debe comenzar en Inicio, continuar por Fabricación y Calidad, y terminar en Cierre.");
    Integer pk = positions.get("PK");
    Integer pc = positions.get("PC");
    Integer mc = positions.get("MC");
    // PC and MC only make sense before a PK stage, so a flow without PK cannot contain either.
    if (pk == null && (pc != null || mc != null))
      throw new AdempiereException("Proceso y Maceración sólo se permiten en un flujo con Envasado.");
    if (pk != null)
    {
      if (st >= pk || pk >= qc)
        throw new AdempiereException("Envasado debe ubicarse entre Fabricación y Calidad.");
      if (pc != null && (st >= pc || pc >= pk))
        throw new AdempiereException("Proceso debe ubicarse entre Fabricación y Envasado.");
      if (mc != null && (st >= mc || mc >= pk))
        throw new AdempiereException("Maceración debe ubicarse entre Fabricación y Envasado.");
      if (pc != null && mc != null && pc > mc)
        throw new AdempiereException("Proceso debe preceder a Maceración.");
    }
  }

  /**
   * Uses the translated text when one exists, otherwise the column's own text, trimmed in both
   * cases.
   */
  private static String translated(PO row, String column)
  {
    String value = row.get_Translation(column);
    return value == null ? ProductionData.text(row, column).trim() : value.trim();
  }
}
