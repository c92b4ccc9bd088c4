package TelraNia.SiiDte;

import TelraNia.EnvioDTE_v10Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.IntegerCol;
import com.daltenex.ltxmllib12.ParentElementInfo;
import com.daltenex.ltxmllib12.PrimitiveRestrictions;
import com.daltenex.ltxmllib12.StringCol;
import com.daltenex.ltxmllib12.WhitespaceRule;
import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlGeneratedClass;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.data.ElementInfoSeqClsOpt;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimCol;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

import java.math.BigInteger;

public class Emisor extends XmlGeneratedClass 
{ 
	public Emisor() 
	{ 
		setElementName("Emisor");
 
		init(); 
	} 
 
	public Emisor(String elementName)  
	{ 
		setElementName(elementName); 
 
		init(); 
	} 
 
	protected void init()  
	{ 
		try
		{ 
			Registration.iRegistrationIndicator = 0 ;
			
			// Initialize Elements & Attributes 
			_rUTEmisor = ""; // (minOccurs == 1, maxOccurs == 1, in Sequence) 
			_rznSoc = ""; // (minOccurs == 1, maxOccurs == 1, in Sequence) 
			_giroEmis = ""; // (minOccurs == 1, maxOccurs == 1, in Sequence) 
			// Telefono holds 0 to 2 entries of at most 20 characters each, with whitespace
			// preserved.
			_telefono = new StringCol("Telefono", "http://www.sii.cl/SiiDte", 0, 2,
					"", "-1", "20", "", "", "", "", "-1", WhitespaceRule.Preserve, null); 
			_correoEmisor = ""; // (minOccurs == 0, maxOccurs == 1, in Sequence) 
			_isValidCorreoEmisor = false; 
			// Acteco holds 1 to 4 integer entries with whitespace collapsed, so an empty
			// collection does not satisfy the element's minimum of one.
			_acteco = new IntegerCol("Acteco", "http://www.sii.cl/SiiDte", 1, 4,
					"", "-1", "-1", "1", "", "", "", "-1",WhitespaceRule.Collapse, null); 
			// GuiaExport uses null for absent instead of a valid flag, unlike the other optional
			// elements.
			_guiaExport = null; // (minOccurs == 0, maxOccurs == 1, in Sequence)
			_sucursal = ""; // (minOccurs == 0, maxOccurs == 1, in Sequence) 
			_isValidSucursal = false; 
			// The initial value of each optional member is a placeholder. Its valid flag starts
			// false, so the getter throws until a value is set.
			_cdgSIISucur = BigInteger.ZERO; // (minOccurs == 0, maxOccurs == 1, in Sequence) 
			_isValidCdgSIISucur = false; 
			_dirOrigen = ""; // (minOccurs == 0, maxOccurs == 1, in Sequence) 
			_isValidDirOrigen = false; 
			_cmnaOrigen = ""; // (minOccurs == 0, maxOccurs == 1, in Sequence) 
			_isValidCmnaOrigen = false; 
			_ciudadOrigen = ""; // (minOccurs == 0, maxOccurs == 1, in Sequence) 
			_isValidCiudadOrigen = false; 
			_cdgVendedor = ""; // (minOccurs == 0, maxOccurs == 1, in Sequence) 
			_isValidCdgVendedor = false; 
			_idAdicEmisor = ""; // (minOccurs == 0, maxOccurs == 1, in Sequence) 
			_isValidIdAdicEmisor = false; 
			
			// Build the static info describing the members of this class 
			getClassAttributeInfo(); 
			// Building the static metadata here ensures _elementInfo exists before any setter
			// indexes into it. A setter called on an instance whose init() had not run this step
			// would hit a null array the first time.
			getClassElementInfo(); 
		} 
		catch(LtException e) 
		{ 
			// Every failure during initialisation, including class lookup or reflection errors
			// from building the metadata, is printed and rethrown as an InternalError. A faulty
			// element description therefore stops construction instead of leaving a half-built
			// object.
			e.printStackTrace();
			throw new InternalError();
		} 
		catch(Exception ex) 
		{
			ex.printStackTrace();
			throw new InternalError();
		} 
 
	} 
 
