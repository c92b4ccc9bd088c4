/*
 * Checks values and namespaces against schema-style facets before they are accepted, throwing
 * LtInvalidValueException or LtInvalidNamespaceException when a check fails. Namespace checks
 * split a space-separated list of accepted namespaces and test the candidate against each token in
 * turn. validateValue casts the incoming Object according to its ConversionType and either hands
 * it to a type-specific validator or checks date and time kinds inline. Every range or length
 * check reads its bound strings from PrimitiveRestrictions, skips empty ones and parses the rest
 * with Conversions using whitespace collapsing. The class has no instance state; apart from the
 * calls into LicenseChecker, each call works only on its arguments.
 */
package com.daltenex.ltxmllib12;

import com.daltenex.ltxmllib12.exceptions.LtInvalidNamespaceException;
import com.daltenex.ltxmllib12.exceptions.LtInvalidValueException;
import org.apache.xerces.impl.xpath.regex.RegularExpression;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
*   Provides validation methods.  For internal use only.
*/
final class PrimitiveValidator
{
    /**
     * Product code handed to LicenseChecker.validateLicense by warnNamespace; it is not final, but
     * nothing in this class assigns it.
     */
    private static String productCode = "LXDB12";

    /**
     * Wraps matchesNamespace so that callers get an exception instead of a boolean; it returns
     * normally whenever matchesNamespace would return true.
     */
    static void requireNamespace(String nSpace, String AcceptedNamespaces, String targetNamespace) throws LtInvalidNamespaceException
    {
        // The message carries the candidate, the whole accepted list and the target namespace, so
        // a failure can be diagnosed from the text alone.
        if (PrimitiveValidator.matchesNamespace(nSpace, AcceptedNamespaces, targetNamespace) == false)
            throw new LtInvalidNamespaceException("Invalid namespace [" + nSpace + "]. The namespace must be one of [" + AcceptedNamespaces + "] where the target namespace is [" + targetNamespace + "]");
    }

    /**
    *
    * returns true if it matches
    */
    static boolean matchesNamespace(String nSpace, String AcceptedNamespaces, String targetNamespace)
    {
        // Starts as true so that a list that yields no tokens accepts everything, but any token
        // that is processed without matching sets it to false, so a non-empty list with no match
        // ends up false.
        boolean ret = true;

        // Accepted namespaces come as one space-separated string mixing literal URIs with the
        // special tokens ##any, ##other, ##local and ##targetNamespace.
        String [] nspaces = Util.split(AcceptedNamespaces, ' ');

        // With no tokens, every candidate namespace is accepted.
        if(nspaces.length == 0)
        {
            return true;
        }

        // The first token that matches returns true at once; a failed token only sets ret to false
        // and the loop moves on. For example, with the list "urn:a ##local" and candidate "urn:b",
        // both tokens fail and the result is false.
        for(int loop=0; loop < nspaces.length; loop++)
        {
            // ##any accepts every candidate, wherever it appears in the list.
            if (nspaces[loop].equals("##any"))
                return true;

            // ##other accepts any candidate other than the target namespace, including the empty
            // namespace when the target is not empty. For example, a target of "urn:t" with
            // candidate "" returns true.
            if (nspaces[loop].equals("##other"))
            {
                if (nSpace.equals(targetNamespace) == false)
                {
                    return true;
                }
                else
                {
                    ret = false;
                }
            }
            else if (nspaces[loop].equals("##local"))
            {
                // ##local accepts only the empty namespace.
                if (nSpace.equals("") == true)
                {
                    return true;
                }
                else
                {
                    ret = false;
                }
            }
            else if (nspaces[loop].equals("##targetNamespace"))
            {
                // ##targetNamespace accepts only a candidate that equals the target namespace
                // exactly.
                if (nSpace.equals(targetNamespace) == true)
                    return true;
                else
                    ret = false;
            }
            else
            {
                // A literal URI token matches by exact string equality. Because of the
                // empty-namespace clause, a candidate of "" matches on the first literal token it
                // meets, whatever that token is.
                if (nSpace.equals(nspaces[loop]) || nSpace.equals(""))  // an empty namespace is also accepted
                {
                    return true;
                }
                else
                {
                    ret = false;
                }
            }
        }
        // Reached only when no token returned true; because every token that falls through sets
        // ret to false, this returns false for any non-empty list.
        return ret;
    }

