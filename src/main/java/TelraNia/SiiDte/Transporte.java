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
import com.daltenex.ltxmllib12.data.ElementInfoSeqClsOpt;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

/** 
* <p/>
* <TABLE CELLSPACING=0>
* <tr><td>XML Name - </TD><TD></TD><td><b>Transporte</b></td></tr>
* <tr><td>Target Namespace - </TD><TD></TD><td><b>http://www.sii.cl/SiiDte</b></td></tr>
* </TABLE>
* <p/>
*/

public class Transporte extends XmlGeneratedClass
{

   /**
   * Transporte - http://www.sii.cl/SiiDte - Transporte data type class. 
   */
   public Transporte()
   {         
      setElementName("Transporte");
      init();
   }

	/**
	 * Lets a parent reuse this content under a different element name; the defaults and metadata
	 * are identical to the no-argument constructor.
	 */
	public Transporte(String elementName)   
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
								          
         // Each text property starts absent with an empty string; the flag, not the string,
         // decides whether the property is present.
         _patente = "";
_isValidPatente = false;
         _rUTTrans = "";
_isValidRUTTrans = false;
         // Child objects use null for absence instead of a flag.
         _chofer = null;
         _dirDest = "";
_isValidDirDest = false;
         _cmnaDest = "";
_isValidCmnaDest = false;
         _ciudadDest = "";
_isValidCiudadDest = false;
         _aduana = null;

