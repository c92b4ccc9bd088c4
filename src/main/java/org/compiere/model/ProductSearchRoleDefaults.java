/*
 * Finds which price-list version product search should use for the logged-in client, user and
 * role. The role's configured version is used only to find its price list. The version returned is
 * whichever version of that list is in effect at the given moment, so it may differ from the
 * configured one. Every lookup goes through the default role's table, record and access-SQL
 * checks. Any missing context, access or row yields zero rather than an exception. The shared date
 * filter is also public, so other queries can reuse the same rule for which version counts as
 * current.
 */
package org.compiere.model;

import java.sql.Timestamp;
import java.util.Properties;

import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Resolves the product search price-list defaults configured on the role.
 */
public final class ProductSearchRoleDefaults {
	/**
	 * Returns the configured version only when the role and the user are both active, belong to
	 * client 0 or the current client, and are linked by an active user-role row. The parameters
	 * bind as user, role, client, client.
	 */
	private static final String ROLE_DEFAULT_SQL =
		"SELECT r.AJ_ProductSearchPLV_ID FROM adempiere.AD_Role r "
			+ "JOIN adempiere.AD_User u ON u.AD_User_ID=? "
			+ "JOIN adempiere.AD_User_Roles ur ON ur.AD_Role_ID=r.AD_Role_ID "
			+ "WHERE r.AD_Role_ID=? AND r.AD_Client_ID IN (0,?) AND r.IsActive='Y' "
			+ "AND u.IsActive='Y' AND u.AD_Client_ID IN (0,?) "
			+ "AND ur.AD_User_ID=u.AD_User_ID AND ur.IsActive='Y'";

	private ProductSearchRoleDefaults() {
	}

	/** @return price-list version for the current context and time */
	public static int getPriceListVersion(Properties ctx) {
		// Uses the current moment as the validity date.
		return getPriceListVersion(ctx, new Timestamp(System.currentTimeMillis()));
	}

	/**
	 * @return the version effective at the date for the price list of the
	 *         role's configured version, or zero
	 */
	public static int getPriceListVersion(Properties ctx, Timestamp validAt) {
		if (ctx == null)
			return 0;
		int clientId = Env.getAD_Client_ID(ctx);
		int userId = Env.getAD_User_ID(ctx);
		int roleId = Env.getAD_Role_ID(ctx);
		if (clientId <= 0 || userId <= 0 || roleId <= 0)
			return 0; // requires client, user and role
		// With no transaction name, this lookup runs outside any transaction.
		int configured = DB.getSQLValueEx(null, ROLE_DEFAULT_SQL, userId, roleId,
			clientId, clientId);
		// Any non-positive result, meaning no version configured or no matching row, ends the
		// lookup with zero.
		if (configured <= 0)
			return 0;
		MRole role = MRole.getDefault(ctx, false);
		if (role == null)
			return 0;
		String readablePriceLists = role.addAccessSQL(
			"SELECT p.M_PriceList_ID FROM M_PriceList p WHERE p.IsActive='Y' "
				+ "AND p.AD_Client_ID IN (0,?)", "p", MRole.SQL_FULLYQUALIFIED, MRole.SQL_RO);
		// Maps the configured version to its price list only if that list shares the version's
		// client and appears in the role-readable active lists. This query returns a price-list
		// id, not a version id.
		String accessibleVersion = role.addAccessSQL(
			"SELECT p.M_PriceList_ID FROM M_PriceList_Version v "
				+ "JOIN M_PriceList p ON p.M_PriceList_ID=v.M_PriceList_ID "
				+ "WHERE v.M_PriceList_Version_ID=? AND v.AD_Client_ID IN (0,?) "
				+ "AND p.AD_Client_ID=v.AD_Client_ID "
				+ "AND p.M_PriceList_ID IN (" + readablePriceLists + ")",
			"v", MRole.SQL_FULLYQUALIFIED, MRole.SQL_RO);
		int configuredList = DB.getSQLValueEx(null, accessibleVersion, configured,
			clientId, clientId);
		// An unmatched price list arrives here as a non-positive id and is turned into zero by the
		// guard below.
		return getCurrentPriceListVersion(ctx, configuredList, validAt);
	}

