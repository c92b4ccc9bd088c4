/*
 * Holds one XML element in the SiiDte namespace: a service-type code, an optional year-month
 * period and nine integer totals, three of them mandatory and six optional. Each optional value
 * has a flag. Its setter sets the flag, its getter throws LtInvalidStateException while the flag
 * is off, and its setValid method resets the value before changing the flag. Setters check values
 * against a class-wide ElementInfo table. The constructor builds that table on first use, and it
 * also gives the base class the child order plus getters and setters found by name. clone rebuilds
 * defaults and then copies the state.
 */
package DormeFen.SiiDte;

import MiveDor.Registration;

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
import com.daltenex.ltxmllib12.data.ElementInfoSeqEnumMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

import java.math.BigInteger;

public  class TotalesServicio extends XmlGeneratedClass 
{  
	/**
	 * Mandatory, so it has no validity flag; it starts as n1 in init.
	 */
	protected  TotalesServicio_TpoServ _tpoServ;
	/**
	 * Each _isValidX flag marks whether the optional value beside it is present; while false, the
	 * value holds a default and its getter throws.
	 */
	protected  boolean _isValidPeriodoDevengo;
	/**
	 * Always a gYearMonth DateTime instance; setPeriodoDevengo writes into it instead of replacing
	 * it.
	 */
	protected  DateTime _periodoDevengo;
	/**
	 * TotDoc and TotMntTotal are mandatory and carry no flag, so their getters return the zero
	 * default until set.
	 */
	protected  BigInteger _totDoc;
	protected  boolean _isValidTotMntExe;
	protected  BigInteger _totMntExe;
	protected  BigInteger _totMntTotal;
	protected  boolean _isValidTotMntNoFact;
	protected  BigInteger _totMntNoFact;
	protected  boolean _isValidTotMntPeriodo;
	protected  BigInteger _totMntPeriodo;
	protected  boolean _isValidTotSaldoAnt;
	protected  BigInteger _totSaldoAnt;
	protected  boolean _isValidTotVlrPagar;
	protected  BigInteger _totVlrPagar;
	protected  boolean _isValidTotTicket;
	protected  BigInteger _totTicket;
	
	/**
	 * Class-wide metadata built lazily and shared by all instances; the getClass* methods fill
	 * these on first call.
	 */
	private static ParentElementInfo _parentElementInfo = null;
	/**
	 * Filled by getClassElementInfo during the first construction, so every setter's
	 * checkRestriction call can index it; entry i is the i-th child element in sequence order.
	 */
	private static volatile ElementInfo[] _elementInfo = null;
	private static AttributeInfo[] _attributeInfo = null;
	
	public TotalesServicio()
	{ 
		setElementName("TotalesServicio");
		// Resets every field and makes sure the static metadata exists before any setter can index
		// _elementInfo.
		init();
	} 

	public TotalesServicio(String elementName)
	{ 
		setElementName(elementName);
		init();
	} 
		
