/*
 * Fixed set of allowed values for IndMntNeto, here the single value "2". It is a class with a
 * private constructor and one static instance, so values can be compared by identity. fromString
 * turns text into that instance, and compareTo orders instances by creation order.
 */
package MiveTro.SiiDte;

import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

public class IdDoc_IndMntNeto implements java.lang.Comparable {

    /**
     * Must be declared before the constants: static initializers run in textual order, so the
     * counter is 0 when n2 takes ordinal 0.
     */
    private static int _nextOrdinal = 0;
    private final int _ordinal = _nextOrdinal++;
    private final String _enumValue;

    public static final IdDoc_IndMntNeto n2 = new IdDoc_IndMntNeto("2");

    public static IdDoc_IndMntNeto fromString(String pEnumValue) throws LtInvalidValueException {
        String enumCollapsedValue = WhitespaceUtils.collapse(pEnumValue);
        if (n2.toString().equals(enumCollapsedValue)) {
            return n2;
        }

        // The message quotes the raw input, not the collapsed form.
        throw new LtInvalidValueException("Unknown enumeration value for MiveTro.SiiDte.IdDoc_IndMntNeto [" + pEnumValue + "]");
    }

    /**
     * Get the enumeration value as a string
     */
    public String toString() {
        return _enumValue;
    }

    /** {@inheritDoc} */
    public int compareTo(Object o) {
        return (this._ordinal - ((IdDoc_IndMntNeto)o)._ordinal);
    }

    private IdDoc_IndMntNeto(String pName) {
        _enumValue = pName;
    }

};
