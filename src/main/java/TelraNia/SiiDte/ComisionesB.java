/*
 * Holds three optional commission amounts for an XML binding, each paired with a flag that tells
 * whether the value is present. Setters check a value against its entry in a static metadata
 * array, built once on the first init and shared by all instances, then mark the value present;
 * getters throw while the flag is false. The setValid methods enable or clear a value by storing
 * zero through the setter and then writing the requested flag, so clearing discards the old
 * amount.
 */
package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.ParentElementInfo;
import com.daltenex.ltxmllib12.PrimitiveRestrictions;
import com.daltenex.ltxmllib12.WhitespaceRule;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

public class ComisionesB extends com.daltenex.ltxmllib12.XmlGeneratedClass
{

    protected java.math.BigInteger _valComNeto;
    protected boolean _isValidValComNeto;
    protected java.math.BigInteger _valComExe;
    protected boolean _isValidValComExe;
    protected java.math.BigInteger _valComIVA;
    protected boolean _isValidValComIVA;

    public ComisionesB()
    {
        setElementName("Comisiones");
        init();
    }

    public ComisionesB(String elementName)
    {
        setElementName(elementName);
        init();
    }

    /**
     * Puts every amount back at zero and marks it absent; clone also relies on this, so absent
     * amounts in a clone are zero.
     */
    protected void init()
    {
        try
        {
            TelraNia.EnvioDTE_v10Lib.Registration.iRegistrationIndicator = 0;
            _valComNeto = java.math.BigInteger.ZERO;
            _isValidValComNeto = false;
            _valComExe = java.math.BigInteger.ZERO;
            _isValidValComExe = false;
            _valComIVA = java.math.BigInteger.ZERO;
            _isValidValComIVA = false;
            getClassAttributeInfo();
            getClassElementInfo();
        }
        catch(com.daltenex.ltxmllib12.exceptions.LtException ltxmle)
        {
            ltxmle.printStackTrace();
            throw new InternalError();
        }
        catch(java.lang.Exception e)
        {
            e.printStackTrace();
            throw new InternalError();
        }
    }

    /**
     * Copies onto a reset shallow copy; each BigInteger is rebuilt from its text so the clone
     * holds its own instance.
     */
    public java.lang.Object clone() throws java.lang.CloneNotSupportedException
    {
        try
        {
            ComisionesB newObject = (ComisionesB)super.clone();
            newObject.init();
            // Only present amounts are copied; absent ones keep the zero from init.
            if(this._isValidValComNeto)
                newObject._valComNeto = new java.math.BigInteger(_valComNeto.toString());
            newObject._isValidValComNeto = _isValidValComNeto;
            if(this._isValidValComExe)
                newObject._valComExe = new java.math.BigInteger(_valComExe.toString());
            newObject._isValidValComExe = _isValidValComExe;
            if(this._isValidValComIVA)
                newObject._valComIVA = new java.math.BigInteger(_valComIVA.toString());
            newObject._isValidValComIVA = _isValidValComIVA;
            return newObject;
        }
        catch (CloneNotSupportedException ex)
        {
            ex.printStackTrace();
            throw new InternalError();
        }
    }

    public String getTargetNamespace()
    {
        return "http://www.sii.cl/SiiDte";
    }

    public java.math.BigInteger getValComNeto()
            throws LtException
    {
        // An absent amount cannot be read, even though the field holds zero.
        if(!_isValidValComNeto)
            throw new LtInvalidStateException("The Property ValComNeto is not valid. Set ValComNetoValid = true");
        return _valComNeto;
    }

    public void setValComNeto(java.math.BigInteger value)
            throws LtException
    {
        // The check throws before any assignment, so a rejected amount leaves both flag and value
        // as they were.
        _elementInfo[0].checkRestriction(value);
        _isValidValComNeto = true;
        _valComNeto = value;
    }

    public boolean isValidValComNeto()
    {
        return _isValidValComNeto;
    }

    /**
     * Acts only when the flag changes. Example: with the flag true and value 1200,
     * setValidValComNeto(false) stores 0 and sets the flag to true through the setter, then sets
     * it to false; setValidValComNeto(true) from false leaves a present zero.
     */
    public void setValidValComNeto(boolean value)
            throws LtException
    {
        if(value != _isValidValComNeto)
        {
            // Zero has to pass the index-0 check here; if it were rejected, this method would
            // throw and leave both flag and value unchanged.
            setValComNeto(java.math.BigInteger.ZERO);
            // Must come after the setter, which always sets the flag to true.
            _isValidValComNeto = value;
        }
    }

    public java.math.BigInteger getValComExe()
            throws LtException
    {
        if(!_isValidValComExe)
            throw new LtInvalidStateException("The Property ValComExe is not valid. Set ValComExeValid = true");
        return _valComExe;
    }

