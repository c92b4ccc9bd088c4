/*
 * Two-value enumeration for the letters "N" and "T": fromString returns the matching shared
 * instance after collapsing whitespace, and compareTo places N (ordinal 0) before T (ordinal 1).
 */
package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

public class IdDoc_TpoImpresion implements Comparable
{
  private static int _nextOrdinal = 0;
  private final int _ordinal = _nextOrdinal++;
  private final String _enumValue;
  public static final IdDoc_TpoImpresion N = new IdDoc_TpoImpresion("N");
  public static final IdDoc_TpoImpresion T = new IdDoc_TpoImpresion("T");
  
  public static IdDoc_TpoImpresion fromString(String enumValue)
    throws LtInvalidValueException
  {
    // The check is case-sensitive, so "n" or "t" is rejected with LtInvalidValueException.
    String enumCollapsedValue = WhitespaceUtils.collapse(enumValue);
    if (N.toString().equals(enumCollapsedValue)) {
      return N;
    }
    if (T.toString().equals(enumCollapsedValue)) {
      return T;
    }
    throw new LtInvalidValueException("Unknown enumeration value for TelraNia.SiiDte.IdDoc_TpoImpresion [" + enumValue + "]");
  }
  
  public String toString()
  {
    return this._enumValue;
  }
  
  public int compareTo(Object o)
  {
    // N.compareTo(T) is 0 - 1 = -1, and T.compareTo(N) is 1.
    return this._ordinal - ((IdDoc_TpoImpresion)o)._ordinal;
  }
  
  private IdDoc_TpoImpresion(String name)
  {
    this._enumValue = name;
  }
}
