/*
 * Single-value IndGlobal type whose one shared constant n1 holds the string "1". fromString
 * accepts only text that collapses to that string and throws LtInvalidValueException for anything
 * else, naming the raw input.
 */
package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

/*
* TelraNia.SiiDte.ReferenciaA.IndGlobal
*/
public class ReferenciaA_IndGlobal implements Comparable
{    
	public final static ReferenciaA_IndGlobal n1 = new ReferenciaA_IndGlobal( "1" );
		
	public static ReferenciaA_IndGlobal fromString(String enumValue) throws LtInvalidValueException
	{
		String enumCollapsedValue = WhitespaceUtils.collapse(enumValue);
		
		if (n1.toString().equals(enumCollapsedValue))
		{
			return n1;
		}
	
		throw new LtInvalidValueException("Unknown enumeration value for TelraNia.SiiDte.ReferenciaA_IndGlobal [" + enumValue + "]");
	}
	
   	public String toString()
	{
		return _enumValue;
	}
	
	public int compareTo(Object obj)
	{
		// With only n1, whose ordinal is 0, comparing it to itself gives 0, and any other type
		// throws ClassCastException.
		return _ordinal - ((ReferenciaA_IndGlobal)obj)._ordinal;
	}
	
	private ReferenciaA_IndGlobal( String name ) 
	{
		_enumValue = name;
	}

	private final  int _ordinal = _nextOrdinal++;
	private final String _enumValue;
	private static int _nextOrdinal = 0;
}
