/*
 * Represents a "Totales" XML element as a mutable object with nine BigInteger amounts, one
 * BigDecimal rate, an ImptoRetenACol collection and an optional ComisionesC child. Each optional
 * primitive keeps a value field and a boolean presence flag. Its getter throws while the flag is
 * false, and its setter checks the value against a shared static ElementInfo entry before storing
 * it. init must run before any setter, because it builds that table lazily on first use.
 * Constructors and clone both call init, and clone then copies values, items and the child.
 */
package TelraNia.SiiDte;

import TelraNia.EnvioDTE_v10Lib.Registration;

public class TotalesA extends com.daltenex.ltxmllib12.XmlGeneratedClass {
  /**
   * Each _isValidX flag says whether optional element X is present. Its getter refuses to read
   * while the flag is false, and the paired value field holds zero whenever the element is absent.
   */
  protected boolean _isValidMntNeto;
  protected java.math.BigInteger _mntNeto;
  protected boolean _isValidMntExe;
  protected java.math.BigInteger _mntExe;
  protected boolean _isValidTasaIVA;
  protected java.math.BigDecimal _tasaIVA;
  protected boolean _isValidIVA;
  protected java.math.BigInteger _iVA;
  protected boolean _isValidIVAProp;
  protected java.math.BigInteger _iVAProp;
  protected boolean _isValidIVATerc;
  protected java.math.BigInteger _iVATerc;
  /**
   * Never null after init and has no setter, so callers add or remove ImptoRetenA items through
   * the object returned by getImptoReten.
   */
  protected ImptoRetenACol _imptoReten;
  /**
   * Null means the optional Comisiones element is absent.
   */
  protected ComisionesC _comisiones;
  /**
   * Has no presence flag: MntTotal is the one mandatory primitive, so it is always readable and
   * defaults to zero.
   */
  protected java.math.BigInteger _mntTotal;
  protected boolean _isValidMontoPeriodo;
  protected java.math.BigInteger _montoPeriodo;
  protected boolean _isValidSaldoAnterior;
  protected java.math.BigInteger _saldoAnterior;
  protected boolean _isValidVlrPagar;
  protected java.math.BigInteger _vlrPagar;
  
  public TotalesA() {
    // The default name "Totales" matches the name registered in getClassInfo.
    setElementName("Totales");
    init();
  }
  
  public TotalesA(String elementName) {
    // Only the element name differs from the default constructor. The namespace and the static
    // element table stay the same.
    setElementName(elementName);
    init();
  }
  
  /**
   * Puts every field in its absent or zero state and makes sure the static tables exist. Both
   * constructors and clone rely on this reset.
   */
  protected void init() {
    try {
      // Writes 0 to the static Registration.iRegistrationIndicator each time any instance runs
      // init, clones included.
      Registration.iRegistrationIndicator = 0;
      // Fields are assigned directly rather than through their setters, because the setters index
      // _elementInfo, which is still null until getClassElementInfo runs below on the first
      // instance.
      _mntNeto = java.math.BigInteger.ZERO;
      _isValidMntNeto = false;
       
      _mntExe = java.math.BigInteger.ZERO;
      _isValidMntExe = false;
       
      // A zero rate is stored without checkRestriction, which matters because zero is outside the
      // TasaIVA bounds.
      _tasaIVA = new java.math.BigDecimal(0);
      _isValidTasaIVA = false;
       
      _iVA = java.math.BigInteger.ZERO;
      _isValidIVA = false;
       
      _iVAProp = java.math.BigInteger.ZERO;
      _isValidIVAProp = false;
       
      _iVATerc = java.math.BigInteger.ZERO;
      _isValidIVATerc = false;
       
      // Each instance gets its own empty collection, and clone depends on this to avoid sharing
      // items with the original.
      _imptoReten = new ImptoRetenACol("ImptoReten", "http://www.sii.cl/SiiDte", 0, 20);
      _comisiones = null;
      _mntTotal = java.math.BigInteger.ZERO;
       
      _montoPeriodo = java.math.BigInteger.ZERO;
      _isValidMontoPeriodo = false;
       
      _saldoAnterior = java.math.BigInteger.ZERO;
      _isValidSaldoAnterior = false;
       
      _vlrPagar = java.math.BigInteger.ZERO;
      _isValidVlrPagar = false;
       
      getClassAttributeInfo();
      getClassElementInfo();
    }
    catch(com.daltenex.ltxmllib12.exceptions.LtException ex) {
      ex.printStackTrace();
      throw new InternalError();
    }
    catch(Exception ex) {
      ex.printStackTrace();
      throw new InternalError();
    }
  }
  
