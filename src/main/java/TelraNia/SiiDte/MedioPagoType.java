/*
 * Maps seven payment-method codes to shared instances, each taking the next ordinal as the class
 * initializes. fromString collapses whitespace, checks the codes in declaration order and throws
 * LtInvalidValueException when none match; compareTo orders by ordinal.
 */
package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

public class MedioPagoType implements Comparable
{

  /**
   * Must stay above the constants because static initializers run in textual order, so CH gets 0
   * and OT gets 6.
   */
  private static int _nextOrdinal = 0;

  private final int _ordinal = _nextOrdinal++;

  private final String _enumValue;

  public static final MedioPagoType CH = new MedioPagoType("CH");
  public static final MedioPagoType LT = new MedioPagoType("LT");
  public static final MedioPagoType EF = new MedioPagoType("EF");
  public static final MedioPagoType PE = new MedioPagoType("PE");
  public static final MedioPagoType TC = new MedioPagoType("TC");
  public static final MedioPagoType CF = new MedioPagoType("CF");
  public static final MedioPagoType OT = new MedioPagoType("OT");

  public static MedioPagoType fromString(String enumValue) throws LtInvalidValueException
  {

    String enumCollapsedValue;

    // Collapsing first lets an input like " CH " match CH, while the error below reports the raw
    // input.
    enumCollapsedValue = WhitespaceUtils.collapse(enumValue);

    // check for the enum value
    if (CH.toString().equals(enumCollapsedValue))
    {
      return CH;
    }
    if (LT.toString().equals(enumCollapsedValue))
    {
      return LT;
    }
    if (EF.toString().equals(enumCollapsedValue))
    {
      return EF;
    }
    if (PE.toString().equals(enumCollapsedValue))
    {
      return PE;
    }
    if (TC.toString().equals(enumCollapsedValue))
    {
      return TC;
    }
    if (CF.toString().equals(enumCollapsedValue))
    {
      return CF;
    }
    if (OT.toString().equals(enumCollapsedValue))
    {
      return OT;
    }

    // unknown enum so throw
    throw new LtInvalidValueException("Unknown enumeration value for TelraNia.SiiDte.MedioPagoType [" + enumValue
        + "]");

  }

  public String toString()
  {
    return _enumValue;
  }

  public int compareTo(Object o)
  {
    // Subtracting ordinals gives the sign of the order; for example, CH compared with OT gives 0 -
    // 6 = -6.
    return _ordinal - ((MedioPagoType) o)._ordinal;
  }

  private MedioPagoType(String name)
  {
    _enumValue = name;
  }
}
