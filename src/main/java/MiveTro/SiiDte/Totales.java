/*
 * Holds eight integer amounts of an XML element, named Totales by default, as BigInteger fields
 * written in a fixed sequence. Seven of them pair with an _isValid flag: their setters mark them
 * present, their getters throw while the flag is false, and the setValid methods switch presence
 * on or off. MntTotal has no flag and always holds a value. Every setter first checks the value
 * against the entry at its own index in the class-wide _elementInfo array, which init builds
 * before any setter can run, so that array's order must match the indices the setters use.
 */
package MiveTro.SiiDte;

import MiveTro.EnvioBOLETA_v11Lib.Registration;

import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.PrimitiveRestrictions;
import com.daltenex.ltxmllib12.WhitespaceRule;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlGeneratedClass;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

public class Totales extends XmlGeneratedClass
{

    /**
     * Each optional amount is a flag and value pair. Every shown path that clears a flag (init,
     * clone, setValid with false) also leaves the value at zero.
     */
    protected boolean _isValidMntNeto = false;
    protected java.math.BigInteger _mntNeto;
    protected boolean _isValidMntExe = false;
    protected java.math.BigInteger _mntExe;
    protected boolean _isValidIVA = false;
    protected java.math.BigInteger _iVA;
    /**
     * MntTotal has no flag and a different metadata entry kind from the others, so it starts at
     * zero and its getter never refuses.
     */
    protected java.math.BigInteger _mntTotal;
    protected boolean _isValidMontoNF = false;
    protected java.math.BigInteger _montoNF;
    protected boolean _isValidTotalPeriodo = false;
    protected java.math.BigInteger _totalPeriodo;
    protected boolean _isValidSaldoAnterior = false;
    protected java.math.BigInteger _saldoAnterior;
    protected boolean _isValidVlrPagar = false;
    protected java.math.BigInteger _vlrPagar;

    public Totales()
    {
        setElementName("Totales");
        init();
    }

    public Totales(String elementName)
    {
        setElementName(elementName);
        init();
    }

    /**
     * Puts every amount back to zero and every flag to false, then makes sure the static metadata
     * exists. The setters index into _elementInfo, which would still be null if this had never
     * run. Failures are printed and rethrown as InternalError.
     */
    protected void init()
    {
        try
        {
            Registration.iRegistrationIndicator = 0;
            _mntNeto = java.math.BigInteger.ZERO;
            _isValidMntNeto = false;
            _mntExe = java.math.BigInteger.ZERO;
            _isValidMntExe = false;
            _iVA = java.math.BigInteger.ZERO;
            _isValidIVA = false;
            _mntTotal = java.math.BigInteger.ZERO;
            _montoNF = java.math.BigInteger.ZERO;
            _isValidMontoNF = false;
            _totalPeriodo = java.math.BigInteger.ZERO;
            _isValidTotalPeriodo = false;
            _saldoAnterior = java.math.BigInteger.ZERO;
            _isValidSaldoAnterior = false;
            _vlrPagar = java.math.BigInteger.ZERO;
            _isValidVlrPagar = false;
            // Both builders run here, so the arrays exist before the first setter indexes
            // _elementInfo; later instances find them already filled.
            getClassAttributeInfo();
            getClassElementInfo();
        }
        catch (com.daltenex.ltxmllib12.exceptions.LtException lEx)
        {
            lEx.printStackTrace();
            throw new InternalError();
        }
        catch (Exception Ex)
        {
            Ex.printStackTrace();
            throw new InternalError();
        }
    }

