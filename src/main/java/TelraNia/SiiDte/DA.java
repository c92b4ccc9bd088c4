/*
 * Holds the seven mandatory children of a DA element in the SII DTE namespace: the strings RE and
 * RS, the DTEType TD, an RNG child object, the date FA, a DA_Choice pseudo-element and the long
 * IDK. init sets defaults and builds a static element-info table shared by all instances. The RE,
 * RS, FA and IDK setters check their value against that table's entry at a fixed position before
 * storing it. clone copies the object-valued children as clones.
 */
package TelraNia.SiiDte;

import TelraNia.EnvioDTE_v10Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.DateTime;
import com.daltenex.ltxmllib12.DateTimeType;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.ParentElementInfo;
import com.daltenex.ltxmllib12.PrimitiveRestrictions;
import com.daltenex.ltxmllib12.WhitespaceRule;
import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlGeneratedClass;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.data.ElementInfoSeqClsMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqEnumMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

public class DA extends XmlGeneratedClass {

	// Properties

	protected String _rE;
	protected String _rS;
	protected DTEType _tD;
	protected RNG _rNG;
	/**
	 * setFA updates this one DateTime instance in place rather than replacing it.
	 */
	protected DateTime _fA;
	/**
	 * Its table entry is a pseudo-element with an empty namespace, unlike every other child here.
	 */
	protected DA_Choice _dA_Choice;
	protected long _iDK;

	public DA() {
		setElementName( "DA" );
		init();
	}

	public DA(String elementName) {
		setElementName( elementName );
		init();
	}

	/**
	 * The defaults are empty strings, DTEType.n33, a new RNG named "RNG", a date-typed DateTime, a
	 * new DA_Choice and 0. They are assigned directly, so no restriction is checked on them.
	 */
	protected void init() {
		try {
			Registration.iRegistrationIndicator = 0;
			_rE = "";
			_rS = "";
			_tD = DTEType.n33;
			_rNG = new RNG( "RNG" );
			_fA = new DateTime( DateTimeType.date );
			_dA_Choice = new DA_Choice( "DA_Choice" );
			_iDK = 0L;
			getClassAttributeInfo();
			getClassElementInfo();
		}
		catch ( LtException e ) {
			e.printStackTrace();
			throw new InternalError();
		}
		catch ( Exception ex ) {
			ex.printStackTrace();
			throw new InternalError();
		}
	}

	/**
	 * Strings and the TD reference are shared, and RNG, FA and DA_Choice are cloned. init runs
	 * first so the copy starts from defaults before the fields are overwritten.
	 */
	public Object clone() throws CloneNotSupportedException {
		try {
			// Keeps the LtException handler below reachable for the compiler
			if ( false ) {
				throw ( LtException ) null;
			}
			DA newObject = ( DA ) super.clone();
			newObject.init();
			// Now attempt to clone the properties
			newObject._rE = _rE;
			newObject._rS = _rS;
			newObject._tD = _tD;
			// Set to null first, so a null RNG on the source gives a null RNG on the copy instead
			// of the fresh one init made.
			newObject._rNG = null;
			if(_rNG != null) newObject._rNG = ( RNG ) _rNG.clone();
			newObject._fA = ( DateTime ) _fA.clone();
			newObject._dA_Choice = null;
			if(_dA_Choice != null) newObject._dA_Choice = ( DA_Choice ) _dA_Choice.clone();
			newObject._iDK = _iDK;
			return ( newObject );
		}
		catch ( CloneNotSupportedException e ) {
			e.printStackTrace();
			throw new InternalError();
		}
		catch ( LtException e ) {
			e.printStackTrace();
			throw new InternalError();
		}
	}

	public String getTargetNamespace() {
		// Return the targetNamespace
		return "http://www.sii.cl/SiiDte";
	}

	public String getRE() throws LtException {
		return ( _rE );
	}
	
	/**
	 * Checked against entry 0, whose pattern needs one or more digits, a hyphen, then a digit or
	 * K, for example "12345678-K". A failing value throws and leaves the current value unchanged.
	 */
	public void setRE(String value) throws LtException {
		value = WhitespaceUtils.preserve( value );
		_elementInfo[0].checkRestriction( value );
		_rE = value;		
	}

	public String getRS() throws LtException {
		return ( _rS );
	}
	
	/**
	 * Checked against entry 1, which is RS.
	 */
	public void setRS(String value) throws LtException {
		value = WhitespaceUtils.preserve( value );
		_elementInfo[1].checkRestriction( value );
		_rS = value;		
	}

	public DTEType getTD() {
		return ( _tD );
	}
	
	/**
	 * No restriction is checked here.
	 */
	public void setTD(DTEType value) {
		_tD = value;		
	}

	public RNG getRNG() {
		return ( _rNG );
	}
	
	/**
	 * The child is renamed to "RNG", so it is written under that name whatever name it was created
	 * with.
	 */
	public void setRNG(RNG value) throws LtException {
		throw_IfPropertyIsNull( value, "RNG" );
		if(value != null)
			setElementName(value.getBase(), "RNG");
		_rNG = value;		
	}

	public DateTime getFA() throws LtException {
		return ( _fA );
	}
	
	/**
	 * The value is checked against entry 4 and then copied into the existing _fA, keeping that
	 * object's date type, so the caller's object is not stored.
	 */
	public void setFA(DateTime value) throws LtException {
		_elementInfo[4].checkRestriction( value );
		_fA.setDateTime( value, _fA.getType() );		
	}

	public DA_Choice getDA_Choice() {
		return ( _dA_Choice );
	}
	
	/**
	 * Unlike setRNG, the element name of the given object is left unchanged.
	 */
	public void setDA_Choice(DA_Choice value) throws LtException {
		throw_IfPropertyIsNull( value, "DA_Choice" );
		_dA_Choice = value;		
	}

