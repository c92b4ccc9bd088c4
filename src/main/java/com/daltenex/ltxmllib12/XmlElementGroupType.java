/*
 * Defines three shared values for how a class's child elements are grouped: sequence, choice or
 * all. Deserialization maps the stored ordinal back to the matching shared instance, so
 * comparisons with == keep working.
 */
package com.daltenex.ltxmllib12;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class XmlElementGroupType implements Serializable
{
    private static final long serialVersionUID = -1360092427737203835L;

    private static int nextOrdinal = 0;

    /**
     * Each instance takes the next counter value when created, so the three fields below get 0, 1
     * and 2 in declaration order.
     */
    private final int ordinal = nextOrdinal++;

    public static XmlElementGroupType Sequence = new XmlElementGroupType();
    public static XmlElementGroupType Choice = new XmlElementGroupType();
    public static XmlElementGroupType All = new XmlElementGroupType();

    private Object readResolve() throws ObjectStreamException
    {
        switch (ordinal)
        {
            case 0: return Sequence;
            case 1: return Choice;
            case 2: return All;
        }
        return this;
    }
}
