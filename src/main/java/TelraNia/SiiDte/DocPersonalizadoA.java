package TelraNia.SiiDte;

import TelraNia.EnvioDTE_v10Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.AttributeInfoPrimitive;
import com.daltenex.ltxmllib12.ConversionType;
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
import com.daltenex.ltxmllib12.data.ElementInfoSeqClsOpt;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

/**
 *   Personalised fields of a document (DocPersonalizado element)
 */
@SuppressWarnings({"deprecation", "unchecked", "rawtypes", "static-access"})
public class DocPersonalizadoA extends XmlGeneratedClass
{
   // Holds the whitespace-collapsed dteID value; init sets it to an empty string, and setDteID
   // only stores a value that passed the attribute restriction check.
   protected  String     _dteID;
   // The collections below start empty with a minimum of 0 and a maximum of -1, which the
   // collection takes as no upper bound.
   protected  CampoStringACol   _campoString;
   protected  CampoNumeroACol   _campoNumero;
   protected  CampoFechaACol   _campoFecha;
   // Null means the Impresion element is absent; setImpresion may set it back to null.
   protected  ImpresionA     _impresion; // optional
   protected  ImpresionDetalleACol   _impresionDetalle;

   /**
    *  Default constructor, creates an object named DocPersonalizado
    */
   public DocPersonalizadoA()
   {
      super();
      setElementName("DocPersonalizado");
      // init runs after setElementName, so the element name passed in survives the reset of all
      // fields.
      init();
   }

   /**
    *  Constructor with specific element name
    *  @param elementName  name of the DocPersonalizado element
    */
   public DocPersonalizadoA(String elementName)
   {
      super();
      setElementName(elementName);
      init();
   }

