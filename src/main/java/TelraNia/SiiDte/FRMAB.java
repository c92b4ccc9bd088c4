/*
 * Holds one XML element whose text content is base64 binary data and whose single string
 * attribute, algoritmo, is pinned to one value, together with the schema metadata the XML library
 * reads to map both onto this object. Each constructor sets the element name and then calls init,
 * which resets both fields and builds the class-wide attribute and element tables. getClassInfo
 * binds the element text to getPrimitiveValue and setPrimitiveValue, and getClassAttributeInfo
 * binds the attribute to getAlgoritmo and setAlgoritmo; the library finds these methods through
 * class and method names passed as strings, so a rename must update those strings too.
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
import com.daltenex.ltxmllib12.XmlGeneratedClass;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

public class FRMAB extends XmlGeneratedClass
{
	/**
	 * Set once in init, after whitespace collapsing; setAlgoritmo only checks values and never
	 * writes this field, so every instance keeps the init value.
	 */
	protected String _algoritmo;
	protected BinaryData _primitiveValue;
	
	/**
	 * The default element name is FRMA; the other constructor lets a caller supply a different
	 * name.
	 */
	public FRMAB()
	{
		setElementName("FRMA");
		init();
	}
	
	public FRMAB(String elementName)
	{
		setElementName(elementName);
		init();
	}
		
	/**
	 * Also called from clone, so anything added here runs for each copy as well. Failures from the
	 * table builders are printed and rethrown as InternalError, so a bad table makes construction
	 * fail instead of returning an object without its metadata.
	 */
	protected void init()
	{		
		try
		{
			Registration.iRegistrationIndicator = 0;
			
			this._algoritmo = Conversions.convertStringFromString("SHA1withRSA", WhitespaceRule.Collapse);
			this._primitiveValue = BinaryData.getEmpty();
			
			// Both builders are called only to make sure the static tables exist before the object
			// is used; the arrays they return are discarded.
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
	 * init on the copy first resets its fields to the defaults, and then the original's values are
	 * assigned over them. Both objects then refer to the same BinaryData instance.
	 */
	public Object clone () throws CloneNotSupportedException
	{	
		try
		{
			XmlObjectBase copy = (XmlObjectBase) super.clone();
			((FRMAB)copy).init();

			((FRMAB)copy)._algoritmo = this._algoritmo;
			((FRMAB)copy)._primitiveValue = this._primitiveValue;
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
	
	
	public String getAlgoritmo() throws LtException
	{
		return this._algoritmo;
	}
	/**
	 * Acts as a check, not a store: both strings go through the same conversion, and only an equal
	 * result passes. For example, "SHA1withRSA" returns quietly, while "SHA256withRSA" throws
	 * LtInvalidStateException and leaves the field unchanged.
	 */
	public void setAlgoritmo(String value ) throws LtException
	{
		if(!Conversions.convertStringToString(value).equals(Conversions.convertStringToString(this._algoritmo)))
		{
     		throw new LtInvalidStateException("The Property algoritmo is marked as readonly, can only contain the value 'SHA1withRSA'");
		}
	}
	
		
	
	public BinaryData getPrimitiveValue() 
	{	
		return this._primitiveValue;
	}
	
	/**
	 * There is no null check; whatever is passed becomes the element content, which getClassInfo
	 * declares as base64 binary.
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
	 * Built lazily on the first call and then shared by every FRMAB instance through the static
	 * field. It places the element in a sequence group and routes its text through the
	 * primitive-value accessors with base64 conversion. The name recorded here stays FRMA even
	 * when an instance was constructed with another element name.
	 */
	protected ParentElementInfo getClassInfo() throws Exception
	{	
		if(_parentElementInfo==null)
		{
			_parentElementInfo = new ParentElementInfo
				(
					XmlElementGroupType.Sequence,	// Type of Group this element is included in (sequence, choice or none)
					XmlElementType.Element,	// Type of Element (element, any or group ref)
					"FRMA", 
					"http://www.sii.cl/SiiDte",
					true, 
					false, 
					this.findGetterMethod("TelraNia.SiiDte.FRMAB","getPrimitiveValue"), 
					this.findSetterMethod("TelraNia.SiiDte.FRMAB","setPrimitiveValue", "com.daltenex.ltxmllib12.BinaryData"),
					ConversionType.type_Base64Binary, 
					null, 
					false
				);
		}
		return _parentElementInfo;
	}

	

	/**
	 * The array is empty because the element declares no child elements, only text and the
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
	 * Holds one entry, the algoritmo attribute, converted as a string with whitespace preserved,
	 * although init collapses whitespace on the default value.
	 */
	protected AttributeInfo[] getClassAttributeInfo() throws Exception
	{
		if(_attributeInfo==null)
		{
			_attributeInfo = new AttributeInfo[]{
				new AttributeInfoPrimitive(
					"algoritmo", 
					"",
					this.findGetterMethod("TelraNia.SiiDte.FRMAB","getAlgoritmo"),
					this.findSetterMethod("TelraNia.SiiDte.FRMAB","setAlgoritmo", "java.lang.String"),
					ConversionType.type_String, 
					null,
					WhitespaceRule.Preserve, 
					new PrimitiveRestrictions("","-1","-1","","","","","-1"),
					null
		       )
			};
		}
		return _attributeInfo;		
	}



}
