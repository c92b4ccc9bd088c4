/*
 * Models a key-information element made of two child elements in sequence, a KeyValue and an
 * X509Data, each itself a generated element class. init creates fresh children under the element
 * names the metadata expects and primes the class-wide metadata; clone replaces those fresh
 * children with clones of this object's children. Setters pass the value to throw_IfPropertyIsNull
 * and then rename the incoming child to its slot's element name before storing it. The metadata
 * maps each child name to its getter, setter and class, and declares no attributes.
 */
package TelraNia.ds;

import TelraNia.EnvioDTE_v10Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.ParentElementInfo;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlGeneratedClass;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.data.ElementInfoSeqClsMnd;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

public class KeyInfo extends XmlGeneratedClass {

	/**
	 * Child elements created in init; the getters return these objects directly, so changes made
	 * through a returned child show in this KeyInfo.
	 */
	protected KeyValue _keyValue;
	protected X509Data _x509Data;

	///////////////////////////////////////////
	// Constructor
	public KeyInfo()
	{
		super();
		setElementName("KeyInfo");
		init();
	}
	
	public KeyInfo(String name)
	{
		super();
		setElementName(name);
		init();
	}

    protected void init()
    {
    	try
    	{
            // Writes a static field of another class on every construction and clone, shared by
            // all instances.
            Registration.iRegistrationIndicator = 0;


            // Built with the same names the metadata entries use, so a fresh KeyInfo already holds
            // both children under the expected tags.
            _keyValue = new KeyValue("KeyValue");


            _x509Data = new X509Data("X509Data");


		        //Prime the meta-data structures    
            getClassAttributeInfo();
    
            // Fills the static metadata on first construction; any exception from it, including a
            // failed class lookup, ends in InternalError below.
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
            KeyInfo newObj = (KeyInfo)super.clone();

            // init on the copy creates new children that the code below discards: each is nulled
            // first and replaced by a clone only when this object's child is non-null, so a null
            // child stays null in the copy.
            newObj.init();         

            newObj._keyValue = null;
            if (_keyValue != null)
            {
               // The child's own clone builds the copy's KeyValue, so the copy does not reuse this
               // object's child reference directly.
               newObj._keyValue = (KeyValue)_keyValue.clone();                 
            }
         
            newObj._x509Data = null;
            if (_x509Data != null)
            {
               newObj._x509Data = (X509Data)_x509Data.clone();                 
            }
         

            return newObj;		}
        catch (java.lang.CloneNotSupportedException cloneEx)
        {
            cloneEx.printStackTrace();
            throw new java.lang.InternalError();
        }
    }
    
    /////////////////////////////////////////////////////////
    // target namespace

    public String getTargetNamespace() 
    { 
        return "http://www.w3.org/2000/09/xmldsig#";
    }

	public KeyValue getKeyValue()
	{
		return _keyValue;
	}

	public void setKeyValue(KeyValue value) throws LtException
	{
           // The null check after this call keeps setElementName from being called with null.
           throw_IfPropertyIsNull(value, "KeyValue");

           if (value != null)
           {
               // Renames the assigned object to KeyValue, so it is written under this slot's name
               // whatever name it was built with; e.g. a KeyValue constructed as new
               // KeyValue("Other") ends up named KeyValue.
               setElementName(value.getBase(), "KeyValue");
           }
           
          
		_keyValue = value;
	}	
	
	public X509Data getX509Data()
	{
		return _x509Data;
	}

	public void setX509Data(X509Data value) throws LtException
	{
           throw_IfPropertyIsNull(value, "X509Data");

           if (value != null)
           {
               // Same renaming for the X509Data slot, done before the value is stored.
               setElementName(value.getBase(), "X509Data");
           }
           
          
		_x509Data = value;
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
      // KeyInfo in the XML signature namespace.
      if (_parentElementInfo == null)
      {      
                                         
          _parentElementInfo =   new ParentElementInfo 
                                              (
                                                XmlElementGroupType.Sequence, 
                                                XmlElementType.Element, 
                                                "KeyInfo",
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
       if (_elementInfo == null)
       {
           // Entry order KeyValue then X509Data gives the sequence order of the children;
           // Class.forName can throw ClassNotFoundException, which init catches and turns into
           // InternalError.
           _elementInfo = new ElementInfo[] 
           {
               new ElementInfoSeqClsMnd(
                   "KeyValue", 
                   "http://www.w3.org/2000/09/xmldsig#", 
                   findGetterMethod( "TelraNia.ds.KeyInfo", "getKeyValue" ),
                   findSetterMethod( "TelraNia.ds.KeyInfo", "setKeyValue", "TelraNia.ds.KeyValue" ),
                   XmlElementType.Element,
                   Class.forName("TelraNia.ds.KeyValue"),
                   false
               ),
               new ElementInfoSeqClsMnd(
                   "X509Data", 
                   "http://www.w3.org/2000/09/xmldsig#", 
                   findGetterMethod( "TelraNia.ds.KeyInfo", "getX509Data" ),
                   findSetterMethod( "TelraNia.ds.KeyInfo", "setX509Data", "TelraNia.ds.X509Data" ),
                   XmlElementType.Element,
                   Class.forName("TelraNia.ds.X509Data"),
                   true
               ),
           };
                    
       }
       
       return _elementInfo;
   }

   protected AttributeInfo[] getClassAttributeInfo() throws Exception
   {
       if (_attributeInfo == null)
       {
           // No attributes: the array is empty.
           _attributeInfo = new AttributeInfo[] 
           {
           	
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
