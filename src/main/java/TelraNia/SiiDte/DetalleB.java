/*
 * Models one detail line of the SiiDte document as a typed object that the XML library reads and
 * writes through reflection. Each child element maps to a protected field. Optional simple values
 * carry a parallel _isValid flag, repeating children live in collection objects, and OtrMnda is a
 * nullable child object. Setters check values against the static ElementInfo array built by
 * getClassElementInfo. That array's entry order follows the child elements, and the setters
 * hard-code their indices into it. init is called by both constructors and by clone; it resets
 * every field and forces the static metadata to be built, so the array exists before any setter
 * indexes into it.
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
import com.daltenex.ltxmllib12.data.ElementInfoSeqClsCol;
import com.daltenex.ltxmllib12.data.ElementInfoSeqClsOpt;
import com.daltenex.ltxmllib12.data.ElementInfoSeqEnumOpt;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Mandatory values (NroLinDet, NmbItem, MontoItem) have no flag and can always be read. Every
 * other simple value can be read only while its _isValid flag is true; otherwise its getter throws
 * LtInvalidStateException.
 */
public class DetalleB extends XmlGeneratedClass {
	
	
	
	// Número de Línea de Detalle
	protected BigInteger _nroLinDet;


	// Identificador adicional del producto o servicio
	protected CdgItemBCol _cdgItem;


	// Indicador de exención
	protected DetalleB_IndExe _indExe;
	/**
	 * Each _isValid flag pairs with the field just above it. False means the element is absent,
	 * and the field then holds the default that init and the matching setValid method both assign.
	 */
	protected boolean _isValidIndExe;


	// Nombre del producto o servicio
	protected String _nmbItem;


	// Descripción alternativa del producto o servicio
	protected String _dscItem;
	protected boolean _isValidDscItem;


	// Cantidad de referencia
	protected BigDecimal _qtyRef;
	protected boolean _isValidQtyRef;


	// Unidad de medida de referencia
	protected String _unmdRef;
	protected boolean _isValidUnmdRef;


	// Precio del ítem, referido a la unidad de referencia
	protected BigDecimal _prcRef;
	protected boolean _isValidPrcRef;


	// Cantidad ítem
	protected BigDecimal _qtyItem;
	protected boolean _isValidQtyItem;


	/**
	 * Repeating Subcantidad children. Like the other collection fields, it is never null after
	 * init, and it is filled through getSubcantidad because there is no setter.
	 */
	protected SubcantidadBCol _subcantidad;


	// Fecha de elaboración
	protected DateTime _fchElabor;
	protected boolean _isValidFchElabor;


	// Fecha de vencimiento
	protected DateTime _fchVencim;
	protected boolean _isValidFchVencim;


	// Unidad de medida del Ítem
	protected String _unmdItem;
	protected boolean _isValidUnmdItem;


	// Precio por unidad del Ítem
	protected BigDecimal _prcItem;
	protected boolean _isValidPrcItem;


	/**
	 * Optional child object with no validity flag: null means absent, and any non-null value
	 * passes through setOtrMnda, which renames its element.
	 */
	protected OtrMndaA _otrMnda;


	// Porcentaje de descuento sobre el ítem
	protected BigDecimal _descuentoPct;
	protected boolean _isValidDescuentoPct;


	// Monto de descuento sobre el ítem
	protected BigInteger _descuentoMonto;
	protected boolean _isValidDescuentoMonto;


	protected SubDsctoACol _subDscto;


	// Porcentaje de recarga sobre el ítem
	protected BigDecimal _recargoPct;
	protected boolean _isValidRecargoPct;


	// Monto de recarga sobre el ítem
	protected BigInteger _recargoMonto;
	protected boolean _isValidRecargoMonto;


	protected SubRecargoACol _subRecargo;


	// Monto del ítem
	protected BigDecimal _montoItem;



	/**
	 * Both constructors end in init. A new object therefore has every optional flag false, empty
	 * collections and no OtrMnda, and the static metadata is already built.
	 */
	public DetalleB() {
		setElementName("Detalle");
		init();
	}

	/**
	 * Same setup as the no-argument constructor, except that the caller picks the element name
	 * instead of Detalle.
	 */
	public DetalleB(String elementName) {
		// Use this constructor for inherited derived classes
		setElementName(elementName);
		init();
	}
	
