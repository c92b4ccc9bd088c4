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

public class SubTotInfo         extends XmlGeneratedClass
{
    /** No-arg Constructor. */
    public SubTotInfo()
    {
        //Set the Element Name to the Default Type Name 
        this.setElementName("SubTotInfo");
        
        init(); 
    }
    
    /** Constructor that allows the Element Name To be Set */
    public SubTotInfo(String elementName)
    {
        this.setElementName(elementName); 
        
        init(); 
    }    
    
    protected void init()
    {
        try 
        {
            // Touches the Registration class before any metadata is built.
            Registration.iRegistrationIndicator = 0;


            //Assign defaults 
            _nroSTI = BigInteger.ZERO;
            // The mandatory text starts as empty; it is stored without going through setGlosaSTI,
            // so no restriction check applies to this default.
            _glosaSTI = "";
            // Optional fields start invalid, so their getters throw until a value is set or the
            // flag is turned on.
            _isValidOrdenSTI = false;
            _ordenSTI = BigInteger.ZERO;
            _isValidSubTotNetoSTI = false;
            _subTotNetoSTI = new BigDecimal(0);
            _isValidSubTotIVASTI = false;
            _subTotIVASTI = new BigDecimal(0);
            _isValidSubTotAdicSTI = false;
            _subTotAdicSTI = new BigDecimal(0);
            _isValidSubTotExeSTI = false;
            _subTotExeSTI = new BigDecimal(0);
            _isValidValSubtotSTI = false;
            _valSubtotSTI = new BigDecimal(0);
            // Collection of integers for LineasDeta, holding from 0 to 60 entries, with a minimum
            // value of 1 per entry and whitespace collapsed.
            _lineasDeta = new IntegerCol("LineasDeta" , "http://www.sii.cl/SiiDte"  , 0 , 60 , "" , "-1" , "-1" , "1" , "" , "" , "" , "-1" , WhitespaceRule.Collapse , null);
            
            
            
           
            //load the Array of AttributeInfo Objects for this class 
            this.getClassAttributeInfo();
            
            //load the Array of ElementInfo Objects for this class.
            this.getClassElementInfo(); 
    
        } 
        catch (LtException e) 
        {
            // Any failure while building metadata turns into InternalError, so construction fails
            // outright instead of leaving a half-initialised object.
            e.printStackTrace();
            throw new InternalError();
        }
        catch (Exception ex) 
        {
            ex.printStackTrace();
            throw new InternalError();
        }
    }  
    
