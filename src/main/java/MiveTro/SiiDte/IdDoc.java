/*
 * Holds the values of one IdDoc XML element and describes them to the ltxmllib12 binding library
 * through static metadata tables. Four values are mandatory and start from defaults set in init.
 * Five are optional, and each is paired with an _isValid flag: its setter turns the flag on, its
 * setValid method can turn it off, and its getter checks it before returning. The element table is
 * built once and lists the nine elements in sequence order, with reflective handles to their
 * accessors. Setters that check restrictions index into that table by position, and every
 * constructor and clone runs init so the table exists first.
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

import java.math.BigInteger;

/**
 * This class is a generated class to represent IdDoc type
 */
public class IdDoc extends XmlGeneratedClass {

    /**
     * Mandatory values have no validity flag. They always hold something, starting from the
     * defaults in init, so their getters never refuse to return.
     */
    protected DTEType _tipoDTE;
    protected BigInteger _folio;

    /**
     * Created in init and afterwards changed in place by setFchEmis, so this instance keeps its
     * date type for its whole life.
     */
    protected DateTime _fchEmis;

    protected IdDoc_IndServicio _indServicio;

    protected IdDoc_IndMntNeto _indMntNeto;
    /**
     * When false, _indMntNeto holds the default n2, and getIndMntNeto throws
     * LtInvalidStateException instead of returning it.
     */
    protected boolean _isValidIndMntNeto;

    /**
     * Each optional date pairs a flag with a DateTime made in init. While the flag is false, the
     * DateTime holds a fresh default and the getter throws.
     */
    protected boolean _isValidPeriodoDesde;
    protected DateTime _periodoDesde;
    protected boolean _isValidPeriodoHasta;
    protected DateTime _periodoHasta;
    protected boolean _isValidFchVenc;
    protected DateTime _fchVenc;

    protected IdDoc_MedioPago _medioPago;
    /**
     * When false, _medioPago holds the default n1, and getMedioPago throws instead of returning
     * it.
     */
    protected boolean _isValidMedioPago;

    public IdDoc() {
        super();
        this.setElementName("IdDoc");
        init();
    }

    /**
     * Same setup as the default constructor, but the given element name is used instead of IdDoc.
     */
    public IdDoc(String pElementName) {
        super();
        this.setElementName(pElementName);
        init();
    }

    /**
     * Resets every value to its default and every optional flag to false, then makes sure the
     * shared metadata exists. Because clone calls it as well, it creates new DateTime objects
     * instead of reusing any.
     */
    protected void init() {
        try {

            // Writes a static field of Registration. Since init runs from both constructors and
            // from clone, this happens on every creation and every copy.
            Registration.iRegistrationIndicator = 0;		

            // Defaults that a new object reports until a setter is called: n39, zero, and a new
            // date-typed DateTime.
            _tipoDTE = DTEType.n39;
            _folio = BigInteger.ZERO;
            _fchEmis = new DateTime(DateTimeType.date);

            _indServicio = IdDoc_IndServicio.n1;
            _indMntNeto = IdDoc_IndMntNeto.n2;
            _isValidIndMntNeto = false;

            _periodoDesde = new DateTime(DateTimeType.date);
            _isValidPeriodoDesde = false;
            _periodoHasta = new DateTime(DateTimeType.date);
            _isValidPeriodoHasta = false;
            _fchVenc = new DateTime(DateTimeType.date);
            _isValidFchVenc = false;

            _medioPago = IdDoc_MedioPago.n1;
            _isValidMedioPago = false;

            // Builds the static attribute and element tables if they are absent. setFolio and the
            // other checked setters index _elementInfo directly and would fail on a null array
            // without this.
            getClassAttributeInfo();
            getClassElementInfo();

        } catch (LtException e) {
            e.printStackTrace();
            throw new InternalError();
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new InternalError();
        }
    }

