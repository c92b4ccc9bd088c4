/*
 * Models a Signature element of the XML Signature namespace as a sequence of three mandatory
 * children: a SignedInfo object, base64Binary SignatureValue bytes and a KeyInfo object. init
 * gives each child a default: new SignedInfo and KeyInfo objects and empty bytes. On first use it
 * also builds the element and attribute tables that the whole class shares, so a fresh object
 * already has every child present. The object setters rename the child to its slot name before
 * storing it, and the SignatureValue setter checks the bytes against the element table by index.
 */
package TorreTix.ds;

/**
 * Class Signature.
 */
public class Signature extends com.daltenex.ltxmllib12.XmlGeneratedClass {
//--------------------------/
//- Class/Member Variables -/
//--------------------------/

protected SignedInfo _signedInfo;

/**
* * * BINARY primitive type* * * Field 'SignatureValue'.
 */
protected com.daltenex.ltxmllib12.BinaryData _signatureValue;

protected KeyInfo _keyInfo;



    
 // ----------------/
// - Constructors -/
// ----------------/

/**
* Constructor
*/
public Signature() {
setElementName("Signature");
init();
}

/**
* Constructor taking the element name
*/
public Signature(String sElementName) {
setElementName(sElementName);
init();
}

// -----------/
// - Methods -/
// -----------/

protected void init() {
try {

TorreTix.LibroCV_v10Lib.Registration.iRegistrationIndicator = 0;


// Both child objects are created with their element names, so getSignedInfo and getKeyInfo return
// non-null values on a new object.
_signedInfo = new SignedInfo("SignedInfo");
_signatureValue = com.daltenex.ltxmllib12.BinaryData.getEmpty();
_keyInfo = new KeyInfo("KeyInfo");

getClassAttributeInfo();
// This must have run once for this class before setSignatureValue is called, since that setter
// reads _elementInfo by index.
getClassElementInfo();

}
catch (com.daltenex.ltxmllib12.exceptions.LtException ex) {
// standard exception handling here
ex.printStackTrace();
// Setup failures are printed and rethrown as InternalError, an unchecked error, so the
// constructors fail without declaring a checked exception.
throw new java.lang.InternalError();
}
catch (Exception excep) {
// standard exception handling here
excep.printStackTrace();
throw new java.lang.InternalError();
}
}

// Clone methods
public Object clone()  throws CloneNotSupportedException
{
try {
// lets the LtException handler below compile
if (false) {
throw (com.daltenex.ltxmllib12.exceptions.LtException) null;
}

// The shallow copy from super.clone would share the child objects with the source. init gives the
// copy fresh defaults, and the steps below replace them with clones of the source's children, or
// null where the source has none. The signature bytes become a new BinaryData built from the
// source's value.
Signature oClone = (Signature)super.clone();

// parent xml object has initialised the object but now we need to deeply copy all members
// and also re-initialise all object's for this class

oClone.init();

// now copy all the members 


    oClone._signedInfo = null;
    if ( _signedInfo  != null) {
        oClone._signedInfo = (SignedInfo)_signedInfo.clone();
     }


    oClone._signatureValue = new com.daltenex.ltxmllib12.BinaryData( _signatureValue );


    oClone._keyInfo = null;
    if ( _keyInfo  != null) {
        oClone._keyInfo = (KeyInfo)_keyInfo.clone();
     }

return oClone;

}
catch (CloneNotSupportedException e) {
// standard exception handling here
e.printStackTrace();
throw new java.lang.InternalError();
}
catch (com.daltenex.ltxmllib12.exceptions.LtException ltEx) {
ltEx.printStackTrace();
throw new java.lang.InternalError();
}
}

public String getTargetNamespace() {
return "http://www.w3.org/2000/09/xmldsig#";
}



public SignedInfo getSignedInfo() 
{
return _signedInfo;
}

public void setSignedInfo(SignedInfo vSignedInfo) 
throws com.daltenex.ltxmllib12.exceptions.LtException
{
// SignedInfo is mandatory, so a null value goes to throw_IfPropertyIsNull. The guard after it only
// skips the renaming, and the assignment runs either way.
throw_IfPropertyIsNull(vSignedInfo, "SignedInfo");
if (vSignedInfo != null) {
// This renames the child to "SignedInfo", so it is written under this slot's name even if it was
// built under another name.
setElementName(((com.daltenex.ltxmllib12.XmlObjectBase)vSignedInfo).getBase(),"SignedInfo");
}
_signedInfo = vSignedInfo;
}




    
/**
* * * BINARY primitive type* *  @return com.daltenex.ltxmllib12.BinaryData
* * * Field 'SignatureValue'.
 */
public com.daltenex.ltxmllib12.BinaryData getSignatureValue() 
 throws com.daltenex.ltxmllib12.exceptions.LtException
{
    return _signatureValue;
}

public void setSignatureValue(com.daltenex.ltxmllib12.BinaryData vSignatureValue) 
 throws com.daltenex.ltxmllib12.exceptions.LtException
{
// Index 1 is the SignatureValue entry. The check runs before the assignment, so rejected bytes
// throw LtException and the old value stays in place.
_elementInfo[1].checkRestriction(vSignatureValue);
    _signatureValue = vSignatureValue;
}




public KeyInfo getKeyInfo() 
{
return _keyInfo;
}

public void setKeyInfo(KeyInfo vKeyInfo) 
throws com.daltenex.ltxmllib12.exceptions.LtException
{
// This follows the same pattern as setSignedInfo, with the child renamed to "KeyInfo".
throw_IfPropertyIsNull(vKeyInfo, "KeyInfo");
if (vKeyInfo != null) {
setElementName(((com.daltenex.ltxmllib12.XmlObjectBase)vKeyInfo).getBase(),"KeyInfo");
}
_keyInfo = vKeyInfo;
}







// namespace method for the class
public String getNamespace() {
return "http://www.w3.org/2000/09/xmldsig#";
}

public com.daltenex.ltxmllib12.XmlObjectBase getBase() 
{
return this;
}

protected void onEvent(com.daltenex.ltxmllib12.XmlObjectBase objSender, int iCallbackType, Object oCallbackData) throws com.daltenex.ltxmllib12.exceptions.LtInvalidStateException
{
}


/** 
*   class level element definitions
*/
private static com.daltenex.ltxmllib12.ParentElementInfo _parentElementInfo = null;
/**
 * All instances share these arrays, which are built once. The element order SignedInfo,
 * SignatureValue, KeyInfo is both the sequence order and the index that setSignatureValue relies
 * on.
 */
private static com.daltenex.ltxmllib12.ElementInfo[] _elementInfo = null;
private static com.daltenex.ltxmllib12.AttributeInfo[] _attributeInfo = null;



protected com.daltenex.ltxmllib12.ParentElementInfo getClassInfo() throws Exception
{
if (_parentElementInfo == null) {
_parentElementInfo = new com.daltenex.ltxmllib12.ParentElementInfo(com.daltenex.ltxmllib12.XmlElementGroupType.Sequence , 
com.daltenex.ltxmllib12.XmlElementType.Element,
"Signature",
"http://www.w3.org/2000/09/xmldsig#",
true,false,null,null,com.daltenex.ltxmllib12.ConversionType.type_None,null,false);
}
return _parentElementInfo;
}

protected com.daltenex.ltxmllib12.ElementInfo[] getClassElementInfo() throws Exception
{
if (_elementInfo == null) 
 {
_elementInfo = new com.daltenex.ltxmllib12.ElementInfo[] {


// TorreTix.ds.Signature.Elements[0]
new com.daltenex.ltxmllib12.data.ElementInfoSeqClsMnd("SignedInfo",
"http://www.w3.org/2000/09/xmldsig#",
super.findGetterMethod("TorreTix.ds.Signature", "getSignedInfo"),
super.findSetterMethod("TorreTix.ds.Signature", "setSignedInfo","TorreTix.ds.SignedInfo"),
com.daltenex.ltxmllib12.XmlElementType.Element, Class.forName("TorreTix.ds.SignedInfo"),true) ,

// TorreTix.ds.Signature.Elements[1]
new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd("SignatureValue",
"http://www.w3.org/2000/09/xmldsig#",
super.findGetterMethod("TorreTix.ds.Signature", "getSignatureValue"),
super.findSetterMethod("TorreTix.ds.Signature", "setSignatureValue","com.daltenex.ltxmllib12.BinaryData"),
null,
null,
com.daltenex.ltxmllib12.ConversionType.type_Base64Binary,null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse , 
new com.daltenex.ltxmllib12.PrimitiveRestrictions("","-1","-1","","","","","-1")) ,

// TorreTix.ds.Signature.Elements[2]
new com.daltenex.ltxmllib12.data.ElementInfoSeqClsMnd("KeyInfo",
"http://www.w3.org/2000/09/xmldsig#",
super.findGetterMethod("TorreTix.ds.Signature", "getKeyInfo"),
super.findSetterMethod("TorreTix.ds.Signature", "setKeyInfo","TorreTix.ds.KeyInfo"),
com.daltenex.ltxmllib12.XmlElementType.Element, Class.forName("TorreTix.ds.KeyInfo"),true) 
 };
}
return _elementInfo;
}

protected com.daltenex.ltxmllib12.AttributeInfo[] getClassAttributeInfo() throws Exception
{
if (_attributeInfo == null) 
{
// Signature declares no attributes, so this stays an empty array.
_attributeInfo = new com.daltenex.ltxmllib12.AttributeInfo[] {


 };


}
return _attributeInfo;
}

}
