package TorreTix.SiiDte;

import TorreTix.LibroCV_v10Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.ParentElementInfo;
import com.daltenex.ltxmllib12.PrimitiveRestrictions;
import com.daltenex.ltxmllib12.WhitespaceRule;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlGeneratedClass;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.data.ElementInfoSeqEnumMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

import java.math.BigInteger;

/**
 * Property values are per instance, while the element, attribute and class metadata are static and
 * shared by every instance of this class.
 */
public class TotIVANoRecA extends XmlGeneratedClass
{

	//---------------------------------------------------------------
	//--- CONSTRUCTOR: TotIVANoRecA
	//---------------------------------------------------------------
	public  TotIVANoRecA()
	{ this("TotIVANoRec"); }


	//---------------------------------------------------------------
	//--- CONSTRUCTOR: TotIVANoRecA
	//---------------------------------------------------------------
	public  TotIVANoRecA(String elementName )
	{	this.setElementName( elementName );
		// The no-argument constructor passes "TotIVANoRec", so an unnamed instance uses the same
		// element name that getClassInfo fixes for this class.
		this.init();
	}

  //---------------------------------------------------------------
  //--- INIT
	//---
  //---------------------------------------------------------------
	protected void init()
	{ try
		{
			//derived
			Registration.iRegistrationIndicator = 0; 						
			
			//self
			_codIVANoRec = TotIVANoRecA_CodIVANoRec.n1;
			// TotOpIVANoRec starts out unset: the flag is false, and reading it throws until a
			// value is set or the flag is turned on.
			_totOpIVANoRec = BigInteger.ZERO;
			_isValidTotOpIVANoRec = false;
			// The mandatory total starts at zero and has no validity flag.
			_totMntIVANoRec = BigInteger.ZERO;

	  	//meta info
	  	this.getClassAttributeInfo();
	  	// The element metadata must exist before any integer setter runs, because those setters
	  	// read its entries by position; construction guarantees this.
	  	this.getClassElementInfo();
			
		} catch ( LtException e)
		{ e.printStackTrace();
		  throw new InternalError();	
		} catch ( Exception e)
		{ e.printStackTrace();
		  // Any failure while setting up is printed and turned into InternalError, so constructors
		  // declare no checked exceptions.
		  throw new InternalError();
		}			 
	}
	
  //---------------------------------------------------------------
  //--- METHOD: clone
	//---
  //---------------------------------------------------------------
	public Object clone() throws CloneNotSupportedException
	{ try
		{
			TotIVANoRecA newobj = (TotIVANoRecA)super.clone();
			// Running init on the copy resets its fields to defaults, and the source values are
			// then copied over them.
			newobj.init(); 						
			newobj._codIVANoRec = _codIVANoRec;
			// The optional value is copied only while valid; otherwise the copy keeps init's zero.
			// The string round trip yields a separate BigInteger with the same value.
			if( _isValidTotOpIVANoRec ) newobj._totOpIVANoRec = new BigInteger(_totOpIVANoRec.toString());
			newobj._isValidTotOpIVANoRec = _isValidTotOpIVANoRec;
			// The mandatory total is always copied, since no flag marks it absent.
			newobj._totMntIVANoRec = new BigInteger(_totMntIVANoRec.toString());
			return newobj;
		} catch ( CloneNotSupportedException e)
		{ e.printStackTrace();
		  throw new InternalError();
		}		    	
  }	
	
  //---------------------------------------------------------------
  //--- GETTER: getTargetNamespace
	//---
  //---------------------------------------------------------------
	public String getTargetNamespace()
	{	return "http://www.sii.cl/SiiDte"; }

  //---------------------------------------------------------------
  //--- GETTER/SETTER: CodIVANoRec
	//---
  //---------------------------------------------------------------
	public TotIVANoRecA_CodIVANoRec getCodIVANoRec()
	{ return _codIVANoRec; }

	/**
	 * No restriction check is made here; any enum constant, or null, is stored as given.
	 */
	public void setCodIVANoRec( TotIVANoRecA_CodIVANoRec value )
	{ _codIVANoRec = value; }

