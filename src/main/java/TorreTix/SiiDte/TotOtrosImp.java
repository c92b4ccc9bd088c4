/*
 * Holds one TotOtrosImp XML element with two values that are always present: a code of type
 * ImptoType and an integer amount. Unlike flag-tracked fields, these have no validity flags, so
 * the getters always return the current value. Only the amount's setter checks its value, against
 * entry 1 of a shared static ElementInfo table. The code's setter stores whatever it is given. The
 * constructor's init call builds that table and the other class metadata once for all instances.
 */
package TorreTix.SiiDte;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.ParentElementInfo;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlGeneratedClass;
import com.daltenex.ltxmllib12.XmlObjectBase;

/**
 * <b>XML Schema Element:</b> TotOtrosImp
 */
 
@SuppressWarnings("all") 
public class TotOtrosImp extends XmlGeneratedClass
{  
    /**
     * Starts as ImptoType.n14 after init and is changed only by setCodImp. No restriction check
     * applies to it.
     */
    protected ImptoType _codImp;
    /**
     * Starts as ZERO after init. It can change only through setTotMntImp, which checks each new
     * value first.
     */
    protected java.math.BigInteger _totMntImp;
    /**
     * These static caches are filled on first use and then shared by every instance.
     */
    private static ParentElementInfo _parentElementInfo = null;
    private static volatile ElementInfo[] _elementInfo = null;
    private static AttributeInfo[] _attributeInfo = null;

    public TotOtrosImp()
    {
       setElementName("TotOtrosImp");
       init();
    }

    public TotOtrosImp(String elementTag)
    {
       setElementName(elementTag);
       init();
    }

    /**
     * Resets both values to their defaults, then builds the metadata that setTotMntImp depends on.
     * Any exception is printed and becomes an InternalError.
     */
    protected void init()
    {
        try
        {
            TorreTix.LibroCV_v10Lib.Registration.iRegistrationIndicator = 0;
            this._codImp = ImptoType.n14;
            this._totMntImp = java.math.BigInteger.ZERO;
            getClassAttributeInfo();
            getClassElementInfo();
        }
        catch (com.daltenex.ltxmllib12.exceptions.LtException ex)
        {
            ex.printStackTrace();
            throw new java.lang.InternalError();
        }
        catch (java.lang.Exception ex)
        {
            ex.printStackTrace();
            throw new java.lang.InternalError();
        }
    }
    
    public java.lang.Object clone() throws java.lang.CloneNotSupportedException
    {
        try
        {
            // This statement never runs. It only gives the try block a statement typed to throw
            // LtException for the catch below.
            if (false)
                throw (com.daltenex.ltxmllib12.exceptions.LtException) null;
            
            TotOtrosImp clone = (TotOtrosImp)super.clone();
            // The copy is first reset by init. Then both values are copied unconditionally,
            // because neither field has a flag.
            clone.init();
            
            // The enum reference is shared with the copy, while the amount is rebuilt from its
            // decimal string. For example, 980 becomes a new BigInteger 980.
            clone._codImp = this._codImp;
            clone._totMntImp = new java.math.BigInteger(this._totMntImp.toString());
            
            return clone;
        }
        catch (java.lang.CloneNotSupportedException ex)
        {
            ex.printStackTrace();
            throw new java.lang.InternalError();
        }
        catch(com.daltenex.ltxmllib12.exceptions.LtException ex)
        {
            ex.printStackTrace();
            throw new java.lang.InternalError();
        }
    }
    
    
    public String getTargetNamespace() {
        return "http://www.sii.cl/SiiDte";
    }
    /**
     * Returns the stored code directly and never throws, since the field has no validity flag.
     */
    public ImptoType getCodImp()
    {        
        return _codImp;               
    }
    public void setCodImp(ImptoType codImp)
    {
        this._codImp = codImp;          
    }
    public java.math.BigInteger getTotMntImp() throws com.daltenex.ltxmllib12.exceptions.LtException
    {        
        return _totMntImp;               
    }
    /**
     * Index 1 is the TotMntImp entry. Entry 0 describes CodImp, so reordering the table would
     * check the amount against the wrong rules. A failed check leaves the old amount in place.
     */
    public void setTotMntImp(java.math.BigInteger totMntImp) throws com.daltenex.ltxmllib12.exceptions.LtException
    {
        _elementInfo[1].checkRestriction(totMntImp);          
        this._totMntImp = totMntImp;          
    }
    public String getNamespace()
    {
        return "http://www.sii.cl/SiiDte";
    }
    
    public XmlObjectBase getBase()
    {
            return this;
    }
    
    protected void onEvent(XmlObjectBase eventSource, int eventType, Object customEventData) throws com.daltenex.ltxmllib12.exceptions.LtInvalidStateException
    {
    }
    protected ParentElementInfo getClassInfo() throws java.lang.Exception
    {
        if (this._parentElementInfo == null)
        {
            // The parent element is named TotOtrosImp, whatever tag was given to the constructor.
            this._parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element,
                                    "TotOtrosImp", "http://www.sii.cl/SiiDte",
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

    protected ElementInfo[] getClassElementInfo() throws java.lang.Exception
    {
      if (this._elementInfo == null)
      {
         // The order of entries sets the XML sequence: CodImp at 0, then TotMntImp at 1. Neither
         // entry is given a validity method. The code is converted through the enum lookup on
         // ImptoType, and the amount is read as an integer with collapsed whitespace.
         this._elementInfo = new ElementInfo[] {
        
            new com.daltenex.ltxmllib12.data.ElementInfoSeqEnumMnd(
               "CodImp","http://www.sii.cl/SiiDte",
               findGetterMethod("TorreTix.SiiDte.TotOtrosImp", "getCodImp"),
               findSetterMethod("TorreTix.SiiDte.TotOtrosImp", "setCodImp", "TorreTix.SiiDte.ImptoType"),
               null,
               null,
               getEnumFromString("TorreTix.SiiDte.ImptoType")),
            
            new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd(
               "TotMntImp","http://www.sii.cl/SiiDte",
               findGetterMethod("TorreTix.SiiDte.TotOtrosImp", "getTotMntImp"),
               findSetterMethod("TorreTix.SiiDte.TotOtrosImp", "setTotMntImp", "java.math.BigInteger"),
               null,
               null,
               com.daltenex.ltxmllib12.ConversionType.type_Integer,
               null,
               com.daltenex.ltxmllib12.WhitespaceRule.Collapse,
               new com.daltenex.ltxmllib12.PrimitiveRestrictions("","-1","-1","","","","","-1"))
         };
      }
      return this._elementInfo;
   }

protected AttributeInfo[] getClassAttributeInfo() throws java.lang.Exception
{
   if (this._attributeInfo == null)
   {
      // The array is empty, so the element has no attributes.
      this._attributeInfo = new AttributeInfo[] {};
   }
   return this._attributeInfo;

}

} // class
