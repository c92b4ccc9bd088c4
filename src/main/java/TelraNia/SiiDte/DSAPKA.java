package TelraNia.SiiDte;

import TelraNia.EnvioDTE_v10Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.BinaryData;
import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.ParentElementInfo;
import com.daltenex.ltxmllib12.PrimitiveRestrictions;
import com.daltenex.ltxmllib12.WhitespaceRule;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlGeneratedClass;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

public class DSAPKA
	extends XmlGeneratedClass
{

	/**
	 * Uses DSAPK as the element name; the other constructor lets the caller supply a different
	 * name.
	 */
	public DSAPKA()
	{
		setElementName("DSAPK");
		init();
	}

	public DSAPKA(String elementName)
	{
		setElementName(elementName);
		init();
	}

	/**
	 * Runs from both constructors and from clone. It writes 0 to the shared static
	 * Registration.iRegistrationIndicator, resets P, Q, G and Y to BinaryData.getEmpty(), then
	 * makes sure the static attribute and element tables exist, so a setter called after
	 * construction finds _elementInfo non-null. Any exception, including one raised while the
	 * tables are built, is printed and rethrown as InternalError, so a constructor never returns a
	 * half-initialised object.
	 */
	protected void init()
	{
		try
		{
                    	Registration.iRegistrationIndicator = 0;
			
			_p = BinaryData.getEmpty();
			_q = BinaryData.getEmpty();
			_g = BinaryData.getEmpty();
			_y = BinaryData.getEmpty();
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
	
	public Object clone() throws CloneNotSupportedException
	{
		try
		{
            // super.clone copies the field references, and init then overwrites them with empty
            // values, so the copies below must come after init or the clone would end up empty.
            DSAPKA newObject = (DSAPKA)super.clone();

            newObject.init();
            //clone our children			
            newObject._p = new BinaryData(_p); 			
            // As with P just above, each field receives a new BinaryData built from this object's
            // value, so the clone and the original do not share BinaryData instances.
            newObject._q = new BinaryData(_q); 			
            newObject._g = new BinaryData(_g); 			
            newObject._y = new BinaryData(_y); 

            return newObject;
		}
		catch (CloneNotSupportedException e)
		{
			// The only call here that can raise CloneNotSupportedException is super.clone; it is
			// printed and turned into InternalError, so the declared checked exception never
			// escapes this method.
			e.printStackTrace();
			
			throw new InternalError();
		}
	}	

	
	/**
	 * Returns the same URI as getNamespace and as every entry in the element table.
	 */
	public String getTargetNamespace()
	{
		return "http://www.sii.cl/SiiDte";
	}


	protected BinaryData _p;
	
	public BinaryData getP()
		throws LtException
	{
		return _p;
	}
	
	public void setP(BinaryData value)
		throws LtException
	{
		// The check runs before the assignment, so if checkRestriction throws, _p keeps its
		// previous value. Index 0 must stay the P entry in getClassElementInfo.
		_elementInfo[0].checkRestriction(value);
		_p = value;
	}
	
	protected BinaryData _q;
	
	public BinaryData getQ()
		throws LtException
	{
		return _q;
	}
	
	public void setQ(BinaryData value)
		throws LtException
	{
		// Index 1 is the Q entry; a failed check leaves _q unchanged.
		_elementInfo[1].checkRestriction(value);
		_q = value;
	}
	
	protected BinaryData _g;
	
	public BinaryData getG()
		throws LtException
	{
		return _g;
	}
	
	public void setG(BinaryData value)
		throws LtException
	{
		// Index 2 is the G entry; a failed check leaves _g unchanged.
		_elementInfo[2].checkRestriction(value);
		_g = value;
	}
	
	protected BinaryData _y;
	
	public BinaryData getY()
		throws LtException
	{
		return _y;
	}
	
	public void setY(BinaryData value)
		throws LtException
	{
		// Index 3 is the Y entry; a failed check leaves _y unchanged.
		_elementInfo[3].checkRestriction(value);
		_y = value;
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
	 * The body is empty, so events delivered to this object cause no action here.
	 */
	protected void onEvent(
		XmlObjectBase msgSource,
		int msgType,
		Object data)
		throws LtInvalidStateException	{
	}		

private static ParentElementInfo _parentElementInfo = null;
/**
 * Static, so all instances share one table built on first use; setP to setY read it by position 0
 * to 3, which must match the P, Q, G, Y order below.
 */
private static volatile ElementInfo[] _elementInfo = null;
private static AttributeInfo[] _attributeInfo = null;

/**
 * Built on the first call and returned unchanged afterwards: a sequence-type element named DSAPK
 * in the SiiDte namespace.
 */
protected ParentElementInfo getClassInfo()
        throws Exception
{
    if (_parentElementInfo == null)
    {
        _parentElementInfo = new ParentElementInfo(
			 XmlElementGroupType.Sequence,
           XmlElementType.Element,
        	"DSAPK","http://www.sii.cl/SiiDte",true,false,null
        	,null,ConversionType.type_None,null,false);
    
     }
     return _parentElementInfo;
}

protected ElementInfo[] getClassElementInfo()
throws Exception
{
	if (_elementInfo == null)
	{
		// The entries are built once per class, in the order P, Q, G, Y that the setters index by.
		// Each entry finds its getter and setter through class and method name strings, so
		// renaming this class or these methods means changing the strings too. Every entry
		// collapses whitespace and carries the same restriction values.
		_elementInfo = new ElementInfo[] {
			new ElementInfoSeqPrimMnd("P"
				,"http://www.sii.cl/SiiDte"
				,findGetterMethod("TelraNia.SiiDte.DSAPKA", "getP")
				,findSetterMethod("TelraNia.SiiDte.DSAPKA", "setP","com.daltenex.ltxmllib12.BinaryData"),
				null /* metadata getter method*/,
				null /* metadata setter method*/
				,ConversionType.type_Base64Binary
				,null /* enumeration instance */
				,WhitespaceRule.Collapse
				,new PrimitiveRestrictions(
    				"" /* fixedValue */
    				,"-1" /*        minLength */
    				,"-1" /*        maxLength */
    				,"" /*        canonicalizedMinValue */
    				,"" /*        canonicalizedMaxValue */
    				,"" /*        minValueExclusive */
    				,"" /*        maxValueExclusive */
    				,"-1" /*        totalDigits */
				)),
				new ElementInfoSeqPrimMnd("Q"
				,"http://www.sii.cl/SiiDte"
				,findGetterMethod("TelraNia.SiiDte.DSAPKA", "getQ")
				,findSetterMethod("TelraNia.SiiDte.DSAPKA", "setQ","com.daltenex.ltxmllib12.BinaryData"),
				null /* metadata getter method*/,
				null /* metadata setter method*/
				,ConversionType.type_Base64Binary
				,null /* enumeration instance */
				,WhitespaceRule.Collapse
				,new PrimitiveRestrictions(
    				"" /* fixedValue */
    				,"-1" /*        minLength */
    				,"-1" /*        maxLength */
    				,"" /*        canonicalizedMinValue */
    				,"" /*        canonicalizedMaxValue */
    				,"" /*        minValueExclusive */
    				,"" /*        maxValueExclusive */
    				,"-1" /*        totalDigits */
				)),
				new ElementInfoSeqPrimMnd("G"
				,"http://www.sii.cl/SiiDte"
				,findGetterMethod("TelraNia.SiiDte.DSAPKA", "getG")
				,findSetterMethod("TelraNia.SiiDte.DSAPKA", "setG","com.daltenex.ltxmllib12.BinaryData"),
				null /* metadata getter method*/,
				null /* metadata setter method*/
				,ConversionType.type_Base64Binary
				,null /* enumeration instance */
				,WhitespaceRule.Collapse
				,new PrimitiveRestrictions(
    				"" /* fixedValue */
    				,"-1" /*        minLength */
    				,"-1" /*        maxLength */
    				,"" /*        canonicalizedMinValue */
    				,"" /*        canonicalizedMaxValue */
    				,"" /*        minValueExclusive */
    				,"" /*        maxValueExclusive */
    				,"-1" /*        totalDigits */
				)),
				new ElementInfoSeqPrimMnd("Y"
				,"http://www.sii.cl/SiiDte"
				,findGetterMethod("TelraNia.SiiDte.DSAPKA", "getY")
				,findSetterMethod("TelraNia.SiiDte.DSAPKA", "setY","com.daltenex.ltxmllib12.BinaryData"),
				null /* metadata getter method*/,
				null /* metadata setter method*/
				,ConversionType.type_Base64Binary
				,null /* enumeration instance */
				,WhitespaceRule.Collapse
				,new PrimitiveRestrictions(
    				"" /* fixedValue */
    				,"-1" /*        minLength */
    				,"-1" /*        maxLength */
    				,"" /*        canonicalizedMinValue */
    				,"" /*        canonicalizedMaxValue */
    				,"" /*        minValueExclusive */
    				,"" /*        maxValueExclusive */
    				,"-1" /*        totalDigits */
				))
		}; 
	}
	return _elementInfo;
	}

	protected AttributeInfo[] getClassAttributeInfo()
	throws Exception
	{
		if (_attributeInfo == null)
		{
			// An empty array rather than null, so later calls skip the null check and the class
			// reports no attributes.
			_attributeInfo = new AttributeInfo[] {};
		}
		return _attributeInfo;
	}

}
