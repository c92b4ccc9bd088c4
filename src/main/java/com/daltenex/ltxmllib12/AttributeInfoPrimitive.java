package com.daltenex.ltxmllib12;

import com.daltenex.ltxmllib12.dom.XmlAttribute;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtValidationException;

import java.lang.reflect.Method;

/**
 * Attribute info for a value of a primitive schema type. The text is converted with Conversions
 * under the whitespace rule on read; on write the value is checked against the restrictions and
 * formatted for its type.
 */
public class AttributeInfoPrimitive extends AttributeInfo
{
    //! Reflection information for the method reporting whether the optional value is set
    public Method PropInfoIsValid;

    protected ConversionType _dataType;
    protected String _formatOverride;
    protected WhitespaceRule _wsRule;
    protected PrimitiveRestrictions _primValues;
    protected Object _referencedObject;

    /**
     * A required attribute: it is always written, and reading fails when it is absent.
     */
    public AttributeInfoPrimitive(String attributeName, String attributeNamespace, Method propInfoGet, Method propInfoSet,
            ConversionType dataType, String formatOverride, WhitespaceRule wsRule, PrimitiveRestrictions primValues, Object referencedObject)
    {
        super(attributeName, attributeNamespace, propInfoGet, propInfoSet, false, null);
        init(null, dataType, formatOverride, wsRule, primValues, referencedObject);
    }

    /**
     * An optional attribute: written only while propInfoIsValid reports it set.
     */
    public AttributeInfoPrimitive(String attributeName, String attributeNamespace, Method propInfoGet, Method propInfoSet, Method propInfoIsValid,
            ConversionType dataType, String formatOverride, WhitespaceRule wsRule, PrimitiveRestrictions primValues, Object referencedObject)
    {
        super(attributeName, attributeNamespace, propInfoGet, propInfoSet, true, null);
        init(propInfoIsValid, dataType, formatOverride, wsRule, primValues, referencedObject);
    }

    private void init(Method propInfoIsValid, ConversionType dataType, String formatOverride, WhitespaceRule wsRule,
            PrimitiveRestrictions primValues, Object referencedObject)
    {
        PropInfoIsValid = propInfoIsValid;
        _dataType = dataType;
        _formatOverride = formatOverride;
        _wsRule = wsRule;
        _primValues = primValues;
        _referencedObject = referencedObject;
    }

    /**
     * Checks a value against the attribute's restrictions; the generated setters call it before
     * storing a value.
     */
    public void checkRestriction(Object value) throws LtException
    {
        PrimitiveValidator.validateValue(_attributeName, value, _dataType, _primValues);
    }

    protected void attributeToXml(XmlSerializationContext context, XmlObjectBase xObject, XmlTextWriter xtw) throws Exception
    {
        // if it is optional and it is not set then do not serialize
        if (_optional && PropInfoIsValid != null && !((Boolean)PropInfoIsValid.invoke(xObject, null)))
            return;

        Object val = _propInfoGet.invoke(xObject, null);
        if (val == null)
        {
            if (_optional)
                return;
            throw new LtValidationException("The Attribute [" + _attributeName + "] is mandatory and has no value");
        }

        // A value that breaks the restrictions is refused before anything is written.
        checkRestriction(val);
        xtw.writeAttributeString(_attributeName, _attributeNamespace, Conversions.toString(_dataType, val, _formatOverride));
    }

    protected boolean attributeFromXml(XmlSerializationContext context, XmlObjectBase xObject, XmlAttribute theAttributeNode) throws Exception
    {
        if (!isThisAttribute(context, theAttributeNode))
            return false;

        // The setter checks the restrictions, as it does for values set by the user.
        Object val = Conversions.fromString(_dataType, theAttributeNode.getValue(), _wsRule);
        _propInfoSet.invoke(xObject, new Object[] { val });
        return true;
    }

    protected void validate(XmlSerializationContext context, boolean found) throws Exception
    {
        // A required attribute that was not met while reading fails validation here.
        if (!_optional && !found)
            throw new LtValidationException("Failed to find the required Attribute [" + _attributeName + "]");
    }
}
