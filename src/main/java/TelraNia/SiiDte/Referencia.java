/*
 * Binds one XML element named "Referencia" in the SiiDte namespace to eight child values kept in
 * schema sequence order. Each setter normalizes string whitespace and checks the value against its
 * entry in a static ElementInfo table before storing it. Optional children carry a boolean
 * presence flag, and their getters throw LtInvalidStateException while it is false. Every
 * constructor calls init, which resets the fields and builds the static tables, so the table
 * exists before any setter indexes into it. The table stores getter and setter methods looked up
 * by name, so renaming an accessor breaks it.
 */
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
import com.daltenex.ltxmllib12.data.ElementInfoSeqEnumOpt;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

import java.math.BigInteger;

public class Referencia extends XmlGeneratedClass  
{
	protected java.math.BigInteger _nroLinRef; 
	protected java.lang.String _tpoDocRef; 
	protected TelraNia.SiiDte.Referencia_IndGlobal _indGlobal; 
	/**
	 * Presence flag for the optional IndGlobal child; false means the element is absent and
	 * getIndGlobal throws.
	 */
	protected boolean _isValidIndGlobal; 
	protected java.lang.String _folioRef; 
	protected boolean _isValidRUTOtr; 
	protected java.lang.String _rUTOtr; 
	protected DateTime _fchRef; 
	protected TelraNia.SiiDte.Referencia_CodRef _codRef; 
	protected boolean _isValidCodRef; 
	protected boolean _isValidRazonRef; 
	protected java.lang.String _razonRef; 

	 //construction
	 public Referencia()
	 {
	 	setElementName("Referencia");
	 	init();
	 }

	 public Referencia(java.lang.String elementName)
	 {
	 	setElementName(elementName);
	 	init();
	}

	 protected void init()
	 {
		 try
		 {
		 	//DO NOT CHANGE THIS VALUE
		 	Registration.iRegistrationIndicator = 0; 	

		 	// Defaults are assigned straight to the fields, bypassing the setters, so no
		 	// restriction check runs on them. Every optional flag starts false, so a new object
		 	// has none of its optional children.
		 	_nroLinRef = java.math.BigInteger.ZERO;
			_tpoDocRef = "";
			_indGlobal = Referencia_IndGlobal.n1;
			_isValidIndGlobal = false;
			_folioRef = "";
			_rUTOtr = "";
			_isValidRUTOtr = false;
			_fchRef = new DateTime(DateTimeType.date);
			_codRef = Referencia_CodRef.n1;
			_isValidCodRef = false;
			_razonRef = "";
			_isValidRazonRef = false;

			//set up the attribute and element descriptions for this class
			getClassAttributeInfo();
			// Fills the static _elementInfo array that the setters index by position; the array is
			// built only by the first instance and then reused.
			getClassElementInfo();
		 }
		 catch(LtException e)
		 {
		 	e.printStackTrace();
		 	// Any failure while building the tables becomes an InternalError, so the constructors
		 	// need not declare checked exceptions.
		 	throw new InternalError(); 
		 }
		 catch(Exception ex)
		 {
		 	ex.printStackTrace();
		 	throw new InternalError(); 
		 }
	 }

	 //method for clone 
	 public Object clone() throws CloneNotSupportedException
	 {	
		 try
		 {
			 //get return the object
			 Referencia newObject;
			 // super.clone gives a shallow copy; init then resets the copy before each field is
			 // copied over explicitly.
			 newObject = (Referencia)super.clone();

			 //after the clone has been performed, perform a deep clone of each field
			 newObject.init(); //initialize to ensure any collection are cloned
			// Rebuilds the number from its decimal string, giving an equal value in a separate
			// object.
			newObject._nroLinRef =	new java.math.BigInteger(_nroLinRef.toString());
			newObject._tpoDocRef =	_tpoDocRef;
			newObject._indGlobal =	_indGlobal;
			newObject._isValidIndGlobal =	_isValidIndGlobal;
			newObject._folioRef =	_folioRef;
			 // When the source has no RUTOtr, the copy keeps the empty string that init set
			 // instead of the source's stale value.
			 if (_isValidRUTOtr)
			 {
				newObject._rUTOtr =	_rUTOtr;
			}
			newObject._isValidRUTOtr =	_isValidRUTOtr;
			// The DateTime is cloned so that the original and the copy do not share one date
			// object.
			newObject._fchRef =	(com.daltenex.ltxmllib12.DateTime)_fchRef.clone();
			newObject._codRef =	_codRef;
			newObject._isValidCodRef =	_isValidCodRef;
			 if (_isValidRazonRef)
			 {
				newObject._razonRef =	_razonRef;
			}
			newObject._isValidRazonRef =	_isValidRazonRef;

			 //return the object
			 return newObject;
		 }
		 catch(CloneNotSupportedException e)
		 {
		 	e.printStackTrace();
		 	throw new InternalError(); 
		 }
	 }

