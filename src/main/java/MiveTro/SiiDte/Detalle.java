/*
 * Models one line-item element of an XML document as a bean whose fields the library base class
 * reads and writes through accessors it finds by reflection. Both constructors and clone run init,
 * which sets every field to a default and makes sure the class-wide descriptor arrays exist, so
 * setters can index _elementInfo to check restrictions. Mandatory values (line number, item name,
 * amount) are plain fields. Optional ones pair a value with an _isValid flag that their getters
 * require and whose isValid method is handed to the matching descriptor. The code collection and
 * the nested ticket are child objects owned by this instance and deep-copied by clone.
 */
package MiveTro.SiiDte;

import MiveTro.EnvioBOLETA_v11Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.ParentElementInfo;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

import java.math.BigDecimal;
import java.math.BigInteger;

public class Detalle extends com.daltenex.ltxmllib12.XmlGeneratedClass
{
	/**
	 * Mandatory line number; init sets it to zero directly, without the restriction check that
	 * setNroLinDet applies.
	 */
	protected BigInteger _nroLinDet;
	/**
	 * Child collection created per instance by init; there is no setter, so callers fill it
	 * through getCdgItem.
	 */
	protected CdgItemCol _cdgItem;
	protected Detalle_IndExe _indExe;
	/**
	 * Each _isValid flag marks whether its optional value is present; the getter throws
	 * LtInvalidStateException while the flag is false, and the paired field keeps the default set
	 * by init.
	 */
	protected boolean _isValidIndExe;
	protected Detalle_ItemEspectaculo _itemEspectaculo;
	protected boolean _isValidItemEspectaculo;
	protected boolean _isValidRUTMandante;
	protected String _rUTMandante;
	protected String _nmbItem;
	/**
	 * Optional nested element with no flag of its own; null means absent.
	 */
	protected InfoTicket _infoTicket;
	protected boolean _isValidDscItem;
	protected String _dscItem;
	protected boolean _isValidQtyItem;
	protected BigDecimal _qtyItem;
	protected boolean _isValidUnmdItem;
	protected String _unmdItem;
	protected boolean _isValidPrcItem;
	protected BigDecimal _prcItem;
	protected boolean _isValidDescuentoPct;
	protected BigDecimal _descuentoPct;
	protected boolean _isValidDescuentoMonto;
	protected BigInteger _descuentoMonto;
	protected boolean _isValidRecargoPct;
	protected BigDecimal _recargoPct;
	protected boolean _isValidRecargoMonto;
	protected BigInteger _recargoMonto;
	/**
	 * Mandatory amount, defaulting to zero.
	 */
	protected BigInteger _montoItem;


	public Detalle()
	{
		super();
		setElementName("Detalle");
		this.init();
	}


	/**
	 * Lets a parent serialize this type under another element name; field defaults are the same as
	 * with the default constructor.
	 */
	public Detalle(String elementName)
	{
		super();
		setElementName(elementName);
		this.init();
	}

	/**
	 * Shared by both constructors and clone, so every assignment here is also the baseline that
	 * clone later overwrites.
	 */
	@Override
	protected void init()
	{


		try
		{
			// Writes a static field of another class on every construction and clone; this class
			// never reads it.
			Registration.iRegistrationIndicator = 0;
			_nroLinDet = BigInteger.ZERO;
			
			// The child element name and namespace given here match the CdgItem entry in the
			// descriptor array.
			_cdgItem = new CdgItemCol("CdgItem", "http://www.sii.cl/SiiDte", 0, 5);
			_indExe = Detalle_IndExe.n1;
			_isValidIndExe = false;
			_itemEspectaculo = Detalle_ItemEspectaculo.n01;
			_isValidItemEspectaculo = false;
			
			_rUTMandante = "";
			_isValidRUTMandante = false;
			_nmbItem = "";
			
			_infoTicket = null;
			
			_dscItem = "";
			_isValidDscItem = false;
			
			_qtyItem = new BigDecimal(0);
			_isValidQtyItem = false;
			_unmdItem = "";
			_isValidUnmdItem = false;
			
			_prcItem = new BigDecimal(0);
			_isValidPrcItem = false;
			
			_descuentoPct = new BigDecimal(0);
			_isValidDescuentoPct = false;
			
			_descuentoMonto = BigInteger.ZERO;
			_isValidDescuentoMonto = false;
			
			_recargoPct = new BigDecimal(0);
			_isValidRecargoPct = false;
			
			_recargoMonto = BigInteger.ZERO;
			_isValidRecargoMonto = false;
			
			_montoItem = BigInteger.ZERO;

			// Builds the static descriptor arrays on first use; setters index _elementInfo, which
			// stays null until getClassElementInfo has run, so without this call the first checked
			// setter would throw NullPointerException.
			this.getClassAttributeInfo();
			this.getClassElementInfo();
		}
		catch (LtException e)
		{
			e.printStackTrace();
			throw new InternalError();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			throw new InternalError();
		}
	}


