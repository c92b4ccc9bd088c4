/*
 * Vetoes creating, changing and deleting rows in identity, role-access, client, organization,
 * configuration and dictionary tables while the context marks a practice session. install
 * registers two instances, one for client 1000038 and one for client 0, and each listens to every
 * listed table. The AtomicBoolean makes later install calls register nothing more. A non-null
 * message returned from modelChange is the engine's signal to reject the write.
 */
package org.telnolia.ai.training;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.compiere.model.MClient;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.Env;
import org.telnolia.ai.AssistantSecurity;

/** Blocks changes to identity and security tables while the practice user is active. */
public final class TrainingAcmeIdentityGuard implements ModelValidator {
  /**
   * The guard acts only when this key holds "Y". Any other value, or no value, leaves it inactive.
   */
  public static final String CONTEXT_KEY = "#EUREKA_ACME_PRACTICE";
  private static final AtomicBoolean INSTALLED = new AtomicBoolean();
  private static final List<String> IDENTITY_TABLES =
      List.of(
          "AD_User",
          "AD_User_Roles",
          "AD_Role",
          "AD_Role_OrgAccess",
          "AD_Role_Included",
          "AD_Window_Access",
          "AD_Form_Access",
          "AD_Process_Access",
          "AD_Task_Access",
          "AD_Workflow_Access",
          "AD_Browse_Access",
          "AD_Table_Access",
          "AD_Column_Access",
          "AD_Record_Access",
          "AD_User_OrgAccess",
          "AD_User_Role_Org",
          "AD_Client",
          "AD_ClientInfo",
          "AD_Org",
          "AD_OrgInfo",
          "AD_SysConfig",
          "AD_Registration",
          "AD_Token",
          "AD_TokenDefinition",
          "AD_Process",
          "AD_Window",
          "AD_Tab",
          "AD_Field",
          "AD_Form",
          "AD_Table",
          "AD_Column",
          "AD_Rule");

  /**
   * Returned by getAD_Client_ID and fixed by install to 1000038 or 0.
   */
  private final int clientId;

  private TrainingAcmeIdentityGuard(int clientId) {
    this.clientId = clientId;
  }

  /** The instance AD_ModelValidator registers: its initialize installs the two guards. */
  public TrainingAcmeIdentityGuard() {
    this(-1);
  }

  /** Registers the guard once, for the practice company and for System. */
  public static void install() {
    if (INSTALLED.compareAndSet(false, true)) {
      ModelValidationEngine engine = ModelValidationEngine.get();
      // initialize ignores the null client and only subscribes to the tables.
      new TrainingAcmeIdentityGuard(AssistantSecurity.TRAINING_CLIENT_ID).initialize(engine, null);
      new TrainingAcmeIdentityGuard(0).initialize(engine, null);
    }
  }

  public static boolean isPractice(Properties context) {
    return "Y".equals(Env.getContext(context, CONTEXT_KEY));
  }

  @Override
  public void initialize(ModelValidationEngine engine, MClient client) {
    if (clientId < 0) {
      // Loaded by the engine while it starts: install's instances go to this engine.
      if (INSTALLED.compareAndSet(false, true)) {
        new TrainingAcmeIdentityGuard(AssistantSecurity.TRAINING_CLIENT_ID).initialize(engine, null);
        new TrainingAcmeIdentityGuard(0).initialize(engine, null);
      }
      return;
    }
    for (String table : IDENTITY_TABLES) engine.addModelChange(table, this);
  }

  @Override
  public String modelChange(PO record, int type) {
    // After-events pass unchecked, because only before-events can still stop the write.
    if (type != ModelValidator.TYPE_BEFORE_NEW
        && type != ModelValidator.TYPE_BEFORE_CHANGE
        && type != ModelValidator.TYPE_BEFORE_DELETE) return null;
    // The check reads both the record's context and the global context, so the flag in either one
    // blocks the change.
    if (isPractice(record.getCtx()) || isPractice(Env.getCtx()))
      return "El usuario de entrenamiento puede consultar esta ventana. Los cambios de acceso o seguridad requieren tu cuenta habitual.";
    return null;
  }

  @Override
  public int getAD_Client_ID() {
    return clientId;
  }

  /**
   * Login and document events are never vetoed, so modelChange alone enforces the guard.
   */
  @Override
  public String login(int org, int role, int user) {
    return null;
  }

  @Override
  public String docValidate(PO record, int timing) {
    return null;
  }
}