    @Override /** {@inheritDoc} */
    public Object clone() throws CloneNotSupportedException {
        try {
            // super.clone gives a shallow copy that would share the DateTime and BigInteger
            // objects. init then replaces them with fresh defaults before the values below are
            // copied in.
            IdDoc newObject = (IdDoc) super.clone();
            newObject.init();

            newObject._tipoDTE = _tipoDTE;
            // Round-trips through the decimal string to get a separate BigInteger with the same
            // value, e.g. 12345 becomes a new 12345.
            newObject._folio = new BigInteger(_folio.toString());
            newObject._fchEmis = (DateTime) _fchEmis.clone();

            // Enumeration values are shared static instances, so copying the reference is enough.
            newObject._indServicio = _indServicio;
            newObject._indMntNeto = _indMntNeto;
            newObject._isValidIndMntNeto = _isValidIndMntNeto;

            // An optional date is copied only when its flag is set. Otherwise the clone keeps the
            // fresh default from init, which is the same state setValidPeriodoDesde(false) leaves
            // behind.
            if (_isValidPeriodoDesde) {
                newObject._periodoDesde = (DateTime) _periodoDesde.clone();
            }
            newObject._isValidPeriodoDesde = _isValidPeriodoDesde;
            if (_isValidPeriodoHasta) {
                newObject._periodoHasta = (DateTime) _periodoHasta.clone();
            }
            newObject._isValidPeriodoHasta = _isValidPeriodoHasta;
            if (_isValidFchVenc) {
                newObject._fchVenc = (DateTime) _fchVenc.clone();
            }
            newObject._isValidFchVenc = _isValidFchVenc;

            newObject._medioPago = _medioPago;
            newObject._isValidMedioPago = _isValidMedioPago;

            return newObject;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            throw new InternalError();
        }
    }

    @Override /** {@inheritDoc} */
    public String getTargetNamespace() {
        return "http://www.sii.cl/SiiDte";
    }    

    /**
     * The data <code>this.tipoDTE</code>
     */
    public DTEType getTipoDTE() {
        return _tipoDTE;
    }

    /**
     * The data <code>this.tipoDTE</code>
     */
    public void setTipoDTE(DTEType pTipoDTE) {
        _tipoDTE = pTipoDTE;
    }

    public BigInteger getFolio() throws LtException {
        return _folio;
    }

    /**
     * Checks the value against entry 1 of the element table before storing it; if the check
     * throws, _folio keeps its old value. Index 1 must remain the Folio entry in
     * getClassElementInfo.
     */
    public void setFolio(BigInteger pFolio) throws LtException {
        _elementInfo[1].checkRestriction(pFolio);
        _folio = pFolio;
    }

    public DateTime getFchEmis() throws LtException {
        return _fchEmis;
    }

    /**
     * Checked against entry 2, then applied to the existing _fchEmis with that object's own type.
     * The field object is never replaced, and the caller's DateTime is not stored in the field.
     */
    public void setFchEmis(DateTime pFchEmis) throws LtException {
        _elementInfo[2].checkRestriction(pFchEmis);
        _fchEmis.setDateTime(pFchEmis, _fchEmis.getType());
    }

    public IdDoc_IndServicio getIndServicio() {
        return _indServicio;
    }

    public void setIndServicio(IdDoc_IndServicio pIndServicio) {
        _indServicio = pIndServicio;
    }

    public IdDoc_IndMntNeto getIndMntNeto() throws LtException {
        // Reading an optional value whose flag is false is an error; the default is not returned.
        if (!_isValidIndMntNeto) {
            throw new LtInvalidStateException("The Property IndMntNeto is not valid. Set IndMntNetoValid = true");
        }
        return _indMntNeto;
    }

    /**
     * Storing any value, even the default n2, marks IndMntNeto as present.
     */
    public void setIndMntNeto(IdDoc_IndMntNeto pIndMntNeto) throws LtException {
        _indMntNeto = pIndMntNeto;
        _isValidIndMntNeto = true;
    }

    /**
     * Determine if IndMntNeto is valid
     */
    public boolean isValidIndMntNeto() {
        return _isValidIndMntNeto;
    }

    /**
     * By setting this to TRUE, it will ensure there is a valid element set, or it will set it to FALSE and set the minimum initializing value
     */
    public void setValidIndMntNeto(boolean pValidIndMntNeto) throws LtException {
        // Only a change of flag does anything, and the value is reset to n2 either way. For
        // example, with the flag false, setValidIndMntNeto(true) leaves n2 readable through the
        // getter. Passing the current flag changes nothing.
        if (pValidIndMntNeto != _isValidIndMntNeto) {
            _indMntNeto = IdDoc_IndMntNeto.n2;
            _isValidIndMntNeto = pValidIndMntNeto;
        }
    }

    public DateTime getPeriodoDesde() throws LtException {
        if (!_isValidPeriodoDesde) {
            throw new LtInvalidStateException("The Property PeriodoDesde is not valid. Set PeriodoDesdeValid = true");
        }
        return _periodoDesde;
    }

