/*
 * Counts completed sales orders, in organizations the role can access, that still have an overdue
 * undelivered product line. Requested org IDs are filtered through the role and inlined as a
 * number list, and both the order and the line must also pass the record-level conditions from
 * GeneralHomeMetrics.authorizedWhere.
 */
package org.telnolia.homedesktop;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.compiere.model.MRole;
import org.compiere.util.DB;
import org.compiere.util.Env;

/** Role-authorized server-side operations for the home desktop. */
public final class GeneralHomeOperations {
    private GeneralHomeOperations() {
    }

    /**
     * Returns 0 without querying when no requested organization is non-negative and accessible to
     * the role.
     */
    public static int lateOrders(
        Properties ctx,
        MRole role,
        Set<Integer> orgIds,
        LocalDate currentDate
    ) {
        if (orgIds.isEmpty()) {
            return 0;
        }
        String orgSql = orgIds.stream()
            .filter(id -> id >= 0 && role.isOrgAccess(id, false))
            .map(String::valueOf)
            .collect(Collectors.joining(","));
        if (orgSql.isEmpty()) {
            return 0;
        }
        int clientId = Env.getAD_Client_ID(ctx);
        // Each authorization fragment is applied in a subselect on alias x and linked back by ID,
        // so it never needs to refer to the o or l aliases.
        String orderWhere = GeneralHomeMetrics.authorizedWhere(
            ctx, role, "C_Order", clientId, false);
        String lineWhere = GeneralHomeMetrics.authorizedWhere(
            ctx, role, "C_OrderLine", clientId, false);
        // A line is late when its promised date is before midnight of currentDate and ordered
        // exceeds delivered, with NULL delivered read as 0; e.g. 10 ordered, 4 delivered, promised
        // yesterday, counts, and an order with several late lines still counts once.
        String sql =
            "SELECT COUNT(*)"
                + " FROM adempiere.C_Order o"
                + " WHERE o.AD_Client_ID = ?"
                + " AND o.AD_Org_ID IN (" + orgSql + ")"
                + " AND o.IsActive = 'Y'"
                + " AND o.IsSOTrx = 'Y'"
                + " AND o.DocStatus = 'CO'"
                + " AND o.C_Order_ID IN ("
                + "SELECT x.C_Order_ID FROM adempiere.C_Order x WHERE "
                + orderWhere
                + ")"
                + " AND EXISTS ("
                + "SELECT 1 FROM adempiere.C_OrderLine l"
                + " WHERE l.C_Order_ID = o.C_Order_ID"
                + " AND l.AD_Client_ID = o.AD_Client_ID"
                + " AND l.AD_Org_ID IN (" + orgSql + ")"
                + " AND l.IsActive = 'Y'"
                + " AND l.M_Product_ID IS NOT NULL"
                + " AND l.DatePromised < ?"
                + " AND l.QtyOrdered > COALESCE(l.QtyDelivered, 0)"
                + " AND l.C_OrderLine_ID IN ("
                + "SELECT x.C_OrderLine_ID"
                + " FROM adempiere.C_OrderLine x"
                + " WHERE " + lineWhere
                + "))";
        // Binds the client ID, then midnight of currentDate as the DatePromised cutoff.
        return DB.getSQLValueEx(
            null,
            sql,
            clientId,
            Timestamp.valueOf(currentDate.atStartOfDay()));
    }
}
