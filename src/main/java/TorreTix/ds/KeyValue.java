package TorreTix.ds;

/**
 * Class KeyValue.
 */
public class KeyValue extends com.daltenex.ltxmllib12.XmlGeneratedClass {
	//--------------------------/
	//- Class/Member Variables -/
	//--------------------------/

	
	
	protected RSAKeyValue _rSAKeyValue;

	
	/**
	 * At most one of _rSAKeyValue and _dSAKeyValue is non-null, because both setters go through
	 * ClearChoice before assigning.
	 */
	protected DSAKeyValue _dSAKeyValue;

	
	
	
	/**
	 * Name of the selected choice member, "RSAKeyValue" or "DSAKeyValue", or "" when neither is
	 * set.
	 */
	protected String _validElement;


 
	// ----------------/
	// - Constructors -/
	// ----------------/
	
	/**
	* Constructor
	*/
	public KeyValue() {
	setElementName("KeyValue");
	init();
	}
	
	/**
	* Constructor taking the element name
	*/
	public KeyValue(String sElementName) {
	setElementName(sElementName);
	init();
	}
	
	// -----------/
	// - Methods -/
	// -----------/
	
	protected void init() {
	try {
	
	// Every init, including the one run on a clone, sets this shared static indicator back to 0.
	TorreTix.LibroCV_v10Lib.Registration.iRegistrationIndicator = 0;
	
	
	_rSAKeyValue = null;
	
	
	_dSAKeyValue = null;
	
	
	
	_validElement = "";
	
	
	   
	
	// The first instance builds the shared static metadata; the setters and the reflective getter
	// and setter lookups depend on it.
	getClassAttributeInfo();
	getClassElementInfo();
	
	}
	catch (com.daltenex.ltxmllib12.exceptions.LtException ex) {
	// standard exception handling here
	ex.printStackTrace();
	// Constructors declare no checked exceptions, so any failure here prints its stack trace and
	// surfaces as InternalError.
	throw new java.lang.InternalError();
	}
	catch (Exception excep) {
	// standard exception handling here
	excep.printStackTrace();
	throw new java.lang.InternalError();
	}
	}
	
