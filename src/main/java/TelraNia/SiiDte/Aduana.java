/*
 * Models the optional customs data of an XML element named Aduana in the SiiDte namespace, as a
 * class that the ltxmllib12 base class binds to XML through per-property metadata. Each scalar
 * property pairs a value field with a validity flag. Setters check the value against the
 * restriction at that property's slot in a static element-info table and then mark it valid.
 * Getters refuse to return a value whose flag is false, and the setValid methods switch presence
 * on or off while resetting the stored value. init builds the defaults and the shared metadata,
 * and clone reruns init on the copy before copying back only the values flagged valid.
 */
package TelraNia.SiiDte;

import TelraNia.EnvioDTE_v10Lib.Registration;

import com.daltenex.ltxmllib12.XmlGeneratedClass;

/**
 * Every scalar property is optional, and only its flag decides whether the getter answers,
 * whatever value is stored. The slots in _elementInfo run from 0 to 21 for CodModVenta through
 * TotBultos, then 22 for the TipoBultos collection, then 23 to 26 for MntFlete through
 * CodPaisDestin. Each setter hard-codes its slot, so inserting an entry in the table means moving
 * the index in every later setter as well.
 */
public class Aduana extends XmlGeneratedClass {
// fields
 protected boolean _isValidCodModVenta; protected java.math.BigInteger _codModVenta; protected boolean _isValidCodClauVenta; protected java.math.BigInteger _codClauVenta; protected boolean _isValidTotClauVenta; protected java.math.BigDecimal _totClauVenta; protected boolean _isValidCodViaTransp; protected java.math.BigInteger _codViaTransp; protected boolean _isValidNombreTransp; protected String _nombreTransp; protected boolean _isValidRUTCiaTransp; protected String _rUTCiaTransp; protected boolean _isValidNomCiaTransp; protected String _nomCiaTransp; protected boolean _isValidIdAdicTransp; protected String _idAdicTransp; protected boolean _isValidBooking; protected String _booking; protected boolean _isValidOperador; protected String _operador; protected boolean _isValidCodPtoEmbarque; protected java.math.BigInteger _codPtoEmbarque; protected boolean _isValidIdAdicPtoEmb; protected String _idAdicPtoEmb; protected boolean _isValidCodPtoDesemb; protected java.math.BigInteger _codPtoDesemb; protected boolean _isValidIdAdicPtoDesemb; protected String _idAdicPtoDesemb; protected boolean _isValidTara; protected java.math.BigInteger _tara; protected boolean _isValidCodUnidMedTara; protected java.math.BigInteger _codUnidMedTara; protected boolean _isValidPesoBruto; protected java.math.BigDecimal _pesoBruto; protected boolean _isValidCodUnidPesoBruto; protected java.math.BigInteger _codUnidPesoBruto; protected boolean _isValidPesoNeto; protected java.math.BigDecimal _pesoNeto; protected boolean _isValidCodUnidPesoNeto; protected java.math.BigInteger _codUnidPesoNeto; protected boolean _isValidTotItems; protected java.math.BigInteger _totItems; protected boolean _isValidTotBultos; protected java.math.BigInteger _totBultos;  protected TipoBultosCol _tipoBultos;
 /**
  * The four properties after the TipoBultos collection use the same flag-and-value pattern: the
  * two amounts are BigDecimal and the two country codes are BigInteger. The collection declared
  * just before them has no validity flag; getTipoBultos always hands out the same instance that
  * init created.
  */
 protected boolean _isValidMntFlete; protected java.math.BigDecimal _mntFlete; protected boolean _isValidMntSeguro; protected java.math.BigDecimal _mntSeguro; protected boolean _isValidCodPaisRecep; protected java.math.BigInteger _codPaisRecep; protected boolean _isValidCodPaisDestin; protected java.math.BigInteger _codPaisDestin;
// constructors
 public Aduana () {
 // Binds the instance to the element name Aduana, then init resets every property to absent and
 // makes sure the shared metadata tables exist.
 setElementName("Aduana"); init();
 }
 /**
  * Reuses the same content model under a caller-chosen element name, while getNamespace still
  * reports the fixed SiiDte namespace.
  */
 public Aduana (String elementName) {
 setElementName(elementName); init();
 }
 /**
  * Puts the object into its empty state. Each scalar gets a default of zero or the empty string
  * with its flag cleared, and the TipoBultos field gets a new, empty collection. Both constructors
  * and clone depend on this reset.
  */
 protected void init() {
 // Any failure, whether an LtException or another exception raised while building the metadata, is
 // printed and turned into InternalError. Construction therefore never returns a half-initialised
 // object.
 try {
 // This shared indicator is cleared on every construction and every clone, before the defaults are
 // assigned.
 Registration.iRegistrationIndicator = 0;
 // Defaults are written straight into the fields instead of going through the setters. On the very
 // first construction _elementInfo is still null at this point, because it is only built at the
 // end of init, so any setter indexing it would fail. The collection is created with the element
 // name TipoBultos and the SiiDte namespace.
 _codModVenta = java.math.BigInteger.ZERO; _isValidCodModVenta = false;_codClauVenta = java.math.BigInteger.ZERO; _isValidCodClauVenta = false;_totClauVenta = new java.math.BigDecimal(0); _isValidTotClauVenta = false;_codViaTransp = java.math.BigInteger.ZERO; _isValidCodViaTransp = false;_nombreTransp = ""; _isValidNombreTransp = false;_rUTCiaTransp = ""; _isValidRUTCiaTransp = false;_nomCiaTransp = ""; _isValidNomCiaTransp = false;_idAdicTransp = ""; _isValidIdAdicTransp = false;_booking = ""; _isValidBooking = false;_operador = ""; _isValidOperador = false;_codPtoEmbarque = java.math.BigInteger.ZERO; _isValidCodPtoEmbarque = false;_idAdicPtoEmb = ""; _isValidIdAdicPtoEmb = false;_codPtoDesemb = java.math.BigInteger.ZERO; _isValidCodPtoDesemb = false;_idAdicPtoDesemb = ""; _isValidIdAdicPtoDesemb = false;_tara = java.math.BigInteger.ZERO; _isValidTara = false;_codUnidMedTara = java.math.BigInteger.ZERO; _isValidCodUnidMedTara = false;_pesoBruto = new java.math.BigDecimal(0); _isValidPesoBruto = false;_codUnidPesoBruto = java.math.BigInteger.ZERO; _isValidCodUnidPesoBruto = false;_pesoNeto = new java.math.BigDecimal(0); _isValidPesoNeto = false;_codUnidPesoNeto = java.math.BigInteger.ZERO; _isValidCodUnidPesoNeto = false;_totItems = java.math.BigInteger.ZERO; _isValidTotItems = false;_totBultos = java.math.BigInteger.ZERO; _isValidTotBultos = false; _tipoBultos = new TipoBultosCol("TipoBultos", "http://www.sii.cl/SiiDte",0, 10);
 // The four properties declared after the collection get the same absent defaults as the rest.
 _mntFlete = new java.math.BigDecimal(0); _isValidMntFlete = false;_mntSeguro = new java.math.BigDecimal(0); _isValidMntSeguro = false;_codPaisRecep = java.math.BigInteger.ZERO; _isValidCodPaisRecep = false;_codPaisDestin = java.math.BigInteger.ZERO; _isValidCodPaisDestin = false;
 // Building both tables here means _elementInfo is non-null before any setter can index it. On
 // later constructions these calls just return the cached static arrays.
 getClassAttributeInfo(); getClassElementInfo(); }
 catch(com.daltenex.ltxmllib12.exceptions.LtException e) { e.printStackTrace(); throw new InternalError(); }
 catch(Exception ex) { ex.printStackTrace(); throw new InternalError(); }
 }
 /**
  * Produces a copy that shares no mutable state with the original. Whatever super.clone copies,
  * init then overwrites every property field on the copy and gives it its own empty TipoBultos
  * collection. The original's valid values are copied back afterwards, so the two objects never
  * share a collection.
  */
 public Object clone() throws CloneNotSupportedException {
 // Failures from super.clone or from cloning a collection item are printed and rethrown as
 // InternalError. The declared CloneNotSupportedException is caught here and never leaves this
 // method.
 try {
 // Numbers are rebuilt from their text form, so the copy holds its own BigInteger: a CodModVenta
 // of 220 is re-parsed from "220". A property whose flag is false keeps the zero default that init
 // has just set, whatever the original happened to store.
 Aduana newObject = (Aduana) super.clone();  newObject.init();if (_isValidCodModVenta) newObject._codModVenta = new java.math.BigInteger(_codModVenta.toString());
 // Each flag is copied right after its value, so the copy reports exactly the same set of present
 // properties as the original.
 newObject._isValidCodModVenta = _isValidCodModVenta;if (_isValidCodClauVenta) newObject._codClauVenta = new java.math.BigInteger(_codClauVenta.toString());
 // Rebuilding a BigDecimal from toString keeps its scale: a TotClauVenta of 1500.50 comes back as
 // 1500.50 with scale 2, not as 1500.5.
 newObject._isValidCodClauVenta = _isValidCodClauVenta;if (_isValidTotClauVenta) newObject._totClauVenta = new java.math.BigDecimal(_totClauVenta.toString());
 newObject._isValidTotClauVenta = _isValidTotClauVenta;if (_isValidCodViaTransp) newObject._codViaTransp = new java.math.BigInteger(_codViaTransp.toString());
 // String values are assigned by reference, which is enough because String is immutable in Java.
 newObject._isValidCodViaTransp = _isValidCodViaTransp;if (_isValidNombreTransp) newObject._nombreTransp = _nombreTransp;
 newObject._isValidNombreTransp = _isValidNombreTransp;if (_isValidRUTCiaTransp) newObject._rUTCiaTransp = _rUTCiaTransp;
 newObject._isValidRUTCiaTransp = _isValidRUTCiaTransp;if (_isValidNomCiaTransp) newObject._nomCiaTransp = _nomCiaTransp;
 newObject._isValidNomCiaTransp = _isValidNomCiaTransp;if (_isValidIdAdicTransp) newObject._idAdicTransp = _idAdicTransp;
 newObject._isValidIdAdicTransp = _isValidIdAdicTransp;if (_isValidBooking) newObject._booking = _booking;
 newObject._isValidBooking = _isValidBooking;if (_isValidOperador) newObject._operador = _operador;
 newObject._isValidOperador = _isValidOperador;if (_isValidCodPtoEmbarque) newObject._codPtoEmbarque = new java.math.BigInteger(_codPtoEmbarque.toString());
 newObject._isValidCodPtoEmbarque = _isValidCodPtoEmbarque;if (_isValidIdAdicPtoEmb) newObject._idAdicPtoEmb = _idAdicPtoEmb;
 newObject._isValidIdAdicPtoEmb = _isValidIdAdicPtoEmb;if (_isValidCodPtoDesemb) newObject._codPtoDesemb = new java.math.BigInteger(_codPtoDesemb.toString());
 newObject._isValidCodPtoDesemb = _isValidCodPtoDesemb;if (_isValidIdAdicPtoDesemb) newObject._idAdicPtoDesemb = _idAdicPtoDesemb;
 newObject._isValidIdAdicPtoDesemb = _isValidIdAdicPtoDesemb;if (_isValidTara) newObject._tara = new java.math.BigInteger(_tara.toString());
 newObject._isValidTara = _isValidTara;if (_isValidCodUnidMedTara) newObject._codUnidMedTara = new java.math.BigInteger(_codUnidMedTara.toString());
 // The weights go through the same text round trip as the other decimals, so a PesoBruto of 12.000
 // keeps its three decimal places in the copy.
 newObject._isValidCodUnidMedTara = _isValidCodUnidMedTara;if (_isValidPesoBruto) newObject._pesoBruto = new java.math.BigDecimal(_pesoBruto.toString());
 newObject._isValidPesoBruto = _isValidPesoBruto;if (_isValidCodUnidPesoBruto) newObject._codUnidPesoBruto = new java.math.BigInteger(_codUnidPesoBruto.toString());
 newObject._isValidCodUnidPesoBruto = _isValidCodUnidPesoBruto;if (_isValidPesoNeto) newObject._pesoNeto = new java.math.BigDecimal(_pesoNeto.toString());
 newObject._isValidPesoNeto = _isValidPesoNeto;if (_isValidCodUnidPesoNeto) newObject._codUnidPesoNeto = new java.math.BigInteger(_codUnidPesoNeto.toString());
 newObject._isValidCodUnidPesoNeto = _isValidCodUnidPesoNeto;if (_isValidTotItems) newObject._totItems = new java.math.BigInteger(_totItems.toString());
 newObject._isValidTotItems = _isValidTotItems;if (_isValidTotBultos) newObject._totBultos = new java.math.BigInteger(_totBultos.toString());
 newObject._isValidTotBultos = _isValidTotBultos;
 // Each TipoBultos item is cloned and added, in order, to the copy's collection, which init left
 // empty. Items of the copy can then change without touching the original's. An empty original
 // collection skips the loop and leaves the copy with no items.
 for(int __i=0;__i<_tipoBultos.count();__i++) { newObject._tipoBultos.add((TipoBultos) _tipoBultos.getItem(__i).clone());} if (_isValidMntFlete) newObject._mntFlete = new java.math.BigDecimal(_mntFlete.toString());
 newObject._isValidMntFlete = _isValidMntFlete;if (_isValidMntSeguro) newObject._mntSeguro = new java.math.BigDecimal(_mntSeguro.toString());
 newObject._isValidMntSeguro = _isValidMntSeguro;if (_isValidCodPaisRecep) newObject._codPaisRecep = new java.math.BigInteger(_codPaisRecep.toString());
 newObject._isValidCodPaisRecep = _isValidCodPaisRecep;if (_isValidCodPaisDestin) newObject._codPaisDestin = new java.math.BigInteger(_codPaisDestin.toString());
 // init never calls setElementName, so the copy keeps whatever element name super.clone gave it.
 newObject._isValidCodPaisDestin = _isValidCodPaisDestin;return newObject; }
 catch(CloneNotSupportedException e) { e.printStackTrace(); throw new InternalError(); }
 catch(com.daltenex.ltxmllib12.exceptions.LtException e) { e.printStackTrace(); throw new InternalError(); }
 }
 /**
  * Returns the same constant as getNamespace and as the namespace passed to every entry in the
  * metadata tables; these literals must be kept in step.
  */
 public String getTargetNamespace() {
 return "http://www.sii.cl/SiiDte";
 }
// methods for Property: CodModVenta
 public java.math.BigInteger getCodModVenta() throws com.daltenex.ltxmllib12.exceptions.LtException {
 // Reading an absent property is an error rather than a zero default. Callers should test
 // isValidCodModVenta before reading.
 if (_isValidCodModVenta == false) throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property CodModVenta is not valid. Set CodModVentaValid = true");
 return _codModVenta; }
 /**
  * checkRestriction runs before either field changes. A rejected value therefore throws and leaves
  * both the old value and the old flag untouched. Only a value that passes entry 0's rule turns
  * the flag on.
  */
 public void setCodModVenta(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException {  _elementInfo[0].checkRestriction(value); _isValidCodModVenta = true;  _codModVenta = value;}
 /**
  * Reports presence only and never throws, unlike the getter.
  */
 public boolean isValidCodModVenta() {return _isValidCodModVenta; }
 /**
  * This only acts when the flag actually changes. The value is reset to zero directly, without
  * the setter's minimum of 1, then the flag is set. So turning the flag off clears the value, and turning it on yields zero
  * until a real value is set. Setting the same flag twice keeps the current value.
  */
 public void setValidCodModVenta(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException { if (value != _isValidCodModVenta) {_codModVenta = java.math.BigInteger.ZERO; _isValidCodModVenta = value;  }}
// methods for Property: CodClauVenta
 public java.math.BigInteger getCodClauVenta() throws com.daltenex.ltxmllib12.exceptions.LtException {
 // The same read guard applies: the stored zero default is never handed out while the flag is
 // false.
 if (_isValidCodClauVenta == false) throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property CodClauVenta is not valid. Set CodClauVentaValid = true");
 return _codClauVenta; }
 /**
  * Checked against entry 1 of _elementInfo, an integer entry whose whitespace rule is Collapse.
  */
 public void setCodClauVenta(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException {  _elementInfo[1].checkRestriction(value); _isValidCodClauVenta = true;  _codClauVenta = value;}
 public boolean isValidCodClauVenta() {return _isValidCodClauVenta; }
 /**
  * Passing false is the only way to remove CodClauVenta; there is no separate clear method. The
  * toggle writes the field directly, so it cannot fail on entry 1's rule.
  */
 public void setValidCodClauVenta(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException { if (value != _isValidCodClauVenta) {_codClauVenta = java.math.BigInteger.ZERO; _isValidCodClauVenta = value;  }}
// methods for Property: TotClauVenta
 public java.math.BigDecimal getTotClauVenta() throws com.daltenex.ltxmllib12.exceptions.LtException {
 // Returns the stored BigDecimal itself. BigDecimal is immutable, so a caller cannot change this
 // object's state through the returned value.
 if (_isValidTotClauVenta == false) throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property TotClauVenta is not valid. Set TotClauVentaValid = true");
 return _totClauVenta; }
 /**
  * Entry 2 is the decimal entry whose restriction carries the values 0.01 and 9999999999999999.99.
  * A value that fails the check throws before the flag is set.
  */
 public void setTotClauVenta(java.math.BigDecimal value) throws com.daltenex.ltxmllib12.exceptions.LtException {  _elementInfo[2].checkRestriction(value); _isValidTotClauVenta = true;  _totClauVenta = value;}
 public boolean isValidTotClauVenta() {return _isValidTotClauVenta; }
 /**
  * The zero default is stored directly, since it lies below the range that setTotClauVenta
  * checks.
  */
 public void setValidTotClauVenta(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException { if (value != _isValidTotClauVenta) {_totClauVenta = new java.math.BigDecimal(0); _isValidTotClauVenta = value;  }}
// methods for Property: CodViaTransp
 public java.math.BigInteger getCodViaTransp() throws com.daltenex.ltxmllib12.exceptions.LtException {
 // This getter, like every other scalar getter here, throws LtInvalidStateException rather than
 // returning the stored default while the flag is false.
 if (_isValidCodViaTransp == false) throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property CodViaTransp is not valid. Set CodViaTranspValid = true");
 return _codViaTransp; }
 /**
  * Slot 3 supplies the rule. The caller's BigInteger is kept as is, which is harmless because
  * BigInteger is immutable.
  */
 public void setCodViaTransp(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException {  _elementInfo[3].checkRestriction(value); _isValidCodViaTransp = true;  _codViaTransp = value;}
 public boolean isValidCodViaTransp() {return _isValidCodViaTransp; }
 /**
  * Unlike setValidNombreTransp below, this resets the value without calling the setter, so it
  * cannot throw on the restriction.
  */
 public void setValidCodViaTransp(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException { if (value != _isValidCodViaTransp) {_codViaTransp = java.math.BigInteger.ZERO; _isValidCodViaTransp = value;  }}
// methods for Property: NombreTransp
 public String getNombreTransp() throws com.daltenex.ltxmllib12.exceptions.LtException {
 if (_isValidNombreTransp == false) throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property NombreTransp is not valid. Set NombreTranspValid = true");
 return _nombreTransp; }
 /**
  * String setters normalise the input through the whitespace helper first. Entry 4 is declared
  * with WhitespaceRule.Preserve, which matches the helper used here.
  */
 public void setNombreTransp(String value) throws com.daltenex.ltxmllib12.exceptions.LtException {
 // The check on the next line therefore sees exactly the text that will be stored.
 value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);
  // The flag becomes true only after entry 4's check has passed.
  _elementInfo[4].checkRestriction(value); _isValidNombreTransp = true;  _nombreTransp = value;}
 public boolean isValidNombreTransp() {return _isValidNombreTransp; }
 /**
  * This toggle goes through setNombreTransp(""), so the empty string must pass entry 4's
  * restriction; otherwise the toggle throws and the flag stays as it was. On success the setter
  * briefly sets the flag to true, and the final assignment puts it at the requested value. Turning
  * the flag off therefore also runs the check.
  */
 public void setValidNombreTransp(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException { if (value != _isValidNombreTransp) {setNombreTransp(""); _isValidNombreTransp = value;  }}
// methods for Property: RUTCiaTransp
 public String getRUTCiaTransp() throws com.daltenex.ltxmllib12.exceptions.LtException {
 // Gives back the text stored after whitespace handling, not necessarily the raw string the caller
 // passed in.
 if (_isValidRUTCiaTransp == false) throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property RUTCiaTransp is not valid. Set RUTCiaTranspValid = true");
 return _rUTCiaTransp; }
 /**
  * Entry 5 carries the pattern [0-9]+-([0-9]|K), meaning digits, a hyphen, then one digit or an
  * uppercase K. For example "76123456-K" and "5-3" match. "76123456-k" with a lowercase k does
  * not, and neither does "76123456K" without the hyphen.
  */
 public void setRUTCiaTransp(String value) throws com.daltenex.ltxmllib12.exceptions.LtException {
 value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);
  // Because the pattern check comes after whitespace handling, surrounding spaces stay in the
  // value and make it fail the pattern.
  _elementInfo[5].checkRestriction(value); _isValidRUTCiaTransp = true;  _rUTCiaTransp = value;}
 public boolean isValidRUTCiaTransp() {return _isValidRUTCiaTransp; }
 /**
  * The empty default is stored directly, since it fails the pattern that setRUTCiaTransp checks.
  */
 public void setValidRUTCiaTransp(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException { if (value != _isValidRUTCiaTransp) {_rUTCiaTransp = ""; _isValidRUTCiaTransp = value;  }}
// methods for Property: NomCiaTransp
 public String getNomCiaTransp() throws com.daltenex.ltxmllib12.exceptions.LtException {
 if (_isValidNomCiaTransp == false) throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property NomCiaTransp is not valid. Set NomCiaTranspValid = true");
 return _nomCiaTransp; }
 /**
  * Goes through the same preserve-then-check path as NombreTransp, against slot 6.
  */
 public void setNomCiaTransp(String value) throws com.daltenex.ltxmllib12.exceptions.LtException {
 value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);
  _elementInfo[6].checkRestriction(value); _isValidNomCiaTransp = true;  _nomCiaTransp = value;}
 public boolean isValidNomCiaTransp() {return _isValidNomCiaTransp; }
 /**
  * Resets through the setter in the same way as setValidNombreTransp, so the empty string is
  * checked against entry 6. A rejection leaves the flag unchanged.
  */
 public void setValidNomCiaTransp(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException { if (value != _isValidNomCiaTransp) {setNomCiaTransp(""); _isValidNomCiaTransp = value;  }}
// methods for Property: IdAdicTransp
 public String getIdAdicTransp() throws com.daltenex.ltxmllib12.exceptions.LtException {
 if (_isValidIdAdicTransp == false) throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property IdAdicTransp is not valid. Set IdAdicTranspValid = true");
 return _idAdicTransp; }
 /**
  * Checked against slot 7, a string entry that differs from entry 4 in its second restriction
  * value.
  */
 public void setIdAdicTransp(String value) throws com.daltenex.ltxmllib12.exceptions.LtException {
 value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);
  _elementInfo[7].checkRestriction(value); _isValidIdAdicTransp = true;  _idAdicTransp = value;}
 public boolean isValidIdAdicTransp() {return _isValidIdAdicTransp; }
 /**
  * Writes the empty string directly, so this toggle cannot fail. An explicit setIdAdicTransp("")
  * would instead go through entry 7's check.
  */
 public void setValidIdAdicTransp(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException { if (value != _isValidIdAdicTransp) {_idAdicTransp = ""; _isValidIdAdicTransp = value;  }}
// methods for Property: Booking
 public String getBooking() throws com.daltenex.ltxmllib12.exceptions.LtException {
 if (_isValidBooking == false) throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property Booking is not valid. Set BookingValid = true");
 return _booking; }
 /**
  * Checked against slot 8, which has the same restriction values as IdAdicTransp.
  */
 public void setBooking(String value) throws com.daltenex.ltxmllib12.exceptions.LtException {
 value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);
  _elementInfo[8].checkRestriction(value); _isValidBooking = true;  _booking = value;}
 public boolean isValidBooking() {return _isValidBooking; }
 /**
  * A direct reset that does not run entry 8's check, just like the IdAdicTransp toggle.
  */
 public void setValidBooking(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException { if (value != _isValidBooking) {_booking = ""; _isValidBooking = value;  }}
// methods for Property: Operador
 public String getOperador() throws com.daltenex.ltxmllib12.exceptions.LtException {
 if (_isValidOperador == false) throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property Operador is not valid. Set OperadorValid = true");
 return _operador; }
 /**
  * Checked against slot 9, which has the same restriction values as Booking.
  */
 public void setOperador(String value) throws com.daltenex.ltxmllib12.exceptions.LtException {
 value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);
  _elementInfo[9].checkRestriction(value); _isValidOperador = true;  _operador = value;}
 public boolean isValidOperador() {return _isValidOperador; }
 /**
  * A direct reset, so it cannot fail on the restriction.
  */
 public void setValidOperador(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException { if (value != _isValidOperador) {_operador = ""; _isValidOperador = value;  }}
// methods for Property: CodPtoEmbarque
 public java.math.BigInteger getCodPtoEmbarque() throws com.daltenex.ltxmllib12.exceptions.LtException {
 if (_isValidCodPtoEmbarque == false) throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property CodPtoEmbarque is not valid. Set CodPtoEmbarqueValid = true");
 return _codPtoEmbarque; }
 /**
  * Checked against slot 10. Embarkation and disembarkation codes share the same integer entry
  * shape.
  */
 public void setCodPtoEmbarque(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException {  _elementInfo[10].checkRestriction(value); _isValidCodPtoEmbarque = true;  _codPtoEmbarque = value;}
 public boolean isValidCodPtoEmbarque() {return _isValidCodPtoEmbarque; }
 /**
  * Removing the code with false leaves IdAdicPtoEmb alone; the two properties are toggled
  * independently.
  */
 public void setValidCodPtoEmbarque(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException { if (value != _isValidCodPtoEmbarque) {_codPtoEmbarque = java.math.BigInteger.ZERO; _isValidCodPtoEmbarque = value;  }}
// methods for Property: IdAdicPtoEmb
 public String getIdAdicPtoEmb() throws com.daltenex.ltxmllib12.exceptions.LtException {
 if (_isValidIdAdicPtoEmb == false) throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property IdAdicPtoEmb is not valid. Set IdAdicPtoEmbValid = true");
 return _idAdicPtoEmb; }
 /**
  * Checked against slot 11 after whitespace handling.
  */
 public void setIdAdicPtoEmb(String value) throws com.daltenex.ltxmllib12.exceptions.LtException {
 value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);
  _elementInfo[11].checkRestriction(value); _isValidIdAdicPtoEmb = true;  _idAdicPtoEmb = value;}
 public boolean isValidIdAdicPtoEmb() {return _isValidIdAdicPtoEmb; }
 public void setValidIdAdicPtoEmb(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException { if (value != _isValidIdAdicPtoEmb) {_idAdicPtoEmb = ""; _isValidIdAdicPtoEmb = value;  }}
// methods for Property: CodPtoDesemb
 public java.math.BigInteger getCodPtoDesemb() throws com.daltenex.ltxmllib12.exceptions.LtException {
 if (_isValidCodPtoDesemb == false) throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property CodPtoDesemb is not valid. Set CodPtoDesembValid = true");
 return _codPtoDesemb; }
 /**
  * Checked against slot 12, the disembarkation counterpart of slot 10.
  */
 public void setCodPtoDesemb(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException {  _elementInfo[12].checkRestriction(value); _isValidCodPtoDesemb = true;  _codPtoDesemb = value;}
 public boolean isValidCodPtoDesemb() {return _isValidCodPtoDesemb; }
 public void setValidCodPtoDesemb(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException { if (value != _isValidCodPtoDesemb) {_codPtoDesemb = java.math.BigInteger.ZERO; _isValidCodPtoDesemb = value;  }}
// methods for Property: IdAdicPtoDesemb
 public String getIdAdicPtoDesemb() throws com.daltenex.ltxmllib12.exceptions.LtException {
 if (_isValidIdAdicPtoDesemb == false) throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property IdAdicPtoDesemb is not valid. Set IdAdicPtoDesembValid = true");
 return _idAdicPtoDesemb; }
 /**
  * Checked against slot 13 after whitespace handling.
  */
 public void setIdAdicPtoDesemb(String value) throws com.daltenex.ltxmllib12.exceptions.LtException {
 value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);
  _elementInfo[13].checkRestriction(value); _isValidIdAdicPtoDesemb = true;  _idAdicPtoDesemb = value;}
 public boolean isValidIdAdicPtoDesemb() {return _isValidIdAdicPtoDesemb; }
 /**
  * A direct reset to the empty string that skips the entry 13 check.
  */
 public void setValidIdAdicPtoDesemb(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException { if (value != _isValidIdAdicPtoDesemb) {_idAdicPtoDesemb = ""; _isValidIdAdicPtoDesemb = value;  }}
// methods for Property: Tara
 public java.math.BigInteger getTara() throws com.daltenex.ltxmllib12.exceptions.LtException {
 if (_isValidTara == false) throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property Tara is not valid. Set TaraValid = true");
 return _tara; }
 /**
  * Checked against slot 14. Tara is an integer here, while the two weights that follow it are
  * decimals.
  */
 public void setTara(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException {  _elementInfo[14].checkRestriction(value); _isValidTara = true;  _tara = value;}
 public boolean isValidTara() {return _isValidTara; }
 /**
  * Clearing Tara does not clear CodUnidMedTara; each has its own flag.
  */
 public void setValidTara(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException { if (value != _isValidTara) {_tara = java.math.BigInteger.ZERO; _isValidTara = value;  }}
// methods for Property: CodUnidMedTara
 public java.math.BigInteger getCodUnidMedTara() throws com.daltenex.ltxmllib12.exceptions.LtException {
 if (_isValidCodUnidMedTara == false) throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property CodUnidMedTara is not valid. Set CodUnidMedTaraValid = true");
 return _codUnidMedTara; }
 /**
  * Checked against slot 15.
  */
 public void setCodUnidMedTara(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException {  _elementInfo[15].checkRestriction(value); _isValidCodUnidMedTara = true;  _codUnidMedTara = value;}
 public boolean isValidCodUnidMedTara() {return _isValidCodUnidMedTara; }
 public void setValidCodUnidMedTara(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException { if (value != _isValidCodUnidMedTara) {_codUnidMedTara = java.math.BigInteger.ZERO; _isValidCodUnidMedTara = value;  }}
// methods for Property: PesoBruto
 public java.math.BigDecimal getPesoBruto() throws com.daltenex.ltxmllib12.exceptions.LtException {
 if (_isValidPesoBruto == false) throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property PesoBruto is not valid. Set PesoBrutoValid = true");
 return _pesoBruto; }
 /**
  * Entry 16 is a decimal entry whose range strings are empty, unlike the entries for TotClauVenta
  * and the freight and insurance amounts.
  */
 public void setPesoBruto(java.math.BigDecimal value) throws com.daltenex.ltxmllib12.exceptions.LtException {  _elementInfo[16].checkRestriction(value); _isValidPesoBruto = true;  _pesoBruto = value;}
 public boolean isValidPesoBruto() {return _isValidPesoBruto; }
 /**
  * Resets through setPesoBruto(0), so zero is checked against entry 16 before the flag changes; if
  * the check rejected it, the toggle would throw with the flag unchanged. The setter sets the flag
  * to true, and the final assignment then overwrites it with the requested value.
  */
 public void setValidPesoBruto(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException { if (value != _isValidPesoBruto) {setPesoBruto(new java.math.BigDecimal(0)); _isValidPesoBruto = value;  }}
// methods for Property: CodUnidPesoBruto
 public java.math.BigInteger getCodUnidPesoBruto() throws com.daltenex.ltxmllib12.exceptions.LtException {
 if (_isValidCodUnidPesoBruto == false) throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property CodUnidPesoBruto is not valid. Set CodUnidPesoBrutoValid = true");
 return _codUnidPesoBruto; }
 /**
  * Checked against slot 17.
  */
 public void setCodUnidPesoBruto(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException {  _elementInfo[17].checkRestriction(value); _isValidCodUnidPesoBruto = true;  _codUnidPesoBruto = value;}
 public boolean isValidCodUnidPesoBruto() {return _isValidCodUnidPesoBruto; }
 public void setValidCodUnidPesoBruto(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException { if (value != _isValidCodUnidPesoBruto) {_codUnidPesoBruto = java.math.BigInteger.ZERO; _isValidCodUnidPesoBruto = value;  }}
// methods for Property: PesoNeto
 public java.math.BigDecimal getPesoNeto() throws com.daltenex.ltxmllib12.exceptions.LtException {
 if (_isValidPesoNeto == false) throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property PesoNeto is not valid. Set PesoNetoValid = true");
 return _pesoNeto; }
 /**
  * Checked against slot 18, which has the same restriction values as PesoBruto in slot 16.
  */
 public void setPesoNeto(java.math.BigDecimal value) throws com.daltenex.ltxmllib12.exceptions.LtException {  _elementInfo[18].checkRestriction(value); _isValidPesoNeto = true;  _pesoNeto = value;}
 public boolean isValidPesoNeto() {return _isValidPesoNeto; }
 /**
  * Same setter-based reset as setValidPesoBruto, against entry 18.
  */
 public void setValidPesoNeto(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException { if (value != _isValidPesoNeto) {setPesoNeto(new java.math.BigDecimal(0)); _isValidPesoNeto = value;  }}
// methods for Property: CodUnidPesoNeto
 public java.math.BigInteger getCodUnidPesoNeto() throws com.daltenex.ltxmllib12.exceptions.LtException {
 if (_isValidCodUnidPesoNeto == false) throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property CodUnidPesoNeto is not valid. Set CodUnidPesoNetoValid = true");
 return _codUnidPesoNeto; }
 /**
  * Checked against slot 19.
  */
 public void setCodUnidPesoNeto(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException {  _elementInfo[19].checkRestriction(value); _isValidCodUnidPesoNeto = true;  _codUnidPesoNeto = value;}
 public boolean isValidCodUnidPesoNeto() {return _isValidCodUnidPesoNeto; }
 public void setValidCodUnidPesoNeto(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException { if (value != _isValidCodUnidPesoNeto) {_codUnidPesoNeto = java.math.BigInteger.ZERO; _isValidCodUnidPesoNeto = value;  }}
// methods for Property: TotItems
 public java.math.BigInteger getTotItems() throws com.daltenex.ltxmllib12.exceptions.LtException {
 if (_isValidTotItems == false) throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property TotItems is not valid. Set TotItemsValid = true");
 return _totItems; }
 /**
  * Checked against slot 20. The value is stored on its own and is not derived from the size of the
  * TipoBultos collection.
  */
 public void setTotItems(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException {  _elementInfo[20].checkRestriction(value); _isValidTotItems = true;  _totItems = value;}
 public boolean isValidTotItems() {return _isValidTotItems; }
 public void setValidTotItems(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException { if (value != _isValidTotItems) {_totItems = java.math.BigInteger.ZERO; _isValidTotItems = value;  }}
// methods for Property: TotBultos
 public java.math.BigInteger getTotBultos() throws com.daltenex.ltxmllib12.exceptions.LtException {
 if (_isValidTotBultos == false) throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property TotBultos is not valid. Set TotBultosValid = true");
 return _totBultos; }
 /**
  * Checked against slot 21, the last slot before the collection.
  */
 public void setTotBultos(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException {  _elementInfo[21].checkRestriction(value); _isValidTotBultos = true;  _totBultos = value;}
 public boolean isValidTotBultos() {return _isValidTotBultos; }
 /**
  * Clearing TotBultos leaves the TipoBultos items in place.
  */
 public void setValidTotBultos(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException { if (value != _isValidTotBultos) {_totBultos = java.math.BigInteger.ZERO; _isValidTotBultos = value;  }}
// methods for collection Property: _tipoBultos
 public TipoBultosCol getTipoBultos() {
 // Returns the live collection, not a copy, so items added or removed through it change this
 // object directly. There is no setter, and init is the only place that replaces the collection.
 // Its table slot is 22, which is why MntFlete's setter jumps from 21 to 23.
 return _tipoBultos; }
// methods for Property: MntFlete
 public java.math.BigDecimal getMntFlete() throws com.daltenex.ltxmllib12.exceptions.LtException {
 if (_isValidMntFlete == false) throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property MntFlete is not valid. Set MntFleteValid = true");
 return _mntFlete; }
 /**
  * Checked against slot 23. Freight and insurance share identical restriction values, with four
  * decimal places in their limits.
  */
 public void setMntFlete(java.math.BigDecimal value) throws com.daltenex.ltxmllib12.exceptions.LtException {  _elementInfo[23].checkRestriction(value); _isValidMntFlete = true;  _mntFlete = value;}
 public boolean isValidMntFlete() {return _isValidMntFlete; }
 /**
  * A direct zero reset, so the toggle cannot fail even though zero sits outside the values listed
  * in entry 23.
  */
 public void setValidMntFlete(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException { if (value != _isValidMntFlete) {_mntFlete = new java.math.BigDecimal(0); _isValidMntFlete = value;  }}
// methods for Property: MntSeguro
 public java.math.BigDecimal getMntSeguro() throws com.daltenex.ltxmllib12.exceptions.LtException {
 if (_isValidMntSeguro == false) throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property MntSeguro is not valid. Set MntSeguroValid = true");
 return _mntSeguro; }
 /**
  * Checked against slot 24.
  */
 public void setMntSeguro(java.math.BigDecimal value) throws com.daltenex.ltxmllib12.exceptions.LtException {  _elementInfo[24].checkRestriction(value); _isValidMntSeguro = true;  _mntSeguro = value;}
 public boolean isValidMntSeguro() {return _isValidMntSeguro; }
 public void setValidMntSeguro(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException { if (value != _isValidMntSeguro) {_mntSeguro = new java.math.BigDecimal(0); _isValidMntSeguro = value;  }}
// methods for Property: CodPaisRecep
 public java.math.BigInteger getCodPaisRecep() throws com.daltenex.ltxmllib12.exceptions.LtException {
 if (_isValidCodPaisRecep == false) throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property CodPaisRecep is not valid. Set CodPaisRecepValid = true");
 return _codPaisRecep; }
 /**
  * Checked against slot 25. This slot and the next one are the only ones after the collection that
  * hold integers.
  */
 public void setCodPaisRecep(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException {  _elementInfo[25].checkRestriction(value); _isValidCodPaisRecep = true;  _codPaisRecep = value;}
 public boolean isValidCodPaisRecep() {return _isValidCodPaisRecep; }
 public void setValidCodPaisRecep(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException { if (value != _isValidCodPaisRecep) {_codPaisRecep = java.math.BigInteger.ZERO; _isValidCodPaisRecep = value;  }}
// methods for Property: CodPaisDestin
 public java.math.BigInteger getCodPaisDestin() throws com.daltenex.ltxmllib12.exceptions.LtException {
 if (_isValidCodPaisDestin == false) throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property CodPaisDestin is not valid. Set CodPaisDestinValid = true");
 return _codPaisDestin; }
 /**
  * Checked against slot 26, the last entry in the table.
  */
 public void setCodPaisDestin(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException {  _elementInfo[26].checkRestriction(value); _isValidCodPaisDestin = true;  _codPaisDestin = value;}
 public boolean isValidCodPaisDestin() {return _isValidCodPaisDestin; }
 public void setValidCodPaisDestin(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException { if (value != _isValidCodPaisDestin) {_codPaisDestin = java.math.BigInteger.ZERO; _isValidCodPaisDestin = value;  }}
 /**
  * Must match getTargetNamespace and the namespace literals in the metadata tables.
  */
 public String getNamespace() {
 return "http://www.sii.cl/SiiDte";
 }
 /**
  * Exposes this same object as its XmlObjectBase view.
  */
 public com.daltenex.ltxmllib12.XmlObjectBase getBase() {
 return this;
 }
 /**
  * Notifications from the base class are accepted and ignored; no property here changes in
  * response to another.
  */
 protected void onEvent ( com.daltenex.ltxmllib12.XmlObjectBase msgSource, int msgType, Object data) throws com.daltenex.ltxmllib12.exceptions.LtInvalidStateException {

 }
 /**
  * Static, so one description of the Aduana element is shared by every instance and built lazily
  * on first request.
  */
 private static com.daltenex.ltxmllib12.ParentElementInfo _parentElementInfo = null;
 /**
  * Slot i describes the i-th child element in sequence order. Setters reach their checkRestriction
  * rules through hard-coded indexes into this array.
  */
 private static com.daltenex.ltxmllib12.ElementInfo[] _elementInfo = null;
 /**
  * Stays an empty array, because the element declares no attributes.
  */
 private static com.daltenex.ltxmllib12.AttributeInfo[] _attributeInfo = null;
 protected com.daltenex.ltxmllib12.ParentElementInfo getClassInfo() throws Exception {
 // Describes Aduana as a sequence-group element in the SiiDte namespace. The object is built on
 // the first call and reused afterwards.
 if (_parentElementInfo == null) _parentElementInfo = new com.daltenex.ltxmllib12.ParentElementInfo(com.daltenex.ltxmllib12.XmlElementGroupType.Sequence, com.daltenex.ltxmllib12.XmlElementType.Element, "Aduana", "http://www.sii.cl/SiiDte", true, false, null, null, com.daltenex.ltxmllib12.ConversionType.type_None, null, false);
 return _parentElementInfo;
 }
 protected com.daltenex.ltxmllib12.ElementInfo[] getClassElementInfo() throws Exception {
 // Each scalar entry binds an element name to its getter, setter and isValid method by string name
 // through findGetterMethod and findSetterMethod. Renaming any of these methods without updating
 // the strings breaks that binding. Numeric entries collapse whitespace and string entries
 // preserve it. The TipoBultos entry has only a getter, since the collection is never replaced.
 if (_elementInfo == null)
 _elementInfo = new com.daltenex.ltxmllib12.ElementInfo[] {
 new com.daltenex.ltxmllib12.data. ElementInfoSeqPrimOpt("CodModVenta", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Aduana", "getCodModVenta"), findSetterMethod("TelraNia.SiiDte.Aduana", "setCodModVenta", "java.math.BigInteger"), findGetterMethod("TelraNia.SiiDte.Aduana", "isValidCodModVenta"), null, null, com.daltenex.ltxmllib12.ConversionType.type_Integer, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "1", "", "", "", "-1"))
,
 new com.daltenex.ltxmllib12.data. ElementInfoSeqPrimOpt("CodClauVenta", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Aduana", "getCodClauVenta"), findSetterMethod("TelraNia.SiiDte.Aduana", "setCodClauVenta", "java.math.BigInteger"), findGetterMethod("TelraNia.SiiDte.Aduana", "isValidCodClauVenta"), null, null, com.daltenex.ltxmllib12.ConversionType.type_Integer, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "1", "", "", "", "-1"))
,
 new com.daltenex.ltxmllib12.data. ElementInfoSeqPrimOpt("TotClauVenta", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Aduana", "getTotClauVenta"), findSetterMethod("TelraNia.SiiDte.Aduana", "setTotClauVenta", "java.math.BigDecimal"), findGetterMethod("TelraNia.SiiDte.Aduana", "isValidTotClauVenta"), null, null, com.daltenex.ltxmllib12.ConversionType.type_Decimal, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "0.01", "9999999999999999.99", "", "", "-1"))
,
 new com.daltenex.ltxmllib12.data. ElementInfoSeqPrimOpt("CodViaTransp", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Aduana", "getCodViaTransp"), findSetterMethod("TelraNia.SiiDte.Aduana", "setCodViaTransp", "java.math.BigInteger"), findGetterMethod("TelraNia.SiiDte.Aduana", "isValidCodViaTransp"), null, null, com.daltenex.ltxmllib12.ConversionType.type_Integer, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "1", "", "", "", "-1"))
,
 new com.daltenex.ltxmllib12.data. ElementInfoSeqPrimOpt("NombreTransp", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Aduana", "getNombreTransp"), findSetterMethod("TelraNia.SiiDte.Aduana", "setNombreTransp", "java.lang.String"), findGetterMethod("TelraNia.SiiDte.Aduana", "isValidNombreTransp"), null, null, com.daltenex.ltxmllib12.ConversionType.type_String, null, com.daltenex.ltxmllib12.WhitespaceRule.Preserve, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "40", "", "", "", "", "-1"))
,
 new com.daltenex.ltxmllib12.data. ElementInfoSeqPrimOpt("RUTCiaTransp", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Aduana", "getRUTCiaTransp"), findSetterMethod("TelraNia.SiiDte.Aduana", "setRUTCiaTransp", "java.lang.String"), findGetterMethod("TelraNia.SiiDte.Aduana", "isValidRUTCiaTransp"), null, null, com.daltenex.ltxmllib12.ConversionType.type_String, null, com.daltenex.ltxmllib12.WhitespaceRule.Preserve, new com.daltenex.ltxmllib12.PrimitiveRestrictions("[0-9]+-([0-9]|K)", "3", "10", "", "", "", "", "-1"))
,
 new com.daltenex.ltxmllib12.data. ElementInfoSeqPrimOpt("NomCiaTransp", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Aduana", "getNomCiaTransp"), findSetterMethod("TelraNia.SiiDte.Aduana", "setNomCiaTransp", "java.lang.String"), findGetterMethod("TelraNia.SiiDte.Aduana", "isValidNomCiaTransp"), null, null, com.daltenex.ltxmllib12.ConversionType.type_String, null, com.daltenex.ltxmllib12.WhitespaceRule.Preserve, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "40", "", "", "", "", "-1"))
,
 new com.daltenex.ltxmllib12.data. ElementInfoSeqPrimOpt("IdAdicTransp", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Aduana", "getIdAdicTransp"), findSetterMethod("TelraNia.SiiDte.Aduana", "setIdAdicTransp", "java.lang.String"), findGetterMethod("TelraNia.SiiDte.Aduana", "isValidIdAdicTransp"), null, null, com.daltenex.ltxmllib12.ConversionType.type_String, null, com.daltenex.ltxmllib12.WhitespaceRule.Preserve, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "1", "20", "", "", "", "", "-1"))
,
 new com.daltenex.ltxmllib12.data. ElementInfoSeqPrimOpt("Booking", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Aduana", "getBooking"), findSetterMethod("TelraNia.SiiDte.Aduana", "setBooking", "java.lang.String"), findGetterMethod("TelraNia.SiiDte.Aduana", "isValidBooking"), null, null, com.daltenex.ltxmllib12.ConversionType.type_String, null, com.daltenex.ltxmllib12.WhitespaceRule.Preserve, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "1", "20", "", "", "", "", "-1"))
,
 new com.daltenex.ltxmllib12.data. ElementInfoSeqPrimOpt("Operador", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Aduana", "getOperador"), findSetterMethod("TelraNia.SiiDte.Aduana", "setOperador", "java.lang.String"), findGetterMethod("TelraNia.SiiDte.Aduana", "isValidOperador"), null, null, com.daltenex.ltxmllib12.ConversionType.type_String, null, com.daltenex.ltxmllib12.WhitespaceRule.Preserve, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "1", "20", "", "", "", "", "-1"))
,
 new com.daltenex.ltxmllib12.data. ElementInfoSeqPrimOpt("CodPtoEmbarque", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Aduana", "getCodPtoEmbarque"), findSetterMethod("TelraNia.SiiDte.Aduana", "setCodPtoEmbarque", "java.math.BigInteger"), findGetterMethod("TelraNia.SiiDte.Aduana", "isValidCodPtoEmbarque"), null, null, com.daltenex.ltxmllib12.ConversionType.type_Integer, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "1", "", "", "", "-1"))
,
 new com.daltenex.ltxmllib12.data. ElementInfoSeqPrimOpt("IdAdicPtoEmb", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Aduana", "getIdAdicPtoEmb"), findSetterMethod("TelraNia.SiiDte.Aduana", "setIdAdicPtoEmb", "java.lang.String"), findGetterMethod("TelraNia.SiiDte.Aduana", "isValidIdAdicPtoEmb"), null, null, com.daltenex.ltxmllib12.ConversionType.type_String, null, com.daltenex.ltxmllib12.WhitespaceRule.Preserve, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "1", "20", "", "", "", "", "-1"))
,
 new com.daltenex.ltxmllib12.data. ElementInfoSeqPrimOpt("CodPtoDesemb", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Aduana", "getCodPtoDesemb"), findSetterMethod("TelraNia.SiiDte.Aduana", "setCodPtoDesemb", "java.math.BigInteger"), findGetterMethod("TelraNia.SiiDte.Aduana", "isValidCodPtoDesemb"), null, null, com.daltenex.ltxmllib12.ConversionType.type_Integer, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "1", "", "", "", "-1"))
,
 new com.daltenex.ltxmllib12.data. ElementInfoSeqPrimOpt("IdAdicPtoDesemb", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Aduana", "getIdAdicPtoDesemb"), findSetterMethod("TelraNia.SiiDte.Aduana", "setIdAdicPtoDesemb", "java.lang.String"), findGetterMethod("TelraNia.SiiDte.Aduana", "isValidIdAdicPtoDesemb"), null, null, com.daltenex.ltxmllib12.ConversionType.type_String, null, com.daltenex.ltxmllib12.WhitespaceRule.Preserve, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "1", "20", "", "", "", "", "-1"))
,
 new com.daltenex.ltxmllib12.data. ElementInfoSeqPrimOpt("Tara", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Aduana", "getTara"), findSetterMethod("TelraNia.SiiDte.Aduana", "setTara", "java.math.BigInteger"), findGetterMethod("TelraNia.SiiDte.Aduana", "isValidTara"), null, null, com.daltenex.ltxmllib12.ConversionType.type_Integer, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "1", "", "", "", "-1"))
,
 new com.daltenex.ltxmllib12.data. ElementInfoSeqPrimOpt("CodUnidMedTara", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Aduana", "getCodUnidMedTara"), findSetterMethod("TelraNia.SiiDte.Aduana", "setCodUnidMedTara", "java.math.BigInteger"), findGetterMethod("TelraNia.SiiDte.Aduana", "isValidCodUnidMedTara"), null, null, com.daltenex.ltxmllib12.ConversionType.type_Integer, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "1", "", "", "", "-1"))
,
 new com.daltenex.ltxmllib12.data. ElementInfoSeqPrimOpt("PesoBruto", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Aduana", "getPesoBruto"), findSetterMethod("TelraNia.SiiDte.Aduana", "setPesoBruto", "java.math.BigDecimal"), findGetterMethod("TelraNia.SiiDte.Aduana", "isValidPesoBruto"), null, null, com.daltenex.ltxmllib12.ConversionType.type_Decimal, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1"))
,
 new com.daltenex.ltxmllib12.data. ElementInfoSeqPrimOpt("CodUnidPesoBruto", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Aduana", "getCodUnidPesoBruto"), findSetterMethod("TelraNia.SiiDte.Aduana", "setCodUnidPesoBruto", "java.math.BigInteger"), findGetterMethod("TelraNia.SiiDte.Aduana", "isValidCodUnidPesoBruto"), null, null, com.daltenex.ltxmllib12.ConversionType.type_Integer, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "1", "", "", "", "-1"))
,
 new com.daltenex.ltxmllib12.data. ElementInfoSeqPrimOpt("PesoNeto", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Aduana", "getPesoNeto"), findSetterMethod("TelraNia.SiiDte.Aduana", "setPesoNeto", "java.math.BigDecimal"), findGetterMethod("TelraNia.SiiDte.Aduana", "isValidPesoNeto"), null, null, com.daltenex.ltxmllib12.ConversionType.type_Decimal, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1"))
,
 new com.daltenex.ltxmllib12.data. ElementInfoSeqPrimOpt("CodUnidPesoNeto", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Aduana", "getCodUnidPesoNeto"), findSetterMethod("TelraNia.SiiDte.Aduana", "setCodUnidPesoNeto", "java.math.BigInteger"), findGetterMethod("TelraNia.SiiDte.Aduana", "isValidCodUnidPesoNeto"), null, null, com.daltenex.ltxmllib12.ConversionType.type_Integer, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "1", "", "", "", "-1"))
,
 new com.daltenex.ltxmllib12.data. ElementInfoSeqPrimOpt("TotItems", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Aduana", "getTotItems"), findSetterMethod("TelraNia.SiiDte.Aduana", "setTotItems", "java.math.BigInteger"), findGetterMethod("TelraNia.SiiDte.Aduana", "isValidTotItems"), null, null, com.daltenex.ltxmllib12.ConversionType.type_Integer, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "1", "", "", "", "-1"))
,
 new com.daltenex.ltxmllib12.data. ElementInfoSeqPrimOpt("TotBultos", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Aduana", "getTotBultos"), findSetterMethod("TelraNia.SiiDte.Aduana", "setTotBultos", "java.math.BigInteger"), findGetterMethod("TelraNia.SiiDte.Aduana", "isValidTotBultos"), null, null, com.daltenex.ltxmllib12.ConversionType.type_Integer, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "1", "", "", "", "-1"))
,
 new com.daltenex.ltxmllib12.data.ElementInfoSeqClsCol("TipoBultos", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Aduana", "getTipoBultos"), com.daltenex.ltxmllib12.XmlElementType.Element)
,
 new com.daltenex.ltxmllib12.data. ElementInfoSeqPrimOpt("MntFlete", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Aduana", "getMntFlete"), findSetterMethod("TelraNia.SiiDte.Aduana", "setMntFlete", "java.math.BigDecimal"), findGetterMethod("TelraNia.SiiDte.Aduana", "isValidMntFlete"), null, null, com.daltenex.ltxmllib12.ConversionType.type_Decimal, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "0.0001", "99999999999999.9999", "", "", "-1"))
,
 new com.daltenex.ltxmllib12.data. ElementInfoSeqPrimOpt("MntSeguro", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Aduana", "getMntSeguro"), findSetterMethod("TelraNia.SiiDte.Aduana", "setMntSeguro", "java.math.BigDecimal"), findGetterMethod("TelraNia.SiiDte.Aduana", "isValidMntSeguro"), null, null, com.daltenex.ltxmllib12.ConversionType.type_Decimal, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "0.0001", "99999999999999.9999", "", "", "-1"))
,
 new com.daltenex.ltxmllib12.data. ElementInfoSeqPrimOpt("CodPaisRecep", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Aduana", "getCodPaisRecep"), findSetterMethod("TelraNia.SiiDte.Aduana", "setCodPaisRecep", "java.math.BigInteger"), findGetterMethod("TelraNia.SiiDte.Aduana", "isValidCodPaisRecep"), null, null, com.daltenex.ltxmllib12.ConversionType.type_Integer, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "1", "", "", "", "-1"))
,
 new com.daltenex.ltxmllib12.data. ElementInfoSeqPrimOpt("CodPaisDestin", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Aduana", "getCodPaisDestin"), findSetterMethod("TelraNia.SiiDte.Aduana", "setCodPaisDestin", "java.math.BigInteger"), findGetterMethod("TelraNia.SiiDte.Aduana", "isValidCodPaisDestin"), null, null, com.daltenex.ltxmllib12.ConversionType.type_Integer, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "1", "", "", "", "-1"))
 };
 // Later calls skip the construction and return the cached array.
 return _elementInfo;
 }
 protected com.daltenex.ltxmllib12.AttributeInfo[] getClassAttributeInfo() throws Exception {
 // Built once as an empty array, because Aduana declares no attributes.
 if (_attributeInfo == null)
 _attributeInfo = new com.daltenex.ltxmllib12.AttributeInfo[] {
 };
 return _attributeInfo;
 }
}
