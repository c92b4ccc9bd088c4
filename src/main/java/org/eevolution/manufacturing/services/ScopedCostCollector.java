/*
 * Builds and reads the cost details of usage-variance and activity-control cost collectors, one
 * accounting schema, cost type and cost element at a time. Every public entry first checks that
 * the collector and the dimension belong to the same client, then uses isProductInScope to decide
 * whether the collector is handled at all. Usage variances price their quantity at the product's
 * current unit cost and hand the result to StandardCostCollector. Activity control prices the
 * resource's base value at the resource's actual rate and saves a negative cost detail directly.
 */
package org.eevolution.manufacturing.services;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.List;

import org.adempiere.engine.CostDimension;
import org.adempiere.engine.CostEngine;
import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MAcctSchema;
import org.compiere.model.MCost;
import org.compiere.model.MCostDetail;
import org.compiere.model.MCostElement;
import org.compiere.model.MCostType;
import org.compiere.model.MProduct;
import org.compiere.model.Query;
import org.compiere.util.Env;
import org.eevolution.manufacturing.model.MPPCostCollector;
import org.eevolution.model.RoutingService;
import org.eevolution.model.RoutingServiceFactory;

public final class ScopedCostCollector {
    private ScopedCostCollector() {}

    /** Reads the collector's cost details for one dimension. */
    public static List<MCostDetail> getByCollectorCost(MPPCostCollector collector, MAcctSchema schema,
            MCostType costType, MCostElement costElement) {
        validateDimension(collector, schema, costType, costElement);
        // Dimensions for which no details are generated give an empty list without querying.
        if (!supportsDimension(collector, costType, costElement))
            return Collections.emptyList();
        return new Query(collector.getCtx(), MCostDetail.Table_Name,
                "AD_Client_ID=? AND PP_Cost_Collector_ID=? AND C_AcctSchema_ID=? AND M_CostType_ID=? "
                        + "AND M_CostElement_ID=? AND M_Product_ID=?", collector.get_TrxName())
                .setParameters(collector.getAD_Client_ID(), collector.get_ID(), schema.get_ID(),
                        costType.get_ID(), costElement.get_ID(), collector.getM_Product_ID())
                .list();
    }

    /** @return whether cost details are generated for the collector in this dimension. */
    public static boolean supportsDimension(MPPCostCollector collector, MCostType costType,
                                            MCostElement costElement) {
        if (!isProductInScope(collector))
            return false;
        // In-scope usage variances count for every dimension; activity control counts only for
        // standard costing with an activity-control element.
        return !collector.isCostCollectorType(MPPCostCollector.COSTCOLLECTORTYPE_ActivityControl)
                || (MCostType.COSTINGMETHOD_StandardCosting.equals(costType.getCostingMethod())
                && CostEngine.isActivityControlElement(costElement));
    }

    public static void createUsageVariances(MPPCostCollector collector, MAcctSchema schema,
            MCostType costType, MCostElement costElement) {
        validateDimension(collector, schema, costType, costElement);
        if (!collector.isCostCollectorType(MPPCostCollector.COSTCOLLECTORTYPE_UsageVariance))
            throw new IllegalArgumentException("El colector no corresponde a una variación de uso.");
        if (!isProductInScope(collector))
            return;

        MProduct product;
        BigDecimal quantity;
        // A BOM line marks a component variance, which uses the collector's own product and moved
        // quantity; otherwise the variance is on the resource, measured by the routing's base
        // value for that resource.
        if (collector.getPP_Order_BOMLine_ID() > 0) {
            product = MProduct.get(collector.getCtx(), collector.getM_Product_ID());
            quantity = collector.getMovementQty();
        } else {
            product = MProduct.forS_Resource_ID(collector.getCtx(), collector.getS_Resource_ID(), null);
            quantity = routing(collector).getResourceBaseValue(collector.getS_Resource_ID(), collector);
        }
        MCost cost = getProductCost(collector, product, schema, costType, costElement);
        // Unit cost times quantity, rounded for the schema, e.g. 2.50 × -4 gives -10.00; a zero
        // result writes nothing, and only the magnitude 10.00 is passed as the amount while the
        // quantity keeps its sign.
        BigDecimal amount = CostEngine.roundCost(
                getProductUnitCost(cost, schema).multiply(quantity), schema.get_ID());
        if (amount.signum() != 0)
            StandardCostCollector.createVarianceCostDetail(collector, amount.abs(), quantity,
                    null, product, schema, costType, costElement, cost);
    }

