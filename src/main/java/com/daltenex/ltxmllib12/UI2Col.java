/*
 * Keeps an ordered list of unsigned 16-bit values, each held as a Java int and boxed into an
 * Integer in the inherited _coll list. Direct adds and values parsed by parseValue both go through
 * add(int, int), which validates, inserts and then raises the change event. formatValue writes a
 * stored Integer back out, and clone gives the copy new Integer objects.
 */
package com.daltenex.ltxmllib12;

import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

import java.util.Iterator;

/**
 * a collection of unsigned integer
 */
public final class UI2Col extends ValueColBase
{
	private static final long serialVersionUID = -7257097360789678541L;

	/**
	 * Fixes the conversion type to type_UI2.
	 */
	public UI2Col(String elementName, String elementNamespace, int minOccurs, int maxOccurs, 
		String pattern, String minLen, String maxLen, String minInclusive, String maxInclusive, String minExclusive, String maxExclusive, String len, 
		WhitespaceRule wsRule, 
		String formatOverride)
	{
		super(
			ConversionType.type_UI2, elementName, elementNamespace, minOccurs, maxOccurs, 
			pattern, minLen, maxLen, minInclusive, maxInclusive, minExclusive, maxExclusive, len,
			wsRule, formatOverride);
	}

	protected UI2Col(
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
	 * add a int to the end of the collection
	 */
	public final void add(int newItem) throws LtInvalidValueException, LtInvalidStateException
	{
		// The first int is taken as the position: add(65535) on a 3-item list becomes add(3,
		// 65535), which appends.
		add(_coll.size(), newItem);
	}

	/**
	 * insert a new item at the required position
	 */
	public final void add(int index, int newItem) throws LtInvalidValueException, LtInvalidStateException
	{
		getElementName();
		// Validation precedes insertion, so a rejected value throws before the list or listeners
		// see it.
		PrimitiveValidator.validateUI2(newItem, _primValues);
		_coll.add(index, new Integer(newItem));
		fireOnCollectionChange();
	}

	// ---
	// Get
	// ---
	/**
	 * get the content of a given item
	 */
	public final int getItem(int index)
	{
		// Casts back to Integer, the type that both add and clone store here.
		return (((Integer) _coll.get(index)).intValue());
	}

	/**
	 * creates a deep copy
	 */
	public final Object clone()
	{
		try
		{
			UI2Col c = (UI2Col) super.clone();
			Iterator i = _coll.iterator();
			while (i.hasNext())
			{
				c._coll.add(new Integer(((Integer) i.next()).intValue()));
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
	 * parse a single UI2
	 */
	final void parseValue(String strValue) throws LtException
	{
		Integer i = new Integer(Conversions.convertUI2FromString(strValue, _wsRule));
		add(i.intValue());
	}

	/**
	 * format a single UI2
	 */
	final String formatValue(Object obj) throws LtException
	{
		return Conversions.convertUI2ToString(((Integer) obj).intValue());
	}
}
