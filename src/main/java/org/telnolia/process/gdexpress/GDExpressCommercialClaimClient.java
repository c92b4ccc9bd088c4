/*
 * Client for GDExpress's commercial acceptance/claim service on received documents: send posts an
 * action (0 accept content, 1 claim content, 2 goods received, 3 partial lack, 4 total lack) and
 * state reads the commercial and SII state with the last claim action. Both go to the Core
 * endpoint configured in DTEBoxServer, with the API key in the AuthKey header.
 */
package org.telnolia.process.gdexpress;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.json.JSONObject;

public final class GDExpressCommercialClaimClient {

	/** Provider answer to a claim: code 0 is the only success. */
	public record Result(int code, String description) {
	}

	/** Commercial and SII state of one received document, as the provider reports it. */
	public record State(String commercialCode, String commercialDescription, String fiscalCode,
		String fiscalDescription, String claimAction) {
	}

	private final String coreUrl;
	private final String authKey;
	private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).build();

	public GDExpressCommercialClaimClient(String coreUrl, String authKey) {
		this.coreUrl = coreUrl.endsWith("/") ? coreUrl.substring(0, coreUrl.length() - 1) : coreUrl;
		this.authKey = authKey;
	}

	public Result send(String environment, String supplierRut, int type, long folio, String name, String email,
		String observations, int action) throws IOException, InterruptedException {
		JSONObject answer = post("ReclamoComercial", document(environment, supplierRut, type, folio)
			.put("Nombre", name).put("Correo", email).put("Observacion", observations).put("Accion", action));
		return new Result(answer.getInt("Codigo"), answer.optString("Descripcion"));
	}

	public State state(String environment, String supplierRut, int type, long folio)
		throws IOException, InterruptedException {
		JSONObject answer = post("EstadoDocumento", document(environment, supplierRut, type, folio));
		if (answer.getInt("Codigo") != 0)
			throw new IOException("GDExpress: " + answer.optString("Descripcion"));
		return new State(answer.optString("CodigoComercial"), answer.optString("DescripcionComercial"),
			answer.optString("CodigoSII"), answer.optString("DescripcionSII"), answer.optString("AccionReclamo"));
	}

	private static JSONObject document(String environment, String supplierRut, int type, long folio) {
		return new JSONObject().put("Ambiente", environment).put("RUTEmisor", supplierRut).put("TipoDTE", type)
			.put("Folio", folio);
	}

	private JSONObject post(String operation, JSONObject body) throws IOException, InterruptedException {
		HttpRequest request = HttpRequest.newBuilder(URI.create(coreUrl + "/" + operation))
			.timeout(Duration.ofSeconds(60)).header("Content-Type", "application/json; charset=utf-8")
			.header("AuthKey", authKey).POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
		HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
		if (response.statusCode() != 200)
			throw new IOException("GDExpress HTTP " + response.statusCode() + ": " + response.body());
		return new JSONObject(response.body());
	}
}
