/*
 * A fixed set of two values, "1" and "2". The constructor is private, so each value is a single
 * shared instance and can be compared by reference.
 */
package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

public class DscRcgGlobal_IndExeDR implements Comparable  
{
	private static int _nextOrdinal = 0;
	private final int _ordinal = _nextOrdinal++;
	private final String _enumValue;
	
 
	public static final DscRcgGlobal_IndExeDR n1 = new DscRcgGlobal_IndExeDR("1");
	public static final DscRcgGlobal_IndExeDR n2 = new DscRcgGlobal_IndExeDR("2");
    
	public static DscRcgGlobal_IndExeDR fromString(String enumValue) throws LtInvalidValueException
	{			
		// Whitespace is collapsed before matching, so " 1 " yields n1; any other text throws, and
		// the message quotes the raw input.
		String enumCollapsedValue = WhitespaceUtils.collapse(enumValue);
	
	
		if (n1.toString().equals(enumCollapsedValue)) return n1;
		if (n2.toString().equals(enumCollapsedValue)) return n2;
		
		throw new LtInvalidValueException("Unknown enumeration value for " + 
				"TelraNia.SiiDte.DscRcgGlobal_IndExeDR [" + enumValue + "]");	
	}
	
	public String toString()
	{
		return _enumValue;
	}
	
	public int compareTo(Object o) 
	{
  		// Ordinals follow declaration order, n1 at 0 and n2 at 1, so n1 sorts first; an object of
  		// another type fails the cast.
  		return _ordinal - ((DscRcgGlobal_IndExeDR)o)._ordinal;
	}	

	private DscRcgGlobal_IndExeDR(String name) 
	{
		_enumValue = name;
	}
	
}
