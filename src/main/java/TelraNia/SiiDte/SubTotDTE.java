/*
 * Models one XML element with two mandatory children in sequence: a document type from DOCType and
 * an integer number. Construction sets defaults and builds class-wide metadata tables once. The
 * element table links each child name to its getter and setter by name, so the base class can read
 * and write the element through them. Entry 1 of that table also checks values passed to
 * setNroDTE. Clones get fresh defaults first and then copy both values.
 */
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
import com.daltenex.ltxmllib12.data.ElementInfoSeqEnumMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd;



public class SubTotDTE extends com.daltenex.ltxmllib12.XmlGeneratedClass{

	public SubTotDTE(){

		// set variable from base class
		setElementName("SubTotDTE");
		// init runs after the name is set, so the defaults and the shared metadata are ready
		// before the object is used; setNroDTE in particular needs _elementInfo to be built.
		init();
	}

	public SubTotDTE(String elementName){

		setElementName(elementName);
		init();
	}

	protected void init(){

		try {

			Registration.iRegistrationIndicator = 0;

			// set member variables to their default values
			_tpoDTE=TelraNia.SiiDte.DOCType.n33;
			_nroDTE=new java.math.BigInteger("0");

			// set attribute info for this class
			getClassAttributeInfo();
			
			// The first construction fills the static _elementInfo here, which setNroDTE relies on
			// when it reads entry 1.
			getClassElementInfo(); // this will init the element info and make sure the elements are registered and other registration tasks
		} catch (com.daltenex.ltxmllib12.exceptions.LtException ex) {
			ex.printStackTrace(); 
			 // Any failure during setup is printed and turned into InternalError, so the
			 // constructors throw no checked exceptions.
			 throw new InternalError(); 
		} catch (Exception ex) {
			ex.printStackTrace(); 
			throw new InternalError(); 
			
		}
	}

	public Object clone() throws CloneNotSupportedException   
	{
		try{
			if (false) {
				throw (com.daltenex.ltxmllib12.exceptions.LtException) null;
			}
			SubTotDTE newObject = (SubTotDTE) super.clone();

			// init must run before the two copies below, because it resets both fields to their
			// defaults and would otherwise overwrite the copied values.
			newObject.init();	 			
			newObject._tpoDTE = _tpoDTE;	
			// The number is rebuilt from its decimal string, so the clone holds its own BigInteger
			// object.
			newObject._nroDTE = new java.math.BigInteger(_nroDTE.toString());	

			// return the new object
			return newObject;

		}catch(CloneNotSupportedException e){
			e.printStackTrace(); throw new InternalError(); }  
		catch (com.daltenex.ltxmllib12.exceptions.LtException ex) {
			ex.printStackTrace(); 
			throw new InternalError(); 
		}
	}

	public String getTargetNamespace(){
		return "http://www.sii.cl/SiiDte";
	}

	protected TelraNia.SiiDte.DOCType _tpoDTE;

	public TelraNia.SiiDte.DOCType getTpoDTE(){

		return _tpoDTE;
	}

	public void setTpoDTE(TelraNia.SiiDte.DOCType value){

		this._tpoDTE = value;
	}

	protected java.math.BigInteger _nroDTE;

	public java.math.BigInteger getNroDTE() throws com.daltenex.ltxmllib12.exceptions.LtException{

		return _nroDTE;
	}

	public void setNroDTE(java.math.BigInteger value) throws com.daltenex.ltxmllib12.exceptions.LtException{

		// The value is checked against the NroDTE restrictions before it is stored, so if the
		// check throws, the field keeps its old value.
		_elementInfo[1].checkRestriction(value);
		this._nroDTE = value;
	}

	public String getNamespace(){
		return "http://www.sii.cl/SiiDte";
	}

	/*--------------------------------------------------------------------------------*/

	/**
	 * Get a reference to the base object. This is generally used from the derived classes to get 
	 * access to the base object
	 */
	public com.daltenex.ltxmllib12.XmlObjectBase getBase(){
		return this;
	}

	protected void onEvent(com.daltenex.ltxmllib12.XmlObjectBase msgSource, int msgType, Object data) throws com.daltenex.ltxmllib12.exceptions.LtInvalidStateException {

	}
	/*------------------------class information-----------------------*/

	static private ParentElementInfo _parentElementInfo = null;

	protected ParentElementInfo getClassInfo() throws Exception{

		if (_parentElementInfo == null){
			// This is built on the first call only and then shared by every instance; it describes
			// a sequence-type element with this name and namespace.
			_parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, 
			XmlElementType.Element,  
			"SubTotDTE", 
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

	static private volatile ElementInfo[] _elementInfo = null;

	protected ElementInfo[] getClassElementInfo() throws Exception{

		if (_elementInfo == null){

			// Order matters: index 0 is TpoDTE and index 1 is NroDTE, and setNroDTE reads the
			// NroDTE entry by that position. The accessors are looked up by class and method name,
			// so renaming them or the class breaks this table.
			_elementInfo = new ElementInfo[]{

				new ElementInfoSeqEnumMnd("TpoDTE", 
						"http://www.sii.cl/SiiDte", 
						findGetterMethod("TelraNia.SiiDte.SubTotDTE", "getTpoDTE"), 
						findSetterMethod("TelraNia.SiiDte.SubTotDTE", "setTpoDTE", "TelraNia.SiiDte.DOCType"),
						null, 
						null, 
						getEnumFromString("TelraNia.SiiDte.DOCType")	
				), 
				new ElementInfoSeqPrimMnd("NroDTE", 
						"http://www.sii.cl/SiiDte", 
						findGetterMethod("TelraNia.SiiDte.SubTotDTE", "getNroDTE"), 
						findSetterMethod("TelraNia.SiiDte.SubTotDTE", "setNroDTE", "java.math.BigInteger"),
						null, 
						null, 
						ConversionType.type_Integer, 
						null, 
						WhitespaceRule.Collapse,
						new PrimitiveRestrictions("","-1", "-1", "1", "", "", "", "-1"))
			};
		}

		return _elementInfo;
	}

	static private AttributeInfo[] _attributeInfo = null;

	protected AttributeInfo[] getClassAttributeInfo() throws Exception{

		if (_attributeInfo == null){

			// The element has no attributes, so this table stays empty.
			_attributeInfo = new AttributeInfo[]{};
		}

		return _attributeInfo;
	}
}