    /**
     * The restriction check against entry 5 comes first, so a rejected date leaves both flag and
     * value untouched. On success the flag turns on and the date is applied to the existing
     * _periodoDesde.
     */
    public void setPeriodoDesde(DateTime pPeriodoDesde) throws LtException {
        _elementInfo[5].checkRestriction(pPeriodoDesde);
        _isValidPeriodoDesde = true;
        _periodoDesde.setDateTime(pPeriodoDesde, _periodoDesde.getType());

    }

    /**
     * Determine if PeriodoDesde is valid
     */
    public boolean isValidPeriodoDesde() {
        return _isValidPeriodoDesde;
    }

    /**
     * By setting this to TRUE, it will ensure there is a valid element set, or it will set it to FALSE and set the minimum initializing value
     */
    public void setValidPeriodoDesde(boolean pValidPeriodoDesde) throws LtException {
        // setPeriodoDesde with a fresh date resets the value and forces the flag to true, so the
        // requested flag must be assigned after it. Going from true to false therefore ends with a
        // default date and the flag false.
        if (pValidPeriodoDesde != _isValidPeriodoDesde) {
            setPeriodoDesde(new DateTime(DateTimeType.date));
            _isValidPeriodoDesde = pValidPeriodoDesde;
        }
    }

    public DateTime getPeriodoHasta() throws LtException {
        if (!_isValidPeriodoHasta) {
            throw new LtInvalidStateException("The Property PeriodoHasta is not valid. Set PeriodoHastaValid = true");
        }
        return _periodoHasta;
    }

    /**
     * Same order as setPeriodoDesde: check against entry 6, set the flag, then update the existing
     * object.
     */
    public void setPeriodoHasta(DateTime pPeriodoHasta) throws LtException {
        _elementInfo[6].checkRestriction(pPeriodoHasta);
        _isValidPeriodoHasta = true;
        _periodoHasta.setDateTime(pPeriodoHasta, _periodoHasta.getType());

    }

    /**
     * Determine if PeriodoHasta is valid
     */
    public boolean isValidPeriodoHasta() {
        return _isValidPeriodoHasta;
    }

    /**
     * By setting this to TRUE, it will ensure there is a valid element set, or it will set it to FALSE and set the minimum initializing value
     */
    public void setValidPeriodoHasta(boolean pValidPeriodoHasta) throws LtException {
        // Same reset-then-override sequence as setValidPeriodoDesde, going through
        // setPeriodoHasta.
        if (pValidPeriodoHasta != _isValidPeriodoHasta) {
            setPeriodoHasta(new DateTime(DateTimeType.date));
            _isValidPeriodoHasta = pValidPeriodoHasta;
        }
    }

    public DateTime getFchVenc() throws LtException {
        if (!_isValidFchVenc) {
            throw new LtInvalidStateException("The Property FchVenc is not valid. Set FchVencValid = true");
        }
        return _fchVenc;
    }

    /**
     * Same order as setPeriodoDesde, checked against entry 7 of the element table.
     */
    public void setFchVenc(DateTime pFchVenc) throws LtException {
        _elementInfo[7].checkRestriction(pFchVenc);
        _isValidFchVenc = true;
        _fchVenc.setDateTime(pFchVenc, _fchVenc.getType());

    }

    /**
     * Determine if FchVenc is valid
     */
    public boolean isValidFchVenc() {
        return _isValidFchVenc;
    }

    /**
     * By setting this to TRUE, it will ensure there is a valid element set, or it will set it to FALSE and set the minimum initializing value
     */
    public void setValidFchVenc(boolean pValidFchVenc) throws LtException {
        // Resets through setFchVenc, which forces the flag on, then applies the requested flag.
        if (pValidFchVenc != _isValidFchVenc) {
            setFchVenc(new DateTime(DateTimeType.date));
            _isValidFchVenc = pValidFchVenc;
        }
    }

    public IdDoc_MedioPago getMedioPago() throws LtException {
        if (!_isValidMedioPago) {
            throw new LtInvalidStateException("The Property MedioPago is not valid. Set MedioPagoValid = true");
        }
        return _medioPago;
    }

    /**
     * Storing any of the five values marks MedioPago as present.
     */
    public void setMedioPago(IdDoc_MedioPago pMedioPago) throws LtException {
        _medioPago = pMedioPago;
        _isValidMedioPago = true;
    }

    /**
     * Determine if MedioPago is valid
     */
    public boolean isValidMedioPago() {
        return _isValidMedioPago;
    }

