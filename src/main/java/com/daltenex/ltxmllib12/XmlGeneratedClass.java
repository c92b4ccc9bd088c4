/*
 * Base for generated classes that turns an object into XML and back by walking metadata the
 * subclass supplies: class information, element descriptors and attribute descriptors. toXml
 * writes the start tag (for a root, also processing instructions and namespaces), then attributes,
 * then the children in the order set by the group type (sequence, choice or all), then any
 * primitive value through a reflected getter. fromXml runs the same steps in reverse: it calls
 * init, reads attributes including any nil marker, hands the children to the group processor and
 * returns the first child left unread. The static helpers look up reflected methods by class name
 * for the descriptors, and failures are wrapped in the library's own exceptions.
 */
package com.daltenex.ltxmllib12;

import com.daltenex.ltxmllib12.data.ElementInfoAll;
import com.daltenex.ltxmllib12.dom.XmlAttribute;
import com.daltenex.ltxmllib12.dom.XmlElement;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtValidationException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Set;

//------------------------------------------------------------------------------------------------------------------
//'   Purpose: A Base class, from which all generated code is derived
//'------------------------------------------------------------------------------------------------------------------

public abstract class XmlGeneratedClass extends XmlObjectBase
{
    private static final long serialVersionUID = -3460033901224600511L;
    
    /**
     * Class-level metadata (element type, group type, namespace, primitive value accessors); toXml
     * and fromXml call it again at each step instead of keeping one result.
     */
    protected abstract ParentElementInfo getClassInfo() throws Exception;
    /**
     * Child element descriptors; their array order is the order used to write children and to
     * match them in a sequence.
     */
    protected abstract ElementInfo[] getClassElementInfo() throws Exception;
    protected abstract AttributeInfo[] getClassAttributeInfo() throws Exception;
    /**
     * Called first in fromXml, before any attribute or child is applied to this object.
     */
    protected abstract void init();



    /* --------------------------------------------------------------------------------------------------------------------
    '   Method : attributesToXml
    '   Purpose: Converts all the attibutes in the class to XML
    '--------------------------------------------------------------------------------------------------------------------*/
    protected void attributesToXml(final XmlTextWriter writer, final XmlSerializationContext context) throws LtException, IOException
    {
        try
        {
            // A type attribute is written only when the context asks for one, the class has base
            // classes, and the element name differs from the class's element name, both as it
            // stands and with "_Nillable" added; e.g. element "Shape" holding class "Circle" gets
            // one, but element "Circle" with class "Circle" or "Circle_Nillable" does not.
            if(context.getWriteTypeAttribute() && getClassInfo().HasBaseClasses)
            {
                final String sElemName = getElementName();
                final String sCompleteClassName = getClassInfo().ElementName;
                if((sElemName.equals(sCompleteClassName)) == false && 
                   !(sElemName + "_Nillable").equals(sCompleteClassName))
                {
                    writer.writeAttributeType(getClassInfo().ElementNamespace,
                                                  sCompleteClassName);
                }
            }

            // Get the derived classes attributes
            processAttributesToXml(context, getClassElementInfo(), getClassAttributeInfo(), writer);
        }
        catch(final LtException ex)
        {
            // LtException and IOException are rethrown unchanged so the catch-all below wraps only
            // the others, such as reflection failures from the metadata calls.
            throw(ex);
        }
        catch(final IOException ex)
        {
            throw(ex);
        }
        catch(final Exception ex)
        {
            throw(new LtException("Failed to convert attributes to XML", ex));
        }
    }


