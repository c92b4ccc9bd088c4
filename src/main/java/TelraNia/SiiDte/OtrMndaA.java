package TelraNia.SiiDte;

/**
 * Class OtrMnda 
 */
public class OtrMndaA extends com.daltenex.ltxmllib12.XmlGeneratedClass
{

    // Constructers
    public OtrMndaA()
    {

        this.setElementName("OtrMnda");
        init();

    }

    public OtrMndaA(java.lang.String elementName)
    {

        this.setElementName(elementName);
        // Each constructor runs init(), so every instance starts with the mandatory decimals at
        // zero, Moneda empty and every optional element marked absent.
        init();
    }

    // init method so that it can easily be called from the constructors
    protected void init()
    {
        try
        {
            TelraNia.EnvioDTE_v10Lib.Registration.iRegistrationIndicator = 0;
            // --- initialize mandatory content
            _prcOtrMon = new java.math.BigDecimal(0);
            _moneda = "";

            // --- initialize optional content
            _fctConv = new java.math.BigDecimal(0);
            _isValidFctConv = false;
            _dctoOtrMnda = new java.math.BigDecimal(0);
            _isValidDctoOtrMnda = false;
            _recargoOtrMnda = new java.math.BigDecimal(0);
            _isValidRecargoOtrMnda = false;
            // MontoItemOtrMnda is mandatory even though it sits after the optional items; it gets
            // a zero start value and has no valid flag.
            _montoItemOtrMnda = new java.math.BigDecimal(0);

         // generate structure information
            getClassAttributeInfo();
            // init() calls this, so the static element table is built before any setter indexes
            // _elementInfo; a setter on a new instance never sees a null table.
            getClassElementInfo();
            

        }
        catch (com.daltenex.ltxmllib12.exceptions.LtException ltEx)
        {
            ltEx.printStackTrace();
            // Any failure while building the metadata is turned into an InternalError, because the
            // object cannot work without the element table.
            throw new java.lang.InternalError();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw new java.lang.InternalError();
        }

    }


    // Clone method
    public java.lang.Object clone() throws CloneNotSupportedException
    {
        OtrMndaA newObject = null;

        try
        {
            newObject = (OtrMndaA)super.clone();
            // init() runs again on the copy, resetting every field to its default; the lines below
            // then copy the source values over those defaults.
            newObject.init();

            // ---  deep copy/clone any mandatory primitive items:
            newObject._prcOtrMon = new java.math.BigDecimal(_prcOtrMon.toString());
            newObject._moneda = _moneda;

            // ---  deep copy/clone any optional items:
            // Deep copy/clone the value if the valid flag is indicating it
            if( _isValidFctConv )
            {
                // A new BigDecimal is built from the string form, so the copy does not share the
                // instance with the source; the string round trip keeps the scale, so 1.50 stays
                // 1.50.
                newObject._fctConv = new java.math.BigDecimal(_fctConv.toString());
            }
            // --- Copy the valid flag for the item
            newObject._isValidFctConv = _isValidFctConv;
            // Deep copy/clone the value if the valid flag is indicating it
            if( _isValidDctoOtrMnda )
            {
                newObject._dctoOtrMnda = new java.math.BigDecimal(_dctoOtrMnda.toString());
            }
            // --- Copy the valid flag for the item
            newObject._isValidDctoOtrMnda = _isValidDctoOtrMnda;
            // Deep copy/clone the value if the valid flag is indicating it
            if( _isValidRecargoOtrMnda )
            {
                newObject._recargoOtrMnda = new java.math.BigDecimal(_recargoOtrMnda.toString());
            }
            // --- Copy the valid flag for the item
            newObject._isValidRecargoOtrMnda = _isValidRecargoOtrMnda;


            // ---  deep copy/clone any mandatory primitive items:
            newObject._montoItemOtrMnda = new java.math.BigDecimal(_montoItemOtrMnda.toString());

        }
        catch (java.lang.CloneNotSupportedException ex)
        {
            ex.printStackTrace();
            // CloneNotSupportedException is not expected because the base class is cloneable; it
            // is turned into an error, not returned to the caller.
            throw new java.lang.InternalError();
        }

        return newObject;

    }