    /**
     * By setting this to TRUE, it will ensure there is a valid element set, or it will set it to FALSE and set the minimum initializing value
     */
    public void setValidMedioPago(boolean pValidMedioPago) throws LtException {
        // A change of flag resets the value to n1 either way; passing the current flag changes
        // nothing.
        if (pValidMedioPago != _isValidMedioPago) {
            _medioPago = IdDoc_MedioPago.n1;
            _isValidMedioPago = pValidMedioPago;
        }
    }
    /**
     * Returns the same namespace string as getTargetNamespace.
     */
    @Override /** {@inheritDoc} */
    public String getNamespace() {
        return "http://www.sii.cl/SiiDte";
    }

    @Override /** {@inheritDoc} */
    public XmlObjectBase getBase() {
        return (XmlObjectBase) this;
    }

    /**
     * Left empty, so notifications from the base class cause no change here.
     */
    @Override /** {@inheritDoc} */
    protected void onEvent(XmlObjectBase pMsgSource, int pMsgType, Object pData) throws LtInvalidStateException {

    }

    /**
     * Static metadata shared by all IdDoc instances, created on first need by the getClass...Info
     * methods.
     */
    private static ParentElementInfo _parentElementInfo = null;
    /**
     * Volatile and assigned only after the local array is completely filled, so a reader of this
     * field sees either null or all nine entries.
     */
    private static volatile ElementInfo[] _elementInfo = null;
    private static AttributeInfo[] _attributeInfo = null;

