/*
 * Represents one XML element in the SiiDte namespace whose content is a sequence of two integer
 * child elements, D then H, each held as a BigInteger. The class-level metadata is built lazily
 * into static fields and shared by every instance: a parent element description, two element
 * descriptors bound by reflection to the getters and setters, and an empty attribute list.
 * Construction and cloning both run init, which resets the values and makes sure the element
 * descriptors exist before any setter needs them.
 */
package MiveTro.SiiDte;

import MiveTro.EnvioBOLETA_v11Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.ParentElementInfo;
import com.daltenex.ltxmllib12.PrimitiveRestrictions;
import com.daltenex.ltxmllib12.WhitespaceRule;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlGeneratedClass;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

import java.math.BigInteger;

public class RNG extends XmlGeneratedClass
{
	public RNG() 
	{		
		super();
		setElementName("RNG");

		// init this and the containing members
		init();
	}

	public RNG(String elementName) 
	{	
		super();
		setElementName(elementName);

		// init this and the containing members
		init();
	}

	
	protected void init()
	{
		try {
            // Writes zero to a static field of Registration on every construction and every clone.
            Registration.iRegistrationIndicator = 0;		
			// init class data
			_d = BigInteger.ZERO;			
			_h = BigInteger.ZERO;			

			getClassAttributeInfo();
			// Must run before any setter, because setD and setH index _elementInfo without a null
			// check.
			getClassElementInfo();

		} catch (LtException e) {			
			e.printStackTrace();
			// Any failure while building metadata becomes an unchecked InternalError, which is why
			// the constructors declare no exceptions.
			throw new InternalError();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			throw new InternalError();
		}
	}
		
	public Object clone() throws CloneNotSupportedException{
		RNG newObject = null;
		
		try {
			newObject = (RNG)super.clone();  
			// Here init resets the copy's values to zero, and the next lines replace them with
			// values parsed from the original's decimal text, so a source value of 12345 gives the
			// copy a new BigInteger equal to 12345.
			newObject.init();
			// clone object contents here
			newObject._d = new BigInteger(_d.toString());
			newObject._h = new BigInteger(_h.toString());
			return newObject;
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			throw new InternalError();
		}
	}
	
	public String getTargetNamespace() 
	{
		return "http://www.sii.cl/SiiDte";
	}
	
		
	public BigInteger getD() throws LtException
	{
		return _d;				
	}
		
	public void setD(BigInteger value) throws LtException
	{
		// Index 0 is the descriptor for D; if the restriction check throws, _d keeps its old
		// value.
		_elementInfo[0].checkRestriction(value);
		_d = value;
	}
	
			
	public BigInteger getH() throws LtException
	{
		return _h;				
	}
		
	public void setH(BigInteger value) throws LtException
	{
		_elementInfo[1].checkRestriction(value);
		_h = value;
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
	
	protected BigInteger _d;
	protected BigInteger _h;
	private static ParentElementInfo _parentElementInfo = null;
	/**
	 * The array is filled in a local and only then assigned, so with volatile another thread sees
	 * either null or both entries in place.
	 */
	private static volatile ElementInfo[] _elementInfo = null;
	private static AttributeInfo[] _attributeInfo = null;

	protected ParentElementInfo getClassInfo() throws Exception
	{
		if(_parentElementInfo == null)
		{
			_parentElementInfo = new ParentElementInfo
			(XmlElementGroupType.Sequence,
			XmlElementType.Element,
			"RNG",
			"http://www.sii.cl/SiiDte",
			true,
			false,
			null,
			null,
			ConversionType.type_None,
			null,
			false);
		}
		return _parentElementInfo;
	}

	protected ElementInfo[] getClassElementInfo() throws Exception
	{
		if(_elementInfo == null)
		{
			ElementInfo[] elementInfo = new ElementInfo[2];
			elementInfo[0] = new ElementInfoSeqPrimMnd
			(
				"D",
				"http://www.sii.cl/SiiDte",				
				findGetterMethod("MiveTro.SiiDte.RNG", "getD"),
				findSetterMethod("MiveTro.SiiDte.RNG", "setD", "java.math.BigInteger"),
				null,
				null,
				ConversionType.type_Integer,
				null,
				WhitespaceRule.Collapse,
				new PrimitiveRestrictions("", "-1", "-1", "1", "", "", "", "-1")
			);
			elementInfo[1] = new ElementInfoSeqPrimMnd
			(
				"H",
				"http://www.sii.cl/SiiDte",				
				findGetterMethod("MiveTro.SiiDte.RNG", "getH"),
				findSetterMethod("MiveTro.SiiDte.RNG", "setH", "java.math.BigInteger"),
				null,
				null,
				ConversionType.type_Integer,
				null,
				WhitespaceRule.Collapse,
				new PrimitiveRestrictions("", "-1", "-1", "1", "", "", "", "-1")
			);
			_elementInfo = elementInfo;
		}
		return _elementInfo;
	}

	protected AttributeInfo[] getClassAttributeInfo() throws Exception
	{
		if(_attributeInfo == null)
		{
			// A zero-length array: this element carries no XML attributes.
			_attributeInfo = new AttributeInfo[0];
		}
		return _attributeInfo;
	}	
}
