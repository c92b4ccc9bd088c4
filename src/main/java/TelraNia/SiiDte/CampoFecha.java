package TelraNia.SiiDte;

import TelraNia.EnvioDTE_v10Lib.Registration;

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
 * A date-valued element with an optional "name" attribute. Its text content is a DateTime of the
 * date type.
 */
public class CampoFecha extends XmlGeneratedClass 
{
	//*************************************************************************
	//*************************************************************************
	//Start of Initialization Code
	//*************************************************************************
	//*************************************************************************
	
	//constructor
	public CampoFecha()
	{
		this.setElementName("campoFecha");
		this.init();
	}
	
	//constructor
	public CampoFecha(String elementName)
	{
		this.setElementName(elementName);
		this.init();
	}
		

	/*initialize the object*/
	protected void init()
	{
		try
		{
			Registration.iRegistrationIndicator = 0;
			
			// The name starts empty and is marked not valid, so the attribute is treated as absent
			// until it is set.
			_name = "";
			_isValidName = false;					
			// Each instance starts with its own date-only DateTime.
			_primitiveValue = new DateTime(DateTimeType.date);
			
				
			
			//get the element info to ensure that the parent registration occurs
			//if not made already, as a result of property creation etc (above)
			getClassAttributeInfo();
			getClassElementInfo();
			
		}
		catch(LtException ex)
		{
			ex.printStackTrace();
			throw new InternalError(); //should not happen
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			throw new InternalError(); //should not happen
		}
	}
	
	/*** clones the object */
	public Object clone() throws CloneNotSupportedException 
	{
		try
		{
			CampoFecha newObject = (CampoFecha)super.clone();     

			newObject.init();
			
			
			// The name is copied only when it is valid, so an invalid name on the source never
			// reaches the clone.
			if(this._isValidName)
			{
				newObject._name = this._name;
			}
			newObject._isValidName = this._isValidName;
			
			
			// The DateTime is copied, so the clone and the original hold separate DateTime objects.
			newObject._primitiveValue = (this._primitiveValue == null) ? null : (DateTime)this._primitiveValue.clone();
			
			return newObject;
		}
		catch(CloneNotSupportedException ex)
		{
			ex.printStackTrace();
			throw new InternalError(); //should not happen
		}
	}		
	
	/*** returns the target namespace */
	public String getTargetNamespace()
	{
		return "http://www.sii.cl/SiiDte";
	}
			
	
	//*************************************************************************
	//*************************************************************************
	//Start of Member Variable Handling
	//*************************************************************************
	//*************************************************************************

	
	
	
	//name
	/** 
	 * Gets the property Name on the CampoFecha type
	 * @return the name
	 */
	public String getName() throws LtException
	{
		// Reading the name while it is not valid throws instead of returning the placeholder empty
		// string.
		if(!_isValidName)
		{
			throw new LtInvalidStateException("The Property name is not valid. Set nameValid = true");
		}
		
		return _name;
	}
	/** 
	 * Sets the property Name on the CampoFecha type
	 * @param value the field value to set
	 */
	public void setName(String value) throws LtException 
	{
		//transform whitespace
		value = WhitespaceUtils.preserve(value);
		
		//validate the value
		((AttributeInfoPrimitive)_attributeInfo[0]).checkRestriction(value);
		
		// The flag and the value change only after the check passes, so a rejected value leaves
		// both unchanged.
		_isValidName = true;
		_name = value;
	}
	/** 
	 * Gets the validity flag for the Name field
	 */
	public boolean isValidName() 
	{
		return _isValidName;
	}
	/** 
	 * Sets the validity flag for the Name field
	 */
	public void setValidName(boolean value) throws LtException
	{
		// Toggling the flag first sets an empty name, then applies the requested flag. Setting the
		// flag to its current value changes nothing.
		if(value != _isValidName)
		{
			// setName marks the name valid, and the next line then overwrites that flag with the
			// requested value.
			this.setName("");
			_isValidName = value;
		}
	}
	
	
	protected boolean _isValidName;
	protected String _name;
	

	
	
