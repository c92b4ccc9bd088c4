/*
 * Models an XML Signature Transforms element holding a single Transform child, for the XML
 * library's generated-class framework. Each constructor sets the element name and then calls init,
 * which forces registration, creates a default child and builds the class metadata. That metadata
 * lives in static fields shared by every instance and points at getTransform and setTransform by
 * name, so the framework reads and writes the child through those two methods. clone gives the
 * copy its own child instance.
 */
package MiveTro.ds;

import MiveTro.EnvioBOLETA_v11Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.ParentElementInfo;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlGeneratedClass;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.data.ElementInfoSeqClsMnd;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

public class Transforms extends XmlGeneratedClass
{

    /**
     * Child element; init sets it to a new Transform named Transform, and clone replaces it with a
     * clone or with null.
     */
    protected Transform _transform;

    /**
     * Creates a new instance of Transforms
     */

    public Transforms()
    {
        setElementName("Transforms");
        init();
    }

    /**
     * Creates a new instance of Transforms
     */

    public Transforms(String elementName)
    {
        // Lets the same structure be used under another element name; init still runs afterwards
        // exactly as in the default constructor.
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
            // Assigning this static field makes the JVM initialise the Registration class before
            // anything below runs; the value written is not read here.
            Registration.iRegistrationIndicator=0;
            _transform = new Transform("Transform");

            // Called for their side effect of filling the static metadata on first use; the
            // returned arrays are discarded.
            getClassAttributeInfo();
            getClassElementInfo();

        }
        catch (LtException e)
        {
            // Any failure, including a failed reflection lookup while building metadata, becomes
            // an InternalError, so a constructor never returns a half-initialised object.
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
            // super.clone gives a shallow copy that would share _transform with this object; init
            // then resets the copy's fields, which is why the child is assigned only after init,
            // as a later init would overwrite it.
            Transforms newObject = (Transforms)super.clone();

            newObject.init();

            newObject._transform = null;
            // A null child stays null in the copy; otherwise the copy gets its own Transform
            // instance from Transform.clone.
            if (_transform != null)
                newObject._transform = (Transform)_transform.clone();	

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
     * gets the Transform property
     */

    public Transform getTransform()
    {
        return _transform;
    }

    /**
     * sets the Transform property
     */

    public void setTransform(Transform value) throws LtException
    {
        // The library's null check runs first with the property name; the child's base is then
        // passed with the name Transform to setElementName, and only after both is it stored.
        throw_IfPropertyIsNull(value,"Transform");

        if (value != null)
            setElementName(value.getBase(),"Transform");	

        _transform = value;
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
     * Empty, so this class takes no action on library events.
     */
    protected void onEvent(XmlObjectBase msgSource, int msgType, Object data) throws LtInvalidStateException
    {

    }

    /**
     * Class-wide metadata, built lazily on first request and then reused by every Transforms
     * object.
     */
    private static ParentElementInfo   _parentElementInfo = null;
    private static volatile ElementInfo[]       _elementInfo       = null;
    private static AttributeInfo[]     _attributeInfo     = null;

    protected ParentElementInfo getClassInfo() throws Exception
    {
        if(_parentElementInfo==null)
        {
            // Describes this element as a sequence named Transforms in the XML Signature
            // namespace.
            _parentElementInfo = new ParentElementInfo(
                    XmlElementGroupType.Sequence, 
                    XmlElementType.Element, 
                    "Transforms", 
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
            // The single entry binds the Transform child to getTransform and setTransform; class
            // and method names are given as strings, so renaming any of them means updating these
            // literals, or Class.forName or the lookups fail inside init.
            _elementInfo = new ElementInfo[] 
                {
                        new ElementInfoSeqClsMnd(
                                "Transform", 
                                "http://www.w3.org/2000/09/xmldsig#", 
                                findGetterMethod("MiveTro.ds.Transforms","getTransform"),
                                findSetterMethod("MiveTro.ds.Transforms","setTransform","MiveTro.ds.Transform"),
                                XmlElementType.Element, 
                                Class.forName("MiveTro.ds.Transform"),
                                false
                        )
                };

        }

        return _elementInfo;
    }

    protected AttributeInfo[] getClassAttributeInfo()  throws Exception
    {
        if(_attributeInfo==null)
        {
            // No attributes: an empty array, built once like the element metadata.
            _attributeInfo = new AttributeInfo[] {
                };	
        }

        return _attributeInfo;
    }


}
