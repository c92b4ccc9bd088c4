/*
 * Holds a list of DscRcgGlobal objects that share one element name and namespace, and reads and
 * writes them as XML through the inherited collection base. Each add overload fires a change
 * notification after inserting. fromXml reads a run of matching sibling elements. toXml checks the
 * count and then writes the items in list order.
 */
package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.XmlCollectionBase;
import com.daltenex.ltxmllib12.XmlSerializationContext;
import com.daltenex.ltxmllib12.XmlTextWriter;
import com.daltenex.ltxmllib12.dom.XmlElement;
import com.daltenex.ltxmllib12.exceptions.LtException;

import java.io.IOException;
import java.util.Iterator;

public class DscRcgGlobalCol extends XmlCollectionBase 
{
	/**
	 * Namespace used both to match child elements when reading and to write each item.
	 */
	protected String _targetNamespace;
		
	public DscRcgGlobalCol(String elementName, String targetNamespace, int minOccurs, int maxOccurs)
	{
		_targetNamespace = targetNamespace;
		
		setElementName(elementName);
		_minOccurs = minOccurs;
		_maxOccurs = maxOccurs;
	}
	
	public DscRcgGlobal add(DscRcgGlobal newCls) throws LtException
	{
		// Appending is insertion at index size, so both paths share the renaming and notification
		// below.
		return add(_coll.size(), newCls);
	}
	
	public DscRcgGlobal add(int index, DscRcgGlobal newCls) throws LtException 
	{
		// The item is renamed to this collection's element name before insertion, so an object
		// built under another name is written under this one.
		setElementName(newCls.getBase(), getElementName());
		
	    _coll.add(index, newCls);
	    
		fireOnCollectionChange();		
		
		return newCls;
	}
	
	public DscRcgGlobal add() throws LtException 
	{
		return add(_coll.size());
	}
	
	public DscRcgGlobal add(int index) throws LtException 
	{
		// The element name is passed to the constructor here, so no renaming step is needed.
		DscRcgGlobal newObject = new DscRcgGlobal(getElementName());
		
	    _coll.add(index, newObject);
	    
		fireOnCollectionChange();	
		
		return newObject;
	}
	
	public DscRcgGlobal getItem(int index) 
	{	
		return (DscRcgGlobal)(_coll.get(index));
	}

	public Object clone() throws CloneNotSupportedException 
	{
	try 
	{
		DscRcgGlobalCol newObject = (DscRcgGlobalCol)super.clone();
		
		for (Iterator itr = _coll.iterator(); itr.hasNext();) 
		{
			newObject._coll.add(((DscRcgGlobal)itr.next()).clone());
		}

		return newObject;
	} 
	catch (CloneNotSupportedException e)
	{
		e.printStackTrace();
		throw new InternalError();
	}
	}

	protected void attributesToXml(XmlTextWriter xmlOut, XmlSerializationContext context) throws LtException, IOException 
	{
	}

	protected void toXml(XmlTextWriter xmlOut, boolean bRegisterNamespaces, 
			String namespaceUri, XmlSerializationContext context, boolean isOptionalChoice) 
		             throws LtException, IOException 
	{
		validateCount(context);

		for (Iterator itr = _coll.iterator(); itr.hasNext();) 
		{
			DscRcgGlobal oObj = (DscRcgGlobal)itr.next();
				
			toXml(oObj.getBase(), xmlOut, false, getTargetNamespace(), context, isOptionalChoice);
		}
	}

	protected XmlElement fromXml(XmlElement xmlParent, XmlElement xmlChild, 
			XmlSerializationContext context, boolean isOptionalChoice) throws LtException {

		// Reads a run of consecutive siblings that match the element name and namespace. It
		// returns the first sibling that does not match, or null at the end, so the caller can go
		// on reading from there.
		while (xmlChild != null && CompareElement(context, xmlChild, getElementName(), _targetNamespace)) 
		{
			DscRcgGlobal newObj = new DscRcgGlobal(getElementName());
			fromXml(newObj.getBase(), xmlChild, xmlChild.getFirstChildElement(), context);
			
			_coll.add(newObj);
			
			fireOnCollectionChange();
					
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
