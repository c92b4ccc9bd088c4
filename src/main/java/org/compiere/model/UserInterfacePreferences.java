/*
 * Stores a user's interface preferences as preference rows under client and organization zero,
 * with no window, and reads back one of them, the product and warehouse collapse flag. The public
 * save overloads open their own transaction through saveAtomically, while the package-private ones
 * write into a transaction the caller already holds. Every path ends in the private save, which
 * validates the arguments, then snapshots and locks the user's identity. It then writes each
 * attribute through saveValue, writes the theme and advanced settings, and checks the identity
 * once more. A failure at any step throws, leaving the rollback to saveAtomically or to the
 * caller.
 */
package org.compiere.model;

import java.util.Arrays;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

/**
 * Saves the per-user interface preferences in a single transaction.
 */
public final class UserInterfacePreferences
{
	/**
	 * Attribute names of the stored rows; isProductWarehouseCollapsed and saveValue must use the
	 * same text, or a read will not find what was written.
	 */
	private static final String AUTO_COMMIT = "AutoCommit";
	private static final String AUTO_NEW = "AutoNew";
	private static final String TAB_PLACEMENT = "WindowTabPlacement";
	private static final String TAB_COLLAPSIBLE = "WindowTabCollapsible";
	private static final String PRODUCT_WAREHOUSE_COLLAPSED = "ProductInfoWarehouseCollapsed";

	private UserInterfacePreferences()
	{
	}

	/**
	 * Current Product & Warehouse disclosure memory. A missing preference defaults to
	 * collapsed; otherwise only "Y" means collapsed.
	 */
	public static boolean isProductWarehouseCollapsed(Properties ctx)
	{
		// Without a context or a logged-in user (ID zero or below) there is no row to look up, so
		// the collapsed default is returned.
		if (ctx == null || Env.getAD_User_ID(ctx) <= 0)
			return true;
		// Runs outside any transaction and ignores inactive rows, so a row that exists but is
		// inactive also yields collapsed.
		MPreference preference = new Query(ctx, MPreference.Table_Name,
				"AD_Client_ID=0 AND AD_Org_ID=0 AND AD_Window_ID IS NULL "
				+ "AND AD_User_ID=? AND Attribute=? AND IsActive='Y'", null)
				.setParameters(Env.getAD_User_ID(ctx), PRODUCT_WAREHOUSE_COLLAPSED)
				.firstOnly();
		return preference == null || "Y".equals(preference.getValue());
	}

	public static void save(Properties ctx,
		boolean autoCommit, boolean autoNew, String tabPlacement, boolean tabCollapsible,
		String theme, boolean advancedUI)
	{
		// Reads the stored window layout and writes it back unchanged, and passes no collapse
		// flag, so that attribute keeps its current row.
		save(ctx, autoCommit, autoNew, tabPlacement, tabCollapsible, theme, advancedUI,
			WindowLayoutPreferences.read(ctx));
	}

	public static void save(Properties ctx,
		boolean autoCommit, boolean autoNew, String tabPlacement, boolean tabCollapsible,
		String theme, boolean advancedUI, WindowLayoutPreferences.Mode windowLayout)
	{
		// The null collapse flag tells the private save to skip that attribute entirely.
		saveAtomically(ctx, autoCommit, autoNew, tabPlacement, tabCollapsible, theme,
			advancedUI, windowLayout, null);
	}

	public static void save(Properties ctx,
		boolean autoCommit, boolean autoNew, String tabPlacement, boolean tabCollapsible,
		String theme, boolean advancedUI, WindowLayoutPreferences.Mode windowLayout,
		boolean productWarehouseCollapsed)
	{
		saveAtomically(ctx, autoCommit, autoNew, tabPlacement, tabCollapsible, theme,
			advancedUI, windowLayout, productWarehouseCollapsed);
	}

