package com.daltenex.ltxmllib12;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Fixed set of instances; readResolve keeps them unique across deserialisation.
 */
public class Encoding implements Serializable
{
    private static final long serialVersionUID = 5325675284889443776L;
    /**
     * The name of the encoding.
     */
    private final String name;

    public static Encoding NONE = new Encoding("");
    public static Encoding UTF8 = new Encoding("UTF-8");
    public static Encoding UTF16 = new Encoding("UTF-16");

    /**
     * Constructs an encoding with the specified name.
     * @param name The name of the encoding to construct.
     */
    private Encoding(final String name)
    {
        this.name = name;
    }

    /**
     * The name of the encoding.
     * @return The name of the encoding.
     */
    public String toString()
    {
        return name;
    }
    // This method will be call as the final act of object de-serialisation
    private Object readResolve() throws ObjectStreamException
    {
        // Any unknown name resolves to NONE.
        if (name.compareTo("UTF-8") == 0) return UTF8;
        else if (name.compareTo("UTF-16") == 0) return UTF16;
        else return NONE;
    }
}
