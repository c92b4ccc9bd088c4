/*
 * Holds a discount entry whose type is a SubDsctoA_TipoDscto ("$" or "%") and whose value is a
 * decimal. Its XML element is still named SubDscto, not SubDsctoA. The entry is a mandatory
 * two-element sequence. The value setter checks the restriction in the second static ElementInfo
 * entry before storing. clone rebuilds defaults through init and then copies both fields into the
 * new object.
 */
package TelraNia.SiiDte;

import TelraNia.EnvioDTE_v10Lib.Registration;

import com.daltenex.ltxmllib12.XmlGeneratedClass;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

public class SubDsctoA extends XmlGeneratedClass
{


	protected SubDsctoA_TipoDscto _tipoDscto;
	protected java.math.BigDecimal _valorDscto;

	public SubDsctoA()
	{
		// The default element name is "SubDscto", matching the name passed to ParentElementInfo
		// below.
		setElementName("SubDscto");
		init();
	}
	public SubDsctoA(String elementName)
	{
		setElementName(elementName);
		init();
	}


	protected void init()
	{
		try
		{
			Registration.iRegistrationIndicator = 0;
			// Defaults to Dollar, unlike SubDscto, which defaults to Percent.
			_tipoDscto = SubDsctoA_TipoDscto.Dollar;
			// Stored without the restriction check, so this zero does not pass through the 0.01
			// bound.
			_valorDscto = new java.math.BigDecimal(0);
			getClassAttributeInfo();
			getClassElementInfo();
		}
		catch (LtException e)
		{
			e.printStackTrace();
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
			// keeps the LtException handler below reachable for the compiler
			if (false)
			{
				throw (LtException) null;
			}
			SubDsctoA newObject = (SubDsctoA) super.clone();
			// init resets the fields on the shallow copy before this object's values are written
			// over them.
			newObject.init();
			newObject._tipoDscto = this._tipoDscto;
			// Making a new BigDecimal from the string keeps the scale, so 5.00 stays 5.00.
			newObject._valorDscto = new java.math.BigDecimal(this._valorDscto.toString());
			return newObject;
		}
		catch (CloneNotSupportedException e)
		{
			e.printStackTrace();
			throw new java.lang.InternalError();
		}
		catch (LtException e)
		{
			e.printStackTrace();
			throw new java.lang.InternalError();
		}
	}

	public java.lang.String getTargetNamespace()
	{
		return "http://www.sii.cl/SiiDte";
	}


	public SubDsctoA_TipoDscto getTipoDscto()
	{
		return this._tipoDscto;
	}

	public void setTipoDscto(SubDsctoA_TipoDscto value)
	{
		this._tipoDscto = value;		
	}

	public java.math.BigDecimal getValorDscto()throws LtException
	{
		  return this._valorDscto;
		}

	public void setValorDscto(java.math.BigDecimal value)throws LtException
	{
		// Relies on _elementInfo having been filled by init. Index 1 must remain the ValorDscto
		// entry.
		_elementInfo[1].checkRestriction(value);
		this._valorDscto = value;		
	}


	@Override
	public String getNamespace()
	{
		return "http://www.sii.cl/SiiDte";
	}

	@Override
	public com.daltenex.ltxmllib12.XmlObjectBase getBase()
	{
		return this;
	}

	@Override
	protected void onEvent(com.daltenex.ltxmllib12.XmlObjectBase msgSource, int msgType, Object data) throws LtInvalidStateException
	{
	}


	@Override protected com.daltenex.ltxmllib12.ParentElementInfo getClassInfo() throws Exception
	{
		if (_parentElementInfo == null)
			_parentElementInfo = new com.daltenex.ltxmllib12.ParentElementInfo(com.daltenex.ltxmllib12.XmlElementGroupType.Sequence, com.daltenex.ltxmllib12.XmlElementType.Element, "SubDscto", "http://www.sii.cl/SiiDte", true, false, null, null, com.daltenex.ltxmllib12.ConversionType.type_None, null, false);
		return _parentElementInfo;
	}
	@Override protected com.daltenex.ltxmllib12.ElementInfo[] getClassElementInfo() throws Exception
	{
		if (_elementInfo == null)
			_elementInfo = new com.daltenex.ltxmllib12.ElementInfo[] {
				new com.daltenex.ltxmllib12.data.ElementInfoSeqEnumMnd("TipoDscto", "http://www.sii.cl/SiiDte",findGetterMethod("TelraNia.SiiDte.SubDsctoA","getTipoDscto"),findSetterMethod("TelraNia.SiiDte.SubDsctoA", "setTipoDscto" ,"TelraNia.SiiDte.SubDsctoA_TipoDscto"),null,null,getEnumFromString("TelraNia.SiiDte.SubDsctoA_TipoDscto")),
				new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd("ValorDscto", "http://www.sii.cl/SiiDte",findGetterMethod("TelraNia.SiiDte.SubDsctoA","getValorDscto"),findSetterMethod("TelraNia.SiiDte.SubDsctoA", "setValorDscto" ,"java.math.BigDecimal"),null,null,com.daltenex.ltxmllib12.ConversionType.type_Decimal,null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse,new com.daltenex.ltxmllib12.PrimitiveRestrictions("","-1","-1","0.01","9999999999999999.99","","","-1"))
		};
		return _elementInfo;
	}
	@Override protected com.daltenex.ltxmllib12.AttributeInfo[] getClassAttributeInfo() throws Exception
	{
		if (_attributeInfo == null)
			_attributeInfo = new com.daltenex.ltxmllib12.AttributeInfo[] {
		};
		return _attributeInfo;
	}
	private static com.daltenex.ltxmllib12.ParentElementInfo _parentElementInfo = null;
	private static com.daltenex.ltxmllib12.ElementInfo[] _elementInfo = null;
	private static com.daltenex.ltxmllib12.AttributeInfo[] _attributeInfo = null;
}
