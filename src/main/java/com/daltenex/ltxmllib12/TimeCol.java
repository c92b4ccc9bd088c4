/*
 * Holds a repeated time-valued element whose storage, adding and copying come from
 * DateTimeColBase. Only the conversion between text and DateTime is done here: parseValue reads
 * text with the whitespace rule, and formatValue writes a stored DateTime back out.
 */
package com.daltenex.ltxmllib12;

import com.daltenex.ltxmllib12.exceptions.LtException;

/**
 * a collection of times
 */
public final class TimeCol extends DateTimeColBase
{
	private static final long serialVersionUID = -6494963822907497642L;

	public TimeCol(String elementName, String elementNamespace, int minOccurs, int maxOccurs, 
		String pattern, String minLen, String maxLen, String minInclusive, String maxInclusive, String minExclusive, String maxExclusive, String len, 
		WhitespaceRule wsRule, 
		String formatOverride)
	{
		// Fixes the conversion type to type_Time.
		super(
			ConversionType.type_Time, elementName, elementNamespace, minOccurs, maxOccurs, 
			pattern, minLen, maxLen, minInclusive, maxInclusive, minExclusive, maxExclusive, len,
			wsRule, formatOverride);
	}

	protected TimeCol(
		String elementName, String elementNamespace, int minOccurs, int maxOccurs, 
		ConversionType dataType, 
		String formatOverride, 
		WhitespaceRule wsRule,
		PrimitiveRestrictions primitiveRestrictions)
	{
		super(elementName, elementNamespace, minOccurs, maxOccurs, 
			dataType, formatOverride, wsRule, primitiveRestrictions);
	}

	/**
	 * parse a single time
	 */
	final void parseValue(String strValue) throws LtException
	{
			// A clone of the parsed DateTime is what gets stored, so the list keeps its own object
			// rather than the one the converter returned.
			DateTime i = Conversions.convertTimeFromString(strValue, _wsRule);
			add((DateTime) i.clone());
	}

	/**
	 * format a single time
	 */
	final String formatValue(Object obj) throws LtException
	{
		return Conversions.convertTimeToString((DateTime) obj);
	}
}
