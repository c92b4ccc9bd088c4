/*
 * Models the XML-DSig SignedInfo element as a sequence of three children in fixed order:
 * CanonicalizationMethod, SignatureMethod and Reference. init creates a fresh instance of each
 * child under its expected element name, so a new SignedInfo, and therefore a new Signature,
 * already holds a complete default tree. Each setter passes its value through
 * throw_IfPropertyIsNull and renames the child to the tag this sequence uses. clone rebuilds the
 * tree by cloning each child, so a copy can be changed without touching the original.
 */
package MiveTro.ds;

import MiveTro.EnvioBOLETA_v11Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.ParentElementInfo;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlGeneratedClass;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.data.ElementInfoSeqClsMnd;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

public class SignedInfo extends XmlGeneratedClass
{
	/**
	 MiveTro.ds.SignedInfo.SignedInfo
	**/
	public SignedInfo()
	{
		setElementName("SignedInfo");
		init();
	}
	/**
	MiveTro.ds.SignedInfo.SignedInfo
	* @param elementName - The name of the element to use for this class
	**/
	public SignedInfo(String elementName)
	{
		setElementName(elementName);
		init();
	}
	/**
	 * init sets all three children to non-null defaults; only the setters or clone can replace
	 * them.
	 */
	protected CanonicalizationMethod _canonicalizationMethod; // required
	protected SignatureMethod _signatureMethod; // required
	protected Reference _reference; // required
	protected void init()
	{

		try {
			// Initialize ourselves
			Registration.iRegistrationIndicator = 0;
			// Each child constructor runs its own init. Building a SignedInfo therefore builds the
			// whole default subtree, with SignatureMethod already holding its default algorithm.
			_canonicalizationMethod = new CanonicalizationMethod("CanonicalizationMethod");

			_signatureMethod = new SignatureMethod("SignatureMethod");

			_reference = new Reference("Reference");

			// Builds the static metadata on the first construction; later calls return the cached
			// arrays.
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
	 * Deep copy: after super.clone and init, each child is replaced by a clone of this object's
	 * child, or by null when that child is null. SignatureMethod.clone, for example, copies only
	 * its enum reference.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		try {
			// Clone ourselves
			SignedInfo newObject = (SignedInfo) super.clone();
			newObject.init();

			newObject._canonicalizationMethod = null;
			if (_canonicalizationMethod != null){
				newObject._canonicalizationMethod = (CanonicalizationMethod) _canonicalizationMethod.clone();
			}

			newObject._signatureMethod = null;
			if (_signatureMethod != null){
				newObject._signatureMethod = (SignatureMethod) _signatureMethod.clone();
			}

			newObject._reference = null;
			if (_reference != null){
				newObject._reference = (Reference) _reference.clone();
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
	public CanonicalizationMethod getCanonicalizationMethod()
	{
		return _canonicalizationMethod;
	}
	public void setCanonicalizationMethod(CanonicalizationMethod value) throws LtException
	{
		// The value passes through throw_IfPropertyIsNull before it is renamed or stored.
		throw_IfPropertyIsNull(value, "CanonicalizationMethod");

		if (value != null) {
			// For example, a CanonicalizationMethod built with the name "X" is renamed to
			// CanonicalizationMethod here before it is stored, so the tag written always matches
			// this sequence's slot.
			setElementName(value.getBase(), "CanonicalizationMethod");
		}
		_canonicalizationMethod = value;
	}
	public SignatureMethod getSignatureMethod()
	{
		return _signatureMethod;
	}
	public void setSignatureMethod(SignatureMethod value) throws LtException
	{
		throw_IfPropertyIsNull(value, "SignatureMethod");

		if (value != null) {
			// Same renaming as above: the SignatureMethod's element name is set to SignatureMethod
			// through its getBase object.
			setElementName(value.getBase(), "SignatureMethod");
		}
		_signatureMethod = value;
	}
	public Reference getReference()
	{
		return _reference;
	}
	public void setReference(Reference value) throws LtException
	{
		throw_IfPropertyIsNull(value, "Reference");

		if (value != null) {
			// Same renaming for the Reference child, through its getBase object.
			setElementName(value.getBase(), "Reference");
		}
		_reference = value;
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
	 * Cached metadata shared by all SignedInfo instances and built lazily by the getters below.
	 */
	private static ParentElementInfo _parentElementInfo = null;
	private static volatile ElementInfo[] _elementInfo = null;
	private static AttributeInfo[] _attributeInfo = null;

	/**
	 * Describes this class as an element sequence named SignedInfo in the xmldsig namespace, built
	 * on the first call and reused after that.
	 */
	protected ParentElementInfo getClassInfo() throws Exception {
		if (_parentElementInfo == null) {
			_parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "SignedInfo", "http://www.w3.org/2000/09/xmldsig#", true, false, null, null, ConversionType.type_None, null, false);
		}
		return _parentElementInfo;
	}

	protected ElementInfo[] getClassElementInfo() throws Exception {
		if (_elementInfo == null) {
		// Entries are listed in the sequence's child order and tie each tag to its getter, its
		// setter and its class. The getter and setter names and the parameter type names must
		// match the methods above. A wrong class name makes Class.forName throw, which init turns
		// into InternalError.
		_elementInfo = new ElementInfo[] { 
				new ElementInfoSeqClsMnd(
					"CanonicalizationMethod"
					,"http://www.w3.org/2000/09/xmldsig#"
					, findGetterMethod("MiveTro.ds.SignedInfo", "getCanonicalizationMethod") 
					, findSetterMethod("MiveTro.ds.SignedInfo", "setCanonicalizationMethod", "MiveTro.ds.CanonicalizationMethod") 
					, XmlElementType.Element
					, Class.forName("MiveTro.ds.CanonicalizationMethod") 
					, false)
				,new ElementInfoSeqClsMnd(
					"SignatureMethod"
					,"http://www.w3.org/2000/09/xmldsig#"
					, findGetterMethod("MiveTro.ds.SignedInfo", "getSignatureMethod") 
					, findSetterMethod("MiveTro.ds.SignedInfo", "setSignatureMethod", "MiveTro.ds.SignatureMethod") 
					, XmlElementType.Element
					, Class.forName("MiveTro.ds.SignatureMethod") 
					, false)
				,new ElementInfoSeqClsMnd(
					"Reference"
					,"http://www.w3.org/2000/09/xmldsig#"
					, findGetterMethod("MiveTro.ds.SignedInfo", "getReference") 
					, findSetterMethod("MiveTro.ds.SignedInfo", "setReference", "MiveTro.ds.Reference") 
					, XmlElementType.Element
					, Class.forName("MiveTro.ds.Reference") 
					, true)
			}; }
		return _elementInfo;
	}

	protected AttributeInfo[] getClassAttributeInfo() throws Exception {
		if (_attributeInfo == null) {
		// The array is empty because SignedInfo declares no attributes.
		_attributeInfo = new AttributeInfo[] { 
			}; }
		return _attributeInfo;
	}


}
