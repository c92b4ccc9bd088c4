/*
 * Keeps an ordered list of CampoNumero items under a single element name and namespace, with
 * occurrence bounds fixed by the constructor. Items enter through the add overloads, each firing a
 * collection-change event. toXml writes the items in order, and fromXml reads a run of matching
 * sibling elements into the list.
 */
package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.XmlCollectionBase;
import com.daltenex.ltxmllib12.XmlSerializationContext;
import com.daltenex.ltxmllib12.XmlTextWriter;
import com.daltenex.ltxmllib12.dom.XmlElement;
import com.daltenex.ltxmllib12.exceptions.LtException;

import java.io.IOException;
import java.util.Iterator;

public class CampoNumeroCol extends XmlCollectionBase
{
  	
	/**
	 * Namespace that fromXml matches elements against and that toXml writes every item with.
	 */
	protected String _targetNamespace;
	public CampoNumeroCol(String elementName, String targetNamespace, int minOccurs, int maxOccurs)
	{
		//Initialize the object's members
		_targetNamespace = targetNamespace;
		setElementName(elementName);
		_minOccurs = minOccurs;
		_maxOccurs = maxOccurs;
	}
	
	public CampoNumero add(CampoNumero newCls) throws LtException
	{
		return add(this._coll.size(), newCls);
	}
	
	public CampoNumero add(int index, CampoNumero newCls) throws LtException
	{
		// Forces the supplied item onto the collection's element name, so its earlier name does
		// not survive into the output.
		setElementName(newCls.getBase(), getElementName());
		this._coll.add(index, newCls);
		fireOnCollectionChange();
		return newCls;
	}
	
	public CampoNumero add() throws LtException
	{		
		return add(this._coll.size());
	}
	
	public CampoNumero add(int index) throws LtException
	{		
		// Created already carrying the collection's element name, so it needs no renaming.
		CampoNumero newObject = new CampoNumero(getElementName());

		this._coll.add(index, newObject);
		fireOnCollectionChange();
		return newObject;
	}
	
	public CampoNumero getItem(int index)
	{
		return (CampoNumero)this._coll.get(index);
	}
	
	public Object clone() throws CloneNotSupportedException
	{
		try 
		{
			CampoNumeroCol newObject = (CampoNumeroCol) super.clone();
			Iterator itr = this._coll.iterator();
			while (itr.hasNext())
			{
				// Appends a clone of each item to the copy, in the same order as here.
				newObject._coll.add(((CampoNumero)itr.next()).clone());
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
       	// The count is checked before anything is written.
       	validateCount(context);
       
    	CampoNumero oObj = null;
		Iterator itr = this._coll.iterator();  
		while (itr.hasNext())
		{
			oObj = (CampoNumero)itr.next();	
			// Ignores the namespaceUri parameter and writes each item in the collection's own
			// namespace.
			toXml(oObj.getBase(), xmlOut, false, getTargetNamespace(), context, isOptionalChoice);			
		}	
    }
	
	protected XmlElement fromXml(XmlElement xmlParent, XmlElement xmlChild, XmlSerializationContext context, boolean isOptionalChoice) throws LtException 
	{
		// Reads matching siblings until one differs or none is left. For example, with element
		// name X, siblings X, X, Y give two new items and return Y, so the caller resumes parsing
		// there.
		while (xmlChild!= null && CompareElement(context,xmlChild, getElementName(), _targetNamespace))
		{
			CampoNumero newObj = new CampoNumero(getElementName());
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
