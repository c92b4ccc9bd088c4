package TorreTix.ds;

import java.util.ArrayList;

import TorreTix.LibroCV_v10Lib.Registration;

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
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

/**
 * Binds the XML digital signature element CanonicalizationMethod, whose only content is the
 * Algorithm attribute fixed to one value.
 */
public class CanonicalizationMethod extends XmlGeneratedClass
{
	protected String _algorithm;

	// fast access for element info (element info will be the same between instances)
	private static ParentElementInfo _parentElementInfo = null;
	private static ElementInfo[] _elementInfo = null;
	private static AttributeInfo[] _attributeInfo = null;



	public CanonicalizationMethod ()
	{
		this.setElementName("CanonicalizationMethod");

		// setup the object to the default values
		init();
	}


	public CanonicalizationMethod (String sName)
	{
		this.setElementName(sName);

		// setup the object to the default values
		init();
	}


	protected  void init  ()
	{
		try
		{
			Registration.iRegistrationIndicator = 0;

			// Every instance starts with the single allowed algorithm, so setAlgorithm only ever
			// succeeds when it is given this same string back.
			_algorithm = Conversions.convertStringFromString("http://www.w3.org/TR/2001/REC-xml-c14n-20010315", WhitespaceRule.Collapse);

			// make sure the related information is primed, and in the cache
			getClassAttributeInfo();
			// Priming the static caches here means the setters and the parser can use the cached
			// arrays without a null check later on.
			getClassElementInfo();
		}
		catch(LtException e)
		{
			// show the underlying exception
			e.printStackTrace();

			// throw a generic error (handle only serious unrecoverable errors)
			throw new java.lang.InternalError();
		}
		catch(Exception e)
		{
			// show the underlying exception
			e.printStackTrace();

			// throw a generic error (handle only serious unrecoverable errors)
			throw new java.lang.InternalError();
		}
	}


	public  Object  clone()  throws CloneNotSupportedException
	{
		try
		{
			// keeps the LtException handler below reachable for the compiler
			if (false)
			{
				throw (LtException)null;
			}

			// super.clone() shares field references with the original, so init() runs again to
			// reset defaults before the fields are copied across.
			CanonicalizationMethod newObj = (CanonicalizationMethod)super.clone();

			newObj.init();

			// Strings are immutable, so sharing the reference between the original and the copy is
			// enough.
			newObj._algorithm = _algorithm;


			return newObj;
		}
		catch(CloneNotSupportedException  e)
		{
			// show the underlying exception
			e.printStackTrace();

			// throw a generic error (handle only serious unrecoverable errors)
			throw new java.lang.InternalError();
		}
		catch(LtException e)
		{
			// show the underlying exception
			e.printStackTrace();

			// throw a generic error (handle only serious unrecoverable errors)
			throw new java.lang.InternalError();
		}
	}



	public  String  getTargetNamespace ()
	{
		return "http://www.w3.org/2000/09/xmldsig#";
	}



	// properties

	public String  getAlgorithm ()  throws LtException
	{
		return _algorithm;
	}

	/**
	 * The Algorithm value is read-only: any value that differs from the current one, after string
	 * conversion, throws LtInvalidStateException and leaves the field unchanged. An equal value is
	 * accepted and ignored.
	 */
	public void  setAlgorithm (String Value)  throws LtException
	{
		if (!Conversions.convertStringToString(Value).equals(Conversions.convertStringToString(_algorithm)))
		{
			throw new  LtInvalidStateException ("The Property Algorithm is marked as readonly, can only contain the value 'http://www.w3.org/TR/2001/REC-xml-c14n-20010315'");
		}
	}



	// returns the namespace for the base element
	public String  getNamespace ()
	{
		return "http://www.w3.org/2000/09/xmldsig#";
	}


	// returns the base object, which for this class is itself
	public XmlObjectBase getBase()
	{
		return this;
	}


	// called by the base to notify this object of events; nothing is handled here
	protected void  onEvent (XmlObjectBase iNotificationFrom, int iEvent, Object oParams)  throws LtInvalidStateException
	{
	}

	


	// class/interface info

	protected ParentElementInfo  getClassInfo ()  throws Exception
	{
		// this lazy cache technique speed up repeated access

		// if we have no previously cached data, create it
		if (_parentElementInfo == null)
		{
			// Built once per class and shared by every instance; this element has no child
			// elements.
			_parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "CanonicalizationMethod", this.getTargetNamespace(), true, false, null, null, ConversionType.type_None, null, false);
		}

		// return the info
		return _parentElementInfo;
	}


	protected ElementInfo[] getClassElementInfo () throws Exception
	{
		// this lazy cache technique speed up repeated access

		// if we have no previously cached data, create it
		if (_elementInfo == null)
		{
			// This element has no child elements, so the cached element info array is empty.
			ArrayList<ElementInfo> arr = new ArrayList<ElementInfo>();


			_elementInfo = arr.toArray(new ElementInfo[arr.size()]);
		}

		// return the info
		return _elementInfo;
	}

		
	protected AttributeInfo[] getClassAttributeInfo() throws Exception
	{
		// this lazy cache technique speed up repeated access

		// if we have no previously cached data, create it
		if (_attributeInfo == null)
		{
			ArrayList<AttributeInfo> arr = new ArrayList<AttributeInfo>();


			// Algorithm is the only attribute and has no namespace. Reading and writing it go
			// through getAlgorithm and setAlgorithm, so the read-only check in the setter also
			// applies while parsing.
			arr.add(new AttributeInfoPrimitive("Algorithm", "", this.findGetterMethod("TorreTix.ds.CanonicalizationMethod", "getAlgorithm"), this.findSetterMethod("TorreTix.ds.CanonicalizationMethod", "setAlgorithm", "java.lang.String"), ConversionType.type_String, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("","-1","-1","","","","","-1"), null));

			_attributeInfo = arr.toArray(new AttributeInfo[arr.size()]);
		}

		// return the info
		return _attributeInfo;
	}



}
