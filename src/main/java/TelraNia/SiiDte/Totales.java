package TelraNia.SiiDte;

public class Totales extends com.daltenex.ltxmllib12.XmlGeneratedClass  {

  /**
   * Each optional value is paired with a valid flag. The flag, not the value, decides whether the
   * getter answers and whether the element is written, so the value stays at zero whenever the
   * flag is false.
   */
  protected boolean _isValidMntNeto = false;
  protected java.math.BigInteger _mntNeto;
  protected boolean _isValidMntExe = false;
  protected java.math.BigInteger _mntExe;
  protected boolean _isValidMntBase = false;
  protected java.math.BigInteger _mntBase;
  protected boolean _isValidMntMargenCom = false;
  protected java.math.BigInteger _mntMargenCom;
  protected boolean _isValidTasaIVA = false;
  protected java.math.BigDecimal _tasaIVA;
  protected boolean _isValidIVA = false;
  protected java.math.BigInteger _iVA;
  protected boolean _isValidIVAProp = false;
  protected java.math.BigInteger _iVAProp;
  protected boolean _isValidIVATerc = false;
  protected java.math.BigInteger _iVATerc;
  /**
   * A collection rather than a flagged value: an empty collection means no ImptoReten elements.
   */
  protected TelraNia.SiiDte.ImptoRetenCol _imptoReten;
  protected boolean _isValidIVANoRet = false;
  protected java.math.BigInteger _iVANoRet;
  protected boolean _isValidCredEC = false;
  protected java.math.BigInteger _credEC;
  protected boolean _isValidGrntDep = false;
  protected java.math.BigInteger _grntDep;
  /**
   * Null means the Comisiones element is absent. There is no separate valid flag for it.
   */
  protected TelraNia.SiiDte.ComisionesB _comisiones;
  /**
   * Has no valid flag because the element is mandatory.
   */
  protected java.math.BigInteger _mntTotal;
  protected boolean _isValidMontoNF = false;
  protected java.math.BigInteger _montoNF;
  protected boolean _isValidMontoPeriodo = false;
  protected java.math.BigInteger _montoPeriodo;
  protected boolean _isValidSaldoAnterior = false;
  protected java.math.BigInteger _saldoAnterior;
  protected boolean _isValidVlrPagar = false;
  protected java.math.BigInteger _vlrPagar;

  public Totales() {
    setElementName("Totales");
    init();
  }

  /**
   * Lets the same content be written under a different element name, for example when a parent
   * reuses this type under another tag.
   */
  public Totales(String elementName) {
    setElementName(elementName);
    init();

  }

  /**
   * Resets every field to its empty state: numbers to zero with their valid flags cleared, a fresh
   * empty ImptoReten collection, and no Comisiones. MntTotal has no flag and starts at zero.
   * clone() relies on this reset, so a field added here must also be handled there. Any failure,
   * including one while building the shared metadata, becomes an InternalError, so a bad metadata
   * table breaks construction rather than surfacing later.
   */
  protected void init() {
    try {

      // Turn Of Registration
      TelraNia.EnvioDTE_v10Lib.Registration.iRegistrationIndicator = 0; 
      _mntNeto = new java.math.BigInteger("0");
      _isValidMntNeto = false;
      _mntExe = new java.math.BigInteger("0");
      _isValidMntExe = false;
      _mntBase = new java.math.BigInteger("0");
      _isValidMntBase = false;
      _mntMargenCom = new java.math.BigInteger("0");
      _isValidMntMargenCom = false;
      _tasaIVA = new java.math.BigDecimal(0);
      _isValidTasaIVA = false;
      _iVA = new java.math.BigInteger("0");
      _isValidIVA = false;
      _iVAProp = new java.math.BigInteger("0");
      _isValidIVAProp = false;
      _iVATerc = new java.math.BigInteger("0");
      _isValidIVATerc = false;
      _imptoReten = new TelraNia.SiiDte.ImptoRetenCol("ImptoReten", "http://www.sii.cl/SiiDte", 0, 20);
      _iVANoRet = new java.math.BigInteger("0");
      _isValidIVANoRet = false;
      _credEC = new java.math.BigInteger("0");
      _isValidCredEC = false;
      _grntDep = new java.math.BigInteger("0");
      _isValidGrntDep = false;
      _comisiones = null;
      _mntTotal = new java.math.BigInteger("0");
      _montoNF = new java.math.BigInteger("0");
      _isValidMontoNF = false;
      _montoPeriodo = new java.math.BigInteger("0");
      _isValidMontoPeriodo = false;
      _saldoAnterior = new java.math.BigInteger("0");
      _isValidSaldoAnterior = false;
      _vlrPagar = new java.math.BigInteger("0");
      _isValidVlrPagar = false;

      // Force this class to be registered
      getClassAttributeInfo();
      getClassElementInfo();
    }
    catch (com.daltenex.ltxmllib12.exceptions.LtException exp) {
      exp.printStackTrace();
      throw new java.lang.InternalError();
    }
    catch (java.lang.Exception ex) {
      ex.printStackTrace();
      throw new java.lang.InternalError();
    }
  }

