/*
 * Holds the values of one Referencia element. Four values are always present: a line number, a
 * document type, a folio and a date. Five more are each guarded by an _isValid flag. Static
 * metadata lists the nine child elements in sequence order and names their getters and setters,
 * and each setter checks input against the entry at the matching array index. Both constructors
 * run init, so the metadata exists before any setter reads it, and clone rebuilds defaults with
 * init before copying fields. Reading a flagged value while its flag is false throws
 * LtInvalidStateException.
 */
package TelraNia.SiiDte;

import TelraNia.EnvioDTE_v10Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.DateTime;
import com.daltenex.ltxmllib12.DateTimeType;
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
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

import java.math.BigInteger;

public class ReferenciaB extends XmlGeneratedClass
{
 
 protected BigInteger _nroLinRef;
 protected String _tpoDocRef;
 protected ReferenciaB_IndGlobal _indGlobal;
 /**
  * Each _isValid flag decides whether the value beside it counts as present; the matching getter
  * throws while the flag is false.
  */
 protected boolean _isValidIndGlobal;
 protected String _folioRef;
 protected boolean _isValidRUTOtr;
 protected String _rUTOtr;
 protected boolean _isValidIdAdicOtr;
 protected String _idAdicOtr;
 protected DateTime _fchRef;
 protected ReferenciaB_CodRef _codRef;
 protected boolean _isValidCodRef;
 protected boolean _isValidRazonRef;
 protected String _razonRef;
 
 /**
  * Uses the element name Referencia; the other constructor lets a caller pick the name instead.
  */
 public ReferenciaB()
 {
   super();
   setElementName( "Referencia");
   init();
 }
 
 /**
  * ReferenciaBCol calls this with its own element name when it creates items.
  */
 public ReferenciaB(String elementName)
 {
   super();
   setElementName(elementName);
   init();
 }
 
 /**
  * Resets every field to its default and loads the static metadata, and it is called by both
  * constructors and by clone. Any exception from building the metadata is printed and turned into
  * an InternalError, so a failed method lookup stops construction instead of returning a half-set
  * object.
  */
 protected void init() 
 { 
    try 
    { 
    Registration.iRegistrationIndicator = 0;
      _nroLinRef = BigInteger.ZERO;
      _tpoDocRef = "";
      // Each flagged value gets its first constant or an empty string together with a false flag,
      // so a fresh object reports none of the five as present.
      _indGlobal = ReferenciaB_IndGlobal.n1;
      _isValidIndGlobal = false;
      _folioRef = "";
      _rUTOtr = "";
      _isValidRUTOtr = false;
      _idAdicOtr = "";
      _isValidIdAdicOtr = false;
      // Date-typed; setFchRef later updates this instance in place and keeps that type.
      _fchRef = new DateTime(DateTimeType.date);
      _codRef = ReferenciaB_CodRef.n1;
      _isValidCodRef = false;
      _razonRef = "";
      _isValidRazonRef = false;
      // Fills the static arrays on first construction, which must happen before any setter runs
      // because the setters index _elementInfo directly.
      getClassAttributeInfo(); 
      getClassElementInfo(); 
    } 
    catch(LtException  ie) 
    { 
      ie.printStackTrace(); 
      throw new InternalError(); 
    } 
    catch(Exception  ie) { 
      ie.printStackTrace(); 
      throw new InternalError(); 
    }
 }
 
 
 /**
  * super.clone is followed by init so the copy starts from defaults, then each field is copied
  * over. The BigInteger is rebuilt from its decimal text and the DateTime is cloned, so the copy
  * gets its own date object. Optional strings are copied only when their flag is set; otherwise
  * they keep the empty string from init.
  */
 public Object clone() throws CloneNotSupportedException
 {
 try {
 
 ReferenciaB newObject = (ReferenciaB)super.clone();
 newObject.init();
    newObject._nroLinRef = new BigInteger(_nroLinRef.toString());
    newObject._tpoDocRef = _tpoDocRef;
    newObject._indGlobal = _indGlobal;
    newObject._isValidIndGlobal = _isValidIndGlobal;
    newObject._folioRef = _folioRef;
    if(_isValidRUTOtr) { newObject._rUTOtr = _rUTOtr; }
    newObject._isValidRUTOtr = _isValidRUTOtr;
    if(_isValidIdAdicOtr) { newObject._idAdicOtr = _idAdicOtr; }
    newObject._isValidIdAdicOtr = _isValidIdAdicOtr;
    newObject._fchRef = (DateTime)_fchRef.clone();
    newObject._codRef = _codRef;
    newObject._isValidCodRef = _isValidCodRef;
    if(_isValidRazonRef) { newObject._razonRef = _razonRef; }
    newObject._isValidRazonRef = _isValidRazonRef;
 return newObject; 
 }
 catch(CloneNotSupportedException  ie) { 
    ie.printStackTrace(); 
    throw new InternalError(); 
  }
 }
 
