/*
 * Models an XML choice between two child elements, LceCal and LceCoCertif, of which at most one is
 * held at a time. Each setter first calls ClearChoice, which nulls both children and records the
 * name of the one being set, so after any setter getChoiceSelectedElement names the non-null
 * child, or returns "" when neither is set. The element and attribute descriptors are built lazily
 * into static arrays shared by all instances. They bind each element name to its getter and setter
 * by method name. Construction and clone both run init, which resets the fields and forces those
 * descriptors to exist.
 */
package TorreTix.SiiDte;

import TorreTix.LibroCV_v10Lib.Registration;
import TorreTix.SiiDte.SiiLce.LceCal;
import TorreTix.SiiDte.SiiLce.LceCoCertif;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.ParentElementInfo;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.data.ElementInfoChoiceClsOpt;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

// **************************************************************************
// EnvioLibro_Choice choice class definition
// **************************************************************************
public class EnvioLibro_Choice extends com.daltenex.ltxmllib12.XmlGeneratedClass
{

	private static ParentElementInfo _parentElementInfo = null;

	private static volatile ElementInfo[] _elementInfo = null;
	/**
	 * The attribute array ends up empty for this class. _lceCal and the next field are the two
	 * alternatives, and ClearChoice keeps at most one of them non-null.
	 */
	private static AttributeInfo[] _attributeInfo = null;	protected LceCal _lceCal;

	protected LceCoCertif _lceCoCertif;

	protected String _validElement;

	public EnvioLibro_Choice()
	{
		this.setElementName("EnvioLibro_Choice");
		init();
	}

	public EnvioLibro_Choice(String nameOverRide)
	{
		this.setElementName(nameOverRide);

		init();
	}
/**
 * Also writes 0 to the static Registration.iRegistrationIndicator, which every construction
 * repeats. Any failure, including a class that Class.forName cannot load while the descriptors are
 * built, is printed and rethrown as InternalError, so the constructors declare no checked
 * exceptions.
 */
protected void init()
	{
		try
		{
			Registration.iRegistrationIndicator = 0;
			_lceCal = null;

			_lceCoCertif = null;

			_validElement = "";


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
	}protected void ClearChoice(String validElement)
	{
		// Nulls both alternatives regardless of which is being set, then stores the given name.
		// The setters pass "" when the new value is null, leaving no selection.
		try
		{
			_lceCal = null;
			_lceCoCertif = null;
			_validElement = validElement;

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
			// init runs on the copy so its alternatives start out null and its selection blank.
			// Only the chosen child is then deep-cloned, and _validElement is copied last because
			// init has just blanked it.
			final EnvioLibro_Choice cloned = (EnvioLibro_Choice) super.clone();
			cloned.init();
			cloned._lceCal = null;
			if (_lceCal != null)
			{
				cloned._lceCal = (LceCal) _lceCal.clone();
			}
			cloned._lceCoCertif = null;
			if (_lceCoCertif != null)
			{
				cloned._lceCoCertif = (LceCoCertif) _lceCoCertif.clone();
			}
			cloned._validElement = _validElement;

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
	// LceCal:
	// http://www.sii.cl/SiiLce:LceCal
	// **************************************************************************

	public LceCal getLceCal()
	{
		return _lceCal;
	}

	/**
	 * For example, with LceCoCertif set, setLceCal(x) drops it and getChoiceSelectedElement() then
	 * returns "LceCal". setLceCal(null) clears both children and leaves the selection "".
	 */
	public void setLceCal(LceCal newValue) throws LtException
	{
		this.ClearChoice(newValue == null ? "" : "LceCal");

		if (newValue == null)
		{
			_lceCal = null;
		}
		else
		{
			_lceCal = newValue;
		}
	}

	// **************************************************************************
	// LceCoCertif:
	// http://www.sii.cl/SiiLce:LceCoCertif
	// **************************************************************************

	public LceCoCertif getLceCoCertif()
	{
		return _lceCoCertif;
	}

	public void setLceCoCertif(LceCoCertif newValue) throws LtException
	{
		// Same rule as setLceCal. Setting this alternative discards any LceCal already held.
		this.ClearChoice(newValue == null ? "" : "LceCoCertif");

		if (newValue == null)
		{
			_lceCoCertif = null;
		}
		else
		{
			_lceCoCertif = newValue;
		}
	}

	public java.lang.String getChoiceSelectedElement()
	{
		return _validElement;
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
		// Built on the first call and then shared by all instances. The group type here is Choice,
		// whereas element classes such as Extranjero use Sequence.
		if (_parentElementInfo == null)
		{
			_parentElementInfo = new ParentElementInfo(XmlElementGroupType.Choice, XmlElementType.PseudoElement, "EnvioLibro_Choice",
					"http://www.sii.cl/SiiDte", false, false,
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

			// The method names, parameter type names and class names here are plain strings
			// resolved reflectively. Renaming a setter, getter or child class therefore needs the
			// matching string changed too. Class.forName fails for a class that cannot be found,
			// and init turns that into InternalError.
			_elementInfo = new ElementInfo[]
			{
				new ElementInfoChoiceClsOpt("LceCal", "http://www.sii.cl/SiiLce", findGetterMethod("TorreTix.SiiDte.EnvioLibro_Choice", "getLceCal"),
				findSetterMethod("TorreTix.SiiDte.EnvioLibro_Choice", "setLceCal", "TorreTix.SiiDte.SiiLce.LceCal"), XmlElementType.Element, Class.forName("TorreTix.SiiDte.SiiLce.LceCal")),

				new ElementInfoChoiceClsOpt("LceCoCertif", "http://www.sii.cl/SiiLce",
				findGetterMethod("TorreTix.SiiDte.EnvioLibro_Choice", "getLceCoCertif"),
				findSetterMethod("TorreTix.SiiDte.EnvioLibro_Choice", "setLceCoCertif", "TorreTix.SiiDte.SiiLce.LceCoCertif"), XmlElementType.Element, Class.forName("TorreTix.SiiDte.SiiLce.LceCoCertif"))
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
