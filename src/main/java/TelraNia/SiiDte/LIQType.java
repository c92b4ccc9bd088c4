/*
 * Models a closed set of string codes that holds only the value 43. fromString collapses
 * whitespace in the input and returns that shared instance, and compareTo orders instances by
 * creation order.
 */
package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

public class LIQType implements Comparable {

  /**
   * Declared above n43, so it is already 0 when n43 is built, which gives n43 ordinal 0.
   */
  private static int _nextOrdinal = 0;

  private final int _ordinal = _nextOrdinal++;

  private final String _enumValue;

  public static final LIQType n43 = new LIQType("43");

  public static LIQType fromString(String enumValue) throws LtInvalidValueException
  {

    String enumCollapsedValue;

    enumCollapsedValue = WhitespaceUtils.collapse(enumValue);

    // check for the enum value
    if (n43.toString().equals(enumCollapsedValue)) { return n43; }

    // unknown enum so throw
    throw new LtInvalidValueException("Unknown enumeration value for TelraNia.SiiDte.LIQType [" + enumValue
        + "]");

  }

  public String toString()
  {
    return _enumValue;
  }

  public int compareTo(Object o)
  {
    return _ordinal - ((LIQType) o)._ordinal;
  }

  private LIQType(String name)
  {
    _enumValue = name;
  }
}
