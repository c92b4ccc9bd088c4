/*
 * Defines a closed set of additional-tax codes as shared instances, each holding its code text and
 * a creation ordinal. fromString maps incoming text to one of these instances by checking each
 * code in turn, toString gives the code back, and compareTo orders instances by ordinal, which
 * follows declaration order. Because the constructor is private, the constants are the only
 * instances, so callers can compare them by reference.
 */
package TelraNia.SiiDte;

import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

/**
 * Restricts the type of additional tax to the listed codes
 */
public class ImpAdicType implements Comparable
{
	/**
	 * Static counter that hands out ordinals. It must stay declared above the constants, because
	 * static initializers run in textual order; placed below them, its = 0 initializer would run
	 * after the constants were built and reset the count.
	 */
	private static int _nNextOrdinal = 0;
	/**
	 * Each instance takes the current counter value when it is created, so n14 gets 0, n15 gets 1,
	 * and n481, the last of the 45 constants, gets 44.
	 */
	private final int _nOrdinal = _nNextOrdinal++;
	/**
	 * Code text returned by toString and matched by fromString.
	 */
	private final String _strEnumValue;

	/**
	 * Declaration order sets the ordinals, so inserting or reordering constants changes the
	 * compareTo results for existing codes.
	 */
	public static final ImpAdicType n14 = new ImpAdicType("14");
public static final ImpAdicType n15 = new ImpAdicType("15");
public static final ImpAdicType n16 = new ImpAdicType("16");
public static final ImpAdicType n17 = new ImpAdicType("17");
public static final ImpAdicType n18 = new ImpAdicType("18");
public static final ImpAdicType n19 = new ImpAdicType("19");
public static final ImpAdicType n23 = new ImpAdicType("23");
public static final ImpAdicType n24 = new ImpAdicType("24");
public static final ImpAdicType n25 = new ImpAdicType("25");
public static final ImpAdicType n26 = new ImpAdicType("26");
public static final ImpAdicType n27 = new ImpAdicType("27");
public static final ImpAdicType n28 = new ImpAdicType("28");
public static final ImpAdicType n29 = new ImpAdicType("29");
public static final ImpAdicType n30 = new ImpAdicType("30");
public static final ImpAdicType n31 = new ImpAdicType("31");
public static final ImpAdicType n32 = new ImpAdicType("32");
public static final ImpAdicType n33 = new ImpAdicType("33");
public static final ImpAdicType n34 = new ImpAdicType("34");
public static final ImpAdicType n35 = new ImpAdicType("35");
public static final ImpAdicType n36 = new ImpAdicType("36");
public static final ImpAdicType n37 = new ImpAdicType("37");
public static final ImpAdicType n38 = new ImpAdicType("38");
public static final ImpAdicType n39 = new ImpAdicType("39");
public static final ImpAdicType n40 = new ImpAdicType("40");
public static final ImpAdicType n41 = new ImpAdicType("41");
public static final ImpAdicType n44 = new ImpAdicType("44");
public static final ImpAdicType n45 = new ImpAdicType("45");
public static final ImpAdicType n46 = new ImpAdicType("46");
public static final ImpAdicType n47 = new ImpAdicType("47");
public static final ImpAdicType n48 = new ImpAdicType("48");
public static final ImpAdicType n49 = new ImpAdicType("49");
public static final ImpAdicType n50 = new ImpAdicType("50");
public static final ImpAdicType n51 = new ImpAdicType("51");
public static final ImpAdicType n52 = new ImpAdicType("52");
public static final ImpAdicType n53 = new ImpAdicType("53");
public static final ImpAdicType n54 = new ImpAdicType("54");
public static final ImpAdicType n55 = new ImpAdicType("55");
public static final ImpAdicType n271 = new ImpAdicType("271");
public static final ImpAdicType n301 = new ImpAdicType("301");
public static final ImpAdicType n321 = new ImpAdicType("321");
public static final ImpAdicType n331 = new ImpAdicType("331");
public static final ImpAdicType n341 = new ImpAdicType("341");
public static final ImpAdicType n361 = new ImpAdicType("361");
public static final ImpAdicType n371 = new ImpAdicType("371");
public static final ImpAdicType n481 = new ImpAdicType("481");

