package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.XmlCollectionBase;
import com.daltenex.ltxmllib12.XmlSerializationContext;
import com.daltenex.ltxmllib12.XmlTextWriter;
import com.daltenex.ltxmllib12.dom.XmlElement;
import com.daltenex.ltxmllib12.exceptions.LtException;

import java.io.IOException;
import java.util.Iterator;

/**
 * Typed list of CdgItemB elements that all share one element name and namespace; the bounds passed
 * to the constructor are checked by validateCount only when writing XML.
 */
public class CdgItemBCol extends XmlCollectionBase
{

    protected String _targetNamespace;

    //Constructor
    public CdgItemBCol(String elementName, String targetNamespace, int minOccurs, int maxOccurs)
    {
        // Initialize
        _targetNamespace = targetNamespace;
        // Set the namespace & element name
        setElementName(elementName);
        // Set min and max occurences
        _minOccurs = minOccurs;
        _maxOccurs = maxOccurs;
    }


    
    /**
     * Adds a new item to the collection.  The position it is added in is the end of the current collection. 
     * After the new item is added the CollectionChange event is fired to notify any listeners that the collection has changed 
     */
    public CdgItemB add(CdgItemB newCls) throws LtException
    {
        // Appending passes the current size as the index, so the caller's object is renamed to
        // this collection's element name.
        return this.add(_coll.size(), newCls);
    }

    /**
     * Adds a new item to the collection at the specified position 
     * After the new item is added the CollectionChange event is fired to notify any listeners that the collection has changed 
     */
    public CdgItemB add(int index, CdgItemB newCls) throws LtException
    {
        // Set the collection elements name
        setElementName(newCls.getBase(), this.getElementName());
        // Add the new object to the colleciton
        _coll.add(index, newCls);
        // Fire off a collection change event
        this.fireOnCollectionChange();
        // return the new item that was added
        return newCls;
    }

    /**
     * Adds a new item to the collection.  The position it is added in is the end of the current collection. 
     * After the new item is added the CollectionChange event is fired to notify any listeners that the collection has changed 
     */
    public CdgItemB add() throws LtException
    {
        // Appending creates a fresh item at index size; an index past the size makes the list add
        // throw.
        return this.add(_coll.size());
    }

    /**
     * Adds a new item to the collection at the specified position 
     * After the new item is added the CollectionChange event is fired to notify any listeners that the collection has changed 
     */
    public CdgItemB add(int index) throws LtException
    {
        CdgItemB newObject;
        // Create a new item
        newObject = new CdgItemB(this.getElementName());
        // Add the new object to the colleciton
        _coll.add(index, newObject);
        // Fire off a collection change event
        this.fireOnCollectionChange();
        // return the new item that was added
        return newObject;
    }



    /**
     * return the item at the given index
     */
    public CdgItemB getItem(int index)
    {
        // The cast holds because every add path stores only CdgItemB objects.
        return ((CdgItemB)(_coll.get(index)));
    }

    /**
     * Create a cloned copy of this object
     */
    public Object clone() throws CloneNotSupportedException
    {
        Iterator itr;
        try
        {
            // Create a new instance of the object
            CdgItemBCol newObject = (CdgItemBCol)super.clone();
            // Clone all of the collecitons items
            itr = _coll.iterator();
            // Each item is cloned as well, so the copy and the original never share CdgItemB
            // instances.
            while(itr.hasNext())
                newObject._coll.add(((CdgItemB)itr.next()).clone());
            // return the new clone;
            return newObject;
        }
        catch (CloneNotSupportedException e)
        {
            e.printStackTrace();
            // Reached only if super.clone refuses; it is rethrown as an unchecked error.
            throw new InternalError(); //should never happen since ge's are cloneable
        }
    }

    protected void attributesToXml(XmlTextWriter xmlOut, XmlSerializationContext context) throws LtException, IOException
    {
    }

    /**
     * The namespace passed in is ignored; each item is written with this collection's own target
     * namespace.
     */
    protected void toXml(XmlTextWriter xmlOut, boolean bRegisterNamespaces, String namespaceUri, XmlSerializationContext context, boolean isOptionalChoice) throws LtException, IOException
    {
        Iterator itr;
        CdgItemB oObj;
        // validate that the collection has the correct number of items in it
        validateCount(context);
        // loop  over each item in the collection and serializt its contents
        itr = _coll.iterator();
        while(itr.hasNext())
        {
            oObj = (CdgItemB) itr.next();
            // Form this object to xml
            toXml(oObj.getBase(), xmlOut, false, this.getTargetNamespace(), context, isOptionalChoice);
        }
    }

    /**
     * Reads consecutive matching siblings and returns the first non-matching one, or null, so the
     * parent can resume from it. If nothing matches, the list is left unchanged.
     */
    protected XmlElement fromXml(XmlElement xmlParent, XmlElement xmlChild, XmlSerializationContext context, boolean isOptionalChoice) throws LtException
    {
        CdgItemB newObj;

        // Loop while ther are child nodes to read
        while (xmlChild != null)
        {
            // Check to make sure the child is in our namespace
            if (!CompareElement(context, xmlChild, this.getElementName(), _targetNamespace))
                break;

            // Create a new object for this instance
            newObj = new CdgItemB(this.getElementName());
            // Read in the data for this collection object
            fromXml(newObj.getBase(), xmlChild, xmlChild.getFirstChildElement(), context);
            // Add this object to the collection
            _coll.add(newObj);
            // Fire off a collection change event
            this.fireOnCollectionChange();
            // Advance to the next child
            xmlChild = xmlChild.getNextSiblingElement();
        }
        // Return the current child node 
        return xmlChild;

    }

    public String getTargetNamespace()
    {
        return _targetNamespace;
    }

    public String getNamespace() { return _targetNamespace; }

}
