/*
 * Validates one Shopify order node returned by query() and turns it into an immutable snapshot of
 * the order's current net sale in CLP. Any missing, malformed or inconsistent data throws
 * ReconciliationRequired. The constructor runs these steps in order: check eligibility and the
 * order id, parse the dates and money, walk at most 100 line items while skipping zero-quantity
 * lines, and require that the rounded line totals plus shipping equal the amount paid minus
 * refunds. It then hashes a canonical fingerprint into description, whose leading text is what
 * prefix(id) returns. nativeOrder re-expresses the snapshot as a fixed order shape with a single
 * shipping line.
 */
package org.telnolia.integration.hub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;

/**
 * Validación fail-closed de pedidos Shopify en la modalidad CURRENT_NET v1.
 */
public final class ShopifyOrderSnapshot {

	public static final String MODE = "CURRENT_NET";
	public static final String LEGACY = "LEGACY";
	/**
	 * String.matches tests the whole id, so the numeric tail must be a positive number with no
	 * leading zero and at most 20 digits.
	 */
	private static final String ORDER_ID = "gid://shopify/Order/[1-9][0-9]{0,19}";
	private static final String LINE_ID = "gid://shopify/LineItem/[1-9][0-9]{0,19}";

	public static final class Line {
		public final String sku;
		public final int quantity;
		public final BigDecimal price;
		public final String description;

		private Line (String sku, int quantity, BigDecimal price, String description) {
			this.sku = sku;
			this.quantity = quantity;
			this.price = price;
			this.description = description;
		}
	}

	/**
	 * Because this extends IllegalArgumentException, a caller catching that type also catches
	 * every rejection made here.
	 */
	public static final class ReconciliationRequired extends IllegalArgumentException {
		private static final long serialVersionUID = 1L;

		public ReconciliationRequired (String message) {
			super(message);
		}
	}

	public final String id;
	public final String name;
	public final String status;
	public final String description;
	public final Timestamp saleDate;
	public final Timestamp updatedAt;
	public final BigDecimal shipping;
	public final BigDecimal total;
	public final List<Line> lines;

	public static String query () {
		return query(false);
	}

	/**
	 * When flappRouting is set, the query also asks for tags and up to 100 shipping line codes,
	 * which the constructor never reads. The 100-line lineItems page matches the 100-entry cap
	 * that the constructor enforces.
	 */
	public static String query (boolean flappRouting) {
		return "query CurrentSales($first:Int!,$cursor:String,$query:String)"
				+ "{ orders(first:$first,after:$cursor,query:$query,sortKey:UPDATED_AT){"
				+ " pageInfo{hasNextPage endCursor}"
				+ " edges{node{ id name processedAt updatedAt test cancelledAt displayFinancialStatus currencyCode"
				+ " paymentGatewayNames"
				+ " totalPriceSet{shopMoney{amount currencyCode}}"
				+ " totalRefundedSet{shopMoney{amount currencyCode}}"
				+ " totalShippingPriceSet{shopMoney{amount currencyCode}}"
				+ (flappRouting ? " tags shippingLines(first:100){pageInfo{hasNextPage} edges{node{code source}}}" : "")
				+ " lineItems(first:100){pageInfo{hasNextPage} edges{node{id sku currentQuantity"
				+ " discountedUnitPriceAfterAllDiscountsSet{shopMoney{amount currencyCode}}"
				+ " customAttributes{key value}}}} }}}}";
	}

	/**
	 * Both bounds are inclusive and are written as UTC instants from Timestamp.toInstant. A null
	 * bound throws NullPointerException.
	 */
	public static String search (Timestamp from, Timestamp to) {
		return "updated_at:>='" + from.toInstant() + "' updated_at:<='"
				+ to.toInstant() + "'";
	}

	/**
	 * A non-boolean test field or an absent cancelledAt throws instead of returning false, so a
	 * malformed node cannot be skipped silently. Only non-test orders whose cancelledAt is JSON
	 * null and whose status is PAID or PARTIALLY_REFUNDED are eligible.
	 */
	public static boolean eligible (JsonObject node) {
		if (!node.has("test") || !node.get("test").isJsonPrimitive()
				|| !node.get("test").getAsJsonPrimitive().isBoolean()
				|| !node.has("cancelledAt")) throw invalid();
		String status = required(node, "displayFinancialStatus");
		return !node.get("test").getAsBoolean()
				&& node.get("cancelledAt").isJsonNull()
				&& ("PAID".equals(status) || "PARTIALLY_REFUNDED".equals(status));
	}

