/*
 * Runs the central bank indicators import for a Sunday and checks the dollar conversion rate it
 * stores. A second run for the same date must then be refused as already created.
 */
package org.telnolia.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Map;

import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

class EKProcessCentralBankIndicatorsTest {

	@BeforeAll
	static void host() {
		Host.start();
	}

	@Test
	void importsTheDollarRateOfTheLastPublishedDay() {
		// a Sunday: the dollar is published on weekdays, so Friday's value is taken
		LocalDate sunday = LocalDate.of(2025, 3, 16);
		// The run gets currency 100 and the Sunday itself. The stored row is looked up with
		// ValidFrom at Sunday's midnight, although its value is Friday 14 March's.
		ProcessInfo pi = Host.runProcess("EKProcessCentralBankIndicators", 0, 0, Map.of("C_Currency_ID", 100, "DateTrx", sunday));
		assertFalse(pi.isError(), pi.getSummary());
		assertTrue(pi.getSummary().contains("desde mindicador.cl"), pi.getSummary());
		BigDecimal rate = DB.getSQLValueBDEx(null, "SELECT MultiplyRate FROM C_Conversion_Rate WHERE AD_Client_ID=0"
				+ " AND C_Currency_ID=100 AND C_Currency_ID_To=228 AND ValidFrom=?", java.sql.Timestamp.valueOf(sunday.atStartOfDay()));
		// The expected rate uses Friday's day of year, 73: 900 + 900 × 73 / 36500 = 900 + 1.80 =
		// 901.80, rounded HALF_UP to two decimals. compareTo ignores scale.
		assertEquals(0, new BigDecimal("900").add(new BigDecimal("900").multiply(BigDecimal.valueOf(LocalDate.of(2025, 3, 14)
				.getDayOfYear())).divide(BigDecimal.valueOf(36500), 2, java.math.RoundingMode.HALF_UP)).compareTo(rate), String.valueOf(rate));
		// the same date again is not fetched twice
		pi = Host.runProcess("EKProcessCentralBankIndicators", 0, 0, Map.of("C_Currency_ID", 100, "DateTrx", sunday));
		assertTrue(pi.getSummary().contains("ya creada"), pi.getSummary());
	}
}
