/*
 * Server process that deactivates attribute set instances of a client that have no non-zero active
 * stock and no stock movement within the last DaysOld days. One SQL query selects the candidates.
 * Each one is then deactivated by a guarded update and logged with a readable summary, and the run
 * ends with counts.
 */
package org.telnolia.process;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * EK - Desactiva ASI (M_AttributeSetInstance) antiguos sin inventario (M_Storage) y sin movimientos recientes.
 * No procesa AD_Client_ID = 0.
 *
 * Criterios:
 *  - ASI.IsActive='Y' y ASI_ID != 0
 *  - No tiene registros activos en M_Storage con QtyOnHand, QtyReserved o QtyOrdered <> 0
 *    en locators activos de la misma compañía
 *  - No tiene movimientos (M_Transaction) recientes en locators de la misma compañía
 *    (último movimiento, o ASI.Updated si no hay movimientos, < now() - DaysOld días)
 */
public class EKDeactivateOldAsiNoStock extends SvrProcess {

    /**
     * Defaults to 60 days when the parameter is absent.
     */
    private int p_DaysOld = 60;
    /**
     * 0 means no client was given; prepare may then take it from the context.
     */
    private int p_AD_Client_ID = 0;

    @Override
    protected void prepare() {
        for (ProcessInfoParameter p : getParameter()) {
            String name = p.getParameterName();
            if ("DaysOld".equalsIgnoreCase(name)) {
                p_DaysOld = p.getParameterAsInt();
            } else if ("AD_Client_ID".equalsIgnoreCase(name)) {
                p_AD_Client_ID = p.getParameterAsInt();
            }
        }
        // A missing or non-positive client parameter falls back to the logged-in client only when
        // that client is above 0.
        if (p_AD_Client_ID <= 0) {
            int ctxClient = Env.getAD_Client_ID(getCtx());
            if (ctxClient > 0)
                p_AD_Client_ID = ctxClient;
        }
    }

    @Override
    protected String doIt() throws Exception {

        final StringBuilder sqlSelect = new StringBuilder();
        sqlSelect.append("SELECT asi.M_AttributeSetInstance_ID, asi.AD_Client_ID ")
                 .append("FROM M_AttributeSetInstance asi ")
                 .append("WHERE asi.IsActive='Y' ")
                 .append("  AND asi.M_AttributeSetInstance_ID <> 0 ");

        // Filtro por compañía (no procesar AD_Client_ID = 0 bajo ninguna condición)
        if (p_AD_Client_ID > 0) {
            // With a client, only its instances are scanned; otherwise every client except 0 is
            // scanned.
            sqlSelect.append(" AND asi.AD_Client_ID=? ");
        } else {
            sqlSelect.append(" AND asi.AD_Client_ID<>0 ");
        }

        // Sin inventario activo con cantidades != 0 en los locators activos del mismo cliente
        sqlSelect.append(" AND NOT EXISTS ( ")
                 .append("   SELECT 1 ")
                 .append("   FROM M_Storage s ")
                 .append("   JOIN M_Locator l ON l.M_Locator_ID = s.M_Locator_ID ")
                 .append("   WHERE s.M_AttributeSetInstance_ID = asi.M_AttributeSetInstance_ID ")
                 .append("     AND l.AD_Client_ID = asi.AD_Client_ID ")
                 .append("     AND l.IsActive='Y' ")
                 .append("     AND s.IsActive='Y' ")
                 .append("     AND (COALESCE(s.QtyOnHand,0) <> 0 ")
                 .append("       OR COALESCE(s.QtyReserved,0) <> 0 ")
                 .append("       OR COALESCE(s.QtyOrdered,0) <> 0) ")
                 .append(" ) ");

        // Sin movimientos recientes en locators del mismo cliente
        sqlSelect.append(" AND COALESCE( ( ")
                 .append("   SELECT MAX(t.MovementDate) ")
                 .append("   FROM M_Transaction t ")
                 .append("   JOIN M_Locator l2 ON l2.M_Locator_ID = t.M_Locator_ID ")
                 .append("   WHERE t.M_AttributeSetInstance_ID = asi.M_AttributeSetInstance_ID ")
                 .append("     AND l2.AD_Client_ID = asi.AD_Client_ID ")
                 .append(" ), asi.Updated) < (now() - (? || ' day')::interval) ");

        int candidates = 0;
        int updated = 0;

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DB.prepareStatement(sqlSelect.toString(), get_TrxName());
            // Placeholders are bound in query order: the client only when filtering by one, then
            // the day count.
            int idx = 1;
            if (p_AD_Client_ID > 0)
                ps.setInt(idx++, p_AD_Client_ID);
            ps.setInt(idx++, p_DaysOld);

            rs = ps.executeQuery();
            while (rs.next()) {
                candidates++;
                int asiId = rs.getInt(1);
                int asiClientId = rs.getInt(2);

                // Info legible para log
                String asiInfo = DB.getSQLValueString(get_TrxName(),
                    "SELECT  'Nombre a Mostrar en ventanas='||COALESCE(Description,'') "
                  + " || ' | Lot='||COALESCE(Lot,'') "
                  + " || ' | Ser='||COALESCE(SerNo,'') "
                  + " || ' | Venc='||COALESCE(to_char(GuaranteeDate,'YYYY-MM-DD'),'') "
                  + "FROM M_AttributeSetInstance WHERE M_AttributeSetInstance_ID=?", asiId);

                // UPDATE con pre-condiciones repetidas (sigue activo y mismo cliente)
                int count = DB.executeUpdateEx(
                    "UPDATE M_AttributeSetInstance SET IsActive='N', Updated=now(), UpdatedBy=? "
                  + "WHERE M_AttributeSetInstance_ID=? "
                  + "  AND IsActive='Y' "
                  + "  AND AD_Client_ID=?",
                    new Object[]{ Env.getAD_User_ID(getCtx()), asiId, asiClientId },
                    get_TrxName());

                // Only rows actually updated count as deactivated; the rest are logged as skipped.
                if (count > 0) {
                    updated++;
                    addLog(0, null, null, "Desactivado ASI_ID=" + asiId
                            + " | AD_Client_ID=" + asiClientId
                            + " | Info=[" + asiInfo + "]");
                } else {
                    addLog(0, null, null, "Saltado (ya inactivo o no calzó): ASI_ID=" + asiId
                            + " | AD_Client_ID=" + asiClientId);
                }
            }
        } finally {
            DB.close(rs, ps);
        }

        return "AD_Client_ID(param)=" + p_AD_Client_ID
             + " | Días=" + p_DaysOld
             + " | ASI candidatos=" + candidates
             + " | ASI desactivados=" + updated;
    }
}
