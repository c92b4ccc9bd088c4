package TelraNia.SiiDte;

import TelraNia.EnvioDTE_v10Lib.Registration;

public class EncabezadoA extends com.daltenex.ltxmllib12.XmlGeneratedClass 
{


	/**
	 * init always fills all four fields, and each setter passes its value to
	 * throw_IfPropertyIsNull before storing it.
	 */
	protected IdDocA _idDoc;
		protected EmisorA _emisor;
		protected ReceptorA _receptor;
		protected TotalesA _totales;
	
	public EncabezadoA()
	{
		super();
		this.setElementName("Encabezado");
		this.init();
	}
	public EncabezadoA(String sElementName)
	{
		super();
		this.setElementName(sElementName);
		this.init();
	}
	/**
	 * Builds fresh child objects and makes sure this class's own static metadata exists; any
	 * exception is printed and turned into InternalError.
	 */
	protected void init()
	{
		try
		{
			Registration.iRegistrationIndicator = 0;
			
						_idDoc = new IdDocA("IdDoc");
						_emisor = new EmisorA("Emisor");
						_receptor = new ReceptorA("Receptor");
						_totales = new TotalesA("Totales");
			
			getClassAttributeInfo();
			getClassElementInfo();
		}
		catch(com.daltenex.ltxmllib12.exceptions.LtException ex)
		{
			ex.printStackTrace();
			throw new java.lang.InternalError();	
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			throw new java.lang.InternalError();	
		}
		
	}
	
	/**
	 * Deep copy: after super.clone and init, each child is replaced by a clone of the original's
	 * child, or by null if that child is null.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		try
		{
			if (false)
			{
				throw (com.daltenex.ltxmllib12.exceptions.LtException) null;
			}
			EncabezadoA newobj = (EncabezadoA)super.clone();
			
			// Without this step the copy would still point at the original's children after the
			// field copy done by super.clone.
			newobj.init();			
			
				newobj._idDoc=null;
				if (_idDoc != null) newobj._idDoc = (IdDocA)_idDoc.clone();
				
				
				newobj._emisor=null;
				if (_emisor != null) newobj._emisor = (EmisorA)_emisor.clone();
				
				
				newobj._receptor=null;
				if (_receptor != null) newobj._receptor = (ReceptorA)_receptor.clone();
				
				
				newobj._totales=null;
				if (_totales != null) newobj._totales = (TotalesA)_totales.clone();
				
		
			return newobj;
		}
		catch(java.lang.CloneNotSupportedException ex1)
		{
			ex1.printStackTrace();
			throw new java.lang.InternalError();	
		}	
		catch(com.daltenex.ltxmllib12.exceptions.LtException ex2)
		{
			ex2.printStackTrace();
			throw new java.lang.InternalError();	
		}		
	}
	
	public String getTargetNamespace()
     { return "http://www.sii.cl/SiiDte"; }

	

		
			public IdDocA getIdDoc() 
			{	
				return _idDoc;			
			}
			
			
			/**
			 * After the null check, the child is given the element name IdDoc, so a child built
			 * under another name is written under this tag.
			 */
			public void setIdDoc(IdDocA value) throws com.daltenex.ltxmllib12.exceptions.LtException
			{
				this.throw_IfPropertyIsNull(value, "IdDoc");
				if (value != null) setElementName(value.getBase(), "IdDoc");
					
				_idDoc = value;
			}
			
		
		
	  
					
			public EmisorA getEmisor() 
			{	
				return _emisor;			
			}
			
			
			public void setEmisor(EmisorA value) throws com.daltenex.ltxmllib12.exceptions.LtException
			{
				this.throw_IfPropertyIsNull(value, "Emisor");
				if (value != null) setElementName(value.getBase(), "Emisor");
					
				_emisor = value;
			}
			
		
		
	  
					
			public ReceptorA getReceptor() 
			{	
				return _receptor;			
			}
			
			
			public void setReceptor(ReceptorA value) throws com.daltenex.ltxmllib12.exceptions.LtException
			{
				this.throw_IfPropertyIsNull(value, "Receptor");
				if (value != null) setElementName(value.getBase(), "Receptor");
					
				_receptor = value;
			}
			
		
		
	  
					
			public TotalesA getTotales() 
			{	
				return _totales;			
			}
			
			
			public void setTotales(TotalesA value) throws com.daltenex.ltxmllib12.exceptions.LtException
			{
				this.throw_IfPropertyIsNull(value, "Totales");
				if (value != null) setElementName(value.getBase(), "Totales");
					
				_totales = value;
			}
			
		
		
	  
			
  	public String getNamespace() 
  	{ 
  		return "http://www.sii.cl/SiiDte";
  	}
	
