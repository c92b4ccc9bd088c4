/*
 * Reads per-client UI flags from the client customization table and checks the configured ZK10
 * endpoint and ZK version strings.
 */
package org.compiere.model;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Properties;

import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Resolves client-owned Eureka UI behavior stored in the database.
 */
public final class EurekaClientUiPolicy {
	private EurekaClientUiPolicy() {
	}

	/**
	 * Returns the client's setting for forcing ZK10.
	 *
	 * @param ctx Context containing {@code #AD_Client_ID}
	 * @return {@code true} when ZK10 is forced for the client
	 */
	public static boolean forceZk10(Properties ctx) {
		return flag(ctx, "isforcezk10", "N");
	}

	/**
	 * Returns the client's configured desktop menu behavior.
	 *
	 * @param ctx Context containing {@code #AD_Client_ID}
	 * @return {@code true} when the desktop menu collapses automatically
	 */
	public static boolean autoCollapseMenu(Properties ctx) {
		return flag(ctx, "isautocollapsemenu", "Y");
	}

	private static boolean flag(Properties ctx, String column, String fallback) {
		// With no client in the context no query runs, so forceZk10 yields false and
		// autoCollapseMenu yields true.
		if(ctx == null || !ctx.containsKey("#AD_Client_ID"))
			return "Y".equals(fallback);
		// to_jsonb lets the column name be bound as a parameter. A missing active
		// organization-zero row, a missing column or a null value all fall back through COALESCE.
		// Only an exact "Y" counts as true.
		String value = DB.getSQLValueStringEx(null,
			"SELECT COALESCE((SELECT to_jsonb(c)->>? "
				+ "FROM adempiere.AJ_ClientCustomization c "
				+ "WHERE c.AD_Client_ID=? AND c.AD_Org_ID=0 AND c.IsActive='Y'),?)",
			column, Env.getAD_Client_ID(ctx), fallback);
		return "Y".equals(value);
	}

	/**
	 * Validates the configured ZK10 runtime endpoint.
	 *
	 * <p>Only HTTPS is accepted, except plain HTTP on loopback hosts. Endpoints with user info are
	 * rejected.</p>
	 *
	 * @return ASCII form of the endpoint or {@code null} when no acceptable endpoint is configured
	 */
	public static String zk10Url() {
		// The system property takes precedence, and the environment variable serves as its
		// default.
		String raw = System.getProperty("eureka.zk10.url", System.getenv("EUREKA_ZK10_URL"));
		if (raw == null || raw.trim().isEmpty())
			return null;
		try {
			URI uri = new URI(raw.trim());
			String host = uri.getHost();
			// getHost returns IPv6 literals with brackets, so both the bracketed and plain forms
			// are accepted.
			boolean loopback = "localhost".equalsIgnoreCase(host)
					|| "127.0.0.1".equals(host)
					|| "[::1]".equals(host)
					|| "::1".equals(host);
			// Relative or opaque URIs have no host and are rejected, as are URIs that carry user
			// info.
			if (host == null || uri.getUserInfo() != null)
				return null;
			// Example: "http" to localhost passes, while "http" to any other host or a non-web
			// scheme returns null.
			if (!"https".equalsIgnoreCase(uri.getScheme()) && !(loopback && "http".equalsIgnoreCase(uri.getScheme())))
				return null;
			return uri.toASCIIString();
		} catch (URISyntaxException invalid) {
			return null;
		}
	}

	/**
	 * Determines whether a ZK version string denotes a runtime before ZK 10.
	 *
	 * @param zkVersion ZK runtime version
	 * @return {@code true} when the major version is below 10
	 * @throws IllegalArgumentException When the version cannot be identified
	 */
	public static boolean isLegacyRuntime(String zkVersion) {
		// Needs leading digits, optionally followed by a dot and anything. "10.0.1" gives major
		// 10, which is not legacy, and "9.6" gives true. "10-beta" throws, and so does a major too
		// large for int, through NumberFormatException.
		if (zkVersion == null || !zkVersion.matches("[0-9]+(?:\\..*)?"))
			throw new IllegalArgumentException("No se pudo identificar la versi\u00f3n de ZK.");
		return Integer.parseInt(zkVersion.split("\\.")[0]) < 10;
	}
}
