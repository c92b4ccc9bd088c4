package com.daltenex.ltxmllib12.data;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.XmlSerializationContext;
import com.daltenex.ltxmllib12.XmlTextWriter;
import com.daltenex.ltxmllib12.dom.XmlAttribute;
import com.daltenex.ltxmllib12.exceptions.LtValidationException;

import java.lang.reflect.Method;

/**
 * Attribute info for an enumeration value. The text is parsed through a static fromString method
 * and written out with toString.
 */
public class AttributeInfoEnum  extends AttributeInfo
{
	//! A reference to the static method which converts a string into the enumeration value
	public Method FromStringMethodInfo;
	
	//! Reflection information for the method reporting whether the optional value is set
	public Method PropInfoIsValid;

	//! ctor
	/*!
	\param attributeName The attribute name
	\param attributeNamespace The attribute namespace
	\param propInfoGet Reflection information for the property in the user class
	\param propInfoSet Reflection information for the property in the user class
	\param fromStringMethodInfo Method This is used to convert a string to an enumeration
	*/
	public AttributeInfoEnum(String attributeName, String attributeNamespace, Method propInfoGet, Method propInfoSet, Method fromStringMethodInfo, String defaultValue)
	{
		// This constructor marks the attribute required, so validate throws when it is absent and
		// PropInfoIsValid is never consulted.
		super(attributeName, attributeNamespace, propInfoGet, propInfoSet, false, defaultValue);
		FromStringMethodInfo = fromStringMethodInfo;
		PropInfoIsValid = null;
	}

	//! ctor
	/*!
	\param attributeName The attribute name
	\param attributeNamespace The attribute namespace
	\param propInfoGet Reflection information for the property in the user class
	\param propInfoSet Reflection information for the property in the user class
	\param propInfoIsValid Reflection information for the property in the user class
	\param fromStringMethodInfo Method This is used to convert a string to an enumeration
	*/
	public AttributeInfoEnum(String attributeName, String attributeNamespace, Method propInfoGet, Method propInfoSet, Method propInfoIsValid, Method fromStringMethodInfo, String defaultValue)
	{
		// This constructor marks the attribute optional, and PropInfoIsValid then decides whether
		// it is written.
		super(attributeName, attributeNamespace, propInfoGet, propInfoSet, true, defaultValue);
		  FromStringMethodInfo = fromStringMethodInfo;
		  PropInfoIsValid = propInfoIsValid;
	}

	protected void attributeToXml(XmlSerializationContext context, XmlObjectBase xObject, XmlTextWriter xtw) throws Exception
	{
		// if it is optional and it is not valid then do not serialize
		boolean b;
		if (_optional)
		{
			b = (Boolean)PropInfoIsValid.invoke(xObject, null);
			if(!b)
			  return;
		}
		
      // toString on the enum value gives the XML text, so it must match what FromStringMethodInfo
      // accepts.
      Object enumVal = _propInfoGet.invoke(xObject, null);
      String s = enumVal.toString();
      // The default value is skipped only when the attribute is optional, has a default, and the
      // context asks to suppress default output.
      if(_optional && _defaultValue != null)
      {
    	  if(context.getNoOptionalAttributeDefaultOutput())
    	  {
    	    if(s.equals(_defaultValue))
    	      return;
    	  }
      }
      xtw.writeAttributeString(_attributeName, _attributeNamespace, s);
	}

	protected boolean attributeFromXml(XmlSerializationContext context, XmlObjectBase xObject, XmlAttribute theAttributeNode) throws Exception
  {
    if ((isThisAttribute(context, theAttributeNode)))
    {
      Object[] args = new Object[1];
      args[0] = theAttributeNode.getValue();
      // The static converter is invoked with a null target; an invalid value surfaces as its
      // exception.
      Object val = FromStringMethodInfo.invoke(null, args);
      Object[] argsSet = new Object[1];
      argsSet[0] = val;
      _propInfoSet.invoke(xObject, argsSet);
      return true;
    }

    return false;
  }

  protected void validate(XmlSerializationContext context, boolean found) throws Exception
  {
    // A required attribute that was not met while reading fails validation here.
    if (!_optional)
    {
      if (!found)
      {
        throw new LtValidationException("Failed to find the required Attribute [" + _attributeName + "]");
      }
    }
  }
}
