/*
 * Closed set of five allowed values, "1" to "5", each a static instance made through the private
 * constructor, so values compare by identity. fromString maps whitespace-collapsed text to the
 * matching instance or throws LtInvalidValueException, and compareTo orders instances by
 * declaration order.
 */
package MiveTro.SiiDte;

import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

public class IdDoc_MedioPago implements java.lang.Comparable {

    private static int _nextOrdinal = 0;
    /**
     * Ordinals come from the static counter in declaration order, so n1 through n5 get 0 through
     * 4. For example, n5.compareTo(n2) gives 4 - 1 = 3.
     */
    private final int _ordinal = _nextOrdinal++;
    private final String _enumValue;

    public static final IdDoc_MedioPago n1 = new IdDoc_MedioPago("1");
    public static final IdDoc_MedioPago n2 = new IdDoc_MedioPago("2");
    public static final IdDoc_MedioPago n3 = new IdDoc_MedioPago("3");
    public static final IdDoc_MedioPago n4 = new IdDoc_MedioPago("4");
    public static final IdDoc_MedioPago n5 = new IdDoc_MedioPago("5");

    public static IdDoc_MedioPago fromString(String pEnumValue) throws LtInvalidValueException {
        // Collapsing first means the text is compared in its normalized form. Each constant's
        // string is tried in order, and the first match is returned.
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

        if (n5.toString().equals(enumCollapsedValue)) {
            return n5;
        }

        throw new LtInvalidValueException("Unknown enumeration value for MiveTro.SiiDte.IdDoc_MedioPago [" + pEnumValue + "]");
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
        return (this._ordinal - ((IdDoc_MedioPago)o)._ordinal);
    }

    private IdDoc_MedioPago(String pName) {
        _enumValue = pName;
    }

};
