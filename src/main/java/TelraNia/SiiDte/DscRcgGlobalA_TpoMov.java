package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

/**
 * Type-safe enumeration for TpoMov with the schema values "D" and "R".
 */
public class DscRcgGlobalA_TpoMov implements Comparable
{
    // for maintaining the enumeration lookup
    private static int _nextOrdinal = 0;

    private final int _ordinal = _nextOrdinal++;

    // each enumeration can be associated with a value
    private final String _enumValue;

    // Enum value D defined by the XML Schema
    public static final DscRcgGlobalA_TpoMov D = new DscRcgGlobalA_TpoMov("D");

    // Enum value R defined by the XML Schema
    public static final DscRcgGlobalA_TpoMov R = new DscRcgGlobalA_TpoMov("R");

    // Discover the corresponding enumeration from the string passed
	public static DscRcgGlobalA_TpoMov fromString(String enumValue) throws LtInvalidValueException
	{
		// Input is collapsed, then matched exactly and case-sensitively; "d" is rejected.
		String enumCollapsedValue = WhitespaceUtils.collapse(enumValue);

		if (D.toString().equals(enumCollapsedValue)) {
			return D;
		}
		
		if (R.toString().equals(enumCollapsedValue)) {
			return R;
		}
		
		throw new LtInvalidValueException("Unknown enumeration value for TelraNia.SiiDte.DscRcgGlobalA_TpoMov [" + enumValue + "]");
	}

	public String toString() {
        return _enumValue;
    }

	/**
	 * Ordinals come from declaration order: D is 0, R is 1.
	 */
	public int compareTo(Object o) {
		return this._ordinal - ((DscRcgGlobalA_TpoMov) o )._ordinal;
	}

    private DscRcgGlobalA_TpoMov(String name) {
        _enumValue = name;
    }
}
