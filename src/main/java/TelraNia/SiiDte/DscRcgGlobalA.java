package TelraNia.SiiDte;

import TelraNia.EnvioDTE_v10Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.ParentElementInfo;
import com.daltenex.ltxmllib12.PrimitiveRestrictions;
import com.daltenex.ltxmllib12.WhitespaceRule;
import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlGeneratedClass;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.data.ElementInfoSeqEnumMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqEnumOpt;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

import java.math.BigDecimal;
import java.math.BigInteger;

public class DscRcgGlobalA extends XmlGeneratedClass {
	
	
	/**
	 * NroLinDR, TpoMov, TpoValor and ValorDR have no validity flag; they start from the defaults
	 * set in init and are read without a guard.
	 */
	protected     BigInteger            		_nroLinDR;	
	protected     DscRcgGlobalA_TpoMov  		_tpoMov;	
	/**
	 * Flag for the optional GlosaDR child; while false, getGlosaDR throws and _glosaDR keeps its
	 * default.
	 */
	protected     boolean                		_isValidGlosaDR;
	protected     String                		_glosaDR;	
	protected     DscRcgGlobalA_TpoValor		_tpoValor;	
	protected     BigDecimal            		_valorDR;	
	/**
	 * Same pairing for ValorDROtrMnda: the flag gates the getter, and the value is reset to zero
	 * whenever the flag is toggled.
	 */
	protected     boolean                		_isValidValorDROtrMnda;
	protected     BigDecimal            		_valorDROtrMnda;	
	protected     DscRcgGlobalA_IndExeDR		_indExeDR;	
	protected     boolean                		_isValidIndExeDR;
	
	

	/**
	 * Uses "DscRcgGlobal", the same name the parent element info in getClassInfo registers.
	 */
	public DscRcgGlobalA()
	{
		setElementName("DscRcgGlobal");
		init();
	}
	
	/**
	 * Lets a caller such as the collection class give the item another element name; init still
	 * runs, so the defaults and tables are the same.
	 */
	public DscRcgGlobalA(String elementName)
	{
		setElementName(elementName);
		init();
	}
	
	/**
	 * Shared by both constructors and by clone; it must finish before any setter runs, because
	 * setters dereference _elementInfo.
	 */
	protected void init()
	{
		try
	    {
			Registration.iRegistrationIndicator = 0;
			
			// Defaults are assigned to the fields directly rather than through the setters, so no
			// restriction check runs on them.
			_nroLinDR =                      BigInteger.ZERO;
			_tpoMov =                        DscRcgGlobalA_TpoMov.D;
			_glosaDR =                       "";
			_isValidGlosaDR =                false;
			_tpoValor =                      DscRcgGlobalA_TpoValor.Percent;
			_valorDR =                       new BigDecimal(0);
			_valorDROtrMnda =                new BigDecimal(0);
			_isValidValorDROtrMnda =         false;
			_indExeDR =                      DscRcgGlobalA_IndExeDR.n1;
			_isValidIndExeDR =               false;
			

			// The tables are static and built lazily, so only the first instance builds them;
			// later calls just return the cached arrays.
			getClassAttributeInfo();
			getClassElementInfo();
	    }
		catch(LtException e)
	    {
		    e.printStackTrace();
		    // Any failure while building the tables becomes an InternalError, so neither
		    // constructor declares a checked exception.
		    throw new InternalError();
	    }
		catch(Exception ex)
		{
			ex.printStackTrace();
		    throw new InternalError();
		}	
	}
	
	/**
	 * Makes a field-by-field copy of the element's state, resetting first and then copying.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		try
	    {
			DscRcgGlobalA newObject = (DscRcgGlobalA) super.clone();
			
			// init returns every field of the shallow copy to its default, so any field not copied
			// below keeps the default rather than the original's value.
			newObject.init();
			
			// The numbers are rebuilt from their string form, which gives new BigInteger and
			// BigDecimal objects with the same value and scale.
			newObject._nroLinDR =                      new BigInteger(_nroLinDR.toString());
			newObject._tpoMov =                        _tpoMov;
			// The text is copied only while the flag is set; otherwise the copy keeps the "" that
			// init assigned.
			if(_isValidGlosaDR)
				newObject._glosaDR =                       _glosaDR;
			newObject._isValidGlosaDR =                _isValidGlosaDR;
			newObject._tpoValor =                      _tpoValor;
			newObject._valorDR =                       new BigDecimal(_valorDR.toString());
			// As with GlosaDR, an invalid amount is not copied, and the copy holds init's zero.
			if(_isValidValorDROtrMnda)
				newObject._valorDROtrMnda =                new BigDecimal(_valorDROtrMnda.toString());
			newObject._isValidValorDROtrMnda =         _isValidValorDROtrMnda;
			newObject._indExeDR =                      _indExeDR;
			newObject._isValidIndExeDR =               _isValidIndExeDR;
			

		
			return newObject;
	    }
		catch(CloneNotSupportedException e)
	    {
		    e.printStackTrace();
		    throw new InternalError();
	    }

	}

	public String getTargetNamespace()
	{
		return "http://www.sii.cl/SiiDte";
	}






			/**
		* Definition:  Numero de Linea que indica el orden de la linea de descuento o recargo global
		*              <p/>Minimum Inclusive: 1
		*/
	public BigInteger getNroLinDR() throws LtException
	{
		// get the mapped Java value of the element
		return _nroLinDR;
	}
	
