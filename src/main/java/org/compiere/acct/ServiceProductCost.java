/*
 * Costs a document line at the latest material cost recorded up to its document date, multiplied
 * by the line quantity. The cost type and costing level of the line's product pick which filters
 * the query gets. Parameters are then bound in the same order as the placeholders.
 */
package org.compiere.acct;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.compiere.model.MAcctSchema;
import org.compiere.model.MCostType;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Obtiene el ultimo costo de material registrado para el producto de una linea,
 * segun el nivel de costeo, y lo multiplica por la cantidad de la linea.
 */
final class ServiceProductCost
{
	private ServiceProductCost()
	{
	}

	static BigDecimal getHistoricalCost(MAcctSchema schema, DocLine line)
	{
		MCostType costType = MCostType.get(schema, line.getM_Product_ID(), line.getAD_Org_ID());
		String costingLevel = line.getProduct().getCostingLevel(schema, line.getAD_Org_ID());
		// A row's cost is the sum of both price columns, with nulls counted as zero. Comparing
		// against the date plus one day keeps entries made at any time on the document date.
		StringBuilder sql = new StringBuilder(
			"SELECT COALESCE(cd.CurrentCostPrice,0) + COALESCE(cd.CurrentCostPriceLL,0) "
				+ "FROM adempiere.M_CostDetail cd "
				+ "JOIN adempiere.M_CostElement ce ON ce.M_CostElement_ID=cd.M_CostElement_ID "
				+ "WHERE cd.AD_Client_ID=? "
				+ "AND cd.C_AcctSchema_ID=? "
				+ "AND cd.M_Product_ID=? "
				+ "AND cd.M_CostType_ID=? "
				+ "AND ce.CostElementType='M' "
				+ "AND cd.DateAcct < (?::date + interval '1 day') "
				+ "AND (ce.CostingMethod IS NULL OR ce.CostingMethod=?) "
				+ "AND cd.Processing='N' ");
		// Only levels O, B and W add a filter. Any other level matches every cost detail of the
		// client.
		if ("O".equals(costingLevel))
			sql.append("AND cd.AD_Org_ID=? ");
		if ("B".equals(costingLevel))
			sql.append("AND cd.M_AttributeSetInstance_ID=? ");
		// The warehouse comes from the line's locator, else the parent document's warehouse. If
		// both are missing, NULLIF turns zero into null and no row matches.
		if ("W".equals(costingLevel))
			sql.append("AND cd.M_Warehouse_ID=COALESCE("
				+ "(SELECT M_Warehouse_ID FROM adempiere.M_Locator WHERE M_Locator_ID=?),"
				+ "NULLIF(?,0)) ");
		// Ties on date fall to the highest sequence and then the highest detail id, so exactly one
		// row is chosen.
		sql.append("ORDER BY cd.DateAcct DESC, cd.SeqNo DESC NULLS LAST, cd.M_CostDetail_ID DESC LIMIT 1");

		List<Object> params = new ArrayList<>();
		Collections.addAll(params,
			new Serializable[] {
				line.getAD_Client_ID(),
				schema.getC_AcctSchema_ID(),
				line.getM_Product_ID(),
				costType.getM_CostType_ID(),
				line.getDateDoc(),
				costType.getCostingMethod() });
		// These must follow the filter order above, since they bind the placeholders after the six
		// fixed values.
		if ("O".equals(costingLevel))
			params.add(line.getAD_Org_ID());
		if ("B".equals(costingLevel))
			params.add(line.getM_AttributeSetInstance_ID());
		if ("W".equals(costingLevel))
		{
			params.add(line.getM_Locator_ID());
			params.add(line.getParentDocument().getM_Warehouse_ID());
		}

		BigDecimal unitCost = DB.getSQLValueBDEx(
			line.getTrxName(), sql.toString(), params.toArray());
		// With no matching row the unit cost is zero, so any quantity returns zero.
		return (unitCost == null ? Env.ZERO : unitCost).multiply(line.getQty());
	}
}
