/*
 * A single-value enumeration whose only instance, n1, has the text "1"; fromString returns it for
 * matching text and throws otherwise.
 */
package TelraNia.SiiDte;

public class Referencia_IndGlobal implements Comparable
{
  /*
   * Generated type safe enumeration pattern, i.e.
   * - Private constructor
   * - Enum value defined in the type
   */

  private static int _nextOrdinal = 0;
  /**
   * n1 is the only instance, so its ordinal is 0 and compareTo between two instances always
   * returns 0.
   */
  private final int _ordinal = _nextOrdinal++;

  private final java.lang.String _enumValue;

  public final static Referencia_IndGlobal n1 = new Referencia_IndGlobal("1");

  public static Referencia_IndGlobal fromString(java.lang.String enumValue) throws com.daltenex.ltxmllib12.exceptions.LtInvalidValueException
  {
    // Leading, trailing and repeated whitespace are collapsed before comparing, so " 1 " is
    // accepted.
    java.lang.String enumCollapsedValue = com.daltenex.ltxmllib12.WhitespaceUtils.collapse(enumValue);

    if (n1.toString().equals(enumCollapsedValue))
    {
      return n1;
    }

    throw new com.daltenex.ltxmllib12.exceptions.LtInvalidValueException("Unknown enumeration value for TelraNia.SiiDte.Referencia_IndGlobal [" + enumValue + "]");
  }

  public java.lang.String toString()
  {
    return _enumValue;
  }

  public int compareTo(Object o)
  {
    return _ordinal - ((Referencia_IndGlobal) o)._ordinal;
  }

  private Referencia_IndGlobal(java.lang.String name)
  {
    _enumValue = name;
  }
}
