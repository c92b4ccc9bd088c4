package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

/**
 * Enum-style class with four fixed values "1" to "4" and ordinals 0 to 3.
 */
public class TipoTransVENTA implements Comparable {
	private static int _nextOrdinal = 0;

	private final int _ordinal = _nextOrdinal++;
	private final String _enumValue;

	//
	// These accessible instances of the enumeration object
	//
	public static final TipoTransVENTA n1 = new TipoTransVENTA("1");
	public static final TipoTransVENTA n2 = new TipoTransVENTA("2");
	public static final TipoTransVENTA n3 = new TipoTransVENTA("3");
	public static final TipoTransVENTA n4 = new TipoTransVENTA("4");

	//
	// Method to return the enumes object based on the text value of the object
	//
	public static TipoTransVENTA fromString(String enumValue) throws LtInvalidValueException {
		// Input is collapsed before matching, so "\t2\n" gives n2; any value other than 1 to 4
		// throws.
		final String enumCollapsedValue = WhitespaceUtils.collapse(enumValue);

		if (n1.toString().equals(enumCollapsedValue)) {
			return n1;
		}
		if (n2.toString().equals(enumCollapsedValue)) {
			return n2;
		}
		if (n3.toString().equals(enumCollapsedValue)) {
			return n3;
		}
		if (n4.toString().equals(enumCollapsedValue)) {
			return n4;
		}

		throw new LtInvalidValueException(new StringBuffer("Unknown enumeration value for TelraNia.SiiDte.TipoTransVENTA [").append(enumValue).append("]").toString());
	}

	//
	// The "default" toString() behaviour is that of an enum
	//
	public String toString() {
		return this._enumValue;
	}

	//
	// Number comparison between ORDINAL values of the enumeration
	//
	public int compareTo(Object o) {
		// The ordinals are 0 to 3, so the result lies between -3 and 3.
		return this._ordinal - ((TipoTransVENTA) o)._ordinal;
	}

	//
	// Private Constructor
	//
	private TipoTransVENTA(String name) {
		this._enumValue = name;
	}
}
