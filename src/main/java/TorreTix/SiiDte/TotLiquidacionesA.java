/*
 * Holds three integer totals, and each one is paired with a flag that marks whether it is set. The
 * object stands for an XML element whose default name is TotLiquidaciones, even though the class
 * is TotLiquidacionesA. A setter first runs the restriction check at its own position in a shared
 * static ElementInfo table, then stores the value and marks it valid. Reading an unset value
 * throws. All instances share one lazily built set of class metadata, which the constructor's init
 * call creates. The XML library reaches the values only through the getter, setter and validity
 * methods that the table names.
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
 * <b>XML Schema Element:</b> TotLiquidaciones
 */
 
@SuppressWarnings("all") 
public class TotLiquidacionesA extends XmlGeneratedClass
{  
    /**
     * A flag stays false from init until its setter succeeds. It can be cleared again only through
     * its setValid method, and while it is false the matching getter throws.
     */
    protected boolean _isValidTotValComNeto;
    protected boolean _isValidTotValComExe;
    protected boolean _isValidTotValComIVA;
    /**
     * While its flag is false, each field holds ZERO, the placeholder stored by init and by
     * setValid.
     */
    protected java.math.BigInteger _totValComNeto;
    protected java.math.BigInteger _totValComExe;
    protected java.math.BigInteger _totValComIVA;
    /**
     * All three caches are static, so the first instance builds them and every later instance
     * reuses them.
     */
    private static ParentElementInfo _parentElementInfo = null;
    private static volatile ElementInfo[] _elementInfo = null;
    private static AttributeInfo[] _attributeInfo = null;

    /**
     * The default tag is TotLiquidaciones, not the class name. Pass a tag to the other constructor
     * to use a different element name.
     */
    public TotLiquidacionesA()
    {
       setElementName("TotLiquidaciones");
       init();
    }

    public TotLiquidacionesA(String elementTag)
    {
       setElementName(elementTag);
       init();
    }

