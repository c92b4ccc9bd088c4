/*
 * Holds BigDecimal values for one element, checking each value against the element's numeric
 * facets as it is inserted and firing the change notification after the insert. Text comes in
 * through parseValue, which converts it under the whitespace rule and calls add, and goes out
 * through formatValue.
 */
package com.daltenex.ltxmllib12;

import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

import java.math.BigDecimal;
import java.util.Iterator;

public final class DecimalCol extends ValueColBase
{
    private static final long serialVersionUID = -3243893525166977650L;
    
	public DecimalCol(String elementName, 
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
		super(	ConversionType.type_Decimal, 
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
	
	
    protected DecimalCol(	String elementName, 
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
    	BigDecimal v = Conversions.convertDecimalFromString( s, _wsRule  );    			
        add ( v );
    }
    
    final String formatValue(Object o) throws LtException
    {
    	return Conversions.convertDecimalToString( (BigDecimal) o, null );
    }   	
    
    public final void add(BigDecimal decimal) throws LtInvalidValueException, LtInvalidStateException
    {
		add(_coll.size(), decimal);
    }
    
    /**
     * The first argument is the insert position. Validation comes first, so a rejected value
     * throws and the list stays unchanged. The stored item is rebuilt from toString(), which keeps
     * the same unscaled value and scale, so 1.50 is stored as 1.50, not 1.5.
     */
    public final void add(int value, BigDecimal decimal) throws LtInvalidValueException, LtInvalidStateException 
    {
		this.getElementName();
		PrimitiveValidator.validateDecimal(decimal, _primValues);
		_coll.add(value, new BigDecimal(decimal.toString()));
		this.fireOnCollectionChange();
    }
    
    public final BigDecimal getItem(int index) 
    {
		return (BigDecimal) _coll.get(index);
    }

    /**
     * Items are appended as the same references, without a per-item copy, since BigDecimal is
     * immutable. InternalError is thrown only if the superclass clone fails.
     */
    public final Object clone()
    {
		try
		{
		    DecimalCol c = (DecimalCol) super.clone();
		    
		    for (Iterator it = _coll.iterator(); it.hasNext();)
		    {
				BigDecimal b = (BigDecimal) it.next();
				c._coll.add(b);
		    }
	
		    return c;
		}
		catch (CloneNotSupportedException e)
		{
		    e.printStackTrace();
		}
	
		throw new InternalError();
    }
}
