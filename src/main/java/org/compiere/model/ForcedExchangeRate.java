/*
 * Pins a positive exchange rate to one receipt and client per thread through a ThreadLocal stack
 * of scopes, and rewrites descriptions to carry a rate marker. openScope pushes a scope, and the
 * Scope it returns must be closed on the same thread, innermost first, e.g. with
 * try-with-resources. activeFor reads only the innermost scope. replace does not use the scopes.
 */
package org.compiere.model;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.adempiere.engine.IDocumentLine;

/**
 * Thread-scoped forced exchange rate for one receipt. The rate only applies to
 * lines of that receipt in the given client; closing a scope restores the
 * previous one, so scopes can be nested.
 */
public final class ForcedExchangeRate {

	private static final String PREFIX = "Tipo de cambio forzado:";
	/**
	 * Matches the marker in any case and spacing; the number must start and end with a digit and
	 * may contain dots, commas and spaces, followed by a hyphen.
	 */
	private static final Pattern MARKER = Pattern.compile(
			"\\bTipo\\s+de\\s+cambio\\s+forzado\\s*:\\s*[0-9](?:[0-9., ]*[0-9])?\\s*-\\s*",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final ThreadLocal<Scope> ACTIVE = new ThreadLocal<>();

	private ForcedExchangeRate() {
	}

	/**
	 * Returns null unless the innermost scope matches: the line must be an MInOutLine whose parent
	 * receipt has the scope's ID and client, and the line's own client must match too.
	 */
	public static BigDecimal activeFor(IDocumentLine documentLine) {
		Scope scope = ACTIVE.get();
		if (scope == null || !(documentLine instanceof MInOutLine line))
			return null;
		MInOut receipt = line.getParent();
		return receipt != null && receipt.get_ID() == scope.receiptId
				&& receipt.getAD_Client_ID() == scope.clientId
				&& line.getAD_Client_ID() == scope.clientId ? scope.rate : null;
	}

	public static Scope openScope(int receiptId, int clientId, BigDecimal rate) {
		if (receiptId <= 0 || clientId <= 0 || rate == null || rate.signum() <= 0)
			throw new IllegalArgumentException("Ámbito de tasa inválido.");
		Scope previous = ACTIVE.get();
		Scope scope = new Scope(receiptId, clientId, rate, previous);
		ACTIVE.set(scope);
		return scope;
	}

	public static final class Scope implements AutoCloseable {
		private final int receiptId;
		private final int clientId;
		private final BigDecimal rate;
		private final Scope previous;
		private boolean closed;

		private Scope(int receiptId, int clientId, BigDecimal rate, Scope previous) {
			this.receiptId = receiptId;
			this.clientId = clientId;
			this.rate = rate;
			this.previous = previous;
		}

		@Override
		public void close() {
			if (closed)
				return;
			// A second close is a no-op; closing an outer scope while an inner one is open throws
			// without changing any state.
			if (ACTIVE.get() != this)
				throw new IllegalStateException("Ámbitos de tasa cerrados fuera de orden.");
			closed = true;
			if (previous == null)
				ACTIVE.remove();
			else
				ACTIVE.set(previous);
		}
	}

	public static String replace(String description, BigDecimal rate) {
		if (rate == null || rate.signum() <= 0)
			throw new IllegalArgumentException("La tasa debe ser positiva.");
		String body = description == null ? "" : description;
		Matcher matcher = MARKER.matcher(body);
		// Strips every existing marker so the result carries exactly one; e.g. "Tipo de cambio
		// forzado: 1.5 - Venta" with rate 950.500 becomes "Tipo de cambio forzado: 950.5 - Venta".
		body = matcher.replaceAll("");
		return PREFIX + " " + rate.stripTrailingZeros().toPlainString() + " - " + body.trim();
	}
}
