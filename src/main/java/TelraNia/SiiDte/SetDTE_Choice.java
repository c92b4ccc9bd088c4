/*
 * Models an XML choice in the SiiDte namespace between a repeated DTE branch and a repeated
 * DTEDefType branch. init builds both collections and registers this object as a listener on each.
 * When either collection reports an event of type 0, onEvent calls ClearChoice, which empties the
 * other branch and records the chosen branch name in _validElement. clone calls init to get fresh
 * collections and then copies the items into them. Element metadata is built lazily into static
 * fields and is shared by every instance.
 */
package TelraNia.SiiDte;

import TelraNia.EnvioDTE_v10Lib.Registration;

import com.daltenex.ltxmllib12.XmlGeneratedClass;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

public class SetDTE_Choice extends XmlGeneratedClass
{


	/**
	 * DTE branch, created in init with occurrence bounds 1 and -1.
	 */
	protected DTECol _dTE;

	protected DTEDefTypeCol _dTEDefType;

	/**
	 * Name of the selected branch: "DTE", "DTEDefType", or "" when no branch is selected.
	 */
	protected String _validElement;

	public SetDTE_Choice()
	{
		setElementName("SetDTE_Choice");
		init();
	}
	public SetDTE_Choice(String elementName)
	{
		setElementName(elementName);
		init();
	}


	protected void init()
	{
		try
		{
			Registration.iRegistrationIndicator = 0;
			_dTE = new DTECol("DTE", "http://www.sii.cl/SiiDte", 1, -1);
			// Registering this object routes the collection's notifications to onEvent, which is
			// what keeps the two branches exclusive.
			_dTE.addEventListener(this);
			_dTEDefType = new DTEDefTypeCol("DTEDefType", "http://www.sii.cl/SiiDte", 1, -1);
			_dTEDefType.addEventListener(this);
			_validElement = "";
			// Called here so the shared static metadata exists before any setter or serializer
			// reads it.
			getClassAttributeInfo();
			getClassElementInfo();
		}
		catch (LtException e)
		{
			e.printStackTrace();
			// Every failure becomes an InternalError, so the constructors never throw checked
			// exceptions.
			throw new java.lang.InternalError();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			throw new java.lang.InternalError();
		}
	}

	/**
	 * Clears each collection whose name differs from selectedElement, then records the selection.
	 * For example, an argument of "" matches neither name, so both branches are emptied.
	 */
	protected void ClearChoice(String selectedElement)
	{
		try
		{
			// keeps the LtException handler below reachable for the compiler
			if (false)
			{
				throw (LtException) null;
			}
			if (_dTE != null && !selectedElement.equals("DTE"))
			{
				_dTE.clear();
			}
			if (_dTEDefType != null && !selectedElement.equals("DTEDefType"))
			{
				_dTEDefType.clear();
			}
			_validElement = selectedElement;
		}
		catch (LtException e)
		{
			e.printStackTrace();
			throw new java.lang.InternalError();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			throw new java.lang.InternalError();
		}
	}

	public Object clone() throws CloneNotSupportedException
	{
		try
		{
			SetDTE_Choice newObject = (SetDTE_Choice) super.clone();
			// super.clone copies the collection references, so init replaces them with new
			// collections that report to the clone rather than to this object.
			newObject.init();
			for (int i = 0; i < this._dTE.count(); i++)
			{
				newObject._dTE.add((DTE) this._dTE.getItem(i).clone());
			}
			for (int i = 0; i < this._dTEDefType.count(); i++)
			{
				newObject._dTEDefType.add((DTEDefType) this._dTEDefType.getItem(i).clone());
			}
			// init reset the selection to "", and the adds above may have changed it through
			// events, so the source's value is restored last.
			newObject._validElement = this._validElement;
			return newObject;
		}
		catch (CloneNotSupportedException e)
		{
			e.printStackTrace();
			throw new java.lang.InternalError();
		}
		catch (LtException e)
		{
			e.printStackTrace();
			throw new java.lang.InternalError();
		}
	}

