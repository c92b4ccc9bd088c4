/*
 * Holds the issuer block of a document as one XML element in the SiiDte namespace, mapping each
 * child element to a field that callers read and write through getters and setters. Every setter
 * first normalises the text with the preserve whitespace rule, then checks it against the
 * restriction at a fixed index of the class-wide element table, so the table order must match the
 * setter indexes. The RUT value is mandatory and always readable. Each optional value carries a
 * validity flag, and its getter throws until a setter or setValid call turns the flag on. Both
 * constructors and clone rebuild the defaults through init.
 */
package MiveTro.SiiDte;

import MiveTro.EnvioBOLETA_v11Lib.Registration;

import com.daltenex.ltxmllib12.ConversionType;
import com.daltenex.ltxmllib12.PrimitiveRestrictions;
import com.daltenex.ltxmllib12.WhitespaceRule;
import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.XmlElementGroupType;
import com.daltenex.ltxmllib12.XmlElementType;
import com.daltenex.ltxmllib12.exceptions.LtException;

import java.math.BigInteger;

public class Emisor extends com.daltenex.ltxmllib12.XmlGeneratedClass
{
  /**
   * Mandatory value with no validity flag. It starts as the empty string and is stored only after
   * passing the restriction at table index 0.
   */
  protected String _rUTEmisor;
  /**
   * Each _isValid flag paired with a value field records whether that optional element is present.
   * While the flag is false the value field holds its default and the getter throws.
   */
  protected boolean _isValidRznSocEmisor;
  protected String _rznSocEmisor;
  protected boolean _isValidGiroEmisor;
  protected String _giroEmisor;
  protected boolean _isValidCdgSIISucur;
  /**
   * Kept as a BigInteger and checked as an integer type with the collapse whitespace rule, unlike
   * the string fields.
   */
  protected java.math.BigInteger _cdgSIISucur;
  protected boolean _isValidDirOrigen;
  protected String _dirOrigen;
  protected boolean _isValidCmnaOrigen;
  protected String _cmnaOrigen;
  protected boolean _isValidCiudadOrigen;
  protected String _ciudadOrigen;
  /**
   * The default constructor names the element Emisor before init runs, so every field starts at
   * its default under that name.
   */
  public Emisor(){//class constructor
      
    setElementName("Emisor");
    init();
  }

  /**
   * Lets a parent give the element a different local name while the fields and rules stay the
   * same.
   */
  public Emisor(String xmlLocalName){//class constructor overload
      
    setElementName(xmlLocalName);
    init();
  }

   protected void init()
   {
       
    try
    {
        // Writes 0 to a static shared through Registration each time an instance is initialised,
        // clones included.
        Registration.iRegistrationIndicator = 0;
        this._rUTEmisor = "";
        this._rznSocEmisor = "";
        this._isValidRznSocEmisor = false;
        this._giroEmisor = "";
        this._isValidGiroEmisor = false;
        this._cdgSIISucur = BigInteger.ZERO;
        this._isValidCdgSIISucur = false;
        this._dirOrigen = "";
        this._isValidDirOrigen = false;
        this._cmnaOrigen = "";
        this._isValidCmnaOrigen = false;
        this._ciudadOrigen = "";
        this._isValidCiudadOrigen = false;
        // Builds the static attribute and element tables on first use. The setters index into
        // _elementInfo, so they would hit a null array if this step were skipped. Any failure here
        // is printed and turned into InternalError, so construction never reports a checked
        // exception.
        getClassAttributeInfo();
        getClassElementInfo();
      }
      catch (com.daltenex.ltxmllib12.exceptions.LtException e)
      {
        e.printStackTrace();
        throw new InternalError();
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
        throw new InternalError();
      }
   
  }

