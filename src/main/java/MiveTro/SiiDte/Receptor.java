package MiveTro.SiiDte;

import MiveTro.EnvioBOLETA_v11Lib.Registration;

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
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

public class Receptor extends XmlGeneratedClass
{
	/**
	 * Mandatory value with no presence flag; it starts as "" and its getter returns it with no
	 * state check.
	 */
	protected String _rUTRecep;
	
	/**
	 * Each optional value below has an _isValid flag: false means the element is absent and the
	 * getter throws, true means the string is present, even when it is empty.
	 */
	protected boolean _isValidCdgIntRecep;
	protected String _cdgIntRecep;
	
	protected boolean _isValidRznSocRecep;
	protected String _rznSocRecep;
	
	protected boolean _isValidContacto;
	protected String _contacto;
	
	protected boolean _isValidCorreoRecep;
	protected String _correoRecep;
	
	protected boolean _isValidTelefonoRecep;
	protected String _telefonoRecep;
	
	protected boolean _isValidDirRecep;
	protected String _dirRecep;
	
	protected boolean _isValidCmnaRecep;
	protected String _cmnaRecep;
	
	protected boolean _isValidCiudadRecep;
	protected String _ciudadRecep;
	
	protected boolean _isValidDirPostal;
	protected String _dirPostal;
	
	protected boolean _isValidCmnaPostal;
	protected String _cmnaPostal;
	
	protected boolean _isValidCiudadPostal;
	protected String _ciudadPostal;
	
	/**
	 * Default Constructor
	 */
	public Receptor()
	{
		// Same name as the one given in getClassInfo.
		this.setElementName("Receptor"); // set default element name
		
		this.init();
	}
	
	/**
	 * Constructs the element with a specific name
	 */
	public Receptor(String elementName)
	{
		// Lets the same structure be written under another element name; init still runs, so the
		// static tables exist before any setter is used.
		this.setElementName(elementName); // set a specific element name
		
		this.init();
	}
	
	/**
	 * Initializes the internal data structures
	 */
	protected void init()
	{
		try
		{
			// Resets a static field of another class, so every construction and every clone sets
			// it back to zero for the whole program.
			Registration.iRegistrationIndicator = 0; // initialize the registration indicator
			
		// initialize the members
		_rUTRecep = "";
		// Every optional value starts absent with an empty string, so a new object holds only
		// RUTRecep as "".
		_cdgIntRecep = "";
		_isValidCdgIntRecep = false;
		_rznSocRecep = "";
		_isValidRznSocRecep = false;
		_contacto = "";
		_isValidContacto = false;
		_correoRecep = "";
		_isValidCorreoRecep = false;
		_telefonoRecep = "";
		_isValidTelefonoRecep = false;
		_dirRecep = "";
		_isValidDirRecep = false;
		_cmnaRecep = "";
		_isValidCmnaRecep = false;
		_ciudadRecep = "";
		_isValidCiudadRecep = false;
		_dirPostal = "";
		_isValidDirPostal = false;
		_cmnaPostal = "";
		_isValidCmnaPostal = false;
		_ciudadPostal = "";
		_isValidCiudadPostal = false;
		
		// Builds the static tables now, before any setter runs, because each setter indexes
		// _elementInfo directly and the array must not be null by then.
		this.getClassAttributeInfo(); // initialize cached attribute info
		this.getClassElementInfo(); // initialize cached element info
		}
		catch(LtException e)
		{
			// Any failure while building the tables is printed and turned into an InternalError,
			// so constructors never pass on a checked exception.
			e.printStackTrace();
			throw new InternalError();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			throw new InternalError();	
		}
	}
	
