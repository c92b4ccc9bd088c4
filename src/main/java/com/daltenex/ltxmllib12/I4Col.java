/*
 * Keeps the values of a repeating element as Integer boxes in the shared _coll list, with every
 * value checked against _primValues before insertion. The append overload passes the list size to
 * the indexed add, which checks the element name, validates, inserts and then fires the change
 * event. parseValue turns text into an int and hands it to add, so parsed values meet the same
 * checks. formatValue does the reverse for output. clone re-boxes every stored value into the
 * copy's list in order.
 */
package com.daltenex.ltxmllib12;

import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

import java.util.Iterator;

final public class I4Col extends ValueColBase
{
	private static final long serialVersionUID = 2113979594170836470L;

	public I4Col(String elemNsUri, String elemLocalName, int minOccurs,	int maxOccurs, String patterns,
				String enumerations, String singleFacet, String minInclusive, String maxInclusive, String minExclusive,
				String maxExclusive, String collFacet, WhitespaceRule wsRule, String defaultVal)
	{
		super(	ConversionType.type_I4,
				elemNsUri, elemLocalName, minOccurs, maxOccurs,
				patterns, enumerations, singleFacet,
				minInclusive, maxInclusive, minExclusive,
				maxExclusive, collFacet, wsRule, defaultVal);
	}

	protected I4Col(String elemNsUri, String elemLocalName,
			int minOccurs, int maxOccurs, ConversionType valType, String defVal,
			WhitespaceRule wsRule, PrimitiveRestrictions primValues)
	{	
		super(elemNsUri, elemLocalName, minOccurs, maxOccurs, valType, defVal, wsRule, primValues);
	}
	
	final public void add(int newItem) throws LtInvalidValueException, LtInvalidStateException
	{
		// Using the current size as the position places the value last, for example index 3 when 3
		// items are held.
		add(_coll.size(), newItem);
	}
	final public void add(int index, int newItem)
		throws LtInvalidValueException, LtInvalidStateException
	{
		// Its result is ignored; running it first means a failing call leaves the list unchanged.
		getElementName();

		PrimitiveValidator.validateI4(newItem, _primValues);

		// The insert comes only after validation, so an invalid int never reaches the list; an
		// index outside 0 to size makes the list throw.
		_coll.add(index, new Integer(newItem));
		fireOnCollectionChange();
	}
	final public int getItem(int index)
	{
		return ((Integer)_coll.get(index)).intValue();
	}

	public final Object clone()
	{
		I4Col rval = null;
		try
		{
			rval = (I4Col)super.clone();

			// go over all members and clone
			Integer i0;
			Iterator collIter = _coll.iterator();
			while(collIter.hasNext())
			{
				i0 = (Integer)collIter.next();
				// Every element is re-boxed and appended in the same order it was read.
				rval._coll.add(new Integer(i0.intValue()));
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
		int newVal = Conversions.convertI4FromString(val,_wsRule);
		// Routing through add keeps the validation and change event that a direct caller would
		// trigger.
		add(newVal);
	}

	/* (non-Javadoc)
	 * @see com.daltenex.ltxmllib12.ValueColBase#formatValue(java.lang.Object)
	 */
	final String formatValue(Object objVal) throws LtException
	{
		// The cast holds because add only ever stores Integer objects.
		Integer i = (Integer)objVal;
		return Conversions.convertI4ToString(i.intValue());
	}

}
