package TelraNia.SiiDte;

import TelraNia.EnvioDTE_v10Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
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
import com.daltenex.ltxmllib12.data.ElementInfoSeqEnumMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Holds one Comisiones line. Every child is mandatory except TasaComision and ValComIVA, whose
 * presence is tracked by separate validity flags.
 */
public class Comisiones extends XmlGeneratedClass
{

   /* Constructor for Comisiones */
   public Comisiones()
   {
     super();
     setElementName("Comisiones");

     // Apply the default values
     init();
   }

   public Comisiones(String elementName)
   {
      super();
      setElementName(elementName);

      // Apply the default values
      init();
   }

   /**
    * Sets the defaults. Both optional values start as invalid, so their getters throw until a
    * value is set. init also forces the metadata load that the setters' _elementInfo indexing
    * depends on.
    */
   protected void init()
   {
      try
      {
         // Reset the registration indicator
         Registration.iRegistrationIndicator = 0;
  
         // Use the Default values as the initial values for the class (and all its attributes)
         _nroLinCom = BigInteger.ZERO;
         _tipoMovim = Comisiones_TipoMovim.C;
         _glosa = "";
         _tasaComision = new BigDecimal("0");
         _isValidTasaComision = false;
         _valComNeto = BigInteger.ZERO;
         _valComExe = BigInteger.ZERO;
         _valComIVA = BigInteger.ZERO;
         _isValidValComIVA = false;
         getClassAttributeInfo();
         getClassElementInfo();
      }
      catch(LtException ex)
      {
         ex.printStackTrace();
         throw new java.lang.InternalError();
      }
      catch(Exception ex)
      {
         ex.printStackTrace();
         throw new java.lang.InternalError();
      }
  



   }
   /**
    * BigInteger and BigDecimal values are rebuilt from their string form. The optional values are
    * copied only when their flag is set; otherwise the copy keeps the defaults from init.
    */
   public Object clone() throws CloneNotSupportedException
   {
      try
      {
         Comisiones newObject =(Comisiones) super.clone();
         // Re-run initialisation, then copy the field values over the defaults.
         newObject.init();
   
         
         // Clone the simple Data type attribute fields.
         newObject._nroLinCom = new BigInteger(this._nroLinCom.toString());
                  // copy the simple enum value (this will be for simpleData elements and attributes that have an enumeration)
         newObject._tipoMovim = this._tipoMovim;
                  // Clone the simple Data type attribute fields.
         newObject._glosa = this._glosa;
                  // Clone the simple Data type attribute fields.
         
         if(this._isValidTasaComision)
            newObject._tasaComision = new BigDecimal(this._tasaComision.toString());
   
         // The flag is copied after the value so the copy reports the same presence state as the
         // source.
         newObject._isValidTasaComision = this._isValidTasaComision;
            
         // Clone the simple Data type attribute fields.
         newObject._valComNeto = new BigInteger(this._valComNeto.toString());
                  // Clone the simple Data type attribute fields.
         newObject._valComExe = new BigInteger(this._valComExe.toString());
                  
         if(this._isValidValComIVA)
            newObject._valComIVA = new BigInteger(this._valComIVA.toString());
   
         newObject._isValidValComIVA = this._isValidValComIVA;
            
         return newObject;
      }
      catch(CloneNotSupportedException ex)
      {
         ex.printStackTrace();
         throw new java.lang.InternalError();
      }
   
   }
   public java.lang.String getTargetNamespace()     {
      return "http://www.sii.cl/SiiDte";
   }
         /* The following method is associated with the NroLinCom Element */


   public BigInteger getNroLinCom() throws LtException 
   {
         return _nroLinCom;
      }
   /**
    * Must lie in 1 to 20 inclusive. A value of 0 or 21 throws and leaves the previous value
    * unchanged.
    */
   public void setNroLinCom(BigInteger value) throws LtException 
   {
         _elementInfo[0].checkRestriction(value);
         _nroLinCom = value;
      }
         
         
         /* The following method is associated with the TipoMovim Element */


   public Comisiones_TipoMovim getTipoMovim() 
   {
         return _tipoMovim;
      }
   /**
    * No restriction check is done here, so null is accepted as it stands.
    */
   public void setTipoMovim(Comisiones_TipoMovim value) 
   {
         _tipoMovim = value;
      }
         
         
         /* The following method is associated with the Glosa Element */


   public String getGlosa() throws LtException 
   {
         return _glosa;
      }
   /**
    * Whitespace is preserved and the length must be between 1 and 60, so an empty string is
    * rejected.
    */
   public void setGlosa(String value) throws LtException 
   {
         value = WhitespaceUtils.preserve(value);
         _elementInfo[2].checkRestriction(value);
         _glosa = value;
      }
         
         
         /* The following method is associated with the TasaComision Element */


