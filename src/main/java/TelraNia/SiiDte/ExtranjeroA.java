package TelraNia.SiiDte;

import TelraNia.EnvioDTE_v10Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.ParentElementInfo;
import com.daltenex.ltxmllib12.PrimitiveRestrictions;
import com.daltenex.ltxmllib12.WhitespaceRule;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt;

/**
 * XML binding for an element named "Extranjero" by default, holding three optional string children
 * in sequence order: NumId, Nacionalidad, IdAdicRecep. Each child has a value field and a validity
 * flag; the getter throws while the flag is false.
 */
public class ExtranjeroA extends com.daltenex.ltxmllib12.XmlGeneratedClass
{
	
	
	
	protected boolean _isValidNumId;
	
	protected String _numId;
	protected boolean _isValidNacionalidad;
	
	protected String _nacionalidad;
	protected boolean _isValidIdAdicRecep;
	
	protected String _idAdicRecep;
	// constructors
	public ExtranjeroA()
	{
		super();
		setElementName("Extranjero");
		
		
		init();
	}
	
	
	public ExtranjeroA(String elementName)
	{
		super();
		setElementName(elementName);
		
		
		init();
	}
	
	
	protected void init()
	{
		try
		{
			Registration.iRegistrationIndicator = 0;

			// Every child starts absent with an empty value, so a fresh or cloned object carries
			// no data until a setter or setValid call runs.
			_numId = "";
_isValidNumId = false;
			_nacionalidad = "";
_isValidNacionalidad = false;
			_idAdicRecep = "";
_isValidIdAdicRecep = false;

			// Builds the shared static metadata now, because the setters index into _elementInfo
			// and would fail if it were still null.
			this.getClassAttributeInfo(); // make sure the attribute info has been instantiated
			this.getClassElementInfo(); // make sure the element info has been instantiated
		}
		catch (com.daltenex.ltxmllib12.exceptions.LtException ex)
		{
			ex.printStackTrace();
			throw new java.lang.InternalError();
		}
		catch (java.lang.Exception ex)
		{
			ex.printStackTrace();
			throw new java.lang.InternalError();
		}
	}
	
	
	
	/**
	 * Copies the property values into a freshly initialized clone.
	 * @return a copy of the object
	 */
	public java.lang.Object clone() throws java.lang.CloneNotSupportedException
	{
		try
		{
			// The clone is reset with init first, so only the children flagged valid get their
			// values copied over.
			ExtranjeroA newObject = (ExtranjeroA) super.clone();
			newObject.init();
			if (_isValidNumId) { newObject._numId = _numId; }
		newObject._isValidNumId = _isValidNumId;
		if (_isValidNacionalidad) { newObject._nacionalidad = _nacionalidad; }
		newObject._isValidNacionalidad = _isValidNacionalidad;
		if (_isValidIdAdicRecep) { newObject._idAdicRecep = _idAdicRecep; }
		newObject._isValidIdAdicRecep = _isValidIdAdicRecep;
			return newObject;
		}
		catch(java.lang.CloneNotSupportedException ex)
		{
			ex.printStackTrace();
			throw new java.lang.InternalError();
		}
	}
	
	
	/**
	 * Gets the NamespaceURI of the XML data
	 * @return string - the URI namespace
	 */
	public String getTargetNamespace()
	{
		return "http://www.sii.cl/SiiDte";
	}
	
				/**
	 * Gets the NumId element
	 * minLength = 1
	 * maxLength = 20
	 * @return the property NumId as a String
	 */
	public String getNumId() throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		if (!_isValidNumId)
		{
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property NumId is not valid. Set NumIdValid = true");
		}
		