    public static void createActivityControl(MPPCostCollector collector, MAcctSchema schema,
            MCostType costType, MCostElement costElement) {
        validateDimension(collector, schema, costType, costElement);
        // Unlike createUsageVariances, a collector of the wrong type or an unsupported dimension
        // returns silently instead of throwing.
        if (!collector.isCostCollectorType(MPPCostCollector.COSTCOLLECTORTYPE_ActivityControl)
                || !MCostType.COSTINGMETHOD_StandardCosting.equals(costType.getCostingMethod())
                || !CostEngine.isActivityControlElement(costElement))
            return;
        if (!isProductInScope(collector))
            return;

        MProduct product = MProduct.forS_Resource_ID(
                collector.getCtx(), collector.getS_Resource_ID(), null);
        validateProduct(collector, product);
        BigDecimal quantity = routing(collector)
                .getResourceBaseValue(collector.getS_Resource_ID(), collector);
        // The rate is looked up on the resource product's dimension, using the collector's
        // organization, warehouse and M_AttributeSetInstanceTo_ID.
        CostDimension dimension = new CostDimension(product, schema, costType.get_ID(),
                collector.getAD_Org_ID(), collector.getM_Warehouse_ID(),
                collector.getM_AttributeSetInstanceTo_ID(), costElement.get_ID());
        BigDecimal rate = StandardCostCollector.getResourceActualCostRate(
                collector.getS_Resource_ID(), dimension, collector.get_TrxName());
        BigDecimal amount = rate.multiply(quantity);
        // The scale is only reduced, never raised: 1.2345 × 3 = 3.7035 becomes 3.70 at precision
        // 2, while 3.7 stays 3.7.
        if (amount.scale() > schema.getCostingPrecision())
            amount = amount.setScale(schema.getCostingPrecision(), RoundingMode.HALF_UP);

        // Amount and quantity are both stored negated.
        MCostDetail detail = new MCostDetail(schema, collector.getAD_Org_ID(), product.get_ID(),
                0, costElement.get_ID(), amount.negate(), quantity.negate(), costElement.getName(),
                collector.get_TrxName(), costType.get_ID());
        // The collector link and accounting date are set before saveEx, so the saved row is found
        // by getByCollectorCost and dated like the collector.
        detail.setPP_Cost_Collector_ID(collector.get_ID());
        detail.setDateAcct(collector.getDateAcct());
        detail.setCostAmt(amount.negate());
        detail.saveEx();
    }

    private static BigDecimal getProductUnitCost(MCost cost, MAcctSchema schema) {
        // With no cost row for the dimension the unit cost is zero, so createUsageVariances writes
        // no detail; otherwise CurrentCostPriceLL is added to the current cost price before
        // rounding.
        return cost == null ? Env.ZERO
                : CostEngine.roundCost(
                        cost.getCurrentCostPrice().add(cost.getCurrentCostPriceLL()), schema.get_ID());
    }

    /** The product's cost row in the collector's dimension at the product's costing level, or null. */
    private static MCost getProductCost(MPPCostCollector collector, MProduct product,
                                        MAcctSchema schema, MCostType costType, MCostElement costElement) {
        validateProduct(collector, product);
        String level = product.getCostingLevel(schema);
        int organization = collector.getAD_Org_ID();
        int warehouse = collector.getM_Warehouse_ID();
        int attributeSetInstance = collector.getM_AttributeSetInstance_ID();
        // The costing level decides which parts of the dimension are kept
        if ("C".equals(level)) {
            attributeSetInstance = 0;
            warehouse = 0;
            organization = 0;
        } else if ("O".equals(level)) {
            attributeSetInstance = 0;
            warehouse = 0;
        } else if ("W".equals(level)) {
            attributeSetInstance = 0;
        } else if ("B".equals(level)) {
            warehouse = 0;
            organization = 0;
        }
        return new CostDimension(product, schema, costType.get_ID(), organization, warehouse,
                attributeSetInstance, costElement.get_ID()).toQuery(MCost.class, collector.get_TrxName())
                .firstOnly();
    }

    private static RoutingService routing(MPPCostCollector collector) {
        return RoutingServiceFactory.get().getRoutingService(collector.getAD_Client_ID());
    }

    /** Whether the collector's type and product are handled here. */
    private static boolean isProductInScope(MPPCostCollector collector) {
        if (!collector.isCostCollectorType(MPPCostCollector.COSTCOLLECTORTYPE_UsageVariance)
                && !collector.isCostCollectorType(MPPCostCollector.COSTCOLLECTORTYPE_ActivityControl))
            return false;
        // Component variances are in scope whatever their product; otherwise, e.g. a collector
        // whose resource maps to product 500 is in scope only when its own product is also 500, in
        // the same client.
        if (collector.isCostCollectorType(MPPCostCollector.COSTCOLLECTORTYPE_UsageVariance)
                && collector.getPP_Order_BOMLine_ID() > 0)
            return true;
        MProduct resource = MProduct.forS_Resource_ID(collector.getCtx(), collector.getS_Resource_ID(), null);
        return resource != null && resource.get_ID() == collector.getM_Product_ID()
                && resource.getAD_Client_ID() == collector.getAD_Client_ID();
    }

    private static void validateProduct(MPPCostCollector collector, MProduct product) {
        // Rejects a missing product, one without a saved ID, or one belonging to another client.
        if (product == null || product.get_ID() <= 0 || product.getAD_Client_ID() != collector.getAD_Client_ID())
            throw new AdempiereException("El producto del colector no pertenece a la compañía seleccionada.");
    }

    private static void validateDimension(MPPCostCollector collector, MAcctSchema schema,
            MCostType costType, MCostElement costElement) {
        if (collector == null || collector.get_ID() <= 0 || schema == null || costType == null
                || costElement == null || schema.get_ID() <= 0 || costType.get_ID() <= 0
                || costElement.get_ID() <= 0 || schema.getAD_Client_ID() != collector.getAD_Client_ID()
                || costType.getAD_Client_ID() != collector.getAD_Client_ID()
                || (costElement.getAD_Client_ID() != 0
                && costElement.getAD_Client_ID() != collector.getAD_Client_ID()))
            throw new AdempiereException("El colector o la dimensión de costo no pertenece a la compañía seleccionada.");
    }
}
