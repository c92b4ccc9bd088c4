package TorreTix.ds;

import java.util.ArrayList;

import TorreTix.LibroCV_v10Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.BinaryData;
import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.ParentElementInfo;
import com.daltenex.ltxmllib12.PrimitiveRestrictions;
import com.daltenex.ltxmllib12.WhitespaceRule;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlGeneratedClass;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

/**
 * Binds DSAKeyValue, which holds the four base64 values P, Q, G and Y as mandatory child elements
 * in sequence.
 */
public class DSAKeyValue extends XmlGeneratedClass
{
	protected BinaryData _p;
	protected BinaryData _q;
	protected BinaryData _g;
	protected BinaryData _y;

	// fast access for element info (element info will be the same between instances)
	private static ParentElementInfo _parentElementInfo = null;
	private static ElementInfo[] _elementInfo = null;
	private static AttributeInfo[] _attributeInfo = null;



	public DSAKeyValue ()
	{
		this.setElementName("DSAKeyValue");

		// setup the object to the default values
		init();
	}


	public DSAKeyValue (String sName)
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

			// Each value starts as empty binary data rather than null, so a freshly built object
			// holds no null fields.
			_p = BinaryData.getEmpty();

			_q = BinaryData.getEmpty();

			_g = BinaryData.getEmpty();

			_y = BinaryData.getEmpty();

			// make sure the related information is primed, and in the cache
			getClassAttributeInfo();
			// This fills _elementInfo, which the setters index directly. They depend on this call
			// having run first.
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

			// super.clone() shares the BinaryData references with the original, so init() resets
			// the fields before fresh copies are made.
			DSAKeyValue newObj = (DSAKeyValue)super.clone();

			newObj.init();

			// Each value is copied into a new BinaryData, so the copy is not tied to the
			// original's buffers.
			newObj._p =  new BinaryData (_p);

			newObj._q =  new BinaryData (_q);

			newObj._g =  new BinaryData (_g);

			newObj._y =  new BinaryData (_y);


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

	public BinaryData  getP ()  throws LtException
	{
		return _p;
	}

	public void  setP (BinaryData Value)  throws LtException
	{
		// Index 0 must match the position of P in getClassElementInfo. Reordering that list would
		// check each value against the wrong element's restrictions.
		_elementInfo[0].checkRestriction(Value);
		_p = Value;
	}


	public BinaryData  getQ ()  throws LtException
	{
		return _q;
	}

	public void  setQ (BinaryData Value)  throws LtException
	{
		// Index 1 is Q, in the same order as the registration list.
		_elementInfo[1].checkRestriction(Value);
		_q = Value;
	}


	public BinaryData  getG ()  throws LtException
	{
		return _g;
	}

	public void  setG (BinaryData Value)  throws LtException
	{
		// Index 2 is G, in the same order as the registration list.
		_elementInfo[2].checkRestriction(Value);
		_g = Value;
	}


	public BinaryData  getY ()  throws LtException
	{
		return _y;
	}

	public void  setY (BinaryData Value)  throws LtException
	{
		// Index 3 is Y, in the same order as the registration list.
		_elementInfo[3].checkRestriction(Value);
		_y = Value;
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
			// Built once per class and shared by every instance; the children are laid out as a
			// sequence.
			_parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "DSAKeyValue", this.getTargetNamespace(), true, false, null, null, ConversionType.type_None, null, false);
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


			// The order of these four entries sets the serialisation order P, Q, G, Y and the
			// indices used by the setters. Each entry uses base64 conversion with collapsed
			// whitespace.
			arr.add( new ElementInfoSeqPrimMnd ("P", "http://www.w3.org/2000/09/xmldsig#", this.findGetterMethod("TorreTix.ds.DSAKeyValue", "getP"), this.findSetterMethod("TorreTix.ds.DSAKeyValue", "setP", "com.daltenex.ltxmllib12.BinaryData"), null, null, ConversionType.type_Base64Binary, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("","-1","-1","","","","","-1")) );

			arr.add( new ElementInfoSeqPrimMnd ("Q", "http://www.w3.org/2000/09/xmldsig#", this.findGetterMethod("TorreTix.ds.DSAKeyValue", "getQ"), this.findSetterMethod("TorreTix.ds.DSAKeyValue", "setQ", "com.daltenex.ltxmllib12.BinaryData"), null, null, ConversionType.type_Base64Binary, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("","-1","-1","","","","","-1")) );

			arr.add( new ElementInfoSeqPrimMnd ("G", "http://www.w3.org/2000/09/xmldsig#", this.findGetterMethod("TorreTix.ds.DSAKeyValue", "getG"), this.findSetterMethod("TorreTix.ds.DSAKeyValue", "setG", "com.daltenex.ltxmllib12.BinaryData"), null, null, ConversionType.type_Base64Binary, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("","-1","-1","","","","","-1")) );

			arr.add( new ElementInfoSeqPrimMnd ("Y", "http://www.w3.org/2000/09/xmldsig#", this.findGetterMethod("TorreTix.ds.DSAKeyValue", "getY"), this.findSetterMethod("TorreTix.ds.DSAKeyValue", "setY", "com.daltenex.ltxmllib12.BinaryData"), null, null, ConversionType.type_Base64Binary, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("","-1","-1","","","","","-1")) );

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


			// DSAKeyValue has no attributes, so the cached attribute array is empty.
			_attributeInfo = arr.toArray(new AttributeInfo[arr.size()]);
		}

		// return the info
		return _attributeInfo;
	}



}
