/*
 * A two-member enumeration of document-type codes "1" and "2": fromString maps text to the
 * matching shared instance, and compareTo orders instances by declaration.
 */
package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.WhitespaceUtils;

public class Extranjero_TipoDocID implements java.lang.Comparable
{
	/**
	 * Must stay declared above n1 and n2, because static fields initialize in textual order; the
	 * counter is then 0 when n1 is built, so n1 gets ordinal 0 and n2 gets 1, and n1.compareTo(n2)
	 * returns -1.
	 */
	private static int _nextOrdinal = 0;
	private final int _ordinal = _nextOrdinal++;
	private final String _enumValue;
	
	public static final Extranjero_TipoDocID n1 = new Extranjero_TipoDocID("1");
	public static final Extranjero_TipoDocID n2 = new Extranjero_TipoDocID("2");
	public static Extranjero_TipoDocID fromString(String enumValue) throws com.daltenex.ltxmllib12.exceptions.LtInvalidValueException 
	{
		// Whitespace is collapsed first, so " 2 " yields n2, while "3" or an empty string throws
		// LtInvalidValueException.
		java.lang.String enumCollapsedValue = WhitespaceUtils.collapse(enumValue);
		if (n1.toString().equals(enumCollapsedValue)) { return n1; }
		if (n2.toString().equals(enumCollapsedValue)) { return n2; }
		throw new com.daltenex.ltxmllib12.exceptions.LtInvalidValueException("Unknown enumeration value for TelraNia.SiiDte.Extranjero_TipoDocID [" + enumValue + "]");
	}
	
	
	/**
	 * @return this objects string representation
	 */
	public String toString() { return _enumValue; }
	
	/**
	 * {@inheritDoc}
	 */
	public int compareTo(Object obj) { return _ordinal - ((Extranjero_TipoDocID)obj)._ordinal; }
	
	private Extranjero_TipoDocID(String name) 
	{
		_enumValue = name;
	}
	
}
