/*
 * Represents a signature digest-method element whose only attribute, Algorithm, is fixed to the
 * SHA-1 digest URI. Construction sets the element name and runs init, which stores that constant
 * and fills the static metadata on first use. The metadata declares no child elements and binds
 * the attribute to getAlgorithm and setAlgorithm by name. setAlgorithm accepts only the value
 * already held, so the attribute cannot change.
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

public class DigestMethod extends XmlGeneratedClass {

    /**
     * Value of the Algorithm attribute; set to the fixed URI by init and never altered, since the
     * setter only accepts an equal value.
     */
    protected String _algorithm;

	///////////////////////////////////////////
	// Constructor
	public DigestMethod()
	{
		super();
		// Default element name; the String constructor lets the caller supply the name, and both
		// then run the same init.
		setElementName("DigestMethod");
		init();
	}

	public DigestMethod(String name)
	{
		super();
		setElementName(name);
		init();
	}
		
    protected void init()
    {
        try
         {
                // Writes a static field of another class on every construction and clone, shared
                // by all instances.
                Registration.iRegistrationIndicator = 0;


                // initialise field values
                _algorithm = Conversions.convertStringFromString("http://www.w3.org/2000/09/xmldsig#sha1", WhitespaceRule.Collapse);

                //Prime the meta-data structures
                getClassAttributeInfo();

                // Called only to fill the static metadata arrays on first construction; the
                // returned arrays are not used here.
                getClassElementInfo();
        	}
        	catch (LtException ltEx)
        	{
                ltEx.printStackTrace();
                throw new java.lang.InternalError();
        	}
        	catch (Exception e)
        	{
                e.printStackTrace();
                // Any failure is printed and rethrown as InternalError, so the constructors throw
                // no checked exceptions.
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
            DigestMethod newObj = (DigestMethod)super.clone();

            // init resets _algorithm on the copy, so this object's value is assigned afterwards.
            newObj.init();         

            // The string is immutable, so the reference can be shared with the clone.
            newObj._algorithm = _algorithm;



            return newObj;		}
        catch (java.lang.CloneNotSupportedException cloneEx)
        {
            cloneEx.printStackTrace();
            // A clone failure from the superclass becomes InternalError.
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
    * Both values go through the same conversion before the comparison, so passing the SHA-1 URI
    * succeeds and changes nothing, while any other value throws LtInvalidStateException and leaves
    * _algorithm unchanged.
    */
   public void setAlgorithm(String value) throws LtException
   {
      // constant values cannot be set
      if (!Conversions.convertStringToString(value).equals(Conversions.convertStringToString(_algorithm)))
      {
         throw new LtInvalidStateException ("The Property Algorithm is marked as readonly, can only contain the value 'http://www.w3.org/2000/09/xmldsig#sha1'");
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
      // Built once on the first call and shared by all instances: a sequence-group element named
      // DigestMethod in the XML signature namespace.
      if (_parentElementInfo == null)
      {
                                         
          _parentElementInfo =   new ParentElementInfo 
                                              (
                                                XmlElementGroupType.Sequence, 
                                                XmlElementType.Element, 
                                                "DigestMethod",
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
       // Empty array: the element has no child elements, only the attribute.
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
           // The class and method names are strings, so they must match the real names of this
           // class, getAlgorithm and setAlgorithm for the lookups to find them.
           _attributeInfo = new AttributeInfo[] 
           {
               new AttributeInfoPrimitive(
                   "Algorithm", 
                   "",
                   findGetterMethod( "TelraNia.ds.DigestMethod", "getAlgorithm" ),
                   findSetterMethod( "TelraNia.ds.DigestMethod", "setAlgorithm", "java.lang.String"),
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
