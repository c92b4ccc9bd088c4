/*
 * Models an element with two mandatory child objects in sequence, KeyValue then X509Data. init
 * creates a default instance of each, built with its tag name. Setters reject null through the
 * base-class check, then rename the child's element to the expected tag before storing it. clone
 * copies each child by calling that child's own clone, so the copy gets separate child objects.
 * The static metadata links each child tag to its getter, setter and class.
 */
package MiveTro.ds;

import com.daltenex.ltxmllib12.XmlGeneratedClass;


public class KeyInfo extends XmlGeneratedClass
{
	public KeyInfo()
	{
		setElementName("KeyInfo");
		init();
	}
	public KeyInfo(String elementName)
	{
		setElementName(elementName);
		init();
	}
	/**
	 * Called by both constructors and by clone; it replaces both child references with new default
	 * objects.
	 */
	protected void init()
	{
		try{
			// Resets the static Registration.iRegistrationIndicator to 0 each time init runs.
			MiveTro.EnvioBOLETA_v11Lib.Registration.iRegistrationIndicator = 0;
			// Passing the tag name explicitly makes each default child write under the tag the
			// metadata expects.
			_keyValue = new KeyValue("KeyValue");
			_x509Data = new X509Data("X509Data");
			getClassAttributeInfo();
			getClassElementInfo();
		}
		catch (com.daltenex.ltxmllib12.exceptions.LtException e) {
			e.printStackTrace();
			throw new InternalError();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			// Failures are printed and turned into InternalError, the same as in the other element
			// types.
			throw new InternalError();
		}
	}
	
	public Object clone() throws CloneNotSupportedException
	{
		try{
			if (false)
			{
				throw (com.daltenex.ltxmllib12.exceptions.LtException) null;
			}
			KeyInfo newObject = (KeyInfo)super.clone();
			// init gives the copy fresh default children, and the steps below overwrite them with
			// clones of the source's children.
			newObject.init();
			// Cleared first so that a null child in the source stays null in the copy, instead of
			// the copy keeping init's default.
			newObject._keyValue = null;
			if (_keyValue != null)
			{
				newObject._keyValue = (MiveTro.ds.KeyValue) _keyValue.clone(); // deep clone
			}
			newObject._x509Data = null;
			if (_x509Data != null)
			{
				// Calls X509Data's own clone, so nested content is copied by that class rather
				// than shared from here.
				newObject._x509Data = (MiveTro.ds.X509Data) _x509Data.clone(); // deep clone
			}
			return newObject;
		}
		catch (java.lang.CloneNotSupportedException e) {
			e.printStackTrace();
			throw new InternalError();
		}
		catch (com.daltenex.ltxmllib12.exceptions.LtException e) {
			e.printStackTrace();
			throw new InternalError();
		}
	}
	
