package com.daltenex.ltxmllib12;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Formatting that can be used when writing an XML Document.
 */
public final class Formatting implements Serializable
{
    private static final long serialVersionUID = -1317893152500508006L;

    /**
     * The name of the formatting.
     */
    private final String name;

    /**
     * No indentation.
     */
    public static Formatting None = new Formatting("None");

    /**
     * Indented formatting.
     */
    public static Formatting Indented = new Formatting("Indented");

    /**
     * Construct a formatting with the specified name.
     * @param name The name of the formatting to construct.
     */
    private Formatting(final String name)
    {
        this.name = name;
    }

    /**
     * Return the name of the formatting.
     * @return The name of the formatting.
     */
    public final String toString()
    {
        return name;
    }

    // This method will be call as the final act of object de-serialisation
    private Object readResolve() throws ObjectStreamException
    {
        if (name.compareTo("None") == 0) return None;
        else if (name.compareTo("Indented") == 0) return Indented;
        else return null;
    }
}
