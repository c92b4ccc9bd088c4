/*
 * Keeps an ordered list of unsigned 32-bit values, each held as a Java long and boxed into a Long
 * in the inherited _coll list. Direct adds and values parsed by parseValue all go through add(int,
 * long), which validates, inserts and then raises the change event. formatValue writes a stored
 * Long back as text, and clone gives the copy new Long objects.
 */
package com.daltenex.ltxmllib12;

import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

import java.util.Iterator;

/**
 * a collection of unsigned long
 */
public final class UI4Col extends ValueColBase
{
	private static final long serialVersionUID = -902471947518543202L;

	public UI4Col(String elementName, String elementNamespace, int minOccurs, int maxOccurs, 
		String pattern, String minLen, String maxLen, String minInclusive, String maxInclusive, String minExclusive, String maxExclusive, String len, 
		WhitespaceRule wsRule, 
		String formatOverride)
	{
		// Fixes the conversion type to type_UI4.
		super(
			ConversionType.type_UI4, elementName, elementNamespace, minOccurs, maxOccurs, 
			pattern, minLen, maxLen, minInclusive, maxInclusive, minExclusive, maxExclusive, len,
			wsRule, formatOverride);
	}

	protected UI4Col(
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
	 * add a long to the end of the collection
	 */
	public final void add(long newItem) throws LtInvalidValueException, LtInvalidStateException
	{
		// Appends by inserting at the current size: on a 1-item list, add(4294967295L) becomes
		// add(1, 4294967295L).
		add(_coll.size(), newItem);
	}

	/**
	 * insert a new item at the required position
	 */
	public final void add(int index, long newItem) throws LtInvalidValueException, LtInvalidStateException
	{
		getElementName();
		// Validation runs first, so a rejected value throws before anything is inserted or any
		// event fires.
		PrimitiveValidator.validateUI4(newItem, _primValues);
		_coll.add(index, new Long(newItem));
		fireOnCollectionChange();
	}

	// ---
	// Get
	// ---
	/**
	 * get the content of a given item
	 */
	public final long getItem(int index)
	{
		// Casts back to Long, the type that both add and clone store in this class.
		return (((Long) _coll.get(index)).longValue());
	}

	/**
	 * creates a deep copy
	 */
	public final Object clone()
	{
		try
		{
			UI4Col c = (UI4Col) super.clone();
			Iterator i = _coll.iterator();
			while (i.hasNext())
			{
				c._coll.add(new Long(((Long) i.next()).longValue()));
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
	 * parse a single UI4
	 */
	final void parseValue(String strValue) throws LtException
	{
		Long i = new Long(Conversions.convertUI4FromString(strValue, _wsRule));
		add(i.longValue());
	}

	/**
	 * format a single UI4
	 */
	final String formatValue(Object obj) throws LtException
	{
		return Conversions.convertUI4ToString(((Long) obj).longValue());
	}
}
