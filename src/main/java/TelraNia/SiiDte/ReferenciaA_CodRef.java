/*
 * Fixed set of three CodRef values, n1 to n3, each wrapping its string form. fromString maps XML
 * text to the shared constant, and compareTo orders the constants by declaration.
 */
package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

/*
* TelraNia.SiiDte.ReferenciaA.CodRef
*/
public class ReferenciaA_CodRef implements Comparable
{    
	public final static ReferenciaA_CodRef n1 = new ReferenciaA_CodRef( "1" );
		
	public final static ReferenciaA_CodRef n2 = new ReferenciaA_CodRef( "2" );
		
	public final static ReferenciaA_CodRef n3 = new ReferenciaA_CodRef( "3" );
		
	public static ReferenciaA_CodRef fromString(String enumValue) throws LtInvalidValueException
	{
		// The input is collapsed before matching, but the error message shows it as given.
		String enumCollapsedValue = WhitespaceUtils.collapse(enumValue);
		
		if (n1.toString().equals(enumCollapsedValue))
		{
			return n1;
		}
		if (n2.toString().equals(enumCollapsedValue))
		{
			return n2;
		}
		if (n3.toString().equals(enumCollapsedValue))
		{
			return n3;
		}
	
		throw new LtInvalidValueException("Unknown enumeration value for TelraNia.SiiDte.ReferenciaA_CodRef [" + enumValue + "]");
	}
	
   	public String toString()
	{
		return _enumValue;
	}
	
	public int compareTo(Object obj)
	{
		// Ordinals follow declaration order (n1 0, n2 1, n3 2), so n1.compareTo(n3) is -2; an
		// argument of another type throws ClassCastException.
		return _ordinal - ((ReferenciaA_CodRef)obj)._ordinal;
	}
	
	private ReferenciaA_CodRef( String name ) 
	{
		_enumValue = name;
	}

	/**
	 * Each constant takes the next counter value as it is built during class initialization.
	 */
	private final  int _ordinal = _nextOrdinal++;
	private final String _enumValue;
	private static int _nextOrdinal = 0;
}
