/*
 * Models the xmldsig SignedInfo element as a sequence of three child objects:
 * CanonicalizationMethod, SignatureMethod and Reference. Each constructor sets the element name
 * and calls init, which creates a default for every child under its tag name and builds the static
 * metadata tables. The element table lists the children in sequence order, each with its name,
 * namespace, accessor pair, element kind and class. Setters pass the new child through
 * throw_IfPropertyIsNull, stamp its tag name and store it. clone deep-copies all three children so
 * the copy and the original share none of them.
 */
package TelraNia.ds;

import TelraNia.EnvioDTE_v10Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.ParentElementInfo;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.data.ElementInfoSeqClsMnd;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

public class SignedInfo extends com.daltenex.ltxmllib12.XmlGeneratedClass
{

	/**
	 * Each child is owned by this SignedInfo: init creates it, the matching setter replaces it,
	 * and clone copies it.
	 */
	protected CanonicalizationMethod _canonicalizationMethod;
	protected SignatureMethod _signatureMethod;
	protected Reference _reference;


	/** 
	 * default constructor
	 * */
	public SignedInfo()
	{
		this.setElementName("SignedInfo");
		init();
	}

	/**
	 *  constructor
	 * @param elementName
	 */
	public SignedInfo(String elementName)
	{
		this.setElementName(elementName);
		init();
	}
	
	/**
	 * this functions sets up the object to its default state
	 */
	protected void init()
	{
		try
		{
			Registration.iRegistrationIndicator = 0;

			// The children are built with their schema tag names, matching the names in the
			// element table, so a default SignedInfo already holds all three children.
			_canonicalizationMethod = new CanonicalizationMethod("CanonicalizationMethod");
			
			_signatureMethod = new SignatureMethod("SignatureMethod");
			
			_reference = new Reference("Reference");

			// Initialize the info data for this class
			getClassAttributeInfo();
			// The metadata is built on first construction and reused afterwards. Checked
			// exceptions from Class.forName or from the accessor lookups are printed and turned
			// into InternalError.
			getClassElementInfo();
		}
		catch (LtException ex)
		{
			ex.printStackTrace();
			throw new InternalError();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			throw new InternalError();
		}
	}
	
	
	/**
	 * Overriden clone function
	 * @return xmlObjectBase
	 */
    public Object clone() throws CloneNotSupportedException
    {      		
        try
        {
        	// get the object via a default clone
        	SignedInfo newObject = (SignedInfo) super.clone();
        	
        	// give the copy its own default members before copying ours
        	newObject.init();

   			// After init has given the copy fresh defaults, each child is nulled and then replaced
   			// by a clone of ours when ours exists. A null child in the original therefore stays
   			// null in the copy rather than keeping the default.
   			newObject._canonicalizationMethod = null;
			
			if (_canonicalizationMethod != null)
				newObject._canonicalizationMethod = (CanonicalizationMethod) _canonicalizationMethod.clone();
			
			newObject._signatureMethod = null;
			
			if (_signatureMethod != null)
				newObject._signatureMethod = (SignatureMethod) _signatureMethod.clone();
			
			newObject._reference = null;
			
			if (_reference != null)
				newObject._reference = (Reference) _reference.clone();
        	
            return newObject;
        }
        catch (CloneNotSupportedException ex)
        {
        	ex.printStackTrace();
			throw new InternalError();
        }
    }


	
	/** 
	 * getTargetNamespace
	 * @return string 
	 */
	public String getTargetNamespace() { return "http://www.w3.org/2000/09/xmldsig#";}


	/** 
	 * get class member CanonicalizationMethod
	 * @return CanonicalizationMethod object 
	 */
	public CanonicalizationMethod getCanonicalizationMethod() { return _canonicalizationMethod;}

	/** 
	 * set class member CanonicalizationMethod
	 * @param new value CanonicalizationMethod
	 */
	public void setCanonicalizationMethod(CanonicalizationMethod value) throws LtException
	{
		// The setter checks the value with throw_IfPropertyIsNull, then renames a non-null child
		// to CanonicalizationMethod so its tag matches the schema, and only then stores it.
		this.throw_IfPropertyIsNull(value, "CanonicalizationMethod");
		
		if (value != null)
		{
			this.setElementName(value.getBase(), "CanonicalizationMethod");
		}
		
		_canonicalizationMethod = value;
		
	}


	/** 
	 * get class member SignatureMethod
	 * @return SignatureMethod object 
	 */
	public SignatureMethod getSignatureMethod() { return _signatureMethod;}