	/**
	 * Entry 0 of the table is the NroLinDR row; checkRestriction runs before the assignment, so a
	 * value it rejects leaves the field unchanged.
	 */
	public void setNroLinDR(BigInteger value) throws LtException
	{
		_elementInfo[0].checkRestriction(value);
	
		_nroLinDR = value;
	}

			/**
		* Definition:  Tipo de Movimiento
		*/
	public DscRcgGlobalA_TpoMov getTpoMov()
	{
		// get the mapped Java value of the element
		return _tpoMov;
	}
	
	/**
	 * No restriction check here; the value is stored as given.
	 */
	public void setTpoMov(DscRcgGlobalA_TpoMov value)
	{
		_tpoMov = value;
	}

			/**
		* Definition:  Glosa del descuento o recargo
		*              <p/>Maximum Length: 45
		*/
	public String getGlosaDR() throws LtException
	{
		// Read this optional child only after isValidGlosaDR() returns true, or after a setter has
		// marked it valid.
		if (!_isValidGlosaDR) {
			throw new LtInvalidStateException("The Property GlosaDR is not valid. Set GlosaDRValid = true");
		}
		return _glosaDR;
	}
	
	public void setGlosaDR(String value) throws LtException
	{
		// Applies the same Preserve rule that table entry 2 declares, so the length check sees the
		// string exactly as it will be stored.
		value = WhitespaceUtils.preserve(value);
	
		_elementInfo[2].checkRestriction(value);
	
	
		// The flag is raised only after the check passes, so a rejected string changes neither the
		// value nor the flag.
		_isValidGlosaDR = true;
		_glosaDR = value;
	}
	
	public boolean isValidGlosaDR()
	{
		return  _isValidGlosaDR;
	}
		
	public void setValidGlosaDR(boolean value) throws LtException
	{
		// Does nothing when the flag already equals the requested state, so enabling an already
		// valid GlosaDR keeps its text.
		if (value != _isValidGlosaDR) {
			// reset the current value of the property to get the default value
			this.setGlosaDR("");
			// setGlosaDR("") always sets the flag to true, so the requested state must be written
			// after it; for example, turning the flag off leaves _glosaDR as "" with the flag
			// false.
			_isValidGlosaDR = value;
		}	
	}
	

			/**
		* Definition:  Tipo de Valor
		*/
	public DscRcgGlobalA_TpoValor getTpoValor()
	{
		// get the mapped Java value of the element
		return _tpoValor;
	}
	
	/**
	 * Like setTpoMov, this stores the value with no restriction check.
	 */
	public void setTpoValor(DscRcgGlobalA_TpoValor value)
	{
		_tpoValor = value;
	}

			/**
		* Definition:  Valor del descuento o recargo
		* 							  <p/>Minimum Inclusive: 0.01
		* 							  <p/>Maximum Inclusive: 9999999999999999.99
		*/
	public BigDecimal getValorDR() throws LtException
	{
		// get the mapped Java value of the element
		return _valorDR;
	}
	
	public void setValorDR(BigDecimal value) throws LtException
	{
		// Entry 4 is the ValorDR row; its upper bound string is built by concatenation and equals
		// the 9999999999999999.99 stated in the javadoc.
		_elementInfo[4].checkRestriction(value);
	
		_valorDR = value;
	}

			/**
		* Definition:  Valor en otra moneda equivalente al monto del descuento o recargo
		*/
	public BigDecimal getValorDROtrMnda() throws LtException
	{
		if (!_isValidValorDROtrMnda) {
			throw new LtInvalidStateException("The Property ValorDROtrMnda is not valid. Set ValorDROtrMndaValid = true");
		}
		return _valorDROtrMnda;
	}
	
	public void setValorDROtrMnda(BigDecimal value) throws LtException
	{
		// Entry 5 carries its own bounds (0.0001 to 99999999999999.9999), which differ from the
		// bounds ValorDR uses in entry 4.
		_elementInfo[5].checkRestriction(value);
	
	
		_isValidValorDROtrMnda = true;
		_valorDROtrMnda = value;
	}
	