	public Object clone() throws CloneNotSupportedException 
	{ 
		try 
		{ 
		    // Clone the base class 
			Emisor newObject = (Emisor)super.clone(); 
 
		    // re-initialize the members so the collections are not shared with this object 
			newObject.init(); 
 
		    // Now copy over the member values into the clone 
			newObject._rUTEmisor = _rUTEmisor; 
			newObject._rznSoc = _rznSoc; 
			newObject._giroEmis = _giroEmis; 
			// Telefono items are added one by one into the fresh collection created by init(), not
			// shared by reference.
			for (int i = 0; i < _telefono.count(); i++) 
			{ 
				newObject._telefono.add(_telefono.getItem(i)); 
			} 
 
			// An optional value is copied only while its flag is set. Otherwise the clone keeps
			// the placeholder from init(), and the flag copied next keeps it hidden behind the
			// getter's check.
			if (_isValidCorreoEmisor) 
			{ 
				newObject._correoEmisor = _correoEmisor; 
			} 
			newObject._isValidCorreoEmisor = _isValidCorreoEmisor; 
			for (int i = 0; i < _acteco.count(); i++) 
			{ 
				// Each Acteco item is rebuilt from its text form, so the clone holds its own
				// BigInteger objects.
				newObject._acteco.add(new BigInteger(_acteco.getItem(i).toString())); 
			} 
 
			// Clearing this first means that when the source has no GuiaExport, the clone has none
			// either, whatever super.clone() copied.
			newObject._guiaExport = null; 
			if (_guiaExport != null) 
			{ 
				// GuiaExport is cloned in depth, so the two Emisor objects never share a child
				// element.
				newObject._guiaExport = (GuiaExport)_guiaExport.clone(); 
			 } 
			if (_isValidSucursal) 
			{ 
				newObject._sucursal = _sucursal; 
			} 
			newObject._isValidSucursal = _isValidSucursal; 
			if (_isValidCdgSIISucur) 
			{ 
				// The BigInteger is rebuilt from its decimal text, giving the clone its own
				// instance with the same value.
				newObject._cdgSIISucur = new BigInteger(_cdgSIISucur.toString()); 
			} 
			newObject._isValidCdgSIISucur = _isValidCdgSIISucur; 
			if (_isValidDirOrigen) 
			{ 
				newObject._dirOrigen = _dirOrigen; 
			} 
			newObject._isValidDirOrigen = _isValidDirOrigen; 
			if (_isValidCmnaOrigen) 
			{ 
				newObject._cmnaOrigen = _cmnaOrigen; 
			} 
			newObject._isValidCmnaOrigen = _isValidCmnaOrigen; 
			if (_isValidCiudadOrigen) 
			{ 
				newObject._ciudadOrigen = _ciudadOrigen; 
			} 
			newObject._isValidCiudadOrigen = _isValidCiudadOrigen; 
			if (_isValidCdgVendedor) 
			{ 
				newObject._cdgVendedor = _cdgVendedor; 
			} 
			newObject._isValidCdgVendedor = _isValidCdgVendedor; 
			if (_isValidIdAdicEmisor) 
			{ 
				newObject._idAdicEmisor = _idAdicEmisor; 
			} 
			newObject._isValidIdAdicEmisor = _isValidIdAdicEmisor; 
 
			return(newObject); 
		} 
		catch(CloneNotSupportedException e)  
		{ 
			e.printStackTrace();
			throw new InternalError();
		} 
		catch(LtException e) 
		{ 
			e.printStackTrace();
			throw new InternalError();
		} 
 
	} 
 
	public String getTargetNamespace() { return("http://www.sii.cl/SiiDte"); } 
 
 
	/** 
	 * <p>This is the Get method for the '<b>RUTEmisor</b>' Element Property</p> 
	 * @throws LtException containing the thrown object 
	 * @return Returns the RUTEmisor property value 
	 */ 
	public String getRUTEmisor() throws LtException 
	{ 
		return(_rUTEmisor); 
	} 
 
	/** 
	 * <p>This is the Set method for the '<b>RUTEmisor</b>' Element Property</p>   
	 * @param value String to set 
	 * @exception LtException containing the thrown object 
	 */ 
	public void setRUTEmisor( String value ) throws LtException 
	{ 
		// The value keeps its whitespace and is checked against slot 0's restriction before it is
		// stored. If the check throws, the old value stays unchanged.
		value = WhitespaceUtils.preserve(value);
		_elementInfo[0].checkRestriction(value);
		_rUTEmisor = value; 
	} 
 
	/** 
	 * <p>This is the Get method for the '<b>RznSoc</b>' Element Property</p> 
	 * @throws LtException containing the thrown object 
	 * @return Returns the RznSoc property value 
	 */ 
	public String getRznSoc() throws LtException 
	{ 
		return(_rznSoc); 
	} 
 
	/** 
	 * <p>This is the Set method for the '<b>RznSoc</b>' Element Property</p>   
	 * @param value String to set 
	 * @exception LtException containing the thrown object 
	 */ 
	public void setRznSoc( String value ) throws LtException 
	{ 
		value = WhitespaceUtils.preserve(value);
		_elementInfo[1].checkRestriction(value);
		_rznSoc = value; 
	} 
 
	/** 
	 * <p>This is the Get method for the '<b>GiroEmis</b>' Element Property</p> 
	 * @throws LtException containing the thrown object 
	 * @return Returns the GiroEmis property value 
	 */ 
	public String getGiroEmis() throws LtException 
	{ 
		return(_giroEmis); 
	} 
 
