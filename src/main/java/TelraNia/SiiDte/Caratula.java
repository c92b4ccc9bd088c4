/*
 * Holds the header values of one envelope element in memory and checks the values given through
 * its setters. Constructors set the element name and call init, which resets every field to a
 * default and builds the class-wide attribute and element tables once. Setters find their checks
 * in that element table by fixed index, so the order of its entries and the setters must stay
 * matched. Dates are updated in place, the SubTotDTE collection is filled through its getter, and
 * clone copies every value onto a freshly initialized instance.
 */
package TelraNia.SiiDte;

import TelraNia.EnvioDTE_v10Lib.Registration;

public class Caratula extends com.daltenex.ltxmllib12.XmlGeneratedClass
{
  /**
   * The default constructor uses the element name Caratula; the other constructor lets the same
   * content carry a different local name.
   */
  public Caratula()
  {
    setElementName("Caratula");

    init();
  }

  public Caratula(String localName)
  {
    setElementName(localName);

    init();
  }

  protected void init()
  {
    try
    {
      Registration.iRegistrationIndicator = 0;

      // The version starts as the decimal parsed from "1.0"; setVersion compares against this
      // value, so changing this literal changes the only value that setter accepts.
      _version = com.daltenex.ltxmllib12.Conversions.convertDecimalFromString("1.0", com.daltenex.ltxmllib12.WhitespaceRule.Collapse);
      _rutEmisor = "";
      _rutEnvia = "";
      _rutReceptor = "";
      // Each DateTime is created empty with its kind fixed here, date for FchResol and dateTime
      // for TmstFirmaEnv; the setters keep this kind when they copy a new value in, so it is
      // decided only at this point.
      _fchResol = new com.daltenex.ltxmllib12.DateTime(com.daltenex.ltxmllib12.DateTimeType.date);
      _nroResol = java.math.BigInteger.ZERO;
      _tmstFirmaEnv = new com.daltenex.ltxmllib12.DateTime(com.daltenex.ltxmllib12.DateTimeType.dateTime);
      // Each instance gets its own new, empty SubTotDTE collection, which clone relies on so that
      // a copy does not share the list with its source.
      _subTotDTE = new SubTotDTECol("SubTotDTE", "http://www.sii.cl/SiiDte", 1, 20);

      // Ensure _attributeInfo and _elementInfo are initialized
		getClassAttributeInfo();
		getClassElementInfo();
    }
    catch(com.daltenex.ltxmllib12.exceptions.LtException ltex)
    {
      // Any failure while setting defaults or building the tables is printed and turned into an
      // InternalError, so a constructor throws rather than returning a half-initialized object.
      ltex.printStackTrace();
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
      // super.clone gives a shallow copy that still points at this object's DateTime and
      // collection objects; init then replaces them with fresh defaults before the values are
      // copied back, so editing the clone's dates or SubTotDTE list leaves the original untouched.
      Caratula newObject = (Caratula)super.clone();

      newObject.init();

      // Now actually copy the field data, the init() will have initialized everything so we need ot set it to something else
      newObject._version = new java.math.BigDecimal(_version.toString());
      // BigDecimal and BigInteger values are rebuilt from their string form, while the strings are
      // shared because they cannot change.
      newObject._rutEmisor = _rutEmisor;
      newObject._rutEnvia = _rutEnvia;
      newObject._rutReceptor = _rutReceptor;
      newObject._fchResol = (com.daltenex.ltxmllib12.DateTime)_fchResol.clone();
      newObject._nroResol = new java.math.BigInteger(_nroResol.toString());
      newObject._tmstFirmaEnv = (com.daltenex.ltxmllib12.DateTime)_tmstFirmaEnv.clone();
      // Each SubTotDTE item is cloned in order and appended; a source holding 3 items yields a
      // clone whose collection holds 3 new item objects.
      for(int i=0; i<_subTotDTE.count(); i++)
        newObject._subTotDTE.add((SubTotDTE)_subTotDTE.getItem(i).clone());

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

  public java.math.BigDecimal getVersion() throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    return _version;
  }

  public void setVersion(java.math.BigDecimal value) throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    // Now we test if the new value is the same as the existing
    if(com.daltenex.ltxmllib12.Conversions.convertDecimalToString(value).equals(com.daltenex.ltxmllib12.Conversions.convertDecimalToString(_version)) == false)
      throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property version is marked as readonly, can only contain the value '1.0'");
  }

