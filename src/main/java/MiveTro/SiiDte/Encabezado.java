/*
 * Builds the document header as a sequence element whose children are four nested generated
 * objects plus one optional RUT string. init creates fresh IdDoc, Emisor, Receptor and Totales
 * objects. The setters replace them, giving each one its fixed element name, and clone deep-copies
 * them. RUTProvSW follows the validity-flag pattern of the optional values in Emisor and is
 * checked against the restriction at index 3 of the static element table.
 */
package MiveTro.SiiDte;

import MiveTro.EnvioBOLETA_v11Lib.Registration;

import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.PrimitiveRestrictions;
import com.daltenex.ltxmllib12.WhitespaceRule;
import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.exceptions.LtException;

public class Encabezado extends com.daltenex.ltxmllib12.XmlGeneratedClass
{
  /**
   * init creates all four child objects under their fixed names, so a new header has every child
   * present.
   */
  protected IdDoc _idDoc;
  protected Emisor _emisor;
  protected Receptor _receptor;
  protected boolean _isValidRUTProvSW;
  protected String _rUTProvSW;
  protected Totales _totales;
  public Encabezado(){//class constructor
      
    setElementName("Encabezado");
    init();
  }

  public Encabezado(String xmlLocalName){//class constructor overload
      
    setElementName(xmlLocalName);
    init();
  }

