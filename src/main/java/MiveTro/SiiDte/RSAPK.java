/*
 * Represents one XML element in the SiiDte namespace whose content is a sequence of two child
 * elements, M then E, each holding binary data that is converted to and from base64 text. Three
 * kinds of class-level metadata are kept in static fields and shared by every instance: a parent
 * element description, two element descriptors bound by reflection to the getters and setters, and
 * an empty attribute list. Construction and cloning both go through init, which resets both values
 * to empty and builds the descriptors that the setters index into.
 */
package MiveTro.SiiDte;

import MiveTro.EnvioBOLETA_v11Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.BinaryData;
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

public class RSAPK extends XmlGeneratedClass
{
	public RSAPK() 
	{		
		super();
		setElementName("RSAPK");

		// init this and the containing members
		init();
	}

	public RSAPK(String elementName) 
	{	
		super();
		setElementName(elementName);

		// init this and the containing members
		init();
	}

	
	protected void init()
	{
		try {
            // Writes zero to a static field of Registration each time an instance is built or
            // cloned.
            Registration.iRegistrationIndicator = 0;		
			// init class data
			_m = BinaryData.getEmpty();			
			_e = BinaryData.getEmpty();			

			getClassAttributeInfo();
			// This must have run before setM or setE, since they read _elementInfo[0] and [1]
			// directly.
			getClassElementInfo();

		} catch (LtException e) {			
			e.printStackTrace();
			throw new InternalError();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			// Every checked failure is printed and turned into InternalError, so callers of the
			// constructors see no checked exception.
			throw new InternalError();
		}
	}
		
	public Object clone() throws CloneNotSupportedException {
		RSAPK newObject = null;
		
		try {
			newObject = (RSAPK)super.clone();  
			// After init resets the copy to empty values, the next lines give it new BinaryData
			// objects constructed from the original's M and E.
			newObject.init();
			// clone object contents here
			newObject._m = new BinaryData(_m);
			newObject._e = new BinaryData(_e);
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
	
		
	public BinaryData getM() throws LtException
	{
		return _m;				
	}
		
	public void setM(BinaryData value) throws LtException
	{
		// Index 0 is the descriptor for M; a failed check throws before _m is replaced.
		_elementInfo[0].checkRestriction(value);
		_m = value;
	}
	
			
	public BinaryData getE() throws LtException
	{
		return _e;				
	}
		
	public void setE(BinaryData value) throws LtException
	{
		// Index 1 matches E, the second entry in getClassElementInfo, so this index and that order
		// must stay in step.
		_elementInfo[1].checkRestriction(value);
		_e = value;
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
	
	protected BinaryData _m;
	protected BinaryData _e;
	private static ParentElementInfo _parentElementInfo = null;
	/**
	 * The array is built in a local variable first, so a reader through this volatile field never
	 * sees it half filled.
	 */
	private static volatile ElementInfo[] _elementInfo = null;
	private static AttributeInfo[] _attributeInfo = null;

	protected ParentElementInfo getClassInfo() throws Exception
	{
		if(_parentElementInfo == null)
		{
			// This description is created on the first call to getClassInfo, not from init.
			_parentElementInfo = new ParentElementInfo
			(XmlElementGroupType.Sequence,
			XmlElementType.Element,
			"RSAPK",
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
				"M",
				"http://www.sii.cl/SiiDte",				
				findGetterMethod("MiveTro.SiiDte.RSAPK", "getM"),
				findSetterMethod("MiveTro.SiiDte.RSAPK", "setM", "com.daltenex.ltxmllib12.BinaryData"),
				null,
				null,
				ConversionType.type_Base64Binary,
				null,
				WhitespaceRule.Collapse,
				new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")
			);
			elementInfo[1] = new ElementInfoSeqPrimMnd
			(
				"E",
				"http://www.sii.cl/SiiDte",				
				findGetterMethod("MiveTro.SiiDte.RSAPK", "getE"),
				findSetterMethod("MiveTro.SiiDte.RSAPK", "setE", "com.daltenex.ltxmllib12.BinaryData"),
				null,
				null,
				ConversionType.type_Base64Binary,
				null,
				WhitespaceRule.Collapse,
				new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")
			);
			_elementInfo = elementInfo;
		}
		return _elementInfo;
	}

	protected AttributeInfo[] getClassAttributeInfo() throws Exception
	{
		if(_attributeInfo == null)
		{
			// An empty array: the element has no XML attributes.
			_attributeInfo = new AttributeInfo[0];
		}
		return _attributeInfo;
	}	
}
