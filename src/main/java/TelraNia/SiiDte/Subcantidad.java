/*
 * Models one XML element in the SII DTE namespace that holds a decimal SubQty followed by a string
 * SubCod. Both constructors set the element name and call init. init resets the fields and builds
 * the class-wide metadata, so the setters can index _elementInfo straight away. Each setter runs
 * the stored restriction check before it assigns. The metadata names this class's getters and
 * setters as strings, which the library calls back.
 */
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

import java.math.BigDecimal;

/**
 * 
 * Subcantidad
 * 
 */
public class Subcantidad extends XmlGeneratedClass
{
	/**
	 * Starts as BigDecimal zero from init, and changes only through setSubQty after its check
	 * passes.
	 */
	protected BigDecimal _subQty;
	protected String     _subCod;
   
   public Subcantidad()
   {
      super();
      setElementName("Subcantidad");
      init();
   }
	
   public Subcantidad(String elementName)
   {
	   super();
      setElementName(elementName);
      init();
   }
	   
   /**
    * Runs from both constructors and from clone. Each run also sets
    * Registration.iRegistrationIndicator to 0. Any exception raised while building the metadata is
    * printed and turned into an InternalError.
    */
   protected void init()
   {
      try
      {
         Registration.iRegistrationIndicator = 0;
         
         _subQty = new BigDecimal(0);
         _subCod = "";
         // Building the metadata here guarantees that _elementInfo is filled before any setter
         // indexes it.
         getClassAttributeInfo();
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

   public Object clone() throws CloneNotSupportedException
   {
      try
      {
         Subcantidad newObject = (Subcantidad) super.clone();
         // init first resets the copy to its defaults, and the lines below copy the values back. A
         // BigDecimal rebuilt from its string keeps both value and scale, so 2.50 stays 2.50.
         newObject.init();
         
         newObject._subQty = new BigDecimal(_subQty.toString());
         newObject._subCod = _subCod;

         return newObject;
      }

      catch(CloneNotSupportedException e)
      {
          e.printStackTrace();

          throw new java.lang.InternalError();
      }

   }
   
   public String getTargetNamespace() 
   {
      return "http://www.sii.cl/SiiDte";
   }


   public BigDecimal getSubQty() throws LtException
   {
      return _subQty;
   }
   
   public void setSubQty(BigDecimal value) throws LtException
   {
      // Index 0 is the SubQty entry; if the check throws, _subQty keeps its previous value.
      _elementInfo[0].checkRestriction(value);    
      _subQty = value;
   }
   
   public String getSubCod() throws LtException
   {
      return _subCod;
   }
   
   public void setSubCod(String value) throws LtException
   {
      // Whitespace is handled first, so the check and the stored field see the same string.
      value = WhitespaceUtils.preserve(value);
      _elementInfo[1].checkRestriction(value);    
      _subCod = value;
   }
   
   public String getNamespace()
   {
      return "http://www.sii.cl/SiiDte";
   }

    public XmlObjectBase getBase() 
    {
      return this;
    }


     protected void onEvent(XmlObjectBase msgSource, int msgType, Object data) throws LtInvalidStateException
	{
		
	}
     
   /**
    * These caches are static, so each is built once and shared by every instance of this class.
    */
   private static ParentElementInfo _parentElementInfo = null;
   private static volatile ElementInfo[] _elementInfo = null;
   private static AttributeInfo[] _attributeInfo = null;

   protected ParentElementInfo getClassInfo() throws Exception
   {
      if (_parentElementInfo == null)
      {
         _parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "Subcantidad", "http://www.sii.cl/SiiDte", true, false,
          null, 
          null,
          ConversionType.type_None, null, false);
      }

      return _parentElementInfo;
   }
   
   protected ElementInfo[] getClassElementInfo() throws Exception
   {
      if(_elementInfo == null)
      {
        // The array is filled through a local and written to the volatile field only at the end,
        // so another thread never reads it half built.
        ElementInfo[] elementInfo = new ElementInfo[2];
        
        // The array positions must match the indices used in setSubQty and setSubCod. The class
        // and method names are plain strings, so renaming either one means updating them here.
        elementInfo[0] = new ElementInfoSeqPrimMnd("SubQty", "http://www.sii.cl/SiiDte",
           findGetterMethod("TelraNia.SiiDte.Subcantidad", "getSubQty"), 
           findSetterMethod("TelraNia.SiiDte.Subcantidad", "setSubQty", "java.math.BigDecimal"),
           null,
           null, 
           ConversionType.type_Decimal, null, 
           WhitespaceRule.Collapse,
		   new PrimitiveRestrictions("", "-1", "-1", "0.000001", "999999999999.999999", "", "", "-1"));
        
        elementInfo[1] = new ElementInfoSeqPrimMnd("SubCod", "http://www.sii.cl/SiiDte",
           findGetterMethod("TelraNia.SiiDte.Subcantidad", "getSubCod"), 
           findSetterMethod("TelraNia.SiiDte.Subcantidad", "setSubCod", "java.lang.String"),
           null,
           null, 
           ConversionType.type_String, null, 
           WhitespaceRule.Preserve,
		   new PrimitiveRestrictions("", "-1", "35", "", "", "", "", "-1"));
        _elementInfo = elementInfo;
      }
      return _elementInfo;
   }
   
   protected com.daltenex.ltxmllib12.AttributeInfo[] getClassAttributeInfo() throws Exception
   {
	  if(_attributeInfo == null)
      {
	     // The class has no attributes, so an empty array is cached instead of leaving null.
	     _attributeInfo = new AttributeInfo[0];

      }
	
      return _attributeInfo;
   }

}
