package MiveTro.SiiDte;

import MiveTro.EnvioBOLETA_v11Lib.Registration;
import MiveTro.ds.Signature;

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

/**
 * Class to represent the root node of a EnvioBOLETA XML.
 */
public class EnvioBOLETA extends XmlGeneratedClass
{
	// <summary>The default constructor, use this to create a new EnvioBOLETA</summary>
	public EnvioBOLETA() 
	{ 
		this.setElementName( "EnvioBOLETA" );
		init();
	}

	/// <summary>
	/// Use this constructor create a new EnvioBOLETA with a custom element name.  <br />
	/// A user will not normally need this, but it may be used in complex inheritance scenarios.
	/// </summary>
	/// <param name="elementName">Name of the element to use, must be the name of a global element for this class.</param>
	public EnvioBOLETA( String elementName ) 
	{ 
		this.setElementName( elementName );
		init();
	}

	/// <summary>
	/// initialise this object, default all the objects properties to their default values
	/// </summary>
	protected void init()
	{
		try
		{
			// Every init in this package resets this shared static indicator, so building any one
			// of these objects changes it for all of them.
			Registration.iRegistrationIndicator = 0;
		//attributes
			_version = Conversions.convertDecimalFromString("1.0", com.daltenex.ltxmllib12.WhitespaceRule.Collapse);

		
		//objects
			_setDTE = new SetDTE("SetDTE");
			_signature = new Signature("Signature");


			// The class metadata is built here at construction time, so a bad getter or setter
			// name or a missing class shows up as an InternalError on the first new, not at
			// serialise time.
			getClassAttributeInfo();
			getClassElementInfo();
		}
		catch( LtException e )
		{
			e.printStackTrace();
			// Checked library errors become an unchecked InternalError, so callers of the
			// constructor never have to declare LtException.
			throw new InternalError();
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
			throw new InternalError();
		}

		
	}

	/// <summary>
	/// Create an exact copy of EnvioBOLETA
	// This is a deep clone which means that all the objects are recursively cloned
	/// </summary>
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		try
		{
			EnvioBOLETA newObject = ( EnvioBOLETA ) super.clone();
			// After super.clone the copy still shares the children of the original, so init first
			// gives it fresh defaults, and the lines below then overwrite them with deep copies.
			newObject.init();

			// Copying through the string form makes a separate BigDecimal with the same scale; a
			// null _version would throw here.
			newObject._version = new java.math.BigDecimal(this._version.toString());

			// Reset to null first so that a null child on the source stays null on the copy
			// instead of keeping the default that init created.
			newObject._setDTE = null;
			if( this._setDTE != null )
				newObject._setDTE = ( SetDTE ) this._setDTE.clone( );

			newObject._signature = null;
			if( this._signature != null )
				newObject._signature = ( Signature ) this._signature.clone( );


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

	public java.math.BigDecimal getVersion() throws LtException
	{
		return this._version;
	}

	/// <summary>The version is readonly; only the value '1.0' is accepted</summary>
	public void setVersion( java.math.BigDecimal value ) throws LtException
	{
		// A value counts as a match by its string form: 1.0 passes but 1.00 or 1 is rejected,
		// because those give different strings.
		if( !Conversions.convertDecimalToString(value).equals(Conversions.convertDecimalToString(this._version)) )
			throw new LtInvalidStateException( "The Property version is marked as readonly, can only contain the value '1.0'");
	}

	public SetDTE getSetDTE()
	{
		return this._setDTE;
	}

	public void setSetDTE( SetDTE value )  throws LtException
	{
		// The element is mandatory, so a null value is refused here; because of that, the null
		// check below never fails.
		this.throw_IfPropertyIsNull( value, "SetDTE" );
		if( value != null )
			this.setElementName( value.getBase(), "SetDTE" );
	
		this._setDTE = value;
	}

	public Signature getSignature()
	{
		return this._signature;
	}

	/**
	 * Unlike setSetDTE, this setter does not rename the child, so the Signature keeps the element
	 * name it was built with.
	 */
	public void setSignature( Signature value )  throws LtException
	{
		this.throw_IfPropertyIsNull( value, "Signature" );
	
		this._signature = value;
	}


	
	public String getNamespace()
	{
		return "http://www.sii.cl/SiiDte";
	}

	/// <summary>
	/// Get the XmlObject that is the root of this object
	/// </summary>
	/// <returns>This XmlObject as a base</returns>
	public XmlObjectBase getBase()
	{
		return (XmlObjectBase) this;
	}

	@Override
	protected void onEvent(XmlObjectBase msgSource, int msgType, Object data)
			throws LtInvalidStateException {
	}

	/**
	 * These caches are static and shared by every instance. They fill lazily with no locking, so
	 * two threads running the first init together may each build them.
	 */
	private static ParentElementInfo _parentElementInfo = null;
	private static volatile ElementInfo[] _elementInfo = null;
	private static AttributeInfo[] _attributeInfo = null;

	/// <summary>
	/// Use this method to get a data structure containing information about the class.
	/// </summary>
	/// <returns>A data structure containing information about the class</returns>
	protected ParentElementInfo getClassInfo() throws Exception
	{
		if (_parentElementInfo == null)
		{
			      _parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence,XmlElementType.Element
				,"EnvioBOLETA","http://www.sii.cl/SiiDte"
				,true,false ,null
				, null,com.daltenex.ltxmllib12.ConversionType.type_None,null,false);
		}

		return _parentElementInfo;
	}

