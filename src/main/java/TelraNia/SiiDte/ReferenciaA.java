/*
 * Holds the children of one Referencia element as typed fields, and the ltxmllib12 generated-class
 * base maps those fields to and from XML. Each setter validates its value against a static
 * ElementInfo table that getClassElementInfo builds once. The table reaches the getters and
 * setters by method name, and its order must match the indexes the setters use. IndGlobal, CodRef
 * and RazonRef each pair a value with an _isValid flag, which the getters check and the table
 * reads through the isValid methods. Constructors and clone both go through init, which resets
 * every field to its default.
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

public class ReferenciaA extends XmlGeneratedClass
{
    public ReferenciaA() 
	{
		setElementName("Referencia");
		init();
	}
	
    /**
     * Lets a collection give each item the element name it serializes under, as ReferenciaACol
     * does.
     */
    public ReferenciaA(String elementName) 
	{
		setElementName( elementName);
		init();
	}
	
	/**
	 * Resets every field to its default and makes sure the static attribute and element tables
	 * exist. Because clone calls it as well, any field added here is reset in copies before its
	 * value is copied. Any failure is printed and rethrown as InternalError, so construction never
	 * returns a half-built object.
	 */
	protected void init() 
	{
		try {
			Registration.iRegistrationIndicator = 0;
			
			// Initialize primitive types
			_nroLinRef = BigInteger.ZERO;
			_tpoDocRef = "";
			// Optional enum fields get their first constant as a placeholder, but the false flag
			// is what marks them absent, and the getters throw until a setter runs.
			_indGlobal = ReferenciaA_IndGlobal.n1;
			_isValidIndGlobal = false;
			_folioRef = "";
			// The date type is fixed here, and setFchRef keeps it by passing _fchRef.getType()
			// back in.
			_fchRef = new DateTime(DateTimeType.date);
			_codRef = ReferenciaA_CodRef.n1;
			_isValidCodRef = false;
			
			// Initialize optional primitive types
			_isValidRazonRef = false;
			_razonRef = "";
			
			
			// Both calls fill the static tables on first use; the setters index _elementInfo
			// directly and would throw NullPointerException on a null table.
			getClassAttributeInfo();
			getClassElementInfo();
		} catch (LtException lte) {
			lte.printStackTrace();
			throw new InternalError();
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new InternalError();
		}
	}
	
	public Object clone() throws CloneNotSupportedException 
	{
		try 
		{
			if (false)
			{
				throw (LtException) null;
			}
			
			// super.clone gives a shallow copy, and init then resets its fields before each value
			// is copied across below.
			ReferenciaA newObject = (ReferenciaA) super.clone();
			
			newObject.init();
			
			// The BigInteger is rebuilt from its decimal text, so a value of 12 becomes a distinct
			// BigInteger that is also 12.
			newObject._nroLinRef = new BigInteger(_nroLinRef.toString());
												
			// Strings and the enum constants are shared, since this class never changes either in
			// place.
			newObject._tpoDocRef = _tpoDocRef;
			
			newObject._indGlobal = _indGlobal;
			
			newObject._isValidIndGlobal = _isValidIndGlobal;
						
			newObject._folioRef = _folioRef;
			
			// The DateTime is cloned rather than shared because setFchRef writes into the existing
			// object, which would otherwise change both copies.
			newObject._fchRef = (DateTime)_fchRef.clone();
			
			newObject._codRef = _codRef;
			
			newObject._isValidCodRef = _isValidCodRef;
											
			// When RazonRef is absent, the copy keeps the empty string that init set.
			if (_isValidRazonRef) 
			{
				newObject._razonRef = _razonRef;
			}
			
			newObject._isValidRazonRef = _isValidRazonRef;
								
			return newObject;
		} 
		catch (CloneNotSupportedException cnse) 
		{
			cnse.printStackTrace();
			throw new InternalError();
		}
		catch (LtException lte) 
		{
			lte.printStackTrace();
			throw new InternalError();
		} 		
	}
	
	public String getTargetNamespace() 
	{
		return "http://www.sii.cl/SiiDte";
	}
	
	public BigInteger getNroLinRef() throws LtException
	{
		return _nroLinRef;
	}
	
	public void setNroLinRef(java.math.BigInteger value) throws LtException
	{
		// Index 0 is the NroLinRef entry of getClassElementInfo; a value that fails the check
		// throws before the field changes.
		_elementInfo[0].checkRestriction(value);
		
		_nroLinRef = value;
	}
		
	
									
	public String getTpoDocRef() throws LtException
	{
		return _tpoDocRef;
	}
	
	public void setTpoDocRef(String value) throws LtException
	{
		// Whitespace handling comes first, so the restriction check sees the same text that is
		// stored.
		value = WhitespaceUtils.preserve(value);
		_elementInfo[1].checkRestriction(value);
		
		_tpoDocRef = value;
	}
		
	
											
    public ReferenciaA_IndGlobal getIndGlobal() throws LtException
	{
		// Reading an absent optional value is an error rather than a return of the placeholder n1.
		if (!_isValidIndGlobal) 
		{
			throw new LtInvalidStateException("The Property IndGlobal is not valid. Set IndGlobalValid = true");
		}
		return _indGlobal;
	}
	
	/**
	 * Setting a value also marks it present, so no separate setValidIndGlobal(true) call is
	 * needed.
	 */
	public void setIndGlobal(ReferenciaA_IndGlobal value) throws LtException
	{
		_indGlobal = value;
		_isValidIndGlobal = true;
	}
	
	
	public boolean isValidIndGlobal() 
	{
		return _isValidIndGlobal;
	}
	
	public void setValidIndGlobal(boolean value) throws LtException
	{
		// Only a real change resets the value to n1, and setting the flag to its current value
		// leaves the stored constant alone. Turning the flag on without a setter call makes
		// getIndGlobal return n1.
		if (value != _isValidIndGlobal) 
		{
			_indGlobal = ReferenciaA_IndGlobal.n1;
			_isValidIndGlobal = value;
		}
	}
						
	
											
	public String getFolioRef() throws LtException
	{
		return _folioRef;
	}
	
	public void setFolioRef(String value) throws LtException
	{
		value = WhitespaceUtils.preserve(value);
		_elementInfo[3].checkRestriction(value);
		
		_folioRef = value;
	}
		
	
									
	public DateTime getFchRef() throws LtException
	{
		return _fchRef;
	}
	
	public void setFchRef(DateTime value) throws LtException
	{
		_elementInfo[4].checkRestriction(value);
		
		// Writes into the existing _fchRef with its own type instead of replacing the field, so
		// the date type set in init is kept and getFchRef keeps returning that same object.
		_fchRef.setDateTime(value, _fchRef.getType());
	}
		
	
											
    public ReferenciaA_CodRef getCodRef() throws LtException
	{
		if (!_isValidCodRef) 
		{
			throw new LtInvalidStateException("The Property CodRef is not valid. Set CodRefValid = true");
		}
		return _codRef;
	}
	
	public void setCodRef(ReferenciaA_CodRef value) throws LtException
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
		// Same rule as setValidIndGlobal: a real change resets CodRef to n1 before the flag is
		// stored.
		if (value != _isValidCodRef) 
		{
			_codRef = ReferenciaA_CodRef.n1;
			_isValidCodRef = value;
		}
	}
						
	
											
	public String getRazonRef() throws LtException
	{
		if (!_isValidRazonRef) 
		{
			throw new LtInvalidStateException("The Property RazonRef is not valid. Set RazonRefValid = true");
		}
		return _razonRef;
	}
	
	public void setRazonRef(String value) throws LtException
	{
		value = WhitespaceUtils.preserve(value);
		// Index 6 is the RazonRef entry; a value that passes the check is both stored and marked
		// present.
		_elementInfo[6].checkRestriction(value);
		
		_isValidRazonRef = true;
		_razonRef = value;
	}
	
	
	public boolean isValidRazonRef() 
	{
		return _isValidRazonRef;
	}
	
	public void setValidRazonRef(boolean value) throws LtException
	{
		if (value != _isValidRazonRef) 
		{
			// setRazonRef clears the text and sets the flag to true, so the flag must be written
			// after it; setValidRazonRef(false) therefore ends with an empty, absent value.
			setRazonRef(""); 
			_isValidRazonRef = value;
		}
	}
						
	
   	public String getNamespace()
	{
		return "http://www.sii.cl/SiiDte";
 	}
	

	public XmlObjectBase getBase()
	{ 
		return this; 
	}

	/**
	 * Events sent by the base class need no handling here.
	 */
	protected void onEvent(XmlObjectBase msgSource, int msgType, Object additionalData) throws LtInvalidStateException
	{
	}

    protected BigInteger _nroLinRef;
    protected String _tpoDocRef;
    protected ReferenciaA_IndGlobal _indGlobal;
	/**
	 * False means the child is absent; the isValid getters report this flag to the element table.
	 */
	protected boolean _isValidIndGlobal;
    protected String _folioRef;
    protected DateTime _fchRef;
    protected ReferenciaA_CodRef _codRef;
	protected boolean _isValidCodRef;
    protected boolean _isValidRazonRef;
    protected String _razonRef;
  
	/**
	 * Static, so every instance shares one set of tables, each built on its first use.
	 */
	private static ParentElementInfo _parentElementInfo = null;
	private static volatile ElementInfo[] _elementInfo = null;
	private static AttributeInfo[] _attributeInfo = null;
	
	/**
	 * Describes the Referencia element itself as a sequence group in the namespace that
	 * getNamespace returns.
	 */
	protected ParentElementInfo getClassInfo() throws Exception
	{
		if (_parentElementInfo == null)
		{
			_parentElementInfo = new ParentElementInfo(
							XmlElementGroupType.Sequence,
			XmlElementType.Element,
			"Referencia",
			"http://www.sii.cl/SiiDte",
			true,
			false,
			null,
			null,
			ConversionType.type_None,
			null,
			false);
		
		}
		return _parentElementInfo;
	}
	
	protected ElementInfo[] getClassElementInfo() throws Exception
	{
		if (_elementInfo == null)
		{
			// The order is both the XML sequence order and the index each setter passes to
			// _elementInfo: NroLinRef 0, TpoDocRef 1, IndGlobal 2, FolioRef 3, FchRef 4, CodRef 5,
			// RazonRef 6. Getters and setters are found by name, so renaming one of them breaks
			// this lookup.
			_elementInfo = new ElementInfo[]
			{
				
				new ElementInfoSeqPrimMnd(
					"NroLinRef",
					"http://www.sii.cl/SiiDte",
					findGetterMethod("TelraNia.SiiDte.ReferenciaA", "getNroLinRef"),
					findSetterMethod("TelraNia.SiiDte.ReferenciaA", "setNroLinRef", "java.math.BigInteger"),
		
					null, 
					null,

					ConversionType.type_Integer,
					null,
					WhitespaceRule.Collapse,
					new PrimitiveRestrictions("", "-1", "-1", "1", "99", "", "", "-1") ),

				new ElementInfoSeqPrimMnd(
					"TpoDocRef",
					"http://www.sii.cl/SiiDte",
					findGetterMethod("TelraNia.SiiDte.ReferenciaA", "getTpoDocRef"),
					findSetterMethod("TelraNia.SiiDte.ReferenciaA", "setTpoDocRef", "java.lang.String"),
		
					null, 
					null,

					ConversionType.type_String,
					null,
					WhitespaceRule.Preserve,
					new PrimitiveRestrictions("", "1", "3", "", "", "", "", "-1") ),

	     		new ElementInfoSeqEnumOpt(
					"IndGlobal", 
					"http://www.sii.cl/SiiDte",
					findGetterMethod("TelraNia.SiiDte.ReferenciaA", "getIndGlobal"),
					findSetterMethod("TelraNia.SiiDte.ReferenciaA", "setIndGlobal", "TelraNia.SiiDte.ReferenciaA_IndGlobal"),
					findGetterMethod("TelraNia.SiiDte.ReferenciaA", "isValidIndGlobal"),
					null,
					null,
					getEnumFromString("TelraNia.SiiDte.ReferenciaA_IndGlobal")), 

				new ElementInfoSeqPrimMnd(
					"FolioRef",
					"http://www.sii.cl/SiiDte",
					findGetterMethod("TelraNia.SiiDte.ReferenciaA", "getFolioRef"),
					findSetterMethod("TelraNia.SiiDte.ReferenciaA", "setFolioRef", "java.lang.String"),
		
					null, 
					null,

					ConversionType.type_String,
					null,
					WhitespaceRule.Preserve,
					new PrimitiveRestrictions("", "1", "18", "", "", "", "", "-1") ),

				new ElementInfoSeqPrimMnd(
					"FchRef",
					"http://www.sii.cl/SiiDte",
					findGetterMethod("TelraNia.SiiDte.ReferenciaA", "getFchRef"),
					findSetterMethod("TelraNia.SiiDte.ReferenciaA", "setFchRef", "com.daltenex.ltxmllib12.DateTime"),
		
					null, 
					null,

					ConversionType.type_Date,
					null,
					WhitespaceRule.Collapse,
					new PrimitiveRestrictions("", "-1", "-1", "2000-01-01", "2050-12-31", "", "", "-1") ),

	     		new ElementInfoSeqEnumOpt(
					"CodRef", 
					"http://www.sii.cl/SiiDte",
					findGetterMethod("TelraNia.SiiDte.ReferenciaA", "getCodRef"),
					findSetterMethod("TelraNia.SiiDte.ReferenciaA", "setCodRef", "TelraNia.SiiDte.ReferenciaA_CodRef"),
					findGetterMethod("TelraNia.SiiDte.ReferenciaA", "isValidCodRef"),
					null,
					null,
					getEnumFromString("TelraNia.SiiDte.ReferenciaA_CodRef")), 

				new ElementInfoSeqPrimOpt(
					"RazonRef",
					"http://www.sii.cl/SiiDte",
					findGetterMethod("TelraNia.SiiDte.ReferenciaA", "getRazonRef"),
					findSetterMethod("TelraNia.SiiDte.ReferenciaA", "setRazonRef", "java.lang.String"),
		
					findGetterMethod("TelraNia.SiiDte.ReferenciaA", "isValidRazonRef"),
					null,
					null,
					ConversionType.type_String,
					null, 
					WhitespaceRule.Preserve,
					new PrimitiveRestrictions("", "-1", "90", "", "", "", "", "-1") ),

			};
		}
	
		return _elementInfo;
	}
		
	protected AttributeInfo[] getClassAttributeInfo() throws Exception
	{
		if (_attributeInfo == null)
		{
			// Referencia has no attributes, so this table is empty but not null.
			_attributeInfo = new AttributeInfo[]
			{
			};
		}
	
		return _attributeInfo;
	}
	
	
}
