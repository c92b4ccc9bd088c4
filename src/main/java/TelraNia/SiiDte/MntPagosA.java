/*
 * Holds one payment entry as an XML sequence of a date, an integer amount and an optional text,
 * with a flag recording whether the text is present. Each constructor calls init, which resets the
 * fields and builds the static element and attribute metadata shared by all instances, and the
 * setters check values against that metadata by fixed array index. clone reruns init on the copy
 * before copying values, and getBase hands the instance to the collection classes.
 */
package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.XmlObjectBase;

import java.math.BigInteger;

public class MntPagosA extends com.daltenex.ltxmllib12.XmlGeneratedClass
{
    
    protected com.daltenex.ltxmllib12.DateTime _fchPago;
    
    protected java.math.BigInteger _mntPago;
    
    /**
     * False means GlosaPagos is absent: getGlosaPagos throws and clone copies no text.
     */
    protected boolean _isValidGlosaPagos;
    
    protected String _glosaPagos;
    
    public MntPagosA()
    {
        setElementName("MntPagos");
        
        init();
    }
    
    
    public MntPagosA(String elementName)
    {
        setElementName(elementName);
        
        
        init();
    }
    
    /**
     * Resets the fields to a new date-typed DateTime, zero, empty text and a false flag, and
     * writes 0 to a static field of another class each time it runs. Any exception is printed and
     * turned into InternalError, so the constructors throw no checked exception.
     */
    protected void init()
    {
        try
        {
            TelraNia.EnvioDTE_v10Lib.Registration.iRegistrationIndicator = 0;
            
            _fchPago = new com.daltenex.ltxmllib12.DateTime(com.daltenex.ltxmllib12.DateTimeType.date);
            
            _mntPago = BigInteger.ZERO;
            _glosaPagos  = "";
            _isValidGlosaPagos = false;
            
            // build the class metadata up front
            getClassAttributeInfo();
            // Setters index _elementInfo directly, so it has to exist before any setter runs; the
            // parent info is left for the first getClassInfo call.
            getClassElementInfo();
        }
        catch (com.daltenex.ltxmllib12.exceptions.LtException e)
        {
            e.printStackTrace();
            throw new java.lang.InternalError();
        }
        catch (java.lang.Exception e)
        {
            e.printStackTrace();
            throw new java.lang.InternalError();
        }
    }
    
    /**
     * init on the copy replaces its fields with new defaults before the source values are copied,
     * and the date is cloned, so the copy and the original do not share the DateTime that
     * setFchPago updates in place.
     */
    public java.lang.Object clone() throws java.lang.CloneNotSupportedException
    {
        try
        {
            // keeps the LtException handler reachable
            if (false)
            {
                throw (com.daltenex.ltxmllib12.exceptions.LtException) null;
            }
            
            MntPagosA newObject = (MntPagosA)(super.clone());
            
            
            newObject.init();
            
            //copy each item
            newObject._fchPago = (com.daltenex.ltxmllib12.DateTime)_fchPago.clone();newObject._mntPago = new java.math.BigInteger(_mntPago.toString());
            if (_isValidGlosaPagos)
            {
                newObject._glosaPagos = _glosaPagos;
            }
            newObject._isValidGlosaPagos  = _isValidGlosaPagos;
            
            return newObject;
        }
        catch (java.lang.CloneNotSupportedException e)
        {
            e.printStackTrace();
            throw new java.lang.InternalError();
        }
        catch (com.daltenex.ltxmllib12.exceptions.LtException e)
        {
            e.printStackTrace();
            throw new java.lang.InternalError();
        }
    }
    
    public java.lang.String getTargetNamespace()
    {
        return "http://www.sii.cl/SiiDte";
    }
    
    public com.daltenex.ltxmllib12.DateTime getFchPago() throws com.daltenex.ltxmllib12.exceptions.LtException
    {
        return _fchPago;
    }
    
    public void setFchPago(com.daltenex.ltxmllib12.DateTime value) throws com.daltenex.ltxmllib12.exceptions.LtException
    {
        // Index 0 is the FchPago entry. The check runs first, so a rejected date leaves the old
        // one; the held DateTime is then updated in place and keeps its own date type.
        _elementInfo[0].checkRestriction(value);
        
        
        
        
        _fchPago.setDateTime(value, _fchPago.getType());
    }
    public java.math.BigInteger getMntPago() throws com.daltenex.ltxmllib12.exceptions.LtException
    {
        return _mntPago;
    }
    
