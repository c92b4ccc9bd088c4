/*
 * Holds one XML element, named FRMT by default, whose text content is base64 binary data and whose
 * algoritmo attribute holds a FRMT_Algoritmo enum value, along with the schema metadata the XML
 * library uses to move both between XML and this object. Constructors set the element name and
 * call init, which sets the defaults and builds the static attribute and element tables.
 * getClassInfo ties the text to the primitive-value accessors, and getClassAttributeInfo ties the
 * attribute to the enum getter and setter, which are found through method and type names written
 * as strings.
 */
package TelraNia.SiiDte;

import TelraNia.EnvioDTE_v10Lib.FRMT_Algoritmo;
import TelraNia.EnvioDTE_v10Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.BinaryData;
import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.ParentElementInfo;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlGeneratedClass;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.data.AttributeInfoEnum;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

public class FRMT extends XmlGeneratedClass
{
	/**
	 * Starts as SHA1withRSA in init and changes only through setAlgoritmo or when clone copies it.
	 */
	protected FRMT_Algoritmo _algoritmo;
	protected BinaryData _primitiveValue;
	
	public FRMT()
	{
		setElementName("FRMT");
		init();
	}
	
	/**
	 * Lets a parent element give this element a name other than the default FRMT.
	 */
	public FRMT(String elementName)
	{
		setElementName(elementName);
		init();
	}
		
	/**
	 * Also runs for every clone. Any exception from the table builders is printed and turned into
	 * InternalError, so construction fails rather than yielding an object without its tables.
	 */
	protected void init()
	{		
		try
		{
			Registration.iRegistrationIndicator = 0;
			
			this._algoritmo = FRMT_Algoritmo.SHA1withRSA;
			this._primitiveValue = BinaryData.getEmpty();
			
			// The returned arrays are ignored; these calls exist only so the static metadata is
			// built before first use.
			getClassAttributeInfo();
			getClassElementInfo();
		}
		catch(LtException liquidTechnologiesBaseException)
		{	
			liquidTechnologiesBaseException.printStackTrace();
			throw new InternalError();
		}
		catch(java.lang.Exception liquidTechnologiesBaseException)
		{	
			liquidTechnologiesBaseException.printStackTrace();
			throw new InternalError();
		}
	} 
	
	/**
	 * The copy's init restores the defaults, and then both fields are overwritten from this
	 * object, so the copy shares the same BinaryData instance and enum constant.
	 */
	public Object clone () throws CloneNotSupportedException
	{	
		try
		{
			XmlObjectBase copy = (XmlObjectBase) super.clone();
			((FRMT)copy).init();

			((FRMT)copy)._algoritmo = this._algoritmo;
			((FRMT)copy)._primitiveValue = this._primitiveValue;
			return copy;
		} 
		catch (CloneNotSupportedException liquidTechnologiesBaseException)
		{
			liquidTechnologiesBaseException.printStackTrace();
			throw new InternalError();
		}
	}
	
	public String getTargetNamespace() 
	{
		return "http://www.sii.cl/SiiDte";
	}
	
	
	public FRMT_Algoritmo getAlgoritmo()
	{
		return this._algoritmo;
	}
	/**
	 * Stores any value without a check, null included.
	 */
	public void setAlgoritmo(FRMT_Algoritmo value ) 
	{
		this._algoritmo =value;
	}
	
		
	
	public BinaryData getPrimitiveValue() 
	{	
		return this._primitiveValue;
	}
	
	/**
	 * Accepts any BinaryData, null included; this is the text content that the library converts as
	 * base64.
	 */
	public void setPrimitiveValue(BinaryData value) 
	{	
		this._primitiveValue = value;
	}
	
	
	
	public String getNamespace()
	{
		return "http://www.sii.cl/SiiDte";
	}



/* --- Implementation of XmlObjectBase virtuals ----------------------------------------------- */
	
	public XmlObjectBase getBase()
	{
		return this;
	}
	
	
	protected void onEvent(XmlObjectBase msgSource, int msgType, Object data) throws LtInvalidStateException
	{
	}


	/* --- Xml Schema Info ------------------------------------------------------------------------ */
	


	private static ParentElementInfo _parentElementInfo = null;
	private static ElementInfo[] _elementInfo = null;
	private static AttributeInfo[] _attributeInfo = null;


	/**
	 * Built once on the first call and shared by all FRMT instances through the static field. The
	 * element name recorded here stays FRMT whatever name the constructor received.
	 */
	protected ParentElementInfo getClassInfo() throws Exception
	{	
		if(_parentElementInfo==null)
		{
			_parentElementInfo = new ParentElementInfo
				(
					XmlElementGroupType.Sequence,	// Type of Group this element is included in (sequence, choice or none)
					XmlElementType.Element,	// Type of Element (element, any or group ref)
					"FRMT", 
					"http://www.sii.cl/SiiDte",
					true, 
					false, 
					this.findGetterMethod("TelraNia.SiiDte.FRMT","getPrimitiveValue"), 
					this.findSetterMethod("TelraNia.SiiDte.FRMT","setPrimitiveValue", "com.daltenex.ltxmllib12.BinaryData"),
					ConversionType.type_Base64Binary, 
					null, 
					false
				);
		}
		return _parentElementInfo;
	}

	

	/**
	 * No child elements are declared, so the element carries only its text and the algoritmo
	 * attribute.
	 */
	protected ElementInfo[] getClassElementInfo() throws Exception
	{
		if(_elementInfo==null)
		{			
			_elementInfo= new ElementInfo[]{
			};		}
		return _elementInfo;
	}


	
	/**
	 * The single attribute entry uses enum conversion; the enum class is looked up by the same
	 * type-name string that the setter lookup names as its parameter type, so the two strings must
	 * change together.
	 */
	protected AttributeInfo[] getClassAttributeInfo() throws Exception
	{
		if(_attributeInfo==null)
		{
			_attributeInfo = new AttributeInfo[]{
				new AttributeInfoEnum(
					"algoritmo", 
					"",
					this.findGetterMethod("TelraNia.SiiDte.FRMT","getAlgoritmo"),
					this.findSetterMethod("TelraNia.SiiDte.FRMT","setAlgoritmo", "TelraNia.EnvioDTE_v10Lib.FRMT_Algoritmo"), 
		        	this.getEnumFromString("TelraNia.EnvioDTE_v10Lib.FRMT_Algoritmo"), 
		        	null
		       )
			};
		}
		return _attributeInfo;		
	}



}
