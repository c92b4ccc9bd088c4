/*
 * Holds one XML element with three child values in sequence: a tax type code, an optional rate
 * guarded by a validity flag, and a mandatory amount. Constructors call init, which sets defaults
 * and builds the static element and attribute tables that all instances share. Both decimal
 * setters check their value against the restrictions in that element table before storing it, so
 * the table must exist before they run. The library reaches the getters and setters through the
 * same table.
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

public class ImpRetOtrMnda extends XmlGeneratedClass {


	protected ImpAdicDTEType _tipoImpOtrMnda;


	/**
	 * True only when a rate is present. The rate setter sets it, getTasaImpOtrMnda throws while it
	 * is false, and clone copies the rate only when it is set.
	 */
	protected boolean _isValidTasaImpOtrMnda;

	protected BigDecimal _tasaImpOtrMnda;


	protected BigDecimal _vlrImpOtrMnda;


	//default constructor
	public ImpRetOtrMnda()
	{


	    setElementName("ImpRetOtrMnda");

	init();
	}

	//constructor for derived class
	public ImpRetOtrMnda(String strElementName)
	{


	    setElementName(strElementName);

	init();
	}



	protected void init()
	{

	    try
	    {
        Registration.iRegistrationIndicator = 0;
	        _tipoImpOtrMnda = ImpAdicDTEType.n14;
		// Defaults are zero and are set without the restriction checks that the setters apply.
		_tasaImpOtrMnda = new BigDecimal(0);
		_isValidTasaImpOtrMnda = false;
		_vlrImpOtrMnda = new BigDecimal(0);

//load the class reflection info up front

getClassAttributeInfo();
// Builds the shared element table on first use. The setters index into it, using entry 1 for the
// rate and entry 2 for the amount.
getClassElementInfo();
	    }
	    catch(LtException ex)
	    {
			ex.printStackTrace();
			// Any failure during setup becomes an InternalError, so the constructors declare no
			// checked exceptions.
			throw new InternalError();
	    }
		catch(Exception ex)
	    {
			ex.printStackTrace();
			throw new InternalError();
	    }
		
	}

	public Object clone()	 throws CloneNotSupportedException
	  {
		try
		{
			ImpRetOtrMnda newObject = (ImpRetOtrMnda) super.clone();
				// Running init on the copy first resets its fields to defaults; the lines after it
				// then copy the original's values over them.
				newObject.init();

        	//copy across base class attributes and elements
			// primitives and enums
			newObject._tipoImpOtrMnda = _tipoImpOtrMnda;	

			// When the rate is not valid, the copy keeps the zero set by init rather than the
			// original's stored rate.
			if (_isValidTasaImpOtrMnda)
			{
				// Rebuilding from the string gives the copy its own BigDecimal with the same
				// scale, so 1.50 stays 1.50.
				newObject._tasaImpOtrMnda = new BigDecimal(_tasaImpOtrMnda.toString());
			}
			newObject._isValidTasaImpOtrMnda = _isValidTasaImpOtrMnda;	
			newObject._vlrImpOtrMnda = new BigDecimal(_vlrImpOtrMnda.toString());	

			return newObject;
		}
		catch(CloneNotSupportedException ex)
		{
	    	ex.printStackTrace();
		    throw new InternalError();
		}
	}


    public String getTargetNamespace() {
        return "http://www.sii.cl/SiiDte";
    }

	public ImpAdicDTEType getTipoImpOtrMnda()
	{
		return _tipoImpOtrMnda;
	}

	public void setTipoImpOtrMnda( ImpAdicDTEType value)
	
	{
		_tipoImpOtrMnda = value;
	}






	/**
	 * Tax Rate
	 */

	public BigDecimal getTasaImpOtrMnda() throws LtException
	{
		// An absent rate is reported by an exception rather than by returning the stored zero.
		if(!_isValidTasaImpOtrMnda)
			throw new LtInvalidStateException("The Property TasaImpOtrMnda is not valid. Set TasaImpOtrMndaValid = true");
		return _tasaImpOtrMnda;
	}

	/**
	 * Tax Rate
	 */

	public void setTasaImpOtrMnda( BigDecimal value) throws LtException
	
	
		
	{
		
		// The check runs before anything is stored, so a rejected value leaves both the flag and
		// the previous rate unchanged.
		_elementInfo[1].checkRestriction(value);
 		
		_isValidTasaImpOtrMnda = true;
		_tasaImpOtrMnda = value;
	}

	public boolean isValidTasaImpOtrMnda()
	{
		return _isValidTasaImpOtrMnda;
	}

	public void setValidTasaImpOtrMnda(boolean value) throws LtException
	{
		// Passing the current flag value changes nothing, so the stored rate survives. A switch
		// from false to true leaves a valid rate of zero.
		if(value != _isValidTasaImpOtrMnda)
		{
// The stored rate is reset to zero directly, without the setter's range check. The
// next line then puts the flag to the requested value.
_tasaImpOtrMnda = new BigDecimal(0);

			_isValidTasaImpOtrMnda = value;
		}
	}
	/**
	 * Tax Amount
	 */

	public BigDecimal getVlrImpOtrMnda() throws LtException
	{
	
		// The amount is mandatory, so it has no validity flag and is returned as stored.
		return _vlrImpOtrMnda;
	}

	/**
	 * Tax Amount
	 */

	public void setVlrImpOtrMnda( BigDecimal value) throws LtException
	
	
		
	{
		
		_elementInfo[2].checkRestriction(value);
 		
		
		_vlrImpOtrMnda = value;
	}



	
