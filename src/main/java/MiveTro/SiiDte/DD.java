/*
 * Holds the ten child values of a DD element as a fixed sequence and binds them to XML through
 * XmlGeneratedClass. Most setters check their value against a static table of element
 * descriptions. Every instance shares this table, and the setters reach its entries by position.
 * The same table names each getter and setter as strings so they can be looked up by name. Both
 * construction and clone run init, which resets every field to a default, makes sure the tables
 * exist and turns any failure into InternalError.
 */
package MiveTro.SiiDte;

import MiveTro.EnvioBOLETA_v11Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.DateTime;
import com.daltenex.ltxmllib12.DateTimeType;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.ParentElementInfo;
import com.daltenex.ltxmllib12.PrimitiveRestrictions;
import com.daltenex.ltxmllib12.WhitespaceRule;
import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlGeneratedClass;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.data.ElementInfoSeqClsMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqEnumMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

import java.math.BigInteger;

public class DD extends XmlGeneratedClass {
    /**
     * Fields follow the order of the element table, which the setters index by position: RE 0, TD
     * 1, F 2, FE 3, RR 4, RSR 5, MNT 6, IT1 7, CAF 8, TSTED 9.
     */
    protected String _rE;
    protected DTEType _tD;
    protected BigInteger _f;
    protected DateTime _fE;
    protected String _rR;
    protected String _rSR;
    protected long _mNT;
    protected String _iT1;
    protected CAF _cAF;
    protected DateTime _tSTED;

    public DD() {
        setElementName("DD");
        init();
    }

    public DD(String elementName) {
        setElementName(elementName);
        init();
    }

    protected void init() {
        try {
            // Reset on every construction and every clone, since clone calls init too.
            Registration.iRegistrationIndicator = 0;
            _rE = "";
            _tD = DTEType.n39;
            _f = BigInteger.ZERO;
            _fE = new DateTime(DateTimeType.date);
            _rR = "";
            _rSR = "";
            _mNT = 0L;
            _iT1 = "";
            // A newly constructed DD therefore starts with a CAF object named "CAF", never null.
            _cAF = new CAF("CAF");
            _tSTED = new DateTime(DateTimeType.dateTime);

            // Only the first call builds the static tables the setters index; later instances
            // reuse them.
            getClassAttributeInfo();
            getClassElementInfo();

        } catch (LtException ltEx) {
            ltEx.printStackTrace();
            throw new InternalError();
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new InternalError();
        }
    }

    public Object clone() throws CloneNotSupportedException {
        try {
            DD newObject = (DD) super.clone();
            // super.clone copied references only; init gives the copy fresh defaults before the
            // values below overwrite them.
            newObject.init();
            newObject._rE = _rE;
            newObject._tD = _tD;
            // Rebuilt from its decimal text, so 42 becomes "42" and then a new BigInteger 42 held
            // by the clone.
            newObject._f = new BigInteger(_f.toString());
            newObject._fE = (DateTime) _fE.clone();
            newObject._rR = _rR;
            newObject._rSR = _rSR;
            newObject._mNT = _mNT;
            newObject._iT1 = _iT1;
            newObject._cAF = null;
            // A null _cAF stays null in the clone; otherwise the CAF is cloned, not shared.
            if (_cAF != null)
                newObject._cAF = (CAF) _cAF.clone();
            newObject._tSTED = (DateTime) _tSTED.clone();
            return newObject;
        } catch (CloneNotSupportedException ex) {
            ex.printStackTrace();
            throw new InternalError();
        }
    }

    public String getTargetNamespace() {
        return "http://www.sii.cl/SiiDte";
    }

    public String getRE() throws LtException {
        return _rE;
    }

    public void setRE(String value) throws LtException {
        // WhitespaceUtils.preserve mirrors the Preserve rule in RE's table entry. The check comes
        // before the assignment, so if it throws, _rE keeps its old value. RE's pattern is digits,
        // a hyphen, then one digit or K: "123-K" matches it, "123K" does not.
        value = WhitespaceUtils.preserve(value);
        _elementInfo[0].checkRestriction(value);
        _rE = value;
    }

    public DTEType getTD() {
        return _tD;
    }

    public void setTD(DTEType value) {
        // TD has no restriction check; being typed DTEType, it can only receive n39, n41 or null.
        _tD = value;
    }

    public BigInteger getF() throws LtException {
        return _f;
    }

    public void setF(BigInteger value) throws LtException {
        _elementInfo[2].checkRestriction(value);
        _f = value;
    }

    public DateTime getFE() throws LtException {
        return _fE;
    }

    public void setFE(DateTime value) throws LtException {
        // The value is copied into the existing _fE with _fE's own type, so FE stays a date value
        // and the caller's DateTime object is not kept.
        _elementInfo[3].checkRestriction(value);
        _fE.setDateTime(value, _fE.getType());
    }

    public String getRR() throws LtException {
        return _rR;
    }

    public void setRR(String value) throws LtException {
        value = WhitespaceUtils.preserve(value);
        // RR uses the same restriction set as RE, pattern included.
        _elementInfo[4].checkRestriction(value);
        _rR = value;
    }

    public String getRSR() throws LtException {
        return _rSR;
    }

    public void setRSR(String value) throws LtException {
        value = WhitespaceUtils.preserve(value);
        _elementInfo[5].checkRestriction(value);
        _rSR = value;
    }

