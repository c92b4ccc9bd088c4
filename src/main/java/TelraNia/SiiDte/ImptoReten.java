/*
 * Models one XML element whose children come in sequence: a mandatory enumerated TipoImp, an
 * optional decimal TasaImp and a mandatory integer MontoImp. The serialization library reaches
 * these values through the getter and setter names registered in getClassElementInfo. That
 * metadata lives in static arrays, built once on first use and shared by every instance. The
 * setters check values against the metadata by array position, and they rely on init having built
 * the metadata, which both constructors ensure. TasaImp has a validity flag: getTasaImp throws
 * while it is false, and isValidTasaImp is registered as the optional entry's validity getter.
 */
package TelraNia.SiiDte;

import TelraNia.EnvioDTE_v10Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.ParentElementInfo;
import com.daltenex.ltxmllib12.PrimitiveRestrictions;
import com.daltenex.ltxmllib12.WhitespaceRule;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlGeneratedClass;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.data.ElementInfoSeqEnumMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Implements an xml ImptoReten class
 */
public class ImptoReten extends XmlGeneratedClass
{
	/**
	 * init sets this to ImpAdicDTEType.n14, and setTipoImp stores any value without a restriction
	 * check.
	 */
	protected ImpAdicDTEType _tipoImp;
	/**
	 * True only after setTasaImp succeeds or after setValidTasaImp(true). While it is false,
	 * getTasaImp throws and _tasaImp stays at zero.
	 */
	protected boolean _isValidTasaImp;
	protected BigDecimal _tasaImp;
	protected BigInteger _montoImp;

	public ImptoReten()
	{
		setElementName("ImptoReten");
		init();
	}

	/**
	 * The named form lets an owner choose the tag; the no-argument form uses ImptoReten.
	 */
	public ImptoReten(String elementName)
	{
		setElementName(elementName);
		init();
	}

