/*
 * Finds a client's older Flapp credential and copies it into a new hub credential, and checks that
 * credential encryption is in effect. The legacy record is only considered when the role is an
 * administrator with access to organization 0 and the legacy AJ_FlappCredential table exists.
 * hasLegacy answers the question read-only; copyLegacy repeats the checks inside the caller's
 * transaction and locks the rows while copying.
 */
package org.telnolia.integration.hub;

import java.util.Properties;

import org.telnolia.ai.AssistantSecurity;
import org.telnolia.domains.models.MAJAPIAuthentication;
import org.compiere.model.MRole;
import org.compiere.model.POInfo;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.SecureEngine;

public final class HubFlappCredentials {
    private static final String TABLE = "AJ_APIAuthentication";

    private HubFlappCredentials() {
    }

    public static boolean hasLegacy(Properties ctx) {
        return AssistantSecurity.readAuthorized(ctx, () -> {
            var role = HubPolicy.require(ctx, true);
            if (!canReadLegacy(ctx, role)) return false;
            HubPolicy.columns(ctx, TABLE, false, "APIKey", "Password");
            // No transaction is passed here, so the lookup takes no row locks.
            int id = legacyId(ctx, null);
            return id > 0 && role.isRecordAccess(HubPolicy.table(TABLE), id, true);
        });
    }

    static void copyLegacy(Properties ctx, MAJAPIAuthentication destination, String tx) {
        var role = HubPolicy.require(ctx, true);
        if (!canReadLegacy(ctx, role)) {
            throw new SecurityException("Tu rol no puede reutilizar la credencial anterior de Flapp.");
        }
        int id = legacyId(ctx, tx);
        if (id <= 0) {
            throw new IllegalArgumentException("La empresa no tiene una credencial anterior de Flapp disponible.");
        }
        if (!role.isRecordAccess(HubPolicy.table(TABLE), id, true)) {
            throw new SecurityException("Tu rol no puede reutilizar la credencial anterior de Flapp.");
        }
        HubPolicy.columns(ctx, TABLE, false, "APIKey", "Password");
        var source = new MAJAPIAuthentication(ctx, id, tx);
        HubFlapp.requirePair(source);
        destination.setAPIKey(source.getAPIKey());
        destination.setPassword(source.getPassword());
    }

    /**
     * to_regclass returns null for a missing table, so a database without the legacy table answers
     * false instead of failing the query.
     */
    private static boolean canReadLegacy(Properties ctx, MRole role) {
        return HubPolicy.administrator(ctx) && role.isOrgAccess(0, true)
                && DB.getSQLValueEx(null,
                "SELECT CASE WHEN to_regclass('adempiere.aj_flappcredential') IS NULL THEN 0 ELSE 1 END") == 1;
    }

    private static int legacyId(Properties ctx, String tx) {
        // Matches only an active client-level hub credential (AD_Org_ID 0) of the system HUB_FLAPP
        // provider that has both values set. With a transaction, FOR SHARE OF c,a keeps those rows
        // from changing until the transaction ends.
        var sql = """
                SELECT a.AJ_APIAuthentication_ID FROM adempiere.AJ_FlappCredential c
                JOIN adempiere.AJ_APIAuthentication a USING (AD_Client_ID, AJ_APIAuthentication_ID)
                JOIN adempiere.AJ_APIProvider p ON p.AJ_APIProvider_ID=a.AJ_APIProvider_ID
                WHERE c.AD_Client_ID=? AND a.AD_Org_ID=0 AND a.IsActive='Y' AND a.IsHubCredential='Y'
                    AND p.AD_Client_ID=0 AND p.Value='HUB_FLAPP' AND p.IsActive='Y'
                    AND a.APIKey IS NOT NULL AND a.Password IS NOT NULL
                """ + (tx == null ? "" : " FOR SHARE OF c,a");
        return DB.getSQLValueEx(tx, sql, Env.getAD_Client_ID(ctx));
    }

    /**
     * Requires the model to mark APIKey and Password as encrypted columns, then test-encrypts both
     * values; a null result, or a result equal to the input, means encryption is not working.
     */
    static void requireEncryption(Properties ctx, MAJAPIAuthentication auth) {
        var model = POInfo.getPOInfo(ctx, TABLE);
        if (model == null || !model.isEncrypted(model.getColumnIndex("APIKey"))
                || !model.isEncrypted(model.getColumnIndex("Password"))) {
            throw new IllegalStateException("El modelo de Eureka debe cifrar la API Key y el API Secret.");
        }
        for (var value : new String[]{auth.getAPIKey(), auth.getPassword()}) {
            var encrypted = SecureEngine.encrypt(value);
            if (encrypted == null || encrypted.equals(value)) {
                throw new IllegalStateException("No está disponible el cifrado de credenciales de Eureka.");
            }
        }
    }
}