    /* --------------------------------------------------------------------------------------------------------------------
    '   Method : toXml
    '   Purpose: Converts the whole object to XML
    '   Input  : writer -        The XML Writer
    '            isROOTElement - True if this is a ROOT element, false otherwise
    '--------------------------------------------------------------------------------------------------------------------*/
    protected void toXml(final XmlTextWriter writer, final boolean isROOTElement, final String ns, 
        final XmlSerializationContext context, final boolean suppressChoiceCheck) throws LtException, IOException
    {
        try
        {
            // Only a real element writes its own start tag, attributes and end tag; a pseudo
            // element goes straight to its children, which land inside whatever element the caller
            // has open.
            if(getClassInfo().ElementType == XmlElementType.Element)
            {
                // Are we a root element
                if(isROOTElement == true)
                {
                    String item;
                    
                    // Add Any Processing instructions
                    for(int index = 0; index < context.getProcessingInstructions().size(); index++)
                    {
                        // Processing instructions are written before the start tag, and only for
                        // the root.
                        writer.WritePI((String) context.getProcessingInstructions().get(index));
                    }

                    // Add any namespaces
                    final Iterator i  = ((Set) context.getNamespaceAliases().getAliases()).iterator();
                    
                    // Each alias is registered with the writer before the root start tag so it can
                    // be declared on that tag.
                    while(i.hasNext())
                    {
                        item = (String)i.next();
                        
                        writer.addNamespace(item, context.getNamespaceAliases().getNamespaceURI(item));
                    }
                    
                    final String namespace = context.getDefaultNamespaceURI();
                    
                    // The default namespace is applied only when the context holds a non-null,
                    // non-empty one.
                    if(namespace != null && namespace.equals("") == false)
                    {
                        writer.setDefaultNamespace(namespace);
                    }
                }

                // Add the actual element name.
                writer.writeStartElement(getElementName(), ns);

                // Are we a root element
                if(isROOTElement == true)
                {
                    // Add any addition attributes
                    toXml(context.getAdditionalRootAttributes(), writer, false, ns, context, suppressChoiceCheck);
                }

                // Add the attributes
                attributesToXml(writer, context);

                // Add any Inline schema
                if(isROOTElement == true && context.getInLineSchema() != null)
                {
                    // The inline schema is written after the attributes, so it comes before any
                    // child element of the root.
                    writer.WriteInlineSchema(context.getInLineSchema());
                }
            }

            // For a nillable class the flag comes from the object itself; when read from XML it
            // was set by processAttributesFromXml.
            boolean isNil = false;

            if(this instanceof INillable)
            {
                isNil = ((INillable) this).getIsNil();
            }

            // Either write a nil marker, or the child elements and any primitive value
            if(isNil == true)
            {
                // We got to write a nil statement
                writer.writeAttributeNil();
            }
            else
            {
                // The order in which items are added depends uses the group type enum
                if(getClassInfo().ElementGroupType == XmlElementGroupType.Sequence)
                {
                    // Sequence and All both write every descriptor in array order; the two groups
                    // differ only when reading.
                    processElementSeqToXml(context, getClassElementInfo(), writer);
                }
                else if(getClassInfo().ElementGroupType == XmlElementGroupType.Choice)
                {
                    // Choice stops at the first descriptor that writes something.
                    processElementChoiceToXml(context, getClassElementInfo(), writer, suppressChoiceCheck);
                }
                else if(getClassInfo().ElementGroupType == XmlElementGroupType.All)
                {
                    processElementAllToXml(context, getClassElementInfo(), writer);
                }
                else
                {
                    // Group types are compared by identity, so any value other than the three
                    // shared instances ends up here.
                    throw(new Exception("Unknown Group Type " + getClassInfo().ElementGroupType.toString()));
                }

                // Add any value of a primitive class
                if(getClassInfo().PrimitiveValueMethodGet != null &&
                   getClassInfo().PrimitiveDataType != ConversionType.type_None)
                {
                    // The value
                    if(getClassInfo().OutputPrimitiveClassAsTextProperty == true)
                    {
                        // The value is already text
                        writer.writeString((String)(getClassInfo().PrimitiveValueMethodGet
                                                .invoke(this, null)));
                                                                 
                    }
                    else
                    {
                        // Convert the primitive types to a string, write any format overrides
                        writer.writeString(
                            Conversions.toString(getClassInfo().PrimitiveDataType,
                                                     getClassInfo().PrimitiveValueMethodGet
                                                                 .invoke(this, null),
                                                     getClassInfo().PrimitiveFormatOverride));
                    }
                }
            }

            // Add the Element End Tag if necessary
            if(getClassInfo().ElementType == XmlElementType.Element)
            {
                // The end tag is written for a real element even when it was written as nil.
                writer.writeEndElement();
            }
        }
        catch(final Exception ex)
        {
            // Every failure, including LtException and IOException, is wrapped as an
            // LtValidationException naming this element.
            throw(new LtValidationException("Failed to convert the element [" + getElementName() + "] to XML", ex));
        }
    }


