/*
 * Holds one SetDTE element: an ID attribute, a mandatory Caratula child and a SetDTE_Choice group
 * that follows it. init fills every field with a fresh default object so that neither child starts
 * null, and it builds the static attribute and element tables that the setters and the XML layer
 * use. The setters run a null check on each child, and clone copies the children deeply.
 */
package TelraNia.SiiDte;

public class SetDTE extends com.daltenex.ltxmllib12.XmlGeneratedClass
{
  protected java.lang.String _iD;
  protected TelraNia.SiiDte.Caratula _caratula;
  protected TelraNia.SiiDte.SetDTE_Choice _setDTE_Choice;

  public SetDTE()
  {
    setElementName("SetDTE");
    init();
  }

  public SetDTE(java.lang.String elementName)
  {
    setElementName(elementName);
    init();
  }

  protected void init()
  {
    try
    {
      TelraNia.EnvioDTE_v10Lib.Registration.iRegistrationIndicator = 0;
      // The ID starts empty and both children are new objects, so the getters return non-null
      // values on a fresh instance.
      _iD = "";
      _caratula = new TelraNia.SiiDte.Caratula("Caratula");
      _setDTE_Choice = new TelraNia.SiiDte.SetDTE_Choice("SetDTE_Choice");

      getClassAttributeInfo();
      getClassElementInfo();
    }
    catch(com.daltenex.ltxmllib12.exceptions.LtException e)
    {
      e.printStackTrace();
      throw new java.lang.InternalError();
    }
    catch(java.lang.Exception ex)
    {
      ex.printStackTrace();
      throw new java.lang.InternalError();
    }
  }

  public java.lang.Object clone() throws CloneNotSupportedException
  {
    try
    {
      if (false)
      {
        throw (com.daltenex.ltxmllib12.exceptions.LtException) null;
      }
      SetDTE newObject = (SetDTE)super.clone();
      // init gives the copy fresh default children, which are then replaced by clones of this
      // object's children.
      newObject.init();
      newObject._iD = _iD;
      // Each child is cleared first and then cloned when the source holds one, rather than sharing
      // the source's object.
      newObject._caratula = null;
      if (_caratula != null)
      {
        newObject._caratula = (TelraNia.SiiDte.Caratula)_caratula.clone();
      }
      newObject._setDTE_Choice = null;
      if (_setDTE_Choice != null)
      {
        newObject._setDTE_Choice = (TelraNia.SiiDte.SetDTE_Choice)_setDTE_Choice.clone();
      }
      return newObject;
    }
    catch(CloneNotSupportedException e)
    {
      e.printStackTrace();
      throw new java.lang.InternalError();
    }
    catch(com.daltenex.ltxmllib12.exceptions.LtException e)
    {
      e.printStackTrace();
      throw new java.lang.InternalError();
    }
  }

  public java.lang.String getTargetNamespace()
  {
    return "http://www.sii.cl/SiiDte";
  }

