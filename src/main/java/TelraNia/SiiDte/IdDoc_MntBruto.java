/*
 * Wraps the single code "1" in one shared instance: fromString returns n1 when the collapsed input
 * equals "1" and otherwise throws LtInvalidValueException naming the class and the raw input.
 */
package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

public class IdDoc_MntBruto implements Comparable
{
  private static int _nextOrdinal = 0;
  private final int _ordinal = _nextOrdinal++;
  private final String _enumValue;
  public static final IdDoc_MntBruto n1 = new IdDoc_MntBruto("1");
  
  public static IdDoc_MntBruto fromString(String enumValue)
    throws LtInvalidValueException
  {
    String enumCollapsedValue = WhitespaceUtils.collapse(enumValue);
    // n1's text is the "1" passed to its constructor, so that is the only accepted value.
    if (n1.toString().equals(enumCollapsedValue)) {
      return n1;
    }
    throw new LtInvalidValueException("Unknown enumeration value for TelraNia.SiiDte.IdDoc_MntBruto [" + enumValue + "]");
  }
  
  public String toString()
  {
    return this._enumValue;
  }
  
  public int compareTo(Object o)
  {
    return this._ordinal - ((IdDoc_MntBruto)o)._ordinal;
  }
  
  private IdDoc_MntBruto(String name)
  {
    this._enumValue = name;
  }
}
