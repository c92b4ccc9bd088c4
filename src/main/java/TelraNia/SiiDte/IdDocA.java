package TelraNia.SiiDte;

import TelraNia.EnvioDTE_v10Lib.Registration;

/**
 * Each property follows one of four shapes: a mandatory value with plain get and set, an optional
 * enum whose setter stores without a restriction check, an optional primitive whose setter checks
 * the matching ElementInfo entry first, or the MntPagos collection with only a getter.
 */
public class IdDocA extends com.daltenex.ltxmllib12.XmlGeneratedClass 
{
	
    /**
     * Uses the element name IdDoc, the same name the static parent info in getClassInfo is built
     * with.
     */
    public IdDocA() { 
	
		setElementName("IdDoc");
		init();
	}

    /**
     * Lets the caller choose the element name; the static ParentElementInfo still carries IdDoc,
     * because it is built once and shared by all instances.
     */
    public IdDocA(final String elementName) {
    	
        setElementName(elementName);
        init();
    }

    /**
     * Runs from both constructors and from clone, so every new object and every copy starts from
     * these same defaults before any value is copied in.
     */
    protected void init() {
    
    	try {

			// Sets the static Registration.iRegistrationIndicator to 0 on every init, which
			// includes every construction and every clone.
			Registration.iRegistrationIndicator = 0;
	
			// Mandatory defaults are stored straight into the fields, so checkRestriction is not
			// applied to them; for example Folio starts at zero here even though setFolio would
			// check that value against its ElementInfo entry.
			_tipoDTE = LIQType.n43;
			_folio = java.math.BigInteger.ZERO; 
			// Each date field gets its own date-typed DateTime instance, because the date setters
			// later write into this instance with setDateTime instead of replacing the reference.
			_fchEmis = new com.daltenex.ltxmllib12.DateTime(com.daltenex.ltxmllib12.DateTimeType.date);
			_indServicio = IdDocA_IndServicio.n1;
			// Optional values start as a default constant with the flag false, so the matching
			// getter throws LtInvalidStateException until a setter or setValid call makes the
			// value valid; setValid resets to these same constants, so keep the two in step.
			_isValidIndServicio = false;
			_mntBruto = IdDocA_MntBruto.n1;
			_isValidMntBruto = false;
			_fmaPago = IdDocA_FmaPago.n1;
			_isValidFmaPago = false;
			_fchCancel = new com.daltenex.ltxmllib12.DateTime(com.daltenex.ltxmllib12.DateTimeType.date);
			_isValidFchCancel = false;
			_mntCancel = java.math.BigInteger.ZERO;
			_isValidMntCancel = false;
			_saldoInsol = java.math.BigInteger.ZERO; 
			_isValidSaldoInsol = false;
			// A new collection is made for each object, so MntPagos entries are never shared
			// between instances, including between a clone and its source.
			_mntPagos = new MntPagosACol("MntPagos", "http://www.sii.cl/SiiDte", 0, 30);
			_periodoDesde = new com.daltenex.ltxmllib12.DateTime(com.daltenex.ltxmllib12.DateTimeType.date);
			_isValidPeriodoDesde = false;
			_periodoHasta = new com.daltenex.ltxmllib12.DateTime(com.daltenex.ltxmllib12.DateTimeType.date);
			_isValidPeriodoHasta = false;
			_medioPago = MedioPagoType.CH;
			_isValidMedioPago = false;
			_tpoCtaPago = IdDocA_TpoCtaPago.AHORRO;
			_isValidTpoCtaPago = false;
			// String defaults are stored directly rather than through the setters, so neither
			// WhitespaceUtils.preserve nor checkRestriction runs on them here.
			_numCtaPago = ""; 
			_isValidNumCtaPago = false;
			_bcoPago = "";
			_isValidBcoPago = false;
			_termPagoCdg = "";
			_isValidTermPagoCdg = false;
			_termPagoGlosa = ""; 
			_isValidTermPagoGlosa = false;
			_termPagoDias = java.math.BigInteger.ZERO;
			_isValidTermPagoDias = false;
			_fchVenc = new com.daltenex.ltxmllib12.DateTime(com.daltenex.ltxmllib12.DateTimeType.date);
			_isValidFchVenc = false;
			
			 // These calls fill the static attribute and element tables on the first construction;
			 // setters index _elementInfo, so the table must exist before any setter runs, and the
			 // initial defaults above are assigned directly for that reason as well.
			 getClassAttributeInfo();
		     getClassElementInfo();
        }
        catch(com.daltenex.ltxmllib12.exceptions.LtException e) {
			    e.printStackTrace();
			    throw new java.lang.InternalError();
        }
        catch(java.lang.Exception ex) {
        		ex.printStackTrace();
    			throw new java.lang.InternalError();
        }
    }