	/// <summary>
	/// Use this method to get a data structure containing information about the sub elements of the class.
	/// </summary>
	/// <returns>An array containing information about each sub element</returns>
	protected ElementInfo[] getClassElementInfo() throws Exception
	{
		if (_elementInfo == null)
		{
			      ElementInfo[] elementInfo = new ElementInfo[2];

			// Entries are in schema sequence order, SetDTE then Signature, and that order is the
			// order used when writing the XML; the final true marks each one mandatory.
			elementInfo[0] = new ElementInfoSeqClsMnd( "SetDTE", "http://www.sii.cl/SiiDte"
				,findGetterMethod("MiveTro.SiiDte.EnvioBOLETA"
					,"getSetDTE"), findSetterMethod("MiveTro.SiiDte.EnvioBOLETA"
					,"setSetDTE","MiveTro.SiiDte.SetDTE")
				,XmlElementType.Element, Class.forName("MiveTro.SiiDte.SetDTE"),true );

			// Signature is matched in the xmldsig namespace rather than SiiDte, so a document
			// carrying it under SiiDte would not bind to this entry.
			elementInfo[1] = new ElementInfoSeqClsMnd( "Signature", "http://www.w3.org/2000/09/xmldsig#"
				,findGetterMethod("MiveTro.SiiDte.EnvioBOLETA"
					,"getSignature"), findSetterMethod("MiveTro.SiiDte.EnvioBOLETA"
					,"setSignature","MiveTro.ds.Signature")
				,XmlElementType.Element, Class.forName("MiveTro.ds.Signature"),true );
			      _elementInfo = elementInfo;
		}

		return _elementInfo;
	}

	/// <summary>
	/// Use this method to get a data structure containing information about the attributes of the class.
	/// </summary>
	/// <returns>An array containing information about each attribute</returns>
	protected AttributeInfo[] getClassAttributeInfo() throws Exception
	{
		if (_attributeInfo == null)
		{
			      // version is declared with an empty namespace, so it is written as an
			      // unqualified attribute.
			      _attributeInfo = new AttributeInfo[1];

			_attributeInfo[0 ] = new AttributeInfoPrimitive(
						"version"
						, ""
						, findGetterMethod("MiveTro.SiiDte.EnvioBOLETA", "getVersion")
						, findSetterMethod("MiveTro.SiiDte.EnvioBOLETA", "setVersion",
								"java.math.BigDecimal")
						, ConversionType.type_Decimal
				, null, WhitespaceRule.Collapse
				,new PrimitiveRestrictions("","-1","-1","","","","","-1")
				,null);

		}
		return _attributeInfo;
	}

	//members
		protected java.math.BigDecimal _version;
		protected SetDTE _setDTE;
		protected Signature _signature;

	}
// END CLASS DEFINITION EnvioBOLETA
