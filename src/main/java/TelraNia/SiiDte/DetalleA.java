/*
 * Holds one detail line of an XML document as typed fields that an XML library maps to and from
 * the child elements of a Detalle element in the SiiDte namespace. Each constructor and each clone
 * runs init. init resets every field and makes sure two static metadata tables exist. The setters
 * then check values against entries of the element table, picked by fixed index, so the table's
 * order must match the setters. Optional scalar fields pair a value with an _isValidX flag:
 * setters raise the flag, getters throw while it is down, and setValidX resets the value whenever
 * the flag changes. Repeated children live in collection objects that callers edit through their
 * getters.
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
import com.daltenex.ltxmllib12.data.ElementInfoSeqClsCol;
import com.daltenex.ltxmllib12.data.ElementInfoSeqEnumCol;
import com.daltenex.ltxmllib12.data.ElementInfoSeqEnumOpt;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

import java.math.BigDecimal;
import java.math.BigInteger;

public class DetalleA extends XmlGeneratedClass
{

  //---------------------------------------------------
  //
  //  A t t r i b u t e s
  //
  //---------------------------------------------------
  protected BigInteger _nroLinDet;

  /**
   * Collection of CdgItem children. There is no setter, so callers edit the object returned by
   * getCdgItem, and init replaces it with a new empty one.
   */
  protected CdgItemACol _cdgItem;

  /**
   * Mandatory string fields like this one and _nmbItem have no flag. They start empty, and their
   * getters return whatever is stored, even if a setter was never called.
   */
  protected String _tpoDocLiq;

  /**
   * Meaningful only while _isValidIndExe is true. init and setValidIndExe both put it back to n1.
   */
  protected DetalleA_IndExe _indExe;
  protected boolean _isValidIndExe;

  protected String _nmbItem;

  /**
   * Each _isValidX flag decides whether its paired field counts as present. Getters throw
   * LtInvalidStateException while it is false, and clone copies the paired value only while it is
   * true.
   */
  protected boolean _isValidDscItem;
  protected String _dscItem;

  protected boolean _isValidQtyRef;
  protected BigDecimal _qtyRef;

  protected boolean _isValidUnmdRef;
  protected String _unmdRef;

  protected boolean _isValidPrcRef;
  protected BigDecimal _prcRef;

  protected boolean _isValidQtyItem;
  protected BigDecimal _qtyItem;

  /**
   * Collection of Subcantidad children, reached only through getSubcantidad. clone copies each
   * item with its own clone call.
   */
  protected SubcantidadACol _subcantidad;

  protected boolean _isValidFchElabor;
  /**
   * The DateTime object here is of date type. setFchElabor writes into this object instead of
   * replacing it, while init and setValidFchElabor replace it with a new one.
   */
  protected DateTime _fchElabor;

  protected boolean _isValidFchVencim;
  protected DateTime _fchVencim;

  protected boolean _isValidUnmdItem;
  protected String _unmdItem;

  protected boolean _isValidPrcItem;
  protected BigDecimal _prcItem;

  /**
   * Collection of CodImpAdic children. clone puts the same item objects into the copy without
   * cloning them.
   */
  protected ImpAdicDTETypeCol _codImpAdic;

  /**
   * Mandatory, with no flag, and 0 until setMontoItem stores a checked value.
   */
  protected BigInteger _montoItem;

  //---------------------------------------------------
  //
  //  C o n s t r u c t o r
  //
  //---------------------------------------------------
  public DetalleA() 
  {
    // This constructor fixes the element name. The other one lets a caller choose it, though
    // getClassInfo still describes the class under the name Detalle.
    setElementName("Detalle");
    // init has to run before any setter, because the setters read _elementInfo, which init builds
    // on first use.
    init();
  }

  public DetalleA(String elementName) 
  {
    setElementName(elementName);
    init();
  }

  /**
   * Resets every field to a default and leaves every optional flag false, then makes sure the
   * shared attribute and element tables exist. Strings start empty, numbers at zero, dates as
   * empty date-typed DateTime objects and collections as new empty ones. These defaults are
   * assigned directly rather than through the setters, so none is checked against a restriction;
   * for example, NroLinDet starts at 0 without passing through setNroLinDet.
   */
  protected void init()
  {
    try
    {
      // Writes zero into a static field of Registration each time an instance is built or cloned,
      // so this touches state outside the instance.
      Registration.iRegistrationIndicator = 0;
      _nroLinDet = BigInteger.ZERO;
      // Each collection gets the element name and namespace that its entry in the element table
      // also uses.
      _cdgItem = new CdgItemACol("CdgItem", "http://www.sii.cl/SiiDte", 0, 5);
      _tpoDocLiq = "";
      // IndExe starts at n1 with its flag false, so getIndExe throws until a value is set or the
      // flag is raised.
      _indExe = DetalleA_IndExe.n1;
      _isValidIndExe = false;
      _nmbItem = "";
      _dscItem = "";
      _isValidDscItem = false;
      _qtyRef = new BigDecimal(0);
      _isValidQtyRef = false;
      _unmdRef = "";
      _isValidUnmdRef = false;
      _prcRef = new BigDecimal(0);
      _isValidPrcRef = false;
      _qtyItem = new BigDecimal(0);
      _isValidQtyItem = false;
      _subcantidad = new SubcantidadACol("Subcantidad", "http://www.sii.cl/SiiDte", 0, 5);
      // A new DateTime object for each date field, so no two instances share one.
      _fchElabor = new DateTime(DateTimeType.date);
      _isValidFchElabor = false;
      _fchVencim = new DateTime(DateTimeType.date);
      _isValidFchVencim = false;
      _unmdItem = "";
      _isValidUnmdItem = false;
      _prcItem = new BigDecimal(0);
      _isValidPrcItem = false;
      _codImpAdic = new ImpAdicDTETypeCol("CodImpAdic", "http://www.sii.cl/SiiDte", 0, 2);
      _montoItem = BigInteger.ZERO;
      // Called only for the side effect of building the static tables the first time; the returned
      // arrays are not used here.
      getClassAttributeInfo();
      getClassElementInfo();
    }
    catch(LtException  ex)
    {
      // A failure during setup, including a failed method lookup in the table builders, ends in an
      // InternalError after the stack trace is printed, so construction does not complete.
      ex.printStackTrace();
      throw new InternalError();
    }
    catch(Exception  ex)
    {
      ex.printStackTrace();
      throw new InternalError();
    }
  }

  /**
   * Builds a copy whose collections and date objects are separate from this object's. After
   * super.clone, init resets every field of the copy to its default, and each step below copies
   * one field back. Optional values are copied only while their flag is set, so a field that is
   * not valid holds the init default in the copy rather than whatever this object still stores.
   */
  public Object clone() throws java.lang.CloneNotSupportedException
  {
    try
    {
      DetalleA newObject = (DetalleA) super.clone();
      newObject.init();

      // The toString round trip gives a new instance with the same value. For BigDecimal it also
      // keeps the scale, so 2.50 stays 2.50 rather than becoming 2.5.
      newObject._nroLinDet = new BigInteger(_nroLinDet.toString());

      // Each CdgItem is cloned before it is added to the copy's fresh collection, so changing an
      // item in one object does not reach the other.
      for (int i = 0; i < _cdgItem.count(); i++)
        newObject._cdgItem.add((CdgItemA)_cdgItem.getItem(i).clone());

      // Strings and the enum value cannot be changed, so copying the reference is enough.
      newObject._tpoDocLiq = _tpoDocLiq;
      newObject._indExe = _indExe;
      newObject._isValidIndExe = _isValidIndExe;
      newObject._nmbItem = _nmbItem;
      // When DscItem is not valid, the copy keeps the empty string from init. The flag itself is
      // copied either way.
      if (_isValidDscItem)
      {
        newObject._dscItem = _dscItem;
      }
      newObject._isValidDscItem = _isValidDscItem;
      if (_isValidQtyRef)
      {
        newObject._qtyRef = new BigDecimal(_qtyRef.toString());
      }
      newObject._isValidQtyRef = _isValidQtyRef;
      if (_isValidUnmdRef)
      {
        newObject._unmdRef = _unmdRef;
      }
      newObject._isValidUnmdRef = _isValidUnmdRef;
      if (_isValidPrcRef)
      {
        newObject._prcRef = new BigDecimal(_prcRef.toString());
      }
      newObject._isValidPrcRef = _isValidPrcRef;
      if (_isValidQtyItem)
      {
        newObject._qtyItem = new BigDecimal(_qtyItem.toString());
      }
      newObject._isValidQtyItem = _isValidQtyItem;

      for (int i = 0; i < _subcantidad.count(); i++)
        newObject._subcantidad.add((SubcantidadA)_subcantidad.getItem(i).clone());

      if (_isValidFchElabor)
      {
        // The DateTime is cloned rather than shared. setFchElabor writes into the held object, so
        // a shared one would change in both objects at once.
        newObject._fchElabor = (DateTime)_fchElabor.clone();
      }
      newObject._isValidFchElabor = _isValidFchElabor;
      if (_isValidFchVencim)
      {
        newObject._fchVencim = (DateTime)_fchVencim.clone();
      }
      newObject._isValidFchVencim = _isValidFchVencim;
      if (_isValidUnmdItem)
      {
        newObject._unmdItem = _unmdItem;
      }
      newObject._isValidUnmdItem = _isValidUnmdItem;
      if (_isValidPrcItem)
      {
        newObject._prcItem = new BigDecimal(_prcItem.toString());
      }
      newObject._isValidPrcItem = _isValidPrcItem;

      // Unlike the other two collections, items are added as they are, so the copy and this object
      // hold the same item objects.
      for (int i = 0; i < _codImpAdic.count(); i++)
        newObject._codImpAdic.add(_codImpAdic.getItem(i));

      newObject._montoItem = new BigInteger(_montoItem.toString());
      return newObject;
    }
    catch(CloneNotSupportedException cloneNotSpprtdEx)
    {
      // Both failures end in an InternalError after the stack trace is printed, so
      // CloneNotSupportedException does not reach the caller from here, despite the throws clause.
      cloneNotSpprtdEx.printStackTrace();
      throw new InternalError();
    }
    catch(LtException  ltEx)
    {
      ltEx.printStackTrace();
      throw new InternalError();
    }
  }

  //---------------------------------------------------
  //
  //  T a r g e t N a m e s p a c e
  //
  //---------------------------------------------------
  public String getTargetNamespace()
  {
    // The same namespace URI as getNamespace, the collections and every entry of the element
    // table.
    return "http://www.sii.cl/SiiDte";
  }

  //---------------------------------------------------
  //
  //  N r o L i n D e t
  //
  //---------------------------------------------------
  public BigInteger getNroLinDet() throws LtException
  {
    // Has no flag, so it always returns the stored value, which is 0 until set.
    return _nroLinDet;
  }

  public void setNroLinDet(BigInteger value) throws LtException
  {
    // Entry 0 is the NroLinDet entry. If the check throws, the assignment below does not run and
    // the old value stays.
    _elementInfo[0].checkRestriction(value);
    _nroLinDet = value;
  }

  //---------------------------------------------------
  //
  //  C d g I t e m
  //
  //---------------------------------------------------
  public CdgItemACol getCdgItem() 
  {
    // Returns the live collection, not a copy, so changes made through it change this object.
    return _cdgItem;
  }

  //---------------------------------------------------
  //
  //  T p o D o c L i q
  //
  //---------------------------------------------------
  public String getTpoDocLiq() throws LtException
  {
    return _tpoDocLiq;
  }

  public void setTpoDocLiq(String value) throws LtException
  {
    // Whitespace is processed before the check, so the restriction sees exactly the text that gets
    // stored. Entry 2 is TpoDocLiq.
    value = WhitespaceUtils.preserve(value);
    _elementInfo[2].checkRestriction(value);
    _tpoDocLiq = value;
  }

  //---------------------------------------------------
  //
  //  I n d E x e
  //
  //---------------------------------------------------
  public DetalleA_IndExe getIndExe() throws LtException
  {
    // Throws while the flag is false, even though _indExe then holds n1, so the default is never
    // handed out as if it had been set.
    if (!_isValidIndExe)
    {
      throw new LtInvalidStateException("The Property IndExe is not valid. Set IndExeValid = true");
    }
    return _indExe;
  }

  public void setIndExe(DetalleA_IndExe value) throws LtException
  {
    // No restriction check is made. Any value passed is stored and marks the field valid.
    _indExe = value;
    _isValidIndExe = true;
  }

  public boolean isValidIndExe()
  {
    return _isValidIndExe;
  }

  public void setValidIndExe(boolean value) throws LtException
  {
    // Acts only when the flag actually changes, and then resets the value to n1 in both
    // directions. So setValidIndExe(true) on an invalid field gives a valid n1,
    // setValidIndExe(false) drops the stored value, and passing the current flag keeps the value.
    if (value != _isValidIndExe)
    {
      _indExe = DetalleA_IndExe.n1;
      _isValidIndExe = value;
    }
  }

  //---------------------------------------------------
  //
  //  N m b I t e m
  //
  //---------------------------------------------------
  public String getNmbItem() throws LtException
  {
    return _nmbItem;
  }

  public void setNmbItem(String value) throws LtException
  {
    value = WhitespaceUtils.preserve(value);
    // Entry 4 is NmbItem. Entry 3 belongs to IndExe, which has no check.
    _elementInfo[4].checkRestriction(value);
    _nmbItem = value;
  }

  //---------------------------------------------------
  //
  //  D s c I t e m
  //
  //---------------------------------------------------
  public String getDscItem() throws LtException
  {
    if (!_isValidDscItem)
    {
      throw new LtInvalidStateException("The Property DscItem is not valid. Set DscItemValid = true");
    }
    return _dscItem;
  }

  public void setDscItem(String value) throws LtException
  {
    value = WhitespaceUtils.preserve(value);
    _elementInfo[5].checkRestriction(value);
    // The flag is raised only after the check passes, so a rejected value leaves both the flag and
    // the old value unchanged.
    _isValidDscItem = true;
    _dscItem = value;
  }

  public boolean isValidDscItem()
  {
    return _isValidDscItem;
  }

  public void setValidDscItem(boolean value) throws LtException
  {
    // The reset goes through setDscItem, so the empty string is whitespace-processed and checked,
    // and that call raises the flag. The assignment after it is what leaves the flag false after
    // setValidDscItem(false). If the empty string failed the check, the exception would leave the
    // flag as it was.
    if (value != _isValidDscItem)
    {
      setDscItem("");
      _isValidDscItem = value;
    }
  }

  //---------------------------------------------------
  //
  //  Q t y R e f
  //
  //---------------------------------------------------
  public BigDecimal getQtyRef() throws LtException
  {
    if (!_isValidQtyRef)
    {
      throw new LtInvalidStateException("The Property QtyRef is not valid. Set QtyRefValid = true");
    }
    return _qtyRef;
  }

  public void setQtyRef(BigDecimal value) throws LtException
  {
    // Entry 6 is QtyRef. As with the other optional setters, the flag is raised only once the
    // check has passed.
    _elementInfo[6].checkRestriction(value);
    _isValidQtyRef = true;
    _qtyRef = value;
  }

  public boolean isValidQtyRef()
  {
    return _isValidQtyRef;
  }

  /**
   * Resets to 0 directly, without the decimal restriction. The range here is
   * "0.000001" to "999999999999.999999", so 0 lies below that lower value. The flag is assigned
   * after the reset.
   */
  public void setValidQtyRef(boolean value) throws LtException
  {
    if (value != _isValidQtyRef)
    {
      _qtyRef = new BigDecimal(0);
      _isValidQtyRef = value;
    }
  }

  //---------------------------------------------------
  //
  //  U n m d R e f
  //
  //---------------------------------------------------
  public String getUnmdRef() throws LtException
  {
    if (!_isValidUnmdRef)
    {
      throw new LtInvalidStateException("The Property UnmdRef is not valid. Set UnmdRefValid = true");
    }
    return _unmdRef;
  }

  public void setUnmdRef(String value) throws LtException
  {
    value = WhitespaceUtils.preserve(value);
    // Entry 7 is UnmdRef.
    _elementInfo[7].checkRestriction(value);
    _isValidUnmdRef = true;
    _unmdRef = value;
  }

  public boolean isValidUnmdRef()
  {
    return _isValidUnmdRef;
  }

  public void setValidUnmdRef(boolean value) throws LtException
  {
    if (value != _isValidUnmdRef)
    {
      // The same reset through the setter as setValidDscItem, with the flag assigned last so it
      // ends up at the requested value.
      setUnmdRef("");
      _isValidUnmdRef = value;
    }
  }

  //---------------------------------------------------
  //
  //  P r c R e f
  //
  //---------------------------------------------------
  public BigDecimal getPrcRef() throws LtException
  {
    if (!_isValidPrcRef)
    {
      throw new LtInvalidStateException("The Property PrcRef is not valid. Set PrcRefValid = true");
    }
    return _prcRef;
  }

  public void setPrcRef(BigDecimal value) throws LtException
  {
    // Entry 8 is PrcRef.
    _elementInfo[8].checkRestriction(value);
    _isValidPrcRef = true;
    _prcRef = value;
  }

  public boolean isValidPrcRef()
  {
    return _isValidPrcRef;
  }

  /**
   * Same direct reset pattern as QtyRef, with the same decimal range.
   */
  public void setValidPrcRef(boolean value) throws LtException
  {
    if (value != _isValidPrcRef)
    {
      _prcRef = new BigDecimal(0);
      _isValidPrcRef = value;
    }
  }

  //---------------------------------------------------
  //
  //  Q t y I t e m
  //
  //---------------------------------------------------
  public BigDecimal getQtyItem() throws LtException
  {
    if (!_isValidQtyItem)
    {
      throw new LtInvalidStateException("The Property QtyItem is not valid. Set QtyItemValid = true");
    }
    return _qtyItem;
  }

  public void setQtyItem(BigDecimal value) throws LtException
  {
    // Entry 9 is QtyItem. Entry 10 belongs to the Subcantidad collection, which has no setter.
    _elementInfo[9].checkRestriction(value);
    _isValidQtyItem = true;
    _qtyItem = value;
  }

  public boolean isValidQtyItem()
  {
    return _isValidQtyItem;
  }

  /**
   * Same direct reset pattern as QtyRef, with the same decimal range.
   */
  public void setValidQtyItem(boolean value) throws LtException
  {
    if (value != _isValidQtyItem)
    {
      _qtyItem = new BigDecimal(0);
      _isValidQtyItem = value;
    }
  }

  //---------------------------------------------------
  //
  //  S u b c a n t i d a d
  //
  //---------------------------------------------------
  public SubcantidadACol getSubcantidad() 
  {
    // Returns the live collection, not a copy.
    return _subcantidad;
  }

  //---------------------------------------------------
  //
  //  F c h E l a b o r
  //
  //---------------------------------------------------
  public DateTime getFchElabor() throws LtException
  {
    if (!_isValidFchElabor)
    {
      throw new LtInvalidStateException("The Property FchElabor is not valid. Set FchElaborValid = true");
    }
    return _fchElabor;
  }

  public void setFchElabor(DateTime value) throws LtException
  {
    // Entry 11 is FchElabor. The value is checked before anything changes.
    _elementInfo[11].checkRestriction(value);
    _isValidFchElabor = true;
    // Writes the value into the held DateTime object, keeping that object's own type, instead of
    // storing the caller's reference. The getter then returns this held object.
    _fchElabor.setDateTime(value,_fchElabor.getType());
  }

  public boolean isValidFchElabor()
  {
    return _isValidFchElabor;
  }

  /**
   * Resets to a new date-typed DateTime directly, without the date restriction, before the flag
   * takes the requested state.
   */
  public void setValidFchElabor(boolean value) throws LtException
  {
    if (value != _isValidFchElabor)
    {
      _fchElabor = new DateTime(DateTimeType.date);
      _isValidFchElabor = value;
    }
  }

  //---------------------------------------------------
  //
  //  F c h V e n c i m
  //
  //---------------------------------------------------
  public DateTime getFchVencim() throws LtException
  {
    if (!_isValidFchVencim)
    {
      throw new LtInvalidStateException("The Property FchVencim is not valid. Set FchVencimValid = true");
    }
    return _fchVencim;
  }

  public void setFchVencim(DateTime value) throws LtException
  {
    // Entry 12 is FchVencim. As with FchElabor, the check comes first and the value is then
    // written into the held object.
    _elementInfo[12].checkRestriction(value);
    _isValidFchVencim = true;
    _fchVencim.setDateTime(value,_fchVencim.getType());
  }

  public boolean isValidFchVencim()
  {
    return _isValidFchVencim;
  }

  /**
   * Resets to a new date-typed DateTime directly, without the date restriction, before the flag
   * takes the requested state.
   */
  public void setValidFchVencim(boolean value) throws LtException
  {
    if (value != _isValidFchVencim)
    {
      _fchVencim = new DateTime(DateTimeType.date);
      _isValidFchVencim = value;
    }
  }

  //---------------------------------------------------
  //
  //  U n m d I t e m
  //
  //---------------------------------------------------
  public String getUnmdItem() throws LtException
  {
    if (!_isValidUnmdItem)
    {
      throw new LtInvalidStateException("The Property UnmdItem is not valid. Set UnmdItemValid = true");
    }
    return _unmdItem;
  }

  public void setUnmdItem(String value) throws LtException
  {
    value = WhitespaceUtils.preserve(value);
    // Entry 13 is UnmdItem.
    _elementInfo[13].checkRestriction(value);
    _isValidUnmdItem = true;
    _unmdItem = value;
  }

  public boolean isValidUnmdItem()
  {
    return _isValidUnmdItem;
  }

  public void setValidUnmdItem(boolean value) throws LtException
  {
    if (value != _isValidUnmdItem)
    {
      // The same reset through the setter as setValidDscItem, with the flag assigned last.
      setUnmdItem("");
      _isValidUnmdItem = value;
    }
  }

  //---------------------------------------------------
  //
  //  P r c I t e m
  //
  //---------------------------------------------------
  public BigDecimal getPrcItem() throws LtException
  {
    if (!_isValidPrcItem)
    {
      throw new LtInvalidStateException("The Property PrcItem is not valid. Set PrcItemValid = true");
    }
    return _prcItem;
  }

  public void setPrcItem(BigDecimal value) throws LtException
  {
    // Entry 14 is PrcItem. Entry 15 belongs to the CodImpAdic collection.
    _elementInfo[14].checkRestriction(value);
    _isValidPrcItem = true;
    _prcItem = value;
  }

  public boolean isValidPrcItem()
  {
    return _isValidPrcItem;
  }

  /**
   * Same direct reset pattern as QtyRef, with the same decimal range.
   */
  public void setValidPrcItem(boolean value) throws LtException
  {
    if (value != _isValidPrcItem)
    {
      _prcItem = new BigDecimal(0);
      _isValidPrcItem = value;
    }
  }

  //---------------------------------------------------
  //
  //  C o d I m p A d i c
  //
  //---------------------------------------------------
  public ImpAdicDTETypeCol getCodImpAdic() 
  {
    // Returns the live collection, not a copy.
    return _codImpAdic;
  }

  //---------------------------------------------------
  //
  //  M o n t o I t e m
  //
  //---------------------------------------------------
  public BigInteger getMontoItem() throws LtException
  {
    return _montoItem;
  }

  public void setMontoItem(BigInteger value) throws LtException
  {
    // Entry 16, the last one in the table, is MontoItem.
    _elementInfo[16].checkRestriction(value);
    _montoItem = value;
  }

  //---------------------------------------------------
  //
  //  g e t N a m e s p a c e
  //
  //---------------------------------------------------
  public String getNamespace()
  {
    return "http://www.sii.cl/SiiDte";
  }

  public XmlObjectBase getBase()
  {
    // Returns this object itself. The cast only changes the static type.
    return (XmlObjectBase)this;
  }

  //---------------------------------------------------
  //
  //  O n   E v e n t
  //
  //---------------------------------------------------
  protected void onEvent(XmlObjectBase msgSource, int msgType, Object data) throws LtInvalidStateException
  {
  }

  //---------------------------------------------------
  //
  //  E l e m e n t   C o n t a i n e r
  //
  //---------------------------------------------------
  private static ParentElementInfo _parentElementInfo  = null;
  /**
   * Shared by every instance and built once. The setters index into it by position, so init must
   * build it before any setter runs.
   */
  private static ElementInfo[] _elementInfo            = null;
  private static AttributeInfo[] _attributeInfo        = null;

  //---------------------------------------------------
  //
  //  g e t C l a s s I n f o
  //
  //---------------------------------------------------
  protected ParentElementInfo getClassInfo() throws Exception
  {
    // Built on first call and reused afterwards. It describes the class as a sequence-type element
    // named Detalle in the SiiDte namespace, whatever name was passed to a constructor.
    if (_parentElementInfo == null)
    {
      _parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence,  XmlElementType.Element, "Detalle", "http://www.sii.cl/SiiDte", true, false,
                            null, null, ConversionType.type_None,
                            null, false);
    }

    return _parentElementInfo;
  }

  //---------------------------------------------------
  //
  //  g e t E l e m e n t I n f o
  //
  //---------------------------------------------------
  protected ElementInfo[] getClassElementInfo() throws Exception
  {
    // Built once and shared. Each entry ties a child element name to this class's accessors, which
    // are found through name strings, so renaming a getter, setter, isValid method, this class or
    // its package must be mirrored here. Mnd entries pass no validity getter, Opt entries pass the
    // matching isValidX method, and collection entries pass only the collection getter. The array
    // order fixes the indexes the setters use, from 0 for NroLinDet to 16 for MontoItem.
    if (_elementInfo == null)
    {
      // String entries use WhitespaceRule.Preserve, matching the preserve call in their setters,
      // while number and date entries use Collapse.
      _elementInfo =  new ElementInfo[] {
                      new ElementInfoSeqPrimMnd("NroLinDet", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.DetalleA", "getNroLinDet"),
                        findSetterMethod("TelraNia.SiiDte.DetalleA", "setNroLinDet", "java.math.BigInteger"), null, null,
                        ConversionType.type_Integer, 
                        null, WhitespaceRule.Collapse, 
                        new PrimitiveRestrictions("", "-1", "-1", "1", "99", "", "", "-1")),
                      new ElementInfoSeqClsCol("CdgItem", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.DetalleA", "getCdgItem"), XmlElementType.Element),
                      new ElementInfoSeqPrimMnd("TpoDocLiq", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.DetalleA", "getTpoDocLiq"),
                        findSetterMethod("TelraNia.SiiDte.DetalleA", "setTpoDocLiq", "java.lang.String"), null, null,
                        ConversionType.type_String, 
                        null, WhitespaceRule.Preserve, 
                        new PrimitiveRestrictions("", "1", "3", "", "", "", "", "-1")),
                      new ElementInfoSeqEnumOpt("IndExe", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.DetalleA", "getIndExe"),
                        findSetterMethod("TelraNia.SiiDte.DetalleA", "setIndExe", "TelraNia.SiiDte.DetalleA_IndExe"), findGetterMethod("TelraNia.SiiDte.DetalleA", "isValidIndExe"), 
                        null, null, getEnumFromString("TelraNia.SiiDte.DetalleA_IndExe")),
                      new ElementInfoSeqPrimMnd("NmbItem", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.DetalleA", "getNmbItem"),
                        findSetterMethod("TelraNia.SiiDte.DetalleA", "setNmbItem", "java.lang.String"), null, null,
                        ConversionType.type_String, 
                        null, WhitespaceRule.Preserve, 
                        new PrimitiveRestrictions("", "-1", "80", "", "", "", "", "-1")),
                      new ElementInfoSeqPrimOpt("DscItem", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.DetalleA", "getDscItem"),
                        findSetterMethod("TelraNia.SiiDte.DetalleA", "setDscItem", "java.lang.String"), findGetterMethod("TelraNia.SiiDte.DetalleA", "isValidDscItem"), null, null,
                        ConversionType.type_String, 
                        null, WhitespaceRule.Preserve, 
                        new PrimitiveRestrictions("", "-1", "1000", "", "", "", "", "-1")),
                      new ElementInfoSeqPrimOpt("QtyRef", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.DetalleA", "getQtyRef"),
                        findSetterMethod("TelraNia.SiiDte.DetalleA", "setQtyRef", "java.math.BigDecimal"), findGetterMethod("TelraNia.SiiDte.DetalleA", "isValidQtyRef"), null, null,
                        ConversionType.type_Decimal, 
                        null, WhitespaceRule.Collapse, 
                        new PrimitiveRestrictions("", "-1", "-1", "0.000001", "999999999999.999999", "", "", "-1")),
                      new ElementInfoSeqPrimOpt("UnmdRef", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.DetalleA", "getUnmdRef"),
                        findSetterMethod("TelraNia.SiiDte.DetalleA", "setUnmdRef", "java.lang.String"), findGetterMethod("TelraNia.SiiDte.DetalleA", "isValidUnmdRef"), null, null,
                        ConversionType.type_String, 
                        null, WhitespaceRule.Preserve, 
                        new PrimitiveRestrictions("", "-1", "4", "", "", "", "", "-1")),
                      new ElementInfoSeqPrimOpt("PrcRef", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.DetalleA", "getPrcRef"),
                        findSetterMethod("TelraNia.SiiDte.DetalleA", "setPrcRef", "java.math.BigDecimal"), findGetterMethod("TelraNia.SiiDte.DetalleA", "isValidPrcRef"), null, null,
                        ConversionType.type_Decimal, 
                        null, WhitespaceRule.Collapse, 
                        new PrimitiveRestrictions("", "-1", "-1", "0.000001", "999999999999.999999", "", "", "-1")),
                      new ElementInfoSeqPrimOpt("QtyItem", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.DetalleA", "getQtyItem"),
                        findSetterMethod("TelraNia.SiiDte.DetalleA", "setQtyItem", "java.math.BigDecimal"), findGetterMethod("TelraNia.SiiDte.DetalleA", "isValidQtyItem"), null, null,
                        ConversionType.type_Decimal, 
                        null, WhitespaceRule.Collapse, 
                        new PrimitiveRestrictions("", "-1", "-1", "0.000001", "999999999999.999999", "", "", "-1")),
                      new ElementInfoSeqClsCol("Subcantidad", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.DetalleA", "getSubcantidad"), XmlElementType.Element),
                      new ElementInfoSeqPrimOpt("FchElabor", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.DetalleA", "getFchElabor"),
                        findSetterMethod("TelraNia.SiiDte.DetalleA", "setFchElabor", "com.daltenex.ltxmllib12.DateTime"), findGetterMethod("TelraNia.SiiDte.DetalleA", "isValidFchElabor"), null, null,
                        ConversionType.type_Date, 
                        null, WhitespaceRule.Collapse, 
                        new PrimitiveRestrictions("", "-1", "-1", "2000-01-01", "2050-12-31", "", "", "-1")),
                      new ElementInfoSeqPrimOpt("FchVencim", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.DetalleA", "getFchVencim"),
                        findSetterMethod("TelraNia.SiiDte.DetalleA", "setFchVencim", "com.daltenex.ltxmllib12.DateTime"), findGetterMethod("TelraNia.SiiDte.DetalleA", "isValidFchVencim"), null, null,
                        ConversionType.type_Date, 
                        null, WhitespaceRule.Collapse, 
                        new PrimitiveRestrictions("", "-1", "-1", "2000-01-01", "2050-12-31", "", "", "-1")),
                      new ElementInfoSeqPrimOpt("UnmdItem", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.DetalleA", "getUnmdItem"),
                        findSetterMethod("TelraNia.SiiDte.DetalleA", "setUnmdItem", "java.lang.String"), findGetterMethod("TelraNia.SiiDte.DetalleA", "isValidUnmdItem"), null, null,
                        ConversionType.type_String, 
                        null, WhitespaceRule.Preserve, 
                        new PrimitiveRestrictions("", "-1", "4", "", "", "", "", "-1")),
                      new ElementInfoSeqPrimOpt("PrcItem", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.DetalleA", "getPrcItem"),
                        findSetterMethod("TelraNia.SiiDte.DetalleA", "setPrcItem", "java.math.BigDecimal"), findGetterMethod("TelraNia.SiiDte.DetalleA", "isValidPrcItem"), null, null,
                        ConversionType.type_Decimal, 
                        null, WhitespaceRule.Collapse, 
                        new PrimitiveRestrictions("", "-1", "-1", "0.000001", "999999999999.999999", "", "", "-1")),
                      new ElementInfoSeqEnumCol("CodImpAdic", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.DetalleA", "getCodImpAdic")),
                      new ElementInfoSeqPrimMnd("MontoItem", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.DetalleA", "getMontoItem"),
                        findSetterMethod("TelraNia.SiiDte.DetalleA", "setMontoItem", "java.math.BigInteger"), null, null,
                        ConversionType.type_Integer, 
                        null, WhitespaceRule.Collapse, 
                        new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1"))
                      };
    }
    return _elementInfo;
  }

  //---------------------------------------------------
  //
  //  g e t A t t r i b u t e I n f o
  //
  //---------------------------------------------------
  protected AttributeInfo[] getClassAttributeInfo() throws Exception
  {
    if (_attributeInfo == null)
    {
      // An empty table, so this class has no attributes and all of its data is carried in child
      // elements.
      _attributeInfo = new AttributeInfo[0];
    }
    return _attributeInfo;
  }
}
