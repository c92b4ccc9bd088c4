package org.telnolia.integration.hub;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lectura y validación de subórdenes Paris (GET /v3/sub-orders): una página con el total informado
 * y las subórdenes tal como llegan, y cada suborden con sus unidades agrupadas por SKU y precio.
 */
public final class ParisOrders {

	/** Unidades que ya no se venden: no entran en la nota de venta. */
	private static final Set<String> EXCLUDED = Set.of("cancelled", "canceled", "refunded", "returned");

	private ParisOrders() {
	}

	public static final class Page {
		public final int count;
		public final List<Object> orders;

		private Page(int count, List<Object> orders) {
			this.count = count;
			this.orders = orders;
		}
	}

	public static final class Line {
		public final String sellerSku;
		public final BigDecimal unitPrice;
		public int quantity;

		private Line(String sellerSku, BigDecimal unitPrice) {
			this.sellerSku = sellerSku;
			this.unitPrice = unitPrice;
		}
	}

	public static final class SubOrder {
		public final String number;
		public final String origin;
		public final Timestamp orderedAt;
		public final List<Line> lines;
		public final BigDecimal dispatchCost;
		/** Some units were excluded, so the dispatch cost is left out for review. */
		public final boolean shippingOmitted;

		private SubOrder(String number, String origin, Timestamp orderedAt, List<Line> lines,
				BigDecimal dispatchCost, boolean shippingOmitted) {
			this.number = number;
			this.origin = origin;
			this.orderedAt = orderedAt;
			this.lines = lines;
			this.dispatchCost = dispatchCost;
			this.shippingOmitted = shippingOmitted;
		}
	}

	/** The body holds count (total of the query) and data (this page, at most limit rows). */
	public static Page parse(String body, int limit) {
		if (limit < 1 || limit > 100)
			throw new IllegalArgumentException("Paris: límite de consulta inválido.");
		try {
			JSONObject root = new JSONObject(body);
			int count = root.getInt("count");
			JSONArray data = root.getJSONArray("data");
			if (count < 0 || data.length() > limit)
				throw new IllegalArgumentException();
			List<Object> orders = new ArrayList<>();
			for (int i = 0; i < data.length(); i++)
				orders.add(data.get(i));
			return new Page(count, List.copyOf(orders));
		} catch (RuntimeException invalid) {
			throw new IllegalArgumentException("Paris devolvió una página de subórdenes inválida.");
		}
	}

	/**
	 * Each item of the sub-order is one unit. Units of the same SKU and gross price become one line;
	 * cancelled, refunded or returned units are left out.
	 */
	public static SubOrder parseOrder(JSONObject row, String sellerId) {
		String number = row.getString("subOrderNumber");
		if (!number.matches("[A-Za-z0-9_-]{1,80}"))
			throw new IllegalArgumentException("Número de suborden Paris inválido.");
		if (!sellerId.equalsIgnoreCase(row.getString("sellerId")))
			throw new SecurityException("La suborden Paris pertenece a otro vendedor.");
		Timestamp orderedAt = Timestamp.from(OffsetDateTime.parse(row.getString("createdAt")).toInstant());
		Map<String, Line> lines = new LinkedHashMap<>();
		int excluded = 0;
		JSONArray items = row.getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			if (EXCLUDED.contains(item.optString("status").toLowerCase(Locale.ROOT))) {
				excluded++;
				continue;
			}
			String sku = item.getString("sellerSku").trim();
			BigDecimal price = item.getBigDecimal("grossPrice");
			if (sku.isEmpty() || price.signum() < 0)
				throw new IllegalArgumentException("Unidad Paris sin SKU o con precio inválido.");
			lines.computeIfAbsent(sku + "|" + price.stripTrailingZeros().toPlainString(),
					_ -> new Line(sku, price)).quantity++;
		}
		BigDecimal dispatch = row.optBigDecimal("dispatchCost", BigDecimal.ZERO);
		boolean omitted = excluded > 0 && !lines.isEmpty() && dispatch.signum() > 0;
		return new SubOrder(number, row.optString("origin", "Paris"), orderedAt, List.copyOf(lines.values()),
				omitted ? BigDecimal.ZERO : dispatch, omitted);
	}
}