	public boolean isValidValorDROtrMnda()
	{
		return  _isValidValorDROtrMnda;
	}
		
	/**
	 * Toggling the flag resets the value straight to zero without going through the setter, since
	 * zero is below the 0.0001 minimum in the table.
	 */
	public void setValidValorDROtrMnda(boolean value) throws LtException
	{
		// As with GlosaDR, nothing happens when the flag already has the requested state, so a
		// stored amount survives re-enabling.
		if (value != _isValidValorDROtrMnda) {
			// reset the current value of the property to get the default value
			_valorDROtrMnda = new BigDecimal(0);
			// Set directly; the setter would reject zero and always forces the flag to true.
			_isValidValorDROtrMnda = value;
		}	
	}
	

			/**
		* Definition:  Indica si la linea de descuento afecta o no el calculo del mnto neto de la linea
		*/
	public DscRcgGlobalA_IndExeDR getIndExeDR() throws LtException
	{
		if (!_isValidIndExeDR) {
			throw new LtInvalidStateException("The Property IndExeDR is not valid. Set IndExeDRValid = true");
		}
		return _indExeDR;
	}
	
	public void setIndExeDR(DscRcgGlobalA_IndExeDR value) throws LtException
	{
		// No restriction check for this enumeration; assigning it alone marks the child as
		// present.
		_indExeDR = value;
	
	
		_isValidIndExeDR = true;
	}
	
	public boolean isValidIndExeDR()
	{
		return  _isValidIndExeDR;
	}
		
	public void setValidIndExeDR(boolean value) throws LtException
	{
		if (value != _isValidIndExeDR) {
			// reset the current value of the property to get the default value
			_indExeDR = DscRcgGlobalA_IndExeDR.n1;
			_isValidIndExeDR = value;
		}	
	}
	


	/**
	 * Returns the same URI as getTargetNamespace.
	 */
	public String getNamespace()
	{
		return "http://www.sii.cl/SiiDte";
	}
	
	
	/**
	 * The collection class calls this to rename items and to pass them to the library's
	 * serialization routines.
	 */
	public XmlObjectBase getBase()
	{
		return this;
	}

	
	/**
	 * Events from the library are ignored; the method is empty.
	 */
	protected void onEvent(XmlObjectBase  msgSource, int  msgType, Object data) throws LtInvalidStateException
	{
	}




	

	/* ------------------------------------------------------------------------------------------------------
	   -----------       methods for loading and saving the class instance to XML                   ----------- 
	   ------------------------------------------------------------------------------------------------------
	 */

	//------------------------------------------------------
	//------ element and attribute "lookup" info and code
	//------------------------------------------------------

	private static ParentElementInfo 	_parentElementInfo				= null;
	/**
	 * Shared by every instance and filled once on first use; the setters reach their row of
	 * _elementInfo by index.
	 */
	private static ElementInfo[] 		_elementInfo 	= null;
	private static AttributeInfo[] 		_attributeInfo 	= null;
	
	protected ParentElementInfo getClassInfo() throws Exception
	{
		// Describes the element itself: a Sequence group named DscRcgGlobal in the SiiDte
		// namespace.
		if(_parentElementInfo == null) 
			_parentElementInfo =	new ParentElementInfo(XmlElementGroupType.Sequence,XmlElementType.Element,"DscRcgGlobal","http://www.sii.cl/SiiDte",true,false,null,null,ConversionType.type_None,null,false);
				
		return _parentElementInfo;
	}
	