    /**
     * Produces a copy whose mutable parts (BigInteger, DateTime and the MntPagos collection) are
     * separate objects, so changing the copy does not change the source.
     */
    public Object clone() throws CloneNotSupportedException {
    	
        try { 

            // super.clone copies field references, so init runs right after it to replace them
            // with fresh defaults, above all a fresh MntPagos collection; without it the copy
            // would add its entries into the source's collection.
            IdDocA newObject = (IdDocA) super.clone();
	        newObject.init();
	        
			newObject._tipoDTE = _tipoDTE;
			// The BigInteger is rebuilt from its decimal text, giving a separate instance with the
			// same value.
			newObject._folio = new java.math.BigInteger(_folio.toString());
			// The DateTime is cloned, so later setDateTime calls on either object do not reach the
			// other.
			newObject._fchEmis = (com.daltenex.ltxmllib12.DateTime) _fchEmis.clone();
			// Enum constants are shared between source and copy.
			newObject._indServicio = _indServicio;
			newObject._isValidIndServicio = _isValidIndServicio;
			newObject._mntBruto = _mntBruto;
			newObject._isValidMntBruto = _isValidMntBruto;
			newObject._fmaPago = _fmaPago;
			newObject._isValidFmaPago = _isValidFmaPago;
    	    // An optional value is copied only when its flag is set; otherwise the copy keeps the
    	    // default from init, and the flag itself is then copied either way, so a false flag
    	    // stays false.
    	    if (_isValidFchCancel == true)
    			newObject._fchCancel =  (com.daltenex.ltxmllib12.DateTime) _fchCancel.clone();
			newObject._isValidFchCancel = _isValidFchCancel;
			if (_isValidMntCancel == true)
		    	newObject._mntCancel = new java.math.BigInteger(_mntCancel.toString());
		    newObject._isValidMntCancel = _isValidMntCancel;
		    if (_isValidSaldoInsol == true)
		    	newObject._saldoInsol = new java.math.BigInteger(_saldoInsol.toString());
		    newObject._isValidSaldoInsol = _isValidSaldoInsol;
		    // Each MntPagosA entry is cloned and added to the copy's own collection from init,
		    // keeping entry order; an empty collection yields an empty one.
		    for(int i = 0; i < _mntPagos.count(); ++i) // start clone _mntPagos
		    	newObject._mntPagos.add((MntPagosA)_mntPagos.getItem(i).clone());
		    if (_isValidPeriodoDesde == true)
		    	newObject._periodoDesde = (com.daltenex.ltxmllib12.DateTime) _periodoDesde.clone();
    	    newObject._isValidPeriodoDesde = _isValidPeriodoDesde;
    	    if (_isValidPeriodoHasta == true)
		    	newObject._periodoHasta = (com.daltenex.ltxmllib12.DateTime) _periodoHasta.clone();
    	    newObject._isValidPeriodoHasta = _isValidPeriodoHasta;
    	    newObject._medioPago = _medioPago;
    	    newObject._isValidMedioPago = _isValidMedioPago;
    	    newObject._tpoCtaPago = _tpoCtaPago;
    	    newObject._isValidTpoCtaPago = _isValidTpoCtaPago;
    	    // Strings are assigned by reference, which is enough because Java strings cannot be
    	    // changed.
    	    if (_isValidNumCtaPago == true)
        	    newObject._numCtaPago = _numCtaPago;
	        newObject._isValidNumCtaPago = _isValidNumCtaPago;
    	    if (_isValidBcoPago == true)
            	newObject._bcoPago = _bcoPago; 
    	    newObject._isValidBcoPago = _isValidBcoPago;
    	    if (_isValidTermPagoCdg == true)
    	    	newObject._termPagoCdg = _termPagoCdg;
    	    newObject._isValidTermPagoCdg = _isValidTermPagoCdg;
    	    if (_isValidTermPagoGlosa == true)
    	    	newObject._termPagoGlosa = _termPagoGlosa;
    	    newObject._isValidTermPagoGlosa = _isValidTermPagoGlosa;
    	    if (_isValidTermPagoDias == true)
    	    	newObject._termPagoDias = new java.math.BigInteger(_termPagoDias.toString());
    	    newObject._isValidTermPagoDias = _isValidTermPagoDias;
    	    if (_isValidFchVenc == true)
        	    newObject._fchVenc = (com.daltenex.ltxmllib12.DateTime) _fchVenc.clone();
    	    newObject._isValidFchVenc = _isValidFchVenc;
	                    
            return newObject;                
        }
        catch(java.lang.CloneNotSupportedException e){
        	e.printStackTrace();
        	throw new java.lang.InternalError();
        }
        catch(com.daltenex.ltxmllib12.exceptions.LtException ie) {
        		ie.printStackTrace();
        		throw new java.lang.InternalError();
        }
    }

    // ////////////////////////////////////////////////////////////////////
    // class global properties
    // ////////////////////////////////////////////////////////////////////

    public String getTargetNamespace() {
    	
        // Returns the same namespace string that getNamespace and every ElementInfo entry use.
        return "http://www.sii.cl/SiiDte";
    }

	// ////////////////////////////////////////////////////////////////////
	// Class Element data  
	// ////////////////////////////////////////////////////////////////////
    
    protected LIQType _tipoDTE;// mandatory // instance data
    /**
     * Mandatory values such as this one have no validity flag, so their getters always return the
     * stored value.
     */
    protected java.math.BigInteger _folio;// mandatory // instance data
    protected com.daltenex.ltxmllib12.DateTime _fchEmis;// mandatory // instance data
    protected IdDocA_IndServicio _indServicio;// optional   // instance data
    /**
     * Each _isValid flag marks whether the optional value beside it is present; the getter throws
     * while it is false.
     */
    protected boolean _isValidIndServicio;
    protected IdDocA_MntBruto _mntBruto;// optional   // instance data
    protected boolean _isValidMntBruto;
    protected IdDocA_FmaPago _fmaPago;// optional   // instance data
    protected boolean _isValidFmaPago;
    protected com.daltenex.ltxmllib12.DateTime _fchCancel;// optional // instance data
	protected boolean _isValidFchCancel;
	protected java.math.BigInteger _mntCancel;// optional // instance data
	protected boolean _isValidMntCancel;
	/**
	 * Paired with its flag like the fields marked optional, although its own comment does not say
	 * so.
	 */
	protected java.math.BigInteger _saldoInsol; // instance data
	protected boolean _isValidSaldoInsol;
	/**
	 * Holds a list instead of a single value, so presence is read from the number of entries
	 * rather than from a flag.
	 */
	protected MntPagosACol _mntPagos;// optional  // instance data
	protected com.daltenex.ltxmllib12.DateTime _periodoDesde; // instance data
	protected boolean _isValidPeriodoDesde;
	protected com.daltenex.ltxmllib12.DateTime _periodoHasta; // instance data
	protected boolean _isValidPeriodoHasta;
	protected MedioPagoType _medioPago;// optional // instance data
	protected boolean _isValidMedioPago;
	protected IdDocA_TpoCtaPago _tpoCtaPago;// optional // instance data
	protected boolean _isValidTpoCtaPago;
	protected String _numCtaPago; //  optional // instance data
	protected boolean _isValidNumCtaPago;
	protected String _bcoPago; //  optional // instance data
	protected boolean _isValidBcoPago;
	protected String _termPagoCdg; //  optional // instance data
	protected boolean _isValidTermPagoCdg;
	protected String _termPagoGlosa; //  optional // instance data
	protected boolean _isValidTermPagoGlosa;
	protected java.math.BigInteger _termPagoDias;// optional	// instance data
	protected boolean _isValidTermPagoDias;
	protected com.daltenex.ltxmllib12.DateTime _fchVenc;// optional // instance data
	protected boolean _isValidFchVenc;
	
