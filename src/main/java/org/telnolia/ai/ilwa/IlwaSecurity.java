/*
 * Returns the role from AssistantSecurity.requireRole, but throws SecurityException when the
 * context's client ID is zero or negative.
 */
package org.telnolia.ai.ilwa;

import java.util.Properties;

import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MRole;
import org.compiere.util.Env;

public final class IlwaSecurity {
  private IlwaSecurity() {}

  public static MRole requireRole(Properties ctx) {
    MRole role = AssistantSecurity.requireRole(ctx);
    if (Env.getAD_Client_ID(ctx) <= 0) throw new SecurityException("Falta un contexto autenticado de compañía.");
    return role;
  }
}