	/** 
	 * <p>This is the Set method for the '<b>GiroEmis</b>' Element Property</p>   
	 * @param value String to set 
	 * @exception LtException containing the thrown object 
	 */ 
	public void setGiroEmis( String value ) throws LtException 
	{ 
		value = WhitespaceUtils.preserve(value);
		_elementInfo[2].checkRestriction(value);
		_giroEmis = value; 
	} 
 
	/** 
	 * <p>This is the Get method for the '<b>Telefono</b>' Element Property</p> 
	 * @return Returns the Telefono property value 
	 */ 
	public StringCol getTelefono() 
	{ 
		// This returns the live collection, so changes made through it go straight into this
		// element.
		return(_telefono); 
	} 
 
	/** 
	 * <p>This is the Get method for the '<b>CorreoEmisor</b>'  Optional Element Property</p> 
	 * @throws LtException containing the thrown object 
	 * @return Returns the CorreoEmisor property value 
	 */ 
	public String getCorreoEmisor() throws LtException 
	{ 
		// Reading an optional element whose flag is false is an error, not an empty result.
		// Callers should test isValidCorreoEmisor first.
		if (_isValidCorreoEmisor == false) 
			throw(new LtInvalidStateException("The Property CorreoEmisor is not valid. Set CorreoEmisorValid = true")); 
 
		return(_correoEmisor); 
	} 
 
	/** 
	 * <p>This is the Set method for the '<b>CorreoEmisor</b>' Optional Element Property</p> 
	 * @param value String to set 
	 * @exception LtException containing the thrown object 
	 */ 
	public void setCorreoEmisor( String value ) throws LtException 
	{ 
		// A successful set also marks the element present. A value that fails the restriction
		// check leaves both the flag and the old value unchanged.
		value = WhitespaceUtils.preserve(value);
		_elementInfo[4].checkRestriction(value);
		_isValidCorreoEmisor = true;
		_correoEmisor = value; 
	} 
 
	/** 
	 * <p>This is the CorreoEmisor property Valid Flag. This property only applies to optional elements.</p> 
	 * @return Returns whether the CorreoEmisor property is valid 
	 */ 
	public boolean isValidCorreoEmisor() 
	{ 
		return _isValidCorreoEmisor; 
	} 
 
	/** 
	 * <p>This is the CorreoEmisor property Valid Flag. Setting this flag to true creates the CorreoEmisor element. 
	 * Setting it to false destroys it</p> 
	 * @param value boolean representing whether the property is Valid or not 
	 * @throws LtException containing the thrown object 
	 * @see #isValidCorreoEmisor 
	 */ 
	public void setValidCorreoEmisor( boolean value ) throws LtException 
	{ 
		// Nothing happens unless the flag actually changes. On a change, the value is first reset
		// to an empty string through the setter, which checks it against the element's
		// restriction, and only then is the flag set. Both true and false therefore leave an empty
		// value behind, so re-enabling never brings back an earlier value.
		if (value != _isValidCorreoEmisor) 
		{ 
			setCorreoEmisor(""); 
			_isValidCorreoEmisor = value; 
		} 
 
	} 
 
	/** 
	 * <p>This is the Get method for the '<b>Acteco</b>' Element Property</p> 
	 * @return Returns the Acteco property value 
	 */ 
	public IntegerCol getActeco() 
	{ 
		// This returns the live collection, so entries added or removed by the caller change this
		// element directly.
		return(_acteco); 
	} 
 
	/** 
	 * <p>This is the Get method for the '<b>GuiaExport</b>'  Optional Element Property</p> 
	 * @return Returns the GuiaExport property value 
	 */ 
	public GuiaExport getGuiaExport() 
	{ 
		return(_guiaExport); 
	} 
 
	/** 
	 * <p>This is the Set method for the '<b>GuiaExport</b>' Optional Element Property</p> 
	 * @param value Object of type GuiaExport  to set 
	 * @exception LtException containing the thrown object 
	 * @see #getGuiaExport 
	 */ 
	public void setGuiaExport( GuiaExport value ) throws LtException 
	{ 
		if (value == null) 
		{ 
			_guiaExport = null; 
		} 
		else 
		{ 
			// The child is renamed to GuiaExport before it is stored, so an object built under
			// another element name is written under this element's name.
			setElementName(value.getBase(), "GuiaExport"); 
			_guiaExport = value; 
		} 
 
	} 
 
	/** 
	 * <p>This is the Get method for the '<b>Sucursal</b>'  Optional Element Property</p> 
	 * @throws LtException containing the thrown object 
	 * @return Returns the Sucursal property value 
	 */ 
	public String getSucursal() throws LtException 
	{ 
		if (_isValidSucursal == false) 
			throw(new LtInvalidStateException("The Property Sucursal is not valid. Set SucursalValid = true")); 
 
		return(_sucursal); 
	} 
 
	/** 
	 * <p>This is the Set method for the '<b>Sucursal</b>' Optional Element Property</p> 
	 * @param value String to set 
	 * @exception LtException containing the thrown object 
	 */ 
	public void setSucursal( String value ) throws LtException 
	{ 
		value = WhitespaceUtils.preserve(value);
		_elementInfo[7].checkRestriction(value);
		_isValidSucursal = true;
		_sucursal = value; 
	} 
 
