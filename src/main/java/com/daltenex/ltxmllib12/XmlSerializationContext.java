package com.daltenex.ltxmllib12;

import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

import java.util.ArrayList;

/**
 * <font size=5><b>Serialization Context Class - Basic Implementation</b></font>
 * <hr>
 * This is a set of options about how to parse and create xml data
 */
public class XmlSerializationContext
{
	/** The default context to use if nothing is supplied */
	public static XmlSerializationContext Default = new XmlSerializationContext();
	
	/**
	 * @return the defaultNamespaceURI
	 */
	public String getDefaultNamespaceURI() {
		return defaultNamespaceURI;
	}

	/**
	 * @param defaultNamespaceURI the defaultNamespaceURI to set
	 */
	public void setDefaultNamespaceURI(String defaultNamespaceURI) 
	{
		this.defaultNamespaceURI = defaultNamespaceURI;
	}

	/**
	 * The default namespace URI
	 */
	private String defaultNamespaceURI =  "";
	
	
	/**
	 * @return the writeTypeAttribute
	 */
	public boolean getWriteTypeAttribute() 
	{
		return writeTypeAttribute;
	}

	/**
	 * @param writeTypeAttribute the writeTypeAttribute to set
	 */
	public void setWriteTypeAttribute(boolean writeTypeAttribute) 
	{
		this.writeTypeAttribute = writeTypeAttribute;
	}

	/**
	 * Whether the type attribute is written
	 */
	private boolean writeTypeAttribute =  true;

	/**
	 * Get the ignore unknown attributes flag
	 * 
	 * If the parser should ignore any unknown Xml Attributes 
	 * then set this to true
	 * 
	 * @return if the unknown values should be ignored or not
	 */
	public boolean getIgnoreUnknownAttributes()
	{
		return ignoreUnknownAttributes;
	}

	/**
	 * @param ignoreUnknownAttributes the ignoreUnknownAttributes to set
	 */
	public void setIgnoreUnknownAttributes(boolean ignoreUnknownAttributes)
	{
		this.ignoreUnknownAttributes = ignoreUnknownAttributes;
	}

	/**
	 * local variable for the unknown attribute flag
	 */
	private boolean ignoreUnknownAttributes = false;

	/**
	 * get the ignore unknown elements flag
	 * 
	 * If the parser should ignore any unknown Xml Elements
	 *  then set this to true
	 * 
	 * @return if unknown elements should be skipped
	 */
	public boolean getIgnoreUnknownElements()
	{
		return ignoreUnknownElements;
	}

	/**
	 * local variable for the unknown elements flag
	 */
	private boolean ignoreUnknownElements = false;

	/**
	 * @param ignoreUnknownElements the ignoreUnknownElements to set
	 * @throws LtInvalidStateException if missing mandatory elements are already ignored
	 */
	public void setIgnoreUnknownElements(boolean ignoreUnknownElements) throws LtInvalidStateException
	{
		// The two ignore flags are mutually exclusive. Turning one on while the other is on
		// throws, so clear the other first; turning either off always succeeds.
		if (ignoreUnknownElements == true && this.ignoreMissingMandatoryElements == true)
		    throw new LtInvalidStateException("The parser can only ignore additional elements, or ignore the fact that some required ones are missing, you can not ignore both\nSet IgnoreMissingMandatoryElements to false before setting IgnoreUnknownElements to true");
		    
		this.ignoreUnknownElements = ignoreUnknownElements;
	}

	/**
	 * get the ignore missing mandatory elements flag
	 * 
	 * If the parser should ignore missing elements then set this to true
	 * 
	 * @return if mandatory elements can be skipped
	 */
	public boolean getIgnoreMissingMandatoryElements()
	{
		return ignoreMissingMandatoryElements;
	}

	/**
	 * local variable for the missing mandatory elements flag
	 */
	private boolean ignoreMissingMandatoryElements = false;

	/**
	 * @param ignoreMissingMandatoryElements the ignoreMissingMandatoryElements to set
	 * @throws LtInvalidStateException if unknown elements are already ignored
	 */
	public void setIgnoreMissingMandatoryElements(boolean ignoreMissingMandatoryElements) throws LtInvalidStateException
	{
		// This mirrors setIgnoreUnknownElements. Each check reads the other flag as it stands now,
		// so the order of the two setter calls matters.
		if (ignoreMissingMandatoryElements == true && this.ignoreUnknownElements == true)
		    throw new LtInvalidStateException("The parser can only ignore additional elements, or ignore the fact that some required ones are missing, you can not ignore both\nSet IgnoreUnknownElements to false before setting IgnoreMissingMandatoryElements to true");
		
		this.ignoreMissingMandatoryElements = ignoreMissingMandatoryElements;
	}

	/**
	 * get the ignore missing mandatory choices flag
	 * 
	 * If the parser should ignore missing choices then set this to true
	 * 
	 * @return if missing choices can be skipped
	 */
	public boolean getIgnoreMissingChoice()
	{
		return ignoreMissingChoice;
	}

	/**
	 * local variable for the missing mandatory choice flag
	 */
	private boolean ignoreMissingChoice = false;

	/**
	 * @param ignoreMissingChoice the ignoreMissingChoice to set
	 */
	public void setIgnoreMissingChoice(boolean ignoreMissingChoice)
	{
		this.ignoreMissingChoice = ignoreMissingChoice;
	}

	/**
	 * If the parser should ignore invalid collection quantity errors then set this to true
	 * 
	 * @return if Invalid Collection exceptions can be ignored
	 */
	public boolean getIgnoreInvalidCollectionCounts()
	{
		return ignoreInvalidCollectionCounts;
	}

