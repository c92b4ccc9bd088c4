/*
 * Parses and prints a closed set of three codes as shared singleton instances, ordered by the
 * position in which they are declared. fromString collapses whitespace in its input and returns
 * the constant whose text matches.
 */
package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

public class IdDoc_FmaPago implements Comparable
{
  private static int _nextOrdinal = 0;
  /**
   * Runs before the constructor body, so n1, n2 and n3 receive ordinals 0, 1 and 2 in declaration
   * order.
   */
  private final int _ordinal = _nextOrdinal++;
  private final String _enumValue;
  public static final IdDoc_FmaPago n1 = new IdDoc_FmaPago("1");
  public static final IdDoc_FmaPago n2 = new IdDoc_FmaPago("2");
  public static final IdDoc_FmaPago n3 = new IdDoc_FmaPago("3");
  
  public static IdDoc_FmaPago fromString(String enumValue)
    throws LtInvalidValueException
  {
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
    // Reached for any input whose collapsed form matches none of the three codes; the message
    // quotes the raw argument, not the collapsed one.
    throw new LtInvalidValueException("Unknown enumeration value for TelraNia.SiiDte.IdDoc_FmaPago [" + enumValue + "]");
  }
  
  public String toString()
  {
    return this._enumValue;
  }
  
  public int compareTo(Object o)
  {
    return this._ordinal - ((IdDoc_FmaPago)o)._ordinal;
  }
  
  private IdDoc_FmaPago(String name)
  {
    this._enumValue = name;
  }
}
