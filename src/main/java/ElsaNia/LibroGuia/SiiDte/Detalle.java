package ElsaNia.LibroGuia.SiiDte;

import ElsaNia.LibroGuia_v10Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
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

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Define the type with name Detalle.
 *
 */
@SuppressWarnings( {"serial"} )
public class Detalle extends XmlGeneratedClass { 

	/* ********************************************
	 * 		                                    *
	 * 			START OF CLASS MEMBERS	           *
	 * 		                                    *
	 ********************************************** */

	/**
	 * Store the value for member Folio of type BigInteger.
	 * 
	 */
	protected BigInteger _folio;
	/**
	 *** Detalle_Anulado
	 *
	 */
	protected Detalle_Anulado _anulado;
	protected boolean _isValidAnulado;
	/**
	* Allows you to identify whether the property Anulado has been set. ie it exists in the document
	*/
	public boolean isValidAnulado() {
		return _isValidAnulado;
	}
	/**
	* Allows you to set whether the property Anulado exists in the document.
	* Note: You can set true multiple times, but setting it false any time after full clears the current Anulado if any. 
	* @param isValid set true if the property exists otherwise false
	*/
	public void setValidAnulado(boolean isValid) throws LtException {
		// Only a real change of state does anything. Either way the stored Anulado goes back to
		// n1, so turning the flag off and on again never brings back an earlier value.
		if (isValid != _isValidAnulado) {
			_anulado = Detalle_Anulado.n1;
			_isValidAnulado = isValid;
		}
	}

	/**
	 *** Detalle_Operacion
	 *
	 */
	protected Detalle_Operacion _operacion;
	protected boolean _isValidOperacion;
	/**
	* Allows you to identify whether the property Operacion has been set. ie it exists in the document
	*/
	public boolean isValidOperacion() {
		return _isValidOperacion;
	}
	/**
	* Allows you to set whether the property Operacion exists in the document.
	* Note: You can set true multiple times, but setting it false any time after full clears the current Operacion if any. 
	* @param isValid set true if the property exists otherwise false
	*/
	public void setValidOperacion(boolean isValid) throws LtException {
		// The same toggle rule as Anulado applies: any change of the flag resets Operacion to n1.
		if (isValid != _isValidOperacion) {
			_operacion = Detalle_Operacion.n1;
			_isValidOperacion = isValid;
		}
	}

	/**
	 *** Detalle_TpoOper
	 *
	 */
	protected Detalle_TpoOper _tpoOper;
	protected boolean _isValidTpoOper;
	/**
	* Allows you to identify whether the property TpoOper has been set. ie it exists in the document
	*/
	public boolean isValidTpoOper() {
		return _isValidTpoOper;
	}
	/**
	* Allows you to set whether the property TpoOper exists in the document.
	* Note: You can set true multiple times, but setting it false any time after full clears the current TpoOper if any. 
	* @param isValid set true if the property exists otherwise false
	*/
	public void setValidTpoOper(boolean isValid) throws LtException {
		// The same toggle rule applies: any change of the flag resets TpoOper to n1.
		if (isValid != _isValidTpoOper) {
			_tpoOper = Detalle_TpoOper.n1;
			_isValidTpoOper = isValid;
		}
	}

	/**
	 * Store the value for member FchDoc of type DateTime.
	 * 
	 */
	protected boolean _isValidFchDoc;
	protected DateTime _fchDoc;
	/**
	* Allows you to identify whether the property FchDoc has been set. ie it exists in the document
	*/
	public boolean isValidFchDoc() {
		return _isValidFchDoc;
	}
	/**
	* Allows you to set whether the property FchDoc exists in the document.
	* Note: You can set true multiple times, but setting it false any time after full clears the current FchDoc if any. 
	* @param isValid set true if the property exists otherwise false
	*/
	public void setValidFchDoc(boolean isValid) throws LtException {
		// The order matters here. setFchDoc always marks the member valid, so the flag has to be
		// assigned after it; otherwise passing false would leave FchDoc present.
		if (isValid != _isValidFchDoc) {
			// This writes an empty date-typed DateTime, so whatever was stored before is dropped
			// on any change of the flag.
			setFchDoc( new DateTime(DateTimeType.date));
			_isValidFchDoc = isValid;
		}
	}

	/**
	 * El rut del emisor del documento, debe estar acompañado del caracter Guion e incluir el dígito verificador.
	 * Store the value for member RUTDoc of type String.
	 * 
	 */
	protected boolean _isValidRUTDoc;
	protected String _rUTDoc;
	/**
	* Allows you to identify whether the property RUTDoc has been set. ie it exists in the document
	*/
	public boolean isValidRUTDoc() {
		return _isValidRUTDoc;
	}
	/**
	* Allows you to set whether the property RUTDoc exists in the document.
	* Note: You can set true multiple times, but setting it false any time after full clears the current RUTDoc if any. 
	* @param isValid set true if the property exists otherwise false
	*/
	public void setValidRUTDoc(boolean isValid) throws LtException {
		// The empty string is assigned directly, as in init(), since it does not pass the RUTDoc checks.
		// The flag is then assigned on the next line.
		if (isValid != _isValidRUTDoc) {
			_rUTDoc = "";
			_isValidRUTDoc = isValid;
		}
	}

	/**
	 * Nombre o Razón Social del emisor del documento.
	 * Store the value for member RznSoc of type String.
	 * 
	 */
	protected boolean _isValidRznSoc;
	protected String _rznSoc;
	/**
	* Allows you to identify whether the property RznSoc has been set. ie it exists in the document
	*/
	public boolean isValidRznSoc() {
		return _isValidRznSoc;
	}
	/**
	* Allows you to set whether the property RznSoc exists in the document.
	* Note: You can set true multiple times, but setting it false any time after full clears the current RznSoc if any. 
	* @param isValid set true if the property exists otherwise false
	*/
	public void setValidRznSoc(boolean isValid) throws LtException {
		// The setter always sets the flag to true, so the following assignment is what makes false
		// stick. It must stay after the call.
		if (isValid != _isValidRznSoc) {
			setRznSoc("");
			_isValidRznSoc = isValid;
		}
	}

