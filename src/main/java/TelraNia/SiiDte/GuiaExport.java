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
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlGeneratedClass;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.data.ElementInfoSeqEnumOpt;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

import java.math.BigInteger;

public class GuiaExport extends XmlGeneratedClass {

	//fields
	// Sequence - Group
	protected GuiaExport_CdgTraslado		_cdgTraslado;
	/**
	 * Each value field is paired with a flag; while the flag is false the getter throws and the
	 * value holds the default left by init or by the setValid method.
	 */
	protected	boolean	_isValidCdgTraslado;
	protected	BigInteger		_folioAut;
	protected	boolean	_isValidFolioAut;
	protected	DateTime  		_fchAut;
	protected	boolean	_isValidFchAut;

	// Constructors
	public GuiaExport() {
		setElementName("GuiaExport");
		// Both constructors only differ in the element name; init runs after the name is set so
		// every instance starts with all three children absent.
		init();
	}

	public GuiaExport(String elementName) {
		setElementName(elementName);
		init();
	}

	// Methods
	protected void init() {
		try {
		   Registration.iRegistrationIndicator = 0;

			// Defaults: CdgTraslado n1, FolioAut zero and a date-only DateTime for FchAut, all
			// flagged absent.
			_cdgTraslado = GuiaExport_CdgTraslado.n1;
			_isValidCdgTraslado = false;
			_folioAut = BigInteger.ZERO;
			_isValidFolioAut = false;
			_fchAut = new DateTime(DateTimeType.date);
			_isValidFchAut = false;

			// Building the static metadata here guarantees _elementInfo exists before setFolioAut
			// or setFchAut index into it.
			this.getClassAttributeInfo();
			this.getClassElementInfo();
		} catch (LtException ex1) {
			ex1.printStackTrace();
			// Any failure during init is printed and turned into an InternalError, so a
			// constructor that hits one throws instead of returning.
			throw new InternalError(); 
		} catch (Exception ex1a) {
			ex1a.printStackTrace();
			throw new InternalError(); 
		}
	}

	public Object clone() throws CloneNotSupportedException {
      try {
		   // super.clone gives a shallow copy, then init resets the copy to defaults so absent
		   // children keep defaults instead of references to this object's values.
		   GuiaExport newObject = (GuiaExport) super.clone();
   		newObject.init();
   		// The enum constants are shared instances with final fields, so copying the reference is
   		// enough.
   		newObject._cdgTraslado = _cdgTraslado;
   		newObject._isValidCdgTraslado = _isValidCdgTraslado;
   		if (_isValidFolioAut) {
   			// A fresh BigInteger is built from the decimal text, e.g. 4521 becomes a new 4521.
   			newObject._folioAut = new BigInteger(_folioAut.toString());
   		}
   		newObject._isValidFolioAut = _isValidFolioAut;
   		if (_isValidFchAut) {
   			newObject._fchAut = (DateTime) _fchAut.clone();
   		}
   		newObject._isValidFchAut = _isValidFchAut;

   		return newObject;
      }
      catch (CloneNotSupportedException cnsex)
      {
         cnsex.printStackTrace();
         throw new InternalError();
      }
	}

	public String getTargetNamespace() {
		return "http://www.sii.cl/SiiDte";
	}

	// Sequence GuiaExport_CdgTraslado - Enum
	public GuiaExport_CdgTraslado getCdgTraslado() throws LtException {
		// Reading a child that was never set or was marked absent throws rather than returning the
		// default.
		if (!_isValidCdgTraslado) {
			throw new LtInvalidStateException("The Property CdgTraslado is not valid. Set CdgTrasladoValid = true");
		}
		return _cdgTraslado;
	}

	public void setCdgTraslado(GuiaExport_CdgTraslado value) throws LtException {
		// No restriction check is made for the enum, so any value, including null, is stored and
		// flagged present.
		_cdgTraslado = value;		_isValidCdgTraslado = true;
	}

	public boolean isValidCdgTraslado() {
		return _isValidCdgTraslado;
	}

	public void setValidCdgTraslado(boolean value) throws LtException {
		// Acts only when the flag changes, and then resets the value to n1 in either direction;
		// e.g. setValidCdgTraslado(true) on a new object yields n1 present, while calling it again
		// on a present child keeps its value.
		if (value != _isValidCdgTraslado) {
			_cdgTraslado = GuiaExport_CdgTraslado.n1;
			_isValidCdgTraslado = value;
		}
	}

	// Sequence FolioAut - CSimpleType
	public BigInteger getFolioAut() throws LtException {
		if (!_isValidFolioAut) {
			throw new LtInvalidStateException("The Property FolioAut is not valid. Set FolioAutValid = true");
		}
		return _folioAut;
	}

	public void setFolioAut(BigInteger value) throws LtException {
		// Index 1 is the FolioAut entry in getClassElementInfo; the check runs before any field
		// changes, so a rejected value leaves the old value and flag untouched.
		_elementInfo[1].checkRestriction(value);
		_isValidFolioAut = true;
		_folioAut = value;
	}

	public boolean isValidFolioAut() {
		return _isValidFolioAut;
	}

