/*
 * Binds the "Transporte" XML element: a sequence of seven optional children, five plain strings
 * (Patente, RUTTrans, DirDest, CmnaDest, CiudadDest) and two nested objects (Chofer, Aduana). Each
 * string is stored with a validity flag; its getter throws while the flag is false, and its setter
 * keeps whitespace, checks the value against the static element metadata at a fixed index, then
 * marks it valid. The nested objects have no flag, and null means absent. The static metadata
 * arrays are built once, on first use, and shared by all instances. Both constructors and clone go
 * through init, which resets the state and makes sure the metadata exists before any setter
 * indexes into it.
 */
package TelraNia.SiiDte;

import TelraNia.EnvioDTE_v10Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.ParentElementInfo;
import com.daltenex.ltxmllib12.PrimitiveRestrictions;
import com.daltenex.ltxmllib12.WhitespaceRule;
import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlGeneratedClass;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.data.ElementInfoSeqClsOpt;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

public class TransporteA extends XmlGeneratedClass
{

	
	/**
	 * True only after setPatente succeeds or setValidPatente(true) is called; while false the
	 * element counts as absent and getPatente throws.
	 */
	protected boolean _isValidPatente;
	protected String _patente;
	
	
	protected boolean _isValidRUTTrans;
	protected String _rUTTrans;
	protected ChoferA _chofer;
	
	
	protected boolean _isValidDirDest;
	protected String _dirDest;
	
	
	protected boolean _isValidCmnaDest;
	protected String _cmnaDest;
	
	
	protected boolean _isValidCiudadDest;
	protected String _ciudadDest;
	protected AduanaA _aduana;
	
	
	/**
	 * The default tag name matches the "Transporte" name in getClassInfo.
	 */
	public TransporteA()
	{
		setElementName("Transporte");
		init();
	}
	
	/**
	 * Lets the same binding be used under a different tag name.
	 */
	public TransporteA(final String elementName)
	{
		setElementName(elementName);
		init();
	}
	
	protected void init()
	{
		try
		{
			Registration.iRegistrationIndicator = 0;
		
			
			this._patente = "";
			this._isValidPatente = false;
			
			this._rUTTrans = "";
			this._isValidRUTTrans = false;
			this._chofer = null;
			
			this._dirDest = "";
			this._isValidDirDest = false;
			
			this._cmnaDest = "";
			this._isValidCmnaDest = false;
			
			this._ciudadDest = "";
			this._isValidCiudadDest = false;
			this._aduana = null;
			
			// Building the metadata here means _elementInfo is non-null before any setter reads
			// _elementInfo[n]; without it the first setter call would fail on a null array.
			getClassAttributeInfo();
			getClassElementInfo();
		}
        catch(LtException e)
		{
			e.printStackTrace();
            throw new InternalError();
        }
		catch (Exception ex)
		{
			ex.printStackTrace();
			throw new java.lang.InternalError();
		}
	}
	
	public Object clone() throws CloneNotSupportedException {
		try {
			TransporteA newObject = null;
			
			
			// super.clone copies every field, including references to the original's Chofer and
			// Aduana.
			newObject = (TransporteA)super.clone();
			
			// Resetting first drops those shared child references, so values the loop below does
			// not copy stay empty and invalid.
			newObject.init();
			
			
			// An invalid value is not copied and stays "" from init. The flag is copied either
			// way; sharing the String is harmless because strings are immutable.
			if (this._isValidPatente) {
				newObject._patente = this._patente;
			}
			newObject._isValidPatente = this._isValidPatente;
			
			
			if (this._isValidRUTTrans) {
				newObject._rUTTrans = this._rUTTrans;
			}
			newObject._isValidRUTTrans = this._isValidRUTTrans;
			
			
			
			newObject._chofer = null;
			
			if (this._chofer != null) {
				// Children are cloned deeply, so editing the copy's Chofer leaves the original
				// untouched.
				newObject._chofer = (ChoferA)this._chofer.clone();
			}
			
			
			
			if (this._isValidDirDest) {
				newObject._dirDest = this._dirDest;
			}
			newObject._isValidDirDest = this._isValidDirDest;
			
			
			if (this._isValidCmnaDest) {
				newObject._cmnaDest = this._cmnaDest;
			}
			newObject._isValidCmnaDest = this._isValidCmnaDest;
			
			
			if (this._isValidCiudadDest) {
				newObject._ciudadDest = this._ciudadDest;
			}
			newObject._isValidCiudadDest = this._isValidCiudadDest;
			
			
			
			newObject._aduana = null;
			
			if (this._aduana != null) {
				newObject._aduana = (AduanaA)this._aduana.clone();
			}
			
			
			return newObject;

		}
		catch(CloneNotSupportedException e) {
            e.printStackTrace();
			throw new java.lang.InternalError();
		}
	}

	public String getTargetNamespace() {
		return "http://www.sii.cl/SiiDte";
	}

	//Property Patente
	
	public String getPatente() throws LtException {
		// Throwing, rather than returning the stored "", lets callers tell an absent element from
		// an empty one.
		if ( _isValidPatente == false)
			throw new LtInvalidStateException("The Property Patente is not valid. Set PatenteValid = true");
		
		return _patente;
	}
	
