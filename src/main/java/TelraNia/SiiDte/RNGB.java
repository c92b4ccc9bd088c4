/*
 * Maps an XML element, named RNG by default, that contains a sequence of two integer children D
 * and H, onto an object with two BigInteger fields. This class has the same shape as RNGA but its
 * own static metadata. The metadata is built the first time any instance runs init and is reused
 * by every later instance. Setters check each value against the stored element descriptions before
 * assigning it, which relies on init having filled them. Cloning gives the copy new BigInteger
 * objects carrying the same numbers.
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
import com.daltenex.ltxmllib12.XmlGeneratedClass;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

import java.math.BigInteger;

public class RNGB extends XmlGeneratedClass
{


    /**
     * Uses the tag RNG. The String constructor lets a parent use another element name for the same
     * content.
     */
    public RNGB()
    {
        this.setElementName("RNG");

        this.init();
    }

    public RNGB(String elemName)
    {
        this.setElementName(elemName);

        this.init();
    }


    /**
     * Puts the object into its starting state, with both values at zero, and ensures the static
     * metadata exists. Any exception is printed and replaced by an InternalError, so a constructor
     * that fails throws an Error.
     */
    protected void init()
    {
        try
        {
            // Resets the static field shared through Registration to 0 on every construction and
            // clone.
            Registration.iRegistrationIndicator = 0;
            rangeFrom = BigInteger.ZERO;
            rangeTo = BigInteger.ZERO;
            // Builds the empty attribute list, because this element has no attributes.
            getClassAttributeInfo();
            // Has to run before setD or setH, which read entries 0 and 1 of this array.
            getClassElementInfo();
        }
        catch (LtException ex)
        {
            ex.printStackTrace();
            throw new InternalError();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw new InternalError();
        }
    }

    /**
    * Creates a duplicate of the object (deep clone).
    *
    * @return A copy of this object
    */
    public Object clone() throws CloneNotSupportedException
    {
        try
        {
            if (false)
            {
                throw (LtException) null;
            }
            // super.clone copies references only. init then sets the copy's values back to zero
            // before they are overwritten below.
            RNGB newObj = (RNGB)super.clone();

            newObj.init();

             // Creates a new value by parsing the decimal text. For example, -7 gives "-7" and
             // then a new BigInteger equal to -7.
             newObj.rangeFrom = new BigInteger( this.rangeFrom.toString());
    newObj.rangeTo = new BigInteger( this.rangeTo.toString());
            return newObj;
        }
        catch (CloneNotSupportedException ex)
        {
            ex.printStackTrace();
            throw new InternalError();
        }
        catch( LtException ex)
        {
            ex.printStackTrace();
            throw new InternalError();
        }
    }
    /**
     * Holds the D child value, zero until set.
     */
    protected BigInteger rangeFrom;
     /**
      * Holds the H child value, zero until set.
      */
     protected BigInteger rangeTo;

    public String getTargetNamespace()
    {
        return "http://www.sii.cl/SiiDte";
    }

    public BigInteger getD() throws LtException
    {

         return this.rangeFrom;

     }

    public void setD(BigInteger value) throws LtException
    {

        // Checks against entry 0, the D description. The assignment below runs only if this check
        // does not throw.
        this._elementInfo[0].checkRestriction(value);

         this.rangeFrom = value;

     }

    public BigInteger getH() throws LtException
    {

         return this.rangeTo;

     }

    public void setH(BigInteger value) throws LtException
    {

        // Checks against entry 1, the H description. The entry order in getClassElementInfo has to
        // stay D then H.
        this._elementInfo[1].checkRestriction(value);

         this.rangeTo = value;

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
     * Does nothing, so events from the base class do not change this object.
     */
    protected void onEvent(XmlObjectBase valueBase, int eventType, Object obj) throws LtInvalidStateException
    {
    }

    /**
     * Per-class caches, filled lazily and shared by all RNGB instances. They are separate from the
     * caches in RNGA.
     */
    private static ParentElementInfo _parentElementInfo = null;
    /**
     * volatile makes a fully built array visible to other threads once it has been assigned.
     */
    private static volatile ElementInfo[] _elementInfo = null;
    private static AttributeInfo[] _attributeInfo = null;

    protected ParentElementInfo getClassInfo() throws Exception
    {
        // Created on the first call. Every later call returns that same instance.
        if (_parentElementInfo == null)
        {
            // Describes the element as a sequence group named RNG in this class's namespace.
            _parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "RNG", "http://www.sii.cl/SiiDte", true, false, null, null, ConversionType.type_None, null, false);
        }
        return _parentElementInfo;
    }

    protected ElementInfo[] getClassElementInfo() throws Exception
    {
        // Built once. setD and setH depend on D being at index 0 and H at index 1.
        if (_elementInfo == null)
        {
            // Accessors are looked up from the class and method names given as strings, so these
            // strings must change along with any rename. Each child is read as an integer with
            // whitespace collapsed.
            _elementInfo = new ElementInfo[] {
            new ElementInfoSeqPrimMnd("D", "http://www.sii.cl/SiiDte", findGetterMethod( "TelraNia.SiiDte.RNGB", "getD"), findSetterMethod( "TelraNia.SiiDte.RNGB", "setD", "java.math.BigInteger"),
            null, null, ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions( "" , "-1" , "-1" , "1" , "" , "" , "" , "-1" )),
            new ElementInfoSeqPrimMnd("H", "http://www.sii.cl/SiiDte", findGetterMethod( "TelraNia.SiiDte.RNGB", "getH"), findSetterMethod( "TelraNia.SiiDte.RNGB", "setH", "java.math.BigInteger"),
            null, null, ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions( "" , "-1" , "-1" , "1" , "" , "" , "" , "-1" ))
        };
        }
        return _elementInfo;
    }

    protected AttributeInfo[] getClassAttributeInfo() throws Exception
    {
        if (_attributeInfo == null)
        {
             // An empty array rather than null, since the element has no attributes.
             _attributeInfo = new AttributeInfo[] {
        };
        }
        return _attributeInfo;
    }
}
