/*
 * Holds one OtraMoneda XML element in the SiiDte namespace as a mutable object with a mandatory
 * currency enum, seven optional decimals each paired with a validity flag, a collection of
 * ImpRetOtrMnda children and a mandatory total. Both constructors set the element name and then
 * call init, which resets every field and makes sure the static element metadata exists, because
 * each decimal setter checks its value against that metadata by array index. Getters of optional
 * decimals throw unless their flag is set. Setters run the metadata check first and then store the
 * value and set the flag. The metadata table ties each XML child name to the getter and setter
 * names of this class.
 */
package TelraNia.SiiDte;

/**
 * Element naming and the findGetterMethod, findSetterMethod and getEnumFromString helpers used
 * below are not declared here, so they come from XmlGeneratedClass.
 */
public class OtraMoneda extends com.daltenex.ltxmllib12.XmlGeneratedClass
{
   /**
    * Returns the same URI as getNamespace and as every ElementInfo entry below. A change to one of
    * them has to be made to all of them.
    */
   public  java.lang.String getTargetNamespace()
   {
      return "http://www.sii.cl/SiiDte";
   }

   /**
    * Uses the class's own tag name. The constructor below keeps the same content model and changes
    * only the element name.
    */
   public  OtraMoneda()
   {
      setElementName("OtraMoneda");
      init();
   }

   public  OtraMoneda(java.lang.String elementName)
   {
      setElementName(elementName);
      init();
   }

   /**
    * Called by both constructors and again by clone. It puts every field back to its default, so
    * calling it on a populated object discards that object's data.
    */
   protected   void init()
   {
      try{

       // Writes a static field of another class on every initialisation, including during clone.
       // Every instance therefore affects the same shared value.
       TelraNia.EnvioDTE_v10Lib.Registration.iRegistrationIndicator = 0;

         // TpoMoneda is mandatory and has no validity flag. A new object carries this enum
         // constant until setTpoMoneda replaces it.
         _tpoMoneda    =  TipMonType.BOLIVAR;
         _tpoCambio  =  new java.math.BigDecimal(0);
        _isValidTpoCambio = false ;
         _mntNetoOtrMnda  =  new java.math.BigDecimal(0);
        _isValidMntNetoOtrMnda = false ;
         _mntExeOtrMnda  =  new java.math.BigDecimal(0);
        _isValidMntExeOtrMnda = false ;
         _mntFaeCarneOtrMnda  =  new java.math.BigDecimal(0);
        _isValidMntFaeCarneOtrMnda = false ;
         _mntMargComOtrMnda  =  new java.math.BigDecimal(0);
        _isValidMntMargComOtrMnda = false ;
         _iVAOtrMnda  =  new java.math.BigDecimal(0);
        _isValidIVAOtrMnda = false ;
         // Starts as a new, empty collection for each instance. The clone method depends on this,
         // because init runs after super.clone and gives the copy its own collection instead of
         // the shared reference.
         _impRetOtrMnda  =  new ImpRetOtrMndaCol("ImpRetOtrMnda", "http://www.sii.cl/SiiDte", 0, 20 );
         _iVANoRetOtrMnda  =  new java.math.BigDecimal(0);
        _isValidIVANoRetOtrMnda = false ;
         // The total has no validity flag, so it always reads as a value. It is 0 until it is set.
         _mntTotOtrMnda  =  new java.math.BigDecimal(0);

         // This call fills the static _elementInfo array. Without it, the first call to any
         // decimal setter would index a null array. getClassInfo is not called here, so that
         // object is still built lazily on first request.
         getClassAttributeInfo();
         getClassElementInfo();
      }
      catch(com.daltenex.ltxmllib12.exceptions.LtException e)
      {
         e.printStackTrace();
         // Both catch blocks turn any failure into an InternalError, which is unchecked. The
         // constructors therefore declare no checked exception, and a failed metadata build ends
         // the caller's operation with an Error.
         throw new java.lang.InternalError();
      }
      catch(Exception ex)
      {
         ex.printStackTrace();
         throw new java.lang.InternalError();
      }
   }

