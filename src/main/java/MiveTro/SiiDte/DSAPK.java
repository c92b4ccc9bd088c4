/*
 * Holds four binary values, P, Q, G and Y, as the children of a DSAPK element, each carried in XML
 * as base64 text. init sets each field to BinaryData.getEmpty() and makes sure the shared static
 * element table exists. The setters check a value against that table by position before storing
 * it. clone rebuilds the four fields so the copy has its own objects.
 */
package MiveTro.SiiDte;

import MiveTro.EnvioBOLETA_v11Lib.Registration;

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

public class DSAPK extends XmlGeneratedClass {
    /**
     * Field order matches the table, which the setters index by position: P 0, Q 1, G 2, Y 3.
     */
    protected BinaryData _p;
    protected BinaryData _q;
    protected BinaryData _g;
    protected BinaryData _y;

    public DSAPK() {
        setElementName("DSAPK");
        init();
    }

    public DSAPK(String elementName) {
        setElementName(elementName);
        init();
    }

    protected void init() {
        try {
            // Reset on each construction and, through clone, on each copy.
            Registration.iRegistrationIndicator = 0;
            _p = BinaryData.getEmpty();
            _q = BinaryData.getEmpty();
            _g = BinaryData.getEmpty();
            _y = BinaryData.getEmpty();

            // Fills the static tables on first use so later setter calls can index _elementInfo.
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
            DSAPK newObject = (DSAPK) super.clone();
            // init first replaces the shallow-copied references with empty values; the four lines
            // after it then build new BinaryData objects from the source's fields, so the clone
            // does not hold the same wrappers as the source.
            newObject.init();
            newObject._p = new BinaryData(_p);
            newObject._q = new BinaryData(_q);
            newObject._g = new BinaryData(_g);
            newObject._y = new BinaryData(_y);
            return newObject;
        } catch (CloneNotSupportedException ex) {
            ex.printStackTrace();
            throw new InternalError();
        }
    }

    public String getTargetNamespace() {
        return "http://www.sii.cl/SiiDte";
    }

    public BinaryData getP() throws LtException {
        return _p;
    }

    public void setP(BinaryData value) throws LtException {
        // The caller's BinaryData itself is stored, not a new one; if checkRestriction throws, _p
        // keeps its old value.
        _elementInfo[0].checkRestriction(value);
        _p = value;
    }

    public BinaryData getQ() throws LtException {
        return _q;
    }

    public void setQ(BinaryData value) throws LtException {
        _elementInfo[1].checkRestriction(value);
        _q = value;
    }

    public BinaryData getG() throws LtException {
        return _g;
    }

    public void setG(BinaryData value) throws LtException {
        _elementInfo[2].checkRestriction(value);
        _g = value;
    }

    public BinaryData getY() throws LtException {
        return _y;
    }

    public void setY(BinaryData value) throws LtException {
        _elementInfo[3].checkRestriction(value);
        _y = value;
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
     * Static and shared by all instances; built once by getClassElementInfo and read directly by
     * the setters.
     */
    private static volatile ElementInfo _elementInfo[] = null;
    private static AttributeInfo _attributeInfo[] = null;

    protected ParentElementInfo getClassInfo() throws Exception {
        // Built on the first call and reused afterwards.
        if (_parentElementInfo == null) {
            _parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "DSAPK", "http://www.sii.cl/SiiDte", true, false, null, null, ConversionType.type_None, null, false);
        }
        return _parentElementInfo;
    }

    protected ElementInfo[] getClassElementInfo() throws Exception {
        if (_elementInfo == null) {
            // All four entries are alike: base64 binary with the Collapse rule and the same
            // restriction set. Their getters and setters are looked up by string name, so renaming
            // one breaks its entry.
            _elementInfo = new ElementInfo[]{new ElementInfoSeqPrimMnd("P", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.DSAPK", "getP"), findSetterMethod("MiveTro.SiiDte.DSAPK", "setP", "com.daltenex.ltxmllib12.BinaryData"), null, null, ConversionType.type_Base64Binary, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")), new ElementInfoSeqPrimMnd("Q", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.DSAPK", "getQ"), findSetterMethod("MiveTro.SiiDte.DSAPK", "setQ", "com.daltenex.ltxmllib12.BinaryData"), null, null, ConversionType.type_Base64Binary, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")), new ElementInfoSeqPrimMnd("G", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.DSAPK", "getG"), findSetterMethod("MiveTro.SiiDte.DSAPK", "setG", "com.daltenex.ltxmllib12.BinaryData"), null, null, ConversionType.type_Base64Binary, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")), new ElementInfoSeqPrimMnd("Y", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.DSAPK", "getY"), findSetterMethod("MiveTro.SiiDte.DSAPK", "setY", "com.daltenex.ltxmllib12.BinaryData"), null, null, ConversionType.type_Base64Binary, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1"))};
        }
        return _elementInfo;
    }

    protected AttributeInfo[] getClassAttributeInfo() throws Exception {
        if (_attributeInfo == null) {
            // No attributes, so the table is empty.
            _attributeInfo = new AttributeInfo[]{};
        }
        return _attributeInfo;
    }

}
