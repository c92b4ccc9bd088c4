/*
 * Defines the single allowed IndGlobal value, 1, as a shared constant, with lookup from text and
 * comparison.
 */
package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

public class ReferenciaB_IndGlobal implements Comparable
{
 private static int _nextOrdinal  = 0;
 /**
  * n1 is created first and alone, so it gets ordinal 0 and compareTo between n1 and itself returns
  * 0.
  */
 private final int _ordinal = _nextOrdinal++;
 private final String _enumValue;
 
 
    public static final ReferenciaB_IndGlobal n1 =
      new ReferenciaB_IndGlobal("1");
 
 /**
  * Whitespace is collapsed first, so " 1 " gives n1; any other text throws
  * LtInvalidValueException.
  */
 public static ReferenciaB_IndGlobal fromString( 
     String enumValue)
        throws LtInvalidValueException
 {
 String enumCollapsedValue = WhitespaceUtils.collapse(enumValue);
 if(n1.toString().equals(enumCollapsedValue))
 return n1;
 
 throw new LtInvalidValueException(
   "Unknown enumeration value for TelraNia.SiiDte.ReferenciaB_IndGlobal ["
     + enumValue + "]");
 }
 
 public String toString()
 {
 return _enumValue;
 }
 
 public int compareTo(Object o)
 {
   return _ordinal - ((ReferenciaB_IndGlobal)o)._ordinal;
 }
 
 /**
  * The constructor is private, so n1 is the only instance and fromString can only ever return it.
  */
 private ReferenciaB_IndGlobal(String name)
 {
   _enumValue = name;
 }
}
