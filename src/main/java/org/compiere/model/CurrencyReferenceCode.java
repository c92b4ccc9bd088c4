/*
 * Builds a SQL expression for the currency code under the given table alias, returning the literal
 * NULL when there is no role in the context or the role cannot read the currency table or its
 * ISO_Code column. An active, readable AJ_DisplayCode column is preferred when it exists.
 */
package org.compiere.model;

import java.util.Properties;

import org.compiere.util.Env;

/**
 * Builds the SQL expression for the operational currency reference code.
 */
public final class CurrencyReferenceCode
{
	private CurrencyReferenceCode()
	{
	}

	/** Returns a role-filtered SQL expression, or NULL when no safe source exists. */
	public static String sql(Properties ctx, String alias)
	{
		if (ctx == null || Env.getContext(ctx, "#AD_Role_ID").isEmpty())
			return "NULL";
		MRole role = MRole.getDefault(ctx, false);
		if (role == null || !role.isTableAccess(MCurrency.Table_ID, true))
			return "NULL";

		MTable currency = MTable.get(ctx, MCurrency.Table_ID);
		MColumn isoCode = currency.getColumn("ISO_Code");
		if (isoCode == null || !isoCode.isActive()
			|| !role.isColumnAccess(MCurrency.Table_ID,
				isoCode.getAD_Column_ID(), true))
			return "NULL";

		MColumn displayCode = currency.getColumn("AJ_DisplayCode");
		if (displayCode != null
			&& displayCode.isActive()
			&& role.isColumnAccess(MCurrency.Table_ID,
				displayCode.getAD_Column_ID(), true))
		{
			// With alias "c", a display code of "  " trims to '' and NULLIF turns it into NULL, so
			// c.ISO_Code is used.
			return "COALESCE(NULLIF(BTRIM(" + alias + ".AJ_DisplayCode),''),"
				+ alias + ".ISO_Code)";
		}

		return alias + ".ISO_Code";
	}
}
