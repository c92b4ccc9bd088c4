/*
 * Models the xmldsig Transform element, which has no children and a single string attribute,
 * Algorithm. Construction sets the element name and calls init, which sets the algorithm to an
 * empty string and builds the static metadata. setAlgorithm collapses whitespace and checks the
 * result against the first attribute entry before storing it, so the attribute table must be built
 * before the setter is called. clone copies the algorithm string after giving the copy fresh
 * defaults.
 */
package TelraNia.ds;

import TelraNia.EnvioDTE_v10Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.AttributeInfoPrimitive;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.ParentElementInfo;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

public class Transform extends com.daltenex.ltxmllib12.XmlGeneratedClass
{

	/**
	 * The value is stored already whitespace-collapsed whenever it comes through setAlgorithm.
	 */
	protected String _algorithm; // Attribute



	/** 
	 * default constructor
	 * */
	public Transform()
	{
		this.setElementName("Transform");
		init();
	}

	/**
	 *  constructor
	 * @param elementName
	 */
	public Transform(String elementName)
	{
		this.setElementName(elementName);
		init();
	}
	
	/**
	 * this functions sets up the object to its default state
	 */
	protected void init()
	{
		try
		{
			Registration.iRegistrationIndicator = 0;

			// The default is assigned directly rather than through setAlgorithm, so it skips the
			// restriction check.
			_algorithm = ""; 

			// Initialize the info data for this class
			getClassAttributeInfo();
			getClassElementInfo();
		}
		catch (LtException ex)
		{
			ex.printStackTrace();
			throw new InternalError();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			throw new InternalError();
		}
	}
	
	
	/**
	 * Overriden clone function
	 * @return xmlObjectBase
	 */
    public Object clone() throws CloneNotSupportedException
    {      		
        try
        {
        	// get the object via a default clone
        	Transform newObject = (Transform) super.clone();
        	
        	// give the copy its own default members before copying ours
        	newObject.init();

			// Sharing the reference is enough because Java strings are immutable.
			newObject._algorithm = _algorithm;

        	
            return newObject;
        }
        catch (CloneNotSupportedException ex)
        {
        	ex.printStackTrace();
			throw new InternalError();
        }
    }


	
	/** 
	 * getTargetNamespace
	 * @return string 
	 */
	public String getTargetNamespace() { return "http://www.w3.org/2000/09/xmldsig#";}




	public String getAlgorithm() throws LtException { return _algorithm;}

	/** 
	 * set class member Algorithm
	 * @param new value String
	 */
	public void setAlgorithm(String value) throws LtException
	{

		// Whitespace is collapsed before validation, so the check and the stored value see the
		// same text. For example, "  a\n  b " becomes "a b" under the XML Schema collapse rule.
		String	tempValue = com.daltenex.ltxmllib12.WhitespaceUtils.collapse(value);

		((AttributeInfoPrimitive)_attributeInfo[0]).checkRestriction(tempValue);

		// Only the collapsed text is stored, never the raw input, and it is reached only after
		// checkRestriction returns without throwing.
		_algorithm = tempValue;

		

		
	}


	/**
	 * getNamespace 
	 * @return string
	 */
	public String getNamespace() { return "http://www.w3.org/2000/09/xmldsig#";}

	/**
	 * getBase = returns this object as a xmlObjectBase
	 * for internal usage
	 */
	public XmlObjectBase getBase() { return this;}



	protected void onEvent(XmlObjectBase msgSource, int msgType, Object data) throws LtInvalidStateException
	{
	}


	private static ParentElementInfo _parentElementInfo = null;
	private static volatile ElementInfo[] _elementInfo = null;
	private static AttributeInfo[] _attributeInfo = null;
	
	
	protected ParentElementInfo getClassInfo() throws Exception
	{
		if (_parentElementInfo == null)
		{
			_parentElementInfo = 
				new ParentElementInfo
				(
					  com.daltenex.ltxmllib12.XmlElementGroupType.Sequence
					, com.daltenex.ltxmllib12.XmlElementType.Element
					, "Transform"
					, "http://www.w3.org/2000/09/xmldsig#"
					, true
					, false
					, null
					, null
					, com.daltenex.ltxmllib12.ConversionType.type_None
					, null
					, false
				);
		}
		return _parentElementInfo;
	}


	protected ElementInfo[] getClassElementInfo() throws Exception
	{
		if (_elementInfo == null)
		{
			_elementInfo = new ElementInfo[]
			{
			};
		}
		return _elementInfo;
	}
	
	
	
	protected AttributeInfo[] getClassAttributeInfo() throws Exception
	{
		if (_attributeInfo == null)
		{
			// The single entry makes _attributeInfo[0] the Algorithm attribute that setAlgorithm
			// uses. Its conversion type is string, and it declares the collapse whitespace rule
			// that the setter applies.
			_attributeInfo = new AttributeInfo[]
			{
				
				    new AttributeInfoPrimitive
				    (
					"Algorithm"
				    , ""
					, findGetterMethod ("TelraNia.ds.Transform", "getAlgorithm")
					, findSetterMethod ("TelraNia.ds.Transform", "setAlgorithm", "java.lang.String")
					, com.daltenex.ltxmllib12.ConversionType.type_String
					, null
					, com.daltenex.ltxmllib12.WhitespaceRule.Collapse
					, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1","-1", "","","","", "-1")
					, null
					)
			};
		}
		return _attributeInfo;
	}	
	
}