	// Initializes all fields to their default values
	protected void init() {
		// Any failure while resetting fields or building metadata is printed and turned into
		// InternalError, so constructors and clone never see a checked exception from init.
		try {
		// Writes zero to the static Registration.iRegistrationIndicator on every init, so each
		// construction and each clone resets this value shared across all instances.
		Registration.iRegistrationIndicator = 0;

		// NroLinDet is mandatory and has no flag; it reads as zero until setNroLinDet runs.
		_nroLinDet = BigInteger.ZERO;

		// Fresh collections are created here for CdgItem, Subcantidad, SubDscto and SubRecargo.
		// clone relies on this to get empty collections it can fill with copied items.
		_cdgItem = new CdgItemBCol("CdgItem", "http://www.sii.cl/SiiDte", 0, 5);

		// n1 is also the value setValidIndExe restores, so the two defaults must stay in step.
		_indExe = DetalleB_IndExe.n1;
		_isValidIndExe = false;

		// NmbItem is mandatory; it starts empty and is only checked against its restriction when
		// setNmbItem runs.
		_nmbItem = "";

		_dscItem = "";
		_isValidDscItem = false;

		_qtyRef = new BigDecimal(0);
		_isValidQtyRef = false;

		_unmdRef = "";
		_isValidUnmdRef = false;

		_prcRef = new BigDecimal(0);
		_isValidPrcRef = false;

		_qtyItem = new BigDecimal(0);
		_isValidQtyItem = false;

		_subcantidad = new SubcantidadBCol("Subcantidad", "http://www.sii.cl/SiiDte", 0, 5);

		// Dates default to date-only DateTime objects, and setFchElabor later writes into this
		// object while keeping its date type.
		_fchElabor = new DateTime(DateTimeType.date);
		_isValidFchElabor = false;

		_fchVencim = new DateTime(DateTimeType.date);
		_isValidFchVencim = false;

		_unmdItem = "";
		_isValidUnmdItem = false;

		_prcItem = new BigDecimal(0);
		_isValidPrcItem = false;

		// Null marks OtrMnda as absent; unlike the other optional values it has no flag.
		_otrMnda = null;

		_descuentoPct = new BigDecimal(0);
		_isValidDescuentoPct = false;

		_descuentoMonto = BigInteger.ZERO;
		_isValidDescuentoMonto = false;

		_subDscto = new SubDsctoACol("SubDscto", "http://www.sii.cl/SiiDte", 0, 5);

		_recargoPct = new BigDecimal(0);
		_isValidRecargoPct = false;

		_recargoMonto = BigInteger.ZERO;
		_isValidRecargoMonto = false;

		_subRecargo = new SubRecargoACol("SubRecargo", "http://www.sii.cl/SiiDte", 0, 5);

		_montoItem = new BigDecimal(0);

		// Calling both metadata builders here makes sure the static arrays exist before any setter
		// reads _elementInfo[i]; once the arrays are built, these calls just return the cached
		// ones.
		getClassAttributeInfo();
		getClassElementInfo();
		}
		catch(com.daltenex.ltxmllib12.exceptions.LtException e)
		{
			// Printed, then rethrown as InternalError, so a failure during construction aborts the
			// object instead of leaving it half-initialized.
			e.printStackTrace();
			throw new java.lang.InternalError();
		}
		catch(java.lang.Exception exp)
		{
			exp.printStackTrace();
			throw new java.lang.InternalError();
		}
	}			

	// Initializes the object to its default values, and copies the values of the source object into it
	@Override
	public Object clone() throws CloneNotSupportedException {
		try
		{	
			// super.clone yields an object of the runtime class; init then resets every field of
			// this class, so nothing below depends on what that first copy held.
			DetalleB newObject = (DetalleB) super.clone();
			// Gives the copy its own empty collections and default values. Without this reset, the
			// loops below would add clones into whatever collections the first copy still
			// references.
			newObject.init();

		// Rebuilds the BigInteger from its decimal text, giving an equal value.
		newObject._nroLinDet = new BigInteger(this._nroLinDet.toString());

		// Copy the complex type in this class
		for (int i = 0; i < this._cdgItem.count(); i++) 
			newObject._cdgItem.add((CdgItemB)this._cdgItem.getItem(i).clone());

		// The IndExe flag is copied even when false; in that case the value is n1 anyway, because
		// every path that clears the flag restores n1.
		newObject._indExe = this._indExe;
		newObject._isValidIndExe = _isValidIndExe;

		newObject._nmbItem = this._nmbItem;

		// Optional values are copied only when valid. When the flag is false, the copy keeps the
		// default from init; for example, an unset DscItem stays the empty string.
		if (this._isValidDscItem) newObject._dscItem = this._dscItem;
		newObject._isValidDscItem = this._isValidDscItem;

		// Rebuilding from toString keeps the scale: 1.50 stays 1.50 rather than becoming 1.5.
		if (this._isValidQtyRef) newObject._qtyRef = new BigDecimal(this._qtyRef.toString());
		newObject._isValidQtyRef = this._isValidQtyRef;

		if (this._isValidUnmdRef) newObject._unmdRef = this._unmdRef;
		newObject._isValidUnmdRef = this._isValidUnmdRef;

		if (this._isValidPrcRef) newObject._prcRef = new BigDecimal(this._prcRef.toString());
		newObject._isValidPrcRef = this._isValidPrcRef;

		if (this._isValidQtyItem) newObject._qtyItem = new BigDecimal(this._qtyItem.toString());
		newObject._isValidQtyItem = this._isValidQtyItem;

		// Copy the complex type in this class
		for (int i = 0; i < this._subcantidad.count(); i++) 
			newObject._subcantidad.add((SubcantidadB)this._subcantidad.getItem(i).clone());

		// A valid date is copied with its own clone. Otherwise the copy keeps the fresh date-only
		// object from init.
		if (this._isValidFchElabor) newObject._fchElabor = (com.daltenex.ltxmllib12.DateTime) this._fchElabor.clone();
		newObject._isValidFchElabor  = this._isValidFchElabor;

		if (this._isValidFchVencim) newObject._fchVencim = (com.daltenex.ltxmllib12.DateTime) this._fchVencim.clone();
		newObject._isValidFchVencim  = this._isValidFchVencim;

		if (this._isValidUnmdItem) newObject._unmdItem = this._unmdItem;
		newObject._isValidUnmdItem = this._isValidUnmdItem;

		if (this._isValidPrcItem) newObject._prcItem = new BigDecimal(this._prcItem.toString());
		newObject._isValidPrcItem = this._isValidPrcItem;

		// OtrMnda is cleared first and cloned only when present, so a null source gives a null
		// copy.
		newObject._otrMnda = null;
		if (this._otrMnda != null)
		{
			newObject._otrMnda = (OtrMndaA)this._otrMnda.clone();
		}

		if (this._isValidDescuentoPct) newObject._descuentoPct = new BigDecimal(this._descuentoPct.toString());
		newObject._isValidDescuentoPct = this._isValidDescuentoPct;

		if (this._isValidDescuentoMonto) newObject._descuentoMonto = new BigInteger(this._descuentoMonto.toString());
		newObject._isValidDescuentoMonto = this._isValidDescuentoMonto;

		// Copy the complex type in this class
		for (int i = 0; i < this._subDscto.count(); i++) 
			newObject._subDscto.add((SubDsctoA)this._subDscto.getItem(i).clone());

		if (this._isValidRecargoPct) newObject._recargoPct = new BigDecimal(this._recargoPct.toString());
		newObject._isValidRecargoPct = this._isValidRecargoPct;

		if (this._isValidRecargoMonto) newObject._recargoMonto = new BigInteger(this._recargoMonto.toString());
		newObject._isValidRecargoMonto = this._isValidRecargoMonto;

		// Copy the complex type in this class
		for (int i = 0; i < this._subRecargo.count(); i++) 
			newObject._subRecargo.add((SubRecargoA)this._subRecargo.getItem(i).clone());

		// MontoItem is mandatory, so it is copied without any flag check.
		newObject._montoItem = new BigDecimal(this._montoItem.toString());

		return newObject;
		}
		catch(java.lang.CloneNotSupportedException e)
		{
			// Although the signature declares CloneNotSupportedException, it is caught here, so
			// callers get InternalError instead of a checked exception.
			e.printStackTrace();
			throw new java.lang.InternalError();
		}		
		catch(com.daltenex.ltxmllib12.exceptions.LtException e)
		{
			// LtException from adding cloned items or from child clones is handled the same way,
			// by printing and rethrowing as InternalError.
			e.printStackTrace();
			throw new java.lang.InternalError();
		}
	}

