/*
 * Represents a SetDTE element that carries an ID attribute, one Caratula child and a DTE
 * collection of BOLETADefType items, all in the SiiDte namespace. init gives each instance a fresh
 * Caratula and an empty collection, and builds the static class, element and attribute metadata
 * that setID indexes. setCaratula renames its argument's element to Caratula, and the DTE
 * collection can only be reached through getDTE and is filled in place. Clone re-runs init and
 * then copies the Caratula and each DTE item by cloning.
 */
package MiveTro.SiiDte;

import MiveTro.EnvioBOLETA_v11Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.AttributeInfoPrimitive;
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
import com.daltenex.ltxmllib12.data.ElementInfoSeqClsCol;
import com.daltenex.ltxmllib12.data.ElementInfoSeqClsMnd;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

public class SetDTE extends XmlGeneratedClass
{


    public SetDTE(){
        setElementName("SetDTE");
        init();

    }


    public SetDTE(String elementName)
    {
        setElementName(elementName); // Allows the element name to be overridden by its parent
        init();
    }

    @Override
    protected void init() {
        try {

            Registration.iRegistrationIndicator = 0x00;
            _iD = "";
            // Each instance starts with its own Caratula named Caratula, so getCaratula returns
            // non-null until a setter replaces it.
            _caratula = new Caratula("Caratula");

            // The collection is created once per init with element name DTE, the SiiDte namespace
            // and the arguments 1 and 500; no setter replaces it.
            _dTE = new BOLETADefTypeCol("DTE", "http://www.sii.cl/SiiDte",1, 500);

            //need the following for serialization++++
            getClassAttributeInfo();
            // setID indexes _attributeInfo, so the static arrays are built here before any setter
            // can be called.
            getClassElementInfo();
            //need the following for serialization----

        } catch (LtException e)  {
            e.printStackTrace();
            throw  new InternalError();
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new InternalError();
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        try
        {
            SetDTE newObject = (SetDTE) super.clone(); // clone up the class hierarchy first
            // init on the copy replaces the Caratula and the collection it shared through the
            // shallow copy, so adding DTE items to the copy never touches the source's collection.
            newObject.init();

            newObject._iD = _iD;
            // Starts from null and clones only a Caratula that is present, so a null source
            // Caratula stays null in the copy.
            newObject._caratula = null;
            if (_caratula != null) {
                newObject._caratula = (Caratula) _caratula.clone();
            }
            // Each DTE item is cloned and appended in order; the copy's collection is empty after
            // init, so the counts match.
            for (int i = 0; i < _dTE.count();i++) {
                newObject._dTE.add( (BOLETADefType) _dTE.getItem(i).clone());
            }
            return newObject;
        }
        catch (CloneNotSupportedException e)
        {
            e.printStackTrace();
            throw  new InternalError();
        } catch (LtException e) {
            e.printStackTrace();
            throw  new InternalError();
        }
    }

    @Override
    public String getTargetNamespace()
    {
        return "http://www.sii.cl/SiiDte";
    }


    protected String _iD;
    public String getID() throws LtException
    {
        return _iD;
    }

    /**
     * Collapses whitespace under the rule that attribute entry 0 declares, then stores the value
     * only if the restriction check does not throw.
     */
    public void setID(String value) throws LtException
    {
        value = WhitespaceUtils.collapse(value);
        ((AttributeInfoPrimitive)_attributeInfo[0]).checkRestriction(value);
        _iD = value;
    }
    protected Caratula _caratula;


    public Caratula getCaratula()
    {
        return _caratula;
    }


    /**
     * The child is renamed to Caratula before it is stored, so it serializes under that tag
     * whatever name it was constructed with.
     */
    public void setCaratula(Caratula value) throws LtException
    {
        throw_IfPropertyIsNull(value, "Caratula");
        if (value != null) {
            setElementName(value.getBase(), "Caratula");
        }
        _caratula = value;
    
    }    protected BOLETADefTypeCol _dTE;


    /**
     * Returns the live collection; callers add DTE items through it, which is why the DTE metadata
     * entry registers only a getter.
     */
    public BOLETADefTypeCol getDTE()
    {
        return _dTE;
    }







    @Override
    public String getNamespace()
    {
        return "http://www.sii.cl/SiiDte";
    }

    @Override
    public XmlObjectBase getBase()
    {
        return this;
    }


    // this class does not react to events
    @Override
    protected void onEvent(XmlObjectBase msgSource, int msgType, Object data) throws LtInvalidStateException {

    }

    // The following fields are initialized the 1st time getClassInfo, getClassElementInfo and getClassAttributeInfo are called
    private static  ParentElementInfo _parentElementInfo = null;
    /**
     * Shared by all SetDTE instances and filled on first use; index 0 of _attributeInfo is the ID
     * attribute that setID checks.
     */
    private static volatile ElementInfo[] _elementInfo = null;
    private static AttributeInfo[] _attributeInfo = null;

    @Override
    protected ParentElementInfo getClassInfo()  throws Exception {
        if (_parentElementInfo == null) {
            _parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence,
                    XmlElementType.Element,
                    "SetDTE",
                    "http://www.sii.cl/SiiDte",
                    true,
                    false,
                    null,
                    null,
                    ConversionType.type_None, null, false);
        }
        return _parentElementInfo;
    }

    @Override
    protected com.daltenex.ltxmllib12.ElementInfo[] getClassElementInfo() throws Exception {
        if (_elementInfo == null) {
            // Caratula's type is loaded with Class.forName, so if the class cannot be loaded, init
            // fails with InternalError. Lookups use literal method names, so renaming a method
            // means updating these strings.
            _elementInfo = new ElementInfo[] {
                // Sequence Class Mandatory
                new ElementInfoSeqClsMnd (
                    "Caratula", // element name
                    "http://www.sii.cl/SiiDte", // namespace
                    findGetterMethod("MiveTro.SiiDte.SetDTE", "getCaratula"),
                    findSetterMethod("MiveTro.SiiDte.SetDTE", "setCaratula", "MiveTro.SiiDte.Caratula"),
                    XmlElementType.Element,
                    Class.forName("MiveTro.SiiDte.Caratula"),
                    true),
                // Sequence Class Collection
                new ElementInfoSeqClsCol (
                    "DTE", // element name
                    "http://www.sii.cl/SiiDte", // namespace
                    findGetterMethod("MiveTro.SiiDte.SetDTE", "getDTE"),
                    XmlElementType.Element 
                    ),

            };
        }
        return _elementInfo;
    }

    @Override
    protected AttributeInfo[] getClassAttributeInfo() throws Exception {
        if (_attributeInfo == null) {
            // ID is the only attribute, and its Collapse rule matches the collapse call in setID.
            _attributeInfo = new AttributeInfo[] {
                    // simple attr Prim Null
                    new AttributeInfoPrimitive(
                         "ID", // attribute name
                         "",
                         findGetterMethod("MiveTro.SiiDte.SetDTE", "getID"),
                         findSetterMethod("MiveTro.SiiDte.SetDTE", "setID", "java.lang.String"),
                         ConversionType.type_String,
                          null,
                         WhitespaceRule.Collapse,
                         new PrimitiveRestrictions("",
                                "-1",
                                "-1",
                                "",
                                "",
                                "",
                                "",
                                "-1"
                            ),
                         null),
            };
        }

        return _attributeInfo;
    }
}
