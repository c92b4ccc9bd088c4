/*
 * Stores an ordered list of CampoString items under one element name and namespace, with
 * occurrence bounds given to the constructor. The add overloads insert items and fire a
 * collection-change event. toXml writes each item in order, and fromXml reads a run of matching
 * siblings into the list.
 */
package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.XmlCollectionBase;
import com.daltenex.ltxmllib12.XmlSerializationContext;
import com.daltenex.ltxmllib12.XmlTextWriter;
import com.daltenex.ltxmllib12.dom.XmlElement;
import com.daltenex.ltxmllib12.exceptions.LtException;

import java.io.IOException;
import java.util.Iterator;

public class CampoStringCol extends XmlCollectionBase
{
  	
	/**
	 * Namespace used to match elements when reading and to write each item when serializing.
	 */
	protected String _targetNamespace;
	public CampoStringCol(String elementName, String targetNamespace, int minOccurs, int maxOccurs)
	{
		//Initialize the object's members
		_targetNamespace = targetNamespace;
		setElementName(elementName);
		_minOccurs = minOccurs;
		_maxOccurs = maxOccurs;
	}
	
	public CampoString add(CampoString newCls) throws LtException
	{
		return add(this._coll.size(), newCls);
	}
	
	public CampoString add(int index, CampoString newCls) throws LtException
	{
		// Gives the supplied item this collection's element name, replacing whatever name it had.
		setElementName(newCls.getBase(), getElementName());
		this._coll.add(index, newCls);
		fireOnCollectionChange();
		return newCls;
	}
	
	public CampoString add() throws LtException
	{		
		return add(this._coll.size());
	}
	
	public CampoString add(int index) throws LtException
	{		
		// Already named after the collection, so it skips the renaming the other insert performs.
		CampoString newObject = new CampoString(getElementName());

		this._coll.add(index, newObject);
		fireOnCollectionChange();
		return newObject;
	}
	
	public CampoString getItem(int index)
	{
		return (CampoString)this._coll.get(index);
	}
	
	public Object clone() throws CloneNotSupportedException
	{
		try 
		{
			CampoStringCol newObject = (CampoStringCol) super.clone();
			Iterator itr = this._coll.iterator();
			while (itr.hasNext())
			{
				// Appends each item's clone to the copy, keeping the order.
				newObject._coll.add(((CampoString)itr.next()).clone());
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
  
    protected void toXml(XmlTextWriter xmlOut, boolean bRegisterNamespaces, String namespaceUri, XmlSerializationContext context, boolean isOptionalChoice) throws LtException, IOException 
    { 
       	// Checks the count before writing anything.
       	validateCount(context);
       
    	CampoString oObj = null;
		Iterator itr = this._coll.iterator();  
		while (itr.hasNext())
		{
			oObj = (CampoString)itr.next();	
			// The namespaceUri parameter goes unused; each item is written with the collection's
			// own namespace.
			toXml(oObj.getBase(), xmlOut, false, getTargetNamespace(), context, isOptionalChoice);			
		}	
    }
	
	protected XmlElement fromXml(XmlElement xmlParent, XmlElement xmlChild, XmlSerializationContext context, boolean isOptionalChoice) throws LtException 
	{
		// Loops over siblings while they match name and namespace. For example, with element name
		// X, siblings X, X, Y yield two items and return Y, where the caller resumes; null is
		// returned when no sibling remains.
		while (xmlChild!= null && CompareElement(context,xmlChild, getElementName(), _targetNamespace))
		{
			CampoString newObj = new CampoString(getElementName());
			fromXml(newObj.getBase(), xmlChild, xmlChild.getFirstChildElement(), context);
			this._coll.add(newObj);  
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
