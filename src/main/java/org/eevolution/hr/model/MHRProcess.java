/*
 * The payroll module's payroll process model (ADempiere's HR and payroll module is not served), on
 * top of the base jar's X_HR_Process. The tree uses only the generated members.
 */
package org.eevolution.hr.model;

import java.sql.ResultSet;
import java.util.Properties;

import org.adempiere.core.domains.models.X_HR_Process;

/**
 * Payroll process.
 */
public class MHRProcess extends X_HR_Process {

	private static final long serialVersionUID = 1L;

	public MHRProcess(Properties ctx, int HR_Process_ID, String trxName) {
		super(ctx, HR_Process_ID, trxName);
	}

	public MHRProcess(Properties ctx, ResultSet rs, String trxName) {
		super(ctx, rs, trxName);
	}
}
