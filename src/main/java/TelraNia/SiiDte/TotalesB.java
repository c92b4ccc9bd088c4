package TelraNia.SiiDte;

import TelraNia.EnvioDTE_v10Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.ParentElementInfo;
import com.daltenex.ltxmllib12.PrimitiveRestrictions;
import com.daltenex.ltxmllib12.WhitespaceRule;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlGeneratedClass;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.data.ElementInfoSeqEnumMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

/** 
* <p/>
* <TABLE CELLSPACING=0>
* <tr><td>XML Name - </TD><TD></TD><td><b>Totales</b></td></tr>
* <tr><td>Target Namespace - </TD><TD></TD><td><b>http://www.sii.cl/SiiDte</b></td></tr>
* </TABLE>
* <p/>
*/

public class TotalesB extends XmlGeneratedClass
{

   /**
   * Totales - http://www.sii.cl/SiiDte - Totales data type class. 
   */
   public TotalesB()
   {         
      setElementName("Totales");
      init();
   }

	/**
	 * Lets a containing object reuse this content under another element name; init still runs, so
	 * the defaults and metadata match the no-argument constructor.
	 */
	public TotalesB(String elementName)   
   {
      setElementName(elementName);
		init();
	}

	//------------------------------------------------------------

   // implemenatation of abstract base methods   
   protected void init()
   {

      try
      {
         Registration.iRegistrationIndicator = 0;  // dummy code to force loading of factory class
								          
         // Defaults are currency BOLIVAR and both amounts zero, so a fresh object already has a
         // value in each of its three elements.
         _tpoMoneda = TipMonType.BOLIVAR;
	_mntExe = new java.math.BigDecimal(0);
	_mntTotal = new java.math.BigDecimal(0);

         // load up the arrtibute and element info so any binding info is loaded   
         getClassAttributeInfo();
         // Building the element info here makes sure _elementInfo is non-null before setMntExe or
         // setMntTotal index into it.
         getClassElementInfo();
      }
      catch (LtException ex)
      {
         // Any exception while building metadata is printed and turned into InternalError, which
         // neither constructor catches, so construction does not return a partly initialised
         // object.
         ex.printStackTrace();
         throw new java.lang.InternalError();
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
         throw new java.lang.InternalError();
      }      
   }
   
   public Object clone()  throws CloneNotSupportedException
   {
		try
      {
         // never taken; lets the LtException handler below compile
         if (false)
         {
            throw (LtException)null;
         }
         // super.clone copies the field references, and init then resets them to defaults before
         // the values below are copied back.
         TotalesB newObject = (TotalesB)super.clone();
         
			// need to call init so any object members are non-null
         newObject.init();
         
         // need to clone properties rather than just copy references
	 newObject._tpoMoneda = this._tpoMoneda;
	 // Rebuilding from toString gives a distinct BigDecimal with the same value and scale, so
	 // 1500.50 stays 1500.50 rather than becoming 1500.5.
	 newObject._mntExe = new java.math.BigDecimal(this._mntExe.toString());
	 newObject._mntTotal = new java.math.BigDecimal(this._mntTotal.toString());
         return newObject;
      }
      catch (CloneNotSupportedException ex)
      {
          ex.printStackTrace();
          throw new java.lang.InternalError();
      }
      catch (LtException ex)
      {
          ex.printStackTrace();
          throw new java.lang.InternalError();
      }
      	
   }
   
   //------------------------------------------------------------

   // Target Namespace   
   public String getTargetNamespace()
   {
      // Returns the same constant as getNamespace.
      return "http://www.sii.cl/SiiDte";
   }
   
   //------------------------------------------------------------

 		public TipMonType getTpoMoneda()
      {         
         return _tpoMoneda;         
		}	 		
      
      /**
       * Stores the value as given, with no restriction check, unlike the two amount setters.
       */
      public void setTpoMoneda(TipMonType value)
      {
			
         _tpoMoneda = value;         
		}
		
      protected TipMonType _tpoMoneda;

      
   //------------------------------------------------------------

 		public java.math.BigDecimal getMntExe() throws LtException   
      {         
         
   		// Declares LtException but simply returns the field; the check happens only on the way in.
   		return _mntExe;  
   		    
		}	 		
      
      /**
       * Validation runs before assignment, so a rejected value leaves the previous amount in
       * place; index 1 must stay aligned with the MntExe entry built in getClassElementInfo.
       */
      public void setMntExe(java.math.BigDecimal value) throws LtException
      {
			
         _elementInfo[1].checkRestriction(value);  
				
   		_mntExe = value;   
         

		}
		
      protected java.math.BigDecimal _mntExe;

      
   //------------------------------------------------------------

 		public java.math.BigDecimal getMntTotal() throws LtException   
      {         
         
   		return _mntTotal;  
   		    
		}	 		
      
