package TelraNia.SiiDte;

import TelraNia.EnvioDTE_v10Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.ParentElementInfo;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlGeneratedClass;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.data.ElementInfoChoiceClsOpt;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

//
// ComplexChoice Type : DTE_Choice
//
public class DTE_Choice extends XmlGeneratedClass
{

  //
  // Properties
  //
	protected Documento _documento;
	protected Liquidacion _liquidacion;
	/**
	 * At most one of these three members is non-null; _validElement names that one, or is empty
	 * when none is set.
	 */
	protected Exportaciones _exportaciones;

  //
  // The selected item in the choice
  //
	protected String _validElement;



	//
	// Constructor
	//
	public DTE_Choice()
	{
		// Default the elementName to DTE_Choice, the class name
		// but this must be Overidden or set with a qualifiedname
		setElementName("DTE_Choice");
		init();
	}


	//
	// Constructor
	//
	public DTE_Choice(String elementName)
	{
		setElementName(elementName);
		init();
	}

	protected void init()
	{
	  try
	  {

	  	// Initailize the registriationIndicator )
			Registration.iRegistrationIndicator = 0;

	    // initialize the class data
			
			_documento = null;
			_liquidacion = null;
			_exportaciones = null;
			// An empty string means no branch of the choice is selected.
			_validElement = "";

      getClassAttributeInfo();
      getClassElementInfo();
    }
    catch (LtException ex)
    {
      ex.printStackTrace();
      throw new InternalError();
    }
		catch (Exception ex)
		{
      ex.printStackTrace();
			throw new InternalError();	
		}
	}

	//
	// ClearChoice
	//
	protected void ClearChoice(String selectedElement)
	{
    try
    {
      if (false)
      {
        throw (LtException) null;
      }
			
			_documento = null;
			_liquidacion = null;
			_exportaciones = null;
			
  		_validElement = selectedElement;
    }
    catch (LtException ex)
    {
      ex.printStackTrace();
      throw new InternalError();
    }
		catch (Exception ex)
		{
      ex.printStackTrace();
			throw new InternalError();	
		}
  }

	//
	// clone
	//
	@Override
	public Object clone() throws CloneNotSupportedException
	{
    try
    {
      if (false)
      {
        throw (LtException) null;
      }
  		DTE_Choice newObject =  (DTE_Choice) super.clone();
  		// init() resets the copy, so the branches and the selection name are copied back
  		// afterwards.
  		newObject.init();
  		

  		// clone the properties objects (note can be null)
			
			newObject._documento = null;
			
			if (_documento != null)
			{
  			newObject._documento =  (Documento) _documento.clone();
  		}
			newObject._liquidacion = null;
			
			if (_liquidacion != null)
			{
  			newObject._liquidacion =  (Liquidacion) _liquidacion.clone();
  		}
			newObject._exportaciones = null;
			
			if (_exportaciones != null)
			{
  			newObject._exportaciones =  (Exportaciones) _exportaciones.clone();
  		}
  		newObject._validElement = _validElement;
  		return newObject;
  		
    }
    catch (CloneNotSupportedException ex)
    {
      ex.printStackTrace();
      throw new InternalError();
    }
    catch (LtException ex)
    {
      ex.printStackTrace();
      throw new InternalError();
    }
	}



	//
	// Gets the target namespace
	//
  @Override
	public String getTargetNamespace()
	{
		return "http://www.sii.cl/SiiDte";
	}

	//
	// Property: Documento
	//
	//Gets the value of the Documento property.
	public Documento getDocumento()
	{
	
		return _documento;
	}

	//Sets the value of the Documento property.
	public void setDocumento(Documento value) throws LtException
	{
		// Passing null clears every branch, not only this one, and leaves the selection empty.
		ClearChoice(value == null ? "" : "Documento");
	
		if (value == null)
		{
			_documento = null;
		}
	
		else
		{
			// Renames the object to Documento so it is written under that element name.
			setElementName(value.getBase(), "Documento");
			_documento = value;
		}
	

	}


	//
	// Property: Liquidacion
	//
	//Gets the value of the Liquidacion property.
	public Liquidacion getLiquidacion()
	{
	
		return _liquidacion;
	}

	//Sets the value of the Liquidacion property.
	public void setLiquidacion(Liquidacion value) throws LtException
	{
		ClearChoice(value == null ? "" : "Liquidacion");
	
		if (value == null)
		{
			_liquidacion = null;
		}
	
		else
		{
			setElementName(value.getBase(), "Liquidacion");
			_liquidacion = value;
		}
	

	}


