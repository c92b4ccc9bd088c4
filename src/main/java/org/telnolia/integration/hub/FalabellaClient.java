/*
 * Builds, signs and sends read-only Seller Center requests, and returns either the raw JSON body
 * or an IOException. orders and items check their arguments and fill a parameter map. read adds
 * the credentials, version, format and a fresh UTC timestamp, then query turns the map into a
 * string in name order and sign appends an HMAC-SHA256 of that exact string. Sending goes through
 * the Transport held in the final field, which is request by default.
 */
package org.telnolia.integration.hub;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.telnolia.domains.models.MAJAPIAuthentication;
import org.json.JSONObject;

/**
 * Cliente HTTP de solo lectura para Falabella Seller Center.
 */
public final class FalabellaClient {

	/**
	 * The package-private constructor accepts any implementation, so the signing and error mapping
	 * in read do not depend on how the query reaches the server.
	 */
	interface Transport {
		HubHttp.Reply send(HubTypes.Connection connection, String query) throws IOException;
	}

	private final Transport transport;

	/** Sender of clients made with the public constructor, as the import makes them. */
	static Transport sender = FalabellaClient::request;

	public FalabellaClient() {
		this(sender);
	}

	FalabellaClient(Transport transport) {
		this.transport = transport;
	}

	public String orders(HubTypes.Connection connection, MAJAPIAuthentication authentication,
			OffsetDateTime from, OffsetDateTime to, int limit, int offset) throws IOException {
		// The limit must be 1 to 50, the offset 0 to 100000, and to must be strictly after from;
		// all three are checked before any credentials are read.
		if (from == null || to == null || !to.isAfter(from) || limit < 1 || limit > 50
				|| offset < 0 || offset > 100_000) {
			throw new IllegalArgumentException("Rango o página Falabella inválidos.");
		}
		Map<String, String> parameters = new TreeMap<>();
		parameters.put("Action", "GetOrders");
		parameters.put("CreatedAfter", timestamp(from));
		parameters.put("CreatedBefore", timestamp(to));
		parameters.put("Limit", Integer.toString(limit));
		parameters.put("Offset", Integer.toString(offset));
		return read(connection, authentication, parameters);
	}

	/** OrderIdList se envía como un arreglo de identificadores numéricos. */
	public String items(HubTypes.Connection connection, MAJAPIAuthentication authentication,
			List<String> orderIds) throws IOException {
		if (orderIds == null || orderIds.isEmpty() || orderIds.size() > 50) {
			throw new IllegalArgumentException("Lote Falabella inválido.");
		}
		for (String orderId : orderIds) {
			// Each id must be 1 to 20 ASCII digits, so the joined list needs no quoting: ids 12
			// and 34 become [12,34].
			if (orderId == null || !orderId.matches("[0-9]{1,20}")) {
				throw new IllegalArgumentException("Identificador Falabella inválido.");
			}
		}
		Map<String, String> parameters = new TreeMap<>();
		parameters.put("Action", "GetMultipleOrderItems");
		parameters.put("OrderIdList", "[" + String.join(",", orderIds) + "]");
		return read(connection, authentication, parameters);
	}

