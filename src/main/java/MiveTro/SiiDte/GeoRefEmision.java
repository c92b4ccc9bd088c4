package MiveTro.SiiDte;

import MiveTro.EnvioBOLETA_v11Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.ParentElementInfo;
import com.daltenex.ltxmllib12.PrimitiveRestrictions;
import com.daltenex.ltxmllib12.WhitespaceRule;
import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlGeneratedClass;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

import java.math.BigInteger;

/**
 * Class to represent a GeoRefEmision XML element.
 */
public class GeoRefEmision extends XmlGeneratedClass
{
	// <summary>The default constructor, use this to create a new GeoRefEmision</summary>
	public GeoRefEmision() 
	{ 
		this.setElementName( "GeoRefEmision" );
		init();
	}

	/// <summary>
	/// Use this constructor create a new GeoRefEmision with a custom element name.  <br />
	/// A user will not normally need this, but it may be used in complex inheritance scenarios.
	/// </summary>
	/// <param name="elementName">Name of the element to use, must be the name of a global element for this class.</param>
	public GeoRefEmision( String elementName ) 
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
			// Resets the shared static indicator, as every init in this package does.
			Registration.iRegistrationIndicator = 0;
		
		//elements
			_latitudEmision  = "";
			_longitudEmision  = "";
			// The default of zero is below the 1 to 9 range declared for SistemaReferencia, so a
			// new object breaks that rule until its setter is called.
			_sistemaReferencia  = BigInteger.ZERO;


			getClassAttributeInfo();
			// Must run before any setter is called, because the setters index into the
			// _elementInfo array that this call fills in.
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
	/// Create an exact copy of GeoRefEmision
	/// </summary>
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		try
		{
			GeoRefEmision newObject = ( GeoRefEmision ) super.clone();
			newObject.init();

			newObject._latitudEmision = this._latitudEmision;
			newObject._longitudEmision = this._longitudEmision;
			// Copies through the string form into a separate BigInteger; a null _sistemaReferencia
			// would throw a NullPointerException here.
			newObject._sistemaReferencia = new java.math.BigInteger(this._sistemaReferencia.toString());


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

	public String getLatitudEmision() throws LtException
	{
		return this._latitudEmision;
	}

	public void setLatitudEmision( String value )  throws LtException
	{
		// The whitespace rule is applied before the restriction check, so the check sees the
		// string exactly as it will be stored.
		value = WhitespaceUtils.preserve( value );
		// Checked against entry 0, which allows at most 30 characters; a longer value throws and
		// the old value is kept.
		this._elementInfo[0].checkRestriction(value);
		this._latitudEmision = value;
	}

	public String getLongitudEmision() throws LtException
	{
		return this._longitudEmision;
	}

	public void setLongitudEmision( String value )  throws LtException
	{
		value = WhitespaceUtils.preserve( value );
		// Index 1 holds the LongitudEmision rules, the same 30 character maximum as for latitude.
		this._elementInfo[1].checkRestriction(value);
		this._longitudEmision = value;
	}

	public java.math.BigInteger getSistemaReferencia() throws LtException
	{
		return this._sistemaReferencia;
	}

	public void setSistemaReferencia( java.math.BigInteger value )  throws LtException
	{
		// Checked against entry 2, which allows 1 to 9 inclusive, so 0 or 10 throws and the field
		// is left unchanged.
		this._elementInfo[2].checkRestriction(value);
		this._sistemaReferencia = value;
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
	private static volatile ElementInfo[] _elementInfo = null;
	private static AttributeInfo[] _attributeInfo = null;

	/// <summary>
	/// Use this method to get a data structure containing information about the class.
	/// </summary>
	/// <returns>A data structure containing information about the class</returns>
	protected ParentElementInfo getClassInfo() throws Exception
	{
		if (_parentElementInfo == null)
		{
			      _parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence,XmlElementType.Element
				,"GeoRefEmision","http://www.sii.cl/SiiDte"
				,true,false ,null
				, null,com.daltenex.ltxmllib12.ConversionType.type_None,null,false);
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
			      ElementInfo[] elementInfo = new ElementInfo[3];

			// The array index is the position in the sequence, and the setters above depend on it:
			// 0 latitude, 1 longitude, 2 reference system.
			elementInfo[0] = new ElementInfoSeqPrimMnd( "LatitudEmision", "http://www.sii.cl/SiiDte"
				,findGetterMethod("MiveTro.SiiDte.GeoRefEmision"
					,"getLatitudEmision"), findSetterMethod("MiveTro.SiiDte.GeoRefEmision"
					,"setLatitudEmision",
					"java.lang.String")
				,null,null,com.daltenex.ltxmllib12.ConversionType.type_String, null,WhitespaceRule.Preserve
				,new PrimitiveRestrictions ( "", "-1", "30", "", "", "","","-1"));

			elementInfo[1] = new ElementInfoSeqPrimMnd( "LongitudEmision", "http://www.sii.cl/SiiDte"
				,findGetterMethod("MiveTro.SiiDte.GeoRefEmision"
					,"getLongitudEmision"), findSetterMethod("MiveTro.SiiDte.GeoRefEmision"
					,"setLongitudEmision",
					"java.lang.String")
				,null,null,com.daltenex.ltxmllib12.ConversionType.type_String, null,WhitespaceRule.Preserve
				,new PrimitiveRestrictions ( "", "-1", "30", "", "", "","","-1"));

			elementInfo[2] = new ElementInfoSeqPrimMnd( "SistemaReferencia", "http://www.sii.cl/SiiDte"
				,findGetterMethod("MiveTro.SiiDte.GeoRefEmision"
					,"getSistemaReferencia"), findSetterMethod("MiveTro.SiiDte.GeoRefEmision"
					,"setSistemaReferencia",
					"java.math.BigInteger")
				,null,null,com.daltenex.ltxmllib12.ConversionType.type_Integer, null,WhitespaceRule.Collapse
				,new PrimitiveRestrictions ( "", "-1", "-1", "1", "9", "","","-1"));
			      _elementInfo = elementInfo;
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
			      // An empty array: this element has no attributes.
			      _attributeInfo = new AttributeInfo[0];

		}
		return _attributeInfo;
	}

	//members
		protected String _latitudEmision;
		protected String _longitudEmision;
		protected java.math.BigInteger _sistemaReferencia;

	}
// END CLASS DEFINITION GeoRefEmision
