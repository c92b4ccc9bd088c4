package TelraNia.SiiDte;

import TelraNia.EnvioDTE_v10Lib.Registration;
import TelraNia.ds.Signature;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.AttributeInfoPrimitive;
import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.Conversions;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.ParentElementInfo;
import com.daltenex.ltxmllib12.PrimitiveRestrictions;
import com.daltenex.ltxmllib12.WhitespaceRule;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlGeneratedClass;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.data.ElementInfoSeqClsMnd;
import com.daltenex.ltxmllib12.data.ElementInfoSeqClsOpt;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

import java.math.BigDecimal;

//
// Definition Type : DTEDefType
//
public class DTEDefType extends XmlGeneratedClass
{

  //
  // Properties
  //
	protected BigDecimal _version;
	/**
	 * Never left null by init(); setDTE_Choice rejects null, and the element table marks this
	 * member mandatory.
	 */
	protected DTE_Choice _dTE_Choice;
	protected PersonalizadosA _personalizados;
	protected Signature _signature;


	//
	// Constructor
	//
	public DTEDefType()
	{
		// Default the elementName to DTEDefType, the class name
		// but this must be Overidden or set with a qualifiedname
		setElementName("DTEDefType");
		init();
	}


	//
	// Constructor
	//
	public DTEDefType(String elementName)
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
			
			_version = null;
			_dTE_Choice = null;
			_personalizados = null;
			_signature = null;