	// resets every choice member and records which element is now selected
	protected void ClearChoice(String validElement) 
	{
	try
	{
	// lets the LtException handler below compile
	if (false) {
	throw (com.daltenex.ltxmllib12.exceptions.LtException) null;
	}

	_rSAKeyValue = null;

	_dSAKeyValue = null;

	     // Nulls both members and records the new selection. Callers assign their own member only
	     // after this call, so setting one choice discards the other.
	     _validElement = validElement;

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
	
	// super.clone copies field references only. init then resets this class's fields, so the deep
	// copies below must come after it or they would be wiped.
	KeyValue oClone = (KeyValue)super.clone();
	
	// parent xml object has initialised the object but now we need to deeply copy all members
	// and also re-initialise all object's for this class
	
	oClone.init();
	
	// now copy all the members 
	
	oClone._rSAKeyValue = null;
	if (_rSAKeyValue != null) {
	oClone._rSAKeyValue = (RSAKeyValue)_rSAKeyValue.clone();
	}
	
	
	oClone._dSAKeyValue = null;
	if (_dSAKeyValue != null) {
	oClone._dSAKeyValue = (DSAKeyValue)_dSAKeyValue.clone();
	}
	
	
	 oClone._validElement = _validElement;
	
	return oClone;
	
	}
	catch (CloneNotSupportedException e) {
	// standard exception handling here
	e.printStackTrace();
	// Callers never receive the declared CloneNotSupportedException from this method; it is
	// rethrown as InternalError.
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
	
 
	public RSAKeyValue getRSAKeyValue() 
	{
	return _rSAKeyValue;
	}

	public void setRSAKeyValue(RSAKeyValue vRSAKeyValue) 
	throws com.daltenex.ltxmllib12.exceptions.LtException
	{
	// A null argument clears the whole choice and leaves the selection as "".
	ClearChoice((vRSAKeyValue == null) ? "" : "RSAKeyValue");
	if (vRSAKeyValue == null) 
	{
	    _rSAKeyValue = null;
	} 
	else 
	{
	    // we are going to need to base name for this element - need to make the object qualified element aware
	    setElementName(((com.daltenex.ltxmllib12.XmlObjectBase)vRSAKeyValue).getBase(),"RSAKeyValue");
	    // The child was renamed to "RSAKeyValue" just above, whatever name it was constructed
	    // with.
	    _rSAKeyValue = vRSAKeyValue;
	}
	}
	
	
	
	public DSAKeyValue getDSAKeyValue() 
	{
	return _dSAKeyValue;
	}

	public void setDSAKeyValue(DSAKeyValue vDSAKeyValue) 
	throws com.daltenex.ltxmllib12.exceptions.LtException
	{
	ClearChoice((vDSAKeyValue == null) ? "" : "DSAKeyValue");
	if (vDSAKeyValue == null) 
	{
	    _dSAKeyValue = null;
	} 
	else 
	{
	    // we are going to need to base name for this element - need to make the object qualified element aware
	    setElementName(((com.daltenex.ltxmllib12.XmlObjectBase)vDSAKeyValue).getBase(),"DSAKeyValue");
	    _dSAKeyValue = vDSAKeyValue;
	}
	}
	
	
	
	public String getChoiceSelectedElement()
	{
	return _validElement;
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
	private static com.daltenex.ltxmllib12.ElementInfo[] _elementInfo = null;
	private static com.daltenex.ltxmllib12.AttributeInfo[] _attributeInfo = null;



	protected com.daltenex.ltxmllib12.ParentElementInfo getClassInfo() throws Exception
	{
	if (_parentElementInfo == null) {
	// Choice group: a KeyValue element holds either RSAKeyValue or DSAKeyValue, both in the XML
	// Signature namespace.
	_parentElementInfo = new com.daltenex.ltxmllib12.ParentElementInfo(com.daltenex.ltxmllib12.XmlElementGroupType.Choice , 
	com.daltenex.ltxmllib12.XmlElementType.Element,
	"KeyValue",
	"http://www.w3.org/2000/09/xmldsig#",
	true,false,null,null,com.daltenex.ltxmllib12.ConversionType.type_None,null,false);
	}
	return _parentElementInfo;
	}

	protected com.daltenex.ltxmllib12.ElementInfo[] getClassElementInfo() throws Exception
	{
	if (_elementInfo == null) 
	 {
	// Getters and setters are looked up by their string names, so renaming a method or class
	// without updating these strings breaks the lookup.
	_elementInfo = new com.daltenex.ltxmllib12.ElementInfo[] {
	
	// TorreTix.ds.KeyValue.Elements[0]
	new com.daltenex.ltxmllib12.data.ElementInfoChoiceClsOpt("RSAKeyValue",
	"http://www.w3.org/2000/09/xmldsig#",
	super.findGetterMethod("TorreTix.ds.KeyValue", "getRSAKeyValue"),
	super.findSetterMethod("TorreTix.ds.KeyValue", "setRSAKeyValue","TorreTix.ds.RSAKeyValue"),
	com.daltenex.ltxmllib12.XmlElementType.Element, Class.forName("TorreTix.ds.RSAKeyValue")),
	// TorreTix.ds.KeyValue.Elements[1]
	new com.daltenex.ltxmllib12.data.ElementInfoChoiceClsOpt("DSAKeyValue",
	"http://www.w3.org/2000/09/xmldsig#",
	super.findGetterMethod("TorreTix.ds.KeyValue", "getDSAKeyValue"),
	super.findSetterMethod("TorreTix.ds.KeyValue", "setDSAKeyValue","TorreTix.ds.DSAKeyValue"),
	com.daltenex.ltxmllib12.XmlElementType.Element, Class.forName("TorreTix.ds.DSAKeyValue"))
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
