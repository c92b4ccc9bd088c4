package MiveTro.SiiDte;

/**
 * The InfoTicket element: eight mandatory fields in a fixed sequence, plus two optional ones
 * (FilaUbicEvento, AsntoUbicEvento). Each optional field carries its own valid flag that decides
 * whether it is present.
 */
public class InfoTicket extends com.daltenex.ltxmllib12.XmlGeneratedClass
  
{

  
	protected
	java.math.BigInteger		_folioTicket;

	
	protected
	com.daltenex.ltxmllib12.DateTime		_fchGenera;

	
	protected
	String		_nmbEvento;

	
	protected
	String		_tpoTicket;

	
	protected
	String		_cdgEvento;

	
	protected
	com.daltenex.ltxmllib12.DateTime		_fchEvento;

	
	protected
	String		_lugarEvento;

	
	protected
	String		_ubicEvento;

	
	protected
	boolean _isValidFilaUbicEvento;
	protected
	String		_filaUbicEvento;

	
	protected
	boolean _isValidAsntoUbicEvento;
	protected
	String		_asntoUbicEvento;

  


	
    /**
     * Constructs a new instance of InfoTicket class
     * with the following fixed element name: InfoTicket
     */
    public InfoTicket()
    {
		// The no-argument form always uses the tag name "InfoTicket". The other constructor lets a
		// parent choose the tag.
		setElementName("InfoTicket");		
        init();
    }
    
    /** 
     * Constructs a new instance of InfoTicket class.
     * The elementName parameter 
     * is used to name the XML tag that represents the root of this Xml Object
     */
    public InfoTicket(String elementName)
    {
		setElementName(elementName);		
        init();
    }
    

    	  
	  

    /**
     * This method will initialize all member variables. It will allocate memory for any object type members
     */
    protected void init()
    {
     try
     {    	 
		// reset the registration indicator
		MiveTro.EnvioBOLETA_v11Lib.Registration.iRegistrationIndicator     =  0  ;
  			
   		    		
		// Mandatory fields start at plain defaults (zero, empty string, empty dateTime) until a
		// setter or the parser fills them.
		_folioTicket     	=   java.math.BigInteger.ZERO;
    		
		// Both date fields are created with the dateTime type. The setters keep that type when
		// they copy a new value in.
		_fchGenera = new com.daltenex.ltxmllib12.DateTime(com.daltenex.ltxmllib12.DateTimeType.dateTime);
    			
		_nmbEvento     	=  "";
    		
		_tpoTicket     	=  "";
    		
		_cdgEvento     	=  "";
    		
		_fchEvento = new com.daltenex.ltxmllib12.DateTime(com.daltenex.ltxmllib12.DateTimeType.dateTime);
    			
		_lugarEvento     	=  "";
    		
		_ubicEvento     	=  "";
    		
		_filaUbicEvento     	=  "";
		// Optional fields start as absent: empty value with the flag false.
		_isValidFilaUbicEvento     	=  false;
    		
		_asntoUbicEvento     	=  "";
		_isValidAsntoUbicEvento     	=  false;
    		
      
		// load the static attribute and element info
        getClassAttributeInfo();
		// The setters index into the static _elementInfo, so it must be loaded here before any
		// setter can run.
		getClassElementInfo();
	}
	catch (com.daltenex.ltxmllib12.exceptions.LtException e)
    {
            e.printStackTrace();
            // Any failure while loading metadata becomes an InternalError, so construction either
            // fully succeeds or throws an Error.
            throw new java.lang.InternalError();
    }
	catch (java.lang.Exception ex)       // the getClassInfo() functions throw the base Exception class
	{
            ex.printStackTrace();
            throw new java.lang.InternalError();
    }        
  }