	 //target namespace 
	 public java.lang.String getTargetNamespace()
	 {
		 return "http://www.sii.cl/SiiDte";
	 }

	//getters and setters
	public java.math.BigInteger getNroLinRef() throws LtException
	{
		return _nroLinRef;
	}

	public void setNroLinRef(java.math.BigInteger value) throws LtException
	{
		// Index 0 is the NroLinRef entry; these indices must follow the order in which
		// getClassElementInfo fills the array.
		_elementInfo[0].checkRestriction(value);
		_nroLinRef = value;
	}

	public java.lang.String getTpoDocRef() throws LtException
	{
		return _tpoDocRef;
	}

	public void setTpoDocRef(java.lang.String value) throws LtException
	{
		// The value is whitespace-normalized before the check, matching the Preserve rule recorded
		// for this entry.
		value = WhitespaceUtils.preserve(value);
		_elementInfo[1].checkRestriction(value);
		_tpoDocRef = value;
	}

	public TelraNia.SiiDte.Referencia_IndGlobal getIndGlobal() throws LtException
	{
		if(!_isValidIndGlobal)
		{
			throw new LtInvalidStateException("The Property IndGlobal is not valid. " +
					"Set IndGlobalValid = true");
		}
		else
		{
			return _indGlobal;
		}
	}

	public void setIndGlobal(TelraNia.SiiDte.Referencia_IndGlobal value) throws LtException
	{
		// No restriction check is done; the enum type already limits the value, and setting it
		// marks the child present.
		_indGlobal = value;
		_isValidIndGlobal = true;
	}

	public boolean isValidIndGlobal()
	{
		return _isValidIndGlobal;
	}

	public void setValidIndGlobal(boolean value) throws LtException
	{
		// Nothing happens when the flag already has the requested value, so
		// setValidIndGlobal(true) on a present value keeps it.
		if(value != _isValidIndGlobal)
		{
			// Any change of the flag resets the value to n1. Example: setIndGlobal(n2), then
			// setValidIndGlobal(false), then setValidIndGlobal(true) leaves getIndGlobal returning
			// n1, not n2.
			_indGlobal = Referencia_IndGlobal.n1;
			_isValidIndGlobal = value;
		}
	}

	public java.lang.String getFolioRef() throws LtException
	{
		return _folioRef;
	}

	public void setFolioRef(java.lang.String value) throws LtException
	{
		value = WhitespaceUtils.preserve(value);
		_elementInfo[3].checkRestriction(value);
		_folioRef = value;
	}

	public java.lang.String getRUTOtr() throws LtException
	{
		if(!_isValidRUTOtr)
		{
			throw new LtInvalidStateException("The Property RUTOtr is not valid. " +
					"Set RUTOtrValid = true");
		}
		else
		{
			return _rUTOtr;
		}
	}

	public void setRUTOtr(java.lang.String value) throws LtException
	{
		value = WhitespaceUtils.preserve(value);
		_elementInfo[4].checkRestriction(value);
		// The flag is raised only after the check passes; if checkRestriction throws, the old
		// value and flag stay as they were.
		_isValidRUTOtr = true;
		_rUTOtr = value;
	}

	public boolean isValidRUTOtr()
	{
		return _isValidRUTOtr;
	}

	public void setValidRUTOtr(boolean value) throws LtException
	{
		if(value != _isValidRUTOtr)
		{
			// Clearing assigns the empty string directly, since it would fail the pattern check in
			// setRUTOtr; the next line then sets the flag the caller asked for.
			_rUTOtr = "";
			_isValidRUTOtr = value;
		}
	}

	public DateTime getFchRef() throws LtException
	{
		return _fchRef;
	}

	public void setFchRef(DateTime value) throws LtException
	{
		_elementInfo[5].checkRestriction(value);
		// The DateTime created in init is updated in place and keeps its date type, rather than
		// storing the caller's object.
		_fchRef.setDateTime(value, _fchRef.getType());
	}

