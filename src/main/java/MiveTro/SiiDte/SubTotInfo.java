/*
 * Models one subtotal entry as an XML element in a fixed namespace: a mandatory integer NroSTI,
 * seven optional values each paired with a validity flag, and a collection of integers for
 * LineasDeta. Each construction runs init, which resets every field to a default with every flag
 * false and makes sure the class-wide metadata exists. Setters check each value against the
 * metadata entry at a fixed position before storing it and raising its flag. Getters of optional
 * values throw until the flag is set, and the serializer reaches the same getters, setters and
 * validity methods through that metadata array.
 */
package MiveTro.SiiDte;

import MiveTro.EnvioBOLETA_v11Lib.Registration;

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

public class SubTotInfo extends XmlGeneratedClass {

//#region MemberVariables
// Begin Member Variables
protected BigInteger _nroSTI ;
/**
 * Each _isValid flag records whether the optional value after it is present. While it is false,
 * the getter throws and the value holds the default from init, and the same flag is what the
 * metadata's validity getter reports.
 */
protected boolean _isValidGlosaSTI ;
protected String _glosaSTI;
protected boolean _isValidOrdenSTI ;
protected BigInteger _ordenSTI ;
protected boolean _isValidSubTotNetoSTI ;
protected BigDecimal _subTotNetoSTI;
protected boolean _isValidSubTotIVASTI ;
protected BigDecimal _subTotIVASTI;
protected boolean _isValidSubTotAdicSTI ;
protected BigDecimal _subTotAdicSTI;
protected boolean _isValidSubTotExeSTI ;
protected BigDecimal _subTotExeSTI;
protected boolean _isValidValSubtotSTI ;
protected BigDecimal _valSubtotSTI;
/**
 * Replaced with a new empty collection by every init call, so a clone built through init starts
 * with no detail lines until clone copies them in.
 */
protected IntegerCol _lineasDeta;
// End Member Variables

//#endregion MemberVariables

//#region Constructors

  // Begin Constructors

    /**
     * Default constructor. The element name is derived from the name of the class.
    */
    public SubTotInfo(){
        setElementName("SubTotInfo");
        init();
    }

    /**
     * Constructor with custom XML element name
     ** @param elementName The name this element will be serialized as.
    */
    public SubTotInfo(String elementName){
        // The given name replaces the class name, which lets SubTotInfoCol create items that
        // serialize under the collection's own element name.
        setElementName(elementName);
        init();
    }

    /**
     * Resets every member to its default and makes sure the class-wide attribute and element
     * metadata exist. It runs on each construction and again from clone, so a newly added field
     * must be reset here and also copied in clone.
     */
    protected void init(){
        try {
            //  Begin Initialize Member Variables
                Registration.iRegistrationIndicator = 0;
                // NroSTI is mandatory, so it has no flag and starts at zero, which is stored
                // directly without a restriction check.
                this._nroSTI = BigInteger.ZERO;
                this._glosaSTI = "";
                this._isValidGlosaSTI = false;
                this._ordenSTI = BigInteger.ZERO;
                this._isValidOrdenSTI = false;
                this._subTotNetoSTI = new BigDecimal(0);
                this._isValidSubTotNetoSTI = false;
                this._subTotIVASTI = new BigDecimal(0);
                this._isValidSubTotIVASTI = false;
                this._subTotAdicSTI = new BigDecimal(0);
                this._isValidSubTotAdicSTI = false;
                this._subTotExeSTI = new BigDecimal(0);
                this._isValidSubTotExeSTI = false;
                this._valSubtotSTI = new BigDecimal(0);
                this._isValidValSubtotSTI = false;
                this._lineasDeta = new IntegerCol("LineasDeta", "http://www.sii.cl/SiiDte", 0, 1000, "","-1","-1","1","1000","","","-1", WhitespaceRule.Collapse, null);
                //  End Initialize Member Variables
                // Initialize Element Information
                getClassAttributeInfo();
                // Builds _elementInfo on first use; every setter indexes into it, so it must exist
                // before any setter is called.
                getClassElementInfo();
                //  End Initialize Element Information
            }
            catch (LtException e) {
                 // Any failure, checked or not, is printed and turned into InternalError, so the
                 // constructors declare no exceptions.
                 e.printStackTrace();  
                 throw new InternalError();
            }  catch (Exception ex) {
                 ex.printStackTrace();
                 throw new InternalError();
            } 
        }
    
