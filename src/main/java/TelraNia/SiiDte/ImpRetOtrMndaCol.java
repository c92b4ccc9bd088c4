package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.XmlCollectionBase;
import com.daltenex.ltxmllib12.XmlSerializationContext;
import com.daltenex.ltxmllib12.XmlTextWriter;
import com.daltenex.ltxmllib12.dom.XmlElement;
import com.daltenex.ltxmllib12.exceptions.LtException;

import java.io.IOException;
import java.util.Iterator;

@SuppressWarnings("serial")
public class ImpRetOtrMndaCol extends XmlCollectionBase{


	protected String _targetNamespace;

	public ImpRetOtrMndaCol( String strElementName,  String targetNamespace,int nMinOccurs, int nMaxOccurs) {
		
		this._targetNamespace = targetNamespace;
		setElementName(strElementName);
		this._minOccurs = nMinOccurs;
		this._maxOccurs = nMaxOccurs;
	}
	
	public  ImpRetOtrMnda add(ImpRetOtrMnda newCls) throws LtException
	{
		// Appending is done as an insert at the current size, so both overloads share one path.
		return add(_coll.size(), newCls);
	}

	public  ImpRetOtrMnda add(int nIndex, ImpRetOtrMnda  newCls) throws LtException
	{
		//Set the Element Name for the new object
		setElementName(newCls.getBase(), this.getElementName());
		_coll.add(nIndex, newCls);
		fireOnCollectionChange();
		return newCls;
	}
	
	public  ImpRetOtrMnda add() throws LtException
	{
		return add(_coll.size());
	}	
	public  ImpRetOtrMnda add(int nIndex) throws LtException
	{
		// The new object is created with this collection's element name, so it needs no renaming.
		ImpRetOtrMnda newObject = new ImpRetOtrMnda(getElementName());
		_coll.add(nIndex, newObject);
		fireOnCollectionChange();
		return newObject;
	}

	public ImpRetOtrMnda getItem(int nIndex)
	{
		return (ImpRetOtrMnda)_coll.get(nIndex);
	}
	
	public Object  clone() throws CloneNotSupportedException
	{
		try
		{
		ImpRetOtrMndaCol newObject = (ImpRetOtrMndaCol) super.clone();
	        
		//add a new item to the new collection for each item in this item 
		for(Iterator itr = _coll.iterator(); itr.hasNext();)
		{
			newObject._coll.add(((ImpRetOtrMnda)itr.next()).clone());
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
	
	protected void toXml(XmlTextWriter xmlOut, boolean bRegisterNamespaces,  String strRuntimeAlsoKnownAs, XmlSerializationContext context, boolean isOptionalChoice) throws LtException, IOException 
	{
		// The occurrence limits are checked before anything is written, so a collection that
		// breaks them writes no items.
		validateCount(context);
		//for each item in the collection write the item
		for(Iterator itr = _coll.iterator(); itr.hasNext();)
		{
			ImpRetOtrMnda oObj = (ImpRetOtrMnda)itr.next();
			// Each item is written as a full child element in this collection's namespace, not as
			// plain text.
			toXml(oObj.getBase(), xmlOut, false, getTargetNamespace(), context, isOptionalChoice);
		}
	}
	
	
	protected XmlElement fromXml(XmlElement xmlParent, XmlElement xmlChild, XmlSerializationContext context, boolean isOptionalChoice) throws LtException 
	{
		
		//we will loop while xmlChild is valid. Termination occurs when xmlChild is null or 
		//when the element does not match
		while(xmlChild != null &&  CompareElement(context, xmlChild, getElementName(), _targetNamespace))
		{
				//Create a new item in this collection
				ImpRetOtrMnda newObj = new ImpRetOtrMnda(getElementName());
				
				//populate the new class from the xml
				fromXml(newObj.getBase(), xmlChild, xmlChild.getFirstChildElement(), context);
			
				//add the item to the collection
				_coll.add(newObj);
				fireOnCollectionChange();
				
			// Moves on to the next sibling. The first sibling that does not match, or null, is
			// returned to the caller to continue parsing.
			xmlChild =  xmlChild.getNextSiblingElement();
				
		}
		
		//we return the current xml element. The next xml element as yet unread needs to be processed by the
		//caller.
		return xmlChild;
	}

	public String getTargetNamespace() {
		return _targetNamespace;
	}

	public String getNamespace() {
		return _targetNamespace;
	}
}