  public Object clone() throws CloneNotSupportedException
  {
      
    try
    {
      if (false) {
        throw (LtException) null;
      }
      // super.clone copies every field shallowly. init then resets the fields to defaults, so only
      // values marked valid are copied back below, and an invalid optional value in the source
      // leaves the default in the copy.
      Emisor newObject = (Emisor) super.clone();
      newObject.init();
      // Copied without a flag check because the RUT element has no validity flag. Strings are
      // immutable, so sharing the reference is enough.
      newObject._rUTEmisor = this._rUTEmisor;
      if (this._isValidRznSocEmisor) {
        newObject._rznSocEmisor = this._rznSocEmisor;
      }
      newObject._isValidRznSocEmisor = this._isValidRznSocEmisor;
      if (this._isValidGiroEmisor) {
        newObject._giroEmisor = this._giroEmisor;
      }
      newObject._isValidGiroEmisor = this._isValidGiroEmisor;
      if (this._isValidCdgSIISucur) {
        // Rebuilds the number from its decimal text, so the copy holds a separate BigInteger equal
        // to the source; for example, 12 becomes a new 12.
        newObject._cdgSIISucur = new BigInteger(this._cdgSIISucur.toString());
      }
      newObject._isValidCdgSIISucur = this._isValidCdgSIISucur;
      if (this._isValidDirOrigen) {
        newObject._dirOrigen = this._dirOrigen;
      }
      newObject._isValidDirOrigen = this._isValidDirOrigen;
      if (this._isValidCmnaOrigen) {
        newObject._cmnaOrigen = this._cmnaOrigen;
      }
      newObject._isValidCmnaOrigen = this._isValidCmnaOrigen;
      if (this._isValidCiudadOrigen) {
        newObject._ciudadOrigen = this._ciudadOrigen;
      }
      newObject._isValidCiudadOrigen = this._isValidCiudadOrigen;
      return newObject;
    }
    catch (CloneNotSupportedException e)
    {
      e.printStackTrace(); throw new InternalError();
    }
    catch (com.daltenex.ltxmllib12.exceptions.LtException e)
    {
      e.printStackTrace();
    }
    throw new InternalError();
  }

  public String getTargetNamespace() {
    return "http://www.sii.cl/SiiDte";
  }

  /**
   * Never throws for state reasons: the mandatory value returns the empty string until it is set.
   */
  public String getRUTEmisor() throws com.daltenex.ltxmllib12.exceptions.LtException
  {
      
    return this._rUTEmisor;
  }

  public void setRUTEmisor(String value) throws com.daltenex.ltxmllib12.exceptions.LtException
  {
      
    // The value is normalised before the check so the restriction sees the same text that gets
    // stored. If checkRestriction throws, the field keeps its old value.
    value = WhitespaceUtils.preserve(value);
    // Index 0 is the RUTEmisor entry. Its pattern needs digits, a hyphen, then one digit or K, so
    // 12345678-K fits and 12345678K does not.
    this._elementInfo[0].checkRestriction(value);
    this._rUTEmisor = value;
  }

  public String getRznSocEmisor() throws com.daltenex.ltxmllib12.exceptions.LtException
  {
      
    // Reading an absent optional element is an error rather than a return of the empty default.
    if (!this._isValidRznSocEmisor)
    {
      throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property RznSocEmisor is not valid. Set RznSocEmisorValid = true");
    }
    return this._rznSocEmisor;
  }

  public void setRznSocEmisor(String value) throws com.daltenex.ltxmllib12.exceptions.LtException
  {
      
    value = WhitespaceUtils.preserve(value);
    this._elementInfo[1].checkRestriction(value);
    // A successful set also marks the element present, so callers need not call
    // setValidRznSocEmisor first. A failed check leaves both flag and value unchanged.
    this._isValidRznSocEmisor = true;
    this._rznSocEmisor = value;
  }

  public boolean isValidRznSocEmisor() {
    return this._isValidRznSocEmisor;
  }

  public void setValidRznSocEmisor(boolean value)
    throws com.daltenex.ltxmllib12.exceptions.LtException
  {
      
    // Acts only when the flag actually changes. setRznSocEmisor("") runs first and forces the flag
    // to true, so the flag is assigned afterwards to the requested value. Turning the flag off
    // leaves an empty string; turning it on yields an empty but present element.
    if (value != this._isValidRznSocEmisor)
    {
      setRznSocEmisor("");
      this._isValidRznSocEmisor = value;
    }
  }

  public String getGiroEmisor() throws com.daltenex.ltxmllib12.exceptions.LtException
  {
      
    if (!this._isValidGiroEmisor)
    {
      throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property GiroEmisor is not valid. Set GiroEmisorValid = true");
    }
    return this._giroEmisor;
  }

  public void setGiroEmisor(String value) throws com.daltenex.ltxmllib12.exceptions.LtException
  {
      
    value = WhitespaceUtils.preserve(value);
    this._elementInfo[2].checkRestriction(value);
    this._isValidGiroEmisor = true;
    this._giroEmisor = value;
  }

  public boolean isValidGiroEmisor() {
    return this._isValidGiroEmisor;
  }

  public void setValidGiroEmisor(boolean value)
    throws com.daltenex.ltxmllib12.exceptions.LtException
  {
      
    // Same toggle as setValidRznSocEmisor; the empty string goes through the GiroEmisor
    // restriction at index 2.
    if (value != this._isValidGiroEmisor)
    {
      setGiroEmisor("");
      this._isValidGiroEmisor = value;
    }
  }

  public BigInteger getCdgSIISucur() throws com.daltenex.ltxmllib12.exceptions.LtException
  {
      
    if (!this._isValidCdgSIISucur)
    {
      throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property CdgSIISucur is not valid. Set CdgSIISucurValid = true");
    }
    return this._cdgSIISucur;
  }

