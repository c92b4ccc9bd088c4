package MiveTro.SiiDte;

import MiveTro.EnvioBOLETA_v11Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.AttributeInfoPrimitive;
import com.daltenex.ltxmllib12.BinaryData;
import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.Conversions;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.ParentElementInfo;
import com.daltenex.ltxmllib12.PrimitiveRestrictions;
import com.daltenex.ltxmllib12.WhitespaceRule;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlGeneratedClass;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

/**
 * Class to represent the root node of a FRMA XML.
 */
public class FRMA extends XmlGeneratedClass
{
	// <summary>The default constructor, use this to create a new FRMA</summary>
	public FRMA() 
	{ 
		this.setElementName( "FRMA" );
		init();
	}

	/// <summary>
	/// Use this constructor create a new FRMA with a custom element name.  <br />
	/// A user will not normally need this, but it may be used in complex inheritance scenarios.
	/// </summary>
	/// <param name="elementName">Name of the element to use, must be the name of a global element for this class.</param>
	public FRMA( String elementName ) 
	{ 
		this.setElementName( elementName );
		init();
	}

	/// <summary>
	/// initialise this object, default all the objects properties to their default values
	/// </summary>
	protected void init()
	{
		try
		{
			// Like every init in this package, this resets the shared static indicator.
			Registration.iRegistrationIndicator = 0;
		//attributes
			_algoritmo = Conversions.convertStringFromString("SHA1withRSA", com.daltenex.ltxmllib12.WhitespaceRule.Collapse);


		//primitive - default to empty
			_primitiveValue = BinaryData.getEmpty();

			getClassAttributeInfo();
			getClassElementInfo();
		}
		catch( LtException e )
		{
			e.printStackTrace();
			throw new InternalError();
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
			throw new InternalError();
		}

		
	}

	/// <summary>
	/// Create an exact copy of FRMA
	/// </summary>
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		try
		{
			FRMA newObject = ( FRMA ) super.clone();
			// init runs on the copy before the fields are assigned, so the assignments below win
			// over the defaults it sets.
			newObject.init();

			newObject._algoritmo = this._algoritmo;
			// The BinaryData reference is shared between original and copy rather than duplicated,
			// so changing its contents is seen through both objects.
			newObject._primitiveValue = this._primitiveValue;

			return newObject;
		}
		catch( CloneNotSupportedException e )
		{
			e.printStackTrace();
			throw new InternalError();
		}
	}

	public String getTargetNamespace()
	{
		return "http://www.sii.cl/SiiDte";
	}

	public String getAlgoritmo() throws LtException
	{
		return this._algoritmo;
	}

	/// <summary>The algoritmo is readonly; only the value 'SHA1withRSA' is accepted</summary>
	public void setAlgoritmo( String value ) throws LtException
	{
		// This check compares exact strings, so a different case or extra spaces around the value
		// are rejected; a null value fails inside the conversion or the comparison instead.
		if( !Conversions.convertStringToString(value).equals(Conversions.convertStringToString(this._algoritmo)) )
			throw new LtInvalidStateException( "The Property algoritmo is marked as readonly, can only contain the value 'SHA1withRSA'");
	}

	public BinaryData getPrimitiveValue()
	{
		return this._primitiveValue;
	}

	/**
	 * There is no null check, so null can be stored here in place of the empty default.
	 */
	public void setPrimitiveValue( BinaryData value ) 
	{
		this._primitiveValue = value;
	}


	
	public String getNamespace()
	{
		return "http://www.sii.cl/SiiDte";
	}

	/// <summary>
	/// Get the XmlObject that is the root of this object
	/// </summary>
	/// <returns>This XmlObject as a base</returns>
	public XmlObjectBase getBase() 
	{
		return (XmlObjectBase) this;
	}

	@Override
	protected void onEvent(XmlObjectBase msgSource, int msgType, Object data)
			throws LtInvalidStateException {
	}

	private static ParentElementInfo _parentElementInfo = null;
	private static ElementInfo[] _elementInfo = null;
	private static AttributeInfo[] _attributeInfo = null;

	/// <summary>
	/// Use this method to get a data structure containing information about the class.
	/// </summary>
	/// <returns>A data structure containing information about the class</returns>
	protected ParentElementInfo getClassInfo() throws Exception
	{
		if (_parentElementInfo == null)
		{
			      // The element's text content is bound to getPrimitiveValue and setPrimitiveValue
			      // and encoded as base64Binary; the element has no child elements.
			      _parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence,XmlElementType.Element
				,"FRMA","http://www.sii.cl/SiiDte"
				,true,false ,findGetterMethod("MiveTro.SiiDte.FRMA", "getPrimitiveValue"), findSetterMethod("MiveTro.SiiDte.FRMA", "setPrimitiveValue",
								"com.daltenex.ltxmllib12.BinaryData"),com.daltenex.ltxmllib12.ConversionType.type_Base64Binary,null,false);
		}

		return _parentElementInfo;
	}

	/// <summary>
	/// Use this method to get a data structure containing information about the sub elements of the class.
	/// </summary>
	/// <returns>An array containing information about each sub element</returns>
	protected ElementInfo[] getClassElementInfo() throws Exception
	{
		if (_elementInfo == null)
		{
			      // A zero-length array rather than null, so the cache check above sees it as
			      // already built.
			      _elementInfo = new ElementInfo[0];
		}

		return _elementInfo;
	}

	/// <summary>
	/// Use this method to get a data structure containing information about the attributes of the class.
	/// </summary>
	/// <returns>An array containing information about each attribute</returns>
	protected AttributeInfo[] getClassAttributeInfo() throws Exception
	{
		if (_attributeInfo == null)
		{
			      _attributeInfo = new AttributeInfo[1];

			_attributeInfo[0 ] = new AttributeInfoPrimitive(
						"algoritmo"
						, ""
						, findGetterMethod("MiveTro.SiiDte.FRMA", "getAlgoritmo")
						, findSetterMethod("MiveTro.SiiDte.FRMA", "setAlgoritmo",
								"java.lang.String")
						, ConversionType.type_String
				, null, WhitespaceRule.Preserve
				,new PrimitiveRestrictions("","-1","-1","","","","","-1")
				,null);

		}
		return _attributeInfo;
	}

	//members
		protected String _algoritmo;
		protected BinaryData _primitiveValue;

	}
// END CLASS DEFINITION FRMA
