package com.daltenex.ltxmllib12;

import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

import java.util.Iterator;

/**
 * <p>
 * Represents a primitive element which can occur multiple times within an XML document
 * that has a type based on the XML Schema built-in HexBinary type.
 * </p>
 */
final public class HexBinaryCol extends ValueColBase
{
	private static final long serialVersionUID = 8661059547864123445L;

	/**
	 * Creates an HexBinaryCol by passing arguments.
	 */
	public HexBinaryCol(String elemNsUri, String elemLocalName, int minOccurs,	int maxOccurs, String patterns,
				String enumerations, String singleFacet, String minInclusive, String maxInclusive, String minExclusive,
				String maxExclusive, String collFacet, WhitespaceRule wsRule, String defaultVal)
	{
		super(	ConversionType.type_HexBinary,
				elemNsUri, elemLocalName, minOccurs, maxOccurs,
				patterns, enumerations, singleFacet,
				minInclusive, maxInclusive, minExclusive,
				maxExclusive, collFacet, wsRule, defaultVal);
	}

	protected HexBinaryCol(String elemNsUri, String elemLocalName,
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
	final public void add(BinaryData newItem) throws LtInvalidValueException, LtInvalidStateException
	{
		// Appending is inserting at the current size, so it takes the same validation path.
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
	final public void add(int index, BinaryData newItem)
		throws LtInvalidValueException, LtInvalidStateException
	{
		// The name lookup runs before validation so a collection whose element name cannot be
		// resolved rejects the add before the list is touched.
		getElementName();

		// Validation happens before insertion, so a value failing the schema facets throws and
		// leaves the collection unchanged.
		PrimitiveValidator.validateHexBinary(newItem, _primValues);

		// The caller's object is stored as given, not copied, so later changes to it show up in
		// this collection.
		_coll.add(index, newItem);
		// Listeners are told only after the list holds the new item.
		fireOnCollectionChange();
	}

	/**
	 * Retrieves the value of an element in the collection with the given
	 * index.
	 * @param index A valid element index (ranges from <code>0</code> to
	 * <code>Count-1</code>).
	 * @return The value of the element.
	 */
	final public BinaryData getItem(int index)
	{
		return (BinaryData)_coll.get(index);
	}

	public final Object clone()
	{
		HexBinaryCol rval = null;
		try
		{
			rval = (HexBinaryCol)super.clone();

			// go over all members and clone
			BinaryData bd0;
			Iterator collIter = _coll.iterator();
			while(collIter.hasNext())
			{
				bd0 = (BinaryData)collIter.next();
				// Each entry becomes a new BinaryData, so the clone and the source share no binary
				// content.
				rval._coll.add(new BinaryData(bd0));
			}
		}
		catch(CloneNotSupportedException cnso)
		{
			cnso.printStackTrace();
			// Failure to clone is treated as an internal fault rather than passed to the caller.
			throw new InternalError();
		}

		return rval;
	}

	/* (non-Javadoc)
	 * @see com.daltenex.ltxmllib12.ValueColBase#parseValue(java.lang.String)
	 */
	final void parseValue(String val) throws LtException
	{
		// Text is converted with this collection's whitespace rule, then goes through add so
		// parsed values meet the same facets as values added in code.
		BinaryData newVal = Conversions.convertHexBinaryFromString(val, _wsRule);
		add(newVal);
	}

	/* (non-Javadoc)
	 * @see com.daltenex.ltxmllib12.ValueColBase#formatValue(java.lang.Object)
	 */
	final String formatValue(Object objVal) throws LtException
	{
		// The cast assumes the collection holds only BinaryData, which the add methods ensure.
		return Conversions.convertHexBinaryToString((BinaryData)objVal);
	}
	
}