    public void setMntPago(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException
    {
        _elementInfo[1].checkRestriction(value);
        
        
        _mntPago = value;
    }
    public java.lang.String getGlosaPagos() throws com.daltenex.ltxmllib12.exceptions.LtException
    {
        // Throws until setGlosaPagos or setValidGlosaPagos(true) has run.
        if (_isValidGlosaPagos == false) throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property GlosaPagos is not valid. Set GlosaPagosValid = true");
        return _glosaPagos;
    }
    
    public void setGlosaPagos(java.lang.String value) throws com.daltenex.ltxmllib12.exceptions.LtException
    {
        // Whitespace is preserved, matching the Preserve rule in the GlosaPagos metadata. If
        // checkRestriction throws, neither the flag nor the stored text changes.
        value = WhitespaceUtils.preserve(value);
        _elementInfo[2].checkRestriction(value);
        _isValidGlosaPagos = true;
        _glosaPagos = value;
    }
    
    public boolean isValidGlosaPagos()
    {
        return _isValidGlosaPagos;
    }
    
    /**
     * Does nothing when the flag already has this value. Otherwise setGlosaPagos("") empties the
     * text and raises the flag, then the flag is set as asked: with "abc" valid, passing true
     * keeps "abc", while passing false leaves "" and false.
     */
    public void setValidGlosaPagos(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException
    {
        if (value != _isValidGlosaPagos)
        {
            setGlosaPagos("");
            _isValidGlosaPagos = value;
        }
    }
        
    public String getNamespace()
    {
        return "http://www.sii.cl/SiiDte";
    }
    
    public XmlObjectBase getBase()
    {
        return (XmlObjectBase)this;
    }
    
    // event hook; this class handles no events
    protected void onEvent(XmlObjectBase msgSource,
    int msgType,
    Object data)
    throws com.daltenex.ltxmllib12.exceptions.LtInvalidStateException
    {
    }

    
    private static com.daltenex.ltxmllib12.ParentElementInfo _parentElementInfo = null;
    private static com.daltenex.ltxmllib12.ElementInfo[] _elementInfo = null;
    private static com.daltenex.ltxmllib12.AttributeInfo[] _attributeInfo = null;
    
    /**
     * Always names the element MntPagos in the fixed namespace, even when the instance was built
     * with another element name.
     */
    protected com.daltenex.ltxmllib12.ParentElementInfo getClassInfo() throws java.lang.Exception
    {
        if (_parentElementInfo == null)
        {
            _parentElementInfo = new com.daltenex.ltxmllib12.ParentElementInfo(com.daltenex.ltxmllib12.XmlElementGroupType.Sequence, com.daltenex.ltxmllib12.XmlElementType.Element,"MntPagos", "http://www.sii.cl/SiiDte", true, false, null,null, 
            com.daltenex.ltxmllib12.ConversionType.type_None, null, false);
            
        }
        
        return _parentElementInfo;
        
    }
    
    
    protected com.daltenex.ltxmllib12.ElementInfo[] getClassElementInfo() throws java.lang.Exception
    {
        if (_elementInfo == null)
        {
            // Order fixes the setters' indexes: 0 FchPago, 1 MntPago, 2 GlosaPagos. The array is
            // built once and shared by all instances. Getters and setters are found by name
            // strings, which must match the methods. Only GlosaPagos is an optional entry, is
            // given isValidGlosaPagos, and uses the Preserve rule.
            _elementInfo = new com.daltenex.ltxmllib12.ElementInfo[] { 
            new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd("FchPago", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.MntPagosA", "getFchPago"), 
            findSetterMethod("TelraNia.SiiDte.MntPagosA", "setFchPago", "com.daltenex.ltxmllib12.DateTime"),
            null,
            null,
            com.daltenex.ltxmllib12.ConversionType.type_Date, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, 
            new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "2000-01-01", "2050-12-31", "","","-1")),  
            new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd("MntPago", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.MntPagosA", "getMntPago"), 
            findSetterMethod("TelraNia.SiiDte.MntPagosA", "setMntPago", "java.math.BigInteger"),
            null,
            null,
            com.daltenex.ltxmllib12.ConversionType.type_Integer, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, 
            new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "0", "","","","-1")),  
            new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("GlosaPagos", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.MntPagosA", "getGlosaPagos"), 
            findSetterMethod("TelraNia.SiiDte.MntPagosA", "setGlosaPagos", "java.lang.String"),
            findGetterMethod("TelraNia.SiiDte.MntPagosA", "isValidGlosaPagos"),
            null,
            null,
            com.daltenex.ltxmllib12.ConversionType.type_String, null, com.daltenex.ltxmllib12.WhitespaceRule.Preserve, 
            new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "40", "","","","","-1"))
            };
        }
        
        return _elementInfo;
        
    }
    
    
    protected com.daltenex.ltxmllib12.AttributeInfo[] getClassAttributeInfo() throws java.lang.Exception
    {
        if (_attributeInfo == null)
        {
            _attributeInfo = new com.daltenex.ltxmllib12.AttributeInfo[0];
        }
        
        return _attributeInfo;
        
    }
    
}
