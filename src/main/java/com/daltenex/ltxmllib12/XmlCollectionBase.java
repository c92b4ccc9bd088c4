package com.daltenex.ltxmllib12;

import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidParamException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;
import com.daltenex.ltxmllib12.exceptions.LtValidationException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Base for generated collections of one element type; holds the items, the listeners notified on
 * change, and the allowed occurrence range.
 */
public abstract class XmlCollectionBase extends XmlObjectBase
{
    /**
     * Fixed so serialized forms stay compatible while the class shape is unchanged.
     */
    private static final long serialVersionUID = 586707790863741521L;
    
    //---------------------------------------------------------------------------------------------------------------------
    // Data
    //---------------------------------------------------------------------------------------------------------------------
    
    // The collection being managed
    protected ArrayList _coll = new ArrayList();
    
    // A collection of the event sinks interested in changes to the collection
    protected ArrayList _eventSinks = new ArrayList();
    
    // The minimum number of occurrences of the type in the collection allowed
    protected int _minOccurs = 0;
    
    // The maximum number of occurrences of the type in the collection allowed
    protected int _maxOccurs = -1;

    //---------------------------------------------------------------------------------------------------------------------
    // Construction
    //---------------------------------------------------------------------------------------------------------------------

    protected XmlCollectionBase()
    {
    }
    
    /* --------------------------------------------------------------------------------------------------------------------
    '   Method : XmlCollectionBase
    '   Purpose: Constructs the collection
    '   Input  :
    '       elementName - The name of the element, that the collection represents
    '       minOccurs - The minimum number of allow occurrences
    '       maxOccurs - The maximum number of allow occurrences
    '   Remarks: -1 for maxOccurs means unbounded
    '--------------------------------------------------------------------------------------------------------------------*/
    protected XmlCollectionBase(final String elementName, final int minOccurs, final int maxOccurs)
    {
        // The element name is shared by every item written from this collection.
        setElementName(elementName);
        _minOccurs = minOccurs;
        // -1 means unbounded; validateCount and isValidCount both test for it explicitly.
        _maxOccurs = maxOccurs;
    }

    /**
     * The clone is always empty: it gets fresh item and listener lists rather than sharing the
     * originals, so changes to one never reach the other.
     */
    public Object clone()
        throws CloneNotSupportedException
    {
        try
        {
            // super.clone copies the name and the occurrence limits; the two list fields are
            // replaced below.
            final XmlCollectionBase newColl = (XmlCollectionBase)super.clone();
            
           // Without this the clone would share the same list object as the source.
           newColl._coll = new ArrayList();
           newColl._eventSinks = new ArrayList();
    
           return newColl;
        }
        catch(final CloneNotSupportedException ex)
        {
            ex.printStackTrace();

            // Cloning is expected always to work here, so a failure is treated as an internal
            // fault rather than passed on.
            throw(new InternalError());
        }
    }
    
    //---------------------------------------------------------------------------------------------------------------------
    // Public Methods
    //---------------------------------------------------------------------------------------------------------------------
    
    /* --------------------------------------------------------------------------------------------------------------------
    '   Method : count
    '   Purpose: Determines the total number of items currently in the collection
    '--------------------------------------------------------------------------------------------------------------------*/
    public int count()
    {
        return(_coll.size());
    }

    /* --------------------------------------------------------------------------------------------------------------------
    '   Method : Clear
    '   Purpose: Removes all the items in the collection at once
    '--------------------------------------------------------------------------------------------------------------------*/
    public void clear()
    {
        LtException firstError = null;
        // Removing one item at a time means listeners are notified once per item, not once for
        // the whole clear.
        while(count() > 0)
        {
            try
            {
                // Index 0 is always valid while count() is above zero, so only a listener can throw.
                remove(0);
            }
            catch(final LtException ex)
            {
                if(firstError == null)
                {
                    firstError = ex;
                }
            }
        }
        // An exception from a listener does not stop the clear; the first one is reported once
        // every item has gone.
        if(firstError != null)
        {
            throw(new IllegalStateException("A listener failed while clearing the collection", firstError));
        }
        return;
    }

    public Object get(final int index)
    {
        // No range check here; a bad index throws the list's own IndexOutOfBoundsException, unlike
        // remove.
        return(_coll.get(index));
    }

