package com.daltenex.ltxmllib12;

import com.daltenex.ltxmllib12.dom.XmlElement;
import com.daltenex.ltxmllib12.exceptions.LtException;

import java.io.IOException;
import java.util.Iterator;

/**
 * Abstract collection of primitive values, each written as its own element.
 * 
 *  
 */
abstract class ValueColBase extends XmlCollectionBase
{
	private static final long serialVersionUID = -5148232232149774610L;

	protected String _targetNamespace;
	protected PrimitiveRestrictions _primValues;
	protected ConversionType _dataType;
	protected String _formatOverride;
	protected WhitespaceRule _wsRule;

	abstract void parseValue(String s) throws LtException;

	abstract String formatValue(Object v) throws LtException;

	
	/**
	 * Creates a new collection that will create unique items with each new
	 * string item added to it, and will use the supplied values for all
	 * subsequently added string items
	 * 
	 * @param type
	 *            The primitive conversion type to use
	 * @param itemName
	 *            The element name of the item being added to the collection
	 * @param targetNamespace
	 *            The namespace of the element name
	 * @param minOccurs
	 *            The minimum number of items allowed in the collection
	 * @param maxOccurs
	 *            The maximum number of items allowed in the collection
	 * @param minInclusive
	 *            The minimum value (inclusive) for the value allowed by this
	 *            field
	 * @param minExclusive
	 *            The minimum value (exclusive) for the value allowed by this
	 *            field
	 * @param maxInclusive
	 *            The maximum value (inclusive) for the value allowed by this
	 *            field
	 * @param maxExclusive
	 *            The maximum value (exclusive) for the value allowed by this
	 *            field
	 * @param length
	 *            The required length of this field
	 * @param maxLength
	 *            The maximum length of this field
	 * @param minLength
	 *            The minimum length of this field
	 * @param maxDecimalPlaces	 
	 *            The number of decimal places of this number.
	 * @param whiteSpace
	 * 			  The whitespace rule to use (preserve, collapse, replace)
	 * @param formatOverride            
	 *            A string overriding the default format of the values
	 */
	protected ValueColBase(ConversionType type, String itemName, String 
		targetNamespace, int minOccurs, int maxOccurs,
		String minInclusive, String minExclusive, String maxInclusive, String maxExclusive,
		String length, String maxLength, String minLength, String maxDecimalPlaces,
		WhitespaceRule whiteSpace, String formatOverride)
	{
		super(itemName, minOccurs, maxOccurs);

		_targetNamespace = targetNamespace;
		_primValues = new PrimitiveRestrictions(minInclusive, minExclusive, maxInclusive, maxExclusive,
			length, maxLength, minLength, maxDecimalPlaces);
		_dataType = type;
		_formatOverride = formatOverride;
		_wsRule = whiteSpace;
	}
	
	protected ValueColBase(String itemName, String targetNamespace, int minOccurs, int maxOccurs, 
		ConversionType type, String formatOverride, WhitespaceRule whiteSpace, PrimitiveRestrictions pv)
	{
		super(itemName, minOccurs, maxOccurs);
		
		_targetNamespace = targetNamespace;
		_primValues = pv;
		_dataType = type;
		_formatOverride = formatOverride;
		_wsRule = whiteSpace;
	}

	protected void toXml(XmlTextWriter writer, boolean asSource, String ns, XmlSerializationContext context, boolean withSubs)
		throws LtException, IOException
	{
		validateCount(context);
		
		//Write each value as its own element
		Iterator i = _coll.iterator();
		while(i.hasNext())
		{
			writer.writeStartElement(getElementName(), _targetNamespace);
			writer.writeString(formatValue(i.next()));
			writer.writeEndElement();
		}
	}

	protected XmlElement fromXml(XmlElement parent, XmlElement xe, XmlSerializationContext context, 
		boolean additionalItem) throws LtException
	{
		while (xe != null && CompareElement(context, xe, getElementName(), _targetNamespace))
		{
			parseValue(xe.getElementText());
			xe = xe.getNextSiblingElement();
		}

		return xe;
	}
	
	public String getNamespace() { return _targetNamespace; }
	public String getTargetNamespace() { return _targetNamespace; }
}
