/*
 * Binds an optional untyped element member of a choice group. Writing goes through the inherited
 * class writer. Reading builds a new Element from the member name and namespace settings and
 * stores it in the owner before parsing. It parses when the name is "AnyElement" or matches the
 * current element's local name. If nothing was consumed, the member is set back to null, so a
 * failed match leaves it empty.
 */
package com.daltenex.ltxmllib12.data;

import com.daltenex.ltxmllib12.Element;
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
public class ElementInfoChoiceUntpdOpt extends ElementInfoChoiceNonCol
  {
    /**
     * Passed both to the default-namespace calculation and to each new Element.
     */
    public String NamespaceRestriction;
    /**
     * Target namespace passed along with the restriction to getAnyDefaultNamespace and the Element
     * constructor.
     */
    public String TargetNamespace;
    
    public ElementInfoChoiceUntpdOpt (String nameP, String nsP, Method getP, Method setP, String nsRestrictionP, String targetNamapaceP) 
      {
        super(nameP, nsP, getP,  setP);
        this.NamespaceRestriction = nsRestrictionP;
        this.TargetNamespace = targetNamapaceP;
      }
    
    protected boolean elementToXml (XmlSerializationContext xmlContextP, XmlObjectBase dataObjectP, XmlTextWriter writerP) throws Exception 
      {
    	return elementToXmlCls (xmlContextP, dataObjectP, writerP, false);
      }
    
    protected  XmlReturn elementFromXml (XmlSerializationContext xmlContextP, XmlObjectBase dataObjectP, XmlElement parentElementP, XmlElement lastElementP, String defaultNSpaceP, XmlElementType attTypeP) throws Exception
    {
        // A null cursor means no elements are left, so the member is left untouched.
        if (lastElementP != null)
          {
            // Create a new Element object
            Element newElement = new Element(ElementName, getAnyDefaultNamespace (NamespaceRestriction, defaultNSpaceP, TargetNamespace), NamespaceRestriction, TargetNamespace);
            // The new object is attached before parsing; the no-match branch below clears it
            // again.
            PropInfoSet.invoke(dataObjectP, newElement);
        
            // The cursor starts unchanged, so skipping the parse counts as no match.
            XmlElement pNewElement = lastElementP;
        
            if (lastElementP != null)
              {
                // Is it the correct element?
                if (ElementName.equals ("AnyElement") || ElementName.equals (lastElementP.getLocalName())) 
                  {
                    pNewElement = fromXml (newElement, parentElementP, lastElementP, xmlContextP, false);
                  }
              }
        
            // This covers a name mismatch as well as a parse that consumed nothing.
            if (pNewElement == lastElementP)
              {
                // Clearing the setter stops an empty Element from staying attached after a failed
                // match.
                PropInfoSet.invoke(dataObjectP, (Object)null);
                return new XmlReturn (lastElementP, false);
              }
            
            return new XmlReturn (pNewElement, true);
          }
        
        return new XmlReturn (lastElementP, false);
    }                        
  }
