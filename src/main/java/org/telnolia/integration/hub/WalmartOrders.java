/*
 * Parses one JSON page of Walmart orders into immutable Page, Order and Line objects, and rejects
 * anything outside fixed bounds with a Problem that names the position and the field. parse reads
 * list.meta and list.elements.order and hands each order to parseOrder, which reads the summary
 * and then each line through parseLine. The helpers objects, amount, decimal and positive enforce
 * shape, CLP currency, scale and size everywhere. Totals are built twice, from orderSubTotals and
 * from the charges of lines that are not fully cancelled, and mismatches with totalAmount or
 * embedded tax become diagnostics rather than errors.
 */
package org.telnolia.integration.hub;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Interpretación de cada pedido de la página de órdenes de Walmart (importes en CLP). Los importes se leen desde el
 * resumen del pedido y desde los cobros de cada línea, el IVA informado dentro de producto y flete se lleva aparte, y
 * las diferencias entre ambos modelos quedan como diagnósticos.
 */
public final class WalmartOrders {
	/**
	 * Allowed values for both the optional order status and every line status; any other value
	 * fails parsing.
	 */
	private static final Set<String> STATUSES = Set.of("Created", "Acknowledged", "Shipped", "Delivered", "Cancelled");
	/**
	 * Also drives merge, which only sums per key, so the unspecified iteration order of Set.of
	 * does not affect results.
	 */
	private static final Set<String> AMOUNTS = Set.of("PRODUCT", "SHIPPING", "TAX", "DISCOUNT", "SHIP_DISC", "COMMISSION");
	/**
	 * decimal checks every number against this absolute bound, including quantities before
	 * positive applies its tighter cap.
	 */
	private static final BigDecimal MAX_MONEY = new BigDecimal("1000000000000");

	private WalmartOrders() {
	}

	/**
	 * Subclassing IllegalArgumentException lets callers catch it as an argument error; instances
	 * are only built through bad.
	 */
	public static final class Problem extends IllegalArgumentException {
		private static final long serialVersionUID = 1L;

		private Problem(String message) {
			super(message);
		}
	}

	public static final class Page {
		public final List<Order> orders;
		public final String nextCursor;
		/**
		 * Comes from meta.totalCount and can differ from orders.size(), which is bounded by the
		 * parse limit.
		 */
		public final int totalCount;

		private Page(List<Order> orders, String nextCursor, int totalCount) {
			this.orders = List.copyOf(orders);
			this.nextCursor = nextCursor;
			this.totalCount = totalCount;
		}
	}

	public static final class Order {
		public final String purchaseOrderId;
		public final Instant orderedAt;
		public final BigDecimal total;
		/**
		 * Totales informados en {@code orderSummary}, listos para mostrar la orden como la informa Walmart.
		 */
		public final Amounts summary;
		/**
		 * Totales reconstruidos desde las líneas que no están completamente canceladas.
		 */
		public final Amounts linesAmounts;
		/**
		 * Total para el cliente calculado desde {@link #linesAmounts}.
		 */
		public final BigDecimal linesTotal;
		/**
		 * IVA que Walmart maneja dentro de las líneas; puede no estar desglosado como cobro TAX.
		 */
		public final BigDecimal embeddedTax;
		public final List<Line> lines;
		public final List<String> diagnostics;

		private Order(String id, Instant orderedAt, BigDecimal total, Amounts summary, Amounts linesAmounts,
				BigDecimal embeddedTax, List<Line> lines, List<String> diagnostics) {
			this.purchaseOrderId = id;
			this.orderedAt = orderedAt;
			this.total = total;
			this.summary = summary;
			this.linesAmounts = linesAmounts;
			// Derived at construction, so it always agrees with linesAmounts.
			this.linesTotal = linesAmounts.customerTotal();
			this.embeddedTax = embeddedTax;
			this.lines = List.copyOf(lines);
			this.diagnostics = List.copyOf(diagnostics);
		}

