/*
 * The manufacturing module's BOM line model (ADempiere's org.eevolution manufacturing module is not
 * served), on top of the base jar's X_PP_Product_BOMLine, with only the members the tree calls.
 */
package org.eevolution.manufacturing.model;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.Properties;

import org.adempiere.core.domains.models.X_PP_Product_BOMLine;
import org.compiere.util.Env;

/**
 * Product BOM (formula) line.
 */
public class MPPProductBOMLine extends X_PP_Product_BOMLine {

	private static final long serialVersionUID = 1L;

	public MPPProductBOMLine(Properties ctx, int PP_Product_BOMLine_ID, String trxName) {
		super(ctx, PP_Product_BOMLine_ID, trxName);
	}

	public MPPProductBOMLine(Properties ctx, ResultSet rs, String trxName) {
		super(ctx, rs, trxName);
	}

	/**
	 * @return the component quantity per unit of the parent: QtyBOM, or for a percentage line
	 *         QtyBatch / 100
	 */
	public BigDecimal getQty() {
		if (isQtyPercentage()) {
			BigDecimal batch = getQtyBatch() == null ? Env.ZERO : getQtyBatch();
			return batch.divide(Env.ONEHUNDRED, 8, RoundingMode.HALF_UP);
		}
		return getQtyBOM();
	}
}
