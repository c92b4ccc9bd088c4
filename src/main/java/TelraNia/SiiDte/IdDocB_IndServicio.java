/*
 * Fixed set of three IndServicio codes, "3" to "5", each a single shared instance that fromString
 * resolves from text and compareTo orders by declaration.
 */
package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

public class IdDocB_IndServicio implements Comparable {

	/**
	 * Ordinals follow declaration, not the code text: n3 gets 0, n4 1 and n5 2.
	 */
	private static int _nextOrdinal = 0;

	private final int _ordinal = _nextOrdinal++;

	private final String _enumValue;

	public static final IdDocB_IndServicio n3 = new IdDocB_IndServicio("3");
	public static final IdDocB_IndServicio n4 = new IdDocB_IndServicio("4");
	public static final IdDocB_IndServicio n5 = new IdDocB_IndServicio("5");

	public static IdDocB_IndServicio fromString(String sEnumVal) throws LtInvalidValueException {
		// After collapsing, only "3", "4" or "5" match; "1" throws LtInvalidValueException.
		String sEnumCollapseVal = WhitespaceUtils.collapse (sEnumVal);
		if (n3.toString().equals(sEnumCollapseVal)) return n3;
		if (n4.toString().equals(sEnumCollapseVal)) return n4;
		if (n5.toString().equals(sEnumCollapseVal)) return n5;

		throw new LtInvalidValueException("Unknown enumeration value for TelraNia.SiiDte.IdDocB_IndServicio [" + sEnumVal + "]");
	}

	public String toString() {
		return _enumValue;
	}

	public int compareTo(Object x) {
		// Compares ordinals, e.g. n5 against n3 gives 2 even though the codes differ by 2 only by
		// coincidence of order.
		return _ordinal - ((IdDocB_IndServicio) x)._ordinal;
	}

	private IdDocB_IndServicio(String val) {
		_enumValue = val;
	}
}
