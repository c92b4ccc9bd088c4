/*
 * Represents an XML element carrying base64 binary text and an algoritmo attribute of type
 * FRMTA_Algoritmo, plus the schema tables the XML library consults to read and write it. Although
 * the class is FRMTA, both the default constructor and getClassInfo use the element name FRMT.
 * Construction sets the name and then runs init, which assigns the defaults and builds the static
 * attribute and element metadata. The library reaches the value and attribute accessors through
 * method names given as strings in the metadata builders, so those strings must match the method
 * signatures below.
 */
package TelraNia.SiiDte;

import TelraNia.EnvioDTE_v10Lib.FRMTA_Algoritmo;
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

public class FRMTA extends XmlGeneratedClass
{
	/**
	 * Defaults to SHA1withRSA in init; setAlgoritmo can replace it with any constant, or with
	 * null.
	 */
	protected FRMTA_Algoritmo _algoritmo;
	protected BinaryData _primitiveValue;
	
	/**
	 * Uses the element name FRMT, not FRMTA; pass a name to the other constructor to override it.
	 */
	public FRMTA()
	{
		setElementName("FRMT");
		init();
	}
	
	public FRMTA(String elementName)
	{
		setElementName(elementName);
		init();
	}
		
	/**
	 * Runs on construction and again on every clone. A failure while building the metadata is
	 * printed and rethrown as InternalError, so the object is never returned half-initialised.
	 */
	protected void init()
	{		
		try
		{
			Registration.iRegistrationIndicator = 0;
			
			this._algoritmo = FRMTA_Algoritmo.SHA1withRSA;
			this._primitiveValue = BinaryData.getEmpty();
			
			// These calls only force the static tables into existence; their results are not kept.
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
	 * After super.clone, init resets the copy to its defaults, and then this object's values are
	 * assigned over them; the binary content object is shared, not duplicated, between the two.
	 */
	public Object clone () throws CloneNotSupportedException
	{	
		try
		{
			XmlObjectBase copy = (XmlObjectBase) super.clone();
			((FRMTA)copy).init();

			((FRMTA)copy)._algoritmo = this._algoritmo;
			((FRMTA)copy)._primitiveValue = this._primitiveValue;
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
	
	
	public FRMTA_Algoritmo getAlgoritmo()
	{
		return this._algoritmo;
	}
	/**
	 * Assigns without validation; there is no null or range check here.
	 */
	public void setAlgoritmo(FRMTA_Algoritmo value ) 
	{
		this._algoritmo =value;
	}
	
		
	
	public BinaryData getPrimitiveValue() 
	{	
		return this._primitiveValue;
	}
	
	/**
	 * Takes any BinaryData as the element's text content, with no null check.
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
	 * Created lazily and cached in a static field, so every FRMTA shares one instance. It maps the
	 * element text to the primitive-value accessors with base64 conversion and records the element
	 * name as FRMT regardless of the constructor argument.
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
					this.findGetterMethod("TelraNia.SiiDte.FRMTA","getPrimitiveValue"), 
					this.findSetterMethod("TelraNia.SiiDte.FRMTA","setPrimitiveValue", "com.daltenex.ltxmllib12.BinaryData"),
					ConversionType.type_Base64Binary, 
					null, 
					false
				);
		}
		return _parentElementInfo;
	}

	

	/**
	 * Empty because this element has no child elements, just its text and one attribute.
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
	 * Declares algoritmo as an enum attribute; the enum class is found through the FRMTA_Algoritmo
	 * type-name string, which must match the parameter type given for the setter lookup.
	 */
	protected AttributeInfo[] getClassAttributeInfo() throws Exception
	{
		if(_attributeInfo==null)
		{
			_attributeInfo = new AttributeInfo[]{
				new AttributeInfoEnum(
					"algoritmo", 
					"",
					this.findGetterMethod("TelraNia.SiiDte.FRMTA","getAlgoritmo"),
					this.findSetterMethod("TelraNia.SiiDte.FRMTA","setAlgoritmo", "TelraNia.EnvioDTE_v10Lib.FRMTA_Algoritmo"), 
		        	this.getEnumFromString("TelraNia.EnvioDTE_v10Lib.FRMTA_Algoritmo"), 
		        	null
		       )
			};
		}
		return _attributeInfo;		
	}



}
