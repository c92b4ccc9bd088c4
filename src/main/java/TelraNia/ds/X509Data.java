/*
 * Maps an X509Data element in the XML signature namespace to an object with one mandatory base64
 * binary child, X509Certificate. init starts the value as an empty BinaryData and builds static
 * metadata that all instances share. That metadata drives reflective access through the named
 * getter and setter, and it also supplies the restriction check that the setter runs. A clone is
 * reset by init and is then given a new BinaryData built from the source value.
 */
package TelraNia.ds;

import TelraNia.EnvioDTE_v10Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.BinaryData;
import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.ParentElementInfo;
import com.daltenex.ltxmllib12.PrimitiveRestrictions;
import com.daltenex.ltxmllib12.WhitespaceRule;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlGeneratedClass;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

public class X509Data extends XmlGeneratedClass
{
	

	/**
	 * Default constructor (no namespace)
	 */
	public X509Data()
	{
		setElementName( "X509Data" );
		init();
	}
	
	/**
	 * Constructor using cutome Element name and no namespace
	 */
	public X509Data( String elName )
	{
		setElementName( elName );
		init();
	}

	
	protected void init() 
	{
		try
		{
			Registration.iRegistrationIndicator = 0;
			
		
			// A new instance therefore holds an empty value rather than null.
			_x509Certificate = BinaryData.getEmpty();
		
			getClassAttributeInfo();
			getClassElementInfo();
		}
		catch( LtException lte )
		{
			lte.printStackTrace();
			throw new InternalError();
		}
		catch( Exception e)
		{
			e.printStackTrace();
			throw new InternalError();
		}
	}
	
	public Object clone() throws CloneNotSupportedException
	{
		try
		{
			// This dead throw exists only so that the LtException catch below compiles.
			if( false )
			{
				throw ( LtException ) null;
			}
			X509Data newObj = (X509Data) super.clone();
			// init replaces the reference the shallow copy shares with the original by a fresh
			// empty value; the next step then replaces that value with an instance built from this
			// object's data.
			newObj.init();
			
			
			
			// X509Certificate (IMPLIEDMEMBER) (MANDATORY) 
			newObj._x509Certificate = new BinaryData( _x509Certificate );
			
			return newObj;
		}
		catch( CloneNotSupportedException cnse )
		{	
			cnse.printStackTrace();
			throw new InternalError();
		}
		catch( LtException lte )
		{	
			lte.printStackTrace();
			throw new InternalError();
		}
	}
	
	
	/**
	 * Returns the target namespace
	 * @return the target namespace
	 */
	public String getTargetNamespace()
	{
		return "http://www.w3.org/2000/09/xmldsig#";
	}



// *******************
// Member Declarations
// *******************


	
	// X509Certificate (IMPLIEDMEMBER) (MANDATORY) 
	protected BinaryData _x509Certificate;
	
	
	
	
// *******************





// *******************
// Member Properties
// *******************


	
	public BinaryData getX509Certificate() throws LtException
	{
		return _x509Certificate;
	}
	
	/**
	 * The check uses entry 0, which init has already built. Its index matches the single entry in
	 * getClassElementInfo, so inserting an element before it would point this check at the wrong
	 * entry.
	 */
	public void setX509Certificate( BinaryData value ) throws LtException
	{
		_elementInfo[0].checkRestriction(value);
	
		_x509Certificate = value;
	}
	

// *******************







	public String getNamespace()
	{
		return "http://www.w3.org/2000/09/xmldsig#";
	}

	public XmlObjectBase getBase()
	{
		return this;
	}


	protected void onEvent( XmlObjectBase childBase, int typeID, Object eventArgs ) throws LtInvalidStateException
	{
	}

	// static ParentElementInfo
	private static ParentElementInfo _parentElementInfo = null;
	
	protected ParentElementInfo getClassInfo() throws Exception
	{
		if( _parentElementInfo == null )
		{
			_parentElementInfo = new ParentElementInfo( 
				XmlElementGroupType.Sequence, XmlElementType.Element, "X509Data", "http://www.w3.org/2000/09/xmldsig#", 
				true, false, null, null, ConversionType.type_None, null, false );
		}
		return _parentElementInfo;
	}
	
	// static ElementInfo array
	private static volatile ElementInfo[] _elementInfo = null;
	
	/**
	 * The element is declared as base64 binary with collapsed whitespace. The getter and setter
	 * are found by reflection from these strings, so a rename of either method or of the class
	 * must be copied here.
	 */
	protected ElementInfo[] getClassElementInfo() throws Exception
	{
		if( _elementInfo == null )
		{
			_elementInfo = new ElementInfo[]
			{
				new ElementInfoSeqPrimMnd( "X509Certificate", "http://www.w3.org/2000/09/xmldsig#", 
					findGetterMethod( "TelraNia.ds.X509Data", "getX509Certificate" ), 
					findSetterMethod( "TelraNia.ds.X509Data", "setX509Certificate", 
						"com.daltenex.ltxmllib12.BinaryData" ), null, null, ConversionType.type_Base64Binary, null, WhitespaceRule.Collapse, new PrimitiveRestrictions( "", "-1", "-1", "", "", "", "", "-1" ) ), 
			};
		}
		return _elementInfo;
	}
	
	// static AttributeInfo array
	private static AttributeInfo[] _attributeInfo = null;

	/**
	 * X509Data has no attributes; the empty array is built once and shared.
	 */
	protected AttributeInfo[] getClassAttributeInfo() throws Exception
	{
		if( _attributeInfo == null )
		{
			_attributeInfo = new AttributeInfo[]
			{
			};
		}
		return _attributeInfo;
	}	
	
	
	
}