	/**
	 * Monto del documento sin impuestos 
	 * Store the value for member MntNeto of type BigInteger.
	 * 
	 */
	protected boolean _isValidMntNeto;
	protected BigInteger _mntNeto;
	/**
	* Allows you to identify whether the property MntNeto has been set. ie it exists in the document
	*/
	public boolean isValidMntNeto() {
		return _isValidMntNeto;
	}
	/**
	* Allows you to set whether the property MntNeto exists in the document.
	* Note: You can set true multiple times, but setting it false any time after full clears the current MntNeto if any. 
	* @param isValid set true if the property exists otherwise false
	*/
	public void setValidMntNeto(boolean isValid) throws LtException {
		// The value resets to zero through the setter, and the flag is assigned afterwards for the
		// same reason as the other members.
		if (isValid != _isValidMntNeto) {
			setMntNeto( BigInteger.ZERO);
			_isValidMntNeto = isValid;
		}
	}

	/**
	 * Porcentaje de impuesto
	 * Store the value for member TasaImp of type BigDecimal.
	 * 
	 */
	protected boolean _isValidTasaImp;
	protected BigDecimal _tasaImp;
	/**
	* Allows you to identify whether the property TasaImp has been set. ie it exists in the document
	*/
	public boolean isValidTasaImp() {
		return _isValidTasaImp;
	}
	/**
	* Allows you to set whether the property TasaImp exists in the document.
	* Note: You can set true multiple times, but setting it false any time after full clears the current TasaImp if any. 
	* @param isValid set true if the property exists otherwise false
	*/
	public void setValidTasaImp(boolean isValid) throws LtException {
		// TasaImp resets to a zero BigDecimal through setTasaImp, which also runs the 0 to 100
		// restriction check.
		if (isValid != _isValidTasaImp) {
			setTasaImp( new BigDecimal(0));
			_isValidTasaImp = isValid;
		}
	}

	/**
	 * Monto del impuesto 
	 * Store the value for member IVA of type BigInteger.
	 * 
	 */
	protected boolean _isValidIVA;
	protected BigInteger _iVA;
	/**
	* Allows you to identify whether the property IVA has been set. ie it exists in the document
	*/
	public boolean isValidIVA() {
		return _isValidIVA;
	}
	/**
	* Allows you to set whether the property IVA exists in the document.
	* Note: You can set true multiple times, but setting it false any time after full clears the current IVA if any. 
	* @param isValid set true if the property exists otherwise false
	*/
	public void setValidIVA(boolean isValid) throws LtException {
		// IVA resets to zero through its setter, and the flag assignment comes last.
		if (isValid != _isValidIVA) {
			setIVA( BigInteger.ZERO);
			_isValidIVA = isValid;
		}
	}

	/**
	 * Monto total del documento 
	 * Store the value for member MntTotal of type BigInteger.
	 * 
	 */
	protected boolean _isValidMntTotal;
	protected BigInteger _mntTotal;
	/**
	* Allows you to identify whether the property MntTotal has been set. ie it exists in the document
	*/
	public boolean isValidMntTotal() {
		return _isValidMntTotal;
	}
	/**
	* Allows you to set whether the property MntTotal exists in the document.
	* Note: You can set true multiple times, but setting it false any time after full clears the current MntTotal if any. 
	* @param isValid set true if the property exists otherwise false
	*/
	public void setValidMntTotal(boolean isValid) throws LtException {
		// MntTotal resets to zero through its setter, and the flag assignment comes last.
		if (isValid != _isValidMntTotal) {
			setMntTotal( BigInteger.ZERO);
			_isValidMntTotal = isValid;
		}
	}

	/**
	 * Monto del documento modificado 
	 * Store the value for member MntModificado of type BigInteger.
	 * 
	 */
	protected boolean _isValidMntModificado;
	protected BigInteger _mntModificado;
	/**
	* Allows you to identify whether the property MntModificado has been set. ie it exists in the document
	*/
	public boolean isValidMntModificado() {
		return _isValidMntModificado;
	}
	/**
	* Allows you to set whether the property MntModificado exists in the document.
	* Note: You can set true multiple times, but setting it false any time after full clears the current MntModificado if any. 
	* @param isValid set true if the property exists otherwise false
	*/
	public void setValidMntModificado(boolean isValid) throws LtException {
		// MntModificado resets to zero through its setter, and the flag assignment comes last.
		if (isValid != _isValidMntModificado) {
			setMntModificado( BigInteger.ZERO);
			_isValidMntModificado = isValid;
		}
	}

	/**
	 *** DoctoType
	 *
	 */
	protected DoctoType _tpoDocRef;
	protected boolean _isValidTpoDocRef;
	/**
	* Allows you to identify whether the property TpoDocRef has been set. ie it exists in the document
	*/
	public boolean isValidTpoDocRef() {
		return _isValidTpoDocRef;
	}
	/**
	* Allows you to set whether the property TpoDocRef exists in the document.
	* Note: You can set true multiple times, but setting it false any time after full clears the current TpoDocRef if any. 
	* @param isValid set true if the property exists otherwise false
	*/
	public void setValidTpoDocRef(boolean isValid) throws LtException {
		// TpoDocRef is reset straight to DoctoType.n30 with no restriction check, as enum members
		// have none here.
		if (isValid != _isValidTpoDocRef) {
			_tpoDocRef = DoctoType.n30;
			_isValidTpoDocRef = isValid;
		}
	}

