/*
 * Models a charge entry as an XML-bindable object written under the same SubRecargo element name
 * as SubRecargo. It differs in storing TipoRecargo as a SubRecargoA_TipoRecargo, whose two
 * constants are written as "$" and "%". Constructors set the element name and call init, which
 * resets the fields and fills static metadata tables built on first use. Those tables link each
 * element name to reflected accessors, and SubRecargoACol reaches each instance through getBase.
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
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

public class SubRecargoA extends XmlGeneratedClass
{
  protected SubRecargoA_TipoRecargo _tipoRecargo;
  protected java.math.BigDecimal _valorRecargo;

  public SubRecargoA()
  {
    setElementName("SubRecargo");
    init();
  }

  public SubRecargoA(String elementName)
  {
    setElementName(elementName);
    init();
  }

  /**
   * Called by both constructors and by clone. It sets the defaults Dollar and zero, and wraps any
   * checked failure in InternalError.
   */
  protected void init()
  {
    try
    {
      Registration.iRegistrationIndicator = 0;

      _tipoRecargo = SubRecargoA_TipoRecargo.Dollar;
      _valorRecargo = new java.math.BigDecimal("0");
      // Building the tables here makes sure _elementInfo is set before setValorRecargo indexes
      // into it.
      getClassAttributeInfo();
      getClassElementInfo();
    }
    catch(LtException e)
    {
      e.printStackTrace();
      throw new InternalError();
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
      throw new InternalError();
    }
  }

  public Object clone() throws CloneNotSupportedException
  {

    try
    {
	  // The shallow copy from super.clone is reset by init, so the field copies below must come
	  // after it.
	  SubRecargoA newObject = (SubRecargoA)super.clone();
      newObject.init();

      // The enum constant is shared by reference, which is sound because each
      // SubRecargoA_TipoRecargo value is a single static instance.
      newObject._tipoRecargo = this._tipoRecargo;
      // Round-tripping through toString gives the clone its own BigDecimal with the same value and
      // scale, for example 3.00 stays 3.00.
      newObject._valorRecargo = new java.math.BigDecimal(this._valorRecargo.toString());
      return newObject;
    }
    catch(CloneNotSupportedException e)
    {
      e.printStackTrace();
      throw new InternalError();
    }
  }

	public String getTargetNamespace()
	{
		return "http://www.sii.cl/SiiDte";
	}
 public SubRecargoA_TipoRecargo getTipoRecargo()
  {
    return _tipoRecargo;
  }

  public void setTipoRecargo(SubRecargoA_TipoRecargo value)
  {

    _tipoRecargo = value;
  }

  public java.math.BigDecimal getValorRecargo()  throws LtException
  {
    return _valorRecargo;
  }

  public void setValorRecargo(java.math.BigDecimal value) throws LtException
  {
    // Checks the value against the ValorRecargo restrictions, entry 1 of the table, before storing
    // it; an exception here leaves the previous value untouched.
    _elementInfo[1].checkRestriction(value);
    _valorRecargo = value;
  }


  public String getNamespace()
  {
    return "http://www.sii.cl/SiiDte";
  }

  /**
   * Returns the object itself. The collection class passes this to the library's toXml and fromXml
   * helpers.
   */
  public XmlObjectBase getBase()
  {
    return this;
  }

	protected void onEvent(XmlObjectBase msgSource, int msgType, Object data) throws LtInvalidStateException
	{
		// todo callback may be implemented by client code
	}

  /**
   * These static caches are shared by all instances and are filled lazily by the three getters
   * below.
   */
  private static ParentElementInfo _parentElementInfo = null;
  private static volatile ElementInfo[]  _elementInfo = null;
  private static AttributeInfo[] _attributeInfo = null;

  protected ParentElementInfo getClassInfo() throws Exception
  {
    if(_parentElementInfo == null)
    {
     _parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "SubRecargo", "http://www.sii.cl/SiiDte", true, false, null, null, ConversionType.type_None, null, false);

     }
    return _parentElementInfo;
  }

  protected ElementInfo[] getClassElementInfo() throws Exception
  {
    if(_elementInfo == null)
    {
      // The setter names and type names given here must match the declared methods exactly, since
      // they are looked up by name. The position of ValorRecargo must also stay at index 1.
      _elementInfo = new ElementInfo[] {

        new ElementInfoSeqEnumMnd("TipoRecargo", "http://www.sii.cl/SiiDte",
          findGetterMethod("TelraNia.SiiDte.SubRecargoA", "getTipoRecargo"),
          findSetterMethod("TelraNia.SiiDte.SubRecargoA", "setTipoRecargo", "TelraNia.SiiDte.SubRecargoA_TipoRecargo"),
          null, null,getEnumFromString("TelraNia.SiiDte.SubRecargoA_TipoRecargo")),

        new ElementInfoSeqPrimMnd("ValorRecargo", "http://www.sii.cl/SiiDte",
          findGetterMethod("TelraNia.SiiDte.SubRecargoA", "getValorRecargo"),
          findSetterMethod("TelraNia.SiiDte.SubRecargoA", "setValorRecargo", "java.math.BigDecimal"),
          null, null, ConversionType.type_Decimal, null , WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "0.01", "9999999999999999.99", "", "", "-1"))};
    }
    return _elementInfo;
  }

  protected AttributeInfo[] getClassAttributeInfo() throws Exception
  {
    if(_attributeInfo == null)
    {
      // An empty array means no attributes. Because it is non-null, it is built only once.
      _attributeInfo = new AttributeInfo[] {};
	}
    return _attributeInfo;
  }

}