    /**
    *   Apply the restrictions to the value and see if it passes
    *   @param  shortClassName          name passed on when no restrictions apply
    *   @param  value                   value to validate
    *   @param  type                    conversion type of the value, used to unpack the Object
    *   @param  restrictions            The restrictions to apply
    *   @exception LtInvalidValueException    validation error
    */
    final static void validateValue(String shortClassName, Object value, ConversionType type, PrimitiveRestrictions restrictions) throws LtInvalidValueException
    {
        // Each branch casts value to the boxed or library type that belongs to the ConversionType,
        // so a value of another class causes a ClassCastException here rather than a validation
        // error.
        if (type == ConversionType.type_HexBinary)
        {
            BinaryData v = (BinaryData) value;
            validateHexBinary(v, restrictions);
        }
        else if (type == ConversionType.type_Base64Binary)
        {
            BinaryData v = (BinaryData) value;
            validateBase64Binary(v, restrictions);
        }
        else if (type == ConversionType.type_I1)
        {
            // Signed integer kinds are unboxed to a primitive of matching width and passed on, so
            // the bound strings are parsed with the converter of the same kind.
            byte v = ((Byte) value).byteValue();
            validateI1(v, restrictions);
        }
        else if (type == ConversionType.type_I2)
        {
            short v = ((Short) value).shortValue();
            validateI2(v, restrictions);
        }
        else if (type == ConversionType.type_I4)
        {
            int v = ((Integer) value).intValue();
            validateI4(v, restrictions);
        }
        else if (type == ConversionType.type_I8)
        {
            long v = ((Long) value).longValue();
            validateI8(v, restrictions);
        }
        else if (type == ConversionType.type_UI1)
        {
            // Unsigned kinds arrive in the next wider boxed type: UI1 as Short, UI2 as Integer,
            // UI4 as Long. UI8 also arrives as Long, so the caller has to box values to match.
            short v = ((Short) value).shortValue();
            validateUI1(v, restrictions);
        }
        else if (type == ConversionType.type_UI2)
        {
            int v = ((Integer) value).intValue();
            validateUI2(v, restrictions);
        }
        else if (type == ConversionType.type_UI4)
        {
            long v = ((Long) value).longValue();
            validateUI4(v, restrictions);
        }
        else if (type == ConversionType.type_UI8)
        {
            long v = ((Long) value).longValue();
            validateUI8(v, restrictions);
        }
        else if (type == ConversionType.type_R4)
        {
            float v = ((Float) value).floatValue();
            validateR4(v, restrictions);
        }
        else if (type == ConversionType.type_R8)
        {
            double v = ((Double) value).doubleValue();
            validateR8(v, restrictions);
        }
        else if (type == ConversionType.type_Duration)
        {
            Duration v = (Duration) value;
            validateDuration(v, restrictions);
        }
        else if (type == ConversionType.type_YearMonth)
        {
            // YearMonth is checked inline rather than in a helper; the same four-bound pattern is
            // repeated below for MonthDay, Year, Month, Day, Date and Time, and differs only in
            // the Conversions parser used for the bounds.
            boolean inRange = true;
            DateTime v = (DateTime) value;

            // Each bound is parsed with the YearMonth parser, so the bound strings have to use the
            // same lexical form as the value, otherwise the conversion fails.
            if (restrictions.MinInclusive.length() > 0)
            {
                // Inclusive bounds are tested by exclusion, so an indeterminate comparison passes.
                // Only a definite lessThan against MinInclusive rejects the value.
                inRange = (CompareResult.lessThan != v.compareTo(Conversions.convertYearMonthFromString(restrictions.MinInclusive, WhitespaceRule.Collapse)));
            }

            // Each later check is guarded by inRange, so once a bound fails, the remaining bound
            // strings are never parsed.
            if (inRange && (restrictions.MaxInclusive.length() > 0))
            {
                inRange = (CompareResult.greaterThan != v.compareTo(Conversions.convertYearMonthFromString(restrictions.MaxInclusive, WhitespaceRule.Collapse)));
            }

            if (inRange && (restrictions.MinExclusive.length() > 0))
            {
                DateTime l = Conversions.convertYearMonthFromString(restrictions.MinExclusive, WhitespaceRule.Collapse);
                // Exclusive bounds accept greaterThan or indeterminate; equality fails. The bound
                // is parsed once into l and compareTo is then called twice on the same pair.
                inRange = (CompareResult.greaterThan == v.compareTo(l)) || (CompareResult.indeterminate == v.compareTo(l));
            }

            if (inRange && (restrictions.MaxExclusive.length() > 0))
            {
                DateTime l = Conversions.convertYearMonthFromString(restrictions.MaxExclusive, WhitespaceRule.Collapse);
                inRange = (CompareResult.lessThan == v.compareTo(l)) || (CompareResult.indeterminate == v.compareTo(l));
            }

            // A single failure message covers all four bounds, so the message does not say which
            // bound was broken.
            if (inRange == false)
                throw new LtInvalidValueException("Invalid Value - [" + v + "]");
        }
        else if (type == ConversionType.type_MonthDay)
        {
            // MonthDay values are compared against bounds parsed by convertMonthDayFromString,
            // using the same inclusive and exclusive rules as the YearMonth branch.
            boolean inRange = true;
            DateTime v = (DateTime) value;

            if (restrictions.MinInclusive.length() > 0)
            {
                inRange = (CompareResult.lessThan != v.compareTo(Conversions.convertMonthDayFromString(restrictions.MinInclusive, WhitespaceRule.Collapse)));
            }

            if (inRange && (restrictions.MaxInclusive.length() > 0))
            {
                inRange = (CompareResult.greaterThan != v.compareTo(Conversions.convertMonthDayFromString(restrictions.MaxInclusive, WhitespaceRule.Collapse)));
            }

            if (inRange && (restrictions.MinExclusive.length() > 0))
            {
                DateTime l = Conversions.convertMonthDayFromString(restrictions.MinExclusive, WhitespaceRule.Collapse);
                inRange = (CompareResult.greaterThan == v.compareTo(l)) || (CompareResult.indeterminate == v.compareTo(l));
            }

            if (inRange && (restrictions.MaxExclusive.length() > 0))
            {
                DateTime l = Conversions.convertMonthDayFromString(restrictions.MaxExclusive, WhitespaceRule.Collapse);
                inRange = (CompareResult.lessThan == v.compareTo(l)) || (CompareResult.indeterminate == v.compareTo(l));
            }

            if (inRange == false)
                throw new LtInvalidValueException("Invalid Value - [" + v + "]");
        }
        else if (type == ConversionType.type_Year)
        {
            // Year values follow the same four-bound pattern, with bounds parsed by
            // convertYearFromString.
            boolean inRange = true;
            DateTime v = (DateTime) value;

            if (restrictions.MinInclusive.length() > 0)
            {
                inRange = (CompareResult.lessThan != v.compareTo(Conversions.convertYearFromString(restrictions.MinInclusive, WhitespaceRule.Collapse)));
            }

            if (inRange && (restrictions.MaxInclusive.length() > 0))
            {
                inRange = (CompareResult.greaterThan != v.compareTo(Conversions.convertYearFromString(restrictions.MaxInclusive, WhitespaceRule.Collapse)));
            }

            if (inRange && (restrictions.MinExclusive.length() > 0))
            {
                DateTime l = Conversions.convertYearFromString(restrictions.MinExclusive, WhitespaceRule.Collapse);
                inRange = (CompareResult.greaterThan == v.compareTo(l)) || (CompareResult.indeterminate == v.compareTo(l));
            }

            if (inRange && (restrictions.MaxExclusive.length() > 0))
            {
                DateTime l = Conversions.convertYearFromString(restrictions.MaxExclusive, WhitespaceRule.Collapse);
                inRange = (CompareResult.lessThan == v.compareTo(l)) || (CompareResult.indeterminate == v.compareTo(l));
            }

            if (inRange == false)
                throw new LtInvalidValueException("Invalid Value - [" + v + "]");
        }
        else if (type == ConversionType.type_Month)
        {
            // Month values follow the same four-bound pattern, with bounds parsed by
            // convertMonthFromString.
            boolean inRange = true;
            DateTime v = (DateTime) value;

            if (restrictions.MinInclusive.length() > 0)
            {
                inRange = (CompareResult.lessThan != v.compareTo(Conversions.convertMonthFromString(restrictions.MinInclusive, WhitespaceRule.Collapse)));
            }

            if (inRange && (restrictions.MaxInclusive.length() > 0))
            {
                inRange = (CompareResult.greaterThan != v.compareTo(Conversions.convertMonthFromString(restrictions.MaxInclusive, WhitespaceRule.Collapse)));
            }

            if (inRange && (restrictions.MinExclusive.length() > 0))
            {
                DateTime l = Conversions.convertMonthFromString(restrictions.MinExclusive, WhitespaceRule.Collapse);
                inRange = (CompareResult.greaterThan == v.compareTo(l)) || (CompareResult.indeterminate == v.compareTo(l));
            }

            if (inRange && (restrictions.MaxExclusive.length() > 0))
            {
                DateTime l = Conversions.convertMonthFromString(restrictions.MaxExclusive, WhitespaceRule.Collapse);
                inRange = (CompareResult.lessThan == v.compareTo(l)) || (CompareResult.indeterminate == v.compareTo(l));
            }

            if (inRange == false)
                throw new LtInvalidValueException("Invalid Value - [" + v + "]");
        }
        else if (type == ConversionType.type_Day)
        {
            // Day values follow the same four-bound pattern, with bounds parsed by
            // convertDayFromString.
            boolean inRange = true;
            DateTime v = (DateTime) value;

            if (restrictions.MinInclusive.length() > 0)
            {
                inRange = (CompareResult.lessThan != v.compareTo(Conversions.convertDayFromString(restrictions.MinInclusive, WhitespaceRule.Collapse)));
            }

            if (inRange && (restrictions.MaxInclusive.length() > 0))
            {
                inRange = (CompareResult.greaterThan != v.compareTo(Conversions.convertDayFromString(restrictions.MaxInclusive, WhitespaceRule.Collapse)));
            }

            if (inRange && (restrictions.MinExclusive.length() > 0))
            {
                DateTime l = Conversions.convertDayFromString(restrictions.MinExclusive, WhitespaceRule.Collapse);
                inRange = (CompareResult.greaterThan == v.compareTo(l)) || (CompareResult.indeterminate == v.compareTo(l));
            }

            if (inRange && (restrictions.MaxExclusive.length() > 0))
            {
                DateTime l = Conversions.convertDayFromString(restrictions.MaxExclusive, WhitespaceRule.Collapse);
                inRange = (CompareResult.lessThan == v.compareTo(l)) || (CompareResult.indeterminate == v.compareTo(l));
            }

            if (inRange == false)
                throw new LtInvalidValueException("Invalid Value - [" + v + "]");
        }
        else if (type == ConversionType.type_Date)
        {
            // Date values follow the same four-bound pattern, with bounds parsed by
            // convertDateFromString.
            boolean inRange = true;
            DateTime v = (DateTime) value;

            if (restrictions.MinInclusive.length() > 0)
            {
                inRange = (CompareResult.lessThan != v.compareTo(Conversions.convertDateFromString(restrictions.MinInclusive, WhitespaceRule.Collapse)));
            }

            if (inRange && (restrictions.MaxInclusive.length() > 0))
            {
                inRange = (CompareResult.greaterThan != v.compareTo(Conversions.convertDateFromString(restrictions.MaxInclusive, WhitespaceRule.Collapse)));
            }

            if (inRange && (restrictions.MinExclusive.length() > 0))
            {
                DateTime l = Conversions.convertDateFromString(restrictions.MinExclusive, WhitespaceRule.Collapse);
                inRange = (CompareResult.greaterThan == v.compareTo(l)) || (CompareResult.indeterminate == v.compareTo(l));
            }

            if (inRange && (restrictions.MaxExclusive.length() > 0))
            {
                DateTime l = Conversions.convertDateFromString(restrictions.MaxExclusive, WhitespaceRule.Collapse);
                inRange = (CompareResult.lessThan == v.compareTo(l)) || (CompareResult.indeterminate == v.compareTo(l));
            }

            if (inRange == false)
                throw new LtInvalidValueException("Invalid Value - [" + v + "]");
        }
        else if (type == ConversionType.type_DateTime)
        {
            // DateTime is the only calendar kind delegated to a helper; validateDateTime applies
            // the same comparison rules as the inline branches.
            DateTime v = (DateTime) value;
            validateDateTime(v, restrictions);
        }
        else if (type == ConversionType.type_Time)
        {
            // Time values use the same rules, with bounds parsed by convertTimeFromString.
            boolean inRange = true;
            DateTime v = (DateTime) value;

            if (restrictions.MinInclusive.length() > 0)
            {
                inRange = (CompareResult.lessThan != v.compareTo(Conversions.convertTimeFromString(restrictions.MinInclusive, WhitespaceRule.Collapse)));
            }

            if (inRange && (restrictions.MaxInclusive.length() > 0))
            {
                inRange = (CompareResult.greaterThan != v.compareTo(Conversions.convertTimeFromString(restrictions.MaxInclusive, WhitespaceRule.Collapse)));
            }

            if (inRange && (restrictions.MinExclusive.length() > 0))
            {
                DateTime l = Conversions.convertTimeFromString(restrictions.MinExclusive, WhitespaceRule.Collapse);
                inRange = (CompareResult.greaterThan == v.compareTo(l) || (CompareResult.indeterminate == v.compareTo(l)));
            }

            if (inRange && (restrictions.MaxExclusive.length() > 0))
            {
                DateTime l = Conversions.convertTimeFromString(restrictions.MaxExclusive, WhitespaceRule.Collapse);
                inRange = (CompareResult.lessThan == v.compareTo(l) || (CompareResult.indeterminate == v.compareTo(l)));
            }

            if (inRange == false)
                throw new LtInvalidValueException("Invalid Value - [" + v + "]");
        }
        else if (type == ConversionType.type_String)
        {
            // Strings get length and pattern checks only; the range facets are ignored for this
            // kind.
            String v = (String) value;
            validateString(v, restrictions);
        }
        else if (type == ConversionType.type_Boolean)
        {
            // The value is still unboxed, so a null or non-Boolean value fails here even though no
            // restriction is checked.
            boolean v = ((Boolean) value).booleanValue();
            //This method is empty as there is no restrictions on boolean values
            skipValidation(shortClassName, v);
        }
        else if (type == ConversionType.type_Decimal)
        {
            // Decimal and Integer use arbitrary-precision types, so their bounds are compared
            // without rounding or overflow.
            BigDecimal v = (BigDecimal) value;
            validateDecimal(v, restrictions);
        }
        else if (type == ConversionType.type_Integer)
        {
            BigInteger v = (BigInteger) value;
            validateInteger(v, restrictions);
        }
        else
        {
            // Any ConversionType not handled above is reported as a validation error rather than
            // silently accepted.
            throw new LtInvalidValueException("unknown type [" + type.toString() + "]");
        }
    }


