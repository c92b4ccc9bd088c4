/*
 * Models one XML element whose text is base64 binary data and whose algoritmo attribute holds an
 * FRMTB_Algoritmo value, along with the metadata the XML library needs to bind both. By default
 * the element is named FRMT, and getClassInfo records the same name. Each constructor names the
 * element and calls init, which sets the defaults and builds the static attribute and element
 * tables. Accessor methods are located by name strings inside the metadata builders, so renaming
 * getAlgoritmo, setAlgoritmo or the primitive-value accessors also requires editing those strings.
 */
package TelraNia.SiiDte;

import TelraNia.EnvioDTE_v10Lib.FRMTB_Algoritmo;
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

public class FRMTB extends XmlGeneratedClass
{
	/**
	 * Initialised to SHA1withRSA; only setAlgoritmo or clone change it afterwards.
	 */
	protected FRMTB_Algoritmo _algoritmo;
	protected BinaryData _primitiveValue;
	
	/**
	 * The element name is FRMT here; the other constructor accepts any name from the caller.
	 */
	public FRMTB()
	{
		setElementName("FRMT");
		init();
	}
	
	public FRMTB(String elementName)
	{
		setElementName(elementName);
		init();
	}
		
	/**
	 * Shared by both constructors and by clone. If building the metadata throws, the exception is
	 * printed and replaced by InternalError, so construction stops rather than continuing without
	 * tables.
	 */
	protected void init()
	{		
		try
		{
			Registration.iRegistrationIndicator = 0;
			
			this._algoritmo = FRMTB_Algoritmo.SHA1withRSA;
			this._primitiveValue = BinaryData.getEmpty();
			
			// These calls run only to populate the static tables; their return values are dropped.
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
	 * The copy is reset by its own init and then takes this object's algorithm constant and
	 * BinaryData reference, so both instances point at the same binary value.
	 */
	public Object clone () throws CloneNotSupportedException
	{	
		try
		{
			XmlObjectBase copy = (XmlObjectBase) super.clone();
			((FRMTB)copy).init();

			((FRMTB)copy)._algoritmo = this._algoritmo;
			((FRMTB)copy)._primitiveValue = this._primitiveValue;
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
	
	
	public FRMTB_Algoritmo getAlgoritmo()
	{
		return this._algoritmo;
	}
	/**
	 * Stores the value as given, including null, without any validation.
	 */
	public void setAlgoritmo(FRMTB_Algoritmo value ) 
	{
		this._algoritmo =value;
	}
	
		
	
	public BinaryData getPrimitiveValue() 
	{	
		return this._primitiveValue;
	}
	
	/**
	 * Replaces the element text with any BinaryData, null included; no check is made.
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
	 * Cached in a static field after the first call, so all FRMTB objects share it. It routes the
	 * element text through the primitive-value accessors as base64 and keeps the name FRMT even
	 * when a constructor received another name.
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
					this.findGetterMethod("TelraNia.SiiDte.FRMTB","getPrimitiveValue"), 
					this.findSetterMethod("TelraNia.SiiDte.FRMTB","setPrimitiveValue", "com.daltenex.ltxmllib12.BinaryData"),
					ConversionType.type_Base64Binary, 
					null, 
					false
				);
		}
		return _parentElementInfo;
	}

	

	/**
	 * No children are declared, so the element is just text plus its attribute.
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
	 * The only attribute entry uses enum conversion through FRMTB_Algoritmo, named by the same
	 * string that the setter lookup uses as its parameter type; the two must stay in step.
	 */
	protected AttributeInfo[] getClassAttributeInfo() throws Exception
	{
		if(_attributeInfo==null)
		{
			_attributeInfo = new AttributeInfo[]{
				new AttributeInfoEnum(
					"algoritmo", 
					"",
					this.findGetterMethod("TelraNia.SiiDte.FRMTB","getAlgoritmo"),
					this.findSetterMethod("TelraNia.SiiDte.FRMTB","setAlgoritmo", "TelraNia.EnvioDTE_v10Lib.FRMTB_Algoritmo"), 
		        	this.getEnumFromString("TelraNia.EnvioDTE_v10Lib.FRMTB_Algoritmo"), 
		        	null
		       )
			};
		}
		return _attributeInfo;		
	}



}
