/*
 * Maps one XML element, named TED unless another name is given, that carries a fixed version
 * attribute and two child elements, DD then FRMT. Every constructor runs init, which sets the
 * defaults and makes sure the class-wide metadata tables exist. Those tables tie each XML name to
 * a getter and setter found by method name, so renaming an accessor breaks the lookup. clone uses
 * init to give the copy fresh state, then puts deep copies of the children into it.
 */
package MiveTro.SiiDte;

import MiveTro.EnvioBOLETA_v11Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfoPrimitive;
import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.Conversions;
import com.daltenex.ltxmllib12.PrimitiveRestrictions;
import com.daltenex.ltxmllib12.WhitespaceRule;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlGeneratedClass;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.data.ElementInfoSeqClsMnd;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

public class TED extends XmlGeneratedClass
{

    /**
     * Holds "1.0" after init, and setVersion never changes it, so it only supplies the attribute
     * value.
     */
    protected String _version;
    protected MiveTro.SiiDte.DD _dD;
    protected MiveTro.SiiDte.FRMT _fRMT;

    /**
     * Names the element TED; the String constructor below uses the caller's name instead, and both
     * then run init.
     */
    public TED()
    {
        setElementName("TED");
        init();
    }

    public TED(String elementName)
    {
        setElementName(elementName);
        init();
    }

    /**
     * Resets the version to 1.0 and creates new DD and FRMT children named after their tags. Any
     * failure, including a class missing from the reflective lookups in the metadata builders, is
     * printed and turned into an InternalError, so a constructor never throws a checked exception.
     */
    protected void init()
    {
        try
        {
            Registration.iRegistrationIndicator = 0;
            _version = Conversions.convertStringFromString("1.0", WhitespaceRule.Collapse);
            _dD = new MiveTro.SiiDte.DD("DD");
            _fRMT = new MiveTro.SiiDte.FRMT("FRMT");
            // Building the static metadata here means it exists before any accessor or library
            // code reads it; later instances reuse the same arrays.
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
     * super.clone alone would leave the copy sharing the DD and FRMT objects, so init first gives
     * the copy its own defaults and the children are then cloned; a null child stays null in the
     * copy.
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
            MiveTro.SiiDte.TED newObject = (MiveTro.SiiDte.TED) super.clone();
            newObject.init();
            newObject._version = this._version;
            newObject._dD = null;
            if (this._dD != null)
            {
                newObject._dD = (MiveTro.SiiDte.DD) (this._dD.clone());
            }
            newObject._fRMT = null;
            if (this._fRMT != null)
            {
                newObject._fRMT = (MiveTro.SiiDte.FRMT) (this._fRMT.clone());
            }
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

    public String getVersion() throws com.daltenex.ltxmllib12.exceptions.LtException
    {
        return _version;
    }

    /**
     * Accepts only a value equal to the stored one after string conversion and otherwise throws.
     * For example, "1.0" passes with no effect, while "2.0" raises LtInvalidStateException.
     */
    public void setVersion(String value) throws com.daltenex.ltxmllib12.exceptions.LtException
    {
        if (Conversions.convertStringToString(value).equals(Conversions.convertStringToString(_version)) != true)
        {
            throw new LtInvalidStateException("The Property version is marked as readonly, can only contain the value '1.0'");
        }
    }

    public MiveTro.SiiDte.DD getDD()
    {
        return _dD;
    }

    /**
     * The value goes to throw_IfPropertyIsNull first. A non-null child is then renamed to DD
     * before it is stored, so an object built under another name takes this tag.
     */
    public void setDD(MiveTro.SiiDte.DD value) throws com.daltenex.ltxmllib12.exceptions.LtException
    {
        this.throw_IfPropertyIsNull(value, "DD");


        if (value != null)
        {
            setElementName(value.getBase(), "DD");
        }
        _dD = value;
    }

    public MiveTro.SiiDte.FRMT getFRMT()
    {
        return _fRMT;
    }

    /**
     * Same steps as setDD for the FRMT child: null check, rename to FRMT, then store.
     */
    public void setFRMT(MiveTro.SiiDte.FRMT value) throws com.daltenex.ltxmllib12.exceptions.LtException
    {
        this.throw_IfPropertyIsNull(value, "FRMT");


        if (value != null)
        {
            setElementName(value.getBase(), "FRMT");
        }
        _fRMT = value;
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
     * Ignores every notification, so this class reacts to no library events.
     */
    protected void onEvent(com.daltenex.ltxmllib12.XmlObjectBase msgSource, int msgType, Object data) throws com.daltenex.ltxmllib12.exceptions.LtInvalidStateException
    {
    }
    /**
     * Class-wide metadata caches, null until the matching getClass...Info method first builds
     * them; every instance shares the same arrays.
     */
    private static com.daltenex.ltxmllib12.ParentElementInfo _parentElementInfo = null;
    private static com.daltenex.ltxmllib12.ElementInfo _elementInfo[] = null;
    private static com.daltenex.ltxmllib12.AttributeInfo _attributeInfo[] = null;
    protected com.daltenex.ltxmllib12.ParentElementInfo getClassInfo() throws java.lang.Exception
    {
        if (_parentElementInfo == null)
        {
            _parentElementInfo = new com.daltenex.ltxmllib12.ParentElementInfo(XmlElementGroupType.Sequence, com.daltenex.ltxmllib12.XmlElementType.Element, "TED", "http://www.sii.cl/SiiDte", true, false, null, null, ConversionType.type_None, null, false);
        }
        return _parentElementInfo;
    }

    protected com.daltenex.ltxmllib12.ElementInfo[] getClassElementInfo() throws java.lang.Exception
    {
        if (_elementInfo == null)
        {
            // Entries follow the child sequence, DD before FRMT, and each binds the tag to its
            // getter, setter and class, found by name through reflection.
            _elementInfo = new com.daltenex.ltxmllib12.ElementInfo[]
            {
                new ElementInfoSeqClsMnd("DD", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.TED", "getDD"), findSetterMethod("MiveTro.SiiDte.TED", "setDD", "MiveTro.SiiDte.DD"), XmlElementType.Element, Class.forName("MiveTro.SiiDte.DD"), true), new com.daltenex.ltxmllib12.data.ElementInfoSeqClsMnd("FRMT", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.TED", "getFRMT"), findSetterMethod("MiveTro.SiiDte.TED", "setFRMT", "MiveTro.SiiDte.FRMT"), XmlElementType.Element, Class.forName("MiveTro.SiiDte.FRMT"), false)
            };
        }
        return _elementInfo;
    }

    protected com.daltenex.ltxmllib12.AttributeInfo[] getClassAttributeInfo() throws java.lang.Exception
    {
        if (_attributeInfo == null)
        {
            _attributeInfo = new com.daltenex.ltxmllib12.AttributeInfo[]
            {
                new AttributeInfoPrimitive("version", "", findGetterMethod("MiveTro.SiiDte.TED", "getVersion"), findSetterMethod("MiveTro.SiiDte.TED", "setVersion", "java.lang.String"), ConversionType.type_String, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1"), null)
            };
        }
        return _attributeInfo;
    }
}