  protected void init()
  {
      
    try
    {
      Registration.iRegistrationIndicator = 0;
      // Each child is built with its local name; replacing one through a setter ties the incoming
      // object to the same name.
      this._idDoc = new IdDoc("IdDoc");
      this._emisor = new Emisor("Emisor");
      this._receptor = new Receptor("Receptor");
      this._rUTProvSW = "";
      this._isValidRUTProvSW = false;
      this._totales = new Totales("Totales");
      // Fills the static tables before any setter reads _elementInfo. Failures are printed and
      // become InternalError.
      getClassAttributeInfo();
      getClassElementInfo();
    }
    catch (com.daltenex.ltxmllib12.exceptions.LtException e)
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

  public Object clone() throws CloneNotSupportedException
  {
      
    try
    {
      if (false) {
        throw (LtException) null;
      }
      Encabezado newObject = (Encabezado) super.clone();
      // init gives the copy fresh children, which are then discarded and replaced with clones of
      // this object's children. The copy therefore shares no child object with the source, and a
      // null child in the source stays null in the copy.
      newObject.init();
      newObject._idDoc = null;
      if (this._idDoc != null) {
        newObject._idDoc = ((IdDoc) this._idDoc.clone());
      }
      newObject._emisor = null;
      if (this._emisor != null) {
        newObject._emisor = ((Emisor) this._emisor.clone());
      }
      newObject._receptor = null;
      if (this._receptor != null) {
        newObject._receptor = ((Receptor) this._receptor.clone());
      }
      // The optional string is copied only when present; otherwise the copy keeps the empty
      // default from init.
      if (this._isValidRUTProvSW) {
        newObject._rUTProvSW = this._rUTProvSW;
      }
      newObject._isValidRUTProvSW = this._isValidRUTProvSW;
      newObject._totales = null;
      if (this._totales != null) {
        newObject._totales = ((Totales) this._totales.clone());
      }
      return newObject;
    }
    catch (CloneNotSupportedException e)
    {
      e.printStackTrace(); throw new InternalError();
    }
    catch (com.daltenex.ltxmllib12.exceptions.LtException e)
    {
      e.printStackTrace();
    }
    throw new InternalError();
  }

  public String getTargetNamespace() {
    return "http://www.sii.cl/SiiDte";
  }

  public IdDoc getIdDoc()
  {
      
    return this._idDoc;
  }

  public void setIdDoc(IdDoc value) throws com.daltenex.ltxmllib12.exceptions.LtException
  {
      
    // Passes the property name to the null-check helper. The child and the fixed name IdDoc then
    // go to setElementName before storing, so the stored child carries that name however it was
    // constructed, for example an IdDoc built as new IdDoc("Other").
    throw_IfPropertyIsNull(value, "IdDoc");
    if (value != null) {
      setElementName(value.getBase(), "IdDoc");
    }
    this._idDoc = value;
  }

  public Emisor getEmisor() {
    return this._emisor;
  }

  public void setEmisor(Emisor value) throws com.daltenex.ltxmllib12.exceptions.LtException
  {
      
    // Same steps as setIdDoc, with the fixed name Emisor.
    throw_IfPropertyIsNull(value, "Emisor");
    if (value != null) {
      setElementName(value.getBase(), "Emisor");
    }
    this._emisor = value;
  }

  public Receptor getReceptor()
  {
      
    return this._receptor;
  }

  public void setReceptor(Receptor value) throws com.daltenex.ltxmllib12.exceptions.LtException
  {
      
    // Same steps as setIdDoc, with the fixed name Receptor.
    throw_IfPropertyIsNull(value, "Receptor");
    if (value != null) {
      setElementName(value.getBase(), "Receptor");
    }
    this._receptor = value;
  }

  public String getRUTProvSW() throws com.daltenex.ltxmllib12.exceptions.LtException
  {
      
    // Reading the provider RUT while it is marked absent throws instead of returning the empty
    // default.
    if (!this._isValidRUTProvSW)
    {
      throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property RUTProvSW is not valid. Set RUTProvSWValid = true");
    }
    return this._rUTProvSW;
  }

  public void setRUTProvSW(String value) throws com.daltenex.ltxmllib12.exceptions.LtException
  {
      
    value = WhitespaceUtils.preserve(value);
    // Index 3 is the RUTProvSW entry; the three class entries before it take indexes 0 to 2. The
    // pattern needs digits, a hyphen, then a digit or K.
    this._elementInfo[3].checkRestriction(value);
    this._isValidRUTProvSW = true;
    this._rUTProvSW = value;
  }

  public boolean isValidRUTProvSW() {
    return this._isValidRUTProvSW;
  }

  public void setValidRUTProvSW(boolean value)
    throws com.daltenex.ltxmllib12.exceptions.LtException
  {
      
    // Unlike the toggles in Emisor, the empty string is assigned directly. No restriction check
    // runs, and the flag simply takes the requested value.
    if (value != this._isValidRUTProvSW)
    {
      this._rUTProvSW = "";
      this._isValidRUTProvSW = value;
    }
  }

  public Totales getTotales()
  {
      
    return this._totales;
  }

  public void setTotales(Totales value) throws com.daltenex.ltxmllib12.exceptions.LtException
  {
      
    // Same steps as setIdDoc, with the fixed name Totales.
    throw_IfPropertyIsNull(value, "Totales");
    if (value != null) {
      setElementName(value.getBase(), "Totales");
    }
    this._totales = value;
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
   * Does nothing with events, including those from the nested child objects.
   */
  protected void onEvent(com.daltenex.ltxmllib12.XmlObjectBase msgSource, int msgType, Object data)
    throws com.daltenex.ltxmllib12.exceptions.LtInvalidStateException
  {
      
  }

  private static com.daltenex.ltxmllib12.ParentElementInfo _parentElementInfo = null;
  private static com.daltenex.ltxmllib12.ElementInfo[] _elementInfo = null;
  private static com.daltenex.ltxmllib12.AttributeInfo[] _attributeInfo = null;

  protected com.daltenex.ltxmllib12.ParentElementInfo getClassInfo()
    throws Exception
  {
      
    if (_parentElementInfo == null)
    {
      _parentElementInfo = new com.daltenex.ltxmllib12.ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "Encabezado", "http://www.sii.cl/SiiDte", true, false, null, null, ConversionType.type_None, null, false);
    }

    return _parentElementInfo;
  }

  protected com.daltenex.ltxmllib12.ElementInfo[] getClassElementInfo()
    throws Exception
  {
      
    if (_elementInfo == null)
    {
      // The order is IdDoc, Emisor, Receptor, RUTProvSW, Totales. This is both the sequence order
      // in XML and the index order that setRUTProvSW depends on. The four class entries load their
      // types with Class.forName, so a renamed child class must be renamed in these strings too.
      _elementInfo = new com.daltenex.ltxmllib12.ElementInfo[] { new com.daltenex.ltxmllib12.data.ElementInfoSeqClsMnd("IdDoc", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.Encabezado", "getIdDoc"), findSetterMethod("MiveTro.SiiDte.Encabezado", "setIdDoc", "MiveTro.SiiDte.IdDoc"), XmlElementType.Element, Class.forName("MiveTro.SiiDte.IdDoc"), true), new com.daltenex.ltxmllib12.data.ElementInfoSeqClsMnd("Emisor", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.Encabezado", "getEmisor"), findSetterMethod("MiveTro.SiiDte.Encabezado", "setEmisor", "MiveTro.SiiDte.Emisor"), XmlElementType.Element, Class.forName("MiveTro.SiiDte.Emisor"), true), new com.daltenex.ltxmllib12.data.ElementInfoSeqClsMnd("Receptor", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.Encabezado", "getReceptor"), findSetterMethod("MiveTro.SiiDte.Encabezado", "setReceptor", "MiveTro.SiiDte.Receptor"), XmlElementType.Element, Class.forName("MiveTro.SiiDte.Receptor"), true), new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("RUTProvSW", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.Encabezado", "getRUTProvSW"), findSetterMethod("MiveTro.SiiDte.Encabezado", "setRUTProvSW", "java.lang.String"), findGetterMethod("MiveTro.SiiDte.Encabezado", "isValidRUTProvSW"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("[0-9]+-([0-9]|K)", "3", "10", "", "", "", "", "-1")), new com.daltenex.ltxmllib12.data.ElementInfoSeqClsMnd("Totales", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.Encabezado", "getTotales"), findSetterMethod("MiveTro.SiiDte.Encabezado", "setTotales", "MiveTro.SiiDte.Totales"), XmlElementType.Element, Class.forName("MiveTro.SiiDte.Totales"), true) };
    }
    return _elementInfo;
  }

  protected com.daltenex.ltxmllib12.AttributeInfo[] getClassAttributeInfo()
    throws Exception
  {
      
    if (_attributeInfo == null)
    {
      // The header element has no attributes, so this table is empty.
      _attributeInfo = new com.daltenex.ltxmllib12.AttributeInfo[0];
    }
    return _attributeInfo;
  }
}