    /** Deep clone method to create a new object based on the current state of the current object. */
    public Object clone() throws CloneNotSupportedException
    {
        try
        {
            SubTotInfo newObject = (SubTotInfo)super.clone(); 
            
            // super.clone copies field references, so init runs again to give the copy its own
            // defaults and its own LineasDeta collection; without it both objects would share one
            // collection.
            newObject.init(); 

            //copy the values over to the new Object  
            newObject._nroSTI = new BigInteger(this._nroSTI.toString());
            newObject._glosaSTI = this._glosaSTI;
            // Optional values are copied only when valid, so the clone of an unset field keeps the
            // zero default from init rather than whatever stale value this object holds.
            if(this._isValidOrdenSTI)
            {
                newObject._ordenSTI = new BigInteger(this._ordenSTI.toString());
            }
            newObject._isValidOrdenSTI = this._isValidOrdenSTI;
            if(this._isValidSubTotNetoSTI)
            {
                newObject._subTotNetoSTI = new BigDecimal(this._subTotNetoSTI.toString());
            }
            newObject._isValidSubTotNetoSTI = this._isValidSubTotNetoSTI;
            if(this._isValidSubTotIVASTI)
            {
                newObject._subTotIVASTI = new BigDecimal(this._subTotIVASTI.toString());
            }
            newObject._isValidSubTotIVASTI = this._isValidSubTotIVASTI;
            if(this._isValidSubTotAdicSTI)
            {
                newObject._subTotAdicSTI = new BigDecimal(this._subTotAdicSTI.toString());
            }
            newObject._isValidSubTotAdicSTI = this._isValidSubTotAdicSTI;
            if(this._isValidSubTotExeSTI)
            {
                newObject._subTotExeSTI = new BigDecimal(this._subTotExeSTI.toString());
            }
            newObject._isValidSubTotExeSTI = this._isValidSubTotExeSTI;
            if(this._isValidValSubtotSTI)
            {
                newObject._valSubtotSTI = new BigDecimal(this._valSubtotSTI.toString());
            }
            newObject._isValidValSubtotSTI = this._isValidValSubtotSTI;
   
            //Populate all of the collections.
            int i;
            // Each entry is rebuilt from its text form and added to the copy's fresh collection,
            // so later changes to either object's list do not affect the other.
            for (i= 0 ; i< this._lineasDeta.count() ; i++ )
            {
                newObject._lineasDeta.add(new BigInteger(this._lineasDeta.getItem(i).toString()));
            }
            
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
    
    /** Returns the target namespace that is associated with XML Name objects for 
      * this generated class.*/
    public String getTargetNamespace()
    {
        return "http://www.sii.cl/SiiDte";
    }        
    
    
    //----------------------- Propertys --------------------
    
//make the member 
protected BigInteger _nroSTI;

/** Get the NroSTI Property.
 * returns The BigInteger value.
 */
public BigInteger getNroSTI() throws LtException
{
    return _nroSTI; 
}

/** Set the NroSTI Property.
 * @param value The BigInteger value to set.
 */
public void setNroSTI(BigInteger value) throws LtException
{
    // Index 0 is the NroSTI entry in the element metadata; the value is checked against 1..99
    // before it is stored.
    _elementInfo[0].checkRestriction(value);
    _nroSTI = value; 
}
    
//make the member 
protected String _glosaSTI;

/** Get the GlosaSTI Property.
 * returns The String value.
 */
public String getGlosaSTI() throws LtException
{
    return _glosaSTI; 
}

/** Set the GlosaSTI Property.
 * @param value The String value to set.
 */
public void setGlosaSTI(String value) throws LtException
{
    // Preserve keeps the text as given, matching the Preserve rule in the metadata; the
    // restriction check then sees the exact stored text.
    value = WhitespaceUtils.preserve(value);
    _elementInfo[1].checkRestriction(value);
    _glosaSTI = value; 
}
    
//make optional member 
protected BigInteger _ordenSTI;

//define optional member valid flag 
protected boolean _isValidOrdenSTI;

/** Get the OrdenSTI property.
 * returns The BigInteger value.
 */
public BigInteger getOrdenSTI() throws LtException
{
    // Reading an optional field that is not marked valid throws rather than returning the zero
    // default.
    if (_isValidOrdenSTI == false) 
    {
        throw new LtInvalidStateException("The Property OrdenSTI is not valid. Set OrdenSTIValid = true");
    }
    return _ordenSTI; 
}

/** Set the OrdenSTI property.
 * @param value the BigInteger value to set.
 */
public void setOrdenSTI(BigInteger value) throws LtException
{
    // The check runs first, so a rejected value leaves both the old value and the flag unchanged.
    _elementInfo[2].checkRestriction(value);
    _isValidOrdenSTI = true; 
    _ordenSTI = value;
}

 

/** Get whether the OrdenSTI property is valid. 
 * returns True if the property is valid, false if invalid. 
 */
public boolean isValidOrdenSTI()
{
    return _isValidOrdenSTI;
}

/** Set whether the property OrdenSTI is valid. 
 * @param valInd If the flag changes, the field is reset to its default value.
 * If true, the field is included for parsing and output;
 * otherwise, the field is ignored during parsing and output.
  */
public void setValidOrdenSTI(boolean valInd) throws LtException  
{
    if (valInd != _isValidOrdenSTI )
    {
        // Resetting stores zero directly; the next line then applies the requested flag, so
        // turning the flag on or off always leaves the value at zero. Zero is outside the 1..99
        // range, so the default is stored without going through the restricted setter.
        _ordenSTI = BigInteger.ZERO;
        _isValidOrdenSTI = valInd; 
    } 
    
}      
    
//make optional member 
protected BigDecimal _subTotNetoSTI;

//define optional member valid flag 
protected boolean _isValidSubTotNetoSTI;

/** Get the SubTotNetoSTI property.
 * returns The BigDecimal value.
 */
public BigDecimal getSubTotNetoSTI() throws LtException
{
    if (_isValidSubTotNetoSTI == false) 
    {
        throw new LtInvalidStateException("The Property SubTotNetoSTI is not valid. Set SubTotNetoSTIValid = true");
    }
    return _subTotNetoSTI; 
}

/** Set the SubTotNetoSTI property.
 * @param value the BigDecimal value to set.
 */
public void setSubTotNetoSTI(BigDecimal value) throws LtException
{
    _elementInfo[3].checkRestriction(value);
    _isValidSubTotNetoSTI = true; 
    _subTotNetoSTI = value;
}

 

/** Get whether the SubTotNetoSTI property is valid. 
 * returns True if the property is valid, false if invalid. 
 */
public boolean isValidSubTotNetoSTI()
{
    return _isValidSubTotNetoSTI;
}

/** Set whether the property SubTotNetoSTI is valid. 
 * @param valInd If the flag changes, the field is reset to its default value.
 * If true, the field is included for parsing and output;
 * otherwise, the field is ignored during parsing and output.
  */
public void setValidSubTotNetoSTI(boolean valInd) throws LtException  
{
    if (valInd != _isValidSubTotNetoSTI )
    {
        // Zero is below the 0.01 minimum, so it is stored directly rather than through the
        // restricted setter; the next line then applies the requested flag.
        this._subTotNetoSTI = new BigDecimal(0);
        _isValidSubTotNetoSTI = valInd; 
    } 
    
}      
    
//make optional member 
protected BigDecimal _subTotIVASTI;

//define optional member valid flag 
protected boolean _isValidSubTotIVASTI;

/** Get the SubTotIVASTI property.
 * returns The BigDecimal value.
 */
public BigDecimal getSubTotIVASTI() throws LtException
{
    if (_isValidSubTotIVASTI == false) 
    {
        throw new LtInvalidStateException("The Property SubTotIVASTI is not valid. Set SubTotIVASTIValid = true");
    }
    return _subTotIVASTI; 
}

/** Set the SubTotIVASTI property.
 * @param value the BigDecimal value to set.
 */
public void setSubTotIVASTI(BigDecimal value) throws LtException
{
    _elementInfo[4].checkRestriction(value);
    _isValidSubTotIVASTI = true; 
    _subTotIVASTI = value;
}

 

/** Get whether the SubTotIVASTI property is valid. 
 * returns True if the property is valid, false if invalid. 
 */
public boolean isValidSubTotIVASTI()
{
    return _isValidSubTotIVASTI;
}

/** Set whether the property SubTotIVASTI is valid. 
 * @param valInd If the flag changes, the field is reset to its default value.
 * If true, the field is included for parsing and output;
 * otherwise, the field is ignored during parsing and output.
  */
public void setValidSubTotIVASTI(boolean valInd) throws LtException  
{
    if (valInd != _isValidSubTotIVASTI )
    {
        // Same reset pattern: value is stored as zero directly, then the flag takes the
        // requested state.
        this._subTotIVASTI = new BigDecimal(0);
        _isValidSubTotIVASTI = valInd; 
    } 
    
}      
    
//make optional member 
protected BigDecimal _subTotAdicSTI;

//define optional member valid flag 
protected boolean _isValidSubTotAdicSTI;

/** Get the SubTotAdicSTI property.
 * returns The BigDecimal value.
 */
public BigDecimal getSubTotAdicSTI() throws LtException
{
    if (_isValidSubTotAdicSTI == false) 
    {
        throw new LtInvalidStateException("The Property SubTotAdicSTI is not valid. Set SubTotAdicSTIValid = true");
    }
    return _subTotAdicSTI; 
}

/** Set the SubTotAdicSTI property.
 * @param value the BigDecimal value to set.
 */
public void setSubTotAdicSTI(BigDecimal value) throws LtException
{
    _elementInfo[5].checkRestriction(value);
    _isValidSubTotAdicSTI = true; 
    _subTotAdicSTI = value;
}

 

/** Get whether the SubTotAdicSTI property is valid. 
 * returns True if the property is valid, false if invalid. 
 */
public boolean isValidSubTotAdicSTI()
{
    return _isValidSubTotAdicSTI;
}

/** Set whether the property SubTotAdicSTI is valid. 
 * @param valInd If the flag changes, the field is reset to its default value.
 * If true, the field is included for parsing and output;
 * otherwise, the field is ignored during parsing and output.
  */
public void setValidSubTotAdicSTI(boolean valInd) throws LtException  
{
    if (valInd != _isValidSubTotAdicSTI )
    {
        // Same reset pattern: value is stored as zero directly, then the flag takes the
        // requested state.
        this._subTotAdicSTI = new BigDecimal(0);
        _isValidSubTotAdicSTI = valInd; 
    } 
    
}      
    
//make optional member 
protected BigDecimal _subTotExeSTI;

//define optional member valid flag 
protected boolean _isValidSubTotExeSTI;

/** Get the SubTotExeSTI property.
 * returns The BigDecimal value.
 */
public BigDecimal getSubTotExeSTI() throws LtException
{
    if (_isValidSubTotExeSTI == false) 
    {
        throw new LtInvalidStateException("The Property SubTotExeSTI is not valid. Set SubTotExeSTIValid = true");
    }
    return _subTotExeSTI; 
}

/** Set the SubTotExeSTI property.
 * @param value the BigDecimal value to set.
 */
public void setSubTotExeSTI(BigDecimal value) throws LtException
{
    _elementInfo[6].checkRestriction(value);
    _isValidSubTotExeSTI = true; 
    _subTotExeSTI = value;
}

 

/** Get whether the SubTotExeSTI property is valid. 
 * returns True if the property is valid, false if invalid. 
 */
public boolean isValidSubTotExeSTI()
{
    return _isValidSubTotExeSTI;
}

/** Set whether the property SubTotExeSTI is valid. 
 * @param valInd If the flag changes, the field is reset to its default value.
 * If true, the field is included for parsing and output;
 * otherwise, the field is ignored during parsing and output.
  */
public void setValidSubTotExeSTI(boolean valInd) throws LtException  
{
    if (valInd != _isValidSubTotExeSTI )
    {
        // Same reset pattern: value is stored as zero directly, then the flag takes the
        // requested state.
        this._subTotExeSTI = new BigDecimal(0);
        _isValidSubTotExeSTI = valInd; 
    } 
    
}      
    
//make optional member 
protected BigDecimal _valSubtotSTI;

//define optional member valid flag 
protected boolean _isValidValSubtotSTI;

/** Get the ValSubtotSTI property.
 * returns The BigDecimal value.
 */
public BigDecimal getValSubtotSTI() throws LtException
{
    if (_isValidValSubtotSTI == false) 
    {
        throw new LtInvalidStateException("The Property ValSubtotSTI is not valid. Set ValSubtotSTIValid = true");
    }
    return _valSubtotSTI; 
}

/** Set the ValSubtotSTI property.
 * @param value the BigDecimal value to set.
 */
public void setValSubtotSTI(BigDecimal value) throws LtException
{
    _elementInfo[7].checkRestriction(value);
    _isValidValSubtotSTI = true; 
    _valSubtotSTI = value;
}

 

/** Get whether the ValSubtotSTI property is valid. 
 * returns True if the property is valid, false if invalid. 
 */
public boolean isValidValSubtotSTI()
{
    return _isValidValSubtotSTI;
}

/** Set whether the property ValSubtotSTI is valid. 
 * @param valInd If the flag changes, the field is reset to its default value.
 * If true, the field is included for parsing and output;
 * otherwise, the field is ignored during parsing and output.
  */
public void setValidValSubtotSTI(boolean valInd) throws LtException  
{
    if (valInd != _isValidValSubtotSTI )
    {
        // Same reset pattern: value is stored as zero directly, then the flag takes the
        // requested state.
        this._valSubtotSTI = new BigDecimal(0);
        _isValidValSubtotSTI = valInd; 
    } 
    
}      
    
/**
 * Returned directly by getLineasDeta, so callers add and remove entries on this instance's own
 * list.
 */
protected IntegerCol _lineasDeta;

/** Get the object that represents the Item's in the Collection   
 * This can be used to Add, Iterate and Remove Optional Items from the Collection.
 * you can NOT use it to Set The Items in the Collection 
 */
public IntegerCol getLineasDeta()
{
    return _lineasDeta;
} 
    
    
    
    //---------- Standard XmlObjectBase Overrides  -----------
    
    /** Override returns the namespace for this generated class. */
    public String getNamespace()
    {
        return("http://www.sii.cl/SiiDte");
    }
  
    /** Override returns the ObjBase for this generated class. */
    public XmlObjectBase getBase()
    {
        return(this); 
    }     
    
    /** Override that is called whenever data contained by this
     * class changes; does nothing here. */
    protected void onEvent(XmlObjectBase msgSource, int msgType, Object data) throws LtInvalidStateException  
    {
    }
 
    //----------- REGION -----------------------------------

    // Set up metadata about the class.
    
    private static ParentElementInfo _parentElementInfo  = null;
    /**
     * Static and built once, shared by every instance; setters index into it, so it must be loaded
     * by init before any setter runs.
     */
    private static ElementInfo[] _elementInfo   = null;
    private static AttributeInfo[] _attributeInfo = null;
    

    /** Override protected method that loads the ParentElementInfo object for
      * this class. The Parent element info object is used to recreate meta data 
      * about the enclosed element. */
    protected ParentElementInfo getClassInfo() throws Exception
    {
        // Lazily built once and shared; the unsynchronised null check means concurrent first use
        // could build it twice.
        if (_parentElementInfo == null)
        {
    
            _parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, 
            "SubTotInfo", "http://www.sii.cl/SiiDte", true, false,
            null , null, ConversionType.type_None , null, false );
                                                       
        }
        return _parentElementInfo;     
    }
    
    /** Loads the Array of ElementInfo objects for this class. 
      * The LTXMLLIB needs these instances at runtime to recreate the metadata
      * about fields specified in the code generation phase. */
    protected ElementInfo[] getClassElementInfo() throws Exception 
    {
        if (_elementInfo == null) 
        {
            // Element metadata in document order; the index of each entry is the index each setter
            // passes to _elementInfo, so reordering entries silently checks values against the
            // wrong restrictions. NroSTI and OrdenSTI are limited to 1..99, GlosaSTI to at most 40
            // characters, and each amount to 0.01..9999999999999999.99.
            _elementInfo = new ElementInfo[] 
            
                         {
                     new ElementInfoSeqPrimMnd("NroSTI", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.SubTotInfo" , "getNroSTI") , findSetterMethod("TelraNia.SiiDte.SubTotInfo" , "setNroSTI", "java.math.BigInteger") , null, null , ConversionType.type_Integer,  null ,  WhitespaceRule.Collapse ,  
                    new PrimitiveRestrictions( "" , "-1" , "-1" , "1" , "99" , "" , "" , "-1" ) ),
                     new ElementInfoSeqPrimMnd("GlosaSTI", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.SubTotInfo" , "getGlosaSTI") , findSetterMethod("TelraNia.SiiDte.SubTotInfo" , "setGlosaSTI", "java.lang.String") , null, null , ConversionType.type_String,  null ,  WhitespaceRule.Preserve ,  
                    new PrimitiveRestrictions( "" , "-1" , "40" , "" , "" , "" , "" , "-1" ) ),
                     new ElementInfoSeqPrimOpt("OrdenSTI", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.SubTotInfo" , "getOrdenSTI") , findSetterMethod("TelraNia.SiiDte.SubTotInfo" , "setOrdenSTI" ,"java.math.BigInteger"), findGetterMethod("TelraNia.SiiDte.SubTotInfo" , "isValidOrdenSTI"), null , null , ConversionType.type_Integer,  null ,  WhitespaceRule.Collapse ,  
                    new PrimitiveRestrictions( "" , "-1" , "-1" , "1" , "99" , "" , "" , "-1" ) ),
                     new ElementInfoSeqPrimOpt("SubTotNetoSTI", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.SubTotInfo" , "getSubTotNetoSTI") , findSetterMethod("TelraNia.SiiDte.SubTotInfo" , "setSubTotNetoSTI" ,"java.math.BigDecimal"), findGetterMethod("TelraNia.SiiDte.SubTotInfo" , "isValidSubTotNetoSTI"), null , null , ConversionType.type_Decimal,  null ,  WhitespaceRule.Collapse ,  
                    new PrimitiveRestrictions( "" , "-1" , "-1" , "0.01" , "9999999999999999.99" , "" , "" , "-1" ) ),
                     new ElementInfoSeqPrimOpt("SubTotIVASTI", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.SubTotInfo" , "getSubTotIVASTI") , findSetterMethod("TelraNia.SiiDte.SubTotInfo" , "setSubTotIVASTI" ,"java.math.BigDecimal"), findGetterMethod("TelraNia.SiiDte.SubTotInfo" , "isValidSubTotIVASTI"), null , null , ConversionType.type_Decimal,  null ,  WhitespaceRule.Collapse ,  
                    new PrimitiveRestrictions( "" , "-1" , "-1" , "0.01" , "9999999999999999.99" , "" , "" , "-1" ) ),
                     new ElementInfoSeqPrimOpt("SubTotAdicSTI", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.SubTotInfo" , "getSubTotAdicSTI") , findSetterMethod("TelraNia.SiiDte.SubTotInfo" , "setSubTotAdicSTI" ,"java.math.BigDecimal"), findGetterMethod("TelraNia.SiiDte.SubTotInfo" , "isValidSubTotAdicSTI"), null , null , ConversionType.type_Decimal,  null ,  WhitespaceRule.Collapse ,  
                    new PrimitiveRestrictions( "" , "-1" , "-1" , "0.01" , "9999999999999999.99" , "" , "" , "-1" ) ),
                     new ElementInfoSeqPrimOpt("SubTotExeSTI", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.SubTotInfo" , "getSubTotExeSTI") , findSetterMethod("TelraNia.SiiDte.SubTotInfo" , "setSubTotExeSTI" ,"java.math.BigDecimal"), findGetterMethod("TelraNia.SiiDte.SubTotInfo" , "isValidSubTotExeSTI"), null , null , ConversionType.type_Decimal,  null ,  WhitespaceRule.Collapse ,  
                    new PrimitiveRestrictions( "" , "-1" , "-1" , "0.01" , "9999999999999999.99" , "" , "" , "-1" ) ),
                     new ElementInfoSeqPrimOpt("ValSubtotSTI", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.SubTotInfo" , "getValSubtotSTI") , findSetterMethod("TelraNia.SiiDte.SubTotInfo" , "setValSubtotSTI" ,"java.math.BigDecimal"), findGetterMethod("TelraNia.SiiDte.SubTotInfo" , "isValidValSubtotSTI"), null , null , ConversionType.type_Decimal,  null ,  WhitespaceRule.Collapse ,  
                    new PrimitiveRestrictions( "" , "-1" , "-1" , "0.01" , "9999999999999999.99" , "" , "" , "-1" ) ),
                     new ElementInfoSeqPrimCol( "LineasDeta" , "http://www.sii.cl/SiiDte" , findGetterMethod("TelraNia.SiiDte.SubTotInfo" , "getLineasDeta") )
                         };                        
        }
    
        return _elementInfo; 
    }
    
    /** Loads the Array of AttributeInfo objects for this class.
    * The LTXMLLIB needs these instances at runtime to recreate the metadata 
    * about attributes specified in the code generation phase. */
    protected AttributeInfo[] getClassAttributeInfo() throws Exception
    {
        if (_attributeInfo == null)
        {
            // The element declares no attributes, so this list stays empty.
            _attributeInfo = new AttributeInfo[] { 
              };  
        }
        return _attributeInfo; 
    } 
    
    //------------ END REGION -------------------------------    
}
