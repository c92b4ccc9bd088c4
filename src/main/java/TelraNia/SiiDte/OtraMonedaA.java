/*
 * Holds one OtraMoneda record for XML reading and writing: a currency enum, two decimals guarded
 * by validity flags, and one decimal without a flag. Each constructor sets the element name and
 * then calls init, which stores defaults and builds the class-wide element metadata that the
 * decimal setters index into. Each decimal setter checks the value against that metadata before
 * storing it, and the flagged getters throw until their flag is true. clone rebuilds defaults
 * through init and then copies field by field, so the copy holds its own BigDecimal objects.
 */
package TelraNia.SiiDte;

import TelraNia.EnvioDTE_v10Lib.Registration;

import java.math.BigDecimal;

/** This object contains the methods to read and write the XML for element: OtraMoneda */
public class OtraMonedaA extends com.daltenex.ltxmllib12.XmlGeneratedClass
{

    /**
     * init must run after setElementName so defaults and metadata exist before any setter is
     * called.
     */
    public OtraMonedaA()
    {
        setElementName("OtraMoneda");
        init();
    }

    /**
     * Only this instance's name changes; getClassInfo still builds its shared info under
     * OtraMoneda.
     */
    public OtraMonedaA(String nameToUseForElement)
    {
        setElementName(nameToUseForElement);
        init();
    }

    protected void init()
    {
        try
        {
            // Writes 0 to the static Registration.iRegistrationIndicator on every init, including
            // the one clone runs. Defaults are assigned directly, not through the setters, so they
            // skip checkRestriction.
            Registration.iRegistrationIndicator = 0;
            
            // simple types
            _tpoMoneda = TipMonType.BOLIVAR;
            _tpoCambio = new BigDecimal(0);
            _isValidTpoCambio = false;
            _mntExeOtrMnda = new BigDecimal(0);
            _isValidMntExeOtrMnda = false;
            _mntTotOtrMnda = new BigDecimal(0);
            
            // These calls fill the static arrays on first use; running them here means
            // _elementInfo exists before setTpoCambio, setMntExeOtrMnda or setMntTotOtrMnda index
            // into it.
            getClassAttributeInfo();
            getClassElementInfo();
        }
        catch (com.daltenex.ltxmllib12.exceptions.LtException ltp)
        {
            // Any exception from the metadata calls is printed and rethrown as InternalError, so
            // the constructors declare no checked exception.
            ltp.printStackTrace();
            throw new InternalError(); // should never happen
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw new InternalError(); // should never happen
        }
    }

    //*******************************************************************
    /** Creates an identical copy of this object <br> <br>
     * @return A copy of this object <br>
     */
    @Override
	public Object clone() throws CloneNotSupportedException
    {
        try
        {
            // super.clone shares the BigDecimal references; the init call after it swaps in fresh
            // defaults before the values are copied.
            OtraMonedaA newObject = (OtraMonedaA) super.clone();

            // reset all members before copying the values over
            newObject.init();

            // COPY DATA ATTRIBUTES
            newObject._tpoMoneda = _tpoMoneda;
            // An invalid value is not copied and init's zero stays: with TpoCambio never set, the
            // copy reports isValidTpoCambio false and holds 0. A valid one is rebuilt from its
            // string form, which keeps its scale.
            if (_isValidTpoCambio)
            {
                 newObject._tpoCambio = new BigDecimal(_tpoCambio.toString());
            }
            newObject._isValidTpoCambio = _isValidTpoCambio;
            if (_isValidMntExeOtrMnda)
            {
                 newObject._mntExeOtrMnda = new BigDecimal(_mntExeOtrMnda.toString());
            }
            newObject._isValidMntExeOtrMnda = _isValidMntExeOtrMnda;
            newObject._mntTotOtrMnda = new BigDecimal(_mntTotOtrMnda.toString());          

            return newObject;
        }
        catch (CloneNotSupportedException e)
        {
            e.printStackTrace();
            throw new InternalError(); // should never happen
        }
    }

    /** 
     * Returns the target namespace for schema. 
     * @return String value
     */
    public String getTargetNamespace()
    {
        return "http://www.sii.cl/SiiDte";  //$NON-NLS-1$
    }

    //*******************************************************************
    public TipMonType getTpoMoneda() 
    {
        return _tpoMoneda; 
    }

