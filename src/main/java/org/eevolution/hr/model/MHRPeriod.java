/*
 * The payroll module's payroll period model (ADempiere's HR and payroll module is not served), on top
 * of the base jar's X_HR_Period, with only the members the tree calls.
 */
package org.eevolution.hr.model;

import java.sql.ResultSet;
import java.util.Properties;

import org.adempiere.core.domains.models.X_HR_Period;

/**
 * Payroll period.
 */
public class MHRPeriod extends X_HR_Period {

	private static final long serialVersionUID = 1L;

	public MHRPeriod(Properties ctx, int HR_Period_ID, String trxName) {
		super(ctx, HR_Period_ID, trxName);
	}

	public MHRPeriod(Properties ctx, ResultSet rs, String trxName) {
		super(ctx, rs, trxName);
	}

	/** @return the period with the id */
	public static MHRPeriod getById(Properties ctx, int HR_Period_ID, String trxName) {
		return new MHRPeriod(ctx, HR_Period_ID, trxName);
	}
}
