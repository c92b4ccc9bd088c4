/*
 * Selects one client's active, processed, completed or closed usage-variance and activity-control
 * cost collectors from a start date onward, optionally narrowed by product, product category and
 * end day, in a stable order. sameSources compares two such loads position by position to detect
 * that the source rows changed between them. rebuild regenerates one collector's cost details for
 * every combination of accounting schema, cost type and cost element, checking for cancellation
 * before each.
 */
package org.eevolution.manufacturing.process;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.compiere.model.MAcctSchema;
import org.compiere.model.MCostElement;
import org.compiere.model.MCostType;
import org.compiere.model.Query;
import org.eevolution.manufacturing.model.MPPCostCollector;
import org.eevolution.manufacturing.services.ScopedCostCollector;

/**
 * Loads the usage-variance and activity-control cost collectors and rebuilds their cost details.
 */
final class DailyCostCollectors {

    private DailyCostCollectors() {}

    static List<MPPCostCollector> load(Properties ctx,
                                       int clientId,
                                       int productId,
                                       int productCategoryId,
                                       Timestamp from,
                                       Timestamp to,
                                       String trxName) {
        String where = "AD_Client_ID=? AND DateAcct>=? AND CostCollectorType IN (?,?) AND IsActive='Y' AND Processed='Y' AND DocStatus IN ('CO','CL')";
        List<Object> params = new ArrayList<>(Arrays.<Serializable>asList(clientId, from,
                MPPCostCollector.COSTCOLLECTORTYPE_UsageVariance, MPPCostCollector.COSTCOLLECTORTYPE_ActivityControl));
        // Each optional filter appends its placeholders and its values together, so params stays
        // in the same order as the ? marks.
        if (productId > 0) {
            where += " AND M_Product_ID=?";
            params.add(productId);
        }
        if (productCategoryId > 0) {
            where += " AND M_Product_ID IN (SELECT M_Product_ID FROM adempiere.M_Product WHERE AD_Client_ID=? AND M_Product_Category_ID=?)";
            params.add(clientId);
            params.add(productCategoryId);
        }
        if (to != null) {
            where += " AND DateAcct < ?::timestamp + interval '1 day'";
            params.add(to);
        }
        return new Query(ctx, MPPCostCollector.Table_Name, where, trxName)
                .setParameters(params)
                .setOrderBy("DateAcct,PP_Cost_Collector_ID")
                .list();
    }

    static boolean sameSources(List<MPPCostCollector> first, List<MPPCostCollector> second) {
        if (first.size() != second.size())
            return false;
        for (int i = 0; i < first.size(); i++) {
            MPPCostCollector a = first.get(i), b = second.get(i);
            // A differing Updated stamp counts as a change even when ID, product and accounting
            // date all match.
            if (a.get_ID() != b.get_ID() || a.getM_Product_ID() != b.getM_Product_ID()
                    || !a.getDateAcct().equals(b.getDateAcct()) || !a.getUpdated().equals(b.getUpdated()))
                return false;
        }
        return true;
    }

    static void rebuild(MPPCostCollector collector, List<MAcctSchema> schemas, List<MCostType> typeDimensions,
                        List<MCostElement> elementDimensions, Runnable cancellation) {
        for (MAcctSchema schema : schemas) {
            for (MCostType type : typeDimensions) {
                for (MCostElement element : elementDimensions) {
                    // Runs before every combination, even for collectors of neither type; with 2
                    // schemas, 3 types and 4 elements it runs 24 times.
                    cancellation.run();
                    if (collector.isCostCollectorType(MPPCostCollector.COSTCOLLECTORTYPE_UsageVariance))
                        ScopedCostCollector.createUsageVariances(collector, schema, type, element);
                    else if (collector.isCostCollectorType(MPPCostCollector.COSTCOLLECTORTYPE_ActivityControl))
                        ScopedCostCollector.createActivityControl(collector, schema, type, element);
                }
            }
        }
    }
}