   public BigDecimal getTasaComision() throws LtException 
   { 
      // Reading an absent optional value throws instead of returning the 0 default.
      if(_isValidTasaComision == false)
         throw new LtInvalidStateException("The Property TasaComision is not valid. Set TasaComisionValid = true");

         return _tasaComision;
      }
   /**
    * Must be between 0.01 and 999.99. A successful set also marks the element present.
    */
   public void setTasaComision(BigDecimal value) throws LtException 
   {
         _elementInfo[3].checkRestriction(value);
         _isValidTasaComision = true;
         _tasaComision = value;
      }
         
   public boolean isValidTasaComision()
   {
      return _isValidTasaComision;
   }
   
   /**
    * Only acts when the state changes. It first resets the stored value to 0 directly, without
    * the range check, and then applies the requested flag.
    */
   public void setValidTasaComision(boolean value) throws LtException
   {
      if(value != _isValidTasaComision)
      {
         _tasaComision = new BigDecimal("0");
         
         _isValidTasaComision = value;
      }
   }
         
         
         /* The following method is associated with the ValComNeto Element */


   public BigInteger getValComNeto() throws LtException 
   {
         return _valComNeto;
      }
   /**
    * Must be 0 or more; there is no upper bound.
    */
   public void setValComNeto(BigInteger value) throws LtException 
   {
         _elementInfo[4].checkRestriction(value);
         _valComNeto = value;
      }
         
         
         /* The following method is associated with the ValComExe Element */


   public BigInteger getValComExe() throws LtException 
   {
         return _valComExe;
      }
   /**
    * Same rule as ValComNeto: a non-negative integer with no upper bound.
    */
   public void setValComExe(BigInteger value) throws LtException 
   {
         _elementInfo[5].checkRestriction(value);
         _valComExe = value;
      }
         
         
         /* The following method is associated with the ValComIVA Element */


   public BigInteger getValComIVA() throws LtException 
   { 
      if(_isValidValComIVA == false)
         throw new LtInvalidStateException("The Property ValComIVA is not valid. Set ValComIVAValid = true");

         return _valComIVA;
      }
   /**
    * Must be non-negative. A successful set marks the element present.
    */
   public void setValComIVA(BigInteger value) throws LtException 
   {
         _elementInfo[6].checkRestriction(value);
         _isValidValComIVA = true;
         _valComIVA = value;
      }
         
   public boolean isValidValComIVA()
   {
      return _isValidValComIVA;
   }
   
   /**
    * Only acts on a change of state. The value resets to 0, which passes the 0 minimum, so
    * enabling leaves ValComIVA present with 0 and disabling hides it again.
    */
   public void setValidValComIVA(boolean value) throws LtException
   {
      if(value != _isValidValComIVA)
      {
         setValComIVA(BigInteger.ZERO);
         
         _isValidValComIVA = value;
      }
   }
         
               /**
          * Returns the namespace of this element
          */
         public java.lang.String getNamespace()     {
                  return "http://www.sii.cl/SiiDte";
         }

         /**
          * Returns the base pointer of the XMLObject.
          */
         public XmlObjectBase getBase()
         {
            return this;
         }

          /**
          * Events are not handled by this class.
          */
         protected void onEvent(XmlObjectBase msgSource, int msgType, Object data) throws LtInvalidStateException
         {
         }
         
     
     
      /** Stores the parent Element meta data information **/
      private static ParentElementInfo _parentElementInfo = null;
      
      /** Stores the meta data information about the child elements **/
      private static ElementInfo[] _elementInfo = null;
      
      /** Stores the meta data information about the attributes **/
      private static AttributeInfo[] _attributeInfo = null;
      
      /**
       * Used to implement the lazy loading strategy
       */
      protected ParentElementInfo getClassInfo() throws Exception
      {
         // Lazy, unsynchronised initialisation of a static shared across instances.
         if (_parentElementInfo == null)
         {
             _parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "Comisiones", "http://www.sii.cl/SiiDte", true, false, null, null, ConversionType.type_None, null, false);
         }
         