	/**
	 * Produces a deep copy. super.clone gives a shallow copy, then init replaces every field with
	 * fresh defaults and a new empty code collection, so the copy shares no child collection with
	 * the original. Source values are copied afterwards; init must run first because it would
	 * overwrite them.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		try
		{
			Detalle newObject = (Detalle) super.clone();

			newObject.init();

			// Numbers are rebuilt from their string form instead of sharing the instance.
			newObject._nroLinDet = new BigInteger( this._nroLinDet.toString());

			// Each code item is cloned into the copy's own collection, so editing the copy's codes
			// leaves the original's untouched.
			for( int i=0; i < this._cdgItem.count(); i++ )
				newObject._cdgItem.add((CdgItem)(this._cdgItem.getItem(i).clone()));

			// Enum constants are immutable and shared as they are.
			newObject._indExe = this._indExe;
			newObject._isValidIndExe = this._isValidIndExe;
			
			newObject._itemEspectaculo = this._itemEspectaculo;
			newObject._isValidItemEspectaculo = this._isValidItemEspectaculo;
			
			// Optional values are copied only when valid; otherwise the copy keeps the default
			// from init. An invalid RUTMandante therefore becomes an empty string in the copy,
			// whatever the original field held.
			if (this._isValidRUTMandante)
				newObject._rUTMandante = this._rUTMandante;
			newObject._isValidRUTMandante = this._isValidRUTMandante;
			
			newObject._nmbItem = this._nmbItem;
			
			newObject._infoTicket = null;
			// The nested ticket is cloned, not shared; an absent ticket stays null from init.
			if (this._infoTicket != null) 
				newObject._infoTicket =  (InfoTicket) this._infoTicket.clone();
			
			if (this._isValidDscItem)
				newObject._dscItem = this._dscItem;
			newObject._isValidDscItem = this._isValidDscItem;
			
			// Numeric optionals follow the same rule: a valid quantity of 2.5 is rebuilt as a new
			// BigDecimal 2.5 in the copy, while an invalid one leaves the copy at 0.
			if (this._isValidQtyItem)
				newObject._qtyItem = new BigDecimal( this._qtyItem.toString());
			newObject._isValidQtyItem = this._isValidQtyItem;
			if (this._isValidUnmdItem)
				newObject._unmdItem = this._unmdItem;
			newObject._isValidUnmdItem = this._isValidUnmdItem;
			
			if (this._isValidPrcItem)
				newObject._prcItem = new BigDecimal( this._prcItem.toString());
			newObject._isValidPrcItem = this._isValidPrcItem;
			
			if (this._isValidDescuentoPct)
				newObject._descuentoPct = new BigDecimal( this._descuentoPct.toString());
			newObject._isValidDescuentoPct = this._isValidDescuentoPct;
			
			if (this._isValidDescuentoMonto)
				newObject._descuentoMonto = new BigInteger( this._descuentoMonto.toString());
			newObject._isValidDescuentoMonto = this._isValidDescuentoMonto;
			
			if (this._isValidRecargoPct)
				newObject._recargoPct = new BigDecimal( this._recargoPct.toString());
			newObject._isValidRecargoPct = this._isValidRecargoPct;
			
			if (this._isValidRecargoMonto)
				newObject._recargoMonto = new BigInteger( this._recargoMonto.toString());
			newObject._isValidRecargoMonto = this._isValidRecargoMonto;
			
			// MontoItem is mandatory, so it is copied unconditionally.
			newObject._montoItem = new BigInteger( this._montoItem.toString());

			return newObject;
		}
		catch (CloneNotSupportedException e)
		{
			e.printStackTrace();
			throw new InternalError();
		}
		catch (LtException e)
		{
			e.printStackTrace();
			throw new InternalError();
		}
	}


	/**
	 * Same namespace string as getNamespace and the descriptors.
	 */
	@Override
	public String getTargetNamespace()
	{
		return "http://www.sii.cl/SiiDte";
	}


