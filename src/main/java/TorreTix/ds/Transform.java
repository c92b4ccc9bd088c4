package TorreTix.ds;

import TorreTix.LibroCV_v10Lib.Registration;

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

/**
 * Holds the Algorithm attribute of an xmldsig Transform element as a plain string. There are no
 * child elements.
 */
public class Transform extends XmlGeneratedClass {
	// Instance Fields

	protected String _algorithm;

	/**
	 * Constructor Method
	 */
	public Transform() {
		setElementName("Transform");
		init();
	}

	/**
	 * Constructor Method that allows the element name to be set.
	 * 
	 * @param elementName
	 *            The element name
	 */
	public Transform(String elementName) {
		setElementName(elementName);
		init();
	}

	/**
	 * Initialization Method.
	 */
	protected void init() {
		try {
			Registration.iRegistrationIndicator = 0;

			// Starts as the empty string, never null, so getAlgorithm on a new instance returns ""
			// rather than null.
			_algorithm = "";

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
			Transform cloned = (Transform) super.clone();
			cloned.init();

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

	public String getAlgorithm() throws LtException {
		return _algorithm;
	}

	public void setAlgorithm(String value) throws LtException {
		// Whitespace is collapsed before the restriction check, so the stored value is always the
		// collapsed form. For example, "  a\t\tb " is stored as "a b".
		value = WhitespaceUtils.collapse(value);
		// Relies on init having already filled the static attribute table; slot 0 is the Algorithm
		// entry. If checkRestriction throws, the previous value is kept.
		AttributeInfoPrimitive ai = (AttributeInfoPrimitive) _attributeInfo[0];
		ai.checkRestriction(value);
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
			_parentElementInfo = new ParentElementInfo(
					XmlElementGroupType.Sequence, XmlElementType.Element,
					"Transform", "http://www.w3.org/2000/09/xmldsig#", true,
					false, null, null, ConversionType.type_None, null, false);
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
			// The collapse rule declared here matches the one setAlgorithm applies by hand, so
			// both paths must change together. Accessors are found by name, so renaming
			// getAlgorithm or setAlgorithm breaks this entry.
			_attributeInfo[0] = new AttributeInfoPrimitive("Algorithm", "",
					findGetterMethod("TorreTix.ds.Transform", "getAlgorithm"),
					findSetterMethod("TorreTix.ds.Transform", "setAlgorithm",
							"java.lang.String"), ConversionType.type_String,
					null, WhitespaceRule.Collapse, new PrimitiveRestrictions(
							"", "-1", "-1", "", "", "", "", "-1"), null);
		}
		return _attributeInfo;
	}
}
