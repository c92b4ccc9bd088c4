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
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

public class Receptor extends XmlGeneratedClass
{
	/**
	 * Mandatory text value; it has no validity flag, so its getter always returns the stored
	 * string, which starts as the empty string.
	 */
	protected String _rUTRecep;

	/**
	 * Each optional value is a flag and string pair: the flag says whether the value is set, and
	 * the string is only readable through its getter while the flag is true.
	 */
	protected boolean _isValidCdgIntRecep;
	protected String _cdgIntRecep;

	protected String _rznSocRecep;

	/**
	 * Optional child element; null means it is absent, and there is no separate flag for it.
	 */
	protected Extranjero _extranjero;

	protected boolean _isValidGiroRecep;
	protected String _giroRecep;

	protected boolean _isValidContacto;
	protected String _contacto;

	protected boolean _isValidCorreoRecep;
	protected String _correoRecep;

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
	 * Uses the default element name and runs init, which also builds the shared metadata table
	 * that every setter needs.
	 */
	public Receptor()
	{
		setElementName("Receptor");
		init();
	}

	/**
	 * Same as the default constructor but with a caller-chosen element name, so the same fields
	 * can be written under another tag.
	 */
	public Receptor(String elementName)
	{
		setElementName(elementName);
		init();
	}

	/**
	 * Resets every field to its empty state and makes sure the static metadata exists; both the
	 * constructors and clone depend on this reset.
	 */
	protected void init()
	{
		try
		{
			// Writes 0 to a static field shared with the Registration class on every construction.
			Registration.iRegistrationIndicator = 0;

			_rUTRecep = "";
			_isValidCdgIntRecep = false;
			_cdgIntRecep = "";
			_rznSocRecep = "";
			_extranjero = null;
			_isValidGiroRecep = false;
			_giroRecep = "";
			_isValidContacto = false;
			_contacto = "";
			_isValidCorreoRecep = false;
			_correoRecep = "";
			_isValidDirRecep = false;
			_dirRecep = "";
			_isValidCmnaRecep = false;
			_cmnaRecep = "";
			_isValidCiudadRecep = false;
			_ciudadRecep = "";
			_isValidDirPostal = false;
			_dirPostal = "";
			_isValidCmnaPostal = false;
			_cmnaPostal = "";
			_isValidCiudadPostal = false;
			_ciudadPostal = "";

			// These calls fill the static metadata tables if they are still null; without them
			// _elementInfo could be null when a setter indexes it.
			getClassAttributeInfo();
			getClassElementInfo();
				
		}
		catch(LtException ex)
		{
			ex.printStackTrace(); 
			throw new java.lang.InternalError();
		}
		catch(Exception ex)
		{
		    ex.printStackTrace(); 
			throw new java.lang.InternalError();
		}
	}


	/**
	 * Copies this object by taking a shallow copy from the superclass, resetting it with init, and
	 * then copying each field back in.
	 */
	public Object clone() throws CloneNotSupportedException
	{

		try
		{
			Receptor newObject = (Receptor)super.clone();
			// init sets every optional string back to the empty string, so an unset value in the
			// source never leaks into the copy.
			newObject.init();

			newObject._rUTRecep = _rUTRecep;
			// Only a set value is copied; the flag is copied right after. For example, with
			// _isValidCdgIntRecep false and _cdgIntRecep holding old text, the copy gets "" and
			// false.
			if(_isValidCdgIntRecep) newObject._cdgIntRecep = _cdgIntRecep;
			newObject._isValidCdgIntRecep = _isValidCdgIntRecep;
			newObject._rznSocRecep = _rznSocRecep;
			// The child is cloned rather than shared, so later changes to one object's Extranjero
			// do not show up in the other.
			newObject._extranjero = null;
			if(_extranjero != null) newObject._extranjero = (Extranjero)_extranjero.clone();
			if(_isValidGiroRecep) newObject._giroRecep = _giroRecep;
			newObject._isValidGiroRecep = _isValidGiroRecep;
			if(_isValidContacto) newObject._contacto = _contacto;
			newObject._isValidContacto = _isValidContacto;
			if(_isValidCorreoRecep) newObject._correoRecep = _correoRecep;
			newObject._isValidCorreoRecep = _isValidCorreoRecep;
			if(_isValidDirRecep) newObject._dirRecep = _dirRecep;
			newObject._isValidDirRecep = _isValidDirRecep;
			if(_isValidCmnaRecep) newObject._cmnaRecep = _cmnaRecep;
			newObject._isValidCmnaRecep = _isValidCmnaRecep;
			if(_isValidCiudadRecep) newObject._ciudadRecep = _ciudadRecep;
			newObject._isValidCiudadRecep = _isValidCiudadRecep;
			if(_isValidDirPostal) newObject._dirPostal = _dirPostal;
			newObject._isValidDirPostal = _isValidDirPostal;
			if(_isValidCmnaPostal) newObject._cmnaPostal = _cmnaPostal;
			newObject._isValidCmnaPostal = _isValidCmnaPostal;
			if(_isValidCiudadPostal) newObject._ciudadPostal = _ciudadPostal;
			newObject._isValidCiudadPostal = _isValidCiudadPostal;

      		return newObject;
		}
		catch(CloneNotSupportedException cnsEx)
		{
			cnsEx.printStackTrace();
			throw new java.lang.InternalError();
		}
	}


