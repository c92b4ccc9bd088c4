/*
 * Sends authenticated GET and POST calls to the Gmail REST API under the users/me base and returns
 * each reply as a Gson JsonObject. get builds the URL from a path and an optional query map, and
 * post sends a JSON body. Both hand the built request to sendJson on the shared client from
 * EurekaTasksGoogleOAuthService. sendJson turns transport failures, interruption, a non-2xx status
 * or a non-object reply into unchecked exceptions.
 */
package org.telnolia.eurekatasks.google;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Gmail REST client for the authorized mailbox (users/me), on the shared HTTP client of
 * EurekaTasksGoogleOAuthService. Every answer must be a 2xx JSON object.
 */
public final class GmailNativeClient {
	/**
	 * Paths are appended raw, so they must start with a slash, e.g. "/messages".
	 */
	private static final String BASE = "https://gmail.googleapis.com/gmail/v1/users/me";
	/**
	 * Set on each request as the time allowed to wait for its response.
	 */
	private static final Duration HTTP_TIMEOUT = Duration.ofSeconds(45);

	private final String accessToken;

	public GmailNativeClient(String accessToken) {
		// Refuses null, empty or whitespace-only tokens up front, so no request is built without a
		// credential.
		if (accessToken == null || accessToken.trim().isEmpty())
			throw new IllegalArgumentException("El token de acceso Gmail es obligatorio");
		this.accessToken = accessToken;
	}

	public JsonObject get(String path) {
		return get(path, Collections.<String, String>emptyMap());
	}

	/**
	 * Query values are form-encoded in map order; null values are left out.
	 */
	public JsonObject get(String path, Map<String, String> query) {
		StringBuilder url = new StringBuilder(BASE).append(path);
		// Tracks whether a parameter has been written yet: the first included pair takes '?' and
		// later ones take '&'. With params("q", "is:unread", "pageToken", null) the URL ends in
		// /messages?q=is%3Aunread.
		char separator = '?';
		for (Map.Entry<String, String> entry : query.entrySet()) {
			if (entry.getValue() == null)
				continue;
			url.append(separator).append(enc(entry.getKey())).append('=').append(enc(entry.getValue()));
			separator = '&';
		}
		HttpRequest request = HttpRequest.newBuilder(URI.create(url.toString())).timeout(HTTP_TIMEOUT)
				.header("Accept", "application/json").header("Authorization", "Bearer " + accessToken)
				.GET().build();
		return sendJson(EurekaTasksGoogleOAuthService.httpClient(), request);
	}

	public JsonObject post(String path, JsonObject body) {
		HttpRequest request = HttpRequest.newBuilder(URI.create(BASE + path)).timeout(HTTP_TIMEOUT)
				.header("Accept", "application/json").header("Authorization", "Bearer " + accessToken)
				.header("Content-Type", "application/json; charset=UTF-8")
				.POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8)).build();
		return sendJson(EurekaTasksGoogleOAuthService.httpClient(), request);
	}

	/**
	 * A non-2xx answer raises GmailApiException with its status; an I/O failure reads "No fue
	 * posible conectar con Google", which the mail service counts as an uncertain delivery.
	 */
	static JsonObject sendJson(HttpClient client, HttpRequest request) {
		HttpResponse<String> response;
		try {
			response = client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		} catch (InterruptedException exception) {
			// Restores the interrupt flag before wrapping, so callers further up can still see the
			// thread was interrupted.
			Thread.currentThread().interrupt();
			throw new IllegalStateException("La comunicación con Google fue interrumpida", exception);
		} catch (IOException exception) {
			throw new IllegalStateException("No fue posible conectar con Google: " + exception.getMessage(),
					exception);
		}
		// Any status outside 200 to 299 that reaches here is raised with its code in
		// GmailApiException.
		if (response.statusCode() < 200 || response.statusCode() >= 300)
			throw new GmailApiException(response.statusCode(), response.body());
		// A null or empty body, as with HTTP 204, becomes an empty JsonObject; malformed JSON
		// makes Gson throw.
		JsonElement parsed = JsonParser.parseString(response.body() == null || response.body().isEmpty()
				? "{}" : response.body());
		// A well-formed JSON array or primitive is still refused.
		if (!parsed.isJsonObject())
			throw new IllegalStateException("Google entregó una respuesta inválida");
		return parsed.getAsJsonObject();
	}

	/**
	 * Pairs of name and value, in order.
	 */
	public static Map<String, String> params(String... namesAndValues) {
		// An odd count drops the last name. A repeated name keeps its first position but takes the
		// later value.
		Map<String, String> values = new LinkedHashMap<>();
		for (int i = 0; i + 1 < namesAndValues.length; i += 2)
			values.put(namesAndValues[i], namesAndValues[i + 1]);
		return values;
	}

	public static String enc(String value) {
		// Null becomes an empty string; spaces are encoded as '+' in this form encoding.
		return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
	}

	public static final class GmailApiException extends IllegalStateException {
		private static final long serialVersionUID = 1L;
		public final int statusCode;

		GmailApiException(int statusCode, String body) {
			// Bodies longer than 500 characters are cut to their first 500 in the message.
			super("Gmail API respondió HTTP " + statusCode
					+ (body == null || body.isEmpty() ? "" : ": " + (body.length() > 500 ? body.substring(0, 500) : body)));
			this.statusCode = statusCode;
		}
	}
}
