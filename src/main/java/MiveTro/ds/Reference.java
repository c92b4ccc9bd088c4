/*
 * Models one XML Signature Reference: a URI attribute plus a sequence made of an optional
 * Transforms child, a mandatory DigestMethod child and a mandatory base64 DigestValue. A new
 * instance starts with an empty URI, no Transforms, a default DigestMethod and empty digest bytes.
 * The URI and digest setters check their values against static attribute and element metadata,
 * which they index by position. The child setters rename the child element before storing it.
 * Cloning clones each non-null child and places the digest bytes in a new BinaryData.
 */
package MiveTro.ds;

import MiveTro.EnvioBOLETA_v11Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.AttributeInfoPrimitive;
import com.daltenex.ltxmllib12.BinaryData;
import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.ParentElementInfo;
import com.daltenex.ltxmllib12.PrimitiveRestrictions;
import com.daltenex.ltxmllib12.WhitespaceRule;
import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlGeneratedClass;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.data.ElementInfoSeqClsMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqClsOpt;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

public class Reference extends XmlGeneratedClass {

  

  
  /**
   * URI attribute value: an empty string after init, and whitespace-collapsed when set through
   * setURI.
   */
  protected String _uRI;
  /**
   * Optional child, where null means no Transforms element is present.
   */
  protected Transforms _transforms;  
  protected DigestMethod _digestMethod;  
  protected BinaryData _digestValue;  

  
  public Reference() {
    setElementName("Reference");          // set (possibly default) element name for this class
    init();
  }

  
  public Reference(String elementName) {
    setElementName(elementName);    
    init();
  }