    /**
     * Produces a deep copy. The enum reference is shared, the decimals are copied as new
     * BigDecimal objects, and each child in the collection is cloned individually. The copy does
     * not depend on this object's mutable collection.
     */
    public   java.lang.Object clone() throws java.lang.CloneNotSupportedException
   {
      try
      {
      // Object.clone copies the field references shallowly. The next line replaces them with fresh
      // defaults before any values are copied over.
      OtraMoneda newObject = (OtraMoneda)super.clone();
      // After init, any optional value whose flag is false in the source stays at the 0 that init
      // set. Such a value is never copied, and it could not be read anyway while its flag is
      // false.
      newObject.init();

      newObject._tpoMoneda = this._tpoMoneda;
      // Rebuilding from toString keeps the exact scale. For example, 1.50 is copied as 1.50 and
      // not as 1.5. The flag is copied separately on the next line.
      if (this._isValidTpoCambio) newObject._tpoCambio =  new   java.math.BigDecimal (this._tpoCambio.toString()) ;
      newObject._isValidTpoCambio = this._isValidTpoCambio;
      if (this._isValidMntNetoOtrMnda) newObject._mntNetoOtrMnda =  new   java.math.BigDecimal (this._mntNetoOtrMnda.toString()) ;
      newObject._isValidMntNetoOtrMnda = this._isValidMntNetoOtrMnda;
      if (this._isValidMntExeOtrMnda) newObject._mntExeOtrMnda =  new   java.math.BigDecimal (this._mntExeOtrMnda.toString()) ;
      newObject._isValidMntExeOtrMnda = this._isValidMntExeOtrMnda;
      if (this._isValidMntFaeCarneOtrMnda) newObject._mntFaeCarneOtrMnda =  new   java.math.BigDecimal (this._mntFaeCarneOtrMnda.toString()) ;
      newObject._isValidMntFaeCarneOtrMnda = this._isValidMntFaeCarneOtrMnda;
      if (this._isValidMntMargComOtrMnda) newObject._mntMargComOtrMnda =  new   java.math.BigDecimal (this._mntMargComOtrMnda.toString()) ;
      newObject._isValidMntMargComOtrMnda = this._isValidMntMargComOtrMnda;
      if (this._isValidIVAOtrMnda) newObject._iVAOtrMnda =  new   java.math.BigDecimal (this._iVAOtrMnda.toString()) ;
      newObject._isValidIVAOtrMnda = this._isValidIVAOtrMnda;
      // Children are appended in the source's order, so the copy keeps the same XML order. The
      // collection starts empty because of the init call above, so children from the source are
      // not duplicated.
      for(int ii=0; ii<this._impRetOtrMnda.count(); ii++)
         newObject._impRetOtrMnda.add((ImpRetOtrMnda) (this._impRetOtrMnda.getItem(ii)).clone() ); 
      if (this._isValidIVANoRetOtrMnda) newObject._iVANoRetOtrMnda =  new   java.math.BigDecimal (this._iVANoRetOtrMnda.toString()) ;
      newObject._isValidIVANoRetOtrMnda = this._isValidIVANoRetOtrMnda;
      // Copied without a flag check because the total is mandatory and always holds a value.
      newObject._mntTotOtrMnda =  new   java.math.BigDecimal (this._mntTotOtrMnda.toString()) ;


         return newObject;
      }
      catch(java.lang.CloneNotSupportedException e)
      {
         // Both catch blocks turn a failed clone into an InternalError, so callers never see these
         // exceptions.
         e.printStackTrace();
         throw new java.lang.InternalError();
      }
      catch(com.daltenex.ltxmllib12.exceptions.LtException x)
      {
         x.printStackTrace();
         throw new java.lang.InternalError();
      }
   }

   /**
    * Mandatory enum element, described by entry 0 of _elementInfo.
    */
   protected TipMonType _tpoMoneda;
   public TipMonType getTpoMoneda()
   {
      return this._tpoMoneda;
   }
   /**
    * Unlike the decimal setters, this one runs no restriction check. Any value is stored as given,
    * including null.
    */
   public void setTpoMoneda(TipMonType value)
   {
      this._tpoMoneda = value;
   }
 
