/*
 * A closed set of two values, n39 and n41, each wrapping its string form. fromString collapses
 * whitespace before matching, so " 39 " gives n39, and it throws LtInvalidValueException on
 * anything else.
 */
package MiveTro.SiiDte;

import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

public class DTEType implements Comparable {

    // Members

    private static int _nextOrdinal = 0;
    /**
     * Taken from a static counter in creation order, so n39 gets 0 and n41 gets 1, and compareTo
     * puts n39 first.
     */
    private final int _ordinal = _nextOrdinal++;

    private final String _enumValue;

    public static final DTEType n39 = new DTEType("39");
    public static final DTEType n41 = new DTEType("41");

    public static DTEType fromString(String enumValue) throws LtInvalidValueException {
        String enumCollapsedValue = WhitespaceUtils.collapse(enumValue);

        if (n39.toString().equals(enumCollapsedValue)) {
            return n39;
        } else if (n41.toString().equals(enumCollapsedValue)) {
            return n41;
        } else {
            throw new LtInvalidValueException("Unknown enumeration value for MiveTro.SiiDte.DTEType [" + enumValue + "]");
        }
    }

    // Methods

    public String toString() {
        return _enumValue;
    }

    public int compareTo(Object o) {
        return (_ordinal - ((DTEType) o)._ordinal);
    }

    private DTEType(String name) {
        _enumValue = name;
    }
}
