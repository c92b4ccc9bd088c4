/*
 * Holds, in public mutable fields, the description of an element as a parent passes it along: its
 * name, namespace, element and group types, whether unknown attributes make reading fail and
 * whether base classes exist. For primitive content it also carries the reflective get and set
 * methods, the conversion type, a format override and the text-property flag. The constructor only
 * copies its arguments and checks none of them, so any reference field may be null.
 */
package com.daltenex.ltxmllib12;

import java.lang.reflect.Method;

/**
 * Information about a parent element.
 */
public class ParentElementInfo
{
	public String ElementName;
	public XmlElementType ElementType;
	public XmlElementGroupType ElementGroupType;
	public String ElementNamespace;
	public boolean FromXmlFailIfAttributeUnknown;
	public boolean HasBaseClasses;
	public Method PrimitiveValueMethodGet;
	public Method PrimitiveValueMethodSet;
	public ConversionType PrimitiveDataType;
	public String PrimitiveFormatOverride;
	public boolean OutputPrimitiveClassAsTextProperty;

	/**
	 * Arguments come in a different order from the field declarations: group type first, then
	 * element type, then name.
	 */
	public ParentElementInfo(
		XmlElementGroupType elementGroupType,
		XmlElementType elementType,
		String elementName,
		String elementNamespace,
		boolean fromXmlFailIfAttributeUnknown,
		boolean hasBaseClasses,
		Method primitiveValueMethodGet,
		Method primitiveValueMethodSet,
		ConversionType primitiveDataType,
		String primitiveFormatOverride,
		boolean outputPrimitiveClassAsTextProperty
	)
	{
		super();
		ElementGroupType = elementGroupType;
		ElementType = elementType;
		ElementName = elementName;
		ElementNamespace = elementNamespace;
		FromXmlFailIfAttributeUnknown = fromXmlFailIfAttributeUnknown;
		HasBaseClasses = hasBaseClasses;
		PrimitiveValueMethodGet = primitiveValueMethodGet;
		PrimitiveValueMethodSet = primitiveValueMethodSet;
		PrimitiveDataType = primitiveDataType;
		PrimitiveFormatOverride = primitiveFormatOverride;
		OutputPrimitiveClassAsTextProperty = outputPrimitiveClassAsTextProperty;
	}
}