         return _parentElementInfo;
      }

      /**
       * Used to implement the lazy loading strategy
       */
      protected ElementInfo[] getClassElementInfo() throws Exception
      {
         // Entries are indexed by position from the setters, 0 through 6, in the same order as the
         // XML sequence. Reordering or inserting an entry breaks both the setters' checks and the
         // output order. The Opt entries take the isValid getter, which decides whether the
         // element is written.
         if (_elementInfo == null)
         {        
           _elementInfo = new ElementInfo[]
           {
               new ElementInfoSeqPrimMnd("NroLinCom" ,"http://www.sii.cl/SiiDte" ,findGetterMethod("TelraNia.SiiDte.Comisiones", "getNroLinCom") ,findSetterMethod("TelraNia.SiiDte.Comisiones", "setNroLinCom", "java.math.BigInteger"), null, null, ConversionType.type_Integer , null, WhitespaceRule.Collapse, new PrimitiveRestrictions ("" ,"-1" ,"-1" ,"1" ,"20" ,"" ,"" ,"-1"))  
               ,new ElementInfoSeqEnumMnd("TipoMovim" ,"http://www.sii.cl/SiiDte" ,findGetterMethod("TelraNia.SiiDte.Comisiones", "getTipoMovim") ,findSetterMethod("TelraNia.SiiDte.Comisiones", "setTipoMovim", "TelraNia.SiiDte.Comisiones_TipoMovim"), null, null, getEnumFromString("TelraNia.SiiDte.Comisiones_TipoMovim"))  
               ,new ElementInfoSeqPrimMnd("Glosa" ,"http://www.sii.cl/SiiDte" ,findGetterMethod("TelraNia.SiiDte.Comisiones", "getGlosa") ,findSetterMethod("TelraNia.SiiDte.Comisiones", "setGlosa", "java.lang.String"), null, null, ConversionType.type_String , null, WhitespaceRule.Preserve, new PrimitiveRestrictions ("" ,"1" ,"60" ,"" ,"" ,"" ,"" ,"-1"))  
               ,new ElementInfoSeqPrimOpt("TasaComision" ,"http://www.sii.cl/SiiDte" ,findGetterMethod("TelraNia.SiiDte.Comisiones", "getTasaComision") ,findSetterMethod("TelraNia.SiiDte.Comisiones", "setTasaComision", "java.math.BigDecimal"), findGetterMethod("TelraNia.SiiDte.Comisiones", "isValidTasaComision"), null, null, ConversionType.type_Decimal , null, WhitespaceRule.Collapse, new PrimitiveRestrictions ("" ,"-1" ,"-1" ,"0.01" ,"999.99" ,"" ,"" ,"-1"))  
               ,new ElementInfoSeqPrimMnd("ValComNeto" ,"http://www.sii.cl/SiiDte" ,findGetterMethod("TelraNia.SiiDte.Comisiones", "getValComNeto") ,findSetterMethod("TelraNia.SiiDte.Comisiones", "setValComNeto", "java.math.BigInteger"), null, null, ConversionType.type_Integer , null, WhitespaceRule.Collapse, new PrimitiveRestrictions ("" ,"-1" ,"-1" ,"0" ,"" ,"" ,"" ,"-1"))  
               ,new ElementInfoSeqPrimMnd("ValComExe" ,"http://www.sii.cl/SiiDte" ,findGetterMethod("TelraNia.SiiDte.Comisiones", "getValComExe") ,findSetterMethod("TelraNia.SiiDte.Comisiones", "setValComExe", "java.math.BigInteger"), null, null, ConversionType.type_Integer , null, WhitespaceRule.Collapse, new PrimitiveRestrictions ("" ,"-1" ,"-1" ,"0" ,"" ,"" ,"" ,"-1"))  
               ,new ElementInfoSeqPrimOpt("ValComIVA" ,"http://www.sii.cl/SiiDte" ,findGetterMethod("TelraNia.SiiDte.Comisiones", "getValComIVA") ,findSetterMethod("TelraNia.SiiDte.Comisiones", "setValComIVA", "java.math.BigInteger"), findGetterMethod("TelraNia.SiiDte.Comisiones", "isValidValComIVA"), null, null, ConversionType.type_Integer , null, WhitespaceRule.Collapse, new PrimitiveRestrictions ("" ,"-1" ,"-1" ,"0" ,"" ,"" ,"" ,"-1"))  

           };
         }         
         return _elementInfo;
      }
      
      /**
       * Used to implement the lazy loading strategy
       */
      protected AttributeInfo[] getClassAttributeInfo() throws Exception
      {
         if (_attributeInfo == null)
         {
              _attributeInfo = new AttributeInfo[0];
         }         
         return _attributeInfo;
      }
         
      
      protected BigInteger _nroLinCom; // NroLinCom
            
      protected Comisiones_TipoMovim _tipoMovim; // TipoMovim
            
      protected String _glosa; // Glosa
            
      protected boolean _isValidTasaComision;   
      
      protected BigDecimal _tasaComision; // TasaComision
            
      protected BigInteger _valComNeto; // ValComNeto
            
      protected BigInteger _valComExe; // ValComExe
            
      protected boolean _isValidValComIVA;   
      
      protected BigInteger _valComIVA; // ValComIVA
            
}
