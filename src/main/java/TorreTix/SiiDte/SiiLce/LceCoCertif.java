/*
 * Binds an XML element, named LceCoCertif by default, in the SiiLce namespace to a Java object
 * with a fixed decimal version attribute and two mandatory children, DocumentoCoCertif and
 * Signature. Each constructor sets the element name and then calls init. init puts a default value
 * in every field and fills static metadata arrays that all instances share. The metadata pairs
 * each XML item with a getter and setter looked up by name, and the XmlGeneratedClass base reads
 * and writes the fields through them. clone goes through init, then deep-copies the version and
 * each non-null child.
 */
package TorreTix.SiiDte.SiiLce;

import TorreTix.LibroCV_v10Lib.Registration;

import com.daltenex.ltxmllib12.Conversions;
import com.daltenex.ltxmllib12.WhitespaceRule;
import com.daltenex.ltxmllib12.XmlGeneratedClass;

public class LceCoCertif extends XmlGeneratedClass
{
	protected java.math.BigDecimal _version;
	protected DocumentoCoCertif _documentoCoCertif;
	protected TorreTix.ds.Signature _signature;
	
	private static com.daltenex.ltxmllib12.ParentElementInfo _parentElementInfo = null;
	private static com.daltenex.ltxmllib12.ElementInfo[] _elementInfo = null;
	private static com.daltenex.ltxmllib12.AttributeInfo[] _attributeInfo = null;
	
	
	public LceCoCertif() {
		this.setElementName("LceCoCertif");
		this.init();
	}
	
	public LceCoCertif(java.lang.String elementName) {
		
		this.setElementName(elementName);
		this.init();
	}
	
