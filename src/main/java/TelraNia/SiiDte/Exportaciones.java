/*
 * Models one XML element in the SiiDte namespace as a mutable object: an ID attribute, mandatory
 * Encabezado and TED children, four collections of child records, and a TmstFirma timestamp.
 * Construction always runs init, which gives every field an empty default and forces the
 * class-wide static schema tables to be built. Setters then check values against those tables,
 * where ID sits at index 0 of the attribute table and TmstFirma at index 6 of the element table.
 * The element table pairs each child name with getter and setter methods found by reflection, in
 * sequence order. clone builds a fresh instance through init and then copies each child into it.
 */
package TelraNia.SiiDte;

import TelraNia.EnvioDTE_v10Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.AttributeInfoPrimitive;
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
import com.daltenex.ltxmllib12.data.ElementInfoSeqClsCol;
import com.daltenex.ltxmllib12.data.ElementInfoSeqClsMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

public class Exportaciones extends XmlGeneratedClass {
// ====================================================================
//                               Properties
// ====================================================================
   protected String _iD;
   /**
    * Mandatory child: init always gives it an empty instance, and setEncabezado passes every new
    * value through throw_IfPropertyIsNull before storing it.
    */
   protected EncabezadoB _encabezado;
   /**
    * There is no setter for this or the other collections, so the instance made in init lasts for
    * the object's life and callers change its content through getDetalle.
    */
   protected DetalleBCol _detalle;
   protected SubTotInfoBCol _subTotInfo;
   protected DscRcgGlobalACol _dscRcgGlobal;
   protected ReferenciaBCol _referencia;
   protected TEDB _tED;
   /**
    * setTmstFirma calls setDateTime on this existing instance instead of assigning the field, so
    * the field keeps the dateTime type chosen in init.
    */
   protected com.daltenex.ltxmllib12.DateTime _tmstFirma ;

// ====================================================================
//                            Construction
// ====================================================================
   public Exportaciones(){
      setElementName("Exportaciones");
      init();
   }   

   /**
    * Lets the type appear under another element name, as init does for its own children by passing
    * names such as "Encabezado" and "TED".
    */
   public Exportaciones(String elementName){
      setElementName(elementName);
      init();
   }

