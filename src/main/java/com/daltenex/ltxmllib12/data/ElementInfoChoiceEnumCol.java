/*
 * Enum collection choice member; all reading and writing behaviour comes unchanged from
 * ElementInfoChoiceCol.
 */
package com.daltenex.ltxmllib12.data;

import java.lang.reflect.Method;

/**
 * @exclude 
 */
public class ElementInfoChoiceEnumCol extends ElementInfoChoiceCol
  {
    public ElementInfoChoiceEnumCol (String nameP, String nsP, Method getP)
      {
        super(nameP, nsP, getP);
      }
  }
