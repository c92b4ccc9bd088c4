/*
 * Holds one DscRcgGlobal XML element as a set of typed fields. It describes those fields to the
 * XmlGeneratedClass machinery through static metadata arrays that are built once, on first use.
 * Every constructor runs init(), which sets the field defaults and also forces the metadata to
 * exist, so setters that look up restriction entries by array index can rely on the array. The two
 * optional fields, GlosaDR and IndExeDR, each pair a value with a validity flag; their getters
 * throw until the flag is set, and the metadata passes each flag getter to the framework. clone()
 * resets the copy through init() before copying values across.
 */
package MiveTro.SiiDte;

import MiveTro.EnvioBOLETA_v11Lib.Registration;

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
import com.daltenex.ltxmllib12.data.ElementInfoSeqEnumMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqEnumOpt;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * 
 * Represents one DscRcgGlobal XML schema element. The class is derived of
 * XmlGeneratedClass, which provides general features for serialization.
 * 
 */
public class DscRcgGlobal extends XmlGeneratedClass
{

	/**
	 * Written by setNroLinDR only after the restriction at metadata entry 0 accepts the value;
	 * starts at zero.
	 */
	protected BigInteger _nroLinDR;

	protected DscRcgGlobal_TpoMov _tpoMov;

	/**
	 * Guards _glosaDR: while false, getGlosaDR throws and clone leaves the copy's text at the
	 * init() default.
	 */
	protected boolean _isValidGlosaDR;

	protected String _glosaDR;

	protected DscRcgGlobal_TpoValor _tpoValor;

	protected BigDecimal _valorDR;

	protected DscRcgGlobal_IndExeDR _indExeDR;

	/**
	 * Guards _indExeDR: while false, getIndExeDR throws; only setIndExeDR or
	 * setValidIndExeDR(true) raise it.
	 */
	protected boolean _isValidIndExeDR;

	public DscRcgGlobal()
	{
		setElementName("DscRcgGlobal");
		init();
	}

	public DscRcgGlobal(String elementName)
	{
		setElementName(elementName);
		init();
	}

