/*
 * Binds an XML element, named LceCal by default, in the SiiLce namespace to a Java object with a
 * fixed decimal version attribute, a mandatory DocumentoCal child and an optional Signature child.
 * Both constructors set the element name and then call init, which resets the fields and builds
 * the class metadata. That metadata is held in static arrays that every instance shares and that
 * are filled on first use. It ties each XML item to a getter and setter found by name, so the
 * XmlGeneratedClass base can reach the fields. clone copies through init, then deep-copies each
 * non-null child.
 */
package TorreTix.SiiDte.SiiLce;

import TorreTix.LibroCV_v10Lib.Registration;

import com.daltenex.ltxmllib12.Conversions;
import com.daltenex.ltxmllib12.WhitespaceRule;
import com.daltenex.ltxmllib12.XmlGeneratedClass;

public class LceCal extends XmlGeneratedClass
{
	/**
	 * init sets this to 1.0, and setVersion accepts only an equal value and never stores it, so
	 * the attribute stays fixed.
	 */
	protected java.math.BigDecimal _version;
	protected DocumentoCal _documentoCal;
	protected TorreTix.ds.Signature _signature;
	
	/**
	 * These stay null until the matching getClass…Info method first builds them; after that every
	 * instance reuses the same arrays.
	 */
	private static com.daltenex.ltxmllib12.ParentElementInfo _parentElementInfo = null;
	private static com.daltenex.ltxmllib12.ElementInfo[] _elementInfo = null;
	private static com.daltenex.ltxmllib12.AttributeInfo[] _attributeInfo = null;
	
	
	public LceCal() {
		this.setElementName("LceCal");
		this.init();
	}
	
	public LceCal(java.lang.String elementName) {
		
		this.setElementName(elementName);
		this.init();
	}
	
	protected void init()  {
		
		try
		{
			 Registration.iRegistrationIndicator = 0;
			 
			 this._version = (java.math.BigDecimal) Conversions.convertDecimalFromString("1.0", WhitespaceRule.Collapse);
			 this._documentoCal = (DocumentoCal) new DocumentoCal("DocumentoCal");
			 // Signature starts absent, which matches its optional metadata entry, while
			 // DocumentoCal starts as an empty child because it is mandatory.
			 this._signature = null;
			 // These calls only fill the static caches on the first construction, and their
			 // results are discarded. A failure here, such as a class name that Class.forName
			 // cannot load, reaches the catch blocks below and becomes an InternalError.
			 this.getClassAttributeInfo(); 
			 this.getClassElementInfo();
			 return;
		}
		catch(com.daltenex.ltxmllib12.exceptions.LtException e)
		{
			e.printStackTrace();
			throw new InternalError();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new InternalError();
		}
	}

	/**
	 * super.clone gives a shallow copy that still shares the children. init swaps in fresh
	 * defaults before the copies overwrite them, so the clone never aliases this object's
	 * children.
	 */
	public java.lang.Object clone() throws CloneNotSupportedException  {
		
		try
		{
			 LceCal clone = (LceCal) super.clone();
			 
			 clone.init();
			 
			 clone._version = (java.math.BigDecimal)new java.math.BigDecimal(this._version.toString());
			 clone._documentoCal = null;
			 if (this._documentoCal != null)
			 	clone._documentoCal = (DocumentoCal) this._documentoCal.clone();
			 
			 clone._signature = null;
			 if (this._signature != null)
			 	clone._signature = (TorreTix.ds.Signature) this._signature.clone();
			 
			 return clone;
		}
		catch(CloneNotSupportedException e)
		{
			e.printStackTrace();
			throw new InternalError();
		}
		catch(com.daltenex.ltxmllib12.exceptions.LtException e)
		{
			e.printStackTrace();
			throw new InternalError();
		}
	}

	public java.lang.String getTargetNamespace() {
		
		return "http://www.sii.cl/SiiLce"; 
	}
	
	public java.math.BigDecimal getVersion() throws com.daltenex.ltxmllib12.exceptions.LtException {
		
		return this._version;
	}
	
	public void setVersion(java.math.BigDecimal value) throws com.daltenex.ltxmllib12.exceptions.LtException  {
		
		// Compares the decimal text of the two values: passing the current 1.0 returns with no
		// change, while another value such as 2 throws.
		if(!com.daltenex.ltxmllib12.Conversions.convertDecimalToString(value).equals(com.daltenex.ltxmllib12.Conversions.convertDecimalToString(this._version)))
		{
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property version is marked as readonly, can only contain the value \'1.0\'");
		}
	}
	
