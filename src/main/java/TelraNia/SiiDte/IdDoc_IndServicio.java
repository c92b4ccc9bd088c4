/*
 * Turns the codes "1", "2" and "3" into three shared instances and back, ordering them by
 * declaration. Callers get the same object for equal codes, so instances can be compared with ==.
 */
package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

public class IdDoc_IndServicio implements Comparable
{
  private static int _nextOrdinal = 0;
  private final int _ordinal = _nextOrdinal++;
  private final String _enumValue;
  public static final IdDoc_IndServicio n1 = new IdDoc_IndServicio("1");
  public static final IdDoc_IndServicio n2 = new IdDoc_IndServicio("2");
  public static final IdDoc_IndServicio n3 = new IdDoc_IndServicio("3");
  
  public static IdDoc_IndServicio fromString(String enumValue)
    throws LtInvalidValueException
  {
    // Matching uses the collapsed text, while the error below quotes the original enumValue.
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
    throw new LtInvalidValueException("Unknown enumeration value for TelraNia.SiiDte.IdDoc_IndServicio [" + enumValue + "]");
  }
  
  public String toString()
  {
    return this._enumValue;
  }
  
  public int compareTo(Object o)
  {
    // Ordinals run from 0 to 2, so the result lies between -2 and 2; an argument of another class
    // fails the cast with ClassCastException.
    return this._ordinal - ((IdDoc_IndServicio)o)._ordinal;
  }
  
  private IdDoc_IndServicio(String name)
  {
    this._enumValue = name;
  }
}
