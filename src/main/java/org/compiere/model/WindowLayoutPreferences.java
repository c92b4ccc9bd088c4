/*
 * Reads a user's window-layout column preference from AD_Preference and turns it into a column
 * count of 2 or 3. read falls back to TWO when there is no context, no user, no matching row or an
 * unknown value, and columns lets a window's own 2 or 3 setting win in advanced mode.
 */
package org.compiere.model;

import java.util.Properties;

import org.compiere.util.Env;

/**
 * User preference for the number of columns used in window layouts.
 *
 * Stored in AD_Preference.
 */
public final class WindowLayoutPreferences
{
	public static final String ATTRIBUTE = "WindowLayoutColumns";

	public enum Mode
	{
		AUTO("AUTO"),
		TWO("2"),
		THREE("3");

		private final String value;

		Mode(String value)
		{
			this.value = value;
		}

		String value()
		{
			return value;
		}
	}

	private WindowLayoutPreferences()
	{
	}

	public static Mode read(Properties ctx)
	{
		if (ctx == null || Env.getAD_User_ID(ctx) <= 0)
			return Mode.TWO;

		MPreference row = (MPreference) new Query(ctx, "AD_Preference",
				"AD_Client_ID=0 AND AD_Org_ID=0 AND AD_Window_ID IS NULL AND AD_User_ID=? AND Attribute=? AND IsActive='Y'",
				null)
				.setParameters(new Object[] { Env.getAD_User_ID(ctx), ATTRIBUTE })
				.firstOnly();
		if (row == null)
			return Mode.TWO;

		String value = row.getValue();
		// Matching is exact against each mode's stored string, so "3" yields THREE, but " 3" or
		// "auto" falls through to TWO.
		for (Mode mode : Mode.values())
		{
			// AUTO is treated as two columns
			if (mode.value.equals(value))
				return mode == Mode.AUTO ? Mode.TWO : mode;
		}
		return Mode.TWO;
	}

	/**
	 * Any mode other than TWO or THREE, including AUTO or null, gives 2.
	 */
	public static int columns(Mode mode, boolean advanced)
	{
		if (mode == Mode.TWO)
			return 2;
		if (mode == Mode.THREE)
			return 3;
		return 2;
	}

	public static int columns(Properties ctx, boolean advanced, Integer windowColumns)
	{
		// With advanced set and windowColumns 3, this returns 3 without a query, while
		// windowColumns 4 or advanced false uses the user's preference.
		if (advanced && windowColumns != null && (windowColumns == 2 || windowColumns == 3))
			return windowColumns;
		return columns(read(ctx), advanced);
	}
}
