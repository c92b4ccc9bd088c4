/*
 * Passes its name, namespace and two reflective methods straight to ElementInfoAllCol and adds no
 * behaviour of its own.
 */
package com.daltenex.ltxmllib12.data;

import java.lang.reflect.Method;

public class ElementInfoAllPrimCol extends ElementInfoAllCol
{

	public ElementInfoAllPrimCol(String elementName, String namespace, Method propInfo, Method exemplarPropInfo)
	{
		super(elementName, namespace, propInfo, exemplarPropInfo);
	}

}