    public java.lang.String getTargetNamespace()
    {
        return "http://www.sii.cl/SiiDte";

    }
    // XmlMemberElement Info
    // Data Member _prcOtrMon
    protected java.math.BigDecimal _prcOtrMon;
    /**
    * Method getPrcOtrMon 
    *    <BR>Gets the value from the Xml data of the mandatory element <PrcOtrMon>
    */
    public java.math.BigDecimal getPrcOtrMon()
       throws com.daltenex.ltxmllib12.exceptions.LtException
    {

        return _prcOtrMon;

    }
    /**
    * Method setPrcOtrMon 
    *    <BR>Sets the value in the Xml mandatory element data <PrcOtrMon>
    * @param value is a checked BigDecimal
    */

    public void setPrcOtrMon(java.math.BigDecimal value)
       throws com.daltenex.ltxmllib12.exceptions.LtException
    {

        // ---  check the value is valid - may trigger exception
        _elementInfo[0].checkRestriction(value);


        // ---  assign the value
        _prcOtrMon = value;
    }
    // Data Member _moneda
    protected java.lang.String _moneda;
    /**
    * Method getMoneda 
    *    <BR>Gets the value from the Xml data of the mandatory element <Moneda>
    */
    public java.lang.String getMoneda()
       throws com.daltenex.ltxmllib12.exceptions.LtException
    {

        return _moneda;

    }
    /**
    * Method setMoneda 
    *    <BR>Sets the value in the Xml mandatory element data <Moneda>
    * @param value is a checked String
    */
    public void setMoneda(java.lang.String value)
       throws com.daltenex.ltxmllib12.exceptions.LtException
    {

        // ---  see if preserve rule - need to clean the value
        value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve(value);
        // ---  check the value is valid - may trigger exception
        _elementInfo[1].checkRestriction(value);


        // ---  assign the value
        _moneda = value;
    }

    protected boolean _isValidFctConv = false;
    /**
    * method isValidFctConv
    *     returns true if optional element FctConv is valid (does exist)
    */
    public boolean isValidFctConv()
    {
     return _isValidFctConv;
    }
    /**
    * method setValidFctConv
    *     Sets the valid flag for the optional element FctConv,
    *     resetting its value to 0 when the flag changes
    */
    public void setValidFctConv(boolean value)
            throws com.daltenex.ltxmllib12.exceptions.LtException
    {
      // A flag set to its current value does nothing, so a value that is already stored is not
      // lost.
      if(value != _isValidFctConv)
      {
        // Zero is outside the allowed range (minimum 0.0001), so the value is reset directly
        // rather than through setFctConv; the flag then takes the requested value.
        _fctConv = new java.math.BigDecimal(0);
        _isValidFctConv = value;
      }
    }
    // Data Member _fctConv
    protected java.math.BigDecimal _fctConv;
    /**
    * Method getFctConv 
    *    <BR>Gets the value from the Xml data of the optional element <FctConv>
    */
    public java.math.BigDecimal getFctConv()
           throws com.daltenex.ltxmllib12.exceptions.LtException
    {
        // An absent optional element cannot be read; callers must test isValidFctConv() or set a
        // value first.
        if( !_isValidFctConv )
        {
          throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property FctConv is not valid. Set FctConvValid = true");
        }

        return _fctConv;

    }
    /**
    * Method setFctConv 
    *    <BR>Sets the value in the Xml optional element data <FctConv>
    * @param value is a checked BigDecimal
    */

    public void setFctConv(java.math.BigDecimal value)
       throws com.daltenex.ltxmllib12.exceptions.LtException
    {

        // ---  check the value is valid - may trigger exception
        _elementInfo[2].checkRestriction(value);

        // Setting any value marks the element present, so it is written to the XML output.
        _isValidFctConv = true;
        // ---  assign the value
        _fctConv= value;
    }

