package com.daltenex.ltxmllib12;

import com.daltenex.ltxmllib12.dom.XmlAttribute;
import com.daltenex.ltxmllib12.dom.XmlDocument;
import com.daltenex.ltxmllib12.dom.XmlElement;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtValidationException;
import com.daltenex.ltxmllib12.exceptions.LtXmlException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Represents an element that can contain text or child elements or both.
 */
public final class Element extends XmlObjectBase
{
    private static final long serialVersionUID = -4027862482362734056L;

    // Fields used to describe the element
    protected String _name;
    protected String _text;
    protected String _namespace;
    protected String _namespaceRestriction;
    protected String _targetNamespace;

    // Collection of child attributes
    protected  AttributeCol _attributes;

    // Collection of child elements
    protected  ElementCol _childElements;

    /**
     * Stays null unless a copy constructor passes one in or a copied "xmlns" attribute sets it
     * during copyXmlElement.
     */
    protected String _defaultNamespaceURI = null;

    // Constructor for use with "##any" namespace
    public Element(String name)
    {
        init(name, "", "##any", "");
    }

    // Constructor for use with an explicit namespace
    public Element(String name, String namespace)
    {
        init(name, namespace, "##any", "");
    }

    // Constructor use by code generated classes
    public Element(String name, String namespace, String namespaceRestriction, String targetNamespace)
    {
        init(name, namespace, namespaceRestriction, targetNamespace);
    }

    /**
     * Null arguments are stored as "", but the collections below get the raw namespace and
     * targetNamespace, so they can still see null.
     */
    protected final void init(String name, String namespace, String namespaceRestriction, String targetNamespace)
    {
        _text = "";

        _name =  (name != null) ? name : "";
        _namespace = (namespace != null) ? namespace : "";
        _namespaceRestriction = (namespaceRestriction != null) ? namespaceRestriction : "";
        _targetNamespace = (targetNamespace != null) ? targetNamespace : "";

        _attributes = new  AttributeCol(namespace, "##any", targetNamespace);
        // Child collection accepts any namespace, with a minimum of 0 and a maximum of -1.
        _childElements = new ElementCol(namespace, "##any", targetNamespace, 0, -1);
    }

    // Copy contrustor
    public Element(XmlObjectBase el) throws LtException, IOException
    {
        this(el, null);
    }

    // Copy contrustor
    public Element(XmlObjectBase el, String defaultNamespaceURI) throws LtException, IOException
    {
        // Fields must be initialised before parsing, because copyXmlElement clears the collections
        // that init creates.
        init("", "", "##any", "");
        _defaultNamespaceURI = defaultNamespaceURI;

        // Parse the XML of the object to be copied into a temporary XmlDocument
        XmlDocument xmlDoc = new XmlDocument(XmlSerializationContext.Default);
        // The source is serialised and parsed again, so the copy shares no state with it.
        xmlDoc.parse(el, defaultNamespaceURI);

        // Copy from the root element of the temporary document
        copyXmlElement(xmlDoc.getDocumentElement());
    }

