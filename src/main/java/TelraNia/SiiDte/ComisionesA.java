/*
 * Holds one commission line for an XML binding: a line number, a movement type, a description, an
 * optional rate and three amounts, with the rate and the IVA amount each paired with a flag that
 * marks it as present. Setters check each value against the entry at a fixed index of a static
 * metadata array, which getClassElementInfo builds once during the first init and every instance
 * then shares. Getters of the two optional values throw until their flag is set, either by the
 * value setter or by the matching setValid method. The metadata names each element's getter,
 * setter and validity method by string, so renaming any of those methods must be matched in those
 * strings.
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
import com.daltenex.ltxmllib12.data.ElementInfoSeqEnumMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

public class ComisionesA extends com.daltenex.ltxmllib12.XmlGeneratedClass
{

    protected java.math.BigInteger _nroLinCom;
    protected ComisionesA_TipoMovim _tipoMovim;
    protected java.lang.String _glosa;
    protected java.math.BigDecimal _tasaComision;
    /**
     * False means no rate is present; getTasaComision throws while it is false, and the field then
     * only holds the zero placeholder.
     */
    protected boolean _isValidTasaComision;
    protected java.math.BigInteger _valComNeto;
    protected java.math.BigInteger _valComExe;
    protected java.math.BigInteger _valComIVA;
    /**
     * Same role as _isValidTasaComision, for _valComIVA.
     */
    protected boolean _isValidValComIVA;

    /**
     * Uses the same element name, "Comisiones", that getClassInfo records for this type.
     */
    public ComisionesA()
    {
        setElementName("Comisiones");
        init();
    }

    /**
     * Lets a container give the item its own element name; ComisionesACol uses this so its items
     * carry the collection's name.
     */
    public ComisionesA(String elementName)
    {
        setElementName(elementName);
        init();
    }

    /**
     * Resets every field to its default and makes sure the static metadata exists. clone calls
     * this too, so these defaults are what a clone holds for any optional value that is not valid.
     */
    protected void init()
    {
        try
        {
            TelraNia.EnvioDTE_v10Lib.Registration.iRegistrationIndicator = 0;
            _nroLinCom = java.math.BigInteger.ZERO;
            _tipoMovim = ComisionesA_TipoMovim.C;
            _glosa = "";
            _tasaComision = new java.math.BigDecimal(0);
            _isValidTasaComision = false;
            _valComNeto = java.math.BigInteger.ZERO;
            _valComExe = java.math.BigInteger.ZERO;
            _valComIVA = java.math.BigInteger.ZERO;
            _isValidValComIVA = false;
            // Attribute and element metadata are built only on the first call; later calls return
            // the cached arrays.
            getClassAttributeInfo();
            getClassElementInfo();
        }
        catch(com.daltenex.ltxmllib12.exceptions.LtException ltxmle)
        {
            ltxmle.printStackTrace();
            // Any exception while building metadata, checked or not, ends construction with an
            // InternalError, so constructors declare no checked exceptions.
            throw new InternalError();
        }
        catch(java.lang.Exception e)
        {
            e.printStackTrace();
            throw new InternalError();
        }
    }

    /**
     * super.clone gives a field-by-field copy, init then resets it, and the fields are copied
     * back. BigInteger and BigDecimal values are rebuilt from their text so the clone holds its
     * own instances, while the movement type and the String are shared because neither can change.
     */
    public java.lang.Object clone() throws java.lang.CloneNotSupportedException
    {
        try
        {
            ComisionesA newObject = (ComisionesA)super.clone();
            newObject.init();
            newObject._nroLinCom = new java.math.BigInteger(_nroLinCom.toString());
            newObject._tipoMovim = _tipoMovim;
            newObject._glosa = _glosa;
            // An absent rate is not copied, so the clone keeps the zero that init stored.
            if(this._isValidTasaComision)
                newObject._tasaComision = new java.math.BigDecimal(_tasaComision.toString());
            newObject._isValidTasaComision = _isValidTasaComision;
            newObject._valComNeto = new java.math.BigInteger(_valComNeto.toString());
            newObject._valComExe = new java.math.BigInteger(_valComExe.toString());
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

    public java.math.BigInteger getNroLinCom()
            throws LtException
    {
        return _nroLinCom;
    }

    /**
     * The check runs before the assignment, so a rejected value throws LtException and the
     * previous number stays in place.
     */
    public void setNroLinCom(java.math.BigInteger value)
            throws LtException
    {
        // Index 0 is the NroLinCom entry; the indices used by the setters follow the order of the
        // array in getClassElementInfo.
        _elementInfo[0].checkRestriction(value);
        _nroLinCom = value;
    }

    public ComisionesA_TipoMovim getTipoMovim()
    {
        return _tipoMovim;
    }

    /**
     * Unlike the other setters, no restriction check runs here; the type itself only offers C and
     * O.
     */
    public void setTipoMovim(ComisionesA_TipoMovim value)
    {
        _tipoMovim = value;
    }

    public java.lang.String getGlosa()
            throws LtException
    {
        return _glosa;
    }

    public void setGlosa(java.lang.String value)
            throws LtException
    {
        // Whitespace handling comes first, so the restriction check and the stored field both see
        // the processed string.
        value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);
        _elementInfo[2].checkRestriction(value);
        _glosa = value;
    }

    public java.math.BigDecimal getTasaComision()
            throws LtException
    {
        // Reading an absent rate is an error rather than a return of the zero placeholder.
        if(!_isValidTasaComision)
            throw new LtInvalidStateException("The Property TasaComision is not valid. Set TasaComisionValid = true");
        return _tasaComision;
    }

    public void setTasaComision(java.math.BigDecimal value)
            throws LtException
    {
        // A failed check throws before the flag or the value change, so an invalid rate never
        // becomes present.
        _elementInfo[3].checkRestriction(value);
        _isValidTasaComision = true;
        _tasaComision = value;
    }

    public boolean isValidTasaComision()
    {
        return _isValidTasaComision;
    }

    /**
     * Only acts when the flag actually changes. It first resets the value to zero directly,
     * without the setter, then stores the requested flag. Setting false
     * therefore always discards the previous rate, and setting true starts from zero.
     */
    public void setValidTasaComision(boolean value)
            throws LtException
    {
        if(value != _isValidTasaComision)
        {
            // Zero is assigned directly, since the restrictions at index 3 reject zero.
            _tasaComision = new java.math.BigDecimal(0);
            _isValidTasaComision = value;
        }
    }

    public java.math.BigInteger getValComNeto()
            throws LtException
    {
        return _valComNeto;
    }

    public void setValComNeto(java.math.BigInteger value)
            throws LtException
    {
        // Index 4 is the ValComNeto entry.
        _elementInfo[4].checkRestriction(value);
        _valComNeto = value;
    }

    public java.math.BigInteger getValComExe()
            throws LtException
    {
        return _valComExe;
    }

    public void setValComExe(java.math.BigInteger value)
            throws LtException
    {
        // Index 5 is the ValComExe entry.
        _elementInfo[5].checkRestriction(value);
        _valComExe = value;
    }

    public java.math.BigInteger getValComIVA()
            throws LtException
    {
        // As with the rate, an absent IVA amount cannot be read.
        if(!_isValidValComIVA)
            throw new LtInvalidStateException("The Property ValComIVA is not valid. Set ValComIVAValid = true");
        return _valComIVA;
    }

    public void setValComIVA(java.math.BigInteger value)
            throws LtException
    {
        // Index 6 is the ValComIVA entry.
        _elementInfo[6].checkRestriction(value);
        _isValidValComIVA = true;
        _valComIVA = value;
    }

    public boolean isValidValComIVA()
    {
        return _isValidValComIVA;
    }

    /**
     * Unlike setValidTasaComision, the reset goes through setValComIVA, so zero is checked against
     * index 6 and the setter forces the flag to true. The flag assignment must stay after that
     * call, or clearing would leave the flag true. Example: with the flag true and value 500,
     * setValidValComIVA(false) stores 0 with the flag true, then sets the flag to false.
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

    /**
     * The object serves as its own base; ComisionesACol passes this to the library calls that
     * write and read each item.
     */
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
     * Shared by all instances and reached by position from the setters, so the entries in
     * getClassElementInfo must keep the order 0 NroLinCom to 6 ValComIVA.
     */
    private static ElementInfo[] _elementInfo = null;
    private static AttributeInfo[] _attributeInfo = null;



    /**
     * Built on first use and cached; records the element name "Comisiones" in the SiiDte namespace
     * with its children grouped as a sequence.
     */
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
        // Mandatory entries carry a getter and a setter; the two optional entries also carry their
        // isValid method, so the library can ask whether the value is present.
        if(_elementInfo == null)
            _elementInfo = (new ElementInfo[] {
                new ElementInfoSeqPrimMnd("NroLinCom", "http://www.sii.cl/SiiDte", this.findGetterMethod("TelraNia.SiiDte.ComisionesA", "getNroLinCom"), this.findSetterMethod("TelraNia.SiiDte.ComisionesA", "setNroLinCom", "java.math.BigInteger"), null, null, ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "1", "20", "", "", "-1")), 
                new ElementInfoSeqEnumMnd("TipoMovim", "http://www.sii.cl/SiiDte", this.findGetterMethod("TelraNia.SiiDte.ComisionesA", "getTipoMovim"), this.findSetterMethod("TelraNia.SiiDte.ComisionesA", "setTipoMovim", "TelraNia.SiiDte.ComisionesA_TipoMovim"), null, null, this.getEnumFromString("TelraNia.SiiDte.ComisionesA_TipoMovim")), 
                new ElementInfoSeqPrimMnd("Glosa", "http://www.sii.cl/SiiDte", this.findGetterMethod("TelraNia.SiiDte.ComisionesA", "getGlosa"), this.findSetterMethod("TelraNia.SiiDte.ComisionesA", "setGlosa", "java.lang.String"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "1", "60", "", "", "", "", "-1")), 
                new ElementInfoSeqPrimOpt("TasaComision", "http://www.sii.cl/SiiDte", this.findGetterMethod("TelraNia.SiiDte.ComisionesA", "getTasaComision"), this.findSetterMethod("TelraNia.SiiDte.ComisionesA", "setTasaComision", "java.math.BigDecimal"), this.findGetterMethod("TelraNia.SiiDte.ComisionesA", "isValidTasaComision"), null, null, ConversionType.type_Decimal, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "0.01", "999.99", "", "", "-1")), 
                new ElementInfoSeqPrimMnd("ValComNeto", "http://www.sii.cl/SiiDte", this.findGetterMethod("TelraNia.SiiDte.ComisionesA", "getValComNeto"), this.findSetterMethod("TelraNia.SiiDte.ComisionesA", "setValComNeto", "java.math.BigInteger"), null, null, ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")), 
                new ElementInfoSeqPrimMnd("ValComExe", "http://www.sii.cl/SiiDte", this.findGetterMethod("TelraNia.SiiDte.ComisionesA", "getValComExe"), this.findSetterMethod("TelraNia.SiiDte.ComisionesA", "setValComExe", "java.math.BigInteger"), null, null, ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")), 
                new ElementInfoSeqPrimOpt("ValComIVA", "http://www.sii.cl/SiiDte", this.findGetterMethod("TelraNia.SiiDte.ComisionesA", "getValComIVA"), this.findSetterMethod("TelraNia.SiiDte.ComisionesA", "setValComIVA", "java.math.BigInteger"), this.findGetterMethod("TelraNia.SiiDte.ComisionesA", "isValidValComIVA"), null, null, ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1"))
            });
        return _elementInfo;
    }

    /**
     * The element has no attributes, so an empty array is cached once.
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