	protected ElementInfo[] getClassElementInfo() throws Exception
	{
        if(_elementInfo == null)
        {
		  // Each row gives the child's name, namespace, a getter and a setter found by name, and
		  // for primitive rows the conversion, whitespace rule and restrictions. Opt rows also
		  // take the isValid getter, where Mnd rows pass null. The array order sets the sequence
		  // order and must stay in step with indexes 0, 2, 4 and 5 used by the setters.
		  _elementInfo =	new ElementInfo[]
                              {
                              		new ElementInfoSeqPrimMnd("NroLinDR",
                                                        "http://www.sii.cl/SiiDte",
                                                        findGetterMethod("TelraNia.SiiDte.DscRcgGlobalA","getNroLinDR"),
                                                        findSetterMethod("TelraNia.SiiDte.DscRcgGlobalA","setNroLinDR","java.math.BigInteger"),
                                                        null,
                                                        null,
                                                        ConversionType.type_Integer,
                                                        null,
                                                        WhitespaceRule.Collapse,                                                       
                                                        new PrimitiveRestrictions("", "-1", "-1", "1", "", "", "", "-1")		                                                    
                                                        ),		                                                         	                                                        
                                                        
                                                new ElementInfoSeqEnumMnd("TpoMov",
                                                		"http://www.sii.cl/SiiDte",
                                                		findGetterMethod("TelraNia.SiiDte.DscRcgGlobalA","getTpoMov"),
                                                		findSetterMethod("TelraNia.SiiDte.DscRcgGlobalA","setTpoMov","TelraNia.SiiDte.DscRcgGlobalA_TpoMov"),
                                                		null,
                                                		null,
                                                		getEnumFromString("TelraNia.SiiDte.DscRcgGlobalA_TpoMov")
                                                		),
                                                		
                              		new ElementInfoSeqPrimOpt( "GlosaDR",
                                                        "http://www.sii.cl/SiiDte",
                                                        findGetterMethod("TelraNia.SiiDte.DscRcgGlobalA","getGlosaDR"),
                                                        findSetterMethod("TelraNia.SiiDte.DscRcgGlobalA","setGlosaDR","java.lang.String"),
                                                        findGetterMethod("TelraNia.SiiDte.DscRcgGlobalA","isValidGlosaDR"),
                                                        null,
                                                        null,
                                                        ConversionType.type_String,
                                                        null,
                                                        WhitespaceRule.Preserve,                                                       
                                                        new PrimitiveRestrictions("", "-1", "45", "", "", "", "", "-1")		                                                    
                                                        ),		                                                         	                                                        
                                                        
                              		new ElementInfoSeqEnumMnd("TpoValor",
                              				"http://www.sii.cl/SiiDte",
                              				findGetterMethod("TelraNia.SiiDte.DscRcgGlobalA","getTpoValor"),
                              				findSetterMethod("TelraNia.SiiDte.DscRcgGlobalA","setTpoValor","TelraNia.SiiDte.DscRcgGlobalA_TpoValor"),
                              				null,
                              				null,
                              				getEnumFromString("TelraNia.SiiDte.DscRcgGlobalA_TpoValor")
                              				),
                              				
                              		new ElementInfoSeqPrimMnd("ValorDR",
                                        "http://www.sii.cl/SiiDte",
                                        findGetterMethod("TelraNia.SiiDte.DscRcgGlobalA","getValorDR"),
                                        findSetterMethod("TelraNia.SiiDte.DscRcgGlobalA","setValorDR","java.math.BigDecimal"),
                                        null,
                                        null,
                                        ConversionType.type_Decimal,
                                        null,
                                        WhitespaceRule.Collapse, 
                                        new PrimitiveRestrictions("","-1","-1","0.01","99"+
                                    												 "99"+
                                    												 "99"+
                                    												 "99"+
                                    												 "99"+
                                    												 "99"+
                                    												 "99"+
                                    												 "99."+
                                    												 "99","","","-1")	
                                                        ),	
                                                        
                                    			new ElementInfoSeqPrimOpt( "ValorDROtrMnda",
                                                        "http://www.sii.cl/SiiDte",
                                                        findGetterMethod("TelraNia.SiiDte.DscRcgGlobalA","getValorDROtrMnda"),
                                                        findSetterMethod("TelraNia.SiiDte.DscRcgGlobalA","setValorDROtrMnda","java.math.BigDecimal"),
                                                        findGetterMethod("TelraNia.SiiDte.DscRcgGlobalA","isValidValorDROtrMnda"),
                                                        null,
                                                        null,
                                                        ConversionType.type_Decimal,
                                                        null,
                                                        WhitespaceRule.Collapse,                                                  
                                                        new PrimitiveRestrictions("","-1","-1","0.0001","99999999999999.9999","","","-1")	
                                                        ),	
                                                        
										new ElementInfoSeqEnumOpt("IndExeDR",
														"http://www.sii.cl/SiiDte",
														findGetterMethod("TelraNia.SiiDte.DscRcgGlobalA","getIndExeDR"),
														findSetterMethod("TelraNia.SiiDte.DscRcgGlobalA","setIndExeDR","TelraNia.SiiDte.DscRcgGlobalA_IndExeDR"),
														findGetterMethod("TelraNia.SiiDte.DscRcgGlobalA","isValidIndExeDR"),
														null,
														null,
														getEnumFromString("TelraNia.SiiDte.DscRcgGlobalA_IndExeDR")
														)
                        		
                              };
        }
        return _elementInfo;
	}
	
		

	protected AttributeInfo[] getClassAttributeInfo()  throws Exception
	{
        // There are no attributes, but an empty array is still cached so callers get a non-null
        // result.
        if(_attributeInfo == null)
        {
		  _attributeInfo =	new AttributeInfo[]
                    {

                    };
        }
        return _attributeInfo;
	}


}
