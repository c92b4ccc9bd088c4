/*
 * Stands in for an enum with exactly two instances: Percent, written as "%", and Dollar, written
 * as "$". toString returns that symbol, and fromString maps the symbol back to the same shared
 * instance.
 */
package MiveTro.SiiDte;

import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

/**
 * This class represents the TpoValor element
 * 
 * Generated enumeration
 */
public class DscRcgGlobal_TpoValor implements Comparable
{
	private static int _nextOrdinal = 0;

	/**
	 * Assigned from the static counter in declaration order, so Percent is 0 and Dollar is 1;
	 * compareTo returns their difference, for example Percent.compareTo(Dollar) = -1.
	 */
	private final int _ordinal = _nextOrdinal++;

	private final String _enumValue;
	

	public static final DscRcgGlobal_TpoValor Percent = new DscRcgGlobal_TpoValor("%");

	public static final DscRcgGlobal_TpoValor Dollar = new DscRcgGlobal_TpoValor("$");


	/**
	 * Returns the constant matching the given value
	 * 
	 * @param enumValue
	 * 
	 * @throws LtInvalidValueException
	 */
	public static DscRcgGlobal_TpoValor fromString(String enumValue) throws LtInvalidValueException
	{
		// Whitespace is collapsed before matching, so " $ " gives Dollar; text matching neither
		// symbol throws.
		String enumCollapsedValue = WhitespaceUtils.collapse(enumValue);
		if (Percent.toString().equals(enumCollapsedValue))
		{
			return Percent;

		}
		else
		{
			if (Dollar.toString().equals(enumCollapsedValue))
			{
				return Dollar;

			}
			else
			{
				throw new LtInvalidValueException("Unknown enumeration value for MiveTro.SiiDte.DscRcgGlobal_TpoValor [" + enumValue + "]");
			}
		}
	}


	public String toString()
	{
		return _enumValue;
	}

	private DscRcgGlobal_TpoValor(String name)
	{
		_enumValue = name;
	}


	public int compareTo(Object o)
	{
		return _ordinal - ((DscRcgGlobal_TpoValor) o)._ordinal;
	}

}