    /**
     * Accepts events from the base class and does nothing with them.
     */
    protected void onEvent(final com.daltenex.ltxmllib12.XmlObjectBase msgSource, final int msgType, final java.lang.Object data) throws com.daltenex.ltxmllib12.exceptions.LtInvalidStateException {
    	
	}

	// ////////////////////////////////////////////////////////////////////
	// Class Element properties    	
	// ////////////////////////////////////////////////////////////////////
	
    public LIQType getTipoDTE() {
      
    	return this._tipoDTE;
    }
    
    /**
     * Stores the value with no restriction check and no flag, because TipoDTE is a mandatory enum
     * value.
     */
    public void setTipoDTE(LIQType value) {
      
       this._tipoDTE = value; 
    }

    public java.math.BigInteger getFolio() throws com.daltenex.ltxmllib12.exceptions.LtException  { 
        
        return this._folio;
    }

    /**
     * Checks the value against _elementInfo[1], the Folio entry, before storing; if the check
     * throws, the old value stays in place.
     */
    public void setFolio(final java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException  
    { 
    
         this._elementInfo[1].checkRestriction(value);
	    this._folio = value; 
	}

    public com.daltenex.ltxmllib12.DateTime getFchEmis() throws com.daltenex.ltxmllib12.exceptions.LtException  { 
        
        return this._fchEmis;
    }

    /**
     * Checks against entry 2 and then copies the value into the existing date instance with that
     * field's own type, so the caller's DateTime object is not kept.
     */
    public void setFchEmis(final com.daltenex.ltxmllib12.DateTime value) throws com.daltenex.ltxmllib12.exceptions.LtException  
    { 
    
    	 this._elementInfo[2].checkRestriction(value);
	 this._fchEmis.setDateTime(value, this._fchEmis.getType());
    }

    public IdDocA_IndServicio getIndServicio() throws com.daltenex.ltxmllib12.exceptions.LtException {
        
    	// Reading an optional value that is not marked valid throws LtInvalidStateException
    	// instead of returning the default.
    	if (this._isValidIndServicio == false)
		    throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property IndServicio is not valid. Set IndServicioValid = true");

    	return this._indServicio; 
    }

	/**
	 * Enum setters store the value and set the flag without a restriction check, since the enum
	 * type itself limits the possible values.
	 */
	public void setIndServicio(final IdDocA_IndServicio value) throws com.daltenex.ltxmllib12.exceptions.LtException
	{
        this._indServicio = value;
        this._isValidIndServicio = true;
	}

	public boolean isValidIndServicio() {
       
		return this._isValidIndServicio;
    }

    /**
     * Acts only when the flag changes: calling setValidIndServicio(false) after a value was set
     * resets it to n1 and clears the flag, while calling it again with false leaves everything as
     * is.
     */
    public void setValidIndServicio( final boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    
        if (value != this._isValidIndServicio)	{ // if different
        	this._indServicio = IdDocA_IndServicio.n1;
	        this._isValidIndServicio = value;
        }
    }

    public IdDocA_MntBruto getMntBruto() throws com.daltenex.ltxmllib12.exceptions.LtException {
        
    	if (this._isValidMntBruto == false)
		    throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property MntBruto is not valid. Set MntBrutoValid = true");

    	return this._mntBruto; 
    }

	public void setMntBruto(final IdDocA_MntBruto value) throws com.daltenex.ltxmllib12.exceptions.LtException
	{
        this._mntBruto = value;
        this._isValidMntBruto = true;
	}

	public boolean isValidMntBruto() {
       
		return this._isValidMntBruto;
    }

    /**
     * Same pattern as IndServicio, resetting to n1 on each change of the flag.
     */
    public void setValidMntBruto( final boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    
        if (value != this._isValidMntBruto)	{ // if different
        	this._mntBruto = IdDocA_MntBruto.n1;
	        this._isValidMntBruto = value;
        }
    }

    public IdDocA_FmaPago getFmaPago() throws com.daltenex.ltxmllib12.exceptions.LtException {
        
    	if (this._isValidFmaPago == false)
		    throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property FmaPago is not valid. Set FmaPagoValid = true");

    	return this._fmaPago; 
    }

	public void setFmaPago(final IdDocA_FmaPago value) throws com.daltenex.ltxmllib12.exceptions.LtException
	{
        this._fmaPago = value;
        this._isValidFmaPago = true;
	}

	public boolean isValidFmaPago() {
       
		return this._isValidFmaPago;
    }

    /**
     * Same pattern again, with n1 as the reset value.
     */
    public void setValidFmaPago( final boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    
        if (value != this._isValidFmaPago)	{ // if different
        	this._fmaPago = IdDocA_FmaPago.n1;
	        this._isValidFmaPago = value;
        }
    }

    public com.daltenex.ltxmllib12.DateTime getFchCancel() throws com.daltenex.ltxmllib12.exceptions.LtException {
        
    	if (this._isValidFchCancel == false)
		    throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property FchCancel is not valid. Set FchCancelValid = true");     

    	return this._fchCancel; 
    }
    
    /**
     * Checks entry 6, then sets the flag, then copies the date into the existing instance.
     */
    public void setFchCancel(final com.daltenex.ltxmllib12.DateTime value) throws com.daltenex.ltxmllib12.exceptions.LtException {
        
    	this._elementInfo[6].checkRestriction(value);
	    this._isValidFchCancel = true;
        this._fchCancel.setDateTime(value, this._fchCancel.getType());
    }

    public boolean isValidFchCancel() { 
    	
    	return this._isValidFchCancel;
    }
    
    public void setValidFchCancel( final boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    
        if (value != this._isValidFchCancel)	{ // if different
			// The reset value is stored directly, because an unset date fails the range that
			// setFchCancel checks, before the flag is set to the requested value.
			this._fchCancel = new com.daltenex.ltxmllib12.DateTime(com.daltenex.ltxmllib12.DateTimeType.date);
	        this._isValidFchCancel = value;
        }
    }

    /**
     * Returns the stored amount only while its flag is set; a fresh object holds zero with the
     * flag false.
     */
    public java.math.BigInteger getMntCancel() throws com.daltenex.ltxmllib12.exceptions.LtException {
        
    	if (this._isValidMntCancel == false)
		    throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property MntCancel is not valid. Set MntCancelValid = true");

    	return this._mntCancel; 
    }
    
    /**
     * Checks against entry 7 before touching the flag, so a rejected value leaves both the flag
     * and the stored amount unchanged.
     */
    public void setMntCancel(final java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException {
        
    	this._elementInfo[7].checkRestriction(value);
	    this._isValidMntCancel = true;
    	this._mntCancel = value;
    }

    public boolean isValidMntCancel() { 
    	
    	return this._isValidMntCancel;
    }
    
    /**
     * Resets through setMntCancel, so zero must pass entry 7's check; for example, going from true
     * to false stores zero, briefly sets the flag true inside the setter, then sets it to false
     * here.
     */
    public void setValidMntCancel( final boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    
        if (value != this._isValidMntCancel)	{ // if different
       		this.setMntCancel(java.math.BigInteger.ZERO);
	        this._isValidMntCancel = value;
        }
    }

    public java.math.BigInteger getSaldoInsol() throws com.daltenex.ltxmllib12.exceptions.LtException {
        
    	if (this._isValidSaldoInsol == false)
		    throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property SaldoInsol is not valid. Set SaldoInsolValid = true");

    	return this._saldoInsol; 
    }
    
    public void setSaldoInsol(final java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException {
        
    	// Entry 8 is the SaldoInsol element, the next one after MntCancel in the metadata array.
    	this._elementInfo[8].checkRestriction(value);
	    this._isValidSaldoInsol = true;
    	this._saldoInsol = value;
    }

    public boolean isValidSaldoInsol() { 
    	
    	return this._isValidSaldoInsol;
    }
    
    /**
     * Resets to zero through setSaldoInsol, so the restriction check runs on the reset value too
     * before the flag takes the requested value.
     */
    public void setValidSaldoInsol( final boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    
        if (value != this._isValidSaldoInsol)	{ // if different
       		this.setSaldoInsol(java.math.BigInteger.ZERO);
	        this._isValidSaldoInsol = value;
        }
    }

    /**
     * Returns the live collection, so entries added or removed through it change this object
     * directly.
     */
    public MntPagosACol getMntPagos() {
        
    	return this._mntPagos;
    }
    
    public com.daltenex.ltxmllib12.DateTime getPeriodoDesde() throws com.daltenex.ltxmllib12.exceptions.LtException {
        
    	if (this._isValidPeriodoDesde == false)
		    throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property PeriodoDesde is not valid. Set PeriodoDesdeValid = true");

    	return this._periodoDesde; 
    }

    /**
     * Uses index 10, not 9, because entry 9 in the metadata array is the MntPagos collection.
     */
    public void setPeriodoDesde(final com.daltenex.ltxmllib12.DateTime value) throws com.daltenex.ltxmllib12.exceptions.LtException {
        
    	this._elementInfo[10].checkRestriction(value);
	    this._isValidPeriodoDesde = true;
    	this._periodoDesde.setDateTime(value, this._periodoDesde.getType());
    }

    public boolean isValidPeriodoDesde() { 
    	
    	return this._isValidPeriodoDesde;
    }
    
    public void setValidPeriodoDesde( final boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    
        if (value != this._isValidPeriodoDesde)	{ // if different
       		// A fresh date-typed DateTime is stored directly, as for FchCancel. The flag is then
       		// set to the requested value.
       		this._periodoDesde = new com.daltenex.ltxmllib12.DateTime(com.daltenex.ltxmllib12.DateTimeType.date);
	        this._isValidPeriodoDesde = value;
        }
    }

    public com.daltenex.ltxmllib12.DateTime getPeriodoHasta() throws com.daltenex.ltxmllib12.exceptions.LtException {
        
    	if (this._isValidPeriodoHasta == false)
		    throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property PeriodoHasta is not valid. Set PeriodoHastaValid = true");

    	return this._periodoHasta; 
    }

    /**
     * Checks entry 11, the PeriodoHasta element, before setting the flag and copying the date.
     */
    public void setPeriodoHasta(final com.daltenex.ltxmllib12.DateTime value) throws com.daltenex.ltxmllib12.exceptions.LtException {
        
    	this._elementInfo[11].checkRestriction(value);
	    this._isValidPeriodoHasta = true;
    	this._periodoHasta.setDateTime(value, this._periodoHasta.getType());
    }

    public boolean isValidPeriodoHasta() { 
    	
    	return this._isValidPeriodoHasta;
    }
    
    public void setValidPeriodoHasta( final boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    
        // Resets to a fresh, unset date-typed instance in the same direct way as PeriodoDesde when
        // the flag changes.
        if (value != this._isValidPeriodoHasta)	{ // if different
       		this._periodoHasta = new com.daltenex.ltxmllib12.DateTime(com.daltenex.ltxmllib12.DateTimeType.date);
	        this._isValidPeriodoHasta = value;
        }
    }

    public MedioPagoType getMedioPago() throws com.daltenex.ltxmllib12.exceptions.LtException {
        
    	if (this._isValidMedioPago == false)
		    throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property MedioPago is not valid. Set MedioPagoValid = true");

    	return this._medioPago; 
    }

	public void setMedioPago(final MedioPagoType value) throws com.daltenex.ltxmllib12.exceptions.LtException
	{
        this._medioPago = value;
        this._isValidMedioPago = true;
	}

	public boolean isValidMedioPago() {
       
		return this._isValidMedioPago;
    }

    /**
     * Resets to CH on each change of the flag, the same default init uses.
     */
    public void setValidMedioPago( final boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    
        if (value != this._isValidMedioPago)	{ // if different
        	this._medioPago = MedioPagoType.CH;
	        this._isValidMedioPago = value;
        }
    }

    public IdDocA_TpoCtaPago getTpoCtaPago() throws com.daltenex.ltxmllib12.exceptions.LtException {
        
    	if (this._isValidTpoCtaPago == false)
		    throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property TpoCtaPago is not valid. Set TpoCtaPagoValid = true");

    	return this._tpoCtaPago; 
    }

	public void setTpoCtaPago(final IdDocA_TpoCtaPago value) throws com.daltenex.ltxmllib12.exceptions.LtException
	{
        this._tpoCtaPago = value;
        this._isValidTpoCtaPago = true;
	}

	public boolean isValidTpoCtaPago() {
       
		return this._isValidTpoCtaPago;
    }

    /**
     * Resets to AHORRO on each change of the flag, matching init.
     */
    public void setValidTpoCtaPago( final boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    
        if (value != this._isValidTpoCtaPago)	{ // if different
        	this._tpoCtaPago = IdDocA_TpoCtaPago.AHORRO;
	        this._isValidTpoCtaPago = value;
        }
    }

    public String getNumCtaPago() throws com.daltenex.ltxmllib12.exceptions.LtException {
        
    	if (this._isValidNumCtaPago == false)
		    throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property NumCtaPago is not valid. Set NumCtaPagoValid = true");

    	return this._numCtaPago; 
    }

    /**
     * Passes the text through WhitespaceUtils.preserve first and checks that result against entry
     * 14, so the stored string is exactly what was checked.
     */
    public void setNumCtaPago(final String value) throws com.daltenex.ltxmllib12.exceptions.LtException {
        
    	String val = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value); 
    	this._elementInfo[14].checkRestriction(val);
	    this._isValidNumCtaPago = true;
    	this._numCtaPago = val;
    }

    public boolean isValidNumCtaPago() { 
    	
    	return this._isValidNumCtaPago;
    }
    
    public void setValidNumCtaPago( final boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    
        if (value != this._isValidNumCtaPago)	{ // if different
        	// Resets through setNumCtaPago, so the empty string runs through the restriction check
        	// before the flag is set to the requested value.
        	this.setNumCtaPago(""); 
	        this._isValidNumCtaPago = value;
        }
    }

    public String getBcoPago() throws com.daltenex.ltxmllib12.exceptions.LtException {
        
    	if (this._isValidBcoPago == false)
		    throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property BcoPago is not valid. Set BcoPagoValid = true");

    	return this._bcoPago; 
    }

    /**
     * Same flow as setNumCtaPago, checked against entry 15, whose metadata gives 40 where
     * NumCtaPago gives 20.
     */
    public void setBcoPago(final String value) throws com.daltenex.ltxmllib12.exceptions.LtException {
        
    	String val = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value); 
    	this._elementInfo[15].checkRestriction(val);
	    this._isValidBcoPago = true;
    	this._bcoPago = val;
    }

    public boolean isValidBcoPago() { 
    	
    	return this._isValidBcoPago;
    }
    
    public void setValidBcoPago( final boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    
        if (value != this._isValidBcoPago)	{ // if different
       		// Resets through the setter, like NumCtaPago, before storing the requested flag.
       		this.setBcoPago(""); 
	        this._isValidBcoPago = value;
        }
    }
    
    public String getTermPagoCdg() throws com.daltenex.ltxmllib12.exceptions.LtException {
        
    	if (this._isValidTermPagoCdg == false)
		    throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property TermPagoCdg is not valid. Set TermPagoCdgValid = true");

    	return this._termPagoCdg; 
    }

    /**
     * Checked against entry 16 after the whitespace step, in the same way as the other string
     * setters.
     */
    public void setTermPagoCdg(final String value) throws com.daltenex.ltxmllib12.exceptions.LtException {
        
    	String val = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value); 
    	this._elementInfo[16].checkRestriction(val);
	    this._isValidTermPagoCdg = true;
    	this._termPagoCdg = val;
    }

