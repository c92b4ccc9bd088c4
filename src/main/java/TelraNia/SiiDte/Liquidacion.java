package TelraNia.SiiDte;

import TelraNia.EnvioDTE_v10Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.AttributeInfoPrimitive;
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
import com.daltenex.ltxmllib12.data.ElementInfoSeqClsMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

/**
 * Generated binding for the Liquidacion element: a sequence of Encabezado, Detalle, SubTotInfo,
 * Referencia, Comisiones, TED and TmstFirma, plus an ID attribute.
 */
@SuppressWarnings("serial")
public class Liquidacion extends XmlGeneratedClass
{

  protected EncabezadoA _encabezado;
  protected DetalleACol _detalle;
  protected SubTotInfoACol _subTotInfo;
  protected ReferenciaACol _referencia;
  protected ComisionesACol _comisiones;
  protected TEDA _tED;
  protected DateTime _tmstFirma;
  protected String _iD;

  public Liquidacion()
  {
    setElementName("Liquidacion");

    init();
  }

  public Liquidacion(String elementName)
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
      // Runs in every constructor and also in clone, so anything put here is also run again on
      // copies.
      Registration.iRegistrationIndicator = 0;

      _iD = "";

      _encabezado = new EncabezadoA("Encabezado");
      // Detalle must hold 1 to 60 items; the other collections allow 0 to 20 or 0 to 40. The
      // counts are checked when writing.
      _detalle = new DetalleACol("Detalle", "http://www.sii.cl/SiiDte", 1, 60);
      _subTotInfo = new SubTotInfoACol("SubTotInfo", "http://www.sii.cl/SiiDte", 0, 20);
      _referencia = new ReferenciaACol("Referencia", "http://www.sii.cl/SiiDte", 0, 40);
      _comisiones = new ComisionesACol("Comisiones", "http://www.sii.cl/SiiDte", 0, 20);
      _tED = new TEDA("TED");
      // The DateTime object is kept for the life of the instance; setTmstFirma copies a value into
      // it rather than swapping the object.
      _tmstFirma = new DateTime(DateTimeType.dateTime);

      // set up the meta data representation
      getClassAttributeInfo();
      // Fills the shared static metadata on first use; setID and setTmstFirma index into these
      // arrays, so it must run before either is called.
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
      Liquidacion newObject = (Liquidacion) super.clone();

      // restore the object to a like new state (not new but like new)
      newObject.init();

      // init reset ID to empty, so it is copied back after init.
      newObject._iD = this._iD;

      newObject._encabezado = null;
      if (_encabezado != null)
      {
        newObject._encabezado = (EncabezadoA) this._encabezado.clone();
      }
      // The copy starts with the empty collections from init, so each source item is cloned and
      // appended, keeping the order.
      for (int i = 0; i < this._detalle.count(); i++)
      {
        newObject._detalle.add((DetalleA) this._detalle.getItem(i).clone());
      }
      for (int i = 0; i < this._subTotInfo.count(); i++)
      {
        newObject._subTotInfo.add((SubTotInfoA) this._subTotInfo.getItem(i).clone());
      }
      for (int i = 0; i < this._referencia.count(); i++)
      {
        newObject._referencia.add((ReferenciaA) this._referencia.getItem(i).clone());
      }
      for (int i = 0; i < this._comisiones.count(); i++)
      {
        newObject._comisiones.add((ComisionesA) this._comisiones.getItem(i).clone());
      }

      newObject._tED = null;
      if (_tED != null)
      {
        newObject._tED = (TEDA) this._tED.clone();
      }
      // Clones the timestamp so that changing the copy's value does not change the source.
      newObject._tmstFirma = (DateTime) this._tmstFirma.clone();

