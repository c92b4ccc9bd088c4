package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

/**
 * Fixed set of document type codes. Each constant's string is its XML text form.
 */
public class DOCType implements Comparable { 

	/* type safe enumeration pattern, with static members acting as the enumeration values e.g. DOCType.n33 */ 

	private static int _nextOrdinal = 0; 

	/**
	 * Ordinals are assigned in declaration order starting at 0, so reordering the constants
	 * changes compareTo results.
	 */
	private final int _ordinal = _nextOrdinal++; 

	private final String _enumValue; 
  

	// all values return a string representation so a valid XML document can be produced  
	   

	public static final DOCType n33 = new DOCType("33");  //Code=33
	public static final DOCType n34 = new DOCType("34");  //Code=34
	public static final DOCType n43 = new DOCType("43");  //Code=43
	public static final DOCType n46 = new DOCType("46");  //Code=46
	public static final DOCType n52 = new DOCType("52");  //Code=52
	public static final DOCType n56 = new DOCType("56");  //Code=56
	public static final DOCType n61 = new DOCType("61");  //Code=61
	public static final DOCType n110 = new DOCType("110");  //Code=110
	public static final DOCType n111 = new DOCType("111");  //Code=111
	public static final DOCType n112 = new DOCType("112");  //Code=112
	

	/* the string is mainly used for conversion purposes to and from strings */ 

	/* string to class... */

	public static DOCType fromString( String enumValue ) throws LtInvalidValueException 
	{ 
		// Surrounding and repeated whitespace is collapsed first, so " 33 " matches n33. Any other
		// text, including an empty string, throws.
		String enumCollapsedValue = WhitespaceUtils.collapse(enumValue);
		if( n33.toString().equals( enumCollapsedValue )  )
			return n33;
		if( n34.toString().equals( enumCollapsedValue )  )
			return n34;
		if( n43.toString().equals( enumCollapsedValue )  )
			return n43;
		if( n46.toString().equals( enumCollapsedValue )  )
			return n46;
		if( n52.toString().equals( enumCollapsedValue )  )
			return n52;
		if( n56.toString().equals( enumCollapsedValue )  )
			return n56;
		if( n61.toString().equals( enumCollapsedValue )  )
			return n61;
		if( n110.toString().equals( enumCollapsedValue )  )
			return n110;
		if( n111.toString().equals( enumCollapsedValue )  )
			return n111;
		if( n112.toString().equals( enumCollapsedValue )  )
			return n112;
		throw new LtInvalidValueException( "Unknown enumeration value for TelraNia.SiiDte.DOCType [" + enumValue + "]");
	} 

	   
	// for display and serialisation use this method  

	public String toString() { 
		return _enumValue; 

	} 
	 
	/* values are ordered by declaration, the first declared is lowest */ 
	 
	public int compareTo( Object o ) { 
		// Negative when this code is declared earlier. Throws ClassCastException if the argument
		// is not a DOCType.
		return _ordinal - ((DOCType)o)._ordinal; 
	} 

	  
	/**
	 * Private so that the constants above are the only instances. fromString returns those same
	 * objects, so == comparison works.
	 */
	private DOCType( String name ) { 
		_enumValue = name; 
	} 

}
