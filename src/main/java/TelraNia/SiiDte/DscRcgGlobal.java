/*
 * Holds the values of one XML element in the SII namespace: four mandatory child values that
 * always carry a default, and three optional ones, each paired with a validity flag. Setters for
 * the primitive values check the value against the matching entry of a static ElementInfo table
 * before storing it. That table is built lazily by init on first construction. It also binds each
 * child element name to its getter and setter by method name, so the XML library reads and writes
 * instances through these accessors. Each constructor runs init, so the table exists before any
 * setter indexes it.
 */
package TelraNia.SiiDte;

import TelraNia.EnvioDTE_v10Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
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
import com.daltenex.ltxmllib12.data.ElementInfoSeqEnumMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqEnumOpt;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Descuentos o recargos que afectan al total del documento
 * 
 * 
 */
public class DscRcgGlobal extends XmlGeneratedClass {
	/**
	 * Mandatory values (line number, movement type, value type, amount) have no flag and always
	 * hold a value; optional values (GlosaDR, ValorDROtrMnda, IndExeDR) are only readable while
	 * their _isValid flag is true.
	 */
	protected BigInteger _nroLinDR;
	protected DscRcgGlobal_TpoMov _tpoMov;
	protected boolean _isValidGlosaDR;
	protected String _glosaDR;
	protected DineroPorcentajeType _tpoValor;
	protected BigDecimal _valorDR;
	protected boolean _isValidValorDROtrMnda;
	protected BigDecimal _valorDROtrMnda;
	protected DscRcgGlobal_IndExeDR _indExeDR;
	protected boolean _isValidIndExeDR;

	public DscRcgGlobal() {
		setElementName("DscRcgGlobal");
		init();
	}

	/**
	 * Lets the same content be used under another element name; the static metadata is shared with
	 * the default constructor.
	 */
	public DscRcgGlobal(String elementName) {
		setElementName(elementName);
		init();
	}