  public String getRutEmisor() throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    return _rutEmisor;
  }

  public void setRutEmisor(String value) throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    // The value passes the Preserve whitespace step and then the check of element entry 0, whose
    // pattern wants digits, a hyphen and one digit or K; if the check throws, the field keeps its
    // old value. For example 12345678-K matches the pattern and 12345678K does not.
    value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);

    _elementInfo[0].checkRestriction(value);

    // All the validation has been done so set the internal data
    _rutEmisor = value;
  }

  public String getRutEnvia() throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    return _rutEnvia;
  }

  public void setRutEnvia(String value) throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    // Same steps as setRutEmisor, checked against element entry 1.
    value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);

    _elementInfo[1].checkRestriction(value);

    // All the validation has been done so set the internal data
    _rutEnvia = value;
  }

  public String getRutReceptor() throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    return _rutReceptor;
  }

  public void setRutReceptor(String value) throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    // Same steps as setRutEmisor, checked against element entry 2.
    value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);

    _elementInfo[2].checkRestriction(value);

    // All the validation has been done so set the internal data
    _rutReceptor = value;
  }

  /**
   * Returns the internal DateTime itself, so changes made on it alter this object without passing
   * through setFchResol and its check.
   */
  public com.daltenex.ltxmllib12.DateTime getFchResol() throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    return _fchResol;
  }

  public void setFchResol(com.daltenex.ltxmllib12.DateTime value) throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    _elementInfo[3].checkRestriction(value);

    // All the validation has been done so set the internal data
    _fchResol.setDateTime(value, _fchResol.getType());
  }

  public java.math.BigInteger getNroResol() throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    return _nroResol;
  }

  public void setNroResol(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    // Once element entry 4 accepts it, the BigInteger is stored as given.
    _elementInfo[4].checkRestriction(value);

    // All the validation has been done so set the internal data
    _nroResol = value;
  }

  public com.daltenex.ltxmllib12.DateTime getTmstFirmaEnv() throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    return _tmstFirmaEnv;
  }

  public void setTmstFirmaEnv(com.daltenex.ltxmllib12.DateTime value) throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    _elementInfo[5].checkRestriction(value);

    // All the validation has been done so set the internal data
    _tmstFirmaEnv.setDateTime(value, _tmstFirmaEnv.getType());
  }

  /**
   * There is no setter; callers add or remove items on the returned collection, the same object
   * that clone walks.
   */
  public SubTotDTECol getSubTotDTE()
  {
    return _subTotDTE;
  }

  public String getNamespace()
  {
    return "http://www.sii.cl/SiiDte";
  }

  public com.daltenex.ltxmllib12.XmlObjectBase getBase()
  {
    return this;
  }

  /**
   * Per-instance values; init gives each a non-null default.
   */
  protected java.math.BigDecimal _version;
  protected String _rutEmisor;
  protected String _rutEnvia;
  protected String _rutReceptor;
  protected com.daltenex.ltxmllib12.DateTime _fchResol;
  protected java.math.BigInteger _nroResol;
  protected com.daltenex.ltxmllib12.DateTime _tmstFirmaEnv;
  protected SubTotDTECol _subTotDTE;

  protected void onEvent(com.daltenex.ltxmllib12.XmlObjectBase msgSource, int msgType, Object data) throws com.daltenex.ltxmllib12.exceptions.LtInvalidStateException
  {
  }

  protected com.daltenex.ltxmllib12.AttributeInfo[] getClassAttributeInfo() throws Exception
  {
    // Built once and kept in a static field, so every instance shares the same table; its single
    // entry ties the version attribute to getVersion and setVersion with Collapse whitespace.
    if(_attributeInfo == null)
    {
      _attributeInfo = new com.daltenex.ltxmllib12.AttributeInfo[1];
      _attributeInfo[0] = new com.daltenex.ltxmllib12.AttributeInfoPrimitive("version", "", findGetterMethod("TelraNia.SiiDte.Caratula", "getVersion"), findSetterMethod("TelraNia.SiiDte.Caratula", "setVersion", "java.math.BigDecimal"), com.daltenex.ltxmllib12.ConversionType.type_Decimal, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1"), null);
    }

    return _attributeInfo;
  }

  protected com.daltenex.ltxmllib12.ElementInfo[] getClassElementInfo() throws Exception
  {
    if(_elementInfo == null)
    {
      // Seven entries; entries 0 to 5 are the indexes the setters use for their checks, so
      // inserting or reordering entries must be matched in those setters. Accessors are looked up
      // by class and method name, so renaming either breaks the lookup.
      _elementInfo = new com.daltenex.ltxmllib12.ElementInfo[7];
      _elementInfo[0] = new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd("RutEmisor", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Caratula", "getRutEmisor"), findSetterMethod("TelraNia.SiiDte.Caratula", "setRutEmisor", "java.lang.String"), null, null, com.daltenex.ltxmllib12.ConversionType.type_String, null, com.daltenex.ltxmllib12.WhitespaceRule.Preserve, new com.daltenex.ltxmllib12.PrimitiveRestrictions("[0-9]+-([0-9]|K)", "3", "10", "", "", "", "", "-1"));
      _elementInfo[1] = new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd("RutEnvia", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Caratula", "getRutEnvia"), findSetterMethod("TelraNia.SiiDte.Caratula", "setRutEnvia", "java.lang.String"), null, null, com.daltenex.ltxmllib12.ConversionType.type_String, null, com.daltenex.ltxmllib12.WhitespaceRule.Preserve, new com.daltenex.ltxmllib12.PrimitiveRestrictions("[0-9]+-([0-9]|K)", "3", "10", "", "", "", "", "-1"));
      _elementInfo[2] = new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd("RutReceptor", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Caratula", "getRutReceptor"), findSetterMethod("TelraNia.SiiDte.Caratula", "setRutReceptor", "java.lang.String"), null, null, com.daltenex.ltxmllib12.ConversionType.type_String, null, com.daltenex.ltxmllib12.WhitespaceRule.Preserve, new com.daltenex.ltxmllib12.PrimitiveRestrictions("[0-9]+-([0-9]|K)", "3", "10", "", "", "", "", "-1"));
      // FchResol and TmstFirmaEnv each get a fixed lower and upper bound of their own kind, and
      // they use Collapse whitespace, unlike the RUT strings, which use Preserve.
      _elementInfo[3] = new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd("FchResol", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Caratula", "getFchResol"), findSetterMethod("TelraNia.SiiDte.Caratula", "setFchResol", "com.daltenex.ltxmllib12.DateTime"), null, null, com.daltenex.ltxmllib12.ConversionType.type_Date, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "2000-01-01", "2050-12-31", "", "", "-1"));
      _elementInfo[4] = new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd("NroResol", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Caratula", "getNroResol"), findSetterMethod("TelraNia.SiiDte.Caratula", "setNroResol", "java.math.BigInteger"), null, null, com.daltenex.ltxmllib12.ConversionType.type_Integer, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "0", "", "", "", "-1"));
      _elementInfo[5] = new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd("TmstFirmaEnv", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Caratula", "getTmstFirmaEnv"), findSetterMethod("TelraNia.SiiDte.Caratula", "setTmstFirmaEnv", "com.daltenex.ltxmllib12.DateTime"), null, null, com.daltenex.ltxmllib12.ConversionType.type_DateTime, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "2000-01-01T00:00:00", "2050-12-31T23:59:59", "", "", "-1"));
      // SubTotDTE is registered with only its getter, matching the absence of a setter, because
      // the collection is filled in place.
      _elementInfo[6] = new com.daltenex.ltxmllib12.data.ElementInfoSeqClsCol("SubTotDTE", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Caratula", "getSubTotDTE"), com.daltenex.ltxmllib12.XmlElementType.Element);
    }

    return _elementInfo;
  }

  protected com.daltenex.ltxmllib12.ParentElementInfo getClassInfo() throws Exception
  {
    // Cached in a static field like the tables above; it describes a sequence element named
    // Caratula.
    if(_parentElementInfo == null)
    {
      _parentElementInfo = new com.daltenex.ltxmllib12.ParentElementInfo(com.daltenex.ltxmllib12.XmlElementGroupType.Sequence, com.daltenex.ltxmllib12.XmlElementType.Element, "Caratula", "http://www.sii.cl/SiiDte", true, false, null, null, com.daltenex.ltxmllib12.ConversionType.type_None, null, false);
    }

    return _parentElementInfo;
  }

  private static com.daltenex.ltxmllib12.ParentElementInfo _parentElementInfo = null;
  private static com.daltenex.ltxmllib12.ElementInfo[] _elementInfo = null;
  private static com.daltenex.ltxmllib12.AttributeInfo[] _attributeInfo = null;
}