    /* --------------------------------------------------------------------------------------------------------------------
    '   Method : fromXml
    '   Purpose: Converts an XML tree into this object
    '   Input  : node - The XML to convert
    '--------------------------------------------------------------------------------------------------------------------*/
    protected XmlElement fromXml(final XmlElement node, XmlElement unreadChild, 
                                         final XmlSerializationContext context, final boolean suppressChoiceCheck) throws LtException
    {
        try
        {
            // Initialise Me
            init();

            // A pseudo element keeps its current name; a real element takes the node's name, the
            // full qualified name for a DTD schema and the local name for other schema types.
            if(getClassInfo().ElementType == XmlElementType.Element)
            {
                if(context.getSchemaType() == SchemaType.DTD)
                {
                    // Use the full name
                    setElementName(node.getName());
                }
                else
                {
                    // Trim off the namespace
                    setElementName(node.getLocalName());
                }
            }

            // Do the attributes - Then check the child node
            processAttributesFromXml(context, getClassAttributeInfo(), node, 
                                     getClassInfo().FromXmlFailIfAttributeUnknown);

            // Checked only after the attributes are processed, because a nil attribute is what
            // sets this flag.
            boolean isNil = false;

            if(this instanceof INillable)
            {
                isNil = ((INillable) this).getIsNil();
            }

            // Only read child elements and a primitive value if the element is not nil
            if(isNil == false)
            {
                // The order in which items are added depends on the group type enum
                if(getClassInfo().ElementGroupType == XmlElementGroupType.Sequence)
                {
                    // Each group processor returns the first child it did not consume, which is
                    // passed back to the caller so a parent can carry on from there with a pseudo
                    // element's leftovers.
                    unreadChild = processElementSeqFromXml(context, node, unreadChild, getClassInfo().ElementType);
                }
                else if(getClassInfo().ElementGroupType == XmlElementGroupType.Choice)
                {
                    unreadChild = processElementChoiceFromXml(context, node, unreadChild, getClassInfo().ElementType, suppressChoiceCheck);
                }
                else if(getClassInfo().ElementGroupType == XmlElementGroupType.All)
                {
                    unreadChild = processElementAllFromXml(context, node, unreadChild, getClassInfo().ElementType);
                }
                else
                {
                    // Reached for any group type that is not one of the three shared instances.
                    throw(new Exception("Unknow Group Type " + getClassInfo().ElementGroupType.toString()));
                }

                // Does the class hold a primitive value
                if(getClassInfo().PrimitiveValueMethodSet != null &&
                   getClassInfo().PrimitiveDataType != ConversionType.type_None)
                {
                    // In text form the setter receives the raw element text; otherwise the text is
                    // converted to the primitive type with no whitespace rule applied.
                    if(getClassInfo().OutputPrimitiveClassAsTextProperty == true)
                    {
                        // Set the text as is
                        getClassInfo().PrimitiveValueMethodSet.invoke(this,
                                new String[] {node.getElementText()});
                    }
                    else
                    {
                        // Set the converted primitive value
                        getClassInfo().PrimitiveValueMethodSet
                                .invoke(this, // Me
                                        new Object[] { // Parameters
                                            Conversions.fromString(getClassInfo().PrimitiveDataType, 
                                                                   node.getElementText(), 
                                                                   WhitespaceRule.None)});
                    }
                }
            }
        }
        catch(final Exception ex)
        {
            // All failures are wrapped with the node's local name; nothing partly read is rolled
            // back.
            throw(new LtValidationException("Failed to process the element [" + node.getLocalName() + "]", ex));
        }

        // The first child not consumed by this element, or null when all were read.
        return(unreadChild);
    }


