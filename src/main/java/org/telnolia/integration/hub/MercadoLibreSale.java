/*
 * Builds one canonical sale from the Mercado Libre orders of a single order or a pack. It requires
 * them to share seller, key, currency and buyer, and rejects cancelled, refunded, charged-back or
 * mediated orders. Order items become product lines. Shipping becomes lines either from an order's
 * shipping_cost or from the caller's shipmentCosts map, keyed by shipment id. The constructor
 * hashes a JSON array of every field into fingerprint. orderIds and orderMarker recover per-order
 * values from the built lines.
 */
package org.telnolia.integration.hub;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/** Canonical Mercado Libre shopping-cart sale. */
public final class MercadoLibreSale {
	/**
	 * key is "order:<id>" or "pack:<pack_id>" as produced by key(); paid is true only when every
	 * order's status is "paid".
	 */
	public final String seller, key, currency, fingerprint;
	public final Timestamp date;
	public final BigDecimal total;
	public final List<Line> lines;
	public final boolean paid;

	public static final class Line {
		public final String sku, reference;
		public final BigDecimal quantity, price;
		public final boolean shipping;

		Line(final String sku, final String reference, final BigDecimal quantity, final BigDecimal price, final boolean shipping) {
			this.sku = sku;
			this.reference = reference;
			this.quantity = quantity;
			this.price = price;
			this.shipping = shipping;
		}
	}