   /**
    *  Initalize the object objects
    */
   @SuppressWarnings({ "deprecation", "unchecked", "rawtypes", "static-access" })
   protected void init()
   {
      try
      {
         // Every init clears this shared registration flag, so each construction or clone writes
         // the static field again.
         Registration.iRegistrationIndicator = 0;
         
         _dteID               = "";
         // The lowercase element names campoString, campoNumero and campoFecha here must match the
         // names in getClassElementInfo.
         _campoString         = new CampoStringACol("campoString", "http://www.sii.cl/SiiDte", 0, -1); // sequence
         _campoNumero         = new CampoNumeroACol("campoNumero", "http://www.sii.cl/SiiDte", 0, -1); // sequence
         _campoFecha          = new CampoFechaACol("campoFecha", "http://www.sii.cl/SiiDte", 0, -1); // sequence
         _impresion           = null;
         _impresionDetalle    = new ImpresionDetalleACol("ImpresionDetalle", "http://www.sii.cl/SiiDte", 0, -1); // sequence

         // initialize the meta data
         getClassAttributeInfo();
         // Builds the static metadata on first use; setDteID reads _attributeInfo[0], so this must
         // have run before any setter call.
         getClassElementInfo();
      }
      catch (LtException e)
      {
         e.printStackTrace();
         // Any failure while building metadata becomes an InternalError, so construction never
         // returns a half-initialised object.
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
      // super.clone copies field references, so init is called on the copy to give it its own
      // empty collections before the items are copied in. Without that step the copy and the
      // original would share lists.
      try
      {
         // clone this object
         DocPersonalizadoA newObject = (DocPersonalizadoA) super.clone();

         // create all the objects
         newObject.init();

         // copy the property values over (primitives and strings)
         newObject._dteID = _dteID;

         // clone this objects sub objects
         for (int i=0; i<_campoString.count(); i++)
            newObject._campoString.add((CampoStringA) _campoString.getItem(i).clone());
         // Each item is cloned, so changing a child in the copy leaves the original unchanged.
         for (int i=0; i<_campoNumero.count(); i++)
            newObject._campoNumero.add((CampoNumeroA) _campoNumero.getItem(i).clone());
         for (int i=0; i<_campoFecha.count(); i++)
            newObject._campoFecha.add((CampoFechaA) _campoFecha.getItem(i).clone());
         
         // Starts as null so the copy keeps Impresion absent when the original has none.
         newObject._impresion = null;
         if (_impresion != null)
            newObject._impresion = (ImpresionA)_impresion.clone();

         for (int i=0; i<_impresionDetalle.count(); i++)
            newObject._impresionDetalle.add((ImpresionDetalleA) _impresionDetalle.getItem(i).clone());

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
    *  Get the dteID attribute
    */
   public String getDteID() throws LtException
   {
      return _dteID;
   }

   /**
    *  Set the dteID attribute, if the value is invalid a LtException is thrown
    *  @param value  new value for the attribute.
    */
   public void setDteID(String value) throws LtException
   {
      // check field constraints
      value = WhitespaceUtils.collapse(value);
      ((AttributeInfoPrimitive)_attributeInfo[0]).checkRestriction(value);

      // Stored only after collapse and the restriction check both succeed; a rejected value leaves
      // the old one unchanged.
      _dteID = value;
   }

   /**
    *  Get the entire set of CampoString associated with this DocPersonalizadoA object
    *  @return entire set of CampoString associated with this object
    */
   public CampoStringACol getCampoString()
   {
      return _campoString;
   }

   /**
    *  Get the entire set of CampoNumero associated with this DocPersonalizadoA object
    *  @return entire set of CampoNumero associated with this object
    */
   public CampoNumeroACol getCampoNumero()
   {
      return _campoNumero;
   }

   /**
    *  Get the entire set of CampoFecha associated with this DocPersonalizadoA object
    *  @return entire set of CampoFecha associated with this object
    */
   public CampoFechaACol getCampoFecha()
   {
      return _campoFecha;
   }

   /**
    *  optional Impresion element
    *
    *  @return the current Impresion instance variable
    *  @element
    */
   public ImpresionA getImpresion()
   {
      return _impresion;
   }

   /**
    *  optional Impresion element
    *
    *  @param value new instance variable value
    *  @element
    *  @exception LtException
    */
   public void setImpresion(ImpresionA value) throws LtException
   {
      // Null clears the optional element; no name is forced on it.
      if (value == null)
      {
         _impresion = null;
      }
      else
      {
         // Renames the given object to Impresion so it serialises under this element whatever name
         // it was created with.
         setElementName(value.getBase(), "Impresion");
         _impresion = value;
      }
   }

   /**
    *  Get the entire set of ImpresionDetalle associated with this DocPersonalizadoA object
    *  @return entire set of ImpresionDetalle associated with this object
    */
   public ImpresionDetalleACol getImpresionDetalle()
   {
      return _impresionDetalle;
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
         // The element info is shared by all instances and built lazily; the null check is not
         // synchronised.
         _parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "DocPersonalizado", "http://www.sii.cl/SiiDte", true, false, null, null, ConversionType.type_None, null, false);
      }

      return _parentElementInfo;
   }

   protected ElementInfo[] getClassElementInfo() throws Exception
   {
      if (_elementInfo == null)
      {
         // The order here is the XML sequence order: campoString, campoNumero, campoFecha,
         // Impresion, ImpresionDetalle.
         ElementInfo[] elementInfo = new ElementInfo[5];

         elementInfo[0] = (ElementInfo)new ElementInfoSeqClsCol("campoString", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.DocPersonalizadoA", "getCampoString"), XmlElementType.Element);
         elementInfo[1] = (ElementInfo)new ElementInfoSeqClsCol("campoNumero", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.DocPersonalizadoA", "getCampoNumero"), XmlElementType.Element);
         elementInfo[2] = (ElementInfo)new ElementInfoSeqClsCol("campoFecha", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.DocPersonalizadoA", "getCampoFecha"), XmlElementType.Element);
         // Only the optional Impresion entry has a setter and a concrete class, because it is one
         // object and not a collection.
         elementInfo[3] = (ElementInfo)new ElementInfoSeqClsOpt("Impresion", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.DocPersonalizadoA", "getImpresion"), findSetterMethod("TelraNia.SiiDte.DocPersonalizadoA", "setImpresion", "TelraNia.SiiDte.ImpresionA"), XmlElementType.Element, Class.forName("TelraNia.SiiDte.ImpresionA"));
         elementInfo[4] = (ElementInfo)new ElementInfoSeqClsCol("ImpresionDetalle", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.DocPersonalizadoA", "getImpresionDetalle"), XmlElementType.Element);
         _elementInfo = elementInfo;
      }

      return _elementInfo;
   }

   protected AttributeInfo[] getClassAttributeInfo() throws Exception
   {
      if (_attributeInfo == null)
      {
         _attributeInfo = new AttributeInfo[1];

         // The collapse rule here matches the WhitespaceUtils.collapse call in setDteID.
         _attributeInfo[0] = (AttributeInfo)new AttributeInfoPrimitive("dteID", "", findGetterMethod("TelraNia.SiiDte.DocPersonalizadoA", "getDteID"), findSetterMethod("TelraNia.SiiDte.DocPersonalizadoA", "setDteID", "java.lang.String"), ConversionType.type_String, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1"), null);
      }

      return _attributeInfo;
   }
}//end DocPersonalizadoA
