/*
 * Checks that saving a landed cost refuses a forced cost date earlier than its receipt's
 * accounting date, both on insert and when an update changes that date. receipt() inserts a
 * completed receipt by SQL with a fixed DateAcct of 2025-03-10, and each test builds its own.
 * Host.start in the one-time setup must run before any database call.
 */
package org.compiere.model;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.Map;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

class LandedCostDateValidatorTest {

	@BeforeAll
	static void host() {
		Host.start();
	}

	/** A completed receipt with DateAcct 2025-03-10. */
	private static int receipt() {
		// The ID comes from the client's sequence, so each call makes a new receipt. Writing by
		// SQL sets DocStatus 'CO' directly, without completing the document.
		int receiptId = DB.getNextID(Host.AD_CLIENT_ID, "M_InOut", null);
		DB.executeUpdateEx("INSERT INTO M_InOut (M_InOut_ID,AD_Client_ID,AD_Org_ID,DocumentNo,DocStatus,IsSOTrx,"
				+ "MovementType,MovementDate,DateAcct) VALUES (?,?,?,?,'CO','N','V+',?,?)",
				new Object[] { receiptId, Host.AD_CLIENT_ID, Host.AD_ORG_ID, "LC-" + receiptId,
						Timestamp.valueOf("2025-03-10 00:00:00"), Timestamp.valueOf("2025-03-10 00:00:00") }, null);
		return receiptId;
	}

	@Test
	void refusesALandedCostDatedBeforeItsReceipt() {
		int receiptId = receipt();

		// The forced date is one day before the receipt's 2025-03-10 DateAcct, so the save must
		// throw a message that carries the refusal text.
		AdempiereException refused = assertThrows(AdempiereException.class, () -> Host.save("C_LandedCost", 0,
				Map.of("M_InOut_ID", receiptId, "LandedCostDistribution", "Q",
						"AJ_ForcedCostDate", Timestamp.valueOf("2025-03-09 00:00:00"))));
		assertTrue(refused.getMessage().contains("anterior a la fecha contable"), refused.getMessage());

		// One day after the receipt's date passes, and a positive ID shows that the row was
		// stored.
		PO later = Host.save("C_LandedCost", 0, Map.of("M_InOut_ID", receiptId, "LandedCostDistribution", "Q",
				"AJ_ForcedCostDate", Timestamp.valueOf("2025-03-11 00:00:00")));
		assertTrue(later.get_ID() > 0);
	}

	@Test
	void checksAnUpdateOnlyWhenTheDateOrTheReceiptChanges() {
		int receiptId = receipt();
		int landedCostId = DB.getNextID(Host.AD_CLIENT_ID, "C_LandedCost", null);
		// Inserted by SQL with a date already before the receipt (03-01 against 03-10), so no
		// validation runs on this row.
		DB.executeUpdateEx("INSERT INTO C_LandedCost (C_LandedCost_ID,AD_Client_ID,AD_Org_ID,M_InOut_ID,"
				+ "LandedCostDistribution,AJ_ForcedCostDate) VALUES (?,?,?,?,'Q',?)",
				new Object[] { landedCostId, Host.AD_CLIENT_ID, Host.AD_ORG_ID, receiptId,
						Timestamp.valueOf("2025-03-01 00:00:00") }, null);

		// Saving only Description must not trip the check, even though the stored date is already
		// invalid. Moving the date to 03-02, still before the receipt, must trip it.
		Host.save("C_LandedCost", landedCostId, Map.of("Description", "unrelated change"));
		assertThrows(AdempiereException.class, () -> Host.save("C_LandedCost", landedCostId,
				Map.of("AJ_ForcedCostDate", Timestamp.valueOf("2025-03-02 00:00:00"))));
	}
}
