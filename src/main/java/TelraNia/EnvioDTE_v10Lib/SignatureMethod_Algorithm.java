/*
 * Holds the two XML Signature method identifiers, RSA-SHA1 and DSA-SHA1, as constant instances of
 * a class with a private constructor; fromString looks one up from text.
 */
package TelraNia.EnvioDTE_v10Lib;

import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

public class SignatureMethod_Algorithm implements Comparable{
private static int _nextOrdinal = 0;
/**
 * Assigned from a counter at creation, so the RSA constant gets 0 and the DSA constant 1.
 */
private final int _ordinal = _nextOrdinal++;
private final String _enumValue;
public static final SignatureMethod_Algorithm HttpColonSlashSlashwwwFulshxmldsigHashrsaMinussha1 = new SignatureMethod_Algorithm("http://www.w3.org/2000/09/xmldsig#rsa-sha1");
public static final SignatureMethod_Algorithm HttpColonSlashSlashwwwFulshxmldsigHashdsaMinussha1 = new SignatureMethod_Algorithm("http://www.w3.org/2000/09/xmldsig#dsa-sha1");
public static SignatureMethod_Algorithm fromString(String enumValue) throws LtInvalidValueException{
// Whitespace is collapsed, then the text must equal a full identifier exactly; a bare "rsa-sha1"
// matches neither and throws LtInvalidValueException naming the input.
String enumCollapsedValue = WhitespaceUtils.collapse(enumValue);
if(HttpColonSlashSlashwwwFulshxmldsigHashrsaMinussha1.toString().equals(enumCollapsedValue)) return HttpColonSlashSlashwwwFulshxmldsigHashrsaMinussha1;
if(HttpColonSlashSlashwwwFulshxmldsigHashdsaMinussha1.toString().equals(enumCollapsedValue)) return HttpColonSlashSlashwwwFulshxmldsigHashdsaMinussha1;
{throw (new LtInvalidValueException("Unknown enumeration value for TelraNia.EnvioDTE_v10Lib.SignatureMethod_Algorithm [" + enumValue + "]"));}
}

public String toString(){return _enumValue;}
/**
 * Ordinal difference: the RSA constant against the DSA one gives 0 - 1 = -1.
 */
public int compareTo(Object o){return this._ordinal - ((SignatureMethod_Algorithm)o)._ordinal;}
private SignatureMethod_Algorithm(String name){_enumValue = name;}
}
