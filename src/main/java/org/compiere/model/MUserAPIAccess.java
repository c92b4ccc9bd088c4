/*
 * Stores per-user API operation assignments and checks every save and delete through one shared
 * validation routine. beforeSave and beforeDelete both pass validateAssignment's result to report,
 * which logs a non-null message as a save error and vetoes the operation. On insert, the record's
 * organization is forced to the user's organization once permission is confirmed. Updates cannot
 * move the user, client or organization. A non-deleting change must also name exactly one active
 * operation in client 0, and any retention value must be an exact integer that ApiAuditRetention
 * accepts.
 */
package org.compiere.model;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Properties;

import org.telnolia.api.ApiAccessPolicy;
import org.telnolia.api.ApiAuditRetention;
import org.compiere.util.DB;

public final class MUserAPIAccess extends PO
{
    private static final long serialVersionUID = 20261016L;

    public static final String Table_Name = "AJ_UserAPIAccess";
    public static final int Table_ID = MTable.getTable_ID(Table_Name);

    public MUserAPIAccess(Properties ctx, int id, String trxName)
    {
        super(ctx, id, trxName);
    }

    public MUserAPIAccess(Properties ctx, ResultSet rs, String trxName)
    {
        super(ctx, rs, trxName);
    }

    @Override
    protected POInfo initPO(Properties ctx)
    {
        return POInfo.getPOInfo(ctx, Table_ID, get_TrxName());
    }

    @Override
    protected int get_AccessLevel()
    {
        return 6;
    }

    @Override
    protected boolean beforeSave(boolean newRecord)
    {
        return report(validateAssignment(newRecord, false));
    }

    @Override
    protected boolean beforeDelete()
    {
        return report(validateAssignment(false, true));
    }

    private boolean report(String error)
    {
        if (error == null)
            return true;
        log.saveError("Error", error);
        return false;
    }

    /**
     * Returns null when the record is acceptable, otherwise the first failing message. The user's
     * organization is looked up before canManage because, for new records, permission is checked
     * against that organization rather than whatever organization was entered.
     */
    private String validateAssignment(boolean newRecord, boolean deleting)
    {
        if (!newRecord && !deleting
                && (is_ValueChanged("AD_User_ID")
                || is_ValueChanged("AD_Client_ID")
                || is_ValueChanged("AD_Org_ID")))
            return "No se puede trasladar una asignación API a otro usuario o compañía";

        int userId = get_ValueAsInt("AD_User_ID");
        int userOrg = DB.getSQLValueEx(get_TrxName(),
                "SELECT AD_Org_ID FROM adempiere.AD_User WHERE AD_User_ID=? AND AD_Client_ID=?",
                userId, getAD_Client_ID());
        // A negative result is treated as no user row matching this client, so the user cannot
        // belong to another client.
        if (userOrg < 0)
            return "El usuario de la API debe pertenecer a la misma compañía";
        int targetOrg = newRecord ? userOrg : getAD_Org_ID();
        if (!ApiAccessPolicy.canManage(getCtx(), getAD_Client_ID(), targetOrg))
            return "No tiene permiso para administrar el acceso a APIs de este usuario";
        if (newRecord)
        {
            // Organization 0 counts as unset and is replaced. For example, with the user in org
            // 11, a record org of 0 becomes 11, while 12 is rejected.
            if (getAD_Org_ID() != 0 && getAD_Org_ID() != userOrg)
                return "La asignación API debe pertenecer a la organización del usuario";
            set_ValueOfColumn("AD_Org_ID", userOrg);
        }
        // Deletes skip the operation and retention checks, so an assignment can still be removed
        // after its catalog operation stops matching.
        if (!deleting && DB.getSQLValueEx(get_TrxName(),
                "SELECT COUNT(*) FROM adempiere.AJ_APIOperation"
                        + " WHERE AJ_APIOperation_ID=? AND AD_Client_ID=0 AND IsActive='Y'",
                get_ValueAsInt("AJ_APIOperation_ID")) != 1)
            return "Seleccione una operación API activa del catálogo";
        if (!deleting)
        {
            Object value = get_Value("AuditRetentionDays");
            if (value != null)
            {
                try
                {
                    // Going through toString accepts any numeric column type. A value of 30.0
                    // passes intValueExact, 30.5 throws ArithmeticException, and non-numeric text
                    // throws NumberFormatException, which is caught as an
                    // IllegalArgumentException.
                    BigDecimal days = new BigDecimal(value.toString());
                    ApiAuditRetention.validateDays(days.intValueExact());
                }
                catch (IllegalArgumentException | ArithmeticException e)
                {
                    return "La conservación debe ser un número entero de 1 a 36.500 días, o quedar vacía.";
                }
            }
        }
        return null;
    }
}
