package TelraNia.ds;

import TelraNia.EnvioDTE_v10Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.ParentElementInfo;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlGeneratedClass;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.data.ElementInfoChoiceClsOpt;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

/**
 * Binding for the ds KeyValue choice group: at most one of RSAKeyValue or DSAKeyValue is held at a
 * time, and _validElement names the one held, or is "" when neither is.
 */
public class KeyValue extends XmlGeneratedClass
{

    public KeyValue()
    {
        super();
        setElementName("KeyValue");
        init();
    }
    public KeyValue(String sElementName)
    {
        super();
        setElementName(sElementName);
        init();
    }

    // -------------------------------------
    // CLASS MEMBERS
    // -------------------------------------

    // Declare the class members that correspond to XML elements
    protected RSAKeyValue _rSAKeyValue;
    protected DSAKeyValue _dSAKeyValue;
    /**
     * The name of the choice element that is currently selected valid values
     * are 'RSAKeyValue', 'DSAKeyValue', or ''
     */
    protected String _validElement;

    // -------------------------------------
    // PROPERTIES ( MEMBER METHODS )
    // -------------------------------------
    protected void init()
    {
        try
        {
            Registration.iRegistrationIndicator = 0;
            _rSAKeyValue = null;
            _dSAKeyValue = null;
            _validElement = "";
            // Builds the static per-class tables on first construction, so setters and the
            // reflective getter and setter lookups find them already filled.
            getClassAttributeInfo();
            getClassElementInfo();
        }
        catch (LtException ltExc)
        {
            ltExc.printStackTrace();
            // Any failure during setup becomes an unchecked InternalError after its stack trace is
            // printed, so the constructors declare no checked exceptions.
            throw new java.lang.InternalError();
        }
        catch (Exception exc)
        {
            exc.printStackTrace();
            throw new java.lang.InternalError();
        }
    }

    /**
     * Drops both branches before the caller stores one, which keeps the choice exclusive; passing
     * "" leaves nothing selected.
     */
    protected void ClearChoice(String sSelectedElement)
    {
        try
        {
            _rSAKeyValue = null;
            _dSAKeyValue = null;
            _validElement = sSelectedElement;
        }
        catch (Exception exc)
        {
            exc.printStackTrace();
            throw new java.lang.InternalError();
        }
    }

    public Object clone() throws CloneNotSupportedException
    {
        try
        {
            KeyValue retClass = (KeyValue) super.clone();
            // super.clone copies fields shallowly, so init resets them before each child is cloned
            // in turn; the copy then shares no child objects with the original.
            retClass.init();
            retClass._rSAKeyValue = null;
            if (_rSAKeyValue != null)
                retClass._rSAKeyValue = (RSAKeyValue) _rSAKeyValue.clone();
            retClass._dSAKeyValue = null;
            if (_dSAKeyValue != null)
                retClass._dSAKeyValue = (DSAKeyValue) _dSAKeyValue.clone();
            retClass._validElement = _validElement;
            return retClass;
        }
        catch (CloneNotSupportedException ltExc)
        {
            ltExc.printStackTrace();
            throw new java.lang.InternalError();
        }
    }

