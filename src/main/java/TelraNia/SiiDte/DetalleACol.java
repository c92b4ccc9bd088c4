/*
 * Keeps an ordered list of DetalleA items written and read as consecutive XML elements that all
 * carry the collection's element name and target namespace. Items added directly are renamed to
 * that name, and new items are created with it. Serialization checks the count and then writes
 * each item in order. Parsing keeps taking sibling elements while they match, and hands the first
 * non-matching sibling back to the caller.
 */
package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.XmlCollectionBase;
import com.daltenex.ltxmllib12.XmlSerializationContext;
import com.daltenex.ltxmllib12.XmlTextWriter;
import com.daltenex.ltxmllib12.dom.XmlElement;
import com.daltenex.ltxmllib12.exceptions.LtException;

import java.io.IOException;
import java.util.Iterator;

//
// Collection class for DetalleA
//
public class   DetalleACol extends XmlCollectionBase
{
	//
	// the items namespace
	//
	protected String _targetNamespace;

	//
	// Constructor
	//
	public DetalleACol(String elementName, String targetNamespace, int minOccurs, int maxOccurs)
	{
		_targetNamespace = targetNamespace;
		setElementName(elementName);
		_minOccurs = minOccurs;
		// minOccurs and maxOccurs go to the base-class fields and are not checked against each
		// other here.
		_maxOccurs = maxOccurs;
	}

	//
	// public add methods
	//
	public DetalleA add(DetalleA newCls) throws LtException
	{
		return add(_coll.size(), newCls);
	}

	public DetalleA add(int index, DetalleA newCls) throws LtException
	{
		// Without this rename, a DetalleA built under another name would be written under that
		// name and would not match when read back by fromXml.
		setElementName(newCls.getBase(), getElementName());
		_coll.add(index, newCls);
		fireOnCollectionChange();
		return newCls;
	}

	public DetalleA add() throws LtException
	{
		return add(_coll.size());
	}

	public DetalleA add(int index) throws LtException
	{
		// Creates an empty DetalleA that already has the collection's element name, so this path
		// needs no renaming step.
		DetalleA newObject = new DetalleA (getElementName());
		_coll.add(index, newObject);
		fireOnCollectionChange();
		return newObject;
	}



	//
	// Item accessor
	//
	public DetalleA getItem(int index)
	{
		return (DetalleA) _coll.get(index);
	}

	//
	// Public clone method
	//
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		try
		{
			DetalleACol newObject = (DetalleACol) super.clone();
			Iterator itr = _coll.iterator();
			while (itr.hasNext())
			{
				// Items are cloned one by one into the copy's list, which gives the copy its own
				// item objects.
				newObject._coll.add(((DetalleA) itr.next()).clone());
			}
			return newObject;
		}
		catch (CloneNotSupportedException ex)
		{
			ex.printStackTrace();
			throw new InternalError();
		}
	}

	//
	// attributes to XML
	//
	@Override
	protected void attributesToXml(XmlTextWriter xmlOut, XmlSerializationContext context) throws LtException, IOException
	{
	}


	//
	// to XML
	//
	@Override
	protected void toXml(XmlTextWriter xmlOut, boolean bRegisterNamespaces, String namespaceUri, XmlSerializationContext context, boolean isOptionalChoice)
		throws LtException, IOException
	{
		// validateCount runs before the loop, so it sees the whole collection before any item is
		// written.
		validateCount(context);


		Iterator itr = _coll.iterator();

		while (itr.hasNext())
		{
			DetalleA oObj = (DetalleA) itr.next();

			toXml(oObj.getBase(), xmlOut, false, getTargetNamespace(), context, isOptionalChoice);
		}
	}

	//
	// from XML
	//
	@Override
	protected XmlElement fromXml(XmlElement xmlParent, XmlElement xmlChild, XmlSerializationContext context, boolean isOptionalChoice) throws LtException
	{
		while (xmlChild != null && CompareElement(context, xmlChild, getElementName(), _targetNamespace))
		{
			DetalleA newObj = new DetalleA(getElementName());

			// The new item is filled from the matched element's children, starting at its first
			// child element.
			fromXml(newObj.getBase(), xmlChild, xmlChild.getFirstChildElement(), context);
			_coll.add(newObj);
			fireOnCollectionChange();

			// Advancing by sibling walks only elements at the same level, so the nested content
			// already parsed above is not revisited.
			xmlChild = xmlChild.getNextSiblingElement();
		}
		return xmlChild;
	}

	//
	// Gets the target namespace
	//
  @Override
	public String getTargetNamespace()
	{
		return _targetNamespace;
	}

	
	//
	// get the XML name space for the collection
	//
	@Override
	public String getNamespace()
	{
		return _targetNamespace;
	}
}
