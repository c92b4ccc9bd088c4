/*
 * Models the Documento XML element: an ID attribute and, in sequence, Encabezado, four collections
 * (Detalle, SubTotInfo, DscRcgGlobal, Referencia), GeoRefEmision, TED and a TmstFirma date-time.
 * Encabezado and TED are given objects by init and their setters call throw_IfPropertyIsNull,
 * while GeoRefEmision starts null and its setter accepts null. Both constructors run init, which
 * resets every field and fills static metadata arrays that map each element name to its getter and
 * setter in sequence order. The setters for ID and TmstFirma validate through entries of those
 * arrays by fixed index, so the array order and those setters must change together. clone makes a
 * deep copy by re-running init on the copy and then cloning each child.
 */
package MiveTro.SiiDte;

import MiveTro.EnvioBOLETA_v11Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.AttributeInfoPrimitive;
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
import com.daltenex.ltxmllib12.data.ElementInfoSeqClsCol;
import com.daltenex.ltxmllib12.data.ElementInfoSeqClsMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqClsOpt;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd;

@SuppressWarnings("all")
public class Documento extends XmlGeneratedClass {
    /**
     * Empty until setID stores a collapsed, checked value.
     */
    protected String _iD;
    protected Encabezado _encabezado;
    protected DetalleCol _detalle;
    protected SubTotInfoCol _subTotInfo;
    protected DscRcgGlobalCol _dscRcgGlobal;
    protected ReferenciaCol _referencia;
    protected GeoRefEmision _geoRefEmision;
    /**
     * Like _encabezado, always given an object by init, unlike _geoRefEmision, which starts null.
     */
    protected TED _tED;
    /**
     * setTmstFirma never reassigns this field; it updates the existing object in place.
     */
    protected DateTime _tmstFirma;

    public Documento() {
        setElementName("Documento");
        init();
    }

    public Documento(String elementName) {
        setElementName(elementName);
        init();
    }

    protected void init() {
        try {
            Registration.iRegistrationIndicator = 0;
            _iD = "";
            _encabezado = new Encabezado("Encabezado");
            // Each collection takes an element name, the namespace and two counts: 0 and 1000 for
            // Detalle, 0 and 20 for SubTotInfo and DscRcgGlobal, and 0 and 40 for Referencia.
            _detalle = new DetalleCol("Detalle", "http://www.sii.cl/SiiDte", 0, 1000);
            _subTotInfo = new SubTotInfoCol("SubTotInfo", "http://www.sii.cl/SiiDte", 0, 20);
            _dscRcgGlobal = new DscRcgGlobalCol("DscRcgGlobal", "http://www.sii.cl/SiiDte", 0, 20);
            _referencia = new ReferenciaCol("Referencia", "http://www.sii.cl/SiiDte", 0, 40);
            _geoRefEmision = null;
            _tED = new TED("TED");
            // Created with the dateTime type; setTmstFirma keeps this type when it sets a new
            // value.
            _tmstFirma = new DateTime(DateTimeType.dateTime);
            // Fills the shared metadata caches; setID reads _attributeInfo[0] and setTmstFirma
            // reads _elementInfo[7], so both rely on this having run.
            getClassAttributeInfo();
            getClassElementInfo();
        } catch (com.daltenex.ltxmllib12.exceptions.LtException e) {
            e.printStackTrace();
            throw new InternalError();
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new InternalError();
        }
    }

