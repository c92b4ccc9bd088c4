/*
 * Stands in for an enum with exactly two instances, D and R, each holding its own letter as text.
 * The constructor is private, so these are the only values fromString can return.
 */
package MiveTro.SiiDte;

import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

/**
 * This class represents the TpoMov element
 * 
 * Generated enumeration
 */
public class DscRcgGlobal_TpoMov implements Comparable
{
	private static int _nextOrdinal = 0;

	/**
	 * Assigned from the static counter in declaration order, so D is 0 and R is 1; for example,
	 * R.compareTo(D) gives 1 - 0 = 1.
	 */
	private final int _ordinal = _nextOrdinal++;

	private final String _enumValue;
	

	public static final DscRcgGlobal_TpoMov D = new DscRcgGlobal_TpoMov("D");

	public static final DscRcgGlobal_TpoMov R = new DscRcgGlobal_TpoMov("R");


	/**
	 * Returns the constant matching the given value
	 * 
	 * @param enumValue
	 * 
	 * @throws LtInvalidValueException
	 */
	public static DscRcgGlobal_TpoMov fromString(String enumValue) throws LtInvalidValueException
	{
		// Collapsing first lets " R " match R. Any other text throws, and the message quotes the
		// uncollapsed input.
		String enumCollapsedValue = WhitespaceUtils.collapse(enumValue);
		if (D.toString().equals(enumCollapsedValue))
		{
			return D;

		}
		else
		{
			if (R.toString().equals(enumCollapsedValue))
			{
				return R;

			}
			else
			{
				throw new LtInvalidValueException("Unknown enumeration value for MiveTro.SiiDte.DscRcgGlobal_TpoMov [" + enumValue + "]");
			}
		}
	}


	public String toString()
	{
		return _enumValue;
	}

	private DscRcgGlobal_TpoMov(String name)
	{
		_enumValue = name;
	}


	public int compareTo(Object o)
	{
		return _ordinal - ((DscRcgGlobal_TpoMov) o)._ordinal;
	}

}