	/**
	 * local variable for the ignore invalid collection quantity flag
	 */
	private boolean ignoreInvalidCollectionCounts = false;

	/**
	 * @param ignoreInvalidCollectionCounts the ignoreInvalidCollectionCounts to set
	 */
	public void setIgnoreInvalidCollectionCounts(boolean ignoreInvalidCollectionCounts)
	{
		this.ignoreInvalidCollectionCounts = ignoreInvalidCollectionCounts;
	}

	/**
	 * Get if namespaces are ignored
	 * 
	 * @return if namespaces should be ignored when parsing
	 */
	public boolean getIgnoreNamespaces()
	{
	    // namespaces are always ignored when the schema type is a dtd
	    if (this.ignoreNamespaces == true || this.schemaType == SchemaType.DTD)
	        return true;
	    else
	        return false;    
	}

	/**
	 * If the parser should ignore XML namespaces then set this to true 
	 * 
	 * @param value if namespaces should be ignored
	 */
	public void setIgnoreNamespaces(boolean value)
	{
		// Setting false has no visible effect while the schema type is DTD, because the getter
		// then always reports namespaces as ignored.
		this.ignoreNamespaces = value;
	}
	
	
	/**
	 * local variable for the ignore namespaces flag
	 */
	private boolean ignoreNamespaces = false;
	
	
	/**
	 * Get if optional Attributes default values should not be automatically written out if not set.
	 * 
	 * @return if no optional attribute output should be produced when default 'set' value are not explicitly set
	 */
	public boolean getNoOptionalAttributeDefaultOutput()
	{
		return noOptionalAttributeDefaultOutput;
	}

	/**
	 * Set if optional Attributes default values should not be automatically written out if not set.
	 * 
	 * @param value if no optional attribute default output should be produced
	 */
	public void setNoOptionalAttributeDefaultOutput(boolean value)
	{
		this.noOptionalAttributeDefaultOutput = value;
	}

	/**
	 * local variable for default optional attribute value behaviour flag
	 */
	private boolean noOptionalAttributeDefaultOutput = false;
	
	/**
	 * Get the type of schema definition that is being read
	 * @return type of schema being read, WE DO NOT AUTOMATICALLY DETERMINE THE SCHEMA TYPE
	 */
	public SchemaType getSchemaType()
	{
		return schemaType;
	}

	/**
	 * set the Schema type for the current parsing operation, this defaults to XSD
	 * 
	 * @param value the current schema
	 */
	public void setSchemaType(SchemaType value)
	{

		// Switching to DTD forces getIgnoreNamespaces() to true whatever flag was set. Switching
		// back makes the stored flag count again.
		this.schemaType = value;
	}

	/**
	 * local variable for the current schema type
	 */
	private SchemaType schemaType = SchemaType.XSD;
	
	/**
	 * specify if by default the contents of CDATA nodes should be returned without the CDATA stream markers
	 */
	private boolean stripCDATA = true;

	/**
	 * Specify if by default the contents of CDATA nodes 
	 * should be returned without the CDATA stream markers
	 * 
	 * @return if the cdata stream markers should be stripped
	 */
	public boolean getStripCDATA()
	{
		return stripCDATA;
	}

	/**
	 * Specify if by default the contents of CDATA nodes 
	 * should be returned with or without the CDATA stream markers
	 * 
	 * @param value if the cdata stream markers should be stripped
	 */
	public void setStripCDATA(boolean value)
	{
		stripCDATA = value;
	}
	
	

	/**
	 * Define a list of alias to apply to the various name spaces of the document 
	 * If you need to define specific aliases for namespaces then 
	 * add them any and all namespaces to the 'alias list'
	 * 
	 * the result of adding an alias is that the specified namespace will ONLY be output against 
	 * the given alias in the document.
	 */
	private AliasNamespaceDictionary namespaceAliases = null;

	
	public AliasNamespaceDictionary getNamespaceAliases()
	{
	    // The dictionary is created on first request, so this getter never returns null. Every
	    // call returns the same dictionary, which callers change in place.
	    if (this.namespaceAliases == null)
	        this.namespaceAliases = new AliasNamespaceDictionary();
	        
	    return namespaceAliases;
	}
	
	/**
	 * List of any attributes to be attached to the 'root' element
	 */
	private AttributeCol additionalRootAttributes = new AttributeCol("", "##any", "");
	
    public AttributeCol getAdditionalRootAttributes()
    {
        // This returns the live collection, not a copy. Attributes added to the shared Default
        // context apply to every call that falls back to Default.
        return additionalRootAttributes;
    }


    /**
     * Processing Instructions to place in front of the xml data
     */
    private ArrayList processingInstructions = new ArrayList();
    
    /** 
     * Processing Instructions to place in front of the xml data
     * @return the set of processing instructions to write out before the data or an object instance
     */
    public ArrayList getProcessingInstructions()
    {
        // This returns the live, untyped list, not a copy, so items added stay on this context. On
        // Default they are shared by every caller using it.
        return processingInstructions;
    }
    
    /**
     * Any in-line schema that should be used with this instance
     */
    private String inLineSchema = null;



    /**
     * Any in-line schema that should be used at this point
     *  
     * @return the inLineSchema
     */
    public String getInLineSchema()
    {
        return inLineSchema;
    }

    /**
     * Any in-line schema that should be used at this point
     *  
     * @param inLineSchema the inLineSchema to set
     */
    public void setInLineSchema(String inLineSchema)
    {
        this.inLineSchema = inLineSchema;
    }
}