  /**
   * Deep copy. super.clone() copies only references, so init() runs first to give the copy its own
   * collection and zeroed fields. After that, only properties whose flag is set get their value
   * copied. A property that is not valid in the source stays at zero in the copy with its flag
   * false, which matches a freshly constructed object.
   */
  public Object clone() throws CloneNotSupportedException {
    try {

      //  SiiDte.Totales
      Totales newObject = (Totales)super.clone();
      // Without this reset, the copy would share _imptoReten with the source, and the items added
      // below would be appended to the source's own collection.
      newObject.init();


      // Only clone a property if its configured as =Valid
      if (this._isValidMntNeto) {
        // BigInteger and BigDecimal are rebuilt from their string form, so the copy holds a
        // numerically equal value in a separate instance. For example, a source value of 1190
        // yields a new BigInteger 1190.
        newObject._mntNeto = new java.math.BigInteger(this._mntNeto.toString());
      }

      newObject._isValidMntNeto = this._isValidMntNeto;
      
      // Only clone a property if its configured as =Valid
      if (this._isValidMntExe) {
        newObject._mntExe = new java.math.BigInteger(this._mntExe.toString());
      }

      newObject._isValidMntExe = this._isValidMntExe;
      
      // Only clone a property if its configured as =Valid
      if (this._isValidMntBase) {
        newObject._mntBase = new java.math.BigInteger(this._mntBase.toString());
      }

      newObject._isValidMntBase = this._isValidMntBase;
      
      // Only clone a property if its configured as =Valid
      if (this._isValidMntMargenCom) {
        newObject._mntMargenCom = new java.math.BigInteger(this._mntMargenCom.toString());
      }

      newObject._isValidMntMargenCom = this._isValidMntMargenCom;
      
      // Only clone a property if its configured as =Valid
      if (this._isValidTasaIVA) {
        newObject._tasaIVA = new java.math.BigDecimal(this._tasaIVA.toString());
      }

      newObject._isValidTasaIVA = this._isValidTasaIVA;
      
      // Only clone a property if its configured as =Valid
      if (this._isValidIVA) {
        newObject._iVA = new java.math.BigInteger(this._iVA.toString());
      }

      newObject._isValidIVA = this._isValidIVA;
      
      // Only clone a property if its configured as =Valid
      if (this._isValidIVAProp) {
        newObject._iVAProp = new java.math.BigInteger(this._iVAProp.toString());
      }

      newObject._isValidIVAProp = this._isValidIVAProp;
      
      // Only clone a property if its configured as =Valid
      if (this._isValidIVATerc) {
        newObject._iVATerc = new java.math.BigInteger(this._iVATerc.toString());
      }

      newObject._isValidIVATerc = this._isValidIVATerc;
      
      // Each retained-tax item is cloned and appended in order, so the copy has the same count and
      // order as the source. An empty source leaves the copy with an empty collection.
      for (int i = 0; i < this._imptoReten.count(); i++) {
        newObject._imptoReten.add((TelraNia.SiiDte.ImptoReten)this._imptoReten.getItem(i).clone());
      }

      // Only clone a property if its configured as =Valid
      if (this._isValidIVANoRet) {
        newObject._iVANoRet = new java.math.BigInteger(this._iVANoRet.toString());
      }

      newObject._isValidIVANoRet = this._isValidIVANoRet;
      
      // Only clone a property if its configured as =Valid
      if (this._isValidCredEC) {
        newObject._credEC = new java.math.BigInteger(this._credEC.toString());
      }

      newObject._isValidCredEC = this._isValidCredEC;
      
      // Only clone a property if its configured as =Valid
      if (this._isValidGrntDep) {
        newObject._grntDep = new java.math.BigInteger(this._grntDep.toString());
      }

      newObject._isValidGrntDep = this._isValidGrntDep;
      
      // The null check keeps an absent Comisiones absent in the copy. A present one is deep cloned
      // rather than shared.
      newObject._comisiones = null;
      if (this._comisiones !=null ) {
        newObject._comisiones = (TelraNia.SiiDte.ComisionesB)this._comisiones.clone();
      }

      // MntTotal is mandatory and has no valid flag, so it is always copied, whatever value it
      // holds.
      newObject._mntTotal = new java.math.BigInteger(this._mntTotal.toString());
      
      // Only clone a property if its configured as =Valid
      if (this._isValidMontoNF) {
        newObject._montoNF = new java.math.BigInteger(this._montoNF.toString());
      }

      newObject._isValidMontoNF = this._isValidMontoNF;
      
      // Only clone a property if its configured as =Valid
      if (this._isValidMontoPeriodo) {
        newObject._montoPeriodo = new java.math.BigInteger(this._montoPeriodo.toString());
      }

      newObject._isValidMontoPeriodo = this._isValidMontoPeriodo;
      
      // Only clone a property if its configured as =Valid
      if (this._isValidSaldoAnterior) {
        newObject._saldoAnterior = new java.math.BigInteger(this._saldoAnterior.toString());
      }

      newObject._isValidSaldoAnterior = this._isValidSaldoAnterior;
      
      // Only clone a property if its configured as =Valid
      if (this._isValidVlrPagar) {
        newObject._vlrPagar = new java.math.BigInteger(this._vlrPagar.toString());
      }

      newObject._isValidVlrPagar = this._isValidVlrPagar;


      return newObject;
    }
    catch (final java.lang.CloneNotSupportedException exp) {

      //   This should never happen
      exp.printStackTrace();
      throw new java.lang.InternalError();
    }
    catch (final com.daltenex.ltxmllib12.exceptions.LtException exp) {

      //   This should never happen
      exp.printStackTrace();
      throw new java.lang.InternalError();
    }
  }

  public String getTargetNamespace() {
    return "http://www.sii.cl/SiiDte";
  }

  /**
   * Throws instead of returning the zero placeholder while the property is not valid, so callers
   * cannot mistake "absent" for an amount of 0. The same rule holds for every optional numeric
   * property here.
   */
  public java.math.BigInteger getMntNeto() throws com.daltenex.ltxmllib12.exceptions.LtException {
    if (!_isValidMntNeto) {
      throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property MntNeto is not valid. Set MntNetoValid = true");
    }

    return _mntNeto;
  }

