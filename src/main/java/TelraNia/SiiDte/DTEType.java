package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

//
// enumeration
//
public class DTEType implements Comparable
{
    private static int _nextOrdinal = 0;
    /**
     * Ordinals follow declaration order, n33=0 up to n61=5, and fix the compareTo order.
     */
    private final int _ordinal = _nextOrdinal++;

    private final String _enumValue;

    // the set of Enum items holders, or value-objects
	
		public final static DTEType n33 = new DTEType("33");
		public final static DTEType n34 = new DTEType("34");
		public final static DTEType n46 = new DTEType("46");
		public final static DTEType n52 = new DTEType("52");
		public final static DTEType n56 = new DTEType("56");
		public final static DTEType n61 = new DTEType("61");
	

    //
    //Returns an immutable item that matches the string value passed in. 
    //
    public static DTEType fromString(String enumValue) throws LtInvalidValueException
    {

        // Collapsing first lets input with leading, trailing or repeated whitespace still match a
        // code.
        String enumCollapsedValue = WhitespaceUtils.collapse(enumValue);

        // see if enumCollapsedValue matches any of the holder items
				
				if (n33.toString().equals(enumCollapsedValue))
					return n33;
				if (n34.toString().equals(enumCollapsedValue))
					return n34;
				if (n46.toString().equals(enumCollapsedValue))
					return n46;
				if (n52.toString().equals(enumCollapsedValue))
					return n52;
				if (n56.toString().equals(enumCollapsedValue))
					return n56;
				if (n61.toString().equals(enumCollapsedValue))
					return n61;

        // Only the six listed codes are accepted; anything else throws rather than returning null.
        throw new LtInvalidValueException("Unknown enumeration value for TelraNia.SiiDte.DTEType ["+enumValue+"]");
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
        // Any non-DTEType argument throws ClassCastException.
        return (_ordinal - ((DTEType) o)._ordinal);
    }

    //
    // private constructor, use string values of fromString public to get
    // a value object
    //
    private DTEType(String name)
    {
        _enumValue = name;
    }
}