    /* --------------------------------------------------------------------------------------------------------------------
    '   Method : findSetterMethod
    '   Purpose: Gets the setter method of a class, taking a single parameter of the given type
    '   Input  : myClassName - The complete class name
    '--------------------------------------------------------------------------------------------------------------------*/
    protected static Method findSetterMethod(final String myClassName, final String methodName, final String paramType) throws Exception
    {
        try
        {
            // Loaded through Class.forName, so the name must be fully qualified and reachable from
            // this class's loader.
            final Class thisClass = Class.forName(myClassName);

            // Class.forName cannot load primitive names such as "int", so the seven names below
            // map to their primitive class objects; any other string is loaded as a fully
            // qualified class name.
            Class param = null;
            
            // Primitive data types are a little tricky.
            if(paramType.equals("boolean"))
            {
                param = boolean.class;
            }
            else if(paramType.equals("byte"))
            {
                param = byte.class;
            }            
            else if(paramType.equals("short"))
            {
                param = short.class;
            }
            else if(paramType.equals("int"))
            {
                param = int.class;
            }
            else if(paramType.equals("long"))
            {
                param = long.class;
            }
            else if(paramType.equals("float"))
            {
                param = float.class;
            }
            else if(paramType.equals("double"))
            {
                param = double.class;
            }
            else
            {
                param = Class.forName(paramType);
            }
            
            // getMethod finds only public methods, including inherited ones, whose single
            // parameter type matches exactly.
            final Method returninfo = thisClass.getMethod(methodName, param);

            return(returninfo);
        }
        catch(final Exception ex)
        {
            // Any lookup failure is rethrown with the full signature that was sought, e.g.
            // "a.B.setX(int)".
            throw(new LtException("Fatal Error - Failed to find the method " + myClassName + "." + methodName + "(" + paramType + ")", ex));
        }
    }


    /* --------------------------------------------------------------------------------------------------------------------
    '   Method : findGetterMethod
    '   Purpose: Gets the method for accessing the value in the class
    '   Input  : myClassName - The complete class name
    '--------------------------------------------------------------------------------------------------------------------*/
    protected static Method findGetterMethod(final String myClassName, final String methodName) throws Exception
    {
        try
        {
            final Class thisClass = Class.forName(myClassName);
            
            // An empty parameter array selects the no-argument overload.
            final Class[] param = new Class[0];

            final Method returninfo = thisClass.getMethod(methodName, param);

            return(returninfo);
        }
        catch(final Exception ex)
        {
            throw(new LtException("Fatal Error - Failed to find the method " + myClassName + "." + methodName + "()", ex));
        }
    }


    /* --------------------------------------------------------------------------------------------------------------------
    '   Method : getEnumFromString
    '   Purpose: Gets the fromString(String) method of the class
    '   Input  : myClassName - The complete class name
    '--------------------------------------------------------------------------------------------------------------------*/
    protected static Method getEnumFromString(final String myClassName) throws Exception
    {
        try {
            final Class thisClass = Class.forName(myClassName);
            
            final Class[] param = new Class[1];
            // myClassName is a String, so this is String.class and the lookup is for
            // fromString(String).
            param[0] = myClassName.getClass();

            final Method returninfo = thisClass.getMethod("fromString", param);

            return(returninfo);
        }
        catch(final Exception ex)
        {
            throw(new LtException("Fatal Error - Failed to find the method " + myClassName + ".fromString(String)", ex));
        }
    }


    /* --------------------------------------------------------------------------------------------------------------------
    '   Method : GetClassFactoryCreateMethod
    '   Purpose: Gets the method for creating a class via a factory
    '   Input  : myClassName - The complete class name
    '--------------------------------------------------------------------------------------------------------------------*/
    protected static Method getClassFactoryCreateMethod(final String myClassName, final String methodName) throws Exception
    {
        try
        {
            final Class thisClass = Class.forName(myClassName);
            
            final Class[] param = new Class[1];

            // The factory method must take exactly one XmlElement parameter.
            param[0] = Class.forName("com.daltenex.ltxmllib12.dom.XmlElement");

            final Method returninfo = thisClass.getMethod(methodName, param);

            return(returninfo);
        }
        catch(final Exception ex)
        {
            throw(new LtException("Fatal Error - Failed to find the method " + myClassName + "." + methodName + "(com.daltenex.ltxmllib12.dom.XmlElement)", ex));
        }
    }


