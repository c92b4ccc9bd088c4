/*
 * Models an XML element holding one ID attribute and a sequence of five children: a RUT string, an
 * issue date, a nested LceCal element, a signer RUT and a signing timestamp. init resets the
 * fields to defaults, creates a fresh LceCal child, and builds the class-wide metadata that the
 * setters index into. clone copies the values back after init and gives the copy its own DateTime
 * and LceCal objects. The metadata names every getter and setter by string for reflective lookup.
 */
package TorreTix.SiiDte.SiiLce;

import TorreTix.LibroCV_v10Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.AttributeInfoPrimitive;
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
import com.daltenex.ltxmllib12.data.ElementInfoSeqClsMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

public class DocumentoCoCertif extends XmlGeneratedClass {
   private static ParentElementInfo _parentElementInfo = null;
   /**
    * The setters use these indices: 0 RutContribuyente, 1 FchEmision, 3 RutFirmanteDistribuidor
    * and 4 TmstFirma. Index 2 is the LceCal entry, which setLceCal does not check against.
    */
   private static ElementInfo[] _elementInfo = null;
   private static AttributeInfo[] _attributeInfo = null;
   protected String _iD;
   protected String _rutContribuyente;
   protected DateTime _fchEmision;
   /**
    * Not null after init, which puts a new LceCal named "LceCal" here.
    */
   protected LceCal _lceCal;
   protected String _rutFirmanteDistribuidor;
   protected DateTime _tmstFirma;

   public DocumentoCoCertif() {
      this.setElementName("DocumentoCoCertif");
      this.init();
   }

   public DocumentoCoCertif(String sElementName) {
      this.setElementName(sElementName);
      this.init();
   }

   /**
    * Shared by both constructors and clone; running it fills the static metadata before any setter
    * reads _elementInfo.
    */
   protected void init() {
      try {
         Registration.iRegistrationIndicator = 0;
         this._iD = "";
         this._rutContribuyente = "";
         this._fchEmision = new DateTime(DateTimeType.date);
         // A failure here or in the metadata lookup, including Class.forName not finding LceCal,
         // prints a stack trace and becomes InternalError.
         this._lceCal = new LceCal("LceCal");
         this._rutFirmanteDistribuidor = "";
         this._tmstFirma = new DateTime(DateTimeType.dateTime);
         this.getClassAttributeInfo();
         this.getClassElementInfo();
      } catch (LtException e) {
         e.printStackTrace();
         throw new InternalError();
      } catch (Exception e) {
         e.printStackTrace();
         throw new InternalError();
      }

   }

   public Object clone() throws CloneNotSupportedException {
      try {
         if (false) {
            throw (LtException) null;
         }
         DocumentoCoCertif obj = (DocumentoCoCertif)super.clone();
         // init runs on the copy first, so any field not copied afterwards would hold a fresh
         // default rather than the source value.
         obj.init();
         obj._iD = this._iD;
         obj._rutContribuyente = this._rutContribuyente;
         // Cloned rather than shared, because the date setters write into the existing DateTime.
         obj._fchEmision = (DateTime)this._fchEmision.clone();
         // Reset to null first, so a null source leaves the copy null instead of keeping the
         // LceCal that init just created.
         obj._lceCal = null;
         if (this._lceCal != null) {
            obj._lceCal = (LceCal)this._lceCal.clone();
         }

         obj._rutFirmanteDistribuidor = this._rutFirmanteDistribuidor;
         obj._tmstFirma = (DateTime)this._tmstFirma.clone();
         return obj;
      } catch (CloneNotSupportedException e) {
         e.printStackTrace();
         throw new InternalError();
      } catch (LtException e) {
         e.printStackTrace();
         throw new InternalError();
      }
   }

   public String getTargetNamespace() {
      return "http://www.sii.cl/SiiLce";
   }

   public String getID() throws LtException {
      return this._iD;
   }

   public void setID(String id) throws LtException {
      // Collapsing before the check makes the validated text and the stored text identical.
      id = WhitespaceUtils.collapse(id);
      ((AttributeInfoPrimitive)_attributeInfo[0]).checkRestriction(id);
      this._iD = id;
   }

   public String getRutContribuyente() throws LtException {
      return this._rutContribuyente;
   }

   public void setRutContribuyente(String rutContribuyente) throws LtException {
      // Whitespace is preserved, so "12345678-9" reaches the "[0-9]+-([0-9]|K)" check as written,
      // while " 12345678-9" reaches it with its leading space.
      rutContribuyente = WhitespaceUtils.preserve(rutContribuyente);
      _elementInfo[0].checkRestriction(rutContribuyente);
      this._rutContribuyente = rutContribuyente;
   }

   public DateTime getFchEmision() throws LtException {
      return this._fchEmision;
   }

   public void setFchEmision(DateTime fchEmision) throws LtException {
      // The date is validated against entry 1, then written into the existing date-typed object,
      // whose type is kept.
      _elementInfo[1].checkRestriction(fchEmision);
      this._fchEmision.setDateTime(fchEmision, this._fchEmision.getType());
   }

   /**
    * Returns the held child itself, so edits to it show up in this document.
    */
   public LceCal getLceCal() {
      return this._lceCal;
   }

   public void setLceCal(LceCal lceCal) throws LtException {
      // The argument goes to the library's null guard before anything changes; if the guard
      // throws, the current child is left in place.
      throw_IfPropertyIsNull(lceCal, "LceCal");
      // Sets the child's element name to LceCal, whatever name it was built with.
      setElementName(lceCal.getBase(), "LceCal");
      // Stores the caller's object itself, not a copy.
      this._lceCal = lceCal;
   }

