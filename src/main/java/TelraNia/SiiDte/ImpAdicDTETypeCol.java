package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.XmlCollectionBase;
import com.daltenex.ltxmllib12.XmlSerializationContext;
import com.daltenex.ltxmllib12.XmlTextWriter;
import com.daltenex.ltxmllib12.dom.XmlElement;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

import java.io.IOException;
import java.util.Iterator;

@SuppressWarnings("serial")
public class ImpAdicDTETypeCol extends XmlCollectionBase{

	private String _targetNamespace;

	/**
	 * The minimum and maximum occurrence counts are stored for validateCount, which checks them
	 * when the collection is written out.
	 */
	public ImpAdicDTETypeCol( String strElementName,  String targetNamespace,int nMinOccurs, int nMaxOccurs) {
		
		setElementName(strElementName);
		this._minOccurs = nMinOccurs;
		this._maxOccurs = nMaxOccurs;
		this._targetNamespace = targetNamespace;
	}
	
	/**
	 * Appends at the end. Every change fires the collection-change notification so that listeners
	 * stay in step.
	 */
	public  void add(ImpAdicDTEType newEnum) throws LtInvalidStateException
	{
		_coll.add(newEnum);
		fireOnCollectionChange();
	}
	
	/**
	 * Inserts at nIndex and shifts later items up. The index follows java.util.List rules, so it
	 * must lie between 0 and the current size.
	 */
	public  void add(int nIndex, ImpAdicDTEType newEnum) throws LtInvalidStateException
	{
		_coll.add(nIndex, newEnum);
		fireOnCollectionChange();
	}
	
	public ImpAdicDTEType getItem(int nIndex)
	{
		return (ImpAdicDTEType)_coll.get(nIndex);
	}

	
	public Object  clone() throws CloneNotSupportedException
	{
		try
		{
		
		ImpAdicDTETypeCol newObject = (ImpAdicDTETypeCol) super.clone();
	        
		//add a new item to the new collection for each item in this item 
		for(Iterator itr = _coll.iterator(); itr.hasNext();)
		{
			newObject._coll.add((ImpAdicDTEType)itr.next());
		}
		
		return newObject;
		}
		catch(CloneNotSupportedException ex)
		{
			ex.printStackTrace();
			throw new InternalError();
		}
	}
	
	
	protected void  attributesToXml(XmlTextWriter xmlOut,  XmlSerializationContext context) throws LtException, IOException
	{
		//there are no attributes
	
		
		
	}
	
	/**
	 * Each item is written as a text element named after this collection, in the target namespace,
	 * using the item's toString value. An empty collection writes nothing once the count has been
	 * validated.
	 */
	protected void toXml(XmlTextWriter xmlOut, boolean bRegisterNamespaces,  String strRuntimeAlsoKnownAs, XmlSerializationContext context, boolean isOptionalChoice) throws LtException, IOException 
	{
		validateCount(context);
		//for each item in the collection write the item
		for(Iterator itr = _coll.iterator(); itr.hasNext();)
		{
			xmlOut.writeStartElement(getElementName(), _targetNamespace);
			xmlOut.writeString(itr.next().toString());
			xmlOut.writeEndElement();
		}
	}
	
	/**
	 * Reads consecutive sibling elements whose local name matches this collection and converts
	 * each one's text into an item. Only the local name is compared here, not the namespace.
	 */
	protected XmlElement fromXml(XmlElement xmlParent, XmlElement xmlChild, XmlSerializationContext context, boolean isOptionalChoice) throws LtException 
	{
		//we will loop while xmlChild is valid. Termination occurs when xmlChild is null or 
		//when the element does not match
		while(xmlChild != null &&  xmlChild.getLocalName().equals(this.getElementName()))
		{

				//Create a new item in this collection
			
				ImpAdicDTEType e = ImpAdicDTEType.fromString(xmlChild.getElementText());
				_coll.add(e);
				fireOnCollectionChange();
				
			// Returns the first sibling that was not consumed, or null, so the caller can carry on
			// parsing from that point.
			xmlChild =  xmlChild.getNextSiblingElement();
			
		}
		
		//we return the current xml element. The next xml element as yet unread needs to be processed by the
		//caller.
		return xmlChild;
	}

	/**
	 * @return the _targetNamespace
	 */
	public String getTargetNamespace() {
		return _targetNamespace;
	}

	public String getNamespace() {
		return _targetNamespace;
	}
}
