/*
 * Keeps one XML element made of four children in a fixed sequence: a mandatory enumerated code, a
 * mandatory integer amount, an optional decimal factor and an optional integer credit. It converts
 * them to and from XML through static metadata that the base class reads. The constructors name
 * the element and call init, which sets defaults and builds that shared metadata. The numeric
 * setters then check each value against the restriction stored at that child's index in the
 * metadata. Each optional child has a validity flag: its getter throws while the flag is false,
 * and its setter turns the flag on.
 */
package TorreTix.SiiDte;

import TorreTix.LibroCV_v10Lib.Registration;

//
// This is a Wrapped Implementation class for TotOtrosImpA
//
public class TotOtrosImpA extends com.daltenex.ltxmllib12.XmlGeneratedClass
{
	protected ImptoType _codImp;
	protected java.math.BigInteger _totMntImp;
	/**
	 * While a flag is false, its field holds only a zero placeholder and the matching getter
	 * refuses to return it.
	 */
	protected boolean _isValidFctImpAdic;
	protected java.math.BigDecimal _fctImpAdic;
	protected boolean _isValidTotCredImp;
	protected java.math.BigInteger _totCredImp;

	public TotOtrosImpA()
	{
		setElementName("TotOtrosImp");
		init();
	}

	/**
	 * TotOtrosImpACol uses this constructor so that the items it creates carry the collection's
	 * element name.
	 */
	public TotOtrosImpA(String elementName)
	{
		setElementName(elementName);
		init();
	}

	protected void init()
	{
		try
		{
			Registration.iRegistrationIndicator = 0;
		_codImp = ImptoType.n14;
			_totMntImp = java.math.BigInteger.ZERO;


			// Both optional children start absent with zero placeholders, so reading either one
			// before its setter runs throws.
			_fctImpAdic=  new java.math.BigDecimal(0);
			_isValidFctImpAdic = false;


			_totCredImp = java.math.BigInteger.ZERO;
			_isValidTotCredImp = false;

			// Building the static metadata here ensures _elementInfo exists before any setter
			// indexes into it. Any failure has its trace printed and is turned into an
			// InternalError.
			getClassAttributeInfo();
			getClassElementInfo();

		}
		catch (com.daltenex.ltxmllib12.exceptions.LtException ex)
		{
			ex.printStackTrace();
			throw new java.lang.InternalError();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			throw new java.lang.InternalError();
		}
	}

	public Object clone() throws CloneNotSupportedException 
	{
		try
		{
			if (false)
			{
				throw (com.daltenex.ltxmllib12.exceptions.LtException) null;
			}
			TotOtrosImpA result = (TotOtrosImpA) super.clone();
			// init resets every field and flag on the copy before values are copied in. An absent
			// optional child therefore stays at a fresh zero in the copy instead of sharing the
			// source's object.
			result.init();
			result._codImp = _codImp;
			// The number is rebuilt from its text, so the copy gets its own instance with an equal
			// value.
			result._totMntImp = new java.math.BigInteger(_totMntImp.toString());

			// Only a present value is copied; otherwise the copy keeps the zero that init set.
			if (_isValidFctImpAdic)
			{
				result._fctImpAdic= new java.math.BigDecimal(_fctImpAdic.toString());
			}
			result._isValidFctImpAdic = _isValidFctImpAdic;


			if (_isValidTotCredImp)
			{
				result._totCredImp = new java.math.BigInteger(_totCredImp.toString());
			}
			result._isValidTotCredImp = _isValidTotCredImp;

			return result;
		}
		catch  ( CloneNotSupportedException ex)
		{
			ex.printStackTrace();
			throw new java.lang.InternalError();
		}
		catch (com.daltenex.ltxmllib12.exceptions.LtException ex)
		{
			ex.printStackTrace();
			throw new java.lang.InternalError();
		}
	}

 	public String getTargetNamespace()
	{
		return "http://www.sii.cl/SiiDte"; 
	}
 	public ImptoType getCodImp()
	{
		return _codImp;
	}

