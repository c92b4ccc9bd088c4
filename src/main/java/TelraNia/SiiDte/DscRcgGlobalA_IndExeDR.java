package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

/**
 * Type-safe enumeration for IndExeDR with the schema values "1" and "2"; instances are compared by
 * identity.
 */
public class DscRcgGlobalA_IndExeDR implements Comparable
{
    // for maintaining the enumeration lookup
    private static int _nextOrdinal = 0;

    /**
     * Ordinals follow declaration order, so n1 sorts before n2.
     */
    private final int _ordinal = _nextOrdinal++;

    // each enumeration can be associated with a value
    private final String _enumValue;

    // Enum value 1 defined by the XML Schema
    public static final DscRcgGlobalA_IndExeDR n1 = new DscRcgGlobalA_IndExeDR("1");

    // Enum value 2 defined by the XML Schema
    public static final DscRcgGlobalA_IndExeDR n2 = new DscRcgGlobalA_IndExeDR("2");

    // Discover the corresponding enumeration from the string passed
	public static DscRcgGlobalA_IndExeDR fromString(String enumValue) throws LtInvalidValueException
	{
		// Surrounding and repeated whitespace are collapsed before matching, so " 1 " maps to n1;
		// any other text throws.
		String enumCollapsedValue = WhitespaceUtils.collapse(enumValue);

		if (n1.toString().equals(enumCollapsedValue)) {
			return n1;
		}
		
		if (n2.toString().equals(enumCollapsedValue)) {
			return n2;
		}
		
		throw new LtInvalidValueException("Unknown enumeration value for TelraNia.SiiDte.DscRcgGlobalA_IndExeDR [" + enumValue + "]");
	}

	public String toString() {
        return _enumValue;
    }

	public int compareTo(Object o) {
		return this._ordinal - ((DscRcgGlobalA_IndExeDR) o )._ordinal;
	}

    private DscRcgGlobalA_IndExeDR(String name) {
        _enumValue = name;
    }
}