    public boolean isValidTermPagoCdg() { 
    	
    	return this._isValidTermPagoCdg;
    }
    
    public void setValidTermPagoCdg( final boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    
        if (value != this._isValidTermPagoCdg)	{ // if different
       		this.setTermPagoCdg(""); 
	        this._isValidTermPagoCdg = value;
        }
    }
    
    public String getTermPagoGlosa() throws com.daltenex.ltxmllib12.exceptions.LtException {
        
    	if (this._isValidTermPagoGlosa == false)
		    throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property TermPagoGlosa is not valid. Set TermPagoGlosaValid = true");

    	return this._termPagoGlosa; 
    }

    /**
     * Checked against entry 17, the TermPagoGlosa element, after the whitespace step.
     */
    public void setTermPagoGlosa(final String value) throws com.daltenex.ltxmllib12.exceptions.LtException {
        
    	String val = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value); 
    	this._elementInfo[17].checkRestriction(val);
	    this._isValidTermPagoGlosa = true;
    	this._termPagoGlosa = val;
    }

    public boolean isValidTermPagoGlosa() { 
    	
    	return this._isValidTermPagoGlosa;
    }
    
    public void setValidTermPagoGlosa( final boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    
        if (value != this._isValidTermPagoGlosa)	{ // if different
       		this.setTermPagoGlosa("");
	        this._isValidTermPagoGlosa = value;
        }
    }

	public java.math.BigInteger getTermPagoDias() throws com.daltenex.ltxmllib12.exceptions.LtException {
	    
		if (this._isValidTermPagoDias == false)
	        throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property TermPagoDias is not valid. Set TermPagoDiasValid = true");

		return this._termPagoDias; 
	}
	
	/**
	 * Checks against entry 18, the TermPagoDias element, then sets the flag and stores the value.
	 */
	public void setTermPagoDias(final java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException {
	    
		this._elementInfo[18].checkRestriction(value);
	    this._isValidTermPagoDias = true;
		this._termPagoDias = value;
	}

	public boolean isValidTermPagoDias() { 
		
		return this._isValidTermPagoDias;
	}
	
	public void setValidTermPagoDias( final boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {

	    if (value != this._isValidTermPagoDias)	{ // if different
	   		// The reset value is stored directly, because zero is below the minimum of 1 that
	   		// setTermPagoDias checks, before the flag is set to the requested value.
	   		this._termPagoDias = java.math.BigInteger.ZERO;
	        this._isValidTermPagoDias = value;
	    }
	}

	public com.daltenex.ltxmllib12.DateTime getFchVenc() throws com.daltenex.ltxmllib12.exceptions.LtException {
        
    	if (this._isValidFchVenc == false)
		    throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property FchVenc is not valid. Set FchVencValid = true");

    	return this._fchVenc; 
    }

    /**
     * Uses entry 19, the last one in the metadata array.
     */
    public void setFchVenc(final com.daltenex.ltxmllib12.DateTime value) throws com.daltenex.ltxmllib12.exceptions.LtException {
        
    	this._elementInfo[19].checkRestriction(value);
	    this._isValidFchVenc = true;
    	this._fchVenc.setDateTime(value, this._fchVenc.getType());
    }

    public boolean isValidFchVenc() { 
    	
    	return this._isValidFchVenc;
    }
    
    public void setValidFchVenc( final boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException {
    
        if (value != this._isValidFchVenc)	{ // if different
       		// Resets to a fresh, unset date-typed instance, as the other optional dates do, before
       		// storing the requested flag.
       		this._fchVenc = new com.daltenex.ltxmllib12.DateTime(com.daltenex.ltxmllib12.DateTimeType.date);
	        this._isValidFchVenc = value;
        }
    }

	/**
	 * Gives the same namespace as getTargetNamespace.
	 */
	public String getNamespace() {

  		return "http://www.sii.cl/SiiDte";
	}

    /**
     * Returns this object itself as the base the library works with.
     */
    public com.daltenex.ltxmllib12.XmlObjectBase getBase() {

		return this;
	}

	
	/**
	 * These three tables are static, so they are built once and then shared by every IdDocA
	 * instance.
	 */
	private static com.daltenex.ltxmllib12.ParentElementInfo _parentElementInfo = null;
	private static com.daltenex.ltxmllib12.ElementInfo  _elementInfo [] = null;
	private static com.daltenex.ltxmllib12.AttributeInfo  _attributeInfo [] = null;
	
    /**
     * Builds the parent description on first call: a Sequence of child elements under the element
     * name IdDoc in the SiiDte namespace.
     */
    protected com.daltenex.ltxmllib12.ParentElementInfo getClassInfo() throws java.lang.Exception {

        if (_parentElementInfo == null)
        		_parentElementInfo = new com.daltenex.ltxmllib12.ParentElementInfo(com.daltenex.ltxmllib12.XmlElementGroupType.Sequence, 
        		     com.daltenex.ltxmllib12.XmlElementType.Element, "IdDoc", "http://www.sii.cl/SiiDte", 
        		   	 true, false, null, null, com.daltenex.ltxmllib12.ConversionType.type_None, null, false);   
	
        return _parentElementInfo;
    }

    /**
     * The array order sets both the sequence order and the index each setter passes to
     * _elementInfo, so inserting or moving an entry shifts those indexes; accessors are found by
     * their string names through reflection, so a renamed method must be renamed here too.
     */
    protected com.daltenex.ltxmllib12.ElementInfo [] getClassElementInfo() throws java.lang.Exception {

    	if (_elementInfo == null)
    			_elementInfo = new com.daltenex.ltxmllib12.ElementInfo[] {
    					new com.daltenex.ltxmllib12.data.ElementInfoSeqEnumMnd("TipoDTE", "http://www.sii.cl/SiiDte", 
    							findGetterMethod("TelraNia.SiiDte.IdDocA", "getTipoDTE"), 
      							findSetterMethod("TelraNia.SiiDte.IdDocA", "setTipoDTE", "TelraNia.SiiDte.LIQType"),
      							null, null, getEnumFromString("TelraNia.SiiDte.LIQType")), 
    					new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd("Folio", "http://www.sii.cl/SiiDte", 
    							findGetterMethod("TelraNia.SiiDte.IdDocA", "getFolio"), 
      							findSetterMethod("TelraNia.SiiDte.IdDocA", "setFolio", "java.math.BigInteger"),
      							null, null, com.daltenex.ltxmllib12.ConversionType.type_Integer, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse,
                                new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "1", "", "", "", "-1") ),  	                                 
    					new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd("FchEmis", "http://www.sii.cl/SiiDte", 
    							findGetterMethod("TelraNia.SiiDte.IdDocA", "getFchEmis"), 
      							findSetterMethod("TelraNia.SiiDte.IdDocA", "setFchEmis", "com.daltenex.ltxmllib12.DateTime"),
      							null, null, com.daltenex.ltxmllib12.ConversionType.type_Date, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse,
                                new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "2000-01-01", "2050-12-31", "", "", "-1")), 
                        new com.daltenex.ltxmllib12.data.ElementInfoSeqEnumOpt("IndServicio", "http://www.sii.cl/SiiDte", 
    							    findGetterMethod("TelraNia.SiiDte.IdDocA", "getIndServicio"), 
    								findSetterMethod("TelraNia.SiiDte.IdDocA", "setIndServicio", "TelraNia.SiiDte.IdDocA_IndServicio"),
    								findGetterMethod("TelraNia.SiiDte.IdDocA", "isValidIndServicio"), 
    								null, null, getEnumFromString("TelraNia.SiiDte.IdDocA_IndServicio")),
                        new com.daltenex.ltxmllib12.data.ElementInfoSeqEnumOpt("MntBruto", "http://www.sii.cl/SiiDte", 
    							    findGetterMethod("TelraNia.SiiDte.IdDocA", "getMntBruto"), 
    								findSetterMethod("TelraNia.SiiDte.IdDocA", "setMntBruto", "TelraNia.SiiDte.IdDocA_MntBruto"),
    								findGetterMethod("TelraNia.SiiDte.IdDocA", "isValidMntBruto"), 
    								null, null, getEnumFromString("TelraNia.SiiDte.IdDocA_MntBruto")),
                        new com.daltenex.ltxmllib12.data.ElementInfoSeqEnumOpt("FmaPago", "http://www.sii.cl/SiiDte", 
    							    findGetterMethod("TelraNia.SiiDte.IdDocA", "getFmaPago"), 
    								findSetterMethod("TelraNia.SiiDte.IdDocA", "setFmaPago", "TelraNia.SiiDte.IdDocA_FmaPago"),
    								findGetterMethod("TelraNia.SiiDte.IdDocA", "isValidFmaPago"), 
    								null, null, getEnumFromString("TelraNia.SiiDte.IdDocA_FmaPago")),
                        new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("FchCancel", "http://www.sii.cl/SiiDte", 
                                findGetterMethod("TelraNia.SiiDte.IdDocA", "getFchCancel"), 
                                findSetterMethod("TelraNia.SiiDte.IdDocA", "setFchCancel", "com.daltenex.ltxmllib12.DateTime"),
								findGetterMethod("TelraNia.SiiDte.IdDocA", "isValidFchCancel"), 
								null, null, com.daltenex.ltxmllib12.ConversionType.type_Date, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse,
                                new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "2000-01-01", "2050-12-31", "", "", "-1")),   
    					new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("MntCancel", "http://www.sii.cl/SiiDte", 
    							findGetterMethod("TelraNia.SiiDte.IdDocA", "getMntCancel"), 
      							findSetterMethod("TelraNia.SiiDte.IdDocA", "setMntCancel", "java.math.BigInteger"), 
								findGetterMethod("TelraNia.SiiDte.IdDocA", "isValidMntCancel"), 
       							null, null, com.daltenex.ltxmllib12.ConversionType.type_Integer, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse,
                                new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "0", "", "", "", "-1") ),  	                                 
    					new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("SaldoInsol", "http://www.sii.cl/SiiDte", 
    							findGetterMethod("TelraNia.SiiDte.IdDocA", "getSaldoInsol"), 
      							findSetterMethod("TelraNia.SiiDte.IdDocA", "setSaldoInsol", "java.math.BigInteger"), 
								findGetterMethod("TelraNia.SiiDte.IdDocA", "isValidSaldoInsol"), 
       							null, null, com.daltenex.ltxmllib12.ConversionType.type_Integer, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse,
                                new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "0", "", "", "", "-1") ),  	                                 
    					new com.daltenex.ltxmllib12.data.ElementInfoSeqClsCol("MntPagos", "http://www.sii.cl/SiiDte", 
    							findGetterMethod("TelraNia.SiiDte.IdDocA", "getMntPagos"), 
       							com.daltenex.ltxmllib12.XmlElementType.Element), 
    					new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("PeriodoDesde", "http://www.sii.cl/SiiDte", 
    							findGetterMethod("TelraNia.SiiDte.IdDocA", "getPeriodoDesde"), 
      							findSetterMethod("TelraNia.SiiDte.IdDocA", "setPeriodoDesde", "com.daltenex.ltxmllib12.DateTime"), 
								findGetterMethod("TelraNia.SiiDte.IdDocA", "isValidPeriodoDesde"), 
       							null, null, com.daltenex.ltxmllib12.ConversionType.type_Date, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse,
                                new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "2000-01-01", "2050-12-31", "", "", "-1") ),  	                                 
    					new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("PeriodoHasta", "http://www.sii.cl/SiiDte", 
    							findGetterMethod("TelraNia.SiiDte.IdDocA", "getPeriodoHasta"), 
      							findSetterMethod("TelraNia.SiiDte.IdDocA", "setPeriodoHasta", "com.daltenex.ltxmllib12.DateTime"), 
								findGetterMethod("TelraNia.SiiDte.IdDocA", "isValidPeriodoHasta"), 
       							null, null, com.daltenex.ltxmllib12.ConversionType.type_Date, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse,
                                new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "2000-01-01", "2050-12-31", "", "", "-1") ),  	                                 
                        new com.daltenex.ltxmllib12.data.ElementInfoSeqEnumOpt("MedioPago", "http://www.sii.cl/SiiDte", 
    							    findGetterMethod("TelraNia.SiiDte.IdDocA", "getMedioPago"), 
    								findSetterMethod("TelraNia.SiiDte.IdDocA", "setMedioPago", "TelraNia.SiiDte.MedioPagoType"),
    								findGetterMethod("TelraNia.SiiDte.IdDocA", "isValidMedioPago"), 
    								null, null, getEnumFromString("TelraNia.SiiDte.MedioPagoType")),
                        new com.daltenex.ltxmllib12.data.ElementInfoSeqEnumOpt("TpoCtaPago", "http://www.sii.cl/SiiDte", 
    							    findGetterMethod("TelraNia.SiiDte.IdDocA", "getTpoCtaPago"), 
    								findSetterMethod("TelraNia.SiiDte.IdDocA", "setTpoCtaPago", "TelraNia.SiiDte.IdDocA_TpoCtaPago"),
    								findGetterMethod("TelraNia.SiiDte.IdDocA", "isValidTpoCtaPago"), 
    								null, null, getEnumFromString("TelraNia.SiiDte.IdDocA_TpoCtaPago")),
                        new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("NumCtaPago", "http://www.sii.cl/SiiDte", 
                        		findGetterMethod("TelraNia.SiiDte.IdDocA", "getNumCtaPago"),
								findSetterMethod("TelraNia.SiiDte.IdDocA", "setNumCtaPago", "java.lang.String"), 
								findGetterMethod("TelraNia.SiiDte.IdDocA", "isValidNumCtaPago"), 
								null, null, 
								com.daltenex.ltxmllib12.ConversionType.type_String, null, com.daltenex.ltxmllib12.WhitespaceRule.Preserve, 
                                new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "20", "", "", "", "", "-1") ),
                        new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("BcoPago", "http://www.sii.cl/SiiDte", 
                        		findGetterMethod("TelraNia.SiiDte.IdDocA", "getBcoPago"), 
								findSetterMethod("TelraNia.SiiDte.IdDocA", "setBcoPago", "java.lang.String"), 
								findGetterMethod("TelraNia.SiiDte.IdDocA", "isValidBcoPago"), 
								null, null, 
								com.daltenex.ltxmllib12.ConversionType.type_String, null, com.daltenex.ltxmllib12.WhitespaceRule.Preserve, 
                                new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "40", "", "", "", "", "-1") ),
                        new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("TermPagoCdg", "http://www.sii.cl/SiiDte", 
                        		findGetterMethod("TelraNia.SiiDte.IdDocA", "getTermPagoCdg"), 
								findSetterMethod("TelraNia.SiiDte.IdDocA", "setTermPagoCdg", "java.lang.String"), 
								findGetterMethod("TelraNia.SiiDte.IdDocA", "isValidTermPagoCdg"), 
								null, null, 
								com.daltenex.ltxmllib12.ConversionType.type_String, null, com.daltenex.ltxmllib12.WhitespaceRule.Preserve, 
                                new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "4", "", "", "", "", "-1") ),
                        new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("TermPagoGlosa", "http://www.sii.cl/SiiDte", 
                        		findGetterMethod("TelraNia.SiiDte.IdDocA", "getTermPagoGlosa"), 
								findSetterMethod("TelraNia.SiiDte.IdDocA", "setTermPagoGlosa", "java.lang.String"), 
								findGetterMethod("TelraNia.SiiDte.IdDocA", "isValidTermPagoGlosa"), 
								null, null, 
								com.daltenex.ltxmllib12.ConversionType.type_String, null, com.daltenex.ltxmllib12.WhitespaceRule.Preserve, 
                                new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "100", "", "", "", "", "-1") ),
                        new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("TermPagoDias", "http://www.sii.cl/SiiDte", 
                                findGetterMethod("TelraNia.SiiDte.IdDocA", "getTermPagoDias"), 
                                findSetterMethod("TelraNia.SiiDte.IdDocA", "setTermPagoDias", "java.math.BigInteger"), 
                                findGetterMethod("TelraNia.SiiDte.IdDocA", "isValidTermPagoDias"), 
                                null, null, com.daltenex.ltxmllib12.ConversionType.type_Integer, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse,
                                new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "1", "", "", "", "-1") ),  	                                 
                        new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("FchVenc", "http://www.sii.cl/SiiDte", 
                                findGetterMethod("TelraNia.SiiDte.IdDocA", "getFchVenc"), 
                                findSetterMethod("TelraNia.SiiDte.IdDocA", "setFchVenc", "com.daltenex.ltxmllib12.DateTime"), 
                                findGetterMethod("TelraNia.SiiDte.IdDocA", "isValidFchVenc"), 
                                null, null, com.daltenex.ltxmllib12.ConversionType.type_Date, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse,
                                new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "2000-01-01", "2050-12-31", "", "", "-1") )
                       
    			    };
    	// Later calls return the array built on the first call without rebuilding it.
    	return _elementInfo;
    }

    /**
     * Builds an empty attribute table, because IdDoc carries child elements only and no
     * attributes.
     */
    protected com.daltenex.ltxmllib12.AttributeInfo [] getClassAttributeInfo() throws java.lang.Exception {
		
    	if (_attributeInfo == null)
    			_attributeInfo = new com.daltenex.ltxmllib12.AttributeInfo[] {};
    	
        return _attributeInfo;            
    }
}
