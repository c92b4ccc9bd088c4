/*
 * Holds three optional child values, NumId, Nacionalidad and TipoDocID, each paired with a flag
 * that says whether the value is present. Getters throw LtInvalidStateException while the flag is
 * false, and value setters check the value against the static element table before setting the
 * flag true. Changing a flag through setValid* resets the value to its default. The element table,
 * built on first init, gives each property its restrictions and its reflected isValid method, and
 * the attribute table is empty.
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
import com.daltenex.ltxmllib12.data.ElementInfoSeqEnumOpt;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

public class Extranjero extends XmlGeneratedClass {
// ====================================================================
//                               Properties
// ====================================================================
   protected boolean _isValidNumId;
   /**
    * Holds meaningful data only while _isValidNumId is true; otherwise it holds "" and getNumId
    * refuses to return it.
    */
   protected String _numId;
   
   
   protected boolean _isValidNacionalidad;
   protected String _nacionalidad;
   
   
   /**
    * Holds n1 even when absent, so callers must check isValidTipoDocID instead of comparing
    * against n1.
    */
   protected Extranjero_TipoDocID _tipoDocID;
   protected boolean _isValidTipoDocID;
   
   

// ====================================================================
//                            Construction
// ====================================================================
   public Extranjero(){
      setElementName("Extranjero");
      init();
   }   

   public Extranjero(String elementName){
      setElementName(elementName);
      init();
   }

   /**
    * Resets each value to its default and each flag to false, then builds the static tables that
    * setNumId and setNacionalidad index into.
    */
   protected void init() {
      try {
         Registration.iRegistrationIndicator = 0;
       
         _numId = "";
         _isValidNumId = false;
         _nacionalidad = "";
         _isValidNacionalidad = false;
         _tipoDocID = Extranjero_TipoDocID.n1;
         _isValidTipoDocID = false;

         getClassAttributeInfo();
         getClassElementInfo();
      }catch(LtException ex01){
         ex01.printStackTrace();
         throw new InternalError();
      }catch(Exception ex02) {
         ex02.printStackTrace();
         throw new InternalError();
      }
   }

   public Object clone() throws CloneNotSupportedException {
      try {
         // This throw never runs. It keeps the LtException handler below legal Java, because
         // nothing else in the try block declares that checked exception.
         if (false) {
            throw (LtException) null;
         }
         Extranjero newObject = (Extranjero)super.clone();
         // init clears the copy's values and flags, and then only values whose flags are set are
         // copied, so an absent value in the copy is "" whatever the source held.
         newObject.init();

         if (_isValidNumId) {
            newObject._numId = _numId;
         }
         newObject._isValidNumId = _isValidNumId;
         if (_isValidNacionalidad) {
            newObject._nacionalidad = _nacionalidad;
         }
         newObject._isValidNacionalidad = _isValidNacionalidad;
         // Copied without a flag test, because an absent TipoDocID is n1 in both objects after
         // init or a flag reset.
         newObject._tipoDocID = _tipoDocID;
         newObject._isValidTipoDocID = _isValidTipoDocID;
         return newObject;
      }catch(CloneNotSupportedException eClone) {
         eClone.printStackTrace();
         throw new InternalError();
      }catch(LtException ex02) {
         ex02.printStackTrace();
         throw new InternalError();
      }
   }

   public String getTargetNamespace() {
      return "http://www.sii.cl/SiiDte";
   }

   /**
    * Throws instead of returning "" when the value is absent, so callers should test isValidNumId
    * first.
    */
   public String getNumId() throws LtException{
      if ( _isValidNumId == false ) {
         throw new LtInvalidStateException("The Property NumId is not valid. Set NumIdValid = true");
      }
      return _numId;
   }
   
   public void setNumId(String value) throws LtException{
      // Preserve leaves whitespace untouched, so spaces count toward the 1 to 20 character limit
      // of element index 0. The flag and value change only after the check passes.
      value = WhitespaceUtils.preserve(value);
      _elementInfo[0].checkRestriction(value);
      _isValidNumId = true;
      _numId = value;
   }
   
   public boolean isValidNumId() {
      return _isValidNumId;
   }
   
   /**
    * Switching the flag in either direction resets the value to "", then applies the flag. When
    * the flag becomes true, the value stays "" until set.
    */
   public void setValidNumId(boolean value) throws LtException{
      if (value != _isValidNumId) {
         // The placeholder "" is assigned directly, so the 1 to 20 length check does not apply.
         _numId = "";
         _isValidNumId = value;
      }
   }
   
   
   public String getNacionalidad() throws LtException{
      if ( _isValidNacionalidad == false ) {
         throw new LtInvalidStateException("The Property Nacionalidad is not valid. Set NacionalidadValid = true");
      }
      return _nacionalidad;
   }
   
   public void setNacionalidad(String value) throws LtException{
      value = WhitespaceUtils.preserve(value);
      // Element index 1 allows 1 to 3 characters, so "CHL" passes while "" and "CHIL" are rejected
      // before the flag is set.
      _elementInfo[1].checkRestriction(value);
      _isValidNacionalidad = true;
      _nacionalidad = value;
   }
   
   public boolean isValidNacionalidad() {
      return _isValidNacionalidad;
   }
   
   /**
    * Same reset rule as setValidNumId, with the value reset to "".
    */
   public void setValidNacionalidad(boolean value) throws LtException{
      if (value != _isValidNacionalidad) {
         _nacionalidad = "";
         _isValidNacionalidad = value;
      }
   }
   
   
   public Extranjero_TipoDocID getTipoDocID() throws LtException{
      if ( _isValidTipoDocID == false ) {
         throw new LtInvalidStateException("The Property TipoDocID is not valid. Set TipoDocIDValid = true");
      }
      return _tipoDocID;
   }
   
   public void setTipoDocID(Extranjero_TipoDocID value) throws LtException{
      // No restriction check is made here: any constant is stored and the flag becomes true.
      _tipoDocID = value;
      _isValidTipoDocID = true;
   }
   
   public boolean isValidTipoDocID() {
      return _isValidTipoDocID;
   }
   
   public void setValidTipoDocID(boolean value) throws LtException{
      if (value != _isValidTipoDocID) {
         // Unlike the string properties, the reset value is n1, the same default init uses.
         _tipoDocID = Extranjero_TipoDocID.n1;
         _isValidTipoDocID = value;
      }
   }
   

