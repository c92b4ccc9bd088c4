/*
 * Fixed set of three TpoCtaPago account kinds, AHORRO, CORRIENTE and VISTA, each a single shared
 * instance that fromString resolves from text and compareTo orders by declaration.
 */
package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

public class IdDocA_TpoCtaPago implements Comparable {

	/**
	 * Declaration order sets ordinals AHORRO 0, CORRIENTE 1, VISTA 2.
	 */
	private static int _nextOrdinal = 0;

	private final int _ordinal = _nextOrdinal++;

	private final String _enumValue;

	public static final IdDocA_TpoCtaPago AHORRO = new IdDocA_TpoCtaPago("AHORRO");
	public static final IdDocA_TpoCtaPago CORRIENTE = new IdDocA_TpoCtaPago("CORRIENTE");
	public static final IdDocA_TpoCtaPago VISTA = new IdDocA_TpoCtaPago("VISTA");

	public static IdDocA_TpoCtaPago fromString(String sEnumVal) throws LtInvalidValueException {
		// Matching is exact after whitespace collapsing, so " VISTA " resolves but "vista" throws
		// LtInvalidValueException.
		String sEnumCollapseVal = WhitespaceUtils.collapse (sEnumVal);
		if (AHORRO.toString().equals(sEnumCollapseVal)) return AHORRO;
		if (CORRIENTE.toString().equals(sEnumCollapseVal)) return CORRIENTE;
		if (VISTA.toString().equals(sEnumCollapseVal)) return VISTA;

		throw new LtInvalidValueException("Unknown enumeration value for TelraNia.SiiDte.IdDocA_TpoCtaPago [" + sEnumVal + "]");
	}

	public String toString() {
		return _enumValue;
	}

	public int compareTo(Object x) {
		// Orders by declaration, not alphabetically; e.g. VISTA against AHORRO gives 2.
		return _ordinal - ((IdDocA_TpoCtaPago) x)._ordinal;
	}

	private IdDocA_TpoCtaPago(String val) {
		_enumValue = val;
	}
}
