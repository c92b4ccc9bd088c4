/*
 * Runs the Shopify OAuth authorization-code flow and token refresh for hub connections. begin
 * checks the administrator and the connection, then returns a Pending holding a random state, the
 * authorize URL, a session stamp, the connection revision, a ten-minute expiry and a fingerprint
 * of the configured app. complete matches the callback against that Pending, checks its HMAC
 * signature, exchanges the code while holding a lease from HubOAuth and stores the tokens. refresh
 * returns stored credentials that still have more than a minute left; otherwise it re-reads them
 * under a lease and trades the refresh token. Both paths release the lease in a finally block.
 */
package org.telnolia.integration.hub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.telnolia.ai.AssistantSecurity;
import org.json.JSONException;
import org.json.JSONObject;

/** Shopify OAuth authorization and token refresh for hub connections. */
public final class HubShopifyOAuth {

	private HubShopifyOAuth() {
	}

	/** Why an install callback was refused; the caller shows one message per reason. */
	public enum RejectionReason { INVALID_REQUEST, STATE_MISMATCH, EXPIRED, APP_CHANGED, SHOP_MISMATCH }

	/** Refusal of an OAuth install callback, carrying its reason. */
	public static final class Rejection extends SecurityException {
		private static final long serialVersionUID = 1L;
		public final RejectionReason reason;

		public Rejection(RejectionReason reason) {
			super("La autorizaci\u00f3n Shopify fue rechazada: " + reason);
			this.reason = reason;
		}
	}

	static String setting(String key) {
		// A system property wins over an environment variable of the same name; when neither is
		// set the result is "", so callers check for blank or pattern mismatch.
		var value = System.getProperty(key, System.getenv(key));
		return value == null ? "" : value.trim();
	}

	public static String clientId() {
		var value = setting("EUREKA_SHOPIFY_CLIENT_ID");
		// Accepts 8 to 255 letters, digits, underscores or hyphens, so an empty or unset value
		// fails here.
		if (!value.matches("[A-Za-z0-9_-]{8,255}"))
			throw new IllegalStateException("Configura la aplicaci\u00f3n central Shopify en el servidor.");
		return value;
	}

	static String secret() {
		var value = setting("EUREKA_SHOPIFY_CLIENT_SECRET");
		if (value.isBlank() || value.length() > 4096)
			throw new IllegalStateException("Configura el secreto Shopify en el servidor.");
		return value;
	}

	static String callback() {
		var value = setting("EUREKA_SHOPIFY_CALLBACK_URL");
		var uri = org.telnolia.integration.hub.HubHttp.base(value, "REST");
		// The configured URL must end with the fixed callback route and carry no query string.
		if (!value.endsWith("/integrations/oauth/shopify/callback") || uri.getRawQuery() != null)
			throw new IllegalStateException("Configura el callback HTTPS Shopify del servidor.");
		return value;
	}

	/**
	 * Snapshot of one authorization attempt, which the caller must keep and hand back to complete
	 * unchanged.
	 */
	public static final class Pending {
		final Properties ctx;
		final int id;
		final int revision;
		final long expires;
		final String state;
		final String stamp;
		final String base;
		final String config;
		public final String url;

		Pending(Properties ctx, org.telnolia.integration.hub.HubTypes.Connection row, String state) {
			this.ctx = ctx;
			this.id = row.id;
			this.revision = row.revision;
			this.base = row.baseUrl;
			this.state = state;
			this.stamp = AssistantSecurity.authorizationStamp(ctx);
			// 600,000 ms gives the user ten minutes to return from Shopify.
			this.expires = System.currentTimeMillis() + 600_000;
			// Taken at begin and compared in complete, so changing the client id, secret or
			// callback in between voids the attempt.
			this.config = fingerprint();
			// The state is unpadded URL-safe Base64 (32 bytes become 43 characters), so it is
			// appended without encoding.
			this.url = base + "/admin/oauth/authorize?client_id="
					+ org.telnolia.integration.hub.HubHttp.encode(clientId())
					+ "&scope=read_orders&redirect_uri="
					+ org.telnolia.integration.hub.HubHttp.encode(callback()) + "&state=" + state;
		}
	}

	public static Pending begin(Properties ctx, int id) {
		org.telnolia.integration.hub.HubPolicy.requireAdministrator(ctx);
		var row = new org.telnolia.integration.hub.HubService().get(ctx, id, false);
		require(row);
		// The connection's stored username must already hold the configured client id.
		if (!clientId().equals(row.username))
			throw new IllegalArgumentException(
					"Guarda la conexi\u00f3n para vincular la aplicaci\u00f3n central configurada.");
		org.telnolia.integration.hub.HubService.requireCredential(ctx, row, true);
		var bytes = new byte[32];
		new SecureRandom().nextBytes(bytes);
		return new Pending(ctx, row, Base64.getUrlEncoder().withoutPadding().encodeToString(bytes));
	}

	public static void complete(Pending pending, Map<String, String> parameters) {
		complete(pending, parameters, org.telnolia.integration.hub.HubShopify::post);
	}