	/**
	 * Same namespace string as getNamespace below and as every ElementInfo entry; change them all
	 * together.
	 */
	@Override
	public String getTargetNamespace() { return "http://www.sii.cl/SiiDte"; }


	/**
	 * No validity check: NroLinDet is mandatory, so this returns the current value, which is zero
	 * before any set.
	 */
	public  BigInteger getNroLinDet() throws LtException {
		
		return _nroLinDet;
		
	}
	public void setNroLinDet( BigInteger value) throws LtException {
		
		// Index 0 is the NroLinDet entry in getClassElementInfo. The check runs before the
		// assignment, so if checkRestriction throws, the old value stays in place.
		_elementInfo[0].checkRestriction(value); // type = BigInteger
		_nroLinDet = value;
		
	}
	/**
	 * Returns the live collection held by this object, not a copy. Items are added or removed
	 * through it, and there is no setter.
	 */
	public  CdgItemBCol getCdgItem() {
		
		return _cdgItem;
		
	}
	/**
	 * Throws while IndExe is absent, so callers should test isValidIndExe first or call setIndExe.
	 */
	public  DetalleB_IndExe getIndExe() throws LtException {
		
		if (_isValidIndExe == false) throw new LtInvalidStateException("The Property IndExe is not valid. Set IndExeValid = true");
		return _indExe;
		
	}
	/**
	 * Unlike the other setters, this runs no checkRestriction. Setting any value, even the default
	 * n1, marks IndExe present.
	 */
	public void setIndExe( DetalleB_IndExe value) throws LtException {
		
		_indExe = value;
		_isValidIndExe = true;
		
	}
	public boolean isValidIndExe() { return _isValidIndExe; };
	/**
	 * Only a change of state does anything. Example: setValidIndExe(true) on an absent IndExe
	 * makes it present with n1, while calling it again with true leaves any value set in between
	 * untouched.
	 */
	public void setValidIndExe(boolean isValidType) throws LtException {
		if (isValidType != _isValidIndExe)
		{
			_indExe = DetalleB_IndExe.n1; // set property to its default value
			_isValidIndExe = isValidType;
		}
	}
	public  String getNmbItem() throws LtException {
		
		return _nmbItem;
		
	}
	/**
	 * Whitespace is handled with the Preserve rule, matching entry 3 in the metadata, before the
	 * check runs, so the stored string is exactly the one that was checked.
	 */
	public void setNmbItem( String value) throws LtException {
		
		value = WhitespaceUtils.preserve(value); // WhiteSpace Rule for this Element is Preserve
		_elementInfo[3].checkRestriction(value); // type = String
		_nmbItem = value;
		
	}
	public  String getDscItem() throws LtException {
		
		if (_isValidDscItem == false) throw new LtInvalidStateException("The Property DscItem is not valid. Set DscItemValid = true");
		return _dscItem;
		
	}
	/**
	 * Index 4 is DscItem. If checkRestriction throws, neither the flag nor the value changes.
	 */
	public void setDscItem( String value) throws LtException {
		
		value = WhitespaceUtils.preserve(value); // WhiteSpace Rule for this Element is Preserve
		_elementInfo[4].checkRestriction(value); // type = String
		_isValidDscItem = true;
		_dscItem = value;
		
	}
	public boolean isValidDscItem() { return _isValidDscItem; };
	/**
	 * Resets through setDscItem(""), which also runs the check and raises the flag; the assignment
	 * after it is what leaves the flag at isValidType. If the empty string fails the check, the
	 * exception propagates and the flag stays as it was.
	 */
	public void setValidDscItem(boolean isValidType) throws LtException {
		if (isValidType != _isValidDscItem)
		{
			setDscItem(""); // set property to its default value
			_isValidDscItem = isValidType;
		}
	}
	public  BigDecimal getQtyRef() throws LtException {
		
		if (_isValidQtyRef == false) throw new LtInvalidStateException("The Property QtyRef is not valid. Set QtyRefValid = true");
		return _qtyRef;
		
	}
	/**
	 * Index 5 is QtyRef, the sixth entry in the metadata array.
	 */
	public void setQtyRef( BigDecimal value) throws LtException {
		
		_elementInfo[5].checkRestriction(value); // type = BigDecimal
		_isValidQtyRef = true;
		_qtyRef = value;
		
	}
	public boolean isValidQtyRef() { return _isValidQtyRef; };
	/**
	 * Example: on a fresh object, setValidQtyRef(true) stores BigDecimal 0 and marks it present
	 * without running checkRestriction, so getQtyRef then returns 0.
	 */
	public void setValidQtyRef(boolean isValidType) throws LtException {
		if (isValidType != _isValidQtyRef)
		{
			_qtyRef = new BigDecimal(0); // set property to its default value
			_isValidQtyRef = isValidType;
		}
	}
	public  String getUnmdRef() throws LtException {
		
		if (_isValidUnmdRef == false) throw new LtInvalidStateException("The Property UnmdRef is not valid. Set UnmdRefValid = true");
		return _unmdRef;
		
	}
	/**
	 * Index 6 is UnmdRef; whitespace handling and checking work the same way as for NmbItem.
	 */
	public void setUnmdRef( String value) throws LtException {
		
		value = WhitespaceUtils.preserve(value); // WhiteSpace Rule for this Element is Preserve
		_elementInfo[6].checkRestriction(value); // type = String
		_isValidUnmdRef = true;
		_unmdRef = value;
		
	}
	public boolean isValidUnmdRef() { return _isValidUnmdRef; };
	/**
	 * Same pattern as setValidDscItem: the reset goes through setUnmdRef(""), and the flag is
	 * assigned last.
	 */
	public void setValidUnmdRef(boolean isValidType) throws LtException {
		if (isValidType != _isValidUnmdRef)
		{
			setUnmdRef(""); // set property to its default value
			_isValidUnmdRef = isValidType;
		}
	}
	public  BigDecimal getPrcRef() throws LtException {
		
		if (_isValidPrcRef == false) throw new LtInvalidStateException("The Property PrcRef is not valid. Set PrcRefValid = true");
		return _prcRef;
		
	}
	/**
	 * Index 7 is PrcRef.
	 */
	public void setPrcRef( BigDecimal value) throws LtException {
		
		_elementInfo[7].checkRestriction(value); // type = BigDecimal
		_isValidPrcRef = true;
		_prcRef = value;
		
	}
	public boolean isValidPrcRef() { return _isValidPrcRef; };
	public void setValidPrcRef(boolean isValidType) throws LtException {
		if (isValidType != _isValidPrcRef)
		{
			_prcRef = new BigDecimal(0); // set property to its default value
			_isValidPrcRef = isValidType;
		}
	}
	public  BigDecimal getQtyItem() throws LtException {
		
		if (_isValidQtyItem == false) throw new LtInvalidStateException("The Property QtyItem is not valid. Set QtyItemValid = true");
		return _qtyItem;
		
	}
	/**
	 * Index 8 is QtyItem; entry 9 is the Subcantidad collection, which has no setter.
	 */
	public void setQtyItem( BigDecimal value) throws LtException {
		
		_elementInfo[8].checkRestriction(value); // type = BigDecimal
		_isValidQtyItem = true;
		_qtyItem = value;
		
	}
	public boolean isValidQtyItem() { return _isValidQtyItem; };
	public void setValidQtyItem(boolean isValidType) throws LtException {
		if (isValidType != _isValidQtyItem)
		{
			_qtyItem = new BigDecimal(0); // set property to its default value
			_isValidQtyItem = isValidType;
		}
	}
	/**
	 * Live collection, filled in place; clone copies its items one by one.
	 */
	public  SubcantidadBCol getSubcantidad() {
		
		return _subcantidad;
		
	}
	public  DateTime getFchElabor() throws LtException {
		
		if (_isValidFchElabor == false) throw new LtInvalidStateException("The Property FchElabor is not valid. Set FchElaborValid = true");
		return _fchElabor;
		
	}
	/**
	 * Index 10 is FchElabor. The value is written into the held DateTime using the held object's
	 * type, rather than storing the caller's reference.
	 */
	public void setFchElabor( DateTime value) throws LtException {
		
		_elementInfo[10].checkRestriction(value); // type = DateTime
		_isValidFchElabor = true;
		_fchElabor.setDateTime(value, _fchElabor.getType());
		
	}
	public boolean isValidFchElabor() { return _isValidFchElabor; };
	/**
	 * Changing the flag either way replaces the held object with a new date-only DateTime,
	 * discarding the previous date.
	 */
	public void setValidFchElabor(boolean isValidType) throws LtException {
		if (isValidType != _isValidFchElabor)
		{
			_fchElabor = new DateTime(DateTimeType.date); // set property to its default value
			_isValidFchElabor = isValidType;
		}
	}
	public  DateTime getFchVencim() throws LtException {
		
		if (_isValidFchVencim == false) throw new LtInvalidStateException("The Property FchVencim is not valid. Set FchVencimValid = true");
		return _fchVencim;
		
	}
	/**
	 * Index 11 is FchVencim; it is written into the held object the same way as FchElabor.
	 */
	public void setFchVencim( DateTime value) throws LtException {
		
		_elementInfo[11].checkRestriction(value); // type = DateTime
		_isValidFchVencim = true;
		_fchVencim.setDateTime(value, _fchVencim.getType());
		
	}
	public boolean isValidFchVencim() { return _isValidFchVencim; };
	public void setValidFchVencim(boolean isValidType) throws LtException {
		if (isValidType != _isValidFchVencim)
		{
			_fchVencim = new DateTime(DateTimeType.date); // set property to its default value
			_isValidFchVencim = isValidType;
		}
	}
	public  String getUnmdItem() throws LtException {
		
		if (_isValidUnmdItem == false) throw new LtInvalidStateException("The Property UnmdItem is not valid. Set UnmdItemValid = true");
		return _unmdItem;
		
	}
	/**
	 * Index 12 is UnmdItem.
	 */
	public void setUnmdItem( String value) throws LtException {
		
		value = WhitespaceUtils.preserve(value); // WhiteSpace Rule for this Element is Preserve
		_elementInfo[12].checkRestriction(value); // type = String
		_isValidUnmdItem = true;
		_unmdItem = value;
		
	}
	public boolean isValidUnmdItem() { return _isValidUnmdItem; };
	/**
	 * Reset goes through setUnmdItem(""), so the empty string passes the same check, and the final
	 * flag is set afterwards.
	 */
	public void setValidUnmdItem(boolean isValidType) throws LtException {
		if (isValidType != _isValidUnmdItem)
		{
			setUnmdItem(""); // set property to its default value
			_isValidUnmdItem = isValidType;
		}
	}
	public  BigDecimal getPrcItem() throws LtException {
		
		if (_isValidPrcItem == false) throw new LtInvalidStateException("The Property PrcItem is not valid. Set PrcItemValid = true");
		return _prcItem;
		
	}
	/**
	 * Index 13 is PrcItem; entry 14 is OtrMnda, which has no restriction check.
	 */
	public void setPrcItem( BigDecimal value) throws LtException {
		
		_elementInfo[13].checkRestriction(value); // type = BigDecimal
		_isValidPrcItem = true;
		_prcItem = value;
		
	}
	public boolean isValidPrcItem() { return _isValidPrcItem; };
	public void setValidPrcItem(boolean isValidType) throws LtException {
		if (isValidType != _isValidPrcItem)
		{
			_prcItem = new BigDecimal(0); // set property to its default value
			_isValidPrcItem = isValidType;
		}
	}
	/**
	 * Returns null when OtrMnda is absent, because there is no flag to test.
	 */
	public  OtrMndaA getOtrMnda() {
		
		return _otrMnda;
		
	}
	/**
	 * Null clears the child. A non-null value has its base object's element name set to OtrMnda,
	 * so the child carries that name whatever it had before; the object itself is stored, not
	 * cloned.
	 */
	public void setOtrMnda( OtrMndaA value) throws LtException {
		
		if (value == null) 
		{ 
			_otrMnda = null; 
		} 
		else 
		{
			setElementName(value.getBase(), "OtrMnda"); // set element name
			_otrMnda = value; 
		}
		
	}
	public  BigDecimal getDescuentoPct() throws LtException {
		
		if (_isValidDescuentoPct == false) throw new LtInvalidStateException("The Property DescuentoPct is not valid. Set DescuentoPctValid = true");
		return _descuentoPct;
		
	}
	/**
	 * Index 15 is DescuentoPct.
	 */
	public void setDescuentoPct( BigDecimal value) throws LtException {
		
		_elementInfo[15].checkRestriction(value); // type = BigDecimal
		_isValidDescuentoPct = true;
		_descuentoPct = value;
		
	}
	public boolean isValidDescuentoPct() { return _isValidDescuentoPct; };
	public void setValidDescuentoPct(boolean isValidType) throws LtException {
		if (isValidType != _isValidDescuentoPct)
		{
			_descuentoPct = new BigDecimal(0); // set property to its default value
			_isValidDescuentoPct = isValidType;
		}
	}
	public  BigInteger getDescuentoMonto() throws LtException {
		
		if (_isValidDescuentoMonto == false) throw new LtInvalidStateException("The Property DescuentoMonto is not valid. Set DescuentoMontoValid = true");
		return _descuentoMonto;
		
	}
	/**
	 * Index 16 is DescuentoMonto; entry 17 is the SubDscto collection.
	 */
	public void setDescuentoMonto( BigInteger value) throws LtException {
		
		_elementInfo[16].checkRestriction(value); // type = BigInteger
		_isValidDescuentoMonto = true;
		_descuentoMonto = value;
		
	}
	public boolean isValidDescuentoMonto() { return _isValidDescuentoMonto; };
	public void setValidDescuentoMonto(boolean isValidType) throws LtException {
		if (isValidType != _isValidDescuentoMonto)
		{
			_descuentoMonto = BigInteger.ZERO; // set property to its default value
			_isValidDescuentoMonto = isValidType;
		}
	}
	public  SubDsctoACol getSubDscto() {
		
		return _subDscto;
		
	}
	public  BigDecimal getRecargoPct() throws LtException {
		
		if (_isValidRecargoPct == false) throw new LtInvalidStateException("The Property RecargoPct is not valid. Set RecargoPctValid = true");
		return _recargoPct;
		
	}
	/**
	 * Index 18 is RecargoPct.
	 */
	public void setRecargoPct( BigDecimal value) throws LtException {
		
		_elementInfo[18].checkRestriction(value); // type = BigDecimal
		_isValidRecargoPct = true;
		_recargoPct = value;
		
	}
	public boolean isValidRecargoPct() { return _isValidRecargoPct; };
	public void setValidRecargoPct(boolean isValidType) throws LtException {
		if (isValidType != _isValidRecargoPct)
		{
			_recargoPct = new BigDecimal(0); // set property to its default value
			_isValidRecargoPct = isValidType;
		}
	}
	public  BigInteger getRecargoMonto() throws LtException {
		
		if (_isValidRecargoMonto == false) throw new LtInvalidStateException("The Property RecargoMonto is not valid. Set RecargoMontoValid = true");
		return _recargoMonto;
		
	}
	/**
	 * Index 19 is RecargoMonto; entry 20 is the SubRecargo collection.
	 */
	public void setRecargoMonto( BigInteger value) throws LtException {
		
		_elementInfo[19].checkRestriction(value); // type = BigInteger
		_isValidRecargoMonto = true;
		_recargoMonto = value;
		
	}
	public boolean isValidRecargoMonto() { return _isValidRecargoMonto; };
	public void setValidRecargoMonto(boolean isValidType) throws LtException {
		if (isValidType != _isValidRecargoMonto)
		{
			_recargoMonto = BigInteger.ZERO; // set property to its default value
			_isValidRecargoMonto = isValidType;
		}
	}
	public  SubRecargoACol getSubRecargo() {
		
		return _subRecargo;
		
	}
	/**
	 * Mandatory value with no flag; it reads as zero until setMontoItem runs.
	 */
	public  BigDecimal getMontoItem() throws LtException {
		
		return _montoItem;
		
	}
	/**
	 * Index 21 is MontoItem, the last entry in the metadata array.
	 */
	public void setMontoItem( BigDecimal value) throws LtException {
		
		_elementInfo[21].checkRestriction(value); // type = BigDecimal
		_montoItem = value;
		
	}
	
	
	
	
	
	
	
