package com.daltenex.ltxmllib12.data;

import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.XmlReturn;
import com.daltenex.ltxmllib12.XmlSerializationContext;
import com.daltenex.ltxmllib12.XmlTextWriter;
import com.daltenex.ltxmllib12.dom.XmlElement;
import com.daltenex.ltxmllib12.exceptions.LtValidationException;

import java.lang.reflect.Method;

/**
 * Binds one mandatory sequence member whose type is a generated class; the property is read
 * through PropInfoGet and filled in place, never replaced.
 */
public class ElementInfoSeqClsMnd extends ElementInfoSeqNonCol {

  public XmlElementType AttributeClassElementType;
  public boolean DoesClassContainMandatoryElements;
  public Class ClsType;

  public ElementInfoSeqClsMnd(String _elementName, String _elementNs, Method _fInfoGet,
                              Method _fInfoSet, XmlElementType _attributeClassElementType,
                              Class ClsType, boolean _bAttributeClsContainsMandatoryElements) {
    super(_elementName, _elementNs, _fInfoGet, _fInfoSet);
    AttributeClassElementType = _attributeClassElementType;
    this.DoesClassContainMandatoryElements = _bAttributeClsContainsMandatoryElements;
    this.ClsType = ClsType;
  }

  /**
   * The false flag is passed through unchanged to elementToXmlCls; its meaning lives there.
   */
  protected boolean elementToXml(XmlSerializationContext context,
                                 XmlObjectBase objSource,
                                 XmlTextWriter writer) throws Exception{
    return elementToXmlCls(context, objSource, writer, false);
  }

