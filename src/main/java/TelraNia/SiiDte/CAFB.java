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
 * The same shape as CAF, built on DAB and FRMAB children, and also written under the element name
 * "CAF".
 */
public class CAFB extends XmlGeneratedClass 
{
	//*************************************************************************
	//*************************************************************************
	//Start of Initialization Code
	//*************************************************************************
	//*************************************************************************
	
	//constructor
	public CAFB()
	{
		// The default tag is "CAF", shared with CAF and CAFA.
		this.setElementName("CAF");
		this.init();
	}
	
	//constructor
	public CAFB(String elementName)
	{
		this.setElementName(elementName);
		this.init();
	}
		

	/*initialize the object*/
	protected void init()
	{
		try
		{
			// Resets the shared static registration indicator, as every init() in the package
			// does.
			Registration.iRegistrationIndicator = 0;
			
			// The version starts as the collapsed "1.0", and setVersion rejects any other value.
			_version = Conversions.convertStringFromString("1.0", WhitespaceRule.Collapse);
			//element
			_dA = new DAB("DA");	
			//element
			_fRMA = new FRMAB("FRMA");	
				
			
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
			CAFB newObject = (CAFB)super.clone();     

			// init() here replaces the children that super.clone() shares, before the deep copies
			// below overwrite them.
			newObject.init();
			
			newObject._version = this._version;
			
			newObject._dA = null;
			if(this._dA != null)
			{
				// The copy gets its own DAB, so edits to the clone never reach the source.
				newObject._dA  = (DAB)this._dA.clone(); 
			}
			// A missing FRMA in the source stays missing in the copy, not the default that init()
			// made.
			newObject._fRMA = null;
			if(this._fRMA != null)
			{
				newObject._fRMA  = (FRMAB)this._fRMA.clone(); 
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
	 * Gets the property Version on the CAFB type
	 * @return the version
	 */
	public String getVersion() throws LtException
	{
		return _version;
	}
	/** 
	 * Sets the property Version on the CAFB type
	 * @param value the field value to set
	 */
	public void setVersion(String value) throws LtException 
	{
		String newVal = Conversions.convertStringToString(value);
		// Only a value equal to the current version passes. Nothing is ever assigned to the field.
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
	* Gets the element DA of the CAFB type
	* @return the object
	*/
	public DAB getDA()
	{
		return _dA;
	}

	/** 
	* Sets the element _da of the CAFB type
	* @param value	the object to set
	*/
	public void setDA(DAB value) throws LtException
	{
		// A null value throws first, so the setter never leaves _dA null.
		throw_IfPropertyIsNull(value, "DA");
		
		
		if(value != null)
		{
			//set the member element name
			setElementName(value.getBase(), "DA");
		}

		_dA = value;    		
	}
	
	
	
	protected DAB _dA;
	
	//*************************************************************************
	//*************************************************************************
	//Element fRMA - FRMA type
	//*************************************************************************
	//*************************************************************************
	
	/** 
	* Gets the element FRMA of the CAFB type
	* @return the object
	*/
	public FRMAB getFRMA()
	{
		return _fRMA;
	}

	/** 
	* Sets the element _frma of the CAFB type
	* @param value	the object to set
	*/
	public void setFRMA(FRMAB value) throws LtException
	{
		// A null value throws, which keeps FRMA present once it has been set.
		throw_IfPropertyIsNull(value, "FRMA");
		
		
		if(value != null)
		{
			//set the member element name
			setElementName(value.getBase(), "FRMA");
		}

		_fRMA = value;    		
	}
	
	
	
	protected FRMAB _fRMA;
	
	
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
	   // This lazy static cache is unsynchronised. Concurrent first calls may build it twice, and
	   // each build is equivalent to the other.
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
		 	// DA comes before FRMA, matching the schema sequence. The reflective strings must name
		 	// CAFB, DAB and FRMAB exactly.
		 	ElementInfo[] elementInfo = new ElementInfo[2	    ];
		 	int i = 0; 

			
			elementInfo[i] = new ElementInfoSeqClsMnd
			(
				/*elementName*/"DA", 
				/*namespace*/ "http://www.sii.cl/SiiDte",
				findGetterMethod("TelraNia.SiiDte.CAFB", "getDA"),
				findSetterMethod("TelraNia.SiiDte.CAFB", "setDA", "TelraNia.SiiDte.DAB"),
				/*flags*/ XmlElementType.Element,
				/*Class*/Class.forName("TelraNia.SiiDte.DAB"),
				true
			);
			i++; 

			
			elementInfo[i] = new ElementInfoSeqClsMnd
			(
				/*elementName*/"FRMA", 
				/*namespace*/ "http://www.sii.cl/SiiDte",
				findGetterMethod("TelraNia.SiiDte.CAFB", "getFRMA"),
				findSetterMethod("TelraNia.SiiDte.CAFB", "setFRMA", "TelraNia.SiiDte.FRMAB"),
				/*flags*/ XmlElementType.Element,
				/*Class*/Class.forName("TelraNia.SiiDte.FRMAB"),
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
	   	// One attribute, the fixed "version". The empty restrictions leave the check to
	   	// setVersion.
	   	_attributeInfo = new AttributeInfo[1];
	   	int i = 0;	
	   	
	   	
	   	_attributeInfo[i] = new AttributeInfoPrimitive
		(
			/*elementName*/"version", 
			/*namespace*/ "",
			findGetterMethod("TelraNia.SiiDte.CAFB", "getVersion"), //get value (getter)
			findSetterMethod("TelraNia.SiiDte.CAFB", "setVersion", "java.lang.String"), //set value (setter)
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
