/*
 * Holds a DSA public key as four base64-encoded binary child elements, P, Q, G and Y, in that
 * sequence order. Construction names the element and runs init, which gives every field
 * BinaryData.getEmpty() and builds the class-wide metadata on first use. Each setter validates its
 * value against the entry of the static _elementInfo array at a fixed index before storing it, so
 * the array's entry order must stay P, Q, G, Y. clone gives the copy a new BinaryData object for
 * each field built from this object's values. No attributes are declared.
 */
package TelraNia.ds;

import TelraNia.EnvioDTE_v10Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.BinaryData;
import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.ParentElementInfo;
import com.daltenex.ltxmllib12.PrimitiveRestrictions;
import com.daltenex.ltxmllib12.WhitespaceRule;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlGeneratedClass;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

public class DSAKeyValue extends XmlGeneratedClass {

	/**
	 * The four key components, one per child element; each starts as the empty value set in init
	 * and is replaced only through its setter or by clone.
	 */
	protected BinaryData _p;
	protected BinaryData _q;
	protected BinaryData _g;
	protected BinaryData _y;

	///////////////////////////////////////////
	// Constructor
	public DSAKeyValue()
	{
		super();
		setElementName("DSAKeyValue");
		init();
	}

	public DSAKeyValue(String name)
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


                // The fields are reset here, so on a clone these empty values are the ones clone
                // overwrites afterwards.
                _p = BinaryData.getEmpty();
                _q = BinaryData.getEmpty();
                _g = BinaryData.getEmpty();
                _y = BinaryData.getEmpty();

            //Prime the meta-data structures
            getClassAttributeInfo();

            // Priming here guarantees _elementInfo is filled before any setter on any instance
            // indexes into it, since every constructor runs init first.
            getClassElementInfo();

          }
          catch (LtException ltEx)
          {
            ltEx.printStackTrace();
            // Any failure while initialising is printed and rethrown as the unchecked
            // InternalError, so the constructors declare no checked exceptions.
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
                DSAKeyValue newObj = (DSAKeyValue)super.clone();

                // init resets all four fields to empty on the copy, so the copies below must come
                // after it.
                newObj.init();         

                // Each field gets a new BinaryData object built from the source value, so the
                // clone and the original do not hold the same object.
                newObj._p = new BinaryData(_p);
            
                newObj._q = new BinaryData(_q);
            
                newObj._g = new BinaryData(_g);
            
                newObj._y = new BinaryData(_y);


                return newObj;		}
            catch (java.lang.CloneNotSupportedException cloneEx)
            {
                cloneEx.printStackTrace();
                // A clone failure from the superclass becomes InternalError, as in init.
                throw new java.lang.InternalError();
            }
    }
    
    /////////////////////////////////////////////////////////
    // target namespace

    public String getTargetNamespace() 
    { 
        return "http://www.w3.org/2000/09/xmldsig#";
    }

	/**
	 * Returns the stored object itself, not a copy.
	 */
	public BinaryData getP() throws LtException
	{
		return _p;
	}

	public void setP(BinaryData value) throws LtException
	{
          // Index 0 is the P entry of getClassElementInfo; if checkRestriction throws, the
          // assignment below is skipped and _p keeps its previous value.
          _elementInfo[0].checkRestriction(value);
		_p = value;
	}	
	
	public BinaryData getQ() throws LtException
	{
		return _q;
	}

	public void setQ(BinaryData value) throws LtException
	{
          // Index 1 is the Q entry; same check-then-store order as setP.
          _elementInfo[1].checkRestriction(value);
		_q = value;
	}	
	
	public BinaryData getG() throws LtException
	{
		return _g;
	}

	public void setG(BinaryData value) throws LtException
	{
          // Index 2 is the G entry; a rejected value leaves _g unchanged.
          _elementInfo[2].checkRestriction(value);
		_g = value;
	}	
	
	public BinaryData getY() throws LtException
	{
		return _y;
	}

	public void setY(BinaryData value) throws LtException
	{
          // Index 3 is the Y entry, the last of the four.
          _elementInfo[3].checkRestriction(value);
		_y = value;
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
      // Built once on the first call and then shared by all instances: a sequence-group element
      // named DSAKeyValue in the XML signature namespace.
      if (_parentElementInfo == null)
      {      
                                         
          _parentElementInfo =   new ParentElementInfo 
                                              (
                                                XmlElementGroupType.Sequence, 
                                                XmlElementType.Element, 
                                                "DSAKeyValue",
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
           // Entry order P, Q, G, Y fixes both the sequence order of the children and the indices
           // 0 to 3 that the setters use; inserting or reordering entries makes a setter check the
           // wrong entry. Each entry ties a child name to its getter and setter by string name and
           // marks its content as base64 binary with collapsed whitespace.
           _elementInfo = new ElementInfo[] 
           {
                   new ElementInfoSeqPrimMnd(
                        "P", 
                        "http://www.w3.org/2000/09/xmldsig#", 
                        findGetterMethod( "TelraNia.ds.DSAKeyValue", "getP" ),
                        findSetterMethod( "TelraNia.ds.DSAKeyValue", "setP", "com.daltenex.ltxmllib12.BinaryData" ),
                        null,
                        null,
                        ConversionType.type_Base64Binary,
                        null,
                        WhitespaceRule.Collapse,
                        new PrimitiveRestrictions( "", "-1", "-1", "", "", "", "", "-1")
                   ),
                   new ElementInfoSeqPrimMnd(
                        "Q", 
                        "http://www.w3.org/2000/09/xmldsig#", 
                        findGetterMethod( "TelraNia.ds.DSAKeyValue", "getQ" ),
                        findSetterMethod( "TelraNia.ds.DSAKeyValue", "setQ", "com.daltenex.ltxmllib12.BinaryData" ),
                        null,
                        null,
                        ConversionType.type_Base64Binary,
                        null,
                        WhitespaceRule.Collapse,
                        new PrimitiveRestrictions( "", "-1", "-1", "", "", "", "", "-1")
                   ),
                   new ElementInfoSeqPrimMnd(
                        "G", 
                        "http://www.w3.org/2000/09/xmldsig#", 
                        findGetterMethod( "TelraNia.ds.DSAKeyValue", "getG" ),
                        findSetterMethod( "TelraNia.ds.DSAKeyValue", "setG", "com.daltenex.ltxmllib12.BinaryData" ),
                        null,
                        null,
                        ConversionType.type_Base64Binary,
                        null,
                        WhitespaceRule.Collapse,
                        new PrimitiveRestrictions( "", "-1", "-1", "", "", "", "", "-1")
                   ),
                   new ElementInfoSeqPrimMnd(
                        "Y", 
                        "http://www.w3.org/2000/09/xmldsig#", 
                        findGetterMethod( "TelraNia.ds.DSAKeyValue", "getY" ),
                        findSetterMethod( "TelraNia.ds.DSAKeyValue", "setY", "com.daltenex.ltxmllib12.BinaryData" ),
                        null,
                        null,
                        ConversionType.type_Base64Binary,
                        null,
                        WhitespaceRule.Collapse,
                        new PrimitiveRestrictions( "", "-1", "-1", "", "", "", "", "-1")
                   ),
           };
                    
       }
          
       return _elementInfo;
   }

   protected AttributeInfo[] getClassAttributeInfo() throws Exception
   {
       // No attributes: the array is empty.
       if (_attributeInfo == null)
       {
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
