/*
 * Holds the three optional whole-number amounts ValComNeto, ValComExe and ValComIVA of a
 * Comisiones element in the SII DTE namespace, each paired with a flag that says whether it has a
 * value. Each setter checks the new value against its entry in a static element-info table shared
 * by all instances, then marks the amount valid, and each getter throws while its flag is false.
 * init resets every amount to zero and invalid and builds the static tables, and both constructors
 * and clone call it. The element table ties each child element name to the getter, setter and
 * validity method, which are looked up by name.
 */
package TelraNia.SiiDte;

import TelraNia.EnvioDTE_v10Lib.Registration;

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
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

import java.math.BigInteger;

public class ComisionesC extends XmlGeneratedClass {

	// Properties

	protected boolean _isValidValComNeto;
	/**
	 * Holds zero whenever _isValidValComNeto is false, because init and setValidValComNeto(false)
	 * both leave it at zero.
	 */
	protected java.math.BigInteger _valComNeto;

	protected boolean _isValidValComExe;
	protected java.math.BigInteger _valComExe;

	protected boolean _isValidValComIVA;
	protected java.math.BigInteger _valComIVA;

	/**
	 * The element name is set before init, so the object is named even if table building fails and
	 * init throws.
	 */
	public ComisionesC() {
		setElementName( "Comisiones" );
		init();
	}

	public ComisionesC(String elementName) {
		setElementName( elementName );
		init();
	}

