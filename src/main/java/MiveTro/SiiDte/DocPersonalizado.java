/*
 * Models the DocPersonalizado XML element as a Java object: a dteID attribute string plus, in
 * sequence, three repeating field collections, an Impresion child that may be null and a repeating
 * ImpresionDetalle collection. Both constructors call init, which resets every field to an empty
 * value and fills static metadata arrays pairing each element name with its getter and setter,
 * found by method name. setDteID validates through those arrays, so init must have run before any
 * setter is used. clone builds a deep copy by re-running init on the copy and then cloning each
 * child into it.
 */
package MiveTro.SiiDte;

import MiveTro.EnvioBOLETA_v11Lib.Registration;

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
import com.daltenex.ltxmllib12.data.ElementInfoSeqClsCol;
import com.daltenex.ltxmllib12.data.ElementInfoSeqClsOpt;

@SuppressWarnings("all")
public class DocPersonalizado extends XmlGeneratedClass {
    /**
     * Starts as an empty string in init; setDteID stores a value only after collapsing and
     * checking it.
     */
    protected String _dteID;
    protected CampoStringCol _campoString;
    protected CampoNumeroCol _campoNumero;
    protected CampoFechaCol _campoFecha;
    /**
     * Null means the element is absent, unlike the collections, which start empty rather than
     * null.
     */
    protected Impresion _impresion;
    protected ImpresionDetalleCol _impresionDetalle;

    public DocPersonalizado() {
        setElementName("DocPersonalizado");
        init();
    }

    public DocPersonalizado(String elementName) {
        setElementName(elementName);
        init();
    }

