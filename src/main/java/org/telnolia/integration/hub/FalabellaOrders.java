package org.telnolia.integration.hub;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lectura y validación de pedidos de Falabella.
 */
public final class FalabellaOrders {

	private static final Set<String> IMPORTABLE =
			Set.of("pending", "ready_to_ship", "shipped", "delivered");
	private static final Set<String> EXCLUDED = Set.of(
			"canceled", "failed_delivery", "return_shipped_by_customer",
			"return_waiting_for_approval", "return_rejected", "returned");

	private FalabellaOrders() { }

	public static final class Page {
		public final List<JSONObject> orders;
		public final int count;
		private Page(List<JSONObject> orders, int count) {
			this.orders = orders;
			this.count = count;
		}
	}

	public static final class Line {
		public final String sku;
		public final BigDecimal price;
		public final int quantity;
		private Line(String sku, BigDecimal price, int quantity) {
			this.sku = sku;
			this.price = price;
			this.quantity = quantity;
		}
	}

	public static final class Order {
		public final String id;
		public final String number;
		public final Timestamp createdAt;
		public final List<Line> lines;
		public final BigDecimal freight;
		public final BigDecimal expectedTotal;
		public final int excludedUnits;
		private Order(String id, String number, Timestamp createdAt, List<Line> lines,
				BigDecimal freight, BigDecimal expectedTotal, int excludedUnits) {
			this.id = id;
			this.number = number;
			this.createdAt = createdAt;
			this.lines = lines;
			this.freight = freight;
			this.expectedTotal = expectedTotal;
			this.excludedUnits = excludedUnits;
		}
	}

	public static Page page(String body, int limit) {
		if (limit < 1 || limit > 50) {
			throw new IllegalArgumentException("Falabella GetOrders: límite de consulta inválido.");
		}
		JSONObject root;
		try {
			root = success(body, "GetOrders");
		} catch (RuntimeException invalid) {
			throw new IllegalArgumentException(
					"Falabella GetOrders: estructura SuccessResponse/Head inválida.");
		}
		int total;
		try {
			Object rawTotal = root.getJSONObject("Head").get("TotalCount");
			total = Integer.parseInt(String.valueOf(rawTotal));
			if (total < 0 || total > 100_000) {
				throw new IllegalArgumentException();
			}
		} catch (RuntimeException invalid) {
			throw new IllegalArgumentException(
					"Falabella GetOrders: TotalCount ausente o inválido.");
		}
		List<JSONObject> orders = getOrders(root, total);
		if (orders.size() > limit) {
			throw new IllegalArgumentException(
					"Falabella GetOrders: recibió más pedidos que el límite solicitado.");
		}
		for (JSONObject order : orders) {
			try {
				id(order.getString("OrderId"));
				id(order.getString("OrderNumber"));
			} catch (RuntimeException invalid) {
				throw new IllegalArgumentException(
						"Falabella GetOrders: OrderId u OrderNumber ausente o inválido.");
			}
		}
		return new Page(List.copyOf(orders), total);
	}

	private static List<JSONObject> getOrders(JSONObject root, int total) {
		Object responseBody = root.opt("Body");
		if (empty(responseBody)) {
			return emptyOrders(total, "Body ausente o vacío");
		}
		if (!(responseBody instanceof JSONObject body)) {
			throw invalidOrders("Body tiene un tipo inesperado", total);
		}
		Object ordersValue = body.opt("Orders");
		if (empty(ordersValue)) {
			return emptyOrders(total, "Body.Orders ausente o vacío");
		}
		List<JSONObject> orders = new ArrayList<>();
		if (ordersValue instanceof JSONObject ordersObject) {
			if (ordersObject.has("Order")) {
				collectOrders(ordersObject.opt("Order"), orders, total);
			} else if (ordersObject.has("OrderId") && ordersObject.has("OrderNumber")) {
				orders.add(ordersObject);
			} else if (total == 0 && ordersObject.length() == 0) {
				return List.of();
			} else {
				throw invalidOrders("Body.Orders no contiene pedidos reconocibles", total);
			}
		} else if (ordersValue instanceof JSONArray ordersArray) {
			if (ordersArray.length() == 0) {
				return emptyOrders(total, "Body.Orders es un arreglo vacío");
			}
			for (int index = 0; index < ordersArray.length(); index++) {
				Object item = ordersArray.get(index);
				if (!(item instanceof JSONObject order)) {
					throw invalidOrders("Body.Orders contiene un elemento no válido", total);
				}
				if (order.has("OrderId") && order.has("OrderNumber")) {
					orders.add(order);
				} else if (order.has("Order")) {
					collectOrders(order.opt("Order"), orders, total);
				} else {
					throw invalidOrders("Body.Orders contiene un elemento sin Order", total);
				}
			}
		} else {
			throw invalidOrders("Body.Orders tiene tipo " + jsonType(ordersValue)
					+ "; se esperaba objeto o arreglo", total);
		}
		if (total == 0 && !orders.isEmpty()) {
			throw invalidOrders("TotalCount es cero pero se recibieron pedidos", total);
		}
		if (total > 0 && orders.isEmpty()) {
			throw invalidOrders("TotalCount indica pedidos pero la colección está vacía", total);
		}
		return orders;
	}

