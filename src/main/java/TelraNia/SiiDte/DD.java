package TelraNia.SiiDte;

import TelraNia.EnvioDTE_v10Lib.Registration;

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
  protected String rutEmisor;

  protected DTEType tipoDte;

  protected BigInteger folio;

  protected DateTime fechaEmision;

  /**
   * The no-argument form uses the element name DD, while the other constructor lets a parent store
   * this object under another element name.
   */
  public DD() { setElementName("DD");
    init(); }

  public DD(String elementName) {
    setElementName(elementName);
    // Resets every field and builds the static tables. The table calls must stay here because
    // setters read _elementInfo by index and would hit a null array if no instance had run init.
    // Any failure is printed and rethrown as InternalError, so a constructor that fails returns no
    // object.
    init(); } protected void init() {
    try {
      Registration.iRegistrationIndicator = 0;
      this.rutEmisor = "";
      // These defaults are assigned directly and are not passed through checkRestriction.
      this.tipoDte = DTEType.n33;
      this.folio = BigInteger.ZERO;
      // FE starts as a date-only DateTime and TSTED as a date-time one, and setFE and setTSTED
      // keep those types.
      this.fechaEmision = new DateTime(DateTimeType.date);
      this.rutReceptor = "";
      this.razonSocialReceptor = "";
      this.montoTotal = 0L;
      this.it1 = "";
      // A new CAF named CAF is created, so getCAF on a fresh instance returns an object rather
      // than null.
      this.caf = new CAF("CAF");
      this.timestampTed = new DateTime(DateTimeType.dateTime);
      getClassAttributeInfo();
      getClassElementInfo();
    } catch (LtException ex) {
      ex.printStackTrace();
      throw new InternalError();
    } catch (Exception ex) {
      ex.printStackTrace();
      throw new InternalError();
    } 
  } protected String rutReceptor; protected String razonSocialReceptor; protected long montoTotal; protected String it1; protected CAF caf; protected DateTime timestampTed;
  /**
   * super.clone copies references, so init is run on the copy and each mutable field is then given
   * its own copy. fechaEmision and timestampTed are cloned because setFE and setTSTED change those
   * objects in place, and a shared object would let a change on one DD show on the other. Strings
   * and the enum are shared as they are.
   */
  public Object clone() throws CloneNotSupportedException {
    try {
      // never taken; keeps the LtException handler below reachable
      if (false) {
        throw (LtException)null;
      }
      DD newObject = (DD)super.clone();
      newObject.init();
      newObject.rutEmisor = this.rutEmisor;
      newObject.tipoDte = this.tipoDte;
      // folio is rebuilt from its decimal text: 1542 becomes "1542" and then an equal BigInteger.
      newObject.folio = new BigInteger(this.folio.toString());
      newObject.fechaEmision = (DateTime)this.fechaEmision.clone();
      newObject.rutReceptor = this.rutReceptor;
      newObject.razonSocialReceptor = this.razonSocialReceptor;
      newObject.montoTotal = this.montoTotal;
      newObject.it1 = this.it1;
      // A null caf on the original stays null on the copy; otherwise the copy gets its own CAF
      // clone.
      newObject.caf = null;
      if (this.caf != null)
        newObject.caf = (CAF)this.caf.clone(); 
      newObject.timestampTed = (DateTime)this.timestampTed.clone();
      return newObject;
    } catch (CloneNotSupportedException ex) {
      ex.printStackTrace();
      throw new InternalError();
    } catch (LtException ex) {
      ex.printStackTrace();
      throw new InternalError();
    } 
  }

  public String getTargetNamespace() {
    return "http://www.sii.cl/SiiDte";
  }

  public String getRE() throws LtException {
    return this.rutEmisor;
  }

  /**
   * The string goes through WhitespaceUtils.preserve and is then checked against entry 0, whose
   * restriction carries the pattern [0-9]+-([0-9]|K) and the bounds 3 and 10. If the check throws,
   * rutEmisor keeps its old value.
   */
  public void setRE(String value) throws LtException {
    value = WhitespaceUtils.preserve(value);

    _elementInfo[0].checkRestriction(value);

    this.rutEmisor = value;
  }

  public DTEType getTD() {
    return this.tipoDte;
  }

  /**
   * TD is the only field stored without a checkRestriction call; its enum type limits what can be
   * passed.
   */
  public void setTD(DTEType value) {
    this.tipoDte = value;
  }

  public BigInteger getF() throws LtException {
    return this.folio;
  }

  /**
   * Entry 2 carries the bound 1. The value is stored only after the check returns.
   */
  public void setF(BigInteger value) throws LtException {
    _elementInfo[2].checkRestriction(value);

    this.folio = value;
  }

  public DateTime getFE() throws LtException {
    return this.fechaEmision;
  }

  /**
   * fechaEmision is updated through setDateTime with its own type rather than replaced, so it
   * keeps the date-only type set in init.
   */
  public void setFE(DateTime value) throws LtException {
    _elementInfo[3].checkRestriction(value);

    this.fechaEmision.setDateTime(value, this.fechaEmision.getType());
  }

  public String getRR() throws LtException {
    return this.rutReceptor;
  }

  /**
   * Uses the same pattern and 3 to 10 bounds as RE, checked through entry 4.
   */
  public void setRR(String value) throws LtException {
    value = WhitespaceUtils.preserve(value);

    _elementInfo[4].checkRestriction(value);

    this.rutReceptor = value;
  }

  public String getRSR() throws LtException {
    return this.razonSocialReceptor;
  }

  /**
   * Entry 5 carries the bounds 1 and 40.
   */
  public void setRSR(String value) throws LtException {
    value = WhitespaceUtils.preserve(value);

    _elementInfo[5].checkRestriction(value);

    this.razonSocialReceptor = value;
  }

  public long getMNT() throws LtException {
    return this.montoTotal;
  }

  /**
   * The long is boxed as a Long for the check against entry 6, which is declared with
   * ConversionType.type_UI8.
   */
  public void setMNT(long value) throws LtException {
    _elementInfo[6].checkRestriction(new Long(value));

    this.montoTotal = value;
  }

  public String getIT1() throws LtException {
    return this.it1;
  }

  /**
   * Entry 7 has the same 1 and 40 bounds as RSR.
   */
  public void setIT1(String value) throws LtException {
    value = WhitespaceUtils.preserve(value);

    _elementInfo[7].checkRestriction(value);

    this.it1 = value;
  }

  public CAF getCAF() {
    return this.caf;
  }

  /**
   * throw_IfPropertyIsNull is called first with the property name CAF. A non-null value then has
   * its base renamed to CAF, so an object built under another element name is stored under this
   * child's name.
   */
  public void setCAF(CAF value) throws LtException {
    throw_IfPropertyIsNull(value, "CAF");

    if (value != null) {
      setElementName(value.getBase(), "CAF");
    }
    this.caf = value;
  }

  public DateTime getTSTED() throws LtException {
    return this.timestampTed;
  }

  /**
   * Entry 9 carries the bounds 2000-01-01T00:00:00 and 2050-12-31T23:59:59. As in setFE, the
   * existing object is updated in place and keeps its date-time type.
   */
  public void setTSTED(DateTime value) throws LtException {
    _elementInfo[9].checkRestriction(value);

    this.timestampTed.setDateTime(value, this.timestampTed.getType());
  } public String getNamespace() {
    return "http://www.sii.cl/SiiDte";
  }

  public XmlObjectBase getBase() {
    return this;
  }

  /**
   * Events sent to this object are ignored.
   */
  protected void onEvent(XmlObjectBase msgSource, int msgType, Object data) throws LtInvalidStateException {}

  /**
   * These three static tables are shared by every DD instance and are built on first use.
   */
  private static ParentElementInfo _parentElementInfo = null;

  private static volatile ElementInfo[] _elementInfo = null;

  private static AttributeInfo[] _attributeInfo = null;

  /**
   * Describes DD itself as a sequence element named DD in the SiiDte namespace, created on the
   * first call and reused after that.
   */
  protected ParentElementInfo getClassInfo() throws Exception {
    if (_parentElementInfo == null) {
      _parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "DD", "http://www.sii.cl/SiiDte", true, false, null, null, ConversionType.type_None, null, false);
    }

    return _parentElementInfo;
  }

  /**
   * Builds the ten child descriptors in document order. Each descriptor names its getter and
   * setter by class and method name as strings, so renaming the class or a method also requires
   * updating these strings. Setters index this array by position (0 RE, 1 TD, 2 F, 3 FE, 4 RR, 5
   * RSR, 6 MNT, 7 IT1, 8 CAF, 9 TSTED), and reordering the entries would check values against the
   * wrong restrictions.
   */
  protected ElementInfo[] getClassElementInfo() throws Exception {
    if (_elementInfo == null) {

      _elementInfo = new ElementInfo[] { new ElementInfoSeqPrimMnd("RE", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.DD", "getRE"), findSetterMethod("TelraNia.SiiDte.DD", "setRE", "java.lang.String"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("[0-9]+-([0-9]|K)", "3", "10", "", "", "", "", "-1")), new ElementInfoSeqEnumMnd("TD", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.DD", "getTD"), findSetterMethod("TelraNia.SiiDte.DD", "setTD", "TelraNia.SiiDte.DTEType"), null, null, getEnumFromString("TelraNia.SiiDte.DTEType")), new ElementInfoSeqPrimMnd("F", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.DD", "getF"), findSetterMethod("TelraNia.SiiDte.DD", "setF", "java.math.BigInteger"), null, null, ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "1", "", "", "", "-1")), new ElementInfoSeqPrimMnd("FE", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.DD", "getFE"), findSetterMethod("TelraNia.SiiDte.DD", "setFE", "com.daltenex.ltxmllib12.DateTime"), null, null, ConversionType.type_Date, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "2000-01-01", "2050-12-31", "", "", "-1")), new ElementInfoSeqPrimMnd("RR", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.DD", "getRR"), findSetterMethod("TelraNia.SiiDte.DD", "setRR", "java.lang.String"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("[0-9]+-([0-9]|K)", "3", "10", "", "", "", "", "-1")), new ElementInfoSeqPrimMnd("RSR", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.DD", "getRSR"), findSetterMethod("TelraNia.SiiDte.DD", "setRSR", "java.lang.String"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "1", "40", "", "", "", "", "-1")), new ElementInfoSeqPrimMnd("MNT", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.DD", "getMNT"), findSetterMethod("TelraNia.SiiDte.DD", "setMNT", "long"), null, null, ConversionType.type_UI8, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")), new ElementInfoSeqPrimMnd("IT1", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.DD", "getIT1"), findSetterMethod("TelraNia.SiiDte.DD", "setIT1", "java.lang.String"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "1", "40", "", "", "", "", "-1")), new ElementInfoSeqClsMnd("CAF", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.DD", "getCAF"), findSetterMethod("TelraNia.SiiDte.DD", "setCAF", "TelraNia.SiiDte.CAF"), XmlElementType.Element, Class.forName("TelraNia.SiiDte.CAF"), true), new ElementInfoSeqPrimMnd("TSTED", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.DD", "getTSTED"), findSetterMethod("TelraNia.SiiDte.DD", "setTSTED", "com.daltenex.ltxmllib12.DateTime"), null, null, ConversionType.type_DateTime, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "2000-01-01T00:00:00", "2050-12-31T23:59:59", "", "", "-1")) };
    }

    return _elementInfo;
  }

  /**
   * DD declares no attributes, so this table is an empty array.
   */
  protected AttributeInfo[] getClassAttributeInfo() throws Exception {
    if (_attributeInfo == null) {

      _attributeInfo = new AttributeInfo[0];
    } 

    return _attributeInfo;
  }
}
