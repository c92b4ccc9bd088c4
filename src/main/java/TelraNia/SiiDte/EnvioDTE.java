/*
 * Maps the EnvioDTE element onto an object holding a fixed decimal version attribute, a SetDTE
 * child and an optional Signature child from the XML signature namespace. init sets version to
 * 1.0, creates an empty SetDTE and leaves Signature null, then builds the static tables through
 * which the library finds each member's getter and setter by name. setVersion only checks its
 * argument against the fixed value, and clone rebuilds the version and clones both children.
 */
package TelraNia.SiiDte;

import TelraNia.EnvioDTE_v10Lib.Registration;
import TelraNia.ds.Signature;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.AttributeInfoPrimitive;
import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.Conversions;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlGeneratedClass;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.data.ElementInfoSeqClsMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqClsOpt;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

import java.math.BigDecimal;

// This class, 'EnvioDTE', om class has been generated using the following xml schema 
//  types from the namespace : http://www.sii.cl/SiiDte
public class EnvioDTE extends XmlGeneratedClass
{

    // Constructor
    public EnvioDTE()
    {
        setElementName( "EnvioDTE" );
        
        init();
    }
    
    // Optional Constuctor
    public EnvioDTE(String theElementName)
    {
        setElementName(theElementName); 
        
        init();
    }

    // This method initializes this instance of the 'EnvioDTE' class. 
    protected void init()
    {
        try
        {
            Registration.iRegistrationIndicator = 0;
            
	        // Parsed from the text 1.0 with whitespace collapsed, the same rule the version
	        // attribute entry declares; nothing in this class assigns the field again.
	        _version = Conversions.convertDecimalFromString("1.0", com.daltenex.ltxmllib12.WhitespaceRule.Collapse);
	        _setDTE = new SetDTE("SetDTE");
	        _signature = null;
	        

            getClassAttributeInfo();
    	    getClassElementInfo();

        }
        catch (LtException  ltexc)
        {
            ltexc.printStackTrace(); 
            throw new InternalError();
        }
        catch (Exception  exc)
        {
            exc.printStackTrace(); 
            throw new InternalError();
        }

    }


    /**
     * Same scheme as the header class: shallow copy, init to reset defaults, then each field taken
     * from this object. The version is copied through its string form into a new BigDecimal; it is
     * non-null here because init always sets it and setVersion never assigns it.
     */
    public Object clone() throws CloneNotSupportedException
    { 
        try 
        {            	
            // Shallow clone the base object
            EnvioDTE newObject = (EnvioDTE) super.clone();                                  
            
            // Initialize the new class instance 
            newObject.init();         

    	    // Clone private instance data
    	    newObject._version = (new BigDecimal(_version.toString()));
    	 
    	    // Clone private instance data
    	    newObject._setDTE = null;

    	    if (_setDTE != null)
    	    {          	    
    	        newObject._setDTE = (SetDTE) _setDTE.clone();
    	    }
    	 
    	    // Clone private instance data
    	    newObject._signature = null;

    	    if (_signature != null)
    	    {          	    
    	        newObject._signature = (Signature) _signature.clone();
    	    }
    	 

            // Return the cloned object
            return newObject;
        }
        catch (CloneNotSupportedException e) 
        { 

            // This should never occur
            e.printStackTrace(); 
            throw new InternalError();
        }
    }            
    
    // Get Target Namespace for Schema 
    public String getTargetNamespace()
    {
        return "http://www.sii.cl/SiiDte";
    }
    
    // ///////////////////////////////////////////////////////////////////////////////// 
    //  This property is marked as readonly, 
    //  The only allowable value is : 1.0                       
    // ///////////////////////////////////////////////////////////////////////////////// 
    public BigDecimal getVersion() throws LtException
    {
        return _version;
    }
    
    /**
     * Never stores anything: the argument's string form is compared with that of the fixed 1.0, a
     * match returns silently and a mismatch throws. For example, passing 2.0 gives a different
     * string and raises LtInvalidStateException, while passing 1.0 leaves the field as it was.
     */
    public void setVersion(BigDecimal value) throws LtException
    {
        if (Conversions.convertDecimalToString(value).equals(Conversions.convertDecimalToString(_version)) == false)
        {
            throw new LtInvalidStateException("The Property version is marked as readonly, can only contain the value '1.0'");
        }
    }
    
    
    public SetDTE getSetDTE()
    {
        return _setDTE;
    }
    
