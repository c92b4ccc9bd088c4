/*
 * The manufacturing module's BOM / formula model (ADempiere's org.eevolution manufacturing module is
 * not served), on top of the base jar's X_PP_Product_BOM. The tree uses only the generated members.
 */
package org.eevolution.manufacturing.model;

import java.sql.ResultSet;
import java.util.Properties;

import org.adempiere.core.domains.models.X_PP_Product_BOM;

/**
 * Product BOM (formula) header.
 */
public class MPPProductBOM extends X_PP_Product_BOM {

	private static final long serialVersionUID = 1L;

	public MPPProductBOM(Properties ctx, int PP_Product_BOM_ID, String trxName) {
		super(ctx, PP_Product_BOM_ID, trxName);
	}

	public MPPProductBOM(Properties ctx, ResultSet rs, String trxName) {
		super(ctx, rs, trxName);
	}
}