    @Override /** {@inheritDoc} */
    protected ParentElementInfo getClassInfo() throws java.lang.Exception {
        // Describes IdDoc itself as a sequence-group element with this name and namespace. It is
        // built on the first call and reused afterwards.
        if (_parentElementInfo == null) {
            _parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence
            , XmlElementType.Element
            , "IdDoc"
            , "http://www.sii.cl/SiiDte"
            , true
            , false
            , null
            , null
            , ConversionType.type_None
            , null
            , false
            );

        }
        return _parentElementInfo;
    }

    @Override /** {@inheritDoc} */
    protected ElementInfo[] getClassElementInfo() throws java.lang.Exception {
        if (_elementInfo == null) {
            // Entries follow the sequence order, TipoDTE through MedioPago. Setters refer to them
            // by index (1 Folio, 2 FchEmis, 5 PeriodoDesde, 6 PeriodoHasta, 7 FchVenc), so
            // inserting or reordering entries means updating those indexes.
            ElementInfo[] elementInfo = new ElementInfo[9];

            // Accessors are found by reflection from class-name and method-name strings. Renaming
            // a getter or setter, or changing its parameter type, requires changing the matching
            // strings here.
            elementInfo[0] = new ElementInfoSeqEnumMnd("TipoDTE"
            , "http://www.sii.cl/SiiDte"
            , this.findGetterMethod("MiveTro.SiiDte.IdDoc", "getTipoDTE")
            , this.findSetterMethod("MiveTro.SiiDte.IdDoc", "setTipoDTE", "MiveTro.SiiDte.DTEType")
            , null
            , null
            , this.getEnumFromString("MiveTro.SiiDte.DTEType")
            );
            // Folio is converted as an integer with whitespace collapsed and carries its own
            // PrimitiveRestrictions, which setFolio enforces through checkRestriction.
            elementInfo[1] = new ElementInfoSeqPrimMnd("Folio"
            , "http://www.sii.cl/SiiDte"
            , this.findGetterMethod("MiveTro.SiiDte.IdDoc", "getFolio")
            , this.findSetterMethod("MiveTro.SiiDte.IdDoc", "setFolio", "java.math.BigInteger")
            , null
            , null
            , ConversionType.type_Integer
            , null
            , WhitespaceRule.Collapse
            , new PrimitiveRestrictions(""
            , "-1"
            , "-1"
            , "1"
            , ""
            , ""
            , ""
            , "-1"
            )
            );
            elementInfo[2] = new ElementInfoSeqPrimMnd("FchEmis"
            , "http://www.sii.cl/SiiDte"
            , this.findGetterMethod("MiveTro.SiiDte.IdDoc", "getFchEmis")
            , this.findSetterMethod("MiveTro.SiiDte.IdDoc", "setFchEmis", "com.daltenex.ltxmllib12.DateTime")
            , null
            , null
            , ConversionType.type_Date
            , null
            , WhitespaceRule.Collapse
            , new PrimitiveRestrictions(""
            , "-1"
            , "-1"
            , ""
            , ""
            , ""
            , ""
            , "-1"
            )
            );
            elementInfo[3] = new ElementInfoSeqEnumMnd("IndServicio"
            , "http://www.sii.cl/SiiDte"
            , this.findGetterMethod("MiveTro.SiiDte.IdDoc", "getIndServicio")
            , this.findSetterMethod("MiveTro.SiiDte.IdDoc", "setIndServicio", "MiveTro.SiiDte.IdDoc_IndServicio")
            , null
            , null
            , this.getEnumFromString("MiveTro.SiiDte.IdDoc_IndServicio")
            );
            // Optional entries use the Opt classes and also receive the matching isValid getter,
            // which the mandatory entries do not get.
            elementInfo[4] = new ElementInfoSeqEnumOpt("IndMntNeto"
            , "http://www.sii.cl/SiiDte"
            , this.findGetterMethod("MiveTro.SiiDte.IdDoc", "getIndMntNeto")
            , this.findSetterMethod("MiveTro.SiiDte.IdDoc", "setIndMntNeto", "MiveTro.SiiDte.IdDoc_IndMntNeto")
            , this.findGetterMethod("MiveTro.SiiDte.IdDoc", "isValidIndMntNeto")
            , null
            , null
            , this.getEnumFromString("MiveTro.SiiDte.IdDoc_IndMntNeto")
            );
            elementInfo[5] = new ElementInfoSeqPrimOpt("PeriodoDesde"
            , "http://www.sii.cl/SiiDte"
            , this.findGetterMethod("MiveTro.SiiDte.IdDoc", "getPeriodoDesde")
            , this.findSetterMethod("MiveTro.SiiDte.IdDoc", "setPeriodoDesde", "com.daltenex.ltxmllib12.DateTime")
            , this.findGetterMethod("MiveTro.SiiDte.IdDoc", "isValidPeriodoDesde")
            , null
            , null
            , ConversionType.type_Date
            , null
            , WhitespaceRule.Collapse
            , new PrimitiveRestrictions(""
            , "-1"
            , "-1"
            , ""
            , ""
            , ""
            , ""
            , "-1"
            )
            );
            elementInfo[6] = new ElementInfoSeqPrimOpt("PeriodoHasta"
            , "http://www.sii.cl/SiiDte"
            , this.findGetterMethod("MiveTro.SiiDte.IdDoc", "getPeriodoHasta")
            , this.findSetterMethod("MiveTro.SiiDte.IdDoc", "setPeriodoHasta", "com.daltenex.ltxmllib12.DateTime")
            , this.findGetterMethod("MiveTro.SiiDte.IdDoc", "isValidPeriodoHasta")
            , null
            , null
            , ConversionType.type_Date
            , null
            , WhitespaceRule.Collapse
            , new PrimitiveRestrictions(""
            , "-1"
            , "-1"
            , ""
            , ""
            , ""
            , ""
            , "-1"
            )
            );
            elementInfo[7] = new ElementInfoSeqPrimOpt("FchVenc"
            , "http://www.sii.cl/SiiDte"
            , this.findGetterMethod("MiveTro.SiiDte.IdDoc", "getFchVenc")
            , this.findSetterMethod("MiveTro.SiiDte.IdDoc", "setFchVenc", "com.daltenex.ltxmllib12.DateTime")
            , this.findGetterMethod("MiveTro.SiiDte.IdDoc", "isValidFchVenc")
            , null
            , null
            , ConversionType.type_Date
            , null
            , WhitespaceRule.Collapse
            , new PrimitiveRestrictions(""
            , "-1"
            , "-1"
            , ""
            , ""
            , ""
            , ""
            , "-1"
            )
            );
            elementInfo[8] = new ElementInfoSeqEnumOpt("MedioPago"
            , "http://www.sii.cl/SiiDte"
            , this.findGetterMethod("MiveTro.SiiDte.IdDoc", "getMedioPago")
            , this.findSetterMethod("MiveTro.SiiDte.IdDoc", "setMedioPago", "MiveTro.SiiDte.IdDoc_MedioPago")
            , this.findGetterMethod("MiveTro.SiiDte.IdDoc", "isValidMedioPago")
            , null
            , null
            , this.getEnumFromString("MiveTro.SiiDte.IdDoc_MedioPago")
            );
            // Assigned last. If any lookup above throws, the field stays null and the next call
            // tries again.
            _elementInfo = elementInfo;
        }
        return _elementInfo;
    }

    @Override /** {@inheritDoc} */
    protected AttributeInfo[] getClassAttributeInfo() throws java.lang.Exception {
        if (_attributeInfo == null) {
            // IdDoc has no XML attributes, so the table is empty but not null.
            _attributeInfo = new AttributeInfo[0];
        }
        return _attributeInfo;
    }

}