  /**
   * intialize all class members
   */
  @Override
  protected void init() {
      
    try {
      Registration.iRegistrationIndicator = 0;

      _uRI = "";  
      _transforms = null;

      // DigestMethod is mandatory, so init creates a default one named DigestMethod rather than
      // leaving the field null.
      _digestMethod = new DigestMethod("DigestMethod");
      _digestValue = BinaryData.getEmpty();

      getClassAttributeInfo();  // ensure generation of attribute info before intialisation ends
      getClassElementInfo();    // ensure generation of element info before intialisation ends
    }
    catch (LtException e) {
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
         
      Reference newObject = (Reference) super.clone();
      // init reinitializes the copy, including a new default DigestMethod, before the fields below
      // overwrite it with values from the source.
      newObject.init();               
         
      newObject._uRI = _uRI;
         
      newObject._transforms = null;
      if (_transforms != null) {
        newObject._transforms = (Transforms) _transforms.clone();
      }
         
      // Null-guarded in the same way as Transforms. A non-null DigestMethod is cloned rather than
      // shared with the source.
      newObject._digestMethod = null;
      if (_digestMethod != null) {
        newObject._digestMethod = (DigestMethod) _digestMethod.clone();
      }
         
      // The digest bytes are placed in a new BinaryData built from the source's, not the same
      // object.
      newObject._digestValue = new BinaryData(_digestValue);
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
   * Method: getURI()
   * Encapsulation: get property 'URI'
   */
  public String getURI() throws LtException {
    return _uRI;
  }

  
  public void setURI(String value) throws LtException {
    // Whitespace is collapsed first, so both the restriction check and the stored value see the
    // collapsed form. URI is attribute index 0, the only attribute.
    value = WhitespaceUtils.collapse(value);
    ((AttributeInfoPrimitive) _attributeInfo[0]).checkRestriction(value);
    
    _uRI = value;
  }

  
  /**
   * Method: getTransforms()
   * Encapsulation: get property 'Transforms'
   */
  public Transforms getTransforms()  {
    return _transforms;
  }


  /**
   * Null removes the optional Transforms element. Otherwise the child's element name is set to
   * Transforms before it is stored.
   */
  public void setTransforms(Transforms value) throws LtException {
    if (value == null) {
      _transforms = null;
    }
    else {
      setElementName(value.getBase(), "Transforms");
      _transforms = value;
    }
  }
      
  
  /**
   * Method: getDigestMethod()
   * Encapsulation: get property 'DigestMethod'
   */
  public DigestMethod getDigestMethod()  {
    return _digestMethod;
  }


  public void setDigestMethod(DigestMethod value) throws LtException 
  {
    // DigestMethod is mandatory, so the value goes through the base-class null check under this
    // property name. Only a non-null value has its element name set.
    throw_IfPropertyIsNull(value, "DigestMethod");
    if (value != null) {
      setElementName(value.getBase(), "DigestMethod");
    }
    _digestMethod = value;
  }
      
  
  /**
   * Method: getDigestValue()
   * Encapsulation: get property 'DigestValue'
   */
  public BinaryData getDigestValue() throws LtException {
    return _digestValue;
  }

  
  public void setDigestValue(BinaryData value) throws LtException {
    // DigestValue is entry 2 in _elementInfo, after Transforms at 0 and DigestMethod at 1.
    // Inserting an element before it would shift this index.
    _elementInfo[2].checkRestriction(value);
    _digestValue = value;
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
   * The static metadata is built on the first call and shared by all instances. Each setter relies
   * on its entry's fixed position.
   */
  private static volatile ElementInfo[] _elementInfo = null;
  private static AttributeInfo[] _attributeInfo = null;

  @Override
  protected ParentElementInfo getClassInfo() throws Exception {

    if (_parentElementInfo == null) {
      // The Sequence group type ties the child elements to the entry order below.
      _parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "Reference", "http://www.w3.org/2000/09/xmldsig#", true, false, null, null, ConversionType.type_None, null, false);
    }

    return _parentElementInfo;

  }

  @Override
  protected ElementInfo[] getClassElementInfo() throws Exception{

    if (_elementInfo == null) {

      // The order here is the sequence order and fixes the indexes the setters use. Transforms is
      // an optional class element, DigestMethod is a mandatory class element, and DigestValue is a
      // mandatory base64 primitive with whitespace collapsed.
      _elementInfo = new ElementInfo[] {

        new ElementInfoSeqClsOpt("Transforms", "http://www.w3.org/2000/09/xmldsig#", 
                                findGetterMethod("MiveTro.ds.Reference", "getTransforms"),
                                findSetterMethod("MiveTro.ds.Reference", "setTransforms", "MiveTro.ds.Transforms"), 
                                XmlElementType.Element,                          Class.forName("MiveTro.ds.Transforms")                       
          ),

        new ElementInfoSeqClsMnd("DigestMethod", "http://www.w3.org/2000/09/xmldsig#", 
                                findGetterMethod("MiveTro.ds.Reference", "getDigestMethod"),
                                findSetterMethod("MiveTro.ds.Reference", "setDigestMethod", "MiveTro.ds.DigestMethod"), 
                                XmlElementType.Element,                           Class.forName("MiveTro.ds.DigestMethod"), false
          ),

        new ElementInfoSeqPrimMnd("DigestValue", "http://www.w3.org/2000/09/xmldsig#", 
                                findGetterMethod("MiveTro.ds.Reference", "getDigestValue"),
                                findSetterMethod("MiveTro.ds.Reference", "setDigestValue", "com.daltenex.ltxmllib12.BinaryData"), 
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
      // The only attribute is a string URI with an empty namespace string, whitespace collapsed
      // and the same restriction arguments as DigestValue. setURI reads it as index 0.
      _attributeInfo = new AttributeInfo[] {

        new AttributeInfoPrimitive("URI", "", 

                                findGetterMethod("MiveTro.ds.Reference", "getURI"), 
                                findSetterMethod("MiveTro.ds.Reference", "setURI", "java.lang.String"), 
                                ConversionType.type_String, null, WhitespaceRule.Collapse,
            new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1"),
            null
        ),
      };
    }
    return _attributeInfo;
    
  }


}