  public java.lang.String getID() throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    return _iD;
  }

  public void setID(java.lang.String value) throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    // The value is whitespace-collapsed before the check, so "  a   b " is stored as "a b". Index
    // 0 is the ID entry in getClassAttributeInfo.
    value = com.daltenex.ltxmllib12.WhitespaceUtils.collapse(value);
    ((com.daltenex.ltxmllib12.AttributeInfoPrimitive)_attributeInfo[0]).checkRestriction(value);
    _iD = value;
  }

  public TelraNia.SiiDte.Caratula getCaratula()
  {
    return _caratula;
  }

  public void setCaratula(TelraNia.SiiDte.Caratula value) throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    // After the null check, an accepted Caratula is renamed to "Caratula", so it is written under
    // that tag whatever name it was built with.
    throw_IfPropertyIsNull(value, "Caratula");
    if (value != null)
    {
      setElementName(value.getBase(), "Caratula");
    }
    _caratula = value;
  }

  public TelraNia.SiiDte.SetDTE_Choice getSetDTE_Choice()
  {
    return _setDTE_Choice;
  }

  public void setSetDTE_Choice(TelraNia.SiiDte.SetDTE_Choice value) throws com.daltenex.ltxmllib12.exceptions.LtException
  {
    // Unlike setCaratula, this leaves the element name as it is; the choice is registered as a
    // PseudoElement rather than as a named Element.
    throw_IfPropertyIsNull(value, "SetDTE_Choice");
    _setDTE_Choice = value;
  }

  public String getNamespace()
  {
    return "http://www.sii.cl/SiiDte";
  }

  public com.daltenex.ltxmllib12.XmlObjectBase getBase()
  {
    return this;
  }

  protected void onEvent(com.daltenex.ltxmllib12.XmlObjectBase msgSource, int msgType, java.lang.Object data) throws com.daltenex.ltxmllib12.exceptions.LtInvalidStateException
  {
  }

  //******************************************************
  //* XmlGeneratedClass methods
  //******************************************************
  private static com.daltenex.ltxmllib12.ParentElementInfo _parentElementInfo = null;
  /**
   * Static tables shared by every SetDTE, built lazily on the first init.
   */
  private static com.daltenex.ltxmllib12.ElementInfo[] _elementInfo = null;
  private static com.daltenex.ltxmllib12.AttributeInfo[] _attributeInfo = null;

  protected com.daltenex.ltxmllib12.ParentElementInfo getClassInfo() throws java.lang.Exception
  {
    if (_parentElementInfo == null)
    {
      // Describes SetDTE itself as a sequence element; it is built once and reused.
      _parentElementInfo = new com.daltenex.ltxmllib12.ParentElementInfo(
        com.daltenex.ltxmllib12.XmlElementGroupType.Sequence,
        com.daltenex.ltxmllib12.XmlElementType.Element,
        "SetDTE",
        "http://www.sii.cl/SiiDte",
        false,
        false,
        null,
        null,
        com.daltenex.ltxmllib12.ConversionType.type_None,
        null,
        false
      );
    }
    return _parentElementInfo;
  }

  protected com.daltenex.ltxmllib12.ElementInfo[] getClassElementInfo() throws java.lang.Exception
  {
    if (_elementInfo == null)
    {
      // Caratula comes first as a mandatory element in this type's namespace. SetDTE_Choice
      // follows as a mandatory PseudoElement with an empty namespace. Both entries find their
      // accessors by method-name strings and their classes through Class.forName, so renaming
      // either a class or a method means updating these strings.
      _elementInfo = new com.daltenex.ltxmllib12.ElementInfo[] 
      {
        new com.daltenex.ltxmllib12.data.ElementInfoSeqClsMnd(
          "Caratula",
          "http://www.sii.cl/SiiDte",
          findGetterMethod("TelraNia.SiiDte.SetDTE", "getCaratula"),
          findSetterMethod("TelraNia.SiiDte.SetDTE", "setCaratula", "TelraNia.SiiDte.Caratula"),
          com.daltenex.ltxmllib12.XmlElementType.Element,
          java.lang.Class.forName("TelraNia.SiiDte.Caratula"),
          true
        ),
        new com.daltenex.ltxmllib12.data.ElementInfoSeqClsMnd(
          "SetDTE_Choice",
          "",
          findGetterMethod("TelraNia.SiiDte.SetDTE", "getSetDTE_Choice"),
          findSetterMethod("TelraNia.SiiDte.SetDTE", "setSetDTE_Choice", "TelraNia.SiiDte.SetDTE_Choice"),
          com.daltenex.ltxmllib12.XmlElementType.PseudoElement,
          java.lang.Class.forName("TelraNia.SiiDte.SetDTE_Choice"),
          true
        )
      };
    }
    return _elementInfo;
  }

  protected com.daltenex.ltxmllib12.AttributeInfo[] getClassAttributeInfo() throws java.lang.Exception
  {
    if (_attributeInfo == null)
    {
      // ID is the only attribute, at index 0 as setID expects. It is a string with collapsed
      // whitespace, reached through getID and setID by name.
      _attributeInfo = new com.daltenex.ltxmllib12.AttributeInfo[] 
      {
        new com.daltenex.ltxmllib12.AttributeInfoPrimitive(
          "ID",
          "",
          findGetterMethod("TelraNia.SiiDte.SetDTE", "getID"),
          findSetterMethod("TelraNia.SiiDte.SetDTE", "setID", "java.lang.String"),
          com.daltenex.ltxmllib12.ConversionType.type_String,
          null,
          com.daltenex.ltxmllib12.WhitespaceRule.Collapse,
          new com.daltenex.ltxmllib12.PrimitiveRestrictions("","-1","-1","","","","","-1"),
          null)
      };
    }
    return _attributeInfo;
  }
}
