/*
 * Defines a fixed set of two algorithm values as shared singleton instances, each holding its text
 * form and a creation-order ordinal. fromString maps input text to one of these instances,
 * toString gives the text back, and compareTo orders the values by ordinal.
 */
package MiveTro.EnvioBOLETA_v11Lib;

import com.daltenex.ltxmllib12.WhitespaceUtils;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;

public class FRMT_Algoritmo implements Comparable
{
    private static int _nextOrdinal = 0;
    /**
     * Ordinals are assigned as the constants are created, so SHA1withRSA gets 0 and SHA1withDSA
     * gets 1.
     */
    private final int _ordinal = _nextOrdinal++;
    private final String _enumValue;

	public static final FRMT_Algoritmo SHA1withRSA = new FRMT_Algoritmo("SHA1withRSA");
	public static final FRMT_Algoritmo SHA1withDSA = new FRMT_Algoritmo("SHA1withDSA");

    public static FRMT_Algoritmo fromString(String enumValue)  throws LtInvalidValueException
    {
        // Whitespace is collapsed before comparison, and the match is then exact and
        // case-sensitive. Text that matches neither value throws, and the message quotes the
        // original input.
        String enumCollapsedValue = WhitespaceUtils.collapse(enumValue);

        if (SHA1withRSA.toString().equals(enumCollapsedValue)) return SHA1withRSA;
        if (SHA1withDSA.toString().equals(enumCollapsedValue)) return SHA1withDSA;

        throw new LtInvalidValueException("Unknown enumeration value for MiveTro.EnvioBOLETA_v11Lib.FRMT_Algoritmo [" + enumValue + "]");
    }
  
    public String toString() { return _enumValue; }
    /**
     * Compares ordinals by subtraction. For example, SHA1withRSA compared with SHA1withDSA gives 0
     * - 1 = -1. An argument of any other type throws ClassCastException.
     */
    public int compareTo(Object o) { return _ordinal - ((FRMT_Algoritmo)o)._ordinal; }
    private FRMT_Algoritmo(String name) { _enumValue = name; }
}
