/*
 * Reads Walmart Chile seller-fulfilled orders over HTTP using a client-credentials token cached
 * per authentication id. orders validates the time range, builds or checks the cursor path through
 * orderPath, obtains a token, and returns the raw JSON body. probe calls orders for today's UTC
 * day with limit 1 and only checks the response shape. Tokens live in a static map shared by all
 * instances. A cached token is reused while it is unexpired and its stored credential hash still
 * matches, and a 401 on an order read evicts it.
 */
package org.telnolia.integration.hub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.telnolia.domains.models.MAJAPIAuthentication;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cliente acotado de Walmart Chile para leer pedidos seller-fulfilled.
 */
public final class WalmartClient {

	/**
	 * status holds a short code (UNAUTHORIZED, RATE_LIMIT, INVALID_RESPONSE or ERROR). Being an
	 * IOException, this exception passes through the throws IOException signatures.
	 */
	public static final class WalmartException extends IOException {
		private static final long serialVersionUID = 1L;
		public final String status;

		WalmartException (String status, String message) {
			super(message);
			this.status = status;
		}
	}

	/**
	 * credentialHash lets a cached token be discarded when the credentials behind the same id
	 * change. expiresAt is in epoch milliseconds.
	 */
	private static final class CachedToken {
		final String value;
		final byte[] credentialHash;
		final long expiresAt;

		CachedToken (String value, byte[] credentialHash, long expiresAt) {
			this.value = value;
			this.credentialHash = credentialHash;
			this.expiresAt = expiresAt;
		}
	}

	public static final String BASE_URL = "https://marketplace.walmartapis.com";
	private static final ConcurrentHashMap<Integer, CachedToken> TOKENS = new ConcurrentHashMap<>();

	/** Opens a request after the destination check; tests can inject another opener. */
	interface Opener {
		HttpURLConnection open(URI uri) throws IOException;
	}

	/** Opener of every request, as the import makes them. */
	static Opener opener = WalmartClient::open;

	private static HttpURLConnection open (URI uri) throws IOException {
		HubHttp.destination(uri, false);
		return (HttpURLConnection) uri.toURL().openConnection();
	}