    // End Constructors

//#endregion Constructors

//#region General Implementation

      public Object clone() throws CloneNotSupportedException
      {
        try {
            // super.clone copies each field reference as is. init then replaces them all with
            // fresh defaults, false flags and a new empty list, so the copy starts from a clean
            // state before values are copied back.
            SubTotInfo newObject = (SubTotInfo)super.clone();
            newObject.init(); // Call the init() method to initialize all child objects

            // NroSTI is copied unconditionally because it is mandatory; the string round trip
            // produces a new BigInteger with the same value.
            newObject._nroSTI = new BigInteger(this._nroSTI.toString());
            // Optional values are copied only when their flag is set, so an unset value stays at
            // the init default in the copy; the flag itself is copied either way.
            if(this._isValidGlosaSTI) newObject._glosaSTI = this._glosaSTI;
            newObject._isValidGlosaSTI = this._isValidGlosaSTI;
            if(this._isValidOrdenSTI) newObject._ordenSTI = new BigInteger(this._ordenSTI.toString());
            newObject._isValidOrdenSTI = this._isValidOrdenSTI;
            if(this._isValidSubTotNetoSTI) newObject._subTotNetoSTI = new BigDecimal(this._subTotNetoSTI.toString());
            newObject._isValidSubTotNetoSTI = this._isValidSubTotNetoSTI;
            if(this._isValidSubTotIVASTI) newObject._subTotIVASTI = new BigDecimal(this._subTotIVASTI.toString());
            newObject._isValidSubTotIVASTI = this._isValidSubTotIVASTI;
            if(this._isValidSubTotAdicSTI) newObject._subTotAdicSTI = new BigDecimal(this._subTotAdicSTI.toString());
            newObject._isValidSubTotAdicSTI = this._isValidSubTotAdicSTI;
            if(this._isValidSubTotExeSTI) newObject._subTotExeSTI = new BigDecimal(this._subTotExeSTI.toString());
            newObject._isValidSubTotExeSTI = this._isValidSubTotExeSTI;
            if(this._isValidValSubtotSTI) newObject._valSubtotSTI = new BigDecimal(this._valSubtotSTI.toString());
            newObject._isValidValSubtotSTI = this._isValidValSubtotSTI;
            // Each detail line number is rebuilt from its string into a new BigInteger and
            // appended, which keeps the original order.
            for(int i = 0; i  < this._lineasDeta.count(); i++){
              newObject._lineasDeta.add(new BigInteger(this._lineasDeta.getItem(i).toString()));
            }

            return newObject;
        } 
        catch (CloneNotSupportedException e)
        {
          // Both catch blocks turn failures into InternalError, so callers never receive the
          // declared CloneNotSupportedException from this method.
          e.printStackTrace();
          throw new InternalError();
        }
        catch (LtException e)
        {
          e.printStackTrace();
          throw new InternalError();
        }
          
      }

 
      public String getTargetNamespace() {
          return "http://www.sii.cl/SiiDte";
      } 

 
//#endregion General Implementation

//    '#Region "Accessors"

