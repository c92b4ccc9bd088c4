/*
 * Maps a Transforms element in the XML signature namespace to an object that holds one mandatory
 * Transform child. Each constructor sets the element name and then calls init. init creates a
 * default child and builds class-wide metadata, through which the base class finds the child's
 * getter and setter by name. The metadata arrays are static: they are filled on first use and then
 * shared by every instance. clone relies on init to reset the copy before it gives the copy its
 * own cloned child.
 */
package TelraNia.ds;

import TelraNia.EnvioDTE_v10Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.ParentElementInfo;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlGeneratedClass;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.data.ElementInfoSeqClsMnd;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

public class Transforms extends XmlGeneratedClass
{
	

	/**
	 * Default constructor (no namespace)
	 */
	public Transforms()
	{
		setElementName( "Transforms" );
		init();
	}
	
	/**
	 * Constructor using cutome Element name and no namespace
	 */
	public Transforms( String elName )
	{
		setElementName( elName );
		init();
	}

	
	/**
	 * If building the child or the reflective metadata throws, the exception is printed and
	 * rethrown as InternalError, so a failed accessor lookup surfaces when the object is
	 * constructed.
	 */
	protected void init() 
	{
		try
		{
			Registration.iRegistrationIndicator = 0;
			
		
			// Because the child is created here, a new Transforms already holds a Transform named
			// Transform before any setter is called.
			_transform = new Transform( "Transform" );
		
			getClassAttributeInfo();
			getClassElementInfo();
		}
		catch( LtException lte )
		{
			lte.printStackTrace();
			throw new InternalError();
		}
		catch( Exception e)
		{
			e.printStackTrace();
			throw new InternalError();
		}
	}
	
	public Object clone() throws CloneNotSupportedException
	{
		try
		{
			// This dead throw keeps the LtException catch below legal, since Java rejects catching
			// a checked exception that the try body cannot throw.
			if( false )
			{
				throw ( LtException ) null;
			}
			Transforms newObj = (Transforms) super.clone();
			// super.clone copies fields shallowly; init then gives the copy fresh defaults, so it
			// shares no child object with the original.
			newObj.init();
			
			
			// Transform (CLASSMEMBER) (MANDATORY) 
			newObj._transform = null;
			if( _transform != null )
			{
				newObj._transform = ( Transform )_transform.clone();
			}
			
			return newObj;
		}
		catch( CloneNotSupportedException cnse )
		{	
			cnse.printStackTrace();
			throw new InternalError();
		}
		catch( LtException lte )
		{	
			lte.printStackTrace();
			throw new InternalError();
		}
	}
	
	
	/**
	 * Returns the target namespace
	 * @return the target namespace
	 */
	public String getTargetNamespace()
	{
		return "http://www.w3.org/2000/09/xmldsig#";
	}



// *******************
// Member Declarations
// *******************


	// Transform (CLASSMEMBER) (MANDATORY) 
	protected Transform _transform;
	
// *******************





// *******************
// Member Properties
// *******************


	public Transform getTransform()
	{
		return _transform;
	}
	
	/**
	 * Null is rejected by the base-class check, and the supplied child's element name is then set
	 * to Transform, whatever name it was constructed with.
	 */
	public void setTransform( Transform value ) throws LtException
	{
		throw_IfPropertyIsNull( value, "Transform" );
	
		if( value != null )
		{
			setElementName( value.getBase(), "Transform" );
		}
	
		_transform = value;
	}
	

// *******************







	public String getNamespace()
	{
		return "http://www.w3.org/2000/09/xmldsig#";
	}

	public XmlObjectBase getBase()
	{
		return this;
	}


	protected void onEvent( XmlObjectBase childBase, int typeID, Object eventArgs ) throws LtInvalidStateException
	{
	}

	// static ParentElementInfo
	private static ParentElementInfo _parentElementInfo = null;
	
	protected ParentElementInfo getClassInfo() throws Exception
	{
		if( _parentElementInfo == null )
		{
			_parentElementInfo = new ParentElementInfo( 
				XmlElementGroupType.Sequence, XmlElementType.Element, "Transforms", "http://www.w3.org/2000/09/xmldsig#", 
				true, false, null, null, ConversionType.type_None, null, false );
		}
		return _parentElementInfo;
	}
	
	// static ElementInfo array
	private static volatile ElementInfo[] _elementInfo = null;
	
	/**
	 * Accessors are found from class and method name strings, so renaming getTransform,
	 * setTransform or either class means updating these strings too.
	 */
	protected ElementInfo[] getClassElementInfo() throws Exception
	{
		if( _elementInfo == null )
		{
			_elementInfo = new ElementInfo[]
			{
				new ElementInfoSeqClsMnd( "Transform", "http://www.w3.org/2000/09/xmldsig#", 
					findGetterMethod( "TelraNia.ds.Transforms", "getTransform" ), 
					findSetterMethod( "TelraNia.ds.Transforms", "setTransform", 
						"TelraNia.ds.Transform" ), XmlElementType.Element, 
					 Class.forName( "TelraNia.ds.Transform" ), false ), 
			};
		}
		return _elementInfo;
	}
	
	// static AttributeInfo array
	private static AttributeInfo[] _attributeInfo = null;

	protected AttributeInfo[] getClassAttributeInfo() throws Exception
	{
		if( _attributeInfo == null )
		{
			_attributeInfo = new AttributeInfo[]
			{
			};
		}
		return _attributeInfo;
	}	
	
	
	
}
