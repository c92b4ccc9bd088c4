/*
 * Holds two values with no presence flags: a code from the IVANoRec_CodIVANoRec enumeration and an
 * integer amount. A new object already holds the code n1 and the amount zero, so the getters
 * always have something to return. The amount setter checks its value against the restriction at
 * index 1 of the static element-info array before storing it. The code setter stores whatever it
 * receives. The element-info array, built once during init, binds both elements to their accessors
 * by name, and clone gives the copy its own amount object.
 */
package TorreTix.SiiDte;

import TorreTix.LibroCV_v10Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.ParentElementInfo;
import com.daltenex.ltxmllib12.PrimitiveRestrictions;
import com.daltenex.ltxmllib12.WhitespaceRule;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.data.ElementInfoSeqEnumMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

// **************************************************************************
// IVANoRec class defintion
// **************************************************************************
public class IVANoRec extends com.daltenex.ltxmllib12.XmlGeneratedClass
{

	private static ParentElementInfo _parentElementInfo = null;

	private static volatile ElementInfo[] _elementInfo = null;
	/**
	 * With no validity flags, the defaults assigned in init are what the getters return until a
	 * setter runs.
	 */
	private static AttributeInfo[] _attributeInfo = null;	protected IVANoRec_CodIVANoRec _codIVANoRec;

	protected java.math.BigInteger _mntIVANoRec;

	public IVANoRec()
	{
		this.setElementName("IVANoRec");
		init();
	}

	public IVANoRec(String nameOverRide)
	{
		this.setElementName(nameOverRide);

		init();
	}
/**
 * Sets the defaults n1 and zero and writes 0 to the static Registration.iRegistrationIndicator. A
 * failure while building the descriptors, such as an enum class that cannot be resolved, is
 * printed and rethrown as InternalError.
 */
protected void init()
	{
		try
		{
			Registration.iRegistrationIndicator = 0;
			_codIVANoRec = IVANoRec_CodIVANoRec.n1;

			_mntIVANoRec = java.math.BigInteger.ZERO;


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
			throw new java.lang.InternalError();
		}
	}
	// Make a deep clone of this object

	public java.lang.Object clone() throws java.lang.CloneNotSupportedException
	{
		try
		{
			// init reapplies the defaults, and then the source values are copied over them. The
			// enum constant is shared as is. The amount is rebuilt from its decimal string, giving
			// a separate BigInteger with the same value.
			final IVANoRec cloned = (IVANoRec) super.clone();
			cloned.init();
			cloned._codIVANoRec = _codIVANoRec;
			cloned._mntIVANoRec = new java.math.BigInteger(_mntIVANoRec.toString());

			return cloned;
		}
		catch (java.lang.CloneNotSupportedException ex)
		{
			ex.printStackTrace();
			throw new InternalError();
		}


	}

	public java.lang.String getTargetNamespace()
	{
		return "http://www.sii.cl/SiiDte";
	}

	// **************************************************************************
	// CodIVANoRec:
	// http://www.sii.cl/SiiDte:CodIVANoRec
	// **************************************************************************

	public IVANoRec_CodIVANoRec getCodIVANoRec()
	{
		return _codIVANoRec;
	}

	/**
	 * No restriction check runs here, so any constant, or null, is stored as given.
	 */
	public void setCodIVANoRec(IVANoRec_CodIVANoRec newValue)
	{
		_codIVANoRec = newValue;
	}

	// **************************************************************************
	// MntIVANoRec:
	// http://www.sii.cl/SiiDte:MntIVANoRec
	// **************************************************************************

	public java.math.BigInteger getMntIVANoRec() throws LtException
	{
		return _mntIVANoRec;
	}

	public void setMntIVANoRec(java.math.BigInteger newValue) throws LtException
	{
		// Index 1 is the MntIVANoRec entry. A rejected value throws before the field changes, so
		// the previous amount stays.
		_elementInfo[1].checkRestriction(newValue);
		_mntIVANoRec = newValue;
	}

	@Override
	public String getNamespace()
	{
		return "http://www.sii.cl/SiiDte";
	}

	@Override
	public XmlObjectBase getBase()
	{
		return this;
	}

	@Override
	protected ParentElementInfo getClassInfo() throws Exception
	{
		if (_parentElementInfo == null)
		{
			_parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "IVANoRec",
					"http://www.sii.cl/SiiDte", true, false,
					null,
					null,
					ConversionType.type_None, null
					, false

			);
		}
		return _parentElementInfo;
	}

	@Override
	protected ElementInfo[] getClassElementInfo() throws Exception
	{

		if (_elementInfo == null)
		{

			// Entry order matters because setMntIVANoRec checks index 1, so the amount entry must
			// stay second. The enum class and the setter parameter types are given as strings, so
			// renaming a class or a method needs these strings updated. Unlike Extranjero's text
			// elements, the amount uses Integer conversion with the Collapse whitespace rule.
			_elementInfo = new ElementInfo[]
			{
				new ElementInfoSeqEnumMnd("CodIVANoRec", "http://www.sii.cl/SiiDte", findGetterMethod("TorreTix.SiiDte.IVANoRec", "getCodIVANoRec"),
				findSetterMethod("TorreTix.SiiDte.IVANoRec", "setCodIVANoRec", "TorreTix.SiiDte.IVANoRec_CodIVANoRec"), null,
				null,
				(Class<Enum>) getEnumFromString("TorreTix.SiiDte.IVANoRec_CodIVANoRec")),

				new ElementInfoSeqPrimMnd("MntIVANoRec", "http://www.sii.cl/SiiDte",
				findGetterMethod("TorreTix.SiiDte.IVANoRec", "getMntIVANoRec"),
				findSetterMethod("TorreTix.SiiDte.IVANoRec", "setMntIVANoRec", "java.math.BigInteger"),

				null,
				null,
				ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "0", "", "", "", "-1"))
			};

		}
		return _elementInfo;
	}

	@Override
	protected AttributeInfo[] getClassAttributeInfo() throws Exception
	{
		if (_attributeInfo == null)
		{
			_attributeInfo = new AttributeInfo[0];
		}

		return _attributeInfo;
	}

	@Override
	protected void onEvent(XmlObjectBase eventObject, int eventId, Object eventTag) throws LtInvalidStateException
	{
	}

}
