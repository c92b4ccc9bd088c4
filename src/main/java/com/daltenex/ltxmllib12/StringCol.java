/*
 * Keeps an ordered list of String values for a repeated element in the inherited _coll list,
 * storing each String unboxed. Every value goes through add(int, String), which validates it
 * against the restrictions, inserts it and then raises the change event. parseValue feeds text
 * through the converter with the collection's whitespace rule before adding it. formatValue
 * converts a stored String back to text.
 */
package com.daltenex.ltxmllib12;

import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

import java.util.Iterator;

/**
 * a collection of java.lang.String
 */
public final class StringCol extends ValueColBase
{
	private static final long serialVersionUID = -8803461587318977195L;

	public StringCol(String elementName, String elementNamespace, int minOccurs, int maxOccurs, 
		String pattern, String minLen, String maxLen, String minInclusive, String maxInclusive, String minExclusive, String maxExclusive, String len, 
		WhitespaceRule wsRule, 
		String formatOverride)
	{
		// Fixes the conversion type to type_String.
		super(
			ConversionType.type_String, elementName, elementNamespace, minOccurs, maxOccurs, 
			pattern, minLen, maxLen, minInclusive, maxInclusive, minExclusive, maxExclusive, len,
			wsRule, formatOverride);
	}

	protected StringCol(
		String elementName, String elementNamespace, int minOccurs, int maxOccurs, 
		ConversionType dataType, 
		String formatOverride, 
		WhitespaceRule wsRule,
		PrimitiveRestrictions primitiveRestrictions)
	{
		super(elementName, elementNamespace, minOccurs, maxOccurs, 
			dataType, formatOverride, wsRule, primitiveRestrictions);
	}

	// ----
	// Add
	// ----
	/**
	 * add a String to the end of the collection
	 */
	public final void add(String newItem) throws LtInvalidValueException, LtInvalidStateException
	{
		add(_coll.size(), newItem);
	}

	/**
	 * insert a new item at the required position
	 */
	public final void add(int index, String newItem) throws LtInvalidValueException, LtInvalidStateException
	{
		getElementName();
		PrimitiveValidator.validateString(newItem, _primValues);
		_coll.add(index, newItem);
		fireOnCollectionChange();
	}

	// ---
	// Get
	// ---
	/**
	 * get the content of a given item
	 */
	public final String getItem(int index)
	{
		return ((String) _coll.get(index));
	}

	/**
	 * creates a copy of the collection
	 */
	public final Object clone()
	{
		try
		{
			// Strings are immutable, so the clone holds the same String objects rather than
			// copies, and neither list can change the other's items.
			StringCol c = (StringCol) super.clone();
			Iterator i = _coll.iterator();
			while (i.hasNext())
			{
				c._coll.add(i.next());
			}
			return c;
		}
		catch (CloneNotSupportedException e)
		{
			e.printStackTrace();
			throw new InternalError();
		}
	}

	/**
	 * parse a single String
	 */
	final void parseValue(String strValue) throws LtException
	{
		
		// The raw text and the whitespace rule go to the converter, and the result then passes
		// through add, so parsed values are validated and raise the change event like any other.
		String i = Conversions.convertStringFromString(strValue, _wsRule);
		add(i);
	}

	/**
	 * format a single String
	 */
	final String formatValue(Object obj) throws LtException
	{
		return Conversions.convertStringToString((String) obj);
	}
}
