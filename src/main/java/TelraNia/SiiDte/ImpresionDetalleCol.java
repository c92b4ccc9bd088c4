/*
 * Keeps an ordered list of ImpresionDetalle items that all carry one element name and namespace,
 * and converts it to and from a run of repeated sibling elements. Items arrive through the add
 * overloads or through fromXml during parsing, and each insertion calls fireOnCollectionChange.
 * Before writing, toXml checks the size against the minOccurs and maxOccurs fixed in the
 * constructor, then writes the items in list order.
 */
package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.XmlCollectionBase;
import com.daltenex.ltxmllib12.XmlSerializationContext;
import com.daltenex.ltxmllib12.XmlTextWriter;
import com.daltenex.ltxmllib12.dom.XmlElement;
import com.daltenex.ltxmllib12.exceptions.LtException;

import java.io.IOException;
import java.util.Iterator;

/**
 * Implements an xml ImpresionDetalleCol class
 */
public class ImpresionDetalleCol extends XmlCollectionBase
{
	/**
	 * Set by the owner; fromXml compares elements against it, and toXml writes every item in it.
	 */
	protected String _targetNamespace;

	/**
	 * The occurrence limits are stored for validateCount in toXml; adding items does not check
	 * them.
	 */
	public ImpresionDetalleCol(String elementName, String targetNamespace, int minOccurs, int maxOccurs)
	{
		_targetNamespace = targetNamespace;
		setElementName(elementName);
		_minOccurs = minOccurs;
		_maxOccurs = maxOccurs;
	}

	public ImpresionDetalle add(ImpresionDetalle newCls) throws LtException
    {
        return add (_coll.size(), newCls);
    }

    public ImpresionDetalle add(int index, ImpresionDetalle newCls) throws LtException
    {
        // Gives the incoming item the collection's element name, so all items share one tag no
        // matter how each was constructed.
        setElementName(newCls.getBase(), getElementName());
        _coll.add (index, newCls);
        fireOnCollectionChange();
        return newCls;
    }

    public ImpresionDetalle add() throws LtException
    {
        return add(_coll.size());
    }

    /**
     * Creates an item with default values under the collection's element name, inserts it at index
     * and hands it back to be filled in.
     */
    public ImpresionDetalle add(int index) throws LtException
    {
        ImpresionDetalle newObject = new ImpresionDetalle(getElementName());
        _coll.add(index, newObject);
         fireOnCollectionChange();
        return newObject;
    }

	public ImpresionDetalle getItem(int index)
    {
        return (ImpresionDetalle) _coll.get(index);
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        try
        {
            // The copy receives a clone of every item in the same order, so changing the copy's
            // items leaves the originals unchanged.
            ImpresionDetalleCol newObject = (ImpresionDetalleCol)super.clone();

            Iterator itr = _coll.iterator();

            while(itr.hasNext())
            {
                newObject._coll.add(((ImpresionDetalle)itr.next()).clone());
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
		//no attributes
	}


	protected void toXml(XmlTextWriter xmlOut, boolean bRegisterNamespaces, String namespaceUri, XmlSerializationContext context, boolean isOptionalChoice) throws LtException, IOException
	{
		// Checked first, so a size outside the allowed range throws before any element is written.
		validateCount(context);

		Iterator itr = _coll.iterator();

		while(itr.hasNext())
        {
            ImpresionDetalle oObj = (ImpresionDetalle)itr.next();
            // The namespaceUri parameter is ignored in favour of this collection's namespace, and
            // false stops each item from registering namespaces itself.
            toXml(oObj.getBase(), xmlOut, false, getTargetNamespace(), context, isOptionalChoice);
        }
	 }

     protected XmlElement fromXml(XmlElement xmlParent,XmlElement xmlChild, XmlSerializationContext context, boolean isOptionalChoice) throws LtException
	 {
		 // Takes sibling elements while they match name and namespace. With siblings D, D, D, X
		 // and name D, it builds three items and returns X, so parsing of the parent continues
		 // there; it returns null if the matches run to the end.
		 while( xmlChild != null && CompareElement(context, xmlChild, getElementName(), _targetNamespace))
		 {
			 ImpresionDetalle newObj = new ImpresionDetalle(getElementName());
			 fromXml(newObj.getBase(), xmlChild, xmlChild.getFirstChildElement(), context);
             _coll.add(newObj);
			 fireOnCollectionChange();
			 xmlChild = xmlChild.getNextSiblingElement();
		 }
		 return xmlChild;
	 }

    @Override
    public String getTargetNamespace()
	{
		return _targetNamespace;
	}

	@Override
    public String getNamespace()
	{
		return _targetNamespace;
	}

}