  public void setCdgSIISucur(BigInteger value)
    throws com.daltenex.ltxmllib12.exceptions.LtException
  {
      
    // No whitespace step here because the argument is already a number. Index 3 holds the
    // CdgSIISucur entry.
    this._elementInfo[3].checkRestriction(value);
    this._isValidCdgSIISucur = true;
    this._cdgSIISucur = value;
  }

  public boolean isValidCdgSIISucur() {
    return this._isValidCdgSIISucur;
  }

  public void setValidCdgSIISucur(boolean value)
    throws com.daltenex.ltxmllib12.exceptions.LtException
  {
      
    if (value != this._isValidCdgSIISucur)
    {
      // The zero placeholder is assigned directly, as in init(), since it lies below this
      // element's restriction.
      this._cdgSIISucur = BigInteger.ZERO;
      this._isValidCdgSIISucur = value;
    }
  }

  public String getDirOrigen() throws com.daltenex.ltxmllib12.exceptions.LtException
  {
      
    if (!this._isValidDirOrigen)
    {
      throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property DirOrigen is not valid. Set DirOrigenValid = true");
    }
    return this._dirOrigen;
  }

  public void setDirOrigen(String value) throws com.daltenex.ltxmllib12.exceptions.LtException
  {
      
    value = WhitespaceUtils.preserve(value);
    this._elementInfo[4].checkRestriction(value);
    this._isValidDirOrigen = true;
    this._dirOrigen = value;
  }

  public boolean isValidDirOrigen() {
    return this._isValidDirOrigen;
  }

  public void setValidDirOrigen(boolean value)
    throws com.daltenex.ltxmllib12.exceptions.LtException
  {
      
    // Same toggle pattern; the empty string is checked against the DirOrigen restriction at index
    // 4.
    if (value != this._isValidDirOrigen)
    {
      setDirOrigen("");
      this._isValidDirOrigen = value;
    }
  }

  public String getCmnaOrigen() throws com.daltenex.ltxmllib12.exceptions.LtException
  {
      
    if (!this._isValidCmnaOrigen)
    {
      throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property CmnaOrigen is not valid. Set CmnaOrigenValid = true");
    }
    return this._cmnaOrigen;
  }

  public void setCmnaOrigen(String value) throws com.daltenex.ltxmllib12.exceptions.LtException
  {
      
    value = WhitespaceUtils.preserve(value);
    this._elementInfo[5].checkRestriction(value);
    this._isValidCmnaOrigen = true;
    this._cmnaOrigen = value;
  }

  public boolean isValidCmnaOrigen() {
    return this._isValidCmnaOrigen;
  }

  public void setValidCmnaOrigen(boolean value)
    throws com.daltenex.ltxmllib12.exceptions.LtException
  {
      
    // Same toggle pattern; the empty string is checked against the CmnaOrigen restriction at index
    // 5.
    if (value != this._isValidCmnaOrigen)
    {
      setCmnaOrigen("");
      this._isValidCmnaOrigen = value;
    }
  }

  public String getCiudadOrigen() throws com.daltenex.ltxmllib12.exceptions.LtException
  {
      
    if (!this._isValidCiudadOrigen)
    {
      throw new com.daltenex.ltxmllib12.exceptions.LtInvalidStateException("The Property CiudadOrigen is not valid. Set CiudadOrigenValid = true");
    }
    return this._ciudadOrigen;
  }

  public void setCiudadOrigen(String value) throws com.daltenex.ltxmllib12.exceptions.LtException
  {
      
    value = WhitespaceUtils.preserve(value);
    this._elementInfo[6].checkRestriction(value);
    this._isValidCiudadOrigen = true;
    this._ciudadOrigen = value;
  }

  public boolean isValidCiudadOrigen() {
    return this._isValidCiudadOrigen;
  }

  public void setValidCiudadOrigen(boolean value)
    throws com.daltenex.ltxmllib12.exceptions.LtException
  {
      
    // Same toggle pattern; the empty string is checked against the CiudadOrigen restriction at
    // index 6.
    if (value != this._isValidCiudadOrigen)
    {
      setCiudadOrigen("");
      this._isValidCiudadOrigen = value;
    }
  }

  public String getNamespace()
  {
      
    return "http://www.sii.cl/SiiDte";
  }

  public com.daltenex.ltxmllib12.XmlObjectBase getBase()
  {
      
    return this;
  }

  /**
   * Ignores every event; this element holds only primitive values and no child objects.
   */
  protected void onEvent(com.daltenex.ltxmllib12.XmlObjectBase msgSource, int msgType, Object data)
    throws com.daltenex.ltxmllib12.exceptions.LtInvalidStateException
  {
      
  }

