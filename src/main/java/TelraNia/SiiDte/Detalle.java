/*
 * Holds one line-item element of an XML document as a data-binding object built on
 * XmlGeneratedClass. It has a line number, an item name and an amount that are always present,
 * optional values each guarded by a validity flag, optional child objects that are null when
 * absent, and collections of repeated children. Construction runs init, which sets every field to
 * a default and builds the shared static element metadata, so the setters can check each new value
 * against the entry at a fixed index of that metadata. clone builds a fresh object through init
 * and copies only the optional values whose flags are set.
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
import com.daltenex.ltxmllib12.data.ElementInfoSeqEnumCol;
import com.daltenex.ltxmllib12.data.ElementInfoSeqEnumOpt;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

import java.math.BigDecimal;
import java.math.BigInteger;

public class Detalle extends XmlGeneratedClass
{

	/**
	 * Mandatory line number, with no flag; init stores zero straight into the field, so the
	 * default never passes through setNroLinDet's restriction check.
	 */
	protected BigInteger _nroLinDet;
	/**
	 * Repeated child elements; created in init and exposed only through getCdgItem, so callers add
	 * or remove items on the returned collection rather than replacing it.
	 */
	protected CdgItemCol _cdgItem;
	protected Detalle_IndExe _indExe;
	/**
	 * Each _isValidX flag tells whether the value next to it is present; the matching getter
	 * throws while the flag is false, and the value itself is only a default then.
	 */
	protected boolean _isValidIndExe;
	/**
	 * Optional child object; null means the element is absent, and there is no separate flag for
	 * it.
	 */
	protected Retenedor _retenedor;
	/**
	 * Mandatory name, so it has no flag and reads as the empty default until set.
	 */
	protected String _nmbItem;
	protected boolean _isValidDscItem;
	protected String _dscItem;
	protected boolean _isValidQtyRef;
	protected BigDecimal _qtyRef;
	protected boolean _isValidUnmdRef;
	protected String _unmdRef;
	protected boolean _isValidPrcRef;
	protected BigDecimal _prcRef;
	protected boolean _isValidQtyItem;
	protected BigDecimal _qtyItem;
	protected SubcantidadCol _subcantidad;
	protected boolean _isValidFchElabor;
	protected DateTime _fchElabor;
	protected boolean _isValidFchVencim;
	protected DateTime _fchVencim;
	protected boolean _isValidUnmdItem;
	protected String _unmdItem;
	protected boolean _isValidPrcItem;
	protected BigDecimal _prcItem;
	protected OtrMnda _otrMnda;
	protected boolean _isValidDescuentoPct;
	protected BigDecimal _descuentoPct;
	protected boolean _isValidDescuentoMonto;
	protected BigInteger _descuentoMonto;
	protected SubDsctoCol _subDscto;
	protected boolean _isValidRecargoPct;
	protected BigDecimal _recargoPct;
	protected boolean _isValidRecargoMonto;
	protected BigInteger _recargoMonto;
	protected SubRecargoCol _subRecargo;
	protected ImpAdicDTETypeCol _codImpAdic;
	/**
	 * Mandatory amount, with no flag, like the line number and the name.
	 */
	protected BigInteger _montoItem;

	/**
	 * Uses the default element name; init then gives the object all optional flags false, null
	 * child objects and empty collections.
	 */
	public Detalle()
	{
		super();
		setElementName("Detalle");
		init();

	}

	/**
	 * Lets the same structure be written under another element name; getClassInfo still reports
	 * the name Detalle in the shared class metadata.
	 */
	public Detalle(String elementName)
	{
		super();
		setElementName(elementName);
		init();
	}

	protected void init()
	{
		try
		{

			// Sets the static indicator in Registration to zero on every init, including the one
			// run by clone.
			Registration.iRegistrationIndicator = 0;

			// Defaults are assigned straight to the fields, bypassing the setters and their
			// restriction checks.
			_nroLinDet = BigInteger.ZERO;
			// Each collection is given its element name and the target namespace, along with two
			// numeric arguments.
			_cdgItem = new CdgItemCol("CdgItem", "http://www.sii.cl/SiiDte", 0, 5);
			// IndExe gets n1 as a placeholder; because the flag below is false, getIndExe still
			// throws.
			_indExe = Detalle_IndExe.n1;
			_isValidIndExe = false;
			_retenedor = null;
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
			_subcantidad = new SubcantidadCol("Subcantidad", "http://www.sii.cl/SiiDte", 0, 5);
			// Dates start empty with the date type; setFchElabor later copies into this object and
			// keeps that type.
			_fchElabor = new DateTime(DateTimeType.date);
			_isValidFchElabor = false;
			_fchVencim = new DateTime(DateTimeType.date);
			_isValidFchVencim = false;
			_unmdItem = "";
			_isValidUnmdItem = false;
			_prcItem = new BigDecimal(0);
			_isValidPrcItem = false;
			_otrMnda = null;
			_descuentoPct = new BigDecimal(0);
			_isValidDescuentoPct = false;
			_descuentoMonto = BigInteger.ZERO;
			_isValidDescuentoMonto = false;
			_subDscto = new SubDsctoCol("SubDscto", "http://www.sii.cl/SiiDte", 0, 5);
			_recargoPct = new BigDecimal(0);
			_isValidRecargoPct = false;
			_recargoMonto = BigInteger.ZERO;
			_isValidRecargoMonto = false;
			_subRecargo = new SubRecargoCol("SubRecargo", "http://www.sii.cl/SiiDte", 0, 5);
			_codImpAdic = new ImpAdicDTETypeCol("CodImpAdic", "http://www.sii.cl/SiiDte", 0, 2);
			_montoItem = BigInteger.ZERO;

			// Calling both metadata getters here builds the static tables on the first
			// construction, so _elementInfo is non-null before any setter indexes into it.
			this.getClassAttributeInfo();
			this.getClassElementInfo();

		}
		catch (LtException ex)
		{
			// Any failure, including one while building the metadata, is printed and turned into
			// InternalError, so a constructor never returns a partly initialized object.
			ex.printStackTrace();
			throw new InternalError();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new InternalError();
		}
	}

	//cloning methods
	public Object clone() throws CloneNotSupportedException
	{

		try
		{

			// super.clone copies field references, so on its own the copy would share collections
			// and dates with this object; init right after gives it new, empty collections and
			// default values.
			Detalle newObject = (Detalle)super.clone();
			newObject.init();

			// Mandatory numbers are copied unconditionally through their decimal string.
			newObject._nroLinDet = new BigInteger(_nroLinDet.toString());
			// Items are cloned one by one, so changing a CdgItem in the copy does not reach the
			// original.
			for(int i = 0; i < _cdgItem.count(); i++)
			{
				newObject._cdgItem.add((CdgItem)_cdgItem.getItem(i).clone());
			}
			newObject._indExe = _indExe;
			newObject._isValidIndExe = _isValidIndExe;
			// Starts as null and clones the child only if this object has one.
			newObject._retenedor = null;
			if(_retenedor != null)
			{
				newObject._retenedor = (Retenedor)_retenedor.clone();
			}
			newObject._nmbItem = _nmbItem;
			// Optional values are copied only when their flag is set. Otherwise the clone keeps
			// what init gave it, for example an empty DscItem with its flag false.
			if(_isValidDscItem) newObject._dscItem = _dscItem;
			newObject._isValidDscItem = _isValidDscItem;
			if(_isValidQtyRef) newObject._qtyRef = new BigDecimal(_qtyRef.toString());
			newObject._isValidQtyRef = _isValidQtyRef;
			if(_isValidUnmdRef) newObject._unmdRef = _unmdRef;
			newObject._isValidUnmdRef = _isValidUnmdRef;
			if(_isValidPrcRef) newObject._prcRef = new BigDecimal(_prcRef.toString());
			newObject._isValidPrcRef = _isValidPrcRef;
			if(_isValidQtyItem) newObject._qtyItem = new BigDecimal(_qtyItem.toString());
			newObject._isValidQtyItem = _isValidQtyItem;
			for(int i = 0; i < _subcantidad.count(); i++)
			{
				newObject._subcantidad.add((Subcantidad)_subcantidad.getItem(i).clone());
			}
			// Dates are cloned rather than shared, because setFchElabor changes the held DateTime
			// in place.
			if(_isValidFchElabor) newObject._fchElabor = (DateTime)_fchElabor.clone();
			newObject._isValidFchElabor = _isValidFchElabor;
			if(_isValidFchVencim) newObject._fchVencim = (DateTime)_fchVencim.clone();
			newObject._isValidFchVencim = _isValidFchVencim;
			if(_isValidUnmdItem) newObject._unmdItem = _unmdItem;
			newObject._isValidUnmdItem = _isValidUnmdItem;
			if(_isValidPrcItem) newObject._prcItem = new BigDecimal(_prcItem.toString());
			newObject._isValidPrcItem = _isValidPrcItem;
			newObject._otrMnda = null;
			if(_otrMnda != null)
			{
				newObject._otrMnda = (OtrMnda)_otrMnda.clone();
			}
			if(_isValidDescuentoPct) newObject._descuentoPct = new BigDecimal(_descuentoPct.toString());
			newObject._isValidDescuentoPct = _isValidDescuentoPct;
			if(_isValidDescuentoMonto) newObject._descuentoMonto = new BigInteger(_descuentoMonto.toString());
			newObject._isValidDescuentoMonto = _isValidDescuentoMonto;
			for(int i = 0; i < _subDscto.count(); i++)
			{
				newObject._subDscto.add((SubDscto)_subDscto.getItem(i).clone());
			}
			if(_isValidRecargoPct) newObject._recargoPct = new BigDecimal(_recargoPct.toString());
			newObject._isValidRecargoPct = _isValidRecargoPct;
			if(_isValidRecargoMonto) newObject._recargoMonto = new BigInteger(_recargoMonto.toString());
			newObject._isValidRecargoMonto = _isValidRecargoMonto;
			for(int i = 0; i < _subRecargo.count(); i++)
			{
				newObject._subRecargo.add((SubRecargo)_subRecargo.getItem(i).clone());
			}
			// Unlike the other collections, the CodImpAdic items are added to the copy as they
			// are, without clone.
			for(int i = 0; i < _codImpAdic.count(); i++)
			{
				newObject._codImpAdic.add(_codImpAdic.getItem(i));
			}
			newObject._montoItem = new BigInteger(_montoItem.toString());
			return newObject;
		}
		catch (CloneNotSupportedException ex)
		{
			// Both failures become InternalError, so callers never see the declared
			// CloneNotSupportedException from this body.
			ex.printStackTrace();
			throw new InternalError();
		}
		catch (LtException ex)
		{
			ex.printStackTrace();
			throw new InternalError();
		}
	}

	/**
	 * The same string as getNamespace, and the one given to every collection and metadata entry.
	 */
	public String getTargetNamespace()
	{
		return "http://www.sii.cl/SiiDte";
	}

	public BigInteger getNroLinDet() throws LtException
	{
		return _nroLinDet;
	}

	public void setNroLinDet(BigInteger value) throws LtException
	{
		// Index 0 is the NroLinDet entry of getClassElementInfo. The check runs before the
		// assignment, so if it throws the old value stays in place; the setters below that check
		// restrictions keep this order with their own index.
		_elementInfo[0].checkRestriction(value);
		_nroLinDet = value;
	}

	/**
	 * There is no setter: the collection belongs to this object and is changed through the
	 * returned reference.
	 */
	public CdgItemCol getCdgItem()
	{
		return _cdgItem;
	}

	public Detalle_IndExe getIndExe() throws LtException
	{
		// Reading an optional value whose flag is false throws instead of returning the default.
		if (!_isValidIndExe) throw new LtInvalidStateException("The Property IndExe is not valid. Set IndExeValid = true");
		return _indExe;
	}

	public void setIndExe(Detalle_IndExe value) throws LtException
	{
		// No restriction check is made here; any value passed is stored and marks the property
		// valid.
		_indExe = value;
		_isValidIndExe = true;

	}

	public boolean isValidIndExe()
	{
		return _isValidIndExe;
	}

	public void setValidIndExe(boolean value) throws LtException
	{
		// Only a real change of flag does anything. For example, setValidIndExe(true) on a fresh
		// object makes getIndExe return n1, while a second call with true keeps whatever setIndExe
		// stored.
		if (value != _isValidIndExe)
		{
			_indExe = Detalle_IndExe.n1;
			_isValidIndExe = value;
		}
	}

	public Retenedor getRetenedor()
	{
		return _retenedor;
	}

	public void setRetenedor(Retenedor value) throws LtException
	{
		// Passing null removes the optional child.
		if (value == null)
		{
			_retenedor = null;
		}
		else
		{
			// The child's base object is passed to setElementName with the name Retenedor before
			// the child is stored, matching the Retenedor metadata entry.
			this.setElementName(value.getBase(), "Retenedor");
			_retenedor = value;
		}
	}

	public String getNmbItem() throws LtException
	{
		return _nmbItem;
	}

	public void setNmbItem(String value) throws LtException
	{
		// The preserve rule here matches the Preserve rule on the NmbItem metadata entry; the
		// restriction at index 4 is then checked on the processed text.
		value = WhitespaceUtils.preserve(value);
		_elementInfo[4].checkRestriction(value);
		_nmbItem = value;
	}

	public String getDscItem() throws LtException
	{
		if (!_isValidDscItem) throw new LtInvalidStateException("The Property DscItem is not valid. Set DscItemValid = true");
		return _dscItem;
	}

	public void setDscItem(String value) throws LtException
	{
		value = WhitespaceUtils.preserve(value);
		_elementInfo[5].checkRestriction(value);
		// The flag is set only after the check passes, so if the check throws, both the flag and
		// the text stay unchanged.
		_isValidDscItem = true;
		_dscItem = value;
	}

	public boolean isValidDscItem()
	{
		return _isValidDscItem;
	}

	public void setValidDscItem(boolean value) throws LtException
	{
		if (value != _isValidDscItem)
		{
			// Resets through setDscItem, which runs the index 5 check on the empty string and sets
			// the flag true; the next line then stores the requested flag. If that check throws,
			// neither the flag nor the text changes.
			this.setDscItem("");
			_isValidDscItem = value;
		}
	}

	public BigDecimal getQtyRef() throws LtException
	{
		if (!_isValidQtyRef) throw new LtInvalidStateException("The Property QtyRef is not valid. Set QtyRefValid = true");
		return _qtyRef;
	}

	public void setQtyRef(BigDecimal value) throws LtException
	{
		// The BigDecimal is stored as the reference passed in.
		_elementInfo[6].checkRestriction(value);
		_isValidQtyRef = true;
		_qtyRef = value;
	}

	public boolean isValidQtyRef()
	{
		return _isValidQtyRef;
	}

	public void setValidQtyRef(boolean value) throws LtException
	{
		if (value != _isValidQtyRef)
		{
			// Zero is stored directly, since it lies below the setter's restriction. The value is
			// always reset to zero when the flag changes.
			this._qtyRef = new BigDecimal(0);
			_isValidQtyRef = value;
		}
	}

	public String getUnmdRef() throws LtException
	{
		if (!_isValidUnmdRef) throw new LtInvalidStateException("The Property UnmdRef is not valid. Set UnmdRefValid = true");
		return _unmdRef;
	}

	public void setUnmdRef(String value) throws LtException
	{
		value = WhitespaceUtils.preserve(value);
		_elementInfo[7].checkRestriction(value);
		_isValidUnmdRef = true;
		_unmdRef = value;
	}

	public boolean isValidUnmdRef()
	{
		return _isValidUnmdRef;
	}

	public void setValidUnmdRef(boolean value) throws LtException
	{
		if (value != _isValidUnmdRef)
		{
			// Goes through setUnmdRef, so the empty string meets the index 7 check before the
			// requested flag replaces the true one that setter leaves.
			this.setUnmdRef("");
			_isValidUnmdRef = value;
		}
	}

	public BigDecimal getPrcRef() throws LtException
	{
		if (!_isValidPrcRef) throw new LtInvalidStateException("The Property PrcRef is not valid. Set PrcRefValid = true");
		return _prcRef;
	}

	public void setPrcRef(BigDecimal value) throws LtException
	{
		_elementInfo[8].checkRestriction(value);
		_isValidPrcRef = true;
		_prcRef = value;
	}

	public boolean isValidPrcRef()
	{
		return _isValidPrcRef;
	}

	public void setValidPrcRef(boolean value) throws LtException
	{
		if (value != _isValidPrcRef)
		{
			// Resets to zero directly, below the restriction, then sets the requested flag.
			this._prcRef = new BigDecimal(0);
			_isValidPrcRef = value;
		}
	}

	public BigDecimal getQtyItem() throws LtException
	{
		if (!_isValidQtyItem) throw new LtInvalidStateException("The Property QtyItem is not valid. Set QtyItemValid = true");
		return _qtyItem;
	}

	public void setQtyItem(BigDecimal value) throws LtException
	{
		// Index 9 is QtyItem; index 8, used above, is PrcRef.
		_elementInfo[9].checkRestriction(value);
		_isValidQtyItem = true;
		_qtyItem = value;
	}

	public boolean isValidQtyItem()
	{
		return _isValidQtyItem;
	}

	public void setValidQtyItem(boolean value) throws LtException
	{
		if (value != _isValidQtyItem)
		{
			// Resets to zero directly, below the restriction, then sets the requested flag.
			this._qtyItem = new BigDecimal(0);
			_isValidQtyItem = value;
		}
	}

	/**
	 * Collection at index 10, owned and exposed like CdgItem.
	 */
	public SubcantidadCol getSubcantidad()
	{
		return _subcantidad;
	}

	public DateTime getFchElabor() throws LtException
	{
		// Returns the held DateTime itself; later setFchElabor calls change that same object,
		// while setValidFchElabor replaces it.
		if (!_isValidFchElabor) throw new LtInvalidStateException("The Property FchElabor is not valid. Set FchElaborValid = true");
		return _fchElabor;
	}

	public void setFchElabor(DateTime value) throws LtException
	{
		// The index 11 check runs on the incoming value, which is then copied, so the caller's
		// object is not kept by this one.
		_elementInfo[11].checkRestriction(value);
		_isValidFchElabor = true;
		_fchElabor.setDateTime(value, _fchElabor.getType()); // copy into the existing value
	}

	public boolean isValidFchElabor()
	{
		return _isValidFchElabor;
	}

	public void setValidFchElabor(boolean value) throws LtException
	{
		if (value != _isValidFchElabor)
		{
			// Stores an empty date directly, since it fails the element's date range, then
			// applies the requested flag.
			this._fchElabor = new DateTime(DateTimeType.date);
			_isValidFchElabor = value;
		}
	}

	public DateTime getFchVencim() throws LtException
	{
		if (!_isValidFchVencim) throw new LtInvalidStateException("The Property FchVencim is not valid. Set FchVencimValid = true");
		return _fchVencim;
	}

	public void setFchVencim(DateTime value) throws LtException
	{
		// Same steps as setFchElabor, with the FchVencim entry at index 12.
		_elementInfo[12].checkRestriction(value);
		_isValidFchVencim = true;
		_fchVencim.setDateTime(value, _fchVencim.getType()); // copy into the existing value
	}

	public boolean isValidFchVencim()
	{
		return _isValidFchVencim;
	}

	public void setValidFchVencim(boolean value) throws LtException
	{
		if (value != _isValidFchVencim)
		{
			// Replaces the date with a new empty one, which detaches any reference that
			// getFchVencim returned earlier, then applies the requested flag.
			this._fchVencim = new DateTime(DateTimeType.date);
			_isValidFchVencim = value;
		}
	}

	public String getUnmdItem() throws LtException
	{
		if (!_isValidUnmdItem) throw new LtInvalidStateException("The Property UnmdItem is not valid. Set UnmdItemValid = true");
		return _unmdItem;
	}

	public void setUnmdItem(String value) throws LtException
	{
		value = WhitespaceUtils.preserve(value);
		_elementInfo[13].checkRestriction(value);
		_isValidUnmdItem = true;
		_unmdItem = value;
	}

	public boolean isValidUnmdItem()
	{
		return _isValidUnmdItem;
	}

	public void setValidUnmdItem(boolean value) throws LtException
	{
		if (value != _isValidUnmdItem)
		{
			// Goes through setUnmdItem, so the empty string meets the index 13 check before the
			// requested flag replaces the true one it sets.
			this.setUnmdItem("");
			_isValidUnmdItem = value;
		}
	}

	public BigDecimal getPrcItem() throws LtException
	{
		if (!_isValidPrcItem) throw new LtInvalidStateException("The Property PrcItem is not valid. Set PrcItemValid = true");
		return _prcItem;
	}

	public void setPrcItem(BigDecimal value) throws LtException
	{
		// Index 14 is PrcItem; the next entry, 15, is the OtrMnda child, which has no restriction
		// check.
		_elementInfo[14].checkRestriction(value);
		_isValidPrcItem = true;
		_prcItem = value;
	}

	public boolean isValidPrcItem()
	{
		return _isValidPrcItem;
	}

	public void setValidPrcItem(boolean value) throws LtException
	{
		if (value != _isValidPrcItem)
		{
			// Resets to zero directly, below the restriction, then sets the requested flag.
			this._prcItem = new BigDecimal(0);
			_isValidPrcItem = value;
		}
	}

	public OtrMnda getOtrMnda()
	{
		return _otrMnda;
	}

	public void setOtrMnda(OtrMnda value) throws LtException
	{
		if (value == null)
		{
			_otrMnda = null;
		}
		else
		{
			// As with Retenedor, null removes the child, and a non-null child is named OtrMnda
			// through setElementName before it is stored.
			this.setElementName(value.getBase(), "OtrMnda");
			_otrMnda = value;
		}
	}

	public BigDecimal getDescuentoPct() throws LtException
	{
		if (!_isValidDescuentoPct) throw new LtInvalidStateException("The Property DescuentoPct is not valid. Set DescuentoPctValid = true");
		return _descuentoPct;
	}

	public void setDescuentoPct(BigDecimal value) throws LtException
	{
		// Index 16 is DescuentoPct, kept as a BigDecimal, while the amount below uses a
		// BigInteger.
		_elementInfo[16].checkRestriction(value);
		_isValidDescuentoPct = true;
		_descuentoPct = value;
	}

	public boolean isValidDescuentoPct()
	{
		return _isValidDescuentoPct;
	}

	public void setValidDescuentoPct(boolean value) throws LtException
	{
		if (value != _isValidDescuentoPct)
		{
			// Resets to zero directly, below the restriction, then sets the requested flag.
			this._descuentoPct = new BigDecimal(0);
			_isValidDescuentoPct = value;
		}
	}

	public BigInteger getDescuentoMonto() throws LtException
	{
		if (!_isValidDescuentoMonto) throw new LtInvalidStateException("The Property DescuentoMonto is not valid. Set DescuentoMontoValid = true");
		return _descuentoMonto;
	}

	public void setDescuentoMonto(BigInteger value) throws LtException
	{
		// Index 17 is DescuentoMonto.
		_elementInfo[17].checkRestriction(value);
		_isValidDescuentoMonto = true;
		_descuentoMonto = value;
	}

	public boolean isValidDescuentoMonto()
	{
		return _isValidDescuentoMonto;
	}

	public void setValidDescuentoMonto(boolean value) throws LtException
	{
		if (value != _isValidDescuentoMonto)
		{
			// Resets to zero directly, below the restriction, then sets the requested flag.
			this._descuentoMonto = BigInteger.ZERO;
			_isValidDescuentoMonto = value;
		}
	}

	/**
	 * Collection at index 18, with no setter.
	 */
	public SubDsctoCol getSubDscto()
	{
		return _subDscto;
	}

	public BigDecimal getRecargoPct() throws LtException
	{
		if (!_isValidRecargoPct) throw new LtInvalidStateException("The Property RecargoPct is not valid. Set RecargoPctValid = true");
		return _recargoPct;
	}

	public void setRecargoPct(BigDecimal value) throws LtException
	{
		// Index 19, since 18 is the SubDscto collection.
		_elementInfo[19].checkRestriction(value);
		_isValidRecargoPct = true;
		_recargoPct = value;
	}

	public boolean isValidRecargoPct()
	{
		return _isValidRecargoPct;
	}

	public void setValidRecargoPct(boolean value) throws LtException
	{
		if (value != _isValidRecargoPct)
		{
			// Resets to zero directly, below the restriction, then sets the requested flag.
			this._recargoPct = new BigDecimal(0);
			_isValidRecargoPct = value;
		}
	}

	public BigInteger getRecargoMonto() throws LtException
	{
		if (!_isValidRecargoMonto) throw new LtInvalidStateException("The Property RecargoMonto is not valid. Set RecargoMontoValid = true");
		return _recargoMonto;
	}

	public void setRecargoMonto(BigInteger value) throws LtException
	{
		// Index 20 is RecargoMonto.
		_elementInfo[20].checkRestriction(value);
		_isValidRecargoMonto = true;
		_recargoMonto = value;
	}

	public boolean isValidRecargoMonto()
	{
		return _isValidRecargoMonto;
	}

	public void setValidRecargoMonto(boolean value) throws LtException
	{
		if (value != _isValidRecargoMonto)
		{
			// Resets to zero directly, below the restriction, then sets the requested flag.
			this._recargoMonto = BigInteger.ZERO;
			_isValidRecargoMonto = value;
		}
	}

	public SubRecargoCol getSubRecargo()
	{
		return _subRecargo;
	}

	/**
	 * Collection at index 22; clone copies its items without cloning them.
	 */
	public ImpAdicDTETypeCol getCodImpAdic()
	{
		return _codImpAdic;
	}

	public BigInteger getMontoItem() throws LtException
	{
		return _montoItem;
	}

	public void setMontoItem(BigInteger value) throws LtException
	{
		// Index 23 is the last entry; the collections at 21 and 22 have no setters.
		_elementInfo[23].checkRestriction(value);
		_montoItem = value;
	}

	/**
	 * Returns the same string as getTargetNamespace.
	 */
	public String getNamespace()
	{

		return "http://www.sii.cl/SiiDte";
	}

	/**
	 * This object is its own base; setRetenedor and setOtrMnda call getBase on their children to
	 * pass them to setElementName.
	 */
	public XmlObjectBase getBase()
	{

		return this;
	}

	/**
	 * Takes no action for any message type, so events reaching this object leave its fields as
	 * they are.
	 */
	protected void onEvent(XmlObjectBase msgSource, int msgType, Object msgData) throws LtInvalidStateException
	{
	}


	// Class metadata, built lazily on first use
	private static ParentElementInfo _parentElementInfo = null;
	/**
	 * Shared by all instances and built once. The setters index into it by position, so reordering
	 * its entries also means changing those indices.
	 */
	private static volatile ElementInfo[] _elementInfo = null;

	private static AttributeInfo[] _attributeInfo = null;

	protected ParentElementInfo getClassInfo() throws Exception
	{
		// Describes this class as a sequence with the fixed name Detalle in the target namespace;
		// it is built on the first call and then reused.
		if (_parentElementInfo == null) _parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "Detalle", "http://www.sii.cl/SiiDte", true, false, null, null, ConversionType.type_None, null, false);
		return _parentElementInfo;
	}

	protected AttributeInfo[] getClassAttributeInfo() throws Exception
	{
		if (_attributeInfo == null)
		{
			// An empty array: this element has no attributes.
			_attributeInfo = new AttributeInfo[0];
		}
		return _attributeInfo;
	}

	protected ElementInfo[] getClassElementInfo() throws Exception
	{
		// Built on the first call while null. Each getter and setter is found by its name given as
		// a string, so renaming a method or class without changing these strings breaks the
		// lookup; init turns any exception raised here into InternalError.
		if (_elementInfo == null) {
		// Entries follow the child order. The mandatory ones (NroLinDet, NmbItem, MontoItem) pass
		// no validity getter, the optional ones pass their isValid getter, and the collections
		// pass only a getter. String entries use the Preserve rule, matching
		// WhitespaceUtils.preserve in their setters, while numbers and dates use Collapse. The
		// restriction given to each entry is what checkRestriction at that index applies.
		_elementInfo = new ElementInfo[]
				{
						new ElementInfoSeqPrimMnd("NroLinDet", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Detalle", "getNroLinDet"), findSetterMethod("TelraNia.SiiDte.Detalle", "setNroLinDet", "java.math.BigInteger"), null, null, ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "1", "99", "", "", "-1")),
						new ElementInfoSeqClsCol("CdgItem", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Detalle", "getCdgItem"), XmlElementType.Element),
						new ElementInfoSeqEnumOpt("IndExe", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Detalle", "getIndExe"), findSetterMethod("TelraNia.SiiDte.Detalle", "setIndExe", "TelraNia.SiiDte.Detalle_IndExe"), findGetterMethod("TelraNia.SiiDte.Detalle", "isValidIndExe"), null, null, getEnumFromString("TelraNia.SiiDte.Detalle_IndExe")),
						new ElementInfoSeqClsOpt("Retenedor", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Detalle", "getRetenedor"), findSetterMethod("TelraNia.SiiDte.Detalle", "setRetenedor", "TelraNia.SiiDte.Retenedor"), XmlElementType.Element, Class.forName("TelraNia.SiiDte.Retenedor")),
						new ElementInfoSeqPrimMnd("NmbItem", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Detalle", "getNmbItem"), findSetterMethod("TelraNia.SiiDte.Detalle", "setNmbItem", "java.lang.String"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1", "80", "", "", "", "", "-1")),
						new ElementInfoSeqPrimOpt("DscItem", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Detalle", "getDscItem"), findSetterMethod("TelraNia.SiiDte.Detalle", "setDscItem", "java.lang.String"), findGetterMethod("TelraNia.SiiDte.Detalle", "isValidDscItem"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1", "1000", "", "", "", "", "-1")),
						new ElementInfoSeqPrimOpt("QtyRef", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Detalle", "getQtyRef"), findSetterMethod("TelraNia.SiiDte.Detalle", "setQtyRef", "java.math.BigDecimal"), findGetterMethod("TelraNia.SiiDte.Detalle", "isValidQtyRef"), null, null, ConversionType.type_Decimal, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "0.000001", "999999999999.999999", "", "", "-1")),
						new ElementInfoSeqPrimOpt("UnmdRef", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Detalle", "getUnmdRef"), findSetterMethod("TelraNia.SiiDte.Detalle", "setUnmdRef", "java.lang.String"), findGetterMethod("TelraNia.SiiDte.Detalle", "isValidUnmdRef"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1", "4", "", "", "", "", "-1")),
						new ElementInfoSeqPrimOpt("PrcRef", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Detalle", "getPrcRef"), findSetterMethod("TelraNia.SiiDte.Detalle", "setPrcRef", "java.math.BigDecimal"), findGetterMethod("TelraNia.SiiDte.Detalle", "isValidPrcRef"), null, null, ConversionType.type_Decimal, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "0.000001", "999999999999.999999", "", "", "-1")),
						new ElementInfoSeqPrimOpt("QtyItem", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Detalle", "getQtyItem"), findSetterMethod("TelraNia.SiiDte.Detalle", "setQtyItem", "java.math.BigDecimal"), findGetterMethod("TelraNia.SiiDte.Detalle", "isValidQtyItem"), null, null, ConversionType.type_Decimal, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "0.000001", "999999999999.999999", "", "", "-1")),
						new ElementInfoSeqClsCol("Subcantidad", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Detalle", "getSubcantidad"), XmlElementType.Element),
						new ElementInfoSeqPrimOpt("FchElabor", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Detalle", "getFchElabor"), findSetterMethod("TelraNia.SiiDte.Detalle", "setFchElabor", "com.daltenex.ltxmllib12.DateTime"), findGetterMethod("TelraNia.SiiDte.Detalle", "isValidFchElabor"), null, null, ConversionType.type_Date, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "2000-01-01", "2050-12-31", "", "", "-1")),
						new ElementInfoSeqPrimOpt("FchVencim", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Detalle", "getFchVencim"), findSetterMethod("TelraNia.SiiDte.Detalle", "setFchVencim", "com.daltenex.ltxmllib12.DateTime"), findGetterMethod("TelraNia.SiiDte.Detalle", "isValidFchVencim"), null, null, ConversionType.type_Date, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "2000-01-01", "2050-12-31", "", "", "-1")),
						new ElementInfoSeqPrimOpt("UnmdItem", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Detalle", "getUnmdItem"), findSetterMethod("TelraNia.SiiDte.Detalle", "setUnmdItem", "java.lang.String"), findGetterMethod("TelraNia.SiiDte.Detalle", "isValidUnmdItem"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1", "4", "", "", "", "", "-1")),
						new ElementInfoSeqPrimOpt("PrcItem", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Detalle", "getPrcItem"), findSetterMethod("TelraNia.SiiDte.Detalle", "setPrcItem", "java.math.BigDecimal"), findGetterMethod("TelraNia.SiiDte.Detalle", "isValidPrcItem"), null, null, ConversionType.type_Decimal, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "0.000001", "999999999999.999999", "", "", "-1")),
						new ElementInfoSeqClsOpt("OtrMnda", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Detalle", "getOtrMnda"), findSetterMethod("TelraNia.SiiDte.Detalle", "setOtrMnda", "TelraNia.SiiDte.OtrMnda"), XmlElementType.Element, Class.forName("TelraNia.SiiDte.OtrMnda")),
						new ElementInfoSeqPrimOpt("DescuentoPct", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Detalle", "getDescuentoPct"), findSetterMethod("TelraNia.SiiDte.Detalle", "setDescuentoPct", "java.math.BigDecimal"), findGetterMethod("TelraNia.SiiDte.Detalle", "isValidDescuentoPct"), null, null, ConversionType.type_Decimal, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "0.01", "999.99", "", "", "-1")),
						new ElementInfoSeqPrimOpt("DescuentoMonto", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Detalle", "getDescuentoMonto"), findSetterMethod("TelraNia.SiiDte.Detalle", "setDescuentoMonto", "java.math.BigInteger"), findGetterMethod("TelraNia.SiiDte.Detalle", "isValidDescuentoMonto"), null, null, ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "1", "", "", "", "-1")),
						new ElementInfoSeqClsCol("SubDscto", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Detalle", "getSubDscto"), XmlElementType.Element),
						new ElementInfoSeqPrimOpt("RecargoPct", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Detalle", "getRecargoPct"), findSetterMethod("TelraNia.SiiDte.Detalle", "setRecargoPct", "java.math.BigDecimal"), findGetterMethod("TelraNia.SiiDte.Detalle", "isValidRecargoPct"), null, null, ConversionType.type_Decimal, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "0.01", "999.99", "", "", "-1")),
						new ElementInfoSeqPrimOpt("RecargoMonto", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Detalle", "getRecargoMonto"), findSetterMethod("TelraNia.SiiDte.Detalle", "setRecargoMonto", "java.math.BigInteger"), findGetterMethod("TelraNia.SiiDte.Detalle", "isValidRecargoMonto"), null, null, ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "1", "", "", "", "-1")),
						new ElementInfoSeqClsCol("SubRecargo", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Detalle", "getSubRecargo"), XmlElementType.Element),
						new ElementInfoSeqEnumCol("CodImpAdic", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Detalle", "getCodImpAdic")),
						new ElementInfoSeqPrimMnd("MontoItem", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Detalle", "getMontoItem"), findSetterMethod("TelraNia.SiiDte.Detalle", "setMontoItem", "java.math.BigInteger"), null, null, ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "0", "", "", "", "-1"))
				};

	}
		// Returns the shared array, so every instance reads the same metadata.
		return _elementInfo;
	}

}