   /**
    * The flag records whether the optional TpoCambio element is present. The matching getter and
    * isValid method are registered in entry 1 of the metadata.
    */
   protected boolean _isValidTpoCambio;
   protected java.math.BigDecimal _tpoCambio;
   public  java.math.BigDecimal getTpoCambio() throws com.daltenex.ltxmllib12.exceptions.LtException
   {
      // Reading an unset optional value is an error, not a default. Callers should test
      // isValidTpoCambio first, or set the value, or set the flag.
      if (! this._isValidTpoCambio)
      {
         throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property TpoCambio is not valid. Set TpoCambioValid = true");
      }

      return this._tpoCambio;
   }

   public   void setTpoCambio( java.math.BigDecimal value) throws com.daltenex.ltxmllib12.exceptions.LtException
   {
     // The check runs before the flag and the field are assigned. If checkRestriction throws, the
     // object keeps its previous value and flag. Index 1 must stay aligned with the TpoCambio
     // entry in getClassElementInfo.
     _elementInfo[1].checkRestriction(value);
      this._isValidTpoCambio = true;
      this._tpoCambio = value;
   }

   public   boolean isValidTpoCambio()
   {
      return this._isValidTpoCambio;
   }
   /**
    * Acts only when the flag actually changes. It stores 0 directly, without the setter's range
    * check, and then applies the requested flag. Turning a value off and on again therefore
    * gives 0, not the earlier amount.
    */
   public   void setValidTpoCambio(boolean  value) throws com.daltenex.ltxmllib12.exceptions.LtException
   {
      if( value != this._isValidTpoCambio )
      {
         this._tpoCambio = new   java.math.BigDecimal(0);
         this._isValidTpoCambio = value;
      }
   }
 
   /**
    * Optional amount at metadata index 2. The getter, setter and validity flag follow the same
    * pattern as TpoCambio: the getter throws while the flag is false, and setValid resets the
    * value to 0 whenever the flag changes.
    */
   protected boolean _isValidMntNetoOtrMnda;
   protected java.math.BigDecimal _mntNetoOtrMnda;
   public  java.math.BigDecimal getMntNetoOtrMnda() throws com.daltenex.ltxmllib12.exceptions.LtException
   {
      if (! this._isValidMntNetoOtrMnda)
      {
         throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property MntNetoOtrMnda is not valid. Set MntNetoOtrMndaValid = true");
      }

      return this._mntNetoOtrMnda;
   }

   public   void setMntNetoOtrMnda( java.math.BigDecimal value) throws com.daltenex.ltxmllib12.exceptions.LtException
   {
     _elementInfo[2].checkRestriction(value);
      this._isValidMntNetoOtrMnda = true;
      this._mntNetoOtrMnda = value;
   }

   public   boolean isValidMntNetoOtrMnda()
   {
      return this._isValidMntNetoOtrMnda;
   }
   public   void setValidMntNetoOtrMnda(boolean  value) throws com.daltenex.ltxmllib12.exceptions.LtException
   {
      if( value != this._isValidMntNetoOtrMnda )
      {
         this._mntNetoOtrMnda = new   java.math.BigDecimal(0);
         this._isValidMntNetoOtrMnda = value;
      }
   }
 
   /**
    * Optional amount at metadata index 3. A successful setMntExeOtrMnda also turns the flag on.
    */
   protected boolean _isValidMntExeOtrMnda;
   protected java.math.BigDecimal _mntExeOtrMnda;
   public  java.math.BigDecimal getMntExeOtrMnda() throws com.daltenex.ltxmllib12.exceptions.LtException
   {
      if (! this._isValidMntExeOtrMnda)
      {
         throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property MntExeOtrMnda is not valid. Set MntExeOtrMndaValid = true");
      }

      return this._mntExeOtrMnda;
   }

   public   void setMntExeOtrMnda( java.math.BigDecimal value) throws com.daltenex.ltxmllib12.exceptions.LtException
   {
     _elementInfo[3].checkRestriction(value);
      this._isValidMntExeOtrMnda = true;
      this._mntExeOtrMnda = value;
   }

   public   boolean isValidMntExeOtrMnda()
   {
      return this._isValidMntExeOtrMnda;
   }
   public   void setValidMntExeOtrMnda(boolean  value) throws com.daltenex.ltxmllib12.exceptions.LtException
   {
      if( value != this._isValidMntExeOtrMnda )
      {
         this._mntExeOtrMnda = new   java.math.BigDecimal(0);
         this._isValidMntExeOtrMnda = value;
      }
   }
 