    /**
     * The value is passed to throw_IfPropertyIsNull and, when non-null, renamed to SetDTE before
     * being stored.
     */
    public void setSetDTE(SetDTE value) throws LtException
    {
        throw_IfPropertyIsNull(value, "SetDTE");
        
        if (value != null)
            setElementName(value.getBase(), "SetDTE");
            
        _setDTE = value;
    }
    
    
    public Signature getSignature()
    {
        return _signature;
    }
    
    /**
     * Null clears the slot; unlike setSetDTE, a non-null value is stored without renaming its
     * element.
     */
    public void setSignature(Signature value) throws LtException
    {
        if (value == null)
        {
            _signature = null;
        }
        else
        {
            _signature = value;
        }
    }
    
    
    // ///// 
    //  Data members for all the propeties in the 'EnvioDTE' class 
    // ///// 
    protected BigDecimal _version;
    protected SetDTE _setDTE;
    protected Signature _signature;
    
    // Get Namespace for Schema 

    public String getNamespace()  {
    		return "http://www.sii.cl/SiiDte";
    } 
    /**
     * Returns this object, the target that a parent's setter renames through getBase.
     */
    public XmlObjectBase getBase()
    {
        return this;        
    }
    
    protected void onEvent(XmlObjectBase msgSource, int msgType, Object data) throws LtInvalidStateException
    {
    }
    
    
    /**
     * Shared by all instances and each built once by its getter on first use.
     */
    private static com.daltenex.ltxmllib12.ParentElementInfo _parentElementInfo = null;
    private static com.daltenex.ltxmllib12.ElementInfo[] _elementInfo = null;
    private static com.daltenex.ltxmllib12.AttributeInfo[] _attributeInfo = null;

    protected com.daltenex.ltxmllib12.ParentElementInfo getClassInfo() throws Exception
    {
        if (_parentElementInfo == null)
        {
            _parentElementInfo = new com.daltenex.ltxmllib12.ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "EnvioDTE", "http://www.sii.cl/SiiDte", true, false, null, null, ConversionType.type_None, null, false);
        }
        
        return _parentElementInfo;
    }
        
    protected com.daltenex.ltxmllib12.ElementInfo[] getClassElementInfo() throws Exception
    {
        if (_elementInfo == null)
        {
       
            // SetDTE precedes Signature in the sequence; Signature is declared in the XML
            // signature namespace instead of SiiDte, and its type is loaded from
            // TelraNia.ds.Signature.
            _elementInfo = new com.daltenex.ltxmllib12.ElementInfo[] {
               
                new ElementInfoSeqClsMnd("SetDTE", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.EnvioDTE", "getSetDTE"), findSetterMethod("TelraNia.SiiDte.EnvioDTE", "setSetDTE", "TelraNia.SiiDte.SetDTE"), XmlElementType.Element, java.lang.Class.forName("TelraNia.SiiDte.SetDTE"), true),
							
        				
                new ElementInfoSeqClsOpt("Signature", "http://www.w3.org/2000/09/xmldsig#", findGetterMethod("TelraNia.SiiDte.EnvioDTE", "getSignature"), findSetterMethod("TelraNia.SiiDte.EnvioDTE", "setSignature", "TelraNia.ds.Signature"), XmlElementType.Element, java.lang.Class.forName("TelraNia.ds.Signature"))
							
    
            };
        
            
        }
        
        return _elementInfo;
    }      

    protected AttributeInfo[] getClassAttributeInfo() throws Exception  
    {         
        if (_attributeInfo == null)
        {
            // version is the only attribute and has an empty namespace; it is handled as a decimal
            // with whitespace collapsed through getVersion and setVersion, so any value other than
            // 1.0 handed to setVersion raises its exception.
            _attributeInfo = new com.daltenex.ltxmllib12.AttributeInfo[]{
               
                new AttributeInfoPrimitive("version", "", findGetterMethod("TelraNia.SiiDte.EnvioDTE", "getVersion"), findSetterMethod("TelraNia.SiiDte.EnvioDTE", "setVersion", "java.math.BigDecimal"), ConversionType.type_Decimal, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1"), null)
                	
            };
        }
    
        return _attributeInfo;

    }   
}