	@Override
    protected void init()
	{
		// Resets every field to its default and forces the static metadata to be built. Any
		// failure, such as a getter or setter name that cannot be found, is printed and rethrown
		// as InternalError, so construction stops.
		try
		{
            // Writes 0 to this static field of Registration on every construction and every clone.
            Registration.iRegistrationIndicator =0;
			_tipoImp = ImpAdicDTEType.n14;
			_tasaImp = new BigDecimal(0);
			_isValidTasaImp = false;
			_montoImp = BigInteger.ZERO;
			getClassAttributeInfo();
			getClassElementInfo();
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

    @Override
    public Object clone() throws CloneNotSupportedException
	{
		try
		{
			if (false)
			{
				throw (LtException) null;
			}
			// init runs after super.clone, so the copy starts from defaults and then takes each
			// field. TasaImp is copied only while valid; otherwise the zero set by init remains.
			// The toString round trip builds new BigDecimal and BigInteger objects of equal value,
			// and the scale is kept, so 19.00 copies as 19.00.
			ImptoReten newObject = (ImptoReten)super.clone();
			newObject.init();
			newObject._tipoImp = _tipoImp;
			if(_isValidTasaImp)
			{
				newObject._tasaImp = new BigDecimal(_tasaImp.toString());
			}
			newObject._isValidTasaImp = _isValidTasaImp;
			newObject._montoImp = new BigInteger(_montoImp.toString());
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

    @Override
    public String getTargetNamespace()
	{
		return "http://www.sii.cl/SiiDte";
	}

	//TipoImp
	public ImpAdicDTEType getTipoImp()
	{
		return _tipoImp;
	}

	/**
	 * Sets TipoImp
	 * @param value
	 */
	public void setTipoImp(ImpAdicDTEType value)
	{
		_tipoImp = value;
	}

	//TasaImp
	/**
	 * Returns TasaImp to caller
	 * @return
	 */
	public BigDecimal getTasaImp()throws LtException
	{
		// Reading an unset optional value throws LtInvalidStateException instead of returning the
		// zero placeholder.
		if(!_isValidTasaImp)
		{
			throw new LtInvalidStateException("The Property TasaImp is not valid. Set TasaImpValid = true");
		}
		return _tasaImp;
	}

	/**
	 * Verifies TasaImpValidation and sets TasaImp
	 * @param value
	 */
	public void setTasaImp(BigDecimal value)throws LtException
	{
		// Index 1 is the TasaImp entry. The check runs before any assignment, so a rejected value
		// leaves both the flag and the old value as they were. This index must match the order in
		// getClassElementInfo.
		_elementInfo[1].checkRestriction(value);
		_isValidTasaImp = true;
		_tasaImp = value;
	}

	/**
	 * Gets value indicating if TasaImp is valid/set
	 * @return
	 */
	public boolean isValidTasaImp()
	{
		return _isValidTasaImp;
	}

	/**
	 * Sets TasaImpIsValid state
	 * @param value
	 */
	public void setValidTasaImp(boolean value) throws LtException
	{
		 // Changing the flag in either direction resets the value to zero; passing the current
		 // state does nothing. Example: setTasaImp(19), then setValidTasaImp(false), then
		 // setValidTasaImp(true), and getTasaImp returns 0.
		 if(value != _isValidTasaImp)
		 {
			 _tasaImp = new BigDecimal(0);
			 _isValidTasaImp = value;
		 }
	}

	//MontoImp
	/**
	 * Returns MontoImp to caller
	 * @return
	 */
	public BigInteger getMontoImp()throws LtException
	{

		// Mandatory, so there is no validity flag, and a new object returns the zero set by init.
		return _montoImp;
	}

	/**
	 * Verifies MontoImpValidation and sets MontoImp
	 * @param value
	 */
	public void setMontoImp(BigInteger value)throws LtException
	{
		// Index 2 is the MontoImp entry; the check comes first, so a rejected value keeps the
		// previous one.
		_elementInfo[2].checkRestriction(value);
		_montoImp = value;
	}


	@Override
    public String getNamespace()
	{
		return "http://www.sii.cl/SiiDte";
	}

	@Override
    public XmlObjectBase getBase()
	{
		return this;
	}

	@Override
    protected void onEvent(XmlObjectBase msgSource, int msgType, Object data) throws LtInvalidStateException
	{
	 //no events to raise here
	}



	//Element and Attribute Info code follows

	private static ParentElementInfo _parentElementInfo = null;
	/**
	 * Shared by all instances; the order TipoImp, TasaImp, MontoImp is both the sequence of the
	 * children and the order the setters index into.
	 */
	private static ElementInfo[] _elementInfo = null;
	private static AttributeInfo[] _attributeInfo = null;

	@Override
    protected ParentElementInfo getClassInfo() throws Exception
	{
		if(_parentElementInfo == null)
		{
			_parentElementInfo  = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "ImptoReten", "http://www.sii.cl/SiiDte", true, false, null, null, ConversionType.type_None, null, false);
		}
		return _parentElementInfo;
	}

	@Override
    protected ElementInfo[] getClassElementInfo() throws Exception
	{
		if(_elementInfo == null)
		{
			// Getters and setters are found by class and method name strings, so renaming a
			// property method without changing these strings makes init fail with InternalError.
			// The PrimitiveRestrictions strings here are what setTasaImp and setMontoImp check
			// against.
			_elementInfo = new ElementInfo[]
			{
				new ElementInfoSeqEnumMnd("TipoImp", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.ImptoReten","getTipoImp"),findSetterMethod("TelraNia.SiiDte.ImptoReten","setTipoImp","TelraNia.SiiDte.ImpAdicDTEType"), null, null, getEnumFromString("TelraNia.SiiDte.ImpAdicDTEType")),
				new ElementInfoSeqPrimOpt("TasaImp", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.ImptoReten","getTasaImp"),findSetterMethod("TelraNia.SiiDte.ImptoReten","setTasaImp","java.math.BigDecimal"), findGetterMethod("TelraNia.SiiDte.ImptoReten","isValidTasaImp"),null, null, ConversionType.type_Decimal, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("","-1","-1","0.01","100.00","","","-1")),
				new ElementInfoSeqPrimMnd("MontoImp", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.ImptoReten","getMontoImp"),findSetterMethod("TelraNia.SiiDte.ImptoReten","setMontoImp","java.math.BigInteger"), null, null, ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("","-1","-1","1","","","","-1")),
			};
		}
		return _elementInfo;
	}

	@Override
    protected AttributeInfo[] getClassAttributeInfo() throws Exception
	{
		// The element has no attributes, so an empty array is cached.
		if(_attributeInfo == null)
		{
			_attributeInfo = new AttributeInfo[]
			{
			};
		}
		return _attributeInfo;
	}
}