	public com.daltenex.ltxmllib12.XmlObjectBase getBase() 
	{
		return this; 
	}
	
	
	// ------------  Event Related Methods -------------
	protected void onEvent(com.daltenex.ltxmllib12.XmlObjectBase msgSource, int msgType, Object data) throws com.daltenex.ltxmllib12.exceptions.LtInvalidStateException
	{

	}
	
		
	//------------ Class Element Information ---------------
	private static com.daltenex.ltxmllib12.ParentElementInfo _parentElementInfo = null;
	/**
	 * These static tables are separate from the fuller header class's tables and are created
	 * lazily by the methods below.
	 */
	private static com.daltenex.ltxmllib12.ElementInfo[] _elementInfo = null;
	private static com.daltenex.ltxmllib12.AttributeInfo[] _attributeInfo = null; 
	
	
	protected com.daltenex.ltxmllib12.ParentElementInfo getClassInfo() throws java.lang.Exception
	{
		if (_parentElementInfo == null)
		{
			_parentElementInfo = new com.daltenex.ltxmllib12.ParentElementInfo(com.daltenex.ltxmllib12.XmlElementGroupType.Sequence,
		     	com.daltenex.ltxmllib12.XmlElementType.Element, "Encabezado", "http://www.sii.cl/SiiDte", 
				true,						//mandatory
				false,						//multi-instance
				null,	//getter
				null,	//setter
				com.daltenex.ltxmllib12.ConversionType.type_None,
				null,
				false);						//nillable 
		}
		return _parentElementInfo;
	}	
	
	protected com.daltenex.ltxmllib12.ElementInfo[] getClassElementInfo() throws java.lang.Exception
	{
		if (_elementInfo == null)
		{
			// Four mandatory entries in sequence order: IdDoc, Emisor, Receptor, Totales; each
			// setter is found by reflection through its A-suffixed parameter type.
			com.daltenex.ltxmllib12.ElementInfo[] elementInfo = new com.daltenex.ltxmllib12.ElementInfo[4];
			elementInfo[ 0 ] =  new com.daltenex.ltxmllib12.data.ElementInfoSeqClsMnd("IdDoc", "http://www.sii.cl/SiiDte", 
				findGetterMethod("TelraNia.SiiDte.EncabezadoA", "getIdDoc"),	//getter
				findSetterMethod("TelraNia.SiiDte.EncabezadoA", "setIdDoc", "TelraNia.SiiDte.IdDocA" ),	//setter
				com.daltenex.ltxmllib12.XmlElementType.Element,
				Class.forName("TelraNia.SiiDte.IdDocA"),
				true);       	
   			elementInfo[ 1 ] =  new com.daltenex.ltxmllib12.data.ElementInfoSeqClsMnd("Emisor", "http://www.sii.cl/SiiDte", 
				findGetterMethod("TelraNia.SiiDte.EncabezadoA", "getEmisor"),	//getter
				findSetterMethod("TelraNia.SiiDte.EncabezadoA", "setEmisor", "TelraNia.SiiDte.EmisorA" ),	//setter
				com.daltenex.ltxmllib12.XmlElementType.Element,
				Class.forName("TelraNia.SiiDte.EmisorA"),
				true);       	
   			elementInfo[ 2 ] =  new com.daltenex.ltxmllib12.data.ElementInfoSeqClsMnd("Receptor", "http://www.sii.cl/SiiDte", 
				findGetterMethod("TelraNia.SiiDte.EncabezadoA", "getReceptor"),	//getter
				findSetterMethod("TelraNia.SiiDte.EncabezadoA", "setReceptor", "TelraNia.SiiDte.ReceptorA" ),	//setter
				com.daltenex.ltxmllib12.XmlElementType.Element,
				Class.forName("TelraNia.SiiDte.ReceptorA"),
				true);       	
   			elementInfo[ 3 ] =  new com.daltenex.ltxmllib12.data.ElementInfoSeqClsMnd("Totales", "http://www.sii.cl/SiiDte", 
				findGetterMethod("TelraNia.SiiDte.EncabezadoA", "getTotales"),	//getter
				findSetterMethod("TelraNia.SiiDte.EncabezadoA", "setTotales", "TelraNia.SiiDte.TotalesA" ),	//setter
				com.daltenex.ltxmllib12.XmlElementType.Element,
				Class.forName("TelraNia.SiiDte.TotalesA"),
				true);       	
   			
				// Published only when the whole array is filled, so an exception part way through
				// leaves the field null for a later retry.
				_elementInfo = elementInfo;
		}
		return _elementInfo;
	}	
	protected com.daltenex.ltxmllib12.AttributeInfo[] getClassAttributeInfo() throws java.lang.Exception
	{
		if (_attributeInfo == null)
		{
			// No attributes belong to this element.
			com.daltenex.ltxmllib12.AttributeInfo[] attrInfo = new com.daltenex.ltxmllib12.AttributeInfo[0];
			_attributeInfo = attrInfo;
		}
		return _attributeInfo;
	}
}
