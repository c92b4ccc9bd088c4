/*
 * Maps the SiiDte "OtrosImp" XML element onto a Java object: a mandatory tax code taken from the
 * ImptoType enum, an optional decimal TasaImp and a mandatory whole-number MntImp. TasaImp alone
 * has a validity flag: its getter throws while the flag is false, and its setter sets it. The
 * setters for TasaImp and MntImp validate through fixed positions in a static ElementInfo array
 * that init builds on first construction, while setCodImp assigns with no check. Metadata is built
 * once and shared by every instance.
 */
package TorreTix.SiiDte;

import TorreTix.LibroCV_v10Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.ParentElementInfo;
import com.daltenex.ltxmllib12.PrimitiveRestrictions;
import com.daltenex.ltxmllib12.WhitespaceRule;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlGeneratedClass;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.data.ElementInfoSeqEnumMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

public class OtrosImp extends XmlGeneratedClass
{
    
    /**
     * Defaults to ImptoType.n14 in init, so a new object always carries a code even before one is
     * set.
     */
    protected ImptoType _codImp;
    /**
     * Tells whether TasaImp is present; while false, _tasaImp is only the zero placeholder set by
     * init.
     */
    protected boolean _isValidTasaImp;
    protected java.math.BigDecimal _tasaImp;
    /**
     * Mandatory amount with no flag, so getMntImp always returns whatever is stored, starting at
     * zero.
     */
    protected java.math.BigInteger _mntImp;
    private static ParentElementInfo _parentElementInfo = null;
    private static volatile ElementInfo[] _elementInfo = null;
    private static AttributeInfo[] _attributeInfo = null;

    public OtrosImp()
    {
        super();

        setElementName("OtrosImp");

        init();
    }

    public OtrosImp(String sElementNameOveride)
    {
        super(); 

        setElementName(sElementNameOveride);

        init();
    }
                
    /**
     * Resets fields to defaults and writes 0 into the shared Registration.iRegistrationIndicator,
     * then makes sure the static metadata exists.
     */
    protected void init()
    {
        try
        {
            //set the registration indicator
            Registration.iRegistrationIndicator = 0;

            // set the default values
            _codImp = ImptoType.n14;
            // The rate starts at zero and marked absent.
            _tasaImp = new java.math.BigDecimal(0);
            _isValidTasaImp = false;
            _mntImp = java.math.BigInteger.ZERO;



            //attribute data
            getClassAttributeInfo();

            //element data
            getClassElementInfo();

        }
        catch (LtException ex)
        {
            // A failure while building the metadata becomes an InternalError, so construction
            // never returns a half-initialised object.
            ex.printStackTrace();
            throw new java.lang.InternalError();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw new java.lang.InternalError();
        }

    }
        
