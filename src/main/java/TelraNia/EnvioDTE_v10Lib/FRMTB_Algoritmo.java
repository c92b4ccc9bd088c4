/*
 * Fixed set of two algorithm names held as constant instances behind a private constructor, looked
 * up from text by fromString.
 */
package TelraNia.EnvioDTE_v10Lib;

import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

public class FRMTB_Algoritmo implements Comparable{
private static int _nextOrdinal = 0;
/**
 * Numbered in creation order: SHA1withRSA is 0, SHA1withDSA is 1.
 */
private final int _ordinal = _nextOrdinal++;
private final String _enumValue;
public static final FRMTB_Algoritmo SHA1withRSA = new FRMTB_Algoritmo("SHA1withRSA");
public static final FRMTB_Algoritmo SHA1withDSA = new FRMTB_Algoritmo("SHA1withDSA");
public static FRMTB_Algoritmo fromString(String enumValue) throws LtInvalidValueException{
// Whitespace is collapsed before an exact, case-sensitive comparison; unmatched text throws with
// the original input in the message.
String enumCollapsedValue = WhitespaceUtils.collapse(enumValue);
if(SHA1withRSA.toString().equals(enumCollapsedValue)) return SHA1withRSA;
if(SHA1withDSA.toString().equals(enumCollapsedValue)) return SHA1withDSA;
{throw (new LtInvalidValueException("Unknown enumeration value for TelraNia.EnvioDTE_v10Lib.FRMTB_Algoritmo [" + enumValue + "]"));}
}

public String toString(){return _enumValue;}
/**
 * Ordinal difference; SHA1withDSA against SHA1withRSA gives 1 - 0 = 1.
 */
public int compareTo(Object o){return this._ordinal - ((FRMTB_Algoritmo)o)._ordinal;}
private FRMTB_Algoritmo(String name){_enumValue = name;}
}
