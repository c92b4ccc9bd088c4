/*
 * Reads and stores a user's UI theme as an AD_Preference row at client 0 and organization 0, keyed
 * by user and attribute, and accepts only light, dark or system. Every read or write first checks
 * that the session's user, role and client form one active assignment. The public saveTheme owns
 * its transaction and commits it or rolls it back. The package-level overload joins an existing
 * caller transaction and locks the user row, so concurrent saves for one user run one after
 * another.
 */
package org.compiere.model;

import java.util.Arrays;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

public final class PersonalUIPreferences
{
    private static final String THEME = "AJ.UI.Theme";
    private PersonalUIPreferences() {}

    public static String theme(Properties ctx)
    {
        authorize(ctx, null);
        MPreference preference = find(ctx, null, true);
        // A missing preference, or a stored value outside the allowed set, falls back to light, so
        // callers always get one of the three names.
        String value = preference == null ? "light"
                : preference.getValue();
        return Arrays.asList("light", "dark", "system").contains(value)
                ? value : "light";
    }

    public static void saveTheme(Properties ctx, String value)
    {
        if (!Arrays.asList("light", "dark", "system").contains(value))
            throw new IllegalArgumentException("Tema inválido.");
        String trxName = Trx.createTrxName("PersonalUI");
        Trx trx = Trx.get(trxName, true);
        try {
            saveTheme(ctx, value, trxName);
            // A false result from commit is treated as a failure and reaches the rollback below.
            if (!trx.commit(true))
                throw new AdempiereException("No se pudo confirmar la apariencia.");
        } catch (RuntimeException e) {
            trx.rollback();
            throw e;
        } catch (Exception e) {
            trx.rollback();
            throw new AdempiereException("No se pudo guardar el tema.", e);
        } finally { trx.close(); }
    }

    static void saveTheme(Properties ctx, String value, String trxName)
    {
        if (!Arrays.asList("light", "dark", "system").contains(value))
            throw new IllegalArgumentException("Tema inválido.");
        // The transaction must already exist, because Trx.get with false does not create one.
        if (trxName == null || Trx.get(trxName, false) == null)
            throw new IllegalArgumentException("Se requiere una transacción activa.");
        authorize(ctx, trxName);
        // Locks the user's row until the transaction ends, so two saves for the same user cannot
        // both find no preference and each insert one.
        DB.getSQLValueEx(trxName, "SELECT AD_User_ID FROM adempiere.AD_User "
                + "WHERE AD_User_ID=? FOR UPDATE", Env.getAD_User_ID(ctx));
        // Inactive rows are included, so a deactivated preference is reused and reactivated
        // instead of a second row being created.
        MPreference old = find(ctx, trxName, false);
        MPreference preference = new PersonalPreference(
                ctx, old == null ? 0 : old.get_ID(), trxName);
        preference.setAD_User_ID(Env.getAD_User_ID(ctx));
        preference.setAttribute(THEME);
        preference.setValue(value);
        preference.setIsActive(true);
        preference.saveEx();
    }

    private static MPreference find(Properties ctx, String trxName,
            boolean activeOnly)
    {
        // If several rows match, IsActive DESC puts an active one first and the lowest id breaks
        // ties.
        String activeSql = activeOnly ? " AND IsActive='Y'" : "";
        return (MPreference) new Query(ctx, MPreference.Table_Name,
                "AD_Client_ID=0 AND AD_Org_ID=0 AND AD_Window_ID IS NULL "
                + "AND AD_User_ID=? AND Attribute=?" + activeSql, trxName)
                .setParameters(Env.getAD_User_ID(ctx), THEME)
                .setOrderBy("IsActive DESC, AD_Preference_ID").first();
    }

    private static void authorize(Properties ctx, String trxName)
    {
        // The joined count must be exactly 1: the user must hold the context role, the role must
        // belong to the context client, the user must belong to that client or to client 0, and
        // all three rows must be active.
        if (ctx == null || !ctx.containsKey("#AD_User_ID")
                || !ctx.containsKey("#AD_Role_ID")
                || !ctx.containsKey("#AD_Client_ID")
                || Env.getAD_User_ID(ctx) <= 0
                || DB.getSQLValueEx(trxName, "SELECT COUNT(*) FROM adempiere.AD_User u "
                + "JOIN adempiere.AD_User_Roles ur ON ur.AD_User_ID=u.AD_User_ID "
                + "JOIN adempiere.AD_Role r ON r.AD_Role_ID=ur.AD_Role_ID "
                + "WHERE u.AD_User_ID=? AND r.AD_Role_ID=? AND "
                + "r.AD_Client_ID=? AND u.AD_Client_ID IN(0,?) AND "
                + "u.IsActive='Y' AND ur.IsActive='Y' AND r.IsActive='Y'",
                Env.getAD_User_ID(ctx), Env.getAD_Role_ID(ctx),
                Env.getAD_Client_ID(ctx), Env.getAD_Client_ID(ctx)) != 1)
            throw new SecurityException("Falta una sesión de usuario autorizada.");
    }

    private static final class PersonalPreference extends MPreference
    {
        private static final long serialVersionUID = 1L;
        private PersonalPreference(Properties ctx, int id, String trxName)
        {
            super(ctx, id, trxName);
            // Forces client and organization 0 so saved rows match the AD_Client_ID=0 AND
            // AD_Org_ID=0 filter in find.
            setClientOrg(0, 0);
        }
    }
}
