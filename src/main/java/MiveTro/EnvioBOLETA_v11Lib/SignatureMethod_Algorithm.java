/*
 * Two XML Signature method identifiers, kept as shared constants. fromString maps text onto one of
 * them, toString gives its URI, and compareTo orders them by construction sequence.
 */
package MiveTro.EnvioBOLETA_v11Lib;

import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

public class SignatureMethod_Algorithm implements Comparable
{
  private static int _nextOrdinal = 0;
  /**
   * Each constant takes the next counter value as it is built. The counter is set to 0 before the
   * constants in textual static order, so the rsa constant gets 0 and the dsa constant gets 1.
   */
  private final int  _ordinal     = _nextOrdinal++;
  private final String _enumValue;

  public static SignatureMethod_Algorithm fromString(String enumValue) throws LtInvalidValueException
  {
    // Whitespace is collapsed before matching, so padded input still resolves; the error message
    // shows the raw value.
    final String enumCollapsedValue = WhitespaceUtils.collapse(enumValue);
    if (HttpColonSlashSlashwwwFulshxmldsigHashrsaMinussha1.toString().equals(enumCollapsedValue))
    {
      return HttpColonSlashSlashwwwFulshxmldsigHashrsaMinussha1;
    }
    else if (HttpColonSlashSlashwwwFulshxmldsigHashdsaMinussha1.toString().equals(enumCollapsedValue))
    {
      return HttpColonSlashSlashwwwFulshxmldsigHashdsaMinussha1;
    }

    throw new LtInvalidValueException("Unknown enumeration value for MiveTro.EnvioBOLETA_v11Lib.SignatureMethod_Algorithm ["
                                        + enumValue + "]");
  }

  public static final SignatureMethod_Algorithm HttpColonSlashSlashwwwFulshxmldsigHashrsaMinussha1 = new SignatureMethod_Algorithm("http://www.w3.org/2000/09/xmldsig#rsa-sha1");
  public static final SignatureMethod_Algorithm HttpColonSlashSlashwwwFulshxmldsigHashdsaMinussha1 = new SignatureMethod_Algorithm("http://www.w3.org/2000/09/xmldsig#dsa-sha1");

  public String toString()
  {
    return _enumValue;
  };

  public int compareTo(Object o)
  {
    // The ordinal difference decides the order, e.g. rsa against dsa gives 0 - 1 = -1.
    return this._ordinal -  ((SignatureMethod_Algorithm)o)._ordinal;
  }

  private SignatureMethod_Algorithm(String name)
  {
    this._enumValue = name;
  }
}
