/*
 * Reads and writes the system-level API audit sweep interval stored in AD_SysConfig for a hub that
 * otherwise works per client. Every path repeats the global-parameter authorization, including
 * immediately before and after the record save, so losing the right mid-call still fails the
 * operation. The public save owns its transaction and the cache reset, while the package-level
 * overloads need an open transaction from the caller.
 */
package org.telnolia.integration.hub;

import java.util.Properties;

import org.telnolia.ai.AssistantSecurity;
import org.telnolia.api.ApiAuditSchedule;
import org.compiere.model.MSysConfig;
import org.compiere.util.DB;
import org.compiere.util.Trx;

/** Global system-scope settings for the client-scoped hub. */
public final class HubGlobalSettings {

  private HubGlobalSettings() {}

  public static boolean systemUser(Properties ctx) {
    return AssistantSecurity.isSystemOriginUser(ctx);
  }

  public static void require(Properties ctx) {
    AssistantSecurity.requireHubGlobalParameters(ctx);
  }

  public static int minutes(Properties ctx) {
    int result = AssistantSecurity.readAuthorized(ctx, () -> {
      require(ctx);
      return ApiAuditSchedule.minutes();
    });
    // Authorization is checked inside the read wrapper and again after the value is read.
    require(ctx);
    return result;
  }

  public static void save(Properties ctx, int minutes) {
    ApiAuditSchedule.validate(minutes);
    require(ctx);
    var trx = Trx.get(Trx.createTrxName("HubGlobalRetention"), true);
    try {
      save(ctx, minutes, trx.getTrxName());
      trx.commit(true);
      // The cache is reset only after the commit, so later reads load the committed value.
      MSysConfig.resetCache();
    } catch (Exception e) {
      trx.rollback();
      // Runtime exceptions pass through unchanged, and checked ones are wrapped.
      if (e instanceof RuntimeException runtime) throw runtime;
      throw new IllegalStateException("No se pudo guardar el intervalo global.", e);
    } finally {
      trx.close();
    }
  }

  static void save(Properties ctx, int minutes, String transaction) {
    ApiAuditSchedule.validate(minutes);
    require(ctx);
    // The transaction must already exist, because the advisory lock below is held until that
    // transaction ends.
    if (transaction == null || Trx.get(transaction, false) == null) {
      throw new IllegalArgumentException("Se requiere una transacción para el ajuste global.");
    }
    // Serialize concurrent writers of this setting for the rest of the transaction.
    DB.getSQLValueEx(transaction,
        "SELECT 1 FROM (SELECT pg_advisory_xact_lock(7342901440)) locked");
    saveRecord(ctx, "EUREKA_API_AUDIT_SWEEP_MINUTES", Integer.toString(minutes),
        "Intervalo global de limpieza de bitácoras API, en minutos.", transaction);
  }

  static void saveRecord(Properties ctx, String key, String value, String description,
      String transaction) {
    require(ctx);
    // Returns the single matching ID, 0 when there is none, or -1 when several exist. For example,
    // two System rows with this name give -1.
    int id = DB.getSQLValueEx(transaction,
        "SELECT CASE WHEN count(*)<=1 THEN coalesce(min(AD_SysConfig_ID),0) ELSE -1 END "
            + "FROM adempiere.AD_SysConfig WHERE Name=? AND AD_Client_ID=0 AND AD_Org_ID=0", key);
    if (id < 0) throw new IllegalStateException("Hay ajustes globales duplicados; revisar la instalación.");
    var row = new MSysConfig(ctx, id, transaction);
    // An existing row must still be System-scoped under the same name.
    if (id > 0 && (row.getAD_Client_ID() != 0 || row.getAD_Org_ID() != 0 || !key.equals(row.getName()))) {
      throw new SecurityException("El ajuste global cambió de alcance.");
    }
    // Force System scope: client 0 for new rows, organization 0 always.
    if (id == 0) row.set_ValueOfColumn("AD_Client_ID", 0);
    row.setAD_Org_ID(0);
    if (row.getAD_Client_ID() != 0 || row.getAD_Org_ID() != 0) {
      throw new SecurityException("El ajuste global debe pertenecer a System.");
    }
    row.setName(key);
    row.setValue(value);
    row.setDescription(description);
    row.setEntityType("U");
    row.setConfigurationLevel("S");
    row.setIsActive(true);
    // The authorization is repeated immediately around the save.
    require(ctx);
    row.saveEx();
    require(ctx);
  }
}