	/**
	 * Returns the current version, using the newest effective validity date and
	 * then the highest version id when several versions are valid for the date.
	 *
	 * @return version id or zero when no active version is available
	 */
	public static int getCurrentPriceListVersion(Properties ctx, int priceListId, Timestamp validAt) {
		return getCurrentPriceListVersion(ctx, priceListId, validAt, null);
	}

	/**
	 * Returns the current version using an optional transaction.
	 *
	 * @return version id or zero when no active version is available
	 */
	public static int getCurrentPriceListVersion(Properties ctx, int priceListId, Timestamp validAt,
			String trxName) {
		if (priceListId <= 0 || validAt == null)
			return 0;
		MRole role = MRole.getDefault(ctx, false);
		// The role must be able to read both tables and this specific price list.
		if (role == null || !role.isTableAccess(MPriceList.Table_ID, true)
			|| !role.isTableAccess(MPriceListVersion.Table_ID, true)
			|| !role.isRecordAccess(MPriceList.Table_ID, priceListId, true))
			return 0;
		String sql = role.addAccessSQL("SELECT v.M_PriceList_Version_ID "
			+ "FROM M_PriceList_Version v WHERE v.M_PriceList_ID=? AND v.AD_Client_ID IN (0,?) AND "
			+ currentVersionFilter(ctx, "v", validAt), "v", MRole.SQL_FULLYQUALIFIED, MRole.SQL_RO);
		// Math.max turns a negative no-row result into zero.
		return Math.max(0, DB.getSQLValueEx(trxName, sql, priceListId, Env.getAD_Client_ID(ctx)));
	}

	/**
	 * @return SQL filter selecting versions currently valid for the date
	 */
	public static String currentVersionFilter(Properties ctx, String alias, Timestamp validAt) {
		// When access is missing, the filter returns "1=0", which matches no rows, so callers that
		// embed it get an empty result.
		MRole role = MRole.getDefault(ctx, false);
		if (role == null || !role.isTableAccess(MPriceList.Table_ID, true)
			|| !role.isTableAccess(MPriceListVersion.Table_ID, true))
			return "1=0";
		String readableList = role.addAccessSQL(
			"SELECT 1 FROM M_PriceList currentList WHERE currentList.M_PriceList_ID="
				+ alias + ".M_PriceList_ID AND currentList.AD_Client_ID=" + alias
				+ ".AD_Client_ID AND currentList.IsActive='Y'",
			"currentList", MRole.SQL_FULLYQUALIFIED, MRole.SQL_RO);
		// The date is embedded as a quoted literal cast to timestamp, not as a bound parameter, so
		// the filter can be pasted into any query.
		String date = DB.TO_STRING(validAt.toLocalDateTime().toString()) + "::timestamp";
		// Keeps an active version that is already valid at the date, on a readable active list,
		// when no other active valid version of the same list is newer. A null ValidFrom counts as
		// minus infinity. Two versions count as equal when both dates match or both are null, and
		// the higher id then wins. For example, if versions 10 and 11 share a ValidFrom, only 11
		// survives. A version valid only after the date is ignored.
		return alias + ".IsActive='Y' AND (" + alias + ".ValidFrom IS NULL OR "
			+ alias + ".ValidFrom<=" + date + ") AND EXISTS ("
			+ readableList + ") AND NOT EXISTS (SELECT 1 FROM M_PriceList_Version newer WHERE "
			+ "newer.M_PriceList_ID=" + alias + ".M_PriceList_ID AND newer.IsActive='Y' "
			+ "AND newer.AD_Client_ID=" + alias + ".AD_Client_ID "
			+ "AND (newer.ValidFrom IS NULL OR newer.ValidFrom<=" + date + ") "
			+ "AND (COALESCE(newer.ValidFrom,'-infinity'::timestamp) > "
			+ "COALESCE(" + alias + ".ValidFrom,'-infinity'::timestamp) OR "
			+ "(COALESCE(newer.ValidFrom=" + alias + ".ValidFrom, newer.ValidFrom IS NULL AND "
			+ alias + ".ValidFrom IS NULL) AND newer.M_PriceList_Version_ID>" + alias
			+ ".M_PriceList_Version_ID)))";
	}
}