	/**
	 * Folio del documento modificado 
	 * Store the value for member FolioDocRef of type BigInteger.
	 * 
	 */
	protected boolean _isValidFolioDocRef;
	protected BigInteger _folioDocRef;
	/**
	* Allows you to identify whether the property FolioDocRef has been set. ie it exists in the document
	*/
	public boolean isValidFolioDocRef() {
		return _isValidFolioDocRef;
	}
	/**
	* Allows you to set whether the property FolioDocRef exists in the document.
	* Note: You can set true multiple times, but setting it false any time after full clears the current FolioDocRef if any. 
	* @param isValid set true if the property exists otherwise false
	*/
	public void setValidFolioDocRef(boolean isValid) throws LtException {
		// Zero is assigned directly, as in init(), because the restriction entry carries "1" in the
		// same slot as Folio. The flag is assigned afterwards.
		if (isValid != _isValidFolioDocRef) {
			_folioDocRef = BigInteger.ZERO;
			_isValidFolioDocRef = isValid;
		}
	}

	/**
	 * Fecha del documento modificado 
	 * Store the value for member FchDocRef of type DateTime.
	 * 
	 */
	protected boolean _isValidFchDocRef;
	protected DateTime _fchDocRef;
	/**
	* Allows you to identify whether the property FchDocRef has been set. ie it exists in the document
	*/
	public boolean isValidFchDocRef() {
		return _isValidFchDocRef;
	}
	/**
	* Allows you to set whether the property FchDocRef exists in the document.
	* Note: You can set true multiple times, but setting it false any time after full clears the current FchDocRef if any. 
	* @param isValid set true if the property exists otherwise false
	*/
	public void setValidFchDocRef(boolean isValid) throws LtException {
		// The flag change resets FchDocRef to an empty date-typed DateTime, and the flag
		// assignment must come after the setter.
		if (isValid != _isValidFchDocRef) {
			setFchDocRef( new DateTime(DateTimeType.date));
			_isValidFchDocRef = isValid;
		}
	}


	/********************************************
	 * 		                                    *
	 * 			END OF CLASS MEMBERS	           *
	 * 		                                    *
	 ********************************************** */



	//--------------------------------------------
	// Constructors - default, external/public
	//--------------------------------------------

	/**
	* Default Constructor 
	* 
	* eg. Detalle myDetalleObj = new Detalle();
	*/
	public Detalle() { 
		 // The element name has to be set before init(), matching the order in the named
		 // constructor.
		 setElementName("Detalle"); 
		 init();
	}

	/**
	* Overloaded Constructor allows top level xml Element name to be specified. 
	* 				
	* @param elementName - name of the element in the instance document
	*/
	public Detalle(String elementName) { 
	
		setElementName(elementName); 
		init();
	}


	/**
	* init performs any data member initialization and instanciation
	*/
	protected void init() {

		try {
			// init() runs from both constructors and from clone(). Every member is given a fresh
			// default object, so no instance shares a mutable DateTime with another.
			Registration.iRegistrationIndicator = 0;


			// Folio has no validity flag. It is a mandatory element (ElementInfoSeqPrimMnd) and
			// always holds a value, starting at zero.
			_folio = BigInteger.ZERO;

			_isValidAnulado = false;
			_anulado = Detalle_Anulado.n1;
			_isValidOperacion = false;
			_operacion = Detalle_Operacion.n1;
			_isValidTpoOper = false;
			_tpoOper = Detalle_TpoOper.n1;

			_isValidFchDoc = false;
			// FchDoc and FchDocRef are created as date-typed DateTimes. Their setters keep this
			// type, so the members stay plain dates whatever DateTime is passed in.
			_fchDoc = new DateTime(DateTimeType.date);
			_isValidRUTDoc = false;
			_rUTDoc = "";
			_isValidRznSoc = false;
			_rznSoc = "";

			_isValidMntNeto = false;
			_mntNeto = BigInteger.ZERO;
			_isValidTasaImp = false;
			_tasaImp = new BigDecimal(0);
			_isValidIVA = false;
			_iVA = BigInteger.ZERO;

			_isValidMntTotal = false;
			_mntTotal = BigInteger.ZERO;
			_isValidMntModificado = false;
			_mntModificado = BigInteger.ZERO;
			_isValidTpoDocRef = false;
			_tpoDocRef = DoctoType.n30;
			_isValidFolioDocRef = false;
			_folioDocRef = BigInteger.ZERO;
			_isValidFchDocRef = false;
			_fchDocRef = new DateTime(DateTimeType.date);

			// These calls build the shared static metadata tables on first use. Setters index into
			// _elementInfo, so it must exist before any setter is called.
			getClassAttributeInfo();
			getClassElementInfo();
		} 
		catch (LtException e) {
			// this should never happen in init
			e.printStackTrace();
			// Any failure while building defaults or metadata is turned into InternalError, so
			// constructors never throw a checked exception.
			throw new InternalError();
		}  
		catch (Exception ex) {
			ex.printStackTrace();
			throw new InternalError();
		}
	}

