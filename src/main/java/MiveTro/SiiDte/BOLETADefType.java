/*
 * Data holder for a BOLETADefType element in the SiiDte namespace, with a fixed decimal version
 * attribute, a required Documento child and optional Personalizados and Signature children. init
 * fills the defaults and primes static metadata that pairs each element and attribute with its
 * accessor methods, found by name. The setters rename incoming children to their element tag.
 * clone builds a copy whose children are clones of this object's children.
 */
package MiveTro.SiiDte;

import MiveTro.EnvioBOLETA_v11Lib.Registration;
import MiveTro.ds.Signature;

import com.daltenex.ltxmllib12.Conversions;
import com.daltenex.ltxmllib12.WhitespaceRule;
import com.daltenex.ltxmllib12.XmlGeneratedClass;
import com.daltenex.ltxmllib12.data.ElementInfoSeqClsMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqClsOpt;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

import java.math.BigDecimal;

public class BOLETADefType extends XmlGeneratedClass
{
  /**
   * Holds the fixed version value; setVersion checks against it but never assigns it.
   */
  protected  BigDecimal _version;
  protected  /*required*/ Documento _documento;
  protected  Personalizados _personalizados;
  protected  Signature _signature;

  // Constructors
  public BOLETADefType()
  {
    // The default constructor uses the type name as the element name; the overload lets a caller
    // such as BOLETADefTypeCol supply the tag.
    setElementName("BOLETADefType");
    init();
  }
  public BOLETADefType(String elementName)
  {
    setElementName(elementName);
    init();
  }

  // Implementation

