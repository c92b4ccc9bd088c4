/*
 * Syncs M_Product.IsActive for the client with the product values found in I_Product rows created
 * within a date range. doIt requires both dates and at least one import row in range. It then
 * reactivates inactive products whose trimmed Value appears in the range and deactivates active
 * products whose Value does not. Every query uses the half-open window [DateFrom, DateTo + 1 day),
 * so a DateTo at midnight includes that whole day. Both updates run in the process transaction and
 * commit or roll back together.
 */
package org.telnolia.process;

import java.sql.Timestamp;
import java.util.logging.Level;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;
import org.compiere.util.TimeUtil;

public class SyncProductActiveStatus extends SvrProcess {

    private Timestamp p_DateFrom;
    private Timestamp p_DateTo;

    @Override
    protected void prepare() {
        ProcessInfoParameter[] para = getParameter();
        for (ProcessInfoParameter p : para) {
            String name = p.getParameterName();
            // Null parameters are ignored, leaving the dates null so doIt rejects the run.
            if (p.getParameter() == null)
                ;
            else if ("DateFrom".equals(name))
                p_DateFrom = (Timestamp) p.getParameter();
            else if ("DateTo".equals(name))
                p_DateTo = (Timestamp) p.getParameter();
            else
                log.log(Level.SEVERE, "Unknown Parameter: " + name);
        }
    }

    @Override
    protected String doIt() throws Exception {

        if (p_DateFrom == null || p_DateTo == null)
            throw new AdempiereException("Debe indicar Fecha Desde y Fecha Hasta");

        // Counts only rows with a Value, matching what the updates compare against.
        final int validRows = DB.getSQLValue(
                get_TrxName(),
                "SELECT COUNT(*) FROM I_Product i WHERE i.AD_Client_ID=? AND i.Value IS NOT NULL AND i.Created >= ? AND i.Created < ?",
                getAD_Client_ID(), p_DateFrom, TimeUtil.addDays(p_DateTo, 1));

        // Without any import row in range, deactivateProducts would switch off every active
        // product of the client, so the run stops here instead.
        if (validRows <= 0)
            throw new AdempiereException("No se encontraron productos en I_Product para el rango indicado");

        // The two updates touch disjoint rows (inactive with a match versus active without one),
        // so running activation first does not change either count.
        final int activated = activateProducts();
        final int deactivated = deactivateProducts();

        return "Productos reactivados: " + activated + " - Productos desactivados: " + deactivated;
    }

    private int activateProducts() {
        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE M_Product p ")
           .append("SET IsActive='Y', Updated=SYSDATE, UpdatedBy=? ")
           .append("WHERE p.AD_Client_ID=? ")
           .append("AND p.IsActive='N' ");

        // TRIM on both sides lets padded values match, e.g. "A1 " in I_Product reactivates product
        // "A1".
        sql.append("AND EXISTS ( ")
           .append("   SELECT 1 ")
           .append("   FROM I_Product i ")
           .append("   WHERE i.AD_Client_ID = p.AD_Client_ID ")
           .append("   AND i.Value IS NOT NULL ")
           .append("   AND TRIM(i.Value)=TRIM(p.Value) ")
           .append("   AND i.Created >= ? AND i.Created < ? ")
           .append(")");

        // Parameter order follows the placeholders: UpdatedBy, client, window start, exclusive
        // window end.
        return DB.executeUpdateEx(
                sql.toString(),
                new Object[] {
                        getAD_User_ID(),
                        getAD_Client_ID(),
                        p_DateFrom,
                        TimeUtil.addDays(p_DateTo, 1)
                },
                get_TrxName());
    }

    private int deactivateProducts() {
        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE M_Product p ")
           .append("SET IsActive='N', Updated=SYSDATE, UpdatedBy=? ")
           .append("WHERE p.AD_Client_ID=? ")
           .append("AND p.IsActive='Y' ");

        // NOT EXISTS also catches active products that never came through an import at all.
        sql.append("AND NOT EXISTS ( ")
           .append("   SELECT 1 ")
           .append("   FROM I_Product i ")
           .append("   WHERE i.AD_Client_ID = p.AD_Client_ID ")
           .append("   AND i.Value IS NOT NULL ")
           .append("   AND TRIM(i.Value)=TRIM(p.Value) ")
           .append("   AND i.Created >= ? AND i.Created < ? ")
           .append(")");

        return DB.executeUpdateEx(
                sql.toString(),
                new Object[] {
                        getAD_User_ID(),
                        getAD_Client_ID(),
                        p_DateFrom,
                        TimeUtil.addDays(p_DateTo, 1)
                },
                get_TrxName());
    }
}
