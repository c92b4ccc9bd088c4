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
 * A copy of CAF that uses DAA and FRMAA children. It also serialises as the element "CAF", so the
 * root tag alone does not tell it apart from CAF or CAFB.
 */
public class CAFA extends XmlGeneratedClass 
{
	//*************************************************************************
	//*************************************************************************
	//Start of Initialization Code
	//*************************************************************************
	//*************************************************************************
	
	//constructor
	public CAFA()
	{
		// The default element name is "CAF", not "CAFA", and it matches the name in getClassInfo.
		this.setElementName("CAF");
		this.init();
	}
	
	//constructor
	public CAFA(String elementName)
	{
		this.setElementName(elementName);
		this.init();
	}
		

	/*initialize the object*/
	protected void init()
	{
		try
		{
			// This writes to the same static indicator that every class in the package resets in
			// init().
			Registration.iRegistrationIndicator = 0;
			
			// The version starts as "1.0" after whitespace collapsing, and setVersion only accepts
			// that same value.
			_version = Conversions.convertStringFromString("1.0", WhitespaceRule.Collapse);
			//element
			_dA = new DAA("DA");	
			//element
			_fRMA = new FRMAA("FRMA");	
				
			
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
			CAFA newObject = (CAFA)super.clone();     

			// init() runs on the copy to replace the DAA and FRMAA instances it shares with the
			// original. The copied fields then overwrite them.
			newObject.init();
			
			newObject._version = this._version;
			
			newObject._dA = null;
			if(this._dA != null)
			{
				// The cast requires the source child to be a DAA, which is the declared type of
				// the field.
				newObject._dA  = (DAA)this._dA.clone(); 
			}
			// A null FRMA in the source gives a null FRMA in the clone, not the fresh FRMAA that
			// init() created.
			newObject._fRMA = null;
			if(this._fRMA != null)
			{
				newObject._fRMA  = (FRMAA)this._fRMA.clone(); 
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
		// Throws unless the value converts to the current version. A matching value is accepted
		// but not stored.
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
	public DAA getDA()
	{
		return _dA;
	}

	/** 
	* Sets the element _da of the CAF type
	* @param value	the object to set
	*/
	public void setDA(DAA value) throws LtException
	{
		// A null value throws here, so the null check below is always true when it is reached.
		throw_IfPropertyIsNull(value, "DA");
		
		
		if(value != null)
		{
			//set the member element name
			setElementName(value.getBase(), "DA");
		}

		_dA = value;    		
	}
	
	
	
	protected DAA _dA;
	
	//*************************************************************************
	//*************************************************************************
	//Element fRMA - FRMA type
	//*************************************************************************
	//*************************************************************************
	
	/** 
	* Gets the element FRMA of the CAF type
	* @return the object
	*/
	public FRMAA getFRMA()
	{
		return _fRMA;
	}

	/** 
	* Sets the element _frma of the CAF type
	* @param value	the object to set
	*/
	public void setFRMA(FRMAA value) throws LtException
	{
		// A null value throws, so _fRMA can only be set to a non-null FRMAA.
		throw_IfPropertyIsNull(value, "FRMA");
		
		
		if(value != null)
		{
			//set the member element name
			setElementName(value.getBase(), "FRMA");
		}

		_fRMA = value;    		
	}
	
	
	
	protected FRMAA _fRMA;
	
	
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
	   // Cached in a static field without locking. A race on first use only rebuilds equal
	   // metadata.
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
		 	// The metadata is looked up reflectively by class-name strings. Renaming CAFA, DAA,
		 	// FRMAA or their accessors without updating these strings makes init() throw
		 	// InternalError.
		 	ElementInfo[] elementInfo = new ElementInfo[2	    ];
		 	int i = 0; 

			
			elementInfo[i] = new ElementInfoSeqClsMnd
			(
				/*elementName*/"DA", 
				/*namespace*/ "http://www.sii.cl/SiiDte",
				findGetterMethod("TelraNia.SiiDte.CAFA", "getDA"),
				findSetterMethod("TelraNia.SiiDte.CAFA", "setDA", "TelraNia.SiiDte.DAA"),
				/*flags*/ XmlElementType.Element,
				/*Class*/Class.forName("TelraNia.SiiDte.DAA"),
				true
			);
			i++; 

			
			elementInfo[i] = new ElementInfoSeqClsMnd
			(
				/*elementName*/"FRMA", 
				/*namespace*/ "http://www.sii.cl/SiiDte",
				findGetterMethod("TelraNia.SiiDte.CAFA", "getFRMA"),
				findSetterMethod("TelraNia.SiiDte.CAFA", "setFRMA", "TelraNia.SiiDte.FRMAA"),
				/*flags*/ XmlElementType.Element,
				/*Class*/Class.forName("TelraNia.SiiDte.FRMAA"),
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
	   	// There is one attribute slot, for "version"; the fixed "1.0" rule lives in setVersion.
	   	_attributeInfo = new AttributeInfo[1];
	   	int i = 0;	
	   	
	   	
	   	_attributeInfo[i] = new AttributeInfoPrimitive
		(
			/*elementName*/"version", 
			/*namespace*/ "",
			findGetterMethod("TelraNia.SiiDte.CAFA", "getVersion"), //get value (getter)
			findSetterMethod("TelraNia.SiiDte.CAFA", "setVersion", "java.lang.String"), //set value (setter)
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
