/*
 * Models one XML element in a fixed namespace as a Java object with one ID attribute and seven
 * child values: two strings, three enum-typed values and three DateTime values. The constructors
 * and clone run init, which resets every field to a default and builds the class-wide metadata
 * arrays. The validating setters index into those arrays, so the order of the arrays is a
 * contract. Metadata is built once per class on first use and shared by all instances. It records
 * getter and setter names so the library can reach the fields by reflection.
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
import com.daltenex.ltxmllib12.data.ElementInfoSeqEnumMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

public class DocumentoCal extends XmlGeneratedClass {
   /**
    * Created lazily by getClassInfo, it describes the element as a sequence of children and is
    * shared by every instance.
    */
   private static ParentElementInfo _parentElementInfo = null;
   /**
    * Position matters: setRutDistribuidor uses index 0, setFchEmision 4, setPeriodoVigencia 5 and
    * setTmstFirma 6. Inserting or reordering entries in getClassElementInfo would silently point
    * those setters at the wrong restriction.
    */
   private static volatile ElementInfo[] _elementInfo = null;
   /**
    * Holds the single ID attribute entry, which setID reads at index 0.
    */
   private static AttributeInfo[] _attributeInfo = null;
   protected String _iD;
   protected String _rutDistribuidor;
   protected DocumentoCal_TipoCertificado _tipoCertificado;
   protected DocumentoCal_Clase _clase;
   protected DocumentoCal_TipoLCE _tipoLCE;
   /**
    * init creates each DateTime field with a fixed type (date, gYear, dateTime), and its setter
    * keeps that type.
    */
   protected DateTime _fchEmision;
   protected DateTime _periodoVigencia;
   protected DateTime _tmstFirma;

   public DocumentoCal() {
      this.setElementName("DocumentoCal");
      this.init();
   }

   public DocumentoCal(String sElementName) {
      this.setElementName(sElementName);
      this.init();
   }

   /**
    * Called from both constructors and from clone, so the static metadata exists before any setter
    * dereferences _elementInfo or _attributeInfo.
    */
   protected void init() {
      try {
         // Cleared on every initialisation, before the fields are set.
         Registration.iRegistrationIndicator = 0;
         this._iD = "";
         this._rutDistribuidor = "";
         // Strings start empty rather than null, so the string getters never return null on a
         // fresh object.
         this._tipoCertificado = DocumentoCal_TipoCertificado.C;
         this._clase = DocumentoCal_Clase.n1;
         this._tipoLCE = DocumentoCal_TipoLCE.n1;
         this._fchEmision = new DateTime(DateTimeType.date);
         this._periodoVigencia = new DateTime(DateTimeType.gYear);
         this._tmstFirma = new DateTime(DateTimeType.dateTime);
         // Attribute info is built before element info. Any failure here, including a getter or
         // setter name that reflection cannot find, prints a stack trace and ends as
         // InternalError, so construction never returns a half-built object.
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
         // Copies via super.clone, then init resets everything, then each value is copied back
         // from this object.
         DocumentoCal obj = (DocumentoCal)super.clone();
         obj.init();
         // Strings and enum-typed values are shared by reference, since the setters replace them
         // rather than mutate them.
         obj._iD = this._iD;
         obj._rutDistribuidor = this._rutDistribuidor;
         obj._tipoCertificado = this._tipoCertificado;
         obj._clase = this._clase;
         obj._tipoLCE = this._tipoLCE;
         // DateTime values are cloned because the date setters write into the existing DateTime
         // with setDateTime. Sharing one object would let a set on the copy change the original.
         obj._fchEmision = (DateTime)this._fchEmision.clone();
         obj._periodoVigencia = (DateTime)this._periodoVigencia.clone();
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
      // Whitespace is collapsed first, so the restriction check and the stored value see the same
      // string.
      id = WhitespaceUtils.collapse(id);
      ((AttributeInfoPrimitive)_attributeInfo[0]).checkRestriction(id);
      this._iD = id;
   }

   public String getRutDistribuidor() throws LtException {
      return this._rutDistribuidor;
   }

   public void setRutDistribuidor(String rutDistribuidor) throws LtException {
      // Preserve keeps the text as given, so any surrounding spaces reach the "[0-9]+-([0-9]|K)"
      // pattern check. For example, "76543210-K" fits the pattern, while a lowercase "k" is not in
      // the character class.
      rutDistribuidor = WhitespaceUtils.preserve(rutDistribuidor);
      _elementInfo[0].checkRestriction(rutDistribuidor);
      this._rutDistribuidor = rutDistribuidor;
   }

   public DocumentoCal_TipoCertificado getTipoCertificado() {
      return this._tipoCertificado;
   }

   /**
    * Unlike the string and date setters, this does no validation or null check; whatever is passed
    * is stored.
    */
   public void setTipoCertificado(DocumentoCal_TipoCertificado tipoCertificado) {
      this._tipoCertificado = tipoCertificado;
   }

   public DocumentoCal_Clase getClase() {
      return this._clase;
   }

   public void setClase(DocumentoCal_Clase clase) {
      this._clase = clase;
   }

   public DocumentoCal_TipoLCE getTipoLCE() {
      return this._tipoLCE;
   }

   public void setTipoLCE(DocumentoCal_TipoLCE tipoLCE) {
      this._tipoLCE = tipoLCE;
   }

   /**
    * Returns the live DateTime, not a copy, so changing it changes this object without any
    * restriction check.
    */
   public DateTime getFchEmision() throws LtException {
      return this._fchEmision;
   }

   public void setFchEmision(DateTime fchEmision) throws LtException {
      // The check runs before the write, so a rejected value leaves the old date intact. The
      // stored object keeps its own type: passing a dateTime value still leaves a date-typed
      // field.
      _elementInfo[4].checkRestriction(fchEmision);
      this._fchEmision.setDateTime(fchEmision, this._fchEmision.getType());
   }

   public DateTime getPeriodoVigencia() throws LtException {
      return this._periodoVigencia;
   }

   public void setPeriodoVigencia(DateTime periodoVigencia) throws LtException {
      _elementInfo[5].checkRestriction(periodoVigencia);
      // The gYear type from init is kept, matching the type_Year conversion declared for entry 5.
      this._periodoVigencia.setDateTime(periodoVigencia, this._periodoVigencia.getType());
   }

   public DateTime getTmstFirma() throws LtException {
      return this._tmstFirma;
   }

   public void setTmstFirma(DateTime tmstFirma) throws LtException {
      _elementInfo[6].checkRestriction(tmstFirma);
      this._tmstFirma.setDateTime(tmstFirma, this._tmstFirma.getType());
   }

   public String getNamespace() {
      return "http://www.sii.cl/SiiLce";
   }

   public XmlObjectBase getBase() {
      return this;
   }

   /**
    * Every event falls through to an empty default, so nothing is handled.
    */
   protected void onEvent(XmlObjectBase from, int eventId, Object p1) throws LtInvalidStateException {
      switch(eventId) {
      default:
      }
   }

   /**
    * Always built with the literal name DocumentoCal, even for instances constructed with another
    * element name.
    */
   protected ParentElementInfo getClassInfo() throws Exception {
      if (_parentElementInfo == null) {
         _parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "DocumentoCal", "http://www.sii.cl/SiiLce", true, false, (Class)null, (Class)null, ConversionType.type_None, (Object[])null, false);
      }

      return _parentElementInfo;
   }

   /**
    * Each entry links an XML child name to a getter and setter found by name. Renaming a getter or
    * setter, or changing its parameter type, needs the matching string changed here too. The order
    * of entries is also the index order the setters rely on.
    */
   protected ElementInfo[] getClassElementInfo() throws Exception {
      if (_elementInfo == null) {
         _elementInfo = new ElementInfo[]{new ElementInfoSeqPrimMnd("RutDistribuidor", "http://www.sii.cl/SiiLce", findGetterMethod("TorreTix.SiiDte.SiiLce.DocumentoCal", "getRutDistribuidor"), findSetterMethod("TorreTix.SiiDte.SiiLce.DocumentoCal", "setRutDistribuidor", "java.lang.String"), (String)null, (Object)null, ConversionType.type_String, (Object[])null, WhitespaceRule.Preserve, new PrimitiveRestrictions("[0-9]+-([0-9]|K)", "3", "10", "", "", "", "", "-1")), new ElementInfoSeqEnumMnd("TipoCertificado", "http://www.sii.cl/SiiLce", findGetterMethod("TorreTix.SiiDte.SiiLce.DocumentoCal", "getTipoCertificado"), findSetterMethod("TorreTix.SiiDte.SiiLce.DocumentoCal", "setTipoCertificado", "TorreTix.SiiDte.SiiLce.DocumentoCal_TipoCertificado"), (String)null, (Object)null, getEnumFromString("TorreTix.SiiDte.SiiLce.DocumentoCal_TipoCertificado")), new ElementInfoSeqEnumMnd("Clase", "http://www.sii.cl/SiiLce", findGetterMethod("TorreTix.SiiDte.SiiLce.DocumentoCal", "getClase"), findSetterMethod("TorreTix.SiiDte.SiiLce.DocumentoCal", "setClase", "TorreTix.SiiDte.SiiLce.DocumentoCal_Clase"), (String)null, (Object)null, getEnumFromString("TorreTix.SiiDte.SiiLce.DocumentoCal_Clase")), new ElementInfoSeqEnumMnd("TipoLCE", "http://www.sii.cl/SiiLce", findGetterMethod("TorreTix.SiiDte.SiiLce.DocumentoCal", "getTipoLCE"), findSetterMethod("TorreTix.SiiDte.SiiLce.DocumentoCal", "setTipoLCE", "TorreTix.SiiDte.SiiLce.DocumentoCal_TipoLCE"), (String)null, (Object)null, getEnumFromString("TorreTix.SiiDte.SiiLce.DocumentoCal_TipoLCE")), new ElementInfoSeqPrimMnd("FchEmision", "http://www.sii.cl/SiiLce", findGetterMethod("TorreTix.SiiDte.SiiLce.DocumentoCal", "getFchEmision"), findSetterMethod("TorreTix.SiiDte.SiiLce.DocumentoCal", "setFchEmision", "com.daltenex.ltxmllib12.DateTime"), (String)null, (Object)null, ConversionType.type_Date, (Object[])null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")), new ElementInfoSeqPrimMnd("PeriodoVigencia", "http://www.sii.cl/SiiLce", findGetterMethod("TorreTix.SiiDte.SiiLce.DocumentoCal", "getPeriodoVigencia"), findSetterMethod("TorreTix.SiiDte.SiiLce.DocumentoCal", "setPeriodoVigencia", "com.daltenex.ltxmllib12.DateTime"), (String)null, (Object)null, ConversionType.type_Year, (Object[])null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")), new ElementInfoSeqPrimMnd("TmstFirma", "http://www.sii.cl/SiiLce", findGetterMethod("TorreTix.SiiDte.SiiLce.DocumentoCal", "getTmstFirma"), findSetterMethod("TorreTix.SiiDte.SiiLce.DocumentoCal", "setTmstFirma", "com.daltenex.ltxmllib12.DateTime"), (String)null, (Object)null, ConversionType.type_DateTime, (Object[])null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1"))};
      }

      return _elementInfo;
   }

   /**
    * Holds one entry only; ID is given an empty pattern, unlike the RUT elements.
    */
   protected AttributeInfo[] getClassAttributeInfo() throws Exception {
      if (_attributeInfo == null) {
         _attributeInfo = new AttributeInfo[]{new AttributeInfoPrimitive("ID", "", findGetterMethod("TorreTix.SiiDte.SiiLce.DocumentoCal", "getID"), findSetterMethod("TorreTix.SiiDte.SiiLce.DocumentoCal", "setID", "java.lang.String"), ConversionType.type_String, (Object[])null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1"), (Object)null)};
      }

      return _attributeInfo;
   }
}
