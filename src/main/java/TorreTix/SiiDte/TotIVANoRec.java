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
 * Property values live in instance fields, while the element, attribute and class metadata are
 * static and shared by every instance.
 */
public class TotIVANoRec extends XmlGeneratedClass
{

	//---------------------------------------------------------------
	//--- CONSTRUCTOR: TotIVANoRec
	//---------------------------------------------------------------
	public  TotIVANoRec()
	{ this("TotIVANoRec"); }


	//---------------------------------------------------------------
	//--- CONSTRUCTOR: TotIVANoRec
	//---------------------------------------------------------------
	public  TotIVANoRec(String elementName )
	{	this.setElementName( elementName );
		// init both sets the defaults and makes sure the static metadata exists, so an instance
		// can use the checked setters as soon as it is constructed.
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
			_codIVANoRec = TotIVANoRec_CodIVANoRec.n1;
			_totOpIVANoRec = BigInteger.ZERO;
			// TotOpIVANoRec starts out unset: the flag is false, and getTotOpIVANoRec throws until
			// a value is set or the flag is turned on.
			_isValidTotOpIVANoRec = false;
			// The mandatory TotMntIVANoRec starts at zero and has no validity flag.
			_totMntIVANoRec = BigInteger.ZERO;

	  	//meta info
	  	this.getClassAttributeInfo();
	  	// Building the element metadata looks up accessors by their method names; any exception
	  	// raised there is rethrown below as InternalError, so a renamed accessor makes every
	  	// construction fail.
	  	this.getClassElementInfo();
			
		} catch ( LtException e)
		{ e.printStackTrace();
		  throw new InternalError();	
		} catch ( Exception e)
		{ e.printStackTrace();
		  // Both handlers print the stack trace and throw InternalError, so init declares no
		  // checked exceptions and the constructors need no throws clause.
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
			TotIVANoRec newobj = (TotIVANoRec)super.clone();
			// init resets the copy's fields to their defaults, and only then are the source values
			// copied over them.
			newobj.init(); 						
			newobj._codIVANoRec = _codIVANoRec;
			// TotOpIVANoRec is copied only while it is valid; otherwise the copy keeps the zero
			// set by init. Rebuilding from the decimal string gives the copy its own BigInteger
			// with the same value, so 1500 stays 1500.
			if( _isValidTotOpIVANoRec ) newobj._totOpIVANoRec = new BigInteger(_totOpIVANoRec.toString());
			newobj._isValidTotOpIVANoRec = _isValidTotOpIVANoRec;
			// The mandatory total is always copied, because it has no flag that could mark it
			// absent.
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
	public TotIVANoRec_CodIVANoRec getCodIVANoRec()
	{ return _codIVANoRec; }

	/**
	 * No restriction check is made here, so any enum constant, or null, is stored as given.
	 */
	public void setCodIVANoRec( TotIVANoRec_CodIVANoRec value )
	{ _codIVANoRec = value; }

  //---------------------------------------------------------------
  //--- GETTER/SETTER: TotOpIVANoRec
	//---
  //---------------------------------------------------------------
	public BigInteger getTotOpIVANoRec() throws LtException
	{	if( _isValidTotOpIVANoRec == false )
		{ throw new LtInvalidStateException( "The Property TotOpIVANoRec is not valid. Set TotOpIVANoRecValid = true"); }
		// While the flag is false this throws LtInvalidStateException instead of returning the
		// placeholder zero; the flag is turned on by setTotOpIVANoRec or
		// setValidTotOpIVANoRec(true).
		return _totOpIVANoRec; }

	/**
	 * The value is checked against metadata entry 1, the TotOpIVANoRec entry, before any field
	 * changes, so if the check throws, both the old value and the flag stay as they were.
	 */
	public void setTotOpIVANoRec( BigInteger value ) throws LtException
	{ _elementInfo[1].checkRestriction( value );
 	  // A successful set marks the optional value present, so no separate
 	  // setValidTotOpIVANoRec(true) call is needed.
 	  _isValidTotOpIVANoRec = true;
 		_totOpIVANoRec = value; }

  //---------------------------------------------------------------
  //--- METHOD: isValidTotOpIVANoRec
	//---
  //---------------------------------------------------------------
	public boolean isValidTotOpIVANoRec() { return _isValidTotOpIVANoRec; }
	/**
	 * Only a change of state does anything: the value is reset to zero through setTotOpIVANoRec,
	 * which checks zero against entry 1 and forces the flag true, and the next statement then
	 * stores the requested flag. For example, valid with 700 and setValid(false) gives zero and
	 * invalid; setValid(true) afterwards gives zero and valid, so the getter returns 0.
	 */
	public void setValidTotOpIVANoRec( boolean isValid ) throws LtException
	{ if( isValid != _isValidTotOpIVANoRec )
 	  { this.setTotOpIVANoRec( BigInteger.ZERO );		 		
 		  // This assignment has to come after the setter call, because that call has just set the
 		  // flag to true.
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
	{ if( TotIVANoRec._parentElementInfo == null )
		{
      // Built on the first call and reused afterwards; it describes a namespace-qualified,
      // non-global sequence named TotIVANoRec, whatever element name an instance was constructed
      // with.
      TotIVANoRec._parentElementInfo = new ParentElementInfo( 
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
	  return TotIVANoRec._parentElementInfo;
  }

  //---------------------------------------------------------------
  //--- METHOD: getClassElementInfo
	//---
  //---------------------------------------------------------------
  protected ElementInfo[] getClassElementInfo() throws Exception
  { if( TotIVANoRec._elementInfo == null )
  	{ TotIVANoRec._elementInfo = new ElementInfo[] {
	  new ElementInfoSeqEnumMnd( 
		/*_elementName*/	"CodIVANoRec", 
		/*_targetNamespace*/	"http://www.sii.cl/SiiDte", 
		/*_getter*/	this.findGetterMethod( "TorreTix.SiiDte.TotIVANoRec", "getCodIVANoRec"), 
		/*_setter*/	this.findSetterMethod( "TorreTix.SiiDte.TotIVANoRec", "setCodIVANoRec", "TorreTix.SiiDte.TotIVANoRec_CodIVANoRec"), 
		/*_gettervalid*/	null,	
		/*_settervalid*/	null,	
		/*_enumClass*/getEnumFromString("TorreTix.SiiDte.TotIVANoRec_CodIVANoRec")	),

	  new ElementInfoSeqPrimOpt( 
		/*_elementName*/	"TotOpIVANoRec",	
		/*_targetNamespace*/	"http://www.sii.cl/SiiDte", 
		/*_getter*/	this.findGetterMethod( "TorreTix.SiiDte.TotIVANoRec", "getTotOpIVANoRec"), 
		/*_setter*/	this.findSetterMethod( "TorreTix.SiiDte.TotIVANoRec", "setTotOpIVANoRec", "java.math.BigInteger"),  
	  /*_gettervalid*/	this.findGetterMethod( "TorreTix.SiiDte.TotIVANoRec", "isValidTotOpIVANoRec" ),
		/*_settervalid*/	null,	
		/*_data*/	null,	
		/*_conversionType*/	ConversionType.type_Integer,	
		/*_default*/	null,	
		/*_whiteSpace*/	WhitespaceRule.Collapse,	
		/*_restriction*/	new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")	 ),

	  new ElementInfoSeqPrimMnd( 
		/*_elementName*/	"TotMntIVANoRec",	
		/*_targetNamespace*/	"http://www.sii.cl/SiiDte", 
		/*_getter*/	this.findGetterMethod( "TorreTix.SiiDte.TotIVANoRec", "getTotMntIVANoRec"), 
		/*_setter*/	this.findSetterMethod( "TorreTix.SiiDte.TotIVANoRec", "setTotMntIVANoRec", "java.math.BigInteger"),  
		null,	
		null,	
		/*_conversionType*/	ConversionType.type_Integer,	
		/*_default*/	null,	
		/*_whiteSpace*/	WhitespaceRule.Collapse,	
		/*_restriction*/	new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")	 )
		};
		}				
	  // Only the optional TotOpIVANoRec entry is given isValidTotOpIVANoRec as its validity
	  // getter; the two mandatory entries pass null there.
	  return TotIVANoRec._elementInfo;
  }
	
  //---------------------------------------------------------------
  //--- METHOD: getClassAttributeInfo
	//---
  //---------------------------------------------------------------
  protected AttributeInfo[] getClassAttributeInfo()	throws Exception
  { if( TotIVANoRec._attributeInfo == null )
  	{	  TotIVANoRec._attributeInfo = new AttributeInfo[0]; }				
	  // The element has no attributes, so an empty array is cached and returned.
	  return TotIVANoRec._attributeInfo;
  }

	//---------------------------------------------------------------
	//--- MEMBER VARIABLES
	//---------------------------------------------------------------
	protected TotIVANoRec_CodIVANoRec _codIVANoRec;
	/**
	 * Paired with _totOpIVANoRec: while this is false, the stored value is a placeholder that the
	 * getter refuses to return.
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
	 * Entries are in sequence order, CodIVANoRec, TotOpIVANoRec, TotMntIVANoRec; the setters index
	 * into this array by position, so reordering it changes which restriction each setter checks.
	 */
	private static volatile ElementInfo[] _elementInfo = null;
	private static AttributeInfo[] _attributeInfo = null;
	
}
