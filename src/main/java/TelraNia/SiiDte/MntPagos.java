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
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

import java.math.BigInteger;

/**
 * Generated binding for MntPagos: a mandatory FchPago date, a mandatory non-negative MntPago, and
 * an optional GlosaPagos of up to 40 characters.
 */
@SuppressWarnings("serial")
public class MntPagos extends XmlGeneratedClass
{

  protected DateTime _fchPago;
  protected BigInteger _mntPago;
  protected String _glosaPagos;
  protected boolean _isValidGlosaPagos;

  public MntPagos()
  {
    setElementName("MntPagos");

    init();
  }

  public MntPagos(String elementName)
  {
    setElementName(elementName);

    init();
  }

  /**
   * !!Called by Constructor!! Function to add class elements and attributes to the parent
   */
  protected void init()
  {
    try
    {
      Registration.iRegistrationIndicator = 0;

      _fchPago = new DateTime(DateTimeType.date);
      _mntPago = BigInteger.ZERO;
      _glosaPagos = "";
      // GlosaPagos starts out absent; the validity flag decides whether it is written and whether
      // its getter works.
      _isValidGlosaPagos = false;

      // set up the meta data representation
      getClassAttributeInfo();
      getClassElementInfo();
    }
    catch (LtException e)
    {
      e.printStackTrace();
      throw new InternalError();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      throw new InternalError();
    }
  }

  /**
   * Make a deep clone of this object
   */
  @Override
  public Object clone() throws CloneNotSupportedException
  {
    try
    {
      // make a shallow copy of everything to get base types (e.g. BigInteger, String, boolean etc)
      MntPagos newObject = (MntPagos) super.clone();

      // restore the object to a like new state (not new but like new)
      newObject.init();

      newObject._fchPago = (DateTime) this._fchPago.clone();
      // Rebuilds the amount from its decimal string, giving the copy its own BigInteger with the
      // same value.
      newObject._mntPago = new BigInteger(this._mntPago.toString());
      // Copies the text only when it is present; otherwise the copy keeps the empty string set by
      // init.
      if (_isValidGlosaPagos) newObject._glosaPagos = this._glosaPagos;
      newObject._isValidGlosaPagos = this._isValidGlosaPagos;

      return newObject;

    }
    catch (CloneNotSupportedException e)
    {
      // should not hit this point
      e.printStackTrace();
      throw new InternalError();
    }

  }

  public String getTargetNamespace()
  {
    return "http://www.sii.cl/SiiDte";
  }

  public DateTime getFchPago() throws LtException
  {
    return _fchPago;
  }

  public void setFchPago(DateTime value) throws LtException
  {

    // check with schema settings for the minimum xml representation
    _elementInfo[0].checkRestriction(value);

    _fchPago.setDateTime(value, _fchPago.getType());
  }

  public BigInteger getMntPago() throws LtException
  {
    return _mntPago;
  }

  public void setMntPago(BigInteger value) throws LtException
  {

    // check with schema settings for the minimum xml representation
    _elementInfo[1].checkRestriction(value);

    _mntPago = value;
  }

  public String getGlosaPagos() throws LtException
  {
    // Reading GlosaPagos while it is absent throws, rather than returning the empty placeholder.
    if (!_isValidGlosaPagos) { throw new LtInvalidStateException(
        "The Property GlosaPagos is not valid. Set GlosaPagosValid = true"); }

    return _glosaPagos;
  }

  public void setGlosaPagos(String value) throws LtException
  {
    // Whitespace is kept as given, so the 40-character limit counts spaces and line breaks.
    value = WhitespaceUtils.preserve(value);

    // check with schema settings for the minimum xml representation
    _elementInfo[2].checkRestriction(value);

    // Any successful set marks the element as present, even when the value is empty.
    _isValidGlosaPagos = true;

    _glosaPagos = value;
  }

  public boolean isValidGlosaPagos()
  {
    return _isValidGlosaPagos;
  }

  public void setValidGlosaPagos(boolean value) throws LtException
  {
    if (value != _isValidGlosaPagos)
    {
      // call set item to reset the value to the initialization value
      setGlosaPagos("");

      _isValidGlosaPagos = value;
    }

  }

  /**
   * The namespace for this element
   */
  public String getNamespace()
  {
    return "http://www.sii.cl/SiiDte";
  }

  // ///////////////////////////////////////////////////////////////////////////////////////////
  // inherited class methods
  // ///////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Function to get the base
   */
  public XmlObjectBase getBase()
  {
    return this;
  }

  /**
   * event handler
   */
  @Override
  protected void onEvent(XmlObjectBase msgSource, int msgType, Object data) throws LtInvalidStateException
  {
    switch (msgType)
    {
    case CollectionChangeEvent:
      break;
    }

  }

