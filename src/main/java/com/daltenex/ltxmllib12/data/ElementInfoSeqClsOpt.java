package com.daltenex.ltxmllib12.data;

import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.XmlReturn;
import com.daltenex.ltxmllib12.XmlSerializationContext;
import com.daltenex.ltxmllib12.XmlTextWriter;
import com.daltenex.ltxmllib12.dom.XmlElement;

import java.lang.reflect.Method;

/**
 * Optional counterpart of the class member: a new instance is created and handed to the setter
 * only once content is actually read.
 */
public class ElementInfoSeqClsOpt extends ElementInfoSeqNonCol {

  public XmlElementType AttributeClassElementType;
  public Class ClsType;
  public ElementInfoSeqClsOpt(String _elementName, String _elementNs,
                              Method _fInfoGet,
                              Method _fInfoSet,
                              XmlElementType _attributeClassElementType,
                              Class ClsType) {
    super(_elementName, _elementNs, _fInfoGet, _fInfoSet);
    AttributeClassElementType = _attributeClassElementType;
    this.ClsType = ClsType;
  }

  protected boolean elementToXml(XmlSerializationContext context,
                                 XmlObjectBase objSource,
                                 XmlTextWriter writer) throws Exception{
    return elementToXmlCls(context, objSource, writer, false);
  }

  protected XmlReturn elementFromXml(XmlSerializationContext context,
                                     XmlObjectBase objDestContainer,
                                     XmlElement sourceElementParent,
                                     XmlElement sourceElement,
                                     String oldTypeDefName,
                                     XmlElementType sourceElementType) throws Exception{
    
    // An explicit wrapper element is matched by name; when it is absent the position stays put and
    // true is still returned.
    if (AttributeClassElementType == XmlElementType.Element) {
      //<-- Element Node is explicitly defined in Element -->
      //----------------------------------------------------
      //is the target input element this element
      if (this.isThisElement(context, sourceElement)) {

        //Run time Initialise the property's value - as this is a an optional Elements
        XmlObjectBase paramObject = this.createClass(ClsType, this.ElementName);

        //deserialize the element - from the first child element
        fromXml(paramObject, sourceElement, sourceElement.getFirstChildElement(), context, false);

        //move to the next child of the parent element
        sourceElement = sourceElement.getNextSiblingElement();
        //finally lets give it to the parent object
        PropInfoSet.invoke(objDestContainer, paramObject);
      }
    }

    //<-- Element Node is in Attribute (real) -->
    //Optional PseudoAttributes are done above
    else{
      //no source node to deserialise from - assume optional
      if (sourceElement != null) {
        //Run time Initialise the property's value - as this is a an optional Elements
        XmlObjectBase paramObject = this.createClass(ClsType, this.ElementName);

        //returns the updated value of sourceElement
        XmlElement nodeAfterComplexEl = fromXml(paramObject, sourceElementParent, sourceElement, context, false);
        // Creating the instance before knowing whether anything matches means an unconsumed read
        // leaves it discarded and the property untouched.
        if (nodeAfterComplexEl == sourceElement)
          ; //not changed - so no element read
        else{//We can't use the default, as the Complex object will quite happily return without update the input $node
          // The setter runs only after content was consumed, so an absent optional member never
          // overwrites the existing value.
          sourceElement = nodeAfterComplexEl;
          //finally lets give it to the parent object
          PropInfoSet.invoke(objDestContainer, paramObject);
        }
      }
    }

    //return the params
    return new XmlReturn(sourceElement, true);
  }

  protected void pseudoChildAttributeToXml(XmlSerializationContext context,
    XmlObjectBase objSource,
    XmlTextWriter writer) throws Exception{

    if  (this.AttributeClassElementType == XmlElementType.PseudoElement) {
      XmlObjectBase objSerialise = (XmlObjectBase) PropInfoGet.invoke(objSource, (Object[]) null);
      if(objSerialise != null)
        this.attributesToXml(objSerialise, writer, context);
    }        
  }
  
}
