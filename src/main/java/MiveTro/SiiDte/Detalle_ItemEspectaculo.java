/*
 * Holds a closed set of two string codes, "01" and "02", as fixed instances; fromString turns text
 * into the matching instance, toString returns the code, and compareTo orders instances by
 * creation order.
 */
package MiveTro.SiiDte;

import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

public class Detalle_ItemEspectaculo implements Comparable {
    private static int _nextOrdinal = 0;
    /**
     * n01 is created first and gets ordinal 0, n02 gets 1, so n01.compareTo(n02) returns -1.
     */
    private final int _ordinal = _nextOrdinal++;
    private final String _enumValue;

    public static final Detalle_ItemEspectaculo n01 = new Detalle_ItemEspectaculo("01");
    public static final Detalle_ItemEspectaculo n02 = new Detalle_ItemEspectaculo("02");

    public static Detalle_ItemEspectaculo fromString(String enumValue) throws LtInvalidValueException {
        // Matching is exact after whitespace collapse, so "1" is rejected with an exception; only
        // "01" or "02", with any surrounding spaces, succeed.
        String enumCollapsedValue = WhitespaceUtils.collapse(enumValue);
        if (n01.toString().equals(enumCollapsedValue)) {
            return n01;
        } else if (n02.toString().equals(enumCollapsedValue)) {
            return n02;
        } else {
            throw new LtInvalidValueException("Unknown enumeration value for MiveTro.SiiDte.Detalle_ItemEspectaculo ["+ enumValue + "]");
        }
    }

    public String toString() {
        return _enumValue;
    }

    public int compareTo(Object o) {
        return _ordinal - ((Detalle_ItemEspectaculo) o)._ordinal;
    }

    private Detalle_ItemEspectaculo(String name) {
        _enumValue = name;
    }
}