      // The version attribute is fixed at 1.0; setVersion only accepts a value that converts to
      // the same string as this one.
      _version = Conversions.convertDecimalFromString("1.0", WhitespaceRule.Collapse);
      _dTE_Choice = new DTE_Choice("DTE_Choice");
      // Fills the shared static attribute and element tables on first construction, so reflection
      // lookups fail here rather than during a later read or write.
      getClassAttributeInfo();
      getClassElementInfo();
    }
    catch (LtException ex)
    {
      // Any failure while building the tables becomes an InternalError, so construction never
      // returns a half-initialised object.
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
      // This block never runs; it only keeps the LtException catch below legal.
      if (false)
      {
        throw (LtException) null;
      }
  		DTEDefType newObject =  (DTEDefType) super.clone();
  		// init() resets every member on the copy, so each one must be reassigned after it or the
  		// copy would share or lose the source's state.
  		newObject.init();
  		
  		// clone the attributes
  		
			newObject._version = new BigDecimal(_version.toString());
			

  		// clone the properties objects (note can be null)
			
			newObject._dTE_Choice = null;
			
			if (_dTE_Choice != null)
			{
  			newObject._dTE_Choice =  (DTE_Choice) _dTE_Choice.clone();
  		}
			newObject._personalizados = null;
			
			if (_personalizados != null)
			{
  			newObject._personalizados =  (PersonalizadosA) _personalizados.clone();
  		}
			newObject._signature = null;
			
			if (_signature != null)
			{
  			newObject._signature =  (Signature) _signature.clone();
  		}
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
	// Property: version
	//
	//Gets the value of the readonly version property.
	public BigDecimal getVersion() throws LtException
	{
		return _version;
	}

	// Sets the value of the readonly version property.
	public void setVersion(BigDecimal value) throws LtException
	{
		// Both sides are compared as converted strings, so a null argument or a different value
		// such as 2.0 throws instead of being stored.
		if (!Conversions.convertDecimalToString(value).equals(Conversions.convertDecimalToString(_version)))
			throw new LtInvalidStateException("The Property version is marked as readonly, can only contain the value '1.0'");	
	}

	//
	// Property: DTE_Choice
	//
	//Gets the value of the DTE_Choice property.
	public DTE_Choice getDTE_Choice()
	{
	
		return _dTE_Choice;
	}

	//Sets the value of the DTE_Choice property.
	public void setDTE_Choice(DTE_Choice value) throws LtException
	{
	  throw_IfPropertyIsNull(value, "DTE_Choice");
	
		_dTE_Choice = value;
	}


	//
	// Property: Personalizados
	//
	//Gets the value of the Personalizados property.
	public PersonalizadosA getPersonalizados()
	{
	
		return _personalizados;
	}

	//Sets the value of the Personalizados property.
	public void setPersonalizados(PersonalizadosA value) throws LtException
	{
		if (value == null)
		{
			_personalizados = null;
		}
	
		else
		{
			// Renames the supplied object to Personalizados so it is written under that element
			// name, whatever name it had before.
			setElementName(value.getBase(), "Personalizados");
			_personalizados = value;
		}
	

	}

 
	//
	// Property: Signature
	//
	//Gets the value of the Signature property.
	public Signature getSignature()
	{
	
		return _signature;
	}

	//Sets the value of the Signature property.
	public void setSignature(Signature value) throws LtException
	{
		if (value == null)
		{
			_signature = null;
		}
	
		else
		{
			_signature = value;
		}
	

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
		
			// Cached in a static field and shared by all instances; built lazily on the first
			// call.
			_parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "DTEDefType", "http://www.sii.cl/SiiDte", false, false, null, null, ConversionType.type_None, null, false);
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
        String sGPREFIX = "TelraNia.SiiDte.DTEDefType";
    		String sGETPREFIX = "get";
    		String sSETPREFIX = "set";
    		// The array size and index order must match the sequence order in the schema:
    		// DTE_Choice, then Personalizados, then Signature.
    		ElementInfo[] elementInfo = new ElementInfo[3];

    		// DTE_Choice is a pseudo-element with an empty namespace: its chosen child is written
    		// straight under this element and no wrapper tag is added.
    		elementInfo[0] = new ElementInfoSeqClsMnd("DTE_Choice","",
    			findGetterMethod(sGPREFIX, sGETPREFIX + "DTE_Choice"),
    			findSetterMethod(sGPREFIX, sSETPREFIX + "DTE_Choice", "TelraNia.SiiDte.DTE_Choice"),
    			XmlElementType.PseudoElement,
    			Class.forName("TelraNia.SiiDte.DTE_Choice"), false);
    		
    		elementInfo[1] = new ElementInfoSeqClsOpt("Personalizados", "http://www.sii.cl/SiiDte",
    			findGetterMethod(sGPREFIX, sGETPREFIX + "Personalizados"),
    			findSetterMethod(sGPREFIX, sSETPREFIX + "Personalizados", "TelraNia.SiiDte.PersonalizadosA"),
    			XmlElementType.Element,
    			Class.forName("TelraNia.SiiDte.PersonalizadosA"));  // non-java code name: Personalizados
    		// Signature belongs to the XML-DSig namespace, not the SiiDte one, so its namespace
    		// must stay distinct here.
    		elementInfo[2] = new ElementInfoSeqClsOpt("Signature", "http://www.w3.org/2000/09/xmldsig#",
    			findGetterMethod(sGPREFIX, sGETPREFIX + "Signature"),
    			findSetterMethod(sGPREFIX, sSETPREFIX + "Signature", "TelraNia.ds.Signature"),
    			XmlElementType.Element,
    			Class.forName("TelraNia.ds.Signature"));  // non-java code name: Signature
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
			String sGPREFIX = "TelraNia.SiiDte.DTEDefType";
			String sGETPREFIX = "get";
			String sSETPREFIX = "set";
			
			_attributeInfo = new AttributeInfo[1];

			_attributeInfo[0] = new AttributeInfoPrimitive("version", "",
				findGetterMethod(sGPREFIX, sGETPREFIX + "Version"),
				findSetterMethod(sGPREFIX, sSETPREFIX + "Version", "java.math.BigDecimal"),
        ConversionType.type_Decimal,
				null,
        WhitespaceRule.Collapse,  // read time whitespace processing
				new PrimitiveRestrictions("","-1","-1","","","","","-1"), null); 
		}
		return _attributeInfo;
	}

	/**
	 * These caches are static and not synchronized; they hold class-level metadata shared by every
	 * instance.
	 */
	private static ParentElementInfo _parentElementInfo = null;
	private static volatile ElementInfo[] _elementInfo = null;
	private static AttributeInfo[] _attributeInfo = null;
	

}
