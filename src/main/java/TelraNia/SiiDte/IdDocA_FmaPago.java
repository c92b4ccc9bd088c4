/*
 * Fixed set of three FmaPago codes, "1" to "3", each a single shared instance that fromString
 * resolves from text and compareTo orders by declaration.
 */
package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

public class IdDocA_FmaPago implements Comparable {

	/**
	 * Starts at 0 before the constants are built, so n1, n2 and n3 get ordinals 0, 1 and 2.
	 */
	private static int _nextOrdinal = 0;

	private final int _ordinal = _nextOrdinal++;

	private final String _enumValue;

	public static final IdDocA_FmaPago n1 = new IdDocA_FmaPago("1");
	public static final IdDocA_FmaPago n2 = new IdDocA_FmaPago("2");
	public static final IdDocA_FmaPago n3 = new IdDocA_FmaPago("3");

	public static IdDocA_FmaPago fromString(String sEnumVal) throws LtInvalidValueException {
		// Input is whitespace-collapsed first, so "  2" matches n2; anything else throws with the
		// raw input in the message.
		String sEnumCollapseVal = WhitespaceUtils.collapse (sEnumVal);
		if (n1.toString().equals(sEnumCollapseVal)) return n1;
		if (n2.toString().equals(sEnumCollapseVal)) return n2;
		if (n3.toString().equals(sEnumCollapseVal)) return n3;

		throw new LtInvalidValueException("Unknown enumeration value for TelraNia.SiiDte.IdDocA_FmaPago [" + sEnumVal + "]");
	}

	public String toString() {
		return _enumValue;
	}

	public int compareTo(Object x) {
		// Ordinal difference, e.g. n1 against n3 gives -2.
		return _ordinal - ((IdDocA_FmaPago) x)._ordinal;
	}

	private IdDocA_FmaPago(String val) {
		_enumValue = val;
	}
}