	protected void init()  {
		
		try
		{
			 Registration.iRegistrationIndicator = 0;
			 
			 // Version defaults to 1.0, the only value setVersion will accept afterwards.
			 this._version = (java.math.BigDecimal) Conversions.convertDecimalFromString("1.0", WhitespaceRule.Collapse);
			 this._documentoCoCertif = (DocumentoCoCertif) new DocumentoCoCertif("DocumentoCoCertif");
			 // Unlike an optional child, Signature starts as a new empty object, because its
			 // metadata entry marks it mandatory.
			 this._signature = (TorreTix.ds.Signature) new TorreTix.ds.Signature("Signature");
			 // The return values are discarded; these calls build the static metadata on the first
			 // construction. Any exception, including a failed Class.forName, is printed and
			 // turned into an InternalError below.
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

	public java.lang.Object clone() throws CloneNotSupportedException  {
		
		try
		{
			 // The shallow copy from super.clone shares every child. init swaps in new defaults,
			 // and the lines below replace them with deep copies, so nothing is shared with the
			 // source.
			 LceCoCertif clone = (LceCoCertif) super.clone();
			 
			 clone.init();
			 
			 // Round-trips through text: a version of 1.0 yields a distinct BigDecimal equal to
			 // 1.0 at scale 1.
			 clone._version = (java.math.BigDecimal)new java.math.BigDecimal(this._version.toString());
			 clone._documentoCoCertif = null;
			 if (this._documentoCoCertif != null)
			 	clone._documentoCoCertif = (DocumentoCoCertif) this._documentoCoCertif.clone();
			 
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
		
		// Read-only in effect: a value whose decimal text matches the current 1.0 is accepted and
		// discarded, and anything else throws LtInvalidStateException.
		if(!com.daltenex.ltxmllib12.Conversions.convertDecimalToString(value).equals(com.daltenex.ltxmllib12.Conversions.convertDecimalToString(this._version)))
		{
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property version is marked as readonly, can only contain the value \'1.0\'");
		}
	}
	
	public DocumentoCoCertif getDocumentoCoCertif()  {
		
		return this._documentoCoCertif;
	}
	
	public void setDocumentoCoCertif(DocumentoCoCertif value) throws com.daltenex.ltxmllib12.exceptions.LtException  {
		
		// After throw_IfPropertyIsNull, the child's element name is set to DocumentoCoCertif
		// through its base object, so it is written under that name whatever it was built with.
		throw_IfPropertyIsNull(value, "DocumentoCoCertif");
		if(value != null)
			setElementName(value.getBase(), "DocumentoCoCertif");
		this._documentoCoCertif = value;
	}
	
	public TorreTix.ds.Signature getSignature()  {
		
		return this._signature;
	}
	
	public void setSignature(TorreTix.ds.Signature value) throws com.daltenex.ltxmllib12.exceptions.LtException  {
		
		// Signature is mandatory here, so the same throw_IfPropertyIsNull guard runs first, and
		// the object is then stored without renaming.
		throw_IfPropertyIsNull(value, "Signature");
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
		
		if (LceCoCertif._parentElementInfo == null)
		{
			LceCoCertif._parentElementInfo = new com.daltenex.ltxmllib12.ParentElementInfo(com.daltenex.ltxmllib12.XmlElementGroupType.Sequence, com.daltenex.ltxmllib12.XmlElementType.Element, "LceCoCertif", "http://www.sii.cl/SiiLce", true , false , null, null, com.daltenex.ltxmllib12.ConversionType.type_None, null, false);
		}
		return LceCoCertif._parentElementInfo;
	}
	
	protected com.daltenex.ltxmllib12.ElementInfo[] getClassElementInfo() throws java.lang.Exception  {
		
		if (LceCoCertif._elementInfo == null)
		{
			// Two entries in sequence order, both mandatory class elements: DocumentoCoCertif in
			// the SiiLce namespace, then Signature in the XML Signature namespace.
			LceCoCertif._elementInfo = new com.daltenex.ltxmllib12.ElementInfo[2];
			// The accessors and types are resolved from these string literals, which must stay in
			// step with the class, package and method names.
			LceCoCertif._elementInfo[0] = new com.daltenex.ltxmllib12.data.ElementInfoSeqClsMnd("DocumentoCoCertif", "http://www.sii.cl/SiiLce", findGetterMethod("TorreTix.SiiDte.SiiLce.LceCoCertif", "getDocumentoCoCertif"), findSetterMethod("TorreTix.SiiDte.SiiLce.LceCoCertif", "setDocumentoCoCertif", "TorreTix.SiiDte.SiiLce.DocumentoCoCertif"), com.daltenex.ltxmllib12.XmlElementType.Element, java.lang.Class.forName("TorreTix.SiiDte.SiiLce.DocumentoCoCertif"), true );
			LceCoCertif._elementInfo[1] = new com.daltenex.ltxmllib12.data.ElementInfoSeqClsMnd("Signature", "http://www.w3.org/2000/09/xmldsig#", findGetterMethod("TorreTix.SiiDte.SiiLce.LceCoCertif", "getSignature"), findSetterMethod("TorreTix.SiiDte.SiiLce.LceCoCertif", "setSignature", "TorreTix.ds.Signature"), com.daltenex.ltxmllib12.XmlElementType.Element, java.lang.Class.forName("TorreTix.ds.Signature"), true );
		}
		return LceCoCertif._elementInfo;
	}
	
	protected com.daltenex.ltxmllib12.AttributeInfo[] getClassAttributeInfo() throws java.lang.Exception  {
		
		if (LceCoCertif._attributeInfo == null)
		{
			// The single attribute, version, has an empty namespace string and is converted as a
			// decimal with collapsed whitespace through getVersion and setVersion.
			LceCoCertif._attributeInfo = new com.daltenex.ltxmllib12.AttributeInfo[1];
			LceCoCertif._attributeInfo[0] = new com.daltenex.ltxmllib12.AttributeInfoPrimitive("version", "", findGetterMethod("TorreTix.SiiDte.SiiLce.LceCoCertif", "getVersion"), findSetterMethod("TorreTix.SiiDte.SiiLce.LceCoCertif", "setVersion", "java.math.BigDecimal"), com.daltenex.ltxmllib12.ConversionType.type_Decimal, null, WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1"), null);
		}
		return LceCoCertif._attributeInfo;
	}
}
