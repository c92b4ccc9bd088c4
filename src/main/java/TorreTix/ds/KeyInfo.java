package TorreTix.ds;

import java.util.ArrayList;

import TorreTix.LibroCV_v10Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.ParentElementInfo;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlGeneratedClass;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.data.ElementInfoSeqClsMnd;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

/**
 * Binds KeyInfo with two mandatory children in sequence: KeyValue, then X509Data.
 */
public class KeyInfo extends XmlGeneratedClass
{
	protected KeyValue _keyValue;
	protected X509Data _x509Data;

	// fast access for element info (element info will be the same between instances)
	private static ParentElementInfo _parentElementInfo = null;
	private static ElementInfo[] _elementInfo = null;
	private static AttributeInfo[] _attributeInfo = null;



	public KeyInfo ()
	{
		this.setElementName("KeyInfo");

		// setup the object to the default values
		init();
	}


	public KeyInfo (String sName)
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

			// Both children are created up front and named after their elements, because the
			// setters reject null.
			_keyValue = new KeyValue("KeyValue");

			_x509Data = new X509Data("X509Data");

			// make sure the related information is primed, and in the cache
			getClassAttributeInfo();
			// Priming the static caches here means the class info is ready before any parse or
			// setter call.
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

			KeyInfo newObj = (KeyInfo)super.clone();

			newObj.init();

			// Each child is deep-copied through its own clone. Each field is set to null first so
			// a child that is null in the original stays null instead of keeping the child built
			// by init().
			newObj._keyValue = null;
			if (_keyValue != null)
			{
				newObj._keyValue = (TorreTix.ds.KeyValue)_keyValue.clone();
			}

			newObj._x509Data = null;
			if (_x509Data != null)
			{
				newObj._x509Data = (TorreTix.ds.X509Data)_x509Data.clone();
			}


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

	public KeyValue  getKeyValue ()
	{
		return _keyValue;
	}

	public void  setKeyValue (KeyValue Value)  throws LtException
	{
		// A null value is rejected here, so the null test below never lets null through and only
		// renames the element.
		throw_IfPropertyIsNull((XmlObjectBase)Value, "KeyValue");
		if (Value != null)
		{
			// The element name is forced to KeyValue so the object serialises under this parent's
			// tag, whatever name it was built with.
			this.setElementName(Value.getBase(), "KeyValue");
		}
		_keyValue = Value;
	}


	public X509Data  getX509Data ()
	{
		return _x509Data;
	}

	public void  setX509Data (X509Data Value)  throws LtException
	{
		// A null value is rejected here, and the element is then renamed so it serialises as
		// X509Data.
		throw_IfPropertyIsNull((XmlObjectBase)Value, "X509Data");
		if (Value != null)
		{
			this.setElementName(Value.getBase(), "X509Data");
		}
		_x509Data = Value;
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
			_parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "KeyInfo", this.getTargetNamespace(), true, false, null, null, ConversionType.type_None, null, false);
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


			// The order of these entries sets the serialisation order. The final flag is false for
			// KeyValue and true for X509Data.
			arr.add( new ElementInfoSeqClsMnd ("KeyValue", "http://www.w3.org/2000/09/xmldsig#", this.findGetterMethod("TorreTix.ds.KeyInfo", "getKeyValue"), this.findSetterMethod("TorreTix.ds.KeyInfo", "setKeyValue", "TorreTix.ds.KeyValue"), XmlElementType.Element, Class.forName("TorreTix.ds.KeyValue"), false) );

			arr.add( new ElementInfoSeqClsMnd ("X509Data", "http://www.w3.org/2000/09/xmldsig#", this.findGetterMethod("TorreTix.ds.KeyInfo", "getX509Data"), this.findSetterMethod("TorreTix.ds.KeyInfo", "setX509Data", "TorreTix.ds.X509Data"), XmlElementType.Element, Class.forName("TorreTix.ds.X509Data"), true) );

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


			// KeyInfo has no attributes, so the cached attribute array is empty.
			_attributeInfo = arr.toArray(new AttributeInfo[arr.size()]);
		}

		// return the info
		return _attributeInfo;
	}



}
