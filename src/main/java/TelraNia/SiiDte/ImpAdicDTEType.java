/*
 * Enumerates 44 fixed numeric codes, from "14" up to "481", as shared instances that can be parsed
 * from text, printed and ordered. Each constant takes its ordinal from a static counter as the
 * class initialises, so ordering follows declaration position, not numeric value. fromString
 * collapses whitespace and checks the constants one by one in that same order, returning the first
 * with equal text or throwing LtInvalidValueException. The private constructor makes these 44
 * objects the only instances, so equal codes always give the same object.
 */
package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

public class ImpAdicDTEType implements Comparable
{
  /**
   * Static initialisers run top to bottom, so this counter is set to 0 before any constant below
   * is constructed.
   */
  private static int _nextOrdinal = 0;
  /**
   * n14 gets 0, n15 gets 1, and so on up to n481 at 43.
   */
  private final int _ordinal = _nextOrdinal++;
  private final String _enumValue;
  /**
   * The codes are not contiguous: gaps such as 20 to 22, 29, 42 and 43 have no constant and are
   * rejected by fromString.
   */
  public static final ImpAdicDTEType n14 = new ImpAdicDTEType("14");
  public static final ImpAdicDTEType n15 = new ImpAdicDTEType("15");
  public static final ImpAdicDTEType n16 = new ImpAdicDTEType("16");
  public static final ImpAdicDTEType n17 = new ImpAdicDTEType("17");
  public static final ImpAdicDTEType n18 = new ImpAdicDTEType("18");
  public static final ImpAdicDTEType n19 = new ImpAdicDTEType("19");
  public static final ImpAdicDTEType n23 = new ImpAdicDTEType("23");
  public static final ImpAdicDTEType n24 = new ImpAdicDTEType("24");
  public static final ImpAdicDTEType n25 = new ImpAdicDTEType("25");
  public static final ImpAdicDTEType n26 = new ImpAdicDTEType("26");
  public static final ImpAdicDTEType n27 = new ImpAdicDTEType("27");
  public static final ImpAdicDTEType n28 = new ImpAdicDTEType("28");
  public static final ImpAdicDTEType n30 = new ImpAdicDTEType("30");
  public static final ImpAdicDTEType n31 = new ImpAdicDTEType("31");
  public static final ImpAdicDTEType n32 = new ImpAdicDTEType("32");
  public static final ImpAdicDTEType n33 = new ImpAdicDTEType("33");
  public static final ImpAdicDTEType n34 = new ImpAdicDTEType("34");
  public static final ImpAdicDTEType n35 = new ImpAdicDTEType("35");
  public static final ImpAdicDTEType n36 = new ImpAdicDTEType("36");
  public static final ImpAdicDTEType n37 = new ImpAdicDTEType("37");
  public static final ImpAdicDTEType n38 = new ImpAdicDTEType("38");
  public static final ImpAdicDTEType n39 = new ImpAdicDTEType("39");
  public static final ImpAdicDTEType n40 = new ImpAdicDTEType("40");
  public static final ImpAdicDTEType n41 = new ImpAdicDTEType("41");
  public static final ImpAdicDTEType n44 = new ImpAdicDTEType("44");
  public static final ImpAdicDTEType n45 = new ImpAdicDTEType("45");
  public static final ImpAdicDTEType n46 = new ImpAdicDTEType("46");
  public static final ImpAdicDTEType n47 = new ImpAdicDTEType("47");
  public static final ImpAdicDTEType n48 = new ImpAdicDTEType("48");
  public static final ImpAdicDTEType n49 = new ImpAdicDTEType("49");
  public static final ImpAdicDTEType n50 = new ImpAdicDTEType("50");
  public static final ImpAdicDTEType n51 = new ImpAdicDTEType("51");
  public static final ImpAdicDTEType n52 = new ImpAdicDTEType("52");
  public static final ImpAdicDTEType n53 = new ImpAdicDTEType("53");
  public static final ImpAdicDTEType n54 = new ImpAdicDTEType("54");
  public static final ImpAdicDTEType n55 = new ImpAdicDTEType("55");
  /**
   * The last eight codes have three digits; declaring them after n55 keeps declaration order and
   * numeric order aligned, so compareTo agrees with numeric order for this list.
   */
  public static final ImpAdicDTEType n271 = new ImpAdicDTEType("271");
  public static final ImpAdicDTEType n301 = new ImpAdicDTEType("301");
  public static final ImpAdicDTEType n321 = new ImpAdicDTEType("321");
  public static final ImpAdicDTEType n331 = new ImpAdicDTEType("331");
  public static final ImpAdicDTEType n341 = new ImpAdicDTEType("341");
  public static final ImpAdicDTEType n361 = new ImpAdicDTEType("361");
  public static final ImpAdicDTEType n371 = new ImpAdicDTEType("371");
  public static final ImpAdicDTEType n481 = new ImpAdicDTEType("481");
  
