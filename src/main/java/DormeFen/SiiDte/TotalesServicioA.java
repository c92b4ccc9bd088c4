/*
 * Holds the TotalesServicio XML element as typed fields and describes them to the
 * XmlGeneratedClass base so it can read and write them. init(), run by both constructors, builds a
 * static element table once, and every setter checks its value against the entry at that field's
 * index before storing it. TpoServ, TotDoc, TotMntNeto, TotMntIVA and TotMntTotal have no flag and
 * can always be read. The other eight values each pair with an _isValid flag: their setters raise
 * it, their getters refuse to read while it is false, and setValid toggles it. clone() builds a
 * copy through init() and then copies values across.
 */
package DormeFen.SiiDte;

import MiveDor.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.DateTime;
import com.daltenex.ltxmllib12.DateTimeType;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.ParentElementInfo;
import com.daltenex.ltxmllib12.PrimitiveRestrictions;
import com.daltenex.ltxmllib12.WhitespaceRule;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlGeneratedClass;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.data.ElementInfoSeqEnumMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Instances are mutable and not synchronized. The static metadata is shared by every instance and
 * built lazily on the first init() call.
 */
public class TotalesServicioA extends XmlGeneratedClass {
    /**
     * Mandatory enum value with no validity flag. init() starts it at n1 rather than null.
     */
    protected TotalesServicioA_TpoServ _tpoServ;
    /**
     * Tells whether the optional PeriodoDevengado is present. While it is false, _periodoDevengado
     * still holds an empty gYearMonth value, but getPeriodoDevengado throws.
     */
    protected boolean _isValidPeriodoDevengado;
    /**
     * Owned by this instance: setPeriodoDevengado copies into this object instead of replacing it,
     * so its gYearMonth type is kept.
     */
    protected DateTime _periodoDevengado;
    protected BigInteger _totDoc;
    /**
     * Each _isValidX flag guards the field that follows it in the same way: the getter throws
     * while the flag is false, and the setter sets it to true.
     */
    protected boolean _isValidTotMntExe;
    protected BigInteger _totMntExe;
    protected BigInteger _totMntNeto;
    protected boolean _isValidTasaIVA;
    protected BigDecimal _tasaIVA;
    protected BigInteger _totMntIVA;
    protected BigInteger _totMntTotal;
    protected boolean _isValidTotMntNoFact;
    protected BigInteger _totMntNoFact;
    protected boolean _isValidTotMntPeriodo;
    protected BigInteger _totMntPeriodo;
    protected boolean _isValidTotSaldoAnt;
    protected BigInteger _totSaldoAnt;
    protected boolean _isValidTotVlrPagar;
    protected BigInteger _totVlrPagar;
    protected boolean _isValidTotTicket;
    protected BigInteger _totTicket;
    private static ParentElementInfo _parentElementInfo;
    /**
     * Indexed in element order, from 0 for TpoServ to 12 for TotTicket, and the setters use these
     * fixed indices. Declared volatile so that a table published by one thread is seen whole by
     * others.
     */
    private static volatile ElementInfo[] _elementInfo;
    /**
     * Stays an empty array because the element has no attributes.
     */
    private static AttributeInfo[] _attributeInfo;

    /**
     * Uses the default element name, then runs init() so the static tables exist before any setter
     * indexes into them.
     */
    public TotalesServicioA() {
        this.setElementName("TotalesServicio");
        this.init();
    }

    /**
     * Same as the default constructor, but lets the same content be written under another element
     * name.
     */
    public TotalesServicioA(String elementName) {
        this.setElementName(elementName);
        this.init();
    }

