/*
 * Fixed set of three TipoDespacho codes, "1" to "3", each a single shared instance that fromString
 * resolves from text and compareTo orders by declaration.
 */
package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

public class IdDocB_TipoDespacho implements Comparable {

	/**
	 * Counter starts at 0 ahead of the constants, giving n1 0, n2 1, n3 2.
	 */
	private static int _nextOrdinal = 0;

	private final int _ordinal = _nextOrdinal++;

	private final String _enumValue;

	public static final IdDocB_TipoDespacho n1 = new IdDocB_TipoDespacho("1");
	public static final IdDocB_TipoDespacho n2 = new IdDocB_TipoDespacho("2");
	public static final IdDocB_TipoDespacho n3 = new IdDocB_TipoDespacho("3");

	public static IdDocB_TipoDespacho fromString(String sEnumVal) throws LtInvalidValueException {
		// Collapsed input such as " 1 " resolves to n1; unknown text throws, quoting the
		// uncollapsed input.
		String sEnumCollapseVal = WhitespaceUtils.collapse (sEnumVal);
		if (n1.toString().equals(sEnumCollapseVal)) return n1;
		if (n2.toString().equals(sEnumCollapseVal)) return n2;
		if (n3.toString().equals(sEnumCollapseVal)) return n3;

		throw new LtInvalidValueException("Unknown enumeration value for TelraNia.SiiDte.IdDocB_TipoDespacho [" + sEnumVal + "]");
	}

	public String toString() {
		return _enumValue;
	}

	public int compareTo(Object x) {
		// Ordinal difference, e.g. n3 against n1 gives 2; another type throws ClassCastException.
		return _ordinal - ((IdDocB_TipoDespacho) x)._ordinal;
	}

	private IdDocB_TipoDespacho(String val) {
		_enumValue = val;
	}
}