	/**
	 * Returns the same namespace string as getNamespace and the metadata entries.
	 */
	public String getTargetNamespace()
	{
		return "http://www.sii.cl/SiiDte";
	}

	public String getRUTRecep()
		throws LtException
	{
		return _rUTRecep;
	}

	/**
	 * Passes the value through whitespace preservation and then the restriction of entry 0, whose
	 * pattern is digits, a hyphen, and then one digit or K. If the check throws, the old value
	 * stays in place.
	 */
	public void setRUTRecep(String value)
		throws LtException
	{

		value = WhitespaceUtils.preserve(value);
		_elementInfo[0].checkRestriction(value);
			
		_rUTRecep = value;
	}
	/**
	 * Throws LtInvalidStateException while the flag is false instead of returning the placeholder
	 * empty string.
	 */
	public String getCdgIntRecep()
		throws LtException
	{
		if(!_isValidCdgIntRecep)
			throw new LtInvalidStateException("The Property CdgIntRecep is not valid. Set CdgIntRecepValid = true");

		return _cdgIntRecep;
	}

	/**
	 * Checks the value against entry 1 and then marks it set; a call with "" still makes the value
	 * count as present.
	 */
	public void setCdgIntRecep(String value)
		throws LtException
	{

		value = WhitespaceUtils.preserve(value);
		_elementInfo[1].checkRestriction(value);
			
		_isValidCdgIntRecep = true;
		_cdgIntRecep = value;
	}

	public boolean isValidCdgIntRecep()
	{
		return _isValidCdgIntRecep;
	}


	/**
	 * Does nothing when the flag already matches. Otherwise it stores "" through the setter, which
	 * passes "" through the same restriction check, and then applies the requested flag. Turning
	 * the flag on gives an empty value, and turning it off also clears the text.
	 */
	public void setValidCdgIntRecep(boolean isValid)
		throws LtException
	{

		if(isValid != _isValidCdgIntRecep)
		{
			setCdgIntRecep("");
			_isValidCdgIntRecep = isValid;
		}
	}



	public String getRznSocRecep()
		throws LtException
	{
		return _rznSocRecep;
	}

	/**
	 * Mandatory like RUTRecep, checked against entry 2, which uses no pattern and the number 100
	 * in its restriction.
	 */
	public void setRznSocRecep(String value)
		throws LtException
	{

		value = WhitespaceUtils.preserve(value);
		_elementInfo[2].checkRestriction(value);
			
		_rznSocRecep = value;
	}
	public Extranjero getExtranjero()
	{
		return _extranjero;
	}

	/**
	 * Null clears the child. Otherwise the child's base element is renamed to Extranjero before
	 * the reference is stored, so the stored object is always written under that tag whatever name
	 * it had before.
	 */
	public void setExtranjero(Extranjero value)
		throws LtException
	{
		if(value == null) 
		{
			_extranjero = null;
		}
		else
		{
			setElementName(value.getBase(), "Extranjero");

			// The caller's object is stored as is, so changes the caller makes to it afterwards
			// also apply here.
			_extranjero = value;
		}
	}
	public String getGiroRecep()
		throws LtException
	{
		if(!_isValidGiroRecep)
			throw new LtInvalidStateException("The Property GiroRecep is not valid. Set GiroRecepValid = true");

		return _giroRecep;
	}

