package TelraNia.SiiDte;

import TelraNia.EnvioDTE_v10Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.IntegerCol;
import com.daltenex.ltxmllib12.ParentElementInfo;
import com.daltenex.ltxmllib12.PrimitiveRestrictions;
import com.daltenex.ltxmllib12.WhitespaceRule;
import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlGeneratedClass;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimCol;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Each optional value follows one protocol: a value field plus an _isValid flag, and the flag
 * stays false beside a zero value until something sets it.
 */
public class SubTotInfoA extends XmlGeneratedClass
 {

 /**
  * Mandatory, so it has no flag. getNroSTI returns it unchecked, which gives zero on a new object
  * even though setNroSTI checks against the same 1 to 99 restriction arguments that OrdenSTI uses.
  */
 protected BigInteger _nroSTI;  
 /**
  * Also mandatory and unflagged; it starts as the empty string.
  */
 protected String _glosaSTI; 
 /**
  * True only after setOrdenSTI succeeds or setValidOrdenSTI(true) switches it on. While it is
  * false, getOrdenSTI throws and _ordenSTI holds zero, because init, clone and the toggle all
  * leave zero behind.
  */
 protected boolean _isValidOrdenSTI;  
 protected BigInteger _ordenSTI;  
 /**
  * The same flag rule holds for each of the five decimal values below: false means the getter
  * throws and the value is zero.
  */
 protected boolean _isValidSubTotNetoSTI;  
 protected BigDecimal _subTotNetoSTI;  
 protected boolean _isValidSubTotIVASTI;  
 protected BigDecimal _subTotIVASTI;  
 protected boolean _isValidSubTotAdicSTI;  
 protected BigDecimal _subTotAdicSTI;  
 protected boolean _isValidSubTotExeSTI;  
 protected BigDecimal _subTotExeSTI;  
 protected boolean _isValidValSubtotSTI;  
 protected BigDecimal _valSubtotSTI;  
 /**
  * Repeating LineasDeta values. It is replaced by a new IntegerCol on every init call, including
  * the one that clone makes.
  */
 protected IntegerCol _lineasDeta;


     /**
     * Constructor 
     */
    
    public  SubTotInfoA()
    {
    	   // Uses SubTotInfo as the element name when none is given; SubTotInfoACol uses the other
    	   // constructor to pass its own name.
    	   this.setElementName("SubTotInfo");
    	   this.init();
    }
        
    /**
     * Constructor 
     */
    public SubTotInfoA(String elementName)
    {
        this.setElementName(elementName);
      this.init();
    }
    
    /**
     * Resets every field to its unset state and makes sure the shared static info tables exist.
     * clone calls it too, so it must not depend on the fields' previous values.
     */
    protected void init()
    {
        try
        {
             // Sets the Registration indicator to zero on every construction and every clone.
             Registration.iRegistrationIndicator = 0;

             _nroSTI  = BigInteger.ZERO;
            _glosaSTI  = "";
            _ordenSTI  = BigInteger.ZERO; 
            _isValidOrdenSTI  = false;
            // new BigDecimal(0) has scale 0, so the reset value is plain 0 rather than 0.00.
            _subTotNetoSTI  = new BigDecimal(0);  
            _isValidSubTotNetoSTI  = false;
            _subTotIVASTI  = new BigDecimal(0);  
            _isValidSubTotIVASTI  = false;
            _subTotAdicSTI  = new BigDecimal(0);  
            _isValidSubTotAdicSTI  = false;
            _subTotExeSTI  = new BigDecimal(0);  
            _isValidSubTotExeSTI  = false;
            _valSubtotSTI  = new BigDecimal(0); 
            _isValidValSubtotSTI  = false;
            // Each object gets its own collection. The argument list is passed to IntegerCol as it
            // stands, with WhitespaceRule.Collapse, the same rule the numeric elements use.
            _lineasDeta = new IntegerCol ("LineasDeta", "http://www.sii.cl/SiiDte", 0, 60, "", "-1"
                    , "-1", "1", "", "", "", "-1", WhitespaceRule.Collapse, null);

 
            // Builds the static tables when the first object is created; later calls return the
            // cached arrays. getClassElementInfo must run here because every setter indexes
            // _elementInfo, which would otherwise still be null.
            getClassAttributeInfo();
            getClassElementInfo();
        }
        
        catch (LtException ltEx)
        {
            // Any failure, including one while building the static tables, is printed and rethrown
            // as InternalError, so the constructors declare no checked exceptions.
            ltEx.printStackTrace();
            throw new java.lang.InternalError();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw new java.lang.InternalError();
        }
    }
    
    /**
     * Produces an independent copy. After super.clone, init gives the copy fresh defaults and its
     * own IntegerCol, so adding items below never touches this object's collection; the lines that
     * follow then copy the values back.
     */
    public Object clone() throws java.lang.CloneNotSupportedException            
    {
        SubTotInfoA newObject = null;
        try
        {
            newObject = (SubTotInfoA) super.clone();
            newObject.init();
            // The BigInteger is rebuilt from its decimal string, which gives an equal value in a
            // new object.
            newObject._nroSTI  = new BigInteger(_nroSTI.toString());
            // Strings are immutable, so sharing the reference is enough.
            newObject._glosaSTI  = _glosaSTI;
            // Optional values are copied only when flagged. Otherwise the copy keeps init's zero,
            // which matches the rule that an unset value is zero.
            if(_isValidOrdenSTI )
                newObject._ordenSTI = new BigInteger(_ordenSTI .toString());
            newObject._isValidOrdenSTI  = _isValidOrdenSTI;
            if(_isValidSubTotNetoSTI )
                newObject._subTotNetoSTI = new BigDecimal(_subTotNetoSTI .toString());  
            newObject._isValidSubTotNetoSTI  = _isValidSubTotNetoSTI;
            if(_isValidSubTotIVASTI )
                newObject._subTotIVASTI = new BigDecimal(_subTotIVASTI.toString());  
            newObject._isValidSubTotIVASTI  = _isValidSubTotIVASTI;
            if(_isValidSubTotAdicSTI )
                newObject._subTotAdicSTI = new BigDecimal(_subTotAdicSTI .toString());  
            newObject._isValidSubTotAdicSTI  = _isValidSubTotAdicSTI;
            if(_isValidSubTotExeSTI )
                newObject._subTotExeSTI = new BigDecimal(_subTotExeSTI .toString());  
            newObject._isValidSubTotExeSTI  = _isValidSubTotExeSTI;
            if(_isValidValSubtotSTI )
                newObject._valSubtotSTI = new BigDecimal(_valSubtotSTI .toString());  
            newObject._isValidValSubtotSTI  = _isValidValSubtotSTI;
            // Each LineasDeta item is rebuilt as a BigInteger from its string, in the same order.
            // Items 3 and 7 give the copy two new items, 3 and 7.
            for(int i = 0; i<_lineasDeta.count(); i++)
                 newObject._lineasDeta.add(new BigInteger(_lineasDeta.getItem(i).toString()));

            return newObject;
        }
        
        catch (java.lang.CloneNotSupportedException ex)
        {
            // Converted to InternalError, so callers never receive the declared
            // CloneNotSupportedException from this method.
            ex.printStackTrace();
            throw new java.lang.InternalError();
        }
        catch (LtException ltEx)
        {
            ltEx.printStackTrace();
            throw new java.lang.InternalError();
        }         
    }

    /**
     * The same namespace used by getNamespace and by every entry in the element tables.
     */
    public String getTargetNamespace()
    {
        return "http://www.sii.cl/SiiDte";
    }  
    /**
     * No check is made, so this returns zero on a new object until setNroSTI runs.
     */
    public BigInteger getNroSTI() throws LtException
    {
        return _nroSTI ;
    }

    public void setNroSTI(BigInteger value) throws LtException
    {
        // Slot 0 is NroSTI in getClassElementInfo. The check runs before the assignment, so if it
        // throws, the old value stays.
        _elementInfo[0].checkRestriction(value);
        _nroSTI  = value;
    }

    
    public String getGlosaSTI() throws LtException
    {
        return _glosaSTI ;
    }

    public void setGlosaSTI(String value) throws LtException
    {
        // Whitespace handling runs before the check, so the slot 1 restriction is tested against
        // the exact string that gets stored.
        value = WhitespaceUtils.preserve(value);
        _elementInfo[1].checkRestriction(value);
        _glosaSTI  = value;
    }

    
    public BigInteger getOrdenSTI() throws LtException
    {
        // Throws until the flag is set. Reading after setValidOrdenSTI(true) with no value stored
        // returns zero.
        if (!_isValidOrdenSTI )
            throw new LtInvalidStateException("The Property OrdenSTI is not valid. Set OrdenSTIValid = true");
        return _ordenSTI ;
    }

    public void setOrdenSTI(BigInteger value) throws LtException
    {
        // Slot 2 carries the same restriction arguments as NroSTI. The flag is raised only after
        // the check passes, so a rejected value leaves the property unset.
        _elementInfo[2].checkRestriction(value);
        _isValidOrdenSTI  = true;
        _ordenSTI  = value;
    }
    /**
     * The OrdenSTI entry in getClassElementInfo looks this method up by name, so renaming it
     * requires changing that string too.
     */
    public boolean isValidOrdenSTI()
    {
        return _isValidOrdenSTI ;    
    }
    
    public void setValidOrdenSTI(boolean value) throws LtException
    {
        // Only a change of state resets the value. With 42 stored, setValidOrdenSTI(true) keeps
        // 42, while calling it with false and then true leaves 0.
        if(value != _isValidOrdenSTI)
        {
            // Zero is outside OrdenSTI's 1 to 99 range, so it is stored directly rather than
            // through the checked setter.
            _ordenSTI = BigInteger.ZERO;
            _isValidOrdenSTI = value;
        }
    }
    
    public BigDecimal getSubTotNetoSTI() throws LtException
    {
        // Throws LtInvalidStateException while the flag is false, as every optional getter here
        // does.
        if (!_isValidSubTotNetoSTI )
            throw new LtInvalidStateException("The Property SubTotNetoSTI is not valid. Set SubTotNetoSTIValid = true");
        return _subTotNetoSTI ;
    }

    public void setSubTotNetoSTI(BigDecimal value) throws LtException
    {
        // Slot 3 is given the bounds 0.01 and 9999999999999999.99, shared by the four decimal
        // slots after it. The check, flag and value are handled in that order.
        _elementInfo[3].checkRestriction(value);
        _isValidSubTotNetoSTI  = true;
        _subTotNetoSTI  = value;
    }
    public boolean isValidSubTotNetoSTI()
    {
        return _isValidSubTotNetoSTI ;    
    }
    
    /**
     * Same toggle pattern as setValidOrdenSTI. The reset value of 0 lies below the 0.01 minimum,
     * so it is stored directly, and the same applies to every decimal toggle below.
     */
    public void setValidSubTotNetoSTI(boolean value) throws LtException
    {
        if(value != _isValidSubTotNetoSTI)
        {
            _subTotNetoSTI = new BigDecimal(0);
            _isValidSubTotNetoSTI = value;
        }
    }
    
    public BigDecimal getSubTotIVASTI() throws LtException
    {
        if (!_isValidSubTotIVASTI )
            throw new LtInvalidStateException("The Property SubTotIVASTI is not valid. Set SubTotIVASTIValid = true");
        return _subTotIVASTI ;
    }

    public void setSubTotIVASTI(BigDecimal value) throws LtException
    {
        // Slot 4, with the same bounds and the same order of check, flag, then value as
        // setSubTotNetoSTI.
        _elementInfo[4].checkRestriction(value);
        _isValidSubTotIVASTI  = true;
        _subTotIVASTI  = value;
    }
    public boolean isValidSubTotIVASTI()
    {
        return _isValidSubTotIVASTI ;    
    }
    
    public void setValidSubTotIVASTI(boolean value) throws LtException
    {
        if(value != _isValidSubTotIVASTI)
        {
            _subTotIVASTI = new BigDecimal(0);
            _isValidSubTotIVASTI = value;
        }
    }
    
    public BigDecimal getSubTotAdicSTI() throws LtException
    {
        if (!_isValidSubTotAdicSTI )
            throw new LtInvalidStateException("The Property SubTotAdicSTI is not valid. Set SubTotAdicSTIValid = true");
        return _subTotAdicSTI ;
    }

    public void setSubTotAdicSTI(BigDecimal value) throws LtException
    {
        // Slot 5, the SubTotAdicSTI entry; the index must match its position in the element table.
        _elementInfo[5].checkRestriction(value);
        _isValidSubTotAdicSTI  = true;
        _subTotAdicSTI  = value;
    }
    public boolean isValidSubTotAdicSTI()
    {
        return _isValidSubTotAdicSTI ;    
    }
    
    public void setValidSubTotAdicSTI(boolean value) throws LtException
    {
        if(value != _isValidSubTotAdicSTI)
        {
            _subTotAdicSTI = new BigDecimal(0);
            _isValidSubTotAdicSTI = value;
        }
    }
    
    public BigDecimal getSubTotExeSTI() throws LtException
    {
        if (!_isValidSubTotExeSTI )
            throw new LtInvalidStateException("The Property SubTotExeSTI is not valid. Set SubTotExeSTIValid = true");
        return _subTotExeSTI ;
    }

    public void setSubTotExeSTI(BigDecimal value) throws LtException
    {
        // Slot 6, the SubTotExeSTI entry.
        _elementInfo[6].checkRestriction(value);
        _isValidSubTotExeSTI  = true;
        _subTotExeSTI  = value;
    }
    public boolean isValidSubTotExeSTI()
    {
        return _isValidSubTotExeSTI ;    
    }
    
    public void setValidSubTotExeSTI(boolean value) throws LtException
    {
        if(value != _isValidSubTotExeSTI)
        {
            _subTotExeSTI = new BigDecimal(0);
            _isValidSubTotExeSTI = value;
        }
    }
    
    public BigDecimal getValSubtotSTI() throws LtException
    {
        if (!_isValidValSubtotSTI )
            throw new LtInvalidStateException("The Property ValSubtotSTI is not valid. Set ValSubtotSTIValid = true");
        return _valSubtotSTI ;
    }

    public void setValSubtotSTI(BigDecimal value) throws LtException
    {
        // Slot 7, the last scalar entry. Slot 8 is the LineasDeta collection, which has no setter
        // here.
        _elementInfo[7].checkRestriction(value);
        _isValidValSubtotSTI  = true;
        _valSubtotSTI  = value;
    }
    public boolean isValidValSubtotSTI()
    {
        return _isValidValSubtotSTI ;    
    }
    
    public void setValidValSubtotSTI(boolean value) throws LtException
    {
        if(value != _isValidValSubtotSTI)
        {
            _valSubtotSTI = new BigDecimal(0);
            _isValidValSubtotSTI = value;
        }
    }
    
    /**
     * Returns the live collection, so callers add LineasDeta items to it directly. clone and the
     * element table both reach the items through this reference.
     */
    public IntegerCol getLineasDeta()  {return _lineasDeta; }

    public String getNamespace()
    {
        return "http://www.sii.cl/SiiDte";
    }
    
    /**
     * SubTotInfoACol passes this to its base-class naming and serialization calls.
     */
    public XmlObjectBase getBase()
    {
        return this;
    }
    
    /**
     * Ignores every event, so notifications reaching this object cause no work.
     */
    protected void onEvent(XmlObjectBase msgSource, int msgType, Object data) throws LtInvalidStateException  
    {              
    }      
           

    /**
     * Shared by all instances and filled lazily on first request.
     */
    private static ParentElementInfo _parentElementInfo = null;
    
    /**
     * Indexed by the setters: 0 is NroSTI, 1 is GlosaSTI, 2 is OrdenSTI, 3 to 7 are the decimal
     * values and 8 is LineasDeta. Reordering the table breaks those indexes.
     */
    private static ElementInfo[] _elementInfo = null;
    private static AttributeInfo[] _attributeInfo = null;
    /**
     * Returns the type information for this object
     *
     * @return Type information for this object
     */
    
    protected ParentElementInfo getClassInfo() throws java.lang.Exception
    {
        // Built once. The arguments describe element SubTotInfo in the SiiDte namespace with a
        // Sequence group of children.
        if (_parentElementInfo == null)
        {
            _parentElementInfo
                = new ParentElementInfo
                    (
                        XmlElementGroupType.Sequence,
                        XmlElementType.Element,
                        "SubTotInfo",
                        "http://www.sii.cl/SiiDte",
                        true,                          
                        false, 
                        null, 
                        null, 
                        ConversionType.type_None, 
                        null, 
                        false
                    );      
        }       
        
        return _parentElementInfo;
    }
    /**
     * Returns the type information for this object's child nodes
     *
     * @return Type information for this object's child nodes
     */       
    
    protected ElementInfo[] getClassElementInfo() throws java.lang.Exception
    {
        // Built on the first call, which init makes. The array order is the order of the Sequence
        // children and must stay in step with the setters' indexes. The class and method names
        // passed to findGetterMethod and findSetterMethod must match the real ones.
        if (_elementInfo == null)
        {
            _elementInfo
                = new ElementInfo[] 
                    {
                        new ElementInfoSeqPrimMnd
                        (
                            "NroSTI",
                            "http://www.sii.cl/SiiDte",
                            findGetterMethod("TelraNia.SiiDte.SubTotInfoA", "getNroSTI"),
                            findSetterMethod("TelraNia.SiiDte.SubTotInfoA", "setNroSTI", 
                                             "java.math.BigInteger"), 
                            null,
                            null,
                            ConversionType.type_Integer, 
                            null, 
                            WhitespaceRule.Collapse, 
                            new PrimitiveRestrictions("","-1","-1","1","99",
                                "","","-1")
                        ),
                        new ElementInfoSeqPrimMnd
                        (
                            "GlosaSTI",
                            "http://www.sii.cl/SiiDte",
                            findGetterMethod("TelraNia.SiiDte.SubTotInfoA", "getGlosaSTI"),
                            findSetterMethod("TelraNia.SiiDte.SubTotInfoA", "setGlosaSTI", 
                                             "java.lang.String"), 
                            null,
                            null,
                            ConversionType.type_String, 
                            null, 
                            WhitespaceRule.Preserve, 
                            new PrimitiveRestrictions("","-1","40","","",                                "","","-1")
                        ),
                        new ElementInfoSeqPrimOpt
                        (
                            "OrdenSTI",
                            "http://www.sii.cl/SiiDte",
                            findGetterMethod("TelraNia.SiiDte.SubTotInfoA", "getOrdenSTI"),
                            findSetterMethod("TelraNia.SiiDte.SubTotInfoA", "setOrdenSTI", 
                                             "java.math.BigInteger"), 
                            findGetterMethod("TelraNia.SiiDte.SubTotInfoA", "isValidOrdenSTI"),
                            null,  
                            null,
                            ConversionType.type_Integer, 
                            null, 
                            WhitespaceRule.Collapse, 
                            new PrimitiveRestrictions("","-1","-1","1","99",
                                "","","-1")
                        ),
                        new ElementInfoSeqPrimOpt
                        (
                            "SubTotNetoSTI",
                            "http://www.sii.cl/SiiDte",
                            findGetterMethod("TelraNia.SiiDte.SubTotInfoA", "getSubTotNetoSTI"),
                            findSetterMethod("TelraNia.SiiDte.SubTotInfoA", "setSubTotNetoSTI", 
                                             "java.math.BigDecimal"), 
                            findGetterMethod("TelraNia.SiiDte.SubTotInfoA", "isValidSubTotNetoSTI"), 
                            null,  
                            null,
                            ConversionType.type_Decimal, 
                            null, 
                            WhitespaceRule.Collapse, 
                            new PrimitiveRestrictions("","-1","-1","0.01","9999999999999999.99",
                                "","","-1")
                        ),
                        new ElementInfoSeqPrimOpt
                        (
                            "SubTotIVASTI",
                            "http://www.sii.cl/SiiDte",
                            findGetterMethod("TelraNia.SiiDte.SubTotInfoA", "getSubTotIVASTI"),
                            findSetterMethod("TelraNia.SiiDte.SubTotInfoA", "setSubTotIVASTI", 
                                             "java.math.BigDecimal"), 
                            findGetterMethod("TelraNia.SiiDte.SubTotInfoA", "isValidSubTotIVASTI"), 
                            null,  
                            null,
                            ConversionType.type_Decimal, 
                            null, 
                            WhitespaceRule.Collapse, 
                            new PrimitiveRestrictions("","-1","-1","0.01","9999999999999999.99",
                                "","","-1")
                        ),
                        new ElementInfoSeqPrimOpt
                        (
                            "SubTotAdicSTI",
                            "http://www.sii.cl/SiiDte",
                            findGetterMethod("TelraNia.SiiDte.SubTotInfoA", "getSubTotAdicSTI"),
                            findSetterMethod("TelraNia.SiiDte.SubTotInfoA", "setSubTotAdicSTI", 
                                             "java.math.BigDecimal"), 
                            findGetterMethod("TelraNia.SiiDte.SubTotInfoA", "isValidSubTotAdicSTI"), 
                            null,  
                            null,
                            ConversionType.type_Decimal, 
                            null, 
                            WhitespaceRule.Collapse, 
                            new PrimitiveRestrictions("","-1","-1","0.01","9999999999999999.99",
                                "","","-1")
                        ),
                        new ElementInfoSeqPrimOpt
                        (
                            "SubTotExeSTI",
                            "http://www.sii.cl/SiiDte",
                            findGetterMethod("TelraNia.SiiDte.SubTotInfoA", "getSubTotExeSTI"),
                            findSetterMethod("TelraNia.SiiDte.SubTotInfoA", "setSubTotExeSTI", 
                                             "java.math.BigDecimal"), 
                            findGetterMethod("TelraNia.SiiDte.SubTotInfoA", "isValidSubTotExeSTI"), 
                            null,  
                            null,
                            ConversionType.type_Decimal, 
                            null, 
                            WhitespaceRule.Collapse, 
                            new PrimitiveRestrictions("","-1","-1","0.01","9999999999999999.99",
                                "","","-1")
                        ),
                        new ElementInfoSeqPrimOpt
                        (
                            "ValSubtotSTI",
                            "http://www.sii.cl/SiiDte",
                            findGetterMethod("TelraNia.SiiDte.SubTotInfoA", "getValSubtotSTI"),
                            findSetterMethod("TelraNia.SiiDte.SubTotInfoA", "setValSubtotSTI", 
                                             "java.math.BigDecimal"), 
                            findGetterMethod("TelraNia.SiiDte.SubTotInfoA", "isValidValSubtotSTI"), 
                            null,  
                            null,
                            ConversionType.type_Decimal, 
                            null, 
                            WhitespaceRule.Collapse, 
                            new PrimitiveRestrictions("","-1","-1","0.01","9999999999999999.99",
                                "","","-1")
                        ),
                        new ElementInfoSeqPrimCol
                        (
                            "LineasDeta",
                            "http://www.sii.cl/SiiDte",
                            findGetterMethod("TelraNia.SiiDte.SubTotInfoA", "getLineasDeta")                                 
                        )
                    };  
                }
        
        return _elementInfo;
    }
    /**
     * Returns the type information for this object's attributes
     *
     * @return Type information for this object's attributes
     */ 
    
    protected AttributeInfo[] getClassAttributeInfo() throws java.lang.Exception  
    {
        // An empty array, so this element has no attribute entries to read or write.
        if (_attributeInfo == null)
        {            
            _attributeInfo
                = new AttributeInfo[] 
            {
            };                   
        }
        
        return _attributeInfo;
    } 
 }
