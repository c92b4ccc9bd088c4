/*
 * Holds one W3C XML Signature KeyValue element as a choice between an RSAKeyValue child and a
 * DSAKeyValue child, with at most one of them set at a time. Each setter goes through ClearChoice,
 * which nulls both children and records the chosen element name in _validElement before the new
 * value is stored. As a result, getChoiceSelectedElement reports which child is present, or an
 * empty string when neither is. The binding metadata is built lazily in static fields and links
 * each choice entry to its getter, setter and child class by name. init forces that metadata to
 * exist before any constructor returns.
 */
package MiveTro.ds;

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

public class KeyValue extends XmlGeneratedClass {

  

  
  protected RSAKeyValue _rSAKeyValue;
  protected DSAKeyValue _dSAKeyValue;

  /**
   * Name of the selected choice element: "RSAKeyValue" or "DSAKeyValue", or an empty string when
   * neither child is set.
   */
  protected String _validElement;    // choice support variable

  
  public KeyValue() {
    setElementName("KeyValue");          // set (possibly default) element name for this class
    init();
  }

  
  public KeyValue(String elementName) {
    setElementName(elementName);    
    init();
  }

  /**
   * intialize all class members
   */
  @Override
  protected void init() {
      
    try {
      // Sets the static Registration indicator to 0 each time an instance is initialized, as the
      // other generated classes in this package also do.
      Registration.iRegistrationIndicator = 0;

      _rSAKeyValue = null;    
      _dSAKeyValue = null;    

      _validElement = "";

      getClassAttributeInfo();  // ensure generation of attribute info before intialisation ends
      getClassElementInfo();    // ensure generation of element info before intialisation ends
    }
    catch (LtException e) {
      // Any failure while building the metadata is printed and rethrown as InternalError, so the
      // constructors declare no checked exceptions.
      e.printStackTrace();
      throw new InternalError();
    }
    catch (Exception ex) {
      ex.printStackTrace();
      throw new InternalError();
    }
  }


  /**
   * Nulls both choice children and records selectedElement, so a setter can then store its one
   * value without leaving the other child set. Passing an empty string marks the choice as
   * unselected.
   */
  protected void ClearChoice(String selectedElement) {
    try {
      _rSAKeyValue = null;
       
      _dSAKeyValue = null;
       
      _validElement = selectedElement;
    }
    catch (Exception ex) {
      ex.printStackTrace();
      throw new InternalError();
    }

  }

  
  @Override
  public Object clone() throws CloneNotSupportedException {
    try {
         
      KeyValue newObject = (KeyValue) super.clone();
      // super.clone copies fields by reference, and init resets them so the copy does not share
      // the children before they are cloned below.
      newObject.init();               
         
      newObject._rSAKeyValue = null;
      if (_rSAKeyValue != null) {
        newObject._rSAKeyValue = (RSAKeyValue) _rSAKeyValue.clone();
      }
         
      newObject._dSAKeyValue = null;
      if (_dSAKeyValue != null) {
        newObject._dSAKeyValue = (DSAKeyValue) _dSAKeyValue.clone();
      }
         
      // The selected name is copied as it is, so the clone reports the same choice as the source.
      newObject._validElement = _validElement; 
      return newObject;
    }
    catch (CloneNotSupportedException e) {
      e.printStackTrace();
      throw new InternalError();
    }
  }
  

  /**
   * Method: getTargetNamespace()
   * namespace override for classes generated as the result of an XSD to class generation process.
   */
  @Override
  public String getTargetNamespace() {
    return "http://www.w3.org/2000/09/xmldsig#";
  }

  
  /**
   * Method: getRSAKeyValue()
   * Encapsulation: get property 'RSAKeyValue'
   */
  public RSAKeyValue getRSAKeyValue() {
    return _rSAKeyValue;
  }



  public void setRSAKeyValue(RSAKeyValue value) throws LtException {
    String sTempSel  = "";
    if (value == null) {
      sTempSel = "";
    }
    else {
      sTempSel = "RSAKeyValue";
    }


    // For example, calling setRSAKeyValue(null) after a DSA value was set clears both children and
    // leaves _validElement empty. A non-null value clears DSAKeyValue and selects "RSAKeyValue".
    ClearChoice(sTempSel);
    if (value == null) {
      _rSAKeyValue = null;
    }
    else {
      // Sets the child's element name to RSAKeyValue, whatever name the child was built with.
      setElementName(value.getBase(), "RSAKeyValue");
      _rSAKeyValue = value;
    }
  }
  
