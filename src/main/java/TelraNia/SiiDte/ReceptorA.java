/*
 * Models an XML element named "Receptor" by default, in the namespace returned by getNamespace, as
 * a sequence of twelve string children held in fields. Four children are mandatory and eight are
 * optional, and each optional one pairs its value with an isValid flag that its getter checks.
 * Every setter applies WhitespaceUtils.preserve and then checks the value against its entry in the
 * shared static _elementInfo table before storing it. That table is built lazily during the first
 * init and gives the base class each child's name, order, accessors and restrictions, so each
 * setter's array index must match the child's position in the table.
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
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

/**
 * Extends XmlGeneratedClass, which receives this element's metadata through getClassInfo,
 * getClassElementInfo and getClassAttributeInfo.
 */
public class ReceptorA extends XmlGeneratedClass {
	public ReceptorA() {
		super();
		// Uses "Receptor", the same name registered in getClassInfo, when no element name is
		// supplied.
		this.setElementName("Receptor");
		init();
	}

	/**
	 * Lets the same content be written under a different element name, while the namespace and
	 * children stay the same.
	 */
	public ReceptorA(String elementName) {
		super();
		this.setElementName(elementName);
		init();
	}

	/**
	 * Clears every field to "" and every optional flag to false, then makes sure the static
	 * metadata exists. The setters index _elementInfo directly, so the table must be built before
	 * any of them runs.
	 */
	protected void init() {
		try {
			// Writes 0 to a static field of Registration each time an instance is initialised,
			// including during clone.
			Registration.iRegistrationIndicator = 0;
			_rUTRecep = "";
			_cdgIntRecep = "";
			_isValidCdgIntRecep = false;
			_rznSocRecep = "";
			_giroRecep = "";
			_contacto = "";
			_isValidContacto = false;
			_correoRecep = "";
			_isValidCorreoRecep = false;
			_dirRecep = "";
			_cmnaRecep = "";
			_ciudadRecep = "";
			_isValidCiudadRecep = false;
			_dirPostal = "";
			_isValidDirPostal = false;
			_cmnaPostal = "";
			_isValidCmnaPostal = false;
			_ciudadPostal = "";
			_isValidCiudadPostal = false;

			// Builds the attribute and element tables on the first call. Later calls only return
			// the cached arrays.
			getClassAttributeInfo();
			getClassElementInfo();
		} catch (LtException e) {
			e.printStackTrace();
			throw new InternalError();
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new InternalError();
		}
	}

	//Satisfies the contract of Object.clone()
	public Object clone() throws CloneNotSupportedException {
		try { if (false) throw (LtException) null;
			ReceptorA newObject = (ReceptorA)super.clone();
			newObject.init();
			newObject._rUTRecep = this._rUTRecep;
			if (_isValidCdgIntRecep) {
				newObject._cdgIntRecep = this._cdgIntRecep;
			}
			newObject._isValidCdgIntRecep = this._isValidCdgIntRecep;
			newObject._rznSocRecep = this._rznSocRecep;
			newObject._giroRecep = this._giroRecep;
			if (_isValidContacto) {
				newObject._contacto = this._contacto;
			}
			newObject._isValidContacto = this._isValidContacto;
			if (_isValidCorreoRecep) {
				newObject._correoRecep = this._correoRecep;
			}
			newObject._isValidCorreoRecep = this._isValidCorreoRecep;
			newObject._dirRecep = this._dirRecep;
			newObject._cmnaRecep = this._cmnaRecep;
			if (_isValidCiudadRecep) {
				newObject._ciudadRecep = this._ciudadRecep;
			}
			newObject._isValidCiudadRecep = this._isValidCiudadRecep;
			if (_isValidDirPostal) {
				newObject._dirPostal = this._dirPostal;
			}
			newObject._isValidDirPostal = this._isValidDirPostal;
			if (_isValidCmnaPostal) {
				newObject._cmnaPostal = this._cmnaPostal;
			}
			newObject._isValidCmnaPostal = this._isValidCmnaPostal;
			if (_isValidCiudadPostal) {
				newObject._ciudadPostal = this._ciudadPostal;
			}
			newObject._isValidCiudadPostal = this._isValidCiudadPostal;
			return newObject;
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			throw new InternalError();
		} catch (LtException e) {
			e.printStackTrace();
			throw new InternalError();
}	}