	/**
	 * Performs a deep copy of this object and its descendents
	 */
	public Object clone() throws CloneNotSupportedException 
	{
		try 
		{ 
			// super.clone gives a field-by-field copy; init then resets every value and flag, and
			// the static indicator, before the copies below.
			Receptor newObject = (Receptor) super.clone(); 
			
			newObject.init();
			
			// copy members
			newObject._rUTRecep = _rUTRecep;
			
			// A value is copied only while its flag is true; an absent value keeps the "" that
			// init gave the clone, so an absent field in the clone is empty and absent.
			if(_isValidCdgIntRecep)
				newObject._cdgIntRecep = _cdgIntRecep;
			// The flag is copied in every case, so the clone reports presence exactly as the
			// source does.
			newObject._isValidCdgIntRecep = _isValidCdgIntRecep;
			
			if(_isValidRznSocRecep)
				newObject._rznSocRecep = _rznSocRecep;
			newObject._isValidRznSocRecep = _isValidRznSocRecep;
			
			if(_isValidContacto)
				newObject._contacto = _contacto;
			newObject._isValidContacto = _isValidContacto;
			
			if(_isValidCorreoRecep)
				newObject._correoRecep = _correoRecep;
			newObject._isValidCorreoRecep = _isValidCorreoRecep;
			
			if(_isValidTelefonoRecep)
				newObject._telefonoRecep = _telefonoRecep;
			newObject._isValidTelefonoRecep = _isValidTelefonoRecep;
			
			if(_isValidDirRecep)
				newObject._dirRecep = _dirRecep;
			newObject._isValidDirRecep = _isValidDirRecep;
			
			if(_isValidCmnaRecep)
				newObject._cmnaRecep = _cmnaRecep;
			newObject._isValidCmnaRecep = _isValidCmnaRecep;
			
			if(_isValidCiudadRecep)
				newObject._ciudadRecep = _ciudadRecep;
			newObject._isValidCiudadRecep = _isValidCiudadRecep;
			
			if(_isValidDirPostal)
				newObject._dirPostal = _dirPostal;
			newObject._isValidDirPostal = _isValidDirPostal;
			
			if(_isValidCmnaPostal)
				newObject._cmnaPostal = _cmnaPostal;
			newObject._isValidCmnaPostal = _isValidCmnaPostal;
			
			if(_isValidCiudadPostal)
				newObject._ciudadPostal = _ciudadPostal;
			newObject._isValidCiudadPostal = _isValidCiudadPostal;

			
			return newObject;
			
		} 
		catch(CloneNotSupportedException e)
		{
			e.printStackTrace();		
		    throw new InternalError();
		}
	} 

	// properties
	// namespace management properties
	public String getTargetNamespace()
	{
		// Same URI as getNamespace and as every entry in the tables below.
		return "http://www.sii.cl/SiiDte";
	}

	// RUTRecep Element
	public java.lang.String getRUTRecep() throws LtException 
	{
		// Never throws for state, because RUTRecep has no presence flag; until it is set it
		// returns the "" from init.
		return _rUTRecep;
	}

	public void setRUTRecep(java.lang.String value) throws LtException
	{
		// Applies the library's Preserve rule, the same whitespace rule named for this element in
		// its table entry.
		value = WhitespaceUtils.preserve(value);
		
// Index 0 is the RUTRecep entry; if the check throws, the field keeps its old value because the
// assignment comes after it.
_elementInfo[0].checkRestriction(value);
		_rUTRecep = value;
	}

	// CdgIntRecep Element
	public java.lang.String getCdgIntRecep() throws LtException 
	{
		// Reading an absent optional value is an error rather than a return of "", so callers test
		// isValidCdgIntRecep first.
		if (!_isValidCdgIntRecep)
			throw new LtInvalidStateException("The Property CdgIntRecep is not valid. Set CdgIntRecepValid = true");

		return _cdgIntRecep;
	}

	public void setCdgIntRecep(java.lang.String value) throws LtException
	{
		value = WhitespaceUtils.preserve(value);
		
// Index 1 must match the CdgIntRecep entry; the flag is set only after the check passes, so a
// rejected value leaves both flag and value as they were.
_elementInfo[1].checkRestriction(value);
		_isValidCdgIntRecep = true;
		_cdgIntRecep = value;
	}
	public boolean isValidCdgIntRecep()
	{
		return _isValidCdgIntRecep;
	}
	
	public void setValidCdgIntRecep(boolean value) throws LtException
	{
		// Acts only on a change. Example: with value "X" and flag true, passing false stores ""
		// and then clears the flag; passing true later stores "" again and marks it present.
		// Passing true while already true keeps "X".
		if(value != _isValidCdgIntRecep)
		{
			// it is changing state
			this.setCdgIntRecep(""); // this sets the field as valid, and sets the default value
			// The setter above has just forced the flag true, so this line gives it the requested
			// value; if the check on "" throws, this line is never reached and nothing changes.
			_isValidCdgIntRecep = value;
		}
	}

	// RznSocRecep Element
	public java.lang.String getRznSocRecep() throws LtException 
	{
		if (!_isValidRznSocRecep)
			throw new LtInvalidStateException("The Property RznSocRecep is not valid. Set RznSocRecepValid = true");

		return _rznSocRecep;
	}