    /**
     * Resets every field to its default (zero, n1, an empty gYearMonth) and clears every validity
     * flag, then makes sure the static tables are built. Any failure, including one from building
     * the metadata, is printed and turned into an InternalError, so callers never see a checked
     * exception here.
     */
    protected void init() {
        try {
            Registration.iRegistrationIndicator = 0;
            this._tpoServ = TotalesServicioA_TpoServ.n1;
            this._periodoDevengado = new DateTime(DateTimeType.gYearMonth);
            this._isValidPeriodoDevengado = false;
            this._totDoc = BigInteger.ZERO;
            this._totMntExe = BigInteger.ZERO;
            this._isValidTotMntExe = false;
            this._totMntNeto = BigInteger.ZERO;
            this._tasaIVA = new BigDecimal(0);
            this._isValidTasaIVA = false;
            this._totMntIVA = BigInteger.ZERO;
            this._totMntTotal = BigInteger.ZERO;
            this._totMntNoFact = BigInteger.ZERO;
            this._isValidTotMntNoFact = false;
            this._totMntPeriodo = BigInteger.ZERO;
            this._isValidTotMntPeriodo = false;
            this._totSaldoAnt = BigInteger.ZERO;
            this._isValidTotSaldoAnt = false;
            this._totVlrPagar = BigInteger.ZERO;
            this._isValidTotVlrPagar = false;
            this._totTicket = BigInteger.ZERO;
            this._isValidTotTicket = false;
            // The attribute table is built before the element table. Both calls only fill the
            // static fields when these are still null.
            this.getClassAttributeInfo();
            this.getClassElementInfo();
        } catch (LtException e) {
            e.printStackTrace();
            throw new InternalError();
        } catch (Exception e) {
            e.printStackTrace();
            throw new InternalError();
        }

    }

    /**
     * Produces an independent copy. super.clone() copies field references, and init() then gives
     * the copy its own fresh DateTime and defaults before the values are copied over.
     */
    public Object clone() throws CloneNotSupportedException {
        try {
            if (false) {
                throw (LtException) null;
            }
            TotalesServicioA copy = (TotalesServicioA)super.clone();
            // Without this reset, the copy and the original would share one _periodoDevengado, and
            // setPeriodoDevengado writes into it in place.
            copy.init();
            // The enum value is shared, not duplicated.
            copy._tpoServ = this._tpoServ;
            // Optional values are copied only when valid. An invalid one keeps the default that
            // init() just set, and the flag copied afterwards stays false.
            if (this._isValidPeriodoDevengado) {
                copy._periodoDevengado = (DateTime)this._periodoDevengado.clone();
            }

            copy._isValidPeriodoDevengado = this._isValidPeriodoDevengado;
            // The toString round trip makes a new BigInteger with the same value. Mandatory totals
            // are copied whatever their value.
            copy._totDoc = new BigInteger(this._totDoc.toString());
            if (this._isValidTotMntExe) {
                copy._totMntExe = new BigInteger(this._totMntExe.toString());
            }

            copy._isValidTotMntExe = this._isValidTotMntExe;
            copy._totMntNeto = new BigInteger(this._totMntNeto.toString());
            if (this._isValidTasaIVA) {
                copy._tasaIVA = new BigDecimal(this._tasaIVA.toString());
            }

            copy._isValidTasaIVA = this._isValidTasaIVA;
            copy._totMntIVA = new BigInteger(this._totMntIVA.toString());
            copy._totMntTotal = new BigInteger(this._totMntTotal.toString());
            if (this._isValidTotMntNoFact) {
                copy._totMntNoFact = new BigInteger(this._totMntNoFact.toString());
            }

            copy._isValidTotMntNoFact = this._isValidTotMntNoFact;
            if (this._isValidTotMntPeriodo) {
                copy._totMntPeriodo = new BigInteger(this._totMntPeriodo.toString());
            }

            copy._isValidTotMntPeriodo = this._isValidTotMntPeriodo;
            if (this._isValidTotSaldoAnt) {
                copy._totSaldoAnt = new BigInteger(this._totSaldoAnt.toString());
            }

            copy._isValidTotSaldoAnt = this._isValidTotSaldoAnt;
            if (this._isValidTotVlrPagar) {
                copy._totVlrPagar = new BigInteger(this._totVlrPagar.toString());
            }

            copy._isValidTotVlrPagar = this._isValidTotVlrPagar;
            if (this._isValidTotTicket) {
                copy._totTicket = new BigInteger(this._totTicket.toString());
            }

            copy._isValidTotTicket = this._isValidTotTicket;
            return copy;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            throw new InternalError();
        } catch (LtException e) {
            e.printStackTrace();
            throw new InternalError();
        }
    }