    public String getTargetNamespace()
    {
        return "http://www.w3.org/2000/09/xmldsig#";
    }
    /**
     * Get the value of the element RSAKeyValue as its base
     * {@link TelraNia.ds.RSAKeyValue} class. This method will return null
     * if the element is not present.
     */
    public RSAKeyValue getRSAKeyValue()
    {
        return _rSAKeyValue;
    }
    /**
     * Set the value of the element RSAKeyValue as its base
     * {@link TelraNia.ds.RSAKeyValue} class. To remove the element,
     * set it to null.
     */
    public void setRSAKeyValue(RSAKeyValue value) throws LtException
    {
        // Setting either branch, even to null, clears the other one first. setRSAKeyValue(null)
        // therefore also removes a held DSAKeyValue and leaves the selection "".
        ClearChoice((value == null)? "" : "RSAKeyValue");

        if(value == null)
        {
            _rSAKeyValue = null;
        }
        else
        {
            // Renames the child to the tag of this branch, so it is written as RSAKeyValue
            // whatever name it was built with.
            setElementName(value.getBase(), "RSAKeyValue");
            _rSAKeyValue = value;
        }
    }
    /**
     * Get the value of the element DSAKeyValue as its base
     * {@link TelraNia.ds.DSAKeyValue} class. This method will return null
     * if the element is not present.
     */
    public DSAKeyValue getDSAKeyValue()
    {
        return _dSAKeyValue;
    }
    /**
     * Set the value of the element DSAKeyValue as its base
     * {@link TelraNia.ds.DSAKeyValue} class. To remove the element, set
     * it to null.
     */
    public void setDSAKeyValue(DSAKeyValue value) throws LtException
    {
        // Same rule as setRSAKeyValue: a null here also drops a held RSAKeyValue.
        ClearChoice((value == null)? "" : "DSAKeyValue");

        if(value == null)
        {
            _dSAKeyValue = null;
        }
        else
        {
            setElementName(value.getBase(), "DSAKeyValue");
            _dSAKeyValue = value;
        }
    }
    /**
     * The name of the choice element that is currently selected, or an empty
     * string if none of the group elements are selected
     */
    public String getChoiceSelectedElement()
    {
        return _validElement;
    }

    // -------------------------------------
    // XML LINKAGE METHODS
    // -------------------------------------
    public String getNamespace()
    {
        return "http://www.w3.org/2000/09/xmldsig#";
    }

    public XmlObjectBase getBase()
    {
        return this;
    }

    protected void onEvent(XmlObjectBase source, int eventCode, Object eventArgs) throws LtInvalidStateException
    {
    }

    // -------------------------------------
    // CLASS METHODS AND DATA
    // -------------------------------------

    private static ParentElementInfo _parentElementInfo = null;

    private static volatile ElementInfo[] _elementInfo = null;

    private static AttributeInfo[] _attributeInfo = null;

    protected ParentElementInfo getClassInfo() throws Exception
    {
        // The tables are static, built once on first use and shared by every KeyValue instance.
        if(_parentElementInfo == null)
        {
            _parentElementInfo = new ParentElementInfo(XmlElementGroupType.Choice, XmlElementType.Element, "KeyValue", "http://www.w3.org/2000/09/xmldsig#", true, false, null, null, ConversionType.type_None, null, false);
        }

        return _parentElementInfo;
    }

    protected ElementInfo[] getClassElementInfo() throws Exception
    {
        if(_elementInfo == null)
        {
            // Each entry finds its getter and setter by class and method name as strings, so
            // renaming those methods or this class breaks the lookup at first construction.
            ElementInfo[] elementInfo = new ElementInfo[2];

            elementInfo[0] = new ElementInfoChoiceClsOpt("RSAKeyValue", "http://www.w3.org/2000/09/xmldsig#", findGetterMethod("TelraNia.ds.KeyValue", "getRSAKeyValue"), findSetterMethod("TelraNia.ds.KeyValue", "setRSAKeyValue", "TelraNia.ds.RSAKeyValue"), XmlElementType.Element, Class.forName("TelraNia.ds.RSAKeyValue"));

            elementInfo[1] = new ElementInfoChoiceClsOpt("DSAKeyValue", "http://www.w3.org/2000/09/xmldsig#", findGetterMethod("TelraNia.ds.KeyValue", "getDSAKeyValue"), findSetterMethod("TelraNia.ds.KeyValue", "setDSAKeyValue", "TelraNia.ds.DSAKeyValue"), XmlElementType.Element, Class.forName("TelraNia.ds.DSAKeyValue"));
            _elementInfo = elementInfo;

        }

        return _elementInfo;
    }

    protected AttributeInfo[] getClassAttributeInfo() throws Exception
    {
        if(_attributeInfo == null)
        {
            _attributeInfo = new AttributeInfo[0];

        }

        return _attributeInfo;
    }

}