	public ShopifyOrderSnapshot (JsonObject node) {
		id = required(node, "id");
		if (!id.matches(ORDER_ID) || !eligible(node)) throw invalid();
		name = required(node, "name");
		status = required(node, "displayFinancialStatus");
		try {
			saleDate = Timestamp.from(Instant.parse(
					required(node, "processedAt")));
			updatedAt = Timestamp.from(Instant.parse(
					required(node, "updatedAt")));
		} catch (RuntimeException ex) {
			throw invalid();
		}
		// money() also requires CLP on every amount; this earlier check gives a clearer message
		// when the order currency itself differs.
		if (!"CLP".equals(required(node, "currencyCode")))
			throw new ReconciliationRequired("La modalidad de ventas vigentes requiere moneda CLP.");
		shipping = money(node, "totalShippingPriceSet");
		// The total is net of refunds. For example, 10000 paid minus 2500 refunded gives 7500, and
		// a negative result is rejected.
		total = money(node, "totalPriceSet")
				.subtract(money(node, "totalRefundedSet"));
		if (total.signum() < 0) throw invalid();
		JsonObject collection = object(node, "lineItems");
		JsonObject page = object(collection, "pageInfo");
		// hasNextPage must be a literal false. A true value means lines exist beyond the first
		// 100, and importing would then record a partial sale.
		if (!page.has("hasNextPage") || !page.get("hasNextPage").isJsonPrimitive()
				|| !page.get("hasNextPage").getAsJsonPrimitive().isBoolean()
				|| page.get("hasNextPage").getAsBoolean())
			throw new ReconciliationRequired("El pedido tiene líneas pendientes de paginación; no se importó incompleto.");
		JsonArray entries = collection.has("edges")
				? collection.getAsJsonArray("edges") : null;
		if (entries == null || entries.size() > 100) throw invalid();
		List<Line> parsed = new ArrayList<>();
		BigDecimal computed = shipping;
		Set<String> ids = new HashSet<>();
		for (JsonElement entry : entries) {
			JsonObject line = object(entry.getAsJsonObject(), "node");
			String lineId = required(line, "id");
			// The ids set rejects a line id that appears twice.
			if (!lineId.matches(LINE_ID) || !ids.add(lineId)) throw invalid();
			BigDecimal qty;
			try {
				qty = new BigDecimal(required(line, "currentQuantity"));
			} catch (RuntimeException ex) {
				throw invalid();
			}
			int quantity;
			try {
				// intValueExact rejects "1.5" and values outside int range, but accepts "2.0" as
				// 2.
				quantity = qty.intValueExact();
			} catch (ArithmeticException ex) {
				throw invalid();
			}
			if (quantity < 0) throw invalid();
			// Fully removed lines are skipped before sku and price are read, so they may lack
			// both.
			if (quantity == 0) continue;
			String sku = required(line, "sku");
			BigDecimal price = money(line, "discountedUnitPriceAfterAllDiscountsSet");
			// Only the two bundle attributes are copied, in source order, after the line id. Every
			// other attribute is ignored.
			StringBuilder detail = new StringBuilder("Shopify línea: ").append(lineId);
			if (line.has("customAttributes"))
				for (JsonElement attr : line.getAsJsonArray("customAttributes")) {
					JsonObject a = attr.getAsJsonObject();
					String key = required(a, "key");
					if ("_sb_bundle_title".equals(key) || "_sb_bundle_group".equals(key))
						detail.append("; ").append(key).append('=')
								.append(required(a, "value"));
				}
			// Details longer than 255 characters are rejected rather than truncated.
			if (detail.length() > 255)
				throw new ReconciliationRequired("Los datos del pack exceden el espacio de la"
						+ " línea; requiere revisión para conservar su trazabilidad.");
			parsed.add(new Line(sku, quantity, price, detail.toString()));
			// Each line total is rounded to whole pesos before it is added. For example, 3333.33 ×
			// 3 = 9999.99 becomes 10000.
			computed = computed.add(price.multiply(BigDecimal.valueOf(quantity))
					.setScale(0, RoundingMode.HALF_UP));
		}
		if (parsed.isEmpty())
			throw new ReconciliationRequired("El pedido no tiene unidades vigentes; revisa su devolución.");
		if (computed.setScale(0, RoundingMode.HALF_UP).compareTo(
				total.setScale(0, RoundingMode.HALF_UP)) != 0)
			throw new ReconciliationRequired("Las cantidades y precios vigentes no cuadran con el pago menos reembolsos."
					+ " Revisa descuentos, despacho y devoluciones antes de importar.");
		lines = Collections.unmodifiableList(parsed);
		// The fingerprint covers name, status, sale date, both amounts and every parsed line in
		// order, but not updatedAt. stripTrailingZeros makes "100.00" and "100" hash alike, so any
		// change in these values changes the hash.
		JsonObject fingerprint = new JsonObject();
		fingerprint.addProperty("name", name);
		fingerprint.addProperty("status", status);
		fingerprint.addProperty("date", saleDate.toInstant().toString());
		fingerprint.addProperty("shipping", shipping.stripTrailingZeros().toPlainString());
		fingerprint.addProperty("total", total.stripTrailingZeros().toPlainString());
		JsonArray values = new JsonArray();
		for (Line line : parsed) {
			JsonArray v = new JsonArray();
			v.add(line.sku);
			v.add(line.quantity);
			v.add(line.price.stripTrailingZeros().toPlainString());
			v.add(line.description);
			values.add(v);
		}
		fingerprint.add("lines", values);
		description = "Shopify: " + id + "\nEureka current v1: " + hash(fingerprint.toString());
	}