  /**
   * Meta Data Information
   */
  private static ParentElementInfo _parentElementInfo = null;
  private static volatile ElementInfo[] _elementInfo = null;
  private static AttributeInfo[] _attributeInfo = null;

  /**
   * function to get class information
   */
  protected ParentElementInfo getClassInfo() throws Exception
  {
    if (_parentElementInfo == null)
    {
      _parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "MntPagos",
          "http://www.sii.cl/SiiDte", true, false, null, null, ConversionType.type_None, null, false);
    }
    return _parentElementInfo;
  }

  /**
   * Element Information
   */
  @SuppressWarnings("rawtypes")
  protected ElementInfo[] getClassElementInfo() throws Exception
  {
    if (_elementInfo == null)
    {
      ElementInfo[] elementInfo = new ElementInfo[3];

      // \xsd:element\xsd:complexType\xsd:sequence\xsd:element
      elementInfo[0] = new ElementInfoSeqPrimMnd("FchPago", // internal name for meta data
          "http://www.sii.cl/SiiDte", // namespace for the element - minimum xml
          findGetterMethod("TelraNia.SiiDte.MntPagos", "getFchPago"), // getter method name in class
          findSetterMethod("TelraNia.SiiDte.MntPagos", "setFchPago", "com.daltenex.ltxmllib12.DateTime"), // setter
          // method
          // name
          // in
          // class
          null, // validity method name in class
          null, // className of class that handles validity (null if in current class)
          ConversionType.type_Date, // the type to convert to and from after parsing, string, type conversion
          null, // format of date - used for custom dates
          WhitespaceRule.Collapse, // whitespace markup rules to apply to this string
          new PrimitiveRestrictions("", // language
              "-1", // minlength
              "-1", // maxlength
              "2000-01-01", // minInclusive
              "2050-12-31", // maxInclusive
              "", // minExclusive
              "", // maxExclusive
              "-1")); // maxDigits

      // \\xsd:element\\xsd:complexType\\xsd:sequence\\xsd:element
      elementInfo[1] = new ElementInfoSeqPrimMnd("MntPago", // internal name for meta data
          "http://www.sii.cl/SiiDte", // namespace for the element - minimum xml
          findGetterMethod("TelraNia.SiiDte.MntPagos", "getMntPago"), // getter method name in class
          findSetterMethod("TelraNia.SiiDte.MntPagos", "setMntPago", "java.math.BigInteger"), // setter method name
          // in class
          null, // validity method name
          null, // className of class that handles validity (null if in current class)
          ConversionType.type_Integer, // the type to convert to and from after parsing, string, type conversion
          null, // format of date - used for custom dates
          WhitespaceRule.Collapse, // whitespace markup rules to apply to this string
          new PrimitiveRestrictions("", // language
              "-1", // minlength
              "-1", // maxlength
              "0", // minInclusive
              "", // maxInclusive
              "", // minExclusive
              "", // maxExclusive
              "-1")); // maxDigits

      // \\\xsd:element\\\xsd:complexType\\\xsd:sequence\\\xsd:element
      elementInfo[2] = new ElementInfoSeqPrimOpt("GlosaPagos", // internal name for meta data
          "http://www.sii.cl/SiiDte", // namespace for the element - minimum xml
          findGetterMethod("TelraNia.SiiDte.MntPagos", "getGlosaPagos"), // getter method name in class
          findSetterMethod("TelraNia.SiiDte.MntPagos", "setGlosaPagos", "java.lang.String"), // setter method name
          // in class
          findGetterMethod("TelraNia.SiiDte.MntPagos", "isValidGlosaPagos"), // 'is valid' method name in
          // class
          ConversionType.type_String, // type to convert to and from after parsing, string, type conversion
          null, // format of date - used for custom dates
          WhitespaceRule.Preserve, // whitespace markup rules to apply to this string
          new PrimitiveRestrictions("", // language
              "-1", // minlength
              "40", // maxlength
              "", // minInclusive
              "", // maxInclusive
              "", // minExclusive
              "", // maxExclusive
              "-1")); // maxDigits
      _elementInfo = elementInfo;

    }

    return _elementInfo;
  }

  /**
   * Attribute Information
   */
  @SuppressWarnings("rawtypes")
  protected AttributeInfo[] getClassAttributeInfo() throws Exception
  {
    if (_attributeInfo == null)
    {

      // MntPagos has no attributes; an empty array stops the metadata from being built again.
      _attributeInfo = new AttributeInfo[0];

    }
    return _attributeInfo;
  }

}
