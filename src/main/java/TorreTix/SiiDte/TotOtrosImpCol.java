/*
 * Holds an ordered list of TotOtrosImp items under one element name and namespace, and moves them
 * to and from XML as consecutive sibling elements. The constructor sets the name, namespace and
 * occurrence bounds that the other members rely on. add renames or creates items under that name,
 * toXml calls validateCount and then writes every item, and fromXml reads matching siblings and
 * returns where the caller should continue.
 */
package TorreTix.SiiDte;

//
// This is a Wrapped Collection implementation for the TotOtrosImp class.
//
public class TotOtrosImpCol extends com.daltenex.ltxmllib12.XmlCollectionBase
{
	protected String _targetNamespace;

	// Constructor
	public TotOtrosImpCol(String elementName, String targetNamespace, int minOccurs, int maxOccurs)
	{
		// The namespace both getters return, also used in fromXml to decide which elements belong
		// to this collection.
		_targetNamespace = targetNamespace;
		setElementName(elementName);
		_minOccurs = minOccurs;
		_maxOccurs = maxOccurs;
	}

	// Methods
	public TotOtrosImp add(TotOtrosImp newItem) throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		return add(_coll.size(), newItem);
	}

	public TotOtrosImp add(int index, TotOtrosImp newItem) throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		// Forces the item's element name to the collection's, so it serializes and matches under
		// this collection's tag whatever name it was built with.
		setElementName(newItem.getBase(), getElementName());
		_coll.add(index, newItem);
		fireOnCollectionChange();
		return newItem;
	}

	public TotOtrosImp add() throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		// Appends by passing the current size as the index. The new item already has the
		// collection's name, so it needs no rename.
		return add(_coll.size());
	}

	public TotOtrosImp add(int index) throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		TotOtrosImp newItem = new TotOtrosImp(getElementName());
		_coll.add(index, newItem);
		fireOnCollectionChange();
		return newItem;
	}

	public TotOtrosImp getItem(int index)
	{
		return (TotOtrosImp) _coll.get(index);
	}

	public Object clone() throws CloneNotSupportedException
	{
		try
		{
			TotOtrosImpCol result = (TotOtrosImpCol) super.clone();
			java.util.Iterator enumerator = _coll.iterator();
			while (enumerator.hasNext())
			{
				// Cloning each item gives the result its own copies, so later edits to one
				// collection's items do not show in the other.
				result._coll.add(((TotOtrosImp)enumerator.next()).clone());
			}
			return result;
		}
		catch (CloneNotSupportedException ex)
		{
			ex.printStackTrace();
			throw new java.lang.InternalError();
		}
	}

	// Implementation
	protected void attributesToXml(com.daltenex.ltxmllib12.XmlTextWriter writer, com.daltenex.ltxmllib12.XmlSerializationContext xmlSerializationContext) throws com.daltenex.ltxmllib12.exceptions.LtException,   java.io.IOException { }

	protected void toXml(com.daltenex.ltxmllib12.XmlTextWriter writer, boolean newLineRequired, String namespace, com.daltenex.ltxmllib12.XmlSerializationContext xmlSerializationContext, boolean generateRequiredAttributes) throws   com.daltenex.ltxmllib12.exceptions.LtException, java.io.IOException
	{
		// Called before any item is written, so the count check happens first.
		validateCount(xmlSerializationContext);

		for (java.util.Iterator enumerator = _coll.iterator(); enumerator.hasNext();)
		{
			TotOtrosImp obj = (TotOtrosImp) enumerator.next();
			// Each item is written with getTargetNamespace(); the namespace argument and
			// newLineRequired are not passed on.
			toXml(obj.getBase(), writer, false, getTargetNamespace(), xmlSerializationContext, generateRequiredAttributes);

		}
	}

	protected com.daltenex.ltxmllib12.dom.XmlElement fromXml(com.daltenex.ltxmllib12.dom.XmlElement xmlParentElement, com.daltenex.ltxmllib12.dom.XmlElement xmlElement, com.daltenex.ltxmllib12.XmlSerializationContext xmlSerializationContext, boolean newLineRequired) throws   com.daltenex.ltxmllib12.exceptions.LtException
	{
		// Stops at the first null or non-matching element and returns it to the caller. For
		// example, three matching siblings then a different one give three items and hand back the
		// different one. If nothing matches, the list is unchanged.
		while ( xmlElement != null && CompareElement(xmlSerializationContext, xmlElement, getElementName(),  _targetNamespace))
		{
			TotOtrosImp newItem = new TotOtrosImp(getElementName());
			// The item reads from the element's first child, and a change event follows each item
			// added.
			fromXml(newItem.getBase(), xmlElement, xmlElement.getFirstChildElement(), xmlSerializationContext);
			_coll.add(newItem);
			fireOnCollectionChange();
			xmlElement = xmlElement.getNextSiblingElement();
		}
		return xmlElement;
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