	/**
	 * Sets each property to its default: mandatory values to n1 or zero, optional values to zero
	 * or an empty year-month with their flags off. Any failure, including one while building the
	 * metadata, becomes an InternalError.
	 */
	protected  void init()
	{ 
		try {
			Registration.iRegistrationIndicator = 0;
			_tpoServ = TotalesServicio_TpoServ.n1;
			_periodoDevengo = new DateTime(DateTimeType.gYearMonth);
			_isValidPeriodoDevengo = false;
			_totDoc = BigInteger.ZERO;
			_totMntExe = BigInteger.ZERO;
			_isValidTotMntExe = false;
			_totMntTotal = BigInteger.ZERO;
			_totMntNoFact = BigInteger.ZERO;
			_isValidTotMntNoFact = false;
			_totMntPeriodo = BigInteger.ZERO;
			_isValidTotMntPeriodo = false;
			_totSaldoAnt = BigInteger.ZERO;
			_isValidTotSaldoAnt = false;
			_totVlrPagar = BigInteger.ZERO;
			_isValidTotVlrPagar = false;
			_totTicket = BigInteger.ZERO;
			_isValidTotTicket = false;
			// Both calls fill the static tables only on the first instance; later calls return the
			// cached arrays.
			getClassAttributeInfo();
			getClassElementInfo();	
		}
		catch(LtException ex)  { ex.printStackTrace(); throw new InternalError(); }
		catch(Exception ex)  { ex.printStackTrace(); throw new InternalError(); }
	} 


	
	/**
	 * Produces an independent copy: super.clone copies field references, init then replaces them
	 * with fresh defaults, and the lines below copy the values back.
	 */
	public Object clone() throws CloneNotSupportedException
	{ 
		try {	 
			// Never runs; a Java catch clause for a checked exception is only legal if the try
			// body can throw it, and nothing else here declares LtException.
			if (false) throw (LtException) null;
				
			TotalesServicio retVal = (TotalesServicio) super.clone();	
			// Without this reset the copy would share the source's mutable DateTime with the
			// original.
			retVal.init();
			retVal._tpoServ = _tpoServ;
			// Optional values are copied only when present; otherwise the copy keeps the default
			// from init. For example, a source with TotTicket flagged off leaves the copy at zero
			// with its flag off.
			if (_isValidPeriodoDevengo)
				retVal._periodoDevengo = (DateTime) _periodoDevengo.clone();
			retVal._isValidPeriodoDevengo = _isValidPeriodoDevengo;
			// Round-tripping through toString gives a separate BigInteger with the same value,
			// e.g. 1500 becomes a new 1500.
			retVal._totDoc = new BigInteger(_totDoc.toString());
			if (_isValidTotMntExe)
				retVal._totMntExe = new BigInteger(_totMntExe.toString());
			retVal._isValidTotMntExe = _isValidTotMntExe;
			retVal._totMntTotal = new BigInteger(_totMntTotal.toString());
			if (_isValidTotMntNoFact)
				retVal._totMntNoFact = new BigInteger(_totMntNoFact.toString());
			retVal._isValidTotMntNoFact = _isValidTotMntNoFact;
			if (_isValidTotMntPeriodo)
				retVal._totMntPeriodo = new BigInteger(_totMntPeriodo.toString());
			retVal._isValidTotMntPeriodo = _isValidTotMntPeriodo;
			if (_isValidTotSaldoAnt)
				retVal._totSaldoAnt = new BigInteger(_totSaldoAnt.toString());
			retVal._isValidTotSaldoAnt = _isValidTotSaldoAnt;
			if (_isValidTotVlrPagar)
				retVal._totVlrPagar = new BigInteger(_totVlrPagar.toString());
			retVal._isValidTotVlrPagar = _isValidTotVlrPagar;
			if (_isValidTotTicket)
				retVal._totTicket = new BigInteger(_totTicket.toString());
			retVal._isValidTotTicket = _isValidTotTicket;
			return retVal;
		}
		catch(CloneNotSupportedException ex)  { ex.printStackTrace(); throw new InternalError(); }
		catch(LtException ex)  { ex.printStackTrace(); throw new InternalError(); }
	} 

	public String getTargetNamespace() 
	{ 
		return  "http://www.sii.cl/SiiDte"; 
	}
	
	public  TotalesServicio_TpoServ getTpoServ() 
	{ 
		return _tpoServ; 
	}

	public  void setTpoServ(TotalesServicio_TpoServ __newVal) 
	{ 
		_tpoServ = __newVal; 
	}

	/**
	 * Throws while the flag is off, even though a default value exists.
	 */
	public  DateTime getPeriodoDevengo() throws LtException
	{ 
			if (!_isValidPeriodoDevengo)
			   throw new LtInvalidStateException("The Property PeriodoDevengo is not valid. Set PeriodoDevengoValid = true");


		return _periodoDevengo; 
	}

