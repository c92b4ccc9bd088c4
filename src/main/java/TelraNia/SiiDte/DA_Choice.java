package TelraNia.SiiDte;

import TelraNia.EnvioDTE_v10Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.ParentElementInfo;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlGeneratedClass;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.data.ElementInfoChoiceClsOpt;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

/**
 * <h3>Class DA_Choice</h3>
 * <pre>
 * <b>Summary:</b>
 * Java complextype class implementation for schema type <b>DA_Choice</b>.
 *
 * <b>Namespace:</b>            http://www.sii.cl/SiiDte
 * </pre>
 */
@SuppressWarnings({"unused", "unchecked", "hiding"})
public class DA_Choice extends XmlGeneratedClass
{
	/**
	 * Constructor.
	 */
	public DA_Choice()
	{
		setElementName("DA_Choice");

		init();
	}

	/**
	 * Constructor.
	 */
	public DA_Choice(String elementName)
	{
		setElementName(elementName);

		init();
	}

    /**
	 * Initialization method.
	 */
	protected void init()
	{
		try
		{
			//Manually track inner class constructions
			Registration.iRegistrationIndicator = 0;

			_rSAPK = null;						
			_dSAPK = null;						
			// An empty string means no member of the choice is selected. This matches what
			// ClearChoice records for a null setter value.
			_validElement = "";
			
			//create info objects
			getClassAttributeInfo();
			// The info objects are built at construction time, so reflection lookups fail here
			// rather than at first use.
			getClassElementInfo();
		}
		catch (LtException ex)
		{
			ex.printStackTrace();
			// Should never get exceptions.  If we do its a fatal condition
			throw new InternalError();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// Should never get exceptions.  If we do its a fatal condition
			throw new InternalError();
		}
	}

	// This nulls every member of the choice and records which one is selected, so at most one
	// member is ever non-null. An empty string means none is selected.
	protected void ClearChoice(String selectedElement)
	{
		try
		{
			_rSAPK = null;						
			_dSAPK = null;						
			_validElement = selectedElement;

		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// Should never get exceptions.  If we do its a fatal condition
			throw new InternalError();
		}
	}
    
	/**
	 * Clone method. Make a deep copy of this object.
	 * @return an object reference, this should be cast to the correct type.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		try
		{
			// The shallow copy is reset by init and then refilled below, so the clone owns its own
			// member objects.
			DA_Choice newObject = (DA_Choice)super.clone();

			//initialize class, run default constructors for optional elements and create all object references
			newObject.init();
			
			
			//element properties
			newObject._rSAPK = null;
			if (_rSAPK != null)
			{
				newObject._rSAPK = (RSAPK)_rSAPK.clone();
			}
			
			newObject._dSAPK = null;
			if (_dSAPK != null)
			{
				newObject._dSAPK = (DSAPK)_dSAPK.clone();
			}
			
			// The selected name is copied last because init reset it to an empty string.
			newObject._validElement = _validElement;
			
			return newObject;
		}
		catch (CloneNotSupportedException ex)
		{
			ex.printStackTrace();
			// Should never get exceptions.  If we do its a fatal condition
			throw new InternalError();
		}
		
	}
	
	/**
	 * Get the XML targetNamespace
	 * @return "http://www.sii.cl/SiiDte"
	 */
	public String getTargetNamespace()
	{
		return "http://www.sii.cl/SiiDte";
	}

	protected RSAPK _rSAPK;

	/**
	 * <pre>
	 * <b>Summary:</b> 
	 * Java bound class property getter for choice element <b>RSAPK</b>.
	 * <b>Element Schema Type:</b> Class <b>RSAPK</b>
	 * </pre>
	 * @return RSAPK object value inside the instance
	 */
	public RSAPK getRSAPK()
	{
		return _rSAPK;
	}

	/**
	 * <pre>
	 * <b>Summary:</b> 
	 * Java bound class property setter for choice element <b>RSAPK</b>.
	 * <b>Element Schema Type:</b> Class <b>RSAPK</b>
	 * </pre>
	 * @param value RSAPK object to use for the property
	 */
	public void setRSAPK(RSAPK value) throws LtException
	{
		// The choice is cleared first, so setting RSAPK drops any DSAPK. Passing null leaves
		// nothing selected.
		ClearChoice((value == null) ? "" : "RSAPK");
		if (null == value)
		{
			_rSAPK = null;
		}
		else
		{
			// The value is renamed to "RSAPK" so it serializes under that tag.
			setElementName(value.getBase(),"RSAPK");
			//member field of the [local] class object   
			_rSAPK = value;
		}
	}

	protected DSAPK _dSAPK;

