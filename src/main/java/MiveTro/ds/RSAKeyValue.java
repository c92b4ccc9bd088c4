/*
 * Holds an RSA key value in the XML Signature format as a sequence of two mandatory base64
 * elements, Modulus followed by Exponent, each stored as BinaryData. Before storing a value, each
 * setter validates it against the static element metadata, which it looks up by position. That
 * metadata must therefore exist first, and init builds it on every construction, so any instance
 * can rely on it. Cloning places both byte values in new BinaryData objects built from the source.
 */
package MiveTro.ds;

import MiveTro.EnvioBOLETA_v11Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.BinaryData;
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

public class RSAKeyValue extends XmlGeneratedClass {

  

  
  /**
   * Both fields start as BinaryData.getEmpty() rather than null, so the getters of a fresh
   * instance return non-null values.
   */
  protected BinaryData _modulus;  
  protected BinaryData _exponent;  

  
  public RSAKeyValue() {
    setElementName("RSAKeyValue");          // set (possibly default) element name for this class
    init();
  }

  
  public RSAKeyValue(String elementName) {
    setElementName(elementName);    
    init();
  }

  /**
   * intialize all class members
   */
  @Override
  protected void init() {
      
    try {
      // Sets the static Registration indicator to 0 on every init, matching the other generated
      // classes.
      Registration.iRegistrationIndicator = 0;

      _modulus = BinaryData.getEmpty();
      _exponent = BinaryData.getEmpty();

      getClassAttributeInfo();  // ensure generation of attribute info before intialisation ends
      getClassElementInfo();    // ensure generation of element info before intialisation ends
    }
    catch (LtException e) {
      // Metadata failures are printed and turned into InternalError, so constructors and clone
      // propagate no checked exception from init.
      e.printStackTrace();
      throw new InternalError();
    }
    catch (Exception ex) {
      ex.printStackTrace();
      throw new InternalError();
    }
  }


  
  @Override
  public Object clone() throws CloneNotSupportedException {
    try {
         
      RSAKeyValue newObject = (RSAKeyValue) super.clone();
      // init resets the fields after the shallow super.clone. Both values are then replaced with
      // new BinaryData built from the source's, so the clone does not hold the same objects.
      newObject.init();               
         
      newObject._modulus = new BinaryData(_modulus);
         
      newObject._exponent = new BinaryData(_exponent);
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
   * Method: getModulus()
   * Encapsulation: get property 'Modulus'
   */
  public BinaryData getModulus() throws LtException {
    return _modulus;
  }

  
  public void setModulus(BinaryData value) throws LtException {
    // Index 0 is the Modulus entry in _elementInfo. If checkRestriction throws, the assignment is
    // skipped and the previous modulus stays in place.
    _elementInfo[0].checkRestriction(value);
    _modulus = value;
  }

  
  /**
   * Method: getExponent()
   * Encapsulation: get property 'Exponent'
   */
  public BinaryData getExponent() throws LtException {
    return _exponent;
  }

  
  public void setExponent(BinaryData value) throws LtException {
    // Index 1 is the Exponent entry, second in the array. Swapping the entry order would validate
    // each value against the wrong element.
    _elementInfo[1].checkRestriction(value);
    _exponent = value;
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
   * Static metadata is built on the first call and reused by all instances. The positions of the
   * two entries are what the setters index.
   */
  private static volatile ElementInfo[] _elementInfo = null;
  private static AttributeInfo[] _attributeInfo = null;

  @Override
  protected ParentElementInfo getClassInfo() throws Exception {

    if (_parentElementInfo == null) {
      // The Sequence group type ties the child elements to the order of the entries in
      // getClassElementInfo.
      _parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "RSAKeyValue", "http://www.w3.org/2000/09/xmldsig#", true, false, null, null, ConversionType.type_None, null, false);
    }

    return _parentElementInfo;

  }

  @Override
  protected ElementInfo[] getClassElementInfo() throws Exception{

    if (_elementInfo == null) {

      // Both entries are mandatory primitive elements converted as base64Binary with whitespace
      // collapsed, and both use identical restriction arguments. The setter lookup needs the full
      // BinaryData class name as a string.
      _elementInfo = new ElementInfo[] {

        new ElementInfoSeqPrimMnd("Modulus", "http://www.w3.org/2000/09/xmldsig#", 
                                findGetterMethod("MiveTro.ds.RSAKeyValue", "getModulus"),
                                findSetterMethod("MiveTro.ds.RSAKeyValue", "setModulus", "com.daltenex.ltxmllib12.BinaryData"), 
                                null, null,                          ConversionType.type_Base64Binary, 
            null, WhitespaceRule.Collapse, 
            new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")
          ),

        new ElementInfoSeqPrimMnd("Exponent", "http://www.w3.org/2000/09/xmldsig#", 
                                findGetterMethod("MiveTro.ds.RSAKeyValue", "getExponent"),
                                findSetterMethod("MiveTro.ds.RSAKeyValue", "setExponent", "com.daltenex.ltxmllib12.BinaryData"), 
                                null, null,                          ConversionType.type_Base64Binary, 
            null, WhitespaceRule.Collapse, 
            new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")
          ),

      };
    }
    return _elementInfo;
    
  }


  @Override
  protected AttributeInfo[] getClassAttributeInfo() throws Exception {
    
    if (_attributeInfo == null) {
      // The element has no attributes, so the array is empty but never null.
      _attributeInfo = new AttributeInfo[] {
      };
    }
    return _attributeInfo;
    
  }


}
