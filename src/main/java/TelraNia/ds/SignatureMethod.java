/*
 * Models the SignatureMethod element of the xmldsig namespace, which has no child elements and a
 * single Algorithm attribute typed as an enumeration. Construction sets the element name and runs
 * init, which sets the algorithm to its default constant and builds the static metadata tables.
 * The attribute table ties Algorithm to its getter and setter and to the enum conversion used for
 * it, while the element table is empty. clone gives the copy fresh defaults and then copies our
 * algorithm value.
 */
package TelraNia.ds;

import TelraNia.EnvioDTE_v10Lib.Registration;
import TelraNia.EnvioDTE_v10Lib.SignatureMethod_Algorithm;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.ParentElementInfo;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.data.AttributeInfoEnum;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

public class SignatureMethod extends com.daltenex.ltxmllib12.XmlGeneratedClass
{

	/**
	 * Holds one constant of SignatureMethod_Algorithm. It is never a free string, so only values
	 * that the enum defines can be stored.
	 */
	protected SignatureMethod_Algorithm _algorithm; // Attribute



	/** 
	 * default constructor
	 * */
	public SignatureMethod()
	{
		this.setElementName("SignatureMethod");
		init();
	}

	/**
	 *  constructor
	 * @param elementName
	 */
	public SignatureMethod(String elementName)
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

			// A new SignatureMethod therefore carries a concrete algorithm even if no setter is
			// ever called.
			_algorithm = SignatureMethod_Algorithm.HttpColonSlashSlashwwwFulshxmldsigHashrsaMinussha1; 

			// Initialize the info data for this class
			getClassAttributeInfo();
			// The tables are built during init so that the metadata exists before the object is
			// used. Failures are rethrown as InternalError, just as in the other constructors
			// here.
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
        	SignatureMethod newObject = (SignatureMethod) super.clone();
        	
        	// give the copy its own default members before copying ours
        	newObject.init();

			// Copies the enum reference; init has already reset every other member of the copy.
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




	/**
	 * Registered as the getter for the Algorithm attribute in getClassAttributeInfo.
	 */
	public SignatureMethod_Algorithm getAlgorithm() { return _algorithm;}

	/** 
	 * set class member Algorithm
	 * @param new value SignatureMethod_Algorithm
	 */
	public void setAlgorithm(SignatureMethod_Algorithm value) { _algorithm = value;}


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
					, "SignatureMethod"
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
			// The table is empty because SignatureMethod has no child elements, only its
			// attribute.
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
			// The only attribute entry. Its getter and setter are given as class and method name
			// strings, and the setter's parameter type must match the enum class named here.
			_attributeInfo = new AttributeInfo[]
			{
				
				    new AttributeInfoEnum
				    (
					"Algorithm"
				    , ""
					, findGetterMethod ("TelraNia.ds.SignatureMethod", "getAlgorithm")
					, findSetterMethod ("TelraNia.ds.SignatureMethod", "setAlgorithm", "TelraNia.EnvioDTE_v10Lib.SignatureMethod_Algorithm")
					, getEnumFromString("TelraNia.EnvioDTE_v10Lib.SignatureMethod_Algorithm")
					, null
					)
			};
		}
		return _attributeInfo;
	}	
	
}