	private String read(HubTypes.Connection connection, MAJAPIAuthentication authentication,
			Map<String, String> actionParameters) throws IOException {
		String userId = authentication.getUserName();
		String apiKey = authentication.getAPIKey();
		if (userId == null || userId.isBlank() || userId.length() > 255
				|| userId.contains("\r") || userId.contains("\n")
				|| apiKey == null || apiKey.isBlank() || apiKey.length() > 4096
				|| apiKey.contains("\r") || apiKey.contains("\n")) {
			throw new IllegalArgumentException("Configura UserID y API Key válidos para Falabella.");
		}
		// These entries go into the caller's map, so the map passed in is modified; the timestamp
		// is taken at call time, so each call signs different text.
		actionParameters.put("UserID", userId);
		actionParameters.put("Version", "1.0");
		actionParameters.put("Format", "JSON");
		actionParameters.put("Timestamp", timestamp(OffsetDateTime.now(ZoneOffset.UTC)));
		String unsignedQuery = query(actionParameters);
		// The signature covers exactly the encoded, sorted string that is sent and is appended
		// after it, so any change to encode or to the ordering in query changes the signed text.
		String query = unsignedQuery + "&Signature=" + sign(unsignedQuery, apiKey);
		HubHttp.Reply reply;
		try {
			reply = transport.send(connection, query);
		} catch (SocketTimeoutException timeout) {
			throw new IOException("Tiempo de conexión con Falabella agotado.");
		} catch (IOException failure) {
			throw new IOException("No se pudo conectar con Falabella.");
		}
		String body = reply.body();
		try {
			JSONObject json = new JSONObject(body);
			// ErrorResponse is checked before the HTTP status. E007 or 7 is reported as a
			// signature rejection, and any other code is shown only when it matches an optional E
			// and up to four digits.
			if (json.has("ErrorResponse")) {
				String errorCode = json.getJSONObject("ErrorResponse").optJSONObject("Head") == null
						? ""
						: json.getJSONObject("ErrorResponse").getJSONObject("Head").optString("ErrorCode");
				if ("E007".equalsIgnoreCase(errorCode) || "7".equals(errorCode)) {
					throw new IOException(
							"Falabella rechazó la firma de autenticación; revisa UserID y API Key.");
				}
				throw new IOException("Falabella devolvió un error de API"
						+ (errorCode.matches("E?[0-9]{1,4}") ? " (" + errorCode + ")" : "") + ".");
			}
			if (reply.status == 401 || reply.status == 403) {
				throw new IOException("Falabella rechazó las credenciales.");
			}
			if (reply.status != 200) {
				throw new IOException("Falabella rechazó la lectura (HTTP " + reply.status + ").");
			}
			// This throws IllegalArgumentException so control reaches the RuntimeException branch
			// below, which also handles bodies that are not JSON.
			if (!json.has("SuccessResponse")) {
				throw new IllegalArgumentException();
			}
			return body;
		} catch (IOException known) {
			throw known;
		} catch (RuntimeException invalid) {
			// Bad bodies are still classified by status first: 401 or 403 means credentials, other
			// non-200 codes are reported by number, and only a 200 gives the invalid-response
			// message.
			if (reply.status == 401 || reply.status == 403) {
				throw new IOException("Falabella rechazó las credenciales.");
			}
			if (reply.status != 200) {
				throw new IOException("Falabella rechazó la lectura (HTTP " + reply.status + ").");
			}
			throw new IOException("Falabella devolvió una respuesta inválida.");
		}
	}

	static String query(Map<String, String> parameters) {
		List<String> pairs = new ArrayList<>();
		// The TreeMap copy keeps pairs in ascending name order whatever map is passed; names and
		// values are encoded separately.
		new TreeMap<>(parameters).forEach((name, value) ->
				pairs.add(encode(name) + "=" + encode(value)));
		return String.join("&", pairs);
	}

	static String sign(String query, String apiKey) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(
					apiKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			byte[] digest = mac.doFinal(query.getBytes(StandardCharsets.UTF_8));
			StringBuilder signature = new StringBuilder(64);
			// Each byte becomes two lowercase hex digits, high nibble first, and the mask keeps
			// negative bytes in range; the 32-byte digest gives 64 characters.
			for (byte value : digest) {
				signature.append(Character.forDigit((value >>> 4) & 0x0f, 16))
						.append(Character.forDigit(value & 0x0f, 16));
			}
			return signature.toString();
		} catch (GeneralSecurityException failure) {
			throw new IllegalStateException("No está disponible HMAC-SHA256.", failure);
		}
	}

	private static String encode(String value) {
		// URLEncoder does form encoding; the replacements turn spaces into %20 and asterisks into
		// %2A, and leave tilde unescaped.
		return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20")
				.replace("*", "%2A").replace("%7E", "~");
	}

	private static String timestamp(OffsetDateTime value) {
		// For example, 10:30:15.5 at offset -03:00 becomes 13:30:15+00:00.
		return value.withOffsetSameInstant(ZoneOffset.UTC).withNano(0)
				.format(DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss")) + "+00:00";
	}

	private static HubHttp.Reply request(HubTypes.Connection connection, String query)
			throws IOException {
		// Neither result is used to build the URL; the request always goes to the fixed Seller
		// Center host, with redirects off and one timeout for both connect and read.
		URI base = HubHttp.base(connection.baseUrl, "FALABELLA");
		HubHttp.destination(base, false);
		HttpURLConnection http = (HttpURLConnection) URI.create(
				"https://sellercenter-api.falabella.com/?" + query).toURL().openConnection();
		http.setInstanceFollowRedirects(false);
		http.setRequestMethod("GET");
		http.setConnectTimeout(connection.timeout);
		http.setReadTimeout(connection.timeout);
		http.setRequestProperty("Accept", "application/json");
		String sellerCode = HubFalabella.profile(connection.settings).getString("SellerCode");
		http.setRequestProperty("User-Agent", sellerCode + "/Java/17/PROPIA/FACL");
		try {
			// The size argument matches the body limit that FalabellaOrders.success accepts;
			// disconnect runs whether reading succeeds or throws.
			return HubHttp.readIncludingError(http, 4194304);
		} finally {
			http.disconnect();
		}
	}
}
