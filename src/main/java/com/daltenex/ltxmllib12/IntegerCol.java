package com.daltenex.ltxmllib12;

import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

import java.math.BigInteger;
import java.util.Iterator;

/**
 * <p>
 * Represents a primitive element which can occur multiple times within an XML document
 * that has a type based on the XML Schema built-in Integer type.
 * </p>
 */
final public class IntegerCol extends ValueColBase
{
	private static final long serialVersionUID = 7121551154123559904L;

	/**
	 * Creates an IntegerCol by passing arguments.
	 */
	public IntegerCol(String elemNsUri, String elemLocalName, int minOccurs,	int maxOccurs, String patterns,
				String enumerations, String singleFacet, String minInclusive, String maxInclusive, String minExclusive,
				String maxExclusive, String collFacet, WhitespaceRule wsRule, String defaultVal)
	{
		super(	ConversionType.type_Integer,
				elemNsUri, elemLocalName, minOccurs, maxOccurs,
				patterns, enumerations, singleFacet,
				minInclusive, maxInclusive, minExclusive,
				maxExclusive, collFacet, wsRule, defaultVal);
	}
	
	protected IntegerCol(String elemNsUri, String elemLocalName,
			int minOccurs, int maxOccurs, ConversionType valType, String defVal,
			WhitespaceRule wsRule, PrimitiveRestrictions primValues)
	{	
		super(elemNsUri, elemLocalName, minOccurs, maxOccurs, valType, defVal, wsRule, primValues);
	}
	
	/**
	 * Adds a new item at the end of the collection using the specified value.
	 * @param newItem The value to be set in the new item.
	 * @throws com.daltenex.ltxmllib12.exceptions.LtInvalidValueException
	 * @throws com.daltenex.ltxmllib12.exceptions.LtInvalidStateException
	 */
	final public void add(BigInteger newItem) throws LtInvalidValueException, LtInvalidStateException
	{
		add(_coll.size(), newItem);
	}

	/**
	 * Inserts a new item into the collection using the specified value.
	 * @param index The index of the position in which the new item is to be
	 * inserted. The range is <code>0</code> to <code>Count</code>.
	 * @param newItem The value to be set in the new item.
	 * @throws com.daltenex.ltxmllib12.exceptions.LtInvalidValueException
	 * @throws com.daltenex.ltxmllib12.exceptions.LtInvalidStateException
	 */
	final public void add(int index, BigInteger newItem)
		throws LtInvalidValueException, LtInvalidStateException
	{
		// The name lookup runs first, so an unusable collection fails before validation.
		getElementName();

		// A value that breaks a facet throws and nothing is inserted.
		PrimitiveValidator.validateInteger(newItem, _primValues);

		// A new BigInteger is built from the decimal text, so a subclass instance passed in is
		// replaced by a plain BigInteger; a null item fails here.
		_coll.add(index, new BigInteger(newItem.toString()));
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
	final public BigInteger getItem(int index)
	{
		return (BigInteger)_coll.get(index);

	}

	public final Object clone()
	{
		IntegerCol rval = null;
		try
		{
			rval = (IntegerCol)super.clone();

			// go over all members and clone
			BigInteger bi0;

				Iterator collIter = _coll.iterator();
			while(collIter.hasNext())
			{
				bi0 = (BigInteger)collIter.next();
				// Entries are shared with the source; BigInteger values cannot change, so sharing
				// is enough.
				rval._coll.add(bi0);//value is immutable so no need really to create a copy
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
		// Parsed text uses this collection's whitespace rule and then goes through add, so parsed
		// values meet the same facets.
		BigInteger newVal = Conversions.convertIntegerFromString(val, _wsRule);
		add(newVal);
	}

	/* (non-Javadoc)
	 * @see com.daltenex.ltxmllib12.ValueColBase#formatValue(java.lang.Object)
	 */
	final String formatValue(Object objVal) throws LtException
	{
		// The cast assumes only BigInteger entries, which add ensures.
		return Conversions.convertIntegerToString((BigInteger)objVal);
	}
}
