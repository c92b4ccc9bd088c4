package TelraNia.SiiDte;

import TelraNia.EnvioDTE_v10Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.BinaryData;
import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.ParentElementInfo;
import com.daltenex.ltxmllib12.PrimitiveRestrictions;
import com.daltenex.ltxmllib12.WhitespaceRule;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlGeneratedClass;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

/**
 * The element name defaults to RSAPK but can be overridden per instance, while the static schema
 * metadata is shared by all instances.
 */
public class RSAPKB extends XmlGeneratedClass {

    /**
     * Holds the decoded bytes of child element M, starting as the empty BinaryData.
     */
    protected BinaryData


            _m;

    /**
     * Holds the decoded bytes of child element E, starting as the empty BinaryData.
     */
    protected BinaryData


            _e;



    public RSAPKB() {
        setElementName("RSAPK");
        init();
    }


    /**
     * Allows the same content model to be written under a different element name; getClassInfo
     * still reports RSAPK.
     */
    public RSAPKB(String elementName) {
        setElementName(elementName);
        init();
    }

    /**
     * Runs from both constructors and from clone, so it must work on an instance whose fields are
     * already set.
     */
    protected void init() {
        try {
            Registration.iRegistrationIndicator = 0;




            // Resets to empty rather than null, so a getter never returns null before a value is
            // set.
            _m = BinaryData.getEmpty();

            _e = BinaryData.getEmpty();

            // Builds the static metadata if this is the first instance, so setM and setE can index
            // _elementInfo afterwards.
            getClassAttributeInfo();
            getClassElementInfo();

        } catch (LtException e) {
            e.printStackTrace();
            // Any failure here, including one while building the metadata, surfaces as an
            // unchecked InternalError after the stack trace is printed.
            throw new InternalError();
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new InternalError();
        }
    }

    public Object clone() throws CloneNotSupportedException {
        try
        {
            if (false) {
                throw (LtException) null;
            }
            // The shallow copy still shares _m and _e with this object, so the next steps replace
            // them.
            RSAPKB newObject = (RSAPKB) super.clone();

            // Resets the copy's fields to empty before they are overwritten below.
            newObject.init();

            // Builds a new BinaryData for the copy instead of reusing this object's reference.
            newObject._m = new BinaryData(_m);

            newObject._e = new BinaryData(_e);



            return newObject;
        }
        catch (CloneNotSupportedException e) {
            e.printStackTrace();
            throw new InternalError();
        } catch (LtException e) {
            e.printStackTrace();
            throw new InternalError();
        }

    }


    public String getTargetNamespace() {
        return "http://www.sii.cl/SiiDte";
    }



    public BinaryData getM() throws LtException {
        return _m;
    }




    /**
     * Rejects a value that fails the M restrictions by throwing LtException, in which case the old
     * value stays.
     */
    public void setM(BinaryData value) throws LtException {
        // Index 0 matches the M entry's position in the array from getClassElementInfo, so
        // reordering that array would validate against the wrong child.
        _elementInfo[0].checkRestriction(value);

        _m = value;
    }


    public BinaryData getE() throws LtException {
        return _e;
    }




    /**
     * Index 1 is the E entry; the same ordering dependency as setM applies.
     */
    public void setE(BinaryData value) throws LtException {
        _elementInfo[1].checkRestriction(value);

        _e = value;
    }



    // Gets the current class's XML namespace
    public String getNamespace() {
        return "http://www.sii.cl/SiiDte";
    }

    public XmlObjectBase getBase() {
        return this;
    }

    /**
     * Every notification is ignored, because this element has no state that reacts to changes.
     */
    protected void onEvent(XmlObjectBase msgSource, int msgType, Object data) throws LtInvalidStateException {
    }


    // Schema information is kept in static fields so it is not recreated
    // for each instance, see method getClassInfo()


    private static ParentElementInfo _parentElementInfo = null;
    private static volatile ElementInfo[] _elementInfo = null;
    private static AttributeInfo[] _attributeInfo = null;

    /**
     * Declares a sequence, so M must appear before E when the element is read or written.
     */
    protected ParentElementInfo getClassInfo() throws Exception {
        if (_parentElementInfo == null)
            _parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence,
                    XmlElementType.Element,
                    "RSAPK",
                    "http://www.sii.cl/SiiDte",
                    true,
                    false,
                    null, null, ConversionType.type_None, null, false);

        return _parentElementInfo;
    }

    /**
     * The M and E entries are each built once and both use base64 conversion with whitespace
     * collapsed; the getter and setter are found by name, so renaming getM, setM, getE or setE
     * breaks this lookup.
     */
    protected ElementInfo[] getClassElementInfo() throws Exception {
        if (_elementInfo == null)
            _elementInfo = new ElementInfo[]{
                    new ElementInfoSeqPrimMnd("M", // name
                            "http://www.sii.cl/SiiDte", // namespace
                            findGetterMethod("TelraNia.SiiDte.RSAPKB", "getM"),
                            findSetterMethod("TelraNia.SiiDte.RSAPKB", "setM", "com.daltenex.ltxmllib12.BinaryData"),
                            null, //get binary stream method
                            null, //set binary stream method
                            ConversionType.type_Base64Binary,
                            null, //custom XML parser getter
                            WhitespaceRule.Collapse, // whitespace rule Preserve, Replace, Collapse or inherit (default)
                            new PrimitiveRestrictions("",// length
                                    "-1", // minlen
                                    "-1", // maxlen
                                    "",	// minex
                                    "", // minin
                                    "",	// maxex
                                    "",	// maxin
                                    "-1" // totaldigits
                            )
                    ),
                    new ElementInfoSeqPrimMnd("E", // name
                            "http://www.sii.cl/SiiDte", // namespace
                            findGetterMethod("TelraNia.SiiDte.RSAPKB", "getE"),
                            findSetterMethod("TelraNia.SiiDte.RSAPKB", "setE", "com.daltenex.ltxmllib12.BinaryData"),
                            null, //get binary stream method
                            null, //set binary stream method
                            ConversionType.type_Base64Binary,
                            null, //custom XML parser getter
                            WhitespaceRule.Collapse, // whitespace rule Preserve, Replace, Collapse or inherit (default)
                            new PrimitiveRestrictions("",// length
                                    "-1", // minlen
                                    "-1", // maxlen
                                    "",	// minex
                                    "", // minin
                                    "",	// maxex
                                    "",	// maxin
                                    "-1" // totaldigits
                            )
                    )};

        return _elementInfo;
    }

    /**
     * Returns an empty array because the element declares no attributes.
     */
    protected AttributeInfo[] getClassAttributeInfo() throws Exception {
        if (_attributeInfo == null)
            _attributeInfo = new AttributeInfo[]{};

        return _attributeInfo;
    }


}