		/**
		 * Partial cancellations and refunds also add diagnostics, so such an order is never
		 * reconciled even when all totals match.
		 */
		public boolean reconciled() {
			return diagnostics.isEmpty();
		}
	}

	public static final class Line {
		public final String sku;
		public final String lineNumber;
		public final BigDecimal quantity;
		/**
		 * IVA informado dentro de los cobros de producto y flete de la línea.
		 */
		public final BigDecimal embeddedTax;
		public final BigDecimal productTax;
		public final BigDecimal shippingTax;
		public final Map<String, BigDecimal> statuses;
		public final Amounts amounts;
		public final boolean refunded;

		private Line(String sku, String lineNumber, BigDecimal quantity, BigDecimal productTax, BigDecimal shippingTax,
				Map<String, BigDecimal> statuses, Amounts amounts, boolean refunded) {
			this.sku = sku;
			this.lineNumber = lineNumber;
			this.quantity = quantity;
			this.productTax = productTax;
			this.shippingTax = shippingTax;
			// For example, productTax 1900 and shippingTax 190 give embeddedTax 2090.
			this.embeddedTax = productTax.add(shippingTax);
			this.statuses = Collections.unmodifiableMap(statuses);
			this.amounts = amounts;
			this.refunded = refunded;
		}

		public boolean cancelled() {
			// Status quantities are merged by key, so several Cancelled entries still leave a
			// single key and count as fully cancelled.
			return statuses.size() == 1 && statuses.containsKey("Cancelled");
		}

		public boolean partiallyCancelled() {
			// True for a mix such as {Shipped=1, Cancelled=1}.
			return statuses.containsKey("Cancelled") && !cancelled();
		}
	}

	public static final class Amounts {
		public final BigDecimal product;
		public final BigDecimal shipping;
		public final BigDecimal tax;
		public final BigDecimal discount;
		public final BigDecimal shippingDiscount;
		public final BigDecimal commission;

		/**
		 * Missing keys become zero, so an empty map yields all-zero amounts.
		 */
		private Amounts(Map<String, BigDecimal> values) {
			product = value(values, "PRODUCT");
			shipping = value(values, "SHIPPING");
			tax = value(values, "TAX");
			discount = value(values, "DISCOUNT");
			shippingDiscount = value(values, "SHIP_DISC");
			commission = value(values, "COMMISSION");
		}

		public BigDecimal customerTotal() {
			// Commission is excluded, and discounts are already stored as negatives by add; e.g.
			// 10000 + 2000 + 0 − 1000 − 500 = 10500.
			return product.add(shipping).add(tax).add(discount).add(shippingDiscount);
		}
	}

	public static Page parse(String body, int limit) {
		// Body length is counted in chars up to 4 MiB; limit is the maximum number of orders
		// accepted on this page, from 1 to 200.
		if (body == null || body.length() > 4 * 1024 * 1024 || limit < 1 || limit > 200) {
			throw bad("página", "tamaño");
		}
		try {
			final JSONObject list = new JSONObject(body).getJSONObject("list");
			final JSONObject meta = list.getJSONObject("meta");
			final int count = meta.getInt("totalCount");
			if (count < 0 || count > 100_000) {
				throw bad("página", "totalCount");
			}
			final Object rawCursor = meta.opt("nextCursor");
			// opt gives null for an absent key and JSONObject.NULL for an explicit null, and both
			// mean there is no next page.
			final String cursor = rawCursor == null || rawCursor == JSONObject.NULL ? null : meta.getString("nextCursor");
			// Line breaks are refused so the cursor cannot split a line when reused as text.
			if (cursor != null && (cursor.isBlank() || cursor.length() > 4096 || cursor.contains("\r") || cursor.contains("\n"))) {
				throw bad("página", "nextCursor");
			}
			final Object element = list.getJSONObject("elements").opt("order");
			// The order element may be missing, a single object or an array; a missing one yields
			// an empty page.
			final List<JSONObject> raw = objects(element, "página", "elements.order");
			// A page holding more orders than limit is rejected rather than truncated.
			if (raw.size() > limit) {
				throw bad("página", "límite de pedidos");
			}
			final List<Order> orders = new ArrayList<>();
			for (int i = 0; i < raw.size(); i++) {
				orders.add(parseOrder(raw.get(i), i + 1));
			}
			return new Page(orders, cursor, count);
		} catch (Problem e) {
			throw e;
		} catch (RuntimeException e) {
			throw bad("página", "estructura");
		}
	}

