package TelraNia.SiiDte;

import TelraNia.EnvioDTE_v10Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlGeneratedClass;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.data.ElementInfoSeqClsMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqClsOpt;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

// This class, 'EncabezadoB', om class has been generated using the following xml schema 
//  types from the namespace : http://www.sii.cl/SiiDte
public class EncabezadoB extends XmlGeneratedClass
{

    // Constructor
    public EncabezadoB()
    {
        // Element name used when the header is created with no arguments; the other constructor
        // lets a caller choose the name instead.
        setElementName( "Encabezado" );
        
        init();
    }
    
    // Optional Constuctor
    public EncabezadoB(String theElementName)
    {
        setElementName(theElementName); 
        
        init();
    }

    // This method initializes this instance of the 'EncabezadoB' class. 
    protected void init()
    {
        try
        {
            // Writes a static flag in the shared registration class each time an instance of this
            // class is initialised.
            Registration.iRegistrationIndicator = 0;
            
	        // IdDoc, Emisor, Receptor and Totales start as empty objects named after their slot,
	        // so a fresh header already holds them; Transporte and OtraMoneda stay null until a
	        // setter is given a value.
	        _idDoc = new IdDocB("IdDoc");
	        _emisor = new EmisorB("Emisor");
	        _receptor = new ReceptorB("Receptor");
	        _transporte = null;
	        _totales = new TotalesB("Totales");
	        _otraMoneda = null;
	        

            // Calling the metadata getters here builds the static tables when the first instance
            // is created, so a class name that Class.forName cannot load makes construction fail
            // through the handlers below.
            getClassAttributeInfo();
    	    getClassElementInfo();

        }
        catch (LtException  ltexc)
        {
            // Both handlers print the trace and rethrow as InternalError, so construction fails
            // instead of returning a partly initialised header.
            ltexc.printStackTrace(); 
            throw new InternalError();
        }
        catch (Exception  exc)
        {
            exc.printStackTrace(); 
            throw new InternalError();
        }

    }


    /**
     * Builds the copy in three steps: super.clone copies the field references, init replaces them
     * with fresh defaults, and each slot is then set to a clone of this object's child, or to null
     * when this object's child is null. For example, a header whose Transporte was never set gives
     * a clone with a null Transporte, while its IdDoc slot holds an IdDocB produced by this
     * header's IdDoc.clone().
     */
    public Object clone() throws CloneNotSupportedException
    { 
        try 
        {            	
            // Shallow clone the base object
            EncabezadoB newObject = (EncabezadoB) super.clone();                                  
            
            // Initialize the new class instance 
            newObject.init();         

    	    // Clone private instance data
    	    newObject._idDoc = null;

    	    // The test reads the source's field, not the copy's, because after init the copy only
    	    // holds defaults.
    	    if (_idDoc != null)
    	    {          	    
    	        newObject._idDoc = (IdDocB) _idDoc.clone();
    	    }
    	 
    	    // Clone private instance data
    	    newObject._emisor = null;

    	    if (_emisor != null)
    	    {          	    
    	        newObject._emisor = (EmisorB) _emisor.clone();
    	    }
    	 
    	    // Clone private instance data
    	    newObject._receptor = null;

    	    if (_receptor != null)
    	    {          	    
    	        newObject._receptor = (ReceptorB) _receptor.clone();
    	    }
    	 
    	    // Clone private instance data
    	    newObject._transporte = null;

    	    if (_transporte != null)
    	    {          	    
    	        newObject._transporte = (TransporteA) _transporte.clone();
    	    }
    	 
    	    // Clone private instance data
    	    newObject._totales = null;

    	    if (_totales != null)
    	    {          	    
    	        newObject._totales = (TotalesB) _totales.clone();
    	    }
    	 
    	    // Clone private instance data
    	    newObject._otraMoneda = null;

    	    if (_otraMoneda != null)
    	    {          	    
    	        newObject._otraMoneda = (OtraMonedaA) _otraMoneda.clone();
    	    }
    	 

            // Return the cloned object
            return newObject;
        }
        catch (CloneNotSupportedException e) 
        { 

            // This should never occur
            e.printStackTrace(); 
            // A failing base clone becomes an InternalError, so callers never receive
            // CloneNotSupportedException from here despite the throws clause.
            throw new InternalError();
        }
    }            
    
    // Get Target Namespace for Schema 
    public String getTargetNamespace()
    {
        // Same URI as getNamespace and as every entry in the element table below.
        return "http://www.sii.cl/SiiDte";
    } 
    