	//primitive value
	/** 
	 * Gets the primitive value on the CampoFecha type
	 * @return the primitive value
	 */
	public DateTime getPrimitiveValue()
	{
		return _primitiveValue;
	}	
	/** 
	 * Sets the primitive value on the CampoFecha type
	 * @param value the value to set
	 */
	public void setPrimitiveValue(DateTime value) 
	{
		// No check is made here, so a null may be stored as the simple content.
		_primitiveValue = value;
	}
	
	
	protected DateTime _primitiveValue;

	
	
	
	
	//*************************************************************************
	//*************************************************************************
	//XmlObjectBase Interface Implementation
	//*************************************************************************
	//*************************************************************************
	
	
	/*********************************************************************
	Gets the target namespace of this types schema
	*********************************************************************/
	public String getNamespace()	
	{
		return "http://www.sii.cl/SiiDte";
	}
	
	/*********************************************************
	* Gets the XmlObjectBase for this XmlGeneratedClass
	* 
	* @return the xml object base
	********************************************************/
	public XmlObjectBase getBase()
	{
		return this;
	}
	
	/**************************************************************************
	Notification handler for this type. Does nothing here.
	**************************************************************************/
	protected void onEvent
	(
		/* [in] The object that the event relates to*/
		XmlObjectBase msgSource, 
		/* [in] The type of event */
		int msgType, 
		/* [in] object specific information*/
		Object data
	) throws LtInvalidStateException
	{
		
	}
	
	//*************************************************************************
	//*************************************************************************
	//Class Meta Data
	//*************************************************************************
	//*************************************************************************
	
	protected ParentElementInfo getClassInfo()throws Exception
	{
	   // This is the only metadata in the file with a value getter and setter, so the element's
	   // text content is mapped to the primitive value as an xs:date.
	   if(_parentElementInfo == null)
	   {
	   	_parentElementInfo = new ParentElementInfo
	   	(
	   		/*group*/XmlElementGroupType.Sequence,
	   		/*flags*/XmlElementType.Element,
	   		/*elementName*/"campoFecha", 
				/*namespace*/ "http://www.sii.cl/SiiDte",
				true,//isGenerateClass,
				false,//hasDefaultNamespace,
				findGetterMethod("TelraNia.SiiDte.CampoFecha", "getPrimitiveValue"), //value getter				
				findSetterMethod("TelraNia.SiiDte.CampoFecha", "setPrimitiveValue", "com.daltenex.ltxmllib12.DateTime"), //simple content setter
				ConversionType.type_Date, 
				null,//derived 
				false //isMixedContext
			);
	   	
	   } 
	   return _parentElementInfo;
	}
	
	
	private static ParentElementInfo _parentElementInfo = null;
	
	
	
	
	
	
	
	
	
	protected ElementInfo[] getClassElementInfo()throws Exception
	{
		 if(_elementInfo == null)
		 {
		 	// An empty array: this element has text content and no child elements.
		 	_elementInfo = new ElementInfo[0	    ];
		 }
		 
		 return _elementInfo;
	}
	private static ElementInfo[] _elementInfo = null;
	
	
	
	
	
	
	
	protected AttributeInfo[] getClassAttributeInfo()throws Exception
	{
	   if(_attributeInfo == null)
	   {
	   	_attributeInfo = new AttributeInfo[1];
	   	int i = 0;	
	   	
	   	
	   	// Slot 0 is the one that setName reads directly, so inserting another attribute before it
	   	// breaks the name check.
	   	_attributeInfo[i] = new AttributeInfoPrimitive
		(
			/*elementName*/"name", 
			/*namespace*/ "",
			findGetterMethod("TelraNia.SiiDte.CampoFecha", "getName"), //get value (getter)
			findSetterMethod("TelraNia.SiiDte.CampoFecha", "setName", "java.lang.String"), //set value (setter)
			//(isValid Getter)
			findGetterMethod("TelraNia.SiiDte.CampoFecha", "isValidName"),
			//(primitive type)
			ConversionType.type_String,
			//(default/fixed Value)
			null,
			//(whitespacerep)
			WhitespaceRule.Preserve,
			//simple restrictions
			new PrimitiveRestrictions	("", "-1", "-1", "", "", "", "", "-1"),
			//simplerest base class
			null
		);
		i++;
		
	   	
	   	  
			
		
		return _attributeInfo;
	   	
	   }
	   
	   return _attributeInfo;
	}	


	private static AttributeInfo[] _attributeInfo = null;
	
	
}