    protected boolean _isValidDctoOtrMnda = false;
    /**
    * method isValidDctoOtrMnda
    *     returns true if optional element DctoOtrMnda is valid (does exist)
    */
    public boolean isValidDctoOtrMnda()
    {
     return _isValidDctoOtrMnda;
    }
    /**
    * method setValidDctoOtrMnda
    *     Sets the valid flag for the optional element DctoOtrMnda,
    *     resetting its value to 0 when the flag changes
    */
    public void setValidDctoOtrMnda(boolean value)
            throws com.daltenex.ltxmllib12.exceptions.LtException
    {
      if(value != _isValidDctoOtrMnda)
      {
        // Same as setValidFctConv: the value is reset directly, and then the flag is set to the
        // requested value.
        _dctoOtrMnda = new java.math.BigDecimal(0);
        _isValidDctoOtrMnda = value;
      }
    }
    // Data Member _dctoOtrMnda
    protected java.math.BigDecimal _dctoOtrMnda;
    /**
    * Method getDctoOtrMnda 
    *    <BR>Gets the value from the Xml data of the optional element <DctoOtrMnda>
    */
    public java.math.BigDecimal getDctoOtrMnda()
           throws com.daltenex.ltxmllib12.exceptions.LtException
    {
        if( !_isValidDctoOtrMnda )
        {
          throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property DctoOtrMnda is not valid. Set DctoOtrMndaValid = true");
        }

        return _dctoOtrMnda;

    }
    /**
    * Method setDctoOtrMnda 
    *    <BR>Sets the value in the Xml optional element data <DctoOtrMnda>
    * @param value is a checked BigDecimal
    */

    public void setDctoOtrMnda(java.math.BigDecimal value)
       throws com.daltenex.ltxmllib12.exceptions.LtException
    {

        // ---  check the value is valid - may trigger exception
        _elementInfo[3].checkRestriction(value);

        _isValidDctoOtrMnda = true;
        // ---  assign the value
        _dctoOtrMnda= value;
    }

    protected boolean _isValidRecargoOtrMnda = false;
    /**
    * method isValidRecargoOtrMnda
    *     returns true if optional element RecargoOtrMnda is valid (does exist)
    */
    public boolean isValidRecargoOtrMnda()
    {
     return _isValidRecargoOtrMnda;
    }
    /**
    * method setValidRecargoOtrMnda
    *     Sets the valid flag for the optional element RecargoOtrMnda,
    *     resetting its value to 0 when the flag changes
    */
    public void setValidRecargoOtrMnda(boolean value)
            throws com.daltenex.ltxmllib12.exceptions.LtException
    {
      if(value != _isValidRecargoOtrMnda)
      {
        // Same as setValidFctConv: the value is reset directly, and then the flag is set to the
        // requested value.
        _recargoOtrMnda = new java.math.BigDecimal(0);
        _isValidRecargoOtrMnda = value;
      }
    }
    // Data Member _recargoOtrMnda
    protected java.math.BigDecimal _recargoOtrMnda;
    /**
    * Method getRecargoOtrMnda 
    *    <BR>Gets the value from the Xml data of the optional element <RecargoOtrMnda>
    */
    public java.math.BigDecimal getRecargoOtrMnda()
           throws com.daltenex.ltxmllib12.exceptions.LtException
    {
        if( !_isValidRecargoOtrMnda )
        {
          throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property RecargoOtrMnda is not valid. Set RecargoOtrMndaValid = true");
        }

        return _recargoOtrMnda;

    }
    /**
    * Method setRecargoOtrMnda 
    *    <BR>Sets the value in the Xml optional element data <RecargoOtrMnda>
    * @param value is a checked BigDecimal
    */

    public void setRecargoOtrMnda(java.math.BigDecimal value)
       throws com.daltenex.ltxmllib12.exceptions.LtException
    {

        // ---  check the value is valid - may trigger exception
        _elementInfo[4].checkRestriction(value);

        _isValidRecargoOtrMnda = true;
        // ---  assign the value
        _recargoOtrMnda= value;
    }

    // Data Member _montoItemOtrMnda
    protected java.math.BigDecimal _montoItemOtrMnda;
    /**
    * Method getMontoItemOtrMnda 
    *    <BR>Gets the value from the Xml data of the mandatory element <MontoItemOtrMnda>
    */
    public java.math.BigDecimal getMontoItemOtrMnda()
       throws com.daltenex.ltxmllib12.exceptions.LtException
    {

        return _montoItemOtrMnda;

    }
    /**
    * Method setMontoItemOtrMnda 
    *    <BR>Sets the value in the Xml mandatory element data <MontoItemOtrMnda>
    * @param value is a checked BigDecimal
    */