    // Sets all the Attributes From the XML
    protected final void processAttributesFromXml(final XmlSerializationContext context, final AttributeInfo[] 
            elementInfo, final XmlElement node, final boolean failIfUnknownAttribute) 
        throws Exception
    {
        XmlAttribute item;
        
        // Parallel to the descriptor array: entry i records whether descriptor i accepted an
        // attribute, so validate can tell present from absent.
        final boolean[] arrAttrFound = new boolean[elementInfo.length];

        // Namespace declarations are skipped, and nil attributes are handled apart from the
        // descriptors.
        for(int index = 0; index < node.getAttributes().getLength(); index++)
        {
            item = node.getAttributes().getItem(index);

            // We ignore namespace attributes
            if(item.isNamespaceAttribute(context) == false)
            {
                boolean matchFound;

                if((item.isNilAttribute(context)) == false)
                {
                    // Match an attribute
                    matchFound = false;
                    // The first descriptor that accepts the attribute takes it; later descriptors
                    // are not offered the same attribute.
                    for(int i = 0; i < elementInfo.length; i++)
                    {
                        if(elementInfo[i].attributeFromXml(context, this, item) == true)
                        {
                            matchFound = true;
                            arrAttrFound[i] = true;
                            break;
                        }
                    }

                    // If we are supposed to fail when we cant identify an attribute, 
                    // and we didnt match one above. Then fail.
                    if(matchFound == false && failIfUnknownAttribute && 
                       !context.getIgnoreUnknownAttributes())
                    {
                        // An unmatched attribute is an error only when the class asks for it and
                        // the context does not ignore unknown attributes.
                        throw(new LtValidationException("Unexpected Attribute [" + item.getLocalName() + "] found."));
                    }
                }
                else
                {
                    // Check if we use the item
                    if((this instanceof INillable) == false)
                    {
                        // Its an error
                        throw(new LtValidationException("Invalid use of 'nil' attibute in non-nillable element [" + node.getLocalName() + "]"));
                    }

                    // Set the nil value
                    final boolean bNil;

                    // Matching ignores case: "TRUE" or "1" sets nil, "False" or "0" clears it, and
                    // any other value such as "yes" is rejected.
                    if(item.getValue().equalsIgnoreCase("true") || item.getValue().equalsIgnoreCase("1"))
                    {
                        bNil = true;
                    }
                    else if(item.getValue().equalsIgnoreCase("false") || item.getValue().equalsIgnoreCase("0"))
                    {
                        bNil = false;
                    }
                    else
                    {
                        throw(new LtValidationException("Unexpected Value [" + item.getValue() + "] for 'nil' Attribute found."));
                    }

                    // Add the nil value
                    ((INillable) this).setIsNil(bNil);
                }
            }
        }

        // Validate the attributes (since we know which are present)
        for(int i = 0; i < elementInfo.length; i++)
        {
            // Find out if we should have found an attribute
            elementInfo[i].validate(context, arrAttrFound[i]);
        }
    }


