/*
 * Models an RSAKeyValue element of the XML Signature namespace as a sequence of two mandatory
 * base64Binary children, Modulus and then Exponent, each held as BinaryData. Both constructors set
 * the element name and then run init. init resets the fields to empty values and, on first use,
 * builds the element and attribute tables that the whole class shares. The setters check values
 * against those tables by fixed index, so the table order and the setters must stay in step. clone
 * relies on init to give the copy fresh fields before it copies the source's values.
 */
package TorreTix.ds;

/**
 * Class RSAKeyValue.
 */
public class RSAKeyValue extends com.daltenex.ltxmllib12.XmlGeneratedClass {
//--------------------------/
//- Class/Member Variables -/
//--------------------------/

/**
* * * BINARY primitive type* * * Field 'Modulus'.
 */
protected com.daltenex.ltxmllib12.BinaryData _modulus;

/**
* * * BINARY primitive type* * * Field 'Exponent'.
 */
protected com.daltenex.ltxmllib12.BinaryData _exponent;



    
 // ----------------/
// - Constructors -/
// ----------------/

/**
* Constructor
*/
public RSAKeyValue() {
setElementName("RSAKeyValue");
// init must run after the element name is set and before any setter is used. The setters index
// _elementInfo, which stays null until some instance has run init and so called
// getClassElementInfo.
init();
}

/**
* Constructor taking the element name
*/
public RSAKeyValue(String sElementName) {
setElementName(sElementName);
init();
}

// -----------/
// - Methods -/
// -----------/

protected void init() {
try {

TorreTix.LibroCV_v10Lib.Registration.iRegistrationIndicator = 0;


// Both values start as empty BinaryData rather than null, so a new object already holds the two
// mandatory children, with no bytes in them.
_modulus = com.daltenex.ltxmllib12.BinaryData.getEmpty();

_exponent = com.daltenex.ltxmllib12.BinaryData.getEmpty();


getClassAttributeInfo();
getClassElementInfo();

}
catch (com.daltenex.ltxmllib12.exceptions.LtException ex) {
// standard exception handling here
ex.printStackTrace();
// Any failure during setup is printed and turned into an unchecked InternalError, so the
// constructors declare no exception but still fail.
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

// super.clone gives a field-by-field copy that would share the BinaryData objects with the source.
// init then replaces them, and the lines below build new BinaryData from the source's values, so
// the copy and the original hold distinct objects.
RSAKeyValue oClone = (RSAKeyValue)super.clone();

// parent xml object has initialised the object but now we need to deeply copy all members
// and also re-initialise all object's for this class

oClone.init();

// now copy all the members 


    oClone._modulus = new com.daltenex.ltxmllib12.BinaryData( _modulus );


    oClone._exponent = new com.daltenex.ltxmllib12.BinaryData( _exponent );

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

// get/set methods linked to class elements
public com.daltenex.ltxmllib12.BinaryData getModulus() 
 throws com.daltenex.ltxmllib12.exceptions.LtException
{
return _modulus;
}

public void setModulus(com.daltenex.ltxmllib12.BinaryData vModulus) 
 throws com.daltenex.ltxmllib12.exceptions.LtException
{
// Index 0 is the Modulus entry in _elementInfo. The restriction check runs before the assignment,
// so a value it rejects throws LtException and the old value stays in place.
_elementInfo[0].checkRestriction(vModulus);
_modulus = vModulus;
}

public com.daltenex.ltxmllib12.BinaryData getExponent() 
 throws com.daltenex.ltxmllib12.exceptions.LtException
{
return _exponent;
}

public void setExponent(com.daltenex.ltxmllib12.BinaryData vExponent) 
 throws com.daltenex.ltxmllib12.exceptions.LtException
{
// Index 1 is the Exponent entry, and it uses the same check-then-assign order as setModulus.
_elementInfo[1].checkRestriction(vExponent);
_exponent = vExponent;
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
 * Every instance shares this array, which is built once on first request. Its order is the element
 * order of the sequence and also the index that each setter uses.
 */
private static com.daltenex.ltxmllib12.ElementInfo[] _elementInfo = null;
private static com.daltenex.ltxmllib12.AttributeInfo[] _attributeInfo = null;



protected com.daltenex.ltxmllib12.ParentElementInfo getClassInfo() throws Exception
{
if (_parentElementInfo == null) {
_parentElementInfo = new com.daltenex.ltxmllib12.ParentElementInfo(com.daltenex.ltxmllib12.XmlElementGroupType.Sequence , 
com.daltenex.ltxmllib12.XmlElementType.Element,
"RSAKeyValue",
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


// TorreTix.ds.RSAKeyValue.Elements[0]
new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd("Modulus",
"http://www.w3.org/2000/09/xmldsig#",
super.findGetterMethod("TorreTix.ds.RSAKeyValue", "getModulus"),
super.findSetterMethod("TorreTix.ds.RSAKeyValue", "setModulus","com.daltenex.ltxmllib12.BinaryData"),
null,
null,
com.daltenex.ltxmllib12.ConversionType.type_Base64Binary,null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse , 
new com.daltenex.ltxmllib12.PrimitiveRestrictions("","-1","-1","","","","","-1")) ,

// TorreTix.ds.RSAKeyValue.Elements[1]
new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd("Exponent",
"http://www.w3.org/2000/09/xmldsig#",
super.findGetterMethod("TorreTix.ds.RSAKeyValue", "getExponent"),
super.findSetterMethod("TorreTix.ds.RSAKeyValue", "setExponent","com.daltenex.ltxmllib12.BinaryData"),
null,
null,
com.daltenex.ltxmllib12.ConversionType.type_Base64Binary,null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse , 
new com.daltenex.ltxmllib12.PrimitiveRestrictions("","-1","-1","","","","","-1")) 
 };
}
return _elementInfo;
}

protected com.daltenex.ltxmllib12.AttributeInfo[] getClassAttributeInfo() throws Exception
{
if (_attributeInfo == null) 
{
_attributeInfo = new com.daltenex.ltxmllib12.AttributeInfo[] {


 };


}
return _attributeInfo;
}

}