	/**
	 * Puts every field back to its default and leaves both optional flags false, so a fresh object
	 * reports GlosaDR and IndExeDR as absent. Any failure is printed and turned into
	 * InternalError, because neither the constructors nor clone declare the checked exceptions.
	 */
	protected void init()
	{

		try
		{

			// Cleared on every init, including the one that clone runs on its copy.
			Registration.iRegistrationIndicator = 0;

			_nroLinDR = BigInteger.ZERO;

			_tpoMov = DscRcgGlobal_TpoMov.D;

			_glosaDR = "";
			_isValidGlosaDR = false;

			_tpoValor = DscRcgGlobal_TpoValor.Percent;

			_valorDR = new BigDecimal(0);

			_indExeDR = DscRcgGlobal_IndExeDR.n1;
			_isValidIndExeDR = false;
			// Must happen before any setter runs, since setNroLinDR, setGlosaDR and setValorDR
			// index straight into the element array.
			getClassAttributeInfo(); // init the meta data
			getClassElementInfo(); // init the meta data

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
	 * Builds the copy in three steps: a shallow copy from the superclass, init() to reset every
	 * field, then a field-by-field copy. The numeric values are rebuilt from their string forms,
	 * so the copy gets its own BigInteger and BigDecimal objects. The enum fields share the same
	 * constant instances, whose fields are all final.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		try
		{

			// keeps the LtException handler below reachable
			if (false)
				throw (LtException) null; 

			DscRcgGlobal newObject = (DscRcgGlobal) super.clone();

			// reset the fields before copying the values
			newObject.init();

			newObject._nroLinDR = new BigInteger(_nroLinDR.toString());
			newObject._tpoMov = _tpoMov;
			// Text is copied only when it is valid; otherwise the copy keeps the text init() set,
			// matching its invalid flag.
			if (_isValidGlosaDR)
			{
				newObject._glosaDR = _glosaDR;
			}
			newObject._isValidGlosaDR = _isValidGlosaDR;
			newObject._tpoValor = _tpoValor;
			newObject._valorDR = new BigDecimal(_valorDR.toString());
			newObject._indExeDR = _indExeDR;
			newObject._isValidIndExeDR = _isValidIndExeDR;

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

	public String getTargetNamespace()
	{
		return "http://www.sii.cl/SiiDte";
	}

	/*
	 * Property: NroLinDR 
	 * Data Type: Integer 
	 * Occurs: required
	 */
	public BigInteger getNroLinDR() throws LtException
	{		return _nroLinDR;
	}

	/**
	 * Checks the value against metadata entry 0 (NroLinDR) before storing it, so a rejected value
	 * leaves the old one in place; that index must match the entry's position in
	 * getClassElementInfo.
	 */
	public void setNroLinDR(BigInteger value) throws LtException
	{

		_elementInfo[0].checkRestriction(value);
		_nroLinDR = value;

	}

	/*
	 * Property: TpoMov 
	 * Allowed values: D, R
	 * Occurs: required
	 */
	public DscRcgGlobal_TpoMov getTpoMov()
	{		return _tpoMov;
	}

	/**
	 * No metadata check runs here; the value is stored as given.
	 */
	public void setTpoMov(DscRcgGlobal_TpoMov value)
	{
		_tpoMov = value;
	}

	/*
	 * Property: GlosaDR 
	 * Data Type: String 
	 * Occurs: optional
	 */
	public String getGlosaDR() throws LtException
	{		if (!_isValidGlosaDR)
		{
			// A fresh or cleared object ends here; set a value first or call
			// setValidGlosaDR(true).
			throw new LtInvalidStateException("The Property GlosaDR is not valid. Set GlosaDRValid = true");
		}
		return _glosaDR;
	}

	/**
	 * Whitespace is kept as given, then checked against entry 2 (GlosaDR). Only after the check
	 * passes does the property become valid and take the value, so a rejected string changes
	 * nothing.
	 */
	public void setGlosaDR(String value) throws LtException
	{		value = WhitespaceUtils.preserve(value);
		_elementInfo[2].checkRestriction(value);
		_isValidGlosaDR = true;
		_glosaDR = value;
	}

	public boolean isValidGlosaDR()
	{		return _isValidGlosaDR;
	}

	/**
	 * Only a real change of state does anything. Going either way clears the text: setGlosaDR("")
	 * briefly marks it valid, and the next line then stores the requested flag. Turning validity
	 * off therefore yields an empty, invalid property, and turning it on yields an empty, valid
	 * one.
	 */
	public void setValidGlosaDR(boolean value) throws LtException
	{
		if (value != _isValidGlosaDR)
		{
			// Reset the property whenever its validity changes.
			setGlosaDR("");
			_isValidGlosaDR = value;
		}
	}

	/*
	 * Property: TpoValor 
	 * Allowed values: % and $
	 * Occurs: required
	 */
	public DscRcgGlobal_TpoValor getTpoValor()
	{		return _tpoValor;
	}

	public void setTpoValor(DscRcgGlobal_TpoValor value)
	{
		_tpoValor = value;
	}

	/*
	 * Property: ValorDR 
	 * Data Type: Decimal 
	 * Occurs: required
	 */
	public BigDecimal getValorDR() throws LtException
	{		return _valorDR;
	}

	public void setValorDR(BigDecimal value) throws LtException
	{
		// Uses entry 4 (ValorDR) for the range check, so reordering the metadata array would apply
		// the wrong restrictions.
		_elementInfo[4].checkRestriction(value);
		_valorDR = value;
	}

	/*
	 * Property: IndExeDR 
	 * Allowed values: 1, 2
	 * Occurs: optional
	 */
	public DscRcgGlobal_IndExeDR getIndExeDR() throws LtException
	{		if (!_isValidIndExeDR)
		{
			throw new LtInvalidStateException("The Property IndExeDR is not valid. Set IndExeDRValid = true");
		}
		return _indExeDR;
	}

	/**
	 * Unlike setGlosaDR, no restriction check runs here; the parameter type already limits the
	 * choice, and setting a value always marks the property valid.
	 */
	public void setIndExeDR(DscRcgGlobal_IndExeDR value) throws LtException
	{
		_indExeDR = value;
		_isValidIndExeDR = true;
	}

	public boolean isValidIndExeDR()
	{		return _isValidIndExeDR;
	}

	/**
	 * When the flag changes, the value goes back to n1, the same default init() uses, so a later
	 * setValidIndExeDR(true) exposes n1 rather than an earlier choice.
	 */
	public void setValidIndExeDR(boolean value) throws LtException
	{
		if (value != _isValidIndExeDR)
		{
			// Reset the property whenever its validity changes.
			_indExeDR = DscRcgGlobal_IndExeDR.n1;
			_isValidIndExeDR = value;
		}
	}

	/*
	 * Returns the namespace for this class
	 */
	public String getNamespace()
	{
		return "http://www.sii.cl/SiiDte";
	}

	/*
	 * Returns the XmlObjectBase of this class
	 */
	public XmlObjectBase getBase()
	{
		return this;
	}

	protected void onEvent(XmlObjectBase msgSource, int msgType, Object data) throws LtInvalidStateException
	{

	}
	private static ParentElementInfo _parentElementInfo = null;

	/**
	 * Shared by all instances and filled lazily by getClassElementInfo; its order must match the
	 * indexes 0, 2 and 4 that the setters use.
	 */
	private static volatile ElementInfo[] _elementInfo = null;

	private static AttributeInfo[] _attributeInfo = null;

	/**
	 * Describes the element itself as a sequence group named DscRcgGlobal; it is created on the
	 * first call and reused afterwards.
	 */
	protected ParentElementInfo getClassInfo() throws Exception
	{
		if (_parentElementInfo == null)
		{
			_parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "DscRcgGlobal", "http://www.sii.cl/SiiDte", true, false, null,
					null,
					ConversionType.type_None, null,
					false);
		}
		return _parentElementInfo;
	}

	protected ElementInfo[] getClassElementInfo() throws Exception
	{
		if (_elementInfo == null)
		{
			// One entry per child element, in the order NroLinDR, TpoMov, GlosaDR, TpoValor,
			// ValorDR, IndExeDR. Each entry links the element name to its getter and setter, found
			// by reflection. The two entries built with the Opt classes also get the isValid
			// getter, so the framework can tell whether the optional value is present.
			_elementInfo = new ElementInfo[]
			{ 
										new ElementInfoSeqPrimMnd(
												"NroLinDR", // Name
												"http://www.sii.cl/SiiDte", // Namespace
												findGetterMethod("MiveTro.SiiDte.DscRcgGlobal", "getNroLinDR"), // Getter
												findSetterMethod("MiveTro.SiiDte.DscRcgGlobal", "setNroLinDR", "java.math.BigInteger"), // Setter
												null,
												null,
												ConversionType.type_Integer, // Base Stream Data Type
												null,
												WhitespaceRule.Collapse, // Whitespace rule
												new PrimitiveRestrictions( "", "-1", "-1", "1", "20", "", "", "-1")), // Restrictions
										
										new ElementInfoSeqEnumMnd(
												"TpoMov", // Name
												"http://www.sii.cl/SiiDte", // Namespace
												findGetterMethod("MiveTro.SiiDte.DscRcgGlobal", "getTpoMov"), // Getter
												findSetterMethod("MiveTro.SiiDte.DscRcgGlobal",
													"setTpoMov", "MiveTro.SiiDte.DscRcgGlobal_TpoMov"), // Setter
												null,
												null,
												getEnumFromString("MiveTro.SiiDte.DscRcgGlobal_TpoMov")), // Enum Values Array
																			 
										
										new ElementInfoSeqPrimOpt(
												"GlosaDR", // Name
												"http://www.sii.cl/SiiDte", // Namespace
												findGetterMethod("MiveTro.SiiDte.DscRcgGlobal", "getGlosaDR"), // Getter
												findSetterMethod("MiveTro.SiiDte.DscRcgGlobal", "setGlosaDR", "java.lang.String"), // Setter
												findGetterMethod("MiveTro.SiiDte.DscRcgGlobal", "isValidGlosaDR"), // IsValid Getter
												null,
												null,
												ConversionType.type_String, // Base Stream Data Type
												null,
												WhitespaceRule.Preserve, // Whitespace rule
												new PrimitiveRestrictions( "", "-1", "45", "", "", "", "", "-1")), // Restrictions
												
										new ElementInfoSeqEnumMnd(
												"TpoValor", // Name
												"http://www.sii.cl/SiiDte", // Namespace
												findGetterMethod("MiveTro.SiiDte.DscRcgGlobal", "getTpoValor"), // Getter
												findSetterMethod("MiveTro.SiiDte.DscRcgGlobal",
													"setTpoValor", "MiveTro.SiiDte.DscRcgGlobal_TpoValor"), // Setter
												null,
												null,
												getEnumFromString("MiveTro.SiiDte.DscRcgGlobal_TpoValor")), // Enum Values Array
												
										new ElementInfoSeqPrimMnd(
												"ValorDR", // Name
												"http://www.sii.cl/SiiDte", // Namespace
												findGetterMethod("MiveTro.SiiDte.DscRcgGlobal", "getValorDR"), // Getter
												findSetterMethod("MiveTro.SiiDte.DscRcgGlobal", "setValorDR", "java.math.BigDecimal"), // Setter
												null,
												null,
												ConversionType.type_Decimal, // Base Stream Data Type
												null,
												WhitespaceRule.Collapse, // Whitespace rule
												new PrimitiveRestrictions( "", "-1", "-1", "0.01", "9999999999999999.99", "", "", "-1")), // Restrictions
										
										new ElementInfoSeqEnumOpt(
												"IndExeDR", // Name
												"http://www.sii.cl/SiiDte", // Namespace
												findGetterMethod("MiveTro.SiiDte.DscRcgGlobal", "getIndExeDR"), // Getter
												findSetterMethod("MiveTro.SiiDte.DscRcgGlobal",
													"setIndExeDR", "MiveTro.SiiDte.DscRcgGlobal_IndExeDR"), // Setter
												findGetterMethod("MiveTro.SiiDte.DscRcgGlobal", "isValidIndExeDR"), // IsValid Getter
												null,
												null,
												getEnumFromString("MiveTro.SiiDte.DscRcgGlobal_IndExeDR")), // Enum Values Array
																			 
										};
		}
		return _elementInfo;
	}

	protected AttributeInfo[] getClassAttributeInfo() throws Exception
	{
		if (_attributeInfo == null)
		{
			// No attributes are declared, so the array stays empty.
			_attributeInfo = new AttributeInfo[] 
			{
			};
		}
		return _attributeInfo;

	}

}
