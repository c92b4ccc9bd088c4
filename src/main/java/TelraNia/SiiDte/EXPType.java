/*
 * A fixed set of three values, "110", "111" and "112". The constructor is private, so each value
 * is a single shared instance and can be compared by reference.
 */
package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

public class EXPType implements Comparable  
{
	private static int _nextOrdinal = 0;
	private final int _ordinal = _nextOrdinal++;
	private final String _enumValue;
	
 
	public static final EXPType n110 = new EXPType("110");
	public static final EXPType n111 = new EXPType("111");
	public static final EXPType n112 = new EXPType("112");
    
	public static EXPType fromString(String enumValue) throws LtInvalidValueException
	{			
		// Whitespace is collapsed before matching, so " 111 " yields n111; anything else throws,
		// and the message quotes the raw input.
		String enumCollapsedValue = WhitespaceUtils.collapse(enumValue);
	
	
		if (n110.toString().equals(enumCollapsedValue)) return n110;
		if (n111.toString().equals(enumCollapsedValue)) return n111;
		if (n112.toString().equals(enumCollapsedValue)) return n112;
		
		throw new LtInvalidValueException("Unknown enumeration value for " + 
				"TelraNia.SiiDte.EXPType [" + enumValue + "]");	
	}
	
	public String toString()
	{
		return _enumValue;
	}
	
	public int compareTo(Object o) 
	{
  		// Ordinals follow declaration order, 0 to 2, so n110 sorts lowest; an object of another
  		// type fails the cast.
  		return _ordinal - ((EXPType)o)._ordinal;
	}	

	private EXPType(String name) 
	{
		_enumValue = name;
	}
	
}
