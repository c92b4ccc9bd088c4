package MiveTro.SiiDte;

import MiveTro.EnvioBOLETA_v11Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.AttributeInfoPrimitive;
import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.Conversions;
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
import com.daltenex.ltxmllib12.data.ElementInfoSeqClsCol;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

import java.math.BigDecimal;
import java.math.BigInteger;

public class Caratula extends XmlGeneratedClass
{ 
    
    public Caratula()
    {
        setElementName("Caratula");
        
        init();
    }
    
    /**
     * Same as the no-argument constructor but with a caller-chosen element name, which is set
     * before init runs.
     */
    public Caratula(String elementName)
    {
        setElementName(elementName);
        
        init();
    }
    
    /**
     * Resets every field to its default: version 1.0, empty strings for the three RUT fields, an
     * empty date and dateTime, and zero for NroResol. It also makes sure the shared metadata
     * exists. Any failure, checked or not, is turned into an InternalError, so the constructors
     * and clone need not declare exceptions.
     */
    protected void init()
    {
        try 
        { 
            // Runs on every construction and every clone, setting this shared static back to 0.
            Registration.iRegistrationIndicator = 0;
        	
            // The version starts at 1.0, and setVersion accepts only the value already stored, so
            // this line fixes the one allowed value.
            _version = Conversions.convertDecimalFromString("1.0", WhitespaceRule.Collapse);
            _rutEmisor = "";
            _rutEnvia = "";
            _rutReceptor = "";
            _fchResol = new DateTime(DateTimeType.date);
            _nroResol = BigInteger.ZERO;
            _tmstFirmaEnv = new DateTime(DateTimeType.dateTime);
            // A fresh, empty collection for each instance; clone depends on this so the copy does
            // not share its children with the original.
            _subTotDTE = new SubTotDTECol("SubTotDTE", "http://www.sii.cl/SiiDte", 1, 2);
            
            // Called for their side effect: after these calls the static _elementInfo that every
            // setter indexes is non-null.
            getClassAttributeInfo();
            getClassElementInfo();
            
        } catch (LtException e) 
        {
            e.printStackTrace();
            throw new InternalError();
        } catch (Exception ex) 
        {
            ex.printStackTrace();
            throw new InternalError();
        }
    }
    
    /**
     * Produces a deep copy. super.clone copies the references, init then replaces them with new
     * objects, and the values are copied back in. Strings are shared, the decimal and integer are
     * rebuilt from their text, the two DateTime values are cloned, and each SubTotDTE child is
     * cloned and added to the copy's own collection.
     */
    public Object clone() throws CloneNotSupportedException
    {
        try {
            Caratula newObject = (Caratula)super.clone();
            newObject.init();
            newObject._version = new BigDecimal(_version.toString());
            newObject._rutEmisor = _rutEmisor;
            newObject._rutEnvia = _rutEnvia;
            newObject._rutReceptor = _rutReceptor;
            // Cloned rather than shared because setFchResol and setTmstFirmaEnv write into the
            // existing DateTime object, so a shared one would let a change on either object show
            // up in the other.
            newObject._fchResol = (DateTime) _fchResol.clone();
            newObject._nroResol = new BigInteger(_nroResol.toString());
            newObject._tmstFirmaEnv = (DateTime) _tmstFirmaEnv.clone();
            // For example, with two children the copy ends up with two new SubTotDTE objects. An
            // LtException thrown by add becomes an InternalError below.
            for(int i = 0; i < _subTotDTE.count(); ++i)
            {
                // clone the collection of child items
                newObject._subTotDTE.add((SubTotDTE)_subTotDTE.getItem(i).clone());
            }
            
            return newObject;
        } catch (CloneNotSupportedException e) 
        {
            e.printStackTrace();
            throw new InternalError();
        } catch (LtException e) 
        {
            e.printStackTrace();
            throw new InternalError();
        }
    } 
    
    public String getTargetNamespace()
    {
        return "http://www.sii.cl/SiiDte";
    }
    
    protected BigDecimal _version;
    public BigDecimal getVersion() throws LtException
    {
        return _version ;
    }
    
    /**
     * Never stores val: it compares the string form of val with the current value and throws when
     * they differ. Passing 1.0 is a no-op and passing 2.0 throws LtInvalidStateException. The
     * version attribute metadata routes XML input through this setter too.
     */
    public void setVersion(BigDecimal val) throws LtException
    {
    	{
    		// the version is fixed; any other value is rejected
    		if(!Conversions.convertDecimalToString(val).equals(Conversions.convertDecimalToString(this._version)))
    		{
    			throw new LtInvalidStateException("The Property version is marked as readonly, can only contain the value '1.0'" );
    			
    		}
    	}
    }
    
