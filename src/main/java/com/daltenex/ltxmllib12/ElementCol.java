package com.daltenex.ltxmllib12;

import com.daltenex.ltxmllib12.dom.XmlElement;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidNamespaceException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidParamException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

import java.io.IOException;
import java.util.Iterator;

/**
 * Represents a collection of Elements.
 */
public final class ElementCol extends XmlCollectionBase
{
    private static final long serialVersionUID = -4413808376534198128L;

    protected String _namespaceRestriction;
    protected String _defaultNamespace;
    protected String _targetNamespace;

    // If no default namespace is given and the restriction is an explicit namespace (not a "##" token),
    // the restriction is used as the default namespace
    public ElementCol(String defaultNamespace, String namespaceRestriction, String targetNamespace, int MinOccurs, int MaxOccurs)
    {
        // Any empty string matches, whether a literal or built at run time.
        // Example: defaultNamespace "" and restriction "urn:a" make "urn:a" the default.
        if( "".equals(defaultNamespace) && (namespaceRestriction.length() >= 2) && !namespaceRestriction.substring(0,2).equals("##"))
        {
            defaultNamespace = namespaceRestriction;
        }

        _defaultNamespace = defaultNamespace;
        _namespaceRestriction = namespaceRestriction;
        _targetNamespace = targetNamespace;
        _minOccurs = MinOccurs;
        _maxOccurs = MaxOccurs;
    }

    //This is the main collections "add" method
    //for adding elements with an explicit namespace
    public final Element add(String name, String namespace) throws LtInvalidNamespaceException, LtInvalidStateException
    {
        // Appends at the end, after namespace validation.
        return add(_coll.size(), name, namespace);
    }

    public final Element add(int index, String name, String namespace) throws LtInvalidNamespaceException, LtInvalidStateException
    {
        Element.testNamespace(namespace, _namespaceRestriction, _targetNamespace);

        // Add new item
        Element newA = new Element(name, namespace, _namespaceRestriction, _targetNamespace);

        _coll.add(index, newA);
        fireOnCollectionChange();

        return newA;
    }

    //this "add" method uses the collection's default namespace
    //it is fast as it does not need to check validity of the namespace
    public final Element add(String name) throws LtInvalidNamespaceException, LtInvalidStateException
    {
        // Any empty string counts as unset.
        if ("".equals(_defaultNamespace))
        {
            throw new LtInvalidStateException("A Namespace has not been set for this Collection");
        }

        // Add new item
        Element newA = new Element(name , _defaultNamespace, _namespaceRestriction, _targetNamespace);

        _coll.add(newA);
        fireOnCollectionChange();

        return newA;
    }

    /**
     * Adds a copy of the element at the end of the collection.
     */
    public final Element add(Element el) throws LtInvalidNamespaceException, LtInvalidStateException
    {
        return add(_coll.size(), el);
    }


    /**
     * Inserts a clone of the element passed in and returns the item inserted into the collection.
     * The namespace validity test is done on the element passed in.
     */
    public final Element add(int index, Element el) throws LtInvalidNamespaceException, LtInvalidStateException
    {
        // The namespace is checked before cloning, so a rejected element is never copied.
        Element.testNamespace(el._namespace, _namespaceRestriction, _targetNamespace);

        // creates a copy of the object (and below all its state)
        Element newA = (Element)el.clone();

        // The clone is stored, so later changes to el do not affect the collection.
        _coll.add(index, newA); // return the item inserted into the collection (see above test)
        fireOnCollectionChange();

        return newA;
    }

    public final void remove(int index) throws LtInvalidParamException, LtInvalidStateException
    {
        // Valid indices run from 0 to count()-1; an empty collection rejects every index.
        if (index > this.count()-1 || index <0) throw new LtInvalidParamException("index "+index+"is out of range, use 0 - "+ this.count());

        _coll.remove(index);
        fireOnCollectionChange();
    }

    public final Element getItem(int index)
    {
        return (Element)_coll.get(index);
    }

    public final Object clone()
    {
        try
        {
            // The loop adds clones into cloneCol._coll; this only gives a deep copy if super.clone
            // gave cloneCol its own list.
            ElementCol cloneCol = (ElementCol)super.clone();

            for (Iterator iter = _coll.iterator(); iter.hasNext();)
            {
                Element cE = (Element)iter.next();
                cloneCol._coll.add((Element)cE.clone());
            }

            return cloneCol;
        }
        catch (CloneNotSupportedException e)
        {
            // we implement it
            e.printStackTrace();
            throw new InternalError();
        }
    }

    protected final void attributesToXml(XmlTextWriter tw, XmlSerializationContext context) throws LtException, IOException
    {
        // Nothing
    }


    protected final void toXml(XmlTextWriter tw, boolean parentIsArray, String parentNamespace, XmlSerializationContext context, boolean parentIsAttribute) throws LtException, IOException
    {
        // The occurrence limits are checked before any item is written.
        this.validateCount(context);

        //  for each of the items
        for (Iterator iter = _coll.iterator(); iter.hasNext();)
        {
            Element cE = (Element)iter.next();

            //  write the items
            toXml(cE.getBase(), tw, false, parentNamespace, context, parentIsAttribute);
        }
    }

    /**
     * Reads consecutive siblings with allowed namespaces into new elements and returns the first
     * element that was not consumed.
     */
    protected final XmlElement fromXml(XmlElement parentEl, XmlElement Current, XmlSerializationContext context, boolean parentisArray) throws LtException
    {
        XmlElement elResult = Current;

        while (elResult != null)
        {
                // Only try to load this element if the namespace is appropriate
                if (!Element.isNamespaceValid(elResult.getNamespaceURI()==null?"":elResult.getNamespaceURI(), _namespaceRestriction, _targetNamespace))
                {
                    // Reached the end of this so return with the current element un-read
                    break;
                }

                // add this element which will read from and move the xml element pointer
                Element newEl = new Element(elResult.getLocalName(), elResult.getNamespaceURI()==null?"":elResult.getNamespaceURI(), _namespaceRestriction, _targetNamespace);

                XmlElement temp = fromXml(newEl.getBase(), parentEl, elResult, context);

                // stop if we are not getting anywhere!
                if (temp == elResult)
                    break;

                elResult = temp;

                // add clones newEl, so the collection holds a copy of it.
                add(newEl);
        }

        return elResult;
    }


    /**
     * Same as fromXml, but stops at the first sibling whose local name differs, and does no
     * namespace check. A null local name would throw here.
     */
    public final XmlElement fromXmlLockElementName(String elementName, String elementNameSpace, XmlElement parentEl, XmlElement Current, XmlSerializationContext context) throws LtException
    {
        XmlElement elResult = Current;

        while (elResult != null)
        {
            if (!elResult.getLocalName().equals(elementName))
                break;

            // add this element which will read from and move the xml element pointer
            Element newEl = new Element(elResult.getLocalName(), elResult.getNamespaceURI()==null?"":elResult.getNamespaceURI(), _namespaceRestriction, _targetNamespace);

            XmlElement temp = fromXml(newEl.getBase(), parentEl, elResult, context);

            // stop if we are not getting anywhere!
            if (temp == elResult)
                break;

            elResult = temp;

            add(newEl);
        }

        return elResult;
    }



    /**
     * Returns the target namespace, not the default namespace.
     */
    public final String getNamespace()
    {
        return this.getTargetNamespace();
    }

    public final String getTargetNamespace()
    {
        return _targetNamespace;
    }

}
