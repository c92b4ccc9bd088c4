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
 * Root document type holding Encabezado, the item collections, TED and the signing timestamp.
 */
@SuppressWarnings({"deprecation", "unchecked", "rawtypes", "static-access", "serial"})
public class Documento extends XmlGeneratedClass
{
   // Holds the ID attribute; it starts as an empty string and is always stored
   // whitespace-collapsed.
   protected  String     _iD;
   protected  Encabezado     _encabezado;
   protected  DetalleCol _detalle;
   protected  SubTotInfoCol _subTotInfo;
   protected  DscRcgGlobalCol _dscRcgGlobal;
   protected  ReferenciaCol _referencia;
   protected  ComisionesCol _comisiones;
   protected  TED     _tED;
   protected  DateTime _tmstFirma;

   /**
    *  Default constructor, creates an object named Documento
    */
   public Documento()
   {
      super();
      setElementName("Documento");
      // The name is set before init, and init does not reset it.
      init();
   }

   /**
    *  Constructor with specific element name
    *  @param elementName  name of the Documento element
    */
   public Documento(String elementName)
   {
      super();
      setElementName(elementName);
      init();
   }

   /**
    *  Initalize the object objects
    */
   protected void init()
   {
      try
      {
         // This is a static flag that every Documento construction and clone resets.
         Registration.iRegistrationIndicator = 0;
         
         _iD               = "";
         // Encabezado and TED are mandatory, so they start as empty objects and not as null.
         _encabezado       = new Encabezado("Encabezado"); // mandatory
         // Detalle requires 1 to 60 entries. The collection starts empty, so at least one entry
         // must be added for the document to meet its minimum.
         _detalle          = new DetalleCol("Detalle", "http://www.sii.cl/SiiDte", 1, 60); // sequence
         // SubTotInfo, DscRcgGlobal and Comisions each allow 0 to 20 entries, and Referencia
         // allows 0 to 40.
         _subTotInfo       = new SubTotInfoCol("SubTotInfo", "http://www.sii.cl/SiiDte", 0, 20); // sequence
         _dscRcgGlobal     = new DscRcgGlobalCol("DscRcgGlobal", "http://www.sii.cl/SiiDte", 0, 20); // sequence
         _referencia       = new ReferenciaCol("Referencia", "http://www.sii.cl/SiiDte", 0, 40); // sequence
         _comisiones       = new ComisionesCol("Comisiones", "http://www.sii.cl/SiiDte", 0, 20); // sequence
         _tED              = new TED("TED"); // mandatory
         // TmstFirma is built with the dateTime type; setTmstFirma keeps this type when it copies
         // in a new value.
         _tmstFirma        = new DateTime(DateTimeType.dateTime);

         // initialize the meta data
         getClassAttributeInfo();
         getClassElementInfo();
      }
      catch (LtException e)
      {
         e.printStackTrace();
         // A metadata failure becomes an InternalError, so a constructor never returns a partly
         // built object.
         throw new InternalError();
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
         throw new InternalError();
      }
   }

   /**
    *  Returns a copy of this object and all of it's child and attribute data
    *  @return the cloned object
    *  @exception CloneNotSupportedException  if a field is not cloneable
    */
   public Object clone() throws CloneNotSupportedException
   {
      // init gives the copy fresh collections and child objects; without it the copy would share
      // those references with the original.
      try
      {
         // clone this object
         Documento newObject = (Documento) super.clone();

         // create all the objects
         newObject.init();

         // copy the property values over (primitives and strings)
         newObject._iD = _iD;

         // clone this objects sub objects
         newObject._encabezado = null;
         // The null check guards the clone call on a mandatory child, even though setEncabezado
         // rejects null.
         if (_encabezado != null)
            newObject._encabezado = (Encabezado)_encabezado.clone();

         // Items are cloned one by one through add, so the collection bounds also apply to the
         // copy.
         for (int i=0; i<_detalle.count(); i++)
            newObject._detalle.add((Detalle) _detalle.getItem(i).clone());
            
         for (int i=0; i<_subTotInfo.count(); i++)
            newObject._subTotInfo.add((SubTotInfo) _subTotInfo.getItem(i).clone());

         for (int i=0; i<_dscRcgGlobal.count(); i++)
            newObject._dscRcgGlobal.add((DscRcgGlobal) _dscRcgGlobal.getItem(i).clone());

         for (int i=0; i<_referencia.count(); i++)
            newObject._referencia.add((Referencia) _referencia.getItem(i).clone());

         for (int i=0; i<_comisiones.count(); i++)
            newObject._comisiones.add((Comisiones) _comisiones.getItem(i).clone());

         newObject._tED = null;
         if (_tED != null)
            newObject._tED = (TED)_tED.clone();

         // The timestamp is cloned so the copy and the original do not share a mutable DateTime.
         newObject._tmstFirma = (DateTime)_tmstFirma.clone();

         return newObject;
      }
      catch (CloneNotSupportedException e)
      {
         e.printStackTrace();
         throw new InternalError();
      }
      catch (LtException e)
      {
         e.printStackTrace();
         throw new InternalError();
      }
   }

