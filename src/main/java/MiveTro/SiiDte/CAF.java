/*
 * Data holder for a CAF element in the SiiDte namespace, with a fixed string version attribute and
 * two required children, DA and FRMA. init creates both children and primes static metadata that
 * pairs each element and the attribute with its accessor methods, found by name. The setters
 * rename incoming children to their element tag. clone builds a copy whose children are clones of
 * this object's children. Unlike BOLETADefType, version is kept as text rather than as a decimal.
 */
package MiveTro.SiiDte;

import MiveTro.EnvioBOLETA_v11Lib.Registration;

import com.daltenex.ltxmllib12.Conversions;
import com.daltenex.ltxmllib12.WhitespaceRule;
import com.daltenex.ltxmllib12.XmlGeneratedClass;
import com.daltenex.ltxmllib12.data.ElementInfoSeqClsMnd;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

public class CAF extends XmlGeneratedClass
{
  /**
   * Fixed at "1.0"; setVersion compares against it but never assigns it.
   */
  protected  String _version;
  protected  /*required*/ DA _dA;
  protected  /*required*/ FRMA _fRMA;

  // Constructors
  public CAF()
  {
    // The default constructor uses CAF as the element name; the overload lets a parent supply the
    // tag.
    setElementName("CAF");
    init();
  }
  public CAF(String elementName)
  {
    setElementName(elementName);
    init();
  }

  // Implementation

  protected void init()
  {
    try
    {
      // Resets the static indicator on Registration on every construction and clone.
      Registration.iRegistrationIndicator = 0;

      // Version is held as the string "1.0", the only value setVersion accepts.
      _version = Conversions.convertStringFromString("1.0", WhitespaceRule.Collapse);
      // Both required children exist from construction, so getDA and getFRMA return non-null on a
      // fresh instance.
      _dA =     //initialise the required object
            new DA("DA");
      _fRMA =     //initialise the required object
            new FRMA("FRMA");

      // Builds the shared metadata on first use, and any failure there becomes an InternalError.
      getClassAttributeInfo();
      getClassElementInfo();
    }
    catch (LtException e)
    {
      e.printStackTrace();
      throw new InternalError(); // should never get here, it is an internal error
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      throw new InternalError();
    }
  }

  public Object clone() throws CloneNotSupportedException
  {
    try
    {
      // keeps the LtException handler below reachable for the compiler
      if (false)
        throw (LtException) null;
      final CAF newObject =
        (CAF) super.clone();
      // init gives the copy fresh defaults; the DA and FRMA it creates are then replaced by clones
      // of this object's children, or by null.
      newObject.init();

      // The version string is shared by reference, which is enough because Java strings are
      // immutable.
      newObject._version = _version;
      newObject._dA = 
        null;
      if (_dA != null)
        newObject._dA = (DA) _dA.clone();
      newObject._fRMA = 
        null;
      if (_fRMA != null)
        newObject._fRMA = (FRMA) _fRMA.clone();
      return newObject;
    }
    catch (CloneNotSupportedException e)
    {
      e.printStackTrace();
      throw new InternalError(); // should never get here, it is an internal error
    }
    catch (LtException e)
    {
      e.printStackTrace();
      throw new InternalError(); // should never get here, it is an internal error
    }
  }
  public String getTargetNamespace()
  {
    return "http://www.sii.cl/SiiDte";
  }

  // Public Properties
  public String getVersion() throws LtException
  {
    return _version;
  }

  public void setVersion(String  value) throws LtException
  {
    // Compares string forms and never assigns: "1.0" is accepted with no effect, and "2.0" throws
    // LtInvalidStateException.
    if (!Conversions.convertStringToString(value).equals(Conversions.convertStringToString(_version)))
    {
      throw new LtInvalidStateException("The Property version is marked as readonly, can only contain the value '1.0'");
    }
  }

  // element DA
  public DA getDA()
  {
    return _dA;
  }

  public void setDA(DA  value) throws LtException
  {
    // The child is renamed to DA before it is stored, so it carries this tag whatever name it was
    // built with.
    throw_IfPropertyIsNull((Object) value, "DA");
    if (value != null)
      setElementName(value.getBase(), "DA");
    _dA = value;
  }

