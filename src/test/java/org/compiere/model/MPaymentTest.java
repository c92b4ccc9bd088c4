/*
 * Completes a customer receipt of 5000 and then reverses it with the RC document action. The
 * partner's TotalOpenBalance must go to -5000 and back to 0, and both the payment and its reversal
 * must end with DocStatus RE. The bank, bank account and partner are created through Host.save,
 * and their IDs are chained into the payment.
 */
package org.compiere.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.compiere.util.DB;
import org.junit.jupiter.api.Test;

import standin.Host;

class MPaymentTest {

	/** A completed receipt reversed by its document action: both payments end reversed and the partner owes nothing again. */
	@Test
	void reversingACompletedReceiptPersistsAndClearsTheOpenBalance() {
		Host.start();
		// The new bank ID is reused in the account number and the partner Value, which makes both
		// distinct on each run.
		int bank = Host.save("C_Bank", 0, Map.of("Name", "Banco", "RoutingNo", "001", "IsOwnBank", true, "BankType", "B")).get_ID();
		int account = Host.save("C_BankAccount", 0, Map.of("AD_Org_ID", 11, "C_Bank_ID", bank, "C_Currency_ID", 228,
				"AccountNo", "CTA" + bank, "BankAccountType", "C", "CurrentBalance", 0, "CreditLimit", 0)).get_ID();
		int customer = Host.save("C_BPartner", 0, Map.of("Value", "CLI" + bank, "Name", "Cliente", "IsCustomer", true)).get_ID();
		int payment = Host.save("C_Payment", 0, Map.of("AD_Org_ID", 11, "C_DocType_ID", 112, "IsReceipt", true, "C_BankAccount_ID",
				account, "C_BPartner_ID", customer, "C_Currency_ID", 228, "PayAmt", 5000, "DateTrx", "2025-03-10", "DateAcct",
				"2025-03-10", "TenderType", "K")).get_ID();
		Host.docAction("C_Payment", payment, "CO");
		// Receiving 5000 from the customer leaves its open balance at -5000.
		assertEquals(-5000, DB.getSQLValueEx(null, "SELECT TotalOpenBalance FROM C_BPartner WHERE C_BPartner_ID=?", customer));

		Host.docAction("C_Payment", payment, "RC");

		// Joining the payment to the row named by its Reversal_ID lets one query read both
		// statuses, and "RE RE" requires both to be reversed.
		assertEquals("RE RE", DB.getSQLValueStringEx(null, "SELECT p.DocStatus||' '||r.DocStatus FROM C_Payment p"
				+ " JOIN C_Payment r ON r.C_Payment_ID=p.Reversal_ID WHERE p.C_Payment_ID=?", payment));
		assertEquals(0, DB.getSQLValueEx(null, "SELECT TotalOpenBalance FROM C_BPartner WHERE C_BPartner_ID=?", customer));
	}
}
