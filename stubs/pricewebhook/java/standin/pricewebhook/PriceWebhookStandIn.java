// Stand-in for the price-scraping webhook EKProcessBulkWebhookByUrls forwards to
// (WEBHOOK_FORWARD_URL, Bearer WEBHOOK_FORWARD_TOKEN): it takes the JSON array of products with
// their marketplace page URLs and answers one item per URL with the prices "read" from that page.
// No marketplace can be reached here, so each page's price is computed from its URL (stable per
// page); paris.cl pages also carry an offer price. start() points WEBHOOK_FORWARD_URL here.
package standin.pricewebhook;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.compiere.util.CacheMgt;
import org.compiere.util.DB;
import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class PriceWebhookStandIn {
	private static HttpServer server;

	private PriceWebhookStandIn() {}

	/** Binds once and points WEBHOOK_FORWARD_URL at this server. */
	public static synchronized void start() {
		if (server == null) {
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			server.createContext("/webhook/prices", PriceWebhookStandIn::prices);
			server.start();
		}
		DB.executeUpdateEx("UPDATE adempiere.AD_SysConfig SET Value=? WHERE Name='WEBHOOK_FORWARD_URL'",
				new Object[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/webhook/prices"}, null);
		CacheMgt.get().reset();
	}

	/** Price of a product page: between 10.000 and 99.990 CLP, fixed per URL. */
	public static long price(String url) {
		return 10_000 + Math.floorMod(url.hashCode(), 9_000) * 10L;
	}

	private static void prices(HttpExchange exchange) throws IOException {
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank()) {
			reply(exchange, 401, "{\"error\":\"unauthorized\"}");
			return;
		}
		JSONArray products = new JSONArray(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		JSONArray output = new JSONArray();
		for (int i = 0; i < products.length(); i++) {
			JSONObject product = products.getJSONObject(i);
			JSONArray urls = product.optJSONArray("urls");
			for (int j = 0; urls != null && j < urls.length(); j++) {
				String url = urls.getString(j);
				long price = price(url);
				JSONObject item = new JSONObject().put("url", url).put("codigo", product.optString("codigo_producto"))
						.put("precio", "$" + String.format("%,d", price).replace(',', '.'));
				if (url.contains("paris.cl"))
					item.put("precio_oferta", price * 9 / 10);
				output.put(item);
			}
		}
		reply(exchange, 200, output.toString());
	}

	private static void reply(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