	/**
	* Clone - create a deep copy of this object
	*/
	public Object clone() throws CloneNotSupportedException {

		Detalle clonedObj = null;

		try {
			// After super.clone() the copy would still share this object's DateTime instances.
			// init() replaces every member with fresh defaults before the values are copied over.
			clonedObj = (Detalle)super.clone();
			clonedObj.init();

			// clone all the simple type data members

			clonedObj._folio = new BigInteger(_folio.toString());


			// Enum constants are shared as-is, since there is only one instance of each.
			clonedObj._anulado = _anulado;
			clonedObj._isValidAnulado = _isValidAnulado;
			clonedObj._operacion = _operacion;
			clonedObj._isValidOperacion = _isValidOperacion;
			clonedObj._tpoOper = _tpoOper;
			clonedObj._isValidTpoOper = _isValidTpoOper;

			// Values are copied only for members marked valid. For invalid members the clone keeps
			// the defaults set by init(), not this object's leftover value.
			if (_isValidFchDoc) {
				clonedObj._fchDoc = (DateTime)_fchDoc.clone();
			} 
			clonedObj._isValidFchDoc = _isValidFchDoc;
			if (_isValidRUTDoc) {
				// Strings are immutable, so sharing the reference is enough.
				clonedObj._rUTDoc = _rUTDoc;
			} 
			clonedObj._isValidRUTDoc = _isValidRUTDoc;
			if (_isValidRznSoc) {
				clonedObj._rznSoc = _rznSoc;
			} 
			clonedObj._isValidRznSoc = _isValidRznSoc;

			if (_isValidMntNeto) {
				clonedObj._mntNeto = new BigInteger(_mntNeto.toString());
			} 
			clonedObj._isValidMntNeto = _isValidMntNeto;
			if (_isValidTasaImp) {
				clonedObj._tasaImp = new BigDecimal(_tasaImp.toString());
			} 
			clonedObj._isValidTasaImp = _isValidTasaImp;
			if (_isValidIVA) {
				clonedObj._iVA = new BigInteger(_iVA.toString());
			} 
			clonedObj._isValidIVA = _isValidIVA;

			if (_isValidMntTotal) {
				clonedObj._mntTotal = new BigInteger(_mntTotal.toString());
			} 
			clonedObj._isValidMntTotal = _isValidMntTotal;
			if (_isValidMntModificado) {
				clonedObj._mntModificado = new BigInteger(_mntModificado.toString());
			} 
			clonedObj._isValidMntModificado = _isValidMntModificado;
			clonedObj._tpoDocRef = _tpoDocRef;
			clonedObj._isValidTpoDocRef = _isValidTpoDocRef;
			if (_isValidFolioDocRef) {
				clonedObj._folioDocRef = new BigInteger(_folioDocRef.toString());
			} 
			clonedObj._isValidFolioDocRef = _isValidFolioDocRef;
			if (_isValidFchDocRef) {
				clonedObj._fchDocRef = (DateTime)_fchDocRef.clone();
			} 
			clonedObj._isValidFchDocRef = _isValidFchDocRef;


		} 
		catch (CloneNotSupportedException e) {
			e.printStackTrace();
			throw new InternalError();
		}
		catch (LtException ie) {
			ie.printStackTrace();
			throw new InternalError();
		}

		return clonedObj;
	}



	/**
	* getTargetNamespace
	* 
	* @return String -- Namespace requested
	*/
	public String getTargetNamespace(){

		return "http://www.sii.cl/SiiDte";
	}

	// get the value for member Folio
	public BigInteger getFolio() throws LtException {  

 		
		// return the simple value  
		return _folio;

	}

	// Sets the value for BigInteger Folio
	public void setFolio(BigInteger folio) throws LtException  {
 		
		// validate the value based on the current restrictions
		_elementInfo[0].checkRestriction(folio);

		_folio = folio;
	}



	// get the value for member Anulado
	public Detalle_Anulado getAnulado() throws LtException {  

		// Optional Data member 
 		
		if (!_isValidAnulado) {   
			// Getters of optional members throw rather than return the default, so callers must
			// check isValidX() first or catch LtInvalidStateException.
			throw new LtInvalidStateException("The Property Anulado is not valid. Set AnuladoValid = true");  
		}
		
		return _anulado;   
	}

	// set the value for member Anulado
	public void setAnulado(Detalle_Anulado  anulado) throws LtException {

		// Enum setters do no restriction check; any assignment marks the member present.
		_anulado = anulado;

		_isValidAnulado = true;
	}



	// get the value for member Operacion
	public Detalle_Operacion getOperacion() throws LtException {  

		// Optional Data member 
 		
		if (!_isValidOperacion) {   
			throw new LtInvalidStateException("The Property Operacion is not valid. Set OperacionValid = true");  
		}
		
		return _operacion;   
	}

	// set the value for member Operacion
	public void setOperacion(Detalle_Operacion  operacion) throws LtException {

		_operacion = operacion;

		_isValidOperacion = true;
	}



	// get the value for member TpoOper
	public Detalle_TpoOper getTpoOper() throws LtException {  

		// Optional Data member 
 		
		if (!_isValidTpoOper) {   
			throw new LtInvalidStateException("The Property TpoOper is not valid. Set TpoOperValid = true");  
		}
		
		return _tpoOper;   
	}

	// set the value for member TpoOper
	public void setTpoOper(Detalle_TpoOper  tpoOper) throws LtException {

		_tpoOper = tpoOper;

		_isValidTpoOper = true;
	}


	// get the value for member FchDoc
	public DateTime getFchDoc() throws LtException {  

		// Optional Data member 
		// return the simple value  
		if (!_isValidFchDoc) {  
			throw new LtInvalidStateException("The Property FchDoc is not valid. Set FchDocValid = true");  
		}
		return _fchDoc;  

	}

	// Sets the value for DateTime FchDoc
	public void setFchDoc(DateTime  fchDoc) throws LtException  {
 		
		// validate the value based on the current restrictions
		_elementInfo[4].checkRestriction(fchDoc);

		_isValidFchDoc = true;
		// The value is written into the existing _fchDoc, keeping its date type, instead of
		// storing the argument. Later changes to the caller's object therefore do not touch this
		// member through this reference.
		_fchDoc.setDateTime(fchDoc, _fchDoc.getType());
	}


	// get the value for member RUTDoc
	public String getRUTDoc() throws LtException {  

		// Optional Data member 
		// return the simple value  
		if (!_isValidRUTDoc) {  
			throw new LtInvalidStateException("The Property RUTDoc is not valid. Set RUTDocValid = true");  
		}
		return _rUTDoc; 

	}

	// Sets the value for String RUTDoc
	public void setRUTDoc(String  rUTDoc) throws LtException  {
 		
		 // WhiteSpace Rule
		 String whiteSpaceRuleResult = WhitespaceUtils.preserve(rUTDoc);

        // validate the value based on the current restrictions
		_elementInfo[5].checkRestriction(whiteSpaceRuleResult);

		_isValidRUTDoc = true;
		_rUTDoc = whiteSpaceRuleResult;
	}