  /**
   * Deep copy: values are rebuilt from their strings, ImptoRetenA items and the Comisiones child
   * are cloned, and presence flags are copied as they stand.
   */
  public Object clone() throws CloneNotSupportedException  {
    try {
      // super.clone copies field references, so at this point the copy still shares the original's
      // _imptoReten collection and child.
      TotalesA newObject = (TotalesA)super.clone();
      // init replaces those references with a fresh empty collection, zero values and a null
      // child. Without it, the item loop below would append clones into the original's own
      // collection.
      newObject.init();
      // A value is copied only when it is present, so an absent field keeps init's zero instead of
      // carrying the source's value across.
      if(_isValidMntNeto) newObject._mntNeto = new java.math.BigInteger(_mntNeto.toString());
      newObject._isValidMntNeto = _isValidMntNeto;
      if(_isValidMntExe) newObject._mntExe = new java.math.BigInteger(_mntExe.toString());
      newObject._isValidMntExe = _isValidMntExe;
      if(_isValidTasaIVA) newObject._tasaIVA = new java.math.BigDecimal(_tasaIVA.toString());
      newObject._isValidTasaIVA = _isValidTasaIVA;
      if(_isValidIVA) newObject._iVA = new java.math.BigInteger(_iVA.toString());
      newObject._isValidIVA = _isValidIVA;
      if(_isValidIVAProp) newObject._iVAProp = new java.math.BigInteger(_iVAProp.toString());
      newObject._isValidIVAProp = _isValidIVAProp;
      if(_isValidIVATerc) newObject._iVATerc = new java.math.BigInteger(_iVATerc.toString());
      newObject._isValidIVATerc = _isValidIVATerc;
      // Items are cloned one by one in index order, so the copy keeps the original's order and
      // owns independent ImptoRetenA objects.
      for(int i = 0; i < _imptoReten.count(); ++i) {
        newObject._imptoReten.add((ImptoRetenA)_imptoReten.getItem(i).clone());
      }
      newObject._comisiones = null;
      // The child is cloned directly rather than passed through setComisiones, so the clone keeps
      // whatever element name the original child had.
      if(_comisiones != null) newObject._comisiones = (ComisionesC)_comisiones.clone();
      // Copied unconditionally because MntTotal has no presence flag.
      newObject._mntTotal = new java.math.BigInteger(_mntTotal.toString());
      if(_isValidMontoPeriodo) newObject._montoPeriodo = new java.math.BigInteger(_montoPeriodo.toString());
      newObject._isValidMontoPeriodo = _isValidMontoPeriodo;
      if(_isValidSaldoAnterior) newObject._saldoAnterior = new java.math.BigInteger(_saldoAnterior.toString());
      newObject._isValidSaldoAnterior = _isValidSaldoAnterior;
      if(_isValidVlrPagar) newObject._vlrPagar = new java.math.BigInteger(_vlrPagar.toString());
      newObject._isValidVlrPagar = _isValidVlrPagar;
      return newObject;
    }
    catch(CloneNotSupportedException ex) {
      ex.printStackTrace();
      throw new InternalError();
    }
    catch(com.daltenex.ltxmllib12.exceptions.LtException ex) {
      ex.printStackTrace();
      throw new InternalError();
    }
  }
  
  public String getTargetNamespace() {
    return "http://www.sii.cl/SiiDte";
  }
  
  /**
   * Throws LtInvalidStateException on a fresh object until setMntNeto or setValidMntNeto(true) has
   * run.
   */
  public java.math.BigInteger getMntNeto() throws com.daltenex.ltxmllib12.exceptions.LtException {
    if(!_isValidMntNeto) throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property MntNeto is not valid. Set MntNetoValid = true");
    return _mntNeto;
  }
  