	public void setCodImp(ImptoType propValue)
	{
		_codImp = propValue;
	}

 	public java.math.BigInteger getTotMntImp()  throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		return _totMntImp;
	}

	public void setTotMntImp(java.math.BigInteger propValue)  throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		 // The check runs before the assignment, so a rejected value throws and the old amount
		 // stays in place. Index 1 is TotMntImp's position in getClassElementInfo.
		 _elementInfo[1].checkRestriction((java.math.BigInteger)propValue);
		_totMntImp = propValue;
	}

 	public java.math.BigDecimal getFctImpAdic()  throws com.daltenex.ltxmllib12.exceptions.LtException
	{
 		if (!_isValidFctImpAdic)
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property FctImpAdic is not valid. Set FctImpAdicValid = true");
		
		return _fctImpAdic;
	}

	public void setFctImpAdic(java.math.BigDecimal propValue)  throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		 // Index 2 is FctImpAdic's entry. The flag is set only after the check passes, so a
		 // rejected value leaves the child absent if it was absent before.
		 _elementInfo[2].checkRestriction((java.math.BigDecimal)propValue);
		_isValidFctImpAdic=true;
		_fctImpAdic = propValue;
	}

	public boolean isValidFctImpAdic() 
	{
		return _isValidFctImpAdic;
	}

	public void setValidFctImpAdic(boolean propValue) throws com.daltenex.ltxmllib12.exceptions.LtException 
	{ 
		// The value is cleared only when the flag actually changes, whichever way it changes;
		// passing the current flag keeps the stored value. Turning the flag on therefore leaves
		// zero until setFctImpAdic is called.
		if (propValue != _isValidFctImpAdic)
		{
			// reset the value directly, since zero lies outside the restriction range
			_fctImpAdic = new java.math.BigDecimal(0);
			_isValidFctImpAdic = propValue;
		}
	}

 	public java.math.BigInteger getTotCredImp()  throws com.daltenex.ltxmllib12.exceptions.LtException
	{
 		if (!_isValidTotCredImp)
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property TotCredImp is not valid. Set TotCredImpValid = true");
		
		return _totCredImp;
	}

	public void setTotCredImp(java.math.BigInteger propValue)  throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		 // Index 3 is TotCredImp's entry in the element metadata.
		 _elementInfo[3].checkRestriction((java.math.BigInteger)propValue);
		_isValidTotCredImp=true;
		_totCredImp = propValue;
	}

	public boolean isValidTotCredImp() 
	{
		return _isValidTotCredImp;
	}

	public void setValidTotCredImp(boolean propValue) throws com.daltenex.ltxmllib12.exceptions.LtException 
	{ 
		if (propValue != _isValidTotCredImp)
		{
			// reset the value through the setter so its restriction checks run
			setTotCredImp(java.math.BigInteger.ZERO);
			// The setter call just above has forced the flag to true, so this assignment must
			// follow it to store the requested state. For example, passing false on a present
			// credit ends with the value at zero and the flag false.
			_isValidTotCredImp = propValue;
		}
	}

	public String getNamespace()
	{
		return "http://www.sii.cl/SiiDte";
	}
	
	/**
	 * The collection classes hand this object to the base class's serialization calls through this
	 * method.
	 */
	public com.daltenex.ltxmllib12.XmlObjectBase getBase()
	{
		return this; 
	}

	 /**
	  * The body is empty, so events raised by the base class cause no reaction here.
	  */
	 protected void onEvent(com.daltenex.ltxmllib12.XmlObjectBase xmlObject, int eventId, Object data)    throws com.daltenex.ltxmllib12.exceptions.LtInvalidStateException
	 {
	 }

 
	/**
	 * This field is static, so it is built once and shared by every instance.
	 */
	private static com.daltenex.ltxmllib12.ParentElementInfo _parentElementInfo = null;

	protected com.daltenex.ltxmllib12.ParentElementInfo getClassInfo() throws  Exception 
	{ 
	
		if (_parentElementInfo == null)
		{
			_parentElementInfo = new com.daltenex.ltxmllib12.ParentElementInfo(
			com.daltenex.ltxmllib12.XmlElementGroupType.Sequence,
			com.daltenex.ltxmllib12.XmlElementType.Element,
			"TotOtrosImp",
			"http://www.sii.cl/SiiDte",
			true,
			false,
			null,
			null,
			com.daltenex.ltxmllib12.ConversionType.type_None,
			null,
			false);
		
		}
		return _parentElementInfo;
	}

	private static com.daltenex.ltxmllib12.ElementInfo[] _elementInfo = null;

	protected com.daltenex.ltxmllib12.ElementInfo[] getClassElementInfo() throws  Exception 
	{	
		if (_elementInfo == null)
		{

			// Entry order gives the child order in the sequence and the index each setter passes
			// to checkRestriction, so reordering entries breaks those setters. Accessors are
			// located by name strings, so renaming an accessor needs the matching string changed
			// too.
			_elementInfo = new com.daltenex.ltxmllib12.ElementInfo[]  {
				new com.daltenex.ltxmllib12.data.ElementInfoSeqEnumMnd(
					"CodImp", 
					"http://www.sii.cl/SiiDte",  
					findGetterMethod("TorreTix.SiiDte.TotOtrosImpA", "getCodImp"),					findSetterMethod("TorreTix.SiiDte.TotOtrosImpA", "setCodImp", "TorreTix.SiiDte.ImptoType"),					null,					null,					getEnumFromString("TorreTix.SiiDte.ImptoType")
					),		
				new  com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd(
					"TotMntImp", 
					"http://www.sii.cl/SiiDte",  
					findGetterMethod("TorreTix.SiiDte.TotOtrosImpA", "getTotMntImp"),					findSetterMethod("TorreTix.SiiDte.TotOtrosImpA", "setTotMntImp", "java.math.BigInteger"),					null,					null,					com.daltenex.ltxmllib12.ConversionType.type_Integer,					null,					com.daltenex.ltxmllib12.WhitespaceRule.Collapse,					new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")
					
				),
				new  com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt(
					"FctImpAdic", 
					"http://www.sii.cl/SiiDte",  
					findGetterMethod("TorreTix.SiiDte.TotOtrosImpA", "getFctImpAdic"),					findSetterMethod("TorreTix.SiiDte.TotOtrosImpA", "setFctImpAdic", "java.math.BigDecimal"), 
					findGetterMethod("TorreTix.SiiDte.TotOtrosImpA", "isValidFctImpAdic"), 
					null,					null,					com.daltenex.ltxmllib12.ConversionType.type_Decimal,					null,					com.daltenex.ltxmllib12.WhitespaceRule.Collapse,					new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "0.001", "1.000", "", "", "-1")
					
				),
				new  com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt(
					"TotCredImp", 
					"http://www.sii.cl/SiiDte",  
					findGetterMethod("TorreTix.SiiDte.TotOtrosImpA", "getTotCredImp"),					findSetterMethod("TorreTix.SiiDte.TotOtrosImpA", "setTotCredImp", "java.math.BigInteger"), 
					findGetterMethod("TorreTix.SiiDte.TotOtrosImpA", "isValidTotCredImp"), 
					null,					null,					com.daltenex.ltxmllib12.ConversionType.type_Integer,					null,					com.daltenex.ltxmllib12.WhitespaceRule.Collapse,					new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "0", "", "", "", "-1")
					
				)
			}	;
			
		}
	
		return _elementInfo;	
	}

	private static com.daltenex.ltxmllib12.AttributeInfo[] _attributeInfo = null;

	protected com.daltenex.ltxmllib12.AttributeInfo[] getClassAttributeInfo() throws  Exception 
	{
		if (_attributeInfo == null)
		{	
			// The array is empty because this element has no attributes.
			_attributeInfo = new com.daltenex.ltxmllib12.AttributeInfo[]  {			}	;
		}
		return _attributeInfo;
	
	}

}