	//
	// Property: Exportaciones
	//
	//Gets the value of the Exportaciones property.
	public Exportaciones getExportaciones()
	{
	
		return _exportaciones;
	}

	//Sets the value of the Exportaciones property.
	public void setExportaciones(Exportaciones value) throws LtException
	{
		ClearChoice(value == null ? "" : "Exportaciones");
	
		if (value == null)
		{
			_exportaciones = null;
		}
	
		else
		{
			setElementName(value.getBase(), "Exportaciones");
			_exportaciones = value;
		}
	

	}



  //
  // Returns the selected element in the choice
  //
	public String getChoiceSelectedElement()
	{
		return _validElement;
	}

	
	//
	// get the XML name space
	//
	@Override
	public String getNamespace()
	{
		return "http://www.sii.cl/SiiDte";
	}

	//
	// Gets the XmlObjectBase for this class,
	// a base object for the XML-tree functionality
	//
	@Override
	public XmlObjectBase getBase()
	{
		return this;
	}

	//
	// event processing, for internal and external notification
	//
  @Override
	protected void onEvent(XmlObjectBase msgSource, int msgType, Object data) throws LtInvalidStateException
	{
	}


	@Override
	protected ParentElementInfo getClassInfo() throws Exception
    {
        if (_parentElementInfo == null)
        {
		
			// A Choice group of pseudo-element type: only the selected child is written, with no
			// DTE_Choice tag of its own.
			_parentElementInfo = new ParentElementInfo(XmlElementGroupType.Choice, XmlElementType.PseudoElement, "DTE_Choice", "http://www.sii.cl/SiiDte", false, false, null, null, ConversionType.type_None, null, false);
		}
        return _parentElementInfo;
	}

	//
    // Gets the Data that represents the class
    //
    @Override
    protected ElementInfo[] getClassElementInfo() throws Exception
    {
    	if (_elementInfo == null)
    	{
        String sGPREFIX = "TelraNia.SiiDte.DTE_Choice";
    		String sGETPREFIX = "get";
    		String sSETPREFIX = "set";
    		// All three entries are optional choice members; their order is the order of the
    		// choice in the schema.
    		ElementInfo[] elementInfo = new ElementInfo[3];

    		elementInfo[0] = new ElementInfoChoiceClsOpt("Documento", "http://www.sii.cl/SiiDte",
    			findGetterMethod(sGPREFIX, sGETPREFIX + "Documento"),
    			findSetterMethod(sGPREFIX, sSETPREFIX + "Documento", "TelraNia.SiiDte.Documento"),
    			XmlElementType.Element,
    			Class.forName("TelraNia.SiiDte.Documento"));  // non-java code name: Documento
    		elementInfo[1] = new ElementInfoChoiceClsOpt("Liquidacion", "http://www.sii.cl/SiiDte",
    			findGetterMethod(sGPREFIX, sGETPREFIX + "Liquidacion"),
    			findSetterMethod(sGPREFIX, sSETPREFIX + "Liquidacion", "TelraNia.SiiDte.Liquidacion"),
    			XmlElementType.Element,
    			Class.forName("TelraNia.SiiDte.Liquidacion"));  // non-java code name: Liquidacion
    		elementInfo[2] = new ElementInfoChoiceClsOpt("Exportaciones", "http://www.sii.cl/SiiDte",
    			findGetterMethod(sGPREFIX, sGETPREFIX + "Exportaciones"),
    			findSetterMethod(sGPREFIX, sSETPREFIX + "Exportaciones", "TelraNia.SiiDte.Exportaciones"),
    			XmlElementType.Element,
    			Class.forName("TelraNia.SiiDte.Exportaciones"));  // non-java code name: Exportaciones
    		_elementInfo = elementInfo;
    	}
	    return _elementInfo;
	}

  //
  // Gets the attribute meta data for this class
  //
	@Override
  protected AttributeInfo[] getClassAttributeInfo() throws Exception
  {
		if (_attributeInfo == null)
		{
			// This type has no attributes; an empty array keeps callers free of null checks.
			_attributeInfo = new AttributeInfo[0];
		}
		return _attributeInfo;
	}

	private static ParentElementInfo _parentElementInfo = null;
	private static volatile ElementInfo[] _elementInfo = null;
	private static AttributeInfo[] _attributeInfo = null;
	

}
