package TorreTix.ds;

import TorreTix.LibroCV_v10Lib.Registration;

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

/**
 * Holds one X509Certificate child element as binary data, converted as base64Binary according to
 * its element info.
 */
public class X509Data extends XmlGeneratedClass {
	// Instance Fields

	protected BinaryData _x509Certificate;

	/**
	 * Constructor Method
	 */
	public X509Data() {
		setElementName("X509Data");
		init();
	}

	/**
	 * Constructor Method that allows the element name to be set.
	 * 
	 * @param elementName
	 *            The element name
	 */
	public X509Data(String elementName) {
		setElementName(elementName);
		init();
	}

	/**
	 * Initialization Method.
	 */
	protected void init() {
		try {
			Registration.iRegistrationIndicator = 0;

			// Starts as an empty BinaryData rather than null, so getX509Certificate on a new
			// instance has something to return.
			_x509Certificate = BinaryData.getEmpty();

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
			X509Data cloned = (X509Data) super.clone();
			cloned.init();

			// The clone gets its own BinaryData object built from the original's, instead of
			// sharing the field with it.
			cloned._x509Certificate = new BinaryData(_x509Certificate);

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

	public BinaryData getX509Certificate() throws LtException {
		return _x509Certificate;
	}

	public void setX509Certificate(BinaryData value) throws LtException {
		// Slot 0 is filled by getClassElementInfo, which init calls, so this lookup works on any
		// constructed instance. If checkRestriction throws, the previous certificate is kept.
		ElementInfo ei = _elementInfo[0];
		ei.checkRestriction(value);
		_x509Certificate = value;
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
					"X509Data", "http://www.w3.org/2000/09/xmldsig#", true,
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
			// Declares the element as base64Binary with the collapse whitespace rule. The
			// accessors are found by name, so renaming getX509Certificate or setX509Certificate
			// breaks this entry.
			elementInfo[0] = new ElementInfoSeqPrimMnd(
					"X509Certificate",
					"http://www.w3.org/2000/09/xmldsig#",
					findGetterMethod("TorreTix.ds.X509Data",
							"getX509Certificate"),
					findSetterMethod("TorreTix.ds.X509Data",
							"setX509Certificate",
							"com.daltenex.ltxmllib12.BinaryData"),
					null, null, ConversionType.type_Base64Binary, null,
					WhitespaceRule.Collapse, new PrimitiveRestrictions("",
							"-1", "-1", "", "", "", "", "-1"));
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
