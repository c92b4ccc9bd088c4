/*
 * Represents a signature canonicalization element whose only attribute, Algorithm, is pinned to
 * one fixed canonicalization URI. Both constructors set the element name and then run init, which
 * stores that constant and builds the class-wide metadata on first use. The metadata binds the
 * attribute name "Algorithm" to getAlgorithm and setAlgorithm by method name and declares no child
 * elements. setAlgorithm accepts only the value already held, so the attribute stays constant for
 * every instance, clones included.
 */
package TelraNia.ds;

import TelraNia.EnvioDTE_v10Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.AttributeInfoPrimitive;
import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.Conversions;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.ParentElementInfo;
import com.daltenex.ltxmllib12.PrimitiveRestrictions;
import com.daltenex.ltxmllib12.WhitespaceRule;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlGeneratedClass;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

public class CanonicalizationMethod extends XmlGeneratedClass {

    /**
     * Value of the Algorithm attribute; init sets it to the fixed URI, and it is never changed
     * afterwards because setAlgorithm only accepts an equal value.
     */
    protected String _algorithm;

	///////////////////////////////////////////
	// Constructor
	public CanonicalizationMethod()
	{
		super();
		// Default element name; the String constructor takes the name from the caller instead, and
		// both then share the same init.
		setElementName("CanonicalizationMethod");
		init();
	}
	
	public CanonicalizationMethod(String name)
	{
		super();
		setElementName(name);
		init();
	}
    
    protected void init()
   {
	  try
	  {
        // Writes a static field of another class on every construction and clone, so all instances
        // touch the same shared value.
        Registration.iRegistrationIndicator = 0;


      // initialise field values
      _algorithm = Conversions.convertStringFromString("http://www.w3.org/TR/2001/REC-xml-c14n-20010315", WhitespaceRule.Collapse);

		  //Prime the meta-data structures
        getClassAttributeInfo();
      
        // The two metadata getters are called only for their side effect: the first call from any
        // instance fills the static arrays, and later calls return them unchanged.
        getClassElementInfo();
	  }
	  catch (LtException ltEx)
	  {
        ltEx.printStackTrace();
        // Any failure while initialising is printed and rethrown as InternalError, an unchecked
        // Error, so the constructors declare no checked exceptions.
        throw new java.lang.InternalError();
	  }
	  catch (Exception e)
	  {
        e.printStackTrace();
        throw new java.lang.InternalError();
	  }

    	
	}
	
	/////////////////////////////////////////////////////////
	// cloning

    /**
     * Create a clone of this object
     * 
     * @return The clone of this object
     */
    public Object clone() throws CloneNotSupportedException
    {
        try
        {
            CanonicalizationMethod newObj = (CanonicalizationMethod)super.clone();

            // init runs again on the copy and resets _algorithm to the constant, so this object's
            // value has to be assigned after it, not before.
            newObj.init();         
            // Strings are immutable, so sharing the reference with the clone is enough.
            newObj._algorithm = _algorithm;
            return newObj;		
         }
        catch (java.lang.CloneNotSupportedException cloneEx)
        {
            cloneEx.printStackTrace();
            // A clone failure from the superclass is turned into InternalError, as in init.
            throw new java.lang.InternalError();
        }
    }
    
    /////////////////////////////////////////////////////////
    // target namespace

    public String getTargetNamespace() 
    { 
        return "http://www.w3.org/2000/09/xmldsig#";
    }


	public String getAlgorithm() throws LtException
   {
      return _algorithm;
   }

   /**
    * Both values pass through the same conversion before comparing, so a value equal to the stored
    * URI is accepted and changes nothing, while anything else throws; e.g. passing the c14n URI
    * succeeds silently, and any other URI raises LtInvalidStateException.
    */
   public void setAlgorithm(String value) throws LtException
   {
      // constant values cannot be set
      if (!Conversions.convertStringToString(value).equals(Conversions.convertStringToString(_algorithm)))
      {
         throw new LtInvalidStateException ("The Property Algorithm is marked as readonly, can only contain the value 'http://www.w3.org/TR/2001/REC-xml-c14n-20010315'");
      }
   }
   					
   public String getNamespace()
   {
           return "http://www.w3.org/2000/09/xmldsig#";
   }
   
   public XmlObjectBase getBase()
   {
       return this;
   }
   
   /**
    * When implemented & registered to a data member, will handle events from its content
    */                                                                          
   protected void onEvent(XmlObjectBase msgSource, int msg, Object data) throws LtInvalidStateException
   {
   }	
   
   protected ParentElementInfo getClassInfo() throws Exception
   {
      // Built once, on the first call, then shared by all instances through the static field: a
      // sequence-group element named CanonicalizationMethod in the XML signature namespace.
      if (_parentElementInfo == null)
      {      
                                         
          _parentElementInfo =   new ParentElementInfo 
                                              (
                                                XmlElementGroupType.Sequence, 
                                                XmlElementType.Element, 
                                                "CanonicalizationMethod",
                                                "http://www.w3.org/2000/09/xmldsig#",
                                                true,
                                                false,
                                                null,
                                                null,
                                                ConversionType.type_None,
                                                null,
                                                false
                                               );
         
          
      }
      
      return _parentElementInfo;
   }
   
   protected ElementInfo[] getClassElementInfo() throws Exception
   {
       // Empty array: this element declares no child elements, only the attribute below.
       if (_elementInfo == null)
       {
           _elementInfo = new ElementInfo[] 
           {
           	
           };
                    
       }
       
       return _elementInfo;
   }

   protected AttributeInfo[] getClassAttributeInfo() throws Exception
   {
       if (_attributeInfo == null)
       {
           // The class and method names are passed as strings, so they must match the real names
           // of this class, getAlgorithm and setAlgorithm for the lookups to find them.
           _attributeInfo = new AttributeInfo[] 
           {
                    new AttributeInfoPrimitive(
                        "Algorithm", 
                        "",
                        findGetterMethod( "TelraNia.ds.CanonicalizationMethod", "getAlgorithm" ),
                        findSetterMethod( "TelraNia.ds.CanonicalizationMethod", "setAlgorithm", "java.lang.String"),
                        ConversionType.type_String,
                        null,
                        WhitespaceRule.Collapse,
                        new PrimitiveRestrictions( "", "-1", "-1", "", "", "", "", "-1"),
                        null
                    )
           };
       }

       return _attributeInfo;
   }
   
   /**
    * Static, so one copy of each metadata structure serves every instance; each stays null until
    * its getter first runs.
    */
   private static ParentElementInfo _parentElementInfo = null;
   private static volatile ElementInfo[] _elementInfo = null;
   private static AttributeInfo[] _attributeInfo = null;
}