	//////////////////////////////////////////////////////////////////////////
	//	 Namespace implementation
	/////////////////////////////////////////////////////////////////////////

	public String getTargetNamespace() {
		// Gives the same URI as getNamespace and as every entry in the metadata tables.
		return "http://www.sii.cl/SiiDte";
	}

	//////////////////////////////////////////////////////////////////////////
	//	 Class properties
	/////////////////////////////////////////////////////////////////////////


	public String getRUTRecep()	throws LtException {
		// Mandatory child with no validity flag, so the getter never throws for state reasons and
		// returns "" until a value is set.
		return _rUTRecep;
	}

	public void setRUTRecep(String value)	throws LtException {
		// Preserves whitespace, then validates against entry 0. If the restriction check throws,
		// the field keeps its old value. Entry 0 uses the pattern of digits, a hyphen, and then
		// one digit or K, so "12345678-K" matches and "12345678K" does not.
		value = WhitespaceUtils.preserve(value);
		_elementInfo[0].checkRestriction(value); 
		_rUTRecep = value;
	}
	protected String _rUTRecep;

	/**
	 * Throws LtInvalidStateException while the flag is false, so the initial "" is never returned
	 * as if it were real data.
	 */
	public String getCdgIntRecep()	throws LtException {
		if (_isValidCdgIntRecep == false) {
			throw new LtInvalidStateException("The Property CdgIntRecep is not valid. Set CdgIntRecepValid = true");
		}
		return _cdgIntRecep;
	}

	/**
	 * A successful set also marks the child as present. The flag is raised only after
	 * checkRestriction passes, so a rejected value leaves both the flag and the old value as they
	 * were.
	 */
	public void setCdgIntRecep(String value)	throws LtException {
		value = WhitespaceUtils.preserve(value);
		_elementInfo[1].checkRestriction(value); 
		_isValidCdgIntRecep = true;
		_cdgIntRecep = value;
	}
	protected String _cdgIntRecep;
	protected boolean _isValidCdgIntRecep;
	public boolean isValidCdgIntRecep() { return _isValidCdgIntRecep;}
	/**
	 * Does nothing when the flag already equals value. Otherwise it stores "" through the setter
	 * and then applies the requested flag. Turning the flag on yields a present but empty child,
	 * and turning it off clears the stored text. If the restriction rejects "", the exception
	 * propagates before the flag changes.
	 */
	public void setValidCdgIntRecep(boolean value)	throws LtException {
		if (value != _isValidCdgIntRecep) {
			this.setCdgIntRecep("");
			_isValidCdgIntRecep = value;
		}
	}

	/**
	 * Mandatory child validated against entry 2, with no presence flag.
	 */
	public String getRznSocRecep()	throws LtException {
		return _rznSocRecep;
	}

	public void setRznSocRecep(String value)	throws LtException {
		value = WhitespaceUtils.preserve(value);
		_elementInfo[2].checkRestriction(value); 
		_rznSocRecep = value;
	}
	protected String _rznSocRecep;

	/**
	 * Mandatory child validated against entry 3.
	 */
	public String getGiroRecep()	throws LtException {
		return _giroRecep;
	}

	public void setGiroRecep(String value)	throws LtException {
		value = WhitespaceUtils.preserve(value);
		_elementInfo[3].checkRestriction(value); 
		_giroRecep = value;
	}
	protected String _giroRecep;

	/**
	 * Optional child backed by entry 4. The getter throws until setContacto or
	 * setValidContacto(true) has run.
	 */
	public String getContacto()	throws LtException {
		if (_isValidContacto == false) {
			throw new LtInvalidStateException("The Property Contacto is not valid. Set ContactoValid = true");
		}
		return _contacto;
	}

	public void setContacto(String value)	throws LtException {
		value = WhitespaceUtils.preserve(value);
		_elementInfo[4].checkRestriction(value); 
		_isValidContacto = true;
		_contacto = value;
	}
	protected String _contacto;
	protected boolean _isValidContacto;
	public boolean isValidContacto() { return _isValidContacto;}
	/**
	 * Example: from a fresh object, setValidContacto(true) calls setContacto(""), which sets the
	 * flag true, and then confirms it as true. A later setValidContacto(false) sets the value to
	 * "" and the flag to false.
	 */
	public void setValidContacto(boolean value)	throws LtException {
		if (value != _isValidContacto) {
			this.setContacto("");
			_isValidContacto = value;
		}
	}

