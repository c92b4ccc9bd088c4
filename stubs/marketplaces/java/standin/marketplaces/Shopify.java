/*
 * Stand-in for a Shopify store's Admin API (<shop>.myshopify.com): the GraphQL orders query the
 * order import sends (search by created_at range or by id, cursor pages), the token endpoint
 * (client credentials, or an authorization code that authorize issued), and the inventory the stock
 * publication reads and sets (location, variants by SKU with their quantities,
 * inventorySetQuantities). The app's credentials and tokens, orders and
 * inventory are kept in target/standin-state/<database>/shopify.json (see State): {"clientId",
 * "clientSecret", "tokens": {"<token>": "admin"|"app"}, "orders": [<order node as the orders query
 * answers it>], "items": {"<SKU>": "<inventory item id>"}, "levels": {"<item id>|<location id>":
 * {"available": n, "on_hand": n}}}; answers are computed from them and the request. Opening the app
 * from the store's admin and approving it are the browser's part: launch(shop) answers the signed
 * install request and authorize(url) the signed callback of an authorization URL (issued codes stay
 * in memory).
 * Reached through the senders of the import and of HubShopify that the start sets (the clients pin
 * the real *.myshopify.com host); the
 * earlier import, which builds https://<shop domain>/admin/api/... from its store setting, reaches
 * the same handlers over HTTPS on 127.0.0.1 with a certificate made for the run (the JDK's keytool)
 * that the JVM's default TLS context then trusts.
 */