    protected String _rutEmisor;
    public String getRutEmisor() throws LtException
    {
        return _rutEmisor ;
    }
    
    /**
     * Applies the Preserve whitespace rule, then checks val against entry 0 of the element
     * metadata (RutEmisor), whose pattern is digits, a hyphen, then a digit or K. The field is
     * assigned only after the check passes, so a rejected value leaves the old one in place;
     * setRutEnvia and setRutReceptor do the same with entries 1 and 2.
     */
    public void setRutEmisor(String val) throws LtException
    {
    	{	
    		// check that any required whitespace processing is done
    		val = WhitespaceUtils.preserve(val);
    		_elementInfo[0].checkRestriction(val);
    		
    		this._rutEmisor = val;
    	}
    }
    
    protected String _rutEnvia;
    public String getRutEnvia() throws LtException
    {
        return _rutEnvia ;
    }
    
    public void setRutEnvia(String val) throws LtException
    {
    	{	
    		// check that any required whitespace processing is done
    		val = WhitespaceUtils.preserve(val);
    		_elementInfo[1].checkRestriction(val);
    		
    		this._rutEnvia = val;
    	}
    }
    
    protected String _rutReceptor;
    public String getRutReceptor() throws LtException
    {
        return _rutReceptor ;
    }
    
    public void setRutReceptor(String val) throws LtException
    {
    	{	
    		// check that any required whitespace processing is done
    		val = WhitespaceUtils.preserve(val);
    		_elementInfo[2].checkRestriction(val);
    		
    		this._rutReceptor = val;
    	}
    }
    
    protected DateTime _fchResol;
    public DateTime getFchResol() throws LtException
    {
        return _fchResol ;
    }
    
    /**
     * Copies val into the existing DateTime and keeps its date type, instead of replacing the
     * reference. A caller holding the object from getFchResol therefore sees the new value.
     */
    public void setFchResol(DateTime val) throws LtException
    {
    	{	
    		_elementInfo[3].checkRestriction(val);
    		
    		this._fchResol.setDateTime(val, this._fchResol.getType());
    	}
    }
    
    protected BigInteger _nroResol;
    public BigInteger getNroResol() throws LtException
    {
        return _nroResol ;
    }
    
    public void setNroResol(BigInteger val) throws LtException
    {
    	{	
    		// Validated against entry 4 before being stored; the reference passed in is kept as
    		// given.
    		_elementInfo[4].checkRestriction(val);
    		
    		this._nroResol = val;
    	}
    }
    
    protected DateTime _tmstFirmaEnv;
    public DateTime getTmstFirmaEnv() throws LtException
    {
        return _tmstFirmaEnv ;
    }
    
    public void setTmstFirmaEnv(DateTime val) throws LtException
    {
    	{	
    		_elementInfo[5].checkRestriction(val);
    		
    		this._tmstFirmaEnv.setDateTime(val, this._tmstFirmaEnv.getType());
    	}
    }
    
    protected SubTotDTECol _subTotDTE;
    public SubTotDTECol getSubTotDTE()
    {
        return _subTotDTE;
    }
    
    public String getNamespace()
    {
        return "http://www.sii.cl/SiiDte";
    }
    
    public XmlObjectBase getBase()
    {
        return this;
    }
    
    protected void onEvent(XmlObjectBase msgSource, int msgType, Object data)
    	throws LtInvalidStateException 
    {  
    }
    
    /**
     * Metadata shared by every instance, built lazily on the first request and then reused.
     */
    private static ParentElementInfo _parentElementInfo = null;
    private static volatile ElementInfo[] _elementInfo = null;
    private static AttributeInfo[] _attributeInfo = null;
    
    protected ParentElementInfo getClassInfo() throws Exception
    {
        if(_parentElementInfo == null)
            _parentElementInfo = new ParentElementInfo(
                XmlElementGroupType.Sequence, 
                XmlElementType.Element, 
                "Caratula", 
                "http://www.sii.cl/SiiDte", 
                true,
                false,
                null, 
                null,
                ConversionType.type_None, 
                null,
                false);
            
        return _parentElementInfo;
    }
    