	/**
	 * Uses entry 4, not 3, because slot 3 of the metadata table belongs to the Extranjero child.
	 * Each later setter is likewise one index past its position among the text values.
	 */
	public void setGiroRecep(String value)
		throws LtException
	{

		value = WhitespaceUtils.preserve(value);
		_elementInfo[4].checkRestriction(value);
			
		_isValidGiroRecep = true;
		_giroRecep = value;
	}

	public boolean isValidGiroRecep()
	{
		return _isValidGiroRecep;
	}


	/**
	 * Same pattern as setValidCdgIntRecep: a change of flag first stores "" through setGiroRecep,
	 * and the flag then takes the requested value.
	 */
	public void setValidGiroRecep(boolean isValid)
		throws LtException
	{

		if(isValid != _isValidGiroRecep)
		{
			setGiroRecep("");
			_isValidGiroRecep = isValid;
		}
	}



	public String getContacto()
		throws LtException
	{
		if(!_isValidContacto)
			throw new LtInvalidStateException("The Property Contacto is not valid. Set ContactoValid = true");

		return _contacto;
	}

	/**
	 * Checked against entry 5, and the flag is set only after the check passes.
	 */
	public void setContacto(String value)
		throws LtException
	{

		value = WhitespaceUtils.preserve(value);
		_elementInfo[5].checkRestriction(value);
			
		_isValidContacto = true;
		_contacto = value;
	}

	public boolean isValidContacto()
	{
		return _isValidContacto;
	}


	public void setValidContacto(boolean isValid)
		throws LtException
	{

		if(isValid != _isValidContacto)
		{
			setContacto("");
			_isValidContacto = isValid;
		}
	}



	public String getCorreoRecep()
		throws LtException
	{
		if(!_isValidCorreoRecep)
			throw new LtInvalidStateException("The Property CorreoRecep is not valid. Set CorreoRecepValid = true");

		return _correoRecep;
	}

	/**
	 * Checked against entry 6; a value that fails leaves both the old text and the old flag
	 * unchanged.
	 */
	public void setCorreoRecep(String value)
		throws LtException
	{

		value = WhitespaceUtils.preserve(value);
		_elementInfo[6].checkRestriction(value);
			
		_isValidCorreoRecep = true;
		_correoRecep = value;
	}

	public boolean isValidCorreoRecep()
	{
		return _isValidCorreoRecep;
	}


	public void setValidCorreoRecep(boolean isValid)
		throws LtException
	{

		if(isValid != _isValidCorreoRecep)
		{
			setCorreoRecep("");
			_isValidCorreoRecep = isValid;
		}
	}



	public String getDirRecep()
		throws LtException
	{
		if(!_isValidDirRecep)
			throw new LtInvalidStateException("The Property DirRecep is not valid. Set DirRecepValid = true");

		return _dirRecep;
	}

	/**
	 * Checked against entry 7 before the value and flag are stored.
	 */
	public void setDirRecep(String value)
		throws LtException
	{

		value = WhitespaceUtils.preserve(value);
		_elementInfo[7].checkRestriction(value);
			
		_isValidDirRecep = true;
		_dirRecep = value;
	}

	public boolean isValidDirRecep()
	{
		return _isValidDirRecep;
	}


	public void setValidDirRecep(boolean isValid)
		throws LtException
	{

		if(isValid != _isValidDirRecep)
		{
			setDirRecep("");
			_isValidDirRecep = isValid;
		}
	}



	public String getCmnaRecep()
		throws LtException
	{
		if(!_isValidCmnaRecep)
			throw new LtInvalidStateException("The Property CmnaRecep is not valid. Set CmnaRecepValid = true");

		return _cmnaRecep;
	}

