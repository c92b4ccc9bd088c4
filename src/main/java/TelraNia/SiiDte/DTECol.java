package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.XmlCollectionBase;
import com.daltenex.ltxmllib12.XmlSerializationContext;
import com.daltenex.ltxmllib12.XmlTextWriter;
import com.daltenex.ltxmllib12.dom.XmlElement;
import com.daltenex.ltxmllib12.exceptions.LtException;

import java.io.IOException;
import java.util.Iterator;

/**
 * An ordered list of DTE elements that all share one element name and namespace, with the number
 * of items bounded by minOccurs and maxOccurs.
 */
public class DTECol
	extends XmlCollectionBase
{
	protected String _targetNamespace;
	
	public DTECol(
			String elementName,
			String targetNamespace,
			int minOccurs,
			int maxOccurs)
	{
		_targetNamespace = targetNamespace;
                setElementName(elementName);
		_minOccurs=minOccurs;
		_maxOccurs=maxOccurs;
	}
	
	public  DTE add(DTE newCls)
		throws LtException
	{
		// Appends at the end, since the current size is the index one past the last item.
		return add(_coll.size(), newCls);
	}
	
	public  DTE add(int index, DTE newCls)
		throws LtException
	{
		// Inserting shifts later items up; an index outside 0 to size throws from the underlying
		// list.
		_coll.add(index, newCls);
		fireOnCollectionChange();
		return newCls;
	}
	
	public DTE add()
		throws LtException
	{
		return add(_coll.size());
	}
	
	public DTE add(int index)
		throws LtException
	{
		// The new item takes the collection's element name so that it serializes under the same
		// tag.
		DTE newObject = new DTE(getElementName());
		_coll.add(index, newObject);
		fireOnCollectionChange();
		return newObject;
	}

	
	public DTE getItem(int index)
	{
		return (DTE)_coll.get(index);
	}
	
	
	public Object clone() throws CloneNotSupportedException
	{
		try
		{
            // The clone comes from super.clone() and its items are filled in from copies of each
            // DTE; this assumes the inherited clone gives the copy an empty list of its own.
            DTECol newObject = (DTECol)super.clone();

            Iterator itr = _coll.iterator();
            while(itr.hasNext())
            {
                /* clone the collection item */
            	newObject._coll.add(((DTE)itr.next()).clone());
            }
		
  
            return newObject;
		}
		catch (CloneNotSupportedException e)
		{
			e.printStackTrace();
			
			throw new InternalError();
		}	
	}	
	
	
	/**
	 * This method is used internally by the generated code.
	 * <em>You should not call this method directly.</em>
	 */
	protected void attributesToXml(
            XmlTextWriter xmlOut, 
            XmlSerializationContext context)
				throws LtException, IOException 
	{
				
		// no op since this is a collection, there are no attributes
	}			

	/**
	 * This method is used internally by the generated code.
	 * <em>You should not call this method directly.</em>
	 */
	protected void toXml(
            XmlTextWriter xmlOut, 
            boolean bRegisterNamespaces, 
            String namespaceUri,
            XmlSerializationContext context,
            boolean isOptionalChoice)
			throws LtException, IOException 
	{
		//validateCount is a method in the base class that performs
		//minOccurs and maxOccurs validation
		validateCount(context);
				
		for (Iterator itr = _coll.iterator();itr.hasNext(); )
		{
			DTE oObj = (DTE)itr.next();
			
			
				// serialize the child object
				toXml(oObj.getBase(), xmlOut, false, getTargetNamespace(),context,isOptionalChoice);
		}	

	}			

	/**
	 * This method is used internally by the generated code.
	 * <em>You should not call this method directly.</em>
	 */	
	protected XmlElement fromXml(
            XmlElement xmlParent,
			XmlElement xmlChild,
            XmlSerializationContext context,
            boolean isOptionalChoice)
				throws LtException 
	{
		// Reads consecutive matching siblings and stops at the first one that does not match; that
		// element is returned so the caller can go on parsing from there.
		while(
				(xmlChild != null) && (CompareElement(context, xmlChild, getElementName(), _targetNamespace))
				)
		{
			DTE newObj = new DTE(getElementName());
			fromXml(newObj.getBase(), xmlChild,xmlChild.getFirstChildElement(), context);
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
