/*
 * Holds the ten child values of a DD element as typed fields and describes them to the XML library
 * through a shared metadata table that is built on first use and lists the children in a fixed
 * order. Each constructor sets the tag name and calls init, which resets every field to a default
 * and forces that table to exist before any setter runs. Most setters check the incoming value
 * against the matching slot of the table before storing it. clone rebuilds a fresh instance with
 * init and then copies each field into it.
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
import com.daltenex.ltxmllib12.data.ElementInfoSeqClsMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqEnumMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

import java.math.BigDecimal;
import java.math.BigInteger;

public class DDB extends XmlGeneratedClass
{

	/* MEMBER INSTVARS FOR PROPERTIES */

	protected String rutEmisor;  
	protected EXPType tipoDocumento;
	protected BigInteger folio; 
	/**
	 * fechaEmision holds a date-only DateTime and timestamp a date-time one; their setters copy
	 * into these objects instead of replacing them, so each keeps its type.
	 */
	protected DateTime fechaEmision;  
	protected String rutReceptor;  
	protected String razonSocialReceptor;  
	protected BigDecimal montoTotal; 
	protected String primerItem;  
	/**
	 * A nested complex element; init gives it a fresh CAFB tagged CAF, and setCAF rejects null
	 * through throw_IfPropertyIsNull.
	 */
	protected CAFB caf;  
	protected DateTime timestamp; 
	



	/* CONSTRUCTORS  */

	public DDB()
	{
		// The default tag matches the one given in getClassInfo; the other constructor accepts any
		// tag name, while getClassInfo keeps DD.
		setElementName("DD");
		init();
	}

	public DDB( String elementName )
	{
		setElementName(elementName);
        init();
	}


	/* IMPLEMENTATION SPECIFIC METHODS  */

    protected void init()
    {

		try
		{
			
			// This shared flag is reset to 0 on every init, which includes construction and each
			// clone.
			Registration.iRegistrationIndicator = 0;
			this.rutEmisor = "";
			// The document type defaults to EXPType.n110 and the number and amount to zero, so a
			// new element holds values of the right types before any setter is called.
			this.tipoDocumento = EXPType.n110;
			this.folio = BigInteger.ZERO;
			this.fechaEmision = new DateTime(DateTimeType.date);  
			this.rutReceptor = "";
			this.razonSocialReceptor = "";
			this.montoTotal = new BigDecimal( 0 );
			this.primerItem = "";
			this.caf = new CAFB("CAF"); // class (complex type)
			this.timestamp = new DateTime(DateTimeType.dateTime);  
			

			// call this to ensure they are initialised
			this.getClassAttributeInfo();
			// Building the tables here lets the setters index _elementInfo directly; without this
			// call, the first setter used on a new class would meet a null array.
			this.getClassElementInfo();

        }
        catch( LtException wse )
        {
        	// Any failure while building metadata, such as Class.forName not finding CAFB, is
        	// printed and turned into InternalError, so constructors throw no checked exception.
        	wse.printStackTrace();
			throw new InternalError();
        }
		catch( Exception e )
        {
        	e.printStackTrace();
			throw new InternalError();
        }

	}


   
	public Object clone() throws CloneNotSupportedException
    {

		try
		{
			DDB newObject;

			// super.clone copies references, so the copy would share the DateTime and CAFB
			// objects; init replaces them with fresh defaults before the values below are copied
			// in.
			newObject = (DDB)super.clone();

			newObject.init(); // ensure the props are after the fields are set

			// assign all field values to the new element
			newObject.rutEmisor = rutEmisor;
			newObject.tipoDocumento = tipoDocumento;
			// folio and montoTotal are rebuilt from their decimal strings, giving equal values in
			// new objects: a folio of 1234 becomes new BigInteger("1234").
			newObject.folio = new BigInteger( folio.toString() );
			newObject.fechaEmision = (DateTime)fechaEmision.clone();
			newObject.rutReceptor = rutReceptor;
			newObject.razonSocialReceptor = razonSocialReceptor;
			newObject.montoTotal = new BigDecimal(montoTotal.toString()); 
			newObject.primerItem = primerItem;
			// When this object has no caf, the copy keeps null instead of a clone.
			newObject.caf = null; // class (complex type)
			if( caf != null )
				newObject.caf = (CAFB)caf.clone();
			newObject.timestamp = (DateTime)timestamp.clone();

			return newObject;
		}
		catch( CloneNotSupportedException e )
		{		
			e.printStackTrace();
			// A refused super.clone reaches callers as InternalError, not as the checked
			// exception.
			throw new InternalError();
		}
		
	}

	
	public String getTargetNamespace()
    {
		return "http://www.sii.cl/SiiDte";
	}
	
	
	
	
	/* PROPERTY METHODS FOR RE */
	
	public String getRE() throws LtException
	{
		return this.rutEmisor;
	}
	
	public void setRE( String newValue ) throws LtException
	{
		// The preserve step matches WhitespaceRule.Preserve in slot 0, whose pattern needs digits,
		// a hyphen and one final digit or K: 123-4 matches, 1234K does not. If checkRestriction
		// throws, rutEmisor keeps its old value.
		newValue = WhitespaceUtils.preserve( newValue );		
		_elementInfo[0].checkRestriction( newValue );
		// set the value
		this.rutEmisor = newValue;
		
	}


	
	
	
	/* PROPERTY METHODS FOR TD */
	
	public EXPType getTD()
	{
		return this.tipoDocumento;
	}
	
	public void setTD( EXPType newValue )
	{
		// set the value
		this.tipoDocumento = newValue;
		
	}


	
	
	
	/* PROPERTY METHODS FOR F */
	
	public BigInteger getF() throws LtException
	{
		return this.folio;
	}
	
	public void setF( BigInteger newValue ) throws LtException
	{
		// Slot 2 holds the integer restriction set for F; a rejected value leaves folio unchanged.
		_elementInfo[2].checkRestriction( newValue );
		// set the value
		this.folio = newValue;
		
	}




	
	
	
	/* PROPERTY METHODS FOR FE */
	
	public DateTime getFE() throws LtException
	{
		return this.fechaEmision;
	}
	
	public void setFE( DateTime newValue ) throws LtException
	{
		// Slot 3 carries the strings 2000-01-01 and 2050-12-31 as restriction arguments. The value
		// is then copied into the existing object with that object's own type passed in, so
		// fechaEmision stays date-typed and a DateTime returned earlier by getFE sees the change.
		_elementInfo[3].checkRestriction( newValue );
		// set the value
		this.fechaEmision.setDateTime(newValue, this.fechaEmision.getType());
			
	}


	
	
	
	/* PROPERTY METHODS FOR RR */
	
	public String getRR() throws LtException
	{
		return this.rutReceptor;
	}
	
	public void setRR( String newValue ) throws LtException
	{
		newValue = WhitespaceUtils.preserve( newValue );		
		// The same preserve handling and pattern as setRE, checked against slot 4.
		_elementInfo[4].checkRestriction( newValue );
		// set the value
		this.rutReceptor = newValue;
		
	}


	
	
	
	/* PROPERTY METHODS FOR RSR */
	
	public String getRSR() throws LtException
	{
		return this.razonSocialReceptor;
	}
	
	public void setRSR( String newValue ) throws LtException
	{
		newValue = WhitespaceUtils.preserve( newValue );		
		// Slot 5 uses the preserve rule with the restriction arguments 1 and 40.
		_elementInfo[5].checkRestriction( newValue );
		// set the value
		this.razonSocialReceptor = newValue;
		
	}


	
	
	
	/* PROPERTY METHODS FOR MNT */
	
	public BigDecimal getMNT() throws LtException
	{
		return this.montoTotal;
	}
	
	public void setMNT( BigDecimal newValue ) throws LtException
	{
		// Slot 6 carries the decimal strings 0.0000 and 99999999999999.9999 as restriction
		// arguments; a rejected amount leaves montoTotal as it was.
		_elementInfo[6].checkRestriction( newValue );
		// set the value
		this.montoTotal = newValue;
		
	}


	
	
	
	/* PROPERTY METHODS FOR IT1 */
	
	public String getIT1() throws LtException
	{
		return this.primerItem;
	}
	
	public void setIT1( String newValue ) throws LtException
	{
		newValue = WhitespaceUtils.preserve( newValue );		
		// Checked against slot 7, which has the same arguments as slot 5.
		_elementInfo[7].checkRestriction( newValue );
		// set the value
		this.primerItem = newValue;
		
	}


	
	
	
	/* PROPERTY METHODS FOR CAF */
	
	public CAFB getCAF()
	{
		return this.caf;
	}
	
	public void setCAF( CAFB newValue ) throws LtException
	{
		// After the null guard, the child's tag is set to CAF, so a CAFB built under another tag
		// name is written as CAF inside this element.
		throw_IfPropertyIsNull( newValue,"CAF" );
		if( newValue != null )
		{
			setElementName(newValue.getBase(),"CAF");
		}
				
		// set the value
		this.caf = newValue;
		
	}


	
	
	
	/* PROPERTY METHODS FOR TSTED */
	
	public DateTime getTSTED() throws LtException
	{
		return this.timestamp;
	}
	
	public void setTSTED( DateTime newValue ) throws LtException
	{
		// Checked against slot 9, bounded by date-time strings; the value is copied into the
		// existing date-time object with that object's own type.
		_elementInfo[9].checkRestriction( newValue );
		// set the value
		this.timestamp.setDateTime(newValue, this.timestamp.getType());
		
	}

	/**
	 * Library events are accepted and ignored.
	 */
	protected void onEvent( XmlObjectBase source, int event, Object extra ) throws LtInvalidStateException
    {
    }


	/* IMPLEMENTATION SPECIFIC VIRTUAL (CALLBACK) METHODS */

	public String getNamespace()
	{
		return "http://www.sii.cl/SiiDte";
	}

	
	/**
	 * Returns itself, the same way setCAF reaches a child's element through getBase.
	 */
	public XmlObjectBase getBase()
	{
		return this;
	}

	
	/**
	 * Shared by all instances and built on the first getClassInfo call.
	 */
	private static ParentElementInfo _parentElementInfo=null;
	
	
	//	TelraNia.SiiDte.DDB
	
	// ensures the info is built only once
	private static volatile ElementInfo[] _elementInfo = null;

	// NOTE: these arrays wont be created until getClassElementInfo() and/or getClassAttributeInfo() is called...
	private static AttributeInfo[] _attributeInfo=null;

	/**
	 * Describes DD as a sequence element in the same namespace string that getNamespace and
	 * getTargetNamespace return.
	 */
	protected ParentElementInfo getClassInfo() throws Exception
	{
		if( _parentElementInfo == null )
			_parentElementInfo = new ParentElementInfo( XmlElementGroupType.Sequence, XmlElementType.Element, "DD", "http://www.sii.cl/SiiDte", true, false, null, null, ConversionType.type_None, null, false );

		return _parentElementInfo;
	}

	protected ElementInfo[] getClassElementInfo() throws Exception
	{
		if( _elementInfo == null )
		{
			// The table is filled in a local array and then published with one write to the
			// volatile field, so other threads never see it half filled. Slot order is the child
			// order and must match the indexes the setters use, RE at 0 through TSTED at 9.
			ElementInfo[] elementInfo = new ElementInfo[10];
		// Getters and setters are found from their name strings and the setter's parameter type
		// name, so renaming a property method or changing its type needs the same change here.
		elementInfo[0] = new ElementInfoSeqPrimMnd( "RE", "http://www.sii.cl/SiiDte", findGetterMethod( "TelraNia.SiiDte.DDB", "getRE" ),	findSetterMethod( "TelraNia.SiiDte.DDB", "setRE", "java.lang.String" ),	null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions( "[0-9]+-([0-9]|K)", "3", "10", "", "", "", "", "-1" ));
		elementInfo[1] = new ElementInfoSeqEnumMnd( "TD", "http://www.sii.cl/SiiDte", findGetterMethod( "TelraNia.SiiDte.DDB", "getTD" ),	findSetterMethod( "TelraNia.SiiDte.DDB", "setTD", "TelraNia.SiiDte.EXPType" ),	null, null, this.getEnumFromString( "TelraNia.SiiDte.EXPType" ));
		elementInfo[2] = new ElementInfoSeqPrimMnd( "F", "http://www.sii.cl/SiiDte", findGetterMethod( "TelraNia.SiiDte.DDB", "getF" ),	findSetterMethod( "TelraNia.SiiDte.DDB", "setF", "java.math.BigInteger" ),	null, null, ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions( "", "-1", "-1", "1", "", "", "", "-1" ));
		elementInfo[3] = new ElementInfoSeqPrimMnd( "FE", "http://www.sii.cl/SiiDte", findGetterMethod( "TelraNia.SiiDte.DDB", "getFE" ),	findSetterMethod( "TelraNia.SiiDte.DDB", "setFE", "com.daltenex.ltxmllib12.DateTime" ),	null, null, ConversionType.type_Date, null, WhitespaceRule.Collapse, new PrimitiveRestrictions( "", "-1", "-1", "2000-01-01", "2050-12-31", "", "", "-1" ));
		elementInfo[4] = new ElementInfoSeqPrimMnd( "RR", "http://www.sii.cl/SiiDte", findGetterMethod( "TelraNia.SiiDte.DDB", "getRR" ),	findSetterMethod( "TelraNia.SiiDte.DDB", "setRR", "java.lang.String" ),	null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions( "[0-9]+-([0-9]|K)", "3", "10", "", "", "", "", "-1" ));
		elementInfo[5] = new ElementInfoSeqPrimMnd( "RSR", "http://www.sii.cl/SiiDte", findGetterMethod( "TelraNia.SiiDte.DDB", "getRSR" ),	findSetterMethod( "TelraNia.SiiDte.DDB", "setRSR", "java.lang.String" ),	null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions( "", "1", "40", "", "", "", "", "-1" ));
		elementInfo[6] = new ElementInfoSeqPrimMnd( "MNT", "http://www.sii.cl/SiiDte", findGetterMethod( "TelraNia.SiiDte.DDB", "getMNT" ),	findSetterMethod( "TelraNia.SiiDte.DDB", "setMNT", "java.math.BigDecimal" ),	null, null, ConversionType.type_Decimal, null, WhitespaceRule.Collapse, new PrimitiveRestrictions( "", "-1", "-1", "0.0000", "99999999999999.9999", "", "", "-1" ));
		elementInfo[7] = new ElementInfoSeqPrimMnd( "IT1", "http://www.sii.cl/SiiDte", findGetterMethod( "TelraNia.SiiDte.DDB", "getIT1" ),	findSetterMethod( "TelraNia.SiiDte.DDB", "setIT1", "java.lang.String" ),	null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions( "", "1", "40", "", "", "", "", "-1" ));
		// Slot 8 names the CAFB class through Class.forName for the nested element; setCAF does
		// not consult this slot.
		elementInfo[8] = new ElementInfoSeqClsMnd( "CAF", "http://www.sii.cl/SiiDte", findGetterMethod( "TelraNia.SiiDte.DDB", "getCAF" ),	findSetterMethod( "TelraNia.SiiDte.DDB", "setCAF", "TelraNia.SiiDte.CAFB" ),	XmlElementType.Element, Class.forName( "TelraNia.SiiDte.CAFB" ), true);
		elementInfo[9] = new ElementInfoSeqPrimMnd( "TSTED", "http://www.sii.cl/SiiDte", findGetterMethod( "TelraNia.SiiDte.DDB", "getTSTED" ),	findSetterMethod( "TelraNia.SiiDte.DDB", "setTSTED", "com.daltenex.ltxmllib12.DateTime" ),	null, null, ConversionType.type_DateTime, null, WhitespaceRule.Collapse, new PrimitiveRestrictions( "", "-1", "-1", "2000-01-01T00:00:00", "2050-12-31T23:59:59", "", "", "-1" ));
			_elementInfo = elementInfo;
		}

		return _elementInfo;
	}

	protected AttributeInfo[] getClassAttributeInfo() throws Exception
	{
		if( _attributeInfo == null )
		{
			// DD has no attributes; an empty array is cached instead of null, so callers can loop
			// over it.
			_attributeInfo = new AttributeInfo[0];
		}

		return _attributeInfo;
	}

}
