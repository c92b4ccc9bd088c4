/*
 * Models a TED element that carries a version attribute and a sequence of a DD child followed by a
 * FRMT child, all in one fixed namespace. init gives each new or cloned instance version 1.0 and
 * fresh DD and FRMT children, then builds the static attribute and element tables. Those tables
 * tie the XML names to getter and setter pairs that are looked up by reflection. The DD and FRMT
 * setters rename incoming children to the expected tags, and setVersion accepts only the value
 * already held.
 */
package TelraNia.SiiDte;

import TelraNia.EnvioDTE_v10Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.AttributeInfoPrimitive;
import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.Conversions;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.ParentElementInfo;
import com.daltenex.ltxmllib12.PrimitiveRestrictions;
import com.daltenex.ltxmllib12.WhitespaceRule;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlGeneratedClass;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.data.ElementInfoSeqClsMnd;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

public class TED extends XmlGeneratedClass {

    protected  String _version;
    protected  DD _dD;
    protected  FRMT _fRMT;

    public  TED() {
        this.setElementName("TED");
        this.init();
    }

    public  TED(String elementName) {
        this.setElementName(elementName);
        this.init();
    }

    /**
     * Any failure here is printed and rethrown as an InternalError, including a class lookup that
     * fails while the element table is built, so the constructors never report a checked
     * exception.
     */
    protected void init() {
        try {
            Registration.iRegistrationIndicator = 0;
            _version = Conversions.convertStringFromString("1.0", WhitespaceRule.Collapse);
            _dD = new DD("DD");
            _fRMT = new FRMT("FRMT");
            // The static metadata is built here, so the tables exist before any serialization of
            // this instance.
            this.getClassAttributeInfo();
            this.getClassElementInfo();
       } catch (LtException e) {
            e.printStackTrace();
            throw new InternalError();
       } catch (Exception ex) {
            ex.printStackTrace();
            throw new InternalError();
       }
    }

    public Object clone() throws CloneNotSupportedException {
        try {
            if (false) {
                throw (LtException) null;            }
            TED newObject = (TED)super.clone();
            // Because init runs on the copy, the copy starts from fresh defaults before its fields
            // are overwritten. The version is then copied over, and each non-null child is
            // replaced with the result of its own clone.
            newObject.init();
            newObject._version = this._version;
            newObject._dD = null;
            if (this._dD != null) {
                newObject._dD = (DD)this._dD.clone();
            }
            newObject._fRMT = null;
            if (this._fRMT != null) {
                newObject._fRMT = (FRMT)this._fRMT.clone();
            }
            return newObject;
       } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            throw new InternalError();
       } catch (LtException e) {
            e.printStackTrace();
            throw new InternalError();
       }
    }

    public String getTargetNamespace() {
        return "http://www.sii.cl/SiiDte";
    }


    // Property version
    public String getVersion() throws LtException {
        return _version;
    }
    /**
     * Nothing is stored. The value is compared with the version already held, after conversion, so
     * passing 1.0 does nothing and any other string, such as 2.0, throws LtInvalidStateException.
     */
    public void setVersion(String value) throws LtException {
        if (! Conversions.convertStringToString(value).equals( Conversions.convertStringToString(_version))) {
            throw new LtInvalidStateException("The Property version is marked as readonly, can only contain the value '1.0'");
        }
    }

    // Property DD
    public DD getDD() {
        return _dD;
    }
    public void setDD(DD value) throws LtException {
        // Once the null check passes, the child's element name is forced to DD, so a DD built
        // under another name still reads and writes as the DD tag.
        throw_IfPropertyIsNull(value, "DD");

        if (value != null) {
            this.setElementName(value.getBase(),"DD");
        }
        _dD = value;
    }

    // Property FRMT
    public FRMT getFRMT() {
        return _fRMT;
    }
    public void setFRMT(FRMT value) throws LtException {
        // Works like setDD, but renames the child to FRMT before it replaces the current FRMT
        // child.
        throw_IfPropertyIsNull(value, "FRMT");

        if (value != null) {
            this.setElementName(value.getBase(),"FRMT");
        }
        _fRMT = value;
    }

    public String getNamespace() {
        return "http://www.sii.cl/SiiDte";
    }

  /**
   * Returns the object itself as its XmlObjectBase view.
   */
  public XmlObjectBase getBase() {
    return this;
  }
    protected void onEvent(XmlObjectBase msgSource, int msgType, Object data) throws LtInvalidStateException {
    // no events to handle
  }

    /**
     * These tables are static, so they are built on first use and then shared by every TED
     * instance.
     */
    private static ParentElementInfo _parentElementInfo = null;
    private static volatile ElementInfo[] _elementInfo = null;
    private static AttributeInfo[] _attributeInfo = null;

    protected ParentElementInfo getClassInfo() throws Exception {
        if (_parentElementInfo == null) {
            _parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "TED", "http://www.sii.cl/SiiDte", true, false, null, null, ConversionType.type_None, null, false);
        }
        return _parentElementInfo;
    }

    /**
     * Entries appear in the order DD, then FRMT, which matches the sequence group declared in
     * getClassInfo. The class and accessor names are given as strings, so renaming TED, DD, FRMT
     * or their getters and setters needs matching edits here, and the class lookups fail if they
     * do not match.
     */
    protected ElementInfo[] getClassElementInfo() throws Exception {
        if (_elementInfo == null) {
            _elementInfo = new ElementInfo[] {
                new ElementInfoSeqClsMnd("DD", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.TED", "getDD"), findSetterMethod("TelraNia.SiiDte.TED", "setDD", "TelraNia.SiiDte.DD"), XmlElementType.Element, Class.forName("TelraNia.SiiDte.DD"),true),
                new ElementInfoSeqClsMnd("FRMT", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.TED", "getFRMT"), findSetterMethod("TelraNia.SiiDte.TED", "setFRMT", "TelraNia.SiiDte.FRMT"), XmlElementType.Element, Class.forName("TelraNia.SiiDte.FRMT"),false)
            };
        }
        return _elementInfo;
    }

    /**
     * Binds the single version attribute to getVersion and setVersion as a string, with whitespace
     * collapsed.
     */
    protected AttributeInfo[] getClassAttributeInfo() throws Exception {
        if (_attributeInfo == null) {
            _attributeInfo = new AttributeInfo[] {
                new AttributeInfoPrimitive("version", "", findGetterMethod("TelraNia.SiiDte.TED", "getVersion"), findSetterMethod("TelraNia.SiiDte.TED", "setVersion", "java.lang.String"), ConversionType.type_String, null, WhitespaceRule.Collapse,
                new PrimitiveRestrictions("","-1","-1","","","","","-1"), null)
            };
        }
        return _attributeInfo;
    }
}
