/*
 * Holds one Retenedor element: a mandatory IndAgente enumeration followed by three optional
 * integer amounts. Each amount has a validity flag that marks whether the element is present. init
 * sets defaults and builds the static metadata tables once; the XML layer then reaches the getters
 * and setters by name through those tables. Setters check values against the restriction stored at
 * the matching _elementInfo position, so the order of entries in getClassElementInfo must stay in
 * step with the indices the setters use.
 */
package TelraNia.SiiDte;

public class Retenedor extends com.daltenex.ltxmllib12.XmlGeneratedClass
{
  protected TelraNia.SiiDte.Retenedor_IndAgente _indAgente;

  /**
   * While the flag is false the amount counts as absent: the getter throws, and
   * isValidMntBaseFaena, which the metadata entry for this element refers to, returns false.
   */
  protected boolean _isValidMntBaseFaena;
  protected java.math.BigInteger _mntBaseFaena;

  protected boolean _isValidMntMargComer;
  protected java.math.BigInteger _mntMargComer;

  protected boolean _isValidPrcConsFinal;
  protected java.math.BigInteger _prcConsFinal;

  public Retenedor()
  {
    setElementName("Retenedor");
    init();
  }

  public Retenedor(java.lang.String elementName)
  {
    setElementName(elementName);
    init();
  }

  protected void init()
  {
    try
    {
      TelraNia.EnvioDTE_v10Lib.Registration.iRegistrationIndicator = 0;
      // Defaults: IndAgente holds R, so the mandatory element always has a value, and each amount
      // is zero with its flag cleared, meaning absent.
      _indAgente = TelraNia.SiiDte.Retenedor_IndAgente.R;
      _mntBaseFaena = java.math.BigInteger.ZERO;
      _isValidMntBaseFaena = false;
      _mntMargComer = java.math.BigInteger.ZERO;
      _isValidMntMargComer = false;
      _prcConsFinal = java.math.BigInteger.ZERO;
      _isValidPrcConsFinal = false;

      // Building the static tables here makes sure _elementInfo exists before any setter indexes
      // into it. Any failure is turned into an InternalError.
      getClassAttributeInfo();
      getClassElementInfo();
    }
    catch(com.daltenex.ltxmllib12.exceptions.LtException e)
    {
      e.printStackTrace();
      throw new java.lang.InternalError();
    }
    catch(java.lang.Exception ex)
    {
      ex.printStackTrace();
      throw new java.lang.InternalError();
    }
  }

  public java.lang.Object clone() throws CloneNotSupportedException
  {
    try
    {
      if (false)
      {
        throw (com.daltenex.ltxmllib12.exceptions.LtException) null;
      }
      Retenedor newObject = (Retenedor)super.clone();
      // init runs on the copy first to reset every field to its default, and then the source's
      // values are copied over it.
      newObject.init();
      // Enumeration instances are single shared objects, so copying the reference is enough.
      newObject._indAgente = _indAgente;
      if (_isValidMntBaseFaena)
      {
        // A valid amount is rebuilt from its decimal text. An invalid one keeps the zero that init
        // set.
        newObject._mntBaseFaena = new java.math.BigInteger(_mntBaseFaena.toString());
      }
      newObject._isValidMntBaseFaena = _isValidMntBaseFaena;
      if (_isValidMntMargComer)
      {
        newObject._mntMargComer = new java.math.BigInteger(_mntMargComer.toString());
      }
      newObject._isValidMntMargComer = _isValidMntMargComer;
      if (_isValidPrcConsFinal)
      {
        newObject._prcConsFinal = new java.math.BigInteger(_prcConsFinal.toString());
      }
      newObject._isValidPrcConsFinal = _isValidPrcConsFinal;
      return newObject;
    }
    catch(CloneNotSupportedException e)
    {
      e.printStackTrace();
      throw new java.lang.InternalError();
    }
    catch(com.daltenex.ltxmllib12.exceptions.LtException e)
    {
      e.printStackTrace();
      throw new java.lang.InternalError();
    }
  }

  public java.lang.String getTargetNamespace()
  {
    return "http://www.sii.cl/SiiDte";
  }

  public TelraNia.SiiDte.Retenedor_IndAgente getIndAgente()
  {
    return _indAgente;
  }