		return _numId;
	}


	/**
	 * Sets the NumId element
	 * minLength = 1
	 * maxLength = 20
	 * @param impNumId the property NumId as a String
	 */
	public void setNumId(String impNumId)  throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		// Whitespace is kept as given, which matches WhitespaceRule.Preserve in the metadata;
		// leading and trailing spaces count toward the length limit.
		impNumId = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(impNumId);
		// Index 0 must stay NumId in _elementInfo. The check runs before the flag and field
		// change, so a rejected value leaves the old state untouched.
		_elementInfo[0].checkRestriction(impNumId);
		_isValidNumId = true;
		_numId = impNumId;
	}


	/**
	 * checks whether the NumId property is accessible.
	 * @return a flag indicating status
	 */
	public boolean isValidNumId()
	{
		return _isValidNumId;

	}

	/**
	 * toggles the validity of the "NumId" by setting the flag
	 * @param value the boolean value
	 */
	public void setValidNumId(boolean value)  throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		if (value != _isValidNumId)
		{
			// The field is cleared directly, so "" never meets the minLength 1 restriction and the
			// toggle always succeeds.
			_numId = ""; //clear the data, so it cannot leak in
			_isValidNumId = value;
		}

	}
				/**
	 * Gets the Nacionalidad element
	 * minLength = 1
	 * maxLength = 3
	 * @return the property Nacionalidad as a String
	 */
	public String getNacionalidad() throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		if (!_isValidNacionalidad)
		{
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property Nacionalidad is not valid. Set NacionalidadValid = true");
		}
		
		return _nacionalidad;
	}


	/**
	 * Sets the Nacionalidad element
	 * minLength = 1
	 * maxLength = 3
	 * @param impNacionalidad the property Nacionalidad as a String
	 */
	public void setNacionalidad(String impNacionalidad)  throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		impNacionalidad = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(impNacionalidad);
		// Index 1 is Nacionalidad, which allows 1 to 3 characters.
		_elementInfo[1].checkRestriction(impNacionalidad);
		_isValidNacionalidad = true;
		_nacionalidad = impNacionalidad;
	}


	/**
	 * checks whether the Nacionalidad property is accessible.
	 * @return a flag indicating status
	 */
	public boolean isValidNacionalidad()
	{
		return _isValidNacionalidad;

	}

	/**
	 * toggles the validity of the "Nacionalidad" by setting the flag
	 * @param value the boolean value
	 */
	public void setValidNacionalidad(boolean value)  throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		if (value != _isValidNacionalidad)
		{
			// Same path as NumId: the field is cleared directly, without the restriction check,
			// before the flag changes.
			_nacionalidad = ""; //clear the data, so it cannot leak in
			_isValidNacionalidad = value;
		}

	}
				/**
	 * Gets the IdAdicRecep element
	 * minLength = 1
	 * maxLength = 20
	 * @return the property IdAdicRecep as a String
	 */
	public String getIdAdicRecep() throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		if (!_isValidIdAdicRecep)
		{
			throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property IdAdicRecep is not valid. Set IdAdicRecepValid = true");
		}
		
		return _idAdicRecep;
	}


	/**
	 * Sets the IdAdicRecep element
	 * minLength = 1
	 * maxLength = 20
	 * @param impIdAdicRecep the property IdAdicRecep as a String
	 */
	public void setIdAdicRecep(String impIdAdicRecep)  throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		impIdAdicRecep = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(impIdAdicRecep);
		// Index 2 is IdAdicRecep, which allows 1 to 20 characters.
		_elementInfo[2].checkRestriction(impIdAdicRecep);
		_isValidIdAdicRecep = true;
		_idAdicRecep = impIdAdicRecep;
	}


	/**
	 * checks whether the IdAdicRecep property is accessible.
	 * @return a flag indicating status
	 */
	public boolean isValidIdAdicRecep()
	{
		return _isValidIdAdicRecep;

	}

	/**
	 * toggles the validity of the "IdAdicRecep" by setting the flag
	 * @param value the boolean value
	 */
	public void setValidIdAdicRecep(boolean value)  throws com.daltenex.ltxmllib12.exceptions.LtException
	{
		if (value != _isValidIdAdicRecep)
		{
			// Same path as NumId: the field is cleared directly, without the restriction check,
			// before the flag changes.
			_idAdicRecep = ""; //clear the data, so it cannot leak in
			_isValidIdAdicRecep = value;
		}

	}

	
	@Override public String getNamespace()
	{
		return "http://www.sii.cl/SiiDte";
	}
	
	@Override	public com.daltenex.ltxmllib12.XmlObjectBase getBase()
	{
		return this;
	}
	
	@Override protected void onEvent(com.daltenex.ltxmllib12.XmlObjectBase msgSource, int eventId, Object eventObj)
		throws com.daltenex.ltxmllib12.exceptions.LtInvalidStateException
	{
//do nothing
	}
	
	/**
	 * The metadata is static and created lazily with no locking, so it is shared by every instance
	 * of the class.
	 */
	private static ParentElementInfo _parentElementInfo = null;
	
	private static ElementInfo[] _elementInfo = null;
	
	private static AttributeInfo[] _attributeInfo = null;
	
	@Override protected ParentElementInfo getClassInfo() throws java.lang.Exception
	{
		if (_parentElementInfo == null)
		{
			_parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence,
				XmlElementType.Element,
				"Extranjero",
				"http://www.sii.cl/SiiDte",
				true,
				false,
				null,
				null,
				ConversionType.type_None,
				null,
				false
				);
		}
		return _parentElementInfo;
	}
	
	
	@Override protected ElementInfo[] getClassElementInfo() throws java.lang.Exception
	{
		// initialize the info for the local elements
		if (_elementInfo == null)
		{
			// The array order sets both the serialized sequence and the indexes the setters use.
			// The getter, setter and validity methods are found by name, so renaming any of them
			// breaks this lookup.
			_elementInfo = new ElementInfo[]{
			new ElementInfoSeqPrimOpt("NumId",
					"http://www.sii.cl/SiiDte",
					findGetterMethod("TelraNia.SiiDte.ExtranjeroA","getNumId"),
					findSetterMethod("TelraNia.SiiDte.ExtranjeroA","setNumId", "java.lang.String"),
					findGetterMethod("TelraNia.SiiDte.ExtranjeroA","isValidNumId"),
					null,
					null,
					ConversionType.type_String,
					null,
					WhitespaceRule.Preserve,
					new PrimitiveRestrictions("","1","20","","","","","-1"))
					, new ElementInfoSeqPrimOpt("Nacionalidad",
					"http://www.sii.cl/SiiDte",
					findGetterMethod("TelraNia.SiiDte.ExtranjeroA","getNacionalidad"),
					findSetterMethod("TelraNia.SiiDte.ExtranjeroA","setNacionalidad", "java.lang.String"),
					findGetterMethod("TelraNia.SiiDte.ExtranjeroA","isValidNacionalidad"),
					null,
					null,
					ConversionType.type_String,
					null,
					WhitespaceRule.Preserve,
					new PrimitiveRestrictions("","1","3","","","","","-1"))
					, new ElementInfoSeqPrimOpt("IdAdicRecep",
					"http://www.sii.cl/SiiDte",
					findGetterMethod("TelraNia.SiiDte.ExtranjeroA","getIdAdicRecep"),
					findSetterMethod("TelraNia.SiiDte.ExtranjeroA","setIdAdicRecep", "java.lang.String"),
					findGetterMethod("TelraNia.SiiDte.ExtranjeroA","isValidIdAdicRecep"),
					null,
					null,
					ConversionType.type_String,
					null,
					WhitespaceRule.Preserve,
					new PrimitiveRestrictions("","1","20","","","","","-1"))
			};
		}
		return _elementInfo;
	}
	
	
	@Override protected AttributeInfo[] getClassAttributeInfo() throws java.lang.Exception
	{
		if (_attributeInfo == null)
		{
			_attributeInfo = new AttributeInfo[]{
			};
		}
		return _attributeInfo;
	}
	
	
}