	/**
	 * Validates the value against element 1's restrictions first, so a rejected value leaves both
	 * the flag and the value unchanged. It then copies the value into the held DateTime, keeping
	 * its gYearMonth type, rather than keeping the caller's object.
	 */
	public  void setPeriodoDevengo(DateTime __newVal) throws LtException
	{ 
				_elementInfo[1].checkRestriction( __newVal );
		_isValidPeriodoDevengo = true;	
		_periodoDevengo.setDateTime(__newVal, _periodoDevengo.getType()); 
	}

	public  boolean isValidPeriodoDevengo() 
	{ 
		return _isValidPeriodoDevengo; 
	}
	
	/**
	 * Acts only on a real change, and it clears the value in either direction. Turning it on
	 * yields an empty year-month, and turning it off clears it and then drops the flag that the
	 * setter has just raised.
	 */
	public  void setValidPeriodoDevengo(boolean value) throws LtException
	{ 
		if (value != _isValidPeriodoDevengo)
		{
			// This call sets the flag to true as a side effect; the next line overrides it with
			// the requested value.
			setPeriodoDevengo(new DateTime(DateTimeType.gYearMonth));
			_isValidPeriodoDevengo = value;
		}
	}

	/**
	 * Mandatory, so there is no validity check; the value is zero until set.
	 */
	public  BigInteger getTotDoc() throws LtException
	{ 

		return _totDoc; 
	}

	/**
	 * Checked against element 2; a restriction failure throws before the field changes.
	 */
	public  void setTotDoc(BigInteger __newVal) throws LtException
	{ 
				_elementInfo[2].checkRestriction( __newVal );
		_totDoc = __newVal; 
	}

	public  BigInteger getTotMntExe() throws LtException
	{ 
			if (!_isValidTotMntExe)
			   throw new LtInvalidStateException("The Property TotMntExe is not valid. Set TotMntExeValid = true");


		return _totMntExe; 
	}

	/**
	 * Checked against element 3; the index must match this property's slot in getClassElementInfo.
	 */
	public  void setTotMntExe(BigInteger __newVal) throws LtException
	{ 
				_elementInfo[3].checkRestriction( __newVal );
		_isValidTotMntExe = true;	
		_totMntExe = __newVal; 
	}

	public  boolean isValidTotMntExe() 
	{ 
		return _isValidTotMntExe; 
	}
	
	/**
	 * Example: when the flag is on with value 800, passing false sets the value to 0 through
	 * setTotMntExe and then clears the flag. Passing true from off gives 0 with the flag on.
	 */
	public  void setValidTotMntExe(boolean value) throws LtException
	{ 
		if (value != _isValidTotMntExe)
		{
			setTotMntExe(BigInteger.ZERO);
			_isValidTotMntExe = value;
		}
	}

	/**
	 * Mandatory like TotDoc: no flag and no state check.
	 */
	public  BigInteger getTotMntTotal() throws LtException
	{ 

		return _totMntTotal; 
	}

	public  void setTotMntTotal(BigInteger __newVal) throws LtException
	{ 
				_elementInfo[4].checkRestriction( __newVal );
		_totMntTotal = __newVal; 
	}

	public  BigInteger getTotMntNoFact() throws LtException
	{ 
			if (!_isValidTotMntNoFact)
			   throw new LtInvalidStateException("The Property TotMntNoFact is not valid. Set TotMntNoFactValid = true");


		return _totMntNoFact; 
	}

	/**
	 * The remaining optional totals repeat the TotMntExe pattern with element indexes 5 to 9.
	 */
	public  void setTotMntNoFact(BigInteger __newVal) throws LtException
	{ 
				_elementInfo[5].checkRestriction( __newVal );
		_isValidTotMntNoFact = true;	
		_totMntNoFact = __newVal; 
	}

	public  boolean isValidTotMntNoFact() 
	{ 
		return _isValidTotMntNoFact; 
	}
	
	/**
	 * Zero must pass element 5's restrictions, or this reset throws before the flag changes.
	 */
	public  void setValidTotMntNoFact(boolean value) throws LtException
	{ 
		if (value != _isValidTotMntNoFact)
		{
			setTotMntNoFact(BigInteger.ZERO);
			_isValidTotMntNoFact = value;
		}
	}