	public void setValidFolioAut(boolean value) throws LtException {
		if (value != _isValidFolioAut) {
			// Routed through setFolioAut, which sets the flag to true, so the next line must
			// restore the requested flag; e.g. setValidFolioAut(false) on a present child leaves
			// zero and false.
			setFolioAut(BigInteger.ZERO);
			_isValidFolioAut = value;
		}
	}

	// Sequence FchAut - CSimpleType
	public DateTime getFchAut() throws LtException {
		if (!_isValidFchAut) {
			throw new LtInvalidStateException("The Property FchAut is not valid. Set FchAutValid = true");
		}
		return _fchAut;
	}

	public void setFchAut(DateTime value) throws LtException {
		// Index 2 is the FchAut entry, whose restrictions list 2000-01-01 and 2050-12-31.
		_elementInfo[2].checkRestriction(value);
		_isValidFchAut = true;
		// The value is written into the DateTime already held, keeping its type, so _fchAut stays
		// the object created by init or clone rather than the caller's object.
		_fchAut.setDateTime(value, _fchAut.getType());
	}

	public boolean isValidFchAut() {
		return _isValidFchAut;
	}

	public void setValidFchAut(boolean value) throws LtException {
		if (value != _isValidFchAut) {
			// Resets to a fresh date-only DateTime directly, since it fails setFchAut's date range;
			// the flag is then set.
			_fchAut = new DateTime(DateTimeType.date);
			_isValidFchAut = value;
		}
	}

	// Methods - XmlGeneratedClass
	public String getNamespace() {
		return "http://www.sii.cl/SiiDte";
	}

	public XmlObjectBase getBase() {
		return this;
	}

	/**
	 * Events from the library are ignored by this element.
	 */
	protected void onEvent(XmlObjectBase source, int iEvent, Object oVal) throws LtInvalidStateException  {
	}

	// Methods - XmlClassInfo
	private static ParentElementInfo _parentElementInfo = null;
	/**
	 * These three arrays are static, so one set of metadata is built on first use and shared by
	 * every instance.
	 */
	private static volatile ElementInfo []_elementInfo = null;
	private static AttributeInfo [] _attributeInfo = null;

	protected ParentElementInfo getClassInfo() throws Exception {
		// Built on first call; it describes GuiaExport as a sequence element in the SiiDte
		// namespace.
		if(_parentElementInfo == null){
			_parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence,
				XmlElementType.Element, "GuiaExport", "http://www.sii.cl/SiiDte",
				true,
				false, null, null, 
				ConversionType.type_None,null,false);
		}
		return _parentElementInfo;
	}

	protected ElementInfo[] getClassElementInfo() throws Exception {
		if(_elementInfo == null) {
			// Entry order fixes the indices the setters use (0 CdgTraslado, 1 FolioAut, 2 FchAut);
			// each entry finds its getter, setter and validity method by class and method name, so
			// renaming any of them needs the matching string changed here.
			_elementInfo = new ElementInfo[] {
				new ElementInfoSeqEnumOpt("CdgTraslado","http://www.sii.cl/SiiDte",
					findGetterMethod("TelraNia.SiiDte.GuiaExport", "getCdgTraslado"), findSetterMethod("TelraNia.SiiDte.GuiaExport", "setCdgTraslado", "TelraNia.SiiDte.GuiaExport_CdgTraslado"),
					findGetterMethod("TelraNia.SiiDte.GuiaExport", "isValidCdgTraslado"),
					null, null, getEnumFromString("TelraNia.SiiDte.GuiaExport_CdgTraslado")),
				new ElementInfoSeqPrimOpt("FolioAut","http://www.sii.cl/SiiDte",
					findGetterMethod("TelraNia.SiiDte.GuiaExport", "getFolioAut"), findSetterMethod("TelraNia.SiiDte.GuiaExport", "setFolioAut", "java.math.BigInteger"),
					findGetterMethod("TelraNia.SiiDte.GuiaExport", "isValidFolioAut"),
					null, null, ConversionType.type_Integer, null,
					WhitespaceRule.Collapse,
					new PrimitiveRestrictions("", "-1", "-1", "0", "", "", "", "-1")),
				new ElementInfoSeqPrimOpt("FchAut","http://www.sii.cl/SiiDte",
					findGetterMethod("TelraNia.SiiDte.GuiaExport", "getFchAut"), findSetterMethod("TelraNia.SiiDte.GuiaExport", "setFchAut", "com.daltenex.ltxmllib12.DateTime"),
					findGetterMethod("TelraNia.SiiDte.GuiaExport", "isValidFchAut"),
					null, null, ConversionType.type_Date, null,
					WhitespaceRule.Collapse,
					new PrimitiveRestrictions("", "-1", "-1", "2000-01-01", "2050-12-31", "", "", "-1")),
			};
		}
		return _elementInfo;
	}

	protected AttributeInfo[] getClassAttributeInfo() throws Exception {
		if(_attributeInfo == null) {
			// The element has no attributes, so an empty array is cached.
			_attributeInfo = new AttributeInfo[] {
			};
		}
		return _attributeInfo;
	}

}
