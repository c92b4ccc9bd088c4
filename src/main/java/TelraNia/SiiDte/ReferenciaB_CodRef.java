/*
 * Defines the three allowed CodRef values as shared constants, with lookup from text and ordering
 * by declaration order.
 */
package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

public class ReferenciaB_CodRef implements Comparable
{
 private static int _nextOrdinal  = 0;
 /**
  * Each constant takes the next counter value as it is created, giving n1 0, n2 1 and n3 2.
  */
 private final int _ordinal = _nextOrdinal++;
 private final String _enumValue;
 
 
    public static final ReferenciaB_CodRef n1 =
      new ReferenciaB_CodRef("1");
 public static final ReferenciaB_CodRef n2 =
      new ReferenciaB_CodRef("2");
 public static final ReferenciaB_CodRef n3 =
      new ReferenciaB_CodRef("3");
 
 /**
  * Whitespace is collapsed first, so " 2 " returns n2; any other text throws an exception that
  * quotes the raw input.
  */
 public static ReferenciaB_CodRef fromString( 
     String enumValue)
        throws LtInvalidValueException
 {
 String enumCollapsedValue = WhitespaceUtils.collapse(enumValue);
 if(n1.toString().equals(enumCollapsedValue))
 return n1;
 if(n2.toString().equals(enumCollapsedValue))
 return n2;
 if(n3.toString().equals(enumCollapsedValue))
 return n3;
 
 throw new LtInvalidValueException(
   "Unknown enumeration value for TelraNia.SiiDte.ReferenciaB_CodRef ["
     + enumValue + "]");
 }
 
 public String toString()
 {
 return _enumValue;
 }
 
 public int compareTo(Object o)
 {
   // Returns the difference of the ordinals, so n1 against n3 gives -2; an argument of another
   // type fails the cast.
   return _ordinal - ((ReferenciaB_CodRef)o)._ordinal;
 }
 
 private ReferenciaB_CodRef(String name)
 {
   _enumValue = name;
 }
}
