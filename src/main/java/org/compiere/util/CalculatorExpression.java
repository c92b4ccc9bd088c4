/*
 * Evaluates a calculator-style arithmetic string to a BigDecimal using a recursive-descent parser
 * that moves one shared cursor through the text. evaluate normalizes operator symbols and an
 * optional leading or trailing '=', then sum handles + and -, product handles * and /, and operand
 * handles signs, parentheses, numbers and a trailing percent sign. Percent flags set by operand
 * and product pass upward through fields, so sum can apply a lone percentage term relative to its
 * running value. Every failure is an IllegalArgumentException carrying a user-facing message.
 */
package org.compiere.util;

import java.math.BigDecimal;
import java.math.MathContext;

public final class CalculatorExpression
{
    private final String source;
    private int position;
    private boolean lastOperandWasPercent;
    /**
     * True only when the product just parsed was a single percent operand with no * or / applied
     * to it.
     */
    private boolean lastProductWasPercent;

    private CalculatorExpression(String expression)
    {
        this.source = expression;
    }

    public static BigDecimal evaluate(String rawExpression)
    {
        // The 250-character limit is checked on the untrimmed input, so surrounding whitespace
        // counts toward it.
        if (rawExpression == null || rawExpression.trim().isEmpty() || rawExpression.length() > 250)
            throw new IllegalArgumentException("Ingrese una operación válida.");

        String expression = rawExpression.trim()
            .replace('×', '*')
            .replace('÷', '/')
            .replace('−', '-')
            .replace('–', '-');

        if (expression.startsWith("="))
            expression = expression.substring(1).trim();
        if (expression.endsWith("="))
            expression = expression.substring(0, expression.length() - 1).trim();
        if (expression.isEmpty())
            throw new IllegalArgumentException("Ingrese una operación válida.");

        CalculatorExpression parser = new CalculatorExpression(expression);
        BigDecimal result = parser.sum();
        parser.spaces();
        // Leftover text means parsing stopped early; for "2 3", parsing ends after 2 and this
        // check rejects the input.
        if (parser.position != parser.source.length())
            throw new IllegalArgumentException("La operación está incompleta o contiene caracteres no válidos.");
        // Strips trailing zeros, so 0.10 becomes 0.1, while 100 becomes 1E+2.
        return result.stripTrailingZeros();
    }

    private BigDecimal sum()
    {
        BigDecimal value = product();
        while (true)
        {
            spaces();
            // A plain percentage term is applied relative to the running value (e.g. 100 + 10% = 110)
            if (take('+'))
            {
                BigDecimal right = product();
                value = value.add(lastProductWasPercent ? value.multiply(right) : right);
            }
            else if (take('-'))
            {
                BigDecimal right = product();
                // Subtracting a percentage works the same way: in 200 - 50%, right is 0.50, so 200
                // - 100 gives 100.
                value = value.subtract(lastProductWasPercent ? value.multiply(right) : right);
            }
            else
                return value;
        }
    }

    private BigDecimal product()
    {
        BigDecimal value = operand();
        boolean simplePercent = lastOperandWasPercent;
        while (true)
        {
            spaces();
            if (take('*'))
            {
                value = value.multiply(operand());
                simplePercent = false;
            }
            else if (take('/'))
            {
                BigDecimal divisor = operand();
                if (divisor.signum() == 0)
                    throw new IllegalArgumentException("No se puede dividir por cero.");
                // DECIMAL128 rounds to 34 significant digits, so a non-terminating quotient such
                // as 1/3 is rounded instead of throwing ArithmeticException.
                value = value.divide(divisor, MathContext.DECIMAL128);
                simplePercent = false;
            }
            else
            {
                lastProductWasPercent = simplePercent;
                return value;
            }
        }
    }

    private BigDecimal operand()
    {
        spaces();
        // Unary signs recurse, so --5 gives 5 and -10% gives -0.10 with the percent flag still
        // set.
        if (take('+'))
            return operand();
        if (take('-'))
            return operand().negate();

        BigDecimal value;
        if (take('('))
        {
            value = sum();
            spaces();
            if (!take(')'))
                throw new IllegalArgumentException("Falta cerrar un paréntesis.");
        }
        else
        {
            int start = position;
            // Both '.' and ',' are collected here, and ManualNumberInput.parse decides how they
            // are read.
            while (position < source.length() && "0123456789.,".indexOf(source.charAt(position)) >= 0)
                position++;
            if (start == position)
                throw new IllegalArgumentException("La operación está incompleta.");
            value = ManualNumberInput.parse(source.substring(start, position));
        }

        lastOperandWasPercent = false;
        spaces();
        if (take('%'))
        {
            // Moving the decimal point divides by exactly 100, so 10% becomes 0.10.
            value = value.movePointLeft(2);
            lastOperandWasPercent = true;
            spaces();
        }
        return value;
    }

    private boolean take(char symbol)
    {
        if (position < source.length() && source.charAt(position) == symbol)
        {
            position++;
            return true;
        }
        return false;
    }

    private void spaces()
    {
        while (position < source.length() && Character.isWhitespace(source.charAt(position)))
            position++;
    }
}