    public BigInteger getNroSTI() throws LtException {
        // There is no validity check here: NroSTI always has a value, which is zero until it is
        // set.
        return this._nroSTI;
    }
    public void setNroSTI(BigInteger value) throws LtException {
        // Index 0 is the NroSTI entry in getClassElementInfo. The check runs before the
        // assignment, so if it throws, the old value stays in place.
        Object oTemp = value; _elementInfo[0].checkRestriction(oTemp);
        this._nroSTI = value;
    }
    public String getGlosaSTI() throws LtException {
        if (! this._isValidGlosaSTI) {
            // Reading an unset optional value throws instead of returning the empty default
            // string.
            throw new LtInvalidStateException("The Property GlosaSTI is not valid. Set GlosaSTIValid = true");
        }
        return this._glosaSTI;
    }
    public void setGlosaSTI(String value) throws LtException {
        // The whitespace step matches the Preserve rule declared for GlosaSTI in the metadata and
        // runs before the restriction check.
        value = WhitespaceUtils.preserve(value);
        Object oTemp = value; _elementInfo[1].checkRestriction(oTemp);
        this._isValidGlosaSTI = true;
        this._glosaSTI = value;
    }
    public boolean isValidGlosaSTI() {
        return this._isValidGlosaSTI;
    }
    public void setValidGlosaSTI(boolean value) throws LtException {
        // Nothing happens unless the state actually changes. setGlosaSTI("") clears the text and
        // raises the flag, then the flag is overwritten with the requested value. Turning the flag
        // off therefore leaves an empty string and false, and turning it on gives an empty but
        // present GlosaSTI.
        if (value != this._isValidGlosaSTI) {
            this.setGlosaSTI("");
            this._isValidGlosaSTI = value;
        }
    }public BigInteger getOrdenSTI() throws LtException {
        if (! this._isValidOrdenSTI) {
            throw new LtInvalidStateException("The Property OrdenSTI is not valid. Set OrdenSTIValid = true");
        }
        return this._ordenSTI;
    }
    public void setOrdenSTI(BigInteger value) throws LtException {
        // The restriction allows only 1 to 99, so setValidOrdenSTI stores its zero reset directly.
        Object oTemp = value; _elementInfo[2].checkRestriction(oTemp);
        this._isValidOrdenSTI = true;
        this._ordenSTI = value;
    }
    public boolean isValidOrdenSTI() {
        return this._isValidOrdenSTI;
    }
    public void setValidOrdenSTI(boolean value) throws LtException {
        if (value != this._isValidOrdenSTI) {
            this._ordenSTI = BigInteger.ZERO;
            this._isValidOrdenSTI = value;
        }
    }public BigDecimal getSubTotNetoSTI() throws LtException {
        if (! this._isValidSubTotNetoSTI) {
            throw new LtInvalidStateException("The Property SubTotNetoSTI is not valid. Set SubTotNetoSTIValid = true");
        }
        return this._subTotNetoSTI;
    }
    public void setSubTotNetoSTI(BigDecimal value) throws LtException {
        // The setters use indexes 3 through 7 in the same order as the array entries; moving an
        // entry in getClassElementInfo would make a setter check a value against another element's
        // restriction.
        Object oTemp = value; _elementInfo[3].checkRestriction(oTemp);
        // The flag is raised only after the check passes, so a rejected value never marks the
        // field as present.
        this._isValidSubTotNetoSTI = true;
        this._subTotNetoSTI = value;
    }
    public boolean isValidSubTotNetoSTI() {
        return this._isValidSubTotNetoSTI;
    }
    /**
     * The reset value 0 lies below the minimum of 0.01 in the restriction, so it is stored
     * directly rather than through the setter.
     */
    public void setValidSubTotNetoSTI(boolean value) throws LtException {
        if (value != this._isValidSubTotNetoSTI) {
            this._subTotNetoSTI = new BigDecimal(0);
            this._isValidSubTotNetoSTI = value;
        }
    }public BigDecimal getSubTotIVASTI() throws LtException {
        if (! this._isValidSubTotIVASTI) {
            throw new LtInvalidStateException("The Property SubTotIVASTI is not valid. Set SubTotIVASTIValid = true");
        }
        return this._subTotIVASTI;
    }
    public void setSubTotIVASTI(BigDecimal value) throws LtException {
        Object oTemp = value; _elementInfo[4].checkRestriction(oTemp);
        this._isValidSubTotIVASTI = true;
        this._subTotIVASTI = value;
    }
    public boolean isValidSubTotIVASTI() {
        return this._isValidSubTotIVASTI;
    }
    public void setValidSubTotIVASTI(boolean value) throws LtException {
        if (value != this._isValidSubTotIVASTI) {
            this._subTotIVASTI = new BigDecimal(0);
            this._isValidSubTotIVASTI = value;
        }
    }public BigDecimal getSubTotAdicSTI() throws LtException {
        if (! this._isValidSubTotAdicSTI) {
            throw new LtInvalidStateException("The Property SubTotAdicSTI is not valid. Set SubTotAdicSTIValid = true");
        }
        return this._subTotAdicSTI;
    }
    public void setSubTotAdicSTI(BigDecimal value) throws LtException {
        Object oTemp = value; _elementInfo[5].checkRestriction(oTemp);
        this._isValidSubTotAdicSTI = true;
        this._subTotAdicSTI = value;
    }
    public boolean isValidSubTotAdicSTI() {
        return this._isValidSubTotAdicSTI;
    }
    public void setValidSubTotAdicSTI(boolean value) throws LtException {
        if (value != this._isValidSubTotAdicSTI) {
            this._subTotAdicSTI = new BigDecimal(0);
            this._isValidSubTotAdicSTI = value;
        }
    }public BigDecimal getSubTotExeSTI() throws LtException {
        if (! this._isValidSubTotExeSTI) {
            throw new LtInvalidStateException("The Property SubTotExeSTI is not valid. Set SubTotExeSTIValid = true");
        }
        return this._subTotExeSTI;
    }
    public void setSubTotExeSTI(BigDecimal value) throws LtException {
        Object oTemp = value; _elementInfo[6].checkRestriction(oTemp);
        this._isValidSubTotExeSTI = true;
        this._subTotExeSTI = value;
    }
    public boolean isValidSubTotExeSTI() {
        return this._isValidSubTotExeSTI;
    }
    public void setValidSubTotExeSTI(boolean value) throws LtException {
        if (value != this._isValidSubTotExeSTI) {
            this._subTotExeSTI = new BigDecimal(0);
            this._isValidSubTotExeSTI = value;
        }
    }public BigDecimal getValSubtotSTI() throws LtException {
        if (! this._isValidValSubtotSTI) {
            throw new LtInvalidStateException("The Property ValSubtotSTI is not valid. Set ValSubtotSTIValid = true");
        }
        return this._valSubtotSTI;
    }
    public void setValSubtotSTI(BigDecimal value) throws LtException {
        Object oTemp = value; _elementInfo[7].checkRestriction(oTemp);
        this._isValidValSubtotSTI = true;
        this._valSubtotSTI = value;
    }
    public boolean isValidValSubtotSTI() {
        return this._isValidValSubtotSTI;
    }
    public void setValidValSubtotSTI(boolean value) throws LtException {
        if (value != this._isValidValSubtotSTI) {
            // Like the other decimal subtotals, switching the flag in either direction zeroes the
            // stored value, so re-enabling it yields zero until the setter is called.
            this._valSubtotSTI = new BigDecimal(0);
            this._isValidValSubtotSTI = value;
        }
    }public IntegerCol getLineasDeta() {
        // Returns the collection that this object holds, so callers add or remove detail line
        // numbers on it directly; it has no validity flag.
        return _lineasDeta;
    }
  //    '#End Region "Accessors"

