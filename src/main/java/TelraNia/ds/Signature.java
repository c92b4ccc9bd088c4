/*
 * Models an XML digital-signature element in the xmldsig namespace as a sequence of three
 * children: a SignedInfo object, a base64 SignatureValue held as BinaryData, and a KeyInfo object.
 * Each constructor sets the element name and then runs init, which gives every child a fresh
 * default and builds the class-wide metadata tables. Those tables are handed to the base class
 * through the protected getClassInfo, getClassElementInfo and getClassAttributeInfo overrides.
 * setSignatureValue validates through the second element entry, so the table order SignedInfo,
 * SignatureValue, KeyInfo must be kept. clone deep-copies every child, so the copy never shares
 * child objects with the original.
 */
package TelraNia.ds;

import TelraNia.EnvioDTE_v10Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.BinaryData;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.ParentElementInfo;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.data.ElementInfoSeqClsMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

public class Signature extends com.daltenex.ltxmllib12.XmlGeneratedClass
{

	/**
	 * The child objects start as defaults created in init, are replaced by setSignedInfo and
	 * setKeyInfo, and are cloned rather than shared when the signature is copied.
	 */
	protected SignedInfo _signedInfo;
	/**
	 * Starts as BinaryData.getEmpty(), so a new signature holds an empty value rather than null.
	 */
	protected BinaryData _signatureValue;
	protected KeyInfo _keyInfo;


	/** 
	 * default constructor
	 * */
	public Signature()
	{
		this.setElementName("Signature");
		init();
	}

	/**
	 *  constructor
	 * @param elementName
	 */
	public Signature(String elementName)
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
			// Every generated class in these files writes this shared static field on each init,
			// so each construction and each clone resets it.
			Registration.iRegistrationIndicator = 0;

			// The children are created under their schema tag names, so a fresh Signature already
			// has all three children in place.
			_signedInfo = new SignedInfo("SignedInfo");
			
			_signatureValue = BinaryData.getEmpty();
			
			_keyInfo = new KeyInfo("KeyInfo");

			// Initialize the info data for this class
			getClassAttributeInfo();
			// The tables are built here, before any setter can run, because setSignatureValue
			// reads _elementInfo[1] and would fail on a null table.
			getClassElementInfo();
		}
		catch (LtException ex)
		{
			ex.printStackTrace();
			// Any failure while building defaults or metadata, such as Class.forName not finding
			// SignedInfo or KeyInfo, is printed and rethrown as an InternalError, so construction
			// never returns a half-built object.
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
        	Signature newObject = (Signature) super.clone();
        	
        	// give the copy its own default members before copying ours
        	newObject.init();

   			// super.clone copies only references, so both objects would share the same children.
   			// init first gives the copy new defaults, then each child is replaced by a clone of
   			// ours, and a null child in the original stays null in the copy.
   			newObject._signedInfo = null;
			
			if (_signedInfo != null)
				newObject._signedInfo = (SignedInfo) _signedInfo.clone();
			
			// Builds a new BinaryData instance from ours, so the copy does not hold the same
			// BinaryData reference as the original.
			newObject._signatureValue = new BinaryData (_signatureValue);
			
			newObject._keyInfo = null;
			
			if (_keyInfo != null)
				newObject._keyInfo = (KeyInfo) _keyInfo.clone();
        	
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
	 * get class member SignedInfo
	 * @return SignedInfo object 
	 */
	public SignedInfo getSignedInfo() { return _signedInfo;}

	/** 
	 * set class member SignedInfo
	 * @param new value SignedInfo
	 */
	public void setSignedInfo(SignedInfo value) throws LtException
	{
		// The value is passed to throw_IfPropertyIsNull before anything else. A non-null child is
		// then given the tag name SignedInfo, whatever name it was constructed with, and stored.
		this.throw_IfPropertyIsNull(value, "SignedInfo");
		
		if (value != null)
		{
			this.setElementName(value.getBase(), "SignedInfo");
		}
		
		_signedInfo = value;
		
	}


	/** 
	 * get class member SignatureValue
	 * @return BinaryData object 
	 */
	public BinaryData getSignatureValue() throws LtException { return _signatureValue;}

	/** 
	 * set class member SignatureValue
	 * @param new value BinaryData
	 */
	public void setSignatureValue(BinaryData value) throws LtException
	{
		// Index 1 is the SignatureValue entry because the element table lists SignedInfo,
		// SignatureValue, KeyInfo in that order. Reordering the table would check the value
		// against the wrong entry.
		_elementInfo[1].checkRestriction(value);
		_signatureValue = value;
		
	}


	/** 
	 * get class member KeyInfo
	 * @return KeyInfo object 
	 */
	public KeyInfo getKeyInfo() { return _keyInfo;}

	/** 
	 * set class member KeyInfo
	 * @param new value KeyInfo
	 */
	public void setKeyInfo(KeyInfo value) throws LtException
	{
		this.throw_IfPropertyIsNull(value, "KeyInfo");
		
		if (value != null)
		{
			this.setElementName(value.getBase(), "KeyInfo");
		}
		
		_keyInfo = value;
		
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
	 * These static tables are built lazily on the first call and then shared by every Signature
	 * instance.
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
					, "Signature"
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
			// The entries follow the order of the children in the sequence. SignatureValue is
			// described with base64 conversion and the collapse whitespace rule.
			_elementInfo = new ElementInfo[]
			{
				new ElementInfoSeqClsMnd
				(
				
				    "SignedInfo"
				    , "http://www.w3.org/2000/09/xmldsig#"
					, findGetterMethod ("TelraNia.ds.Signature", "getSignedInfo")
					, findSetterMethod ("TelraNia.ds.Signature", "setSignedInfo", "TelraNia.ds.SignedInfo")
					, com.daltenex.ltxmllib12.XmlElementType.Element
					, java.lang.Class.forName("TelraNia.ds.SignedInfo")
					, true
								),
				new ElementInfoSeqPrimMnd
				(
				
				    "SignatureValue"
				    , "http://www.w3.org/2000/09/xmldsig#"
					, findGetterMethod ("TelraNia.ds.Signature", "getSignatureValue")
					, findSetterMethod ("TelraNia.ds.Signature", "setSignatureValue", "com.daltenex.ltxmllib12.BinaryData")
					, null
					, null
					, com.daltenex.ltxmllib12.ConversionType.type_Base64Binary
					, null
					, com.daltenex.ltxmllib12.WhitespaceRule.Collapse
					, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1","-1", "","","","", "-1")
								),
				new ElementInfoSeqClsMnd
				(
				
				    "KeyInfo"
				    , "http://www.w3.org/2000/09/xmldsig#"
					, findGetterMethod ("TelraNia.ds.Signature", "getKeyInfo")
					, findSetterMethod ("TelraNia.ds.Signature", "setKeyInfo", "TelraNia.ds.KeyInfo")
					, com.daltenex.ltxmllib12.XmlElementType.Element
					, java.lang.Class.forName("TelraNia.ds.KeyInfo")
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
		return _attributeInfo;
	}	
	
}
