/*
 * Holds an ordered list of RangoAnulados items that all serialize under one element name and
 * namespace, both given to the constructor, together with minimum and maximum occurrence counts.
 * Every add path renames the item to the collection's element name (a newly created item already
 * has it) and then fires the change notification. toXml checks the count and writes the items in
 * list order. fromXml reads consecutive matching sibling elements into new items and returns the
 * first element it did not consume.
 */
package EvraTix.SiiDte;

import com.daltenex.ltxmllib12.XmlCollectionBase;
import com.daltenex.ltxmllib12.XmlSerializationContext;
import com.daltenex.ltxmllib12.XmlTextWriter;
import com.daltenex.ltxmllib12.dom.XmlElement;
import com.daltenex.ltxmllib12.exceptions.LtException;

import java.io.IOException;
import java.util.ArrayList;

public class RangoAnuladosCol extends XmlCollectionBase
{
	protected String _targetNamespace;
	
	public RangoAnuladosCol(String sElementName, String sTargetNamespace, int nMinOccurs, int nMaxOccurs) 
	{
		_targetNamespace = sTargetNamespace;
		setElementName(sElementName); 
		// Stored for validateCount, which toXml calls before writing any item.
		_minOccurs = nMinOccurs;
		_maxOccurs = nMaxOccurs;
	} 

	public RangoAnulados add(RangoAnulados newVal) throws LtException
	{
		return add(_coll.size(),newVal);
	} 

	/**
	 * The caller's item is renamed to this collection's element name, so its earlier name is lost.
	 * nPos may run from 0 to the current size.
	 */
	public RangoAnulados add(int nPos, RangoAnulados newVal) throws LtException
	{
		setElementName(newVal.getBase(), getElementName());
		_coll.add(nPos, newVal); 
		fireOnCollectionChange();
		return newVal;
	} 

	public RangoAnulados add() throws LtException
	{
		return add(_coll.size());
	}
	
	/**
	 * The new item is built with this collection's element name, so it needs no rename before
	 * insertion.
	 */
	public RangoAnulados add(int p) throws LtException
	{
		RangoAnulados val = new RangoAnulados(getElementName()); 
		_coll.add(p, val);
		fireOnCollectionChange();
		return val;
	
	}

	public RangoAnulados getItem(int p) 
	{
		return (RangoAnulados) _coll.get(p);
	}

	public Object clone() throws CloneNotSupportedException
	{ 
		try 
		{ 
			RangoAnuladosCol copyObj = (RangoAnuladosCol) super.clone(); 
			// Each child is cloned and appended in order, so the copy's items are separate objects
			// from the source's.
			for (RangoAnulados child:(ArrayList<RangoAnulados>) _coll )
			{
				copyObj._coll.add((RangoAnulados) child.clone());
			}
			return copyObj; 
		} 
		catch (java.lang.CloneNotSupportedException e) { e.printStackTrace(); throw new java.lang.InternalError();} 
	} 

	//-----------------------------Serialization methods ----------------------	
	protected void attributesToXml(XmlTextWriter writer, XmlSerializationContext c) throws LtException, IOException 
	{ 
	}	

	protected void toXml(XmlTextWriter writer, boolean bSuppressNsDeclaration, String nsToSuppress, XmlSerializationContext context, boolean bSuppressXmlDeclaration) throws LtException, IOException 
	{ 
		// validateCount runs against the stored minimum and maximum before any child is written.
		validateCount(context);
        for (RangoAnulados child:(ArrayList<RangoAnulados>) _coll )
		{
			// Each child is written with this collection's namespace, with false passed for
			// suppressing its namespace declaration.
			toXml(child.getBase(), writer, false, getTargetNamespace(), context, bSuppressXmlDeclaration);
		}
	} 

	protected XmlElement fromXml(XmlElement parent, XmlElement xmlElement, XmlSerializationContext context, boolean bConsiderExistingElementName) throws LtException
	{
        // Example: for the siblings RangoAnulados, RangoAnulados, Otro, with a matching namespace,
        // this adds two items and returns the Otro element so the caller resumes there. Running
        // out of siblings returns null.
        while(xmlElement != null)
		{
			if(!CompareElement(context, xmlElement, getElementName(), _targetNamespace))
			{
				break;
			}
			RangoAnulados childNew = new RangoAnulados(getElementName());
			// The item's content is parsed starting from the first child element of the matched
			// element.
			XmlElement startElement = xmlElement.getFirstChildElement();
			fromXml(childNew.getBase(), xmlElement, startElement, context);
			_coll.add(childNew); 
			fireOnCollectionChange();
			xmlElement = xmlElement.getNextSiblingElement();
		}
		return xmlElement;
	} 

	public java.lang.String getTargetNamespace()
	{
		return _targetNamespace;
	} 


	public java.lang.String getNamespace()
	{
		return _targetNamespace;
	} 

}