   /**
    * Optional amount at metadata index 4. Its setter checks against _elementInfo[4], so reordering
    * the metadata array would apply the wrong restriction.
    */
   protected boolean _isValidMntFaeCarneOtrMnda;
   protected java.math.BigDecimal _mntFaeCarneOtrMnda;
   public  java.math.BigDecimal getMntFaeCarneOtrMnda() throws com.daltenex.ltxmllib12.exceptions.LtException
   {
      if (! this._isValidMntFaeCarneOtrMnda)
      {
         throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property MntFaeCarneOtrMnda is not valid. Set MntFaeCarneOtrMndaValid = true");
      }

      return this._mntFaeCarneOtrMnda;
   }

   public   void setMntFaeCarneOtrMnda( java.math.BigDecimal value) throws com.daltenex.ltxmllib12.exceptions.LtException
   {
     _elementInfo[4].checkRestriction(value);
      this._isValidMntFaeCarneOtrMnda = true;
      this._mntFaeCarneOtrMnda = value;
   }

   public   boolean isValidMntFaeCarneOtrMnda()
   {
      return this._isValidMntFaeCarneOtrMnda;
   }
   public   void setValidMntFaeCarneOtrMnda(boolean  value) throws com.daltenex.ltxmllib12.exceptions.LtException
   {
      if( value != this._isValidMntFaeCarneOtrMnda )
      {
         this._mntFaeCarneOtrMnda = new   java.math.BigDecimal(0);
         this._isValidMntFaeCarneOtrMnda = value;
      }
   }
 
   /**
    * Optional amount at metadata index 5. It follows the same flag rules as the other optional
    * decimals.
    */
   protected boolean _isValidMntMargComOtrMnda;
   protected java.math.BigDecimal _mntMargComOtrMnda;
   public  java.math.BigDecimal getMntMargComOtrMnda() throws com.daltenex.ltxmllib12.exceptions.LtException
   {
      if (! this._isValidMntMargComOtrMnda)
      {
         throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property MntMargComOtrMnda is not valid. Set MntMargComOtrMndaValid = true");
      }

      return this._mntMargComOtrMnda;
   }

   public   void setMntMargComOtrMnda( java.math.BigDecimal value) throws com.daltenex.ltxmllib12.exceptions.LtException
   {
     _elementInfo[5].checkRestriction(value);
      this._isValidMntMargComOtrMnda = true;
      this._mntMargComOtrMnda = value;
   }

   public   boolean isValidMntMargComOtrMnda()
   {
      return this._isValidMntMargComOtrMnda;
   }
   public   void setValidMntMargComOtrMnda(boolean  value) throws com.daltenex.ltxmllib12.exceptions.LtException
   {
      if( value != this._isValidMntMargComOtrMnda )
      {
         this._mntMargComOtrMnda = new   java.math.BigDecimal(0);
         this._isValidMntMargComOtrMnda = value;
      }
   }
 
   /**
    * Optional amount at metadata index 6, the last decimal before the collection entry at index 7.
    */
   protected boolean _isValidIVAOtrMnda;
   protected java.math.BigDecimal _iVAOtrMnda;
   public  java.math.BigDecimal getIVAOtrMnda() throws com.daltenex.ltxmllib12.exceptions.LtException
   {
      if (! this._isValidIVAOtrMnda)
      {
         throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property IVAOtrMnda is not valid. Set IVAOtrMndaValid = true");
      }

      return this._iVAOtrMnda;
   }

   public   void setIVAOtrMnda( java.math.BigDecimal value) throws com.daltenex.ltxmllib12.exceptions.LtException
   {
     _elementInfo[6].checkRestriction(value);
      this._isValidIVAOtrMnda = true;
      this._iVAOtrMnda = value;
   }

   public   boolean isValidIVAOtrMnda()
   {
      return this._isValidIVAOtrMnda;
   }
   public   void setValidIVAOtrMnda(boolean  value) throws com.daltenex.ltxmllib12.exceptions.LtException
   {
      if( value != this._isValidIVAOtrMnda )
      {
         this._iVAOtrMnda = new   java.math.BigDecimal(0);
         this._isValidIVAOtrMnda = value;
      }
   }
 
