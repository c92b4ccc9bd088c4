/*
 * Builds an unconnected HttpURLConnection from an MAJAPIAuthentication record. It joins the base
 * URL and path, puts API keys in the query string or in headers, sets the timeouts and JSON
 * headers, and adds the Authorization header for BASIC and BEARER. The caller then sends the
 * request, which opens the connection.
 */
package org.telnolia.integration;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.telnolia.domains.models.MAJAPIAuthentication;

/**
 * Opens HTTP connections for an external API authentication record (AJ_APIAuthentication): base
 * URL, timeout, content type and the credential of its authentication type.
 */
public final class AJAPIAuthenticationService {
	private AJAPIAuthenticationService() {
	}

	/**
	 * The path is appended to the base URL without its trailing slash. OAUTH adds nothing here: the
	 * caller sends its own Bearer token.
	 */
	public static HttpURLConnection openConnection(final MAJAPIAuthentication auth, final String path,
			final String method) throws IOException {
		String base = auth.getBaseURL() == null ? "" : auth.getBaseURL().trim();
		while (base.endsWith("/"))
			base = base.substring(0, base.length() - 1);
		String url = base + (path == null ? "" : path);
		final String authType = auth.getAuthType() == null ? "NONE" : auth.getAuthType();
		// Key location "Q" puts credentials in the query string; any other value leaves them for
		// headers.
		final boolean query = "Q".equals(auth.getAPIKeyLocation());
		if (query && ("APIKEY".equals(authType) || "APIUSER".equals(authType))) {
			final StringBuilder params = new StringBuilder();
			params.append(encode(auth.getAPIKeyName())).append('=').append(encode(auth.getAPIKey()));
			if ("APIUSER".equals(authType))
				params.append('&').append(encode(auth.getUserKeyName())).append('=').append(encode(auth.getUserKey()));
			// With APIUSER, key name k set to abc and user name u set to x, "/orders?page=2"
			// becomes "/orders?page=2&k=abc&u=x".
			url += (url.contains("?") ? "&" : "?") + params;
		}
		final HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
		connection.setRequestMethod(method);
		// Zero or negative timeouts fall back to 30000 ms, which is used for both connect and
		// read.
		final int timeout = auth.getTimeout() > 0 ? auth.getTimeout() : 30000;
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		connection.setRequestProperty("Accept", "application/json");
		if (auth.getContentType() != null && !auth.getContentType().isBlank())
			connection.setRequestProperty("Content-Type", auth.getContentType());
		switch (authType) {
		// The string user:password is encoded as UTF-8 bytes and then as Base64.
		case "BASIC" -> connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
				.encodeToString((auth.getUserName() + ":" + auth.getPassword()).getBytes(StandardCharsets.UTF_8)));
		case "BEARER" -> connection.setRequestProperty("Authorization", "Bearer " + auth.getAccessToken());
		case "APIKEY" -> {
			// In query mode the key is already in the URL, so no header is added.
			if (!query)
				connection.setRequestProperty(auth.getAPIKeyName(), auth.getAPIKey());
		}
		case "APIUSER" -> {
			if (!query) {
				connection.setRequestProperty(auth.getAPIKeyName(), auth.getAPIKey());
				connection.setRequestProperty(auth.getUserKeyName(), auth.getUserKey());
			}
		}
		// NONE, OAUTH and any unknown type add no credential here.
		default -> {
		}
		}
		return connection;
	}

	private static String encode(final String value) {
		return java.net.URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
	}
}