package standin.marketplaces;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.compiere.util.DB;
import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class Shopify {
	private static HttpServer server;
	private static HttpsServer secure;
	private static final List<JSONObject> ORDERS = new CopyOnWriteArrayList<>();
	private static final Map<String, String> TOKENS = new HashMap<>();
	private static final AtomicLong IDS = new AtomicLong(5000000000L);
	private static volatile String clientId = "", clientSecret = "";
	/** Issued authorization codes: the granted scope and, for a per-user grant, the shop. */
	private static final Map<String, String[]> CODES = new java.util.concurrent.ConcurrentHashMap<>();
	/** SKU to inventory item id, and item/location to quantity name to quantity. */
	private static final Map<String, String> ITEMS = new java.util.concurrent.ConcurrentHashMap<>();
	private static final Map<String, Map<String, Integer>> LEVELS = new java.util.concurrent.ConcurrentHashMap<>();
	private static final Pattern CREATED = Pattern.compile("created_at:(>=|<=|<)(\\S+)");

	private Shopify() {
	}

	public static synchronized void start() {
		if (server != null)
			return;
		JSONObject state = State.load("shopify");
		clientId = state.optString("clientId");
		clientSecret = state.optString("clientSecret");
		state.optJSONObject("tokens", new JSONObject()).toMap().forEach((token, kind) -> TOKENS.put(token, (String) kind));
		state.optJSONArray("orders", new JSONArray()).forEach(order -> ORDERS.add((JSONObject) order));
		state.optJSONObject("items", new JSONObject()).toMap().forEach((sku, item) -> ITEMS.put(sku, (String) item));
		JSONObject levels = state.optJSONObject("levels", new JSONObject());
		levels.keySet().forEach(key -> LEVELS.put(key, new java.util.concurrent.ConcurrentHashMap<>(Map.of(
				"available", levels.getJSONObject(key).getInt("available"), "on_hand", levels.getJSONObject(key).getInt("on_hand")))));
		IDS.addAndGet(ORDERS.size() + LEVELS.size());
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			secure.setHttpsConfigurator(new HttpsConfigurator(tls()));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		server.createContext("/", Shopify::handle);
		server.start();
		secure.createContext("/", Shopify::handle);
		secure.start();
		// The store domains of the earlier import (AD_Ref_List.Help of AJ_Shopify_Config) that name this machine.
		DB.executeUpdateEx("UPDATE adempiere.AD_Ref_List SET Help=? WHERE Help LIKE '127.0.0.1:%' AND AD_Reference_ID IN "
				+ "(SELECT AD_Reference_ID FROM adempiere.AD_Reference WHERE Name='AJ_Shopify_Config')", new Object[] {domain()}, null);
	}

	/**
	 * A self-signed certificate for 127.0.0.1 and localhost, made by the JDK's keytool for this run; it
	 * becomes the JVM's default TLS context, trusted besides the JDK's own authorities.
	 */
	private static SSLContext tls() throws Exception {
		char[] password = "changeit".toCharArray();
		Path file = Path.of("target", "shopify-standin-" + ProcessHandle.current().pid() + ".p12").toAbsolutePath();
		Files.createDirectories(file.getParent());
		Files.deleteIfExists(file);
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
				"-alias", "shopify", "-keyalg", "EC", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
				"-validity", "2", "-storetype", "PKCS12", "-keystore", file.toString(), "-storepass", "changeit")
				.redirectErrorStream(true).start();
		String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (keytool.waitFor() != 0)
			throw new IOException("keytool: " + output);
		KeyStore keys = KeyStore.getInstance(file.toFile(), password);
		Files.delete(file);
		KeyStore trusted = KeyStore.getInstance(Path.of(System.getProperty("java.home"), "lib", "security", "cacerts").toFile(), password);
		trusted.setCertificateEntry("shopify-standin", keys.getCertificate("shopify"));
		KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		km.init(keys, password);
		TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tm.init(trusted);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(km.getKeyManagers(), tm.getTrustManagers(), null);
		SSLContext.setDefault(context);
		return context;
	}

	/** The shop domain (host:port) of the HTTPS side, as the earlier import's store setting holds it. */
	public static String domain() {
		start();
		return "127.0.0.1:" + secure.getAddress().getPort();
	}

	public static String url() {
		start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The store's app (it reads orders, customers and products): its client credentials and a fixed admin token. */
	public static synchronized void app(String id, String secret, String adminToken) {
		clientId = id;
		clientSecret = secret;
		TOKENS.put(adminToken, "admin");
		save();
	}

	/** The app (see app) opened from the shop's admin: the install request Shopify sends the app's URL. */
	public static Map<String, String> launch(String shop) {
		return signed(new TreeMap<>(Map.of("shop", shop, "timestamp", String.valueOf(System.currentTimeMillis() / 1000))));
	}

	/**
	 * The shop's owner approves the app at the authorization URL (HubShopifyOAuth.begin or
	 * HubShopifyInstall.begin made it); returns the parameters Shopify's redirect brings to the callback.
	 */
	public static Map<String, String> authorize(String authorizationUrl) {
		URI url = URI.create(authorizationUrl);
		Map<String, String> query = form(url.getRawQuery());
		if (!clientId.equals(query.get("client_id")))
			throw new IllegalArgumentException("The store has no app " + query.get("client_id"));
		String code = UUID.randomUUID().toString().replace("-", "");
		CODES.put(code, new String[] { query.get("scope"), query.containsKey("grant_options[]") ? url.getHost() : null });
		return signed(new TreeMap<>(Map.of("code", code, "shop", url.getHost(), "state", query.get("state"),
				"timestamp", String.valueOf(System.currentTimeMillis() / 1000))));
	}

	/** Adds the hmac Shopify signs its requests to the app with: the sorted key=value pairs, keyed by the app's secret. */
	private static Map<String, String> signed(TreeMap<String, String> parameters) {
		StringBuilder message = new StringBuilder();
		parameters.forEach((key, value) -> message.append(message.isEmpty() ? "" : "&").append(key).append('=').append(value));
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(clientSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			parameters.put("hmac", HexFormat.of().formatHex(mac.doFinal(message.toString().getBytes(StandardCharsets.UTF_8))));
		} catch (java.security.GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		return parameters;
	}

	/** A paid order of one line item; returns its GID. */
	public static String order(String sku, int quantity, BigDecimal unitPrice, String email, Instant created) {
		long id = IDS.incrementAndGet();
		JSONObject money = new JSONObject().put("shopMoney",
				new JSONObject().put("amount", unitPrice.toPlainString()).put("currencyCode", "CLP"));
		JSONObject node = new JSONObject().put("id", "gid://shopify/Order/" + id).put("name", "#" + (id % 100000))
				.put("createdAt", created.toString()).put("displayFinancialStatus", "PAID")
				.put("paymentGatewayNames", new JSONArray().put("manual"))
				.put("customer", new JSONObject().put("displayName", "Cliente " + id).put("email", email))
				.put("shippingAddress", JSONObject.NULL).put("billingAddress", JSONObject.NULL)
				.put("shippingLines", new JSONObject().put("pageInfo", new JSONObject().put("hasNextPage", false))
						.put("edges", new JSONArray()))
				.put("lineItems", new JSONObject().put("pageInfo", new JSONObject().put("hasNextPage", false))
						.put("edges", new JSONArray().put(new JSONObject().put("node", new JSONObject()
								.put("quantity", quantity).put("originalUnitPriceSet", money).put("sku", sku)
								.put("variant", new JSONObject().put("sku", sku))))))
				.put("discountCode", JSONObject.NULL)
				.put("totalDiscountsSet", new JSONObject().put("shopMoney",
						new JSONObject().put("amount", "0").put("currencyCode", "CLP")))
				.put("transactions", new JSONArray().put(new JSONObject().put("paymentId", "p-" + id)));
		ORDERS.add(node);
		save();
		return node.getString("id");
	}

	/** A tracked variant with its available and on-hand quantity at a location; returns its inventory item id. */
	public static String variant(String sku, String locationId, int quantity) {
		String item = "gid://shopify/InventoryItem/" + IDS.incrementAndGet();
		ITEMS.put(sku, item);
		LEVELS.put(item + "|" + locationId, new java.util.concurrent.ConcurrentHashMap<>(Map.of("available", quantity, "on_hand", quantity)));
		save();
		return item;
	}

	private static synchronized void save() {
		State.save("shopify", new JSONObject().put("clientId", clientId).put("clientSecret", clientSecret).put("tokens", TOKENS)
				.put("orders", ORDERS).put("items", ITEMS).put("levels", LEVELS));
	}

	public static int quantity(String sku, String locationId, String name) {
		return LEVELS.get(ITEMS.get(sku) + "|" + locationId).get(name);
	}

	/** The inventory part of the Admin GraphQL API: location, variants by SKU, set quantities. */
	private static JSONObject inventory(String query, JSONObject variables) {
		JSONObject data = new JSONObject();
		String location = variables.optString("location", variables.optString("id", ""));
		if (query.contains("location(id:"))
			data.put("location", new JSONObject().put("id", location).put("name", "Sucursal").put("isActive", true));
		if (query.contains("productVariants(")) {
			String sku = variables.getString("sku").replaceFirst("^sku:\"(.*)\"$", "$1");
			JSONArray nodes = new JSONArray();
			String item = ITEMS.get(sku);
			if (item != null) {
				Map<String, Integer> level = LEVELS.get(item + "|" + location);
				JSONArray quantities = new JSONArray();
				if (level != null)
					level.forEach((name, value) -> quantities.put(new JSONObject().put("name", name).put("quantity", value)));
				nodes.put(new JSONObject().put("sku", sku).put("inventoryItem", new JSONObject().put("id", item).put("tracked", true)
						.put("inventoryLevel", level == null ? JSONObject.NULL : new JSONObject().put("quantities", quantities))));
			}
			data.put("productVariants", new JSONObject().put("pageInfo", new JSONObject().put("hasNextPage", false)).put("nodes", nodes));
		}
		if (query.contains("inventorySetQuantities(")) {
			JSONObject input = variables.getJSONObject("input");
			String name = input.getString("name");
			JSONArray changes = new JSONArray(), errors = new JSONArray();
			JSONArray quantities = input.getJSONArray("quantities");
			for (int i = 0; i < quantities.length(); i++) {
				JSONObject q = quantities.getJSONObject(i);
				Map<String, Integer> level = LEVELS.get(q.getString("inventoryItemId") + "|" + q.getString("locationId"));
				if (level == null) {
					errors.put(new JSONObject().put("code", "ITEM_NOT_STOCKED_AT_LOCATION").put("message", "Not stocked"));
					continue;
				}
				int before = level.get(name);
				if (q.has("changeFromQuantity") && q.getInt("changeFromQuantity") != before) {
					errors.put(new JSONObject().put("code", "CHANGE_FROM_QUANTITY_STALE").put("message", "Stale quantity"));
					continue;
				}
				int after = q.getInt("quantity");
				level.put(name, after);
				if ("available".equals(name))
					level.put("on_hand", level.get("on_hand") + after - before);
				changes.put(new JSONObject().put("name", name).put("delta", after - before).put("quantityAfterChange", after));
			}
			save();
			data.put("inventorySetQuantities", new JSONObject().put("userErrors", errors)
					.put("inventoryAdjustmentGroup", errors.isEmpty() ? new JSONObject().put("changes", changes) : JSONObject.NULL));
		}
		return new JSONObject().put("data", data);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			String path = exchange.getRequestURI().getPath();
			String body;
			try (InputStream in = exchange.getRequestBody()) {
				body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			if (path.equals("/admin/oauth/access_token")) {
				// A form (client credentials) or, from the authorization-code exchange, a JSON object.
				Map<String, String> form = form(body.startsWith("{") ? "" : body);
				if (body.startsWith("{"))
					new JSONObject(body).toMap().forEach((key, value) -> form.put(key, String.valueOf(value)));
				String[] code = form.containsKey("code") ? CODES.remove(form.get("code")) : null;
				if (code == null && !"client_credentials".equals(form.get("grant_type")) || !clientId.equals(form.get("client_id"))
						|| !clientSecret.equals(form.get("client_secret"))) {
					send(exchange, 400, new JSONObject().put("error", "invalid_client"));
					return;
				}
				String token = "shpat_" + UUID.randomUUID().toString().replace("-", "");
				synchronized (Shopify.class) {
					TOKENS.put(token, "app");
					save();
				}
				JSONObject answer = new JSONObject().put("access_token", token)
						.put("scope", code == null ? "read_orders,read_customers,read_products" : code[0]).put("expires_in", 86399);
				// An expiring offline token comes with its refresh token; a per-user grant names the approving user.
				if (code != null && "1".equals(form.get("expiring")))
					answer.put("refresh_token", "shprt_" + UUID.randomUUID().toString().replace("-", ""))
							.put("refresh_token_expires_in", 7776000);
				if (code != null && code[1] != null)
					answer.put("associated_user_scope", code[0]).put("associated_user", new JSONObject()
							.put("id", Math.abs((long) code[1].hashCode())).put("email", "owner@" + code[1]).put("account_owner", true));
				send(exchange, 200, answer);
			} else if (path.matches("/admin/api/[0-9-]+/graphql\\.json")) {
				if (!TOKENS.containsKey(String.valueOf(exchange.getRequestHeaders().getFirst("X-Shopify-Access-Token")))) {
					send(exchange, 401, new JSONObject().put("errors", "[API] Invalid API key or access token"));
					return;
				}
				JSONObject request = new JSONObject(body);
				JSONObject variables = request.optJSONObject("variables", new JSONObject());
				if (request.optString("query").contains("productVariants(") || request.optString("query").contains("inventorySetQuantities(")
						|| request.optString("query").contains("EurekaLocation")) {
					send(exchange, 200, inventory(request.getString("query"), variables));
					return;
				}
				if (!request.optString("query").contains("orders(")) {
					send(exchange, 200, new JSONObject().put("errors", new JSONArray().put(
							new JSONObject().put("message", "Field not supported by the stand-in"))));
					return;
				}
				send(exchange, 200, orders(variables.optString("query"), variables.optInt("first", 50),
						variables.optString("cursor", null)));
			} else
				send(exchange, 404, new JSONObject().put("errors", "Not Found"));
		}
	}

	/** Orders matching the search (created_at bounds or id:N), oldest first; the cursor is an offset. */
	private static JSONObject orders(String search, int first, String cursor) {
		Instant from = Instant.MIN, to = Instant.MAX;
		Matcher m = CREATED.matcher(search);
		while (m.find()) {
			if (">=".equals(m.group(1)))
				from = Instant.parse(m.group(2));
			else if ("<".equals(m.group(1)))
				to = Instant.parse(m.group(2)).minusNanos(1);
			else
				to = Instant.parse(m.group(2));
		}
		String id = search.startsWith("id:") ? "gid://shopify/Order/" + search.substring(3).trim() : null;
		List<JSONObject> matching = new ArrayList<>();
		for (JSONObject order : ORDERS) {
			Instant created = Instant.parse(order.getString("createdAt"));
			if (id != null ? id.equals(order.getString("id")) : !created.isBefore(from) && !created.isAfter(to))
				matching.add(order);
		}
		matching.sort((a, b) -> a.getString("createdAt").compareTo(b.getString("createdAt")));
		int offset = cursor == null ? 0 : Integer.parseInt(cursor);
		JSONArray edges = new JSONArray();
		int end = Math.min(matching.size(), offset + first);
		for (int i = offset; i < end; i++)
			edges.put(new JSONObject().put("cursor", String.valueOf(i + 1)).put("node", matching.get(i)));
		return new JSONObject().put("data", new JSONObject().put("orders", new JSONObject().put("edges", edges)
				.put("pageInfo", new JSONObject().put("hasNextPage", end < matching.size())
						.put("endCursor", end == offset ? JSONObject.NULL : String.valueOf(end)))));
	}

	private static Map<String, String> form(String body) {
		Map<String, String> values = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return values;
	}

	private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
