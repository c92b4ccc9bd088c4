/*
 * Models the XML-DSig SignatureMethod element, which has no child elements and a single Algorithm
 * attribute typed as the SignatureMethod_Algorithm enum. init sets that attribute to a default
 * constant and builds the class-wide metadata, and clone carries the enum value across after init
 * has reset it. The attribute metadata finds getAlgorithm and setAlgorithm by name, so their
 * signatures must stay as declared.
 */
package MiveTro.ds;

import MiveTro.EnvioBOLETA_v11Lib.Registration;
import MiveTro.EnvioBOLETA_v11Lib.SignatureMethod_Algorithm;

import com.daltenex.ltxmllib12.AttributeInfo;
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

public class SignatureMethod extends XmlGeneratedClass
{
	/**
	 MiveTro.ds.SignatureMethod.SignatureMethod
	**/
	public SignatureMethod()
	{
		setElementName("SignatureMethod");
		init();
	}
	/**
	MiveTro.ds.SignatureMethod.SignatureMethod
	* @param elementName - The name of the element to use for this class
	**/
	public SignatureMethod(String elementName)
	{
		setElementName(elementName);
		init();
	}
	protected SignatureMethod_Algorithm _algorithm; // required
	protected void init()
	{

		try {
			// Initialize ourselves
			Registration.iRegistrationIndicator = 0;
			// This default applies to every new instance, including the one that SignedInfo.init
			// creates for its own SignatureMethod child.
			_algorithm = SignatureMethod_Algorithm.HttpColonSlashSlashwwwFulshxmldsigHashrsaMinussha1; // required

			// Forces the static metadata to be built on first construction. Any failure becomes
			// InternalError through the catch blocks below.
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
			SignatureMethod newObject = (SignatureMethod) super.clone();
			newObject.init();

			// The enum constant is assigned directly; both objects can safely refer to the same
			// constant.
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
	public SignatureMethod_Algorithm getAlgorithm()
	{
		return _algorithm;
	}
	/**
	 * Stores the value as given. Unlike the Transform attribute setter, this one runs no
	 * whitespace handling or restriction check.
	 */
	public void setAlgorithm(SignatureMethod_Algorithm value) 
	{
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
	 * Cached metadata shared by all SignatureMethod instances and built lazily by the getters
	 * below.
	 */
	private static ParentElementInfo _parentElementInfo = null;
	private static volatile ElementInfo[] _elementInfo = null;
	private static AttributeInfo[] _attributeInfo = null;

	protected ParentElementInfo getClassInfo() throws Exception {
		if (_parentElementInfo == null) {
			_parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "SignatureMethod", "http://www.w3.org/2000/09/xmldsig#", true, false, null, null, ConversionType.type_None, null, false);
		}
		return _parentElementInfo;
	}

	protected ElementInfo[] getClassElementInfo() throws Exception {
		if (_elementInfo == null) {
		// The array is empty because this element declares no child elements.
		_elementInfo = new ElementInfo[] { 
			}; }
		return _elementInfo;
	}

	protected AttributeInfo[] getClassAttributeInfo() throws Exception {
		if (_attributeInfo == null) {
		// The single entry describes the Algorithm attribute. getEnumFromString receives the
		// enum's class name, and the setter lookup names that same class as its parameter type, so
		// renaming the enum or changing setAlgorithm's signature must be mirrored here.
		_attributeInfo = new AttributeInfo[] { 
				new AttributeInfoEnum(
					 "Algorithm"
					, ""
					, findGetterMethod("MiveTro.ds.SignatureMethod", "getAlgorithm")
					, findSetterMethod("MiveTro.ds.SignatureMethod", "setAlgorithm", "MiveTro.EnvioBOLETA_v11Lib.SignatureMethod_Algorithm")
					, getEnumFromString("MiveTro.EnvioBOLETA_v11Lib.SignatureMethod_Algorithm")
					, null
				)
			}; }
		return _attributeInfo;
	}


}