    /**
     * Entries 0 to 5 are the mandatory primitive children in sequence order, and entry 6 is the
     * SubTotDTE collection, reached through getSubTotDTE. The setters index this array directly,
     * so inserting or reordering entries shifts the rule each setter checks. Getters and setters
     * are found by class and method name strings, so renaming a method needs a matching change
     * here.
     */
    protected ElementInfo[] getClassElementInfo() throws Exception
    {
        if(_elementInfo == null)
            _elementInfo = new ElementInfo[]
            {
                new ElementInfoSeqPrimMnd("RutEmisor", 
                    "http://www.sii.cl/SiiDte", 
                    findGetterMethod("MiveTro.SiiDte.Caratula", "getRutEmisor"), 
                    findSetterMethod("MiveTro.SiiDte.Caratula", "setRutEmisor", "java.lang.String"),
                    null,
                    null,
                    ConversionType.type_String, 
                    null,
                    WhitespaceRule.Preserve,
                    new PrimitiveRestrictions("[0-9]+-([0-9]|K)", "3", "10", "", "", "", "", "-1")
                    ),
                new ElementInfoSeqPrimMnd("RutEnvia", 
                    "http://www.sii.cl/SiiDte", 
                    findGetterMethod("MiveTro.SiiDte.Caratula", "getRutEnvia"), 
                    findSetterMethod("MiveTro.SiiDte.Caratula", "setRutEnvia", "java.lang.String"),
                    null,
                    null,
                    ConversionType.type_String, 
                    null,
                    WhitespaceRule.Preserve,
                    new PrimitiveRestrictions("[0-9]+-([0-9]|K)", "3", "10", "", "", "", "", "-1")
                    ),
                new ElementInfoSeqPrimMnd("RutReceptor", 
                    "http://www.sii.cl/SiiDte", 
                    findGetterMethod("MiveTro.SiiDte.Caratula", "getRutReceptor"), 
                    findSetterMethod("MiveTro.SiiDte.Caratula", "setRutReceptor", "java.lang.String"),
                    null,
                    null,
                    ConversionType.type_String, 
                    null,
                    WhitespaceRule.Preserve,
                    new PrimitiveRestrictions("[0-9]+-([0-9]|K)", "3", "10", "", "", "", "", "-1")
                    ),
                new ElementInfoSeqPrimMnd("FchResol", 
                    "http://www.sii.cl/SiiDte", 
                    findGetterMethod("MiveTro.SiiDte.Caratula", "getFchResol"), 
                    findSetterMethod("MiveTro.SiiDte.Caratula", "setFchResol", "com.daltenex.ltxmllib12.DateTime"),
                    null,
                    null,
                    ConversionType.type_Date, 
                    null,
                    WhitespaceRule.Collapse,
                    new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")
                    ),
                new ElementInfoSeqPrimMnd("NroResol", 
                    "http://www.sii.cl/SiiDte", 
                    findGetterMethod("MiveTro.SiiDte.Caratula", "getNroResol"), 
                    findSetterMethod("MiveTro.SiiDte.Caratula", "setNroResol", "java.math.BigInteger"),
                    null,
                    null,
                    ConversionType.type_Integer, 
                    null,
                    WhitespaceRule.Collapse,
                    new PrimitiveRestrictions("", "-1", "-1", "0", "", "", "", "-1")
                    ),
                new ElementInfoSeqPrimMnd("TmstFirmaEnv", 
                    "http://www.sii.cl/SiiDte", 
                    findGetterMethod("MiveTro.SiiDte.Caratula", "getTmstFirmaEnv"), 
                    findSetterMethod("MiveTro.SiiDte.Caratula", "setTmstFirmaEnv", "com.daltenex.ltxmllib12.DateTime"),
                    null,
                    null,
                    ConversionType.type_DateTime, 
                    null,
                    WhitespaceRule.Collapse,
                    new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1")
                    ),
                new ElementInfoSeqClsCol("SubTotDTE", 
                    "http://www.sii.cl/SiiDte", 
                    findGetterMethod("MiveTro.SiiDte.Caratula", "getSubTotDTE"),
                    XmlElementType.Element)
            };
            
        return _elementInfo;
    }
    
    /**
     * Declares the single version attribute, with an empty namespace, bound to getVersion and
     * setVersion as a decimal.
     */
    protected AttributeInfo[] getClassAttributeInfo() throws Exception
    {
        if(_attributeInfo == null)
            _attributeInfo = new AttributeInfo[]
            {
                new AttributeInfoPrimitive("version", 
                    "",
                    findGetterMethod("MiveTro.SiiDte.Caratula", "getVersion"), 
                    findSetterMethod("MiveTro.SiiDte.Caratula", "setVersion", "java.math.BigDecimal"),
                    ConversionType.type_Decimal, 
                    null,
                    WhitespaceRule.Collapse,
                    new PrimitiveRestrictions("", "-1", "-1", "", "", "", "", "-1"),
                    null)
            };        
        
        return _attributeInfo;
    }
    
}
