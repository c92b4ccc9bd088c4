/*
 * Binds an element named FRMA by default in the SiiDte namespace, carrying base64 binary text and
 * one attribute, algoritmo, held at SHA1withRSA. Construction sets the element name, then init
 * resets the fields and makes sure the static metadata tables exist. The tables, built once per
 * class, name this class's own accessors, so the library reads and writes values through FRMAA
 * methods; no child elements exist.
 */
package TelraNia.SiiDte;

import TelraNia.EnvioDTE_v10Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.AttributeInfoPrimitive;
import com.daltenex.ltxmllib12.BinaryData;
import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.Conversions;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.ParentElementInfo;
import com.daltenex.ltxmllib12.PrimitiveRestrictions;
import com.daltenex.ltxmllib12.WhitespaceRule;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;

public class FRMAA extends com.daltenex.ltxmllib12.XmlGeneratedClass
{
	
	
	
	/**
	 * Attribute value; setAlgoritmo never assigns it, so it keeps the SHA1withRSA set by init or
	 * copied by clone.
	 */
	protected String _algoritmo;
	
	/**
	 * Base64 content of the element, starting as BinaryData.getEmpty() after each init.
	 */
	protected BinaryData _primitiveValue;
	// constructors
	public FRMAA()
	{
		super();
		// The default element name is FRMA, matching the name recorded in getClassInfo; the other
		// constructor lets a caller pick a different one.
		setElementName("FRMA");
		
		
		init();
	}
	
	
	public FRMAA(String elementName)
	{
		super();
		setElementName(elementName);
		
		
		init();
	}
	
	
	protected void init()
	{
		try
		{
			Registration.iRegistrationIndicator = 0;

			// The one value this attribute may hold, set on every init including the one clone
			// runs.
			_algoritmo = Conversions.convertStringFromString("SHA1withRSA", WhitespaceRule.Collapse) ;
			_primitiveValue = BinaryData.getEmpty();

			// Forcing both tables here makes _elementInfo ready for any setter, and surfaces
			// lookup problems on the first instance.
			this.getClassAttributeInfo(); // make sure the attribute info has been instantiated
			this.getClassElementInfo(); // make sure the element info has been instantiated
		}
		catch (com.daltenex.ltxmllib12.exceptions.LtException ex)
		{
			// Every exception, checked or not, is printed and turned into InternalError, so
			// callers of the constructors see no checked exception.
			ex.printStackTrace();
			throw new java.lang.InternalError();
		}
		catch (java.lang.Exception ex)
		{
			ex.printStackTrace();
			throw new java.lang.InternalError();
		}
	}
	
	
	
	/**
	 * Copies the property values into a freshly initialized clone.
	 * @return a copy of the object
	 */
	public java.lang.Object clone() throws java.lang.CloneNotSupportedException
	{
		try
		{
			FRMAA newObject = (FRMAA) super.clone();
			// Running init on the clone resets its fields before both values are copied from the
			// source.
			newObject.init();
			newObject._algoritmo = _algoritmo;
			newObject._primitiveValue = _primitiveValue;
			return newObject;
		}
		catch(java.lang.CloneNotSupportedException ex)
		{
			ex.printStackTrace();
			throw new java.lang.InternalError();
		}
	}
	
	
	/**
	 * Gets the NamespaceURI of the XML data
	 * @return string - the URI namespace
	 */
	public String getTargetNamespace()
	{
		return "http://www.sii.cl/SiiDte";
	}
	
						/**
	 * gets the "algoritmo" attribute
	 * @return a string representing algoritmo
	 */
	public String getAlgoritmo()
			throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		return _algoritmo;
	}
	
	/**
	 * sets the "algoritmo" attribute
	 * Value MUST be 'SHA1withRSA'
	 * @param algoritmo the value for this attribute.
	 */
	public void setAlgoritmo(String algoritmo)
			throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		// Acts as a guard rather than a setter: an equal value after conversion passes without any
		// change, and anything else throws LtInvalidStateException naming the readonly rule.
		if (!    Conversions.convertStringToString(algoritmo).equals(Conversions.convertStringToString(_algoritmo))    )
		{
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property algoritmo is marked as readonly, can only contain the value 'SHA1withRSA'");
		}
	}

	
	
	public BinaryData getPrimitiveValue()
	{
		return _primitiveValue;
	}
	
	/**
	 * sets the primitive value of the element
	 * @param value the value to set
	 */
	public void setPrimitiveValue(BinaryData value)
	{
		// Stores the given reference directly, with no restriction check.
		_primitiveValue = value;
	}

	
	@Override public String getNamespace()
	{
		return "http://www.sii.cl/SiiDte";
	}
	
	@Override	public com.daltenex.ltxmllib12.XmlObjectBase getBase()
	{
		return this;
	}
	
	@Override protected void onEvent(com.daltenex.ltxmllib12.XmlObjectBase msgSource, int eventId, Object eventObj)
		throws com.daltenex.ltxmllib12.exceptions.LtInvalidStateException
	{
//do nothing
	}
	
	private static ParentElementInfo _parentElementInfo = null;
	
	private static volatile ElementInfo[] _elementInfo = null;
	
	private static AttributeInfo[] _attributeInfo = null;
	
	@Override protected ParentElementInfo getClassInfo() throws java.lang.Exception
	{
		// Lazily created on first call and then reused by all instances.
		if (_parentElementInfo == null)
		{
			// Ties the element text to getPrimitiveValue and setPrimitiveValue with base64
			// conversion, naming this class in the lookups.
			_parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence,
				XmlElementType.Element,
				"FRMA",
				"http://www.sii.cl/SiiDte",
				true,
				false,
				findGetterMethod("TelraNia.SiiDte.FRMAA","getPrimitiveValue"),
				findSetterMethod("TelraNia.SiiDte.FRMAA","setPrimitiveValue","com.daltenex.ltxmllib12.BinaryData"),
				ConversionType.type_Base64Binary,
				null,
				false
				);
		}
		return _parentElementInfo;
	}
	
	
	@Override protected ElementInfo[] getClassElementInfo() throws java.lang.Exception
	{
		// initialize the info for the local elements
		if (_elementInfo == null)
		{
			// No child elements are declared.
			_elementInfo = new ElementInfo[]{
			};
		}
		return _elementInfo;
	}
	
	
	@Override protected AttributeInfo[] getClassAttributeInfo() throws java.lang.Exception
	{
		if (_attributeInfo == null)
		{
			// Registers the algoritmo attribute, with an empty namespace string, against FRMAA's
			// getter and setter by name; these strings must follow any rename.
			_attributeInfo = new AttributeInfo[]{
				new AttributeInfoPrimitive("algoritmo",
										  "",
										  findGetterMethod("TelraNia.SiiDte.FRMAA","getAlgoritmo"),
										  findSetterMethod("TelraNia.SiiDte.FRMAA","setAlgoritmo","java.lang.String"),
										  ConversionType.type_String,
										  null,
										  WhitespaceRule.Preserve,
										  new PrimitiveRestrictions("","-1","-1","","","","","-1"), null)
			};
		}
		return _attributeInfo;
	}
	
	
}