  /**
   * Returns the next unread sibling and a flag; a false flag tells the caller this member was not
   * found where an attribute-style parent allows it to be absent.
   */
  protected XmlReturn elementFromXml(
          XmlSerializationContext context,
          XmlObjectBase objDestContainer,
          XmlElement sourceElementParent,
          XmlElement sourceElement,
          String oldTypeDefName,
          XmlElementType sourceElementType) throws Exception {
    
    // An explicit element wraps the class content, so the class is read from that element's first
    // child rather than from the current sibling.
    if (AttributeClassElementType == XmlElementType.Element) {
      //<-- Element Node is explicitly defined in Element -->
      if (sourceElementType == XmlElementType.Element) {
        //As the content in the source document may be in an indefinite order, we have to
        //scan the source element collection while looking for the expected element as
        //any unknown elements not matching this element are ignored
        //Until we reach the desired element
        while (!this.isThisElement(context, sourceElement)) {
          //if the element is not mandatory in the source document return without error
          if (context.getIgnoreMissingMandatoryElements()) {
            // With missing mandatory elements ignored, the position is returned unchanged so later
            // members can still match it.
            return new XmlReturn(sourceElement, true);
          }

          //if we are ignoring any extra elements we're not expecting
          if (context.getIgnoreUnknownElements() && (sourceElement != null)) {
            //move to the next one
            sourceElement = sourceElement.getNextSiblingElement();
          } else {
            //error - unexpected end of elements or unknown element type
            //unknown element type should cause the abandoning of the search of this object
            throw new LtValidationException("Failed to find a required element [" + this.ElementName + "]");
          }
        } //while
        //get the property's value
        XmlObjectBase objXser = (XmlObjectBase) PropInfoGet.invoke(objDestContainer, (Object[]) null);        
        //deserialize the element - from the first child element
        fromXml(objXser, sourceElement, sourceElement.getFirstChildElement(), context, false);
        //move to the next child of the parent element
        sourceElement = sourceElement.getNextSiblingElement();
      }
      //<-- Element Node is pseudo in Element (from Attribute) -->
      else{
        //is the target input element this element
        if (this.isThisElement(context, sourceElement)) {
          // The property object must already exist, as the getter's result is cast and filled
          // directly.
          XmlObjectBase objXser = (XmlObjectBase) PropInfoGet.invoke(objDestContainer, (Object[]) null);
          fromXml(objXser, sourceElement, sourceElement.getFirstChildElement(), context, false);
        }else {
          // Element is not the required Element
          // This must therefore be a PseudoAttribute Element - so the Start Element was valid
          return new XmlReturn(sourceElement, false);
        }
        //move to the next sibling
        sourceElement = sourceElement.getNextSiblingElement();        
      }
    }
    
    //<-- Element Node is in Attribute (real), AND Attribute contains Mandatory Elements  -->
    else if (this.DoesClassContainMandatoryElements) {
      // Here the class content sits inline among the parent's siblings, so no wrapper element is
      // matched by name.
      if (sourceElementType == XmlElementType.Element) {
        //if the end of the target elements is reached - no matching node
        if (sourceElement == null) {
          // A null position means the parent's children ran out before this mandatory member
          // appeared.
          throw new LtValidationException("Failed to find a required element [" + this.ElementName + "]");
        } else {
          //get the property's value
          XmlObjectBase objXser = (XmlObjectBase) PropInfoGet.invoke(objDestContainer, (Object[]) null);
          //deserialise it
          XmlElement nodeAfterComplexEl = fromXml(objXser, sourceElementParent, sourceElement, context, false);
          // fromXml returning the same node means nothing was consumed, so the mandatory content
          // is absent.
          if (nodeAfterComplexEl == sourceElement)
            throw new LtValidationException("Failed to find the required element [" + this.ElementName + "]");
          else//We can't use the default, as the Complex object will quite happily return without update the input $node
            sourceElement = nodeAfterComplexEl;
        }
      }
      //<-- Real Element Node (within real Attribute) -->
      //sourceElementType == Attribute
      else{
        //if the end of the target elements is reached - no matching node
        if (sourceElement == null) {
          // Inside an attribute-style parent an absent member is reported with false rather than
          // thrown, leaving the caller to decide.
          return new XmlReturn(sourceElement, false);
        } else {
          //get the property's value
          XmlObjectBase objXser = (XmlObjectBase) PropInfoGet.invoke(objDestContainer, (Object[]) null);
          //deserialise it
          XmlElement nodeAfterComplexEl = fromXml(objXser, sourceElementParent, sourceElement, context, false);
          // Nothing consumed; position is left where it was and the member is flagged as not
          // found.
          if (nodeAfterComplexEl == sourceElement)
            return new XmlReturn(sourceElement, false);
          else//We can't use the default, as the Complex object will quite happily return without update the input  sourceElement
            sourceElement = nodeAfterComplexEl;
        }
      }
    }
    
    //<-- Element Node is in Attribute (real), AND Attribute contains Optional Elements  -->
    //In this case is guaranteed to not be an Attribute (as an attribute does not optionally contain its children; else they would be in another element)
    //This condition must not be moved up before the previous if because ElementType == Element, could also be a PseudoElement
    else if (this.AttributeClassElementType == XmlElementType.Element) {
      //no source node to deserialise from - assume optional
      if (sourceElement != null) {
        //get the property's value
        XmlObjectBase objXser = (XmlObjectBase) PropInfoGet.invoke(objDestContainer,(Object[]) null);
        //deserialise it
        XmlElement nodeAfterComplexEl = fromXml(objXser, sourceElementParent, sourceElement, context, false);
        // No content was consumed, so the position is kept and false is returned for the caller to
        // decide.
        if (nodeAfterComplexEl == sourceElement)
          return new XmlReturn(sourceElement, false);
        else//We can't use the default, as the Complex object will quite happily return without update the input $node
          sourceElement = nodeAfterComplexEl;
      }
    }
    
    //<-- Element Node is in Attribute -->
    else{
      //Will always be a real Attribute, as a PseudoAttribute does not contain any element

      //get the property's value
      XmlObjectBase objXser = (XmlObjectBase) PropInfoGet.invoke(objDestContainer, (Object[]) null);

      //deserialise it
      XmlElement nodeAfterComplexEl = fromXml(objXser, sourceElementParent, sourceElement, context, false);
      // Only a real element parent that ignores unknown elements gets a false here when nothing
      // was consumed; every other case takes the node fromXml returned.
      if ( (sourceElement != null) &&
          nodeAfterComplexEl == sourceElement && context.getIgnoreUnknownElements() && (sourceElementType == XmlElementType.Element))
        return new XmlReturn(sourceElement, false);
      else//We can't use the default, as the Complex object will quite happily return without update the input  sourceElement
        sourceElement = nodeAfterComplexEl;
    }
    
    //return the modified parameters
    return new XmlReturn(sourceElement, true);
  }

  /**
   * Only a pseudo element writes the child's attributes onto the current start tag; a null
   * property writes nothing.
   */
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
