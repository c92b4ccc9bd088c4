/*
 * Picks the start slot of one field in a row of total slots, and whether it needs a new row, from
 * the slots already used. A configured column always starts at slot (column - 1) * 2. The second
 * overload forces a new row for an explicit row start.
 */
package org.compiere.model;

/** Decides where a field goes in a card row; a configured column spans two slots. */
public final class WindowFieldPlacement
{
	private WindowFieldPlacement()
	{
	}

	/**
	 * @return whether to start a new row and the exact reserved slot.
	 */
	public static Placement plan(int used, int total, int span,
		Integer configuredColumn, boolean allowSameRow)
	{
		if (used < 0 || total < 2 || span < 1 || span > total)
			throw new IllegalArgumentException(
				"Tamaño de campo fuera de la distribución.");

		if (configuredColumn != null)
		{
			// Column 2 gives slot 2. With span 1 and used 3 the field takes slot 3 in the same
			// row. With used 3 and span 2 it starts a new row at slot 2.
			int start = (configuredColumn.intValue() - 1) * 2;
			if (start < 0 || start + span > total)
				throw new IllegalArgumentException(
					"La columna inicial y el ancho exceden la distribución.");
			if (span == 1 && used == start + 1)
				return new Placement(false, used);
			return new Placement(used > start, start);
		}

		// An empty card always starts at the left slot.
		if (used == 0)
			return new Placement(false, 0);

		// A single-slot field fills a free odd slot in the current row.
		if (span == 1 && used % 2 == 1 && used < total)
			return new Placement(false, used);

		// Otherwise align to the next even slot, or start a new row when the same row is
		// not allowed or the field does not fit.
		int start = used + (used % 2);
		// Example with total 4 and span 2: used 1 gives start 2, and 2 + 2 ≤ 4, so the same row if
		// allowed. Used 3 gives start 4, which does not fit, so slot 0 of a new row.
		boolean newRow = !allowSameRow || start + span > total;
		return new Placement(newRow, newRow ? 0 : start);
	}

	/**
	 * Like the other overload, but an explicit row start forces a new row when the
	 * current row is not empty.
	 */
	public static Placement plan(int used, int total, int span,
		Integer configuredColumn, boolean allowSameRow, boolean explicitRowStart)
	{
		// Recomputes as if the row were empty, keeping the configured slot or slot 0, and always
		// reports a new row.
		if (explicitRowStart && used != 0)
			return new Placement(true, plan(0, total, span, configuredColumn, allowSameRow).start());
		return plan(used, total, span, configuredColumn, allowSameRow);
	}

	/**
	 * start is a zero-based slot index within the row.
	 */
	public record Placement(boolean newRow, int start) {}
}