  //---------------------------------------------------------------
  //--- GETTER/SETTER: TotOpIVANoRec
	//---
  //---------------------------------------------------------------
	public BigInteger getTotOpIVANoRec() throws LtException
	{	if( _isValidTotOpIVANoRec == false )
		{ throw new LtInvalidStateException( "The Property TotOpIVANoRec is not valid. Set TotOpIVANoRecValid = true"); }
		// While the flag is false this throws LtInvalidStateException rather than return the
		// placeholder zero stored by init or setValidTotOpIVANoRec.
		return _totOpIVANoRec; }

	/**
	 * The value is checked against metadata entry 1, the TotOpIVANoRec entry, before any field
	 * changes, so if the check throws, the old value and flag remain.
	 */
	public void setTotOpIVANoRec( BigInteger value ) throws LtException
	{ _elementInfo[1].checkRestriction( value );
 	  // A successful set marks the optional value present without a separate
 	  // setValidTotOpIVANoRec(true) call.
 	  _isValidTotOpIVANoRec = true;
 		_totOpIVANoRec = value; }

  //---------------------------------------------------------------
  //--- METHOD: isValidTotOpIVANoRec
	//---
  //---------------------------------------------------------------
	public boolean isValidTotOpIVANoRec() { return _isValidTotOpIVANoRec; }
	/**
	 * Changing the flag either way also sets the value to a zero placeholder, without checking it
	 * against index 1's restriction.
	 */
	public void setValidTotOpIVANoRec( boolean isValid ) throws LtException
	{ if( isValid != _isValidTotOpIVANoRec )
 	  { _totOpIVANoRec = BigInteger.ZERO;
 		  // The flag takes the requested state.
 		  _isValidTotOpIVANoRec = isValid; }
	}

  //---------------------------------------------------------------
  //--- GETTER/SETTER: TotMntIVANoRec
	//---
  //---------------------------------------------------------------
	public BigInteger getTotMntIVANoRec() throws LtException
	{	return _totMntIVANoRec; }

	/**
	 * Checked against metadata entry 2, the TotMntIVANoRec entry; if the check throws, the
	 * previous value stays.
	 */
	public void setTotMntIVANoRec( BigInteger value ) throws LtException
	{ _elementInfo[2].checkRestriction( value );
 		_totMntIVANoRec = value; }

  //---------------------------------------------------------------
  //--- GETTER: getNamespace
	//---
  //---------------------------------------------------------------
	public String getNamespace()
	{	return "http://www.sii.cl/SiiDte"; }

  //---------------------------------------------------------------
  //--- METHOD: onEvent
	//---
  //---------------------------------------------------------------
	protected void onEvent( XmlObjectBase source, int eventId, Object data )
	throws LtInvalidStateException
	{
	}

  //---------------------------------------------------------------
  //--- GETTER: getBase
	//---
  //---------------------------------------------------------------
	public XmlObjectBase getBase() { return this; }

  //---------------------------------------------------------------
  //--- METHOD: getClassInfo
	//---
  //---------------------------------------------------------------
	protected ParentElementInfo getClassInfo() throws Exception
	{ if( TotIVANoRecA._parentElementInfo == null )
		{
      // Built once and reused; it names the element TotIVANoRec, a namespace-qualified, non-global
      // sequence, even though the class is TotIVANoRecA.
      TotIVANoRecA._parentElementInfo = new ParentElementInfo( 
      	/*_grouping*/ XmlElementGroupType.Sequence, 
      	/*_elementType*/ XmlElementType.Element, 
      	/*_elementName*/ "TotIVANoRec", 
      	/*_namespace*/ "http://www.sii.cl/SiiDte", 
      	/*_isNamespaceQual*/ true, 
      	/*_isGlobalElement*/ false, 
      	/*_globalElementRef*/null, 
      	/*_parentElementInfo*/ null,
      	/*_conversionType*/ ConversionType.type_None, 
      	/*_restriction*/ null,
      	/*_nillable*/ false
      	);
		}				
	  return TotIVANoRecA._parentElementInfo;
  }

