/*
 * Guards every insert, update and delete of AJ_WorkshopStage rows. It rejects a change by
 * returning a Spanish message and accepts it by returning null. modelChange runs its checks in a
 * fixed order: transaction and ownership, then the client-wide WorkshopWorkflowLock, then a
 * staleness comparison through matchesStoredStage and sameSnapshotValue, then the removal rules.
 * Only saves go on to the shape, uniqueness, ordering and responsible-user rules. Every database
 * read uses the record's transaction, the same one the lock is taken in.
 */
package org.telnolia.workshop;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import org.compiere.model.MClient;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.DB;

/** Mantiene la integridad de la configuración variable de etapas. */
public final class WorkshopStageValidator implements ModelValidator {
  private int clientId = -1;

  @Override
  public void initialize(ModelValidationEngine engine, MClient client) {
    clientId = client == null ? -1 : client.getAD_Client_ID();
    engine.addModelChange("AJ_WorkshopStage", this);
  }

  @Override
  public int getAD_Client_ID() { return clientId; }

  @Override
  public String login(int orgId, int roleId, int userId) { return null; }

  @Override
  public String docValidate(PO po, int timing) { return null; }

  @Override
  public String modelChange(PO po, int type) throws Exception {
    // Only the three before-events of this table are checked; after-events and other tables pass
    // untouched.
    if (!"AJ_WorkshopStage".equals(po.get_TableName()) || (type != TYPE_BEFORE_NEW
        && type != TYPE_BEFORE_CHANGE && type != TYPE_BEFORE_DELETE)) return null;
    // The lock and every read below are bound to the record's transaction, so a save without one
    // is refused before any of them run.
    if (po.get_TrxName() == null) return "Guarda la configuración de etapas dentro de una transacción; no se puede asegurar su coherencia sin ella.";
    if (type == TYPE_BEFORE_CHANGE && (po.is_ValueChanged("AD_Client_ID") || po.is_ValueChanged("AD_Org_ID")))
      return "No puedes trasladar una etapa existente a otra compañía u organización.";

    // Todas las altas, cambios y bajas confluyen en este único candado.
    WorkshopWorkflowLock.exclusive(po.getAD_Client_ID(), po.get_TrxName());
    // Runs after the lock; new records have nothing stored yet, so only saved rows are compared
    // with their database copy.
    if (type != TYPE_BEFORE_NEW && po.get_ID() > 0 && !matchesStoredStage(po))
      return "La configuración de etapas cambió mientras la editabas. Recárgala antes de guardar o eliminar.";
    String value = po.get_ValueAsString("Value");
    // For a change the code as loaded is used, so renaming W to X is judged as removing W;
    // String.valueOf turns a null old value into the text "null".
    String storedValue = type == TYPE_BEFORE_CHANGE ? String.valueOf(po.get_ValueOld("Value")) : value;
    // Borrar o cambiar el código rompe el historial; desactivar sólo afecta a las órdenes activas.
    boolean identityRemoval = type == TYPE_BEFORE_DELETE
        || (type == TYPE_BEFORE_CHANGE && po.is_ValueChanged("Value"));
    // Deactivation counts as removal only when IsActive went from active to inactive in this very
    // change, not for a row that was already inactive.
    boolean remove = identityRemoval
        || (type == TYPE_BEFORE_CHANGE && !po.isActive() && po.is_ValueChanged("IsActive"));
    if (remove && Arrays.asList("R","W","L").contains(storedValue))
      return "Recepción (R), En proceso (W) y Terminado (L) son etapas obligatorias; no puedes eliminarlas, desactivarlas ni cambiar su código.";
    // Renames and deletes count every order using the code; deactivation counts only active ones.
    // Example: two inactive orders in stage X block renaming X but not deactivating it.
    if (remove && DB.getSQLValueEx(po.get_TrxName(),
        "SELECT COUNT(*) FROM adempiere.AJ_WorkshopOrder WHERE AD_Client_ID=? AND WorkshopStatus=?"
            + (identityRemoval ? "" : " AND IsActive='Y'"), po.getAD_Client_ID(), storedValue) > 0)
      return identityRemoval
          ? "La etapa tiene órdenes asociadas; conserva su código para preservar el historial."
          : "La etapa tiene órdenes activas; termínalas o muévelas antes de desactivarla.";
    if (type == TYPE_BEFORE_DELETE) return null;
    boolean conventional = Arrays.asList("R","W","L").contains(value);

    if (po.getAD_Client_ID() <= 0 || po.getAD_Org_ID() != 0)
      return "Configura las etapas para la compañía y organización * (compartida).";
    if (conventional && !po.isActive())
      return "Recepción (R), En proceso (W) y Terminado (L) deben crearse activas.";
    // Example: " X" fails for its leading space, and a 21-character code fails the length limit.
    if (value.trim().isEmpty() || !value.equals(value.trim()) || value.length() > 20 || po.get_ValueAsString("Name").trim().isEmpty())
      return "Indica un código de hasta 20 caracteres sin espacios exteriores y un nombre para la etapa.";
    // The ID filter excludes the row being edited; inactive rows never conflict, and saving an
    // inactive row skips the check.
    if (po.isActive() && DB.getSQLValueEx(po.get_TrxName(), "SELECT COUNT(*) FROM adempiere.AJ_WorkshopStage "
        + "WHERE AD_Client_ID=? AND IsActive='Y' AND AJ_WorkshopStage_ID<>? AND (Value=? OR SeqNo=?)",
        po.getAD_Client_ID(), po.get_ID(), value, po.get_Value("SeqNo")) > 0)
      return "Cada etapa activa debe tener código y secuencia únicos.";
    // Fails if another active R is not strictly below this row, another active L is not strictly
    // above it, or, when this row is R or L, another active row sits on its wrong side. Example:
    // with R at 10, saving W at 5 matches R with SeqNo>=5.
    if (po.isActive() && DB.getSQLValueEx(po.get_TrxName(), "SELECT COUNT(*) FROM adempiere.AJ_WorkshopStage "
        + "WHERE AD_Client_ID=? AND IsActive='Y' AND AJ_WorkshopStage_ID<>? AND ((Value='R' AND ?<>'R' AND SeqNo>=?) "
        + "OR (Value='L' AND ?<>'L' AND SeqNo<=?) OR (?='R' AND SeqNo<=?) OR (?='L' AND SeqNo>=?))",
        po.getAD_Client_ID(), po.get_ID(), value, po.get_Value("SeqNo"), value, po.get_Value("SeqNo"),
        value, po.get_Value("SeqNo"), value, po.get_Value("SeqNo")) > 0)
      return "Recepción (R) debe ser la primera etapa y Terminado (L) la última; ordena En proceso (W) y las demás entre ellas.";
    int responsibleId = po.get_ValueAsInt("AD_User_ID");
    if ("W".equals(value) && responsibleId > 0)
      return "En proceso usa los responsables de sus actividades; deja vacío el responsable de la etapa.";
    if (responsibleId > 0) {
      int userTable = MTable.get(po.getCtx(), "AD_User").get_ID();
      MRole role = MRole.getDefault(po.getCtx(), false);
      int responsibleOrgId = DB.getSQLValueEx(po.get_TrxName(), "SELECT AD_Org_ID FROM adempiere.AD_User WHERE AD_User_ID=? AND AD_Client_ID=? AND IsActive='Y' AND Type='OPE'",
          responsibleId, po.getAD_Client_ID());
      // A negative org ID means no active OPE user of this client matched; the role must also
      // reach the AD_User table, that user's organization and that user's record.
      if (responsibleOrgId < 0 || !role.isTableAccess(userTable, true) || !role.isOrgAccess(responsibleOrgId, false)
          || !role.isRecordAccess(userTable, responsibleId, true))
        return "Selecciona como responsable un operario activo, de la compañía y autorizado para tu rol.";
    }
    return null;
  }

