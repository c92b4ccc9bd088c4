/*
 * Holds one discount entry made of a discount type (a DineroPorcentajeType) and a decimal value.
 * Both are listed as mandatory elements of a sequence named SubDscto. setValorDscto checks each
 * value against the restriction in the second static ElementInfo entry before storing it. clone
 * starts from init defaults and then copies both values. No child emits events, so onEvent does
 * nothing.
 */
package TelraNia.SiiDte;

import TelraNia.EnvioDTE_v10Lib.Registration;

import com.daltenex.ltxmllib12.XmlGeneratedClass;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

public class SubDscto extends XmlGeneratedClass
{


	protected DineroPorcentajeType _tipoDscto;
	protected java.math.BigDecimal _valorDscto;

	public SubDscto()
	{
		setElementName("SubDscto");
		init();
	}
	public SubDscto(String elementName)
	{
		setElementName(elementName);
		init();
	}


	protected void init()
	{
		try
		{
			Registration.iRegistrationIndicator = 0;
			// Defaults to Percent. The value is assigned directly, so no restriction check runs
			// here.
			_tipoDscto = DineroPorcentajeType.Percent;
			// Assigned directly, so the 0.01 lower bound checked by setValorDscto is not applied
			// to this default.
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
			SubDscto newObject = (SubDscto) super.clone();
			newObject.init();
			newObject._tipoDscto = this._tipoDscto;
			// Rebuilding the value from its string gives a separate BigDecimal with the same value
			// and scale. The enum above is shared because its constants are single instances.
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


	public DineroPorcentajeType getTipoDscto()
	{
		return this._tipoDscto;
	}

	public void setTipoDscto(DineroPorcentajeType value)
	{
		this._tipoDscto = value;		
	}

	public java.math.BigDecimal getValorDscto()throws LtException
	{
		  return this._valorDscto;
		}

	public void setValorDscto(java.math.BigDecimal value)throws LtException
	{
		// Index 1 is the ValorDscto entry in getClassElementInfo, so reordering that array would
		// validate against the wrong rule. A value that fails the check throws before the field
		// changes.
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
				new com.daltenex.ltxmllib12.data.ElementInfoSeqEnumMnd("TipoDscto", "http://www.sii.cl/SiiDte",findGetterMethod("TelraNia.SiiDte.SubDscto","getTipoDscto"),findSetterMethod("TelraNia.SiiDte.SubDscto", "setTipoDscto" ,"TelraNia.SiiDte.DineroPorcentajeType"),null,null,getEnumFromString("TelraNia.SiiDte.DineroPorcentajeType")),
				new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd("ValorDscto", "http://www.sii.cl/SiiDte",findGetterMethod("TelraNia.SiiDte.SubDscto","getValorDscto"),findSetterMethod("TelraNia.SiiDte.SubDscto", "setValorDscto" ,"java.math.BigDecimal"),null,null,com.daltenex.ltxmllib12.ConversionType.type_Decimal,null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse,new com.daltenex.ltxmllib12.PrimitiveRestrictions("","-1","-1","0.01","9999999999999999.99","","","-1"))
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