	/**
	 * Returns exactly the text that description carries before its hash, so stored descriptions
	 * can be matched by order id alone.
	 */
	public static String prefix (String id) {
		if (id == null || !id.matches(ORDER_ID)) throw invalid();
		return "Shopify: " + id + "\nEureka current v1: ";
	}

	/**
	 * createdAt is taken from processedAt, and the discounted unit price is placed under
	 * originalUnitPriceSet. Shipping becomes a single line carrying the order's total shipping
	 * amount.
	 */
	public JsonObject nativeOrder () {
		JsonObject node = new JsonObject();
		node.addProperty("id", id);
		node.addProperty("name", name);
		node.addProperty("createdAt", saleDate.toInstant().toString());
		node.addProperty("displayFinancialStatus", status);
		JsonObject items = new JsonObject();
		JsonObject page = new JsonObject();
		page.addProperty("hasNextPage", false);
		items.add("pageInfo", page);
		JsonArray edges = new JsonArray();
		for (Line line : lines) {
			JsonObject value = new JsonObject();
			value.addProperty("sku", line.sku);
			value.addProperty("quantity", line.quantity);
			value.addProperty("eurekaDescription", line.description);
			value.add("originalUnitPriceSet", amount(line.price));
			JsonObject edge = new JsonObject();
			edge.add("node", value);
			edges.add(edge);
		}
		items.add("edges", edges);
		node.add("lineItems", items);
		JsonObject freight = new JsonObject();
		// deepCopy keeps the two pageInfo objects separate in the tree.
		freight.add("pageInfo", page.deepCopy());
		JsonArray freightEdges = new JsonArray();
		JsonObject f = new JsonObject();
		f.addProperty("title", "Despacho Shopify");
		f.add("discountedPriceSet", amount(shipping));
		JsonObject edge = new JsonObject();
		edge.add("node", f);
		freightEdges.add(edge);
		freight.add("edges", freightEdges);
		node.add("shippingLines", freight);
		return node;
	}

	private static JsonObject amount (BigDecimal value) {
		JsonObject money = new JsonObject();
		money.addProperty("amount", value.toPlainString());
		money.addProperty("currencyCode", "CLP");
		JsonObject set = new JsonObject();
		set.add("shopMoney", money);
		return set;
	}

	/**
	 * Any JSON primitive is accepted, so numbers and booleans come back as their string form.
	 * Blank values are rejected.
	 */
	private static String required (JsonObject node, String key) {
		if (!node.has(key) || node.get(key).isJsonNull() || !node.get(key).isJsonPrimitive())
			throw invalid();
		String value = node.get(key).getAsString();
		if (value.isBlank()) throw invalid();
		return value;
	}

	private static JsonObject object (JsonObject node, String key) {
		if (!node.has(key) || !node.get(key).isJsonObject()) throw invalid();
		return node.getAsJsonObject(key);
	}

	private static BigDecimal money (JsonObject node, String key) {
		JsonObject m = object(object(node, key), "shopMoney");
		if (!"CLP".equals(required(m, "currencyCode"))) throw invalid();
		try {
			BigDecimal value = new BigDecimal(required(m, "amount"));
			// These limits bound the size of amounts: they must be non-negative, have at most 24
			// significant digits, and have a scale within ±12.
			if (value.signum() < 0 || value.precision() > 24
					|| Math.abs(value.scale()) > 12) throw invalid();
			return value;
		} catch (NumberFormatException ex) {
			throw invalid();
		}
	}

	private static String hash (String value) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
					.digest(value.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * Each call builds a new exception carrying the generic message.
	 */
	private static ReconciliationRequired invalid () {
		return new ReconciliationRequired("Shopify devolvió datos incompletos o inválidos para la venta vigente.");
	}
}