  /**
   * Method: getDSAKeyValue()
   * Encapsulation: get property 'DSAKeyValue'
   */
  public DSAKeyValue getDSAKeyValue() {
    return _dSAKeyValue;
  }



  /**
   * Mirrors setRSAKeyValue: storing a DSA value discards any RSA value, and null clears the
   * choice.
   */
  public void setDSAKeyValue(DSAKeyValue value) throws LtException {
    String sTempSel  = "";
    if (value == null) {
      sTempSel = "";
    }
    else {
      sTempSel = "DSAKeyValue";
    }


    ClearChoice(sTempSel);
    if (value == null) {
      _dSAKeyValue = null;
    }
    else {
      setElementName(value.getBase(), "DSAKeyValue");
      _dSAKeyValue = value;
    }
  }
  
  /**
   * Method: public String getChoiceSelectedElement()
   * 
   * Provides an indication of the actual element selected in this choice
   * 
   */
   public String getChoiceSelectedElement() {
    return _validElement;
  }


  @Override
  public String getNamespace() {
    return "http://www.w3.org/2000/09/xmldsig#";
  }

  

  @Override
  public XmlObjectBase getBase() {
    return this;
  }

  
  @Override
  protected void onEvent(XmlObjectBase msgSource, int msgType, Object data)   throws LtInvalidStateException {
  }
  
  // generation of class information

  private static ParentElementInfo _parentElementInfo = null;
  /**
   * The metadata is shared by all instances and built on first use. Getters and setters are found
   * by their names as strings, so renaming a property method requires updating the strings below.
   */
  private static volatile ElementInfo[] _elementInfo = null;
  private static AttributeInfo[] _attributeInfo = null;

  @Override
  protected ParentElementInfo getClassInfo() throws Exception {

    if (_parentElementInfo == null) {
      // The Choice group type is what makes RSAKeyValue and DSAKeyValue alternatives rather than a
      // sequence.
      _parentElementInfo = new ParentElementInfo(XmlElementGroupType.Choice, XmlElementType.Element, "KeyValue", "http://www.w3.org/2000/09/xmldsig#", true, false, null, null, ConversionType.type_None, null, false);
    }

    return _parentElementInfo;

  }

  @Override
  protected ElementInfo[] getClassElementInfo() throws Exception{

    if (_elementInfo == null) {

      // Entry order gives index 0 to RSAKeyValue and index 1 to DSAKeyValue. Each entry is an
      // optional class-typed member of the choice.
      _elementInfo = new ElementInfo[] {

        new ElementInfoChoiceClsOpt("RSAKeyValue", "http://www.w3.org/2000/09/xmldsig#", 
                                findGetterMethod("MiveTro.ds.KeyValue", "getRSAKeyValue"),
                                findSetterMethod("MiveTro.ds.KeyValue", "setRSAKeyValue", "MiveTro.ds.RSAKeyValue"), 
                                XmlElementType.Element,                          Class.forName("MiveTro.ds.RSAKeyValue")                       
          ),

        new ElementInfoChoiceClsOpt("DSAKeyValue", "http://www.w3.org/2000/09/xmldsig#", 
                                findGetterMethod("MiveTro.ds.KeyValue", "getDSAKeyValue"),
                                findSetterMethod("MiveTro.ds.KeyValue", "setDSAKeyValue", "MiveTro.ds.DSAKeyValue"), 
                                XmlElementType.Element,                          Class.forName("MiveTro.ds.DSAKeyValue")                       
          ),

      };
    }
    return _elementInfo;
    
  }


  @Override
  protected AttributeInfo[] getClassAttributeInfo() throws Exception {
    
    if (_attributeInfo == null) {
      // There are no attributes, so the array is empty but never null.
      _attributeInfo = new AttributeInfo[] {
      };
    }
    return _attributeInfo;
    
  }


}
