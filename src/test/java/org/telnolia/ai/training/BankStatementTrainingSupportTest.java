/*
 * Saves a bank, its account, a tax category, a charge, a statement and one statement line through
 * Host.save. Each save passes its new ID into the next, so the order cannot change. The test then
 * checks that BankStatementTrainingSupport.fillRuleValues finds the statement saved, with a saved
 * and balanced line, and not completed.
 */
package org.telnolia.ai.training;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.Host;

/** The bank statement practice observed as the user saves it in ADempiere's Bank Statement window. */
class BankStatementTrainingSupportTest {

	@Test
	void aSavedStatementWithABalancedLineIsObserved() {
		Host.start();
		int bank = Host.save("C_Bank", 0, Map.of("Name", "Banco Práctica", "RoutingNo", "037", "C_Location_ID", 100)).get_ID();
		int account = Host.save("C_BankAccount", 0, Map.of("C_Bank_ID", bank, "AccountNo", "P-" + bank, "C_Currency_ID", 228,
				"BankAccountType", "C")).get_ID();
		int category = Host.save("C_TaxCategory", 0, Map.of("Name", "Exento " + bank)).get_ID();
		int charge = Host.save("C_Charge", 0, Map.of("Name", "Comisión " + bank, "C_TaxCategory_ID", category)).get_ID();
		int statement = Host.save("C_BankStatement", 0, Map.of("C_BankAccount_ID", account, "Name", "Marzo",
				"StatementDate", LocalDate.now())).get_ID();
		// StmtAmt and ChargeAmt are both -1500, which is what lets the line be reported as
		// balanced. All four date fields are today.
		Host.save("C_BankStatementLine", 0, Map.of("C_BankStatement_ID", statement, "C_Charge_ID", charge, "C_Currency_ID", 228,
				"StmtAmt", new BigDecimal("-1500"), "ChargeAmt", new BigDecimal("-1500"), "StatementLineDate", LocalDate.now(),
				"DateAcct", LocalDate.now(), "ValutaDate", LocalDate.now()));

		Map<String, Object> values = new HashMap<>();
		assertTrue(BankStatementTrainingSupport.fillRuleValues(values, "C_BankStatement", statement, Host.AD_CLIENT_ID, Host.AD_ROLE_ID));
		// The flags come back as 1 or 0 in the caller's map. The exact map equality also forbids
		// any extra key. COMPLETED is 0 because no document action is run on the statement.
		assertEquals(Map.of(BankStatementTrainingSupport.HEADER_PERSISTED, 1, BankStatementTrainingSupport.LINE_PERSISTED, 1,
				BankStatementTrainingSupport.BALANCED, 1, BankStatementTrainingSupport.COMPLETED, 0), values);
	}
}
