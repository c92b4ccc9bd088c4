/*
 * The manufacturing module's cost collector model (ADempiere's org.eevolution manufacturing module is
 * not served), on top of the base jar's X_PP_Cost_Collector, with only the members the tree calls.
 */
package org.eevolution.manufacturing.model;

import java.sql.ResultSet;
import java.util.Properties;

import org.adempiere.core.domains.models.X_PP_Cost_Collector;

/**
 * Cost collector of a manufacturing order.
 */
public class MPPCostCollector extends X_PP_Cost_Collector {

	private static final long serialVersionUID = 1L;

	/** Usage variance (the base jar spells the constant UsegeVariance). */
	public static final String COSTCOLLECTORTYPE_UsageVariance = COSTCOLLECTORTYPE_UsegeVariance;

	public MPPCostCollector(Properties ctx, int PP_Cost_Collector_ID, String trxName) {
		super(ctx, PP_Cost_Collector_ID, trxName);
	}

	public MPPCostCollector(Properties ctx, ResultSet rs, String trxName) {
		super(ctx, rs, trxName);
	}

	/** @return the attribute set instance the collector moves to (column added to PP_Cost_Collector) */
	public int getM_AttributeSetInstanceTo_ID() {
		return get_ValueAsInt("M_AttributeSetInstanceTo_ID");
	}

	/** @return whether the collector's type is one of the given types */
	public boolean isCostCollectorType(String... types) {
		String type = getCostCollectorType();
		for (String candidate : types)
			if (candidate.equals(type))
				return true;
		return false;
	}
}
