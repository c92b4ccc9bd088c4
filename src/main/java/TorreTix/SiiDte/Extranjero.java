/*
 * Holds two optional text elements, NumId and Nacionalidad, each paired with a validity flag that
 * records whether the element is present. A setter passes the value through the Preserve
 * whitespace rule and checks it against the restriction at a fixed index of the static
 * element-info array. Only after that check does it store the value and set the flag. A getter
 * throws LtInvalidStateException while its flag is false. The element-info array is built once,
 * during the first init. It ties each element to its getter, setter and flag getter by method
 * name, and its order fixes which index each setter checks against.
 */
package TorreTix.SiiDte;

import TorreTix.LibroCV_v10Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.ParentElementInfo;
import com.daltenex.ltxmllib12.PrimitiveRestrictions;
import com.daltenex.ltxmllib12.WhitespaceRule;
import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

// **************************************************************************
// Extranjero class defintion
// **************************************************************************
public class Extranjero extends com.daltenex.ltxmllib12.XmlGeneratedClass
{

	private static ParentElementInfo _parentElementInfo = null;

	private static ElementInfo[] _elementInfo = null;
	/**
	 * Presence is carried by the flag, not the string. An absent element still holds "" as its
	 * value, so callers must test the flag rather than the text.
	 */
	private static AttributeInfo[] _attributeInfo = null;	protected boolean _isValidNumId;
	protected String _numId;

	protected boolean _isValidNacionalidad;
	protected String _nacionalidad;

	public Extranjero()
	{
		this.setElementName("Extranjero");
		init();
	}

	public Extranjero(String nameOverRide)
	{
		this.setElementName(nameOverRide);

		init();
	}
/**
 * Returns both elements to absent with blank values. It also writes 0 to the static
 * Registration.iRegistrationIndicator. Any failure while building the descriptors is printed and
 * rethrown as InternalError.
 */
protected void init()
	{
		try
		{
			Registration.iRegistrationIndicator = 0;
			_numId = "";
			_isValidNumId = false;

			_nacionalidad = "";
			_isValidNacionalidad = false;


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
			final Extranjero cloned = (Extranjero) super.clone();
			cloned.init();
			// A value is copied only when present; otherwise the blank left by init stays. The
			// flag is copied in both cases.
			if (_isValidNumId)
			{
				cloned._numId = _numId;
			}
			cloned._isValidNumId = _isValidNumId;
			if (_isValidNacionalidad)
			{
				cloned._nacionalidad = _nacionalidad;
			}
			cloned._isValidNacionalidad = _isValidNacionalidad;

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
	// NumId:
	// http://www.sii.cl/SiiDte:NumId
	// **************************************************************************

	public java.lang.String getNumId() throws LtException
	{
		if (!_isValidNumId)
		{
			// Reading an absent element throws rather than returning the blank value. Test
			// isValidNumId first, or call setNumId, which sets the flag.
			throw new LtInvalidStateException("The Property NumId is not valid. Set NumIdValid = true");
		}

		return _numId;
	}

	public void setNumId(java.lang.String newValue) throws LtException
	{
		// Index 0 is the NumId entry of _elementInfo, which init has already built by the time any
		// constructor returns. A value that fails its restriction throws before the flag or the
		// field changes, so the previous state stays intact.
		final String tempVal = WhitespaceUtils.preserve(newValue);
		_elementInfo[0].checkRestriction(tempVal);

		_isValidNumId = true;
		_numId = tempVal;
	}

	public boolean isValidNumId()
	{
		return _isValidNumId;
	}

	/**
	 * Clearing the flag also blanks the value. The blank value is assigned directly, without the
	 * minimum-length check.
	 */
	public void setValidNumId(boolean newValue) throws LtException
	{
		// Passing the flag's current value changes nothing. For example, after setNumId("A1"),
		// setValidNumId(true) keeps "A1". Calling setValidNumId(false) and then
		// setValidNumId(true) leaves "" marked present.
		if (newValue != _isValidNumId)
		{
			_numId = "";
			_isValidNumId = newValue;
		}
	}

	// **************************************************************************
	// Nacionalidad:
	// http://www.sii.cl/SiiDte:Nacionalidad
	// **************************************************************************

	public java.lang.String getNacionalidad() throws LtException
	{
		if (!_isValidNacionalidad)
		{
			throw new LtInvalidStateException("The Property Nacionalidad is not valid. Set NacionalidadValid = true");
		}

		return _nacionalidad;
	}

	public void setNacionalidad(java.lang.String newValue) throws LtException
	{
		final String tempVal = WhitespaceUtils.preserve(newValue);
		// Index 1 is the Nacionalidad entry, so this value is checked against the second
		// descriptor's restriction, not the NumId one.
		_elementInfo[1].checkRestriction(tempVal);

		_isValidNacionalidad = true;
		_nacionalidad = tempVal;
	}

	public boolean isValidNacionalidad()
	{
		return _isValidNacionalidad;
	}

	/**
	 * Blanks the value before the flag flips; the blank value is assigned directly, without the
	 * minimum-length check.
	 */
	public void setValidNacionalidad(boolean newValue) throws LtException
	{
		// For example, on a fresh object setValidNacionalidad(true) makes getNacionalidad() return
		// "" without any restriction check having run.
		if (newValue != _isValidNacionalidad)
		{
			_nacionalidad = "";
			_isValidNacionalidad = newValue;
		}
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
			// Built on the first call and then shared by all instances. The group type here is
			// Sequence, unlike the Choice used by EnvioLibro_Choice.
			_parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "Extranjero",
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

			// Entry order matters: setNumId reads index 0 and setNacionalidad reads index 1.
			// Reordering these descriptors would make each setter validate against the other
			// element's restrictions. Each entry also names its flag getter, alongside the getter
			// and the setter, as a method-name string.
			_elementInfo = new ElementInfo[]
			{
				new ElementInfoSeqPrimOpt("NumId", "http://www.sii.cl/SiiDte", findGetterMethod("TorreTix.SiiDte.Extranjero", "getNumId"),
				findSetterMethod("TorreTix.SiiDte.Extranjero", "setNumId", "java.lang.String"),
				findGetterMethod("TorreTix.SiiDte.Extranjero", "isValidNumId"),

				null,
				null,
				ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "1", "20", "", "", "", "", "-1")),

				new ElementInfoSeqPrimOpt("Nacionalidad", "http://www.sii.cl/SiiDte",
				findGetterMethod("TorreTix.SiiDte.Extranjero", "getNacionalidad"),
				findSetterMethod("TorreTix.SiiDte.Extranjero", "setNacionalidad", "java.lang.String"),
				findGetterMethod("TorreTix.SiiDte.Extranjero", "isValidNacionalidad"),

				null,
				null,
				ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "1", "3", "", "", "", "", "-1"))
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