	/**
	 * Checked against entry 8, which uses the number 20 in its restriction, the same as the other
	 * comuna and ciudad entries.
	 */
	public void setCmnaRecep(String value)
		throws LtException
	{

		value = WhitespaceUtils.preserve(value);
		_elementInfo[8].checkRestriction(value);
			
		_isValidCmnaRecep = true;
		_cmnaRecep = value;
	}

	public boolean isValidCmnaRecep()
	{
		return _isValidCmnaRecep;
	}


	public void setValidCmnaRecep(boolean isValid)
		throws LtException
	{

		if(isValid != _isValidCmnaRecep)
		{
			setCmnaRecep("");
			_isValidCmnaRecep = isValid;
		}
	}



	public String getCiudadRecep()
		throws LtException
	{
		if(!_isValidCiudadRecep)
			throw new LtInvalidStateException("The Property CiudadRecep is not valid. Set CiudadRecepValid = true");

		return _ciudadRecep;
	}

	/**
	 * Checked against entry 9 before storing.
	 */
	public void setCiudadRecep(String value)
		throws LtException
	{

		value = WhitespaceUtils.preserve(value);
		_elementInfo[9].checkRestriction(value);
			
		_isValidCiudadRecep = true;
		_ciudadRecep = value;
	}

	public boolean isValidCiudadRecep()
	{
		return _isValidCiudadRecep;
	}


	public void setValidCiudadRecep(boolean isValid)
		throws LtException
	{

		if(isValid != _isValidCiudadRecep)
		{
			setCiudadRecep("");
			_isValidCiudadRecep = isValid;
		}
	}



	public String getDirPostal()
		throws LtException
	{
		if(!_isValidDirPostal)
			throw new LtInvalidStateException("The Property DirPostal is not valid. Set DirPostalValid = true");

		return _dirPostal;
	}

	/**
	 * Checked against entry 10, built with the same restriction numbers as entry 7.
	 */
	public void setDirPostal(String value)
		throws LtException
	{

		value = WhitespaceUtils.preserve(value);
		_elementInfo[10].checkRestriction(value);
			
		_isValidDirPostal = true;
		_dirPostal = value;
	}

	public boolean isValidDirPostal()
	{
		return _isValidDirPostal;
	}


	public void setValidDirPostal(boolean isValid)
		throws LtException
	{

		if(isValid != _isValidDirPostal)
		{
			setDirPostal("");
			_isValidDirPostal = isValid;
		}
	}



	public String getCmnaPostal()
		throws LtException
	{
		if(!_isValidCmnaPostal)
			throw new LtInvalidStateException("The Property CmnaPostal is not valid. Set CmnaPostalValid = true");

		return _cmnaPostal;
	}

	/**
	 * Checked against entry 11 before storing.
	 */
	public void setCmnaPostal(String value)
		throws LtException
	{

		value = WhitespaceUtils.preserve(value);
		_elementInfo[11].checkRestriction(value);
			
		_isValidCmnaPostal = true;
		_cmnaPostal = value;
	}

	public boolean isValidCmnaPostal()
	{
		return _isValidCmnaPostal;
	}


	public void setValidCmnaPostal(boolean isValid)
		throws LtException
	{

		if(isValid != _isValidCmnaPostal)
		{
			setCmnaPostal("");
			_isValidCmnaPostal = isValid;
		}
	}



	public String getCiudadPostal()
		throws LtException
	{
		if(!_isValidCiudadPostal)
			throw new LtInvalidStateException("The Property CiudadPostal is not valid. Set CiudadPostalValid = true");

		return _ciudadPostal;
	}

	/**
	 * Checked against entry 12, the last slot of the thirteen-entry table.
	 */
	public void setCiudadPostal(String value)
		throws LtException
	{

		value = WhitespaceUtils.preserve(value);
		_elementInfo[12].checkRestriction(value);
			
		_isValidCiudadPostal = true;
		_ciudadPostal = value;
	}

	public boolean isValidCiudadPostal()
	{
		return _isValidCiudadPostal;
	}


	/**
	 * Same toggle rule as the other setValid methods; asking for the flag it already has leaves
	 * the current text untouched.
	 */
	public void setValidCiudadPostal(boolean isValid)
		throws LtException
	{

		if(isValid != _isValidCiudadPostal)
		{
			setCiudadPostal("");
			_isValidCiudadPostal = isValid;
		}
	}