	static void complete(Pending pending, Map<String, String> parameters,
			org.telnolia.integration.hub.HubShopify.Transport transport) {
		// equal returns false for a missing state parameter, so an absent state fails like a wrong
		// one.
		if (pending == null || pending.expires < System.currentTimeMillis()
				|| !equal(pending.state, parameters.get("state")) || !pending.config.equals(fingerprint()))
			throw new SecurityException("La autorizaci\u00f3n expir\u00f3 o cambi\u00f3.");
		// Runs after the state check; it also throws if the secret is not configured.
		verifyCallback(parameters, secret());
		// The shop parameter must equal the host of the stored base URL exactly.
		if (!org.telnolia.integration.hub.HubHttp.base(pending.base, "SHOPIFY").getHost()
				.equals(parameters.get("shop")))
			throw new SecurityException("La autorizaci\u00f3n pertenece a otra tienda.");
		var code = parameters.get("code");
		if (code == null || code.isBlank() || code.length() > 4096)
			throw new SecurityException("C\u00f3digo OAuth inv\u00e1lido.");
		var ctx = pending.ctx;
		org.telnolia.integration.hub.HubPolicy.requireAdministrator(ctx);
		// The session's authorization stamp must still be the one captured at begin.
		if (!pending.stamp.equals(AssistantSecurity.authorizationStamp(ctx)))
			throw new SecurityException("La sesi\u00f3n cambi\u00f3.");
		var row = new org.telnolia.integration.hub.HubService().get(ctx, pending.id, false);
		require(row);
		if (row.revision != pending.revision || !row.baseUrl.equals(pending.base))
			throw new SecurityException("La conexi\u00f3n cambi\u00f3.");
		// The lease is claimed before the network call and released in finally whatever happens.
		var lease = org.telnolia.integration.hub.HubOAuth.claim(ctx, row);
		try {
			var request = new JSONObject().put("client_id", clientId())
					.put("client_secret", secret())
					.put("code", code)
					.put("expiring", 1);
			var tokens = exchange(row, request, transport);
			// Rechecked after the exchange because the session or configuration may have changed
			// during the request.
			if (!pending.stamp.equals(AssistantSecurity.authorizationStamp(ctx))
					|| !pending.config.equals(fingerprint()))
				throw new SecurityException("La sesi\u00f3n o aplicaci\u00f3n cambi\u00f3.");
			org.telnolia.integration.hub.HubPolicy.requireAdministrator(ctx);
			org.telnolia.integration.hub.HubOAuth.store(ctx, row, lease, tokens, "AUTHORIZE");
		} catch (IOException e) {
			throw new IllegalStateException(
					"No se pudo autorizar Shopify. Vuelve a autorizar la tienda.");
		} finally {
			org.telnolia.integration.hub.HubOAuth.release(row, lease);
		}
	}

	static org.telnolia.domains.models.MAJAPIAuthentication refresh(Properties ctx,
			org.telnolia.integration.hub.HubTypes.Connection row) throws IOException {
		return refresh(ctx, row, org.telnolia.integration.hub.HubShopify::post);
	}

	static org.telnolia.domains.models.MAJAPIAuthentication refresh(Properties ctx,
			org.telnolia.integration.hub.HubTypes.Connection row,
			org.telnolia.integration.hub.HubShopify.Transport transport) throws IOException {
		require(row);
		var auth = org.telnolia.integration.hub.HubService.requireCredential(ctx, row, false);
		if (!clientId().equals(auth.getUserName()))
			throw new IllegalStateException("La aplicación cambió; vuelve a autorizar Shopify.");
		// A still-valid token is returned without claiming a lease.
		if (valid(auth))
			return auth;
		if (auth.getUserKey() == null || auth.getUserKey().isBlank())
			throw new IllegalStateException("Autoriza la tienda Shopify.");
		var config = fingerprint();
		var lease = org.telnolia.integration.hub.HubOAuth.claim(ctx, row);
		try {
			// Re-read under the lease so that a refresh finished by another caller meanwhile is
			// reused instead of repeated.
			auth = org.telnolia.integration.hub.HubService.requireCredential(ctx, row, false);
			if (valid(auth))
				return auth;
			var request = new JSONObject().put("grant_type", "refresh_token")
					.put("client_id", clientId())
					.put("client_secret", secret())
					.put("refresh_token", auth.getUserKey());
			var tokens = exchange(row, request, transport);
			if (!config.equals(fingerprint()))
				throw new IllegalStateException("La aplicación cambió durante la renovación.");
			new org.telnolia.integration.hub.HubService().get(ctx, row.id, false);
			org.telnolia.integration.hub.HubOAuth.store(ctx, row, lease, tokens, "REFRESH");
			return org.telnolia.integration.hub.HubService.requireCredential(ctx, row, false);
		} catch (IOException | IllegalStateException e) {
			org.telnolia.integration.hub.HubOAuth.invalidate(ctx, row, lease);
			throw e;
		} finally {
			org.telnolia.integration.hub.HubOAuth.release(row, lease);
		}
	}