	public BigInteger getNroLinDet() throws LtException
	{
		return _nroLinDet;
	}


	/**
	 * Index 0 of _elementInfo is the NroLinDet descriptor; the check runs before the assignment,
	 * so if it throws, the old value stays.
	 */
	public void setNroLinDet(BigInteger value) throws LtException
	{
		_elementInfo[0].checkRestriction(value);
		this._nroLinDet = value;
	}


	/**
	 * Returns the live collection, not a copy; adding to it changes this element.
	 */
	public CdgItemCol getCdgItem()
	{
		return _cdgItem;
	}


	public Detalle_IndExe getIndExe() throws LtException
	{
		if (!_isValidIndExe) {
			throw new LtInvalidStateException("The Property IndExe is not valid. Set IndExeValid = true");
		}

		return _indExe;
	}


	/**
	 * Enum values get no restriction check; the setter only stores the value and marks it present.
	 */
	public void setIndExe(Detalle_IndExe value) throws LtException
	{
		_indExe = value;
		this._isValidIndExe = true;
	}


	public boolean isValidIndExe()
	{
		return _isValidIndExe;
	}

	/**
	 * Only a change of state has effect. Toggling either way resets the value to n1, so calling
	 * with false and then true yields n1 whatever was set before; passing the current state keeps
	 * the value.
	 */
	public void setValidIndExe(boolean value) throws LtException
	{
		if (value != _isValidIndExe)
		{
			_indExe = Detalle_IndExe.n1;
			this._isValidIndExe = value;
		}
	}
	public Detalle_ItemEspectaculo getItemEspectaculo() throws LtException
	{
		if (!_isValidItemEspectaculo) {
			throw new LtInvalidStateException("The Property ItemEspectaculo is not valid. Set ItemEspectaculoValid = true");
		}

		return _itemEspectaculo;
	}


	public void setItemEspectaculo(Detalle_ItemEspectaculo value) throws LtException
	{
		_itemEspectaculo = value;
		this._isValidItemEspectaculo = true;
	}


	public boolean isValidItemEspectaculo()
	{
		return _isValidItemEspectaculo;
	}

	/**
	 * Same reset rule as IndExe, with n01 as the default.
	 */
	public void setValidItemEspectaculo(boolean value) throws LtException
	{
		if (value != _isValidItemEspectaculo)
		{
			_itemEspectaculo = Detalle_ItemEspectaculo.n01;
			this._isValidItemEspectaculo = value;
		}
	}

	public String getRUTMandante() throws LtException
	{
		if (!_isValidRUTMandante) {
			throw new LtInvalidStateException("The Property RUTMandante is not valid. Set RUTMandanteValid = true");
		}

		return _rUTMandante;
	}


