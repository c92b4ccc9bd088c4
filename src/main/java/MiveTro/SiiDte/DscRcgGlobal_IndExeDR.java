/*
 * Stands in for an enum with exactly two instances: n1 for the text "1" and n2 for "2". The
 * constructor is private and the constants are final, so no other instances exist and identity
 * comparison picks the value.
 */
package MiveTro.SiiDte;

import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

/**
 * This class represents the IndExeDR element
 * 
 * Generated enumeration
 */
public class DscRcgGlobal_IndExeDR implements Comparable
{
	private static int _nextOrdinal = 0;

	/**
	 * Taken from the static counter as each constant is created, so n1 gets 0 and n2 gets 1.
	 * compareTo orders by this value; for example, n1.compareTo(n2) is 0 - 1 = -1.
	 */
	private final int _ordinal = _nextOrdinal++;

	private final String _enumValue;
	

	public static final DscRcgGlobal_IndExeDR n1 = new DscRcgGlobal_IndExeDR("1");

	public static final DscRcgGlobal_IndExeDR n2 = new DscRcgGlobal_IndExeDR("2");


	/**
	 * Returns the constant matching the given value
	 * 
	 * @param enumValue
	 * 
	 * @throws LtInvalidValueException
	 */
	public static DscRcgGlobal_IndExeDR fromString(String enumValue) throws LtInvalidValueException
	{
		// Collapsing first lets " 1 " match n1; the error message still shows the input as it was
		// received.
		String enumCollapsedValue = WhitespaceUtils.collapse(enumValue);
		if (n1.toString().equals(enumCollapsedValue))
		{
			return n1;

		}
		else
		{
			if (n2.toString().equals(enumCollapsedValue))
			{
				return n2;

			}
			else
			{
				throw new LtInvalidValueException("Unknown enumeration value for MiveTro.SiiDte.DscRcgGlobal_IndExeDR [" + enumValue + "]");
			}
		}
	}


	public String toString()
	{
		return _enumValue;
	}

	private DscRcgGlobal_IndExeDR(String name)
	{
		_enumValue = name;
	}


	public int compareTo(Object o)
	{
		return _ordinal - ((DscRcgGlobal_IndExeDR) o)._ordinal;
	}

}
