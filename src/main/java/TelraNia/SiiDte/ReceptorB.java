/*
 * Holds one element of the SiiDte namespace as a Java object: two mandatory strings, one optional
 * nested ExtranjeroA element and ten optional strings, each optional string paired with a boolean
 * flag that says whether it is present. Every string setter checks its value against a static
 * table of ElementInfo entries, built once per class by getClassElementInfo, and that table names
 * each getter, setter and isValid method as a string so they can be looked up by name. init must
 * run before any setter is called, because the setters index into that shared table; both
 * constructors and clone call it. Reading an optional string while its flag is false throws, so
 * callers check isValidX or set the value first.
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
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

/**
 * Instances start with the element name "Receptor" unless a subclass passes another name. All
 * instances share the static metadata tables declared near the end of the class.
 */
public class ReceptorB extends XmlGeneratedClass
{
	// Begin Member Variables
	
	protected String _rUTRecep;
	/**
	 * Each optional string is kept as a pair: a flag and a value. The flag is set to true only by
	 * the matching setter, and the getter refuses to return the value while the flag is false.
	 */
	protected boolean _isValidCdgIntRecep;
	protected String _cdgIntRecep;
	protected String _rznSocRecep;
	/**
	 * A null value means the optional nested element is absent. Unlike the string fields, it has
	 * no separate flag.
	 */
	protected ExtranjeroA _extranjero;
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

	// End Member Variables
	
	// Begin Constructors
		
	public ReceptorB()
	{
		// The name is set before init, so the element name is already in place when the metadata
		// tables are first built.
		setElementName("Receptor");
		init();
	}
	
	/**
	 * Lets a subclass keep this field layout and these checks while writing a different element
	 * name.
	 */
	public ReceptorB( String elementName)
	{
		// Derived class will call this
		setElementName(elementName);
		init();
	}