    // ///////////////////////////////////////////////////////////////////////////////// 
    //  Insert User Documentation for the 'IdDoc' property.
    //  Associated Schema Node Docuementation:  
    // 					
    // Datos del Encabezado del identificacion del DTE					
    // 				
    // ///////////////////////////////////////////////////////////////////////////////// 
    public IdDocB getIdDoc()
    {
        return _idDoc;
    }
    
    /**
     * The value is passed to throw_IfPropertyIsNull and, when non-null, its element is renamed to
     * IdDoc, so its name matches this slot whatever name it was built with.
     */
    public void setIdDoc(IdDocB value) throws LtException
    {
        throw_IfPropertyIsNull(value, "IdDoc");
        
        if (value != null)
            setElementName(value.getBase(), "IdDoc");
            
        _idDoc = value;
    }
    
    
    public EmisorB getEmisor()
    {
        return _emisor;
    }
    
    /**
     * Same pattern as setIdDoc, renaming the value to Emisor; setReceptor and setTotales repeat it
     * for their slots.
     */
    public void setEmisor(EmisorB value) throws LtException
    {
        throw_IfPropertyIsNull(value, "Emisor");
        
        if (value != null)
            setElementName(value.getBase(), "Emisor");
            
        _emisor = value;
    }
    
    
    // ///////////////////////////////////////////////////////////////////////////////// 
    //  Insert User Documentation for the 'Receptor' property.
    //  Associated Schema Node Docuementation:  
    // 					
    // Datos del receptor del DTE.					
    // 				
    // ///////////////////////////////////////////////////////////////////////////////// 
    public ReceptorB getReceptor()
    {
        return _receptor;
    }
    
    public void setReceptor(ReceptorB value) throws LtException
    {
        throw_IfPropertyIsNull(value, "Receptor");
        
        if (value != null)
            setElementName(value.getBase(), "Receptor");
            
        _receptor = value;
    }
    
    
    // ///////////////////////////////////////////////////////////////////////////////// 
    //  Insert User Documentation for the 'Transporte' property.
    //  Associated Schema Node Docuementation:  
    // 					
    // Datos del Transporte de las mercaderias.					
    // 				
    // ///////////////////////////////////////////////////////////////////////////////// 
    public TransporteA getTransporte()
    {
        return _transporte;
    }
    
    /**
     * Accepts null to clear the slot without any check; a non-null value is renamed to Transporte
     * and stored.
     */
    public void setTransporte(TransporteA value) throws LtException
    {
        if (value == null)
        {
            _transporte = null;
        }
        else
        {
            setElementName(value.getBase(), "Transporte");
            
            _transporte = value;
        }
    }
    
    
    // ///////////////////////////////////////////////////////////////////////////////// 
    //  Insert User Documentation for the 'Totales' property.
    //  Associated Schema Node Docuementation:  
    // 					
    // Subtotales Informativos, Descuentos y Recargos Globales.					
    // 				
    // ///////////////////////////////////////////////////////////////////////////////// 
    public TotalesB getTotales()
    {
        return _totales;
    }
    
    public void setTotales(TotalesB value) throws LtException
    {
        throw_IfPropertyIsNull(value, "Totales");
        
        if (value != null)
            setElementName(value.getBase(), "Totales");
            
        _totales = value;
    }
    
    
    // ///////////////////////////////////////////////////////////////////////////////// 
    //  Insert User Documentation for the 'OtraMoneda' property.
    //  Associated Schema Node Docuementation:  
    // 					
    // Otra Moneda , informacion apicable a una moneda distinta a la registrada en la tabla de Operaciones					
    // 				
    // ///////////////////////////////////////////////////////////////////////////////// 
    public OtraMonedaA getOtraMoneda()
    {
        return _otraMoneda;
    }
    
    /**
     * Same pattern as setTransporte, renaming a non-null value to OtraMoneda.
     */
    public void setOtraMoneda(OtraMonedaA value) throws LtException
    {
        if (value == null)
        {
            _otraMoneda = null;
        }
        else
        {
            setElementName(value.getBase(), "OtraMoneda");
            
            _otraMoneda = value;
        }
    }
    
    
    // ///// 
    //  Data members for all the propeties in the 'Encabezado' class 
    // ///// 
    protected IdDocB _idDoc;
    protected EmisorB _emisor;
    protected ReceptorB _receptor;
    protected TransporteA _transporte;
    protected TotalesB _totales;
    protected OtraMonedaA _otraMoneda;
    
    // Get Namespace for Schema 