 public String getTargetNamespace()
 {
 return "http://www.sii.cl/SiiDte";
 }
 //------------------------------------------------------------------------------
 // NroLinRef Element
 //------------------------------------------------------------------------------
 
 public BigInteger getNroLinRef() throws LtException
 {
   return _nroLinRef;
 }
 
 public void setNroLinRef (BigInteger value)  throws LtException
 {
   // Index 0 is the NroLinRef entry built in getClassElementInfo; if checkRestriction throws, the
   // assignment is skipped and the old value stays.
   _elementInfo[0].checkRestriction(value);
 _nroLinRef = value;
 }
 
 //------------------------------------------------------------------------------
 // TpoDocRef Element
 //------------------------------------------------------------------------------
 
 public String getTpoDocRef() throws LtException
 {
   return _tpoDocRef;
 }
 
 public void setTpoDocRef (String value)  throws LtException
 {
   // Whitespace goes through preserve, matching the Preserve rule recorded for this element,
   // before the check at index 1.
   value = WhitespaceUtils.preserve(value);
   _elementInfo[1].checkRestriction(value);
 _tpoDocRef = value;
 }
 
 //------------------------------------------------------------------------------
 // IndGlobal Element
 //------------------------------------------------------------------------------
 
 public ReferenciaB_IndGlobal getIndGlobal() throws LtException
 {
   // Reading before setIndGlobal or setValidIndGlobal(true) throws rather than returning the
   // placeholder n1.
   if (_isValidIndGlobal == false)
   {
      throw new LtInvalidStateException("The Property IndGlobal is not valid. Set IndGlobalValid = true");
   }
   
   return _indGlobal;
 }
 
 /**
  * No restriction lookup is made for index 2; the value is stored as given and the element becomes
  * present.
  */
 public void setIndGlobal (ReferenciaB_IndGlobal value)  throws LtException
 {
 _indGlobal = value;
 _isValidIndGlobal = true;
 }
 
 public boolean isValidIndGlobal()
 {
 return _isValidIndGlobal;
 }
 
 /**
  * Acts only when the flag actually changes, and then resets the value to n1. For example,
  * setValidIndGlobal(true) on a fresh object makes getIndGlobal return n1, while repeating the
  * current flag keeps whatever value was stored.
  */
 public void setValidIndGlobal( boolean value) throws LtException
 {
 if(value != _isValidIndGlobal)
 {
  _indGlobal = ReferenciaB_IndGlobal.n1;
    _isValidIndGlobal = value;
 }
 }
 
 //------------------------------------------------------------------------------
 // FolioRef Element
 //------------------------------------------------------------------------------
 
 public String getFolioRef() throws LtException
 {
   return _folioRef;
 }
 
 public void setFolioRef (String value)  throws LtException
 {
   value = WhitespaceUtils.preserve(value);
   // Index 3 is the FolioRef entry; a rejected value leaves the old folio in place.
   _elementInfo[3].checkRestriction(value);
 _folioRef = value;
 }
 
 //------------------------------------------------------------------------------
 // RUTOtr Element
 //------------------------------------------------------------------------------
 
 public String getRUTOtr() throws LtException
 {
   if (_isValidRUTOtr == false)
   {
      throw new LtInvalidStateException("The Property RUTOtr is not valid. Set RUTOtrValid = true");
   }
   
   return _rUTOtr;
 }
 
 /**
  * The flag becomes true only after the index 4 check passes, so a rejected value leaves both the
  * flag and the old value unchanged. The pattern there takes digits, a hyphen and then one digit
  * or K, for example 12345678-K.
  */
 public void setRUTOtr (String value)  throws LtException
 {
   value = WhitespaceUtils.preserve(value);
   _elementInfo[4].checkRestriction(value);
 _isValidRUTOtr = true;
 _rUTOtr = value;
 }
 
 public boolean isValidRUTOtr()
 {
 return _isValidRUTOtr;
 }
 
 /**
  * Follows the same flag-change rule as setValidIndGlobal, with an empty string as the reset
  * value.
  */
 public void setValidRUTOtr( boolean value) throws LtException
 {
 if(value != _isValidRUTOtr)
 {
  // The empty default is stored directly, without the checked setter, so the flag always changes.
  _rUTOtr = "";
  _isValidRUTOtr = value;
 }
 }
 
