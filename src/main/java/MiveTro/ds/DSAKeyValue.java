/*
 * Models an element with four mandatory child elements, P, Q, G and Y, in that sequence, each
 * holding base64 binary data. init starts every value as empty BinaryData and builds the static
 * metadata. Each setter validates its value against the metadata entry at the matching index
 * before storing it. The library reads and writes the children through the getters and setters
 * named in that metadata. clone gives the copy its own BinaryData objects.
 */
package MiveTro.ds;

import com.daltenex.ltxmllib12.BinaryData;
import com.daltenex.ltxmllib12.XmlGeneratedClass;


public class DSAKeyValue extends XmlGeneratedClass
{
	public DSAKeyValue()
	{
		setElementName("DSAKeyValue");
		init();
	}
	public DSAKeyValue(String elementName)
	{
		setElementName(elementName);
		init();
	}
	/**
	 * After init the four values are empty BinaryData objects, not null, so the getters return a
	 * usable object on a fresh instance.
	 */
	protected void init()
	{
		try{
			// Resets the static Registration.iRegistrationIndicator to 0 on every construction and
			// clone.
			MiveTro.EnvioBOLETA_v11Lib.Registration.iRegistrationIndicator = 0;
			_p = BinaryData.getEmpty();
			_q = BinaryData.getEmpty();
			_g = BinaryData.getEmpty();
			_y = BinaryData.getEmpty();
			getClassAttributeInfo();
			// This must run before any setter is called, because each setter indexes into
			// _elementInfo directly.
			getClassElementInfo();
		}
		catch (com.daltenex.ltxmllib12.exceptions.LtException e) {
			e.printStackTrace();
			throw new InternalError();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			// Every failure inside init turns into InternalError after its stack trace is printed.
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
			DSAKeyValue newObject = (DSAKeyValue)super.clone();
			// init replaces the shallow-copied references with fresh empty values; the lines below
			// then build new BinaryData objects from the original's values, so the clone and the
			// source do not hold the same references.
			newObject.init();
			newObject._p = new BinaryData(_p);
			newObject._q = new BinaryData(_q);
			newObject._g = new BinaryData(_g);
			newObject._y = new BinaryData(_y);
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
	public com.daltenex.ltxmllib12.BinaryData getP() throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		return _p;
	}
	/**
	 * Index 0 matches the P entry in getClassElementInfo; if checkRestriction throws, _p keeps its
	 * old value.
	 */
	public void setP(com.daltenex.ltxmllib12.BinaryData value) throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		_elementInfo[0].checkRestriction(value);
		_p = value;
	}
	public com.daltenex.ltxmllib12.BinaryData getQ() throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		return _q;
	}
	/**
	 * Index 1 is the Q entry, so the array order and these indexes must change together.
	 */
	public void setQ(com.daltenex.ltxmllib12.BinaryData value) throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		_elementInfo[1].checkRestriction(value);
		_q = value;
	}
	public com.daltenex.ltxmllib12.BinaryData getG() throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		return _g;
	}
	/**
	 * Index 2 is the G entry; validation runs before the assignment.
	 */
	public void setG(com.daltenex.ltxmllib12.BinaryData value) throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		_elementInfo[2].checkRestriction(value);
		_g = value;
	}
	public com.daltenex.ltxmllib12.BinaryData getY() throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		return _y;
	}
	/**
	 * Index 3 is the Y entry, the last of the four in the sequence.
	 */
	public void setY(com.daltenex.ltxmllib12.BinaryData value) throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		_elementInfo[3].checkRestriction(value);
		_y = value;
	}
	
	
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
	 * One field per child element, in sequence order P, Q, G, Y; the metadata reaches them only
	 * through the getters and setters.
	 */
	protected com.daltenex.ltxmllib12.BinaryData _p;
	protected com.daltenex.ltxmllib12.BinaryData _q;
	protected com.daltenex.ltxmllib12.BinaryData _g;
	protected com.daltenex.ltxmllib12.BinaryData _y;
	
	//
	// Get Static parent element info
	//
	private static com.daltenex.ltxmllib12.ParentElementInfo _parentElementInfo = null;
	/**
	 * Static metadata shared by all DSAKeyValue instances and filled lazily on first use.
	 */
	private static com.daltenex.ltxmllib12.ElementInfo[] _elementInfo = null;
	private static com.daltenex.ltxmllib12.AttributeInfo[] _attributeInfo = null;
	
	@Override
	protected com.daltenex.ltxmllib12.ParentElementInfo getClassInfo() throws Exception
	{
		// Built once and then reused; every later call returns the same object.
		if (_parentElementInfo == null)
		{
			_parentElementInfo = new com.daltenex.ltxmllib12.ParentElementInfo(
																 com.daltenex.ltxmllib12.XmlElementGroupType.Sequence //XmlElementGroupType _elementGroupType 
																,com.daltenex.ltxmllib12.XmlElementType.Element //XmlElementType _elementType 
																,"DSAKeyValue" //String _xmlName 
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
			// The four slots are filled into a local array and stored in the static field only at
			// the end, so a failed reflective lookup leaves the cache unset and the next call
			// retries.
			com.daltenex.ltxmllib12.ElementInfo[] elementInfo = new com.daltenex.ltxmllib12.ElementInfo[4];
			// Each entry ties a child tag in the namespace to its getter and setter, with base64
			// binary conversion and the Collapse whitespace rule; the other three entries differ
			// only in name and accessors.
			elementInfo[0] = new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd(
															 "P" //String _xmlName 
															,"http://www.w3.org/2000/09/xmldsig#" //String _xmlNamespace 
															,findGetterMethod("MiveTro.ds.DSAKeyValue", "getP") //Method _getMethod 
															,findSetterMethod("MiveTro.ds.DSAKeyValue", "setP", "com.daltenex.ltxmllib12.BinaryData") //Method _setMethod 
															,null //ElementInfoAdditionalOps _elementInfoAdditionalOps 
															,null //Object _defaultValue 
															,com.daltenex.ltxmllib12.ConversionType.type_Base64Binary //ConversionType _xmlType 
															,null // Class _conversionClass 
															,com.daltenex.ltxmllib12.WhitespaceRule.Collapse //WhitespaceRule _whitespaceRule 
															,new com.daltenex.ltxmllib12.PrimitiveRestrictions("","-1","-1","","","","","-1")
															 );
			elementInfo[1] = new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd(
															 "Q" //String _xmlName 
															,"http://www.w3.org/2000/09/xmldsig#" //String _xmlNamespace 
															,findGetterMethod("MiveTro.ds.DSAKeyValue", "getQ") //Method _getMethod 
															,findSetterMethod("MiveTro.ds.DSAKeyValue", "setQ", "com.daltenex.ltxmllib12.BinaryData") //Method _setMethod 
															,null //ElementInfoAdditionalOps _elementInfoAdditionalOps 
															,null //Object _defaultValue 
															,com.daltenex.ltxmllib12.ConversionType.type_Base64Binary //ConversionType _xmlType 
															,null // Class _conversionClass 
															,com.daltenex.ltxmllib12.WhitespaceRule.Collapse //WhitespaceRule _whitespaceRule 
															,new com.daltenex.ltxmllib12.PrimitiveRestrictions("","-1","-1","","","","","-1")
															 );
			elementInfo[2] = new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd(
															 "G" //String _xmlName 
															,"http://www.w3.org/2000/09/xmldsig#" //String _xmlNamespace 
															,findGetterMethod("MiveTro.ds.DSAKeyValue", "getG") //Method _getMethod 
															,findSetterMethod("MiveTro.ds.DSAKeyValue", "setG", "com.daltenex.ltxmllib12.BinaryData") //Method _setMethod 
															,null //ElementInfoAdditionalOps _elementInfoAdditionalOps 
															,null //Object _defaultValue 
															,com.daltenex.ltxmllib12.ConversionType.type_Base64Binary //ConversionType _xmlType 
															,null // Class _conversionClass 
															,com.daltenex.ltxmllib12.WhitespaceRule.Collapse //WhitespaceRule _whitespaceRule 
															,new com.daltenex.ltxmllib12.PrimitiveRestrictions("","-1","-1","","","","","-1")
															 );
			// The last slot; adding a child would mean growing the array, adding an entry and
			// giving its setter the new index.
			elementInfo[3] = new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd(
															 "Y" //String _xmlName 
															,"http://www.w3.org/2000/09/xmldsig#" //String _xmlNamespace 
															,findGetterMethod("MiveTro.ds.DSAKeyValue", "getY") //Method _getMethod 
															,findSetterMethod("MiveTro.ds.DSAKeyValue", "setY", "com.daltenex.ltxmllib12.BinaryData") //Method _setMethod 
															,null //ElementInfoAdditionalOps _elementInfoAdditionalOps 
															,null //Object _defaultValue 
															,com.daltenex.ltxmllib12.ConversionType.type_Base64Binary //ConversionType _xmlType 
															,null // Class _conversionClass 
															,com.daltenex.ltxmllib12.WhitespaceRule.Collapse //WhitespaceRule _whitespaceRule 
															,new com.daltenex.ltxmllib12.PrimitiveRestrictions("","-1","-1","","","","","-1")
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
			// A zero-length array means the element has no attributes.
			_attributeInfo = new com.daltenex.ltxmllib12.AttributeInfo[0];
		}
		return _attributeInfo;
	}
}
