package com.daltenex.ltxmllib12;

import com.daltenex.ltxmllib12.dom.XmlAttribute;
import com.daltenex.ltxmllib12.dom.XmlElement;
import com.daltenex.ltxmllib12.exceptions.LtException;

import java.io.IOException;
import java.util.Iterator;

/**
 * Represents a collection of Attributes whose namespaces must pass the collection's namespace
 * restriction (an xs:anyAttribute wildcard, or the extra attributes of a root element).
 */
public final class AttributeCol extends XmlCollectionBase
{
    private static final long serialVersionUID = 1L;

    protected String _namespaceRestriction;
    protected String _defaultNamespace;
    protected String _targetNamespace;

    public AttributeCol(String defaultNamespace, String namespaceRestriction, String targetNamespace)
    {
        _defaultNamespace = (defaultNamespace != null) ? defaultNamespace : "";
        _namespaceRestriction = (namespaceRestriction != null) ? namespaceRestriction : "##any";
        _targetNamespace = (targetNamespace != null) ? targetNamespace : "";
    }

    /**
     * Appends an attribute; a null namespace means the collection's default namespace.
     */
    public final Attribute add(String name, String value, String namespace) throws LtException
    {
        String ns = (namespace != null) ? namespace : _defaultNamespace;
        testNamespace(ns, _namespaceRestriction, _targetNamespace);

        Attribute newA = new Attribute(name, ns, value);
        _coll.add(newA);
        fireOnCollectionChange();

        return newA;
    }

    public final Attribute getItem(int index)
    {
        return (Attribute)_coll.get(index);
    }

    /**
     * Attributes are immutable, so the clone shares them but has its own list.
     */
    public final Object clone()
    {
        try
        {
            AttributeCol cloneCol = (AttributeCol)super.clone();
            cloneCol._coll.addAll(_coll);
            return cloneCol;
        }
        catch (CloneNotSupportedException e)
        {
            // we implement it
            e.printStackTrace();
            throw new InternalError();
        }
    }

    /**
     * Writes every attribute onto the element currently open in the writer.
     */
    protected final void attributesToXml(XmlTextWriter tw, XmlSerializationContext context) throws LtException, IOException
    {
        for (Iterator iter = _coll.iterator(); iter.hasNext();)
        {
            Attribute atr = (Attribute)iter.next();
            tw.writeAttributeString(atr.getName(), atr.getNamespace(), atr.getValue());
        }
    }

    protected final void toXml(XmlTextWriter tw, boolean parentIsArray, String parentNamespace, XmlSerializationContext context, boolean parentIsAttribute) throws LtException, IOException
    {
        attributesToXml(tw, context);
    }

    /**
     * Reads the attributes of xElement (namespace declarations, xsi:type/nil and attributes outside
     * the restriction are left out); returns xNext, as no element is consumed.
     */
    protected final XmlElement fromXml(XmlElement xElement, XmlElement xNext, XmlSerializationContext context, boolean bMatchingConstruct) throws LtException
    {
        for (int i = 0; i < xElement.getAttributes().getLength(); i++)
        {
            XmlAttribute attr = xElement.getAttributes().getItem(i);
            if (attr.isNamespaceAttribute(context) || attr.isNilAttribute(context))
                continue;

            String ns = (attr.getNamespaceURI() != null) ? attr.getNamespaceURI() : "";
            if (isNamespaceValid(ns, _namespaceRestriction, _targetNamespace))
                add(attr.getLocalName(), attr.getValue(), ns);
        }
        return xNext;
    }

    public final String getNamespace()
    {
        return this.getTargetNamespace();
    }

    public final String getTargetNamespace()
    {
        return _targetNamespace;
    }
}