  public void setIndAgente(TelraNia.SiiDte.Retenedor_IndAgente value)
  {
    _indAgente = value;
  }

  public java.math.BigInteger getMntBaseFaena() throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    if (!_isValidMntBaseFaena)
    {
      throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property MntBaseFaena is not valid. Set MntBaseFaenaValid = true");
    }
    return _mntBaseFaena;
  }

  public void setMntBaseFaena(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    // Index 1 is the MntBaseFaena entry in getClassElementInfo. A value that fails its restriction
    // throws before the flag or the field changes.
    _elementInfo[1].checkRestriction(value);
    _isValidMntBaseFaena = true;
    _mntBaseFaena = value;
  }

  public boolean isValidMntBaseFaena()
  {
    return _isValidMntBaseFaena;
  }

  public void setValidMntBaseFaena(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    // Only a real change does anything. Switching on gives zero and true. Switching off from, say,
    // 500 resets the value to 0 and then clears the flag that setMntBaseFaena had just set.
    // Passing the current state keeps the stored amount.
    if (value != _isValidMntBaseFaena)
    {
      setMntBaseFaena(java.math.BigInteger.ZERO);
      _isValidMntBaseFaena = value;
    }
  }

  public java.math.BigInteger getMntMargComer() throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    if (!_isValidMntMargComer)
    {
      throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property MntMargComer is not valid. Set MntMargComerValid = true");
    }
    return _mntMargComer;
  }

  public void setMntMargComer(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    // Index 2 is the MntMargComer entry; the check comes before the flag and the value are stored.
    _elementInfo[2].checkRestriction(value);
    _isValidMntMargComer = true;
    _mntMargComer = value;
  }

  public boolean isValidMntMargComer()
  {
    return _isValidMntMargComer;
  }

  public void setValidMntMargComer(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    // Same rules as setValidMntBaseFaena: toggling resets the amount to zero, and repeating the
    // current state leaves it alone.
    if (value != _isValidMntMargComer)
    {
      setMntMargComer(java.math.BigInteger.ZERO);
      _isValidMntMargComer = value;
    }
  }

  public java.math.BigInteger getPrcConsFinal() throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    if (!_isValidPrcConsFinal)
    {
      throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property PrcConsFinal is not valid. Set PrcConsFinalValid = true");
    }
    return _prcConsFinal;
  }

  public void setPrcConsFinal(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    // Index 3 is the PrcConsFinal entry in the element table.
    _elementInfo[3].checkRestriction(value);
    _isValidPrcConsFinal = true;
    _prcConsFinal = value;
  }

  public boolean isValidPrcConsFinal()
  {
    return _isValidPrcConsFinal;
  }

  public void setValidPrcConsFinal(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    // Toggling resets the amount to zero through setPrcConsFinal, which also checks zero against
    // the restriction, before the flag takes the requested value.
    if (value != _isValidPrcConsFinal)
    {
      setPrcConsFinal(java.math.BigInteger.ZERO);
      _isValidPrcConsFinal = value;
    }
  }

  public String getNamespace()
  {
    return "http://www.sii.cl/SiiDte";
  }

  public com.daltenex.ltxmllib12.XmlObjectBase getBase()
  {
    return this;
  }

  protected void onEvent(com.daltenex.ltxmllib12.XmlObjectBase msgSource, int msgType, java.lang.Object data) throws com.daltenex.ltxmllib12.exceptions.LtInvalidStateException
  {
  }

  //******************************************************
  //* XmlGeneratedClass methods
  //******************************************************
  private static com.daltenex.ltxmllib12.ParentElementInfo _parentElementInfo = null;
  /**
   * These tables are static, built lazily on the first init and shared by every Retenedor
   * instance.
   */
  private static com.daltenex.ltxmllib12.ElementInfo[] _elementInfo = null;
  private static com.daltenex.ltxmllib12.AttributeInfo[] _attributeInfo = null;

  protected com.daltenex.ltxmllib12.ParentElementInfo getClassInfo() throws java.lang.Exception
  {
    if (_parentElementInfo == null)
    {
      // Describes Retenedor itself as a sequence element; it is built once and reused.
      _parentElementInfo = new com.daltenex.ltxmllib12.ParentElementInfo(
        com.daltenex.ltxmllib12.XmlElementGroupType.Sequence,
        com.daltenex.ltxmllib12.XmlElementType.Element,
        "Retenedor",
        "http://www.sii.cl/SiiDte",
        true,
        false,
        null,
        null,
        com.daltenex.ltxmllib12.ConversionType.type_None,
        null,
        false
      );
    }
    return _parentElementInfo;
  }

  protected com.daltenex.ltxmllib12.ElementInfo[] getClassElementInfo() throws java.lang.Exception
  {
    if (_elementInfo == null)
    {
      // Entry order is the element sequence order and also the index each setter uses: 0
      // IndAgente, 1 MntBaseFaena, 2 MntMargComer, 3 PrcConsFinal. Getters and setters are located
      // by name strings, so renaming a method needs the matching string changed here. IndAgente is
      // mandatory and converted through Retenedor_IndAgente.fromString; the three amounts are
      // optional integer elements with whitespace collapsed, each tied to its isValid getter.
      _elementInfo = new com.daltenex.ltxmllib12.ElementInfo[] 
      {
        new com.daltenex.ltxmllib12.data.ElementInfoSeqEnumMnd(
          "IndAgente",
          "http://www.sii.cl/SiiDte",
          findGetterMethod("TelraNia.SiiDte.Retenedor", "getIndAgente"),
          findSetterMethod("TelraNia.SiiDte.Retenedor", "setIndAgente", "TelraNia.SiiDte.Retenedor_IndAgente"),
         null,
         null,
        getEnumFromString("TelraNia.SiiDte.Retenedor_IndAgente")),
        new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt(
          "MntBaseFaena",
          "http://www.sii.cl/SiiDte",
          findGetterMethod("TelraNia.SiiDte.Retenedor", "getMntBaseFaena"),
          findSetterMethod("TelraNia.SiiDte.Retenedor", "setMntBaseFaena", "java.math.BigInteger"),
          findGetterMethod("TelraNia.SiiDte.Retenedor", "isValidMntBaseFaena"),
          null,
          null,
          com.daltenex.ltxmllib12.ConversionType.type_Integer,
          null,
          com.daltenex.ltxmllib12.WhitespaceRule.Collapse,
          new com.daltenex.ltxmllib12.PrimitiveRestrictions("","-1","-1","0","","","","-1")
        ),
        new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt(
          "MntMargComer",
          "http://www.sii.cl/SiiDte",
          findGetterMethod("TelraNia.SiiDte.Retenedor", "getMntMargComer"),
          findSetterMethod("TelraNia.SiiDte.Retenedor", "setMntMargComer", "java.math.BigInteger"),
          findGetterMethod("TelraNia.SiiDte.Retenedor", "isValidMntMargComer"),
          null,
          null,
          com.daltenex.ltxmllib12.ConversionType.type_Integer,
          null,
          com.daltenex.ltxmllib12.WhitespaceRule.Collapse,
          new com.daltenex.ltxmllib12.PrimitiveRestrictions("","-1","-1","0","","","","-1")
        ),
        new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt(
          "PrcConsFinal",
          "http://www.sii.cl/SiiDte",
          findGetterMethod("TelraNia.SiiDte.Retenedor", "getPrcConsFinal"),
          findSetterMethod("TelraNia.SiiDte.Retenedor", "setPrcConsFinal", "java.math.BigInteger"),
          findGetterMethod("TelraNia.SiiDte.Retenedor", "isValidPrcConsFinal"),
          null,
          null,
          com.daltenex.ltxmllib12.ConversionType.type_Integer,
          null,
          com.daltenex.ltxmllib12.WhitespaceRule.Collapse,
          new com.daltenex.ltxmllib12.PrimitiveRestrictions("","-1","-1","0","","","","-1")
        )
      };
    }
    return _elementInfo;
  }

  protected com.daltenex.ltxmllib12.AttributeInfo[] getClassAttributeInfo() throws java.lang.Exception
  {
    if (_attributeInfo == null)
    {
      // No attributes are declared for this element.
      _attributeInfo = new com.daltenex.ltxmllib12.AttributeInfo[] 
      {
      };
    }
    return _attributeInfo;
  }
}
