/*
 * Closed set of four allowed values, "1" to "4", each a static instance created through the
 * private constructor, so values compare by identity. fromString maps text to the matching
 * instance, and compareTo orders instances by declaration order.
 */
package MiveTro.SiiDte;

import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

public class IdDoc_IndServicio implements java.lang.Comparable {

    private static int _nextOrdinal = 0;
    /**
     * Taken from the static counter as each constant is built, so n1 through n4 get 0 through 3.
     * For example, n1.compareTo(n4) gives 0 - 3 = -3.
     */
    private final int _ordinal = _nextOrdinal++;
    private final String _enumValue;

    public static final IdDoc_IndServicio n1 = new IdDoc_IndServicio("1");
    public static final IdDoc_IndServicio n2 = new IdDoc_IndServicio("2");
    public static final IdDoc_IndServicio n3 = new IdDoc_IndServicio("3");
    public static final IdDoc_IndServicio n4 = new IdDoc_IndServicio("4");

    public static IdDoc_IndServicio fromString(String pEnumValue) throws LtInvalidValueException {
        // Input is whitespace-collapsed, then checked against each constant in turn. Anything that
        // matches none of them throws LtInvalidValueException quoting the raw input.
        String enumCollapsedValue = WhitespaceUtils.collapse(pEnumValue);
        if (n1.toString().equals(enumCollapsedValue)) {
            return n1;
        }

        if (n2.toString().equals(enumCollapsedValue)) {
            return n2;
        }

        if (n3.toString().equals(enumCollapsedValue)) {
            return n3;
        }

        if (n4.toString().equals(enumCollapsedValue)) {
            return n4;
        }

        throw new LtInvalidValueException("Unknown enumeration value for MiveTro.SiiDte.IdDoc_IndServicio [" + pEnumValue + "]");
    }

    /**
     * Get the enumeration value as a string
     */
    public String toString() {
        return _enumValue;
    }

    /** {@inheritDoc} */
    public int compareTo(Object o) {
        // The argument is cast to this class, so comparing with another type throws
        // ClassCastException.
        return (this._ordinal - ((IdDoc_IndServicio)o)._ordinal);
    }

    private IdDoc_IndServicio(String pName) {
        _enumValue = pName;
    }

};
