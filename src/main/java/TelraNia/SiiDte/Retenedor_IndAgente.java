/*
 * A single-value enumeration with one instance, R, which Retenedor uses as its default IndAgente
 * value and reads back through fromString.
 */
package TelraNia.SiiDte;

public class Retenedor_IndAgente implements Comparable
{
  /*
   * Generated type safe enumeration pattern, i.e.
   * - Private constructor
   * - Enum value defined in the type
   */

  private static int _nextOrdinal = 0;
  private final int _ordinal = _nextOrdinal++;

  private final java.lang.String _enumValue;

  /**
   * R is both the only accepted value and the value Retenedor.init assigns, so a new Retenedor
   * already holds a value that fromString accepts.
   */
  public final static Retenedor_IndAgente R = new Retenedor_IndAgente("R");

  public static Retenedor_IndAgente fromString(java.lang.String enumValue) throws com.daltenex.ltxmllib12.exceptions.LtInvalidValueException
  {
    // Collapsing whitespace lets " R " resolve to R; any other text throws.
    java.lang.String enumCollapsedValue = com.daltenex.ltxmllib12.WhitespaceUtils.collapse(enumValue);

    if (R.toString().equals(enumCollapsedValue))
    {
      return R;
    }

    throw new com.daltenex.ltxmllib12.exceptions.LtInvalidValueException("Unknown enumeration value for TelraNia.SiiDte.Retenedor_IndAgente [" + enumValue + "]");
  }

  public java.lang.String toString()
  {
    return _enumValue;
  }

  public int compareTo(Object o)
  {
    return _ordinal - ((Retenedor_IndAgente) o)._ordinal;
  }

  private Retenedor_IndAgente(java.lang.String name)
  {
    _enumValue = name;
  }
}
