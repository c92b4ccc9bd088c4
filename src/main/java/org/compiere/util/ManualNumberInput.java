/*
 * Parses a trimmed numeric string into a BigDecimal. A blank or malformed input throws
 * IllegalArgumentException with a Spanish message.
 */
package org.compiere.util;

import java.math.BigDecimal;

/**
 * Deterministic parser for manual numeric entries.
 */
public final class ManualNumberInput
{
	private ManualNumberInput()
	{
	}

	public static BigDecimal parse(String input)
	{
		if (input == null || input.trim().isEmpty())
			throw new IllegalArgumentException("Ingrese un número.");
		String value = input.trim();
		// The last '.' or ',' is taken as the decimal point; any earlier ones are grouping separators.
		if (!value.matches("[+-]?(?:[0-9]+(?:[.,][0-9]+)*|[.,][0-9]+)"))
			throw new IllegalArgumentException("El número ingresado no es válido.");
		// For example, "1.234,56" becomes "1234.56", "1,5" becomes 1.5, and "1.234" becomes 1.234
		// because its only separator is taken as decimal.
		int decimal = Math.max(value.lastIndexOf('.'), value.lastIndexOf(','));
		if (decimal >= 0)
		{
			value = value.substring(0, decimal).replace(".", "").replace(",", "")
					+ "." + value.substring(decimal + 1);
		}
		return new BigDecimal(value);
	}
}