      /**
       * Same rule as setMntExe, checked against the MntTotal entry at index 2.
       */
      public void setMntTotal(java.math.BigDecimal value) throws LtException
      {
			
         _elementInfo[2].checkRestriction(value);  
				
   		_mntTotal = value;   
         

		}
		
      protected java.math.BigDecimal _mntTotal;

      
   //------------------------------------------------------------
   //------------------------------------------------------------
   
   // implementation of base abstract property getter/setters   
   public String getNamespace()
   {
      return "http://www.sii.cl/SiiDte";
   }
   
   // this generated object is its own base
	public XmlObjectBase getBase()
	{
		return this;	
	}

	/**
	 * Library notifications are ignored; no field here depends on them.
	 */
	protected void onEvent(XmlObjectBase msgSource, int msgType, Object data) throws LtInvalidStateException
	{
	}
   
   //------------------------------------------------------------

   // class info for TotalesB

   
   private static ParentElementInfo _parentElementInfo = null;

   /**
    * Shared by every instance. Setters index it by position, so the entries must keep the order
    * TpoMoneda, MntExe, MntTotal.
    */
   private static ElementInfo[] _elementInfo = null;

   private static AttributeInfo[] _attributeInfo = null;
   

	/**
	 * Builds the parent descriptor on the first call and returns the cached one afterwards.
	 */
	protected ParentElementInfo getClassInfo() throws Exception
	{
	   // load the static class info mapping
	   
      if (_parentElementInfo == null) 
      {
			ParentElementInfo localRef = new ParentElementInfo
			(
		      XmlElementGroupType.Sequence,   
				XmlElementType.Element,
				
    	      "Totales",
   	      
    	      "http://www.sii.cl/SiiDte",
   	      true,
				false,
   	      null,
				null,
					
				ConversionType.type_None,
				null,
				false	
			);
			
			_parentElementInfo = localRef;
      }
       
      return _parentElementInfo;
		
	}

   protected ElementInfo[] getClassElementInfo() throws Exception
   {
      // load the static element info mapping
      
      if (_elementInfo == null) 
      {
			// Three entries, one per child element, in sequence order.
			ElementInfo[] localRef = new ElementInfo[3];
			
			ElementInfo localRefElement;   
			
			// The enum entry resolves text to TipMonType through getEnumFromString and is wired to
			// the getter and setter by reflection on their names.
			localRefElement = new ElementInfoSeqEnumMnd(
				  "TpoMoneda",
			   "http://www.sii.cl/SiiDte",
				findGetterMethod("TelraNia.SiiDte.TotalesB", "getTpoMoneda"),
				findSetterMethod("TelraNia.SiiDte.TotalesB", "setTpoMoneda",  "TelraNia.SiiDte.TipMonType"),
				null,
				null,
				getEnumFromString("TelraNia.SiiDte.TipMonType")
				
			);
			localRef[0] = localRefElement;
				
			// Decimal conversion with collapsed whitespace; this restriction object, carrying the
			// bounds 0.0000 and 99999999999999.9999, is what setMntExe consults through
			// checkRestriction.
			localRefElement = new ElementInfoSeqPrimMnd(
				  "MntExe",
			   "http://www.sii.cl/SiiDte",
				findGetterMethod("TelraNia.SiiDte.TotalesB", "getMntExe"),
				findSetterMethod("TelraNia.SiiDte.TotalesB", "setMntExe",  "java.math.BigDecimal"),
				null,
				null,
				ConversionType.type_Decimal,
				null,	
				WhitespaceRule.Collapse,
				new PrimitiveRestrictions("", "-1", "-1", "0.0000", "99999999999999.9999", "", "", "-1")
				
			);
			localRef[1] = localRefElement;
				
			// Same descriptor shape as MntExe, bound to the MntTotal accessors and consulted by
			// setMntTotal.
			localRefElement = new ElementInfoSeqPrimMnd(
				  "MntTotal",
			   "http://www.sii.cl/SiiDte",
				findGetterMethod("TelraNia.SiiDte.TotalesB", "getMntTotal"),
				findSetterMethod("TelraNia.SiiDte.TotalesB", "setMntTotal",  "java.math.BigDecimal"),
				null,
				null,
				ConversionType.type_Decimal,
				null,	
				WhitespaceRule.Collapse,
				new PrimitiveRestrictions("", "-1", "-1", "0.0000", "99999999999999.9999", "", "", "-1")
				
			);
			localRef[2] = localRefElement;
				
         _elementInfo = localRef;
      }
      
		return _elementInfo;
			
   }
   
   
   protected AttributeInfo[] getClassAttributeInfo() throws Exception
   {
      // load the static attribute info mapping
      
      if (_attributeInfo == null) 
      {
			// There are no attributes, so an empty array rather than null is cached.
			AttributeInfo[] localRef = new AttributeInfo[0];
			
			_attributeInfo = localRef;
       }
      
		return _attributeInfo;
   }  
	
	//-------------------------------------------------------------

}
