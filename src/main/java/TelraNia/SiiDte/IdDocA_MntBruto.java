/*
 * Single-valued MntBruto code "1", exposed as the shared instance n1 that fromString returns for
 * matching text.
 */
package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

public class IdDocA_MntBruto implements Comparable {

	private static int _nextOrdinal = 0;

	/**
	 * With one constant the only ordinal is 0, so compareTo always returns 0 for n1.
	 */
	private final int _ordinal = _nextOrdinal++;

	private final String _enumValue;

	public static final IdDocA_MntBruto n1 = new IdDocA_MntBruto("1");

	public static IdDocA_MntBruto fromString(String sEnumVal) throws LtInvalidValueException {
		// After whitespace collapsing only "1" is accepted; any other text, such as "0", throws.
		String sEnumCollapseVal = WhitespaceUtils.collapse (sEnumVal);
		if (n1.toString().equals(sEnumCollapseVal)) return n1;

		throw new LtInvalidValueException("Unknown enumeration value for TelraNia.SiiDte.IdDocA_MntBruto [" + sEnumVal + "]");
	}

	public String toString() {
		return _enumValue;
	}

	public int compareTo(Object x) {
		return _ordinal - ((IdDocA_MntBruto) x)._ordinal;
	}

	private IdDocA_MntBruto(String val) {
		_enumValue = val;
	}
}
