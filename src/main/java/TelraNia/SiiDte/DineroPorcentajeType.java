/*
 * Two shared instances, Percent for "%" and Dollar for "$", act as an enumeration. fromString
 * picks the one whose text equals the whitespace-collapsed input and throws
 * LtInvalidValueException otherwise. compareTo orders them by creation, Percent before Dollar.
 */
package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

@SuppressWarnings("unchecked")
public class DineroPorcentajeType implements Comparable
{
	private static int					_nextOrdinal = 0;
	/**
	 * Percent gets 0 and Dollar gets 1, because the counter is initialized before the constants
	 * are built in declaration order.
	 */
	private final int					_ordinal = _nextOrdinal ++;

    private final String 	_enumValue;		
	   
	public static DineroPorcentajeType fromString( String enumValue) throws LtInvalidValueException
	{
		String enumCollapsedValue = WhitespaceUtils.collapse(enumValue);
	    
		if( DineroPorcentajeType.Percent.toString().equals(enumCollapsedValue))
			return DineroPorcentajeType.Percent;
		else if( DineroPorcentajeType.Dollar.toString().equals(enumCollapsedValue))
			return DineroPorcentajeType.Dollar;
		
		throw new LtInvalidValueException("Unknown enumeration value for " + TelraNia.SiiDte.DineroPorcentajeType. class.getName() + " [" + enumValue + "]");
	}
	
	public static final DineroPorcentajeType Percent = new DineroPorcentajeType( "%");
	public static final DineroPorcentajeType Dollar = new DineroPorcentajeType( "$");

    public String toString() { return _enumValue; }
	
	public int compareTo(Object o)
	{
		return this._ordinal - ((DineroPorcentajeType) o)._ordinal;
	}
	
	 private DineroPorcentajeType( String name) { _enumValue = name; }
}