// ====================================================================
//                  LT Extensible XML Implementation
// ==================================================================== 

   public String getNamespace(){
      return "http://www.sii.cl/SiiDte";
   }
   
   public XmlObjectBase getBase() {
      return this;
   }
   
   protected void onEvent(XmlObjectBase msgSource, int msgType, Object data) throws LtInvalidStateException{
   }
   

// ----------------- private static schema information -------------   
   private static ParentElementInfo _parentElementInfo = null;
   /**
    * Entries 0, 1 and 2 are NumId, Nacionalidad and TipoDocID; setNumId and setNacionalidad read
    * indices 0 and 1.
    */
   private static ElementInfo[] _elementInfo = null;
   private static AttributeInfo[] _attributeInfo = null;
   
   protected ParentElementInfo getClassInfo() throws Exception{
       if (_parentElementInfo == null) {
          _parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "Extranjero", "http://www.sii.cl/SiiDte", true, false, null, null, ConversionType.type_None, null, false);
       }
       return _parentElementInfo;
   }
   
   /**
    * Each entry gets its getter, setter and matching isValid method by reflection. The TipoDocID
    * entry takes its allowed values from Extranjero_TipoDocID through getEnumFromString.
    */
   protected ElementInfo[] getClassElementInfo() throws Exception {
     if (_elementInfo == null) {
        _elementInfo = new ElementInfo[]{
        	new ElementInfoSeqPrimOpt("NumId", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Extranjero", "getNumId"), findSetterMethod("TelraNia.SiiDte.Extranjero", "setNumId", "java.lang.String"), findGetterMethod("TelraNia.SiiDte.Extranjero", "isValidNumId"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "1", "20", "", "", "", "", "-1")),
        	new ElementInfoSeqPrimOpt("Nacionalidad", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Extranjero", "getNacionalidad"), findSetterMethod("TelraNia.SiiDte.Extranjero", "setNacionalidad", "java.lang.String"), findGetterMethod("TelraNia.SiiDte.Extranjero", "isValidNacionalidad"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "1", "3", "", "", "", "", "-1")),
        	new ElementInfoSeqEnumOpt("TipoDocID", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Extranjero", "getTipoDocID"), findSetterMethod("TelraNia.SiiDte.Extranjero", "setTipoDocID", "TelraNia.SiiDte.Extranjero_TipoDocID"), findGetterMethod("TelraNia.SiiDte.Extranjero", "isValidTipoDocID"), null, null, getEnumFromString("TelraNia.SiiDte.Extranjero_TipoDocID"))};
     }   
     return _elementInfo;
   }
    

    protected AttributeInfo[] getClassAttributeInfo() throws Exception {
      if (_attributeInfo == null) {
         // Uses an empty array rather than null, so the lazy test above finds the table already
         // built on later calls.
         _attributeInfo = new AttributeInfo[0];
      }
      return _attributeInfo;
   }

}