	private static Order parseOrder(JSONObject source, int position) {
		final String context = "pedido #" + position;
		try {
			final String id = source.getString("purchaseOrderId");
			// Ids must be 1 to 80 ASCII letters, digits, underscores or hyphens.
			if (!id.matches("[A-Za-z0-9_-]{1,80}")) {
				throw bad(context, "purchaseOrderId");
			}
			final Instant date = instant(source.get("orderDate"), context);
			// The order status is optional and only validated; its value is not stored.
			if (source.has("status") && source.opt("status") != JSONObject.NULL && !STATUSES.contains(source.getString("status"))) {
				throw bad(context, "status");
			}
			final JSONObject summaryObject = source.getJSONObject("orderSummary");
			// The order total must not be negative, while subtotals and charges may be.
			final BigDecimal total = amount(summaryObject.getJSONObject("totalAmount"), context, "totalAmount", false);
			final Map<String, BigDecimal> summaryValues = new LinkedHashMap<>();
			final List<JSONObject> subtotals = objects(summaryObject.opt("orderSubTotals"), context, "orderSubTotals");
			if (subtotals.isEmpty()) {
				throw bad(context, "orderSubTotals");
			}
			for (JSONObject item : subtotals) {
				final String kind = item.getString("subTotalType");
				if (!AMOUNTS.contains(kind)) {
					throw bad(context, "subTotalType");
				}
				// Repeated subtotal types accumulate, and discounts are forced negative whatever
				// sign they arrive with.
				add(summaryValues, kind, amount(item.getJSONObject("totalAmount"), context, "orderSubTotals", true), true);
			}
			final Amounts summary = new Amounts(summaryValues);

			final List<Line> lines = new ArrayList<>();
			final Map<String, BigDecimal> lineValues = new LinkedHashMap<>();
			BigDecimal embeddedTax = BigDecimal.ZERO;
			final List<String> diagnostics = new ArrayList<>();
			final List<JSONObject> rawLines = objects(source.getJSONObject("orderLines").opt("orderLine"), context, "orderLines");
			// objects already caps arrays at 1000, but this also rejects an order with no lines.
			if (rawLines.isEmpty() || rawLines.size() > 1000) {
				throw bad(context, "orderLines");
			}
			for (int i = 0; i < rawLines.size(); i++) {
				final Line line = parseLine(rawLines.get(i), context + ", línea #" + (i + 1));
				lines.add(line);
				if (line.partiallyCancelled()) {
					// Diagnostics use the 1-based position in the array, not the lineNumber field.
					diagnostics.add("Línea #" + (i + 1) + ": cancelación parcial; revisar importes.");
				}
				if (line.refunded) {
					diagnostics.add("Línea #" + (i + 1) + ": reembolso; revisar importes.");
				}
				// Fully cancelled lines add nothing to linesAmounts or embeddedTax, while
				// partially cancelled lines count in full, which is why they carry a diagnostic.
				if (!line.cancelled()) {
					merge(lineValues, line.amounts);
					embeddedTax = embeddedTax.add(line.embeddedTax);
				}
			}
			final Amounts linesAmounts = new Amounts(lineValues);
			// compareTo ignores scale, so 100 and 100.00 match where equals would not.
			if (summary.customerTotal().compareTo(total) != 0) {
				diagnostics.add("Los subtotales no coinciden con totalAmount.");
			}
			if (linesAmounts.customerTotal().compareTo(total) != 0) {
				diagnostics.add("Los cobros de líneas vigentes no coinciden con totalAmount.");
			}
			// Compared only when both are nonzero; e.g. TAX charges of 1900 against embedded tax
			// of 2090 trigger this message.
			if (linesAmounts.tax.signum() != 0 && embeddedTax.signum() != 0
					&& linesAmounts.tax.compareTo(embeddedTax) != 0) {
				diagnostics.add("El IVA en cobros TAX difiere del IVA informado dentro de producto y flete.");
			}
			// Covers tax reported only inside product or shipping charges, with no TAX charge at
			// all.
			if (linesAmounts.tax.signum() == 0 && embeddedTax.signum() != 0) {
				diagnostics.add("Walmart informó IVA dentro de cobros sin un subtotal TAX equivalente.");
			}
			return new Order(id, date, total, summary, linesAmounts, embeddedTax, lines, diagnostics);
		} catch (Problem e) {
			throw e;
		} catch (RuntimeException e) {
			throw bad(context, "estructura o importes");
		}
	}

