/*
 * Provides three shared instances for the codes "1", "2" and "3", with parsing through fromString,
 * text output through toString and ordering by declaration position through compareTo.
 */
package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

public class IdDoc_TipoDespacho implements Comparable
{
  private static int _nextOrdinal = 0;
  private final int _ordinal = _nextOrdinal++;
  private final String _enumValue;
  public static final IdDoc_TipoDespacho n1 = new IdDoc_TipoDespacho("1");
  public static final IdDoc_TipoDespacho n2 = new IdDoc_TipoDespacho("2");
  public static final IdDoc_TipoDespacho n3 = new IdDoc_TipoDespacho("3");
  
  public static IdDoc_TipoDespacho fromString(String enumValue)
    throws LtInvalidValueException
  {
    // Input is compared only after collapsing, and the first equal constant wins; since the three
    // codes differ, at most one can match.
    String enumCollapsedValue = WhitespaceUtils.collapse(enumValue);
    if (n1.toString().equals(enumCollapsedValue)) {
      return n1;
    }
    if (n2.toString().equals(enumCollapsedValue)) {
      return n2;
    }
    if (n3.toString().equals(enumCollapsedValue)) {
      return n3;
    }
    throw new LtInvalidValueException("Unknown enumeration value for TelraNia.SiiDte.IdDoc_TipoDespacho [" + enumValue + "]");
  }
  
  public String toString()
  {
    return this._enumValue;
  }
  
  public int compareTo(Object o)
  {
    // n1, n2 and n3 hold ordinals 0, 1 and 2, so for example n3.compareTo(n1) = 2.
    return this._ordinal - ((IdDoc_TipoDespacho)o)._ordinal;
  }
  
  private IdDoc_TipoDespacho(String name)
  {
    this._enumValue = name;
  }
}