    /**
     * Length facets are compared with the value returned by getLength, and each facet bound is
     * parsed as a UI8 into a long.
     */
    final static void validateHexBinary(BinaryData v, PrimitiveRestrictions restrictions) throws LtInvalidValueException
    {
        boolean inRange = true;

        long len = v.getLength();

        // An empty facet string means the facet is not set. For example, with MinLen "2" and a
        // length of 1, the check gives 1 >= 2, which is false.
        if ((restrictions.MinLen.length() > 0) && (restrictions.MinLen != "-1"))
        {
            inRange = (len >= Conversions.convertUI8FromString(restrictions.MinLen, WhitespaceRule.Collapse));
        }

        if (inRange && (restrictions.MaxLen.length() > 0) && (restrictions.MaxLen != "-1"))
        {
            inRange = (len <= Conversions.convertUI8FromString(restrictions.MaxLen, WhitespaceRule.Collapse));
        }

        // Len is checked after MinLen and MaxLen, so a value that fails either of those throws
        // without Len ever being parsed.
        if (inRange && (restrictions.Len.length() > 0) && (restrictions.Len != "-1"))
        {
            inRange = (len == Conversions.convertUI8FromString(restrictions.Len, WhitespaceRule.Collapse));
        }

        // The failing value is rendered as a hex string in the message, matching the lexical form
        // of the type.
        if (inRange == false)
            throw new LtInvalidValueException("Invalid Value - [" + v.getAsHexString() + "]");
    }