         // load up the arrtibute and element info so any binding info is loaded   
         getClassAttributeInfo();
         // Must complete before any setter runs, because the setters index _elementInfo directly.
         getClassElementInfo();
      }
      catch (LtException ex)
      {
         ex.printStackTrace();
         throw new java.lang.InternalError();
      }
      catch (Exception ex)
      {
         // Also catches the ClassNotFoundException that the Class.forName calls for the child
         // descriptors can raise; every failure here becomes InternalError.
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
         // super.clone shares the child references, and init resets everything so the copy starts
         // from defaults before selected values are copied back.
         Transporte newObject = (Transporte)super.clone();
         
			// need to call init so any object members are non-null
         newObject.init();
         
         // need to clone properties rather than just copy references
	 if (this._isValidPatente)  
         {
            // Strings are immutable, so sharing the reference is enough; when the flag is false
            // the copy keeps the empty string set by init.
            newObject._patente = this._patente;  
         }
         
         newObject._isValidPatente = this._isValidPatente;
	 if (this._isValidRUTTrans)  
         {
            newObject._rUTTrans = this._rUTTrans;  
         }
         
         newObject._isValidRUTTrans = this._isValidRUTTrans;
         
         // Children are cloned rather than shared, so edits to the copy's Chofer do not reach this
         // object.
         newObject._chofer = null;
         if (this._chofer != null) 
         {      
            newObject._chofer = (Chofer)this._chofer.clone();  
         }
	 if (this._isValidDirDest)  
         {
            newObject._dirDest = this._dirDest;  
         }
         
         newObject._isValidDirDest = this._isValidDirDest;
	 if (this._isValidCmnaDest)  
         {
            newObject._cmnaDest = this._cmnaDest;  
         }
         
         newObject._isValidCmnaDest = this._isValidCmnaDest;
	 if (this._isValidCiudadDest)  
         {
            newObject._ciudadDest = this._ciudadDest;  
         }
         
         newObject._isValidCiudadDest = this._isValidCiudadDest;
         
         // Aduana gets the same deep copy as Chofer.
         newObject._aduana = null;
         if (this._aduana != null) 
         {      
            newObject._aduana = (Aduana)this._aduana.clone();  
         }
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
      return "http://www.sii.cl/SiiDte";
   }
   
   //------------------------------------------------------------

   //------------------------------------------------------------

 		public String getPatente() throws LtException   
      {         
         // Reading an absent property is an error; for example, getPatente on a new object throws
         // until setPatente or setValidPatente(true) is called.
         if (!_isValidPatente)
	{
            throw new LtInvalidStateException("The Property Patente is not valid. Set PatenteValid = true");
	}
   		return _patente;  
   		    
		}	 		
      
      public void setPatente(String value) throws LtException
      {
			
         // Applies the Preserve rule registered for this element before the value is checked.
         value = WhitespaceUtils.preserve(value);
				
         // Checks against entry 0; because assignment comes after, a failed check leaves both the
         // value and the flag unchanged.
         _elementInfo[0].checkRestriction(value);  
				
   		_isValidPatente = true;
	_patente = value;   
         

		}
		
      protected String _patente;

      
   //------------------------------------------------------------

      public boolean isValidPatente()
 		{
         return _isValidPatente;
		}		      
      
      /**
       * Does something only when the state changes. Turning presence on goes through
       * setPatente(""), so the property becomes present with empty text, and turning it off also
       * blanks the text first. Either way the flag ends equal to value because it is assigned
       * last.
       */
      public void setValidPatente(boolean value) throws LtException
      {
         if (value != this._isValidPatente)   // the call may be setting the value the same as it currently has
			{
	            // setPatente sets the flag to true, which the next line overrides when value is
	            // false.
	            this.setPatente("");
            	this._isValidPatente = value;	
       	 }			
		}	
		
      protected boolean _isValidPatente;
	    
      
   //------------------------------------------------------------

      public String getRUTTrans() throws LtException   
      {         
         if (!_isValidRUTTrans)
	{
            throw new LtInvalidStateException("The Property RUTTrans is not valid. Set RUTTransValid = true");
	}
   		return _rUTTrans;  
   		    
		}	 		
      
      public void setRUTTrans(String value) throws LtException
      {
			
         // Same preserve-then-check order as setPatente.
         value = WhitespaceUtils.preserve(value);
				
         // Entry 1 carries a pattern; a value such as 76543210-K fits [0-9]+-([0-9]|K).
         _elementInfo[1].checkRestriction(value);  
				
   		_isValidRUTTrans = true;
	_rUTTrans = value;   
         

		}
		
      protected String _rUTTrans;

      
   //------------------------------------------------------------

      public boolean isValidRUTTrans()
 		{
         return _isValidRUTTrans;
		}		      
      
      /**
       * Unlike the other toggles, this one blanks the string directly instead of calling
       * setRUTTrans, so the empty string is not run through the pattern check.
       */
      public void setValidRUTTrans(boolean value) throws LtException
      {
         if (value != this._isValidRUTTrans)   // the call may be setting the value the same as it currently has
			{
	            this._rUTTrans = "";
            	this._isValidRUTTrans = value;	
       	 }			
		}	
		
      protected boolean _isValidRUTTrans;
	    
      
   //------------------------------------------------------------

 		public Chofer getChofer()
      {         
         return _chofer;         
		}	 		
      
      /**
       * Null clears the child; otherwise the child is given the element name Chofer before it is
       * stored, whatever name it was built with.
       */
      public void setChofer(Chofer value) throws LtException
      {
			if (value == null)
         {
            _chofer = null;			
			}
			else
			{
	         // Renames through the child's getBase so the stored object carries the element name
	         // Chofer.
	         this.setElementName(value.getBase(), "Chofer");
				_chofer = value;  
			}
		}
		
      protected Chofer _chofer;

      
   //------------------------------------------------------------

 		public String getDirDest() throws LtException   
      {         
         // DirDest follows the same presence rule as Patente.
         if (!_isValidDirDest)
	{
            throw new LtInvalidStateException("The Property DirDest is not valid. Set DirDestValid = true");
	}
   		return _dirDest;  
   		    
		}	 		
      
      public void setDirDest(String value) throws LtException
      {
			
         value = WhitespaceUtils.preserve(value);
				
         // Entry 3 is DirDest; indexes 2 and 6 belong to the child objects, so the text setters
         // skip them.
         _elementInfo[3].checkRestriction(value);  
				
   		_isValidDirDest = true;
	_dirDest = value;   
         

		}
		
      protected String _dirDest;

      
   //------------------------------------------------------------

      public boolean isValidDirDest()
 		{
         return _isValidDirDest;
		}		      
      
      /**
       * Same toggle as setValidPatente: turning presence on yields an empty DirDest, and the flag
       * is set last.
       */
      public void setValidDirDest(boolean value) throws LtException
      {
         if (value != this._isValidDirDest)   // the call may be setting the value the same as it currently has
			{
	            this.setDirDest("");
            	this._isValidDirDest = value;	
       	 }			
		}	
		
      protected boolean _isValidDirDest;
	    
      
   //------------------------------------------------------------

      public String getCmnaDest() throws LtException   
      {         
         if (!_isValidCmnaDest)
	{
            throw new LtInvalidStateException("The Property CmnaDest is not valid. Set CmnaDestValid = true");
	}
   		return _cmnaDest;  
   		    
		}	 		
      
      public void setCmnaDest(String value) throws LtException
      {
			
         value = WhitespaceUtils.preserve(value);
				
         // Entry 4 is CmnaDest.
         _elementInfo[4].checkRestriction(value);  
				
   		_isValidCmnaDest = true;
	_cmnaDest = value;   
         

		}
		
      protected String _cmnaDest;

      
   //------------------------------------------------------------

      public boolean isValidCmnaDest()
 		{
         return _isValidCmnaDest;
		}		      
      
      /**
       * Follows setValidPatente; through setCmnaDest the empty string is checked against entry 4
       * before the flag is fixed.
       */
      public void setValidCmnaDest(boolean value) throws LtException
      {
         if (value != this._isValidCmnaDest)   // the call may be setting the value the same as it currently has
			{
	            this.setCmnaDest("");
            	this._isValidCmnaDest = value;	
       	 }			
		}	
		
      protected boolean _isValidCmnaDest;
	    
      
   //------------------------------------------------------------

      public String getCiudadDest() throws LtException   
      {         
         if (!_isValidCiudadDest)
	{
            throw new LtInvalidStateException("The Property CiudadDest is not valid. Set CiudadDestValid = true");
	}
   		return _ciudadDest;  
   		    
		}	 		
      
      public void setCiudadDest(String value) throws LtException
      {
			
         value = WhitespaceUtils.preserve(value);
				
         // Entry 5 is CiudadDest.
         _elementInfo[5].checkRestriction(value);  
				
   		_isValidCiudadDest = true;
	_ciudadDest = value;   
         

		}
		
      protected String _ciudadDest;

      
   //------------------------------------------------------------

      public boolean isValidCiudadDest()
 		{
         return _isValidCiudadDest;
		}		      
      
      /**
       * Same toggle pattern, running the empty string through setCiudadDest and entry 5.
       */
      public void setValidCiudadDest(boolean value) throws LtException
      {
         if (value != this._isValidCiudadDest)   // the call may be setting the value the same as it currently has
			{
	            this.setCiudadDest("");
            	this._isValidCiudadDest = value;	
       	 }			
		}	
		
      protected boolean _isValidCiudadDest;
	    
      
   //------------------------------------------------------------

 		public Aduana getAduana()
      {         
         return _aduana;         
		}	 		
      
      /**
       * Mirrors setChofer: null clears the child, otherwise the child is renamed Aduana before it
       * is stored.
       */
      public void setAduana(Aduana value) throws LtException
      {
			if (value == null)
         {
            _aduana = null;			
			}
			else
			{
	         this.setElementName(value.getBase(), "Aduana");
				_aduana = value;  
			}
		}
		
      protected Aduana _aduana;

      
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
	 * Events are ignored; no field here reacts to them.
	 */
	protected void onEvent(XmlObjectBase msgSource, int msgType, Object data) throws LtInvalidStateException
	{
	}
   
   //------------------------------------------------------------

   // class info for Transporte

   
   private static ParentElementInfo _parentElementInfo = null;

   /**
    * Shared by every instance. The order must stay Patente, RUTTrans, Chofer, DirDest, CmnaDest,
    * CiudadDest, Aduana because the setters use fixed indexes.
    */
   private static ElementInfo[] _elementInfo = null;

   private static AttributeInfo[] _attributeInfo = null;
   

	/**
	 * Built on the first call and cached for all later ones.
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
				
    	      "Transporte",
   	      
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
			// Seven entries, one per child element, in sequence order.
			ElementInfo[] localRef = new ElementInfo[7];
			
			ElementInfo localRefElement;   
			
			// Optional text element: besides the getter and setter it registers isValidPatente, so
			// the binding can consult the presence flag. Preserve here matches the
			// WhitespaceUtils.preserve call in setPatente.
			localRefElement = new ElementInfoSeqPrimOpt(
				  "Patente",
			   "http://www.sii.cl/SiiDte",
				findGetterMethod("TelraNia.SiiDte.Transporte", "getPatente"),
				findSetterMethod("TelraNia.SiiDte.Transporte", "setPatente",  "java.lang.String"),
				findGetterMethod("TelraNia.SiiDte.Transporte", "isValidPatente"),
								null,
				null,
				ConversionType.type_String,
				null,	
				WhitespaceRule.Preserve,
				new PrimitiveRestrictions("", "-1", "8", "", "", "", "", "-1")
				
			);
			localRef[0] = localRefElement;
				
			// These restrictions hold the pattern that setRUTTrans checks values against.
			localRefElement = new ElementInfoSeqPrimOpt(
				  "RUTTrans",
			   "http://www.sii.cl/SiiDte",
				findGetterMethod("TelraNia.SiiDte.Transporte", "getRUTTrans"),
				findSetterMethod("TelraNia.SiiDte.Transporte", "setRUTTrans",  "java.lang.String"),
				findGetterMethod("TelraNia.SiiDte.Transporte", "isValidRUTTrans"),
								null,
				null,
				ConversionType.type_String,
				null,	
				WhitespaceRule.Preserve,
				new PrimitiveRestrictions("[0-9]+-([0-9]|K)", "3", "10", "", "", "", "", "-1")
				
			);
			localRef[1] = localRefElement;
				
			// Child element descriptor; the class object identifies the child type, and a failed
			// Class.forName reaches init's catch.
			localRefElement = new ElementInfoSeqClsOpt(
				"Chofer",
			   "http://www.sii.cl/SiiDte",
				findGetterMethod("TelraNia.SiiDte.Transporte", "getChofer"),
				findSetterMethod("TelraNia.SiiDte.Transporte", "setChofer",  "TelraNia.SiiDte.Chofer"),
   			XmlElementType.Element,
				Class.forName("TelraNia.SiiDte.Chofer")
			);
			localRef[2] = localRefElement;
				
			// Same shape as Patente, for DirDest, with its own restriction object.
			localRefElement = new ElementInfoSeqPrimOpt(
				  "DirDest",
			   "http://www.sii.cl/SiiDte",
				findGetterMethod("TelraNia.SiiDte.Transporte", "getDirDest"),
				findSetterMethod("TelraNia.SiiDte.Transporte", "setDirDest",  "java.lang.String"),
				findGetterMethod("TelraNia.SiiDte.Transporte", "isValidDirDest"),
								null,
				null,
				ConversionType.type_String,
				null,	
				WhitespaceRule.Preserve,
				new PrimitiveRestrictions("", "-1", "70", "", "", "", "", "-1")
				
			);
			localRef[3] = localRefElement;
				
			localRefElement = new ElementInfoSeqPrimOpt(
				  "CmnaDest",
			   "http://www.sii.cl/SiiDte",
				findGetterMethod("TelraNia.SiiDte.Transporte", "getCmnaDest"),
				findSetterMethod("TelraNia.SiiDte.Transporte", "setCmnaDest",  "java.lang.String"),
				findGetterMethod("TelraNia.SiiDte.Transporte", "isValidCmnaDest"),
								null,
				null,
				ConversionType.type_String,
				null,	
				WhitespaceRule.Preserve,
				new PrimitiveRestrictions("", "-1", "20", "", "", "", "", "-1")
				
			);
			localRef[4] = localRefElement;
				
			localRefElement = new ElementInfoSeqPrimOpt(
				  "CiudadDest",
			   "http://www.sii.cl/SiiDte",
				findGetterMethod("TelraNia.SiiDte.Transporte", "getCiudadDest"),
				findSetterMethod("TelraNia.SiiDte.Transporte", "setCiudadDest",  "java.lang.String"),
				findGetterMethod("TelraNia.SiiDte.Transporte", "isValidCiudadDest"),
								null,
				null,
				ConversionType.type_String,
				null,	
				WhitespaceRule.Preserve,
				new PrimitiveRestrictions("", "-1", "20", "", "", "", "", "-1")
				
			);
			localRef[5] = localRefElement;
				
			// Aduana descriptor, built the same way as Chofer's.
			localRefElement = new ElementInfoSeqClsOpt(
				"Aduana",
			   "http://www.sii.cl/SiiDte",
				findGetterMethod("TelraNia.SiiDte.Transporte", "getAduana"),
				findSetterMethod("TelraNia.SiiDte.Transporte", "setAduana",  "TelraNia.SiiDte.Aduana"),
   			XmlElementType.Element,
				Class.forName("TelraNia.SiiDte.Aduana")
			);
			localRef[6] = localRefElement;
				
         _elementInfo = localRef;
      }
      
		return _elementInfo;
			
   }
   
   
   protected AttributeInfo[] getClassAttributeInfo() throws Exception
   {
      // load the static attribute info mapping
      
      if (_attributeInfo == null) 
      {
			// There are no attributes; an empty array is cached so later calls skip construction.
			AttributeInfo[] localRef = new AttributeInfo[0];
			
			_attributeInfo = localRef;
       }
      
		return _attributeInfo;
   }  
	
	//-------------------------------------------------------------

}