	public void setRznSocRecep(java.lang.String value) throws LtException
	{
		value = WhitespaceUtils.preserve(value);
		
// Entry 2 is RznSocRecep; the index follows the order of the table in getClassElementInfo.
_elementInfo[2].checkRestriction(value);
		_isValidRznSocRecep = true;
		_rznSocRecep = value;
	}
	public boolean isValidRznSocRecep()
	{
		return _isValidRznSocRecep;
	}
	
	public void setValidRznSocRecep(boolean value) throws LtException
	{
		// Turning presence off discards the stored text, so turning it on again yields "" and not
		// the earlier value.
		if(value != _isValidRznSocRecep)
		{
			// it is changing state
			this.setRznSocRecep(""); // this sets the field as valid, and sets the default value
			_isValidRznSocRecep = value;
		}
	}

	// Contacto Element
	public java.lang.String getContacto() throws LtException 
	{
		if (!_isValidContacto)
			throw new LtInvalidStateException("The Property Contacto is not valid. Set ContactoValid = true");

		return _contacto;
	}

	public void setContacto(java.lang.String value) throws LtException
	{
		value = WhitespaceUtils.preserve(value);
		
// Entry 3 is Contacto.
_elementInfo[3].checkRestriction(value);
		_isValidContacto = true;
		_contacto = value;
	}
	public boolean isValidContacto()
	{
		return _isValidContacto;
	}
	
	public void setValidContacto(boolean value) throws LtException
	{
		if(value != _isValidContacto)
		{
			// it is changing state
			this.setContacto(""); // this sets the field as valid, and sets the default value
			_isValidContacto = value;
		}
	}

	// CorreoRecep Element
	public java.lang.String getCorreoRecep() throws LtException 
	{
		if (!_isValidCorreoRecep)
			throw new LtInvalidStateException("The Property CorreoRecep is not valid. Set CorreoRecepValid = true");

		return _correoRecep;
	}

	public void setCorreoRecep(java.lang.String value) throws LtException
	{
		value = WhitespaceUtils.preserve(value);
		
// Entry 4 is CorreoRecep; its table entry has no pattern, so only the other restrictions listed
// there apply.
_elementInfo[4].checkRestriction(value);
		_isValidCorreoRecep = true;
		_correoRecep = value;
	}
	public boolean isValidCorreoRecep()
	{
		return _isValidCorreoRecep;
	}
	
	public void setValidCorreoRecep(boolean value) throws LtException
	{
		if(value != _isValidCorreoRecep)
		{
			// it is changing state
			this.setCorreoRecep(""); // this sets the field as valid, and sets the default value
			_isValidCorreoRecep = value;
		}
	}

	// TelefonoRecep Element
	public java.lang.String getTelefonoRecep() throws LtException 
	{
		if (!_isValidTelefonoRecep)
			throw new LtInvalidStateException("The Property TelefonoRecep is not valid. Set TelefonoRecepValid = true");

		return _telefonoRecep;
	}

	public void setTelefonoRecep(java.lang.String value) throws LtException
	{
		value = WhitespaceUtils.preserve(value);
		
// Entry 5 is TelefonoRecep.
_elementInfo[5].checkRestriction(value);
		_isValidTelefonoRecep = true;
		_telefonoRecep = value;
	}
	public boolean isValidTelefonoRecep()
	{
		return _isValidTelefonoRecep;
	}
	
	public void setValidTelefonoRecep(boolean value) throws LtException
	{
		if(value != _isValidTelefonoRecep)
		{
			// it is changing state
			this.setTelefonoRecep(""); // this sets the field as valid, and sets the default value
			_isValidTelefonoRecep = value;
		}
	}

	// DirRecep Element
	public java.lang.String getDirRecep() throws LtException 
	{
		if (!_isValidDirRecep)
			throw new LtInvalidStateException("The Property DirRecep is not valid. Set DirRecepValid = true");

		return _dirRecep;
	}

	public void setDirRecep(java.lang.String value) throws LtException
	{
		value = WhitespaceUtils.preserve(value);
		
// Entry 6 is DirRecep.
_elementInfo[6].checkRestriction(value);
		_isValidDirRecep = true;
		_dirRecep = value;
	}
	public boolean isValidDirRecep()
	{
		return _isValidDirRecep;
	}
	