    /**
     * Index 1 is the ValComExe entry, checked before anything is stored.
     */
    public void setValComExe(java.math.BigInteger value)
            throws LtException
    {
        _elementInfo[1].checkRestriction(value);
        _isValidValComExe = true;
        _valComExe = value;
    }

    public boolean isValidValComExe()
    {
        return _isValidValComExe;
    }

    /**
     * Follows the same order as setValidValComNeto: reset to zero through the setter, then write
     * the requested flag.
     */
    public void setValidValComExe(boolean value)
            throws LtException
    {
        if(value != _isValidValComExe)
        {
            setValComExe(java.math.BigInteger.ZERO);
            _isValidValComExe = value;
        }
    }

    public java.math.BigInteger getValComIVA()
            throws LtException
    {
        if(!_isValidValComIVA)
            throw new LtInvalidStateException("The Property ValComIVA is not valid. Set ValComIVAValid = true");
        return _valComIVA;
    }

    /**
     * Index 2 is the ValComIVA entry, checked before anything is stored.
     */
    public void setValComIVA(java.math.BigInteger value)
            throws LtException
    {
        _elementInfo[2].checkRestriction(value);
        _isValidValComIVA = true;
        _valComIVA = value;
    }

    public boolean isValidValComIVA()
    {
        return _isValidValComIVA;
    }

    /**
     * The flag is written after setValComIVA, because that call forces it to true.
     */
    public void setValidValComIVA(boolean value)
            throws LtException
    {
        if(value != _isValidValComIVA)
        {
            setValComIVA(java.math.BigInteger.ZERO);
            _isValidValComIVA = value;
        }
    }

    public String getNamespace()
    {
        return "http://www.sii.cl/SiiDte";
    }

    public com.daltenex.ltxmllib12.XmlObjectBase getBase()
    {
        return this;
    }

    protected void onEvent(com.daltenex.ltxmllib12.XmlObjectBase msgSource, int msgType, java.lang.Object data)
            throws LtInvalidStateException
    {
    }


    // Static Variable Definitions

    private static ParentElementInfo _parentElementInfo = null;
    /**
     * Shared by all instances; the setters use indices 0, 1 and 2 for ValComNeto, ValComExe and
     * ValComIVA, so the entries must keep that order.
     */
    private static ElementInfo[] _elementInfo = null;
    private static AttributeInfo[] _attributeInfo = null;



    protected ParentElementInfo getClassInfo()
            throws java.lang.Exception
    {
        if(_parentElementInfo == null)
            _parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "Comisiones", "http://www.sii.cl/SiiDte", true, false, null, null, ConversionType.type_None, null, false);
        return _parentElementInfo;
    }

    protected ElementInfo[] getClassElementInfo()
            throws java.lang.Exception
    {
        // Every entry is optional and carries its isValid method next to its getter and setter, so
        // the library can ask whether each amount is present.
        if(_elementInfo == null)
            _elementInfo = (new ElementInfo[] {
                new ElementInfoSeqPrimOpt("ValComNeto", "http://www.sii.cl/SiiDte", this.findGetterMethod("TelraNia.SiiDte.ComisionesB", "getValComNeto"), this.findSetterMethod("TelraNia.SiiDte.ComisionesB", "setValComNeto", "java.math.BigInteger"), this.findGetterMethod("TelraNia.SiiDte.ComisionesB", "isValidValComNeto"), null, null, ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "0", "", "", "", "-1")), 
                new ElementInfoSeqPrimOpt("ValComExe", "http://www.sii.cl/SiiDte", this.findGetterMethod("TelraNia.SiiDte.ComisionesB", "getValComExe"), this.findSetterMethod("TelraNia.SiiDte.ComisionesB", "setValComExe", "java.math.BigInteger"), this.findGetterMethod("TelraNia.SiiDte.ComisionesB", "isValidValComExe"), null, null, ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "0", "", "", "", "-1")), 
                new ElementInfoSeqPrimOpt("ValComIVA", "http://www.sii.cl/SiiDte", this.findGetterMethod("TelraNia.SiiDte.ComisionesB", "getValComIVA"), this.findSetterMethod("TelraNia.SiiDte.ComisionesB", "setValComIVA", "java.math.BigInteger"), this.findGetterMethod("TelraNia.SiiDte.ComisionesB", "isValidValComIVA"), null, null, ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "0", "", "", "", "-1"))
            });
        return _elementInfo;
    }

    /**
     * No attributes are declared, so an empty array is cached once.
     */
    protected AttributeInfo[] getClassAttributeInfo()
            throws java.lang.Exception
    {
        if(_attributeInfo == null)
        {
            _attributeInfo = new AttributeInfo[0];
        }
        return _attributeInfo;
    }

}