	/** 
	 * <p>This is the Sucursal property Valid Flag. This property only applies to optional elements.</p> 
	 * @return Returns whether the Sucursal property is valid 
	 */ 
	public boolean isValidSucursal() 
	{ 
		return _isValidSucursal; 
	} 
 
	/** 
	 * <p>This is the Sucursal property Valid Flag. Setting this flag to true creates the Sucursal element. 
	 * Setting it to false destroys it</p> 
	 * @param value boolean representing whether the property is Valid or not 
	 * @throws LtException containing the thrown object 
	 * @see #isValidSucursal 
	 */ 
	public void setValidSucursal( boolean value ) throws LtException 
	{ 
		if (value != _isValidSucursal) 
		{ 
			setSucursal(""); 
			_isValidSucursal = value; 
		} 
 
	} 
 
	/** 
	 * <p>This is the Get method for the '<b>CdgSIISucur</b>'  Optional Element Property</p> 
	 * @throws LtException containing the thrown object 
	 * @return Returns the CdgSIISucur property value 
	 */ 
	public BigInteger getCdgSIISucur() throws LtException 
	{ 
		if (_isValidCdgSIISucur == false) 
			throw(new LtInvalidStateException("The Property CdgSIISucur is not valid. Set CdgSIISucurValid = true")); 
 
		return(_cdgSIISucur); 
	} 
 
	/** 
	 * <p>This is the Set method for the '<b>CdgSIISucur</b>' Optional Element Property</p> 
	 * @param value BigInteger to set 
	 * @exception LtException containing the thrown object 
	 */ 
	public void setCdgSIISucur( BigInteger value ) throws LtException 
	{ 
		// Unlike the string setters, there is no whitespace step here; the restriction check is
		// applied straight to the BigInteger.
		_elementInfo[8].checkRestriction(value);
		_isValidCdgSIISucur = true;
		_cdgSIISucur = value; 
	} 
 
	/** 
	 * <p>This is the CdgSIISucur property Valid Flag. This property only applies to optional elements.</p> 
	 * @return Returns whether the CdgSIISucur property is valid 
	 */ 
	public boolean isValidCdgSIISucur() 
	{ 
		return _isValidCdgSIISucur; 
	} 
 
	/** 
	 * <p>This is the CdgSIISucur property Valid Flag. Setting this flag to true creates the CdgSIISucur element. 
	 * Setting it to false destroys it</p> 
	 * @param value boolean representing whether the property is Valid or not 
	 * @throws LtException containing the thrown object 
	 * @see #isValidCdgSIISucur 
	 */ 
	public void setValidCdgSIISucur( boolean value ) throws LtException 
	{ 
		if (value != _isValidCdgSIISucur) 
		{ 
			// The value is reset to the zero placeholder directly, without the restriction check,
			// before the flag takes the requested value. As with the string
			// properties, toggling the flag discards any earlier value.
			_cdgSIISucur = BigInteger.ZERO; 
			_isValidCdgSIISucur = value; 
		} 
 
	} 
 
	/** 
	 * <p>This is the Get method for the '<b>DirOrigen</b>'  Optional Element Property</p> 
	 * @throws LtException containing the thrown object 
	 * @return Returns the DirOrigen property value 
	 */ 
	public String getDirOrigen() throws LtException 
	{ 
		if (_isValidDirOrigen == false) 
			throw(new LtInvalidStateException("The Property DirOrigen is not valid. Set DirOrigenValid = true")); 
 
		return(_dirOrigen); 
	} 
 
	/** 
	 * <p>This is the Set method for the '<b>DirOrigen</b>' Optional Element Property</p> 
	 * @param value String to set 
	 * @exception LtException containing the thrown object 
	 */ 
	public void setDirOrigen( String value ) throws LtException 
	{ 
		value = WhitespaceUtils.preserve(value);
		_elementInfo[9].checkRestriction(value);
		_isValidDirOrigen = true;
		_dirOrigen = value; 
	} 
 
	/** 
	 * <p>This is the DirOrigen property Valid Flag. This property only applies to optional elements.</p> 
	 * @return Returns whether the DirOrigen property is valid 
	 */ 
	public boolean isValidDirOrigen() 
	{ 
		return _isValidDirOrigen; 
	} 
 
	/** 
	 * <p>This is the DirOrigen property Valid Flag. Setting this flag to true creates the DirOrigen element. 
	 * Setting it to false destroys it</p> 
	 * @param value boolean representing whether the property is Valid or not 
	 * @throws LtException containing the thrown object 
	 * @see #isValidDirOrigen 
	 */ 
	public void setValidDirOrigen( boolean value ) throws LtException 
	{ 
		if (value != _isValidDirOrigen) 
		{ 
			setDirOrigen(""); 
			_isValidDirOrigen = value; 
		} 
 
	} 
 