    public String getNamespace()  {
    		return "http://www.sii.cl/SiiDte";
    } 
    /**
     * Returns this object itself; the setters call getBase on a child to reach the object whose
     * element name they change.
     */
    public XmlObjectBase getBase()
    {
        return this;        
    }
    
    /**
     * Does nothing with any event the library sends to this object.
     */
    protected void onEvent(XmlObjectBase msgSource, int msgType, Object data) throws LtInvalidStateException
    {
    }
    
    
    /**
     * These three tables are shared by all instances; each getter builds its table on first use
     * and returns the same one afterwards.
     */
    private static com.daltenex.ltxmllib12.ParentElementInfo _parentElementInfo = null;
    private static com.daltenex.ltxmllib12.ElementInfo[] _elementInfo = null;
    private static com.daltenex.ltxmllib12.AttributeInfo[] _attributeInfo = null;

    protected com.daltenex.ltxmllib12.ParentElementInfo getClassInfo() throws Exception
    {
        if (_parentElementInfo == null)
        {
            // Describes Encabezado as an element holding a sequence group in the SiiDte namespace;
            // the other arguments are library settings.
            _parentElementInfo = new com.daltenex.ltxmllib12.ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "Encabezado", "http://www.sii.cl/SiiDte", true, false, null, null, ConversionType.type_None, null, false);
        }
        
        return _parentElementInfo;
    }
        
    protected com.daltenex.ltxmllib12.ElementInfo[] getClassElementInfo() throws Exception
    {
        if (_elementInfo == null)
        {
       
            // Entry order sets the child order IdDoc, Emisor, Receptor, Transporte, Totales,
            // OtraMoneda. ElementInfoSeqClsMnd is used for the four slots whose setters call
            // throw_IfPropertyIsNull, and ElementInfoSeqClsOpt for the two whose setters accept
            // null. Accessors are found from class and method name strings and child types through
            // Class.forName, so renaming a method or class requires updating these strings.
            _elementInfo = new com.daltenex.ltxmllib12.ElementInfo[] {
               
                new ElementInfoSeqClsMnd("IdDoc", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.EncabezadoB", "getIdDoc"), findSetterMethod("TelraNia.SiiDte.EncabezadoB", "setIdDoc", "TelraNia.SiiDte.IdDocB"), XmlElementType.Element, java.lang.Class.forName("TelraNia.SiiDte.IdDocB"), true),
							
        				
                new ElementInfoSeqClsMnd("Emisor", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.EncabezadoB", "getEmisor"), findSetterMethod("TelraNia.SiiDte.EncabezadoB", "setEmisor", "TelraNia.SiiDte.EmisorB"), XmlElementType.Element, java.lang.Class.forName("TelraNia.SiiDte.EmisorB"), true),
							
        				
                new ElementInfoSeqClsMnd("Receptor", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.EncabezadoB", "getReceptor"), findSetterMethod("TelraNia.SiiDte.EncabezadoB", "setReceptor", "TelraNia.SiiDte.ReceptorB"), XmlElementType.Element, java.lang.Class.forName("TelraNia.SiiDte.ReceptorB"), true),
							
        				
                new ElementInfoSeqClsOpt("Transporte", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.EncabezadoB", "getTransporte"), findSetterMethod("TelraNia.SiiDte.EncabezadoB", "setTransporte", "TelraNia.SiiDte.TransporteA"), XmlElementType.Element, java.lang.Class.forName("TelraNia.SiiDte.TransporteA")),
							
        				
                new ElementInfoSeqClsMnd("Totales", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.EncabezadoB", "getTotales"), findSetterMethod("TelraNia.SiiDte.EncabezadoB", "setTotales", "TelraNia.SiiDte.TotalesB"), XmlElementType.Element, java.lang.Class.forName("TelraNia.SiiDte.TotalesB"), true),
							
        				
                new ElementInfoSeqClsOpt("OtraMoneda", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.EncabezadoB", "getOtraMoneda"), findSetterMethod("TelraNia.SiiDte.EncabezadoB", "setOtraMoneda", "TelraNia.SiiDte.OtraMonedaA"), XmlElementType.Element, java.lang.Class.forName("TelraNia.SiiDte.OtraMonedaA"))
							
    
            };
        
            
        }
        
        return _elementInfo;
    }      

    protected AttributeInfo[] getClassAttributeInfo() throws Exception  
    {         
        if (_attributeInfo == null)
        {
            // Encabezado has no attributes, so the table is an empty array; being non-null, it is
            // not rebuilt on later calls.
            _attributeInfo = new com.daltenex.ltxmllib12.AttributeInfo[]{
               
            };
        }
    
        return _attributeInfo;

    }   
}