    /**
     * Gives the same namespace string as getNamespace and as every entry in the metadata tables.
     */
    public String getTargetNamespace() {
        return "http://www.sii.cl/SiiDte";
    }

    public TotalesServicioA_TpoServ getTpoServ() {
        return this._tpoServ;
    }

    public void setTpoServ(TotalesServicioA_TpoServ tpoServ) {
        this._tpoServ = tpoServ;
    }

    /**
     * Reads the value only after it has been set or enabled. Otherwise it throws
     * LtInvalidStateException, even though the field holds an empty date.
     */
    public DateTime getPeriodoDevengado() throws LtException {
        if (!this._isValidPeriodoDevengado) {
            throw new LtInvalidStateException("The Property PeriodoDevengado is not valid. Set PeriodoDevengadoValid = true");
        } else {
            return this._periodoDevengado;
        }
    }

    /**
     * Checks the value against metadata entry 1 before anything changes, so a rejected value
     * leaves both the flag and the date untouched.
     */
    public void setPeriodoDevengado(DateTime value) throws LtException {
        TotalesServicioA._elementInfo[1].checkRestriction(value);
        this._isValidPeriodoDevengado = true;
        // Copies the incoming date into the owned object and keeps that object's own type, so the
        // field stays gYearMonth and the caller's object is not stored.
        this._periodoDevengado.setDateTime(value, this._periodoDevengado.getType());
    }

    public boolean isValidPeriodoDevengado() {
        return this._isValidPeriodoDevengado;
    }

    /**
     * Does nothing when the flag already matches. Any real toggle first stores an empty gYearMonth
     * through the setter, which also raises the flag, and then sets the flag to the requested
     * value. Switching on therefore gives an empty date, not the one held earlier.
     */
    public void setValidPeriodoDevengado(boolean isValid) throws LtException {
        if (isValid != this._isValidPeriodoDevengado) {
            this.setPeriodoDevengado(new DateTime(DateTimeType.gYearMonth));
            this._isValidPeriodoDevengado = isValid;
        }

    }

    /**
     * Mandatory, so there is no flag to check. It never throws, whatever the throws clause says.
     */
    public BigInteger getTotDoc() throws LtException {
        return this._totDoc;
    }

    /**
     * Checked against metadata entry 2, which carries a restriction argument different from the
     * other integer entries. The value is stored by reference.
     */
    public void setTotDoc(BigInteger value) throws LtException {
        TotalesServicioA._elementInfo[2].checkRestriction(value);
        this._totDoc = value;
    }

    /**
     * Throws until TotMntExe has been set or switched on, even though the field starts at zero.
     */
    public BigInteger getTotMntExe() throws LtException {
        if (!this._isValidTotMntExe) {
            throw new LtInvalidStateException("The Property TotMntExe is not valid. Set TotMntExeValid = true");
        } else {
            return this._totMntExe;
        }
    }

    /**
     * The check against entry 3 runs first, so a rejected value leaves the flag unchanged.
     */
    public void setTotMntExe(BigInteger value) throws LtException {
        TotalesServicioA._elementInfo[3].checkRestriction(value);
        this._isValidTotMntExe = true;
        this._totMntExe = value;
    }

    public boolean isValidTotMntExe() {
        return this._isValidTotMntExe;
    }

    /**
     * Example: if TotMntExe is valid at 500, setValidTotMntExe(false) stores 0 and clears the
     * flag, and a later setValidTotMntExe(true) gives 0, not 500. Calling it with the current
     * state changes nothing.
     */
    public void setValidTotMntExe(boolean isValid) throws LtException {
        if (isValid != this._isValidTotMntExe) {
            this.setTotMntExe(BigInteger.ZERO);
            this._isValidTotMntExe = isValid;
        }

    }