	private static Line parseLine(JSONObject source, String context) {
		try {
			// Trimmed before the empty and length checks, so a whitespace-only SKU is rejected.
			final String sku = source.getJSONObject("item").getString("sku").trim();
			// lineNumber is optional and defaults to an empty string.
			final String number = source.optString("lineNumber", "");
			if (sku.isEmpty() || sku.length() > 120 || number.length() > 40) {
				throw bad(context, "SKU o número de línea");
			}
			final BigDecimal quantity = positive(source.getJSONObject("orderLineQuantity").get("amount"), context,
					"cantidad");
			final Map<String, BigDecimal> statuses = new LinkedHashMap<>();
			for (JSONObject state : objects(source.getJSONObject("orderLineStatuses").opt("orderLineStatus"), context,
					"estado")) {
				final String status = state.getString("status");
				if (!STATUSES.contains(status)) {
					throw bad(context, "estado no admitido");
				}
				final BigDecimal qty = positive(state.getJSONObject("statusQuantity").get("amount"), context,
						"cantidad de estado");
				// Repeated statuses add up; Shipped 1 and Shipped 2 become Shipped=3.
				statuses.merge(status, qty, BigDecimal::add);
			}
			// Status quantities must add exactly to the line quantity; quantity 3 with Shipped 2
			// and Cancelled 1 passes.
			if (statuses.isEmpty() || statuses.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add)
					.compareTo(quantity) != 0) {
				throw bad(context, "cantidades de estado");
			}
			final Map<String, BigDecimal> charges = new LinkedHashMap<>();
			BigDecimal productTax = BigDecimal.ZERO;
			BigDecimal shippingTax = BigDecimal.ZERO;
			for (JSONObject charge : objects(source.getJSONObject("charges").opt("charge"), context, "charges")) {
				String type = charge.getString("chargeType");
				if (!AMOUNTS.contains(type)) {
					throw bad(context, "chargeType");
				}
				// A DISCOUNT charge named SHIP_DISC is reclassified before add, so it lands in
				// shippingDiscount instead of discount.
				if ("DISCOUNT".equals(type) && "SHIP_DISC".equals(charge.optString("chargeName"))) {
					type = "SHIP_DISC";
				}
				final BigDecimal value = amount(charge.getJSONObject("chargeAmount"), context, "chargeAmount", true);
				add(charges, type, value, true);
				final JSONObject tax = charge.optJSONObject("tax");
				// Tax is read only on PRODUCT and SHIPPING charges that carry a taxAmount object;
				// it is kept apart from charges and so never enters customerTotal.
				if (tax != null && tax.optJSONObject("taxAmount") != null && ("PRODUCT".equals(type) || "SHIPPING".equals(type))) {
					final BigDecimal embedded = amount(tax.getJSONObject("taxAmount"), context, "taxAmount", true);
					if ("PRODUCT".equals(type)) {
						productTax = productTax.add(embedded);
					} else {
						shippingTax = shippingTax.add(embedded);
					}
				}
			}
			// Any non-null refund value marks the line; its content is not examined.
			final Object refund = source.opt("refund");
			return new Line(sku, number, quantity, productTax, shippingTax, statuses, new Amounts(charges),
					refund != null && refund != JSONObject.NULL);
		} catch (Problem e) {
			throw e;
		} catch (RuntimeException e) {
			throw bad(context, "estructura o importes");
		}
	}

	/**
	 * Normalizes an absent or null value to an empty list and a single object to a one-element
	 * list; arrays over 1000 entries or holding non-objects are rejected.
	 */
	private static List<JSONObject> objects(Object value, String context, String field) {
		if (value == null || value == JSONObject.NULL) {
			return List.of();
		}
		if (value instanceof JSONObject) {
			return List.of((JSONObject) value);
		}
		if (!(value instanceof JSONArray)) {
			throw bad(context, field);
		}
		final JSONArray array = (JSONArray) value;
		if (array.length() > 1000) {
			throw bad(context, field);
		}
		final List<JSONObject> result = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			if (!(array.get(i) instanceof JSONObject)) {
				throw bad(context, field);
			}
			result.add(array.getJSONObject(i));
		}
		return result;
	}

	private static BigDecimal amount(JSONObject object, String context, String field, boolean signed) {
		// The currency must be exactly CLP; other currencies are refused, not converted.
		if (!"CLP".equals(object.getString("currency"))) {
			throw bad(context, field + " currency");
		}
		final BigDecimal result = decimal(object.get("amount"), context, field);
		if (!signed && result.signum() < 0) {
			throw bad(context, field);
		}
		return result;
	}

	/**
	 * Accepts JSON numbers or numeric strings through toString; a value such as 12.345 is refused
	 * because its scale exceeds two decimals.
	 */
	private static BigDecimal decimal(Object raw, String context, String field) {
		if (!(raw instanceof Number) && !(raw instanceof String)) {
			throw bad(context, field);
		}
		final BigDecimal result = new BigDecimal(raw.toString());
		if (result.scale() > 2 || result.abs().compareTo(MAX_MONEY) > 0) {
			throw bad(context, field);
		}
		return result;
	}

	private static BigDecimal positive(Object raw, String context, String field) {
		final BigDecimal result = decimal(raw, context, field);
		// Quantities must be above zero and at most one million.
		if (result.signum() <= 0 || result.compareTo(new BigDecimal("1000000")) > 0) {
			throw bad(context, field);
		}
		return result;
	}

	private static Instant instant(Object raw, String context) {
		try {
			// Numbers are epoch milliseconds and must be whole, since longValueExact throws on a
			// fraction; anything else must parse as ISO-8601 instant text.
			return raw instanceof Number ? Instant.ofEpochMilli(new BigDecimal(raw.toString()).longValueExact())
					: Instant.parse(raw.toString());
		} catch (RuntimeException e) {
			throw bad(context, "orderDate");
		}
	}

	private static void add(Map<String, BigDecimal> values, String type, BigDecimal amount, boolean normalize) {
		// With normalize, 500 and −500 both become −500; every call here passes true.
		final BigDecimal value = normalize && ("DISCOUNT".equals(type) || "SHIP_DISC".equals(type))
				? amount.abs().negate() : amount;
		values.merge(type, value, BigDecimal::add);
	}

	private static void merge(Map<String, BigDecimal> values, Amounts source) {
		// Adds all six fields, zeros included, so the target map ends up with every key.
		for (String type : AMOUNTS) {
			final BigDecimal amount = switch (type) {
			case "PRODUCT" -> source.product;
			case "SHIPPING" -> source.shipping;
			case "TAX" -> source.tax;
			case "DISCOUNT" -> source.discount;
			case "SHIP_DISC" -> source.shippingDiscount;
			default -> source.commission;
			};
			values.merge(type, amount, BigDecimal::add);
		}
	}

	private static BigDecimal value(Map<String, BigDecimal> values, String type) {
		return values.getOrDefault(type, BigDecimal.ZERO);
	}

	/**
	 * Returns the exception instead of throwing it, so callers write throw bad(...) and the
	 * compiler sees that the branch ends.
	 */
	private static Problem bad(String context, String field) {
		return new Problem("Walmart: " + context + " tiene " + field + " no válido.");
	}
}
