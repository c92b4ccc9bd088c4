/*
 * Maps the SiiDte "Liquidaciones" XML element onto a Java object: one mandatory text value,
 * RutEmisor, and three optional whole-number amounts, ValComNeto, ValComExe and ValComIVA. Each
 * optional amount is held as a value plus a validity flag; its getter refuses to read while the
 * flag is false, and its setter sets the flag. Every setter validates through the entry at a fixed
 * index in the static ElementInfo array, so init, which the constructors call, must have built
 * that array first. The element, attribute and parent metadata are built lazily once and shared by
 * every instance.
 */
package TorreTix.SiiDte;

import TorreTix.LibroCV_v10Lib.Registration;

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
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

public class Liquidaciones extends XmlGeneratedClass
{
    
    /**
     * Mandatory RutEmisor text; init starts it as an empty string, and setRutEmisor is the only
     * path that checks it against its pattern.
     */
    protected String _rutEmisor;
    /**
     * Each _isValid flag pairs with the value field below it: false means the optional element is
     * treated as absent and the value is left at zero.
     */
    protected boolean _isValidValComNeto;
    protected java.math.BigInteger _valComNeto;
    protected boolean _isValidValComExe;
    protected java.math.BigInteger _valComExe;
    protected boolean _isValidValComIVA;
    protected java.math.BigInteger _valComIVA;
    /**
     * These three metadata caches are static, so the first instance to run init builds them and
     * every later instance and clone reuses the same objects.
     */
    private static ParentElementInfo _parentElementInfo = null;
    /**
     * Volatile, and written only once the local array is fully filled, so a reader of the field
     * sees either null or all four entries.
     */
    private static volatile ElementInfo[] _elementInfo = null;
    private static AttributeInfo[] _attributeInfo = null;

    /**
     * Uses the schema's own element name; init runs afterwards so the shared metadata exists
     * before any setter indexes into it.
     */
    public Liquidaciones()
    {
        super();

        setElementName("Liquidaciones");

        init();
    }

    /**
     * Same setup as the default constructor, but with the element name chosen by the caller.
     */
    public Liquidaciones(String sElementNameOveride)
    {
        super(); 

        setElementName(sElementNameOveride);

        init();
    }
                
    /**
     * Resets every field to its default and also writes 0 into the shared
     * Registration.iRegistrationIndicator, on each construction and each clone.
     */
    protected void init()
    {
        try
        {
            //set the registration indicator
            Registration.iRegistrationIndicator = 0;

            // set the default values
            _rutEmisor = "";
            // Optional amounts start at zero with their flag false, so a fresh object treats all
            // three as absent.
            _valComNeto = java.math.BigInteger.ZERO;
            _isValidValComNeto = false;
            _valComExe = java.math.BigInteger.ZERO;
            _isValidValComExe = false;
            _valComIVA = java.math.BigInteger.ZERO;
            _isValidValComIVA = false;



            //attribute data
            getClassAttributeInfo();

            //element data
            getClassElementInfo();

        }
        catch (LtException ex)
        {
            // Any failure while building the metadata becomes an InternalError, so a constructor
            // either returns a fully set up object or throws.
            ex.printStackTrace();
            throw new java.lang.InternalError();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw new java.lang.InternalError();
        }

    }
        
