/*
 * SignedInfo maps the xmldsig SignedInfo element, which holds three child elements in a fixed
 * sequence: CanonicalizationMethod, SignatureMethod and Reference. Each constructor sets the
 * element name and then calls init, which fills every child with a fresh default object and builds
 * the class's shared static metadata. The metadata links each child to its getter and setter by
 * reflection, so the library can read and write the children through those methods. The setters
 * fix each child's element name before storing it, and clone makes a deep copy of the whole tree.
 */
package TorreTix.ds;

import TorreTix.LibroCV_v10Lib.Registration;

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

public class SignedInfo extends XmlGeneratedClass {
	// Instance Fields

	protected CanonicalizationMethod _canonicalizationMethod;

	protected SignatureMethod _signatureMethod;

	protected Reference _reference;

	/**
	 * Constructor Method
	 */
	public SignedInfo() {
		setElementName("SignedInfo");
		init();
	}

	/**
	 * Constructor Method that allows the element name to be set.
	 * 
	 * @param elementName
	 *            The element name
	 */
	public SignedInfo(String elementName) {
		setElementName(elementName);
		init();
	}

	/**
	 * Initialization Method.
	 */
	protected void init() {
		try {
			Registration.iRegistrationIndicator = 0;

			// Each default child is built with the element name that its slot in the sequence
			// expects.
			_canonicalizationMethod = new CanonicalizationMethod(
					"CanonicalizationMethod");

			_signatureMethod = new SignatureMethod("SignatureMethod");

			_reference = new Reference("Reference");

			// Get The Class's Metadata
			getClassAttributeInfo();
			// Calling both metadata getters here builds the static tables during the first
			// construction. Any reflection failure, such as a class or method not found by name,
			// therefore shows up at that point.
			getClassElementInfo();
		} catch (LtException e) {
			e.printStackTrace();
			// Every failure is printed and rethrown as an InternalError, so the constructors
			// declare no checked exceptions.
			throw new InternalError();
		} catch (Exception e) {
			e.printStackTrace();
			throw new InternalError();
		}
	}

	/**
	 * Cloning Method.
	 */
	public Object clone() throws CloneNotSupportedException {
		try {
			// keeps the LtException handler below reachable
			if (false) {
				throw (LtException) null;
			}
			SignedInfo cloned = (SignedInfo) super.clone();
			// init first replaces the references copied by super.clone with fresh default
			// children. The steps below then overwrite each one with a clone of this object's
			// child, so the copy shares no child objects with the original.
			cloned.init();

			// Resetting to null first means a null child in the source stays null in the copy,
			// instead of keeping the default that init set.
			cloned._canonicalizationMethod = null;
			if (_canonicalizationMethod != null) {
				cloned._canonicalizationMethod = (CanonicalizationMethod) _canonicalizationMethod
						.clone();
			}

			cloned._signatureMethod = null;
			if (_signatureMethod != null) {
				cloned._signatureMethod = (SignatureMethod) _signatureMethod
						.clone();
			}

			cloned._reference = null;
			if (_reference != null) {
				cloned._reference = (Reference) _reference.clone();
			}

			return cloned;
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			throw new InternalError();
		} catch (LtException e) {
			e.printStackTrace();
			throw new InternalError();
		}
	}

	/**
	 * Gets the target namespace.
	 * 
	 * @return String Target Namespace
	 */
	public String getTargetNamespace() {
		return "http://www.w3.org/2000/09/xmldsig#";
	}

	// Property Methods

	public CanonicalizationMethod getCanonicalizationMethod() {
		return _canonicalizationMethod;
	}

	public void setCanonicalizationMethod(CanonicalizationMethod value)
			throws LtException {
		// The value is handed to throw_IfPropertyIsNull before any other step.
		throw_IfPropertyIsNull(value, "CanonicalizationMethod");
		if (value != null) {
			// Passes the child's base object and the fixed name to setElementName, so the child is
			// written as CanonicalizationMethod whatever name it was built with.
			setElementName(value.getBase(), "CanonicalizationMethod");
		}
		_canonicalizationMethod = value;
	}

	public SignatureMethod getSignatureMethod() {
		return _signatureMethod;
	}

