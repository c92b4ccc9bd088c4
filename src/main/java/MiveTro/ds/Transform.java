/*
 * Models the XML-DSig Transform element, which has no child elements and a single string Algorithm
 * attribute. init gives that attribute an empty default and builds the class-wide metadata.
 * setAlgorithm collapses whitespace and checks the result against the attribute's restrictions
 * before storing it, so any stored value has passed that check.
 */
package MiveTro.ds;

import MiveTro.EnvioBOLETA_v11Lib.Registration;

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

public class Transform extends XmlGeneratedClass
{
	/**
	 MiveTro.ds.Transform.Transform
	**/
	public Transform()
	{
		setElementName("Transform");
		init();
	}
	/**
	MiveTro.ds.Transform.Transform
	* @param elementName - The name of the element to use for this class
	**/
	public Transform(String elementName)
	{
		setElementName(elementName);
		init();
	}
	protected String _algorithm; // required
	protected void init()
	{

		try {
			// Initialize ourselves
			Registration.iRegistrationIndicator = 0;
			_algorithm = ""; // required

			// Must run before setAlgorithm is ever called, because the setter indexes the static
			// attribute array built here.
			getClassAttributeInfo();
			getClassElementInfo();

			
		} catch (LtException ex) {
			ex.printStackTrace();
			throw new InternalError();
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new InternalError();
		}
	}
	public Object clone() throws CloneNotSupportedException
	{
		try {
			// Clone ourselves
			Transform newObject = (Transform) super.clone();
			newObject.init();

			// Strings are immutable, so the clone can share the same reference.
			newObject._algorithm = _algorithm;

			return newObject;
		} catch (CloneNotSupportedException ex) {
			ex.printStackTrace();
			throw new InternalError();
		}
	}
	public String getTargetNamespace()
	{
		return "http://www.w3.org/2000/09/xmldsig#";
	}
	public String getAlgorithm() throws LtException
	{
		return _algorithm;
	}
	public void setAlgorithm(String value) throws LtException
	{
		// Whitespace is collapsed first, so the restriction check and the stored value both see
		// the normalised text. If the check throws, _algorithm keeps its previous value.
		value = WhitespaceUtils.collapse(value);
		((AttributeInfoPrimitive)_attributeInfo[0]).checkRestriction(value);
		_algorithm = value;
	}
	public String getNamespace()
	{
		return "http://www.w3.org/2000/09/xmldsig#";
	}
  	public XmlObjectBase getBase()
	{
		return this;
	}
	protected void onEvent(XmlObjectBase msgSource, int msgType, Object data) throws LtInvalidStateException {
	}


	/**
	 * Cached metadata shared by all Transform instances and built lazily by the getters below.
	 */
	private static ParentElementInfo _parentElementInfo = null;
	private static volatile ElementInfo[] _elementInfo = null;
	private static AttributeInfo[] _attributeInfo = null;

	protected ParentElementInfo getClassInfo() throws Exception {
		if (_parentElementInfo == null) {
			_parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "Transform", "http://www.w3.org/2000/09/xmldsig#", true, false, null, null, ConversionType.type_None, null, false);
		}
		return _parentElementInfo;
	}

	protected ElementInfo[] getClassElementInfo() throws Exception {
		if (_elementInfo == null) {
		// The array is empty because Transform declares no child elements.
		_elementInfo = new ElementInfo[] { 
			}; }
		return _elementInfo;
	}

	protected AttributeInfo[] getClassAttributeInfo() throws Exception {
		if (_attributeInfo == null) {
		// This is _attributeInfo[0], the entry that setAlgorithm casts to AttributeInfoPrimitive.
		// It declares string conversion with the Collapse whitespace rule. The setter lookup names
		// java.lang.String as the parameter type, so the setter's signature must keep matching it.
		_attributeInfo = new AttributeInfo[] { 
				new AttributeInfoPrimitive(
					 "Algorithm"
					, ""
					, findGetterMethod("MiveTro.ds.Transform", "getAlgorithm") 
					, findSetterMethod("MiveTro.ds.Transform", "setAlgorithm", "java.lang.String") 
					, ConversionType.type_String
					, null
					, WhitespaceRule.Collapse 
					, new PrimitiveRestrictions("","-1","-1","","","","","-1") 
					, null 
				)
			}; }
		return _attributeInfo;
	}


}