  /**
   * The restriction is checked before the flag or the value changes. A value that fails the check
   * throws and leaves the previous value and flag untouched. For example, with MinVal 0, passing
   * -5 throws while the old amount stays in place. A value that passes also marks the property
   * valid, so no separate setValid(true) call is needed.
   */
  public void setMntNeto(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    _elementInfo[0].checkRestriction(value);
    _isValidMntNeto = true;
    _mntNeto = value;
  }

  /**
   * Indicates whether this property is valid and can be retrieved
   */
  public boolean isValidMntNeto() {
    return _isValidMntNeto;
  }

  /**
   * Resets the value of this property to zero and sets whether it is valid
   */
  public void setValidMntNeto(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    if (value != _isValidMntNeto) {
      setMntNeto(new java.math.BigInteger("0"));
      _isValidMntNeto = value;
    }
  }

  public java.math.BigInteger getMntExe() throws com.daltenex.ltxmllib12.exceptions.LtException {
    if (!_isValidMntExe) {
      throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property MntExe is not valid. Set MntExeValid = true");
    }

    return _mntExe;
  }

  public void setMntExe(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    _elementInfo[1].checkRestriction(value);
    _isValidMntExe = true;
    _mntExe = value;
  }

  /**
   * Indicates whether this property is valid and can be retrieved
   */
  public boolean isValidMntExe() {
    return _isValidMntExe;
  }

  /**
   * Resets the value of this property to zero and sets whether it is valid
   */
  public void setValidMntExe(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    if (value != _isValidMntExe) {
      setMntExe(new java.math.BigInteger("0"));
      _isValidMntExe = value;
    }
  }

  public java.math.BigInteger getMntBase() throws com.daltenex.ltxmllib12.exceptions.LtException {
    if (!_isValidMntBase) {
      throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property MntBase is not valid. Set MntBaseValid = true");
    }

    return _mntBase;
  }

  public void setMntBase(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    _elementInfo[2].checkRestriction(value);
    _isValidMntBase = true;
    _mntBase = value;
  }

  /**
   * Indicates whether this property is valid and can be retrieved
   */
  public boolean isValidMntBase() {
    return _isValidMntBase;
  }

  /**
   * Resets the value of this property to zero and sets whether it is valid
   */
  public void setValidMntBase(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    if (value != _isValidMntBase) {
      setMntBase(new java.math.BigInteger("0"));
      _isValidMntBase = value;
    }
  }

  public java.math.BigInteger getMntMargenCom() throws com.daltenex.ltxmllib12.exceptions.LtException {
    if (!_isValidMntMargenCom) {
      throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property MntMargenCom is not valid. Set MntMargenComValid = true");
    }

    return _mntMargenCom;
  }

  public void setMntMargenCom(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    _elementInfo[3].checkRestriction(value);
    _isValidMntMargenCom = true;
    _mntMargenCom = value;
  }

  /**
   * Indicates whether this property is valid and can be retrieved
   */
  public boolean isValidMntMargenCom() {
    return _isValidMntMargenCom;
  }

  /**
   * Resets the value of this property to zero and sets whether it is valid
   */
  public void setValidMntMargenCom(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    if (value != _isValidMntMargenCom) {
      setMntMargenCom(new java.math.BigInteger("0"));
      _isValidMntMargenCom = value;
    }
  }

  public java.math.BigDecimal getTasaIVA() throws com.daltenex.ltxmllib12.exceptions.LtException {
    if (!_isValidTasaIVA) {
      throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property TasaIVA is not valid. Set TasaIVAValid = true");
    }

    return _tasaIVA;
  }

  /**
   * Checked against the TasaIVA restriction: a decimal between 0.01 and 999.99. For example, 19.00
   * passes and 0 is rejected.
   */
  public void setTasaIVA(java.math.BigDecimal value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    _elementInfo[4].checkRestriction(value);
    _isValidTasaIVA = true;
    _tasaIVA = value;
  }

  /**
   * Indicates whether this property is valid and can be retrieved
   */
  public boolean isValidTasaIVA() {
    return _isValidTasaIVA;
  }

  /**
   * Resets the value of this property to zero and sets whether it is valid
   */
  public void setValidTasaIVA(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    if (value != _isValidTasaIVA) {
      _tasaIVA = new java.math.BigDecimal(0);
      _isValidTasaIVA = value;
    }
  }

  public java.math.BigInteger getIVA() throws com.daltenex.ltxmllib12.exceptions.LtException {
    if (!_isValidIVA) {
      throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property IVA is not valid. Set IVAValid = true");
    }

    return _iVA;
  }

  public void setIVA(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    _elementInfo[5].checkRestriction(value);
    _isValidIVA = true;
    _iVA = value;
  }

  /**
   * Indicates whether this property is valid and can be retrieved
   */
  public boolean isValidIVA() {
    return _isValidIVA;
  }

  /**
   * Resets the value of this property to zero and sets whether it is valid
   */
  public void setValidIVA(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    if (value != _isValidIVA) {
      setIVA(new java.math.BigInteger("0"));
      _isValidIVA = value;
    }
  }

  public java.math.BigInteger getIVAProp() throws com.daltenex.ltxmllib12.exceptions.LtException {
    if (!_isValidIVAProp) {
      throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property IVAProp is not valid. Set IVAPropValid = true");
    }

    return _iVAProp;
  }

