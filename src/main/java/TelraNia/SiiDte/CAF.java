package TelraNia.SiiDte;

import TelraNia.EnvioDTE_v10Lib.Registration;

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

/**
 * Binds the CAF element in the SiiDte namespace: a fixed version attribute followed by a mandatory
 * DA element and an FRMA element, in that order.
 */
public class CAF extends XmlGeneratedClass 
{
	//*************************************************************************
	//*************************************************************************
	//Start of Initialization Code
	//*************************************************************************
	//*************************************************************************
	
	//constructor
	public CAF()
	{
		this.setElementName("CAF");
		this.init();
	}
	
	//constructor
	public CAF(String elementName)
	{
		// The element name is set before init() so that the init steps run with the caller's name
		// already in place.
		this.setElementName(elementName);
		this.init();
	}
		

	/*initialize the object*/
	protected void init()
	{
		try
		{
			// Every constructor and every clone resets this shared static indicator to 0 before it
			// builds the object.
			Registration.iRegistrationIndicator = 0;
			
			// The version always starts as "1.0" after whitespace collapsing, and setVersion
			// accepts no other value.
			_version = Conversions.convertStringFromString("1.0", WhitespaceRule.Collapse);
			//element
			_dA = new DA("DA");	
			//element
			_fRMA = new FRMA("FRMA");	
				
			
			//get the element info to ensure that the parent registration occurs
			//if not made already, as a result of property creation etc (above)
			getClassAttributeInfo();
			// Building the static metadata here means that the first instance of the class fills
			// the class-level caches.
			getClassElementInfo();
			
		}
		catch(LtException ex)
		{
			ex.printStackTrace();
			// Any failure during init becomes an InternalError, so a failed construction never
			// returns a half-built object.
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
			CAF newObject = (CAF)super.clone();     

			// init() runs on the copy to replace the child references that super.clone() shares
			// with this object. The fields are then overwritten from the original.
			newObject.init();
			
			newObject._version = this._version;
			
			newObject._dA = null;
			if(this._dA != null)
			{
				// A deep copy: the clone gets its own DA, so changes to it never reach the
				// original's DA.
				newObject._dA  = (DA)this._dA.clone(); 
			}
			// If the source has no FRMA, the FRMA that init() created is dropped so the clone
			// matches the source.
			newObject._fRMA = null;
			if(this._fRMA != null)
			{
				newObject._fRMA  = (FRMA)this._fRMA.clone(); 
			}
			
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

	
	
	
	//version
	/** 
	 * Gets the property Version on the CAF type
	 * @return the version
	 */
	public String getVersion() throws LtException
	{
		return _version;
	}
	/** 
	 * Sets the property Version on the CAF type
	 * @param value the field value to set
	 */
	public void setVersion(String value) throws LtException 
	{
		String newVal = Conversions.convertStringToString(value);
		// Both values pass through the same conversion, so any value that does not equal the
		// current "1.0" is rejected. A matching value leaves the field as it is.
		if(!newVal.equals(Conversions.convertStringToString(_version)))
		{
			//property is readonly and must contain the default value
			String message = "The Property version is marked as readonly, can only contain the value '1.0'";
			throw new LtInvalidStateException(message);
		}
	}																									 		
	
	

	
	protected String _version;
	
	
	//*************************************************************************
	//*************************************************************************
	//Element dA - DA type
	//*************************************************************************
	//*************************************************************************
	
	/** 
	* Gets the element DA of the CAF type
	* @return the object
	*/
	public DA getDA()
	{
		return _dA;
	}

	/** 
	* Sets the element _da of the CAF type
	* @param value	the object to set
	*/
	public void setDA(DA value) throws LtException
	{
		// A null value stops here, so the null check below never finds a null and _dA is never set
		// to null.
		throw_IfPropertyIsNull(value, "DA");
		
		
		if(value != null)
		{
			//set the member element name
			setElementName(value.getBase(), "DA");
		}

		_dA = value;    		
	}
	
	
	
	protected DA _dA;
	
	//*************************************************************************
	//*************************************************************************
	//Element fRMA - FRMA type
	//*************************************************************************
	//*************************************************************************
	
	/** 
	* Gets the element FRMA of the CAF type
	* @return the object
	*/
	public FRMA getFRMA()
	{
		return _fRMA;
	}

	/** 
	* Sets the element _frma of the CAF type
	* @param value	the object to set
	*/
	public void setFRMA(FRMA value) throws LtException
	{
		throw_IfPropertyIsNull(value, "FRMA");
		
		
		if(value != null)
		{
			//set the member element name
			setElementName(value.getBase(), "FRMA");
		}

		// The element name "FRMA" is applied to the child before it is attached, so it serialises
		// under that tag whatever name it was built with.
		_fRMA = value;    		
	}
	
	
	
	protected FRMA _fRMA;
	
	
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
	   // This lazy cache is static and has no synchronisation, so two threads on first use may
	   // each build it. The last write wins.
	   if(_parentElementInfo == null)
	   {
	   	_parentElementInfo = new ParentElementInfo
	   	(
	   		/*group*/XmlElementGroupType.Sequence,
	   		/*flags*/XmlElementType.Element,
	   		/*elementName*/"CAF", 
				/*namespace*/ "http://www.sii.cl/SiiDte",
				true,//isGenerateClass,
				false,//hasDefaultNamespace,
				null, //no value getter
				null, //no simple content setter
				ConversionType.type_None, 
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
		 	// The slots follow the schema sequence order, DA then FRMA. Reordering them changes
		 	// the order in which the elements are read and written.
		 	ElementInfo[] elementInfo = new ElementInfo[2	    ];
		 	int i = 0; 

			
			elementInfo[i] = new ElementInfoSeqClsMnd
			(
				/*elementName*/"DA", 
				/*namespace*/ "http://www.sii.cl/SiiDte",
				findGetterMethod("TelraNia.SiiDte.CAF", "getDA"),
				findSetterMethod("TelraNia.SiiDte.CAF", "setDA", "TelraNia.SiiDte.DA"),
				/*flags*/ XmlElementType.Element,
				/*Class*/Class.forName("TelraNia.SiiDte.DA"),
				true
			);
			i++; 

			
			elementInfo[i] = new ElementInfoSeqClsMnd
			(
				/*elementName*/"FRMA", 
				/*namespace*/ "http://www.sii.cl/SiiDte",
				findGetterMethod("TelraNia.SiiDte.CAF", "getFRMA"),
				findSetterMethod("TelraNia.SiiDte.CAF", "setFRMA", "TelraNia.SiiDte.FRMA"),
				/*flags*/ XmlElementType.Element,
				/*Class*/Class.forName("TelraNia.SiiDte.FRMA"),
				false
			);
			i++;
		 	_elementInfo = elementInfo;
		 }
		 
		 return _elementInfo;
	}
	private static volatile ElementInfo[] _elementInfo = null;
	
	
	
	
	
	
	
	protected AttributeInfo[] getClassAttributeInfo()throws Exception
	{
	   if(_attributeInfo == null)
	   {
	   	// There is one slot, the version attribute, which has no namespace.
	   	_attributeInfo = new AttributeInfo[1];
	   	int i = 0;	
	   	
	   	
	   	_attributeInfo[i] = new AttributeInfoPrimitive
		(
			/*elementName*/"version", 
			/*namespace*/ "",
			findGetterMethod("TelraNia.SiiDte.CAF", "getVersion"), //get value (getter)
			findSetterMethod("TelraNia.SiiDte.CAF", "setVersion", "java.lang.String"), //set value (setter)
			//(primitive type)
			ConversionType.type_String,
			//(default/fixed Value)
			null,
			//(whitespacerep)
			WhitespaceRule.Collapse,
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
