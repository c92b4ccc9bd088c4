/*
 * Keeps an ordered list of float values for a repeated element, boxing each into a Float inside
 * the inherited _coll list. Every value, whether added directly or parsed from text by parseValue,
 * goes through add(int, float). That method validates the value against the inherited restrictions
 * before storing it and raises the change event afterwards. formatValue turns a stored Float back
 * into text, and clone rebuilds the items in the copied collection.
 */
package com.daltenex.ltxmllib12;

import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

import java.util.Iterator;

/**
 * a collection of floats
 */
public final class R4Col extends ValueColBase
{
	private static final long serialVersionUID = -58299307970964575L;

	/**
	 * Fixes the conversion type to type_R4 and hands the restriction strings and whitespace rule
	 * to the base class as given.
	 */
	public R4Col(String elementName, String elementNamespace, int minOccurs, int maxOccurs, 
		String pattern, String minLen, String maxLen, String minInclusive, String maxInclusive, String minExclusive, String maxExclusive, String len, 
		WhitespaceRule wsRule, 
		String formatOverride)
	{
		super(
			ConversionType.type_R4, elementName, elementNamespace, minOccurs, maxOccurs, 
			pattern, minLen, maxLen, minInclusive, maxInclusive, minExclusive, maxExclusive, len,
			wsRule, formatOverride);
	}

	protected R4Col(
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
	 * add a float to the end of the collection
	 */
	public final void add(float newItem) throws LtInvalidValueException, LtInvalidStateException
	{
		// Inserting at the current size appends: on a list of 2 items, add(3.5f) becomes add(2,
		// 3.5f) and the value lands at index 2.
		add(_coll.size(), newItem);
	}

	/**
	 * insert a new item at the required position
	 */
	public final void add(int index, float newItem) throws LtInvalidValueException, LtInvalidStateException
	{
		getElementName();
		// Validation runs before insertion, so a rejected value throws, leaves the list unchanged
		// and fires no change event.
		PrimitiveValidator.validateR4(newItem, _primValues);
		_coll.add(index, new Float(newItem));
		fireOnCollectionChange();
	}

	// ---
	// Get
	// ---
	/**
	 * get the content of a given item
	 */
	public final float getItem(int index)
	{
		return (((Float) _coll.get(index)).floatValue());
	}

	/**
	 * creates a deep copy
	 */
	public final Object clone()
	{
		try
		{
			R4Col c = (R4Col) super.clone();
			Iterator i = _coll.iterator();
			while (i.hasNext())
			{
				c._coll.add(new Float(((Float) i.next()).floatValue()));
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
	 * parse a single float
	 */
	final void parseValue(String strValue) throws LtException
	{
		Float i = new Float(Conversions.convertR4FromString(strValue, _wsRule));
		add(i.floatValue());
	}

	/**
	 * format a single float
	 */
	final String formatValue(Object obj) throws LtException
	{
		return Conversions.convertR4ToString(((Float) obj).floatValue(), null);
	}
}
