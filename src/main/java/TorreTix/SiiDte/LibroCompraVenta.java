package TorreTix.SiiDte;

import TorreTix.LibroCV_v10Lib.Registration;
import TorreTix.ds.Signature;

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
import com.daltenex.ltxmllib12.data.ElementInfoSeqClsMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqClsOpt;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

/**
 * XML binding for the LibroCompraVenta element: a fixed version attribute, a mandatory EnvioLibro
 * child and an optional Signature child in that sequence.
 */
public class LibroCompraVenta extends XmlGeneratedClass
{
    
    protected java.math.BigDecimal _version;
    protected EnvioLibro _envioLibro;
    protected Signature _signature;
    /**
     * These metadata tables are static and built lazily on first use, so every instance shares one
     * copy; the null checks are not synchronized.
     */
    private static ParentElementInfo _parentElementInfo = null;
    private static volatile ElementInfo[] _elementInfo = null;
    private static AttributeInfo[] _attributeInfo = null;

    public LibroCompraVenta()
    {
        super();

        setElementName("LibroCompraVenta");

        init();
    }

    /**
     * Lets the same type be bound under a different element name; init still runs so defaults are
     * identical.
     */
    public LibroCompraVenta(String sElementNameOveride)
    {
        super(); 

        setElementName(sElementNameOveride);

        init();
    }
                
    /**
     * Resets every field to its default and forces the static metadata to be built; any failure
     * becomes InternalError, so construction never yields a half-initialised object.
     */
    protected void init()
    {
        try
        {
            //set the registration indicator
            Registration.iRegistrationIndicator = 0;

            // set the default values
            _version = Conversions.convertDecimalFromString("1.0", WhitespaceRule.Collapse);
            // EnvioLibro is mandatory, so a fresh instance starts with an empty child rather than
            // null.
            _envioLibro = new EnvioLibro("EnvioLibro");
            _signature = null;



            //attribute data
            getClassAttributeInfo();

            //element data
            getClassElementInfo();

        }
        catch (LtException ex)
        {
            ex.printStackTrace();
            // The cause is only printed; callers see an InternalError with no message.
            throw new java.lang.InternalError();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw new java.lang.InternalError();
        }

    }
        
    /**
     * Deep copy: init runs first to give the copy fresh defaults, then each field is replaced by a
     * copy of this object's value.
     */
    public Object clone() throws java.lang.CloneNotSupportedException
    {
        try
        {
            // This branch never runs; it only keeps the LtException catch below reachable for the
            // compiler.
            if (false)
            {
                throw (LtException) null;
            }

            LibroCompraVenta newObj = null;

            newObj = (LibroCompraVenta) super.clone();
            // Without init the copy would share the child objects of the original through the
            // shallow super.clone.
            newObj.init();

            //version - simple type
            newObj._version = new java.math.BigDecimal(_version.toString());

            //envioLibro - complex
            newObj._envioLibro = null;
            // EnvioLibro can still be null here if set to null elsewhere, so the copy keeps null
            // instead of failing.
            if ( _envioLibro != null)
                newObj._envioLibro =  (EnvioLibro) _envioLibro.clone();

            //Signature - complex
            newObj._signature = null;
            if ( _signature != null)
                newObj._signature =  (Signature) _signature.clone();
            
            return newObj;
        }
        catch (CloneNotSupportedException cnsex)
        {
            cnsex.printStackTrace();
            throw new java.lang.InternalError();
        }
        catch (LtException ex)
        {
            ex.printStackTrace();
            throw new java.lang.InternalError();
        }

    }
        
    public String getTargetNamespace()
    {
        return "http://www.sii.cl/SiiDte";
    }

    /**
     * Get / Set accessors for version
     */
    public java.math.BigDecimal getVersion() throws LtException
    {
        return _version;
    }
        
    /**
     * Version is read-only: the call succeeds only when the value's string form equals the current
     * one, and it never assigns, so setting 1.0 is a no-op and anything else throws.
     */
    public void setVersion(java.math.BigDecimal value) throws LtException
    {
        if (!Conversions.convertDecimalToString(value).equals(Conversions.convertDecimalToString(_version)))
        {
            throw new LtInvalidStateException("The Property version is marked as readonly, can only contain the value '1.0'");
        }
    }

    /**
     * Get / Set accessors for envioLibro
     */
    public EnvioLibro getEnvioLibro()
    {
        return _envioLibro;
    }
        
