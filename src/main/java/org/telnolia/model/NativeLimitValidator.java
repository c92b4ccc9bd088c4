package org.telnolia.model;

import java.util.Map;

import org.compiere.dbPort.ConvertMap_PostgreSQL;
import org.compiere.model.MClient;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.Env;

/**
 * The project's SQL is PostgreSQL with LIMIT clauses; the host's Oracle-to-PostgreSQL converter
 * quotes every LIMIT as the AD_Workflow column "limit". At server start the rule is narrowed to
 * the column: a LIMIT followed by a row count (a number, a parameter or ALL) stays the keyword.
 */
public class NativeLimitValidator implements ModelValidator {

	@Override
	public void initialize(ModelValidationEngine engine, MClient client) {
		@SuppressWarnings("unchecked")
		Map<String, String> map = ConvertMap_PostgreSQL.getConvertMap();
		if (map.remove("\\bLIMIT\\b") != null)
			map.put("\\bLIMIT\\b(?!\\s+(\\d|\\?|ALL\\b))", "\"limit\"");
	}

	@Override
	public int getAD_Client_ID() {
		return Env.getAD_Client_ID(Env.getCtx());
	}

	@Override
	public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID) {
		return null;
	}

	@Override
	public String modelChange(PO po, int type) throws Exception {
		return null;
	}

	@Override
	public String docValidate(PO po, int timing) {
		return null;
	}
}
