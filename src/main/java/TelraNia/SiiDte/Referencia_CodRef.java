/*
 * A fixed set of three string values, n1, n2 and n3, each a single instance; fromString maps text
 * to one of them and toString gives the text back.
 */
package TelraNia.SiiDte;

public class Referencia_CodRef implements Comparable
{
  /*
   * Generated type safe enumeration pattern, i.e.
   * - Private constructor
   * - Enum value defined in the type
   */

  private static int _nextOrdinal = 0;
  /**
   * Static initializers run in textual order, so _nextOrdinal is 0 before the constants are built,
   * and n1, n2 and n3 get ordinals 0, 1 and 2.
   */
  private final int _ordinal = _nextOrdinal++;

  private final java.lang.String _enumValue;

  public final static Referencia_CodRef n1 = new Referencia_CodRef("1");
  public final static Referencia_CodRef n2 = new Referencia_CodRef("2");
  public final static Referencia_CodRef n3 = new Referencia_CodRef("3");

  public static Referencia_CodRef fromString(java.lang.String enumValue) throws com.daltenex.ltxmllib12.exceptions.LtInvalidValueException
  {
    // Whitespace is collapsed first, so " 2 " matches n2. A value that matches nothing raises the
    // exception, which quotes the original text.
    java.lang.String enumCollapsedValue = com.daltenex.ltxmllib12.WhitespaceUtils.collapse(enumValue);

    if (n1.toString().equals(enumCollapsedValue))
    {
      return n1;
    }

    if (n2.toString().equals(enumCollapsedValue))
    {
      return n2;
    }

    if (n3.toString().equals(enumCollapsedValue))
    {
      return n3;
    }

    throw new com.daltenex.ltxmllib12.exceptions.LtInvalidValueException("Unknown enumeration value for TelraNia.SiiDte.Referencia_CodRef [" + enumValue + "]");
  }

  public java.lang.String toString()
  {
    return _enumValue;
  }

  public int compareTo(Object o)
  {
    // Ordinal difference gives declaration order, for example n3 compared with n1 yields 2; an
    // argument of another type fails the cast.
    return _ordinal - ((Referencia_CodRef) o)._ordinal;
  }

  private Referencia_CodRef(java.lang.String name)
  {
    _enumValue = name;
  }
}