  /**
   * Any value accepted by the table entry also marks the element present, so no separate
   * setValidMntNeto(true) is needed. If checkRestriction throws, neither the flag nor the value
   * changes.
   */
  public void setMntNeto(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    _elementInfo[0].checkRestriction(value);
    _isValidMntNeto = true;
    _mntNeto = value;
  }
  
  public boolean isValidMntNeto() {
    return _isValidMntNeto;
  }
  
  /**
   * Trace on a fresh object: setValidMntNeto(true) calls setMntNeto(ZERO), which sets the flag to
   * true and the value to 0, and then the flag is set to true, so getMntNeto returns 0. A later
   * setValidMntNeto(false) zeroes the value and clears the flag. Passing the current state does
   * nothing, so a stored 1500 survives a repeated true.
   */
  public void setValidMntNeto(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    if(value != _isValidMntNeto) {
      setMntNeto(java.math.BigInteger.ZERO);
      // The flag is assigned after the setter call because setMntNeto always sets it to true;
      // reversing the two steps would leave the flag true when disabling.
      _isValidMntNeto = value;
    }
  }
  
  public java.math.BigInteger getMntExe() throws com.daltenex.ltxmllib12.exceptions.LtException {
    if(!_isValidMntExe) throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property MntExe is not valid. Set MntExeValid = true");
    return _mntExe;
  }
  
  /**
   * Validated against table entry 1. The same check, then mark, then store order applies as for
   * MntNeto.
   */
  public void setMntExe(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    _elementInfo[1].checkRestriction(value);
    _isValidMntExe = true;
    _mntExe = value;
  }
  
  public boolean isValidMntExe() {
    return _isValidMntExe;
  }
  
  /**
   * Works like setValidMntNeto: the value is zeroed through the setter, then the flag is forced to
   * the requested state.
   */
  public void setValidMntExe(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    if(value != _isValidMntExe) {
      setMntExe(java.math.BigInteger.ZERO);
      _isValidMntExe = value;
    }
  }
  
  /**
   * Returns the BigDecimal exactly as stored, with the scale it was given.
   */
  public java.math.BigDecimal getTasaIVA() throws com.daltenex.ltxmllib12.exceptions.LtException {
    if(!_isValidTasaIVA) throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property TasaIVA is not valid. Set TasaIVAValid = true");
    return _tasaIVA;
  }
  
  /**
   * Entry 2 is the only decimal-typed entry, and its restriction carries the rate bounds.
   */
  public void setTasaIVA(java.math.BigDecimal value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    _elementInfo[2].checkRestriction(value);
    _isValidTasaIVA = true;
    _tasaIVA = value;
  }
  
  public boolean isValidTasaIVA() {
    return _isValidTasaIVA;
  }
  
  /**
   * TasaIVA is the one field whose table entry carries bounds ("0.01" and "999.99"). Toggling
   * validity here stores zero directly, without checkRestriction, because zero lies below the
   * lower bound.
   */
  public void setValidTasaIVA(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    if(value != _isValidTasaIVA) {
      // Passing the current state skips this block, so a stored rate stays when
      // setValidTasaIVA(true) is called on an already valid field.
      _tasaIVA = new java.math.BigDecimal(0);
      _isValidTasaIVA = value;
    }
  }
  
  public java.math.BigInteger getIVA() throws com.daltenex.ltxmllib12.exceptions.LtException {
    if(!_isValidIVA) throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property IVA is not valid. Set IVAValid = true");
    return _iVA;
  }
  
  /**
   * Checked against entry 3. The entry index must stay in step with the table order in
   * getClassElementInfo.
   */
  public void setIVA(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    _elementInfo[3].checkRestriction(value);
    _isValidIVA = true;
    _iVA = value;
  }
  
  public boolean isValidIVA() {
    return _isValidIVA;
  }
  
  /**
   * Zeroes through setIVA, which marks the element valid, and then overrides the flag with the
   * requested state.
   */
  public void setValidIVA(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    if(value != _isValidIVA) {
      setIVA(java.math.BigInteger.ZERO);
      _isValidIVA = value;
    }
  }
  
  public java.math.BigInteger getIVAProp() throws com.daltenex.ltxmllib12.exceptions.LtException {
    if(!_isValidIVAProp) throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property IVAProp is not valid. Set IVAPropValid = true");
    return _iVAProp;
  }
  