    /**
     * Performs a deep clone of an object and its members.
     */
    public Object clone() throws java.lang.CloneNotSupportedException
    {
        try
        {
          	InfoTicket newObject = (InfoTicket)super.clone();
          	// init resets every field to a fresh default after the shallow super.clone. That way
          	// the copy gets its own date objects rather than sharing the original's.
          	newObject.init();		// first reset all members to their defaults
          	
        	// The BigInteger is rebuilt from its decimal text. For example, 42 becomes "42" and
        	// back to 42.
        	newObject._folioTicket = new java.math.BigInteger(_folioTicket.toString());        	
        	newObject._fchGenera = (com.daltenex.ltxmllib12.DateTime)_fchGenera.clone() ;
          	
        	// Strings are immutable, so the copy can share the same instances.
        	newObject._nmbEvento     =  _nmbEvento ;     
          	
        	newObject._tpoTicket     =  _tpoTicket ;     
          	
        	newObject._cdgEvento     =  _cdgEvento ;     
          	
        	newObject._fchEvento = (com.daltenex.ltxmllib12.DateTime)_fchEvento.clone() ;
          	
        	newObject._lugarEvento     =  _lugarEvento ;     
          	
        	newObject._ubicEvento     =  _ubicEvento ;     
          	
        	// An optional value is copied only while its flag is set. Otherwise the copy keeps the
        	// empty string from init.
        	if (_isValidFilaUbicEvento)
			        	newObject._filaUbicEvento     =  _filaUbicEvento ;
        	newObject._isValidFilaUbicEvento = _isValidFilaUbicEvento;     
          	
        	if (_isValidAsntoUbicEvento)
			        	newObject._asntoUbicEvento     =  _asntoUbicEvento ;
        	newObject._isValidAsntoUbicEvento = _isValidAsntoUbicEvento;     
          	
          	
          	
            return newObject;
        }
        catch (java.lang.CloneNotSupportedException e)
        {
            e.printStackTrace();
            throw new java.lang.InternalError();
        }
    }
    
    
    	public String getTargetNamespace()
	{
		return "http://www.sii.cl/SiiDte";
	}
      
	/**
	* Gets the FolioTicket element.
	* @see #setFolioTicket(java.math.BigInteger)
	* @exception LtException Thrown for various reasons. Consult the Exception for details
	*/	
    public java.math.BigInteger    getFolioTicket() throws com.daltenex.ltxmllib12.exceptions.LtException
    {
		return _folioTicket  ;
    }
	/**
	* Sets the FolioTicket element.
	* <br><table width="100%" border="0" cellspacing="2" cellpadding="2">
	* <tr><td>Base Type</td><td>integer (Min Value = 1 Max Value = unlimited) </td></tr>
	* <tr><td>Min Length</td><td>n/a</td></tr>
	* <tr><td>Max Length</td><td>n/a</td></tr>
	* <tr><td>Pattern</td><td>n/a</td></tr>
	* <tr><td>Min Inclusive</td><td>1</td></tr>
	* <tr><td>Max Inclusive</td><td>n/a</td></tr>
	* <tr><td>Min Exclusive</td><td>n/a</td></tr>
	* <tr><td>Max Exclusive</td><td>n/a</td></tr>
	* </table>
	* @see #getFolioTicket()
	* @exception LtException Thrown for various reasons. Consult the Exception for details
	*/
	public void   setFolioTicket(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException
    {		
		// checkRestriction throws before the assignment, so a rejected value, such as anything
		// below 1, leaves the old value in place. Index 0 is this field's position in
		// getClassElementInfo; reordering that array would break this lookup.
		_elementInfo[0].checkRestriction(value);
		
		// at this point, our value is valid  
		_folioTicket = value ;
		
		return;
    }
	      
	/**
	* Gets the FchGenera element.
	* @see #setFchGenera(com.daltenex.ltxmllib12.DateTime)
	* @exception LtException Thrown for various reasons. Consult the Exception for details
	*/	
    public com.daltenex.ltxmllib12.DateTime    getFchGenera() throws com.daltenex.ltxmllib12.exceptions.LtException
    {		
		return _fchGenera ;
    }
	/**
	* Sets the FchGenera element.
	* <br><table width="100%" border="0" cellspacing="2" cellpadding="2">
	* <tr><td>Base Type</td><td>dateTime </td></tr>
	* <tr><td>Min Length</td><td>n/a</td></tr>
	* <tr><td>Max Length</td><td>n/a</td></tr>
	* <tr><td>Pattern</td><td>n/a</td></tr>
	* <tr><td>Min Inclusive</td><td>2010-03-10T00:00:00</td></tr>
	* <tr><td>Max Inclusive</td><td>2050-12-31T23:59:59</td></tr>
	* <tr><td>Min Exclusive</td><td>n/a</td></tr>
	* <tr><td>Max Exclusive</td><td>n/a</td></tr>
	* </table>
	* @see #getFchGenera()
	* @exception LtException Thrown for various reasons. Consult the Exception for details
	*/
	public void   setFchGenera(com.daltenex.ltxmllib12.DateTime value) throws com.daltenex.ltxmllib12.exceptions.LtException
    {
		_elementInfo[1].checkRestriction(value);
		// After the range check, the value is written into the existing DateTime with this field's
		// own type, instead of replacing the reference.
		_fchGenera.setDateTime(value,_fchGenera.getType()) ;
		
		return;
		
    }
	      
	/**
	* Gets the NmbEvento element.
	* @see #setNmbEvento(String)
	* @exception LtException Thrown for various reasons. Consult the Exception for details
	*/	
    public String    getNmbEvento() throws com.daltenex.ltxmllib12.exceptions.LtException
    {		
		return _nmbEvento ;
    }
	/**
	* Sets the NmbEvento element.
	* <br><table width="100%" border="0" cellspacing="2" cellpadding="2">
	* <tr><td>Base Type</td><td>string. </td></tr>
	* <tr><td>Min Length</td><td>n/a</td></tr>
	* <tr><td>Max Length</td><td>80</td></tr>
	* <tr><td>Pattern</td><td>n/a</td></tr>
	* <tr><td>Min Inclusive</td><td>n/a</td></tr>
	* <tr><td>Max Inclusive</td><td>n/a</td></tr>
	* <tr><td>Min Exclusive</td><td>n/a</td></tr>
	* <tr><td>Max Exclusive</td><td>n/a</td></tr>
	* </table>
	* @see #getNmbEvento()
	* @exception LtException Thrown for various reasons. Consult the Exception for details
	*/
	public void   setNmbEvento(String value) throws com.daltenex.ltxmllib12.exceptions.LtException
    {		
		// pre-process the string
		value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);		
		// The length limit of 80 is checked on the whitespace-processed string, so the stored
		// value is exactly what was checked.
		_elementInfo[2].checkRestriction(value);
		
		// at this point, our value is valid  
		_nmbEvento = value ;
		
		return;
    }
	      