	public long getIDK() throws LtException {
		return ( _iDK );
	}
	
	/**
	 * The long is boxed so it can pass through entry 6's restriction check.
	 */
	public void setIDK(long value) throws LtException {
		_elementInfo[6].checkRestriction( new Long( value ) );
		_iDK = value;		
	}

	public String getNamespace() {
		return "http://www.sii.cl/SiiDte";		
	}

	public XmlObjectBase getBase() {
		return ( this );
	}

	protected void onEvent(XmlObjectBase msgSource, int msgType, Object data) throws LtInvalidStateException {
	}

	// Class Info

	private static ParentElementInfo _parentElementInfo = null;
	/**
	 * Filled on the first init, and the setters read entries 0, 1, 4 and 6 from it by position.
	 */
	private static volatile ElementInfo[] _elementInfo = null;
	private static AttributeInfo[] _attributeInfo = null;

	/**
	 * Describes the DA element itself as a sequence group in the SII DTE namespace.
	 */
	protected ParentElementInfo getClassInfo() throws Exception {
		if ( _parentElementInfo == null ) {
			_parentElementInfo = new ParentElementInfo( 
				XmlElementGroupType.Sequence, XmlElementType.Element, "DA", "http://www.sii.cl/SiiDte", false, false, null, null, ConversionType.type_None, null, false );
		}
		return ( _parentElementInfo );
	}

	/**
	 * The positions are RE 0, RS 1, TD 2, RNG 3, FA 4, DA_Choice 5 and IDK 6, and these must match
	 * the setters' indexes. TD uses an enumeration entry built from DTEType. RNG and DA_Choice are
	 * class entries loaded with Class.forName. Accessors are found from string names, so renaming
	 * a method or class means updating these strings too.
	 */
	protected ElementInfo[] getClassElementInfo() throws Exception {
		if ( _elementInfo == null ) {
			_elementInfo = new ElementInfo[] {
				new ElementInfoSeqPrimMnd(
				"RE",
				"http://www.sii.cl/SiiDte",
				findGetterMethod( "TelraNia.SiiDte.DA", "getRE" ),
				findSetterMethod( "TelraNia.SiiDte.DA", "setRE", "java.lang.String" ),
				null,
				null,
				ConversionType.type_String,
				null,
				WhitespaceRule.Preserve,
				new PrimitiveRestrictions( "[0-9]+-([0-9]|K)", "3", "10", "", "", "", "", "-1" ) ),
				new ElementInfoSeqPrimMnd(
				"RS",
				"http://www.sii.cl/SiiDte",
				findGetterMethod( "TelraNia.SiiDte.DA", "getRS" ),
				findSetterMethod( "TelraNia.SiiDte.DA", "setRS", "java.lang.String" ),
				null,
				null,
				ConversionType.type_String,
				null,
				WhitespaceRule.Preserve,
				new PrimitiveRestrictions( "", "1", "40", "", "", "", "", "-1" ) ),
				new ElementInfoSeqEnumMnd(
				"TD",
				"http://www.sii.cl/SiiDte",
				findGetterMethod( "TelraNia.SiiDte.DA", "getTD" ),
				findSetterMethod( "TelraNia.SiiDte.DA", "setTD", "TelraNia.SiiDte.DTEType" ),
				null,
				null,
				getEnumFromString( "TelraNia.SiiDte.DTEType" ) ),
				new ElementInfoSeqClsMnd(
				"RNG",
				"http://www.sii.cl/SiiDte",
				findGetterMethod( "TelraNia.SiiDte.DA", "getRNG" ),
				findSetterMethod( "TelraNia.SiiDte.DA", "setRNG", "TelraNia.SiiDte.RNG" ),
				XmlElementType.Element,
				Class.forName( "TelraNia.SiiDte.RNG" ),
				true
				),
				new ElementInfoSeqPrimMnd(
				"FA",
				"http://www.sii.cl/SiiDte",
				findGetterMethod( "TelraNia.SiiDte.DA", "getFA" ),
				findSetterMethod( "TelraNia.SiiDte.DA", "setFA", "com.daltenex.ltxmllib12.DateTime" ),
				null,
				null,
				ConversionType.type_Date,
				null,
				WhitespaceRule.Collapse,
				new PrimitiveRestrictions( "", "-1", "-1", "2000-01-01", "2050-12-31", "", "", "-1" ) ),
				new ElementInfoSeqClsMnd(
				"DA_Choice",
				"",
				findGetterMethod( "TelraNia.SiiDte.DA", "getDA_Choice" ),
				findSetterMethod( "TelraNia.SiiDte.DA", "setDA_Choice", "TelraNia.SiiDte.DA_Choice" ),
				XmlElementType.PseudoElement,
				Class.forName( "TelraNia.SiiDte.DA_Choice" ),
				false
				),
				new ElementInfoSeqPrimMnd(
				"IDK",
				"http://www.sii.cl/SiiDte",
				findGetterMethod( "TelraNia.SiiDte.DA", "getIDK" ),
				findSetterMethod( "TelraNia.SiiDte.DA", "setIDK", "long" ),
				null,
				null,
				ConversionType.type_I8,
				null,
				WhitespaceRule.Collapse,
				new PrimitiveRestrictions( "", "-1", "-1", "", "", "", "", "-1" ) ) };
		}
		return ( _elementInfo );
	}

	/**
	 * DA has no attributes, so the table is empty.
	 */
	protected AttributeInfo[] getClassAttributeInfo() throws Exception {
		if ( _attributeInfo == null ) {
			_attributeInfo = new AttributeInfo[ 0 ];

		}
		return( _attributeInfo );
	}

}
