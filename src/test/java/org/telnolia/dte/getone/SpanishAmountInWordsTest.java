/*
 * Checks that SpanishAmountInWords.pesos spells whole pesos in upper-case Spanish. The 50 cents of
 * 1500.50 bring it to 1501, millions take "DE PESOS", and null reads as zero.
 */
package org.telnolia.dte.getone;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class SpanishAmountInWordsTest {

	@Test
	void writesWholePesosInSpanish() {
		assertEquals("VEINTIUN MIL PESOS", SpanishAmountInWords.pesos(new BigDecimal("21000")));
		assertEquals("MIL QUINIENTOS UN PESOS", SpanishAmountInWords.pesos(new BigDecimal("1500.50")));
		assertEquals("DOS MILLONES DE PESOS", SpanishAmountInWords.pesos(new BigDecimal("2000000")));
		assertEquals("CERO PESOS", SpanishAmountInWords.pesos(null));
	}
}
