package MiveTro.SiiDte;

/**
 * The Personalizados element, which holds exactly one mandatory DocPersonalizado child.
 */
public class Personalizados extends com.daltenex.ltxmllib12.XmlGeneratedClass
  
{

  
	protected
	DocPersonalizado    _docPersonalizado;

  


	
    /**
     * Constructs a new instance of Personalizados class
     * with the following fixed element name: Personalizados
     */
    public Personalizados()
    {
		// The no-argument form always uses the tag name "Personalizados".
		setElementName("Personalizados");		
        init();
    }
    
    /** 
     * Constructs a new instance of Personalizados class.
     * The elementName parameter 
     * is used to name the XML tag that represents the root of this Xml Object
     */
    public Personalizados(String elementName)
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
  			
   		    		
		// A default child is created up front, so the mandatory element exists even if no value is
		// ever set.
		_docPersonalizado = new DocPersonalizado("DocPersonalizado");
    			
      
		// load the static attribute and element info
        getClassAttributeInfo();
		// Loads the static metadata that serialization relies on. Any failure becomes an
		// InternalError.
		getClassElementInfo();
	}
	catch (com.daltenex.ltxmllib12.exceptions.LtException e)
    {
            e.printStackTrace();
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
          	Personalizados newObject = (Personalizados)super.clone();
          	newObject.init();		// first reset all members to their defaults
          	
        	// Drops the default child that init just made, so only a clone of the original's
        	// child, or null, ends up in the copy.
        	newObject._docPersonalizado = null ; 
        	 
        	if (_docPersonalizado != null) 
        		newObject._docPersonalizado = (DocPersonalizado)_docPersonalizado.clone() ;
          	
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
      
	public DocPersonalizado    getDocPersonalizado() 
    {		
      		return _docPersonalizado;    		    		
    }	

	public void  setDocPersonalizado(DocPersonalizado    value) throws com.daltenex.ltxmllib12.exceptions.LtException    	
    {		
   		// A null value is rejected by this call before anything is assigned, because the child is
   		// mandatory.
   		throw_IfPropertyIsNull(value, "DocPersonalizado"); 
   		if (value != null)
			setElementName(value.getBase(), "DocPersonalizado");
		_docPersonalizado = value;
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

	private static com.daltenex.ltxmllib12.ParentElementInfo _parentElementInfo = null;
	private static com.daltenex.ltxmllib12.ElementInfo[] _elementInfo = null;	
	private static com.daltenex.ltxmllib12.AttributeInfo[] _attributeInfo = null;	
	
	protected com.daltenex.ltxmllib12.ParentElementInfo getClassInfo() throws java.lang.Exception
	{
		if (_parentElementInfo == null)
        {
			_parentElementInfo = new com.daltenex.ltxmllib12.ParentElementInfo(
					com.daltenex.ltxmllib12.XmlElementGroupType.Sequence,
					com.daltenex.ltxmllib12.XmlElementType.Element,
					"Personalizados",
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
			// A single mandatory class-typed element. Class.forName resolves the child type when
			// the metadata is first built.
			_elementInfo =           new com.daltenex.ltxmllib12.ElementInfo[]{
				new
					com.daltenex.ltxmllib12.data.ElementInfoSeqClsMnd(
							"DocPersonalizado",                  // element-name
							"http://www.sii.cl/SiiDte",   // namespace of element tag (xml element)

							this.findGetterMethod                      ("MiveTro.SiiDte.Personalizados", "getDocPersonalizado"),            //    getter-method-name,
							this.findSetterMethod                      ("MiveTro.SiiDte.Personalizados", "setDocPersonalizado","MiveTro.SiiDte.DocPersonalizado"),            //    setter-method-name,
											com.daltenex.ltxmllib12.XmlElementType.Element,        // Element or Attribute or Text  	 	    	    	        	            				
											Class.forName("MiveTro.SiiDte.DocPersonalizado"),  // Element type    	
											false
					)
			};
        }
		
		return _elementInfo;
	}
	
	  
	protected com.daltenex.ltxmllib12.AttributeInfo[] getClassAttributeInfo() throws java.lang.Exception
	{
		 if (_attributeInfo == null)
        {            	            				
            	// Empty because Personalizados has no attributes. It is still a non-null array.
            	_attributeInfo = new com.daltenex.ltxmllib12.AttributeInfo[]{};
        }
		
		return _attributeInfo;
	}
	
	

		      


	  

		
		
}