    /**
     * Replaces name, namespace, text, attributes and children with those of xmlEl, recursing once
     * for each child element.
     */
    protected final void copyXmlElement(XmlElement xmlEl) throws LtException, IOException
    {
        // Copy the name, namespace and text of this element
        this._name = (xmlEl.getLocalName() != null) ? xmlEl.getLocalName() : "";
        this._namespace = (xmlEl.getNamespaceURI() != null) ? xmlEl.getNamespaceURI() : "";
        this._text = (xmlEl.getElementText() != null) ? xmlEl.getElementText() : "";

        // clear the attributes, since they may already exist from a previous load
        this._attributes.clear();
        this._childElements.clear();

        // Copy in the attributes for this element
        for (int i = 0; i < xmlEl.getAttributes().getLength(); i++)
        {
            XmlAttribute attr = xmlEl.getAttributes().getItem(i);
            // Attributes in the xmlns namespace with the "xmlns" prefix are namespace
            // declarations, not data, so they are not copied.
            if ((attr.getNamespaceURI() != null) && attr.getNamespaceURI().equals("http://www.w3.org/2000/xmlns/") && (attr.getPrefix() != null) && attr.getPrefix().equals("xmlns"))
            {
                // Skip namespace declaration attributes
            }
            else
            {
                // Create the attribute and add it in
                this._attributes.add(attr.getLocalName(), attr.getValue(), attr.getNamespaceURI());
            }

            // Hold onto the current default namespace
            if (attr.getLocalName() != null && attr.getLocalName().equals("xmlns"))
            {
                // An unprefixed "xmlns" attribute carries the default namespace, so it is
                // remembered as that here.
                this._defaultNamespaceURI = attr.getValue();
            }
        }

        // Add the child elements
        XmlElement childEl = xmlEl.getFirstChildElement();
        while (childEl != null)
        {
            // Each child starts in the "##any" namespace; copyXmlElement then overwrites its name
            // and namespace.
            Element elNew = new Element(childEl.getLocalName());
            elNew.copyXmlElement(childEl);
            this._childElements.add(elNew);
            childEl = childEl.getNextSiblingElement();
        }
    }

    // Deep copy of this element
    public final Object clone()
    {
        try
        {
            // super.clone copies the fields shallowly, so both collections are replaced by their
            // own clones below.
            Element objDeepCL = (Element)super.clone();

            // currently we are always "deep" cloning
            objDeepCL._attributes = (AttributeCol)_attributes.clone();
            objDeepCL._childElements = (ElementCol)_childElements.clone();

            return objDeepCL;
        }
        catch (CloneNotSupportedException e)
        {
            // we implement it
            e.printStackTrace();
            // Only reached if the base class refuses to clone, which this class does not expect.
            throw new InternalError();
        }
    }

    // the name of this element
    public final String getName()
    {
        return _name;
    }

    public final void setName(String value)
    {
        _name = value;
    }

    /**
     * Empty hook; nothing here calls it when the name changes.
     */
    protected final void FireOnChangeName(String newValue)
    {
    }

    public final String getText()
    {
        return _text;
    }

    public final void setText(String value)
    {
        // setting this value will make the class contain Text, it might also contain child elements
        _text = value;
    }

    public final String getTargetNamespace()
    {
        // returns the namespace which this class is for
        return _targetNamespace;
    }

    // the namespace of this element
    public final String getNamespace()
    {
        return _namespace;
    }

    public final void setNamespace(String value)
    {
        _namespace = value;
    }

    /**
     * Empty hook; nothing here calls it when the namespace changes.
     */
    protected final void FireOnChangeNamespace(String newValue)
    {
    }

    public final AttributeCol getAttributes()
    {
        return _attributes;
    }

    public final ElementCol getChildElements()
    {
        return _childElements;
    }

    protected final void attributesToXml(XmlTextWriter tw, XmlSerializationContext context) throws LtException, IOException
    {
        // Write the attribute collection using this element's namespace as the parent namespace
        toXml(_attributes.getBase(), tw, false, _namespace, context, false);
    }

    /**
     * Builds a temporary DOM holding this element tree and streams its nodes to tw, so any subtree
     * can be written through writeNode.
     */
    protected final void toXml(XmlTextWriter tw, boolean parentIsArray, String parentNamespace, XmlSerializationContext context, boolean parentIsAttribute) throws LtException, IOException
    {
        // We need a DOM node so that we can use raw xml writer
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setValidating(false);
        DocumentBuilder db = null;
        try
        {
            db = dbf.newDocumentBuilder();
        }
        catch (ParserConfigurationException e)
        {
            throw new LtXmlException(e.getMessage());
        }
        // Every external entity resolves to empty input, so building the document never fetches
        // outside resources.
        db.setEntityResolver(new EntityResolver()
        {
            public final InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException
            {
                return new InputSource(new StringReader(""));
            }
        });

        Document doc = db.newDocument();
        // The "Container" wrapper only hosts namespace declarations; its children are written,
        // never the wrapper itself.
        org.w3c.dom.Element rootEl = doc.createElementNS(tw.getDefaultNamespace(), "Container");
        doc.appendChild(rootEl);

        // Add the namespace declaration attributes
        for (Iterator ns = tw.getNs2().entrySet().iterator(); ns.hasNext();)
        {
            Map.Entry np = (Map.Entry)ns.next();

            // tw maps namespace URI to prefix: the key becomes the attribute value and the value
            // becomes the prefix after "xmlns:".
            Attr attr = doc.createAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns" + ":"+(String)np.getValue());
            attr.setValue((String)np.getKey());
            rootEl.getAttributes().setNamedItemNS(attr);
        }

        appendToDom(rootEl);

        // Write all the child nodes of the container, then close the start tag
        NodeList children = rootEl.getChildNodes();
        for (int i=0; i<children.getLength();i++)
        {
            tw.writeNode(children.item(i));
        }
        // Each written node can leave a start tag open, so it is closed once all nodes are
        // written.
        tw.closeStartTag();
    }