  // element FRMA
  public FRMA getFRMA()
  {
    return _fRMA;
  }

  public void setFRMA(FRMA  value) throws LtException
  {
    // FRMA is renamed to its own tag in the same way before it is stored.
    throw_IfPropertyIsNull((Object) value, "FRMA");
    if (value != null)
      setElementName(value.getBase(), "FRMA");
    _fRMA = value;
  }

  // Implementation of XmlNamespace
  public String getNamespace()
  {
    return "http://www.sii.cl/SiiDte";
  }
  public com.daltenex.ltxmllib12.XmlObjectBase getBase()
  {
    return this;
  }
  // Event Processor
  protected void onEvent(com.daltenex.ltxmllib12.XmlObjectBase msgSource, int msgType, Object data)
    throws com.daltenex.ltxmllib12.exceptions.LtInvalidStateException
  {}

  // Meta data lookups
  private static com.daltenex.ltxmllib12.ParentElementInfo _parentElementInfo = null;
  /**
   * These static metadata caches are shared by all CAF instances, and each is filled once on first
   * request.
   */
  private static com.daltenex.ltxmllib12.ElementInfo[] _elementInfo = null;
  private static com.daltenex.ltxmllib12.AttributeInfo[] _attributeInfo = null;

  protected com.daltenex.ltxmllib12.ParentElementInfo getClassInfo() throws Exception
  {
    // Describes CAF as a sequence-group element in the SiiDte namespace.
    if (_parentElementInfo == null)
      _parentElementInfo = new com.daltenex.ltxmllib12.ParentElementInfo(
        com.daltenex.ltxmllib12.XmlElementGroupType.Sequence, com.daltenex.ltxmllib12.XmlElementType.Element
        , "CAF", "http://www.sii.cl/SiiDte", true, false, null, null, com.daltenex.ltxmllib12.ConversionType.type_None
        , null, false);

    return _parentElementInfo;
  }

  protected com.daltenex.ltxmllib12.ElementInfo[] getClassElementInfo() throws Exception
  {
    if (_elementInfo == null)
    {
      // Sequence order is DA then FRMA, both with the mandatory descriptor. Accessors and classes
      // are found by name strings, so renaming getDA, setFRMA or either child class must be
      // matched here.
      _elementInfo = new com.daltenex.ltxmllib12.ElementInfo[2];
      _elementInfo[0] = 
        new ElementInfoSeqClsMnd("DA", "http://www.sii.cl/SiiDte"
        , findGetterMethod("MiveTro.SiiDte.CAF", "getDA")
        , findSetterMethod("MiveTro.SiiDte.CAF", "setDA", "MiveTro.SiiDte.DA")
        , com.daltenex.ltxmllib12.XmlElementType.Element, Class.forName("MiveTro.SiiDte.DA"), true);
      _elementInfo[1] = 
        new ElementInfoSeqClsMnd("FRMA", "http://www.sii.cl/SiiDte"
        , findGetterMethod("MiveTro.SiiDte.CAF", "getFRMA")
        , findSetterMethod("MiveTro.SiiDte.CAF", "setFRMA", "MiveTro.SiiDte.FRMA")
        , com.daltenex.ltxmllib12.XmlElementType.Element, Class.forName("MiveTro.SiiDte.FRMA"), false);
    }
    return _elementInfo;
  }

  protected com.daltenex.ltxmllib12.AttributeInfo[] getClassAttributeInfo() throws Exception
  {
    if (_attributeInfo == null)
    {
      // The only attribute is version: no namespace, string conversion, collapsed whitespace,
      // bound to getVersion and setVersion.
      _attributeInfo = new com.daltenex.ltxmllib12.AttributeInfo[1];
        _attributeInfo[0] = 
          new com.daltenex.ltxmllib12.AttributeInfoPrimitive("version"
            , ""
            , findGetterMethod("MiveTro.SiiDte.CAF", "getVersion")
            , findSetterMethod("MiveTro.SiiDte.CAF", "setVersion", "java.lang.String")
            , com.daltenex.ltxmllib12.ConversionType.type_String, null
            , com.daltenex.ltxmllib12.WhitespaceRule.Collapse
            , new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "", ""
            , "", "", "-1"), null);
    }
    return _attributeInfo;
  }
}
