/*
 * Models the XML-DSig Signature element as a sequence of three mandatory children: a SignedInfo, a
 * base64 SignatureValue and a KeyInfo, built on the XmlGeneratedClass binding base. Each
 * constructor sets the element name and then calls init, which fills the children with fresh
 * defaults and builds the class-wide attribute and element metadata. That metadata names each
 * child's getter and setter by string, so those methods must keep exactly the listed names and
 * parameter types. clone deep-copies the children, so a copy shares no child objects with the
 * original.
 */
package MiveTro.ds;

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
import com.daltenex.ltxmllib12.data.ElementInfoSeqClsMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

public class Signature extends XmlGeneratedClass
{
	/**
	 MiveTro.ds.Signature.Signature
	**/
	public Signature()
	{
		setElementName("Signature");
		init();
	}
	/**
	MiveTro.ds.Signature.Signature
	* @param elementName - The name of the element to use for this class
	**/
	public Signature(String elementName)
	{
		setElementName(elementName);
		init();
	}
	/**
	 * init fills all three fields with non-null defaults, and the SignedInfo and KeyInfo setters
	 * pass their argument through throw_IfPropertyIsNull before storing it.
	 */
	protected SignedInfo _signedInfo; // required
	protected BinaryData _signatureValue; // required
	protected KeyInfo _keyInfo; // required
	/**
	 * Runs from both constructors and from clone. Any exception, checked or not, is printed and
	 * rethrown as InternalError, which is why the constructors declare no checked exceptions.
	 */
	protected void init()
	{

		try {
			// Initialize ourselves
			Registration.iRegistrationIndicator = 0;
			_signedInfo = new SignedInfo("SignedInfo");

			_signatureValue = BinaryData.getEmpty(); // required

			_keyInfo = new KeyInfo("KeyInfo");

			// Builds the static metadata arrays on first use. setSignatureValue indexes
			// _elementInfo directly and relies on this call having already run.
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
	/**
	 * super.clone gives a shallow copy, and init then gives it fresh default children. Those
	 * children are replaced below by clones of this object's children, or left null where this
	 * object's child is null.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		try {
			// Clone ourselves
			Signature newObject = (Signature) super.clone();
			newObject.init();

			newObject._signedInfo = null;
			if (_signedInfo != null){
				newObject._signedInfo = (SignedInfo) _signedInfo.clone();
			}

			// Builds a new BinaryData from the current value instead of sharing the same reference
			// with the clone.
			newObject._signatureValue = new BinaryData(_signatureValue);

			newObject._keyInfo = null;
			if (_keyInfo != null){
				newObject._keyInfo = (KeyInfo) _keyInfo.clone();
			}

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
	public SignedInfo getSignedInfo()
	{
		return _signedInfo;
	}
	public void setSignedInfo(SignedInfo value) throws LtException
	{
		throw_IfPropertyIsNull(value, "SignedInfo");

		if (value != null) {
			// Renames the given object's element to SignedInfo through getBase. An instance
			// constructed under another element name is therefore written with the tag this
			// sequence expects.
			setElementName(value.getBase(), "SignedInfo");
		}
		_signedInfo = value;
	}
	public BinaryData getSignatureValue() throws LtException
	{
		return _signatureValue;
	}
	public void setSignatureValue(BinaryData value) throws LtException
	{
		// _elementInfo[1] is the SignatureValue entry, the second in the array built by
		// getClassElementInfo. The check runs before the assignment, so if it throws, the field
		// keeps its old value.
		_elementInfo[1].checkRestriction(value);
		_signatureValue = value;
	}
	public KeyInfo getKeyInfo()
	{
		return _keyInfo;
	}
	public void setKeyInfo(KeyInfo value) throws LtException
	{
		throw_IfPropertyIsNull(value, "KeyInfo");

		if (value != null) {
			setElementName(value.getBase(), "KeyInfo");
		}
		_keyInfo = value;
	}
	public String getNamespace()
	{
		return "http://www.w3.org/2000/09/xmldsig#";
	}
  	/**
  	 * Returns the object itself; a parent passes this to setElementName when the object is
  	 * assigned as one of its children.
  	 */
  	public XmlObjectBase getBase()
	{
		return this;
	}
	protected void onEvent(XmlObjectBase msgSource, int msgType, Object data) throws LtInvalidStateException {
	}


	/**
	 * Metadata is cached in static fields, built once and then shared by every Signature instance.
	 */
	private static ParentElementInfo _parentElementInfo = null;
	private static volatile ElementInfo[] _elementInfo = null;
	private static AttributeInfo[] _attributeInfo = null;

	protected ParentElementInfo getClassInfo() throws Exception {
		if (_parentElementInfo == null) {
			_parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "Signature", "http://www.w3.org/2000/09/xmldsig#", true, false, null, null, ConversionType.type_None, null, false);
		}
		return _parentElementInfo;
	}

	protected ElementInfo[] getClassElementInfo() throws Exception {
		if (_elementInfo == null) {
		// Entries are listed in the sequence's child order: SignedInfo, SignatureValue, KeyInfo.
		// setSignatureValue depends on index 1 being SignatureValue. A wrong class name here makes
		// Class.forName throw, and init turns that into InternalError.
		_elementInfo = new ElementInfo[] { 
				new ElementInfoSeqClsMnd(
					"SignedInfo"
					,"http://www.w3.org/2000/09/xmldsig#"
					, findGetterMethod("MiveTro.ds.Signature", "getSignedInfo") 
					, findSetterMethod("MiveTro.ds.Signature", "setSignedInfo", "MiveTro.ds.SignedInfo") 
					, XmlElementType.Element
					, Class.forName("MiveTro.ds.SignedInfo") 
					, true)
				,new ElementInfoSeqPrimMnd(
					"SignatureValue"
					,"http://www.w3.org/2000/09/xmldsig#"
					, findGetterMethod("MiveTro.ds.Signature", "getSignatureValue") 
					, findSetterMethod("MiveTro.ds.Signature", "setSignatureValue", "com.daltenex.ltxmllib12.BinaryData")
					, null
					, null
					, ConversionType.type_Base64Binary
					, null 
					, WhitespaceRule.Collapse
					, new PrimitiveRestrictions("","-1","-1","","","","","-1"))
				,new ElementInfoSeqClsMnd(
					"KeyInfo"
					,"http://www.w3.org/2000/09/xmldsig#"
					, findGetterMethod("MiveTro.ds.Signature", "getKeyInfo") 
					, findSetterMethod("MiveTro.ds.Signature", "setKeyInfo", "MiveTro.ds.KeyInfo") 
					, XmlElementType.Element
					, Class.forName("MiveTro.ds.KeyInfo") 
					, true)
			}; }
		return _elementInfo;
	}

	protected AttributeInfo[] getClassAttributeInfo() throws Exception {
		if (_attributeInfo == null) {
		_attributeInfo = new AttributeInfo[] { 
			}; }
		return _attributeInfo;
	}


}