	public void setValidDirRecep(boolean value) throws LtException
	{
		if(value != _isValidDirRecep)
		{
			// it is changing state
			this.setDirRecep(""); // this sets the field as valid, and sets the default value
			_isValidDirRecep = value;
		}
	}

	// CmnaRecep Element
	public java.lang.String getCmnaRecep() throws LtException 
	{
		if (!_isValidCmnaRecep)
			throw new LtInvalidStateException("The Property CmnaRecep is not valid. Set CmnaRecepValid = true");

		return _cmnaRecep;
	}

	public void setCmnaRecep(java.lang.String value) throws LtException
	{
		value = WhitespaceUtils.preserve(value);
		
// Entry 7 is CmnaRecep.
_elementInfo[7].checkRestriction(value);
		_isValidCmnaRecep = true;
		_cmnaRecep = value;
	}
	public boolean isValidCmnaRecep()
	{
		return _isValidCmnaRecep;
	}
	
	public void setValidCmnaRecep(boolean value) throws LtException
	{
		if(value != _isValidCmnaRecep)
		{
			// it is changing state
			this.setCmnaRecep(""); // this sets the field as valid, and sets the default value
			_isValidCmnaRecep = value;
		}
	}

	// CiudadRecep Element
	public java.lang.String getCiudadRecep() throws LtException 
	{
		if (!_isValidCiudadRecep)
			throw new LtInvalidStateException("The Property CiudadRecep is not valid. Set CiudadRecepValid = true");

		return _ciudadRecep;
	}

	public void setCiudadRecep(java.lang.String value) throws LtException
	{
		value = WhitespaceUtils.preserve(value);
		
// Entry 8 is CiudadRecep.
_elementInfo[8].checkRestriction(value);
		_isValidCiudadRecep = true;
		_ciudadRecep = value;
	}
	public boolean isValidCiudadRecep()
	{
		return _isValidCiudadRecep;
	}
	
	public void setValidCiudadRecep(boolean value) throws LtException
	{
		if(value != _isValidCiudadRecep)
		{
			// it is changing state
			this.setCiudadRecep(""); // this sets the field as valid, and sets the default value
			_isValidCiudadRecep = value;
		}
	}

	// DirPostal Element
	public java.lang.String getDirPostal() throws LtException 
	{
		if (!_isValidDirPostal)
			throw new LtInvalidStateException("The Property DirPostal is not valid. Set DirPostalValid = true");

		return _dirPostal;
	}

	public void setDirPostal(java.lang.String value) throws LtException
	{
		value = WhitespaceUtils.preserve(value);
		
// Entry 9 is DirPostal, the first of the three postal values that follow the receiver's own
// address fields in the table.
_elementInfo[9].checkRestriction(value);
		_isValidDirPostal = true;
		_dirPostal = value;
	}
	public boolean isValidDirPostal()
	{
		return _isValidDirPostal;
	}
	
	public void setValidDirPostal(boolean value) throws LtException
	{
		if(value != _isValidDirPostal)
		{
			// it is changing state
			this.setDirPostal(""); // this sets the field as valid, and sets the default value
			_isValidDirPostal = value;
		}
	}

	// CmnaPostal Element
	public java.lang.String getCmnaPostal() throws LtException 
	{
		if (!_isValidCmnaPostal)
			throw new LtInvalidStateException("The Property CmnaPostal is not valid. Set CmnaPostalValid = true");

		return _cmnaPostal;
	}

	public void setCmnaPostal(java.lang.String value) throws LtException
	{
		value = WhitespaceUtils.preserve(value);
		
// Entry 10 is CmnaPostal.
_elementInfo[10].checkRestriction(value);
		_isValidCmnaPostal = true;
		_cmnaPostal = value;
	}
	public boolean isValidCmnaPostal()
	{
		return _isValidCmnaPostal;
	}
	
	public void setValidCmnaPostal(boolean value) throws LtException
	{
		if(value != _isValidCmnaPostal)
		{
			// it is changing state
			this.setCmnaPostal(""); // this sets the field as valid, and sets the default value
			_isValidCmnaPostal = value;
		}
	}

	// CiudadPostal Element
	public java.lang.String getCiudadPostal() throws LtException 
	{
		if (!_isValidCiudadPostal)
			throw new LtInvalidStateException("The Property CiudadPostal is not valid. Set CiudadPostalValid = true");

		return _ciudadPostal;
	}