    /**
     * Applies the same length checks as validateHexBinary; only the rendering of the value in the
     * error message differs.
     */
    final static void validateBase64Binary(BinaryData v, PrimitiveRestrictions restrictions) throws LtInvalidValueException
    {
        boolean inRange = true;

        long len = v.getLength();

        if ((restrictions.MinLen.length() > 0) && (restrictions.MinLen != "-1"))
        {
            inRange = (len >= Conversions.convertUI8FromString(restrictions.MinLen, WhitespaceRule.Collapse));
        }

        if (inRange && (restrictions.MaxLen.length() > 0) && (restrictions.MaxLen != "-1"))
        {
            inRange = (len <= Conversions.convertUI8FromString(restrictions.MaxLen, WhitespaceRule.Collapse));
        }

        if (inRange && (restrictions.Len.length() > 0) && (restrictions.Len != "-1"))
        {
            inRange = (len == Conversions.convertUI8FromString(restrictions.Len, WhitespaceRule.Collapse));
        }

        // The failing value is rendered as Base64 in the message.
        if (inRange == false)
            throw new LtInvalidValueException("Invalid Value - [" + v.getAsBase64() + "]");
    }

    /**
     * Each set bound is parsed as a byte and compared numerically. Bounds outside the byte range
     * cannot be used, because parsing them in convertI1FromString would have to fail or wrap.
     */
    final static void validateI1(byte v, PrimitiveRestrictions restrictions) throws LtInvalidValueException
    {
        boolean inRange = true;

        if (restrictions.MinInclusive.length() > 0)
        {
            // Java promotes both operands to int for the comparison, so the byte comparison is
            // exact.
            inRange = (v >= Conversions.convertI1FromString(restrictions.MinInclusive, WhitespaceRule.Collapse));
        }

        if (inRange && (restrictions.MaxInclusive.length() > 0))
        {
            inRange = (v <= Conversions.convertI1FromString(restrictions.MaxInclusive, WhitespaceRule.Collapse));
        }

        if (inRange && (restrictions.MinExclusive.length() > 0))
        {
            inRange = (v > Conversions.convertI1FromString(restrictions.MinExclusive, WhitespaceRule.Collapse));
        }

        if (inRange && (restrictions.MaxExclusive.length() > 0))
        {
            inRange = (v < Conversions.convertI1FromString(restrictions.MaxExclusive, WhitespaceRule.Collapse));
        }

        if (inRange == false)
            throw new LtInvalidValueException("Invalid Value - [" + v + "]");
    }

