/*
 * Saves and reloads the user's last mobile role, client, organization and warehouse as four
 * personal preference rows. read returns them as a map keyed without the prefix. save checks the
 * context against database rows and writes the rows inside a transaction. The public save owns its
 * transaction, while the package-level save needs an existing one.
 */
package org.compiere.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

/**
 * Persists the last mobile login context (role, client, organization and
 * warehouse) as personal user preferences.
 */
public final class MobileLoginPreferences {
	/**
	 * Combined with each KEYS entry to form the Attribute value, for example "Mobile.Role".
	 */
	private static final String PREFIX = "Mobile.";
	private static final String[] KEYS = {
			"Role", "Client", "Organization", "Warehouse"
	};

	private MobileLoginPreferences() {}

	public static Map<String,String> read(Properties ctx, int userId) {
		// Only the user already authenticated in the context may read their own preferences.
		if (userId <= 0 || userId != Env.getAD_User_ID(ctx))
			throw new SecurityException("Falta el usuario autenticado.");
		Map<String,String> values = new LinkedHashMap<>();
		List<MPreference> rows = new Query(ctx, MPreference.Table_Name,
			"AD_User_ID=? AND AD_Client_ID=0 AND AD_Org_ID=0 AND AD_Window_ID IS NULL "
			+ "AND Attribute IN ('Mobile.Role','Mobile.Client','Mobile.Organization','Mobile.Warehouse') "
			+ "AND IsActive='Y'", null)
			.setParameters(userId)
			.setOrderBy(MPreference.COLUMNNAME_AD_Preference_ID)
			.list();
		// Rows are in ascending ID order, so if two rows share an attribute, the newer one wins in
		// the map.
		for (MPreference row : rows)
			values.put(row.getAttribute().substring(PREFIX.length()), row.getValue());
		return values;
	}

	public static void save(Properties ctx) {
		// Creates a dedicated transaction: commit on success, roll back on any exception, and
		// always close.
		String trxName = Trx.createTrxName("MobilePreferences");
		Trx trx = Trx.get(trxName, true);
		try {
			save(ctx, trxName);
			trx.commit(true);
		} catch (Exception ex) {
			trx.rollback();
			throw new AdempiereException("No se pudo recordar el contexto móvil.", ex);
		} finally {
			trx.close();
		}
	}

	/**
	 * Validates a snapshot of the context against the database and writes the
	 * preferences inside the given transaction.
	 */
	static void save(Properties sourceCtx, String trxName) {
		if (sourceCtx == null)
			throw new SecurityException("Falta el contexto móvil autenticado.");
		// Works on a copy, so all values read and checked below come from one snapshot of the
		// context.
		Properties ctx = new Properties(); ctx.putAll(sourceCtx);
		int userId = Env.getAD_User_ID(ctx);
		int roleId = Env.getAD_Role_ID(ctx);
		int clientId = Env.getAD_Client_ID(ctx);
		int orgId = Env.getAD_Org_ID(ctx);
		int warehouseId = Env.getContextAsInt(ctx, "#M_Warehouse_ID");
		if (trxName == null || Trx.get(trxName, false) == null)
			throw new IllegalArgumentException("Se requiere transacción.");
		if (userId <= 0 || roleId <= 0 || clientId <= 0)
			throw new SecurityException("No hay un contexto móvil autenticado.");
		if (DB.getSQLValueEx(trxName, """
				SELECT COUNT(*)
				FROM adempiere.AD_User_Roles ur
				JOIN adempiere.AD_Role r ON r.AD_Role_ID=ur.AD_Role_ID
				JOIN adempiere.AD_User u ON u.AD_User_ID=ur.AD_User_ID
				WHERE ur.AD_User_ID=? AND ur.AD_Role_ID=? AND r.AD_Client_ID=?
				AND u.AD_Client_ID IN (0,?) AND ur.IsActive='Y' AND r.IsActive='Y' AND u.IsActive='Y'""",
				userId, roleId, clientId, clientId) != 1)
			throw new SecurityException("No hay un contexto móvil autenticado.");
		// Negative IDs are rejected. Organization 0 skips the existence and access checks, while
		// any other organization must be active in the client and reachable by the role.
		if (orgId < 0 || warehouseId < 0 || (orgId > 0 &&
				(DB.getSQLValueEx(trxName,
						"SELECT COUNT(*) FROM adempiere.AD_Org WHERE AD_Org_ID=? AND AD_Client_ID=? AND IsActive='Y'",
						orgId, clientId) != 1
				|| !MRole.getDefault(ctx, true).isOrgAccess(orgId, false))))
			throw new SecurityException("La organización móvil no está autorizada.");
		// The warehouse must belong to exactly the context organization, so with organization 0
		// only organization-0 warehouses qualify.
		if (warehouseId > 0 && DB.getSQLValueEx(trxName,
				"SELECT COUNT(*) FROM adempiere.M_Warehouse WHERE M_Warehouse_ID=? AND AD_Client_ID=? AND AD_Org_ID=? AND IsActive='Y' AND IsInTransit='N'",
				warehouseId, clientId, orgId) != 1)
			throw new SecurityException("La bodega móvil no corresponde a la organización.");
		// Locks the user row, so a second save for the same user waits here and the find-or-create
		// steps below do not race.
		DB.getSQLValueEx(trxName,
			"SELECT AD_User_ID FROM adempiere.AD_User WHERE AD_User_ID=? FOR UPDATE", userId);
		// The order must match KEYS: Role, Client, Organization, Warehouse.
		int[] values = {roleId, clientId, orgId, warehouseId};
		for (int i = 0; i < KEYS.length; i++) {
			String attribute = PREFIX + KEYS[i];
			MPreference current = new Query(ctx, MPreference.Table_Name,
				"AD_User_ID=? AND AD_Client_ID=0 AND AD_Org_ID=0 AND AD_Window_ID IS NULL AND Attribute=?",
				trxName).setParameters(userId, attribute).firstOnly();
			// Passing the found ID updates the existing row, and 0 creates a new one.
			MPreference preference = new PersonalPreference(ctx, current == null ? 0 : current.get_ID(), trxName);
			preference.setAD_User_ID(userId);
			preference.setAttribute(attribute);
			preference.setValue(Integer.toString(values[i]));
			preference.setIsActive(true);
			preference.saveEx();
		}
	}

	/**
	 * Preference stored at client 0 and organization 0.
	 */
	private static final class PersonalPreference extends MPreference {
		private static final long serialVersionUID = 1L;

		PersonalPreference(Properties ctx, int id, String trxName) {
			super(ctx, id, trxName);
			// Forces client 0 and organization 0 so the saved row matches the filters used by read
			// and by the lookup in save.
			setClientOrg(0, 0);
		}
	}
}
