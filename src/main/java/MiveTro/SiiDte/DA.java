/*
 * Models one XML element as a mandatory sequence of seven children in fixed order: RE, RS, TD,
 * RNG, FA, a DA_Choice pseudo-element and IDK. Construction runs init, which sets every field to a
 * default and builds the class-wide metadata that the validating setters index by position. Clone
 * builds a deep copy, with nested objects cloned rather than shared. getNamespace and
 * getTargetNamespace return the same namespace constant that every metadata entry except DA_Choice
 * carries.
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

public class DA extends XmlGeneratedClass
{
  /**
   * Text children start empty and change only through setters that first check them against the
   * metadata entry at the matching index.
   */
  protected String _rE;
  protected String _rS;
  /**
   * Defaults to DTEType.n39; setTD stores any value, including null, without a restriction check.
   */
  protected DTEType _tD;
  protected RNG _rNG;
  /**
   * Created as a date-only value; setFA copies into this instance instead of replacing it, so it
   * keeps that type and stays non-null.
   */
  protected DateTime _fA;
  protected DA_Choice _dA_Choice;
  protected long _iDK;
  
  public DA()
  {
    setElementName("DA");
    init();
  }
  
  public DA(String elementName)
  {
    setElementName(elementName);
    init();
  }
  
  /**
   * Sets every field to its default and makes sure the static metadata exists. Any failure ends in
   * InternalError: an LtException is rethrown at once, and other exceptions are printed and then
   * fall through to the final throw.
   */
  protected void init()
  {
    try
    {
      // Writes 0 into a shared static field each time an instance is constructed or cloned.
      Registration.iRegistrationIndicator = 0;
      this._rE = "";
      this._rS = "";
      this._tD = DTEType.n39;
      this._rNG = new RNG("RNG");
      this._fA = new DateTime(DateTimeType.date);
      this._dA_Choice = new DA_Choice("DA_Choice");
      this._iDK = 0L;
      // Setters read the static _elementInfo field directly, so it must be built here before any
      // setter can run, or their indexing would fail on a null array.
      getClassAttributeInfo();
      getClassElementInfo();
      return;
    }
    catch (LtException e)
    {
      e.printStackTrace();
      throw new InternalError();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    throw new InternalError();
  }
  
  public Object clone()
    throws CloneNotSupportedException
  {
    try
    {
      if (false) {
        throw (LtException) null;
      }
      DA newObject = (DA)super.clone();
      
      // super.clone copies references only; calling init first gives the copy its own new RNG,
      // DateTime and DA_Choice before the values are copied over.
      newObject.init();
      newObject._rE = this._rE;
      newObject._rS = this._rS;
      newObject._tD = this._tD;
      newObject._rNG = null;
      if (this._rNG != null) {
        newObject._rNG = ((RNG)this._rNG.clone());
      }
      // No null check is needed because _fA is never null, as setFA writes into the existing
      // object.
      newObject._fA = ((DateTime)this._fA.clone());
      newObject._dA_Choice = null;
      if (this._dA_Choice != null) {
        newObject._dA_Choice = ((DA_Choice)this._dA_Choice.clone());
      }
      newObject._iDK = this._iDK;
      return newObject;
    }
    catch (CloneNotSupportedException e)
    {
      e.printStackTrace();
      throw new InternalError();
    }
    catch (LtException e)
    {
      e.printStackTrace();
    }
    throw new InternalError();
  }
  
  public String getTargetNamespace()
  {
    return "http://www.sii.cl/SiiDte";
  }
  
  public String getRE()
    throws LtException
  {
    return this._rE;
  }
  
  public void setRE(String value)
    throws LtException
  {
    value = WhitespaceUtils.preserve(value);
    // Index 0 is the RE entry, whose pattern requires digits, a hyphen, then one digit or K:
    // "12345678-K" matches but "12345678-k" and "12345678" do not. A rejected value throws before
    // the field changes.
    this._elementInfo[0].checkRestriction(value);
    this._rE = value;
  }
  
  public String getRS()
    throws LtException
  {
    return this._rS;
  }
  
  public void setRS(String value)
    throws LtException
  {
    value = WhitespaceUtils.preserve(value);
    // Index 1 is the RS entry; if the metadata array order changes, these indices must change with
    // it.
    this._elementInfo[1].checkRestriction(value);
    this._rS = value;
  }
  
  public DTEType getTD()
  {
    return this._tD;
  }
  
  public void setTD(DTEType value)
  {
    this._tD = value;
  }
  
  public RNG getRNG()
  {
    return this._rNG;
  }
  
  /**
   * After the null check, the given object's element name is set to RNG, so it is written under
   * that name whatever name it was built with.
   */
  public void setRNG(RNG value)
    throws LtException
  {
    throw_IfPropertyIsNull(value, "RNG");
    if (value != null) {
      setElementName(value.getBase(), "RNG");
    }
    this._rNG = value;
  }
  
  public DateTime getFA()
    throws LtException
  {
    return this._fA;
  }
  
  public void setFA(DateTime value)
    throws LtException
  {
    // The check uses entry 4 (FA); setDateTime then copies the value while keeping this field's
    // own date-only type.
    this._elementInfo[4].checkRestriction(value);
    this._fA.setDateTime(value, this._fA.getType());
  }
  
  public DA_Choice getDA_Choice()
  {
    return this._dA_Choice;
  }
  
  /**
   * Unlike setRNG, no element name is assigned, because DA_Choice is described as a pseudo-element
   * with an empty namespace.
   */
  public void setDA_Choice(DA_Choice value)
    throws LtException
  {
    throw_IfPropertyIsNull(value, "DA_Choice");
    
    this._dA_Choice = value;
  }
  
  public long getIDK()
    throws LtException
  {
    return this._iDK;
  }
  
  public void setIDK(long value)
    throws LtException
  {
    // The primitive is boxed because the restriction check takes an Object.
    this._elementInfo[6].checkRestriction(Long.valueOf(value));
    this._iDK = value;
  }
  
  public String getNamespace()
  {
    return "http://www.sii.cl/SiiDte";
  }
  
  public XmlObjectBase getBase()
  {
    return this;
  }
  
  protected void onEvent(XmlObjectBase msgSource, int msgType, Object data)
    throws LtInvalidStateException
  {}
  
  private static ParentElementInfo _parentElementInfo = null;
  /**
   * One metadata array is shared by all instances; the order of its entries defines the indices
   * the setters use and the child order in the sequence.
   */
  private static volatile ElementInfo[] _elementInfo = null;
  private static AttributeInfo[] _attributeInfo = null;
  
  protected ParentElementInfo getClassInfo()
    throws Exception
  {
    if (_parentElementInfo == null) {
      _parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "DA", "http://www.sii.cl/SiiDte", false, false, null, null, ConversionType.type_None, null, false);
    }
    return _parentElementInfo;
  }
  
  /**
   * Built on first call. Reflective lookups of the getters and setters and Class.forName can
   * throw, and these exceptions reach init.
   */
  protected ElementInfo[] getClassElementInfo()
    throws Exception
  {
    if (_elementInfo == null) {
      _elementInfo = new ElementInfo[] { new ElementInfoSeqPrimMnd("RE", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.DA", "getRE"), findSetterMethod("MiveTro.SiiDte.DA", "setRE", "java.lang.String"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("[0-9]+-([0-9]|K)", "3", "10", "", "", "", "", "-1")), new ElementInfoSeqPrimMnd("RS", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.DA", "getRS"), findSetterMethod("MiveTro.SiiDte.DA", "setRS", "java.lang.String"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1", "40", "", "", "", "", "-1")), new ElementInfoSeqEnumMnd("TD", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.DA", "getTD"), findSetterMethod("MiveTro.SiiDte.DA", "setTD", "MiveTro.SiiDte.DTEType"), null, null, getEnumFromString("MiveTro.SiiDte.DTEType")), new ElementInfoSeqClsMnd("RNG", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.DA", "getRNG"), findSetterMethod("MiveTro.SiiDte.DA", "setRNG", "MiveTro.SiiDte.RNG"), XmlElementType.Element, Class.forName("MiveTro.SiiDte.RNG"), true), new ElementInfoSeqPrimMnd("FA", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.DA", "getFA"), findSetterMethod("MiveTro.SiiDte.DA", "setFA", "com.daltenex.ltxmllib12.DateTime"), null, null, ConversionType.type_Date, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")), new ElementInfoSeqClsMnd("DA_Choice", "", findGetterMethod("MiveTro.SiiDte.DA", "getDA_Choice"), findSetterMethod("MiveTro.SiiDte.DA", "setDA_Choice", "MiveTro.SiiDte.DA_Choice"), XmlElementType.PseudoElement, Class.forName("MiveTro.SiiDte.DA_Choice"), false), new ElementInfoSeqPrimMnd("IDK", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.DA", "getIDK"), findSetterMethod("MiveTro.SiiDte.DA", "setIDK", "long"), null, null, ConversionType.type_I8, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")) };
    }
    return _elementInfo;
  }
  
  protected AttributeInfo[] getClassAttributeInfo()
    throws Exception
  {
    if (_attributeInfo == null) {
      // An empty array, because this element has no attributes.
      _attributeInfo = new AttributeInfo[0];
    }
    return _attributeInfo;
  }
}