	/**
	 * Optional child backed by entry 5. It follows the same flag rules as CdgIntRecep.
	 */
	public String getCorreoRecep()	throws LtException {
		if (_isValidCorreoRecep == false) {
			throw new LtInvalidStateException("The Property CorreoRecep is not valid. Set CorreoRecepValid = true");
		}
		return _correoRecep;
	}

	public void setCorreoRecep(String value)	throws LtException {
		value = WhitespaceUtils.preserve(value);
		_elementInfo[5].checkRestriction(value); 
		_isValidCorreoRecep = true;
		_correoRecep = value;
	}
	protected String _correoRecep;
	protected boolean _isValidCorreoRecep;
	public boolean isValidCorreoRecep() { return _isValidCorreoRecep;}
	public void setValidCorreoRecep(boolean value)	throws LtException {
		if (value != _isValidCorreoRecep) {
			this.setCorreoRecep("");
			_isValidCorreoRecep = value;
		}
	}

	/**
	 * Mandatory child validated against entry 6.
	 */
	public String getDirRecep()	throws LtException {
		return _dirRecep;
	}

	public void setDirRecep(String value)	throws LtException {
		value = WhitespaceUtils.preserve(value);
		_elementInfo[6].checkRestriction(value); 
		_dirRecep = value;
	}
	protected String _dirRecep;

	/**
	 * Mandatory child validated against entry 7.
	 */
	public String getCmnaRecep()	throws LtException {
		return _cmnaRecep;
	}

	public void setCmnaRecep(String value)	throws LtException {
		value = WhitespaceUtils.preserve(value);
		_elementInfo[7].checkRestriction(value); 
		_cmnaRecep = value;
	}
	protected String _cmnaRecep;

	/**
	 * Optional child backed by entry 8.
	 */
	public String getCiudadRecep()	throws LtException {
		if (_isValidCiudadRecep == false) {
			throw new LtInvalidStateException("The Property CiudadRecep is not valid. Set CiudadRecepValid = true");
		}
		return _ciudadRecep;
	}

	public void setCiudadRecep(String value)	throws LtException {
		value = WhitespaceUtils.preserve(value);
		_elementInfo[8].checkRestriction(value); 
		_isValidCiudadRecep = true;
		_ciudadRecep = value;
	}
	protected String _ciudadRecep;
	protected boolean _isValidCiudadRecep;
	public boolean isValidCiudadRecep() { return _isValidCiudadRecep;}
	public void setValidCiudadRecep(boolean value)	throws LtException {
		if (value != _isValidCiudadRecep) {
			this.setCiudadRecep("");
			_isValidCiudadRecep = value;
		}
	}

	/**
	 * Optional child backed by entry 9, the first of the three postal children. Each of the three
	 * has its own independent flag.
	 */
	public String getDirPostal()	throws LtException {
		if (_isValidDirPostal == false) {
			throw new LtInvalidStateException("The Property DirPostal is not valid. Set DirPostalValid = true");
		}
		return _dirPostal;
	}

	public void setDirPostal(String value)	throws LtException {
		value = WhitespaceUtils.preserve(value);
		_elementInfo[9].checkRestriction(value); 
		_isValidDirPostal = true;
		_dirPostal = value;
	}
	protected String _dirPostal;
	protected boolean _isValidDirPostal;
	public boolean isValidDirPostal() { return _isValidDirPostal;}
	public void setValidDirPostal(boolean value)	throws LtException {
		if (value != _isValidDirPostal) {
			this.setDirPostal("");
			_isValidDirPostal = value;
		}
	}

	/**
	 * Optional child backed by entry 10.
	 */
	public String getCmnaPostal()	throws LtException {
		if (_isValidCmnaPostal == false) {
			throw new LtInvalidStateException("The Property CmnaPostal is not valid. Set CmnaPostalValid = true");
		}
		return _cmnaPostal;
	}

