package TelraNia.SiiDte;

import TelraNia.EnvioDTE_v10Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.DateTime;
import com.daltenex.ltxmllib12.DateTimeType;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.ParentElementInfo;
import com.daltenex.ltxmllib12.PrimitiveRestrictions;
import com.daltenex.ltxmllib12.WhitespaceRule;
import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlGeneratedClass;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.data.ElementInfoSeqClsMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqEnumMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

/**
 * The DA element: the issuer RUT, company name, document type, folio range,
 * authorization date, public key choice and key id.
 */

public class DAA extends XmlGeneratedClass
{
	/**
	 * The fields follow the order of _elementInfo (RE=0, RS=1, TD=2, RNG=3, FA=4, DA0_Choice=5,
	 * IDK=6). The setters index that array by position, so reordering it sends values to the wrong
	 * checks.
	 */
	protected String issuerRut;
	protected String companyName;
	protected LIQType docType;
	protected RNGA folioRange;
	protected DateTime authDate;
	protected DA0_Choice _dA0_Choice;
	protected long idKey;

	/**
	 * Constructs a DA object
	 */
	public DAA()
	{
		setElementName("DA");
		init();
	}


	/**
	 * Constructs a DA object - called from derived classes
	 */
	public DAA(String elementName)
	{
		setElementName(elementName);
		init();
	}