	/** 
	 * <p>This is the Get method for the '<b>CmnaOrigen</b>'  Optional Element Property</p> 
	 * @throws LtException containing the thrown object 
	 * @return Returns the CmnaOrigen property value 
	 */ 
	public String getCmnaOrigen() throws LtException 
	{ 
		if (_isValidCmnaOrigen == false) 
			throw(new LtInvalidStateException("The Property CmnaOrigen is not valid. Set CmnaOrigenValid = true")); 
 
		return(_cmnaOrigen); 
	} 
 
	/** 
	 * <p>This is the Set method for the '<b>CmnaOrigen</b>' Optional Element Property</p> 
	 * @param value String to set 
	 * @exception LtException containing the thrown object 
	 */ 
	public void setCmnaOrigen( String value ) throws LtException 
	{ 
		value = WhitespaceUtils.preserve(value);
		_elementInfo[10].checkRestriction(value);
		_isValidCmnaOrigen = true;
		_cmnaOrigen = value; 
	} 
 
	/** 
	 * <p>This is the CmnaOrigen property Valid Flag. This property only applies to optional elements.</p> 
	 * @return Returns whether the CmnaOrigen property is valid 
	 */ 
	public boolean isValidCmnaOrigen() 
	{ 
		return _isValidCmnaOrigen; 
	} 
 
	/** 
	 * <p>This is the CmnaOrigen property Valid Flag. Setting this flag to true creates the CmnaOrigen element. 
	 * Setting it to false destroys it</p> 
	 * @param value boolean representing whether the property is Valid or not 
	 * @throws LtException containing the thrown object 
	 * @see #isValidCmnaOrigen 
	 */ 
	public void setValidCmnaOrigen( boolean value ) throws LtException 
	{ 
		if (value != _isValidCmnaOrigen) 
		{ 
			setCmnaOrigen(""); 
			_isValidCmnaOrigen = value; 
		} 
 
	} 
 
	/** 
	 * <p>This is the Get method for the '<b>CiudadOrigen</b>'  Optional Element Property</p> 
	 * @throws LtException containing the thrown object 
	 * @return Returns the CiudadOrigen property value 
	 */ 
	public String getCiudadOrigen() throws LtException 
	{ 
		if (_isValidCiudadOrigen == false) 
			throw(new LtInvalidStateException("The Property CiudadOrigen is not valid. Set CiudadOrigenValid = true")); 
 
		return(_ciudadOrigen); 
	} 
 
	/** 
	 * <p>This is the Set method for the '<b>CiudadOrigen</b>' Optional Element Property</p> 
	 * @param value String to set 
	 * @exception LtException containing the thrown object 
	 */ 
	public void setCiudadOrigen( String value ) throws LtException 
	{ 
		value = WhitespaceUtils.preserve(value);
		_elementInfo[11].checkRestriction(value);
		_isValidCiudadOrigen = true;
		_ciudadOrigen = value; 
	} 
 
	/** 
	 * <p>This is the CiudadOrigen property Valid Flag. This property only applies to optional elements.</p> 
	 * @return Returns whether the CiudadOrigen property is valid 
	 */ 
	public boolean isValidCiudadOrigen() 
	{ 
		return _isValidCiudadOrigen; 
	} 
 
	/** 
	 * <p>This is the CiudadOrigen property Valid Flag. Setting this flag to true creates the CiudadOrigen element. 
	 * Setting it to false destroys it</p> 
	 * @param value boolean representing whether the property is Valid or not 
	 * @throws LtException containing the thrown object 
	 * @see #isValidCiudadOrigen 
	 */ 
	public void setValidCiudadOrigen( boolean value ) throws LtException 
	{ 
		if (value != _isValidCiudadOrigen) 
		{ 
			setCiudadOrigen(""); 
			_isValidCiudadOrigen = value; 
		} 
 
	} 
 
	/** 
	 * <p>This is the Get method for the '<b>CdgVendedor</b>'  Optional Element Property</p> 
	 * @throws LtException containing the thrown object 
	 * @return Returns the CdgVendedor property value 
	 */ 
	public String getCdgVendedor() throws LtException 
	{ 
		if (_isValidCdgVendedor == false) 
			throw(new LtInvalidStateException("The Property CdgVendedor is not valid. Set CdgVendedorValid = true")); 
 
		return(_cdgVendedor); 
	} 
 
	/** 
	 * <p>This is the Set method for the '<b>CdgVendedor</b>' Optional Element Property</p> 
	 * @param value String to set 
	 * @exception LtException containing the thrown object 
	 */ 
	public void setCdgVendedor( String value ) throws LtException 
	{ 
		value = WhitespaceUtils.preserve(value);
		_elementInfo[12].checkRestriction(value);
		_isValidCdgVendedor = true;
		_cdgVendedor = value; 
	} 
 
