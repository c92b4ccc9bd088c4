package com.daltenex.ltxmllib12;

import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

import java.util.Iterator;

/**
 * <p>
 * Represents a primitive element which can occur multiple times within an XML document
 * that has a type based on the XML Schema built-in I1 type.
 * </p>
 */
final public class I1Col extends ValueColBase
{
	private static final long serialVersionUID = -8063731505287262668L;

	/**
	 * Creates an I1Col by passing arguments.
	 */
	public I1Col(String elemNsUri, String elemLocalName, int minOccurs,	int maxOccurs, String patterns,
				String enumerations, String singleFacet, String minInclusive, String maxInclusive, String minExclusive,
				String maxExclusive, String collFacet, WhitespaceRule wsRule, String defaultVal)
	{
		super(	ConversionType.type_I1,
				elemNsUri, elemLocalName, minOccurs, maxOccurs,
				patterns, enumerations, singleFacet,
				minInclusive, maxInclusive, minExclusive,
				maxExclusive, collFacet, wsRule, defaultVal);
	}

	protected I1Col(String elemNsUri, String elemLocalName,
			int minOccurs, int maxOccurs, ConversionType valType, String defVal,
			WhitespaceRule wsRule, PrimitiveRestrictions primValues)
	{	
		super(elemNsUri, elemLocalName, minOccurs, maxOccurs, valType, defVal, wsRule, primValues);
	}

	/**
	 * Adds a new item at the end of the collection using the specified value.
	 * @param newItem The value to be set in the new item.
	 * @exception com.daltenex.ltxmllib12.exceptions.LtInvalidValueException
	 * @exception com.daltenex.ltxmllib12.exceptions.LtInvalidStateException
	 */
	final public void add(byte newItem) throws LtInvalidValueException, LtInvalidStateException
	{
		add(_coll.size(), newItem);
	}

	/**
	 * Inserts a new item into the collection using the specified value.
	 * @param index The index of the position in which the new item is to be
	 * inserted. The range is <code>0</code> to <code>Count</code>.
	 * @param newItem The value to be set in the new item.
	 * @exception com.daltenex.ltxmllib12.exceptions.LtInvalidValueException
	 * @exception com.daltenex.ltxmllib12.exceptions.LtInvalidStateException
	 */
	final public void add(int index, byte newItem)
		throws LtInvalidValueException, LtInvalidStateException
	{
		// The name lookup runs first, so an unusable collection fails before anything is stored.
		getElementName();

		// A byte outside the facet range throws here and nothing is inserted.
		PrimitiveValidator.validateI1(newItem, _primValues);

		// Values are stored boxed as Byte; getItem and formatValue cast back to Byte and fail on
		// any other type.
		_coll.add(index, new Byte(newItem));
		// The change event fires only after the insert succeeds.
		fireOnCollectionChange();
	}

	/**
	 * Retrieves the value of an element in the collection with the given
	 * index.
	 * @param index A valid element index (ranges from <code>0</code> to
	 * <code>Count - 1</code>).
	 * @return The value of the element.
	 */
	final public byte getItem(int index)
	{
		return ((Byte)_coll.get(index)).byteValue();
	}

	public final Object clone()
	{
		I1Col rval = null;
		try
		{
			rval = (I1Col)super.clone();

			// go over all members and clone
			Byte b0;
			Iterator collIter = _coll.iterator();
			while(collIter.hasNext())
			{
				b0 = (Byte)collIter.next();
				// The clone fills its own list with fresh Byte copies of each entry.
				rval._coll.add(new Byte(b0.byteValue()));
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
		// Parsed text goes through add, so the facets checked for direct adds also apply here.
		byte newVal = Conversions.convertI1FromString(val,_wsRule);
		add(newVal);
	}

	/* (non-Javadoc)
	 * @see com.daltenex.ltxmllib12.ValueColBase#formatValue(java.lang.Object)
	 */
	final String formatValue(Object objVal) throws LtException
	{
		// Entries are always Byte because add boxes them that way.
		Byte b = (Byte)objVal;
		return Conversions.convertI1ToString(b.byteValue());
	}
}