    public Object clone() throws CloneNotSupportedException {
        try {
            // super.clone shares all field references, so init must run next to give the copy its
            // own collections and DateTime; otherwise the add calls below would go into the
            // original's collections.
            Documento newObject = (Documento) super.clone();
            newObject.init();
            newObject._iD = _iD;
            // init already made a fresh Encabezado; it is dropped here and replaced by a clone of
            // the source's, or left null if the source has none.
            newObject._encabezado = null;
            if (_encabezado != null) {
                newObject._encabezado = (Encabezado) _encabezado.clone();
            }
            for (int i = 0; i < _detalle.count(); i++) {
                newObject._detalle.add((Detalle) _detalle.getItem(i).clone());
            }
            for (int i = 0; i < _subTotInfo.count(); i++) {
                newObject._subTotInfo.add((SubTotInfo) _subTotInfo.getItem(i).clone());
            }
            for (int i = 0; i < _dscRcgGlobal.count(); i++) {
                newObject._dscRcgGlobal.add((DscRcgGlobal) _dscRcgGlobal.getItem(i).clone());
            }
            for (int i = 0; i < _referencia.count(); i++) {
                newObject._referencia.add((Referencia) _referencia.getItem(i).clone());
            }
            newObject._geoRefEmision = null;
            if (_geoRefEmision != null) {
                newObject._geoRefEmision = (GeoRefEmision) _geoRefEmision.clone();
            }
            // Same pattern as Encabezado: the fresh TED from init is replaced by a clone of the
            // source's TED.
            newObject._tED = null;
            if (_tED != null) {
                newObject._tED = (TED) _tED.clone();
            }
            // Cloned without a null check because init sets _tmstFirma and no method in this class
            // sets it to null.
            newObject._tmstFirma = (DateTime) _tmstFirma.clone();
            return newObject;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            throw new InternalError();
        } catch (com.daltenex.ltxmllib12.exceptions.LtException e) {
            e.printStackTrace();
            throw new InternalError();
        }
    }

    public String getTargetNamespace() {
        return "http://www.sii.cl/SiiDte";
    }

    public String getID() throws com.daltenex.ltxmllib12.exceptions.LtException {
        return _iD;
    }

    public void setID(String value) throws com.daltenex.ltxmllib12.exceptions.LtException {
        // Collapsed before the check, so for example " X1 " is tested and stored as "X1"; if
        // checkRestriction throws, _iD keeps its old value.
        value = WhitespaceUtils.collapse(value);
        ((AttributeInfoPrimitive) _attributeInfo[0]).checkRestriction(value);
        _iD = value;
    }

    public Encabezado getEncabezado() {
        return _encabezado;
    }

    public void setEncabezado(Encabezado value) throws com.daltenex.ltxmllib12.exceptions.LtException {
        // throw_IfPropertyIsNull runs before any change, and setElementName is reached only for a
        // non-null value, renaming that element to Encabezado so it fits this slot.
        throw_IfPropertyIsNull(value, "Encabezado");
        if (value != null) {
            setElementName(value.getBase(), "Encabezado");
        }
        _encabezado = value;
    }

    public DetalleCol getDetalle() {
        return _detalle;
    }

    public SubTotInfoCol getSubTotInfo() {
        return _subTotInfo;
    }

    public DscRcgGlobalCol getDscRcgGlobal() {
        return _dscRcgGlobal;
    }

    public ReferenciaCol getReferencia() {
        return _referencia;
    }

    public GeoRefEmision getGeoRefEmision() {
        return _geoRefEmision;
    }

    public void setGeoRefEmision(GeoRefEmision value) throws com.daltenex.ltxmllib12.exceptions.LtException {
        // Unlike Encabezado and TED, null is accepted here and simply removes the element.
        if (value == null) {
            _geoRefEmision = null;
        } else {
            setElementName(value.getBase(), "GeoRefEmision");
            _geoRefEmision = value;
        }
    }

    public TED getTED() {
        return _tED;
    }

    public void setTED(TED value) throws com.daltenex.ltxmllib12.exceptions.LtException {
        // Same rule as setEncabezado: null goes through throw_IfPropertyIsNull, and a non-null
        // value is renamed to TED before being stored.
        throw_IfPropertyIsNull(value, "TED");
        if (value != null) {
            setElementName(value.getBase(), "TED");
        }
        _tED = value;
    }

    public DateTime getTmstFirma() throws com.daltenex.ltxmllib12.exceptions.LtException {
        return _tmstFirma;
    }

    public void setTmstFirma(DateTime value) throws com.daltenex.ltxmllib12.exceptions.LtException {
        // Index 7 is the TmstFirma entry, the eighth in getClassElementInfo; inserting an element
        // before it would make this check the wrong entry.
        _elementInfo[7].checkRestriction(value);
        // Writes into the existing DateTime, passing its current type, instead of storing the
        // caller's object in the field.
        _tmstFirma.setDateTime(value, _tmstFirma.getType());
    }