 //------------------------------------------------------------------------------
 // IdAdicOtr Element
 //------------------------------------------------------------------------------
 
 public String getIdAdicOtr() throws LtException
 {
   if (_isValidIdAdicOtr == false)
   {
      throw new LtInvalidStateException("The Property IdAdicOtr is not valid. Set IdAdicOtrValid = true");
   }
   
   return _idAdicOtr;
 }
 
 /**
  * Follows the same order as setRUTOtr, using the index 5 entry: the check runs, then the flag is
  * set, then the value is stored.
  */
 public void setIdAdicOtr (String value)  throws LtException
 {
   value = WhitespaceUtils.preserve(value);
   _elementInfo[5].checkRestriction(value);
 _isValidIdAdicOtr = true;
 _idAdicOtr = value;
 }
 
 public boolean isValidIdAdicOtr()
 {
 return _isValidIdAdicOtr;
 }
 
 public void setValidIdAdicOtr( boolean value) throws LtException
 {
 if(value != _isValidIdAdicOtr)
 {
  // The empty default is stored directly, without the checked setter, so the flag always changes.
  _idAdicOtr = "";
  _isValidIdAdicOtr = value;
 }
 }
 
 //------------------------------------------------------------------------------
 // FchRef Element
 //------------------------------------------------------------------------------
 
 public DateTime getFchRef() throws LtException
 {
   // Returns the held instance, so any change a caller makes to it also changes this object.
   return _fchRef;
 }
 
 /**
  * The index 6 check runs on the incoming value. The held DateTime is then updated in place with
  * its own type rather than having its reference replaced, so _fchRef stays the date-typed object
  * created by init or clone.
  */
 public void setFchRef (DateTime value)  throws LtException
 {
 _elementInfo[6].checkRestriction(value);
 _fchRef.setDateTime(value, _fchRef.getType());
 }
 
 //------------------------------------------------------------------------------
 // CodRef Element
 //------------------------------------------------------------------------------
 
 public ReferenciaB_CodRef getCodRef() throws LtException
 {
   if (_isValidCodRef == false)
   {
      throw new LtInvalidStateException("The Property CodRef is not valid. Set CodRefValid = true");
   }
   
   return _codRef;
 }
 
 /**
  * Like setIndGlobal, this makes no restriction lookup (index 7 is not read) and marks the element
  * present.
  */
 public void setCodRef (ReferenciaB_CodRef value)  throws LtException
 {
 _codRef = value;
 _isValidCodRef = true;
 }
 
 public boolean isValidCodRef()
 {
 return _isValidCodRef;
 }
 
 /**
  * Resets to n1 whenever the flag flips, the same as for IndGlobal.
  */
 public void setValidCodRef( boolean value) throws LtException
 {
 if(value != _isValidCodRef)
 {
  _codRef = ReferenciaB_CodRef.n1;
    _isValidCodRef = value;
 }
 }
 
 //------------------------------------------------------------------------------
 // RazonRef Element
 //------------------------------------------------------------------------------
 
 public String getRazonRef() throws LtException
 {
   if (_isValidRazonRef == false)
   {
      throw new LtInvalidStateException("The Property RazonRef is not valid. Set RazonRefValid = true");
   }
   
   return _razonRef;
 }
 
 /**
  * Checked against index 8, which gives no lower length bound, so an empty string can be used.
  */
 public void setRazonRef (String value)  throws LtException
 {
   value = WhitespaceUtils.preserve(value);
   _elementInfo[8].checkRestriction(value);
 _isValidRazonRef = true;
 _razonRef = value;
 }
 
 public boolean isValidRazonRef()
 {
 return _isValidRazonRef;
 }
 
 /**
  * Goes through setRazonRef, which runs the index 8 check on the empty string and sets the flag to
  * true; the next line then stores the requested flag. For example, setValidRazonRef(false) on a
  * present element leaves an empty value and a false flag.
  */
 public void setValidRazonRef( boolean value) throws LtException
 {
 if(value != _isValidRazonRef)
 {
  setRazonRef("");
  _isValidRazonRef = value;
 }
 }
 
 public String getNamespace()
{
  return "http://www.sii.cl/SiiDte";
}
 
 //-----------------------------------------------------------
 // Internal Methods
 //-----------------------------------------------------------
 
   public XmlObjectBase getBase()
   {
      return this;
   }
  
  
   /**
    * Every event is ignored.
    */
   protected void onEvent( XmlObjectBase msgSource, int msgType, Object data) 
       throws LtInvalidStateException 
   { 
   }
 
