/*
 * Optional choice entry whose child object comes from a static factory method that receives the
 * matched element. After the factory result is stored through the setter, its content is read from
 * inside the element and reading resumes after it. Writing calls elementToXmlCls with false, and
 * pseudoChildAttributeToXml writes the child's attributes only for PseudoElement entries that hold
 * a value.
 */
package com.daltenex.ltxmllib12.data;

import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.XmlReturn;
import com.daltenex.ltxmllib12.XmlSerializationContext;
import com.daltenex.ltxmllib12.XmlTextWriter;
import com.daltenex.ltxmllib12.dom.XmlElement;

import java.lang.reflect.Method;

public class ElementInfoChoiceAbsClsOpt extends ElementInfoChoiceNonCol
{
	public XmlElementType AttributeClassElementType;
	public Method CreateObjectMethodInfo;



	public ElementInfoChoiceAbsClsOpt(String elementName, String namespace, Method propInfo, Method exemplarPropInfo, XmlElementType attributeClassElementType, Method createObjectMethodInfo)
	{
		super(elementName, namespace, propInfo, exemplarPropInfo);
		this.AttributeClassElementType = attributeClassElementType;
		this.CreateObjectMethodInfo = createObjectMethodInfo;
	}

	
	
	protected boolean elementToXml(XmlSerializationContext context, XmlObjectBase obj, XmlTextWriter writer) throws Exception
	{
		return elementToXmlCls(context, obj, writer, false);
	}

	protected XmlReturn elementFromXml(XmlSerializationContext context, XmlObjectBase obj, XmlElement parent, XmlElement elem, String defaultNamespace, XmlElementType nextSiblingType) throws Exception
	{
		XmlObjectBase objChild;
		
		if (this.isThisElement(context, elem))					// the element or substitution group element
		{
			// The factory is invoked with a null target; a null result still reaches the setter,
			// leaving the property null, and the entry then reports not found with elem unchanged.
			objChild = (XmlObjectBase) this.CreateObjectMethodInfo.invoke(null, elem);				// refl
			this.PropInfoSet.invoke(obj, objChild);	// refl

			if (objChild != null)
			{
				// The matched element serves as parent and its first child element as the start,
				// so the child object is filled from inside the element.
				this.fromXml(objChild, elem, elem.getFirstChildElement(), context, false);

				elem = elem.getNextSiblingElement();

				return new XmlReturn(elem, true);
			}
		}

		return new XmlReturn(elem, false);
	}



	protected void pseudoChildAttributeToXml(XmlSerializationContext context, XmlObjectBase obj, XmlTextWriter writer) throws Exception
	{
		XmlObjectBase objChild;
		if (AttributeClassElementType == XmlElementType.PseudoElement)	// may be attribute group
		{
			objChild = (XmlObjectBase)this.PropInfoGet.invoke(obj, null);	// refl
			if (objChild != null)	// 'nil' element
			{
				this.attributesToXml(objChild, writer, context);
			}
		}
	}

}