    /**
     * Applies the same four checks as validateI1, with bounds parsed as shorts.
     */
    final static void validateI2(short v, PrimitiveRestrictions restrictions) throws LtInvalidValueException
    {
        boolean inRange = true;

        if (restrictions.MinInclusive.length() > 0)
        {
            inRange = (v >= Conversions.convertI2FromString(restrictions.MinInclusive, WhitespaceRule.Collapse));
        }

        if (inRange && (restrictions.MaxInclusive.length() > 0))
        {
            inRange = (v <= Conversions.convertI2FromString(restrictions.MaxInclusive, WhitespaceRule.Collapse));
        }

        if (inRange && (restrictions.MinExclusive.length() > 0))
        {
            inRange = (v > Conversions.convertI2FromString(restrictions.MinExclusive, WhitespaceRule.Collapse));
        }

        if (inRange && (restrictions.MaxExclusive.length() > 0))
        {
            inRange = (v < Conversions.convertI2FromString(restrictions.MaxExclusive, WhitespaceRule.Collapse));
        }

        if (inRange == false)
            throw new LtInvalidValueException("Invalid Value - [" + v + "]");
    }

    /**
     * Applies the same four checks, with bounds parsed as ints. For example, with MinInclusive
     * "10", MaxExclusive "20" and a value of 20, the check 20 >= 10 passes, but 20 < 20 fails and
     * the method throws.
     */
    final static void validateI4(int v, PrimitiveRestrictions restrictions) throws LtInvalidValueException
    {
        boolean inRange = true;

        if (restrictions.MinInclusive.length() > 0)
        {
            inRange = (v >= Conversions.convertI4FromString(restrictions.MinInclusive, WhitespaceRule.Collapse));
        }

        if (inRange && (restrictions.MaxInclusive.length() > 0))
        {
            inRange = (v <= Conversions.convertI4FromString(restrictions.MaxInclusive, WhitespaceRule.Collapse));
        }

        if (inRange && (restrictions.MinExclusive.length() > 0))
        {
            inRange = (v > Conversions.convertI4FromString(restrictions.MinExclusive, WhitespaceRule.Collapse));
        }

        if (inRange && (restrictions.MaxExclusive.length() > 0))
        {
            inRange = (v < Conversions.convertI4FromString(restrictions.MaxExclusive, WhitespaceRule.Collapse));
        }

        if (inRange == false)
            throw new LtInvalidValueException("Invalid Value - [" + v + "]");
    }

    /**
     * Applies the same four checks, with bounds parsed as longs.
     */
    final static void validateI8(long v, PrimitiveRestrictions restrictions) throws LtInvalidValueException
    {
        boolean inRange = true;

        if (restrictions.MinInclusive.length() > 0)
        {
            inRange = (v >= Conversions.convertI8FromString(restrictions.MinInclusive, WhitespaceRule.Collapse));
        }

        if (inRange && (restrictions.MaxInclusive.length() > 0))
        {
            inRange = (v <= Conversions.convertI8FromString(restrictions.MaxInclusive, WhitespaceRule.Collapse));
        }

        if (inRange && (restrictions.MinExclusive.length() > 0))
        {
            inRange = (v > Conversions.convertI8FromString(restrictions.MinExclusive, WhitespaceRule.Collapse));
        }

        if (inRange && (restrictions.MaxExclusive.length() > 0))
        {
            inRange = (v < Conversions.convertI8FromString(restrictions.MaxExclusive, WhitespaceRule.Collapse));
        }

        if (inRange == false)
            throw new LtInvalidValueException("Invalid Value - [" + v + "]");
    }