	public  BigInteger getTotMntPeriodo() throws LtException
	{ 
			if (!_isValidTotMntPeriodo)
			   throw new LtInvalidStateException("The Property TotMntPeriodo is not valid. Set TotMntPeriodoValid = true");


		return _totMntPeriodo; 
	}

	public  void setTotMntPeriodo(BigInteger __newVal) throws LtException
	{ 
				_elementInfo[6].checkRestriction( __newVal );
		_isValidTotMntPeriodo = true;	
		_totMntPeriodo = __newVal; 
	}

	public  boolean isValidTotMntPeriodo() 
	{ 
		return _isValidTotMntPeriodo; 
	}
	
	public  void setValidTotMntPeriodo(boolean value) throws LtException
	{ 
		if (value != _isValidTotMntPeriodo)
		{
			setTotMntPeriodo(BigInteger.ZERO);
			_isValidTotMntPeriodo = value;
		}
	}

	public  BigInteger getTotSaldoAnt() throws LtException
	{ 
			if (!_isValidTotSaldoAnt)
			   throw new LtInvalidStateException("The Property TotSaldoAnt is not valid. Set TotSaldoAntValid = true");


		return _totSaldoAnt; 
	}

	public  void setTotSaldoAnt(BigInteger __newVal) throws LtException
	{ 
				_elementInfo[7].checkRestriction( __newVal );
		_isValidTotSaldoAnt = true;	
		_totSaldoAnt = __newVal; 
	}

	public  boolean isValidTotSaldoAnt() 
	{ 
		return _isValidTotSaldoAnt; 
	}
	
	public  void setValidTotSaldoAnt(boolean value) throws LtException
	{ 
		if (value != _isValidTotSaldoAnt)
		{
			setTotSaldoAnt(BigInteger.ZERO);
			_isValidTotSaldoAnt = value;
		}
	}

	public  BigInteger getTotVlrPagar() throws LtException
	{ 
			if (!_isValidTotVlrPagar)
			   throw new LtInvalidStateException("The Property TotVlrPagar is not valid. Set TotVlrPagarValid = true");


		return _totVlrPagar; 
	}

	public  void setTotVlrPagar(BigInteger __newVal) throws LtException
	{ 
				_elementInfo[8].checkRestriction( __newVal );
		_isValidTotVlrPagar = true;	
		_totVlrPagar = __newVal; 
	}

	public  boolean isValidTotVlrPagar() 
	{ 
		return _isValidTotVlrPagar; 
	}
	
	/**
	 * Does nothing when the value already matches the flag, so a value already set stays
	 * unchanged.
	 */
	public  void setValidTotVlrPagar(boolean value) throws LtException
	{ 
		if (value != _isValidTotVlrPagar)
		{
			setTotVlrPagar(BigInteger.ZERO);
			_isValidTotVlrPagar = value;
		}
	}

	public  BigInteger getTotTicket() throws LtException
	{ 
			if (!_isValidTotTicket)
			   throw new LtInvalidStateException("The Property TotTicket is not valid. Set TotTicketValid = true");


		return _totTicket; 
	}

	public  void setTotTicket(BigInteger __newVal) throws LtException
	{ 
				_elementInfo[9].checkRestriction( __newVal );
		_isValidTotTicket = true;	
		_totTicket = __newVal; 
	}

	public  boolean isValidTotTicket() 
	{ 
		return _isValidTotTicket; 
	}
	
