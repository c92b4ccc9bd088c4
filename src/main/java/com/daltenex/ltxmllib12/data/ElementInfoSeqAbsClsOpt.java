/*
 * Binds an optional member in a sequence whose concrete class a static factory picks from the
 * current element. If the element matches and the factory returns an object, its content is parsed
 * from the first child, stored through the setter, and the cursor moves to the next sibling.
 * Otherwise nothing is stored and the cursor stays. When the element type is PseudoElement, the
 * stored object's attributes are written onto the parent element.
 */
package com.daltenex.ltxmllib12.data;

import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.XmlReturn;
import com.daltenex.ltxmllib12.XmlSerializationContext;
import com.daltenex.ltxmllib12.XmlTextWriter;
import com.daltenex.ltxmllib12.dom.XmlElement;

import java.lang.reflect.Method;

/**
 * @exclude 
 */
public class ElementInfoSeqAbsClsOpt extends ElementInfoSeqNonCol
  {
    /**
     * Static factory called with the current element; a null result means the element is skipped,
     * not rejected.
     */
    public Method CreateObjectMethodInfo;
    public XmlElementType AttributeClassElementType;
    
    public ElementInfoSeqAbsClsOpt (String nameP, String nsP, Method getP, Method setP, XmlElementType attrClassTypeP, Method createObjectP)
    {
      super(nameP, nsP, getP, setP);
      AttributeClassElementType = attrClassTypeP;
      CreateObjectMethodInfo = createObjectP;
    }
        
    protected boolean elementToXml (XmlSerializationContext xmlContextP, XmlObjectBase dataObjectP, XmlTextWriter writerP) throws Exception
    {
      return elementToXmlCls (xmlContextP, dataObjectP, writerP, false);
    }    

    protected XmlReturn elementFromXml (XmlSerializationContext xmlContextP, XmlObjectBase dataObjectP, XmlElement parentElementP, XmlElement lastElementP, String defaultNSpaceP, XmlElementType attTypeP) throws Exception
      {
        // The element type is not checked: an optional member never throws because it is absent.
        if (isThisElement (xmlContextP, lastElementP))
          {
            XmlObjectBase oClassObject = (XmlObjectBase)CreateObjectMethodInfo.invoke(null, lastElementP);
            if (oClassObject != null)
              {
                // The element's children fill the new object before the setter stores it.
                fromXml (oClassObject, lastElementP, lastElementP.getFirstChildElement(), xmlContextP, false);              
                PropInfoSet.invoke(dataObjectP, oClassObject);
        
                // The parameter itself is moved forward, so the return below carries the new
                // cursor.
                lastElementP = lastElementP.getNextSiblingElement();
              }
          }
        
        // True is returned every time. Whether anything was read shows only in whether the
        // returned element differs from the input.
        return new XmlReturn (lastElementP, true);
      }
    
    // Writes the attributes of a pseudo element's object onto the parent
    protected void pseudoChildAttributeToXml (XmlSerializationContext xmlContextP, XmlObjectBase dataObjectP, XmlTextWriter writerP) throws Exception
      {
        if (AttributeClassElementType == XmlElementType.PseudoElement)
          {
            // May be null when the optional member was never filled.
            XmlObjectBase oData2 = (XmlObjectBase) PropInfoGet.invoke(dataObjectP, (Object[]) null );
                
            if (oData2 != null)
              {
                // Writes the child object's attributes onto the element being written.
                attributesToXml (oData2, writerP, xmlContextP);
              }
          }        
      }    
  }
