/*
 * Reads sub-orders and their product lines from the Somos Lokal API for one maker. The static read
 * method issues the authenticated GET and accepts only two path shapes. It turns the JSON body and
 * the x-page, x-per-page and x-total headers into a Response. Instance methods go through the
 * injected Reader, and orders walks 25-row pages, cross-checking every header against the rows
 * received before returning the full list.
 */
package org.telnolia.integration.hub;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.telnolia.domains.models.MAJAPIAuthentication;
import org.json.JSONArray;
import org.json.JSONObject;

final class LokalClient {
	static final String BASE = "https://api.somoslokal.cl";

	private final Reader reader;

	/**
	 * Performs one GET for a relative path; a test can supply its own implementation.
	 */
	interface Reader {
		Response get(String path) throws IOException;
	}

	static final class RemoteFailure extends IOException {
		private static final long serialVersionUID = 1L;
		final int status;

		RemoteFailure(final int status) {
			super("Somos Lokal respondió HTTP " + status + ". Revisa la credencial, los permisos de la marca o la disponibilidad del servicio.");
			this.status = status;
		}
	}

	static final class Response {
		final JSONObject body;
		final int page;
		final int size;
		final int total;

		Response(final JSONObject body, final int page, final int size, final int total) {
			this.body = body;
			this.page = page;
			this.size = size;
			this.total = total;
		}
	}

	LokalClient(final Reader reader) {
		this.reader = reader;
	}

	/**
	 * Requires Bearer auth with a non-blank token. The path must name a positive id of up to 19
	 * digits and be either a maker's sub_orders query or one sub-order's products. The body is
	 * read up to 4194304 bytes, and any status other than 200 becomes RemoteFailure with that
	 * status.
	 */
	static Response read(final MAJAPIAuthentication auth, final String path) throws IOException {
		HubHttp.base(auth.getBaseURL(), "LOKAL");
		if (!"BEARER".equals(auth.getAuthType()) || auth.getAccessToken() == null || auth.getAccessToken().isBlank())
			throw new ShopifyImportErrors.Functional("Configura la API key de Somos Lokal como token Bearer.");
		if (!path.matches("/api/v1/makers/[1-9][0-9]{0,18}/sub_orders\\?.+")
				&& !path.matches("/api/v1/sub_orders/[1-9][0-9]{0,18}/sub_order_products"))
			throw new IllegalArgumentException("Ruta de lectura de Somos Lokal no admitida.");
		HubMercadoLibre.checkInterrupted();
		final HttpURLConnection request = HubHttp.open(auth, "LOKAL", path);
		request.setRequestProperty("User-Agent", "eureka-spot/1.0");
		request.setRequestProperty("Accept", "application/json");
		final HubHttp.Reply response = HubHttp.read(request, 4194304);
		if (response.status != 200) throw new RemoteFailure(response.status);
		try {
			return new Response(new JSONObject(response.body()), header(request, "x-page"),
					header(request, "x-per-page"), header(request, "x-total"));
		} catch (RuntimeException ex) {
			throw new IOException("Somos Lokal entregó una respuesta o paginación inválida.", ex);
		}
	}

	private static int header(final HttpURLConnection request, final String name) {
		final String value = request.getHeaderField(name);
		// A missing header yields -1, which orders then rejects as a page-number or size mismatch.
		return value == null ? -1 : Integer.parseInt(value);
	}

	/**
	 * The maker string must already be in the form LokalSale.id returns. At most 400 pages of 25
	 * cover exactly the 10,000-order cap checked on total.
	 */
	List<JSONObject> orders(final String maker, final Timestamp from, final Timestamp to) throws IOException {
		if (!maker.equals(LokalSale.id(maker))) throw new IllegalArgumentException("Marca inválida.");
		HubMercadoLibre.validateDates(from, to);
		final String path = "/api/v1/makers/" + maker + "/sub_orders?page%5Bsize%5D=25"
				+ "&q%5Bconfirmation_at_gteq%5D=" + HubHttp.encode(from.toInstant().toString())
				+ "&q%5Bconfirmation_at_lteq%5D=" + HubHttp.encode(to.toInstant().toString())
				+ "&q%5Bs%5D=" + HubHttp.encode("confirmation_at asc");
		final List<JSONObject> result = new ArrayList<>();
		final Set<String> ids = new HashSet<>();
		int expected = -1;
		for (int page = 1; page <= 400; page++) {
			HubMercadoLibre.checkInterrupted();
			final Response response = reader.get(path + "&page%5Bnumber%5D=" + page);
			final JSONArray rows = response.body.getJSONArray("sub_orders");
			// Each page must report its own number, size 25, the same total as earlier pages, and
			// exactly min(25, total minus rows so far) rows. With total 60 that means 25, 25 and
			// then 10 rows. A total of 0 expects an empty first page and returns an empty list.
			if (response.page != page || response.size != 25 || response.total < 0 || response.total > 10000
					|| expected >= 0 && expected != response.total
					|| rows.length() != Math.min(25, response.total - result.size()))
				throw new ShopifyImportErrors.Functional(
						"La paginación de Somos Lokal cambió o está incompleta. Reintenta con un rango menor; no se inició la importación.");
			expected = response.total;
			for (int i = 0; i < rows.length(); i++) {
				final JSONObject order = rows.getJSONObject(i);
				// Every row must belong to the requested maker and carry an id not seen on any
				// earlier page.
				if (!maker.equals(LokalSale.id(order.get("maker_id"))) || !ids.add(LokalSale.id(order.get("id"))))
					throw new ShopifyImportErrors.Functional("Somos Lokal entregó pedidos repetidos o de otra marca.");
				result.add(order);
			}
			if (result.size() == expected) return result;
		}
		throw new ShopifyImportErrors.Functional("El rango de Somos Lokal supera el límite de 10.000 pedidos.");
	}

	/**
	 * The id is passed through LokalSale.id before it is placed in the path.
	 */
	JSONArray products(final String id) throws IOException {
		return reader.get("/api/v1/sub_orders/" + LokalSale.id(id) + "/sub_order_products").body
				.getJSONArray("sub_order_products");
	}
}
