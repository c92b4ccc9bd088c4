/*
 * Validates one Somos Lokal order JSON and its product array, and turns them into an immutable
 * sale with a SHA-256 fingerprint. `from` checks the maker, status, currency and billable amounts,
 * then reconciles every line against the order total. It sorts the lines by id and hashes a
 * canonical text form, so the fingerprint does not depend on feed order. Every rejection surfaces
 * as ShopifyImportErrors.Functional.
 */
package org.telnolia.integration.hub;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class LokalSale {
	/**
	 * fingerprint is the hex SHA-256 of the canonical string built in from; the same order data
	 * always gives the same value.
	 */
	final String fingerprint, id, maker;
	final Timestamp date;
	final BigDecimal net;
	final List<Line> lines;

	private LokalSale(final String id, final String maker, final Timestamp date, final BigDecimal net,
			final List<Line> lines, final String fingerprint) {
		this.id = id;
		this.maker = maker;
		this.date = date;
		this.net = net;
		// List.copyOf makes the line list immutable and independent of the caller's list.
		this.lines = List.copyOf(lines);
		this.fingerprint = fingerprint;
	}

	static final class Line {
		final String id, sku;
		final BigDecimal quantity, price;

		Line(final String id, final String sku, final BigDecimal quantity, final BigDecimal price) {
			this.id = id;
			this.sku = sku;
			this.quantity = quantity;
			this.price = price;
		}
	}

	/**
	 * Accepts a number or a string and normalizes it through BigDecimal, so "12", 12 and 1.2E1 all
	 * give "12". A fraction such as 12.5 fails toBigIntegerExact. The regex then allows 1 to 19
	 * digits with no leading zero, which rejects zero and negatives. Any runtime failure,
	 * including a null value, becomes Functional.
	 */
	static String id(final Object value) {
		try {
			final String id = new BigDecimal(value.toString()).toBigIntegerExact().toString();
			if (!id.matches("[1-9][0-9]{0,18}"))
				throw new IllegalArgumentException();
			return id;
		} catch (final RuntimeException invalid) {
			throw new ShopifyImportErrors.Functional("Somos Lokal entregó un identificador inválido.");
		}
	}

	/**
	 * isNull is also true when cancelled_at is absent, so only a listed status together with a
	 * missing or null cancellation counts.
	 */
	static boolean eligible(final JSONObject order) {
		return Set.of("confirmed", "delivery_in_progress", "ready_for_pickup", "delivered")
				.contains(order.optString("status")) && order.isNull("cancelled_at");
	}

	static LokalSale from(final String maker, final JSONObject order, final JSONArray products) {
		try {
			final String id = id(order.get("id"));
			// maker must already be in normalized id form, because it is compared with the output
			// of id().
			if (!maker.equals(id(order.get("maker_id"))))
				throw new ShopifyImportErrors.Functional("El pedido pertenece a otra marca de Somos Lokal.");
			if (!eligible(order))
				throw new ShopifyImportErrors.Functional(
						"El pedido de Somos Lokal no está confirmado o fue cancelado.");
			if (!"CLP".equals(order.getString("currency")))
				throw new ShopifyImportErrors.Functional("Somos Lokal requiere pedidos en CLP.");
			final Timestamp date = Timestamp
					.from(OffsetDateTime.parse(order.getString("confirmation_at")).toInstant());
			final BigDecimal net = amount(order, "total_amount_to_bill");
			if (net.signum() <= 0 || products.isEmpty() || products.length() > 1000)
				throw new ShopifyImportErrors.Functional(
						"El pedido no tiene un monto facturable positivo o su detalle está vacío o excede 1.000 líneas.");
			final List<Line> lines = new ArrayList<>();
			final Set<String> ids = new HashSet<>();
			BigDecimal sum = BigDecimal.ZERO;
			for (int i = 0; i < products.length(); i++) {
				final JSONObject product = products.getJSONObject(i);
				final String line = id(product.get("id"));
				// A repeated line id fails the ids.add call; each line must also point back to
				// this order through sub_order_id and use CLP.
				if (!ids.add(line) || !id.equals(id(product.get("sub_order_id")))
						|| !"CLP".equals(product.getString("currency")))
					throw new ShopifyImportErrors.Functional(
							"El detalle de Somos Lokal está repetido o pertenece a otro pedido o moneda.");
				final String sku = product.getString("product_sku").trim();
				if (sku.isEmpty() || sku.length() > 120)
					throw new ShopifyImportErrors.Functional("El pedido contiene un SKU vacío o demasiado largo.");
				final BigDecimal quantity = amount(product, "quantity");
				final BigDecimal price = amount(product, "amount_to_bill");
				final BigDecimal total = amount(product, "total_amount_to_bill");
				// Quantity must be a positive whole number; after stripTrailingZeros, 2.00 passes
				// but 2.5 fails. Quantity × price must equal the line total exactly by compareTo,
				// so 2 × 1000 against 2000.00 passes.
				if (quantity.signum() <= 0 || quantity.stripTrailingZeros().scale() > 0
						|| quantity.multiply(price).compareTo(total) != 0)
					throw new ShopifyImportErrors.Functional(
							"Las cantidades y los importes facturables de una línea de Somos Lokal no concilian.");
				sum = sum.add(total);
				lines.add(new Line(line, sku, quantity, price));
			}
			// The sum of line totals must equal total_amount_to_bill exactly, with no rounding
			// tolerance.
			if (sum.compareTo(net) != 0)
				throw new ShopifyImportErrors.Functional(
						"El detalle facturable no coincide con total_amount_to_bill. Revisa descuentos y comisiones en Somos Lokal; no se creó la nota.");
			// Ids are compared as strings, so "10" sorts before "9".
			lines.sort(Comparator.comparing(l -> l.id));
			// Each SKU is prefixed with its length, so a SKU containing ':' or '|' cannot shift
			// field boundaries. stripTrailingZeros with toPlainString makes 1000.00 and 1000 hash
			// the same.
			final StringBuilder canonical = new StringBuilder(maker).append('|').append(id).append('|')
					.append(date.toInstant()).append('|').append(net.stripTrailingZeros().toPlainString());
			for (final Line line : lines)
				canonical.append('|').append(line.id).append(':').append(line.sku.length()).append(':')
						.append(line.sku).append(':')
						.append(line.quantity.stripTrailingZeros().toPlainString())
						.append(':').append(line.price.stripTrailingZeros().toPlainString());
			final String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
					.digest(canonical.toString().getBytes(StandardCharsets.UTF_8)));
			return new LokalSale(id, maker, date, net, lines, hash);
		} catch (final ShopifyImportErrors.Functional exception) {
			throw exception;
		} catch (final Exception invalid) {
			throw new ShopifyImportErrors.Functional(
					"Somos Lokal entregó un pedido incompleto o con importes o fechas inválidos.");
		}
	}

	/**
	 * Accepts only JSON numbers or strings. It rejects negatives, more than 24 significant digits
	 * and a scale beyond ±8 with IllegalArgumentException, which from maps to the generic message.
	 */
	private static BigDecimal amount(final JSONObject value, final String key) {
		final Object raw = value.get(key);
		if (!(raw instanceof Number) && !(raw instanceof String))
			throw new IllegalArgumentException();
		final BigDecimal number = new BigDecimal(raw.toString());
		if (number.signum() < 0 || number.precision() > 24 || Math.abs(number.scale()) > 8)
			throw new IllegalArgumentException();
		return number;
	}
}
