package com.daltenex.ltxmllib12;

import com.daltenex.ltxmllib12.dom.XmlAttribute;
import com.daltenex.ltxmllib12.exceptions.LtException;

import java.io.IOException;
import java.lang.reflect.Method;

/**
 * Holds info about each attribute of a generated class: its name and namespace, the accessors in
 * the user class, whether it is optional and its default value. Subclasses read and write the
 * value for one kind of type (primitive, enumeration, wildcard).
 */
public abstract class AttributeInfo
{
    protected String _attributeName;
    protected String _attributeNamespace;
    protected Method _propInfoGet;
    protected Method _propInfoSet;
    protected boolean _optional;
    protected String _defaultValue;

    public AttributeInfo(String attributeName, String attributeNamespace, Method propInfoGet, Method propInfoSet, boolean optional, String defaultValue)
    {
        _attributeName = attributeName;
        _attributeNamespace = (attributeNamespace != null) ? attributeNamespace : "";
        _propInfoGet = propInfoGet;
        _propInfoSet = propInfoSet;
        _optional = optional;
        _defaultValue = defaultValue;
    }

    /** Writes the attribute of xObject onto the start tag open in xtw (or nothing if it is not set). */
    protected abstract void attributeToXml(XmlSerializationContext context, XmlObjectBase xObject, XmlTextWriter xtw) throws Exception;

    /** Reads theAttributeNode into xObject; returns false if the node is not this attribute. */
    protected abstract boolean attributeFromXml(XmlSerializationContext context, XmlObjectBase xObject, XmlAttribute theAttributeNode) throws Exception;

    /** Called once the attributes of an element have been read; found tells whether this one was there. */
    protected abstract void validate(XmlSerializationContext context, boolean found) throws Exception;

    /**
     * Matches on local name and, unless namespaces are ignored, also on namespace ("" and no
     * namespace are the same). In DTD mode the qualified name is compared.
     */
    protected boolean isThisAttribute(XmlSerializationContext context, XmlAttribute theAttributeNode)
    {
        if (context.getSchemaType() == SchemaType.DTD)
            return _attributeName.equals(theAttributeNode.getName());

        String localName = theAttributeNode.getLocalName() != null ? theAttributeNode.getLocalName() : theAttributeNode.getName();
        if (!_attributeName.equals(localName))
            return false;

        if (context.getIgnoreNamespaces())
            return true;

        String ns = (theAttributeNode.getNamespaceURI() != null) ? theAttributeNode.getNamespaceURI() : "";
        return ns.equals(_attributeNamespace);
    }

    /**
     * @return true if the namespace uri passes the wildcard list anyNamespace (##any, ##other,
     *         ##local, ##targetNamespace or uris), defaultNamespace standing for the target namespace
     */
    protected boolean isNamespaceValid(String uri, String anyNamespace, String defaultNamespace)
    {
        return PrimitiveValidator.matchesNamespace((uri != null) ? uri : "", anyNamespace, (defaultNamespace != null) ? defaultNamespace : "");
    }

    /**
     * Writes a whole object (e.g. an AttributeCol) to the stream.
     */
    protected final void toXml(XmlObjectBase xci, XmlTextWriter tw, boolean parentIsArray, String parentNamespace, XmlSerializationContext context) throws LtException, IOException
    {
        xci.toXml(tw, parentIsArray, parentNamespace, context, false);
    }
}