	/**
	 * Acts on the last entry of the element table, index 9.
	 */
	public  void setValidTotTicket(boolean value) throws LtException
	{ 
		if (value != _isValidTotTicket)
		{
			setTotTicket(BigInteger.ZERO);
			_isValidTotTicket = value;
		}
	}

/**
 * Returns the same namespace as getTargetNamespace.
 */
public String getNamespace()
{ 
	return "http://www.sii.cl/SiiDte";
}

/**
 * The object acts as its own base; no wrapper is involved.
 */
public  XmlObjectBase getBase()
{ 
	return this;
}

/**
 * Has no handling for events from the base class.
 */
protected void onEvent(XmlObjectBase target, int index, Object param) throws LtInvalidStateException
{ } 

/**
 * Describes this element for the base class: a Sequence of children named TotalesServicio in the
 * SiiDte namespace, built once and cached.
 */
protected ParentElementInfo getClassInfo() throws Exception
{ if (_parentElementInfo == null)
  {
    _parentElementInfo = new ParentElementInfo(
    		XmlElementGroupType.Sequence, XmlElementType.Element, "TotalesServicio","http://www.sii.cl/SiiDte",true, false,
    	   null,
    		null,
    		ConversionType.type_None, null,false);}
    	    return _parentElementInfo;
    }

/**
 * Builds the ten child descriptors in sequence order. Each one pairs an element name with its
 * getter and setter, found by class and method names passed as strings. Renaming a property method
 * without changing its string here breaks the lookup.
 */
protected ElementInfo[] getClassElementInfo() throws Exception
{ if (_elementInfo == null)
  {
		// The array is filled locally and only then assigned to the volatile field, so any thread
		// that reads a non-null _elementInfo sees all ten entries.
		ElementInfo[] elementInfo = new ElementInfo[10];
	// The type code is mandatory and converts through the TotalesServicio_TpoServ enum lookup
	// rather than a primitive conversion.
	elementInfo[0] = new ElementInfoSeqEnumMnd("TpoServ", "http://www.sii.cl/SiiDte" , 
		findGetterMethod("DormeFen.SiiDte.TotalesServicio", "getTpoServ"), 
		findSetterMethod("DormeFen.SiiDte.TotalesServicio", "setTpoServ", "DormeFen.SiiDte.TotalesServicio_TpoServ"), 
		null, null, 
		getEnumFromString("DormeFen.SiiDte.TotalesServicio_TpoServ") );
	// Optional entries also pass their isValid getter, which lets the base class skip absent
	// elements; mandatory entries pass null in that position.
	elementInfo[1] = new ElementInfoSeqPrimOpt("PeriodoDevengo", "http://www.sii.cl/SiiDte" , 
		findGetterMethod("DormeFen.SiiDte.TotalesServicio", "getPeriodoDevengo"), 
		findSetterMethod("DormeFen.SiiDte.TotalesServicio", "setPeriodoDevengo", "com.daltenex.ltxmllib12.DateTime"), 
		findGetterMethod("DormeFen.SiiDte.TotalesServicio", "isValidPeriodoDevengo"), 
		null, null,
		ConversionType.type_YearMonth, null, WhitespaceRule.Collapse,
			new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1") );
	// Mandatory integer element read and written through getTotDoc and setTotDoc; whitespace
	// collapses before conversion.
	elementInfo[2] = new ElementInfoSeqPrimMnd("TotDoc", "http://www.sii.cl/SiiDte" , 
		findGetterMethod("DormeFen.SiiDte.TotalesServicio", "getTotDoc"), 
		findSetterMethod("DormeFen.SiiDte.TotalesServicio", "setTotDoc", "java.math.BigInteger"), 
		null, null, 
		ConversionType.type_Integer, null, WhitespaceRule.Collapse,
			new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1") );
	// Differs from elements 5 to 8 only in the fourth restriction argument, which elements 4 and 9
	// share; setTotMntExe checks values against it.
	elementInfo[3] = new ElementInfoSeqPrimOpt("TotMntExe", "http://www.sii.cl/SiiDte" , 
		findGetterMethod("DormeFen.SiiDte.TotalesServicio", "getTotMntExe"), 
		findSetterMethod("DormeFen.SiiDte.TotalesServicio", "setTotMntExe", "java.math.BigInteger"), 
		findGetterMethod("DormeFen.SiiDte.TotalesServicio", "isValidTotMntExe"), 
		null, null,
		ConversionType.type_Integer, null, WhitespaceRule.Collapse,
			new PrimitiveRestrictions("", "-1", "-1", "0", "", "", "", "-1") );
	elementInfo[4] = new ElementInfoSeqPrimMnd("TotMntTotal", "http://www.sii.cl/SiiDte" , 
		findGetterMethod("DormeFen.SiiDte.TotalesServicio", "getTotMntTotal"), 
		findSetterMethod("DormeFen.SiiDte.TotalesServicio", "setTotMntTotal", "java.math.BigInteger"), 
		null, null, 
		ConversionType.type_Integer, null, WhitespaceRule.Collapse,
			new PrimitiveRestrictions("", "-1", "-1", "0", "", "", "", "-1") );
	elementInfo[5] = new ElementInfoSeqPrimOpt("TotMntNoFact", "http://www.sii.cl/SiiDte" , 
		findGetterMethod("DormeFen.SiiDte.TotalesServicio", "getTotMntNoFact"), 
		findSetterMethod("DormeFen.SiiDte.TotalesServicio", "setTotMntNoFact", "java.math.BigInteger"), 
		findGetterMethod("DormeFen.SiiDte.TotalesServicio", "isValidTotMntNoFact"), 
		null, null,
		ConversionType.type_Integer, null, WhitespaceRule.Collapse,
			new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1") );
	elementInfo[6] = new ElementInfoSeqPrimOpt("TotMntPeriodo", "http://www.sii.cl/SiiDte" , 
		findGetterMethod("DormeFen.SiiDte.TotalesServicio", "getTotMntPeriodo"), 
		findSetterMethod("DormeFen.SiiDte.TotalesServicio", "setTotMntPeriodo", "java.math.BigInteger"), 
		findGetterMethod("DormeFen.SiiDte.TotalesServicio", "isValidTotMntPeriodo"), 
		null, null,
		ConversionType.type_Integer, null, WhitespaceRule.Collapse,
			new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1") );
	elementInfo[7] = new ElementInfoSeqPrimOpt("TotSaldoAnt", "http://www.sii.cl/SiiDte" , 
		findGetterMethod("DormeFen.SiiDte.TotalesServicio", "getTotSaldoAnt"), 
		findSetterMethod("DormeFen.SiiDte.TotalesServicio", "setTotSaldoAnt", "java.math.BigInteger"), 
		findGetterMethod("DormeFen.SiiDte.TotalesServicio", "isValidTotSaldoAnt"), 
		null, null,
		ConversionType.type_Integer, null, WhitespaceRule.Collapse,
			new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1") );
	elementInfo[8] = new ElementInfoSeqPrimOpt("TotVlrPagar", "http://www.sii.cl/SiiDte" , 
		findGetterMethod("DormeFen.SiiDte.TotalesServicio", "getTotVlrPagar"), 
		findSetterMethod("DormeFen.SiiDte.TotalesServicio", "setTotVlrPagar", "java.math.BigInteger"), 
		findGetterMethod("DormeFen.SiiDte.TotalesServicio", "isValidTotVlrPagar"), 
		null, null,
		ConversionType.type_Integer, null, WhitespaceRule.Collapse,
			new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1") );
	elementInfo[9] = new ElementInfoSeqPrimOpt("TotTicket", "http://www.sii.cl/SiiDte" , 
		findGetterMethod("DormeFen.SiiDte.TotalesServicio", "getTotTicket"), 
		findSetterMethod("DormeFen.SiiDte.TotalesServicio", "setTotTicket", "java.math.BigInteger"), 
		findGetterMethod("DormeFen.SiiDte.TotalesServicio", "isValidTotTicket"), 
		null, null,
		ConversionType.type_Integer, null, WhitespaceRule.Collapse,
			new PrimitiveRestrictions("", "-1", "-1", "0", "", "", "", "-1") );	
		// Publishes the finished table; concurrent first calls may each build one, and the last
		// write wins with equal content.
		_elementInfo = elementInfo;
  }
  return _elementInfo;
}  

  /**
   * Returns a cached empty array, so this element declares no XML attributes.
   */
  protected AttributeInfo[] getClassAttributeInfo() throws Exception
  { if (_attributeInfo == null)
    {
		_attributeInfo = new AttributeInfo[0];
	}
    	
  	return _attributeInfo;
  }
  

}