  public void setIVAProp(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    _elementInfo[6].checkRestriction(value);
    _isValidIVAProp = true;
    _iVAProp = value;
  }

  /**
   * Indicates whether this property is valid and can be retrieved
   */
  public boolean isValidIVAProp() {
    return _isValidIVAProp;
  }

  /**
   * Resets the value of this property to zero and sets whether it is valid
   */
  public void setValidIVAProp(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    if (value != _isValidIVAProp) {
      setIVAProp(new java.math.BigInteger("0"));
      _isValidIVAProp = value;
    }
  }

  public java.math.BigInteger getIVATerc() throws com.daltenex.ltxmllib12.exceptions.LtException {
    if (!_isValidIVATerc) {
      throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property IVATerc is not valid. Set IVATercValid = true");
    }

    return _iVATerc;
  }

  public void setIVATerc(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    _elementInfo[7].checkRestriction(value);
    _isValidIVATerc = true;
    _iVATerc = value;
  }

  /**
   * Indicates whether this property is valid and can be retrieved
   */
  public boolean isValidIVATerc() {
    return _isValidIVATerc;
  }

  /**
   * Resets the value of this property to zero and sets whether it is valid
   */
  public void setValidIVATerc(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    if (value != _isValidIVATerc) {
      setIVATerc(new java.math.BigInteger("0"));
      _isValidIVATerc = value;
    }
  }

  /**
   * Returns the live collection, not a copy. Callers add or remove retained-tax entries directly
   * on it, and it is never null after init().
   */
  public TelraNia.SiiDte.ImptoRetenCol getImptoReten() {
    return _imptoReten;
  }

  public java.math.BigInteger getIVANoRet() throws com.daltenex.ltxmllib12.exceptions.LtException {
    if (!_isValidIVANoRet) {
      throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property IVANoRet is not valid. Set IVANoRetValid = true");
    }

    return _iVANoRet;
  }

  /**
   * Uses index 9 because index 8 holds the ImptoReten collection. IVANoRet's restriction has
   * MinVal 1, so values of 1 and above pass and 0 does not.
   */
  public void setIVANoRet(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    _elementInfo[9].checkRestriction(value);
    _isValidIVANoRet = true;
    _iVANoRet = value;
  }

  /**
   * Indicates whether this property is valid and can be retrieved
   */
  public boolean isValidIVANoRet() {
    return _isValidIVANoRet;
  }

  /**
   * Resets the value of this property to zero and sets whether it is valid
   */
  public void setValidIVANoRet(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    if (value != _isValidIVANoRet) {
      _iVANoRet = new java.math.BigInteger("0");
      _isValidIVANoRet = value;
    }
  }

  public java.math.BigInteger getCredEC() throws com.daltenex.ltxmllib12.exceptions.LtException {
    if (!_isValidCredEC) {
      throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property CredEC is not valid. Set CredECValid = true");
    }

    return _credEC;
  }

  public void setCredEC(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    _elementInfo[10].checkRestriction(value);
    _isValidCredEC = true;
    _credEC = value;
  }

  /**
   * Indicates whether this property is valid and can be retrieved
   */
  public boolean isValidCredEC() {
    return _isValidCredEC;
  }

  /**
   * Resets the value of this property to zero and sets whether it is valid
   */
  public void setValidCredEC(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    if (value != _isValidCredEC) {
      setCredEC(new java.math.BigInteger("0"));
      _isValidCredEC = value;
    }
  }

  public java.math.BigInteger getGrntDep() throws com.daltenex.ltxmllib12.exceptions.LtException {
    if (!_isValidGrntDep) {
      throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property GrntDep is not valid. Set GrntDepValid = true");
    }

    return _grntDep;
  }

  public void setGrntDep(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    _elementInfo[11].checkRestriction(value);
    _isValidGrntDep = true;
    _grntDep = value;
  }

  /**
   * Indicates whether this property is valid and can be retrieved
   */
  public boolean isValidGrntDep() {
    return _isValidGrntDep;
  }

  /**
   * Resets the value of this property to zero and sets whether it is valid
   */
  public void setValidGrntDep(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    if (value != _isValidGrntDep) {
      setGrntDep(new java.math.BigInteger("0"));
      _isValidGrntDep = value;
    }
  }

  public TelraNia.SiiDte.ComisionesB getComisiones() {
    return _comisiones;
  }

  /**
   * Passing null removes Comisiones from the element. A non-null value is renamed to "Comisiones"
   * first, so it is written under this element's name whatever name it was created with. The
   * object is stored by reference, not copied.
   */
  public void setComisiones(TelraNia.SiiDte.ComisionesB value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    if (value == null) {
      _comisiones = null;
    }
    else {
      setElementName(value.getBase(), "Comisiones");
      _comisiones = value;
    }
  }

  /**
   * MntTotal is the one mandatory amount in this class. There is no valid flag, the getter never
   * throws, and a never-set total reads as zero.
   */
  public java.math.BigInteger getMntTotal() throws com.daltenex.ltxmllib12.exceptions.LtException {
    return _mntTotal;
  }

  /**
   * Only the restriction at index 13 applies (MinVal 0). There is no valid flag to set, because
   * the element is always present.
   */
  public void setMntTotal(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    _elementInfo[13].checkRestriction(value);
    _mntTotal = value;
  }

  public java.math.BigInteger getMontoNF() throws com.daltenex.ltxmllib12.exceptions.LtException {
    if (!_isValidMontoNF) {
      throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property MontoNF is not valid. Set MontoNFValid = true");
    }

    return _montoNF;
  }

