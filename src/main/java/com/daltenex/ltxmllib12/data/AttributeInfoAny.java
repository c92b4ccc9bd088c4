/*
 * Handles a wildcard attribute slot that gathers attributes from other namespaces. Reading tests
 * each attribute node's namespace with isNamespaceValid against AnyAttributeNamespace and
 * DefaultNamespace. When the test passes, it adds the node's local name, value and namespace to
 * the AttributeCol that the getter returns. Writing hands the getter's value to toXml with the
 * owner's target namespace. Because values go into a collection, no setter is passed to the base.
 * validate does nothing, so having no matching attributes is never an error.
 */
package com.daltenex.ltxmllib12.data;

import com.daltenex.ltxmllib12.AttributeCol;
import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.XmlSerializationContext;
import com.daltenex.ltxmllib12.XmlTextWriter;
import com.daltenex.ltxmllib12.dom.XmlAttribute;

import java.lang.reflect.Method;

public class AttributeInfoAny extends AttributeInfo
{
    public String AnyAttributeNamespace;
    public String DefaultNamespace;

    public AttributeInfoAny(String attributeName, String attributeNamespace, Method propInfoGet, boolean optional, String anyAttributeNamespace, String defaultNamespace, String defaultValue)
    {
        super(attributeName, attributeNamespace, propInfoGet, null, optional, defaultValue);
        AnyAttributeNamespace = anyAttributeNamespace;
        DefaultNamespace = defaultNamespace;

    }

    protected void attributeToXml(XmlSerializationContext context, XmlObjectBase xObject, XmlTextWriter xtw) throws Exception
    {
        XmlObjectBase val = (XmlObjectBase)_propInfoGet.invoke(xObject, null);
        toXml(val, xtw, false, xObject.getTargetNamespace(), context);
    }

    protected boolean attributeFromXml(XmlSerializationContext context, XmlObjectBase xObject, XmlAttribute theAttributeNode) throws Exception
    {
        if (isNamespaceValid(theAttributeNode.getNamespaceURI(), AnyAttributeNamespace, DefaultNamespace))
        {
            AttributeCol xBase = (AttributeCol)_propInfoGet.invoke(xObject, null);
            xBase.add(theAttributeNode.getLocalName(), theAttributeNode.getValue(), theAttributeNode.getNamespaceURI());
            return true;
        }
        // A node whose namespace fails the test is not added, and false reports that this entry
        // did not take it.
        return false;
    }

    protected void validate(XmlSerializationContext context, boolean found) throws Exception
    {

    }
}
