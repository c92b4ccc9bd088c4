/*
 * Stores day values as DateTime items, passing type_Day to DateTimeColBase so that each add is
 * checked against the element's facets. parseValue and formatValue convert between the XML text
 * and those items.
 */
package com.daltenex.ltxmllib12;

import com.daltenex.ltxmllib12.exceptions.LtException;

/** 
 * 
 * A collection of elements of a specific simple type (day values).<br>
 * Applies rules defined from XSD facets for the content.
 *
 */
public final class DayCol extends DateTimeColBase
{
    private static final long serialVersionUID = 6117099082887904759L;

    public DayCol(String elementName, 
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
		super(	ConversionType.type_Day, 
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
    	
    
	
    /**
     * Used when the restrictions are already built: the caller supplies both the ConversionType
     * and the PrimitiveRestrictions instead of facet strings.
     */
    protected DayCol(String elementName, 
			  String first, 
			  int occMin, 
			  int occMax,
			  ConversionType type,
			  String defValue, 
			  WhitespaceRule wsRule,
			  PrimitiveRestrictions primRestrictions)	    
    {
		super(	 
				elementName, 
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
    	// Cloning keeps the stored DateTime separate from the object Conversions returned. add
    	// then validates it and appends it.
    	DateTime v = (DateTime) Conversions.convertDayFromString( s, _wsRule ).clone();
       			
        add ( v );
    }
    
    final String formatValue(Object o) throws LtException
    {
    	return Conversions.convertDayToString( (DateTime) o );
    }	
    
}