  /**
   * Checked against entry 4 before the flag and the value change.
   */
  public void setIVAProp(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    _elementInfo[4].checkRestriction(value);
    _isValidIVAProp = true;
    _iVAProp = value;
  }
  
  public boolean isValidIVAProp() {
    return _isValidIVAProp;
  }
  
  /**
   * Same toggle rule: it has no effect when the requested state equals the current one.
   */
  public void setValidIVAProp(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    if(value != _isValidIVAProp) {
      setIVAProp(java.math.BigInteger.ZERO);
      _isValidIVAProp = value;
    }
  }
  
  public java.math.BigInteger getIVATerc() throws com.daltenex.ltxmllib12.exceptions.LtException {
    if(!_isValidIVATerc) throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property IVATerc is not valid. Set IVATercValid = true");
    return _iVATerc;
  }
  
  /**
   * Checked against entry 5.
   */
  public void setIVATerc(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    _elementInfo[5].checkRestriction(value);
    _isValidIVATerc = true;
    _iVATerc = value;
  }
  
  public boolean isValidIVATerc() {
    return _isValidIVATerc;
  }
  
  /**
   * Zeroes through setIVATerc and then overrides the flag, as the other toggles do.
   */
  public void setValidIVATerc(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    if(value != _isValidIVATerc) {
      setIVATerc(java.math.BigInteger.ZERO);
      _isValidIVATerc = value;
    }
  }
  
  /**
   * Returns the live collection, not a copy, so changes made through it change this object.
   */
  public ImptoRetenACol getImptoReten() {
    return _imptoReten;
  }
  
  public ComisionesC getComisiones() {
    return _comisiones;
  }
  
  /**
   * Null clears the child. Otherwise the child's base gets the element name "Comisiones" before it
   * is stored, whatever name it was built with.
   */
  public void setComisiones(ComisionesC value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    if(value == null) _comisiones = null;
    else {
      setElementName(value.getBase(), "Comisiones");
      _comisiones = value;
    }
  }
  
  /**
   * Never throws for absence: it returns zero until setMntTotal stores another value.
   */
  public java.math.BigInteger getMntTotal() throws com.daltenex.ltxmllib12.exceptions.LtException {
    return _mntTotal;
  }
  
  /**
   * Checked against entry 8, which is the mandatory entry, so there is no flag to set.
   */
  public void setMntTotal(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    _elementInfo[8].checkRestriction(value);
    _mntTotal = value;
  }
  
  public java.math.BigInteger getMontoPeriodo() throws com.daltenex.ltxmllib12.exceptions.LtException {
    if(!_isValidMontoPeriodo) throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property MontoPeriodo is not valid. Set MontoPeriodoValid = true");
    return _montoPeriodo;
  }
  
  public void setMontoPeriodo(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    // Checked against entry 9, then the element is marked present.
    _elementInfo[9].checkRestriction(value);
    _isValidMontoPeriodo = true;
    _montoPeriodo = value;
  }
  
  public boolean isValidMontoPeriodo() {
    return _isValidMontoPeriodo;
  }
  
  /**
   * Toggle rule as for the other optional amounts: zero through the setter, then the requested
   * flag.
   */
  public void setValidMontoPeriodo(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    if(value != _isValidMontoPeriodo) {
      setMontoPeriodo(java.math.BigInteger.ZERO);
      _isValidMontoPeriodo = value;
    }
  }
  
  public java.math.BigInteger getSaldoAnterior() throws com.daltenex.ltxmllib12.exceptions.LtException {
    if(!_isValidSaldoAnterior) throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property SaldoAnterior is not valid. Set SaldoAnteriorValid = true");
    return _saldoAnterior;
  }
  
  public void setSaldoAnterior(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    // Checked against entry 10.
    _elementInfo[10].checkRestriction(value);
    _isValidSaldoAnterior = true;
    _saldoAnterior = value;
  }
  
  public boolean isValidSaldoAnterior() {
    return _isValidSaldoAnterior;
  }
  
  /**
   * Disabling leaves SaldoAnterior at zero and its getter throwing until it is set again.
   */
  public void setValidSaldoAnterior(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    if(value != _isValidSaldoAnterior) {
      setSaldoAnterior(java.math.BigInteger.ZERO);
      _isValidSaldoAnterior = value;
    }
  }
  