   //-----------------------------------------------------------
   // Meta Data Information
   //-----------------------------------------------------------
 
   // The parent element information 
   private static ParentElementInfo _parentElementInfo = null;
   // The element information for each of the children (in order) 
   private static ElementInfo[] _elementInfo = null;
   // The element information for each of the attributes
   private static AttributeInfo[] _attributeInfo = null;
 
   
   /**
    * Built on the first call and then shared by all instances; the element name recorded here is
    * fixed at Referencia whatever name a constructor set.
    */
   protected ParentElementInfo getClassInfo() throws Exception 
   {
 
     if (_parentElementInfo == null)
     {
         _parentElementInfo = new ParentElementInfo( XmlElementGroupType.Sequence, XmlElementType.Element,
           "Referencia",
           "http://www.sii.cl/SiiDte",
           true, false, null, null, ConversionType.type_None, null, false);
     }    
     
     return _parentElementInfo;
   
   }
 
 
  /**
   * The entries follow the element sequence order, and the setters above reach them by position,
   * from 0 for NroLinRef to 8 for RazonRef. Inserting or reordering an entry therefore means
   * updating those indices too.
   */
  protected ElementInfo[] getClassElementInfo() throws Exception 
 {    
     if (_elementInfo == null)
     { 
     // Built completely before being published to the static field
     ElementInfo[] elementInfo = new ElementInfo[9];
     
     // Getters and setters are found from class name, method name and parameter type strings, so
     // renaming a method or changing its parameter type needs the matching string changed here.
     elementInfo[0] = new ElementInfoSeqPrimMnd( "NroLinRef", "http://www.sii.cl/SiiDte",
         // ElementValueGet
         findGetterMethod("TelraNia.SiiDte.ReferenciaB","getNroLinRef"),
         // ElementValueSet
         findSetterMethod("TelraNia.SiiDte.ReferenciaB", "setNroLinRef", "java.math.BigInteger"),
         null, // ElementIsValidGet
         null, // ElementIsValidSet                                   
         ConversionType.type_Integer, // Conversion           
         null,
         WhitespaceRule.Collapse, // Whitespace
         // Primitive datatype Restrictions
         new PrimitiveRestrictions("", "-1","-1","1","99", "", "", "-1"));
     
     elementInfo[1] = new ElementInfoSeqPrimMnd( "TpoDocRef", "http://www.sii.cl/SiiDte",
         // ElementValueGet
         findGetterMethod("TelraNia.SiiDte.ReferenciaB","getTpoDocRef"),
         // ElementValueSet
         findSetterMethod("TelraNia.SiiDte.ReferenciaB", "setTpoDocRef", "java.lang.String"),
         null, // ElementIsValidGet
         null, // ElementIsValidSet
         ConversionType.type_String, // Conversion     
         null, // String 
         WhitespaceRule.Preserve, // Whitespace   
         // Primitive datatype Restrictions
         new PrimitiveRestrictions("", "1","3","", "", "", "", "-1"));
     
     // Enum entries pass getEnumFromString for the enum class in place of a PrimitiveRestrictions
     // object, plus the isValid getter and two null arguments.
     elementInfo[2] = new ElementInfoSeqEnumOpt( "IndGlobal", "http://www.sii.cl/SiiDte",
         // ElementValueGet
         findGetterMethod("TelraNia.SiiDte.ReferenciaB","getIndGlobal"),
         // ElementValueSet
         findSetterMethod("TelraNia.SiiDte.ReferenciaB", "setIndGlobal", "TelraNia.SiiDte.ReferenciaB_IndGlobal"),
         // ElementIsValidGet
         findGetterMethod("TelraNia.SiiDte.ReferenciaB", "isValidIndGlobal"),
         null, // nil getter
         null, // nil setter
         getEnumFromString("TelraNia.SiiDte.ReferenciaB_IndGlobal"));
     elementInfo[3] = new ElementInfoSeqPrimMnd( "FolioRef", "http://www.sii.cl/SiiDte",
         // ElementValueGet
         findGetterMethod("TelraNia.SiiDte.ReferenciaB","getFolioRef"),
         // ElementValueSet
         findSetterMethod("TelraNia.SiiDte.ReferenciaB", "setFolioRef", "java.lang.String"),
         null, // ElementIsValidGet
         null, // ElementIsValidSet
         ConversionType.type_String, // Conversion     
         null, // String 
         WhitespaceRule.Preserve, // Whitespace   
         // Primitive datatype Restrictions
         new PrimitiveRestrictions("", "1","18","", "", "", "", "-1"));
     
     // Optional primitive entries also pass the isValid getter so the library can tell whether the
     // element is present.
     elementInfo[4] = new ElementInfoSeqPrimOpt( "RUTOtr", "http://www.sii.cl/SiiDte",
         // ElementValueGet
         findGetterMethod("TelraNia.SiiDte.ReferenciaB","getRUTOtr"),
         // ElementValueSet
         findSetterMethod("TelraNia.SiiDte.ReferenciaB", "setRUTOtr", "java.lang.String"),
         // ElementIsValidGet
         findGetterMethod("TelraNia.SiiDte.ReferenciaB", "isValidRUTOtr"),
         ConversionType.type_String, // Conversion     
         null, // String 
         WhitespaceRule.Preserve, // Whitespace   
         // Primitive datatype Restrictions
         new PrimitiveRestrictions("[0-9]+-([0-9]|K)", "3","10","", "", "", "", "-1"));
     
     elementInfo[5] = new ElementInfoSeqPrimOpt( "IdAdicOtr", "http://www.sii.cl/SiiDte",
         // ElementValueGet
         findGetterMethod("TelraNia.SiiDte.ReferenciaB","getIdAdicOtr"),
         // ElementValueSet
         findSetterMethod("TelraNia.SiiDte.ReferenciaB", "setIdAdicOtr", "java.lang.String"),
         // ElementIsValidGet
         findGetterMethod("TelraNia.SiiDte.ReferenciaB", "isValidIdAdicOtr"),
         ConversionType.type_String, // Conversion     
         null, // String 
         WhitespaceRule.Preserve, // Whitespace   
         // Primitive datatype Restrictions
         new PrimitiveRestrictions("", "1","20","", "", "", "", "-1"));
     
     // setFchRef checks incoming dates against the two bounds given in this restriction.
     elementInfo[6] = new ElementInfoSeqPrimMnd( "FchRef", "http://www.sii.cl/SiiDte",
         // ElementValueGet
         findGetterMethod("TelraNia.SiiDte.ReferenciaB","getFchRef"),
         // ElementValueSet
         findSetterMethod("TelraNia.SiiDte.ReferenciaB", "setFchRef", "com.daltenex.ltxmllib12.DateTime"),
         null, // ElementIsValidGet
         null, // ElementIsValidSet                                   
         ConversionType.type_Date, // Conversion           
         null,
         WhitespaceRule.Collapse, // Whitespace
         // Primitive datatype Restrictions
         new PrimitiveRestrictions("", "-1","-1","1950-01-01","2050-12-31", "", "", "-1"));
     
     elementInfo[7] = new ElementInfoSeqEnumOpt( "CodRef", "http://www.sii.cl/SiiDte",
         // ElementValueGet
         findGetterMethod("TelraNia.SiiDte.ReferenciaB","getCodRef"),
         // ElementValueSet
         findSetterMethod("TelraNia.SiiDte.ReferenciaB", "setCodRef", "TelraNia.SiiDte.ReferenciaB_CodRef"),
         // ElementIsValidGet
         findGetterMethod("TelraNia.SiiDte.ReferenciaB", "isValidCodRef"),
         null, // nil getter
         null, // nil setter
         getEnumFromString("TelraNia.SiiDte.ReferenciaB_CodRef"));
     elementInfo[8] = new ElementInfoSeqPrimOpt( "RazonRef", "http://www.sii.cl/SiiDte",
         // ElementValueGet
         findGetterMethod("TelraNia.SiiDte.ReferenciaB","getRazonRef"),
         // ElementValueSet
         findSetterMethod("TelraNia.SiiDte.ReferenciaB", "setRazonRef", "java.lang.String"),
         // ElementIsValidGet
         findGetterMethod("TelraNia.SiiDte.ReferenciaB", "isValidRazonRef"),
         ConversionType.type_String, // Conversion     
         null, // String 
         WhitespaceRule.Preserve, // Whitespace   
         // Primitive datatype Restrictions
         new PrimitiveRestrictions("", "-1","90","", "", "", "", "-1"));
     _elementInfo = elementInfo;
     }
     return _elementInfo;    
   }
 
 
    /**
     * Referencia carries no attributes, so this is an empty array created once and shared.
     */
    protected AttributeInfo[] getClassAttributeInfo() throws Exception
    {
     if (_attributeInfo == null)
     {
      _attributeInfo = new AttributeInfo[0];
     }
     return _attributeInfo;
    }
 
 }// end class
