package com.daltenex.ltxmllib12;

import java.io.Serializable;

/**
 * Identity constants for the group kinds; callers compare them with ==, so no other instances
 * should be made.
 */
public class XmlElementGroupType implements Serializable
{
    private static final long serialVersionUID = -1360092427737203835L;

    public static XmlElementGroupType Sequence = new XmlElementGroupType();
    public static XmlElementGroupType Choice = new XmlElementGroupType();
    public static XmlElementGroupType All = new XmlElementGroupType();
}