	/** 
	 * set class member SignatureMethod
	 * @param new value SignatureMethod
	 */
	public void setSignatureMethod(SignatureMethod value) throws LtException
	{
		// Follows the same steps as setCanonicalizationMethod, using the tag name SignatureMethod.
		this.throw_IfPropertyIsNull(value, "SignatureMethod");
		
		if (value != null)
		{
			this.setElementName(value.getBase(), "SignatureMethod");
		}
		
		_signatureMethod = value;
		
	}


	/** 
	 * get class member Reference
	 * @return Reference object 
	 */
	public Reference getReference() { return _reference;}

	/** 
	 * set class member Reference
	 * @param new value Reference
	 */
	public void setReference(Reference value) throws LtException
	{
		// Follows the same steps again. The incoming Reference takes the tag name Reference even
		// if it was constructed under another name.
		this.throw_IfPropertyIsNull(value, "Reference");
		
		if (value != null)
		{
			this.setElementName(value.getBase(), "Reference");
		}
		
		_reference = value;
		
	}



	/**
	 * getNamespace 
	 * @return string
	 */
	public String getNamespace() { return "http://www.w3.org/2000/09/xmldsig#";}

	/**
	 * getBase = returns this object as a xmlObjectBase
	 * for internal usage
	 */
	public XmlObjectBase getBase() { return this;}



	protected void onEvent(XmlObjectBase msgSource, int msgType, Object data) throws LtInvalidStateException
	{
	}


	/**
	 * These static fields are shared by all SignedInfo instances. Each one is filled on its first
	 * access and kept after that.
	 */
	private static ParentElementInfo _parentElementInfo = null;
	private static volatile ElementInfo[] _elementInfo = null;
	private static AttributeInfo[] _attributeInfo = null;
	
	
	protected ParentElementInfo getClassInfo() throws Exception
	{
		if (_parentElementInfo == null)
		{
			_parentElementInfo = 
				new ParentElementInfo
				(
					  com.daltenex.ltxmllib12.XmlElementGroupType.Sequence
					, com.daltenex.ltxmllib12.XmlElementType.Element
					, "SignedInfo"
					, "http://www.w3.org/2000/09/xmldsig#"
					, true
					, false
					, null
					, null
					, com.daltenex.ltxmllib12.ConversionType.type_None
					, null
					, false
				);
		}
		return _parentElementInfo;
	}


	protected ElementInfo[] getClassElementInfo() throws Exception
	{
		if (_elementInfo == null)
		{
			// The order here is the sequence order of the children. The last flag is true only for
			// Reference, while the other two entries pass false.
			_elementInfo = new ElementInfo[]
			{
				new ElementInfoSeqClsMnd
				(
				
				    "CanonicalizationMethod"
				    , "http://www.w3.org/2000/09/xmldsig#"
					, findGetterMethod ("TelraNia.ds.SignedInfo", "getCanonicalizationMethod")
					, findSetterMethod ("TelraNia.ds.SignedInfo", "setCanonicalizationMethod", "TelraNia.ds.CanonicalizationMethod")
					, com.daltenex.ltxmllib12.XmlElementType.Element
					, java.lang.Class.forName("TelraNia.ds.CanonicalizationMethod")
					, false
								),
				new ElementInfoSeqClsMnd
				(
				
				    "SignatureMethod"
				    , "http://www.w3.org/2000/09/xmldsig#"
					, findGetterMethod ("TelraNia.ds.SignedInfo", "getSignatureMethod")
					, findSetterMethod ("TelraNia.ds.SignedInfo", "setSignatureMethod", "TelraNia.ds.SignatureMethod")
					, com.daltenex.ltxmllib12.XmlElementType.Element
					, java.lang.Class.forName("TelraNia.ds.SignatureMethod")
					, false
								),
				new ElementInfoSeqClsMnd
				(
				
				    "Reference"
				    , "http://www.w3.org/2000/09/xmldsig#"
					, findGetterMethod ("TelraNia.ds.SignedInfo", "getReference")
					, findSetterMethod ("TelraNia.ds.SignedInfo", "setReference", "TelraNia.ds.Reference")
					, com.daltenex.ltxmllib12.XmlElementType.Element
					, java.lang.Class.forName("TelraNia.ds.Reference")
					, true
								)
			};
		}
		return _elementInfo;
	}
	
	
	
	protected AttributeInfo[] getClassAttributeInfo() throws Exception
	{
		if (_attributeInfo == null)
		{
			_attributeInfo = new AttributeInfo[]
			{
			};
		}
		// The attribute table is empty because SignedInfo declares no attributes.
		return _attributeInfo;
	}	
	
}
