package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

/**
 * Enum-style class with seven fixed values "1" to "7"; there is no public constructor, so these
 * are the only instances and can be compared with ==.
 */
public class TipoTransCOMPRA implements Comparable {
	private static int _nextOrdinal = 0;

	/**
	 * Ordinals follow the order of the static fields, n1=0 to n7=6, so compareTo follows that
	 * order.
	 */
	private final int _ordinal = _nextOrdinal++;
	private final String _enumValue;

	//
	// These accessible instances of the enumeration object
	//
	public static final TipoTransCOMPRA n1 = new TipoTransCOMPRA("1");
	public static final TipoTransCOMPRA n2 = new TipoTransCOMPRA("2");
	public static final TipoTransCOMPRA n3 = new TipoTransCOMPRA("3");
	public static final TipoTransCOMPRA n4 = new TipoTransCOMPRA("4");
	public static final TipoTransCOMPRA n5 = new TipoTransCOMPRA("5");
	public static final TipoTransCOMPRA n6 = new TipoTransCOMPRA("6");
	public static final TipoTransCOMPRA n7 = new TipoTransCOMPRA("7");

	//
	// Method to return the enumes object based on the text value of the object
	//
	public static TipoTransCOMPRA fromString(String enumValue) throws LtInvalidValueException {
		// Leading, trailing and repeated whitespace are collapsed first, so " 3 " matches n3.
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
		if (n5.toString().equals(enumCollapsedValue)) {
			return n5;
		}
		if (n6.toString().equals(enumCollapsedValue)) {
			return n6;
		}
		if (n7.toString().equals(enumCollapsedValue)) {
			return n7;
		}

		// The message shows the raw input, not the collapsed one.
		throw new LtInvalidValueException(new StringBuffer("Unknown enumeration value for TelraNia.SiiDte.TipoTransCOMPRA [").append(enumValue).append("]").toString());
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
		// A difference of small ordinals cannot overflow; a non-TipoTransCOMPRA argument throws
		// ClassCastException.
		return this._ordinal - ((TipoTransCOMPRA) o)._ordinal;
	}

	//
	// Private Constructor
	//
	private TipoTransCOMPRA(String name) {
		this._enumValue = name;
	}
}
