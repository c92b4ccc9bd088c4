/*
 * Stores the values of a repeating element as boxed Short objects in the inherited _coll list,
 * checking each value against the restrictions in _primValues before it goes in. Both add
 * overloads end in the indexed add, which checks the element name, validates, inserts and fires
 * the change event. parseValue sends converted text through that same path, and formatValue turns
 * a stored value back into text. clone copies the base object and then fills the copy's list with
 * new boxes in the same order.
 */
package com.daltenex.ltxmllib12;

import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

import java.util.Iterator;

final public class I2Col extends ValueColBase
{
	private static final long serialVersionUID = -7948143107640021013L;

	public I2Col(String elemNsUri, String elemLocalName, int minOccurs,	int maxOccurs, String patterns,
				String enumerations, String singleFacet, String minInclusive, String maxInclusive, String minExclusive,
				String maxExclusive, String collFacet, WhitespaceRule wsRule, String defaultVal)
	{
		super(	ConversionType.type_I2,
				elemNsUri, elemLocalName, minOccurs, maxOccurs,
				patterns, enumerations, singleFacet,
				minInclusive, maxInclusive, minExclusive,
				maxExclusive, collFacet, wsRule, defaultVal);
	}

	protected I2Col(String elemNsUri, String elemLocalName,
			int minOccurs, int maxOccurs, ConversionType valType, String defVal,
			WhitespaceRule wsRule, PrimitiveRestrictions primValues)
	{	
		super(elemNsUri, elemLocalName, minOccurs, maxOccurs, valType, defVal, wsRule, primValues);
	}
	
	final public void add(short newItem) throws LtInvalidValueException, LtInvalidStateException
	{
		// Passing the current size as the index appends, so on an empty list the value goes in at
		// index 0.
		add(_coll.size(), newItem);
	}
	final public void add(int index, short newItem)
		throws LtInvalidValueException, LtInvalidStateException
	{
		// The return value is discarded, and the call runs first so nothing is validated or
		// inserted if it throws.
		getElementName();

		PrimitiveValidator.validateI2(newItem, _primValues);

		// The list add comes after validation, so a rejected value is never stored and no change
		// event fires.
		_coll.add(index, new Short(newItem));
		fireOnCollectionChange();
	}
	final public short getItem(int index)
	{
		return ((Short)_coll.get(index)).shortValue();
	}

	public final Object clone()
	{
		I2Col rval = null;
		try
		{
			rval = (I2Col)super.clone();

			// go over all members and clone
			Short s0;
			Iterator collIter = _coll.iterator();
			while(collIter.hasNext())
			{
				s0 = (Short)collIter.next();
				rval._coll.add(new Short(s0.shortValue()));
			}
		}
		catch(CloneNotSupportedException cnso)
		{
			cnso.printStackTrace();
			// A failed super.clone is rethrown as an InternalError, so callers never get a null
			// copy.
			throw new InternalError();
		}

		return rval;
	}

	/* (non-Javadoc)
	 * @see com.daltenex.ltxmllib12.ValueColBase#parseValue(java.lang.String)
	 */
	final void parseValue(String val) throws LtException
	{
		short newVal = Conversions.convertI2FromString(val,_wsRule);
		// Going through add means parsed values pass the same facet checks and change event as
		// values added directly.
		add(newVal);
	}

	/* (non-Javadoc)
	 * @see com.daltenex.ltxmllib12.ValueColBase#formatValue(java.lang.Object)
	 */
	final String formatValue(Object objVal) throws LtException
	{
		// objVal must be a Short, which is the only type that add stores.
		Short s = (Short)objVal;
		return Conversions.convertI2ToString(s.shortValue());
	}

}
