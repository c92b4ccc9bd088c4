/*
 * Covers the quantity an order line should reserve and the reconciliation that rewrites storage
 * reservations from order lines. A pure check drives SalesReservationService.target with decimal
 * strings. Two database tests run the reconciliation inside a transaction that is always rolled
 * back: one expects it to restore a lost reservation, and the other expects it to refuse while a
 * production BOM line reserves stock.
 */
package org.compiere.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.DB;
import org.compiere.util.Trx;
import org.junit.jupiter.api.Test;
import org.telnolia.model.ModelsFixture;

import standin.Host;

/** The reservation an order line holds, which the reconciliation rebuilds storage from. */
class SalesReservationServiceTest {

	/**
	 * The values are built with BigDecimal(String), so they are exact decimals free of binary
	 * floating-point error.
	 */
	private static BigDecimal target(boolean reservable, String ordered, String delivered, String cancelled) {
		return SalesReservationService.target(reservable, new BigDecimal(ordered), new BigDecimal(delivered),
				new BigDecimal(cancelled));
	}

	@Test
	void reservesWhatIsStillToDeliver() {
		// Ordered 10, delivered 4 and cancelled 3 leave 3 to reserve. Over-delivery (12 of 10), a
		// non-reservable line and a negative order each give zero. compareTo is used because it
		// ignores scale, where equals would not.
		assertEquals(0, new BigDecimal("3").compareTo(target(true, "10", "4", "3")));
		assertEquals(0, BigDecimal.ZERO.compareTo(target(true, "10", "12", "0")));
		assertEquals(0, BigDecimal.ZERO.compareTo(target(false, "10", "0", "0")));
		assertEquals(0, BigDecimal.ZERO.compareTo(target(true, "-5", "0", "0")));
	}

	/** A completed order of 5 of a stocked product whose storage lost 3 of its reservation: the reconciliation puts them back. */
	@Test
	void reconcileRebuildsTheStorageReservationOfACompletedOrder() {
		// The partner and product Values take fresh sequence numbers, so repeated runs do not
		// collide.
		ModelsFixture.partner("RSV" + DB.getNextID(11, "C_BPartner", null));
		int product = Host.save("M_Product", 0, Map.of("Value", "RSV" + DB.getNextID(11, "M_Product", null), "Name", "Reservado",
				"M_Product_Category_ID", DB.getSQLValueEx(null, "SELECT M_Product_Category_ID FROM M_Product_Category WHERE Value='Std'"),
				"C_TaxCategory_ID", ModelsFixture.taxCategory, "C_UOM_ID", 100, "ProductType", "I", "IsStocked", true)).get_ID();
		Host.save("M_ProductPrice", 0, Map.of("M_PriceList_Version_ID", DB.getSQLValueEx(null,
				"SELECT M_PriceList_Version_ID FROM M_PriceList_Version WHERE M_PriceList_ID=100 AND Name='Ventas'"),
				"M_Product_ID", product, "PriceList", 1000, "PriceStd", 1000, "PriceLimit", 0));
		// Storage holds 10 on hand with nothing reserved at locator 100, giving the completed
		// order stock to reserve against.
		DB.executeUpdateEx("INSERT INTO M_Storage (M_Storage_ID,AD_Client_ID,AD_Org_ID,M_Product_ID,M_Locator_ID,M_AttributeSetInstance_ID,"
				+ "QtyOnHand,QtyReserved,QtyOrdered) VALUES (ad_next_id('M_Storage'),11,11,?,100,0,10,0,0)", new Object[] { product }, null);
		int order = ModelsFixture.order(new BigDecimal("5"), new BigDecimal("1000"), product);
		Host.save("C_Order", order, Map.of("IsReadyforApproval", true));
		Host.docAction("C_Order", order, "CO");
		Trx trx = Trx.get(Trx.createTrxName("Reconcile"), true);
		try {
			// Inside the transaction, the reservation is cut to 2, simulating the loss of 3 of the
			// order's 5.
			DB.executeUpdateEx("UPDATE M_Storage SET QtyReserved=2 WHERE M_Product_ID=?", new Object[] { product }, trx.getTrxName());

			// The reconciliation runs on the same transaction, so it sees the damaged row, and the
			// sum must come back to 5.
			SalesReservationReconciliation.reconcile(Host.start(), trx.getTrxName());

			assertEquals(0, new BigDecimal("5").compareTo(DB.getSQLValueBDEx(trx.getTrxName(),
					"SELECT SUM(QtyReserved) FROM M_Storage WHERE M_Product_ID=?", product)));
		} finally {
			// The rollback undoes both the damage and the repair made in this transaction. The
			// order itself was completed outside it.
			trx.rollback();
			trx.close();
		}
	}

	/** A production order line reserving in the warehouse stops the reconciliation before it writes. */
	@Test
	void reconcileRefusesWhileAProductionOrderReserves() {
		Properties ctx = Host.start();
		Trx trx = Trx.get(Trx.createTrxName("Reconcile"), true);
		try {
			// A BOM line reserving 1 in warehouse 100 exists only inside this transaction. The
			// reconciliation must throw with exactly this message, and the rollback removes the
			// line afterward.
			DB.executeUpdateEx("INSERT INTO PP_Order_BOMLine (PP_Order_BOMLine_ID,AD_Client_ID,AD_Org_ID,M_Warehouse_ID,QtyReserved) "
					+ "VALUES (ad_next_id('PP_Order_BOMLine'),11,11,100,1)", null, trx.getTrxName());

			AdempiereException refused = assertThrows(AdempiereException.class,
					() -> SalesReservationReconciliation.reconcile(ctx, trx.getTrxName()));
			assertEquals("Hay reservas de producción o distribución. No se modificó la bodega; revise esas reservas antes de actualizar ventas.",
					refused.getMessage());
		} finally {
			trx.rollback();
			trx.close();
		}
	}
}