    public void setTpoMoneda(TipMonType vl) 
    {
        // Stored as given, with no restriction check and no null check.
        _tpoMoneda = vl;
    }

    //*******************************************************************
    public BigDecimal getTpoCambio() throws com.daltenex.ltxmllib12.exceptions.LtException
    {
        // While the flag is false the zero placeholder is never returned; the call fails instead.
        if (!_isValidTpoCambio) throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property TpoCambio is not valid. Set TpoCambioValid = true");
        
        return _tpoCambio;
    }

    public void setTpoCambio(BigDecimal vl) throws com.daltenex.ltxmllib12.exceptions.LtException
    {
        // Both assignments follow the check on slot 1, so if it throws, neither the flag nor the
        // value changes.
        _elementInfo[1].checkRestriction(vl);
    
        _isValidTpoCambio = true;

        _tpoCambio = vl;
    }

    public boolean isValidTpoCambio()
    {
        return _isValidTpoCambio;
    }

    public void setValidTpoCambio(boolean vl) throws com.daltenex.ltxmllib12.exceptions.LtException
    {
        // Only a change of state acts, and it discards the value either way: setTpoCambio(1.5),
        // then setValidTpoCambio(false), then setValidTpoCambio(true) leaves getTpoCambio
        // returning 0. Passing the current state keeps the value.
        if (vl != _isValidTpoCambio) 
        {
            // The stored value is reset to zero, and the requested state is written after it.
            _tpoCambio = new BigDecimal(0);
            _isValidTpoCambio = vl;
        }
    }

    //*******************************************************************
    public BigDecimal getMntExeOtrMnda() throws com.daltenex.ltxmllib12.exceptions.LtException
    {
        if (!_isValidMntExeOtrMnda) throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property MntExeOtrMnda is not valid. Set MntExeOtrMndaValid = true");
        
        return _mntExeOtrMnda;
    }

    public void setMntExeOtrMnda(BigDecimal vl) throws com.daltenex.ltxmllib12.exceptions.LtException
    {
        // Slot 2 must stay the MntExeOtrMnda entry in getClassElementInfo.
        _elementInfo[2].checkRestriction(vl);
    
        _isValidMntExeOtrMnda = true;

        _mntExeOtrMnda = vl;
    }

    public boolean isValidMntExeOtrMnda()
    {
        return _isValidMntExeOtrMnda;
    }

    public void setValidMntExeOtrMnda(boolean vl) throws com.daltenex.ltxmllib12.exceptions.LtException
    {
        // A change of state in either direction resets the amount to zero.
        if (vl != _isValidMntExeOtrMnda) 
        {
            _mntExeOtrMnda = new BigDecimal(0);
            _isValidMntExeOtrMnda = vl;
        }
    }

    //*******************************************************************
    public BigDecimal getMntTotOtrMnda() throws com.daltenex.ltxmllib12.exceptions.LtException
    {
        // No flag guards this value, so it is returned as stored, zero until set.
        return _mntTotOtrMnda;
    }

    public void setMntTotOtrMnda(BigDecimal vl) throws com.daltenex.ltxmllib12.exceptions.LtException
    {
        _elementInfo[3].checkRestriction(vl);

        _mntTotOtrMnda = vl;
    }






    /** 
     * Returns the namespace of this object. 
     * @return String value
     */
    @Override
	public String getNamespace()
    {
        return "http://www.sii.cl/SiiDte";
    }

    /** 
     * Returns the object which contains the information
     * about this generated object. <br> <br> 
     */
    @Override
	public com.daltenex.ltxmllib12.XmlObjectBase getBase()
    {
        // The object is its own base, so library calls made on getBase act on this instance.
        return this;
    }

    //*******************************************************************
    
    protected void onEvent(com.daltenex.ltxmllib12.XmlObjectBase objectCausingEvent, int eventType, Object eventInfo)
        throws com.daltenex.ltxmllib12.exceptions.LtInvalidStateException
    {
    }

    //*******************************************************************
    //***********   ALL PROPERTIES LISTED HERE      *********************

    protected TipMonType _tpoMoneda;
    
    /**
     * While the flag is false the value is only a zero placeholder.
     */
    protected boolean _isValidTpoCambio;
    protected BigDecimal _tpoCambio;
    