      return newObject;

    }
    catch (CloneNotSupportedException e)
    {
      // should not hit this point
      e.printStackTrace();
      throw new InternalError();
    }
    catch (LtException e)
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

  public String getID() throws LtException
  {
    return _iD;
  }

  public void setID(String value) throws LtException
  {
    // Collapses whitespace before the check, so the stored ID is the collapsed form.
    value = WhitespaceUtils.collapse(value);

    // check with schema settings for the minimum xml representation
    ((AttributeInfoPrimitive) _attributeInfo[0]).checkRestriction(value);

    _iD = value;
  }

  public EncabezadoA getEncabezado()
  {
    return _encabezado;
  }

  public void setEncabezado(EncabezadoA value) throws LtException
  {
    // Rejects a null Encabezado because the element is mandatory; the rename below makes it write
    // under the name Encabezado whatever name it was built with.
    throw_IfPropertyIsNull(value, "Encabezado");
    if (value != null) {
      setElementName(value.getBase(), "Encabezado");
    }

    _encabezado = value;
  }

  public DetalleACol getDetalle()
  {
    return _detalle;
  }

  public SubTotInfoACol getSubTotInfo()
  {
    return _subTotInfo;
  }

  public ReferenciaACol getReferencia()
  {
    return _referencia;
  }

  public ComisionesACol getComisiones()
  {
    return _comisiones;
  }

  public TEDA getTED()
  {
    return _tED;
  }

  public void setTED(TEDA value) throws LtException
  {
    // Same rule as setEncabezado: TED is mandatory and is renamed to TED.
    throw_IfPropertyIsNull(value, "TED");
    if (value != null) {
      setElementName(value.getBase(), "TED");
    }

    _tED = value;
  }

  public DateTime getTmstFirma() throws LtException
  {
    return _tmstFirma;
  }

  public void setTmstFirma(DateTime value) throws LtException
  {

    // check with schema settings for the minimum xml representation
    _elementInfo[6].checkRestriction(value);

    // Keeps the dateTime type set in init, so a date-only value passed in is still stored as a
    // dateTime.
    _tmstFirma.setDateTime(value, _tmstFirma.getType());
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
  /**
   * Built once and shared by every instance; the array index order must match the indices used by
   * the setters.
   */
  private static volatile ElementInfo[] _elementInfo = null;
  private static AttributeInfo[] _attributeInfo = null;

  /**
   * function to get class information
   */
  protected ParentElementInfo getClassInfo() throws Exception
  {
    if (_parentElementInfo == null)
    {
      _parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "Liquidacion",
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
      // The order of entries gives the order of the sequence when the element is read or written.
      ElementInfo[] elementInfo = new ElementInfo[7];

      // \xsd:element\xsd:complexType\xsd:sequence\xsd:element
      elementInfo[0] = new ElementInfoSeqClsMnd("Encabezado", // internal name for meta data
          "http://www.sii.cl/SiiDte", // namespace for the element - minimum xml
          findGetterMethod("TelraNia.SiiDte.Liquidacion", "getEncabezado"), // getter method name in class
          findSetterMethod("TelraNia.SiiDte.Liquidacion", "setEncabezado", "TelraNia.SiiDte.EncabezadoA"), // setter
          // method
          // name
          // in
          // class
          XmlElementType.Element, // the xml type
          Class.forName("TelraNia.SiiDte.EncabezadoA"), // the class type for the element
          true); // nillable

      // \\xsd:element\\xsd:complexType\\xsd:sequence\\xsd:element
      elementInfo[1] = new ElementInfoSeqClsCol("Detalle", // internal name for meta data
          "http://www.sii.cl/SiiDte", // namespace for the element - minimum xml
          findGetterMethod("TelraNia.SiiDte.Liquidacion", "getDetalle"), // getter method name in class
          XmlElementType.Element); // the xml type

      // \\xsd:element\\xsd:complexType\\xsd:sequence\\xsd:element
      elementInfo[2] = new ElementInfoSeqClsCol("SubTotInfo", // internal name for meta data
          "http://www.sii.cl/SiiDte", // namespace for the element - minimum xml
          findGetterMethod("TelraNia.SiiDte.Liquidacion", "getSubTotInfo"), // getter method name in class
          XmlElementType.Element); // the xml type

      // \\xsd:element\\xsd:complexType\\xsd:sequence\\xsd:element
      elementInfo[3] = new ElementInfoSeqClsCol("Referencia", // internal name for meta data
          "http://www.sii.cl/SiiDte", // namespace for the element - minimum xml
          findGetterMethod("TelraNia.SiiDte.Liquidacion", "getReferencia"), // getter method name in class
          XmlElementType.Element); // the xml type

      // \\xsd:element\\xsd:complexType\\xsd:sequence\\xsd:element
      elementInfo[4] = new ElementInfoSeqClsCol("Comisiones", // internal name for meta data
          "http://www.sii.cl/SiiDte", // namespace for the element - minimum xml
          findGetterMethod("TelraNia.SiiDte.Liquidacion", "getComisiones"), // getter method name in class
          XmlElementType.Element); // the xml type

      // \\xsd:element\\xsd:complexType\\xsd:sequence\\xsd:element
      elementInfo[5] = new ElementInfoSeqClsMnd("TED", // internal name for meta data
          "http://www.sii.cl/SiiDte", // namespace for the element - minimum xml
          findGetterMethod("TelraNia.SiiDte.Liquidacion", "getTED"), // getter method name in class
          findSetterMethod("TelraNia.SiiDte.Liquidacion", "setTED", "TelraNia.SiiDte.TEDA"), // setter method
          // name in class
          XmlElementType.Element, // the xml type
          Class.forName("TelraNia.SiiDte.TEDA"), // the class type for the element
          true); // nillable

      // \xsd:element\xsd:complexType\xsd:sequence\xsd:element
      elementInfo[6] = new ElementInfoSeqPrimMnd("TmstFirma", // internal name for meta data
          "http://www.sii.cl/SiiDte", // namespace for the element - minimum xml
          findGetterMethod("TelraNia.SiiDte.Liquidacion", "getTmstFirma"), // getter method name in class
          findSetterMethod("TelraNia.SiiDte.Liquidacion", "setTmstFirma",
              "com.daltenex.ltxmllib12.DateTime"), // setter method name in class
          null, // validity method name in class
          null, // className of class that handles validity (null if in current class)
          ConversionType.type_DateTime, // the type to convert to and from after parsing, string, type conversion
          null, // format of date - used for custom dates
          WhitespaceRule.Collapse, // whitespace markup rules to apply to this string
          new PrimitiveRestrictions("", // language
              "-1", // minlength
              "-1", // maxlength
              "2000-01-01T00:00:00", // minInclusive
              "2050-12-31T23:59:59", // maxInclusive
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

      _attributeInfo = new AttributeInfo[1];

      // ID has no namespace, and no length or range limit beyond the collapse rule.
      _attributeInfo[0] = new AttributeInfoPrimitive(
          "ID", // attribute name
          "", // namespace for the element - minimum xml
          findGetterMethod("TelraNia.SiiDte.Liquidacion", "getID"), // getter method name in class
          findSetterMethod("TelraNia.SiiDte.Liquidacion", "setID", "java.lang.String"), // setter method name in
          // class
          ConversionType.type_String, // type to convert to and from after parsing, string, type conversion
          null, // format of date - used for custom dates
          WhitespaceRule.Collapse, // whitespace markup rules to apply to this string
          new PrimitiveRestrictions("", // language
              "-1", // minlength
              "-1", // maxlength
              "", // minInclusive
              "", // maxInclusive
              "", // minExclusive
              "", // maxExclusive
              "-1"), // maxDigits
          null); // ReferencedObject
    }
    return _attributeInfo;
  }

}
