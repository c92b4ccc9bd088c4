/*
 * Reads and saves a per-user, per-client login selection of organization and warehouse, stored as
 * one AD_Preference row whose value is "org:warehouse". Both paths first confirm through
 * requireRole that the user holds an active role in that client. read returns null for a missing,
 * inactive or malformed row. save checks the organization and warehouse against the client and
 * role, locks the user row, and then inserts or updates the row through ClientPreference in its
 * own transaction. The rows helper applies the same filter for both paths, so what save writes is
 * what read finds.
 */
package org.compiere.model;

import java.util.List;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

/** Client/user preference holding the login organization and warehouse. */
public final class ClientLoginPreferences
{
	/** AD_Preference attribute of the login selection. */
	private static final String ATTRIBUTE = "AJ.LoginContext";

	private ClientLoginPreferences()
	{
	}

	/** Saved client-level login selection. */
	public static final class Selection
	{
		/**
		 * Parsed from the text before the colon; save rejects 0 here for any client other than 0.
		 */
		public final int organizationId;
		public final int warehouseId;

		private Selection(int organizationId, int warehouseId)
		{
			this.organizationId = organizationId;
			this.warehouseId = warehouseId;
		}
	}

	/** Reads the active selection for an authenticated user, role and client. */
	public static Selection read(Properties ctx, int userId, int roleId,
		int clientId)
	{
		// Passing a null transaction runs the membership check outside any transaction, and a
		// failed check throws instead of returning null.
		requireRole(userId, roleId, clientId, null);
		List<MPreference> rows = rows(ctx, userId, clientId, null);
		if (rows.isEmpty())
			return null;
		// Duplicates are an error rather than a reason to pick the first row, because save refuses
		// the same state.
		if (rows.size() != 1)
			throw new AdempiereException("Hay más de una preferencia de ingreso para este usuario y compañía.");

		MPreference row = rows.get(0);
		if (!row.isActive())
			return null;
		String value = row.getValue();
		// Both sides must be digits only: "105:2000" passes, while "105:", ":7" or "-1:3" return
		// null.
		if (value == null || !value.matches("[0-9]+:[0-9]+"))
			return null;
		String[] parts = value.split(":", 2);
		try
		{
			return new Selection(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
		}
		catch (NumberFormatException corrupt)
		{
			return null;
		}
	}

	/** Saves or reactivates a selection in one server transaction. */
	public static void save(Properties ctx, int userId, int roleId, int clientId,
		int organizationId, int warehouseId)
	{
		// The session user in ctx must be the user being written, so one session's save cannot
		// write another user's preference.
		if (ctx == null || userId <= 0 || clientId < 0 || organizationId < 0
			|| warehouseId < 0 || Env.getAD_User_ID(ctx) != userId)
			throw new SecurityException("La identidad del ingreso cambió antes de guardar la preferencia.");

		String trxName = Trx.createTrxName("ClientLoginPreference");
		Trx trx = Trx.get(trxName, true);
		try
		{
			requireRole(userId, roleId, clientId, trxName);
			// Organization 0 is allowed only when the client is 0; a real client must name a real
			// organization.
			if (clientId > 0 && organizationId == 0)
				throw new SecurityException("Seleccione una organización válida.");
			if (organizationId > 0)
			{
				// The organization must be active, belong to the client and be accessible to the
				// role; a count other than exactly 1 fails.
				if (DB.getSQLValueEx(trxName,
					"SELECT COUNT(*) FROM adempiere.AD_Org"
					+ " WHERE AD_Org_ID=? AND AD_Client_ID=? AND IsActive='Y'",
					organizationId, clientId) != 1
					|| !MRole.get(ctx, roleId, userId, true)
						.isOrgAccess(organizationId, false))
					throw new SecurityException("La organización ya no está autorizada.");
			}
			// Warehouse 0 means none. Any other warehouse must be active, not in transit, and sit
			// in the chosen client and organization.
			if (warehouseId > 0
				&& DB.getSQLValueEx(trxName,
					"SELECT COUNT(*) FROM adempiere.M_Warehouse"
					+ " WHERE M_Warehouse_ID=? AND AD_Client_ID=?"
					+ " AND AD_Org_ID=? AND IsActive='Y' AND IsInTransit='N'",
					warehouseId, clientId, organizationId) != 1)
				throw new SecurityException("El almacén ya no corresponde a esa organización.");

			// Lock the user row before reading and writing the preference.
			DB.getSQLValueEx(trxName,
				"SELECT AD_User_ID FROM adempiere.AD_User WHERE AD_User_ID=? FOR UPDATE",
				userId);
			// Because the user-row lock is held, two concurrent saves for the same user cannot
			// both see no row and insert two, which read would then reject.
			List<MPreference> rows = rows(ctx, userId, clientId, trxName);
			if (rows.size() > 1)
				throw new AdempiereException(
					"Hay más de una preferencia de ingreso para este usuario y compañía.");

			// An ID of 0 creates a new record and any other ID loads the existing one;
			// ClientPreference pins the client and organization 0 either way.
			MPreference row = new ClientPreference(ctx,
				rows.isEmpty() ? 0 : rows.get(0).get_ID(), trxName, clientId);
			row.setAD_User_ID(userId);
			row.setAttribute(ATTRIBUTE);
			row.setValue(organizationId + ":" + warehouseId);
			// An inactive row is reused and reactivated, since read ignores inactive rows.
			row.setIsActive(true);
			row.saveEx();
			// A failed commit is turned into an exception so the rollback path runs.
			if (!trx.commit(true))
				throw new AdempiereException("No se pudo guardar la preferencia de ingreso.");
		}
		catch (RuntimeException e)
		{
			trx.rollback();
			throw e;
		}
		catch (Exception e)
		{
			trx.rollback();
			throw new AdempiereException(
				"No se pudo guardar la preferencia de ingreso.", e);
		}
		finally
		{
			trx.close();
		}
	}

	/**
	 * The joined count must be exactly 1: an active user in client 0 or the target client, linked
	 * by an active assignment to an active role of that client. Duplicate assignments also fail.
	 */
	private static void requireRole(int userId, int roleId, int clientId,
		String trxName)
	{
		if (userId <= 0 || roleId < 0 || clientId < 0
			|| DB.getSQLValueEx(trxName,
				"SELECT COUNT(*) FROM adempiere.AD_User u"
				+ " JOIN adempiere.AD_User_Roles ur"
				+ " ON ur.AD_User_ID=u.AD_User_ID"
				+ " JOIN adempiere.AD_Role r ON r.AD_Role_ID=ur.AD_Role_ID"
				+ " WHERE u.AD_User_ID=? AND ur.AD_Role_ID=?"
				+ " AND r.AD_Client_ID=? AND u.AD_Client_ID IN (0,?)"
				+ " AND u.IsActive='Y' AND ur.IsActive='Y' AND r.IsActive='Y'",
				userId, roleId, clientId, clientId) != 1)
			throw new SecurityException("El usuario no tiene ese rol en la compañía.");
	}

	/**
	 * Rows are ordered by ID so the list order is stable; callers only accept zero or one row.
	 */
	private static List<MPreference> rows(Properties ctx, int userId,
		int clientId, String trxName)
	{
		return new Query(ctx, "AD_Preference",
			"AD_Client_ID=? AND AD_Org_ID=0 AND AD_User_ID=?"
			+ " AND AD_Window_ID IS NULL AND Attribute=?", trxName)
			.setParameters(new Object[]{clientId, userId, ATTRIBUTE})
			.setOrderBy("AD_Preference_ID").list();
	}

	/** Preference owned by the given client with organization 0. */
	private static final class ClientPreference extends MPreference
	{
		private static final long serialVersionUID = 1L;

		private ClientPreference(Properties ctx, int id, String trxName, int clientId)
		{
			super(ctx, id, trxName);
			// Set after super so both loaded and new records carry the client and organization 0
			// that rows filters on.
			setClientOrg(clientId, 0);
		}
	}
}
