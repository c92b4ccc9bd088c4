/*
 * Manages an ordered list of ImptoRetenA items that share one element name and namespace, and
 * reads and writes them as a run of repeated sibling elements. The add overloads and fromXml both
 * insert items, and each insertion fires fireOnCollectionChange. On output, toXml first checks the
 * item count against the minOccurs and maxOccurs from the constructor, then writes each item in
 * list order.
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
 * Implements an xml ImptoRetenACol class
 */
public class ImptoRetenACol extends XmlCollectionBase
{
	/**
	 * Provided by the owner; used to match elements on input and as the namespace of each item on
	 * output.
	 */
	protected String _targetNamespace;

	/**
	 * The occurrence limits are kept for validateCount in toXml; adding items does not check them.
	 */
	public ImptoRetenACol(String elementName, String targetNamespace, int minOccurs, int maxOccurs)
	{
		_targetNamespace = targetNamespace;
		setElementName(elementName);
		_minOccurs = minOccurs;
		_maxOccurs = maxOccurs;
	}

	public ImptoRetenA add(ImptoRetenA newCls) throws LtException
    {
        return add (_coll.size(), newCls);
    }

    public ImptoRetenA add(int index, ImptoRetenA newCls) throws LtException
    {
        // Forces the item's tag to the collection's element name, so every item in the run shares
        // one tag.
        setElementName(newCls.getBase(), getElementName());
        _coll.add (index, newCls);
        fireOnCollectionChange();
        return newCls;
    }

    public ImptoRetenA add() throws LtException
    {
        return add(_coll.size());
    }

    /**
     * Makes a new item with default values, tagged with the collection's element name, inserts it
     * at index and returns it to be filled in.
     */
    public ImptoRetenA add(int index) throws LtException
    {
        ImptoRetenA newObject = new ImptoRetenA(getElementName());
        _coll.add(index, newObject);
         fireOnCollectionChange();
        return newObject;
    }

	public ImptoRetenA getItem(int index)
    {
        return (ImptoRetenA) _coll.get(index);
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        try
        {
            // The copy gets a clone of each item in the original order, so changes to its items do
            // not affect this collection.
            ImptoRetenACol newObject = (ImptoRetenACol)super.clone();

            Iterator itr = _coll.iterator();

            while(itr.hasNext())
            {
                newObject._coll.add(((ImptoRetenA)itr.next()).clone());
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
		// Validation comes first, so a count out of range throws before any output.
		validateCount(context);

		Iterator itr = _coll.iterator();

		while(itr.hasNext())
        {
            ImptoRetenA oObj = (ImptoRetenA)itr.next();
            // Written in this collection's namespace regardless of namespaceUri, and with false so
            // the item does not register namespaces itself.
            toXml(oObj.getBase(), xmlOut, false, getTargetNamespace(), context, isOptionalChoice);
        }
	 }

     protected XmlElement fromXml(XmlElement xmlParent,XmlElement xmlChild, XmlSerializationContext context, boolean isOptionalChoice) throws LtException
	 {
		 while( xmlChild != null && CompareElement(context, xmlChild, getElementName(), _targetNamespace))
		 {
			 ImptoRetenA newObj = new ImptoRetenA(getElementName());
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
