/*
 * Joins the hooks that the company's patched core called to the host's own extension point: the
 * execution supervision starts with the server, and a document's own accounting period is opened
 * automatically before the document checks it.
 */
package org.compiere.model;

import org.compiere.process.ExecutionSupervisionHub;

public final class CoreHooksValidator implements ModelValidator {

	private static final String[] DOCUMENTS = { "C_Order", "C_Invoice", "M_InOut", "M_Movement", "M_Inventory",
			"M_Production", "M_Requisition", "C_Payment", "C_Cash", "C_BankStatement", "C_AllocationHdr", "GL_Journal" };

	@Override
	public void initialize(ModelValidationEngine engine, MClient client) {
		if (client != null)
			return;
		for (String table : DOCUMENTS)
			engine.addDocValidate(table, this);
		ExecutionSupervisionHub.start();
	}

	@Override
	public String docValidate(PO po, int timing) {
		if (timing == TIMING_BEFORE_PREPARE)
			DocumentPeriodOpening.beforePrepare(po);
		return null;
	}

	@Override
	public String modelChange(PO po, int type) {
		return null;
	}

	@Override
	public int getAD_Client_ID() {
		return 0;
	}

	@Override
	public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID) {
		return null;
	}
}
