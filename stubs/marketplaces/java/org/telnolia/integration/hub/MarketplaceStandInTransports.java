/*
 * Stand-in for the network path of the hub's marketplace clients (they pin the real hosts and refuse
 * loopback ones): points their transport seams, from the start (standin.StandIns), at the marketplace
 * stand-ins of standin.marketplaces, sending the same method, path, query, headers and body the
 * clients send: ParisClient.sender, FalabellaClient.sender, WalmartClient.opener, HubShopify.sender
 * (the store requests), HubOAuth.tokens (the Mercado Libre token exchange) and HubHttp.opener (the
 * Mercado Libre and Somos Lokal API requests; other hosts keep the checked default).
 */
package org.telnolia.integration.hub;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.compiere.model.PO;
import org.telnolia.domains.models.MAJAPIAuthentication;
import org.telnolia.integration.AJAPIAuthenticationService;

import standin.marketplaces.Falabella;
import standin.marketplaces.Lokal;
import standin.marketplaces.MercadoLibre;
import standin.marketplaces.Paris;
import standin.marketplaces.Shopify;
import standin.marketplaces.Walmart;

public final class MarketplaceStandInTransports {
	private MarketplaceStandInTransports() {
	}

	public static void install() {
		ParisClient.sender = (row, method, path, bearer, max) -> send(HttpRequest.newBuilder(URI.create(Paris.url() + path))
				.header("Authorization", "Bearer " + bearer).header("Accept", "application/json")
				.method(method, HttpRequest.BodyPublishers.noBody()));
		FalabellaClient.sender = (row, query) -> send(HttpRequest.newBuilder(URI.create(Falabella.url() + "/?" + query))
				.header("Accept", "application/json").GET());
		WalmartClient.opener = uri -> (HttpURLConnection) URI.create(Walmart.url() + uri.getRawPath()
				+ (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())).toURL().openConnection();
		HubShopify.sender = (row, path, body, contentType, token, max) -> {
			HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(Shopify.url() + path)).header("Content-Type", contentType)
					.header("Accept", "application/json").POST(HttpRequest.BodyPublishers.ofString(body));
			return send(token == null ? request : request.header("X-Shopify-Access-Token", token));
		};
		HubHttp.Opener checked = HubHttp.opener;
		HubHttp.opener = (base, allowPrivate, auth, endpoint, method) -> {
			String standIn = switch (base.getHost()) {
				case "api.mercadolibre.com" -> MercadoLibre.url();
				case "api.somoslokal.cl" -> Lokal.url();
				default -> null;
			};
			if (standIn == null)
				return checked.open(base, allowPrivate, auth, endpoint, method);
			// The request as the client builds it from the credential, addressed to the stand-in.
			MAJAPIAuthentication local = new MAJAPIAuthentication(auth.getCtx(), 0, null);
			PO.copyValues(auth, local);
			local.setBaseURL(standIn);
			return AJAPIAuthenticationService.openConnection(local, endpoint, method);
		};
		HubOAuth.tokens = (form, timeout) -> send(HttpRequest.newBuilder(URI.create(MercadoLibre.url() + "/oauth/token"))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form(form))));
	}

	private static String form(Map<String, String> values) {
		StringBuilder form = new StringBuilder();
		values.forEach((key, value) -> form.append(form.isEmpty() ? "" : "&").append(HubHttp.encode(key)).append('=')
				.append(HubHttp.encode(value)));
		return form.toString();
	}

	private static HubHttp.Reply send(HttpRequest.Builder request) throws IOException {
		try {
			HttpResponse<byte[]> reply = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
			return new HubHttp.Reply(reply.statusCode(), reply.body());
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}
}
