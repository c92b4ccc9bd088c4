/*
 * Enumeration-style class with exactly two instances, Dollar ("$") and Percent ("%"). Ordinals
 * come from a static counter in declaration order, so Dollar is 0 and Percent is 1. compareTo
 * subtracts ordinals. fromString collapses whitespace before matching, so " % " yields Percent.
 */
package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

public class SubDsctoA_TipoDscto implements java.lang.Comparable
{


/**
 * Declared before the constants so it is already 0 when they are initialized.
 */
private static int _nextOrdinal = 0;
private final int _ordinal = _nextOrdinal++;
private final String _enumValue;

public static final SubDsctoA_TipoDscto Dollar = new SubDsctoA_TipoDscto("$");
public static final SubDsctoA_TipoDscto Percent = new SubDsctoA_TipoDscto("%");

	public static SubDsctoA_TipoDscto fromString(String enumValue) throws LtInvalidValueException
	{
		String enumCollapsedValue = WhitespaceUtils.collapse(enumValue);
		if (Dollar.toString().equals(enumCollapsedValue)) return Dollar;
		if (Percent.toString().equals(enumCollapsedValue)) return Percent;
		// Any other text, including an empty one, throws.
		throw new LtInvalidValueException("Unknown enumeration value for TelraNia.SiiDte.SubDsctoA_TipoDscto ["+enumValue+"]");
	}

	public String toString()
	{
		return _enumValue;
	}

	public int compareTo(Object o)
	{
		return _ordinal - ((SubDsctoA_TipoDscto) o)._ordinal;
	}

	private SubDsctoA_TipoDscto(String name)
	{
		_enumValue = name;
	}


}