	/**
	 * Setters index _elementInfo directly, so the static tables must exist before any setter runs,
	 * and building them here from every constructor ensures that. Any failure is printed and
	 * rethrown as InternalError.
	 */
	protected void init() {
		try {
			Registration.iRegistrationIndicator = 0;
			_valComNeto = java.math.BigInteger.ZERO;
			_isValidValComNeto = false;
			_valComExe = java.math.BigInteger.ZERO;
			_isValidValComExe = false;
			_valComIVA = java.math.BigInteger.ZERO;
			_isValidValComIVA = false;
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
	 * super.clone gives a shallow copy, and init then resets it to the zero, invalid state. Only
	 * amounts flagged valid are then copied across, each rebuilt from its decimal text, while
	 * invalid ones keep init's zero. Each flag is copied either way.
	 */
	public Object clone() throws CloneNotSupportedException {
		try {
			// Keeps the LtException handler below reachable for the compiler
			if ( false ) {
				throw ( LtException ) null;
			}
			ComisionesC newObject = ( ComisionesC ) super.clone();
			newObject.init();
			// Now attempt to clone the properties
			if ( _isValidValComNeto ) newObject._valComNeto = new java.math.BigInteger( _valComNeto.toString() );
			newObject._isValidValComNeto = _isValidValComNeto;
			if ( _isValidValComExe ) newObject._valComExe = new java.math.BigInteger( _valComExe.toString() );
			newObject._isValidValComExe = _isValidValComExe;
			if ( _isValidValComIVA ) newObject._valComIVA = new java.math.BigInteger( _valComIVA.toString() );
			newObject._isValidValComIVA = _isValidValComIVA;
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

	/**
	 * A new object throws here until setValComNeto or setValidValComNeto(true) has run.
	 */
	public java.math.BigInteger getValComNeto() throws LtException {
		if ( _isValidValComNeto == false ) {
			throw new LtInvalidStateException( "The Property ValComNeto is not valid. Set ValComNetoValid = true" );
		}
		return ( _valComNeto );
	}
	
	/**
	 * Index 0 is ValComNeto's position in the element table, so reordering that table changes
	 * which rule is checked. If the check throws, neither the value nor the flag changes.
	 */
	public void setValComNeto(java.math.BigInteger value) throws LtException {
		_elementInfo[0].checkRestriction( value );
		_isValidValComNeto = true;
		_valComNeto = value;		
	}

	public boolean isValidValComNeto() {
		return ( _isValidValComNeto );
	}

	/**
	 * Acts only when the flag actually changes. It stores zero through the setter, which sets the
	 * flag to true, and then overwrites the flag with the requested value. For example, going from
	 * valid 5 to false leaves 0 and false, and going from invalid to true leaves 0 and true, so
	 * the getter then returns 0.
	 */
	public void setValidValComNeto(boolean value) throws LtException {
		if ( value != _isValidValComNeto ) {
			setValComNeto( java.math.BigInteger.ZERO );
			_isValidValComNeto = value;
		}
	}

	public java.math.BigInteger getValComExe() throws LtException {
		if ( _isValidValComExe == false ) {
			throw new LtInvalidStateException( "The Property ValComExe is not valid. Set ValComExeValid = true" );
		}
		return ( _valComExe );
	}
	
	/**
	 * Checked against the table entry at index 1, which is ValComExe.
	 */
	public void setValComExe(java.math.BigInteger value) throws LtException {
		_elementInfo[1].checkRestriction( value );
		_isValidValComExe = true;
		_valComExe = value;		
	}

	public boolean isValidValComExe() {
		return ( _isValidValComExe );
	}

	/**
	 * Same as setValidValComNeto: the value is reset to zero and the flag takes the requested
	 * state.
	 */
	public void setValidValComExe(boolean value) throws LtException {
		if ( value != _isValidValComExe ) {
			setValComExe( java.math.BigInteger.ZERO );
			_isValidValComExe = value;
		}
	}

	public java.math.BigInteger getValComIVA() throws LtException {
		if ( _isValidValComIVA == false ) {
			throw new LtInvalidStateException( "The Property ValComIVA is not valid. Set ValComIVAValid = true" );
		}
		return ( _valComIVA );
	}
	
	/**
	 * Checked against the table entry at index 2, which is ValComIVA.
	 */
	public void setValComIVA(java.math.BigInteger value) throws LtException {
		_elementInfo[2].checkRestriction( value );
		_isValidValComIVA = true;
		_valComIVA = value;		
	}

	public boolean isValidValComIVA() {
		return ( _isValidValComIVA );
	}

	public void setValidValComIVA(boolean value) throws LtException {
		if ( value != _isValidValComIVA ) {
			setValComIVA( java.math.BigInteger.ZERO );
			_isValidValComIVA = value;
		}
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
	 * Shared by all instances and filled on the first init. The setters read entries 0 to 2 by
	 * position.
	 */
	private static volatile ElementInfo[] _elementInfo = null;
	private static AttributeInfo[] _attributeInfo = null;

	/**
	 * Describes the Comisiones element itself as a sequence group in the SII DTE namespace.
	 */
	protected ParentElementInfo getClassInfo() throws Exception {
		if ( _parentElementInfo == null ) {
			_parentElementInfo = new ParentElementInfo( 
				XmlElementGroupType.Sequence, XmlElementType.Element, "Comisiones", "http://www.sii.cl/SiiDte", true, false, null, null, ConversionType.type_None, null, false );
		}
		return ( _parentElementInfo );
	}

	/**
	 * Lists three optional primitive entries in the order ValComNeto, ValComExe, ValComIVA, which
	 * must match the setters' indexes. Each uses integer conversion and collapsed whitespace.
	 * Getter, setter and validity methods are found from string names, so renaming any of them
	 * means updating these strings too.
	 */
	protected ElementInfo[] getClassElementInfo() throws Exception {
		if ( _elementInfo == null ) {
			_elementInfo = new ElementInfo[] {
				new ElementInfoSeqPrimOpt(
				"ValComNeto",
				"http://www.sii.cl/SiiDte",
				findGetterMethod( "TelraNia.SiiDte.ComisionesC", "getValComNeto" ),
				findSetterMethod( "TelraNia.SiiDte.ComisionesC", "setValComNeto", "java.math.BigInteger" ),
				findGetterMethod( "TelraNia.SiiDte.ComisionesC", "isValidValComNeto" ),
				null,
				null,
				ConversionType.type_Integer,
				null,
				WhitespaceRule.Collapse,
				new PrimitiveRestrictions( "", "-1", "-1", "", "", "", "", "-1" ) ),
				new ElementInfoSeqPrimOpt(
				"ValComExe",
				"http://www.sii.cl/SiiDte",
				findGetterMethod( "TelraNia.SiiDte.ComisionesC", "getValComExe" ),
				findSetterMethod( "TelraNia.SiiDte.ComisionesC", "setValComExe", "java.math.BigInteger" ),
				findGetterMethod( "TelraNia.SiiDte.ComisionesC", "isValidValComExe" ),
				null,
				null,
				ConversionType.type_Integer,
				null,
				WhitespaceRule.Collapse,
				new PrimitiveRestrictions( "", "-1", "-1", "", "", "", "", "-1" ) ),
				new ElementInfoSeqPrimOpt(
				"ValComIVA",
				"http://www.sii.cl/SiiDte",
				findGetterMethod( "TelraNia.SiiDte.ComisionesC", "getValComIVA" ),
				findSetterMethod( "TelraNia.SiiDte.ComisionesC", "setValComIVA", "java.math.BigInteger" ),
				findGetterMethod( "TelraNia.SiiDte.ComisionesC", "isValidValComIVA" ),
				null,
				null,
				ConversionType.type_Integer,
				null,
				WhitespaceRule.Collapse,
				new PrimitiveRestrictions( "", "-1", "-1", "", "", "", "", "-1" ) ) };
		}
		return ( _elementInfo );
	}

	/**
	 * The element has no attributes, so the table is empty.
	 */
	protected AttributeInfo[] getClassAttributeInfo() throws Exception {
		if ( _attributeInfo == null ) {
			_attributeInfo = new AttributeInfo[ 0 ];

		}
		return( _attributeInfo );
	}

}
