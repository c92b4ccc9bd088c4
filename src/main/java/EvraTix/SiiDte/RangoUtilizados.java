/*
 * Models a RangoUtilizados element with two mandatory integers, Inicial and Final, and no presence
 * flags, unlike RangoAnulados, whose Final is optional. Each setter checks its value against the
 * rule in its entry of the static element metadata, then stores it. init sets both values to zero
 * and builds the shared metadata. clone reruns init on the shallow copy and then copies both
 * values from the source.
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
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

import java.math.BigInteger;

public class RangoUtilizados extends XmlGeneratedClass
{
	protected BigInteger _inicial;
	/**
	 * Always present, so getFinal returns it without any validity check.
	 */
	protected BigInteger _final;
	private static ParentElementInfo _parentElementInfo = null;
	private static volatile ElementInfo[] _elementInfo = null;
	private static AttributeInfo[] _attributeInfo = null;
	
	public RangoUtilizados()
	{
		setElementName("RangoUtilizados");
		init();
	}

	public RangoUtilizados(String sElementName)
	{
		setElementName(sElementName);
		init();
	}

	protected void init() 
	{ 
		try 
		{ 
            Registration.iRegistrationIndicator = 0; //reset the registration indicator
			// Zero placeholders until a value is set or parsed. They are assigned directly, so
			// they skip the restriction check the setters apply.
			_inicial = BigInteger.ZERO; 
			_final = BigInteger.ZERO; 

			getClassAttributeInfo(); //force class init of attribute infos
			getClassElementInfo(); //force class init of element infos
		}
		catch (LtException e) { e.printStackTrace(); throw new java.lang.InternalError();} 
		catch (Exception e) { e.printStackTrace(); throw new java.lang.InternalError();} 
	} 

	public Object clone() throws CloneNotSupportedException
	{ 
		try 
		{ 
			RangoUtilizados copyObj = (RangoUtilizados) super.clone(); 
			copyObj.init(); //mimic  constructor --create any composition objects
			// Both values are rebuilt from their decimal text, giving new BigInteger objects equal
			// in value to the source's.
			copyObj._inicial = new BigInteger(_inicial.toString());
			copyObj._final = new BigInteger(_final.toString());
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
		// Index 0 links Inicial to its metadata entry by array position, so reordering the array
		// in getClassElementInfo would swap the rules. If the check throws, the old value is kept.
		_elementInfo[0].checkRestriction(newVal); 
		_inicial = newVal;
	} 

	public java.math.BigInteger getFinal()throws LtException
	{
		return _final;
	} 

	public void setFinal(java.math.BigInteger newVal)throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		// Index 1 is the Final entry. The check runs before the assignment, so if it throws the
		// old value stays.
		_elementInfo[1].checkRestriction(newVal); 
		_final = newVal;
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
			_parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "RangoUtilizados", "http://www.sii.cl/SiiDte", true, false, null, null, ConversionType.type_None,null, false); 
        } 
        return _parentElementInfo;
   	} 

    protected ElementInfo[] getClassElementInfo() throws java.lang.Exception 
   	{ 
		// Built on the first call, by whichever instance runs init first, and reused afterwards.
		// The setters index this array directly.
		if(_elementInfo == null)
		{
			// Both entries use the mandatory sequence form and name their accessors by string for
			// reflection. Renaming getInicial, getFinal or their setters must also be done in
			// these strings.
			_elementInfo = new ElementInfo[]
			{
				new ElementInfoSeqPrimMnd("Inicial", "http://www.sii.cl/SiiDte", findGetterMethod("EvraTix.SiiDte.RangoUtilizados","getInicial"), findSetterMethod("EvraTix.SiiDte.RangoUtilizados","setInicial","java.math.BigInteger"), null, null, ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "1", "", "", "", "-1")),
				new ElementInfoSeqPrimMnd("Final", "http://www.sii.cl/SiiDte", findGetterMethod("EvraTix.SiiDte.RangoUtilizados","getFinal"), findSetterMethod("EvraTix.SiiDte.RangoUtilizados","setFinal","java.math.BigInteger"), null, null, ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "1", "", "", "", "-1"))
			}; 
		}
	    return _elementInfo;
   	} 

	protected AttributeInfo[] getClassAttributeInfo() throws java.lang.Exception 
	{ 
		if(_attributeInfo == null)
		{
			// There are no attributes. The empty array is cached like the others.
			_attributeInfo = new AttributeInfo[]
			{
			};
		}
	    return _attributeInfo;
	} 
}
