/*
 * Holds an ordered list of DetalleB items that are read from and written to XML as repeated
 * sibling elements sharing one element name and namespace. Items enter through the add overloads
 * or through fromXml while parsing, and each insertion is followed by fireOnCollectionChange.
 * toXml first calls validateCount with the context and then writes each item in list order.
 */
package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.XmlCollectionBase;
import com.daltenex.ltxmllib12.XmlSerializationContext;
import com.daltenex.ltxmllib12.XmlTextWriter;
import com.daltenex.ltxmllib12.dom.XmlElement;
import com.daltenex.ltxmllib12.exceptions.LtException;

import java.io.IOException;
import java.util.Iterator;

@SuppressWarnings("unchecked")
	public class DetalleBCol extends XmlCollectionBase
    {
    	protected String _targetNamespace;
  
		public DetalleBCol(String elementName, String targetNamespace, int minOccurs, int maxOccurs)
		{
			_targetNamespace = targetNamespace;
			
			setElementName(elementName);
			_minOccurs = minOccurs;
			_maxOccurs = maxOccurs; 
		}

		public DetalleB add( DetalleB newCls) throws LtException
		{
			// Appends the item: passing the current size as the index puts it last, so with three
			// items it lands at index 3.
			return add(_coll.size(), newCls);
		}

		public DetalleB add( int index, DetalleB newCls) throws LtException
		{
			// Renames the supplied item to this collection's element name, so it is written as one
			// of the repeated elements whatever name it was built with.
			setElementName(newCls.getBase(), getElementName());
			_coll.add(index, newCls);

			fireOnCollectionChange();

			return newCls;
		}

		public DetalleB add() throws LtException
		{
			return add(_coll.size());
		}

		public DetalleB add(int index) throws LtException
		{
		     DetalleB newObject = new DetalleB(getElementName());
		     _coll.add(index, newObject);

			fireOnCollectionChange();

			return newObject;
		}
		
		public DetalleB getItem(int index)
		{
			return (DetalleB) _coll.get(index);
		}
		  
		public Object clone() throws CloneNotSupportedException
		{
			try{
				DetalleBCol newObject = (DetalleBCol) super.clone();
				 
				for (Iterator itr = _coll.iterator(); itr.hasNext();)
					newObject._coll.add( ((DetalleB)itr.next()).clone());
	
				return newObject;
			}catch( CloneNotSupportedException e)
			{
				e.printStackTrace();
				throw new InternalError();
			}
		}
		
		
		protected void attributesToXml( XmlTextWriter xmlOut,	XmlSerializationContext context) throws LtException, IOException
	    {
		}
		
		protected void toXml( XmlTextWriter xmlOut,	boolean bRegisterNamespaces,String namespaceUri, XmlSerializationContext context, boolean isOptionalChoice) throws LtException, IOException
		{
			validateCount(context);
							
			for (Iterator itr = _coll.iterator(); itr.hasNext();)
			{
				DetalleB oObj = (DetalleB) itr.next();
				// Each item is written under the collection's target namespace; the namespaceUri
				// argument is not used here.
				toXml(oObj.getBase(), xmlOut, false, this.getTargetNamespace(), context, isOptionalChoice);
			}
		}
		
		protected XmlElement fromXml( XmlElement xmlParent, XmlElement xmlChild, XmlSerializationContext context, boolean isOptionalChoice) throws LtException
		{
			// Consumes consecutive siblings that match both the element name and the namespace,
			// and returns the first one that does not, or null, so the caller can continue parsing
			// from there.
			while (xmlChild != null && CompareElement(context, xmlChild, getElementName(), this._targetNamespace))
			{
				// Each matching element is parsed into a fresh DetalleB, starting from that
				// element's first child element.
				DetalleB newObj = new DetalleB(getElementName());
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
