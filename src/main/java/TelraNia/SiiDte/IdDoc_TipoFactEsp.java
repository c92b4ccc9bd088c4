/*
 * Single-instance enumeration for the code "1"; fromString yields n1 for a matching collapsed
 * input and throws LtInvalidValueException for any other.
 */
package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

public class IdDoc_TipoFactEsp implements Comparable
{
  private static int _nextOrdinal = 0;
  private final int _ordinal = _nextOrdinal++;
  private final String _enumValue;
  public static final IdDoc_TipoFactEsp n1 = new IdDoc_TipoFactEsp("1");
  
  public static IdDoc_TipoFactEsp fromString(String enumValue)
    throws LtInvalidValueException
  {
    String enumCollapsedValue = WhitespaceUtils.collapse(enumValue);
    if (n1.toString().equals(enumCollapsedValue)) {
      return n1;
    }
    throw new LtInvalidValueException("Unknown enumeration value for TelraNia.SiiDte.IdDoc_TipoFactEsp [" + enumValue + "]");
  }
  
  public String toString()
  {
    return this._enumValue;
  }
  
  public int compareTo(Object o)
  {
    // Only n1 exists, so the result is 0; an argument of another class throws ClassCastException
    // at the cast.
    return this._ordinal - ((IdDoc_TipoFactEsp)o)._ordinal;
  }
  
  private IdDoc_TipoFactEsp(String name)
  {
    this._enumValue = name;
  }
}
