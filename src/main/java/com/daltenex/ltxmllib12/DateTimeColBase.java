/*
 * Shared base for collections whose items are DateTime values. It adds typed add and getItem
 * methods over the inherited list _coll, plus a clone that copies each item. Every insert is
 * validated against _primValues first, and the change notification fires only after the list has
 * been updated.
 */
package com.daltenex.ltxmllib12;

import com.daltenex.ltxmllib12.exceptions.LtException;

import java.util.Iterator;

public abstract class DateTimeColBase extends ValueColBase
{
    private static final long serialVersionUID = -3038247476077430686L;

    public DateTimeColBase(ConversionType cvType,
			 String elementName, 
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
		super( 	cvType,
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
	
	
	
    protected DateTimeColBase(String elementName, 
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
     * Calls the superclass clone, then appends a clone of each DateTime in this list to the copy's
     * _coll, keeping their order.
     */
    public Object clone()
    {
		try
		{
		    DateTimeColBase c = (DateTimeColBase) super.clone();
		    
		    for (Iterator it = _coll.iterator(); it.hasNext();)
		    {
				DateTime d = (DateTime) it.next();
				c._coll.add(d.clone());
		    }
	
		    return c;
		}
		catch (CloneNotSupportedException e)
		{
		    e.printStackTrace();
		}
	
		// Reached only if the superclass clone throws CloneNotSupportedException.
		throw new InternalError();
    }
    
    public void add(DateTime value) throws LtException
    {
		// Appends by inserting at index size().
		add(_coll.size(), value);
    }
    
    /**
     * The first argument is the insert position. Validation runs before the insert, so a value
     * that fails a facet throws LtException and leaves the list unchanged.
     */
    public void add(int value, DateTime dateTime) throws LtException 
    {
		this.getElementName();
		PrimitiveValidator.validateDateTime(dateTime, _primValues);
		_coll.add(value, dateTime);
		this.fireOnCollectionChange();
    }
    
    public DateTime getItem(int index) 
    {
		return (DateTime) _coll.get(index);
    }
}