	/**
	* Gets the TpoTicket element.
	* @see #setTpoTicket(String)
	* @exception LtException Thrown for various reasons. Consult the Exception for details
	*/	
    public String    getTpoTicket() throws com.daltenex.ltxmllib12.exceptions.LtException
    {		
		return _tpoTicket ;
    }
	/**
	* Sets the TpoTicket element.
	* <br><table width="100%" border="0" cellspacing="2" cellpadding="2">
	* <tr><td>Base Type</td><td>string. </td></tr>
	* <tr><td>Min Length</td><td>n/a</td></tr>
	* <tr><td>Max Length</td><td>10</td></tr>
	* <tr><td>Pattern</td><td>n/a</td></tr>
	* <tr><td>Min Inclusive</td><td>n/a</td></tr>
	* <tr><td>Max Inclusive</td><td>n/a</td></tr>
	* <tr><td>Min Exclusive</td><td>n/a</td></tr>
	* <tr><td>Max Exclusive</td><td>n/a</td></tr>
	* </table>
	* @see #getTpoTicket()
	* @exception LtException Thrown for various reasons. Consult the Exception for details
	*/
	public void   setTpoTicket(String value) throws com.daltenex.ltxmllib12.exceptions.LtException
    {		
		// pre-process the string
		value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);		
		// Index 3 is TpoTicket's slot in the element array. The maximum length is 10.
		_elementInfo[3].checkRestriction(value);
		
		// at this point, our value is valid  
		_tpoTicket = value ;
		
