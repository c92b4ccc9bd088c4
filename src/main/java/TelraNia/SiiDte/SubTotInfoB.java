/*
 * Holds one SubTotInfo element. It has two required children, an integer NroSTI and a string
 * GlosaSTI, plus an optional integer OrdenSTI, five optional decimal amounts and a collection of
 * integers called LineasDeta. Each optional value is paired with a validity flag, and its getter
 * throws until the value is set or the flag is turned on. Every setter checks its value against
 * the restriction in the matching slot of a static element-info table before storing it. That
 * table, built once and shared by all instances, also gives the library each child's getter,
 * setter and validity method in sequence order. Both constructors call init, which builds the
 * tables that the setters index.
 */
package TelraNia.SiiDte;

import TelraNia.EnvioDTE_v10Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.IntegerCol;
import com.daltenex.ltxmllib12.ParentElementInfo;
import com.daltenex.ltxmllib12.PrimitiveRestrictions;
import com.daltenex.ltxmllib12.WhitespaceRule;
import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlGeneratedClass;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimCol;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

import java.math.BigDecimal;
import java.math.BigInteger;

public class SubTotInfoB extends XmlGeneratedClass {
    /**
     * Uses the element name "SubTotInfo", the same name registered in getClassInfo.
     */
    public SubTotInfoB() {
        setElementName("SubTotInfo");
        init();
    }

    /**
     * Lets a caller choose the element name; SubTotInfoBCol passes its own element name here so
     * each item is written under the collection's name.
     */
    public SubTotInfoB(final String elementName) {
        setElementName(elementName);
        init();
    }

