/*
 * Keeps an ordered list of DscRcgGlobal objects that all share the collection's element name and
 * namespace, and reads or writes them as a run of sibling XML elements. Every add path inserts
 * into the inherited _coll and then fires the change notification. toXml checks the item count
 * against the minimum and maximum given at construction before it writes anything, and fromXml
 * appends one new object per matching element.
 */
package MiveTro.SiiDte;

import com.daltenex.ltxmllib12.XmlCollectionBase;
import com.daltenex.ltxmllib12.XmlSerializationContext;
import com.daltenex.ltxmllib12.XmlTextWriter;
import com.daltenex.ltxmllib12.dom.XmlElement;
import com.daltenex.ltxmllib12.exceptions.LtException;

import java.io.IOException;
import java.util.Iterator;

/**
 * 
 * Collection of "DscRcgGlobal" XML schema elements.
 * 
 */
public class DscRcgGlobalCol extends XmlCollectionBase
{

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
		return add(_coll.size(), newCls);
	}

	/**
	 * Renames the supplied object to the collection's element name first, so it is written under
	 * the same tag as the others whatever name it was built with.
	 */
	public DscRcgGlobal add(int index, DscRcgGlobal newCls) throws LtException
	{
		setElementName(newCls.getBase(), getElementName());

		_coll.add(index, newCls);
		fireOnCollectionChange();

		return newCls;
	}

	public DscRcgGlobal add() throws LtException
	{
		return add(_coll.size());
	}

	/**
	 * Creates the object already carrying the collection's element name, so no rename is needed,
	 * and returns it for the caller to fill in.
	 */
	public DscRcgGlobal add(int index) throws LtException
	{
		DscRcgGlobal newObject = new DscRcgGlobal(getElementName());

		_coll.add(index, newObject);
		fireOnCollectionChange();

		return newObject;
	}

	public DscRcgGlobal getItem(int index)
	{
		return (DscRcgGlobal) (_coll.get(index));
	}

	public Object clone() throws CloneNotSupportedException
	{
		try
		{
			DscRcgGlobalCol newObject = (DscRcgGlobalCol) super.clone();

			Iterator itr = _coll.iterator();
			while (itr.hasNext())
			{
				// Each element is cloned on its own, so the copy holds separate DscRcgGlobal
				// objects.
				newObject._coll.add(  ((DscRcgGlobal) itr.next()).clone()   );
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
		// The count check runs first, so a collection outside its bounds fails before any element
		// is written.
		validateCount( context );
			
		Iterator itr = _coll.iterator();
		while (itr.hasNext())
		{
			DscRcgGlobal oObj = (DscRcgGlobal) itr.next();

			toXml(oObj.getBase(), xmlOut, false, getTargetNamespace(), context, isOptionalChoice );

		}

	}

	protected XmlElement fromXml(XmlElement xmlParent, XmlElement xmlChild, XmlSerializationContext context, boolean isOptionalChoice) throws LtException
	{
		// Consumes consecutive siblings that match the element name and namespace. With the
		// siblings DscRcgGlobal, DscRcgGlobal, Other, two objects are added and Other is returned,
		// so the caller continues parsing from the first element that does not match. A null child
		// returns null at once.
		while (xmlChild != null && CompareElement(context, xmlChild, getElementName(), _targetNamespace) == true )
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
