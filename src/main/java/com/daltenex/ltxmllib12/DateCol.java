/*
 * Holds a list of date values for one element, passing type_Date and the schema facet strings up
 * to DateTimeColBase, which validates each value on add. parseValue and formatValue convert
 * between the XML text and the DateTime items.
 */
package com.daltenex.ltxmllib12;

import com.daltenex.ltxmllib12.exceptions.LtException;

public final class DateCol extends DateTimeColBase
{
    private static final long serialVersionUID = -3266818470336754697L;

    public DateCol(String elementName, 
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
		super(	ConversionType.type_Date, 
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
    	
    
	
    protected DateCol(String elementName, 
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

    /**
     * The text is converted under the column's whitespace rule and then goes through add, so a
     * value that fails a facet throws before it is stored. Unlike DateTimeCol, this adds the
     * converter's result without calling clone().
     */
    final void parseValue(String s) throws LtException
    {
    	DateTime v = Conversions.convertDateFromString(s, _wsRule );
       			
        add ( v );
    }
    
    /**
     * Items are cast to DateTime, so an item of another type raises ClassCastException.
     */
    final String formatValue(Object o) throws LtException
    {
    	return Conversions.convertDateToString( (DateTime) o );
    }	
}