    /**
     * Sets each value to ZERO with its flag false, then builds the shared metadata if it is
     * missing. Any exception on the way is printed and rethrown as InternalError, so the
     * constructor or clone that called it fails.
     */
    protected void init()
    {
        try
        {
            TorreTix.LibroCV_v10Lib.Registration.iRegistrationIndicator = 0;
            
            //init the primitive fields (for null values)
            this._totValComNeto = java.math.BigInteger.ZERO;
            this._isValidTotValComNeto = false;
            this._totValComExe = java.math.BigInteger.ZERO;
            this._isValidTotValComExe = false;
            this._totValComIVA = java.math.BigInteger.ZERO;
            this._isValidTotValComIVA = false;
            
            //force the ElementInfo init
            getClassAttributeInfo();
            // Must complete before a setter runs, because the setters read _elementInfo[0], [1]
            // and [2] without a null check.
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
            // This branch is unreachable. It exists so that the try block has a statement typed to
            // throw LtException, which matches the catch clause below.
            if (false)
                throw (com.daltenex.ltxmllib12.exceptions.LtException) null;
            
            TotLiquidacionesA clone = (TotLiquidacionesA)super.clone();
            // Running init on the copy wipes every value to ZERO and every flag to false. Only the
            // fields the source marks valid are then filled back in.
            clone.init();
            
            // Copies through the decimal string. A valid value of 250 gives the copy its own new
            // BigInteger 250, while an invalid field stays at the ZERO from init. The flag is
            // copied right after in either case.
            if (this._isValidTotValComNeto == true)
                clone._totValComNeto = new java.math.BigInteger(this._totValComNeto.toString());
                        
            clone._isValidTotValComNeto = this._isValidTotValComNeto;
                
            if (this._isValidTotValComExe == true)
                clone._totValComExe = new java.math.BigInteger(this._totValComExe.toString());
                        
            clone._isValidTotValComExe = this._isValidTotValComExe;
                
            if (this._isValidTotValComIVA == true)
                clone._totValComIVA = new java.math.BigInteger(this._totValComIVA.toString());
                        
            clone._isValidTotValComIVA = this._isValidTotValComIVA;
                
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
     * If the flag is false, the call throws LtInvalidStateException rather than handing back the
     * ZERO placeholder.
     */
    public java.math.BigInteger getTotValComNeto() throws com.daltenex.ltxmllib12.exceptions.LtException
    {        
        if (this._isValidTotValComNeto == false)
            throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property TotValComNeto is not valid. Set TotValComNetoValid = true");
            
        return this._totValComNeto;        
    }
    public void setTotValComNeto(java.math.BigInteger totValComNeto) throws com.daltenex.ltxmllib12.exceptions.LtException
    {
        // Uses the first table entry. If checkRestriction throws, the old value and flag are left
        // as they were.
        _elementInfo[0].checkRestriction(totValComNeto);          
        this._isValidTotValComNeto = true; 
        this._totValComNeto = totValComNeto;         
    }
    public boolean isValidTotValComNeto()
    {
        return this._isValidTotValComNeto;
    }
    /**
     * When the flag changes, ZERO is stored through the setter, which sets the flag true, and then
     * the requested flag overwrites it. For example, true→false leaves 0 and invalid, and
     * false→true leaves 0 and valid. An unchanged flag means nothing happens.
     */
    public void setValidTotValComNeto(boolean isValidValue) throws com.daltenex.ltxmllib12.exceptions.LtException
    {
        if (isValidValue != this._isValidTotValComNeto ) 
        {
            setTotValComNeto(java.math.BigInteger.ZERO);
            this._isValidTotValComNeto = isValidValue;  
        }
    }
    public java.math.BigInteger getTotValComExe() throws com.daltenex.ltxmllib12.exceptions.LtException
    {        
        if (this._isValidTotValComExe == false)
            throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property TotValComExe is not valid. Set TotValComExeValid = true");
            
        return this._totValComExe;        
    }
    public void setTotValComExe(java.math.BigInteger totValComExe) throws com.daltenex.ltxmllib12.exceptions.LtException
    {
        // Position 1 in the table belongs to TotValComExe. Moving entries in getClassElementInfo
        // would point this check at another element's rules.
        _elementInfo[1].checkRestriction(totValComExe);          
        this._isValidTotValComExe = true; 
        this._totValComExe = totValComExe;         
    }
    public boolean isValidTotValComExe()
    {
        return this._isValidTotValComExe;
    }
    public void setValidTotValComExe(boolean isValidValue) throws com.daltenex.ltxmllib12.exceptions.LtException
    {
        if (isValidValue != this._isValidTotValComExe ) 
        {
            // Routing through the setter means the ZERO it stores also passes the entry 1
            // restriction check.
            setTotValComExe(java.math.BigInteger.ZERO);
            this._isValidTotValComExe = isValidValue;  
        }
    }
    public java.math.BigInteger getTotValComIVA() throws com.daltenex.ltxmllib12.exceptions.LtException
    {        
        if (this._isValidTotValComIVA == false)
            throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property TotValComIVA is not valid. Set TotValComIVAValid = true");
            
        return this._totValComIVA;        
    }
    public void setTotValComIVA(java.math.BigInteger totValComIVA) throws com.daltenex.ltxmllib12.exceptions.LtException
    {
        // Position 2, the last entry in the table, holds the TotValComIVA rules.
        _elementInfo[2].checkRestriction(totValComIVA);          
        this._isValidTotValComIVA = true; 
        this._totValComIVA = totValComIVA;         
    }
    public boolean isValidTotValComIVA()
    {
        return this._isValidTotValComIVA;
    }
    public void setValidTotValComIVA(boolean isValidValue) throws com.daltenex.ltxmllib12.exceptions.LtException
    {
        if (isValidValue != this._isValidTotValComIVA ) 
        {
            // The value is reset to 0 on every change of flag, so turning validity back on never
            // brings back the previous value.
            setTotValComIVA(java.math.BigInteger.ZERO);
            this._isValidTotValComIVA = isValidValue;  
        }
    }
    /**
     * Returns the same namespace as getTargetNamespace, and the metadata entries use it as well.
     */
    public String getNamespace()
    {
        return "http://www.sii.cl/SiiDte";
    }
    
    /**
     * The object acts as its own base for the library.
     */
    public XmlObjectBase getBase()
    {
            return this;
    }
    
    /**
     * The body is empty, so events from the library have no effect on this object.
     */
    protected void onEvent(XmlObjectBase eventSource, int eventType, Object customEventData) throws com.daltenex.ltxmllib12.exceptions.LtInvalidStateException
    {
    }
    protected ParentElementInfo getClassInfo() throws java.lang.Exception
    {
        // Created on the first call and shared afterward. Its element name is always
        // TotLiquidaciones, whichever tag the constructor received.
        if (this._parentElementInfo == null)
        {
            this._parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element,
                                    "TotLiquidaciones", "http://www.sii.cl/SiiDte",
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

    /**
     * The array order sets the sequence and the indexes used by the setters. The methods are found
     * by name through the class name TorreTix.SiiDte.TotLiquidacionesA, so renaming the class or the
     * methods breaks the lookup.
     */
    protected ElementInfo[] getClassElementInfo() throws java.lang.Exception
    {
      if (this._elementInfo == null)
      {
         // Each entry converts its text as an integer with collapsed whitespace, and each is given
         // the validity check along with the getter and setter. The flags therefore decide what
         // the library sees as set.
         this._elementInfo = new ElementInfo[] {
        
            new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt(
               "TotValComNeto","http://www.sii.cl/SiiDte",
               findGetterMethod("TorreTix.SiiDte.TotLiquidacionesA", "getTotValComNeto"),
               findSetterMethod("TorreTix.SiiDte.TotLiquidacionesA", "setTotValComNeto", "java.math.BigInteger"),
               findGetterMethod("TorreTix.SiiDte.TotLiquidacionesA", "isValidTotValComNeto"),
               null,
               null,
               com.daltenex.ltxmllib12.ConversionType.type_Integer,
               null,
               com.daltenex.ltxmllib12.WhitespaceRule.Collapse,
               new com.daltenex.ltxmllib12.PrimitiveRestrictions("","-1","-1","","","","","-1")),
            
            new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt(
               "TotValComExe","http://www.sii.cl/SiiDte",
               findGetterMethod("TorreTix.SiiDte.TotLiquidacionesA", "getTotValComExe"),
               findSetterMethod("TorreTix.SiiDte.TotLiquidacionesA", "setTotValComExe", "java.math.BigInteger"),
               findGetterMethod("TorreTix.SiiDte.TotLiquidacionesA", "isValidTotValComExe"),
               null,
               null,
               com.daltenex.ltxmllib12.ConversionType.type_Integer,
               null,
               com.daltenex.ltxmllib12.WhitespaceRule.Collapse,
               new com.daltenex.ltxmllib12.PrimitiveRestrictions("","-1","-1","","","","","-1")),
            
            new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt(
               "TotValComIVA","http://www.sii.cl/SiiDte",
               findGetterMethod("TorreTix.SiiDte.TotLiquidacionesA", "getTotValComIVA"),
               findSetterMethod("TorreTix.SiiDte.TotLiquidacionesA", "setTotValComIVA", "java.math.BigInteger"),
               findGetterMethod("TorreTix.SiiDte.TotLiquidacionesA", "isValidTotValComIVA"),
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
      // The array is empty, so this element declares no attributes.
      this._attributeInfo = new AttributeInfo[] {};
   }
   return this._attributeInfo;

}

} // class