	private static void collectOrders(Object orderValue, List<JSONObject> target, int total) {
		if (empty(orderValue)) {
			if (total == 0) {
				return;
			}
			throw invalidOrders("Body.Orders.Order ausente o vacío", total);
		}
		if (orderValue instanceof JSONObject order) {
			target.add(order);
		} else if (orderValue instanceof JSONArray orders) {
			for (int index = 0; index < orders.length(); index++) {
				Object item = orders.get(index);
				if (!(item instanceof JSONObject order)) {
					throw invalidOrders("Body.Orders.Order contiene un elemento no válido", total);
				}
				target.add(order);
			}
		} else {
			throw invalidOrders("Body.Orders.Order tiene un tipo inesperado", total);
		}
	}

	private static String jsonType(Object value) {
		if (value instanceof String) {
			return "texto";
		}
		if (value instanceof Number) {
			return "número";
		}
		if (value instanceof Boolean) {
			return "booleano";
		}
		return "no reconocido";
	}

	private static boolean empty(Object value) {
		return value == null || value == JSONObject.NULL
				|| (value instanceof String text && text.isBlank());
	}

	private static List<JSONObject> emptyOrders(int total, String reason) {
		if (total == 0) {
			return List.of();
		}
		throw invalidOrders(reason, total);
	}

	private static IllegalArgumentException invalidOrders(String reason, int total) {
		return new IllegalArgumentException(
				"Falabella GetOrders: " + reason + " (TotalCount=" + total + ").");
	}

	public static Map<String, JSONObject> items(String body, List<String> expectedIds) {
		try {
			JSONObject root = success(body, "GetMultipleOrderItems");
			List<JSONObject> orders = objects(root.getJSONObject("Body").get("Orders"), "Order");
			Map<String, JSONObject> result = new LinkedHashMap<>();
			for (JSONObject order : orders) {
				String id = id(order.getString("OrderId"));
				if (!expectedIds.contains(id) || result.put(id, order) != null) {
					throw new IllegalArgumentException();
				}
			}
			if (result.size() != expectedIds.size()) {
				throw new IllegalArgumentException();
			}
			return result;
		} catch (RuntimeException failure) {
			throw new IllegalArgumentException("Falabella devolvió ítems incompletos o inválidos.");
		}
	}