    /**
     * super.clone makes a field-by-field copy, then init puts every field back to its default, so
     * only the values copied explicitly below survive in the clone.
     */
    public Object clone() throws java.lang.CloneNotSupportedException
    {
        try
        {
            if (false)
            {
                throw (LtException) null;
            }

            Liquidaciones newObj = null;

            newObj = (Liquidaciones) super.clone();
            // Without the copies that follow, this call would leave the clone with an empty
            // RutEmisor and every amount absent.
            newObj.init();

            //rutEmisor - simple type
            newObj._rutEmisor = _rutEmisor;

            //valComNeto - simple type
            if (_isValidValComNeto)
            {
                // The amount is copied only while valid; otherwise the clone keeps init's zero.
                // For example ValComNeto = 5000 with its flag true gives a clone holding 5000 with
                // its flag true.
                newObj._valComNeto = new java.math.BigInteger(_valComNeto.toString());
            }
            // Copying the flag separately keeps an absent amount absent in the clone even though
            // no value was copied.
            newObj._isValidValComNeto = _isValidValComNeto;

            //valComExe - simple type
            if (_isValidValComExe)
            {
                newObj._valComExe = new java.math.BigInteger(_valComExe.toString());
            }
            newObj._isValidValComExe = _isValidValComExe;

            //valComIVA - simple type
            if (_isValidValComIVA)
            {
                newObj._valComIVA = new java.math.BigInteger(_valComIVA.toString());
            }
            newObj._isValidValComIVA = _isValidValComIVA;
            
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
     * Get / Set accessors for RutEmisor
     */
    public String getRutEmisor() throws LtException
    {
        return _rutEmisor;
    }
        
    /**
     * Whitespace is kept as given, then the text is checked against entry 0, whose pattern is one
     * or more digits, a hyphen, then a single digit or capital K, as in 12345678-K.
     */
    public void setRutEmisor(String value) throws LtException
    {
        value = WhitespaceUtils.preserve(value);
        
        // Index 0 must stay the RutEmisor entry in getClassElementInfo; if the array order
        // changes, this check runs against the wrong element.
        _elementInfo[0].checkRestriction(value);
        _rutEmisor = value;
    }

    /**
     * Get / Set accessors for ValComNeto
     */
    public java.math.BigInteger getValComNeto() throws LtException
    {
        // Reading an absent amount throws instead of returning the zero placeholder, so callers
        // test isValidValComNeto first.
        if (!_isValidValComNeto)
        {
            throw new LtInvalidStateException("The Property ValComNeto is not valid. Set ValComNetoValid = true");
        }

        return _valComNeto;
    }
        
    /**
     * Validation comes before the field and flag are touched, so a rejected value leaves the
     * object unchanged.
     */
    public void setValComNeto(java.math.BigInteger value) throws LtException
    {
        _elementInfo[1].checkRestriction(value);

        _isValidValComNeto = true;
        _valComNeto = value;
    }

    public boolean isValidValComNeto()
    {
        return _isValidValComNeto;
    }

    /**
     * Only a real change does anything: false to true stores 0 and marks the amount present; true
     * to false stores 0 and then clears the flag that setValComNeto had just set. Passing the
     * current state is a no-op and keeps the stored value.
     */
    public void setValidValComNeto(boolean isValid) throws LtException
    {
        if (isValid != _isValidValComNeto)
        {
            setValComNeto(java.math.BigInteger.ZERO);
            _isValidValComNeto = isValid;
        }
    }


    /**
     * Get / Set accessors for ValComExe
     */
    public java.math.BigInteger getValComExe() throws LtException
    {
        if (!_isValidValComExe)
        {
            throw new LtInvalidStateException("The Property ValComExe is not valid. Set ValComExeValid = true");
        }

        return _valComExe;
    }
        
    public void setValComExe(java.math.BigInteger value) throws LtException
    {
        _elementInfo[2].checkRestriction(value);

        _isValidValComExe = true;
        _valComExe = value;
    }

    public boolean isValidValComExe()
    {
        return _isValidValComExe;
    }

    public void setValidValComExe(boolean isValid) throws LtException
    {
        if (isValid != _isValidValComExe)
        {
            setValComExe(java.math.BigInteger.ZERO);
            _isValidValComExe = isValid;
        }
    }


    /**
     * Get / Set accessors for ValComIVA
     */
    public java.math.BigInteger getValComIVA() throws LtException
    {
        if (!_isValidValComIVA)
        {
            throw new LtInvalidStateException("The Property ValComIVA is not valid. Set ValComIVAValid = true");
        }

        return _valComIVA;
    }
        
    public void setValComIVA(java.math.BigInteger value) throws LtException
    {
        _elementInfo[3].checkRestriction(value);

        _isValidValComIVA = true;
        _valComIVA = value;
    }

    public boolean isValidValComIVA()
    {
        return _isValidValComIVA;
    }

    public void setValidValComIVA(boolean isValid) throws LtException
    {
        if (isValid != _isValidValComIVA)
        {
            setValComIVA(java.math.BigInteger.ZERO);
            _isValidValComIVA = isValid;
        }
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
        if (_parentElementInfo == null)
        {
           _parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "Liquidaciones", "http://www.sii.cl/SiiDte", true, false,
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
           // Array positions are fixed: 0 RutEmisor, 1 ValComNeto, 2 ValComExe, 3 ValComIVA, and
           // the setters depend on exactly this order.
           ElementInfo[] elementInfo = new ElementInfo[4];

           //definition for simple data member rutEmisor
           //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
           elementInfo[0] = new ElementInfoSeqPrimMnd("RutEmisor", "http://www.sii.cl/SiiDte", 
                                                findGetterMethod("TorreTix.SiiDte.Liquidaciones", "getRutEmisor"), 
                                                findSetterMethod("TorreTix.SiiDte.Liquidaciones", "setRutEmisor", "java.lang.String"), 
                                                null, null, ConversionType.type_String, null, 
                                                WhitespaceRule.Preserve, new PrimitiveRestrictions("[0-9]+-([0-9]|K)", "3", "10", "", "", "", "", "-1"));

           //definition for simple data member valComNeto
           //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
           elementInfo[1] = new ElementInfoSeqPrimOpt("ValComNeto", "http://www.sii.cl/SiiDte", 
                                                findGetterMethod("TorreTix.SiiDte.Liquidaciones", "getValComNeto"), 
                                                findSetterMethod("TorreTix.SiiDte.Liquidaciones", "setValComNeto", "java.math.BigInteger") , 
                                                findGetterMethod("TorreTix.SiiDte.Liquidaciones", "isValidValComNeto"), null, null, 
                                                 ConversionType.type_Integer, 
                                                null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1"));

           //definition for simple data member valComExe
           //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
           elementInfo[2] = new ElementInfoSeqPrimOpt("ValComExe", "http://www.sii.cl/SiiDte", 
                                                findGetterMethod("TorreTix.SiiDte.Liquidaciones", "getValComExe"), 
                                                findSetterMethod("TorreTix.SiiDte.Liquidaciones", "setValComExe", "java.math.BigInteger") , 
                                                findGetterMethod("TorreTix.SiiDte.Liquidaciones", "isValidValComExe"), null, null, 
                                                 ConversionType.type_Integer, 
                                                null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1"));

           //definition for simple data member valComIVA
           //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
           elementInfo[3] = new ElementInfoSeqPrimOpt("ValComIVA", "http://www.sii.cl/SiiDte", 
                                                findGetterMethod("TorreTix.SiiDte.Liquidaciones", "getValComIVA"), 
                                                findSetterMethod("TorreTix.SiiDte.Liquidaciones", "setValComIVA", "java.math.BigInteger") , 
                                                findGetterMethod("TorreTix.SiiDte.Liquidaciones", "isValidValComIVA"), null, null, 
                                                 ConversionType.type_Integer, 
                                                null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1"));
           // Filling a local array first and publishing it in one assignment keeps other instances
           // from seeing a partly built array.
           _elementInfo = elementInfo;


        }

        return _elementInfo;
    }     


    /**
     * get the mapping for XML attributes and the class properties
     */
    protected AttributeInfo[] getClassAttributeInfo() throws Exception
    {

        // No XML attributes map to this class, so the cache holds an empty array rather than null.
        if (_attributeInfo == null)
        {
            _attributeInfo = new AttributeInfo[0];
        }

        return _attributeInfo;
    }     


}
