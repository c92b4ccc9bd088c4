package TelraNia.SiiDte;

import TelraNia.EnvioDTE_v10Lib.Registration;

public class Encabezado extends com.daltenex.ltxmllib12.XmlGeneratedClass 
{


	/**
	 * init creates the four mandatory children as non-null objects, while Transporte and
	 * OtraMoneda start as null, which marks those optional elements as absent.
	 */
	protected IdDoc _idDoc;
		protected Emisor _emisor;
		/**
		 * While this flag is false, getRUTMandante throws and the stored string is a placeholder,
		 * so the flag, not the string, tells whether the element is present.
		 */
		protected boolean _isValidRUTMandante;
		protected String _rUTMandante;
		protected Receptor _receptor;
		protected boolean _isValidRUTSolicita;
		protected String _rUTSolicita;
		protected Transporte _transporte;
		protected Totales _totales;
		protected OtraMoneda _otraMoneda;
	
	public Encabezado()
	{
		super();
		this.setElementName("Encabezado");
		this.init();
	}
	/**
	 * Lets a parent give this header a different element name; the children and metadata are set
	 * up exactly as in the default constructor.
	 */
	public Encabezado(String sElementName)
	{
		super();
		this.setElementName(sElementName);
		this.init();
	}
	/**
	 * Resets every field to its empty state and makes sure the static metadata exists; both
	 * constructors and clone depend on it.
	 */
	protected void init()
	{
		try
		{
			Registration.iRegistrationIndicator = 0;
			
						_idDoc = new IdDoc("IdDoc");
						_emisor = new Emisor("Emisor");
						_rUTMandante = "";
						_isValidRUTMandante = false;
						_receptor = new Receptor("Receptor");
						_rUTSolicita = "";
						_isValidRUTSolicita = false;
						_transporte = null;
						_totales = new Totales("Totales");
						_otraMoneda = null;
			
			// This must run before any RUT setter is called, because those setters index
			// _elementInfo[2] and _elementInfo[4], which stay null until this builds the table.
			getClassAttributeInfo();
			getClassElementInfo();
		}
		catch(com.daltenex.ltxmllib12.exceptions.LtException ex)
		{
			// Any failure while building children or metadata, such as a class that Class.forName
			// cannot find, is printed and rethrown as InternalError, so the constructors declare
			// no checked exception.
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
	 * Makes a deep copy: the child objects are cloned one by one instead of being shared with the
	 * original.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		try
		{
			if (false)
			{
				throw (com.daltenex.ltxmllib12.exceptions.LtException) null;
			}
			Encabezado newobj = (Encabezado)super.clone();
			
			// super.clone copies field references, so the copy would share the original's
			// children; init replaces them with fresh objects, and the lines below then overwrite
			// each one with a clone, or with null when the original's child is null.
			newobj.init();			
			
				newobj._idDoc=null;
				if (_idDoc != null) newobj._idDoc = (IdDoc)_idDoc.clone();
				
				
				newobj._emisor=null;
				if (_emisor != null) newobj._emisor = (Emisor)_emisor.clone();
				
						
						// The string is copied only while it is valid; for an original with an
						// invalid RUTMandante the copy keeps the placeholder from init and gets
						// false as its flag.
						if (_isValidRUTMandante)
					        newobj._rUTMandante = this._rUTMandante;
						newobj._isValidRUTMandante = this._isValidRUTMandante; 
						
				
				newobj._receptor=null;
				if (_receptor != null) newobj._receptor = (Receptor)_receptor.clone();
				
						
						if (_isValidRUTSolicita)
					        newobj._rUTSolicita = this._rUTSolicita;
						newobj._isValidRUTSolicita = this._isValidRUTSolicita; 
						
				
				newobj._transporte=null;
				if (_transporte != null) newobj._transporte = (Transporte)_transporte.clone();
				
				
				newobj._totales=null;
				if (_totales != null) newobj._totales = (Totales)_totales.clone();
				
				
				newobj._otraMoneda=null;
				if (_otraMoneda != null) newobj._otraMoneda = (OtraMoneda)_otraMoneda.clone();
				
		
			return newobj;
		}
		catch(java.lang.CloneNotSupportedException ex1)
		{
			ex1.printStackTrace();
			throw new java.lang.InternalError();	
		}	
		catch(com.daltenex.ltxmllib12.exceptions.LtException ex2)
		{
			ex2.printStackTrace();
			throw new java.lang.InternalError();	
		}		
	}
	
	public String getTargetNamespace()
     { return "http://www.sii.cl/SiiDte"; }

	

		
			public IdDoc getIdDoc() 
			{	
				return _idDoc;			
			}
			
			
			/**
			 * The value goes to throw_IfPropertyIsNull before anything is stored, and the child is
			 * then given the element name IdDoc, whatever name it was built with.
			 */
			public void setIdDoc(IdDoc value) throws com.daltenex.ltxmllib12.exceptions.LtException
			{
				this.throw_IfPropertyIsNull(value, "IdDoc");
				if (value != null) setElementName(value.getBase(), "IdDoc");
					
				_idDoc = value;
			}
			
		
		
	  
					
			public Emisor getEmisor() 
			{	
				return _emisor;			
			}
			
			
			public void setEmisor(Emisor value) throws com.daltenex.ltxmllib12.exceptions.LtException
			{
				this.throw_IfPropertyIsNull(value, "Emisor");
				if (value != null) setElementName(value.getBase(), "Emisor");
					
				_emisor = value;
			}
			
		
		
	  
					
			/**
			 * Reading an unset optional value fails instead of returning the placeholder; callers
			 * test isValidRUTMandante first.
			 */
			public String getRUTMandante() throws com.daltenex.ltxmllib12.exceptions.LtException 
			{
				if (!_isValidRUTMandante)
				{
					throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property RUTMandante is not valid. Set RUTMandanteValid = true");
				}	
				return _rUTMandante;			
			}
			
			
			/**
			 * The value is passed through WhitespaceUtils.preserve and then checked against the
			 * pattern [0-9]+-([0-9]|K) from element entry 2; if checkRestriction throws, neither
			 * the flag nor the old value is changed.
			 */
			public void setRUTMandante(String value) throws com.daltenex.ltxmllib12.exceptions.LtException
			{
      		    value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);
      		    this._elementInfo[2].checkRestriction(value);
				_isValidRUTMandante = true;			
				_rUTMandante = value;
			}
			

