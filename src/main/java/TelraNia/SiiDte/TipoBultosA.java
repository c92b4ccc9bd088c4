/*
 * Holds the package details for one XML element in the SII namespace as six optional child values:
 * two BigInteger codes and four strings, each paired with a validity flag. Setters apply
 * whitespace handling and a restriction check taken from the shared static _elementInfo table, and
 * only then mark the value valid. Getters refuse to return a value whose flag is false. The lazily
 * built static tables tell the library which reflective getter, setter and validity method belongs
 * to each child element, in schema order. Construction must run init, because init builds the
 * table that the setters index into.
 */
package TelraNia.SiiDte;

import TelraNia.EnvioDTE_v10Lib.Registration;

import com.daltenex.ltxmllib12.AttributeInfo;
import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.ElementInfo;
import com.daltenex.ltxmllib12.ParentElementInfo;
import com.daltenex.ltxmllib12.PrimitiveRestrictions;
import com.daltenex.ltxmllib12.WhitespaceRule;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.XmlGeneratedClass;
import com.daltenex.ltxmllib12.XmlObjectBase;
import com.daltenex.ltxmllib12.exceptions.LtException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidStateException;

import java.math.BigInteger;

public class TipoBultosA extends XmlGeneratedClass {

/**
 * Each value field is paired with a flag. The value is meaningful only while its flag is true, and
 * its getter throws LtInvalidStateException while the flag is false.
 */
protected boolean _isValidCodTpoBultos;
protected BigInteger _codTpoBultos;

protected boolean _isValidCantBultos;
protected BigInteger _cantBultos;

protected boolean _isValidMarcas;
protected String _marcas;

protected boolean _isValidIdContainer;
protected String _idContainer;

protected boolean _isValidSello;
protected String _sello;

protected boolean _isValidEmisorSello;
protected String _emisorSello;

//
// Constructor
//
/**
 *   Constructor for TipoBultosA.
 */
public TipoBultosA()
{
    // With no name given, the element is written and matched as TipoBultos.
    setElementName("TipoBultos");
    init();
}

/**
 * Lets a collection give each new item the collection's own element name, as TipoBultosACol does
 * when it creates or parses items.
 */
public TipoBultosA(String elementName)
{
    setElementName(elementName);
    init();
}

/**
 * Metodo para iniciar el objeto
 */
protected void init()
{
    // Resets every value to its default and clears its flag, then makes sure the static attribute
    // and element tables exist. Any failure is printed and rethrown as InternalError, so a
    // constructor either completes or throws.
    try
    {
        Registration.iRegistrationIndicator = 0;

        _codTpoBultos = BigInteger.ZERO;
        _isValidCodTpoBultos = false;

        _cantBultos = BigInteger.ZERO;
        _isValidCantBultos = false;

        _marcas = "";
        _isValidMarcas = false;

        _idContainer = "";
        _isValidIdContainer = false;

        _sello = "";
        _isValidSello = false;

        _emisorSello = "";
        _isValidEmisorSello = false;

        // These calls guarantee that _elementInfo is non-null before any setter indexes into it.
        getClassAttributeInfo();
        getClassElementInfo();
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

/**
 * Metodo para clonar el objeto
 */
public Object clone() throws CloneNotSupportedException
{
    try
    {
// super.clone copies every field, but init then resets them all. Only values whose flag is set are
// copied back, so unset properties stay at their defaults.
TipoBultosA newObject = (TipoBultosA)super.clone();
        newObject.init();

        // The BigInteger is rebuilt from its decimal string, which gives the clone its own
        // instance with the same value. The strings below are shared, since strings are immutable.
        if (_isValidCodTpoBultos)
            newObject._codTpoBultos = new BigInteger(_codTpoBultos.toString());
        newObject._isValidCodTpoBultos = _isValidCodTpoBultos;

        if (_isValidCantBultos)
            newObject._cantBultos = new BigInteger(_cantBultos.toString());
        newObject._isValidCantBultos = _isValidCantBultos;

        if (_isValidMarcas)
            newObject._marcas = _marcas;
        newObject._isValidMarcas = _isValidMarcas;

        if (_isValidIdContainer)
            newObject._idContainer = _idContainer;
        newObject._isValidIdContainer = _isValidIdContainer;

        if (_isValidSello)
            newObject._sello = _sello;
        newObject._isValidSello = _isValidSello;

        if (_isValidEmisorSello)
            newObject._emisorSello = _emisorSello;
        newObject._isValidEmisorSello = _isValidEmisorSello;

        return newObject;

    }
    catch (CloneNotSupportedException e)
    {
        e.printStackTrace();
        throw new java.lang.InternalError();
    }
}

public String getTargetNamespace()
{
    return "http://www.sii.cl/SiiDte";
}

//
// Getters & Setters
//
public java.math.BigInteger getCodTpoBultos()
throws LtException
{
    // A fresh object fails here until setCodTpoBultos or setValidCodTpoBultos(true) has run.
    if ( !_isValidCodTpoBultos)
    {
       throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException( "The Property CodTpoBultos is not valid. Set CodTpoBultosValid = true");
    }
    return _codTpoBultos;
}

public void setCodTpoBultos( java.math.BigInteger value)
throws LtException
{
    // Index 0 is the CodTpoBultos entry in getClassElementInfo. The check runs before the flag is
    // set, so a rejected value leaves both the flag and the value unchanged.
    _elementInfo [0].checkRestriction( value);

    _isValidCodTpoBultos = true;
    _codTpoBultos = value;
}

public boolean isValidCodTpoBultos() { return _isValidCodTpoBultos; }


public void setValidCodTpoBultos( boolean bValid)
throws LtException
{
    // Acts only when the state changes. Example: on a fresh object, setValidCodTpoBultos(true)
    // stores zero with the flag true, so getCodTpoBultos returns 0. A later
    // setValidCodTpoBultos(false) resets the value to zero and clears the flag, and a repeated
    // call with the same state does nothing.
    if (bValid != _isValidCodTpoBultos)
    {
        // Zero fails the setter's minimum, so it is assigned directly; the next line then puts in
        // the requested state.
        _codTpoBultos = BigInteger.ZERO;

        _isValidCodTpoBultos = bValid;
    }
}

public java.math.BigInteger getCantBultos()
throws LtException
{
    if ( !_isValidCantBultos)
    {
       throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException( "The Property CantBultos is not valid. Set CantBultosValid = true");
    }
    return _cantBultos;
}

public void setCantBultos( java.math.BigInteger value)
throws LtException
{
    // Index 1 must stay the CantBultos entry. Reordering the element table would apply another
    // property's restrictions here.
    _elementInfo [1].checkRestriction( value);

    _isValidCantBultos = true;
    _cantBultos = value;
}

public boolean isValidCantBultos() { return _isValidCantBultos; }


public void setValidCantBultos( boolean bValid)
throws LtException
{
    if (bValid != _isValidCantBultos)
    {
        // Same handling as CodTpoBultos: zero is stored without passing through the setter's
        // check.
        _cantBultos = BigInteger.ZERO;

        _isValidCantBultos = bValid;
    }
}

public java.lang.String getMarcas()
throws LtException
{
    if ( !_isValidMarcas)
    {
       throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException( "The Property Marcas is not valid. Set MarcasValid = true");
    }
    return _marcas;
}

public void setMarcas( java.lang.String value)
throws LtException
{
    // Keeps whitespace exactly as given, matching the Preserve rule in the element table, before
    // the check at index 2 sees the value.
    value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve( value);

    _elementInfo [2].checkRestriction( value);

    _isValidMarcas = true;
    _marcas = value;
}

public boolean isValidMarcas() { return _isValidMarcas; }


public void setValidMarcas( boolean bValid)
throws LtException
{
    if (bValid != _isValidMarcas)
    {
        // The setter runs the whitespace and restriction steps on the empty string and sets the
        // flag true; the next line then applies the requested state. So setValidMarcas(false) on a
        // valid value leaves an empty string with a false flag. If the check rejected the empty
        // string, the exception would leave the old value and flag in place.
        setMarcas( "");

        _isValidMarcas = bValid;
    }
}

public java.lang.String getIdContainer()
throws LtException
{
    if ( !_isValidIdContainer)
    {
       throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException( "The Property IdContainer is not valid. Set IdContainerValid = true");
    }
    return _idContainer;
}

public void setIdContainer( java.lang.String value)
throws LtException
{
    value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve( value);

    // Index 3 is the IdContainer entry, and the string is checked with its whitespace preserved.
    _elementInfo [3].checkRestriction( value);

    _isValidIdContainer = true;
    _idContainer = value;
}

public boolean isValidIdContainer() { return _isValidIdContainer; }


public void setValidIdContainer( boolean bValid)
throws LtException
{
    if (bValid != _isValidIdContainer)
    {
        // Same pattern as setValidMarcas: the value is cleared through the setter, then the flag
        // is set to bValid.
        setIdContainer( "");

        _isValidIdContainer = bValid;
    }
}

public java.lang.String getSello()
throws LtException
{
    if ( !_isValidSello)
    {
       throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException( "The Property Sello is not valid. Set SelloValid = true");
    }
    return _sello;
}

public void setSello( java.lang.String value)
throws LtException
{
    value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve( value);

    // Index 4 holds the Sello restrictions.
    _elementInfo [4].checkRestriction( value);

    _isValidSello = true;
    _sello = value;
}

public boolean isValidSello() { return _isValidSello; }


public void setValidSello( boolean bValid)
throws LtException
{
    if (bValid != _isValidSello)
    {
        // Clears the value through the checked setter, as the other string properties do, before
        // applying bValid.
        setSello( "");

        _isValidSello = bValid;
    }
}

public java.lang.String getEmisorSello()
throws LtException
{
    if ( !_isValidEmisorSello)
    {
       throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException( "The Property EmisorSello is not valid. Set EmisorSelloValid = true");
    }
    return _emisorSello;
}

public void setEmisorSello( java.lang.String value)
throws LtException
{
    value = com.daltenex.ltxmllib12.WhitespaceUtils.preserve( value);

    // Index 5, the last table entry, holds the EmisorSello restrictions.
    _elementInfo [5].checkRestriction( value);

    _isValidEmisorSello = true;
    _emisorSello = value;
}

public boolean isValidEmisorSello() { return _isValidEmisorSello; }


public void setValidEmisorSello( boolean bValid)
throws LtException
{
    if (bValid != _isValidEmisorSello)
    {
        // Clears the value through the checked setter before applying bValid, as with the other
        // string properties.
        setEmisorSello( "");

        _isValidEmisorSello = bValid;
    }
}

public String getNamespace()
{
    return "http://www.sii.cl/SiiDte";
}

/**
 * The collection classes pass this object to the library when renaming, writing and reading an
 * item.
 */
public XmlObjectBase getBase() { return this; }

/**
 * Events are ignored; the body is empty.
 */
protected void onEvent(XmlObjectBase msgSource, int msgType, Object data) throws LtInvalidStateException
{
}

/**
 * These tables are static, so they are built once and shared by every instance. Each of the
 * getters below fills its table on the first call.
 */
private static ParentElementInfo _parentElementInfo = null;
private static ElementInfo [] _elementInfo = null;
private static AttributeInfo [] _attributeInfo = null;

protected ParentElementInfo getClassInfo()
   throws Exception
{
   if (_parentElementInfo == null) // only defined if we need it
   {
      // Describes the element itself: a sequence of child elements named TipoBultos in the SII
      // namespace, with no default value or base type.
      _parentElementInfo = new ParentElementInfo(
      			XmlElementGroupType.Sequence,
      			XmlElementType.Element,
      			"TipoBultos",
         		"http://www.sii.cl/SiiDte",
      			true,
      			false,
        		null,
      			null,    // default value
      			ConversionType.type_None,
         		null,    // base type
         		false);
   }
   return _parentElementInfo;
}

protected ElementInfo [] getClassElementInfo()
   throws Exception
{
   if (_elementInfo == null) // only defined if we need it
   {
      // Holds one entry per child element, in the order the children are written and read. The
      // setters use positions 0 to 5 of this array. The method names are passed as strings and
      // must match the methods above, so renaming a method means changing its string here too. The
      // integer entries collapse whitespace, while the string entries preserve it.
      _elementInfo = new ElementInfo [] {
          new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt(
        		"CodTpoBultos",
        		"http://www.sii.cl/SiiDte",
                findGetterMethod("TelraNia.SiiDte.TipoBultosA", "getCodTpoBultos"),
                findSetterMethod("TelraNia.SiiDte.TipoBultosA", "setCodTpoBultos", "java.math.BigInteger"),
                findGetterMethod("TelraNia.SiiDte.TipoBultosA", "isValidCodTpoBultos"),
                null,  //setValid method
                null,  // col getter
                ConversionType.type_Integer,
                null,     // base type
                WhitespaceRule.Collapse,
                new PrimitiveRestrictions( "", "-1","-1","1","","","","-1")),
         new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt(
        		"CantBultos",
        		"http://www.sii.cl/SiiDte",
                findGetterMethod("TelraNia.SiiDte.TipoBultosA", "getCantBultos"),
                findSetterMethod("TelraNia.SiiDte.TipoBultosA", "setCantBultos", "java.math.BigInteger"),
                findGetterMethod("TelraNia.SiiDte.TipoBultosA", "isValidCantBultos"),
                null,  //setValid method
                null,  // col getter
                ConversionType.type_Integer,
                null,     // base type
                WhitespaceRule.Collapse,
                new PrimitiveRestrictions( "", "-1","-1","1","","","","-1")),
         new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt(
        		"Marcas",
        		"http://www.sii.cl/SiiDte",
                findGetterMethod("TelraNia.SiiDte.TipoBultosA", "getMarcas"),
                findSetterMethod("TelraNia.SiiDte.TipoBultosA", "setMarcas", "java.lang.String"),
                findGetterMethod("TelraNia.SiiDte.TipoBultosA", "isValidMarcas"),
                null,  //setValid method
                null,  // col getter
                ConversionType.type_String,
                null,     // base type
                WhitespaceRule.Preserve,
                new PrimitiveRestrictions( "", "-1","255","","","","","-1")),
         new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt(
        		"IdContainer",
        		"http://www.sii.cl/SiiDte",
                findGetterMethod("TelraNia.SiiDte.TipoBultosA", "getIdContainer"),
                findSetterMethod("TelraNia.SiiDte.TipoBultosA", "setIdContainer", "java.lang.String"),
                findGetterMethod("TelraNia.SiiDte.TipoBultosA", "isValidIdContainer"),
                null,  //setValid method
                null,  // col getter
                ConversionType.type_String,
                null,     // base type
                WhitespaceRule.Preserve,
                new PrimitiveRestrictions( "", "-1","25","","","","","-1")),
         new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt(
        		"Sello",
        		"http://www.sii.cl/SiiDte",
                findGetterMethod("TelraNia.SiiDte.TipoBultosA", "getSello"),
                findSetterMethod("TelraNia.SiiDte.TipoBultosA", "setSello", "java.lang.String"),
                findGetterMethod("TelraNia.SiiDte.TipoBultosA", "isValidSello"),
                null,  //setValid method
                null,  // col getter
                ConversionType.type_String,
                null,     // base type
                WhitespaceRule.Preserve,
                new PrimitiveRestrictions( "", "-1","20","","","","","-1")),
         new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt(
        		"EmisorSello",
        		"http://www.sii.cl/SiiDte",
                findGetterMethod("TelraNia.SiiDte.TipoBultosA", "getEmisorSello"),
                findSetterMethod("TelraNia.SiiDte.TipoBultosA", "setEmisorSello", "java.lang.String"),
                findGetterMethod("TelraNia.SiiDte.TipoBultosA", "isValidEmisorSello"),
                null,  //setValid method
                null,  // col getter
                ConversionType.type_String,
                null,     // base type
                WhitespaceRule.Preserve,
                new PrimitiveRestrictions( "", "-1","70","","","","","-1"))
      };
   }
   return _elementInfo;
}

protected AttributeInfo [] getClassAttributeInfo()
   throws Exception
{
   if (_attributeInfo == null) // only defined if we need it
   {
      // The element has no attributes. The array is empty but non-null, so the null check above
      // builds it only once.
      _attributeInfo = new AttributeInfo [] {
      };
   }
   return _attributeInfo;
}

}