   /**
    * Has no setter and no validity flag. Callers change the children through the returned
    * collection. An empty collection means no ImpRetOtrMnda children.
    */
   protected ImpRetOtrMndaCol _impRetOtrMnda;
   /**
    * Returns the live collection, not a copy. Items added through this reference become part of
    * this object.
    */
   public  ImpRetOtrMndaCol getImpRetOtrMnda()
   {
      return this._impRetOtrMnda;
   }
 
   /**
    * Optional amount at metadata index 8. Index 7 is the collection, so setters skip that index.
    */
   protected boolean _isValidIVANoRetOtrMnda;
   protected java.math.BigDecimal _iVANoRetOtrMnda;
   public  java.math.BigDecimal getIVANoRetOtrMnda() throws com.daltenex.ltxmllib12.exceptions.LtException
   {
      if (! this._isValidIVANoRetOtrMnda)
      {
         throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property IVANoRetOtrMnda is not valid. Set IVANoRetOtrMndaValid = true");
      }

      return this._iVANoRetOtrMnda;
   }

   public   void setIVANoRetOtrMnda( java.math.BigDecimal value) throws com.daltenex.ltxmllib12.exceptions.LtException
   {
     _elementInfo[8].checkRestriction(value);
      this._isValidIVANoRetOtrMnda = true;
      this._iVANoRetOtrMnda = value;
   }

   public   boolean isValidIVANoRetOtrMnda()
   {
      return this._isValidIVANoRetOtrMnda;
   }
   public   void setValidIVANoRetOtrMnda(boolean  value) throws com.daltenex.ltxmllib12.exceptions.LtException
   {
      if( value != this._isValidIVANoRetOtrMnda )
      {
         this._iVANoRetOtrMnda = new   java.math.BigDecimal(0);
         this._isValidIVANoRetOtrMnda = value;
      }
   }
 
   /**
    * Mandatory decimal at metadata index 9, the last entry of the sequence.
    */
   protected java.math.BigDecimal _mntTotOtrMnda;
   /**
    * Never throws despite its signature, because the total has no validity flag. It returns 0
    * until it is set.
    */
   public  java.math.BigDecimal getMntTotOtrMnda() throws com.daltenex.ltxmllib12.exceptions.LtException
   {
      return this._mntTotOtrMnda;
   }

   public   void setMntTotOtrMnda( java.math.BigDecimal value) throws com.daltenex.ltxmllib12.exceptions.LtException
   {
     // The check runs before the assignment, so a value that fails it leaves the earlier total in
     // place. No flag is updated because none exists.
     _elementInfo[9].checkRestriction(value);
      this._mntTotOtrMnda = value;
   }


   /**
    * Returns the same URI as getTargetNamespace.
    */
   public   java.lang.String getNamespace()
   {
      return "http://www.sii.cl/SiiDte";
   }

   /* Infrastructure Methods */

   public   com.daltenex.ltxmllib12.XmlObjectBase getBase()
   {
      return this;
   }

   /**
    * Intentionally empty here, so notifications passed to this element cause no change to its
    * state.
    */
   protected   void onEvent(com.daltenex.ltxmllib12.XmlObjectBase msgSource, int msgType, java.lang.Object data) throws com.daltenex.ltxmllib12.exceptions.LtInvalidStateException
   {

   }

     /**
      * These three static caches are shared by every instance. Each is built on first use by its
      * getter and then reused, so any change to the metadata affects all OtraMoneda objects.
      */
     private static com.daltenex.ltxmllib12.ParentElementInfo _parentElementInfo = null;
   private static com.daltenex.ltxmllib12.ElementInfo [] _elementInfo = null;
   private static com.daltenex.ltxmllib12.AttributeInfo [] _attributeInfo= null;
   