    /**
     * The unsigned byte arrives widened into a short, so values 128 to 255 compare correctly
     * against bounds from convertUI1FromString.
     */
    final static void validateUI1(short v, PrimitiveRestrictions restrictions) throws LtInvalidValueException
    {
        boolean inRange = true;

        if (restrictions.MinInclusive.length() > 0)
        {
            inRange = (v >= Conversions.convertUI1FromString(restrictions.MinInclusive, WhitespaceRule.Collapse));
        }

        if (inRange && (restrictions.MaxInclusive.length() > 0))
        {
            inRange = (v <= Conversions.convertUI1FromString(restrictions.MaxInclusive, WhitespaceRule.Collapse));
        }

        if (inRange && (restrictions.MinExclusive.length() > 0))
        {
            inRange = (v > Conversions.convertUI1FromString(restrictions.MinExclusive, WhitespaceRule.Collapse));
        }

        if (inRange && (restrictions.MaxExclusive.length() > 0))
        {
            inRange = (v < Conversions.convertUI1FromString(restrictions.MaxExclusive, WhitespaceRule.Collapse));
        }

        if (inRange == false)
            throw new LtInvalidValueException("Invalid Value - [" + v + "]");
    }

    /**
     * The unsigned 16-bit value is held in an int, so the comparisons need no sign handling.
     */
    final static void validateUI2(int v, PrimitiveRestrictions restrictions) throws LtInvalidValueException
    {
        boolean inRange = true;

        if (restrictions.MinInclusive.length() > 0)
        {
            inRange = (v >= Conversions.convertUI2FromString(restrictions.MinInclusive, WhitespaceRule.Collapse));
        }

        if (inRange && (restrictions.MaxInclusive.length() > 0))
        {
            inRange = (v <= Conversions.convertUI2FromString(restrictions.MaxInclusive, WhitespaceRule.Collapse));
        }

        if (inRange && (restrictions.MinExclusive.length() > 0))
        {
            inRange = (v > Conversions.convertUI2FromString(restrictions.MinExclusive, WhitespaceRule.Collapse));
        }

        if (inRange && (restrictions.MaxExclusive.length() > 0))
        {
            inRange = (v < Conversions.convertUI2FromString(restrictions.MaxExclusive, WhitespaceRule.Collapse));
        }

        if (inRange == false)
            throw new LtInvalidValueException("Invalid Value - [" + v + "]");
    }

    /**
     * The unsigned 32-bit value is held in a long, so the comparisons need no sign handling.
     */
    final static void validateUI4(long v, PrimitiveRestrictions restrictions) throws LtInvalidValueException
    {
        boolean inRange = true;

        if (restrictions.MinInclusive.length() > 0)
        {
            inRange = (v >= Conversions.convertUI4FromString(restrictions.MinInclusive, WhitespaceRule.Collapse));
        }

        if (inRange && (restrictions.MaxInclusive.length() > 0))
        {
            inRange = (v <= Conversions.convertUI4FromString(restrictions.MaxInclusive, WhitespaceRule.Collapse));
        }

        if (inRange && (restrictions.MinExclusive.length() > 0))
        {
            inRange = (v > Conversions.convertUI4FromString(restrictions.MinExclusive, WhitespaceRule.Collapse));
        }

        if (inRange && (restrictions.MaxExclusive.length() > 0))
        {
            inRange = (v < Conversions.convertUI4FromString(restrictions.MaxExclusive, WhitespaceRule.Collapse));
        }

        if (inRange == false)
            throw new LtInvalidValueException("Invalid Value - [" + v + "]");
    }

    /**
     * Both the value and the parsed bounds are longs, and the comparisons use signed long
     * ordering.
     */
    final static void validateUI8(long v, PrimitiveRestrictions restrictions) throws LtInvalidValueException
    {
        boolean inRange = true;

        if (restrictions.MinInclusive.length() > 0)
        {
            inRange = (v >= Conversions.convertUI8FromString(restrictions.MinInclusive, WhitespaceRule.Collapse));
        }

        if (inRange && (restrictions.MaxInclusive.length() > 0))
        {
            inRange = (v <= Conversions.convertUI8FromString(restrictions.MaxInclusive, WhitespaceRule.Collapse));
        }

        if (inRange && (restrictions.MinExclusive.length() > 0))
        {
            inRange = (v > Conversions.convertUI8FromString(restrictions.MinExclusive, WhitespaceRule.Collapse));
        }

        if (inRange && (restrictions.MaxExclusive.length() > 0))
        {
            inRange = (v < Conversions.convertUI8FromString(restrictions.MaxExclusive, WhitespaceRule.Collapse));
        }

        if (inRange == false)
            throw new LtInvalidValueException("Invalid Value - [" + v + "]");
    }

    /**
     * Float comparisons involving NaN are always false, so a NaN value fails any bound that is set
     * but passes when no bounds are set.
     */
    final static void validateR4(float v, PrimitiveRestrictions restrictions) throws LtInvalidValueException
    {
        boolean inRange = true;

        if (restrictions.MinInclusive.length() > 0)
        {
            inRange = (v >= Conversions.convertR4FromString(restrictions.MinInclusive, WhitespaceRule.Collapse));
        }

        if (inRange && (restrictions.MaxInclusive.length() > 0))
        {
            inRange = (v <= Conversions.convertR4FromString(restrictions.MaxInclusive, WhitespaceRule.Collapse));
        }

        if (inRange && (restrictions.MinExclusive.length() > 0))
        {
            inRange = (v > Conversions.convertR4FromString(restrictions.MinExclusive, WhitespaceRule.Collapse));
        }

        if (inRange && (restrictions.MaxExclusive.length() > 0))
        {
            inRange = (v < Conversions.convertR4FromString(restrictions.MaxExclusive, WhitespaceRule.Collapse));
        }

        if (inRange == false)
            throw new LtInvalidValueException("Invalid Value - [" + v + "]");
    }

