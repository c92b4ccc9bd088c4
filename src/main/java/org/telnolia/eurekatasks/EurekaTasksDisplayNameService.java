/*
 * Reads and stores the visible name of active System users (client 0, id above zero) in
 * AD_User.PrintName, falling back to Name when PrintName is blank. Both operations first require
 * configuration access. Saving trims the input and stores a blank as null. It locks the user row
 * in its own transaction and updates it only while the user is still active.
 */
package org.telnolia.eurekatasks;

import org.compiere.util.DB;
import org.compiere.util.Trx;

/**
 * Gestiona el nombre visible (PrintName) de los empleados System en AD_User.
 */
public final class EurekaTasksDisplayNameService {
	private static final int MAX_DISPLAY_NAME_LENGTH = 255;

	public String getDisplayName(EurekaTasksDtos.Principal principal, int userId) {
		EurekaTasksSecurity.requireConfigurationAccess(principal);
		validateUserId(userId);
		// Uses the same COALESCE expression as displayNameSql, so a blank PrintName returns Name;
		// null means no active matching user.
		String name = DB.getSQLValueString(null,
				"SELECT " + displayNameSql("u") + " FROM adempiere.AD_User u "
						+ "WHERE u.AD_User_ID=? AND u.AD_Client_ID=0 AND u.AD_User_ID>0 AND u.IsActive='Y'",
				userId);
		if (name == null)
			throw new IllegalArgumentException("El empleado System no existe o está inactivo");
		return name;
	}

	public void saveDisplayName(EurekaTasksDtos.Principal principal, int userId, String value) {
		EurekaTasksSecurity.requireConfigurationAccess(principal);
		validateUserId(userId);
		// Blank or whitespace-only input becomes null, which clears PrintName so readers fall back
		// to Name.
		String normalized = trimToNull(value);
		if (normalized != null && normalized.length() > MAX_DISPLAY_NAME_LENGTH)
			throw new IllegalArgumentException("El nombre visible no puede superar 255 caracteres");
		String trxName = Trx.createTrxName("EKTDisplayName");
		Trx trx = Trx.get(trxName, true);
		try {
			// The row lock confirms the user is active and serializes concurrent saves; a result
			// other than userId means no row matched.
			int locked = DB.getSQLValue(trxName,
					"SELECT AD_User_ID FROM adempiere.AD_User WHERE AD_User_ID=? "
							+ "AND AD_Client_ID=0 AND AD_User_ID>0 AND IsActive='Y' FOR UPDATE",
					userId);
			if (locked != userId)
				throw new IllegalArgumentException("El empleado System no existe o está inactivo");
			int changed = DB.executeUpdateEx(
					"UPDATE adempiere.AD_User SET PrintName=?,Updated=CURRENT_TIMESTAMP,UpdatedBy=? "
							+ "WHERE AD_User_ID=? AND AD_Client_ID=0 AND AD_User_ID>0 AND IsActive='Y'",
					new Object[] {normalized, principal.adUserId, userId}, trxName);
			if (changed != 1) throw new IllegalStateException("No fue posible guardar el nombre visible");
			trx.commit(true);
		} catch (Exception exception) {
			trx.rollback();
			// Runtime exceptions, including the validation errors above, are rethrown unchanged
			// after the rollback.
			if (exception instanceof RuntimeException) throw (RuntimeException) exception;
			throw new IllegalStateException("No fue posible guardar el nombre visible", exception);
		} finally {
			trx.close();
		}
	}

	/** Expresión canónica que elige el nombre visible con respaldo a Name. */
	public static String displayNameSql(String tableAlias) {
		// The alias is placed directly into SQL, so only an identifier-shaped alias is accepted;
		// for example, "u" gives COALESCE(NULLIF(BTRIM(u.PrintName),''),u.Name).
		if (tableAlias == null || !tableAlias.matches("[A-Za-z][A-Za-z0-9_]*"))
			throw new IllegalArgumentException("Alias SQL inválido");
		return "COALESCE(NULLIF(BTRIM(" + tableAlias + ".PrintName),'')," + tableAlias + ".Name)";
	}

	private static void validateUserId(int userId) {
		if (userId <= 0) throw new IllegalArgumentException("Empleado inválido");
	}

	/**
	 * For example, "  x  " becomes "x" and "   " becomes null.
	 */
	private static String trimToNull(String value) {
		if (value == null) return null;
		String trimmed = value.trim();
		return trimmed.isEmpty() ? null : trimmed;
	}
}