	/**
	 * Resets every field to its empty state and then makes sure the static tables exist. Mandatory
	 * strings become "", optional strings become "" with their flag false, and the nested element
	 * becomes null. Any failure, such as a method name in the table that cannot be found, is
	 * printed and turned into InternalError. Because of this, a broken table stops construction
	 * outright instead of leaving an object that throws later.
	 */
	protected void init()
	{
		// first, ensure that all objects are initialized to a default state
		// this allows use to safely call the 'get_' methods and make sure the latest
		// values are being tracked in case of serialization
		try
		{
			// Set so that Registration class is set properly.
			Registration.iRegistrationIndicator = 0;
			// Mandatory strings start as "" rather than null, so getRUTRecep and getRznSocRecep
			// return "" on a fresh object until they are set.
			this._rUTRecep = "";
			this._cdgIntRecep = "";
			this._isValidCdgIntRecep = false;
			this._rznSocRecep = "";
			this._extranjero = null;
			this._giroRecep = "";
			this._isValidGiroRecep = false;
			this._contacto = "";
			this._isValidContacto = false;
			this._correoRecep = "";
			this._isValidCorreoRecep = false;
			this._dirRecep = "";
			this._isValidDirRecep = false;
			this._cmnaRecep = "";
			this._isValidCmnaRecep = false;
			this._ciudadRecep = "";
			this._isValidCiudadRecep = false;
			this._dirPostal = "";
			this._isValidDirPostal = false;
			this._cmnaPostal = "";
			this._isValidCmnaPostal = false;
			this._ciudadPostal = "";
			this._isValidCiudadPostal = false;

			// These two calls build the static tables only on first use; later calls just return
			// the cached arrays. The element table must exist before any setter runs, because
			// every setter reads _elementInfo by index.
			getClassAttributeInfo();
			getClassElementInfo();
		}
		catch (LtException ltEx)
		{
			ltEx.printStackTrace();
			throw new InternalError();	
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new InternalError();
		}
	}
	
	
	/**
	 * Gives a copy whose state does not depend on the source. super.clone copies the fields, and
	 * init then resets them. After that, each value is copied back from the source object.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		try
		{
			// now clone the default versions of each attribute
			ReceptorB newObject = (ReceptorB)super.clone();
			// Resetting first means an optional string whose flag is false ends up as "" in the
			// copy, not as whatever stale text the source held.
			newObject.init();

			// ...now clone the values for each attribute
			newObject._rUTRecep = this._rUTRecep;
			// Strings are immutable, so copying the reference is enough; the value is copied only
			// when the flag says it is present.
			if (_isValidCdgIntRecep)
			{
				newObject._cdgIntRecep = this._cdgIntRecep;
			}
			newObject._isValidCdgIntRecep = this._isValidCdgIntRecep;
			newObject._rznSocRecep = this._rznSocRecep;
			// The field is cleared before the copy is made, so the clone never shares the source's
			// ExtranjeroA object.
			newObject._extranjero = null;

			// now clone the values for each attribute
			if (this._extranjero != null)
			{
				// This is a deep copy. The nested element is cloned through its own clone, so
				// later edits to either object's ExtranjeroA do not affect the other.
				newObject._extranjero = (ExtranjeroA )this._extranjero.clone();
			}
			if (_isValidGiroRecep)
			{
				newObject._giroRecep = this._giroRecep;
			}
			newObject._isValidGiroRecep = this._isValidGiroRecep;
			if (_isValidContacto)
			{
				newObject._contacto = this._contacto;
			}
			newObject._isValidContacto = this._isValidContacto;
			if (_isValidCorreoRecep)
			{
				newObject._correoRecep = this._correoRecep;
			}
			newObject._isValidCorreoRecep = this._isValidCorreoRecep;
			if (_isValidDirRecep)
			{
				newObject._dirRecep = this._dirRecep;
			}
			newObject._isValidDirRecep = this._isValidDirRecep;
			if (_isValidCmnaRecep)
			{
				newObject._cmnaRecep = this._cmnaRecep;
			}
			newObject._isValidCmnaRecep = this._isValidCmnaRecep;
			if (_isValidCiudadRecep)
			{
				newObject._ciudadRecep = this._ciudadRecep;
			}
			newObject._isValidCiudadRecep = this._isValidCiudadRecep;
			if (_isValidDirPostal)
			{
				newObject._dirPostal = this._dirPostal;
			}
			newObject._isValidDirPostal = this._isValidDirPostal;
			if (_isValidCmnaPostal)
			{
				newObject._cmnaPostal = this._cmnaPostal;
			}
			newObject._isValidCmnaPostal = this._isValidCmnaPostal;
			if (_isValidCiudadPostal)
			{
				newObject._ciudadPostal = this._ciudadPostal;
			}
			newObject._isValidCiudadPostal = this._isValidCiudadPostal;

			return newObject;
		}
		catch (CloneNotSupportedException noCloneSupportedEx)
		{
			noCloneSupportedEx.printStackTrace();
			// A CloneNotSupportedException from super.clone is printed and becomes InternalError,
			// so in practice callers never see the checked exception declared above.
			throw new InternalError();
		}
	}

	/**
	 * Returns the same namespace string that getNamespace returns and that every ElementInfo entry
	 * uses.
	 */
	public String getTargetNamespace()
	{
		return "http://www.sii.cl/SiiDte";
	}
    
	// End Constructors

	// Begin Property Accessor Methods
	
