/*
 * Holds the same ten children as DD, under the same element name DD and namespace, but TD takes
 * LIQType values, MNT is a BigInteger checked as an integer, and CAF holds a CAFA. init sets
 * defaults and builds the static descriptor tables. Setters then validate through those tables by
 * index before storing. The descriptors link each child name to its accessor pair, which lets the
 * XML library read and fill the fields. clone gives the copy its own mutable members.
 */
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

public class DDA extends XmlGeneratedClass {
  protected String rutEmisor;

  protected LIQType tipoDte;

  protected BigInteger folio;

  protected DateTime fechaEmision;

  /**
   * The default element name is DD, matching the name in getClassInfo; the second constructor lets
   * a parent choose another one.
   */
  public DDA() { setElementName("DD");
    init(); }

  public DDA(String elementName) {
    setElementName(elementName);
    // Defaults are assigned and the static tables are built here, before any setter can index
    // _elementInfo. Any exception is printed and turned into InternalError, so no partly built DDA
    // is returned.
    init(); } protected void init() {
    try {
      Registration.iRegistrationIndicator = 0;
      this.rutEmisor = "";
      // TD starts as LIQType.n43, and MNT starts at BigInteger.ZERO where DD uses a long zero.
      this.tipoDte = LIQType.n43;
      this.folio = BigInteger.ZERO;
      this.fechaEmision = new DateTime(DateTimeType.date);
      this.rutReceptor = "";
      this.razonSocialReceptor = "";
      this.montoTotal = BigInteger.ZERO;
      this.it1 = "";
      // The default CAF is a CAFA named CAF, so getCAF on a new object does not return null.
      this.caf = new CAFA("CAF");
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
  } protected String rutReceptor; protected String razonSocialReceptor; protected BigInteger montoTotal; protected String it1; protected CAFA caf; protected DateTime timestampTed;
  /**
   * init runs on the shallow copy, and each mutable field is then replaced by its own copy. The
   * two DateTime fields must be cloned because their setters modify the held object in place, and
   * sharing them would couple the copy to the original.
   */
  public Object clone() throws CloneNotSupportedException {
    try {
      // never taken; keeps the LtException handler below reachable
      if (false) {
        throw (LtException)null;
      }
      DDA newObject = (DDA)super.clone();
      newObject.init();
      newObject.rutEmisor = this.rutEmisor;
      newObject.tipoDte = this.tipoDte;
      // Both BigInteger fields are rebuilt from their decimal strings, for example 250000 becomes
      // "250000" and then an equal value.
      newObject.folio = new BigInteger(this.folio.toString());
      newObject.fechaEmision = (DateTime)this.fechaEmision.clone();
      newObject.rutReceptor = this.rutReceptor;
      newObject.razonSocialReceptor = this.razonSocialReceptor;
      newObject.montoTotal = new BigInteger(this.montoTotal.toString());
      newObject.it1 = this.it1;
      // A null CAFA stays null; otherwise it is cloned separately.
      newObject.caf = null;
      if (this.caf != null)
        newObject.caf = (CAFA)this.caf.clone(); 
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
   * After WhitespaceUtils.preserve, entry 0 checks the value against the pattern [0-9]+-([0-9]|K)
   * with bounds 3 and 10. A thrown check leaves rutEmisor unchanged.
   */
  public void setRE(String value) throws LtException {
    value = WhitespaceUtils.preserve(value);

    _elementInfo[0].checkRestriction(value);

    this.rutEmisor = value;
  }

  public LIQType getTD() {
    return this.tipoDte;
  }

  /**
   * No restriction check is made; only LIQType values can be passed.
   */
  public void setTD(LIQType value) {
    this.tipoDte = value;
  }

  public BigInteger getF() throws LtException {
    return this.folio;
  }

  /**
   * Checked through entry 2, which carries the bound 1.
   */
  public void setF(BigInteger value) throws LtException {
    _elementInfo[2].checkRestriction(value);

    this.folio = value;
  }

  public DateTime getFE() throws LtException {
    return this.fechaEmision;
  }

  /**
   * The held date-only object is updated with its own type rather than swapped for the argument.
   */
  public void setFE(DateTime value) throws LtException {
    _elementInfo[3].checkRestriction(value);

    this.fechaEmision.setDateTime(value, this.fechaEmision.getType());
  }

  public String getRR() throws LtException {
    return this.rutReceptor;
  }

  /**
   * The same pattern and bounds as RE apply, through entry 4.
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

  public BigInteger getMNT() throws LtException {
    return this.montoTotal;
  }

  /**
   * Unlike DD, the BigInteger goes straight to entry 6, which is declared with
   * ConversionType.type_Integer, so values beyond the long range can be held.
   */
  public void setMNT(BigInteger value) throws LtException {
    _elementInfo[6].checkRestriction(value);

    this.montoTotal = value;
  }

  public String getIT1() throws LtException {
    return this.it1;
  }

  /**
   * Uses the same 1 to 40 bounds as RSR, through entry 7.
   */
  public void setIT1(String value) throws LtException {
    value = WhitespaceUtils.preserve(value);

    _elementInfo[7].checkRestriction(value);

    this.it1 = value;
  }

  public CAFA getCAF() {
    return this.caf;
  }

  /**
   * throw_IfPropertyIsNull runs first. A non-null CAFA then has its base element renamed to CAF
   * before it is stored.
   */
  public void setCAF(CAFA value) throws LtException {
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
   * Entry 9 carries bounds from 2000-01-01T00:00:00 to 2050-12-31T23:59:59. The existing date-time
   * object is updated in place.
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
   * Library events reaching this object cause no action.
   */
  protected void onEvent(XmlObjectBase msgSource, int msgType, Object data) throws LtInvalidStateException {}

  /**
   * These tables are static to DDA, separate from DD's own, and are created lazily.
   */
  private static ParentElementInfo _parentElementInfo = null;

  private static volatile ElementInfo[] _elementInfo = null;

  private static AttributeInfo[] _attributeInfo = null;

  /**
   * The parent descriptor names the element DD, not DDA, in the SiiDte namespace.
   */
  protected ParentElementInfo getClassInfo() throws Exception {
    if (_parentElementInfo == null) {
      _parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "DD", "http://www.sii.cl/SiiDte", true, false, null, null, ConversionType.type_None, null, false);
    }

    return _parentElementInfo;
  }

  /**
   * The ten descriptors follow document order, and setter indexes depend on it: 0 RE, 1 TD, 2 F, 3
   * FE, 4 RR, 5 RSR, 6 MNT, 7 IT1, 8 CAF, 9 TSTED. Accessors are looked up by the string names
   * TelraNia.SiiDte.DDA and the method names, so any rename must be repeated here.
   */
  protected ElementInfo[] getClassElementInfo() throws Exception {
    if (_elementInfo == null) {

      _elementInfo = new ElementInfo[] { new ElementInfoSeqPrimMnd("RE", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.DDA", "getRE"), findSetterMethod("TelraNia.SiiDte.DDA", "setRE", "java.lang.String"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("[0-9]+-([0-9]|K)", "3", "10", "", "", "", "", "-1")), new ElementInfoSeqEnumMnd("TD", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.DDA", "getTD"), findSetterMethod("TelraNia.SiiDte.DDA", "setTD", "TelraNia.SiiDte.LIQType"), null, null, getEnumFromString("TelraNia.SiiDte.LIQType")), new ElementInfoSeqPrimMnd("F", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.DDA", "getF"), findSetterMethod("TelraNia.SiiDte.DDA", "setF", "java.math.BigInteger"), null, null, ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "1", "", "", "", "-1")), new ElementInfoSeqPrimMnd("FE", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.DDA", "getFE"), findSetterMethod("TelraNia.SiiDte.DDA", "setFE", "com.daltenex.ltxmllib12.DateTime"), null, null, ConversionType.type_Date, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "2000-01-01", "2050-12-31", "", "", "-1")), new ElementInfoSeqPrimMnd("RR", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.DDA", "getRR"), findSetterMethod("TelraNia.SiiDte.DDA", "setRR", "java.lang.String"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("[0-9]+-([0-9]|K)", "3", "10", "", "", "", "", "-1")), new ElementInfoSeqPrimMnd("RSR", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.DDA", "getRSR"), findSetterMethod("TelraNia.SiiDte.DDA", "setRSR", "java.lang.String"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "1", "40", "", "", "", "", "-1")), new ElementInfoSeqPrimMnd("MNT", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.DDA", "getMNT"), findSetterMethod("TelraNia.SiiDte.DDA", "setMNT", "java.math.BigInteger"), null, null, ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")), new ElementInfoSeqPrimMnd("IT1", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.DDA", "getIT1"), findSetterMethod("TelraNia.SiiDte.DDA", "setIT1", "java.lang.String"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "1", "40", "", "", "", "", "-1")), new ElementInfoSeqClsMnd("CAF", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.DDA", "getCAF"), findSetterMethod("TelraNia.SiiDte.DDA", "setCAF", "TelraNia.SiiDte.CAFA"), XmlElementType.Element, Class.forName("TelraNia.SiiDte.CAFA"), true), new ElementInfoSeqPrimMnd("TSTED", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.DDA", "getTSTED"), findSetterMethod("TelraNia.SiiDte.DDA", "setTSTED", "com.daltenex.ltxmllib12.DateTime"), null, null, ConversionType.type_DateTime, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "2000-01-01T00:00:00", "2050-12-31T23:59:59", "", "", "-1")) };
    }

    return _elementInfo;
  }

  /**
   * DDA has no attributes, so this is an empty array built once.
   */
  protected AttributeInfo[] getClassAttributeInfo() throws Exception {
    if (_attributeInfo == null) {

      _attributeInfo = new AttributeInfo[0];
    } 

    return _attributeInfo;
  }
}
