/*
 * Lets a user change the movement and accounting dates of a completed customer shipment and have
 * it reposted. prepare reads both dates from the process parameters, and doIt hands them with the
 * record and process transaction to CustomerShipmentDateService.changeAndRepost.
 * isPreconditionApplicable decides whether the process is offered for the current tab: it checks
 * the record's state, the window, the user's role in the database, and organization access.
 */
package org.compiere.process;

import java.sql.Timestamp;

import org.adempiere.ad.process.ISvrProcessPrecondition;
import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.CustomerShipmentDateService;
import org.compiere.model.GridTab;
import org.compiere.model.MInOut;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.util.DB;
import org.compiere.util.Env;

public class ChangeCustomerShipmentDate extends SvrProcess implements ISvrProcessPrecondition {
	public static final String PROCESS_VALUE = "AJ_ChangeCustomerShipmentDate";
	private Timestamp movementDate;
	private Timestamp dateAcct;

	@Override
	protected void prepare() {
		movementDate = getParameterAsTimestamp("MovementDate");
		dateAcct = getParameterAsTimestamp("DateAcct");
	}

	@Override
	protected String doIt() {
		// Stops with an error before anything changes unless the process runs on a saved MInOut
		// record with a positive ID.
		if (getTable_ID() != MInOut.Table_ID || getRecord_ID() <= 0)
			throw new AdempiereException("Ejecuta este proceso desde una entrega de cliente.");
		CustomerShipmentDateService.changeAndRepost(getCtx(), getRecord_ID(), movementDate, dateAcct, get_TrxName());
		return "Fecha de entrega y contabilidad actualizadas; documento recontabilizado.";
	}

	@Override
	public boolean isPreconditionApplicable(GridTab gridTab) {
		try {
			// Qualifying records are sales transactions with movement type "C-", processed and not
			// in processing, opened in the window registered for the MInOut table.
			if (gridTab == null || gridTab.getAD_Table_ID() != MInOut.Table_ID || gridTab.getRecord_ID() <= 0
					|| !gridTab.getValueAsBoolean("IsSOTrx") || !"C-".equals(gridTab.getValue("MovementType"))
					|| !gridTab.getValueAsBoolean("Processed") || gridTab.getValueAsBoolean("Processing")
					|| gridTab.getAD_Window_ID() != MTable.get(Env.getCtx(), MInOut.Table_ID).getAD_Window_ID())
				return false;
			// String.valueOf turns a missing status into "null", which fails both checks and hides
			// the process.
			String status = String.valueOf(gridTab.getValue("DocStatus"));
			if (!"CO".equals(status) && !"CL".equals(status))
				return false;
			int client = Env.getAD_Client_ID(Env.getCtx()), user = Env.getAD_User_ID(Env.getCtx()),
					role = Env.getAD_Role_ID(Env.getCtx());
			// Current role must be active, assigned to the user and allowed to see accounting
			String type = DB.getSQLValueString(null,
					"SELECT r.Type FROM adempiere.AD_Role r JOIN adempiere.AD_User_Roles ur ON ur.AD_Role_ID=r.AD_Role_ID AND ur.AD_User_ID=? AND ur.IsActive='Y' WHERE r.AD_Role_ID=? AND r.IsActive='Y' AND r.IsShowAcct='Y' AND r.AD_Client_ID IN (0,?) AND ur.AD_Client_ID IN (0,?)",
					user, role, client, client);
			// A null result, meaning no active role row matched, fails this check just like any
			// type other than "0" or "1".
			if (!"0".equals(type) && !"1".equals(type))
				return false;
			MRole activeRole = MRole.getDefault(Env.getCtx(), false);
			// A missing or non-numeric organization becomes 0, which the organization > 0 check
			// always rejects.
			int organization = gridTab.getValue("AD_Org_ID") instanceof Number
					? ((Number) gridTab.getValue("AD_Org_ID")).intValue() : 0;
			return activeRole != null && organization > 0 && activeRole.isOrgAccess(organization, true);
		} catch (RuntimeException denied) {
			return false;
		}
	}
}
