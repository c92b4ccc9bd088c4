package MiveTro.SiiDte;

import MiveTro.EnvioBOLETA_v11Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.AttributeInfoPrimitive;
import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.DateTime;
import com.daltenex.ltxmllib12.DateTimeType;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.ParentElementInfo;
import com.daltenex.ltxmllib12.PrimitiveRestrictions;
import com.daltenex.ltxmllib12.WhitespaceRule;
import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlGeneratedClass;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

/**
 * Element holding one date value with an optional string attribute "name"; the attribute is only
 * serialized and readable while _isValidName is true.
 */
public class CampoFecha extends XmlGeneratedClass
{


	/**
	 * Initialize the instance
	 */
	public CampoFecha()
	{
		setElementName("campoFecha");
		
		// initialize this class
		init();
	}

	/**
	 * Initialize the instance
	 * @param elementName The element name to use during serialization
	 */
	public CampoFecha(String elementName)
	{
		setElementName(elementName);
		
		// initialize this class
		init();
	}

	/**
	 * This is called by the constructors and by clone
	 */
	protected void init()
	{
		try
		{
			Registration.iRegistrationIndicator = 0;
			_name = "";
			_isValidName = false;
			// Starts as a date-only DateTime so an unset element still has a value of the type the
			// metadata converts.
			_primitiveValue = new DateTime(DateTimeType.date);
			

			//Ensure metadata is loaded 
			getClassAttributeInfo();
			getClassElementInfo();
		}
		catch (LtException e)
		{
			// should never happen
			e.printStackTrace();
			throw new InternalError();		
		}
		catch (java.lang.Exception ex)
		{
			// should never happen
			ex.printStackTrace();
			throw new InternalError();		
		}
	}
	/**
	 * Clones the contents of this instance and all owned instances to a new object 
	 * All attibutes, primative-element values and properties are carried over to the new object 
	 * @return A new object as an object 
	 */
	public Object clone () throws CloneNotSupportedException
	{
		try
		{
			if (false)
				throw (LtException) null;
			CampoFecha newObject = (CampoFecha) super.clone();
			// Resets the copy to defaults before the fields are carried over, so anything not
			// copied below starts fresh.
			newObject.init();
			
			// The name is copied only when valid; otherwise the copy keeps the empty name from
			// init.
			if (_isValidName)
					newObject._name = _name;
				
					newObject._isValidName = _isValidName;

			// The DateTime is copied, so changing it in place affects only one object.
			newObject._primitiveValue = (_primitiveValue == null) ? null : (DateTime) _primitiveValue.clone();
						

			return newObject;
		}
		catch (CloneNotSupportedException e)
		{
			// Should not happen
			e.printStackTrace();
			throw new InternalError();		
		}
		catch (LtException e)
		{
			// Should not happen
			e.printStackTrace();
			throw new InternalError();		
		}
	}
  
	/**
	 * Target namespace 
	 * @return Target namespace
	 */
	public String getTargetNamespace()
	{
		return "http://www.sii.cl/SiiDte";
	}
	
	
	protected String _name;
	protected boolean _isValidName;
	/**
	 * A getter for the name attribute
	 * @return A String object
	 */	
	public String getName() throws LtException
	{
		// An unset attribute cannot be read; the caller must set a name or call setValidName(true)
		// first.
		if (_isValidName == false)
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property name is not valid. Set nameValid = true");
		return _name ;
	}
	/**
	 * A setter for the name attribute
	 * @param value The new value
	 */	
	public void setName(String value ) throws LtException
	{
		// The value passes the attribute's restriction check before the flag and field change, so
		// a rejected value leaves the old state intact.
		value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value );
		((AttributeInfoPrimitive) _attributeInfo[0]).checkRestriction(value );
		_isValidName = true;
		_name = value ;
	}		
	
	/**
	 * Is the attribute valid
	 * @return "True" if the object's attribute contains something or "False" otherwise
	 */	
	public boolean isValidName()
	{
		return _isValidName;
	}
	
	/**
	 * Set if attribute is valid
	 * @param value True if the value /attribute represented by this property is a valid; otherwise it is false
	 */	
	public void setValidName(boolean value) throws LtException
	{
		// Any change of the flag resets the name to an empty string; setting it to the value it
		// already has keeps the current name.
		if (value != _isValidName)
		{
			setName("");
			_isValidName = value;
		}
	}
			
	protected DateTime _primitiveValue;
	
	/**	
	 * A getter for the primitive value property
	 *
	 * @return A DateTime object
	 */
	public DateTime getPrimitiveValue()
	{
		return _primitiveValue;
	}
	
	/**
	 * A setter for the primitive value property
	 *
	 * @param value The new value
	 */
	public void setPrimitiveValue(DateTime value)
	{
		_primitiveValue = value;
	}
					

	/**
	 * Target namespace 
	 * @return Target namespace
	 */
	public String getNamespace()
	{
		return "http://www.sii.cl/SiiDte";
	}
	
	// Standard Methods
	/**
	 * A getter to return the base metadata for this object
	 * @return XmlObjectBase object
	 */
	public XmlObjectBase getBase()
	{
		return this;
	}

	/*
	 * Handles events from owned objects; this class ignores them
	 */	
	protected void onEvent(XmlObjectBase msgSource, int msgType, Object data) throws com.daltenex.ltxmllib12.exceptions.LtInvalidStateException
	{
	}

	private static ParentElementInfo _parentElementInfo = null;
	private static ElementInfo[] _elementInfo = null;
	private static AttributeInfo[] _attributeInfo = null;
	/**
	 * Metadata is built once per class and shared by every instance; the check-then-set is
	 * unsynchronized.
	 */
	protected ParentElementInfo getClassInfo() throws Exception
	{
		if (_parentElementInfo == null) 
		{
			// Binds element content to getPrimitiveValue/setPrimitiveValue by name, so renaming
			// either accessor breaks serialization.
			_parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "campoFecha", "http://www.sii.cl/SiiDte", true, false, findGetterMethod("MiveTro.SiiDte.CampoFecha", "getPrimitiveValue"), findSetterMethod("MiveTro.SiiDte.CampoFecha", "setPrimitiveValue", "com.daltenex.ltxmllib12.DateTime"), ConversionType.type_Date, null, false);
		}
		return _parentElementInfo;
	}
	protected ElementInfo[] getClassElementInfo() throws Exception
	{
		if (_elementInfo == null) 
		{
			_elementInfo = new ElementInfo[0];
		}
		return _elementInfo;
	}
	protected AttributeInfo[] getClassAttributeInfo() throws Exception
	{
		if (_attributeInfo == null) 
		{
			_attributeInfo = new AttributeInfo[1];		
			// The getter, setter and validity-check method names are resolved by reflection and
			// must match the methods above.
			_attributeInfo[0] = new AttributeInfoPrimitive("name", "", findGetterMethod("MiveTro.SiiDte.CampoFecha", "getName"), findSetterMethod("MiveTro.SiiDte.CampoFecha", "setName", "java.lang.String"), findGetterMethod("MiveTro.SiiDte.CampoFecha", "isValidName"), ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1"), null);
		}
		return _attributeInfo;
	}
}