    /**
     * Reads a choice group: offers the current child to each descriptor until one accepts it, and
     * returns the first child left unread.
     */
    protected final XmlElement processElementChoiceFromXml(final XmlSerializationContext context, final XmlElement
            parentNode, XmlElement unreadChild, final XmlElementType elemType, final boolean suppressChoiceCheck)
        throws Exception
    {
        boolean matched = false;
        // The starting child is kept so a pseudo element can hand it back untouched when nothing
        // matched.
        final XmlElement param = unreadChild;

        do 
        {
            // The order doesnt matter here, as long as it can be handled by one of the call backs
            for(int index = 0; index < getClassElementInfo().length; index++)
            {
                // unreadChild is replaced by each descriptor's result whether or not it matched,
                // so the next descriptor sees the child the previous one left.
                final XmlReturn result = (getClassElementInfo()[index]).elementFromXml(context, this, 
                                                                   parentNode, unreadChild, getNamespace(), elemType);

                unreadChild = result.XmlChild;

                matched = result.Result;
                                                                   
                if(matched == true)
                {
                    // Only one descriptor may accept in a choice, so the search ends at the first
                    // match.
                    break;
                }
            }
            // Skip over if ignoring all unknown elements
            if(unreadChild != null)
            {
                // When ignoring unknown elements on a real element and no descriptor matched, this
                // child is skipped and the loop retries all descriptors on the next sibling until
                // a match or no child is left.
                if(context.getIgnoreUnknownElements() == true && 
                   matched == false && elemType == XmlElementType.Element)
                {
                    unreadChild = unreadChild.getNextSiblingElement();
                }
            }
        } while(context.getIgnoreUnknownElements() == true && 
                matched == false && unreadChild != null && elemType == XmlElementType.Element);

        // To error if we did not match
        matched = matched | suppressChoiceCheck;
        // suppressChoiceCheck counts as a match, so a suppressed choice skips both the rewind and
        // the missing-choice error below.
        if(matched == false)
        {
            // A pseudo element ignoring unknowns rewinds to its starting child so the parent can
            // offer that child to its other descriptors.
            if(elemType == XmlElementType.PseudoElement && context.getIgnoreUnknownElements())
            {
                unreadChild = param;
            }
            
            if(elemType == XmlElementType.Element)
            {
                // A missing choice is an error only when no descriptor is optional and the context
                // does not ignore missing choices.
                if((containsOptionalElements(getClassElementInfo())) == false &&
                   !context.getIgnoreMissingChoice())
                {
                    throw(new LtValidationException(
                    "No child elements within the element [" + parentNode.getLocalName() + 
                    "] were populated. The element represents a choice, so one and only one element " +
                    "should be populated. The element contained no sutable child elements"));
                }
            }
        }

        // Check if we allowed to have any unread elements
        if(elemType == XmlElementType.Element && unreadChild != null)
        {
            // Leftover children inside a real element are an error unless unknown elements are
            // ignored.
            if(!context.getIgnoreUnknownElements())
            {
                throw(new LtValidationException(
                "Failed read all the elements held within the element [" + parentNode.getLocalName() + 
                "]. The unexpected element [" + unreadChild.getLocalName() + "] remains un processed"));
            }
        }
        return(unreadChild);
    }


    /**
     * Reads an all group, where children may come in any order but each descriptor matches at most
     * once.
     */
    protected final XmlElement processElementAllFromXml(final XmlSerializationContext context, final XmlElement parentNode, 
        XmlElement xn, final XmlElementType elemType) throws Exception
    {
        final XmlElement param = xn;
        // Once a descriptor has matched it is no longer offered children.
        final boolean[] arrMatched = new boolean[getClassElementInfo().length];
        XmlElement lastXn = null;

        // Loop while the items keep consuming elements
        while(xn != null && lastXn != xn)
        {
            lastXn = xn;
            
            for(int index = 0; index <= getClassElementInfo().length - 1; index++)
            {
                // The order doesnt matter here, as long as it can be handled by one of the call backs
                if(arrMatched[index] == false)
                {
                    final XmlReturn result = getClassElementInfo()[index].elementFromXml(context, this, 
                         parentNode, xn, getNamespace(), elemType);

                    arrMatched[index] = result.Result;

                    xn = result.XmlChild;
                }
            }
        }

        boolean valid = false;

        // Validate all the items
        for(int index = 0; index < getClassElementInfo().length; index++)
        {
            // Every descriptor in an all group is cast to ElementInfoAll, so any other descriptor
            // type fails here with a ClassCastException.
            final ElementInfoAll elem = (ElementInfoAll)getClassElementInfo()[index];
            // validate receives whether this descriptor matched and whether the owner is a real
            // element; a false result makes the method return the starting child as though nothing
            // was read.
            valid = (elem.validate(context, this, arrMatched[index], elemType == XmlElementType.Element));

            if(valid == false)
            {
                // Return the original position
                return(param);
            }
        }

        // Check if we allowed to have any unread elements
        if(elemType == XmlElementType.Element && xn != null)
        {
            // Leftover children inside a real element are an error unless unknown elements are
            // ignored.
            if(!context.getIgnoreUnknownElements())
            {
                throw(new LtValidationException(
                "Failed read all the elements held within the element [" + parentNode.getLocalName() + 
                "]. The unexpected element [" + xn.getLocalName() + "] remains un processed"));
            }
        }
        return(xn);
    }