    /**
     * Applies the same rules as validateR4 in double precision; a NaN value fails any bound that
     * is set.
     */
    final static void validateR8(double v, PrimitiveRestrictions restrictions) throws LtInvalidValueException
    {
        boolean inRange = true;

        if (restrictions.MinInclusive.length() > 0)
        {
            inRange = (v >= Conversions.convertR8FromString(restrictions.MinInclusive, WhitespaceRule.Collapse));
        }

        if (inRange && (restrictions.MaxInclusive.length() > 0))
        {
            inRange = (v <= Conversions.convertR8FromString(restrictions.MaxInclusive, WhitespaceRule.Collapse));
        }

        if (inRange && (restrictions.MinExclusive.length() > 0))
        {
            inRange = (v > Conversions.convertR8FromString(restrictions.MinExclusive, WhitespaceRule.Collapse));
        }

        if (inRange && (restrictions.MaxExclusive.length() > 0))
        {
            inRange = (v < Conversions.convertR8FromString(restrictions.MaxExclusive, WhitespaceRule.Collapse));
        }

        if (inRange == false)
            throw new LtInvalidValueException("Invalid Value - [" + v + "]");
    }

    /**
     * Durations compare through their own compareTo, which can report indeterminate. Inclusive
     * bounds let indeterminate pass, and exclusive bounds accept greaterThan or lessThan as well
     * as indeterminate.
     */
    final static void validateDuration(Duration v, PrimitiveRestrictions restrictions) throws LtInvalidValueException
    {
        boolean inRange = true;

        if (restrictions.MinInclusive.length() > 0)
        {
            inRange = (CompareResult.lessThan != v.compareTo(Conversions.convertDurationFromString(restrictions.MinInclusive, WhitespaceRule.Collapse)));
        }

        if (inRange && (restrictions.MaxInclusive.length() > 0))
        {
            inRange = (CompareResult.greaterThan != v.compareTo(Conversions.convertDurationFromString(restrictions.MaxInclusive, WhitespaceRule.Collapse)));
        }

        if (inRange && (restrictions.MinExclusive.length() > 0))
        {
            Duration l = Conversions.convertDurationFromString(restrictions.MinExclusive, WhitespaceRule.Collapse);
            inRange = (CompareResult.greaterThan == v.compareTo(l)) || (CompareResult.indeterminate == v.compareTo(l));
        }

        if (inRange && (restrictions.MaxExclusive.length() > 0))
        {
            Duration l = Conversions.convertDurationFromString(restrictions.MaxExclusive, WhitespaceRule.Collapse);
            inRange = (CompareResult.lessThan == v.compareTo(l)) || (CompareResult.indeterminate == v.compareTo(l));
        }

        if (inRange == false)
            throw new LtInvalidValueException("Invalid Value - [" + v + "]");
    }

    /**
     * Applies the same inclusive and exclusive rules as the inline calendar branches of
     * validateValue, with bounds parsed by convertDateTimeFromString.
     */
    final static void validateDateTime(DateTime v, PrimitiveRestrictions restrictions) throws LtInvalidValueException
    {
        boolean inRange = true;

        if (restrictions.MinInclusive.length() > 0)
        {
            inRange = (CompareResult.lessThan != v.compareTo(Conversions.convertDateTimeFromString(restrictions.MinInclusive, WhitespaceRule.Collapse)));
        }

        if (inRange && (restrictions.MaxInclusive.length() > 0))
        {
            inRange = (CompareResult.greaterThan != v.compareTo(Conversions.convertDateTimeFromString(restrictions.MaxInclusive, WhitespaceRule.Collapse)));
        }

        if (inRange && (restrictions.MinExclusive.length() > 0))
        {
            DateTime l = Conversions.convertDateTimeFromString(restrictions.MinExclusive, WhitespaceRule.Collapse);
            inRange = (CompareResult.greaterThan == v.compareTo(l)) || (CompareResult.indeterminate == v.compareTo(l));
        }

        if (inRange && (restrictions.MaxExclusive.length() > 0))
        {
            DateTime l = Conversions.convertDateTimeFromString(restrictions.MaxExclusive, WhitespaceRule.Collapse);
            inRange = (CompareResult.lessThan == v.compareTo(l)) || (CompareResult.indeterminate == v.compareTo(l));
        }

        if (inRange == false)
            throw new LtInvalidValueException("Invalid Value - [" + v + "]");
    }

