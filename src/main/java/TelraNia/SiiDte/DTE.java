package TelraNia.SiiDte;

import TelraNia.EnvioDTE_v10Lib.Registration;
import TelraNia.ds.Signature;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.AttributeInfoPrimitive;
import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.Conversions;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.ParentElementInfo;
import com.daltenex.ltxmllib12.PrimitiveRestrictions;
import com.daltenex.ltxmllib12.WhitespaceRule;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlGeneratedClass;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.data.ElementInfoSeqClsMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqClsOpt;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

import java.math.BigDecimal;

public class DTE
	extends XmlGeneratedClass
{

	public DTE()
	{
		setElementName("DTE");
		init();
	}

	public DTE(String elementName)
	{
		setElementName(elementName);
		init();
	}

	/**
	 * Parses "1.0" into _version with whitespace collapsed and creates an empty DTE_Choice, so the
	 * mandatory child is non-null after construction. Both optional children start as null. Any
	 * failure is printed and rethrown as InternalError, including Class.forName not finding a
	 * child class while the element table is built.
	 */
	protected void init()
	{
		try
		{
                    	Registration.iRegistrationIndicator = 0;
			
			_version = Conversions.convertDecimalFromString("1.0",
						WhitespaceRule.Collapse);
			_dTE_Choice = new DTE_Choice("DTE_Choice");
			_personalizados = null;
			_signature = null;
			getClassAttributeInfo();
			getClassElementInfo();
			
		}
		 catch (LtException e)
		{
			e.printStackTrace();
			
			throw new InternalError();

		}
		 catch (Exception ex)
		{
			ex.printStackTrace();
			
			throw new InternalError();

		}

	}
	
	public Object clone() throws CloneNotSupportedException
	{
		try
		{
            DTE newObject = (DTE)super.clone();

            // init resets every field and gives the copy a fresh DTE_Choice, so each child is
            // overwritten below: first set to null, then replaced by a clone only when this
            // object's child is non-null. The version is rebuilt from its string form, which keeps
            // value and scale, so 1.0 stays 1.0.
            newObject.init();
            //clone our children			
            newObject._version = new BigDecimal(_version.toString()); 			
            newObject._dTE_Choice = null; 
            if (_dTE_Choice != null ) 
            	newObject._dTE_Choice = (DTE_Choice)_dTE_Choice.clone(); 			
            newObject._personalizados = null; 
            if (_personalizados != null ) 
            	newObject._personalizados = (Personalizados)_personalizados.clone(); 			
            newObject._signature = null; 
            if (_signature != null ) 
            	newObject._signature = (Signature)_signature.clone(); 

            return newObject;
		}
		catch (CloneNotSupportedException e)
		{
			e.printStackTrace();
			
			throw new InternalError();
		}
	}	

	
	public String getTargetNamespace()
	{
		return "http://www.sii.cl/SiiDte";
	}


	protected java.math.BigDecimal _version;
	
	public java.math.BigDecimal getVersion()
		throws LtException
	{
		return _version;
	}
	
	/**
	 * Never stores the value. It only compares the string forms of value and _version, so _version
	 * always keeps the 1.0 set by init. Passing 1.0 returns quietly, while passing 2.0 throws
	 * LtInvalidStateException.
	 */
	public void setVersion(BigDecimal value)
		throws LtException
	{
		// the version is fixed; only the current value is accepted
		if ( Conversions.convertDecimalToString(value).equals(Conversions.convertDecimalToString(_version)) == false)
		{
			throw new LtInvalidStateException("The Property " +"version" + " is marked as readonly, can only contain the value '1.0'");
		}
	}
	
	protected DTE_Choice _dTE_Choice;
	
	public DTE_Choice getDTE_Choice()
	{
		return _dTE_Choice;
	}
	
	/**
	 * The value goes through throw_IfPropertyIsNull before assignment, so if that call throws, the
	 * current choice stays in place.
	 */
	public void setDTE_Choice(DTE_Choice value)
		throws LtException
	{
		throw_IfPropertyIsNull(value, "DTE_Choice");
		_dTE_Choice = value;
	}
	
	protected Personalizados _personalizados;
	
	public Personalizados getPersonalizados()
	{
		return _personalizados;
	}
	
	public void setPersonalizados(Personalizados value)
		throws LtException
	{
		if (value == null)
		{	
			_personalizados = null;
		}
		else
		{
			// Renames the given object's element to Personalizados before storing it, changing the
			// caller's object in place, so it carries the name the element table expects whatever
			// name it was built with.
			setElementName(value.getBase(),"Personalizados");
			_personalizados = value;
		}
	}
	
	protected Signature _signature;
	
	public Signature getSignature()
	{
		return _signature;
	}
	
	/**
	 * Both branches store the value as given, so null clears the optional Signature; unlike
	 * setPersonalizados, no element name is set on the child.
	 */
	public void setSignature(Signature value)
		throws LtException
	{
		if (value == null)
		{	
			_signature = null;
		}
		else
		{
			_signature = value;
		}
	}
	
	public String getNamespace()
	{
		return "http://www.sii.cl/SiiDte";
	}
	
	public XmlObjectBase getBase()
	{
		return this;
	}

	protected void onEvent(
		XmlObjectBase msgSource,
		int msgType,
		Object data)
		throws LtInvalidStateException	{
	}		

private static ParentElementInfo _parentElementInfo = null;
/**
 * Shared by every instance and built on first use; its order, DTE_Choice, Personalizados,
 * Signature, is the order of the child sequence.
 */
private static volatile ElementInfo[] _elementInfo = null;
private static AttributeInfo[] _attributeInfo = null;

protected ParentElementInfo getClassInfo()
        throws Exception
{
    // Created on the first call and reused afterwards: a sequence-type element named DTE in the
    // SiiDte namespace.
    if (_parentElementInfo == null)
    {
        _parentElementInfo = new ParentElementInfo(
			 XmlElementGroupType.Sequence,
           XmlElementType.Element,
        	"DTE","http://www.sii.cl/SiiDte",false,false,null
        	,null,ConversionType.type_None,null,false);
    
     }
     return _parentElementInfo;
}

protected ElementInfo[] getClassElementInfo()
throws Exception
{
	if (_elementInfo == null)
	{
		// DTE_Choice is a mandatory pseudo-element with an empty namespace, Personalizados is
		// optional in the SiiDte namespace, and Signature is optional in the xmldsig namespace.
		// Class.forName and the method lookups use name strings, so moving or renaming these
		// classes or methods means changing the strings.
		_elementInfo = new ElementInfo[] {
			new ElementInfoSeqClsMnd("DTE_Choice"
				,""
				,findGetterMethod("TelraNia.SiiDte.DTE", "getDTE_Choice")
				,findSetterMethod("TelraNia.SiiDte.DTE", "setDTE_Choice","TelraNia.SiiDte.DTE_Choice"),
				XmlElementType.PseudoElement
				, Class.forName("TelraNia.SiiDte.DTE_Choice")
				,false /* is a collection wrapper */
				),
				new ElementInfoSeqClsOpt("Personalizados"
				,"http://www.sii.cl/SiiDte"
				,findGetterMethod("TelraNia.SiiDte.DTE", "getPersonalizados")
				,findSetterMethod("TelraNia.SiiDte.DTE", "setPersonalizados","TelraNia.SiiDte.Personalizados"),
				XmlElementType.Element
				, Class.forName("TelraNia.SiiDte.Personalizados")
				),
				new ElementInfoSeqClsOpt("Signature"
				,"http://www.w3.org/2000/09/xmldsig#"
				,findGetterMethod("TelraNia.SiiDte.DTE", "getSignature")
				,findSetterMethod("TelraNia.SiiDte.DTE", "setSignature","TelraNia.ds.Signature"),
				XmlElementType.Element
				, Class.forName("TelraNia.ds.Signature")
				)
		}; 
	}
	return _elementInfo;
	}

	protected AttributeInfo[] getClassAttributeInfo()
	throws Exception
	{
		if (_attributeInfo == null)
		{
			// The single attribute, version, has an empty namespace and is handled as a decimal
			// through getVersion and setVersion, so any value set through this entry passes the
			// equality check in setVersion.
			_attributeInfo = new AttributeInfo[] {
				new AttributeInfoPrimitive("version"
				,""
				,findGetterMethod("TelraNia.SiiDte.DTE", "getVersion")
				,findSetterMethod("TelraNia.SiiDte.DTE", "setVersion","java.math.BigDecimal")
				,ConversionType.type_Decimal
				,null
				,WhitespaceRule.Collapse
				,new PrimitiveRestrictions(
    				"" /* fixedValue */
    				,"-1" /*        minLength */
    				,"-1" /*        maxLength */
    				,"" /*        canonicalizedMinValue */
    				,"" /*        canonicalizedMaxValue */
    				,"" /*        minValueExclusive */
    				,"" /*        maxValueExclusive */
    				,"-1" /*        totalDigits */
				),
				null)
			};
		}
		return _attributeInfo;
	}

}
