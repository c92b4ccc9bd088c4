/*
 * Models a fixed-algorithm XML element with no child elements and one attribute, Algorithm. The
 * attribute is always set to one constant string, and setAlgorithm accepts only that same value.
 * Each constructor sets the tag name and then calls init. init resets the Algorithm field and
 * makes sure the static metadata is built. The library's base class drives reading and writing
 * through that metadata, using the getAlgorithm and setAlgorithm methods it finds by reflection.
 */
package MiveTro.ds;

import com.daltenex.ltxmllib12.Conversions;
import com.daltenex.ltxmllib12.XmlGeneratedClass;


public class CanonicalizationMethod extends XmlGeneratedClass
{
	public CanonicalizationMethod()
	{
		setElementName("CanonicalizationMethod");
		init();
	}
	/**
	 * Allows the same type to be written under another tag name, as KeyInfo does when it builds
	 * its children with explicit names.
	 */
	public CanonicalizationMethod(String elementName)
	{
		setElementName(elementName);
		init();
	}
	/**
	 * Called by both constructors and again by clone, so it must only reset instance state and
	 * touch the lazily built static caches.
	 */
	protected void init()
	{
		try{
			// Resets the static Registration.iRegistrationIndicator to 0 every time an instance is
			// initialised or cloned.
			MiveTro.EnvioBOLETA_v11Lib.Registration.iRegistrationIndicator = 0;
			// Stores the default after the Collapse whitespace rule is applied; this stored form
			// is what setAlgorithm later compares against.
			_algorithm = Conversions.convertStringFromString("http://www.w3.org/TR/2001/REC-xml-c14n-20010315", com.daltenex.ltxmllib12.WhitespaceRule.Collapse);
			getClassAttributeInfo();
			getClassElementInfo();
		}
		catch (com.daltenex.ltxmllib12.exceptions.LtException e) {
			e.printStackTrace();
			// Checked failures are printed and rethrown as InternalError, so the constructors and
			// clone need no throws clause for them.
			throw new InternalError();
		}
		catch (Exception ex) {
			ex.printStackTrace();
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
			CanonicalizationMethod newObject = (CanonicalizationMethod)super.clone();
			// super.clone gives a field-by-field copy; init then resets the fields before the
			// current value is copied over, so the copy ends with the original's Algorithm string.
			newObject.init();
			newObject._algorithm = _algorithm; // deep clone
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
	
	public String getAlgorithm() throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		return _algorithm;
	}
	/**
	 * Makes the attribute read-only: it throws LtInvalidStateException when the converted input
	 * differs from the current value, and it never assigns, so an equal value is simply accepted
	 * unchanged.
	 */
	public void setAlgorithm(String value) throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		if (!Conversions.convertStringToString(value).equals(Conversions.convertStringToString(_algorithm)))
		{
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property Algorithm is marked as readonly, can only contain the value 'http://www.w3.org/TR/2001/REC-xml-c14n-20010315'");
		}
	}
	
	
	public String getNamespace()
	{
		return "http://www.w3.org/2000/09/xmldsig#";
	}
	
	public com.daltenex.ltxmllib12.XmlObjectBase getBase()
	{
		return (com.daltenex.ltxmllib12.XmlObjectBase)this;
	}
	
	/**
	 * Events from the base class are ignored.
	 */
	protected void onEvent(com.daltenex.ltxmllib12.XmlObjectBase msgSource, int msgType, Object data) throws com.daltenex.ltxmllib12.exceptions.LtInvalidStateException
	{
		return;
	}
	
	protected String _algorithm;
	
	//
	// Get Static parent element info
	//
	private static com.daltenex.ltxmllib12.ParentElementInfo _parentElementInfo = null;
	/**
	 * Static caches shared by all instances; each is built on first request and reused after that.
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
																,"CanonicalizationMethod" //String _xmlName 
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
			// A zero-length array means the element carries no child elements.
			_elementInfo = new com.daltenex.ltxmllib12.ElementInfo[0];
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
			com.daltenex.ltxmllib12.AttributeInfo[] attributeInfo = new com.daltenex.ltxmllib12.AttributeInfo[1];
			// The getter and setter are found by their names as strings, so renaming either method
			// means updating these strings too.
			attributeInfo[0] = new com.daltenex.ltxmllib12.AttributeInfoPrimitive(
															 "Algorithm" //String _xmlName 
															,""//String _xmlNamespace 
															,findGetterMethod("MiveTro.ds.CanonicalizationMethod", "getAlgorithm") //Method _getMethod 
															,findSetterMethod("MiveTro.ds.CanonicalizationMethod", "setAlgorithm", "java.lang.String") //Method _setMethod 
															,com.daltenex.ltxmllib12.ConversionType.type_String //ConversionType _conversionType 
															,null//String _enumConversionValue 
															,com.daltenex.ltxmllib12.WhitespaceRule.Collapse //WhitespaceRule _whitespaceRule 
															,new com.daltenex.ltxmllib12.PrimitiveRestrictions("","-1","-1","","","","","-1")
															,null//String _defaultValue 
															 );
			// The cache is published only after the array is fully filled, so if a lookup throws,
			// the cache stays null and the next call tries again.
			_attributeInfo = attributeInfo;
		}
		return _attributeInfo;
	}
}
