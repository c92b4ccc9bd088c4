/*
 * Represents a closed set of three string codes as fixed instances, used in place of a Java enum:
 * fromString maps text to an instance, toString gives the code back, and compareTo orders
 * instances by the order they were created.
 */
package MiveTro.SiiDte;

import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

public class Detalle_IndExe implements Comparable {
    private static int _nextOrdinal = 0;
    /**
     * Static initializers run in textual order, so n1, n2 and n6 get ordinals 0, 1 and 2;
     * n1.compareTo(n6) therefore returns 0 - 2 = -2.
     */
    private final int _ordinal = _nextOrdinal++;
    private final String _enumValue;

    public static final Detalle_IndExe n1 = new Detalle_IndExe("1");
    public static final Detalle_IndExe n2 = new Detalle_IndExe("2");
    public static final Detalle_IndExe n6 = new Detalle_IndExe("6");

    public static Detalle_IndExe fromString(String enumValue) throws LtInvalidValueException {
        // Whitespace is collapsed first, so input such as " 6 " still resolves to n6; the error
        // message shows the raw input, not the collapsed one.
        String enumCollapsedValue = WhitespaceUtils.collapse(enumValue);
        if (n1.toString().equals(enumCollapsedValue)) {
            return n1;
        } else if (n2.toString().equals(enumCollapsedValue)) {
            return n2;
        } else if (n6.toString().equals(enumCollapsedValue)) {
            return n6;
        } else {
            throw new LtInvalidValueException("Unknown enumeration value for MiveTro.SiiDte.Detalle_IndExe ["+ enumValue + "]");
        }
    }

    public String toString() {
        return _enumValue;
    }

    public int compareTo(Object o) {
        return _ordinal - ((Detalle_IndExe) o)._ordinal;
    }

    private Detalle_IndExe(String name) {
        _enumValue = name;
    }
}