	@Override
	public String getNamespace()
	{
		// Must match getTargetNamespace and the namespace passed to each ElementInfo and
		// collection.
		return "http://www.sii.cl/SiiDte";
	}
	
	@Override
	public XmlObjectBase getBase()
	{
		// The object is its own base. setOtrMnda calls getBase on its child to rename it.
		return this;
	}

	/**
	 * Empty handler: events reaching this object change nothing and never throw.
	 */
	@Override
	protected void onEvent(XmlObjectBase msgSource, int msgType, Object data) throws LtInvalidStateException		
	{
		
	}

	// The following static fields contain meta-data about the class
	private static ParentElementInfo _parentElementInfo = null;
	/**
	 * The metadata is static, so it is built once per class and shared by all DetalleB objects.
	 * volatile makes a thread that sees a non-null reference also see the finished array.
	 */
	private static volatile ElementInfo[] _elementInfo = null;
	/**
	 * Stays an empty array after the first build, since no attributes are declared.
	 */
	private static AttributeInfo[] _attributeInfo = null;

	/**
	 * Built on first call and cached. It describes Detalle itself as a sequence element in the
	 * document namespace.
	 */
	@Override
	protected ParentElementInfo getClassInfo() throws Exception
	{
		//
		// Obtain parent element info for this class
		//
		if (_parentElementInfo == null)
			_parentElementInfo  = new ParentElementInfo(
				XmlElementGroupType.Sequence, 
				XmlElementType.Element, 
				"Detalle", 
				"http://www.sii.cl/SiiDte", 
				true, 
			false, 
				null, // No default value 
				null, // No fixed value 
				ConversionType.type_None, 
				null, // the enumeration type
				false);
		return _parentElementInfo;
	};

