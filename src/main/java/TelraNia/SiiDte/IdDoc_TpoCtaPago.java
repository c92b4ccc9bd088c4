/*
 * Maps the words AHORRO, CORRIENTE and VISTA to three shared instances and back, ordered AHORRO,
 * CORRIENTE, VISTA by declaration.
 */
package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

public class IdDoc_TpoCtaPago implements Comparable
{
  private static int _nextOrdinal = 0;
  private final int _ordinal = _nextOrdinal++;
  private final String _enumValue;
  public static final IdDoc_TpoCtaPago AHORRO = new IdDoc_TpoCtaPago("AHORRO");
  public static final IdDoc_TpoCtaPago CORRIENTE = new IdDoc_TpoCtaPago("CORRIENTE");
  public static final IdDoc_TpoCtaPago VISTA = new IdDoc_TpoCtaPago("VISTA");
  
  public static IdDoc_TpoCtaPago fromString(String enumValue)
    throws LtInvalidValueException
  {
    // String.equals is case-sensitive, so "ahorro" matches nothing and leads to the exception;
    // only whitespace is normalised before the check.
    String enumCollapsedValue = WhitespaceUtils.collapse(enumValue);
    if (AHORRO.toString().equals(enumCollapsedValue)) {
      return AHORRO;
    }
    if (CORRIENTE.toString().equals(enumCollapsedValue)) {
      return CORRIENTE;
    }
    if (VISTA.toString().equals(enumCollapsedValue)) {
      return VISTA;
    }
    throw new LtInvalidValueException("Unknown enumeration value for TelraNia.SiiDte.IdDoc_TpoCtaPago [" + enumValue + "]");
  }
  
  public String toString()
  {
    return this._enumValue;
  }
  
  public int compareTo(Object o)
  {
    // Ordering follows declaration position, not the text itself; for example
    // VISTA.compareTo(AHORRO) = 2 - 0 = 2.
    return this._ordinal - ((IdDoc_TpoCtaPago)o)._ordinal;
  }
  
  private IdDoc_TpoCtaPago(String name)
  {
    this._enumValue = name;
  }
}
