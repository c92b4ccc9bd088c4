/*
 * The manufacturing module's standard-cost collector service (ADempiere's org.eevolution manufacturing
 * module is not served), with only the members ScopedCostCollector calls: the variance cost detail of
 * a cost collector and a resource's actual cost rate.
 */
package org.eevolution.manufacturing.services;

import java.math.BigDecimal;

import org.adempiere.engine.CostDimension;
import org.compiere.model.MAcctSchema;
import org.compiere.model.MCost;
import org.compiere.model.MCostDetail;
import org.compiere.model.MCostElement;
import org.compiere.model.MCostType;
import org.compiere.model.MProduct;
import org.compiere.model.PO;
import org.compiere.util.Env;
import org.eevolution.manufacturing.model.MPPCostCollector;

public final class StandardCostCollector {
    private StandardCostCollector() {}

    /**
     * Saves a variance cost detail for the collector: a copy of the given detail when there is one,
     * set to the product, schema, cost type and element given, to the amount and quantity and to the
     * product's cost before it (its cost row, when it has one).
     */
    public static MCostDetail createVarianceCostDetail(MPPCostCollector collector, BigDecimal amount,
            BigDecimal quantity, MCostDetail source, MProduct product, MAcctSchema schema, MCostType costType,
            MCostElement costElement, MCost cost) {
        MCostDetail detail = new MCostDetail(collector.getCtx(), 0, collector.get_TrxName());
        if (source != null) {
            PO.copyValues(source, detail);
            detail.setProcessed(false);
        }
        detail.setAD_Org_ID(collector.getAD_Org_ID());
        detail.setC_AcctSchema_ID(schema.get_ID());
        detail.setM_CostType_ID(costType.get_ID());
        detail.setM_CostElement_ID(costElement.get_ID());
        detail.setM_Product_ID(product.get_ID());
        detail.setM_AttributeSetInstance_ID(0);
        detail.setPP_Cost_Collector_ID(collector.get_ID());
        detail.setDateAcct(collector.getDateAcct());
        detail.setAmt(amount);
        detail.setCostAmt(amount);
        detail.setQty(quantity);
        detail.setDescription(costElement.getName());
        // The cost as it stands before the variance, which GenerateCostDetail restores from this
        // detail when it runs again from a date on or before it.
        if (cost != null)
            for (String column : new String[] { "CurrentCostPrice", "CurrentCostPriceLL", "CurrentQty",
                    "CumulatedAmt", "CumulatedAmtLL", "CumulatedQty" })
                detail.set_ValueOfColumn(column, cost.get_Value(column));
        detail.saveEx();
        return detail;
    }

    /**
     * @return the actual cost rate of the resource: the current cost price of its product in the
     *         given cost dimension, zero when it has none
     */
    public static BigDecimal getResourceActualCostRate(int resourceId, CostDimension dimension, String trxName) {
        if (resourceId <= 0)
            return Env.ZERO;
        MProduct product = MProduct.forS_Resource_ID(Env.getCtx(), resourceId, trxName);
        if (product == null)
            return Env.ZERO;
        BigDecimal rate = Env.ZERO;
        for (MCost cost : new CostDimension(dimension).setM_Product_ID(product.get_ID())
                .toQuery(MCost.class, trxName).<MCost>list())
            rate = rate.add(cost.getCurrentCostPrice());
        return rate;
    }
}