	/**
	 * The method is synchronized on the class, so the cache check and any token request run one at
	 * a time across all instances, and concurrent callers do not each fetch a token.
	 */
	private static synchronized String accessToken (MAJAPIAuthentication auth)
			throws IOException {
		byte[] fingerprint = credentialHash(auth);
		CachedToken cached = TOKENS.get(auth.get_ID());
		if (cached != null && System.currentTimeMillis() < cached.expiresAt
				&& Arrays.equals(fingerprint, cached.credentialHash))
			return cached.value;
		// The token always comes from BASE_URL, while order reads use the connection row's
		// baseUrl.
		URI uri = HubHttp.base(BASE_URL, "WALMART").resolve("/v3/token");
		HttpURLConnection request = opener.open(uri);
		// Redirects are not followed, so a redirect status reaches HubHttp.read and fails the 200
		// check.
		request.setInstanceFollowRedirects(false);
		request.setRequestMethod("POST");
		request.setDoOutput(true);
		request.setConnectTimeout(auth.getTimeout());
		request.setReadTimeout(auth.getTimeout());
		request.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
				.encodeToString((auth.getUserName() + ":" + auth.getPassword())
						.getBytes(StandardCharsets.UTF_8)));
		request.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		request.setRequestProperty("Accept", "application/json");
		request.setRequestProperty("WM_MARKET", "cl");
		request.setRequestProperty("WM_SVC.NAME", "Walmart Marketplace");
		request.setRequestProperty("WM_QOS.CORRELATION_ID", UUID.randomUUID().toString());
		byte[] body = "grant_type=client_credentials".getBytes(StandardCharsets.UTF_8);
		request.setFixedLengthStreamingMode(body.length);
		try {
			try (OutputStream out = request.getOutputStream()) {
				out.write(body);
			}
			HubHttp.Reply reply = HubHttp.read(request);
			if (reply.status != 200) throw failure(reply.status);
			try {
				JSONObject value = new JSONObject(reply.body());
				String received = value.getString("access_token");
				long seconds = value.getLong("expires_in");
				// The token ends up in a request header, so CR or LF is refused. Lifetimes of 60
				// seconds or less, or over one day, are also refused.
				if (received.isBlank() || received.contains("\r") || received.contains("\n")
						|| seconds <= 60 || seconds > 86_400) throw new IllegalArgumentException();
				// When the map holds more than 256 entries, every cached token is dropped, not
				// only the oldest, which keeps the map bounded.
				if (TOKENS.size() > 256) TOKENS.clear();
				TOKENS.put(auth.get_ID(), new CachedToken(received, fingerprint,
						System.currentTimeMillis() + (seconds - 60) * 1_000L));
				return received;
			} catch (RuntimeException invalid) {
				throw new WalmartException("INVALID_RESPONSE",
						"Walmart devolvió un token inválido.");
			}
		} finally {
			// The connection is released whether the call succeeds or fails.
			request.disconnect();
		}
	}

	public void probe (HubTypes.Connection row, MAJAPIAuthentication auth) throws IOException {
		String day = LocalDate.now(ZoneOffset.UTC).toString();
		// The window covers the current UTC day from 00:00:00 to 23:59:59 and asks for a single
		// order.
		String response = orders(row, auth, Instant.parse(day + "T00:00:00Z"),
				Instant.parse(day + "T23:59:59Z"), 1, null);
		try {
			JSONObject root = new JSONObject(response);
			JSONObject list = root.getJSONObject("list");
			list.getJSONObject("meta");
			JSONObject elements = list.getJSONObject("elements");
			// order may be absent, null, an array or an object. Any other type is rejected.
			Object found = elements.opt("order");
			if (found != null && found != JSONObject.NULL && !(found instanceof JSONArray)
					&& !(found instanceof JSONObject))
				throw new IllegalArgumentException();
		} catch (RuntimeException invalid) {
			throw new WalmartException("INVALID_RESPONSE",
					"Walmart devolvió una lista de pedidos inválida.");
		}
	}

	public String orders (HubTypes.Connection row, MAJAPIAuthentication auth, Instant from,
			Instant to, int limit, String nextCursor) throws IOException {
		if (from == null || to == null || from.isAfter(to) || limit < 1 || limit > 200)
			throw new IllegalArgumentException("Indica un rango UTC y límite válidos.");
		// The path, and any cursor in it, is validated before the token is requested or a
		// connection opened, so a bad cursor fails without network use.
		String path = orderPath(from, to, limit, nextCursor);
		URI origin = HubHttp.base(row.baseUrl, "WALMART");
		String accessToken = accessToken(auth);
		URI endpoint = origin.resolve(path);
		HttpURLConnection request = opener.open(endpoint);
		request.setInstanceFollowRedirects(false);
		request.setRequestMethod("GET");
		request.setConnectTimeout(row.timeout);
		request.setReadTimeout(row.timeout);
		request.setRequestProperty("WM_SEC.ACCESS_TOKEN", accessToken);
		request.setRequestProperty("WM_MARKET", "cl");
		request.setRequestProperty("WM_GLOBAL_VERSION", "3.1");
		request.setRequestProperty("WM_SVC.NAME", "Walmart Marketplace");
		request.setRequestProperty("WM_QOS.CORRELATION_ID", UUID.randomUUID().toString());
		request.setRequestProperty("Accept", "application/json");
		HubHttp.Reply reply = HubHttp.read(request);
		if (reply.status != 200) {
			// Evicting the cached token after a 401 makes the next call fetch a fresh one.
			if (reply.status == 401) TOKENS.remove(auth.get_ID());
			throw failure(reply.status);
		}
		return reply.body();
	}

	/**
	 * The path takes one of three forms. With no cursor, it is the initial query. A plain cursor
	 * is URL-encoded and appended. A cursor starting with "?" is taken as a full query and kept
	 * only if it repeats the same range, limit and SellerFulfilled type, uses allowed keys once
	 * each, keeps every value within 1024 characters, and includes a non-blank cursor.
	 */
	static String orderPath (Instant from, Instant to, int limit, String nextCursor) {
		String initial = "createdStartDate=" + HubHttp.encode(from.toString())
				+ "&createdEndDate=" + HubHttp.encode(to.toString())
				+ "&limit=" + limit + "&shipNodeType=SellerFulfilled";
		if (nextCursor == null) return "/v3/orders?" + initial;
		if (nextCursor.isBlank() || nextCursor.length() > 4_096 || nextCursor.contains("#")
				|| nextCursor.contains("\r") || nextCursor.contains("\n"))
			throw new IllegalArgumentException("Walmart devolvió un cursor inválido.");
		if (!nextCursor.startsWith("?")) return "/v3/orders?" + initial
				+ "&cursor=" + HubHttp.encode(nextCursor);
		String query = nextCursor.substring(1);
		Map<String, String> values = new HashMap<>();
		Set<String> allowed = Set.of("createdStartDate", "createdEndDate", "limit",
				"shipNodeType", "cursor", "hasMoreElements", "orgId", "partnerId",
				"sellerId", "soIndex", "poIndex");
		try {
			// The -1 limit keeps empty trailing pieces, so "limit=5&" yields an empty pair. An
			// empty pair, a missing '=' or an empty key all fail the separator check.
			for (String pair : query.split("&", -1)) {
				int separator = pair.indexOf('=');
				if (separator < 1) throw new IllegalArgumentException();
				String key = URLDecoder.decode(pair.substring(0, separator), StandardCharsets.UTF_8);
				String value = URLDecoder.decode(pair.substring(separator + 1), StandardCharsets.UTF_8);
				if (!allowed.contains(key) || values.putIfAbsent(key, value) != null
						|| value.length() > 1_024) throw new IllegalArgumentException();
			}
			// A missing date reaches Instant.parse as null and throws, which is caught below.
			// limit must match textually, so "050" fails against 50.
			if (!from.equals(Instant.parse(values.get("createdStartDate")))
					|| !to.equals(Instant.parse(values.get("createdEndDate")))
					|| !Integer.toString(limit).equals(values.get("limit"))
					|| !"SellerFulfilled".equals(values.get("shipNodeType"))
					|| values.getOrDefault("cursor", "").isBlank())
				throw new IllegalArgumentException();
			// This confirms that the raw query parses as a URI with the expected path and no
			// fragment. The original raw text is returned without re-encoding.
			URI check = URI.create("/v3/orders?" + query);
			if (!"/v3/orders".equals(check.getPath()) || check.getRawFragment() != null)
				throw new IllegalArgumentException();
		} catch (RuntimeException invalid) {
			throw new IllegalArgumentException("Walmart devolvió un cursor incompatible con el rango solicitado.");
		}
		return "/v3/orders?" + query;
	}

	private static byte[] credentialHash (MAJAPIAuthentication auth) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(auth.getUserName().getBytes(StandardCharsets.UTF_8));
			// The zero byte separates the username from the password, so "ab"/"c" and "a"/"bc"
			// hash differently.
			digest.update((byte) 0);
			return digest.digest(auth.getPassword().getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException impossible) {
			throw new IllegalStateException("SHA-256 no disponible.", impossible);
		}
	}

	private static WalmartException failure (int status) {
		// 401 and 403 share the UNAUTHORIZED code and differ only in their message.
		if (status == 401) return new WalmartException("UNAUTHORIZED",
				"Walmart rechazó las credenciales o el token.");
		if (status == 403) return new WalmartException("UNAUTHORIZED",
				"La credencial no tiene permiso para leer pedidos de Walmart Chile.");
		if (status == 429) return new WalmartException("RATE_LIMIT",
				"Walmart limitó temporalmente las consultas. Inténtalo más tarde.");
		return new WalmartException("ERROR", "Walmart respondió HTTP " + status + ".");
	}
}