	public void setCmnaPostal(String value)	throws LtException {
		value = WhitespaceUtils.preserve(value);
		_elementInfo[10].checkRestriction(value); 
		_isValidCmnaPostal = true;
		_cmnaPostal = value;
	}
	protected String _cmnaPostal;
	protected boolean _isValidCmnaPostal;
	public boolean isValidCmnaPostal() { return _isValidCmnaPostal;}
	public void setValidCmnaPostal(boolean value)	throws LtException {
		if (value != _isValidCmnaPostal) {
			this.setCmnaPostal("");
			_isValidCmnaPostal = value;
		}
	}

	/**
	 * Optional child backed by entry 11, the last slot in the 12-entry table.
	 */
	public String getCiudadPostal()	throws LtException {
		if (_isValidCiudadPostal == false) {
			throw new LtInvalidStateException("The Property CiudadPostal is not valid. Set CiudadPostalValid = true");
		}
		return _ciudadPostal;
	}

	public void setCiudadPostal(String value)	throws LtException {
		value = WhitespaceUtils.preserve(value);
		_elementInfo[11].checkRestriction(value); 
		_isValidCiudadPostal = true;
		_ciudadPostal = value;
	}
	protected String _ciudadPostal;
	protected boolean _isValidCiudadPostal;
	public boolean isValidCiudadPostal() { return _isValidCiudadPostal;}
	public void setValidCiudadPostal(boolean value)	throws LtException {
		if (value != _isValidCiudadPostal) {
			this.setCiudadPostal("");
			_isValidCiudadPostal = value;
		}
	}

	//////////////////////////////////////////////////////////////////////////
	//	 Namespace. 
	/////////////////////////////////////////////////////////////////////////

	public String getNamespace() {
		return "http://www.sii.cl/SiiDte";
	}

	/**
	 * Returns this object itself as its XmlObjectBase view.
	 */
	public XmlObjectBase getBase() {
		return this;
	}

	//////////////////////////////////////////////////////////////////////////
	//	 Event Stuff
	/////////////////////////////////////////////////////////////////////////

	protected void onEvent(XmlObjectBase msgSource, int msgType, Object data) throws LtInvalidStateException {
	}



	//////////////////////////////////////////////////////////////////////////
	//	 Meta information
	/////////////////////////////////////////////////////////////////////////

	private static ParentElementInfo _parentElementInfo = null;
	/**
	 * Volatile and assigned only once it is fully filled, so a thread that sees a non-null
	 * reference also sees all twelve entries.
	 */
	private static volatile ElementInfo[]	 _elementInfo = null;
	private static AttributeInfo[]  _attributeInfo = null;

