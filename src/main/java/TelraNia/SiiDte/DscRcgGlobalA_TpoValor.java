package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

/**
 * Type-safe enumeration for TpoValor; Percent holds "%" and Dollar holds "$", and toString returns
 * that symbol for XML output.
 */
public class DscRcgGlobalA_TpoValor implements Comparable
{
    // for maintaining the enumeration lookup
    private static int _nextOrdinal = 0;

    private final int _ordinal = _nextOrdinal++;

    // each enumeration can be associated with a value
    private final String _enumValue;

    // Enum value % defined by the XML Schema
    public static final DscRcgGlobalA_TpoValor Percent = new DscRcgGlobalA_TpoValor("%");

    // Enum value $ defined by the XML Schema
    public static final DscRcgGlobalA_TpoValor Dollar = new DscRcgGlobalA_TpoValor("$");

    // Discover the corresponding enumeration from the string passed
	public static DscRcgGlobalA_TpoValor fromString(String enumValue) throws LtInvalidValueException
	{
		// Only the exact symbols match after whitespace is collapsed; words such as "Percent"
		// throw.
		String enumCollapsedValue = WhitespaceUtils.collapse(enumValue);

		if (Percent.toString().equals(enumCollapsedValue)) {
			return Percent;
		}
		
		if (Dollar.toString().equals(enumCollapsedValue)) {
			return Dollar;
		}
		
		throw new LtInvalidValueException("Unknown enumeration value for TelraNia.SiiDte.DscRcgGlobalA_TpoValor [" + enumValue + "]");
	}

	public String toString() {
        return _enumValue;
    }

	public int compareTo(Object o) {
		return this._ordinal - ((DscRcgGlobalA_TpoValor) o )._ordinal;
	}

    private DscRcgGlobalA_TpoValor(String name) {
        _enumValue = name;
    }
}