  protected void init()
  {
    try
    {
      // Resets the static indicator on Registration on every construction and clone; CAF's init
      // does the same.
      Registration.iRegistrationIndicator = 0;

      // Version starts as the decimal parsed from "1.0" with whitespace collapsed, which is the
      // only value setVersion accepts.
      _version = Conversions.convertDecimalFromString("1.0", WhitespaceRule.Collapse);
      // The required child exists from construction, so getDocumento returns non-null on a new
      // instance, while the optional children start null.
      _documento =     //initialise the required object
            new Documento("Documento");
      _personalizados =
        null;
      _signature =
        null;

      // Builds the static metadata caches on first construction, and any failure while building
      // them becomes an InternalError here.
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
      final BOLETADefType newObject =
        (BOLETADefType) super.clone();
      // init gives the copy fresh defaults. Every field is then overwritten below, so the
      // Documento created by init is replaced by a clone of this object's child, or by null.
      newObject.init();

      // The version is copied through its string form, so 1.0 keeps its value and scale.
      newObject._version = new BigDecimal(_version.toString());
      newObject._documento = 
        null;
      // Each child reference is replaced by that child's own clone, or left null when this object
      // has none.
      if (_documento != null)
        newObject._documento = (Documento) _documento.clone();
      newObject._personalizados = 
        null;
      if (_personalizados != null)
        newObject._personalizados = (Personalizados) _personalizados.clone();
      newObject._signature = 
        null;
      if (_signature != null)
        newObject._signature = (Signature) _signature.clone();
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
  /**
   * Both namespace getters return the SiiDte URI, while the element metadata registers the
   * Signature child under the XML Signature namespace.
   */
  public String getTargetNamespace()
  {
    return "http://www.sii.cl/SiiDte";
  }

  // Public Properties
  public BigDecimal getVersion() throws LtException
  {
    return _version;
  }

  public void setVersion(BigDecimal  value) throws LtException
  {
    // Read-only check: it compares string forms and never assigns, so passing 1.0 does nothing and
    // passing 2 throws LtInvalidStateException.
    if (!Conversions.convertDecimalToString(value).equals(Conversions.convertDecimalToString(_version)))
    {
      throw new LtInvalidStateException("The Property version is marked as readonly, can only contain the value '1.0'");
    }
  }

  // element Documento
  public Documento getDocumento()
  {
    return _documento;
  }

  public void setDocumento(Documento  value) throws LtException
  {
    // Before storing, the child's element name is reset to Documento, so an object built under
    // another tag takes this one.
    throw_IfPropertyIsNull((Object) value, "Documento");
    if (value != null)
      setElementName(value.getBase(), "Documento");
    _documento = value;
  }

  // element Personalizados
  public Personalizados getPersonalizados()
  {
    return _personalizados;
  }

  public void setPersonalizados(Personalizados  value) throws LtException
  {
    // Null clears the optional child; any other value is renamed to Personalizados before it is
    // stored.
    if (value == null)
      _personalizados = null;
    else
    {
      setElementName(value.getBase(), "Personalizados");
      _personalizados = value;
    }
  }

  // element Signature
  public Signature getSignature()
  {
    return _signature;
  }

  public void setSignature(Signature  value) throws LtException
  {
    // Unlike the other setters, this one stores the Signature without resetting its element name.
    if (value == null)
      _signature = null;
    else
    {
      _signature = value;
    }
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
   * These static caches are shared by all instances, built lazily by the getters below and reused
   * afterwards.
   */
  private static com.daltenex.ltxmllib12.ElementInfo[] _elementInfo = null;
  private static com.daltenex.ltxmllib12.AttributeInfo[] _attributeInfo = null;

  protected com.daltenex.ltxmllib12.ParentElementInfo getClassInfo() throws Exception
  {
    // Describes this type as a sequence-group element named BOLETADefType in the SiiDte namespace.
    if (_parentElementInfo == null)
      _parentElementInfo = new com.daltenex.ltxmllib12.ParentElementInfo(
        com.daltenex.ltxmllib12.XmlElementGroupType.Sequence, com.daltenex.ltxmllib12.XmlElementType.Element
        , "BOLETADefType", "http://www.sii.cl/SiiDte", true, false, null, null, com.daltenex.ltxmllib12.ConversionType.type_None
        , null, false);

    return _parentElementInfo;
  }

  protected com.daltenex.ltxmllib12.ElementInfo[] getClassElementInfo() throws Exception
  {
    if (_elementInfo == null)
    {
      // Array order is the sequence order Documento, Personalizados, Signature. Documento uses the
      // mandatory descriptor and the other two use the optional one. Accessors and classes are
      // located by name strings, so renaming a getter, a setter or a child class must be matched
      // here.
      _elementInfo = new com.daltenex.ltxmllib12.ElementInfo[3];
      _elementInfo[0] = 
        new ElementInfoSeqClsMnd("Documento", "http://www.sii.cl/SiiDte"
        , findGetterMethod("MiveTro.SiiDte.BOLETADefType", "getDocumento")
        , findSetterMethod("MiveTro.SiiDte.BOLETADefType", "setDocumento", "MiveTro.SiiDte.Documento")
        , com.daltenex.ltxmllib12.XmlElementType.Element, Class.forName("MiveTro.SiiDte.Documento"), true);
      _elementInfo[1] = 
        new ElementInfoSeqClsOpt("Personalizados", "http://www.sii.cl/SiiDte"
        , findGetterMethod("MiveTro.SiiDte.BOLETADefType", "getPersonalizados")
        , findSetterMethod("MiveTro.SiiDte.BOLETADefType", "setPersonalizados", "MiveTro.SiiDte.Personalizados")
        , com.daltenex.ltxmllib12.XmlElementType.Element, Class.forName("MiveTro.SiiDte.Personalizados"));
      _elementInfo[2] = 
        new ElementInfoSeqClsOpt("Signature", "http://www.w3.org/2000/09/xmldsig#"
        , findGetterMethod("MiveTro.SiiDte.BOLETADefType", "getSignature")
        , findSetterMethod("MiveTro.SiiDte.BOLETADefType", "setSignature", "MiveTro.ds.Signature")
        , com.daltenex.ltxmllib12.XmlElementType.Element, Class.forName("MiveTro.ds.Signature"));
    }
    return _elementInfo;
  }

  protected com.daltenex.ltxmllib12.AttributeInfo[] getClassAttributeInfo() throws Exception
  {
    if (_attributeInfo == null)
    {
      // The only attribute is version: empty namespace, decimal conversion, collapsed whitespace,
      // bound to getVersion and setVersion.
      _attributeInfo = new com.daltenex.ltxmllib12.AttributeInfo[1];
        _attributeInfo[0] = 
          new com.daltenex.ltxmllib12.AttributeInfoPrimitive("version"
            , ""
            , findGetterMethod("MiveTro.SiiDte.BOLETADefType", "getVersion")
            , findSetterMethod("MiveTro.SiiDte.BOLETADefType", "setVersion", "java.math.BigDecimal")
            , com.daltenex.ltxmllib12.ConversionType.type_Decimal, null
            , com.daltenex.ltxmllib12.WhitespaceRule.Collapse
            , new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "", ""
            , "", "", "-1"), null);
    }
    return _attributeInfo;
  }
}