	// get the value for member RznSoc
	public String getRznSoc() throws LtException {  

		// Optional Data member 
		// return the simple value  
		if (!_isValidRznSoc) {  
			throw new LtInvalidStateException("The Property RznSoc is not valid. Set RznSocValid = true");  
		}
		return _rznSoc; 

	}

	// Sets the value for String RznSoc
	public void setRznSoc(String  rznSoc) throws LtException  {
 		
		 // WhiteSpace Rule
		 String whiteSpaceRuleResult = WhitespaceUtils.preserve(rznSoc);

        // validate the value based on the current restrictions
		_elementInfo[6].checkRestriction(whiteSpaceRuleResult);

		_isValidRznSoc = true;
		_rznSoc = whiteSpaceRuleResult;
	}


	// get the value for member MntNeto
	public BigInteger getMntNeto() throws LtException {  

		// Optional Data member 
		// return the simple value  
		if (!_isValidMntNeto) {  
			throw new LtInvalidStateException("The Property MntNeto is not valid. Set MntNetoValid = true");  
		}
		return _mntNeto;  

	}

	// Sets the value for BigInteger MntNeto
	public void setMntNeto(BigInteger  mntNeto) throws LtException  {
 		
		// validate the value based on the current restrictions
		_elementInfo[7].checkRestriction(mntNeto);

		_isValidMntNeto = true;
		_mntNeto = mntNeto;
	}


	// get the value for member TasaImp
	public BigDecimal getTasaImp() throws LtException {  

		// Optional Data member 
		// return the simple value  
		if (!_isValidTasaImp) {  
			throw new LtInvalidStateException("The Property TasaImp is not valid. Set TasaImpValid = true");  
		}
		return _tasaImp;  

	}

	// Sets the value for BigDecimal TasaImp
	public void setTasaImp(BigDecimal  tasaImp) throws LtException  {
 		
		// validate the value based on the current restrictions
		_elementInfo[8].checkRestriction(tasaImp);

		_isValidTasaImp = true;
		_tasaImp = tasaImp;
	}


	// get the value for member IVA
	public BigInteger getIVA() throws LtException {  

		// Optional Data member 
		// return the simple value  
		if (!_isValidIVA) {  
			throw new LtInvalidStateException("The Property IVA is not valid. Set IVAValid = true");  
		}
		return _iVA;  

	}

	// Sets the value for BigInteger IVA
	public void setIVA(BigInteger  iVA) throws LtException  {
 		
		// validate the value based on the current restrictions
		_elementInfo[9].checkRestriction(iVA);

		_isValidIVA = true;
		_iVA = iVA;
	}


	// get the value for member MntTotal
	public BigInteger getMntTotal() throws LtException {  

		// Optional Data member 
		// return the simple value  
		if (!_isValidMntTotal) {  
			throw new LtInvalidStateException("The Property MntTotal is not valid. Set MntTotalValid = true");  
		}
		return _mntTotal;  

	}

	// Sets the value for BigInteger MntTotal
	public void setMntTotal(BigInteger  mntTotal) throws LtException  {
 		
		// validate the value based on the current restrictions
		_elementInfo[10].checkRestriction(mntTotal);

		_isValidMntTotal = true;
		_mntTotal = mntTotal;
	}


	// get the value for member MntModificado
	public BigInteger getMntModificado() throws LtException {  

		// Optional Data member 
		// return the simple value  
		if (!_isValidMntModificado) {  
			throw new LtInvalidStateException("The Property MntModificado is not valid. Set MntModificadoValid = true");  
		}
		return _mntModificado;  

	}

	// Sets the value for BigInteger MntModificado
	public void setMntModificado(BigInteger  mntModificado) throws LtException  {
 		
		// validate the value based on the current restrictions
		_elementInfo[11].checkRestriction(mntModificado);

		_isValidMntModificado = true;
		_mntModificado = mntModificado;
	}



	// get the value for member TpoDocRef
	public DoctoType getTpoDocRef() throws LtException {  

		// Optional Data member 
 		
		if (!_isValidTpoDocRef) {   
			throw new LtInvalidStateException("The Property TpoDocRef is not valid. Set TpoDocRefValid = true");  
		}
		
		return _tpoDocRef;   
	}

	// set the value for member TpoDocRef
	public void setTpoDocRef(DoctoType  tpoDocRef) throws LtException {

		_tpoDocRef = tpoDocRef;

		_isValidTpoDocRef = true;
	}


	// get the value for member FolioDocRef
	public BigInteger getFolioDocRef() throws LtException {  

		// Optional Data member 
		// return the simple value  
		if (!_isValidFolioDocRef) {  
			throw new LtInvalidStateException("The Property FolioDocRef is not valid. Set FolioDocRefValid = true");  
		}
		return _folioDocRef;  

	}

	// Sets the value for BigInteger FolioDocRef
	public void setFolioDocRef(BigInteger  folioDocRef) throws LtException  {
 		
		// validate the value based on the current restrictions
		_elementInfo[13].checkRestriction(folioDocRef);

		_isValidFolioDocRef = true;
		_folioDocRef = folioDocRef;
	}


	// get the value for member FchDocRef
	public DateTime getFchDocRef() throws LtException {  

		// Optional Data member 
		// return the simple value  
		if (!_isValidFchDocRef) {  
			throw new LtInvalidStateException("The Property FchDocRef is not valid. Set FchDocRefValid = true");  
		}
		return _fchDocRef;  

	}

	// Sets the value for DateTime FchDocRef
	public void setFchDocRef(DateTime  fchDocRef) throws LtException  {
 		
		// validate the value based on the current restrictions
		_elementInfo[14].checkRestriction(fchDocRef);

		_isValidFchDocRef = true;
		// The argument is copied into the existing date-typed _fchDocRef rather than stored, in
		// the same way as FchDoc.
		_fchDocRef.setDateTime(fchDocRef, _fchDocRef.getType());
	}


	/**
	* getNamespace
	* 	
  	* @return String -- Namespace of this object
	*/
	public String getNamespace(){
		return "http://www.sii.cl/SiiDte";
	}

