/*
 * Holds dateTime values for one element. The public constructor fixes type_DateTime and hands the
 * facet strings to DateTimeColBase, while the protected one takes a ready PrimitiveRestrictions
 * and an explicit type.
 */
package com.daltenex.ltxmllib12;

import com.daltenex.ltxmllib12.exceptions.LtException;

public final class DateTimeCol extends DateTimeColBase
{
    private static final long serialVersionUID = 7291112113120439223L;

    public DateTimeCol(String elementName, 
			  String first, 
			  int occMin, 
			  int occMax,
			  String defValue, 
			  String fixedValue, 
			  String min_incl, 
			  String max_incl, 
			  String min_excl, 
			  String max_excl, 
			  String total_digits,
			  String fractionDigits,
			  WhitespaceRule wsRule,
			  String xsdPattern)
    {
		super(	ConversionType.type_DateTime, 
				elementName, 
				first, 
				occMin, 
				occMax, 
				defValue, 
				fixedValue, 
				min_incl, 
				max_incl, 
				min_excl, 
				max_excl, 
				total_digits,
				fractionDigits,					
				wsRule, 
				xsdPattern);					
    }
    	
    
	
    protected DateTimeCol(String elementName, 
			  String first, 
			  int occMin, 
			  int occMax,
			  ConversionType type,
			  String defValue, 
			  WhitespaceRule wsRule,
			  PrimitiveRestrictions primRestrictions)	    
    {
		super(	elementName, 
				first, 
				occMin, 
				occMax, 
				type,
				defValue, 
				wsRule,
				primRestrictions);					
    }	
    
    final void parseValue(String s) throws LtException
    {
    	// The converter's result is cloned, so the collection owns a DateTime separate from the
    	// one Conversions returned. add then validates it against the facets before storing it.
    	DateTime v = (DateTime) Conversions.convertDateTimeFromString( s, _wsRule ).clone();
       			
        add ( v );        
    }
        
    final String formatValue(Object o) throws LtException
    {
    	// Items are cast to DateTime, so an item of another type raises ClassCastException.
    	return Conversions.convertDateTimeToString( (DateTime) o );
    }		
}