    /**
     * Reads a sequence: descriptors are tried in array order, and each keeps taking children until
     * it declines.
     */
    protected final XmlElement processElementSeqFromXml(final XmlSerializationContext context,
        final XmlElement parentNode, XmlElement xn, final XmlElementType elemType) throws Exception
    {
        // The descriptor index that the next outer pass starts from; it only changes after a child
        // has been consumed.
        int iterCycleStart = 0;
        final XmlElement param = xn;
        // The position after the last consumed child, used to detect whether a descriptor moved
        // forward.
        XmlElement lastXn = xn;
        final ElementInfo[] elems = getClassElementInfo();
        final int endLoop = getClassElementInfo().length;

        do
        {
            // The first pass starts at descriptor 0; later passes start where the last consumption
            // happened, so descriptors before it are never revisited.
            for(int index = iterCycleStart; index < endLoop; index++)
            {
                final ElementInfo elem = elems[index];

                do {

                    // Do a read - But check if we know how to handle it
                    final XmlReturn result = elem.elementFromXml(context, this,
                                                  parentNode, xn, getNamespace(), elemType);

                    xn = result.XmlChild;

                    // An accepting descriptor ends the inner loop and the next descriptor takes
                    // over from the returned child.
                    if(result.Result == true)
                    {
                        break; // While
                    }

                    // On a rejection with unknown elements not ignored, or with no child left, the
                    // whole sequence returns its starting child, as if none were read.
                    if(context.getIgnoreUnknownElements() == false || xn == null)
                    {
                        return(param);
                    }

                    // Skip the unknown element
                    xn = xn.getNextSiblingElement();
                } while(true);

                // Remember where an element was last consumed, the next pass starts from there
                if(lastXn != xn)
                {
                    lastXn = xn;
                    // Example: with descriptors [A, B, C], if B consumed the last child before an
                    // unknown X, index 1 is stored and the pass after X is skipped resumes at B.
                    iterCycleStart = index;
                }
            }

            // Finished Iterating collection - Only elements are checked for remaining children
            if(elemType != XmlElementType.Element || xn == null)
            {
                // A pseudo element returns its leftover so the parent keeps reading from there; a
                // real element returns here only once all its children are consumed.
                return(xn);
            }

            // Leftover children inside a real element are an error unless unknown elements are
            // ignored; otherwise the outer loop skips that child and makes another pass.
            if(!context.getIgnoreUnknownElements())
            {
                throw(new LtValidationException(
                "Failed read all the elements held within the element [" + parentNode.getLocalName() + 
                "]. The unexpected element [" + xn.getLocalName() + "] remains un processed"));
            }
        } while((xn = xn.getNextSiblingElement()) != null);

        // Reached when skipping leftovers runs out of siblings, so the result is null.
        return(xn);
    }


    /**
     * The class's own attribute descriptors are written first, then each element descriptor writes
     * whatever attributes its pseudo child carries, in array order.
     */
    protected final void processAttributesToXml(final XmlSerializationContext context,
                                                     final ElementInfo[] beforeChildAttr, 
                                                     final AttributeInfo[] afterChildAttr, 
                                                     final XmlTextWriter writer)
        throws Exception
    {
        // Write the attributes of this class
        for(int i = 0; i <= afterChildAttr.length - 1; i++)
        {
            afterChildAttr[i].attributeToXml(context, this, writer);
        }

        // Write the attributes held by pseudo child elements
        for(int i = 0; i <= beforeChildAttr.length - 1; i++)
        {
            beforeChildAttr[i].pseudoChildAttributeToXml(context, this, writer);
        }
    }


    /**
     * Writes a choice group by asking each descriptor in turn to write itself until one reports it
     * did.
     */
    protected final void processElementChoiceToXml(final XmlSerializationContext context,
                                                        final ElementInfo[] xmlElement, 
                                                        final XmlTextWriter writer, 
                                                        final boolean suppressChoiceCheck)
        throws Exception
    {
        boolean itemWritten = false;

        for(int i = 0; i <= xmlElement.length - 1; i++)
        {
            // The order doesnt matter here, as long as only one of these is invoked
            // If this is a choice, then provided we write ONE item Its Satisfied
            itemWritten = xmlElement[i].elementToXml(context, this, writer);

            // Descriptors after the first one that writes are never asked, even if they also hold
            // values.
            if(itemWritten == true)
            {
                break;
            }
        }

        // None of the items have been written, but choice NEEDS atleast one
        if(itemWritten == false && (containsOptionalElements(xmlElement)) == false && 
           suppressChoiceCheck == false)
        {
            // Writing nothing is an error only when no descriptor is optional, the check is not
            // suppressed and the context does not ignore missing choices.
            if(!context.getIgnoreMissingChoice())
            {
                throw(new LtValidationException(
                    "This element is a choice, and as such must have at one (and only one) " +
                    "valid item, currently there are none set"));
            }
        }
    }