    public void setMontoItemOtrMnda(java.math.BigDecimal value)
       throws com.daltenex.ltxmllib12.exceptions.LtException
    {

        // ---  check the value is valid - may trigger exception
        _elementInfo[5].checkRestriction(value);


        // ---  assign the value
        _montoItemOtrMnda = value;
    }

    // Methods
    /**
    *  Namespace for the class
    */
    public java.lang.String getNamespace()
    {
        return "http://www.sii.cl/SiiDte";
    }

    /**
    *  Method that is used internally by Liquid XML.
    *   It allow meta information to be passed to and from this class
    */
    public com.daltenex.ltxmllib12.XmlObjectBase getBase()
    {
        return this;
    }

    /**
    *  Method that is used internally by Liquid XML to pass data messages 
    *   between different part of the class structure.
    *   It needs to be overriden if it is used 
    */
    protected void onEvent(com.daltenex.ltxmllib12.XmlObjectBase msgSource, int msgType, Object data)
        throws com.daltenex.ltxmllib12.exceptions.LtInvalidStateException
    {
    }



    // The member class meta information
    private static com.daltenex.ltxmllib12.ParentElementInfo _parentElementInfo = null;
    /**
     * The static tables are shared by all instances and built lazily on first use; the null check
     * has no lock, so two threads building at the same time may both assign equal tables.
     */
    private static com.daltenex.ltxmllib12.ElementInfo[] _elementInfo = null;
    private static com.daltenex.ltxmllib12.AttributeInfo[] _attributeInfo = null;

    // Class type information (derived from base class)
    protected com.daltenex.ltxmllib12.ParentElementInfo getClassInfo()
    throws java.lang.Exception
    {
        if( _parentElementInfo == null )
        {
        // Declares OtrMnda as an xs:sequence in the SiiDte namespace, so the children must be
        // serialized in the order of the element table below.
        _parentElementInfo = new com.daltenex.ltxmllib12.ParentElementInfo(
            com.daltenex.ltxmllib12.XmlElementGroupType.Sequence, 
            com.daltenex.ltxmllib12.XmlElementType.Element, 
            "OtrMnda", 
            "http://www.sii.cl/SiiDte", 
            true, 
            false, 
            null,
            null,
            com.daltenex.ltxmllib12.ConversionType.type_None,
            null,
            false);
        }
        return _parentElementInfo;        
    }

