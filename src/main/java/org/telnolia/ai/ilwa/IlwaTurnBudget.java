package org.telnolia.ai.ilwa;

import java.net.SocketTimeoutException;
import java.util.UUID;

/**
 * Limits the whole backend interpretation phase to one 30-second wall-clock budget and caps it at two model calls.
 */
public final class IlwaTurnBudget implements AutoCloseable {
	private static final ThreadLocal<IlwaTurnBudget> CURRENT = new ThreadLocal<>();
	public static final long INTERPRETATION_MILLIS = 30_000L;
	/**
	 * Field initializers run before the constructor body, so previous captures the enclosing scope
	 * before this one replaces it in CURRENT.
	 */
	private final IlwaTurnBudget previous = CURRENT.get();
	/**
	 * Nested scopes share the outermost scope's deadline, id and call counter, so nesting never
	 * restarts the budget.
	 */
	private final IlwaTurnBudget shared = previous == null ? this : previous.shared;
	private final long deadline = previous == null ? System.nanoTime() + INTERPRETATION_MILLIS * 1_000_000L
			: shared.deadline;
	private final String turnId = previous == null ? UUID.randomUUID().toString() : shared.turnId;
	private int calls;
	private IlwaTurnBudget() {
		CURRENT.set(this);
	}
	public static IlwaTurnBudget open() {
		return new IlwaTurnBudget();
	}

	/**
	 * Returns the id shared by all nested scopes of the current turn, or an empty string outside a turn.
	 */
	public static String id() {
		IlwaTurnBudget value = CURRENT.get();
		return value == null ? "" : value.turnId;
	}
	/**
	 * Reserves one call and returns its timeout in milliseconds.
	 */
	public static int requestTimeout(int maximum) throws SocketTimeoutException {
		IlwaTurnBudget scope = CURRENT.get();
		IlwaTurnBudget value = scope == null ? null : scope.shared;
		if (value == null)
			return maximum;
		// The counter lives on the shared scope and is incremented before the deadline check, so a
		// third call fails even with time left.
		if (++value.calls > 2)
			throw new SocketTimeoutException("La interpretación alcanzó el máximo de llamadas del turno.");
		long remaining = (value.deadline - System.nanoTime()) / 1_000_000L;
		if (remaining <= 0L)
			throw new SocketTimeoutException("La interpretación alcanzó el límite de treinta segundos.");
		// Never returns below 1 ms, so a caller never passes 0, which socket APIs read as no
		// timeout; e.g. 1.5 s left with maximum 10000 gives 1500.
		return (int) Math.max(1L, Math.min(maximum, remaining));
	}
	@Override
	public void close() {
		// Restores the enclosing scope; scopes must be closed in reverse order of opening or
		// CURRENT ends up pointing at a closed scope.
		CURRENT.set(previous);
	}
}
