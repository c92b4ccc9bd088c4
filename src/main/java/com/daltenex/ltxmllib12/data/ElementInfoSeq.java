/*
 * Abstract base for members of a sequence group. Its constructors forward to ElementInfo for three
 * kinds of member: collection members, which take only a getter; element members, which also take
 * a setter and nil setter; and primitive members, which add conversion type, default, whitespace
 * rule and restrictions. validate is overridden to throw every time, so the validate path must
 * never reach a sequence member.
 */
package com.daltenex.ltxmllib12.data;

import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.PrimitiveRestrictions;
import com.daltenex.ltxmllib12.WhitespaceRule;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.XmlSerializationContext;

import java.lang.reflect.Method;

/**
 * internal only
 */

abstract public class ElementInfoSeq extends ElementInfo
  {
    // The ElementSequence Constructor
    public ElementInfoSeq (String nameP, String nsP, Method getP)
      {
        // Collection form: only the getter is needed, because items are read into the existing
        // collection.
        super(nameP, nsP, getP);
      }
    // The Element Sequence Constructor
    public ElementInfoSeq (String nameP, String nsP, Method getP, Method setP, Method setNilP)
      {
        // Element form: the setter stores the value and the nil setter handles xsi:nil.
        super(nameP, nsP, getP,  setP,  setNilP);
      }        

    // The Sequence Constructor
    public ElementInfoSeq (String nameP, String nsP, Method getP, Method setP, Method setNilP, 
                           ConversionType dataTypeP, String defaultValueP, WhitespaceRule wsRuleP, PrimitiveRestrictions restrictionsP)
      {
        // Primitive form: the extra arguments control how element text is converted and checked.
        super(nameP, nsP, getP, setP, setNilP, dataTypeP, defaultValueP, wsRuleP, restrictionsP);
      }
    
    
    /**
     * 
     * @exclude 
     */
    @Override
    protected boolean validate(XmlSerializationContext xmlContextP, XmlObjectBase oVictim, boolean atLastOneP, boolean is1_1P) throws Exception
      {
        // Should never be called
        throw new Exception ("Not implemented, should never be called");
      }    
  }
