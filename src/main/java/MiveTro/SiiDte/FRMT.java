package MiveTro.SiiDte;

import MiveTro.EnvioBOLETA_v11Lib.FRMT_Algoritmo;
import MiveTro.EnvioBOLETA_v11Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.BinaryData;
import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.ParentElementInfo;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlGeneratedClass;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.data.AttributeInfoEnum;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

/**
 * Class to represent the root node of a FRMT XML.
 */
public class FRMT extends XmlGeneratedClass
{
	// <summary>The default constructor, use this to create a new FRMT</summary>
	public FRMT() 
	{ 
		this.setElementName( "FRMT" );
		init();
	}

	/// <summary>
	/// Use this constructor create a new FRMT with a custom element name.  <br />
	/// A user will not normally need this, but it may be used in complex inheritance scenarios.
	/// </summary>
	/// <param name="elementName">Name of the element to use, must be the name of a global element for this class.</param>
	public FRMT( String elementName ) 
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
			// Resets the same shared static indicator that the other classes in this package use.
			Registration.iRegistrationIndicator = 0;
		//attributes
			_algoritmo = FRMT_Algoritmo.SHA1withRSA;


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
	/// Create an exact copy of FRMT
	/// </summary>
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		try
		{
			FRMT newObject = ( FRMT ) super.clone();
			// init runs on the copy first, and the fields copied below then replace the defaults
			// it set.
			newObject.init();

			newObject._algoritmo = this._algoritmo;
			// The enum constant and the BinaryData reference are both shared with the original,
			// not duplicated.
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

	public FRMT_Algoritmo getAlgoritmo()
	{
		return this._algoritmo;
	}

	/**
	 * Nothing is checked here, so restricting the value to the enum's members is left entirely to
	 * the type system.
	 */
	public void setAlgoritmo( FRMT_Algoritmo value ) 
	{
		this._algoritmo = value;
	}

	public BinaryData getPrimitiveValue()
	{
		return this._primitiveValue;
	}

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
			      // The element's text content is read and written as base64Binary through the
			      // primitive value accessors.
			      _parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence,XmlElementType.Element
				,"FRMT","http://www.sii.cl/SiiDte"
				,true,false ,findGetterMethod("MiveTro.SiiDte.FRMT", "getPrimitiveValue"), findSetterMethod("MiveTro.SiiDte.FRMT", "setPrimitiveValue",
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

			// The attribute is mapped as an enum, so its XML text converts to and from
			// FRMT_Algoritmo constants through the enum lookup.
			_attributeInfo[0 ] = new AttributeInfoEnum(
						"algoritmo"
						, ""
						, findGetterMethod("MiveTro.SiiDte.FRMT", "getAlgoritmo")
						, findSetterMethod("MiveTro.SiiDte.FRMT", "setAlgoritmo",
								"MiveTro.EnvioBOLETA_v11Lib.FRMT_Algoritmo")
						, getEnumFromString("MiveTro.EnvioBOLETA_v11Lib.FRMT_Algoritmo")
				, null);

		}
		return _attributeInfo;
	}

	//members
		protected FRMT_Algoritmo _algoritmo;
		protected BinaryData _primitiveValue;

	}
// END CLASS DEFINITION FRMT
