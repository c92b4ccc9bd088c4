/*
 * Returns the suggested base labor rate for one organization, read from the most specific active
 * AJ_WorkshopConfig row. The role and organization are checked first through
 * WorkshopPolicy.require. Read access to the queried columns is checked next, and the loaded row
 * itself last, through WorkshopPolicy.record. Zero comes back whenever the column, a matching row
 * or a decimal value is missing.
 */
package org.telnolia.workshop;

import java.math.BigDecimal;
import java.util.Properties;

import org.compiere.db.DB_PostgreSQL;
import org.compiere.model.MColumn;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.model.PO;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Obtiene la tasa base sugerida desde la configuración explícita del taller.
 *
 * La consulta usa información de diccionario y exige acceso del rol a la organización.
 */
public final class WorkshopLaborRate {

    private static final String COLUMN = "AJ_BaseLaborRate";

    private WorkshopLaborRate() {
    }

    /**
     * Obtiene la tasa base configurada, lanzando {@link SecurityException} si el
     * usuario no puede leer su diccionario o no tiene acceso explicito a la organizacion.
     */
    public static BigDecimal suggested(Properties ctx, int orgId) {
        MRole role = WorkshopPolicy.require(ctx, false);
        if (orgId <= 0 || !role.isOrgAccess(orgId, false)) {
            throw new SecurityException("No tiene acceso a la configuración de ese taller.");
        }
        // A dictionary without this column yields zero here, before columns() could throw
        // IllegalStateException for it.
        if (MColumn.getColumn_ID("AJ_WorkshopConfig", COLUMN) <= 0) {
            return BigDecimal.ZERO;
        }
        WorkshopPolicy.columns(ctx, "AJ_WorkshopConfig", false,
                COLUMN, "AD_Org_ID", "WorkshopOrg_ID", "IsActive");
        // Rows of the organization itself sort ahead of client-wide rows (org 0), and a
        // client-wide row only counts when its WorkshopOrg_ID is null or equals orgId. For orgId
        // 5, a row at org 5 beats one at org 0 with WorkshopOrg_ID 5, and ties go to the highest
        // ID.
        int id = DB.getSQLValueEx(null, "SELECT AJ_WorkshopConfig_ID "
                + "FROM adempiere.AJ_WorkshopConfig WHERE AD_Client_ID=? "
                + "AND AD_Org_ID IN (0,?) "
                + "AND (AD_Org_ID<>0 OR WorkshopOrg_ID IS NULL OR WorkshopOrg_ID=?) "
                + "AND IsActive='Y' AND " + COLUMN + " IS NOT NULL "
                + "ORDER BY AD_Org_ID DESC,AJ_WorkshopConfig_ID DESC " + DB_PostgreSQL.NATIVE_MARKER + "LIMIT 1",
                Env.getAD_Client_ID(ctx), orgId, orgId);
        if (id <= 0) {
            return BigDecimal.ZERO;
        }
        PO config = MTable.get(ctx, "AJ_WorkshopConfig").getPO(id, null);
        WorkshopPolicy.record(ctx, config, false);
        Object value = config.get_Value(COLUMN);
        return value instanceof BigDecimal rate ? rate : BigDecimal.ZERO;
    }
}