  /**
   * These tables are built once per class and shared by every Emisor instance. The instance
   * setters read _elementInfo through this static reference.
   */
  private static com.daltenex.ltxmllib12.ParentElementInfo _parentElementInfo = null;
  private static com.daltenex.ltxmllib12.ElementInfo[] _elementInfo = null;
  private static com.daltenex.ltxmllib12.AttributeInfo[] _attributeInfo = null;

  protected com.daltenex.ltxmllib12.ParentElementInfo getClassInfo()
    throws Exception
  {
      
    if (_parentElementInfo == null)
    {
      // Describes the element as a sequence named Emisor in the SiiDte namespace, so its children
      // follow the table order below.
      _parentElementInfo = new com.daltenex.ltxmllib12.ParentElementInfo(XmlElementGroupType.Sequence, XmlElementType.Element, "Emisor", "http://www.sii.cl/SiiDte", true, false, null, null, ConversionType.type_None, null, false);
    }

    return _parentElementInfo;
  }

  protected com.daltenex.ltxmllib12.ElementInfo[] getClassElementInfo()
    throws Exception
  {
      
    if (_elementInfo == null)
    {
      // Entry order sets both the sequence order of child elements and the indexes the setters
      // use: RUTEmisor 0, RznSocEmisor 1, GiroEmisor 2, CdgSIISucur 3, DirOrigen 4, CmnaOrigen 5,
      // CiudadOrigen 6. Only the first entry is the mandatory kind; the optional ones also name
      // their isValid getter. Getters and setters are looked up by name, so these strings must
      // stay in step with the method names.
      _elementInfo = new com.daltenex.ltxmllib12.ElementInfo[] { new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimMnd("RUTEmisor", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.Emisor", "getRUTEmisor"), findSetterMethod("MiveTro.SiiDte.Emisor", "setRUTEmisor", "java.lang.String"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("[0-9]+-([0-9]|K)", "3", "10", "", "", "", "", "-1")), new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("RznSocEmisor", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.Emisor", "getRznSocEmisor"), findSetterMethod("MiveTro.SiiDte.Emisor", "setRznSocEmisor", "java.lang.String"), findGetterMethod("MiveTro.SiiDte.Emisor", "isValidRznSocEmisor"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1", "100", "", "", "", "", "-1")), new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("GiroEmisor", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.Emisor", "getGiroEmisor"), findSetterMethod("MiveTro.SiiDte.Emisor", "setGiroEmisor", "java.lang.String"), findGetterMethod("MiveTro.SiiDte.Emisor", "isValidGiroEmisor"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1", "80", "", "", "", "", "-1")), new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("CdgSIISucur", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.Emisor", "getCdgSIISucur"), findSetterMethod("MiveTro.SiiDte.Emisor", "setCdgSIISucur", "java.math.BigInteger"), findGetterMethod("MiveTro.SiiDte.Emisor", "isValidCdgSIISucur"), null, null, ConversionType.type_Integer, null, WhitespaceRule.Collapse, new PrimitiveRestrictions("", "-1", "-1", "1", "", "", "", "-1")), new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("DirOrigen", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.Emisor", "getDirOrigen"), findSetterMethod("MiveTro.SiiDte.Emisor", "setDirOrigen", "java.lang.String"), findGetterMethod("MiveTro.SiiDte.Emisor", "isValidDirOrigen"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1", "70", "", "", "", "", "-1")), new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("CmnaOrigen", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.Emisor", "getCmnaOrigen"), findSetterMethod("MiveTro.SiiDte.Emisor", "setCmnaOrigen", "java.lang.String"), findGetterMethod("MiveTro.SiiDte.Emisor", "isValidCmnaOrigen"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1", "20", "", "", "", "", "-1")), new com.daltenex.ltxmllib12.data.ElementInfoSeqPrimOpt("CiudadOrigen", "http://www.sii.cl/SiiDte", findGetterMethod("MiveTro.SiiDte.Emisor", "getCiudadOrigen"), findSetterMethod("MiveTro.SiiDte.Emisor", "setCiudadOrigen", "java.lang.String"), findGetterMethod("MiveTro.SiiDte.Emisor", "isValidCiudadOrigen"), null, null, ConversionType.type_String, null, WhitespaceRule.Preserve, new PrimitiveRestrictions("", "-1", "20", "", "", "", "", "-1")) };
    }
    return _elementInfo;
  }

  protected com.daltenex.ltxmllib12.AttributeInfo[] getClassAttributeInfo()
    throws Exception
  {
      
    if (_attributeInfo == null)
    {
      // Empty array because the element carries only child elements and no attributes.
      _attributeInfo = new com.daltenex.ltxmllib12.AttributeInfo[0];
    }
    return _attributeInfo;
  }
}
