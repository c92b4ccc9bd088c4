package ElsaNia.LibroGuia.SiiDte;

import ElsaNia.LibroGuia_v10Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.ParentElementInfo;
import com.daltenex.ltxmllib12.PrimitiveRestrictions;
import com.daltenex.ltxmllib12.WhitespaceRule;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlGeneratedClass;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.data.ElementInfoSeqEnumMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

import java.math.BigInteger;

/**
 * Transfer total: mandatory TpoTraslado and CantGuia, and an optional MntGuia tracked by its own
 * validity flag.
 */
public class TotTraslado extends XmlGeneratedClass
{
	// ***************
	// TpoTraslado element
	protected TotTraslado_TpoTraslado _tpoTraslado;
	// ***************
	// CantGuia element
	protected java.math.BigInteger _cantGuia;
	// ***************
	// MntGuia element (optional)
	protected java.math.BigInteger _mntGuia;
	protected boolean _isValidMntGuia;
	// ***************
	// meta data
	private static ParentElementInfo _parentElementInfo = null;
	private static volatile ElementInfo[] _elementInfo = null;
	private static AttributeInfo[] _attributeInfo = null;
	/**
	* Constructor. Initialise to an empty state.
	*/
	public TotTraslado()
	{
		super();
		setElementName("TotTraslado");
		init();
	}
	/**
	* Constructor. Initialise with an elements name
	*/
	public TotTraslado(String elementName)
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

			_tpoTraslado = TotTraslado_TpoTraslado.n2;

			_cantGuia = java.math.BigInteger.ZERO; 

			// MntGuia starts at zero but flagged not present, so it is left out until set.
			_mntGuia = java.math.BigInteger.ZERO; 

			_isValidMntGuia = false; 

			// Builds the shared metadata; the CantGuia and MntGuia setters index _elementInfo and
			// would fail if it were never built.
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
			TotTraslado copy = (TotTraslado) super.clone();

			// initialise the copy (we may be a derived type)
			copy.init();

			// copy the properties
			copy._tpoTraslado = this._tpoTraslado;

			// Rebuilt from text so the copy holds its own BigInteger with the same value.
			copy._cantGuia = new BigInteger(this._cantGuia.toString());
	
			// MntGuia is copied only when present; otherwise the copy keeps the zero set by init.
			if (_isValidMntGuia) copy._mntGuia = new BigInteger(this._mntGuia.toString()); 
			copy._isValidMntGuia = this._isValidMntGuia;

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

	// **************************	
	// Property -- TpoTraslado
	// **************************

	/*
	Get the value of the property
	*/
	public TotTraslado_TpoTraslado getTpoTraslado() 
	{
		return _tpoTraslado;
	}
	/*
	Set the value of the property
	*/
	public void setTpoTraslado(TotTraslado_TpoTraslado value) 
	{
		_tpoTraslado = value;
	}

	// **************************	
	// Property -- CantGuia
	// **************************

	/*
	Get the value of the property
	*/
	public java.math.BigInteger getCantGuia() throws LtException
	{ 
		return _cantGuia;
	}
	/*
	Set the value of the property
	*/
	public void setCantGuia(java.math.BigInteger value) throws LtException
	{ 
		// check restrictions
		_elementInfo[1].checkRestriction(value);


		_cantGuia = value; 
	}

	// **************************	
	// Property -- MntGuia
	// **************************

	/*
	Get the value of the property
	*/
	public java.math.BigInteger getMntGuia() throws LtException
	{ 
		// check it is valid
		if (!_isValidMntGuia)
		{
			throw new LtInvalidStateException("The Property MntGuia is not valid. Set MntGuiaValid = true");
		}

		return _mntGuia;
	}
	/*
	Set the value of the property
	*/
	public void setMntGuia(java.math.BigInteger value) throws LtException
	{ 
		// check restrictions
		_elementInfo[2].checkRestriction(value);


		_isValidMntGuia = true;

		_mntGuia = value; 
	}
	public boolean isValidMntGuia() { return _isValidMntGuia; }
	/**
	 * Any change of validity resets the value to zero first, so toggling off then on yields zero,
	 * not the old amount.
	 */
	public void setValidMntGuia(boolean validity) throws LtException
	{
		// if it has a new valid state, then reset the member to the default value
		if(validity != _isValidMntGuia)
			setMntGuia(java.math.BigInteger.ZERO);
		_isValidMntGuia = validity;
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

			_parentElementInfo = new ParentElementInfo( 
				XmlElementGroupType.Sequence,
				XmlElementType.Element, 
				"TotTraslado",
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
			// Array order TpoTraslado, CantGuia, MntGuia must match the indexes used by the
			// setters above.
			ElementInfo[] elementInfo = new ElementInfo[3];
			int cnt = 0;

			// TpoTraslado element
			elementInfo[cnt++] = new ElementInfoSeqEnumMnd(
				"TpoTraslado",
				"http://www.sii.cl/SiiDte",
				findGetterMethod("ElsaNia.LibroGuia.SiiDte.TotTraslado", "getTpoTraslado"),
				findSetterMethod("ElsaNia.LibroGuia.SiiDte.TotTraslado", "setTpoTraslado", "ElsaNia.LibroGuia.SiiDte.TotTraslado_TpoTraslado"),
				null,
				null,

				getEnumFromString("ElsaNia.LibroGuia.SiiDte.TotTraslado_TpoTraslado"));

			// CantGuia element
			elementInfo[cnt++] = new ElementInfoSeqPrimMnd(
				"CantGuia",
				"http://www.sii.cl/SiiDte",
				findGetterMethod("ElsaNia.LibroGuia.SiiDte.TotTraslado", "getCantGuia"),
				findSetterMethod("ElsaNia.LibroGuia.SiiDte.TotTraslado", "setCantGuia", "java.math.BigInteger"),
				null,
				null,

				ConversionType.type_Integer,
				null,
				WhitespaceRule.Collapse,
				new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1"));

			// MntGuia element
			elementInfo[cnt++] = new ElementInfoSeqPrimOpt(
				"MntGuia",
				"http://www.sii.cl/SiiDte",
				findGetterMethod("ElsaNia.LibroGuia.SiiDte.TotTraslado", "getMntGuia"),
				findSetterMethod("ElsaNia.LibroGuia.SiiDte.TotTraslado", "setMntGuia", "java.math.BigInteger"),
				findGetterMethod("ElsaNia.LibroGuia.SiiDte.TotTraslado","isValidMntGuia"),
				null,
				null,

				ConversionType.type_Integer,
				null,
				WhitespaceRule.Collapse,
				new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1"));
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
			// no attributes
			_attributeInfo = new AttributeInfo[0];
		}
		return _attributeInfo;
	}
}