	@Override
	protected ElementInfo[] getClassElementInfo() throws Exception
	{	
		// Built on first call, one entry per child in element order. Positions matter: setters use
		// fixed indices, from 0 for NroLinDet through 21 for MontoItem, so inserting or reordering
		// entries shifts every later index and must be matched in those setters. Mandatory entries
		// pass null as their validity getter, optional ones pass their isValid method. Methods and
		// classes are found by name strings, so renaming any of them means changing the strings
		// here.
		if (_elementInfo == null)
			_elementInfo = new ElementInfo[] { 
			new ElementInfoSeqPrimMnd("NroLinDet", "http://www.sii.cl/SiiDte", 
				this.findGetterMethod("TelraNia.SiiDte.DetalleB", "getNroLinDet"), 
				this.findSetterMethod("TelraNia.SiiDte.DetalleB", "setNroLinDet", "java.math.BigInteger"), 
				null, // isValid Getter method 
				null, // no fixed value 
				ConversionType.type_Integer, 
				null, // the enumerated type 
				WhitespaceRule.Collapse, 
				new PrimitiveRestrictions("", "-1", "-1", "1", "99", "", "", "-1") ), 
		new ElementInfoSeqClsCol("CdgItem", "http://www.sii.cl/SiiDte", 
				this.findGetterMethod("TelraNia.SiiDte.DetalleB", "getCdgItem"),
				XmlElementType.Element), 
		new ElementInfoSeqEnumOpt("IndExe", "http://www.sii.cl/SiiDte", 
				this.findGetterMethod("TelraNia.SiiDte.DetalleB", "getIndExe"), 
				this.findSetterMethod("TelraNia.SiiDte.DetalleB", "setIndExe", "TelraNia.SiiDte.DetalleB_IndExe"), 
				this.findGetterMethod("TelraNia.SiiDte.DetalleB", "isValidIndExe"), 
				null, // no fixed value 
				null, // no default value 
				getEnumFromString("TelraNia.SiiDte.DetalleB_IndExe") ), 
		new ElementInfoSeqPrimMnd("NmbItem", "http://www.sii.cl/SiiDte", 
				this.findGetterMethod("TelraNia.SiiDte.DetalleB", "getNmbItem"), 
				this.findSetterMethod("TelraNia.SiiDte.DetalleB", "setNmbItem", "java.lang.String"), 
				null, // isValid Getter method 
				null, // no fixed value 
				ConversionType.type_String, 
				null, // the enumerated type 
				WhitespaceRule.Preserve, 
				new PrimitiveRestrictions("", "-1", "80", "", "", "", "", "-1") ), 
		new ElementInfoSeqPrimOpt("DscItem", "http://www.sii.cl/SiiDte", 
				this.findGetterMethod("TelraNia.SiiDte.DetalleB", "getDscItem"), 
				this.findSetterMethod("TelraNia.SiiDte.DetalleB", "setDscItem", "java.lang.String"), 
				this.findGetterMethod("TelraNia.SiiDte.DetalleB", "isValidDscItem"), 
				null, // no fixed value 
				null, // no default value 
				ConversionType.type_String, 
				null, // the enumerated type 
				WhitespaceRule.Preserve, 
				new PrimitiveRestrictions("", "-1", "1000", "", "", "", "", "-1") ), 
		new ElementInfoSeqPrimOpt("QtyRef", "http://www.sii.cl/SiiDte", 
				this.findGetterMethod("TelraNia.SiiDte.DetalleB", "getQtyRef"), 
				this.findSetterMethod("TelraNia.SiiDte.DetalleB", "setQtyRef", "java.math.BigDecimal"), 
				this.findGetterMethod("TelraNia.SiiDte.DetalleB", "isValidQtyRef"), 
				null, // no fixed value 
				null, // no default value 
				ConversionType.type_Decimal, 
				null, // the enumerated type 
				WhitespaceRule.Collapse, 
				new PrimitiveRestrictions("", "-1", "-1", "0.000001", "999999999999.999999", "", "", "-1") ), 
		new ElementInfoSeqPrimOpt("UnmdRef", "http://www.sii.cl/SiiDte", 
				this.findGetterMethod("TelraNia.SiiDte.DetalleB", "getUnmdRef"), 
				this.findSetterMethod("TelraNia.SiiDte.DetalleB", "setUnmdRef", "java.lang.String"), 
				this.findGetterMethod("TelraNia.SiiDte.DetalleB", "isValidUnmdRef"), 
				null, // no fixed value 
				null, // no default value 
				ConversionType.type_String, 
				null, // the enumerated type 
				WhitespaceRule.Preserve, 
				new PrimitiveRestrictions("", "-1", "4", "", "", "", "", "-1") ), 
		new ElementInfoSeqPrimOpt("PrcRef", "http://www.sii.cl/SiiDte", 
				this.findGetterMethod("TelraNia.SiiDte.DetalleB", "getPrcRef"), 
				this.findSetterMethod("TelraNia.SiiDte.DetalleB", "setPrcRef", "java.math.BigDecimal"), 
				this.findGetterMethod("TelraNia.SiiDte.DetalleB", "isValidPrcRef"), 
				null, // no fixed value 
				null, // no default value 
				ConversionType.type_Decimal, 
				null, // the enumerated type 
				WhitespaceRule.Collapse, 
				new PrimitiveRestrictions("", "-1", "-1", "0.000001", "999999999999.999999", "", "", "-1") ), 
		new ElementInfoSeqPrimOpt("QtyItem", "http://www.sii.cl/SiiDte", 
				this.findGetterMethod("TelraNia.SiiDte.DetalleB", "getQtyItem"), 
				this.findSetterMethod("TelraNia.SiiDte.DetalleB", "setQtyItem", "java.math.BigDecimal"), 
				this.findGetterMethod("TelraNia.SiiDte.DetalleB", "isValidQtyItem"), 
				null, // no fixed value 
				null, // no default value 
				ConversionType.type_Decimal, 
				null, // the enumerated type 
				WhitespaceRule.Collapse, 
				new PrimitiveRestrictions("", "-1", "-1", "0.000001", "999999999999.999999", "", "", "-1") ), 
		new ElementInfoSeqClsCol("Subcantidad", "http://www.sii.cl/SiiDte", 
				this.findGetterMethod("TelraNia.SiiDte.DetalleB", "getSubcantidad"),
				XmlElementType.Element), 
		new ElementInfoSeqPrimOpt("FchElabor", "http://www.sii.cl/SiiDte", 
				this.findGetterMethod("TelraNia.SiiDte.DetalleB", "getFchElabor"), 
				this.findSetterMethod("TelraNia.SiiDte.DetalleB", "setFchElabor", "com.daltenex.ltxmllib12.DateTime"), 
				this.findGetterMethod("TelraNia.SiiDte.DetalleB", "isValidFchElabor"), 
				null, // no fixed value 
				null, // no default value 
				ConversionType.type_Date, 
				null, // the enumerated type 
				WhitespaceRule.Collapse, 
				new PrimitiveRestrictions("", "-1", "-1", "2000-01-01", "2050-12-31", "", "", "-1") ), 
		new ElementInfoSeqPrimOpt("FchVencim", "http://www.sii.cl/SiiDte", 
				this.findGetterMethod("TelraNia.SiiDte.DetalleB", "getFchVencim"), 
				this.findSetterMethod("TelraNia.SiiDte.DetalleB", "setFchVencim", "com.daltenex.ltxmllib12.DateTime"), 
				this.findGetterMethod("TelraNia.SiiDte.DetalleB", "isValidFchVencim"), 
				null, // no fixed value 
				null, // no default value 
				ConversionType.type_Date, 
				null, // the enumerated type 
				WhitespaceRule.Collapse, 
				new PrimitiveRestrictions("", "-1", "-1", "2000-01-01", "2050-12-31", "", "", "-1") ), 
		new ElementInfoSeqPrimOpt("UnmdItem", "http://www.sii.cl/SiiDte", 
				this.findGetterMethod("TelraNia.SiiDte.DetalleB", "getUnmdItem"), 
				this.findSetterMethod("TelraNia.SiiDte.DetalleB", "setUnmdItem", "java.lang.String"), 
				this.findGetterMethod("TelraNia.SiiDte.DetalleB", "isValidUnmdItem"), 
				null, // no fixed value 
				null, // no default value 
				ConversionType.type_String, 
				null, // the enumerated type 
				WhitespaceRule.Preserve, 
				new PrimitiveRestrictions("", "-1", "4", "", "", "", "", "-1") ), 
		new ElementInfoSeqPrimOpt("PrcItem", "http://www.sii.cl/SiiDte", 
				this.findGetterMethod("TelraNia.SiiDte.DetalleB", "getPrcItem"), 
				this.findSetterMethod("TelraNia.SiiDte.DetalleB", "setPrcItem", "java.math.BigDecimal"), 
				this.findGetterMethod("TelraNia.SiiDte.DetalleB", "isValidPrcItem"), 
				null, // no fixed value 
				null, // no default value 
				ConversionType.type_Decimal, 
				null, // the enumerated type 
				WhitespaceRule.Collapse, 
				new PrimitiveRestrictions("", "-1", "-1", "0.000001", "999999999999.999999", "", "", "-1") ), 
		new ElementInfoSeqClsOpt("OtrMnda", "http://www.sii.cl/SiiDte",
			this.findGetterMethod("TelraNia.SiiDte.DetalleB", "getOtrMnda"), 
			this.findSetterMethod("TelraNia.SiiDte.DetalleB", "setOtrMnda", "TelraNia.SiiDte.OtrMndaA"),		 
			XmlElementType.Element, 
			Class.forName("TelraNia.SiiDte.OtrMndaA") ), 
		new ElementInfoSeqPrimOpt("DescuentoPct", "http://www.sii.cl/SiiDte", 
				this.findGetterMethod("TelraNia.SiiDte.DetalleB", "getDescuentoPct"), 
				this.findSetterMethod("TelraNia.SiiDte.DetalleB", "setDescuentoPct", "java.math.BigDecimal"), 
				this.findGetterMethod("TelraNia.SiiDte.DetalleB", "isValidDescuentoPct"), 
				null, // no fixed value 
				null, // no default value 
				ConversionType.type_Decimal, 
				null, // the enumerated type 
				WhitespaceRule.Collapse, 
				new PrimitiveRestrictions("", "-1", "-1", "0.01", "999.99", "", "", "-1") ), 
		new ElementInfoSeqPrimOpt("DescuentoMonto", "http://www.sii.cl/SiiDte", 
				this.findGetterMethod("TelraNia.SiiDte.DetalleB", "getDescuentoMonto"), 
				this.findSetterMethod("TelraNia.SiiDte.DetalleB", "setDescuentoMonto", "java.math.BigInteger"), 
				this.findGetterMethod("TelraNia.SiiDte.DetalleB", "isValidDescuentoMonto"), 
				null, // no fixed value 
				null, // no default value 
				ConversionType.type_Integer, 
				null, // the enumerated type 
				WhitespaceRule.Collapse, 
				new PrimitiveRestrictions("", "-1", "-1", "1", "", "", "", "-1") ), 
		new ElementInfoSeqClsCol("SubDscto", "http://www.sii.cl/SiiDte", 
				this.findGetterMethod("TelraNia.SiiDte.DetalleB", "getSubDscto"),
				XmlElementType.Element), 
		new ElementInfoSeqPrimOpt("RecargoPct", "http://www.sii.cl/SiiDte", 
				this.findGetterMethod("TelraNia.SiiDte.DetalleB", "getRecargoPct"), 
				this.findSetterMethod("TelraNia.SiiDte.DetalleB", "setRecargoPct", "java.math.BigDecimal"), 
				this.findGetterMethod("TelraNia.SiiDte.DetalleB", "isValidRecargoPct"), 
				null, // no fixed value 
				null, // no default value 
				ConversionType.type_Decimal, 
				null, // the enumerated type 
				WhitespaceRule.Collapse, 
				new PrimitiveRestrictions("", "-1", "-1", "0.01", "999.99", "", "", "-1") ), 
		new ElementInfoSeqPrimOpt("RecargoMonto", "http://www.sii.cl/SiiDte", 
				this.findGetterMethod("TelraNia.SiiDte.DetalleB", "getRecargoMonto"), 
				this.findSetterMethod("TelraNia.SiiDte.DetalleB", "setRecargoMonto", "java.math.BigInteger"), 
				this.findGetterMethod("TelraNia.SiiDte.DetalleB", "isValidRecargoMonto"), 
				null, // no fixed value 
				null, // no default value 
				ConversionType.type_Integer, 
				null, // the enumerated type 
				WhitespaceRule.Collapse, 
				new PrimitiveRestrictions("", "-1", "-1", "1", "", "", "", "-1") ), 
		new ElementInfoSeqClsCol("SubRecargo", "http://www.sii.cl/SiiDte", 
				this.findGetterMethod("TelraNia.SiiDte.DetalleB", "getSubRecargo"),
				XmlElementType.Element), 
		new ElementInfoSeqPrimMnd("MontoItem", "http://www.sii.cl/SiiDte", 
				this.findGetterMethod("TelraNia.SiiDte.DetalleB", "getMontoItem"), 
				this.findSetterMethod("TelraNia.SiiDte.DetalleB", "setMontoItem", "java.math.BigDecimal"), 
				null, // isValid Getter method 
				null, // no fixed value 
				ConversionType.type_Decimal, 
				null, // the enumerated type 
				WhitespaceRule.Collapse, 
				new PrimitiveRestrictions("", "-1", "-1", "0.0000", "99999999999999.9999", "", "", "-1") ), 
						}; // end init of _elementInfo
		// Every setter's checkRestriction call reads from this array.
		return _elementInfo;
	}

	@Override
	protected AttributeInfo[] getClassAttributeInfo() throws Exception
	{	
		// No attributes are declared, so the cached array has zero entries.
		if (_attributeInfo == null)
			_attributeInfo = new AttributeInfo[] {
	}; // end list of attributes

		return _attributeInfo;
	}	
	
}