	public TelraNia.SiiDte.Referencia_CodRef getCodRef() throws LtException
	{
		if(!_isValidCodRef)
		{
			throw new LtInvalidStateException("The Property CodRef is not valid. " +
					"Set CodRefValid = true");
		}
		else
		{
			return _codRef;
		}
	}

	public void setCodRef(TelraNia.SiiDte.Referencia_CodRef value) throws LtException
	{
		_codRef = value;
		_isValidCodRef = true;
	}

	public boolean isValidCodRef()
	{
		return _isValidCodRef;
	}

	public void setValidCodRef(boolean value) throws LtException
	{
		if(value != _isValidCodRef)
		{
			// As with IndGlobal, any flag change resets the value to n1, so re-enabling never
			// brings back the earlier code.
			_codRef = Referencia_CodRef.n1;
			_isValidCodRef = value;
		}
	}

	public java.lang.String getRazonRef() throws LtException
	{
		if(!_isValidRazonRef)
		{
			throw new LtInvalidStateException("The Property RazonRef is not valid. " +
					"Set RazonRefValid = true");
		}
		else
		{
			return _razonRef;
		}
	}

	public void setRazonRef(java.lang.String value) throws LtException
	{
		value = WhitespaceUtils.preserve(value);
		_elementInfo[7].checkRestriction(value);
		_isValidRazonRef = true;
		_razonRef = value;
	}

	public boolean isValidRazonRef()
	{
		return _isValidRazonRef;
	}

	public void setValidRazonRef(boolean value) throws LtException
	{
		if(value != _isValidRazonRef)
		{
			// This goes through setRazonRef, which runs the table check on the empty string and
			// raises the flag; the next line then replaces the flag with the requested value.
			setRazonRef("");
			_isValidRazonRef = value;
		}
	}

	 public java.lang.String getNamespace()
	 {
		 return  "http://www.sii.cl/SiiDte";
	 }

	 public XmlObjectBase getBase()
	 {
		 return this;
	 }

	 protected void onEvent(XmlObjectBase msgSource, int msgType, Object data) throws LtInvalidStateException
	 {
	 }


//define class info
	private static ParentElementInfo _parentElementInfo = null;
	/**
	 * These tables are static, so all instances share them; each getter builds its table on first
	 * call and returns the same array afterwards.
	 */
	private static ElementInfo[] _elementInfo = null;
	private static AttributeInfo[] _attributeInfo = null;

