/*
 * Fixed set of three TpoCtaPago account kinds, AHORRO, CORRIENTE and VISTA, each a single shared
 * instance that fromString resolves from text and compareTo orders by declaration.
 */
package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

public class IdDocB_TpoCtaPago implements Comparable {

	/**
	 * Declaration order sets ordinals AHORRO 0, CORRIENTE 1, VISTA 2.
	 */
	private static int _nextOrdinal = 0;

	private final int _ordinal = _nextOrdinal++;

	private final String _enumValue;

	public static final IdDocB_TpoCtaPago AHORRO = new IdDocB_TpoCtaPago("AHORRO");
	public static final IdDocB_TpoCtaPago CORRIENTE = new IdDocB_TpoCtaPago("CORRIENTE");
	public static final IdDocB_TpoCtaPago VISTA = new IdDocB_TpoCtaPago("VISTA");

	public static IdDocB_TpoCtaPago fromString(String sEnumVal) throws LtInvalidValueException {
		// Comparison is case-sensitive after whitespace collapsing, so "CORRIENTE " matches but
		// "Corriente" throws LtInvalidValueException.
		String sEnumCollapseVal = WhitespaceUtils.collapse (sEnumVal);
		if (AHORRO.toString().equals(sEnumCollapseVal)) return AHORRO;
		if (CORRIENTE.toString().equals(sEnumCollapseVal)) return CORRIENTE;
		if (VISTA.toString().equals(sEnumCollapseVal)) return VISTA;

		throw new LtInvalidValueException("Unknown enumeration value for TelraNia.SiiDte.IdDocB_TpoCtaPago [" + sEnumVal + "]");
	}

	public String toString() {
		return _enumValue;
	}

	public int compareTo(Object x) {
		// Orders by declaration; e.g. AHORRO against CORRIENTE gives -1.
		return _ordinal - ((IdDocB_TpoCtaPago) x)._ordinal;
	}

	private IdDocB_TpoCtaPago(String val) {
		_enumValue = val;
	}
}