    /**
     * Copies values and flags into a fresh object. init first resets the copy, so an amount whose
     * flag is false keeps the zero from init instead of the source's field.
     */
    public Object clone() throws java.lang.CloneNotSupportedException
    {
        try
        {
            // keeps the LtException handler below legal; never runs
            if (false)
            {
                throw (LtException) null;
            }
            MiveTro.SiiDte.Totales newObject = (MiveTro.SiiDte.Totales) super.clone();
            newObject.init();
            // Each optional amount is copied only when present, then its flag. For example, a
            // source with MntNeto 500 and flag true yields a copy with 500 and true, while a
            // source with flag false yields 0 and false.
            if (this._isValidMntNeto)
            {
                newObject._mntNeto = new java.math.BigInteger((this._mntNeto).toString());
            }
            newObject._isValidMntNeto = this._isValidMntNeto;
            if (this._isValidMntExe)
            {
                newObject._mntExe = new java.math.BigInteger((this._mntExe).toString());
            }
            newObject._isValidMntExe = this._isValidMntExe;
            if (this._isValidIVA)
            {
                newObject._iVA = new java.math.BigInteger((this._iVA).toString());
            }
            newObject._isValidIVA = this._isValidIVA;
            // MntTotal has no flag, so it is copied unconditionally; rebuilding it from toString
            // gives an equal BigInteger.
            newObject._mntTotal = new java.math.BigInteger((this._mntTotal).toString());
            if (this._isValidMontoNF)
            {
                newObject._montoNF = new java.math.BigInteger((this._montoNF).toString());
            }
            newObject._isValidMontoNF = this._isValidMontoNF;
            if (this._isValidTotalPeriodo)
            {
                newObject._totalPeriodo = new java.math.BigInteger((this._totalPeriodo).toString());
            }
            newObject._isValidTotalPeriodo = this._isValidTotalPeriodo;
            if (this._isValidSaldoAnterior)
            {
                newObject._saldoAnterior = new java.math.BigInteger((this._saldoAnterior).toString());
            }
            newObject._isValidSaldoAnterior = this._isValidSaldoAnterior;
            if (this._isValidVlrPagar)
            {
                newObject._vlrPagar = new java.math.BigInteger((this._vlrPagar).toString());
            }
            newObject._isValidVlrPagar = this._isValidVlrPagar;
            return newObject;
        }
        catch (CloneNotSupportedException ee0)
        {
            ee0.printStackTrace();
            throw new InternalError();
        }
        catch (com.daltenex.ltxmllib12.exceptions.LtException lEx)
        {
            lEx.printStackTrace();
            throw new InternalError();
        }
    }

    public String getTargetNamespace()
    {
        return "http://www.sii.cl/SiiDte";
    }

    /**
     * Refuses to return an absent amount. On a new object this throws LtInvalidStateException
     * until setMntNeto or setValidMntNeto(true) has been called.
     */
    public java.math.BigInteger getMntNeto() throws com.daltenex.ltxmllib12.exceptions.LtException
    {
        if (_isValidMntNeto == true)
        {
            return _mntNeto;
        }
        else
        {
            throw new LtInvalidStateException("The Property MntNeto is not valid. Set MntNetoValid = true");
        }
    }

