package MiveTro.SiiDte;

import MiveTro.EnvioBOLETA_v11Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.ParentElementInfo;
import com.daltenex.ltxmllib12.PrimitiveRestrictions;
import com.daltenex.ltxmllib12.WhitespaceRule;
import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlGeneratedClass;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

public class CdgItem extends XmlGeneratedClass
{ 
    
    public CdgItem()
    {
        setElementName("CdgItem");
        
        init();
    }
    
    /**
     * Used by CdgItemCol so that every item in the collection carries the collection's element
     * name.
     */
    public CdgItem(String elementName)
    {
        setElementName(elementName);
        
        init();
    }
    
    /**
     * Any exception while building metadata becomes an InternalError, so the constructors and
     * clone throw no checked exceptions.
     */
    protected void init()
    {
        try 
        { 
            // Each construction and each clone sets this static back to 0.
            Registration.iRegistrationIndicator = 0;
        	
            _tpoCodigo = "";
            _vlrCodigo = "";
            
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
     * super.clone copies both fields, init resets them to empty, and the values are then copied
     * back. Both are immutable strings, so sharing them with the original is enough for an
     * independent copy.
     */
    public Object clone() throws CloneNotSupportedException
    {
        try {
            CdgItem newObject = (CdgItem)super.clone();
            newObject.init();
            newObject._tpoCodigo = _tpoCodigo;
            newObject._vlrCodigo = _vlrCodigo;
            
            return newObject;
        } catch (CloneNotSupportedException e) 
        {
            e.printStackTrace();
            throw new InternalError();
        }
    } 
    
    public String getTargetNamespace()
    {
        return "http://www.sii.cl/SiiDte";
    }
    
    protected String _tpoCodigo;
    public String getTpoCodigo() throws LtException
    {
        return _tpoCodigo ;
    }
    
    /**
     * Applies the Preserve whitespace rule, then validates against entry 0 (TpoCodigo). On failure
     * the exception propagates and the field keeps its old value.
     */
    public void setTpoCodigo(String val) throws LtException
    {
    	{	
    		// check that any required whitespace processing is done
    		val = WhitespaceUtils.preserve(val);
    		_elementInfo[0].checkRestriction(val);
    		
    		this._tpoCodigo = val;
    	}
    }
    
    protected String _vlrCodigo;
    public String getVlrCodigo() throws LtException
    {
        return _vlrCodigo ;
    }
    
    /**
     * Same steps as setTpoCodigo, using entry 1 (VlrCodigo) and its own restrictions.
     */
    public void setVlrCodigo(String val) throws LtException
    {
    	{	
    		// check that any required whitespace processing is done
    		val = WhitespaceUtils.preserve(val);
    		_elementInfo[1].checkRestriction(val);
    		
    		this._vlrCodigo = val;
    	}
    }
    
    public String getNamespace()
    {
        return "http://www.sii.cl/SiiDte";
    }
    
    /**
     * Returns this object; CdgItemCol passes the result to the serializer in toXml and fromXml.
     */
    public XmlObjectBase getBase()
    {
        return this;
    }
    
    protected void onEvent(XmlObjectBase msgSource, int msgType, Object data)
    	throws LtInvalidStateException 
    {  
    }
    
    private static ParentElementInfo _parentElementInfo = null;
    private static volatile ElementInfo[] _elementInfo = null;
    private static AttributeInfo[] _attributeInfo = null;
    
    protected ParentElementInfo getClassInfo() throws Exception
    {
        if(_parentElementInfo == null)
            _parentElementInfo = new ParentElementInfo(
                XmlElementGroupType.Sequence, 
                XmlElementType.Element, 
                "CdgItem", 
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
     * Array order matters: the setters read entries 0 and 1 directly, so the order must stay
     * TpoCodigo then VlrCodigo. The array is built once and shared by all instances.
     */
    protected ElementInfo[] getClassElementInfo() throws Exception
    {
        if(_elementInfo == null)
            _elementInfo = new ElementInfo[]
            {
                new ElementInfoSeqPrimMnd("TpoCodigo", 
                    "http://www.sii.cl/SiiDte", 
                    findGetterMethod("MiveTro.SiiDte.CdgItem", "getTpoCodigo"), 
                    findSetterMethod("MiveTro.SiiDte.CdgItem", "setTpoCodigo", "java.lang.String"),
                    null,
                    null,
                    ConversionType.type_String, 
                    null,
                    WhitespaceRule.Preserve,
                    new PrimitiveRestrictions("", "-1", "10", "", "", "", "", "-1")
                    ),
                new ElementInfoSeqPrimMnd("VlrCodigo", 
                    "http://www.sii.cl/SiiDte", 
                    findGetterMethod("MiveTro.SiiDte.CdgItem", "getVlrCodigo"), 
                    findSetterMethod("MiveTro.SiiDte.CdgItem", "setVlrCodigo", "java.lang.String"),
                    null,
                    null,
                    ConversionType.type_String, 
                    null,
                    WhitespaceRule.Preserve,
                    new PrimitiveRestrictions("", "-1", "35", "", "", "", "", "-1")
                    )
            };
            
        return _elementInfo;
    }
    
    /**
     * Returns an empty array rather than null, so after the first call later calls find it already
     * built.
     */
    protected AttributeInfo[] getClassAttributeInfo() throws Exception
    {
        if(_attributeInfo == null)
            _attributeInfo = new AttributeInfo[]
            {
            };        
        
        return _attributeInfo;
    }
    
}
