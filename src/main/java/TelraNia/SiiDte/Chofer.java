package TelraNia.SiiDte;

import TelraNia.EnvioDTE_v10Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.ParentElementInfo;
import com.daltenex.ltxmllib12.PrimitiveRestrictions;
import com.daltenex.ltxmllib12.WhitespaceRule;
import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlGeneratedClass;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

/**
 * Binding for the Chofer element in the SiiDte namespace, holding two mandatory strings in
 * sequence: RUTChofer, then NombreChofer.
 */
public class Chofer extends XmlGeneratedClass
{

    // Child Elements
    protected String _rUTChofer;
   /**
    * @return the _rUTChofer
    */
   public String getRUTChofer() throws LtException {
      return _rUTChofer;
   }

   /**
    * @param value the _rUTChofer to set
    */
   public void setRUTChofer(String value) throws LtException {
      // Whitespace is kept as given, so spaces count towards the limits and can break the pattern
      // match.
      value = WhitespaceUtils.preserve(value);
      // Index 0 is the RUTChofer entry: digits, a hyphen, then a digit or K, 3 to 10 characters
      // long. For example "12345678-K" passes, while a lowercase k fails.
      _elementInfo[0].checkRestriction(value);
      this._rUTChofer = value;
   }

    protected String _nombreChofer;
   /**
    * @return the _nombreChofer
    */
   public String getNombreChofer() throws LtException {
      return _nombreChofer;
   }

   /**
    * @param value the _nombreChofer to set
    */
   public void setNombreChofer(String value) throws LtException {
      value = WhitespaceUtils.preserve(value);
      // Index 1 is the NombreChofer entry, whose limit is 30 characters.
      _elementInfo[1].checkRestriction(value);
      this._nombreChofer = value;
   }

	// Constructor
	public Chofer() 
	{
        // Set the namespace & element name
        setElementName("Chofer");
        // init must run before any setter, because the setters look up _elementInfo, which stays
        // null until it is built here.
        init();
	}

    public Chofer(String elementName)
    {
        // Set the namespace & element name
        setElementName(elementName);
        init();
    }
    
    protected void init()
    {
        try {
            // Every construction sets this shared static flag back to 0.
            Registration.iRegistrationIndicator = 0;
			// Both fields start out empty, and an empty RUT would fail its own pattern if it were
			// passed through the setter.
			_rUTChofer = "";
			_nombreChofer = "";
            getClassAttributeInfo();
            getClassElementInfo();
        } catch (LtException e) {
            e.printStackTrace();
            throw new InternalError();
        } catch (Exception ex) {
            ex.printStackTrace();
            // Failing to build the metadata tables is turned into an unchecked error.
            throw new InternalError();
        }
    }
    

    /**
     * Create a cloned copy of this object
     */
    public Object clone() throws CloneNotSupportedException
    {
        try
        {
            // The block never runs; it only keeps the LtException catch below legal for the
            // compiler.
            if (false) {
                throw (LtException) null;
            }
            // Create a new instance of the object
            Chofer newObject = (Chofer)super.clone();
            // init resets both fields to empty, so the values are copied after it.
            newObject.init();
			newObject._rUTChofer = this._rUTChofer;
			newObject._nombreChofer = this._nombreChofer;
            // return the new clone;
            return newObject;
        }
        catch (CloneNotSupportedException e)
        {
            e.printStackTrace();
            throw new InternalError(); //should never happen since we are clonable
        } catch (LtException e) {
            e.printStackTrace();
            throw new InternalError();
        }
    }

    public String getTargetNamespace()
    {
        return "http://www.sii.cl/SiiDte";
    }


    public String getNamespace() { return "http://www.sii.cl/SiiDte"; }

    public XmlObjectBase getBase() { return this; }
    
	// methods from the XmlObjectBase class
	protected void onEvent(XmlObjectBase msgSource, int msgType, Object data)
			throws LtInvalidStateException {
	}


    /**
     * These tables are static and built lazily on first use, then shared by all instances, with
     * unsynchronised null checks.
     */
    private static ParentElementInfo _parentElementInfo = null;
    private static volatile ElementInfo[] _elementInfo = null;
    private static AttributeInfo[] _attributeInfo = null;

    /**
     * Retrieve the class Info for this class
     */
    protected ParentElementInfo getClassInfo() throws Exception
    {
        if (_parentElementInfo == null)
        {
            _parentElementInfo = new ParentElementInfo(
                XmlElementGroupType.Sequence, // element group type
                XmlElementType.Element,// elements type
                "Chofer", //element name 
                "http://www.sii.cl/SiiDte", //element namespace
                true, // Is in the XML Message
                false, // Has Character Data (if XmlText)
                null, // Restriction
                null, // List
                ConversionType.type_None, // Conversion Type
                null, // Has MoreData Info (if xs:any)
                false // Is Optional
                );
        }
        return _parentElementInfo;
    }

    /**
     * Retrieve the The element Info for this class
     */
    protected ElementInfo[] getClassElementInfo() throws Exception
    {
        if (_elementInfo == null)
        {
            // The order of the array must follow the schema sequence, and the setters depend on
            // the positions 0 and 1.
            _elementInfo = new ElementInfo[]{
                    new ElementInfoSeqPrimMnd(
                        "RUTChofer", // element name 
                        "http://www.sii.cl/SiiDte", //element namespace
                        findGetterMethod("TelraNia.SiiDte.Chofer", "getRUTChofer"), // Get element method	
                        findSetterMethod("TelraNia.SiiDte.Chofer", "setRUTChofer", "java.lang.String"), // Set Element method	
                        null,
                        null,
                        ConversionType.type_String, // Conversion Type
                        null,
                        WhitespaceRule.Preserve, // Whitespace
                        new PrimitiveRestrictions("[0-9]+-([0-9]|K)","3","10","","","","","-1") // Restrictions
                        ),
                    new ElementInfoSeqPrimMnd(
                        "NombreChofer", // element name 
                        "http://www.sii.cl/SiiDte", //element namespace
                        findGetterMethod("TelraNia.SiiDte.Chofer", "getNombreChofer"), // Get element method	
                        findSetterMethod("TelraNia.SiiDte.Chofer", "setNombreChofer", "java.lang.String"), // Set Element method	
                        null,
                        null,
                        ConversionType.type_String, // Conversion Type
                        null,
                        WhitespaceRule.Preserve, // Whitespace
                        new PrimitiveRestrictions("","-1","30","","","","","-1") // Restrictions
                        )
                };
        }
        return _elementInfo;
    }

    protected AttributeInfo[] getClassAttributeInfo() throws Exception
    {
        if (_attributeInfo == null)
        {
            _attributeInfo = new AttributeInfo[0];
        }
        return _attributeInfo;
    }
}