   /**
    * clone also calls this method, so any field added here needs matching copy logic in clone. Any
    * failure while building the schema tables is printed and turned into InternalError, so the
    * constructors never throw a checked exception.
    */
   protected void init() {
      try {
         Registration.iRegistrationIndicator = 0;
       
         _iD = "";
         _encabezado = new EncabezadoB("Encabezado");
         _detalle = new DetalleBCol("Detalle", "http://www.sii.cl/SiiDte", 1, 60);
         _subTotInfo = new SubTotInfoBCol("SubTotInfo", "http://www.sii.cl/SiiDte", 0, 20);
         _dscRcgGlobal = new DscRcgGlobalACol("DscRcgGlobal", "http://www.sii.cl/SiiDte", 0, 20);
         _referencia = new ReferenciaBCol("Referencia", "http://www.sii.cl/SiiDte", 0, 40);
         _tED = new TEDB("TED");
         _tmstFirma = new com.daltenex.ltxmllib12.DateTime(com.daltenex.ltxmllib12.DateTimeType.dateTime);

         // The order matters: setID and setTmstFirma read _attributeInfo[0] and _elementInfo[6],
         // which stay null until these calls fill them.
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

   /**
    * Calls init on the copy so it gets its own fresh collections and TmstFirma instead of sharing
    * references with the original, then fills them from this object.
    */
   public Object clone() throws CloneNotSupportedException {
      try {
         Exportaciones newObject = (Exportaciones)super.clone();
         newObject.init();

         newObject._iD = _iD;
         // Reset to null first, so a null child in the source gives a null copy instead of the
         // empty default made by init.
         newObject._encabezado = null;
         if (_encabezado != null) {
            newObject._encabezado = (EncabezadoB)_encabezado.clone();
         }
         // Each item is cloned before being added, so editing the items of one object never
         // changes the other.
         for(int i01=0;i01<_detalle.count();i01++){
            newObject._detalle.add( (DetalleB)_detalle.getItem(i01).clone() );
         }
         for(int i02=0;i02<_subTotInfo.count();i02++){
            newObject._subTotInfo.add( (SubTotInfoB)_subTotInfo.getItem(i02).clone() );
         }
         for(int i03=0;i03<_dscRcgGlobal.count();i03++){
            newObject._dscRcgGlobal.add( (DscRcgGlobalA)_dscRcgGlobal.getItem(i03).clone() );
         }
         for(int i04=0;i04<_referencia.count();i04++){
            newObject._referencia.add( (ReferenciaB)_referencia.getItem(i04).clone() );
         }
         newObject._tED = null;
         if (_tED != null) {
            newObject._tED = (TEDB)_tED.clone();
         }
         // No null check is needed here because init always creates _tmstFirma and no method in
         // this class assigns null to it.
         newObject._tmstFirma = (com.daltenex.ltxmllib12.DateTime)_tmstFirma.clone();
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

   public String getID() throws LtException{
      return _iD;
   }
   
   public void setID(String value) throws LtException{
      // Collapse trims leading and trailing whitespace and folds inner runs to one space, so "  A
      // B " becomes "A B" before the check against attribute index 0.
      value = WhitespaceUtils.collapse(value);
      ((AttributeInfoPrimitive)_attributeInfo[0]).checkRestriction(value);
      _iD = value;
   }
   
   public EncabezadoB getEncabezado() { 
      return _encabezado;
   }
   
   public void setEncabezado(EncabezadoB value) throws LtException{
      // After the check, the value's base object is renamed to "Encabezado", so an EncabezadoB
      // built under another name carries this slot's name.
      throw_IfPropertyIsNull(value, "Encabezado");
      if (value != null) { 
         setElementName( value.getBase() , "Encabezado");
      }
      _encabezado = value;
   }
   
   public DetalleBCol getDetalle() { 
      return _detalle;
   }
   
   
   public SubTotInfoBCol getSubTotInfo() { 
      return _subTotInfo;
   }
   
   
   public DscRcgGlobalACol getDscRcgGlobal() { 
      return _dscRcgGlobal;
   }
   
   
   public ReferenciaBCol getReferencia() { 
      return _referencia;
   }
   
   
   public TEDB getTED() { 
      return _tED;
   }
   
   /**
    * Same pattern as setEncabezado, with the value's base object renamed to "TED".
    */
   public void setTED(TEDB value) throws LtException{
      throw_IfPropertyIsNull(value, "TED");
      if (value != null) { 
         setElementName( value.getBase() , "TED");
      }
      _tED = value;
   }
   
   public com.daltenex.ltxmllib12.DateTime getTmstFirma() throws LtException{
      return _tmstFirma;
   }
   
   public void setTmstFirma(com.daltenex.ltxmllib12.DateTime value) throws LtException{
      // Index 6 is the TmstFirma entry, which limits values to 2000-01-01T00:00:00 through
      // 2050-12-31T23:59:59. The check runs before the stored value changes.
      _elementInfo[6].checkRestriction(value);
      _tmstFirma.setDateTime(value, _tmstFirma.getType());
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
    * Shared by all instances and built on the first init. The array order follows the element
    * sequence and fixes the indices the setters use.
    */
   private static volatile ElementInfo[] _elementInfo = null;
   private static AttributeInfo[] _attributeInfo = null;
   
   protected ParentElementInfo getClassInfo() throws Exception{
       if (_parentElementInfo == null) {
          _parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "Exportaciones", "http://www.sii.cl/SiiDte", true, false, null, null, ConversionType.type_None, null, false);
       }
       return _parentElementInfo;
   }
   
   /**
    * Getters and setters are found from class and method names given as strings, so renaming any
    * of them or the class means changing these strings too. Collection entries take only a getter,
    * because items are added to the collection it returns.
    */
   protected ElementInfo[] getClassElementInfo() throws Exception {
     if (_elementInfo == null) {
        _elementInfo = new ElementInfo[]{
        	new ElementInfoSeqClsMnd("Encabezado", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Exportaciones", "getEncabezado"), findSetterMethod("TelraNia.SiiDte.Exportaciones", "setEncabezado", "TelraNia.SiiDte.EncabezadoB"), XmlElementType.Element, Class.forName("TelraNia.SiiDte.EncabezadoB"), true),
        	new ElementInfoSeqClsCol("Detalle", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Exportaciones", "getDetalle"), XmlElementType.Element),
        	new ElementInfoSeqClsCol("SubTotInfo", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Exportaciones", "getSubTotInfo"), XmlElementType.Element),
        	new ElementInfoSeqClsCol("DscRcgGlobal", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Exportaciones", "getDscRcgGlobal"), XmlElementType.Element),
        	new ElementInfoSeqClsCol("Referencia", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Exportaciones", "getReferencia"), XmlElementType.Element),
        	new ElementInfoSeqClsMnd("TED", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Exportaciones", "getTED"), findSetterMethod("TelraNia.SiiDte.Exportaciones", "setTED", "TelraNia.SiiDte.TEDB"), XmlElementType.Element, Class.forName("TelraNia.SiiDte.TEDB"), true),
        	new ElementInfoSeqPrimMnd("TmstFirma", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Exportaciones", "getTmstFirma"), findSetterMethod("TelraNia.SiiDte.Exportaciones", "setTmstFirma", "com.daltenex.ltxmllib12.DateTime"), null, null, ConversionType.type_DateTime, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "2000-01-01T00:00:00", "2050-12-31T23:59:59", "", "", "-1"))};
     }   
     return _elementInfo;
   }
    

    /**
     * Holds one entry, the ID attribute with collapse whitespace, which is why setID reads index
     * 0.
     */
    protected AttributeInfo[] getClassAttributeInfo() throws Exception {
      if (_attributeInfo == null) {
         _attributeInfo = new AttributeInfo[]{
         	new AttributeInfoPrimitive("ID", "", findGetterMethod("TelraNia.SiiDte.Exportaciones", "getID"), findSetterMethod("TelraNia.SiiDte.Exportaciones", "setID", "java.lang.String"), ConversionType.type_String, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1"), null)};
      }
      return _attributeInfo;
   }

}