	/**
	* getBase
	*   
	* @return object -- the instance of this object
	*/
	public XmlObjectBase getBase(){
		return this;    
	}

	/**
	* onEvent - no action is taken for this class.
	*            
	* @param sender
	* @param event
	* @param cause
	*/
	protected void onEvent(XmlObjectBase sender, int event, Object cause) throws LtInvalidStateException {
 		
	}

 	/************************************************
 	 * 					  	 	  				    *
 	 *        		Class Information	  		    *
 	 * 					   						    *
 	 ************************************************/	

	private static ParentElementInfo _parentElementInfo = null;
	// These tables are static, so they are built once and shared by every Detalle instance. They
	// are filled lazily on the first call of the get methods.
	private static ElementInfo []_elementInfo = null;
	private static AttributeInfo []_attributeInfo = null;

	// The parent info describes Detalle as a sequence element in the SiiDte namespace, with no
	// group, element or restriction data of its own.
	protected ParentElementInfo getClassInfo()  throws Exception {

		if (_parentElementInfo==null) {
			_parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "Detalle", "http://www.sii.cl/SiiDte", true, false,		
				null, //Group Info (only used with choice)
				null, // Element Info
				com.daltenex.ltxmllib12.ConversionType.type_None,
				null, // Restrictions - "{null} if there are none"											
				false
				); 
 		}

