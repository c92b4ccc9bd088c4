package ElsaNia.LibroGuia.SiiDte;

import ElsaNia.LibroGuia_v10Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.AttributeInfoPrimitive;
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
import com.daltenex.ltxmllib12.data.ElementInfoSeqClsMnd;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

import java.math.BigDecimal;

/**
 * Root type: holds a fixed version attribute and one mandatory EnvioLibro element.
 */
public class LibroGuia extends XmlGeneratedClass
{
	// ***************
	// version attribute
	protected java.math.BigDecimal _version;
	// ***************
	// EnvioLibro element
	protected EnvioLibro _envioLibro;
	// ***************
	// meta data
	private static ParentElementInfo _parentElementInfo = null;
	private static volatile ElementInfo[] _elementInfo = null;
	private static AttributeInfo[] _attributeInfo = null;
	//----------------------------------------------------------------------------------
	// This is the complex type used as the root node. 
	//----------------------------------------------------------------------------------
	/**
	* Constructor. Initialise to an empty state.
	*/
	public LibroGuia()
	{
		super();
		setElementName("LibroGuia");
		init();
	}
	/**
	* Constructor. Initialise with an elements name
	*/
	public LibroGuia(String elementName)
	{
		super();
		setElementName(elementName);
		init();
	}

	// initialise the members to defaults
	protected void init()
	{
		try
		{
			// Every constructor and clone passes through here, so this flag is reset on each new
			// instance.
			Registration.iRegistrationIndicator = 0;

			// The version is fixed at "1.0"; setVersion only accepts this same value.
			_version = Conversions.convertDecimalFromString("1.0", WhitespaceRule.Collapse);

			_envioLibro = new EnvioLibro("EnvioLibro");

			// Builds the shared static metadata on first use, so setters that index into it work
			// from the first instance on.
			getClassAttributeInfo();
			getClassElementInfo();
		}
		catch (LtException e)
		{
			// a programming bug
			e.printStackTrace();
			throw (java.lang.InternalError) new java.lang.InternalError();
		}
		catch (Exception e)
		{
			// a programming bug
			e.printStackTrace();
			throw (java.lang.InternalError) new java.lang.InternalError();
		}
	}
	/**
	* Clone this class
	*/
	public Object clone() throws CloneNotSupportedException
	{
		try
		{
			// Never runs; it only lets the LtException catch below compile.
			if (false)
			{
				throw (LtException) null;
			}
			// create a shallow copy 
			LibroGuia copy = (LibroGuia) super.clone();

			// initialise the copy (we may be a derived type)
			copy.init();

			// copy the properties
			copy._version = new BigDecimal(this._version.toString());

			copy._envioLibro = null;

			// EnvioLibro is cloned deeply; a null stays null.
			if (_envioLibro != null) copy._envioLibro = (EnvioLibro) this._envioLibro.clone();
	
			// return the clone
			return copy;
		}
		catch (CloneNotSupportedException e)
		{
			e.printStackTrace();
			throw (java.lang.InternalError) new java.lang.InternalError();
		}
		catch (LtException e)
		{
			// a programming bug
			e.printStackTrace();
			throw (java.lang.InternalError) new java.lang.InternalError();
		}
	}

	/*
	* Get the target namespace for this class
	*/
	public String getTargetNamespace()
	{
		return "http://www.sii.cl/SiiDte";
	}

	// *********************
	//  Property -- version
	// *********************

	/*
	Get the value of the property
	*/
	public java.math.BigDecimal getVersion() throws LtException
	{ 
		return _version;
	}
	/*
	Set the value of the property
	*/
	public void setVersion(java.math.BigDecimal value) throws LtException
	{ 
		// check restrictions

		if(!Conversions.convertDecimalToString(value).equals(Conversions.convertDecimalToString(_version)))
			throw new LtInvalidStateException("The Property version is marked as readonly, can only contain the value '1.0'");


	}

	// **************************	
	// Property -- EnvioLibro
	// **************************

	/*
	Get the value of the property
	*/
	public EnvioLibro getEnvioLibro() 
	{
		return _envioLibro;
	}
	/*
	Set the value of the property
	*/
	public void setEnvioLibro(EnvioLibro value) throws LtException
	{
		// check if mandatory 
		throw_IfPropertyIsNull(value, "EnvioLibro");

		// must do this to rename it if it has come from a collection or was created independently
		if(value != null)
		{
			// The element name is forced to "EnvioLibro", since an object taken from a collection
			// or built with another name would otherwise serialise under the wrong tag.
			setElementName(value.getBase(), "EnvioLibro");
		}
		_envioLibro = value;
	}

	/*
	* Get the namespace for this class
	*/
	public String getNamespace()
	{
		return "http://www.sii.cl/SiiDte";
	}

	public XmlObjectBase getBase()
	{
		return this;
	}

	/**
	* Crud events. Intercept so you can modify
	*/
	protected void onEvent(XmlObjectBase obj, int eventType, Object data) throws LtInvalidStateException
	{
	}

	/**
	* Get the element info
	*/
	protected ParentElementInfo getClassInfo() throws Exception
	{
		// create the element information just once
		if (null == _parentElementInfo)
		{

			// Static and built lazily without locking, so it is shared by all instances;
			// concurrent first calls may each build it.
			_parentElementInfo = new ParentElementInfo( 
				XmlElementGroupType.Sequence,
				XmlElementType.Element, 
				"LibroGuia",
				"http://www.sii.cl/SiiDte",
				true,
				false,
				null,
				null,
				ConversionType.type_None,
				null,
				false);
		}
		return _parentElementInfo;
	}

	/**
	* Get the meta data describing the elements
	*/
	protected ElementInfo[] getClassElementInfo()throws Exception
	{
		if (null == _elementInfo)
		{
			ElementInfo[] elementInfo = new ElementInfo[1];
			int cnt = 0;

			// EnvioLibro element
			elementInfo[cnt++] = new ElementInfoSeqClsMnd(
				"EnvioLibro",
				"http://www.sii.cl/SiiDte",
				findGetterMethod("ElsaNia.LibroGuia.SiiDte.LibroGuia", "getEnvioLibro"),
				findSetterMethod("ElsaNia.LibroGuia.SiiDte.LibroGuia", "setEnvioLibro", "ElsaNia.LibroGuia.SiiDte.EnvioLibro"),
				XmlElementType.Element, 
				Class.forName("ElsaNia.LibroGuia.SiiDte.EnvioLibro"),
				false);
			_elementInfo = elementInfo;

		}
		return _elementInfo;
	}

	/**
	* Get the meta data describing the elements attribute
	*/
	protected AttributeInfo[] getClassAttributeInfo() throws Exception
	{
		if (null == _attributeInfo)
		{
			_attributeInfo = new AttributeInfo[1];
			int cnt = 0;

			// version attribute
			_attributeInfo[cnt++] = new AttributeInfoPrimitive(
				"version",
				"",
				findGetterMethod("ElsaNia.LibroGuia.SiiDte.LibroGuia", "getVersion"),
				findSetterMethod("ElsaNia.LibroGuia.SiiDte.LibroGuia", "setVersion", "java.math.BigDecimal"),

				ConversionType.type_Decimal,
				null,
				WhitespaceRule.Collapse,
				new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1"),
				null);

		}
		return _attributeInfo;
	}
}