			public boolean isValidRUTMandante() 
			{
				return _isValidRUTMandante;			
			}
			
			
			/**
			 * Only a change of the flag has an effect: with "76-5" stored and valid,
			 * setValidRUTMandante(false) clears it, a later setValidRUTMandante(true) makes the
			 * getter return the placeholder, and setValidRUTMandante(true) on an already valid
			 * value keeps "76-5".
			 */
			public void setValidRUTMandante(boolean isValid) throws com.daltenex.ltxmllib12.exceptions.LtException
			{
				if (isValid != _isValidRUTMandante)
				{
					// The placeholder is stored directly, so the restriction check is not applied
					// to it; the flag is then set to honour isValid.
					_rUTMandante = "";
					_isValidRUTMandante = isValid;
				}
			}
		
		
	  
					
			public Receptor getReceptor() 
			{	
				return _receptor;			
			}
			
			
			public void setReceptor(Receptor value) throws com.daltenex.ltxmllib12.exceptions.LtException
			{
				this.throw_IfPropertyIsNull(value, "Receptor");
				if (value != null) setElementName(value.getBase(), "Receptor");
					
				_receptor = value;
			}
			
		
		
	  
					
			public String getRUTSolicita() throws com.daltenex.ltxmllib12.exceptions.LtException 
			{
				if (!_isValidRUTSolicita)
				{
					throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property RUTSolicita is not valid. Set RUTSolicitaValid = true");
				}	
				return _rUTSolicita;			
			}
			
			
			/**
			 * Same as setRUTMandante, but the restriction comes from element entry 4, so the two
			 * RUT fields must keep their positions in the table.
			 */
			public void setRUTSolicita(String value) throws com.daltenex.ltxmllib12.exceptions.LtException
			{
      		    value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);
      		    this._elementInfo[4].checkRestriction(value);
				_isValidRUTSolicita = true;			
				_rUTSolicita = value;
			}
			

			public boolean isValidRUTSolicita() 
			{
				return _isValidRUTSolicita;			
			}
			
			
			/**
			 * Follows the same rule as setValidRUTMandante: a call that repeats the current flag
			 * leaves the stored value alone.
			 */
			public void setValidRUTSolicita(boolean isValid) throws com.daltenex.ltxmllib12.exceptions.LtException
			{
				if (isValid != _isValidRUTSolicita)
				{
					// Same reset as for RUTMandante: the placeholder is stored directly, then the
					// requested flag is applied.
					_rUTSolicita = "";
					_isValidRUTSolicita = isValid;
				}
			}
		
		
	  
					
			public Transporte getTransporte() 
			{	
				return _transporte;			
			}
			
			
			/**
			 * Unlike the mandatory setters, null is accepted here and removes the optional
			 * Transporte element; only a non-null value is renamed to Transporte.
			 */
			public void setTransporte(Transporte value) throws com.daltenex.ltxmllib12.exceptions.LtException
			{
				if (value == null)
					_transporte = null;	
				else
				{		
					setElementName(value.getBase(), "Transporte");
					_transporte = value;
				}
			}
			
		
		
	  
					
			public Totales getTotales() 
			{	
				return _totales;			
			}
			
			
			public void setTotales(Totales value) throws com.daltenex.ltxmllib12.exceptions.LtException
			{
				this.throw_IfPropertyIsNull(value, "Totales");
				if (value != null) setElementName(value.getBase(), "Totales");
					
				_totales = value;
			}
			
		
		
	  
					
			public OtraMoneda getOtraMoneda() 
			{	
				return _otraMoneda;			
			}
			
			
			/**
			 * null removes the optional OtraMoneda element; a non-null value is renamed to
			 * OtraMoneda before it is stored.
			 */
			public void setOtraMoneda(OtraMoneda value) throws com.daltenex.ltxmllib12.exceptions.LtException
			{
				if (value == null)
					_otraMoneda = null;	
				else
				{		
					setElementName(value.getBase(), "OtraMoneda");
					_otraMoneda = value;
				}
			}
			
		
		
	  
			
  	public String getNamespace() 
  	{ 
  		return "http://www.sii.cl/SiiDte";
  	}
	
	/**
	 * Returns the object itself, which is what the setters pass to setElementName when this header
	 * is nested in a parent.
	 */
	public com.daltenex.ltxmllib12.XmlObjectBase getBase() 
	{
		return this; 
	}
	
	
	// ------------  Event Related Methods -------------
	protected void onEvent(com.daltenex.ltxmllib12.XmlObjectBase msgSource, int msgType, Object data) throws com.daltenex.ltxmllib12.exceptions.LtInvalidStateException
	{

	}
	
		
	//------------ Class Element Information ---------------
	private static com.daltenex.ltxmllib12.ParentElementInfo _parentElementInfo = null;
	/**
	 * These are static, so one copy per class serves all instances; each one is filled lazily by
	 * its getter below.
	 */
	private static com.daltenex.ltxmllib12.ElementInfo[] _elementInfo = null;
	private static com.daltenex.ltxmllib12.AttributeInfo[] _attributeInfo = null; 
	
	
	protected com.daltenex.ltxmllib12.ParentElementInfo getClassInfo() throws java.lang.Exception
	{
		if (_parentElementInfo == null)
		{
			// Describes this element as a mandatory, single-instance, non-nillable sequence; it is
			// created once and reused on every later call.
			_parentElementInfo = new com.daltenex.ltxmllib12.ParentElementInfo(com.daltenex.ltxmllib12.XmlElementGroupType.Sequence,
		     	com.daltenex.ltxmllib12.XmlElementType.Element, "Encabezado", "http://www.sii.cl/SiiDte", 
				true,						//mandatory
				false,						//multi-instance
				null,	//getter
				null,	//setter
				com.daltenex.ltxmllib12.ConversionType.type_None,
				null,
				false);						//nillable 
		}
		return _parentElementInfo;
	}	
	
	protected com.daltenex.ltxmllib12.ElementInfo[] getClassElementInfo() throws java.lang.Exception
	{
		if (_elementInfo == null)
		{
			// Eight entries in schema sequence order: IdDoc, Emisor, RUTMandante, Receptor,
			// RUTSolicita, Transporte, Totales, OtraMoneda; the getters and setters are found by
			// reflection using their exact names and parameter types.
			com.daltenex.ltxmllib12.ElementInfo[] elementInfo = new com.daltenex.ltxmllib12.ElementInfo[8];
			elementInfo[ 0 ] =  new com.daltenex.ltxmllib12.data.ElementInfoSeqClsMnd("IdDoc", "http://www.sii.cl/SiiDte", 
				findGetterMethod("TelraNia.SiiDte.Encabezado", "getIdDoc"),	//getter
				findSetterMethod("TelraNia.SiiDte.Encabezado", "setIdDoc", "TelraNia.SiiDte.IdDoc" ),	//setter
				com.daltenex.ltxmllib12.XmlElementType.Element,
				Class.forName("TelraNia.SiiDte.IdDoc"),
				true);       	
   			elementInfo[ 1 ] =  new com.daltenex.ltxmllib12.data.ElementInfoSeqClsMnd("Emisor", "http://www.sii.cl/SiiDte", 
				findGetterMethod("TelraNia.SiiDte.Encabezado", "getEmisor"),	//getter
				findSetterMethod("TelraNia.SiiDte.Encabezado", "setEmisor", "TelraNia.SiiDte.Emisor" ),	//setter
				com.daltenex.ltxmllib12.XmlElementType.Element,
				Class.forName("TelraNia.SiiDte.Emisor"),
				true);       	
   			// An optional string entry that uses isValidRUTMandante to decide whether the element
   			// is present; for example "12345678-K" matches its pattern, while "12345678-X" does
   			// not.
   			elementInfo[ 2 ] =  new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("RUTMandante", "http://www.sii.cl/SiiDte", 
				findGetterMethod("TelraNia.SiiDte.Encabezado", "getRUTMandante"),	//getter
				findSetterMethod("TelraNia.SiiDte.Encabezado", "setRUTMandante", "java.lang.String" ),	//setter
				findGetterMethod("TelraNia.SiiDte.Encabezado", "isValidRUTMandante"),	//check valid getter
				null,	//check valid setter
				null,	//clear method name
				com.daltenex.ltxmllib12.ConversionType.type_String, 
				null,	//anon type
				com.daltenex.ltxmllib12.WhitespaceRule.Preserve,
				new com.daltenex.ltxmllib12.PrimitiveRestrictions("[0-9]+-([0-9]|K)", "3", "10", "", "", "", "", "-1"));            		
 			elementInfo[ 3 ] =  new com.daltenex.ltxmllib12.data.ElementInfoSeqClsMnd("Receptor", "http://www.sii.cl/SiiDte", 
				findGetterMethod("TelraNia.SiiDte.Encabezado", "getReceptor"),	//getter
				findSetterMethod("TelraNia.SiiDte.Encabezado", "setReceptor", "TelraNia.SiiDte.Receptor" ),	//setter
				com.daltenex.ltxmllib12.XmlElementType.Element,
				Class.forName("TelraNia.SiiDte.Receptor"),
				true);       	
   			elementInfo[ 4 ] =  new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("RUTSolicita", "http://www.sii.cl/SiiDte", 
				findGetterMethod("TelraNia.SiiDte.Encabezado", "getRUTSolicita"),	//getter
				findSetterMethod("TelraNia.SiiDte.Encabezado", "setRUTSolicita", "java.lang.String" ),	//setter
				findGetterMethod("TelraNia.SiiDte.Encabezado", "isValidRUTSolicita"),	//check valid getter
				null,	//check valid setter
				null,	//clear method name
				com.daltenex.ltxmllib12.ConversionType.type_String, 
				null,	//anon type
				com.daltenex.ltxmllib12.WhitespaceRule.Preserve,
				new com.daltenex.ltxmllib12.PrimitiveRestrictions("[0-9]+-([0-9]|K)", "3", "10", "", "", "", "", "-1"));            		
 			// Optional class entries take no mandatory argument; the library finds out whether
 			// they are present through the getter, which returns null when they are absent.
 			elementInfo[ 5 ] =  new com.daltenex.ltxmllib12.data.ElementInfoSeqClsOpt("Transporte", "http://www.sii.cl/SiiDte", 
				findGetterMethod("TelraNia.SiiDte.Encabezado", "getTransporte"),	//getter
				findSetterMethod("TelraNia.SiiDte.Encabezado", "setTransporte", "TelraNia.SiiDte.Transporte" ),	//setter
				com.daltenex.ltxmllib12.XmlElementType.Element,
				Class.forName("TelraNia.SiiDte.Transporte"));     	
   			elementInfo[ 6 ] =  new com.daltenex.ltxmllib12.data.ElementInfoSeqClsMnd("Totales", "http://www.sii.cl/SiiDte", 
				findGetterMethod("TelraNia.SiiDte.Encabezado", "getTotales"),	//getter
				findSetterMethod("TelraNia.SiiDte.Encabezado", "setTotales", "TelraNia.SiiDte.Totales" ),	//setter
				com.daltenex.ltxmllib12.XmlElementType.Element,
				Class.forName("TelraNia.SiiDte.Totales"),
				true);       	
   			elementInfo[ 7 ] =  new com.daltenex.ltxmllib12.data.ElementInfoSeqClsOpt("OtraMoneda", "http://www.sii.cl/SiiDte", 
				findGetterMethod("TelraNia.SiiDte.Encabezado", "getOtraMoneda"),	//getter
				findSetterMethod("TelraNia.SiiDte.Encabezado", "setOtraMoneda", "TelraNia.SiiDte.OtraMoneda" ),	//setter
				com.daltenex.ltxmllib12.XmlElementType.Element,
				Class.forName("TelraNia.SiiDte.OtraMoneda"));     	
   			
				// The field is assigned only after all eight entries are built, so a failure part
				// way through leaves it null and a later call starts over.
				_elementInfo = elementInfo;
		}
		return _elementInfo;
	}	
	protected com.daltenex.ltxmllib12.AttributeInfo[] getClassAttributeInfo() throws java.lang.Exception
	{
		if (_attributeInfo == null)
		{
			// This element has no attributes, so the table is a shared empty array.
			com.daltenex.ltxmllib12.AttributeInfo[] attrInfo = new com.daltenex.ltxmllib12.AttributeInfo[0];
			_attributeInfo = attrInfo;
		}
		return _attributeInfo;
	}
}
