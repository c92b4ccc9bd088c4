/*
 * Returns a SQL fragment that callers embed in their queries to show a business partner's name. It
 * becomes the literal NULL when the context has no role or the role cannot read the table or the
 * Name column.
 */
package org.compiere.model;

import java.util.Properties;

import org.compiere.util.Env;

/**
 * Supplies the SQL expression that exposes the commercial reference name of a
 * business partner, respecting the current role's access.
 */
public final class BusinessPartnerReferenceName
{
	private BusinessPartnerReferenceName() {}

	/** Returns the SQL expression for the reference name, or NULL without name access. */
	public static String sql(Properties ctx, String alias)
	{
		if (ctx == null || Env.getContext(ctx, "#AD_Role_ID").isEmpty()) return "NULL";
		MRole role = MRole.getDefault(ctx, false);
		boolean nameAccess = role != null
			&& role.isTableAccess(MBPartner.Table_ID, true)
			&& role.isColumnAccess(MBPartner.Table_ID,
				MColumn.getColumn_ID("C_BPartner", "Name"), true);
		// Name2 counts only when Name is readable too, so Name2 access alone still yields NULL.
		boolean fantasyAccess = nameAccess && role.isColumnAccess(MBPartner.Table_ID,
			MColumn.getColumn_ID("C_BPartner", "Name2"), true);
		if (!nameAccess) return "NULL";
		// When Name2 is blank after trimming, the expression falls back to Name; with alias bp the
		// result is COALESCE(NULLIF(BTRIM(bp.Name2),''),bp.Name).
		return fantasyAccess
			? "COALESCE(NULLIF(BTRIM(" + alias + ".Name2),'')," + alias + ".Name)"
			: alias + ".Name";
	}
}
