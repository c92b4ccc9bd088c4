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
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

/**
 * Holds one Chofer element of the SiiDte namespace, with two mandatory string children, RUTChofer
 * then NombreChofer, written in that order.
 */
public class ChoferA extends XmlGeneratedClass
{

   /* Constructor for ChoferA */
   public ChoferA()
   {
     super();
     setElementName("Chofer");

     // Apply the default values
     init();
   }

   /**
    * Same as the default constructor but lets the caller serialise this type under another element
    * name.
    */
   public ChoferA(String elementName)
   {
      super();
      setElementName(elementName);

      // Apply the default values
      init();
   }

   /**
    * Resets both strings to empty and forces the shared metadata to load, because the setters
    * index _elementInfo and would fail on a null array otherwise. Any exception becomes an
    * InternalError, so a bad metadata table stops construction.
    */
   protected void init()
   {
      try
      {
         // Reset the registration indicator
         Registration.iRegistrationIndicator = 0;
  
         // Use the Default values as the initial values for the class (and all its attributes)
         _rUTChofer = "";
         _nombreChofer = "";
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
    * Calls init on the copy before copying fields so the defaults are replaced rather than kept.
    * Strings are immutable, so sharing the references is enough.
    */
   public Object clone() throws CloneNotSupportedException
   {
      try
      {
         ChoferA newObject =(ChoferA) super.clone();
         // Re-run initialisation, then copy the field values over the defaults.
         newObject.init();
   
         
         // Clone the simple Data type attribute fields.
         newObject._rUTChofer = this._rUTChofer;
                  // Clone the simple Data type attribute fields.
         newObject._nombreChofer = this._nombreChofer;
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
         /* The following method is associated with the RUTChofer Element */


   public String getRUTChofer() throws LtException 
   {
         return _rUTChofer;
      }
   /**
    * Whitespace is kept as given, then checked against the RUTChofer rule, which is the pattern
    * digits, hyphen, digit or K, 3 to 10 characters. For example "12345678-K" passes and
    * "12345678-k" does not. A failing value throws and leaves the old value in place.
    */
   public void setRUTChofer(String value) throws LtException 
   {
         value = WhitespaceUtils.preserve(value);
         _elementInfo[0].checkRestriction(value);
         _rUTChofer = value;
      }
         
         
         /* The following method is associated with the NombreChofer Element */


   public String getNombreChofer() throws LtException 
   {
         return _nombreChofer;
      }
   /**
    * Checked against a maximum length of 30 with no minimum, so an empty string passes here.
    */
   public void setNombreChofer(String value) throws LtException 
   {
         value = WhitespaceUtils.preserve(value);
         _elementInfo[1].checkRestriction(value);
         _nombreChofer = value;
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
      private static volatile ElementInfo[] _elementInfo = null;
      
      /** Stores the meta data information about the attributes **/
      private static AttributeInfo[] _attributeInfo = null;
      
      /**
       * Used to implement the lazy loading strategy
       */
      protected ParentElementInfo getClassInfo() throws Exception
      {
         // Lazy, unsynchronised initialisation of a static shared by every instance; two threads
         // may both build it, and the last write wins.
         if (_parentElementInfo == null)
         {
             _parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "Chofer", "http://www.sii.cl/SiiDte", true, false, null, null, ConversionType.type_None, null, false);
         }
         
         return _parentElementInfo;
      }

      /**
       * Used to implement the lazy loading strategy
       */
      protected ElementInfo[] getClassElementInfo() throws Exception
      {
         // The array order must match the index used by each setter, 0 for RUTChofer and 1 for
         // NombreChofer. Reordering these entries makes a setter check against the wrong rule.
         if (_elementInfo == null)
         {        
           _elementInfo = new ElementInfo[]
           {
               new ElementInfoSeqPrimMnd("RUTChofer" ,"http://www.sii.cl/SiiDte" ,findGetterMethod("TelraNia.SiiDte.ChoferA", "getRUTChofer") ,findSetterMethod("TelraNia.SiiDte.ChoferA", "setRUTChofer", "java.lang.String"), null, null, ConversionType.type_String , null, WhitespaceRule.Preserve, new PrimitiveRestrictions ("[0-9]+-([0-9]|K)" ,"3" ,"10" ,"" ,"" ,"" ,"" ,"-1"))  
               ,new ElementInfoSeqPrimMnd("NombreChofer" ,"http://www.sii.cl/SiiDte" ,findGetterMethod("TelraNia.SiiDte.ChoferA", "getNombreChofer") ,findSetterMethod("TelraNia.SiiDte.ChoferA", "setNombreChofer", "java.lang.String"), null, null, ConversionType.type_String , null, WhitespaceRule.Preserve, new PrimitiveRestrictions ("" ,"-1" ,"30" ,"" ,"" ,"" ,"" ,"-1"))  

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
              // The element has no attributes, so the array is empty rather than null.
              _attributeInfo = new AttributeInfo[0];
         }         
         return _attributeInfo;
      }
         
      
      protected String _rUTChofer; // RUTChofer
            
      protected String _nombreChofer; // NombreChofer
            
}