    /* --------------------------------------------------------------------------------------------------------------------
    '   Method : Remove
    '   Purpose: Removes a single item from the collection, at the specified index
    '--------------------------------------------------------------------------------------------------------------------*/
    public void remove(final int index)
        throws LtInvalidParamException, LtInvalidStateException
    {
        // Valid indexes run from 0 to count()-1; on an empty collection every index is rejected.
        if(index > count() - 1 || index < 0)
        {
            // The message gives count() as the upper bound, which is one past the last valid
            // index.
            throw(new LtInvalidParamException("index " + index + "is out of range, use 0 - " + count()));
        }
        
        _coll.remove(index);
        
        // Listeners run only after the item has gone, so they see the new count.
        fireOnCollectionChange();
        
        return;
    }

    
    /* --------------------------------------------------------------------------------------------------------------------
    '   Method : ValidateCount
    '   Purpose: Validates that the number of items currently in the collection satisfies the min max requirements from the XML Schema
    '--------------------------------------------------------------------------------------------------------------------*/
    public void validateCount(final XmlSerializationContext context) throws LtValidationException
    {
        // When the context asks to ignore counts, no check runs at all.
        if(context.getIgnoreInvalidCollectionCounts() == false)
        {
            // With maxOccurs -1 there is no upper limit; for example maxOccurs 3 with 4 items
            // fails here.
            if(count() > _maxOccurs && _maxOccurs != -1)
            {
                throw(new LtValidationException("The Maximum number of [" + getElementName() + "] elements allowed in this collection is " +
                              _maxOccurs));
            }
                    
            // Checked after the maximum, so when both are broken only the maximum is reported.
            if(count() < _minOccurs)
            {
                throw(new LtValidationException("The Minimum number of [" + getElementName() + "] elements allowed in this collection is " +
                              _minOccurs));
            }            
        }
    }

    /* --------------------------------------------------------------------------------------------------------------------
    '   Method : IsValidCount
    '   Purpose: Validates that the number of items currently in the collection satisfies the min max requirements from the XML Schema
    '--------------------------------------------------------------------------------------------------------------------*/
    public boolean isValidCount(final XmlSerializationContext context)
    {
        // Same rules as validateCount, but returns false instead of throwing.
        if(context.getIgnoreInvalidCollectionCounts() == false)
        {
            if(count() > _maxOccurs && _maxOccurs != -1)
            {
                return(false);
            }

            if(count() < _minOccurs)
            {
                return(false);
            }
        }

        return(true);
    }

    public final Iterator getIterator()
    {
        // This iterates the live list; removing through remove() during iteration would break it.
        return(_coll.iterator());
    }
    
    //---------------------------------------------------------------------------------------------------------------------
    // Public Properties
    //---------------------------------------------------------------------------------------------------------------------

    // returns this collection as its base object
    public XmlObjectBase getBase()
    {
        return(this);
    }

    //---------------------------------------------------------------------------------------------------------------------
    // Protected Methods - Overrides and overloads of the XmlObjectBase functions
    //---------------------------------------------------------------------------------------------------------------------
    
    /* --------------------------------------------------------------------------------------------------------------------
    '   Method : attributesToXml
    '   Purpose: Converts any attributes in the items within the collection (if any) to XML
    '--------------------------------------------------------------------------------------------------------------------*/
    protected void attributesToXml(final XmlTextWriter writer, final XmlSerializationContext context) throws LtException, IOException 
    {
        // Each item writes its own attributes onto the element currently open in the writer.
        final Iterator iterItems = _coll.iterator();
        while(iterItems.hasNext() == true)
        {
            super.attributesToXml((XmlObjectBase)iterItems.next(), writer, context);
        }
    }


    //---------------------------------------------------------------------------------------------------------------------
    // Protected Methods - To support the call back process
    //---------------------------------------------------------------------------------------------------------------------

    /* --------------------------------------------------------------------------------------------------------------------
    '   Method : FireOnCollectionChange
    '   Purpose: Fires the event to notify that the collection has changed
    '--------------------------------------------------------------------------------------------------------------------*/
    protected void fireOnCollectionChange() throws LtInvalidStateException
    {
        // Listeners are called in the order they were added; an exception from one stops the rest.
        final Iterator i = _eventSinks.iterator();
        while(i.hasNext() == true)
        {
            // call the method
            notifyCollectionEvent((XmlObjectBase) i.next(), this);
        }
    }
    
    //---------------------------------------------------------------------------------------------------------------------
    // Accessor Methods
    //---------------------------------------------------------------------------------------------------------------------

    // minOccurs accessor method
    public int getMinOccurs()
    {
        return(_minOccurs);
    }


    // maxOccurs accessor method
    public int getMaxOccurs()
    {
        return(_maxOccurs);
    }

    
    public void addEventListener(final XmlObjectBase ic)
    {
        // The same listener can be added twice and would then be notified twice.
        _eventSinks.add(ic);
    }
    
    public void removeEventListener(final XmlObjectBase ic)
    {
        // Removes only the first matching registration.
        _eventSinks.remove(ic);
    }
}
