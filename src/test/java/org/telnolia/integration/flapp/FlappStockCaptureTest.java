/*
 * Checks that FlappStockCapture.captureNext records a product's on-hand quantity in
 * AJ_FlappStockCurrent after a committed material transaction for it. The product, the Flapp stock
 * configuration of warehouse 100 and a storage row of 9 units are inserted directly.
 */
package org.telnolia.integration.flapp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.compiere.model.MTransaction;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

class FlappStockCaptureTest {

	@BeforeAll
	static void host() {
		Host.start();
	}

	@Test
	void capturesTheOnHandOfAMovedProduct() throws Exception {
		int client = Host.AD_CLIENT_ID;
		int product = DB.getNextID(client, "M_Product", null);
		DB.executeUpdateEx("INSERT INTO M_Product (M_Product_ID,AD_Client_ID,AD_Org_ID,Value,Name,C_UOM_ID,ProductType,IsStocked,"
				+ "IsWebStoreFeatured) VALUES (?,?,0,?,?,100,'I','Y','Y')",
				new Object[] { product, client, "FL-" + product, "Flapp " + product }, null);
		// ON CONFLICT DO NOTHING keeps an existing configuration for the client, so the insert can
		// run again on the same database.
		DB.executeUpdateEx("INSERT INTO AJ_FlappStockConfig (AD_Client_ID,M_Warehouse_ID,StockThreshold) VALUES (?,100,5) "
				+ "ON CONFLICT DO NOTHING", new Object[] { client }, null);
		// Storage holds 9 on hand, the same quantity as the receipt, so the expected 9 matches
		// both.
		DB.executeUpdateEx("INSERT INTO M_Storage (M_Storage_ID,AD_Client_ID,AD_Org_ID,M_Locator_ID,M_Product_ID,"
				+ "M_AttributeSetInstance_ID,QtyOnHand,QtyReserved,QtyOrdered) VALUES (?,?,?,100,?,0,9,0,0)",
				new Object[] { DB.getNextID(client, "M_Storage", null), client, Host.AD_ORG_ID, product }, null);

		// A receipt of 9 units, saved in its document's transaction as the ERP does.
		Trx trx = Trx.get(Trx.createTrxName("FlappMove"), true);
		// The transaction is committed before captureNext runs, so the movement's row is visible
		// outside it; the finally block closes the transaction even if saving fails.
		try {
			MTransaction move = new MTransaction(Env.getCtx(), Host.AD_ORG_ID, MTransaction.MOVEMENTTYPE_VendorReceipts,
					100, product, 0, new BigDecimal("9"), new Timestamp(System.currentTimeMillis()), trx.getTrxName());
			move.saveEx();
			trx.commit(true);
		} finally {
			trx.close();
		}
		// One capture call after the commit must be enough to record the product.
		FlappStockCapture.captureNext();

		assertEquals(9, DB.getSQLValueEx(null, "SELECT QtyOnHand FROM AJ_FlappStockCurrent WHERE AD_Client_ID=? "
				+ "AND M_Warehouse_ID=100 AND M_Product_ID=?", client, product));
	}
}