	/**
	 * Resets every field to its default and marks all optional values absent, then forces the
	 * static attribute and element tables to exist. Any failure is printed and turned into
	 * InternalError, so construction either succeeds fully or aborts.
	 */
	protected void init() {
		try {
			Registration.iRegistrationIndicator = 0;
			_nroLinDR = BigInteger.ZERO;
			_tpoMov = DscRcgGlobal_TpoMov.D;
			_glosaDR = "";
			_isValidGlosaDR = false;
			_tpoValor = DineroPorcentajeType.Percent;
			_valorDR = new BigDecimal(0);
			_valorDROtrMnda = new BigDecimal(0);
			_isValidValorDROtrMnda = false;
			_indExeDR = DscRcgGlobal_IndExeDR.n1;
			_isValidIndExeDR = false;
			// Both calls are needed here because setters index _elementInfo directly and would
			// fail on a null table if init had not filled it.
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
	 * Create a copy of this instance
	 * 
	 * @return the newly created object
	 */
	public Object clone() throws CloneNotSupportedException {
		// super.clone copies field references; init then resets the copy, and the values are
		// copied back one by one, with the number fields rebuilt from their strings.
		try {
			DscRcgGlobal newObject = (DscRcgGlobal) super.clone();
			newObject.init();
			// Rebuilding from toString gives the copy its own BigInteger, e.g. 3 becomes new
			// BigInteger("3").
			newObject._nroLinDR = new BigInteger(_nroLinDR.toString());
			newObject._tpoMov = _tpoMov;

			// When GlosaDR is absent the copy keeps the empty string set by init rather than
			// whatever text the source held.
			if (_isValidGlosaDR) {
				newObject._glosaDR = _glosaDR;
			}

			newObject._isValidGlosaDR = _isValidGlosaDR;
			newObject._tpoValor = _tpoValor;
			// toString keeps the scale, so 12.50 is copied as 12.50, not 12.5.
			newObject._valorDR = new BigDecimal(_valorDR.toString());

			if (_isValidValorDROtrMnda) {
				newObject._valorDROtrMnda = new BigDecimal(
						_valorDROtrMnda.toString());
			}

			newObject._isValidValorDROtrMnda = _isValidValorDROtrMnda;
			newObject._indExeDR = _indExeDR;
			newObject._isValidIndExeDR = _isValidIndExeDR;

			return newObject;
		} catch (CloneNotSupportedException ex) {
			ex.printStackTrace();
			throw new InternalError();
		}
	}

	public String getTargetNamespace() {
		return "http://www.sii.cl/SiiDte";
	}

	public BigInteger getNroLinDR() throws LtException {
		return _nroLinDR;
	}

	public void setNroLinDR(BigInteger value) throws LtException {
		// Index 0 is the NroLinDR entry; setter indices must follow the order of the array built
		// in getClassElementInfo, or values would be checked against another element's
		// restrictions.
		_elementInfo[0].checkRestriction(value);
		_nroLinDR = value;
	}

	public DscRcgGlobal_TpoMov getTpoMov() {
		return _tpoMov;
	}

	public void setTpoMov(DscRcgGlobal_TpoMov value) {
		_tpoMov = value;
	}

	public String getGlosaDR() throws LtException {
		// Reading an absent optional value throws rather than returning the stored default, so
		// callers should test isValidGlosaDR first.
		if (!_isValidGlosaDR) {
			throw new LtInvalidStateException(
					"The Property GlosaDR is not valid. Set GlosaDRValid = true");
		}

		return _glosaDR;
	}

	public void setGlosaDR(String value) throws LtException {
		// Whitespace is preserved before checking, matching the Preserve rule declared for GlosaDR
		// in the element table.
		value = WhitespaceUtils.preserve(value);
		_elementInfo[2].checkRestriction(value);
		_isValidGlosaDR = true;
		_glosaDR = value;
	}

	public boolean isValidGlosaDR() {
		return _isValidGlosaDR;
	}

	/**
	 * Only a change of state does anything. Turning the flag on stores an empty, checked string;
	 * turning it off also clears the text, so a later re-enable never revives old text.
	 */
	public void setValidGlosaDR(boolean value) throws LtException {
		if (value != _isValidGlosaDR) {
			setGlosaDR("");
			// Needed because setGlosaDR always sets the flag to true; this line restores the
			// requested state, e.g. false when disabling.
			_isValidGlosaDR = value;
		}
	}

	public DineroPorcentajeType getTpoValor() {
		return _tpoValor;
	}

	public void setTpoValor(DineroPorcentajeType value) {
		_tpoValor = value;
	}

	public BigDecimal getValorDR() throws LtException {
		return _valorDR;
	}

	/**
	 * Index 4 is the ValorDR entry; an invalid value throws from checkRestriction and leaves the
	 * old amount unchanged.
	 */
	public void setValorDR(BigDecimal value) throws LtException {
		_elementInfo[4].checkRestriction(value);
		_valorDR = value;
	}

	public BigDecimal getValorDROtrMnda() throws LtException {
		if (!_isValidValorDROtrMnda) {
			throw new LtInvalidStateException(
					"The Property ValorDROtrMnda is not valid. Set ValorDROtrMndaValid = true");
		}

		return _valorDROtrMnda;
	}

	/**
	 * Storing a value both checks it against entry 5 and marks the optional value present.
	 */
	public void setValorDROtrMnda(BigDecimal value) throws LtException {
		_elementInfo[5].checkRestriction(value);
		_isValidValorDROtrMnda = true;
		_valorDROtrMnda = value;
	}

	public boolean isValidValorDROtrMnda() {
		return _isValidValorDROtrMnda;
	}

	public void setValidValorDROtrMnda(boolean value) throws LtException {
		if (value != _isValidValorDROtrMnda) {
			// This has the same pattern as GlosaDR, but the reset value 0 is assigned directly,
			// as in init, because it lies below the element 5 minimum.
			_valorDROtrMnda = new BigDecimal(0);
			// Either direction leaves the stored value at 0, so enabling without calling
			// setValorDROtrMnda exposes 0 through the getter.
			_isValidValorDROtrMnda = value;
		}
	}

	public DscRcgGlobal_IndExeDR getIndExeDR() throws LtException {
		if (!_isValidIndExeDR) {
			throw new LtInvalidStateException(
					"The Property IndExeDR is not valid. Set IndExeDRValid = true");
		}

		return _indExeDR;
	}

	/**
	 * Enum values have no restriction entry to check; storing one simply marks IndExeDR present.
	 */
	public void setIndExeDR(DscRcgGlobal_IndExeDR value) throws LtException {
		_indExeDR = value;
		_isValidIndExeDR = true;
	}

	public boolean isValidIndExeDR() {
		return _isValidIndExeDR;
	}

	public void setValidIndExeDR(boolean value) throws LtException {
		if (value != _isValidIndExeDR) {
			// n1 is the same default init uses, so toggling the flag always leaves the value at
			// that constant.
			_indExeDR = DscRcgGlobal_IndExeDR.n1;
			_isValidIndExeDR = value;
		}
	}

	public String getNamespace() {
		return "http://www.sii.cl/SiiDte";
	}

	public XmlObjectBase getBase() {
		return this;
	}

	/**
	 * No events are handled; the method only satisfies the base class contract.
	 */
	protected void onEvent(XmlObjectBase msgSource, int msgType, Object data)
			throws LtInvalidStateException {
	}

	/**
	 * Static caches shared by every instance, built once and reused by later constructions and
	 * setters.
	 */
	private static ParentElementInfo _parentElementInfo = null;
	private static ElementInfo[] _elementInfo = null;
	private static AttributeInfo[] _attributeInfo = null;

	protected ParentElementInfo getClassInfo() throws Exception {
		// Sequence group for an element named DscRcgGlobal in the SII namespace; the remaining
		// positional arguments are passed as the library defines them.
		if (_parentElementInfo == null) {
			_parentElementInfo = new ParentElementInfo(
					XmlElementGroupType.Sequence, XmlElementType.Element,
					"DscRcgGlobal", "http://www.sii.cl/SiiDte", true, false,
					null, null, ConversionType.type_None, null, false);
		}

		return _parentElementInfo;
	}

	protected ElementInfo[] getClassElementInfo() throws Exception {
		if (_elementInfo == null) {
			// Entries are in document sequence order. Mandatory entries (SeqPrimMnd, SeqEnumMnd)
			// get only a getter and setter; optional ones (SeqPrimOpt, SeqEnumOpt) get an isValid
			// method as a third reference. Methods are looked up by the string class and method
			// names, so renaming an accessor or the class breaks the lookup.
			_elementInfo = new ElementInfo[] {
					new ElementInfoSeqPrimMnd(
							"NroLinDR",
							"http://www.sii.cl/SiiDte",
							findGetterMethod(
									"TelraNia.SiiDte.DscRcgGlobal",
									"getNroLinDR"),
							findSetterMethod(
									"TelraNia.SiiDte.DscRcgGlobal",
									"setNroLinDR", "java.math.BigInteger"),
							null, null, ConversionType.type_Integer, null,
							WhitespaceRule.Collapse, new PrimitiveRestrictions(
									"", "-1", "-1", "1", "", "", "", "-1")),
					new ElementInfoSeqEnumMnd(
							"TpoMov",
							"http://www.sii.cl/SiiDte",
							findGetterMethod(
									"TelraNia.SiiDte.DscRcgGlobal",
									"getTpoMov"),
							findSetterMethod(
									"TelraNia.SiiDte.DscRcgGlobal",
									"setTpoMov",
									"TelraNia.SiiDte.DscRcgGlobal_TpoMov"),
							null,
							null,
							getEnumFromString("TelraNia.SiiDte.DscRcgGlobal_TpoMov")),
					new ElementInfoSeqPrimOpt(
							"GlosaDR",
							"http://www.sii.cl/SiiDte",
							findGetterMethod(
									"TelraNia.SiiDte.DscRcgGlobal",
									"getGlosaDR"),
							findSetterMethod(
									"TelraNia.SiiDte.DscRcgGlobal",
									"setGlosaDR", "java.lang.String"),
							findGetterMethod(
									"TelraNia.SiiDte.DscRcgGlobal",
									"isValidGlosaDR"),
							null,
							null,
							ConversionType.type_String,
							null,
							WhitespaceRule.Preserve,
							new PrimitiveRestrictions("", "-1", "45", "", "",
									"", "", "-1")),
					new ElementInfoSeqEnumMnd(
							"TpoValor",
							"http://www.sii.cl/SiiDte",
							findGetterMethod(
									"TelraNia.SiiDte.DscRcgGlobal",
									"getTpoValor"),
							findSetterMethod(
									"TelraNia.SiiDte.DscRcgGlobal",
									"setTpoValor",
									"TelraNia.SiiDte.DineroPorcentajeType"),
							null,
							null,
							getEnumFromString("TelraNia.SiiDte.DineroPorcentajeType")),
					new ElementInfoSeqPrimMnd(
							"ValorDR",
							"http://www.sii.cl/SiiDte",
							findGetterMethod(
									"TelraNia.SiiDte.DscRcgGlobal",
									"getValorDR"),
							findSetterMethod(
									"TelraNia.SiiDte.DscRcgGlobal",
									"setValorDR", "java.math.BigDecimal"),
							null, null, ConversionType.type_Decimal, null,
							WhitespaceRule.Collapse, new PrimitiveRestrictions(
									"", "-1", "-1", "0.01",
									"9999999999999999.99", "", "", "-1")),
					new ElementInfoSeqPrimOpt(
							"ValorDROtrMnda",
							"http://www.sii.cl/SiiDte",
							findGetterMethod(
									"TelraNia.SiiDte.DscRcgGlobal",
									"getValorDROtrMnda"),
							findSetterMethod(
									"TelraNia.SiiDte.DscRcgGlobal",
									"setValorDROtrMnda", "java.math.BigDecimal"),
							findGetterMethod(
									"TelraNia.SiiDte.DscRcgGlobal",
									"isValidValorDROtrMnda"),
							null,
							null,
							ConversionType.type_Decimal,
							null,
							WhitespaceRule.Collapse,
							new PrimitiveRestrictions("", "-1", "-1",
									"0.0001", "99999999999999.9999", "", "",
									"-1")),
					new ElementInfoSeqEnumOpt(
							"IndExeDR",
							"http://www.sii.cl/SiiDte",
							findGetterMethod(
									"TelraNia.SiiDte.DscRcgGlobal",
									"getIndExeDR"),
							findSetterMethod(
									"TelraNia.SiiDte.DscRcgGlobal",
									"setIndExeDR",
									"TelraNia.SiiDte.DscRcgGlobal_IndExeDR"),
							findGetterMethod(
									"TelraNia.SiiDte.DscRcgGlobal",
									"isValidIndExeDR"),
							null,
							null,
							getEnumFromString("TelraNia.SiiDte.DscRcgGlobal_IndExeDR")) };
		}

		return _elementInfo;
	}

	protected AttributeInfo[] getClassAttributeInfo() throws Exception {
		if (_attributeInfo == null) {
			// The element has no attributes, so an empty array is cached.
			_attributeInfo = new AttributeInfo[] {};
		}

		return _attributeInfo;
	}
}
