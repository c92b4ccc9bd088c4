/*
 * Decides whether a session may execute regression tests and whether a run still belongs to it.
 * requireExecution returns the assistant's authorization stamp, which RegressionRepository stores
 * with the run and compares again later, so any change of the role's grants ends the run's rights.
 */
package org.telnolia.regression;

import java.util.Objects;
import java.util.Properties;

import org.telnolia.ai.AssistantSecurity;
import org.compiere.util.DB;
import org.compiere.util.Env;

public final class RegressionSecurity {
    private RegressionSecurity() {
    }

    /**
     * The session must belong to the given client and have read-write access to the regression
     * tests window; returns the stamp of the grants that allowed it.
     */
    public static String requireExecution(Properties ctx, int clientId) {
        if (ctx == null || clientId <= 0 || clientId != Env.getAD_Client_ID(ctx)) {
            throw denied();
        }
        String stamp = AssistantSecurity.authorizationStamp(ctx);
        int window = DB.getSQLValueEx(null, "SELECT AD_Window_ID FROM adempiere.AD_Window"
                + " WHERE UUID=? AND IsActive='Y'", RegressionTestCatalogService.WINDOW_UUID);
        try {
            AssistantSecurity.requireWindowWrite(ctx, window);
        } catch (RuntimeException e) {
            throw denied();
        }
        return stamp;
    }

    /** The run must be the one this session started, on this database, with unchanged grants. */
    public static void requireRunContext(Properties ctx, RegressionModels.RunContext run) {
        if (run == null || ctx == null || run.clientId != Env.getAD_Client_ID(ctx)
                || run.userId != Env.getAD_User_ID(ctx) || run.roleId != Env.getAD_Role_ID(ctx)
                || run.orgId != Env.getAD_Org_ID(ctx)
                || !Objects.equals(run.environmentKey, environmentKey())
                || !Objects.equals(run.authorizationStamp, requireExecution(ctx, run.clientId))) {
            throw denied();
        }
    }

    /** Digest of the database the runs are written to, so a run never moves between environments. */
    public static String environmentKey() {
        return DB.getSQLValueStringEx(null, "SELECT md5(current_database()||':'||"
                + "COALESCE(host(inet_server_addr()),'local')||':'||COALESCE(inet_server_port(),0))");
    }

    private static SecurityException denied() {
        return new SecurityException("La sesión no puede ejecutar pruebas de regresión.");
    }
}
