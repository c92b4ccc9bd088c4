/*
 * Models a Subcantidad element in the SII DTE namespace. It holds a decimal SubQty, a string
 * SubCod and an optional string TipCodSubQty whose presence is tracked by _isValidTipCodSubQty.
 * init runs from both constructors and from clone. It resets all four fields and builds the static
 * metadata. The setters index that metadata to check each value before storing it. The third
 * metadata entry also receives isValidTipCodSubQty, so the library can consult the flag for that
 * child.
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
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

import java.math.BigDecimal;

/**
 * 
 * SubcantidadB
 * 
 */
public class SubcantidadB extends XmlGeneratedClass
{
	protected BigDecimal _subQty;
	protected String     _subCod;
	/**
	 * Starts false; setTipCodSubQty turns it on, and setValidTipCodSubQty changes it directly.
	 * While it is false, getTipCodSubQty throws.
	 */
	protected boolean _isValidTipCodSubQty;
	protected String _tipCodSubQty;
   
   public SubcantidadB()
   {
      super();
      setElementName("Subcantidad");
      init();
   }
	
   public SubcantidadB(String elementName)
   {
	   super();
      setElementName(elementName);
      init();
   }
	   
   /**
    * Besides the resets, it sets Registration.iRegistrationIndicator to 0 on each call. Metadata
    * failures are printed and turned into an InternalError.
    */
   protected void init()
   {
      try
      {
         Registration.iRegistrationIndicator = 0;
         
         _subQty = new BigDecimal(0);
         _subCod = "";
		 _tipCodSubQty = "";
		 _isValidTipCodSubQty = false;
         getClassAttributeInfo();
         // This fills _elementInfo before any of the three setters indexes it.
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
         SubcantidadB newObject = (SubcantidadB) super.clone();
         newObject.init();
         
         newObject._subQty = new BigDecimal(_subQty.toString());
         newObject._subCod = _subCod;
		 // init has already set the copy's value to "" and its flag to false, so a source whose
		 // flag is false yields "" here. For example, a source holding X with the flag true gives
		 // a clone holding X with the flag true.
		 if (_isValidTipCodSubQty)
            newObject._tipCodSubQty = _tipCodSubQty;
         newObject._isValidTipCodSubQty = _isValidTipCodSubQty;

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
      // Index 0 is the SubQty entry; if the check throws, the field is unchanged.
      _elementInfo[0].checkRestriction(value);    
      _subQty = value;
   }
   
   public String getSubCod() throws LtException
   {
      return _subCod;
   }
   
   public void setSubCod(String value) throws LtException
   {
      value = WhitespaceUtils.preserve(value);
      // The value has already passed through WhitespaceUtils.preserve, so the string that is
      // checked is the one that is stored.
      _elementInfo[1].checkRestriction(value);    
      _subCod = value;
   }
   
   public String getTipCodSubQty() throws LtException
   {
      // An unset optional child can't be read: the flag must be true, either from setTipCodSubQty
      // or from setValidTipCodSubQty(true), which leaves "".
      if (!_isValidTipCodSubQty)
         throw new LtInvalidStateException("The Property TipCodSubQty is not valid. Set TipCodSubQtyValid = true");

      return _tipCodSubQty;
   }
     
   public void setTipCodSubQty(String value) throws LtException
   {
      value = WhitespaceUtils.preserve(value);
      _elementInfo[2].checkRestriction(value);    
      // The flag turns on only after the index 2 check passes, so a rejected value leaves both the
      // flag and the old value as they were.
      _isValidTipCodSubQty = true;
      _tipCodSubQty = value;
   }
   
   public boolean isValidTipCodSubQty()
   {
      return _isValidTipCodSubQty;
   }

   public void setValidTipCodSubQty(boolean value) throws LtException
   {
      // Setting the flag to its current value does nothing. Toggling it in either direction clears
      // the value, so after setTipCodSubQty("A"), calling setValidTipCodSubQty(false) and then
      // setValidTipCodSubQty(true) leaves "".
      if (value != _isValidTipCodSubQty)
      {
         // The value is reset to the empty string directly, without the length check, before
         // the flag changes.
         _tipCodSubQty = "";
         _isValidTipCodSubQty = value; 
      }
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
    * Static caches are built once and shared by every SubcantidadB.
    */
   private static ParentElementInfo _parentElementInfo = null;
   private static ElementInfo[] _elementInfo = null;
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
        // Positions 0, 1 and 2 must match the indices used by setSubQty, setSubCod and
        // setTipCodSubQty.
        _elementInfo = new ElementInfo[3];
        
         _elementInfo[0] = new ElementInfoSeqPrimMnd("SubQty", "http://www.sii.cl/SiiDte",
            findGetterMethod("TelraNia.SiiDte.SubcantidadB", "getSubQty"), 
            findSetterMethod("TelraNia.SiiDte.SubcantidadB", "setSubQty", "java.math.BigDecimal"),
            null,
            null, 
            ConversionType.type_Decimal, null, 
            WhitespaceRule.Collapse,
			new PrimitiveRestrictions("", "-1", "-1", "0.000001", "999999999999.999999", "", "", "-1"));
         
         _elementInfo[1] = new ElementInfoSeqPrimMnd("SubCod", "http://www.sii.cl/SiiDte",
            findGetterMethod("TelraNia.SiiDte.SubcantidadB", "getSubCod"), 
            findSetterMethod("TelraNia.SiiDte.SubcantidadB", "setSubCod", "java.lang.String"),
            null,
            null, 
            ConversionType.type_String, null, 
            WhitespaceRule.Preserve,
			new PrimitiveRestrictions("", "-1", "35", "", "", "", "", "-1"));
         
         // Unlike the first two entries, this one uses ElementInfoSeqPrimOpt and also gets
         // isValidTipCodSubQty as a getter, which ties the presence of TipCodSubQty to the flag.
         _elementInfo[2] = new ElementInfoSeqPrimOpt("TipCodSubQty", "http://www.sii.cl/SiiDte",
            findGetterMethod("TelraNia.SiiDte.SubcantidadB", "getTipCodSubQty"), 
            findSetterMethod("TelraNia.SiiDte.SubcantidadB", "setTipCodSubQty", "java.lang.String"),
            findGetterMethod("TelraNia.SiiDte.SubcantidadB", "isValidTipCodSubQty"),
            null,
            null, 
            ConversionType.type_String, null, 
            WhitespaceRule.Preserve,
			new PrimitiveRestrictions("", "1", "10", "", "", "", "", "-1"));
      }
      return _elementInfo;
   }
   
   protected com.daltenex.ltxmllib12.AttributeInfo[] getClassAttributeInfo() throws Exception
   {
	  if(_attributeInfo == null)
      {
	     // The class has no attributes, so an empty array is cached.
	     _attributeInfo = new AttributeInfo[0];

      }
	
      return _attributeInfo;
   }

}