		return _parentElementInfo;
	}

	// The order of entries here is the element order of the sequence and also fixes the indexes
	// used by the setters. The getter and setter names are looked up by string, so renaming a
	// method without updating its entry here breaks the lookup.
	protected ElementInfo[] getClassElementInfo() throws Exception {
	if (_elementInfo==null) {
		// Folio is the only mandatory entry. Every other member is optional and names its isValid
		// method, so it is written only when that method reports true.
		_elementInfo =  new ElementInfo[] {

		// Member Field Folio
		new ElementInfoSeqPrimMnd(
			"Folio" /* Name */, 
			"http://www.sii.cl/SiiDte" /* Namespace */, 
			findGetterMethod("ElsaNia.LibroGuia.SiiDte.Detalle", "getFolio"), /* Getter Member Function Name */  
			findSetterMethod("ElsaNia.LibroGuia.SiiDte.Detalle", "setFolio", "java.math.BigInteger"), /* Setter Member Function Name */   
			null, /*Use Member Name */  
			null, /* Use Type Name */  
			com.daltenex.ltxmllib12.ConversionType.type_Integer,  /* Simple Type */
			null, /* Fixed Value */
			WhitespaceRule.Collapse, /* WhiteSpace Rule */
			new PrimitiveRestrictions("" /* Pattern */, "-1", "-1", 
			"1", "", "", "", "-1") /* Restrictions */), // end of Member Folio

		// Member Field Anulado
		new ElementInfoSeqEnumOpt(
			"Anulado" /* Name */, 
			"http://www.sii.cl/SiiDte" /* Namespace */, 
			findGetterMethod("ElsaNia.LibroGuia.SiiDte.Detalle", "getAnulado"), /* Getter Member Function Name */  
			findSetterMethod("ElsaNia.LibroGuia.SiiDte.Detalle", "setAnulado", "ElsaNia.LibroGuia.SiiDte.Detalle_Anulado"), /* Setter Member Function Name */   
			findGetterMethod("ElsaNia.LibroGuia.SiiDte.Detalle", "isValidAnulado"), /* isMemberValid Function Name */
			null, /*Use Member Name */  
			null, /* Use Type Name */  
			getEnumFromString("ElsaNia.LibroGuia.SiiDte.Detalle_Anulado")), // end of Member Field Anulado

		// Member Field Operacion
		new ElementInfoSeqEnumOpt(
			"Operacion" /* Name */, 
			"http://www.sii.cl/SiiDte" /* Namespace */, 
			findGetterMethod("ElsaNia.LibroGuia.SiiDte.Detalle", "getOperacion"), /* Getter Member Function Name */  
			findSetterMethod("ElsaNia.LibroGuia.SiiDte.Detalle", "setOperacion", "ElsaNia.LibroGuia.SiiDte.Detalle_Operacion"), /* Setter Member Function Name */   
			findGetterMethod("ElsaNia.LibroGuia.SiiDte.Detalle", "isValidOperacion"), /* isMemberValid Function Name */
			null, /*Use Member Name */  
			null, /* Use Type Name */  
			getEnumFromString("ElsaNia.LibroGuia.SiiDte.Detalle_Operacion")), // end of Member Field Operacion

		// Member Field TpoOper
		new ElementInfoSeqEnumOpt(
			"TpoOper" /* Name */, 
			"http://www.sii.cl/SiiDte" /* Namespace */, 
			findGetterMethod("ElsaNia.LibroGuia.SiiDte.Detalle", "getTpoOper"), /* Getter Member Function Name */  
			findSetterMethod("ElsaNia.LibroGuia.SiiDte.Detalle", "setTpoOper", "ElsaNia.LibroGuia.SiiDte.Detalle_TpoOper"), /* Setter Member Function Name */   
			findGetterMethod("ElsaNia.LibroGuia.SiiDte.Detalle", "isValidTpoOper"), /* isMemberValid Function Name */
			null, /*Use Member Name */  
			null, /* Use Type Name */  
			getEnumFromString("ElsaNia.LibroGuia.SiiDte.Detalle_TpoOper")), // end of Member Field TpoOper

		// Member Field FchDoc
		new ElementInfoSeqPrimOpt(
			"FchDoc" /* Name */, 
			"http://www.sii.cl/SiiDte" /* Namespace */, 
			findGetterMethod("ElsaNia.LibroGuia.SiiDte.Detalle", "getFchDoc"), /* Getter Member Function Name */  
			findSetterMethod("ElsaNia.LibroGuia.SiiDte.Detalle", "setFchDoc", "com.daltenex.ltxmllib12.DateTime"), /* Setter Member Function Name */   
			findGetterMethod("ElsaNia.LibroGuia.SiiDte.Detalle", "isValidFchDoc"), /* isMemberValid Function Name */
			null, /*Use Member Name */  
			null, /* Use Type Name */  
			com.daltenex.ltxmllib12.ConversionType.type_Date,  /* Simple Type */
			null, /* Fixed Value */
			WhitespaceRule.Collapse, /* WhiteSpace Rule */
			new PrimitiveRestrictions("" /* Pattern */, "-1", "-1", 
			"", "", "", "", "-1") /* Restrictions */), // end of Member Field FchDoc

		// Member Field RUTDoc
		new ElementInfoSeqPrimOpt(
			"RUTDoc" /* Name */, 
			"http://www.sii.cl/SiiDte" /* Namespace */, 
			findGetterMethod("ElsaNia.LibroGuia.SiiDte.Detalle", "getRUTDoc"), /* Getter Member Function Name */  
			findSetterMethod("ElsaNia.LibroGuia.SiiDte.Detalle", "setRUTDoc", "java.lang.String"), /* Setter Member Function Name */   
			findGetterMethod("ElsaNia.LibroGuia.SiiDte.Detalle", "isValidRUTDoc"), /* isMemberValid Function Name */
			null, /*Use Member Name */  
			null, /* Use Type Name */  
			com.daltenex.ltxmllib12.ConversionType.type_String,  /* Simple Type */
			null, /* Fixed Value */
			WhitespaceRule.Preserve, /* WhiteSpace Rule */
			new PrimitiveRestrictions("[0-9]+-([0-9]|K)" /* Pattern */, "-1", "10", 
			"", "", "", "", "-1") /* Restrictions */), // end of Member Field RUTDoc

		// Member Field RznSoc
		new ElementInfoSeqPrimOpt(
			"RznSoc" /* Name */, 
			"http://www.sii.cl/SiiDte" /* Namespace */, 
			findGetterMethod("ElsaNia.LibroGuia.SiiDte.Detalle", "getRznSoc"), /* Getter Member Function Name */  
			findSetterMethod("ElsaNia.LibroGuia.SiiDte.Detalle", "setRznSoc", "java.lang.String"), /* Setter Member Function Name */   
			findGetterMethod("ElsaNia.LibroGuia.SiiDte.Detalle", "isValidRznSoc"), /* isMemberValid Function Name */
			null, /*Use Member Name */  
			null, /* Use Type Name */  
			com.daltenex.ltxmllib12.ConversionType.type_String,  /* Simple Type */
			null, /* Fixed Value */
			WhitespaceRule.Preserve, /* WhiteSpace Rule */
			new PrimitiveRestrictions("" /* Pattern */, "-1", "50", 
			"", "", "", "", "-1") /* Restrictions */), // end of Member Field RznSoc

		// Member Field MntNeto
		new ElementInfoSeqPrimOpt(
			"MntNeto" /* Name */, 
			"http://www.sii.cl/SiiDte" /* Namespace */, 
			findGetterMethod("ElsaNia.LibroGuia.SiiDte.Detalle", "getMntNeto"), /* Getter Member Function Name */  
			findSetterMethod("ElsaNia.LibroGuia.SiiDte.Detalle", "setMntNeto", "java.math.BigInteger"), /* Setter Member Function Name */   
			findGetterMethod("ElsaNia.LibroGuia.SiiDte.Detalle", "isValidMntNeto"), /* isMemberValid Function Name */
			null, /*Use Member Name */  
			null, /* Use Type Name */  
			com.daltenex.ltxmllib12.ConversionType.type_Integer,  /* Simple Type */
			null, /* Fixed Value */
			WhitespaceRule.Collapse, /* WhiteSpace Rule */
			new PrimitiveRestrictions("" /* Pattern */, "-1", "-1", 
			"0", "", "", "", "-1") /* Restrictions */), // end of Member Field MntNeto

		// Member Field TasaImp
		new ElementInfoSeqPrimOpt(
			"TasaImp" /* Name */, 
			"http://www.sii.cl/SiiDte" /* Namespace */, 
			findGetterMethod("ElsaNia.LibroGuia.SiiDte.Detalle", "getTasaImp"), /* Getter Member Function Name */  
			findSetterMethod("ElsaNia.LibroGuia.SiiDte.Detalle", "setTasaImp", "java.math.BigDecimal"), /* Setter Member Function Name */   
			findGetterMethod("ElsaNia.LibroGuia.SiiDte.Detalle", "isValidTasaImp"), /* isMemberValid Function Name */
			null, /*Use Member Name */  
			null, /* Use Type Name */  
			com.daltenex.ltxmllib12.ConversionType.type_Decimal,  /* Simple Type */
			null, /* Fixed Value */
			WhitespaceRule.Collapse, /* WhiteSpace Rule */
			new PrimitiveRestrictions("" /* Pattern */, "-1", "-1", 
			"0", "100", "", "", "-1") /* Restrictions */), // end of Member Field TasaImp

		// Member Field IVA
		new ElementInfoSeqPrimOpt(
			"IVA" /* Name */, 
			"http://www.sii.cl/SiiDte" /* Namespace */, 
			findGetterMethod("ElsaNia.LibroGuia.SiiDte.Detalle", "getIVA"), /* Getter Member Function Name */  
			findSetterMethod("ElsaNia.LibroGuia.SiiDte.Detalle", "setIVA", "java.math.BigInteger"), /* Setter Member Function Name */   
			findGetterMethod("ElsaNia.LibroGuia.SiiDte.Detalle", "isValidIVA"), /* isMemberValid Function Name */
			null, /*Use Member Name */  
			null, /* Use Type Name */  
			com.daltenex.ltxmllib12.ConversionType.type_Integer,  /* Simple Type */
			null, /* Fixed Value */
			WhitespaceRule.Collapse, /* WhiteSpace Rule */
			new PrimitiveRestrictions("" /* Pattern */, "-1", "-1", 
			"0", "", "", "", "-1") /* Restrictions */), // end of Member Field IVA

		// Member Field MntTotal
		new ElementInfoSeqPrimOpt(
			"MntTotal" /* Name */, 
			"http://www.sii.cl/SiiDte" /* Namespace */, 
			findGetterMethod("ElsaNia.LibroGuia.SiiDte.Detalle", "getMntTotal"), /* Getter Member Function Name */  
			findSetterMethod("ElsaNia.LibroGuia.SiiDte.Detalle", "setMntTotal", "java.math.BigInteger"), /* Setter Member Function Name */   
			findGetterMethod("ElsaNia.LibroGuia.SiiDte.Detalle", "isValidMntTotal"), /* isMemberValid Function Name */
			null, /*Use Member Name */  
			null, /* Use Type Name */  
			com.daltenex.ltxmllib12.ConversionType.type_Integer,  /* Simple Type */
			null, /* Fixed Value */
			WhitespaceRule.Collapse, /* WhiteSpace Rule */
			new PrimitiveRestrictions("" /* Pattern */, "-1", "-1", 
			"0", "", "", "", "-1") /* Restrictions */), // end of Member Field MntTotal

		// Member Field MntModificado
		new ElementInfoSeqPrimOpt(
			"MntModificado" /* Name */, 
			"http://www.sii.cl/SiiDte" /* Namespace */, 
			findGetterMethod("ElsaNia.LibroGuia.SiiDte.Detalle", "getMntModificado"), /* Getter Member Function Name */  
			findSetterMethod("ElsaNia.LibroGuia.SiiDte.Detalle", "setMntModificado", "java.math.BigInteger"), /* Setter Member Function Name */   
			findGetterMethod("ElsaNia.LibroGuia.SiiDte.Detalle", "isValidMntModificado"), /* isMemberValid Function Name */
			null, /*Use Member Name */  
			null, /* Use Type Name */  
			com.daltenex.ltxmllib12.ConversionType.type_Integer,  /* Simple Type */
			null, /* Fixed Value */
			WhitespaceRule.Collapse, /* WhiteSpace Rule */
			new PrimitiveRestrictions("" /* Pattern */, "-1", "-1", 
			"0", "", "", "", "-1") /* Restrictions */), // end of Member Field MntModificado

		// Member Field TpoDocRef
		new ElementInfoSeqEnumOpt(
			"TpoDocRef" /* Name */, 
			"http://www.sii.cl/SiiDte" /* Namespace */, 
			findGetterMethod("ElsaNia.LibroGuia.SiiDte.Detalle", "getTpoDocRef"), /* Getter Member Function Name */  
			findSetterMethod("ElsaNia.LibroGuia.SiiDte.Detalle", "setTpoDocRef", "ElsaNia.LibroGuia.SiiDte.DoctoType"), /* Setter Member Function Name */   
			findGetterMethod("ElsaNia.LibroGuia.SiiDte.Detalle", "isValidTpoDocRef"), /* isMemberValid Function Name */
			null, /*Use Member Name */  
			null, /* Use Type Name */  
			getEnumFromString("ElsaNia.LibroGuia.SiiDte.DoctoType")), // end of Member Field TpoDocRef

		// Member Field FolioDocRef
		new ElementInfoSeqPrimOpt(
			"FolioDocRef" /* Name */, 
			"http://www.sii.cl/SiiDte" /* Namespace */, 
			findGetterMethod("ElsaNia.LibroGuia.SiiDte.Detalle", "getFolioDocRef"), /* Getter Member Function Name */  
			findSetterMethod("ElsaNia.LibroGuia.SiiDte.Detalle", "setFolioDocRef", "java.math.BigInteger"), /* Setter Member Function Name */   
			findGetterMethod("ElsaNia.LibroGuia.SiiDte.Detalle", "isValidFolioDocRef"), /* isMemberValid Function Name */
			null, /*Use Member Name */  
			null, /* Use Type Name */  
			com.daltenex.ltxmllib12.ConversionType.type_Integer,  /* Simple Type */
			null, /* Fixed Value */
			WhitespaceRule.Collapse, /* WhiteSpace Rule */
			new PrimitiveRestrictions("" /* Pattern */, "-1", "-1", 
			"1", "", "", "", "-1") /* Restrictions */), // end of Member Field FolioDocRef

		// Member Field FchDocRef
		new ElementInfoSeqPrimOpt(
			"FchDocRef" /* Name */, 
			"http://www.sii.cl/SiiDte" /* Namespace */, 
			findGetterMethod("ElsaNia.LibroGuia.SiiDte.Detalle", "getFchDocRef"), /* Getter Member Function Name */  
			findSetterMethod("ElsaNia.LibroGuia.SiiDte.Detalle", "setFchDocRef", "com.daltenex.ltxmllib12.DateTime"), /* Setter Member Function Name */   
			findGetterMethod("ElsaNia.LibroGuia.SiiDte.Detalle", "isValidFchDocRef"), /* isMemberValid Function Name */
			null, /*Use Member Name */  
			null, /* Use Type Name */  
			com.daltenex.ltxmllib12.ConversionType.type_Date,  /* Simple Type */
			null, /* Fixed Value */
			WhitespaceRule.Collapse, /* WhiteSpace Rule */
			new PrimitiveRestrictions("" /* Pattern */, "-1", "-1", 
			"", "", "", "", "-1") /* Restrictions */) // end of Member Field FchDocRef

		};// Element Info Init
	}// if _elementInfo = null

	return _elementInfo;
	}

	// Detalle has no attributes, so this is an empty array. It is built once so that the same
	// instance is returned on every call.
	protected AttributeInfo[] getClassAttributeInfo() throws Exception {
		if (_attributeInfo==null) {
			_attributeInfo = new AttributeInfo[] {

			}; // Ends Attribute Array
		}// if _attributeInfo = null  

		return _attributeInfo;
	}



}