    // Class elements Information (derived from base class)
	protected com.daltenex.ltxmllib12.ElementInfo[] getClassElementInfo()
	throws java.lang.Exception
    {
        if( _elementInfo == null )
        {
        // The array order is the element order in the sequence, and the setters reach these
        // entries by index (0 to 5). Inserting or reordering an entry means updating every
        // _elementInfo[n] reference.
        _elementInfo = new com.daltenex.ltxmllib12.ElementInfo[] {
            new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd(
                "PrcOtrMon",
                "http://www.sii.cl/SiiDte",
                com.daltenex.ltxmllib12.XmlGeneratedClass.findGetterMethod("TelraNia.SiiDte.OtrMndaA", "getPrcOtrMon"),
                com.daltenex.ltxmllib12.XmlGeneratedClass.findSetterMethod("TelraNia.SiiDte.OtrMndaA", "setPrcOtrMon", "java.math.BigDecimal"),
                null,
                null,
                com.daltenex.ltxmllib12.ConversionType.type_Decimal,
                null,
                com.daltenex.ltxmllib12.WhitespaceRule.Collapse,
                new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "0.0001", "99999999999999.9999", "", "", "-1")),
            new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd(
                "Moneda",
                "http://www.sii.cl/SiiDte",
                com.daltenex.ltxmllib12.XmlGeneratedClass.findGetterMethod("TelraNia.SiiDte.OtrMndaA", "getMoneda"),
                com.daltenex.ltxmllib12.XmlGeneratedClass.findSetterMethod("TelraNia.SiiDte.OtrMndaA", "setMoneda", "java.lang.String"),
                null,
                null,
                com.daltenex.ltxmllib12.ConversionType.type_String,
                null,
                com.daltenex.ltxmllib12.WhitespaceRule.Preserve,
                new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "3", "", "", "", "", "-1")),
            new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt(
                "FctConv",
                "http://www.sii.cl/SiiDte",
                com.daltenex.ltxmllib12.XmlGeneratedClass.findGetterMethod("TelraNia.SiiDte.OtrMndaA", "getFctConv"),
                com.daltenex.ltxmllib12.XmlGeneratedClass.findSetterMethod("TelraNia.SiiDte.OtrMndaA", "setFctConv", "java.math.BigDecimal"),
                com.daltenex.ltxmllib12.XmlGeneratedClass.findGetterMethod("TelraNia.SiiDte.OtrMndaA", "isValidFctConv"),
                null,
                null,
                com.daltenex.ltxmllib12.ConversionType.type_Decimal,
                null,
                com.daltenex.ltxmllib12.WhitespaceRule.Collapse,
                new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "0.0001", "999999.9999", "", "", "-1")),
            new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt(
                "DctoOtrMnda",
                "http://www.sii.cl/SiiDte",
                com.daltenex.ltxmllib12.XmlGeneratedClass.findGetterMethod("TelraNia.SiiDte.OtrMndaA", "getDctoOtrMnda"),
                com.daltenex.ltxmllib12.XmlGeneratedClass.findSetterMethod("TelraNia.SiiDte.OtrMndaA", "setDctoOtrMnda", "java.math.BigDecimal"),
                com.daltenex.ltxmllib12.XmlGeneratedClass.findGetterMethod("TelraNia.SiiDte.OtrMndaA", "isValidDctoOtrMnda"),
                null,
                null,
                com.daltenex.ltxmllib12.ConversionType.type_Decimal,
                null,
                com.daltenex.ltxmllib12.WhitespaceRule.Collapse,
                new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "0.0001", "99999999999999.9999", "", "", "-1")),
            new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt(
                "RecargoOtrMnda",
                "http://www.sii.cl/SiiDte",
                com.daltenex.ltxmllib12.XmlGeneratedClass.findGetterMethod("TelraNia.SiiDte.OtrMndaA", "getRecargoOtrMnda"),
                com.daltenex.ltxmllib12.XmlGeneratedClass.findSetterMethod("TelraNia.SiiDte.OtrMndaA", "setRecargoOtrMnda", "java.math.BigDecimal"),
                com.daltenex.ltxmllib12.XmlGeneratedClass.findGetterMethod("TelraNia.SiiDte.OtrMndaA", "isValidRecargoOtrMnda"),
                null,
                null,
                com.daltenex.ltxmllib12.ConversionType.type_Decimal,
                null,
                com.daltenex.ltxmllib12.WhitespaceRule.Collapse,
                new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "0.0001", "99999999999999.9999", "", "", "-1")),
            new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd(
                "MontoItemOtrMnda",
                "http://www.sii.cl/SiiDte",
                com.daltenex.ltxmllib12.XmlGeneratedClass.findGetterMethod("TelraNia.SiiDte.OtrMndaA", "getMontoItemOtrMnda"),
                com.daltenex.ltxmllib12.XmlGeneratedClass.findSetterMethod("TelraNia.SiiDte.OtrMndaA", "setMontoItemOtrMnda", "java.math.BigDecimal"),
                null,
                null,
                com.daltenex.ltxmllib12.ConversionType.type_Decimal,
                null,
                com.daltenex.ltxmllib12.WhitespaceRule.Collapse,
                new com.daltenex.ltxmllib12.PrimitiveRestrictions("", "-1", "-1", "0.0001", "99999999999999.9999", "", "", "-1"))
        };
        }

        return _elementInfo;        
    }

    // Class attributes Information (derived from base class)
	protected com.daltenex.ltxmllib12.AttributeInfo[] getClassAttributeInfo()
	throws java.lang.Exception
    {
        if( _attributeInfo == null )
        {
        // OtrMnda has no attributes, so this table is empty but not null, and the lazy check
        // builds it only once.
        _attributeInfo = new com.daltenex.ltxmllib12.AttributeInfo[] {
        };
        }

        return _attributeInfo;        
    }



}
