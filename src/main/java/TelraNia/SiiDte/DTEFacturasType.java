package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

//
// enumeration
//
public class DTEFacturasType implements Comparable
{
    private static int _nextOrdinal = 0;
    /**
     * Ordinals follow declaration order, starting at 0: n33=0, n34=1, n46=2, n43=3.
     */
    private final int _ordinal = _nextOrdinal++;

    private final String _enumValue;

    // the set of Enum items holders, or value-objects
	
		public final static DTEFacturasType n33 = new DTEFacturasType("33");
		public final static DTEFacturasType n34 = new DTEFacturasType("34");
		public final static DTEFacturasType n46 = new DTEFacturasType("46");
		public final static DTEFacturasType n43 = new DTEFacturasType("43");
	

    //
    //Returns an immutable item that matches the string value passed in. 
    //
    public static DTEFacturasType fromString(String enumValue) throws LtInvalidValueException
    {

        // Whitespace is collapsed before matching, so " 33 " resolves to n33.
        String enumCollapsedValue = WhitespaceUtils.collapse(enumValue);

        // see if enumCollapsedValue matches any of the holder items
				
				if (n33.toString().equals(enumCollapsedValue))
					return n33;
				if (n34.toString().equals(enumCollapsedValue))
					return n34;
				if (n46.toString().equals(enumCollapsedValue))
					return n46;
				if (n43.toString().equals(enumCollapsedValue))
					return n43;

        // Any value outside 33, 34, 46 and 43 throws; null is never returned.
        throw new LtInvalidValueException("Unknown enumeration value for TelraNia.SiiDte.DTEFacturasType ["+enumValue+"]");
    }

    //
    // Returns the raw string value of the this instance
    //
    @Override
	public String toString()
    {
        return _enumValue;
    }

    //
    // compare by the ordinal of this instance
    //
	public int compareTo(Object o)
    {
        // Sorts by declaration order, not numeric value, so n46 sorts before n43.
        return (_ordinal - ((DTEFacturasType) o)._ordinal);
    }

    //
    // private constructor, use string values of fromString public to get
    // a value object
    //
    private DTEFacturasType(String name)
    {
        _enumValue = name;
    }
}