   public String getRutFirmanteDistribuidor() throws LtException {
      return this._rutFirmanteDistribuidor;
   }

   public void setRutFirmanteDistribuidor(String rutFirmanteDistribuidor) throws LtException {
      rutFirmanteDistribuidor = WhitespaceUtils.preserve(rutFirmanteDistribuidor);
      // Uses the same pattern rule as RutContribuyente, checked against entry 3.
      _elementInfo[3].checkRestriction(rutFirmanteDistribuidor);
      this._rutFirmanteDistribuidor = rutFirmanteDistribuidor;
   }

   public DateTime getTmstFirma() throws LtException {
      return this._tmstFirma;
   }

   public void setTmstFirma(DateTime tmstFirma) throws LtException {
      // Entry 4 is TmstFirma; the dateTime type set in init is kept.
      _elementInfo[4].checkRestriction(tmstFirma);
      this._tmstFirma.setDateTime(tmstFirma, this._tmstFirma.getType());
   }

   public String getNamespace() {
      return "http://www.sii.cl/SiiLce";
   }

   public XmlObjectBase getBase() {
      return this;
   }

   /**
    * No event is handled; all ids fall through to the empty default.
    */
   protected void onEvent(XmlObjectBase from, int eventId, Object p1) throws LtInvalidStateException {
      switch(eventId) {
      default:
      }
   }

   /**
    * Built once with the literal name DocumentoCoCertif, whatever name an instance was constructed
    * with.
    */
   protected ParentElementInfo getClassInfo() throws Exception {
      if (_parentElementInfo == null) {
         _parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "DocumentoCoCertif", "http://www.sii.cl/SiiLce", true, false, (Class)null, (Class)null, ConversionType.type_None, (Object[])null, false);
      }

      return _parentElementInfo;
   }

   /**
    * Getter and setter names, parameter type names and the LceCal class name are all looked up
    * from these strings. Renaming any of them means changing the string here too, and reordering
    * entries shifts the indices the setters use.
    */
   protected ElementInfo[] getClassElementInfo() throws Exception {
      if (_elementInfo == null) {
         _elementInfo = new ElementInfo[]{new ElementInfoSeqPrimMnd("RutContribuyente", "http://www.sii.cl/SiiLce", findGetterMethod("TorreTix.SiiDte.SiiLce.DocumentoCoCertif", "getRutContribuyente"), findSetterMethod("TorreTix.SiiDte.SiiLce.DocumentoCoCertif", "setRutContribuyente", "java.lang.String"), (String)null, (Object)null, ConversionType.type_String, (Object[])null, WhitespaceRule.Preserve, new PrimitiveRestrictions("[0-9]+-([0-9]|K)", "3", "10", "", "", "", "", "-1")), new ElementInfoSeqPrimMnd("FchEmision", "http://www.sii.cl/SiiLce", findGetterMethod("TorreTix.SiiDte.SiiLce.DocumentoCoCertif", "getFchEmision"), findSetterMethod("TorreTix.SiiDte.SiiLce.DocumentoCoCertif", "setFchEmision", "com.daltenex.ltxmllib12.DateTime"), (String)null, (Object)null, ConversionType.type_Date, (Object[])null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")), new ElementInfoSeqClsMnd("LceCal", "http://www.sii.cl/SiiLce", findGetterMethod("TorreTix.SiiDte.SiiLce.DocumentoCoCertif", "getLceCal"), findSetterMethod("TorreTix.SiiDte.SiiLce.DocumentoCoCertif", "setLceCal", "TorreTix.SiiDte.SiiLce.LceCal"), XmlElementType.Element, Class.forName("TorreTix.SiiDte.SiiLce.LceCal"), true), new ElementInfoSeqPrimMnd("RutFirmanteDistribuidor", "http://www.sii.cl/SiiLce", findGetterMethod("TorreTix.SiiDte.SiiLce.DocumentoCoCertif", "getRutFirmanteDistribuidor"), findSetterMethod("TorreTix.SiiDte.SiiLce.DocumentoCoCertif", "setRutFirmanteDistribuidor", "java.lang.String"), (String)null, (Object)null, ConversionType.type_String, (Object[])null, WhitespaceRule.Preserve, new PrimitiveRestrictions("[0-9]+-([0-9]|K)", "3", "10", "", "", "", "", "-1")), new ElementInfoSeqPrimMnd("TmstFirma", "http://www.sii.cl/SiiLce", findGetterMethod("TorreTix.SiiDte.SiiLce.DocumentoCoCertif", "getTmstFirma"), findSetterMethod("TorreTix.SiiDte.SiiLce.DocumentoCoCertif", "setTmstFirma", "com.daltenex.ltxmllib12.DateTime"), (String)null, (Object)null, ConversionType.type_DateTime, (Object[])null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1"))};
      }

      return _elementInfo;
   }

   protected AttributeInfo[] getClassAttributeInfo() throws Exception {
      if (_attributeInfo == null) {
         // Holds a single attribute entry, which setID reads at index 0.
         _attributeInfo = new AttributeInfo[]{new AttributeInfoPrimitive("ID", "", findGetterMethod("TorreTix.SiiDte.SiiLce.DocumentoCoCertif", "getID"), findSetterMethod("TorreTix.SiiDte.SiiLce.DocumentoCoCertif", "setID", "java.lang.String"), ConversionType.type_String, (Object[])null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1"), (Object)null)};
      }

      return _attributeInfo;
   }
}
