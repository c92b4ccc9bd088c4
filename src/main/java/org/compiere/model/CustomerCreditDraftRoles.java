/*
 * Holds chosen approver and editor role IDs for an unsaved credit configuration in the window
 * context, keyed by the configuration UUID. The value has the form "user:role:approvers;editors".
 * Screens call stage, selected, selectedEditors and discard. When the PO is saved, capturePending
 * must run before savePending. savePending finds the entry by key suffix, checks that the same
 * user and role staged it, and passes both lists to CustomerCreditService in the PO's transaction.
 */
package org.compiere.model;

import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.UUID;
import java.util.WeakHashMap;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.AdempiereUserError;
import org.compiere.util.Env;

/**
 * Stages selected credit approver and editor roles in the window context until the configuration is saved.
 */
public final class CustomerCreditDraftRoles
{
	private static final String KEY = "AJ_CreditDraftRoles_";
	/** PO instances with staged roles waiting to be saved. */
	private static final Map<PO, String> SAVING =
		Collections.synchronizedMap(new WeakHashMap<PO, String>());

	private CustomerCreditDraftRoles()
	{
	}

	/**
	 * Stores approver role identifiers selected by the actor, with no editors.
	 *
	 * @param uuid draft identity
	 * @param roles selected role identifiers
	 */
	public static void stage(Properties ctx, int windowNo, String uuid,
		int[] roles)
	{
		// Passing an empty editor array makes the stored value end in ";" with nothing after it.
		stage(ctx, windowNo, uuid, roles, new int[0]);
	}

	/**
	 * Stores approver and editor roles tagged with the current user and role.
	 *
	 * @param approvers selected approver role identifiers
	 * @param editors selected editor role identifiers
	 */
	public static void stage(Properties ctx, int windowNo, String uuid,
		int[] approvers, int[] editors)
	{
		// Rejects a malformed UUID before it becomes part of a context key; the parsed result is
		// not used.
		UUID.fromString(uuid);
		// Example: user 100, role 1000000, approvers {5,3,5} and no editors give
		// "100:1000000:3,5,;".
		String value = Env.getAD_User_ID(ctx) + ":" + Env.getAD_Role_ID(ctx)
			+ ":" + encode(approvers) + ";" + encode(editors);
		Env.setContext(ctx, windowNo, KEY + uuid, value);
	}

	/** Encodes role identifiers in a sorted, deduplicated form. */
	private static String encode(int[] roles)
	{
		// TreeSet sorts and drops duplicates, and every ID is followed by a comma; a null array
		// encodes as "", and any ID of 0 or below throws.
		TreeSet<Integer> selected = new TreeSet<Integer>();
		if (roles != null)
			for (int role : roles)
			{
				if (role <= 0)
					throw new AdempiereException("Rol de crédito inválido.");
				selected.add(role);
			}
		StringBuilder value = new StringBuilder();
		for (int role : selected)
			value.append(role).append(',');
		return value.toString();
	}

	public static int[] selected(Properties ctx, int windowNo, String uuid)
	{
		return parse(Env.getContext(ctx, windowNo, KEY + uuid));
	}

	/**
	 * Returns the staged editor roles.
	 *
	 * @param uuid draft identity
	 */
	public static int[] selectedEditors(Properties ctx, int windowNo, String uuid)
	{
		return parseSelection(Env.getContext(ctx, windowNo, KEY + uuid), true);
	}

	public static void discard(Properties ctx, int windowNo, String uuid)
	{
		if (uuid != null)
			Env.setContext(ctx, windowNo, KEY + uuid, (String)null);
	}

	/**
	 * Queues this PO when the context holds staged roles for its UUID.
	 */
	public static void capturePending(PO configuration)
	{
		// A PO already queued is left as it is, so repeated calls do not rescan the context.
		if (SAVING.containsKey(configuration))
			return;
		String uuid = configuration.get_ValueAsString("UUID");
		if (uuid == null || uuid.isEmpty())
			return;
		// Matching on the key suffix finds the entry whichever window staged it.
		String suffix = "|" + KEY + uuid;
		for (String key : configuration.getCtx().stringPropertyNames())
			if (key.endsWith(suffix))
			{
				SAVING.put(configuration, uuid);
				return;
			}
	}

	/**
	 * Persists the staged roles of a queued PO in its transaction.
	 * Throws when the staged roles belong to another user or role.
	 */
	public static void savePending(PO configuration)
	{
		String uuid = SAVING.get(configuration);
		if (uuid == null || uuid.isEmpty())
			return;

		Properties ctx = configuration.getCtx();
		String suffix = "|" + KEY + uuid;
		for (String key : ctx.stringPropertyNames())
			if (key.endsWith(suffix))
			{
				String value = ctx.getProperty(key);
				// The stored prefix must equal the current user and role; for example,
				// "100:1000000:..." staged but saved under role 1000001 throws.
				String actor = Env.getAD_User_ID(ctx) + ":"
					+ Env.getAD_Role_ID(ctx) + ":";
				if (value == null || !value.startsWith(actor))
					throw new AdempiereException(
						"El usuario o rol cambió; vuelva a seleccionar los roles de crédito.");
				try
				{
					CustomerCreditService.saveConfigurationMemberships(ctx,
						configuration.get_ID(), parse(value),
						parseSelection(value, true),
						configuration.get_TrxName());
				}
				catch (AdempiereUserError e)
				{
					// The user error is rethrown wrapped in an AdempiereException.
					throw new AdempiereException(e.getMessage(), e);
				}
				// The PO leaves the queue only after a successful save; if anything throws, it
				// stays queued.
				SAVING.remove(configuration);
				return;
			}
	}

	private static int[] parse(String value)
	{
		return parseSelection(value, false);
	}

	/**
	 * Parses approver-only or approver;editor selections.
	 *
	 * @param editors true to read the editor segment
	 */
	private static int[] parseSelection(String value, boolean editors)
	{
		if (value == null || value.isEmpty())
			return new int[0];
		// Skips past the second colon. For "100:1000000:3,5,;7,", ids becomes "3,5,;7,"; approvers
		// read "3,5," and editors read "7,". A value without ";" counts entirely as approvers.
		String ids = value.substring(value.indexOf(':',
			value.indexOf(':') + 1) + 1);
		int separator = ids.indexOf(';');
		ids = editors ? (separator < 0 ? "" : ids.substring(separator + 1))
			: (separator < 0 ? ids : ids.substring(0, separator));
		if (ids.isEmpty())
			return new int[0];
		// String.split drops the trailing empty token left by the final comma, so "3,5," yields
		// [3,5].
		String[] tokens = ids.split(",");
		int[] roles = new int[tokens.length];
		for (int i = 0; i < tokens.length; i++)
			roles[i] = Integer.parseInt(tokens[i]);
		return roles;
	}
}
