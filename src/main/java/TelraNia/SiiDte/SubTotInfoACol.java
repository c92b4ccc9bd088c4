/*
 * Keeps an ordered list of SubTotInfoA objects that share the collection's element name and
 * namespace, with occurrence bounds set at construction. Items enter through the add overloads or
 * through fromXml, and each insertion fires the change notification. toXml checks the count and
 * then writes each item in list order; fromXml reads consecutive matching siblings back into the
 * list.
 */
package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.XmlCollectionBase;
import com.daltenex.ltxmllib12.XmlSerializationContext;
import com.daltenex.ltxmllib12.XmlTextWriter;
import com.daltenex.ltxmllib12.dom.XmlElement;
import com.daltenex.ltxmllib12.exceptions.LtException;

import java.io.IOException;
import java.util.Iterator;

public class SubTotInfoACol extends XmlCollectionBase
{

    // _minOccurs, _maxOccurs inherited from XmlCollectionBase
    protected String _targetNamespace;

    /**
     * Constructor.
     */
    public SubTotInfoACol(String elementName,
                          String targetNamespace,
                          int minOccurs, int maxOccurs)
    {
        // This namespace is used to match children in fromXml and is passed for each item in
        // toXml.
        this._targetNamespace = targetNamespace;
        this.setElementName(elementName);
        _minOccurs = minOccurs;
        _maxOccurs = maxOccurs;
    }

    /**
     *  Add an element to the end of the collection
     */
    public SubTotInfoA add(SubTotInfoA newCls) throws LtException
    {
        return add(_coll.size(), newCls);
    }

    /**
     *  Insert an element into the collection
     */
    
    public SubTotInfoA add(int index, SubTotInfoA newCls) throws LtException
    {
        // Renames the item to the collection's element name before inserting it, so an object
        // built with the default SubTotInfo name is written under this collection's name.
        this.setElementName(newCls.getBase(), this.getElementName());
        _coll.add(index, newCls);
        this.fireOnCollectionChange();
        return newCls;
    }

    /**
     *  Add a new element to the end of the collection
     */
    public SubTotInfoA add() throws LtException
    {
        return add(_coll.size());
    }

    /**
     *  Add a new element to the collection
     */
    public SubTotInfoA add(int index) throws LtException
    {
        // New items take the collection's element name directly through the naming constructor.
        SubTotInfoA newObject = new SubTotInfoA(this.getElementName());
        _coll.add(index, newObject);
        this.fireOnCollectionChange();
        return newObject;
    }

    public SubTotInfoA getItem(int index)
    {
        return (SubTotInfoA) _coll.get(index);
    }

    public Object clone() throws java.lang.CloneNotSupportedException
    {
        SubTotInfoACol newObject = null;
        try
        {
            newObject = (SubTotInfoACol) super.clone();

            // Each item is copied through SubTotInfoA.clone, so the copied items own separate
            // LineasDeta lists.
            for (Iterator itr = _coll.iterator(); itr.hasNext(); )
            {
                newObject._coll.add(
                    ((SubTotInfoA) itr.next()).clone());
            }

            return newObject;
        }
        catch (java.lang.CloneNotSupportedException ex)
        {
            ex.printStackTrace();
            throw new java.lang.InternalError();
        }
    }

    protected void attributesToXml(
                   XmlTextWriter xmlOut,
                   XmlSerializationContext context)
               throws LtException, IOException
    {
    }

    protected void toXml(
                   XmlTextWriter xmlOut,
                   boolean bRegisterNamespaces,
                   String namespaceUri,
                   XmlSerializationContext context,
                   boolean isOptionalChoiceElement)
               throws LtException, IOException
    {
        // The count is checked before any item is written.
        validateCount(context);

        for (Iterator itr = _coll.iterator(); itr.hasNext(); )
        {
            SubTotInfoA oObj = (SubTotInfoA) itr.next();
            // Every item gets the collection's namespace, with namespace registration turned off.
            toXml(
                    oObj.getBase(), xmlOut,
                    false, this.getTargetNamespace(), context, isOptionalChoiceElement);
        } // foreach object in the collection
    }

  protected XmlElement fromXml(XmlElement xmlParent,
          XmlElement xmlChild, XmlSerializationContext context,
          boolean isOptionalChoice)
     throws LtException
   {
       // Consumes siblings while they match the name and namespace, then returns the first
       // non-matching sibling, or null at the end, for the caller to continue from. A null child
       // adds nothing and returns null.
       while(xmlChild != null
               && CompareElement(context, xmlChild, this.getElementName(), _targetNamespace))
       {
        SubTotInfoA newObj = new SubTotInfoA(this.getElementName());
        // Each item's own children are read starting from the matched element's first child
        // element.
        fromXml(newObj.getBase(), xmlChild, xmlChild.getFirstChildElement(), context); 
        _coll.add(newObj);
         this.fireOnCollectionChange();
          xmlChild = xmlChild.getNextSiblingElement();
       }

       return xmlChild;
    }

  public String getTargetNamespace()
  {
        return _targetNamespace;
  }

  public String getNamespace()
  {
    return _targetNamespace;
  }
}