  /**
   * The MontoNF restriction has an empty MinVal and MaxVal, so unlike the amounts above, negative
   * values are accepted here. The same holds for MontoPeriodo, SaldoAnterior and VlrPagar.
   */
  public void setMontoNF(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    _elementInfo[14].checkRestriction(value);
    _isValidMontoNF = true;
    _montoNF = value;
  }

  /**
   * Indicates whether this property is valid and can be retrieved
   */
  public boolean isValidMontoNF() {
    return _isValidMontoNF;
  }

  /**
   * Resets the value of this property to zero and sets whether it is valid
   */
  public void setValidMontoNF(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    if (value != _isValidMontoNF) {
      setMontoNF(new java.math.BigInteger("0"));
      _isValidMontoNF = value;
    }
  }

  public java.math.BigInteger getMontoPeriodo() throws com.daltenex.ltxmllib12.exceptions.LtException {
    if (!_isValidMontoPeriodo) {
      throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property MontoPeriodo is not valid. Set MontoPeriodoValid = true");
    }

    return _montoPeriodo;
  }

  public void setMontoPeriodo(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    _elementInfo[15].checkRestriction(value);
    _isValidMontoPeriodo = true;
    _montoPeriodo = value;
  }

  /**
   * Indicates whether this property is valid and can be retrieved
   */
  public boolean isValidMontoPeriodo() {
    return _isValidMontoPeriodo;
  }

  /**
   * Resets the value of this property to zero and sets whether it is valid
   */
  public void setValidMontoPeriodo(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    if (value != _isValidMontoPeriodo) {
      setMontoPeriodo(new java.math.BigInteger("0"));
      _isValidMontoPeriodo = value;
    }
  }

  public java.math.BigInteger getSaldoAnterior() throws com.daltenex.ltxmllib12.exceptions.LtException {
    if (!_isValidSaldoAnterior) {
      throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property SaldoAnterior is not valid. Set SaldoAnteriorValid = true");
    }

    return _saldoAnterior;
  }

  public void setSaldoAnterior(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    _elementInfo[16].checkRestriction(value);
    _isValidSaldoAnterior = true;
    _saldoAnterior = value;
  }

  /**
   * Indicates whether this property is valid and can be retrieved
   */
  public boolean isValidSaldoAnterior() {
    return _isValidSaldoAnterior;
  }

  /**
   * Resets the value of this property to zero and sets whether it is valid
   */
  public void setValidSaldoAnterior(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    if (value != _isValidSaldoAnterior) {
      setSaldoAnterior(new java.math.BigInteger("0"));
      _isValidSaldoAnterior = value;
    }
  }

  public java.math.BigInteger getVlrPagar() throws com.daltenex.ltxmllib12.exceptions.LtException {
    if (!_isValidVlrPagar) {
      throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property VlrPagar is not valid. Set VlrPagarValid = true");
    }

    return _vlrPagar;
  }

  public void setVlrPagar(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    _elementInfo[17].checkRestriction(value);
    _isValidVlrPagar = true;
    _vlrPagar = value;
  }

  /**
   * Indicates whether this property is valid and can be retrieved
   */
  public boolean isValidVlrPagar() {
    return _isValidVlrPagar;
  }

  /**
   * Resets the value of this property to zero and sets whether it is valid
   */
  public void setValidVlrPagar(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    if (value != _isValidVlrPagar) {
      setVlrPagar(new java.math.BigInteger("0"));
      _isValidVlrPagar = value;
    }
  }

  public String getNamespace() {
    return "http://www.sii.cl/SiiDte";
  }

  /**
   * Returns this object itself. setComisiones uses getBase on its argument to rename the element,
   * so this return value is what gets renamed.
   */
  public com.daltenex.ltxmllib12.XmlObjectBase getBase() {
    return this;
  }

  /**
   * Left empty: this class takes no action on notifications from its children.
   */
  protected void onEvent(com.daltenex.ltxmllib12.XmlObjectBase msgSource, int msgType, Object data) throws com.daltenex.ltxmllib12.exceptions.LtInvalidStateException {
  }


   private static com.daltenex.ltxmllib12.ParentElementInfo _parentElementInfo = null;
    /**
     * Built once on first use and shared by every instance, so all Totales objects validate
     * against the same table. The setters index into it by position (MntNeto is 0, VlrPagar is
     * 17), so entries must keep the element order of the sequence declared in getClassInfo.
     * Inserting or reordering an entry shifts every index the setters use.
     */
    private static com.daltenex.ltxmllib12.ElementInfo[] _elementInfo = null;
    private static com.daltenex.ltxmllib12.AttributeInfo[] _attributeInfo = null;
    /**
     * Lazily builds the shared description of this element: a sequence named "Totales" in the
     * SiiDte namespace. It is created once and reused by all instances.
     */
    protected com.daltenex.ltxmllib12.ParentElementInfo getClassInfo() throws Exception {
    if(_parentElementInfo == null)
    {
      _parentElementInfo = new com.daltenex.ltxmllib12.ParentElementInfo(
      com.daltenex.ltxmllib12.XmlElementGroupType.Sequence,
      com.daltenex.ltxmllib12.XmlElementType.Element,
      "Totales",
      "http://www.sii.cl/SiiDte",
      true,
      false,
      null,
      null,
      com.daltenex.ltxmllib12.ConversionType.type_None,
      null,
      false);
    }

    return _parentElementInfo;
  }