		return;
    }
	      
	/**
	* Gets the CdgEvento element.
	* @see #setCdgEvento(String)
	* @exception LtException Thrown for various reasons. Consult the Exception for details
	*/	
    public String    getCdgEvento() throws com.daltenex.ltxmllib12.exceptions.LtException
    {		
		return _cdgEvento ;
    }
	/**
	* Sets the CdgEvento element.
	* <br><table width="100%" border="0" cellspacing="2" cellpadding="2">
	* <tr><td>Base Type</td><td>string. </td></tr>
	* <tr><td>Min Length</td><td>n/a</td></tr>
	* <tr><td>Max Length</td><td>5</td></tr>
	* <tr><td>Pattern</td><td>n/a</td></tr>
	* <tr><td>Min Inclusive</td><td>n/a</td></tr>
	* <tr><td>Max Inclusive</td><td>n/a</td></tr>
	* <tr><td>Min Exclusive</td><td>n/a</td></tr>
	* <tr><td>Max Exclusive</td><td>n/a</td></tr>
	* </table>
	* @see #getCdgEvento()
	* @exception LtException Thrown for various reasons. Consult the Exception for details
	*/
	public void   setCdgEvento(String value) throws com.daltenex.ltxmllib12.exceptions.LtException
    {		
		// pre-process the string
		value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);		
		// Index 4 is CdgEvento's slot. The maximum length is 5.
		_elementInfo[4].checkRestriction(value);
		
		// at this point, our value is valid  
		_cdgEvento = value ;
		
		return;
    }
	      
	/**
	* Gets the FchEvento element.
	* @see #setFchEvento(com.daltenex.ltxmllib12.DateTime)
	* @exception LtException Thrown for various reasons. Consult the Exception for details
	*/	
    public com.daltenex.ltxmllib12.DateTime    getFchEvento() throws com.daltenex.ltxmllib12.exceptions.LtException
    {		
		return _fchEvento ;
    }
	/**
	* Sets the FchEvento element.
	* <br><table width="100%" border="0" cellspacing="2" cellpadding="2">
	* <tr><td>Base Type</td><td>dateTime </td></tr>
	* <tr><td>Min Length</td><td>n/a</td></tr>
	* <tr><td>Max Length</td><td>n/a</td></tr>
	* <tr><td>Pattern</td><td>n/a</td></tr>
	* <tr><td>Min Inclusive</td><td>2010-03-10T00:00:00</td></tr>
	* <tr><td>Max Inclusive</td><td>2050-12-31T23:59:59</td></tr>
	* <tr><td>Min Exclusive</td><td>n/a</td></tr>
	* <tr><td>Max Exclusive</td><td>n/a</td></tr>
	* </table>
	* @see #getFchEvento()
	* @exception LtException Thrown for various reasons. Consult the Exception for details
	*/
	public void   setFchEvento(com.daltenex.ltxmllib12.DateTime value) throws com.daltenex.ltxmllib12.exceptions.LtException
    {
		// Same date range check as FchGenera, using slot 5.
		_elementInfo[5].checkRestriction(value);
		_fchEvento.setDateTime(value,_fchEvento.getType()) ;
		
		return;
		
    }
	      
	/**
	* Gets the LugarEvento element.
	* @see #setLugarEvento(String)
	* @exception LtException Thrown for various reasons. Consult the Exception for details
	*/	
    public String    getLugarEvento() throws com.daltenex.ltxmllib12.exceptions.LtException
    {		
		return _lugarEvento ;
    }
	/**
	* Sets the LugarEvento element.
	* <br><table width="100%" border="0" cellspacing="2" cellpadding="2">
	* <tr><td>Base Type</td><td>string. </td></tr>
	* <tr><td>Min Length</td><td>n/a</td></tr>
	* <tr><td>Max Length</td><td>80</td></tr>
	* <tr><td>Pattern</td><td>n/a</td></tr>
	* <tr><td>Min Inclusive</td><td>n/a</td></tr>
	* <tr><td>Max Inclusive</td><td>n/a</td></tr>
	* <tr><td>Min Exclusive</td><td>n/a</td></tr>
	* <tr><td>Max Exclusive</td><td>n/a</td></tr>
	* </table>
	* @see #getLugarEvento()
	* @exception LtException Thrown for various reasons. Consult the Exception for details
	*/
	public void   setLugarEvento(String value) throws com.daltenex.ltxmllib12.exceptions.LtException
    {		
		// pre-process the string
		value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);		
		// Index 6 is LugarEvento's slot. The maximum length is 80.
		_elementInfo[6].checkRestriction(value);
		
		// at this point, our value is valid  
		_lugarEvento = value ;
		
		return;
    }
	      
	/**
	* Gets the UbicEvento element.
	* @see #setUbicEvento(String)
	* @exception LtException Thrown for various reasons. Consult the Exception for details
	*/	
    public String    getUbicEvento() throws com.daltenex.ltxmllib12.exceptions.LtException
    {		
		return _ubicEvento ;
    }
	/**
	* Sets the UbicEvento element.
	* <br><table width="100%" border="0" cellspacing="2" cellpadding="2">
	* <tr><td>Base Type</td><td>string. </td></tr>
	* <tr><td>Min Length</td><td>n/a</td></tr>
	* <tr><td>Max Length</td><td>20</td></tr>
	* <tr><td>Pattern</td><td>n/a</td></tr>
	* <tr><td>Min Inclusive</td><td>n/a</td></tr>
	* <tr><td>Max Inclusive</td><td>n/a</td></tr>
	* <tr><td>Min Exclusive</td><td>n/a</td></tr>
	* <tr><td>Max Exclusive</td><td>n/a</td></tr>
	* </table>
	* @see #getUbicEvento()
	* @exception LtException Thrown for various reasons. Consult the Exception for details
	*/
	public void   setUbicEvento(String value) throws com.daltenex.ltxmllib12.exceptions.LtException
    {		
		// pre-process the string
		value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);		
		// Index 7 is UbicEvento's slot. The maximum length is 20.
		_elementInfo[7].checkRestriction(value);
		
		// at this point, our value is valid  
		_ubicEvento = value ;
		
		return;
    }
	  
	public String    getFilaUbicEvento() throws com.daltenex.ltxmllib12.exceptions.LtException
    {		
		// Reading an absent optional field throws instead of returning the empty placeholder.
		if (!_isValidFilaUbicEvento) throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property FilaUbicEvento is not valid. Set FilaUbicEventoValid = true");
		return _filaUbicEvento ;
    }


	/**
	* Sets the FilaUbicEvento element.
	* <br><table width="100%" border="0" cellspacing="2" cellpadding="2">
	* <tr><td>Base Type</td><td>string. </td></tr>
	* <tr><td>Min Length</td><td>n/a</td></tr>
	* <tr><td>Max Length</td><td>3</td></tr>
	* <tr><td>Pattern</td><td>n/a</td></tr>
	* <tr><td>Min Inclusive</td><td>n/a</td></tr>
	* <tr><td>Max Inclusive</td><td>n/a</td></tr>
	* <tr><td>Min Exclusive</td><td>n/a</td></tr>
	* <tr><td>Max Exclusive</td><td>n/a</td></tr>
	* </table>
	* @see #getFilaUbicEvento()
	* @exception LtException Thrown for various reasons. Consult the Exception for details
	*/
	public void   setFilaUbicEvento(String value) throws com.daltenex.ltxmllib12.exceptions.LtException
    {		
		// pre-process the string
		value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);		
		// Slot 8, maximum length 3. A failed check leaves both the value and the flag unchanged.
		_elementInfo[8].checkRestriction(value);
		
		// at this point, our value is valid  
		_isValidFilaUbicEvento = true;
		_filaUbicEvento = value ;
		
		return;
    }
		
	public boolean isValidFilaUbicEvento() 
	{			
		return _isValidFilaUbicEvento;		
	}
	
	
	
	/**
	 * Sets/clears the FilaUbicEventoValid flag. Changing the flag also resets the property to an empty string.
	 * Use this to remove the FilaUbicEvento or to indicate that there is no value 
	 */
	public void setValidFilaUbicEvento(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException
    {
		// Acts only when the flag changes. The call to setFilaUbicEvento("") marks the field
		// valid, then the next line sets the requested flag. Clearing therefore leaves "" and
		// false; enabling leaves "" and true.
		if (value != _isValidFilaUbicEvento)
		{
			setFilaUbicEvento("");
			_isValidFilaUbicEvento = value;
		}
    }
	  
	public String    getAsntoUbicEvento() throws com.daltenex.ltxmllib12.exceptions.LtException
    {		
		// Reading an absent optional field throws instead of returning the empty placeholder.
		if (!_isValidAsntoUbicEvento) throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property AsntoUbicEvento is not valid. Set AsntoUbicEventoValid = true");
		return _asntoUbicEvento ;
    }


	/**
	* Sets the AsntoUbicEvento element.
	* <br><table width="100%" border="0" cellspacing="2" cellpadding="2">
	* <tr><td>Base Type</td><td>string. </td></tr>
	* <tr><td>Min Length</td><td>n/a</td></tr>
	* <tr><td>Max Length</td><td>3</td></tr>
	* <tr><td>Pattern</td><td>n/a</td></tr>
	* <tr><td>Min Inclusive</td><td>n/a</td></tr>
	* <tr><td>Max Inclusive</td><td>n/a</td></tr>
	* <tr><td>Min Exclusive</td><td>n/a</td></tr>
	* <tr><td>Max Exclusive</td><td>n/a</td></tr>
	* </table>
	* @see #getAsntoUbicEvento()
	* @exception LtException Thrown for various reasons. Consult the Exception for details
	*/
	public void   setAsntoUbicEvento(String value) throws com.daltenex.ltxmllib12.exceptions.LtException
    {		
		// pre-process the string
		value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);		
		// Slot 9, maximum length 3. A failed check leaves both the value and the flag unchanged.
		_elementInfo[9].checkRestriction(value);
		
		// at this point, our value is valid  
		_isValidAsntoUbicEvento = true;
		_asntoUbicEvento = value ;
		
		return;
    }
		
	public boolean isValidAsntoUbicEvento() 
	{			
		return _isValidAsntoUbicEvento;		
	}
	
	
	
	/**
	 * Sets/clears the AsntoUbicEventoValid flag. Changing the flag also resets the property to an empty string.
	 * Use this to remove the AsntoUbicEvento or to indicate that there is no value 
	 */
	public void setValidAsntoUbicEvento(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException
    {
		// Acts only when the flag changes. The inner setter sets the flag to true, which this line
		// then overrides with the requested value.
		if (value != _isValidAsntoUbicEvento)
		{
			setAsntoUbicEvento("");
			_isValidAsntoUbicEvento = value;
		}
    }
	  
      
    public String    getNamespace()
    {
		return "http://www.sii.cl/SiiDte";
    }
    
	public com.daltenex.ltxmllib12.XmlObjectBase getBase()
    {
	        return this;
    }
	      
	
	protected void onEvent(
		com.daltenex.ltxmllib12.XmlObjectBase		    msgSource,
		int				msgType,
		Object				data) throws com.daltenex.ltxmllib12.exceptions.LtInvalidStateException
	{    
	}

	/**
	 * Static metadata is built once and shared by every InfoTicket instance.
	 */
	private static com.daltenex.ltxmllib12.ParentElementInfo _parentElementInfo = null;
	private static com.daltenex.ltxmllib12.ElementInfo[] _elementInfo = null;	
	private static com.daltenex.ltxmllib12.AttributeInfo[] _attributeInfo = null;	
	
	protected com.daltenex.ltxmllib12.ParentElementInfo getClassInfo() throws java.lang.Exception
	{
		if (_parentElementInfo == null)
        {
			// Marks InfoTicket as a global sequence element in the SiiDte namespace, with no base
			// type.
			_parentElementInfo = new com.daltenex.ltxmllib12.ParentElementInfo(
					com.daltenex.ltxmllib12.XmlElementGroupType.Sequence,
					com.daltenex.ltxmllib12.XmlElementType.Element,
					"InfoTicket",
					"http://www.sii.cl/SiiDte",
					true,   // m_IsGlobal
					false,     // Abstract
					null,      // base class name
					null,	   // namespace of base class
					com.daltenex.ltxmllib12.ConversionType.type_None,
					null,	   // name of SimpleType (if type is a primitive)
					false // m_IsPrimitive
					);
        }
		
		return _parentElementInfo;
	}
	
	protected com.daltenex.ltxmllib12.ElementInfo[] getClassElementInfo() throws java.lang.Exception
	{
		if (_elementInfo == null)
        {
			// The array order is the element order in the sequence, and each entry's index is the
			// one its setter uses. The two Opt entries use the isValid getters to decide whether
			// their element is present.
			_elementInfo =           new com.daltenex.ltxmllib12.ElementInfo[]{
				new
   					com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd(
					                "FolioTicket",            // elementName
									"http://www.sii.cl/SiiDte",   // namespace

					                this.findGetterMethod("MiveTro.SiiDte.InfoTicket", "getFolioTicket"),            //    getter-method-name,                    
					                this.findSetterMethod("MiveTro.SiiDte.InfoTicket", "setFolioTicket", "java.math.BigInteger"),            //    setter-method-name,                    
					                null,            // isValid method, null if the property is mandatory
                                    null,                    // get count method.
									com.daltenex.ltxmllib12.ConversionType.type_Integer,   // ConversionType
                                
									null,	// base class name of the simple type
                                    com.daltenex.ltxmllib12.WhitespaceRule.Collapse,
									new com.daltenex.ltxmllib12.PrimitiveRestrictions(
                                       "",       // Pattern
                                       "-1",      // minLength
                                       "-1",      // maxLength
                                       "1", // minInclusive value
                                       "",   // maxInclusive value
                                       "",   // minExclusive value
                                       "",   // maxExclusive value
                                       "-1"   // totalDigits
					               )
					)
				,
				new
   					com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd(
					                "FchGenera",            // elementName
									"http://www.sii.cl/SiiDte",   // namespace

					                this.findGetterMethod("MiveTro.SiiDte.InfoTicket", "getFchGenera"),            //    getter-method-name,                    
					                this.findSetterMethod("MiveTro.SiiDte.InfoTicket", "setFchGenera", "com.daltenex.ltxmllib12.DateTime"),            //    setter-method-name,                    
					                null,            // isValid method, null if the property is mandatory
                                    null,                    // get count method.
									com.daltenex.ltxmllib12.ConversionType.type_DateTime,   // ConversionType
                                
									null,	// base class name of the simple type
                                    com.daltenex.ltxmllib12.WhitespaceRule.Collapse,
									new com.daltenex.ltxmllib12.PrimitiveRestrictions(
                                       "",       // Pattern
                                       "-1",      // minLength
                                       "-1",      // maxLength
                                       "2010-03-10T00:00:00", // minInclusive value
                                       "2050-12-31T23:59:59",   // maxInclusive value
                                       "",   // minExclusive value
                                       "",   // maxExclusive value
                                       "-1"   // totalDigits
					               )
					)
				,
				new
   					com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd(
					                "NmbEvento",            // elementName
									"http://www.sii.cl/SiiDte",   // namespace

					                this.findGetterMethod("MiveTro.SiiDte.InfoTicket", "getNmbEvento"),            //    getter-method-name,                    
					                this.findSetterMethod("MiveTro.SiiDte.InfoTicket", "setNmbEvento", "java.lang.String"),            //    setter-method-name,                    
					                null,            // isValid method, null if the property is mandatory
                                    null,                    // get count method.
									com.daltenex.ltxmllib12.ConversionType.type_String,   // ConversionType
                                
									null,	// base class name of the simple type
                                    com.daltenex.ltxmllib12.WhitespaceRule.Preserve,
									new com.daltenex.ltxmllib12.PrimitiveRestrictions(
                                       "",       // Pattern
                                       "-1",      // minLength
                                       "80",      // maxLength
                                       "", // minInclusive value
                                       "",   // maxInclusive value
                                       "",   // minExclusive value
                                       "",   // maxExclusive value
                                       "-1"   // totalDigits
					               )
					)
				,
				new
   					com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd(
					                "TpoTicket",            // elementName
									"http://www.sii.cl/SiiDte",   // namespace

					                this.findGetterMethod("MiveTro.SiiDte.InfoTicket", "getTpoTicket"),            //    getter-method-name,                    
					                this.findSetterMethod("MiveTro.SiiDte.InfoTicket", "setTpoTicket", "java.lang.String"),            //    setter-method-name,                    
					                null,            // isValid method, null if the property is mandatory
                                    null,                    // get count method.
									com.daltenex.ltxmllib12.ConversionType.type_String,   // ConversionType
                                
									null,	// base class name of the simple type
                                    com.daltenex.ltxmllib12.WhitespaceRule.Preserve,
									new com.daltenex.ltxmllib12.PrimitiveRestrictions(
                                       "",       // Pattern
                                       "-1",      // minLength
                                       "10",      // maxLength
                                       "", // minInclusive value
                                       "",   // maxInclusive value
                                       "",   // minExclusive value
                                       "",   // maxExclusive value
                                       "-1"   // totalDigits
					               )
					)
				,
				new
   					com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd(
					                "CdgEvento",            // elementName
									"http://www.sii.cl/SiiDte",   // namespace

					                this.findGetterMethod("MiveTro.SiiDte.InfoTicket", "getCdgEvento"),            //    getter-method-name,                    
					                this.findSetterMethod("MiveTro.SiiDte.InfoTicket", "setCdgEvento", "java.lang.String"),            //    setter-method-name,                    
					                null,            // isValid method, null if the property is mandatory
                                    null,                    // get count method.
									com.daltenex.ltxmllib12.ConversionType.type_String,   // ConversionType
                                
									null,	// base class name of the simple type
                                    com.daltenex.ltxmllib12.WhitespaceRule.Preserve,
									new com.daltenex.ltxmllib12.PrimitiveRestrictions(
                                       "",       // Pattern
                                       "-1",      // minLength
                                       "5",      // maxLength
                                       "", // minInclusive value
                                       "",   // maxInclusive value
                                       "",   // minExclusive value
                                       "",   // maxExclusive value
                                       "-1"   // totalDigits
					               )
					)
				,
				new
   					com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd(
					                "FchEvento",            // elementName
									"http://www.sii.cl/SiiDte",   // namespace

					                this.findGetterMethod("MiveTro.SiiDte.InfoTicket", "getFchEvento"),            //    getter-method-name,                    
					                this.findSetterMethod("MiveTro.SiiDte.InfoTicket", "setFchEvento", "com.daltenex.ltxmllib12.DateTime"),            //    setter-method-name,                    
					                null,            // isValid method, null if the property is mandatory
                                    null,                    // get count method.
									com.daltenex.ltxmllib12.ConversionType.type_DateTime,   // ConversionType
                                
									null,	// base class name of the simple type
                                    com.daltenex.ltxmllib12.WhitespaceRule.Collapse,
									new com.daltenex.ltxmllib12.PrimitiveRestrictions(
                                       "",       // Pattern
                                       "-1",      // minLength
                                       "-1",      // maxLength
                                       "2010-03-10T00:00:00", // minInclusive value
                                       "2050-12-31T23:59:59",   // maxInclusive value
                                       "",   // minExclusive value
                                       "",   // maxExclusive value
                                       "-1"   // totalDigits
					               )
					)
				,
				new
   					com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd(
					                "LugarEvento",            // elementName
									"http://www.sii.cl/SiiDte",   // namespace

					                this.findGetterMethod("MiveTro.SiiDte.InfoTicket", "getLugarEvento"),            //    getter-method-name,                    
					                this.findSetterMethod("MiveTro.SiiDte.InfoTicket", "setLugarEvento", "java.lang.String"),            //    setter-method-name,                    
					                null,            // isValid method, null if the property is mandatory
                                    null,                    // get count method.
									com.daltenex.ltxmllib12.ConversionType.type_String,   // ConversionType
                                
									null,	// base class name of the simple type
                                    com.daltenex.ltxmllib12.WhitespaceRule.Preserve,
									new com.daltenex.ltxmllib12.PrimitiveRestrictions(
                                       "",       // Pattern
                                       "-1",      // minLength
                                       "80",      // maxLength
                                       "", // minInclusive value
                                       "",   // maxInclusive value
                                       "",   // minExclusive value
                                       "",   // maxExclusive value
                                       "-1"   // totalDigits
					               )
					)
				,
				new
   					com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd(
					                "UbicEvento",            // elementName
									"http://www.sii.cl/SiiDte",   // namespace

					                this.findGetterMethod("MiveTro.SiiDte.InfoTicket", "getUbicEvento"),            //    getter-method-name,                    
					                this.findSetterMethod("MiveTro.SiiDte.InfoTicket", "setUbicEvento", "java.lang.String"),            //    setter-method-name,                    
					                null,            // isValid method, null if the property is mandatory
                                    null,                    // get count method.
									com.daltenex.ltxmllib12.ConversionType.type_String,   // ConversionType
                                
									null,	// base class name of the simple type
                                    com.daltenex.ltxmllib12.WhitespaceRule.Preserve,
									new com.daltenex.ltxmllib12.PrimitiveRestrictions(
                                       "",       // Pattern
                                       "-1",      // minLength
                                       "20",      // maxLength
                                       "", // minInclusive value
                                       "",   // maxInclusive value
                                       "",   // minExclusive value
                                       "",   // maxExclusive value
                                       "-1"   // totalDigits
					               )
					)
				,
				new
   					com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt(
					                "FilaUbicEvento",            // elementName
									"http://www.sii.cl/SiiDte",   // namespace

					                this.findGetterMethod("MiveTro.SiiDte.InfoTicket", "getFilaUbicEvento"),            //    getter-method-name,                    
					                this.findSetterMethod("MiveTro.SiiDte.InfoTicket", "setFilaUbicEvento", "java.lang.String"),            //    setter-method-name,                    
					                this.findGetterMethod("MiveTro.SiiDte.InfoTicket", "isValidFilaUbicEvento"),            // isValid method of the optional property
									com.daltenex.ltxmllib12.ConversionType.type_String,   // ConversionType
                                
									null,	// base class name of the simple type
                                    com.daltenex.ltxmllib12.WhitespaceRule.Preserve,
									new com.daltenex.ltxmllib12.PrimitiveRestrictions(
                                       "",       // Pattern
                                       "-1",      // minLength
                                       "3",      // maxLength
                                       "", // minInclusive value
                                       "",   // maxInclusive value
                                       "",   // minExclusive value
                                       "",   // maxExclusive value
                                       "-1"   // totalDigits
					               )
					)
				,
				new
   					com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt(
					                "AsntoUbicEvento",            // elementName
									"http://www.sii.cl/SiiDte",   // namespace

					                this.findGetterMethod("MiveTro.SiiDte.InfoTicket", "getAsntoUbicEvento"),            //    getter-method-name,                    
					                this.findSetterMethod("MiveTro.SiiDte.InfoTicket", "setAsntoUbicEvento", "java.lang.String"),            //    setter-method-name,                    
					                this.findGetterMethod("MiveTro.SiiDte.InfoTicket", "isValidAsntoUbicEvento"),            // isValid method of the optional property
									com.daltenex.ltxmllib12.ConversionType.type_String,   // ConversionType
                                
									null,	// base class name of the simple type
                                    com.daltenex.ltxmllib12.WhitespaceRule.Preserve,
									new com.daltenex.ltxmllib12.PrimitiveRestrictions(
                                       "",       // Pattern
                                       "-1",      // minLength
                                       "3",      // maxLength
                                       "", // minInclusive value
                                       "",   // maxInclusive value
                                       "",   // minExclusive value
                                       "",   // maxExclusive value
                                       "-1"   // totalDigits
					               )
					)
			};
        }
		
		return _elementInfo;
	}
	
	  
	protected com.daltenex.ltxmllib12.AttributeInfo[] getClassAttributeInfo() throws java.lang.Exception
	{
		 if (_attributeInfo == null)
        {            	            				
            	// Empty because InfoTicket has no attributes. It is still a non-null array.
            	_attributeInfo = new com.daltenex.ltxmllib12.AttributeInfo[]{};
        }
		
		return _attributeInfo;
	}
	
	

		      


	  

		
		
}