    public String getNamespace() {
        return "http://www.sii.cl/SiiDte";
    }

    public XmlObjectBase getBase() {
        return this;
    }

    protected void onEvent(XmlObjectBase msgSource, int msgType, Object data) throws com.daltenex.ltxmllib12.exceptions.LtInvalidStateException {
    }

    protected ParentElementInfo getClassInfo() throws Exception {
        // Created once and cached statically for all instances; marks Documento as a sequence
        // group in the schema namespace.
        if (_parentElementInfo == null) {
            _parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "Documento", "http://www.sii.cl/SiiDte", true, false, null, null, com.daltenex.ltxmllib12.ConversionType.type_None, null, false);
        }
        return _parentElementInfo;
    }

    protected ElementInfo[] getClassElementInfo() throws Exception {
        if (_elementInfo == null) {
            // Entry order is the element order: Encabezado 0, Detalle 1, SubTotInfo 2,
            // DscRcgGlobal 3, Referencia 4, GeoRefEmision 5, TED 6, TmstFirma 7. Methods are found
            // by name strings and types by Class.forName, so renaming a getter, setter or class
            // means updating these strings.
            _elementInfo = new ElementInfo[]{new ElementInfoSeqClsMnd("Encabezado", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.Documento", "getEncabezado"), findSetterMethod("MiveTro.SiiDte.Documento", "setEncabezado", "MiveTro.SiiDte.Encabezado"), XmlElementType.Element, Class.forName("MiveTro.SiiDte.Encabezado"), true), new ElementInfoSeqClsCol("Detalle", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.Documento", "getDetalle"), XmlElementType.Element), new ElementInfoSeqClsCol("SubTotInfo", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.Documento", "getSubTotInfo"), XmlElementType.Element), new ElementInfoSeqClsCol("DscRcgGlobal", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.Documento", "getDscRcgGlobal"), XmlElementType.Element), new ElementInfoSeqClsCol("Referencia", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.Documento", "getReferencia"), XmlElementType.Element), new ElementInfoSeqClsOpt("GeoRefEmision", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.Documento", "getGeoRefEmision"), findSetterMethod("MiveTro.SiiDte.Documento", "setGeoRefEmision", "MiveTro.SiiDte.GeoRefEmision"), XmlElementType.Element, Class.forName("MiveTro.SiiDte.GeoRefEmision")), new ElementInfoSeqClsMnd("TED", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.Documento", "getTED"), findSetterMethod("MiveTro.SiiDte.Documento", "setTED", "MiveTro.SiiDte.TED"), XmlElementType.Element, Class.forName("MiveTro.SiiDte.TED"), true), new ElementInfoSeqPrimMnd("TmstFirma", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.Documento", "getTmstFirma"), findSetterMethod("MiveTro.SiiDte.Documento", "setTmstFirma", "com.daltenex.ltxmllib12.DateTime"), null, null, ConversionType.type_DateTime, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1"))};
        }
        return _elementInfo;
    }

    protected AttributeInfo[] getClassAttributeInfo() throws Exception {
        if (_attributeInfo == null) {
            // The only attribute, ID, sits at index 0 as setID expects; it is string-typed with
            // whitespace collapsed.
            _attributeInfo = new AttributeInfo[]{new AttributeInfoPrimitive("ID", "", findGetterMethod("MiveTro.SiiDte.Documento", "getID"), findSetterMethod("MiveTro.SiiDte.Documento", "setID", "java.lang.String"), ConversionType.type_String, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1"), null)};
        }
        return _attributeInfo;
    }

    /**
     * Class-wide caches shared by all Documento objects and set on first use by the getClass*
     * methods above.
     */
    private static ParentElementInfo _parentElementInfo = null;
    private static volatile ElementInfo[] _elementInfo = null;
    private static AttributeInfo[] _attributeInfo = null;
}
