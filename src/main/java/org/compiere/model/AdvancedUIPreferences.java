/*
 * Reads and saves one user's yes/no choice of advanced window mode for the current client, kept as
 * a preference row at system level. Both paths first run authorize. A client whose customization
 * disallows advanced mode reads false and cannot save true. The public save runs the
 * package-private one inside its own transaction, committing on success and rolling back on
 * failure.
 */
package org.compiere.model;

import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

/**
 * Persists one user-client interface choice after validating identity, role, and avoiding overwrite races.
 * No preference can ever enable a dynamic window that the database does not allow for the client.
 */
public final class AdvancedUIPreferences
{
	/**
	 * The attribute is this prefix plus the client ID, e.g. client 11 gives AJ.AdvancedUI.11, so
	 * each client keeps its own choice.
	 */
	private static final String PREFIX = "AJ.AdvancedUI.";

	private AdvancedUIPreferences()
	{
	}

	public static boolean read(final Properties ctx)
	{
		return read(ctx, null);
	}

	static boolean read(final Properties ctx, final String transaction)
	{
		authorize(ctx, transaction);
		if (!MClientCustomization.isAdvancedUIEnabled(ctx, transaction))
			return false;
		final MPreference row = find(ctx, transaction);
		// A missing, inactive or non-Y row reads as false.
		return row != null && row.isActive() && "Y".equals(row.getValue());
	}

	public static void save(final Properties ctx, final boolean advanced)
	{
		final String name = Trx.createTrxName("AdvancedUIPreference");
		final Trx transaction = Trx.get(name, true);
		try
		{
			save(ctx, advanced, name);
			transaction.commit(true);
		}
		catch (Exception error)
		{
			transaction.rollback();
			throw new AdempiereException("No se pudo guardar el modo de las ventanas.", error);
		}
		finally
		{
			transaction.close();
		}
	}

	static void save(final Properties ctx, final boolean advanced, final String transaction)
	{
		// Needs an open named transaction, since the row lock below holds only inside it.
		if (transaction == null || Trx.get(transaction, false) == null)
			throw new IllegalArgumentException("Se requiere una transacción activa.");
		authorize(ctx, transaction);
		if (advanced && !MClientCustomization.isAdvancedUIEnabled(ctx, transaction))
			throw new SecurityException("Esta compañía no tiene habilitadas las ventanas avanzadas.");

		// Locking the user row makes concurrent saves for one user wait, so two cannot both find
		// no row and insert twice.
		DB.getSQLValueEx(transaction, "SELECT AD_User_ID FROM adempiere.AD_User WHERE AD_User_ID=? FOR UPDATE",
			Env.getAD_User_ID(ctx));
		final MPreference old = find(ctx, transaction);
		// ID 0 makes a new row; otherwise the found row is updated.
		final MPreference row = new PersonalPreference(ctx, old == null ? 0 : old.get_ID(), transaction);
		row.setAD_User_ID(Env.getAD_User_ID(ctx));
		row.setAttribute(PREFIX + Env.getAD_Client_ID(ctx));
		row.setValue(advanced ? "Y" : "N");
		row.setIsActive(true);
		row.saveEx();
	}

	private static MPreference find(final Properties ctx, final String transaction)
	{
		return new Query(ctx, MPreference.Table_Name,
			"AD_Client_ID=0 AND AD_Org_ID=0 AND AD_Window_ID IS NULL AND AD_User_ID=? AND Attribute=?", transaction)
			.setParameters(Env.getAD_User_ID(ctx), PREFIX + Env.getAD_Client_ID(ctx))
			.firstOnly();
	}

	static void authorize(final Properties ctx, final String transaction)
	{
		if (ctx == null || !ctx.containsKey("#AD_Client_ID") || !ctx.containsKey("#AD_Role_ID")
			|| !ctx.containsKey("#AD_User_ID"))
			throw new SecurityException("Falta la identidad autenticada.");
		final int client = Env.getAD_Client_ID(ctx);
		final int role = Env.getAD_Role_ID(ctx);
		final int user = Env.getAD_User_ID(ctx);
		// Exactly one active user-role link must exist, with the role in the context client and
		// the user in it or in client 0; user 0 fails, while client and role 0 pass.
		if (client < 0 || role < 0 || user <= 0 || DB.getSQLValueEx(transaction,
			"SELECT COUNT(*) FROM adempiere.AD_User u JOIN adempiere.AD_User_Roles ur ON ur.AD_User_ID=u.AD_User_ID "
				+ "JOIN adempiere.AD_Role r ON r.AD_Role_ID=ur.AD_Role_ID WHERE u.AD_User_ID=? AND r.AD_Role_ID=? "
				+ "AND r.AD_Client_ID=? AND u.AD_Client_ID IN (0,?) AND u.IsActive='Y' AND ur.IsActive='Y' AND r.IsActive='Y'",
			user, role, client, client) != 1)
			throw new SecurityException("La identidad no tiene asignado el rol de esta compañía.");
	}

	private static final class PersonalPreference extends MPreference
	{
		private static final long serialVersionUID = 1L;

		PersonalPreference(final Properties ctx, final int id, final String transaction)
		{
			super(ctx, id, transaction);
			// Forces client and org 0 whatever the context says, which is where find looks.
			setClientOrg(0, 0);
		}
	}
}