  //---------------------------------------------------------------
  //--- METHOD: getClassElementInfo
	//---
  //---------------------------------------------------------------
  protected ElementInfo[] getClassElementInfo() throws Exception
  { if( TotIVANoRecA._elementInfo == null )
  	{ TotIVANoRecA._elementInfo = new ElementInfo[] {
	  new ElementInfoSeqEnumMnd( 
		/*_elementName*/	"CodIVANoRec", 
		/*_targetNamespace*/	"http://www.sii.cl/SiiDte", 
		/*_getter*/	this.findGetterMethod( "TorreTix.SiiDte.TotIVANoRecA", "getCodIVANoRec"), 
		/*_setter*/	this.findSetterMethod( "TorreTix.SiiDte.TotIVANoRecA", "setCodIVANoRec", "TorreTix.SiiDte.TotIVANoRecA_CodIVANoRec"), 
		/*_gettervalid*/	null,	
		/*_settervalid*/	null,	
		/*_enumClass*/getEnumFromString("TorreTix.SiiDte.TotIVANoRecA_CodIVANoRec")	),

	  new ElementInfoSeqPrimOpt( 
		/*_elementName*/	"TotOpIVANoRec",	
		/*_targetNamespace*/	"http://www.sii.cl/SiiDte", 
		/*_getter*/	this.findGetterMethod( "TorreTix.SiiDte.TotIVANoRecA", "getTotOpIVANoRec"), 
		/*_setter*/	this.findSetterMethod( "TorreTix.SiiDte.TotIVANoRecA", "setTotOpIVANoRec", "java.math.BigInteger"),  
	  /*_gettervalid*/	this.findGetterMethod( "TorreTix.SiiDte.TotIVANoRecA", "isValidTotOpIVANoRec" ),
		/*_settervalid*/	null,	
		/*_data*/	null,	
		/*_conversionType*/	ConversionType.type_Integer,	
		/*_default*/	null,	
		/*_whiteSpace*/	WhitespaceRule.Collapse,	
		/*_restriction*/	new PrimitiveRestrictions("", "-1", "-1", "1", "", "", "", "-1")	 ),

	  new ElementInfoSeqPrimMnd( 
		/*_elementName*/	"TotMntIVANoRec",	
		/*_targetNamespace*/	"http://www.sii.cl/SiiDte", 
		/*_getter*/	this.findGetterMethod( "TorreTix.SiiDte.TotIVANoRecA", "getTotMntIVANoRec"), 
		/*_setter*/	this.findSetterMethod( "TorreTix.SiiDte.TotIVANoRecA", "setTotMntIVANoRec", "java.math.BigInteger"),  
		null,	
		null,	
		/*_conversionType*/	ConversionType.type_Integer,	
		/*_default*/	null,	
		/*_whiteSpace*/	WhitespaceRule.Collapse,	
		/*_restriction*/	new PrimitiveRestrictions("", "-1", "-1", "0", "", "", "", "-1")	 )
		};
		}				
	  // In this table the TotOpIVANoRec restriction carries "1" and the TotMntIVANoRec restriction
	  // "0" as the fourth PrimitiveRestrictions argument, where TotIVANoRec passes "" for both;
	  // whatever PrimitiveRestrictions makes of them governs which values the setters accept for
	  // every instance.
	  return TotIVANoRecA._elementInfo;
  }
	
  //---------------------------------------------------------------
  //--- METHOD: getClassAttributeInfo
	//---
  //---------------------------------------------------------------
  protected AttributeInfo[] getClassAttributeInfo()	throws Exception
  { if( TotIVANoRecA._attributeInfo == null )
  	{	  TotIVANoRecA._attributeInfo = new AttributeInfo[0]; }				
	  // There are no attributes, so an empty array is cached.
	  return TotIVANoRecA._attributeInfo;
  }

	//---------------------------------------------------------------
	//--- MEMBER VARIABLES
	//---------------------------------------------------------------
	protected TotIVANoRecA_CodIVANoRec _codIVANoRec;
	/**
	 * When false, _totOpIVANoRec holds only a placeholder that getTotOpIVANoRec will not return.
	 */
	protected boolean _isValidTotOpIVANoRec;
	protected BigInteger _totOpIVANoRec;
	protected BigInteger _totMntIVANoRec;

  //---------------------------------------------------------------
  //--- MEMBER VARIABLES
	//--- Meta Info
  //---------------------------------------------------------------
	private static ParentElementInfo _parentElementInfo = null;
	/**
	 * Entries run CodIVANoRec, TotOpIVANoRec, TotMntIVANoRec; the setters use positions 1 and 2,
	 * so the order must stay in step with them.
	 */
	private static ElementInfo[] _elementInfo = null;
	private static AttributeInfo[] _attributeInfo = null;
	
}
