/*
 * Models an XML Signature X509Data element carrying one certificate as base64-encoded binary data.
 * Constructors set the element name and call init, which forces registration, resets the
 * certificate to empty binary data and builds the static metadata. That metadata maps the
 * X509Certificate element to its getter and setter by name and holds the base64 conversion,
 * whitespace rule and restrictions. setX509Certificate checks each value against that first
 * element entry before storing it, and clone gives the copy its own BinaryData.
 */
package MiveTro.ds;

import MiveTro.EnvioBOLETA_v11Lib.Registration;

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

public class X509Data extends XmlGeneratedClass
{

    /**
     * Certificate content; init starts it as BinaryData.getEmpty().
     */
    protected BinaryData _x509Certificate;

    /**
     * Creates a new instance of X509Data
     */

    public X509Data()
    {
        setElementName("X509Data");
        init();
    }

    /**
     * Creates a new instance of X509Data
     */

    public X509Data(String elementName)
    {
        // Lets the same structure appear under another element name; init still follows.
        setElementName(elementName);
        init();
    }

    /**
     * registers the class and initialises memory
     */

    protected void init()
    {
        try
        {
            // Touching this static field makes the JVM initialise the Registration class first;
            // the assigned value is not used here.
            Registration.iRegistrationIndicator=0;
            _x509Certificate = BinaryData.getEmpty();

            // Fills the static metadata on first use, which setX509Certificate later depends on
            // when it reads _elementInfo[0].
            getClassAttributeInfo();
            getClassElementInfo();

        }
        catch (LtException e)
        {
            // Every failure is turned into an InternalError, so no partly built object escapes the
            // constructor.
            e.printStackTrace();
            throw new InternalError();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw new InternalError();
        }

    }

    /**
     * A deep copy of the object
     */

    public Object clone() throws CloneNotSupportedException
    {	
        try
        {	
            // The shallow copy would share the certificate reference; init resets it to empty, and
            // the next assignment must follow init or init would undo it.
            X509Data newObject = (X509Data)super.clone();

            newObject.init();

            // The copy receives a new BinaryData built from this object's value, so the two
            // objects hold distinct BinaryData instances.
            newObject._x509Certificate = new BinaryData(_x509Certificate);

            return (newObject);
        }
        catch (CloneNotSupportedException e)
        {
            e.printStackTrace();
            throw new InternalError();
        } 

    }

    /**
     * returns the Target Namespace of the class
     */

    public String getTargetNamespace()
    {
        return "http://www.w3.org/2000/09/xmldsig#";
    }

    /**
     * gets the X509Certificate property
     */

    public BinaryData getX509Certificate() throws LtException
    {
        // Returns the stored instance itself, so a caller holding it shares it with this object.
        return _x509Certificate;
    }

    /**
     * sets the X509Certificate property
     */

    public void setX509Certificate(BinaryData value) throws LtException
    {
        // Index 0 is the only element entry, the X509Certificate one built in getClassElementInfo,
        // which init runs before any object is returned; the value is stored only if the check
        // returns without throwing.
        _elementInfo[0].checkRestriction(value);
        _x509Certificate = value;
    }


    /**
     * returns the namespace of the class
     */

    public String getNamespace()
    {
        return "http://www.w3.org/2000/09/xmldsig#";
    }

    /**
     * returns the XmlObjectBase containing the elements and attributes
     */

    public XmlObjectBase getBase()
    {
        return this;
    }

    /**
     * Empty, so library events cause no action in this class.
     */
    protected void onEvent(XmlObjectBase msgSource, int msgType, Object data) throws LtInvalidStateException
    {

    }

    /**
     * Metadata shared by all X509Data objects, created once on first request.
     */
    private static ParentElementInfo   _parentElementInfo = null;
    private static volatile ElementInfo[]       _elementInfo       = null;
    private static AttributeInfo[]     _attributeInfo     = null;

    protected ParentElementInfo getClassInfo() throws Exception
    {
        if(_parentElementInfo==null)
        {
            // Describes this element as a sequence named X509Data in the XML Signature namespace.
            _parentElementInfo = new ParentElementInfo(
                    XmlElementGroupType.Sequence, 
                    XmlElementType.Element, 
                    "X509Data", 
                    "http://www.w3.org/2000/09/xmldsig#", 
                    true, 
                    false, 
                    null, 
                    null, 
                    ConversionType.type_None, 
                    null, 
                    false);
        }

        return _parentElementInfo;
    }

    protected ElementInfo[] getClassElementInfo() throws Exception
    {
        if(_elementInfo==null)
        {
            // Maps X509Certificate to its getter and setter through these name strings, which must
            // follow any rename; content is converted as base64 binary with whitespace collapsed,
            // and these restrictions are what the setter's checkRestriction call applies.
            _elementInfo = new ElementInfo[] 
                {
                        new ElementInfoSeqPrimMnd(
                                "X509Certificate", 
                                "http://www.w3.org/2000/09/xmldsig#", 
                                findGetterMethod("MiveTro.ds.X509Data","getX509Certificate"),
                                findSetterMethod("MiveTro.ds.X509Data","setX509Certificate","com.daltenex.ltxmllib12.BinaryData"),
                                null, 
                                null, 
                                ConversionType.type_Base64Binary, 
                                null, 
                                WhitespaceRule.Collapse, 
                                new PrimitiveRestrictions(
                                        "",
                                        "-1",
                                        "-1",
                                        "",
                                        "",
                                        "",
                                        "",
                                        "-1"
                                        )
                        )
                };

        }

        return _elementInfo;
    }

    protected AttributeInfo[] getClassAttributeInfo()  throws Exception
    {
        if(_attributeInfo==null)
        {
            // No attributes: an empty array, built once.
            _attributeInfo = new AttributeInfo[] {
                };	
        }

        return _attributeInfo;
    }


}
