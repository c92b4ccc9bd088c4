/*
 * Models a RangoAnulados element holding a mandatory Inicial integer and an optional Final integer
 * whose presence is tracked by a separate flag. Each setter checks its value against the
 * restriction in the matching entry of the static element metadata before storing it. getFinal
 * refuses to answer until Final is marked present, either by setFinal or by setValidFinal(true).
 * The metadata hands isValidFinal to the framework as the presence test for Final. init resets
 * both values to zero and the flag to false, and clone relies on that reset before it copies the
 * source state.
 */
package EvraTix.SiiDte;

import BravaRen.Registration;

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
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

import java.math.BigInteger;

public class RangoAnulados extends XmlGeneratedClass
{
	protected BigInteger _inicial;
	/**
	 * False means Final is absent. In that state getFinal throws and _final holds zero, because
	 * every path that clears the flag also stores zero.
	 */
	protected boolean  _isValidFinal;
	protected BigInteger _final;
	private static ParentElementInfo _parentElementInfo = null;
	private static volatile ElementInfo[] _elementInfo = null;
	private static AttributeInfo[] _attributeInfo = null;
	
	public RangoAnulados()
	{
		setElementName("RangoAnulados");
		init();
	}

	public RangoAnulados(String sElementName)
	{
		setElementName(sElementName);
		init();
	}

	protected void init() 
	{ 
		try 
		{ 
           Registration.iRegistrationIndicator = 0; //reset the registration indicator
			// Zero is a placeholder until a setter or the parser supplies a value. It is assigned
			// directly, so checkRestriction does not run on it.
			_inicial = BigInteger.ZERO; 
			_final = BigInteger.ZERO; 

			getClassAttributeInfo(); //force class init of attribute infos
			getClassElementInfo(); //force class init of element infos
			
			// Final starts absent on every new instance, and on every clone before its state is
			// copied over.
			_isValidFinal = false;
		}
		catch (LtException e) { e.printStackTrace(); throw new java.lang.InternalError();} 
		catch (Exception e) { e.printStackTrace(); throw new java.lang.InternalError();} 
	} 

	public Object clone() throws CloneNotSupportedException
	{ 
		try 
		{ 
			RangoAnulados copyObj = (RangoAnulados) super.clone(); 
			copyObj.init(); //mimic  constructor --create any composition objects
			copyObj._inicial = new BigInteger(_inicial.toString());//clone immutable
			// The value is copied only when Final is present. An absent Final keeps the zero that
			// init just stored, so the rule that an absent Final holds zero still holds in the
			// copy.
			if(_isValidFinal)
			{
				copyObj._final = new BigInteger(_final.toString());
			}
			copyObj._isValidFinal = _isValidFinal;
			return copyObj; 
		} 
		catch (java.lang.CloneNotSupportedException e) { e.printStackTrace(); throw new java.lang.InternalError();} 
	} 

	public java.lang.String getTargetNamespace()
	{
		return "http://www.sii.cl/SiiDte";
	} 

	public java.math.BigInteger getInicial()throws LtException
	{
		return _inicial;
	} 

	public void setInicial(java.math.BigInteger newVal)throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		// Index 0 is the Inicial entry and index 1 is the Final entry, matching the array order in
		// getClassElementInfo. Reordering that array would change which rule each setter checks.
		// The array is non-null here because every constructor runs init first.
		_elementInfo[0].checkRestriction(newVal); 
		_inicial = newVal;
	} 

	public java.math.BigInteger getFinal()throws LtException
	{
		// Example: after new RangoAnulados(), getFinal throws. Once setFinal(v) succeeds, it
		// returns v. After setValidFinal(false), it throws again.
		if (_isValidFinal == false)
		{
			throw new LtInvalidStateException("The Property Final is not valid. Set FinalValid = true");
		}		
		return _final;
	} 

	public void setFinal(java.math.BigInteger newVal)throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		_elementInfo[1].checkRestriction(newVal); 
		// The flag is set only after the check; if the check throws, both the flag and the old
		// value stay unchanged.
		_isValidFinal = true;
		_final = newVal;
	} 

	public boolean isValidFinal()
	{
		return _isValidFinal;
	} 

	public void setValidFinal(boolean newVal)throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		// Requesting the current state does nothing, so setValidFinal(true) on a present Final
		// keeps its value. A real change clears the value either way, so setValidFinal(true) on an
		// absent Final makes it present with value zero.
		if (newVal != _isValidFinal)
		{
			// Zero is stored directly, as in init(), since it lies below Final's minimum of 1; the
			// next line then applies the requested state.
			_final = BigInteger.ZERO;
			_isValidFinal = newVal;
		}
	} 

	public String getNamespace() 
	 { 
		return "http://www.sii.cl/SiiDte"; 
	} 

	public XmlObjectBase getBase()
	{
		return this;
	}

	protected void onEvent(XmlObjectBase obj, int action, Object data) throws LtInvalidStateException 
	{ 
	} 

    protected ParentElementInfo getClassInfo() throws java.lang.Exception 
    { 
		if(_parentElementInfo == null)
        {         
			_parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "RangoAnulados", "http://www.sii.cl/SiiDte", true, false, null, null, ConversionType.type_None,null, false); 
        } 
        return _parentElementInfo;
   	} 

    protected ElementInfo[] getClassElementInfo() throws java.lang.Exception 
   	{ 
		if(_elementInfo == null)
		{
			// Final uses the optional-element form with isValidFinal as an extra accessor, which
			// the framework gets for testing presence. Inicial uses the mandatory form, which has
			// none.
			_elementInfo = new ElementInfo[]
			{
				new ElementInfoSeqPrimMnd("Inicial", "http://www.sii.cl/SiiDte", findGetterMethod("EvraTix.SiiDte.RangoAnulados","getInicial"), findSetterMethod("EvraTix.SiiDte.RangoAnulados","setInicial","java.math.BigInteger"), null, null, ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "1", "", "", "", "-1")),
				new ElementInfoSeqPrimOpt("Final", "http://www.sii.cl/SiiDte", findGetterMethod("EvraTix.SiiDte.RangoAnulados","getFinal"), findSetterMethod("EvraTix.SiiDte.RangoAnulados","setFinal","java.math.BigInteger"), findGetterMethod("EvraTix.SiiDte.RangoAnulados","isValidFinal"), null, null, ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "1", "", "", "", "-1"))
			}; 
		}
	    return _elementInfo;
   	} 

	protected AttributeInfo[] getClassAttributeInfo() throws java.lang.Exception 
	{ 
		if(_attributeInfo == null)
		{
			// There are no attributes. The empty array is still cached, so later calls skip
			// building it.
			_attributeInfo = new AttributeInfo[]
			{
			};
		}
	    return _attributeInfo;
	} 
}
