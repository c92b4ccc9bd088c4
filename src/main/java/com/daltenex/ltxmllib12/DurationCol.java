/*
 * Holds Duration values for one element, passing type_Duration up so that the schema facets are
 * applied through validateDuration on every add. Parsed text is cloned and appended, formatted
 * text comes from Conversions, and clone gives the copy its own Duration instances.
 */
package com.daltenex.ltxmllib12;

import com.daltenex.ltxmllib12.exceptions.LtException;

import java.util.Iterator;

public final class DurationCol extends ValueColBase 
{
    private static final long serialVersionUID = 6695718361037898994L;

    public DurationCol(String elementName, 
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
		super(	ConversionType.type_Duration, 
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
    	
    
	
    protected DurationCol(String elementName, 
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
     * Duration has public setters, so each item is cloned into the copy's _coll, in order, rather
     * than shared.
     */
    public final Object clone()
    {
		try
		{
		    DurationCol c = (DurationCol) super.clone();
		    
		    for (Iterator it = _coll.iterator(); it.hasNext();)
		    {
				Duration d = (Duration) it.next();
				c._coll.add(d.clone());
		    }
	
		    return c;
		}
		catch (CloneNotSupportedException e)
		{
		    e.printStackTrace();
		}
	
		throw new InternalError();
    }
    
    public final void add(Duration value) throws LtException
    {
		add(_coll.size(), value);
    }
    
    /**
     * The first argument is the insert position. The Duration is stored as given, so changes the
     * caller later makes through its setters appear in the collection and are not validated again.
     */
    public final void add(int value, Duration duration) throws LtException 
    {
		this.getElementName();
		PrimitiveValidator.validateDuration(duration, _primValues);
		_coll.add(value, duration);
		this.fireOnCollectionChange();
    }
    
    public final Duration getItem(int index) 
    {
		return (Duration) _coll.get(index);
    }
    

    final void parseValue(String s) throws LtException
    {
    	// Cloned so that the stored Duration is separate from the instance Conversions returned.
    	Duration v = (Duration) Conversions.convertDurationFromString( s, _wsRule ).clone();
       			
        add ( v );
    }
       
    final String formatValue(Object o) throws LtException
    {
    	return Conversions.convertDurationToString( (Duration) o );
    }	
}