    /**
     * Resets every field to its default and makes sure the static info tables exist. Any failure
     * is printed and rethrown as InternalError, so a bad table stops construction rather than
     * surfacing later in a setter.
     */
    protected void init() {
        try {
            Registration.iRegistrationIndicator = 0;

            // Initialise fields and collections
            _nroSTI = BigInteger.ZERO;
            // Defaults are written straight into the fields without checkRestriction. A fresh
            // object therefore holds NroSTI zero and an empty GlosaSTI until the setters are
            // called.
            _glosaSTI = "";
            _ordenSTI = BigInteger.ZERO;
            // Each optional field starts with its flag false, so its getter throws
            // LtInvalidStateException until the value is set or the flag is switched on.
            _isValidOrdenSTI = false;
            _subTotNetoSTI = new BigDecimal(0);
            _isValidSubTotNetoSTI = false;
            _subTotIVASTI = new BigDecimal(0);
            _isValidSubTotIVASTI = false;
            _subTotAdicSTI = new BigDecimal(0);
            _isValidSubTotAdicSTI = false;
            _subTotExeSTI = new BigDecimal(0);
            _isValidSubTotExeSTI = false;
            _valSubtotSTI = new BigDecimal(0);
            _isValidValSubtotSTI = false;
            // A new collection is created on every init call. clone depends on this to give the
            // copy its own empty collection before copying items into it.
            _lineasDeta = new IntegerCol("LineasDeta", "http://www.sii.cl/SiiDte", 0, 60, "", "-1", "-1", "1", "", "", "", "-1",
                    WhitespaceRule.Collapse, null);

            // Called here so that _elementInfo is filled before any setter indexes into it.
            // Without this call, the first setter on a new class would fail on a null array.
            getClassAttributeInfo();
            getClassElementInfo();
        }
        catch (final LtException e) {
            e.printStackTrace();
            throw new InternalError();
        }
        catch (final Exception ex) {
            ex.printStackTrace();
            throw new InternalError();
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        try {
            final SubTotInfoB newObject = (SubTotInfoB) super.clone();
            // Required because super.clone leaves the copy sharing _lineasDeta with the original.
            // Without it, the items copied below would be appended to the original's own
            // collection.
            newObject.init();

            newObject._nroSTI = new BigInteger(_nroSTI.toString());
            newObject._glosaSTI = _glosaSTI;
            // An optional value is copied only when flagged. Otherwise the copy keeps the zero
            // that init gave it, and the flag itself is copied on the following line.
            if (_isValidOrdenSTI) {
                newObject._ordenSTI = new BigInteger(_ordenSTI.toString());
            }
            newObject._isValidOrdenSTI = _isValidOrdenSTI;
            if (_isValidSubTotNetoSTI) {
                newObject._subTotNetoSTI = new BigDecimal(_subTotNetoSTI.toString());
            }
            newObject._isValidSubTotNetoSTI = _isValidSubTotNetoSTI;
            if (_isValidSubTotIVASTI) {
                newObject._subTotIVASTI = new BigDecimal(_subTotIVASTI.toString());
            }
            newObject._isValidSubTotIVASTI = _isValidSubTotIVASTI;
            if (_isValidSubTotAdicSTI) {
                newObject._subTotAdicSTI = new BigDecimal(_subTotAdicSTI.toString());
            }
            newObject._isValidSubTotAdicSTI = _isValidSubTotAdicSTI;
            if (_isValidSubTotExeSTI) {
                newObject._subTotExeSTI = new BigDecimal(_subTotExeSTI.toString());
            }
            newObject._isValidSubTotExeSTI = _isValidSubTotExeSTI;
            if (_isValidValSubtotSTI) {
                newObject._valSubtotSTI = new BigDecimal(_valSubtotSTI.toString());
            }
            newObject._isValidValSubtotSTI = _isValidValSubtotSTI;
            // Items are copied one at a time, in order, into the empty collection that init just
            // created.
            for (int i = 0; i < _lineasDeta.count(); i++) {
                newObject._lineasDeta.add(new BigInteger(_lineasDeta.getItem(i).toString()));
            }
            return newObject;
        }
        catch (final CloneNotSupportedException e) {
            e.printStackTrace();
            throw new InternalError();
        }
        catch (final LtException e) {
            e.printStackTrace();
            throw new InternalError();
        }
    }

    @Override
    public String getTargetNamespace() {
        return "http://www.sii.cl/SiiDte";
    }

    // NroSTI
    protected BigInteger _nroSTI;

    /**
     * NroSTI has no validity flag, so the getter always returns the stored field, even the zero
     * default.
     */
    public BigInteger getNroSTI() throws LtException {
        return _nroSTI;
    }

    public void setNroSTI(final BigInteger value) throws LtException {
        // The check runs before the assignment, so a rejected value throws and leaves the previous
        // NroSTI in place. Slot 0 carries the same restriction strings as slot 2.
        _elementInfo[0].checkRestriction(value);
        _nroSTI = value;
    }

    // GlosaSTI
    protected String _glosaSTI;

    public String getGlosaSTI() throws LtException {
        return _glosaSTI;
    }

    public void setGlosaSTI(String value) throws LtException {
        // Whitespace handling is applied before the check, so the string that passes
        // checkRestriction against slot 1 is exactly the string stored.
        value = WhitespaceUtils.preserve(value);

        _elementInfo[1].checkRestriction(value);
        _glosaSTI = value;
    }

    // OrdenSTI
    protected BigInteger _ordenSTI;

    protected boolean _isValidOrdenSTI;

    /**
     * The flag, not the value, decides presence: a stored zero left by setValidOrdenSTI(true) is
     * returned as-is.
     */
    public BigInteger getOrdenSTI() throws LtException {
        if (!_isValidOrdenSTI) {
            throw new LtInvalidStateException("The Property OrdenSTI is not valid. Set OrdenSTIValid = true");
        }
        return _ordenSTI;
    }

    /**
     * Storing a value also marks it present, so no separate setValidOrdenSTI(true) call is needed.
     */
    public void setOrdenSTI(final BigInteger value) throws LtException {
        _elementInfo[2].checkRestriction(value);
        _isValidOrdenSTI = true;
        _ordenSTI = value;
    }

    public boolean isValidOrdenSTI() {
        return _isValidOrdenSTI;
    }

    /**
     * Acts only when the flag changes. For example, after setOrdenSTI(5), calling
     * setValidOrdenSTI(true) keeps 5, while setValidOrdenSTI(false) replaces it with zero. Turning
     * the flag on without a setter call exposes zero.
     */
    public void setValidOrdenSTI(final boolean value) throws LtException {
        if (value != _isValidOrdenSTI) {
            // Zero is below the minimum of 1 in element 2, so it is stored directly rather than
            // through the checked setter.
            _ordenSTI = BigInteger.ZERO;
            _isValidOrdenSTI = value;
        }

    }

    // SubTotNetoSTI
    protected BigDecimal _subTotNetoSTI;

    protected boolean _isValidSubTotNetoSTI;

    public BigDecimal getSubTotNetoSTI() throws LtException {
        if (!_isValidSubTotNetoSTI) {
            throw new LtInvalidStateException("The Property SubTotNetoSTI is not valid. Set SubTotNetoSTIValid = true");
        }
        return _subTotNetoSTI;
    }

    /**
     * Same pattern as OrdenSTI: the value is checked against slot 3, then both the flag and the
     * value are stored. A rejected value leaves both untouched.
     */
    public void setSubTotNetoSTI(final BigDecimal value) throws LtException {
        _elementInfo[3].checkRestriction(value);
        _isValidSubTotNetoSTI = true;
        _subTotNetoSTI = value;
    }

    public boolean isValidSubTotNetoSTI() {
        return _isValidSubTotNetoSTI;
    }

    /**
     * Like setValidOrdenSTI, the reset writes zero directly and bypasses checkRestriction. Both
     * switching on and switching off discard the previous amount.
     */
    public void setValidSubTotNetoSTI(final boolean value) throws LtException {
        if (value != _isValidSubTotNetoSTI) {
            _subTotNetoSTI = new BigDecimal(0);
            _isValidSubTotNetoSTI = value;
        }

    }

    // SubTotIVASTI
    protected BigDecimal _subTotIVASTI;

    protected boolean _isValidSubTotIVASTI;

    public BigDecimal getSubTotIVASTI() throws LtException {
        if (!_isValidSubTotIVASTI) {
            throw new LtInvalidStateException("The Property SubTotIVASTI is not valid. Set SubTotIVASTIValid = true");
        }
        return _subTotIVASTI;
    }

    /**
     * Checked against slot 4, which carries the same restriction strings as the other four
     * amounts.
     */
    public void setSubTotIVASTI(final BigDecimal value) throws LtException {
        _elementInfo[4].checkRestriction(value);
        _isValidSubTotIVASTI = true;
        _subTotIVASTI = value;
    }

    public boolean isValidSubTotIVASTI() {
        return _isValidSubTotIVASTI;
    }

    public void setValidSubTotIVASTI(final boolean value) throws LtException {
        if (value != _isValidSubTotIVASTI) {
            _subTotIVASTI = new BigDecimal(0);
            _isValidSubTotIVASTI = value;
        }

    }

    // SubTotAdicSTI
    protected BigDecimal _subTotAdicSTI;

    protected boolean _isValidSubTotAdicSTI;

    public BigDecimal getSubTotAdicSTI() throws LtException {
        if (!_isValidSubTotAdicSTI) {
            throw new LtInvalidStateException("The Property SubTotAdicSTI is not valid. Set SubTotAdicSTIValid = true");
        }
        return _subTotAdicSTI;
    }

    /**
     * Checked against slot 5. The value is stored only if the check passes.
     */
    public void setSubTotAdicSTI(final BigDecimal value) throws LtException {
        _elementInfo[5].checkRestriction(value);
        _isValidSubTotAdicSTI = true;
        _subTotAdicSTI = value;
    }

    public boolean isValidSubTotAdicSTI() {
        return _isValidSubTotAdicSTI;
    }

    public void setValidSubTotAdicSTI(final boolean value) throws LtException {
        if (value != _isValidSubTotAdicSTI) {
            _subTotAdicSTI = new BigDecimal(0);
            _isValidSubTotAdicSTI = value;
        }

    }

    // SubTotExeSTI
    protected BigDecimal _subTotExeSTI;

    protected boolean _isValidSubTotExeSTI;

    public BigDecimal getSubTotExeSTI() throws LtException {
        if (!_isValidSubTotExeSTI) {
            throw new LtInvalidStateException("The Property SubTotExeSTI is not valid. Set SubTotExeSTIValid = true");
        }
        return _subTotExeSTI;
    }

    /**
     * Checked against slot 6. The flag is set only after a successful check.
     */
    public void setSubTotExeSTI(final BigDecimal value) throws LtException {
        _elementInfo[6].checkRestriction(value);
        _isValidSubTotExeSTI = true;
        _subTotExeSTI = value;
    }

    public boolean isValidSubTotExeSTI() {
        return _isValidSubTotExeSTI;
    }

    public void setValidSubTotExeSTI(final boolean value) throws LtException {
        if (value != _isValidSubTotExeSTI) {
            _subTotExeSTI = new BigDecimal(0);
            _isValidSubTotExeSTI = value;
        }

    }

    // ValSubtotSTI
    protected BigDecimal _valSubtotSTI;

    protected boolean _isValidValSubtotSTI;

    public BigDecimal getValSubtotSTI() throws LtException {
        if (!_isValidValSubtotSTI) {
            throw new LtInvalidStateException("The Property ValSubtotSTI is not valid. Set ValSubtotSTIValid = true");
        }
        return _valSubtotSTI;
    }

    /**
     * Checked against slot 7, the last single-value slot; slot 8 holds the LineasDeta collection.
     */
    public void setValSubtotSTI(final BigDecimal value) throws LtException {
        _elementInfo[7].checkRestriction(value);
        _isValidValSubtotSTI = true;
        _valSubtotSTI = value;
    }

    public boolean isValidValSubtotSTI() {
        return _isValidValSubtotSTI;
    }

    public void setValidValSubtotSTI(final boolean value) throws LtException {
        // A change of flag in either direction resets the amount to zero, matching the other four
        // amounts.
        if (value != _isValidValSubtotSTI) {
            _valSubtotSTI = new BigDecimal(0);
            _isValidValSubtotSTI = value;
        }

    }

    // LineasDeta
    protected IntegerCol _lineasDeta;

    /**
     * Returns the live collection, not a copy. Callers add and remove items on it directly, and no
     * setter or validity flag is involved.
     */
    public IntegerCol getLineasDeta() {
        return _lineasDeta;
    }

    @Override
    public String getNamespace() {
        return "http://www.sii.cl/SiiDte";
    }

    @Override
    public XmlObjectBase getBase() {
        return this;
    }

    @Override
    protected void onEvent(final XmlObjectBase msgSource, final int msgType, final Object data) throws LtInvalidStateException {}

    /**
     * These static caches are filled on first use and then shared by every SubTotInfoB instance.
     */
    private static ParentElementInfo _parentElementInfo = null;
    private static ElementInfo[] _elementInfo = null;
    private static AttributeInfo[] _attributeInfo = null;

    @Override
    protected ParentElementInfo getClassInfo() throws Exception {
        if (_parentElementInfo == null) {
            _parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "SubTotInfo",
                    "http://www.sii.cl/SiiDte", true, false, null, null, ConversionType.type_None, null, false);
        }
        return _parentElementInfo;
    }

