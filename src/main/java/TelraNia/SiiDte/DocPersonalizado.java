/*
 * Models one DocPersonalizado XML element in the SiiDte namespace: a dteID attribute plus a
 * sequence of repeatable campoString, campoNumero and campoFecha children, an optional Impresion
 * and repeatable ImpresionDetalle children. init gives each instance empty collections and builds,
 * once per class, the attribute and element tables, which refer to this class's getter and setter
 * methods found by name. setDteID depends on those tables already existing, which init ensures.
 * clone rebuilds fresh collections with init and then fills them with clones of this object's
 * items.
 */
package TelraNia.SiiDte;

import TelraNia.EnvioDTE_v10Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.AttributeInfoPrimitive;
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
import com.daltenex.ltxmllib12.data.ElementInfoSeqClsCol;
import com.daltenex.ltxmllib12.data.ElementInfoSeqClsOpt;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

@SuppressWarnings("unchecked")
public class DocPersonalizado extends XmlGeneratedClass
   {  
	    protected String _dteID;

		protected CampoStringCol _campoString;
		protected CampoNumeroCol _campoNumero;
		protected CampoFechaCol _campoFecha;
		protected Impresion _impresion;

		protected ImpresionDetalleCol _impresionDetalle;

		/**
		* Constructor
		*/ 
	 	public DocPersonalizado( )
       {
			setElementName("DocPersonalizado");
			init();
       }
		
		public DocPersonalizado( String elementName)
		{
			// Lets the same content be used under a different element name.
			setElementName(elementName);
			init();
		}
		
		protected void init()
       {
         try{
				Registration.iRegistrationIndicator = 0;
      		 					_dteID = "";

	 					// Each collection starts empty with a minimum of 0, and the name passed
	 					// here becomes the element name of its items.
	 					_campoString = new CampoStringCol("campoString", "http://www.sii.cl/SiiDte",0, -1);
	 						_campoNumero = new CampoNumeroCol("campoNumero", "http://www.sii.cl/SiiDte",0, -1);
	 						_campoFecha = new CampoFechaCol("campoFecha", "http://www.sii.cl/SiiDte",0, -1);
	 						// Impresion is optional, so it starts absent until setImpresion is
	 						// given a value.
	 						_impresion = null;
	 						_impresionDetalle = new ImpresionDetalleCol("ImpresionDetalle", "http://www.sii.cl/SiiDte",0, -1);

	 						// Building the static tables here means they exist before setDteID or
	 						// any serialization reads them.
	 						getClassAttributeInfo(); 
			getClassElementInfo();
         }catch( LtException e)
       {
             e.printStackTrace();
             throw new InternalError();
       }catch( Exception ex)
       {
             // Lookups such as findGetterMethod and Class.forName throw checked exceptions;
             // turning every failure into InternalError keeps the constructors free of throws
             // clauses.
             ex.printStackTrace();
             throw new InternalError();
       }
       }
		
		public Object clone() throws CloneNotSupportedException
      {
		   try
         {
		      DocPersonalizado newObject = (DocPersonalizado) super.clone();
         // super.clone copies field references, so the copy would share collections with this
         // object; init replaces them with new, empty ones before the cloned items are added.
         newObject.init();
         
			         newObject._dteID = this._dteID;

				         for( int i=0; i<_campoString.count(); i++)
			          newObject._campoString.add( (CampoString) _campoString.getItem(i).clone());
			          						         for( int i=0; i<_campoNumero.count(); i++)
			          newObject._campoNumero.add( (CampoNumero) _campoNumero.getItem(i).clone());
			          						         for( int i=0; i<_campoFecha.count(); i++)
			          newObject._campoFecha.add( (CampoFecha) _campoFecha.getItem(i).clone());
			          						         // The copy's Impresion stays null unless this object
			          						         // has one, in which case that one is cloned.
			          						         newObject._impresion = null;
			         if( _impresion != null)
			            newObject._impresion = (Impresion) _impresion.clone();
						
						         for( int i=0; i<_impresionDetalle.count(); i++)
			          newObject._impresionDetalle.add( (ImpresionDetalle) _impresionDetalle.getItem(i).clone());
			          						
         return newObject;
         }catch( CloneNotSupportedException e)
       {
            e.printStackTrace();
            throw new InternalError();
       }catch( LtException e)
       {
             e.printStackTrace();
             throw new InternalError();
       }
      }

		
		public String getTargetNamespace()
		{
			return "http://www.sii.cl/SiiDte";
		}
				  public String getDteID() throws LtException
         {
            return _dteID; 
         }
         
         public void setDteID( String value) throws LtException
         {
             // The value is collapsed before the restriction check and stored in collapsed form;
             // _attributeInfo[0] is the dteID entry built by getClassAttributeInfo.
             value = WhitespaceUtils.collapse(value);
                        ((AttributeInfoPrimitive) _attributeInfo[0]).checkRestriction(value);                        

            _dteID = value;
         }
         
         
         public CampoStringCol getCampoString()
	 	{	 		
	 		return _campoString;
	 	}

	 							
	 	public CampoNumeroCol getCampoNumero()
	 	{	 		
	 		return _campoNumero;
	 	}

	 							
	 	public CampoFechaCol getCampoFecha()
	 	{	 		
	 		return _campoFecha;
	 	}

	 	public Impresion getImpresion()
         {
            return _impresion;
         }
         
         public void setImpresion( Impresion value) throws LtException
         {
            if(value == null)
            {
               this._impresion = null;   
            } else
            {
               // Renames the given object to "Impresion" so it is written under that name,
               // whatever name it was built with; passing null removes the element.
               setElementName(value.getBase(), "Impresion");
                  this._impresion = value;
            }
         }
	  						
	 	public ImpresionDetalleCol getImpresionDetalle()
	 	{	 		
	 		return _impresionDetalle;
	 	}

	 	public String getNamespace()
      {
         return "http://www.sii.cl/SiiDte";
      }
      
      public XmlObjectBase getBase()
      {
         // Returning this lets collections and setters pass this object wherever the library
         // expects its base object.
         return this;
      }
      
      protected void onEvent(XmlObjectBase msgSource, int msgType, Object data) throws LtInvalidStateException
      {
	  }
	  
	  private static ParentElementInfo _parentElementInfo = null;
	  /**
	   * Built lazily on first use and shared by every instance; each of the three getClass methods
	   * creates its table only while it is still null.
	   */
	  private static volatile ElementInfo[] _elementInfo = null;
	  private static AttributeInfo[] _attributeInfo = null;
	  
	  protected ParentElementInfo getClassInfo() throws Exception
		{
		    // Describes this element as a Sequence group named DocPersonalizado in the SiiDte
		    // namespace.
		    if( _parentElementInfo == null)
		    	_parentElementInfo = new ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element ,"DocPersonalizado", "http://www.sii.cl/SiiDte", true, false,null, null, ConversionType.type_None, null, false);
		    
		    return _parentElementInfo;
		}
	  
	  protected ElementInfo[] getClassElementInfo() throws Exception
		{
		    if( _elementInfo == null)
		    {
		    	// Getter and setter names are looked up by string, so renaming getCampoString,
		    	// getImpresion, setImpresion or the others breaks this table at runtime; entries
		    	// follow the child order of the sequence.
		    	_elementInfo = new ElementInfo[] {
		    		 new ElementInfoSeqClsCol("campoString", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.DocPersonalizado", "getCampoString"),XmlElementType.Element),
			 new ElementInfoSeqClsCol("campoNumero", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.DocPersonalizado", "getCampoNumero"),XmlElementType.Element),
			 new ElementInfoSeqClsCol("campoFecha", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.DocPersonalizado", "getCampoFecha"),XmlElementType.Element),
			 new ElementInfoSeqClsOpt("Impresion", "http://www.sii.cl/SiiDte" , findGetterMethod("TelraNia.SiiDte.DocPersonalizado", "getImpresion"), findSetterMethod("TelraNia.SiiDte.DocPersonalizado", "setImpresion", "TelraNia.SiiDte.Impresion"),XmlElementType.Element, Class.forName("TelraNia.SiiDte.Impresion")),
			 new ElementInfoSeqClsCol("ImpresionDetalle", "http://www.sii.cl/SiiDte", findGetterMethod("TelraNia.SiiDte.DocPersonalizado", "getImpresionDetalle"),XmlElementType.Element)
		    	};
		    }		                
		    
		    return _elementInfo;
		}
	  
	  protected AttributeInfo[] getClassAttributeInfo()  throws Exception
		{
		    if( _attributeInfo == null)
		    {
	           
	           // A single dteID attribute with an empty namespace, read and written through
	           // getDteID and setDteID with collapsed whitespace.
	           _attributeInfo = new AttributeInfo[] {
	                 new AttributeInfoPrimitive("dteID", "", findGetterMethod("TelraNia.SiiDte.DocPersonalizado", "getDteID"),findSetterMethod("TelraNia.SiiDte.DocPersonalizado", "setDteID", "java.lang.String"), ConversionType.type_String, null, WhitespaceRule.Collapse,new PrimitiveRestrictions("", "-1", "-1", "", "", "", "","-1"), null)
	           };
	                              
		    }
		    
		    return _attributeInfo;
		}
	}