	public void setPatente(String value) throws LtException {
		value = WhitespaceUtils.preserve(value);
		
	    // Index 0 is the Patente entry in getClassElementInfo. If the check throws, neither the
	    // value nor the flag changes.
	    _elementInfo[0].checkRestriction(value);
	    
				
				_isValidPatente = true;
				_patente = value;
			
	}
	
	public boolean isValidPatente()
	{
		return _isValidPatente;
	}
	
	public void setValidPatente(boolean value) throws LtException {
		if (value != _isValidPatente ) {
			// Going through setPatente("") sets the flag to true and the value to "", then the
			// next line applies the requested flag. For example, false to true leaves a valid
			// empty Patente, and true to false clears the value and marks it absent.
			setPatente("");
			_isValidPatente = value;
		}
	}
	
	
	
	//Property RUTTrans
	
	public String getRUTTrans() throws LtException {
		if ( _isValidRUTTrans == false)
			throw new LtInvalidStateException("The Property RUTTrans is not valid. Set RUTTransValid = true");
		
		return _rUTTrans;
	}
	
	public void setRUTTrans(String value) throws LtException {
		value = WhitespaceUtils.preserve(value);
		
	    // Index 1 is the RUTTrans entry, whose pattern is digits, a hyphen, then a digit or K, as
	    // in "12345678-K".
	    _elementInfo[1].checkRestriction(value);
	    
				
				_isValidRUTTrans = true;
				_rUTTrans = value;
			
	}
	
	public boolean isValidRUTTrans()
	{
		return _isValidRUTTrans;
	}
	
	public void setValidRUTTrans(boolean value) throws LtException {
		if (value != _isValidRUTTrans ) {
			// Unlike the other validity setters, this assigns the field directly, so the empty
			// string is not checked against the RUTTrans restriction.
			_rUTTrans = "";
			_isValidRUTTrans = value;
		}
	}
	
	
	//Property Chofer
	
	public ChoferA getChofer() {
		return _chofer;
	}
	
	/**
	 * No validity flag here: null removes the element. The child is renamed to "Chofer" so it is
	 * written under that tag whatever name it was constructed with.
	 */
	public void setChofer(ChoferA value) throws LtException{
		if ( value == null) {
			_chofer = null;
		} else {
			setElementName(value.getBase(),"Chofer");
			_chofer = value;
		}
	}
	
	
	//Property DirDest
	
	public String getDirDest() throws LtException {
		if ( _isValidDirDest == false)
			throw new LtInvalidStateException("The Property DirDest is not valid. Set DirDestValid = true");
		
		return _dirDest;
	}
	
	public void setDirDest(String value) throws LtException {
		value = WhitespaceUtils.preserve(value);
		
	    // Index 3, not 2: index 2 holds the Chofer entry, so every string property after it is
	    // offset by one.
	    _elementInfo[3].checkRestriction(value);
	    
				
				_isValidDirDest = true;
				_dirDest = value;
			
	}
	
	public boolean isValidDirDest()
	{
		return _isValidDirDest;
	}
	
	public void setValidDirDest(boolean value) throws LtException {
		if (value != _isValidDirDest ) {
			setDirDest("");
			_isValidDirDest = value;
		}
	}
	
	
	//Property CmnaDest
	
	public String getCmnaDest() throws LtException {
		if ( _isValidCmnaDest == false)
			throw new LtInvalidStateException("The Property CmnaDest is not valid. Set CmnaDestValid = true");
		
		return _cmnaDest;
	}
	
	public void setCmnaDest(String value) throws LtException {
		value = WhitespaceUtils.preserve(value);
		
	    // Index 4 is the CmnaDest entry.
	    _elementInfo[4].checkRestriction(value);
	    
				
				_isValidCmnaDest = true;
				_cmnaDest = value;
			
	}
	
	public boolean isValidCmnaDest()
	{
		return _isValidCmnaDest;
	}
	
	public void setValidCmnaDest(boolean value) throws LtException {
		if (value != _isValidCmnaDest ) {
			setCmnaDest("");
			_isValidCmnaDest = value;
		}
	}
	
	
	//Property CiudadDest
	
	public String getCiudadDest() throws LtException {
		if ( _isValidCiudadDest == false)
			throw new LtInvalidStateException("The Property CiudadDest is not valid. Set CiudadDestValid = true");
		
		return _ciudadDest;
	}
	
	public void setCiudadDest(String value) throws LtException {
		value = WhitespaceUtils.preserve(value);
		
	    // Index 5 is the CiudadDest entry.
	    _elementInfo[5].checkRestriction(value);
	    
				
				_isValidCiudadDest = true;
				_ciudadDest = value;
			
	}
	
	public boolean isValidCiudadDest()
	{
		return _isValidCiudadDest;
	}
	
	public void setValidCiudadDest(boolean value) throws LtException {
		if (value != _isValidCiudadDest ) {
			setCiudadDest("");
			_isValidCiudadDest = value;
		}
	}
	
	
	//Property Aduana
	