    /**
     * Null is rejected by the mandatory check; the element name is forced to EnvioLibro so an
     * object built under another name still serialises under the right tag.
     */
    public void setEnvioLibro(EnvioLibro value) throws LtException
    {
        //check if the property is marked as mandatory
        throw_IfPropertyIsNull(value, "EnvioLibro");
        
        //set the element name for the xml elements
        //ensure that there element name is set to the right value
        if (value != null)
            setElementName(value.getBase(), "EnvioLibro");
        
        _envioLibro = value;
    }

    /**
     * Get / Set accessors for Signature
     */
    public Signature getSignature()
    {
        return _signature;
    }
        
    /**
     * Signature is optional, so null is accepted and clears the child.
     */
    public void setSignature(Signature value) throws LtException
    {

        if ( value == null)
        {
            _signature = null;
            return;
        }

        _signature = value;
    }

    /**
     * get the namespace for the XML document
     */
    public String getNamespace()
    {
        return "http://www.sii.cl/SiiDte";
    }

    /**
     * get the actual XmlObjectBase
     */
    public com.daltenex.ltxmllib12.XmlObjectBase getBase()
    {
        return this;
    }

    /**
     * This method is called every time an event is raised in the XmlData object for this generated class
     */
    protected void onEvent(XmlObjectBase mainDoc, int iEventCode, Object obj) throws LtInvalidStateException
    {
        //override this method to catch marshall/unmarshall events
    }

    /**
     * Get the name and namespace of the root element in an inheritance chain
     */
    protected com.daltenex.ltxmllib12.ParentElementInfo getClassInfo() throws Exception
    {
        // The root element info is built once and shared by all instances.
        if (_parentElementInfo == null)
        {
           _parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "LibroCompraVenta", "http://www.sii.cl/SiiDte", true, false,
                                                null,                    //XML schema namespace prefix
                                                null,                    //a qualified name to a type in a schema
                                                ConversionType.type_None, //The type that should be used as a base for conversion (complex sllowed)
                                                null,                    //special conversions for primitives minOccurs/maxOccurs limits
                                                false);                  //should we change the surrounding element name
        }            
        return _parentElementInfo;
    }


    /**
     * Get the mapping for the data from the property to the underlying XML element
     */
    protected ElementInfo[] getClassElementInfo() throws Exception
    {
        if (_elementInfo == null)
        {
           // Slot order must match the schema sequence: EnvioLibro at 0, Signature at 1. The
           // setters are looked up by reflection by name, so renaming a method or parameter type
           // breaks this at first construction.
           ElementInfo[] elementInfo = new ElementInfo[2];

           //definition for complex data member envioLibro
           //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
           elementInfo[0] = new ElementInfoSeqClsMnd(  "EnvioLibro", "http://www.sii.cl/SiiDte", 
                                                findGetterMethod("TorreTix.SiiDte.LibroCompraVenta", "getEnvioLibro"), 
                                                findSetterMethod("TorreTix.SiiDte.LibroCompraVenta", "setEnvioLibro", "TorreTix.SiiDte.EnvioLibro"), 
                                                XmlElementType.Element, Class.forName("TorreTix.SiiDte.EnvioLibro"),  true);

           //definition for complex data member Signature
           //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
           elementInfo[1] = new ElementInfoSeqClsOpt(  "Signature", "http://www.w3.org/2000/09/xmldsig#", 
                                                findGetterMethod("TorreTix.SiiDte.LibroCompraVenta", "getSignature"), 
                                                findSetterMethod("TorreTix.SiiDte.LibroCompraVenta", "setSignature", "TorreTix.ds.Signature"), 
                                                XmlElementType.Element, Class.forName("TorreTix.ds.Signature"));
           _elementInfo = elementInfo;



        }

        return _elementInfo;
    }     


    /**
     * get the mapping for XML attributes and the class properties
     */
    protected AttributeInfo[] getClassAttributeInfo() throws Exception
    {
        if (_attributeInfo == null)
        {
            // The single attribute maps version through the getter and the read-only setter, so
            // reading a document with another version fails.
            _attributeInfo = new AttributeInfo[1];
            
            //definition for simple data member version marked as Attributed
            //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

            _attributeInfo[0] = new AttributeInfoPrimitive( "version", "", 
                                                findGetterMethod("TorreTix.SiiDte.LibroCompraVenta", "getVersion"), 
                                                findSetterMethod("TorreTix.SiiDte.LibroCompraVenta", "setVersion", "java.math.BigDecimal"), 
                                                ConversionType.type_Decimal, null, 
                                                WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1"), null);

        }

        return _attributeInfo;
    }     


}