    @Override
    protected ElementInfo[] getClassElementInfo() throws Exception {
        if (_elementInfo == null) {
            _elementInfo = new ElementInfo[9];

            // Slots 0 and 1 are given no validity getter, unlike slots 2 through 7, whose isValid
            // methods let the library tell whether the value is present.
            _elementInfo[0] =
                    new ElementInfoSeqPrimMnd("NroSTI", "http://www.sii.cl/SiiDte",
                            findGetterMethod("TelraNia.SiiDte.SubTotInfoB", "getNroSTI"),
                            findSetterMethod("TelraNia.SiiDte.SubTotInfoB", "setNroSTI", "java.math.BigInteger"), null, null,
                            ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "1",
                                    "99", "", "", "-1"));
            // Uses WhitespaceRule.Preserve to match the WhitespaceUtils.preserve call in
            // setGlosaSTI; the other entries use Collapse.
            _elementInfo[1] =
                    new ElementInfoSeqPrimMnd("GlosaSTI", "http://www.sii.cl/SiiDte",
                            findGetterMethod("TelraNia.SiiDte.SubTotInfoB", "getGlosaSTI"),
                            findSetterMethod("TelraNia.SiiDte.SubTotInfoB", "setGlosaSTI", "java.lang.String"), null, null,
                            ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1", "40", "",
                                    "", "", "", "-1"));
            // The extra isValidOrdenSTI lookup lets the library see whether OrdenSTI is present,
            // which the flag tracks.
            _elementInfo[2] =
                    new ElementInfoSeqPrimOpt("OrdenSTI", "http://www.sii.cl/SiiDte",
                            findGetterMethod("TelraNia.SiiDte.SubTotInfoB", "getOrdenSTI"),
                            findSetterMethod("TelraNia.SiiDte.SubTotInfoB", "setOrdenSTI", "java.math.BigInteger"),
                            findGetterMethod("TelraNia.SiiDte.SubTotInfoB", "isValidOrdenSTI"), null, null,
                            ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "1",
                                    "99", "", "", "-1"));
            _elementInfo[3] =
                    new ElementInfoSeqPrimOpt("SubTotNetoSTI", "http://www.sii.cl/SiiDte",
                            findGetterMethod("TelraNia.SiiDte.SubTotInfoB", "getSubTotNetoSTI"),
                            findSetterMethod("TelraNia.SiiDte.SubTotInfoB", "setSubTotNetoSTI", "java.math.BigDecimal"),
                            findGetterMethod("TelraNia.SiiDte.SubTotInfoB", "isValidSubTotNetoSTI"), null, null,
                            ConversionType.type_Decimal, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1",
                                    "0.01", "9999999999999999.99", "", "", "-1"));
            _elementInfo[4] =
                    new ElementInfoSeqPrimOpt("SubTotIVASTI", "http://www.sii.cl/SiiDte",
                            findGetterMethod("TelraNia.SiiDte.SubTotInfoB", "getSubTotIVASTI"),
                            findSetterMethod("TelraNia.SiiDte.SubTotInfoB", "setSubTotIVASTI", "java.math.BigDecimal"),
                            findGetterMethod("TelraNia.SiiDte.SubTotInfoB", "isValidSubTotIVASTI"), null, null,
                            ConversionType.type_Decimal, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1",
                                    "0.01", "9999999999999999.99", "", "", "-1"));
            _elementInfo[5] =
                    new ElementInfoSeqPrimOpt("SubTotAdicSTI", "http://www.sii.cl/SiiDte",
                            findGetterMethod("TelraNia.SiiDte.SubTotInfoB", "getSubTotAdicSTI"),
                            findSetterMethod("TelraNia.SiiDte.SubTotInfoB", "setSubTotAdicSTI", "java.math.BigDecimal"),
                            findGetterMethod("TelraNia.SiiDte.SubTotInfoB", "isValidSubTotAdicSTI"), null, null,
                            ConversionType.type_Decimal, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1",
                                    "0.01", "9999999999999999.99", "", "", "-1"));
            _elementInfo[6] =
                    new ElementInfoSeqPrimOpt("SubTotExeSTI", "http://www.sii.cl/SiiDte",
                            findGetterMethod("TelraNia.SiiDte.SubTotInfoB", "getSubTotExeSTI"),
                            findSetterMethod("TelraNia.SiiDte.SubTotInfoB", "setSubTotExeSTI", "java.math.BigDecimal"),
                            findGetterMethod("TelraNia.SiiDte.SubTotInfoB", "isValidSubTotExeSTI"), null, null,
                            ConversionType.type_Decimal, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1",
                                    "0.01", "9999999999999999.99", "", "", "-1"));
            _elementInfo[7] =
                    new ElementInfoSeqPrimOpt("ValSubtotSTI", "http://www.sii.cl/SiiDte",
                            findGetterMethod("TelraNia.SiiDte.SubTotInfoB", "getValSubtotSTI"),
                            findSetterMethod("TelraNia.SiiDte.SubTotInfoB", "setValSubtotSTI", "java.math.BigDecimal"),
                            findGetterMethod("TelraNia.SiiDte.SubTotInfoB", "isValidValSubtotSTI"), null, null,
                            ConversionType.type_Decimal, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1",
                                    "0.01", "9999999999999999.99", "", "", "-1"));
            // Only a getter is registered; items are added through the returned IntegerCol rather
            // than through a setter.
            _elementInfo[8] =
                    new ElementInfoSeqPrimCol("LineasDeta", "http://www.sii.cl/SiiDte",
                            findGetterMethod("TelraNia.SiiDte.SubTotInfoB", "getLineasDeta"));
        }
        return _elementInfo;
    }

    @Override
    protected AttributeInfo[] getClassAttributeInfo() throws Exception {
        if (_attributeInfo == null) {
            _attributeInfo = new AttributeInfo[0];
        }
        return _attributeInfo;
    }
}
