/*
 * Holds the TpoCodigo and VlrCodigo strings of an element that, like CdgItem, is named CdgItem by
 * default, with the same checks and bounds but its own static tables. Constructors run init to
 * reset both strings and build those tables once. The setters find their checks by fixed index in
 * the element table, and clone copies the strings onto a freshly initialized instance.
 */
package TelraNia.SiiDte;

import TelraNia.EnvioDTE_v10Lib.Registration;

public class CdgItemA extends com.daltenex.ltxmllib12.XmlGeneratedClass
{
  public CdgItemA()
  {
    // The default name is CdgItem, not CdgItemA, so both classes use the same element name; the
    // other constructor sets a different one.
    setElementName("CdgItem");

    init();
  }

  public CdgItemA(String localName)
  {
    setElementName(localName);

    init();
  }

  protected void init()
  {
    try
    {
      Registration.iRegistrationIndicator = 0;

      // Both strings start as empty strings, not null.
      _tpoCodigo = "";
      _vlrCodigo = "";

      // Ensure _attributeInfo and _elementInfo are initialized
		getClassAttributeInfo();
		getClassElementInfo();
    }
    catch(com.daltenex.ltxmllib12.exceptions.LtException ltex)
    {
      ltex.printStackTrace();
      // Failures while building the tables are printed and rethrown as InternalError, so
      // construction fails instead of leaving setters without their table.
      throw new InternalError();
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
      throw new InternalError();
    }
  }

  public Object clone() throws CloneNotSupportedException
  {
    try
    {
      // Keeps the LtException handler below reachable for the compiler
      if(false)
        throw (com.daltenex.ltxmllib12.exceptions.LtException)null;

      // The shallow copy is reset by init and then given this object's strings, which can be
      // shared because strings cannot change.
      CdgItemA newObject = (CdgItemA)super.clone();

      newObject.init();

      // Now actually copy the field data, the init() will have initialized everything so we need ot set it to something else
      newObject._tpoCodigo = _tpoCodigo;
      newObject._vlrCodigo = _vlrCodigo;

      return newObject;
    }
    catch(CloneNotSupportedException cex)
    {
      cex.printStackTrace();
      throw new InternalError();
    }
    catch(com.daltenex.ltxmllib12.exceptions.LtException ltex)
    {
      ltex.printStackTrace();
      throw new InternalError();
    }
  }

  public String getTargetNamespace()
  {
    return "http://www.sii.cl/SiiDte";
  }

  public String getTpoCodigo() throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    return _tpoCodigo;
  }

  public void setTpoCodigo(String value) throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    // The value goes through the Preserve whitespace step and then the check of element entry 0;
    // if the check throws, the field keeps its old value.
    value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);

    _elementInfo[0].checkRestriction(value);

    // All the validation has been done so set the internal data
    _tpoCodigo = value;
  }

  public String getVlrCodigo() throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    return _vlrCodigo;
  }

  public void setVlrCodigo(String value) throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);

    // Same steps as setTpoCodigo, checked by element entry 1.
    _elementInfo[1].checkRestriction(value);

    // All the validation has been done so set the internal data
    _vlrCodigo = value;
  }

  public String getNamespace()
  {
    return "http://www.sii.cl/SiiDte";
  }

  public com.daltenex.ltxmllib12.XmlObjectBase getBase()
  {
    return this;
  }

  protected String _tpoCodigo;
  protected String _vlrCodigo;

  protected void onEvent(com.daltenex.ltxmllib12.XmlObjectBase msgSource, int msgType, Object data) throws com.daltenex.ltxmllib12.exceptions.LtInvalidStateException
  {
  }

  protected com.daltenex.ltxmllib12.AttributeInfo[] getClassAttributeInfo() throws Exception
  {
    if(_attributeInfo == null)
    {
      // There are no attributes, so the shared table is an empty array, created once.
      _attributeInfo = new com.daltenex.ltxmllib12.AttributeInfo[0];
    }

    return _attributeInfo;
  }

  protected com.daltenex.ltxmllib12.ElementInfo[] getClassElementInfo() throws Exception
  {
    if(_elementInfo == null)
    {
      // Accessors are found by the name TelraNia.SiiDte.CdgItemA, so renaming the class or its
      // getters and setters breaks this lookup.
      _elementInfo = new com.daltenex.ltxmllib12.ElementInfo[2];
      // Entry 0 serves setTpoCodigo and entry 1 serves setVlrCodigo; neither has a pattern, and
      // they take 10 and 35 as the second numeric bound.
      _elementInfo[0] = new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd("TpoCodigo", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.CdgItemA", "getTpoCodigo"), findSetterMethod("TelraNia.SiiDte.CdgItemA", "setTpoCodigo", "java.lang.String"), null, null, com.daltenex.ltxmllib12.ConversionType.type_String, null, com.daltenex.ltxmllib12.WhitespaceRule.Preserve, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "10", "", "", "", "", "-1"));
      _elementInfo[1] = new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd("VlrCodigo", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.CdgItemA", "getVlrCodigo"), findSetterMethod("TelraNia.SiiDte.CdgItemA", "setVlrCodigo", "java.lang.String"), null, null, com.daltenex.ltxmllib12.ConversionType.type_String, null, com.daltenex.ltxmllib12.WhitespaceRule.Preserve, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "35", "", "", "", "", "-1"));
    }

    return _elementInfo;
  }

  protected com.daltenex.ltxmllib12.ParentElementInfo getClassInfo() throws Exception
  {
    if(_parentElementInfo == null)
    {
      // Built once and cached statically; like CdgItem it describes a sequence element named
      // CdgItem.
      _parentElementInfo = new com.daltenex.ltxmllib12.ParentElementInfo(com.daltenex.ltxmllib12.XmlElementGroupType.Sequence, com.daltenex.ltxmllib12.XmlElementType.Element, "CdgItem", "http://www.sii.cl/SiiDte", true, false, null, null, com.daltenex.ltxmllib12.ConversionType.type_None, null, false);
    }

    return _parentElementInfo;
  }

  /**
   * Private statics of this class, shared by all CdgItemA instances and separate from the tables
   * CdgItem holds.
   */
  private static com.daltenex.ltxmllib12.ParentElementInfo _parentElementInfo = null;
  private static com.daltenex.ltxmllib12.ElementInfo[] _elementInfo = null;
  private static com.daltenex.ltxmllib12.AttributeInfo[] _attributeInfo = null;
}
