/*
 * Queries Paris sub-orders for a seller with a bearer token obtained by exchanging the
 * connection's API key. Tokens live in a static map shared by all instances and keyed by
 * connection id. A cached token is reused while the connection revision matches and it has not
 * expired. A 401 on the order query evicts that token and retries once with a fresh one. Sending
 * goes through Transport, which defaults to an HttpURLConnection request.
 */
package org.telnolia.integration.hub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.telnolia.domains.models.MAJAPIAuthentication;
import org.json.JSONObject;

public final class ParisClient {
	private static final int MAX_ACCESS_TOKEN_LENGTH = 8192;
	/**
	 * Static, so every ParisClient shares cached tokens; entries are keyed by row.id and tagged
	 * with row.revision.
	 */
	private static final Map<Integer, Token> TOKENS = new ConcurrentHashMap<>();

	/**
	 * The package-private constructor can inject another sender; the public constructor uses
	 * request.
	 */
	interface Transport {
		HubHttp.Reply send(HubTypes.Connection row, String method, String path, String bearer, int maxBytes) throws IOException;
	}

	private final Transport transport;

	/** Sender of clients made with the public constructor, as the import makes them. */
	static Transport sender = ParisClient::request;

	public ParisClient() {
		this(sender);
	}

	ParisClient(final Transport transport) {
		this.transport = transport;
	}

	public String orders(final HubTypes.Connection row, final MAJAPIAuthentication credential, final String sellerId, final String from,
			final String to, final int limit, final int offset) throws IOException {
		return orders(row, credential.getAPIKey(), sellerId, from, to, limit, offset);
	}

	/**
	 * Only sellerId is encoded; from and to are placed into the query exactly as given. The order
	 * response is capped at 4_194_304 bytes (4 MiB).
	 */
	String orders(final HubTypes.Connection row, final String apiKey, final String sellerId, final String from, final String to, final int limit,
			final int offset) throws IOException {
		final String path = "/v3/sub-orders?sellerId=" + HubHttp.encode(sellerId) + "&gteCreatedAt=" + from + "&lteCreatedAt=" + to
				+ "&limit=" + limit + "&offset=" + offset;
		String token = accessToken(row, apiKey, sellerId);
		HubHttp.Reply reply = transport.send(row, "GET", path, token, 4_194_304);
		// Two-argument remove drops the entry only if it is still the exact token that failed, so
		// a token another thread already refreshed survives. Only one retry is made; a second
		// non-200 reply throws IOException.
		if (reply.status == 401) {
			final Token previous = TOKENS.get(row.id);
			if (previous != null && previous.revision == row.revision && previous.value.equals(token))
				TOKENS.remove(row.id, previous);
			token = accessToken(row, apiKey, sellerId);
			reply = transport.send(row, "GET", path, token, 4_194_304);
		}
		if (reply.status != 200)
			throw new IOException("Paris rechazó la consulta de pedidos (HTTP " + reply.status + ").");
		return reply.body();
	}

