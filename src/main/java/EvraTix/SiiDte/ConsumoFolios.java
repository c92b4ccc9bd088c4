/*
 * Models a ConsumoFolios element in the SiiDte namespace for the ltxmllib12 binding framework. The
 * element has a fixed version attribute and one mandatory DocumentoConsumoFolios child. Both
 * constructors set the element name and call init, which fills default values and forces the
 * shared static attribute and element metadata to be built. That metadata links the XML names to
 * the getters and setters through reflection, and the framework reads and writes the fields
 * through those accessors. clone deep-copies by rerunning init on the shallow copy and then
 * replacing its fields with copies of the source's.
 */
package EvraTix.SiiDte;

import BravaRen.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.AttributeInfoPrimitive;
import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.Conversions;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.ParentElementInfo;
import com.daltenex.ltxmllib12.PrimitiveRestrictions;
import com.daltenex.ltxmllib12.WhitespaceRule;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlGeneratedClass;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.data.ElementInfoSeqClsMnd;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

import java.math.BigDecimal;

public class ConsumoFolios extends XmlGeneratedClass
{
	/**
	 * Holds 1.0 from init onward; setVersion compares against it but never assigns it.
	 */
	protected BigDecimal _version;
	protected DocumentoConsumoFolios _documentoConsumoFolios;
	/**
	 * Class metadata shared by every instance; each of these is built on the first call to its get
	 * method and returned unchanged afterwards.
	 */
	private static ParentElementInfo _parentElementInfo = null;
	private static volatile ElementInfo[] _elementInfo = null;
	private static AttributeInfo[] _attributeInfo = null;
	
	public ConsumoFolios()
	{
		setElementName("ConsumoFolios");
		init();
	}

	public ConsumoFolios(String sElementName)
	{
		setElementName(sElementName);
		init();
	}

	protected void init() 
	{ 
		// Any exception thrown in this block is printed and rethrown as InternalError, so a
		// constructor or clone fails instead of returning a partly set object.
		try 
		{ 
            Registration.iRegistrationIndicator = 0; //reset the registration indicator
			_version = Conversions.convertDecimalFromString("1.0",WhitespaceRule.Collapse); 
			// A new instance starts with an empty child under the fixed tag, so the mandatory
			// element exists before any setter runs.
			_documentoConsumoFolios = new DocumentoConsumoFolios("DocumentoConsumoFolios"); 
			getClassAttributeInfo(); //force class init of attribute infos
			getClassElementInfo(); //force class init of element infos
		}
		catch (LtException e) { e.printStackTrace(); throw new java.lang.InternalError();} 
		catch (Exception e) { e.printStackTrace(); throw new java.lang.InternalError();} 
	} 

	public Object clone() throws CloneNotSupportedException
	{ 
		try 
		{ 
			ConsumoFolios copyObj = (ConsumoFolios) super.clone(); 
			// init replaces the fields the shallow copy shares with the source, and the lines
			// below then overwrite them, so the child that init creates here is discarded.
			copyObj.init(); //mimic  constructor --create any composition objects
			copyObj._version = new BigDecimal(_version.toString());
 			// Cleared first so that a source with no child yields a copy with no child, not the
 			// empty one init just made.
 			copyObj._documentoConsumoFolios = null;
			if(_documentoConsumoFolios != null)
			{
				copyObj._documentoConsumoFolios = (DocumentoConsumoFolios)_documentoConsumoFolios.clone();
			}
			return copyObj; 
		} 
		catch (java.lang.CloneNotSupportedException e) { e.printStackTrace(); throw new java.lang.InternalError();} 
	} 

	public java.lang.String getTargetNamespace()
	{
		return "http://www.sii.cl/SiiDte";
	} 

	public java.math.BigDecimal getVersion()throws LtException
	{
		return _version;
	} 

	public void setVersion(java.math.BigDecimal newVal)throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		// The check passes only when the converted string of newVal equals that of the stored
		// value. Passing the current value does nothing, and any other value throws while the
		// field keeps 1.0.
		if(Conversions.convertDecimalToString(newVal).equals(Conversions.convertDecimalToString(_version)) == false) 
		{
			throw new LtInvalidStateException("The Property version is marked as readonly, can only contain the value '1.0'");
		}
	} 

	public DocumentoConsumoFolios getDocumentoConsumoFolios()
	{
		return _documentoConsumoFolios;
	} 

	public void setDocumentoConsumoFolios(DocumentoConsumoFolios newVal)throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		// Runs the framework's null check before the rename. The object itself is stored, not a
		// copy, so later changes made through the caller's reference show up here.
		throw_IfPropertyIsNull(newVal, "DocumentoConsumoFolios"); 
		// The rename applies whatever name the child was constructed with, so a child built under
		// another name still serializes as DocumentoConsumoFolios.
		if(newVal != null) { setElementName(((XmlObjectBase) newVal).getBase(),"DocumentoConsumoFolios"); } //Set the elementname used for xml serialization
		_documentoConsumoFolios = newVal;
	} 

	public String getNamespace() 
	 { 
		return "http://www.sii.cl/SiiDte"; 
	} 

	public XmlObjectBase getBase()
	{
		return this;
	}

	protected void onEvent(XmlObjectBase obj, int action, Object data) throws LtInvalidStateException 
	{ 
	} 

    protected ParentElementInfo getClassInfo() throws java.lang.Exception 
    { 
		if(_parentElementInfo == null)
        {         
			_parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "ConsumoFolios", "http://www.sii.cl/SiiDte", true, false, null, null, ConversionType.type_None,null, false); 
        } 
        return _parentElementInfo;
   	} 

    protected ElementInfo[] getClassElementInfo() throws java.lang.Exception 
   	{ 
		if(_elementInfo == null)
		{
			// Class and method names are given as strings and resolved by reflection. Renaming
			// this package, getDocumentoConsumoFolios, its setter or DocumentoConsumoFolios must
			// be mirrored in these strings.
			_elementInfo = new ElementInfo[]
			{
				new ElementInfoSeqClsMnd("DocumentoConsumoFolios", "http://www.sii.cl/SiiDte", findGetterMethod("EvraTix.SiiDte.ConsumoFolios","getDocumentoConsumoFolios"), findSetterMethod("EvraTix.SiiDte.ConsumoFolios","setDocumentoConsumoFolios","EvraTix.SiiDte.DocumentoConsumoFolios"), XmlElementType.Element, Class.forName("EvraTix.SiiDte.DocumentoConsumoFolios"), true)
			}; 
		}
	    return _elementInfo;
   	} 

	protected AttributeInfo[] getClassAttributeInfo() throws java.lang.Exception 
	{ 
		if(_attributeInfo == null)
		{
			// Declares the version attribute with an empty namespace and decimal conversion. It is
			// read through getVersion and written through setVersion, so any parsed value other
			// than the stored one is rejected there.
			_attributeInfo = new AttributeInfo[]
			{
				new AttributeInfoPrimitive("version", "", findGetterMethod("EvraTix.SiiDte.ConsumoFolios","getVersion"), findSetterMethod("EvraTix.SiiDte.ConsumoFolios","setVersion","java.math.BigDecimal"), ConversionType.type_Decimal,null,WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1"),null)
			};
		}
	    return _attributeInfo;
	} 
}