  /**
   * Each entry ties an element name to its accessors. Getters and setters are found by name
   * through reflection, so renaming a property method without updating its string here breaks
   * binding at class setup. For the optional entries, the third accessor is the isValid method,
   * which decides whether the element is written.
   */
  protected com.daltenex.ltxmllib12.ElementInfo[] getClassElementInfo() throws Exception {
    if(_elementInfo == null)
    {
      _elementInfo = new com.daltenex.ltxmllib12.ElementInfo[18];
      // For the amounts that use MinVal "0" (MntNeto here and most others), zero and positive
      // integers are allowed and negatives are rejected. An empty MaxVal places no upper limit,
      // and -1 disables the length and digit checks.
      _elementInfo[0] = new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt
      (
        "MntNeto",
        "http://www.sii.cl/SiiDte",
        this.findGetterMethod("TelraNia.SiiDte.Totales","getMntNeto"),
        this.findSetterMethod("TelraNia.SiiDte.Totales","setMntNeto", "java.math.BigInteger"),
        this.findGetterMethod("TelraNia.SiiDte.Totales","isValidMntNeto"),
        null, // No Default value
        null, // No Fixed Value
        com.daltenex.ltxmllib12.ConversionType.type_Integer,
        null, // no data validator
        com.daltenex.ltxmllib12.WhitespaceRule.Collapse,
        new com.daltenex.ltxmllib12.PrimitiveRestrictions("",
        "-1", //Max Length
        "-1", //min Length
        "0", //MinVal
        "", //MaxVal
        "", // regex
        "", // Enum
        "-1")// TotalDigits
      );
      _elementInfo[1] = new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt
      (
        "MntExe",
        "http://www.sii.cl/SiiDte",
        this.findGetterMethod("TelraNia.SiiDte.Totales","getMntExe"),
        this.findSetterMethod("TelraNia.SiiDte.Totales","setMntExe", "java.math.BigInteger"),
        this.findGetterMethod("TelraNia.SiiDte.Totales","isValidMntExe"),
        null, // No Default value
        null, // No Fixed Value
        com.daltenex.ltxmllib12.ConversionType.type_Integer,
        null, // no data validator
        com.daltenex.ltxmllib12.WhitespaceRule.Collapse,
        new com.daltenex.ltxmllib12.PrimitiveRestrictions("",
        "-1", //Max Length
        "-1", //min Length
        "0", //MinVal
        "", //MaxVal
        "", // regex
        "", // Enum
        "-1")// TotalDigits
      );
      _elementInfo[2] = new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt
      (
        "MntBase",
        "http://www.sii.cl/SiiDte",
        this.findGetterMethod("TelraNia.SiiDte.Totales","getMntBase"),
        this.findSetterMethod("TelraNia.SiiDte.Totales","setMntBase", "java.math.BigInteger"),
        this.findGetterMethod("TelraNia.SiiDte.Totales","isValidMntBase"),
        null, // No Default value
        null, // No Fixed Value
        com.daltenex.ltxmllib12.ConversionType.type_Integer,
        null, // no data validator
        com.daltenex.ltxmllib12.WhitespaceRule.Collapse,
        new com.daltenex.ltxmllib12.PrimitiveRestrictions("",
        "-1", //Max Length
        "-1", //min Length
        "0", //MinVal
        "", //MaxVal
        "", // regex
        "", // Enum
        "-1")// TotalDigits
      );
      _elementInfo[3] = new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt
      (
        "MntMargenCom",
        "http://www.sii.cl/SiiDte",
        this.findGetterMethod("TelraNia.SiiDte.Totales","getMntMargenCom"),
        this.findSetterMethod("TelraNia.SiiDte.Totales","setMntMargenCom", "java.math.BigInteger"),
        this.findGetterMethod("TelraNia.SiiDte.Totales","isValidMntMargenCom"),
        null, // No Default value
        null, // No Fixed Value
        com.daltenex.ltxmllib12.ConversionType.type_Integer,
        null, // no data validator
        com.daltenex.ltxmllib12.WhitespaceRule.Collapse,
        new com.daltenex.ltxmllib12.PrimitiveRestrictions("",
        "-1", //Max Length
        "-1", //min Length
        "0", //MinVal
        "", //MaxVal
        "", // regex
        "", // Enum
        "-1")// TotalDigits
      );
      _elementInfo[4] = new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt
      (
        "TasaIVA",
        "http://www.sii.cl/SiiDte",
        this.findGetterMethod("TelraNia.SiiDte.Totales","getTasaIVA"),
        this.findSetterMethod("TelraNia.SiiDte.Totales","setTasaIVA", "java.math.BigDecimal"),
        this.findGetterMethod("TelraNia.SiiDte.Totales","isValidTasaIVA"),
        null, // No Default value
        null, // No Fixed Value
        com.daltenex.ltxmllib12.ConversionType.type_Decimal,
        null, // no data validator
        com.daltenex.ltxmllib12.WhitespaceRule.Collapse,
        new com.daltenex.ltxmllib12.PrimitiveRestrictions("",
        "-1", //Max Length
        "-1", //min Length
        "0.01", //MinVal
        "999.99", //MaxVal
        "", // regex
        "", // Enum
        "-1")// TotalDigits
      );
      _elementInfo[5] = new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt
      (
        "IVA",
        "http://www.sii.cl/SiiDte",
        this.findGetterMethod("TelraNia.SiiDte.Totales","getIVA"),
        this.findSetterMethod("TelraNia.SiiDte.Totales","setIVA", "java.math.BigInteger"),
        this.findGetterMethod("TelraNia.SiiDte.Totales","isValidIVA"),
        null, // No Default value
        null, // No Fixed Value
        com.daltenex.ltxmllib12.ConversionType.type_Integer,
        null, // no data validator
        com.daltenex.ltxmllib12.WhitespaceRule.Collapse,
        new com.daltenex.ltxmllib12.PrimitiveRestrictions("",
        "-1", //Max Length
        "-1", //min Length
        "0", //MinVal
        "", //MaxVal
        "", // regex
        "", // Enum
        "-1")// TotalDigits
      );
      _elementInfo[6] = new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt
      (
        "IVAProp",
        "http://www.sii.cl/SiiDte",
        this.findGetterMethod("TelraNia.SiiDte.Totales","getIVAProp"),
        this.findSetterMethod("TelraNia.SiiDte.Totales","setIVAProp", "java.math.BigInteger"),
        this.findGetterMethod("TelraNia.SiiDte.Totales","isValidIVAProp"),
        null, // No Default value
        null, // No Fixed Value
        com.daltenex.ltxmllib12.ConversionType.type_Integer,
        null, // no data validator
        com.daltenex.ltxmllib12.WhitespaceRule.Collapse,
        new com.daltenex.ltxmllib12.PrimitiveRestrictions("",
        "-1", //Max Length
        "-1", //min Length
        "0", //MinVal
        "", //MaxVal
        "", // regex
        "", // Enum
        "-1")// TotalDigits
      );
      _elementInfo[7] = new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt
      (
        "IVATerc",
        "http://www.sii.cl/SiiDte",
        this.findGetterMethod("TelraNia.SiiDte.Totales","getIVATerc"),
        this.findSetterMethod("TelraNia.SiiDte.Totales","setIVATerc", "java.math.BigInteger"),
        this.findGetterMethod("TelraNia.SiiDte.Totales","isValidIVATerc"),
        null, // No Default value
        null, // No Fixed Value
        com.daltenex.ltxmllib12.ConversionType.type_Integer,
        null, // no data validator
        com.daltenex.ltxmllib12.WhitespaceRule.Collapse,
        new com.daltenex.ltxmllib12.PrimitiveRestrictions("",
        "-1", //Max Length
        "-1", //min Length
        "0", //MinVal
        "", //MaxVal
        "", // regex
        "", // Enum
        "-1")// TotalDigits
      );
      // Collection entry with no setter. The list is always reached through getImptoReten and
      // filled in place. It has no restriction, so no setter ever indexes slot 8.
      _elementInfo[8] = new com.daltenex.ltxmllib12.data.ElementInfoSeqClsCol
      (
        "ImptoReten",
        "http://www.sii.cl/SiiDte",
        this.findGetterMethod("TelraNia.SiiDte.Totales","getImptoReten"),
        com.daltenex.ltxmllib12.XmlElementType.Element);
      _elementInfo[9] = new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt
      (
        "IVANoRet",
        "http://www.sii.cl/SiiDte",
        this.findGetterMethod("TelraNia.SiiDte.Totales","getIVANoRet"),
        this.findSetterMethod("TelraNia.SiiDte.Totales","setIVANoRet", "java.math.BigInteger"),
        this.findGetterMethod("TelraNia.SiiDte.Totales","isValidIVANoRet"),
        null, // No Default value
        null, // No Fixed Value
        com.daltenex.ltxmllib12.ConversionType.type_Integer,
        null, // no data validator
        com.daltenex.ltxmllib12.WhitespaceRule.Collapse,
        new com.daltenex.ltxmllib12.PrimitiveRestrictions("",
        "-1", //Max Length
        "-1", //min Length
        "1", //MinVal
        "", //MaxVal
        "", // regex
        "", // Enum
        "-1")// TotalDigits
      );
      _elementInfo[10] = new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt
      (
        "CredEC",
        "http://www.sii.cl/SiiDte",
        this.findGetterMethod("TelraNia.SiiDte.Totales","getCredEC"),
        this.findSetterMethod("TelraNia.SiiDte.Totales","setCredEC", "java.math.BigInteger"),
        this.findGetterMethod("TelraNia.SiiDte.Totales","isValidCredEC"),
        null, // No Default value
        null, // No Fixed Value
        com.daltenex.ltxmllib12.ConversionType.type_Integer,
        null, // no data validator
        com.daltenex.ltxmllib12.WhitespaceRule.Collapse,
        new com.daltenex.ltxmllib12.PrimitiveRestrictions("",
        "-1", //Max Length
        "-1", //min Length
        "0", //MinVal
        "", //MaxVal
        "", // regex
        "", // Enum
        "-1")// TotalDigits
      );
      _elementInfo[11] = new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt
      (
        "GrntDep",
        "http://www.sii.cl/SiiDte",
        this.findGetterMethod("TelraNia.SiiDte.Totales","getGrntDep"),
        this.findSetterMethod("TelraNia.SiiDte.Totales","setGrntDep", "java.math.BigInteger"),
        this.findGetterMethod("TelraNia.SiiDte.Totales","isValidGrntDep"),
        null, // No Default value
        null, // No Fixed Value
        com.daltenex.ltxmllib12.ConversionType.type_Integer,
        null, // no data validator
        com.daltenex.ltxmllib12.WhitespaceRule.Collapse,
        new com.daltenex.ltxmllib12.PrimitiveRestrictions("",
        "-1", //Max Length
        "-1", //min Length
        "0", //MinVal
        "", //MaxVal
        "", // regex
        "", // Enum
        "-1")// TotalDigits
      );
      // Optional child object: it is omitted while getComisiones returns null. Class.forName can
      // throw if ComisionesB is not present, which init() then turns into an InternalError.
      _elementInfo[12] = new com.daltenex.ltxmllib12.data.ElementInfoSeqClsOpt
      (
        "Comisiones",
        "http://www.sii.cl/SiiDte",
        this.findGetterMethod("TelraNia.SiiDte.Totales","getComisiones"),
        this.findSetterMethod("TelraNia.SiiDte.Totales","setComisiones", "TelraNia.SiiDte.ComisionesB"),
        com.daltenex.ltxmllib12.XmlElementType.Element,
        Class.forName("TelraNia.SiiDte.ComisionesB"));
      // Uses the mandatory element type. It has no isValid accessor, so MntTotal is always part of
      // the sequence.
      _elementInfo[13] = new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd
      (
        "MntTotal",
        "http://www.sii.cl/SiiDte",
        this.findGetterMethod("TelraNia.SiiDte.Totales","getMntTotal"),
        this.findSetterMethod("TelraNia.SiiDte.Totales","setMntTotal", "java.math.BigInteger"),
        null, // No Default value
        null, // No Fixed Value
        com.daltenex.ltxmllib12.ConversionType.type_Integer,
        null, // no data validator
        com.daltenex.ltxmllib12.WhitespaceRule.Collapse,
        new com.daltenex.ltxmllib12.PrimitiveRestrictions("",
        "-1", //Max Length
        "-1", //min Length
        "0", //MinVal
        "", //MaxVal
        "", // regex
        "", // Enum
        "-1")// TotalDigits
      );
      _elementInfo[14] = new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt
      (
        "MontoNF",
        "http://www.sii.cl/SiiDte",
        this.findGetterMethod("TelraNia.SiiDte.Totales","getMontoNF"),
        this.findSetterMethod("TelraNia.SiiDte.Totales","setMontoNF", "java.math.BigInteger"),
        this.findGetterMethod("TelraNia.SiiDte.Totales","isValidMontoNF"),
        null, // No Default value
        null, // No Fixed Value
        com.daltenex.ltxmllib12.ConversionType.type_Integer,
        null, // no data validator
        com.daltenex.ltxmllib12.WhitespaceRule.Collapse,
        new com.daltenex.ltxmllib12.PrimitiveRestrictions("",
        "-1", //Max Length
        "-1", //min Length
        "", //MinVal
        "", //MaxVal
        "", // regex
        "", // Enum
        "-1")// TotalDigits
      );
      _elementInfo[15] = new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt
      (
        "MontoPeriodo",
        "http://www.sii.cl/SiiDte",
        this.findGetterMethod("TelraNia.SiiDte.Totales","getMontoPeriodo"),
        this.findSetterMethod("TelraNia.SiiDte.Totales","setMontoPeriodo", "java.math.BigInteger"),
        this.findGetterMethod("TelraNia.SiiDte.Totales","isValidMontoPeriodo"),
        null, // No Default value
        null, // No Fixed Value
        com.daltenex.ltxmllib12.ConversionType.type_Integer,
        null, // no data validator
        com.daltenex.ltxmllib12.WhitespaceRule.Collapse,
        new com.daltenex.ltxmllib12.PrimitiveRestrictions("",
        "-1", //Max Length
        "-1", //min Length
        "", //MinVal
        "", //MaxVal
        "", // regex
        "", // Enum
        "-1")// TotalDigits
      );
      _elementInfo[16] = new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt
      (
        "SaldoAnterior",
        "http://www.sii.cl/SiiDte",
        this.findGetterMethod("TelraNia.SiiDte.Totales","getSaldoAnterior"),
        this.findSetterMethod("TelraNia.SiiDte.Totales","setSaldoAnterior", "java.math.BigInteger"),
        this.findGetterMethod("TelraNia.SiiDte.Totales","isValidSaldoAnterior"),
        null, // No Default value
        null, // No Fixed Value
        com.daltenex.ltxmllib12.ConversionType.type_Integer,
        null, // no data validator
        com.daltenex.ltxmllib12.WhitespaceRule.Collapse,
        new com.daltenex.ltxmllib12.PrimitiveRestrictions("",
        "-1", //Max Length
        "-1", //min Length
        "", //MinVal
        "", //MaxVal
        "", // regex
        "", // Enum
        "-1")// TotalDigits
      );
      _elementInfo[17] = new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt
      (
        "VlrPagar",
        "http://www.sii.cl/SiiDte",
        this.findGetterMethod("TelraNia.SiiDte.Totales","getVlrPagar"),
        this.findSetterMethod("TelraNia.SiiDte.Totales","setVlrPagar", "java.math.BigInteger"),
        this.findGetterMethod("TelraNia.SiiDte.Totales","isValidVlrPagar"),
        null, // No Default value
        null, // No Fixed Value
        com.daltenex.ltxmllib12.ConversionType.type_Integer,
        null, // no data validator
        com.daltenex.ltxmllib12.WhitespaceRule.Collapse,
        new com.daltenex.ltxmllib12.PrimitiveRestrictions("",
        "-1", //Max Length
        "-1", //min Length
        "", //MinVal
        "", //MaxVal
        "", // regex
        "", // Enum
        "-1")// TotalDigits
      );
    }

    return _elementInfo;
  }

  /**
   * This element declares no attributes, so the shared table is an empty array rather than null.
   */
  protected com.daltenex.ltxmllib12.AttributeInfo[] getClassAttributeInfo() throws Exception {
    if(_attributeInfo == null)
    {
      _attributeInfo = new com.daltenex.ltxmllib12.AttributeInfo[0];  
    }
    return _attributeInfo;
  }

}
