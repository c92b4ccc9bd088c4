package TelraNia.SiiDte;

import TelraNia.EnvioDTE_v10Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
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
import com.daltenex.ltxmllib12.data.ElementInfoSeqClsMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqEnumMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

/**
 * <h3>Class DAB</h3>
 * <pre>
 * <b>Summary:</b>
 * Java complextype class implementation for schema element <b>DA</b>.
 *
 * <b>Namespace:</b>            http://www.sii.cl/SiiDte
 * </pre>
 */
@SuppressWarnings({"unused", "unchecked", "hiding"})
public class DAB extends XmlGeneratedClass
{
	/**
	 * Constructor.
	 */
	public DAB()
	{
		setElementName("DA");

		init();
	}

	/**
	 * Constructor.
	 */
	public DAB(String elementName)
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

			_rE = "";
			_rS = "";
			_tD = EXPType.n110;
			// Mandatory child objects are created up front so the getters never return null on a
			// new instance.
			_rNG = new RNGB("RNG");
			
			// FA holds a date-only value, and setFA copies into this object and keeps its date
			// type.
			_fA = new DateTime(DateTimeType.date);
			
			_dA1_Choice = new DA1_Choice("DA1_Choice");
			
			// Element 'IDK' defaulted to 0
			_iDK = 0L;
			