  /**
   * Re-reads the stored row within the record's client and compares nine columns, Updated
   * included, with the values the PO held when loaded; a missing row or any difference returns
   * false.
   */
  private static boolean matchesStoredStage(PO po) throws SQLException {
    String[] columns = {"Value","Name","SeqNo","IsActive","AD_User_ID","AD_Client_ID",
        "AD_Org_ID","Description","Updated"};
    String select = "SELECT " + String.join(",", columns)
        + " FROM adempiere.AJ_WorkshopStage WHERE AJ_WorkshopStage_ID=? AND AD_Client_ID=?";
    try (PreparedStatement statement = DB.prepareStatement(select, po.get_TrxName())) {
      statement.setInt(1, po.get_ID());
      statement.setInt(2, po.getAD_Client_ID());
      try (ResultSet row = statement.executeQuery()) {
        if (!row.next()) return false;
        for (int i = 0; i < columns.length; i++) {
          Object stored = row.getObject(i + 1);
          Object loaded = po.get_ValueOld(columns[i]);
          if (!sameSnapshotValue(stored, loaded)) return false;
        }
        return true;
      }
    }
  }

  /**
   * Two nulls match and a null never matches a value; numbers match by value, so Integer 5 equals
   * BigDecimal 5.00 because compareTo ignores scale.
   */
  private static boolean sameSnapshotValue(Object database, Object loaded) {
    if (database == null || loaded == null) return database == loaded;
    if (database instanceof Number && loaded instanceof Number)
      return new BigDecimal(database.toString())
          .compareTo(new BigDecimal(loaded.toString())) == 0;
    if (database instanceof Boolean || loaded instanceof Boolean) {
      // Los booleanos se comparan en su forma Y/N.
      Object left = database instanceof Boolean ? ((Boolean) database ? "Y" : "N") : database;
      Object right = loaded instanceof Boolean ? ((Boolean) loaded ? "Y" : "N") : loaded;
      return left.equals(right);
    }
    return database.equals(loaded);
  }
}