	/**
	 * Saves in an own transaction that is committed on success and rolled back on any
	 * failure.
	 */
	private static void saveAtomically(Properties ctx,
		boolean autoCommit, boolean autoNew, String tabPlacement, boolean tabCollapsible,
		String theme, boolean advancedUI, WindowLayoutPreferences.Mode windowLayout,
		Boolean productWarehouseCollapsed)
	{
		// A new, uniquely named transaction per call, so all writes of one save commit or roll
		// back together.
		String trxName = Trx.createTrxName("UserInterfacePreferences");
		Trx trx = Trx.get(trxName, true);
		try
		{
			save(ctx, autoCommit, autoNew, tabPlacement, tabCollapsible, theme,
				advancedUI, windowLayout, productWarehouseCollapsed, trxName);
			// A false return is turned into an exception so the catch below rolls back.
			if (!trx.commit(true))
				throw new AdempiereException("No se pudieron confirmar las preferencias.");
		}
		catch (RuntimeException exception)
		{
			// Validation, security and save failures are runtime exceptions and are rethrown
			// unchanged after the rollback.
			trx.rollback();
			throw exception;
		}
		catch (Exception exception)
		{
			// Checked exceptions are wrapped after the rollback, so callers only ever receive
			// runtime exceptions.
			trx.rollback();
			throw new AdempiereException("No se pudieron guardar las preferencias.", exception);
		}
		finally
		{
			// Runs on every path, after the commit or the rollback.
			trx.close();
		}
	}

	/**
	 * Caller-owned transaction: nothing in these overloads commits or rolls back, and the stored
	 * window layout is written back as read.
	 */
	static void save(Properties ctx,
		boolean autoCommit, boolean autoNew, String tabPlacement, boolean tabCollapsible,
		String theme, boolean advancedUI, String trxName)
	{
		save(ctx, autoCommit, autoNew, tabPlacement, tabCollapsible, theme, advancedUI,
			WindowLayoutPreferences.read(ctx), trxName);
	}

	static void save(Properties ctx,
		boolean autoCommit, boolean autoNew, String tabPlacement, boolean tabCollapsible,
		String theme, boolean advancedUI, WindowLayoutPreferences.Mode windowLayout,
		String trxName)
	{
		save(ctx, autoCommit, autoNew, tabPlacement, tabCollapsible, theme, advancedUI,
			windowLayout, null, trxName);
	}

	private static void save(Properties ctx,
		boolean autoCommit, boolean autoNew, String tabPlacement, boolean tabCollapsible,
		String theme, boolean advancedUI, WindowLayoutPreferences.Mode windowLayout,
		Boolean productWarehouseCollapsed, String trxName)
	{
		// Checks are exact and case-sensitive, so "left", a null placement or a null theme all
		// fail; every check runs before any lock or write.
		if (!Arrays.asList("Left", "Right").contains(tabPlacement))
			throw new IllegalArgumentException("Ubicaci\u00f3n de pesta\u00f1as inv\u00e1lida.");
		if (!Arrays.asList("light", "dark").contains(theme))
			throw new IllegalArgumentException("Tema inv\u00e1lido.");
		if (windowLayout == null)
			throw new IllegalArgumentException("Preferencia de columnas inv\u00e1lida.");
		// The transaction must already exist, since Trx.get with false does not create one.
		if (trxName == null || Trx.get(trxName, false) == null)
			throw new IllegalArgumentException("Se requiere una transacci\u00f3n activa.");

		Identity identity = authorizeAndSnapshot(ctx, trxName);
		// The client setting is read inside the transaction. Enabling advanced windows is refused
		// when the client does not have them, while this check never refuses turning them off.
		boolean currentAdvancedUI = MClientCustomization.isAdvancedUIEnabled(ctx, trxName);
		if (advancedUI && !currentAdvancedUI)
			throw new SecurityException("Esta compa\u00f1\u00eda no tiene habilitadas las ventanas avanzadas.");
		// All grouped writes must observe the same snapshot; the identity is revalidated
		// before every write.
		saveValue(ctx, identity, AUTO_COMMIT, autoCommit ? "Y" : "N", trxName);
		saveValue(ctx, identity, AUTO_NEW, autoNew ? "Y" : "N", trxName);
		saveValue(ctx, identity, TAB_PLACEMENT, tabPlacement, trxName);
		saveValue(ctx, identity, TAB_COLLAPSIBLE, tabCollapsible ? "Y" : "N", trxName);
		if (productWarehouseCollapsed != null)
			saveValue(ctx, identity, PRODUCT_WAREHOUSE_COLLAPSED,
				productWarehouseCollapsed.booleanValue() ? "Y" : "N", trxName);
		saveValue(ctx, identity, "WindowLayoutColumns", windowLayout.value(), trxName);
		// Theme and advanced settings are written by other classes and skip the per-write identity
		// check; the check after them covers those writes.
		PersonalUIPreferences.saveTheme(ctx, theme, trxName);
		// Advanced preferences are only written when requested or already enabled.
		if (advancedUI || currentAdvancedUI)
			AdvancedUIPreferences.save(ctx, advancedUI, trxName);
		// A session change during the theme or advanced writes still aborts before any commit.
		verifyIdentity(ctx, identity);
	}

