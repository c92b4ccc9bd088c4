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
 * Binds the XML digital signature element DigestMethod, whose only content is the Algorithm
 * attribute fixed to one value.
 */
public class DigestMethod extends XmlGeneratedClass
{
	protected String _algorithm;

	// fast access for element info (element info will be the same between instances)
	private static ParentElementInfo _parentElementInfo = null;
	private static ElementInfo[] _elementInfo = null;
	private static AttributeInfo[] _attributeInfo = null;



	public DigestMethod ()
	{
		this.setElementName("DigestMethod");

		// setup the object to the default values
		init();
	}


	public DigestMethod (String sName)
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

			// Every instance starts with the single allowed digest algorithm, so only this value
			// can ever be set back through setAlgorithm.
			_algorithm = Conversions.convertStringFromString("http://www.w3.org/2000/09/xmldsig#sha1", WhitespaceRule.Collapse);

			// make sure the related information is primed, and in the cache
			getClassAttributeInfo();
			// Priming the static caches here keeps later lookups through the getters free of null
			// checks.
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

			// super.clone() shares references with the original, so init() restores defaults
			// before the field is copied across.
			DigestMethod newObj = (DigestMethod)super.clone();

			newObj.init();

			// The String reference is shared, which is enough because strings are immutable.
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
	 * Algorithm is read-only: a different value throws LtInvalidStateException and the field stays
	 * unchanged, while an equal value is accepted and ignored.
	 */
	public void  setAlgorithm (String Value)  throws LtException
	{
		if (!Conversions.convertStringToString(Value).equals(Conversions.convertStringToString(_algorithm)))
		{
			throw new  LtInvalidStateException ("The Property Algorithm is marked as readonly, can only contain the value 'http://www.w3.org/2000/09/xmldsig#sha1'");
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
			_parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "DigestMethod", this.getTargetNamespace(), true, false, null, null, ConversionType.type_None, null, false);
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
			ArrayList<ElementInfo> arr = new ArrayList<ElementInfo>();


			// There are no child elements, so the cached element info array is empty.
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


			// Parsing sets Algorithm through setAlgorithm, so a document carrying any other
			// algorithm fails with the read-only error.
			arr.add(new AttributeInfoPrimitive("Algorithm", "", this.findGetterMethod("TorreTix.ds.DigestMethod", "getAlgorithm"), this.findSetterMethod("TorreTix.ds.DigestMethod", "setAlgorithm", "java.lang.String"), ConversionType.type_String, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("","-1","-1","","","","","-1"), null));

			_attributeInfo = arr.toArray(new AttributeInfo[arr.size()]);
		}

		// return the info
		return _attributeInfo;
	}



}
