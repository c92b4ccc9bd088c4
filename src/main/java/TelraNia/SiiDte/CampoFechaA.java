/*
 * Holds one XML element whose text content is a date, together with an optional string attribute
 * called name, and supplies the metadata the ltxmllib12 base class uses to read and write it. Both
 * constructors set the element name and then run init, which resets the fields and builds the
 * class-wide attribute and element tables. setName depends on that order, since it checks each
 * value against the first attribute entry. The name carries its own validity flag, so getName
 * fails until setName or setValidName(true) has run.
 */
package TelraNia.SiiDte;

public class CampoFechaA extends com.daltenex.ltxmllib12.XmlGeneratedClass
{
	protected String _name;
	protected boolean _isValidName;
	/**
	 * init starts this as an empty DateTime of date type; setPrimitiveValue can replace it with
	 * any instance, null included.
	 */
	protected com.daltenex.ltxmllib12.DateTime _primitiveValue;

	public CampoFechaA()
	{
		super();
		setElementName("campoFecha");
		init();
	}

	public CampoFechaA(String elementName)
	{
		super();
		setElementName(elementName);
		init();
	}

	protected void init()
	{
		try
		{
			// Sets a static field on another class each time init runs, including the run made
			// from clone.
			TelraNia.EnvioDTE_v10Lib.Registration.iRegistrationIndicator = 0;
			_name  = "";
			_isValidName = false;
			_primitiveValue = new com.daltenex.ltxmllib12.DateTime(com.daltenex.ltxmllib12.DateTimeType.date);
			// initialize the attribute info
			getClassAttributeInfo();
			// initialize the element info
			getClassElementInfo();
		}
		catch (com.daltenex.ltxmllib12.exceptions.LtException e)
		{
			e.printStackTrace();
			// A failure while building the metadata is printed and turned into an InternalError,
			// so a constructor or clone never hands back a half-built object.
			throw new InternalError();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			throw new InternalError();
		}
	}


	public Object clone() throws CloneNotSupportedException
	{
		try
		{
			CampoFechaA newObject = (CampoFechaA)super.clone();
			// init wipes the name and date that super.clone copied, so the copying below has to
			// come after it.
			newObject.init();   // initialize newly cloned object attributes, etc.
			// When the name is not valid, the copy keeps the empty string from init rather than
			// any text left in the source.
			if (_isValidName)
			{
				newObject._name = _name;
			}
			newObject._isValidName = _isValidName;
			newObject._primitiveValue = (_primitiveValue == null) ? null : (com.daltenex.ltxmllib12.DateTime)_primitiveValue.clone(); // deep copy, each object holds its own DateTime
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
		// setName("") marks the name valid as a side effect, so the flag is written again
		// afterwards. For example, setValidName(false) on a valid name leaves the name empty and
		// the flag false, and setValidName(true) on an invalid name leaves an empty, valid name.
		// Passing the current value changes nothing.
		if(value != _isValidName)
		{
			setName("");
			_isValidName = value;
		}
	}

	public com.daltenex.ltxmllib12.DateTime getPrimitiveValue()
	{
		return _primitiveValue;
	}
	
	public void setPrimitiveValue(com.daltenex.ltxmllib12.DateTime value) 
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
		// Built on the first call and then reused by every instance; it binds the element text to
		// getPrimitiveValue and setPrimitiveValue with date conversion.
		if (_parentElementInfo == null)
		{
			_parentElementInfo = new com.daltenex.ltxmllib12.ParentElementInfo
			(
				com.daltenex.ltxmllib12.XmlElementGroupType.Sequence,
				com.daltenex.ltxmllib12.XmlElementType.Element,
				"campoFecha",
				"http://www.sii.cl/SiiDte",
				true,
				false,
				findGetterMethod("TelraNia.SiiDte.CampoFechaA", "getPrimitiveValue"),
				findSetterMethod("TelraNia.SiiDte.CampoFechaA", "setPrimitiveValue", "com.daltenex.ltxmllib12.DateTime"),
				com.daltenex.ltxmllib12.ConversionType.type_Date,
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
		 // The one entry describes the name attribute and its restrictions. setName reads it at
		 // index 0, so it must stay first.
		 _attributeInfo = new com.daltenex.ltxmllib12.AttributeInfo[1];
		_attributeInfo[0] = new com.daltenex.ltxmllib12.AttributeInfoPrimitive
			(
			"name",
			"",
			findGetterMethod("TelraNia.SiiDte.CampoFechaA", "getName"),
			findSetterMethod("TelraNia.SiiDte.CampoFechaA", "setName", "java.lang.String"),
			findGetterMethod("TelraNia.SiiDte.CampoFechaA", "isValidName"),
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
