/*
 * Represents one element whose content is a string and which may carry a "name" attribute. The
 * text, the attribute value and a flag for whether the attribute is set are kept per instance. The
 * library reaches them through accessors listed in static metadata, which is built on first use
 * and shared across instances. Both constructors run init, which clears the fields and forces the
 * metadata to exist before setName needs it.
 */
package TelraNia.SiiDte;

import TelraNia.EnvioDTE_v10Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.AttributeInfoPrimitive;
import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.ParentElementInfo;
import com.daltenex.ltxmllib12.PrimitiveRestrictions;
import com.daltenex.ltxmllib12.WhitespaceRule;
import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlGeneratedClass;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

@SuppressWarnings("unused")
public class CampoStringA  extends XmlGeneratedClass
{	
	/**
	 * Set to true by setName; getName throws while it is false.
	 */
	protected boolean _isValidName;
	protected String _name;
	/**
	 * Element text, accessed through the registered getPrimitiveValue and setPrimitiveValue; init
	 * starts it as an empty string.
	 */
	protected String _primitiveValue;
	public CampoStringA()
	{
		super();
		
		//Set the name of the element. May be overridden.
		setElementName("campoString");

		//Initialize the object
		init();
	}
	
	public CampoStringA(String elementName)
	{
		super();
		
		//Set the name of the element. May be overriden.
		setElementName(elementName);
	
		//Initialize the object
		init();
	
	}

	/**
	 * Turns any exception from the metadata builders into an InternalError, so constructors stay
	 * free of checked exceptions.
	 */
	protected void init()
	{
		try
		{
			//This is the Registration Indicator
			Registration.iRegistrationIndicator = 0;
			
			this._name = "";
			this._isValidName = false;
			this._primitiveValue = "";
			// This call makes sure _attributeInfo exists before setName indexes its first entry.
			// Being static, it is built by the first instance only.
			getClassAttributeInfo();
			getClassElementInfo();
		}
		catch (LtException e)
		{
			e.printStackTrace();
			throw new InternalError();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			throw new InternalError();
		}
	}
	
	public Object clone() throws CloneNotSupportedException
	{
		try
		{
			if (false)
			{
				throw (LtException) null;
			}
			CampoStringA newObject = (CampoStringA)super.clone();
			// init clears the copy, so the fields are copied back afterwards. The name is carried
			// over only when it is marked valid; otherwise the copy keeps the empty name from
			// init.
			newObject.init();
			
			if (this._isValidName)
			{
				newObject._name = this._name;
				
			}
			newObject._isValidName = this._isValidName;
			newObject._primitiveValue = this._primitiveValue;
			return newObject;
		}
		catch (CloneNotSupportedException e)
		{
			e.printStackTrace();
			throw new InternalError();
		}
		catch (LtException e)
		{
			e.printStackTrace();
			throw new InternalError();
		}
	}
	public String getTargetNamespace()
	{
		return "http://www.sii.cl/SiiDte";
	}
	public String getName() throws LtException
	{
		if (!this._isValidName)
		{
			throw new LtInvalidStateException("The Property name is not valid. Set nameValid = true");
		}
		return _name;
	}
	
	public void setName(String value) throws LtException
	{
		// Whitespace is preserved, then the value must pass the restrictions of the one registered
		// attribute before it is stored and flagged valid.
		value = WhitespaceUtils.preserve(value);
		((AttributeInfoPrimitive)_attributeInfo[0]).checkRestriction(value);
		this._isValidName = true;
		this._name = value;
	}

	public boolean isValidName()
	{
		return _isValidName;
	}
	
	public void setValidName(boolean value) throws LtException
	{
		// Does nothing if the flag already matches. Otherwise it resets the name to an empty
		// string through setName and then sets the flag to the requested value. For example, an
		// invalid name followed by setValidName(true) ends with name "" marked valid.
		if (value != this._isValidName)
		{
			setName("");
			this._isValidName = value;
		}
	}


	public String getPrimitiveValue()
	{
		return this._primitiveValue;
	}
	
	public void setPrimitiveValue(String value)
	{
		this._primitiveValue = WhitespaceUtils.preserve(value);
	}
	
	public String getNamespace()
    {
		return "http://www.sii.cl/SiiDte";
	}
	
	public XmlObjectBase getBase()
	{
		return this;
	}
	protected void onEvent(XmlObjectBase msgSource, int msgType, Object data) throws LtInvalidStateException
	{
	}
	/**
	 * Metadata shared by every instance and filled on first request. The class-name strings in
	 * findGetterMethod and findSetterMethod must name this class and its methods exactly, since
	 * lookup is done by those strings.
	 */
	private static ParentElementInfo _parentElementInfo = null;
	private static ElementInfo[] _elementInfo = null;
	private static AttributeInfo[] _attributeInfo = null;
	@Override
	protected ParentElementInfo getClassInfo() throws Exception
	{
		if ( CampoStringA._parentElementInfo == null)
		{
			// Registers a primitive, non-CDATA string element named "campoString" in the SII
			// namespace, whose text goes through getPrimitiveValue and setPrimitiveValue.
			CampoStringA._parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element,"campoString",
        		"http://www.sii.cl/SiiDte", true/*is primitive*/, false /*is CDATA*/,
				 	findGetterMethod("TelraNia.SiiDte.CampoStringA", "getPrimitiveValue"),
					findSetterMethod("TelraNia.SiiDte.CampoStringA", "setPrimitiveValue", "java.lang.String"),
					ConversionType.type_String, null, false);
		}
		return CampoStringA._parentElementInfo;
	}
	@Override
	protected ElementInfo[] getClassElementInfo() throws Exception
	{
		if (CampoStringA._elementInfo == null)
		{
			CampoStringA._elementInfo = new ElementInfo[0];
		}
		return CampoStringA._elementInfo;
	}
	@Override
	protected AttributeInfo[] getClassAttributeInfo() throws Exception
	{
		if (CampoStringA._attributeInfo == null)
		{
			// A single "name" attribute with whitespace preserved, read through getName and
			// isValidName and written through setName.
			CampoStringA._attributeInfo = new AttributeInfo[]
			{
				new AttributeInfoPrimitive("name", "",
					findGetterMethod("TelraNia.SiiDte.CampoStringA", "getName"),
					findSetterMethod("TelraNia.SiiDte.CampoStringA", "setName", "java.lang.String"),
					findGetterMethod("TelraNia.SiiDte.CampoStringA", "isValidName"),
					ConversionType.type_String, null, WhitespaceRule.Preserve,
					new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1"), null)
			};
		}
		return CampoStringA._attributeInfo;
	}
}