	/**
	 * <pre>
	 * <b>Summary:</b> 
	 * Java bound class property getter for choice element <b>DSAPK</b>.
	 * <b>Element Schema Type:</b> Class <b>DSAPK</b>
	 * </pre>
	 * @return DSAPK object value inside the instance
	 */
	public DSAPK getDSAPK()
	{
		return _dSAPK;
	}

	/**
	 * <pre>
	 * <b>Summary:</b> 
	 * Java bound class property setter for choice element <b>DSAPK</b>.
	 * <b>Element Schema Type:</b> Class <b>DSAPK</b>
	 * </pre>
	 * @param value DSAPK object to use for the property
	 */
	public void setDSAPK(DSAPK value) throws LtException
	{
		// This mirrors setRSAPK: setting DSAPK clears RSAPK, and null leaves the choice empty.
		ClearChoice((value == null) ? "" : "DSAPK");
		if (null == value)
		{
			_dSAPK = null;
		}
		else
		{
			// The value is renamed to "DSAPK" so it serializes under that tag.
			setElementName(value.getBase(),"DSAPK");
			//member field of the [local] class object   
			_dSAPK = value;
		}
	}

	protected String _validElement;
	/**
	 * <pre>
	 * <b>Summary:</b> 
	 * Getter for members of this choice. a choice object can be null
	 * or have 1 element but it can never have more than 1
	 * Method has no parameters. It will return the name of the member of this choice set that is
	 * currently set, or an empty string if none is set.
	 * </pre>
	 * @return String name of selected choice set
	 */
	public String getChoiceSelectedElement()
	{ 
        // The result is "", "RSAPK" or "DSAPK", set only by the setters and init.
        return _validElement; 
	} 

	/**
	 * Get property xmlns attribute value
	 * @return http://www.sii.cl/SiiDte
	 */
	public String getNamespace()
	{
		return "http://www.sii.cl/SiiDte";
	}

	/**
	 * Get the object that represents the xml 'complextype'
	 * @return XmlObjectBase
	 */
	public XmlObjectBase getBase()
	{
		return this;
	}

	/**
	 * <b>Summary:</b>
	 * [Event Handler] Used to send messages via events
	 * @param msgSource Object that generated the event, null if the base generated the event
	 * @param msgType type of message to send
	 * @param data Contextual information
	 */
	protected void onEvent(XmlObjectBase msgSource, int msgType, Object data) throws LtInvalidStateException
	{
	}
	
	//Static objects describing this class
	//Lazy creation
	private static ParentElementInfo _parentElementInfo = null; 
	private static volatile ElementInfo[] _elementInfo = null;
	private static AttributeInfo[] _attributeInfo = null;
	
	/**
	 * <b>Summary:</b>
	 * [ElementInfo] Gets the ParentElementInfo for this class
	 * @return ElementInfo class information for this class
	 */
	protected ParentElementInfo getClassInfo() throws Exception
	{
        if (_parentElementInfo == null)
        {
            // This is a Choice pseudo-element, so only one of the listed members is written, and
            // it has no tag of its own.
            _parentElementInfo = new ParentElementInfo(XmlElementGroupType.Choice, XmlElementType.PseudoElement, "DA_Choice", "http://www.sii.cl/SiiDte", false, false, null, null, ConversionType.type_None, null, false );
        }

        return _parentElementInfo;

	}

	/**
	 * <b>Summary:</b>
	 * [ElementInfo] Gets the ElementInfo for all the child elements
	 * @return Array of ElementInfo with child elements for this class
	 */
	protected ElementInfo[] getClassElementInfo() throws Exception
	{
		if ( null == _elementInfo )
		{
			// Both entries are optional choice members. Their order matches the field order used
			// by clone.
			_elementInfo = new ElementInfo[] 
			{
			 	new ElementInfoChoiceClsOpt("RSAPK", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.DA_Choice","getRSAPK"), findSetterMethod("TelraNia.SiiDte.DA_Choice", "setRSAPK","TelraNia.SiiDte.RSAPK"), XmlElementType.Element, Class.forName("TelraNia.SiiDte.RSAPK")),
			 	new ElementInfoChoiceClsOpt("DSAPK", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.DA_Choice","getDSAPK"), findSetterMethod("TelraNia.SiiDte.DA_Choice", "setDSAPK","TelraNia.SiiDte.DSAPK"), XmlElementType.Element, Class.forName("TelraNia.SiiDte.DSAPK"))
			}; // end of ElementInfo array
		}
		
		return _elementInfo;
	}

	
	/**
	 * <b>Summary:</b>
	 * [AttributeInfo] Gets the AttributeInfo for all the attributes
	 * @return AttributeInfo[]
	 */
	protected AttributeInfo[] getClassAttributeInfo() throws Exception
	{
		if (_attributeInfo == null)
		{
			_attributeInfo = new AttributeInfo[] 
			{
			};
		}
		return _attributeInfo;
	}
	
}