	public void setCiudadPostal(java.lang.String value) throws LtException
	{
		value = WhitespaceUtils.preserve(value);
		
// Entry 11 is CiudadPostal, the last entry of the table; a new element added after it would need
// index 12 here and in the table.
_elementInfo[11].checkRestriction(value);
		_isValidCiudadPostal = true;
		_ciudadPostal = value;
	}
	public boolean isValidCiudadPostal()
	{
		return _isValidCiudadPostal;
	}
	
	public void setValidCiudadPostal(boolean value) throws LtException
	{
		if(value != _isValidCiudadPostal)
		{
			// it is changing state
			this.setCiudadPostal(""); // this sets the field as valid, and sets the default value
			// As with every other optional value, the flag takes the requested state only after ""
			// has passed the check.
			_isValidCiudadPostal = value;
		}
	}

	// end - properties	

	// NamespaceInformation
	public String getNamespace()
	{
		// Returns the same URI as getTargetNamespace.
		return "http://www.sii.cl/SiiDte";
	}
	
	
	// GetBase
	public XmlObjectBase getBase()
	{
		// This object is its own base, with no wrapped object behind it.
		return this;
	}

	/**
	 * Does nothing with any event, so no field here changes in response to messages from other
	 * objects.
	 */
	protected void onEvent
	(
		XmlObjectBase msgSource
		,int msgType
		,Object data
	) 
		throws LtInvalidStateException
	{
	}

	// member variables that hold the class information	
    private static ParentElementInfo _parentElementInfo = null;
    /**
     * Shared by every instance and built once on first use; each setter reads it by a fixed index.
     */
    private static volatile ElementInfo[] _elementInfo = null;
    /**
     * Stays an empty array, since no attributes are declared for this element.
     */
    private static AttributeInfo[] _attributeInfo = null;

	// methods that the serializing code calls to get the class information	
	protected ParentElementInfo getClassInfo() throws Exception
	{
		// Built lazily on the first call and then reused by all instances; it describes a sequence
		// group for the element Receptor in the SiiDte namespace.
		if (_parentElementInfo == null)
		{
			_parentElementInfo = new ParentElementInfo
			(
				XmlElementGroupType.Sequence
				,XmlElementType.Element
				,"Receptor"
				,"http://www.sii.cl/SiiDte"
				,true
				,false
				,null
				,null
				,ConversionType.type_None
				,null
				,false
			);
		}	
	
		return _parentElementInfo;
	}
	