	public static ImpAdicType fromString(String strEnumValue) throws LtInvalidValueException
	{
		// Matching uses the collapsed text, while the error message below quotes the original
		// input.
		String strEnumCollapsedValue = WhitespaceUtils.collapse(strEnumValue);


		// The checks run one by one in declaration order and return the first shared instance
		// whose code equals the text. The codes are all distinct, so this order does not change
		// the result. For example, "27" fails the first ten checks and returns n27.
		if(n14.toString().equals(strEnumCollapsedValue))
			return n14;
		if(n15.toString().equals(strEnumCollapsedValue))
			return n15;
		if(n16.toString().equals(strEnumCollapsedValue))
			return n16;
		if(n17.toString().equals(strEnumCollapsedValue))
			return n17;
		if(n18.toString().equals(strEnumCollapsedValue))
			return n18;
		if(n19.toString().equals(strEnumCollapsedValue))
			return n19;
		if(n23.toString().equals(strEnumCollapsedValue))
			return n23;
		if(n24.toString().equals(strEnumCollapsedValue))
			return n24;
		if(n25.toString().equals(strEnumCollapsedValue))
			return n25;
		if(n26.toString().equals(strEnumCollapsedValue))
			return n26;
		if(n27.toString().equals(strEnumCollapsedValue))
			return n27;
		if(n28.toString().equals(strEnumCollapsedValue))
			return n28;
		if(n29.toString().equals(strEnumCollapsedValue))
			return n29;
		if(n30.toString().equals(strEnumCollapsedValue))
			return n30;
		if(n31.toString().equals(strEnumCollapsedValue))
			return n31;
		if(n32.toString().equals(strEnumCollapsedValue))
			return n32;
		if(n33.toString().equals(strEnumCollapsedValue))
			return n33;
		if(n34.toString().equals(strEnumCollapsedValue))
			return n34;
		if(n35.toString().equals(strEnumCollapsedValue))
			return n35;
		if(n36.toString().equals(strEnumCollapsedValue))
			return n36;
		if(n37.toString().equals(strEnumCollapsedValue))
			return n37;
		if(n38.toString().equals(strEnumCollapsedValue))
			return n38;
		if(n39.toString().equals(strEnumCollapsedValue))
			return n39;
		if(n40.toString().equals(strEnumCollapsedValue))
			return n40;
		if(n41.toString().equals(strEnumCollapsedValue))
			return n41;
		if(n44.toString().equals(strEnumCollapsedValue))
			return n44;
		if(n45.toString().equals(strEnumCollapsedValue))
			return n45;
		if(n46.toString().equals(strEnumCollapsedValue))
			return n46;
		if(n47.toString().equals(strEnumCollapsedValue))
			return n47;
		if(n48.toString().equals(strEnumCollapsedValue))
			return n48;
		if(n49.toString().equals(strEnumCollapsedValue))
			return n49;
		if(n50.toString().equals(strEnumCollapsedValue))
			return n50;
		if(n51.toString().equals(strEnumCollapsedValue))
			return n51;
		if(n52.toString().equals(strEnumCollapsedValue))
			return n52;
		if(n53.toString().equals(strEnumCollapsedValue))
			return n53;
		if(n54.toString().equals(strEnumCollapsedValue))
			return n54;
		if(n55.toString().equals(strEnumCollapsedValue))
			return n55;
		if(n271.toString().equals(strEnumCollapsedValue))
			return n271;
		if(n301.toString().equals(strEnumCollapsedValue))
			return n301;
		if(n321.toString().equals(strEnumCollapsedValue))
			return n321;
		if(n331.toString().equals(strEnumCollapsedValue))
			return n331;
		if(n341.toString().equals(strEnumCollapsedValue))
			return n341;
		if(n361.toString().equals(strEnumCollapsedValue))
			return n361;
		if(n371.toString().equals(strEnumCollapsedValue))
			return n371;
		if(n481.toString().equals(strEnumCollapsedValue))
			return n481;

		// Reached only when no code matched, so the caller gets an LtInvalidValueException rather
		// than null.
		throw new LtInvalidValueException("Unknown enumeration value for TelraNia.SiiDte.ImpAdicType [" + strEnumValue + "]");
	}

	public  String toString()
	{
		return _strEnumValue;
	}

	/**
	 * Ensures that our enums can always be compared
	 */
	public int compareTo(Object other)
	{
		// Subtracts ordinals, which gives a negative, zero or positive result by declaration
		// order: n15 against n14 is 1 - 0 = 1. The ordinals stay between 0 and 44, so the
		// subtraction cannot overflow. The cast throws ClassCastException for an object of another
		// type.
		return _nOrdinal - ((ImpAdicType)other)._nOrdinal;
	}

	/**
	 * Private, so no instances exist beyond the constants declared above, and each one takes the
	 * next ordinal.
	 */
	private ImpAdicType(String name)
	{
		_strEnumValue = name;
	}

}