    /**
     * All groups write every descriptor in array order, exactly as a sequence does; the order
     * freedom applies only when reading.
     */
    protected final void processElementAllToXml(final XmlSerializationContext context,
                                                     final ElementInfo[] xmlElement, 
                                                     final XmlTextWriter writer)
        throws Exception
    {
        for(int i = 0; i <= xmlElement.length - 1; i++)
        {
            xmlElement[i].elementToXml(context, this, writer);
        }
    }


    /**
     * Each descriptor decides for itself whether it writes anything, such as skipping an unset
     * optional value.
     */
    protected final void processElementSeqToXml(final XmlSerializationContext context,
                                                     final ElementInfo[] xmlElement, 
                                                     final XmlTextWriter writer)
        throws Exception
    {
        for(int i = 0; i <= xmlElement.length - 1; i++)
        {
            xmlElement[i].elementToXml(context, this, writer);
        }
    }

    // True if any of the items is optional, or is a collection allowing zero occurrences
    private final boolean containsOptionalElements(final ElementInfo[] xmlElement)
        throws LtException, InvocationTargetException, IllegalAccessException
    {
        // Descriptor classes are matched by exact class equality, so a subclass of any listed type
        // does not count.
        try
        {
            for(int i = 0; i <= xmlElement.length - 1; i++)
            {
                // A collection descriptor counts as optional only when the collection it reads
                // allows zero items; e.g. one with minOccurs 1 does not, and the scan carries on
                // with the later descriptors.
                if(xmlElement[i].getClass().equals(Class.forName("com.daltenex.ltxmllib12.data.ElementInfoChoicePrimCol")) ||
                   xmlElement[i].getClass().equals(Class.forName("com.daltenex.ltxmllib12.data.ElementInfoChoiceClsCol")) ||
                   xmlElement[i].getClass().equals(Class.forName("com.daltenex.ltxmllib12.data.ElementInfoChoiceAbsClsCol")) ||
                   xmlElement[i].getClass().equals(Class.forName("com.daltenex.ltxmllib12.data.ElementInfoChoiceEnumCol")) ||
                   xmlElement[i].getClass().equals(Class.forName("com.daltenex.ltxmllib12.data.ElementInfoChoiceUntpdCol")))
                {
                    
                    // The descriptor's getter is invoked on this object with no arguments to reach
                    // the live collection.
                    XmlCollectionBase elemCol = (XmlCollectionBase) xmlElement[i].PropInfoGet.invoke(this, null);

                    if(elemCol.getMinOccurs() == 0)
                    {
                        return(true);
                    }
                }
                else if(xmlElement[i].getClass().equals(Class.forName("com.daltenex.ltxmllib12.data.ElementInfoChoicePrimOpt")) ||
                        xmlElement[i].getClass().equals(Class.forName("com.daltenex.ltxmllib12.data.ElementInfoChoiceClsOpt")) ||
                        xmlElement[i].getClass().equals(Class.forName("com.daltenex.ltxmllib12.data.ElementInfoChoiceAbsClsOpt")) ||
                        xmlElement[i].getClass().equals(Class.forName("com.daltenex.ltxmllib12.data.ElementInfoChoiceEnumOpt")) ||
                        xmlElement[i].getClass().equals(Class.forName("com.daltenex.ltxmllib12.data.ElementInfoChoiceUntpdOpt")))
                {
                    // The optional descriptor types always count, whatever their current value.
                    return(true);
                }
            }
        }
        catch(final ClassNotFoundException ex)
        {
            // Thrown only when one of the listed descriptor class names cannot be loaded.
            throw(new LtException("Coding error in doesElementContainOptionalElements, report to Liquid Technologies support", ex));
        }

        // Also the result for an empty descriptor array.
        return(false);
    }

}