    /**
     * Checks the length facets first and the pattern last, so the regular expression is compiled
     * only when every length check has passed.
     */
    final static void validateString(String v, PrimitiveRestrictions restrictions) throws LtInvalidValueException
    {
        boolean inRange = true;

        // String.length counts UTF-16 code units, so a character outside the Basic Multilingual
        // Plane counts as 2 against the length facets.
        long len = v.length();

        if ((restrictions.MinLen.length() > 0) && (restrictions.MinLen != "-1"))
        {
            inRange = (len >= Conversions.convertUI8FromString(restrictions.MinLen, WhitespaceRule.Collapse));
        }

        if (inRange && (restrictions.MaxLen.length() > 0) && (restrictions.MaxLen != "-1"))
        {
            inRange = (len <= Conversions.convertUI8FromString(restrictions.MaxLen, WhitespaceRule.Collapse));
        }

        if (inRange && (restrictions.Len.length() > 0) && (restrictions.Len != "-1"))
        {
            inRange = (len == Conversions.convertUI8FromString(restrictions.Len, WhitespaceRule.Collapse));
        }

        // An empty Pattern means no pattern restriction is applied.
        if (inRange && (restrictions.Pattern.length() > 0))
        {
            // The expression is compiled again on every call. The "X" option tells the Xerces
            // engine to use XML Schema regular expression syntax.
            RegularExpression regex = new RegularExpression(restrictions.Pattern, "X");

            // The outcome of matches decides the result directly, replacing the result of the
            // earlier length checks, which all passed to reach this point.
            boolean matchesRegEx = regex.matches(v);

            inRange = matchesRegEx;
        }

        if (inRange == false)
            throw new LtInvalidValueException("Invalid Value - [" + v + "]");
    }

    /**
    *   Because boolean values have no restrictions so validation is not required
    */
    final static void skipValidation(String shortClassName, boolean v) throws LtInvalidValueException
    {

    }

    /**
     * BigDecimal.compareTo ignores scale, so "2.5" and "2.50" are equal. For example, with
     * MinExclusive "2.50" and a value of 2.5, compareTo returns 0, the check > 0 fails and the
     * method throws.
     */
    final static void validateDecimal(BigDecimal v, PrimitiveRestrictions restrictions) throws LtInvalidValueException
    {
        boolean inRange = true;



        if (restrictions.MinInclusive.length() > 0)
        {
            // Each bound is parsed into a BigDecimal on every call and only the sign of compareTo
            // is used, so no rounding or precision loss is involved.
            inRange = (v.compareTo(Conversions.convertDecimalFromString(restrictions.MinInclusive, WhitespaceRule.Collapse)) >= 0);
        }

        if (inRange && (restrictions.MaxInclusive.length() > 0))
        {
            inRange = (v.compareTo(Conversions.convertDecimalFromString(restrictions.MaxInclusive, WhitespaceRule.Collapse)) <= 0);
        }

        if (inRange && (restrictions.MinExclusive.length() > 0))
        {
            inRange = (v.compareTo(Conversions.convertDecimalFromString(restrictions.MinExclusive, WhitespaceRule.Collapse)) > 0);
        }

        if (inRange && (restrictions.MaxExclusive.length() > 0))
        {
            inRange = (v.compareTo(Conversions.convertDecimalFromString(restrictions.MaxExclusive, WhitespaceRule.Collapse)) < 0);
        }
        if (inRange == false)
        {
            throw new LtInvalidValueException("Invalid Value - [" + v + "]");
        }
    }

    /**
     * Applies the same four checks as validateDecimal, using BigInteger so that bounds of any size
     * compare exactly.
     */
    final static void validateInteger(BigInteger v, PrimitiveRestrictions restrictions) throws LtInvalidValueException
    {
        boolean inRange = true;



        if (restrictions.MinInclusive.length() > 0)
        {
            // Only the sign of compareTo matters; a bound string that convertIntegerFromString
            // cannot parse fails inside that converter, not here.
            inRange = (v.compareTo(Conversions.convertIntegerFromString(restrictions.MinInclusive, WhitespaceRule.Collapse)) >= 0);
        }

        if (inRange && (restrictions.MaxInclusive.length() > 0))
        {
            inRange = (v.compareTo(Conversions.convertIntegerFromString(restrictions.MaxInclusive, WhitespaceRule.Collapse)) <= 0);
        }

        if (inRange && (restrictions.MinExclusive.length() > 0))
        {
            inRange = (v.compareTo(Conversions.convertIntegerFromString(restrictions.MinExclusive, WhitespaceRule.Collapse)) > 0);
        }

        if (inRange && (restrictions.MaxExclusive.length() > 0))
        {
            inRange = (v.compareTo(Conversions.convertIntegerFromString(restrictions.MaxExclusive, WhitespaceRule.Collapse)) < 0);
        }
        if (inRange == false)
        {
            throw new LtInvalidValueException("Invalid Value - [" + v + "]");
        }
    }

    /**
     * Performs no namespace matching itself. It forwards productCode and the three namespace
     * arguments to LicenseChecker.validateLicense and returns nothing.
     */
    static void warnNamespace(String nSpace, String AcceptedNamespaces, String targetNamespace)
    {
        // Whatever LicenseChecker does with these arguments is decided there; this method neither
        // checks nor reports the outcome.
        LicenseChecker.validateLicense(productCode, nSpace, AcceptedNamespaces, targetNamespace);
    }

    /**
     * Writes a single XML comment through the writer, or nothing, depending on three
     * LicenseChecker queries; an IOException from the writer propagates to the caller.
     */
    static void writeHeaderComment(XmlTextWriter xmlWriter) throws IOException
    {
        // The comment is skipped only when all three conditions hold: isLicensed is true,
        // isEvaluationMarked is true and isNonCommercial is false. If any one of them differs, the
        // comment is written.
        if (LicenseChecker.isLicensed() && LicenseChecker.isEvaluationMarked() && !LicenseChecker.isNonCommercial())
        {
            return; // licensed commercial deployments get no header comment
        }
        // The comment text ends with whatever LicenseChecker.getLicenseText returns, so its
        // content depends on the current license state.
        xmlWriter.WriteComment("Created by Acme XML Data Binding Libraries (www.acme-xml.example) for " + LicenseChecker.getLicenseText());
    }

}