    /**
     * Recursive DOM copy in this order: element, then its text, then attributes, then children.
     */
    private void appendToDom(org.w3c.dom.Element parentEl)
    {
        org.w3c.dom.Element newEl = parentEl.getOwnerDocument().createElementNS(this.getNamespace(), this.getName());

        // copy the text
        if (_text.length() > 0)
        {
            newEl.appendChild(parentEl.getOwnerDocument().createTextNode(_text));
        }

        parentEl.appendChild(newEl);

        // copy the attributes
        for (Iterator iter = this.getAttributes().getIterator(); iter.hasNext();)
        {
            Attribute atr = (Attribute)iter.next();
            Attr newAttr = parentEl.getOwnerDocument().createAttributeNS(atr.getNamespace(), atr.getName());
            newAttr.appendChild(parentEl.getOwnerDocument().createTextNode(atr.getValue()));
            newEl.getAttributes().setNamedItemNS(newAttr);
        }

        // copy the children elements
        for (Iterator iter = this.getChildElements().getIterator(); iter.hasNext();)
        {
            Element childElement = (Element)iter.next();
            childElement.appendToDom(newEl);
        }

    }

    public final void fromXml(String xmlString) throws LtException, LtXmlException, IOException
    {
        // Parse the string into a DOM object
        XmlDocument xmlDoc = new XmlDocument(XmlSerializationContext.Default);
        // getBytes uses the platform default charset, so non-ASCII text only parses if the
        // document's declared encoding matches it.
        xmlDoc.parse(new ByteArrayInputStream(xmlString.getBytes()));
        XmlElement rootEl = xmlDoc.getDocumentElement();
        fromXml(rootEl, rootEl, XmlSerializationContext.Default, false);
    }

    /**
     * Returns Current unread if its namespace is not allowed; otherwise it fills this element and
     * returns the next sibling.
     */
    protected final XmlElement fromXml(XmlElement parentEl, XmlElement Current, XmlSerializationContext context, boolean parentisArray) throws LtException, LtValidationException
    {
        // Only try to load this element if the namespace is appropriate
        if (!isNamespaceValid(Current.getNamespaceURI()==null?"":Current.getNamespaceURI(), _namespaceRestriction, _targetNamespace))
        {
            // Reached the end of this so return with the current element un-read
            return Current;
        }

        XmlElement elResult;

        // now do any Attributes
        fromXml(getAttributes().getBase(), Current, null, context);

        // now do all the child elements
        elResult = fromXml(getChildElements().getBase(), Current, Current.getFirstChildElement(), context);

        // Any child left unconsumed means the children did not fit this element.
        if (elResult != null)
        {
            throw new LtValidationException("Invalid Element [" + elResult.getLocalName() + "] found in element [" + _name + "]");
        }

        // Name, namespace and text are taken only after attributes and children have loaded
        // without error.
        _text = Current.getElementText();
        _namespace = Current.getNamespaceURI()==null?"":Current.getNamespaceURI();
        _name = Current.getLocalName();

        // Return the next sibling element
        return Current.getNextSiblingElement();
    }

    public final XmlObjectBase getBase()
    {
        return this;
    }

}
