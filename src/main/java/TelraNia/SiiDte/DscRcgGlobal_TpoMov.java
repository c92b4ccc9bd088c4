/*
 * A fixed set of two values, "D" and "R". The constructor is private, so each value is a single
 * shared instance and can be compared by reference.
 */
package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

public class DscRcgGlobal_TpoMov implements Comparable  
{
	private static int _nextOrdinal = 0;
	private final int _ordinal = _nextOrdinal++;
	private final String _enumValue;
	
 
	public static final DscRcgGlobal_TpoMov D = new DscRcgGlobal_TpoMov("D");
	public static final DscRcgGlobal_TpoMov R = new DscRcgGlobal_TpoMov("R");
    
	public static DscRcgGlobal_TpoMov fromString(String enumValue) throws LtInvalidValueException
	{			
		// Whitespace is collapsed before matching, so " R " yields R; unknown text throws, and the
		// message quotes the raw input.
		String enumCollapsedValue = WhitespaceUtils.collapse(enumValue);
	
	
		if (D.toString().equals(enumCollapsedValue)) return D;
		if (R.toString().equals(enumCollapsedValue)) return R;
		
		throw new LtInvalidValueException("Unknown enumeration value for " + 
				"TelraNia.SiiDte.DscRcgGlobal_TpoMov [" + enumValue + "]");	
	}
	
	public String toString()
	{
		return _enumValue;
	}
	
	public int compareTo(Object o) 
	{
  		// Ordinals follow declaration order, D at 0 and R at 1, so D sorts before R; an object of
  		// another type fails the cast.
  		return _ordinal - ((DscRcgGlobal_TpoMov)o)._ordinal;
	}	

	private DscRcgGlobal_TpoMov(String name) 
	{
		_enumValue = name;
	}
	
}
