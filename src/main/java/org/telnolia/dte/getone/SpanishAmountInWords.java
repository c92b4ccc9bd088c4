package org.telnolia.dte.getone;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.compiere.util.AmtInWords_ES;

/**
 * Total of a document in Spanish words for the GetOne TXT ("Total_en_palabras"), in whole Chilean
 * pesos. The words come from ADempiere's AmtInWords_ES.
 */
public final class SpanishAmountInWords {
	private SpanishAmountInWords() {
	}

	/**
	 * 21000 gives "VEINTIUN MIL PESOS", 1000 "MIL PESOS" and 2000000 "DOS MILLONES DE PESOS". The
	 * amount is rounded half up to whole pesos; null counts as zero.
	 */
	public static String pesos(BigDecimal amount) {
		BigDecimal whole = (amount == null ? BigDecimal.ZERO : amount.abs()).setScale(0, RoundingMode.HALF_UP);
		String words;
		try {
			words = new AmtInWords_ES().getAmtInWords(whole.toPlainString() + ".00");
		} catch (Exception e) {
			throw new IllegalArgumentException("No se pudo escribir el monto en palabras: " + whole, e);
		}
		words = words.replace(" 00/100", "").trim();
		// AmtInWords_ES writes "UN MIL" for a leading thousand; Spanish says "MIL".
		if (words.startsWith("UN MIL ") || words.equals("UN MIL"))
			words = words.substring(3);
		// Whole millions take "DE": "UN MILLÓN DE PESOS".
		if (words.endsWith("MILLÓN") || words.endsWith("MILLONES"))
			words += " DE";
		return words + " PESOS";
	}
}
