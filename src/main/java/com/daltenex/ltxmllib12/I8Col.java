/*
 * Holds the values of a repeating element as Long boxes in the inherited _coll list, and validates
 * each value against _primValues before storing it. Both add overloads end in the indexed one,
 * whose fixed order is element name check, validation, insert, then change event. parseValue
 * converts text using _wsRule and then calls add, while formatValue converts a stored Long back to
 * text. clone copies the base object and then appends a fresh Long for each value to the copy's
 * list.
 */
package com.daltenex.ltxmllib12;

import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

import java.util.Iterator;

final public class I8Col extends ValueColBase
{
	private static final long serialVersionUID = -4980027365262894720L;

	public I8Col(String elemNsUri, String elemLocalName, int minOccurs,	int maxOccurs, String patterns,
				String enumerations, String singleFacet, String minInclusive, String maxInclusive, String minExclusive,
				String maxExclusive, String collFacet, WhitespaceRule wsRule, String defaultVal)
	{
		super(	ConversionType.type_I8,
				elemNsUri, elemLocalName, minOccurs, maxOccurs,
				patterns, enumerations, singleFacet,
				minInclusive, maxInclusive, minExclusive,
				maxExclusive, collFacet, wsRule, defaultVal);
	}

	protected I8Col(String elemNsUri, String elemLocalName,
			int minOccurs, int maxOccurs, ConversionType valType, String defVal,
			WhitespaceRule wsRule, PrimitiveRestrictions primValues)
	{	
		super(elemNsUri, elemLocalName, minOccurs, maxOccurs, valType, defVal, wsRule, primValues);
	}
	
	final public void add(long newItem) throws LtInvalidValueException, LtInvalidStateException
	{
		// The list size is passed as the index so the value is appended; an empty list gets index
		// 0.
		add(_coll.size(), newItem);
	}
	final public void add(int index, long newItem)
		throws LtInvalidValueException, LtInvalidStateException
	{
		// Only its checks matter here, so a failure stops the add before anything is validated or
		// stored.
		getElementName();

		PrimitiveValidator.validateI8(newItem, _primValues);

		// Because validation runs first, the list and listeners see only accepted values.
		_coll.add(index, new Long(newItem));
		fireOnCollectionChange();
	}
	final public long getItem(int index)
	{
		return ((Long)_coll.get(index)).longValue();
	}

	public final Object clone()
	{
		I8Col rval = null;
		try
		{
			rval = (I8Col)super.clone();

			// go over all members and clone
			Long l0;
			Iterator collIter = _coll.iterator();
			while(collIter.hasNext())
			{
				l0 = (Long)collIter.next();
				// Each value is copied into a new Long, and the copy keeps the original order.
				rval._coll.add(new Long(l0.longValue()));
			}
		}
		catch(CloneNotSupportedException cnso)
		{
			cnso.printStackTrace();
			throw new InternalError();
		}

		return rval;
	}

	/* (non-Javadoc)
	 * @see com.daltenex.ltxmllib12.ValueColBase#parseValue(java.lang.String)
	 */
	final void parseValue(String val) throws LtException
	{
		long newVal = Conversions.convertI8FromString(val,_wsRule);
		// Parsed text follows the same add path, so it passes validation and fires the event; for
		// example, "7" adds 7 at the end.
		add(newVal);
	}

	/* (non-Javadoc)
	 * @see com.daltenex.ltxmllib12.ValueColBase#formatValue(java.lang.Object)
	 */
	final String formatValue(Object objVal) throws LtException
	{
		// Only Long objects are stored by add, so this cast matches every element.
		Long l = (Long)objVal;
		return Conversions.convertI8ToString(l.longValue());
	}

}