   /**
    * Builds the description of the element itself: a Sequence group named OtraMoneda in the SiiDte
    * namespace. It is created once and returned on every later call.
    */
   protected com.daltenex.ltxmllib12.ParentElementInfo getClassInfo() throws java.lang.Exception
   {
      if(_parentElementInfo == null)
      {
         _parentElementInfo = new com.daltenex.ltxmllib12.ParentElementInfo(
            com.daltenex.ltxmllib12.XmlElementGroupType.Sequence, 
            com.daltenex.ltxmllib12.XmlElementType.Element, 
            "OtraMoneda", "http://www.sii.cl/SiiDte", true, 
            false, 
            null, 
            null, 
            com.daltenex.ltxmllib12.ConversionType.type_None, 
            null,
            false);
      } 
      return _parentElementInfo;
   }  

   
   /**
    * Position in this array defines both the XML child order of the sequence and the index each
    * setter passes to checkRestriction. Entries 0 to 9 are, in order: TpoMoneda, TpoCambio,
    * MntNetoOtrMnda, MntExeOtrMnda, MntFaeCarneOtrMnda, MntMargComOtrMnda, IVAOtrMnda,
    * ImpRetOtrMnda, IVANoRetOtrMnda and MntTotOtrMnda.
    */
   protected com.daltenex.ltxmllib12.ElementInfo [] getClassElementInfo() throws java.lang.Exception
   {
 
      if(_elementInfo == null)
      {
         // Accessors are found by class and method names given as strings, so renaming the class
         // or a getter or setter requires the same change here. Optional decimals register their
         // isValid method. The enum entry also registers a string-to-enum converter. The
         // collection entry registers only its getter. The mandatory total registers no validity
         // method. Each decimal entry carries its own PrimitiveRestrictions, and TpoCambio's
         // differ from those of the amounts.
         _elementInfo = new com.daltenex.ltxmllib12.ElementInfo[] {

        new com.daltenex.ltxmllib12.data.ElementInfoSeqEnumMnd( 
            "TpoMoneda", 
            "http://www.sii.cl/SiiDte",
            findGetterMethod("TelraNia.SiiDte.OtraMoneda", "getTpoMoneda"),
            findSetterMethod("TelraNia.SiiDte.OtraMoneda", "setTpoMoneda", "TelraNia.SiiDte.TipMonType"),
            null, 
            null,             getEnumFromString("TelraNia.SiiDte.TipMonType")),
        new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt( 
            "TpoCambio", 
            "http://www.sii.cl/SiiDte",
            findGetterMethod("TelraNia.SiiDte.OtraMoneda", "getTpoCambio"),
            findSetterMethod("TelraNia.SiiDte.OtraMoneda", "setTpoCambio", "java.math.BigDecimal"),
            findGetterMethod("TelraNia.SiiDte.OtraMoneda", "isValidTpoCambio"),
            null, 
            null, 
            com.daltenex.ltxmllib12.ConversionType.type_Decimal,
            null, 
            com.daltenex.ltxmllib12.WhitespaceRule.Collapse, 
            new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "0.0001", "999999.9999", "", "", "-1")),
        new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt( 
            "MntNetoOtrMnda", 
            "http://www.sii.cl/SiiDte",
            findGetterMethod("TelraNia.SiiDte.OtraMoneda", "getMntNetoOtrMnda"),
            findSetterMethod("TelraNia.SiiDte.OtraMoneda", "setMntNetoOtrMnda", "java.math.BigDecimal"),
            findGetterMethod("TelraNia.SiiDte.OtraMoneda", "isValidMntNetoOtrMnda"),
            null, 
            null, 
            com.daltenex.ltxmllib12.ConversionType.type_Decimal,
            null, 
            com.daltenex.ltxmllib12.WhitespaceRule.Collapse, 
            new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "0.0001", "99999999999999.9999", "", "", "-1")),
        new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt( 
            "MntExeOtrMnda", 
            "http://www.sii.cl/SiiDte",
            findGetterMethod("TelraNia.SiiDte.OtraMoneda", "getMntExeOtrMnda"),
            findSetterMethod("TelraNia.SiiDte.OtraMoneda", "setMntExeOtrMnda", "java.math.BigDecimal"),
            findGetterMethod("TelraNia.SiiDte.OtraMoneda", "isValidMntExeOtrMnda"),
            null, 
            null, 
            com.daltenex.ltxmllib12.ConversionType.type_Decimal,
            null, 
            com.daltenex.ltxmllib12.WhitespaceRule.Collapse, 
            new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "0.0001", "99999999999999.9999", "", "", "-1")),
        new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt( 
            "MntFaeCarneOtrMnda", 
            "http://www.sii.cl/SiiDte",
            findGetterMethod("TelraNia.SiiDte.OtraMoneda", "getMntFaeCarneOtrMnda"),
            findSetterMethod("TelraNia.SiiDte.OtraMoneda", "setMntFaeCarneOtrMnda", "java.math.BigDecimal"),
            findGetterMethod("TelraNia.SiiDte.OtraMoneda", "isValidMntFaeCarneOtrMnda"),
            null, 
            null, 
            com.daltenex.ltxmllib12.ConversionType.type_Decimal,
            null, 
            com.daltenex.ltxmllib12.WhitespaceRule.Collapse, 
            new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "0.0001", "99999999999999.9999", "", "", "-1")),
        new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt( 
            "MntMargComOtrMnda", 
            "http://www.sii.cl/SiiDte",
            findGetterMethod("TelraNia.SiiDte.OtraMoneda", "getMntMargComOtrMnda"),
            findSetterMethod("TelraNia.SiiDte.OtraMoneda", "setMntMargComOtrMnda", "java.math.BigDecimal"),
            findGetterMethod("TelraNia.SiiDte.OtraMoneda", "isValidMntMargComOtrMnda"),
            null, 
            null, 
            com.daltenex.ltxmllib12.ConversionType.type_Decimal,
            null, 
            com.daltenex.ltxmllib12.WhitespaceRule.Collapse, 
            new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "0.0001", "99999999999999.9999", "", "", "-1")),
        new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt( 
            "IVAOtrMnda", 
            "http://www.sii.cl/SiiDte",
            findGetterMethod("TelraNia.SiiDte.OtraMoneda", "getIVAOtrMnda"),
            findSetterMethod("TelraNia.SiiDte.OtraMoneda", "setIVAOtrMnda", "java.math.BigDecimal"),
            findGetterMethod("TelraNia.SiiDte.OtraMoneda", "isValidIVAOtrMnda"),
            null, 
            null, 
            com.daltenex.ltxmllib12.ConversionType.type_Decimal,
            null, 
            com.daltenex.ltxmllib12.WhitespaceRule.Collapse, 
            new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "0.0001", "99999999999999.9999", "", "", "-1")),
        new com.daltenex.ltxmllib12.data.ElementInfoSeqClsCol( 
            "ImpRetOtrMnda", 
            "http://www.sii.cl/SiiDte",
            findGetterMethod("TelraNia.SiiDte.OtraMoneda", "getImpRetOtrMnda"),
            com.daltenex.ltxmllib12.XmlElementType.Element),
        new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt( 
            "IVANoRetOtrMnda", 
            "http://www.sii.cl/SiiDte",
            findGetterMethod("TelraNia.SiiDte.OtraMoneda", "getIVANoRetOtrMnda"),
            findSetterMethod("TelraNia.SiiDte.OtraMoneda", "setIVANoRetOtrMnda", "java.math.BigDecimal"),
            findGetterMethod("TelraNia.SiiDte.OtraMoneda", "isValidIVANoRetOtrMnda"),
            null, 
            null, 
            com.daltenex.ltxmllib12.ConversionType.type_Decimal,
            null, 
            com.daltenex.ltxmllib12.WhitespaceRule.Collapse, 
            new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "0.0001", "99999999999999.9999", "", "", "-1")),
        new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd( 
            "MntTotOtrMnda", 
            "http://www.sii.cl/SiiDte",
            findGetterMethod("TelraNia.SiiDte.OtraMoneda", "getMntTotOtrMnda"),
            findSetterMethod("TelraNia.SiiDte.OtraMoneda", "setMntTotOtrMnda", "java.math.BigDecimal"),
            null, 
            null, 
            com.daltenex.ltxmllib12.ConversionType.type_Decimal,
            null, 
            com.daltenex.ltxmllib12.WhitespaceRule.Collapse, 
            new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "0.0001", "99999999999999.9999", "", "", "-1"))
         };
      }
      // Returns the shared cached array. Callers that change its elements change the rules for
      // every instance.
      return _elementInfo;
   }  
   
   /**
    * OtraMoneda has no XML attributes. The cache holds an empty array, not null, so it is built
    * only once.
    */
   protected com.daltenex.ltxmllib12.AttributeInfo [] getClassAttributeInfo() throws java.lang.Exception
   {
      if(_attributeInfo == null)
      {
      
      _attributeInfo = new com.daltenex.ltxmllib12.AttributeInfo[0];
      }
      return _attributeInfo;
   }  
   

}
