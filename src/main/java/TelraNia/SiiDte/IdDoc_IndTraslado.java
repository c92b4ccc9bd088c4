/*
 * Represents nine codes, "1" through "9", as fixed instances that can be parsed from text, printed
 * and ordered. fromString collapses the input's whitespace and tries the constants in declaration
 * order, returning the first whose text equals it. compareTo ranks instances by the ordinal each
 * took from a shared counter when the class was initialised.
 */
package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

public class IdDoc_IndTraslado implements Comparable
{
  private static int _nextOrdinal = 0;
  /**
   * The counter hands out 0 to 8 to n1 through n9, matching their declaration order.
   */
  private final int _ordinal = _nextOrdinal++;
  private final String _enumValue;
  public static final IdDoc_IndTraslado n1 = new IdDoc_IndTraslado("1");
  public static final IdDoc_IndTraslado n2 = new IdDoc_IndTraslado("2");
  public static final IdDoc_IndTraslado n3 = new IdDoc_IndTraslado("3");
  public static final IdDoc_IndTraslado n4 = new IdDoc_IndTraslado("4");
  public static final IdDoc_IndTraslado n5 = new IdDoc_IndTraslado("5");
  public static final IdDoc_IndTraslado n6 = new IdDoc_IndTraslado("6");
  public static final IdDoc_IndTraslado n7 = new IdDoc_IndTraslado("7");
  public static final IdDoc_IndTraslado n8 = new IdDoc_IndTraslado("8");
  public static final IdDoc_IndTraslado n9 = new IdDoc_IndTraslado("9");
  
  public static IdDoc_IndTraslado fromString(String enumValue)
    throws LtInvalidValueException
  {
    // Equality is an exact string comparison, so a code such as "01" does not match n1 and ends in
    // the exception.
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
    if (n4.toString().equals(enumCollapsedValue)) {
      return n4;
    }
    if (n5.toString().equals(enumCollapsedValue)) {
      return n5;
    }
    if (n6.toString().equals(enumCollapsedValue)) {
      return n6;
    }
    if (n7.toString().equals(enumCollapsedValue)) {
      return n7;
    }
    if (n8.toString().equals(enumCollapsedValue)) {
      return n8;
    }
    if (n9.toString().equals(enumCollapsedValue)) {
      return n9;
    }
    throw new LtInvalidValueException("Unknown enumeration value for TelraNia.SiiDte.IdDoc_IndTraslado [" + enumValue + "]");
  }
  
  public String toString()
  {
    return this._enumValue;
  }
  
  public int compareTo(Object o)
  {
    // Example: n9.compareTo(n2) gives 8 - 1 = 7, a positive result meaning n9 sorts after n2.
    return this._ordinal - ((IdDoc_IndTraslado)o)._ordinal;
  }
  
  private IdDoc_IndTraslado(String name)
  {
    this._enumValue = name;
  }
}