    public long getMNT() throws LtException {
        return _mNT;
    }

    public void setMNT(long value) throws LtException {
        _elementInfo[6].checkRestriction(new Long(value));
        _mNT = value;
    }

    public String getIT1() throws LtException {
        return _iT1;
    }

    public void setIT1(String value) throws LtException {
        value = WhitespaceUtils.preserve(value);
        _elementInfo[7].checkRestriction(value);
        _iT1 = value;
    }

    public CAF getCAF() {
        return _cAF;
    }

    public void setCAF(CAF value) throws LtException {
        // No table check here. The given object is renamed to "CAF", so it is written under that
        // name whatever name it was created with, and the caller's object itself is stored.
        throw_IfPropertyIsNull(value, "CAF");
        if (value != null)
            setElementName(value.getBase(), "CAF");
        _cAF = value;
    }

    public DateTime getTSTED() throws LtException {
        return _tSTED;
    }

    public void setTSTED(DateTime value) throws LtException {
        _elementInfo[9].checkRestriction(value);
        // Copied like setFE, so TSTED keeps the dateTime type set in init.
        _tSTED.setDateTime(value, _tSTED.getType());
    }

    public String getNamespace() {
        return "http://www.sii.cl/SiiDte";
    }

    public XmlObjectBase getBase() {
        return this;
    }

    /**
     * Events from the base class are ignored.
     */
    protected void onEvent(XmlObjectBase msgSource, int msgType, Object data) throws LtInvalidStateException {
    }

    private static ParentElementInfo _parentElementInfo = null;
    /**
     * Shared by all DD instances and built lazily; setters read _elementInfo directly, so
     * reordering its entries breaks them.
     */
    private static volatile ElementInfo _elementInfo[] = null;
    private static AttributeInfo _attributeInfo[] = null;

    protected ParentElementInfo getClassInfo() throws Exception {
        if (_parentElementInfo == null) {
            _parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "DD", "http://www.sii.cl/SiiDte", true, false, null, null, ConversionType.type_None, null, false);
        }
        return _parentElementInfo;
    }

    protected ElementInfo[] getClassElementInfo() throws Exception {
        if (_elementInfo == null) {
            // Getters and setters are found by their string names, so renaming a method or the
            // class breaks the lookup. String elements use Preserve and the rest Collapse; TD is
            // an enumeration entry tied to DTEType, and CAF is a nested class loaded by name. RE
            // and RR share one restriction set, RSR and IT1 another.
            _elementInfo = new ElementInfo[]{new ElementInfoSeqPrimMnd("RE", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.DD", "getRE"), findSetterMethod("MiveTro.SiiDte.DD", "setRE", "java.lang.String"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("[0-9]+-([0-9]|K)", "3", "10", "", "", "", "", "-1")), new ElementInfoSeqEnumMnd("TD", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.DD", "getTD"), findSetterMethod("MiveTro.SiiDte.DD", "setTD", "MiveTro.SiiDte.DTEType"), null, null, getEnumFromString("MiveTro.SiiDte.DTEType")), new ElementInfoSeqPrimMnd("F", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.DD", "getF"), findSetterMethod("MiveTro.SiiDte.DD", "setF", "java.math.BigInteger"), null, null, ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "1", "", "", "", "-1")), new ElementInfoSeqPrimMnd("FE", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.DD", "getFE"), findSetterMethod("MiveTro.SiiDte.DD", "setFE", "com.daltenex.ltxmllib12.DateTime"), null, null, ConversionType.type_Date, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")), new ElementInfoSeqPrimMnd("RR", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.DD", "getRR"), findSetterMethod("MiveTro.SiiDte.DD", "setRR", "java.lang.String"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("[0-9]+-([0-9]|K)", "3", "10", "", "", "", "", "-1")), new ElementInfoSeqPrimMnd("RSR", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.DD", "getRSR"), findSetterMethod("MiveTro.SiiDte.DD", "setRSR", "java.lang.String"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1", "40", "", "", "", "", "-1")), new ElementInfoSeqPrimMnd("MNT", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.DD", "getMNT"), findSetterMethod("MiveTro.SiiDte.DD", "setMNT", "long"), null, null, ConversionType.type_UI8, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")), new ElementInfoSeqPrimMnd("IT1", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.DD", "getIT1"), findSetterMethod("MiveTro.SiiDte.DD", "setIT1", "java.lang.String"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1", "40", "", "", "", "", "-1")), new ElementInfoSeqClsMnd("CAF", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.DD", "getCAF"), findSetterMethod("MiveTro.SiiDte.DD", "setCAF", "MiveTro.SiiDte.CAF"), XmlElementType.Element, Class.forName("MiveTro.SiiDte.CAF"), true), new ElementInfoSeqPrimMnd("TSTED", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.DD", "getTSTED"), findSetterMethod("MiveTro.SiiDte.DD", "setTSTED", "com.daltenex.ltxmllib12.DateTime"), null, null, ConversionType.type_DateTime, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1"))};
        }
        return _elementInfo;
    }

    protected AttributeInfo[] getClassAttributeInfo() throws Exception {
        if (_attributeInfo == null) {
            // DD has no attributes, so the table is empty.
            _attributeInfo = new AttributeInfo[]{};
        }
        return _attributeInfo;
    }

}