   /**
    *  Get the target namespace of the document that will be created for this class
    *  @return the namespace to put any new elements in 
    */
   public String getTargetNamespace()
   {
      return "http://www.sii.cl/SiiDte";
   }

   /**
    *  Get the ID attribute
    */
   public String getID() throws LtException
   {
      return _iD;
   }

   /**
    *  Set the ID attribute, if the value is invalid a LtException is thrown
    *  @param value  new value for the attribute.
    */
   public void setID(String value) throws LtException
   {
      // check field constraints
      value = WhitespaceUtils.collapse(value);
      ((AttributeInfoPrimitive)_attributeInfo[0]).checkRestriction(value);

      _iD = value;
   }

   /**
    *  mandatory Encabezado element
    *
    *  @return the current Encabezado instance variable
    *  @element
    */
   public Encabezado getEncabezado()
   {
      return _encabezado;
   }

   /**
    *  mandatory Encabezado element
    *
    *  @param value new instance variable value
    *  @element
    *  @exception LtException
    */
   public void setEncabezado(Encabezado value) throws LtException
   {
      // make sure that the value is not being set to a null object
      throw_IfPropertyIsNull(value, "Encabezado");

      // The null guard follows throw_IfPropertyIsNull; the given object is renamed to Encabezado
      // so it serialises under that element.
      if (value != null)
         setElementName(value.getBase(), "Encabezado");

      _encabezado = value;
   }

   /**
    *  Get the entire set of Detalle associated with this Documento object
    *  @return entire set of Detalle associated with this object
    */
   public DetalleCol getDetalle()
   {
      return _detalle;
   }

   /**
    *  Get the entire set of SubTotInfo associated with this Documento object
    *  @return entire set of SubTotInfo associated with this object
    */
   public SubTotInfoCol getSubTotInfo()
   {
      return _subTotInfo;
   }

   /**
    *  Get the entire set of DscRcgGlobal associated with this Documento object
    *  @return entire set of DscRcgGlobal associated with this object
    */
   public DscRcgGlobalCol getDscRcgGlobal()
   {
      return _dscRcgGlobal;
   }

   /**
    *  Get the entire set of Referencia associated with this Documento object
    *  @return entire set of Referencia associated with this object
    */
   public ReferenciaCol getReferencia()
   {
      return _referencia;
   }

   /**
    *  Get the entire set of Comisiones associated with this Documento object
    *  @return entire set of Comisiones associated with this object
    */
   public ComisionesCol getComisiones()
   {
      return _comisiones;
   }

   /**
    *  mandatory TED element
    *
    *  @return the current TED instance variable
    *  @element
    */
   public TED getTED()
   {
      return _tED;
   }

   /**
    *  mandatory TED element
    *
    *  @param value new instance variable value
    *  @element
    *  @exception LtException
    */
   public void setTED(TED value) throws LtException
   {
      // make sure that the value is not being set to a null object
      throw_IfPropertyIsNull(value, "TED");

      // The given TED object is renamed to TED before it is stored.
      if (value != null)
         setElementName(value.getBase(), "TED");

      _tED = value;
   }

   /**
    *  mandatory TmstFirma element
    *
    *  @return the current DateTime instance variable
    *  @element
    */
   public DateTime getTmstFirma() throws LtException
   {
      // Returns the live object, so a caller that changes it skips the range check done in
      // setTmstFirma.
      return _tmstFirma;
   }

   /**
    *  mandatory TmstFirma element, checked against its restrictions
    *
    *  @param value  new instance variable value
    *  @element
    *  @exception LtException
    */
   public void setTmstFirma(DateTime value) throws LtException
   {
      // Index 7 is the TmstFirma entry; its restriction allows 2000-01-01T00:00:00 to
      // 2050-12-31T23:59:59, so for example a 2051 timestamp is rejected.
      _elementInfo[7].checkRestriction(value);

      // Copies the value into the existing object instead of replacing it, and keeps the type set
      // in init.
      _tmstFirma.setDateTime(value, _tmstFirma.getType());
   }

