/*
 * Fixed set of four CdgTraslado codes, "1" to "4", each a single shared instance that fromString
 * resolves from text and compareTo orders by declaration.
 */
package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

public class GuiaExport_CdgTraslado implements Comparable {

	/**
	 * Declared before the constants so the counter starts at 0 when n1 is built; each constant
	 * takes the next ordinal, giving n1 0 up to n4 3.
	 */
	private static int _nextOrdinal = 0;

	private final int _ordinal = _nextOrdinal++;

	private final String _enumValue;

	public static final GuiaExport_CdgTraslado n1 = new GuiaExport_CdgTraslado("1");
	public static final GuiaExport_CdgTraslado n2 = new GuiaExport_CdgTraslado("2");
	public static final GuiaExport_CdgTraslado n3 = new GuiaExport_CdgTraslado("3");
	public static final GuiaExport_CdgTraslado n4 = new GuiaExport_CdgTraslado("4");

	public static GuiaExport_CdgTraslado fromString(String sEnumVal) throws LtInvalidValueException {
		// Whitespace is collapsed before matching, so " 3 " resolves to n3; text matching no
		// constant throws LtInvalidValueException quoting the original input.
		String sEnumCollapseVal = WhitespaceUtils.collapse (sEnumVal);
		if (n1.toString().equals(sEnumCollapseVal)) return n1;
		if (n2.toString().equals(sEnumCollapseVal)) return n2;
		if (n3.toString().equals(sEnumCollapseVal)) return n3;
		if (n4.toString().equals(sEnumCollapseVal)) return n4;

		throw new LtInvalidValueException("Unknown enumeration value for TelraNia.SiiDte.GuiaExport_CdgTraslado [" + sEnumVal + "]");
	}

	public String toString() {
		return _enumValue;
	}

	public int compareTo(Object x) {
		// Subtracts ordinals, e.g. n4 against n1 gives 3; a non-CdgTraslado argument throws
		// ClassCastException.
		return _ordinal - ((GuiaExport_CdgTraslado) x)._ordinal;
	}

	private GuiaExport_CdgTraslado(String val) {
		_enumValue = val;
	}
}