	public AduanaA getAduana() {
		return _aduana;
	}
	
	/**
	 * Same rule as setChofer: null removes Aduana, and any other value is renamed to the "Aduana"
	 * tag.
	 */
	public void setAduana(AduanaA value) throws LtException{
		if ( value == null) {
			_aduana = null;
		} else {
			setElementName(value.getBase(),"Aduana");
			_aduana = value;
		}
	}
	
	public String getNamespace()
	{
		return "http://www.sii.cl/SiiDte";
	}
	
	/**
	 * The object itself serves as its base, which is what setChofer and setAduana pass to
	 * setElementName for child objects.
	 */
	public XmlObjectBase getBase()
	{
		return this;
  	}
	
	/**
	 * This class takes no action on events.
	 */
	protected void onEvent(XmlObjectBase msgSource /*message source*/,
						   int msgType /*message type*/,
                           Object data /*optional - event specific data*/)
						   throws LtInvalidStateException {
	}
 
	// Static definitions follow: 
	private static ParentElementInfo _parentElementInfo = null;
	/**
	 * Shared by all instances and filled lazily on the first call to its getter; init makes sure
	 * that call comes before any setter runs.
	 */
	private static ElementInfo[] _elementInfo = null;
	private static AttributeInfo[] _attributeInfo = null;
	
	/**
	 * Declares "Transporte" as a sequence group in the same namespace that getNamespace returns.
	 */
	protected ParentElementInfo getClassInfo() throws Exception {
	    if (_parentElementInfo == null)
	        _parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "Transporte", "http://www.sii.cl/SiiDte", true, false,  null, null, ConversionType.type_None, null, false);
	    return _parentElementInfo;
	}
	
	/**
	 * The array order fixes the indexes the setters use: 0 Patente, 1 RUTTrans, 2 Chofer, 3
	 * DirDest, 4 CmnaDest, 5 CiudadDest, 6 Aduana. Reordering entries makes setters check the
	 * wrong restriction. Accessors are looked up by method name, so renaming one breaks the
	 * lookup, and init then throws InternalError.
	 */
	protected ElementInfo[] getClassElementInfo() throws Exception {
	   if (_elementInfo == null)
	      _elementInfo = new ElementInfo[] { new ElementInfoSeqPrimOpt("Patente", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.TransporteA", "getPatente"), findSetterMethod("TelraNia.SiiDte.TransporteA", "setPatente", "java.lang.String"), findGetterMethod("TelraNia.SiiDte.TransporteA", "isValidPatente"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1", "8", "", "", "", "", "-1")),
	      new ElementInfoSeqPrimOpt("RUTTrans", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.TransporteA", "getRUTTrans"), findSetterMethod("TelraNia.SiiDte.TransporteA", "setRUTTrans", "java.lang.String"), findGetterMethod("TelraNia.SiiDte.TransporteA", "isValidRUTTrans"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("[0-9]+-([0-9]|K)", "3", "10", "", "", "", "", "-1")),
	       new ElementInfoSeqClsOpt("Chofer", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.TransporteA", "getChofer"), findSetterMethod("TelraNia.SiiDte.TransporteA", "setChofer", "TelraNia.SiiDte.ChoferA"), XmlElementType.Element, Class.forName("TelraNia.SiiDte.ChoferA")),
	      new ElementInfoSeqPrimOpt("DirDest", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.TransporteA", "getDirDest"), findSetterMethod("TelraNia.SiiDte.TransporteA", "setDirDest", "java.lang.String"), findGetterMethod("TelraNia.SiiDte.TransporteA", "isValidDirDest"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1", "70", "", "", "", "", "-1")),
	      new ElementInfoSeqPrimOpt("CmnaDest", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.TransporteA", "getCmnaDest"), findSetterMethod("TelraNia.SiiDte.TransporteA", "setCmnaDest", "java.lang.String"), findGetterMethod("TelraNia.SiiDte.TransporteA", "isValidCmnaDest"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1", "20", "", "", "", "", "-1")),
	      new ElementInfoSeqPrimOpt("CiudadDest", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.TransporteA", "getCiudadDest"), findSetterMethod("TelraNia.SiiDte.TransporteA", "setCiudadDest", "java.lang.String"), findGetterMethod("TelraNia.SiiDte.TransporteA", "isValidCiudadDest"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1", "20", "", "", "", "", "-1")),
	      new ElementInfoSeqClsOpt("Aduana", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.TransporteA", "getAduana"), findSetterMethod("TelraNia.SiiDte.TransporteA", "setAduana", "TelraNia.SiiDte.AduanaA"), XmlElementType.Element, Class.forName("TelraNia.SiiDte.AduanaA"))
	    };
	    return _elementInfo;
	}
	
	/**
	 * The element has no attributes, so the array is empty but non-null.
	 */
	protected AttributeInfo[] getClassAttributeInfo() throws Exception {
	   if (_attributeInfo == null)
	      _attributeInfo = new AttributeInfo[] { };
	    return _attributeInfo;
	}
	
}