  public java.math.BigInteger getVlrPagar() throws com.daltenex.ltxmllib12.exceptions.LtException {
    if(!_isValidVlrPagar) throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property VlrPagar is not valid. Set VlrPagarValid = true");
    return _vlrPagar;
  }
  
  public void setVlrPagar(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    // Checked against entry 11, the last slot in the table.
    _elementInfo[11].checkRestriction(value);
    _isValidVlrPagar = true;
    _vlrPagar = value;
  }
  
  public boolean isValidVlrPagar() {
    return _isValidVlrPagar;
  }
  
  /**
   * The final optional toggle follows the same zero-then-flag order as the others.
   */
  public void setValidVlrPagar(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    if(value != _isValidVlrPagar) {
      setVlrPagar(java.math.BigInteger.ZERO);
      _isValidVlrPagar = value;
    }
  }
  
  public String getNamespace() {
    // Returns the same namespace as getTargetNamespace and as every table entry.
    return "http://www.sii.cl/SiiDte";
  }
  
  public com.daltenex.ltxmllib12.XmlObjectBase getBase() {
    // The object is its own base; setComisiones uses the child's getBase the same way.
    return this;
  }
  
  protected void onEvent(com.daltenex.ltxmllib12.XmlObjectBase msgSource, int msgType, Object data) throws com.daltenex.ltxmllib12.exceptions.LtInvalidStateException {
    
  }
  
  /**
   * Static tables are shared by every instance and built once on first demand, then reused by all
   * later constructions.
   */
  private static com.daltenex.ltxmllib12.ParentElementInfo _parentElementInfo = null;
  /**
   * The slot order fixes the indices the setters use: slot 0 is MntNeto through slot 11 VlrPagar.
   * Reordering slots without updating the setters would check values against the wrong element.
   */
  private static com.daltenex.ltxmllib12.ElementInfo[] _elementInfo = null;
  private static com.daltenex.ltxmllib12.AttributeInfo[] _attributeInfo = null;
  
  /**
   * init does not call this, so the parent entry is created on its first call.
   */
  protected com.daltenex.ltxmllib12.ParentElementInfo getClassInfo() throws Exception {
    if(_parentElementInfo == null) {
      _parentElementInfo = new com.daltenex.ltxmllib12.ParentElementInfo(com.daltenex.ltxmllib12.XmlElementGroupType.Sequence, com.daltenex.ltxmllib12.XmlElementType.Element, "Totales", "http://www.sii.cl/SiiDte", true, false, null, null, com.daltenex.ltxmllib12.ConversionType.type_None, null, false);
    }
    return _parentElementInfo;
  }
  