	/**
	 * The string goes through the preserve whitespace step, matching the descriptor's Preserve
	 * rule. It is then checked against descriptor 4, whose pattern is digits, a hyphen and a final
	 * digit or K. If the check throws, neither the flag nor the value changes.
	 */
	public void setRUTMandante(String value) throws LtException
	{
		value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);
		_elementInfo[4].checkRestriction(value);
		this._isValidRUTMandante = true;
		this._rUTMandante = value;
	}


	public boolean isValidRUTMandante()
	{
		return _isValidRUTMandante;
	}

	/**
	 * Toggling resets the value to the empty string directly, without the setter's restriction
	 * check, before the flag is stored.
	 */
	public void setValidRUTMandante(boolean value) throws LtException
	{
		if (value != _isValidRUTMandante)
		{
			_rUTMandante = "";
			this._isValidRUTMandante = value;
		}
	}
	public String getNmbItem() throws LtException
	{
		return _nmbItem;
	}


	/**
	 * Mandatory, so there is no flag; checked against descriptor 5.
	 */
	public void setNmbItem(String value) throws LtException
	{
		value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);
		_elementInfo[5].checkRestriction(value);
		this._nmbItem = value;
	}


	public InfoTicket getInfoTicket()
	{
		return _infoTicket;
	}


	/**
	 * null clears the element. Otherwise the passed object's element name is forced to InfoTicket
	 * so it serializes under the name this parent expects, whatever name it was built with. The
	 * object is stored by reference, not copied.
	 */
	public void setInfoTicket(InfoTicket value) throws LtException
	{
		if (value == null)
			this._infoTicket = null;
		else
		{
			setElementName(value.getBase(), "InfoTicket");
			this._infoTicket = value;
		}
	}


	public String getDscItem() throws LtException
	{
		if (!_isValidDscItem) {
			throw new LtInvalidStateException("The Property DscItem is not valid. Set DscItemValid = true");
		}

		return _dscItem;
	}


	/**
	 * Descriptor 7; as with the other optional setters, the flag is set only after the check
	 * returns.
	 */
	public void setDscItem(String value) throws LtException
	{
		value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);
		_elementInfo[7].checkRestriction(value);
		this._isValidDscItem = true;
		this._dscItem = value;
	}


	public boolean isValidDscItem()
	{
		return _isValidDscItem;
	}

	/**
	 * The reset goes through setDscItem, which marks the value valid, so the flag must be stored
	 * afterwards; otherwise setValidDscItem(false) would leave it true.
	 */
	public void setValidDscItem(boolean value) throws LtException
	{
		if (value != _isValidDscItem)
		{
			setDscItem("");
			this._isValidDscItem = value;
		}
	}
	public BigDecimal getQtyItem() throws LtException
	{
		if (!_isValidQtyItem) {
			throw new LtInvalidStateException("The Property QtyItem is not valid. Set QtyItemValid = true");
		}

		return _qtyItem;
	}


	/**
	 * Descriptor 8; the BigDecimal is stored as passed once the check returns.
	 */
	public void setQtyItem(BigDecimal value) throws LtException
	{
		_elementInfo[8].checkRestriction(value);
		this._isValidQtyItem = true;
		this._qtyItem = value;
	}


	public boolean isValidQtyItem()
	{
		return _isValidQtyItem;
	}

	/**
	 * The reset assigns 0 directly, so it is not subject to the quantity range check shown in
	 * the descriptor.
	 */
	public void setValidQtyItem(boolean value) throws LtException
	{
		if (value != _isValidQtyItem)
		{
			_qtyItem = new BigDecimal(0);
			this._isValidQtyItem = value;
		}
	}
	public String getUnmdItem() throws LtException
	{
		if (!_isValidUnmdItem) {
			throw new LtInvalidStateException("The Property UnmdItem is not valid. Set UnmdItemValid = true");
		}

		return _unmdItem;
	}


	/**
	 * Descriptor 9, after the same preserve whitespace step as the other string setters.
	 */
	public void setUnmdItem(String value) throws LtException
	{
		value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);
		_elementInfo[9].checkRestriction(value);
		this._isValidUnmdItem = true;
		this._unmdItem = value;
	}


	public boolean isValidUnmdItem()
	{
		return _isValidUnmdItem;
	}

	/**
	 * Same pattern as DscItem: the reset through setUnmdItem sets the flag to true, and the line
	 * after it stores the requested state.
	 */
	public void setValidUnmdItem(boolean value) throws LtException
	{
		if (value != _isValidUnmdItem)
		{
			setUnmdItem("");
			this._isValidUnmdItem = value;
		}
	}
	public BigDecimal getPrcItem() throws LtException
	{
		if (!_isValidPrcItem) {
			throw new LtInvalidStateException("The Property PrcItem is not valid. Set PrcItemValid = true");
		}

		return _prcItem;
	}


	/**
	 * Descriptor 10; a rejected price leaves both the value and its flag unchanged.
	 */
	public void setPrcItem(BigDecimal value) throws LtException
	{
		_elementInfo[10].checkRestriction(value);
		this._isValidPrcItem = true;
		this._prcItem = value;
	}


	public boolean isValidPrcItem()
	{
		return _isValidPrcItem;
	}

	/**
	 * The reset assigns 0 directly, without the range check, before the flag is stored.
	 */
	public void setValidPrcItem(boolean value) throws LtException
	{
		if (value != _isValidPrcItem)
		{
			_prcItem = new BigDecimal(0);
			this._isValidPrcItem = value;
		}
	}
	public BigDecimal getDescuentoPct() throws LtException
	{
		if (!_isValidDescuentoPct) {
			throw new LtInvalidStateException("The Property DescuentoPct is not valid. Set DescuentoPctValid = true");
		}

		return _descuentoPct;
	}


	/**
	 * Descriptor 11.
	 */
	public void setDescuentoPct(BigDecimal value) throws LtException
	{
		_elementInfo[11].checkRestriction(value);
		this._isValidDescuentoPct = true;
		this._descuentoPct = value;
	}


	public boolean isValidDescuentoPct()
	{
		return _isValidDescuentoPct;
	}

	/**
	 * Unlike the direct resets used for QtyItem and PrcItem, this reset to 0 runs through
	 * setDescuentoPct and its restriction check. The flag is stored after it because the setter
	 * sets it true.
	 */
	public void setValidDescuentoPct(boolean value) throws LtException
	{
		if (value != _isValidDescuentoPct)
		{
			setDescuentoPct(new BigDecimal(0));
			this._isValidDescuentoPct = value;
		}
	}
	public BigInteger getDescuentoMonto() throws LtException
	{
		if (!_isValidDescuentoMonto) {
			throw new LtInvalidStateException("The Property DescuentoMonto is not valid. Set DescuentoMontoValid = true");
		}

		return _descuentoMonto;
	}


	/**
	 * Descriptor 12; amounts are BigInteger, so only whole values can be stored.
	 */
	public void setDescuentoMonto(BigInteger value) throws LtException
	{
		_elementInfo[12].checkRestriction(value);
		this._isValidDescuentoMonto = true;
		this._descuentoMonto = value;
	}


	public boolean isValidDescuentoMonto()
	{
		return _isValidDescuentoMonto;
	}

	/**
	 * Same reset-through-setter order as DescuentoPct, with BigInteger zero.
	 */
	public void setValidDescuentoMonto(boolean value) throws LtException
	{
		if (value != _isValidDescuentoMonto)
		{
			setDescuentoMonto(BigInteger.ZERO);
			this._isValidDescuentoMonto = value;
		}
	}
	public BigDecimal getRecargoPct() throws LtException
	{
		if (!_isValidRecargoPct) {
			throw new LtInvalidStateException("The Property RecargoPct is not valid. Set RecargoPctValid = true");
		}

		return _recargoPct;
	}


	/**
	 * Descriptor 13.
	 */
	public void setRecargoPct(BigDecimal value) throws LtException
	{
		_elementInfo[13].checkRestriction(value);
		this._isValidRecargoPct = true;
		this._recargoPct = value;
	}


	public boolean isValidRecargoPct()
	{
		return _isValidRecargoPct;
	}

	/**
	 * Reset through setRecargoPct, so the requested flag must be written after it.
	 */
	public void setValidRecargoPct(boolean value) throws LtException
	{
		if (value != _isValidRecargoPct)
		{
			setRecargoPct(new BigDecimal(0));
			this._isValidRecargoPct = value;
		}
	}
	public BigInteger getRecargoMonto() throws LtException
	{
		if (!_isValidRecargoMonto) {
			throw new LtInvalidStateException("The Property RecargoMonto is not valid. Set RecargoMontoValid = true");
		}

		return _recargoMonto;
	}


	/**
	 * Descriptor 14.
	 */
	public void setRecargoMonto(BigInteger value) throws LtException
	{
		_elementInfo[14].checkRestriction(value);
		this._isValidRecargoMonto = true;
		this._recargoMonto = value;
	}


	public boolean isValidRecargoMonto()
	{
		return _isValidRecargoMonto;
	}

	/**
	 * Reset through setRecargoMonto, then the requested flag is stored.
	 */
	public void setValidRecargoMonto(boolean value) throws LtException
	{
		if (value != _isValidRecargoMonto)
		{
			setRecargoMonto(BigInteger.ZERO);
			this._isValidRecargoMonto = value;
		}
	}
	/**
	 * Mandatory, so the getter never throws for absence and returns zero until set.
	 */
	public BigInteger getMontoItem() throws LtException
	{
		return _montoItem;
	}


	/**
	 * Descriptor 15, the last entry in the array.
	 */
	public void setMontoItem(BigInteger value) throws LtException
	{
		_elementInfo[15].checkRestriction(value);
		this._montoItem = value;
	}

	@Override
	public String getNamespace()
	{
		return "http://www.sii.cl/SiiDte";
	}

	/**
	 * The object is its own XML base, with no wrapper.
	 */
	@Override
	public XmlObjectBase getBase()
	{
		return this;
	}

	/**
	 * No events are handled; incoming messages are ignored.
	 */
	@Override
	protected void onEvent(XmlObjectBase msgSource, int msgType, Object data) throws LtInvalidStateException
	{
	}

	/**
	 * Descriptor caches are static, built on first call and shared by every instance, so all
	 * Detalle objects use the same restrictions.
	 */
	private static ParentElementInfo _parentElementInfo = null;
	private static ElementInfo[] _elementInfo = null;
	private static AttributeInfo[] _attributeInfo = null;


	/**
	 * Describes Detalle as a sequence element named Detalle in the shared namespace; the remaining
	 * arguments pass straight to the library.
	 */
	@Override
	protected ParentElementInfo getClassInfo() throws Exception
	{
		if (_parentElementInfo == null)
		_parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "Detalle", "http://www.sii.cl/SiiDte", true, false, null, null, ConversionType.type_None, null, false);
		return _parentElementInfo;
	}


	/**
	 * Builds one descriptor per child element in document order. Setters reach their restrictions
	 * by position, from 0 for NroLinDet to 15 for MontoItem, with 1 the code collection and 6 the
	 * ticket, so reordering or inserting an entry shifts every later index. Accessors are found by
	 * reflection from their names, so renaming a getter, setter or isValid method breaks the
	 * build, which init turns into InternalError.
	 */
	@Override
	protected ElementInfo[] getClassElementInfo() throws Exception
	{
		if (_elementInfo == null) {
			// Mandatory entries pass null where optional ones pass their isValid getter. String
			// entries use the Preserve whitespace rule and numeric ones Collapse.
			ElementInfo ei[] = { 
			new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd("NroLinDet", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.Detalle", "getNroLinDet"), findSetterMethod("MiveTro.SiiDte.Detalle", "setNroLinDet", "java.math.BigInteger"), null, null, ConversionType.type_Integer, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "1", "1000", "", "", "-1")), 
			new com.daltenex.ltxmllib12.data.ElementInfoSeqClsCol("CdgItem", "http://www.sii.cl/SiiDte", this.findGetterMethod("MiveTro.SiiDte.Detalle", "getCdgItem"), com.daltenex.ltxmllib12.XmlElementType.Element),
			new com.daltenex.ltxmllib12.data.ElementInfoSeqEnumOpt("IndExe", "http://www.sii.cl/SiiDte", this.findGetterMethod("MiveTro.SiiDte.Detalle", "getIndExe"), this.findSetterMethod("MiveTro.SiiDte.Detalle", "setIndExe", "MiveTro.SiiDte.Detalle_IndExe"), this.findGetterMethod("MiveTro.SiiDte.Detalle", "isValidIndExe"), null, null, 
			this.getEnumFromString("MiveTro.SiiDte.Detalle_IndExe")), 
			new com.daltenex.ltxmllib12.data.ElementInfoSeqEnumOpt("ItemEspectaculo", "http://www.sii.cl/SiiDte", this.findGetterMethod("MiveTro.SiiDte.Detalle", "getItemEspectaculo"), this.findSetterMethod("MiveTro.SiiDte.Detalle", "setItemEspectaculo", "MiveTro.SiiDte.Detalle_ItemEspectaculo"), this.findGetterMethod("MiveTro.SiiDte.Detalle", "isValidItemEspectaculo"), null, null, 
			this.getEnumFromString("MiveTro.SiiDte.Detalle_ItemEspectaculo")), 
			new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("RUTMandante", "http://www.sii.cl/SiiDte", this.findGetterMethod("MiveTro.SiiDte.Detalle", "getRUTMandante"), this.findSetterMethod("MiveTro.SiiDte.Detalle", "setRUTMandante", "java.lang.String"), this.findGetterMethod("MiveTro.SiiDte.Detalle", "isValidRUTMandante"), null, null, com.daltenex.ltxmllib12.ConversionType.type_String, null, com.daltenex.ltxmllib12.WhitespaceRule.Preserve, new com.daltenex.ltxmllib12.PrimitiveRestrictions( "[0-9]+-([0-9]|K)",  "3", "10", "",  "",  "",  "",  "-1"  )),
			new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd("NmbItem", "http://www.sii.cl/SiiDte", this.findGetterMethod("MiveTro.SiiDte.Detalle", "getNmbItem"), this.findSetterMethod("MiveTro.SiiDte.Detalle", "setNmbItem", "java.lang.String"), null, null, com.daltenex.ltxmllib12.ConversionType.type_String, null, com.daltenex.ltxmllib12.WhitespaceRule.Preserve, new com.daltenex.ltxmllib12.PrimitiveRestrictions("","-1","80","","","","","-1")),
			new com.daltenex.ltxmllib12.data.ElementInfoSeqClsOpt("InfoTicket", "http://www.sii.cl/SiiDte", this.findGetterMethod("MiveTro.SiiDte.Detalle", "getInfoTicket"), this.findSetterMethod("MiveTro.SiiDte.Detalle", "setInfoTicket", "MiveTro.SiiDte.InfoTicket"), com.daltenex.ltxmllib12.XmlElementType.Element, Class.forName("MiveTro.SiiDte.InfoTicket")),
			new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("DscItem", "http://www.sii.cl/SiiDte", this.findGetterMethod("MiveTro.SiiDte.Detalle", "getDscItem"), this.findSetterMethod("MiveTro.SiiDte.Detalle", "setDscItem", "java.lang.String"), this.findGetterMethod("MiveTro.SiiDte.Detalle", "isValidDscItem"), null, null, com.daltenex.ltxmllib12.ConversionType.type_String, null, com.daltenex.ltxmllib12.WhitespaceRule.Preserve, new com.daltenex.ltxmllib12.PrimitiveRestrictions("","-1","1000","","","","","-1")),
			new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("QtyItem", "http://www.sii.cl/SiiDte", this.findGetterMethod("MiveTro.SiiDte.Detalle", "getQtyItem"), this.findSetterMethod("MiveTro.SiiDte.Detalle", "setQtyItem", "java.math.BigDecimal"), this.findGetterMethod("MiveTro.SiiDte.Detalle", "isValidQtyItem"), null, null, com.daltenex.ltxmllib12.ConversionType.type_Decimal, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("","-1","-1","0.000001","999999999999.999999","","","-1")),
			new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("UnmdItem", "http://www.sii.cl/SiiDte", this.findGetterMethod("MiveTro.SiiDte.Detalle", "getUnmdItem"), this.findSetterMethod("MiveTro.SiiDte.Detalle", "setUnmdItem", "java.lang.String"), this.findGetterMethod("MiveTro.SiiDte.Detalle", "isValidUnmdItem"), null, null, com.daltenex.ltxmllib12.ConversionType.type_String, null, com.daltenex.ltxmllib12.WhitespaceRule.Preserve, new com.daltenex.ltxmllib12.PrimitiveRestrictions("","-1","4","","","","","-1")),
			new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("PrcItem", "http://www.sii.cl/SiiDte", this.findGetterMethod("MiveTro.SiiDte.Detalle", "getPrcItem"), this.findSetterMethod("MiveTro.SiiDte.Detalle", "setPrcItem", "java.math.BigDecimal"), this.findGetterMethod("MiveTro.SiiDte.Detalle", "isValidPrcItem"), null, null, com.daltenex.ltxmllib12.ConversionType.type_Decimal, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("","-1","-1","0.000001","999999999999.999999","","","-1")),
			new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("DescuentoPct", "http://www.sii.cl/SiiDte", this.findGetterMethod("MiveTro.SiiDte.Detalle", "getDescuentoPct"), this.findSetterMethod("MiveTro.SiiDte.Detalle", "setDescuentoPct", "java.math.BigDecimal"), this.findGetterMethod("MiveTro.SiiDte.Detalle", "isValidDescuentoPct"), null, null, com.daltenex.ltxmllib12.ConversionType.type_Decimal, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("","-1","-1","0.00","100.00","","","-1")),
			new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("DescuentoMonto", "http://www.sii.cl/SiiDte", this.findGetterMethod("MiveTro.SiiDte.Detalle", "getDescuentoMonto"), this.findSetterMethod("MiveTro.SiiDte.Detalle", "setDescuentoMonto", "java.math.BigInteger"), this.findGetterMethod("MiveTro.SiiDte.Detalle", "isValidDescuentoMonto"), null, null, com.daltenex.ltxmllib12.ConversionType.type_Integer, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("","-1","-1","0","","","","-1")),
			new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("RecargoPct", "http://www.sii.cl/SiiDte", this.findGetterMethod("MiveTro.SiiDte.Detalle", "getRecargoPct"), this.findSetterMethod("MiveTro.SiiDte.Detalle", "setRecargoPct", "java.math.BigDecimal"), this.findGetterMethod("MiveTro.SiiDte.Detalle", "isValidRecargoPct"), null, null, com.daltenex.ltxmllib12.ConversionType.type_Decimal, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("","-1","-1","0.00","100.00","","","-1")),
			new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("RecargoMonto", "http://www.sii.cl/SiiDte", this.findGetterMethod("MiveTro.SiiDte.Detalle", "getRecargoMonto"), this.findSetterMethod("MiveTro.SiiDte.Detalle", "setRecargoMonto", "java.math.BigInteger"), this.findGetterMethod("MiveTro.SiiDte.Detalle", "isValidRecargoMonto"), null, null, com.daltenex.ltxmllib12.ConversionType.type_Integer, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("","-1","-1","0","","","","-1")),
			new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd("MontoItem", "http://www.sii.cl/SiiDte", this.findGetterMethod("MiveTro.SiiDte.Detalle", "getMontoItem"), this.findSetterMethod("MiveTro.SiiDte.Detalle", "setMontoItem", "java.math.BigInteger"), null, null, com.daltenex.ltxmllib12.ConversionType.type_Integer, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("","-1","-1","0","","","","-1")) };
			// Assigned only after the whole array is built, so a failed build leaves the cache
			// null and the next call retries.
			_elementInfo = ei;
		}
		return _elementInfo;
	}


	/**
	 * Detalle has no attributes, so the cached array is empty.
	 */
	@Override
	protected AttributeInfo[] getClassAttributeInfo() throws Exception
	{
		if (_attributeInfo == null) {
			AttributeInfo[] ai = {  };
			_attributeInfo = ai;
		}
		return _attributeInfo;
	}

}