   /**
    *  Get the namespace of the XmlObjectBase object
    *  @return The namespace that the type or element belongs to, or blank if not in a namespace.
    */
   public String getNamespace()
   {
      return "http://www.sii.cl/SiiDte";
   }

   /**
    *  Get an XmlObjectBase reference to the XML object
    *  @return XmlObjectBase for this object
    */
   public XmlObjectBase getBase()
   {
      return this;
   }

   /**
    *  Called after an XML serialization or deserialization event to allow the 
    *  derived class to provide some pre or post-processing
    *
    *  @param msgSource  message source
    *  @param msgType    message type (pre-de/serialization, post-serialization)
    *  @param data       extra info dependend on msg type
    *  @exception LtInvalidStateException
    */
   protected void onEvent(XmlObjectBase msgSource, int msgType, Object data) throws LtInvalidStateException
   {
      // no additional checks
   }

   //
   // Stuff hidden from user
   //

   // XML serialization and deserialization methods
   private static ParentElementInfo        _parentElementInfo = null;
   private static volatile ElementInfo[]            _elementInfo = null;
   private static AttributeInfo[]          _attributeInfo = null;

   protected ParentElementInfo getClassInfo() throws Exception
   {
      if (_parentElementInfo == null)
      {
         // The static metadata is built lazily and shared; the null check is not synchronised.
         _parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "Documento", "http://www.sii.cl/SiiDte", true, false, null, null, ConversionType.type_None, null, false);
      }

      return _parentElementInfo;
   }

   protected ElementInfo[] getClassElementInfo() throws Exception
   {
      if (_elementInfo == null)
      {
         // Index order is the XML sequence order; setTmstFirma and setID depend on indices 7 and 0
         // staying where they are.
         ElementInfo[] elementInfo = new ElementInfo[8];

         // The true flag marks Encabezado as a mandatory class element; TED below uses the same
         // pattern.
         elementInfo[0] = (ElementInfo)new ElementInfoSeqClsMnd("Encabezado", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Documento", "getEncabezado"), findSetterMethod("TelraNia.SiiDte.Documento", "setEncabezado", "TelraNia.SiiDte.Encabezado"), XmlElementType.Element, Class.forName("TelraNia.SiiDte.Encabezado"), true);
         elementInfo[1] = (ElementInfo)new ElementInfoSeqClsCol("Detalle", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Documento", "getDetalle"), XmlElementType.Element);
         elementInfo[2] = (ElementInfo)new ElementInfoSeqClsCol("SubTotInfo", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Documento", "getSubTotInfo"), XmlElementType.Element);
         elementInfo[3] = (ElementInfo)new ElementInfoSeqClsCol("DscRcgGlobal", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Documento", "getDscRcgGlobal"), XmlElementType.Element);
         elementInfo[4] = (ElementInfo)new ElementInfoSeqClsCol("Referencia", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Documento", "getReferencia"), XmlElementType.Element);
         elementInfo[5] = (ElementInfo)new ElementInfoSeqClsCol("Comisiones", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Documento", "getComisiones"), XmlElementType.Element);
         elementInfo[6] = (ElementInfo)new ElementInfoSeqClsMnd("TED", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Documento", "getTED"), findSetterMethod("TelraNia.SiiDte.Documento", "setTED", "TelraNia.SiiDte.TED"), XmlElementType.Element, Class.forName("TelraNia.SiiDte.TED"), true);
         // The restriction arguments are placed so that the fourth and fifth are the inclusive
         // lower and upper bounds of the date range.
         elementInfo[7] = (ElementInfo)new ElementInfoSeqPrimMnd("TmstFirma", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Documento", "getTmstFirma"), findSetterMethod("TelraNia.SiiDte.Documento", "setTmstFirma", "com.daltenex.ltxmllib12.DateTime"), null, null, ConversionType.type_DateTime, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "2000-01-01T00:00:00", "2050-12-31T23:59:59", "", "", "-1"));
         _elementInfo = elementInfo;
      }

      return _elementInfo;
   }

   protected AttributeInfo[] getClassAttributeInfo() throws Exception
   {
      if (_attributeInfo == null)
      {
         _attributeInfo = new AttributeInfo[1];

         // The ID attribute is collapsed for whitespace, to match setID.
         _attributeInfo[0] = (AttributeInfo)new AttributeInfoPrimitive("ID", "", findGetterMethod("TelraNia.SiiDte.Documento", "getID"), findSetterMethod("TelraNia.SiiDte.Documento", "setID", "java.lang.String"), ConversionType.type_String, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1"), null);
      }

      return _attributeInfo;
   }
}//end Documento