  /**
   * A new code needs both a constant above and a branch here; a constant without a branch can be
   * printed but never parsed back.
   */
  public static ImpAdicDTEType fromString(String enumValue)
    throws LtInvalidValueException
  {
    // Only whitespace is normalised; the comparison stays textual, so "014" or "14.0" does not
    // match n14.
    String enumCollapsedValue = WhitespaceUtils.collapse(enumValue);
    if (n14.toString().equals(enumCollapsedValue)) {
      return n14;
    }
    if (n15.toString().equals(enumCollapsedValue)) {
      return n15;
    }
    if (n16.toString().equals(enumCollapsedValue)) {
      return n16;
    }
    if (n17.toString().equals(enumCollapsedValue)) {
      return n17;
    }
    if (n18.toString().equals(enumCollapsedValue)) {
      return n18;
    }
    if (n19.toString().equals(enumCollapsedValue)) {
      return n19;
    }
    if (n23.toString().equals(enumCollapsedValue)) {
      return n23;
    }
    if (n24.toString().equals(enumCollapsedValue)) {
      return n24;
    }
    if (n25.toString().equals(enumCollapsedValue)) {
      return n25;
    }
    if (n26.toString().equals(enumCollapsedValue)) {
      return n26;
    }
    if (n27.toString().equals(enumCollapsedValue)) {
      return n27;
    }
    if (n28.toString().equals(enumCollapsedValue)) {
      return n28;
    }
    if (n30.toString().equals(enumCollapsedValue)) {
      return n30;
    }
    if (n31.toString().equals(enumCollapsedValue)) {
      return n31;
    }
    if (n32.toString().equals(enumCollapsedValue)) {
      return n32;
    }
    if (n33.toString().equals(enumCollapsedValue)) {
      return n33;
    }
    if (n34.toString().equals(enumCollapsedValue)) {
      return n34;
    }
    if (n35.toString().equals(enumCollapsedValue)) {
      return n35;
    }
    if (n36.toString().equals(enumCollapsedValue)) {
      return n36;
    }
    if (n37.toString().equals(enumCollapsedValue)) {
      return n37;
    }
    if (n38.toString().equals(enumCollapsedValue)) {
      return n38;
    }
    if (n39.toString().equals(enumCollapsedValue)) {
      return n39;
    }
    if (n40.toString().equals(enumCollapsedValue)) {
      return n40;
    }
    if (n41.toString().equals(enumCollapsedValue)) {
      return n41;
    }
    if (n44.toString().equals(enumCollapsedValue)) {
      return n44;
    }
    if (n45.toString().equals(enumCollapsedValue)) {
      return n45;
    }
    if (n46.toString().equals(enumCollapsedValue)) {
      return n46;
    }
    if (n47.toString().equals(enumCollapsedValue)) {
      return n47;
    }
    if (n48.toString().equals(enumCollapsedValue)) {
      return n48;
    }
    if (n49.toString().equals(enumCollapsedValue)) {
      return n49;
    }
    if (n50.toString().equals(enumCollapsedValue)) {
      return n50;
    }
    if (n51.toString().equals(enumCollapsedValue)) {
      return n51;
    }
    if (n52.toString().equals(enumCollapsedValue)) {
      return n52;
    }
    if (n53.toString().equals(enumCollapsedValue)) {
      return n53;
    }
    if (n54.toString().equals(enumCollapsedValue)) {
      return n54;
    }
    if (n55.toString().equals(enumCollapsedValue)) {
      return n55;
    }
    if (n271.toString().equals(enumCollapsedValue)) {
      return n271;
    }
    if (n301.toString().equals(enumCollapsedValue)) {
      return n301;
    }
    if (n321.toString().equals(enumCollapsedValue)) {
      return n321;
    }
    if (n331.toString().equals(enumCollapsedValue)) {
      return n331;
    }
    if (n341.toString().equals(enumCollapsedValue)) {
      return n341;
    }
    if (n361.toString().equals(enumCollapsedValue)) {
      return n361;
    }
    if (n371.toString().equals(enumCollapsedValue)) {
      return n371;
    }
    if (n481.toString().equals(enumCollapsedValue)) {
      return n481;
    }
    // An unknown value costs all 44 comparisons before reaching this throw, and the message shows
    // the input as given, before collapsing.
    throw new LtInvalidValueException("Unknown enumeration value for TelraNia.SiiDte.ImpAdicDTEType [" + enumValue + "]");
  }
  
  /**
   * Returns exactly the code given to the constructor, so fromString(x.toString()) gives back x
   * for every constant.
   */
  public String toString()
  {
    return this._enumValue;
  }
  
  public int compareTo(Object o)
  {
    // With ordinals 0 to 43 the difference stays within -43 to 43; for example n481.compareTo(n14)
    // is 43 - 0 = 43, not 481 - 14.
    return this._ordinal - ((ImpAdicDTEType)o)._ordinal;
  }
  
  private ImpAdicDTEType(String name)
  {
    this._enumValue = name;
  }
}