    /**
     * Mandatory. It returns the stored value, zero until a value is set.
     */
    public BigInteger getTotMntNeto() throws LtException {
        return this._totMntNeto;
    }

    /**
     * Validated against entry 4.
     */
    public void setTotMntNeto(BigInteger value) throws LtException {
        TotalesServicioA._elementInfo[4].checkRestriction(value);
        this._totMntNeto = value;
    }

    /**
     * Throws until TasaIVA has been set or switched on.
     */
    public BigDecimal getTasaIVA() throws LtException {
        if (!this._isValidTasaIVA) {
            throw new LtInvalidStateException("The Property TasaIVA is not valid. Set TasaIVAValid = true");
        } else {
            return this._tasaIVA;
        }
    }

    /**
     * The one decimal value. It is checked against entry 5, which uses decimal conversion.
     */
    public void setTasaIVA(BigDecimal value) throws LtException {
        TotalesServicioA._elementInfo[5].checkRestriction(value);
        this._isValidTasaIVA = true;
        this._tasaIVA = value;
    }

    public boolean isValidTasaIVA() {
        return this._isValidTasaIVA;
    }

    /**
     * A real toggle resets the rate to a zero BigDecimal before the flag takes the requested
     * value.
     */
    public void setValidTasaIVA(boolean isValid) throws LtException {
        if (isValid != this._isValidTasaIVA) {
            this.setTasaIVA(new BigDecimal(0));
            this._isValidTasaIVA = isValid;
        }

    }

    /**
     * Mandatory. It returns zero until a value is set.
     */
    public BigInteger getTotMntIVA() throws LtException {
        return this._totMntIVA;
    }

    /**
     * Validated against entry 6.
     */
    public void setTotMntIVA(BigInteger value) throws LtException {
        TotalesServicioA._elementInfo[6].checkRestriction(value);
        this._totMntIVA = value;
    }

    /**
     * Mandatory. It returns zero until a value is set.
     */
    public BigInteger getTotMntTotal() throws LtException {
        return this._totMntTotal;
    }

    /**
     * Validated against entry 7.
     */
    public void setTotMntTotal(BigInteger value) throws LtException {
        TotalesServicioA._elementInfo[7].checkRestriction(value);
        this._totMntTotal = value;
    }

    /**
     * Throws until TotMntNoFact has been set or switched on.
     */
    public BigInteger getTotMntNoFact() throws LtException {
        if (!this._isValidTotMntNoFact) {
            throw new LtInvalidStateException("The Property TotMntNoFact is not valid. Set TotMntNoFactValid = true");
        } else {
            return this._totMntNoFact;
        }
    }

    /**
     * Validated against entry 8, then the value is stored and marked valid.
     */
    public void setTotMntNoFact(BigInteger value) throws LtException {
        TotalesServicioA._elementInfo[8].checkRestriction(value);
        this._isValidTotMntNoFact = true;
        this._totMntNoFact = value;
    }

    public boolean isValidTotMntNoFact() {
        return this._isValidTotMntNoFact;
    }

    /**
     * A real toggle writes zero through the setter, then sets the flag to the requested value.
     */
    public void setValidTotMntNoFact(boolean isValid) throws LtException {
        if (isValid != this._isValidTotMntNoFact) {
            this.setTotMntNoFact(BigInteger.ZERO);
            this._isValidTotMntNoFact = isValid;
        }

    }

    /**
     * Throws until TotMntPeriodo has been set or switched on.
     */
    public BigInteger getTotMntPeriodo() throws LtException {
        if (!this._isValidTotMntPeriodo) {
            throw new LtInvalidStateException("The Property TotMntPeriodo is not valid. Set TotMntPeriodoValid = true");
        } else {
            return this._totMntPeriodo;
        }
    }

