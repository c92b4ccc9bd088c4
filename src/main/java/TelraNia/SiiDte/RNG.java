/*
 * Holds an RNG element with two integer children, D and H, for XML reading and writing. init sets
 * both to zero and builds the class-wide metadata. setD and setH check a value against slots 0 and
 * 1 of that metadata before storing it. Neither value has a validity flag, so each getter returns
 * what is stored. clone resets through init and then copies each number through its decimal
 * string.
 */
package TelraNia.SiiDte;

import TelraNia.EnvioDTE_v10Lib.Registration;

import java.math.BigInteger;

/** This object contains the methods to read and write the XML for element: RNG */
public class RNG extends com.daltenex.ltxmllib12.XmlGeneratedClass
{

    /**
     * init must follow setElementName so the metadata exists before setD or setH index into it.
     */
    public RNG()
    {
        setElementName("RNG");
        init();
    }

    /**
     * Changes only this instance's name; getClassInfo keeps RNG.
     */
    public RNG(String nameToUseForElement)
    {
        setElementName(nameToUseForElement);
        init();
    }

    protected void init()
    {
        try
        {
            // Writes 0 to the static Registration.iRegistrationIndicator on every init, clone's
            // included. The zero defaults are assigned directly, not through setD or setH, so they
            // skip checkRestriction.
            Registration.iRegistrationIndicator = 0;
            
            // simple types
            _d = BigInteger.ZERO;
            _h = BigInteger.ZERO;
            
            // Fills the static arrays on first use; a failure becomes InternalError below.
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
            // init replaces the shared references with zero before the values are copied.
            RNG newObject = (RNG) super.clone();

            // reset all members before copying the values over
            newObject.init();

            // COPY DATA ATTRIBUTES
            newObject._d = new BigInteger(_d.toString());
            // Each number is rebuilt from its string: D set to 42 gives the copy new
            // BigInteger("42"), equal in value but a distinct object.
            newObject._h = new BigInteger(_h.toString());          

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
    public BigInteger getD() throws com.daltenex.ltxmllib12.exceptions.LtException
    {
        // Declared to throw, yet only returns the field.
        return _d;
    }

    public void setD(BigInteger vl) throws com.daltenex.ltxmllib12.exceptions.LtException
    {
        // The assignment follows the check, so a rejected value leaves _d unchanged.
        _elementInfo[0].checkRestriction(vl);
        _d = vl;
    }

    //*******************************************************************
    public BigInteger getH() throws com.daltenex.ltxmllib12.exceptions.LtException
    {
        return _h;
    }

    public void setH(BigInteger vl) throws com.daltenex.ltxmllib12.exceptions.LtException
    {
        // Slot 1 must stay the H entry for this check to apply to H.
        _elementInfo[1].checkRestriction(vl);
        _h = vl;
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

    protected BigInteger _d;
    
    /**
     * No flag: a fresh object holds zero here until setH is called.
     */
    protected BigInteger _h;
    


    //************************************************************
    // functions, variables and methods for XML mapping

    private static com.daltenex.ltxmllib12.ParentElementInfo _parentElementInfo = null;
    /**
     * Shared by all instances and built lazily.
     */
    private static com.daltenex.ltxmllib12.ElementInfo[] _elementInfo = null;
    private static com.daltenex.ltxmllib12.AttributeInfo[] _attributeInfo = null;
    
    @Override
	protected com.daltenex.ltxmllib12.ParentElementInfo getClassInfo() throws Exception
    {
        // Built once, with the name fixed to RNG in the schema namespace.
        if (_parentElementInfo == null)
        {
            _parentElementInfo = new com.daltenex.ltxmllib12.ParentElementInfo(
                com.daltenex.ltxmllib12.XmlElementGroupType.Sequence,
                com.daltenex.ltxmllib12.XmlElementType.Element,
                "RNG", "http://www.sii.cl/SiiDte",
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
            // Slot order D then H fixes the indexes that setD and setH use.
            com.daltenex.ltxmllib12.ElementInfo[] elementInfo = new com.daltenex.ltxmllib12.ElementInfo[2];

            // Both entries convert as integers and take the same restriction arguments, so D and H
            // are checked by the same rules.
            elementInfo[0] = new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd("D", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.RNG", "getD"), findSetterMethod("TelraNia.SiiDte.RNG", "setD", "java.math.BigInteger"), null, null, com.daltenex.ltxmllib12.ConversionType.type_Integer, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "1", "", "", "", "-1"));
            elementInfo[1] = new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd("H", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.RNG", "getH"), findSetterMethod("TelraNia.SiiDte.RNG", "setH", "java.math.BigInteger"), null, null, com.daltenex.ltxmllib12.ConversionType.type_Integer, null, com.daltenex.ltxmllib12.WhitespaceRule.Collapse, new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "1", "", "", "", "-1"));

            _elementInfo = elementInfo;
        }
        
        return _elementInfo;
    }
    
    @Override
	protected com.daltenex.ltxmllib12.AttributeInfo[] getClassAttributeInfo() throws Exception
    {
        if (_attributeInfo == null)
        {
            // Empty: RNG has no attributes.
            _attributeInfo = new com.daltenex.ltxmllib12.AttributeInfo[0];
        }

        return _attributeInfo;
    }

}
