/*
 * Holds four binary child elements, P, Q, G and Y, and describes them to the XML library through a
 * shared metadata table that is built on first use and lists them in sequence order. Constructors
 * set the tag name and call init, which gives every field an empty BinaryData and builds the table
 * so the setters can index it. Each setter checks its value against the matching slot before
 * storing it. clone gives the copy new BinaryData objects built from this one's.
 */
package TelraNia.SiiDte;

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

public class DSAPK extends XmlGeneratedClass
{

	//--------------------------------------------------------------------------------
	//     PRIVATE (encapsulated) MEMBER INSTANCES FOR PROPERTIES
	//--------------------------------------------------------------------------------
	
	
	/* MEMBER INSTVARS FOR PROPERTIES */

	protected BinaryData prime;  
	/**
	 * All four fields start as BinaryData.getEmpty(), and their setters replace them rather than
	 * change them.
	 */
	protected BinaryData subprime;  
	protected BinaryData generator;  
	protected BinaryData publicValue;  
	
	
	//--------------------------------------------------------------------------------
	//     CONSTRUCTORS and IMPLEMENTATION SPECIFIC (NON-PROPERTY) METHODS
	//--------------------------------------------------------------------------------
	

	public DSAPK()
	{
		// The default tag DSAPK matches getClassInfo; the other constructor accepts any tag name.
		setElementName("DSAPK");
		init();
	}

	public DSAPK( String elementName )
	{
		setElementName(elementName);
        init();
	}


	/* IMPLEMENTATION SPECIFIC METHODS  */

    protected void init()
    {

		try
		{
			
			// As in DDB, this shared flag is reset on construction and again when a clone calls
			// init.
			Registration.iRegistrationIndicator = 0;
			// Each field starts empty, never null, so the getters return an object on a new
			// instance.
			this.prime = BinaryData.getEmpty();
			this.subprime = BinaryData.getEmpty();
			this.generator = BinaryData.getEmpty();
			this.publicValue = BinaryData.getEmpty();
			

			// call this to ensure they are initialised
			this.getClassAttributeInfo();
			// Forcing the table to exist here is what lets setP through setY index _elementInfo
			// without a null check.
			this.getClassElementInfo();

        }
        catch( LtException wse )
        {
        	wse.printStackTrace();
			// A metadata failure is printed and rethrown as InternalError, so neither constructor
			// throws a checked exception.
			throw new InternalError();
        }
		catch( Exception e )
        {
        	e.printStackTrace();
			throw new InternalError();
        }

	}


   
	public Object clone() throws CloneNotSupportedException
    {

		try
		{
			DSAPK newObject;

			// super.clone copies references, so the copy would share the four BinaryData objects;
			// init resets them and the lines below replace them with new ones built from this
			// instance's values.
			newObject = (DSAPK)super.clone();

			newObject.init(); // ensure the props are after the fields are set

			// assign all field values to the new element
			newObject.prime = new BinaryData( prime );
			newObject.subprime = new BinaryData( subprime );
			newObject.generator = new BinaryData( generator );
			newObject.publicValue = new BinaryData( publicValue );

			return newObject;
		}
		catch( CloneNotSupportedException e )
		{		
			e.printStackTrace();
			throw new InternalError();
		}
		
	}

	
	public String getTargetNamespace()
    {
		return "http://www.sii.cl/SiiDte";
	}
	
	
	
	//--------------------------------------------------------------------------------
	//     PROPERTY METHODS
	//--------------------------------------------------------------------------------
	
	/* PROPERTY METHODS FOR P */
	
	public BinaryData getP() throws LtException
	{
		return this.prime;
	}
	
	public void setP( BinaryData newValue ) throws LtException
	{
		// Slot 0 carries base64Binary conversion and restriction arguments of empty strings and
		// -1; if checkRestriction throws, prime keeps its old value.
		_elementInfo[0].checkRestriction( newValue );
		// set the value
		this.prime = newValue;
		
	}


	
	
	
	/* PROPERTY METHODS FOR Q */
	
	public BinaryData getQ() throws LtException
	{
		return this.subprime;
	}
	
	public void setQ( BinaryData newValue ) throws LtException
	{
		// The same check against slot 1; a rejected value leaves subprime unchanged.
		_elementInfo[1].checkRestriction( newValue );
		// set the value
		this.subprime = newValue;
		
	}


	
	
	
	/* PROPERTY METHODS FOR G */
	
	public BinaryData getG() throws LtException
	{
		return this.generator;
	}
	
	public void setG( BinaryData newValue ) throws LtException
	{
		// The same check against slot 2; a rejected value leaves generator unchanged.
		_elementInfo[2].checkRestriction( newValue );
		// set the value
		this.generator = newValue;
		
	}


	
	
	
	/* PROPERTY METHODS FOR Y */
	
