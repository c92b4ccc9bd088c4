/*
 * Implements a closed two-value type for the movement kind. The constructor is private, so only
 * the constants C and O exist and can be compared by reference. fromString maps text to one of
 * them, and compareTo orders them by creation order.
 */
package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

public class ComisionesA_TipoMovim
    implements java.lang.Comparable
{

    /**
     * Must be declared before the static block so that it is zero when C is built, which gives C
     * ordinal 0 and O ordinal 1.
     */
    private static int _nextOrdinal = 0;
    private final int _ordinal = _nextOrdinal++;
    private final String _enumValue;
    public static final ComisionesA_TipoMovim C;
    public static final ComisionesA_TipoMovim O;

    public static ComisionesA_TipoMovim fromString(String enumValue)
        throws LtInvalidValueException
    {
        // Whitespace is collapsed before an exact, case-sensitive match: " C " returns C, while
        // "c" throws LtInvalidValueException.
        String enumCollapsedValue = WhitespaceUtils.collapse(enumValue);
        if (C.toString().equals(enumCollapsedValue))
        {
            return C;
        } else
        if (O.toString().equals(enumCollapsedValue))
        {
            return O;
        } else
        {
            // The message quotes the text as received, before the whitespace was collapsed.
            throw new LtInvalidValueException((new StringBuffer()).append("Unknown enumeration value for TelraNia.SiiDte.ComisionesA_TipoMovim [").append(enumValue).append("]").toString());
        }
    }

    public String toString()
    {
        return _enumValue;
    }

    public int compareTo(Object o)
    {
        // Returns the difference of ordinals, so C.compareTo(O) is 0 - 1 = -1; an argument of
        // another type causes a ClassCastException.
        return _ordinal - ((ComisionesA_TipoMovim)o)._ordinal;
    }

    private ComisionesA_TipoMovim(String name)
    {
        _enumValue = name;
    }

    static 
    {
        C = new ComisionesA_TipoMovim("C");
        O = new ComisionesA_TipoMovim("O");
    }
}
