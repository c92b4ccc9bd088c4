/*
 * Reads the global API audit sweep interval, in minutes, from AD_SysConfig and defaults to 1440
 * when no active system-level entry exists.
 */
package org.telnolia.api;

import org.compiere.util.DB;

public final class ApiAuditSchedule {
	public static final String KEY = "EUREKA_API_AUDIT_SWEEP_MINUTES";
	public static final int DEFAULT_MINUTES = 1_440;

	private ApiAuditSchedule() {
	}

	/**
	 * Accepts 1 to 43,200 minutes inclusive and returns the value unchanged.
	 */
	public static int validate(int minutes) {
		if (minutes < 1 || minutes > 43_200) {
			throw new IllegalArgumentException(
				"El intervalo debe ser de 1 a 43.200 minutos.");
		}
		return minutes;
	}

	public static int minutes() {
		var value = DB.getSQLValueStringEx(null,
			"SELECT Value FROM adempiere.AD_SysConfig WHERE Name=? "
				+ "AND AD_Client_ID=0 AND AD_Org_ID=0 AND IsActive='Y'",
			KEY);
		if (value == null) return DEFAULT_MINUTES;
		try {
			// A non-numeric value throws instead of falling back to the default, and an
			// out-of-range value throws from validate.
			return validate(Integer.parseInt(value));
		} catch (NumberFormatException ex) {
			throw new IllegalStateException(
				"El intervalo global de limpieza API no es un entero válido.", ex);
		}
	}
}