	public BinaryData getY() throws LtException
	{
		return this.publicValue;
	}
	
	public void setY( BinaryData newValue ) throws LtException
	{
		// The same check against slot 3; a rejected value leaves publicValue unchanged.
		_elementInfo[3].checkRestriction( newValue );
		// set the value
		this.publicValue = newValue;
		
	}

	/**
	 * Library events are accepted and ignored.
	 */
	protected void onEvent( XmlObjectBase source, int event, Object extra ) throws LtInvalidStateException
    {
    }


	/* IMPLEMENTATION SPECIFIC VIRTUAL (CALLBACK) METHODS */

	public String getNamespace()
	{
		return "http://www.sii.cl/SiiDte";
	}

	
	/**
	 * Returns itself, so the library reaches the element through this same object.
	 */
	public XmlObjectBase getBase()
	{
		return this;
	}

	
	/**
	 * Built on the first getClassInfo call and shared by every instance.
	 */
	private static ParentElementInfo _parentElementInfo=null;
	
	
	//	TelraNia.SiiDte.DSAPK
	
	// ensures the info is built only once
	private static volatile ElementInfo[] _elementInfo = null;

	// NOTE: these arrays wont be created until getClassElementInfo() and/or getClassAttributeInfo() is called...
	private static AttributeInfo[] _attributeInfo=null;

	protected ParentElementInfo getClassInfo() throws Exception
	{
		if( _parentElementInfo == null )
			_parentElementInfo = new ParentElementInfo( XmlElementGroupType.Sequence, XmlElementType.Element, "DSAPK", "http://www.sii.cl/SiiDte", true, false, null, null, ConversionType.type_None, null, false );

		return _parentElementInfo;
	}

	protected ElementInfo[] getClassElementInfo() throws Exception
	{
		if( _elementInfo == null )
		{
			// The table is filled locally and then published with one write to the volatile field;
			// slots 0 to 3 hold P, Q, G and Y and match the indexes the setters use.
			ElementInfo[] info = new ElementInfo[4];
		// Each entry finds its getter and setter from name strings, with BinaryData as the
		// parameter type, so renaming a property method needs the matching string changed here.
		info[0] = new ElementInfoSeqPrimMnd( "P", "http://www.sii.cl/SiiDte", findGetterMethod( "TelraNia.SiiDte.DSAPK", "getP" ),	findSetterMethod( "TelraNia.SiiDte.DSAPK", "setP", "com.daltenex.ltxmllib12.BinaryData" ),	null, null, ConversionType.type_Base64Binary, null, WhitespaceRule.Collapse, new PrimitiveRestrictions( "", "-1", "-1", "", "", "", "", "-1" ));
		info[1] = new ElementInfoSeqPrimMnd( "Q", "http://www.sii.cl/SiiDte", findGetterMethod( "TelraNia.SiiDte.DSAPK", "getQ" ),	findSetterMethod( "TelraNia.SiiDte.DSAPK", "setQ", "com.daltenex.ltxmllib12.BinaryData" ),	null, null, ConversionType.type_Base64Binary, null, WhitespaceRule.Collapse, new PrimitiveRestrictions( "", "-1", "-1", "", "", "", "", "-1" ));
		info[2] = new ElementInfoSeqPrimMnd( "G", "http://www.sii.cl/SiiDte", findGetterMethod( "TelraNia.SiiDte.DSAPK", "getG" ),	findSetterMethod( "TelraNia.SiiDte.DSAPK", "setG", "com.daltenex.ltxmllib12.BinaryData" ),	null, null, ConversionType.type_Base64Binary, null, WhitespaceRule.Collapse, new PrimitiveRestrictions( "", "-1", "-1", "", "", "", "", "-1" ));
		info[3] = new ElementInfoSeqPrimMnd( "Y", "http://www.sii.cl/SiiDte", findGetterMethod( "TelraNia.SiiDte.DSAPK", "getY" ),	findSetterMethod( "TelraNia.SiiDte.DSAPK", "setY", "com.daltenex.ltxmllib12.BinaryData" ),	null, null, ConversionType.type_Base64Binary, null, WhitespaceRule.Collapse, new PrimitiveRestrictions( "", "-1", "-1", "", "", "", "", "-1" ));
			_elementInfo = info;
		}

		return _elementInfo;
	}

	protected AttributeInfo[] getClassAttributeInfo() throws Exception
	{
		if( _attributeInfo == null )
		{
			// DSAPK has no attributes; an empty array is cached instead of null, so callers can
			// loop over it.
			_attributeInfo = new AttributeInfo[0];
		}

		return _attributeInfo;
	}

}
