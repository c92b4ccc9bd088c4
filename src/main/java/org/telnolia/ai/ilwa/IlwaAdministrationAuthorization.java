/*
 * Guards Ilwa skill administration with two checks that throw SecurityException on denial. The
 * company check finds the active skills form by class name and needs explicit write access to it
 * for the current role. The System check needs an administrator who is an active System user
 * logged in at organization zero. The is methods turn a denial into false.
 */
package org.telnolia.ai.ilwa;

import java.util.Properties;

import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.ClientCustomizationAdministrationService;
import org.compiere.model.MRole;
import org.compiere.util.DB;
import org.compiere.util.Env;

/** Enforces the authorization rules for Ilwa administration. */
public final class IlwaAdministrationAuthorization {
  private static final String SKILLS_FORM = "org.telnolia.ai.webui.training.IlwaSkillsForm";

  private IlwaAdministrationAuthorization() {}

  /** Requires the company assistant skills form to be explicitly writable. */
  public static void requireCompanyAdministrator(Properties ctx) {
    MRole role = AssistantSecurity.requireRole(ctx);
    // A client id of 0 or an unset one is rejected before any lookup.
    if (Env.getAD_Client_ID(ctx) <= 0)
      throw new SecurityException("Selecciona una compañía para administrar sus habilidades.");
    // If several active forms share the class name, the lowest id is used. A non-positive result
    // is reported as unconfigured, not as denied.
    int form =
        DB.getSQLValueEx(
            null,
            "SELECT AD_Form_ID FROM adempiere.AD_Form WHERE Classname=? AND IsActive='Y' ORDER BY AD_Form_ID LIMIT 1",
            SKILLS_FORM);
    if (form <= 0)
      throw new SecurityException("La administración de habilidades no está configurada.");
    requireWritable(role.getFormAccess(form));
  }

  /**
   * Requires an administrator whose active user belongs to System and who is connected to
   * organization zero.
   */
  public static void requireSystemAdministrator(Properties ctx) {
    AssistantSecurity.requireRole(ctx);
    ClientCustomizationAdministrationService.requireAdministrator(ctx);
    // The count is exactly 1 only when the logged-in user id is an active row under client 0.
    if (Env.getAD_Org_ID(ctx) != 0
        || DB.getSQLValueEx(
                null,
                "SELECT COUNT(*) FROM adempiere.AD_User WHERE AD_User_ID=? AND AD_Client_ID=0 AND IsActive='Y'",
                Env.getAD_User_ID(ctx))
            != 1)
      throw new SecurityException(
          "Se requiere administrador general creado en System y conectado en System.");
  }

  /**
   * Only SecurityException is caught. Other failures, such as a database error, still propagate.
   */
  public static boolean isCompanyAdministrator(Properties ctx) {
    try {
      requireCompanyAdministrator(ctx);
      return true;
    } catch (SecurityException denied) {
      return false;
    }
  }

  public static boolean isSystemAdministrator(Properties ctx) {
    try {
      requireSystemAdministrator(ctx);
      return true;
    } catch (SecurityException denied) {
      return false;
    }
  }

  /**
   * Only Boolean.TRUE passes, so both null and FALSE throw.
   */
  static void requireWritable(Boolean access) {
    if (!Boolean.TRUE.equals(access))
      throw new SecurityException("El rol no tiene permiso de escritura para administrar habilidades.");
  }
}
