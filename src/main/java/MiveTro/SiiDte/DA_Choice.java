/*
 * Holds at most one of two alternative child objects, RSAPK or DSAPK, and records which one is
 * present in _validElement. Each setter first calls ClearChoice, which nulls both alternatives and
 * stores the chosen name, and then stores its value. For example, setRSAPK(a) followed by
 * setDSAPK(b) leaves RSAPK null, DSAPK b and the selected name "DSAPK". Static metadata marks the
 * group as a Choice written as a pseudo-element, so only the selected child appears, with no
 * wrapper of its own.
 */
package MiveTro.SiiDte;

import MiveTro.EnvioBOLETA_v11Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.ParentElementInfo;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlGeneratedClass;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.data.ElementInfoChoiceClsOpt;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

public class DA_Choice extends XmlGeneratedClass
{
  protected RSAPK _rSAPK;
  protected DSAPK _dSAPK;
  /**
   * Name of the alternative currently set, or an empty string when neither is set.
   */
  protected String _validElement;
  
  public DA_Choice()
  {
    setElementName("DA_Choice");
    init();
  }
  
  public DA_Choice(String elementName)
  {
    setElementName(elementName);
    init();
  }
  
  /**
   * Resets both alternatives to null and the selection to empty, then builds the shared metadata.
   * Any failure ends in InternalError.
   */
  protected void init()
  {
    try
    {
      Registration.iRegistrationIndicator = 0;
      this._rSAPK = null;
      this._dSAPK = null;
      this._validElement = "";
      getClassAttributeInfo();
      getClassElementInfo();
      return;
    }
    catch (LtException e)
    {
      e.printStackTrace();
      throw new InternalError();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    throw new InternalError();
  }
  
  /**
   * Clearing both fields every time keeps the invariant that at most one alternative is non-null
   * and that _validElement names it.
   */
  protected void ClearChoice(String selectedElement)
  {
    try
    {
      if (false) {
        throw (LtException) null;
      }
      this._rSAPK = null;
      this._dSAPK = null;
      this._validElement = selectedElement;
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
   * Deep-copies whichever alternative is set, after init has cleared the shallow copies left by
   * super.clone, and carries over the selected name.
   */
  public Object clone()
    throws CloneNotSupportedException
  {
    try
    {
      if (false) {
        throw (LtException) null;
      }
      DA_Choice newObject = (DA_Choice)super.clone();
      
      newObject.init();
      newObject._rSAPK = null;
      if (this._rSAPK != null) {
        newObject._rSAPK = ((RSAPK)this._rSAPK.clone());
      }
      newObject._dSAPK = null;
      if (this._dSAPK != null) {
        newObject._dSAPK = ((DSAPK)this._dSAPK.clone());
      }
      newObject._validElement = this._validElement;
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
    }
    throw new InternalError();
  }
  
  public String getTargetNamespace()
  {
    return "http://www.sii.cl/SiiDte";
  }
  
  public RSAPK getRSAPK()
  {
    return this._rSAPK;
  }
  
  public void setRSAPK(RSAPK value)
    throws LtException
  {
    // Passing null selects nothing: both fields end null and the selected name is "", so this also
    // clears a DSAPK that was set earlier.
    ClearChoice(value == null ? "" : "RSAPK");
    if (value == null) {
      this._rSAPK = null;
    } else {
      // Gives the stored object the element name RSAPK, so it is written under that name.
      setElementName(value.getBase(), "RSAPK");
    }
    this._rSAPK = value;
  }
  
  public DSAPK getDSAPK()
  {
    return this._dSAPK;
  }
  
  public void setDSAPK(DSAPK value)
    throws LtException
  {
    // Mirrors setRSAPK: a non-null value replaces any RSAPK and records "DSAPK"; null clears both.
    ClearChoice(value == null ? "" : "DSAPK");
    if (value == null) {
      this._dSAPK = null;
    } else {
      setElementName(value.getBase(), "DSAPK");
    }
    this._dSAPK = value;
  }
  
  /**
   * Returns "RSAPK", "DSAPK" or "" to tell callers which getter returns a non-null value.
   */
  public String getChoiceSelectedElement()
  {
    return this._validElement;
  }
  
  public String getNamespace()
  {
    return "http://www.sii.cl/SiiDte";
  }
  
  public XmlObjectBase getBase()
  {
    return this;
  }
  
  protected void onEvent(XmlObjectBase msgSource, int msgType, Object data)
    throws LtInvalidStateException
  {}
  
  private static ParentElementInfo _parentElementInfo = null;
  private static volatile ElementInfo[] _elementInfo = null;
  private static AttributeInfo[] _attributeInfo = null;
  
  protected ParentElementInfo getClassInfo()
    throws Exception
  {
    if (_parentElementInfo == null) {
      _parentElementInfo = new ParentElementInfo(XmlElementGroupType.Choice, XmlElementType.PseudoElement, "DA_Choice", "http://www.sii.cl/SiiDte", false, false, null, null, ConversionType.type_None, null, false);
    }
    return _parentElementInfo;
  }
  
  protected ElementInfo[] getClassElementInfo()
    throws Exception
  {
    if (_elementInfo == null) {
      // Both entries are optional choice members written as real elements in the namespace; the
      // order of the array is the order in which the alternatives are listed.
      _elementInfo = new ElementInfo[] { new ElementInfoChoiceClsOpt("RSAPK", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.DA_Choice", "getRSAPK"), findSetterMethod("MiveTro.SiiDte.DA_Choice", "setRSAPK", "MiveTro.SiiDte.RSAPK"), XmlElementType.Element, Class.forName("MiveTro.SiiDte.RSAPK")), new ElementInfoChoiceClsOpt("DSAPK", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.DA_Choice", "getDSAPK"), findSetterMethod("MiveTro.SiiDte.DA_Choice", "setDSAPK", "MiveTro.SiiDte.DSAPK"), XmlElementType.Element, Class.forName("MiveTro.SiiDte.DSAPK")) };
    }
    return _elementInfo;
  }
  
  protected AttributeInfo[] getClassAttributeInfo()
    throws Exception
  {
    if (_attributeInfo == null) {
      // No attributes are defined for this group.
      _attributeInfo = new AttributeInfo[0];
    }
    return _attributeInfo;
  }
}