	protected ElementInfo[] getClassElementInfo() throws Exception
	{
		// Built once; the order of the twelve entries fixes the indexes 0 to 11 that the setters
		// pass to checkRestriction, so moving or inserting an entry shifts every setter's check.
		if (_elementInfo == null)
		{
			// Only the mandatory RUTRecep entry carries a pattern: digits, a hyphen, then one
			// digit or K, as in 12345678-K. Each optional entry also names its isValid method.
			// Every getter, setter and flag method is looked up by class and method name given as
			// strings, so renaming any of them needs the matching string changed.
			_elementInfo = new ElementInfo[] {
	new ElementInfoSeqPrimMnd("RUTRecep", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.Receptor", "getRUTRecep"), findSetterMethod("MiveTro.SiiDte.Receptor", "setRUTRecep", "java.lang.String"), null, null, ConversionType.type_String,null,WhitespaceRule.Preserve, new PrimitiveRestrictions("[0-9]+-([0-9]|K)","3","10","","","","","-1")),
	new ElementInfoSeqPrimOpt("CdgIntRecep", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.Receptor", "getCdgIntRecep"), findSetterMethod("MiveTro.SiiDte.Receptor", "setCdgIntRecep", "java.lang.String"), findGetterMethod("MiveTro.SiiDte.Receptor", "isValidCdgIntRecep"), null, null, ConversionType.type_String,null,WhitespaceRule.Preserve, new PrimitiveRestrictions("","-1","20","","","","","-1")),
	new ElementInfoSeqPrimOpt("RznSocRecep", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.Receptor", "getRznSocRecep"), findSetterMethod("MiveTro.SiiDte.Receptor", "setRznSocRecep", "java.lang.String"), findGetterMethod("MiveTro.SiiDte.Receptor", "isValidRznSocRecep"), null, null, ConversionType.type_String,null,WhitespaceRule.Preserve, new PrimitiveRestrictions("","-1","100","","","","","-1")),
	new ElementInfoSeqPrimOpt("Contacto", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.Receptor", "getContacto"), findSetterMethod("MiveTro.SiiDte.Receptor", "setContacto", "java.lang.String"), findGetterMethod("MiveTro.SiiDte.Receptor", "isValidContacto"), null, null, ConversionType.type_String,null,WhitespaceRule.Preserve, new PrimitiveRestrictions("","-1","80","","","","","-1")),
	new ElementInfoSeqPrimOpt("CorreoRecep", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.Receptor", "getCorreoRecep"), findSetterMethod("MiveTro.SiiDte.Receptor", "setCorreoRecep", "java.lang.String"), findGetterMethod("MiveTro.SiiDte.Receptor", "isValidCorreoRecep"), null, null, ConversionType.type_String,null,WhitespaceRule.Preserve, new PrimitiveRestrictions("","-1","80","","","","","-1")),
	new ElementInfoSeqPrimOpt("TelefonoRecep", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.Receptor", "getTelefonoRecep"), findSetterMethod("MiveTro.SiiDte.Receptor", "setTelefonoRecep", "java.lang.String"), findGetterMethod("MiveTro.SiiDte.Receptor", "isValidTelefonoRecep"), null, null, ConversionType.type_String,null,WhitespaceRule.Preserve, new PrimitiveRestrictions("","-1","20","","","","","-1")),
	new ElementInfoSeqPrimOpt("DirRecep", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.Receptor", "getDirRecep"), findSetterMethod("MiveTro.SiiDte.Receptor", "setDirRecep", "java.lang.String"), findGetterMethod("MiveTro.SiiDte.Receptor", "isValidDirRecep"), null, null, ConversionType.type_String,null,WhitespaceRule.Preserve, new PrimitiveRestrictions("","-1","70","","","","","-1")),
	new ElementInfoSeqPrimOpt("CmnaRecep", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.Receptor", "getCmnaRecep"), findSetterMethod("MiveTro.SiiDte.Receptor", "setCmnaRecep", "java.lang.String"), findGetterMethod("MiveTro.SiiDte.Receptor", "isValidCmnaRecep"), null, null, ConversionType.type_String,null,WhitespaceRule.Preserve, new PrimitiveRestrictions("","-1","20","","","","","-1")),
	new ElementInfoSeqPrimOpt("CiudadRecep", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.Receptor", "getCiudadRecep"), findSetterMethod("MiveTro.SiiDte.Receptor", "setCiudadRecep", "java.lang.String"), findGetterMethod("MiveTro.SiiDte.Receptor", "isValidCiudadRecep"), null, null, ConversionType.type_String,null,WhitespaceRule.Preserve, new PrimitiveRestrictions("","-1","20","","","","","-1")),
	new ElementInfoSeqPrimOpt("DirPostal", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.Receptor", "getDirPostal"), findSetterMethod("MiveTro.SiiDte.Receptor", "setDirPostal", "java.lang.String"), findGetterMethod("MiveTro.SiiDte.Receptor", "isValidDirPostal"), null, null, ConversionType.type_String,null,WhitespaceRule.Preserve, new PrimitiveRestrictions("","-1","70","","","","","-1")),
	new ElementInfoSeqPrimOpt("CmnaPostal", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.Receptor", "getCmnaPostal"), findSetterMethod("MiveTro.SiiDte.Receptor", "setCmnaPostal", "java.lang.String"), findGetterMethod("MiveTro.SiiDte.Receptor", "isValidCmnaPostal"), null, null, ConversionType.type_String,null,WhitespaceRule.Preserve, new PrimitiveRestrictions("","-1","20","","","","","-1")),
	new ElementInfoSeqPrimOpt("CiudadPostal", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.Receptor", "getCiudadPostal"), findSetterMethod("MiveTro.SiiDte.Receptor", "setCiudadPostal", "java.lang.String"), findGetterMethod("MiveTro.SiiDte.Receptor", "isValidCiudadPostal"), null, null, ConversionType.type_String,null,WhitespaceRule.Preserve, new PrimitiveRestrictions("","-1","20","","","","","-1")),
	            }; 
		}
		
		return _elementInfo;
	}
	
	protected AttributeInfo[] getClassAttributeInfo() throws Exception
	{
		// No attributes are declared, so the table is empty but never null after the first call.
		if (_attributeInfo == null)
		{
			_attributeInfo = new AttributeInfo[] {
	 		};
		}
		
		return _attributeInfo;
	}
	


}