	/** 
	 * <p>This is the CdgVendedor property Valid Flag. This property only applies to optional elements.</p> 
	 * @return Returns whether the CdgVendedor property is valid 
	 */ 
	public boolean isValidCdgVendedor() 
	{ 
		return _isValidCdgVendedor; 
	} 
 
	/** 
	 * <p>This is the CdgVendedor property Valid Flag. Setting this flag to true creates the CdgVendedor element. 
	 * Setting it to false destroys it</p> 
	 * @param value boolean representing whether the property is Valid or not 
	 * @throws LtException containing the thrown object 
	 * @see #isValidCdgVendedor 
	 */ 
	public void setValidCdgVendedor( boolean value ) throws LtException 
	{ 
		if (value != _isValidCdgVendedor) 
		{ 
			setCdgVendedor(""); 
			_isValidCdgVendedor = value; 
		} 
 
	} 
 
	/** 
	 * <p>This is the Get method for the '<b>IdAdicEmisor</b>'  Optional Element Property</p> 
	 * @throws LtException containing the thrown object 
	 * @return Returns the IdAdicEmisor property value 
	 */ 
	public String getIdAdicEmisor() throws LtException 
	{ 
		if (_isValidIdAdicEmisor == false) 
			throw(new LtInvalidStateException("The Property IdAdicEmisor is not valid. Set IdAdicEmisorValid = true")); 
 
		return(_idAdicEmisor); 
	} 
 
	/** 
	 * <p>This is the Set method for the '<b>IdAdicEmisor</b>' Optional Element Property</p> 
	 * @param value String to set 
	 * @exception LtException containing the thrown object 
	 */ 
	public void setIdAdicEmisor( String value ) throws LtException 
	{ 
		value = WhitespaceUtils.preserve(value);
		_elementInfo[13].checkRestriction(value);
		_isValidIdAdicEmisor = true;
		_idAdicEmisor = value; 
	} 
 
	/** 
	 * <p>This is the IdAdicEmisor property Valid Flag. This property only applies to optional elements.</p> 
	 * @return Returns whether the IdAdicEmisor property is valid 
	 */ 
	public boolean isValidIdAdicEmisor() 
	{ 
		return _isValidIdAdicEmisor; 
	} 
 
	/** 
	 * <p>This is the IdAdicEmisor property Valid Flag. Setting this flag to true creates the IdAdicEmisor element. 
	 * Setting it to false destroys it</p> 
	 * @param value boolean representing whether the property is Valid or not 
	 * @throws LtException containing the thrown object 
	 * @see #isValidIdAdicEmisor 
	 */ 
	public void setValidIdAdicEmisor( boolean value ) throws LtException 
	{ 
		if (value != _isValidIdAdicEmisor) 
		{ 
			_idAdicEmisor = ""; 
			_isValidIdAdicEmisor = value; 
		} 
 
	} 
 
	public String getNamespace() { return("http://www.sii.cl/SiiDte"); } 
	public XmlObjectBase getBase() { return(this); } 
 
