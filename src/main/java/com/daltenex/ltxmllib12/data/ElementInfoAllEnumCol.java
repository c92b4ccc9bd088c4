/*
 * Enumeration collection entry with no behaviour of its own; it reuses ElementInfoAllCol and only
 * forwards its constructor.
 */
package com.daltenex.ltxmllib12.data;

import java.lang.reflect.Method;

public class ElementInfoAllEnumCol extends ElementInfoAllCol
{
    public ElementInfoAllEnumCol(String respectiveName, String respectiveNamespace, Method propInfoGet,  Method propInfoSet)
    {
      super(respectiveName, respectiveNamespace, propInfoGet, propInfoSet);
    }
}
