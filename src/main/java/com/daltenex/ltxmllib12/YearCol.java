package com.daltenex.ltxmllib12;

import com.daltenex.ltxmllib12.exceptions.LtException;

/**
 * Collection class allowing for multiple values of the corresponding primitive
 * type (within this library) corresponding to a schema data type such as
 * xsd:gYear.
 * 
 *  
 */
public final class YearCol extends DateTimeColBase
{
	private static final long serialVersionUID = 851949736192322495L;

	/**
	 * Creates a new collection that will create unique items with each new
	 * DateTime item added to it, and will use the supplied values for all
	 * subsequently added DateTime items.
	 * 
	 * @param elementName
	 *            The element name of the item being added to the collection.
	 * @param targetNamespace
	 *            The target namespace of the item being added to the collection.
	 * @param minOccurs
	 *            The minimum number of items allowed in the collection.
	 * @param maxOccurs
	 *            The maximum number of items that will be allowed in the collection.
	 * @param minInclusive
	 *            The minimum value (inclusive) the value allowed by this field
	 * @param minExclusive
	 *            The minimum value (exclusive) the value allowed by this field
	 * @param maxInclusive
	 *            The maximum value (inclusive) the value allowed by this field
	 * @param maxExclusive
	 *            The maximum value (exclusive) the value allowed by this field
	 * @param length
	 *            The required length of this field
	 * @param maxLength
	 *            The maximum length of this field
	 * @param minLength
	 *            The minimum length of this field
	 * @param maxDecimalPlaces	 
	 *            The number of places after the decimal point.
	 * @param whiteSpace
	 *            The whitespace rule to apply when reading values
	 * @param formatOverride
	 *            Overrides the default DateTime to string format.
	 */
	public YearCol(String elementName, String targetNamespace, int minOccurs, int maxOccurs, 
		String minInclusive, String minExclusive, String maxInclusive, String maxExclusive,
		String length, String maxLength, String minLength, String maxDecimalPlaces, WhitespaceRule whiteSpace, String formatOverride)
	{
		super(ConversionType.type_Year, elementName, targetNamespace, minOccurs, maxOccurs, 
			minInclusive, minExclusive, maxInclusive, maxExclusive, length, maxLength, minLength, maxDecimalPlaces, whiteSpace, formatOverride);
	}
	
	protected YearCol(String elementName, String targetNamespace, int minOccurs, int maxOccurs, 
		ConversionType type, String formatOverride, WhitespaceRule whiteSpace, PrimitiveRestrictions pv)
	{
		super(elementName, targetNamespace, minOccurs, maxOccurs, type, formatOverride, whiteSpace, pv);
	}

	final void parseValue(String value) throws LtException
	{
		//Convert to year, and clone it so that an original is not modified
		add((DateTime)Conversions.convertYearFromString(value, _wsRule).clone());
	}
	
	final String formatValue(Object o) throws LtException
	{
		return Conversions.convertYearToString((DateTime)o);
	}
}