    public Object clone() throws java.lang.CloneNotSupportedException
    {
        try
        {
            if (false)
            {
                throw (LtException) null;
            }

            OtrosImp newObj = null;

            // super.clone copies fields one by one and init then resets them, so the clone holds
            // only what the lines below copy back.
            newObj = (OtrosImp) super.clone();
            newObj.init();

            //codImp - simple type
            newObj._codImp = _codImp;

            //tasaImp - simple type
            if (_isValidTasaImp)
            {
                // The rate is copied only while valid; otherwise the clone keeps the zero from
                // init, with the flag copied on the next line.
                newObj._tasaImp = new java.math.BigDecimal(_tasaImp.toString());
            }
            newObj._isValidTasaImp = _isValidTasaImp;

            //mntImp - simple type
            newObj._mntImp = new java.math.BigInteger(_mntImp.toString());
            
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
     * Get / Set accessors for codImp
     */
    public TorreTix.SiiDte.ImptoType getCodImp()
    {
        return _codImp;
    }
        
    /**
     * Assigns directly with no restriction check, unlike the other setters.
     */
    public void setCodImp(TorreTix.SiiDte.ImptoType value)
    {
        _codImp = value;
    }

    /**
     * Get / Set accessors for tasaImp
     */
    public java.math.BigDecimal getTasaImp() throws LtException
    {
        if (!_isValidTasaImp)
        {
            throw new LtInvalidStateException("The Property TasaImp is not valid. Set TasaImpValid = true");
        }

        return _tasaImp;
    }
        
    /**
     * Validated against entry 1, which must stay the TasaImp entry; unlike the other restrictions
     * here, it carries the values 0 and 100.
     */
    public void setTasaImp(java.math.BigDecimal value) throws LtException
    {
        _elementInfo[1].checkRestriction(value);

        _isValidTasaImp = true;
        _tasaImp = value;
    }

    public boolean isValidTasaImp()
    {
        return _isValidTasaImp;
    }

    /**
     * Acts only on a change of state: turning it on stores 0 and marks the rate present; turning
     * it off stores 0 and then clears the flag that setTasaImp had just set.
     */
    public void setValidTasaImp(boolean isValid) throws LtException
    {
        if (isValid != _isValidTasaImp)
        {
            setTasaImp(new java.math.BigDecimal(0));
            _isValidTasaImp = isValid;
        }
    }


    /**
     * Get / Set accessors for mntImp
     */
    public java.math.BigInteger getMntImp() throws LtException
    {
        return _mntImp;
    }
        
    /**
     * Checked against entry 2, which must stay the MntImp entry; no flag is kept, because the
     * element is mandatory.
     */
    public void setMntImp(java.math.BigInteger value) throws LtException
    {
        _elementInfo[2].checkRestriction(value);

        _mntImp = value;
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
           _parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "OtrosImp", "http://www.sii.cl/SiiDte", true, false,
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
           // Fixed order: 0 CodImp, 1 TasaImp, 2 MntImp; the setters index into these positions
           // directly.
           ElementInfo[] elementInfo = new ElementInfo[3];

           //definition for simple data member codImp
           //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
           elementInfo[0] = new ElementInfoSeqEnumMnd("CodImp", "http://www.sii.cl/SiiDte", 
                                                findGetterMethod("TorreTix.SiiDte.OtrosImp", "getCodImp"), 
                                                findSetterMethod("TorreTix.SiiDte.OtrosImp", "setCodImp", "TorreTix.SiiDte.ImptoType"), 
                                                null, null, getEnumFromString("TorreTix.SiiDte.ImptoType"));

           //definition for simple data member tasaImp
           //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
           elementInfo[1] = new ElementInfoSeqPrimOpt("TasaImp", "http://www.sii.cl/SiiDte", 
                                                findGetterMethod("TorreTix.SiiDte.OtrosImp", "getTasaImp"), 
                                                findSetterMethod("TorreTix.SiiDte.OtrosImp", "setTasaImp", "java.math.BigDecimal") , 
                                                findGetterMethod("TorreTix.SiiDte.OtrosImp", "isValidTasaImp"), null, null, 
                                                 ConversionType.type_Decimal, 
                                                null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "0", "100", "", "", "-1"));

           //definition for simple data member mntImp
           //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
           elementInfo[2] = new ElementInfoSeqPrimMnd("MntImp", "http://www.sii.cl/SiiDte", 
                                                findGetterMethod("TorreTix.SiiDte.OtrosImp", "getMntImp"), 
                                                findSetterMethod("TorreTix.SiiDte.OtrosImp", "setMntImp", "java.math.BigInteger"), 
                                                null, null, ConversionType.type_Integer, null, 
                                                WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1"));
           // Published only once all three entries are filled, so a reader of the volatile field
           // sees either null or the complete array.
           _elementInfo = elementInfo;


        }

        return _elementInfo;
    }     


    /**
     * get the mapping for XML attributes and the class properties
     */
    protected AttributeInfo[] getClassAttributeInfo() throws Exception
    {

        // This element has no mapped attributes, so an empty array is cached.
        if (_attributeInfo == null)
        {
            _attributeInfo = new AttributeInfo[0];
        }

        return _attributeInfo;
    }     


}
