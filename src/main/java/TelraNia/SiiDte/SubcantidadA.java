/*
 * Mirrors Subcantidad under a different class name: it holds a decimal SubQty and a string SubCod
 * for an element that is named Subcantidad by default, in the SII DTE namespace. Both constructors
 * call init, which resets the fields and builds the static metadata that the setters index. Each
 * setter checks its value against that metadata before storing it. The metadata refers back to
 * this class's own accessors by name.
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
public class SubcantidadA extends XmlGeneratedClass
{
	/**
	 * Starts as BigDecimal zero from init, and changes only through setSubQty after its check
	 * passes.
	 */
	protected BigDecimal _subQty;
	protected String     _subCod;
   
   public SubcantidadA()
   {
      super();
      setElementName("Subcantidad");
      init();
   }
	
   public SubcantidadA(String elementName)
   {
	   super();
      setElementName(elementName);
      init();
   }
	   
   /**
    * Runs from both constructors and from clone, and sets Registration.iRegistrationIndicator to 0
    * each time. Metadata failures are printed and rethrown as an InternalError.
    */
   protected void init()
   {
      try
      {
         Registration.iRegistrationIndicator = 0;
         
         _subQty = new BigDecimal(0);
         _subCod = "";
         getClassAttributeInfo();
         // Building the metadata here fills _elementInfo before setSubQty or setSubCod can index
         // it.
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
         SubcantidadA newObject = (SubcantidadA) super.clone();
         // init resets the copy, and then the values are copied back. The rebuilt BigDecimal keeps
         // its scale, so 7.000 stays 7.000.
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
      // Index 0 is the SubQty entry; if the check throws, the old value stays.
      _elementInfo[0].checkRestriction(value);    
      _subQty = value;
   }
   
   public String getSubCod() throws LtException
   {
      return _subCod;
   }
   
   public void setSubCod(String value) throws LtException
   {
      // Whitespace handling comes before the check, so the string that is checked is the one that
      // is stored.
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
    * The static caches are built once for the class and shared by all of its instances.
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
        // Filled through a local and published to the volatile field at the end, so a concurrent
        // reader never sees a partly filled array.
        ElementInfo[] elementInfo = new ElementInfo[2];
        
        // The reflection strings name SubcantidadA and its accessors, and the array positions
        // match the setter indices 0 and 1; keep these in step when renaming.
        elementInfo[0] = new ElementInfoSeqPrimMnd("SubQty", "http://www.sii.cl/SiiDte",
           findGetterMethod("TelraNia.SiiDte.SubcantidadA", "getSubQty"), 
           findSetterMethod("TelraNia.SiiDte.SubcantidadA", "setSubQty", "java.math.BigDecimal"),
           null,
           null, 
           ConversionType.type_Decimal, null, 
           WhitespaceRule.Collapse,
		   new PrimitiveRestrictions("", "-1", "-1", "0.000001", "999999999999.999999", "", "", "-1"));
        
        elementInfo[1] = new ElementInfoSeqPrimMnd("SubCod", "http://www.sii.cl/SiiDte",
           findGetterMethod("TelraNia.SiiDte.SubcantidadA", "getSubCod"), 
           findSetterMethod("TelraNia.SiiDte.SubcantidadA", "setSubCod", "java.lang.String"),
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
	     // The class has no attributes, so an empty array is cached instead of null.
	     _attributeInfo = new AttributeInfo[0];

      }
	
      return _attributeInfo;
   }

}