	public String getRUTRecep()
		throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		// Returns "" until setRUTRecep succeeds, because init starts the field as "".
		return _rUTRecep;
	}
	
	public void setRUTRecep( String value)
		throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		// The value passes through the whitespace step first, so the restriction check sees the
		// same string that will be stored. This matches WhitespaceRule.Preserve in entry 0.
		value = WhitespaceUtils.preserve(value);	
		// Entry 0 is checked against the pattern [0-9]+-([0-9]|K): one or more digits, a hyphen,
		// then one digit or K. For example, "12345678-K" fits the pattern, while "12345678-k" and
		// "" do not. If the check throws, the old value stays in place.
		_elementInfo[0].checkRestriction(value);
		_rUTRecep = value;
	}		
	
	public String getCdgIntRecep()
		throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		// Blocks a read of an absent optional value. Use isValidCdgIntRecep to test first, or a
		// setter to make it present.
		if (_isValidCdgIntRecep == false)
		{
			throw new LtInvalidStateException("The Property CdgIntRecep is not valid. Set CdgIntRecepValid = true");	
		}

		return _cdgIntRecep;
	}
	
	public void setCdgIntRecep( String value)
		throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		value = WhitespaceUtils.preserve(value);	
		// The check runs before the flag and the field change. A rejected value therefore leaves
		// both the previous value and the previous flag as they were.
		_elementInfo[1].checkRestriction(value);
		_isValidCdgIntRecep = true;
		_cdgIntRecep = value;
	}		

	public boolean isValidCdgIntRecep()
	{
		return _isValidCdgIntRecep;
	}

	public void setValidCdgIntRecep( boolean value )
		throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		// Does nothing when the flag already has the requested value. Otherwise it writes ""
		// through the setter, which also sets the flag to true, and then stores the requested
		// flag. Turning the flag on gives "", and turning it off also clears the stored text to
		// "".
		if ( value != _isValidCdgIntRecep)
		{
			setCdgIntRecep("");		// NOTE: this may throw an exception. if so, do not allow
			_isValidCdgIntRecep = value;
		}
	}
	
	public String getRznSocRecep()
		throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		return _rznSocRecep;
	}
	
	/**
	 * Mandatory value, so there is no flag; it is checked against entry 2 before it is stored.
	 */
	public void setRznSocRecep( String value)
		throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		value = WhitespaceUtils.preserve(value);	
		_elementInfo[2].checkRestriction(value);
		_rznSocRecep = value;
	}		

	public ExtranjeroA  getExtranjero()
	{
		return _extranjero;
	}
	
	/**
	 * Stores the given object itself, not a copy, so later changes to that object show up here.
	 * Passing null removes the nested element.
	 */
	public void setExtranjero( ExtranjeroA  value)
		throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		if (value  == null)
		{
			_extranjero = null;
		}
		else
		{
			// Default the name of this element to it's created name
			setElementName(value.getBase(), "Extranjero");
			_extranjero = value;
		}
	}	

	public String getGiroRecep()
		throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		if (_isValidGiroRecep == false)
		{
			throw new LtInvalidStateException("The Property GiroRecep is not valid. Set GiroRecepValid = true");	
		}

		return _giroRecep;
	}
	
	public void setGiroRecep( String value)
		throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		value = WhitespaceUtils.preserve(value);	
		// Index 4, not 3: entry 3 of the element table belongs to Extranjero. From here on, each
		// string setter's index is one more than its position among the string properties.
		_elementInfo[4].checkRestriction(value);
		_isValidGiroRecep = true;
		_giroRecep = value;
	}		

	public boolean isValidGiroRecep()
	{
		return _isValidGiroRecep;
	}

	public void setValidGiroRecep( boolean value )
		throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		if ( value != _isValidGiroRecep)
		{
			// Same pattern as setValidCdgIntRecep: the flag changes only if writing "" passes
			// entry 4's check.
			setGiroRecep("");		// NOTE: this may throw an exception. if so, do not allow
			_isValidGiroRecep = value;
		}
	}
	
	public String getContacto()
		throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		if (_isValidContacto == false)
		{
			throw new LtInvalidStateException("The Property Contacto is not valid. Set ContactoValid = true");	
		}

		return _contacto;
	}
	
	public void setContacto( String value)
		throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		value = WhitespaceUtils.preserve(value);	
		// Entry 5 is the Contacto entry in getClassElementInfo. If either that order or this index
		// changes, the other must change with it.
		_elementInfo[5].checkRestriction(value);
		_isValidContacto = true;
		_contacto = value;
	}		

	public boolean isValidContacto()
	{
		return _isValidContacto;
	}

	public void setValidContacto( boolean value )
		throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		if ( value != _isValidContacto)
		{
			// Resets Contacto to "" before storing the new flag, whichever direction the flag
			// moves.
			setContacto("");		// NOTE: this may throw an exception. if so, do not allow
			_isValidContacto = value;
		}
	}
	
	public String getCorreoRecep()
		throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		if (_isValidCorreoRecep == false)
		{
			throw new LtInvalidStateException("The Property CorreoRecep is not valid. Set CorreoRecepValid = true");	
		}

		return _correoRecep;
	}
	
	public void setCorreoRecep( String value)
		throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		value = WhitespaceUtils.preserve(value);	
		// Entry 6; the check throws on a value that entry 6 rejects, and the old value and flag
		// are kept.
		_elementInfo[6].checkRestriction(value);
		_isValidCorreoRecep = true;
		_correoRecep = value;
	}		

	public boolean isValidCorreoRecep()
	{
		return _isValidCorreoRecep;
	}

	public void setValidCorreoRecep( boolean value )
		throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		if ( value != _isValidCorreoRecep)
		{
			// A failed check on "" propagates out of this method and leaves the flag unchanged.
			setCorreoRecep("");		// NOTE: this may throw an exception. if so, do not allow
			_isValidCorreoRecep = value;
		}
	}
	
	public String getDirRecep()
		throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		if (_isValidDirRecep == false)
		{
			throw new LtInvalidStateException("The Property DirRecep is not valid. Set DirRecepValid = true");	
		}

		return _dirRecep;
	}
	
	public void setDirRecep( String value)
		throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		value = WhitespaceUtils.preserve(value);	
		// Entry 7 in the table must describe DirRecep for this check to apply the right
		// restriction.
		_elementInfo[7].checkRestriction(value);
		_isValidDirRecep = true;
		_dirRecep = value;
	}		

	public boolean isValidDirRecep()
	{
		return _isValidDirRecep;
	}

	public void setValidDirRecep( boolean value )
		throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		if ( value != _isValidDirRecep)
		{
			setDirRecep("");		// NOTE: this may throw an exception. if so, do not allow
			_isValidDirRecep = value;
		}
	}
	
	public String getCmnaRecep()
		throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		if (_isValidCmnaRecep == false)
		{
			throw new LtInvalidStateException("The Property CmnaRecep is not valid. Set CmnaRecepValid = true");	
		}

		return _cmnaRecep;
	}
	
	public void setCmnaRecep( String value)
		throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		value = WhitespaceUtils.preserve(value);	
		// Entry 8; the flag becomes true only after the check passes.
		_elementInfo[8].checkRestriction(value);
		_isValidCmnaRecep = true;
		_cmnaRecep = value;
	}		

	public boolean isValidCmnaRecep()
	{
		return _isValidCmnaRecep;
	}

	public void setValidCmnaRecep( boolean value )
		throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		if ( value != _isValidCmnaRecep)
		{
			setCmnaRecep("");		// NOTE: this may throw an exception. if so, do not allow
			_isValidCmnaRecep = value;
		}
	}
	
	public String getCiudadRecep()
		throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		if (_isValidCiudadRecep == false)
		{
			throw new LtInvalidStateException("The Property CiudadRecep is not valid. Set CiudadRecepValid = true");	
		}

		return _ciudadRecep;
	}
	
	public void setCiudadRecep( String value)
		throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		value = WhitespaceUtils.preserve(value);	
		// Entry 9; the value is trimmed or kept by the same whitespace step as every other string
		// setter before it is checked.
		_elementInfo[9].checkRestriction(value);
		_isValidCiudadRecep = true;
		_ciudadRecep = value;
	}		

	public boolean isValidCiudadRecep()
	{
		return _isValidCiudadRecep;
	}

	public void setValidCiudadRecep( boolean value )
		throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		if ( value != _isValidCiudadRecep)
		{
			setCiudadRecep("");		// NOTE: this may throw an exception. if so, do not allow
			_isValidCiudadRecep = value;
		}
	}
	
	public String getDirPostal()
		throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		if (_isValidDirPostal == false)
		{
			throw new LtInvalidStateException("The Property DirPostal is not valid. Set DirPostalValid = true");	
		}

		return _dirPostal;
	}
	
	public void setDirPostal( String value)
		throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		value = WhitespaceUtils.preserve(value);	
		// Entry 10 is the DirPostal entry; its restriction differs from the neighbouring entries
		// only in the second constructor argument.
		_elementInfo[10].checkRestriction(value);
		_isValidDirPostal = true;
		_dirPostal = value;
	}		

	public boolean isValidDirPostal()
	{
		return _isValidDirPostal;
	}

	public void setValidDirPostal( boolean value )
		throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		if ( value != _isValidDirPostal)
		{
			setDirPostal("");		// NOTE: this may throw an exception. if so, do not allow
			_isValidDirPostal = value;
		}
	}
	
	public String getCmnaPostal()
		throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		if (_isValidCmnaPostal == false)
		{
			throw new LtInvalidStateException("The Property CmnaPostal is not valid. Set CmnaPostalValid = true");	
		}

		return _cmnaPostal;
	}
	
	public void setCmnaPostal( String value)
		throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		value = WhitespaceUtils.preserve(value);	
		// Entry 11 is checked before any field changes.
		_elementInfo[11].checkRestriction(value);
		_isValidCmnaPostal = true;
		_cmnaPostal = value;
	}		

	public boolean isValidCmnaPostal()
	{
		return _isValidCmnaPostal;
	}

	public void setValidCmnaPostal( boolean value )
		throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		if ( value != _isValidCmnaPostal)
		{
			setCmnaPostal("");		// NOTE: this may throw an exception. if so, do not allow
			_isValidCmnaPostal = value;
		}
	}
	
	public String getCiudadPostal()
		throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		if (_isValidCiudadPostal == false)
		{
			throw new LtInvalidStateException("The Property CiudadPostal is not valid. Set CiudadPostalValid = true");	
		}

		return _ciudadPostal;
	}
	
	public void setCiudadPostal( String value)
		throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		value = WhitespaceUtils.preserve(value);	
		// Entry 12 is the last slot of the 13-entry table; adding a property means growing that
		// array and picking a new index here.
		_elementInfo[12].checkRestriction(value);
		_isValidCiudadPostal = true;
		_ciudadPostal = value;
	}		

	public boolean isValidCiudadPostal()
	{
		return _isValidCiudadPostal;
	}

	public void setValidCiudadPostal( boolean value )
		throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		if ( value != _isValidCiudadPostal)
		{
			setCiudadPostal("");		// NOTE: this may throw an exception. if so, do not allow
			_isValidCiudadPostal = value;
		}
	}
	
	// End Property Accessor Methods

	// Begin Class Helper Methods

	public String getNamespace()
    {
        return "http://www.sii.cl/SiiDte";
    }
    
    /**
     * Returns this object; setExtranjero calls this on the child so the element name can be set on
     * the child's base object.
     */
    public XmlObjectBase getBase()
	{
		return this;
	}

    protected void onEvent(XmlObjectBase msgSource, int msgType, Object data)
        throws LtInvalidStateException
	{
		// No code to add		
	}    

	// End Class Helper Methods
	
	// Begin Class Creation Methods	
    
	private static ParentElementInfo _parentElementInfo = null;
	/**
	 * Declared volatile and filled only by a single assignment of a fully built array, so a thread
	 * that reads the field sees either null or all 13 entries. Every setter reads this field.
	 */
	private static volatile ElementInfo[] _elementInfo = null;
	private static AttributeInfo[] _attributeInfo = null;

	protected ParentElementInfo getClassInfo() throws Exception
	{
		// Built lazily on the first call and then shared by all instances: a Sequence group for
		// the element "Receptor" in the class namespace.
		if (ReceptorB._parentElementInfo == null)
		{
			ReceptorB._parentElementInfo = new ParentElementInfo(
		    											XmlElementGroupType.Sequence, 
		    											XmlElementType.Element,
		    											"Receptor",
		    											"http://www.sii.cl/SiiDte",
		    											true,
		    											false, 
		    											null, 
		    											null,
		    											ConversionType.type_None,
		    											null,
		    											false);
		}	
		return ReceptorB._parentElementInfo;
    }

	protected ElementInfo[] getClassElementInfo() throws Exception
	{
		if (ReceptorB._elementInfo == null)
		{
			// The array is filled in a local variable and published only at the end, so
			// _elementInfo is never seen half-filled. The order of the entries must match the
			// indices the setters use.
			ElementInfo[] elementInfo = new ElementInfo[13];
			// The getter and setter names are resolved from strings. Renaming getRUTRecep or
			// setRUTRecep without updating these strings makes the lookup fail, and init then
			// throws InternalError.
			elementInfo[0] = new ElementInfoSeqPrimMnd(
				 "RUTRecep",
				 "http://www.sii.cl/SiiDte",
				 XmlGeneratedClass.findGetterMethod("TelraNia.SiiDte.ReceptorB", "getRUTRecep"),
				 XmlGeneratedClass.findSetterMethod("TelraNia.SiiDte.ReceptorB", "setRUTRecep", "java.lang.String"),
				 null, 
				 null,
				 ConversionType.type_String, 
				 null,
				 WhitespaceRule.Preserve,
				 new PrimitiveRestrictions("[0-9]+-([0-9]|K)","3", "10", "", "", "", "", "-1"));
 			// Optional entries also name the isValid method, which tells whether the value is
 			// present. Mandatory entries such as entry 0 pass null in that position instead.
 			elementInfo[1] = new ElementInfoSeqPrimOpt(
				 "CdgIntRecep",
				 "http://www.sii.cl/SiiDte",
				 XmlGeneratedClass.findGetterMethod("TelraNia.SiiDte.ReceptorB", "getCdgIntRecep"),
				 XmlGeneratedClass.findSetterMethod("TelraNia.SiiDte.ReceptorB", "setCdgIntRecep", "java.lang.String"),
				 XmlGeneratedClass.findGetterMethod("TelraNia.SiiDte.ReceptorB", "isValidCdgIntRecep"),
				 null, 
				 null,
				 ConversionType.type_String, 
				 null,
				 WhitespaceRule.Preserve,
				 new PrimitiveRestrictions("","-1", "20", "", "", "", "", "-1"));
 			elementInfo[2] = new ElementInfoSeqPrimMnd(
				 "RznSocRecep",
				 "http://www.sii.cl/SiiDte",
				 XmlGeneratedClass.findGetterMethod("TelraNia.SiiDte.ReceptorB", "getRznSocRecep"),
				 XmlGeneratedClass.findSetterMethod("TelraNia.SiiDte.ReceptorB", "setRznSocRecep", "java.lang.String"),
				 null, 
				 null,
				 ConversionType.type_String, 
				 null,
				 WhitespaceRule.Preserve,
				 new PrimitiveRestrictions("","-1", "100", "", "", "", "", "-1"));
 			// A class entry, not a primitive one: it names the nested type through Class.forName.
 			// If ExtranjeroA cannot be loaded, the exception reaches init's catch and becomes
 			// InternalError.
 			elementInfo[3] = new ElementInfoSeqClsOpt(
				 "Extranjero",
				 "http://www.sii.cl/SiiDte",
				 XmlGeneratedClass.findGetterMethod("TelraNia.SiiDte.ReceptorB", "getExtranjero"),
				 XmlGeneratedClass.findSetterMethod("TelraNia.SiiDte.ReceptorB", "setExtranjero", "TelraNia.SiiDte.ExtranjeroA"),
				 XmlElementType.Element,
				 Class.forName("TelraNia.SiiDte.ExtranjeroA"));
 			// The GiroRecep entry sits at slot 4, after the Extranjero class entry. This is why
 			// setGiroRecep checks _elementInfo[4].
 			elementInfo[4] = new ElementInfoSeqPrimOpt(
				 "GiroRecep",
				 "http://www.sii.cl/SiiDte",
				 XmlGeneratedClass.findGetterMethod("TelraNia.SiiDte.ReceptorB", "getGiroRecep"),
				 XmlGeneratedClass.findSetterMethod("TelraNia.SiiDte.ReceptorB", "setGiroRecep", "java.lang.String"),
				 XmlGeneratedClass.findGetterMethod("TelraNia.SiiDte.ReceptorB", "isValidGiroRecep"),
				 null, 
				 null,
				 ConversionType.type_String, 
				 null,
				 WhitespaceRule.Preserve,
				 new PrimitiveRestrictions("","-1", "40", "", "", "", "", "-1"));
 			elementInfo[5] = new ElementInfoSeqPrimOpt(
				 "Contacto",
				 "http://www.sii.cl/SiiDte",
				 XmlGeneratedClass.findGetterMethod("TelraNia.SiiDte.ReceptorB", "getContacto"),
				 XmlGeneratedClass.findSetterMethod("TelraNia.SiiDte.ReceptorB", "setContacto", "java.lang.String"),
				 XmlGeneratedClass.findGetterMethod("TelraNia.SiiDte.ReceptorB", "isValidContacto"),
				 null, 
				 null,
				 ConversionType.type_String, 
				 null,
				 WhitespaceRule.Preserve,
				 new PrimitiveRestrictions("","-1", "80", "", "", "", "", "-1"));
 			elementInfo[6] = new ElementInfoSeqPrimOpt(
				 "CorreoRecep",
				 "http://www.sii.cl/SiiDte",
				 XmlGeneratedClass.findGetterMethod("TelraNia.SiiDte.ReceptorB", "getCorreoRecep"),
				 XmlGeneratedClass.findSetterMethod("TelraNia.SiiDte.ReceptorB", "setCorreoRecep", "java.lang.String"),
				 XmlGeneratedClass.findGetterMethod("TelraNia.SiiDte.ReceptorB", "isValidCorreoRecep"),
				 null, 
				 null,
				 ConversionType.type_String, 
				 null,
				 WhitespaceRule.Preserve,
				 new PrimitiveRestrictions("","-1", "80", "", "", "", "", "-1"));
 			elementInfo[7] = new ElementInfoSeqPrimOpt(
				 "DirRecep",
				 "http://www.sii.cl/SiiDte",
				 XmlGeneratedClass.findGetterMethod("TelraNia.SiiDte.ReceptorB", "getDirRecep"),
				 XmlGeneratedClass.findSetterMethod("TelraNia.SiiDte.ReceptorB", "setDirRecep", "java.lang.String"),
				 XmlGeneratedClass.findGetterMethod("TelraNia.SiiDte.ReceptorB", "isValidDirRecep"),
				 null, 
				 null,
				 ConversionType.type_String, 
				 null,
				 WhitespaceRule.Preserve,
				 new PrimitiveRestrictions("","-1", "70", "", "", "", "", "-1"));
 			elementInfo[8] = new ElementInfoSeqPrimOpt(
				 "CmnaRecep",
				 "http://www.sii.cl/SiiDte",
				 XmlGeneratedClass.findGetterMethod("TelraNia.SiiDte.ReceptorB", "getCmnaRecep"),
				 XmlGeneratedClass.findSetterMethod("TelraNia.SiiDte.ReceptorB", "setCmnaRecep", "java.lang.String"),
				 XmlGeneratedClass.findGetterMethod("TelraNia.SiiDte.ReceptorB", "isValidCmnaRecep"),
				 null, 
				 null,
				 ConversionType.type_String, 
				 null,
				 WhitespaceRule.Preserve,
				 new PrimitiveRestrictions("","-1", "20", "", "", "", "", "-1"));
 			elementInfo[9] = new ElementInfoSeqPrimOpt(
				 "CiudadRecep",
				 "http://www.sii.cl/SiiDte",
				 XmlGeneratedClass.findGetterMethod("TelraNia.SiiDte.ReceptorB", "getCiudadRecep"),
				 XmlGeneratedClass.findSetterMethod("TelraNia.SiiDte.ReceptorB", "setCiudadRecep", "java.lang.String"),
				 XmlGeneratedClass.findGetterMethod("TelraNia.SiiDte.ReceptorB", "isValidCiudadRecep"),
				 null, 
				 null,
				 ConversionType.type_String, 
				 null,
				 WhitespaceRule.Preserve,
				 new PrimitiveRestrictions("","-1", "20", "", "", "", "", "-1"));
 			elementInfo[10] = new ElementInfoSeqPrimOpt(
				 "DirPostal",
				 "http://www.sii.cl/SiiDte",
				 XmlGeneratedClass.findGetterMethod("TelraNia.SiiDte.ReceptorB", "getDirPostal"),
				 XmlGeneratedClass.findSetterMethod("TelraNia.SiiDte.ReceptorB", "setDirPostal", "java.lang.String"),
				 XmlGeneratedClass.findGetterMethod("TelraNia.SiiDte.ReceptorB", "isValidDirPostal"),
				 null, 
				 null,
				 ConversionType.type_String, 
				 null,
				 WhitespaceRule.Preserve,
				 new PrimitiveRestrictions("","-1", "70", "", "", "", "", "-1"));
 			elementInfo[11] = new ElementInfoSeqPrimOpt(
				 "CmnaPostal",
				 "http://www.sii.cl/SiiDte",
				 XmlGeneratedClass.findGetterMethod("TelraNia.SiiDte.ReceptorB", "getCmnaPostal"),
				 XmlGeneratedClass.findSetterMethod("TelraNia.SiiDte.ReceptorB", "setCmnaPostal", "java.lang.String"),
				 XmlGeneratedClass.findGetterMethod("TelraNia.SiiDte.ReceptorB", "isValidCmnaPostal"),
				 null, 
				 null,
				 ConversionType.type_String, 
				 null,
				 WhitespaceRule.Preserve,
				 new PrimitiveRestrictions("","-1", "20", "", "", "", "", "-1"));
 			elementInfo[12] = new ElementInfoSeqPrimOpt(
				 "CiudadPostal",
				 "http://www.sii.cl/SiiDte",
				 XmlGeneratedClass.findGetterMethod("TelraNia.SiiDte.ReceptorB", "getCiudadPostal"),
				 XmlGeneratedClass.findSetterMethod("TelraNia.SiiDte.ReceptorB", "setCiudadPostal", "java.lang.String"),
				 XmlGeneratedClass.findGetterMethod("TelraNia.SiiDte.ReceptorB", "isValidCiudadPostal"),
				 null, 
				 null,
				 ConversionType.type_String, 
				 null,
				 WhitespaceRule.Preserve,
				 new PrimitiveRestrictions("","-1", "20", "", "", "", "", "-1"));
			// The single write that publishes the table. If two threads build at once, both
			// produce arrays built the same way, and the last write remains.
			_elementInfo = elementInfo;
		}
			
		return ReceptorB._elementInfo;
    }
   
	protected AttributeInfo[] getClassAttributeInfo() throws Exception
	{
		// This element has no attributes, so the cached table is an empty array rather than null.
		if (ReceptorB._attributeInfo == null)
		{
			ReceptorB._attributeInfo = new AttributeInfo[0];
		}

		return ReceptorB._attributeInfo;
    }

	// End Class Creation Methods
}