			//create info objects
			getClassAttributeInfo();
			// The element info is built here because the setters index into _elementInfo and would
			// fail if it were still null.
			getClassElementInfo();
		}
		catch (LtException ex)
		{
			// Any failure while building the static info is turned into an InternalError, so
			// construction never returns a half-initialized object.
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

	/**
	 * Clone method. Make a deep copy of this object.
	 * @return an object reference, this should be cast to the correct type.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		try
		{

			// super.clone copies the fields shallowly. init then rebuilds the defaults, and the
			// lines below overwrite them with this object's values.
			DAB newObject = (DAB)super.clone();
			
			//initialize class, run default constructors for optional elements and create all object references
			newObject.init();
		
			//simple properties
			newObject._rE = _rE;
			newObject._rS = _rS;
			newObject._tD = _tD;
			
			//element properties
			newObject._rNG = null;
			if (_rNG != null)
			{
				// Nested objects are cloned so that the copy and the original never share a child.
				newObject._rNG = (RNGB)_rNG.clone();
			}
			// _fA is never null after init, so it is cloned without a null check.
			newObject._fA = (DateTime)_fA.clone();
			
			//pseudo-element properties
			newObject._dA1_Choice = null;
			if (_dA1_Choice != null)
			{
				newObject._dA1_Choice = (DA1_Choice)_dA1_Choice.clone();
			}
			
			//simple properties
			newObject._iDK = _iDK;
			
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

	protected String _rE;

	/**
	 * <pre>
	 * <b>Summary:</b> 
	 * Java simple type property getter for element <b>RE</b>.
	 * </pre>
	 * @return String value inside the instance
	 */
	public String getRE() throws LtException
	{
		return _rE;
	}

	/**
	 * <pre>
	 * <b>Summary:</b> 
	 * Java simple type property setter for element <b>RE</b>.
	 * </pre>
	 * @param value String to use for the property
	 */
	public void setRE(String value) throws LtException
	{
		// Whitespace is kept as given before the restriction check, matching
		// WhitespaceRule.Preserve.
		value = WhitespaceUtils.preserve(value);
		
		// Element 0 of the info array describes RE, so the value must match the pattern
		// [0-9]+-([0-9]|K) and be 3 to 10 characters long, for example "12345678-K" at 10
		// characters.
		_elementInfo[0].checkRestriction(value);
		
		//member field of the [local] class object        
		_rE = value;
	}

	protected String _rS;

	/**
	 * <pre>
	 * <b>Summary:</b> 
	 * Java simple type property getter for element <b>RS</b>.
	 * </pre>
	 * @return String value inside the instance
	 */
	public String getRS() throws LtException
	{
		return _rS;
	}

	/**
	 * <pre>
	 * <b>Summary:</b> 
	 * Java simple type property setter for element <b>RS</b>.
	 * </pre>
	 * @param value String to use for the property
	 */
	public void setRS(String value) throws LtException
	{
		value = WhitespaceUtils.preserve(value);
		
		// Element 1 describes RS, which has no pattern but must be 1 to 40 characters long, so an
		// empty string fails here.
		_elementInfo[1].checkRestriction(value);
		
		//member field of the [local] class object        
		_rS = value;
	}

	protected EXPType _tD;

	/**
	 * <pre>
	 * <b>Summary:</b> 
	 * Java simple type property getter for element <b>TD</b>.
	 * <b>Element Schema Type:</b> Simple Type <b>EXPType</b>
	 * </pre>
	 * @return EXPType enum inside the instance
	 */
	public EXPType getTD()
	{
		return _tD;
	}

	/**
	 * <pre>
	 * <b>Summary:</b> 
	 * Java simple type property setter for element <b>TD</b>.
	 * <b>Element Schema Type:</b> Simple Type <b>EXPType</b>
	 * </pre>
	 * @param value EXPType enum to use for the property
	 */
	public void setTD(EXPType value)
	{
		//member field of the [local] class object   
		_tD = value;
	}

	protected RNGB _rNG;

	/**
	 * <pre>
	 * <b>Summary:</b> 
	 * Java bound class property getter for element <b>RNG</b>.
	 * <b>Element Schema Type:</b> Class <b>RNGB</b>
	 *
	 * Must be non-Null in this object
	 * </pre>
	 * @return RNGB object value inside the instance
	 */
	public RNGB getRNG()
	{
		return _rNG;
	}

	/**
	 * <pre>
	 * <b>Summary:</b> 
	 * Java bound class property setter for element <b>RNG</b>.
	 * <b>Element Schema Type:</b> Class <b>RNGB</b>
	 *
	 * Must be non-Null in this object
	 * </pre>
	 * @param value RNGB object to use for the property
	 */
	public void setRNG(RNGB value) throws LtException
	{
		// RNG is mandatory, so a null value is rejected before any field changes.
		throw_IfPropertyIsNull(value,"RNG");
		
		if (value != null)
		{
			// The child is renamed to "RNG" so that it serializes under this element's tag.
			setElementName(value.getBase(),"RNG");
		}

		//member field of the [local] class object   
		_rNG= value;
	}

	protected DateTime _fA;

	/**
	 * <pre>
	 * <b>Summary:</b> 
	 * Java simple type property getter for element <b>FA</b>.
	 * </pre>
	 * @return DateTime object value inside the instance
	 */
	public DateTime getFA() throws LtException
	{
		return _fA;
	}

	/**
	 * <pre>
	 * <b>Summary:</b> 
	 * Java simple type property setter for element <b>FA</b>.
	 *
	 * <b>Min Inclusive:</b> 2000-01-01
	 * <b>Max Inclusive:</b> 2050-12-31
	 * </pre>
	 * @param value DateTime object to use for the property
	 */
	public void setFA(DateTime value) throws LtException
	{
		// Element 4 describes FA and limits the date to 2000-01-01 through 2050-12-31 inclusive.
		_elementInfo[4].checkRestriction(value);
		// Make a copy of the caller's object to avoid 
		// applying the users object to more than one parent.
		_fA.setDateTime(value, _fA.getType());
	}

	protected DA1_Choice _dA1_Choice;

	/**
	 * <pre>
	 * <b>Summary:</b> 
	 * Java bound class property getter for pseudo-element <b>DA1_Choice</b>.
	 * <b>Element Schema Type:</b> Class <b>DA1_Choice</b>
	 *
	 * Must be non-Null in this object
	 * </pre>
	 * @return DA1_Choice object value inside the instance
	 */
	public DA1_Choice getDA1_Choice()
	{
		return _dA1_Choice;
	}

	/**
	 * <pre>
	 * <b>Summary:</b> 
	 * Java bound class property setter for pseudo-element <b>DA1_Choice</b>.
	 * <b>Element Schema Type:</b> Class <b>DA1_Choice</b>
	 *
	 * Must be non-Null in this object
	 * </pre>
	 * @param value DA1_Choice object to use for the property
	 */
	public void setDA1_Choice(DA1_Choice value) throws LtException
	{
		// DA1_Choice is mandatory, so a null value is rejected before the field is replaced.
		throw_IfPropertyIsNull(value,"DA1_Choice");
		//member field of the [local] class object   
		_dA1_Choice= value;
	}

	protected long _iDK;

	/**
	 * <pre>
	 * <b>Summary:</b> 
	 * Java simple type property getter for element <b>IDK</b>.
	 * </pre>
	 * @return long value inside the instance
	 */
	public long getIDK() throws LtException
	{
		return _iDK;
	}

	/**
	 * <pre>
	 * <b>Summary:</b> 
	 * Java simple type property setter for element <b>IDK</b>.
	 * </pre>
	 * @param value long to use for the property
	 */
	public void setIDK(long value) throws LtException
	{
		// Element 6 describes IDK and has no bounds, so any long value passes the check. It is
		// boxed because checkRestriction takes an object.
		_elementInfo[6].checkRestriction(new Long(value));
		
		//member field of the [local] class object   
        _iDK = value;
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
	// These arrays are shared by every instance and built on first use. Their construction is not
	// synchronized.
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
            // The class is a Sequence group, so child elements follow the order of the element
            // info array.
            _parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "DA", "http://www.sii.cl/SiiDte", false, false, null, null, ConversionType.type_None, null, false );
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
			// The order of this array is the order used by the setters' _elementInfo[n] indexes:
			// RE=0, RS=1, TD=2, RNG=3, FA=4, DA1_Choice=5, IDK=6. Inserting or reordering an entry
			// means updating those indexes too.
			_elementInfo = new ElementInfo[] 
			{
			 	new ElementInfoSeqPrimMnd("RE", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.DAB","getRE"), findSetterMethod("TelraNia.SiiDte.DAB", "setRE","java.lang.String"),null, null, ConversionType.type_String,null,WhitespaceRule.Preserve, new PrimitiveRestrictions("[0-9]+-([0-9]|K)","3","10","","","","","-1")),
			 	new ElementInfoSeqPrimMnd("RS", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.DAB","getRS"), findSetterMethod("TelraNia.SiiDte.DAB", "setRS","java.lang.String"),null, null, ConversionType.type_String,null,WhitespaceRule.Preserve, new PrimitiveRestrictions("","1","40","","","","","-1")),
			 	new ElementInfoSeqEnumMnd("TD","http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.DAB","getTD"), findSetterMethod("TelraNia.SiiDte.DAB", "setTD","TelraNia.SiiDte.EXPType"),null, null, getEnumFromString("TelraNia.SiiDte.EXPType")),
			 	new ElementInfoSeqClsMnd("RNG", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.DAB","getRNG"), findSetterMethod("TelraNia.SiiDte.DAB", "setRNG","TelraNia.SiiDte.RNGB"), XmlElementType.Element, Class.forName("TelraNia.SiiDte.RNGB"),true ),
			 	new ElementInfoSeqPrimMnd("FA", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.DAB","getFA"), findSetterMethod("TelraNia.SiiDte.DAB", "setFA","com.daltenex.ltxmllib12.DateTime"),null, null, ConversionType.type_Date,null,WhitespaceRule.Collapse, new PrimitiveRestrictions("","-1","-1","2000-01-01","2050-12-31","","","-1")),
			 	new ElementInfoSeqClsMnd("DA1_Choice", "", findGetterMethod("TelraNia.SiiDte.DAB","getDA1_Choice"), findSetterMethod("TelraNia.SiiDte.DAB", "setDA1_Choice","TelraNia.SiiDte.DA1_Choice"), XmlElementType.PseudoElement, Class.forName("TelraNia.SiiDte.DA1_Choice"),false ),
			 	new ElementInfoSeqPrimMnd("IDK", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.DAB","getIDK"), findSetterMethod("TelraNia.SiiDte.DAB", "setIDK","long"),null, null, ConversionType.type_I8,null,WhitespaceRule.Collapse, new PrimitiveRestrictions("","-1","-1","","","","","-1"))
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
