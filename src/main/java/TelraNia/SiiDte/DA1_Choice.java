package TelraNia.SiiDte;

import TelraNia.EnvioDTE_v10Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.ParentElementInfo;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlGeneratedClass;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.data.ElementInfoChoiceClsOpt;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

/**
 * The DA1_Choice type holds a choice between the RSA public key (RSAPK)
 * and the DSA public key (DSAPK) elements.
 */

public class DA1_Choice extends XmlGeneratedClass
{
	/**
	 * At most one of _rSAPK and _dSAPK is non-null at a time. _validElement names that one
	 * ("RSAPK" or "DSAPK"), or is "" when neither is set.
	 */
	protected RSAPKB _rSAPK;
	protected DSAPKB _dSAPK;
	protected String _validElement;

	/**
	 * Constructs a DA1_Choice object
	 */
	public DA1_Choice()
	{
		setElementName("DA1_Choice");
		init();
	}


	/**
	 * Constructs a DA1_Choice object - called from derived classes
	 */
	public DA1_Choice(String elementName)
	{
		setElementName(elementName);
		init();
	}



	/**
	 * Resets the choice to empty and ensures the shared schema tables exist. Failures become
	 * InternalError because constructors cannot throw checked exceptions.
	 */
	protected void init()
	{
		try
		{
			Registration.iRegistrationIndicator = 0;

			_rSAPK = null;
			_dSAPK = null;
			_validElement = "";

			// Builds the static tables on first use so the setters and the reflective lookups can
			// rely on them.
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



	/**
	 * Clears a previous choice and ensures relevant private member variables are null
	 * 
	 * @param selectedElement
	 *            The selected element, or empty string
	 */

	protected void ClearChoice(String selectedElement)
	{
		try
		{
			if (false)
			{
				throw (LtException) null;
			}

			// Both branches are cleared regardless of the new selection, so at most one stays
			// populated.
			_rSAPK = null;
			_dSAPK = null;


			// The setters pass "" when clearing, which keeps getChoiceSelectedElement consistent
			// with the fields.
			_validElement = selectedElement;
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



	/**
	 * Clones the instance on which this method was called
	 */
	public Object clone()
		throws CloneNotSupportedException
	{

		try
		{
			if (false)
			{
				throw (LtException) null;
			}

			// super.clone copies the references. init resets them, so the copy does not share key
			// objects with this instance.
			DA1_Choice newObject = (DA1_Choice) super.clone();
			newObject.init();

			newObject._rSAPK = null;
			if (_rSAPK != null)
			{
				// The selected key is deep-copied, so edits on the copy do not reach the original.
				newObject._rSAPK = (RSAPKB) _rSAPK.clone();
			}

			newObject._dSAPK = null;
			if (_dSAPK != null)
			{
				newObject._dSAPK = (DSAPKB) _dSAPK.clone();
			}

			// Strings are immutable, so sharing the reference is enough.
			newObject._validElement = _validElement;


			return newObject;
		}
		catch (CloneNotSupportedException e)
		{
			e.printStackTrace();
			throw new InternalError();
		}
		catch (LtException e)
		{
			e.printStackTrace();
			throw new InternalError();
		}
	}
	
	
	/**
	 * Gets the target namespace
	 * 
	 * <pre>
	 * XML (Full name)        .............      http://www.sii.cl/SiiDte
	 * </pre>
	 * 
	 */
	public String getTargetNamespace()
	{
		return "http://www.sii.cl/SiiDte";
	}


	// #region LT_CHOICE_ELTS

	/**
	 * Gets the
	 * 
	 * <pre>
	 * XML (Full name)        .............      http://www.sii.cl/SiiDte/RSAPK
	 * XML (simplified path)  .............      RSAPK
	 * Element Form Default   .............      Qualified
	 * Default Namespace      .............      http://www.sii.cl/SiiDte
	 * </pre>
	 * element
	 * 
	 */
	public RSAPKB getRSAPK()
	{
		return _rSAPK;
	}


	/**
	 * Sets the
	 * 
	 * <pre>
	 * XML (Full name)        .............      http://www.sii.cl/SiiDte/RSAPK
	 * XML (simplified path)  .............      RSAPK
	 * Element Form Default   .............      Qualified
	 * Default Namespace      .............      http://www.sii.cl/SiiDte
	 * </pre>
	 * element
	 * 
	 * @param value
	 *            New value to set
	 */
	public void setRSAPK(RSAPKB value)
		throws LtException

	{


		// Setting one key discards the other. For example, setRSAPK(x) after setDSAPK(y) leaves
		// getDSAPK() null and the selection "RSAPK". Passing null empties the whole choice.
		ClearChoice((value == null) ? "" : "RSAPK");

		if (value == null)
		{
			_rSAPK = null;
		}
		else
		{
			// The child is renamed so it serialises as RSAPK, whatever name it was built with.
			setElementName(value.getBase(), "RSAPK");
			_rSAPK = value;
		}

	}


	/**
	 * Gets the
	 * 
	 * <pre>
	 * XML (Full name)        .............      http://www.sii.cl/SiiDte/DSAPK
	 * XML (simplified path)  .............      DSAPK
	 * Element Form Default   .............      Qualified
	 * Default Namespace      .............      http://www.sii.cl/SiiDte
	 * </pre>
	 * element
	 * 
	 */
	public DSAPKB getDSAPK()
	{
		return _dSAPK;
	}


	/**
	 * Sets the
	 * 
	 * <pre>
	 * XML (Full name)        .............      http://www.sii.cl/SiiDte/DSAPK
	 * XML (simplified path)  .............      DSAPK
	 * Element Form Default   .............      Qualified
	 * Default Namespace      .............      http://www.sii.cl/SiiDte
	 * </pre>
	 * element
	 * 
	 * @param value
	 *            New value to set
	 */
	public void setDSAPK(DSAPKB value)
		throws LtException

	{


		// Same rule as setRSAPK: a DSA key replaces any RSA key, and null empties the choice.
		ClearChoice((value == null) ? "" : "DSAPK");

		if (value == null)
		{
			_dSAPK = null;
		}
		else
		{
			// The child is renamed so it serialises as DSAPK, whatever name it was built with.
			setElementName(value.getBase(), "DSAPK");
			_dSAPK = value;
		}

	}




	/**
	 * Gets the name of the selected element, or an empty string
	 * 
	 * <pre>
	 * XML (Full name)        .............      DA1_Choice
	 * XML (simplified path)  .............      DA1_Choice
	 * Element Form Default   .............      Qualified
	 * Default Namespace      .............      http://www.sii.cl/SiiDte
	 * </pre>
	 * 
	 * 
	 */
	public String getChoiceSelectedElement()
	{
		return _validElement;
	}

	// #endregion LT_CHOICE_ELTS



	/**
	 * Gets the namespace of the class.
	 * 
	 * <pre>
	 * XML (Full name)        .............      DA1_Choice
	 * XML (simplified path)  .............      DA1_Choice
	 * Element Form Default   .............      Qualified
	 * Default Namespace      .............      http://www.sii.cl/SiiDte
	 * </pre>
	 * 
 	 * @return The URI listed here
	 */
	public String getNamespace()
	{
		return "http://www.sii.cl/SiiDte";
	}


	/**
	 * Gets the base XmlObjectBase class for this object
	 */
	public XmlObjectBase getBase()
	{
		return this;
	}



	protected void onEvent(XmlObjectBase msgSource, int msgType, Object data)
		throws LtInvalidStateException 
		{

		}


	// #region Class Schema Information methods

	private static ParentElementInfo _parentElementInfo = null;
	/**
	 * These tables are built once per class on first call and shared by every instance.
	 */
	private static volatile ElementInfo[] _elementInfo = null;
	private static AttributeInfo[] _attributeInfo = null;


	protected ParentElementInfo getClassInfo()
		throws Exception 
		{
		if (_parentElementInfo == null)
		{
			_parentElementInfo = new ParentElementInfo(	XmlElementGroupType.Choice, 
														XmlElementType.PseudoElement, "DA1_Choice", 
														"http://www.sii.cl/SiiDte", false, false, null, null, 
														ConversionType.type_None, null, false);
		}

		return _parentElementInfo;
		}

		

	protected ElementInfo[] getClassElementInfo()
		throws Exception 
		{
		if (_elementInfo == null)
		{
			// Methods and types are found by name strings here. Renaming one without updating the
			// string makes init fail with InternalError.
			_elementInfo = new ElementInfo[] {	
					new ElementInfoChoiceClsOpt("RSAPK", "http://www.sii.cl/SiiDte",
												findGetterMethod("TelraNia.SiiDte.DA1_Choice", "getRSAPK"),
												findSetterMethod("TelraNia.SiiDte.DA1_Choice", "setRSAPK", "TelraNia.SiiDte.RSAPKB"),
												XmlElementType.Element,
												Class.forName("TelraNia.SiiDte.RSAPKB")), 
					new ElementInfoChoiceClsOpt("DSAPK", "http://www.sii.cl/SiiDte",
												findGetterMethod("TelraNia.SiiDte.DA1_Choice", "getDSAPK"),
												findSetterMethod("TelraNia.SiiDte.DA1_Choice", "setDSAPK", "TelraNia.SiiDte.DSAPKB"),
												XmlElementType.Element,
												Class.forName("TelraNia.SiiDte.DSAPKB")) 
			};
		}

		return _elementInfo;
		}

		

	protected AttributeInfo[] getClassAttributeInfo()
		throws Exception 
		{
		if (_attributeInfo == null)
		{
			// This choice has no attributes, so the table is an empty array rather than null.
			_attributeInfo = new AttributeInfo[]
			{
			};
		}

		return _attributeInfo;
		}

// #endregion

}