	/**
	 * Uses double-checked caching. The unlocked lookup serves a valid token, and the recheck under
	 * the lock lets concurrent callers with an expired token trigger a single authentication. That
	 * lock is shared by all connections.
	 */
	private String accessToken(final HubTypes.Connection row, final String key, final String sellerId) throws IOException {
		if (key == null || key.isBlank() || key.contains("\r") || key.contains("\n"))
			throw new IllegalArgumentException("Configura una API Key válida para Paris.");
		Token cached = TOKENS.get(row.id);
		if (cached != null && cached.revision == row.revision && cached.expiresAt > System.currentTimeMillis())
			return cached.value;
		synchronized (TOKENS) {
			cached = TOKENS.get(row.id);
			if (cached != null && cached.revision == row.revision && cached.expiresAt > System.currentTimeMillis())
				return cached.value;
			// The API key itself is sent as the bearer of a POST to the auth endpoint, with a 64
			// KiB reply cap.
			final HubHttp.Reply reply = transport.send(row, "POST", "/v1/auth/apiKey", key, HubHttp.MAX_BYTES);
			if (reply.status != 200)
				throw new IOException("Paris rechazó la API Key (HTTP " + reply.status + ").");
			final JSONObject result;
			try {
				result = new JSONObject(reply.body());
			} catch (final RuntimeException invalid) {
				throw new IOException("Paris respondió HTTP 200, pero la autenticación no contiene un JSON válido.");
			}
			if (!result.has("accessToken") || result.isNull("accessToken"))
				throw new IOException("Paris respondió HTTP 200, pero no entregó accessToken.");
			if (!result.has("expiresIn") || result.isNull("expiresIn"))
				throw new IOException("Paris respondió HTTP 200, pero no entregó expiresIn.");
			final String token;
			try {
				token = result.getString("accessToken");
			} catch (final RuntimeException invalid) {
				throw new IOException("Paris respondió HTTP 200, pero accessToken tiene un formato inválido.");
			}
			final long seconds;
			try {
				seconds = result.getLong("expiresIn");
			} catch (final RuntimeException invalid) {
				throw new IOException("Paris respondió HTTP 200, pero expiresIn tiene un formato inválido.");
			}
			if (token.isBlank())
				throw new IOException("Paris respondió HTTP 200, pero accessToken llegó vacío.");
			if (token.length() > MAX_ACCESS_TOKEN_LENGTH)
				throw new IOException("Paris respondió HTTP 200, pero accessToken supera el máximo de "
						+ MAX_ACCESS_TOKEN_LENGTH + " caracteres (longitud recibida: " + token.length() + ").");
			if (token.contains("\r") || token.contains("\n"))
				throw new IOException("Paris respondió HTTP 200, pero accessToken contiene saltos de línea no permitidos.");
			// Accepts expiresIn from 60 to 86 400 seconds. The token is cached 60 s short of that,
			// so 3600 gives 3540 s, and the lower bound keeps the margin from going negative.
			if (seconds < 60 || seconds > 86_400)
				throw new IOException("Paris respondió HTTP 200, pero expiresIn está fuera del rango admitido.");
			final JSONObject payload = result.optJSONObject("jwtPayload");
			// The seller check runs only when jwtPayload is present, compares case-insensitively,
			// and throws SecurityException instead of IOException.
			if (payload != null && !sellerId.equalsIgnoreCase(payload.optString("seller_id")))
				throw new SecurityException("La API Key de Paris pertenece a otra cuenta.");
			final Token fresh = new Token(token, row.revision, System.currentTimeMillis() + (seconds - 60) * 1000);
			TOKENS.put(row.id, fresh);
			return fresh.value;
		}
	}

	/**
	 * Runs the HubHttp checks on base URL, path and destination before any connection is opened. A
	 * trailing slash on the base is stripped so the path joins with a single '/'.
	 */
	private static HubHttp.Reply request(final HubTypes.Connection row, final String method, final String path, final String bearer, final int maxBytes)
			throws IOException {
		final URI base = HubHttp.base(row.baseUrl, "PARIS");
		HubHttp.path(path);
		HubHttp.destination(base, false);
		if (bearer == null || bearer.isBlank() || bearer.contains("\r") || bearer.contains("\n"))
			throw new IllegalArgumentException("Credencial de Paris inválida.");
		final HttpURLConnection connection = (HttpURLConnection) URI.create(base.toString().replaceAll("/$", "") + path).toURL().openConnection();
		// Redirects are not followed, and row.timeout bounds both connecting and reading.
		connection.setInstanceFollowRedirects(false);
		connection.setRequestMethod(method);
		connection.setConnectTimeout(row.timeout);
		connection.setReadTimeout(row.timeout);
		connection.setRequestProperty("Accept", "application/json");
		connection.setRequestProperty("Authorization", "Bearer " + bearer);
		// POST sends a declared zero-length JSON body.
		if ("POST".equals(method)) {
			connection.setDoOutput(true);
			connection.setFixedLengthStreamingMode(0);
			connection.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(new byte[0]);
			}
		}
		try {
			return HubHttp.read(connection, maxBytes);
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * revision ties a token to one connection configuration; when row.revision changes, the cached
	 * token stops being used.
	 */
	private static final class Token {
		final String value;
		final int revision;
		final long expiresAt;

		Token(final String value, final int revision, final long expiresAt) {
			this.value = value;
			this.revision = revision;
			this.expiresAt = expiresAt;
		}
	}
}
