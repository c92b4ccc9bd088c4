/*
 * Puts stock in place by completing a vendor receipt of 10 units of the fixture product. It then
 * ships one unit against a sales order and voids the completed shipment. The shipment line reuses
 * the receipt line's attribute set instance and names the order's line, so the shipped unit
 * matches the stock just received. A single query joins the voided shipment to its reversal and to
 * the reversal's line, and expects status VO, reversal status RE and quantity -1.
 */
package org.compiere.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Map;

import org.compiere.util.DB;
import org.junit.jupiter.api.Test;
import org.telnolia.model.ModelsFixture;

import standin.Host;

class CustomerCreditVoidTest {

	/** A completed customer shipment of a received product, voided: it is VO and its reversal RE. */
	@Test
	void voidsACompletedCustomerShipment() {
		ModelsFixture.partner("CCV1");
		// A receipt has no order, so 0 is passed as the order id.
		int receipt = inOut(107, "V+", false, 0);
		Host.save("M_InOutLine", 0, Map.of("M_InOut_ID", receipt, "M_Product_ID", ModelsFixture.product, "M_Locator_ID", 100,
				"MovementQty", BigDecimal.TEN, "QtyEntered", BigDecimal.TEN, "C_UOM_ID", 100));
		Host.docAction("M_InOut", receipt, "CO");
		int order = ModelsFixture.order(BigDecimal.ONE, new BigDecimal("1000"), ModelsFixture.product);
		int shipment = inOut(ModelsFixture.docMMS, "C-", true, order);
		Host.save("M_InOutLine", 0, Map.of("M_InOut_ID", shipment, "M_Product_ID", ModelsFixture.product, "M_Locator_ID", 100,
				"MovementQty", BigDecimal.ONE, "QtyEntered", BigDecimal.ONE, "C_UOM_ID", 100, "C_OrderLine_ID",
				DB.getSQLValueEx(null, "SELECT C_OrderLine_ID FROM C_OrderLine WHERE C_Order_ID=?", order), "M_AttributeSetInstance_ID",
				DB.getSQLValueEx(null, "SELECT M_AttributeSetInstance_ID FROM M_InOutLine WHERE M_InOut_ID=?", receipt)));
		Host.docAction("M_InOut", shipment, "CO");

		// Voiding a completed shipment is expected to create a reversal document that is linked
		// through Reversal_ID.
		Host.docAction("M_InOut", shipment, "VO");

		assertEquals("VO RE -1", DB.getSQLValueStringEx(null, "SELECT o.DocStatus||' '||r.DocStatus||' '||l.MovementQty FROM M_InOut o"
				+ " JOIN M_InOut r ON r.M_InOut_ID=o.Reversal_ID JOIN M_InOutLine l ON l.M_InOut_ID=r.M_InOut_ID WHERE o.M_InOut_ID=?", shipment));
	}

	/**
	 * Saves a receipt or shipment header for the fixture's current partner and location.
	 * ModelsFixture.partner() must therefore have been called first.
	 */
	private static int inOut(int docType, String movementType, boolean so, int order) {
		return Host.save("M_InOut", 0, Map.of("C_DocType_ID", docType, "M_Warehouse_ID", 100, "C_BPartner_ID", ModelsFixture.partner,
				"C_BPartner_Location_ID", ModelsFixture.location, "MovementType", movementType, "IsSOTrx", so, "C_Order_ID", order)).get_ID();
	}
}