    protected boolean _isValidMntExeOtrMnda;
    protected BigDecimal _mntExeOtrMnda;
    
    protected BigDecimal _mntTotOtrMnda;
    


    //************************************************************
    // functions, variables and methods for XML mapping

    private static com.daltenex.ltxmllib12.ParentElementInfo _parentElementInfo = null;
    /**
     * These static arrays are shared by every instance and built lazily.
     */
    private static com.daltenex.ltxmllib12.ElementInfo[] _elementInfo = null;
    private static com.daltenex.ltxmllib12.AttributeInfo[] _attributeInfo = null;
    
    @Override
	protected com.daltenex.ltxmllib12.ParentElementInfo getClassInfo() throws Exception
    {
        // Built once; the name is fixed to OtraMoneda whatever name an instance was given.
        if (_parentElementInfo == null)
        {
            _parentElementInfo = new com.daltenex.ltxmllib12.ParentElementInfo(
                com.daltenex.ltxmllib12.XmlElementGroupType.Sequence,
                com.daltenex.ltxmllib12.XmlElementType.Element,
                "OtraMoneda", "http://www.sii.cl/SiiDte",
                true, false, null, null, 
                com.daltenex.ltxmllib12.ConversionType.type_None, null, false);
        }
        
        return _parentElementInfo;
    }

    @Override
	protected com.daltenex.ltxmllib12.ElementInfo[] getClassElementInfo() throws Exception
    {
        if (_elementInfo == null)
        {
            // Filled locally and published at the end, so an exception partway leaves the field
            // null and the next call rebuilds it.
            com.daltenex.ltxmllib12.ElementInfo[] elementInfo = new com.daltenex.ltxmllib12.ElementInfo[4];

            // Slot order sets the setters' indexes: 0 currency, 1 TpoCambio, 2 MntExeOtrMnda, 3
            // MntTotOtrMnda. Methods are found by name strings, which the compiler does not check.
            elementInfo[0] = new com.daltenex.ltxmllib12.data.ElementInfoSeqEnumMnd("TpoMoneda", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.OtraMonedaA", "getTpoMoneda"), findSetterMethod("TelraNia.SiiDte.OtraMonedaA", "setTpoMoneda", "TelraNia.SiiDte.TipMonType"), null, null, getEnumFromString("TelraNia.SiiDte.TipMonType"));
            // Flagged entries also receive the isValid getter; these restriction objects are the
            // ones the setters check.
            elementInfo[1] = new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("TpoCambio", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.OtraMonedaA", "getTpoCambio"), findSetterMethod("TelraNia.SiiDte.OtraMonedaA", "setTpoCambio", "java.math.BigDecimal"), findGetterMethod("TelraNia.SiiDte.OtraMonedaA", "isValidTpoCambio"), null, null, com.daltenex.ltxmllib12.ConversionType.type_Decimal, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "0.0001", "999999.9999", "", "", "-1"));
            elementInfo[2] = new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("MntExeOtrMnda", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.OtraMonedaA", "getMntExeOtrMnda"), findSetterMethod("TelraNia.SiiDte.OtraMonedaA", "setMntExeOtrMnda", "java.math.BigDecimal"), findGetterMethod("TelraNia.SiiDte.OtraMonedaA", "isValidMntExeOtrMnda"), null, null, com.daltenex.ltxmllib12.ConversionType.type_Decimal, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "0.0001", "99999999999999.9999", "", "", "-1"));
            elementInfo[3] = new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd("MntTotOtrMnda", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.OtraMonedaA", "getMntTotOtrMnda"), findSetterMethod("TelraNia.SiiDte.OtraMonedaA", "setMntTotOtrMnda", "java.math.BigDecimal"), null, null, com.daltenex.ltxmllib12.ConversionType.type_Decimal, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "0.0001", "99999999999999.9999", "", "", "-1"));

            _elementInfo = elementInfo;
        }
        
        return _elementInfo;
    }
    
    @Override
	protected com.daltenex.ltxmllib12.AttributeInfo[] getClassAttributeInfo() throws Exception
    {
        if (_attributeInfo == null)
        {
            // Empty: the element has no attributes.
            _attributeInfo = new com.daltenex.ltxmllib12.AttributeInfo[0];
        }

        return _attributeInfo;
    }

}
