/*
 * Wraps a single DocPersonalizado child element for XML reading and writing. init gives each new
 * object a default child and builds the shared element metadata, which finds the child's getter
 * and setter by name and loads the child class. setDocPersonalizado renames the given object's
 * element and stores it by reference. clone swaps the child for a clone of the original's, so the
 * two objects never hold the same child instance.
 */
package TelraNia.SiiDte;

import TelraNia.EnvioDTE_v10Lib.Registration;

/** This object contains the methods to read and write the XML for element: Personalizados */
public class Personalizados extends com.daltenex.ltxmllib12.XmlGeneratedClass
{

    /**
     * The child that init creates is present before the caller sets anything.
     */
    public Personalizados()
    {
        setElementName("Personalizados");
        init();
    }

    public Personalizados(String nameToUseForElement)
    {
        setElementName(nameToUseForElement);
        init();
    }

    protected void init()
    {
        try
        {
            // Because the child is created here, getDocPersonalizado on a fresh instance returns
            // an object rather than null.
            Registration.iRegistrationIndicator = 0;
            
            // complex types
            _docPersonalizado = new DocPersonalizado("DocPersonalizado");
            
            // A lookup or class-load failure inside these calls surfaces as InternalError through
            // the catch blocks below.
            getClassAttributeInfo();
            getClassElementInfo();
        }
        catch (com.daltenex.ltxmllib12.exceptions.LtException ltp)
        {
            ltp.printStackTrace();
            throw new InternalError(); // should never happen
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw new InternalError(); // should never happen
        }
    }

    //*******************************************************************
    /** Creates an identical copy of this object <br> <br>
     * @return A copy of this object <br>
     */
    @Override
	public Object clone() throws CloneNotSupportedException
    {
        try
        {
            // super.clone would share the child; init swaps in a fresh default, which the lines
            // below replace with a clone of the original's child, or with null when the original
            // has none.
            Personalizados newObject = (Personalizados) super.clone();

            // reset all members before copying the values over
            newObject.init();

            // COPY COMPLEX TYPE ATTRIBUTES
            newObject._docPersonalizado = null;
            if (_docPersonalizado != null)
            {
                // The copy receives a separate child object, made by DocPersonalizado.clone.
                newObject._docPersonalizado = (DocPersonalizado) _docPersonalizado.clone();
            }

            return newObject;
        }
        catch (CloneNotSupportedException e)
        {
            e.printStackTrace();
            throw new InternalError(); // should never happen
        }
    }

    /** 
     * Returns the target namespace for schema. 
     * @return String value
     */
    public String getTargetNamespace()
    {
        return "http://www.sii.cl/SiiDte";  //$NON-NLS-1$
    }

    //*******************************************************************
    public DocPersonalizado getDocPersonalizado() 
    {
        return _docPersonalizado;
    }

    public void setDocPersonalizado(DocPersonalizado vl) throws com.daltenex.ltxmllib12.exceptions.LtException
    {
        // The property name goes to the base class null check before anything is stored.
        throw_IfPropertyIsNull(vl, "DocPersonalizado");
        
        // Renaming the given object's element to DocPersonalizado means it is written under that
        // tag whatever name it was built with. The object is stored itself, not copied, so the
        // caller's later edits show up here.
        if (vl != null)
            setElementName(vl.getBase(), "DocPersonalizado");
        
        _docPersonalizado = vl;
    }




    /** 
     * Returns the namespace of this object. 
     * @return String value
     */
    @Override
	public String getNamespace()
    {
        return "http://www.sii.cl/SiiDte";
    }

    /** 
     * Returns the object which contains the information
     * about this generated object. <br> <br> 
     */
    @Override
	public com.daltenex.ltxmllib12.XmlObjectBase getBase()
    {
        return this;
    }

    //*******************************************************************
    
    protected void onEvent(com.daltenex.ltxmllib12.XmlObjectBase objectCausingEvent, int eventType, Object eventInfo)
        throws com.daltenex.ltxmllib12.exceptions.LtInvalidStateException
    {
    }

    //*******************************************************************
    //***********   ALL PROPERTIES LISTED HERE      *********************

    protected DocPersonalizado _docPersonalizado;
    


    //************************************************************
    // functions, variables and methods for XML mapping

    private static com.daltenex.ltxmllib12.ParentElementInfo _parentElementInfo = null;
    private static com.daltenex.ltxmllib12.ElementInfo[] _elementInfo = null;
    private static com.daltenex.ltxmllib12.AttributeInfo[] _attributeInfo = null;
    
    @Override
	protected com.daltenex.ltxmllib12.ParentElementInfo getClassInfo() throws Exception
    {
        // Built once per class, with the name fixed to Personalizados.
        if (_parentElementInfo == null)
        {
            _parentElementInfo = new com.daltenex.ltxmllib12.ParentElementInfo(
                com.daltenex.ltxmllib12.XmlElementGroupType.Sequence,
                com.daltenex.ltxmllib12.XmlElementType.Element,
                "Personalizados", "http://www.sii.cl/SiiDte",
                true, false, null, null, 
                com.daltenex.ltxmllib12.ConversionType.type_None, null, false);
        }
        
        return _parentElementInfo;
    }

    @Override
	protected com.daltenex.ltxmllib12.ElementInfo[] getClassElementInfo() throws Exception
    {
        if (_elementInfo == null)
        {
            // One slot; the class and method names are strings resolved at runtime.
            com.daltenex.ltxmllib12.ElementInfo[] elementInfo = new com.daltenex.ltxmllib12.ElementInfo[1];

            elementInfo[0] = new com.daltenex.ltxmllib12.data.ElementInfoSeqClsMnd("DocPersonalizado", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.Personalizados", "getDocPersonalizado"), findSetterMethod("TelraNia.SiiDte.Personalizados", "setDocPersonalizado", "TelraNia.SiiDte.DocPersonalizado"), com.daltenex.ltxmllib12.XmlElementType.Element, Class.forName("TelraNia.SiiDte.DocPersonalizado"), false);

            _elementInfo = elementInfo;
        }
        
        return _elementInfo;
    }
    
    @Override
	protected com.daltenex.ltxmllib12.AttributeInfo[] getClassAttributeInfo() throws Exception
    {
        if (_attributeInfo == null)
        {
            // Empty: no attributes on this element.
            _attributeInfo = new com.daltenex.ltxmllib12.AttributeInfo[0];
        }

        return _attributeInfo;
    }

}
