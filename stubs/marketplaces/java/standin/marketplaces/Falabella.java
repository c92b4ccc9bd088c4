/*
 * Stand-in for the Falabella Seller Center API (sellercenter-api.falabella.com): signed GET calls
 * GetOrders (creation window, Limit/Offset) and GetMultipleOrderItems (OrderIdList). The signature
 * (HMAC-SHA256 of the sorted query, keyed by the seller's API key) is checked per UserID. Sellers'
 * keys and orders are kept in target/standin-state/<database>/falabella.json (see State):
 * {"keys": {"<UserID>": "<API key>"}, "orders": [<order as GetOrders answers it, with its seller's
 * "__user" and its "__items" as GetMultipleOrderItems answers them>]}. Reached through
 * FalabellaClient's sender (the client calls a fixed host).
 */
package standin.marketplaces;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves the GetOrders and GetMultipleOrderItems actions from an HttpServer on a free loopback
 * port, which start binds once after loading seller keys and orders through State; seller and
 * order add to that data and write it back through save. A request is answered only if its
 * Signature equals the hex HMAC-SHA256 of the raw query with a trailing Signature removed, keyed
 * by the UserID's stored key. GetOrders keeps the seller's orders with CreatedAt in [CreatedAfter,
 * CreatedBefore) and pages them by Offset (default 0) and Limit (default 50). A mismatch or an
 * unknown action gets an ErrorResponse with status 200.
 */
public final class Falabella {
	private static HttpServer server;
	private static final List<JSONObject> ORDERS = new CopyOnWriteArrayList<>();
	private static final Map<String, String> KEYS = new ConcurrentHashMap<>();
	private static final AtomicLong IDS = new AtomicLong(8000000);
	private static final DateTimeFormatter CREATED = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private Falabella() {
	}

	public static synchronized void start() {
		if (server != null)
			return;
		JSONObject state = State.load("falabella");
		state.optJSONObject("keys", new JSONObject()).toMap().forEach((user, key) -> KEYS.put(user, (String) key));
		state.optJSONArray("orders", new JSONArray()).forEach(order -> ORDERS.add((JSONObject) order));
		IDS.addAndGet(ORDERS.size());
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		server.createContext("/", Falabella::handle);
		server.start();
	}

	public static String url() {
		start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public static void seller(String userId, String apiKey) {
		KEYS.put(userId, apiKey);
		save();
	}

	/** An order of the seller with `units` pending items of one SKU; returns its OrderNumber. */
	public static String order(String userId, String sku, int units, BigDecimal paidPrice, BigDecimal shipping,
			LocalDateTime createdUtc) {
		long id = IDS.incrementAndGet();
		JSONArray items = new JSONArray();
		for (int i = 0; i < units; i++)
			items.put(new JSONObject().put("OrderId", String.valueOf(id)).put("OrderItemId", String.valueOf(id * 10 + i))
					.put("Status", "pending").put("Currency", "CLP").put("Sku", sku)
					.put("PaidPrice", paidPrice.setScale(2).toPlainString())
					.put("ShippingAmount", (i == 0 ? shipping : BigDecimal.ZERO).setScale(2).toPlainString()));
		ORDERS.add(new JSONObject().put("__user", userId).put("OrderId", String.valueOf(id))
				.put("OrderNumber", String.valueOf(id + 100000000)).put("CreatedAt", createdUtc.format(CREATED))
				.put("ItemsCount", String.valueOf(units)).put("__items", items));
		save();
		return String.valueOf(id + 100000000);
	}

	private static synchronized void save() {
		State.save("falabella", new JSONObject().put("keys", KEYS).put("orders", ORDERS));
	}

	private static void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			String raw = exchange.getRequestURI().getRawQuery();
			Map<String, String> query = new TreeMap<>();
			String unsigned = raw == null ? "" : raw.replaceFirst("&Signature=[0-9a-f]*$", "");
			for (String pair : (raw == null ? "" : raw).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
			String key = KEYS.get(query.getOrDefault("UserID", ""));
			if (key == null || !sign(unsigned, key).equals(query.get("Signature"))) {
				send(exchange, 200, new JSONObject().put("ErrorResponse", new JSONObject().put("Head",
						new JSONObject().put("ErrorCode", "E007").put("ErrorMessage", "Login failed. Signature mismatch"))));
				return;
			}
			String user = query.get("UserID");
			String action = query.get("Action");
			JSONArray orders = new JSONArray();
			int total;
			if ("GetOrders".equals(action)) {
				OffsetDateTime after = OffsetDateTime.parse(query.get("CreatedAfter")),
						before = OffsetDateTime.parse(query.get("CreatedBefore"));
				List<JSONObject> matching = new ArrayList<>();
				for (JSONObject order : ORDERS) {
					OffsetDateTime created = LocalDateTime.parse(order.getString("CreatedAt"), CREATED).atOffset(ZoneOffset.UTC);
					if (order.getString("__user").equals(user) && !created.isBefore(after) && created.isBefore(before))
						matching.add(order);
				}
				int offset = Integer.parseInt(query.getOrDefault("Offset", "0")), limit = Integer.parseInt(query.getOrDefault("Limit", "50"));
				for (int i = offset; i < Math.min(matching.size(), offset + limit); i++) {
					JSONObject order = new JSONObject(matching.get(i).toString());
					order.remove("__user");
					order.remove("__items");
					orders.put(order);
				}
				total = matching.size();
			} else if ("GetMultipleOrderItems".equals(action)) {
				for (String id : query.getOrDefault("OrderIdList", "[]").replaceAll("[\\[\\] ]", "").split(","))
					for (JSONObject order : ORDERS)
						if (order.getString("__user").equals(user) && order.getString("OrderId").equals(id))
							orders.put(new JSONObject().put("OrderId", id).put("OrderNumber", order.getString("OrderNumber"))
									.put("OrderItems", new JSONObject().put("OrderItem", order.getJSONArray("__items"))));
				total = orders.length();
			} else {
				send(exchange, 200, new JSONObject().put("ErrorResponse",
						new JSONObject().put("Head", new JSONObject().put("ErrorCode", "E008").put("ErrorMessage", "Invalid Action"))));
				return;
			}
			send(exchange, 200, new JSONObject().put("SuccessResponse", new JSONObject()
					.put("Head", new JSONObject().put("RequestAction", action).put("TotalCount", String.valueOf(total)))
					.put("Body", orders.isEmpty() ? "" : new JSONObject().put("Orders", new JSONObject().put("Order", orders)))));
		}
	}

	private static String sign(String query, String apiKey) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(apiKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			return HexFormat.of().formatHex(mac.doFinal(query.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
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