	public String getTargetNamespace()
	{
		return "http://www.w3.org/2000/09/xmldsig#";
	}
	public KeyValue getKeyValue()
	{
		return _keyValue;
	}
	/**
	 * throw_IfPropertyIsNull runs first; the later null test only guards the rename step.
	 */
	public void setKeyValue(KeyValue value) throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		throw_IfPropertyIsNull(value, "KeyValue");
		if (value != null)
		{
			// Renames the supplied object's element to KeyValue, so it is written under the right
			// tag whatever name it was built with.
			setElementName(value.getBase(), "KeyValue");
		}
		_keyValue = value;
	}
	public X509Data getX509Data()
	{
		return _x509Data;
	}
	public void setX509Data(X509Data value) throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		// Same pattern as setKeyValue: check for null, rename the element to X509Data, then store
		// it.
		throw_IfPropertyIsNull(value, "X509Data");
		if (value != null)
		{
			setElementName(value.getBase(), "X509Data");
		}
		_x509Data = value;
	}
	
	
	/**
	 * Returns the same namespace string as getTargetNamespace.
	 */
	public String getNamespace()
	{
		return "http://www.w3.org/2000/09/xmldsig#";
	}
	
	public com.daltenex.ltxmllib12.XmlObjectBase getBase()
	{
		return (com.daltenex.ltxmllib12.XmlObjectBase)this;
	}
	
	protected void onEvent(com.daltenex.ltxmllib12.XmlObjectBase msgSource, int msgType, Object data) throws com.daltenex.ltxmllib12.exceptions.LtInvalidStateException
	{
		return;
	}
	
	/**
	 * The child objects are owned by this instance; clone replaces them and never shares them.
	 */
	protected KeyValue _keyValue;
	protected X509Data _x509Data;
	
	//
	// Get Static parent element info
	//
	private static com.daltenex.ltxmllib12.ParentElementInfo _parentElementInfo = null;
	/**
	 * Static metadata shared across instances and built lazily.
	 */
	private static com.daltenex.ltxmllib12.ElementInfo[] _elementInfo = null;
	private static com.daltenex.ltxmllib12.AttributeInfo[] _attributeInfo = null;
	
	@Override
	protected com.daltenex.ltxmllib12.ParentElementInfo getClassInfo() throws Exception
	{
		if (_parentElementInfo == null)
		{
			_parentElementInfo = new com.daltenex.ltxmllib12.ParentElementInfo(
																 com.daltenex.ltxmllib12.XmlElementGroupType.Sequence //XmlElementGroupType _elementGroupType 
																,com.daltenex.ltxmllib12.XmlElementType.Element //XmlElementType _elementType 
																,"KeyInfo" //String _xmlName 
																,"http://www.w3.org/2000/09/xmldsig#" //String _targetNamespace 
																,true //boolean _isMandatory 
																,false //boolean _isEmptyAndHasNoInnerContent 
																,null //String _xmlNamespace 
																,null //String _prefix 
																,com.daltenex.ltxmllib12.ConversionType.type_None //ConversionType _conversionType 
																,null //String _enumConversionValue 
																,false //boolean _isSelfReferencingType 
																 );		
		}
		return _parentElementInfo;
	}
	
	//
	// Get Static element info
	//
	@Override
	protected com.daltenex.ltxmllib12.ElementInfo[] getClassElementInfo() throws Exception
	{
		if (_elementInfo == null)
		{
			// Slot order fixes the order of the sequence: KeyValue is written before X509Data.
			com.daltenex.ltxmllib12.ElementInfo[] elementInfo = new com.daltenex.ltxmllib12.ElementInfo[2];
			// Class.forName loads the child type by name; if it fails, the exception escapes, the
			// cache stays null, and init turns it into InternalError.
			elementInfo[0] = new com.daltenex.ltxmllib12.data.ElementInfoSeqClsMnd(
															 "KeyValue" //String _xmlName 
															,"http://www.w3.org/2000/09/xmldsig#" //String _xmlNamespace 
															,findGetterMethod("MiveTro.ds.KeyInfo", "getKeyValue") //Method _getMethod 
															,findSetterMethod("MiveTro.ds.KeyInfo", "setKeyValue", "MiveTro.ds.KeyValue") //Method _setMethod 
															,com.daltenex.ltxmllib12.XmlElementType.Element //XmlElementType _elementType 
															,Class.forName("MiveTro.ds.KeyValue") //Class _collectionClass 
															,false //boolean _isArrayList 
															);
			// Differs from the KeyValue entry only in its names, its class, and the isArrayList
			// flag, which is true here.
			elementInfo[1] = new com.daltenex.ltxmllib12.data.ElementInfoSeqClsMnd(
															 "X509Data" //String _xmlName 
															,"http://www.w3.org/2000/09/xmldsig#" //String _xmlNamespace 
															,findGetterMethod("MiveTro.ds.KeyInfo", "getX509Data") //Method _getMethod 
															,findSetterMethod("MiveTro.ds.KeyInfo", "setX509Data", "MiveTro.ds.X509Data") //Method _setMethod 
															,com.daltenex.ltxmllib12.XmlElementType.Element //XmlElementType _elementType 
															,Class.forName("MiveTro.ds.X509Data") //Class _collectionClass 
															,true //boolean _isArrayList 
															);
			_elementInfo = elementInfo;
		}
		return _elementInfo;
	}
	//
	// Get Static attribute info
	//
	@Override
	protected com.daltenex.ltxmllib12.AttributeInfo[] getClassAttributeInfo() throws Exception
	{
		if (_attributeInfo == null)
		{
			// Zero-length: the element has no attributes.
			_attributeInfo = new com.daltenex.ltxmllib12.AttributeInfo[0];
		}
		return _attributeInfo;
	}
}