	public java.lang.String getTargetNamespace()
	{
		return "http://www.sii.cl/SiiDte";
	}


	public DTECol getDTE()
	{
		return _dTE;
	}

	public DTEDefTypeCol getDTEDefType()
	{
		return _dTEDefType;
	}

	public String getChoiceSelectedElement()
	{
		return _validElement;
	}

	@Override
	public String getNamespace()
	{
		return "http://www.sii.cl/SiiDte";
	}

	@Override
	public com.daltenex.ltxmllib12.XmlObjectBase getBase()
	{
		return this;
	}

	@Override
	protected void onEvent(com.daltenex.ltxmllib12.XmlObjectBase msgSource, int msgType, Object data) throws LtInvalidStateException
	{
		// Only event type 0 is acted on; all other types are ignored.
		if (msgType == 0)
		{
			if (msgSource.equals(_dTE))
			{
				// Skips the work when DTE is already the selected branch, so further changes to it
				// do not trigger another clear.
				if (!_validElement.equals("DTE"))
				{
					// If the source is empty, "" is passed, which clears both branches and leaves
					// nothing selected.
					ClearChoice(((com.daltenex.ltxmllib12.XmlCollectionBase)msgSource).count() == 0 ? "" : "DTE");
				}
			}
			else if (msgSource.equals(_dTEDefType))
			{
				if (!_validElement.equals("DTEDefType"))
				{
					ClearChoice(((com.daltenex.ltxmllib12.XmlCollectionBase)msgSource).count() == 0 ? "" : "DTEDefType");
				}
			}
		}
	}


	@Override protected com.daltenex.ltxmllib12.ParentElementInfo getClassInfo() throws Exception
	{
		// Marks the class as a Choice group of kind PseudoElement. The result is built once and
		// cached in a static field.
		if (_parentElementInfo == null)
			_parentElementInfo = new com.daltenex.ltxmllib12.ParentElementInfo(com.daltenex.ltxmllib12.XmlElementGroupType.Choice, com.daltenex.ltxmllib12.XmlElementType.PseudoElement, "SetDTE_Choice", "http://www.sii.cl/SiiDte", false, false, null, null, com.daltenex.ltxmllib12.ConversionType.type_None, null, false);
		return _parentElementInfo;
	}
	@Override protected com.daltenex.ltxmllib12.ElementInfo[] getClassElementInfo() throws Exception
	{
		// Each branch name is tied to its getter, which is found by name. Renaming getDTE or
		// getDTEDefType would break this lookup.
		if (_elementInfo == null)
			_elementInfo = new com.daltenex.ltxmllib12.ElementInfo[] {
				new com.daltenex.ltxmllib12.data.ElementInfoChoiceClsCol("DTE", "http://www.sii.cl/SiiDte",findGetterMethod("TelraNia.SiiDte.SetDTE_Choice","getDTE"), com.daltenex.ltxmllib12.XmlElementType.Element),
				new com.daltenex.ltxmllib12.data.ElementInfoChoiceClsCol("DTEDefType", "http://www.sii.cl/SiiDte",findGetterMethod("TelraNia.SiiDte.SetDTE_Choice","getDTEDefType"), com.daltenex.ltxmllib12.XmlElementType.Element)
		};
		return _elementInfo;
	}
	@Override protected com.daltenex.ltxmllib12.AttributeInfo[] getClassAttributeInfo() throws Exception
	{
		if (_attributeInfo == null)
			_attributeInfo = new com.daltenex.ltxmllib12.AttributeInfo[] {
		};
		return _attributeInfo;
	}
	private static com.daltenex.ltxmllib12.ParentElementInfo _parentElementInfo = null;
	private static com.daltenex.ltxmllib12.ElementInfo[] _elementInfo = null;
	private static com.daltenex.ltxmllib12.AttributeInfo[] _attributeInfo = null;
}
