package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

/**
 * Closed set of constants: only Dollar ("$") and Percent ("%") exist because the constructor is
 * private. Comparing them with == is therefore enough.
 */
public class SubRecargoA_TipoRecargo implements Comparable
{

	private static int _nextOrdinal = 0;
	
	/**
	 * The ordinal follows declaration order, so Dollar is 0 and Percent is 1; reordering the
	 * constants changes the sort order.
	 */
	private final int _ordinal = _nextOrdinal++;

	private final String _enumValue;

	public static final SubRecargoA_TipoRecargo Dollar = new SubRecargoA_TipoRecargo("$");
	public static final SubRecargoA_TipoRecargo Percent = new SubRecargoA_TipoRecargo("%");

	/**
	 * return the one of the allowed values that matches the specified string
	 * after collapsing its whitespace
	 * @param enumValue a string representing the value in the host enumeration
	 * @return the matching wrapper enum
	 * @throws LtInvalidValueException if no match is found
	 */
	public static SubRecargoA_TipoRecargo fromString(String enumValue) throws LtInvalidValueException
	{
		// Whitespace is collapsed before matching, so " $ " matches Dollar. A null value is not
		// checked for here.
		final String enumCollapsedValue = WhitespaceUtils.collapse(enumValue);
		if (Dollar.toString().equals(enumCollapsedValue))
		{
			return SubRecargoA_TipoRecargo.Dollar;
		}
		if (Percent.toString().equals(enumCollapsedValue))
		{
			return SubRecargoA_TipoRecargo.Percent;
		}
		
		throw new LtInvalidValueException("Unknown enumeration value for "
			+ "TelraNia.SiiDte.SubRecargoA_TipoRecargo" + " [" + enumValue + "]");
	}

	public String toString()
	{
		return _enumValue;
	}

	public int compareTo(Object o)
	{
	    // This throws ClassCastException if o is any other type.
	    return this._ordinal - ((SubRecargoA_TipoRecargo) o)._ordinal;
	}

	private SubRecargoA_TipoRecargo(String name)
	{
		_enumValue = name;
	}
	
}
