/*
 * Runs the CustomerCreditPendingReconcile process for one partner and checks that a pending limit
 * request, recorded against an older limit, is approved at the partner's current limit.
 */
package org.telnolia.credit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;
import java.util.Map;

import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.junit.jupiter.api.Test;

import standin.Host;

class CustomerCreditPendingReconcileProcessTest {

	/** A limit request whose partner's limit has since changed (1000 then, 1500 now) is approved at the new limit. */
	@Test
	void pendingLimitRequestOfAPartnerWithANewLimitIsApproved() {
		Host.start();
		DB.executeUpdateEx("UPDATE AD_Role SET Type='0' WHERE AD_Role_ID=102", null);
		int partner = Host.save("C_BPartner", 0, Map.of("Value", "CR" + System.nanoTime() % 100000, "Name", "Credito",
				"IsCustomer", true, "SOCreditStatus", "O", "SO_CreditLimit", new BigDecimal("1500"))).get_ID();
		// The request was made when the limit was 1000 and asked for 2000. The partner's limit is
		// now 1500, so the expected ApprovedAmt is 1500 and not the requested 2000.
		DB.executeUpdateEx("INSERT INTO AJ_CreditPending (AD_Client_ID,AD_Org_ID,Kind,C_BPartner_ID,RequestedLimitBefore,Amount)"
				+ " VALUES (11,0,'C',?,1000,2000)", new Object[] { partner }, null);

		// Record 0, with the partner as the only process parameter.
		ProcessInfo pi = Host.runProcess("CustomerCreditPendingReconcile", 0, 0, Map.of("C_BPartner_ID", partner));

		assertFalse(pi.isError(), pi.getSummary());
		assertEquals("A", DB.getSQLValueStringEx(null, "SELECT Status FROM AJ_CreditPending WHERE C_BPartner_ID=?", partner));
		// compareTo ignores scale, so a stored 1500.00 still matches 1500.
		assertEquals(0, new BigDecimal("1500").compareTo(DB.getSQLValueBD(null, "SELECT ApprovedAmt FROM AJ_CreditPending WHERE C_BPartner_ID=?", partner)));
	}
}
