/*
 * Models one XML element holding a document type code (a DTEType value) followed by an integer
 * count, bound to the schema namespace returned by getTargetNamespace. Both constructors set the
 * element name and call init, which gives both fields non-null defaults and builds the static
 * element and attribute metadata on first use. The metadata ties each child element to its getter
 * and setter by reflection, so serialisation reads and writes the fields through those accessors
 * in the order TpoDTE then NroDTE. setNroDTE checks values against the second metadata entry, so
 * that metadata must exist before it runs, and init makes sure it does.
 */
package MiveTro.SiiDte;

import MiveTro.EnvioBOLETA_v11Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.ConversionType;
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
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

import java.math.BigInteger;

public class SubTotDTE extends XmlGeneratedClass
{


    /**
     * The default constructor uses the name SubTotDTE, while the other overload lets a collection
     * reuse the class under its own element name.
     */
    public SubTotDTE()
    {
        setElementName("SubTotDTE");
        init();
    }

    public SubTotDTE(String elementName)
    {
        setElementName(elementName);
        init();
    }

    protected void init()
    {
        // The registration indicator is reset first, and then both fields get defaults, so a
        // freshly built object can be serialised without setting anything.
        try
        {
            // assign a registrationIndicator needed by the registration object
                Registration.iRegistrationIndicator = 0;
         
            // init any members to null or default value
            _tpoDTE = DTEType.n39;         // default enumeration may not be null
            _nroDTE = BigInteger.ZERO;     // default integer may not be null
      
            // initialise the info objects for this class
            AttributeInfo[] attInfo = getClassAttributeInfo();
            // The results are not kept here: these calls fill the static metadata caches on first
            // construction, and setNroDTE reads _elementInfo[1] from that cache.
            ElementInfo[] elemInfo = getClassElementInfo();
        }

        catch (LtException e)
        {
            e.printStackTrace();
            // Any failure while building metadata becomes an InternalError, so construction never
            // returns a half-initialised object.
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
            // call the base clone method
                        if (false) throw new LtException();
            SubTotDTE newObject = (SubTotDTE)super.clone();
            // init runs again on the copy so it starts from fresh defaults before its fields are
            // overwritten from this object.
            newObject.init();

            // The enum constant is shared as-is, since each enum value is a single instance.
            newObject._tpoDTE = _tpoDTE;         
            
            // The number is rebuilt from its decimal string, giving the copy its own BigInteger
            // instance; for example, a count of 12 becomes new BigInteger("12").
            newObject._nroDTE = new BigInteger(_nroDTE.toString());         

            return newObject;
        }

        catch (CloneNotSupportedException e)
        {
            e.printStackTrace();
            throw new InternalError();
        }
        
        catch (LtException e)
        {
            e.printStackTrace();
            throw new InternalError();
        }
    }

    public String getTargetNamespace()
    {
        return "http://www.sii.cl/SiiDte";
    }

 // ========================================================== 
    // tpoDTE Property 
    // ========================================================== 

	protected  DTEType _tpoDTE;
	
	
	public  DTEType getTpoDTE()
	{
		return _tpoDTE;
	}
	
		
	public  void setTpoDTE(DTEType value)
	{
        _tpoDTE = value;
	}

 // ========================================================== 
    // nroDTE Property 
    // ========================================================== 

	protected  BigInteger _nroDTE;
	
	
	public  BigInteger getNroDTE() throws LtException
	{
		return _nroDTE;
	}
	
		
	public  void setNroDTE(BigInteger value) throws LtException
	{
		// The value is checked against the restrictions on the NroDTE metadata entry before it is
		// stored, so if the check throws LtException the field keeps its previous value.
		_elementInfo[1].checkRestriction(value);
        _nroDTE = value;
	}
	

// ==================================================================
    // XmlObjectBase
// ==================================================================
    public String getNamespace()
    {
        return "http://www.sii.cl/SiiDte";
    }

    public XmlObjectBase getBase()
    {
        return this;
    }

    /**
     * Library events are ignored, since this element has no dependent state to update.
     */
    protected void onEvent(XmlObjectBase msgSource, int msgType, Object data) throws LtInvalidStateException
   {
   }

    /**
     * These caches are shared by all instances and built lazily by the getClass*Info methods
     * below.
     */
    private static ParentElementInfo _parentElementInfo = null;
    private static volatile ElementInfo[] _elementInfo = null;
    private static AttributeInfo [] _attributeInfo = null;
   
    protected ParentElementInfo getClassInfo() throws Exception
    {
        if (_parentElementInfo == null)
        {
            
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

    protected ElementInfo[] getClassElementInfo() throws Exception
    {
        if (_elementInfo == null)
        {
          
            // Entry order matters: index 0 is TpoDTE and index 1 is NroDTE, which matches the
            // lookup in setNroDTE and the order of child elements.
            ElementInfo[] elementInfo = new ElementInfo[2];

            // Accessors are found by class and method name strings, so renaming getTpoDTE,
            // setTpoDTE or the class without updating these strings breaks the reflection lookup.
            elementInfo[0] = new ElementInfoSeqEnumMnd("TpoDTE", 
                "http://www.sii.cl/SiiDte", 
                findGetterMethod("MiveTro.SiiDte.SubTotDTE", "getTpoDTE"),
                findSetterMethod("MiveTro.SiiDte.SubTotDTE", "setTpoDTE", "MiveTro.SiiDte.DTEType"), 
                null, 
                null, 
                getEnumFromString("MiveTro.SiiDte.DTEType") 
                ); 

            elementInfo[1] = new ElementInfoSeqPrimMnd("NroDTE", 
                "http://www.sii.cl/SiiDte", 
                findGetterMethod("MiveTro.SiiDte.SubTotDTE", "getNroDTE"),
                findSetterMethod("MiveTro.SiiDte.SubTotDTE", "setNroDTE", "java.math.BigInteger"), 
                null, 
                null, 
                ConversionType.type_Integer, 
                null, 
                WhitespaceRule.Collapse, 
                new PrimitiveRestrictions("", "-1", "-1", "1", "", "", "", "-1"));
            // The array is filled in a local first and only then published to the static field, so
            // the field is either null or holds both entries.
            _elementInfo = elementInfo;
    }        

    return _elementInfo;
    }
    
    protected AttributeInfo[] getClassAttributeInfo() throws Exception
    {
        if (_attributeInfo == null)
        {
          
            // The element has no attributes, so an empty array is cached.
            _attributeInfo = new AttributeInfo[0];

        }
 
        return _attributeInfo;
    } 
    
}
;