	public DocumentoCal getDocumentoCal()  {
		
		return this._documentoCal;
	}
	
	public void setDocumentoCal(DocumentoCal value) throws com.daltenex.ltxmllib12.exceptions.LtException  {
		
		// After throw_IfPropertyIsNull, the child's base object and the name DocumentoCal go to
		// setElementName before the child is stored, whatever name it was built with.
		throw_IfPropertyIsNull(value, "DocumentoCal");
		if(value != null)
			setElementName(value.getBase(), "DocumentoCal");
		this._documentoCal = value;
	}
	
	public TorreTix.ds.Signature getSignature()  {
		
		return this._signature;
	}
	
	public void setSignature(TorreTix.ds.Signature value) throws com.daltenex.ltxmllib12.exceptions.LtException  {
		
		// Null is accepted and clears the optional signature; both branches store the argument
		// unchanged.
		if (value == null)
			this._signature = null;
		else
			this._signature = value;
	}
	
	public java.lang.String getNamespace()  {
		
		return "http://www.sii.cl/SiiLce"; 
	}
	
	public com.daltenex.ltxmllib12.XmlObjectBase getBase()  {
		
		return this;
	}
	
	protected void onEvent(com.daltenex.ltxmllib12.XmlObjectBase source, int eventType, java.lang.Object eventData) throws com.daltenex.ltxmllib12.exceptions.LtInvalidStateException  {
		
		return;
	}
	
	protected com.daltenex.ltxmllib12.ParentElementInfo getClassInfo() throws java.lang.Exception  {
		
		if (LceCal._parentElementInfo == null)
		{
			LceCal._parentElementInfo = new com.daltenex.ltxmllib12.ParentElementInfo(com.daltenex.ltxmllib12.XmlElementGroupType.Sequence, com.daltenex.ltxmllib12.XmlElementType.Element, "LceCal", "http://www.sii.cl/SiiLce", true , false , null, null, com.daltenex.ltxmllib12.ConversionType.type_None, null, false);
		}
		return LceCal._parentElementInfo;
	}
	
	protected com.daltenex.ltxmllib12.ElementInfo[] getClassElementInfo() throws java.lang.Exception  {
		
		if (LceCal._elementInfo == null)
		{
			// Two entries in sequence order: DocumentoCal as a mandatory class element, then
			// Signature as an optional one in the XML Signature namespace.
			LceCal._elementInfo = new com.daltenex.ltxmllib12.ElementInfo[2];
			// The getter, the setter and the type are resolved from these literal names, so
			// renaming the class, its package or these methods means updating the strings.
			LceCal._elementInfo[0] = new com.daltenex.ltxmllib12.data.ElementInfoSeqClsMnd("DocumentoCal", "http://www.sii.cl/SiiLce", findGetterMethod("TorreTix.SiiDte.SiiLce.LceCal", "getDocumentoCal"), findSetterMethod("TorreTix.SiiDte.SiiLce.LceCal", "setDocumentoCal", "TorreTix.SiiDte.SiiLce.DocumentoCal"), com.daltenex.ltxmllib12.XmlElementType.Element, java.lang.Class.forName("TorreTix.SiiDte.SiiLce.DocumentoCal"), true );
			LceCal._elementInfo[1] = new com.daltenex.ltxmllib12.data.ElementInfoSeqClsOpt("Signature", "http://www.w3.org/2000/09/xmldsig#", findGetterMethod("TorreTix.SiiDte.SiiLce.LceCal", "getSignature"), findSetterMethod("TorreTix.SiiDte.SiiLce.LceCal", "setSignature", "TorreTix.ds.Signature"), com.daltenex.ltxmllib12.XmlElementType.Element, java.lang.Class.forName("TorreTix.ds.Signature"));
		}
		return LceCal._elementInfo;
	}
	
	protected com.daltenex.ltxmllib12.AttributeInfo[] getClassAttributeInfo() throws java.lang.Exception  {
		
		if (LceCal._attributeInfo == null)
		{
			LceCal._attributeInfo = new com.daltenex.ltxmllib12.AttributeInfo[1];
			LceCal._attributeInfo[0] = new com.daltenex.ltxmllib12.AttributeInfoPrimitive("version", "", findGetterMethod("TorreTix.SiiDte.SiiLce.LceCal", "getVersion"), findSetterMethod("TorreTix.SiiDte.SiiLce.LceCal", "setVersion", "java.math.BigDecimal"), com.daltenex.ltxmllib12.ConversionType.type_Decimal, null, WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1"), null);
		}
		return LceCal._attributeInfo;
	}
}