//======================================
//	Microsoft DOT NET"ism
//======================================
public String getNamespace()
{ 
	return "http://www.sii.cl/SiiDte";
}

public XmlObjectBase getBase()
{ 
	return this;
}


	 protected void onEvent(XmlObjectBase msgSource, int messageType, Object data) throws LtInvalidStateException
	 {
	 }

	//======================================
	//	Reflection Lite
	//======================================

	private static ParentElementInfo _parentElementInfo = null;
	private static com.daltenex.ltxmllib12.ElementInfo[] _elementInfo = null;
	private static com.daltenex.ltxmllib12.AttributeInfo[] _attributeInfo = null;

	protected ParentElementInfo getClassInfo() throws Exception {
		if(_parentElementInfo == null)
		{
			_parentElementInfo = new ParentElementInfo(
			XmlElementGroupType.Sequence, XmlElementType.Element, "ImpRetOtrMnda", 
			"http://www.sii.cl/SiiDte", true, false, 
			 null, null, ConversionType.type_None, null, false);
		}
		return _parentElementInfo;
	}

	protected com.daltenex.ltxmllib12.ElementInfo[]  getClassElementInfo() throws Exception {
		if(_elementInfo == null)
		{
			// Entries follow the child element order TipoImpOtrMnda, TasaImpOtrMnda,
			// VlrImpOtrMnda. The setters rely on these positions, so reordering the entries would
			// make them check against the wrong restrictions. Entries 1 and 2 carry the bound
			// values 0.01 and 999.99 for the rate, and 0.0001 and 99999999999999.9999 for the
			// amount.
			_elementInfo = new com.daltenex.ltxmllib12.ElementInfo[3];
			
			// TipoImpOtrMnda
			_elementInfo[0] = new ElementInfoSeqEnumMnd("TipoImpOtrMnda", 
				"http://www.sii.cl/SiiDte", 
				findGetterMethod("TelraNia.SiiDte.ImpRetOtrMnda", "getTipoImpOtrMnda"), 
				findSetterMethod("TelraNia.SiiDte.ImpRetOtrMnda", "setTipoImpOtrMnda", "TelraNia.SiiDte.ImpAdicDTEType"), 
				null, null, getEnumFromString("TelraNia.SiiDte.ImpAdicDTEType"));
			// TasaImpOtrMnda
			_elementInfo[1] = new ElementInfoSeqPrimOpt("TasaImpOtrMnda", 
				"http://www.sii.cl/SiiDte", 
				findGetterMethod("TelraNia.SiiDte.ImpRetOtrMnda", "getTasaImpOtrMnda"), 
				findSetterMethod("TelraNia.SiiDte.ImpRetOtrMnda", "setTasaImpOtrMnda", "java.math.BigDecimal"), 
				findGetterMethod("TelraNia.SiiDte.ImpRetOtrMnda", "isValidTasaImpOtrMnda"), 
				null, null, ConversionType.type_Decimal, 
				null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "0.01", "999.99", "", "", "-1"));
			// VlrImpOtrMnda
			_elementInfo[2] = new ElementInfoSeqPrimMnd("VlrImpOtrMnda", 
				"http://www.sii.cl/SiiDte", 
				findGetterMethod("TelraNia.SiiDte.ImpRetOtrMnda", "getVlrImpOtrMnda"), 
				findSetterMethod("TelraNia.SiiDte.ImpRetOtrMnda", "setVlrImpOtrMnda", "java.math.BigDecimal"), 
				null, null, ConversionType.type_Decimal, 
				null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "0.0001", "99999999999999.9999", "", "", "-1"));
		}
		return _elementInfo;
	}

	protected com.daltenex.ltxmllib12.AttributeInfo[]  getClassAttributeInfo() throws Exception {
		if(_attributeInfo == null)
		{

			// An empty array, because the element has no attributes.
			_attributeInfo = new AttributeInfo[0];
		}
		return _attributeInfo;
	}

}
