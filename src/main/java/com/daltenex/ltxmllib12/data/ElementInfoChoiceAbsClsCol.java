/*
 * Collection entry in a choice: when its attribute class type is PseudoElement,
 * pseudoChildAttributeToXml writes the attributes of the whole collection onto the element being
 * written; for any other type it writes nothing.
 */
package com.daltenex.ltxmllib12.data;

import com.daltenex.ltxmllib12.XmlCollectionBase;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.XmlSerializationContext;
import com.daltenex.ltxmllib12.XmlTextWriter;

import java.lang.reflect.Method;

public class ElementInfoChoiceAbsClsCol extends ElementInfoChoiceCol
{
	/**
	 * Checked in pseudoChildAttributeToXml to decide whether the collection's attributes are
	 * written.
	 */
	public XmlElementType AttributeClassElementType;


	public ElementInfoChoiceAbsClsCol(String elementName, String namespace, Method propInfo, XmlElementType attributeClassElementType)
	{
		super(elementName, namespace, propInfo);
		this.AttributeClassElementType = attributeClassElementType;
	}



	protected void pseudoChildAttributeToXml(XmlSerializationContext context, XmlObjectBase obj, XmlTextWriter writer) throws Exception
	{
		if (this.AttributeClassElementType == XmlElementType.PseudoElement)	// may be attribute group
		{
			XmlCollectionBase colObj;
			colObj = (XmlCollectionBase)this.PropInfoGet.invoke(obj, null);	// refl
			this.attributesToXml(colObj, writer, context);
		}
	}

}