    /**
     * Called by both constructors and by clone; any exception is printed and turned into
     * InternalError, so a failure aborts construction instead of leaving a half-built object.
     */
    protected void init() {
        try {
            Registration.iRegistrationIndicator = 0;
            _dteID = "";
            // Each collection is given its element name, the namespace and the pair 0 and -1, the
            // same pair for all four collections in this class.
            _campoString = new CampoStringCol("campoString", "http://www.sii.cl/SiiDte", 0, -1);
            _campoNumero = new CampoNumeroCol("campoNumero", "http://www.sii.cl/SiiDte", 0, -1);
            _campoFecha = new CampoFechaCol("campoFecha", "http://www.sii.cl/SiiDte", 0, -1);
            _impresion = null;
            _impresionDetalle = new ImpresionDetalleCol("ImpresionDetalle", "http://www.sii.cl/SiiDte", 0, -1);
            // Fills the shared metadata caches; setDteID indexes _attributeInfo[0], so it depends
            // on this having run.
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
            // super.clone copies field references only, so init then replaces every field with
            // fresh empty ones; without it the add calls below would fill the original's own
            // collections.
            DocPersonalizado newObject = (DocPersonalizado) super.clone();
            newObject.init();
            // Strings are immutable, so sharing the reference is enough here.
            newObject._dteID = _dteID;
            // Each item is cloned before being added, so the copy does not hold the original's
            // item objects.
            for (int i = 0; i < _campoString.count(); i++) {
                newObject._campoString.add((CampoString) _campoString.getItem(i).clone());
            }
            for (int i = 0; i < _campoNumero.count(); i++) {
                newObject._campoNumero.add((CampoNumero) _campoNumero.getItem(i).clone());
            }
            for (int i = 0; i < _campoFecha.count(); i++) {
                newObject._campoFecha.add((CampoFecha) _campoFecha.getItem(i).clone());
            }
            // Stays null when the source has no Impresion; otherwise the copy gets its own clone.
            newObject._impresion = null;
            if (_impresion != null) {
                newObject._impresion = (Impresion) _impresion.clone();
            }
            for (int i = 0; i < _impresionDetalle.count(); i++) {
                newObject._impresionDetalle.add((ImpresionDetalle) _impresionDetalle.getItem(i).clone());
            }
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

    public String getDteID() throws com.daltenex.ltxmllib12.exceptions.LtException {
        return _dteID;
    }

    public void setDteID(String value) throws com.daltenex.ltxmllib12.exceptions.LtException {
        // Collapsing first means the check and the stored value both see the normalized text; for
        // example "  A  B " becomes "A B".
        value = WhitespaceUtils.collapse(value);
        ((AttributeInfoPrimitive) _attributeInfo[0]).checkRestriction(value);
        // Reached only if checkRestriction did not throw, so a rejected value leaves the previous
        // one in place.
        _dteID = value;
    }

    public CampoStringCol getCampoString() {
        return _campoString;
    }

    public CampoNumeroCol getCampoNumero() {
        return _campoNumero;
    }

    public CampoFechaCol getCampoFecha() {
        return _campoFecha;
    }

    public Impresion getImpresion() {
        return _impresion;
    }

    public void setImpresion(Impresion value) throws com.daltenex.ltxmllib12.exceptions.LtException {
        // Passing null removes the child element.
        if (value == null) {
            _impresion = null;
        } else {
            // Renames the given object's element to Impresion before storing it, so its element
            // name matches this slot whatever name it was built with.
            setElementName(value.getBase(), "Impresion");
            _impresion = value;
        }
    }

    public ImpresionDetalleCol getImpresionDetalle() {
        return _impresionDetalle;
    }

    public String getNamespace() {
        return "http://www.sii.cl/SiiDte";
    }

    public XmlObjectBase getBase() {
        return this;
    }

    protected void onEvent(XmlObjectBase msgSource, int msgType, Object data) throws com.daltenex.ltxmllib12.exceptions.LtInvalidStateException {
    }

    /**
     * Built on the first call and kept in a static field, so all instances share it; describes
     * DocPersonalizado as a sequence group in the schema namespace.
     */
    protected ParentElementInfo getClassInfo() throws Exception {
        if (_parentElementInfo == null) {
            _parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "DocPersonalizado", "http://www.sii.cl/SiiDte", true, false, null, null, com.daltenex.ltxmllib12.ConversionType.type_None, null, false);
        }
        return _parentElementInfo;
    }

    protected ElementInfo[] getClassElementInfo() throws Exception {
        if (_elementInfo == null) {
            // Entry order is the child order of the sequence: campoString, campoNumero,
            // campoFecha, Impresion, then ImpresionDetalle. Getters and setters are looked up by
            // name strings, so renaming one of those methods means changing its string here too.
            _elementInfo = new ElementInfo[]{new ElementInfoSeqClsCol("campoString", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.DocPersonalizado", "getCampoString"), XmlElementType.Element), new ElementInfoSeqClsCol("campoNumero", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.DocPersonalizado", "getCampoNumero"), XmlElementType.Element), new ElementInfoSeqClsCol("campoFecha", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.DocPersonalizado", "getCampoFecha"), XmlElementType.Element), new ElementInfoSeqClsOpt("Impresion", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.DocPersonalizado", "getImpresion"), findSetterMethod("MiveTro.SiiDte.DocPersonalizado", "setImpresion", "MiveTro.SiiDte.Impresion"), XmlElementType.Element, Class.forName("MiveTro.SiiDte.Impresion")), new ElementInfoSeqClsCol("ImpresionDetalle", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.DocPersonalizado", "getImpresionDetalle"), XmlElementType.Element)};
        }
        return _elementInfo;
    }

    protected AttributeInfo[] getClassAttributeInfo() throws Exception {
        if (_attributeInfo == null) {
            // The single attribute, dteID, is string-typed with the collapse whitespace rule and
            // sits at index 0, which is the index setDteID reads.
            _attributeInfo = new AttributeInfo[]{new AttributeInfoPrimitive("dteID", "", findGetterMethod("MiveTro.SiiDte.DocPersonalizado", "getDteID"), findSetterMethod("MiveTro.SiiDte.DocPersonalizado", "setDteID", "java.lang.String"), ConversionType.type_String, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1"), null)};
        }
        return _attributeInfo;
    }

    /**
     * Static caches shared by every DocPersonalizado instance and filled lazily by the three
     * getClass* methods.
     */
    private static ParentElementInfo _parentElementInfo = null;
    private static volatile ElementInfo[] _elementInfo = null;
    private static AttributeInfo[] _attributeInfo = null;
}
