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

/**
 * Wraps exactly one Transform child element. init gives every new instance a fresh default child.
 */
public class Transforms extends XmlGeneratedClass {
	// Instance Fields

	protected Transform _transform;

	/**
	 * Constructor Method
	 */
	public Transforms() {
		setElementName("Transforms");
		init();
	}

	/**
	 * Constructor Method that allows the element name to be set.
	 * 
	 * @param elementName
	 *            The element name
	 */
	public Transforms(String elementName) {
		setElementName(elementName);
		init();
	}

	/**
	 * Initialization Method.
	 */
	protected void init() {
		try {
			Registration.iRegistrationIndicator = 0;

			// The child is built under the element name it is written as inside Transforms.
			_transform = new Transform("Transform");

			// Get The Class's Metadata
			getClassAttributeInfo();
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
			Transforms cloned = (Transforms) super.clone();
			cloned.init();

			// Cleared first so a null child in the original stays null in the clone, instead of
			// keeping the default that init just created.
			cloned._transform = null;
			if (_transform != null) {
				// The clone gets its own Transform object instead of sharing the original's.
				cloned._transform = (Transform) _transform.clone();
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

	public Transform getTransform() {
		return _transform;
	}

	public void setTransform(Transform value) throws LtException {
		throw_IfPropertyIsNull(value, "Transform");
		if (value != null) {
			// Renames the incoming object so it is written as Transform whatever name it was
			// constructed with.
			setElementName(value.getBase(), "Transform");
		}
		_transform = value;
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
			_parentElementInfo = new ParentElementInfo(
					XmlElementGroupType.Sequence, XmlElementType.Element,
					"Transforms", "http://www.w3.org/2000/09/xmldsig#", true,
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
			ElementInfo[] elementInfo = new ElementInfo[1];
			// The accessors and the child class are resolved by name at run time. Renaming
			// getTransform, setTransform or Transform breaks this table.
			elementInfo[0] = new ElementInfoSeqClsMnd("Transform",
					"http://www.w3.org/2000/09/xmldsig#", findGetterMethod(
							"TorreTix.ds.Transforms", "getTransform"),
					findSetterMethod("TorreTix.ds.Transforms", "setTransform",
							"TorreTix.ds.Transform"), XmlElementType.Element,
					Class.forName("TorreTix.ds.Transform"), false);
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
			_attributeInfo = new AttributeInfo[0];
		}
		return _attributeInfo;
	}
}
