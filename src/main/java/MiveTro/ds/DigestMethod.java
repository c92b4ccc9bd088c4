/*
 * Models a fixed-algorithm XML element with the same layout as CanonicalizationMethod but a
 * different constant for its Algorithm attribute. init sets the attribute to that constant and
 * builds the static metadata. setAlgorithm accepts only a value equal to the current one and
 * throws for anything else. The element has no child elements, and reflection links the single
 * attribute to its getter and setter.
 */
package MiveTro.ds;

import com.daltenex.ltxmllib12.Conversions;
import com.daltenex.ltxmllib12.XmlGeneratedClass;


public class DigestMethod extends XmlGeneratedClass
{
	public DigestMethod()
	{
		setElementName("DigestMethod");
		init();
	}
	public DigestMethod(String elementName)
	{
		setElementName(elementName);
		init();
	}
	/**
	 * Shared by both constructors and by clone; it resets the Algorithm field and ensures the
	 * static caches exist.
	 */
	protected void init()
	{
		try{
			// Resets the static Registration.iRegistrationIndicator to 0 on each initialisation.
			MiveTro.EnvioBOLETA_v11Lib.Registration.iRegistrationIndicator = 0;
			// The default passes through the Collapse whitespace rule before it is stored; it is
			// the only value setAlgorithm accepts.
			_algorithm = Conversions.convertStringFromString("http://www.w3.org/2000/09/xmldsig#sha1", com.daltenex.ltxmllib12.WhitespaceRule.Collapse);
			getClassAttributeInfo();
			getClassElementInfo();
		}
		catch (com.daltenex.ltxmllib12.exceptions.LtException e) {
			e.printStackTrace();
			throw new InternalError();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			// Any failure here becomes InternalError after its stack trace is printed.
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
			DigestMethod newObject = (DigestMethod)super.clone();
			// Resets the copy's field, then the next line copies the source's string reference;
			// Java strings are immutable, so sharing it is harmless.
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
	 * Works as a read-only guard: a different value throws LtInvalidStateException, and an equal
	 * value leaves _algorithm untouched.
	 */
	public void setAlgorithm(String value) throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		if (!Conversions.convertStringToString(value).equals(Conversions.convertStringToString(_algorithm)))
		{
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property Algorithm is marked as readonly, can only contain the value 'http://www.w3.org/2000/09/xmldsig#sha1'");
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
	 * Incoming events are ignored.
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
	 * Static caches, created on first request and shared by every instance.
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
																,"DigestMethod" //String _xmlName 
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
			// Zero-length: the element has no child elements.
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
			// The only attribute; its accessors are found by string names, so these strings must
			// follow any rename.
			attributeInfo[0] = new com.daltenex.ltxmllib12.AttributeInfoPrimitive(
															 "Algorithm" //String _xmlName 
															,""//String _xmlNamespace 
															,findGetterMethod("MiveTro.ds.DigestMethod", "getAlgorithm") //Method _getMethod 
															,findSetterMethod("MiveTro.ds.DigestMethod", "setAlgorithm", "java.lang.String") //Method _setMethod 
															,com.daltenex.ltxmllib12.ConversionType.type_String //ConversionType _conversionType 
															,null//String _enumConversionValue 
															,com.daltenex.ltxmllib12.WhitespaceRule.Collapse //WhitespaceRule _whitespaceRule 
															,new com.daltenex.ltxmllib12.PrimitiveRestrictions("","-1","-1","","","","","-1")
															,null//String _defaultValue 
															 );
			// Stored only once fully built, so an exception part way through leaves the cache null
			// and the next call retries.
			_attributeInfo = attributeInfo;
		}
		return _attributeInfo;
	}
}
