/*
 * A one-value enumeration: the sole instance n1 prints as "1", and fromString returns it only when
 * the whitespace-collapsed input equals "1", otherwise throwing LtInvalidValueException.
 */
package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

public class IdDoc_IndNoRebaja implements Comparable
{
  private static int _nextOrdinal = 0;
  private final int _ordinal = _nextOrdinal++;
  private final String _enumValue;
  public static final IdDoc_IndNoRebaja n1 = new IdDoc_IndNoRebaja("1");
  
  public static IdDoc_IndNoRebaja fromString(String enumValue)
    throws LtInvalidValueException
  {
    String enumCollapsedValue = WhitespaceUtils.collapse(enumValue);
    if (n1.toString().equals(enumCollapsedValue)) {
      return n1;
    }
    throw new LtInvalidValueException("Unknown enumeration value for TelraNia.SiiDte.IdDoc_IndNoRebaja [" + enumValue + "]");
  }
  
  public String toString()
  {
    return this._enumValue;
  }
  
  public int compareTo(Object o)
  {
    // n1 is the only instance the private constructor ever builds, so this subtraction is 0 - 0
    // and always yields 0.
    return this._ordinal - ((IdDoc_IndNoRebaja)o)._ordinal;
  }
  
  private IdDoc_IndNoRebaja(String name)
  {
    this._enumValue = name;
  }
}