	public String getNamespace()
	{
		return "http://www.sii.cl/SiiDte";
	}
	/**
	 * Returns this object itself, which is what setExtranjero passes on when a Receptor is nested
	 * in another element.
	 */
	public XmlObjectBase getBase()
	{
		return this;

	}

			
    // override the onEvent method to receive event notifications
    protected void onEvent(XmlObjectBase msgSource, int msgID, Object pData)
    	throws LtInvalidStateException
    {
    	
    }

	/**
	 * These tables are static, so one copy is built and shared by all Receptor instances.
	 */
	private static ParentElementInfo _parentElementInfo = null;
	private static volatile ElementInfo[] _elementInfo = null;
	private static AttributeInfo[] _attributeInfo = null;



	/**
	 * Builds the descriptor for the element itself on first use: a sequence-type element named
	 * Receptor in the SiiDte namespace.
	 */
	protected ParentElementInfo getClassInfo() throws Exception
	{
		if(_parentElementInfo == null)
			_parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "Receptor", "http://www.sii.cl/SiiDte", true, false, null, null, ConversionType.type_None, null, false);
			
		return _parentElementInfo;
	}

	/**
	 * Works on a local reference and fills only the empty slots, so repeated calls reuse existing
	 * entries. Assigning the finished array to the volatile field last means readers of that field
	 * see the filled table.
	 */
	protected ElementInfo[] getClassElementInfo() throws Exception
	{
		ElementInfo[] elementInfo = _elementInfo;
		if(elementInfo == null)
			elementInfo = new ElementInfo[13];
		
		// Getter and setter are found by class and method name strings, so renaming any accessor
		// without also changing its string here breaks this lookup.
		if(elementInfo[0] == null)
			elementInfo[0] = new ElementInfoSeqPrimMnd("RUTRecep", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Receptor", "getRUTRecep"), findSetterMethod("TelraNia.SiiDte.Receptor", "setRUTRecep", "java.lang.String"), null, null, com.daltenex.ltxmllib12.ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("[0-9]+-([0-9]|K)", "3", "10", "", "", "", "", "-1"));

		// Optional entries take the isValid method as an extra getter next to the value accessors,
		// while the mandatory entries at 0 and 2 pass null in that place.
		if(elementInfo[1] == null)
			elementInfo[1] = new ElementInfoSeqPrimOpt("CdgIntRecep", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Receptor", "getCdgIntRecep"), findSetterMethod("TelraNia.SiiDte.Receptor", "setCdgIntRecep", "java.lang.String"), findGetterMethod("TelraNia.SiiDte.Receptor", "isValidCdgIntRecep"), null, null, com.daltenex.ltxmllib12.ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1", "20", "", "", "", "", "-1"));

		if(elementInfo[2] == null)
			elementInfo[2] = new ElementInfoSeqPrimMnd("RznSocRecep", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Receptor", "getRznSocRecep"), findSetterMethod("TelraNia.SiiDte.Receptor", "setRznSocRecep", "java.lang.String"), null, null, com.daltenex.ltxmllib12.ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1", "100", "", "", "", "", "-1"));

		// The child entry names the Extranjero class so the library can create that type;
		// Class.forName throws if the class cannot be loaded, and init turns that into an
		// InternalError.
		if(elementInfo[3] == null)
			elementInfo[3] = new ElementInfoSeqClsOpt("Extranjero", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Receptor", "getExtranjero"), findSetterMethod("TelraNia.SiiDte.Receptor", "setExtranjero", "TelraNia.SiiDte.Extranjero"), com.daltenex.ltxmllib12.XmlElementType.Element, Class.forName("TelraNia.SiiDte.Extranjero"));

		if(elementInfo[4] == null)
			elementInfo[4] = new ElementInfoSeqPrimOpt("GiroRecep", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Receptor", "getGiroRecep"), findSetterMethod("TelraNia.SiiDte.Receptor", "setGiroRecep", "java.lang.String"), findGetterMethod("TelraNia.SiiDte.Receptor", "isValidGiroRecep"), null, null, com.daltenex.ltxmllib12.ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1", "40", "", "", "", "", "-1"));

		if(elementInfo[5] == null)
			elementInfo[5] = new ElementInfoSeqPrimOpt("Contacto", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Receptor", "getContacto"), findSetterMethod("TelraNia.SiiDte.Receptor", "setContacto", "java.lang.String"), findGetterMethod("TelraNia.SiiDte.Receptor", "isValidContacto"), null, null, com.daltenex.ltxmllib12.ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1", "80", "", "", "", "", "-1"));

		if(elementInfo[6] == null)
			elementInfo[6] = new ElementInfoSeqPrimOpt("CorreoRecep", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Receptor", "getCorreoRecep"), findSetterMethod("TelraNia.SiiDte.Receptor", "setCorreoRecep", "java.lang.String"), findGetterMethod("TelraNia.SiiDte.Receptor", "isValidCorreoRecep"), null, null, com.daltenex.ltxmllib12.ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1", "80", "", "", "", "", "-1"));

		if(elementInfo[7] == null)
			elementInfo[7] = new ElementInfoSeqPrimOpt("DirRecep", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Receptor", "getDirRecep"), findSetterMethod("TelraNia.SiiDte.Receptor", "setDirRecep", "java.lang.String"), findGetterMethod("TelraNia.SiiDte.Receptor", "isValidDirRecep"), null, null, com.daltenex.ltxmllib12.ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1", "70", "", "", "", "", "-1"));

		if(elementInfo[8] == null)
			elementInfo[8] = new ElementInfoSeqPrimOpt("CmnaRecep", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Receptor", "getCmnaRecep"), findSetterMethod("TelraNia.SiiDte.Receptor", "setCmnaRecep", "java.lang.String"), findGetterMethod("TelraNia.SiiDte.Receptor", "isValidCmnaRecep"), null, null, com.daltenex.ltxmllib12.ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1", "20", "", "", "", "", "-1"));

		if(elementInfo[9] == null)
			elementInfo[9] = new ElementInfoSeqPrimOpt("CiudadRecep", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Receptor", "getCiudadRecep"), findSetterMethod("TelraNia.SiiDte.Receptor", "setCiudadRecep", "java.lang.String"), findGetterMethod("TelraNia.SiiDte.Receptor", "isValidCiudadRecep"), null, null, com.daltenex.ltxmllib12.ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1", "20", "", "", "", "", "-1"));

		if(elementInfo[10] == null)
			elementInfo[10] = new ElementInfoSeqPrimOpt("DirPostal", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Receptor", "getDirPostal"), findSetterMethod("TelraNia.SiiDte.Receptor", "setDirPostal", "java.lang.String"), findGetterMethod("TelraNia.SiiDte.Receptor", "isValidDirPostal"), null, null, com.daltenex.ltxmllib12.ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1", "70", "", "", "", "", "-1"));

		if(elementInfo[11] == null)
			elementInfo[11] = new ElementInfoSeqPrimOpt("CmnaPostal", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Receptor", "getCmnaPostal"), findSetterMethod("TelraNia.SiiDte.Receptor", "setCmnaPostal", "java.lang.String"), findGetterMethod("TelraNia.SiiDte.Receptor", "isValidCmnaPostal"), null, null, com.daltenex.ltxmllib12.ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1", "20", "", "", "", "", "-1"));

		if(elementInfo[12] == null)
			elementInfo[12] = new ElementInfoSeqPrimOpt("CiudadPostal", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Receptor", "getCiudadPostal"), findSetterMethod("TelraNia.SiiDte.Receptor", "setCiudadPostal", "java.lang.String"), findGetterMethod("TelraNia.SiiDte.Receptor", "isValidCiudadPostal"), null, null, com.daltenex.ltxmllib12.ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1", "20", "", "", "", "", "-1"));

		_elementInfo = elementInfo;
		return _elementInfo;
	}

	/**
	 * Receptor carries no XML attributes, so this returns an empty array, which is created once
	 * and then shared.
	 */
	protected AttributeInfo[] getClassAttributeInfo() throws Exception
	{
			
		if(_attributeInfo == null)
			_attributeInfo = new AttributeInfo[0];

		return _attributeInfo;
	}

}
