/*
 * Runs the online and offline DTE processes on shipments, inventories and movements as dispatch
 * guides. Each run is expected to build the DTE and stop at the licence refusal, and the offline
 * shipment run must leave no status or TED behind. One test changes the shipment doc type's SII
 * code for a while to check that only code 52 is accepted.
 */
package org.telnolia.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.compiere.model.MInOut;
import org.compiere.model.MInventory;
import org.compiere.model.MMovement;
import org.compiere.model.PO;
import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.time.LocalDate;
import java.util.Map;

import standin.Host;

/** Dispatch guides (SII 52): the DTE is built from the document and the unlicensed XML runtime refuses it. */
class EKProcessSendOfflineDTEInOutTest {

	@BeforeAll
	static void host() throws Exception {
		// Only the issuer setup is needed here; shipments come from DTETestData.shipment(folio).
		DTETestData.issuer();
	}

	@Test
	void offlineSendOfAShipmentEndsAtTheLicenceRefusalWithNothingStored() {
		int shipmentId = DTETestData.shipment("501");
		ProcessInfo pi = Host.runProcess("EKProcessSendOfflineDTEInOut", MInOut.Table_ID, shipmentId, null);
		assertTrue(pi.isError() && DTETestData.licenceRefusal(pi.getSummary()), pi.getSummary());
		assertEquals(null, DB.getSQLValueStringEx(null, "SELECT AJ_OfflineStatus FROM M_InOut WHERE M_InOut_ID=?", shipmentId));
		assertEquals(null, DB.getSQLValueStringEx(null, "SELECT AJ_OfflineTED FROM M_InOut WHERE M_InOut_ID=?", shipmentId));
	}

	@Test
	void onlineSendOfAMovementEndsAtTheLicenceRefusal() {
		// No status is set here, unlike the movement in the last test, which is completed by SQL.
		PO movement = Host.save("M_Movement", 0, Map.of("C_DocType_ID", 108, "MovementDate", LocalDate.now()));
		ProcessInfo pi = Host.runProcess("EKProcessGDExpressDTEMovement", MMovement.Table_ID, movement.get_ID(), null);
		assertTrue(pi.isError() && DTETestData.licenceRefusal(pi.getSummary()), pi.getSummary());
	}

	@Test
	void refusesAShipmentThatIsNotADispatchGuide() {
		int shipmentId = DTETestData.shipment("502");
		// Doc type 106 is switched to code 33 so that the shipment no longer counts as a dispatch
		// guide. The finally block puts 52 back even when the assertion fails, so other tests
		// still see a dispatch guide.
		DB.executeUpdateEx("UPDATE C_DocType SET EK_SIICode='33' WHERE C_DocType_ID=106", null);
		try {
			ProcessInfo pi = Host.runProcess("EKProcessGenerateOfflineDTEInOut", MInOut.Table_ID, shipmentId, null);
			assertTrue(pi.isError() && pi.getSummary().contains("solo guía de despacho electrónica (52)"), pi.getSummary());
		} finally {
			DB.executeUpdateEx("UPDATE C_DocType SET EK_SIICode='52' WHERE C_DocType_ID=106", null);
		}
	}

	@Test
	void inventoryAndMovementGuidesEndAtTheLicenceRefusalOnlineAndOffline() {
		PO inventory = Host.save("M_Inventory", 0, Map.of("C_DocType_ID", 109, "M_Warehouse_ID", 100, "MovementDate", LocalDate.now(),
				"DocumentNo", "601"));
		// The inventory is marked completed directly in SQL, not through document processing.
		DB.executeUpdateEx("UPDATE M_Inventory SET DocStatus='CO', Processed='Y' WHERE M_Inventory_ID=?", new Object[] { inventory.get_ID() }, null);
		for (String process : new String[] { "EKProcessGDExpressDTEInventory", "EKProcessSendOfflineDTEInventory" }) {
			ProcessInfo pi = Host.runProcess(process, MInventory.Table_ID, inventory.get_ID(), null);
			// The process name goes into the failure message, so a failure shows which of the two
			// runs broke.
			assertTrue(pi.isError() && DTETestData.licenceRefusal(pi.getSummary()), process + ": " + pi.getSummary());
		}
		PO movement = Host.save("M_Movement", 0, Map.of("C_DocType_ID", 108, "MovementDate", LocalDate.now(), "DocumentNo", "602"));
		// The movement gets the same direct completion before its offline send.
		DB.executeUpdateEx("UPDATE M_Movement SET DocStatus='CO', Processed='Y' WHERE M_Movement_ID=?", new Object[] { movement.get_ID() }, null);
		ProcessInfo pi = Host.runProcess("EKProcessSendOfflineDTEMovement", MMovement.Table_ID, movement.get_ID(), null);
		assertTrue(pi.isError() && DTETestData.licenceRefusal(pi.getSummary()), pi.getSummary());
	}
}
