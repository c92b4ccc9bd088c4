package com.daltenex.ltxmllib12;

import com.daltenex.ltxmllib12.dom.XmlElement;
import com.daltenex.ltxmllib12.exceptions.LtException;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Holds info about each elements properties
 */
public abstract class ElementInfo
{
    public String ElementName;
    public String ElementNamespace;

    public Method PropInfoGet;
    public Method _propInfoIsNil;
    public Method _propInfoSetNil;

    /**
     * True only with the full constructor; checkRestriction refuses to run without it.
     */
    private boolean hasRestrictions;
    protected PrimitiveRestrictions _primValues;
    protected ConversionType _dataType;
    protected String _formatOverride;
    protected WhitespaceRule _wsRule;

    public ElementInfo(String name, String ns, Method propInfoGet)
    {
            hasRestrictions = false;

            ElementName =  name;
            ElementNamespace =  ns;
            PropInfoGet =  propInfoGet;
    }

    public ElementInfo(String name, String ns, Method propInfoGet, Method propInfoIsNil, Method propInfoSetNil)
    {
            hasRestrictions = false;

            ElementName =  name;
            ElementNamespace =  ns;
            PropInfoGet =  propInfoGet;
            _propInfoIsNil =  propInfoIsNil;
            _propInfoSetNil = propInfoSetNil;
    }

    public ElementInfo( String name, String ns, Method propInfoGet, Method propInfoIsNil, Method propInfoSetNil,
            ConversionType dataType, String formatOverride, WhitespaceRule wsRule, PrimitiveRestrictions primValues)
    {
            hasRestrictions = true;

            ElementName =  name;
            ElementNamespace =  ns;
            PropInfoGet =  propInfoGet;
            _propInfoIsNil =  propInfoIsNil;
            _propInfoSetNil =  propInfoSetNil;

            _primValues  = primValues;
            _dataType =  dataType;
            _formatOverride =  formatOverride;
            _wsRule = wsRule;
    }

    public void checkRestriction(Object propValue) throws LtException
    {
        if (!hasRestrictions)
        {
            // should have beeen caught at compile/generation time
            throw new LtException("Cannot CheckRestriction for type: " + this.getClass().getName());
        }
        PrimitiveValidator.validateValue(ElementName, propValue, _dataType, _primValues);
    }

    protected abstract boolean elementToXml(XmlSerializationContext context, XmlObjectBase tc, XmlTextWriter tw)  throws Exception;

    protected void pseudoChildAttributeToXml(XmlSerializationContext context, XmlObjectBase tc, XmlTextWriter tw) throws Exception
    {
        // default implementation is NO OP
    }

    protected abstract XmlReturn elementFromXml(XmlSerializationContext context, XmlObjectBase tc,
            XmlElement parent, XmlElement pXmlCurrent, String defaultNamespace,  XmlElementType xmlElementType) throws Exception;

    // Final flag is designed to see if this is the final property in the class to be validated
    // and if the ocurance test is to be done on the count of elements (array props only)
    // and if object is nil (array props only)
    protected abstract boolean validate(XmlSerializationContext context, XmlObjectBase tc, boolean isFinalProperty, boolean objIsNil) throws Exception;