	private static void saveValue(Properties ctx, Identity identity,
		String attribute, String value, String trxName)
	{
		verifyIdentity(ctx, identity);
		// Reuse the existing unscoped row (active first) so no duplicate is created.
		MPreference current = new Query(ctx, MPreference.Table_Name,
			"AD_Client_ID=0 AND AD_Org_ID=0 AND AD_Window_ID IS NULL "
			+ "AND AD_User_ID=? AND Attribute=?", trxName)
			.setParameters(identity.userId, attribute)
			.setOrderBy("IsActive DESC, AD_Preference_ID")
			.firstOnly();
		// The lookup also finds inactive rows. With an inactive row 100 and an active row 120,
		// IsActive DESC puts 'Y' first, so row 120 is updated and only it; with no row, ID 0
		// builds a new one.
		PersonalPreference preference = new PersonalPreference(ctx,
			current == null ? 0 : current.get_ID(), trxName);
		preference.setAD_User_ID(identity.userId);
		preference.setAttribute(attribute);
		preference.setValue(value);
		// Reactivates a reused inactive row so that reads, which filter on IsActive, see the new
		// value.
		preference.setIsActive(true);
		// saveEx throws on failure, which stops the remaining writes of the save.
		preference.saveEx();
	}

	private static Identity authorizeAndSnapshot(Properties ctx, String trxName)
	{
		// The three keys must be present in the context; their values are checked next.
		if (ctx == null || !ctx.containsKey("#AD_Client_ID") || !ctx.containsKey("#AD_Role_ID")
			|| !ctx.containsKey("#AD_User_ID"))
			throw new SecurityException("Falta la identidad autenticada.");

		Identity identity = new Identity(Env.getAD_User_ID(ctx), Env.getAD_Role_ID(ctx),
			Env.getAD_Client_ID(ctx));
		// The user must be positive, while role and client zero are accepted.
		if (identity.userId <= 0 || identity.roleId < 0 || identity.clientId < 0)
			throw new SecurityException("Identidad inválida.");
		// Authorization runs before the lock. The FOR UPDATE select then holds the user's AD_User
		// row until commit or rollback, so two saves for the same user run one after the other.
		AdvancedUIPreferences.authorize(ctx, trxName);
		// Lock the user row for the rest of the transaction.
		DB.getSQLValueEx(trxName,
			"SELECT AD_User_ID FROM adempiere.AD_User WHERE AD_User_ID=? FOR UPDATE",
			identity.userId);
		// Acquiring the lock may have waited, so the identity is compared again before any write.
		verifyIdentity(ctx, identity);
		return identity;
	}

	private static void verifyIdentity(Properties ctx, Identity identity)
	{
		// Compares the live context with the snapshot; a different user, role or client raises,
		// and saveAtomically then rolls back.
		if (Env.getAD_User_ID(ctx) != identity.userId
			|| Env.getAD_Role_ID(ctx) != identity.roleId
			|| Env.getAD_Client_ID(ctx) != identity.clientId)
			throw new SecurityException("La identidad de la sesión cambió durante el guardado.");
	}

	/**
	 * Immutable snapshot of user, role and client, taken once per save.
	 */
	private static final class Identity
	{
		private final int userId;
		private final int roleId;
		private final int clientId;

		private Identity(int userId, int roleId, int clientId)
		{
			this.userId = userId;
			this.roleId = roleId;
			this.clientId = clientId;
		}
	}

	/**
	 * Preference row always stored under client and organization zero.
	 */
	private static final class PersonalPreference extends MPreference
	{
		private static final long serialVersionUID = 1L;

		private PersonalPreference(Properties ctx, int id, String trxName)
		{
			super(ctx, id, trxName);
			// Applies to both new and loaded rows, matching the AD_Client_ID=0 AND AD_Org_ID=0
			// filter of both lookups.
			setClientOrg(0, 0);
		}
	}
}
