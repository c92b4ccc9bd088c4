/*
 * Represents one XML element whose text is a decimal number, with an optional string attribute
 * called name, and gives the ltxmllib12 base class reflective accessors and metadata for it. The
 * constructors set the element name, defaulting to campoNumero, and then call init. init resets
 * the fields and fills the static attribute and element tables that setName needs later. The name
 * attribute has a separate validity flag: getName throws until a name has been set or marked
 * valid.
 */
package TelraNia.SiiDte;

public class CampoNumero extends com.daltenex.ltxmllib12.XmlGeneratedClass
{
	protected String _name;
	protected boolean _isValidName;
	/**
	 * init sets this to zero with scale 0; setPrimitiveValue accepts any BigDecimal, null
	 * included.
	 */
	protected java.math.BigDecimal _primitiveValue;

	public CampoNumero()
	{
		super();
		setElementName("campoNumero");
		init();
	}

	public CampoNumero(String elementName)
	{
		super();
		setElementName(elementName);
		init();
	}

	protected void init()
	{
		try
		{
			// Writes a static field on another class on every init, clone included.
			TelraNia.EnvioDTE_v10Lib.Registration.iRegistrationIndicator = 0;
			_name  = "";
			_isValidName = false;
			_primitiveValue = new java.math.BigDecimal(0);
			// initialize the attribute info
			getClassAttributeInfo();
			// initialize the element info
			getClassElementInfo();
		}
		catch (com.daltenex.ltxmllib12.exceptions.LtException e)
		{
			e.printStackTrace();
			throw new InternalError();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// Any checked failure becomes an InternalError after printing, so construction either
			// completes or throws.
			throw new InternalError();
		}
	}


	public Object clone() throws CloneNotSupportedException
	{
		try
		{
			CampoNumero newObject = (CampoNumero)super.clone();
			// init resets the name, the flag and the number to their defaults, which is why the
			// source values are copied back afterwards.
			newObject.init();   // initialize newly cloned object attributes, etc.
			// An invalid name is not copied, so the clone holds the empty string from init.
			if (_isValidName)
			{
				newObject._name = _name;
			}
			newObject._isValidName = _isValidName;
			newObject._primitiveValue = _primitiveValue; // shallow copy, the BigDecimal instance is shared
			return newObject;
		}
		catch(CloneNotSupportedException ex1)
		{
			// this should never happen. Only if Cloneable is not implemented
			ex1.printStackTrace();
			throw new InternalError();
		}
	}
 

	public String getTargetNamespace()
	{
			return "http://www.sii.cl/SiiDte";
	}
	
	public String getName() throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		if(!_isValidName)
		{
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property name is not valid. Set nameValid = true");
		}
		return _name;
	}
	
	public void setName(String value) throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		// whitespace rule
		value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);
		// check the minimum or maximum length restrictions
		((com.daltenex.ltxmllib12.AttributeInfoPrimitive)_attributeInfo[0]).checkRestriction(value);
		_isValidName = true;
		_name = value;
	}
	
	public boolean isValidName() 
	{
		return _isValidName;
	}
	
	public void setValidName (boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		// setName("") sets the flag to true, so it is overwritten with the requested value.
		// setValidName(false) therefore leaves an empty name that getName refuses, and
		// setValidName(true) from an invalid state yields an empty but valid name.
		if(value != _isValidName)
		{
			setName("");
			_isValidName = value;
		}
	}

	public java.math.BigDecimal getPrimitiveValue()
	{
		return _primitiveValue;
	}
	
	public void setPrimitiveValue(java.math.BigDecimal value) 
	{
		_primitiveValue = value;
	}
	
	public String getNamespace()
	{
		return "http://www.sii.cl/SiiDte";
	}
	
	public com.daltenex.ltxmllib12.XmlObjectBase getBase()
	{
		return this;
	}
	
	protected void onEvent(com.daltenex.ltxmllib12.XmlObjectBase msgSource, int msgType, Object data) throws com.daltenex.ltxmllib12.exceptions.LtInvalidStateException
	{
	}
	
	private static com.daltenex.ltxmllib12.ParentElementInfo _parentElementInfo = null;
	private static com.daltenex.ltxmllib12.ElementInfo[] _elementInfo = null;
	private static com.daltenex.ltxmllib12.AttributeInfo[] _attributeInfo = null;
	
	protected com.daltenex.ltxmllib12.ParentElementInfo getClassInfo() throws Exception
	{
		// Created once, on the first call, and shared by every instance; it maps the element text
		// to the primitive-value getter and setter with decimal conversion.
		if (_parentElementInfo == null)
		{
			_parentElementInfo = new com.daltenex.ltxmllib12.ParentElementInfo
			(
				com.daltenex.ltxmllib12.XmlElementGroupType.Sequence,
				com.daltenex.ltxmllib12.XmlElementType.Element,
				"campoNumero",
				"http://www.sii.cl/SiiDte",
				true,
				false,
				findGetterMethod("TelraNia.SiiDte.CampoNumero", "getPrimitiveValue"),
				findSetterMethod("TelraNia.SiiDte.CampoNumero", "setPrimitiveValue", "java.math.BigDecimal"),
				com.daltenex.ltxmllib12.ConversionType.type_Decimal,
				null,
				false
			);
		}
		return _parentElementInfo;
	}
	
	protected com.daltenex.ltxmllib12.ElementInfo[] getClassElementInfo() throws Exception
	{
		if (_elementInfo == null)
		{
		 _elementInfo = new com.daltenex.ltxmllib12.ElementInfo[0];
		}
		return _elementInfo;
	}
	
	protected com.daltenex.ltxmllib12.AttributeInfo[] getClassAttributeInfo() throws Exception
	{
		if (_attributeInfo == null)
		{
		 // Index 0 holds the name attribute, and setName checks its values against it, so this
		 // order must not change.
		 _attributeInfo = new com.daltenex.ltxmllib12.AttributeInfo[1];
		_attributeInfo[0] = new com.daltenex.ltxmllib12.AttributeInfoPrimitive
			(
			"name",
			"",
			findGetterMethod("TelraNia.SiiDte.CampoNumero", "getName"),
			findSetterMethod("TelraNia.SiiDte.CampoNumero", "setName", "java.lang.String"),
			findGetterMethod("TelraNia.SiiDte.CampoNumero", "isValidName"),
			com.daltenex.ltxmllib12.ConversionType.type_String,
			null,
			com.daltenex.ltxmllib12.WhitespaceRule.Preserve,
			new com.daltenex.ltxmllib12.PrimitiveRestrictions("","-1","-1","","","","","-1"),
			null
		);
		}
		return _attributeInfo;
	}
}
