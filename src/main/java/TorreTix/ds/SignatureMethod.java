package TorreTix.ds;

import TorreTix.LibroCV_v10Lib.Registration;
import TorreTix.LibroCV_v10Lib.SignatureMethod_Algorithm;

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

/**
 * Holds the single Algorithm attribute of the xmldsig SignatureMethod element. It has no child
 * elements, so its element info table is empty.
 */
public class SignatureMethod extends XmlGeneratedClass {
	// Instance Fields

	protected SignatureMethod_Algorithm _algorithm;

	/**
	 * Constructor Method
	 */
	public SignatureMethod() {
		setElementName("SignatureMethod");
		init();
	}

	/**
	 * Constructor Method that allows the element name to be set.
	 * 
	 * @param elementName
	 *            The element name
	 */
	public SignatureMethod(String elementName) {
		setElementName(elementName);
		init();
	}

	/**
	 * Initialization Method.
	 */
	protected void init() {
		try {
			Registration.iRegistrationIndicator = 0;

			// Every new or cloned instance starts with this algorithm until setAlgorithm replaces
			// it.
			_algorithm = SignatureMethod_Algorithm.HttpColonSlashSlashwwwFulshxmldsigHashrsaMinussha1;

			// Get The Class's Metadata
			getClassAttributeInfo();
			// Loading the metadata here fills the static tables before any accessor can read them.
			// Any failure becomes an InternalError, so the constructors throw no checked
			// exception.
			getClassElementInfo();
		} catch (LtException e) {
			e.printStackTrace();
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
			SignatureMethod cloned = (SignatureMethod) super.clone();
			cloned.init();

			// Replaces the default that init just set on the clone. The value is assigned by
			// reference, not rebuilt.
			cloned._algorithm = _algorithm;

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

	public SignatureMethod_Algorithm getAlgorithm() {
		return _algorithm;
	}

	public void setAlgorithm(SignatureMethod_Algorithm value) {
		_algorithm = value;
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
		if (_parentElementInfo == null) {
			// Built once on the first call and then shared by every instance. The name and
			// namespace must match getTargetNamespace and getNamespace.
			_parentElementInfo = new ParentElementInfo(
					XmlElementGroupType.Sequence, XmlElementType.Element,
					"SignatureMethod", "http://www.w3.org/2000/09/xmldsig#",
					true, false, null, null, ConversionType.type_None, null,
					false);
		}
		return _parentElementInfo;
	}

	private static ElementInfo[] _elementInfo = null;

	/**
	 * Gets the info of the elements in this class.
	 * 
	 * @return The info of the elements in this class.
	 */
	protected ElementInfo[] getClassElementInfo() throws Exception {
		if (_elementInfo == null) {
			_elementInfo = new ElementInfo[0];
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
			_attributeInfo = new AttributeInfo[1];
			// The getter, setter and enum class are found by name at run time, so renaming
			// getAlgorithm, setAlgorithm or SignatureMethod_Algorithm breaks this lookup.
			_attributeInfo[0] = new AttributeInfoEnum(
					"Algorithm",
					"",
					findGetterMethod("TorreTix.ds.SignatureMethod",
							"getAlgorithm"),
					findSetterMethod("TorreTix.ds.SignatureMethod",
							"setAlgorithm",
							"TorreTix.LibroCV_v10Lib.SignatureMethod_Algorithm"),
					getEnumFromString("TorreTix.LibroCV_v10Lib.SignatureMethod_Algorithm"),
					null);
		}
		return _attributeInfo;
	}
}
