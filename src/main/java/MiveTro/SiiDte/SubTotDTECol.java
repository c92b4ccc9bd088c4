/*
 * Holds an ordered list of SubTotDTE elements that share one element name and namespace, with the
 * allowed minimum and maximum counts given at construction. Items passed to add are renamed to the
 * collection's element name so they all serialise under it. toXml checks the count and then writes
 * each item in list order. fromXml consumes consecutive matching sibling elements, building one
 * item per element, and returns the first sibling it did not consume so the parent can continue
 * from there. Each insertion fires a collection-change notification.
 */
package MiveTro.SiiDte;

import com.daltenex.ltxmllib12.XmlCollectionBase;
import com.daltenex.ltxmllib12.XmlSerializationContext;
import com.daltenex.ltxmllib12.XmlTextWriter;
import com.daltenex.ltxmllib12.dom.XmlElement;
import com.daltenex.ltxmllib12.exceptions.LtException;

import java.io.IOException;
import java.util.Iterator;

public class SubTotDTECol extends XmlCollectionBase
{


    /**
     * minOccurs and maxOccurs are kept for validateCount, which toXml calls before writing.
     */
    public SubTotDTECol(String elementName, String targetNamespace, int minOccurs, int maxOccurs)
    {
        _targetNamespace = targetNamespace;
        setElementName(elementName);
        _minOccurs = minOccurs;
        _maxOccurs = maxOccurs;
    }
  
    public SubTotDTE add(SubTotDTE newCls) throws LtException
    {
        // Appending is insertion at the current size; with three items, the new one goes to index
        // 3.
        return add(_coll.size(), newCls);
    }

    public SubTotDTE add(int index, SubTotDTE newCls) throws LtException
    {
        // The incoming object takes the collection's element name, replacing whatever name it was
        // built with.
        setElementName(newCls.getBase(), getElementName()); 

        _coll.add(index, newCls);
        fireOnCollectionChange();

        return newCls;
    }

    public SubTotDTE add() throws LtException
    {
        return add(_coll.size());
    }

    public SubTotDTE add(int index) throws LtException
    {
        // The new item is built directly with the collection's element name, so no renaming step
        // is needed.
        SubTotDTE newObject = new SubTotDTE(getElementName());

        _coll.add(index, newObject);
        fireOnCollectionChange();

        return newObject;
    }

    public SubTotDTE getItem(int index)
    {
        return (SubTotDTE)_coll.get(index);
    }

    public Object clone() throws CloneNotSupportedException
    {

        try
        {
            // Each item is cloned on its own and added to the copy's list, so later edits to a
            // copied item do not reach the original.
            SubTotDTECol newObject = (SubTotDTECol) super.clone();

            Iterator itr = _coll.iterator();                                
            while (itr.hasNext())                                            
            {
                newObject._coll.add(((SubTotDTE)itr.next()).clone());                                                                        
            }

            return newObject;
        }
        catch (CloneNotSupportedException e)
        {
            e.printStackTrace();
            throw new InternalError();
        }
    }
    
    // ========================================================== 
    // Class Serialisation 
    // ========================================================== 
	protected void attributesToXml(XmlTextWriter xmlOut, XmlSerializationContext context) throws LtException, IOException
	{
       // the collection has no attributes of its own
	}

	protected void toXml(XmlTextWriter xmlOut, boolean bRegisterNamespaces, String namespaceUri, XmlSerializationContext context, boolean isOptionalChoice) throws LtException, java.io.IOException
    {
        // The item count is checked against minOccurs and maxOccurs before any item is written.
        validateCount(context);

        // serialise the object  to xml
		Iterator itr;
		SubTotDTE oObj;

        itr = _coll.iterator();
        while(itr.hasNext()) 
        {               
			oObj = (SubTotDTE)itr.next();                                
            // Each item is written under the collection's target namespace, with namespace
            // registration turned off.
            toXml(oObj.getBase(), xmlOut, false, getTargetNamespace(), context, isOptionalChoice);
        }

    }


    protected XmlElement fromXml(XmlElement xmlParent, XmlElement xmlChild, XmlSerializationContext context, boolean isOptionalChoice) throws LtException
    {
        // iterate for all elements in collection       
        while(true)
        {
            // Parsing stops when the siblings run out or at the first element whose name or
            // namespace differs; for example, two SubTotDTE elements followed by another element
            // give two items and return that other element.
            if (xmlChild == null)
            {
                break;
            }
            if (!CompareElement(context, xmlChild, getElementName(), _targetNamespace))
            {
                break;
            }

            // add a new element to the collection and set its local name            
            SubTotDTE newObj = new SubTotDTE(getElementName());
            // The new object's contents are read from the matched element, starting at its first
            // child element.
            fromXml(newObj.getBase(), xmlChild, xmlChild.getFirstChildElement(), context);
            _coll.add(newObj);
            fireOnCollectionChange();

            xmlChild = xmlChild.getNextSiblingElement();
        }

        // This is null when the siblings ran out; otherwise it is the first non-matching element,
        // which the caller parses next.
        return xmlChild;
    }

    // ========================================================== 
    // Class (Additional Properties) 
    // ========================================================== 

    protected String _targetNamespace;

    public String getTargetNamespace()
    {                                                 
        return _targetNamespace;
    }

    public String getNamespace()
    {                                                 
        return _targetNamespace;
    }                                                 
}