	public static Order order(JSONObject metadata, JSONObject detail) {
		try {
			String id = id(metadata.getString("OrderId"));
			String number = id(metadata.getString("OrderNumber"));
			if (!id.equals(detail.getString("OrderId"))
					|| !number.equals(detail.getString("OrderNumber"))) {
				throw new IllegalArgumentException();
			}
			Timestamp createdAt = Timestamp.from(LocalDateTime
					.parse(metadata.getString("CreatedAt").replace(' ', 'T'))
					.toInstant(ZoneOffset.UTC));
			List<JSONObject> rows = objects(detail.get("OrderItems"), "OrderItem");
			if (rows.isEmpty() || rows.size() > 1000
					|| Integer.parseInt(metadata.getString("ItemsCount")) != rows.size()) {
				throw new IllegalArgumentException();
			}
			Map<String, Line> byConcept = new LinkedHashMap<>();
			Set<String> itemIds = new HashSet<>();
			BigDecimal freight = BigDecimal.ZERO;
			BigDecimal expectedTotal = BigDecimal.ZERO;
			int excluded = 0;
			for (JSONObject item : rows) {
				if (!id.equals(item.getString("OrderId"))) {
					throw new IllegalArgumentException();
				}
				String itemId = id(item.getString("OrderItemId"));
				if (!itemIds.add(itemId)) {
					throw new IllegalArgumentException();
				}
				String status = item.getString("Status").toLowerCase(Locale.ROOT);
				if (EXCLUDED.contains(status)) {
					excluded++;
					continue;
				}
				if (!IMPORTABLE.contains(status)) {
					throw new IllegalArgumentException(
							"Estado Falabella no documentado; pedido pendiente de revisión.");
				}
				if (!"CLP".equals(item.getString("Currency"))) {
					throw new IllegalArgumentException();
				}
				String sku = item.getString("Sku").trim();
				if (sku.isEmpty() || sku.length() > 80) {
					throw new IllegalArgumentException();
				}
				BigDecimal price = money(item.get("PaidPrice"));
				BigDecimal itemFreight = money(item.get("ShippingAmount"));
				String key = sku + '\u0000' + price.toPlainString();
				Line current = byConcept.get(key);
				byConcept.put(key, new Line(sku, price, current == null ? 1 : current.quantity + 1));
				freight = freight.add(itemFreight);
				expectedTotal = expectedTotal.add(price).add(itemFreight);
			}
			if (excluded > 0 && !byConcept.isEmpty()) {
				throw new IllegalArgumentException(
						"Pedido Falabella con ítems devueltos o anulados: revisar antes de importar.");
			}
			return new Order(id, number, createdAt, List.copyOf(byConcept.values()),
					freight, expectedTotal, excluded);
		} catch (IllegalArgumentException known) {
			if (known.getMessage() != null
					&& known.getMessage().startsWith("Pedido Falabella")) {
				throw known;
			}
			if (known.getMessage() != null
					&& known.getMessage().startsWith("Estado Falabella")) {
				throw known;
			}
			throw new IllegalArgumentException(
					"Falabella devolvió un pedido con datos o importes inválidos.");
		} catch (RuntimeException failure) {
			throw new IllegalArgumentException(
					"Falabella devolvió un pedido con datos o importes inválidos.");
		}
	}

	private static JSONObject success(String body, String action) {
		if (body == null || body.length() > 4194304) {
			throw new IllegalArgumentException();
		}
		JSONObject root = new JSONObject(body).getJSONObject("SuccessResponse");
		String responseAction = root.getJSONObject("Head").getString("RequestAction");
		if (!action.equals(responseAction)) {
			throw new IllegalArgumentException();
		}
		return root;
	}

	private static List<JSONObject> objects(Object parent, String property) {
		if (parent instanceof String text && text.isEmpty()) {
			return List.of();
		}
		Object value = ((JSONObject) parent).get(property);
		if (value instanceof JSONObject object) {
			return List.of(object);
		}
		if (value instanceof JSONArray array) {
			List<JSONObject> result = new ArrayList<>();
			for (int index = 0; index < array.length(); index++) {
				result.add(array.getJSONObject(index));
			}
			return result;
		}
		if (value instanceof String text && text.isEmpty()) {
			return List.of();
		}
		throw new IllegalArgumentException();
	}

	private static String id(String value) {
		if (value == null || !value.matches("[0-9]{1,20}")) {
			throw new IllegalArgumentException();
		}
		return value;
	}

	private static BigDecimal money(Object source) {
		String value = String.valueOf(source);
		if (!value.matches("(?:[0-9]+|[0-9]{1,3}(?:,[0-9]{3})+)(?:\\.[0-9]{1,2})?")) {
			throw new IllegalArgumentException();
		}
		BigDecimal amount = new BigDecimal(value.replace(",", ""));
		if (amount.signum() < 0 || amount.scale() > 2
				|| amount.compareTo(new BigDecimal("1000000000")) > 0) {
			throw new IllegalArgumentException();
		}
		return amount.setScale(2);
	}
}
