/*
 * Optional choice entry backed by a concrete class, instantiated through createClass with ClsType
 * and the element name. For Element entries the current element must match, and its children fill
 * the new object. For other types the object is filled from the current run of siblings itself and
 * kept only if fromXml consumed something. Writing passes true to elementToXmlCls, and
 * pseudoChildAttributeToXml writes a held PseudoElement child's attributes separately.
 */
package com.daltenex.ltxmllib12.data;

import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.XmlReturn;
import com.daltenex.ltxmllib12.XmlSerializationContext;
import com.daltenex.ltxmllib12.XmlTextWriter;
import com.daltenex.ltxmllib12.dom.XmlElement;

import java.lang.reflect.Method;

public class ElementInfoChoiceClsOpt extends ElementInfoChoiceNonCol
{
	public XmlElementType AttributeClassElementType;
	public Class ClsType;



	public ElementInfoChoiceClsOpt(String elementName, String namespace, Method propInfo, Method exemplarPropInfo, XmlElementType attributeClassElementType, Class clsType)
	{
		super(elementName, namespace, propInfo, exemplarPropInfo);
		this.AttributeClassElementType = attributeClassElementType;
		this.ClsType = clsType;
	}


	
	
	
	
	protected boolean elementToXml(XmlSerializationContext context, XmlObjectBase obj, XmlTextWriter writer) throws Exception
	{
		return elementToXmlCls(context, obj, writer, true);
	}


	protected XmlReturn elementFromXml(XmlSerializationContext context, XmlObjectBase obj, XmlElement parent, XmlElement elem, String defaultNamespace, XmlElementType nextSiblingType) throws Exception
	{
		XmlObjectBase objChild;
		
		// Element entries consume exactly one matching element; every other type is read from the
		// siblings starting at elem.
		if (this.AttributeClassElementType == XmlElementType.Element)	// may be a substitution group
		{
			if (this.isThisElement(context, elem))					// the element or substitution group element
			{
				objChild = createClass(this.ClsType, this.ElementName);
				this.PropInfoSet.invoke(obj, objChild);	// refl
	
				// Reading starts at the matched element's first child, so the object is filled
				// from inside it; the caller then resumes after the element.
				this.fromXml(objChild, elem, elem.getFirstChildElement(), context, false);
				elem = elem.getNextSiblingElement();
				
				return new XmlReturn(elem, true);
			}
		}
		else
		{
			// The new object is set on the owner before parsing and is cleared again if nothing is
			// consumed; reading starts at elem under the same parent rather than inside elem.
			if (elem != null)
			{
				objChild = createClass(this.ClsType, this.ElementName);
				this.PropInfoSet.invoke(obj, objChild);	// refl

				XmlElement unmatchedChild = this.fromXml(objChild, parent, elem, context, false);
				// Same element back means no match; the property is then cleared with an Object[]
				// holding one null, because passing null alone to invoke would mean no arguments
				// rather than a null argument.
				if (unmatchedChild != elem)	// it worked
				{
					return new XmlReturn(unmatchedChild, true);
				}

				// nothing matched - clear the property again
				this.PropInfoSet.invoke(obj, new Object[]{null});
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
