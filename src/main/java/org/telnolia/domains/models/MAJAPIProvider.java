/*
 * Wraps the system-wide API provider record with lookup and save rules. getByValue finds an active
 * client-0 provider by search key regardless of case. beforeSave rejects non-system records, trims
 * and uppercases the coded fields and fills a default timeout, then checks the API key defaults
 * through validateAuthenticationDefaults. The static helpers trimToNull, upper and
 * normalizeBaseURL do all the text cleanup.
 */
package org.telnolia.domains.models;

import java.sql.ResultSet;
import java.util.Locale;
import java.util.Properties;

import org.compiere.util.DB;
import org.compiere.util.Util;

/**
 * System-level API provider definition with normalized defaults.
 */
public class MAJAPIProvider extends X_AJ_APIProvider
{
	private static final long serialVersionUID = 20260814L;

	/**
	 * Stored by beforeSave when DefaultTimeout is zero or negative, so an unset column, which
	 * reads as 0, is saved as 30000.
	 */
	private static final int DEFAULT_TIMEOUT_MILLIS = 30000;

	public MAJAPIProvider(Properties ctx, int AJ_APIProvider_ID, String trxName)
	{
		super(ctx, AJ_APIProvider_ID, trxName);
	}

	public MAJAPIProvider(Properties ctx, ResultSet rs, String trxName)
	{
		super(ctx, rs, trxName);
	}

	public static MAJAPIProvider getByValue(Properties ctx, String value, String trxName)
	{
		// Blank or null input returns null before any query runs. Otherwise the key is uppercased
		// with Locale.ROOT and matched against UPPER(Value), so " rest " and "REST" find the same
		// row, and among duplicates the lowest ID wins.
		String normalizedValue = trimToNull(value);
		if (normalizedValue == null)
		{
			return null;
		}
		int providerId = DB.getSQLValueEx(trxName,
				"SELECT AJ_APIProvider_ID FROM AJ_APIProvider WHERE AD_Client_ID=0 AND IsActive='Y' AND UPPER(Value)=? ORDER BY AJ_APIProvider_ID LIMIT 1",
				normalizedValue.toUpperCase(Locale.ROOT));
		// A non-positive result means no row matched, so this returns null rather than building a
		// record with ID 0.
		return providerId > 0 ? new MAJAPIProvider(ctx, providerId, trxName) : null;
	}

	@Override
	protected boolean beforeSave(boolean newRecord)
	{
		// Any client or organization other than 0 aborts the save with a logged error.
		if (getAD_Client_ID() != 0 || getAD_Org_ID() != 0)
		{
			log.saveError("Error", "Los proveedores de API deben pertenecer al sistema (cliente y organizaci\u00f3n 0).");
			return false;
		}
		String value = trimToNull(getValue());
		String name = trimToNull(getName());
		String connectionType = upper(getConnectionType());
		String authType = upper(getAuthType());
		if (value == null || name == null || connectionType == null || authType == null)
		{
			log.saveError("Error", "C\u00f3digo, nombre, tipo de conexi\u00f3n y autenticaci\u00f3n son obligatorios.");
			return false;
		}
		// Normalized values are written back before validation, so validateAuthenticationDefaults
		// sees " apikey " as "APIKEY" and a location "h" as "H" when it compares them with the
		// list constants.
		setValue(value.toUpperCase(Locale.ROOT));
		setName(name);
		setConnectionType(connectionType);
		setAuthType(authType);
		setDefaultBaseURL(normalizeBaseURL(getDefaultBaseURL()));
		setDefaultAPIKeyName(trimToNull(getDefaultAPIKeyName()));
		setDefaultUserKeyName(trimToNull(getDefaultUserKeyName()));
		setDefaultAPIKeyLocation(upper(getDefaultAPIKeyLocation()));
		setDefaultContentType(trimToNull(getDefaultContentType()));
		if (getDefaultTimeout() <= 0)
		{
			setDefaultTimeout(DEFAULT_TIMEOUT_MILLIS);
		}
		String defaultsError = validateAuthenticationDefaults();
		if (defaultsError != null)
		{
			log.saveError("Error", defaultsError);
			return false;
		}
		return true;
	}

	private String validateAuthenticationDefaults()
	{
		// Only the two key-based auth types need key defaults, and every other type passes without
		// further checks.
		if (!AUTHTYPE_APIKey.equals(getAuthType()) && !AUTHTYPE_APIKeyAndUserKey.equals(getAuthType()))
		{
			return null;
		}
		if (trimToNull(getDefaultAPIKeyName()) == null)
		{
			return "El nombre predeterminado de la API key es obligatorio.";
		}
		if (!DEFAULTAPIKEYLOCATION_Header.equals(getDefaultAPIKeyLocation())
				&& !DEFAULTAPIKEYLOCATION_Query.equals(getDefaultAPIKeyLocation()))
		{
			return "La ubicaci\u00f3n predeterminada debe ser Header o Query.";
		}
		if (AUTHTYPE_APIKeyAndUserKey.equals(getAuthType()) && trimToNull(getDefaultUserKeyName()) == null)
		{
			return "El nombre predeterminado de la clave de usuario es obligatorio.";
		}
		return null;
	}

	public static String normalizeBaseURL(String value)
	{
		String normalized = trimToNull(value);
		if (normalized == null)
		{
			return null;
		}
		// Removes every trailing slash after trimming, so " /api/v1// " becomes "/api/v1". Input
		// made only of slashes ends as an empty string, not null.
		while (normalized.endsWith("/"))
		{
			normalized = normalized.substring(0, normalized.length() - 1);
		}
		return normalized;
	}

	public static String trimToNull(String value)
	{
		// Util.isEmpty with true treats whitespace-only text as empty, so "   " and null both give
		// null, and any other text comes back trimmed.
		if (Util.isEmpty(value, true))
		{
			return null;
		}
		return value.trim();
	}

	private static String upper(String value)
	{
		String normalized = trimToNull(value);
		// Locale.ROOT keeps uppercasing independent of the JVM default locale, so the codes match
		// the constants on any server.
		return normalized == null ? null : normalized.toUpperCase(Locale.ROOT);
	}
}
