/*
 * Holds an ordered list of RangoUtilizados items that all share the element name and namespace
 * passed to the constructor, along with occurrence limits. The add overloads either insert a
 * caller's item after renaming it to the shared name, or create a new item under that name. Each
 * add fires the change notification. toXml validates the count, then writes the items in list
 * order. fromXml builds items from consecutive matching sibling elements and returns the first
 * sibling it left unread.
 */
package EvraTix.SiiDte;

import com.daltenex.ltxmllib12.XmlCollectionBase;
import com.daltenex.ltxmllib12.XmlSerializationContext;
import com.daltenex.ltxmllib12.XmlTextWriter;
import com.daltenex.ltxmllib12.dom.XmlElement;
import com.daltenex.ltxmllib12.exceptions.LtException;

import java.io.IOException;
import java.util.ArrayList;

public class RangoUtilizadosCol extends XmlCollectionBase
{
	protected String _targetNamespace;
	
	public RangoUtilizadosCol(String sElementName, String sTargetNamespace, int nMinOccurs, int nMaxOccurs) 
	{
		_targetNamespace = sTargetNamespace;
		setElementName(sElementName); 
		// The limits are kept for validateCount, which toXml runs before writing.
		_minOccurs = nMinOccurs;
		_maxOccurs = nMaxOccurs;
	} 

	public RangoUtilizados add(RangoUtilizados newVal) throws LtException
	{
		return add(_coll.size(),newVal);
	} 

	/**
	 * The shared element name overrides whatever name the item had. Valid positions are 0 through
	 * the current size.
	 */
	public RangoUtilizados add(int nPos, RangoUtilizados newVal) throws LtException
	{
		setElementName(newVal.getBase(), getElementName());
		_coll.add(nPos, newVal); 
		fireOnCollectionChange();
		return newVal;
	} 

	public RangoUtilizados add() throws LtException
	{
		return add(_coll.size());
	}
	
	/**
	 * Created already carrying the shared element name, so unlike the other insert it needs no
	 * rename.
	 */
	public RangoUtilizados add(int p) throws LtException
	{
		RangoUtilizados val = new RangoUtilizados(getElementName()); 
		_coll.add(p, val);
		fireOnCollectionChange();
		return val;
	
	}

	public RangoUtilizados getItem(int p) 
	{
		return (RangoUtilizados) _coll.get(p);
	}

	public Object clone() throws CloneNotSupportedException
	{ 
		try 
		{ 
			RangoUtilizadosCol copyObj = (RangoUtilizadosCol) super.clone(); 
			// Appends an independent clone of each source child to the copy, in the same order.
			for (RangoUtilizados child:(ArrayList<RangoUtilizados>) _coll )
			{
				copyObj._coll.add((RangoUtilizados) child.clone());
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
		// The count is validated before the first child is written.
		validateCount(context);
        for (RangoUtilizados child:(ArrayList<RangoUtilizados>) _coll )
		{
			// Each child goes out under the collection's target namespace, in list order.
			toXml(child.getBase(), writer, false, getTargetNamespace(), context, bSuppressXmlDeclaration);
		}
	} 

	protected XmlElement fromXml(XmlElement parent, XmlElement xmlElement, XmlSerializationContext context, boolean bConsiderExistingElementName) throws LtException
	{
        // Stops at the first sibling whose name or namespace does not match and returns it, or
        // returns null when the siblings run out. Example: three matching siblings followed by
        // another element add three items and return that element.
        while(xmlElement != null)
		{
			if(!CompareElement(context, xmlElement, getElementName(), _targetNamespace))
			{
				break;
			}
			RangoUtilizados childNew = new RangoUtilizados(getElementName());
			// Parsing of the new item begins at the first child element of the matched element.
			XmlElement startElement = xmlElement.getFirstChildElement();
			fromXml(childNew.getBase(), xmlElement, startElement, context);
			_coll.add(childNew); 
			fireOnCollectionChange();
			xmlElement = xmlElement.getNextSiblingElement();
		}
		return xmlElement;
	} 

	/**
	 * Both this and getNamespace return the namespace given to the constructor.
	 */
	public java.lang.String getTargetNamespace()
	{
		return _targetNamespace;
	} 


	public java.lang.String getNamespace()
	{
		return _targetNamespace;
	} 

}
