/*
 * Abstract base for single-valued choice members. It adds the setter method that subclasses call
 * to store a parsed value. Its constructors forward more and more metadata to ElementInfoChoice:
 * first none, then the nil setter and nil check, then also the primitive conversion type, default
 * value, whitespace rule and restrictions.
 */
package com.daltenex.ltxmllib12.data;

import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.PrimitiveRestrictions;
import com.daltenex.ltxmllib12.WhitespaceRule;

import java.lang.reflect.Method;

/**
 * @exclude 
 */
abstract public class ElementInfoChoiceNonCol extends ElementInfoChoice
  {
    /**
     * Called with the owning object and one value. Subclasses also pass null to clear the member
     * again.
     */
    public Method   PropInfoSet;
    
    // The ElementChoice Constructors
    public ElementInfoChoiceNonCol (String nameP, String nsP, Method getP, Method setP)
      {
        // No nil methods are forwarded here, so members built this way have no nil setter.
        super(nameP, nsP, getP);
        PropInfoSet = setP;
      }
    public ElementInfoChoiceNonCol (String nameP, String nsP, Method getP, Method setP, Method setNilP, Method isNilP)
    {
      // Used by the enum member, which needs nil handling but no primitive conversion data.
      super(nameP, nsP, getP,  setNilP, isNilP);
      PropInfoSet = setP;
    }    

    // The Choice Constructor
    public ElementInfoChoiceNonCol(String nameP, String nsP, Method getP, Method setP, Method setNilP, Method isNilP,
                                   ConversionType dataTypeP, String defaultValueP, WhitespaceRule wsRuleP, PrimitiveRestrictions restrictionsP)
      {
        // Used by primitive members, whose text is converted using this type, default, whitespace
        // rule and restrictions.
        super(nameP, nsP, getP,  setNilP, isNilP, dataTypeP, defaultValueP, wsRuleP, restrictionsP);
        PropInfoSet = setP;
      }

  }