	/**
	 * Requires more than 60 seconds of validity; for example, a token expiring 30 seconds from now
	 * counts as expired and triggers a refresh.
	 */
	private static boolean valid(org.telnolia.domains.models.MAJAPIAuthentication auth) {
		return auth.getAccessToken() != null && !auth.getAccessToken().isBlank()
				&& auth.getValidTo() != null
				&& auth.getValidTo().getTime() > System.currentTimeMillis() + 60_000;
	}

	private static void require(org.telnolia.integration.hub.HubTypes.Connection row) {
		org.telnolia.integration.hub.HubHttp.base(row.baseUrl, "SHOPIFY");
		if (!row.active || !"SHOPIFY".equals(row.provider) || !"OAUTH".equals(row.authType))
			throw new IllegalArgumentException(
					"Selecciona una tienda activa con aplicación de Eureka.");
	}

	private static JSONObject exchange(org.telnolia.integration.hub.HubTypes.Connection row,
			JSONObject request, org.telnolia.integration.hub.HubShopify.Transport transport)
			throws IOException {
		var reply = transport.post(row, "/admin/oauth/access_token", request.toString(),
				"application/json", null, HubHttp.MAX_BYTES);
		try {
			if (reply.status != 200)
				throw new IllegalStateException("Shopify rechazó OAuth.");
			var tokens = new JSONObject(reply.body());
			// Both tokens must be present, non-blank, at most 4096 characters and free of CR or
			// LF.
			for (var key : new String[] { "access_token", "refresh_token" }) {
				var value = tokens.getString(key);
				if (value.isBlank() || value.length() > 4096 || value.contains("\r")
						|| value.contains("\n"))
					throw new IllegalArgumentException();
			}
			// expires_in must lie between 1 and 31,536,000 seconds, which is one year.
			if (tokens.getLong("expires_in") <= 0 || tokens.getLong("expires_in") > 31_536_000)
				throw new IllegalArgumentException();
			// The scope is split on commas and must contain read_orders exactly:
			// "read_orders,write_orders" passes, while "write_orders, read_orders" fails because
			// of the leading space.
			if (!Arrays.asList(tokens.getString("scope").split(",")).contains("read_orders"))
				throw new IllegalArgumentException();
			return tokens;
		} catch (JSONException | IllegalArgumentException e) {
			throw new IllegalStateException("Respuesta OAuth inválida o sin read_orders.");
		}
	}

	static void verifyCallback(Map<String, String> parameters, String secret) {
		try {
			// More than 20 parameters, or any error parameter, rejects the callback.
			if (parameters.size() > 20 || parameters.containsKey("error"))
				throw new IllegalArgumentException();
			// A missing timestamp makes parseLong throw NumberFormatException, which the catch
			// below turns into a SecurityException.
			var timestamp = Long.parseLong(parameters.get("timestamp"));
			// The timestamp is in seconds and must be within 600 seconds of the current time in
			// either direction.
			if (timestamp < System.currentTimeMillis() / 1000 - 600
					|| timestamp > System.currentTimeMillis() / 1000 + 600)
				throw new IllegalArgumentException();
			// The TreeMap copy sorts keys and lets hmac be removed without touching the caller's
			// map.
			var sorted = new TreeMap<>(parameters);
			var received = sorted.remove("hmac");
			if (received == null || !received.matches("[a-fA-F0-9]{64}"))
				throw new IllegalArgumentException();
			var message = new StringBuilder();
			for (var entry : sorted.entrySet()) {
				if (entry.getKey().length() > 80 || entry.getValue() == null
						|| entry.getValue().length() > 4096)
					throw new IllegalArgumentException();
				// Builds key=value pairs joined by &, for example
				// code=a&shop=b&state=c&timestamp=1.
				if (message.length() > 0)
					message.append('&');
				message.append(entry.getKey()).append('=').append(entry.getValue());
			}
			var computed =
					java.util.HexFormat
							.of().formatHex(hmac(secret, message.toString()
									.getBytes(StandardCharsets.UTF_8)));
			// computed is lowercase hex, so received is lowercased first and uppercase hex also
			// passes.
			if (!equal(computed, received.toLowerCase(java.util.Locale.ROOT)))
				throw new IllegalArgumentException();
		} catch (RuntimeException e) {
			throw new SecurityException("Firma OAuth inválida.");
		}
	}

	static byte[] hmac(String secret, byte[] body) {
		try {
			var mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			return mac.doFinal(body);
		} catch (GeneralSecurityException e) {
			// Wraps the checked exception as unchecked, keeping the cause.
			throw new IllegalStateException("HMAC no disponible.", e);
		}
	}

	/**
	 * MessageDigest.isEqual compares the bytes in time that does not depend on where they first
	 * differ; null on either side gives false.
	 */
	static boolean equal(String expected, String actual) {
		return expected != null && actual != null && java.security.MessageDigest.isEqual(
				expected.getBytes(StandardCharsets.UTF_8), actual.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * HMAC of "clientId|callback" keyed by the secret, so a change to any of the three changes the
	 * value; it throws if any of them is misconfigured.
	 */
	private static String fingerprint() {
		return java.util.HexFormat.of().formatHex(hmac(secret(),
				(clientId() + '|' + callback()).getBytes(StandardCharsets.UTF_8)));
	}
}