    /**
     * Matches on local name and, unless namespaces are ignored, also on namespace. A null
     * namespace on one side and "" on the other counts as a match.
     */
    protected boolean isThisElement(XmlSerializationContext context, XmlElement pXmlCurrent)
    {
        if (pXmlCurrent == null)
        {
            // If the Current element is null, then it cannot be this node, so return false
            return false;
        }

        if (pXmlCurrent.getLocalName() == null)
        {
            // If the Current element has no local name, then it cannot be this node, so return false
            return false;
        }

        // In DTD mode the qualified name is compared, prefix included, and namespaces are ignored.
        if (context.getSchemaType() == SchemaType.DTD)
        {
            // DTD elements do NOT have namespaces (at least this simple version)
            return pXmlCurrent.getName().equals(ElementName);
        }

        // Check the local name is the same
        // DONT check QName, because provided that the namespaces (next step) are the same, then the
        // the QName should be implied
        if (!pXmlCurrent.getLocalName().equals(ElementName))
        {
            return false;
        }

        // If we are ignoring namespaces then we are done, as we have found the elment by name
        if (context.getIgnoreNamespaces())
            return true;

        // The names match, now we have to check the NAMESPACES
        if ((pXmlCurrent.getNamespaceURI() != null) || (this.ElementNamespace != null))
        {
            // Special case the empty namespace, as it will appear as "" in XmlElement when not declared
            if ((this.ElementNamespace != null) || !pXmlCurrent.getNamespaceURI().equals(""))
            {
                // Special case the empty namespace, as it will appear as "" in XmlElement when not declared
                if ((pXmlCurrent.getNamespaceURI() != null) || !this.ElementNamespace.equals(""))
                {
                    // The namespaces do not match and are not special non namsepaces
                    if ((this.ElementNamespace == null) || !this.ElementNamespace.equals(pXmlCurrent.getNamespaceURI()))
                    {
                        // The namspaces do not match
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Needs a public constructor taking one String argument.
     */
    protected static XmlObjectBase createClass(Class clazz, String namespace) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, InstantiationException
    {
        Constructor con = clazz.getConstructor(namespace.getClass());
        return (XmlObjectBase)con.newInstance(namespace);
    }

    /**
     * Works out which default namespace a "##" restriction allows. Example: "##other" with an
     * empty defaultNS returns "DefaultNamespace", so that later validation rejects it.
     */
    protected static String getAnyDefaultNamespace(String namespaceRestriction, String defaultNS, String targetNamespace)
    {
        String defaultNamespaceRet = "";
        String namespaceRestriction2 = namespaceRestriction;
        boolean finished = false;
        String[] restrictions;
        String item;

        // Loop through any namespace restrictions finding out if the user expected a Default Namespace to be used
        while (!finished)
        {
            // If all namespaces are allowed then a default Namespace will be allowed
            if (namespaceRestriction2.equals("##any"))
            {
                // Any namespace is fine
                defaultNamespaceRet = defaultNS;
                finished = true;
            }
            else if (namespaceRestriction2.equals("##other"))
            {
                // If we are restricted to any other namespace then we must make sure it is not a blank namespace as thats what its its saying is not allowed
                if (defaultNS.equals(""))
                {
                    // Making this up for the validatetype funtion which will then throw the exception
                    defaultNamespaceRet = "DefaultNamespace" ;
                }
                else
                {
                    // This is fine
                    defaultNamespaceRet = "";
                }
                finished = true;
            }
            else if (namespaceRestriction2.equals("##local"))
            {
                // If we are restricted to local, then we must use the blank namespace
                defaultNamespaceRet = "";
                finished = true;
            }
            else if (namespaceRestriction2.equals("##targetNamespace"))
            {
                // Here the target namespace is the restricted namespace
                defaultNamespaceRet = targetNamespace;
                finished = true;
            }
            else
            {
                // This will be a list of allowed namespaces separated by white space

                // Split the namespaces up between spaces
                restrictions = namespaceRestriction2.split("\\s+");
                item = restrictions[0];

                // For a list such as "##local urn:a", only the first token is checked, and it is
                // checked again by itself. "##" alone is 2 characters, so it counts as an explicit
                // namespace and the loop stops.
                if ((item.length() > 2) && item.substring(0,2).equals("##") && !item.equals(namespaceRestriction2))
                {
                    // The first item is a special token, so re-check it on its own
                    namespaceRestriction2 = item;
                }
                else
                {
                    // This is not a special token therefore it must be an explicit namespace
                    defaultNamespaceRet = "";
                    finished = true;
                }
            }
        }
        return defaultNamespaceRet;
    }

    /**
     * Writes nothing and returns false for an empty collection. A null collection would throw.
     */
    protected boolean elementToXmlCol(XmlSerializationContext context, XmlObjectBase tc, XmlTextWriter tw) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, IOException, LtException
    {
        XmlCollectionBase coll;

        // get a pointer to the collection
        coll = (XmlCollectionBase)PropInfoGet.invoke(tc, null);

        if (coll.count() > 0)
        {
            // Note setting to false in the parent parameter,
            //     as no <MyElements> should be written any elements of the collection will be the parent
            // Also, set the namespace of the parent so that we are not clobbering the namespaces already set
            coll.toXml(tw, false, ElementNamespace, context, false);
            return true;
        }

        return false;
    }


    protected boolean elementToXmlCls(XmlSerializationContext context, XmlObjectBase tc, XmlTextWriter tw, boolean parentNoNamespaceSet) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, IOException, LtException
    {
        XmlObjectBase xcInterface;

        // get a pointer to the base interface
        xcInterface = (XmlObjectBase)PropInfoGet.invoke(tc, null);

        if (xcInterface != null)
        {
            // call the same method, all class types are not expected to support "parentIsArray"
            xcInterface.toXml(tw, false, ElementNamespace, context, parentNoNamespaceSet);
            return true;
        }

        return false;
    }

    protected boolean elementToXmlPrimOpt(XmlSerializationContext context, XmlObjectBase tc, XmlTextWriter tw, Method isSetMethod)  throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, IOException, LtException
    {
        // Unboxing a null result from isSetMethod would throw NullPointerException.
        Boolean oIsSet = (Boolean) isSetMethod.invoke(tc, null);
        if (oIsSet)
        {
            return elementToXmlPrim(context, tc, tw);
        }
        return false;
    }

    // @note NB - the parent is of type XmlTextWriter --
    //              This is just a helper function to get a primitive value, the calling
    //              function must decide upon the parent element type
    // So normally used as
    //     <MyParent>
    //         WriteStartElement("ElName", "http://Namespace")
    //            WriteValue (AnInt)
    //        WriteEndToken()
    //     </MyParent
    protected boolean elementToXmlPrim(XmlSerializationContext context, XmlObjectBase tc, XmlTextWriter tw) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, IOException, LtException
    {
        boolean isNil = false;

        // If there is no isNil accessor, the value is always written as a value, never as nil.
        if (this._propInfoIsNil != null)
        {
            isNil = (Boolean)_propInfoIsNil.invoke(tc, null);
        }

        if (isNil)
        {
            // Simply add the nil="true" element attribute
            tw.writeStartElement(ElementName, ElementNamespace);
            tw.writeAttributeNil();
            tw.writeEndElement();
        }
        else
        {
            Object oV = PropInfoGet.invoke(tc, null);
            // The restriction is checked before any start tag is written, so a failing value
            // leaves no partial element.
            checkRestriction(oV);
            tw.writeStartElement(ElementName, ElementNamespace);
            tw.writeString(Conversions.toString(_dataType, oV, _formatOverride));
            tw.writeEndElement();
        }

        // We should have processed the element!
        return true;
    }


    protected boolean elementToXmlEnumOpt(XmlSerializationContext context, XmlObjectBase tc, XmlTextWriter tw, Method isSetMethod)  throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, IOException, LtException
    {
        Boolean oIsSet = (Boolean) isSetMethod.invoke(tc, null);
        if (oIsSet)
        {
            return elementToXmlEnum(context, tc, tw);
        }
        return false;
    }

    // @note NB - the parent is of type XmlTextWriter --
    //              This is just a helper function to get a primitive value, the calling
    //              function must decide upon the parent element type
    // So normally used as
    //     <MyParent>
    //         WriteStartElement("ElName", "http://Namespace")
    //            WriteValue (AnInt)
    //        WriteEndToken()
    //     </MyParent
    protected boolean elementToXmlEnum(XmlSerializationContext context, XmlObjectBase tc, XmlTextWriter tw) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, IOException, LtException
    {
        boolean isNil = false;

        if (this._propInfoIsNil != null)
        {
            isNil = (Boolean) this._propInfoIsNil.invoke(tc, null);
        }

        if (isNil)
        {
            // Simply add the nil="true" element attribute
            tw.writeStartElement(ElementName, ElementNamespace);
            tw.writeAttributeNil();
            tw.writeEndElement();
        }
        else
        {
            Object oV = this.PropInfoGet.invoke(tc, null);
            tw.writeStartElement(ElementName, ElementNamespace);
            // Writes the enum's toString form; a null value would throw here.
            tw.writeString(oV.toString());
            tw.writeEndElement();
        }

        // We should have processed the element!
        return true;
    }

    protected final void attributesToXml(XmlObjectBase tc, XmlTextWriter tw, XmlSerializationContext context) throws LtException, IOException
    {
        tc.getBase().attributesToXml(tw, context);
    }



    protected static final XmlElement fromXml(XmlObjectBase xci, XmlElement parent, XmlElement Current, XmlSerializationContext context, boolean isOptional) throws LtException
    {
        return xci.fromXml(parent, Current, context, isOptional);
    }


    protected  final void toXml(XmlObjectBase xci, XmlTextWriter tw, boolean parentIsArray, String parentNamespace, XmlSerializationContext context, boolean parentNamespaceSet) throws LtException, IOException
    {
        xci.toXml(tw, parentIsArray, parentNamespace, context, parentNamespaceSet);
    }

}
