/*
 * Fixed set of three IndServicio codes, "1" to "3", each a single shared instance that fromString
 * resolves from text and compareTo orders by declaration.
 */
package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

public class IdDocA_IndServicio implements Comparable {

	/**
	 * Counter used only while the constants are built; declaration order gives n1 0, n2 1, n3 2.
	 */
	private static int _nextOrdinal = 0;

	private final int _ordinal = _nextOrdinal++;

	private final String _enumValue;

	public static final IdDocA_IndServicio n1 = new IdDocA_IndServicio("1");
	public static final IdDocA_IndServicio n2 = new IdDocA_IndServicio("2");
	public static final IdDocA_IndServicio n3 = new IdDocA_IndServicio("3");

	public static IdDocA_IndServicio fromString(String sEnumVal) throws LtInvalidValueException {
		// Collapsing whitespace lets "1 " match n1; unmatched text throws LtInvalidValueException
		// naming the original value.
		String sEnumCollapseVal = WhitespaceUtils.collapse (sEnumVal);
		if (n1.toString().equals(sEnumCollapseVal)) return n1;
		if (n2.toString().equals(sEnumCollapseVal)) return n2;
		if (n3.toString().equals(sEnumCollapseVal)) return n3;

		throw new LtInvalidValueException("Unknown enumeration value for TelraNia.SiiDte.IdDocA_IndServicio [" + sEnumVal + "]");
	}

	public String toString() {
		return _enumValue;
	}

	public int compareTo(Object x) {
		// Negative, zero or positive by ordinal, e.g. n3 against n2 gives 1; another type throws
		// ClassCastException.
		return _ordinal - ((IdDocA_IndServicio) x)._ordinal;
	}

	private IdDocA_IndServicio(String val) {
		_enumValue = val;
	}
}