    public void setMntNeto(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException
    {
        // The restriction check runs before any field changes, so a rejected value leaves both the
        // old amount and the old flag in place; index 0 is the MntNeto entry in _elementInfo.
        _elementInfo[0].checkRestriction(value);
        _isValidMntNeto = true;
        _mntNeto = value;
    }

    public boolean isValidMntNeto()
    {
        return _isValidMntNeto;
    }

    /**
     * Acts only when the flag actually changes. Going through setMntNeto resets the amount to zero
     * and runs its check, then the flag is overwritten: true gives 0 and present, false gives 0
     * and absent. Passing the current state does nothing, so setValidMntNeto(true) on an amount
     * holding 500 keeps 500.
     */
    public void setValidMntNeto(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException
    {
        if (value != _isValidMntNeto)
        {
            setMntNeto(java.math.BigInteger.ZERO);
            _isValidMntNeto = value;
        }
    }

    public java.math.BigInteger getMntExe() throws com.daltenex.ltxmllib12.exceptions.LtException
    {
        if (_isValidMntExe == true)
        {
            return _mntExe;
        }
        else
        {
            throw new LtInvalidStateException("The Property MntExe is not valid. Set MntExeValid = true");
        }
    }

    public void setMntExe(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException
    {
        // Index 1 is MntExe; the indices follow the order of the entries in getClassElementInfo.
        _elementInfo[1].checkRestriction(value);
        _isValidMntExe = true;
        _mntExe = value;
    }

    public boolean isValidMntExe()
    {
        return _isValidMntExe;
    }

    public void setValidMntExe(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException
    {
        if (value != _isValidMntExe)
        {
            setMntExe(java.math.BigInteger.ZERO);
            _isValidMntExe = value;
        }
    }

    /**
     * IVA follows the same present and absent rules as MntNeto. Asking for it while absent throws
     * instead of returning the zero held in the field.
     */
    public java.math.BigInteger getIVA() throws com.daltenex.ltxmllib12.exceptions.LtException
    {
        if (_isValidIVA == true)
        {
            return _iVA;
        }
        else
        {
            throw new LtInvalidStateException("The Property IVA is not valid. Set IVAValid = true");
        }
    }

    public void setIVA(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException
    {
        _elementInfo[2].checkRestriction(value);
        _isValidIVA = true;
        _iVA = value;
    }

    public boolean isValidIVA()
    {
        return _isValidIVA;
    }

    public void setValidIVA(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException
    {
        if (value != _isValidIVA)
        {
            // The reset goes through setIVA, so the zero is checked against entry 2 like any other
            // value before the flag is overwritten.
            setIVA(java.math.BigInteger.ZERO);
            _isValidIVA = value;
        }
    }

    /**
     * No flag guards MntTotal, so on a new object this returns zero instead of throwing.
     */
    public java.math.BigInteger getMntTotal() throws com.daltenex.ltxmllib12.exceptions.LtException
    {
        return _mntTotal;
    }

    public void setMntTotal(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException
    {
        // Index 3 is MntTotal. Unlike the optional setters, no flag is touched, because this
        // amount is never absent.
        _elementInfo[3].checkRestriction(value);
        _mntTotal = value;
    }

    public java.math.BigInteger getMontoNF() throws com.daltenex.ltxmllib12.exceptions.LtException
    {
        if (_isValidMontoNF == true)
        {
            return _montoNF;
        }
        else
        {
            throw new LtInvalidStateException("The Property MontoNF is not valid. Set MontoNFValid = true");
        }
    }

    public void setMontoNF(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException
    {
        // Index 4 is MontoNF; as with MntNeto, a rejected value leaves its old amount and flag
        // unchanged.
        _elementInfo[4].checkRestriction(value);
        _isValidMontoNF = true;
        _montoNF = value;
    }

    public boolean isValidMontoNF()
    {
        return _isValidMontoNF;
    }

    /**
     * Same toggle as setValidMntNeto: any change of state leaves MontoNF at zero.
     */
    public void setValidMontoNF(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException
    {
        if (value != _isValidMontoNF)
        {
            setMontoNF(java.math.BigInteger.ZERO);
            _isValidMontoNF = value;
        }
    }

    public java.math.BigInteger getTotalPeriodo() throws com.daltenex.ltxmllib12.exceptions.LtException
    {
        if (_isValidTotalPeriodo == true)
        {
            return _totalPeriodo;
        }
        else
        {
            throw new LtInvalidStateException("The Property TotalPeriodo is not valid. Set TotalPeriodoValid = true");
        }
    }

    public void setTotalPeriodo(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException
    {
        // Index 5 is TotalPeriodo. A successful call both stores the value and marks it present,
        // so no separate setValidTotalPeriodo(true) is needed.
        _elementInfo[5].checkRestriction(value);
        _isValidTotalPeriodo = true;
        _totalPeriodo = value;
    }

    public boolean isValidTotalPeriodo()
    {
        return _isValidTotalPeriodo;
    }

    public void setValidTotalPeriodo(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException
    {
        if (value != _isValidTotalPeriodo)
        {
            setTotalPeriodo(java.math.BigInteger.ZERO);
            _isValidTotalPeriodo = value;
        }
    }

    /**
     * Guarded like the other optional amounts: only a set value or setValidSaldoAnterior(true)
     * lets this return.
     */
    public java.math.BigInteger getSaldoAnterior() throws com.daltenex.ltxmllib12.exceptions.LtException
    {
        if (_isValidSaldoAnterior == true)
        {
            return _saldoAnterior;
        }
        else
        {
            throw new LtInvalidStateException("The Property SaldoAnterior is not valid. Set SaldoAnteriorValid = true");
        }
    }

    public void setSaldoAnterior(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException
    {
        _elementInfo[6].checkRestriction(value);
        _isValidSaldoAnterior = true;
        _saldoAnterior = value;
    }

    public boolean isValidSaldoAnterior()
    {
        return _isValidSaldoAnterior;
    }

    public void setValidSaldoAnterior(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException
    {
        if (value != _isValidSaldoAnterior)
        {
            setSaldoAnterior(java.math.BigInteger.ZERO);
            _isValidSaldoAnterior = value;
        }
    }

    public java.math.BigInteger getVlrPagar() throws com.daltenex.ltxmllib12.exceptions.LtException
    {
        if (_isValidVlrPagar == true)
        {
            return _vlrPagar;
        }
        else
        {
            throw new LtInvalidStateException("The Property VlrPagar is not valid. Set VlrPagarValid = true");
        }
    }

    public void setVlrPagar(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException
    {
        // Index 7 is VlrPagar, the last entry; adding an element means keeping these indices in
        // step with the array order.
        _elementInfo[7].checkRestriction(value);
        _isValidVlrPagar = true;
        _vlrPagar = value;
    }

    public boolean isValidVlrPagar()
    {
        return _isValidVlrPagar;
    }

    public void setValidVlrPagar(boolean value) throws com.daltenex.ltxmllib12.exceptions.LtException
    {
        if (value != _isValidVlrPagar)
        {
            // Resets VlrPagar to zero through its setter before the flag takes the requested
            // value.
            setVlrPagar(java.math.BigInteger.ZERO);
            _isValidVlrPagar = value;
        }
    }

    public String getNamespace()
    {
        return "http://www.sii.cl/SiiDte";
    }

    public XmlObjectBase getBase()
    {
        return this;
    }

    /**
     * Ignores every library notification.
     */
    protected void onEvent(com.daltenex.ltxmllib12.XmlObjectBase msgSource, int msgType, Object data) throws com.daltenex.ltxmllib12.exceptions.LtInvalidStateException
    {
    }
    /**
     * Metadata shared by all instances, filled lazily by the three builders below and never
     * rebuilt once set.
     */
    private static com.daltenex.ltxmllib12.ParentElementInfo _parentElementInfo = null;
    private static com.daltenex.ltxmllib12.ElementInfo _elementInfo[] = null;
    private static com.daltenex.ltxmllib12.AttributeInfo _attributeInfo[] = null;
    protected com.daltenex.ltxmllib12.ParentElementInfo getClassInfo() throws java.lang.Exception
    {
        if (_parentElementInfo == null)
        {
            _parentElementInfo = new com.daltenex.ltxmllib12.ParentElementInfo(XmlElementGroupType.Sequence, com.daltenex.ltxmllib12.XmlElementType.Element, "Totales", "http://www.sii.cl/SiiDte", true, false, null, null, ConversionType.type_None, null, false);
        }
        return _parentElementInfo;
    }

    protected com.daltenex.ltxmllib12.ElementInfo[] getClassElementInfo() throws java.lang.Exception
    {
        if (_elementInfo == null)
        {
            // Entries are in sequence order, MntNeto first and VlrPagar last. The optional ones
            // also receive their isValid getter, while MntTotal's entry has none, matching its
            // lack of a flag. Each value is read as an integer with whitespace collapsed.
            _elementInfo = new com.daltenex.ltxmllib12.ElementInfo[]
            {
                new ElementInfoSeqPrimOpt("MntNeto", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.Totales", "getMntNeto"), findSetterMethod("MiveTro.SiiDte.Totales", "setMntNeto", "java.math.BigInteger"), findGetterMethod("MiveTro.SiiDte.Totales", "isValidMntNeto"), null, null, ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "0", "", "", "", "-1")), new ElementInfoSeqPrimOpt("MntExe", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.Totales", "getMntExe"), findSetterMethod("MiveTro.SiiDte.Totales", "setMntExe", "java.math.BigInteger"), findGetterMethod("MiveTro.SiiDte.Totales", "isValidMntExe"), null, null, ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "0", "", "", "", "-1")), new ElementInfoSeqPrimOpt("IVA", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.Totales", "getIVA"), findSetterMethod("MiveTro.SiiDte.Totales", "setIVA", "java.math.BigInteger"), findGetterMethod("MiveTro.SiiDte.Totales", "isValidIVA"), null, null, ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "0", "", "", "", "-1")), new ElementInfoSeqPrimMnd("MntTotal", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.Totales", "getMntTotal"), findSetterMethod("MiveTro.SiiDte.Totales", "setMntTotal", "java.math.BigInteger"), null, null, ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "0", "", "", "", "-1")), new ElementInfoSeqPrimOpt("MontoNF", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.Totales", "getMontoNF"), findSetterMethod("MiveTro.SiiDte.Totales", "setMontoNF", "java.math.BigInteger"), findGetterMethod("MiveTro.SiiDte.Totales", "isValidMontoNF"), null, null, ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")), new ElementInfoSeqPrimOpt("TotalPeriodo", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.Totales", "getTotalPeriodo"), findSetterMethod("MiveTro.SiiDte.Totales", "setTotalPeriodo", "java.math.BigInteger"), findGetterMethod("MiveTro.SiiDte.Totales", "isValidTotalPeriodo"), null, null, ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")), new ElementInfoSeqPrimOpt("SaldoAnterior", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.Totales", "getSaldoAnterior"), findSetterMethod("MiveTro.SiiDte.Totales", "setSaldoAnterior", "java.math.BigInteger"), findGetterMethod("MiveTro.SiiDte.Totales", "isValidSaldoAnterior"), null, null, ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")), new ElementInfoSeqPrimOpt("VlrPagar", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.Totales", "getVlrPagar"), findSetterMethod("MiveTro.SiiDte.Totales", "setVlrPagar", "java.math.BigInteger"), findGetterMethod("MiveTro.SiiDte.Totales", "isValidVlrPagar"), null, null, ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1"))
            };
        }
        return _elementInfo;
    }

    protected com.daltenex.ltxmllib12.AttributeInfo[] getClassAttributeInfo() throws java.lang.Exception
    {
        if (_attributeInfo == null)
        {
            // Totales carries no attributes, so the cached list is empty rather than null.
            _attributeInfo = new com.daltenex.ltxmllib12.AttributeInfo[]{
            };
        }
        return _attributeInfo;
    }
}
