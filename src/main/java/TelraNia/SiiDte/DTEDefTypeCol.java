/*
 * Holds an ordered list of DTEDefType items that share one element name and namespace, and maps
 * them to and from a run of repeated XML elements. The add methods and fromXml name each item
 * after the collection. toXml writes the items in list order after a count check. fromXml consumes
 * matching sibling elements and stops at the first one that does not match.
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
// Collection class for DTEDefType
//
public class   DTEDefTypeCol extends XmlCollectionBase
{
	//
	// the items namespace
	//
	protected String _targetNamespace;

	//
	// Constructor
	//
	public DTEDefTypeCol(String elementName, String targetNamespace, int minOccurs, int maxOccurs)
	{
		_targetNamespace = targetNamespace;
		setElementName(elementName);
		_minOccurs = minOccurs;
		// The occurrence bounds are stored as given, with no check here that minOccurs is at most
		// maxOccurs.
		_maxOccurs = maxOccurs;
	}

	//
	// public add methods
	//
	public DTEDefType add(DTEDefType newCls) throws LtException
	{
		return add(_coll.size(), newCls);
	}

	public DTEDefType add(int index, DTEDefType newCls) throws LtException
	{
		// Renames the supplied item to the collection's element name, so an item built with the
		// default constructor (named "DTEDefType") is written under the collection's name. A null
		// item fails here, before the list changes.
		setElementName(newCls.getBase(), getElementName());
		_coll.add(index, newCls);
		fireOnCollectionChange();
		return newCls;
	}

	public DTEDefType add() throws LtException
	{
		// Appending passes the current size as the index; for example, with 2 items the new one
		// lands at index 2.
		return add(_coll.size());
	}

	public DTEDefType add(int index) throws LtException
	{
		DTEDefType newObject = new DTEDefType (getElementName());
		_coll.add(index, newObject);
		fireOnCollectionChange();
		return newObject;
	}



	//
	// Item accessor
	//
	public DTEDefType getItem(int index)
	{
		return (DTEDefType) _coll.get(index);
	}

	//
	// Public clone method
	//
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		try
		{
			DTEDefTypeCol newObject = (DTEDefTypeCol) super.clone();
			Iterator itr = _coll.iterator();
			while (itr.hasNext())
			{
				// Each item is cloned separately, so edits to a copied item do not reach the
				// original.
				newObject._coll.add(((DTEDefType) itr.next()).clone());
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
		validateCount(context);


		Iterator itr = _coll.iterator();

		while (itr.hasNext())
		{
			DTEDefType oObj = (DTEDefType) itr.next();

			// Each item is written with the collection's own target namespace and with namespace
			// registration turned off.
			toXml(oObj.getBase(), xmlOut, false, getTargetNamespace(), context, isOptionalChoice);
		}
	}

	//
	// from XML
	//
	@Override
	protected XmlElement fromXml(XmlElement xmlParent, XmlElement xmlChild, XmlSerializationContext context, boolean isOptionalChoice) throws LtException
	{
		// Siblings Item, Item, Other yield two new items and return Other. If the first sibling
		// does not match, the list stays unchanged and xmlChild is returned as given.
		while (xmlChild != null && CompareElement(context, xmlChild, getElementName(), _targetNamespace))
		{
			DTEDefType newObj = new DTEDefType(getElementName());

			fromXml(newObj.getBase(), xmlChild, xmlChild.getFirstChildElement(), context);
			_coll.add(newObj);
			fireOnCollectionChange();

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