	/**
	 * Defaults are empty strings, docType n43, a fresh RNG child, a date-typed DateTime, a key
	 * choice with nothing selected, and idKey 0. The RNG child and the choice start non-null, as
	 * their setters require.
	 */
	protected void init()
	{
		try
		{
			Registration.iRegistrationIndicator = 0;

			issuerRut = "";
			companyName = "";
			docType = LIQType.n43;
			folioRange = new RNGA("RNG");
			authDate = new DateTime(DateTimeType.date);
			_dA0_Choice = new DA0_Choice("DA0_Choice");
			idKey = 0;

			// Builds the static tables on first use, since setRE, setRS, setFA and setIDK index
			// _elementInfo directly.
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

			// super.clone copies references and init replaces them with fresh defaults. The lines
			// below then copy this instance's values over those defaults.
			DAA newObject = (DAA) super.clone();
			newObject.init();

			// Strings and the enum value are immutable, so sharing them is enough.
			newObject.issuerRut = issuerRut;
			newObject.companyName = companyName;
			newObject.docType = docType;

			newObject.folioRange = null;
			if (folioRange != null)
			{
				// The folio range is deep-copied so the two objects do not share one RNG child.
				newObject.folioRange = (RNGA) folioRange.clone();
			}

			// authDate needs no null check: init always creates it and setFA updates it in place.
			newObject.authDate = (DateTime) authDate.clone();

			newObject._dA0_Choice = null;
			if (_dA0_Choice != null)
			{
				// The key choice is deep-copied, which in turn copies the selected key.
				newObject._dA0_Choice = (DA0_Choice) _dA0_Choice.clone();
			}

			newObject.idKey = idKey;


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


	// #region ELTS

	/**
	 * Gets the issuerRut element. The RUT of the issuing company.
	 * <p />
	 * 
	 * 
	 * <pre>
	 * XML (Full name)        .............      http://www.sii.cl/SiiDte/RE
	 * XML (simplified path)  .............      RE
	 * Element Form Default   .............      Qualified
	 * Default Namespace      .............      http://www.sii.cl/SiiDte
	 * </pre>
	 * element
	 * 
	 */
	public String getRE()
		throws LtException
	{
		return issuerRut;
	}


	/**
	 * Sets the issuerRut element. The RUT of the issuing company.
	 * <p />
	 * 
	 * 
	 * <pre>
	 * XML (Full name)        .............      http://www.sii.cl/SiiDte/RE
	 * XML (simplified path)  .............      RE
	 * Element Form Default   .............      Qualified
	 * Default Namespace      .............      http://www.sii.cl/SiiDte
	 * </pre>
	 * element
	 * <p />
	 * Restrictions:
	 * <ul>
	 * <li>Pattern : [0-9]+-([0-9]|K)</li>
	 * <li>MinLength : 3</li>
	 * <li>MaxLength : 10</li>
	 * </ul>
	 * 
	 * 
	 * @param value
	 *            The new value
	 */
	public void setRE(String value)
		throws LtException

	{


		// Whitespace is kept as given, matching WhitespaceRule.Preserve in the RE schema entry,
		// and the check sees the same string that is stored.
		value = WhitespaceUtils.preserve(value);

		// The value must match [0-9]+-([0-9]|K) and be 3 to 10 characters long. For example,
		// "12345678-K" (10 characters) passes, while "1-k" fails on the lowercase k. If the check
		// throws, issuerRut keeps its previous value.
		_elementInfo[0].checkRestriction(value);

		issuerRut = value;


	}



	/**
	 * Gets the companyName element. The name of the issuing company.
	 * <p />
	 * 
	 * 
	 * <pre>
	 * XML (Full name)        .............      http://www.sii.cl/SiiDte/RS
	 * XML (simplified path)  .............      RS
	 * Element Form Default   .............      Qualified
	 * Default Namespace      .............      http://www.sii.cl/SiiDte
	 * </pre>
	 * element
	 * 
	 */
	public String getRS()
		throws LtException
	{
		return companyName;
	}


	/**
	 * Sets the companyName element. The name of the issuing company.
	 * <p />
	 * 
	 * 
	 * <pre>
	 * XML (Full name)        .............      http://www.sii.cl/SiiDte/RS
	 * XML (simplified path)  .............      RS
	 * Element Form Default   .............      Qualified
	 * Default Namespace      .............      http://www.sii.cl/SiiDte
	 * </pre>
	 * element
	 * <p />
	 * Restrictions:
	 * <ul>
	 * <li>MinLength : 1</li>
	 * <li>MaxLength : 40</li>
	 * </ul>
	 * 
	 * 
	 * @param value
	 *            The new value
	 */
	public void setRS(String value)
		throws LtException

	{


		// Whitespace is kept as given, matching WhitespaceRule.Preserve for RS.
		value = WhitespaceUtils.preserve(value);

		// Length must be 1 to 40 characters. If the check throws, companyName keeps its previous
		// value.
		_elementInfo[1].checkRestriction(value);

		companyName = value;


	}



	/**
	 * Gets the element. The type of the tax document.
	 * <p />
	 * 
	 * 
	 * <pre>
	 * XML (Full name)        .............      http://www.sii.cl/SiiDte/TD
	 * XML (simplified path)  .............      TD
	 * Element Form Default   .............      Qualified
	 * Default Namespace      .............      http://www.sii.cl/SiiDte
	 * </pre>
	 * element
	 * 
	 */
	public LIQType getTD()
	{
		return docType;
	}


	/**
	 * Sets the element. The type of the tax document.
	 * <p />
	 * 
	 * 
	 * <pre>
	 * XML (Full name)        .............      http://www.sii.cl/SiiDte/TD
	 * XML (simplified path)  .............      TD
	 * Element Form Default   .............      Qualified
	 * Default Namespace      .............      http://www.sii.cl/SiiDte
	 * </pre>
	 * element
	 * 
	 * @param value
	 *            The new value
	 */
	public void setTD(LIQType value)

	{




		// There is no restriction check here. The LIQType enum itself limits the values.
		docType = value;


	}



	/**
	 * Gets the element. The folio range.
	 * 
	 * <br /><br />Note: Element required for validation.
	 * <p />
	 * 
	 * 
	 * <pre>
	 * XML (Full name)        .............      http://www.sii.cl/SiiDte/RNG
	 * XML (simplified path)  .............      RNG
	 * Element Form Default   .............      Qualified
	 * Default Namespace      .............      http://www.sii.cl/SiiDte
	 * </pre>
	 * element
	 * 
	 */
	public RNGA getRNG()
	{
		return folioRange;
	}


	/**
	 * Sets the element. The folio range.
	 * 
	 * <br /><br />Note: Element required for validation.
	 * <p />
	 * 
	 * 
	 * <pre>
	 * XML (Full name)        .............      http://www.sii.cl/SiiDte/RNG
	 * XML (simplified path)  .............      RNG
	 * Element Form Default   .............      Qualified
	 * Default Namespace      .............      http://www.sii.cl/SiiDte
	 * </pre>
	 * element
	 * 
	 * @param value
	 *            The new value
	 */
	public void setRNG(RNGA value)
		throws LtException

	{

		// RNG is mandatory, so null is rejected before anything changes.
		throw_IfPropertyIsNull(value, "RNG");


		if (value != null)
		{
			// The child is renamed so it serialises as RNG, whatever name it was built with.
			setElementName(value.getBase(), "RNG");
		}

		folioRange = value;


	}



	/**
	 * Gets the element. The authorization date.
	 * <p />
	 * 
	 * 
	 * <pre>
	 * XML (Full name)        .............      http://www.sii.cl/SiiDte/FA
	 * XML (simplified path)  .............      FA
	 * Element Form Default   .............      Qualified
	 * Default Namespace      .............      http://www.sii.cl/SiiDte
	 * </pre>
	 * element
	 * <p />
	 * Restrictions:
	 * <ul>
	 * <li>Date Format: Date</li>
	 * <li>Minimum Date: 2000-01-01</li>
	 * <li>Maximum Date: 2050-12-31</li>
	 * </ul>
	 * 
	 *
	 */
	public DateTime getFA()
		throws LtException
	{
		return authDate;
	}


	/**
	 * Sets the element. The authorization date.
	 * <p />
	 * 
	 * 
	 * <pre>
	 * XML (Full name)        .............      http://www.sii.cl/SiiDte/FA
	 * XML (simplified path)  .............      FA
	 * Element Form Default   .............      Qualified
	 * Default Namespace      .............      http://www.sii.cl/SiiDte
	 * </pre>
	 * element
	 * <p />
	 * Restrictions:
	 * <ul>
	 * <li>Date Format: Date</li>
	 * <li>Minimum Date: 2000-01-01</li>
	 * <li>Maximum Date: 2050-12-31</li>
	 * </ul>
	 * 
	 *
	 * @param value
	 *            The new value
	 */
	public void setFA(DateTime value)
		throws LtException

	{




		// The date must lie between 2000-01-01 and 2050-12-31 inclusive. If the check throws,
		// authDate is left unchanged.
		_elementInfo[4].checkRestriction(value);


		// The existing instance is updated rather than replaced, so it keeps the date type set in
		// init.
		authDate.setDateTime(value, authDate.getType());


	}



	/**
	 * Gets the element. Holds the choice between the RSA and DSA public key.
	 * 
	 * <br /><br />Note: Element required for validation.
	 * <p />
	 * 
	 * 
	 * <pre>
	 * XML (Full name)        .............      DA0_Choice
	 * XML (simplified path)  .............      
	 * Element Form Default   .............      Qualified
	 * Default Namespace      .............      http://www.sii.cl/SiiDte
	 * </pre>
	 * element
	 * 
	 */
	public DA0_Choice getDA0_Choice()
	{
		return _dA0_Choice;
	}


	/**
	 * Sets the element. Holds the choice between the RSA and DSA public key.
	 * 
	 * <br /><br />Note: Element required for validation.
	 * <p />
	 * 
	 * 
	 * <pre>
	 * XML (Full name)        .............      DA0_Choice
	 * XML (simplified path)  .............      
	 * Element Form Default   .............      Qualified
	 * Default Namespace      .............      http://www.sii.cl/SiiDte
	 * </pre>
	 * element
	 * 
	 * @param value
	 *            The new value
	 */
	public void setDA0_Choice(DA0_Choice value)
		throws LtException

	{

		// The choice is mandatory, so null is rejected. Unlike setRNG, no element name is set on
		// the value.
		throw_IfPropertyIsNull(value, "DA0_Choice");


		_dA0_Choice = value;


	}



	/**
	 * Gets the element. The key id.
	 * <p />
	 * 
	 * 
	 * <pre>
	 * XML (Full name)        .............      http://www.sii.cl/SiiDte/IDK
	 * XML (simplified path)  .............      IDK
	 * Element Form Default   .............      Qualified
	 * Default Namespace      .............      http://www.sii.cl/SiiDte
	 * </pre>
	 * element
	 * 
	 */
	public long getIDK()
		throws LtException
	{
		return idKey;
	}


	/**
	 * Sets the element. The key id.
	 * <p />
	 * 
	 * 
	 * <pre>
	 * XML (Full name)        .............      http://www.sii.cl/SiiDte/IDK
	 * XML (simplified path)  .............      IDK
	 * Element Form Default   .............      Qualified
	 * Default Namespace      .............      http://www.sii.cl/SiiDte
	 * </pre>
	 * element
	 * 
	 * @param value
	 *            The new value
	 */
	public void setIDK(long value)
		throws LtException

	{




		// The value is boxed for the generic check. The IDK entry sets no pattern, length or range
		// limits.
		_elementInfo[6].checkRestriction(new Long(value));


		idKey = value;


	}



	// #endregion ELTS




	/**
	 * Gets the namespace of the class.
	 * 
	 * <pre>
	 * XML (Full name)        .............      DA
	 * XML (simplified path)  .............      DA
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
	private static volatile ElementInfo[] _elementInfo = null;
	private static AttributeInfo[] _attributeInfo = null;


	protected ParentElementInfo getClassInfo()
		throws Exception 
		{
		if (_parentElementInfo == null)
		{
			_parentElementInfo = new ParentElementInfo(	XmlElementGroupType.Sequence, 
														XmlElementType.Element, "DA", 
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
			// Entry order defines both the serialised element sequence and the indices used by the
			// setters. The DA0_Choice entry is registered as a PseudoElement with an empty
			// namespace, unlike the other entries.
			_elementInfo = new ElementInfo[] {	
					new ElementInfoSeqPrimMnd("RE", "http://www.sii.cl/SiiDte",
													findGetterMethod("TelraNia.SiiDte.DAA", "getRE"),
													findSetterMethod("TelraNia.SiiDte.DAA", "setRE", "java.lang.String"), 
													null, null, ConversionType.type_String, 
													null, WhitespaceRule.Preserve, 
													new PrimitiveRestrictions("[0-9]+-([0-9]|K)", "3", "10", "", "", "", "", "-1")), 
					new ElementInfoSeqPrimMnd("RS", "http://www.sii.cl/SiiDte",
													findGetterMethod("TelraNia.SiiDte.DAA", "getRS"),
													findSetterMethod("TelraNia.SiiDte.DAA", "setRS", "java.lang.String"), 
													null, null, ConversionType.type_String, 
													null, WhitespaceRule.Preserve, 
													new PrimitiveRestrictions("", "1", "40", "", "", "", "", "-1")), 
					new ElementInfoSeqEnumMnd("TD", "http://www.sii.cl/SiiDte",
													findGetterMethod("TelraNia.SiiDte.DAA", "getTD"),
													findSetterMethod("TelraNia.SiiDte.DAA", "setTD", "TelraNia.SiiDte.LIQType"),
													null, null, getEnumFromString("TelraNia.SiiDte.LIQType")), 
					new ElementInfoSeqClsMnd("RNG", "http://www.sii.cl/SiiDte",
													findGetterMethod("TelraNia.SiiDte.DAA", "getRNG"),
													findSetterMethod("TelraNia.SiiDte.DAA", "setRNG", "TelraNia.SiiDte.RNGA"), 
													XmlElementType.Element, 
													Class.forName("TelraNia.SiiDte.RNGA"), true), 
					new ElementInfoSeqPrimMnd("FA", "http://www.sii.cl/SiiDte",
													findGetterMethod("TelraNia.SiiDte.DAA", "getFA"),
													findSetterMethod("TelraNia.SiiDte.DAA", "setFA", "com.daltenex.ltxmllib12.DateTime"),
													null, null, ConversionType.type_Date, 
													null, WhitespaceRule.Collapse, 
													new PrimitiveRestrictions("", "-1", "-1", "2000-01-01", "2050-12-31", "", "", "-1")), 
					new ElementInfoSeqClsMnd("DA0_Choice", "",
													findGetterMethod("TelraNia.SiiDte.DAA", "getDA0_Choice"),
													findSetterMethod("TelraNia.SiiDte.DAA", "setDA0_Choice", "TelraNia.SiiDte.DA0_Choice"), 
													XmlElementType.PseudoElement, 
													Class.forName("TelraNia.SiiDte.DA0_Choice"), false), 
					new ElementInfoSeqPrimMnd("IDK", "http://www.sii.cl/SiiDte",
													findGetterMethod("TelraNia.SiiDte.DAA", "getIDK"),
													findSetterMethod("TelraNia.SiiDte.DAA", "setIDK", "long"),
													null, null, ConversionType.type_I8, 
													null, WhitespaceRule.Collapse, 
													new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")) 
			};
		}

		return _elementInfo;
		}

		

	protected AttributeInfo[] getClassAttributeInfo()
		throws Exception 
		{
		if (_attributeInfo == null)
		{
			// DA has no attributes, so the table is an empty array rather than null.
			_attributeInfo = new AttributeInfo[]
			{
			};
		}

		return _attributeInfo;
		}

// #endregion

}