	private MercadoLibreSale(final String seller, final String key, final String currency, final Timestamp date, final BigDecimal total,
			final List<Line> lines, final boolean paid) {
		this.seller = seller;
		this.key = key;
		this.currency = currency;
		this.date = date;
		this.total = total;
		this.lines = Collections.unmodifiableList(new ArrayList<>(lines));
		this.paid = paid;
		// JSON encoding quotes and escapes strings, so field boundaries stay unambiguous. Line
		// order follows from: orders sorted by id, items in feed order, shipping lines interleaved
		// per order, then shipment lines, and the fingerprint depends on that order.
		final JSONArray canonical = new JSONArray().put(seller).put(key).put(currency).put(date.toInstant().toString()).put(total.stripTrailingZeros().toPlainString())
				.put(paid);
		for (final Line line : lines)
			canonical.put(new JSONArray().put(line.reference).put(line.sku).put(line.quantity.stripTrailingZeros().toPlainString())
					.put(line.price.stripTrailingZeros().toPlainString()).put(line.shipping));
		try {
			fingerprint = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(canonical.toString().getBytes(StandardCharsets.UTF_8)));
		} catch (final NoSuchAlgorithmException e) {
			throw new IllegalStateException("No se pudo identificar la venta.", e);
		}
	}

	/**
	 * Unlike LokalSale.id, there is no numeric normalization: a null becomes "" and fails. A value
	 * rendered as "1.0" also fails; 1 to 20 digits with no leading zero pass.
	 */
	public static String id(final Object value) {
		final String id = value == null ? "" : value.toString();
		if (!id.matches("[1-9][0-9]{0,19}"))
			throw new ShopifyImportErrors.Functional("Mercado Libre entregó un identificador inválido. Solicita revisar la respuesta de la API.");
		return id;
	}

	/**
	 * A missing or null pack_id falls back to the order id.
	 */
	public static String key(final JSONObject order) {
		return order.isNull("pack_id") ? "order:" + id(order.get("id")) : "pack:" + id(order.get("pack_id"));
	}

	/**
	 * Product references are "orderId:index", so the text before the first ':' is the order id.
	 * Shipping lines are skipped because their references start with other prefixes. TreeSet
	 * yields unique ids in string order.
	 */
	public Set<String> orderIds() {
		final Set<String> result = new TreeSet<>();
		for (final Line l : lines)
			if (!l.shipping)
				result.add(l.reference.substring(0, l.reference.indexOf(':')));
		return result;
	}

	/**
	 * For example, seller 123 and order 456 give "MercadoLibreOrder:123:456|"; the closing '|'
	 * keeps the marker for order 45 from being a prefix of the one for 456.
	 */
	public String orderMarker(final String order) {
		return "MercadoLibreOrder:" + seller + ":" + id(order) + "|";
	}

	/**
	 * Requires 1 to 100 orders. source is copied before sorting and is not reordered. Sorting by
	 * string id puts "10" before "9", and a bad id already fails here through id().
	 */
	public static MercadoLibreSale from(final String seller, final String key, final List<JSONObject> source, final Map<String, JSONObject> shipmentCosts) {
		if (source.isEmpty() || source.size() > 100)
			throw new ShopifyImportErrors.Functional("El carrito no tiene órdenes o supera el límite de 100. Requiere revisión.");
		final List<JSONObject> orders = new ArrayList<>(source);
		orders.sort(Comparator.comparing(o -> id(o.get("id"))));
		final List<Line> lines = new ArrayList<>();
		final Set<String> ids = new HashSet<>();
		final Set<String> shipments = new TreeSet<>();
		// currency and buyer are taken from the first order; every later order must match them.
		String currency = null, buyer = null;
		Timestamp date = null;
		BigDecimal total = BigDecimal.ZERO;
		boolean paid = true;
		for (final JSONObject order : orders) {
			final String orderId = id(order.get("id"));
			if (!ids.add(orderId) || !seller.equals(id(order.getJSONObject("seller").get("id"))) || !MercadoLibreSale.key(order).equals(key))
				throw new ShopifyImportErrors.Functional("Las órdenes del carrito no corresponden a la cuenta autorizada o están repetidas. No se creó la nota de venta.");
			final String nextCurrency = order.getString("currency_id");
			if (!nextCurrency.matches("[A-Z]{3}") || currency != null && !currency.equals(nextCurrency))
				throw new ShopifyImportErrors.Functional("El carrito contiene monedas diferentes o una moneda inválida.");
			currency = nextCurrency;
			final String nextBuyer = id(order.getJSONObject("buyer").get("id"));
			if (buyer != null && !buyer.equals(nextBuyer))
				throw new ShopifyImportErrors.Functional("El carrito contiene compradores diferentes. Requiere revisión.");
			buyer = nextBuyer;
			final String status = order.getString("status");
			if (!Set.of("paid", "payment_required", "payment_in_process", "confirmed", "cancelled", "partially_refunded").contains(status))
				throw new ShopifyImportErrors.Functional("El estado de la orden no es compatible con la importación. Revisa el pedido en Mercado Libre.");
			// Statuses other than "paid" are accepted but clear paid. This runs before the
			// cancelled check, although a cancelled order throws anyway.
			paid &= "paid".equals(status);
			if ("cancelled".equals(status) || "partially_refunded".equals(status))
				throw new ShopifyImportErrors.Functional(
						"El pedido está cancelado o tiene una devolución. Revisa la venta y sus documentos asociados; no se modifica automáticamente.");
			final JSONArray mediations = order.optJSONArray("mediations");
			if (mediations != null && mediations.length() > 0)
				throw new ShopifyImportErrors.Functional("El pedido tiene una mediación asociada. Revisa su resolución y los pagos antes de importar.");
			final JSONArray payments = order.optJSONArray("payments");
			// A missing payments array or refunded field is allowed. Any refunded amount above
			// zero, or a refunded, charged_back or in_mediation status, rejects the whole cart.
			if (payments != null)
				for (int payment = 0; payment < payments.length(); payment++) {
					final JSONObject item = payments.getJSONObject(payment);
					if (!item.isNull("transaction_amount_refunded") && money(item, "transaction_amount_refunded").signum() > 0
							|| Set.of("refunded", "charged_back", "in_mediation").contains(item.optString("status")))
						throw new ShopifyImportErrors.Functional(
								"El pedido tiene una devolución, contracargo o mediación. Revisa los pagos antes de importar.");
				}
			final Timestamp when;
			try {
				// date_closed is preferred over date_created; across orders the earliest instant
				// becomes the sale date.
				when = Timestamp.from(OffsetDateTime.parse(order.isNull("date_closed") ? order.getString("date_created") : order.getString("date_closed"))
						.toInstant());
			} catch (final RuntimeException e) {
				throw new ShopifyImportErrors.Functional("El pedido tiene una fecha de venta inválida.");
			}
			if (date == null || when.before(date))
				date = when;
			final BigDecimal remote = money(order, "total_amount");
			BigDecimal sum = BigDecimal.ZERO;
			final JSONArray items = order.getJSONArray("order_items");
			if (items.isEmpty() || items.length() > 100)
				throw new ShopifyImportErrors.Functional("Una orden no tiene productos o supera el límite de 100 líneas.");
			for (int i = 0; i < items.length(); i++) {
				final JSONObject item = items.getJSONObject(i);
				final String sku = item.getJSONObject("item").optString("seller_sku", "").trim();
				if (sku.isEmpty() || sku.length() > 120)
					throw new ShopifyImportErrors.Functional("La orden " + orderId + " contiene un producto sin SKU de vendedor válido. Completa el SKU en Mercado Libre.");
				final BigDecimal quantity = money(item, "quantity"), price = money(item, "unit_price");
				if (quantity.signum() <= 0 || quantity.stripTrailingZeros().scale() > 0)
					throw new ShopifyImportErrors.Functional("El SKU " + ShopifyImportErrors.reference(sku) + " tiene una cantidad inválida.");
				sum = sum.add(quantity.multiply(price));
				lines.add(new Line(sku, orderId + ":" + i, quantity, price, false));
			}
			// Allows up to 0.01 of difference between item sum and total_amount: 3 × 33.333 =
			// 99.999 against 100.00 differs by 0.001 and passes, while 99.98 fails.
			if (sum.subtract(remote).abs().compareTo(new BigDecimal("0.01")) > 0)
				throw new ShopifyImportErrors.Functional("El total de productos de la orden " + orderId +
						" no coincide con sus cantidades y precios finales. Revisa descuentos o ajustes del pedido.");
			// total accumulates each order's reported total_amount, not the recomputed item sum.
			total = total.add(remote);
			final JSONObject shipment = order.optJSONObject("shipping");
			// With a shipment id, the cost is deferred to shipmentCosts. The shipments set counts
			// a shipment shared by several orders once. Without one, shipping_cost must be
			// present, and a zero cost adds no line.
			if (shipment != null && !shipment.isNull("id"))
				shipments.add(id(shipment.get("id")));
			else if (order.isNull("shipping_cost"))
				throw new ShopifyImportErrors.Functional("La orden " + orderId +
						" todavía no tiene envío ni un costo de flete definido. Reintenta cuando se complete la información de despacho.");
			else {
				final BigDecimal shipping = money(order, "shipping_cost");
				if (shipping.signum() > 0) {
					lines.add(new Line("", "order-shipping:" + orderId, BigDecimal.ONE, shipping, true));
					total = total.add(shipping);
				}
			}
		}
		// Every collected shipment needs a costs entry; a missing one is rejected rather than
		// treated as zero. currency is non-null here because at least one order was processed. The
		// currency is compared only when the entry carries currency_id, and the amount comes from
		// receiver.cost.
		for (final String shipment : shipments) {
			final JSONObject costs = shipmentCosts.get(shipment);
			if (costs == null)
				throw new ShopifyImportErrors.Functional("No se pudo obtener el flete del envío " + shipment + ". No se asumió un flete de cero.");
			if (costs.has("currency_id") && !currency.equals(costs.getString("currency_id")))
				throw new ShopifyImportErrors.Functional("La moneda del envío no coincide con la moneda del carrito.");
			final BigDecimal amount = money(costs.getJSONObject("receiver"), "cost");
			if (amount.signum() > 0) {
				lines.add(new Line("", "shipment:" + shipment, BigDecimal.ONE, amount, true));
				total = total.add(amount);
			}
		}
		// The 500-line limit is checked only after all product and shipping lines are built.
		if (lines.size() > 500)
			throw new ShopifyImportErrors.Functional("La compra supera el límite de 500 líneas. Requiere revisión.");
		return new MercadoLibreSale(seller, key, currency, date, total, lines, paid);
	}

	/**
	 * Any runtime failure, including a missing field, becomes Functional naming the field.
	 * Negatives, more than 24 significant digits and a scale beyond ±8 are rejected.
	 */
	private static BigDecimal money(final JSONObject object, final String field) {
		try {
			final BigDecimal value = new BigDecimal(object.get(field).toString());
			if (value.signum() < 0 || value.precision() > 24 || Math.abs(value.scale()) > 8)
				throw new IllegalArgumentException();
			return value;
		} catch (final RuntimeException e) {
			throw new ShopifyImportErrors.Functional(
					"Mercado Libre entregó una cantidad o un importe inválido (" + field + "). Revisa el pedido.");
		}
	}
}
