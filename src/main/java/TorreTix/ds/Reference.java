/*
 * Models a Reference element of the XML Signature namespace: a URI attribute, then a sequence of
 * an optional Transforms child, a mandatory DigestMethod child and a mandatory base64Binary
 * DigestValue. init gives each new or cloned object its defaults: an empty URI, no Transforms, a
 * fresh DigestMethod and empty digest bytes. On first use it also builds the element and attribute
 * tables that the whole class shares. Setters for primitive values check them against those tables
 * by index before storing, and setters for child objects rename the child to its slot's element
 * name.
 */
package TorreTix.ds;

/**
 * Class Reference.
 */
public class Reference extends com.daltenex.ltxmllib12.XmlGeneratedClass {
//--------------------------/
//- Class/Member Variables -/
//--------------------------/

    
protected java.lang.String _uRI;

/**
 * This child is optional, and null means the Transforms element is absent.
 */
protected Transforms _transforms;

protected DigestMethod _digestMethod;

protected com.daltenex.ltxmllib12.BinaryData _digestValue;



    
 // ----------------/
// - Constructors -/
// ----------------/

/**
* Constructor
*/
public Reference() {
setElementName("Reference");
init();
}

/**
* Constructor taking the element name
*/
public Reference(String sElementName) {
setElementName(sElementName);
init();
}

// -----------/
// - Methods -/
// -----------/

protected void init() {
try {

TorreTix.LibroCV_v10Lib.Registration.iRegistrationIndicator = 0;


_uRI = "";
_transforms = null;
// The mandatory child gets its own object at once, so getDigestMethod returns a non-null value on
// a new object.
_digestMethod = new DigestMethod("DigestMethod");
_digestValue = com.daltenex.ltxmllib12.BinaryData.getEmpty();

getClassAttributeInfo();
// This builds the tables that setURI and setDigestValue index. Those setters would read a null
// array if no instance of this class had run init yet.
getClassElementInfo();

}
catch (com.daltenex.ltxmllib12.exceptions.LtException ex) {
// standard exception handling here
ex.printStackTrace();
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

Reference oClone = (Reference)super.clone();

// parent xml object has initialised the object but now we need to deeply copy all members
// and also re-initialise all object's for this class

oClone.init();

// now copy all the members 


    oClone._uRI = _uRI; 

    
    
    


    // Child objects are copied deeply through their own clone, and the copy keeps null where the
    // source has none. For DigestMethod this replaces the fresh default that init put in the copy.
    oClone._transforms = null;
    if ( _transforms  != null) {
        oClone._transforms = (Transforms)_transforms.clone();
     }


    oClone._digestMethod = null;
    if ( _digestMethod  != null) {
        oClone._digestMethod = (DigestMethod)_digestMethod.clone();
     }


    // A new BinaryData is built from the source's value, so the copy does not hold the original's
    // object.
    oClone._digestValue = new com.daltenex.ltxmllib12.BinaryData( _digestValue );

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

// get/set methods linked to class attributes
public java.lang.String getURI() 
 throws com.daltenex.ltxmllib12.exceptions.LtException
{
return _uRI;
}

public void setURI(java.lang.String vURI) 
 throws com.daltenex.ltxmllib12.exceptions.LtException
{
// apply any white space facets
String processedString = com.daltenex.ltxmllib12.WhitespaceUtils.collapse(vURI);
// Index 0 is the only attribute entry, URI, and the cast gives access to its primitive restriction
// check.
com.daltenex.ltxmllib12.AttributeInfoPrimitive attrInfo = (com.daltenex.ltxmllib12.AttributeInfoPrimitive)_attributeInfo[0];
// The value is collapsed before the check, so both the restriction and the stored field see the
// normalized form. Under the XML Schema collapse rule, "  #obj  1 " becomes "#obj 1": the ends are
// trimmed and inner runs of whitespace become one space.
attrInfo.checkRestriction(processedString);
_uRI = processedString;
}





public Transforms getTransforms() 
{
return _transforms;
}

public void setTransforms(Transforms vTransforms) 
throws com.daltenex.ltxmllib12.exceptions.LtException
{
// Passing null removes the optional Transforms child. A non-null child is first renamed to
// "Transforms", so it is written under this slot's name whatever name it was built with.
if (vTransforms == null) 
{
    _transforms = null;
} 
else 
{
    // we are going to need to base name for this element - need to make the object qualified element aware
    setElementName(((com.daltenex.ltxmllib12.XmlObjectBase)vTransforms).getBase(),"Transforms");
    _transforms = vTransforms;
}
}






public DigestMethod getDigestMethod() 
{
return _digestMethod;
}

public void setDigestMethod(DigestMethod vDigestMethod) 
throws com.daltenex.ltxmllib12.exceptions.LtException
{
// DigestMethod is mandatory, so a null value goes to throw_IfPropertyIsNull. The guard that
// follows only skips the renaming step, and the assignment below it runs in every case.
throw_IfPropertyIsNull(vDigestMethod, "DigestMethod");
if (vDigestMethod != null) {
setElementName(((com.daltenex.ltxmllib12.XmlObjectBase)vDigestMethod).getBase(),"DigestMethod");
}
_digestMethod = vDigestMethod;
}




    
/**
* * * BINARY primitive type* *  @return com.daltenex.ltxmllib12.BinaryData
* * * Field 'DigestValue'.
 */
public com.daltenex.ltxmllib12.BinaryData getDigestValue() 
 throws com.daltenex.ltxmllib12.exceptions.LtException
{
    return _digestValue;
}

public void setDigestValue(com.daltenex.ltxmllib12.BinaryData vDigestValue) 
 throws com.daltenex.ltxmllib12.exceptions.LtException
{
// Index 2 is the DigestValue entry, and a value its restriction rejects throws before the field
// changes.
_elementInfo[2].checkRestriction(vDigestValue);
    _digestValue = vDigestValue;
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
 * All instances share these arrays, which are built once. The element array follows the sequence
 * order Transforms, DigestMethod, DigestValue, which is the index order that setDigestValue
 * depends on.
 */
private static com.daltenex.ltxmllib12.ElementInfo[] _elementInfo = null;
private static com.daltenex.ltxmllib12.AttributeInfo[] _attributeInfo = null;



protected com.daltenex.ltxmllib12.ParentElementInfo getClassInfo() throws Exception
{
if (_parentElementInfo == null) {
_parentElementInfo = new com.daltenex.ltxmllib12.ParentElementInfo(com.daltenex.ltxmllib12.XmlElementGroupType.Sequence , 
com.daltenex.ltxmllib12.XmlElementType.Element,
"Reference",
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


// TorreTix.ds.Reference.Elements[0]
new com.daltenex.ltxmllib12.data.ElementInfoSeqClsOpt("Transforms",
"http://www.w3.org/2000/09/xmldsig#",
super.findGetterMethod("TorreTix.ds.Reference", "getTransforms"),
super.findSetterMethod("TorreTix.ds.Reference", "setTransforms","TorreTix.ds.Transforms"),
com.daltenex.ltxmllib12.XmlElementType.Element, Class.forName("TorreTix.ds.Transforms")) ,

// TorreTix.ds.Reference.Elements[1]
new com.daltenex.ltxmllib12.data.ElementInfoSeqClsMnd("DigestMethod",
"http://www.w3.org/2000/09/xmldsig#",
super.findGetterMethod("TorreTix.ds.Reference", "getDigestMethod"),
super.findSetterMethod("TorreTix.ds.Reference", "setDigestMethod","TorreTix.ds.DigestMethod"),
com.daltenex.ltxmllib12.XmlElementType.Element, Class.forName("TorreTix.ds.DigestMethod"),false) ,

// TorreTix.ds.Reference.Elements[2]
new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd("DigestValue",
"http://www.w3.org/2000/09/xmldsig#",
super.findGetterMethod("TorreTix.ds.Reference", "getDigestValue"),
super.findSetterMethod("TorreTix.ds.Reference", "setDigestValue","com.daltenex.ltxmllib12.BinaryData"),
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
// This holds one entry, the URI attribute, with string conversion and whitespace collapse, and
// setURI reads it as index 0.
_attributeInfo = new com.daltenex.ltxmllib12.AttributeInfo[] {


new com.daltenex.ltxmllib12.AttributeInfoPrimitive("URI",
            "",
            super.findGetterMethod("TorreTix.ds.Reference", "getURI"),
            super.findSetterMethod("TorreTix.ds.Reference", "setURI","java.lang.String"),
            com.daltenex.ltxmllib12.ConversionType.type_String,null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse , 
            new com.daltenex.ltxmllib12.PrimitiveRestrictions("","-1","-1","","","","","-1"),
            null)

 };


}
return _attributeInfo;
}

}
