/*
 * Two-valued enumeration C and O, where each constant carries its XML text. fromString maps
 * collapsed input text to a constant, and compareTo orders the constants by declaration order.
 */
package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

public class Comisiones_TipoMovim implements Comparable {

	private static int _nextOrdinal = 0;
	/**
	 * Static initializers run in textual order, so C gets ordinal 0 and O gets ordinal 1.
	 */
	private final int _ordinal = _nextOrdinal++;

	private final String _enumValue;

	public static final Comisiones_TipoMovim C = new Comisiones_TipoMovim(  "C" );

	public static final Comisiones_TipoMovim O = new Comisiones_TipoMovim(  "O" );

	public static Comisiones_TipoMovim fromString( String enumValue )
		throws LtInvalidValueException {
		// Whitespace is collapsed first, so " C " matches C. Unmatched text throws, and the
		// message quotes the raw input.
		String enumCollapsedValue = WhitespaceUtils.collapse( enumValue );
		if ( C.toString().equals( enumCollapsedValue ) ) {
			return C;
		}
		if ( O.toString().equals( enumCollapsedValue ) ) {
			return O;
		}
		throw new LtInvalidValueException( "Unknown enumeration value for TelraNia.SiiDte.Comisiones_TipoMovim [" + enumValue + "]" );
	}

	public String toString() {
		return _enumValue;
	}

	/**
	 * Returns a negative value when this constant was declared first, for example C against O
	 * gives 0 - 1 = -1. Anything other than this type fails the cast.
	 */
	public int compareTo( Object o ) {
		return ( _ordinal - ( ( Comisiones_TipoMovim ) o )._ordinal );
	}

	private Comisiones_TipoMovim(String name) {
		_enumValue = name;
	}

}