    /**
     * Validated against entry 9.
     */
    public void setTotMntPeriodo(BigInteger value) throws LtException {
        TotalesServicioA._elementInfo[9].checkRestriction(value);
        this._isValidTotMntPeriodo = true;
        this._totMntPeriodo = value;
    }

    public boolean isValidTotMntPeriodo() {
        return this._isValidTotMntPeriodo;
    }

    /**
     * Same toggle rule as the other optional totals: any change of state resets the value to zero.
     */
    public void setValidTotMntPeriodo(boolean isValid) throws LtException {
        if (isValid != this._isValidTotMntPeriodo) {
            this.setTotMntPeriodo(BigInteger.ZERO);
            this._isValidTotMntPeriodo = isValid;
        }

    }

    /**
     * Throws until TotSaldoAnt has been set or switched on.
     */
    public BigInteger getTotSaldoAnt() throws LtException {
        if (!this._isValidTotSaldoAnt) {
            throw new LtInvalidStateException("The Property TotSaldoAnt is not valid. Set TotSaldoAntValid = true");
        } else {
            return this._totSaldoAnt;
        }
    }

    /**
     * Validated against entry 10.
     */
    public void setTotSaldoAnt(BigInteger value) throws LtException {
        TotalesServicioA._elementInfo[10].checkRestriction(value);
        this._isValidTotSaldoAnt = true;
        this._totSaldoAnt = value;
    }

    public boolean isValidTotSaldoAnt() {
        return this._isValidTotSaldoAnt;
    }

    /**
     * A real toggle resets the value to zero. A call with the current state keeps the stored
     * value.
     */
    public void setValidTotSaldoAnt(boolean isValid) throws LtException {
        if (isValid != this._isValidTotSaldoAnt) {
            this.setTotSaldoAnt(BigInteger.ZERO);
            this._isValidTotSaldoAnt = isValid;
        }

    }

    /**
     * Throws until TotVlrPagar has been set or switched on.
     */
    public BigInteger getTotVlrPagar() throws LtException {
        if (!this._isValidTotVlrPagar) {
            throw new LtInvalidStateException("The Property TotVlrPagar is not valid. Set TotVlrPagarValid = true");
        } else {
            return this._totVlrPagar;
        }
    }

    /**
     * Validated against entry 11.
     */
    public void setTotVlrPagar(BigInteger value) throws LtException {
        TotalesServicioA._elementInfo[11].checkRestriction(value);
        this._isValidTotVlrPagar = true;
        this._totVlrPagar = value;
    }

    public boolean isValidTotVlrPagar() {
        return this._isValidTotVlrPagar;
    }

    /**
     * A real toggle resets the value to zero before the flag is changed.
     */
    public void setValidTotVlrPagar(boolean isValid) throws LtException {
        if (isValid != this._isValidTotVlrPagar) {
            this.setTotVlrPagar(BigInteger.ZERO);
            this._isValidTotVlrPagar = isValid;
        }

    }

    /**
     * Throws until TotTicket has been set or switched on.
     */
    public BigInteger getTotTicket() throws LtException {
        if (!this._isValidTotTicket) {
            throw new LtInvalidStateException("The Property TotTicket is not valid. Set TotTicketValid = true");
        } else {
            return this._totTicket;
        }
    }

    /**
     * Validated against entry 12, the last element in the sequence.
     */
    public void setTotTicket(BigInteger value) throws LtException {
        TotalesServicioA._elementInfo[12].checkRestriction(value);
        this._isValidTotTicket = true;
        this._totTicket = value;
    }

    public boolean isValidTotTicket() {
        return this._isValidTotTicket;
    }

    /**
     * A real toggle resets TotTicket to zero, then the flag takes the requested value.
     */
    public void setValidTotTicket(boolean isValid) throws LtException {
        if (isValid != this._isValidTotTicket) {
            this.setTotTicket(BigInteger.ZERO);
            this._isValidTotTicket = isValid;
        }

    }

    public String getNamespace() {
        return "http://www.sii.cl/SiiDte";
    }

    /**
     * The object acts as its own base, so the base class works directly on this instance.
     */
    public XmlObjectBase getBase() {
        return this;
    }

