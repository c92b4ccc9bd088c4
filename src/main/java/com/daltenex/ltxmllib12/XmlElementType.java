/*
 * Defines two shared values telling whether a class writes its own start and end tags or only adds
 * content to its parent's element. Deserialization resolves back to these shared instances.
 */
package com.daltenex.ltxmllib12;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class XmlElementType implements Serializable
{
    private static final long serialVersionUID = 6355915109741522754L;

    private static int nextOrdinal = 0;

    /**
     * Element gets 0 and PseudoElement gets 1, in declaration order; readResolve relies on this
     * numbering.
     */
    private final int ordinal = nextOrdinal++;

    public static XmlElementType Element = new XmlElementType();
    public static XmlElementType PseudoElement = new XmlElementType();

    private Object readResolve() throws ObjectStreamException
    {
        switch (ordinal)
        {
            case 0: return Element;
            case 1: return PseudoElement;
        }
        return this;
    }
}