  //    '#Region "Serialization"

    public String getNamespace() {
        // Same constant as getTargetNamespace; neither depends on the element name passed to the
        // constructor.
        return "http://www.sii.cl/SiiDte";
    }
    public XmlObjectBase getBase() {
        return this;
    }

    /**
    * This callback method is fired when contained objects fire events. 
    ** If a property on this class Sets or Gets another class, (or contains a Collection of classes) 
    ** The inner classes events are raised to this class through the onEvent method.
    */ 
    protected void onEvent(XmlObjectBase msgSource, int msgType, Object data) throws LtInvalidStateException {
    }

    // ******************************* STATIC ********************************************

    private static ParentElementInfo _parentElementInfo = null; 
    /**
     * Shared by all instances. Positions 0 to 7 are referenced by the setters, so the order of
     * entries is fixed.
     */
    private static volatile ElementInfo[] _elementInfo = null;  
    private static AttributeInfo[] _attributeInfo = null;

    /**
    * Gets the ParentElementInfo describing this element.
    */  
    protected ParentElementInfo getClassInfo() throws Exception {
        // Built on the first call and then reused for every instance of the class.
        if (_parentElementInfo == null) { 
            _parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "SubTotInfo", "http://www.sii.cl/SiiDte",true,false, null, null, ConversionType.type_None,null,false);
        }
        return _parentElementInfo; 
    }
    protected ElementInfo[] getClassElementInfo() throws Exception {
        // Built on the first call, which comes from the first instance's init. Accessors are
        // looked up by class and method name strings, so renaming one means updating its string
        // here. NroSTI is described as mandatory with no validity method, each of the seven
        // optional entries passes its isValid method, and LineasDeta is given only its collection
        // getter.
        if (_elementInfo == null) { 
           _elementInfo = new ElementInfo[] { 
            new ElementInfoSeqPrimMnd("NroSTI", "http://www.sii.cl/SiiDte", this.findGetterMethod("MiveTro.SiiDte.SubTotInfo", "getNroSTI"),this.findSetterMethod("MiveTro.SiiDte.SubTotInfo", "setNroSTI", "java.math.BigInteger"), null, null, ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("","-1","-1","1","20","","","-1")),
            new ElementInfoSeqPrimOpt("GlosaSTI", "http://www.sii.cl/SiiDte", this.findGetterMethod("MiveTro.SiiDte.SubTotInfo", "getGlosaSTI"),this.findSetterMethod("MiveTro.SiiDte.SubTotInfo", "setGlosaSTI", "java.lang.String"),this.findGetterMethod("MiveTro.SiiDte.SubTotInfo", "isValidGlosaSTI"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("","-1","80","","","","","-1")),
            new ElementInfoSeqPrimOpt("OrdenSTI", "http://www.sii.cl/SiiDte", this.findGetterMethod("MiveTro.SiiDte.SubTotInfo", "getOrdenSTI"),this.findSetterMethod("MiveTro.SiiDte.SubTotInfo", "setOrdenSTI", "java.math.BigInteger"),this.findGetterMethod("MiveTro.SiiDte.SubTotInfo", "isValidOrdenSTI"), null, null, ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("","-1","-1","1","99","","","-1")),
            new ElementInfoSeqPrimOpt("SubTotNetoSTI", "http://www.sii.cl/SiiDte", this.findGetterMethod("MiveTro.SiiDte.SubTotInfo", "getSubTotNetoSTI"),this.findSetterMethod("MiveTro.SiiDte.SubTotInfo", "setSubTotNetoSTI", "java.math.BigDecimal"),this.findGetterMethod("MiveTro.SiiDte.SubTotInfo", "isValidSubTotNetoSTI"), null, null, ConversionType.type_Decimal, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("","-1","-1","0.01","9999999999999999.99","","","-1")),
            new ElementInfoSeqPrimOpt("SubTotIVASTI", "http://www.sii.cl/SiiDte", this.findGetterMethod("MiveTro.SiiDte.SubTotInfo", "getSubTotIVASTI"),this.findSetterMethod("MiveTro.SiiDte.SubTotInfo", "setSubTotIVASTI", "java.math.BigDecimal"),this.findGetterMethod("MiveTro.SiiDte.SubTotInfo", "isValidSubTotIVASTI"), null, null, ConversionType.type_Decimal, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("","-1","-1","0.01","9999999999999999.99","","","-1")),
            new ElementInfoSeqPrimOpt("SubTotAdicSTI", "http://www.sii.cl/SiiDte", this.findGetterMethod("MiveTro.SiiDte.SubTotInfo", "getSubTotAdicSTI"),this.findSetterMethod("MiveTro.SiiDte.SubTotInfo", "setSubTotAdicSTI", "java.math.BigDecimal"),this.findGetterMethod("MiveTro.SiiDte.SubTotInfo", "isValidSubTotAdicSTI"), null, null, ConversionType.type_Decimal, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("","-1","-1","0.01","9999999999999999.99","","","-1")),
            new ElementInfoSeqPrimOpt("SubTotExeSTI", "http://www.sii.cl/SiiDte", this.findGetterMethod("MiveTro.SiiDte.SubTotInfo", "getSubTotExeSTI"),this.findSetterMethod("MiveTro.SiiDte.SubTotInfo", "setSubTotExeSTI", "java.math.BigDecimal"),this.findGetterMethod("MiveTro.SiiDte.SubTotInfo", "isValidSubTotExeSTI"), null, null, ConversionType.type_Decimal, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("","-1","-1","0.01","9999999999999999.99","","","-1")),
            new ElementInfoSeqPrimOpt("ValSubtotSTI", "http://www.sii.cl/SiiDte", this.findGetterMethod("MiveTro.SiiDte.SubTotInfo", "getValSubtotSTI"),this.findSetterMethod("MiveTro.SiiDte.SubTotInfo", "setValSubtotSTI", "java.math.BigDecimal"),this.findGetterMethod("MiveTro.SiiDte.SubTotInfo", "isValidValSubtotSTI"), null, null, ConversionType.type_Decimal, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("","-1","-1","0.01","9999999999999999.99","","","-1")),
            new ElementInfoSeqPrimCol("LineasDeta", "http://www.sii.cl/SiiDte", this.findGetterMethod("MiveTro.SiiDte.SubTotInfo", "getLineasDeta")),
           };
        }
        return _elementInfo;           
    }
    protected AttributeInfo[] getClassAttributeInfo() throws Exception {
        // The array is empty, so this element has no attributes and only child elements are
        // serialized.
        if (_attributeInfo == null) { 
           _attributeInfo = new AttributeInfo[] { 
           };
        }
        return _attributeInfo;           
    }
  //    '#End Region "Serialization"

}
