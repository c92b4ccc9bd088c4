/*
 * Holds the three integer totals of one TotLiquidaciones XML element, and each total has its own
 * validity flag that marks whether it is set. Each setter checks its value against one entry of a
 * static ElementInfo table and then marks the value valid. Each getter refuses to return a value
 * that is not marked valid. The static table, the parent description and the empty attribute list
 * are built once, on first construction, and all instances share them. The table names each
 * getter, setter and validity check as a string, so that the XML library can reach these fields
 * through them.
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
public class TotLiquidaciones extends XmlGeneratedClass
{  
    /**
     * Each flag is true only while its value has been set. A getter throws if its flag is false,
     * and init and setValid...(false) reset the flag to false.
     */
    protected boolean _isValidTotValComNeto;
    protected boolean _isValidTotValComExe;
    protected boolean _isValidTotValComIVA;
    /**
     * Each value is ZERO whenever its flag is false, because init and setValid... write ZERO
     * before they clear the flag. A value is never null after construction unless a setter stores
     * null.
     */
    protected java.math.BigInteger _totValComNeto;
    protected java.math.BigInteger _totValComExe;
    protected java.math.BigInteger _totValComIVA;
    /**
     * These are static, so every instance shares them. Each one is filled lazily on its first
     * request and then reused, and init forces that to happen from the first constructor call.
     */
    private static ParentElementInfo _parentElementInfo = null;
    private static volatile ElementInfo[] _elementInfo = null;
    private static AttributeInfo[] _attributeInfo = null;

    /**
     * Uses the default element name TotLiquidaciones. The second constructor lets the caller give
     * another tag, but both run the same init.
     */
    public TotLiquidaciones()
    {
       setElementName("TotLiquidaciones");
       init();
    }

    public TotLiquidaciones(String elementTag)
    {
       setElementName(elementTag);
       init();
    }

    /**
     * Runs from both constructors and from clone. It resets every value to ZERO and every flag to
     * false, then makes sure the shared metadata exists. Any exception becomes an InternalError,
     * so a failure in building the metadata makes construction fail rather than leave an object
     * with no ElementInfo table.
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
            // Must run before any setter, because the setters index _elementInfo directly. Without
            // this call the first setter call would hit a null array.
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
            // This branch never runs. It only gives the try block a statement typed to throw
            // LtException, which the catch below names.
            if (false)
                throw (com.daltenex.ltxmllib12.exceptions.LtException) null;
            
            // Calls clone() on XmlGeneratedClass and then re-runs init on the copy. The copy
            // therefore starts with every value at ZERO and every flag false before the valid
            // values are carried over.
            TotLiquidaciones clone = (TotLiquidaciones)super.clone();
            clone.init();
            
            // A valid value is copied by rebuilding a BigInteger from its decimal string. For
            // example, a valid 1500 becomes a new BigInteger 1500 in the copy. An invalid value
            // keeps the ZERO that init gave it.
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
    
    /**
     * Does nothing, so every event the library sends to this object is ignored.
     */
    protected void onEvent(XmlObjectBase eventSource, int eventType, Object customEventData) throws com.daltenex.ltxmllib12.exceptions.LtInvalidStateException
    {
    }
    /**
     * Returns the same namespace string as getNamespace and as the metadata entries below.
     */
    public String getTargetNamespace() {
        return "http://www.sii.cl/SiiDte";
    }
    /**
     * Throws LtInvalidStateException instead of returning the placeholder ZERO whenever the value
     * has not been set or has been marked invalid.
     */
    public java.math.BigInteger getTotValComNeto() throws com.daltenex.ltxmllib12.exceptions.LtException
    {        
        if (this._isValidTotValComNeto == false)
            throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property TotValComNeto is not valid. Set TotValComNetoValid = true");
            
        return this._totValComNeto;        
    }
    public void setTotValComNeto(java.math.BigInteger totValComNeto) throws com.daltenex.ltxmllib12.exceptions.LtException
    {
        // Index 0 must stay the TotValComNeto entry of the table. If the check throws, neither the
        // flag nor the value changes.
        _elementInfo[0].checkRestriction(totValComNeto);          
        this._isValidTotValComNeto = true; 
        this._totValComNeto = totValComNeto;         
    }
    public boolean isValidTotValComNeto()
    {
        return this._isValidTotValComNeto;
    }
    /**
     * Does nothing when the flag already equals the argument. Otherwise it stores ZERO through the
     * setter, which also sets the flag true, and then writes the requested flag. So
     * setValidTotValComNeto(true) on an unset field yields a valid 0, and passing false yields an
     * invalid 0.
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
        // Checks against entry 1, the TotValComExe entry. As with the other setters, the flag and
        // the value change only if the check passes.
        _elementInfo[1].checkRestriction(totValComExe);          
        this._isValidTotValComExe = true; 
        this._totValComExe = totValComExe;         
    }
    public boolean isValidTotValComExe()
    {
        return this._isValidTotValComExe;
    }
    /**
     * Works the same way as the other setValid methods: a change of flag always passes through the
     * setter with ZERO, so the stored value ends up as 0 in either direction.
     */
    public void setValidTotValComExe(boolean isValidValue) throws com.daltenex.ltxmllib12.exceptions.LtException
    {
        if (isValidValue != this._isValidTotValComExe ) 
        {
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
        // Checks against entry 2, the TotValComIVA entry, which is the last position in the table.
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
            setTotValComIVA(java.math.BigInteger.ZERO);
            this._isValidTotValComIVA = isValidValue;  
        }
    }
    /**
     * This namespace is the one given to the parent element and to all three child entries.
     */
    public String getNamespace()
    {
        return "http://www.sii.cl/SiiDte";
    }
    
    public XmlObjectBase getBase()
    {
            return this;
    }
    
    protected ParentElementInfo getClassInfo() throws java.lang.Exception
    {
        // Built only when still null. Its element name is fixed as TotLiquidaciones, even when the
        // constructor was given another tag.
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

    protected ElementInfo[] getClassElementInfo() throws java.lang.Exception
    {
      if (this._elementInfo == null)
      {
         // The order of the array sets the XML sequence and must match the indexes 0, 1 and 2 in
         // the setters. Each entry is read as an integer with collapsed whitespace. Each entry
         // finds its getter, setter and validity check by method name on
         // TorreTix.SiiDte.TotLiquidaciones, so renaming any of them breaks the lookup.
         this._elementInfo = new ElementInfo[] {
        
            new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt(
               "TotValComNeto","http://www.sii.cl/SiiDte",
               findGetterMethod("TorreTix.SiiDte.TotLiquidaciones", "getTotValComNeto"),
               findSetterMethod("TorreTix.SiiDte.TotLiquidaciones", "setTotValComNeto", "java.math.BigInteger"),
               findGetterMethod("TorreTix.SiiDte.TotLiquidaciones", "isValidTotValComNeto"),
               null,
               null,
               com.daltenex.ltxmllib12.ConversionType.type_Integer,
               null,
               com.daltenex.ltxmllib12.WhitespaceRule.Collapse,
               new com.daltenex.ltxmllib12.PrimitiveRestrictions("","-1","-1","","","","","-1")),
            
            new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt(
               "TotValComExe","http://www.sii.cl/SiiDte",
               findGetterMethod("TorreTix.SiiDte.TotLiquidaciones", "getTotValComExe"),
               findSetterMethod("TorreTix.SiiDte.TotLiquidaciones", "setTotValComExe", "java.math.BigInteger"),
               findGetterMethod("TorreTix.SiiDte.TotLiquidaciones", "isValidTotValComExe"),
               null,
               null,
               com.daltenex.ltxmllib12.ConversionType.type_Integer,
               null,
               com.daltenex.ltxmllib12.WhitespaceRule.Collapse,
               new com.daltenex.ltxmllib12.PrimitiveRestrictions("","-1","-1","","","","","-1")),
            
            new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt(
               "TotValComIVA","http://www.sii.cl/SiiDte",
               findGetterMethod("TorreTix.SiiDte.TotLiquidaciones", "getTotValComIVA"),
               findSetterMethod("TorreTix.SiiDte.TotLiquidaciones", "setTotValComIVA", "java.math.BigInteger"),
               findGetterMethod("TorreTix.SiiDte.TotLiquidaciones", "isValidTotValComIVA"),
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
      // The array is empty, so this element has no attributes.
      this._attributeInfo = new AttributeInfo[] {};
   }
   return this._attributeInfo;

}

} // class