    /**
     * Ignores every event, so nothing is kept in sync when the base class reports changes.
     */
    protected void onEvent(XmlObjectBase entity, int eventId, Object eventParam) throws LtInvalidStateException {
    }

    /**
     * Describes the element itself as a sequence group in its namespace. It is built on first use
     * and then reused by every instance.
     */
    protected ParentElementInfo getClassInfo() throws Exception {
        if (TotalesServicioA._parentElementInfo == null) {
            TotalesServicioA._parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "TotalesServicio", "http://www.sii.cl/SiiDte", true, false, null, null, ConversionType.type_None, null, false);
        }

        return TotalesServicioA._parentElementInfo;
    }

    /**
     * Builds the 13 element descriptors once, in document order, which is also the order the
     * setters rely on by index. Getters and setters are found by class and method name strings, so
     * renaming the class or any accessor means updating these strings. Optional entries also name
     * their isValid getter so the base class can tell whether to write that element.
     */
    protected ElementInfo[] getClassElementInfo() throws Exception {
        if (TotalesServicioA._elementInfo == null) {
            // The entry kind marks mandatory or optional (Mnd/Opt). The conversion type sets how
            // the text is parsed: year-month, integer or decimal. All entries collapse whitespace.
            TotalesServicioA._elementInfo = new ElementInfo[]{new ElementInfoSeqEnumMnd("TpoServ", "http://www.sii.cl/SiiDte", findGetterMethod("DormeFen.SiiDte.TotalesServicioA", "getTpoServ"), findSetterMethod("DormeFen.SiiDte.TotalesServicioA", "setTpoServ", "DormeFen.SiiDte.TotalesServicioA_TpoServ"), null, null, getEnumFromString("DormeFen.SiiDte.TotalesServicioA_TpoServ")), new ElementInfoSeqPrimOpt("PeriodoDevengado", "http://www.sii.cl/SiiDte", findGetterMethod("DormeFen.SiiDte.TotalesServicioA", "getPeriodoDevengado"), findSetterMethod("DormeFen.SiiDte.TotalesServicioA", "setPeriodoDevengado", "com.daltenex.ltxmllib12.DateTime"), findGetterMethod("DormeFen.SiiDte.TotalesServicioA", "isValidPeriodoDevengado"), null, null, ConversionType.type_YearMonth, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")), new ElementInfoSeqPrimMnd("TotDoc", "http://www.sii.cl/SiiDte", findGetterMethod("DormeFen.SiiDte.TotalesServicioA", "getTotDoc"), findSetterMethod("DormeFen.SiiDte.TotalesServicioA", "setTotDoc", "java.math.BigInteger"), null, null, ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "1", "", "", "", "-1")), new ElementInfoSeqPrimOpt("TotMntExe", "http://www.sii.cl/SiiDte", findGetterMethod("DormeFen.SiiDte.TotalesServicioA", "getTotMntExe"), findSetterMethod("DormeFen.SiiDte.TotalesServicioA", "setTotMntExe", "java.math.BigInteger"), findGetterMethod("DormeFen.SiiDte.TotalesServicioA", "isValidTotMntExe"), null, null, ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "0", "", "", "", "-1")), new ElementInfoSeqPrimMnd("TotMntNeto", "http://www.sii.cl/SiiDte", findGetterMethod("DormeFen.SiiDte.TotalesServicioA", "getTotMntNeto"), findSetterMethod("DormeFen.SiiDte.TotalesServicioA", "setTotMntNeto", "java.math.BigInteger"), null, null, ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "0", "", "", "", "-1")), new ElementInfoSeqPrimOpt("TasaIVA", "http://www.sii.cl/SiiDte", findGetterMethod("DormeFen.SiiDte.TotalesServicioA", "getTasaIVA"), findSetterMethod("DormeFen.SiiDte.TotalesServicioA", "setTasaIVA", "java.math.BigDecimal"), findGetterMethod("DormeFen.SiiDte.TotalesServicioA", "isValidTasaIVA"), null, null, ConversionType.type_Decimal, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")), new ElementInfoSeqPrimMnd("TotMntIVA", "http://www.sii.cl/SiiDte", findGetterMethod("DormeFen.SiiDte.TotalesServicioA", "getTotMntIVA"), findSetterMethod("DormeFen.SiiDte.TotalesServicioA", "setTotMntIVA", "java.math.BigInteger"), null, null, ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "0", "", "", "", "-1")), new ElementInfoSeqPrimMnd("TotMntTotal", "http://www.sii.cl/SiiDte", findGetterMethod("DormeFen.SiiDte.TotalesServicioA", "getTotMntTotal"), findSetterMethod("DormeFen.SiiDte.TotalesServicioA", "setTotMntTotal", "java.math.BigInteger"), null, null, ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "0", "", "", "", "-1")), new ElementInfoSeqPrimOpt("TotMntNoFact", "http://www.sii.cl/SiiDte", findGetterMethod("DormeFen.SiiDte.TotalesServicioA", "getTotMntNoFact"), findSetterMethod("DormeFen.SiiDte.TotalesServicioA", "setTotMntNoFact", "java.math.BigInteger"), findGetterMethod("DormeFen.SiiDte.TotalesServicioA", "isValidTotMntNoFact"), null, null, ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")), new ElementInfoSeqPrimOpt("TotMntPeriodo", "http://www.sii.cl/SiiDte", findGetterMethod("DormeFen.SiiDte.TotalesServicioA", "getTotMntPeriodo"), findSetterMethod("DormeFen.SiiDte.TotalesServicioA", "setTotMntPeriodo", "java.math.BigInteger"), findGetterMethod("DormeFen.SiiDte.TotalesServicioA", "isValidTotMntPeriodo"), null, null, ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")), new ElementInfoSeqPrimOpt("TotSaldoAnt", "http://www.sii.cl/SiiDte", findGetterMethod("DormeFen.SiiDte.TotalesServicioA", "getTotSaldoAnt"), findSetterMethod("DormeFen.SiiDte.TotalesServicioA", "setTotSaldoAnt", "java.math.BigInteger"), findGetterMethod("DormeFen.SiiDte.TotalesServicioA", "isValidTotSaldoAnt"), null, null, ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "0", "", "", "", "-1")), new ElementInfoSeqPrimOpt("TotVlrPagar", "http://www.sii.cl/SiiDte", findGetterMethod("DormeFen.SiiDte.TotalesServicioA", "getTotVlrPagar"), findSetterMethod("DormeFen.SiiDte.TotalesServicioA", "setTotVlrPagar", "java.math.BigInteger"), findGetterMethod("DormeFen.SiiDte.TotalesServicioA", "isValidTotVlrPagar"), null, null, ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "0", "", "", "", "-1")), new ElementInfoSeqPrimOpt("TotTicket", "http://www.sii.cl/SiiDte", findGetterMethod("DormeFen.SiiDte.TotalesServicioA", "getTotTicket"), findSetterMethod("DormeFen.SiiDte.TotalesServicioA", "setTotTicket", "java.math.BigInteger"), findGetterMethod("DormeFen.SiiDte.TotalesServicioA", "isValidTotTicket"), null, null, ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "0", "", "", "", "-1"))};
        }

        return TotalesServicioA._elementInfo;
    }

    /**
     * Built once as an empty array. The base class finds no attributes to read or write.
     */
    protected AttributeInfo[] getClassAttributeInfo() throws Exception {
        if (TotalesServicioA._attributeInfo == null) {
            TotalesServicioA._attributeInfo = new AttributeInfo[0];
        }

        return TotalesServicioA._attributeInfo;
    }

    static {
        // Starting all three tables as null makes the first getClass...Info call build them.
        TotalesServicioA._parentElementInfo = null;
        TotalesServicioA._elementInfo = null;
        TotalesServicioA._attributeInfo = null;
    }
}
