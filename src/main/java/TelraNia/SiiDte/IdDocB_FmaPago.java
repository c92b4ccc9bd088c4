/*
 * Fixed set of three FmaPago codes, "1" to "3", each a single shared instance that fromString
 * resolves from text and compareTo orders by declaration.
 */
package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

public class IdDocB_FmaPago implements Comparable {

	/**
	 * Declared ahead of the constants, so n1, n2 and n3 receive ordinals 0, 1 and 2.
	 */
	private static int _nextOrdinal = 0;

	private final int _ordinal = _nextOrdinal++;

	private final String _enumValue;

	public static final IdDocB_FmaPago n1 = new IdDocB_FmaPago("1");
	public static final IdDocB_FmaPago n2 = new IdDocB_FmaPago("2");
	public static final IdDocB_FmaPago n3 = new IdDocB_FmaPago("3");

	public static IdDocB_FmaPago fromString(String sEnumVal) throws LtInvalidValueException {
		// Whitespace is collapsed first, so "3\t" matches n3; unmatched input throws with the raw
		// value quoted.
		String sEnumCollapseVal = WhitespaceUtils.collapse (sEnumVal);
		if (n1.toString().equals(sEnumCollapseVal)) return n1;
		if (n2.toString().equals(sEnumCollapseVal)) return n2;
		if (n3.toString().equals(sEnumCollapseVal)) return n3;

		throw new LtInvalidValueException("Unknown enumeration value for TelraNia.SiiDte.IdDocB_FmaPago [" + sEnumVal + "]");
	}

	public String toString() {
		return _enumValue;
	}

	public int compareTo(Object x) {
		// Ordinal difference, e.g. n2 against n3 gives -1.
		return _ordinal - ((IdDocB_FmaPago) x)._ordinal;
	}

	private IdDocB_FmaPago(String val) {
		_enumValue = val;
	}
}