	protected ParentElementInfo getClassInfo() throws Exception
	{
			if(_parentElementInfo == null)
			{
				// Describes the element itself: a sequence group named Referencia in the SiiDte
				// namespace, with no attribute table or conversion.
				_parentElementInfo =  new ParentElementInfo(XmlElementGroupType.Sequence,

				//Element type
				XmlElementType.Element, 

				//element name and namespace
				"Referencia", "http://www.sii.cl/SiiDte",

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
 
	protected ElementInfo[] getClassElementInfo() throws Exception
	{
		if(_elementInfo == null)
		{
			// Eight slots, one per child in sequence order; the setters refer to slots 0, 1, 3, 4,
			// 5 and 7 by number.
			_elementInfo = new ElementInfo[8];


			// Mandatory entries get no presence getter. The optional entries at 2, 4, 6 and 7 are
			// given their isValid method as an extra argument.
			_elementInfo[0] = new ElementInfoSeqPrimMnd("NroLinRef",


			"http://www.sii.cl/SiiDte", 
			findGetterMethod("TelraNia.SiiDte.Referencia", "getNroLinRef"), 
			findSetterMethod("TelraNia.SiiDte.Referencia", "setNroLinRef", "java.math.BigInteger"), 
			null, 
			null, 
			ConversionType.type_Integer, 
			null, 
			WhitespaceRule.Collapse, 
			//check restrictions for element 
			new PrimitiveRestrictions("", "-1","-1","1","99","","","-1")		
			);

			_elementInfo[1] = new ElementInfoSeqPrimMnd("TpoDocRef",


			"http://www.sii.cl/SiiDte", 
			findGetterMethod("TelraNia.SiiDte.Referencia", "getTpoDocRef"), 
			findSetterMethod("TelraNia.SiiDte.Referencia", "setTpoDocRef", "java.lang.String"), 
			null, 
			null, 
			ConversionType.type_String, 
			null, 
			WhitespaceRule.Preserve, 
			//check restrictions for element 
			new PrimitiveRestrictions("", "1","3","","","","","-1")		
			);

			// Enum entries take no whitespace rule or restrictions. Instead they receive a
			// string-to-enum converter for the enum class.
			_elementInfo[2] = new ElementInfoSeqEnumOpt("IndGlobal",


			"http://www.sii.cl/SiiDte", 
			findGetterMethod("TelraNia.SiiDte.Referencia", "getIndGlobal"), 
			findSetterMethod("TelraNia.SiiDte.Referencia", "setIndGlobal", "TelraNia.SiiDte.Referencia_IndGlobal"), 
			findGetterMethod("TelraNia.SiiDte.Referencia", "isValidIndGlobal"), 
			null, 
			null, 
			getEnumFromString("TelraNia.SiiDte.Referencia_IndGlobal") 
			);

			_elementInfo[3] = new ElementInfoSeqPrimMnd("FolioRef",


			"http://www.sii.cl/SiiDte", 
			findGetterMethod("TelraNia.SiiDte.Referencia", "getFolioRef"), 
			findSetterMethod("TelraNia.SiiDte.Referencia", "setFolioRef", "java.lang.String"), 
			null, 
			null, 
			ConversionType.type_String, 
			null, 
			WhitespaceRule.Preserve, 
			//check restrictions for element 
			new PrimitiveRestrictions("", "1","18","","","","","-1")		
			);

			// The pattern requires digits, a hyphen, then one digit or an uppercase K: "123-4" and
			// "123-K" match, but "123-k" fails.
			_elementInfo[4] = new ElementInfoSeqPrimOpt("RUTOtr",


			"http://www.sii.cl/SiiDte", 
			findGetterMethod("TelraNia.SiiDte.Referencia", "getRUTOtr"), 
			findSetterMethod("TelraNia.SiiDte.Referencia", "setRUTOtr", "java.lang.String"), 
			findGetterMethod("TelraNia.SiiDte.Referencia", "isValidRUTOtr"), 
			null, 
			null, 
			ConversionType.type_String, 
			null, 
			WhitespaceRule.Preserve, 
			//check restrictions for element 
			new PrimitiveRestrictions("[0-9]+-([0-9]|K)", "3","10","","","","","-1")		
			);

			// Unlike the string children, the date uses the Collapse whitespace rule and date
			// conversion.
			_elementInfo[5] = new ElementInfoSeqPrimMnd("FchRef",


			"http://www.sii.cl/SiiDte", 
			findGetterMethod("TelraNia.SiiDte.Referencia", "getFchRef"), 
			findSetterMethod("TelraNia.SiiDte.Referencia", "setFchRef", "com.daltenex.ltxmllib12.DateTime"), 
			null, 
			null, 
			ConversionType.type_Date, 
			null, 
			WhitespaceRule.Collapse, 
			//check restrictions for element 
			new PrimitiveRestrictions("", "-1","-1","2000-01-01","2050-12-31","","","-1")		
			);

			_elementInfo[6] = new ElementInfoSeqEnumOpt("CodRef",


			"http://www.sii.cl/SiiDte", 
			findGetterMethod("TelraNia.SiiDte.Referencia", "getCodRef"), 
			findSetterMethod("TelraNia.SiiDte.Referencia", "setCodRef", "TelraNia.SiiDte.Referencia_CodRef"), 
			findGetterMethod("TelraNia.SiiDte.Referencia", "isValidCodRef"), 
			null, 
			null, 
			getEnumFromString("TelraNia.SiiDte.Referencia_CodRef") 
			);

			_elementInfo[7] = new ElementInfoSeqPrimOpt("RazonRef",


			"http://www.sii.cl/SiiDte", 
			findGetterMethod("TelraNia.SiiDte.Referencia", "getRazonRef"), 
			findSetterMethod("TelraNia.SiiDte.Referencia", "setRazonRef", "java.lang.String"), 
			findGetterMethod("TelraNia.SiiDte.Referencia", "isValidRazonRef"), 
			null, 
			null, 
			ConversionType.type_String, 
			null, 
			WhitespaceRule.Preserve, 
			//check restrictions for element 
			new PrimitiveRestrictions("", "-1","90","","","","","-1")		
			);

		}
		return _elementInfo;
	}

	protected AttributeInfo[] getClassAttributeInfo() throws Exception 
	{
		if(_attributeInfo==null)
		{
			// The attribute table is an empty array, so the element declares no attributes.
			_attributeInfo= new AttributeInfo[0];

		}
		return _attributeInfo;
	}

}
