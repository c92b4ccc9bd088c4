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
 * Binding for the CdgItem element in the SiiDte namespace, holding two mandatory strings in
 * sequence: TpoCodigo, then VlrCodigo.
 */
public class CdgItemB extends XmlGeneratedClass
{

    // Child Elements
    protected String _tpoCodigo;
   /**
    * @return the _tpoCodigo
    */
   public String getTpoCodigo() throws LtException {
      return _tpoCodigo;
   }

   /**
    * @param value the _tpoCodigo to set
    */
   public void setTpoCodigo(String value) throws LtException {
      // Whitespace is kept as given, so the length checks count leading and trailing spaces.
      value = WhitespaceUtils.preserve(value);
      // Index 0 is the TpoCodigo entry in _elementInfo, whose limit is 10 characters; a longer
      // value throws and the field keeps its old value.
      _elementInfo[0].checkRestriction(value);
      this._tpoCodigo = value;
   }

    protected String _vlrCodigo;
   /**
    * @return the _vlrCodigo
    */
   public String getVlrCodigo() throws LtException {
      return _vlrCodigo;
   }

   /**
    * @param value the _vlrCodigo to set
    */
   public void setVlrCodigo(String value) throws LtException {
      value = WhitespaceUtils.preserve(value);
      // Index 1 is the VlrCodigo entry, whose limit is 35 characters.
      _elementInfo[1].checkRestriction(value);
      this._vlrCodigo = value;
   }

	// Constructor
	public CdgItemB() 
	{
        // Set the namespace & element name
        setElementName("CdgItem");
        // init must run before any setter, because the setters look up _elementInfo, which stays
        // null until it is built here.
        init();
	}

    public CdgItemB(String elementName)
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
			// Both fields start out empty rather than null, so a new object can be written out
			// straight away.
			_tpoCodigo = "";
			_vlrCodigo = "";
            getClassAttributeInfo();
            getClassElementInfo();
        } catch (LtException e) {
            e.printStackTrace();
            // Failing to build the metadata tables is turned into an unchecked error, so the
            // constructors declare no checked exceptions.
            throw new InternalError();
        } catch (Exception ex) {
            ex.printStackTrace();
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
            CdgItemB newObject = (CdgItemB)super.clone();
            // init resets both fields to empty, so the copy must be made after it; the strings are
            // immutable, so sharing them is fine.
            newObject.init();
			newObject._tpoCodigo = this._tpoCodigo;
			newObject._vlrCodigo = this._vlrCodigo;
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
     * These tables are static and built lazily on first use, then shared by all instances. Nothing
     * synchronises the null checks, so two threads may both build them.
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
                "CdgItem", //element name 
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
                        "TpoCodigo", // element name 
                        "http://www.sii.cl/SiiDte", //element namespace
                        findGetterMethod("TelraNia.SiiDte.CdgItemB", "getTpoCodigo"), // Get element method	
                        findSetterMethod("TelraNia.SiiDte.CdgItemB", "setTpoCodigo", "java.lang.String"), // Set Element method	
                        null,
                        null,
                        ConversionType.type_String, // Conversion Type
                        null,
                        WhitespaceRule.Preserve, // Whitespace
                        new PrimitiveRestrictions("","-1","10","","","","","-1") // Restrictions
                        ),
                    new ElementInfoSeqPrimMnd(
                        "VlrCodigo", // element name 
                        "http://www.sii.cl/SiiDte", //element namespace
                        findGetterMethod("TelraNia.SiiDte.CdgItemB", "getVlrCodigo"), // Get element method	
                        findSetterMethod("TelraNia.SiiDte.CdgItemB", "setVlrCodigo", "java.lang.String"), // Set Element method	
                        null,
                        null,
                        ConversionType.type_String, // Conversion Type
                        null,
                        WhitespaceRule.Preserve, // Whitespace
                        new PrimitiveRestrictions("","-1","35","","","","","-1") // Restrictions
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