  protected com.daltenex.ltxmllib12.ElementInfo[] getClassElementInfo() throws Exception {
    if(_elementInfo == null) {
      // Twelve slots, one per child element, in the order the elements appear in the sequence.
      _elementInfo = new com.daltenex.ltxmllib12.ElementInfo[12];
      // Getter, setter and isValid methods are looked up by name string. Renaming any of these
      // methods requires changing the matching string here.
      _elementInfo[0] = new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("MntNeto", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.TotalesA", "getMntNeto"), findSetterMethod("TelraNia.SiiDte.TotalesA", "setMntNeto", "java.math.BigInteger"), findGetterMethod("TelraNia.SiiDte.TotalesA", "isValidMntNeto"),  null, null, com.daltenex.ltxmllib12.ConversionType.type_Integer, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1"));
      _elementInfo[1] = new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("MntExe", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.TotalesA", "getMntExe"), findSetterMethod("TelraNia.SiiDte.TotalesA", "setMntExe", "java.math.BigInteger"), findGetterMethod("TelraNia.SiiDte.TotalesA", "isValidMntExe"),  null, null, com.daltenex.ltxmllib12.ConversionType.type_Integer, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1"));
      _elementInfo[2] = new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("TasaIVA", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.TotalesA", "getTasaIVA"), findSetterMethod("TelraNia.SiiDte.TotalesA", "setTasaIVA", "java.math.BigDecimal"), findGetterMethod("TelraNia.SiiDte.TotalesA", "isValidTasaIVA"),  null, null, com.daltenex.ltxmllib12.ConversionType.type_Decimal, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "0.01", "999.99", "", "", "-1"));
      _elementInfo[3] = new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("IVA", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.TotalesA", "getIVA"), findSetterMethod("TelraNia.SiiDte.TotalesA", "setIVA", "java.math.BigInteger"), findGetterMethod("TelraNia.SiiDte.TotalesA", "isValidIVA"),  null, null, com.daltenex.ltxmllib12.ConversionType.type_Integer, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1"));
      _elementInfo[4] = new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("IVAProp", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.TotalesA", "getIVAProp"), findSetterMethod("TelraNia.SiiDte.TotalesA", "setIVAProp", "java.math.BigInteger"), findGetterMethod("TelraNia.SiiDte.TotalesA", "isValidIVAProp"),  null, null, com.daltenex.ltxmllib12.ConversionType.type_Integer, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1"));
      _elementInfo[5] = new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("IVATerc", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.TotalesA", "getIVATerc"), findSetterMethod("TelraNia.SiiDte.TotalesA", "setIVATerc", "java.math.BigInteger"), findGetterMethod("TelraNia.SiiDte.TotalesA", "isValidIVATerc"),  null, null, com.daltenex.ltxmllib12.ConversionType.type_Integer, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1"));
      // The collection entry gets only a getter, which fits the absence of a setImptoReten method.
      _elementInfo[6] = new com.daltenex.ltxmllib12.data.ElementInfoSeqClsCol("ImptoReten", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.TotalesA", "getImptoReten"), com.daltenex.ltxmllib12.XmlElementType.Element);
      // Class.forName names the child type for the optional class entry. If that class is missing,
      // init fails with InternalError.
      _elementInfo[7] = new com.daltenex.ltxmllib12.data.ElementInfoSeqClsOpt("Comisiones", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.TotalesA", "getComisiones"), findSetterMethod("TelraNia.SiiDte.TotalesA", "setComisiones", "TelraNia.SiiDte.ComisionesC"), com.daltenex.ltxmllib12.XmlElementType.Element, Class.forName("TelraNia.SiiDte.ComisionesC"));
      // The mandatory entry passes no isValid method, in line with MntTotal having no presence
      // flag.
      _elementInfo[8] = new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd("MntTotal", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.TotalesA", "getMntTotal"), findSetterMethod("TelraNia.SiiDte.TotalesA", "setMntTotal", "java.math.BigInteger"),  null, null, com.daltenex.ltxmllib12.ConversionType.type_Integer, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1"));
      _elementInfo[9] = new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("MontoPeriodo", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.TotalesA", "getMontoPeriodo"), findSetterMethod("TelraNia.SiiDte.TotalesA", "setMontoPeriodo", "java.math.BigInteger"), findGetterMethod("TelraNia.SiiDte.TotalesA", "isValidMontoPeriodo"),  null, null, com.daltenex.ltxmllib12.ConversionType.type_Integer, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1"));
      _elementInfo[10] = new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("SaldoAnterior", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.TotalesA", "getSaldoAnterior"), findSetterMethod("TelraNia.SiiDte.TotalesA", "setSaldoAnterior", "java.math.BigInteger"), findGetterMethod("TelraNia.SiiDte.TotalesA", "isValidSaldoAnterior"),  null, null, com.daltenex.ltxmllib12.ConversionType.type_Integer, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1"));
      _elementInfo[11] = new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("VlrPagar", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.TotalesA", "getVlrPagar"), findSetterMethod("TelraNia.SiiDte.TotalesA", "setVlrPagar", "java.math.BigInteger"), findGetterMethod("TelraNia.SiiDte.TotalesA", "isValidVlrPagar"),  null, null, com.daltenex.ltxmllib12.ConversionType.type_Integer, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1"));
       
    }
    return _elementInfo;
  }
  
  protected com.daltenex.ltxmllib12.AttributeInfo[] getClassAttributeInfo() throws Exception {
    if(_attributeInfo == null) {
      // A zero-length array rather than null, so the lazy check runs once and the element declares
      // no attributes.
      _attributeInfo = new com.daltenex.ltxmllib12.AttributeInfo[0];
       
    }
    return _attributeInfo;
  }
}