	/** 
	 * <p>Called when OM events occur; this class ignores them.</p> 
	 * @param msgSource XmlObjectBase object the fired the event 
	 * @param msgType Event Id of the message 
	 * @param data object carried by the event 
	 * @throws LtInvalidStateException LT Exception 
	 */ 
	protected void onEvent( XmlObjectBase msgSource, int msgType, Object data ) 	throws LtInvalidStateException 
	{ 
	} 
 
 
	private static ParentElementInfo _parentElementInfo = null ; 
	private static ElementInfo[] _elementInfo = null ; 
	private static AttributeInfo[] _attributeInfo = null ; 
	// Class Information for the generator to be able to traverse the members of this class 
	protected ParentElementInfo getClassInfo() throws java.lang.Exception 
	{ 
		// This is built once and shared by all instances. It describes Emisor as a sequence
		// element in the SiiDte namespace.
		if (_parentElementInfo == null) 
			// Create the info object for the parent element, see ParentElementInfo for definition 
			_parentElementInfo = new ParentElementInfo ( XmlElementGroupType.Sequence , XmlElementType.Element , "Emisor" , "http://www.sii.cl/SiiDte" , true , false , null , null , ConversionType.type_None , null , false); 
		return _parentElementInfo; 
	} 
	// Member Element Information for the generator to be able to traverse the members of this class 
	protected ElementInfo[] getClassElementInfo() throws java.lang.Exception 
	{ 
		// The metadata array is static and built on first use, so all instances share it. The
		// setters read restrictions from fixed slots, so a slot's index must match the setter that
		// uses it: 0 RUTEmisor, 1 RznSoc, 2 GiroEmis, 4 CorreoEmisor, 7 Sucursal, 8 CdgSIISucur, 9
		// to 13 DirOrigen through IdAdicEmisor. Reordering entries without updating those setters
		// would apply the wrong length or pattern checks.
		if (_elementInfo == null) 
		{ 
			// Create the array of info objects for the elements, see ElementInfo for definition 
			_elementInfo = new ElementInfo[14]; 
			// The RUTEmisor value must match digits, a hyphen, then one digit or K, and be 3 to 10
			// characters long. For example, "12345678-K" is 10 characters and passes, while
			// "12345678-9K" is 11 characters and fails both the length and the pattern.
			_elementInfo[0] = new ElementInfoSeqPrimMnd ( "RUTEmisor" , "http://www.sii.cl/SiiDte" , findGetterMethod( "TelraNia.SiiDte.Emisor", "getRUTEmisor") , findSetterMethod( "TelraNia.SiiDte.Emisor", "setRUTEmisor" , "java.lang.String" ) , null , null , ConversionType.type_String , null , WhitespaceRule.Preserve , new PrimitiveRestrictions("[0-9]+-([0-9]|K)" , "3" , "10" , "" , "" , "" , "" , "-1")); 
			_elementInfo[1] = new ElementInfoSeqPrimMnd ( "RznSoc" , "http://www.sii.cl/SiiDte" , findGetterMethod( "TelraNia.SiiDte.Emisor", "getRznSoc") , findSetterMethod( "TelraNia.SiiDte.Emisor", "setRznSoc" , "java.lang.String" ) , null , null , ConversionType.type_String , null , WhitespaceRule.Preserve , new PrimitiveRestrictions("" , "-1" , "100" , "" , "" , "" , "" , "-1")); 
			_elementInfo[2] = new ElementInfoSeqPrimMnd ( "GiroEmis" , "http://www.sii.cl/SiiDte" , findGetterMethod( "TelraNia.SiiDte.Emisor", "getGiroEmis") , findSetterMethod( "TelraNia.SiiDte.Emisor", "setGiroEmis" , "java.lang.String" ) , null , null , ConversionType.type_String , null , WhitespaceRule.Preserve , new PrimitiveRestrictions("" , "1" , "80" , "" , "" , "" , "" , "-1")); 
			// The two repeating elements are registered with getters only; callers change them
			// through the returned collection rather than through a setter.
			_elementInfo[3] = new ElementInfoSeqPrimCol ( "Telefono" , "http://www.sii.cl/SiiDte" , findGetterMethod( "TelraNia.SiiDte.Emisor", "getTelefono") ); 
			_elementInfo[4] = new ElementInfoSeqPrimOpt ( "CorreoEmisor" , "http://www.sii.cl/SiiDte" , findGetterMethod( "TelraNia.SiiDte.Emisor", "getCorreoEmisor") , findSetterMethod( "TelraNia.SiiDte.Emisor", "setCorreoEmisor" , "java.lang.String" ) , findGetterMethod( "TelraNia.SiiDte.Emisor", "isValidCorreoEmisor") , null , null , ConversionType.type_String , null , WhitespaceRule.Preserve , new PrimitiveRestrictions("" , "-1" , "80" , "" , "" , "" , "" , "-1")); 
			_elementInfo[5] = new ElementInfoSeqPrimCol ( "Acteco" , "http://www.sii.cl/SiiDte" , findGetterMethod( "TelraNia.SiiDte.Emisor", "getActeco") ); 
			// The GuiaExport class is loaded by name here, so renaming or moving that class breaks
			// metadata setup, and init() then throws InternalError.
			_elementInfo[6] = new ElementInfoSeqClsOpt ( "GuiaExport" , "http://www.sii.cl/SiiDte" , findGetterMethod( "TelraNia.SiiDte.Emisor", "getGuiaExport") , findSetterMethod( "TelraNia.SiiDte.Emisor", "setGuiaExport" , "TelraNia.SiiDte.GuiaExport" ) , XmlElementType.Element , Class.forName("TelraNia.SiiDte.GuiaExport")); 
			_elementInfo[7] = new ElementInfoSeqPrimOpt ( "Sucursal" , "http://www.sii.cl/SiiDte" , findGetterMethod( "TelraNia.SiiDte.Emisor", "getSucursal") , findSetterMethod( "TelraNia.SiiDte.Emisor", "setSucursal" , "java.lang.String" ) , findGetterMethod( "TelraNia.SiiDte.Emisor", "isValidSucursal") , null , null , ConversionType.type_String , null , WhitespaceRule.Preserve , new PrimitiveRestrictions("" , "-1" , "20" , "" , "" , "" , "" , "-1")); 
			// CdgSIISucur is converted as an integer with whitespace collapsed, and the fourth
			// restriction argument is "1", matching the Acteco collection set up in init().
			_elementInfo[8] = new ElementInfoSeqPrimOpt ( "CdgSIISucur" , "http://www.sii.cl/SiiDte" , findGetterMethod( "TelraNia.SiiDte.Emisor", "getCdgSIISucur") , findSetterMethod( "TelraNia.SiiDte.Emisor", "setCdgSIISucur" , "java.math.BigInteger" ) , findGetterMethod( "TelraNia.SiiDte.Emisor", "isValidCdgSIISucur") , null , null , ConversionType.type_Integer , null , WhitespaceRule.Collapse , new PrimitiveRestrictions("" , "-1" , "-1" , "1" , "" , "" , "" , "-1")); 
			_elementInfo[9] = new ElementInfoSeqPrimOpt ( "DirOrigen" , "http://www.sii.cl/SiiDte" , findGetterMethod( "TelraNia.SiiDte.Emisor", "getDirOrigen") , findSetterMethod( "TelraNia.SiiDte.Emisor", "setDirOrigen" , "java.lang.String" ) , findGetterMethod( "TelraNia.SiiDte.Emisor", "isValidDirOrigen") , null , null , ConversionType.type_String , null , WhitespaceRule.Preserve , new PrimitiveRestrictions("" , "-1" , "70" , "" , "" , "" , "" , "-1")); 
			_elementInfo[10] = new ElementInfoSeqPrimOpt ( "CmnaOrigen" , "http://www.sii.cl/SiiDte" , findGetterMethod( "TelraNia.SiiDte.Emisor", "getCmnaOrigen") , findSetterMethod( "TelraNia.SiiDte.Emisor", "setCmnaOrigen" , "java.lang.String" ) , findGetterMethod( "TelraNia.SiiDte.Emisor", "isValidCmnaOrigen") , null , null , ConversionType.type_String , null , WhitespaceRule.Preserve , new PrimitiveRestrictions("" , "-1" , "20" , "" , "" , "" , "" , "-1")); 
			_elementInfo[11] = new ElementInfoSeqPrimOpt ( "CiudadOrigen" , "http://www.sii.cl/SiiDte" , findGetterMethod( "TelraNia.SiiDte.Emisor", "getCiudadOrigen") , findSetterMethod( "TelraNia.SiiDte.Emisor", "setCiudadOrigen" , "java.lang.String" ) , findGetterMethod( "TelraNia.SiiDte.Emisor", "isValidCiudadOrigen") , null , null , ConversionType.type_String , null , WhitespaceRule.Preserve , new PrimitiveRestrictions("" , "-1" , "20" , "" , "" , "" , "" , "-1")); 
			_elementInfo[12] = new ElementInfoSeqPrimOpt ( "CdgVendedor" , "http://www.sii.cl/SiiDte" , findGetterMethod( "TelraNia.SiiDte.Emisor", "getCdgVendedor") , findSetterMethod( "TelraNia.SiiDte.Emisor", "setCdgVendedor" , "java.lang.String" ) , findGetterMethod( "TelraNia.SiiDte.Emisor", "isValidCdgVendedor") , null , null , ConversionType.type_String , null , WhitespaceRule.Preserve , new PrimitiveRestrictions("" , "-1" , "60" , "" , "" , "" , "" , "-1")); 
			_elementInfo[13] = new ElementInfoSeqPrimOpt ( "IdAdicEmisor" , "http://www.sii.cl/SiiDte" , findGetterMethod( "TelraNia.SiiDte.Emisor", "getIdAdicEmisor") , findSetterMethod( "TelraNia.SiiDte.Emisor", "setIdAdicEmisor" , "java.lang.String" ) , findGetterMethod( "TelraNia.SiiDte.Emisor", "isValidIdAdicEmisor") , null , null , ConversionType.type_String , null , WhitespaceRule.Preserve , new PrimitiveRestrictions("" , "1" , "20" , "" , "" , "" , "" , "-1")); 
		} 
		return _elementInfo; 
	} 
	// Member Attribute Information for the generator to be able to traverse the members of this class 
	protected AttributeInfo[] getClassAttributeInfo() throws java.lang.Exception 
	{ 
		// Emisor has no attributes, so the shared array is empty rather than null.
		if (_attributeInfo == null) 
			// Create the array of info objects for the attributes, see AttributeInfo for definition 
			_attributeInfo = new AttributeInfo[0]; 
		return _attributeInfo; 
	} 
 
 
	protected String _rUTEmisor; 
	protected String _rznSoc; 
	protected String _giroEmis; 
	protected StringCol _telefono; 
	protected boolean _isValidCorreoEmisor; 
	protected String _correoEmisor; 
	protected IntegerCol _acteco; 
	protected GuiaExport _guiaExport; 
	protected boolean _isValidSucursal; 
	protected String _sucursal; 
	protected boolean _isValidCdgSIISucur; 
	protected BigInteger _cdgSIISucur; 
	protected boolean _isValidDirOrigen; 
	protected String _dirOrigen; 
	protected boolean _isValidCmnaOrigen; 
	protected String _cmnaOrigen; 
	protected boolean _isValidCiudadOrigen; 
	protected String _ciudadOrigen; 
	protected boolean _isValidCdgVendedor; 
	protected String _cdgVendedor; 
	protected boolean _isValidIdAdicEmisor; 
	protected String _idAdicEmisor; 
}
