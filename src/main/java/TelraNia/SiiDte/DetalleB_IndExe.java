/*
 * Provides a fixed set of six shared instances, n1 to n6, for the texts "1" to "6", used in place
 * of a Java enum. fromString maps text to the matching instance and throws LtInvalidValueException
 * for anything else. toString gives the text back, and compareTo orders instances by creation, so
 * n1 sorts first.
 */
package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

@SuppressWarnings("unchecked")
public class DetalleB_IndExe implements Comparable
{
	private static int					_nextOrdinal = 0;
	/**
	 * Taken from the static counter as each constant is built; the counter is declared above the
	 * constants, so n1 gets 0 and n6 gets 5.
	 */
	private final int					_ordinal = _nextOrdinal ++;

    private final String 	_enumValue;		
	   
	public static DetalleB_IndExe fromString( String enumValue) throws LtInvalidValueException
	{
		String enumCollapsedValue = WhitespaceUtils.collapse(enumValue);
	    
		// The input is compared only after WhitespaceUtils.collapse; if the collapsed text is "2",
		// n2 is returned.
		if (DetalleB_IndExe.n1.toString().equals(enumCollapsedValue))
			return DetalleB_IndExe.n1;
		else if (DetalleB_IndExe.n2.toString().equals(enumCollapsedValue))
			return DetalleB_IndExe.n2;
		else if (DetalleB_IndExe.n3.toString().equals(enumCollapsedValue))
			return DetalleB_IndExe.n3;
		else if (DetalleB_IndExe.n4.toString().equals(enumCollapsedValue))
			return DetalleB_IndExe.n4;
		else if (DetalleB_IndExe.n5.toString().equals(enumCollapsedValue))
			return DetalleB_IndExe.n5;
		else if (DetalleB_IndExe.n6.toString().equals(enumCollapsedValue))
			return DetalleB_IndExe.n6;
		
		throw new LtInvalidValueException("Unknown enumeration value for " + TelraNia.SiiDte.DetalleB_IndExe. class.getName() + " [" + enumValue + "]");
	}
	
	public static final DetalleB_IndExe n1 = new DetalleB_IndExe( "1");
	public static final DetalleB_IndExe n2 = new DetalleB_IndExe( "2");
	public static final DetalleB_IndExe n3 = new DetalleB_IndExe( "3");
	public static final DetalleB_IndExe n4 = new DetalleB_IndExe( "4");
	public static final DetalleB_IndExe n5 = new DetalleB_IndExe( "5");
	public static final DetalleB_IndExe n6 = new DetalleB_IndExe( "6");


    public String toString() { return _enumValue; }
	
	public int compareTo(Object o)
	{
		return this._ordinal - ((DetalleB_IndExe) o)._ordinal;
	}
	
	 private DetalleB_IndExe( String name) { _enumValue = name; }
}