	public void setSignatureMethod(SignatureMethod value) throws LtException {
		throw_IfPropertyIsNull(value, "SignatureMethod");
		if (value != null) {
			setElementName(value.getBase(), "SignatureMethod");
		}
		_signatureMethod = value;
	}

	public Reference getReference() {
		return _reference;
	}

	public void setReference(Reference value) throws LtException {
		throw_IfPropertyIsNull(value, "Reference");
		if (value != null) {
			setElementName(value.getBase(), "Reference");
		}
		_reference = value;
	}

	// Property Subclass Property Accessor Methods

	public String getNamespace() {
		return "http://www.w3.org/2000/09/xmldsig#";
	}

	// Override Methods

	/**
	 * Gets the XmlObjectBase of this class.
	 */
	public XmlObjectBase getBase() {
		return this;
	}

	/**
	 * Event notification.
	 */
	protected void onEvent(XmlObjectBase from, int eventId, Object args)
			throws LtInvalidStateException {
		// nothing in this method
	}

	private static ParentElementInfo _parentElementInfo = null;

	/**
	 * Gets the info of this class.
	 * 
	 * @return The info of this class.
	 */
	protected ParentElementInfo getClassInfo() throws Exception {
		// One descriptor is built on first use and shared by all instances. It describes
		// SignedInfo as a sequence-group element in the xmldsig namespace.
		if (_parentElementInfo == null) {
			_parentElementInfo = new ParentElementInfo(
					XmlElementGroupType.Sequence, XmlElementType.Element,
					"SignedInfo", "http://www.w3.org/2000/09/xmldsig#", true,
					false, null, null, ConversionType.type_None, null, false);
		}
		return _parentElementInfo;
	}

	private static volatile ElementInfo[] _elementInfo = null;

	/**
	 * Gets the info of the elements in this class.
	 * 
	 * @return The info of the elements in this class.
	 */
	protected ElementInfo[] getClassElementInfo() throws Exception {
		if (_elementInfo == null) {
			ElementInfo[] elementInfo = new ElementInfo[3];
			// The entry order matches the element sequence. Each entry finds its getter and setter
			// by class and method name, so renaming a property method breaks this lookup when the
			// table is built.
			elementInfo[0] = new ElementInfoSeqClsMnd(
					"CanonicalizationMethod",
					"http://www.w3.org/2000/09/xmldsig#",
					findGetterMethod("TorreTix.ds.SignedInfo",
							"getCanonicalizationMethod"),
					findSetterMethod("TorreTix.ds.SignedInfo",
							"setCanonicalizationMethod",
							"TorreTix.ds.CanonicalizationMethod"),
					XmlElementType.Element,
					Class.forName("TorreTix.ds.CanonicalizationMethod"), false);
			elementInfo[1] = new ElementInfoSeqClsMnd(
					"SignatureMethod",
					"http://www.w3.org/2000/09/xmldsig#",
					findGetterMethod("TorreTix.ds.SignedInfo",
							"getSignatureMethod"),
					findSetterMethod("TorreTix.ds.SignedInfo", "setSignatureMethod",
							"TorreTix.ds.SignatureMethod"),
							XmlElementType.Element,
					Class.forName("TorreTix.ds.SignatureMethod"), false);
			elementInfo[2] = new ElementInfoSeqClsMnd("Reference",
					"http://www.w3.org/2000/09/xmldsig#", findGetterMethod(
							"TorreTix.ds.SignedInfo", "getReference"),
							findSetterMethod("TorreTix.ds.SignedInfo", "setReference",
									"TorreTix.ds.Reference"), XmlElementType.Element,
					Class.forName("TorreTix.ds.Reference"), true);
			// The array is filled in a local variable and assigned to the volatile field only once
			// it is complete, so another thread never sees a partly filled table.
			_elementInfo = elementInfo;
		}
		return _elementInfo;
	}

	private static AttributeInfo[] _attributeInfo = null;

	/**
	 * Gets the info of the attributes in this class.
	 * 
	 * @return The info of the attributes in this class.
	 */
	protected AttributeInfo[] getClassAttributeInfo() throws Exception {
		if (_attributeInfo == null) {
			// SignedInfo declares no attributes, so its attribute table is an empty array.
			_attributeInfo = new AttributeInfo[0];
		}
		return _attributeInfo;
	}
}
