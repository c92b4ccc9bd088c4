/*
 * Reads optional per-client preferences from `AJ_ClientPreference`, choosing a non-blank
 * organization row over the company row (`AD_Org_ID` 0). Each accessor turns the raw text into a
 * bounded result, using a fixed default when the value is absent.
 */
package org.compiere.model;

import java.util.Locale;
import java.util.Set;

import org.compiere.util.DB;

public final class ClientDefaultPreferences
{
	public static final String TABLE_NAME = "AJ_ClientPreference";
	public static final String DEFAULT_ORDER_CLONE_ASI_ACTION = "N";

	private ClientDefaultPreferences() {}

	public static String orderCloneAsiAction(int AD_Client_ID, int AD_Org_ID, String trxName)
	{
		String value = resolve("aj_ordercloneasiaction", AD_Client_ID, AD_Org_ID, trxName);
		// Any value other than "S" or "C", including null, becomes "N".
		return "S".equals(value) || "C".equals(value) ? value : "N";
	}

	public static int orderConsumptionChargeId(int AD_Client_ID, int AD_Org_ID, String trxName)
	{
		String value = resolve("aj_orderconsumptioncharge_id", AD_Client_ID, AD_Org_ID, trxName);
		// An absent value gives 0. A non-numeric value makes `parseInt` throw
		// `NumberFormatException`.
		return value == null ? 0 : Integer.parseInt(value);
	}

	public static boolean requiresOrderReadyForProduction(int AD_Client_ID, int AD_Org_ID, String trxName) {
		return "Y".equals(resolve("aj_requirereadyforproduction", AD_Client_ID, AD_Org_ID, trxName));
	}

	public static boolean estimatesProductionCost(int AD_Client_ID, int AD_Org_ID, String trxName) {
		return "Y".equals(resolve("isestimateproductioncost", AD_Client_ID, AD_Org_ID, trxName));
	}

	/**
	 * The lookup runs with a null transaction name. The result is lowercased and accepted only if
	 * it is in `legacyFormats`.
	 */
	public static String reportExportFormat(int AD_Client_ID, int AD_Org_ID, Set<String> legacyFormats)
	{
		String defaultColumn = "aj_defaultexportformat";
		String configured = resolve(defaultColumn, AD_Client_ID, AD_Org_ID, null);
		if (configured == null)
			return null;
		String format = configured.toLowerCase(Locale.ROOT);
		if (legacyFormats.contains(format))
			return format;
		// When the organization's value is not an accepted format, the company-level value is
		// tried. Example: an organization value of "CSV2" is rejected, and a company value of
		// "CSV" then returns "csv" if "csv" is in the set.
		if (AD_Org_ID <= 0)
			return null;
		String company = resolve(defaultColumn, AD_Client_ID, 0, null);
		format = company == null ? null : company.toLowerCase(Locale.ROOT);
		return format != null && legacyFormats.contains(format) ? format : null;
	}

	private static String resolve(String column, int AD_Client_ID, int AD_Org_ID, String trxName)
	{
		// `to_jsonb(cfg)->>column` reads the column by name as text, so an absent column yields
		// null instead of an SQL error. Repeating the blank filter in `WHERE` keeps a blank
		// organization row from hiding the company value. `AD_Org_ID DESC` ranks the organization
		// row first, with ties going to the lowest ID.
		String sql = "SELECT NULLIF(BTRIM(to_jsonb(cfg)->>CAST(? AS text)), '') "
			+ "AS preference FROM adempiere." + TABLE_NAME
			+ " cfg WHERE AD_Client_ID=? AND AD_Org_ID IN (0, ?) AND IsActive='Y' "
			+ "AND NULLIF(BTRIM(to_jsonb(cfg)->>CAST(? AS text)), '') IS NOT NULL "
			+ "ORDER BY AD_Org_ID DESC, " + TABLE_NAME + "_ID LIMIT 1";
		return DB.getSQLValueStringEx(trxName, sql, column, AD_Client_ID, AD_Org_ID, column);
	}
}
