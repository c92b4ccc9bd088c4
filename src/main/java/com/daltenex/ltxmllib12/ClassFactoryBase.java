package com.daltenex.ltxmllib12;

import com.daltenex.ltxmllib12.dom.XmlAttribute;
import com.daltenex.ltxmllib12.dom.XmlElement;

/**
 * Base of the generated ClassFactory classes: reads the xsi:type of an element, which chooses the
 * class to build instead of the element's own name.
 */
public abstract class ClassFactoryBase
{
    private static final String XSI_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";

    /**
     * @return the local part of the element's xsi:type, or "" when it has none
     */
    protected static String getElementType(XmlElement xmlElement)
    {
        XmlAttribute typeAttr = xmlElement.getAttributes().getItem(XSI_NAMESPACE, "type");
        if (typeAttr == null)
            return "";

        String qName = typeAttr.getValue().trim();
        int colon = qName.indexOf(':');
        return (colon >= 0) ? qName.substring(colon + 1) : qName;
    }

    /**
     * @return the namespace of the element's xsi:type, resolved from its prefix (the default
     *         namespace when unprefixed); "" when there is no xsi:type or the prefix is unbound
     */
    protected static String getElementTypeNamespaceUri(XmlElement xmlElement)
    {
        XmlAttribute typeAttr = xmlElement.getAttributes().getItem(XSI_NAMESPACE, "type");
        if (typeAttr == null)
            return "";

        String qName = typeAttr.getValue().trim();
        int colon = qName.indexOf(':');
        return xmlElement.getNamespaceOfPrefix((colon >= 0) ? qName.substring(0, colon) : "xmlns");
    }
}