	/**
	 * Registers the element as a sequence named "Receptor" in the target namespace. The object is
	 * created on the first call and reused afterwards.
	 */
	protected ParentElementInfo getClassInfo() throws Exception {
		if (_parentElementInfo == null) {
			_parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "Receptor", "http://www.sii.cl/SiiDte", true, false, null, null, ConversionType.type_None, null, false);
		}
		return _parentElementInfo;
	}
	/**
	 * Fills a local array and publishes it at the end. The array position is the sequence order
	 * and must equal the index that each setter passes to checkRestriction.
	 */
	protected ElementInfo[] getClassElementInfo() throws Exception {
		if (_elementInfo == null) {
			ElementInfo[] elementInfo = new ElementInfo[12];
  
			// Mandatory entries (ElementInfoSeqPrimMnd) carry only a getter and a setter. Accessor
			// names are given as strings, so renaming a getter or setter means changing the string
			// here as well.
			elementInfo[0] = new ElementInfoSeqPrimMnd("RUTRecep", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.ReceptorA", "getRUTRecep"), findSetterMethod("TelraNia.SiiDte.ReceptorA", "setRUTRecep", "java.lang.String"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("[0-9]+-([0-9]|K)", "3", "10", "", "", "", "", "-1"));
			// Optional entries (ElementInfoSeqPrimOpt) also pass the isValid method as a third
			// accessor, which tells the base class whether the child is present.
			elementInfo[1] = new ElementInfoSeqPrimOpt("CdgIntRecep", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.ReceptorA", "getCdgIntRecep"), findSetterMethod("TelraNia.SiiDte.ReceptorA", "setCdgIntRecep", "java.lang.String"), findGetterMethod("TelraNia.SiiDte.ReceptorA", "isValidCdgIntRecep"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1", "20", "", "", "", "", "-1"));
			elementInfo[2] = new ElementInfoSeqPrimMnd("RznSocRecep", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.ReceptorA", "getRznSocRecep"), findSetterMethod("TelraNia.SiiDte.ReceptorA", "setRznSocRecep", "java.lang.String"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1", "100", "", "", "", "", "-1"));
			elementInfo[3] = new ElementInfoSeqPrimMnd("GiroRecep", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.ReceptorA", "getGiroRecep"), findSetterMethod("TelraNia.SiiDte.ReceptorA", "setGiroRecep", "java.lang.String"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1", "40", "", "", "", "", "-1"));
			elementInfo[4] = new ElementInfoSeqPrimOpt("Contacto", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.ReceptorA", "getContacto"), findSetterMethod("TelraNia.SiiDte.ReceptorA", "setContacto", "java.lang.String"), findGetterMethod("TelraNia.SiiDte.ReceptorA", "isValidContacto"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1", "80", "", "", "", "", "-1"));
			elementInfo[5] = new ElementInfoSeqPrimOpt("CorreoRecep", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.ReceptorA", "getCorreoRecep"), findSetterMethod("TelraNia.SiiDte.ReceptorA", "setCorreoRecep", "java.lang.String"), findGetterMethod("TelraNia.SiiDte.ReceptorA", "isValidCorreoRecep"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1", "80", "", "", "", "", "-1"));
			elementInfo[6] = new ElementInfoSeqPrimMnd("DirRecep", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.ReceptorA", "getDirRecep"), findSetterMethod("TelraNia.SiiDte.ReceptorA", "setDirRecep", "java.lang.String"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1", "70", "", "", "", "", "-1"));
			elementInfo[7] = new ElementInfoSeqPrimMnd("CmnaRecep", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.ReceptorA", "getCmnaRecep"), findSetterMethod("TelraNia.SiiDte.ReceptorA", "setCmnaRecep", "java.lang.String"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1", "20", "", "", "", "", "-1"));
			elementInfo[8] = new ElementInfoSeqPrimOpt("CiudadRecep", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.ReceptorA", "getCiudadRecep"), findSetterMethod("TelraNia.SiiDte.ReceptorA", "setCiudadRecep", "java.lang.String"), findGetterMethod("TelraNia.SiiDte.ReceptorA", "isValidCiudadRecep"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1", "20", "", "", "", "", "-1"));
			elementInfo[9] = new ElementInfoSeqPrimOpt("DirPostal", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.ReceptorA", "getDirPostal"), findSetterMethod("TelraNia.SiiDte.ReceptorA", "setDirPostal", "java.lang.String"), findGetterMethod("TelraNia.SiiDte.ReceptorA", "isValidDirPostal"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1", "70", "", "", "", "", "-1"));
			elementInfo[10] = new ElementInfoSeqPrimOpt("CmnaPostal", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.ReceptorA", "getCmnaPostal"), findSetterMethod("TelraNia.SiiDte.ReceptorA", "setCmnaPostal", "java.lang.String"), findGetterMethod("TelraNia.SiiDte.ReceptorA", "isValidCmnaPostal"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1", "20", "", "", "", "", "-1"));
			elementInfo[11] = new ElementInfoSeqPrimOpt("CiudadPostal", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.ReceptorA", "getCiudadPostal"), findSetterMethod("TelraNia.SiiDte.ReceptorA", "setCiudadPostal", "java.lang.String"), findGetterMethod("TelraNia.SiiDte.ReceptorA", "isValidCiudadPostal"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1", "20", "", "", "", "", "-1"));
			// Publishes the array only after all twelve slots are filled.
			_elementInfo = elementInfo;
		}
		return _elementInfo;
	}
	/**
	 * The element declares no attributes, so this returns an empty array, built once.
	 */
	protected AttributeInfo[] getClassAttributeInfo() throws Exception {
		if (_attributeInfo == null) {
			_attributeInfo = new AttributeInfo[0];
		}
		return _attributeInfo;
	}
}
